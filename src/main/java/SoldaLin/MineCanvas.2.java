/*
 * Runs the canvas of a mine-board game. Key events are folded into bit masks (heldKeys,
 * pressedKeys, releasedKeys) for the game loop to read. Pausing and resuming (hideNotify,
 * showNotify, setSuspended) stop and restart music, switch canvasState between 0 (play) and 1
 * (menu overlay), and may save career progress. endLevel frees images, reports the result through
 * the MainMenu dialog and returns to the menu. Board cells keep bit 0x10 for a mine. Most state is
 * static, so every instance shares it.
 */
package SoldaLin;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Font;
import unnamed.GameUtil;
import unnamed.MainMenu;
import unnamed.Sound;

public final class MineCanvas extends GameCanvas implements Runnable {
    /**
     * Screen size in pixels; updateCursor uses it with the tile size to work out how many tiles
     * fit in half a view.
     */
    private static int screenWidth = 208;
    private static int screenHeight = 208;

    private Thread gameThread;

    public static Sound soundPlayer = null;

    /**
     * Shared generator; placeMines reseeds it with the current time before every pass over the
     * board.
     */
    public static final Random random = new Random();
    /**
     * Random rolls are taken modulo this value, giving 0..99; a cell gets a mine when its roll is
     * below mineChance.
     */
    private static int randomRange = 100;
    /**
     * Byte flags in this class hold 0 or 1 and are compared against this value.
     */
    private static byte one = 1;
    private byte caretIndex = -1;
    private static byte idleCounter = 0;
    public static JAmain mainMidlet = null;

    private static long frameTime;
    private static boolean inGame = true;
    private static boolean paused = false;

    private static byte justResumed = 0;
    private static int frameCounter;
    private static int tileWidth = 40;
    private static int tileHeight = 20;

    public static byte soundOption;
    public static byte musicOption;
    public static byte controlMode;

    /**
     * Key bits stay set until a matching release clears them; pressedKeys is emptied only by
     * consumePressedKeys.
     */
    private static int heldKeys;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int lastKeyCode;

    public long lastTouchTime = -1L;
    public static Font canvasFont;
    private int halfViewHeight = viewHeight / 2;
    private byte activeUnit = 0;
    private byte[] unitTypes = new byte[2];
    private int[][] unitPositions = new int[2][2];
    private byte loadedGame = 0;
    private Image bufferImage = null;
    private static Image[] tileImages;
    private byte gameLost = 0;
    private byte gameWon = 0;
    private int moveCount;
    private String[] levelFiles = new String[] {"1u_10_10.mim",
            "2l_10_15.mim",
            "3t_15_15.mim",
            "4m_15_20.mim",
            "5v_15_30.mim",
    };
    private int[] targetPosition = new int[2];
    private static MainMenu dialog;
    /**
     * 0 while playing and 1 while the menu overlay is shown; previousState keeps the value to
     * return to after a suspend.
     */
    private static byte canvasState;
    private static byte previousState;
    private static long savedElapsed;
    private static Sprite cursorSprite;
    private byte gameMode = -1;
    private byte imagesShared = 0;
    private Image panelImage = null;
    private Image modeImage = null;
    private Image[] modeFrames = null;
    private Image modeIcon = null;
    private Image modeBackground = null;
    private static byte unlockedCount;
    private static byte unlockedExtra;
    private Image overlayImage = null;
    private boolean fullKeyboard;
    /**
     * Indexed [x][y]; bit 0x10 marks a mine, and placeMines sets and tests it.
     */
    private byte[][] cells;
    private byte[][][] levelMap;
    private int originX;
    private int boardWidth;
    private int boardHeight;
    /**
     * Chance per cell and pass, out of randomRange; with 5 and 100, about one cell in twenty gets
     * a mine on each pass.
     */
    private int mineChance = 5;
    private int mineCount = 0;
    private byte levelType = 4;
    private static Sprite unitSprite;
    private static Sprite effectSprite;
    private static byte levelEnding;
    private byte[] careerRecords;
    private byte[] careerFlags;

    private int savedX;

    private int savedY;

    public byte careerState;
    private byte currentLevel;
    private byte recordEligible;
    public byte bonusUnlocked;
    public byte[] unlockedLevels;
    private byte currentStage;
    private long totalTime;
    private static int flagCount;
    private int[][] savedMines;

