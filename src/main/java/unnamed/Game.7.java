/*
 * Implements the main canvas of a turn-based grid game, with two player slots that take turns in
 * the higher game modes. Key state kept in static masks is first turned into a single command
 * character. That character is checked against a queue of allowed commands, and a match hands
 * control to processTurn. updateWalk then runs the walk and action animation as a state machine on
 * animState, driven by actionPending one-shot flags and frame counters. The drawing helpers place
 * the cursor and player sprites from the same state. A message set through setPendingMessage
 * becomes a TextBox dialog on the next input pass, and input is suspended while the dialog exists.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Static fields hold what is shared across the canvas: input masks, dialog, fonts and sprites.
 * Per-instance arrays indexed by currentPlayer (0 or 1) hold each player slot's cell, step offset
 * and level.
 */
public final class Game extends GameCanvas implements Runnable {
    /**
     * Screen size is used to restore the full clip after partial drawing and to centre dialogs.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    public static Settings soundPlayer = null;
    /**
     * ON and OFF are plain byte values used as booleans by all the byte flags below.
     */
    public static byte ON = 1;
    public byte direction = -1;
    public static byte OFF = 0;
    private static boolean running = true;
    private static boolean paused2 = false;
    private static byte gameState = OFF;
    public static int cellSize = 20;
    /**
     * Computed once, when the instance is created; drawClipped lifts the cursor by three of these
     * rows.
     */
    public int rowHeight = cellHeight - cellSize;
    public static byte autoMove;
    public static byte defaultDifficulty;
    public static byte defaultFlags;
    /**
     * Bit mask of key state. updateState2 maps bit 4 to 'L', 2 to 'U', 64 to 'D', 32 to 'R', 256
     * to 'F' or '0', and 512 to 'S'; bit 1024 toggles bonusFlag.
     */
    private static int bonusCount;
    private static int keyMaskPending;
    private static int coins;
    /**
     * Compared with KEY_POUND, KEY_STAR and KEY_NUM0; resetInput sets it back to 0.
     */
    public static int lastKey;
    private static int actionFlags;
    private static String resourcePath;
    private static final int[] context;
    public static BitmapFont smallFont;
    public static BitmapFont font2;
    public static Font font;
    public byte currentPlayer = 0;
    public byte[] levelFlags = new byte[2];
    /**
     * Current cell of each player, as [x, y]; updateWalk compares it with cursorPos to pick a
     * facing.
     */
    public int[][] cursorPos2 = new int[2][2];
    public int[][] stepOffset = new int[2][2];
    public int[] lastPathStep = new int[2];
    private static int[] animFrames3;
    public byte alarmState = OFF;
    private byte jumpState;
    private Vector[] enemyPools;
    private Vector[] dataRows;
    /**
     * Vector of Character commands the current turn accepts; a matched entry is removed unless it
     * is '#', 'O' or '0'.
     */
    public Vector inputQueue;
    private byte attackState;
    /**
     * -1 means no code. Values of -2 or below save the settings and leave, and other values are
     * text ids shown when a pressed key is not in inputQueue.
     */
    public int pendingCode = -1;
    private byte bonusFlag = OFF;
    /**
     * One entry per gameMode, saved into the settings record; the entry for the current mode is
     * cleared when leaving.
     */
    public byte[] mirrorFlags = new byte[] { 1, 1, 0, 0 };
    public byte choiceIndex = 0;
    public Image backgroundImage = null;
    public int elapsedSeconds;
    public int fieldR;
    public long startTime;
    public long endTimeMs;
    /**
     * Timer mode used by elapsedTimer: 0 is running, 1 is reset and waiting for a start, 2 is
     * paused.
     */
    public byte autoOpenMode = 1;
    public int elapsed;
    private static int clipIndexA;
    private static int clipIndexB;
    public int[] cursorPos = new int[2];
    private byte pathReady = OFF;
    private static Image bonusIcon;
    private byte bonusPhase = OFF;
    private static MenuScreen currentMap;
    private static Sprite cursorSprite;
    private static TextBox dialog;
    private static String pendingMessage;
    public byte gameMode = -1;
    public int clipWidth = 0;
    public int boxHeight = 19;
    /**
     * Indexed by map-relative cell, so absolute cells such as knockbackX have mapOffsetX
     * subtracted first.
     */
    public byte[][] cellFlags;

