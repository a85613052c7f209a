/*
 * Holds the state of a game canvas that can run on its own thread. It extends GameCanvas,
 * implements Runnable and keeps a gameThread field. The state covers screen and tile geometry,
 * level tables, animation frame tables, timers, images and input bookkeeping. Static fields such
 * as graphics, running, paused, gameState, particles, random and the fonts are shared by every
 * Game instance; the rest belong to each instance. Several instance fields are derived from static
 * sizes when a Game is constructed, so changing those sizes afterwards leaves the derived values
 * as they were.
 */
package unnamed;

import SoldaLin.JAmain;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Implementing Runnable lets an instance be passed to a Thread such as the one stored in
 * gameThread. The running and paused flags are static, so one value governs every instance.
 */
public final class Game extends GameCanvas implements Runnable
{
  /**
   * screenWidth and screenHeight are read by the rowsPerView, columnsPerView and pixelBuffer
   * initializers, so their values at construction fix those sizes. With 240 and 320, pixelBuffer
   * gets 240 entries and rowsPerView becomes 26.
   */
  private static int screenWidth = 240;
  private static int screenHeight = 320;

  private Thread gameThread;
  private byte flagR = OFF;

  public Animator animator;
  private byte isRevealing = OFF;
  public static Settings soundPlayer = null;
  /**
   * A single static Random, so every caller draws from one shared sequence.
   */
  public static final Random random = new Random();
  private static int frameDelay = 100;
  /**
   * ON and OFF are not final, so they are ordinary static fields and each initializer copies
   * whatever value they hold when it runs. For example, defaultDifficulty, further down, copies ON
   * as 1.
   */
  public static byte ON = 1;
  public byte nextState = -1;

  public static JAmain app = null;

  private static Graphics graphics = null;
  private static boolean running = true;
  private static boolean paused = false;
  /**
   * Static initializers run from top to bottom, and OFF is assigned further down. Game.OFF is
   * therefore read here while it still holds its default 0. gameState starts at 0, which equals
   * OFF only because OFF's own initializer is also 0.
   */
  private static byte gameState = Game.OFF;
  private static int offsetX;
  private static int offsetY;
  public int canvasWidth = -1;
  public int canvasHeight = -1;
  public static int tileSize = 40;
  public static int cellHeight = 24;
  public static int cellSize = 20;
  /**
   * Evaluated per instance from the static sizes: 24 - 20 gives a rowHeight of 4.
   */
  public int rowHeight = cellHeight - cellSize;
  public int messageDuration = 1500;

  public static byte OFF = 0;
  public static boolean loaded = false;
  private static final int[] buttonMessageIds = { 76, 77, 78, 79, 80, 81 };
  private static final int[] ITEM_IDS = { 83, 84, 85, 86, 87 };
  public static byte autoMove;
  public static byte defaultDifficulty = ON;
  public static byte defaultFlags;
  public int[][] fadeColors;
  private byte fadeLevel = 0;
  private byte fadeSteps = 10;
  private byte fadeIndex = 0;
  /**
   * java.util.Vector methods are synchronized, so a single add or remove is atomic even across
   * threads. A check followed by a remove still needs its own lock.
   */
  private java.util.Vector eventQueue = new java.util.Vector();
  /**
   * A fixed pool of 50 slots with 4 ints each. It is static, so all instances share it and there
   * are never more than 50 entries.
   */
  private static int[][] particles = new int[50][4];
  private byte cursorIndex = 0;
  public String statusText = "";
  public byte loadProgress = 0;
  private static int bonusCount;
  private static int keyMaskPending = 0;
  private static int coins;
  public static int lastKey;
  private static int actionFlags = -1;
  public long keyTime = -1L;
  private int moveDelay = 250;
  private static String basePath;
  private static String resourcePath;
  private static final int[] codes = { 92, 93, 94, 95 };

  public static BitmapFont smallFont = null;

