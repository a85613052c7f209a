/*
 * Runs a grid game of hidden mines on a GameCanvas. startLevel or initBoard builds the board,
 * markCell and useTool change it during play, drawRain paints weather over it, and restoreState
 * starts the current mode over. All of these share one board state: cellFlags holds per-cell bits
 * in grid coordinates, while layers holds tile indices in map coordinates, which are offset by
 * originX and originZ. startLevel must read the level table first, then size the grid from
 * bonusType, allocate cellFlags and only then place mines. While a level loads, loadProgress rises
 * step by step, with flushGraphics after each change.
 */
package unnamed;

import SoldaLin.JAmain;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameMidlet extends GameCanvas implements Runnable {
	/**
	 * Default screen size in pixels; drawRain uses it to respawn particles and initBoard uses it
	 * to fit the view.
	 */
	private static int screenWidth = 176;
	private static int screenHeight = 208;
	/**
	 * startLevel sets this to flagOn for the whole load and clears it after loadProgress reaches
	 * 100.
	 */
	private byte busy = flagOff;

	public static SoundController soundManager = null;
	public static final Random random = new Random();

	/**
	 * flagOn and flagOff are the byte values 1 and 0 that every on/off byte field here is compared
	 * against.
	 */
	public static byte flagOn = 1;
	public byte currentIndex = -1;

	public static byte flagOff = 0;
	public static JAmain midlet = null;
	private static boolean running = true;
	private static boolean paused = false;
	public static int tileSize2 = 24;
	public int cellHeight = tileSize2 - gridMargin;
	public int delayMs = 1500;
	private static final int[] keyCodes = {83, 84, 85, 86, 87};

	/**
	 * Rows of [x, y, dx, dy] used by drawRain; the array is static, so all instances share it.
	 */
	private static int[][] particles;

	public byte loadProgress = 0;
	public long keyTimer = -1;
	private static String resourcePath;

	public static TextFont bodyFont;
	public static TextFont textRenderer;
	public int centerX = (this.screenHeight2 / 2);
	public int animFrame = 0;
	public byte currentSlot = 0;

	public byte[] charType = new byte[2];

	public int levelIndex2;
	public byte actionStage = flagOff;
	private byte levelIndex;
	private Vector[] headerRows;
	private Vector[] dataRows;
	public Vector inputSequence;
	private byte menuState;
	private byte busyFlag = flagOff;

	/**
	 * Per-mode entries read by loadLevelData: a value of 2 is consumed there, reset to 0, and
	 * turns the first field of the last data row into "-4".
	 */
	public byte[] levelUnlocks = {1, 1, 0, 0};
	public byte gameMode = 0;

	public static Image[] tileImages;
	private byte lastRow = -1;
	public long startTime;
	public int stepCount;

	/**
	 * levelFiles, levelSizes and levelThresholds are indexed together by bonusType; each size pair
	 * is {width, height} of the grid and matches the numbers in the file name.
	 */
	public String[] levelFiles = {
			"1u_10_10.mim", "2l_10_15.mim", "3t_15_15.mim", "4m_15_20.mim", "5v_15_30.mim"};
	public byte[][] levelSizes = {{10, 10}, {10, 15}, {15, 15}, {15, 20}, {15, 30}};

	/**
	 * Three mine counts per board size; startLevel picks one with bonusType2.
	 */
	public byte[][] levelThresholds = {
			{10, 12, 17}, {17, 20, 24}, {27, 32, 38}, {39, 45, 54}, {63, 72, 86}};

	public int[] cursorCell = new int[2];

	private static byte baseScore;
	private long bonusStartTime = -1;
	private byte bonusState = flagOff;
	private int[] bonusPos = {-1, -1};
	private int[] bonusVel = {0, 0};

	public static byte phase;
	private static Sprite cursorSprite;

	private static byte introDone;

	public byte mode2 = -1;

	public int baseY = 120;

	public int listWidth = 0;
	public byte lastAction = -1;
	private boolean attackMode = false;

	/**
	 * Per-cell bits in grid coordinates (map coordinate minus originX or originZ): 16 marks a mine
	 * for useTool, 32 a flag and 64 a guess.
	 */
	public byte[][] cellFlags;

	/**
	 * Tile indices as [plane][map column][map row], where -1 means nothing is drawn; layerIndex
	 * and overlayLayer pick the base and overlay planes.
	 */
	public byte[][][] layers;

	public byte layerIndex = 0;

	public byte overlayLayer = 0;

	public int mapWidth;

	public int mapHeight;

	public int gridWidth;

	/**
	 * originX and originZ give where grid cell (0,0) sits in the map; initBoard sets both to 6,
	 * which leaves a 6-cell border on every side.
	 */
	public int originX;

	public int gridHeight;

	public int originZ;

	public int mineCount = 0;
	public int cellTotal = 0;
	public int scoreBonus = 0;

	private static Sprite playerSprite;

	private byte[] careerA;

	private byte[] careerB;
	private byte guessMode;
	private int currentScore;
	private int moveOrigin;

	public byte difficulty;
	private byte rightDetector;

	private byte bonusType;
	private byte mode;
	private byte armedFlag;
	private int hintLow;
	private int hintHigh;
	private byte bonusType2;
	private long careerPoints;

	public int cursorCol;
	public int cursorRow;

	public byte frameCounter;

	/**
	 * Flags placed per player slot, indexed by currentSlot.
	 */
	public int[] flagCounts;

	/**
	 * One entry per tile set, added to every tile index written to layers; levelIndex2 selects the
	 * entry.
	 */
	public int[] tileOffsets;

	public Image arrowImage;

	public Image clockDigits;

	/**
	 * One digit frame of clockDigits: a quarter-less slice of the strip, its width divided into 11
	 * frames, at its full height.
	 */
	public int clockDigitWidth;
	public int clockDigitHeight;
	private byte flagToggled;
	private byte choice;

	public Image hintImage;

	public Image fogImage;

	/**
	 * Horizontal pixel pitch of a cell; tileFrameHeight is the vertical one. Both divide pixel
	 * sizes in initBoard, so neither may be 0.
	 */
	public short moveStep;

	public short tileFrameHeight;

	/**
	 * Pixel shift of the board inside the first visible cell, derived in initBoard from the
	 * fraction left after rounding the view's half-width.
	 */
	public short offsetFracX;

	public short offsetFracY;

	public byte borderWidth;

	// Flags a cell (bit 32) while flags remain, otherwise marks it as a guess (bit 64).
	private void markCell(int col, int row) {
		// The sound plays only outside guess mode and when MenuScreen.nextMode is 1 and nextScreen
		// is 0, the same test used before every effect here.
		if (this.guessMode == flagOff && MenuScreen.nextMode == 1 && MenuScreen.nextScreen == 0)
			soundManager.playEffect(2);
		// col and row are map coordinates, and cellFlags is indexed after subtracting the grid
		// origin. A cell that is neither flagged nor guessed gets a new mark; an already flagged
		// cell passes through every branch unchanged.
		if (!hasFlag(this.cellFlags[col - this.originX][row - this.originZ], 32) && !hasFlag(this.cellFlags[col - this.originX][row - this.originZ], 64)) {
			// While the flag limit is not reached the cell is flagged; otherwise it becomes a
			// guess and gets overlay tile 16 instead of a slot's flag tile.
			if (this.flagCounts[0] < this.mineCount) {
				flagCounts[currentSlot]++;
				// The base tile is 17 plus the tile set offset; the overlay is 12 plus the slot,
				// so each slot's flag has its own tile.
				this.layers[this.layerIndex][col][row] = (byte) (17 + this.tileOffsets[this.levelIndex2]);
				this.layers[this.overlayLayer][col][row] = (byte) (12 + this.currentSlot + this.tileOffsets[this.levelIndex2]);
				this.cellFlags[col - this.originX][row - this.originZ] = (byte) (this.cellFlags[col - this.originX][row - this.originZ] | 32);
			} else {
				this.layers[this.layerIndex][col][row] = (byte) (17 + this.tileOffsets[this.levelIndex2]);
				this.layers[this.overlayLayer][col][row] = (byte) (16 + this.tileOffsets[this.levelIndex2]);
				this.cellFlags[col - this.originX][row - this.originZ] = (byte) (this.cellFlags[col - this.originX][row - this.originZ] | 64);
			}
		} else if (hasFlag(this.cellFlags[col - this.originX][row - this.originZ], 64) &&
				this.flagCounts[0] < this.mineCount) {
			// A guess is promoted to a flag once the count allows it.
			flagCounts[currentSlot]++;
			this.cellFlags[col - this.originX][row - this.originZ] = (byte) (this.cellFlags[col - this.originX][row - this.originZ] | 32);
			// 0xFFFFFFBF clears only bit 64, so the mine bit is kept and the flag bit becomes the
			// cell's only mark.
			this.cellFlags[col - this.originX][row - this.originZ] = (byte) (this.cellFlags[col - this.originX][row - this.originZ] & 0xFFFFFFBF);
			this.layers[this.layerIndex][col][row] = (byte) (17 + this.tileOffsets[this.levelIndex2]);
			this.layers[this.overlayLayer][col][row] = (byte) (12 + this.currentSlot + this.tileOffsets[this.levelIndex2]);
		}
	}

	/**
	 * Moves and paints the particles each frame. bonusType 1 with mode on gives falling lines,
	 * bonusType 3 gives small drifting squares, and any other value draws nothing.
	 */
	private void drawRain(Graphics graphics) {
		if (this.bonusType == 1 && this.mode == flagOn) {
			graphics.setColor(200, 200, 200);
			for (int k = 0; k < particles.length; k++) {
				// A drop falls its own speed plus 10 pixels per frame, so every drop moves at
				// least 11 pixels.
				particles[k][1] += particles[k][3] + 10;
				if (particles[k][1] >= this.screenHeight) {
					// The absolute remainder lies in 0..screenWidth+9, so the new x runs from -5
					// to screenWidth+4 and drops can enter just off either edge; with 176 that is
					// -5..180.
					particles[k][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
					particles[k][1] = -3;
					particles[k][2] = 0;
					// The new speed of 1..3 also sets the line's vertical length in the drawLine
					// below.
					particles[k][3] = Math.abs(random.nextInt() % 3) + 1;
				}
				graphics.drawLine(particles[k][0], particles[k][1], particles[k][0] + particles[k][2],
						particles[k][1] + particles[k][3]);
			}
		} else if (this.bonusType == 3) {
			graphics.setColor(0xFFFFFF);
			for (int k = 0; k < particles.length; k++) {
				// Squares drift right by 0 or 1 and fall by 1 or 2 pixels per frame; the fall
				// speed is also the square's side, so faster flakes are bigger.
				particles[k][0] += particles[k][2];
				particles[k][1] += particles[k][3];
				if (particles[k][1] >= this.screenHeight) {
					particles[k][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
					particles[k][1] = 0;
					particles[k][2] = Math.abs(random.nextInt() % 2);
					particles[k][3] = Math.abs(random.nextInt() % 2) + 1;
				}
				graphics.fillRect(particles[k][0], particles[k][1], particles[k][3], particles[k][3]);
			}
		}
	}

	/**
	 * With flagOff, the time from tickTimer(3, 0) is first added to careerPoints. Mode 0 then
	 * restores the saved score and tool counts, an armed state restarts through startGame, and any
	 * other case generates a new board with the same size and mine count.
	 */
	public final void restoreState(byte flag) {
		if (flag == flagOff)
			this.careerPoints += tickTimer(3, 0);
		this.levelIndex = 0;
		if (this.mode2 == 0) {
			introDone = flagOn;
			currentScore = moveOrigin;
			// careerB is copied back into careerA, which undoes any tool use since careerB was
			// last filled.
			for (int i = 0; i < 4; i++)
				this.careerA[i] = this.careerB[i];
			restoreCareer();
			return;
		}
		if (this.armedFlag == flagOn) {
			// The current difficulty and rightDetector are kept in lastRow and lastAction before
			// holdState and startGame run.
			this.lastRow = this.difficulty;
			this.lastAction = this.rightDetector;
			holdState();
			startGame(this.mode2, this.bonusType, this.bonusType2, (byte) 0);
			return;
		}
		holdState();
		initBoard(this.gridWidth, this.gridHeight, this.mineCount, flagOn);

	}

	// Reads /t<mode>.dat: an "@n" line sizes the tables, then header and data lines alternate.
	private void loadLevelData() {
		StringBuffer stringBuffer = new StringBuffer();
		String string;
		char[] chars = new char[1];
		this.loadProgress = 2;
		flushGraphics();
		InputStreamReader inputStreamReader = new InputStreamReader(

				getClass().getResourceAsStream(new StringBuffer().append("/t").append(this.mode2).append(".dat").
						toString())

		);
		this.loadProgress = 5;
		flushGraphics();
		// row counts completed header/data pairs; header is 1 while a header line is expected and
		// 0 while a data line is.
		int count = 0;
		int header = 1;
		Object object = null;
		int row = 0;
		try {
			// Reads one character at a time and builds each line in stringBuffer; a line is
			// handled only when its newline arrives, so a final line without one is never parsed.
			while (inputStreamReader.read(chars, 0, 1) != -1) {
				if (chars[0] == '\n') {
					if (stringBuffer.length() == 0 || (stringBuffer.length() > 1 &&
							stringBuffer.charAt(0) == '/' && stringBuffer.charAt(1) == '/')) {
						stringBuffer.setLength(0);
						continue;
					}
					string = stringBuffer.toString();
					int index;
					// An "@n" line allocates n slots in both tables, so it must come before every
					// other line; the text after the @ must be a plain integer or parseInt throws.
					if ((index = string.indexOf("@")) != -1) {
						index = Integer.parseInt(string.substring(index + 1));
						this.headerRows = new Vector[index];
						this.dataRows = new Vector[index];
					} else if (header != 0) {
						String[] fields = StorageUtil.split(string, "\t");
						Vector<String> vector = new Vector();
						for (index = 0; index < fields.length; index++) {
							string = fields[index];
							vector.addElement(string);
							// A field "I" brings the following field with it unchecked, so that
							// field is stored even if it is itself "I".
							if (string.equals("I")) {
								index++;
								vector.addElement(fields[index]);

							}
						}
						this.headerRows[row] = vector;
						// A header line leaves row unchanged, and the next data line fills the
						// same index, so headerRows[i] and dataRows[i] form a pair.
						header = (header != 0) ? 0 : 1;
					} else {
						String[] fields = StorageUtil.split(string, "\t");
						Vector<String> vector = new Vector();
						// A data row keeps only its first field and, when present, its second; any
						// further fields are dropped.
						vector.addElement(fields[0]);
						if (fields.length != 1)
							vector.addElement(fields[1]);
						this.dataRows[row] = vector;

						header = (header != 0) ? 0 : 1;
						row++;
					}
					stringBuffer.setLength(0);
					continue;
				}
				stringBuffer.append(chars);
			}
			this.loadProgress = 12;
			flushGraphics();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			this.loadProgress = 15;
			flushGraphics();
			inputStreamReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.loadProgress = 18;
		flushGraphics();
		this.menuState = 0;
		this.levelIndex = 0;
		this.busyFlag = flagOff;
		// A value of 2 is one-shot: it is cleared here and marks the last data row with "-4" in
		// its first field.
		if (this.levelUnlocks[this.mode2] == 2) {
			this.levelUnlocks[this.mode2] = 0;
			this.dataRows[this.dataRows.length - 1].setElementAt("-4", 0);
		}
		this.gameMode = flagOn;
	}

	/**
	 * Loads a level for the given mode and shows progress from 0 to 100 as it goes. Tool counts,
	 * score and player state are reset before the level table is read, and the board is built only
	 * after stepState runs.
	 */
	public final void startLevel(byte mode2) {
		this.mode2 = mode2;
		MenuScreen.splashImage = null;
		resetGame();
		introDone = flagOff;
		this.mode = flagOff;
		this.busy = flagOn;
		this.loadProgress = 0;
		flushGraphics();
		this.difficulty = 0;
		this.rightDetector = 1;
		this.bonusType = 0;
		this.bonusType2 = 0;
		currentSlot = 0;
		this.careerPoints = 0L;
		this.currentScore = baseScore;
		this.careerA[3] = this.careerA[2] = this.careerA[1] = this.careerA[0] = 0;
		loadLevelData();
		stepState();
		this.loadProgress = 20;
		flushGraphics();
		// Board size follows bonusType, so it is read only after loadLevelData and stepState have
		// run.
		this.gridWidth = this.levelSizes[this.bonusType][0];
		this.gridHeight = this.levelSizes[this.bonusType][1];
		// hintHigh above the top row and hintLow below the bottom row place the hint range outside
		// the grid until useTool narrows it to one row.
		this.hintHigh = this.originZ - 1;
		this.hintLow = this.originZ + this.gridHeight;
		this.loadProgress = 30;
		flushGraphics();
		this.mineCount = this.levelThresholds[this.bonusType][this.bonusType2];
		// Fixed-point mine density drives cellTotal. For a 10 by 10 grid with 10 mines: 2*10<<16
		// over 100 is 13107; 65536 minus that is 52429; times 30 shifted down by 16 is 24; and
		// 24*91749/65535 gives 33.
		this.cellTotal = ((65536 - (2 * this.mineCount << 16) / (this.gridWidth * this.gridHeight)) * 30 >> 16) * 91749 / 65535;
		this.scoreBonus = this.mineCount * 20;
		this.loadProgress = 35;
		flushGraphics();
		// mode was set to flagOff above, so the _r file is used only if stepState turned mode on.
		if (this.bonusType == 1 && this.mode == flagOn) {
			loadLevel("2l_10_15_r.mim");
		} else {
			loadLevel(this.levelFiles[this.bonusType]);
		}
		// cellFlags must exist before placeMines writes into it.
		this.cellFlags = new byte[this.gridWidth][this.gridHeight];
		placeMines(this.gridWidth, this.gridHeight);
		this.loadProgress = 70;
		flushGraphics();
		tickTimer(1, 0);
		this.charType[0] = this.difficulty;
		this.charType[1] = this.rightDetector;
		// playerSprite is static, so it is loaded only the first time and kept for later levels.
		if (playerSprite == null)
			loadUnitSprite(this.charType[this.currentSlot]);
		this.loadProgress = 80;
		flushGraphics();
		loadMenuBar();
		this.loadProgress = 90;
		flushGraphics();
		if (MenuScreen.nextScreen == 1)
			soundManager.playTrack(this.bonusType);
		JAmain.Systemgc();
		this.loadProgress = 100;
		flushGraphics();
		// busy is cleared only once loading is complete.
		this.busy = flagOff;
		resetCounters();
		phase = flagOff;

	}

	private void useTool() {
		// choice indexes careerA, whose entries count the uses left for each tool; choice 1 or an
		// empty count shows message 107 instead.
		if (this.choice != 1 && this.careerA[this.choice] > 0) {
			// Using a tool cancels actionStage 1; stage 2 is also cancelled, but it first sets
			// flagToggled.
			if (this.actionStage == 1) {
				this.actionStage = 0;
			} else if (this.actionStage == 2) {
				this.actionStage = 0;
				this.flagToggled = flagOn;
			}
			switch (this.choice) {
				case 0:
					// moves the cursor onto a randomly chosen mine that is not flagged yet
					if (flagCounts[0] + flagCounts[1] < mineCount) {
						this.careerA[0]--;
						// The count is spent before the scan. remaining is a random index among
						// the mines the current slot has not flagged, and the guard above keeps
						// the divisor positive.
						int remaining = Math
								.abs(random.nextInt() % (this.mineCount - (this.flagCounts[currentSlot])));
						// Scans columns, then rows, counting mine cells without a flag; the cell
						// where remaining drops below zero is the pick, so remaining 2 selects the
						// third such cell in scan order.
						for (int col = 0; col < this.gridWidth; col++) {
							for (int row = 0; row < this.gridHeight; row++) {
								if (hasFlag(this.cellFlags[col][row], 16) &&
										!hasFlag(this.cellFlags[col][row], 32))
									remaining--;
								if (remaining < 0) {
									int foundCol = col;
									// Setting col and row to their bounds ends both loops right
									// after the pick.
									col = this.gridWidth;
									int foundRow = row;
									row = this.gridHeight;
									// The pick is stored in map coordinates by adding the grid
									// origin back.
									this.cursorCell[0] = foundCol + this.originX;
									this.cursorCell[1] = foundRow + this.originZ;
									updateCursor(this.cursorCell[0], this.cursorCell[1]);
									this.bonusState = flagOn;
									if (MenuScreen.nextMode == 1 && MenuScreen.nextScreen == 0)
										soundManager.playEffect(4);
								}

							}

						}
						// In gameMode, the '0' entry is removed from inputSequence once this tool
						// has been used.
						if (this.gameMode == flagOn)
							this.inputSequence.removeElement(new Character('0'));
					} else {
						showMessage(StorageUtil.getName(137), -1, 2000, this.textRenderer, 0);
						return;
					}
					break;

				case 2:
					// This case spends no careerA count.
					this.guessMode = flagOn;
					this.actionStage = flagOff;

					break;

				case 3:
					if (MenuScreen.nextMode == 1 && MenuScreen.nextScreen == 0)
						soundManager.playEffect(5);
					this.careerA[3]--;
					this.bonusStartTime = System.currentTimeMillis();
					// Collapsing hintHigh and hintLow to the cursor row starts the radar range
					// there.
					this.hintHigh = this.hintLow = this.cursorCell[1];
					this.hintImage = StorageUtil.loadImage(new StringBuffer().
							append(resourcePath).append("radar.png").toString()
					);
					this.fogImage = StorageUtil.loadImage(new StringBuffer().
							append(resourcePath).append("mina.png").toString()
					);
					this.frameCounter = 0;
					this.attackMode = true;

					break;
				// Any other choice is ignored without a message.
				default:
					return;
			}


			return;
		}

		showMessage(StorageUtil.getName(107), -1, 2000, this.textRenderer, 0);
	}

	/**
	 * Replays the same board: initBoard with flagOff decodes the level instead of placing new
	 * mines. resetGame runs here because initBoard calls it only when generating.
	 */
	public final void restartLevel() {
		resetGame();
		initBoard(this.gridWidth, this.gridHeight, this.mineCount, flagOff);
	}

	/**
	 * Builds a width by height board inside a map with a 6-cell border and fills the grid with
	 * tile 11. It then either places mines or decodes a stored layout, and finally positions the
	 * view and cursor. moveStep, tileFrameHeight and borderWidth must be set beforehand.
	 */
	public final void initBoard(int width, int height, int mines, byte generate) {
		int k, m;
		releaseTempSprites();
		releaseImages();
		if (generate == flagOn)
			resetGame();
		this.mode2 = 1;
		this.armedFlag = flagOff;
		this.gridWidth = width;
		this.gridHeight = height;
		this.mapWidth = width + 12;
		this.mapHeight = height + 12;
		this.originX = 6;
		this.originZ = 6;
		this.mineCount = mines;
		this.scoreBonus = mines * 23;
		this.cellTotal = width * height;
		this.tileImages = new Image[1];
		this.tileImages[0] = StorageUtil.loadImage(new StringBuffer().
				append(resourcePath).append("classic0.png").toString()
		);

		this.levelIndex2 = 0;
		this.tileOffsets = new int[1];
		this.tileOffsets[this.levelIndex2] = 0;
		this.cellFlags = new byte[width][height];
		// Only one plane is allocated, so layerIndex and overlayLayer must both be 0 here, and
		// both fills below write that same plane.
		this.layers = new byte[1][this.mapWidth][this.mapHeight];


		for (int col = 0; col < this.mapWidth; col++) {

			for (int row = 0; row < this.mapHeight; row++) {
				this.layers[layerIndex][col][row] = -1;
				this.layers[overlayLayer][col][row] = -1;
			}
		}
		// The loop stops at mapWidth - originX, which equals originX + width, so exactly the grid
		// area is set to 11 and the border stays -1.
		for (k = this.originX; k < this.mapWidth - this.originX; k++) {
			for (m = this.originZ; m < this.mapHeight - this.originZ; m++)
				this.layers[layerIndex][k][m] = 11;
		}
		if (generate == flagOn) {
			placeMines(width, height);
			this.cursorCell[0] = this.originX;
			this.cursorCell[1] = this.originZ;
		} else {
			decodeLevel();
		}
		this.arrowImage = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append
				("bar_c.png").toString());
		this.clockDigits = StorageUtil.loadImage(new

				StringBuffer()
				.

						append(resourcePath).append("clock_num.png").toString()

		);
		this.clockDigitWidth = this.clockDigits.getWidth() / 11;
		this.clockDigitHeight = this.clockDigits.getHeight();
		// keep the view centre at least borderWidth cells inside the grid
		k = this.cursorCell[0];
		m = this.cursorCell[1];
		// For example, with borderWidth 3, originX 6 and width 10, k is clamped to 9..12, where 12
		// is 6+10-3-1.
		if (k < this.borderWidth + this.originX) {
			k = this.originX + this.borderWidth;
		} else if (k >= this.originX + this.gridWidth - this.borderWidth) {
			k = this.originX + this.gridWidth - this.borderWidth - 1;
		}

		if (m < this.borderWidth + this.originZ) {
			m = this.originZ + this.borderWidth;
		} else if (m >= this.originZ + this.gridHeight - this.borderWidth) {
			m = this.originZ + this.gridHeight - this.borderWidth - 1;
		}

		// half the visible area in cells, as 16.16 fixed point
		int i = (screenWidth << 16) / this.moveStep / 2;
		// Vertical space excludes the bar image's height. Horizontally, with 176 pixels and
		// moveStep 16, i is 176*65536/16/2 = 360448, which is 5.5 cells.
		int j = (this.screenHeight - this.arrowImage.getHeight() << 16) / this.moveStep / 2;
		// cursorCol and cursorRow are the first visible map cell: the clamped centre minus the
		// rounded half-view.
		this.cursorCol = k - StorageUtil.roundFixed(i);
		this.cursorRow = m - StorageUtil.roundFixed(j);

		// The part of the half-view lost in rounding becomes a pixel shift.
		this.offsetFracX = (short) ((i - (StorageUtil.roundFixed(i) << 16)) * this.moveStep / 4 / 65535);


		this.offsetFracY = (short)

				StorageUtil.

						roundFixed((j - (StorageUtil.roundFixed(j) << 16)) * this.moveStep);
		// Converts the shift back out of 16.16 after adding half a moveStep.
		this.offsetFracY = (short) (((this.offsetFracY << 16) + (this.moveStep << 16) / 2) / 65535);

		Image image = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append
				("curs_classic.png").toString());
		// The cursor image holds two frames side by side; the sequence shows each for four ticks,
		// giving an eight-tick blink.
		cursorSprite = new Sprite(image, image.getWidth() / 2, (image.getHeight()));
		cursorSprite.setFrameSequence(new int[]{0, 0, 0, 0, 1, 1, 1, 1});
		// centre a board that is smaller than the screen
		if (screenWidth > width * this.moveStep) {
			// For a 10-wide board with 176 pixels and moveStep 16, 11 cells fit, so k is (11-10)/2
			// = 0.5 cells, or 32768 in 16.16. The rounded part moves cursorCol left of originX,
			// and the rest becomes a pixel shift.
			k = (((screenWidth << 16) / this.moveStep) - (width << 16)) / 2;

			this.offsetFracX = (short) (-((k - (StorageUtil.roundFixed(k) << 16)) * this.moveStep >> 16));

			System.out.println(k >> 16);
			this.cursorCol = this.originX - StorageUtil.roundFixed(k);
		}
		// The same centring is done vertically, using tileFrameHeight and the screen height minus
		// the bar image.
		if ((k = this.screenHeight - this.arrowImage.getHeight()) > height * this.tileFrameHeight) {
			m = (((k << 16) / this.tileFrameHeight) - (height << 16)) / 2;
			this.offsetFracY = (short) (-((m - (StorageUtil.roundFixed(m) << 16)) * this.tileFrameHeight >> 16));
			this.cursorRow = this.originZ - StorageUtil.roundFixed(m);
		}
		JAmain.Systemgc();
		// phase is reset before advanceState runs.
		this.phase = 0;
		advanceState();
	}
}