    public int mapOffsetX;
    public int mapOffsetY;

    public int animLimit = 0;
    /**
     * Animation state read by updateWalk: 0 walks the path, 1 and 7 are actions, 2 follows action
     * 1, 4 is idle, and 6 and 8 are also handled.
     */
    private byte animState = 4;

    /**
     * Indexed by dropTarget.frame, so only frames 0 to 3 have offsets.
     */
    public int[][] frameOffsets = new int[][] { { 6, 39 }, { 6, 39 }, { 7, 37 }, { 7, 37 } };

    private static final int[][][][] DETECTOR_FRAMES;
    private static final int[][] frameTiming;
    private static final int[] spriteWidths;
    private static final int[][] spriteAnchors;
    private static final int[] pathSpeeds;
    private static final int[] clipFlagsA;
    private static final int[] clipFlagsB;

    public byte currentFlag = OFF;

    private static Sprite player;

    private static Sprite dropTarget;

    public byte actionPending = OFF;

    public byte crouchState = OFF;

    public int frameCounter = 0;

    private byte difficulty = 1;

    private int lastFrame = 0;

    /**
     * Slot whose character image was last loaded, so the image is reloaded only when the active
     * slot changes.
     */
    public int lastPressed = 0;

    /**
     * Cells of the walk path as int[2]; lastFrame counts how many entries have already been taken
     * over.
     */
    public Vector pathList = new Vector();

    private byte bonusKind = 0;

    private static int[] clipIndices;
    private static boolean[] clipToggles;

    /**
     * Offset added to a cell's top-left corner to place the player's reference pixel.
     */
    public int centerX = (tileSize / 2);
    public int centerY = (cellSize / 2);

    public boolean dashing;

    private byte guardState = OFF;

    public boolean hintShown = false;

    /**
     * Absolute cell targeted by the current action; lastRevealX and lastRevealY store the same
     * cell relative to the map.
     */
    public int knockbackX = 0;

    public int knockbackY = 0;

    public int lastRevealX = -1;

    public int lastRevealY = -1;

    /**
     * Reset before each handleCell call and compared with animLimit afterwards to decide whether
     * exploded is set.
     */
    public int frameCount2 = 0;

    public boolean exploded = false;

    private byte ladderState = OFF;