  public static BitmapFont activeCache = null;
  public static BitmapFont font2 = null;

  public BitmapFont currentScene = null;

  public static Font font = null;
  /**
   * canvasHeight is declared earlier with -1, so this evaluates -1 / 2, which Java truncates
   * toward zero to 0. centerX2 does not follow later changes to canvasHeight.
   */
  public int centerX2 = canvasHeight / 2;
  public byte cursorMode = OFF;
  public int scrollOffset = 0;
  public byte currentPlayer = 0;
  public byte[] levelFlags = new byte[2];
  public int[][] cursorPos2 = new int[2][2];
  public int[][] buttonRects = new int[2][2];
  public int[] lastPathStep = new int[2];
  public byte bonusSide = 0;
  public int tileIndex;
  public boolean bonusDone = false;
  public int animTick3 = 0;
  public int animFrame2 = 0;
  private static int[] animFrames3 = { 0, 0, 0, 0, 0, 0, 0, 0, 2, 5, 5, 7, 0, 0, 0, 0, 0, 5 };

  public int bestScore2 = 0;
  public byte helpVisible = OFF;
  public byte alarmState = OFF;
  private byte jumpState;
  private java.util.Vector[] enemyPools;
  private java.util.Vector[] dataRows;
  public java.util.Vector inputQueue;
  private byte attackState;
  public int pendingCode = -1;
  private byte bonusFlag = OFF;

  public byte[] mirrorFlags = { 1, 1, 0, 0 };

  public byte choiceIndex = 0;

  public Image backgroundImage = null;

  public static Image[] spriteImages;
  public byte helpShown = OFF;
  public byte actionState2 = OFF;
  public int cellsOpened;
  private byte highlightIndex = -1;
  private byte lastAction = -1;

  public byte facing;
  public int elapsedSeconds;
  public int timerValue;
  public long startTime;
  public long endTimeMs;
  public byte autoOpenMode = 1;
  public int elapsed;
  private static int clipIndexA = 0;
  private static int clipIndexB = 1;

  public byte[] levelData = null;
  public byte[] levelHeader = null;
  /**
   * LEVEL_FILES has five entries, and levelSizes, LEVEL_MINES and bonusTable each have five rows,
   * so they line up by index. The two numbers in each file name match its levelSizes row; for
   * example "3t_15_15.mim" pairs with {15, 15}.
   */
  public String[] LEVEL_FILES = { "1u_10_10.mim", "2l_10_15.mim", "3t_15_15.mim", "4m_15_20.mim", "5v_15_30.mim" };
  public byte[][] levelSizes = { { 10, 10 }, { 10, 15 }, { 15, 15 }, { 15, 20 }, { 15, 30 } };
  /**
   * Each row holds three counts in ascending order, such as 27, 32, 38 for the third level. As
   * bytes, the values must stay within 127; the largest here is 86.
   */
  public byte[][] LEVEL_MINES = { { 10, 12, 17 }, { 17, 20, 24 }, { 27, 32, 38 }, { 39, 45, 54 }, { 63, 72, 86 } };
  public int[] cursorPos = new int[2];