    private int cursorCol;

    private int cursorRow;

    private int offsetX;

    private int offsetY;

    private int stepX;

    private int stepY;
    private static byte cursorTarget;
    private int scrollX;

    private int scrollY;

    private int viewX;

    private int viewY;
    private boolean musicSuppressed;
    private Image iconImage;
    private Image digitsImage;
    private Image buttonsImage;
    private Image flagImage;
    private Image mineImage;
    private Image frameImage;

    // Writes the board size, career progress and total play time into the "MS_Career" store
    private final void saveCareer(byte saveState)
    {
        // Without a board there is nothing to describe, so no record is written.
        if (this.cells == null || this.boardWidth == 0 || this.boardHeight == 0)
            return;

        // The layout is little-endian. Width sits at 0-3 and height at 4-7, career bytes at 8-10,
        // savedX at 11-14, savedY at 15-18, records at 19-22 and flags at 23-26. moveCount and
        // flagCount follow at 27-34, totalTime at 35-42 and saveState at 43. A width of 10 is
        // stored as 10,0,0,0.
        byte[] bytes = new byte[this.boardWidth * this.boardHeight + 44];
        bytes[0] = (byte) this.boardWidth;
        bytes[1] = (byte) (this.boardWidth >> 8);
        bytes[2] = (byte) (this.boardWidth >> 16);
        bytes[3] = (byte) (this.boardWidth >> 24);
        bytes[4] = (byte) this.boardHeight;
        bytes[5] = (byte) (this.boardHeight >> 8);
        bytes[6] = (byte) (this.boardHeight >> 16);
        bytes[7] = (byte) (this.boardHeight >> 24);
        bytes[8] = this.careerState;
        bytes[9] = this.currentLevel;
        bytes[10] = this.currentStage;
        bytes[11] = (byte) this.savedX;
        bytes[12] = (byte) (this.savedX >> 8);
        bytes[13] = (byte) (this.savedX >> 16);
        bytes[14] = (byte) (this.savedX >> 24);
        bytes[15] = (byte) this.savedY;
        bytes[16] = (byte) (this.savedY >> 8);
        bytes[17] = (byte) (this.savedY >> 16);
        bytes[18] = (byte) (this.savedY >> 24);

        // careerRecords and careerFlags must each hold at least four entries, or this loop throws.
        for (int index = 0; index < 4; index++) {
            bytes[19 + index] = this.careerRecords[index];
            bytes[23 + index] = this.careerFlags[index];
        }

        // Only a save state of 1 adds the elapsed time from getElapsedTime(3, 0) to the running
        // total; state 0 keeps the earlier total.
        // It also zeroes both counters, so the next level starts from zero; state 0 writes them
        // with their current values.
        if (saveState == one) {
            this.totalTime += (long) getElapsedTime(3, 0);
            this.moveCount = 0;
            flagCount = 0;
        }
        bytes[27] = (byte) this.moveCount;
        bytes[28] = (byte) (this.moveCount >> 8);
        bytes[29] = (byte) (this.moveCount >> 16);
        bytes[30] = (byte) (this.moveCount >> 24);
        bytes[31] = (byte) flagCount;
        bytes[32] = (byte) (flagCount >> 8);
        bytes[33] = (byte) (flagCount >> 16);
        bytes[34] = (byte) (flagCount >> 24);
        bytes[35] = (byte) this.totalTime;
        bytes[36] = (byte) (this.totalTime >> 8);
        bytes[37] = (byte) (this.totalTime >> 16);
        bytes[38] = (byte) (this.totalTime >> 24);
        bytes[39] = (byte) (this.totalTime >> 32);
        bytes[40] = (byte) (this.totalTime >> 40);
        bytes[41] = (byte) (this.totalTime >> 48);
        bytes[42] = (byte) (this.totalTime >> 56);
        bytes[43] = saveState;

        // The store is opened, written and closed in that order for every save.
        GameUtil.openStore("MS_Career");
        GameUtil.writeRecord(bytes);
        GameUtil.closeStore();
    }

    /**
     * Prepends one "0" for each character the original string is short of targetLength, so
     * padLeft("7", 3) gives "007". A string already at or past the length comes back unchanged,
     * because the count is taken from the original length.
     */
    public static String padLeft(String string, int targetLength) {
        int length = string.length();
        for (int index = 0; index < targetLength - length; index++)
            string = new StringBuffer().append("0").append(string).toString();

        return string;
    }

