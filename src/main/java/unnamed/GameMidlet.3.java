/*
 * Sets up and runs one match of a grid-based mine game on a game canvas and draws its transient
 * on-screen messages. startGame calls resetGame to clear per-match state, then picks the level,
 * players, tools and mine field, and raises loadProgress with a flushGraphics after each stage so
 * a progress display can advance. showMessage stores a message's text, position, lifetime
 * (delayMs), motion (messageStep) and start time in shared static fields, and drawMessage reads
 * them each frame, moves the text and clears it once it expires. setCursorFrame and updateDetector
 * keep the last frame choice in frameMap and animDist, so sprite frame sequences are rebuilt only
 * when that choice changes.
 */
package unnamed;

import SoldaLin.JAmain;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameMidlet extends GameCanvas implements Runnable {

    private static int screenWidth = 176;
    private static int screenHeight = 208;
    /**
     * Set to flagOn while startGame is loading and back to flagOff once the level is ready.
     */
    private byte busy = flagOff;
    public static SoundController soundManager = null;
    public static final Random random = new Random();
    public static byte flagOn = 1;
    public byte selectedIndex = -1;
    public static byte flagOff = 0;
    public static JAmain midlet = null;
    private static Graphics graphics = null;
    private static boolean running = true;
    public static int tileSize2 = 24;
    /**
     * Lifetime of the current message in milliseconds, checked by drawMessage; for message type
     * 50002 it holds the negative text width instead, used as the end X position.
     */
    public int delayMs = 1250 + 250;
    private static final int[] messageIds = {83, 84, 85, 86, 87};
    /**
     * Four ints per particle, filled by startGame only for level index 3 and for level index 1
     * when useAltLevel is flagOn: x in -5..screenWidth+4, y in 0..screenHeight-1, then two small
     * random values.
     */
    private static int[][] particles;
    /**
     * Loading percentage, 0 to 100, raised in steps by startGame and reset to 0 when loading ends.
     */
    public byte loadProgress = 0;
    private static String resourcePath;
    public static TextFont textRenderer;
    public TextFont currentText = null;
    public static Font messageFont;
    public int halfWidth = screenHeight2 / 2;
    public byte lightBackground = flagOff;
    public int animFrame = 0;
    public byte currentPlayer = 0;
    public byte[] playerTools = new byte[2];
    public int[][] bounds = new int[2][2];
    public int[][] gridCells = new int[2][2];
    public int[] lastCursor = new int[2];
    public byte bonusDir = 0;
    public boolean bonusDrawn = false;
    public byte animating = flagOff;
    public byte actionStage = flagOff;
    public byte gameMode = 0;
    public byte actionA = flagOff;
    public byte actionB = flagOff;
    public int cursorRow2;
    private byte selectedTool1 = -1;
    public byte restored;
    public int cursorCol2;
    public int cursorTicks;
    public long startTime;
    public long pauseTime;
    public int stepCount;
    private static int cursorSlot;
    private static int animIndex;
    public byte[] savedField = null;
    /**
     * levelFiles, levelSizes and levelThresholds are all indexed by levelIndex; a threshold row is
     * then indexed by difficulty to give mineCount, so level 2 at difficulty 1 places 32 mines on
     * a 15 by 15 grid.
     */
    public String[] levelFiles = {"1u_10_10.mim", "2l_10_15.mim", "3t_15_15.mim", "4m_15_20.mim", "5v_15_30.mim"};
    public byte[][] levelSizes = {{10, 10}, {10, 15}, {15, 15}, {15, 20}, {15, 30}};
    public byte[][] levelThresholds = {{10, 12, 17}, {17, 20, 24}, {27, 32, 38}, {39, 45, 54}, {63, 72, 86}};
    public int[] cursorCell = new int[2];
    private static byte baseScore;
    private byte playerOneTurn = flagOff;
    private MineSolver mineSolver;
    private byte bonusState = flagOff;
    private Sprite bonusSprite = null;
    private int bonusDelay;
    private byte bonusOffsetY = 0;
    private int bonusSwing = 0;
    private int[] bonusPos = {-1, -1};
    private int[] bonusVel = {0, 0};
    private byte bonusFrame = 0;
    private byte bonusStep = 0;
    public static byte phase;
    public static int messageY;
    public static int messageX;
    public static int messageStep;
    public static long messageTime;
    public static String messageText;
    private static byte cursorFrameCount;
    private static byte cursorFrameIndex;
    private static final int[][] cursorFrames;
    private static Sprite cursorSprite;
    private static ScrollPanel dialog;
    private static String pendingText;
    private static byte autoStart;
    public byte playMode = -1;
    public byte selectedTool2 = -1;
    public Image cachedImage = null;
    public Image overlayImage = null;
    /**
     * Message type passed to showMessage; drawMessage moves the text vertically for 50001 and
     * horizontally for 50002, and leaves it in place for any other type.
     */
    private int messageId = 50001;
    public byte[][] cellFlags;
    public int gridWidth;
    public int originX;
    public int gridHeight;
    public int originY;
    public int mineCount = 0;
    public int densityScore = 0;
    public int scoreBonus = 0;
    private byte animState = 4;
    private static final int[][][] unitFrames;
    private static Sprite playerSprite;
    private static Sprite auxSprite;
    public byte actionReady;
    public byte finishReady;
    private int careerRank;
    public static byte dialogActive;
    public int firstPlayer;
    private byte[] statsA;
    private byte[] statsB;
    private int scoreA;
    private int scoreB;
    public byte toolPlayer1;
    private byte toolPlayer2;
    private byte levelIndex;
    private byte useAltLevel;
    private int pauseTimer;
    private byte armedFlag;
    private int maxRow;
    private int minRow;
    private byte difficulty;
    private long totalTime;
    /**
     * Last value applied per sprite slot, so the frame setters can return early when nothing
     * changed.
     */
    private static int[] frameMap;
    private static int[] animDist;
    private static int bonusTimer;
    public int cursorCol;
    public int cursorRow;
    public boolean busy2;
    public int[] flagCounts;
    public Image arrowImage;
    public long careerPoints;
    public byte stage;
    public Image inventoryBar;
    private byte flagToggled;
    private int scrollOffset;
    public static boolean interrupted;

    /**
     * Restores every per-match field to its starting value; it must run before startGame reads
     * levelIndex, because the grid origin and bounds set here are used for minRow, maxRow and the
     * cursor.
     */
    private final void resetGame() {
        releaseImages();
        pauseTimer = -1;
        armedFlag = flagOn;
        scrollOffset = -300;
        lastCursor[0] = -1;
        lastCursor[1] = -1;
        bonusDir = -1;
        // Chained assignment clears all four entries of gridCells.
        gridCells[1][1] = gridCells[1][0] = gridCells[0][1] = gridCells[0][0] = 0;
        cachedImage = null;
        overlayImage = null;
        firstPlayer = 0;
        dialogActive = flagOff;
        animState = 4;
        bonusDrawn = false;
        finishReady = flagOff;
        cursorCol2 = 0;
        cursorRow2 = 0;
        flagCounts[0] = 0;
        flagCounts[1] = 0;
        cursorTicks = 0;
        animFrame = 0;
        animating = flagOff;
        actionStage = flagOff;
        busy2 = false;
        flagToggled = flagOff;
        bonusTimer = 0;
        messageTime = -1L;
        cursorCol2 = 0;
        startTime = 0L;
        cursorTicks = 0;
        stepCount = 0;
        tickTimer(1, 0);
        cursorCol = -1;
        cursorRow = 3;
        actionReady = flagOff;
        originY = 10;
        originX = 10;
        // Both bounds start one column left of the grid origin, on the origin row.
        bounds[0][0] = originX - 1;
        bounds[0][1] = originY;
        bounds[1][0] = originX - 1;
        bounds[1][1] = originY;
        actionA = flagOff;
        actionB = flagOff;
        // The old dialog is closed before the reference is dropped.
        if (dialog != null) {
            dialog.close();
        }
        dialog = null;
        pendingText = null;
        careerRank = 0;
        careerPoints = -1L;
        stage = 0;
        cursorCell[0] = originX;
        cursorCell[1] = originY;
        bonusState = flagOff;
        bonusSprite = null;
        bonusDelay = 0;
        bonusOffsetY = 0;
        bonusSwing = 0;
        bonusPos = new int[]{-1, -1};
        bonusVel = new int[]{0, 0};
        bonusFrame = 0;
        bonusStep = 0;
        tickTimer(1, 0);

        // cursorSprite is static, so the cursor image is loaded only for the first match; each
        // frame is the image width divided by cursorFrameCount.
        if (cursorSprite == null) {
            Image img = StorageUtil.loadImage(resourcePath + "cursore.png");
            cursorSprite = new Sprite(img, img.getWidth() / cursorFrameCount, img.getHeight());
            cursorSprite.setFrameSequence(cursorFrames[cursorFrameIndex]);
            setCursorFrame(cursorFrameIndex);
        }

        inventoryBar = StorageUtil.loadImage(resourcePath + "invbar.png");
    }

    /**
     * startType 0 starts a fresh match with the chosen level, difficulty and tools; 1 keeps the
     * previous settings; 2 resumes a saved match and may still ask for a new mine field in career
     * mode (playMode 0).
     */
    public final void startGame(byte playMode, int level, int difficultyIndex, byte startType) {
        interrupted = false;
        this.playMode = playMode;
        phase = flagOff;
        busy = flagOn;
        loadProgress = 0;
        // Each flushGraphics after a loadProgress change pushes the updated progress to the screen
        // while loading runs on this thread.
        flushGraphics();

        resetGame();

        byte needsNewField = flagOff;
        useAltLevel = (byte) Math.abs(random.nextInt() % 2);
        useAltLevel = flagOn;

        if (startType == 0) {
            levelIndex = (byte) level;
            difficulty = (byte) difficultyIndex;
            toolPlayer1 = selectedTool1;
            toolPlayer2 = selectedTool2;
            currentPlayer = 0;
            totalTime = 0L;
            // Both players start from the same baseScore and cleared stats.
            scoreA = baseScore;
            scoreB = baseScore;
            statsA[3] = statsA[2] = statsA[1] = statsA[0] = 0;
            statsB[3] = statsB[2] = statsB[1] = statsB[0] = 0;

            if (this.playMode == 3) {
                // The second player gets a tool different from the first one
                byte choice = (byte) Math.abs(random.nextInt() % 2);
                // choice is 0 or 1: tool 0 gives the second player tool 1 or 2, tool 2 gives 0 or
                // 1, and tool 1 gives 0, or 2 when choice 1 would repeat it, so the two tools
                // always differ.
                if (toolPlayer1 == 0) {
                    toolPlayer2 = (byte) (choice + 1);
                } else if (toolPlayer1 == 2) {
                    toolPlayer2 = choice;
                } else {
                    toolPlayer2 = choice;
                    if (toolPlayer1 == toolPlayer2) {
                        toolPlayer2++;
                    }
                }
                // Who moves first is random and remembered in firstPlayer.
                currentPlayer = (byte) Math.abs(random.nextInt() % 2);
                firstPlayer = currentPlayer;
            }
        } else if (startType == 1) {
            autoStart = flagOff;
        } else if (startType == 2) {
            restored = flagOn;
            autoStart = flagOff;
            if (this.playMode == 1) {
                firstPlayer = currentPlayer;
            } else if (this.playMode == 0) {
                // loadCareer reports whether the saved career needs a freshly generated field.
                needsNewField = loadCareer();
            }
        }

        loadProgress = 20;
        flushGraphics();
        gridWidth = levelSizes[levelIndex][0];
        gridHeight = levelSizes[levelIndex][1];
        // minRow and maxRow are the rows just above and just below the field.
        minRow = originY - 1;
        maxRow = originY + gridHeight;

        if (levelIndex == 1 && useAltLevel == flagOn) {
            for (int j = 0; j < particles.length; j++) {
                particles[j][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
                particles[j][1] = Math.abs(random.nextInt() % screenHeight);
                particles[j][2] = 1;
                particles[j][3] = Math.abs(random.nextInt() % 3) + 1;
            }
        } else if (levelIndex == 3) {
            for (int j = 0; j < particles.length; j++) {
                particles[j][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
                particles[j][1] = Math.abs(random.nextInt() % screenHeight);
                particles[j][2] = Math.abs(random.nextInt() % 2);
                particles[j][3] = Math.abs(random.nextInt() % 2) + 1;
            }
        }

        loadProgress = 30;
        flushGraphics();

        mineCount = levelThresholds[levelIndex][difficulty];
        // 16.16 fixed-point factor based on the mine density
        densityScore = ((65536 - (2 * mineCount << 16) / (gridWidth * gridHeight)) * 30 >> 16) * 91749 / 65535;
        loadProgress = 35;
        flushGraphics();

        // Each mine is worth 23 points on difficulty 2 and 20 otherwise.
        if (difficulty == 2) {
            scoreBonus = mineCount * 23;
        } else {
            scoreBonus = mineCount * 20;
        }
        if (levelIndex == 1 && useAltLevel == flagOn) {
            loadLevel("2l_10_15_r.mim");
        } else {
            loadLevel(levelFiles[levelIndex]);
        }
        // A new empty cell grid is created for every match, before mines are placed or a saved
        // field is applied.
        cellFlags = new byte[gridWidth][gridHeight];
        // Mines are placed unless a resumed match keeps its stored field; in career mode the new
        // field is saved at once.
        if (startType != 2 || startType == 2 && needsNewField == flagOn) {
            placeMines(gridWidth, gridHeight);
            if (this.playMode == 0) {
                saveCareer(flagOff);
            }
        }
        loadProgress = 70;
        flushGraphics();

        playerTools[0] = toolPlayer1;
        playerTools[1] = toolPlayer2;

        if (currentPlayer == 0) {
            playerOneTurn = flagOn;
        } else if (currentPlayer == 1 && this.playMode == 3) {
            playerOneTurn = flagOff;
        }

        // playerSprite is static and is loaded only when no unit sprite exists yet.
        if (playerSprite == null) {
            loadUnitSprite(playerTools[currentPlayer]);
        }

        if (this.playMode == 3) {
            // Mode 3 builds a MineSolver on the new grid; a resumed match copies savedField into
            // it and then drops the saved copy.
            mineSolver = new MineSolver(cellFlags, gridWidth, gridHeight, (byte) 2);
            if (startType == 2) {
                mineSolver.setFlags(savedField);
                savedField = null;
            }
        }

        loadProgress = 80;
        flushGraphics();
        if (startType == 2) {
            // showMessage doubles the 4000 ms duration, so this resume message stays for 8000 ms.
            showMessage(StorageUtil.getName(messageIds[1]), -1, 4000, textRenderer, 0);
        } else if (gameMode == flagOff) {
            // Without a resumed match, and with gameMode flagOff, pauseTimer is set to 4 instead
            // of showing a message.
            pauseTimer = 4;
        }
        loadMenuBar();
        loadProgress = 90;
        flushGraphics();

        if (soundManager != null) {
            SoundController.stopAll();
            soundManager.start();
        }
        JAmain.Systemgc();

        if (gameMode == flagOff) {
            updateCursor(cursorCell[0], cursorCell[1]);
        }
        // A career match that needed a new field starts the tool at once with autoStart set, and
        // the level music is started only on the other path.
        if (needsNewField == flagOn && this.playMode == 0) {
            autoStart = flagOn;
            useTool();
        } else if (soundManager != null && MenuScreen.musicSetting == 1) {
            soundManager.startLevel(levelIndex);
        }
        if (autoStart == flagOff) {
            phase = flagOff;
        }
        loadProgress = 100;
        flushGraphics();
        busy = flagOff;
        loadProgress = 0;
    }

    /**
     * type selects the motion that drawMessage applies, and type 0 always uses textRenderer; the
     * duration is doubled, so 2000 becomes 4000 ms.
     */
    private void showMessage(String message, int direction, int duration, TextFont customFont, int type) {
        messageId = type;
        currentText = customFont;
        if (type == 0) {
            currentText = textRenderer;
        }

        delayMs = duration;
        delayMs *= 2;

        messageY = 0;
        messageX = 0;
        messageText = message;
        if (currentText != null) {
            // The two win messages are always drawn with the default renderer, whatever font was
            // passed.
            if (message.equals("GIOCATORE 1 HAI VINTO!") || message.equals("GIOCATORE 2 HAI VINTO!")) {
                currentText = textRenderer;
            }
            // Shift binds looser than minus, so this centres the text: width 176 and text width 60
            // give x 58.
            messageX = screenWidth - currentText.stringWidth(message) >> 1;
            messageY = screenHeight - currentText.lineHeight >> 1;
        } else {
            // Without a custom renderer, a small bold system font is used.
            messageFont = Font.getFont(0, 1, 8);
            messageX = screenWidth - messageFont.stringWidth(message) >> 1;
            messageY = screenHeight - messageFont.getHeight() >> 1;
        }
        if (type == 50000) {
            // Start just outside the screen, on the side the text comes from
            if (currentText != null) {
                // A negative direction starts the text beyond the right edge by half its width;
                // otherwise it starts half its width beyond the left edge.
                if (direction < 0) {
                    messageX = screenWidth + (currentText.stringWidth(messageText) >> 1);
                } else {
                    messageX = -(currentText.stringWidth(messageText) >> 1);
                }
            } else {
                if (direction < 0) {
                    messageX = screenWidth + (messageFont.stringWidth(messageText) >> 1);
                } else {
                    messageX = -(messageFont.stringWidth(messageText) >> 1);
                }
            }
        } else if (type == 50002) {
            // Scrolls in from the right above the bar; the end position is kept in delayMs
            messageX = screenWidth + 1;
            if (currentText != null) {
                // Needs arrowImage loaded, since the line sits just above that image at the bottom
                // of the screen.
                messageY = screenHeight - arrowImage.getHeight() - currentText.lineHeight - 1;
                // A negative end position also makes drawMessage skip its time check, so this
                // message ends only when it has scrolled past.
                delayMs = -currentText.stringWidth(message);
            } else {
                messageY = screenHeight - arrowImage.getHeight() - messageFont.getHeight() - 1;
                delayMs = -messageFont.stringWidth(message);
            }
        }
        messageStep = direction;
        // The start time is taken last, so the lifetime counts from when setup finishes.
        messageTime = System.currentTimeMillis();
    }

    /**
     * Called each frame: it draws the active message, advances its position by messageStep, and
     * clears it on timeout or, for type 50002, once it passes its end position.
     */
    private void drawMessage(Graphics g) {
        if (messageTime == -1L || messageText == null) {
            messageText = null;
            return;
        }
        // Only a lifetime of -1 or more can expire by time; a negative width stored by type 50002
        // is below -1, so that message never times out here.
        if (System.currentTimeMillis() - messageTime >= delayMs && delayMs >= -1) {
            messageText = null;
            messageTime = -1L;
            return;
        }
        // A '|' splits the message into two centered lines
        if (messageText.indexOf("|") == -1) {
            if (currentText != null) {
                currentText.drawString(g, messageText, messageX, messageY);
            } else {
                g.setFont(messageFont);
                // Black text on a light background; -1 sets all colour bits, giving white.
                if (lightBackground == flagOn) {
                    g.setColor(0);
                } else {
                    g.setColor(-1);
                }
                g.drawString(messageText, messageX, messageY, 0);
            }
        } else {
            if (currentText != null) {
                // The first line starts half a line above messageY, so the pair of lines is
                // centred on it.
                int lineY = messageY - (currentText.lineHeight >> 1);
                String str = messageText.substring(0, messageText.indexOf("|"));
                currentText.drawString(g, str, screenWidth - currentText.stringWidth(str) >> 1, lineY);

                String secondLine = messageText.substring(messageText.indexOf("|") + 1);
                currentText.drawString(g, secondLine, screenWidth - currentText.stringWidth(secondLine) >> 1, lineY + currentText.lineHeight);
            } else {
                int lineY = messageY - (messageFont.getHeight() >> 1);
                String str = messageText.substring(0, messageText.indexOf("|"));
                g.setFont(messageFont);
                if (lightBackground == flagOn) {
                    g.setColor(0);
                } else {
                    g.setColor(-1);
                }
                g.drawString(str, screenWidth - messageFont.stringWidth(str) >> 1, lineY, 0);

                String secondLine = messageText.substring(messageText.indexOf("|") + 1);
                g.drawString(secondLine, screenWidth - messageFont.stringWidth(secondLine) >> 1, lineY + messageFont.getHeight(), 0);
            }
        }

        if (messageId == 50001) {
            // A positive messageStep moves the text down one step per frame and a negative one
            // moves it up.
            messageY += messageStep;
        } else if (messageId == 50002) {
            messageX += messageStep;
            // The message clears only once its left edge passes the negative width, meaning the
            // text has fully left the screen.
            if (messageX < delayMs) {
                messageText = null;
            }
        }
    }

    /**
     * Records nFrame for the cursor slot and returns at once when it is unchanged, so the frame
     * sequence is not reset every frame.
     */
    private static void setCursorFrame(int nFrame) {
        if (frameMap[cursorSlot] == nFrame) {
            return;
        }
        frameMap[cursorSlot] = nFrame;
        cursorSprite.setFrameSequence(cursorFrames[cursorFrameIndex]);
    }

    /**
     * Ignores step values above 3 and calls made before a unit sprite exists; the direction and
     * step pair is cached per animIndex, so repeated calls with the same pair do nothing.
     */
    private void updateDetector(int nDir, int nSteps) {
        if (playerSprite == null || nSteps > 3) {
            return;
        }

        if (frameMap[animIndex] == nDir && animDist[animIndex] == nSteps) {
            return;
        }

        frameMap[animIndex] = nDir;
        animDist[animIndex] = nSteps;

        // The frame table comes from the tool of whichever player is active, indexed by the cached
        // direction.
        if (currentPlayer == 0) {
            playerSprite.setFrameSequence(unitFrames[toolPlayer1][frameMap[animIndex]]);
        } else {
            playerSprite.setFrameSequence(unitFrames[toolPlayer2][frameMap[animIndex]]);
        }

        // Step values 1 and 3 draw the unit mirrored and all others draw it unmirrored.
        if (nSteps != 1 && nSteps != 3) {
            playerSprite.setTransform(Sprite.TRANS_NONE);
        } else {
            playerSprite.setTransform(Sprite.TRANS_MIRROR);
        }

        // Tool 1 uses a two-frame detector strip, and tool 2 uses a three-frame laser strip played
        // forward then back; auxSprite is static and its image is loaded while it is null or
        // holds the other tool's strip.
        if (playerTools[currentPlayer] == 1) {
            if (auxSprite == null || auxSprite.getRawFrameCount() != 2) {
                Image img = StorageUtil.loadImage(resourcePath + "metaldetector.png");
                auxSprite = new Sprite(img, img.getWidth() / 2, img.getHeight());
            }
            auxSprite.setFrameSequence(new int[]{0, 1});
        } else if (playerTools[currentPlayer] == 2) {
            if (auxSprite == null || auxSprite.getRawFrameCount() != 3) {
                Image img = StorageUtil.loadImage(resourcePath + "laser.png");
                auxSprite = new Sprite(img, img.getWidth() / 3, img.getHeight());
            }
            auxSprite.setFrameSequence(new int[]{0, 1, 2, 1});
        }
    }
}