  private byte jumpTimer = OFF;
  private static byte START_MODE = 60;
  private byte actionDone = OFF;
  private byte pathReady = OFF;
  private Board board;
  private long lastHitMs = -1L;
  private static Image smallImage = null;
  private static Image bonusIcon = null;
  private static final int[] frameDurations = { 60, 80, 140, 180 };
  private static final int[] keyCodesExtra = { 166, 167, 168, 169 };
  /**
   * Unlike the neighbouring id arrays, these values are not in ascending order (100 comes last),
   * so code that reads them by index gets this exact order.
   */
  private static final int[] itemIds2 = { 101, 102, 103, 100 };
  /**
   * In the first four columns the table is symmetric, with tileTypes[a][b] equal to
   * tileTypes[b][a], and -1 appears only on the anti-diagonal, where a + b == 3. Columns 4 to 9
   * hold six further values per row.
   */
  public static final byte[][] tileTypes = {
      { 0, 4, 7, -1, 0, 1, 2, 0, 6, 5 },
      { 4, 1, -1, 5, 1, 1, 3, 0, 7, 6 },
      { 7, -1, 2, 6, 0, 3, 2, 2, 4, 5 },
      { -1, 5, 6, 3, 1, 3, 3, 2, 7, 4 }
  };
  /**
   * Three top-level entries, the same count as characterNames, spriteWidths, spriteAnchors,
   * frameTiming and DETECTOR_FRAMES. Each entry holds eight single-frame lists.
   */
  public static int[][][] animationTable = { { { 0 }, { 0 }, { 6 }, { 6 }, { 19 }, { 18 }, { 20 }, { 18 } },
      { { 0 }, { 0 }, { 6 }, { 6 }, { 19 }, { 12 }, { 20 }, { 12 } },
      { { 0 }, { 0 }, { 11 }, { 11 }, { 35 }, { 37 }, { 36 }, { 37 } } };

  /**
   * Five rows of eight bytes, one row per LEVEL_FILES entry. Every value is at most 77, so each
   * fits a byte.
   */
  private static final byte[][] bonusTable = {
      { 6, 20, 50, 0, 2, 1, 10, 3 },
      { 10, 20, 34, 77, 1, 3, 40, 3 },
      { 3, 10, 38, 0, 0, 1, 15, 3 },
      { 5, 36, 38, 4, 2, 0, 15, 3 },
      { 5, 21, 50, 3, 3, 2, 15, 3 }
  };

  /**
   * Five groups of frame sequences, holding 2, 3, 2, 3 and 2 sequences. Sequences within a group
   * differ in length, from 2 up to 43 frames, so a frame counter must be bounded by the sequence
   * it indexes.
   */
  private static final int[][][] animFrames = { { { 0, 1, 2, 3, 4, 4, 4, 4, 5, 5 }, { 0, 1, 2, 3, 4, 4, 4, 4, 5, 5 } }, {
      { 0, 0, 1, 1, 2, 2, 1, 1 },
      { 0, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 5, 5, 5, 5, 6, 6, 6, 6, 5, 5, 5, 5, 6, 6, 6,
          6, 5, 5, 5, 5, 6, 6, 6, 6 },
      { 3, 3, 4, 4, 3, 3, 5, 8, 7, 7, 8, 8, 5, 5, 6, 6, 5, 5, 6, 6 }
  }, {
      { 0, 1, 2 },
      { 1, 2 }
  }, {
      { 0, 0, 1, 2, 2, 1 },
      { 3, 4 },
      { 1, 1, 1 }
  }, {
      { 0, 0, 0, 0, 1, 1, 1, 1 },
      { 2, 2, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 }
  } };
  /**
   * Fourteen rows of three values. The first column falls from 8 to -9 by row 8 and climbs back to
   * 0 by the last row. The third column is 0 for the first ten rows and 2 after that.
   */
  private static int[][] animOffsets = { {
      8,
      2,
      0
  }, {
      6,
      2,
      0
  }, {
      4,
      3,
      0
  }, {
      2,
      3,
      0
  }, {
      0,
      4,
      0
  }, {
      -2,
      4,
      0
  }, {
      -5,
      3,
      0
  }, {
      -7,
      3,
      0
  }, {
      -9,
      2,
      0
  }, {
      -7,
      1,
      0
  }, {
      -5,
      0,
      2
  }, {
      -3,
      0,
      2
  }, {
      -1,
      0,
      2
  }, {
      0,
      0,
      2
  }
  };

  private byte bonusPhase = OFF;
  private Sprite bonusSprite = null;
  private int bonusTimer;
  private byte actionState = 0;
  private int bonusSpeed = 0;
  private int[] bonusPos = { -1, -1 };
  private int[] bonusVel = { 0, 0 };
  private byte bonusBob = 0;
  private byte bobPhase = 0;