    /**
     * Runs once per input pass. It does nothing without a map and a player, or while bonusPhase is
     * ON. When attackState is 0 it goes straight to processTurn; otherwise the key is turned into
     * a command and checked against inputQueue first.
     */
    private void updateState2() {
        if (cellFlags != null && player != null) {
            if (bonusPhase == ON)
                return;
            // The queued message becomes a dialog before input is read, so the dialog check below
            // then blocks this pass.
            if (pendingMessage != null)
                clearPendingMessage();
            if (attackState != 0 && dialog == null) {
                if (attackState == 1 && (dialog == null || bonusFlag == ON)) {
                    // Any code of -2 or below first drops the pools, queue and background and
                    // saves the settings. The values are joined with no separator, so autoMove 1,
                    // defaultDifficulty 0, language 2, flags 1,1,0,0 and defaultFlags 0 give
                    // "10211000".
                    if (pendingCode <= -2) {
                        backgroundImage = null;
                        for (int index = 0; index < enemyPools.length; index++) {
                            dataRows[index] = null;
                            enemyPools[index] = null;
                        }
                        dataRows = null;
                        enemyPools = null;
                        this.inputQueue = null;
                        mirrorFlags[gameMode] = OFF;
                        Resources.openStore("MS_Settings");
                        Resources.writeRecord(autoMove + "" + defaultDifficulty + "" + currentMap.languageIndex
                                + "" + mirrorFlags[0] + ""
                                + mirrorFlags[1] + "" + mirrorFlags[2]
                                + "" + mirrorFlags[3] + "" + defaultFlags);
                        Resources.closeStore();
                        // Asks for collection right after the large references are cleared.
                        System.gc();
                    }

                    // -2 only clears choiceIndex, -3 also fades out and restarts the stage in the
                    // same mode, and -4 releases caches and images and clears everything.
                    if (pendingCode == -2) {
                        choiceIndex = OFF;
                        return;
                    } else if (pendingCode == -3) {
                        choiceIndex = OFF;
                        startFadeOut();
                        startStageWithBonus(this.gameMode, false, (byte) 0, bonusKind);
                        return;
                    } else if (pendingCode == -4) {
                        releaseCaches();
                        releaseImages();
                        startFadeOut();
                        clearAll();
                        if (bonusIcon != null)
                            bonusIcon = null;
                        return;
                    }

                    // map the pressed key to its command character ('?' when none)
                    boolean downFlag = false;
                    int intPar2 = '?';

                    // While bonusFlag is ON, only bits 512 and 1024 act. 512 also clears
                    // attackState, sets jumpState to the last pool index and clears this mode's
                    // mirror flag; 1024 only closes the bonus mode.
                    if (bonusFlag == ON) {
                        if ((bonusCount & 512) != 0) {
                            resetInput();
                            bonusFlag = OFF;
                            attackState = 0;

                            this.jumpState = (byte) (enemyPools.length - 1);
                            this.mirrorFlags[this.gameMode] = 0;
                            return;
                        } else if ((bonusCount & 1024) != 0) {
                            this.resetInput();
                            bonusFlag = OFF;
                            return;
                        }
                    } else {
                        // The first matching test wins, so holding bits 4 and 2 together gives
                        // 'L'.
                        if ((bonusCount & 4) != 0) {
                            intPar2 = 'L';
                            downFlag = true;
                        } else if ((bonusCount & 2) != 0) {
                            intPar2 = 'U';
                            downFlag = true;
                        } else if ((bonusCount & 64) != 0) {
                            intPar2 = 'D';
                            downFlag = true;
                        } else if ((bonusCount & 32) != 0) {
                            intPar2 = 'R';
                            downFlag = true;
                        } else if (lastKey == KEY_POUND) {
                            intPar2 = '#';
                            downFlag = true;
                        } else if ((bonusCount & 256) != 0) {
                            // Bit 256 becomes 'F' when alarmState is OFF and '0' otherwise.
                            if (alarmState == OFF)
                                intPar2 = 'F';
                            else
                                intPar2 = '0';
                        } else if ((bonusCount & 512) != 0) {
                            intPar2 = 'S';
                        } else if ((bonusCount & 1024) != 0 && dialog == null && pendingMessage == null) {
                            resetInput();
                            bonusFlag = ON;
                            return;
                        } else if (lastKey == KEY_STAR)
                            intPar2 = '*';
                        else if (lastKey == KEY_NUM0)
                            intPar2 = 'O';
                    }

                    int indexIn = -1;;

                    // downFlag survives only if every queued command is a direction or '0'; an
                    // empty queue leaves it as the key set it.
                    if (this.inputQueue != null) {
                        for (int i = 0; i < this.inputQueue.size(); i++) {
                            char current = ((Character) (inputQueue.elementAt(i))).charValue();
                            downFlag = downFlag &&
                                    (current == 'U' || current == 'D' || current == 'L' || current == 'R'
                                            || current == '0');
                        }

                        // Only the first matching entry counts, and nothing is removed while
                        // animState is 7.
                        for (int i = 0; i < this.inputQueue.size(); i++) {
                            final char tempIn = ((Character) (inputQueue.elementAt(i))).charValue();
                            if (tempIn == intPar2) {
                                indexIn = i;
                                if (intPar2 != '#' && intPar2 != 'O'
                                        && intPar2 != '0' && animState != 7)
                                    inputQueue.removeElementAt(i);
                                break;
                            }
                        }
                    }

                    // A key that is neither queued nor a free direction does nothing. The
                    // exception is when a text code is set and the queue is not empty: then that
                    // text is shown instead.
                    if (indexIn == -1 && downFlag == false) {
                        if (indexIn == -1 && pendingCode != -1 && dialog == null
                                && intPar2 != '?'
                                && inputQueue != null
                                && inputQueue.size() > 0) {
                            setPendingMessage(Resources.getText(pendingCode));
                            return;
                        }

                        // With no key pressed, input is cleared and the turn still runs.
                        if (intPar2 == '?') {
                            resetInput();
                            lastKey = 0;
                            bonusCount = 0;
                            processTurn();
                        }
                    } else {
                        processTurn();

                        if (intPar2 != '?') {
                            // 'F', 'S' and '0' clear the input after the turn, so holding the key
                            // fires it only once.
                            if (intPar2 == 'F' || intPar2 == 'S'
                                    || intPar2 == '0') {
                                resetInput();
                                lastKey = 0;
                                bonusCount = 0;
                                return;
                            }
                        }
                    }

                    return;
                }
                return;
            }
            processTurn();
            return;
        }
    }