    public final void pauseGame() {
        // Returns early when already paused, so repeated hide events cannot save or stop sound
        // twice.
        if (!inGame || paused) {
            return;
        }

        if (soundPlayer != null) {
            soundPlayer.stop();
            Sound.stopAll();
        }

        // setSuspended checks that paused is still false, so it must run before paused is set at
        // the end of this method.
        byte stateBefore = canvasState;
        if (canvasState == 0)
            setSuspended(true);

        // Career progress is saved only mid-level in play state: not won, not lost, not a loaded
        // game, and mode 0.
        if (this.gameLost == 0 && this.gameWon == 0 && stateBefore == 0 && this.loadedGame == 0
                && this.gameMode != 1 && this.gameMode != 3 && this.gameMode == 0)
            saveCareer((byte) 0);

        paused = true;
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        // Music restarts only when no level is ending, nothing is won or lost, and music is not
        // suppressed. The menu state with no mode plays track 1; the play state plays the track
        // numbered by currentLevel.
        paused = false;
        if (inGame && canvasState != 0) {
            paused = false;
        }

        if (soundPlayer != null && levelEnding == 0 && this.gameWon == 0
                && this.gameLost == 0 && !this.musicSuppressed) {
            if (canvasState == 1 && this.gameMode == -1 && MainMenu.soundOn == 1) {
                soundPlayer.play(1);
            } else if (canvasState == 0 && this.gameMode != -1 && MainMenu.soundOn == 1) {
                soundPlayer.play(this.currentLevel);
            }
        }
    }

    // Maps a key code to its bit in the key masks
    private int keyToMask(int keyCode) {
        // In control mode 1 during play without a full keyboard, codes 50, 54, 56 and 52 give no
        // bit. keyPressed leaves them unmapped in that mode, so those keys are ignored there.
        int gameAction = 0;
        if (!this.fullKeyboard && controlMode == 1 && canvasState == 0)
            if (keyCode == 50 || keyCode == 54 || keyCode == 56 || keyCode == 52)
                return 0;

        // getGameAction can throw for codes with no game action; gameAction then stays 0, and 1 <<
        // 0 has no bit in 0x166.
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception exception) {
        }