  private static MenuScreen currentMap = null;
  public static byte loadStage = 0;
  private static byte lastMusic = -1;
  public static int textY = 0;
  public static int textX = 0;
  public static int textSpeed = 0;
  public static long elapsedTime = 0L;
  public static String helpText = null;
  private static byte FRAMES_PER_ROW = 2;
  private static byte cursorSet = 0;
  /**
   * A single sequence of two frames, the same count as FRAMES_PER_ROW.
   */
  private static final int[][] CURSOR_FRAMES = { { 0, 1 } };
  private static Sprite cursorSprite = null;
  private static TextBox dialog = null;
  private static String pendingMessage = null;
  private static byte defaultSfx = OFF;

  public byte gameMode = -1;

  public byte groundRow = 19;

  public int scrollX = 0;
  public int scrollY = 0;
  public int panelY = 135;
  public int gridWidth = 0;
  public int clipWidth = 0;
  public int delayTicks = 0;
  public int boxSize = 28;
  public int boxHeight = 19;
  public int padding = 2;
  public int boxOffsetY = 7;
  public int hitWidth = 23;
  public int hitCountA = 0;
  public int hitCountB = 0;
  public byte animDone = OFF;
  public int ammoCount;
  public int boxHeightAnim = 0;
  public int barX = 0;
  public int panelTop = 0;
  public int panelIndex = 0;
  public int panelHeight = 0;
  public int boxHeight2 = 0;
  public long startTime2 = 0L;
  public byte careerLevel = 0;
  public byte bounceState = OFF;

  public byte lastDir = -1;
  public Image blankIcon = null;
  public Image boardImage = null;
  public Image[] explosionImages = null;
  public Image backgroundImage2 = null;

  public Image bgImage = null;
  public static final String[] characterNames = { "Sledge", "Jane", "PC-8" };
  public static final int[] itemIds = { 170, 171, 172, 173, 174 };
  public static byte animStep = (byte) 1;
  public static byte bestStars = (byte) 1;
  public Image buttonImage = null;
  public int bgRed;
  public int bgGreen;
  public int bgBlue;
  private int maxRecords = 50001;
  private boolean markerMode = false;
  public boolean cheatMode;
  public byte[][] cellFlags;
  public byte[][][] layers;
  /**
   * BASE_LAYER and OVERLAY_LAYER are non-final instance fields, 0 and 1, so each Game carries its
   * own copy.
   */
  public byte BASE_LAYER = 0;
  public byte OVERLAY_LAYER = 1;
  public int mapWidth;
  public int mapHeight;
  public int hudWidth;
  public int[][] animFrames2;
  public int[][] animStates;
  public int[][] animDefs;
  public int boardWidth;
  public int mapOffsetX;
  public int boardHeight;
  public int mapOffsetY;

  public int maxLives = 5;
  public int mineCount = 0;
  public int animLimit = 0;
  public int bonusC = 0;

  private byte animState = 4;
  public int[][] frameOffsets = { { 6, 39 }, { 6, 39 }, { 7, 37 }, { 7, 37 } };
  public int[][][] spriteOffsets = { { { 0, 0 },
      { 0, 0 },
      { 0, 0 },
      { 5, -4 },
      { 10, -6 },
      { 15, -3 },
      { 0, 0 },
      { 0, 0 },
      { 0, -5 },
      { 0, -8 },
      { 0, -4 },
      { 0, 0 } },
      { { 0, 0 },
          { 0, 0 },
          { 0, 0 },
          { 5, -12 },
          { 10, -15 },
          { 15, -13 },
          { 0, 0 },
          { 0, 0 },
          { 0, -5 },
          { 0, -8 },
          { 0, -5 },
          { 0, 0 } }
  };

