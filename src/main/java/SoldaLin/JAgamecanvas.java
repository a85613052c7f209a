/*
 * Holds the state of a MIDP GameCanvas that also runs as a Runnable: screen and cell geometry,
 * timing values, fonts and images, menu and dialog objects, per-level map tables, animation frame
 * sequences and input bookkeeping. Almost everything here is a field with an initializer, so the
 * order that matters is Java's own. Static fields are set once, in textual order, when the class
 * loads. Instance fields then run top to bottom on each construction, which is why values derived
 * from statics, such as baseY2, drawColumns, drawRows and colorBuffer, see the static defaults.
 * Static state such as score, gameState, the fonts and the shared Random is seen by every
 * instance, while instance fields start fresh with each new canvas.
 */
package SoldaLin;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AnimatedSprite;
import unnamed.DataStore;
import unnamed.AudioSettings;
import unnamed.GameMenu;
import unnamed.ScrollableText;
import unnamed.BitmapFont;

/**
 * Extends GameCanvas to draw on the lcdui canvas and implements Runnable, so an instance can be
 * passed to a Thread such as gameThread and do its work in run.
 */
public class JAgamecanvas extends GameCanvas implements Runnable {
    /**
     * Static and non-final; drawColumns, drawRows and colorBuffer read it and screenHeight while
     * each instance is built, so changing either later does not resize anything already built.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 260;
    public Thread gameThread;
    /**
     * flagOff is static and so already initialized when this instance field is set, even though it
     * is declared further down.
     */
    private byte runState = flagOff;
    public AnimThread animThread;
    public static boolean paused = false;
    private byte drawState = flagOff;
    public static AudioSettings soundManager = null;
    /**
     * One static final generator shared by all instances, so every caller draws from a single
     * sequence.
     */
    public static final Random random = new Random();
    private static int randomRange = 100;
    /**
     * flagOn and flagOff are non-final statics that many initializers below copy (flagOn is 1,
     * flagOff is 0); each copy keeps the value current when it ran, so reassigning these later
     * leaves earlier copies unchanged.
     */
    public static byte flagOn = 1;
    public byte selectedIndex = -1;
    public static byte flagOff = 0;
    public static JAmain mainMidlet = null;
    private static Graphics graphics = null;
    private static long frameStartTime;
    private static int frameDelay = 66;
    public static boolean running = true;
    private static boolean paused4 = false;
    private static byte messageState = flagOff;
    private static int offsetX;
    private static int offsetY;
    public int cursorIndex3 = -1;
    public int hoverIndex = -1;
    public static int cellWidth2 = 40;
    public static int cellHeight2 = 24;
    public static int cellHeight3 = 20;
    /**
     * Computed once per instance from the static cell heights: 24 - 20 = 4.
     */
    public int baseY2 = cellHeight2 - cellHeight3;
    public int messageDuration = 1500;
    public static boolean paused2 = false;
    /**
     * The two key-code tables cover 76 through 81 and 83 through 87; 82 is in neither.
     */
    private static final int[] keyCodesLeft = new int[]{76, 77, 78, 79, 80, 81};
    private static final int[] keyCodesRight = new int[]{83, 84, 85, 86, 87};
    public static byte defaultMode = flagOff;
    public static byte settingVolume = flagOn;
    public static byte inputMode = 0;
    public int[][] cellData;
    private byte fadeState = 0;
    private byte fadeSteps = 10;
    private byte cursorIndex = 0;
    private Vector itemList = new Vector();
    /**
     * Fifty rows of four ints, static, so every instance shares and overwrites the same rows.
     */
    private static int[][] particles = new int[50][4];
    private byte cursorIndex2 = 0;
    public String text = "";
    public byte loadProgress = 0;
    private static int actionMask = 0;
    private static int keyFlags2 = 0;
    private static int heldMask = 0;
    public static int score = 0;
    private static int keyState = -1;
    public long lastKeyTime = -1l;
    private int moveDelay = 250;
    private static String currentLevelName;
    private static String resourcePath;
    /**
     * Four consecutive ids, 92 to 95, the same length as costs, descriptionIds and titleIds.
     */
    private static final int[] labelIds = new int[]{92, 93, 94, 95};
    public static BitmapFont bigFont = null;
    public static BitmapFont smallFont = null;
    public static BitmapFont font2 = null;
    public BitmapFont font3 = null;
    public static Font font = null;
    /**
     * hoverIndex is initialized to -1 earlier in this instance, and Java integer division
     * truncates toward zero, so -1 / 2 gives centerY = 0.
     */
    public int centerY = hoverIndex / 2;
    public byte animating = flagOff;
    public int animFrame2 = 0;
    public byte playerIndex = 0;
    /**
     * moveState, bounds, anchors and lastCells all have an outer length of two, so each index into
     * them must be 0 or 1.
     */
    public byte[] moveState = new byte[2];
    public int[][] bounds = new int[2][2];
    public int[][] anchors = new int[2][2];
    public int[] lastCells = new int[2];
    public byte bonusDirection = 0;
    public int currentTile;
    public boolean hasReward = false;
    public int animFrame3 = 0;
    public int animFrame4 = 0;
    /**
     * Eighteen entries, static and non-final, so writes to it are visible to every instance.
     */
    private static int[] cachedIds = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 2, 5, 5, 7, 0, 0, 0, 0, 0, 5};
    public int shakeOffset = 0;
    public byte inputX = flagOff;
    public byte hoverState = flagOff;
    private byte maxPage;
    private Vector[] pageLists;
    private Vector[] spriteLists;
    public Vector inputQueue;
    private byte pageIndex;
    public int menuSelection = -1;
    private byte blockedFlag = flagOff;
    public byte[] slotStates = new byte[]{1, 1, 0, 0};
    public byte modeFlag = 0;
    public Image backImage = null;
    public static Image[] images;
    public byte actionPressed = flagOff;
    public byte aimY = flagOff;
    public int markedCount;
    private byte lastSelection = -1;
    private byte lastCursor = -1;
    public byte reloadFlag;
    public int elapsedSeconds;
    public int baseSeconds;
    public long elapsedTime;
    public long pauseMillis;
    public byte loopState = 1;
    public int counter;
    private static int cursorA = 0;
    private static int cursorB = 1;
    public byte[] levelData = null;
    public byte[] mapLayer2 = null;
    /**
     * levelImageNames, mapSizes, mapThresholds and bonusTable each have five rows, so one index
     * from 0 to 4 selects a matching row in all of them.
     */
    public String[] levelImageNames = new String[]{"1u_10_10.mim", "2l_10_15.mim", "3t_15_15.mim", "4m_15_20.mim", "5v_15_30.mim"};
    /**
     * Each pair is two byte dimensions; their products grow from 10*10 = 100 to 15*30 = 450.
     */
    public byte[][] mapSizes = new byte[][]{{10, 10}, {10, 15}, {15, 15}, {15, 20}, {15, 30}};
    /**
     * Three ascending values per row, and each row's values are higher than the row before, for
     * example 10, 12, 17 in the first row and 63, 72, 86 in the last.
     */
    public byte[][] mapThresholds = new byte[][]{{0x0A, 0x0C, 0x11}, {0x11, 0x14, 0x18}, {0x1B, 0x20, 0x26}, {0x27, 0x2D, 0x36}, {0x3F, 0x48, 0x56}};
    public int[] cursorPos = new int[2];
    private byte startedFlag = flagOff;
    private static byte lastDifficulty = 60;
    private byte facing = flagOff;
    private byte nextMode = flagOff;
    private DataStore board;
    private long lastTime = -1l;
    private static Image cachedImage = null;
    private static Image bonusIcon = null;
    private static final int[] costs = new int[]{60, 80, 140, 180};
    private static final int[] descriptionIds = new int[]{0xA6, 0xA7, 0xA8, 0xA9};
    private static final int[] titleIds = new int[]{0x65, 0x66, 0x67, 0x64};
    /**
     * Four rows of ten entries. In the first four columns, row r holds r on the diagonal (row 2,
     * column 2 is 2) and -1 at column 3 - r, so code reading it must handle -1 there.
     */
    public static final byte[][] turnTable = new byte[][]{{0, 4, 7, -1, 0, 1, 2, 0, 6, 5}, {4, 1, -1, 5, 1, 1, 3, 0, 7, 6}, {7, -1, 2, 6, 0, 3, 2, 2, 4, 5}, {-1, 5, 6, 3, 1, 3, 3, 2, 7, 4}};
    /**
     * Three groups of eight single-element arrays, the same three-by-eight shape as the outer
     * levels of cellData2.
     */
    public static int[][][] moveTable = new int[][][]{{{0}, {0}, {6}, {6}, {19}, {18}, {20}, {18}}, {{0}, {0}, {6}, {6}, {19}, {12}, {20}, {12}}, {{0}, {0}, {11}, {11}, {35}, {37}, {36}, {37}}};
    /**
     * Five rows of eight bytes each; because these are bytes, no entry can exceed 127.
     */
    private static final byte[][] bonusTable = new byte[][]{{6, 20, 50, 0, 2, 1, 10, 3}, {10, 20, 34, 77, 1, 3, 40, 3}, {3, 10, 38, 0, 0, 1, 15, 3}, {5, 36, 38, 4, 2, 0, 15, 3}, {5, 21, 50, 3, 3, 2, 15, 3}};
    /**
     * Jagged: five groups whose rows have different lengths (from 2 up to 42 entries), so each
     * row's own length must bound any index into it.
     */
    private static final int[][][] actionTable = new int[][][]{{{0, 1, 2, 3, 4, 4, 4, 4, 5, 5}, {0, 1, 2, 3, 4, 4, 4, 4, 5, 5}},
            {{0, 0, 1, 1, 2, 2, 1, 1},
            {0, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 5, 5, 5, 5, 6, 6, 6, 6, 5, 5, 5, 5, 6, 6, 6,
            6, 5, 5, 5, 5, 6, 6, 6, 6}, {3, 3, 4, 4, 3, 3, 5, 8, 7, 7, 8, 8, 5, 5, 6, 6, 5, 5, 6, 6}},
            {{0, 1, 2}, {1, 2}}, {{0, 0, 1, 2, 2, 1}, {3, 4}, {1, 1, 1}},
            {{0, 0, 0, 0, 1, 1, 1, 1}, {2, 2, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4}}};
    /**
     * Fourteen triples. The first value runs from 8 down to -9 and back up to 0, the second stays
     * between 0 and 4, and the third is 0 except in the last four rows, where it is 2.
     */
    private static int[][] bonusOffsets = new int[][]{{8, 2, 0}, {6, 2, 0}, {4, 3, 0}, {2, 3, 0}, {0, 4, 0}, {-2, 4, 0}, {-5, 3, 0}, {-7, 3, 0}, {-9, 2, 0}, {-7, 1, 0}, {-5, 0, 2}, {-3, 0, 2}, {-1, 0, 2}, {0, 0, 2}};
    private byte blockedFlag2 = flagOff;
    private AnimatedSprite actor = null;
    private int bonusTimer;
    private byte actionStep = 0;
    private int bonusSpeed = 0;
    private int[] bonusTarget = new int[]{-1, -1};
    private int[] bonusVelocity = new int[]{0, 0};
    private byte bonusSwing = 0;
    private byte bounceState = 0;

    private static GameMenu menu = null;
    public static byte gameState = 0;
    /**
     * Starts at -1, a value that gameState's 0 default does not share.
     */
    private static byte savedState = (byte) -1;
    public static int stateTimer = 0;
    public static int stateCounter = 0;
    public static int stateStep = 0;
    public static long startTime = 0l;
    public static String currentText = null;
    private static byte cursorFrameCount = 2;
    private static byte cursorFrame = 0;
    private static final int[][] cursorLookup = new int[][]{{0, 1}};
    private static AnimatedSprite cursorSprite = null;
    private static ScrollableText dialog = null;
    private static String pendingMessage = null;
    private static byte pendingEnd = flagOff;
    public byte commandCode = -1;

    public byte menuState = 19;
    public int elapsed = 0;
    public int cursorX4 = 0;
    public int panelY = 135;
    public int elapsed2 = 0;
    public int layoutX = 0;
    public int layoutY = 0;
    public int layoutWidth = 28;
    public int layoutHeight = 19;
    public int margin = 2;
    public int cellPadding = 7;
    public int rowHeight = 23;
    public int revealCount = 0;
    public int itemRevealCount = 0;
    public byte actionFlag = flagOff;
    public int listBaseY;
    public int cursorX = 0;
    public int headerX = 0;
    public int bottomY = 0;
    public int barX = 0;
    public int footerY = 0;
    public int bottomPadding = 0;
    public long lastTickTime = 0l;
    public byte levelMode = 0;
    public byte focusMode = flagOff;
    public byte focusIndex = -1;
    public Image backgroundImage = null;
    public Image backgroundImage2 = null;
    public Image[] isoImages = null;
    public Image menuFrameImage = null;
    public Image footerImage = null;
    /**
     * Three names, while characterImageIds has five entries, so the two arrays cannot be indexed
     * one to one over their full lengths.
     */
    public static final String[] characterNames = new String[]{"Sledge", "Jane", "PC-8"};
    public static final int[] characterImageIds = new int[]{0xAA, 0xAB, 0xAC, 0xAD, 0xAE};
    public static byte careerStage = 1;
    public static byte careerLevel = 1;
    public Image arrowImage = null;
    public int cursorOffset;
    public int fadeGreen;
    public int fadeBlue;

    private int stateCode = 50001;
    private boolean revealMode = false;
    public byte[][] tileFlags;
    public byte[][][] tileLayers;
    public byte tileLayer = 0;
    public byte tileStep = 1;
    public int mapWidth;
    public int mapHeight;
    public int mapCells;
    public int[][] animFrames;
    public int[][] animMin;
    public int[][] animTable;
    public int boardWidth;
    public int originX;
    public int boardHeight;
    public int originY;
    public int mineThreshold = 5;
    public int mineCount = 0;
    public int timeLimit = 0;
    public int maxTiles = 0;
    private byte mode = 4;
    /**
     * Four anchor pairs that repeat in twos: rows 0 and 1 are {6, 39}, rows 2 and 3 are {7, 37}.
     */
    public int[][] spriteAnchors = new int[][]{{6, 39}, {6, 39}, {7, 37}, {7, 37}};
    /**
     * Two sets of twelve {x, y} offset pairs, so a set index must be 0 or 1 and a frame index 0 to
     * 11.
     */
    public int[][][] frameOffsets = new int[][][]{{{0, 0}, {0, 0}, {0, 0}, {5, -4}, {10, -6}, {15, -3}, {0, 0}, {0, 0}, {0, -5}, {0, -8}, {0, -4}, {0, 0}}, {{0, 0}, {0, 0}, {0, 0}, {5, -12}, {10, -15}, {15, -13}, {0, 0}, {0, 0}, {0, -5}, {0, -8}, {0, -5}, {0, 0}}};
    /**
     * Three groups of eight entries, each holding two frame sequences. The sequence lengths
     * differ, from one frame up to 30, so a frame counter has to be checked against the length of
     * the sequence it reads.
     */
    private static final int[][][][] cellData2 = new int[][][][]{{{{0}, {6}}, {{1, 1, 2, 2, 3, 3, 2, 2}, {7, 7, 8, 8, 9, 9, 8, 8}},
            {{12, 12, 12, 13, 13, 13, 14, 14, 13, 13, 13, 14, 14, 0},
            {15, 15, 15, 16, 16, 16, 17, 17, 16, 16, 16, 17, 17, 6}}, {{4, 4}, {4, 4}}, {{0}, {6}},
            {{5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0},
            {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0}},
            {{10, 10, 10, 11, 11, 11}, {10, 10, 10, 11, 11, 11}},
            {{21, 21, 21, 21, 21, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22,
            22, 22, 22, 22, 22},
            {21, 21, 21, 21, 21, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22,
            22, 22, 22, 22}}},
            {{{0}, {6}}, {{1, 1, 2, 2, 3, 3, 2, 2}, {7, 7, 8, 8, 9, 9, 8, 8}}, {{15, 15, 16, 16}, {17, 17, 18, 18}},
            {{4, 4}, {4, 4}}, {{0}, {6}},
            {{5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0},
            {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0}},
            {{10, 10, 10, 11, 11, 11}, {10, 10, 10, 11, 11, 11}},
            {{14, 14, 14, 14, 13, 13, 13, 13, 13, 13, 14, 14, 14, 14, 13, 13, 13, 13, 13, 13, 14, 14, 14, 14, 13,
            13, 13, 13, 13, 13},
            {14, 14, 14, 14, 13, 13, 13, 13, 13, 13, 14, 14, 14, 14, 13, 13, 13, 13, 13, 13, 14, 14, 14, 14, 13, 13,
            13, 13, 13, 13}}},
            {{{0, 0, 1, 1, 2, 2, 3, 3}, {11}}, {{4, 4, 5, 5, 6, 6, 7, 7}, {12, 12, 13, 13, 14, 14, 15, 15}},
            {{17, 18, 19, 20, 19, 18}, {21, 22, 23, 24, 23, 22}}, {{8, 8, 9, 9, 9, 8, 8}, {8, 8, 9, 9, 9, 8, 8}},
            {{0, 0, 1, 1, 2, 2, 3, 3}, {11}}, {{10}, {10}},
            {{16, 16, 16, 16, 16, 16, 16, 33, 33, 34, 34}, {16, 16, 16, 16, 16, 16, 16, 33, 33, 34, 34}},
            {{0, 25, 26, 27, 28, 29, 30, 31, 32, 0, 25, 26, 27, 28, 29, 30, 31, 32, 0, 25, 26, 27, 28, 29, 30, 31,
            32, 0},
            {0, 25, 26, 27, 28, 29, 30, 31, 32, 0, 25, 26, 27, 28, 29, 30, 31, 32, 0, 25, 26, 27, 28, 29, 30, 31,
            32, 0}}}};
    /**
     * spriteParams, spriteWidths and spriteOffsets each have three rows, so one index from 0 to 2
     * reads all three.
     */
    private static final int[][] spriteParams = new int[][]{{0, 0, 14, 10, 0, 15, 0}, {0, 0, 13, 10, 0, 15, 0}, {0, 0, 13, 8, 0, 15, 0}};
    private static final int[] spriteWidths = new int[]{35, 28, 68};
    private static final int[][] spriteOffsets = new int[][]{{15, 60}, {15, 63}, {24, 47}};
    /**
     * Four entries; the first three are equal and only the last differs.
     */
    private static final int[] speedTable = new int[]{98302, 98302, 98302, 124516};
    private static final int[] speedFlags = new int[]{1, 0, 0, 0};
    /**
     * Eight flags, the same length as bobOffsets and coinFrames.
     */
    private static final int[] stepFlags = new int[]{1, 1, 1, 0, 1, 0, 1, 0};
    public byte playerState = flagOff;
    private static AnimatedSprite mainSprite = null;
    private static AnimatedSprite auxSprite = null;
    public byte moveFlag = flagOff;
    public byte lastOrientation = flagOff;
    public int animFrame = 0;
    private byte facing2 = 1;
    private int idleTicks = 0;
    private int hintTicks = 0;
    public static byte endFlag;
    public int lastPlayerIndex = 0;
    public Vector enemies = new Vector();
    private byte[] itemCounts;
    private byte[] bestStats;
    private Vector purchaseHistory;
    private byte muted = flagOff;
    private int coinCount = 0;
    private int bestScore = 0;
    public byte difficulty = 0;
    private byte layerIndex1 = 0;
    private byte bonusKind = 0;
    private byte effectMode;
    private int countdownSeconds = -1;
    private byte autoAdvance = flagOn;
    public boolean debugMode = false;
    private int maxRow = -1;
    private int minRow = -1;
    public byte rankFlag = flagOff;
    public byte[] rankCodes = new byte[]{0, 0, 0};
    private byte bonusMode = 0;
    private long totalTime = 0l;

    private static int[] blinkTimers = new int[]{0, 0};
    private static int[] blinkCounters = new int[]{0, 0};
    private static boolean[] blinkFlags = new boolean[]{false, false};
    private static int resetCounter = 0;
    private static byte screenChanged = flagOn;
    public byte resumeFlag = flagOff;
    public boolean resumeNeeded;
    /**
     * Ten pairs whose values all lie between 0 and 9, within the 10 by 10 bounds of mapSizes[0].
     */
    public int[][] fixedMines = new int[][]{{0, 9}, {1, 8}, {5, 9}, {8, 3}, {0, 3}, {4, 1}, {5, 5}, {7, 3}, {2, 6}, {4, 2}};
    public int activeCount;
    public int camY;
    public int camOffsetX;
    public int camOffsetY;
    public int shakeX = 0;
    public int shakeY = 0;
    /**
     * Traced with the defaults: 240 << 16 = 15728640; dividing by 40 gives 393216; dividing by
     * 0xFFFF truncates to 6; adding 3 gives 9.
     */
    public int drawColumns = ((screenWidth << 16) / cellWidth2 / 0xFFFF) + 3;
    /**
     * Traced with the defaults: 260 << 16 = 17039360; dividing by 24 truncates to 709973; doubling
     * gives 1419946; dividing by 0xFFFF truncates to 21.
     */
    public int drawRows = (((screenHeight << 16) / cellHeight2) * 2 / 0xFFFF);
    /**
     * halfWidth is 40 / 2 = 20, and cellStepY on the next line is 20 / 2 = 10.
     */
    public int halfWidth = (cellWidth2 / 2);
    public int cellStepY = (cellHeight3 / 2);
    // 16.16 fixed-point half cell sizes
    public int fixedHalfWidth = (halfWidth << 16);
    /**
     * With the default cellStepY of 10, this is 10 << 16 = 655360; fixedHalfWidth above is 20 <<
     * 16 = 1310720.
     */
    public int fixedHalfHeight = (cellStepY << 16);
    private static byte debugFlag = 0;
    private int dragX = 0;
    private int dragY = 0;
    private int dragBaseX = 0;
    private int dragBaseY = 0;
    public byte dragMode = 0;
    /**
     * Eight steps that read the same forwards and backwards, ranging from -2 to 1.
     */
    private static final int[] bobOffsets = new int[]{1, 0, -1, -2, -2, -1, 0, 1};
    public boolean autoplay;
    private byte detectLatch = flagOff;
    private boolean finished;
    public boolean forceMove = false;
    private byte moveLock = flagOff;
    private static byte needsSave = flagOff;
    public Image triangleImage = null;
    private static long lastPaintTime;
    public int repaintCount;
    public int lastPaintCount;
    public boolean paused3 = false;
    public int[] flagCounts = new int[]{0, 0};
    public int cursorX2 = 0;
    public int cursorY = 0;
    public int cursorX3 = -1;
    public int cursorY2 = -1;
    public int moves = 0;
    public boolean chargeReady = false;
    public boolean lastMarked = false;
    public boolean pendingMove = false;
    public int pendingX = 0;
    public int pendingY = 0;
    private byte lockC = flagOff;
    public boolean marking = false;
    public String[] layerNames;
    public int layerCount;
    public int[] frameLengths;
    public int[] tileOffsets;
    public int[] frameHeights;
    public Image backImage2;
    public Image clockDigitsImage;
    public Image multiplierImage;
    public int digitWidth;
    public int digitHeight;
    public Image backBuffer;
    public int animTick = 0;
    public int frameIndex = 0;
    /**
     * Twenty-four entries taking values 0 to 5, with frame 3 repeated ten times in a row.
     */
    public int[] explosionFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5};
    /**
     * Twenty-six entries taking values 0 to 6, one more value than explosionFrames, which tops out
     * at 5.
     */
    public int[] mineFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6};
    public int[] currentFrames = null;
    /**
     * Six, the number of distinct values 0 to 5 in explosionFrames.
     */
    public static int frameCount = 6;
    public int lastFrame = 0;
    public long lastTick = 0l;
    public byte tickState = 0;
    public byte scoreState = flagOff;
    public int currentScore = 0;
    public int displayedCoins = 0;
    public byte coinState = 0;
    public boolean animating2 = false;
    public ScrollableText itemDialog = null;
    public byte panelStep = 1;
    public Image panelImage = null;
    public AnimatedSprite coinAnimation = null;
    public byte coinVisible = flagOn;
    /**
     * Eight entries taking values 0 to 3.
     */
    public int[] coinFrames = new int[]{0, 1, 1, 2, 3, 1, 1, 0};
    /**
     * Five steps in which 1 appears twice, so the last step goes back to the same value as the
     * second.
     */
    public int[] stepsOrder = new int[]{0, 1, 2, 3, 1};
    public Image iconImage = null;
    public Image iconImageAlt = null;
    private byte barState = flagOff;
    private int barX2 = 0;
    private byte barStep = 0;
    public int flashTimer;
    /**
     * One int per screen column; the size is fixed at construction from screenWidth, which is 240
     * by default.
     */
    public int[] colorBuffer = new int[screenWidth];
    public byte effectIndex = -1;
    public Image effectSheet = null;
    public Image arrowImage2 = null;
    public Image cursorImage = null;
    public Image iconSheet = null;
    public short explosionSize = 20;
    public short tileWidth = 22;
    public short tileHeight = 21;
    public short panX = 0;
    public short panY = 0;
    public byte bonusLevel = 3;
    public boolean bonusEnabled = false;

    static {
        new Vector();
        int[][] offsetPairs = {{0, 0}, {0, 0}, {3, 2}, {0, 0}, {3, 2}, {0, 0}, {0, 0}, {3, 2}, {0, 0}, {3, 2}, {0, 0}, {3, 2},
                {0, 0}, {3, 2}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    }
}
