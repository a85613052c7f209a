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
package SoldaLin;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AnimatedSprite;
import unnamed.AudioSettings;
import unnamed.BitmapFont;
import unnamed.DataStore;
import unnamed.GameMenu;
import unnamed.Messages;
import unnamed.ScrollableText;

public class JAgamecanvas extends GameCanvas implements Runnable {
	/**
	 * Screen size used to center messages, start scrolling text off-screen and scatter particles.
	 */
	private static int screenWidth = 240;
	private static int screenHeight = 260;
	public Thread gameThread;
	private byte loadState = JAgamecanvas.flagOff;
	public static AudioSettings soundManager = null;
	public static final Random random = new Random();
	/**
	 * Byte on/off values used for most flag fields in place of booleans.
	 */
	public static byte flagOn = 1;
	public byte selectedItem = -1;
	public static byte flagOff = 0;
	private static boolean suspended = false;
	public int messageDuration = 1500;
	/**
	 * Entries of keyCodesRight are passed to Messages.getMessage as message ids, for example the
	 * restore message in loadLevel.
	 */
	private static final int[] keyCodesLeft = {76, 77, 78, 79, 80, 81};
	private static final int[] keyCodesRight = {83, 84, 85, 86, 87};
	public static byte defaultMode;
	/**
	 * Each row holds an x, a y and two small per-particle values; loadLevel fills them only for
	 * level kinds 1 and 3, so every row needs at least four ints.
	 */
	private static int[][] particles;
	public byte loadProgress = 0;
	private static String currentLevelName;
	private static String resourcePath;
	public static BitmapFont font2;
	public BitmapFont font3 = null;
	public static Font font;
	public byte animating = JAgamecanvas.flagOff;
	public int animFrame2 = 0;
	public byte playerIndex = 0;
	/**
	 * Holds a value per side, indexed by playerIndex: slot 0 gets difficulty and slot 1 gets
	 * layerIndex1 in loadLevel.
	 */
	public byte[] moveState = new byte[2];
	public int[][] bounds = new int[2][2];
	public int[][] anchors = new int[2][2];
	public int[] lastCells = new int[2];
	public byte bonusDirection = 0;
	public boolean hasReward = false;
	public int moveCount = 0;
	public byte inputX = JAgamecanvas.flagOff;
	public byte hoverState = JAgamecanvas.flagOff;
	public byte modeFlag = 0;
	public byte actionPressed = JAgamecanvas.flagOff;
	public byte aimY = JAgamecanvas.flagOff;
	public int markedCount;
	private byte lastSelection = -1;
	public byte reloadFlag;
	public int elapsedSeconds;
	public int baseSeconds;
	public long elapsedTime;
	public int counter;
	private static int cursorA;
	public byte[] mapLayer2 = null;
	/**
	 * levelImageNames and mapSizes are parallel and indexed by bonusKind; mapSizes gives board
	 * width then height.
	 */
	public String[] levelImageNames = {"1u_10_10.mim", "2l_10_15.mim", "3t_15_15.mim", "4m_15_20.mim", "5v_15_30.mim"};
	public byte[][] mapSizes = {{10, 10}, {10, 15}, {15, 15}, {15, 20}, {15, 30}};
	/**
	 * Indexed as [bonusKind][bonusMode] to give the mine count, for example kind 0 at mode 2 gives
	 * 17.
	 */
	public byte[][] mapThresholds = {{10, 12, 17}, {17, 20, 24}, {27, 32, 38}, {39, 45, 54}, {63, 72, 86}};
	public int[] cursorPos = new int[2];
	private static byte lastDifficulty;
	private byte facing = JAgamecanvas.flagOff;
	private DataStore board;
	private byte blockedFlag2 = JAgamecanvas.flagOff;
	private AnimatedSprite actor = null;
	private int bonusTimer;
	private byte actionStep = 0;
	private int bonusSpeed = 0;
	private int[] bonusTarget = {-1, -1};
	private int[] bonusVelocity = {0, 0};
	private byte bonusSwing = 0;
	private byte bounceState = 0;
	public static int textY;
	public static int textX;
	public static int textSpeed;
	public static long startTime;
	public static String currentText;
	private static byte cursorFrameCount;
	private static byte cursorFrame;
	private static final int[][] cursorLookup;
	private static AnimatedSprite cursorSprite;
	private static ScrollableText dialog;
	private static String pendingMessage;
	private static byte pendingEnd;
	public byte commandCode = -1;
	public int panelY = 135;
	public byte focusIndex = -1;
	public Image backgroundImage = null;
	public Image arrowImage = null;
	/**
	 * Selects how drawText treats the message: 50001 drifts it vertically, 50002 scrolls it as a
	 * ticker, and other values keep it still until its time runs out.
	 */
	private int stateCode = 50001;
	public byte[][] tileFlags;
	public int boardWidth;
	public int originX;
	public int boardHeight;
	public int originY;
	public int mineCount = 0;
	public int timeLimit = 0;
	public int maxTiles = 0;
	private byte mode = 4;
	private static AnimatedSprite mainSprite;
	public byte actionPending = JAgamecanvas.flagOff;
	public byte lastOrientation = JAgamecanvas.flagOff;
	private int idleTicks = 0;
	private int hintTicks = 0;
	public static byte endFlag;
	public int lastPlayerIndex = 0;
	/**
	 * Holds path cells as int[]{x, y}, filled by buildPath.
	 */
	public Vector enemies = new Vector();
	private byte[] itemCounts;
	private byte[] bestStats;
	private int coinCount = 0;
	private int bestScore = 0;
	public byte difficulty = 0;
	private byte layerIndex1 = 0;
	private byte bonusKind = 0;
	private byte effectMode;
	private int countdownSeconds = -1;
	private byte autoAdvance = JAgamecanvas.flagOn;
	public boolean debugMode = false;
	private int maxRow = -1;
	private int minRow = -1;
	private byte bonusMode = 0;
	private long totalTime = 0L;
	private static int[] cursorIndices;
	private static int resetCounter;
	public int activeCount;
	public int camY;
	public boolean autoplay;
	private boolean finished;
	public boolean paused3 = false;
	public int[] flagCounts = {0, 0};
	public Image backImage2;
	public long lastTick = 0L;
	public byte phase = 0;
	public byte cursorPhase = JAgamecanvas.flagOn;
	public Image iconImage = null;
	private byte doneFlag = JAgamecanvas.flagOff;
	private int barX2 = 0;
	public int flashTimer;
	public Image effectSheet = null;

