/*
 * Runs a tile-based mine-sweeping game on a MIDP GameCanvas. run() loops at a fixed frame period,
 * asks Engine to load resources depending on screen and menu state, and repaints each frame. Taps
 * go through revealCell, which records whether this is a mark or a reveal and passes the work to
 * handleCellTap. handleCellTap either marks a cell in both tileMap layer 0 and the bit-packed
 * board2 grid, or reveals it and flood-fills through neighbours that have no adjacent mines.
 * loadLevel reads a binary level file twice, once for tilesets and animation groups and once for
 * map layers; board2 uses coordinates relative to boardX/boardY, while tileMap uses absolute ones.
 */
package SoldaLin;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.MainMenu;
import unnamed.Sound;
import unnamed.Engine;
import unnamed.RecordStoreUtil;
import unnamed.Font;

public final class MineCanvas extends GameCanvas implements Runnable {
	private Thread gameThread;
	public static Sound soundPlayer = null;
	public static final Random random = new Random();
	/**
	 * Sentinel compared with autoMode and stored into lastAction and markType to mean "on".
	 */
	private static byte flagOn = 1;
	private static byte defaultMark = 0;
	public static JAmain mainMidlet = null;
	private static Graphics graphics = null;
	/**
	 * Start time of the current frame; run() waits until frameDelay ms have passed since this
	 * value.
	 */
	private static long frameTime;
	private static int frameDelay = 66; // 15 fps
	/**
	 * Once this becomes false, run() leaves its loop and the midlet is destroyed.
	 */
	private static boolean running = true;
	private static boolean paused = false;
	private static int frameCounter;
	private static int tileSize = 40;
	public static boolean debugMode = false;
	/**
	 * Each element is an int[] {x, y, integer distance from centerCellX/centerCellY, 1}, added for
	 * every neighbour the flood fill visits.
	 */
	private Vector cellQueue = new Vector();
	public String statusText = "";
	private static String assetPath;
	private static String resourcePath;
	public static Font settings;
	private Font currentFont = null;
	private int centerX = lastHeight / 2;
	private byte selectedIndex = 0;
	/**
	 * One {x, y} pair per selectedIndex (0 or 1), rewritten by revealCell after every successful
	 * action.
	 */
	private int[][] boundaryPoints = new int[2][2];
	private int levelIndex2;
	private byte cachedKey = 0;
	private byte actionDir = 0;
	private static Image[] tileImages;
	/**
	 * Number of revealed cells; zero means the next reveal is the first one, which triggers mine
	 * relocation.
	 */
	private int cellCount;
	private static byte gameState;
	private byte screenState = -1;
	private Image backImage2 = null;
	/**
	 * One byte per cell: low nibble holds the adjacent 0x10 count, 0x10 is a mine, 0x20 and 0x40
	 * are the marks of selectedIndex 0 and 1, and 0x80 means revealed.
	 */
	private byte[][] board2;
	/**
	 * Indexed [layer][x][y] in absolute map coordinates; cell tile values are
	 * tileBases[levelIndex2] plus small offsets such as 11, 12 and 16.
	 */
	private byte[][][] tileMap;
	private int boardWidth;
	private int boardHeight;
	private int baseOffset;
	/**
	 * Per animation group, the tile values it cycles through; element 0 identifies which map cells
	 * are animated.
	 */
	private int[][] animFrames;
	/**
	 * Per group: {delay, or -1 for none; 1 to start at a random frame}.
	 */
	private int[][] animDelays;
	/**
	 * Per animated map cell: {group, 0, x, y, start frame, delay with jitter}.
	 */
	private int[][] animSlots;
	private int cols;
	private int boardX;
	private int gridRows;
	private int boardY;
	/**
	 * Upper limit on flagCounts[0] + flagCounts[1]; it is also the number of mines used when
	 * relocating the first-reveal mine.
	 */
	private int mineCount2 = 0;
	private byte cursorMode = 4;
	private byte markType;
	private byte[] counters;
	private byte fastScroll;
	private byte difficulty2;
	private byte autoMode;
	private int frameCount2;
	private boolean busy2;
	/**
	 * Number of marks placed by each selectedIndex, checked against mineCount2.
	 */
	private int[] flagCounts;
	/**
	 * Target cell saved by handleCellTap mode 1 and restored by mode 2, together with
	 * pendingFlagMode.
	 */
	private int pendingX;
	private int pendingY;
	/**
	 * Origin for the distances stored in cellQueue, in board2 coordinates; set to -1 after the
	 * counter-consuming mine path.
	 */
	private int centerCellX;
	private int centerCellY;
	private int actionCount;
	private boolean pendingFlagMode;
	private boolean hasPending;
	private int selectedX;
	private int selectedY;
	private byte lastAction;
	private boolean finished2;
	private String[] tileNames;
	private int tileCount;
	private int[] tileOffsets;
	private int[] tileBases;
	private int[] tileHeights2;
	private byte actionIndex;