    /**
     * Advances the animation state machine once per frame and does nothing while a dialog is open.
     * Each actionPending test is a one-shot entry: it clears the flag and starts the sequence for
     * the state through updateDetector.
     */
    private void updateWalk() {
        if (dialog != null)
            return;

        updateState();

        // State 6 forces facing 1 every frame.
        if (animState == 6) {
            this.difficulty = 1;
            this.updateDetector(0, difficulty);
        }

        // When every path entry has been taken, the action starts: state 1 when currentFlag is
        // OFF, else state 7. difficulty acts here as a facing from 0 to 3; a player at (3,5) with
        // the cursor at (4,5) gets facing 0. A diagonal or equal cell keeps the old facing.
        if (animState == 0 && pathList.size() == lastFrame) {
            if (currentFlag == OFF)
                animState = 1;
            else
                animState = 7;

            // face the cursor cell from the current cell
            if (cursorPos2[currentPlayer][0] < cursorPos[0] && cursorPos2[currentPlayer][1] == cursorPos[1])
                difficulty = 0;
            else if (cursorPos2[currentPlayer][0] == cursorPos[0] && cursorPos2[currentPlayer][1] > cursorPos[1])
                difficulty = 2;
            else if (cursorPos2[currentPlayer][0] == cursorPos[0] && cursorPos2[currentPlayer][1] < cursorPos[1])
                difficulty = 1;
            else if (cursorPos2[currentPlayer][0] > cursorPos[0] && cursorPos2[currentPlayer][1] == cursorPos[1])
                difficulty = 3;

            selectCell(cursorPos[0], cursorPos[1]);
            actionPending = ON;
        }

        // New path entries arrived. When pathReady is set, the count is recorded, the step offsets
        // are zeroed and the current cell jumps to the last entry. updateWalker then returns the
        // new facing in element 0, using the speed for this slot's level.
        if (animState == 0 && (pathList.size() > lastFrame)) {
            if (pathReady == ON) {
                lastFrame = pathList.size();
                pathReady = OFF;
                stepOffset[currentPlayer][1] = (stepOffset[currentPlayer][0] = 0);
                cursorPos2[currentPlayer][0] = ((int[]) ((int[]) this.pathList
                        .elementAt(this.pathList.size() - 1)))[0];
                cursorPos2[currentPlayer][1] = ((int[]) ((int[]) this.pathList
                        .elementAt(this.pathList.size() - 1)))[1];
                lastPathStep = ((int[]) ((int[]) this.pathList.elementAt(this.pathList.size() - 1)));
            }

            this.difficulty = this.updateWalker(this.cursorPos2[this.currentPlayer],
                    this.stepOffset[this.currentPlayer], this.difficulty,
                    (byte) 0,
                    pathSpeeds[this.levelFlags[this.currentPlayer]])[0];
            updateDetector(1, this.difficulty);
        }

        if (actionPending == ON && (animState == 1)) {
            this.actionPending = OFF;
            frameCounter = 0;
            updateDetector(2, difficulty);
        }

        // Entering state 7: if the target cell has neither flag 32 nor 64, it is handled at once
        // and guardState is set, so the timed handler at the end of state 7 skips it.
        if (actionPending == ON && animState == 7) {
            this.guardState = OFF;
            this.actionPending = OFF;
            frameCounter = 0;
            updateDetector(3, difficulty);

            if (!hasFlag(cellFlags[knockbackX - mapOffsetX][knockbackY - mapOffsetY],
                    32) && !hasFlag(cellFlags[knockbackX - mapOffsetX][knockbackY - mapOffsetY], 64)) {
                this.handleCell(0, 0, true,
                        2);
                this.guardState = ON;
            }
        }

        // State 2 lasts frameTiming[level][5] frames, then goes to idle state 4 with a one-shot
        // entry.
        if (animState == 2) {
            frameCounter++;

            if (frameCounter >= frameTiming[levelFlags[currentPlayer]][5]) {
                animState = 4;
                actionPending = ON;
                updateDetector(4, difficulty);
                frameCounter = 0;
            }
        }

        if (animState == 7) {
            frameCounter++;

            if (frameCounter >= frameTiming[levelFlags[currentPlayer]][3]) {
                frameCounter = 0;

                if (guardState == OFF) {
                    this.handleCell(0, 0, true,
                            2);
                }

                animState = 4;
                actionPending = ON;
            }
        }

        // In state 1, a level-0 character snaps to the target cell on frame 7. After
        // frameTiming[level][2] frames the cell is handled, and reaching animLimit sets exploded.
        if (animState == 1) {
            frameCounter++;

            if (frameCounter == 7) {
                if (this.levelFlags[this.currentPlayer] == 0) {
                    cursorPos2[currentPlayer][0] = (short) knockbackX;
                    cursorPos2[currentPlayer][1] = (short) knockbackY;
                }
            }

            if (frameCounter >= frameTiming[levelFlags[this.currentPlayer]][2]) {
                frameCounter = 0;
                exploded = false;
                frameCount2 = 0;
                int offsetX = 0;
                int offsetY = 0;
                lastRevealX = knockbackX - mapOffsetX;
                lastRevealY = knockbackY - mapOffsetY;
                frameCount2 = 0;
                this.handleCell(0, 0, false, 2);

                if (frameCount2 >= animLimit) {
                    if (MenuScreen.vibrateOn == 1 && MenuScreen.soundOn == 0)
                        soundPlayer.play(3);
                    exploded = true;
                    if (this.gameMode == 0) {
                        this.showMessage(Resources.getText(163), -1, 3000, font2, 50001);
                        // Moving startTime 20000 ms later makes elapsedTimer report 20 seconds
                        // less.
                        this.startTime += 20000;
                    }
                }

                this.sortResults();

                // If hintShown is true the state stays 1, and the raised actionPending restarts it
                // through the state-1 entry on the next frame.
                if (hintShown == false)
                    animState = 2;
                this.actionPending = ON;
            }
        }

        // Entering idle sets crouchState, unless ladderState was ON, in which case only
        // ladderState is cleared.
        if (actionPending == ON && animState == 4) {
            this.actionPending = OFF;
            if (this.ladderState == OFF)
                crouchState = ON;
            else
                this.ladderState = OFF;
            updateDetector(4, difficulty);
        }

        if (actionPending == ON && (animState == 2)) {
            this.frameCounter = 0;
            // Facings 2 and 3 fold to 0 and 1 before state 2 starts.
            if (difficulty == 2)
                difficulty = 0;
            else if (difficulty == 3)
                difficulty = 1;
            actionPending = OFF;

            if (this.ladderState == OFF)
                crouchState = ON;
            else
                this.ladderState = OFF;
            updateDetector(5, difficulty);
        }

        // In modes above 1, an idle player with crouchState ON passes the turn to the other slot;
        // mode 3 picks text index 3 or 1, other modes index 0.
        if (gameMode > 1 && this.crouchState == ON && animState == 4) {
            animState = 4;
            updateDetector(4, difficulty);
            crouchState = OFF;

            int textIndex = 0;

            if (this.currentPlayer == 0) {
                this.currentPlayer = 1;
                if (this.gameMode == 3)
                    textIndex = 3;
            } else {
                this.currentPlayer = 0;
                if (this.gameMode == 3)
                    textIndex = 1;
            }

            Image playerImage = null;
            String text = Resources.getText(context[textIndex]);
            String message;

            ((PlayerSprite) player).active = false;

            // '#' in the text stands for the player number
            if (this.gameMode == 2)
                message = text.substring(0, text.indexOf(35)) + (currentPlayer + 1)
                        + text.substring(text.indexOf(35) + 1);
            else
                message = text;

            this.showMessage(message, 0, 2000, smallFont, 50001);

            if (this.lastPressed != this.currentPlayer) {
                Image player3d = null;

                // The image name comes from the slot's level, so level 1 loads "c2.png" under
                // resourcePath.
                playerImage = Resources.loadImage(resourcePath + "c" + (levelFlags[currentPlayer] + 1) + ".png");

                player.setImage(playerImage, spriteWidths[levelFlags[currentPlayer]], playerImage.getHeight());
                player.defineReferencePixel(spriteAnchors[levelFlags[currentPlayer]][0],
                        spriteAnchors[levelFlags[currentPlayer]][1]);
                player.transform = 2;
                player.setFrameSequence(DETECTOR_FRAMES[this.levelFlags[this.currentPlayer]][4][0]);
                this.lastPressed = this.currentPlayer;
            }
        }

        // Entering state 8 makes the player sprite active again after the turn change turned it
        // off.
        if (actionPending == ON && animState == 8) {
            this.actionPending = OFF;
            updateDetector(7, difficulty);

            if (player != null)
                ((PlayerSprite) player).active = true;
        }
    }

