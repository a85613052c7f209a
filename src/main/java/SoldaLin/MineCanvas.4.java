/*
 * Drives a minesweeper-style game on a MIDP GameCanvas: it resets per-game state, loads or
 * restores a level, and manages on-screen messages and sprite animation frames. startLevel is the
 * entry point. It clears state through resetGame, takes the board size, mine count and time limit
 * from per-difficulty tables, and places mines or restores a saved career. It also picks the
 * player and opponent tools and loads the needed sprites. Much of the state is static and shared
 * across games, such as the sprites, the message fields and the frame caches, so it survives
 * between startLevel calls until it is explicitly nulled.
 */
package SoldaLin;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Dialog;
import unnamed.MainMenu;
import unnamed.Sound;
import unnamed.MineSolver;
import unnamed.RecordStoreUtil;

public final class MineCanvas extends GameCanvas implements Runnable {

	private static int screenWidth = 208;
	private static int screenHeight = 208;
	private Thread gameThread;
	private byte phase = 0;
	public static Sound soundPlayer = null;
	public static final Random random = new Random();
	/**
	 * Holds 1 in the shown code and is used as the "set" value for byte flags such as phase,
	 * gameSeed, autoMode and loadResult.
	 */
	private static byte fadeLevel = 1;
	private byte pendingKey = -1;
	public static JAmain mainMidlet = null;
	private static Graphics graphics = null;
	private static byte subState = 0;
	private static int frameCounter;
	private int messageDuration = 1500;
	private static final int[] keyCodes = { 83, 84, 85, 86, 87 };
	private static int[][] particles;
	private byte progress = 0;
	private static int pressedKeys;
	private static String resourcePath;
	public static unnamed.Font settings;
	private unnamed.Font currentFont = null;
	private static Font font2;
	private int animOffset = 0;
	private byte selectedIndex = 0;
	private byte[] levelIndex = new byte[2];
	private int[][] boundaryPoints = new int[2][2];
	private int[][] playerOffset = new int[2][2];
	private int[] lastCell = new int[2];
	private byte bonusSide = 0;
	private boolean bonusTaken = false;
	private byte cachedKey = 0;
	private byte actionDir = 0;
	private byte flagsOn = 0;
	private byte blockedA = 0;
	private byte blockedB = 0;
	private int height;
	private byte chosenTool = -1;
	private byte nextTurn;
	private int score;
	private int elapsedSeconds;
	private long scoreBonus;
	private int offsetSeconds;
	private static int spriteIndex;
	private byte[] pendingTiles = null;
	private byte[] saveBuffer = null;
	/**
	 * Indexed by difficulty2 (0 to 4), parallel to mapSizes and mapThresholds; each name embeds
	 * the same column and row counts as the matching mapSizes entry.
	 */
	private String[] mapFileNames = { "1u_10_10.mim", "2l_10_15.mim", "3t_15_15.mim", "4m_15_20.mim", "5v_15_30.mim" };
	/**
	 * Pairs of {cols, gridRows} per difficulty; the cell count runs from 100 (10x10) to 450
	 * (15x30).
	 */
	private byte[][] mapSizes = { { 10, 10 }, { 10, 15 }, { 15, 15 }, { 15, 20 }, { 15, 30 } };
	/**
	 * One row per difficulty and one column per currentLevel (0 to 2); the chosen entry becomes
	 * mineCount2, so difficulty 4 at level 2 gives 86.
	 */
	private byte[][] mapThresholds = { { 10, 12, 17 }, { 17, 20, 24 }, { 27, 32, 38 }, { 39, 45, 54 }, { 63, 72, 86 } };
	private int[] cursorPos = new int[2];
	private static byte defaultBest;
	private byte firstPlayerTurn = 0;
	private MineSolver board;
	private byte busy = 0;
	private Sprite bonusSprite = null;
	private int bonusCountdown;
	private byte spriteStage = 0;
	private int deadCount = 0;
	private int[] bonusPosition = { -1, -1 };
	private int[] bonusVelocity = { 0, 0 };
	private byte turnEnd = 0;
	private byte bobPhase = 0;
	private static byte gameState;
	private static int msgX;
	private static int msgY;
	private static int msgStyle;
	private static long elapsedTime;
	private static String message;
	private static byte frameCount;
	private static final int[][] cursorFrameSequences;
	private static Sprite cursorSprite;
	private static Dialog dialog;
	private static String pendingMessage;
	private static byte gameOver;
	private byte screenState = -1;
	private byte chosenOpponentTool = -1;
	private Image backImage = null;
	private Image headerImage = null;
	private int alignMode = 50001;
	private byte[][] board2;
	private int cols;
	private int boardX;
	private int gridRows;
	private int boardY;
	private int mineCount2 = 0;
	private int cellCount = 0;
	private int maxTime = 0;
	private byte cursorMode = 4;
	private static final int[][][] frameSequences;
	private static Sprite playerSprite;
	private static Sprite celebrationSprite;
	private byte showCelebration;
	private byte finished;
	private int pendingMoves;
	private static byte dialogLock;
	private int hintCount;
	private byte[] counters;
	private byte[] playerCols;
	private int bestA;
	private int bestB;
	public byte bestStars;
	private byte opponentState;
	private byte difficulty2;
	private byte gameSeed;
	private int cursorSpeed;
	private byte autoMode;
	private int bottomY;
	private int topY;
	private byte currentLevel;
	private long elapsedBonus;
	/**
	 * Per-sprite cache of the last frame index applied, so frames are not reapplied every tick;
	 * slot 0 belongs to the cursor and spriteIndex selects the player slot.
	 */
	private static int[] frameIndexes;
	private static int[] spriteTransforms;
	private static int moveCount;
	private int viewX;
	private int viewY;
	private boolean busy2;
	private int[] flagCounts;
	private Image background2;
	private long lastTick;
	private byte nextLevel;
	private Image inventoryBar;
	private byte barSlide;
	private int barOffset;
	private static boolean skipTurn;

