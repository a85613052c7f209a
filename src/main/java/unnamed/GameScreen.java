/*
 * Drives a walker along a list of grid nodes and draws a blinking icon, scrolling status text and
 * a load progress bar on a game canvas. updateWalker reads its target from pathList at index
 * lastFrame and picks a new facing from tileTypes when the target lies in a new direction. It then
 * moves the 16.16 offset, crosses into the next cell once the offset passes a quarter tile, and
 * eases the offset back to zero before advancing lastFrame. Each start method calls startFadeOut
 * and then runs a fresh ScreenWorker held in animator. loadSprite replaces the static player Actor
 * that updateWalker turns and animates.
 */
package unnamed;

import SoldaLin.JAmain;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	public ScreenWorker animator;
	public static final Random random = new Random();

	public static byte ON = 1;
	public byte direction = -1;


	public static byte OFF = 0;
	private static Graphics graphics = null;
	public static int cellSize = 20;

	private Vector eventQueue = new Vector();
	private byte cursorIndex = 0;

	public String statusText = "";
	public byte loadProgress = 0;
	private static String resourcePath;

	public static TextFont smallFont;

	public static TextFont activeCache;
	public static TextFont font2;
	public int scrollOffset = 0;

	public byte currentPlayer = 0;
	/**
	 * Indexed by currentPlayer; the value 2 makes updateWalker wait one extra call before turning,
	 * and it enables the neighbour overlay marks on level 2.
	 */
	public byte[] levelFlags = new byte[2];

	/**
	 * Grid node [0],[1] that the walker is heading toward, copied from pathList.
	 */
	public int[] lastPathStep = new int[2];
	public byte bonusSide = 0;
	public int tileIndex;
	public int elapsed;
	public int[] cursorPos = new int[2];

	public static final byte[][] tileTypes;

	public static int[][][] animationTable;

	private static final byte[][] bonusTable;

	private static final int[][][] animFrames;

	private byte bonusPhase = OFF;

	private Actor bonusSprite = null;
	/**
	 * Set to 2 once the bonus sprite's third sequence has started, so that sequence is not
	 * restarted on later calls.
	 */
	private byte actionState = 0;
	/**
	 * 0 while the bobbing speed rises, 1 while it falls.
	 */
	private byte bobPhase = 0;

	private static byte defaultSfx;

	public byte[][][] layers;
	public byte BASE_LAYER = 0;

	public byte OVERLAY_LAYER = 1;
	private byte animState = 4;

	private static final int[][][][] DETECTOR_FRAMES;

	private static final int[] spriteWidths;

	private static final int[][] spriteAnchors;

	private static Actor player;
	/**
	 * Index into pathList of the node being walked toward; it advances only when the walker has
	 * settled on that node.
	 */
	private int lastFrame = 0;

	public Vector pathList = new Vector();
	private byte levelIndex = 0;
	public int boardMarginX;
	public int bonusCol;
	public int centerX = tileSize / 2;

	// 16.16 fixed-point copies of the half-tile sizes
	public int centerXFixed = centerX << 16;
	public int centerYFixed = centerY << 16;
	private static byte flashState;

	public int[] tileIds;
	/**
	 * With levelFlags 2, the first mismatched call raises this from 0 to 1 and returns without
	 * turning; the next call turns and resets it to 0.
	 */
	public byte arrowState = ON;
	public Image iconImage = null;

	// Moves the walker toward the next node of pathList; offsets are 16.16 fixed point.
	// Returns the new direction and speed.
	private final byte[] updateWalker(int[] pos, int[] offset, byte dir, byte speed, int step) {
		// Once lastFrame runs past the end of pathList, lastPathStep keeps the final node, so the
		// walker settles there and stops.
		if (this.lastFrame < this.pathList.size()) {
			this.lastPathStep = ((int[])(int[])this.pathList.elementAt(this.lastFrame));
		}

		// Column 4 of bonusTable selects the bonus behaviour. With 1, speed drops by 3 per call
		// and clamps at 0, so 7 goes to 4, then 1, then -2, which becomes 0. With 0, speed swings
		// up and down.
		if ((bonusTable[levelIndex][4] == 1) && (bonusPhase == ON)) {
			if ((speed > 0) && ((speed -= 3) < 0)) {
				speed = 0;
			}

			// Fires only when the walker is exactly one column past cursorPos.
			if ((pos[0] - this.cursorPos[0] == 1) && (this.actionState == 0)) {
				this.bonusSprite.setFrameSequence(GameScreen.animFrames[this.levelIndex][2]);
				this.actionState = 2;
			}
		} else if ((bonusTable[levelIndex][4] == 0) && (bonusPhase == ON)) {
			// From 0, speed runs 3, 6, 9, 12 and flips phase at 12. It then runs down to -12 and
			// flips back, so it swings between +12 and -12.
			if (this.bobPhase == 0) {
				if ((speed += 3) >= 10) {
					this.bobPhase = 1;
				}
			}
			else if ((this.bobPhase == 1) && 
				((speed -= 3) <= -10)) {
				this.bobPhase = 0;
			}

		}
		else if ((this.levelIndex == 3) && (bonusPhase == ON) && (pos[0] == this.cursorPos[0]) && (this.actionState == 0)) {
			this.bonusSprite.setFrameSequence(GameScreen.animFrames[3][2]);
			this.actionState = 2;
		}

		if ((pos[0] != this.lastPathStep[0]) || (pos[1] != this.lastPathStep[1]))
		{
			// bonusSide records where the target lies: a larger row gives 1, a smaller row 2, a
			// smaller column 3 and a larger column 0. A target that differs in both coordinates
			// leaves it unchanged.
			if (bonusPhase == OFF) {
				if ((this.lastPathStep[0] == pos[0]) && (this.lastPathStep[1] > pos[1])) {
					this.bonusSide = 1;
				}
				else if ((this.lastPathStep[0] == pos[0]) && (this.lastPathStep[1] < pos[1]))
					this.bonusSide = 2;
				else if ((this.lastPathStep[0] < pos[0]) && (this.lastPathStep[1] == pos[1]))
					this.bonusSide = 3;
				else if ((this.lastPathStep[0] > pos[0]) && (this.lastPathStep[1] == pos[1])) {
					this.bonusSide = 0;
				}

				if ((this.levelFlags[this.currentPlayer] == 2) && (this.bonusSide != dir) && (this.arrowState == 0)) {
					this.arrowState = ((byte)(this.arrowState + 1));
					return new byte[] { dir, speed };
				}
				// tileTypes[bonusSide][dir] gives the new facing, and -1 means choose column 8 or
				// 9 at random. Math.abs(nextInt()) % 2 is always 0 or 1, even for
				// Integer.MIN_VALUE, because that value is even. Transform is 2 for facings other
				// than 0, 2 and 7, else 0. The early return delays movement until the next call.
				if ((this.bonusSide != dir) && (((this.levelFlags[this.currentPlayer] == 2) && (this.arrowState == 1)) || (this.levelFlags[this.currentPlayer] != 2))) {
					this.arrowState = 0;
					if (this.bonusSide < 4)
						dir = GameScreen.tileTypes[this.bonusSide][dir] == -1 ? GameScreen.tileTypes[this.bonusSide][8 + Math.abs(random.nextInt()) % 2] : GameScreen.tileTypes[this.bonusSide][dir];

					if ((dir != 2) && (dir != 7) && (dir != 0))
						player.transform = 2;
					else
						player.transform = 0;

					player.setFrameSequence(GameScreen.animationTable[this.levelFlags[this.currentPlayer]][dir]);

					return new byte[] { dir, speed };
				}
			}

			// The x offset moves twice as fast as y. With centerX 10 the threshold is -5, so an x
			// offset of -6 is rebased to 10 - 6 = 4 and pos[1] steps on.
			if ((this.lastPathStep[0] == pos[0]) && (this.lastPathStep[1] > pos[1]))
			{
				dir = 1;

				offset[0] -= step + step;
				offset[1] += step;

				if (offset[0] >> 16 < -(this.centerX >> 1)) {
					offset[0] = (this.centerXFixed + offset[0]);
					offset[1] = -(this.centerYFixed - offset[1]);

					// On level 2, a base tile equal to tileIds[tileIndex] + 11 marks the overlay
					// with -100. The neighbour checks read pos[0] - 1 and pos[0] + 1, so the
					// walker must not be on an edge column here.
					if ((this.levelIndex == 2) && (this.layers[this.BASE_LAYER][pos[0]][pos[1]] == this.tileIds[this.tileIndex] + 11)) {
						this.layers[this.OVERLAY_LAYER][pos[0]][pos[1]] = -100;
					}

					if ((this.bonusPhase == OFF) && (this.levelFlags[this.currentPlayer] == 2) && (this.levelIndex == 2) && (this.layers[this.BASE_LAYER][(pos[0] - 1)][pos[1]] == this.tileIds[this.tileIndex] + 11)) {
						this.layers[this.OVERLAY_LAYER][(pos[0] - 1)][pos[1]] = -100;
					}

					if ((this.bonusPhase == OFF) && (this.levelFlags[this.currentPlayer] == 2) && (this.levelIndex == 2) && (this.layers[this.BASE_LAYER][(pos[0] + 1)][pos[1]] == this.tileIds[this.tileIndex] + 11)) {
						this.layers[this.OVERLAY_LAYER][(pos[0] + 1)][pos[1]] = -100;
					}

					// Row steps adjust bonusCol and column steps adjust boardMarginX, but only
					// while flashState is 0 and no bonus is running.
					if ((flashState == 0) && (this.bonusPhase == OFF)) {
						this.bonusCol += 1;
					}

					// pos changes after the marks, so the marks apply to the cell being left.
					pos[1] += 1;
				}
			}
			else if ((this.lastPathStep[0] == pos[0]) && (this.lastPathStep[1] < pos[1]))
			{
				// This mirrors the branch above for a target with a smaller row.
				dir = 2;

				offset[0] += step + step;
				offset[1] -= step;

				if (offset[0] >> 16 > this.centerX >> 1) {
					offset[0] = -(this.centerXFixed - offset[0]);
					offset[1] = (this.centerYFixed + offset[1]);

					if ((this.levelIndex == 2) && (this.layers[this.BASE_LAYER][pos[0]][pos[1]] == this.tileIds[this.tileIndex] + 11)) {
						this.layers[this.OVERLAY_LAYER][pos[0]][pos[1]] = -100;
					}

					if ((this.bonusPhase == OFF) && (this.levelFlags[this.currentPlayer] == 2) && (this.levelIndex == 2) && (this.layers[this.BASE_LAYER][(pos[0] - 1)][pos[1]] == this.tileIds[this.tileIndex] + 11)) {
						this.layers[this.OVERLAY_LAYER][(pos[0] - 1)][pos[1]] = -100;
					}

					if ((this.bonusPhase == OFF) && (this.levelFlags[this.currentPlayer] == 2) && (this.levelIndex == 2) && (this.layers[this.BASE_LAYER][(pos[0] + 1)][pos[1]] == this.tileIds[this.tileIndex] + 11)) {
						this.layers[this.OVERLAY_LAYER][(pos[0] + 1)][pos[1]] = -100;
					}

					if ((this.bonusPhase == OFF) && (flashState == 0) && (this.bonusPhase == OFF)) {
						this.bonusCol -= 1;
					}

					pos[1] -= 1;
				}
			}
			else if ((this.lastPathStep[0] < pos[0]) && (this.lastPathStep[1] == pos[1]))
			{
				// Column moves mark neighbours at pos[1] ± 1, so the walker must not be on an edge
				// row here.
				dir = 3;

				offset[0] -= step + step;
				offset[1] -= step;

				if (offset[0] >> 16 < -(this.centerX >> 1)) {
					offset[0] = (this.centerXFixed + offset[0]);
					offset[1] = (this.centerYFixed + offset[1]);

					if ((this.levelIndex == 2) && (this.layers[this.BASE_LAYER][pos[0]][pos[1]] == this.tileIds[this.tileIndex] + 11)) {
						this.layers[this.OVERLAY_LAYER][pos[0]][pos[1]] = -100;
					}

					if ((this.bonusPhase == OFF) && (this.levelFlags[this.currentPlayer] == 2) && (this.levelIndex == 2) && (this.layers[this.BASE_LAYER][pos[0]][(pos[1] - 1)] == this.tileIds[this.tileIndex] + 11)) {
						this.layers[this.OVERLAY_LAYER][pos[0]][(pos[1] - 1)] = -100;
					}

					if ((this.bonusPhase == OFF) && (this.levelFlags[this.currentPlayer] == 2) && (this.levelIndex == 2) && (this.layers[this.BASE_LAYER][pos[0]][(pos[1] + 1)] == this.tileIds[this.tileIndex] + 11)) {
						this.layers[this.OVERLAY_LAYER][pos[0]][(pos[1] + 1)] = -100;
					}

					if ((flashState == 0) && (this.bonusPhase == OFF)) {
						this.boardMarginX -= 1;
					}

					pos[0] -= 1;
				}
			}
			else if ((this.lastPathStep[0] > pos[0]) && (this.lastPathStep[1] == pos[1]))
			{
				dir = 0;

				offset[0] += step + step;
				offset[1] += step;

				if (offset[0] >> 16 > this.centerX >> 1) {
					offset[0] = -(this.centerXFixed - offset[0]);
					offset[1] = -(this.centerYFixed - offset[1]);

					if ((this.levelIndex == 2) && (this.layers[this.BASE_LAYER][pos[0]][pos[1]] == this.tileIds[this.tileIndex] + 11)) {
						this.layers[this.OVERLAY_LAYER][pos[0]][pos[1]] = -100;
					}

					if ((this.bonusPhase == OFF) && (this.levelFlags[this.currentPlayer] == 2) && (this.levelIndex == 2) && (this.layers[this.BASE_LAYER][pos[0]][(pos[1] - 1)] == this.tileIds[this.tileIndex] + 11)) {
						this.layers[this.OVERLAY_LAYER][pos[0]][(pos[1] - 1)] = -100;
					}

					if ((this.bonusPhase == OFF) && (this.levelFlags[this.currentPlayer] == 2) && (this.levelIndex == 2) && (this.layers[this.BASE_LAYER][pos[0]][(pos[1] + 1)] == this.tileIds[this.tileIndex] + 11)) {
						this.layers[this.OVERLAY_LAYER][pos[0]][(pos[1] + 1)] = -100;
					}

					if ((flashState == 0) && (this.bonusPhase == OFF)) {
						this.boardMarginX += 1;
					}
					pos[0] += 1;
				}
			}
		}

		// During a bobbing bonus, arrival pulls speed toward 5 in steps of 3. For example, 12 goes
		// to 9, then 6, then 3, which clamps to 5, and 1 goes to 4, then 7, which clamps to 5.
		if ((pos[0] == this.lastPathStep[0]) && (pos[1] == this.lastPathStep[1])) {
			if ((this.bonusPhase == ON) && (bonusTable[this.levelIndex][4] == 0)) {
				if (speed < 5) {
					if ((speed += 3) > 5)
						speed = 5;
				}
				else if ((speed > 5) && ((speed -= 3) < 5)) {
					speed = 5;
				}

			}

			// Each offset eases to zero, x by 2*step and y by step, clamping if it overshoots.
			// Only the integer part is tested, so a positive fraction below 1.0 counts as settled,
			// while -0.5 shifts to -1 and keeps easing.
			if ((offset[0] >> 16 != 0) || (offset[1] >> 16 != 0)) {
				if (offset[0] >> 16 > 0) {
					offset[0] -= step + step;
					if (offset[0] >> 16 < 0)
						offset[0] = 0;
				}
				else if (offset[0] >> 16 < 0) {
					offset[0] += step + step;
					if (offset[0] >> 16 > 0) {
						offset[0] = 0;
					}

				}

				if (offset[1] >> 16 > 0) {
					offset[1] -= step;
					if (offset[1] >> 16 < 0)
						offset[1] = 0;
				}
				else if (offset[1] >> 16 < 0) {
					offset[1] += step;
					if (offset[1] >> 16 > 0) {
						offset[1] = 0;
					}

				}

				if ((offset[0] >> 16 == 0) && (offset[1] >> 16 == 0))
				{
					this.lastFrame += 1;
				}
			}
		}
		// Only pos and offset are updated in place, so the caller must store the returned
		// direction and speed.
		return new byte[] { dir, speed };
	}

	/**
	 * Every start method fades out first and then replaces animator with a new, already started
	 * ScreenWorker.
	 */
	public final void startLevel(byte currentStage, byte mode, byte slot, byte flag)
	{
		startFadeOut();
		this.animator = new ScreenWorker(this, currentStage, mode, slot, flag, (byte) 0);
		this.animator.start();
	}

	/**
	 * Draws nothing itself; it fades out and runs a ScreenWorker built from these four values.
	 */
	public final void drawLabel(int currentLevel, int start, int end, byte mode)
	{
		startFadeOut();
		this.animator = new ScreenWorker(this, currentLevel, start, end, mode);
		this.animator.start();
	}

	public final void startLoop()
	{
		startFadeOut();
		this.animator = new ScreenWorker(this);
		this.animator.start();
	}

	public final void setColumnMode(byte mode)
	{
		startFadeOut();
		this.animator = new ScreenWorker(this, mode);
		this.animator.start();
	}

	private void drawTextInput(Graphics g, int test) {
		int x = 2;

		// When scrollOffset reaches 2, the highlight moves one character right. After the last
		// character it sits at length, with nothing highlighted, for one step and then wraps to 0;
		// for "AB" it runs 0, 1, 2, 0.
		if ((this.cursorIndex < this.statusText.length()) && (this.scrollOffset == 2)) {
			this.cursorIndex = ((byte)(this.cursorIndex + 1));
			this.scrollOffset = 0;
		}

		if ((this.cursorIndex == this.statusText.length()) && (this.scrollOffset == 2)) {
			this.cursorIndex = 0;
			this.scrollOffset = 0;
		}

		if (this.iconImage != null) {
			// The icon alternates between two regions every half second of wall-clock time.
			if (System.currentTimeMillis() % 1000L < 500L) {
				g.drawRegion(this.iconImage, 11, 11, 7, 7, 0, 6, test + 2, 0);
			}
			else {
				g.drawRegion(this.iconImage, 36, 7, 15, 15, 0, 2, test, 0);
			}

		}

		// The text starts 19 px from the left, after the icon area.
		x += 17;
		int cursorX = 0;

		int offsetY = smallFont.height - font2.height;
		// Characters are drawn one by one with a 2 px gap. The cursor character is skipped here
		// and its x is remembered.
		for (int maxChars = 0; maxChars < this.statusText.length(); maxChars++) {
			if (maxChars != this.cursorIndex)
				font2.drawString(g, "" + this.statusText.charAt(maxChars), x, test);
			else {
				cursorX = x;
			}
			x += font2.stringWidth("" + this.statusText.charAt(maxChars)) + 2;
		}

		// the character under the cursor is drawn with the highlight font
		if (this.cursorIndex < this.statusText.length()) {
			// Shifted left by the width difference between font2 and activeCache and raised by the
			// height difference between smallFont and font2.
			smallFont.drawString(g, "" + this.statusText.charAt(this.cursorIndex), cursorX - (font2.stringWidth("" + this.statusText.charAt(this.cursorIndex)) - activeCache.stringWidth("" + this.statusText.charAt(this.cursorIndex))), test - offsetY);
		}
	}


	private void drawProgressBar(Graphics g, byte type)
	{
		int y;
		if (type == ON) {
			// Shift binds looser than minus, so this is (screenHeight - height) / 2; 320 with a
			// height of 16 gives 152.
			y = screenHeight - font2.height >> 1;
		}
		else {
			// Otherwise the bar sits 2 px above the bottom edge.
			y = screenHeight - font2.height - 2;
		}

		short height = font2.height;
		int width = 0;

		if (this.loadProgress > 0) {
			// The width is loadProgress percent of the screen; 50 on a 240-pixel screen gives 120.
			// A progress of 0 skips the bar, but the text is still drawn.
			width = (short)(this.loadProgress * screenWidth / 100);

			g.setColor(16750080);
			g.fillRect(0, y, width, height);

			// Two-colour bands are drawn along the top three and bottom three rows of the filled
			// bar.
			g.setColor(-14472);
			g.drawLine(0, y, width - 1, y);
			g.drawLine(0, y + 1, width - 1, y + 1);
			g.setColor(-20159);
			g.drawLine(0, y + 2, width - 1, y + 2);

			g.setColor(-9420288);
			g.drawLine(0, y + height - 3, width - 1, y + height - 3);
			g.setColor(-13230080);
			g.drawLine(0, y + height - 2, width - 1, y + height - 2);
			g.drawLine(0, y + height - 1, width - 1, y + height - 1);
		}

		// Text is centred horizontally and drawn through the static graphics field rather than g,
		// so that field must be set before this call.
		font2.drawString(graphics, this.statusText, screenWidth - font2.stringWidth(this.statusText) >> 1, y);
	}


	private void loadSprite(byte id)
	{
		Image img = null;

		// The path is resourcePath + "c" + (id + 1) + ".png", so id 0 loads "c1.png".
		img = ResourceLoader.loadImage(new StringBuffer().append(resourcePath).append("c").append(id + 1).append(".png").toString());

		// A missing image is only logged; the following img.getHeight() then throws
		// NullPointerException.
		if (img == null) {
			System.out.println(new StringBuffer().append("null image! (").append(resourcePath).append("c").append(id + 1).append(".png)").toString());
		}

		// The frame width comes from spriteWidths[id] and the frame height is the full image
		// height.
		player = new Actor(img, spriteWidths[id], img.getHeight());
		JAmain.Systemgc();
		player.setAnchor(spriteAnchors[id][0], spriteAnchors[id][1]);
		((AnimatedSprite)player).enabled = false;

		// The start sequence, the updateDetector(4, 1) call and animState all use index 4, so they
		// must change together.
		player.setFrameSequence(DETECTOR_FRAMES[id][4][0]);
		player.transform = 2;
		updateDetector(4, 1);

		this.animState = 4;
	}

}