	/**
	 * The null check means repeated calls only close the player once; soundPlayer is nulled so
	 * run() can create a new one.
	 */
	public static void releaseSound() {
		if(soundPlayer != null) {
			soundPlayer.close();
			Sound.releaseAll();
			soundPlayer = null;
		}
	}

	/**
	 * Repaints the whole canvas and blocks in serviceRepaints, so the frame is drawn before run()
	 * starts its timing wait.
	 */
	public final void flushGraphics() {
		repaint(0, 0, getWidth(), getHeight());
		serviceRepaints();
		++frameCount2;
	}

	public final void run() {
		while (running) {
			// Skips work while paused, or when this thread is not the registered gameThread, so
			// only one thread drives frames; the loop keeps cycling until running is false.
			if (paused || Thread.currentThread() != gameThread) {
				continue;
			}
			frameTime = System.currentTimeMillis();
			if (!Engine.isLoaded(1) && screenState != 1 && MainMenu.screenMode != 13
			        && screenState == -1
			        && MainMenu.optionIndex != 3
			        && MainMenu.optionIndex != 0) {
				Engine.load(8);
			}
			// At most one branch runs per frame. Each branch pairs Engine slot 0 to 4 with
			// requestedId 7 to 11, and loads that id only if its slot is not yet loaded.
			if (!Engine.isLoaded(0)
			        && (screenState == 0 || screenState == 1 || screenState == 2)
			        && gameState == 0
			        && MainMenu.optionIndex != 3
			        && MainMenu.optionIndex != 0
			        && Engine.requestedId == 7) {
				Engine.load(7);
			} else if (!Engine.isLoaded(1)
			        && (screenState == 0 || screenState == 1 || screenState == 2)
			        && gameState == 0
			        && MainMenu.optionIndex != 3
			        && MainMenu.optionIndex != 0
			        && Engine.requestedId == 8) {
				Engine.load(8);
			} else if (!Engine.isLoaded(2)
			        && (screenState == 0 || screenState == 1 || screenState == 2)
			        && gameState == 0
			        && MainMenu.optionIndex != 3
			        && MainMenu.optionIndex != 0
			        && Engine.requestedId == 9) {
				Engine.load(9);
			} else if (!Engine.isLoaded(3)
			        && (screenState == 0 || screenState == 1 || screenState == 2)
			        && gameState == 0
			        && MainMenu.optionIndex != 3
			        && MainMenu.optionIndex != 0
			        && Engine.requestedId == 10) {
				Engine.load(10);
			} else if (!Engine.isLoaded(4)
			        && (screenState == 0 || screenState == 1 || screenState == 2)
			        && gameState == 0
			        && MainMenu.optionIndex != 3
			        && MainMenu.optionIndex != 0
			        && Engine.requestedId == 11) {
				Engine.load(11);
			}
			flushGraphics();
			// Yields until frameDelay ms have passed since frameTime; a frame that already took
			// longer gets no wait.
			while ((System.currentTimeMillis() - frameTime) < frameDelay) {
				Thread.yield();
			}
			// One-shot: creates the looping sound player, applies the menu sound settings, then
			// clears debugMode so this runs once per request.
			if (debugMode) {
				soundPlayer = new Sound(
				        new StringBuffer().append(assetPath).append("snd_T/").toString(),
				        this);
				Sound.setEnabled(
				        MainMenu.soundOn == 1, MainMenu.musicOn == 1);
				if (MainMenu.soundOn == 1) {
					soundPlayer.playLoop(1);
				}
				debugMode = false;
			}
		}
		// Runs only after running turns false: clears the thread, collects garbage and ends the
		// midlet.
		gameThread = null;
		JAmain.Systemgc();
		mainMidlet.notifyDestroyed();
	}