	/**
	 * Restores every per-game field to its starting value; it must run before a level is loaded
	 * because startLevel then overwrites only the fields the chosen start type needs.
	 */
	private final void resetGame() {
		this.releaseLevelImages();
		this.cursorSpeed = -1;
		this.autoMode = fadeLevel;
		this.barOffset = -300;
		this.lastCell[0] = -1;
		this.lastCell[1] = -1;
		this.bonusSide = -1;
		// Clears both players' offsets so no displacement carries over from the previous game.
		this.playerOffset[0][0] = this.playerOffset[0][1] = this.playerOffset[1][0] = this.playerOffset[1][1] = 0;
		this.backImage = null;
		this.headerImage = null;
		this.hintCount = 0;
		dialogLock = 0;
		this.cursorMode = 4;
		this.bonusTaken = false;
		this.finished = 0;
		this.score = 0;
		this.height = 0;
		this.flagCounts[0] = 0;
		this.flagCounts[1] = 0;
		this.elapsedSeconds = 0;
		this.animOffset = 0;
		this.cachedKey = 0;
		this.actionDir = 0;
		this.busy2 = false;
		this.barSlide = 0;
		moveCount = 0;
		elapsedTime = -1L;
		this.score = 0;
		this.scoreBonus = 0L;
		this.elapsedSeconds = 0;
		this.offsetSeconds = 0;
		setAnimation(1, 0);
		this.viewX = -1;
		this.viewY = 3;
		this.showCelebration = 0;
		this.boardY = 10;
		this.boardX = 10;
		// Both boundary points start one column left of the board origin (9, 10 with the defaults
		// set just above), so they must be assigned after boardX and boardY.
		this.boundaryPoints[0][0] = this.boardX - 1;
		this.boundaryPoints[0][1] = this.boardY;
		this.boundaryPoints[1][0] = this.boardX - 1;
		this.boundaryPoints[1][1] = this.boardY;
		this.blockedA = 0;
		this.blockedB = 0;
		// The old dialog is closed before its reference is dropped so it does not stay open behind
		// the new game.
		if (dialog != null) {
			dialog.close();
		}
		dialog = null;
		pendingMessage = null;
		this.pendingMoves = 0;
		this.lastTick = -1L;
		this.nextLevel = 0;
		// The cursor starts on the board origin cell, which is why this follows the boardX and
		// boardY assignments.
		this.cursorPos[0] = this.boardX;
		this.cursorPos[1] = this.boardY;
		this.busy = 0;
		this.bonusSprite = null;
		this.bonusCountdown = 0;
		this.spriteStage = 0;
		this.deadCount = 0;
		this.bonusPosition = new int[] { -1, -1 };
		this.bonusVelocity = new int[] { 0, 0 };
		this.turnEnd = 0;
		this.bobPhase = 0;
		setAnimation(1, 0);
		// The cursor sprite is static and built only once; its image is split horizontally into
		// frameCount equal frames.
		if (cursorSprite == null) {
			Image cursorImage = RecordStoreUtil.loadImage(
					new StringBuffer().append(resourcePath).append("cursore.png").toString());
			(cursorSprite = new Sprite(cursorImage, cursorImage.getWidth() / frameCount, cursorImage.getHeight()))
					.setFrameSequence(cursorFrameSequences[0]);
			setCursorFrame(0);
		}
		// Unlike the cursor, the inventory bar image is reloaded on every reset.
		this.inventoryBar = RecordStoreUtil.loadImage(
				new StringBuffer().append(resourcePath).append("invbar.png").toString());
	}