    /**
     * cmd 0 starts the clock only from mode 1, cmd 1 resets it to mode 1, and cmd 2 toggles pause.
     * A non-zero secs becomes the base fieldR. Returns 0 while choiceIndex is ON and the cached
     * value while reset or paused, and recomputes only when running and dashing.
     */
    private int elapsedTimer(int cmd, int secs) {
        if (choiceIndex == ON)
            return 0;

        if (cmd == 0 && autoOpenMode == 1) {
            elapsedSeconds = 0;
            startTime = System.currentTimeMillis();
            autoOpenMode = 0;
        } else if (cmd == 1) {
            elapsedSeconds = 0;
            startTime = System.currentTimeMillis();
            autoOpenMode = 1;
            return 0;
        } else if (cmd == 2 && (autoOpenMode != 2)) {
            endTimeMs = System.currentTimeMillis();
            autoOpenMode = 2;
        } else if (cmd == 2 && (autoOpenMode == 2)) {
            // Resuming moves startTime by the paused time, so a 4 s pause adds 4000 ms and is not
            // counted.
            startTime += (System.currentTimeMillis() - endTimeMs);
            autoOpenMode = 0;
        }

        if (secs != 0)
            this.fieldR = secs;

        if (autoOpenMode == 2 || autoOpenMode == 1)
            return elapsed;
        else if (dashing) {
            // The long difference is cast to int before dividing; 75000 ms since start with fieldR
            // 10 gives 85.
            elapsedSeconds = (int) (System.currentTimeMillis() - startTime) / 1000 + fieldR;
            elapsed = elapsedSeconds;
        }

        return elapsedSeconds;
    }

