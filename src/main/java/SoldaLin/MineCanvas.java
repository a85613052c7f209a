/*
 * Sets up the game's full-screen drawing surface, its game thread and its shared state, and lazily
 * loads the header-bar images. The constructor must run first. It reads the cheat property,
 * records the resource paths, builds the fonts, resets the static run flags and starts a thread on
 * this object. After that it restores the saved unlock record and probes how the device fills
 * triangles. Many fields are static, so they outlive a single canvas and are reset or overwritten
 * by whichever instance is built next. loadMenuImages only reads the resource path the constructor
 * stored and fills background2, the clock strip and centerX.
 */
package SoldaLin;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Dialog;
import unnamed.Engine;
import unnamed.MainMenu;
import unnamed.MineSolver;
import unnamed.RecordStoreUtil;
import unnamed.Sound;

/**
 * Implements Runnable so the thread started in the constructor runs this object's run method
 * alongside the event thread; fields touched from both threads carry no synchronization in the
 * code here.
 */
public final class MineCanvas extends GameCanvas implements Runnable {

	/**
	 * Static defaults that the instance initializers further down read when the object is built;
	 * scaleX, scaleY and the cell values are derived from these numbers.
	 */
	private static int screenWidth = 208, screenHeight = 208;
	private Thread gameThread;
	private byte phase = 0;
	private byte mode = 0;
	public static Sound soundPlayer = null;
	public static final Random random = new Random();
	private static int randomRange = 100;
	private static byte flagOn = 1;
	private byte direction = -1;
	private static byte focusIndex = 0;
	public static JAmain mainMidlet = null;
	private static Graphics graphics = null;
	private static long frameTime;
	private static int frameDelay = 66;
	private static boolean running = true;
	private static boolean paused = false;
	private static byte dialogState = 0;
	private static int offsetX3;
	private static int frameCounter;
	private int lastWidth = -1;
	private int lastHeight = -1;
	private static int tileSize = 40;
	private static int rowPitch = 24;
	private static int colPitch = 20;
	/**
	 * Evaluated when each instance is created, after the statics are set, so with the defaults 24
	 * and 20 it comes out as 4.
	 */
	private int spriteOffset = rowPitch - colPitch;
	private int messageDuration = 1500;
	public static boolean debugMode = false;
	private static final int[] messageIds = { 76, 77, 78, 79, 80, 81 };
	private static final int[] keyCodes = { 83, 84, 85, 86, 87 };
	public static byte difficulty = 0;
	/**
	 * flagOn is declared earlier in the class, so static initialization has already given it 1 and
	 * bestTime starts at 1.
	 */
	public static byte bestTime = flagOn;
	public static byte controlMode = 0;
	private byte fadeState = 0;
	private Vector cellQueue = new Vector();
	private static int[][] particles = new int[50][4];
	public String statusText = "";
	private byte progress = 0;
	private static int dialogCounter = 0;
	private static int keysPressed = 0;
	private static int cellWidth2 = 0;
	private static int lastKeyCode = 0;
	private static int keyState = -1;
	public long keyRepeatTimer = -1L;
	private int delay = 500;
	private static String assetPath;
	private static String resourcePath;
	private static final int[] messageIds2 = { 92, 93, 94, 95 };
	public static unnamed.Font font = null;
	public static unnamed.Font cursorSprite2 = null;
	public static unnamed.Font fontAlt = null;
	private unnamed.Font currentFont = null;
	private static Font font2 = null;
	/**
	 * lastHeight is -1 at this point and Java integer division truncates toward zero, so centerX
	 * starts at 0 until loadMenuImages replaces it.
	 */
	private int centerX = lastHeight / 2;
	public byte blinkState = 0;
	private int animOffset = 0;
	private byte selectedIndex = 0;
	private byte[] boundaryPoints = new byte[2];
	private int[][] boundaryPoints2 = new int[2][2];
	private int[][] playerOffset = new int[2][2];
	private int[] lastCell = new int[2];
	private byte bonusSide = 0;
	private int levelIndex2;
	private boolean bonusTaken = false;
	private int animTick2 = 0;
	private int animFrame2 = 0;
	private static int[] tileHeights = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 2, 5, 5, 7, 0, 0, 0, 0, 0, 5 };
	private int spriteOffsetY = 0;
	private byte cachedKey = 0;
	private byte actionDir = 0;
	private byte lastSlot;
	private Vector[] itemLists;
	private Vector[] colData;
	private Vector digits;
	private byte menuState2;
	private int messageId = -1;
	private byte dialogMode = 0;
	public byte[] optionFlags = { 1, 1, 0, 0 };
	private byte flagsOn = 0;
	private Image logoImage = null;
	private static Image[] tileImages;
	private byte blockedA = 0;
	private byte blockedB = 0;
	private int cellCount;
	private byte highlightIndex = -1;
	private byte currentLevel2 = -1;
	private byte nextTurn;
	private int score;
	private int offsetSeconds;
	private long scoreBonus;
	private long pauseMillis;
	private byte hintMode = 1;
	private int elapsedSeconds;
	private static int pageIndex = 0;
	private static int pageCount = 1;
	private byte[] pendingTiles = null;
	private byte[] saveBuffer = null;
	/**
	 * Five map files indexed in step with mapSizes and mapThresholds; each name carries the same
	 * two dimensions as the matching mapSizes row, e.g. index 1 pairs 2l_10_15.mim with {10, 15}.
	 */
	private String[] mapFileNames = new String[] { "1u_10_10.mim", "2l_10_15.mim", "3t_15_15.mim", "4m_15_20.mim",
			"5v_15_30.mim" };

	private byte[][] mapSizes = new byte[][] { { 10, 10 }, { 10, 15 }, { 15, 15 }, { 15, 20 }, { 15, 30 } };
	/**
	 * Three ascending values per map, one row for each entry of mapSizes.
	 */
	private byte[][] mapThresholds = new byte[][] { { 10, 12, 17 }, { 17, 20, 24 }, { 27, 32, 38 }, { 39, 45, 54 },
			{ 63, 72, 86 } };

	private int[] cursorPos = new int[2];
	private byte gameStarted = 0;
	private static byte startDir = 60;
	private byte hintState = 0;
	private byte stateFlag = 0;
	private MineSolver board;
	private long radarStart = -1;
	private static Image background = null;
	private static Image backgroundImage = null;
	private static final int[] itemCosts = new int[] { 60, 80, 140, 180 };
	private static final int[] itemNameKeys = new int[] { 166, 167, 168, 169 };
	private static final int[] itemIds = new int[] { 101, 102, 103, 100 };
	private static byte[][] moveTable = new byte[][] { { 0, 4, 7, -1, 0, 1, 2, 0, 6, 5 },
			{ 4, 1, -1, 5, 1, 1, 3, 0, 7, 6 }, { 7, -1, 2, 6, 0, 3, 2, 2, 4, 5 },
			{ -1, 5, 6, 3, 1, 3, 3, 2, 7, 4 } };
	private static int[][][] animTable = new int[][][] {
			{ { 0 }, { 0 }, { 6 }, { 6 }, { 19 }, { 18 }, { 20 }, { 18 } },
			{ { 0 }, { 0 }, { 6 }, { 6 }, { 19 }, { 12 }, { 20 }, { 12 } },
			{ { 0 }, { 0 }, { 11 }, { 11 }, { 35 }, { 37 }, { 36 }, { 37 } } };
	private static final byte[][] bonusData = new byte[][] { { 6, 20, 50, 0, 2, 1, 4, 3 },
			{ 10, 20, 34, 77, 1, 3, 20, 3 }, { 3, 10, 38, 0, 0, 1, 6, 3 }, { 5, 36, 38, 4, 2, 0, 6, 3 },
			{ 5, 21, 50, 3, 3, 2, 6, 3 } };
	private static final int[][][] bonusFrames = new int[][][] { { { 0, 1, 2, 3, 4, 4, 5 }, { 0, 1, 2, 3, 4, 4, 5 } },
			{ { 0, 0, 1, 1, 2, 2, 1, 1 },

					{ 0, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 5, 5, 5, 5, 6, 6, 6, 6, 5, 5, 5, 5, 6,
							6, 6, 6, 5, 5, 5, 5, 6, 6, 6, 6 },
					{ 3, 3, 4, 4, 3, 3, 5, 8, 7, 7, 8, 8, 5, 5, 6, 6, 5, 5, 6, 6 } },
			{ { 0, 1, 2 }, { 1, 2 } }, { { 0, 1, 2, 1 }, { 3, 4 }, { 1, 1, 1 } },
			{ { 0, 0, 1, 1 }, { 2, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 } } };
	private static int[][] bonusOffsets = new int[][] { { 8, 2, 0 }, { 6, 2, 0 }, { 4, 3, 0 }, { 2, 3, 0 }, { 0, 4, 0 },
			{ -2, 4, 0 }, { -5, 3, 0 }, { -7, 3, 0 }, { -9, 2, 0 }, { -7, 1, 0 }, { -5, 0, 2 }, { -3, 0, 2 },
			{ -1, 0, 2 }, { 0, 0, 2 } };
	private byte busy = 0;
	private Sprite bonusSprite = null;
	private int bonusCountdown;
	private byte spriteStage = 0;
	private int deadCount = 0;
	private int[] bonusPosition = new int[] { -1, -1 };
	private int[] bonusVelocity = new int[] { 0, 0 };
	private byte turnEnd = 0;
	private byte bobPhase = 0;
	private static MainMenu hud = null;
	private static byte gameState = 0;
	private static byte savedState = -1;
	private static int msgX = 0;
	private static int msgY = 0;
	private static int msgStyle = 0;
	private static long elapsedTime = 0L;
	private static String message = null;
	private static byte frameCount = 2;
	private static byte drawMode = 0;
	private static final int[][] cursorFrameSequences = new int[][] { { 0, 1 } };
	private static Sprite cursorSprite = null;
	private static Dialog dialog = null;
	private static String pendingMessage = null;
	private static byte gameOver = 0;
	private byte screenState = -1;
	private byte menuState = 19;
	private int choice = 0;
	private int panelOffset = 0;
	private int panelBaseY = 120;
	private int panelTargetOffset = 0;
	private int scrollOffset = 0;
	private int pageTimer = 0;
	private int viewRows = 28;
	private int cellHeight = 19;
	private int padding = 2;
	private int arrowWidth = 7;
	private int settleThreshold = 23;
	private int titleRevealCount = 0;
	private int levelRevealCount = 0;
	private byte actionPending = 0;
	private int panelY;
	private int slideY = 0;
	private int panelLeft = 0;
	private int panelTop = 0;
	private int slideWidth = 0;
	private int panelHeight = 0;
	private int panelOffset2 = 0;
	private long lastAnimTime = 0L;
	private byte hasSave = 0;
	private byte cursorSide = 0;
	private byte cursorColumn = -1;
	private Image backImage = null;
	private Image medalsImage = null;
	private Image[] isoImages = null;
	private Image backImage2 = null;
	private Image frameImage = null;
	private static String[] levelNames = new String[] { "Sledge", "Jane", "PC-8" };
	public static final int[] levelNameIds = new int[] { 170, 171, 172, 173, 174 };
	private static byte hintsUsed = 1;
	private static byte bonusCount = 1;
	private Image cursorImage = null;
	private int fadeRed;
	private int fadeGreen;
	private int fadeBlue;
	private int alignMode = 50001;
	private boolean radarActive = false;
	private boolean autoReveal;
	private byte[][] board2;
	private byte[][][] tileMap;
	private byte levelCount = 0;
	private byte timerFlag = 0;
	private int boardWidth;
	private int boardHeight;
	private int baseOffset;
	private int[][] animFrames;
	private int[][] animDelays;
	private int[][] animSlots;
	private int cols;
	private int boardX;
	private int gridRows;
	private int boardY;
	private int mineCount = 5;
	private int mineCount2 = 0;
	private int cellTotal = 0;
	private int maxTime = 0;

	private byte cursorMode = 4;
	private int[][] moveOffsets = new int[][] { { 0, 0 }, { 0, 0 }, { 5, -4 }, { 15, -3 }, { 0, 0 }, { 0, -5 },
			{ 0, -4 }, { 0, 0 } };

	private static final int[][][] frameSequences = new int[][][] {
			{ { 0 }, { 0 }, { 5, 5, 6, 6, 7, 6, 6, 7, 0 }, { 1 }, { 0 }, { 2, 2, 2, 2, 2, 2, 2, 2, 0 }, { 3, 3, 4, 4 },
					{ 8, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 } },
			{ { 0 }, { 0 }, { 7, 8 }, { 1, 1 }, { 0 }, { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0 },
					{ 3, 3, 4, 4 }, { 6, 6, 5, 5, 5, 6, 6, 5, 5, 5, 6, 6, 5, 5, 5 } },
			{ { 0 }, { 0 }, { 0 }, { 1, 2, 2, 1 }, { 0 }, { 3 }, { 4 },
					{ 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0 } }, };
	private static final int[][] characterFrameParams = new int[][] { { 0, 0, 9, 4, 0, 5, 0, 0 },
			{ 0, 0, 7, 4, 0, 5, 0, 0 }, { 0, 0, 7, 5, 0, 5, 0, 0 } };
	private static final int[] characterSizes = new int[] { 35, 28, 58 };
	private static final int[][] characterOffsets = new int[][] { { 15, 60 }, { 13, 60 }, { 24, 43 } };
	private static final int[] moveSpeeds = new int[] { 98302, 98302, 98302, 196605 };
	private static final int[] directionFlags = new int[] { 1, 0, 0, 0 };
	private static final int[] animationFlags = new int[] { 1, 1, 1, 0, 1, 0, 1, 0 };

	private byte markType = 0;
	private static Sprite playerSprite = null;
	private static Sprite celebrationSprite = null;
	private byte showCelebration = 0;
	private byte finished = 0;
	private int shopSlot = 0;
	private byte stepDelay = 1;
	private int pathIndex = 0;
	private int pendingMoves = 0;
	private static byte pendingDummy = 0;

	private int hintCount = 0;
	private Vector moveHistory = new Vector();
	private byte[] counters;
	private byte[] playerCols;
	private Vector purchaseHistory;
	private byte fastScroll = 0;
	private int bestA = 0;
	private int bestB = 0;
	public byte bestStars = 0;
	private byte opponentState = 0;
	private byte difficulty2 = 0;
	private byte gameSeed;
	private int cursorSpeed = -1;
	private byte autoMode = flagOn;
	private int bottomY = -1;
	private int scrollMax = -1;
	public byte difficulty3 = 0;
	public byte[] playerStats = new byte[] { 0,0,0 };
	private byte currentLevel = 0;
	private long elapsedBonus = 0L;
	private static int[] frameIndexes = new int[] { 0, 0 };
	private static int[] spriteTransforms = new int[] { 0, 0 };
	private static boolean[] blinkToggles = new boolean[] { false, false };
	private static int moveCount = 0;
	private static byte layoutDirty = flagOn;

	private int[][] mineCells = new int[][] { { 0, 9 }, { 1, 8 }, { 5, 9 }, { 8, 3 }, { 0, 3 }, { 4, 1 }, { 5, 5 },
			{ 7, 3 }, { 2, 6 }, { 4, 2 } };
	private int viewX;
	private int viewY;
	private int offsetX = 0;
	private int offsetY = 0;
	private int offsetX2 = 0;
	private int offsetY2 = 0;
	/**
	 * Shifting by 16 and dividing back by 65535 keeps the fraction while dividing. With the
	 * defaults, 208 << 16 = 13631488, / 40 = 340787, / 65535 = 5, + 3 gives 8.
	 */
	private int scaleX = (((screenWidth << 16) / tileSize) / 65535) + 3;
	/**
	 * With the defaults, 13631488 / 24 = 567978, doubled to 1135956, / 65535 gives 17.
	 */
	private int scaleY = (((((screenHeight << 16) / rowPitch) << 1) / 65535));
	private int cellWidth = tileSize / 2;
	private int cellHeight2 = colPitch / 2;
	/**
	 * Half a tile (40 / 2 = 20) stored as a 16.16 fixed-point value, 1310720; the line below does
	 * the same for half the column pitch, 10, giving 655360.
	 */
	private int cellOffsetX = cellWidth << 16;
	private int cellOffsetY = cellHeight2 << 16;
	private static byte cursorMode2 = 0;
	private int scrollX = 0;
	private int scrollY = 0;
	private int screenOffset = 0;
	private int rowAdvance = 0;
	private byte radarFrame = 0;
	private byte boardDirty = 0;
	private byte wrapFlag = 0;
	private static byte actionFlag = 0;
	private Image tempImage = null;
	private int frameCount2;
	private int paintedRev;
	private Engine gameState2 = null;
	private boolean busy2 = false;
	private int[] flagCounts = new int[] { 0, 0 };
	private int pendingX;
	private int pendingY;
	private int centerCellX = -1;
	private int centerCellY = -1;
	private int actionCount = 0;
	private boolean hitMine = false;
	private boolean pendingFlagMode = false;
	private boolean hasPending = false;
	private int selectedX = 0;
	private int selectedY = 0;
	private byte lastAction = 0;
	private boolean finished2 = false;
	private String[] tileNames;
	private int tileCount;
	private int[] tileOffsets;
	private int[] tileBases;
	private int[] tileHeights2;
	private Image background2 = null;
	private Image clockDigits = null;
	private Image multiplierImage = null;
	private int clockDigitWidth;
	private int clockDigitHeight;
	private Image explosionImage = null;
	private int animTick = 0;
	private int animFrame = 0;
	private int[] sequenceA = { 0, 1, 2, 3, 3, 3, 3, 3, 3, 4, 4, 5, 5 };
	private int[] sequenceB = { 0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6 };
	private short[][] frameTable = { { 135, 36, 22, 16 }, { 113, 52, 44, 34 }, { 69, 52, 44, 45 }, { 0, 0, 69, 59 },
			{ 69, 0, 66, 52 }, { 6, 59, 63, 35 } };
	private int[] animSequence = null;
	private static int animColumns = 6;
	private int animEnd = 0;
	private long lastTick = 0L;
	private byte resultMode = 0;
	private byte dialogTimer = 0;
	private int resultIndex = 0;
	private int displayedCoins = 0;
	private byte selectedItem = 0;
	private boolean needsSound = false;
	private Dialog activePopup = null;
	private byte shopOpen = 1;
	private Image shopBackground = null;
	private Sprite coinSprite = null;
	private byte nextState = flagOn;
	private int[] idleFrames = new int[] { 0, 1, 1, 2, 3, 1, 1, 0 };
	private int[] spinFrames = new int[] { 0, 1, 2, 3, 1 };
	private Image headerImage = null;
	private Image footerImage = null;
	private byte barSlide = 0;
	private int barOffset = 0;
	private byte actionIndex = 0;
	private Image markerImage = null;
	private Image markerImageAlt = null;
	private short frameSize = 20;
	private short frameWidth = 22;
	private short frameHeight = 21;
	private short offsetXScaled = 0;
	private short offsetYScaled = 0;
	private byte edgeMargin = 3;
	private static boolean sceneReady = false;

	public MineCanvas(JAmain mainMidlet, String res, String assetPath2) {
		// Passing false to GameCanvas keeps ordinary key events flowing to the key callbacks
		// instead of suppressing them in favour of getKeyStates polling.
		super(false);
		try {
			// Any exception from the property lookup or the comparison is swallowed by the empty
			// catch, so autoReveal stays false unless the property is exactly the string TRUE.
			if (mainMidlet.getAppProperty("CHEAT").equals("TRUE")) {
				autoReveal = true;
			}

		} catch (Exception ex) {
		}
		setFullScreenMode(true);
		resourcePath = res;
		assetPath = assetPath2;
		// GameCanvas hands back a Graphics for its off-screen buffer; it is stored in a static so
		// other code can draw into the buffer without a reference to this instance.
		graphics = getGraphics();
		MineCanvas.mainMidlet = mainMidlet;
		// Assigned before the fonts below are constructed, so the font objects see the current
		// resource path rather than one left by an earlier canvas.
		unnamed.Font.resourcePath = resourcePath;
		try {
			// font and fontAlt end up referring to one shared object, so a change through either
			// is seen through both.
			font = fontAlt = new unnamed.Font(1);
			this.cursorSprite2 = new unnamed.Font(2);
			// In MIDP these arguments are FACE_SYSTEM, STYLE_BOLD and SIZE_MEDIUM; if anything in
			// this block throws, the catch leaves the remaining fonts null.
			font2 = Font.getFont(0, 1, 0);
		} catch (Exception ex3) {
		}
		// These statics may still hold values from a previous canvas, so they are reset before the
		// new thread starts and can observe them.
		hud = null;
		running = true;
		paused = false;
		// The thread begins running here, before the saved record is read and before the triangle
		// probe, so run may execute while the rest of the constructor is still in progress.
		gameThread = new Thread(this);
		gameThread.start();
		JAmain.Systemgc();
		gameState = flagOn;
		this.counters = new byte[4];
		this.playerCols = new byte[4];

		// The unlock record is stored as one comma-separated string; only its last entry is read.
		RecordStoreUtil.openStore("MS_Unlocked");
		String str;
		// When no string is stored, the defaults stay: hintsUsed 1, bonusCount 1, difficulty3 0
		// and all playerStats 0. A stored "3,2,1,0,4,5" would set them to 3, 2, 1 and {0, 4, 5}.
		// Each field must parse as a byte in -128..127, or Byte.parseByte throws
		// NumberFormatException out of the constructor.
		if ((str = RecordStoreUtil.readLastString()) != null) {
			hintsUsed = Byte.parseByte(RecordStoreUtil.split(str, ",")[0]);
			bonusCount = Byte.parseByte(RecordStoreUtil.split(str, ",")[1]);
			this.difficulty3 = Byte.parseByte(RecordStoreUtil.split(str, ",")[2]);
			this.playerStats[0] = Byte.parseByte(RecordStoreUtil.split(str, ",")[3]);
			this.playerStats[1] = Byte.parseByte(RecordStoreUtil.split(str, ",")[4]);
			this.playerStats[2] = Byte.parseByte(RecordStoreUtil.split(str, ",")[5]);
		}
		// The store is closed straight after the single read, so nothing else here keeps it open.
		RecordStoreUtil.closeStore();
		// direction is initialized to -1, so on a freshly built canvas this probe always runs and
		// leaves direction at 0 or 1.
		if (direction == -1) {
			// Probe whether fillTriangle covers the triangle's bottom edge on this device
			this.tempImage = Image.createImage(20, 21);
			this.tempImage.getGraphics().setColor(0);
			this.tempImage.getGraphics().fillTriangle(0, 0, 20, 20, 0, 20);
			int[] pixel = new int[1];
			// Reads the single pixel at x 0, y 20, the triangle's bottom-left vertex, into
			// pixel[0] (offset 0, scan length 1, a 1×1 area).
			this.tempImage.getRGB(pixel, 0, 1, 0, 20, 1, 1);
			// -1 is 0xFFFFFFFF, opaque white, meaning the fill left the bottom edge untouched and
			// direction becomes 1; any other value means the edge was painted and direction
			// becomes 0.
			if (pixel[0] == -1) {
				direction = flagOn;
			} else {
				direction = 0;
			}
			// The probe image is dropped and a collection requested so it does not occupy heap
			// during play.
			this.tempImage = null;
			JAmain.Systemgc();
		}
		startFadeOut();
	}

	/**
	 * The images are loaded only while background2 is null, so repeated calls are cheap. To load a
	 * different set, background2 must first be cleared. The path prefix comes from the
	 * constructor, which must have run first.
	 */
	private void loadMenuImages() {
		if (this.background2 == null) {
			// screenState starts at -1, so the first call takes this branch unless screenState was
			// changed beforehand.
			if (this.screenState <= 1) {
				// Widths up to 240 take the plain bar image; wider screens take the file with the
				// v suffix.
				if (screenWidth <= 240) {
					this.background2 = RecordStoreUtil
							.loadImage(new StringBuffer().append(resourcePath).append("menubar.png").toString());
				} else {
					this.background2 = RecordStoreUtil
							.loadImage(new StringBuffer().append(resourcePath).append("menubarv.png").toString());
				}
				this.clockDigits = RecordStoreUtil
						.loadImage(new StringBuffer().append(resourcePath).append("clock_num.png").toString());
				// The clock strip is treated as 11 equal-width cells, so a 220-pixel strip gives a
				// digit width of 20. The other branch never loads the strip and leaves these sizes
				// unchanged.
				this.clockDigitWidth = (this.clockDigits.getWidth() / 11);
				this.clockDigitHeight = this.clockDigits.getHeight();
			} else {
				if (screenWidth <= 240) {
					this.background2 = RecordStoreUtil.loadImage(new StringBuffer().append(resourcePath).append("mbar.png").toString());
					// Only this branch loads multiplierImage, so it stays null whenever the first
					// branch was taken.
					this.multiplierImage = RecordStoreUtil.loadImage(new StringBuffer().append(resourcePath).append("multip.png").toString());
				} else {
					this.background2 = RecordStoreUtil.loadImage(new StringBuffer().append(resourcePath).append("mbarv.png").toString());
					this.multiplierImage = RecordStoreUtil.loadImage(new StringBuffer().append(resourcePath).append("multipv.png").toString());
				}
			}
			// Places the area below the bar, minus a 10-pixel margin, and halves it. With the
			// default height 208 and a 28-pixel bar, (208 - 28 - 10) / 2 = 85. The value is
			// recomputed only when the bar is freshly loaded.
			this.centerX = ((screenHeight - this.background2.getHeight() - 10) / 2);
		}
	}

}