	/**
	 * Prepares and starts a level. startType 0 begins a new game from the given mapIndex and
	 * level, 1 only clears gameOver and keeps the previous settings, and 2 resumes, reading the
	 * "MS_Career" record when screenState is 0. progress is raised in stages (20, 30, ..., 100),
	 * and flushGraphics follows each stage while phase is set. mapIndex must be 0 to 4 and level 0
	 * to 2, because they index mapSizes and mapThresholds.
	 */
	public final void startLevel(byte gameMode, int mapIndex, int level, byte startType) {
		skipTurn = false;
		this.screenState = gameMode;
		gameState = 0;
		this.phase = fadeLevel;
		this.progress = 0;
		this.flushGraphics();
		this.resetGame();
		byte loadResult = 0;
		this.gameSeed = (byte) Math.abs(random.nextInt() % 2);
		this.gameSeed = fadeLevel;
		if (startType == 0) {
			this.difficulty2 = (byte) mapIndex;
			this.currentLevel = (byte) level;
			this.bestStars = this.chosenTool;
			this.opponentState = this.chosenOpponentTool;
			this.selectedIndex = 0;
			this.elapsedBonus = 0L;
			this.bestA = defaultBest;
			this.bestB = defaultBest;
			this.counters[3] = this.counters[2] = this.counters[1] = this.counters[0] = 0;
			this.playerCols[3] = this.playerCols[2] = this.playerCols[1] = this.playerCols[0] = 0;
			// In mode 3 the opponent gets a random tool that always differs from the player's:
			// bestStars 0 gives 1 or 2, bestStars 2 gives 0 or 1, and bestStars 1 gives 0, or 2
			// when the random 1 is bumped by one.
			if (this.screenState == 3) {
				final byte b3 = (byte) Math.abs(random.nextInt() % 2);
				if (this.bestStars == 0) {
					this.opponentState = (byte) (b3 + 1);
				} else if (this.bestStars == 2) {
					this.opponentState = b3;
				} else {
					this.opponentState = b3;
					if (this.bestStars == this.opponentState) {
						++this.opponentState;
					}
				}
				// Picks a random starting side, 0 or 1, and hintCount mirrors it.
				this.selectedIndex = (byte) Math.abs(random.nextInt() % 2);
				this.hintCount = this.selectedIndex;
			}
		} else if (startType == 1) {
			gameOver = 0;
		} else if (startType == 2) {
			this.nextTurn = fadeLevel;
			gameOver = 0;
			if (this.screenState == 1) {
				this.hintCount = this.selectedIndex;
			} else if (this.screenState == 0) {
				this.screenState = 0;
				RecordStoreUtil.openStore("MS_Career");
				byte[] record = RecordStoreUtil.readRecord();
				RecordStoreUtil.closeStore();
				byte result;
				// With no saved record, result is still set, so the code below places fresh mines
				// and writes a new career save.
				if (record == null) {
					result = fadeLevel;
				} else {
					// saved career: little-endian ints followed by per-player byte counters
					this.cols = record[0] & 0xff | (record[1] & 0xff) << 8 | (record[2] & 0xff) << 16
							| (record[3] & 0xff) << 24;
					this.gridRows = record[4] & 0xff | (record[5] & 0xff) << 8 | (record[6] & 0xff) << 16
							| (record[7] & 0xff) << 24;
					this.bestStars = record[8];
					this.difficulty2 = record[9];
					this.currentLevel = record[10];
					this.bestA = record[11] & 0xff | (record[12] & 0xff) << 8 | (record[13] & 0xff) << 16
							| (record[14] & 0xff) << 24;
					this.bestB = record[15] & 0xff | (record[16] & 0xff) << 8 | (record[17] & 0xff) << 16
							| (record[18] & 0xff) << 24;
					for (int k = 0; k < this.counters.length; k++) {
						this.playerCols[k] = 0;
						this.counters[k] = 0;
					}
					this.counters[0] = record[19];
					this.counters[1] = record[20];
					this.counters[2] = record[21];
					this.counters[3] = record[22];
					this.playerCols[0] = record[23];
					this.playerCols[1] = record[24];
					this.playerCols[2] = record[25];
					this.playerCols[3] = record[26];
					// Both elapsedSeconds and offsetSeconds start from the saved time.
					this.elapsedSeconds = this.offsetSeconds = record[27] & 0xff | (record[28] & 0xff) << 8
							| (record[29] & 0xff) << 16 | (record[30] & 0xff) << 24;
					moveCount = record[31] & 0xff | (record[32] & 0xff) << 8 | (record[33] & 0xff) << 16
							| (record[34] & 0xff) << 24;
					this.elapsedBonus = record[35] & 0xff | (record[36] & 0xff) << 8 | (record[37] & 0xff) << 16
							| (long) (record[38] & 0xff) << 24 | (long) (record[39] & 0xff) << 32
							| (long) (record[40] & 0xff) << 40 | (long) (record[41] & 0xff) << 48
							| (long) (record[42] & 0xff) << 56;
					byte loaded = fadeLevel;
					this.bestA = this.bestB;
					for (int k = 0; k < 4; k++) {
						this.counters[k] = this.playerCols[k];
					}
					this.pendingTiles = null;
					result = loaded;
				}
				loadResult = result;
			}
		}
		this.progress = 20;
		this.flushGraphics();
		// The board size is always taken from the difficulty table here, whatever the record held.
		this.cols = mapSizes[this.difficulty2][0];
		this.gridRows = mapSizes[this.difficulty2][1];
		this.topY = this.boardY - 1;
		this.bottomY = this.boardY + this.gridRows;
		if (this.difficulty2 == 1 && this.gameSeed == fadeLevel) {
			// Each particle gets x in -5..212 and y in 0..207 on the 208x208 screen, field 2 set
			// to 1, and field 3 in 1..3; difficulty 3 instead gives field 2 as 0 or 1 and field 3
			// as 1 or 2.
			for (int i = 0; i < particles.length; ++i) {
				particles[i][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
				particles[i][1] = Math.abs(random.nextInt() % screenHeight);
				particles[i][2] = 1;
				particles[i][3] = Math.abs(random.nextInt() % 3) + 1;
			}
		} else if (this.difficulty2 == 3) {
			for (int i = 0; i < particles.length; ++i) {
				particles[i][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
				particles[i][1] = Math.abs(random.nextInt() % screenHeight);
				particles[i][2] = Math.abs(random.nextInt() % 2);
				particles[i][3] = Math.abs(random.nextInt() % 2) + 1;
			}
		}
		this.progress = 30;
		this.flushGraphics();
		this.mineCount2 = mapThresholds[this.difficulty2][this.currentLevel];
		// Fixed-point arithmetic in 16-bit fractions. For a 10x10 board with 10 mines: (20 << 16)
		// / 100 = 13107, 65536 - 13107 = 52429, times 30 then shifted right 16 gives 24, and 24 *
		// 91749 / 65535 = 33.
		this.cellCount = ((65536 - (2 * this.mineCount2 << 16) / (this.cols * this.gridRows)) * 30 >> 16) * 91749
				/ 65535;
		this.progress = 35;
		this.flushGraphics();
		// Level 2 allows 23 time units per mine and the others 20, so difficulty 4 at level 2
		// allows 86 * 23 = 1978.
		if (this.currentLevel == 2) {
			this.maxTime = this.mineCount2 * 23;
		} else {
			this.maxTime = this.mineCount2 * 20;
		}
		if (this.difficulty2 == 1 && this.gameSeed == fadeLevel) {
			this.loadLevel("2l_10_15_r.mim");
		} else {
			this.loadLevel(mapFileNames[this.difficulty2]);
		}
		// A fresh all-zero grid is allocated on every start; the column count is the first index.
		this.board2 = new byte[this.cols][this.gridRows];
		// Mines are placed for new games and restarts, and for resumes only when loadResult was
		// set by the career branch. A resume outside mode 0 keeps the empty grid.
		if (startType != 2 || (startType == 2 && loadResult == fadeLevel)) {
			this.placeMines(this.cols, this.gridRows);
			if (this.screenState == 0) {
				this.saveCareer((byte) 0);
			}
		}
		this.progress = 70;
		this.flushGraphics();
		// Slot 0 holds the player's tool and slot 1 the opponent's; selectedIndex chooses which
		// one is active.
		this.levelIndex[0] = this.bestStars;
		this.levelIndex[1] = this.opponentState;
		if (this.selectedIndex == 0) {
			this.firstPlayerTurn = fadeLevel;
		} else if (this.selectedIndex == 1 && this.screenState == 3) {
			this.firstPlayerTurn = 0;
		}
		// The player sprite is static, so it is loaded only on the first start, for the active
		// side's tool.
		if (playerSprite == null) {
			this.loadUnitSprite(this.levelIndex[this.selectedIndex]);
		}
		if (this.screenState == 3) {
			// Mode 3 wraps the new grid in a MineSolver built from the same dimensions; on resume
			// its state is loaded with null and the save buffer is discarded.
			this.board = new MineSolver(this.board2, this.cols, this.gridRows, (byte) 2);
			if (startType == 2) {
				this.board.loadState(null);
				this.saveBuffer = null;
			}
		}
		this.progress = 80;
		this.flushGraphics();
		if (startType == 2) {
			// The duration 4000 is doubled inside showMessage, so the resume message is timed to
			// 8000.
			this.showMessage(RecordStoreUtil.getRowName(keyCodes[1]), -1, 4000, MineCanvas.settings, 0);
		} else if (this.flagsOn == 0) {
			this.cursorSpeed = 4;
		}
		this.resetPlayers();
		this.progress = 90;
		this.flushGraphics();
		if (soundPlayer != null) {
			Sound.stopAll();
			soundPlayer.reset();
		}
		JAmain.Systemgc();
		if (this.flagsOn == 0) {
			this.updateCursor(this.cursorPos[0], this.cursorPos[1]);
		}
		// A resumed or new career with loadResult set skips the music and goes to the shop with
		// gameOver raised, which also keeps gameState from being reset below.
		if (loadResult == fadeLevel && this.screenState == 0) {
			gameOver = fadeLevel;
			this.enterShop();
		} else if (soundPlayer != null && MainMenu.soundOn == 1) {
			soundPlayer.playMusic(this.difficulty2);
		}
		if (gameOver == 0) {
			gameState = 0;
		}
		this.progress = 100;
		this.flushGraphics();
		// Clearing phase and progress marks loading as finished.
		this.phase = 0;
		this.progress = 0;
	}

	/**
	 * Sets up a message: it picks the font, doubles the duration, centres the text, and records
	 * the start time in elapsedTime. msgY is computed from screenWidth and the text width, and
	 * msgX from screenHeight and the font height. Passing a null font makes it fall back to a bold
	 * 8-point system font.
	 */
	private void showMessage(final String message, final int direction, final int messageDuration,
			final unnamed.Font font, final int alignMode) {
		this.alignMode = alignMode;
		this.currentFont = font;
		// alignMode 0 always uses the settings font, whatever font was passed.
		if (alignMode == 0) {
			this.currentFont = MineCanvas.settings;
		}
		this.messageDuration = messageDuration;
		this.messageDuration <<= 1;
		MineCanvas.msgX = 0;
		MineCanvas.msgY = 0;
		MineCanvas.message = message;
		if (this.currentFont != null) {
			if (message.equals("GIOCATORE 1 HAI VINTO!") || message.equals("GIOCATORE 2 HAI VINTO!")) {
				this.currentFont = MineCanvas.settings;
			}
			// With a 100-pixel-wide string on the 208-pixel screen, (208 - 100) >> 1 = 54, because
			// subtraction binds tighter than the shift.
			MineCanvas.msgY = MineCanvas.screenWidth - this.currentFont.stringWidth(message) >> 1;
			MineCanvas.msgX = MineCanvas.screenHeight - this.currentFont.getHeight() >> 1;
		} else {
			MineCanvas.font2 = Font.getFont(0, 1, 8);
			MineCanvas.msgY = MineCanvas.screenWidth - MineCanvas.font2.stringWidth(message) >> 1;
			MineCanvas.msgX = MineCanvas.screenHeight - MineCanvas.font2.getHeight() >> 1;
		}
		// 50000 starts the text off screen by half its width. A negative direction places it on
		// the right (208 + width / 2), and any other value places it on the left (-width / 2).
		if (alignMode == 50000) {
			// message slides in from the side given by the direction's sign
			if (this.currentFont != null) {
				if (direction < 0) {
					MineCanvas.msgY = MineCanvas.screenWidth + (this.currentFont.stringWidth(MineCanvas.message) >> 1);
				} else {
					MineCanvas.msgY = -(this.currentFont.stringWidth(MineCanvas.message) >> 1);
				}
			} else if (direction < 0) {
				MineCanvas.msgY = MineCanvas.screenWidth + (MineCanvas.font2.stringWidth(MineCanvas.message) >> 1);
			} else {
				MineCanvas.msgY = -(MineCanvas.font2.stringWidth(MineCanvas.message) >> 1);
			}
		} else if (alignMode == 50002) {
			MineCanvas.msgY = MineCanvas.screenWidth + 1;
			if (this.currentFont != null) {
				MineCanvas.msgX = MineCanvas.screenHeight - this.background2.getHeight() - this.currentFont.getHeight()
						- 1;
				this.messageDuration = -this.currentFont.stringWidth(message);
			} else {
				MineCanvas.msgX = MineCanvas.screenHeight - this.background2.getHeight()
						- MineCanvas.font2.getHeight() - 1;
				this.messageDuration = -MineCanvas.font2.stringWidth(message);
			}
		}
		MineCanvas.msgStyle = direction;
		MineCanvas.elapsedTime = System.currentTimeMillis();
	}

	/**
	 * Applies the cursor frame sequence only when the requested frame differs from the cached one
	 * in frameIndexes[0], so repeated calls do not restart the animation.
	 */
	private static void setCursorFrame(final int frame) {
		if (MineCanvas.frameIndexes[0] == frame) {
			return;
		}
		MineCanvas.frameIndexes[0] = frame;
		MineCanvas.cursorSprite.setFrameSequence(MineCanvas.cursorFrameSequences[0]);
	}

	/**
	 * Updates the active player sprite only when the frame or direction changed; directions above
	 * 3 and a missing sprite are ignored. The sequence comes from frameSequences, indexed by the
	 * active side's tool and then the frame. Afterwards the tool's overlay sprite is loaded lazily
	 * and given its frame sequence.
	 */
	private void updatePlayerSprite(final int frame, final int direction) {
		if (MineCanvas.playerSprite == null) {
			return;
		}
		if (direction > 3) {
			return;
		}
		if (MineCanvas.frameIndexes[MineCanvas.spriteIndex] == frame
				&& MineCanvas.spriteTransforms[MineCanvas.spriteIndex] == direction) {
			return;
		}
		MineCanvas.frameIndexes[MineCanvas.spriteIndex] = frame;
		MineCanvas.spriteTransforms[MineCanvas.spriteIndex] = direction;
		if (this.selectedIndex == 0) {
			MineCanvas.playerSprite
					.setFrameSequence(MineCanvas.frameSequences[this.bestStars][MineCanvas.frameIndexes[MineCanvas.spriteIndex]]);
		} else {
			MineCanvas.playerSprite
					.setFrameSequence(MineCanvas.frameSequences[this.opponentState][MineCanvas.frameIndexes[MineCanvas.spriteIndex]]);
		}
		// odd directions face the other way: mirror the sprite
		if (direction == 1 || direction == 3) {
			// Transform 2 is Sprite.TRANS_MIRROR, and 0 is TRANS_NONE.
			MineCanvas.playerSprite.setTransform(2);
		} else {
			MineCanvas.playerSprite.setTransform(0);
		}
		// Tool 1 uses a two-frame image, and tool 2 a three-frame image played 0, 1, 2, 1 so it
		// swings back and forth.
		if (this.levelIndex[this.selectedIndex] == 1) {
			if (MineCanvas.celebrationSprite == null) {
				final Image image = RecordStoreUtil
						.loadImage(new StringBuffer().append(MineCanvas.resourcePath).append("metaldetector.png")
								.toString());
				// The static overlay sprite is created only when none exists yet, so it keeps the
				// image from its first load.
				MineCanvas.celebrationSprite = new Sprite(image, image.getWidth() / 2, image.getHeight());
			}
			MineCanvas.celebrationSprite.setFrameSequence(new int[] { 0, 1 });
		} else if (this.levelIndex[this.selectedIndex] == 2) {
			if (MineCanvas.celebrationSprite == null) {
				final Image image2 = RecordStoreUtil
						.loadImage(new StringBuffer().append(MineCanvas.resourcePath).append("laser.png").toString());
				MineCanvas.celebrationSprite = new Sprite(image2, image2.getWidth() / 3, image2.getHeight());
			}
			MineCanvas.celebrationSprite.setFrameSequence(new int[] { 0, 1, 2, 1 });
		}
	}
}