        int mask;
        // Only game actions 1, 2, 5, 6 and 8 pass the 0x166 filter, and the bit equals 1 <<
        // action. For example, action 6 gives 64 and action 8 gives 256.
        if ((mask = 1 << gameAction & 0x166) != 0)
            return mask;
        else if (keyCode == 49) {
            return 2048;
        } else if (keyCode == 55)
            return 4096;
        else if (keyCode == -6 || keyCode == -202 || keyCode == -21 || keyCode == 21
                || keyCode == 112 || keyCode == 57345)
            return 512;
        else if (keyCode == -7 || keyCode == -203 || keyCode == -22 || keyCode == 22
                || keyCode == 113 || keyCode == 57346)
            return 1024;
        else
            return 0;
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == -10)
            return;

        if (MainMenu.atTitle)
            return;

        int mask = keyToMask(keyCode);
        // Code 53 is given bit 256, the same bit that game action 8 produces.
        if (keyCode == 53)
            keyCode = mask = 256;

        // Without a full keyboard, number codes are rewritten to the direction bits 2, 32, 64 and
        // 4 that game actions produce. Control mode 0, and mode 1 outside play, use codes
        // 50/54/56/52; mode 1 in play uses 51/57/55/49.
        if (!this.fullKeyboard) {
            if (controlMode == 0 || controlMode == 1 && canvasState != 0) {
                if (keyCode == 50) {
                    keyCode = mask = 2;
                } else if (keyCode == 54) {
                    keyCode = mask = 32;
                } else if (keyCode == 56) {
                    keyCode = mask = 64;
                } else if (keyCode == 52) {
                    keyCode = mask = 4;
                }
            } else if (keyCode == 51) {
                keyCode = mask = 2;
            } else if (keyCode == 57) {
                keyCode = mask = 32;
            } else if (keyCode == 55) {
                keyCode = mask = 64;
            } else if (keyCode == 49) {
                keyCode = mask = 4;
            }
        }

        // A key press also sets the held bit, which stays set until keyReleased clears it.
        heldKeys |= mask;
        pressedKeys |= mask;
        lastKeyCode = keyCode;
        // 0 marks an active key, and keyReleased sets it back to -1 when it clears the held bit.
        this.lastTouchTime = 0L;
    }

    public static int consumePressedKeys() {
        int keys = pressedKeys;
        pressedKeys = 0;
        return keys;
    }

    protected final void keyReleased(int keyCode) {
        if (MainMenu.atTitle)
            return;

        int mask = keyToMask(keyCode);
        if (keyCode == 53)
            keyCode = mask = 256;

        if (!this.fullKeyboard) {
            // Both code sets are mapped on release regardless of control mode, so either layout
            // produces the same release bit.
            if (keyCode == 50 || keyCode == 51) {
                keyCode = mask = 2;
            } else if (keyCode == 54 || keyCode == 57) {
                keyCode = mask = 32;
            } else if (keyCode == 55 || keyCode == 56) {
                keyCode = mask = 64;
            } else if (keyCode == 49 || keyCode == 52) {
                keyCode = mask = 4;
            }
        }

        releasedKeys |= mask;
        heldKeys &= ~mask;
        // The held bit is always cleared; lastKeyCode is cleared only for code 35 or while a
        // dialog, score screen or name entry is active.
        if (keyCode == 35 || MainMenu.activeDialog != null
                || MainMenu.scoreMode == 1 || MainMenu.nameEntry == 1) {
            lastKeyCode = 0;
            this.lastTouchTime = -1L;
        }
    }

    public final void reset() {
        inGame = false;
        paused = false;
        canvasState = 0;
        releaseSound();
        this.loadedGame = 0;
    }

    private void releaseImages() {
        // Mode images are kept in mode 0, or when imagesShared is 1, so that a shared set is not
        // dropped.
        if (this.gameMode != 0 && this.imagesShared != one) {
            this.modeImage = null;
            this.modeIcon = null;
            if (this.modeFrames != null) {
                for (int index = 0; index < this.modeFrames.length; index++) {
                    this.modeFrames[index] = null;
                }
            }
            this.modeFrames = null;
            this.modeBackground = null;
        }
        cursorSprite = null;
        this.iconImage = null;
        this.mineImage = null;
        this.frameImage = null;
        this.buttonsImage = null;
        this.digitsImage = null;
        this.panelImage = null;
        this.overlayImage = null;
        // References are nulled first, so the collection can reclaim the images.
        JAmain.Systemgc();
    }

    private void releaseSprites() {
        this.flagImage = null;
        // Tile images survive for a loaded game, so that game can reuse them.
        if (this.loadedGame == 0) {
            if (tileImages != null) {
                for (int index = 0; index < tileImages.length; index++) {
                    tileImages[index] = null;
                }
            }
            tileImages = null;
        }
        if (effectSprite != null) {
            // The sprite is given a 1x1 image before it is dropped, so it stops referring to its
            // larger frame image.
            Image image = Image.createImage(1, 1);
            effectSprite.setImage(image, 1, 1);
            effectSprite = null;
        }
        if (unitSprite != null) {
            Image image = Image.createImage(1, 1);
            unitSprite.setImage(image, 1, 1);
            unitSprite = null;
        }
        JAmain.Systemgc();
    }

    public final void endLevel() {
        // Order matters: images are freed, any unfinished career is saved, the result goes to the
        // dialog, unlocks are stored, and then the state returns to the menu.
        releaseSprites();
        releaseImages();
        MainMenu.transitioning = false;
        if (this.gameWon == 0) {
            if (this.gameLost == 0 && this.loadedGame == 0 && this.levelType != 3) {
                if (this.gameMode != 1 && this.gameMode != 3 && this.gameMode == 0) {
                    saveCareer((byte) 0);
                }
            } else if (this.gameMode == 1 || this.gameMode == 3) {
                GameUtil.deleteStore("MS_FreePlay");
            }
        }

        if (this.gameMode == 1) {
            // A mode-1 win that is eligible for a record reports level, stage and time; every
            // other outcome reports -1, -1, 0.
            if (this.gameWon == one && this.recordEligible == one) {
                dialog.addHighScore("int.png", null,
                        this.currentLevel,
                        this.currentStage,
                        getElapsedTime(3, 0));
            } else {
                dialog.addHighScore("int.png", null, -1, -1, 0);
            }
        } else if (this.gameMode == 0) {
            // Winning level 4 in mode 0 finishes the career. The first argument is 15 plus the
            // stage, so stage 2 reports 17. A first win on stages 1-2, while unlockedCount is
            // under 3, reports code 1 and raises the count. A first win on stage 0 reports 0 and
            // sets bonusUnlocked. Every other win reports 2.
            if (this.currentLevel == 4 && this.gameWon == one) {
                if (unlockedCount < 3 && this.currentStage > 0 && this.unlockedLevels[this.currentStage] == 0) {
                    dialog.addHighScore("int.png", null, 15 + this.currentStage, 1,
                            (int) this.totalTime);
                    unlockedCount++;
                } else {
                    if (this.currentStage == 0 && this.unlockedLevels[this.currentStage] == 0) {
                        dialog.addHighScore("int.png", null, 15 + this.currentStage, 0,
                                (int) this.totalTime);
                        this.bonusUnlocked = one;
                    } else
                        dialog.addHighScore("int.png", null, 15 + this.currentStage, 2, (int) this.totalTime);
                }
                this.unlockedLevels[this.currentStage] = 1;
                GameUtil.openStore("MS_Unlocked");
                // Saves six comma-separated values: with unlockedCount 1, extra 0, bonus 0 and
                // levels 0,1,0 the string is "1,0,0,0,1,0".
                GameUtil.writeString("" + unlockedCount + "," + unlockedExtra
                        + "," + this.bonusUnlocked + "," + this.unlockedLevels[0] + "," + this.unlockedLevels[1]
                        + "," + this.unlockedLevels[2]);
                GameUtil.closeStore();
                // A finished career has no saved progress left to resume, so its record is
                // removed.
                GameUtil
                        .deleteStore("MS_Career");
            } else {
                dialog.addHighScore("int.png", null, -1, -1, 0);
            }
        } else {
            dialog.addHighScore("int.png", null, -1, -1, 0);
        }

        if (soundPlayer != null && MainMenu.soundOn == 1)
            soundPlayer.play(1);

        // Clearing mode, flags and board puts the canvas in menu state 1, so a later pause will
        // not save this level again.
        this.loadedGame = 0;
        this.gameMode = -1;
        levelEnding = 0;
        this.gameWon = 0;
        this.gameLost = 0;
        canvasState = one;
        this.levelMap = null;
        this.cells = null;
        MainMenu.transitioning = false;
        startFadeOut();
    }

    public static byte toggleSound() {
        soundOption = soundOption == one ? (byte) 0 : one;
        return soundOption;
    }

    public static byte toggleMusic() {
        musicOption = musicOption == one ? (byte) 0 : one;
        return musicOption;
    }

    public final void setSuspended(boolean value) {
        // A suspend is ignored when already paused, outside a game, or already in menu state 1.
        if (value && !paused && inGame && canvasState != 1) {
            if (soundPlayer != null && MainMenu.soundOn == 1)
                soundPlayer.stop();

            if (unitSprite != null) {
                Image image = Image.createImage(1, 1);
                unitSprite.setImage(image, 1, 1);
                unitSprite = null;
                JAmain.Systemgc();
            }

            if (dialog != null) {
                previousState = canvasState;
                // The else belongs to the inner if. In play state with a mode set, showMenu(true)
                // is used unless the game was loaded or the level is ending, which gives
                // showMenu(false). In other states no menu call is made, although the state still
                // becomes 1.
                if (!(this.gameMode == (byte) -1 || canvasState != 0))
                    if (this.loadedGame != one && levelEnding != one && canvasState <= 0)
                        dialog.showMenu(true);
                    else
                        dialog.showMenu(false);
                canvasState = 1;
            }

            // The same timer call runs on both suspend and resume, and is skipped while a level is
            // ending.
            if (levelEnding == 0)
                getElapsedTime(2, 0);

            startFadeIn();
            startFadeOut();
        } else if (!value && canvasState == 1) {
            // Suspending released the unit sprite, so resuming reloads it for the active unit's
            // type.
            if (unitSprite == null)
                loadUnitSprite(this.unitTypes[this.activeUnit]);

            canvasState = previousState;
            previousState = -1;
            if (soundPlayer != null && MainMenu.soundOn == 1
                    && levelEnding == 0 && this.gameWon == 0
                    && this.gameLost == 0 && !this.musicSuppressed
                    && canvasState == 0
                    && this.gameMode != -1)
                soundPlayer.play(this.currentLevel);

            if (levelEnding == 0)
                getElapsedTime(2, 0);
            // justResumed lets the next update know that play has just come back from the overlay.
            justResumed = one;
            startFadeIn();
            startFadeOut();
        }
        // Input masks are cleared on every call, so keys held across the switch do not act in the
        // new state.
        resetInput();
    }

    // Clears the board and scatters mines, or restores them from a saved game
    private void placeMines(int width, int height) {
        int placed = 0;
        // The whole board is cleared first, so no old mine bits remain in a reused array.
        for (int x = 0; x < this.boardWidth; x++) {
            for (int y = 0; y < this.boardHeight; y++) {
                this.cells[x][y] = 0;
            }
        }

        // A loaded game puts back each stored (x, y) pair from savedMines and skips random
        // placement.
        if (this.loadedGame == one) {
            for (int index = 0; index < this.savedMines.length; index++) {
                this.cells[this.savedMines[index][0]][this.savedMines[index][1]] |= 0x10;
            }
            return;
        }
        // Passes repeat until mineCount mines are placed. Each pass reseeds, then rolls every cell
        // in turn and skips cells already mined. For example, 10 mines at 5% on a 10x10 board take
        // about two passes.
        while (placed <= this.mineCount) {
            random.setSeed(System.currentTimeMillis());
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    if (placed >= this.mineCount)
                        return;

                    int roll;
                    // Math.abs of the remainder keeps the roll in 0..99, whatever the sign of
                    // nextInt.
                    if ((roll = Math.abs(random.nextInt() % randomRange)) < this.mineChance
                            && !hasFlag(this.cells[x][y], 16)) {
                        this.cells[x][y] |= 0x10;
                        placed++;
                    }
                }
            }
        }
    }

    private void updateCursor(int column, int row) {
        // Values are 16.16 fixed point. Half the screen width is divided by the tile width: 208 /
        // 2 / 40 gives 2.6 columns, stored as about 170393.
        int halfColumns = (screenWidth << 16) / 2 / tileWidth;
        int halfRows = (this.halfViewHeight << 16) / tileHeight;
        // GameUtil.roundFixed turns the fixed-point counts into whole tile counts, which place the
        // cursor relative to the view corner.
        int columnsRounded = GameUtil.roundFixed(halfColumns);
        int rowsRounded = GameUtil.roundFixed(halfRows);

        // On this diagonal layout, a column step shifts both axes. When the cursor already sits at
        // the corner offset by these counts, nothing is recomputed.
        if (this.cursorCol == column - rowsRounded - columnsRounded
                && this.cursorRow == row - rowsRounded + columnsRounded)
            return;

        this.scrollX = 0;
        this.scrollY = 0;
        // Each column moves the view right by stepX and each row moves it left; both move it down
        // by stepY. All of this is measured from originX.
        this.viewX = this.originX - this.cursorRow * this.stepX + this.cursorCol * this.stepX;
        this.viewY = this.cursorRow * this.stepY + this.cursorCol * this.stepY;
        // The gap between the fixed-point and whole counts, scaled by the tile size, is the pixel
        // offset of the view. Horizontally, half the cursor sprite width is added in proportion.
        // Dividing by 0xffff converts it back from fixed point.
        this.offsetX = ((halfColumns - (columnsRounded << 16)) *
                tileWidth + (halfColumns - (columnsRounded << 16)) *
                cursorSprite.getWidth() / 2) / 0xffff;
        this.offsetY = ((halfRows - (rowsRounded << 16)) * tileHeight) /
                0xffff;
        // cursorTarget becomes 1 over the active unit and 2 over targetPosition; on any other cell
        // it keeps its previous value.
        if (column == this.unitPositions[this.activeUnit][0] && row == this.unitPositions[this.activeUnit][1]) {
            cursorTarget = 1;
            return;
        }
        if (column == this.targetPosition[0] && row == this.targetPosition[1])
            cursorTarget = 2;
    }
}