    /**
     * Draws the cursor sprite three rows above y, clipped to half its height. Nothing is drawn
     * while bonusFlag is ON.
     */
    private void drawClipped(Graphics g, int x, int y, byte level) {
        if (bonusFlag == ON)
            return;

        int slide = y - (rowHeight * 3);
        cursorSprite.setPosition(x, slide);

        // level 2 draws the upper half, otherwise the lower half
        if (level == 2) {
            // For a 40-pixel sprite, level 2 shows rows 0 to 19 and other levels show 21 rows from
            // row 20; the extra row covers an odd height.
            g.setClip(x, slide, cursorSprite.width, (cursorSprite.height >> 1));
        } else {
            g.setClip(x, slide + (cursorSprite.height >> 1), cursorSprite.width,
                    (cursorSprite.height >> 1) + 1);

        }
        cursorSprite.paint(g);
        // Restores the full-screen clip so later drawing is not cut off.
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

        if (level == 2)
            return;

        // The toggle flips on every lower-half call, so the cursor animates only every second
        // call. At the last frame it advances only when clipFlagsA for the current clip is 1.
        if (clipToggles[clipIndexA]) {
            clipToggles[clipIndexA] = (!clipToggles[clipIndexA]);
            return;
        } else {
            clipToggles[clipIndexA] = (!clipToggles[clipIndexA]);
            if ((cursorSprite.frame == cursorSprite.getFrameSequenceLength() - 1
                    && clipFlagsA[clipIndices[clipIndexA]] == 1)
                    || cursorSprite.frame < cursorSprite.getFrameSequenceLength() - 1) {
                cursorSprite.nextFrame();
            }
        }
    }