  /**
   * For each of three entries there are eight states, and each state is a pair of frame lists. The
   * two lists in a pair can differ in length; in the third entry's first state they hold 8 frames
   * and 1 frame. An index taken from one list must not be reused on the other.
   */
  private static final int[][][][] DETECTOR_FRAMES = {
      { { { 0 }, { 6 } },
          { { 1, 1, 2, 2, 3, 3, 2, 2 }, { 7, 7, 8, 8, 9, 9, 8, 8 } },
          { { 12, 12, 12, 13, 13, 13, 14, 14, 13, 13, 13, 14, 14, 0 },
              { 15, 15, 15, 16, 16, 16, 17, 17, 16, 16, 16, 17, 17, 6 } },
          { { 4, 4 }, { 4, 4 } },
          { { 0 }, { 6 } },
          { { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0 },
              { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0 } },
          { { 10, 10, 10, 11, 11, 11 }, { 10, 10, 10, 11, 11, 11 } },
          { { 21, 21, 21, 21, 21, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22,
              22, 22, 22, 22, 22 },
              { 21, 21, 21, 21, 21, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22,
                  22, 22, 22, 22 } } },
      { { { 0 }, { 6 } },
          { { 1, 1, 2, 2, 3, 3, 2, 2 }, { 7, 7, 8, 8, 9, 9, 8, 8 } },
          { { 15, 15, 16, 16 }, { 17, 17, 18, 18 } },
          { { 4, 4 }, { 4, 4 } },
          { { 0 }, { 6 } },
          { { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0 },
              { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0 } },
          { { 10, 10, 10, 11, 11, 11 }, { 10, 10, 10, 11, 11, 11 } },
          { { 14, 14, 14, 14, 13, 13, 13, 13, 13, 13, 14, 14, 14, 14, 13, 13, 13, 13, 13, 13, 14, 14, 14, 14, 13,
              13, 13, 13, 13, 13 },
              { 14, 14, 14, 14, 13, 13, 13, 13, 13, 13, 14, 14, 14, 14, 13, 13, 13, 13, 13, 13, 14, 14, 14, 14, 13, 13,
                  13, 13, 13, 13 } } },
      { { { 0, 0, 1, 1, 2, 2, 3, 3 }, { 11 } },
          { { 4, 4, 5, 5, 6, 6, 7, 7 }, { 12, 12, 13, 13, 14, 14, 15, 15 } },
          { { 17, 18, 19, 20, 19, 18 }, { 21, 22, 23, 24, 23, 22 } },
          { { 8, 8, 9, 9, 9, 8, 8 }, { 8, 8, 9, 9, 9, 8, 8 } },
          { { 0, 0, 1, 1, 2, 2, 3, 3 }, { 11 } },
          { { 10 }, { 10 } },
          { { 16, 16, 16, 16, 16, 16, 16, 33, 33, 34, 34 }, { 16, 16, 16, 16, 16, 16, 16, 33, 33, 34, 34 } },
          { { 0, 25, 26, 27, 28, 29, 30, 31, 32, 0, 25, 26, 27, 28, 29, 30, 31, 32, 0, 25, 26, 27, 28, 29, 30, 31,
              32, 0 },
              { 0, 25, 26, 27, 28, 29, 30, 31, 32, 0, 25, 26, 27, 28, 29, 30, 31, 32, 0, 25, 26, 27, 28, 29, 30, 31,
                  32, 0 } } }
  };

  /**
   * Three rows of seven values, matching the three top-level entries of the other per-entry
   * tables.
   */
  private static final int[][] frameTiming = { {
      0, 0, 14, 10, 0, 15, 0
  }, {
      0, 0, 13, 10, 0, 15, 0
  }, {
      0, 0, 13, 8, 0, 15, 0
  }
  };
  /**
   * Three widths, one per entry, parallel to the three {x, y} pairs in spriteAnchors.
   */
  private static final int[] spriteWidths = { 35, 28, 68 };
  private static final int[][] spriteAnchors = { { 15, 60 }, { 15, 63 }, { 24, 47 } };
  private static final int[] pathSpeeds = { 98302, 98302, 98302, 124516 };