	/**
	 * Builds the list of cells from the start to the target: first into the board area,
	 * then along the columns and rows to the target.
	 */
	private void buildPath(int startX, int startY, int targetX, int targetY, int extendFlag) {
		idleTicks = 0;
		lastCells[0] = -1;
		lastCells[1] = -1;
		bonusDirection = -1;
		cursorPhase = 0;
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
		doneFlag = flagOff;
		resetCounter = 0;
		startTime = -1L;
		elapsedSeconds = 0;
		elapsedTime = 0L;
		baseSeconds = 0;
		counter = 0;
		tickTimer(1, 0);
		activeCount = -1;
		camY = 3;
		actionPending = flagOff;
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
		phase = 0;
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
			Image imgCursor = Messages.loadImage(new StringBuffer()
					.append(resourcePath)
					.append("cursore.png")
					.toString());
			cursorSprite = new AnimatedSprite(imgCursor, imgCursor.getWidth() / cursorFrameCount, imgCursor.getHeight());
			cursorSprite.setFrames(cursorLookup[cursorFrame]);
			setCursorFrame(cursorFrame);
		}
		iconImage = Messages.loadImage(new StringBuffer()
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
		loadState = flagOn;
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
			board = new DataStore(tileFlags, boardWidth, boardHeight, (byte) 2);
			if (runMode == 2) {
				// The saved layer is applied once and then released so it cannot be applied to a
				// later level.
				board.restore(mapLayer2);
				mapLayer2 = null;
			}
		}
		loadProgress = 80;
		flushGraphics();
		// Copies the pixels of fascio.png into an ARGB array, using the image width as the scan
		// length, and rebuilds it with processAlpha true so its per-pixel transparency is kept.
		Image src = Messages.loadImage(new StringBuffer().append(resourcePath).append("fascio.png").toString());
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
			showText(Messages.getMessage(JAgamecanvas.keyCodesRight[1]), -1, 4000, font2, 0);
		} else if (modeFlag == flagOff) {
			countdownSeconds = 4;
		}
		loadMenuImages();
		loadProgress = 90;
		flushGraphics();
		if (soundManager != null) {
			soundManager.release();
			soundManager.reload();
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
			soundManager.playCue(bonusKind);
		}
		loadProgress = 100;
		flushGraphics();
		loadState = flagOff;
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
		textY = 0;
		textX = 0;
		currentText = message;
		if (this.font3 != null) {
			textX = screenWidth - this.font3.textWidth(message) >> 1;
			textY = screenHeight - this.font3.lineHeight >> 1;
		} else {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			textX = screenWidth - font.stringWidth(message) >> 1;
			textY = screenHeight - font.getHeight() >> 1;
		}
		if (stateCode == 50000) {
			if (this.font3 != null) {
				if (serial < 0) {
					textX = screenWidth + (this.font3.textWidth(currentText) >> 1);
				} else {
					textX = -(this.font3.textWidth(currentText) >> 1);
				}
			} else if (serial < 0) {
				textX = screenWidth + (font.stringWidth(currentText) >> 1);
			} else {
				textX = -(font.stringWidth(currentText) >> 1);
			}
		} else if (stateCode == 50002) {
			textX = screenWidth + 1;
			if (this.font3 != null) {
				textY = screenHeight - backImage2.getHeight() - this.font3.lineHeight - 1;
				this.messageDuration = -this.font3.textWidth(message);
			} else {
				textY = screenHeight - backImage2.getHeight() - font.getHeight() - 1;
				this.messageDuration = -font.stringWidth(message);
			}
		}
		textSpeed = serial;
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
						this.font3.drawString(g, currentText, textX, textY);
					} else {
						g.setFont(font);
						g.setColor(animating == flagOn ? 0 : 16777215);
						g.drawString(currentText, textX, textY, 0);
					}
				} else if (this.font3 != null) {
					segmentIndex = textY - (this.font3.lineHeight >> 1);
					String segment = currentText.substring(0, currentText.indexOf("|"));
					this.font3.drawString(g, segment, screenWidth - this.font3.textWidth(segment) >> 1, segmentIndex);
					segment = currentText.substring(currentText.indexOf("|") + 1);
					this.font3.drawString(g, segment, screenWidth - this.font3.textWidth(segment) >> 1,
							segmentIndex + this.font3.lineHeight);
				} else {
					segmentIndex = textY - (font.getHeight() >> 1);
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
					textY += textSpeed;
					return;
				}
				if (stateCode == 50002) {
					textX += textSpeed;
					if (textX < messageDuration) {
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
		if (cursorIndices[cursorA] == frame) {
			return;
		}
		cursorIndices[cursorA] = frame;
		cursorSprite.setFrames(cursorLookup[cursorFrame]);
	}
}