	/**
	 * mode 0 acts at once, mode 1 only stores the target as pending, and mode 2 applies the
	 * pending target. Returns true when something changed, and calls itself recursively for the
	 * flood fill.
	 */
	private boolean handleCellTap(int x, int y, boolean flag, int mode) {
		this.finished2 = flag;
		if (board2 == null)
			return false;
		byte cell;
		// A plain reveal of a cell already carrying 0x80 is refused, unless this is a mark or a
		// deferred mode-2 action.
		if (!(flag || mode == 2)
		        && isFlagSet(board2[x - boardX][y - boardY], 128)
		        && ((cell = board2[x - boardX][y - boardY]) & 0xf) >= 0) {
			return false;
		}
		if (mode == 1) {
			// In mode 1 a mark is deferred only on an unmarked tile (11), on tile 12 or 16 when
			// screenState is at most 1, or on the player's own mark (12 + selectedIndex)
			// otherwise.
			if (flag && tileMap[0][x][y] != 11 + tileBases[levelIndex2]
			        && (screenState > 1 || tileMap[0][x][y] != 12 + tileBases[levelIndex2])
			        && (screenState > 1 || tileMap[0][x][y] != 16 + tileBases[levelIndex2])) {
				if ((screenState <= 1 || tileMap[0][x][y] != 12 + selectedIndex
				        + tileBases[levelIndex2])) {
					return false;
				}
				lastAction = flagOn;
			}
			hasPending = true;
			elapsedTime(2, 0);
			pendingX = x;
			pendingY = y;
			pendingFlagMode = flag;
			return true;
		} else if (mode == 2) {
			// Mode 2 does nothing without a stored target; otherwise it consumes that target and
			// clears hasPending.
			if (!hasPending) {
				return false;
			}
			elapsedTime(2, 0);
			x = pendingX;
			y = pendingY;
			flag = pendingFlagMode;
			hasPending = false;
		}
		if (flag) {
			// Marks cycle through tile values. Example with base 0: 11 (unmarked) becomes 12 or 13
			// depending on selectedIndex. When screenState is at most 1, 12 becomes 16 and 16
			// becomes 11; above 1, a player's own mark is removed.
			if (tileMap[0][x][y] == 11 + tileBases[levelIndex2]) {
				if (fastScroll == 0 && MainMenu.musicOn == 1
				        && MainMenu.soundOn == 0) {
					soundPlayer.play(2);
				}
				// Once the total of marks reaches mineCount2, new marks are refused.
				if (flagCounts[0] + flagCounts[1] >= mineCount2) {
					return false;
				}
				flagCounts[selectedIndex]++;

				tileMap[0][x][y] = (byte) (17 + tileBases[levelIndex2]);
				tileMap[0][x][y] = (byte) (12 + selectedIndex + tileBases[levelIndex2]);
				if (selectedIndex == 0)
					board2[x - boardX][y - boardY] |= 0x20;
				else
					board2[x - boardX][y - boardY] |= 0x40;
				return true;
			} else if (screenState <= 1
			        && tileMap[0][x][y] == 12 + tileBases[levelIndex2]) {
				if (fastScroll == 0 && MainMenu.musicOn == 1
				        && MainMenu.soundOn == 0) {
					soundPlayer.play(2);
				}
				flagCounts[selectedIndex]--;
				tileMap[0][x][y] = (byte) (16 + tileBases[levelIndex2]);
				board2[x - boardX][y - boardY] &= ~0x20;
				board2[x - boardX][y - boardY] |= 0x40;
				return true;
			} else if (screenState <= 1
			        && tileMap[0][x][y] == 16 + tileBases[levelIndex2]) {
				tileMap[0][x][y] = (byte) 0xff;
				tileMap[0][x][y] = (byte) (11 + tileBases[levelIndex2]);
				if (selectedIndex == 0)
					board2[x - boardX][y - boardY] &= ~0x20;
				else
					board2[x - boardX][y - boardY] &= ~0x40;
				if (screenState != 3 || screenState != 2) {
					board2[x - boardX][y - boardY] &= ~0x20;
					board2[x - boardX][y - boardY] &= ~0x40;
				}
				return true;
			} else if (screenState > 1
			        && tileMap[0][x][y] == 12 + selectedIndex + tileBases[levelIndex2]) {
				if (fastScroll == 0 && MainMenu.musicOn == 1
				        && MainMenu.soundOn == 0) {
					soundPlayer.play(2);
				}
				flagCounts[selectedIndex]--;
				tileMap[0][x][y] = (byte) 0xff;
				tileMap[0][x][y] = (byte) (11 + tileBases[levelIndex2]);
				if (selectedIndex == 0)
					board2[x - boardX][y - boardY] &= ~0x20;
				else
					board2[x - boardX][y - boardY] &= ~0x40;
				lastAction = flagOn;
				return true;
			}
			return false;
		} else if (isFlagSet(board2[x - boardX][y - boardY], 16)) {
			if (cellCount != 0) {
				if (screenState == 0
				        && counters[1] > 0) {
					--counters[1];
					flagCell(x, y);
					centerCellX = -1;
					centerCellY = -1;
					showMessage(RecordStoreUtil.getRowName(83), -1, 3000, MineCanvas.settings, 50001);
					return true;
				}
				selectedX = x;
				selectedY = y;
				busy2 = true;
				actionDir = 0;
				actionIndex = 0;
				cachedKey = 0;
				return true;
			}
			// first reveal never hits a mine: move it to a random free cell
			int remaining = Math.abs(random.nextInt() % (cols * gridRows - mineCount2));
			l1: for (int row = 0; row < cols; row++) {
				for (int col = 0; col < gridRows; col++) {
					if (!isFlagSet(board2[row][col], 16)) {
						remaining--;
					}
					if (remaining < 0) {
						board2[x - boardX][y - boardY] &= ~0x10;
						board2[row][col] |= 0x10;
						break l1;
					}
				}
			}
		}
		int adjacent = 0;
		// Counts 0x10 neighbours in the 3x3 block around the cell, clipped to board2's bounds.
		for (int nx = x - 1 - boardX; nx <= x + 1 - boardX; nx++) {
			for (int ny = y - 1 - boardY; ny <= y + 1 - boardY; ny++) {
				if (nx >= 0 && nx < board2.length && ny >= 0 && ny < board2[0].length) {
					if (isFlagSet(board2[nx][ny], 16)) {
						adjacent++;
					}
				}
			}
		}
		actionCount++;
		// Stores the count in the low nibble, sets the revealed bit, and increases cellCount; a
		// later plain reveal of this cell is then refused.
		board2[x - boardX][y - boardY] = withLowNibble(
		        board2[x - boardX][y - boardY], adjacent);
		board2[x - boardX][y - boardY] |= 0x80;
		cellCount++;
		// A zero count opens every in-bounds neighbour that is neither a mine nor revealed. Each
		// one is queued with its distance from centerCellX/centerCellY and revealed recursively in
		// mode 0, converting back to absolute coordinates.
		if (adjacent == 0) {
			for (int nx = x - 1 - boardX; nx <= x + 1 - boardX; nx++) {
				for (int ny = y - 1 - boardY; ny <= y + 1 - boardY; ny++) {
					if (nx >= 0 && nx < board2.length && ny >= 0
					        && ny < board2[0].length) {
						if (!isFlagSet(board2[nx][ny], 16) && !isFlagSet(board2[nx][ny], 128)) {
							cellQueue.addElement(
							        new int[] {
							                nx,
							                ny,
							                RecordStoreUtil.isqrt(
							                (nx - centerCellX)
							                        * (nx - centerCellX)
							                        + (ny - centerCellY)
							                        * (ny - centerCellY)),
											1});
							handleCellTap(nx + boardX, ny + boardY, false, 0);

						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * flag chooses marking over revealing. Returns whether handleCellTap reported a change.
	 */
	private boolean revealCell(int x, int y, boolean flag) {
		if (!flag
		        && (isFlagSet(board2[x - boardX][y - boardY], 32) || isFlagSet(board2[x - boardX][y - boardY], 64))) {
			return false;
		}
		// When every mark is used, marking an unmarked cell shows a message and fails; a cell that
		// already has a mark can still be toggled.
		if (flag && flagCounts[0] + flagCounts[1] == mineCount2) {
			if (!isFlagSet(board2[x - boardX][y - boardY], 32)
			        && !isFlagSet(board2[x - boardX][y - boardY], 64)) {
				showMessage(RecordStoreUtil.getRowName(137), -1, 2000, MineCanvas.settings, 0);
				return false;
			}
		}
		markType = flag ? flagOn : (byte) 0;
		boolean revealed;
		// With autoMode on, the action is only stored as pending (mode 1). Otherwise a reveal
		// first sets the distance origin, is applied at once, and sortItems runs afterwards.
		if (autoMode == flagOn) {
			revealed = handleCellTap(x, y, flag, 1);
		} else {
			if (!flag) {
				centerCellX = x - boardX;
				centerCellY = y - boardY;
			}
			revealed = handleCellTap(x, y, flag, 0);
			sortItems();
		}
		if (revealed) {
			// Example: if boundaryPoints[selectedIndex] holds x 7 and x is 5, it becomes (5, y-1);
			// an x of 8 gives (7, y).
			if (x <= boundaryPoints[selectedIndex][0]) {
				boundaryPoints[selectedIndex][0] = x;
				boundaryPoints[selectedIndex][1] = y - 1;
			} else {
				boundaryPoints[selectedIndex][0] = x - 1;
				boundaryPoints[selectedIndex][1] = y;
			}
			if (autoMode == flagOn) {
				cursorMode = 0;
			}
		}
		return revealed;
	}

	/**
	 * Drops all images and collects garbage before parsing, so old and new images are not held at
	 * once.
	 */
	private void loadLevel(String fileName) {
		backImage2 = null;
		if (tileImages != null) {
			for (int i = 0; i < tileImages.length; i++) {
				tileImages[i] = null;
			}
		}
		tileImages = null;
		MainMenu.splashImage = null;
		MainMenu.backgroundImage = null;
		JAmain.Systemgc();
		releaseMapSprites();
		Vector vector = new Vector(3);
		Vector groupStats = new Vector(3);
		int group = 0;
		Vector groupTiles = null;
		int lastGroup = 0;
		try {
			InputStream resourceIS = this.getClass().getResourceAsStream(
			        new StringBuffer().append(resourcePath).append(fileName).toString());
			// Header layout: layer count, tileset count, then per tileset a name length, the name,
			// an offset byte, a base byte and tagged records. headerBytes counts the bytes read so
			// the second pass can skip them.
			int layers = resourceIS.read();
			tileCount = resourceIS.read();
			tileNames = new String[tileCount];
			tileBases = new int[tileCount];
			tileOffsets = new int[tileCount];
			tileHeights2 = new int[tileCount];
			int headerBytes = 2;
			for (int tileIndex = 0; tileIndex < tileCount; tileIndex++) {
				int nameLength = resourceIS.read();
				headerBytes++;
				byte[] nameBytes = new byte[nameLength];
				resourceIS.read(nameBytes);
				headerBytes += nameLength;
				String name = new String(nameBytes);
				tileNames[tileIndex] = name;
				tileOffsets[tileIndex] = resourceIS.read();
				tileBases[tileIndex] = resourceIS.read();
				int code = resourceIS.read();
				headerBytes += 3;
				// tagged records up to 'E': A = new group, S = delay, F = random start, R = repeated frame
				while ((char) code != 'E') {
					int offset = code;
					code = resourceIS.read();
					headerBytes++;
					if ((char) code == 'A') {
						int value;
						if ((value = resourceIS.read()) >= vector.size()) {
							group = value;
							groupTiles = new Vector();
							vector.addElement(groupTiles);
							groupStats.addElement(new int[2]);
						}
						code = resourceIS.read();
						headerBytes += 2;
					}
					if ((char) code == 'S') {
						int value;
						// A delay byte of 255 becomes -1, which later stays -1 in the slot instead
						// of getting jitter.
						if ((value = resourceIS.read()) == 255) {
							value = -1;
						}
						((int[]) groupStats.elementAt(group))[0] = value;
						code = resourceIS.read();
						headerBytes += 2;
					}
					if ((char) code == 'F') {
						((int[]) groupStats.elementAt(group))[1] = resourceIS.read();
						code = resourceIS.read();
						headerBytes += 2;
					}
					if ((char) code == 'R') {
						int value = resourceIS.read();
						for (int repeat = 0; repeat < value; repeat++) {
							groupTiles.addElement(new Integer(tileBases[tileIndex] + offset));
						}
						code = resourceIS.read();
						headerBytes += 2;
					}
				}
			}
			resourceIS.close();
			JAmain.Systemgc();
			// Each tileset image is loaded from resourcePath/difficulty2/name.png; the set whose
			// name starts with "tiles-num" becomes levelIndex2.
			if (tileImages == null) {
				tileImages = new Image[tileCount];
				for (int tileIndex = 0; tileIndex < tileImages.length; tileIndex++) {
					if (tileNames[tileIndex].startsWith("tiles-num")) {
						levelIndex2 = tileIndex;
					}
					tileImages[tileIndex] = RecordStoreUtil.loadImage(
					        new StringBuffer().append(resourcePath).append(difficulty2).append("/")
					                .append(tileNames[tileIndex]).append(".png")
					                .toString());
					tileHeights2[tileIndex] = tileImages[tileIndex].getHeight();
				}
			}
			JAmain.Systemgc();
			// reopen the file and skip the header to read the map layers
			resourceIS = this.getClass().getResourceAsStream(
			        new StringBuffer().append(resourcePath).append(fileName).toString());
			for (int skip = 0; skip < headerBytes; skip++) {
				resourceIS.read();
			}
			// Two bytes are combined as low + high * 255, so bytes 10 and 1 give 265.
			boardWidth = resourceIS.read() + resourceIS.read() * 255;
			boardHeight = resourceIS.read() + resourceIS.read() * 255;
			// 16.16 fixed point. Example: max 10 and tileSize 40 give (327680*40 - 655360*40/2...
			// ) i.e. 13107200 - 1310720 = 11796480, and dividing by 65535 gives 180, about
			// (10-1)*40/2.
			baseOffset = ((Math.max(boardWidth, boardHeight) << 16) / 2 * tileSize - (tileSize << 16) / 2)
			        / 65535;
			resourceIS.read();
			tileMap = new byte[layers][boardWidth][boardHeight];
			// Each layer is stored row by row (y outer, x inner), followed by five bytes that are
			// skipped.
			for (int layer = 0; layer < layers; layer++) {
				for (int y = 0; y < boardHeight; y++) {
					for (int x = 0; x < boardWidth; x++) {
						tileMap[layer][x][y] = (byte) resourceIS.read();
					}
				}
				resourceIS.read();
				resourceIS.read();
				resourceIS.read();
				resourceIS.read();
				resourceIS.read();
			}
			resourceIS.close();
			JAmain.Systemgc();
		} catch (Exception e) {
			tileMap = new byte[1][1][1];
		}
		JAmain.Systemgc();
		// Copies the group Vectors into plain arrays, one frame list and one {delay, random-start}
		// pair per group.
		animFrames = new int[vector.size()][1];
		animDelays = new int[groupStats.size()][2];
		for (int g = 0; g < animFrames.length; g++) {
			animDelays[g][0] = ((int[]) groupStats.elementAt(g))[0];
			animDelays[g][1] = ((int[]) groupStats.elementAt(g))[1];
			animFrames[g] = new int[((Vector) vector.elementAt(g)).size()];
			for (int m = 0; m < animFrames[g].length; m++) {
				animFrames[g][m] = ((Integer) ((Vector) vector.elementAt(g)).elementAt(m)).intValue();
			}
		}
		Vector spawns = new Vector();
		Object placeholder = null;
		// Every layer-0 cell equal to a group's first frame gets a slot. Its start frame is random
		// in 0..length-1 when the flag is 1, and its delay is the group delay plus 0..19 unless
		// that delay is -1.
		for (int x = 0; x < boardWidth; x++) {
			for (int y = 0; y < boardHeight; y++) {
				byte cell = tileMap[0][x][y];
				for (int g = 0; g < animFrames.length; g++) {
					if (cell == animFrames[g][0]) {
						spawns.addElement(new int[] { g, 0, x, y, 0, 0 });
						if (animDelays[g][1] == 1) {
							((int[]) spawns.elementAt(spawns.size() - 1))[4] = Math
							        .abs(random.nextInt() % animFrames[g].length);
						}
						if (animDelays[g][0] == -1) {
							((int[]) spawns.elementAt(spawns.size() - 1))[5] = -1;
						} else {
							((int[]) spawns.elementAt(spawns.size() - 1))[5] = animDelays[g][0]
							        + Math.abs(random.nextInt() % 20);
						}
					}
				}
			}
		}
		animSlots = new int[spawns.size()][6];
		for (int i = 0; i < animSlots.length; i++) {
			int[] tmp = (int[]) spawns.elementAt(i);
			System.arraycopy(tmp, 0, animSlots[i], 0, 6);
		}
		// Empties the temporary Vectors and collects garbage so the parse structures are freed.
		spawns.removeAllElements();
		spawns.trimToSize();
		for (int i = 0; i < vector.size(); i++) {
			((Vector) vector.elementAt(i)).removeAllElements();
			vector.setElementAt(null, i);
		}
		vector.removeAllElements();
		vector.trimToSize();
		groupStats.removeAllElements();
		groupStats.trimToSize();
		JAmain.Systemgc();
	}
}