    /**
     * Places and paints the player at the cell plus the centre offset, adds per-frame motion
     * during action 1, and draws dropTarget where the state needs it. Returns the facing.
     */
    private byte drawPlayers(Graphics g, int x, int y) {
        if (player == null)
            return 0;

        player.setRefPixelPosition(x + centerX, y + centerY);

        if (animState == 1 && levelFlags[currentPlayer] == 0) {

            // Frame index is frameCounter minus 1, clamped to the table, so a counter of 0 uses
            // row 0.
            int frame = frameCounter - 1;

            if (frame >= spriteOffsets[0].length)
                frame = spriteOffsets[0].length - 1;
            if (!(frame >= 0))
                frame = 0;

            // Facings 1 and 3 subtract the x offset and facings 0 and 2 add it; facings 0 and 1
            // use offset row 0, and 2 and 3 use row 1.
            if (difficulty == 1)
                player.setPosition(player.x - spriteOffsets[0][frame][0],
                        player.y + spriteOffsets[0][frame][1]);
            else if (difficulty == 0) {
                player.setPosition(player.x + spriteOffsets[0][frame][0],
                        player.y + spriteOffsets[0][frame][1]);
            } else if (difficulty == 2) {
                player.setPosition(player.x + spriteOffsets[1][frame][0],
                        player.y + spriteOffsets[1][frame][1]);
            } else if (difficulty == 3) {
                player.setPosition(player.x - spriteOffsets[1][frame][0],
                        player.y + spriteOffsets[1][frame][1]);
            }
        } else if (animState == 1 && levelFlags[currentPlayer] == 1) {

            // For level-1 characters, dropTarget is painted before the player, with its anchor
            // moved by 3 on frames 2 and 3 in facings 0 and 1.
            if ((dropTarget.frame == 2 || dropTarget.frame == 3)
                    && (difficulty == 0 || difficulty == 1)) {
                dropTarget.defineReferencePixel(3, 0);
            } else {
                dropTarget.defineReferencePixel(0, 0);
            }

            if (difficulty == 1) {
                dropTarget.transform = 2;
                dropTarget.setRefPixelPosition(player.x + 5, player.y + 42);
            } else if (difficulty == 0) {
                dropTarget.transform = 0;
                dropTarget.setRefPixelPosition(player.x + spriteWidths[1] - 5,
                        player.y + 42);
            } else if (difficulty == 2) {
                dropTarget.transform = 0;
                dropTarget.setRefPixelPosition(player.x + spriteWidths[1]
                        - frameOffsets[dropTarget.frame][0], player.y + frameOffsets[dropTarget.frame][1]);
            } else if (difficulty == 3) {
                dropTarget.transform = 2;
                dropTarget.setRefPixelPosition(player.x + frameOffsets[dropTarget.frame][0],
                        player.y + frameOffsets[dropTarget.frame][1]);
            }

            dropTarget.paint(g);
            dropTarget.nextFrame();
        }

        player.paint(g);

        // In state 8, level-0 characters get dropTarget painted over the player; it advances only
        // once the player reaches frame 5.
        if (animState == 8 && levelFlags[currentPlayer] == 0) {
            if (difficulty == 0
                    || difficulty == 2) {
                dropTarget.transform = 0;
                dropTarget.setPosition(player.x + 22, player.y - 8);
            } else if (difficulty == 3
                    || difficulty == 1) {
                dropTarget.transform = 2;
                dropTarget.setPosition(player.x - 6, player.y - 8);
            }
            dropTarget.paint(g);

            if (player.frame >= 5)
                dropTarget.nextFrame();
        }

        // The player advances unless it is on its last frame and clipFlagsB for the current clip
        // is not 1.
        if ((player.frame == player.getFrameSequenceLength() - 1 && clipFlagsB[clipIndices[clipIndexB]] == 1)
                || player.frame < player.getFrameSequenceLength() - 1) {
            player.nextFrame();
        }

        return difficulty;
    }

