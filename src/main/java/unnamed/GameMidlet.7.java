/*
 * Runs a minesweeper board for one or two player slots on a game canvas. It also loads the level
 * resource that supplies tiles and animations, and draws the in-game HUD. Each board cell is
 * stored twice: as bit flags in cellFlags, indexed from originX/originZ, and as tile codes in
 * layers, indexed by map position, where every code is offset by tileOffsets[levelIndex2].
 * onCellTapped checks input and passes it to applyCellAction, which places, cycles or removes
 * flags, or reveals a cell and flood-fills from it. loadLevel must run before both, because it
 * builds layers, tileOffsets and the animation tables they read. drawHud draws a clock, the flag
 * counts, a progress percentage and the soft-key labels from the same shared state.
 */
package unnamed;

import SoldaLin.JAmain;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameMidlet extends GameCanvas implements Runnable {
	/**
	 * Screen size in pixels, used by drawHud for clipping and for placing text and images against
	 * the bottom edge.
	 */
	private static int screenWidth = 176;
	private static int screenHeight = 208;
	public static SoundController soundManager = null;
	/**
	 * One shared generator, used to move the first revealed mine and to randomise animation start
	 * frames and delays.
	 */
	public static final Random random = new Random();
	/**
	 * flagOn and flagOff are the byte values that the byte-typed state fields such as armedFlag,
	 * blinkPhase and busyFlag are compared against.
	 */
	public static byte flagOn = 1;
	public byte mode = -1;
	public static byte flagOff = 0;
	public static JAmain midlet = null;
	private static Graphics g1 = null;
	private static boolean flag = false;
	public static int tileSize = 40;
	public static int tileSize2 = 24;
	public int cellHeight = tileSize2 - tileInset;
	public static boolean needsReset = false;

	/**
	 * The reveal flood fill appends entries of the form {x, y, distance from the first revealed
	 * cell, 1} here, in grid coordinates.
	 */
	private Vector messageQueue = new Vector();

	private static String resourcePath;
	public static TextFont bodyFont;
	public static TextFont textRenderer;

	public int centerX = screenHeight2 / 2;
	public byte blinkPhase = flagOff;
	public int animFrame = 0;

	public byte currentSlot = 0;
	public byte[] charType = new byte[2];
	public int[][] bounds = new int[2][2];
	public int levelIndex2;
	public byte animating = flagOff;
	public byte actionStage = flagOff;
	private byte busyFlag = flagOff;

	public byte gameMode = 0;
	public static Image[] tileImages;
	public byte actionA = flagOff;

	public int cursorRow2;
	public int counter;

	private static MenuScreen gameSettings;

	private static ScrollPanel dialog;

	private static String pendingText;
	public byte mode2 = -1;
	public int offsetX3 = 0;
	public Image menuBackground = null;
	// Per-cell bits: 0x10 mine, 0x20/0x40 flag of the first/second slot, 0x80 revealed, low bits neighbour count
	public byte[][] cellFlags;
	/**
	 * Indexed [layer][x][y] and filled from the level file; layerIndex selects the base tile layer
	 * and layerIndex2 the overlay layer that holds flag marks, where -1 means no overlay tile.
	 */
	public byte[][][] layers;
	public byte layerIndex = 0;
	public byte layerIndex2 = 0;
	public int mapWidth;
	public int mapHeight;
	public int cameraBaseY;
	/**
	 * animFrames holds the tile codes of each animation group, and animBase holds its {delay base
	 * or -1, random-start flag}; animSlots holds {group, 0, x, y, start frame, delay} for each
	 * animated map cell.
	 */
	public int[][] animFrames;
	public int[][] animBase;
	public int[][] animSlots;

	/**
	 * gridWidth and gridHeight size cellFlags; subtracting originX and originZ from a map column
	 * and row gives the cellFlags index.
	 */
	public int gridWidth;
	public int originX;
	public int gridHeight;
	public int originZ;
	public int mineCount = 0;
	private byte animState2 = 4;
	
	public byte lastMark;
	private byte[] careerA;
	private byte guessMode;
	private byte bonusType;
	private byte armedFlag;
	public boolean busy2;
	/**
	 * Flags placed per slot; applyCellAction never lets the sum of both counts grow past
	 * mineCount.
	 */
	public int[] flagCounts;
	/**
	 * The cell and mode saved by action 1, which action 2 applies later; hasLast guards against
	 * applying a cell that was never saved.
	 */
	public int lastCellX;
	public int lastCellY;
	public int lastRow2;
	public int lastCol2;
	public int hitCount;
	public boolean lastIsFlag;
	public boolean hasLast;
	public int selX;
	public int selY;
	
	private byte endGameFlag;

	public String[] tileNames;

	public int spriteCount;

	public int[] spriteLengths;

	public int[] tileOffsets;

	public int[] spriteHeights;
	public Image arrowImage;

	public Image clockDigits;

	public Image arrowImage2;

	public int clockDigitWidth;

	public int clockDigitHeight;

	private byte choice;

	// action 1 only remembers the cell, action 2 applies the remembered one, action 0 applies it directly
	private boolean applyCellAction(int col, int row, boolean flagging, int action) {
		if (cellFlags == null)
			return false;
		// Blocks a reveal of a cell that already has the 0x80 bit set and a non-negative lowNibble
		// result; action 2 bypasses this check because the check already ran when the cell was
		// remembered.
		if (!flagging && action != 2 && (hasFlag(cellFlags[col - originX][row - originZ], 128)) && lowNibble(cellFlags[col - originX][row - originZ]) >= 0)
			return false;

		if (action == 1) {
			// Remembering a flag is accepted when the base tile is covered (11), or, in modes up
			// to 1, when the overlay shows 12 or 16; in modes above 1 only the current slot's own
			// mark 12+currentSlot qualifies, and that case also sets endGameFlag.
			if (flagging && layers[layerIndex][col][row] != 11 + tileOffsets[levelIndex2]
					&& (mode2 > 1 || layers[layerIndex2][col][row] != 12 + tileOffsets[levelIndex2])
					&& (mode2 > 1 || layers[layerIndex2][col][row] != 16 + tileOffsets[levelIndex2])) {
				if (mode2 <= 1 || layers[layerIndex2][col][row] != 12 + currentSlot + tileOffsets[levelIndex2])
					return false;
				endGameFlag = flagOn;
			}
			hasLast = true;
			tickTimer(2, 0);
			lastCellX = col;
			lastCellY = row;
			lastIsFlag = flagging;
			return true;
		} else if (action == 2) {
			if (hasLast) {
				tickTimer(2, 0);
				// Restoring the saved arguments lets the code below run exactly as if action 0 had
				// been called with them.
				col = lastCellX;
				row = lastCellY;
				flagging = lastIsFlag;
				hasLast = false;
				// fall through to apply action
			} else {
				return false;
			}
		}

		// In modes up to 1, flagging cycles a cell from covered 11 to base 17 plus overlay
		// 12+slot, then to overlay 16, then back to covered 11. With tileOffsets[levelIndex2] =
		// 20, a covered tile 31 becomes 37 with overlay 32 for slot 0 or 33 for slot 1.
		if (flagging) {
			if (layers[layerIndex][col][row] == 11 + tileOffsets[levelIndex2]) {
				if (guessMode == flagOff && MenuScreen.nextMode == 1 && MenuScreen.nextScreen == 0)
					soundManager.play(2);
				// With mineCount 10 and counts 6 and 4, no new flag is placed, and the method
				// returns before any count or tile changes.
				if (flagCounts[0] + flagCounts[1] >= mineCount)
					return false;
				flagCounts[currentSlot]++;
				layers[layerIndex][col][row] = (byte) (17 + tileOffsets[levelIndex2]);
				layers[layerIndex2][col][row] = (byte) (12 + currentSlot + tileOffsets[levelIndex2]);
				if (currentSlot == 0)
					cellFlags[col - originX][row - originZ] |= 0x20;
				else
					cellFlags[col - originX][row - originZ] |= 0x40;
				return true;
			} else if (mode2 <= 1 && layers[layerIndex2][col][row] == 12 + tileOffsets[levelIndex2]) {
				if (guessMode == flagOff && MenuScreen.nextMode == 1 && MenuScreen.nextScreen == 0)
					soundManager.play(2);
				// Moving a flag to the 16 mark gives it back to the slot's count and replaces the
				// 0x20 bit with 0x40.
				flagCounts[currentSlot]--;
				layers[layerIndex2][col][row] = (byte) (16 + tileOffsets[levelIndex2]);
				cellFlags[col - originX][row - originZ] &= ~0x20;
				cellFlags[col - originX][row - originZ] |= 0x40;
				return true;
			} else if (mode2 <= 1 && layers[layerIndex2][col][row] == 16 + tileOffsets[levelIndex2]) {
				layers[layerIndex2][col][row] = -1;
				layers[layerIndex][col][row] = (byte) (11 + tileOffsets[levelIndex2]);
				if (currentSlot == 0)
					cellFlags[col - originX][row - originZ] &= ~0x20;
				else
					cellFlags[col - originX][row - originZ] &= ~0x40;
				// After this block both slot bits of the cell are clear, so a cell returned to
				// tile 11 carries no flag bits.
				if (mode2 != 3 || mode2 != 2) {
					cellFlags[col - originX][row - originZ] &= ~0x20;
					cellFlags[col - originX][row - originZ] &= ~0x40;
				}
				return true;
			} else if (mode2 > 1 && layers[layerIndex2][col][row] == 12 + currentSlot + tileOffsets[levelIndex2]) {
				if (guessMode == flagOff && MenuScreen.nextMode == 1 && MenuScreen.nextScreen == 0)
					soundManager.play(2);
				flagCounts[currentSlot]--;
				layers[layerIndex][col][row] = (byte) (11 + tileOffsets[levelIndex2]);
				layers[layerIndex2][col][row] = -1;
				if (currentSlot == 0)
					cellFlags[col - originX][row - originZ] &= ~0x20;
				else
					cellFlags[col - originX][row - originZ] &= ~0x40;
				// In modes above 1 a slot can remove only its own flag, and doing so sets
				// endGameFlag.
				endGameFlag = flagOn;
				return true;
			}
			return false;
		} else {
			if (hasFlag(cellFlags[col - originX][row - originZ], 16)) {
				// cursorRow2 counts revealed cells, so a non-zero value means this is not the
				// first reveal. In mode 0, a positive careerA[1] is spent to mark the mine;
				// otherwise the cell is stored in selX/selY, busy2 is set and the cell stays
				// unrevealed.
				if (cursorRow2 != 0) {
					if (mode2 == 0 && careerA[1] > 0) {
						careerA[1]--;
						markCell(col, row);
						lastRow2 = -1;
						lastCol2 = -1;
						showMessage(StorageUtil.getName(83), -1, 3000, textRenderer, 50001);
						return true;
					}
					selX = col;
					selY = row;
					busy2 = true;
					actionStage = flagOff;
					choice = 0;
					animating = flagOff;
					return true;
				}
				// The first revealed cell never holds a mine: move it to a random free cell
				int skip = Math.abs(random.nextInt() % (gridWidth * gridHeight - mineCount));
				for (int x = 0; x < gridWidth; x++) {
					for (int y = 0; y < gridHeight; y++) {
						if (!hasFlag(cellFlags[x][y], 16))
							skip--;
						if (skip < 0) {
							cellFlags[col - originX][row - originZ] &= ~0x10;
							cellFlags[x][y] |= 0x10;
							// Setting x past gridWidth ends the outer loop once the inner loop
							// breaks.
							x = gridWidth + 1;
							break;
						}
					}
				}
			}
			// Counts mines in the 3x3 block around the cell; the cell itself is mine-free by this
			// point, and neighbours outside the grid are skipped by the bounds test.
			int surroundingMines = 0;
			for (int x = col - 1 - originX; x <= col + 1 - originX; x++) {
				for (int y = row - 1 - originZ; y <= row + 1 - originZ; y++) {
					if (x >= 0 && x < cellFlags.length && y >= 0 && y < cellFlags[0].length) {
						if (hasFlag(cellFlags[x][y], 16))
							surroundingMines++;
					}
				}
			}
			hitCount++;
			// The neighbour count goes into the low bits through withLowNibble before bit 0x80
			// marks the cell revealed.
			cellFlags[col - originX][row - originZ] = withLowNibble(cellFlags[col - originX][row - originZ], surroundingMines);
			cellFlags[col - originX][row - originZ] |= 0x80;
			// drawHud reads this count to compute the progress percentage.
			cursorRow2++;
			// A zero count reveals every unrevealed, mine-free neighbour recursively. The 0x80 bit
			// is set before recursing, so no cell is revisited. A neighbour 3 columns and 4 rows
			// from lastRow2/lastCol2 passes 25 to StorageUtil.isqrt.
			if (surroundingMines == 0) {
				for (int x = col - 1 - originX; x <= col + 1 - originX; x++) {
					for (int y = row - 1 - originZ; y <= row + 1 - originZ; y++) {
						if (x >= 0 && x < cellFlags.length && y >= 0 && y < cellFlags[0].length) {
							if (!hasFlag(cellFlags[x][y], 16) && !hasFlag(cellFlags[x][y], 128)) {
								messageQueue.addElement(new int[] { x, y, StorageUtil.isqrt((x - lastRow2) * (x - lastRow2) + (y - lastCol2) * (y - lastCol2)), 1 });
								applyCellAction(x + originX, y + originZ, false, 0);
							}
						}
					}
				}
			}
			return true;
		}
	}

	/**
	 * Validates a tap before applyCellAction: flagged cells cannot be revealed. Once all mineCount
	 * flags are placed, only cells that already carry a flag bit can still be flagged, which lets
	 * a flag be removed; any other cell shows text 137 for 2000 ms.
	 */
	private boolean onCellTapped(int col, int row, boolean flagging) {
		if (!flagging
				&& (hasFlag(cellFlags[col - originX][row - originZ], 32) || hasFlag(cellFlags[col - originX][row - originZ], 64)))
			return false;
		if (flagging && flagCounts[0] + flagCounts[1] == mineCount) {
			if (!hasFlag(cellFlags[col - originX][row - originZ], 32) && !hasFlag(cellFlags[col - originX][row - originZ], 64)) {
				showMessage(StorageUtil.getName(137), -1, 2000, textRenderer, 0);
				return false;
			}
		}
		lastMark = flagging ? flagOn : flagOff;
		int rand = 0;
		boolean succ = false;
		// When armedFlag is on, the tap is only remembered (action 1) and refreshStatus is not
		// called; otherwise it is applied at once.
		if (armedFlag == flagOn) {
			succ = applyCellAction(col, row, flagging, 1);
		} else {
			if (!flagging) {
				// Only reveals reset the flood-fill distance origin, stored in grid coordinates.
				lastRow2 = col - originX;
				lastCol2 = row - originZ;
			}
			succ = applyCellAction(col, row, flagging, 0);
			refreshStatus();
		}
		if (succ) {
			// With a stored column of 5, tapping column 3, row 7 stores (3, 6); tapping column 8,
			// row 2 stores (7, 2).
			if (col <= bounds[currentSlot][0]) {
				bounds[currentSlot][0] = col;
				bounds[currentSlot][1] = row - 1;
			} else {
				bounds[currentSlot][0] = col - 1;
				bounds[currentSlot][1] = row;
			}
			if (armedFlag == flagOn)
				animState2 = 0;
		}
		return succ;
	}

	// The first pass reads the sprite table, the second skips it and reads the map layers
	private void loadLevel(String filename) {
		int i, k;
		Vector j;
		menuBackground = null;
		if (tileImages != null) {
			for (i = 0; i < tileImages.length; ++i)
				tileImages[i] = null;
		}
		tileImages = null;
		MenuScreen.splashImage = null;
		MenuScreen.backgroundImage = null;
		JAmain.Systemgc();
		releaseTempSprites();
		Vector temp_vec = new Vector(3);
		Vector temp_vec2 = new Vector(3);
		j = null;
		int hv = 0;
		try {
			// The first byte is the layer count gm and the second the sprite count; per sprite
			// follow a name length, the name, a length, a tile offset and a marker-coded record
			// ending at byte 69.
			InputStream myReader = (GameMidlet.class).getResourceAsStream(resourcePath + filename);
			int gm = myReader.read();
			spriteCount = myReader.read();
			tileNames = new String[spriteCount];
			tileOffsets = new int[spriteCount];
			spriteLengths = new int[spriteCount];
			spriteHeights = new int[spriteCount];
			// Counts every byte the first pass consumes so the second pass can skip exactly that
			// many; any new read in the first pass must add to it.
			int dataOff = 2;
			for (i = 0; i < spriteCount; ++i) {
				int spriteNameSize = myReader.read();
				++dataOff;
				byte[] name = new byte[spriteNameSize];
				myReader.read(name);
				dataOff += spriteNameSize;
				String spriteName = new String(name);
				tileNames[i] = spriteName;
				spriteLengths[i] = myReader.read();
				tileOffsets[i] = myReader.read();
				int v1;
				v1 = myReader.read();
				int v2 = 0;
				dataOff += 3;
				// v2 keeps the byte read just before this iteration's marker. Marker 65 plus an
				// index opens a new group when the index is not yet used; 83 sets the delay base,
				// with 255 stored as -1; 70 sets the random-start flag; 82 plus a count k appends
				// tileOffsets[i]+v2 k times, so offset 40, v2 3 and k 4 append 43 four times.
				while ((char) v1 != 69) {
					v2 = v1;
					v1 = myReader.read();
					++dataOff;
					if ((char) v1 == 65) {
						if ((v1 = myReader.read()) >= temp_vec.size()) {
							hv = v1;
							j = new Vector();
							temp_vec.addElement(j);
							temp_vec2.addElement(new int[2]);
						}
						v1 = myReader.read();
						dataOff += 2;
					}
					if ((char) v1 == 83) {
						v1 = myReader.read();
						if (v1 == 255)
							v1 = -1;
						((int[]) temp_vec2.elementAt(hv))[0] = v1;
						v1 = myReader.read();
						dataOff += 2;
					}
					if ((char) v1 == 70) {
						((int[]) temp_vec2.elementAt(hv))[1] = myReader.read();
						v1 = myReader.read();
						dataOff += 2;
					}
					if ((char) v1 == 82) {
						k = myReader.read();
						for (int u = 0; u < k; ++u)
							(j).addElement(new Integer(tileOffsets[i] + v2));
						v1 = myReader.read();
						dataOff += 2;
					}
				}
			}
			myReader.close();
			JAmain.Systemgc();
			// tileImages was cleared above, so images are always loaded here. The sprite whose
			// name starts with "tiles-num" becomes levelIndex2, the tile-code base used by the
			// board methods.
			if (tileImages == null) {
				tileImages = new Image[spriteCount];
				for (i = 0; i < tileImages.length; ++i) {
					if (tileNames[i].startsWith("tiles-num"))
						levelIndex2 = i;
					tileImages[i] = StorageUtil.loadImage(resourcePath + this.bonusType + "/" + tileNames[i] + ".png");
					spriteHeights[i] = tileImages[i].getHeight();
				}
			}
			JAmain.Systemgc();
			myReader = (GameMidlet.class).getResourceAsStream(resourcePath + filename);
			for (i = 0; i < dataOff; ++i)
				myReader.read();
			// Each size is a low byte plus a second byte times 255; bytes 20 and 1 give 275.
			mapWidth = myReader.read() + myReader.read() * 255;
			mapHeight = myReader.read() + myReader.read() * 255;
			// Fixed-point 16.16 arithmetic; for a largest side of 10 and tileSize 40 it gives
			// (13107200 - 1310720) / 65535 = 180.
			cameraBaseY = (((Math.max(mapWidth, mapHeight) << 16) / 2) * tileSize - ((tileSize << 16) / 2)) / 65535;
			myReader.read();
			// The file stores each layer row by row, but the array is indexed [x][y]; five
			// trailing bytes per layer are skipped.
			layers = new byte[gm][mapWidth][mapHeight];
			for (k = 0; k < gm; ++k) {
				for (int y = 0; y < mapHeight; ++y) {
					for (int x = 0; x < mapWidth; ++x)
						layers[k][x][y] = (byte) myReader.read();
				}
				myReader.read();
				myReader.read();
				myReader.read();
				myReader.read();
				myReader.read();
			}
			myReader.close();
			JAmain.Systemgc();
		} catch (Exception w) {
			// Any exception in either pass leaves a 1x1x1 layer array; the parsed animation
			// vectors are still converted below.
			layers = new byte[1][1][1];
		}
		JAmain.Systemgc();
		animFrames = new int[temp_vec.size()][1];
		animBase = new int[temp_vec2.size()][2];
		for (i = 0; i < animFrames.length; ++i) {
			animBase[i][0] = ((int[]) temp_vec2.elementAt(i))[0];
			animBase[i][1] = ((int[]) temp_vec2.elementAt(i))[1];
			animFrames[i] = new int[((Vector) temp_vec.elementAt(i)).size()];
			for (k = 0; k < animFrames[i].length; ++k)
				animFrames[i][k] = ((Integer) ((Vector) temp_vec.elementAt(i)).elementAt(k)).intValue();
		}
		j = new Vector();
		int[] v6 = null;
		// Each base-layer cell whose tile equals a group's first frame gets an animation slot. The
		// delay is -1 when the base is -1, otherwise the base plus 0 to 19, so a base of 30 gives
		// 30 to 49.
		for (int x = 0; x < mapWidth; ++x) {
			for (int y = 0; y < mapHeight; ++y) {
				byte ch = layers[0][x][y];
				for (k = 0; k < animFrames.length; ++k) {
					if (ch == animFrames[k][0]) {
						v6 = new int[6];
						v6[0] = k;
						v6[1] = 0;
						v6[2] = x;
						v6[3] = y;
						v6[4] = 0;
						if (animBase[k][1] == 1)
							v6[4] = Math.abs(random.nextInt() % animFrames[k].length);
						if (animBase[k][0] == -1)
							v6[5] = -1;
						else
							v6[5] = animBase[k][0] + Math.abs(random.nextInt() % 20);
						(j).addElement(v6);
					}
				}
			}
		}
		// Copies the slots into a fixed array, then empties the temporary vectors so they can be
		// collected.
		animSlots = new int[(j).size()][6];
		for (i = 0; i < animSlots.length; ++i) {
			v6 = (int[]) (j).elementAt(i);
			System.arraycopy(v6, 0, animSlots[i], 0, 6);
		}
		(j).removeAllElements();
		(j).trimToSize();
		for (i = 0; i < temp_vec.size(); ++i) {
			((Vector) temp_vec.elementAt(i)).removeAllElements();
			temp_vec.setElementAt(null, i);
		}
		temp_vec.removeAllElements();
		temp_vec.trimToSize();
		temp_vec2.removeAllElements();
		temp_vec2.trimToSize();
		JAmain.Systemgc();
	}

	/**
	 * Splits the seconds from tickTimer(3, 0) into minutes and seconds, so 135 shows as 02:15.
	 * Each digit is drawn by clipping a one-digit window and shifting the digit strip left by
	 * digit times clockDigitWidth; strip cell 10 is the separator.
	 */
	private void drawHud(Graphics g) {
		if (arrowImage == null)
			return;
		int timeSeconds;
		int timeMinutes;
		timeSeconds = tickTimer(3, 0);
		timeMinutes = timeSeconds / 60;
		timeSeconds = timeSeconds % 60;
		int c = 7;
		int minesOffset = 110;
		int minesY = 14;
		// With armedFlag off, the layout shifts: the clock starts at 8, the percentage at 97 and
		// the counts 2 px higher.
		if (this.armedFlag == flagOff) {
			++c;
			minesOffset -= 13;
			minesY += 2;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(arrowImage, 0, screenHeight - arrowImage.getHeight(),
				Graphics.TOP | Graphics.LEFT);
		if (mode2 <= 1 && clockDigits != null) {
			// Minutes are drawn whenever the time is non-negative; for negative time they show
			// only in the on phase of blinkPhase.
			if (timeSeconds >= 0 || this.blinkPhase == flagOn) {
				g.setClip(c,
						screenHeight - clockDigits.getHeight() - 20,
						clockDigitWidth, clockDigitHeight);
				g.drawImage(clockDigits, c
						- (timeMinutes / 10) * clockDigitWidth, screenHeight
						- clockDigits.getHeight() - 20, Graphics.TOP
						| Graphics.LEFT);
				g.setClip(c + clockDigitWidth, screenHeight
						- clockDigits.getHeight() - 20, clockDigitWidth,
						clockDigitHeight);
				g.drawImage(clockDigits, c
						- (timeMinutes % 10) * clockDigitWidth + clockDigitWidth,
						screenHeight - clockDigits.getHeight() - 20, Graphics.TOP
								| Graphics.LEFT);
			}
			// The separator blinks while the time is positive and stays on when it is zero or
			// negative.
			if ((timeSeconds >= 0 && this.blinkPhase == flagOn)
					|| timeSeconds <= 0) {
				g.setClip(c + clockDigitWidth + (clockDigitWidth / 4) * 3,
						screenHeight - clockDigits.getHeight() - 20,
						clockDigitWidth, clockDigitHeight);
				g.drawImage(clockDigits, c - 10 * clockDigitWidth
						+ clockDigitWidth + (clockDigitWidth / 4) * 3,
						screenHeight - clockDigits.getHeight() - 20,
						Graphics.TOP | Graphics.LEFT);
			}
			if ((timeSeconds >= 0)) {
				g.setClip(c + clockDigitWidth * 2 + (clockDigitWidth >> 1),
						screenHeight - clockDigits.getHeight() - 20,
						clockDigitWidth, clockDigitHeight);
				g.drawImage(clockDigits, c - (timeSeconds / 10)
						* clockDigitWidth + clockDigitWidth * 2
						+ (clockDigitWidth >> 1), screenHeight
						- clockDigits.getHeight() - 20, Graphics.TOP
						| Graphics.LEFT);
				g.setClip(c + clockDigitWidth * 3 + (clockDigitWidth >> 1),
						screenHeight - clockDigits.getHeight() - 20,
						clockDigitWidth, clockDigitHeight);
				g.drawImage(clockDigits, c - timeSeconds % 10
						* clockDigitWidth + clockDigitWidth * 3
						+ (clockDigitWidth >> 1), screenHeight
						- clockDigits.getHeight() - 20, Graphics.TOP
						| Graphics.LEFT);
			} else if (this.blinkPhase == flagOn) {
				g.setClip(c + clockDigitWidth * 2 + (clockDigitWidth >> 1),
						screenHeight - clockDigits.getHeight() - 20,
						clockDigitWidth, clockDigitHeight);
				g.drawImage(clockDigits, c + clockDigitWidth * 2
						+ (clockDigitWidth >> 1), screenHeight
						- clockDigits.getHeight() - 20, Graphics.TOP
						| Graphics.LEFT);
				g.setClip(c + clockDigitWidth * 3 + (clockDigitWidth >> 1),
						screenHeight - clockDigits.getHeight() - 20,
						clockDigitWidth, clockDigitHeight);
				g.drawImage(clockDigits, c + clockDigitWidth * 3
						+ (clockDigitWidth >> 1), screenHeight
						- clockDigits.getHeight() - 20, Graphics.TOP
						| Graphics.LEFT);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			String sMines = this.padLeft(String
					.valueOf(flagCounts[currentSlot]), 2);
			bodyFont.drawString(g, sMines, 70, screenHeight - bodyFont.height - minesY);
		} else {
			String sMines = this.padLeft(String
					.valueOf(flagCounts[0]), 2);
			bodyFont.drawString(g, sMines, 3 + 16, screenHeight - 25
					- bodyFont.height);
			sMines = this.padLeft(String
					.valueOf(flagCounts[1]), 2);
			bodyFont.drawString(g, sMines, 3 + 16, screenHeight - 14
					- bodyFont.height);
			g.drawRegion(arrowImage2, arrowImage2.getWidth() / 3
					* charType[this.currentSlot], 0, arrowImage2.getWidth() / 3,
					arrowImage2.getHeight(), 0, 43,
					(screenHeight - 14 - 1) - arrowImage2.getHeight(),
					0);
		}
		{
			String f3 = this.padLeft(String.valueOf(mineCount), 2);
			bodyFont.drawString(g, f3, 162, screenHeight - bodyFont.height - minesY);
			// Revealed cells plus both flag counts, as a share of all cells: 30 revealed and 6
			// flags on 81 cells give 3600 / 81 = 44%.
			int per = 100
					* (this.cursorRow2 + flagCounts[0] + flagCounts[1]) / (gridWidth * gridHeight);
			f3 = this.padLeft(String.valueOf(per), 2);
			bodyFont.drawString(g, f3 + "%", minesOffset, screenHeight - bodyFont.height
					- minesY);
		}
		// Soft-key labels are drawn only when no pending text or dialog exists. The label pair is
		// chosen by gameMode, guessMode, actionA and actionStage, and the right label is
		// right-aligned 4 px from the edge.
		if (pendingText == null && dialog == null) {
			int yy = screenHeight - bodyFont.height + 1;
			if (gameMode == flagOn) {
				if (this.busyFlag == flagOff) {
					bodyFont.drawString(g, StorageUtil.getName(176).toUpperCase(),
							3 + 1, yy);
					bodyFont.drawString(g, StorageUtil.getName(71).toUpperCase(),
							screenWidth
									- bodyFont.stringWidth(StorageUtil.getName(71)
											.toUpperCase()) - 4, yy);
				} else if (gameSettings.languageIndex == 3) {
					bodyFont.drawString(g, StorageUtil.getName(33), 3 + 1, yy);
					bodyFont.drawString(g, StorageUtil.getName(34), screenWidth
							- bodyFont.stringWidth(StorageUtil.getName(34)) - 4,
							yy);
				} else {
					bodyFont.drawString(g, StorageUtil.getName(33).toUpperCase(),
							3 + 1, yy);
					bodyFont.drawString(g, StorageUtil.getName(34).toUpperCase(),
							screenWidth
									- bodyFont.stringWidth(StorageUtil.getName(34)
											.toUpperCase()) - 4, yy);
				}
			} else if (guessMode == flagOn) {
				bodyFont.drawString(g, StorageUtil.getName(15).toUpperCase(),
						screenWidth
								- bodyFont.stringWidth(StorageUtil.getName(15)
										.toUpperCase()) - 4, yy);
			} else if (actionA == flagOff && actionStage == flagOff) {
				bodyFont.drawString(g, StorageUtil.getName(176).toUpperCase(),
						3 + 1, yy);
				bodyFont.drawString(g, StorageUtil.getName(178).toUpperCase(),
						screenWidth
								- bodyFont.stringWidth(StorageUtil.getName(178)
										.toUpperCase()) - 4, yy);
			} else if (actionA == flagOff && actionStage >= flagOn) {
				bodyFont.drawString(g, StorageUtil.getName(177).toUpperCase(),
						3 + 1, yy);
				bodyFont.drawString(g, StorageUtil.getName(15).toUpperCase(),
						screenWidth
								- bodyFont.stringWidth(StorageUtil.getName(15)
										.toUpperCase()) - 4, yy);
			} else {
				bodyFont.drawString(g, StorageUtil.getName(70).toUpperCase(),
						3 + 1, yy);
				bodyFont.drawString(g, StorageUtil.getName(8).toUpperCase(),
						screenWidth
								- bodyFont.stringWidth(StorageUtil.getName(8)
										.toUpperCase()) - 4, yy);
			}
		}
		
		// Drawn last so the animation appears above the HUD.
		if (animating == flagOn)
			drawAnimation(g);
	}

}
