/*
 * Runs a grid game on a GameCanvas: it reads a mode's script from /t<mode>.dat, sizes the level
 * board and its mine count, and lets players reveal or mark cells, spend counted tools and move
 * between stages. Per-cell bit flags live in cellFlags, indexed by board coordinates, while the
 * tile codes live in the two planes of layers, shifted by mapOffsetX and mapOffsetY. clearCell
 * takes board coordinates and drawCellFill takes layer coordinates. setFocusArea must run first
 * for a mode, because it loads the script, sizes the board and allocates cellFlags before the
 * cursor and sprite are set up. advanceStage and clearResources share defaultSfx, which decides
 * whether a finished stage moves levelIndex on.
 */
package unnamed;

import SoldaLin.JAmain;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Game extends GameCanvas implements Runnable {
    /**
     * Read once at construction to size pixelBuffer, so a later change to screenWidth does not
     * resize that buffer.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;

    private byte currentState = OFF;

    public Animator animator;

    private byte isRevealing = OFF;

    public static Settings soundPlayer = null;
    public static final Random random = new Random();

    public static byte ON = 1;
    public byte direction = -1;
    public static byte OFF = 0;
    public static int cellSize = 20;
    public static byte autoMove;

    public int[][] fadeColors;
    /**
     * Holds int[] entries; sortResults orders them in place by ascending value at index 2.
     */
    private Vector eventQueue = new Vector();
    /**
     * One row per particle as {x, y, dx, dy}; drawParticles reads and rewrites every row each
     * frame.
     */
    private static int[][] particles;

    public byte loadProgress = 0;
    public static int lastKey;

    private static String resourcePath;

    private static final int[] codes;

    public static BitmapFont activeCache;
    public static BitmapFont font2;
    public static Font font;

    public byte cursorMode = OFF;

    public int scrollOffset = 0;
    public byte currentPlayer = 0;
    /**
     * Holds careerStageA and colorIdx, picked by currentPlayer when the player sprite is loaded.
     */
    public byte[] levelFlags = new byte[2];
    public int tileIndex;
    public boolean bonusDone = false;
    public byte barOnly = OFF;
    public byte alarmState = OFF;

    private byte jumpState;

    private Vector[] enemyPools;
    private Vector[] dataRows;
    public Vector inputQueue;

    private byte attackState;
    private byte bonusFlag = OFF;
    /**
     * Indexed by gameMode, so modes 0 to 3 are valid; a value of 2 makes loadLevelData rewrite the
     * last data row once and then reset the entry to 0.
     */
    public byte[] mirrorFlags = {1, 1, 0, 0};

    public byte choiceIndex = 0;
    public byte helpShown = OFF;
    public byte actionState2 = OFF;

    private byte highlightIndex = -1;
    public int elapsed;

// Level configurations
    public String[] LEVEL_FILES = {
        "1u_10_10.mim",
        "2l_10_15.mim",
        "3t_15_15.mim",
        "4m_15_20.mim",
        "5v_15_30.mim"
    };

    /**
     * Rows line up by index with LEVEL_FILES and LEVEL_MINES; each row is {board width, board
     * height}, read at levelIndex.
     */
    public byte[][] levelSizes = {
        {10, 10},
        {10, 15},
        {15, 15},
        {15, 20},
        {15, 30}
    };

    /**
     * Columns are chosen by bonusKind, so every level has three mine counts; all values fit in a
     * byte.
     */
    public byte[][] LEVEL_MINES = {
        {10, 12, 17},
        {17, 20, 24},
        {27, 32, 38},
        {39, 45, 54},
        {63, 72, 86}
    };

// Cursor position
    public int[] cursorPos = {0, 0};
    private static byte START_MODE;
    private long lastHitMs = -1;
    private static Image backBuffer;
    private static Image bonusIcon;
    private byte bonusPhase = OFF;
    public static byte loadStage;
    public static String helpText;
    private static byte defaultSfx;
    public byte gameMode = -1;
    public int scrollX = 0;
    public int scrollY = 0;
    public int gridWidth = 0;
    public int clipWidth = 0;
    public int delayTicks = 0;
    public int boxSize = 28;
    public long startTime2 = 0;
    public byte lastDir = -1;
    public Image backgroundImage2 = null;
    public static byte animStep;
    public static byte bestStars;
    private boolean markerMode = false;
    /**
     * One byte of bit flags per board cell, indexed [x][y] without map offsets; the code tests
     * bits 16, 32, 64 and 128.
     */
    public byte[][] cellFlags;
    /**
     * Indexed [layer][x + mapOffsetX][y + mapOffsetY], using BASE_LAYER and OVERLAY_LAYER; every
     * tile code is offset by tileIds[tileIndex].
     */
    public byte[][][] layers;
    public byte BASE_LAYER = 0;
    public byte OVERLAY_LAYER = 1;
    public int boardWidth;
    public int mapOffsetX;
    public int boardHeight;
    public int mapOffsetY;
    public int mineCount = 0;
    public int animLimit = 0;
    public int bonusC = 0;
    private static Sprite player;

    /**
     * Use counts for the four tool slots shown in the inventory bar; setFocusArea zeroes them and
     * useTool spends them.
     */
    private byte[] careerKeysA;
    /**
     * Snapshot that advanceStage copies back into careerKeysA when gameMode is 0.
     */
    private byte[] careerKeysB;
    private Vector purchaseHistory;
    private byte dialogShown = OFF;
    private int careerScoreA = 0;
    private int careerScoreB = 0;
    public byte careerStageA = 0;
    private byte colorIdx = 0;
    private byte levelIndex = 0;
    private byte fromMenu;
    private byte autoStart = ON;
    private int cursorMinY = -1;
    private int cursorMaxY = -1;
    public byte defaultStage = OFF;
    /**
     * Three values written, after animStep, bestStars and defaultStage, into the comma-separated
     * record that clearResources saves.
     */
    public byte[] bestTimes = {0, 0, 0};
    private byte bonusKind = 0;
    private long cumulativeTime = 0;
    public byte animTick = 0;
    private static byte defaultGuard;
    public boolean hintShown = false;
    public int[] cellCounts = {0, 0};
    public boolean exploded = false;
    public boolean flagging = false;
    public int[] tileIds;
    public Image backdrop;
    public Image clockDigits;
    public Image exitImage = null;
    public Sprite coinSprite = null;
    public Image invBarImage = null;
    private byte barState = OFF;
    private int barOffset = 0;
    private byte menuIndex = 0;
    public int confettiX;
    /**
     * One row of ARGB pixels that drawParticles draws down every screen row during the flash
     * effect.
     */
    public int[] pixelBuffer = new int[screenWidth];
    public Image cursorImage = null;
    public Image bonusImage = null;

    /**
     * Draws the sliding inventory bar with four tool icons and their counts, and may draw a
     * centred two-line prompt. The images are loaded lazily on the first call, and the bar starts
     * fully hidden at minus its width.
     */
    private void drawSelection(Graphics g) {
        if (this.invBarImage == null) {
            this.invBarImage = Resources.loadImage(
                resourcePath + "invbar.png");
            this.barOffset = -this.invBarImage.getWidth();
        }

        if (bonusIcon == null) {
            bonusIcon = Resources.loadImage(
                resourcePath + "bonus_ico.png");
        }

        // Slide the inventory bar in, or out again once it is being closed
        if (barOnly == ON && barState == OFF && barOffset < 0) {
            // Opening step: the bar moves a third of the remaining distance plus one pixel, so it
            // never stalls once that third rounds to zero. For a 60-pixel bar the offsets run -60,
            // -39, -25, -16, -10, -6, -3, -1, 0.
            this.barOffset += -this.barOffset / 3 + 1;

            if (barOffset > 0) barOffset = 0;

        } else if (barState == ON && barOffset > -invBarImage.getWidth()) {
            // Closing step mirrors the opening one, moving a third of the gap minus one pixel. For
            // a 60-pixel bar it runs from 0 through -21, -35, -44, -50, -54, -57, -59 to -60.
            this.barOffset += (-invBarImage.getWidth() - barOffset) / 3 - 1;

            if (barOffset < -invBarImage.getWidth()) barOffset = -invBarImage.getWidth();

            // Reaching the hidden position ends the close, so both flags return to OFF and the bar
            // can be opened again.
            if (barOffset == -invBarImage.getWidth()) {
                barOnly = OFF;
                barState = OFF;
            }
        }

        // When the bar is fully open in choice mode, the queued 'O' input is dropped.
        if (barOffset == 0 && choiceIndex == ON) inputQueue.removeElement(new Character('O'));

        g.drawImage(this.invBarImage, this.barOffset, 0, 0);

        int xOffset = this.barOffset + 2;
        // bonusIcon is a strip of eight equal frames: frames 0 to 3 are the normal slot icons and
        // 4 to 7 their highlighted forms.
        int spriteWidth = bonusIcon.getWidth() / 8;
        int spriteHeight = bonusIcon.getHeight();

        for (int i = 0; i < 4; ++i) {
            // Only the slot at menuIndex is highlighted, and only while alarmState is at least ON
            // and cursorMode is ON.
            if (menuIndex == i && alarmState >= ON && cursorMode == ON) {
                g.drawRegion(bonusIcon, (i + 4) * spriteWidth, 0,
                    spriteWidth, spriteHeight, 0, xOffset, 1, 0);
            } else {
                g.drawRegion(bonusIcon, i * spriteWidth, 0,
                    spriteWidth, spriteHeight, 0, xOffset, 1, 0);
            }

            int textX = xOffset + (spriteWidth + 1);
            activeCache.drawText(g,
                (new StringBuffer()).append("").append(careerKeysA[i])
                                    .toString(), textX, 0);
            // Each slot moves on by icon width + 1, plus the width of "00" + 2, so counts of up to
            // two digits keep a fixed spacing.
            xOffset = textX + (activeCache.textWidth("00") + 2);
        }

        if (alarmState >= ON && helpText == null && bonusFlag == OFF &&
            helpShown == OFF && actionState2 == OFF && !hintShown) {
            // Text 128 must contain a '|': the part before it becomes the first line and the part
            // after it the second.
            String message = Resources.getText(128);

            // Both lines are centred as a block: the first line's y is (screenHeight - 2 *
            // lineHeight + 1) / 2, and the second sits lineHeight + 1 lower. With a height of 320
            // and a line height of 12 they land at 148 and 161.
            if (font2 != null) {
                font2.drawText(g,
                    message.substring(0, message.indexOf("|")),
                    (screenWidth -
                    font2.textWidth(message.substring(0,
                                    message.indexOf("|")))) >> 1,
                    (screenHeight - (font2.lineHeight << 1) + 1) >> 1);
                font2.drawText(g,
                    message.substring(message.indexOf("|") + 1),
                    (screenWidth -
                    font2.textWidth(message.substring(message.indexOf("|") + 1))) >> 1,
                    ((screenHeight - (font2.lineHeight << 1) + 1) >> 1) +
                    font2.lineHeight + 1);
                // The bitmap font takes precedence, so the system Font path runs only when font2
                // is null.
                return;
            }

            g.setFont(font);

            if (cursorMode == ON) {
                g.setColor(0);
            } else {
                // setColor uses the low 24 bits, so -1 draws white and 0 draws black.
                g.setColor(-1);
            }

            g.drawString(message.substring(0, message.indexOf("|")),
                (screenWidth -
                font.stringWidth(message.substring(0, message.indexOf("|")))) >>
                1,
                (screenHeight - (font.getHeight() << 1) + 1) >> 1, 0);
            g.drawString(message.substring(message.indexOf("|") + 1),
                (screenWidth -
                font.stringWidth(message.substring(message.indexOf("|") + 1))) >>
                1,
                ((screenHeight - (font.getHeight() << 1) + 1) >> 1) +
                font.getHeight() + 1, 0);
        }
    }
    /**
     * Frees stage images and collects garbage, then restarts at stage 0. The level moves on only
     * when defaultSfx is OFF; advanceStage sets it ON in mode 0 so that the same level repeats.
     */
    private void clearResources() {
        defaultGuard = ON;
        startTime2 = System.currentTimeMillis();
        purchaseHistory = null;
        backgroundImage2 = null;
        MenuScreen.splashImage = null;
        invBarImage = null;
        backdrop = null;
        clockDigits = null;
        bonusIcon = null;
        exitImage = null;
        coinSprite = null;
        backBuffer = null;
        JAmain.Systemgc();

        // Each advance raises bestStars until it reaches 5. Only the unlocking of a new star logs
        // the event and writes the progress record.
        if (defaultSfx == OFF) {
            levelIndex++;

            if (bestStars < 5) {
                ++bestStars;
                Resources.logEvent("MS_Unlocked");

                // Record layout is "animStep,bestStars,defaultStage,t0,t1,t2", where t0 to t2 are
                // the bestTimes values.
                Resources.saveRecord((new StringBuffer()).append("")
                                                        .append(animStep)
                                                        .append(",").append(bestStars)
                                                        .append(",")
                                                        .append(defaultStage)
                                                        .append(",").append(bestTimes[0])
                                                        .append(",")
                                                        .append(bestTimes[1])
                                                        .append(",").append(bestTimes[2])
                                                        .toString());
                Resources.flush();
            }
        } else {

            // A repeated stage uses the flag once, so the next completion advances normally.
            defaultSfx = OFF;
        }

        resetInput();
        // Input is cleared before the new stage starts so that keys held during the change are not
        // carried over.
        startStage((byte) 0, false, (byte) 1);
    }
    /**
     * An empty queue is skipped, because size() - 1 would give a right bound of -1.
     */
    private void sortResults() {
        if (!eventQueue.isEmpty()) {
            this.quickSort(this.eventQueue, 0, this.eventQueue.size() - 1);
        }
    }
    /**
     * Recursive quicksort over the closed range [left, right]; ranges of zero or one element
     * return at once.
     */
    private void quickSort(Vector items, int left, int right) {
        if (right <= left) {
            return;
        }

        int pivot = this.partition(left, right);
        this.quickSort(items, left, pivot - 1);
        this.quickSort(items, pivot + 1, right);
    }

    // Partitions eventQueue around the entry at "right", comparing the third value of each entry
    private int partition(int left, int right) {
        int leftIdx = left - 1;
        int rightIdx = right;

        while (true) {
            if (((int[]) (int[]) this.eventQueue.elementAt(++leftIdx))[2] < ((int[]) (int[]) this.eventQueue.elementAt(right))[2]) {
                continue;
            }

            // Scans down from the right until it finds an entry whose third value is not greater
            // than the pivot's, stopping at left. The left scan always halts at the pivot, since a
            // value is never smaller than itself.
            while (((int[]) (int[]) this.eventQueue.elementAt(right))[2] < ((int[]) (int[]) this.eventQueue.elementAt(--rightIdx))[2] && rightIdx != left) {
            }

            // When the scans cross, the pivot is swapped into leftIdx, its final sorted place, and
            // that index is returned to split the recursion.
            if (leftIdx >= rightIdx) {
                this.swap(leftIdx, right);
                return leftIdx;
            }

            this.swap(leftIdx, rightIdx);
        }
    }

    /**
     * Exchanges two queue entries by position; both indices must be within the queue.
     */
    private void swap(int left, int right) {
        int[] temp = (int[]) (int[]) this.eventQueue.elementAt(left);
        this.eventQueue.setElementAt(this.eventQueue.elementAt(right), left);
        this.eventQueue.setElementAt(temp, right);
    }
    /**
     * Opens the board cell (x, y), which is in board coordinates, unless it has bit 16. It marks
     * the cell with bit 128 and sets its base tile, then writes a neighbour-count tile to the
     * overlay.
     */
    private void clearCell(int x, int y) {
        if (!hasFlag(this.cellFlags[x][y], 16)) {
            if (this.dialogShown == OFF && this.isRevealing == OFF &&
                !this.exploded && MenuScreen.vibrateOn == 1 &&
                MenuScreen.soundOn == 0) {
                Game.soundPlayer.playCue(1);
            }

            // Bit 128 is set before the tiles change, so the cell is marked open even if no
            // neighbour has bit 16.
            this.cellFlags[x][y] |= 128;

            this.layers[this.BASE_LAYER][x + this.mapOffsetX][y + this.mapOffsetY] = (byte) (8 +
                    this.tileIds[this.tileIndex]);
            int adjacent = 0;

            // Scans the 3x3 block and skips positions off the board. The centre cell is included
            // but never counts, because reaching this point means it lacks bit 16.
            for (int nx = x - 1; nx <= x + 1; ++nx) {
                for (int ny = y - 1; ny <= y + 1; ++ny) {
                    if (nx >= 0 && nx < this.cellFlags.length &&
                        ny >= 0 && ny < this.cellFlags[0].length &&
                        hasFlag(this.cellFlags[nx][ny], 16)) {
                        ++adjacent;
                    }
                }
            }

            // A count of 1 maps to overlay offset 0 and a count of 8 to offset 7. A count of 0
            // leaves the overlay tile as it was.
            if (adjacent > 0) {
                this.layers[this.OVERLAY_LAYER][x + this.mapOffsetX][y + this.mapOffsetY] = (byte) (adjacent -
                        1 + this.tileIds[this.tileIndex]);
            }
        }
    }
    /**
     * Marks the cell at layer position (x, y). Its flags are at (x - mapOffsetX, y - mapOffsetY),
     * so the caller must pass map coordinates, unlike clearCell.
     */
    private void drawCellFill(int x, int y) {
        if (!this.flagging) {
            if (this.dialogShown == OFF && MenuScreen.vibrateOn == 1 &&
                MenuScreen.soundOn == 0) {
                Game.soundPlayer.playCue(2);
            } else {
                this.flagging = false;
            }
        }

        // A cell with neither bit 32 nor bit 64 gets bit 32 while cellCounts[0] is below
        // mineCount, and bit 64 once that limit is reached.
        if (!hasFlag(this.cellFlags[x - this.mapOffsetX][y -
                this.mapOffsetY], 32) &&
            !hasFlag(this.cellFlags[x - this.mapOffsetX][y - this.mapOffsetY],
                64)) {
            // The limit is always checked against cellCounts[0], but the count raised is the
            // current player's, so for player 1 the check does not follow that player's own count.
            if (cellCounts[0] < this.mineCount) {
                ++cellCounts[this.currentPlayer];
                this.layers[this.BASE_LAYER][x][y] = (byte) (17 + this.tileIds[this.tileIndex]);
                this.layers[this.OVERLAY_LAYER][x][y] = (byte) (12 + this.currentPlayer +
                    this.tileIds[this.tileIndex]);
                this.cellFlags[x - this.mapOffsetX][y -
                this.mapOffsetY] |= 32;
            } else {
                this.layers[this.BASE_LAYER][x][y] = (byte) (17 + this.tileIds[this.tileIndex]);
                this.layers[this.OVERLAY_LAYER][x][y] = (byte) (16 + this.tileIds[this.tileIndex]);
                this.cellFlags[x - this.mapOffsetX][y -
                this.mapOffsetY] |= 64;
            }
        } else if (hasFlag(this.cellFlags[x - this.mapOffsetX][y -
                this.mapOffsetY], 64) && cellCounts[0] < this.mineCount) {
            // Upgrades a bit-64 cell to bit 32 when room opens up. The cell counts for the current
            // player, and its overlay tile switches from 16 to 12 + currentPlayer.
            ++cellCounts[this.currentPlayer];
            this.cellFlags[x - this.mapOffsetX][y - this.mapOffsetY] |= 32;
            // -65 is every bit except 64, so this clears only bit 64 and keeps the rest.
            this.cellFlags[x - this.mapOffsetX][y -
            this.mapOffsetY] &= -65;
            this.layers[this.BASE_LAYER][x][y] = (byte) (17 + this.tileIds[this.tileIndex]);
            this.layers[this.OVERLAY_LAYER][x][y] = (byte) (12 + this.currentPlayer +
                this.tileIds[this.tileIndex]);
        }
    }
    /**
     * Runs the per-level background effect each frame. Level 1, when entered from the menu, gets
     * falling streaks and a periodic flash; level 3 gets drifting white squares.
     */
    private void drawParticles(Graphics g) {
        if (levelIndex == 1 && fromMenu == ON) {
            g.setColor(200, 200, 200);

            for (int i = 0; i < particles.length; ++i) {
                // Streaks fall dy + 10 pixels per frame, dy being 1 to 3. Once past the bottom
                // they respawn at y = -3 with x from -5 to screenWidth + 4 and dx of 0, so they
                // stay vertical.
                particles[i][1] += particles[i][3] + 10;

                if (particles[i][1] >= screenHeight) {
                    particles[i][0] = Math.abs(random.nextInt() % (screenWidth + 10)) -
                        5;
                    particles[i][1] = -3;
                    particles[i][2] = 0;
                    particles[i][3] = Math.abs(random.nextInt() % 3) + 1;
                }

                g.drawLine(particles[i][0], particles[i][1],
                    particles[i][0] + particles[i][2],
                    particles[i][1] + particles[i][3]);
            }

            // confettiX counts down by one each frame, and the flash shows while it is negative.
            // It is reset on reaching -10, so each flash lasts 10 frames, with a white full-screen
            // fill in about one of those frames in three.
            if (this.confettiX < 0) {
                for (int row = 0; row < screenHeight; ++row) {
                    g.drawRGB(this.pixelBuffer, 0, screenWidth, 0, row,
                        screenWidth, 1, true);
                }

                g.setColor(16777215);

                if (Math.abs(random.nextInt() % 3) == 0) {
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }

                // The new random delay of 0 to 699 frames is decremented right away below, so the
                // next flash starts after that many frames plus one.
                if (this.confettiX == -10) {
                    this.confettiX = Math.abs(random.nextInt() % 700);
                }
            }

            --this.confettiX;
        } else if (levelIndex == 3) {
            g.setColor(16777215);

            // Squares move by dx, which is 0 or 1, and fall by dy, which is 1 or 2. dy is also
            // their side length, so faster squares are drawn larger.
            for (int i = 0; i < particles.length; ++i) {
                particles[i][0] += particles[i][2];
                particles[i][1] += particles[i][3];

                if (particles[i][1] >= screenHeight) {
                    particles[i][0] = Math.abs(random.nextInt() % (screenWidth + 10)) -
                        5;
                    particles[i][1] = 0;
                    particles[i][2] = Math.abs(random.nextInt() % 2);
                    particles[i][3] = Math.abs(random.nextInt() % 2) + 1;
                }

                g.fillRect(particles[i][0], particles[i][1],
                    particles[i][3], particles[i][3]);
            }
        }
    }
    /**
     * Ends the current stage. In mode 0 it restores the score and tool counts from their snapshots
     * and restarts, marking the stage for a repeat. In other modes it creates and starts an
     * Animator, whose arguments depend on autoStart.
     */
    public final void advanceStage(byte defaultLevel) {
        if (defaultLevel == OFF) {
            // Time is added only when defaultLevel is OFF; the amount is whatever randomValue(3,
            // 0) returns.
            cumulativeTime += randomValue(3, 0);
        }

        jumpState = 0;

        if (gameMode == 0) {

            defaultSfx = ON;
            careerScoreA = careerScoreB;

            for (int i = 0; i < 4; ++i) {
                careerKeysA[i] = this.careerKeysB[i];
            }

            restartGame();
        } else {
            // With autoStart ON the Animator gets the mode, level and bonus kind, and
            // highlightIndex and lastDir first take the current stage and colour. Otherwise the
            // screen fades out and the Animator gets the board size and mine count.
            if (autoStart == ON) {
                highlightIndex = this.careerStageA;
                lastDir = this.colorIdx;
                this.animator = new Animator(this, gameMode,
                        levelIndex, bonusKind, (byte) 0);
                this.animator.start();
            } else {
                this.startFadeOut();
                this.animator = new Animator(this, this.boardWidth,
                        this.boardHeight, this.mineCount, ON);
                this.animator.start();
            }
        }
    }
    // Reads /t<mode>.dat: an "@" line gives the row count, then lines alternate
    // between enemy rows and data rows; lines starting with "//" are skipped
    private void loadLevelData() {
        StringBuffer buffer = new StringBuffer();
        char[] chars = new char[1];
        this.loadProgress = 2;
        this.flushGraphics();
        InputStreamReader reader = new InputStreamReader(this.getClass()
                                                           .getResourceAsStream((new StringBuffer()).append("/t")
                                                                                                    .append(gameMode)
                                                                                                    .append(".dat")
                                                                                                    .toString()));
        this.loadProgress = 5;
        this.flushGraphics();
        boolean enemyRow = true;
        int row = 0;

        try {
            // Reads one character at a time, and only a '\n' ends a line. A last line with no
            // trailing newline is never processed, and each line must be non-empty, because
            // charAt(0) is read before anything else.
            while (reader.read(chars, 0, 1) != -1) {
                if (chars[0] != '\n') {
                    buffer.append(chars);
                    continue;
                }

                // Lines starting with "//" are discarded before any other parsing.
                if (buffer.charAt(0) == '/' && buffer.charAt(1) == '/') {
                    buffer.setLength(0);
                    continue;
                }

                String line;
                int countIndex;
                // The "@" count line must come before any row, because it allocates both arrays. A
                // row index at or beyond that count would overflow them.
                if ((countIndex = (line = buffer.toString()).indexOf("@")) != -1) {
                    int count = Integer.parseInt(line.substring(countIndex + 1));
                    this.enemyPools = new Vector[count];
                    this.dataRows = new Vector[count];
                } else if (enemyRow) {
                    String[] parts = Resources.split(line, "\t");
                    Vector vector = new Vector();

                    for (int i = 0; i < parts.length; i++) {
                        String part = parts[i];
                        vector.addElement(part);
                        // After an "I" token the next field is also added and then skipped, so
                        // that value is never tested as a marker itself. "I\tI\tX" gives I, I, X.
                        if (part.equals("I")) {
                            i++;
                            vector.addElement(parts[i]);
                        }
                    }

                    this.enemyPools[row] = vector;
                    enemyRow = !enemyRow;
                } else {
                    String[] parts = Resources.split(line, "\t");
                    Vector vector;
                    (vector = new Vector()).addElement(parts[0]);
                    if (parts.length != 1) {
                        vector.addElement(parts[1]);
                    }

                    this.dataRows[row] = vector;
                    enemyRow = !enemyRow;
                    // The row index moves on only after a data row, so each enemy row and the data
                    // row after it share one index.
                    row++;
                }

                buffer.setLength(0);
            }

            this.loadProgress = 12;
            this.flushGraphics();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            this.loadProgress = 15;
            this.flushGraphics();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.loadProgress = 18;
        this.flushGraphics();
        this.attackState = 0;
        this.jumpState = 0;
        this.bonusFlag = OFF;
        // The rewrite needs at least one data row, since dataRows.length - 1 must be a valid
        // index.
        if (this.mirrorFlags[gameMode] == 2) {
            this.mirrorFlags[gameMode] = 0;
            this.dataRows[this.dataRows.length - 1]
                .setElementAt("-4", 0);
        }
        this.choiceIndex = ON;

        System.gc();
    }
    /**
     * Sets up a new game in the given mode: it resets state, loads the mode script, sizes level
     * 0's board and mines, loads the map and sprites, and starts the music. It steps loadProgress
     * from 0 to 100, flushing the canvas after each step.
     */
    public final void setFocusArea(byte gameMode) {
        this.gameMode = gameMode;
        MenuScreen.splashImage = null;
        this.resetGame();
        defaultSfx = OFF;
        fromMenu = OFF;
        currentState = ON;
        loadProgress = 0;
        flushGraphics();
        careerStageA = 0;
        colorIdx = 1;
        levelIndex = 0;
        bonusKind = 0;
        currentPlayer = 0;

        // Score starts from START_MODE and all four tool counts start at zero.
        cumulativeTime = 0;
        careerScoreA = START_MODE;
        this.careerKeysA[3] = 0;
        this.careerKeysA[2] = 0;
        this.careerKeysA[1] = 0;
        this.careerKeysA[0] = 0;

        loadLevelData();
        this.startFadeInPartial();
        loadProgress = 20;
        flushGraphics();
        // levelIndex was just set to 0 and bonusKind to 0, so the board here is always 10x10 with
        // 10 mines.
        this.boardWidth = levelSizes[levelIndex][0];
        this.boardHeight = levelSizes[levelIndex][1];
        cursorMaxY = this.mapOffsetY - 1;
        cursorMinY = this.mapOffsetY + this.boardHeight;
        loadProgress = 30;
        flushGraphics();
        this.mineCount = LEVEL_MINES[levelIndex][bonusKind];
        // Fixed-point arithmetic in 16.16 form. With 10 mines on a 10x10 board: (20 << 16) / 100 =
        // 13107, 65536 - 13107 = 52429, times 30 shifted right 16 gives 24, and 24 * 91749 / 65535
        // gives 33.
        this.animLimit = ((65536 - ((2 * this.mineCount) << 16) /
            (this.boardWidth * this.boardHeight)) * 30 >> 16) * 91749 / 65535;
        this.bonusC = this.mineCount * 20;
        loadProgress = 35;
        flushGraphics();

        // fromMenu was set OFF above, so this branch always loads LEVEL_FILES[levelIndex] here.
        if (levelIndex == 1 && fromMenu == ON) {
            this.loadLevel("2l_10_15_r.mim");
        } else {
            this.loadLevel(LEVEL_FILES[levelIndex]);
        }

        // cellFlags must exist before moveCursor and before any cell method runs; its size matches
        // the board, not the layers.
        this.cellFlags = new byte[this.boardWidth][this.boardHeight];
        this.moveCursor(this.boardWidth, this.boardHeight);
        loadProgress = 70;
        flushGraphics();
        randomValue(1, 0);
        levelFlags[0] = careerStageA;
        levelFlags[1] = this.colorIdx;

        // The player sprite is static and loaded only once, so later games reuse it whatever
        // levelFlags hold at that point.
        if (Game.player == null) {
            this.loadSprite(this.levelFlags[this.currentPlayer]);
        }

        loadProgress = 80;
        flushGraphics();
        this.loadMenuImages();
        loadProgress = 90;
        flushGraphics();

        if (MenuScreen.soundOn == 1) {
            soundPlayer.startMusic(levelIndex);
        }

        JAmain.Systemgc();
        loadProgress = 100;
        flushGraphics();
        currentState = OFF;
        resetInput();
        loadStage = OFF;
    }
    /**
     * Spends the tool in slot menuIndex. Slot 1 and empty slots always fall through to message
     * 107. When alarmState is 2, using a tool also starts closing the inventory bar.
     */
    private void useTool() {
        if (menuIndex != 1 && careerKeysA[menuIndex] > 0) {
            if (alarmState == 1) {
                alarmState = 0;
            } else if (alarmState == 2) {
                alarmState = 0;
                barState = ON;
            }

            switch (menuIndex) {
                case 0:
                    if (cellCounts[0] + cellCounts[1] < this.mineCount) {
                        --careerKeysA[0];
                        // The divisor is mineCount minus both players' counts. It is always
                        // positive here, because the combined count is below mineCount. The result
                        // picks an index from 0 to divisor - 1.
                        int remaining = Math.abs(random.nextInt() %
                                (this.mineCount -
                                cellCounts[0] - cellCounts[1]));

                        // Reveal a random mine that has not been flagged yet
                        for (int col = 0; col < this.boardWidth; ++col) {
                            for (int row = 0; row < this.boardHeight; ++row) {
                                if (hasFlag(this.cellFlags[col][row], 16) &&
                                    !hasFlag(this.cellFlags[col][row], 32)) {
                                    --remaining;
                                }

                                // Scans column by column. A random value of 2 selects the third
                                // cell that has bit 16 but not bit 32, and both loops stop once it
                                // has been selected.
                                if (remaining < 0) {
                                    cursorPos[0] = col + this.mapOffsetX;
                                    cursorPos[1] = row + this.mapOffsetY;
                                    this.selectCell(cursorPos[0],
                                        cursorPos[1]);
                                    this.bonusPhase = ON;
                                    if (MenuScreen.vibrateOn == 1 &&
                                        MenuScreen.soundOn == 0) {
                                        soundPlayer.playCue(4);
                                    }

                                    break;
                                }
                            }

                            if (remaining < 0) {
                                break;
                            }
                        }

                        if (choiceIndex == ON) {
                            inputQueue.removeElement(new Character('0'));
                            return;
                        }

                        return;
                    }
                    showMessage(Resources.getText(137),
                        -1, 2000, font2, 0);
                    return;

                // Slot 2 only opens the dialog and clears the alarm; it spends no count.
                case 2:
                    this.dialogShown = ON;
                    this.alarmState = OFF;
                    return;

                case 3:
                    if (MenuScreen.vibrateOn == 1 &&
                        MenuScreen.soundOn == 0) {
                        soundPlayer.playCue(5);
                    }

                    --careerKeysA[3];
                    lastHitMs = System.currentTimeMillis();
                    // Both cursor row limits collapse onto the cursor's current row, and lastHitMs
                    // records when the tool was used.
                    this.cursorMaxY = this.cursorMinY = cursorPos[1];
                    this.cursorImage = Resources.loadImage(
                        resourcePath + "radar.png");
                    this.bonusImage = Resources.loadImage(
                        resourcePath + "mina.png");
                    this.animTick = 0;
                    this.markerMode = true;
                    return;
                default:
            }
        } else {
            showMessage(Resources.getText(107),
                -1, 2000, font2, 0);
        }
    }
    /**
     * Rebuilds the board for another free-play round. The state is reset and reloaded first, so
     * startGame reads the restored width, height and mine count.
     */
    public final void restartBoard() {
        this.resetGame();
        this.loadFreePlayState();
        this.startGame(this.boardWidth, this.boardHeight,
            this.mineCount, OFF);
    }
}
