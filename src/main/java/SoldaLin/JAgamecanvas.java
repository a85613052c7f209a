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
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AnimatedSprite;
import unnamed.BoardSolver;
import unnamed.SoundPlayer;
import unnamed.GameMenu;
import unnamed.ScrollableText;
import unnamed.BitmapFont;
import unnamed.Utils;
import unnamed.Sprite;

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
    /**
     * The screen size is static, so every instance shares it; drawHud uses it to place images and
     * text, and any width over 240 right-aligns the background.
     */
    private static int screenHeight = 260;
    public Thread gameThread;
    /**
     * flagOff is static and so already initialized when this instance field is set, even though it
     * is declared further down.
     */
    private byte runState = flagOff;
    public AnimationThread animThread;
    public static boolean paused = false;
    private byte drawState = flagOff;
    public static SoundPlayer soundManager = null;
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
    //Thread stuff
    private static long frameStartTime;
    /**
     * Minimum frame length in milliseconds used by run, giving about 15 frames per second.
     */
    private static int frameDelay = 66;
    public static boolean running = true;
    /**
     * Set once suspendGame has run, so repeated hide events save and pause only once until
     * showNotify clears it.
     */
    private static volatile boolean paused4 = false;
    /**
     * When flagOn, the next dialog frame redraws the scene behind the dialog once and then resets
     * this to flagOff.
     */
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
    /**
     * Fade gradient filled by initGradient: fadeSteps rows of screenWidth ARGB pixels, indexed by
     * cursorIndex while a fade runs.
     */
    public int[][] cellData;
    /**
     * Fade state: 0 idle, 1 lightening, 2 darkening, 3 lightening with a darkening queued, 4
     * darkening with a lightening queued.
     */
    private byte fadeState = 0;
    private byte fadeSteps = 10;
    /**
     * Current gradient row; with fadeSteps at 10 it stays within 0..9 except on the single step
     * that ends or turns a fade.
     */
    private byte cursorIndex = 0;
    /**
     * Holds int[4] entries {board x, board y, group, stage}; paint walks them in list order and
     * handles one group per frame.
     */
    private Vector itemList = new Vector();
    /**
     * Fifty rows of four ints, static, so every instance shares and overwrites the same rows.
     */
    private static int[][] particles = new int[50][4];
    private byte cursorIndex2 = 0;
    public String text = "";
    public byte loadProgress = 0;
    /**
     * Bits of the keys held right now: keyPressed sets a bit and keyReleased clears it.
     */
    private static int actionMask = 0;
    /**
     * Bits latched by keyPressed and cleared only by consumeKeyBits, so a press that is released
     * before the loop polls is still seen once.
     */
    private static int keyFlags2 = 0;
    private static int heldMask = 0;
    /**
     * Holds the last pressed key code after remapping, and 0 after any release.
     */
    public static int score = 0;
    /**
     * Key bits taken once per frame by consumeKeyBits; dialogs and the end-of-turn checks read
     * them.
     */
    private static int keyState = -1;
    public long lastKeyTime = -1l;
    /**
     * Minimum milliseconds between two cursor steps; because lastKeyTime starts at -1, the first
     * step is never held back.
     */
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
    /**
     * Indexed by playerIndex, then [0] for the i cell and [1] for the j cell, as updateView
     * compares them.
     */
    public int[][] bounds = new int[2][2];
    /**
     * Per-player pixel offsets in 16.16 fixed point; only the integer part (>> 16) is taken off the
     * draw position of everything except the camera-relative hero and the bonus actor.
     */
    public int[][] anchors = new int[2][2];
    /**
     * The waypoint cell the actor is heading for. It is refreshed from enemies at the start of
     * each moveActor call.
     */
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
    /**
     * Together with doneFlag this drives the inventory bar slide; drawInventoryBar sets it back to
     * flagOff once the bar is fully hidden.
     */
    public byte inputX = flagOff;
    /**
     * 0 when no hover mode is active, otherwise 1 or 2; the score 42 branch of handleInput picks
     * which, and leaving mode 2 sets doneFlag.
     */
    public byte hoverState = flagOff;
    /**
     * maxPage selects the current script page in pageLists and spriteLists; pageIndex is 0 while
     * that page must still run and 1 once its commands are queued.
     */
    private byte maxPage;
    private Vector[] pageLists;
    private Vector[] spriteLists;
    /**
     * Characters expected in scripted mode; a key is accepted only if its character is queued, and
     * the first match is removed.
     */
    public Vector inputQueue;
    private byte pageIndex;
    public int menuSelection = -1;
    /**
     * Set while the item dialog opened by key 1024 is up; while set, only keys 1024 (close) and
     * 512 (reset pages and leave) are handled.
     */
    private byte blockedFlag = flagOff;
    /**
     * Per-command slot flags indexed by commandCode; they are written to the settings record when
     * a finished game's pages are released.
     */
    public byte[] slotStates = new byte[]{1, 1, 0, 0};
    /**
     * When flagOn, the scripted input mode: keys must match entries in inputQueue and dialogs
     * block all input.
     */
    public byte modeFlag = 0;
    public Image backImage = null;
    public static Image[] images;
    public byte actionPressed = flagOff;
    public byte aimY = flagOff;
    public int markedCount;
    /**
     * -1 means no entry picked yet; lastCursor uses the same convention for the second list.
     */
    private byte lastSelection = -1;
    private byte lastCursor = -1;
    public byte reloadFlag;
    public int elapsedSeconds;
    public int baseSeconds;
    public long elapsedTime;
    public long pauseMillis;
    /**
     * Timer state used by tickTimer: 1 is reset and waiting to start, 0 is running, 2 is paused.
     */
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
    /**
     * Cursor in absolute cell coordinates; subtract originX and originY to index tileFlags.
     */
    public int[] cursorPos = new int[2];
    private byte startedFlag = flagOff;
    private static byte lastDifficulty = 60;
    private byte facing = flagOff;
    private byte nextMode = flagOff;
    private BoardSolver board;
    private long lastTime = -1l;
    /**
     * Loaded lazily and released in restartLevel so memory can be reclaimed.
     */
    private static Image cachedImage = null;
    private static Image bonusIcon = null;
    /**
     * Shop prices, one per slot; costs.length sets the slot count, and titleIds and descriptionIds
     * are indexed by the same choice.
     */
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
    /**
     * Cell the bonus actor is moving toward; -1, -1 when no actor is active. It starts five cells
     * from the cursor and ends on the cursor.
     */
    private int[] bonusTarget = new int[]{-1, -1};
    /**
     * Sub-cell offset of the bonus actor in 16.16 fixed point; arrival needs the integer parts of
     * both axes to be zero.
     */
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
    /**
     * Number of frames across the cursor image; the frame width is the image width divided by
     * this.
     */
    private static byte cursorFrameCount = 2;
    private static byte cursorFrame = 0;
    /**
     * Frame sequences for the cursor sprite, indexed by cursorFrame.
     */
    private static final int[][] cursorLookup = new int[][]{{0, 1}};
    // cursore
    private static AnimatedSprite cursorSprite = null;
    private static ScrollableText dialog = null;
    private static String pendingMessage = null;
    private static byte pendingEnd = flagOff;
    public byte commandCode = -1;

    /**
     * Runs 19, 20, 21, 22. Values below 22 also serve as the message id of the subtitle line.
     */
    public byte menuState = 19;
    /**
     * Index 0..2 of the highlighted side-bar option. It selects message 26 + elapsed for the
     * marker and picks the mapThresholds column.
     */
    public int elapsed = 0;
    /**
     * Current width of the first list panel, eased each frame toward elapsed2.
     */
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
    /**
     * Raised whenever a slide or reveal sequence finishes. drawFrame only ever sets it.
     */
    public byte actionFlag = flagOff;
    public int listBaseY;
    public int cursorX = 0;
    public int headerX = 0;
    public int bottomY = 0;
    public int barX = 0;
    public int footerY = 0;
    public int bottomPadding = 0;
    /**
     * Shared clock for the one-second blink and the 200 ms reveal steps. Both reset it.
     */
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
     * Three names, while difficultyNameIds has five entries, so the two arrays cannot be indexed
     * one to one over their full lengths.
     */
    public static final String[] characterNames = new String[]{"Sledge", "Jane", "PC-8"};
    public static final int[] difficultyNameIds = new int[]{0xAA, 0xAB, 0xAC, 0xAD, 0xAE};
    public static byte careerStage = 1;
    public static byte careerLevel = 1;
    public Image arrowImage = null;
    public int cursorOffset;
    /**
     * cursorOffset, fadeGreen and fadeBlue are the red, green and blue parts of the background
     * fill. State 22 lowers all three to 0.
     */
    public int fadeGreen;
    public int fadeBlue;

    /**
     * Code of the text currently shown; 50002 keeps the explosion message from being shown again
     * while it is already up.
     */
    private int stateCode = 50001;
    private boolean revealMode = false;
    /**
     * Indexed [x][y]; bit 0x10 marks a mine.
     */
    public byte[][] tileFlags;
    /**
     * Map tiles as tileLayers[layer][x][y]: layer 0 is ground and layer 1 holds objects. -1 means
     * empty, other negative bytes hold indices 128 to 255, and some negative ranges in layer 1 act
     * as effect counters.
     */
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
    /**
     * Gives the per-cell mine chance out of randomRange: Math.abs(n % 100) lies in 0..99, so
     * values 0..4 hit, which is 5 in 100.
     */
    public int mineThreshold = 5;
    public int mineCount = 0;
    public int timeLimit = 0;
    public int maxTiles = 0;
    /**
     * Player state machine: 0 walks queued cells, 1 and 7 run the two cell actions, 2 and 4 are
     * follow-up and idle poses, 6 forces facing down, 8 reactivates the sprite.
     */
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
    /**
     * Index of the next waypoint in enemies. It advances only when the actor has settled exactly
     * on its target cell.
     */
    private int idleTicks = 0;
    /**
     * Frame counter for both end sequences in updateFrame. Its thresholds 1, 10, 50 and 80 (or 60
     * and 120) mark the steps.
     */
    private int hintTicks = 0;
    public static byte endFlag;
    public int lastPlayerIndex = 0;
    /**
     * Holds path cells as int[]{x, y}, filled by buildPath.
     */
    public Vector enemies = new Vector();
    /**
     * Item counts shown in the shop's bottom row; resetShop copies the first four into bestStats.
     */
    private byte[] itemCounts;
    /**
     * Copied back into itemCounts by startLoading when commandCode is 0.
     */
    private byte[] bestStats;
    /**
     * Stack of bought item types used for undo; null until the first purchase and dropped by
     * restartLevel.
     */
    private Vector purchaseHistory;
    private byte muted = flagOff;
    /**
     * Real coin total; displayedCoins moves towards it in drawShop.
     */
    private int coinCount = 0;
    private int bestScore = 0;
    public byte difficulty = 0;
    private byte layerIndex1 = 0;
    /**
     * Selects the particle effect in drawEffects (1 or 3); restartLevel raises it by one unless
     * pendingEnd was set.
     */
    private byte bonusKind = 0;
    private byte effectMode;
    private int countdownSeconds = -1;
    /**
     * startLoading passes shop and bonus values to AnimationThread when on, and board size and
     * mineCount when off.
     */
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
    /**
     * dragX/dragY are the pixel remainder left after the camera scroll is split into whole cells;
     * dragBaseX/dragBaseY hold the eased scroll position while a camera move is running.
     */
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
    /**
     * Keeps a held score of 35 from repeating the area reveal; it is released once score changes.
     */
    private byte detectLatch = flagOff;
    private boolean finished;
    public boolean forceMove = false;
    private byte moveLock = flagOff;
    /**
     * 1 ends the turn and 2 starts loading, in each case only after the fade-out is over.
     */
    private static byte needsSave = flagOff;
    public Image triangleImage = null;
    private static long lastPaintTime;
    /**
     * paint draws only when repaintCount differs from lastPaintCount, so repaints not started by
     * flushGraphics return at once.
     */
    public int repaintCount;
    public int lastPaintCount;
    public boolean paused3 = false;
    /**
     * Two counts that are summed and subtracted from mineCount to give the value passed to
     * board.chooseMove.
     */
    public int[] flagCounts = new int[]{0, 0};
    public int cursorX2 = 0;
    public int cursorY = 0;
    /**
     * Values of -1 mean no click origin; otherwise they hold the grid-relative cell from which
     * flood-fill distances are measured.
     */
    public int cursorX3 = -1;
    public int cursorY2 = -1;
    public int moves = 0;
    public boolean chargeReady = false;
    public boolean lastMarked = false;
    /**
     * A move queued by mode 1, with its coordinates kept in cursorX2/cursorY and its kind in
     * lastMarked, until mode 2 executes it.
     */
    public boolean pendingMove = false;
    public int pendingX = 0;
    public int pendingY = 0;
    /**
     * One-shot flag: when set, the next mode 2 or 4 entry clears it instead of raising
     * lastOrientation, which skips one turn handover.
     */
    private byte lockC = flagOff;
    public boolean marking = false;
    public String[] layerNames;
    public int layerCount;
    /**
     * Per tile set: frameLengths is the number of tiles, tileOffsets the first tile index,
     * frameHeights the strip height; a set's tiles sit side by side in images[set], each cellWidth2
     * wide.
     */
    public int[] frameLengths;
    /**
     * Added to every tile index written by revealTile and markTile, picked by currentTile.
     */
    public int[] tileOffsets;
    public int[] frameHeights;
    /**************************tlo i cyfry zegara ***************************/
    public Image backImage2;
    public Image clockDigitsImage;
    public Image multiplierImage;
    /*************cyfry zegara *********************************************/
    public int digitWidth;
    public int digitHeight;
    /************** animacja wybuchu ******************************************/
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
    /**
     * Holds -1 as a "not started" marker that drawRunScreen replaces with the current time; it
     * also stores the moment of the last phase change, which the one-second wait is measured from.
     */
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
    /**
     * X of the inventory bar: minus the bar width means fully hidden, 0 means fully shown.
     */
    private int barX2 = 0;
    private byte barStep = 0;
    /**
     * Countdown for the screen flash; frames where it is negative flash, and at -10 it restarts.
     */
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
    /**
     * Used as the cell size in pixels by the scroll checks when autoAdvance is off.
     */
    public short explosionSize = 20;
    public short tileWidth = 22;
    public short tileHeight = 21;
    public short panX = 0;
    public short panY = 0;
    public byte bonusLevel = 3;
    public boolean bonusEnabled = false;
    /**
     * Set by the constructor when com.nokia.mid.ui.DirectGraphics loads; AnimatedSprite reads it
     * to choose between the Nokia drawing calls and plain MIDP ones.
     */
    public static boolean useDirectGraphics = false;
    /**
     * Number of the ending image GameMenu shows when the career is complete (ending0.png to
     * ending2.png); finishTurn sets it to the difficulty just finished.
     */
    public int endingIndex = 0;
    /**
     * flagOn once the career ending has been reached; GameMenu then shows the ending texts and,
     * after 4 s, the skip hint.
     */
    public byte endingTextReady = flagOff;

    static {
        new Vector();
        int[][] offsetPairs = {{0, 0}, {0, 0}, {3, 2}, {0, 0}, {3, 2}, {0, 0}, {0, 0}, {3, 2}, {0, 0}, {3, 2}, {0, 0}, {3, 2},
                {0, 0}, {3, 2}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    }

   /*
    * Runs a board game's canvas. The constructor loads fonts, starts the game thread, restores sound
    * and rank settings and tests how triangles are filled. keyPressed and keyReleased fold raw key
    * codes into bit masks of directions, fire and soft keys for the game loop to read. Progress is
    * kept in two little-endian byte records, one for career play and one for free play, so each load
    * method must match its save method byte for byte. Hiding the canvas saves the board when no mode
    * is active, showing it may restart music, and sizeChanged puts up a notice on landscape screens.
    */
   public JAgamecanvas(JAmain midlet, String resourcePath, String currentLevelName) {
      super(false);
      this.setFullScreenMode(true);
      JAgamecanvas.resourcePath = resourcePath;
      JAgamecanvas.currentLevelName = currentLevelName;
      try {
         Class.forName("com.nokia.mid.ui.DirectGraphics");
         useDirectGraphics = true;
      } catch (ClassNotFoundException ex) {
         useDirectGraphics = false;
      }

      graphics = this.getGraphics();
      JAgamecanvas.mainMidlet = midlet;
      BitmapFont.basePath = JAgamecanvas.resourcePath;
      try {
         font2 = new BitmapFont(1);
         smallFont = font2;
         bigFont = new BitmapFont(0);
      } catch (Exception ex) {
      }

      menu = null;
      running = true;
      paused4 = false;
      this.gameThread = new Thread(this);
      this.gameThread.start();
      JAmain.Systemgc();
      gameState = flagOn;
      this.itemCounts = new byte[4];
      this.bestStats = new byte[4];

      for(int i = 0; i < this.colorBuffer.length; ++i) {
         this.colorBuffer[i] = -1711276033;
      }

      // The record is one comma-separated line of six numbers: music, sound effects, bestRank and
      // the three rankCodes in that order. If it is missing, the field defaults stay.
      Utils.openStore("MS_Unlocked");
      String record;
      if ((record = Utils.loadString()) != null) {
         careerStage = Byte.parseByte(Utils.split(record, ",")[0]);
         careerLevel = Byte.parseByte(Utils.split(record, ",")[1]);
         this.rankFlag = Byte.parseByte(Utils.split(record, ",")[2]);
         this.rankCodes[0] = Byte.parseByte(Utils.split(record, ",")[3]);
         this.rankCodes[1] = Byte.parseByte(Utils.split(record, ",")[4]);
         this.rankCodes[2] = Byte.parseByte(Utils.split(record, ",")[5]);
      }

      Utils.closeStore();
      this.initGradient();
      // Skipped if initialize() has already set selectedIndex. Otherwise it starts at -1 from its
      // field initializer, so the test runs.
      if (this.selectedIndex == -1) {
         // Draw a triangle into a scratch image and read back one of its corner pixels
         this.triangleImage = Image.createImage(20, 21);
         this.triangleImage.getGraphics().setColor(0);
         this.triangleImage.getGraphics().fillTriangle(0, 0, 20, 20, 0, 20);
         int[] pixel = new int[1];
         // Reads the single pixel at column 0, row 20, which lies on the triangle's bottom edge.
         this.triangleImage.getRGB(pixel, 0, 1, 0, 20, 1, 1);
         // A new mutable image starts white, and opaque white reads back as -1. So flagOn means
         // fillTriangle left that edge pixel unpainted, and flagOff means it painted it.
         if (pixel[0] == -1) {
            this.selectedIndex = flagOn;
         } else {
            this.selectedIndex = flagOff;
         }

         this.triangleImage = null;
         JAmain.Systemgc();
      }

      this.startFade();
   }

   /**
    * Records the real canvas size into both the static sizes and cursorIndex3/hoverIndex, then
    * picks the orientation.
    */
   public synchronized void sizeChanged(int width, int height) {
      graphics = this.getGraphics();
      this.cursorIndex3 = screenWidth = this.getWidth();
      this.hoverIndex = screenHeight = this.getHeight();
      ScrollableText newDialog = null;
      // Landscape when wider than tall. gameOver is set to flagOn and a text dialog is built over
      // the screen; portrait clears gameOver and dismisses any dialog.
      if (screenWidth > screenHeight) {
         // Landscape: load the chosen language and show a text over the screen
         this.resumeFlag = flagOn;
         Utils.openStore("MS_Settings");
         String settings;
         if ((settings = Utils.loadString()) != null && settings.length() >= 2) {
            byte language;
            // The third character of the settings record is parsed as an index into
            // GameMenu.languageFiles. Entry 0 is used when there is no record or the index is -1.
            if ((language = Byte.parseByte("" + settings.charAt(2))) != -1) {
               Utils.loadTable(resourcePath + GameMenu.languageFiles[language]);
            } else {
               Utils.loadTable(resourcePath + GameMenu.languageFiles[0]);
            }
         } else {
            Utils.loadTable(resourcePath + GameMenu.languageFiles[0]);
         }

         // The dialog is centred vertically on a block two lines of bigFont tall plus 20 pixels.
         // With a height of 240 and a font height of 16, y = (240 - 52) / 2 = 94.
         newDialog = new ScrollableText(Utils.getTableKey(184), 5, (screenHeight - (bigFont.lineHeight * 2 + 20)) / 2, screenWidth - 10, screenHeight, 10, 10, 10, 2176, bigFont);
      } else {
         this.resumeFlag = flagOff;
         if (dialog != null) {
            dialog.dispose();
         }
      }

      dialog = newDialog;
   }

   /**
    * Loads the bar images only while backImage2 is null, so later calls cost nothing until
    * clearImages drops them. Screens wider than 240 get the files whose names end in v.
    */
   private void loadMenuImages() {
      if (this.backImage2 == null) {
         if (this.commandCode <= 1) {
            if (screenWidth <= 240) {
               this.backImage2 = Utils.loadImage(resourcePath + "menubar.png");
            } else {
               this.backImage2 = Utils.loadImage(resourcePath + "menubarv.png");
            }

            this.clockDigitsImage = Utils.loadImage(resourcePath + "clock_num.png");
            // The clock digit strip is cut into 11 equal cells, so a 110-pixel-wide image gives
            // digitWidth 10.
            this.digitWidth = this.clockDigitsImage.getWidth() / 11;
            this.digitHeight = this.clockDigitsImage.getHeight();
         } else {
            if (screenWidth <= 240) {
               this.backImage2 = Utils.loadImage(resourcePath + "mbar.png");
               this.multiplierImage = Utils.loadImage(resourcePath + "multip.png");
            } else {
               this.backImage2 = Utils.loadImage(resourcePath + "mbarv.png");
               this.multiplierImage = Utils.loadImage(resourcePath + "multipv.png");
            }
         }

         // Places the play area between the bar and the screen bottom. With a height of 320 and a
         // 40-pixel bar, centerY = (320 - 40 + 15) / 2 = 147.
         this.centerY = (screenHeight - this.backImage2.getHeight() + 15) / 2;
      }

   }

   /**
    * Reverses saveFreePlay. Byte 0 is autoAdvance; bytes 1-12 are width, height and mineCount as
    * 4-byte little-endian ints; bytes 13-16 are single bytes; 17-24 hold the seconds and
    * resetCounter; 25-26 are layerIndex1 and playerIndex. The board starts at byte 27.
    */
   private final void loadFreePlay() {
      Utils.openStore("MS_FreePlay");
      byte[] data = Utils.loadRecord();
      Utils.closeStore();
      this.autoAdvance = data[0];
      // Little-endian: the lowest byte comes first, so bytes 9, 0, 0, 0 give a width of 9.
      this.boardWidth = data[1] & 255 | (data[2] & 255) << 8 | (data[3] & 255) << 16 | (data[4] & 255) << 24;
      this.boardHeight = data[5] & 255 | (data[6] & 255) << 8 | (data[7] & 255) << 16 | (data[8] & 255) << 24;
      this.mineCount = data[9] & 255 | (data[10] & 255) << 8 | (data[11] & 255) << 16 | (data[12] & 255) << 24;
      this.commandCode = data[13];
      this.difficulty = data[14];
      this.bonusKind = data[15];
      this.bonusMode = data[16];
      // The saved seconds seed both baseSeconds and counter.
      this.baseSeconds = this.counter = data[17] & 255 | (data[18] & 255) << 8 | (data[19] & 255) << 16 | (data[20] & 255) << 24;
      resetCounter = data[21] & 255 | (data[22] & 255) << 8 | (data[23] & 255) << 16 | (data[24] & 255) << 24;
      this.layerIndex1 = data[25];
      this.playerIndex = data[26];
      // The board bytes keep the column-by-column order saveFreePlay wrote, so the tile at (x, y)
      // is at index x * boardHeight + y. On a 9 by 9 board, tile (2, 3) is at index 21.
      this.levelData = new byte[this.boardWidth * this.boardHeight];
      System.arraycopy(data, 27, this.levelData, 0, this.levelData.length);
      // Only commandCode 3 stores a second board-sized layer, right after the first. For 9 by 9 it
      // starts at byte 27 + 81 = 108.
      if (this.commandCode == 3) {
         int offset = 27 + this.levelData.length;
         this.mapLayer2 = new byte[this.boardWidth * this.boardHeight];

         for(int i = 0; i < this.mapLayer2.length; ++i) {
            this.mapLayer2[i] = data[i + offset];
         }
      }

   }

   /**
    * Reverses saveCareer and returns the state byte at offset 43. With no record it returns
    * flagOn, which takes the same path as a finished level. commandCode is forced to 0 first, so
    * career play is always reported as mode 0.
    */
   private final byte loadCareer() {
      this.commandCode = 0;
      Utils.openStore("MS_Career");
      byte[] data = Utils.loadRecord();
      Utils.closeStore();
      if (data == null) {
         return flagOn;
      } else {
         this.boardWidth = data[0] & 255 | (data[1] & 255) << 8 | (data[2] & 255) << 16 | (data[3] & 255) << 24;
         this.boardHeight = data[4] & 255 | (data[5] & 255) << 8 | (data[6] & 255) << 16 | (data[7] & 255) << 24;
         this.difficulty = data[8];
         this.bonusKind = data[9];
         this.bonusMode = data[10];
         this.coinCount = data[11] & 255 | (data[12] & 255) << 8 | (data[13] & 255) << 16 | (data[14] & 255) << 24;
         this.bestScore = data[15] & 255 | (data[16] & 255) << 8 | (data[17] & 255) << 16 | (data[18] & 255) << 24;

         for(int i = 0; i < this.itemCounts.length; ++i) {
            // Zeroes both arrays before the four saved bytes of each are copied in.
            this.itemCounts[i] = this.bestStats[i] = 0;
         }

         this.itemCounts[0] = data[19];
         this.itemCounts[1] = data[20];
         this.itemCounts[2] = data[21];
         this.itemCounts[3] = data[22];
         this.bestStats[0] = data[23];
         this.bestStats[1] = data[24];
         this.bestStats[2] = data[25];
         this.bestStats[3] = data[26];
         this.baseSeconds = this.counter = data[27] & 255 | (data[28] & 255) << 8 | (data[29] & 255) << 16 | (data[30] & 255) << 24;
         resetCounter = data[31] & 255 | (data[32] & 255) << 8 | (data[33] & 255) << 16 | (data[34] & 255) << 24;
         this.totalTime = (long)(data[35] & 255) | (long)(data[36] & 255) << 8 | (long)(data[37] & 255) << 16 | (long)(data[38] & 255) << 24 | (long)(data[39] & 255) << 32 | (long)(data[40] & 255) << 40 | (long)(data[41] & 255) << 48 | (long)(data[42] & 255) << 56;
         byte state;
         // flagOff means a level was saved mid-play, so its board is copied from byte 44 on. Any
         // other state restores coinCount and itemCounts from the best snapshot and leaves no
         // board.
         if ((state = data[43]) == flagOff) {
            this.levelData = new byte[this.boardWidth * this.boardHeight];
            System.arraycopy(data, 44, this.levelData, 0, this.levelData.length);
         } else {
            this.coinCount = this.bestScore;

            for(int i = 0; i < 4; ++i) {
               this.itemCounts[i] = this.bestStats[i];
            }

            this.levelData = null;
         }

         return state;
      }
   }

   /**
    * Writes the career record in the layout loadCareer reads. Nothing is written unless tileFlags
    * exists and both sizes are nonzero. The buffer always has room for the board, but the board
    * bytes are filled only for flagOff.
    */
   private final void saveCareer(byte state) {
      if (this.tileFlags != null && this.boardWidth != 0 && this.boardHeight != 0) {
         byte[] data = new byte[this.boardWidth * this.boardHeight + 44];
         data[0] = (byte)this.boardWidth;
         data[1] = (byte)(this.boardWidth >> 8);
         data[2] = (byte)(this.boardWidth >> 16);
         data[3] = (byte)(this.boardWidth >> 24);
         data[4] = (byte)this.boardHeight;
         data[5] = (byte)(this.boardHeight >> 8);
         data[6] = (byte)(this.boardHeight >> 16);
         data[7] = (byte)(this.boardHeight >> 24);
         data[8] = this.difficulty;
         data[9] = this.bonusKind;
         data[10] = this.bonusMode;
         data[11] = (byte)this.coinCount;
         data[12] = (byte)(this.coinCount >> 8);
         data[13] = (byte)(this.coinCount >> 16);
         data[14] = (byte)(this.coinCount >> 24);
         data[15] = (byte)this.bestScore;
         data[16] = (byte)(this.bestScore >> 8);
         data[17] = (byte)(this.bestScore >> 16);
         data[18] = (byte)(this.bestScore >> 24);
         data[19] = this.itemCounts[0];
         data[20] = this.itemCounts[1];
         data[21] = this.itemCounts[2];
         data[22] = this.itemCounts[3];
         data[23] = this.bestStats[0];
         data[24] = this.bestStats[1];
         data[25] = this.bestStats[2];
         data[26] = this.bestStats[3];
         // On flagOn, the timer result from tickTimer(3, 0) is added to totalTime first.
         // elapsedSeconds and resetCounter are then zeroed, so the record stores zeros for them.
         if (state == flagOn) {
            this.totalTime += (long)this.tickTimer(3, 0);
            this.elapsedSeconds = resetCounter = 0;
         }

         data[27] = (byte)this.elapsedSeconds;
         data[28] = (byte)(this.elapsedSeconds >> 8);
         data[29] = (byte)(this.elapsedSeconds >> 16);
         data[30] = (byte)(this.elapsedSeconds >> 24);
         data[31] = (byte)resetCounter;
         data[32] = (byte)(resetCounter >> 8);
         data[33] = (byte)(resetCounter >> 16);
         data[34] = (byte)(resetCounter >> 24);
         // totalTime is written as eight bytes, lowest byte first.
         data[35] = (byte)((int)this.totalTime);
         data[36] = (byte)((int)(this.totalTime >> 8));
         data[37] = (byte)((int)(this.totalTime >> 16));
         data[38] = (byte)((int)(this.totalTime >> 24));
         data[39] = (byte)((int)(this.totalTime >> 32));
         data[40] = (byte)((int)(this.totalTime >> 40));
         data[41] = (byte)((int)(this.totalTime >> 48));
         data[42] = (byte)((int)(this.totalTime >> 56));
         data[43] = state;
         // Walks columns in the outer loop, so tileFlags must be at least boardWidth by
         // boardHeight.
         if (state == flagOff) {
            int index = 44;

            for(int x = 0; x < this.boardWidth; ++x) {
               for(int y = 0; y < this.boardHeight; ++y) {
                  data[index++] = this.tileFlags[x][y];
               }
            }
         }

         Utils.openStore("MS_Career");
         Utils.saveRecord(data);
         Utils.closeStore();
      }
   }

   /**
    * Writes the free play record read by loadFreePlay. tileFlags must be allocated for the current
    * board, since it is read without a check. With commandCode 3 and a board object present, the
    * bytes from board.read() are added after the tiles.
    */
   private final void saveFreePlay() {
      byte[] extra = null;
      if (this.commandCode == 3 && this.board != null) {
         extra = this.board.toBytes();
      }

      int size;
      int extraSize;
      // Either way the buffer totals 27 header bytes plus the board plus any extra. A 9 by 9 board
      // with no extra gives 108 bytes.
      if (extra == null) {
         size = this.boardWidth * this.boardHeight;
         extraSize = 27;
      } else {
         size = this.boardWidth * this.boardHeight + 27;
         extraSize = extra.length;
      }

      byte[] data = new byte[size + extraSize];
      data[0] = this.autoAdvance;
      data[1] = (byte)this.boardWidth;
      data[2] = (byte)(this.boardWidth >> 8);
      data[3] = (byte)(this.boardWidth >> 16);
      data[4] = (byte)(this.boardWidth >> 24);
      data[5] = (byte)this.boardHeight;
      data[6] = (byte)(this.boardHeight >> 8);
      data[7] = (byte)(this.boardHeight >> 16);
      data[8] = (byte)(this.boardHeight >> 24);
      data[9] = (byte)this.mineCount;
      data[10] = (byte)(this.mineCount >> 8);
      data[11] = (byte)(this.mineCount >> 16);
      data[12] = (byte)(this.mineCount >> 24);
      data[13] = this.commandCode;
      data[14] = this.difficulty;
      data[15] = this.bonusKind;
      data[16] = this.bonusMode;
      data[17] = (byte)this.elapsedSeconds;
      data[18] = (byte)(this.elapsedSeconds >> 8);
      data[19] = (byte)(this.elapsedSeconds >> 16);
      data[20] = (byte)(this.elapsedSeconds >> 24);
      data[21] = (byte)resetCounter;
      data[22] = (byte)(resetCounter >> 8);
      data[23] = (byte)(resetCounter >> 16);
      data[24] = (byte)(resetCounter >> 24);
      data[25] = this.layerIndex1;
      data[26] = this.playerIndex;
      int index = 27;

      for(int x = 0; x < this.boardWidth; ++x) {
         for(int y = 0; y < this.boardHeight; ++y) {
            data[index++] = this.tileFlags[x][y];
         }
      }

      if (extra != null) {
         System.arraycopy(extra, 0, data, 27 + this.boardWidth * this.boardHeight, extra.length);
      }

      Utils.openStore("MS_FreePlay");
      Utils.saveRecord(data);
      Utils.closeStore();
   }

   /**
    * Prepends zeros until the string reaches length; longer strings come back unchanged. ("7", 3)
    * gives "007".
    */
   public static String padWithZeros(String string, int length) {
      int originalLength = string.length();

      for(int i = 0; i < length - originalLength; ++i) {
         string = "0" + string;
      }

      return string;
   }

   /**
    * Builds the sound manager from the currentLevelName path and applies the sound and vibrate
    * toggles from GameMenu.
    */
   public final void initSound() {
      soundManager = new SoundPlayer(currentLevelName + "snd/", this);
      SoundPlayer.setEnabled(GameMenu.soundOn == 1, GameMenu.vibrateOn == 1);
   }

   /**
    * Runs at most once per hide because of paused4. A save happens only when actionPressed, aimY,
    * modeFlag and gameState are all flagOff.
    */
   public final void suspendGame() {
      if (running && !paused4) {
         if (soundManager != null) {
            soundManager.stopMusic();
            soundManager.stopPlayer();
         }

         // Saved before the pause below, which moves gameState to 1.
         if (this.actionPressed == flagOff && this.aimY == flagOff && gameState == flagOff && this.modeFlag == flagOff) {
            // Modes 1 and 3 save the free play record and mode 0 saves career with flagOff, which
            // keeps the live board. Any other mode saves nothing.
            if (this.commandCode != 1 && this.commandCode != 3) {
               if (this.commandCode == 0) {
                  this.saveCareer(flagOff);
               }
            } else {
               this.saveFreePlay();
            }
         }

         // During fadeState 1 or 3, resumeNeeded is set instead, so showNotify can restart the
         // music later.
         if (this.fadeState != 1 && this.fadeState != 3) {
            if (gameState == 0) {
               this.setActive(true);
            }
         } else {
            this.resumeNeeded = true;
         }

         paused4 = true;
      }
   }

   public void hideNotify() {
      this.suspendGame();
   }

   /**
    * Clears input so keys held while hidden do not carry over, refreshes screenGraphics and allows
    * suspendGame to run again.
    */
   public void showNotify() {
      clearInputFlags();
      paused4 = false;
      graphics = this.getGraphics();
      if (running && gameState != 0) {
         paused4 = false;
      }

      // The bonusKind track restarts only if sound is on and the game is running in state 0 with
      // no end flag, action, aim or pause. resumeNeeded is cleared in every case.
      if (this.resumeNeeded) {
         if (soundManager != null && GameMenu.soundOn == 1 && endFlag == flagOff && this.aimY == flagOff && this.actionPressed == flagOff && !this.paused3 && gameState == 0 && this.commandCode != -1) {
            soundManager.playTune(this.bonusKind);
         }

         this.resumeNeeded = false;
      }

   }

   /**
    * Returns one action bit for a key code, or 0 when the key has no role.
    */
   private int mapKeyCode(int keyCode) {
      int gameAction = 0;
      // In inputMode 1 during gameState 0, keys 2, 4, 6 and 8 are ignored, because that layout
      // steers with 1, 3, 7 and 9 instead.
      if (inputMode == 1 && gameState == 0 && (keyCode == 50 || keyCode == 54 || keyCode == 56 || keyCode == 52)) {
         return 0;
      } else {
         try {
            // getGameAction can throw for codes it does not know; gameAction then stays 0, and bit
            // 0 is outside the mask.
            gameAction = this.getGameAction(keyCode);
         } catch (Exception ex) {
         }

         int actionBit;
         // 358 keeps only bits 1, 2, 5, 6 and 8, which are the MIDP UP, LEFT, RIGHT, DOWN and FIRE
         // game actions. DOWN (6) gives 64, while a key with no game action gets 0 here.
         if ((actionBit = 1 << gameAction & 358) != 0) {
            return actionBit;
         } else if (keyCode == 49) {
            return 2048;
         } else if (keyCode == 55) {
            return 4096;
         } else if (keyCode != -6 && keyCode != -202 && keyCode != -21 && keyCode != 21 && keyCode != 112 && keyCode != 57345 && keyCode != -52) {
            // right soft key variants
            return keyCode != -7 && keyCode != -203 && keyCode != -22 && keyCode != 22 && keyCode != 113 && keyCode != 57346 && keyCode != 27 ? 0 : 1024;
         } else {
            // left soft key variants
            return 512;
         }
      }
   }

   public void keyRepeated(int keyCode) {
   }

   /**
    * Adds the key's bit to both masks and records the key code in score.
    */
   public void keyPressed(int keyCode) {
      // Ignores this soft key in one exact sub-state: modeFlag 1, subState 2, subIndex 1 with
      // forceMove set and no dialog.
      if (keyCode == -7 && this.forceMove && this.modeFlag == 1 && this.maxPage == 2 && this.pageIndex == 1 && gameState == 0 && dialog == null) {
         return;
      }

      // Raw codes 2, 4, 32 and 64 become the codes of keys 3, 1, 9 and 7, so they follow the same
      // remapping as those keys below.
      switch(keyCode) {
      case 2:
         keyCode = 51;
         break;
      case 4:
         keyCode = 49;
         break;
      case 32:
         keyCode = 57;
         break;
      case 50:
         keyCode = 50;
         break;
      case 52:
         keyCode = 52;
         break;
      case 54:
         keyCode = 54;
         break;
      case 56:
         keyCode = 56;
         break;
      case 64:
         keyCode = 55;
         break;
      default:
         break;
      }

      int action = this.mapKeyCode(keyCode);
      // Key 5 is always reported as the 256 bit, the same bit a FIRE game action gives.
      if (keyCode == 53) {
         action = 256;
         keyCode = 256;
      }

      // The plain layout turns 2, 6, 8 and 4 into the up, right, down and left bits 2, 32, 64 and
      // 4. This happens in inputMode 0, and in inputMode 1 outside gameState 0.
      if (inputMode == 0 || inputMode == 1 && gameState != 0) {
         if (keyCode == 50) {
            keyCode = 2;
            action = 2;
         } else if (keyCode == 54) {
            keyCode = 32;
            action = 32;
         } else if (keyCode == 56) {
            keyCode = 64;
            action = 64;
         } else if (keyCode == 52) {
            keyCode = 4;
            action = 4;
         }
      } else if (keyCode == 51) {
         keyCode = 2;
         action = 2;
      } else if (keyCode == 57) {
         keyCode = 32;
         action = 32;
      } else if (keyCode == 55) {
         keyCode = 64;
         action = 64;
      } else if (keyCode == 49) {
         keyCode = 4;
         action = 4;
      }

      actionMask |= action;
      keyFlags2 |= action;
      score = keyCode;
      this.lastKeyTime = 0L;
   }

   /**
    * Returns the latched presses and clears them, so each press is reported to one caller only.
    */
   public static int consumeKeyBits() {
      int bits = keyFlags2;
      keyFlags2 = 0;
      return bits;
   }

   /**
    * Only clears the held bit in actionMask; keyFlags2 keeps any latched press for consumeKeyBits.
    */
   public void keyReleased(int keyCode) {
      int action = this.mapKeyCode(keyCode);
      if (keyCode == 53) {
         action = 256;
         keyCode = 256;
      }

      // Clears the direction bit for both keypad layouts, because the release path does not check
      // inputMode. Releasing either 2 or 3 clears bit 2.
      if (keyCode != 50 && keyCode != 51) {
         if (keyCode != 54 && keyCode != 57) {
            if (keyCode != 55 && keyCode != 56) {
               if (keyCode == 49 || keyCode == 52) {
                  action = 4;
               }
            } else {
               action = 64;
            }
         } else {
            action = 32;
         }
      } else {
         action = 2;
      }

      actionMask &= ~action;
      score = 0;
      this.lastKeyTime = -1L;
   }

   /**
    * Clears the running flag and the paused guard, drops the graphics, resets state and releases
    * audio.
    */
   public final void shutdown() {
      running = false;
      paused4 = false;
      graphics = null;
      gameState = flagOff;
      releaseAudio();
      this.modeFlag = flagOff;
   }

   /**
    * Drops image references so Systemgc can reclaim them; loadMenuImages reloads the bar on its
    * next call.
    */
   private void clearImages() {
      // The background, frame, iso tiles and footer are kept in career mode (commandCode 0) or
      // when levelMode is flagOn. Every other image is always dropped.
      if (this.commandCode != 0 && this.levelMode != flagOn) {
         this.backgroundImage2 = null;
         this.menuFrameImage = null;
         if (this.isoImages != null) {
            for(int i = 0; i < this.isoImages.length; ++i) {
               this.isoImages[i] = null;
            }
         }

         this.isoImages = null;
         this.footerImage = null;
      }

      cursorSprite = null;
      this.backImage2 = null;
      this.iconImage = null;
      this.iconImageAlt = null;
      this.multiplierImage = null;
      this.clockDigitsImage = null;
      this.backgroundImage = null;
      this.arrowImage = null;
      JAmain.Systemgc();
   }

   /*
    * Runs the play canvas of a mine-grid game: placeMines fills tileFlags with the 0x10 mine bit,
    * updateView works out the view offsets around the screen centre, setActive pauses and resumes
    * play, and finishTurn frees images, records the result and returns to the menu. Much state is
    * static and shared by every instance, notably gameState, endFlag, menu and soundManager.
    * setActive stores gameState in savedState when pausing and restores it when resuming, so the two
    * calls must come in pairs. finishTurn reads modeFlag, commandCode and the end flags before it
    * resets them.
    */
	private void releaseImages() {
		backBuffer = null;
		effectSheet = null;
		// The shared static images are kept while modeFlag is set and are released only in the
		// normal mode.
		if (modeFlag == flagOff) {
			if (images != null) {
				for (int i = 0; i < images.length; i++) {
					images[i] = null;
				}
			}
			images = null;
		}
		// hand the sprites a 1x1 image so they drop their frames
		if (auxSprite != null) {
			Image image = Image.createImage(1, 1);
			auxSprite.setFrameImage(image, 1, 1);
			auxSprite = null;
		}
		if (mainSprite != null) {
			Image image = Image.createImage(1, 1);
			mainSprite.setFrameImage(image, 1, 1);
			mainSprite = null;
		}
		JAmain.Systemgc();
	}

	public final void finishTurn() {

		releaseImages();
		clearImages();

		// When aimY, actionPressed and modeFlag are all clear and mode is not 3, commandCode picks
		// the save: 1 or 3 saves free play and 0 saves career. Otherwise commandCode 1 or 3 only
		// reloads the MS_FreePlay record.
		if (aimY == flagOff)
		{
			if (actionPressed == flagOff && modeFlag == flagOff && mode != 3)
			{
				if (commandCode == 1 || commandCode == 3)
				{
					saveFreePlay();
				} else if (commandCode == 0)
				{
					saveCareer(flagOff);
				}
			} else if (commandCode == 1 || commandCode == 3)
			{
				Utils.deleteStore("MS_FreePlay");
			}
		}

		if (commandCode == 1 && aimY == flagOn && autoAdvance == flagOn)
		{
			menu.recordScore("int.png", null, bonusKind, bonusMode, tickTimer(3, 0));
		} else if (commandCode == 0 && bonusKind == 4 && aimY == flagOn)
		{
			// The career is complete on the last map: the ending screen that recordScore opens
			// shows ending<endingIndex>.png for this difficulty, and its texts may show at once.
			endingIndex = bonusMode;
			endingTextReady = flagOn;
			// A rank above 0 that is not yet recorded, with careersave below 3, gives code 1 and
			// raises careersave. A first rank-0 finish gives code 0 and sets bestRank. Anything
			// else gives code 2. The menu id is 15 + rank, so rank 2 shows 17.
			if (careerStage < 3 && bonusMode > 0 && rankCodes[bonusMode] == 0)
			{
				menu.recordScore("int.png", null, 15 + bonusMode, 1, (int)totalTime);
				careerStage++;
			} else if (bonusMode == 0 && rankCodes[bonusMode] == 0)
			{
				menu.recordScore("int.png", null, 15 + bonusMode, 0, (int)totalTime);
				rankFlag = flagOn;
			} else {
				menu.recordScore("int.png", null, 15 + bonusMode, 2, (int)totalTime);
			}
			// Marking the rank means a repeat finish falls to code 2. The record is six
			// comma-separated values, for example "1,0,0,0,1,0".
			rankCodes[bonusMode] = 1;
			Utils.openStore("MS_Unlocked");
			Utils.saveString(
				  ""+careerStage+","+careerLevel+","+rankFlag+
				  ","+rankCodes[0]+","+rankCodes[1]+","+rankCodes[2]);
			Utils.closeStore();
			Utils.deleteStore("MS_Career");
		} else
		{
			menu.recordScore("int.png", null, -1, -1, 0);
		}
		// The reset comes only after the flags above have chosen the save and the menu result.
		modeFlag = flagOff;
		commandCode = -1;
		endFlag = flagOff;
		aimY = flagOff;
		actionPressed = flagOff;
		gameState = flagOn;
		startFade();

	}

	public static byte toggleFlagA() {
	    // Any value other than trueValue, including an unset 0, becomes trueValue.
	    if (defaultMode == flagOn) {
	        defaultMode = flagOff;
	    } else {
	        defaultMode = flagOn;
	    }
	    return defaultMode;
	}

	public static byte toggleFlagB() {
	    if (settingVolume == flagOn) {
	        settingVolume = flagOff;
	    } else {
	        settingVolume = flagOn;
	    }
	    return settingVolume;
	}


	public final void setActive(boolean active) {
	    // Pauses only if gameState is not already 1, so a second pause cannot overwrite
	    // savedState.
	    if (active && !paused4 && running && gameState != 1) {
	        if (soundManager != null && GameMenu.soundOn == 1) {
	            soundManager.stopMusic();
	        }
	        if (menu != null) {
	            savedState = gameState;
	            if (commandCode != -1 && gameState == 0) {
	                boolean f;
	                // This branch runs only when gameState is 0, so f is true unless modeFlag or
	                // endFlag is set.
	                if (modeFlag == flagOn || endFlag == flagOn || gameState > 0) {
	                    f = false;
	                } else {
	                    f = true;
	                }
	                menu.showMenuScreen(f);
	            }
	            gameState = 1;
	        }
	        if (endFlag == flagOff) {
	            tickTimer(2, 0);
	        }
	        startFadeReset();
	        startFade();
	    } else if (!active && gameState == 1) {
	        // A savedState of -1 marks that no state is stored until the next pause.
	        gameState = savedState;
	        savedState = -1;
	        // Music resumes only in live play (state 0, a command set, and no end, win or overlay
	        // flag), with bonuslevel passed to play.
	        if (soundManager != null && GameMenu.soundOn == 1 && endFlag == flagOff && aimY == flagOff &&
	            actionPressed == flagOff && !paused3 && gameState == 0 && commandCode != -1) {
	            soundManager.playTune(bonusKind);
	        }
	        if (endFlag == flagOff) {
	            tickTimer(2, 0);
	        }
	        if (!autoplay && finished) {
	            autoplay = true;
	            loopState = 1;
	            tickTimer(0, 0);
	        }
	        messageState = flagOn;
	        startFadeReset();
	        startFade();
	    }
	    // Runs on every call, even when neither branch matched.
	    clearInputFlags();
	}
	
	private void placeMines(int variant, int maxMines) {
	    int placed = 0;

	    for (int x = 0; x < boardWidth; x++) {
	        for (int y = 0; y < boardHeight; y++) {
	            // Clears every cell first, so no earlier mines or marks remain.
	            tileFlags[x][y] = 0;
	        }
	    }

	    if (modeFlag == flagOn) {
	        // The fixed layout reaches x 8 and y 9, so the board must be at least 9 by 10.
	        for (int i = 0; i < this.fixedMines.length; i++) {
	            tileFlags[this.fixedMines[i][0]][this.fixedMines[i][1]] |= 0x10;
	        }
	        return;
	    }

	    // Each pass reseeds from the clock and scans the variant by maxMines region. hasFlag keeps
	    // a cell from being counted twice, so passes repeat until placed reaches mineCount and the
	    // method returns.
	    while (placed <= mineCount) {
	        long seed = System.currentTimeMillis();
	        random.setSeed(seed);
	        for (int x = 0; x < variant; x++) {
	            for (int y = 0; y < maxMines; y++) {
	                if (placed >= mineCount) {
	                    return;
	                }

	                int n = random.nextInt();
	                int mod = Math.abs(n % randomRange); 
	                if (mod < mineThreshold) { 
	                    if (!hasFlag(tileFlags[x][y], 16)) {
	                        tileFlags[x][y] |= 0x10;
	                        placed++;
	                    }
	                }
	            }
	        }
	    }
	}
	

    public final void updateView(int i, int j) {
        // 16.16 fixed-point cell coordinates of the screen centre
        int x4 = (screenWidth << 16) / 2;
        int y4 = (centerY << 16);
        int ox = x4 / cellWidth2;
        int oy = y4 / cellHeight3;

        int gx = Utils.roundFixed(ox);
        int gy = Utils.roundFixed(oy);

        // Leaves the view unchanged when activeCount and camY already match the cell that (i, j)
        // maps to.
        if ((activeCount == i - gx - gy) && (camY == j - gy + gx)) {
            return;
        }

        dragX = 0;
        dragY = 0;

        // Isometric layout: each camY step moves the base left by halfWidth, each activeCount step
        // moves it right, and both move it down by cellStepY, which are 20 and 10 pixels with the
        // default cells.
        dragBaseX = mapCells - (camY * halfWidth) + (activeCount * halfWidth);
        dragBaseY = (camY * cellStepY) + (activeCount * cellStepY);

        // Scales the fractional cell part of ox and oy to pixels. A whole-cell centre such as 3 <<
        // 16 gives 0.
        int sx = ((ox - (gx << 16)) * cellWidth2 + (ox - (gx << 16)) * cursorSprite.width / 2) / 65535;
        int sy = (oy - (gy << 16)) * cellHeight3 / 65535;

        camOffsetX = sx;
        camOffsetY = sy;

        // On screens 240 wide or less, the horizontal offset is forced to half a cell, 20 pixels.
        if (screenWidth <= 240) {
            camOffsetX = cellWidth2 / 2;
        }

        // debugFlag becomes 1 at the player's bounds cell and 2 at the cursor, and is left
        // unchanged anywhere else.
        if ((i == bounds[playerIndex][0]) && (j == bounds[playerIndex][1])) {
            debugFlag = 1;
        } else if ((i == cursorPos[0]) && (j == cursorPos[1])) {
            debugFlag = 2;
        }

    }

   /*
    * Draws one frame of a staggered isometric tile map and advances the per-frame state that the
    * drawing depends on, so paintScene has to run once per frame for that state to move on. Each call
    * steps the timers and the bonus actor's flight, then either eases the camera toward a target cell
    * or lets screen shake die out. It then walks the visible cells twice, once for ground and once
    * for objects, actors and markers, and finishes with text overlays, a three-step flash and the
    * tile animations. Map cells live in tileLayers; board cells in tileFlags are offset by
    * originX/originY; tileOffsets, frameLengths and frameHeights map a tile index to its strip in
    * images.
    */
   // Draws the isometric map in two passes (ground layer, then object layer with actors and effects),
   // followed by the overlays, the explosion flash and the tile animations.
   private void paintScene(Graphics gs) {
      // update() runs before the null check, so game state still advances on frames where the map
      // is not yet loaded and nothing is drawn.
      this.bonusEnabled = false;
      this.updateGame();
      if (this.tileFlags == null || this.tileLayers == null || images == null) {
         return;
      }

      // lastTime != -1 marks a running scan; after 4000 ms the scan ends, the detection flag and
      // both scan images are dropped, and sound 5 plays when GameMenu.vibrateOn is 1 and
      // GameMenu.soundOn is 0.
      if (this.lastTime != -1L) {
         if (System.currentTimeMillis() - this.lastTime >= 4000L) {
            if (GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0) {
               soundManager.playEffect(5);
            }

            this.lastTime = -1L;
            this.revealMode = false;
            this.arrowImage2 = null;
            this.iconSheet = null;
         }

         // Widening on even ticks only halves the speed; for example, a board eight rows tall
         // opens fully in about sixteen frames.
         ++this.dragMode;
         if (this.dragMode % 2 == 0) {
            if (this.minRow >= this.originY) {
               --this.minRow;
            }

            if (this.maxRow < this.originY + this.boardHeight) {
               ++this.maxRow;
            }
         }
      }

      if (this.blockedFlag2 == flagOn) {
         // A null actor means the bonus has just been triggered: its sheet is loaded and its
         // flight set up once, and later frames only move it.
         if (this.actor == null) {
            Image image = Utils.loadImage(resourcePath + "bonus" + this.bonusKind + ".png");
            // The frame width is the sheet width divided by the kind's frame count; the frame
            // height is the whole sheet height.
            this.actor = new AnimatedSprite(image, image.getWidth() / bonusTable[this.bonusKind][0], image.getHeight());
            this.actor.setOffset(bonusTable[this.bonusKind][1], bonusTable[this.bonusKind][2]);
            this.actor.setFrames(actionTable[this.bonusKind][0]);
            this.bonusTarget[0] = this.cursorPos[0];
            this.bonusTarget[1] = this.cursorPos[1];
            this.bonusDirection = bonusTable[this.bonusKind][5];
            // Direction 1 starts five cells lower in y, 2 five higher, 0 five lower in x and 3
            // five higher, so the actor flies into the cursor cell along one map axis.
            if (this.bonusDirection == 1) {
               this.bonusTarget[1] -= 5;
            } else if (this.bonusDirection == 2) {
               this.bonusTarget[1] += 5;
            } else if (this.bonusDirection == 0) {
               this.bonusTarget[0] -= 5;
            } else if (this.bonusDirection == 3) {
               this.bonusTarget[0] += 5;
            }

            // The enemy list is reset to hold only the cursor cell while the bonus plays.
            this.enemies.removeAllElements();
            this.enemies.addElement(new int[] { this.cursorPos[0], this.cursorPos[1] });
            this.idleTicks = 0;
            this.lastCells[0] = this.lastCells[1] = -1;
            this.bonusTimer = bonusTable[this.bonusKind][6];
            this.actionStep = 0;
            this.bonusSwing = bonusTable[this.bonusKind][3];
            this.bonusVelocity[0] = this.bonusVelocity[1] = 0;
            this.bonusSpeed = speedTable[bonusTable[this.bonusKind][7]];
         }

         // Movement style 3 makes bonusDir2 swing between 4 and -4 one step per frame, with
         // status2 holding the swing direction: 0 counts up to 4, 1 counts down to -4.
         if (bonusTable[this.bonusKind][4] == 3) {
            if (this.bounceState == 0) {
               ++this.bonusSwing;
               if (this.bonusSwing >= 4) {
                  this.bounceState = 1;
               }
            } else if (this.bounceState == 1) {
               --this.bonusSwing;
               if (this.bonusSwing <= -4) {
                  this.bounceState = 0;
               }
            }
         }

         // moveActor steps bonusTarget and bonusVelocity toward the cursor; element 1 of its
         // result becomes the new vertical offset.
         this.bonusSwing = (byte) this.moveActor(this.bonusTarget, this.bonusVelocity, this.bounceState, this.bonusSwing, this.bonusSpeed)[1];
         // Arrival needs the target cell to equal the cursor and no whole-pixel offset left on
         // either axis.
         if (this.bonusTarget[0] == this.cursorPos[0] && this.bonusTarget[1] == this.cursorPos[1] && this.bonusVelocity[0] >> 16 == 0 && this.bonusVelocity[1] >> 16 == 0) {
            // actionStep 1 means the arrival action has started, so it is set up only once.
            if (this.actionStep != 1) {
               // Kind 1 first plays its fly-in sequence to the last frame, then swaps to a
               // seven-frame explosion sheet, starts the flash by setting explosionState to 0 and
               // shows text 136.
               if (this.bonusKind == 1) {
                  if (this.actor.frame == this.actor.getFrameCount() - 1) {
                     if (GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0) {
                        soundManager.playEffect(0);
                     }

                     Image image = Utils.loadImage(resourcePath + "explo_l.png");
                     this.actor.setFrameImage(image, image.getWidth() / 7, image.getHeight());
                     this.actor.setOffset(25, 28);
                     this.bonusSwing = 0;
                     this.actor.setFrames(actionTable[this.bonusKind][1]);
                     this.actionStep = 1;
                     this.effectIndex = 0;
                     if (currentText == null || currentText != null && this.stateCode != 50002) {
                        this.showText(Utils.getTableKey(136), -4, 2, font2, 50002);
                     }
                  }
               } else {
                  this.actor.setFrames(actionTable[this.bonusKind][1]);
                  this.actionStep = 1;
               }
            }

            // The actor lingers for bonusTable[kind][6] + 1 frames after arriving and is removed
            // only when its animation is back on frame 0. Nulling it makes the next trigger load
            // the sheet again.
            if (this.bonusTimer < 0 && this.actor.frame == 0) {
               this.blockedFlag2 = flagOff;
               this.bonusTarget[0] = this.bonusTarget[1] = -1;
               this.bonusVelocity[0] = 0;
               this.markTile(this.cursorPos[0], this.cursorPos[1]);
               this.actor = null;
            } else {
               --this.bonusTimer;
            }
         }
      }

      // animFrame3 counts 0..12 and animFrame4 moves every 13 frames through 0..3; animFrame3 > 6
      // is used below as a two-frame blink.
      ++this.animFrame3;
      if (this.animFrame3 > 12) {
         ++this.animFrame4;
         this.animFrame3 = 0;
      }

      if (this.animFrame4 > 3) {
         this.animFrame4 = 0;
      }

      // The tile arrays are rebuilt once, after which levelData is dropped.
      if (this.reloadFlag == flagOn) {
         this.loadTiles();
         this.levelData = null;
         this.reloadFlag = flagOff;
      }

      // Camera moves and shake decay run only while no dialog is open.
      if (dialog == null) {
         if (debugFlag != 0) {
            // Scroll the camera towards the player (1) or the cursor (2).
            int cellX = 0;
            int cellY = 0;
            this.shakeY = 0;
            this.shakeX = 0;
            if (debugFlag == 1) {
               cellX = this.bounds[this.playerIndex][0];
               cellY = this.bounds[this.playerIndex][1];
            } else if (debugFlag == 2) {
               cellX = this.cursorPos[0];
               cellY = this.cursorPos[1];
            }

            // halfCols and halfRows give, in 16.16 fixed point, half the screen width in columns
            // and the distance to centerY in rows; taking them off the target cell gives the
            // top-left cell that keeps the target centred.
            int halfCols = (screenWidth << 16) / 2 / cellWidth2;
            int halfRows = (this.centerY << 16) / cellHeight3;
            int colShift = Utils.roundFixed(halfCols);
            int rowShift = Utils.roundFixed(halfRows);
            int col = cellX - rowShift - colShift;
            int row = cellY - rowShift + colShift;
            // Isometric projection of that top-left cell: x moves halfWidth per column step and
            // against row steps, y moves cellStepY per step of either.
            int targetMoveXPos = this.mapCells - row * this.halfWidth + col * this.halfWidth;
            int targetMoveYPos = row * this.cellStepY + col * this.cellStepY;
            // Easing: each frame the camera moves a quarter (cursor) or half (player) of the
            // remaining distance plus one pixel, then is clamped. For example, 100 pixels to go
            // with debugFlag 2 gives 26, then 18 + 1 = 19.
            if (this.dragBaseX != targetMoveXPos) {
               int moved = targetMoveXPos - this.dragBaseX;
               if (debugFlag == 2) {
                  moved /= 4;
               } else if (debugFlag == 1) {
                  moved /= 2;
               }

               // The extra pixel added by ++/-- keeps the camera moving once the divided distance
               // rounds to zero, so it always reaches the target and the move can finish.
               if (targetMoveXPos > this.dragBaseX) {
                  this.dragBaseX += ++moved;
                  if (this.dragBaseX > targetMoveXPos) {
                     this.dragBaseX = targetMoveXPos;
                  }
               } else {
                  this.dragBaseX += --moved;
                  if (this.dragBaseX < targetMoveXPos) {
                     this.dragBaseX = targetMoveXPos;
                  }
               }
            }

            if (this.dragBaseY != targetMoveYPos) {
               int moved = targetMoveYPos - this.dragBaseY;
               if (debugFlag == 2) {
                  moved /= 4;
               } else if (debugFlag == 1) {
                  moved /= 2;
               }

               if (targetMoveYPos > this.dragBaseY) {
                  this.dragBaseY += ++moved;
                  if (this.dragBaseY > targetMoveYPos) {
                     this.dragBaseY = targetMoveYPos;
                  }
               } else {
                  this.dragBaseY += --moved;
                  if (this.dragBaseY < targetMoveYPos) {
                     this.dragBaseY = targetMoveYPos;
                  }
               }
            }

            // Convert the pixel scroll back to the top-left cell and the remaining pixel offset (16.16 fixed point).
            int scrollX = this.dragBaseX - this.mapCells << 16;
            int scrollY = this.dragBaseY << 16;
            this.activeCount = Utils.roundFixed((scrollY + scrollX / 2) / cellHeight3);
            this.camY = Utils.roundFixed((scrollY - scrollX / 2) / cellHeight3);
            // dragX/dragY are the pixels left over once the whole-cell position of activeCount and
            // camY is taken off, so scrolling stays smooth between cells.
            this.dragX = ((this.dragBaseX << 16) - ((this.mapCells << 16) - (this.camY << 16) * this.halfWidth + (this.activeCount << 16) * this.halfWidth)) / 65535;
            this.dragY = ((this.dragBaseY << 16) - ((this.camY << 16) * this.cellStepY + (this.activeCount << 16) * this.cellStepY)) / 65535;
            // The move ends only when both axes have reached the target; debugFlag 0 then lets
            // shake decay run again.
            if (this.dragBaseX == targetMoveXPos && this.dragBaseY == targetMoveYPos) {
               debugFlag = 0;
               this.dragBaseY = 0;
               this.dragBaseX = 0;
               this.dragX = 0;
               this.dragY = 0;
            }
         } else {
            int half;
            // Shake falls toward zero by a third of its size plus one pixel per frame, clamped at
            // zero. For example, 9 goes 9, 5, 3, 1, 0.
            if (this.shakeX != 0) {
               half = (0 - this.shakeX) / 3;
               if (0 > this.shakeX) {
                  this.shakeX += ++half;
                  if (this.shakeX > 0) {
                     this.shakeX = 0;
                  }
               } else {
                  this.shakeX += --half;
                  if (this.shakeX < 0) {
                     this.shakeX = 0;
                  }
               }
            }

            if (this.shakeY != 0) {
               half = (0 - this.shakeY) / 3;
               if (0 > this.shakeY) {
                  this.shakeY += ++half;
                  if (this.shakeY > 0) {
                     this.shakeY = 0;
                  }
               } else {
                  this.shakeY += --half;
                  if (this.shakeY < 0) {
                     this.shakeY = 0;
                  }
               }
            }
         }
      }

      // Drawing starts two cells and one row before the camera cell, and about one and a half cell
      // heights above the screen (-30 for a 20-pixel cell), so edge tiles that are partly visible
      // are still drawn.
      int xStart = this.activeCount - 2;
      int yStart = this.camY - 1;
      int startX = -this.halfWidth;
      int startY = -(cellHeight3 + this.cellStepY);
      int rowsToDraw = this.drawRows + 8;
      int bonusDrawX = -1;
      int bonusDrawY = -1;
      int entryDrawX = -1;
      int entryDrawY = -1;
      // Every world draw position gets shake, the camera offset and the drag remainder; the ground
      // and objects also lose the current player's anchor offset.
      int scrollOffsetX = this.shakeX - this.camOffsetX - this.dragX;
      int scrollOffsetY = this.shakeY - this.camOffsetY - this.dragY;
      int drawOffsetX = scrollOffsetX - (this.anchors[this.playerIndex][0] >> 16);
      int drawOffsetY = scrollOffsetY - (this.anchors[this.playerIndex][1] >> 16);
      gs.setClip(0, 0, screenWidth, screenHeight);

      // First pass: ground layer.
      int rowTileX = xStart;
      int rowTileY = yStart;
      int rowY = startY;
      byte highlight = flagOff;
      int rowsLeft = rowsToDraw;
      int rowCount = 0;
      // Each screen row walks one diagonal of the map (x up, y down). Odd rows are shifted left by
      // half a cell and then move the start x on, even rows move the start y on, which together
      // form the staggered diamond layout.
      while (--rowsLeft >= 0) {
         int tileX = rowTileX;
         int tileY = rowTileY;
         int pixelX = startX;
         if ((rowCount & 1) == 1) {
            pixelX -= this.halfWidth;
         }

         int colsLeft = this.drawColumns;
         for (; --colsLeft >= 0 && tileX < this.mapWidth && tileY >= 0; ++tileX, --tileY) {
            // Cells outside the map are skipped, but pixelX still moves on so the columns stay
            // aligned.
            if (tileY < this.mapHeight && tileX >= 0) {
               highlight = flagOff;
               groundTile: {
                  int tile;
                  if ((tile = this.tileLayers[0][tileX][tileY]) != -1) {
                     // Bytes from -2 to -99 are tile indices 254 down to 157 stored as signed
                     // values; -100 and below are step counters, not tiles.
                     if (tile < -1 && tile > -100) {
                        tile += 256;
                     }

                     // Find the tile set that holds this tile index.
                     int layer = this.layerCount;
                     int firstTile;
                     do {
                        // When no tile set holds the index, the labelled break skips the ground
                        // drawing and the highlight.
                        if (--layer < 0) {
                           break groundTile;
                        }

                        firstTile = this.tileOffsets[layer];
                     } while (tile < firstTile || tile >= firstTile + this.frameLengths[layer]);

                     int lift;
                     // Tiles taller than a cell are raised by the extra height so their bottoms
                     // line up. For example, a 40-pixel strip over a 20-pixel cell is lifted 20
                     // pixels.
                     if ((lift = this.frameHeights[layer] - cellHeight3) < 0) {
                        lift = 0;
                     }

                     int heroX = this.bounds[this.playerIndex][0];
                     int heroY = this.bounds[this.playerIndex][1];
                     // With bonus kind 2, a hero standing on tile offset 11 of the current set
                     // sinks the tile two more pixels.
                     if (this.bonusKind == 2 && tileX == heroX && tileY == heroY && ((Sprite) mainSprite).visible && tile - this.tileOffsets[this.currentTile] == 11) {
                        lift -= 2;
                        if (this.moveState[this.playerIndex] == 2 && ((this.facing2 == 1 || this.facing2 == 2) && tileY == heroY && (tileX == heroX - 1 || tileX == heroX + 1) || (this.facing2 == 0 || this.facing2 == 3) && tileX == heroX && (tileY == heroY - 1 || tileY == heroY + 1))) {
                           lift -= 2;
                        }
                     } else if (this.bonusKind == 2 && this.tileLayers[1][tileX][tileY] <= -100) {
                        int step = -this.tileLayers[1][tileX][tileY] - 100;
                        lift += bobOffsets[step];
                        if (step + 1 == bobOffsets.length) {
                           this.tileLayers[1][tileX][tileY] = -1;
                        } else {
                           --this.tileLayers[1][tileX][tileY];
                        }
                     }

                     // A ground tile is swapped for a highlight frame when it is the cursor cell
                     // with no bonus active, or when, inside the board, it is within distance 1 of
                     // the cursor while muted is on, or at exactly distance 1 with flag bits 128,
                     // 32 and 64 clear while detectLatch is on. None of this applies while
                     // blockedFlag is on.
                     if ((highlight = (this.cursorPos[0] == tileX && this.cursorPos[1] == tileY && this.blockedFlag2 == flagOff
                           || this.muted == flagOn && tileX - this.originX >= 0 && tileY - this.originY >= 0 && tileX - this.originX < this.boardWidth && tileY - this.originY < this.boardHeight
                           && Utils.isqrt((tileX - this.cursorPos[0]) * (tileX - this.cursorPos[0]) + (tileY - this.cursorPos[1]) * (tileY - this.cursorPos[1])) <= 1
                           || this.detectLatch == flagOn && tileX - this.originX >= 0 && tileY - this.originY >= 0 && tileX - this.originX < this.boardWidth && tileY - this.originY < this.boardHeight
                           && !hasFlag(this.tileFlags[tileX - this.originX][tileY - this.originY], 128)
                           && !hasFlag(this.tileFlags[tileX - this.originX][tileY - this.originY], 32)
                           && !hasFlag(this.tileFlags[tileX - this.originX][tileY - this.originY], 64)
                           && Utils.isqrt((tileX - this.cursorPos[0]) * (tileX - this.cursorPos[0]) + (tileY - this.cursorPos[1]) * (tileY - this.cursorPos[1])) == 1)
                           && this.blockedFlag == flagOff ? flagOn : flagOff) == flagOff) {
                        gs.drawRegion(images[layer], (tile - firstTile) * cellWidth2, 0, cellWidth2, this.frameHeights[layer], 0, pixelX + drawOffsetX, rowY - lift + drawOffsetY, 0);
                     }
                  }
               }

               // The highlight uses frame 9 or 10 of the current tile set, 9 while animating is
               // on, and is lifted by that set's extra height.
               if (highlight == flagOn) {
                  int frame;
                  if (this.animating == flagOn) {
                     frame = 9;
                  } else {
                     frame = 10;
                  }

                  gs.drawRegion(images[this.currentTile], cellWidth2 * frame, 0, cellWidth2, this.frameHeights[this.currentTile], 0, pixelX + drawOffsetX, rowY - (this.frameHeights[this.currentTile] - cellHeight3) + drawOffsetY, 0);
               }
            }

            pixelX += cellWidth2;
         }

         rowY += this.cellStepY;
         if ((rowCount & 1) == 1) {
            ++rowTileX;
         } else {
            ++rowTileY;
         }

         ++rowCount;
      }

      // Second pass: object layer, hero, bonus actor and effects.
      rowTileX = xStart;
      rowTileY = yStart;
      rowY = startY;
      // The object pass covers six more rows than the ground pass, so sprites lifted by their
      // height from rows below still reach into view.
      rowsToDraw += 6;
      rowsLeft = rowsToDraw;
      rowCount = 0;
      while (--rowsLeft >= 0) {
         int tileX = rowTileX;
         int tileY = rowTileY;
         int pixelX = startX;
         if ((rowCount & 1) == 1) {
            pixelX -= this.halfWidth;
         }

         int colsLeft = this.drawColumns;
         for (; --colsLeft >= 0 && tileX < this.mapWidth && tileY >= 0; ++tileX, --tileY) {
            if (tileY < this.mapHeight && tileX >= 0) {
               // The cursor is drawn behind the object on its cell here and again in front of it
               // below, with a different last argument. That needs no hero state 1, no ground tile
               // of offset 8, no dialog, a cursor sprite and no active bonus.
               if (this.mode != 1 && this.tileLayers[0][tileX][tileY] != 8 + this.tileOffsets[this.currentTile] && dialog == null && this.cursorPos[0] == tileX
                     && this.cursorPos[1] == tileY && cursorSprite != null && this.blockedFlag2 == flagOff) {
                  this.drawHudSprite(gs, pixelX + drawOffsetX, rowY + drawOffsetY + 3, (byte) 2);
               }

               int tile;
               objectTile: {
                  if ((tile = this.tileLayers[1][tileX][tileY]) != -1) {
                     // Any negative byte other than -1 is read as an index from 128 up; unlike the
                     // ground pass there is no lower bound here.
                     if (tile < -1) {
                        tile += 256;
                     }

                     int layer = this.layerCount;
                     int firstTile;
                     do {
                        if (--layer < 0) {
                           break objectTile;
                        }

                        firstTile = this.tileOffsets[layer];
                     } while (tile < firstTile || tile >= firstTile + this.frameLengths[layer]);

                     int lift;
                     if ((lift = this.frameHeights[layer] - cellHeight3) < 0) {
                        lift = 0;
                     }

                     // While the bonus is active, the object on its target cell inside the board
                     // is left out so the actor replaces it. Otherwise the object under the
                     // visible hero is hidden, and the one under the cursor is raised 3 pixels.
                     if (this.blockedFlag2 == flagOn) {
                        if (tileX == this.bonusTarget[0] && tileY == this.bonusTarget[1] && tileX >= this.originX && tileX < this.boardWidth + this.originX
                              && tileY >= this.originY && tileY < this.originY + this.boardHeight) {
                           break objectTile;
                        }
                     } else {
                        if (tileX == this.bounds[this.playerIndex][0] && tileY == this.bounds[this.playerIndex][1] && ((Sprite) mainSprite).visible) {
                           break objectTile;
                        }

                        if (tileX == this.cursorPos[0] && tileY == this.cursorPos[1]) {
                           lift += 3;
                        }
                     }

                     gs.drawRegion(images[layer], (tile - firstTile) * cellWidth2, 0, cellWidth2, this.frameHeights[layer], 0, pixelX + drawOffsetX, rowY - lift + drawOffsetY, 0);
                  }
               }

               if (tileX == this.bounds[this.playerIndex][0] && tileY == this.bounds[this.playerIndex][1] && ((Sprite) mainSprite).visible) {
                  // The hero is lifted by its ground tile's height when that tile belongs to the
                  // current set, else by 0; heroElevation is kept in a field so other code can
                  // read it.
                  if ((tile = this.tileLayers[0][tileX][tileY]) >= this.tileOffsets[this.currentTile] && tile < this.tileOffsets[this.currentTile] + this.frameLengths[this.currentTile]) {
                     this.shakeOffset = cachedIds[tile - this.tileOffsets[this.currentTile]];
                  } else {
                     this.shakeOffset = 0;
                  }

                  if (this.bonusKind == 2 && tileX == this.bounds[this.playerIndex][0] && tileY == this.bounds[this.playerIndex][1] && tile - this.tileOffsets[this.currentTile] == 11) {
                     this.shakeOffset -= 2;
                  }

                  int heroDrawX;
                  int heroDrawY;
                  // In hero state 0 the hero is placed from the camera and shake alone, without
                  // the player anchor offset that other states include.
                  if (this.mode == 0) {
                     heroDrawX = pixelX - this.camOffsetX - this.dragX + this.shakeX;
                     heroDrawY = rowY - this.camOffsetY - this.dragY + this.shakeY;
                  } else {
                     heroDrawX = pixelX + drawOffsetX;
                     heroDrawY = rowY + drawOffsetY;
                  }

                  this.drawPlayer(gs, heroDrawX, heroDrawY - this.shakeOffset);
               }

               // Flag-16 tiles inside the scan band are marked while paused3 or detected is on.
               // The scan draws the two-frame iconSheet icon; paused3, or a missing icon sheet,
               // uses frames 14 and 15 of the current tile set.
               if ((this.paused3 || this.revealMode) && tileX >= this.originX && tileY >= this.originY && tileX - this.originX < this.tileFlags.length
                     && tileY - this.originY < this.tileFlags[0].length && hasFlag(this.tileFlags[tileX - this.originX][tileY - this.originY], 16) && tileY > this.minRow
                     && tileY < this.maxRow) {
                  if (!this.paused3 && this.iconSheet != null) {
                     int frame = 0;
                     if (this.animFrame3 > 6) {
                        ++frame;
                     }

                     gs.drawRegion(this.iconSheet, 18 * frame, 0, 18, 19, 0, pixelX + drawOffsetX + 11,
                           rowY + drawOffsetY - cachedIds[this.tileLayers[0][tileX][tileY] - this.tileOffsets[this.currentTile]] - 2, 0);
                  } else {
                     int frame = 14;
                     if (this.animFrame3 > 6) {
                        ++frame;
                     }

                     gs.drawRegion(images[this.currentTile], cellWidth2 * frame, 0, cellWidth2, this.frameHeights[this.currentTile], 0, pixelX + drawOffsetX,
                           rowY + drawOffsetY - (this.frameHeights[this.currentTile] - cellHeight3), 0);
                  }
               }

               // When paused3 is on, reaching the entry cell makes the hero visible in state 3
               // with action 6 and records where the entry effect is drawn after this row.
               if (this.paused3 && this.pendingX == tileX && this.pendingY == tileY) {
                  entryDrawX = pixelX + drawOffsetX;
                  entryDrawY = rowY + drawOffsetY;
                  this.mode = 3;
                  ((Sprite) mainSprite).visible = true;
                  this.updateDetector(6, this.facing2);
               }

               // Here tile still holds the ground tile read above when the hero is on this cell,
               // else the object byte; it picks the elevation only when it falls in the current
               // tile set.
               if (this.blockedFlag2 == flagOn && tileX == this.bonusTarget[0] && tileY == this.bonusTarget[1]) {
                  int elevation = 0;
                  if (tile >= this.tileOffsets[this.currentTile] && tile < this.tileOffsets[this.currentTile] + this.frameLengths[this.currentTile]) {
                     elevation = cachedIds[tile - this.tileOffsets[this.currentTile]];
                  }

                  // The actor is placed at the cell centre plus its whole-pixel flight offset, and
                  // is raised by bonusDir2 so positive values lift it.
                  bonusDrawX = pixelX - this.camOffsetX - this.dragX + this.shakeX + this.halfWidth + (this.bonusVelocity[0] >> 16);
                  bonusDrawY = rowY - this.camOffsetY - this.dragY + elevation + this.shakeY + this.cellStepY + (this.bonusVelocity[1] >> 16) - this.bonusSwing;
               }

               // Object bytes from -2 to -5 are effect frames 0 to 3 (-value - 2), drawn from a
               // 40x86 strip; each frame the byte counts down one, and once past -5 the effect
               // stops drawing.
               if (this.chargeReady && this.tileLayers[1][tileX][tileY] < -1 && this.tileLayers[1][tileX][tileY] >= -5 && this.debugMode) {
                  int frame = -this.tileLayers[1][tileX][tileY] - 2;
                  gs.drawRegion(this.effectSheet, 40 * frame, 0, 40, 86, 0, pixelX + drawOffsetX, rowY + drawOffsetY - (86 - cellHeight3), 0);
                  --this.tileLayers[1][tileX][tileY];
               }

               // Effect counters that have run past the strip are cleared to -1 only once
               // effectTick reaches effectDuration; sink counters (-100 and below) run on.
               if (this.moves >= this.timeLimit && this.tileLayers[1][tileX][tileY] < -5 && this.tileLayers[1][tileX][tileY] > -100) {
                  this.tileLayers[1][tileX][tileY] = -1;
               }

               // The scan edges get markers only for columns inside the board: arrowImage2 on the
               // upper row, and its first 42x21 region rotated 180 degrees (Sprite
               // transform 3) on the lower row.
               boolean scanColumn = this.commandCode == 0 && this.revealMode && tileX >= this.originX && tileX < this.originX + this.boardWidth;
               if (scanColumn && this.minRow >= this.originY && tileY == this.minRow) {
                  gs.drawImage(this.arrowImage2, pixelX + drawOffsetX - 1, rowY + drawOffsetY - 5, 0);
               } else if (scanColumn && this.maxRow < this.originY + this.boardHeight && tileY == this.maxRow) {
                  gs.drawRegion(this.arrowImage2, 0, 0, 42, 21, 3, pixelX + drawOffsetX - 1, rowY + drawOffsetY - 5, 0);
               }

               if (this.mode != 1 && this.tileLayers[0][tileX][tileY] != 8 + this.tileOffsets[this.currentTile] && dialog == null && this.cursorPos[0] == tileX
                     && this.cursorPos[1] == tileY && cursorSprite != null && this.blockedFlag2 == flagOff) {
                  this.drawHudSprite(gs, pixelX + drawOffsetX, rowY + drawOffsetY + 3, (byte) 1);
               }
            }

            pixelX += cellWidth2;
         }

         // The bonus actor is drawn after its whole row, so objects on later rows cover it as
         // depth requires; the positions are reset so it is drawn only once per frame.
         if (bonusDrawX != -1 && bonusDrawY != -1) {
            this.actor.setPosition(bonusDrawX, bonusDrawY);
            // Kind 1 is shifted by explosionOffsets row 0 while flying in, and by the row for its
            // frame at step 2; kind 3 at step 2 restarts its second sequence from the last frame
            // instead of advancing.
            if (this.bonusKind == 1 && this.actionStep == 0) {
               this.actor.placeAt(this.actor.posX + bonusOffsets[0][0], this.actor.posY + bonusOffsets[0][1]);
            } else {
               int frameIndex;
               if (this.bonusKind == 1 && this.actionStep == 2 && (frameIndex = this.actor.frame - 6) >= 0) {
                  this.actor.placeAt(this.actor.posX + bonusOffsets[frameIndex][0], this.actor.posY + bonusOffsets[frameIndex][1] - 5);
                  this.actor.flipMode = bonusOffsets[frameIndex][2];
               }
            }

            this.actor.paint(gs);
            if (this.bonusKind == 3 && this.actionStep == 2 && this.actor.frame == this.actor.getFrameCount() - 1) {
               this.actor.setFrames(actionTable[3][1]);
            } else {
               this.actor.nextFrame();
            }

            bonusDrawY = -1;
            bonusDrawX = -1;
         }

         if (entryDrawX != -1 && entryDrawY != -1) {
            // The entry effect is drawn every frame until drawEntryEffect reports it finished.
            if (!this.hasReward) {
               this.hasReward = this.drawExplosion(gs, entryDrawX, entryDrawY);
            }

            entryDrawY = -1;
            entryDrawX = -1;
         }

         rowY += this.cellStepY;
         if ((rowCount & 1) == 1) {
            ++rowTileX;
         } else {
            ++rowTileY;
         }

         ++rowCount;
      }

      if (this.commandCode != 0 && endFlag == flagOn) {
         this.drawRunScreen(gs);
      }

      // The key hint image is centred under the cursor sprite and drawn only when modeFlag is 1;
      // the four corner labels follow inputMode, 4 2 8 6 for mode 0 and 1 3 7 9 otherwise.
      if (this.backImage != null && this.blockedFlag == flagOff && dialog == null) {
         int imageX = screenWidth - this.backImage.getWidth() >> 1;
         int imageY = this.centerY - (this.backImage.getHeight() >> 1) + (cursorSprite.frameHeight >> 1) + 1;
         if (this.modeFlag == 1) {
            imageY -= 15;
            gs.drawImage(this.backImage, imageX, imageY, 0);
            if (inputMode == 0) {
               font2.drawString(gs, "4", imageX - font2.stringWidth("4"), imageY - font2.lineHeight);
               font2.drawString(gs, "2", imageX + this.backImage.getWidth(), imageY - font2.lineHeight);
               font2.drawString(gs, "8", imageX - font2.stringWidth("8"), imageY + this.backImage.getHeight());
               font2.drawString(gs, "6", imageX + this.backImage.getWidth(), imageY + this.backImage.getHeight());
            } else {
               font2.drawString(gs, "1", imageX - font2.stringWidth("4"), imageY - font2.lineHeight);
               font2.drawString(gs, "3", imageX + this.backImage.getWidth(), imageY - font2.lineHeight);
               font2.drawString(gs, "7", imageX - font2.stringWidth("8"), imageY + this.backImage.getHeight());
               font2.drawString(gs, "9", imageX + this.backImage.getWidth(), imageY + this.backImage.getHeight());
            }
         }
      }

      // Text 88 holds two lines split at the first "|"; each line is centred at a quarter of the
      // screen height.
      if (this.actionPressed == flagOn) {
         String str = Utils.getTableKey(88);
         String firstLine = str.substring(0, str.indexOf("|"));
         int firstHalf = font2.stringWidth(firstLine) >> 1;
         font2.drawString(gs, firstLine, (screenWidth >> 1) - firstHalf, screenHeight >> 2);
         String str2 = Utils.getTableKey(88);
         String secondLine = str2.substring(str2.indexOf("|") + 1);
         int secondHalf = font2.stringWidth(secondLine) >> 1;
         font2.drawString(gs, secondLine, (screenWidth >> 1) - secondHalf, (screenHeight >> 2) + font2.lineHeight + 1);
      }

      // Text 29 appears once hintTicks reaches 80, and only while aimY and animating are on and
      // commandCode is not 0.
      if (this.hintTicks >= 80 && this.aimY == flagOn && this.commandCode != 0 && this.animating == flagOn) {
         String text = Utils.getTableKey(29);
         font2.drawString(gs, text, screenWidth - font2.stringWidth(text) >> 1, screenHeight - font2.lineHeight >> 1);
      }

      // Each flash step sets a new random shake, unless paused3 is on: ±11, then ±7, then ±5
      // pixels, since nextInt() % n ranges from -(n-1) to n-1.
      if (this.effectIndex == 0) {
         // colorBuffer is one row, so it is drawn screenHeight times with alpha blending to cover
         // the screen.
         for (int y = 0; y < screenHeight; ++y) {
            gs.drawRGB(this.colorBuffer, 0, screenWidth, 0, y, screenWidth, 1, true);
         }

         ++this.effectIndex;
         if (!this.paused3) {
            this.shakeX = random.nextInt() % 12;
            this.shakeY = random.nextInt() % 12;
         }
      } else if (this.effectIndex == 1) {
         gs.setColor(16777215);
         gs.fillRect(0, 0, screenWidth, screenHeight);
         ++this.effectIndex;
         if (!this.paused3) {
            this.shakeX = random.nextInt() % 8;
            this.shakeY = random.nextInt() % 8;
         }
      } else if (this.effectIndex == 2) {
         for (int y = 0; y < screenHeight; ++y) {
            gs.drawRGB(this.colorBuffer, 0, screenWidth, 0, y, screenWidth, 1, true);
         }

         this.effectIndex = -1;
         if (!this.paused3) {
            this.shakeX = random.nextInt() % 6;
            this.shakeY = random.nextInt() % 6;
         }
      }

      // Advance the animated tiles: [0] animation, [1..3] layer/x/y, [4] frame, [5] pause ticks.
      for (int i = 0; i < this.animTable.length; ++i) {
         int anim = this.animTable[i][0];
         // A pause of 0 or -1 lets the frame advance; a positive pause holds it while counting
         // down. -1 loops with no break at all.
         if (this.animTable[i][5] == 0 || this.animTable[i][5] == -1) {
            ++this.animTable[i][4];
         }

         // After a full cycle, an entry with pause 0 waits animMin[anim][0] plus 0 to 19 frames at
         // frame 0. For example, 10 and a random 7 hold it 17 frames.
         if (this.animTable[i][4] == this.animFrames[anim].length) {
            this.animTable[i][4] = 0;
            if (this.animTable[i][5] == 0) {
               this.animTable[i][5] = this.animMin[anim][0] + Math.abs(random.nextInt() % 20);
            }
         } else if (this.animTable[i][5] > 0 && this.animTable[i][5] != -1) {
            --this.animTable[i][5];
         }

         // The current frame's tile index is written back into the map, so the two passes draw
         // animated tiles with no extra work.
         this.tileLayers[this.animTable[i][1]][this.animTable[i][2]][this.animTable[i][3]] = (byte) this.animFrames[anim][this.animTable[i][4]];
      }
   }

   /*
    * Drives a grid board game screen on a MIDP GameCanvas: loadLevel resets per-level state through
    * resetState, sizes the board from the level tables, places or restores the board, loads images
    * and sound, and advances loadProgress with a flushGraphics call between stages. buildPath turns a
    * start and target cell into a step-by-step list of cells in enemies. showText and drawText share
    * static text, position and timing fields, so only one message is on screen at a time; showText
    * sets it up and each drawText call draws it and may move or expire it. resourcePath,
    * cursorFrameCount and cursorLookup must be set before the first level loads, because resetState
    * builds the cursor sprite from them.
    */
	/**
	 * Builds the list of cells from the start to the target: first into the board area,
	 * then along the columns and rows to the target.
	 */
	private void buildPath(int startX, int startY, int targetX, int targetY, int extendFlag) {
		idleTicks = 0;
		lastCells[0] = -1;
		lastCells[1] = -1;
		bonusDirection = -1;
		coinVisible = 0;
		enemies.removeAllElements();
		mode = 0;
		// When start and target are equal, only the non-extended case adds a single cell, the one
		// directly above the target, and it returns before the view update.
		if (startX == targetX && startY == targetY) {
			if (extendFlag == flagOff) {
				enemies.addElement(new int[]{targetX, targetY - 1});
			}
			return;
		}

		int curY = startY;
		int curX = startX;

		while (extendFlag == flagOn && curY < originY) {
			curY++;
			enemies.addElement(new int[]{curX, curY});
		}

		// Bring the path inside the board area
		while (curX < originX) {
			curX++;
			enemies.addElement(new int[]{curX, curY});
		}
		while (curX > boardWidth + originX) {
			curX--;
			enemies.addElement(new int[]{curX, curY});
		}
		while (curY > boardHeight + originY) {
			curY--;
			enemies.addElement(new int[]{curX, curY});
		}

		// Move horizontally to target column, then vertically to target row
		while (curX > targetX) {
			curX--;
			enemies.addElement(new int[]{curX, curY});
		}
		while (curX < targetX) {
			curX++;
			enemies.addElement(new int[]{curX, curY});
		}
		while (curY < targetY) {
			curY++;
			enemies.addElement(new int[]{curX, curY});
		}
		while (curY > targetY) {
			curY--;
			enemies.addElement(new int[]{curX, curY});
		}

		// Without extending, the path stops one cell short of the target
		if (extendFlag == flagOff && enemies.size() > 0) {
			enemies.removeElementAt(enemies.size() - 1);
		}
		// The view is recentred on the current player's stored bounds rather than on the path
		// start, and only when a path exists and defaultMode is off.
		if (enemies.size() > 0 && defaultMode == flagOff) {
			updateView(bounds[playerIndex][0], bounds[playerIndex][1]);
		}
	}

	/**
	 * Puts every per-level field back to its starting value; loadLevel calls it before reading the
	 * level tables.
	 */
	private final void resetState() {
		clearImages();
		countdownSeconds = -1;
		autoAdvance = flagOn;
		// The board origin is fixed at (11,11), and both players' bounds start one column left of
		// it, at (10,11), with the cursor on the origin.
		barX2 = -300;
		lastCells[0] = -1;
		lastCells[1] = -1;
		bonusDirection = -1;
		anchors[1][1] = 0;
		anchors[1][0] = 0;
		anchors[0][1] = 0;
		anchors[0][0] = 0;
		backgroundImage = null;
		arrowImage = null;
		lastPlayerIndex = 0;
		endFlag = flagOff;
		mode = 4;
		hasReward = false;
		lastOrientation = flagOff;
		elapsedSeconds = 0;
		markedCount = 0;
		flagCounts[0] = 0;
		flagCounts[1] = 0;
		baseSeconds = 0;
		animFrame2 = 0;
		inputX = flagOff;
		hoverState = flagOff;
		paused3 = false;
		barState = flagOff;
		resetCounter = 0;
		startTime = -1L;
		elapsedSeconds = 0;
		elapsedTime = 0L;
		baseSeconds = 0;
		counter = 0;
		tickTimer(1, 0);
		activeCount = -1;
		camY = 3;
		moveFlag = flagOff;
		originY = 11;
		originX = 11;
		bounds[0][0] = originX - 1;
		bounds[0][1] = originY;
		bounds[1][0] = originX - 1;
		bounds[1][1] = originY;
		actionPressed = flagOff;
		aimY = flagOff;
		// Any open dialog is disposed before the reference is dropped, so a new level never
		// inherits it.
		if (dialog != null) {
			dialog.dispose();
		}
		dialog = null;
		pendingMessage = null;
		hintTicks = 0;
		lastTick = -1L;
		tickState = 0;
		cursorPos[0] = originX;
		cursorPos[1] = originY;
		blockedFlag2 = flagOff;
		actor = null;
		bonusTimer = 0;
		actionStep = 0;
		bonusSpeed = 0;
		bonusTarget = new int[]{-1, -1};
		bonusVelocity = new int[]{0, 0};
		bonusSwing = 0;
		bounceState = 0;
		tickTimer(1, 0);
		// The cursor sprite is static and built only once; the frame width is the image width
		// divided by cursorFrameCount, which must be non-zero. The icon bar below is reloaded on
		// every reset.
		if (cursorSprite == null) {
			Image imgCursor = Utils.loadImage(new StringBuffer()
					.append(resourcePath)
					.append("cursore.png")
					.toString());
			cursorSprite = new AnimatedSprite(imgCursor, imgCursor.getWidth() / cursorFrameCount, imgCursor.getHeight());
			cursorSprite.setFrames(cursorLookup[cursorFrame]);
			setCursorFrame(cursorFrame);
		}
		iconImage = Utils.loadImage(new StringBuffer()
				.append(resourcePath)
				.append("invbar.png")
				.toString());
	}

	/**
	 * category becomes commandCode, which picks the save path (0 uses the career save, 1 and 3 the
	 * free-play save) and, for 3, a second side and a DataStore. runMode 0 starts fresh from
	 * levelType and variant, 1 only clears pendingEnd, and 2 restores saved state before the board
	 * is built.
	 */
	public final void loadLevel(byte category, int levelType, int variant, byte runMode) {
		this.commandCode = category;
		if (this.commandCode == 0 || this.commandCode == 1) {
			autoplay = false;
			finished = false;
		}
		runState = flagOn;
		loadProgress = 0;
		flushGraphics();
		resetState();
		byte resumeFlag = flagOff;
		// Math.abs of nextInt() % 2 is always 0 or 1, which is how every coin flip in this method
		// is made.
		effectMode = (byte) Math.abs(random.nextInt() % 2);
		if (runMode == 0) {
			bonusKind = (byte) levelType;
			bonusMode = (byte) variant;
			this.difficulty = lastSelection;
			layerIndex1 = focusIndex;
			playerIndex = 0;
			totalTime = 0L;
			coinCount = lastDifficulty;
			bestScore = lastDifficulty;
			itemCounts[3] = itemCounts[2] = itemCounts[1] = itemCounts[0] = 0;
			bestStats[3] = bestStats[2] = bestStats[1] = bestStats[0] = 0;
			// Picks the second side's layer so it never equals difficulty when difficulty is 0, 1
			// or 2: difficulty 0 gives 1 or 2, difficulty 2 gives 0 or 1, and difficulty 1 gives
			// 0, or 1 bumped up to 2.
			if (this.commandCode == 3) {
				byte randomLayer = (byte) Math.abs(random.nextInt() % 2);
				if (this.difficulty == 0) {
					this.layerIndex1 = (byte) (randomLayer + 1);
				} else if (this.difficulty == 2) {
					this.layerIndex1 = randomLayer;
				} else {
					layerIndex1 = randomLayer;
					if (this.difficulty == layerIndex1) {
						this.layerIndex1 = (byte) (this.layerIndex1 + 1);
					}
				}
				playerIndex = (byte) Math.abs(random.nextInt() % 2);
				lastPlayerIndex = playerIndex;
			}
		} else if (runMode == 1) {
			pendingEnd = flagOff;
		} else if (runMode == 2) {
			reloadFlag = flagOn;
			pendingEnd = flagOff;
			if (this.commandCode == 1) {
				loadFreePlay();
				lastPlayerIndex = this.playerIndex;
			} else if (this.commandCode == 0) {
				// Only the career restore can report that the board must be rebuilt; a free-play
				// restore leaves resumeFlag off, so no new mines are placed.
				resumeFlag = loadCareer();
			}
		}
		loadProgress = 20;
		flushGraphics();
		// bonusKind must be 0 to 4 and bonusMode 0 to 2, or the table lookups here and below
		// throw.
		boardWidth = mapSizes[bonusKind][0];
		boardHeight = mapSizes[bonusKind][1];
		minRow = originY - 1;
		maxRow = originY + boardHeight;
		if (bonusKind == 1 && effectMode == flagOn) {
			// Particles get an x from -5 to screenWidth+4 and a y inside the screen height; kind 1
			// fixes the third value at 1 with a fourth from 1 to 3, while kind 3 uses 0 or 1 and
			// then 1 or 2.
			flashTimer = Math.abs(random.nextInt() % 526);
			for (int particleIndex = 0; particleIndex < particles.length; particleIndex++) {
				particles[particleIndex][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
				particles[particleIndex][1] = Math.abs(random.nextInt() % screenHeight);
				particles[particleIndex][2] = 1;
				particles[particleIndex][3] = Math.abs(random.nextInt() % 3) + 1;
			}
		} else if (bonusKind == 3) {
			for (int particleIndex = 0; particleIndex < particles.length; particleIndex++) {
				particles[particleIndex][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
				particles[particleIndex][1] = Math.abs(random.nextInt() % screenHeight);
				particles[particleIndex][2] = Math.abs(random.nextInt() % 2);
				particles[particleIndex][3] = Math.abs(random.nextInt() % 2) + 1;
			}
		}
		loadProgress = 30;
		flushGraphics();
		mineCount = mapThresholds[bonusKind][bonusMode];
		// Fixed-point (16.16) time limit derived from the mine density of the board
		timeLimit = ((65536 - (2 * mineCount << 16) / (boardWidth * boardHeight)) * 30 >> 16) * 91749 / 65535;
		loadProgress = 35;
		flushGraphics();
		// The tile budget is 23 per mine at mode 2 and 20 per mine otherwise, for example 200 for
		// 10 mines.
		if (bonusMode == 2) {
			maxTiles = mineCount * 23;
		} else {
			maxTiles = mineCount * 20;
		}
		loadMap((bonusKind == 1 && effectMode == flagOn) ? "2l_10_15_r.mim" : levelImageNames[bonusKind]);
		tileFlags = new byte[boardWidth][boardHeight];
		// Mines are placed and the result saved at once for a new or replayed level, and for a
		// career restore that asked for a rebuild; other restores keep the saved board.
		if (runMode != 2 || (runMode == 2 && resumeFlag == flagOn)) {
			placeMines(boardWidth, boardHeight);
			if (commandCode == 0) {
				saveCareer(flagOff);
			} else if (commandCode == 1 || commandCode == 3) {
				saveFreePlay();
			}
		}
		loadProgress = 70;
		flushGraphics();
		moveState[0] = difficulty;
		moveState[1] = layerIndex1;
		// facing is set only for side 0, and for side 1 in category 3; otherwise it keeps its
		// earlier value.
		if (playerIndex == 0) {
			facing = flagOn;
		} else if (playerIndex == 1 && this.commandCode == 3) {
			facing = flagOff;
		}
		// mainSprite is static, so the stage is loaded only for the first level, using the current
		// side's moveState entry.
		if (mainSprite == null) {
			loadStage(moveState[playerIndex]);
		}
		if (this.commandCode == 3) {
			board = new BoardSolver(tileFlags, boardWidth, boardHeight, (byte) 2);
			if (runMode == 2) {
				// The saved layer is applied once and then released so it cannot be applied to a
				// later level.
				board.fromBytes(mapLayer2);
				mapLayer2 = null;
			}
		}
		loadProgress = 80;
		flushGraphics();
		// Copies the pixels of fascio.png into an ARGB array, using the image width as the scan
		// length, and rebuilds it with processAlpha true so its per-pixel transparency is kept.
		Image src = Utils.loadImage(new StringBuffer().append(resourcePath).append("fascio.png").toString());
		int[] argbData = new int[src.getWidth() * src.getHeight()];
		src.getRGB(
			argbData,
			0,
			src.getWidth(),
			0,
			0,
			src.getWidth(),
			src.getHeight()
		);
		effectSheet = Image.createRGBImage(
			argbData,
			src.getWidth(),
			src.getHeight(),
			true
		);
		if (runMode == 2) {
			// A restored game shows a message centered for 4000 ms; stateCode 0 makes showText use
			// font2. A fresh level without modeFlag starts a 4-second countdown instead.
			showText(Utils.getTableKey(JAgamecanvas.keyCodesRight[1]), -1, 4000, font2, 0);
		} else if (modeFlag == flagOff) {
			countdownSeconds = 4;
		}
		loadMenuImages();
		loadProgress = 90;
		flushGraphics();
		if (soundManager != null) {
			soundManager.stopMusic();
			soundManager.stopPlayer();
		}
		JAmain.Systemgc();
		if (modeFlag == flagOff) {
			updateView(cursorPos[0], cursorPos[1]);
		}
		// A career restore that rebuilt the board sets pendingEnd and goes to resetShop without
		// the level cue; otherwise the cue plays only when sound is on and the level is not a
		// fresh career start.
		if (resumeFlag == flagOn && this.commandCode == 0) {
			pendingEnd = flagOn;
			resetShop();
		} else if (soundManager != null && GameMenu.soundOn == 1 && (this.commandCode != 0 || runMode == 2)) {
			soundManager.playTune(bonusKind);
		}
		loadProgress = 100;
		flushGraphics();
		runState = flagOff;
		loadProgress = 0;
	}

	/**
	 * Centering uses (screen size - text size) >> 1, since subtraction binds tighter than the
	 * shift: a 100-pixel-wide text on a 240-pixel screen starts at x 70. serial becomes the
	 * per-draw speed. For 50000 its sign picks which side the text starts past, half its width
	 * beyond the right or left edge.
	 */
	private void showText(String message, int serial, int duration, BitmapFont bitmapFont, int stateCode) {
		this.stateCode = stateCode;
		this.font3 = bitmapFont;
		if (stateCode == 0) {
			this.font3 = font2;
		}
		this.messageDuration = duration;
		stateTimer = 0;
		stateCounter = 0;
		currentText = message;
		if (this.font3 != null) {
			stateCounter = screenWidth - this.font3.stringWidth(message) >> 1;
			stateTimer = screenHeight - this.font3.lineHeight >> 1;
		} else {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			stateCounter = screenWidth - font.stringWidth(message) >> 1;
			stateTimer = screenHeight - font.getHeight() >> 1;
		}
		if (stateCode == 50000) {
			if (this.font3 != null) {
				if (serial < 0) {
					stateCounter = screenWidth + (this.font3.stringWidth(currentText) >> 1);
				} else {
					stateCounter = -(this.font3.stringWidth(currentText) >> 1);
				}
			} else if (serial < 0) {
				stateCounter = screenWidth + (font.stringWidth(currentText) >> 1);
			} else {
				stateCounter = -(font.stringWidth(currentText) >> 1);
			}
		} else if (stateCode == 50002) {
			stateCounter = screenWidth + 1;
			if (this.font3 != null) {
				stateTimer = screenHeight - backImage2.getHeight() - this.font3.lineHeight - 1;
				this.messageDuration = -this.font3.stringWidth(message);
			} else {
				stateTimer = screenHeight - backImage2.getHeight() - font.getHeight() - 1;
				this.messageDuration = -font.stringWidth(message);
			}
		}
		stateStep = serial;
		startTime = System.currentTimeMillis();
	}

	/**
	 * Draws the message set by showText and clears it once its time has passed. Only the first "|"
	 * splits the text, into two centered lines placed half a line above textY and one line apart.
	 * The fallback system font is drawn black while animating is on and white otherwise, with
	 * anchor 0, which MIDP treats as TOP|LEFT.
	 */
	private void drawText(Graphics g) {
		if (startTime != -1L && currentText != null) {
			if (System.currentTimeMillis() - startTime >= this.messageDuration && this.messageDuration >= -1) {
				currentText = null;
				startTime = -1L;
			} else {
				int segmentIndex;
				if (currentText.indexOf("|") == -1) {
					if (this.font3 != null) {
						this.font3.drawString(g, currentText, stateCounter, stateTimer);
					} else {
						g.setFont(font);
						g.setColor(animating == flagOn ? 0 : 16777215);
						g.drawString(currentText, stateCounter, stateTimer, 0);
					}
				} else if (this.font3 != null) {
					segmentIndex = stateTimer - (this.font3.lineHeight >> 1);
					String segment = currentText.substring(0, currentText.indexOf("|"));
					this.font3.drawString(g, segment, screenWidth - this.font3.stringWidth(segment) >> 1, segmentIndex);
					segment = currentText.substring(currentText.indexOf("|") + 1);
					this.font3.drawString(g, segment, screenWidth - this.font3.stringWidth(segment) >> 1,
							segmentIndex + this.font3.lineHeight);
				} else {
					segmentIndex = stateTimer - (font.getHeight() >> 1);
					String segment = currentText.substring(0, currentText.indexOf("|"));
					g.setFont(font);
					g.setColor(animating == flagOn ? 0 : 16777215);
					g.drawString(segment, screenWidth - font.stringWidth(segment) >> 1, segmentIndex, 0);
					segment = currentText.substring(currentText.indexOf("|") + 1);
					g.drawString(segment, screenWidth - font.stringWidth(segment) >> 1,
							segmentIndex + font.getHeight(), 0);
				}
				// Scroll the text: vertically for 50001, horizontally for 50002
				if (stateCode == 50001) {
					stateTimer += stateStep;
					return;
				}
				if (stateCode == 50002) {
					stateCounter += stateStep;
					if (stateCounter < messageDuration) {
						currentText = null;
						return;
					}
				}
			}
			return;
		}
		currentText = null;
	}

	/**
	 * Stores frame in slot cursorA of cursorIndices and returns early when it is unchanged;
	 * otherwise it reapplies the cursorLookup row chosen by cursorFrame to the sprite, which must
	 * already exist.
	 */
	private static void setCursorFrame(int frame) {
		if (blinkTimers[cursorA] == frame) {
			return;
		}
		blinkTimers[cursorA] = frame;
		cursorSprite.setFrames(cursorLookup[cursorFrame]);
	}

   /*
    * Drives the play field of a grid game on a MIDP GameCanvas. handleInput turns the shared static
    * key values (keyState, actionMask, score) into cursor steps, cell actions and area reveals.
    * updateDetector keeps the cursor sprites' frame sequences in step with an index and a frame
    * number. Tiles live in tileFlags as byte bit flags, indexed by the cursor position minus
    * originX/originY. Cursor steps also shift the shakeX/shakeY offsets and the activeCount/camY
    * counters. A second player index can be moved by board.chooseMove instead of by keys, and most
    * state is kept in byte flags compared against flagOn and flagOff.
    */
/**
 * Returns early when nothing has changed, so the frame sequences restart only on a new index or
 * frame. Frames 0 and 1 share sequence row 0 and frames 2 and 3 share row 1 (frame >> 1), while
 * odd frames get transform 2; for example, frame 3 picks row 1 with transform 2.
 */
private void updateDetector(int index, int frame) {
  if (mainSprite == null || frame > 3) return;

  // avoid spamming: only update when changed
  if (blinkTimers[cursorB] == index && blinkCounters[cursorB] == frame) return;
  blinkTimers[cursorB] = index;
  blinkCounters[cursorB] = frame;
  // The table is difficulty for player 0 and layerIndex1 for any other player.
  mainSprite.setFrames(
          cellData2[(playerIndex == 0) ? difficulty : layerIndex1][blinkTimers[cursorB]][frame >> 1]);

      // Frame: left/right
      mainSprite.flipMode = (frame == 1 || frame == 3) ? 2 : 0;

  if (moveState[playerIndex] == 1) {
    // The second sprite is loaded once, on first need, from resourcePath; each of its frames is a
    // quarter of the image width.
    if (auxSprite == null) {
      Image image =
              Utils.loadImage(
                      new StringBuffer().append(resourcePath).append("metaldetector.png").toString());
      auxSprite = new AnimatedSprite(image, image.getWidth() / 4, image.getHeight());
    }
  // facing2 of 0 or 1 uses frames 0 and 1, and any other value uses frames 2 and 3, each shown
  // twice.
  auxSprite.setFrames(facing2 == 0 || facing2 == 1
    ? new int[]{0, 0, 1, 1}
    : new int[]{2, 2, 3, 3});
  }
}

    /**
     * Handles one round of input from static key fields set elsewhere; the branches are tried in a
     * fixed order, so at most one action runs per call.
     */
    private void handleInput() {
        // Set before the guards, so it is true even when the call returns early.
        finished = true;
        // The casts to AnimatedSprite2 below depend on this guard: with autoAdvance on, mainSprite
        // is never null past this point.
        if (tileFlags == null || (mainSprite == null && autoAdvance == flagOn) || blockedFlag2 == flagOn || isFading()) {
            return;
        }
        if (startedFlag == flagOff) {
            startedFlag = flagOn;
            clearInputFlags();
            return;
        }
        // In mode 0 with autoAdvance on, only keyState 256 is acted on; it sets nextMode and
        // zeroes the key values so the next call does not see the press again.
        if (mode == 0 && autoAdvance == flagOn) {
            if (keyState == 256) {
                nextMode = flagOn;
                clearInputFlags();
                actionMask = 0;
                keyState = 0;
            }
            return;
        }
        nextMode = defaultMode;
        // Player 1 under commandCode 3 never reads movement keys. board.chooseMove gets the
        // remaining count (mineCount minus both flagCounts, e.g. 10 - (2 + 1) = 7), and its
        // board-relative moveX/moveY are shifted by the origin into cursor coordinates.
        if (commandCode == 3 && playerIndex == 1) {
            if (actionPressed != flagOn && aimY != flagOn) {
                if (mode == 0 && keyState == 256) {
                    nextMode = flagOn;
                    clearInputFlags();
                    actionMask = 0;
                    keyState = 0;
                }
                if (facing == flagOff) {
                    boolean canPlace = board.solve(mineCount - (flagCounts[0] + flagCounts[1]));
                    boolean placed = handleCellAction(board.cursorRow + originX, board.cursorCol + originY, canPlace);
                    cursorPos[0] = board.cursorRow + originX;
                    cursorPos[1] = board.cursorCol + originY;
                    if (placed && autoAdvance == flagOn) {
                        ((Sprite) mainSprite).visible = true;
                        facing = flagOn;
                    }
                }
            }
            return;
        }
        // Any call that reaches this line clears startedFlag, so the next chosen-move turn asks
        // chooseMove again.
        facing = flagOff;
        // A nonzero key with no hint ticks switches autoplay on once and resets loopState to 1.
        if (keyState != 0 && hintTicks == 0 && !autoplay) {
            loopState = 1;
            autoplay = true;
        }
        tickTimer(0, 0);
        // The tile test reduces to: the cursor tile lacks flag 128, or its low nibble is nonzero.
        if (hoverState == flagOff && commandCode <= 1 && (!hasFlag(tileFlags[cursorPos[0] - originX][cursorPos[1] - originY], 128) || hasFlag(tileFlags[cursorPos[0] - originX][cursorPos[1] - originY], 128) && lowNibble(tileFlags[cursorPos[0] - originX][cursorPos[1] - originY]) > 0)) {
            if (score == 35 && detectLatch == flagOff) {
                int count = 0;
                // Counts tiles with flag 32 in the 3x3 block around the cursor, including the
                // cursor tile and skipping cells outside the array.
                for (int x = cursorPos[0] - originX - 1; x <= cursorPos[0] - originX + 1; x++) {
                    for (int y = cursorPos[1] - originY - 1; y <= cursorPos[1] - originY + 1; y++) {
                        if (x >= 0 && x < tileFlags.length && y >= 0 && y < tileFlags[0].length && hasFlag(tileFlags[x][y], 32)) {
                            ++count;
                        }
                    }
                }
                byte matched = flagOff;
                // The reveal is allowed only when the count is nonzero and equals the cursor
                // tile's low nibble. For example, a nibble of 2 with two flagged tiles matches;
                // with only one it does not, and the loop below then reveals nothing.
                if (count == lowNibble(tileFlags[cursorPos[0] - originX][cursorPos[1] - originY]) && count != 0) {
                    matched = flagOn;
                }
                chargeReady = false;
                drawState = flagOn;
                byte revealed = flagOff;
                for (int x = cursorPos[0] - originX - 1; x <= cursorPos[0] - originX + 1; x++) {
                    for (int y = cursorPos[1] - originY - 1; y <= cursorPos[1] - originY + 1; y++) {
                        byte tile;
                        // tile is assigned inside the condition; short-circuiting ensures the
                        // bounds are checked first and that the later flag tests read the assigned
                        // value.
                        if (x < 0 || x >= tileFlags.length || y < 0 || y >= tileFlags[0].length || hasFlag(tile = tileFlags[x][y], 128) || hasFlag(tile, 32) || hasFlag(tile, 64) || matched != flagOn) continue;
                        revealed = flagOn;
                        // moves is zeroed before each applyMove, so the timeLimit test measures
                        // this single tile.
                        moves = 0;
                        applyMove(x + originX, y + originY, false, 0);
                        cursorX3 = cursorPos[0] - originX;
                        cursorY2 = cursorPos[1] - originY;

                        // chargeReady stays true once any tile reaches timeLimit.
                        chargeReady |= moves >= timeLimit;
                        revealTile(x, y);
                    }
                }
                drawState = flagOff;
                // Sounds play only when vibrateOn is 1 and soundOn is 0; sound 1 is skipped when
                // sound 3 plays instead.
                if (revealed == flagOn && GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0 && !chargeReady) {
                    soundManager.playEffect(1);
                }
                if (chargeReady) {
                    if (GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0) {
                        soundManager.playEffect(3);
                    }
                    if (commandCode == 0) {
                        showText(Utils.getTableKey(163), -1, 3000, font2, 50001);
                        elapsedTime += 20000L;
                    }
                }
                if (itemList.size() > 0) {
                    sortItems();
                }
                detectLatch = flagOn;
                return;
            }
            // Runs once after score leaves 35 to undo the latch. With modeFlag on, it removes a
            // '#' from inputQueue; Vector.removeElement matches by equals, so any equal Character
            // is found.
            if (score != 35 && detectLatch == flagOn) {
                if (modeFlag == flagOn) {
                    inputQueue.removeElement(new Character('#'));
                }
                detectLatch = flagOff;
                return;
            }
        }
        // keyState 512 acts only in mode 4, when no action or aim is pending, no hint is showing
        // and it is still this player's turn; handleCellAction is then passed true.
        if (keyState == 512 && mode == 4 && actionPressed == flagOff && aimY == flagOff && hintTicks == 0 && lastPlayerIndex == playerIndex) {
            // handleCellAction runs whenever hoverState is off; only the sprite activation depends
            // on its result and on autoAdvance.
            if (hoverState == flagOff && handleCellAction(cursorPos[0], cursorPos[1], true) && autoAdvance == flagOn) {
                ((Sprite) mainSprite).visible = true;
            } else if (hoverState >= flagOn) {
                applyAction();
            }
        } else if (keyState == 256 && (commandCode <= 1 && mode != 3 && mode != 1 || commandCode > 1 && mode == 4 && lastPlayerIndex == playerIndex) && actionPressed == flagOff && aimY == flagOff && hintTicks == 0) {
            if (hoverState == flagOff && muted == flagOff && handleCellAction(cursorPos[0], cursorPos[1], false) && autoAdvance == flagOn) {
                ((Sprite) mainSprite).visible = true;
            } else if (hoverState >= flagOn) {
                applyAction();
            } else if (muted == flagOn) {
                drawState = flagOn;
                if (GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0) {
                    soundManager.playEffect(3);
                }
                int count = 0;
                itemCounts[2] = (byte)(itemCounts[2] - 1);
                cursorX3 = cursorPos[0] - originX;
                cursorY2 = cursorPos[1] - originY;
                chargeReady = false;
                for (int x = cursorPos[0] - originX - 1; x <= cursorPos[0] - originX + 1; x++) {
                    for (int y = cursorPos[1] - originY - 1; y <= cursorPos[1] - originY + 1; y++) {
                        // Bounds here use boardWidth/boardHeight rather than the array lengths.
                        // The distance uses absolute coordinates, which differ from the cursor by
                        // the same amounts as the board-relative ones.
                        if (x < 0 || x >= boardWidth || y < 0 || y >= boardHeight || Utils.isqrt((x + originX - cursorPos[0]) * (x + originX - cursorPos[0]) + (y + originY - cursorPos[1]) * (y + originY - cursorPos[1])) > 1) continue;
                        // Tiles with flag 16 go to markTile instead of being revealed.
                        if (hasFlag(tileFlags[x][y], 16)) {
                            this.markTile(x + originX, y + originY);
                            continue;
                        }
                        moves = 0;
                        applyMove(x + originX, y + originY, false, 0);
                        this.revealTile(x, y);

                        // Unlike the score 35 reveal, only commandCode 0 can set chargeReady here.
                        chargeReady |= commandCode == 0 && moves >= timeLimit;
                    }
                }
                if (chargeReady) {
                    showText(Utils.getTableKey(163), -1, 3000, font2, 50001);
                    elapsedTime += 20000L;
                }
                // drawState keeps the queued reveals quiet and is cleared when the queue empties,
                // or here when nothing was queued.
                if (itemList.size() > 0) {
                    sortItems();
                } else {
                    drawState = flagOff;
                }
                muted = flagOff;
                // Leaving hover state 2 sets doneFlag; hoverState ends off in every case.
                if (hoverState == 1) {
                    hoverState = 0;
                } else if (hoverState == 2) {
                    hoverState = 0;
                    barState = flagOn;
                }
                hoverState = flagOff;
            }
        } else if ((actionMask & 4) != 0) {
            if (hoverState < flagOn) {
                if (autoAdvance == flagOn) {
                    ((Sprite) mainSprite).visible = mode != 4 && mode != 2;
                }
                long currentTimeMillis = System.currentTimeMillis();
                if (cursorPos[0] > originX && currentTimeMillis - lastKeyTime >= moveDelay) {
                    cursorPos[0] = cursorPos[0] - 1;
                    lastKeyTime = currentTimeMillis;
                    if (autoAdvance == flagOn) {
                        // With autoAdvance on, one column step moves both offsets by half a cell
                        // and changes activeCount with it.
                        shakeX -= halfWidth;
                        shakeY -= cellStepY;
                        --activeCount;
                    } else if (screenWidth < explosionSize * (mapWidth - 12) && cursorPos[0] >= bonusLevel + originX && cursorPos[0] < boardWidth + originX - bonusLevel - 1) {
                        --activeCount;
                        shakeX -= explosionSize;
                    }
                }
            } else {
                // While hovering, the horizontal keys step cursorPhase2 instead: 3 to 2 to 0 here,
                // and 0 to 2 to 3 below. Each step restarts the animation and consumes the press.
                if (barStep > 0) {
                    barStep = (byte)(barStep - 1);
                    if (barStep == 1) {
                        barStep = (byte)(barStep - 1);
                    }
                    animating = flagOn;
                    animFrame2 = 0;
                }
                clearInputFlags();
                actionMask = 0;
                score = 0;
            }
        } else if ((actionMask & 32) != 0) {
            if (hoverState < flagOn) {
                if (autoAdvance == flagOn) {
                    ((Sprite) mainSprite).visible = mode != 4 && mode != 2;
                }
                long currentTimeMillis = System.currentTimeMillis();
                if (cursorPos[0] < originX + boardWidth - 1 && currentTimeMillis - lastKeyTime >= moveDelay) {
                    cursorPos[0] = cursorPos[0] + 1;
                    lastKeyTime = currentTimeMillis;
                    if (autoAdvance == flagOn) {
                        shakeX += halfWidth;
                        shakeY += cellStepY;
                        ++activeCount;
                    } else if (screenWidth < explosionSize * (mapWidth - 12) && cursorPos[0] >= bonusLevel + originX + 1 && cursorPos[0] < boardWidth + originX - bonusLevel) {
                        ++activeCount;
                        shakeX += explosionSize;
                    }
                }
            } else {
                if (barStep < 3) {
                    barStep = (byte)(barStep + 1);
                    if (barStep == 1) {
                        barStep = (byte)(barStep + 1);
                    }
                    animating = flagOn;
                    animFrame2 = 0;
                }
                clearInputFlags();
                actionMask = 0;
                score = 0;
            }
        } else if ((actionMask & 2) != 0) {
            if (hoverState == flagOff) {
                if (autoAdvance == flagOn) {
                    ((Sprite) mainSprite).visible = mode != 4 && mode != 2;
                }
                long currentTimeMillis = System.currentTimeMillis();
                if (cursorPos[1] > originY && currentTimeMillis - lastKeyTime >= moveDelay) {
                    cursorPos[1] = cursorPos[1] - 1;
                    lastKeyTime = currentTimeMillis;
                    if (autoAdvance == flagOn) {
                        shakeX += halfWidth;
                        shakeY -= cellStepY;
                        --camY;
                    } else if (backImage2 != null && screenHeight - backImage2.getHeight() < explosionSize * (mapHeight - 12) && cursorPos[1] >= bonusLevel + originY && cursorPos[1] < boardHeight + originY - bonusLevel - 1) {
                        shakeY -= explosionSize;
                        --camY;
                    }
                }
            }
        } else if ((actionMask & 64) != 0) {
            if (hoverState == flagOff) {
                if (autoAdvance == flagOn) {
                    ((Sprite) mainSprite).visible = mode != 4 && mode != 2;
                }
                long currentTimeMillis = System.currentTimeMillis();
                if (cursorPos[1] < originY + boardHeight - 1 && currentTimeMillis - lastKeyTime >= moveDelay) {
                    cursorPos[1] = cursorPos[1] + 1;
                    lastKeyTime = currentTimeMillis;
                    if (autoAdvance == flagOn) {
                        shakeX -= halfWidth;
                        shakeY += cellStepY;
                        ++camY;
                    } else if (backImage2 != null && screenHeight - backImage2.getHeight() < explosionSize * (mapHeight - 12) && cursorPos[1] >= bonusLevel + originY + 1 && cursorPos[1] < boardHeight + originY - bonusLevel) {
                        shakeY += explosionSize;
                        ++camY;
                    }
                }
            }
        } else if (score == 48 && commandCode == 0 && actionPressed == flagOff && aimY == flagOff && !paused3) {
            if (inputX != flagOff && barState != flagOn) {
                barState = flagOn;
                hoverState = flagOff;
            } else {
                inputX = flagOn;
                barState = flagOff;
            }
            clearInputFlags();
            actionMask = 0;
            score = 0;
        } else if (score == 42 && commandCode == 0 && actionPressed == flagOff && aimY == flagOff && !paused3) {
            if (hoverState == 1) {
                hoverState = 0;
            } else if (hoverState == 2) {
                hoverState = 0;
                barState = flagOn;
            } else if (hoverState == 0 && inputX == flagOn) {
                inputX = flagOn;
                barState = flagOff;
                hoverState = 1;
            } else if (hoverState == 0 && inputX == flagOff) {
                inputX = flagOn;
                barState = flagOff;
                hoverState = 2;
            }
            barStep = 0;
            muted = flagOff;
            clearInputFlags();
            actionMask = 0;
            score = 0;
        } else if ((keyState & 1024) != 0 && fadeState == 0 && endFlag == flagOff) {
            if (hoverState >= flagOn) {
                barStep = 0;
                if (hoverState == 1) {
                    hoverState = 0;
                } else if (hoverState == 2) {
                    hoverState = 0;
                    barState = flagOn;
                }
                clearInputFlags();
                actionMask = 0;
                score = 0;
            }
            if (muted == flagOn) {
                muted = flagOff;
                clearInputFlags();
                actionMask = 0;
                score = 0;
            }
        }
        // After any branch, an inactive sprite outside mode 4 sets lastOrientation, unless
        // orientationLock is on.
        if (autoAdvance == flagOn && !((Sprite)mainSprite).visible && mode != 4 && lockC == flagOff) {
            lastOrientation = flagOn;
        }
    }

   /*
    * A turn-based grid game canvas: it maps key bits to command characters and filters them against a
    * queue of allowed commands, steps the player through a state machine held in mode, keeps a
    * pausable timer, and draws the cursor and player sprites. updateMenu turns key masks into one
    * command character and calls handleInput. updateGame moves the player along the cells queued in
    * enemies, plays the action animations and, in two-player modes, passes the turn. drawPlayer then
    * reads the same mode, facing2 and animFrame to place the sprites, and clearInputFlags resets the
    * shared static key state after a command is used.
    */
    /**
     * Runs only once the board and player sprite exist; with page 0 or an open dialog it goes
     * straight to handleInput, and on page 1 it filters the key against inputQueue first.
     */
    private void updateMenu() {
        if (tileFlags != null && mainSprite != null && blockedFlag2 != flagOn) {
            if (pendingMessage != null) {
                showPendingMessage();
            }
            if (pageIndex != 0 && dialog == null) {
                // Inside this branch dialog is null, so this returns for every page other than 1.
                if (pageIndex != 1 || dialog != null && blockedFlag != flagOn) {
                    return;
                }
                // Any terminal selection (-2, -3 or -4) first drops the page data and saves the
                // settings record, with the fields written back to back in a fixed order.
                if (menuSelection <= -2) {
                    backImage = null;
                    for (int i = 0; i < pageLists.length; i++) {
                        spriteLists[i] = null;
                        pageLists[i] = null;
                    }
                    spriteLists = null;
                    pageLists = null;
                    inputQueue = null;
                    slotStates[commandCode] = flagOff;
                    Utils.openStore("MS_Settings");
                    Utils.saveString(new StringBuffer().append("").append(defaultMode).append("").append(settingVolume)
                            .append("").append(menu.language).append("").append(slotStates[0]).append("")
                            .append(slotStates[1]).append("").append(slotStates[2]).append("").append(slotStates[3])
                            .append("").append(inputMode).toString());
                    Utils.closeStore();
                    System.gc();
                }
                if (menuSelection == -2) {
                    modeFlag = flagOff;
                    return;
                }
                if (menuSelection == -3) {
                    modeFlag = flagOff;
                    startFadeReset();
                    setBonusMode(commandCode, false, (byte) 0, bonusMode);
                    return;
                }
                if (menuSelection == -4) {
                    releaseImages();
                    clearImages();
                    startFadeReset();
                    finishTurn();
                    if (bonusIcon != null) {
                        bonusIcon = null;
                    }
                    return;
                }
                // Keys are matched as character codes; 63 ('?') means no key was pressed
                int key = 63;
                int moved = 0;
                // While blocked, only 0x200 (confirm: go back to page 0 with every page available)
                // and 0x400 (cancel the block) are handled; other keys fall through with key left
                // at 63.
                if (blockedFlag == flagOn) {
                    if ((actionMask & 0x200) != 0) {
                        clearInputFlags();
                        blockedFlag = flagOff;
                        pageIndex = 0;
                        maxPage = (byte) (pageLists.length - 1);
                        slotStates[commandCode] = 0;
                        return;
                    }
                    if ((actionMask & 0x400) != 0) {
                        clearInputFlags();
                        blockedFlag = flagOff;
                        return;
                    }
                } else if ((actionMask & 4) != 0) {
                    key = 76;
                    moved = 1;
                } else if ((actionMask & 2) != 0) {
                    key = 85;
                    moved = 1;
                } else if ((actionMask & 0x40) != 0) {
                    key = 68;
                    moved = 1;
                } else if ((actionMask & 0x20) != 0) {
                    key = 82;
                    moved = 1;
                } else if (score == 35) {
                    key = 35;
                    moved = 1;
                } else if ((actionMask & 0x100) != 0) {
                    if (hoverState == flagOff) {
                        key = 70;
                        if (maxPage == 2) {
                            forceMove = true;
                        }
                    } else {
                        key = 48;
                    }
                } else if ((actionMask & 0x200) != 0) {
                    key = 83;
                } else {
                    // A 0x400 press with nothing on screen enters the blocked state instead of
                    // producing a command.
                    if ((actionMask & 0x400) != 0 && dialog == null && pendingMessage == null) {
                        clearInputFlags();
                        blockedFlag = flagOn;
                        return;
                    }
                    if (score == 42) {
                        key = 42;
                    } else if (score == 48) {
                        key = 79;
                    }
                }
                int found = -1;
                if (inputQueue != null) {
                    for (int i = 0; i < inputQueue.size(); i++) {
                        char charValue = ((Character) inputQueue.elementAt(i)).charValue();
                        // moved survives only if every queued command is a direction or '0'. For
                        // example a queue of U and F clears it, so arrows then need an exact match
                        // in the queue.
                        moved &= charValue != 'U' && charValue != 'D' && charValue != 'L' && charValue != 'R'
                                && charValue != '0' ? 0 : 1;
                    }
                    for (int i = 0; i < inputQueue.size(); i++) {
                        if (((Character) inputQueue.elementAt(i)).charValue() == key) {
                            found = i;
                            // A matched command is consumed from the queue, except '#', 'O' and
                            // '0', which stay reusable, and except in mode 7, where nothing is
                            // consumed.
                            if (key != 35 && key != 79 && key != 48 && mode != 7) {
                                inputQueue.removeElementAt(i);
                            }
                            break;
                        }
                    }
                }
                if (found != -1 || moved != 0) {
                    handleInput();
                    // Action-type commands are used once, so the key state is cleared here to stop
                    // the same press repeating on the next frame.
                    if (key != 63 && (key == 70 || key == 83 || key == 48)) {
                        clearInputFlags();
                        score = 0;
                        actionMask = 0;
                    }
                    return;
                }
                // A key that the queue does not allow shows the hint text for menuSelection and is
                // not handled.
                if (found == -1 && menuSelection != -1 && dialog == null && key != 63 && inputQueue != null
                        && inputQueue.size() > 0) {
                    showMessage(Utils.getTableKey(menuSelection));
                    return;
                }
                // Any other rejected key is swallowed; only when nothing was pressed are the flags
                // cleared and handleInput called.
                if (key != 63) {
                    return;
                }
                clearInputFlags();
                score = 0;
                actionMask = 0;
            }
            handleInput();
        }
    }

    /**
     * Blocks run in a fixed order, so one call can finish a state and enter the next. For example,
     * mode 1 ending sets mode 2 with actionPending, and the mode 2 pending block below starts
     * animation 5 in the same tick.
     */
    private void updateGame() {
        if (dialog != null) {
            return;
        }
        updateFrame();
        if (mode == 6) {
            facing2 = 1;
            updateDetector(0, facing2);
        }
        // Path finished: the action is 1, or 7 when flagged is on; then turn toward cursorPos and
        // raise actionPending to start it.
        if (mode == 0 && enemies.size() == idleTicks) {
            if (playerState == flagOff) {
                mode = 1;
            } else {
                mode = 7;
            }
            // Face the target cell
            if (bounds[playerIndex][0] < cursorPos[0] && bounds[playerIndex][1] == cursorPos[1]) {
                facing2 = 0;
            } else if (bounds[playerIndex][0] == cursorPos[0] && bounds[playerIndex][1] > cursorPos[1]) {
                facing2 = 2;
            } else if (bounds[playerIndex][0] == cursorPos[0] && bounds[playerIndex][1] < cursorPos[1]) {
                facing2 = 1;
            } else if (bounds[playerIndex][0] > cursorPos[0] && bounds[playerIndex][1] == cursorPos[1]) {
                facing2 = 3;
            }
            updateView(cursorPos[0], cursorPos[1]);
            moveFlag = flagOn;
        }
        if (mode == 0 && enemies.size() > idleTicks) {
            // New cells were queued: mark them all consumed, jump bounds to the last queued cell
            // and reset the anchor, then step toward it at this player's speed.
            if (nextMode == flagOn) {
                idleTicks = enemies.size();
                nextMode = flagOff;
                int[] anchor = anchors[playerIndex];
                anchors[playerIndex][1] = 0;
                anchor[0] = 0;
                bounds[playerIndex][0] = ((int[]) enemies.elementAt(enemies.size() - 1))[0];
                bounds[playerIndex][1] = ((int[]) enemies.elementAt(enemies.size() - 1))[1];
                lastCells = (int[]) enemies.elementAt(enemies.size() - 1);
            }
            facing2 = moveActor(bounds[playerIndex], anchors[playerIndex], facing2, (byte) 0,
                    speedTable[moveState[playerIndex]])[0];
            updateDetector(1, facing2);
        }
        if (moveFlag == flagOn && mode == 1) {
            moveFlag = flagOff;
            animFrame = 0;
            updateDetector(2, facing2);
        }
        if (moveFlag == flagOn && mode == 7) {
            moveLock = flagOff;
            moveFlag = flagOff;
            animFrame = 0;
            updateDetector(3, facing2);
            // If the target tile has neither bit 32 nor bit 64, the scan runs at the start of the
            // action and stopFlag stops it running again when mode 7 ends.
            if (!hasFlag(tileFlags[cursorX2 - originX][cursorY - originY], 32)
                    && !hasFlag(tileFlags[cursorX2 - originX][cursorY - originY], 64)) {
                applyMove(0, 0, true, 2);
                moveLock = flagOn;
            }
        }
        if (mode == 2) {
            animFrame++;
            if (animFrame >= spriteParams[moveState[playerIndex]][5]) {
                mode = 4;
                moveFlag = flagOn;
                updateDetector(4, facing2);
                animFrame = 0;
            }
        }
        if (mode == 7) {
            animFrame++;
            if (animFrame >= spriteParams[moveState[playerIndex]][3]) {
                animFrame = 0;
                if (moveLock == flagOff) {
                    applyMove(0, 0, true, 2);
                }
                mode = 4;
                moveFlag = flagOn;
            }
        }
        if (mode == 1) {
            animFrame++;
            // For moveState 0 the player's cell moves to the cursor at frame 7, partway through
            // the animation; drawPlayer offsets the sprite by a route table during this mode.
            if (animFrame == 7 && moveState[playerIndex] == 0) {
                bounds[playerIndex][0] = (short) cursorX2;
                bounds[playerIndex][1] = (short) cursorY;
            }
            if (animFrame >= spriteParams[moveState[playerIndex]][2]) {
                animFrame = 0;
                chargeReady = false;
                moves = 0;
                cursorX3 = cursorX2 - originX;
                cursorY2 = cursorY - originY;
                // moves is reset just before scanArea, so the timeLimit check counts only what
                // this one scan adds.
                moves = 0;
                applyMove(0, 0, false, 2);
                if (moves >= timeLimit) {
                    if (GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0) {
                        soundManager.playEffect(3);
                    }
                    chargeReady = true;
                    if (commandCode == 0) {
                        showText(Utils.getTableKey(163), -1, 3000, font2, 50001);
                        // elapsedTime is the timer's start reference, so moving it 20000 ms later
                        // takes 20 seconds off the value tickTimer reports.
                        elapsedTime += 20000L;
                    }
                }
                sortItems();
                if (!paused3) {
                    mode = 2;
                }
                moveFlag = flagOn;
            }
        }
        if (moveFlag == flagOn && mode == 4) {
            moveFlag = flagOff;
            if (lockC == flagOff) {
                lastOrientation = flagOn;
            } else {
                lockC = flagOff;
            }
            updateDetector(4, facing2);
        }
        if (moveFlag == flagOn && mode == 2) {
            animFrame = 0;
            // The follow-up pose has only two facings: facing 2 becomes 0 and facing 3 becomes 1.
            if (facing2 == 2) {
                facing2 = 0;
            } else if (facing2 == 3) {
                facing2 = 1;
            }
            moveFlag = flagOff;
            if (lockC == flagOff) {
                lastOrientation = flagOn;
            } else {
                lockC = flagOff;
            }
            updateDetector(5, facing2);
        }
        // Hand the turn over to the other player
        if (commandCode > 1 && lastOrientation == flagOn && mode == 4) {
            mode = 4;
            updateDetector(4, facing2);
            lastOrientation = flagOff;
            int textIndex = 0;
            if (playerIndex == 0) {
                playerIndex = 1;
                if (commandCode == 3) {
                    textIndex = 3;
                }
            } else {
                playerIndex = 0;
                if (commandCode == 3) {
                    textIndex = 1;
                }
            }
            String text = Utils.getTableKey(labelIds[textIndex]);
            ((Sprite) mainSprite).visible = false;
            // For command 2 the first '#' in the text is replaced by the new player's number, so
            // switching to playerIndex 1 puts "2" there.
            showText(commandCode == 2
                    ? new StringBuffer().append(text.substring(0, text.indexOf(35))).append(playerIndex + 1)
                    .append(text.substring(text.indexOf(35) + 1)).toString() : text, 0, 2000, bigFont, 50001);
            // The sprite sheet "c<moveState+1>.png" is reloaded only when the active player
            // changed since the last load; lastPlayerIndex caches that.
            if (lastPlayerIndex != playerIndex) {
                Image image = Utils.loadImage(new StringBuffer().append(resourcePath).append("c")
                        .append(moveState[playerIndex] + 1).append(".png").toString());
                mainSprite.setFrameImage(image, spriteWidths[moveState[playerIndex]], image.getHeight());
                mainSprite.setOffset(spriteOffsets[moveState[playerIndex]][0], spriteOffsets[moveState[playerIndex]][1]);
                mainSprite.flipMode = 2;
                mainSprite.setFrames(cellData2[moveState[playerIndex]][4][0]);
                lastPlayerIndex = playerIndex;
            }
        }
        // Mode 8 re-enables the sprite that the turn handover deactivated.
        if (moveFlag == flagOn && mode == 8) {
            moveFlag = flagOff;
            updateDetector(7, facing2);
            if (mainSprite != null) {
                ((Sprite) mainSprite).visible = true;
            }
        }
    }

    /**
     * action 0 starts the timer only from the reset state, action 1 resets it and returns 0, and
     * action 2 toggles pause, adding the paused span to elapsedTime on resume. A non-zero seconds
     * sets the base added to the count. Returns 0 while modeFlag is on, elapsedSeconds while
     * running, otherwise the last counter.
     */
    private int tickTimer(int action, int seconds) {
        if (modeFlag == flagOn) {
            return 0;
        }
        if (action == 0 && loopState == 1) {
            elapsedSeconds = 0;
            elapsedTime = System.currentTimeMillis();
            loopState = 0;
        } else {
            if (action == 1) {
                elapsedSeconds = 0;
                elapsedTime = System.currentTimeMillis();
                loopState = 1;
                return 0;
            }
            if (action == 2 && loopState != 2) {
                pauseMillis = System.currentTimeMillis();
                loopState = 2;
            } else if (action == 2 && loopState == 2) {
                elapsedTime += System.currentTimeMillis() - pauseMillis;
                loopState = 0;
            }
        }
        if (seconds != 0) {
            baseSeconds = seconds;
        }
        if (loopState != 2 && loopState != 1) {
            if (autoplay) {
                // The long difference is cast to int before dividing. For example, started 65500
                // ms ago with baseSeconds 10 gives 65 + 10 = 75. Without autoplay, elapsedSeconds
                // keeps its value from the last reset.
                elapsedSeconds = (int) (System.currentTimeMillis() - elapsedTime) / 1000 + baseSeconds;
                counter = elapsedSeconds;
            }
            return elapsedSeconds;
        }
        return counter;
    }

    /**
     * Draws the cursor sprite in halves: variant 2 clips to the top half and returns without
     * animating; other variants clip to the bottom half plus one pixel and then advance the
     * animation.
     */
    private void drawHudSprite(Graphics graphics, int x, int y, byte variant) {
        if (blockedFlag == flagOn) {
            return;
        }
        cursorSprite.setPosition(x, y - baseY2 * 3);
        if (variant == 2) {
            graphics.setClip(x, y - baseY2 * 3, cursorSprite.width, cursorSprite.height >> 1);
        } else {
            graphics.setClip(x, y - baseY2 * 3 + (cursorSprite.height >> 1), cursorSprite.width, (cursorSprite.height >> 1) + 1);
        }
        cursorSprite.paint(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (variant == 2) {
            return;
        }
        // blinkFlags toggles on every call and the frame advances only on calls where it was
        // false, so the cursor animates at half the draw rate.
        if (blinkFlags[cursorA]) {
            blinkFlags[cursorA] = !blinkFlags[cursorA];
            return;
        }
        blinkFlags[cursorA] = !blinkFlags[cursorA];
        // Stops on the last frame unless the fadeFlags entry for this cursor is 1.
        if ((cursorSprite.frame == cursorSprite.getFrameCount() - 1 && speedFlags[blinkTimers[cursorA]] == 1)
            || cursorSprite.frame < cursorSprite.getFrameCount() - 1) {
            cursorSprite.nextFrame();
        }
    }

    /**
     * Positions mainSprite at the cell plus a half-cell offset, then adds per-mode extras: route
     * offsets while moveState 0 acts, and an aux sprite drawn behind or in front. Returns facing2,
     * or 0 when there is no sprite.
     */
    private byte drawPlayer(Graphics graphics, int x, int y) {
        if (mainSprite == null) {
            return 0;
        }
        mainSprite.placeAt(x + halfWidth, y + cellStepY);
        if (mode == 1 && moveState[playerIndex] == 0) {
            // Route row index is animFrame-1 clamped to the table, so frame 0 uses row 0 and
            // frames past the end hold the last row.
            int i = animFrame - 1;
            if (i >= frameOffsets[0].length) {
                i = frameOffsets[0].length - 1;
            }
            if (i < 0) {
                i = 0;
            }
            // routes[0] serves facings 0 and 1 and routes[1] serves 2 and 3; the x offset is
            // mirrored for facings 1 and 3.
            if (facing2 == 1) {
                mainSprite.setPosition(mainSprite.posX - frameOffsets[0][i][0], mainSprite.posY + frameOffsets[0][i][1]);
            } else if (facing2 == 0) {
                mainSprite.setPosition(mainSprite.posX + frameOffsets[0][i][0], mainSprite.posY + frameOffsets[0][i][1]);
            } else if (facing2 == 2) {
                mainSprite.setPosition(mainSprite.posX + frameOffsets[1][i][0], mainSprite.posY + frameOffsets[1][i][1]);
            } else if (facing2 == 3) {
                mainSprite.setPosition(mainSprite.posX - frameOffsets[1][i][0], mainSprite.posY + frameOffsets[1][i][1]);
            }
        } else if (mode == 1 && moveState[playerIndex] == 1) {
            // For moveState 1 the aux sprite is drawn before mainSprite, so it appears behind it.
            // On frames 2–3 in facings 0/1 it shifts 3 px.
            if ((auxSprite.frame == 2 || auxSprite.frame == 3) && (facing2 == 0 || facing2 == 1)) {
                auxSprite.setOffset(3, 0);
            } else {
                auxSprite.setOffset(0, 0);
            }
            if (facing2 == 1) {
                auxSprite.flipMode = 2;
                auxSprite.placeAt(mainSprite.posX + 5, mainSprite.posY + 42);
            } else if (facing2 == 0) {
                auxSprite.flipMode = 0;
                auxSprite.placeAt(mainSprite.posX + spriteWidths[1] - 5, mainSprite.posY + 42);
            } else if (facing2 == 2) {
                auxSprite.flipMode = 0;
                auxSprite.placeAt(mainSprite.posX + spriteWidths[1] - spriteAnchors[auxSprite.frame][0], mainSprite.posY + spriteAnchors[auxSprite.frame][1]);
            } else if (facing2 == 3) {
                auxSprite.flipMode = 2;
                auxSprite.placeAt(mainSprite.posX + spriteAnchors[auxSprite.frame][0], mainSprite.posY + spriteAnchors[auxSprite.frame][1]);
            }
            auxSprite.paint(graphics);
            auxSprite.nextFrame();
        }
        mainSprite.paint(graphics);
        // In mode 8 the aux sprite is drawn after mainSprite, on top, and starts animating only
        // once the main frame reaches 5.
        if (mode == 8 && moveState[playerIndex] == 0) {
            if (facing2 == 0 || facing2 == 2) {
                auxSprite.flipMode = 0;
                auxSprite.setPosition(mainSprite.posX + 22, mainSprite.posY - 8);
            } else if (facing2 == 3 || facing2 == 1) {
                auxSprite.flipMode = 2;
                auxSprite.setPosition(mainSprite.posX - 6, mainSprite.posY - 8);
            }
            auxSprite.paint(graphics);
            if (mainSprite.frame >= 5) {
                auxSprite.nextFrame();
            }
        }
        // Same hold-on-last-frame rule as the cursor, using fadeFlags2 and cursorB.
        if ((mainSprite.frame == mainSprite.getFrameCount() - 1 && stepFlags[blinkTimers[cursorB]] == 1)
            || mainSprite.frame < mainSprite.getFrameCount() - 1) {
            mainSprite.nextFrame();
        }
        return facing2;
    }

    /**
     * Clears every key mask and score together, since updateMenu reads key codes from both; called
     * after a command is used so it does not fire again.
     */
    public static void clearInputFlags() {
        actionMask = 0;
        heldMask = 0;
        keyFlags2 = 0;
        keyState = 0;
        score = 0;
    }

    /**
     * Delegates straight to GameCanvas painting.
     */
    private void paintBase(Graphics graphics) {
        super.paint(graphics);
    }

   /*
    * Runs the game screen: a thread loop calls flushGraphics about every 66 ms, and each paint that
    * follows both advances game state and draws it into the static Graphics g, calling paintBase(g3)
    * at the end of each drawing branch. Each frame takes one branch, in priority order: game over,
    * queued tile updates, the page script, fades, animation and loading screens, the menu, game
    * states 2 and 3, dialogs, the normal board and the countdown. Most state lives in fields shared
    * between paint and helper methods, many of them static, so message and input flags are picked up
    * by whichever frame comes next.
    */
    /**
     * Only stores the text and clears input; a later paint builds the dialog, so no drawing
     * happens here.
     */
    public static void showMessage(String message)
    {
        pendingMessage = message; //Save and reset input
        clearInputFlags();
    }

    private static void showPendingMessage()
    {
        if (pendingMessage != null)
        {
            // The box has four text rows plus 3 px per row and sits 23 px from the top; with a
            // width of 240 it is 215 px wide at x = (240 - 215) / 2 = 12.
            int dialogHeight, dialogWidth, dialogX, dialogY = 23;
            dialogWidth = screenWidth-25;
            dialogHeight = 4 * ((font2 != null) ? font2.lineHeight : font.getHeight()) + (3*4);
            dialogX = (screenWidth - dialogWidth) / 2;

            clearInputFlags();
            dialog = new ScrollableText(pendingMessage,dialogX,dialogY,dialogWidth,dialogHeight,2,2,2,0x1200,font2);
            // Clearing the text stops the same message from becoming a second dialog.
            pendingMessage = null;
            messageState = JAgamecanvas.flagOn; //Redraw the scene behind the new dialog
        }
    }

    public void paint(Graphics g3) {

		//Reset notifications when the last paint is long ago
		if (System.currentTimeMillis() - lastPaintTime > 2000)
		{
			hideNotify();
			showNotify();			
		}
		lastPaintTime = System.currentTimeMillis();
		// flushGraphics raises repaintCount only after serviceRepaints returns, so the very first
		// paint finds both counts at 0 and draws nothing.
		if (repaintCount == lastPaintCount) return;
		lastPaintCount = repaintCount;

		if(cursorIndex3 != getWidth() || hoverIndex != getHeight() || screenChanged == flagOn)
		{
			screenChanged = flagOff;
			cursorIndex3 = getWidth();
			hoverIndex = getHeight();

			//For drawing on the center of the screen
			offsetX = (cursorIndex3 - screenWidth) / 2;
			// Wider canvases center horizontally; a taller canvas centers vertically (height 320
			// gives 30), while a shorter one shifts up by the full difference (height 240 gives
			// -20).
			offsetY = (hoverIndex < screenHeight) ? (hoverIndex - screenHeight) : (hoverIndex - screenHeight) /2;
		}

		// dialog is painted with no null check here, so it must already be set whenever gameOver
		// is flagOn.
		if(resumeFlag == flagOn)
		{
			graphics.setColor(0x4499);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			dialog.paint(graphics);
			paintBase(g3);
			return;
		}

        animFrame2++;
        // animating, the blink phase, toggles every 5 frames, about every 330 ms at the normal
        // frame length.
        if (animFrame2 == 5) {
            animFrame2 = 0;
            animating = (animating == flagOn) ? flagOff : flagOn;
        }
        
        if(!paused4)
        {
            //On tile crush
            if(cursorX3 != -1 && cursorY2 != -1)
            {
                revealTile(cursorX3, cursorY2);
                // Reset to -1 so the reveal runs only once per request.
                cursorX3 = -1; cursorY2 = -1;
            }
            
            //Process queued tile updates, one step group per frame
            if(itemList.size() != 0)
            {
                // j is the group being handled and i is 1 when the first entry is at stage 0,
                // which allows one step forward into the next group.
                int j = ((int[]) itemList.elementAt(0))[2], i = (((int[]) itemList.elementAt(0))[3] == 0) ? 1 : 0;
                for (int k = 0 ; itemList.size() != 0 && k < itemList.size(); )
                {
                    int[] x;
                    // Example: [{g0, stage 0}, {g1, stage 1}] gives j = 0 and i = 1; the first
                    // entry is removed, then the g1 entry moves j to 1 and runs its stage-1 step
                    // in the same frame.
                    if (((x = (int[]) itemList.elementAt(k))[2] > j) && i != 0)
                    {
                        i = 0;
                        j = x[2];
                    } 
                    else if (((x[2] > j) && i == 0) || (itemList.size() == 0))
                        break;

                    int x2 = x[0], y = x[1];
                    // Stage 0 is the last step: it writes the final active tile and drops the
                    // entry.
                    if (x[3] == 0)
                    {
                        tileLayers[tileLayer][x2 + originX][y + originY] = (byte) (8 + tileOffsets[currentTile]);

                        // k is not advanced because the removal shifts the next entry into slot k.
                        itemList.removeElementAt(k);
											if(itemList.size() == 0)
												drawState = flagOff;
                        continue;
                    } 
                    else if (x[3] == 1)
                    {
                        // Stage 1 clears bit 32, which lowers flagCounts[0], or bit 64, which
                        // lowers flagCounts[1] only when commandCode is 2 or 3.
                        if (hasFlag(tileFlags[x2][y], 32))
                        {
                            tileFlags[x2][y] &= ~32;
                            flagCounts[0]--;
                        } 
                        else if (hasFlag(tileFlags[x2][y], 64))
                        {
                            tileFlags[x2][y] &= ~64;
                            if(commandCode == 2 || commandCode == 3)
                                flagCounts[1]--;
                        }

                        tileLayers[tileStep][x2 + originX][y + originY] = (byte) -1;

                        tileLayers[tileLayer][x2 + originX][y + originY] = (byte) (17 + tileOffsets[currentTile]);

                        int k2 = lowNibble(tileFlags[x2][y]);

                        // A positive mine count k2 selects overlay tile k2 - 1 plus the tile
                        // offset; zero or below stores -2.
                        tileLayers[tileStep][x2 + originX][y + originY] = (k2 > 0) ? ((byte) (k2 - 1 + tileOffsets[currentTile])) : (byte) -2;

                        // The entry stays in the list at stage 0, so a later frame finishes it.
                        x[3] = 0;
                        itemList.setElementAt(x, k);
                        k++;
                    }
                }
            }
            
            //Run the frame script
            if(runState == flagOff && modeFlag == flagOn && dialog == null && blockedFlag2 == flagOff && mode == 4 && itemList.size() == 0 && blockedFlag == flagOff)
            {
                // The current page has run and all of its queued input has been used up.
                if((pageIndex == 1) && (inputQueue == null || inputQueue.size() == 0))
                {

										// A value of -2 or lower ends the script: pages are
										// released, the slot is marked done and settings are saved
										// before the specific action below.
										if(menuSelection <= -2)
										{
												backImage = null;

												int k;

												//Release pages (heap space is limited)
												for(k = 0; k < pageLists.length; k++)
												{
													spriteLists[k] = null;
													pageLists[k] = null;
												}

												spriteLists = null;
												pageLists = null;
												inputQueue = null;
												slotStates[commandCode] = flagOff;
						
												//Write new settings
												Utils.openStore("MS_Settings");
												// Values are joined as decimal text with no
												// separators, in this order: defaultMode,
												// settingVolume, language, four slot states,
												// inputMode.
												Utils.saveString("" + defaultMode + "" + settingVolume
								+ "" + menu.language + "" + slotStates[0]
								+ "" + slotStates[1] + "" + slotStates[2] + "" + slotStates[3] + "" + inputMode);
												Utils.closeStore();
												System.gc();
										}

                    // -2 only turns the script off, then falls through to the reset and maxPage++;
                    // the released pages are not read again.
                    if(menuSelection == -2)
                    {
                        modeFlag = flagOff;
                    }
										else if(menuSelection == -3)
										{
												modeFlag = flagOff;
                        startFadeReset();
                        setBonusMode(commandCode, false, (byte) 0, bonusMode);
                        return;
										}
										else if(menuSelection == -4)
										{
												startFadeReset();
												clearImages();
												if(bonusIcon != null)
													bonusIcon = null;
												finishTurn();
												releaseImages();
												return;
										}

										// Any other value moves on to the next page and resets
										// score and input.
										clearInputFlags();
										score = 0;
										actionMask = 0;
                    pageIndex = (byte) 0;
                    maxPage++;
                }

                if(pageIndex == 0 && modeFlag == flagOn)
                {
                    // Tokens are read in order: strings longer than one character are message ids,
                    // and letters are commands, some of which take the following one or two tokens
                    // as arguments; unknown single letters are ignored.
                    Vector menuItems = pageLists[maxPage];
                    int j;
                    for(j = 0; j < menuItems.size(); j++)
                    {
                        String thisItem = (String) menuItems.elementAt(j);
                        if(thisItem.length() > 1)
                        {
                            pendingMessage = Utils.getTableKey(Integer.parseInt(thisItem));
                            // The dialog is built at once, within the same frame.
                            showPendingMessage();
                        }
                        else if(thisItem.equals("I"))
                        {
                            j++;
                            backImage = Utils.loadImage(resourcePath + (String) menuItems.elementAt(j) + ".png");
                        }
                        else if(thisItem.equals("G"))
						{
                            j++;
                            coinCount = Integer.parseInt((String) menuItems.elementAt(j));
                        }
                        else if(thisItem.equals("L"))
                        {
                            j++;
                            // L and P read x and then y from the next two tokens and add the
                            // origin, turning board coordinates into map coordinates.
                            markTile((Integer.parseInt((String) menuItems.elementAt(j)) + originX), (Integer.parseInt((String) menuItems.elementAt(++j)) + originY));
						}
                        else if(thisItem.equals("P"))
                        {
                            j++;
                            cursorPos[0] = Integer.parseInt((String) menuItems.elementAt(j)) + originX;
                            cursorPos[1] = Integer.parseInt((String) menuItems.elementAt(++j)) + originY;
                            updateView(cursorPos[0], cursorPos[1]);
                        }
                        else if(thisItem.equals("S"))
                        {
                            resetShop();
                        }
                        else if(thisItem.equals("C")) //Position cursor on center
                        {
                            // Centers on the whole map size rather than on the board.
                            cursorPos[0] = mapWidth/2;
                            cursorPos[1] = mapHeight/2;
                            updateView(mapWidth/2, mapHeight/2);
						}
						else if(thisItem.equals("F")) //Go to the first tile without bit 16 or 128 that has no bit-16 neighbour
						{
							boolean found = false;
							// The 3x3 neighbourhood includes the tile itself and is kept inside
							// tileFlags; the first qualifying tile in column-major order is
							// chosen.
							for(int x1 = 0; !found && x1 < boardWidth; x1++)
							{
								for(int y1 = 0; !found && y1 < boardHeight; y1++)
								{
									if(!hasFlag(tileFlags[x1][y1], 16) && !hasFlag(tileFlags[x1][y1], 128))
									{
										int neighbourCount = 0;
										for(int x2 = x1 - 1; x2 <= x1 + 1; x2++)
										{
											for(int y2 = y1 - 1; y2 <= y1 + 1; y2++)
											{
												if(x2 >= 0 && x2 < tileFlags.length && y2 >= 0 && y2 < tileFlags[0].length && hasFlag(tileFlags[x2][y2], 16))
														neighbourCount++;
											}
										}

										if(neighbourCount == 0)
										{
											cursorPos[0] = (x1 + originX);
											cursorPos[1] = (y1 + originY);
											updateView(cursorPos[0], cursorPos[1]);
											found = true;
										}
									}
								}
							}
						}
                        else if(thisItem.equals("M")) //Go to the first bit-16 tile that has a bit-128 neighbour
                        {
													boolean found = false;
													// The neighbourhood includes the tile itself, so a
													// tile holding both bits 16 and 128 is chosen
													// immediately.
													for(int x1 = 0; !found && x1 < boardWidth; x1++)
													{
														for(int y1 = 0; !found && y1 < boardHeight; y1++)
														{
															for(int x2 = x1 - 1; !found && x2 <= x1 + 1; x2++)
															{
																for(int y2 = y1 - 1; !found && y2 <= y1 + 1; y2++)
																{
                                    if(x2 >= 0 && x2 < tileFlags.length && y2 >= 0 && y2 < tileFlags[0].length && hasFlag(tileFlags[x1][y1], 16) && hasFlag(tileFlags[x2][y2], 128))
                                    {
                                        cursorPos[0] = x1 + originX;
                                        cursorPos[1] = y1 + originY;
                                        updateView(cursorPos[0], cursorPos[1]);
                                        found = true;
                                    }
                                }
                            }
                        }
                            }
                        }
                    }
					
                    //Load the command ID
                    Vector commands = spriteLists[maxPage];
                    // The first command element becomes menuSelection; for example {"-1", "AB"}
                    // sets -1 and queues 'A' and 'B' as input.
                    menuSelection = Integer.parseInt((String) commands.elementAt(0));

                    //Use inputQueue
                        if(inputQueue == null)
                            inputQueue = new Vector();
                        else
                            inputQueue.removeAllElements();
                        // Values of -2 or lower are end actions, which handle the queue when it
                        // empties, so no input is queued for them.
                        if(menuSelection > -2 && commands.size() > 1)
                        {
                            String someCharacters = (String) commands.elementAt(1);
                            for(int i = 0; i < someCharacters.length(); i++)
                                inputQueue.addElement(new Character(someCharacters.charAt(i)));
                        }

                    pageIndex = (byte) 1;
                }
            }
            
            //Fade
            if(fadeState == 2 || fadeState == 4)
            {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawFade(graphics);
                paintBase(g3);
                if (pendingMessage != null)
                    showPendingMessage();
                return;
            }
            
            //Animation routine
            if(animThread != null && !animThread.finished)
            {
                graphics.setColor(0); //Black
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
				if (dialog == null)
					drawCursor(graphics, screenHeight - font2.lineHeight - 2);
                paintBase(g3);
                return;
            }
            
            // While loading in state 3 nothing is drawn and paintBase is not called.
            if(runState == flagOn && gameState != 3)
            {
                graphics.setColor(0); //Black
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
				drawProgressBar(graphics, flagOn);
                paintBase(g3);
                return;
            }
					else if(runState == flagOn && gameState == 3)
						return;
            
            //Menu state
            if(gameState == 1)
            {
                // The menu is created on first use, after releasing images and clearing the whole
                // canvas.
                if(menu == null) {
				    releaseImages();
					graphics.setColor(0); //Black
					graphics.fillRect(0, 0, cursorIndex3, hoverIndex);
					menu = new GameMenu(this, resourcePath, currentLevelName, "int.png", null);
                }
                menu.render(graphics, screenWidth, screenHeight);
								if(fadeState != 0)
                    drawFade(graphics);
                score = 0;
                paintBase(g3);
                // The menu gets actionMask because consumeKeyBits has not run yet in this frame.
                menu.handleKey(actionMask);
                return;
            }

            keyState = consumeKeyBits();
            if(gameState == 2)
            {
                drawFrame(graphics);
                if (fadeState != 0)
					drawFade(graphics);
                paintBase(g3);
                if(actionFlag == flagOn && fadeState == 0)
                    drawMenuState(graphics);
                return;
            }

            if(gameState == 3)
            {
                handleInput2();
                drawShop(graphics);
                if (fadeState == 1)
                    drawFade(graphics);
                paintBase(g3);
                return;
            }

            // The background is cleared unless a script is running with a dialog open outside
            // state 4.
            if(((modeFlag == flagOff && dialog == null) || (modeFlag == flagOn && (gameState == 4 || dialog == null))))
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            if(modeFlag == flagOn && pageIndex == 1 && blockedFlag == flagOn)
            {
                graphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
                paintScene(graphics);
                drawEffects(graphics);
				String tempString = Utils.getTableKey(181);
				int temp = screenHeight - font2.lineHeight;
                // Message 181 is centered both horizontally and vertically within the play area.
                font2.drawString(graphics, tempString, ((screenWidth - font2.stringWidth(tempString))) >> 1, temp >> 1);
				drawHud(graphics);
                paintBase(g3);
                updateMenu();
                return;
            }

            if (pendingMessage != null)
                showPendingMessage();

            if(dialog != null) {
                // The scene behind a new dialog is drawn only once, on the first frame after
                // messageState is set.
                if (messageState == flagOn) {
                    graphics.setColor(0); //Black
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    paintScene(graphics);
                    drawHud(graphics);
                    if (fadeState != 0) {
                        if (cursorIndex == cellData.length - 1) cursorIndex--;
                        drawFade(graphics);
                    }
                    messageState = flagOff;
                }

                // While paint returns false the dialog stays open and receives the frame's keys.
                if (!dialog.paint(graphics)) {
                    dialog.handleInput(keyState);
                    paintBase(g3);
                    return;
                }
                // Once the dialog reports it is finished, it is disposed and input is cleared, so
                // the closing key does not carry into the game.
                pendingMessage = null;
                if (dialog != null) dialog.dispose();
                dialog = null;
                clearInputFlags();
                score = 0;
                actionMask = 0;
                return;
            }

            // Input runs through the script handler while a script is active, otherwise through
            // handleInput when autoAdvance is on.
            if((dialog == null && endFlag == flagOff) || blockedFlag == flagOn)
            {
                if(modeFlag == flagOn)
                    updateMenu();
                else if(autoAdvance == flagOn)
                    handleInput();
            }


            if(actionPressed == flagOn || aimY == flagOn)
            {
                if(actionPressed == flagOn)
                {
                    // B ends the turn and A reloads; both first start a fade, and the chosen
                    // action runs once the fade-out is over.
                    if((keyState & GameCanvas.GAME_B_PRESSED) != 0 && !isFading())
                    {
						graphics.setClip(0, 0, screenWidth, screenHeight);
                        startFadeReset();
                        needsSave = flagOn;
                    }
					else if((keyState & GameCanvas.GAME_A_PRESSED) != 0 && !isFading())
                    {
						graphics.setClip(0, 0, screenWidth, screenHeight);
                        startFadeReset();
                        needsSave = 2;
                    }
                }
                else
                {
                    if((keyState & GameCanvas.FIRE_PRESSED) != 0 && !isFading())
                    {
						graphics.setClip(0, 0, screenWidth, screenHeight);
                        startFadeReset();
                        needsSave = flagOn;
                    }
                }
                // This check runs every frame, so the action starts on the first frame after the
                // fade-out ends.
                if(needsSave == flagOn && !isFadingOut())
                {
                    needsSave = flagOff;
                    finishTurn();
                }
				else if(needsSave == 2 && !isFadingOut())
				{
					needsSave = flagOff;
					startLoading(flagOn);
					return;
				}
            }

            // Held bits stay set while a message is pending, so a later frame can still act on
            // them.
            if (pendingMessage == null)
            {
                actionMask &= ~heldMask;
                heldMask = 0;
            }
            if(commandCode == 0 && endFlag == flagOn)
                drawRunScreen(graphics);
			else
			{
				if(autoAdvance == flagOn)
				{
						graphics.setClip(offsetX, offsetY, screenWidth, screenHeight); 
            paintScene(graphics);
            drawEffects(graphics);
				}
				else
				{
						graphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
						paintBoard(graphics);
				}

				drawHud(graphics);
			}

            // This uses the same box as showPendingMessage, but pendingMessage is kept until the
            // dialog branch clears it on close.
            if (pendingMessage != null && endFlag == flagOff && dialog == null)
            {
                int dialogWidth, dialogX, dialogY = 23;
                dialogWidth = screenWidth-25;
                int rows = 4;
                int dialogHeight = rows * ((font2 != null) ? font2.lineHeight : font.getHeight()) + (3 * rows);
                dialogX = (screenWidth - dialogWidth) / 2;
                dialog = new ScrollableText(pendingMessage,dialogX,dialogY, dialogWidth, dialogHeight,2,2,2,4608, font2);
            }

            if(dialog == null)
                drawText(graphics);

		    //Show countdown and handle it if > -1
			if(fadeState == 1 || fadeState == 3)
			{
				graphics.setClip(0, 0, screenWidth, screenHeight);
                if(countdownSeconds != -1 && cellData != null)
                    cursorIndex = (byte) (cellData.length - 2);
                drawFade(graphics);

                if(countdownSeconds != -1)
                {
                    // 4 is a start value: the countdown shows 3 and timing begins now.
                    if(countdownSeconds == 4)
                    {
                        countdownSeconds = 3;
                        lastTickTime = System.currentTimeMillis();
                    }

                    if(countdownSeconds > 0)
                    {
                        long currentTimeMillis = System.currentTimeMillis();
                        BitmapFont tempFont = null;

                        // Within each second nothing is drawn for the first 120 ms, then smallFont
                        // up to 179 ms, font2 up to 239 ms and bigFont after that; for example,
                        // 200 ms after a tick draws with font2.
                        if (currentTimeMillis - lastTickTime >= 1000) //Next second
                        {
                            lastTickTime = currentTimeMillis;
                            countdownSeconds--;
                        }
                        else if (currentTimeMillis - lastTickTime >= 240)
                            tempFont = bigFont;
						else if (currentTimeMillis - lastTickTime >= 180)
							tempFont = font2;
						else if (currentTimeMillis - lastTickTime >= 120)
							tempFont = smallFont;
						
						if (tempFont != null)
						{
                            tempFont.drawString(graphics, "" + countdownSeconds,(screenWidth - tempFont.stringWidth("" + countdownSeconds)) >> 1, (screenHeight - tempFont.lineHeight) >> 1);
                        }
                    }
                    else if(countdownSeconds == 0)
                    {
                        long currentTimeMillis = System.currentTimeMillis();
                        BitmapFont tempFont = bigFont;
						// Message 165 stays for 1500 ms and switches font every 250 ms, with font2
						// in even slots; the count then drops to -1 and the countdown stops.
						if ((currentTimeMillis - lastTickTime) >= 1500)
						{
							countdownSeconds--;
						}
                        else if ((((currentTimeMillis - lastTickTime)  / 250) % 2 ) == 0)
                        {
                            tempFont = font2;
                        }

						tempFont.drawString(graphics, Utils.getTableKey(165), (screenWidth - tempFont.stringWidth(Utils.getTableKey(165))) >> 1, (screenHeight - tempFont.lineHeight) >> 1);
                    }
                }
            }

            // B while fully idle (no fade, script, end screen, block or mute) calls
            // setActive(true).
            if((keyState & GameCanvas.GAME_B_PRESSED) != 0 && fadeState == 0 && modeFlag == flagOff && endFlag == flagOff && blockedFlag2 == flagOff && muted == flagOff)
                                {
                                    this.setActive(true);
                                }

            paintBase(g3);
        }

    }

    /**
     * The field is cleared so repeated calls do nothing.
     */
    public static void releaseAudio()
    {
        if(soundManager != null)
        {
            soundManager.stopMusic();
            soundManager.stopPlayer();
            soundManager = null;
        }
    }

    public void flushGraphics() {
        // serviceRepaints blocks until paint returns; repaintCount then rises, which lets the next
        // paint draw.
        repaint(0, 0, getWidth(), getHeight());
        serviceRepaints();
        repaintCount++;

    }

    /**
     * Only gameThread drives frames: each pass flushes once, then yields until frameDelay has
     * passed since the frame started.
     */
    public void run() {
        while (running)
        {
            if (!paused4)
            {
                if (Thread.currentThread() == gameThread) {
                    frameStartTime = System.currentTimeMillis();
                    this.flushGraphics();
                    while (System.currentTimeMillis() - frameStartTime < frameDelay) {
                        Thread.yield();
                    }
					
					// The sound is set up on the game thread between frames when paused2 requests
					// it.
					if(paused2)
					{
						initSound();
						paused2 = false;
					}		
                }
            }
        }
        // On exit with paused set, the platform is asked to open the GMG-URL application property
        // before shutdown.
        if(paused)
		{
            try
            {
                //Open the GMG-URL page
				mainMidlet.platformRequest(mainMidlet.getAppProperty("GMG-URL"));
				Thread.yield();
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
		}
		// After the loop the thread reference is cleared, a collection is run and the MIDlet
		// reports itself destroyed.
		gameThread = null;

		JAmain.Systemgc();
		mainMidlet.notifyDestroyed();		
	}

   /*
    * Implements the Minesweeper playing field for one or two players, and loads the level resource
    * that supplies its tile graphics and animations. handleCellAction takes a press at map
    * coordinates and decides whether to refuse it, queue it or run it, then hands it to applyMove.
    * applyMove cycles flags, opens cells, flood-fills empty areas and moves a mine away from the very
    * first opened cell. Two views of each cell are kept in step: bit flags in tileFlags, indexed
    * relative to originX/originY, and the tile numbers in tileLayers, indexed by absolute map
    * coordinates. loadLevel must run before either method, because it builds tileLayers, tileOffsets
    * and currentTile.
    */
 // mode 1 queues the move, mode 2 executes the queued move, mode 0 executes at once
 private boolean applyMove(int cursorX2, int cursorY, boolean markState, int mode)
 {
  // Returns true when a move was queued or applied, and false when it was refused. Parameters
  // shadow the fields of the same name, so the fields are reached only through this.
  this.marking = markState;
  if(tileFlags==null){return false;}
  // An opened cell (bit 0x80) is not opened again unless this call executes a queued move.
  if(!markState && mode != 2 && hasFlag(tileFlags[cursorX2 - originX][cursorY - originY], 128) && lowNibble(tileFlags[cursorX2 - originX][cursorY - originY]) >= 0){return false;}

  if(mode==1)
  {
   // Queuing a flag press requires a covered tile (11) or, with commandCode at most 1, overlay 12
   // or 16. With commandCode above 1, a player may queue only on their own flag (12 +
   // playerIndex), which also sets lockC.
   if(markState){if(tileLayers[tileLayer][cursorX2][cursorY] != 11 + tileOffsets[currentTile] && (commandCode > 1 || tileLayers[tileStep][cursorX2][cursorY] != 12 + tileOffsets[currentTile]) && (commandCode > 1 || tileLayers[tileStep][cursorX2][cursorY] != 16 + tileOffsets[currentTile])){if(commandCode > 1 && tileLayers[tileStep][cursorX2][cursorY] == 12 + playerIndex + tileOffsets[currentTile]){lockC=flagOn;}else{return false;}}}
   pendingMove = true;tickTimer(2,0);
   this.cursorX2=cursorX2;this.cursorY=cursorY;
   lastMarked=markState;
   return true;
  }
  else if(mode==2)
  {
   if(!pendingMove){return false;}
   tickTimer(2,0);
   // Restores the queued move and falls through to the same code that mode 0 runs.
   cursorX2=this.cursorX2;cursorY=this.cursorY;markState=lastMarked;pendingMove=false;
  }
  if(markState)
  {
   // Tile numbers are relative to tileOffsets[currentTile]. For example, with offset 40 a covered
   // cell is 51; player 1's flag sets the active layer to 57 and the overlay to 53.
   if(tileLayers[tileLayer][cursorX2][cursorY] == 11 + tileOffsets[currentTile])
   {
    // place a flag
    if(muted==flagOff){ if(GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0 ){soundManager.playEffect(2);} }
    // The sound has already played, but no flag is placed beyond the mine count.
    if (flagCounts[0] + flagCounts[1] >= mineCount){return false;}

    flagCounts[playerIndex]++;
    tileLayers[tileLayer][cursorX2][cursorY] = (byte) (17 + tileOffsets[currentTile]);
    tileLayers[tileStep][cursorX2][cursorY] = (byte) (12  + playerIndex + tileOffsets[currentTile] );
    if(playerIndex==0){tileFlags[cursorX2 - originX][cursorY - originY] |= 0x20;}else{tileFlags[cursorX2 - originX][cursorY - originY] |= 0x40;}
    return true;
   }

   // With commandCode at most 1, a press cycles the cell: flag, then overlay 16 (no longer counted
   // in flagCounts), then covered again.
   if(commandCode <= 1 && tileLayers[tileStep][cursorX2][cursorY] == 12 + tileOffsets[currentTile])
   {
    // remove the flag
    if(muted==flagOff){ if(GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0 ){soundManager.playEffect(2);} }
    flagCounts[playerIndex]--;
    tileLayers[tileStep][cursorX2][cursorY] = (byte) (16  + tileOffsets[currentTile] );
    tileFlags[cursorX2 - originX][cursorY - originY] &= ~0x20;
    tileFlags[cursorX2 - originX][cursorY - originY] |= 0x40;
    return true;
   }
   if(commandCode <= 1 && tileLayers[tileStep][cursorX2][cursorY] == 16  + tileOffsets[currentTile])
   {
    // The third step clears the overlay to -1 and restores the covered tile. Both flag bits
    // survive only when commandCode is 3.
    tileLayers[tileStep][cursorX2][cursorY] = -1;
    tileLayers[tileLayer][cursorX2][cursorY] = (byte) (11 + tileOffsets[currentTile]);
    if(playerIndex==0){tileFlags[cursorX2 - originX][cursorY - originY] &= ~0x20;}else{tileFlags[cursorX2 - originX][cursorY - originY] &= ~0x40;}
    if(commandCode != 3)
    {
     tileFlags[cursorX2 - originX][cursorY - originY] &= ~0x20;
     tileFlags[cursorX2 - originX][cursorY - originY] &= ~0x40;
    }
    return true;
   }

   // With commandCode above 1, a player can remove only their own flag, in one step.
   if(commandCode > 1 && tileLayers[tileStep][cursorX2][cursorY] == 12  + playerIndex + tileOffsets[currentTile])
   {
    if(muted==flagOff){ if(GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0){soundManager.playEffect(2);} }
    flagCounts[playerIndex]--;
    tileLayers[tileLayer][cursorX2][cursorY] = (byte) (11 + tileOffsets[currentTile]);
    tileLayers[tileStep][cursorX2][cursorY] = -1;
    if(playerIndex==0){tileFlags[cursorX2 - originX][cursorY - originY] &= ~0x20;}else{tileFlags[cursorX2 - originX][cursorY - originY] &= ~0x40;}
    lockC=flagOn;
    return true;
   }
   return false;
  }

  else
  {
   // click the given cells

   if(hasFlag(tileFlags[cursorX2 - originX][cursorY - originY], 16))
   {
    // countFlags counts opened cells, so a nonzero value means this is not the first open and the
    // mine really is hit.
    if (markedCount!=0)
    {
     // In mode 0, a remaining bonus is spent on the mine cell through markTile, and the click
     // origin is reset.
     if(commandCode == 0 && itemCounts[1]>0)
     {
      itemCounts[1]--;
      markTile(cursorX2,cursorY);
      cursorX3=-1;cursorY2=-1;
      showText(Utils.getTableKey(83), -1, 3000, font2, 50001);
      return true;
     }
     // Otherwise the hit is only recorded and the game is paused; the cell stays unopened.
     pendingX=cursorX2;pendingY=cursorY;
     paused3=true;
     hoverState=flagOff;barStep=0;
     inputX=flagOff;
     return true;
    }
    // the first click never hits a mine: move it to another free cell
    int dist = Math.abs( random.nextInt() % ((boardWidth * boardHeight) - mineCount) );

      endFor2D:
      for(int tileY = 0; tileY < boardWidth; tileY++)
      {
       for(int tileX = 0; tileX < boardHeight; tileX++)
        {
         // Only cells without a mine count down. The clicked cell still carries its mine here, so
         // the target is always a different free cell and the mine total is unchanged.
         if(!hasFlag(tileFlags[tileY][tileX], 16))
         {
          dist--;
         }
         if(dist < 0)
         {
          tileFlags[cursorX2 - originX][cursorY - originY] = (byte) (tileFlags[cursorX2 - originX][cursorY - originY] & ~0x10 );
          tileFlags[tileY][tileX] = (byte) (tileFlags[tileY][tileX] | 0x10 );
          break endFor2D;
         }
       }
      }
    }

    // Counts mines in the 3x3 block, clipped at the grid edges. The centre never holds a mine
    // here: a first-click mine has been moved, and a later one returned above.
    int countbombs = 0;
    for(int tileX2 = cursorX2 - 1 - originX; tileX2 <= cursorX2 + 1 - originX; tileX2++)
    {
     for(int tileY2 = cursorY - 1 - originY; tileY2 <= cursorY + 1 - originY; tileY2++)
     {
      if(tileX2 >= 0 && tileX2 < tileFlags.length && tileY2 >= 0 && tileY2 < tileFlags[0].length && hasFlag( tileFlags[tileX2][tileY2], 16))
      {
       countbombs++;
      }
     }
    }

   // The opened bit is set before any recursion, so the flood fill never revisits this cell.
   moves++;
   // mark this with it's number of mines
   tileFlags[cursorX2 - originX][cursorY - originY] = withLowNibble(tileFlags[cursorX2 - originX][cursorY - originY] , countbombs);
   tileFlags[cursorX2 - originX][cursorY - originY] = (byte) (tileFlags[cursorX2 - originX][cursorY - originY] | 0x80 );
   markedCount++;

   if(countbombs==0)
   {
    // open the empty neighbourhood
    for(int tileX2 = cursorX2 - 1 - originX; tileX2 <= cursorX2 + 1 - originX; tileX2++)
    {
     for(int tileY2 = cursorY - 1 - originY; tileY2 <= cursorY + 1 - originY; tileY2++)
     {
      if(tileX2 >= 0 && tileX2 < tileFlags.length && tileY2 >= 0 && tileY2 < tileFlags[0].length)
      {
       if(!hasFlag( tileFlags[tileX2][tileY2], 16) && !hasFlag( tileFlags[tileX2][tileY2], 128))
       {
        // Each newly reached neighbour is queued with its squared distance to the click origin,
        // passed through Messages.sqrt. For example, origin (3,4) and cell (4,5) pass 2.
        itemList.addElement(new int[]{tileX2,tileY2,Utils.isqrt((tileX2-cursorX3)*(tileX2-cursorX3)+(tileY2-cursorY2)*(tileY2-cursorY2)),1});
        applyMove( tileX2+originX, tileY2+originY, false,0);
       }
      }
     }
    }
   }
   return true;
  }
 }

 /**
  * Entry point for a press: add true places or cycles a flag, and false opens a cell. Returns
  * whether applyMove accepted it.
  */
 private boolean handleCellAction(int cursorX2, int cursorY, boolean add)
 {
  // A cell flagged by either player cannot be opened.
  if( !add && ( hasFlag(tileFlags[cursorX2 - originX][cursorY - originY], 32) || hasFlag(tileFlags[cursorX2 - originX][cursorY - originY], 64) ) )
  {
   return false;
  }

  // When every flag is placed, only presses on an already flagged cell (to remove it) pass; others
  // show message 137 for two seconds.
  if(add && flagCounts[0] + flagCounts[1] == mineCount && !hasFlag( tileFlags[cursorX2 - originX][cursorY - originY], 32)&&!hasFlag( tileFlags[cursorX2-originX][cursorY-originY],64))
  {
   showText(Utils.getTableKey(137), -1, 2000, font2, 0);
   return false;
  }

  playerState = (add) ? flagOn : flagOff;
  boolean moved;
  // With autoAdvance on, the move is only queued, and buildPath routes the player from bounds to
  // the target. For flags, the route ends one row above the cell.
  if( autoAdvance == flagOn)
  {
   moved = applyMove(cursorX2, cursorY, add,1);
  }

  else
  {
   // instantly move there
   if(!add)
   {cursorX3 = cursorX2 - originX;
    cursorY2 = cursorY - originY;
   }
   moved = applyMove(cursorX2, cursorY, add,0);
   sortItems();
  }

  if(moved && autoAdvance == flagOn)
  {
   buildPath( bounds[playerIndex][0], bounds[playerIndex][1], cursorX2, ( add ? (cursorY-1) : cursorY ), (add ? flagOn : flagOff));
  }

  return moved;
 }

private void loadMap(String levelName)
{
  // Drops the previous level's images before reading, then releaseImages.
  if(images != null)
  {
   for(int i = 0; i < images.length; ++i)
   {
    images[i] = null;
   }
  }
  images = null;
  releaseImages();

  Vector frameLists = new Vector(3);
  Vector frameParams = new Vector(3);
  int currentTag = 0;
  Vector tagContents = null;

 try
  {
   // read tile data from file
  InputStream dataInput;

  dataInput = this.getClass().getResourceAsStream( resourcePath + levelName);
  // The first two bytes give the map layer count and the image layer count.
  final int numLayers = dataInput.read();
  layerCount = dataInput.read();
  layerNames = new String[layerCount];
  tileOffsets = new int[layerCount];
  frameLengths = new int[layerCount];
  frameHeights = new int[layerCount];

  for(int layerIndex=0;layerIndex<layerCount;layerIndex++)
   {
    // read layer names
    byte[] b = new byte[dataInput.read() ] ;
    dataInput.read(b);
    String tempName = new String(b);
    layerNames[layerIndex] = tempName;
    frameLengths[layerIndex] = dataInput.read();
    tileOffsets[layerIndex] = dataInput.read();
    int frameData = dataInput.read();
	// tagged animation records, terminated by 'E'
	while((char)frameData != 'E')
	{
	 // A record's leading byte is its frame number relative to the layer's tile offset.
	 int layerCounter2 = frameData;
     // Tag 'A' starts a new animation group only when its index is not below the number of groups
     // so far. Later 'R' tags append to the most recently created group.
     if(((char) (frameData = dataInput.read())) == 'A')
	 {
      int currentAnimCount = dataInput.read();
       if(currentAnimCount >= frameLists.size())
       {
          currentTag = currentAnimCount;
          tagContents = new Vector();
          frameLists.addElement(tagContents);
          frameParams.addElement(new int[2]);
       }
       frameData = dataInput.read();
     }
	 if((char)frameData == 'S')
			{
				int animSpeed = dataInput.read();
				// A speed byte of 255 is stored as -1, meaning the group gets no timer.
				if(animSpeed == 255)
				{
					animSpeed = -1;
				}
				((int[])frameParams.elementAt(currentTag))[0] = animSpeed;
				frameData = dataInput.read();
			}
				if((char)frameData == 'F')
				{
					((int[])frameParams.elementAt(currentTag))[1] = dataInput.read();
					frameData = dataInput.read();
				}
		if((char)frameData == 'R')
		{
						int repeat = dataInput.read();
						for(int i=0;i<repeat;i++)
						{
							tagContents.addElement(new Integer(tileOffsets[layerIndex] + layerCounter2));
						}
						frameData = dataInput.read();
					}
			}

		}

		// Each size is two bytes, computed as low + high * 255. For example, bytes 10 and 1 give
		// 265.
		mapWidth = dataInput.read() + (dataInput.read() * 255);
		mapHeight = dataInput.read() + (dataInput.read() * 255);
		// Computed in 16.16 fixed point; roughly (max - 1) * cellWidth2 / 2. For example, max 10
		// and cellWidth2 40 give 11796480 / 65535 = 180.
		mapCells = ((Math.max(mapWidth, mapHeight) << 16) / 2 * cellWidth2 - (cellWidth2 << 16) / 2) / 65535;

		dataInput.read();
		tileLayers = new byte[numLayers][mapWidth][mapHeight];
		for(int layerCounter1 = 0; layerCounter1 < numLayers; ++layerCounter1)
		{
			for(int y = 0; y < mapHeight; ++y)
			{
				for(int x = 0; x < mapWidth; ++x)
				{
					// Stored row by row, with y in the outer loop, but indexed [x][y].
					tileLayers[layerCounter1][x][y] = (byte) dataInput.read();
				}
			}
			// skip the layer trailer
			dataInput.read();
			dataInput.read();
			dataInput.read();
			dataInput.read();
			dataInput.read();
		}
		dataInput.close();
		JAmain.Systemgc();
	}
	catch(Exception e)
	{
		// Any read failure leaves a 1x1x1 map.
		tileLayers = new byte[1][1][1];
	}
	if(images == null)
	{
		images = new Image[layerCount];
		for(int i=0;i<images.length;i++)
		{
			// The "tiles-num" layer becomes currentTile, whose offset is the base of every cell
			// tile number used by applyMove.
			if(layerNames[i].startsWith("tiles-num"))
			{
				currentTile = i;
			}
			// For example, bonusKind 0 and layer "tiles-num" load resourcePath +
			// "0/tiles-num.png".
			images[i] = Utils.loadImage(resourcePath + bonusKind + "/" + layerNames[i] + ".png");
			frameHeights[i] = images[i].getHeight();
		}
	}
	// animFrames[i] holds group i's frame list; animMin[i] holds its speed and its random-start
	// flag from tag 'F'.
	animFrames = new int[frameLists.size()][1];
	animMin = new int[frameParams.size()][2];
	for(int i=0;i<animFrames.length;i++)
	{
		animMin[i][0] = ((int[])frameParams.elementAt(i))[0];
		animMin[i][1] = ((int[])frameParams.elementAt(i))[1];
		animFrames[i] = new int[((Vector)frameLists.elementAt(i)).size()];
		for(int j=0;j<animFrames[i].length;j++)
		{
			animFrames[i][j] = ((Integer)((Vector)frameLists.elementAt(i)).elementAt(j)).intValue();
		}
	}
	// collect every animated tile of the first two layers
	Vector tiles = new Vector();
	// Only layers 0 and 1 are scanned. A cell is animated when its value equals the first frame of
	// a group.
	for(int layer=0;layer<2;layer++)
	{
		for(int x=0;x<mapWidth;x++)
		{
			for(int y=0;y<mapHeight;y++)
			{
				byte data = tileLayers[layer][x][y];
				for(int i=0;i<animFrames.length;i++)
				{
					if(data == animFrames[i][0])
					{
						int[] tile = new int[6];

						tile[0] = i;
						tile[1] = layer;
						tile[2] = x;
						tile[3] = y;
						// Each record holds group, layer, x, y, a start frame (random when F is 1)
						// and a timer equal to speed plus 0..19, or -1 when there is no speed.
						tile[4] = (animMin[i][1] == 1) ? Math.abs(random.nextInt() % animFrames[i].length) : 0;
						tile[5] = (animMin[i][0] != -1) ? animMin[i][0] + Math.abs(random.nextInt() % 20) : -1;
						tiles.addElement(tile);
					}
				}
			}
		}
	}
	animTable = new int[tiles.size()][6];
	for(int i=0;i<animTable.length;i++)
	{
		int[] copyTile = (int[])tiles.elementAt(i);
		System.arraycopy(copyTile,0,animTable[i],0,6);
	}
	tiles.removeAllElements();
	tiles.trimToSize();
	// The temporary vectors are emptied and trimmed before the final Systemgc call.
	for(int i=0;i<frameLists.size();i++)
	{
		((Vector)frameLists.elementAt(i)).removeAllElements();
		frameLists.setElementAt(null,i);
	}
	frameLists.removeAllElements();
	frameLists.trimToSize();
	frameParams.removeAllElements();
	frameParams.trimToSize();
	JAmain.Systemgc();
 }

   /*
    * Draws the in-game HUD, the explosion animation and the run-summary screen on a game canvas, and
    * fills the tile layers from saved level data. drawHud reads the shared counters (flagCounts,
    * markedCount, mineCount, moveState) and the timer and shows them over the bottom bar.
    * drawExplosion is called once per frame and returns true after the last frame, then resets its
    * own counters. drawRunScreen moves through phases driven by elapsed time and key input, and ends
    * by calling restartLevel or startFadeReset and resetShop. loadTiles must run after tileFlags,
    * tileLayers, tileOffsets and the origin fields are set up.
    */
	/**
	 * Draws the bottom bar: background, clock or two-player flag counts, the mine counter, the
	 * completion percentage and the two soft-key labels. It draws nothing at all until backImage2
	 * is loaded.
	 */
	private void drawHud(Graphics graphics)
	{
		if (backImage2 == null) return; //return jesli nie ma obrazka
		int seconds1 = tickTimer(3, 0); //w sekundach
		int secondsRemainder = seconds1 % 60;
		int minutes = seconds1 / 60;
		int right = 169;
		int stringY = 32;

		// With autoAdvance off, the percentage moves left to x 134 and the mine counter sits one
		// pixel lower.
		if (autoAdvance == flagOff)
		{
			right = 134;
			stringY = 33;
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

		// On screens wider than 240 the background is anchored at the top right; otherwise it is
		// anchored at the bottom left, using TOP|LEFT (16|4 = 20).
		if (screenWidth > 240)
			graphics.drawImage(backImage2, screenWidth - backImage2.getWidth(), 0, 0);
		else
			graphics.drawImage(backImage2, 0, screenHeight - backImage2.getHeight(), 0 | 20);

		// The clock is drawn only when commandCode is 0 or 1; other values show both players' flag
		// counts and a multiplier icon in its place.
		if (commandCode <= 1 && clockDigitsImage != null)
		{
			if (secondsRemainder >= 0 || animating == flagOn)
			{
				// Each digit is a window one digitWidth wide over a horizontal strip of digits,
				// with the strip shifted left by digit*digitWidth. For minutes = 7 the tens window
				// shows cell 0 and the units window shows cell 7, with the strip drawn at 8 -
				// 7*digitWidth + digitWidth.
				graphics.setClip(8, screenHeight - clockDigitsImage.getHeight() - 22, digitWidth, digitHeight);
				graphics.drawImage(clockDigitsImage, 8 - (minutes / 10) * digitWidth, screenHeight - clockDigitsImage.getHeight() - 22, 0 | 20);

				graphics.setClip(8 + digitWidth, screenHeight - clockDigitsImage.getHeight() - 22, digitWidth, digitHeight);
				graphics.drawImage(clockDigitsImage, 8 - (minutes % 10) * digitWidth + digitWidth, screenHeight - clockDigitsImage.getHeight() - 22, 0 | 20);
			}
			if ((secondsRemainder >= 0 && animating == flagOn) || secondsRemainder <= 0)
			{
				// Cell 10 of the strip is drawn as the separator, three quarters of a digit past
				// the minute digits.
				graphics.setClip(8 + digitWidth + (digitWidth / 4) * 3, screenHeight - clockDigitsImage.getHeight() - 22, digitWidth, digitHeight);
				graphics.drawImage(clockDigitsImage, 8 - 10 * digitWidth + digitWidth + (digitWidth / 4) * 3, screenHeight - clockDigitsImage.getHeight() - 22, 0 | 20);
			}
			if (secondsRemainder >= 0)
			{
				graphics.setClip(8 + digitWidth * 2 + (digitWidth >> 1), screenHeight - clockDigitsImage.getHeight() - 22, digitWidth, digitHeight);
				graphics.drawImage(clockDigitsImage, 8 - (secondsRemainder / 10) * digitWidth + digitWidth * 2 + (digitWidth >> 1), screenHeight - clockDigitsImage.getHeight() - 22, 0 | 20);

				graphics.setClip(8 + digitWidth * 3 + (digitWidth >> 1), screenHeight - clockDigitsImage.getHeight() - 22, digitWidth, digitHeight);
				graphics.drawImage(clockDigitsImage, 8 - (secondsRemainder % 10) * digitWidth + digitWidth * 3 + (digitWidth >> 1), screenHeight - clockDigitsImage.getHeight() - 22, 0 | 20);
			}
			else if (animating == flagOn)
			{
				// In this branch the strip is not shifted, so cell 0 shows in both second
				// positions.
				graphics.setClip(8 + digitWidth * 2 + (digitWidth >> 1), screenHeight - clockDigitsImage.getHeight() - 22, digitWidth, digitHeight);
				graphics.drawImage(clockDigitsImage, 8 + digitWidth * 2 + (digitWidth >> 1), screenHeight - clockDigitsImage.getHeight() - 22, 0 | 20);

				graphics.setClip(8 + digitWidth * 3 + (digitWidth >> 1), screenHeight - clockDigitsImage.getHeight() - 22, digitWidth, digitHeight);
				graphics.drawImage(clockDigitsImage, 8 + digitWidth * 3 + (digitWidth >> 1), screenHeight - clockDigitsImage.getHeight() - 22, 0 | 20);
			}

			graphics.setClip(0, 0, screenWidth, screenHeight);

			// In clock mode only the current player's flag count is shown, chosen by playerIndex.
			String s3 = padWithZeros(String.valueOf(flagCounts[playerIndex]), 2);
			font2.drawString(graphics, s3, 73, screenHeight - (font2.lineHeight) - 16);
		}
		else
		{
			String s1 = padWithZeros(String.valueOf(flagCounts[0]), 2);
			font2.drawString(graphics, s1, 21, screenHeight - 32 - font2.lineHeight);
			String s2 = padWithZeros(String.valueOf(flagCounts[1]), 2);
			font2.drawString(graphics, s2, 21, screenHeight - 16 - (font2.lineHeight));
			// The multiplier image holds three equal frames side by side; moveState[playerIndex]
			// (0 to 2) picks which third is drawn.
			graphics.drawRegion(multiplierImage, (multiplierImage.getWidth() / 3) * moveState[playerIndex], 0, multiplierImage.getWidth() / 3, multiplierImage.getHeight(), 0, 54, screenHeight - 16 - multiplierImage.getHeight(), 0);
		}
		// When bonusEnabled is set and the count is above 999, the number starts 6 pixels further
		// left to leave room for the extra digit.
		String s = padWithZeros(String.valueOf(mineCount), 2);
		//mine counter
		if (bonusEnabled && mineCount > 999)
			font2.drawString(graphics, s, 207, screenHeight - stringY);
		else
			font2.drawString(graphics, s, 213, screenHeight - stringY);

		// The share of cells that are marked or flagged, as a whole-number percentage. On a 10x10
		// board with 40 marked and 10 flagged it gives 100*50/100 = 50, shown as "50%".
		int str3TextLen = (100 * (markedCount + flagCounts[0] + flagCounts[1])) / (boardWidth * boardHeight);
		String str3 = padWithZeros(String.valueOf(str3TextLen), 2);

		font2.drawString(graphics, str3 + "%", right, screenHeight - (font2.lineHeight) - 16);

		// The soft-key labels are hidden while a message is pending or a dialog is open, so the
		// two never overlap. Which pair of labels shows depends first on modeFlag, then muted,
		// then actionPressed and hoverState.
		if (pendingMessage == null && dialog == null)
		{
			if (modeFlag == flagOn)
			{
				if (blockedFlag == flagOff)
				{
					smallFont.drawString(graphics, Utils.getTableKey(176).toUpperCase(), 4, screenHeight - smallFont.lineHeight + 1);
					smallFont.drawString(graphics, Utils.getTableKey(71).toUpperCase(), screenWidth - smallFont.stringWidth(Utils.getTableKey(71).toUpperCase()) - 4, screenHeight - smallFont.lineHeight + 1);
				}
				else
				{
					smallFont.drawString(graphics, Utils.getTableKey(33).toUpperCase(), 4, screenHeight - smallFont.lineHeight + 1);
					smallFont.drawString(graphics, Utils.getTableKey(34).toUpperCase(), screenWidth - smallFont.stringWidth(Utils.getTableKey(34).toUpperCase()) - 4, screenHeight - smallFont.lineHeight + 1);
				}
			}
			else if (muted == flagOn)
			{
				smallFont.drawString(graphics, Utils.getTableKey(15).toUpperCase(), screenWidth - smallFont.stringWidth(Utils.getTableKey(15).toUpperCase()) - 4, screenHeight - smallFont.lineHeight + 1);
			}
			else if (actionPressed == flagOff && hoverState == flagOff)
			{
				smallFont.drawString(graphics, Utils.getTableKey(176).toUpperCase(), 4, screenHeight - smallFont.lineHeight + 1);
				smallFont.drawString(graphics, Utils.getTableKey(178).toUpperCase(), screenWidth - smallFont.stringWidth(Utils.getTableKey(178).toUpperCase()) - 4, screenHeight - smallFont.lineHeight + 1);
			}
			else if (actionPressed == flagOff && hoverState >= flagOn)
			{
				smallFont.drawString(graphics, Utils.getTableKey(177).toUpperCase(), 4, screenHeight - smallFont.lineHeight + 1);
				smallFont.drawString(graphics, Utils.getTableKey(15).toUpperCase(), screenWidth - smallFont.stringWidth(Utils.getTableKey(15).toUpperCase()) - 4, screenHeight - smallFont.lineHeight + 1);
			}
			else
			{
				smallFont.drawString(graphics, Utils.getTableKey(70).toUpperCase(), 4, screenHeight - smallFont.lineHeight + 1);
				smallFont.drawString(graphics, Utils.getTableKey(8).toUpperCase(), screenWidth - smallFont.stringWidth(Utils.getTableKey(8).toUpperCase()) - 4, screenHeight - smallFont.lineHeight + 1);
			}
		}

		// The inventory bar is drawn last, so it sits on top of the labels.
		if (inputX == flagOn)
			drawInventoryBar(graphics);
	}


	/**
	 * Advances the explosion by one frame at the given cell position and returns true once the
	 * last frame has been drawn. The sprite sheet, the frame table and the sound and vibration are
	 * set up only while backBuffer is null.
	 */
	private boolean drawExplosion(Graphics graphics, int cellScreenX, int cellScreenY)
	{
		// A frameIndex of 0 marks the start of a run, so explosionState is reset here.
		if (frameIndex == 0) effectIndex = 0;
		int explosion;
		
		// autoAdvance picks the sheet: "explo.png" with 6 columns, or "mineexplosion.png" with 7
		// columns and the longer mine table. lastFrame is the table's last index, 23 or 25.
		if (backBuffer == null && autoAdvance == flagOn)
		{
			backBuffer = Utils.loadImage(resourcePath + "explo.png");
			currentFrames = explosionFrames;
			frameCount = 6;
			lastFrame = currentFrames.length - 1;

			if (soundManager != null && GameMenu.vibrateOn == 1) soundManager.playEffect(0);
			if (settingVolume == flagOn) JAmain.vibrate(600);
			
		}
		else if (backBuffer == null && autoAdvance == flagOff)
		{

			backBuffer = Utils.loadImage(resourcePath + "mineexplosion.png");
			currentFrames = mineFrames;
			frameCount = 7;
			lastFrame = currentFrames.length - 1;

			if (settingVolume == flagOn) JAmain.vibrate(600);
			
			JAmain.Systemgc();

			if (soundManager != null && GameMenu.vibrateOn == 1) soundManager.playEffect(0);
		}

		// The width of one column is the sheet width divided by frameCount, so the sheet must hold
		// exactly that many equal columns.
		explosion = backBuffer.getWidth() / frameCount;
		int height = backBuffer.getHeight();


		animTick++;
		if (autoAdvance == flagOn)
		{
			// The shake shrinks as the animation goes on, because the divisor animTick - 24 runs
			// from -23 up to -1. At tick 1 the offset can be anywhere from -22 to 22, and at tick
			// 23 it is always 0. The mine variant uses 26 to match its longer table.
			shakeX = random.nextInt() % ((animTick) - 24);
			shakeY = (random.nextInt() % ((animTick) - 24));
		}
		else
		{
			shakeX = (random.nextInt() % ((animTick) - 26));
			shakeY = (random.nextInt() % ((animTick) - 26));
		}

		if (autoAdvance == flagOn)
		{
			// The frame is centred horizontally on the cell and its bottom edge is lifted half a
			// cell. For example, an 80-pixel frame on a 40-pixel cell is drawn 20 pixels to the
			// left of cellScreenX.
			graphics.drawRegion(backBuffer, currentFrames[frameIndex] * explosion, 0, explosion, height, 0, cellScreenX - ((explosion - cellWidth2) / 2), cellScreenY - (height - cellHeight3) - cellHeight3 / 2, 0);
		}
		else
			graphics.drawRegion(backBuffer, currentFrames[frameIndex] * explosion, 0, explosion, height, 0, cellScreenX + (explosionSize >> 1) - 24, cellScreenY + (explosionSize >> 1) - 24, 0);

		frameIndex++;
		// animTick and frameIndex rise together; resetting both here leaves the next call ready to
		// start a new explosion.
		if (animTick >= lastFrame)
		{
			animTick = 0;
			frameIndex = 0;
			return true;
		}
		return false;
	}

	/******************ekran z czasem gry i wynikiem ********************************/

	private void drawRunScreen(Graphics graphics)
	{
		// Shows the end-of-run summary: the timer for commandCode 0, or only a centred time for
		// commandCode 1. Other modes draw nothing.
		if (commandCode > 1)
			return; //return jeśli nie jesteś w żadnej grze
		// startTime and currentText are cleared on every frame that this screen is drawn.
		startTime = -1;
		currentText = null;
		if (lastTick == -1)
			lastTick = System.currentTimeMillis();
		int seconds = tickTimer(3, 0);
		int secondsRemainder = seconds % 60;
		int minutes = seconds / 60;
		if (commandCode == 0)
		{
			drawFrame2(graphics);
			// Once phase 2 is reached, the shown score is pinned to the final value, so any count
			// still running is finished.
			if (tickState > 1)
				currentScore = displayedCoins;

			GameMenu.drawLeftLabel(graphics, tickState >= 2 ? Utils.getTableKey(75) : Utils.getTableKey(96));

			long lastCheck = System.currentTimeMillis();

			// When no count-up is running and one second has passed since lastTick, the phase
			// advances and a new count-up starts. Sound 6 plays when leaving phase 1 with a
			// non-zero score.
			if (scoreState == flagOff && lastCheck - lastTick >= 1000)
			{
				if (tickState == 1 && (int) currentScore != 0) soundManager.playEffect(6);

				tickState++;
				scoreState = flagOn;
				lastTick = lastCheck;
				coinState = 0;
			}

			// Key value 256 or 512 confirms. Before phase 2 it skips ahead: a running count jumps
			// to its final value, or else the phase advances at once.
			if (keyState == 256 || keyState == 512)
			{
				// Confirming the choice adds the score to coinCount and the time to totalTime.
				// Item 1 stores the total and the four item counts as the new best, then calls
				// restartLevel. Item 0 calls startFadeReset and resetShop. Both return straight
				// away, so nothing more is drawn this frame.
				if (tickState >= 2)
				{
					soundManager.playEffect(2);
					coinCount += currentScore;
					totalTime += seconds;

					if (coinState == 1)
					{
						bestScore = coinCount;
						for (int i = 0; i < 4; i++)
							bestStats[i] = itemCounts[i];
						restartLevel();
						return;
					}
					else if (coinState == 0)
					{
						startFadeReset();
						resetShop();
						return;
					}
				}
				else
				{
					if (scoreState == flagOn)
					{
						if (tickState >= 1) currentScore = displayedCoins;
						scoreState = flagOff;
						lastTick = System.currentTimeMillis();
					}
					else
					{
						if (tickState == 1 && (int) currentScore != 0)
							soundManager.playEffect(6);
						tickState++;
						coinState = 0;
						lastTick = lastCheck;
					}
				}
			}
			else if (keyState == 64 && tickState >= 2 && coinState < 1) coinState++;
			else if (keyState == 2 && tickState >= 2 && coinState > 0) coinState--;

			int y = 2;

			if (tickState >= 0)
			{
				String title = Utils.getTableKey(99);
				bigFont.drawString(graphics, title, 4, y);
				//Draw the timer
				title = padWithZeros(String.valueOf(minutes), 2) + ":" + padWithZeros(String.valueOf(secondsRemainder), 2);
				bigFont.drawString(graphics, title, screenWidth - 4 - bigFont.stringWidth(title), y);

				// The total goes on the third row below the title, which leaves the second row
				// free for the round score that phase 1 adds.
				y = 2 + 3 * (bigFont.lineHeight + 1);
				title = Utils.getTableKey(104);
				bigFont.drawString(graphics, title, 4, y);

				title = "" + (coinCount + currentScore);
				bigFont.drawString(graphics, title, screenWidth - 4 - bigFont.stringWidth(title), y);
			}
			if (tickState >= 1)
			{
				y = 2 + (1 + bigFont.lineHeight);
				String title = Utils.getTableKey(105);
				bigFont.drawString(graphics, title, 4, y);

				title = "" + currentScore;
				bigFont.drawString(graphics, title, screenWidth - 4 - bigFont.stringWidth(title), y);

				// The count-up adds 9 per frame and clamps at displayedCoins. With 40 coins it
				// shows 9, 18, 27, 36, then 40 on the fifth frame; it then stops and restarts the
				// one-second wait for phase 2.
				if (tickState == 1 && scoreState == flagOn)
				{
					currentScore += 9;
					if (currentScore >= displayedCoins)
					{
						currentScore = displayedCoins;
						scoreState = flagOff;
						lastTick = System.currentTimeMillis();
					}
				}
			}

			// The two choice labels are centred under the score rows. The selected one sets
			// menu.targetY and targetWidth so the animated pointer moves to it.
			if (tickState >= 2)
			{
				BitmapFont secondaryFont = font2;
				y += (40 + bigFont.lineHeight * 2);

				menu.drawPointerTab(graphics, true);
				menu.updateAnimation();

				for (int j = 0; j < 2; j++)
				{
					String label = Utils.getTableKey(55 + j);

					if (coinState == j)
					{
						menu.targetY = y;
						menu.targetWidth = secondaryFont.stringWidth(label) + 5;
					}

					secondaryFont.drawString(graphics, label, (screenWidth - secondaryFont.stringWidth(label)) >> 1, y);
					y += 1 + secondaryFont.lineHeight;
				}
			}
		}
		else
		{
			// Draws time centred near the top of the screen
			String s = Utils.getTableKey(99) + padWithZeros(String.valueOf(minutes), 2) + ":" + padWithZeros(String.valueOf(secondsRemainder), 2);
			// If no bitmap font is loaded, the system font is used instead, white while animating
			// and black otherwise, a quarter of the way down the screen.
			if (bigFont != null)
			{
				int strLen = bigFont.stringWidth(s) >> 1;
				bigFont.drawString(graphics, s, (screenWidth >> 1) - strLen, (screenHeight >> 2) - bigFont.lineHeight - 5);
			}
			else
			{
				int strLen = font.stringWidth(s) >> 1;
				graphics.setFont(font);
				graphics.setColor(animating == flagOn ? 0xFFFFFF : 0x000000);
				graphics.drawString(s, (screenWidth >> 1) - strLen, (screenHeight >> 2) - font.getHeight() - 5, 0 | 0);
			}
		}
	}

	/**********ladowanie plytki i wliczanie ich do kalkulacji ilosci min oraz cyfr  *************/
	private void loadTiles()
	{
		// Without level data a new board is generated and nothing is copied.
		if (levelData == null)
		{//czy ma załadować mapę
			placeMines(boardWidth, boardHeight);
			return;
		}

		// levelData is read in row order: i counts up across every cell, so cell [j][k] takes byte
		// j*columns + k.
		for (int i = 0, j = 0; j < tileFlags.length; j++)
		{//wchodzi w każdą linię tablicy plytek
			for (int k = 0; k < tileFlags[0].length; k++, i++)
			{//wchodzi w każdą kolumnę tablicy plytek
				tileFlags[j][k] = levelData[i];//i wpisuje do niej dane
				// Bit 128 selects base tile +8 and counts the cell as marked; other cells get +11.
				if (hasFlag(tileFlags[j][k], 128))
				{
					tileLayers[tileLayer][j + originX][k + originY] = (byte) (tileOffsets[currentTile] + 8);
					markedCount++;
				}
				else
					tileLayers[tileLayer][j + originX][k + originY] = (byte) (tileOffsets[currentTile] + 11);

				// Later checks overwrite the overlay, so bit 32 (+12) or bit 64 take precedence
				// over a tile built from the lowNibble value. A lowNibble value of 3 gives tile
				// offset +2.
				if (lowNibble(tileFlags[j][k]) > 0)
					tileLayers[tileStep][j + originX][k + originY] = (byte) (tileOffsets[currentTile] + lowNibble(tileFlags[j][k]) - 1);

				if (hasFlag(tileFlags[j][k], 32))
				{
					tileLayers[tileStep][j + originX][k + originY] = (byte) (tileOffsets[currentTile] + 12);
					flagCounts[0]++;
				}

				if (hasFlag(tileFlags[j][k], 64))
				{
					// Bit 64 uses overlay +16 in commandCode 0 or 1. In other modes it uses +13
					// and counts towards the second player's flags.
					if (commandCode <= 1)
						tileLayers[tileStep][j + originX][k + originY] = (byte) (tileOffsets[currentTile] + 16);
					else
					{
						tileLayers[tileStep][j + originX][k + originY] = (byte) (tileOffsets[currentTile] + 13);
						// markedCount and flagCounts are only ever increased here, so the values
						// they hold beforehand carry over into the totals.
						flagCounts[1]++;
					}
				}
			}
		}
	}

	/**
	 * Enters the given state first, then records the level as bonusMode. The bonus icon is static,
	 * so it loads on the first call and is shared by every later one.
	 */
	public final void setBonusMode(byte mode, boolean isEnabled, byte diff, byte currentLevel)
	{
		enterState(mode, isEnabled, diff);
		bonusMode = currentLevel;
		if (bonusIcon == null)
			bonusIcon = Utils.loadImage(resourcePath + "bonus_ico.png");
	}

   /*
    * Runs the level-selection flow of a game canvas. enterState resets cursor, panel and progress
    * fields, derives layout sizes from the fonts and cell metrics, loads the preview images and puts
    * gameState at 2. The paint path then calls drawLevelSelect, which starts an AnimationThread once,
    * builds and caches the scrolling description, and draws the level title, isometric view and
    * difficulty preview. After three seconds, once the thread has finished, a key state of 256 fades
    * out, frees the loaded images, sets gameState to 0 and restarts the level's track. drawMenuItem
    * and drawArrowButton draw the slanted option frames with their strip of item images.
    */
	public final void enterState(byte gameMode, boolean instantAnim, byte initialLevel) {
	    // fadeState stays on during all the loading below and is cleared only at the end, after
	    // the images are in place.
	    runState = flagOn;
	    loadProgress = 0;
	    // While gameState is 3 the buffer is not flushed, both here and at the end of the method.
	    if(gameState != 3) flushGraphics();
	    // Release the current sound
	    if(soundManager != null) soundManager.stopMusic();
	       // Maps the pair to commandCode: without instantAnim, mode 0 gives 0 and mode 1 gives 1;
	       // with it, they give 2 and 3. Any other mode leaves commandCode unchanged.
	       if(!instantAnim){
	    	   if(gameMode == 0)
	    	   {
	    		   commandCode=0;
	    	   }
	    	   else if(gameMode == 1)
	    	   {
	    		   commandCode=1;	    		   
	    	   }
	       }else if(gameMode == 0){
	   	   	  commandCode=2;	    		   
	       }else if(gameMode == 1){
	   	   	  commandCode=3;	    		   
	       }
	    menuState = 19;
	    elapsed = 0;
	    focusIndex = -1;
	    lastCursor = -1;
	    cursorX4 = 0;
	    focusMode = flagOff;
	    levelMode = initialLevel;
	    // Reset the progress when starting from the first level mode
	    if (initialLevel == flagOff) {
	    	bonusMode = 0;
	    	bonusKind = 0;
	    	if(commandCode == 0) {
	    		pendingEnd = flagOn;
	    	}
            coinCount =  lastDifficulty;
            bestScore =  lastDifficulty;
	        totalTime = 0;
	        itemCounts[0] = itemCounts[1] = itemCounts[2] = itemCounts[3] = 0; 
	        bestStats[0] = bestStats[1] = bestStats[2] = bestStats[3] = 0;
	        playerIndex = 0;
	     }else {
	    	 pendingEnd = flagOff;
	     }
	    lastTickTime = System.currentTimeMillis();
	    revealCount = 0;
	    itemRevealCount = 0;
	    cursorX = 0;
	    headerX = 0;
	    bottomY = 0;
	    barX = 0;
	    layoutY = 0;
	    footerY = 0;
	    // With cellWidth 28 and cellPadding 7, each slot takes 21 pixels plus 4 of margin per gap;
	    // five names would give 21*5 + 4*6 = 129.
	    elapsed2 = (layoutWidth - cellPadding) * characterNames.length + (margin * 2) * (characterNames.length + 1);
	    // 19 + 2*2 = 23 pixels: one cell height plus a double margin.
	    bottomPadding = layoutHeight + (margin * 2);
	    layoutX = (layoutWidth - cellPadding) * difficultyNameIds.length + (margin * 2) * (difficultyNameIds.length + 1);
	    // 135 + 23 + 4 + 10 puts the list base at 172 plus the small font's line height.
	    listBaseY = panelY + bottomPadding + margin * 2 + smallFont.lineHeight + 10;
	    int maxWidth = smallFont.stringWidth(Utils.getTableKey(26));
	    maxWidth = Math.max(maxWidth, smallFont.stringWidth(Utils.getTableKey(27)));
	    maxWidth = Math.max(maxWidth, smallFont.stringWidth(Utils.getTableKey(28)));
	    // The bar fits the widest of texts 26, 27 and 28 plus 12 pixels of margin and 10 of slack.
	    layoutY = maxWidth + (margin * 3 * 2) + 10;
	    footerY = margin * 4 * 2 + smallFont.lineHeight * 3;
	    // 240 + 10 = 250, which starts the header just past the right edge of the screen.
	    headerX = screenWidth + 10;
	    // The footer block sits above panelY; with footerY = 16 + 3 line heights it ends 8 pixels
	    // above the panel.
	    bottomY = panelY - footerY - (margin * 4);
	    actionFlag = flagOff;
	    lastSelection=-1;
	    cursorOffset = 0;
	    fadeGreen = 68;
	    fadeBlue = 136;
	    backgroundImage = Utils.loadImage(resourcePath + "ps.png");
	    backgroundImage2 = Utils.loadImage(resourcePath + "anteprime.png"); //Load image preview
	    isoImages = new Image[5]; // Load all levels isometric view
	    isoImages[0] = Utils.loadImage(resourcePath + "iso1.png");
	    isoImages[1] = Utils.loadImage(resourcePath + "iso2.png");
	    isoImages[2] = Utils.loadImage(resourcePath + "iso3.png");
	    isoImages[3] = Utils.loadImage(resourcePath + "iso4.png");
	    isoImages[4] = Utils.loadImage(resourcePath + "iso5.png");
	    loadStage((byte)0);
	    // The sprite restarts on the first frame of the sequence cellData2[0][1][0].
	    mainSprite.setFrames(cellData2[0][1][0]);
	    mainSprite.frame=0;
	    coinVisible = 0;
	    footerImage = Utils.loadImage(resourcePath + "ls.png");
	    arrowImage = Utils.loadImage(resourcePath + "osk.png");
	    menuState = 19;
	    JAmain.Systemgc();
	    // A null animThread makes the next drawLevelSelect create and start a fresh
	    // AnimationThread.
	    animThread = null;
	    runState = flagOff;
	    loadProgress = 0;
	    gameState = 2;
	    // The fade is reset and then started, the same pair drawLevelSelect uses when leaving.
	    startFadeReset();
	    startFade();
	    if(gameState != 3) flushGraphics();
	}
	// Draws one option slot with its slanted frame and its row of item images
	public final void drawMenuItem(Graphics graphics, int y, int width, int maxWidth,int height, int cutOffset, Image itemImage, int prev, int next, int totalItems,
	                               int itemCount, byte menuId, boolean lastActive) {
		// A zero or negative width draws nothing, so a frame that has not begun to grow is
		// skipped.
		if (width <= 0) {
			return;
		}
	    // Shadow of the frame
		if (lastActive) {
			graphics.setColor(0x000000);
		} else {
			graphics.setColor(0, 0, 100);
		}
		// The shadow is offset 5 pixels down and right of the frame; its triangle ends one pixel
		// further right when selectedIndex is flagOn.
		graphics.fillRect(0, y+5, width+5, height);
		if (selectedIndex == flagOn) {
			graphics.fillTriangle(width+5, y+5, width+cutOffset+3, y + height+4, width + 5, y + height+4);
		} else {
			graphics.fillTriangle(width+5, y+5, width+cutOffset+3, y + height+4, width + 4, y + height+4);
		}
		// Fill the main menu frame
		if (lastActive) {
			graphics.setColor(0x004499);
		} else {
			graphics.setColor(0, 70, 142);
		}
		graphics.fillRect(0, y, width, height);
		// Front cut-off triangle
		if (selectedIndex == flagOn) {
			graphics.fillTriangle(width, y, width + cutOffset, y + height, width , y + height);
		} else {
			graphics.fillTriangle(width, y, width + cutOffset-1, y + height-1, width-1, y + height-1);
		}

		// Outline, highlighted in white for the focused menu
		if (lastActive || menuState != menuId) {
			graphics.setColor(0x000000);
		}
		else {
			graphics.setColor(0xFFFFFF);
		}
		graphics.drawLine(0, y, width, y); // top
		graphics.drawLine(0, y + height, width + cutOffset, y + height); // bottom
		graphics.drawLine(width, y, width + cutOffset, y + height); // slanted edge
		// Draw frame outline shadows
		if (lastActive) {
			if(menuId == 1) {
				graphics.setColor(0xDDDDDD);
			}
			else {
				graphics.setColor(0x6B6B6B);
			}
		}
		else {
			graphics.setColor(44, 109, 188);
		}
		graphics.drawLine(0, y+1, width, y+1);
		graphics.drawLine(0, y + height - 1, width + cutOffset-2, y + height-1);
		graphics.drawLine(width, y+1, width + cutOffset-2, y + height-1);
		int itemX = margin;
		// In state 22 the slots start left by the width not yet shown; maxWidth 120 and width 80
		// put the first slot at 2 - 40 = -38.
		if (menuState == 22) {
			itemX -= maxWidth - width;
		}
		int itemY = y + margin + 1;
		for (int i = 0; i < totalItems; i++)
		{
			// itemImage is a horizontal strip of cell-sized frames; the clip plus the shift by
			// i*cellWidth shows frame i in slot i. Empty slots show frame 3 of backgroundImage.
			graphics.setClip(itemX, itemY, layoutWidth, layoutHeight);
			if (i < itemCount) {
				graphics.drawImage(itemImage, itemX - i * layoutWidth, itemY, 0);
			}
			else {
				graphics.drawImage(backgroundImage, itemX - 3 * layoutWidth, itemY, 0);
			}
		    if (i != prev && i != next && i < itemCount) {
		    	graphics.drawImage(arrowImage, itemX, itemY, 0);
		    }
		    // animating2 is cleared once the highlight is drawn, so the last slot is highlighted
		    // on only one paint per setting.
		    if (i == totalItems-1 && menuState == menuId && animating2) {
		    	// Highlight the last slot once
		    	drawArrowButton(graphics, itemX, itemY, layoutWidth, layoutHeight, cellPadding);
		    	animating2 = false;
		    }
			// Slots advance by 28 + 4 - 7 = 25 pixels, so neighbouring 28-pixel cells overlap by
			// 3.
			itemX += layoutWidth + margin * 2 - cellPadding;
		}
		// Reset clip rectangle to scene
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
	/**
	 * Draws a white bar with a slanted end on each side: a left triangle over cutOffset pixels, a
	 * middle rectangle and a right triangle over the last cutOffset pixels.
	 */
	private static void drawArrowButton(Graphics graphics, int x, int y, int width, int height, int cutOffset) {
		graphics.setColor(-1);
		graphics.fillTriangle(x, y, x + cutOffset, y, x + cutOffset, y + height);
		graphics.fillRect(x+cutOffset, y, width-(cutOffset*2), height);
		int triangleX = x + width - cutOffset;
		graphics.fillTriangle(triangleX, y, triangleX + cutOffset, y + height, triangleX, y + height);
	}
	// Draws the menu background image centered on screen
	private void drawFrame2(Graphics graphics) {
		// menuFrameImage is loaded only when null, and drawLevelSelect fills the same field from
		// another file, so whichever loads first stays until the field is cleared.
		if(menuFrameImage == null) menuFrameImage = Utils.loadImage(resourcePath + "sf_menu.png");
		graphics.drawImage(menuFrameImage, (screenWidth - menuFrameImage.getWidth()) >> 1, (screenHeight - menuFrameImage.getHeight()) >> 1, 0);
	}
	private byte drawLevelSelect(Graphics graphics) {
	    // enterState nulls animThread, so the thread is created once per entry and not on every
	    // paint.
	    if (animThread == null) {
	        if(menuFrameImage == null) menuFrameImage = Utils.loadImage(resourcePath + "bf" + bonusKind + ".png");
	        animThread = new AnimationThread(this, (byte) 0, bonusKind, bonusMode, levelMode, (byte) 2);
	        animThread.start();
	        gameState = 2;
	}
	if(menuFrameImage == null) menuFrameImage = Utils.loadImage(resourcePath + "bf" + bonusKind + ".png");
	// Fill background
	graphics.setColor(90);
	graphics.fillRect(0, 0, screenWidth, screenHeight);
	graphics.drawImage(menuFrameImage, (screenWidth - menuFrameImage.getWidth()) / 2,
                   (screenHeight -  menuFrameImage.getHeight()) / 2, 0);
    // Draw the level title
    int y;
    y = margin;
    String levelText = Utils.getTableKey(129) + " " + (bonusKind+1);
    bigFont.drawString(graphics, levelText, (screenWidth - bigFont.stringWidth(levelText)) >> 1, y);
    // Draw the level image for the text
    y += bigFont.lineHeight;
    graphics.drawRegion(footerImage, bonusKind * layoutWidth, 0, layoutWidth, layoutHeight, 0,
    		 (screenWidth - (layoutWidth + font2.stringWidth(Utils.getTableKey(difficultyNameIds[bonusKind])) + 2)) >> 1, y, 0);
    // Draw the level text next to the image
    font2.drawString(graphics, Utils.getTableKey(difficultyNameIds[bonusKind]), ((screenWidth - (layoutWidth + font2.stringWidth(Utils.getTableKey(difficultyNameIds[bonusKind])) + 2)) >> 1) + layoutWidth + 2, y);
    // Level description with moves, size and time
    y += layoutHeight + 5;
    // The description is built once and cached in the static dialog until the exit path disposes
    // of it. Each text's "#" is replaced with the level's value.
    if(dialog == null) {
	    String movesText = Utils.getTableKey(130);
	    String descriptionText = movesText.substring(0, movesText.indexOf("#")) + mapThresholds[bonusKind][bonusMode]
	            + movesText.substring(movesText.indexOf("#") + 1);
	    descriptionText = descriptionText + " " + Utils.getTableKey(131).substring(0, Utils.getTableKey(131).indexOf("#"))
	            + mapSizes[bonusKind][0] + "x" + mapSizes[bonusKind][1]
	            + Utils.getTableKey(131).substring(Utils.getTableKey(131).indexOf("#") + 1);
	    // Time limit shown as minutes:seconds
	    descriptionText = descriptionText + " " + Utils.getTableKey(132).substring(0, Utils.getTableKey(132).indexOf("#"))
	            + mapThresholds[bonusKind][bonusMode] * 20 / 60 + ":"
	            + padWithZeros("" + mapThresholds[bonusKind][bonusMode] * 20 % 60, 2)
	            + Utils.getTableKey(132).substring(Utils.getTableKey(132).indexOf("#") + 1);
	    descriptionText = descriptionText + " " + Utils.getTableKey(133) + " " + Utils.getTableKey(134);
	    dialog = new ScrollableText(descriptionText, 0, y, screenWidth, screenHeight, 15, 10, 10, 1024, font2);
    }
    dialog.paint(graphics);
    y += dialog.currentHeight;
    // Show isometric view
    graphics.drawImage(isoImages[bonusKind], screenWidth - isoImages[bonusKind].getWidth() - 15, y + (isoImages[4].getHeight() - isoImages[bonusKind].getHeight()), 0); 
    // Show the preview slice for the difficulty
    int icongridX = 0;
    int iconWidth = 24;
    // Difficulty picks a slice of the preview strip: 0 takes x 0 width 24, 1 takes x 24 width 19,
    // and 2 takes x 43 width 56.
    if (difficulty >= 1) {
        icongridX += iconWidth;
        iconWidth = iconWidth - 5;
    }
    if (difficulty == 2) {
        icongridX += iconWidth;
        iconWidth = iconWidth + 37;
    }
    graphics.drawRegion(backgroundImage2, icongridX, 0, iconWidth, backgroundImage2.getHeight(), 0, 15, y, 0);
    long nowScreenbuffer;
    // Input is taken only 3000 ms after lastTickTime and after the animation thread has finished;
    // before that a cursor is drawn.
    if ((nowScreenbuffer = System.currentTimeMillis()) - lastTickTime >= 3000
            && animThread != null && animThread.finished) {
        if (animating == flagOn) {
            font2.drawString(graphics, Utils.getTableKey(29),
                    (screenWidth - font2.stringWidth(Utils.getTableKey(29))) >> 1,
                    screenHeight - font2.lineHeight - 2);
        }
        // needsSave makes the exit run in two steps: the key starts the fade, and a later paint,
        // once the fade is over, does the cleanup.
        if (needsSave == flagOff && keyState == 256) {
        	if(dialog != null) dialog.dispose();
        	dialog = null;
            needsSave = flagOn;
            startFadeReset();
            startFade();
        }
        if (!isFadingOut() && needsSave == flagOn) {
            needsSave = flagOff;
            //Clean loaded data
            backgroundImage2 = null;
            menuFrameImage = null;
            if (isoImages != null) {
            	for(int i=0;i<isoImages.length;i++) {
            		isoImages[i] = null;
            	}
            }
            isoImages = null;
            footerImage = null;
            // gameState 0 leaves the level-select screen; the images nulled above are reloaded by
            // the next enterState.
            gameState = 0;
            JAmain.Systemgc();
            //Play audio again
            if(soundManager != null && GameMenu.soundOn == 1) {
            	soundManager.playTune(bonusKind);
            }
        }
    }
    else {
        drawCursor(graphics, screenHeight - font2.lineHeight - 2);
    }
    // The method always returns 0.
    return 0;
	}

   /*
    * Draws one frame of a multi-step selection screen on a MIDP GameCanvas, and advances that
    * screen's animations as a side effect of drawing. drawFrame must run every frame. Each call eases
    * panel widths toward targets, reveals list entries one at a time every 200 ms, and raises
    * actionFlag when a step's motion settles. menuState moves from 19 (first list) to 20 (second
    * list), then 21 (a three-option side bar), then 22. At 22 everything slides out and fades to
    * black, and then a single AnimationThread is started. lastTickTime is shared by the one-second
    * blink and the reveal timer, so each restarts the other's clock.
    */
    /**
     * Returns 0 after a full draw. There are two early exits: flagOff after resetShop, or whatever
     * drawLevelSelect returns. The caller must invoke it every frame, because each call moves the
     * animations one step.
     */
    private byte drawFrame(Graphics graphics) {
        graphics.setColor(this.cursorOffset, this.fadeGreen, this.fadeBlue);
        graphics.fillRect(0, 0, JAgamecanvas.screenWidth, JAgamecanvas.screenHeight);
        int bgPattern = JAgamecanvas.careerStage;
        if (this.commandCode == 2 && bgPattern == 1) {
            bgPattern++;
        }
        // With commandCode 0, focusMode and levelMode replace the whole screen, and nothing below
        // is drawn.
        if (this.commandCode == 0 && this.focusMode == JAgamecanvas.flagOn) {
        	this.resetShop();
        	return JAgamecanvas.flagOff;
        }
        if (this.commandCode == 0 && this.levelMode == JAgamecanvas.flagOn) {
            byte levelResult = this.drawLevelSelect(graphics);
            // needsSave is consumed only when no fade is running. Resetting lastTickTime here
            // restarts both the blink and the reveal timing.
            if (!this.isFadingOut() && JAgamecanvas.needsSave == JAgamecanvas.flagOn) {
                this.startFade();
                this.lastTickTime = System.currentTimeMillis();
                JAgamecanvas.needsSave = JAgamecanvas.flagOff;
            }
            return levelResult;
        }
        long now = System.currentTimeMillis();
        byte blink = JAgamecanvas.flagOff;
        // blink is true only on the frame where a full second has passed. Because that frame also
        // resets the clock, the arrows and the white option marker appear on roughly one frame per
        // second.
        if (now - this.lastTickTime >= 1000L) {
            this.lastTickTime = now;
            blink = JAgamecanvas.flagOn;
        }
        this.drawFrame2(graphics);
        String text = "";
        if (this.menuState != 22) {
            // commandCode 0..3 picks the title message (17, 18, 23 or 24). Mode 0 also draws a box
            // labelled with message 26 + bonusMode.
            if (this.commandCode == 0) {
                text = Utils.getTableKey(17);
                this.drawMenuItem(graphics, 20 + JAgamecanvas.bigFont.lineHeight, JAgamecanvas.bigFont.stringWidth(Utils.getTableKey
                		(26 + this.bonusMode)), 3, JAgamecanvas.font2.lineHeight + 1, 17, null, 0, 0, 0, 0, (byte) 1, true);
                JAgamecanvas.font2.drawString(graphics, Utils.getTableKey(26 + this.bonusMode), 4, 20 + JAgamecanvas.bigFont.lineHeight);
            } else if (this.commandCode == 1) {
            	int textId = 18;
                text = Utils.getTableKey(textId);
            } else if (this.commandCode == 2) {
            	int textId = 23;
            	text = Utils.getTableKey(textId);
            } else if (this.commandCode == 3) {
            	int textId = 24;
            	text = Utils.getTableKey(textId);
            }
            GameMenu.drawButton(graphics, text, 0, 10);
        }
        // The subtitle is drawn for every non-zero command, and for command 0 only while the first
        // list is active. Command 0 left-aligns it, while others centre it using the text width.
        if (this.commandCode != 0 && this.commandCode != 22 || this.commandCode == 0 && this.menuState == 19) {
        	String text1 = "";
            if (this.menuState < 22) {
                text1 = Utils.getTableKey(this.menuState);
            }
            // Command 2 prefixes the subtitle with message 175 and " 1 " or " 2 ", depending on
            // focusMode.
            if (this.commandCode == 2 && this.menuState == 19 && this.focusMode == JAgamecanvas.flagOff) {
            	text1 = Utils.getTableKey(175) + " 1 " + text1;
            } else if (this.commandCode == 2 && this.menuState == 19 && this.focusMode == JAgamecanvas.flagOn) {
            	text1 = Utils.getTableKey(175) + " 2 " + text1;
            }
            if (this.menuState == 19 && this.commandCode == 0 && this.levelMode == 1) {
                text1 = "";
            }
            if (this.commandCode == 0) {
            	JAgamecanvas.smallFont.drawString(graphics, text1, 2, 26 + JAgamecanvas.bigFont.lineHeight + JAgamecanvas.font2.lineHeight);
            } else {
            	JAgamecanvas.smallFont.drawString(graphics, text1, (JAgamecanvas.screenWidth - JAgamecanvas.smallFont.stringWidth(text1)) / 2,
            			this.margin + JAgamecanvas.bigFont.lineHeight + 16);
            }
        }
        if (this.menuState == 19) {
            // Eases by a third of the remaining gap plus one, so the motion always finishes. From
            // 0 toward 100 it goes 34, 57, 72, and so on, then clamps.
            if (this.cursorX4 < this.elapsed2) {
                this.cursorX4 += (this.elapsed2 - this.cursorX4) / 3 + 1;
                if (this.cursorX4 >= this.elapsed2) {
                    this.cursorX4 = this.elapsed2;
                }
            } else if (this.revealCount < JAgamecanvas.characterNames.length && System.currentTimeMillis() - this.lastTickTime >= 200L) {
                ++this.revealCount;
                this.animating2 = true;
                if (this.revealCount == JAgamecanvas.characterNames.length) {
                	// The initial selection is difficulty when levelMode is on and 0 otherwise.
                	this.lastSelection = (byte) ((byte) ((this.levelMode == JAgamecanvas.flagOn) ? this.difficulty : 0));
                    this.actionFlag = JAgamecanvas.flagOn;
                }
                this.lastTickTime = System.currentTimeMillis();
            }
            // In state 19 the second panel shrinks toward listHeight. When it gets there,
            // listHeight becomes the full open width that state 20 grows back to.
            if (this.cursorX > this.layoutX) {
                this.cursorX -= (this.cursorX - this.layoutX) / 3 + 1;
                if (this.cursorX <= this.layoutX) {
                    this.cursorX = this.layoutX;
                    // Full width is the cell contents plus margins on both sides of every cell.
                    // For five entries with the defaults: 21 * 5 + 4 * 6 = 129.
                    this.layoutX = (this.layoutWidth - this.cellPadding) * JAgamecanvas.difficultyNameIds.length + this.margin * 2 * (JAgamecanvas.difficultyNameIds.length + 1);
                    this.actionFlag = JAgamecanvas.flagOn;
                } 
                this.drawMenuItem(graphics, this.listBaseY, this.cursorX, this.layoutX, this.bottomPadding, this.rowHeight, this.footerImage, this.lastCursor, -1, this.itemRevealCount, JAgamecanvas.careerLevel, (byte) 20, false);
            } 
        }
        // The sprite's active flag is true only while it is drawn and advanced, and is cleared
        // again right after.
        if (this.menuState >= 19 && this.menuState != 22 && this.commandCode != 2 && this.lastSelection != -1 && JAgamecanvas.mainSprite != null) {
            ((Sprite) JAgamecanvas.mainSprite).visible = true;
            if (this.commandCode == 0) {
                // Command 0 centres the sprite in a 56-wide slot near the right edge and
                // vertically on the screen. Other commands centre it over the first panel's
                // current width, above panelY.
                JAgamecanvas.mainSprite.setPosition(JAgamecanvas.screenWidth - 65 + (56 - JAgamecanvas.mainSprite.width) / 2, JAgamecanvas.screenHeight - JAgamecanvas.mainSprite.height >> 1);
            } else {
                JAgamecanvas.mainSprite.setPosition((this.cursorX4 - JAgamecanvas.mainSprite.width) / 2, this.panelY - JAgamecanvas.mainSprite.height - 15);
            }
            JAgamecanvas.mainSprite.paint(graphics);
            if (this.coinVisible == 1) {
            	JAgamecanvas.mainSprite.nextFrame();
                this.coinVisible = 0;
            }
            else {
            	++this.coinVisible;
            }
            ((Sprite) JAgamecanvas.mainSprite).visible = false;
        }
        if (this.menuState >= 19 && this.commandCode == 0) {
            this.drawMenuItem(graphics, JAgamecanvas.screenHeight - this.bottomPadding - 30, this.cursorX4, this.elapsed2, this.bottomPadding, this.rowHeight, this.backgroundImage, this.lastSelection, this.focusIndex, this.revealCount, bgPattern, (byte)
            		19, false);
            if (this.menuState == 19 && blink == JAgamecanvas.flagOn) {
            	int offset = 0;
                // Arrow x is margin plus the index times the 25-pixel pitch. Index 2 gives 2 + 2 *
                // 25 = 52. The index comes from focusIndex when focusMode is on and from
                // lastSelection otherwise.
                offset += this.margin + ((this.focusMode == JAgamecanvas.flagOff) ? this.lastSelection
                    : this.focusIndex) * (this.layoutWidth - this.cellPadding + this.margin * 2);
                this.drawArrowButton(graphics, offset, JAgamecanvas.screenHeight - this.bottomPadding - 30 + this.margin, this.layoutWidth, this.layoutHeight, this.cellPadding);
            }
        } else if (this.menuState >= 19) {
            this.drawMenuItem(graphics, this.panelY, this.cursorX4, this.elapsed2, this.bottomPadding, this.rowHeight, this.backgroundImage, this.lastSelection, this.focusIndex, this.revealCount, bgPattern, (byte) 19, false);
            if (this.menuState == 19 && blink == JAgamecanvas.flagOn) {
            	int offset = 0;
                offset += this.margin + ((this.focusMode == JAgamecanvas.flagOff) ? this.lastSelection
                    : this.focusIndex) * (this.layoutWidth - this.cellPadding + this.margin * 2);
                this.drawArrowButton(graphics, offset, this.panelY + this.margin, this.layoutWidth, this.layoutHeight, this.cellPadding);
            }
        }
        // Labels the current entry with its name, just above the panel. Command 0 uses the
        // bottom-anchored panel, while others use panelY.
        if (this.focusMode == JAgamecanvas.flagOff && this.lastSelection != -1 && this.menuState != 22 && this.commandCode == 0) {
        	JAgamecanvas.smallFont.drawString(graphics, JAgamecanvas.characterNames[this.lastSelection],
            		this.margin * 2, JAgamecanvas.screenHeight - this.bottomPadding - 30 - JAgamecanvas.smallFont.lineHeight - (this.margin >> 1));
        } else if (this.focusMode == JAgamecanvas.flagOff && this.lastSelection != -1 && this.menuState != 22) {
        	JAgamecanvas.smallFont.drawString(graphics, JAgamecanvas.characterNames[this.lastSelection], this.margin * 2,
            		this.panelY - JAgamecanvas.smallFont.lineHeight - (this.margin >> 1));
        } else if (this.focusMode == JAgamecanvas.flagOn && this.focusIndex != -1 && this.menuState != 22) {
        	JAgamecanvas.smallFont.drawString(graphics, JAgamecanvas.characterNames[this.focusIndex], this.margin * 2,
            		this.panelY - JAgamecanvas.smallFont.lineHeight - (this.margin >> 1));
        }
        if (this.menuState == 20) {
            // State 20 grows the second panel back to listHeight, then reveals its entries every
            // 200 ms. After the last one, lastCursor starts at bonusKind for command 0 and at 0
            // otherwise.
            if (this.cursorX < this.layoutX) {
                this.cursorX += (this.layoutX - this.cursorX) / 3 + 1;
                if (this.cursorX >= this.layoutX) {
                    this.cursorX = this.layoutX;
                }
            } else if (this.itemRevealCount < JAgamecanvas.difficultyNameIds.length && System.currentTimeMillis() - this.lastTickTime >= 200L) {
                ++this.itemRevealCount;
                this.animating2 = true;
                if (this.itemRevealCount == JAgamecanvas.difficultyNameIds.length) {
                    this.actionFlag = JAgamecanvas.flagOn;
                    this.lastCursor = (byte) ((byte) ((this.commandCode == 0) ? this.bonusKind : 0));
                }
                this.lastTickTime = System.currentTimeMillis();
            }
            // Slides the side bar out. headerX is always screenWidth - barX + 10, so a barX of 0
            // puts the bar at x 250, past the 240-pixel screen.
            if (this.barX > this.layoutY) {
                this.barX -= (this.barX - this.layoutY) / 3 + 1;
                this.headerX = JAgamecanvas.screenWidth - this.barX + 10;
                if (this.barX <= this.layoutY) {
                    this.barX = this.layoutY;
                    this.headerX = JAgamecanvas.screenWidth - this.barX + 10;
                    this.actionFlag = JAgamecanvas.flagOn;
                    this.lastTickTime = System.currentTimeMillis();
                    // Once the bar has slid away, barTarget is reset to the widest of messages
                    // 26..28 plus margin * 6 + 10 (22 with the defaults). State 21 then opens the
                    // bar to exactly that width.
                    this.layoutY = Math.max(JAgamecanvas.smallFont.stringWidth(Utils.getTableKey(26)), JAgamecanvas.smallFont.stringWidth(Utils.getTableKey(27)));
                    this.layoutY = Math.max(this.layoutY, JAgamecanvas.smallFont.stringWidth(Utils.getTableKey(28)));
                    this.layoutY += this.margin * 6 + 10;
                } 
            } 
        } 
        if (this.menuState >= 20 && this.commandCode == 0) {
            this.drawMenuItem(graphics, this.listBaseY, this.cursorX, this.layoutX, this.bottomPadding, this.rowHeight, this.footerImage, this.lastCursor, -1, this.itemRevealCount, JAgamecanvas.careerLevel, (byte) 20, false);
            if (this.menuState == 20 && blink == JAgamecanvas.flagOn && this.lastCursor != -1) {
                this.drawArrowButton(graphics, this.margin + this.lastCursor * (this.layoutWidth - this.cellPadding + this.margin * 2), this.listBaseY + this.margin,
                		this.layoutWidth, this.layoutHeight, this.cellPadding);
            }
        } else if (this.menuState >= 20) {
            this.drawMenuItem(graphics, this.listBaseY, this.cursorX, this.layoutX, this.bottomPadding, this.rowHeight, this.footerImage, this.lastCursor, -1, this.itemRevealCount, JAgamecanvas.careerLevel, (byte) 20, false);
            if (this.menuState == 20 && blink == JAgamecanvas.flagOn && this.lastCursor != -1) {
                this.drawArrowButton(graphics, this.margin + this.lastCursor * (this.layoutWidth - this.cellPadding + this.margin * 2), this.listBaseY + this.margin,
                		this.layoutWidth, this.layoutHeight, this.cellPadding);
            }
        }
        if (this.lastCursor != -1 && this.menuState != 22) {
        	// difficultyNameIds holds message ids, so the label is looked up through Messages
        	// rather than shown directly.
        	JAgamecanvas.smallFont.drawString(graphics, Utils.getTableKey(JAgamecanvas.difficultyNameIds[this.lastCursor]),
            		this.margin * 2, this.listBaseY - JAgamecanvas.smallFont.lineHeight - (this.margin >> 1));
        }
        int imageX = 0;
        if (this.menuState >= 20 && this.menuState != 22 && this.lastCursor != -1) {
            // Centres the preview between one third of the screen and 47 pixels from the right
            // edge. With width 240 and a 60-pixel image: 80 + (113 - 60) / 2 = 106.
            imageX = JAgamecanvas.screenWidth / 3 + (JAgamecanvas.screenWidth - 47 - JAgamecanvas.screenWidth / 3 - this.isoImages[this.lastCursor].getWidth()) / 2;
            graphics.drawImage(this.isoImages[this.lastCursor], imageX, this.bottomY - this.margin * 3 + JAgamecanvas.smallFont.lineHeight, 0);
            String label = "" + this.mapSizes[this.lastCursor][0] + " x " + this.mapSizes[this.lastCursor][1];
            JAgamecanvas.smallFont.drawString(graphics, label,
            		imageX + (this.isoImages[this.lastCursor].getWidth() - JAgamecanvas.smallFont.stringWidth(label) >> 1), this.bottomY - this.margin * 3);
        } 
        // State 21 grows the side bar to barTarget. Only once it is fully open is the threshold
        // line for the highlighted option drawn under the preview.
        if (this.menuState == 21) {
            if (this.barX < this.layoutY) {
                this.barX += (this.layoutY - this.barX) / 3 + 1;
                this.headerX = JAgamecanvas.screenWidth - this.barX + 10;
                if (this.barX >= this.layoutY) {
                    this.barX = this.layoutY;
                    this.headerX = JAgamecanvas.screenWidth - this.barX + 10;
                    this.actionFlag = JAgamecanvas.flagOn;
                    this.lastTickTime = System.currentTimeMillis();
                } 
            } else {
            	String label = "" + this.mapThresholds[this.lastCursor][this.elapsed] + " " + Utils.getTableKey(25);
                JAgamecanvas.smallFont.drawString(graphics, label, imageX + (this.isoImages[this.lastCursor].getWidth() - JAgamecanvas.smallFont.stringWidth(label) >> 1),
                		this.bottomY + this.footerY - JAgamecanvas.smallFont.lineHeight + this.margin * 3);
            } 
        } 
        // Layered rounded rectangles anchored at headerX form the side bar. They move with
        // headerX, and are off screen whenever barX is 0.
        graphics.setColor(16758132);
        graphics.fillRoundRect(this.headerX - this.margin * 2, this.bottomY - this.margin * 2, JAgamecanvas.screenWidth, 30, 10, 10);
        graphics.setColor(9585664);
        graphics.fillRoundRect(this.headerX - this.margin * 2, this.bottomY + this.footerY - 30, JAgamecanvas.screenWidth, this.margin * 2 + 30, 10, 10);
        graphics.setColor(16762259);
        graphics.fillRect(this.headerX + 1, this.bottomY - this.margin * 2, JAgamecanvas.screenWidth, this.margin * 2 + 1);
        graphics.setColor(16678155);
        graphics.fillRect(this.headerX - this.margin * 2, this.bottomY + 1, this.margin * 2 + 1, this.footerY - 2);
        graphics.setColor(5646336);
        graphics.fillRect(this.headerX + 1, this.bottomY + this.footerY - 1, JAgamecanvas.screenWidth, this.margin * 2 + 1);
        graphics.setColor(12474624);
        graphics.fillRoundRect(this.headerX, this.bottomY, JAgamecanvas.screenWidth, this.footerY, 4, 4);
        int textX = this.headerX + this.margin;
        int textY = this.bottomY + this.margin * 2;
        int textId = 26;
        // Draws options 26, 27 and 28. The one at elapsed gets a triangle marker and is shifted
        // right by margin * 3 + 1 pixels to make room for it.
        for (int idx = 0; idx < 3; ++idx) {
            if (idx == this.elapsed) {
                int markerY = textY;
                // Adds a pixel for odd line heights so the triangle sits centred on the text.
                if (JAgamecanvas.smallFont.lineHeight % 2 != 0) {
                    ++markerY;
                }
                if (blink == JAgamecanvas.flagOn) {
                    graphics.setColor(-1);
                } else {
                    graphics.setColor(0);
                }
                graphics.fillTriangle(textX, markerY + this.margin, textX + (this.margin * 2 + 1), markerY + JAgamecanvas.smallFont.lineHeight / 2, textX, markerY + JAgamecanvas.smallFont.lineHeight - this.margin);
                JAgamecanvas.smallFont.drawString(graphics, Utils.getTableKey(textId++), textX + this.margin * 3 + 1, textY);
            } else {
            	JAgamecanvas.smallFont.drawString(graphics, Utils.getTableKey(textId++), textX, textY);
            }
            textY += this.margin + JAgamecanvas.smallFont.lineHeight;
        }
        // The exit transition runs every frame in state 22. The worker thread starts only when the
        // panels are at or below rowHeight and the background is fully black, and the null check
        // keeps it from starting twice.
        if (this.menuState == 22) {
            if (this.animThread == null && this.cursorX4 <= this.rowHeight && this.cursorX <= this.rowHeight && this.barX <= this.rowHeight && this.cursorOffset == 0
            		&& this.fadeGreen == 0 && this.fadeBlue == 0) {
                // everything has slid out and faded to black: start the worker thread once
                this.startFadeReset();
                (this.animThread = new AnimationThread(this, this.commandCode, this.lastCursor, (byte) this.elapsed, this.levelMode)).start();
            }
            // Each frame the panels shrink by 19 and the bar moves 38 to the right. Each colour
            // part drops by 10 and clamps at 0, so 255 reaches 0 after 26 frames.
            this.cursorX4 -= 19;
            this.cursorX -= 19;
            this.headerX += 38;
            this.barX = JAgamecanvas.screenWidth - this.headerX;
            this.cursorOffset = ((this.cursorOffset >= 10) ? (this.cursorOffset - 10) : 0);
            this.fadeGreen = ((this.fadeGreen >= 10) ? (this.fadeGreen - 10) : 0);
            this.fadeBlue = ((this.fadeBlue >= 10) ? (this.fadeBlue - 10) : 0);
        } 
        // The right label (message 15) is hidden while levelMode is on. The left label (message
        // 75) is always drawn.
        if (this.levelMode == JAgamecanvas.flagOff) {
            GameMenu.drawRightLabel(graphics, Utils.getTableKey(15));
        }
        GameMenu.drawLeftLabel(graphics, Utils.getTableKey(75));
        return 0;
    }

   /*
    * Runs menu-style screens on a MIDP GameCanvas: a staged pick menu, a full-screen fade overlay and
    * a shop screen. drawMenuState reads the static keyState once per call and moves menuState from 19
    * through 20 and 21 to 22. The back code 1024 steps back a stage or leaves through the GameMenu.
    * The fade is a small state machine: startFade, startFadeFromMid and startFadeReset set it, and
    * drawFade advances it one row per call, using rows that initGradient must build first. resetShop
    * sets up the shop state and snapshots it, then drawShop paints it every frame, loading images on
    * first use and easing the coin counter.
    */
    /**
     * Handles one frame of menu input and acts on at most one key per call. It either returns
     * early or sets canvas and nextState for the single assignment after the switch.
     */
    private void drawMenuState(Graphics graphics) {
        // The local copy bounds lastSelection; with commandCode 2, a pattern of 1 becomes 2, so
        // two entries can be picked instead of one.
        int backgroundPattern = JAgamecanvas.careerStage;
        if (commandCode == 2 && backgroundPattern == 1) {
            backgroundPattern++;
        }
        // Code 1024 is handled before any stage: in stages 20 and 21 it steps back one stage, and
        // in 19 or 22 it records a score and leaves for a screen picked by commandCode.
        if (levelMode == flagOff && keyState == 1024) {
            if (menuState != 19 && menuState != 22) {
                JAgamecanvas canvas;
                byte nextState;
                if (menuState == 20) {
                    // Going back to stage 19 clears the second list and the focus state, and
                    // difficulty -1 marks that no difficulty is set.
                    layoutX = -20;
                    itemRevealCount = 0;
                    lastCursor = -1;
                    focusMode = flagOff;
                    focusIndex = -1;
                    difficulty = -1;
                    canvas = this;
                    nextState = 19;
                    canvas.menuState = nextState;
                } else if (menuState == 21) {
                    layoutY = 0;
                    canvas = this;
                    nextState = 20;
                    canvas.menuState = nextState;
                }
                actionFlag = flagOff;
            } else {
                // The screen loaded depends on commandCode: 0 loads (4,3), 1 or 3 load (5,3), and
                // any other value loads (3,0); commandCode then resets to -1 and gameState becomes
                // 1.
                JAgamecanvas.menu.recordScore("int.png", null, -1, -1, 0);
                GameMenu gameMenu;
                String resourcePath;
                String text;
                int loadX;
                int loadY;
                if (commandCode == 0) {
                    gameMenu = JAgamecanvas.menu;
                    resourcePath = JAgamecanvas.resourcePath;
                    text = null;
                    loadX = 4;
                    loadY = 3;
                } else if (commandCode != 1 && commandCode != 3) {
                    gameMenu = JAgamecanvas.menu;
                    resourcePath = JAgamecanvas.resourcePath;
                    text = null;
                    loadX = 3;
                    loadY = 0;
                } else {
                    gameMenu = JAgamecanvas.menu;
                    resourcePath = JAgamecanvas.resourcePath;
                    text = null;
                    loadX = 5;
                    loadY = 3;
                }
                gameMenu.loadScreen(resourcePath, text, loadX, loadY);
                commandCode = -1;
                gameState = 1;
            }
            // Every 1024 path clears the input flags and returns, so none of the stage handling
            // below runs in the same call.
            clearInputFlags();
            return;
        }
        JAgamecanvas canvas;
        byte nextState;
        switch (menuState) {
            case 19:
                if (levelMode == 0) {
                    // Codes 32 and 4 step lastSelection up and down within 0..backgroundPattern-1,
                    // load that stage and restart the main sprite on the stage's frame.
                    if (keyState == 32 && focusMode == flagOff && this.lastSelection < backgroundPattern - 1) {
                        this.lastSelection++;
                        loadStage(this.lastSelection);
                        mainSprite.setFrames(cellData2[this.lastSelection][1][0]);
                        mainSprite.frame = 0;
                        coinVisible = 0;
                        return;
                    }
                    if (keyState == 4 && focusMode == flagOff && this.lastSelection > 0) {
                        this.lastSelection--;
                        loadStage(this.lastSelection);
                        mainSprite.setFrames(cellData2[this.lastSelection][1][0]);
                        mainSprite.frame = 0;
                        coinVisible = 0;
                        return;
                    }
                    // With focus on, focusIndex jumps over lastSelection: with lastSelection 1,
                    // focusIndex 0 and three entries, it lands on 2; if the slot after the skipped
                    // one does not exist, it stays put.
                    if (keyState == 32 && focusMode == flagOn && focusIndex < backgroundPattern - 1) {
                        if (focusIndex + 1 != this.lastSelection) {
                            focusIndex++;
                            return;
                        }
                        if (focusIndex + 1 == this.lastSelection && this.lastSelection + 1 < backgroundPattern) {
                            focusIndex += 2;
                            return;
                        }
                        return;
                    }
                    if (keyState == 4 && focusMode == flagOn && focusIndex > 0) {
                        if (focusIndex - 1 != this.lastSelection) {
                            focusIndex--;
                            return;
                        }
                        if (focusIndex - 1 == this.lastSelection && this.lastSelection - 1 >= 0) {
                            focusIndex -= 2;
                            return;
                        }
                        return;
                    }
                    // Only codes 256 and 512 confirm; any other key ends the call here.
                    if (keyState != 256 && keyState != 512) {
                        return;
                    }
                    int zero = 0;
                    int gap;
                    byte index;
                    if (focusMode == flagOff) {
                        gap = margin;
                        index = this.lastSelection;
                    } else {
                        gap = margin;
                        index = focusIndex;
                    }
                    // Cells step by cellWidth - cellPadding + 2*margin, which is 25 px with the
                    // defaults, so index 2 gives x = 2 + 50 = 52.
                    int cellX = gap + index * (layoutWidth - cellPadding + (margin << 1));
                    int cellY = panelY + margin + 1;
                    if (commandCode == 0) {
                        // With commandCode 0 the cell sits near the bottom: 260 - 0 - 30 + 3 = 233
                        // when bottomPadding is 0, instead of panelY + 3 = 138.
                        cellY = screenHeight - bottomPadding - 30 + margin + 1;
                    }
                    drawArrowButton(graphics, cellX + offsetX, cellY + offsetY, layoutWidth, layoutHeight, cellPadding);
                    // commandCode 0 stays in stage 19: it starts a darkening fade, sets needsSave,
                    // turns focus on and stores the pick in difficulty.
                    if (commandCode == 0) {
                        startFadeReset();
                        needsSave = flagOn;
                        focusMode = flagOn;
                        actionFlag = flagOff;
                        difficulty = this.lastSelection;
                        return;
                    }
                    // The condition reduces to commandCode 2 with focus off. Focus turns on and
                    // focusIndex lands on the first slot other than lastSelection: 1 when
                    // lastSelection is 0, otherwise 0.
                    if (commandCode == 2 && (commandCode != 2 || focusMode != flagOn)) {
                        focusMode = flagOn;
                        focusIndex = 0;
                        JAgamecanvas target;
                        int nextFocus;
                        if (this.lastSelection == focusIndex && focusIndex < 2) {
                            target = this;
                            nextFocus = target.focusIndex + 1;
                        } else {
                            if (this.lastSelection != focusIndex || focusIndex <= 0) {
                                return;
                            }
                            target = this;
                            nextFocus = target.focusIndex - 1;
                        }
                        target.focusIndex = (byte) nextFocus;
                        return;
                    }
                    // A confirm in any other case moves on to stage 20.
                    actionFlag = flagOff;
                    menuState = 20;
                    return;
                }
                // With levelMode not 0, stage 19 takes no input: the stored difficulty becomes the
                // selection and stage 20 follows.
                this.lastSelection = difficulty;
                actionFlag = flagOff;
                canvas = this;
                nextState = 20;
                break;
            case 20:
                {
                    // commandCode 0 skips the list: elapsed starts at bonusMode and the time is
                    // stamped for the 4000 ms wait in stage 21.
                    if (commandCode == 0) {
                        elapsed = bonusMode;
                        actionFlag = flagOff;
                        lastTickTime = System.currentTimeMillis();
                        canvas = this;
                        nextState = 21;
                        break;
                    }
                    // lastCursor moves within 0..careerLevel-1; it starts at -1, so the first code
                    // 32 selects entry 0.
                    if (keyState == 32 && lastCursor < careerLevel - 1) {
                        lastCursor++;
                        return;
                    }
                    if (keyState == 4 && lastCursor > 0) {
                        lastCursor--;
                        return;
                    }
                    if (keyState != 256 && keyState != 512) {
                        return;
                    }
                    int cellX = margin + lastCursor * (layoutWidth - cellPadding + (margin << 1));
                    int cellY = listBaseY + margin + 1;
                    drawArrowButton(graphics, cellX + offsetX, cellY + offsetY, layoutWidth, layoutHeight, cellPadding);
                    actionFlag = flagOff;
                    canvas = this;
                    nextState = 21;
                    break;
                }
            case 21:
                if (commandCode == 0) {
                    // Stays in stage 21 until 4000 ms have passed since lastTickTime, then falls
                    // through to stage 22.
                    if (System.currentTimeMillis() - lastTickTime < 4000L) {
                        return;
                    }
                } else {
                    JAgamecanvas target;
                    int nextElapsed;
                    // Codes 64 and 2 move elapsed within 0..2, one option row at a time.
                    if (keyState == 64 && elapsed < 2) {
                        target = this;
                        nextElapsed = target.elapsed + 1;
                        target.elapsed = nextElapsed;
                    } else if (keyState == 2 && elapsed > 0) {
                        target = this;
                        nextElapsed = target.elapsed - 1;
                        target.elapsed = nextElapsed;
                    }
                    if (keyState != 256 && keyState != 512) {
                        return;
                    }
                    // On confirm, a white rounded box is drawn and a triangle marks the chosen
                    // row, then the menu moves to stage 22.
                    graphics.setColor(16777215);
                    graphics.fillRoundRect(headerX, bottomY, screenWidth, footerY, 4, 4);
                    int left = headerX + margin;
                    int top = bottomY + margin * 2;
                    if (smallFont.lineHeight % 2 != 0) {
                        top++;
                    }
                    // Rows are margin + font height apart: with height 8, top is bottomY + 4, and
                    // elapsed 2 puts the row at top + 20; an odd height first moves top down 1 px.
                    int midY = top + elapsed * (margin + smallFont.lineHeight);
                    // The triangle points right: its base is on x = left from midY + 2 to midY +
                    // height - 2, and its tip is at left + 5, half the font height down.
                    graphics.fillTriangle(left, midY + margin, left + margin * 2 + 1, midY + smallFont.lineHeight / 2, left, midY + smallFont.lineHeight - margin);
                }
                canvas = this;
                nextState = 22;
                break;
            default:
                return;
        }
        // Every break above lands here, so each case sets canvas and nextState instead of
        // assigning menuState itself.
        canvas.menuState = nextState;
    }

    /**
     * True when any bit of mask is set in flags, not only when all of them are.
     */
    public static final boolean hasFlag(byte flags, int mask) {
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0..15 even for negative bytes, since only the low 4 bits survive the mask.
     */
    public static final int lowNibble(byte value) {
        return value & 0xf;
    }

    /**
     * Keeps the high 4 bits of value and ORs nibble in. nibble is not masked, so 0x35 with 0xA
     * gives 0x3A, but 0x35 with 0x12 gives 0x32.
     */
    public static final byte withLowNibble(byte value, int nibble) {
        byte masked;
        return (byte) ((masked = (byte) (value & ~0xf)) | nibble);
    }

    /**
     * Any nonzero state counts, including the queued states 3 and 4.
     */
    public final boolean isFading() {
        if (fadeState != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only for state 1, although state 3 also lightens.
     */
    public final boolean isFadingIn() {
        if (fadeState == 1) {
            return true;
        }
        return false;
    }

    /**
     * True only for state 2, although state 4 also darkens.
     */
    public final boolean isFadingOut() {
        if (fadeState == 2) {
            return true;
        }
        return false;
    }

    // One row of translucent black per fade step, darker with each step.
    private void initGradient() {
        // Must run before drawFade, which indexes these rows by cursorIndex.
        cellData = new int[fadeSteps][screenWidth];
        for (int step = 0; step < fadeSteps; step++) {
            // The shift binds looser than the division and multiplication: 255/10 is 25, so step 3
            // puts alpha 75 in the top byte with zero RGB, step 9 gives 225, and step 0 is fully
            // clear.
            int alpha = 255 / fadeSteps * step << 24 & ~0xffffff;
            for (int col = 0; col < screenWidth; col++) {
                cellData[step][col] = alpha;
            }
        }
    }

    /**
     * From idle, it starts lightening from the darkest row; while darkening (state 2), it queues a
     * lightening as state 4; in states 1, 3 and 4 it does nothing.
     */
    public final void startFade() {
        JAgamecanvas canvas;
        byte nextState;
        if (fadeState == 0) {
            cursorIndex = (byte) (fadeSteps - 1);
            canvas = this;
            nextState = 1;
        } else {
            if (fadeState != 2) {
                return;
            }
            canvas = this;
            nextState = 4;
        }
        canvas.fadeState = nextState;
    }

    /**
     * Works like startFade but begins one row lighter, at fadeSteps - 2.
     */
    public final void startFadeFromMid() {
        JAgamecanvas canvas;
        byte nextState;
        if (fadeState == 0) {
            cursorIndex = (byte) (fadeSteps - 2);
            canvas = this;
            nextState = 1;
        } else {
            if (fadeState != 2) {
                return;
            }
            canvas = this;
            nextState = 4;
        }
        canvas.fadeState = nextState;
    }

    /**
     * From idle, it starts darkening from the clear row 0; while lightening (state 1), it queues a
     * darkening as state 3; otherwise it does nothing.
     */
    public final void startFadeReset() {
        JAgamecanvas canvas;
        byte nextState;
        if (fadeState == 0) {
            cursorIndex = 0;
            canvas = this;
            nextState = 2;
        } else {
            if (fadeState != 1) {
                return;
            }
            canvas = this;
            nextState = 3;
        }
        canvas.fadeState = nextState;
    }

    // Covers the screen with the current gradient row, then steps the fade one row further.
    private void drawFade(Graphics graphics) {
        if (fadeState == 0) {
            return;
        }
        // The clip is reset so the overlay covers the whole screen, whatever clip earlier drawing
        // left.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int row = 0; row < screenHeight; row++) {
            // The same row is drawn once per screen line, screenHeight drawRGB calls per frame,
            // alpha-blended over what is already there.
            graphics.drawRGB(cellData[cursorIndex], 0, screenWidth, 0, row, screenWidth, 1, true);
        }
        // States 2 and 4 step towards darker rows; states 1 and 3, below, step towards lighter
        // ones.
        if (fadeState != 1 && fadeState != 3) {
            if (fadeState != 2 && fadeState != 4) {
                return;
            }
            cursorIndex++;
            // Past the darkest row, state 2 ends and the overlay is no longer drawn, while state 4
            // becomes state 1 at the darkest row.
            if (cursorIndex == cellData.length) {
                if (fadeState == 2) {
                    fadeState = 0;
                    return;
                }
                if (fadeState == 4) {
                    fadeState = 1;
                    cursorIndex = (byte) (cellData.length - 1);
                }
            }
            return;
        }
        cursorIndex--;
        // Past row 0, state 1 ends, while state 3 becomes state 2 and darkens from row 0.
        if (cursorIndex < 0) {
            if (fadeState == 1) {
                fadeState = 0;
                return;
            }
            if (fadeState == 3) {
                fadeState = 2;
                cursorIndex = 0;
            }
        }
    }

    /**
     * Enters the shop (gameState 3) and snapshots the coins and the first four item counts;
     * itemCounts and bestStats must hold at least four entries.
     */
    private void resetShop() {
        gameState = 3;
        coinState = 0;
        bestScore = coinCount;
        for (int i = 0; i < 4; i++) {
            bestStats[i] = itemCounts[i];
        }
        // The shown count jumps to the real one, so drawShop does not count on entry.
        displayedCoins = coinCount;
        if (itemDialog != null) {
            // The old dialog is dropped so that drawShop builds a new one for choice 0.
            itemDialog.dispose();
        }
        itemDialog = null;
        messageState = flagOff;
        coinVisible = flagOn;
        menuFrameImage = null;
        JAmain.Systemgc();
        panelStep = 1;
        iconImageAlt = Utils.loadImage(new StringBuffer().append(resourcePath).append("shopbar.png").toString());
        // The shop appears through a fade from the darkest row, or the fade is queued if one is
        // darkening.
        startFade();
    }

    /**
     * Paints the whole shop each call and advances its coin animation; the static images loaded
     * here are kept across resetShop.
     */
    private void drawShop(Graphics graphics) {
        if (panelImage == null) {
            panelImage = Utils.loadImage(new StringBuffer().append(resourcePath).append("shopbg.png").toString());
        }
        if (JAgamecanvas.cachedImage == null) {
            JAgamecanvas.cachedImage = Utils.loadImage(new StringBuffer().append(resourcePath).append("bonus_icons_shop.png").toString());
        }
        if (bonusIcon == null) {
            bonusIcon = Utils.loadImage(new StringBuffer().append(resourcePath).append("bonus_ico.png").toString());
        }
        graphics.drawImage(panelImage, 0, 0, 0);
        graphics.setColor(17561);
        graphics.fillRect(0, panelImage.getHeight(), screenWidth, screenHeight - panelImage.getHeight());
        graphics.setColor(16777215);
        // The item text box is built only when missing, in the area from the panel bottom to 9 px
        // above the screen bottom; the choice bound keeps titleIds in range.
        if (itemDialog == null && panelStep == 1 && coinState < titleIds.length) {
            itemDialog = new ScrollableText(Utils.getTableKey(titleIds[coinState]), 0, panelImage.getHeight(), screenWidth, screenHeight - panelImage.getHeight() - 9, 2, 2, 3, 256, font2);
        }
        int zero = 0;
        int slotX = 21;
        int spare = 0;
        graphics.setColor(16777215);
        // The sheet holds eight equal frames: slot i normally, and slot i + 4 when it is selected
        // and animating.
        int slotWidth = JAgamecanvas.cachedImage.getWidth() / 8;
        for (int slot = 0; slot < costs.length; slot++) {
            Graphics drawTarget;
            Image sheet;
            int srcWidth;
            int frame;
            if (panelStep == 1 && coinState == slot && animating == flagOn) {
                drawTarget = graphics;
                sheet = JAgamecanvas.cachedImage;
                srcWidth = slotWidth;
                frame = slot + 4;
            } else {
                drawTarget = graphics;
                sheet = JAgamecanvas.cachedImage;
                srcWidth = slotWidth;
                frame = slot;
            }
            drawTarget.drawRegion(sheet, srcWidth * frame, 0, slotWidth, JAgamecanvas.cachedImage.getHeight(), 0, slotX, 149 + smallFont.lineHeight, 0);
            // Each cost is centred over its icon. Slots sit 57 px apart from x 21 (21, 78, 135,
            // 192), with the cost at y 149 and the icon one font height lower.
            int textX = slotX + (slotWidth - 1 - smallFont.stringWidth(new StringBuffer().append("").append(costs[slot]).toString())) / 2;
            String cost = new StringBuffer().append("").append(costs[slot]).append("").toString();
            smallFont.drawString(graphics, cost, textX, 149);
            slotX += 57;
        }
        if (itemDialog != null) {
            itemDialog.paint(graphics);
            if (blockedFlag == flagOff) {
                // The description of the current choice is centred at y 186 and shown only when
                // blockedFlag is off.
                font2.drawString(graphics, Utils.getTableKey(descriptionIds[coinState]), screenWidth - font2.stringWidth(Utils.getTableKey(descriptionIds[coinState])) >> 1, 186);
            }
        }
        if (iconImageAlt == null) {
            iconImageAlt = Utils.loadImage(new StringBuffer().append(resourcePath).append("shopbar.png").toString());
        }
        int iconX = 10;
        while (true) {
            int drawX = iconX;
            // Tiles the bar along the bottom from x 10 while x < screenWidth - 10, so a 40 px tile
            // lands at 10, 50 and on up to 190; nothing is drawn if the image is null.
            if (iconX >= screenWidth - 10 || iconImageAlt == null) {
                break;
            }
            graphics.drawImage(iconImageAlt, drawX, screenHeight - iconImageAlt.getHeight(), 0);
            iconX = drawX + iconImageAlt.getWidth();
        }
        int totalWidth = 0;
        // Icon widths for the four items; the row's width is their sum plus the count texts plus
        // 10, centred on screen.
        int[] widths = {12, 17, 14, 13};
        for (int i = 0; i < 4; i++) {
            totalWidth += widths[i] + smallFont.stringWidth(new StringBuffer().append("").append(itemCounts[i]).toString());
        }
        totalWidth += 10;
        int startX = screenWidth - totalWidth >> 1;
        int rowY = screenHeight - 12;
        for (int item = 0; item < itemCounts.length; item++) {
            // Each icon is read centred from a 17 px cell of bonusIcon: item 0 from x 2, item 2
            // from 34 + 1 = 35. Its count is drawn 1 px to the right and 1 px higher.
            graphics.drawRegion(bonusIcon, item * widths[1] + (widths[1] - widths[item] >> 1), 0, widths[item], bonusIcon.getHeight(), 0, startX, rowY, 0);
            smallFont.drawString(graphics, new StringBuffer().append("").append(itemCounts[item]).toString(), startX + widths[item] + 1, rowY - 1);
            startX += 3 + smallFont.stringWidth(new StringBuffer().append("").append(itemCounts[item]).toString()) + widths[item];
        }
        if (coinAnimation == null) {
            // Built once with 13 px frames, its reference point at the centre and its position 2
            // px in from the top right corner.
            coinAnimation = new AnimatedSprite(Utils.loadImage(new StringBuffer().append(resourcePath).append("coin.png").toString()), 13, 13);
            coinAnimation.setFrames(coinFrames);
            coinAnimation.setOffset(6, 6);
            coinAnimation.setPosition(screenWidth - 2 - coinAnimation.width, 2);
        }
        coinAnimation.paint(graphics);
        // Advances one animation frame per drawShop call.
        coinAnimation.nextFrame();
        font2.drawString(graphics, new StringBuffer().append("").append(displayedCoins).append("").toString(),
                screenWidth - coinAnimation.width - font2.stringWidth(new StringBuffer().append("").append(displayedCoins).toString()) - 5, 0);
        // The shown coin count runs towards the real one in steps of 5.
        if (displayedCoins > coinCount) {
            // From 120 towards 107, the shown count goes 115, 110, then 105 is clamped to 107 and
            // the coin sequence restarts.
            displayedCoins -= 5;
            if (displayedCoins <= coinCount) {
                displayedCoins = coinCount;
                coinAnimation.setFrames(coinFrames);
            }
        } else if (displayedCoins < coinCount) {
            displayedCoins += 5;
            if (displayedCoins >= coinCount) {
                displayedCoins = coinCount;
                coinAnimation.setFrames(coinFrames);
            }
        }
        // While the static dialog's paint returns false, the dialog takes the key, and the key
        // state, input flags and action mask are cleared so nothing else acts on that press.
        if (dialog != null && !dialog.paint(graphics)) {
            dialog.handleInput(keyState);
            keyState = 0;
            clearInputFlags();
            actionMask = 0;
        }
        Graphics target;
        int textId;
        String text;
        // Soft-key labels: with modeFlag on, they are blank while a dialog shows, otherwise texts
        // 179 and 71, or 33 and 34 when blocked; with modeFlag off, they are 82 and 179.
        if (modeFlag == flagOn) {
            if (dialog != null) {
                // Blank labels as wide as the usual ones, so the soft-key bar keeps its size.
                String partial1 = "";
                String first;
                while (true) {
                    first = partial1;
                    // Spaces are added until the blank is at least as wide as text 179; the next
                    // loop does the same for text 71.
                    if (smallFont.stringWidth(first) >= smallFont.stringWidth(Utils.getTableKey(179))) {
                        break;
                    }
                    partial1 = new StringBuffer().append(first).append(" ").toString();
                }
                GameMenu.drawLeftLabel(graphics, first);
                String partial2 = "";
                String second;
                while (true) {
                    second = partial2;
                    if (smallFont.stringWidth(second) >= smallFont.stringWidth(Utils.getTableKey(71))) {
                        break;
                    }
                    partial2 = new StringBuffer().append(second).append(" ").toString();
                }
                target = graphics;
                text = second;
            } else {
                if (blockedFlag == flagOff) {
                    GameMenu.drawLeftLabel(graphics, Utils.getTableKey(179));
                    target = graphics;
                    textId = 71;
                } else {
                    GameMenu.drawLeftLabel(graphics, Utils.getTableKey(33));
                    target = graphics;
                    textId = 34;
                }
                text = Utils.getTableKey(textId);
            }
        } else {
            GameMenu.drawLeftLabel(graphics, Utils.getTableKey(82));
            target = graphics;
            textId = 179;
            text = Utils.getTableKey(textId);
        }
        // A single call draws whichever right label was chosen above.
        GameMenu.drawRightLabel(target, text);
    }

   /*
    * Handles input, drawing and state changes for a grid game canvas with a shop screen. handleInput2
    * turns the single-key value in keyState into shop actions: moving the choice, buying, undoing
    * purchases, restarting, or closing dialogs. When modeFlag is on, each key must match a character
    * queued in inputQueue. drawInventoryBar slides a bar of item counts in and out. revealTile and
    * markTile write tile indices into tileLayers and bits into tileFlags. drawEffects animates
    * particles chosen by bonusKind, and startLoading either restores saved shop stock or starts an
    * AnimationThread.
    */
    /**
     * Mode checks come first, so an open dialog swallows every key. The key is then turned into a
     * character and checked against inputQueue. Only then is it acted on as a shop command; most
     * branches return at once so that one key does one thing.
     */
    private void handleInput2() {
        if (modeFlag == flagOn) {
            if (pendingMessage != null) {
                showPendingMessage();
            }
            // While a dialog exists input stops here; once it reports closing, it is disposed and
            // all key state is cleared so the closing key is not replayed.
            if (dialog != null) {
                if (dialog.closing) {
                    if (dialog != null) {
                        dialog.dispose();
                    }
                    dialog = null;
                    keyState = 0;
                    clearInputFlags();
                    actionMask = 0;
                }
                return;
            }
        }

        if (fadeState == 0) {
            char key = '?';
            int validFlag = 0;
            int foundIndex = -1;


            if (modeFlag == flagOn) {
                // In the blocked state, keys other than 1024 and 512 fall through with key '?' and
                // validFlag 0.
                if (blockedFlag == flagOn) {
                    if (keyState == 1024) {
                        blockedFlag = flagOff;
                        if (itemDialog != null) {
                            itemDialog.dispose();
                        }
                        itemDialog = null;
                        clearInputFlags();
                        return;
                    } else if (keyState == 512) {
                        clearInputFlags();
                        blockedFlag = flagOff;
                        pageIndex = 0;
                        maxPage = (byte) (pageLists.length - 1);
                        slotStates[commandCode] = 0;
                        gameState = 0;
                        return;
                    }
                } else if (keyState == 4) {
                    key = 'L';
                    validFlag = 1;
                } else if (keyState == 2) {
                    key = 'U';
                    validFlag = 1;
                } else if (keyState == 64) {
                    key = 'D';
                    validFlag = 1;
                } else if (keyState == 32) {
                    key = 'R';
                    validFlag = 1;
                } else if (keyState == 256) {
                    validFlag = 1;
                    // Select maps to the digit of the current choice, e.g. choice 2 becomes '2';
                    // only the first digit is kept.
                    if (panelStep != 0) {
                        if (panelStep == 1) {
                            key = (new StringBuffer().append("").append(coinState)).toString().charAt(0);
                        }
                    } else {
                        key = 'X';
                    }
                } else {
                    if (keyState == 1024 && pendingMessage == null && dialog == null) {
                        blockedFlag = flagOn;
                        itemDialog = new ScrollableText(Utils.getTableKey(181), 0, panelImage.getHeight(),
                                screenWidth,
                                screenHeight - panelImage.getHeight() - 9, 2, 2, 3, 256, font2);
                        clearInputFlags();
                        return;
                    }
                    if (keyState == 512) {
                        key = 'X';
                    }
                }
                // validFlag survives only if every queued character is one of L, R, 0, 1, 2 or X.
                // For a queue ['L','U'] the 'U' drops it to 0.
                if (inputQueue != null) {
                    for (int idx = 0; idx < inputQueue.size(); idx++) {
                        char ch = ((Character) inputQueue.elementAt(idx)).charValue();
                        validFlag &= ((ch != 'L') && (ch != 'R') && (ch != '0') && (ch != '1') && (ch != '2') && (ch != 'X') ? 0 : 1);
                    }
                    // Only the first matching entry is consumed, so duplicates in the queue need
                    // one key each.
                    for (int idx = 0; idx < inputQueue.size(); idx++) {
                        if (((Character) inputQueue.elementAt(idx)).charValue() == key) {
                            foundIndex = idx;
                            inputQueue.removeElementAt(idx);
                            break;
                        }
                    }
                }
                // A known key that is not queued brings up the hint for menuSelection. For
                // example, with queue ['U'], pressing select on choice 1 gives '1', which is not
                // found, so text menuSelection is shown.
                if (((foundIndex == -1) && (validFlag == 0) && (menuSelection != -1) && (dialog == null) && (key != '?')) || ((key != '?') && ((key == '0') || (key == '1') || (key == '2') || (key == 'X') || (key == '3')) && (foundIndex == -1) && (menuSelection != -1))) {
                    showMessage(Utils.getTableKey(menuSelection));
                    return;
                }
            }
            if (keyState == 2) {
                if (itemDialog != null) {
                    itemDialog.handleInput(keyState);
                    return;
                }
            } else if (keyState == 64) {
                if (itemDialog != null) {
                    itemDialog.handleInput(keyState);
                    return;
                }
            } else if (keyState == 32) {
                // In scripted mode the move is allowed only when the queue held only permitted
                // characters or the key was found in it.
                if ((panelStep == 1) && (coinState < (costs.length - 1)) && (modeFlag == flagOff || (modeFlag == flagOn && (validFlag != 0 || foundIndex != -1)))) {
                    coinState++;
                    animFrame2 = 0;
                    animating = flagOn;
                    if (itemDialog != null) {
                        itemDialog.dispose();
                    }
                    itemDialog = null;
                    return;
                }
            } else if ((keyState == 4) && (coinState > 0)) {
                if ((modeFlag == flagOff || (modeFlag == flagOn && (validFlag != 0 || foundIndex != -1)))) {
                    coinState--;
                    animFrame2 = 0;
                    animating = flagOn;
                    if (itemDialog != null) {
                        itemDialog.dispose();
                    }
                    itemDialog = null;
                    return;
                }
            } else if (keyState == 256) {
                // Buying needs enough coins and, in scripted mode, a matching queued key; type 2
                // stops at 3 units.
                if (((panelStep) == 1) && (costs[coinState] <= coinCount) && (modeFlag == flagOff || (modeFlag == flagOn && (foundIndex != -1))) && ((coinState != 2) || ((coinState == 2) && ((itemCounts[2]) < 3)))) {
                    coinCount = coinCount - costs[coinState];
                    itemCounts[coinState]++;
                    animating = flagOn;
                    // Starts the purchase animation ten frames before frame 0.
                    animFrame2 = -10;
                    coinAnimation.setFrames(stepsOrder);
                    if (purchaseHistory == null) {
                        purchaseHistory = new Vector();
                    }
                    purchaseHistory.addElement(new Byte(coinState));
                    // Only this case plays a sound and returns early; other purchases fall through
                    // to the end.
                    if (modeFlag == flagOff && soundManager != null) {
                        soundManager.playEffect(6);
                        return;
                    }
                }
            } else if (keyState == 1024) {
                if (modeFlag == flagOff) {
                    restartLevel();
                    startFadeReset();
                    return;
                }
            } else if (keyState == 512) {
                // Undo pops the newest purchase and refunds its cost. If costs[1] were 5 and
                // coinCount 3, undoing a type-1 buy gives 8. If that type's count is already 0,
                // nothing changes.
                if (purchaseHistory != null && purchaseHistory.size() > 0) {
                    if (modeFlag == flagOff) {
                        byte lastType = ((Byte) purchaseHistory.elementAt(purchaseHistory.size() - 1)).byteValue();
                        if (itemCounts[lastType] != 0) {
                            purchaseHistory.removeElementAt(purchaseHistory.size() - 1);
                            coinAnimation.setFrames(stepsOrder);
                            itemCounts[lastType]--;
                            coinCount = coinCount + costs[lastType];
                        }
                        return;
                    } else {
                        // In scripted mode, 512 leaves the shop: shop images are released, then
                        // menu images, stage 0, the cursor sprite and the bar image are loaded.
                        if (modeFlag == flagOn && foundIndex != -1) {
                            gameState = 0;
                            panelImage = null;
                            cachedImage = null;
                            iconImageAlt = null;
                            // The sprite is pointed at a 1x1 image before being dropped, so it no
                            // longer refers to the shop bitmap.
                            Image blank = Image.createImage(1, 1);
                            coinAnimation.setFrameImage(blank, 1, 1);
                            coinAnimation = null;
                            JAmain.Systemgc();
                            loadMenuImages();
                            loadStage((byte)0);
                            // The cursor sprite is static and built only once; its frame width is
                            // the image width divided by cursorFrameCount.
                            if (cursorSprite == null) {
                                Image cursorImage = Utils.loadImage((new StringBuffer().append(resourcePath).append("cursore.png")).toString());
                                cursorSprite = new AnimatedSprite(cursorImage, cursorImage.getWidth() / cursorFrameCount, cursorImage.getHeight());
                                cursorSprite.setFrames(cursorLookup[cursorFrame]);
                                setCursorFrame(cursorFrame);
                            }
                            iconImage = Utils.loadImage((new StringBuffer().append(resourcePath).append("invbar.png")).toString());
                            JAmain.Systemgc();
                        }
                    }
                }
            }
        }
    }

    /**
     * The bar and bonus images are loaded on first use. The bar is moved a third of the remaining
     * distance each frame, then the four slots are drawn with icon and count. A two-line prompt is
     * centred on screen while hovering and no other overlay is active.
     */
    private void drawInventoryBar(Graphics graphics) {
        if (iconImage == null) {
            iconImage = Utils.loadImage((new StringBuffer().append(resourcePath).append("invbar.png")).toString());
            // A freshly loaded bar starts fully hidden off the left edge.
            barX2 = -iconImage.getWidth();
        }
        if (bonusIcon == null) {
            bonusIcon = Utils.loadImage((new StringBuffer().append(resourcePath).append("bonus_ico.png")).toString());
        }
        if (inputX == flagOn && barState == flagOff && barX2 < 0) {
            // Eases in by a third of the remaining distance plus one. With width 90: -90, -59,
            // -39, -25, -16, -10, -6, -3, -1, 0.
            barX2 += ((-barX2) / 3) + 1;
            if (barX2 > 0) {
                barX2 = 0;
            }
        } else if (barState == flagOn && barX2 > (-iconImage.getWidth())) {
            // Eases out the same way. With width 90 from 0: -31, -51, -65 and so on down to -90,
            // where both flags reset.
            barX2 += (((-iconImage.getWidth()) - barX2) / 3) - 1;
            if (barX2 < (-iconImage.getWidth())) {
                barX2 = (-iconImage.getWidth());
            }
            if (barX2 == (-iconImage.getWidth())) {
                inputX = flagOff;
                barState = flagOff;
            }
        }
        // A fully shown bar in scripted mode consumes a queued 'O'.
        if (barX2 == 0 && modeFlag == flagOn) {
            inputQueue.removeElement(new Character('O'));
        }
        graphics.drawImage(iconImage, barX2, 0, 0);
        int x = barX2 + 2;
        // The bonus image is a strip of 8 cells: 0 to 3 are normal icons, 4 to 7 their highlighted
        // forms.
        int cellW = bonusIcon.getWidth() / 8;
        int cellH = bonusIcon.getHeight();
        for (int slot = 0; slot < 4; slot++) {
            if (barStep == slot && hoverState >= flagOn && animating == flagOn) {
                graphics.drawRegion(bonusIcon, (slot + 4) * cellW, 0, cellW, cellH, 0, x, 1, 0);
            } else {
                graphics.drawRegion(bonusIcon, slot * cellW, 0, cellW, cellH, 0, x, 1, 0);
            }
            int textX = x + (cellW + 1);
            smallFont.drawString(graphics, (new StringBuffer().append("").append(itemCounts[slot])).toString(), textX, 0);
            // Each slot is spaced to fit a two-digit count.
            x = textX + (smallFont.stringWidth("00") + 2);
        }
        if (hoverState >= flagOn && currentText == null && blockedFlag == flagOff && actionPressed == flagOff && aimY == flagOff && !paused3) {
            String text = Utils.getTableKey(128);
            if (font2 != null) {
                // Text 128 must contain '|' to split it into two lines. The pair is centred
                // vertically, with the second line one font height plus one pixel lower.
                font2.drawString(graphics, text.substring(0, text.indexOf("|")), (screenWidth - font2.stringWidth(text.substring(0, text.indexOf("|")))) >> 1, ((screenHeight - (2 * font2.lineHeight)) + 1) >> 1);
                font2.drawString(graphics, text.substring(text.indexOf("|") + 1), (screenWidth - font2.stringWidth(text.substring(text.indexOf("|") + 1))) >> 1, (((((screenHeight - (2 * font2.lineHeight)) + 1)) >> 1) + (font2.lineHeight + 1)) >> 0);
            } else {
                graphics.setFont(font);
                // Graphics.setColor(int) keeps only the low 24 bits, so -1 draws white.
                graphics.setColor((animating == flagOn) ? 0 : -1);
                graphics.drawString(text.substring(0, text.indexOf("|")), (screenWidth - font.stringWidth(text.substring(0, text.indexOf("|")))) >> 1, ((screenHeight - (2 * font.getHeight())) + 1) >> 1, 0);
                graphics.drawString(text.substring(text.indexOf("|") + 1), (screenWidth - font.stringWidth(text.substring(text.indexOf("|") + 1))) >> 1, (((((screenHeight - (2 * font.getHeight())) + 1)) >> 1) + (font.getHeight() + 1)) >> 0, 0);
            }
        }
    }

    /**
     * Releases shop images, stamps the time and marks state for saving. Unless pendingEnd is set,
     * it advances bonusKind and the career, then re-enters state 0.
     */
    private void restartLevel() {
        needsSave = flagOn;
        lastTickTime = System.currentTimeMillis();
        purchaseHistory = null;
        menuFrameImage = null;
        GameMenu.splashImage = null;
        iconImage = null;
        backImage2 = null;
        clockDigitsImage = null;
        bonusIcon = null;
        panelImage = null;
        coinAnimation = null;
        cachedImage = null;
        JAmain.Systemgc();
        // pendingEnd set by startLoading makes this restart skip progression once.
        if (pendingEnd == flagOff) {
            bonusKind++;
            if (careerLevel < 5) {
                careerLevel++;
                Utils.openStore("MS_Unlocked");
                // The record is a comma-separated line: background pattern, career level, best
                // rank, then the three rank codes. It is written only when careerLevel rises,
                // which stops at 5.
                Utils.saveString((new StringBuffer().append("").append(careerStage).append(",").append(careerLevel).append(",").append(rankFlag).append(",").append(rankCodes[0]).append(",").append(rankCodes[1]).append(",").append(rankCodes[2])).toString());
                Utils.closeStore();
            }
        } else {
            pendingEnd = flagOff;
        }
        clearInputFlags();
        enterState((byte)0, false, (byte)1);
    }

    /**
     * An empty list is skipped so quickSort is never called with hi of -1.
     */
    public final void sortItems() {
        if (!itemList.isEmpty()) {
            quickSort(itemList, 0, itemList.size() - 1);
        }
    }

    // Sorts itemList by each entry's third value; the vector argument is only passed on in the recursion.
    public final void quickSort(Vector vector, int lo, int hi) {
        // Ranges of zero or one element are already sorted.
        if (hi <= lo) {
            return;
        }
        int pivot = partition(lo, hi);
        quickSort(vector, lo, pivot - 1);
        quickSort(vector, pivot + 1, hi);
    }

    /**
     * Uses the element at hi as pivot. With keys [5,1,3]: low stops on 5, high stops on 1, and
     * they swap to [1,5,3]. Next low stops on 5 at 1 and high on 1 at 0, so they have crossed. The
     * pivot swaps into place, giving [1,3,5] and returning 1.
     */
    private int partition(int lo, int hi) {
        int low = lo - 1;
        int high = hi;
        while (true) {
            // This scan needs no bound, since the pivot at hi is not less than itself.
            if (((int[]) itemList.elementAt(++low))[2] < ((int[]) itemList.elementAt(hi))[2]) {
                continue;
            }
            // The downward scan stops at lo so high never leaves the range.
            while (((int[]) itemList.elementAt(hi))[2] < ((int[]) itemList.elementAt(--high))[2]) {
                if (high == lo) {
                    break;
                }
            }
            if (low >= high) {
                break;
            }
            swapItems(low, high);
        }
        // Moves the pivot between the smaller and larger parts; the returned index is its final
        // place.
        swapItems(low, hi);
        return low;
    }

    private void swapItems(int i1, int i2) {
        int[] tmp = (int[]) itemList.elementAt(i1);
        itemList.setElementAt(itemList.elementAt(i2), i1);
        itemList.setElementAt(tmp, i2);
    }

    /**
     * Row and col index tileFlags; layer cells are offset by originX and originZ. A cell without
     * bit 16 gets bit 0x80 and base tile 8. Its overlay shows the number of bit-16 cells among its
     * eight neighbours.
     */
    private void revealTile(int row, int col) {
        if (!hasFlag(tileFlags[row][col], 16)) {
            if (muted == flagOff && drawState == flagOff && !chargeReady && GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0) {
                soundManager.playEffect(1);
            }
            tileFlags[row][col] |= (byte)0x80;
            tileLayers[tileLayer][row + originX][col + originY] = (byte)(8 + tileOffsets[currentTile]);
            int count = 0;
            for (int r = row - 1; r <= row + 1; r++) {
                for (int c = col - 1; c <= col + 1; c++) {
                    // Neighbours off the grid are skipped; the column bound assumes all rows are
                    // as long as row 0.
                    if (r >= 0 && r < tileFlags.length && c >= 0 && c < tileFlags[0].length && hasFlag(tileFlags[r][c], 16)) {
                        count++;
                    }
                }
            }
            if (count > 0) {
                // N neighbours select overlay tile N-1, so 3 gives offset plus 2; with none the
                // overlay is left unchanged.
                tileLayers[tileStep][row + originX][col + originY] = (byte)((count - 1) + tileOffsets[currentTile]);
            }
        }
    }

    /**
     * Unlike revealTile, row and col are layer coordinates and are shifted back by the origin to
     * index tileFlags. An unmarked cell gets bit 0x20 while flagCounts[0] is below mineCount,
     * otherwise bit 0x40. A 0x40 cell is upgraded to 0x20 once room exists.
     */
    private void markTile(int row, int col) {
        if (!marking) {
            if (muted == flagOff && GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0) {
                soundManager.playEffect(2);
            } else {
                marking = false;
            }
        }
        if (!hasFlag(tileFlags[row - originX][col - originY], 32) && !hasFlag(tileFlags[row - originX][col - originY], 64)) {
            if (flagCounts[0] < mineCount) {
                flagCounts[playerIndex]++;
                tileLayers[tileLayer][row][col] = (byte)(17 + tileOffsets[currentTile]);
                // The overlay tile differs per player: 12 for player 0, 13 for player 1.
                tileLayers[tileStep][row][col] = (byte)((12 + playerIndex) + tileOffsets[currentTile]);
                tileFlags[row - originX][col - originY] |= (byte)0x20;
            } else {
                tileLayers[tileLayer][row][col] = (byte)(17 + tileOffsets[currentTile]);
                tileLayers[tileStep][row][col] = (byte)(16 + tileOffsets[currentTile]);
                tileFlags[row - originX][col - originY] |= (byte)0x40;
            }
        } else if (hasFlag(tileFlags[row - originX][col - originY], 64)) {
            if (flagCounts[0] < mineCount) {
                flagCounts[playerIndex]++;
                tileFlags[row - originX][col - originY] |= (byte)0x20;
                tileFlags[row - originX][col - originY] &= (byte)(~0x40);
                tileLayers[tileLayer][row][col] = (byte)(17 + tileOffsets[currentTile]);
                tileLayers[tileStep][row][col] = (byte)((12 + playerIndex) + tileOffsets[currentTile]);
            }
        }
    }

    /**
     * Effect 1 draws grey streaks with random full-screen flashes. Effect 3 draws small white
     * squares drifting down. Particles leaving the bottom are respawned at the top at a random x
     * from -5 to screenWidth+4.
     */
    private void drawEffects(Graphics graphics) {
        if (bonusKind == 1 && effectMode == flagOn) {
            graphics.setColor(200, 200, 200);
            for (int idx = 0; idx < particles.length; idx++) {
                // Streaks fall their own length plus 10 pixels per frame.
                particles[idx][1] += particles[idx][3] + 10;
                if (particles[idx][1] >= screenHeight) {
                    particles[idx][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
                    particles[idx][1] = -3;
                    particles[idx][2] = 0;
                    particles[idx][3] = Math.abs(random.nextInt() % 3) + 1;
                }
                graphics.drawLine(particles[idx][0], particles[idx][1], particles[idx][0] + particles[idx][2], particles[idx][1] + particles[idx][3]);
            }

            // Counting down from N, frames at -1 through -10 flash (ten frames, each with a
            // one-in-three chance of a white fill). At -10 a new delay of 0 to 699 is drawn.
            if (flashTimer < 0) {
                for (int idx = 0; idx < screenHeight; idx++) {
                    graphics.drawRGB(colorBuffer, 0, screenWidth, 0, idx, screenWidth, 1, true);
                }
                graphics.setColor(16777215);
                if (Math.abs(random.nextInt() % 3) == 0) {
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                if (flashTimer == -10) {
                    flashTimer = Math.abs(random.nextInt() % 700);
                }
            }
            flashTimer--;
        } else if (bonusKind == 3) {
            graphics.setColor(16777215);
            for (int idx = 0; idx < particles.length; idx++) {
                // Squares move 0 or 1 right and 1 or 2 down per frame, and their size equals their
                // vertical step.
                particles[idx][0] += particles[idx][2];
                particles[idx][1] += particles[idx][3];
                if (particles[idx][1] >= screenHeight) {
                    particles[idx][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
                    particles[idx][1] = 0;
                    particles[idx][2] = Math.abs(random.nextInt() % 2);
                    particles[idx][3] = Math.abs(random.nextInt() % 2) + 1;
                }
                graphics.fillRect(particles[idx][0], particles[idx][1], particles[idx][3], particles[idx][3]);
            }
        }
    }

    /**
     * Mode flagOff first adds the tickTimer reading to totalTime. Command 0 restores saved coins
     * and stock and resets the shop without starting a thread. Any other command starts an
     * AnimationThread, built either from shop and bonus values or from board size and mine count.
     */
    public final void startLoading(byte mode) {
        if (mode == flagOff) {
            totalTime += (long)tickTimer(3, 0);
        }
        maxPage = 0;
        // Setting pendingEnd here makes the next restartLevel keep the career level.
        if (commandCode == 0) {
            pendingEnd = flagOn;
            coinCount = bestScore;
            for (int i = 0; i < 4; i++) {
                itemCounts[i] = bestStats[i];
            }
            resetShop();
            return;
        }
        // The current difficulty and layer index are kept in lastSelection and focusIndex before
        // the thread starts.
        if (autoAdvance == flagOn) {
            lastSelection = difficulty;
            focusIndex = layerIndex1;
            animThread = new AnimationThread(this, commandCode, bonusKind, bonusMode, (byte)0);
        } else {
            startFadeReset();
            animThread = new AnimationThread(this, boardWidth, boardHeight, mineCount, flagOn);
        }
        animThread.start();
    }

   /*
    * Runs a mine-finding board game on a MIDP GameCanvas: it loads a level script, builds a board of
    * hidden mines, applies the player's special items and paints the board with cursor, hover and
    * explosion effects. A level starts through startLevel, which reads the "/t<level>.dat" script,
    * sizes and fills the mine grid and loads art. Free play goes through setupBoard instead. The
    * board cells live in grid, indexed from zero, while tileLayers holds the wider drawn map whose
    * board starts at originX/originY. paintBoard reads both every frame and first runs updateFrame
    * and handleInput, so state changes land before drawing.
    */
  // Reads "/t<level>.dat": a line with "@" gives the page count, then lines
  // alternate between page entries and sprite entries; "//" lines are skipped.
  private void loadScript() {
      // Reads one char at a time; a line is handled only when its newline (10) arrives, so text
      // after the final newline is never handled.
      StringBuffer strBuffer = new StringBuffer();
      char[] charArray = new char[ 1 ];
      // Each loadProgress update followed by flushGraphics lets the loading screen show progress
      // partway through the read.
      loadProgress = 2;
      flushGraphics();
      InputStreamReader iStreamReader = new InputStreamReader(
              ( getClass().getResourceAsStream( "/t" + commandCode + ".dat" ) ) );
      loadProgress = 5;
      flushGraphics();
      boolean skipLine = true;
      int i = (int) 0;

      try {
          while ( iStreamReader.read( charArray, 0, 1 ) != -1 ) {
              if ( charArray[ 0 ] == 10 ) {
                  // A line starting with two '/' (47) is a comment and only clears the buffer.
                  if ( strBuffer.charAt( 0 ) == 47 && strBuffer.charAt( 1 ) == 47 ) {
                  } else {
                      String strLine = strBuffer.toString();
                      int startIndex;
                      if ( (startIndex = strLine.indexOf( "@" )) == -1 ) {
                          // skipLine flips on every data line, so lines go page, sprite, page,
                          // sprite; i moves on only after a sprite line, which keeps each pair at
                          // the same index.
                          if ( skipLine ) {
                              String[] strLine2 = Utils.split( strLine, "\t" );
                              Vector vLine = new Vector();
                              String str;
                              for ( int k = (int) 0; k < strLine2.length; k++ ) {
                                  vLine.addElement( str = strLine2[ k ] );
                                  // The token after "I" is added as its argument and skipped by
                                  // the loop, so it is never checked for "I" itself.
                                  if ( str.equals( "I" ) ) {
                                      vLine.addElement( strLine2[ ++k ] );
                                  }
                              }
                              pageLists[ i ] = vLine;
                              skipLine = skipLine ? false : true;
                          } else {
                              // A sprite line keeps only its first field, plus the second one when
                              // present.
                              String[] strLine2 = Utils.split( strLine, "\t" );
                              Vector vLine = new Vector();
                              vLine.addElement( strLine2[ (int) 0 ] );
                              if ( strLine2.length != 1 ) {
                                  vLine.addElement( strLine2[ 1 ] );
                              }
                              spriteLists[ i ] = vLine;
                              skipLine = skipLine ? false : true;
                              i++;
                          }
                      } else {
                          // The number after "@" sizes both arrays, so that line must come before
                          // any data line.
                          strLine = strLine.substring( startIndex + 1 );
                          int pageSize = Integer.parseInt( strLine );
                          pageLists = new Vector[ pageSize ];
                          spriteLists = new Vector[ pageSize ];
                      }
                  }
                  strBuffer.setLength( 0 );
              } else {
                  strBuffer.append( charArray );
              }
          }
          loadProgress = 12;
          flushGraphics();
      } catch ( IOException ex ) {
          ex.printStackTrace();
      }

      try {
          loadProgress = 15;
          flushGraphics();
          iStreamReader.close();
      } catch ( IOException ex ) {
          ex.printStackTrace();
      }

      loadProgress = 18;
      flushGraphics();
      pageIndex = (byte) 0;
      maxPage = (byte) 0;
      blockedFlag = flagOff;
      // Slot state 2 is used once here: it is set back to 0 and the last sprite entry's first
      // field becomes "-4".
      if ( slotStates[ commandCode ] == 2 ) {
          slotStates[ commandCode ] = 0;
          spriteLists[ spriteLists.length - 1 ].setElementAt( "-4", 0 );
      }
      modeFlag = flagOn;
      System.gc();
  }

  public final void startLevel( byte level ) {
      forceMove = false;
      commandCode = level;
      GameMenu.splashImage = null;
      // resetState runs before the counters below are set, so the values assigned afterwards are
      // the ones that hold for the new level.
      resetState();
      pendingEnd = flagOff;
      effectMode = flagOff;
      runState = flagOn;
      loadProgress = 0;
      flushGraphics();
      difficulty = 0;
      layerIndex1 = 1;
      bonusKind = 0;
      bonusMode = 0;
      playerIndex = 0;
      totalTime = 0;
      coinCount = lastDifficulty;
      itemCounts[3] = itemCounts[2] = itemCounts[1] = itemCounts[0] = 0;
      loadScript();
      startFadeFromMid();
      loadProgress = 20;
      flushGraphics();
      // bonusKind and bonusMode were just set to 0, so this gives a 10 by 10 board with 10 mines.
      boardWidth = mapSizes[bonusKind][0];
      boardHeight = mapSizes[bonusKind][1];
      minRow = originY - 1;
      maxRow = originY + boardHeight;
      loadProgress = 30;
      flushGraphics();
      mineCount = mapThresholds[bonusKind][bonusMode];
      // Works in 16.16 fixed point: one minus twice the mine share of the cells. For 10 mines on
      // 100 cells: 65536 - 1310720/100 = 52429, then 52429*30 >> 16 = 24, and 24*91749/65535 gives
      // a levelScore of 33; timeLimit becomes 200.
      int density = 65536 - (mineCount << 1 << 16) / (boardWidth * boardHeight);
      density = (density * 30) >> 16;
      timeLimit = (density * 91749) / 65535;
      maxTiles = mineCount * 20;
      loadProgress = 35;
      flushGraphics();
      // effectMode was set to flagOff above, so this call always loads the map named for
      // bonusKind.
      if ( (bonusKind == 1) && (effectMode == flagOn) ) {
          loadMap( "2l_10_15_r.mim" );
      } else {
          loadMap( levelImageNames[bonusKind] );
      }
      // The grid is made only after the map loads and is passed straight to placeMines with the
      // same size.
      tileFlags = new byte[ boardWidth ][ boardHeight ];
      placeMines( boardWidth, boardHeight );
      loadProgress = 70;
      flushGraphics();
      tickTimer( 1, 0 );
      moveState[ 0 ] = difficulty;
      moveState[ 1 ] = layerIndex1;
      // The stage sprite is loaded only the first time; later levels reuse the existing
      // mainSprite.
      if ( mainSprite == null ) {
          loadStage( moveState[ playerIndex ] );
      }
      loadProgress = 80;
      flushGraphics();
      loadMenuImages();
      loadProgress = 90;
      flushGraphics();
      if (GameMenu.soundOn == 1) soundManager.playTune(bonusKind);
      JAmain.Systemgc();
      loadProgress = 100;
      flushGraphics();
      runState = flagOff;
      clearInputFlags();
      gameState = flagOff;
  }

  private void applyAction() {
      // Item 1 can never be used here, and any item whose count is 0 or less only shows message
      // 107.
      if ((barStep == 1 || itemCounts[barStep] <= 0)) {
          showText( Utils.getTableKey( 107 ), -1, 2000, font2, 0 );
          return;
      }
      // Using an item clears any hover state; state 2 also raises doneFlag.
      if ( hoverState == 1 ) {
          hoverState = 0;
      } else {
          if ( hoverState == 2 ) {
              hoverState = 0;
              barState = flagOn;
          }
      }
      switch ( barStep ) {
          case 0:
              // Item 0 refuses once the flags placed by both players reach mineCount, so the
              // modulus below stays positive.
              if ( (flagCounts[0] + flagCounts[1]) >= mineCount ) {
                  showText( Utils.getTableKey( 137 ), -1, 2000, font2, 0 );
                  return;
              }
              itemCounts[0]--;
              // Picks a random rank among the mine cells; the scan counts mines without bit 32,
              // column by column, and stops when the count drops below zero. With rank 2 the
              // cursor lands on the third such cell.
              int mineToRemove = Math.abs( random.nextInt() % (mineCount - flagCounts[playerIndex]) );
              search:
              for ( int x = 0; x < boardWidth; x++ ) {
                  for ( int y = 0; y < boardHeight; y++ ) {
                      if ( hasFlag( tileFlags[ x ][ y ], 16 ) && !hasFlag( tileFlags[ x ][ y ], 32 ) ) {
                          mineToRemove--;
                      }
                      if ( mineToRemove < 0 ) {
                          cursorPos[ 0 ] = x + originX;
                          cursorPos[ 1 ] = y + originY;
                          updateView( cursorPos[ 0 ], cursorPos[ 1 ] );
                          blockedFlag2 = flagOn;
                          // Vibration is used only when sound is off.
                          if (GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0) soundManager.playEffect(4);
                          break search;
                      }
                  }
              }
              if ( modeFlag == flagOn ) {
                  // In script mode the pending '0' key is taken out of the input queue so the
                  // action does not run again.
                  inputQueue.removeElement( new Character( '0' ) );
              }
              return;
          case 2:
              // Item 2 only sets blockedFlag2 and clears hover; its count is not reduced here.
              muted = flagOn;
              hoverState = flagOff;
              break;
          case 3:
              if (GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0) soundManager.playEffect(5);
              itemCounts[3]--;
              lastTime = System.currentTimeMillis();
              // Item 3 starts the radar reveal from the cursor row: both row bounds collapse onto
              // it and revealMode makes paintBoard draw every mine.
              minRow = maxRow = cursorPos[ 1 ];
              arrowImage2 = Utils.loadImage( resourcePath + "radar.png" );
              iconSheet = Utils.loadImage( resourcePath + "mina.png" );
              dragMode = 0;
              revealMode = true;
              return;
          default:
              break;
      }
  }

  public final void restartLevel2() {
      // setupBoard is called with flagOff, which skips its own resetState and clears the board
      // instead of placing new mines, so the reset has to happen here.
      resetState();
      loadFreePlay();
      setupBoard( boardWidth, boardHeight, mineCount, flagOff );
  }

  public final void setupBoard( int aX, int aY, int pR, byte gm ) {
      releaseImages();
      clearImages();
      if ( gm == flagOn ) {
          resetState();
      }
      commandCode = (byte) 1;
      autoAdvance = flagOff;
      boardWidth = aX;
      boardHeight = aY;
      // The map adds a 6-cell border on each side of the board, so mapWidth is aX + 12 and the
      // board starts at (6, 6).
      mapWidth = aX + 12;
      mapHeight = aY + 12;
      originX = 6;
      originY = 6;
      this.mineCount = pR;
      maxTiles = pR * 23;
      timeLimit = aX * aY;
      images = new Image[ 1 ];
      images[ 0 ] = Utils.loadImage( resourcePath + "classic0.png" );
      currentTile = 0;
      tileOffsets = new int[ 1 ];
      tileOffsets[ currentTile ] = (int) 0;
      tileFlags = new byte[ aX ][ aY ];
      tileLayers = new byte[ 2 ][ mapWidth ][ mapHeight ];
      // Every map cell starts empty in both layers, then only the board area of the active layer
      // is covered with tile 11.
      for ( int i = 0; i < mapWidth; i++ ) {
          for ( int j = 0; j < mapHeight; j++ ) {
              this.tileLayers[ tileLayer ][ i ][ j ] = -1;
              this.tileLayers[ tileStep ][ i ][ j ] = -1;
          }
      }
      for ( int i = originX; i < mapWidth - originX; i++ ) {
          for ( int j = originY; j < mapHeight - originY; j++ ) {
              this.tileLayers[ tileLayer ][ i ][ j ] = 11;
          }
      }
      if ( gm == flagOn ) {
          this.placeMines( aX, aY );
      } else {
          this.loadTiles();
      }
      cursorPos[ 0 ] = originX;
      cursorPos[ 1 ] = originY;
      backImage2 = Utils.loadImage( resourcePath + "bar_c.png" );
      clockDigitsImage = Utils.loadImage( resourcePath + "clock_num.png" );
      // The clock digit strip holds 11 equal frames side by side.
      digitWidth = clockDigitsImage.getWidth() / 11;
      digitHeight = clockDigitsImage.getHeight();
      int aimX = cursorPos[ 0 ];
      int aimY = cursorPos[ 1 ];
      // Keeps the aim point at least margin2 cells inside the board; on a 10-wide board at origin
      // 6 with margin 3, aimX of 6 becomes 9.
      if ( aimX < bonusLevel + originX ) {
          aimX = originX + bonusLevel;
      } else if ( aimX >= originX + boardWidth - bonusLevel ) {
          aimX = originX + boardWidth - bonusLevel - 1;
      }
      if ( aimY < bonusLevel + originY ) {
          aimY = originY + bonusLevel;
      } else if ( aimY >= originY + boardHeight - bonusLevel ) {
          aimY = originY + boardHeight - bonusLevel - 1;
      }
      // viewport position in 16.16 fixed point
      int validWidth = ( (screenWidth << 16) / explosionSize ) / 2;
      // Half the visible area measured in cells as 16.16 values; for a 240-pixel width and
      // 20-pixel cells this is exactly 6.0, so the horizontal pan fraction is 0.
      int validHeight = ( ((screenHeight - backImage2.getHeight()) << 16) / explosionSize ) / 2;
      activeCount = aimX - Utils.roundFixed( validWidth );
      camY = aimY - Utils.roundFixed( validHeight );
      panX = (short) ( ( ( validWidth - ( Utils.roundFixed( validWidth ) << 16 ) ) * explosionSize / 4 ) / 0xffff );
      panY = (short) Utils.roundFixed( ( validHeight - ( Utils.roundFixed( validHeight ) << 16 ) ) * explosionSize );
      panY = (short) ( ( ( panY << 16 ) + ( explosionSize << 16 ) / 2 ) / 0xffff );
      Image img = Utils.loadImage( resourcePath + "curs_classic.png" );
      // The cursor image holds two frames side by side; the sequence shows each for four frames,
      // giving a blink.
      cursorSprite = new AnimatedSprite( img, img.getWidth() / 2, img.getHeight() );
      cursorSprite.setFrames( new int[]{ 0, 0, 0, 0, 1, 1, 1, 1 } );
      // A board narrower than the screen is centred: for 10 columns, (786432 - 655360)/2 = 65536,
      // one cell of margin, so camX is one whole cell left of originX.
      if ( screenWidth > aX * explosionSize ) {
          activeCount = ( ( screenWidth << 16 ) / explosionSize - ( aX << 16 ) ) / 2;
          panX = (short) -( ( activeCount - ( Utils.roundFixed( activeCount ) << 16 ) ) * explosionSize >> 16 );
          activeCount = originX - Utils.roundFixed( activeCount );
      }
      int freeHeight;
      // Vertical centring uses the height left above the bar image and measures rows by
      // explosionSize, the step they are drawn at.
      if ( ( freeHeight = screenHeight - backImage2.getHeight() ) > aY * explosionSize ) {
          camY = ( ( freeHeight << 16 ) / explosionSize - ( aY << 16 ) ) / 2;
          panY = (short) -( ( camY - ( Utils.roundFixed( camY ) << 16 ) ) * explosionSize >> 16 );
          camY = originY - Utils.roundFixed( camY );
      }
      saveFreePlay();
      JAmain.Systemgc();
      gameState = 0;
      startFade();
      if (GameMenu.soundOn == 1) soundManager.playTune(bonusKind);
  }

  /**
   * Advances animation and shake state, then draws two layers of cells, cursor, texts and the
   * flash sequence; it returns early, without clearing the screen, until grid, tileLayers and
   * images all exist.
   */
  private void paintBoard( Graphics g ) {
      bonusEnabled = true;
      updateFrame();
      if (this.tileFlags == null || this.tileLayers == null || images == null) {
          return;
      }
      handleInput();
      // animFrame3 counts frames 0 to 12; each wrap moves animFrame4 through 0 to 3.
      animFrame3++;
      if ( animFrame3 > 12 ) {
          animFrame4++;
          animFrame3 = 0;
      }
      if ( animFrame4 > 3 ) {
          animFrame4 = 0;
      }
      final int kShakeTarget = 0;
      // The shake eases back to zero by a third of the distance plus one pixel each frame, clamped
      // so it never overshoots: 10 goes to 6, 3, 1, 0.
      if ( shakeX != kShakeTarget ) {
          int step = ( kShakeTarget - shakeX ) / 3;
          if ( kShakeTarget > shakeX ) {
              shakeX += step + 1;
              if ( shakeX > kShakeTarget ) {
                  shakeX = kShakeTarget;
              }
          } else {
              shakeX += step - 1;
              if ( shakeX < kShakeTarget ) {
                  shakeX = kShakeTarget;
              }
          }
      }
      if ( shakeY != kShakeTarget ) {
          int step = ( kShakeTarget - shakeY ) / 3;
          if ( kShakeTarget > shakeY ) {
              shakeY += step + 1;
              if ( shakeY > kShakeTarget ) {
                  shakeY = kShakeTarget;
              }
          } else {
              shakeY += step - 1;
              if ( shakeY < kShakeTarget ) {
                  shakeY = kShakeTarget;
              }
          }
      }
      byte[][][] img = this.tileLayers;
      int cursorX = -1;
      int cursorY = -1;
      g.setClip( 0, 0, screenWidth, screenHeight );
      g.setColor( 0x00000000 );
      g.fillRect( 0, 0, screenWidth, screenHeight );

      for ( int layer = 0; layer < 2; layer++ ) {
          // drawY holds the starting x pixel and rowCount the starting y pixel; drawing begins one
          // cell before the view's first cell (activeCount, camY) so partly scrolled edge cells
          // are still drawn.
          int drawY = ( -panX ) + shakeX - explosionSize;
          int rowCount = ( -panY ) + shakeY - explosionSize;
          int tileX = activeCount - 1;
          int dx = drawY, dy;
          while ( dx < screenWidth && tileX < mapWidth ) {
              int tileY = camY - 1;
              dy = rowCount;
              while ( dy < screenHeight && tileY < mapHeight ) {
                  if ( tileX >= 0 && tileY >= 0 ) {
                      // The last board row and column are cropped to the cell step, so the tile
                      // overlap does not spill past the board edge.
                      int cropH = tileY == originY + boardHeight - 1 ? tileHeight - explosionSize : 0;
                      int cropW = tileX == originX + boardWidth - 1 ? tileWidth - explosionSize : 0;
                      byte tile = img[ layer ][ tileX ][ tileY ];
                      if ( layer == 0 ) {
                          // Layer 0 draws revealed tiles only; covered cells (11) are drawn on the
                          // second pass so they sit above the layer-0 art.
                          if ( tile != -1 && tile != 11 ) {
                              g.drawRegion( images[ 0 ], tile * tileWidth, 0, tileWidth - cropW, tileHeight - cropH, 0, dx, dy, 0 );
                          }
                      } else {
                          Graphics gg = g;
                          // A cell is hovered when it is the visible cursor cell, or when
                          // showNeighbours is on and it is an unmarked board cell at distance 1
                          // from the cursor by Utils.sqrt.
                          byte hov = ( cursorPos[ 0 ] == tileX && cursorPos[ 1 ] == tileY && blockedFlag2 == flagOff || detectLatch == flagOn && tileX - originX >= 0 && tileY - originY >= 0 && tileX - originX < boardWidth && tileY - originY < boardHeight && !this.hasFlag( this.tileFlags[ tileX - originX ][ tileY - originY ], 128 ) && !this.hasFlag( this.tileFlags[ tileX - originX ][ tileY - originY ], 32 ) && !this.hasFlag( this.tileFlags[ tileX - originX ][ tileY - originY ], 64 ) && (Utils.isqrt( ( tileX - cursorPos[ 0 ] ) * (tileX - cursorPos[ 0 ]) + (tileY - cursorPos[ 1 ]) * (tileY - cursorPos[ 1 ])) ) == 1 ? flagOn : flagOff );
                          if ( hov == flagOn && img[ tileLayer ][ tileX ][ tileY ] == 11 ) {
                              // Hovered covered cells use frame 9 while animating and frame 10
                              // otherwise; unhovered ones use frame 11.
                              gg.drawRegion( images[ 0 ], ( animating == flagOn ? 9 : 10 ) * tileWidth, 0, tileWidth - cropW, tileHeight - cropH, 0, dx, dy, 0 );
                          } else if ( img[ tileLayer ][ tileX ][ tileY ] == 11 && hov == flagOff ) {
                              gg.drawRegion( images[ 0 ], 11 * tileWidth, 0, tileWidth - cropW, tileHeight - cropH, 0, dx, dy, 0 );
                          }
                          // While paused3 or revealMode is on, mine cells blink between frames 14
                          // and 15 with animFrame3.
                          if ( ( paused3 || revealMode ) && tileX >= originX && tileY >= originY && tileX - originX < this.tileFlags.length && tileY - originY < this.tileFlags[ 0 ].length && this.hasFlag( this.tileFlags[ tileX - originX ][ tileY - originY ], 16 ) ) {
                              g.drawRegion( images[ 0 ], tileWidth * (14 + (animFrame3 > 6 ? 1 : 0)), 0, tileWidth - cropW, tileHeight - cropH, 0, dx, dy, 0 );
                          }
                          // Stores the screen position of the pending cell so the explosion can be
                          // drawn there after both layers.
                          if ( paused3 && pendingX == tileX && pendingY == tileY ) {
                              cursorX = dx;
                              cursorY = dy;
                              mode = 3;
                          }
                          if ( tile > -1 ) {
                              g.drawRegion( images[ 0 ], tile * tileWidth, 0, tileWidth - cropW, tileHeight - cropH, 0, dx, dy, 0 );
                          }
                          if ( tileX == cursorPos[ 0 ] && tileY == cursorPos[ 1 ] ) {
                              cursorSprite.setPosition( dx, dy );
                          }
                      }
                  }
                  tileY++;
                  dy += explosionSize;
              }
              tileX++;
              dx += explosionSize;
          }
      }

      cursorSprite.paint( g );
      cursorSprite.nextFrame();
      // Once drawExplosion returns true, hasReward stops further explosion drawing.
      if ( cursorX != -1 && cursorY != -1 && !hasReward ) {
          hasReward = drawExplosion( g, cursorX, cursorY );
      }
      if ( endFlag == flagOn ) {
          drawRunScreen( g );
      }
      if ( actionPressed == flagOn ) {
          String text1 = Utils.getTableKey( 88 );
          // Message 88 holds two lines split at "|", each centred horizontally, the first at a
          // quarter of the screen height.
          String line1 = text1.substring( 0, text1.indexOf( "|" ) );
          int line1X = font2.stringWidth( line1 ) >> 1;
          font2.drawString( g, line1, ( screenWidth >> 1 ) - line1X, screenHeight >> 2 );
          String text2 = Utils.getTableKey( 88 );
          String line2 = text2.substring( text2.indexOf( "|" ) + 1 );
          int line2X = font2.stringWidth( line2 ) >> 1;
          font2.drawString( g, line2, ( screenWidth >> 1 ) - line2X, ( screenHeight >> 2 ) + font2.lineHeight + 1 );
      }
      if ( hintTicks >= 80 && aimY == flagOn && commandCode != 0 && animating == flagOn ) {
          String hintText = Utils.getTableKey( 29 );
          // Subtraction binds before the shift, so this centres the hint on both axes.
          font2.drawString( g, hintText, screenWidth - font2.stringWidth( hintText ) >> 1, screenHeight - font2.lineHeight >> 1 );
      }

      // The flash runs over three frames, tinted buffer, white, tinted buffer, and then returns to
      // -1. Each frame sets a random shake of at most 11, 7 and then 5 pixels either way, except
      // while paused3, when the state still advances but no shake is set.
      if ( effectIndex == 0 ) {
          for ( int y = 0; y < screenHeight; y++ ) {
              g.drawRGB( colorBuffer, 0, screenWidth, 0, y, screenWidth, 1, true );
          }
          effectIndex++;
          if ( paused3 ) {
              return;
          }
          shakeX = random.nextInt() % 12;
          shakeY = random.nextInt() % 12;
      } else if ( effectIndex == 1 ) {
          g.setColor( 16777215 );
          g.fillRect( 0, 0, screenWidth, screenHeight );
          effectIndex++;
          if ( paused3 ) {
              return;
          }
          shakeX = random.nextInt() % 8;
          shakeY = random.nextInt() % 8;
      } else if ( effectIndex == 2 ) {
          for ( int y = 0; y < screenHeight; y++ ) {
              g.drawRGB( colorBuffer, 0, screenWidth, 0, y, screenWidth, 1, true );
          }
          effectIndex = -1;
          if ( paused3 ) {
              return;
          }
          shakeX = random.nextInt() % 6;
          shakeY = random.nextInt() % 6;
      }
  }

   /*
    * Runs a board game screen: it drives an actor across a grid of cells using 16.16 fixed-point
    * offsets, plays a timed end-of-round sequence, and draws a text line with one enlarged letter and
    * a loading bar. updateFrame is called once per frame and advances one of two frame-counted
    * sequences, which both use hintTicks and pick messages from commandCode and playerIndex.
    * moveActor takes the cell and offset arrays and changes them in place. It reads waypoints from
    * enemies in order and returns the new direction and speed for the caller to keep. Sprites, fonts
    * and resourcePath are static, so every instance shares them. Each start method replaces
    * animThread, so only one roamDetector is held at a time.
    */
    /**
     * Advances the end-of-round sequence by one frame. It runs only while aimY is off, every cell
     * is counted and hintTicks is below 80. Because hintTicks reaches 80 inside the block, the
     * step at 80 runs exactly once, and later frames skip the block. A separate mode 3 sequence
     * uses the same counter.
     */
    private void updateFrame() {
        if (this.aimY == flagOff && this.flagCounts[0] + this.flagCounts[1] + this.markedCount == this.boardWidth * this.boardHeight && this.hintTicks < 80) {
            this.hintTicks++;
            // The first frame freezes the main sprite when autoAdvance is on, so it stops
            // animating during the result display.
            if (this.hintTicks == 1) {
                updateDetector(4, this.facing2);
                if (this.autoAdvance == flagOn) {
                    ((Sprite) mainSprite).visible = true;
                }
                if (this.loopState == 0) {
                    tickTimer(2, 0);
                }
            }
            if (this.hintTicks == 10) {
                if (this.commandCode == 2 || this.commandCode == 3) {
                    boolean isTie = false;
                    // With equal counts neither branch below sets playerIndex, so the previous
                    // player's sprite stays loaded and the tie message is shown.
                    if (this.flagCounts[0] == this.flagCounts[1]) {
                        isTie = true;
                    }
                    if (this.flagCounts[0] > this.flagCounts[1]) {
                        this.playerIndex = 0;
                        loadStage(this.moveState[this.playerIndex]);
                    }
                    if (this.flagCounts[0] < this.flagCounts[1]) {
                        this.playerIndex = 1;
                        loadStage(this.moveState[this.playerIndex]);
                    }
                    if (!isTie) {
                        if (this.commandCode == 2) {
                            showText(Utils.getTableKey(keyCodesLeft[1 + this.playerIndex]), 0, 2500, bigFont, 50001);
                        } else if (this.commandCode == 3) {
                            showText(Utils.getTableKey(keyCodesLeft[3 + this.playerIndex]), 0, 2500, bigFont, 50001);
                        }
                    } else {
                        showText(Utils.getTableKey(keyCodesLeft[5]), 0, 2500, bigFont, 50001);
                    }
                } else {
                    showText(Utils.getTableKey(keyCodesLeft[0]), 0, 2500, bigFont, 50001);
                }
                if (this.autoAdvance == flagOn) {
                    // In auto-advance the mode switches to 8. The rotating sprite sheet is loaded
                    // only when the current player's stage is 0; its frame width is a quarter of
                    // the image width, over four frames.
                    this.mode = (byte) 8;
                    if (this.moveState[this.playerIndex] == 0) {
                        Image img = Utils.loadImage(new StringBuffer().append(resourcePath).append("minarotante.png").toString());
                        auxSprite = new AnimatedSprite(img, img.getWidth() / 4, img.getHeight());
                        auxSprite.setPosition(8, 17);
                        auxSprite.setFrames(new int[]{0, 1, 2, 3});
                    }
                    this.moveFlag = flagOn;
                }
            }
            if (this.hintTicks == 50) {
                // When bonusKind 4 and commandCode 0 hold together, the round ends at once and the
                // timer value is added to totalTime. Otherwise the end flag is raised and the coin
                // figure is computed.
                if (this.bonusKind == 4 && this.commandCode == 0) {
                    this.aimY = flagOn;
                    this.totalTime += tickTimer(3, 0);
                    finishTurn();
                } else {
                    endFlag = flagOn;
                    if (soundManager != null) {
                        soundManager.stopMusic();
                    }
                    this.scoreState = flagOff;
                    int timerValue = tickTimer(3, 0);
                    // Percentage in 16.16 arithmetic, where maxTiles must be nonzero. Example:
                    // maxTiles 50 and timerValue 30 give (100 - 30) << 16 = 4587520, then / 50 =
                    // 91750, * 100 = 9175040, and / 65535 = 140.
                    this.displayedCoins = (((((2 * this.maxTiles) - timerValue) << 16) / this.maxTiles) * 100) / 65535;
                    this.currentScore = 0;
                    this.lastTick = System.currentTimeMillis();
                }
            }
            // Reached once, on the frame hintTicks becomes 80. commandCode 0 leaves aimY off here.
            if (this.hintTicks >= 80) {
                if (this.commandCode != 0) {
                    this.aimY = flagOn;
                }
                if (this.commandCode == 1 || this.commandCode == 3) {
                    Utils.deleteStore("MS_FreePlay");
                }
                finishTurn();
            }
        }
        if (this.mode == 3) {
            // Tested before the increment below, so saveCareer runs on the frame the counter
            // enters this block at 1.
            if (this.hintTicks == 1 && this.commandCode == 0) {
                saveCareer(flagOn);
            }
            if (this.loopState == 0) {
                tickTimer(2, 0);
            }
            this.hintTicks++;
            if (this.hintTicks == 60) {
                if ((this.commandCode == 0 || this.commandCode == 1) && this.autoAdvance == flagOn) {
                    showText(Utils.getTableKey(90), -1, 2500, bigFont, 50001);
                } else if ((this.commandCode == 0 || this.commandCode == 1) && this.autoAdvance == flagOff) {
                    showText(Utils.getTableKey(80), -1, 2500, bigFont, 50001);
                } else if (this.commandCode == 2) {
                    showText(Utils.getTableKey(keyCodesLeft[2 - this.playerIndex]), 0, 2500, bigFont, 50001);
                } else if (this.commandCode == 3) {
                    showText(Utils.getTableKey(keyCodesLeft[4 - this.playerIndex]), 0, 2500, bigFont, 50001);
                }
            }
            // From frame 120 on, actionPressed is set again every frame for as long as mode stays
            // 3.
            if (this.hintTicks >= 120) {
                this.actionPressed = flagOn;
            }
        }
    }

    // Moves the actor one step toward the next waypoint; offsets are 16.16 fixed point.
    private final byte[] moveActor(int[] cell, int[] offset, byte dir, byte speed, int step) {
        byte idx;
        if (this.idleTicks < this.enemies.size()) {
            this.lastCells = (int[]) this.enemies.elementAt(this.idleTicks);
        }
        // Column 4 of bonusTable picks the blocked behaviour. Value 1 slows the actor by 3 per
        // call down to 0 and switches the actor's frames once, when it is one cell past cursorPos
        // in x; actionStep 2 stops the switch from repeating.
        if (bonusTable[this.bonusKind][4] == 1 && this.blockedFlag2 == flagOn) {
            if (speed > 0 && (speed = (byte) (speed - 3)) < 0) {
                speed = 0;
            }
            if (cell[0] - this.cursorPos[0] == 1 && this.actionStep == 0) {
                this.actor.setFrames(actionTable[this.bonusKind][2]);
                this.actionStep = (byte) 2;
            }
        } else if (bonusTable[this.bonusKind][4] == 0 && this.blockedFlag2 == flagOn) {
            // Column 4 value 0 swings the speed back and forth in steps of 3. For example, 4 goes
            // to 7 and then 10, which flips bounceState, and it then falls until it reaches -10 or
            // below.
            if (this.bounceState == 0) {
                if ((speed = (byte) (speed + 3)) >= 10) {
                    this.bounceState = (byte) 1;
                }
            } else if (this.bounceState == 1 && (speed = (byte) (speed - 3)) <= -10) {
                this.bounceState = (byte) 0;
            }
        } else if (this.bonusKind == 3 && this.blockedFlag2 == flagOn && cell[0] == this.cursorPos[0] && this.actionStep == 0) {
            this.actor.setFrames(actionTable[3][2]);
            this.actionStep = (byte) 2;
        }
        if (cell[0] != this.lastCells[0] || cell[1] != this.lastCells[1]) {
            // Unblocked actors first find which way the target lies: 1 or 2 for a smaller or
            // larger y, and 3 or 0 for a larger or smaller x. If that differs from the current
            // direction, they turn instead of moving on this call.
            if (this.blockedFlag2 == flagOff) {
                if (this.lastCells[0] == cell[0] && this.lastCells[1] > cell[1]) {
                    this.bonusDirection = (byte) 1;
                } else if (this.lastCells[0] == cell[0] && this.lastCells[1] < cell[1]) {
                    this.bonusDirection = (byte) 2;
                } else if (this.lastCells[0] < cell[0] && this.lastCells[1] == cell[1]) {
                    this.bonusDirection = (byte) 3;
                } else if (this.lastCells[0] > cell[0] && this.lastCells[1] == cell[1]) {
                    this.bonusDirection = (byte) 0;
                }
                // Stage 2 delays every turn by one call. The first mismatch only sets cursorPhase
                // to 1 and returns direction and speed unchanged.
                if (moveState[this.playerIndex] == 2 && this.bonusDirection != dir && this.coinVisible == 0) {
                    this.coinVisible++;
                    return new byte[]{dir, speed};
                } else if (this.bonusDirection != dir && ((moveState[this.playerIndex] == 2 && this.coinVisible == 1) || moveState[this.playerIndex] != 2)) {
                    this.coinVisible = (byte) 0;
                    if (this.bonusDirection < 4) {
                        // A -1 entry in turnTable means no fixed turn. Column 8 or 9 is then
                        // chosen at random (abs of nextInt is even for Integer.MIN_VALUE, so % 2
                        // is still 0 or 1), so rows need at least ten columns.
                        if (turnTable[this.bonusDirection][dir] == -1) {
                            idx = (byte) (8 + (Math.abs(random.nextInt()) % 2));
                        } else {
                            idx = dir;
                        }
                        dir = turnTable[this.bonusDirection][idx];
                    }
                    // Directions 2, 7 and 0 use sprite mode 0 and all others use mode 2. The
                    // return straight after means a turning call does not move.
                    if (dir == 2 || dir == 7 || dir == 0) {
                        mainSprite.flipMode = 0;
                    } else {
                        mainSprite.flipMode = 2;
                    }
                    mainSprite.setFrames(moveTable[moveState[this.playerIndex]][dir]);
                    return new byte[]{dir, speed};
                }
            }
            // Each move changes x by twice the step and y by one step, giving a 2:1 slant. When
            // the integer x offset passes half of halfWidth, the offset wraps by a full
            // fixed-point half cell and the cell index changes.
            if (this.lastCells[0] == cell[0] && this.lastCells[1] > cell[1]) {
                dir = 1;
                offset[0] = offset[0] - (step + step);
                offset[1] = offset[1] + step;
                // Example with halfWidth 16: the threshold is -8 px. An offset of -9 px plus 16 px
                // becomes 7 px, and cell[1] goes up by one.
                if ((offset[0] >> 16) < (-(this.halfWidth >> 1))) {
                    offset[0] = offset[0] + this.fixedHalfWidth;
                    offset[1] = -(this.fixedHalfHeight - offset[1]);
                    // With bonusKind 2, a tile equal to tileOffsets[currentTile] + 11 is marked
                    // -100 in the overlay layer. Stage 2 also marks the two side neighbours, so
                    // the cell must not lie on the board edge.
                    if (this.bonusKind == 2 && this.tileLayers[this.tileLayer][cell[0]][cell[1]] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.tileStep][cell[0]][cell[1]] = -100;
                    }
                    if (this.blockedFlag2 == flagOff && moveState[this.playerIndex] == 2 && this.bonusKind == 2 && this.tileLayers[this.tileLayer][cell[0] - 1][cell[1]] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.tileStep][cell[0] - 1][cell[1]] = -100;
                    }
                    if (this.blockedFlag2 == flagOff && moveState[this.playerIndex] == 2 && this.bonusKind == 2 && this.tileLayers[this.tileLayer][cell[0] + 1][cell[1]] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.tileStep][cell[0] + 1][cell[1]] = -100;
                    }
                    // Moves along y shift camY, and moves along x (below) shift activeCount,
                    // except when debugFlag is set or the actor is blocked.
                    if (debugFlag == 0 && this.blockedFlag2 == flagOff) {
                        this.camY++;
                    }
                    cell[1] = cell[1] + 1;
                }
            } else if (this.lastCells[0] == cell[0] && this.lastCells[1] < cell[1]) {
                dir = 2;
                offset[0] = offset[0] + step + step;
                offset[1] = offset[1] - step;
                if ((offset[0] >> 16) > (this.halfWidth >> 1)) {
                    offset[0] = -(this.fixedHalfWidth - offset[0]);
                    offset[1] = offset[1] + this.fixedHalfHeight;
                    if (this.bonusKind == 2 && this.tileLayers[this.tileLayer][cell[0]][cell[1]] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.tileStep][cell[0]][cell[1]] = -100;
                    }
                    if (this.blockedFlag2 == flagOff && moveState[this.playerIndex] == 2 && this.bonusKind == 2 && this.tileLayers[this.tileLayer][cell[0] - 1][cell[1]] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.tileStep][cell[0] - 1][cell[1]] = -100;
                    }
                    if (this.blockedFlag2 == flagOff && moveState[this.playerIndex] == 2 && this.bonusKind == 2 && this.tileLayers[this.tileLayer][cell[0] + 1][cell[1]] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.tileStep][cell[0] + 1][cell[1]] = -100;
                    }
                    if (this.blockedFlag2 == flagOff && debugFlag == 0 && this.blockedFlag2 == flagOff) {
                        this.camY--;
                    }
                    cell[1] = cell[1] - 1;
                }
            } else if (this.lastCells[0] < cell[0] && this.lastCells[1] == cell[1]) {
                dir = 3;
                offset[0] = offset[0] - (step + step);
                offset[1] = offset[1] - step;
                if ((offset[0] >> 16) < (-(this.halfWidth >> 1))) {
                    offset[0] = offset[0] + this.fixedHalfWidth;
                    offset[1] = offset[1] + this.fixedHalfHeight;
                    if (this.bonusKind == 2 && this.tileLayers[this.tileLayer][cell[0]][cell[1]] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.tileStep][cell[0]][cell[1]] = -100;
                    }
                    if (this.blockedFlag2 == flagOff && moveState[this.playerIndex] == 2 && this.bonusKind == 2 && this.tileLayers[this.tileLayer][cell[0]][cell[1] - 1] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.tileStep][cell[0]][cell[1] - 1] = -100;
                    }
                    if (this.blockedFlag2 == flagOff && moveState[this.playerIndex] == 2 && this.bonusKind == 2 && this.tileLayers[this.tileLayer][cell[0]][cell[1] + 1] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.tileStep][cell[0]][cell[1] + 1] = -100;
                    }
                    if (debugFlag == 0 && this.blockedFlag2 == flagOff) {
                        this.activeCount--;
                    }
                    cell[0] = cell[0] - 1;
                }
            } else if (this.lastCells[0] > cell[0] && this.lastCells[1] == cell[1]) {
                dir = 0;
                offset[0] = offset[0] + step + step;
                offset[1] = offset[1] + step;
                if ((offset[0] >> 16) > (this.halfWidth >> 1)) {
                    offset[0] = -(this.fixedHalfWidth - offset[0]);
                    offset[1] = -(this.fixedHalfHeight - offset[1]);
                    if (this.bonusKind == 2 && this.tileLayers[this.tileLayer][cell[0]][cell[1]] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.tileStep][cell[0]][cell[1]] = -100;
                    }
                    if (this.blockedFlag2 == flagOff && moveState[this.playerIndex] == 2 && this.bonusKind == 2 && this.tileLayers[this.tileLayer][cell[0]][cell[1] - 1] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.tileStep][cell[0]][cell[1] - 1] = -100;
                    }
                    if (this.blockedFlag2 == flagOff && moveState[this.playerIndex] == 2 && this.bonusKind == 2 && this.tileLayers[this.tileLayer][cell[0]][cell[1] + 1] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.tileStep][cell[0]][cell[1] + 1] = -100;
                    }
                    if (debugFlag == 0 && this.blockedFlag2 == flagOff) {
                        this.activeCount++;
                    }
                    cell[0] = cell[0] + 1;
                }
            }
        }
        // On the target cell a blocked actor with column 4 value 0 is eased toward speed 5 by
        // steps of 3 and clamped. For example, 9 goes to 6 and then to 5, and 1 goes to 4 and then
        // to 5.
        if (cell[0] == this.lastCells[0] && cell[1] == this.lastCells[1]) {
            if (this.blockedFlag2 == flagOn && bonusTable[this.bonusKind][4] == 0) {
                if (speed < 5) {
                    if ((speed = (byte) (speed + 3)) > 5) {
                        speed = 5;
                    }
                } else if (speed > 5 && (speed = (byte) (speed - 3)) < 5) {
                    speed = 5;
                }
            }
            // The leftover offset is pulled toward zero at the same 2:1 rate and clamped so it
            // does not overshoot. Once both integer parts are zero, idleTicks moves on to the next
            // waypoint.
            if ((offset[0] >> 16) != 0 || (offset[1] >> 16) != 0) {
                if ((offset[0] >> 16) > 0) {
                    offset[0] = offset[0] - (step + step);
                    if ((offset[0] >> 16) < 0) {
                        offset[0] = 0;
                    }
                } else if ((offset[0] >> 16) < 0) {
                    offset[0] = offset[0] + step + step;
                    if ((offset[0] >> 16) > 0) {
                        offset[0] = 0;
                    }
                }
                if ((offset[1] >> 16) > 0) {
                    offset[1] = offset[1] - step;
                    if ((offset[1] >> 16) < 0) {
                        offset[1] = 0;
                    }
                } else if ((offset[1] >> 16) < 0) {
                    offset[1] = offset[1] + step;
                    if ((offset[1] >> 16) > 0) {
                        offset[1] = 0;
                    }
                }
                if ((offset[0] >> 16) == 0 && (offset[1] >> 16) == 0) {
                    this.idleTicks++;
                }
            }
        }
        return new byte[]{dir, speed};
    }

    /**
     * This method and the three below each stop the current animation thread before making a new
     * roamDetector, so two never run from animThread at once. They differ only in the constructor
     * arguments they pass.
     */
    public final void startAnimation(byte type, byte duration, byte dx, byte dy) {
        startFadeReset();
        this.animThread = new AnimationThread(this, type, duration, dx, dy, (byte) 0);
        this.animThread.start();
    }

    public final void startTransition(int startX, int startY, int startZ, byte type) {
        startFadeReset();
        this.animThread = new AnimationThread(this, startX, startY, startZ, type);
        this.animThread.start();
    }

    public final void startIdle() {
        startFadeReset();
        this.animThread = new AnimationThread(this);
        this.animThread.start();
    }

    public final void startEffect(byte type) {
        startFadeReset();
        this.animThread = new AnimationThread(this, type);
        this.animThread.start();
    }

    /**
     * Draws text one character at a time in font2, with 2 px gaps, and draws the character at
     * cursorIndex in bigFont, raised by the line-height difference. cursorIndex moves one
     * character each time animTime reaches 2. At text length nothing is enlarged for one step, and
     * then it wraps to 0.
     */
    private void drawCursor(Graphics g, int y) {
        if (this.cursorIndex2 < this.text.length() && this.animFrame2 == 2) {
            this.cursorIndex2 = (byte) (this.cursorIndex2 + 1);
            this.animFrame2 = 0;
        }
        if (this.cursorIndex2 == this.text.length() && this.animFrame2 == 2) {
            this.cursorIndex2 = (byte) 0;
            this.animFrame2 = 0;
        }
        if (this.cursorImage != null) {
            // blinking cursor: alternates between two regions every half second
            if (System.currentTimeMillis() % 1000 < 500) {
                g.drawRegion(this.cursorImage, 11, 11, 7, 7, 0, 6, y + 2, 0);
            } else {
                g.drawRegion(this.cursorImage, 36, 7, 15, 15, 0, 2, y, 0);
            }
        }
        // Text starts at x 19, just right of the cursor image, whose larger region spans x 2 to
        // 17.
        int x = 2 + 17;
        int oldCursorX = 0;
        int yChange = bigFont.lineHeight - font2.lineHeight;
        int index = 0;
        while (index < this.text.length()) {
            if (index == this.cursorIndex2) {
                oldCursorX = x;
            } else {
                font2.drawString(g, new StringBuffer().append("").append(this.text.charAt(index)).toString(), x, y);
            }
            x += font2.stringWidth(new StringBuffer().append("").append(this.text.charAt(index)).toString()) + 2;
            index++;
        }
        if (this.cursorIndex2 < this.text.length()) {
            // The enlarged character is shifted left by the font2 width minus the smallFont width
            // of that character. For example, widths of 8 and 5 move it 3 px left of its slot.
            bigFont.drawString(g, new StringBuffer().append("").append(this.text.charAt(this.cursorIndex2)).toString(), oldCursorX - (font2.stringWidth(new StringBuffer().append("").append(this.text.charAt(this.cursorIndex2)).toString()) - smallFont.stringWidth(new StringBuffer().append("").append(this.text.charAt(this.cursorIndex2)).toString())), y - yChange);
        }
    }

    /**
     * display flagOn centers the bar vertically; otherwise it sits 2 px above the bottom. The bar
     * is the height of one font2 line, with two light lines on top and darker lines below for a
     * bevel.
     */
    private void drawProgressBar(Graphics g, byte display) {
        int heightChange;
        if (display == flagOn) {
            heightChange = ((screenHeight - font2.lineHeight) >> 1) + 0;
        } else {
            heightChange = (((screenHeight - font2.lineHeight) - 2) + 0) - 0;
        }
        short h2 = font2.lineHeight;
        if (this.loadProgress > 0) {
            // Width is loadProgress percent of the screen; for example, 45 on a 240 px screen
            // gives 108 px. At 0 only the text is drawn.
            int x = (this.loadProgress * screenWidth) / 100;
            short w = (short) x;
            g.setColor(16750080);
            g.fillRect(0, heightChange, w, h2);
            g.setColor(-14472);
            g.drawLine(0, heightChange, w - 1, heightChange);
            g.drawLine(0, heightChange + 1, w - 1, heightChange + 1);
            g.setColor(-20159);
            g.drawLine(0, heightChange + 2, w - 1, heightChange + 2);
            g.setColor(-9420288);
            g.drawLine(0, (heightChange + h2) - 3, w - 1, (heightChange + h2) - 3);
            g.setColor(-13230080);
            g.drawLine(0, (heightChange + h2) - 2, w - 1, (heightChange + h2) - 2);
            g.drawLine(0, (heightChange + h2) - 1, w - 1, (heightChange + h2) - 1);
        }
        // The label is centered horizontally over the whole screen width, whatever the bar's
        // width.
        font2.drawString(graphics, this.text, (screenWidth - font2.stringWidth(this.text)) >> 1, heightChange);
    }

    /**
     * Swaps the shared main sprite for the stage's sheet, named c plus stage + 1 (stage 0 loads
     * c1.png), using the frame width from spriteWidths. A missing image is only logged before use.
     * The sprite is unfrozen and set to frame set cellData2[stage][4][0], and mode goes back to 4.
     */
    private void loadStage(byte stage) {
        Image img2;
        if ((img2 = Utils.loadImage(new StringBuffer().append(resourcePath).append("c").append(stage + 1).append(".png").toString())) == null) {
            System.out.println(new StringBuffer().append("null image! (").append(resourcePath).append("c").append(stage + 1).append(".png)").toString());
        }
        mainSprite = new AnimatedSprite(img2, spriteWidths[stage], img2.getHeight());
        JAmain.Systemgc();
        mainSprite.setPosition(spriteOffsets[stage][0], spriteOffsets[stage][1]);
        ((Sprite) mainSprite).visible = false;
        mainSprite.setFrames(cellData2[stage][4][0]);
        mainSprite.flipMode = 2;
        updateDetector(4, 1);
        this.mode = (byte) 4;
    }

    /**
     * Static setter that lets other classes change the private cursorIndex. It returns the value
     * it stored.
     */
    public static byte setCursorIndex(JAgamecanvas canvas, byte value) {
        canvas.cursorIndex2 = value;
        return value;
    }

    public static String getResourcePath() {
        return resourcePath;
    }

    public static byte getSpeed() {
        return pendingEnd;
    }
}