  static
  {
    new java.util.Vector();
    int[][] animPairs = { { 0, 0 }, { 0, 0 }, { 3, 2 }, { 0, 0 }, { 3, 2 }, { 0, 0 }, { 0, 0 }, {
        3, 2
    }, { 0, 0 }, { 3, 2 }, { 0, 0 }, { 3, 2 }, { 0, 0 }, { 3, 2 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, {
        0, 0
    }, { 0, 0 }, { 0, 0 }, { 0, 0 }
    };
  }

  private static final int[] clipFlagsA = { 1, 0, 0, 0 };
  private static final int[] clipFlagsB = { 1, 1, 1, 0, 1, 0, 1, 0 };

  public byte currentFlag = OFF;
  private static Sprite player = null;
  private static Sprite dropTarget = null;
  public byte actionPending = OFF;
  public byte crouchState = OFF;
  public int frameCounter = 0;
  private byte difficulty = 1;
  private int lastFrame = 0;
  private int endTimer = 0;
  public static byte active;
  public int lastPressed = 0;
  public java.util.Vector pathList = new java.util.Vector();

  private byte[] careerKeysA;
  private byte[] careerKeysB;
  private java.util.Vector purchaseHistory;
  private byte dialogShown = OFF;
  private int careerScoreA = 0;
  private int careerScoreB = 0;
  public byte careerStageA = 0;
  private byte colorIdx = 0;
  private byte levelIndex = 0;
  private byte fromMenu;
  private int animCounter = -1;
  private byte autoStart = ON;
  public boolean flashing = false;

  private int cursorMinY = -1;
  private int cursorMaxY = -1;
  public byte defaultStage = OFF;
  public byte[] bestTimes = { 0, 0, 0 };
  private byte bonusKind = 0;
  private long cumulativeTime = 0L;
  /**
   * clipIndices, detectorFrames and clipToggles each have two slots and are static, so all
   * instances share them.
   */
  private static int[] clipIndices = { 0, 0 };
  private static int[] detectorFrames = { 0, 0 };
  private static boolean[] clipToggles = { false, false };
  private static int bestScore = 0;
  private static byte startDifficulty = 1;
  public static boolean debugMode = false;
  public byte freezeState = OFF;
  public boolean freezeFlag;
  /**
   * Ten {x, y} pairs, with every coordinate in 0..9. They all fit inside the smallest levelSizes
   * entry, which is 10 by 10.
   */
  public int[][] bonusPositions = { { 0, 9 }, { 1, 8 }, { 5, 9 }, { 8, 3 }, { 0, 3 }, { 4, 1 }, { 5, 5 }, { 7, 3 }, {
      2,
      6
  }, {
      4,
      2
  }
  };
  public int boardMarginX;
  public int bonusCol;
  public int bonusWidth;
  public int bonusHeight;
  public int shakeX = 0;
  public int shakeY = 0;

  // view size in tiles, computed in 16.16 fixed point
  public int columnsPerView = (screenWidth << 16) / tileSize / 65535 + 3;
  /**
   * Scaling by 1 << 16 and dividing by 65535 keeps the arithmetic integral. Here 320 << 16 =
   * 20971520, divided by 24 gives 873813, doubled gives 1747626, and dividing by 65535 gives 26.
   * columnsPerView works the same way: 15728640 / 40 / 65535 + 3 = 9. Dividing by 65535 instead of
   * 65536 does not change either result.
   */
  public int rowsPerView = (screenHeight << 16) / cellHeight * 2 / 65535;

  /**
   * Half-sizes and their 16.16 forms: centerX = 40 / 2 = 20 and centerY = 20 / 2 = 10. The
   * fixed-point lines that follow give 1310720 and 655360.
   */
  public int centerX = tileSize / 2;
  public int centerY = cellSize / 2;
  public int centerXFixed = centerX << 16;
  public int centerYFixed = centerY << 16;
  private static byte flashState = 0;

  private int camDX = 0;
  private int camDY = 0;
  private int baseX = 0;
  private int baseY = 0;
  public byte animTick = 0;
  /**
   * The table reads the same from either end, so entry i equals entry 7 - i; for example, entries
   * 3 and 4 are both -2.
   */
  private static final int[] dirCosTable = { 1, 0, -1, -2, -2, -1, 0, 1 };
  public boolean dashing;
  private byte cursorActive = OFF;
  private boolean exitFlag = false;
  private byte guardState = OFF;
  private static byte defaultGuard = OFF;
  public Image guardImage = null;
  public int guardX;
  public int guardY;
  public boolean hintShown = false;
  public int[] cellCounts = { 0, 0 };
  public int knockbackX = 0;
  public int knockbackY = 0;
  public int lastRevealX = -1;
  public int lastRevealY = -1;
  public int frameCount2 = 0;
  public boolean exploded = false;
  public boolean canJump = false;
  public boolean canFire = false;
  public int ammoLeft = 0;
  public int ammoRight = 0;
  private byte ladderState = OFF;
  public boolean flagging = false;
  public String[] layerNames;
  public int layerCount;
  public int[] layerFlags;
  public int[] tileIds;
  public int[] layerHeight;
  public Image backdrop;
  public Image clockDigits;
  public Image menuIconB;
  public int digitWidth;
  public int digitHeight;
  public Image explosionImage;
  public int animTick2 = 0;
  public int animFrame = 0;
  /**
   * Twenty-four entries with values 0..5, which is six distinct frames, matching frameCount.
   * levelColMap repeats these 24 values exactly and appends 6, 6.
   */
  public int[] explodeFrames = { 0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5 };
  public int[] levelColMap = { 0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6 };
  public int[] activeFrames = null;
  /**
   * Static, so changing it affects every instance. It equals the number of distinct values in
   * explodeFrames.
   */
  public static int frameCount = 6;
  public int lastFrameIndex = 0;
  public long deadlineTime = 0L;
  public byte introStage = 0;
  public byte finishState = OFF;
  public int pendingBonus = 0;
  public int displayedCoins = 0;

  public byte choice = 0;
  public boolean exitOpen = false;
  public TextBox exitActor = null;
  public byte exitDirection = (byte) 1;
  public Image exitImage = null;
  public Sprite coinSprite = null;
  public byte arrowState = ON;
  /**
   * Both coin sequences use frame values 0..3. coinFrames takes 8 steps and coinSpinFrames takes
   * 5.
   */
  public int[] coinFrames = { 0, 1, 1, 2, 3, 1, 1, 0 };
  public int[] coinSpinFrames = { 0, 1, 2, 3, 1 };
  public Image invBarImage = null;
  public Image extraImageB = null;
  private byte barState = OFF;
  private int barOffset = 0;
  private byte menuIndex = 0;
  public int confettiX;
  /**
   * Sized from the static screenWidth when the instance is built, 240 entries here. It is not
   * resized if screenWidth changes later.
   */
  public int[] pixelBuffer = new int[screenWidth];
  public byte fadePhase = -1;
  public Image cloudImage = null;
  public Image cursorImage = null;
  public Image iconImage = null;
  public Image bonusImage = null;
  /**
   * explosionOffset, keyCodeDown, keyCodeFire, keyCodeStart and keyCodeSelect are shorts, so each
   * value must stay within -32768..32767.
   */
  public short explosionOffset = 20;
  public short keyCodeDown = 22;
  public short keyCodeFire = 21;
  public short keyCodeStart = 0;
  public short keyCodeSelect = 0;
  public byte margin = 3;
}