    /**
     * Clears all static key state, so a held key is not read again after a dialog or command.
     */
    public static void resetInput() {
        bonusCount = 0;
        coins = 0;
        keyMaskPending = 0;
        actionFlags = 0;
        lastKey = 0;
    }

    /**
     * Paints the canvas through GameCanvas.paint().
     * 
     * @param g graphics object
     */
    private void drawFrame(Graphics g) {
        super.paint(g);
    }

    /**
     * Only stores the text; updateState2 turns it into a dialog on its next pass.
     */
    private static void setPendingMessage(String message) {
        Game.pendingMessage = message;
        Game.resetInput();
    }

    /**
     * Builds the dialog 25 pixels narrower than the screen and centred, so a width of 240 gives
     * 215 at x 12. The height fits four lines: a line height of 12 plus 3 spacing gives 60. It
     * uses font2 metrics when loaded, else the system font.
     */
    private static void clearPendingMessage() {
        if (Game.pendingMessage != null) {
            int boxWidth = Game.screenWidth - 25;
            int textBoxHeight = 0;
            if (Game.font2 != null) {
                int textSize = Game.font2.lineHeight;
                int lineSpacing = 3;
                int lineCount = 4;
                textBoxHeight = lineCount * (textSize + lineSpacing);
            } else {
                int fontHeight = Game.font.getHeight();
                int fontSpacing = 3;
                int fontLines = 4;
                textBoxHeight = fontLines * (fontHeight + fontSpacing);
            }
            int boxX = (Game.screenWidth - boxWidth) / 2;
            int boxY = 23;
            Game.resetInput();
            dialog = new TextBox(pendingMessage, boxX, boxY, boxWidth, textBoxHeight, 2, 2, 2, 4608,
                    Game.font2);

            Game.pendingMessage = null;
            // Clearing the message means the dialog is built only once, and gameState is set ON.
            gameState = Game.ON;
        }
    }
}
