/*
 * Draws and drives the in-game screens of a mine-grid game on an MIDP GameCanvas. It covers a
 * bottom HUD with a clock, flag, mine and progress counters and soft-key labels, and an explosion
 * animation cut from a sprite strip. It also draws a result screen that reveals its totals step by
 * step, and sets up levels by loading image assets while reporting a loading percentage. Most
 * state lives in fields shared by these methods. screenState picks the normal (0, 1) or alternate
 * (2, 3) screens, autoMode picks the HUD layout and explosion variant, and byte flags count as set
 * when they equal flagOn. initLevel resets the counters and loads the images the other methods
 * read, so it runs before them. drawExplosion and drawStatus advance their own counters on every
 * call.
 */
package SoldaLin;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import unnamed.BitmapFont;
import unnamed.Dialog;
import unnamed.Engine;
import unnamed.MainMenu;
import unnamed.MineSolver;
import unnamed.RecordStoreUtil;
import unnamed.Sound;

// ---------------------------------------------------------------------------
// Main game canvas of SoldaLin.
// ---------------------------------------------------------------------------
public final class MineCanvas extends GameCanvas implements Runnable {

    /**
     * Logical screen size used for clips and for right- and bottom-aligned placement. The HUD and
     * timer are laid out from these fields, not from the canvas size.
     */
    private static int screenWidth = 208;
    private static int screenHeight = 208;

    // Set while a level is being loaded
    private byte phase = 0;

    public static Sound soundPlayer = null;
    /**
     * Shared generator used for the explosion shake offsets.
     */
    public static final Random random = new Random();

    // Used as the "on" value of the byte flags
    private static byte flagOn = 1;

    private static Graphics screenGraphics = null;
    private static long frameTime;
    private static int frameCounter;
    /**
     * tileSize and cellsDown place the frame-table explosion relative to a cell; see
     * drawExplosion.
     */
    private static int tileSize = 40;
    private static int cellsDown = 20;
    public static byte soundSetting;

    // Vibration is used when this equals flagOn
    public static byte bestTime;

    public String statusText = "";

    // Loading progress percentage (0-100)
    private byte progress = 0;

    private static int cellWidth2;
    private static int lastKeyCode;

    // Code of the key currently pressed
    private static int keyState;

    private int delay = 500;

    // Base path of the image resources
    private static String resourcePath;

    public static BitmapFont font;
    public static BitmapFont hudFont;
    public static BitmapFont settings;
    private BitmapFont extraFont = null;
    private static Font systemFont;

    public byte blinkState = 0;
    private byte selectedIndex = 0;
    /**
     * drawHud reads this with selectedIndex to choose one third of multiplierImage, so entries are
     * expected in 0..2.
     */
    private byte[] levelIndex = new byte[2];
    private byte cachedKey = 0;
    private byte actionDir = 0;
    private byte dialogMode = 0;
    /**
     * When this equals flagOn, the soft keys show the dialog labels instead of the game labels.
     */
    private byte flagsOn = 0;
    private byte blockedA = 0;
    private int cellCount;
    private byte highlightIndex = -1;
    private byte currentLevel2 = -1;
    private static byte startDir;
    private MineSolver board;
    private static Image background;
    private static Image backgroundImage;
    private static MainMenu hud;
    private static byte gameState;
    private static long elapsedTime;
    private static String message;
    private static Dialog dialog;
    private static String pendingMessage;
    private static byte gameOver;

    // 0 and 1 are the normal modes, 2 and 3 their alternate variants
    private byte screenState = -1;

    private byte menuState = 19;
    private int choice = 0;
    private int panelOffset = 0;
    private int panelBaseY = 120;
    private int panelTargetOffset = 0;
    private int scrollOffset = 0;
    private int pageTimer = 0;
    private int cellWidth = 28;
    private int cellHeight = 19;
    private int padding = 2;
    private int arrowWidth = 7;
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
    private Image frameImage = null;
    private static String[] levelNames;
    public static final int[] levelNameIds;
    private Image cursorImage = null;
    private int fadeRed;
    private int fadeGreen;
    private int fadeBlue;
    private int cols;
    private int gridRows;
    private int mineCount2 = 0;
    private static Sprite celebrationSprite;
    /**
     * counters and playerCols hold four entries each. A new game zeroes both, and choosing the
     * shop from the result screen copies counters into playerCols.
     */
    private byte[] counters;
    private byte[] playerCols;
    private byte fastScroll;
    private int bestA;
    private int bestB;
    private byte difficulty2;

    // Selects one of the two HUD layouts and explosion animations
    private byte autoMode;

    private byte currentLevel;
    private long elapsedBonus;
    private int offsetX2;
    private int offsetY2;
    /**
     * Two entries. The normal HUD shows the one at selectedIndex, and the alternate HUD shows
     * both.
     */
    private int[] flagCounts;
    private Image background2;

    // Digit strip used for the HUD clock
    private Image clockDigits;

    private Image multiplierImage;
    private int clockDigitWidth;
    private int clockDigitHeight;
    private Image explosionImage;
    private int animTick;
    private int animFrame;
    private int[] sequenceA;
    private int[] sequenceB;
    /**
     * Each entry holds the source x, y, width and height of a frame in the explosion image. Only
     * the autoMode 1 variant uses it.
     */
    private short[][] frameTable;
    private int[] animSequence;

    // Number of frames in the explosion strip
    private static int animColumns;

    private int animEnd;
    private long lastTick;

    // Step of the result screen reveal
    private byte nextLevel;

    private byte passCount;
    /**
     * The coin value shown on the result screen, counted up towards displayedCoins.
     */
    private int resultIndex;
    private int displayedCoins;
    private byte selectedItem;
    private Dialog activePopup;
    private Image headerImage;
    private short frameSize;

    /**
     * Paints the bottom HUD over background2 and returns without drawing anything when background2
     * is not loaded. The clock comes from the clockDigits strip, the counters from hudFont, and
     * the soft-key labels are chosen from the current interaction flags.
     */
    private void drawHud(Graphics g) {
        if (background2 == null) {
            return;
        }

        // Splits elapsed seconds into minutes and seconds; 125 gives 2 minutes and 5 seconds.
        int elapsed = getElapsedTime(3, 0);
        int seconds = elapsed % 60;
        int minutes = elapsed / 60;

        // Layout constants. With autoMode 0 the clock moves 1 pixel right, the progress label 13
        // pixels left, and the labels sit 16 pixels above the bottom instead of 14.
        int clockX = 7;
        int minClockX = 110;
        int minLabelOffsetY = 14;
        // Alternate HUD layout
        if (autoMode == 0) {
            clockX++;
            minClockX -= 13;
            minLabelOffsetY += 2;
        }

        // Resets the clip before drawing the background, because earlier drawing may have left a
        // narrower clip in place.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(background2, 0, screenHeight - background2.getHeight(), Graphics.TOP | Graphics.LEFT);
        // clockDigits is a horizontal strip of equal-width cells. Each digit is drawn by clipping
        // to a one-cell window and shifting the whole strip left by digit times clockDigitWidth,
        // so only that cell shows. With a width of 8 and clockX 7, a tens digit of 3 draws the
        // strip at x -17 and exposes strip pixels 24..31.
        if (screenState <= 1 && clockDigits != null) {
            // Minutes
            if (seconds >= 0 || blinkState == flagOn) {
                g.setClip(
                        clockX,
                        screenHeight - clockDigits.getHeight() - 20,
                        clockDigitWidth,
                        clockDigitHeight
                );
                g.drawImage(
                        clockDigits,
                        clockX - ((minutes / 10) * clockDigitWidth),
                        screenHeight - clockDigits.getHeight() - 20,
                        Graphics.TOP | Graphics.LEFT
                );
                g.setClip(
                        clockX + clockDigitWidth,
                        screenHeight - clockDigits.getHeight() - 20,
                        clockDigitWidth,
                        clockDigitHeight
                );
                // The units window sits one cell further right, so the strip offset adds one
                // clockDigitWidth to keep the chosen cell aligned.
                g.drawImage(
                        clockDigits,
                        clockX - ((minutes % 10) * clockDigitWidth) + clockDigitWidth,
                        screenHeight - clockDigits.getHeight() - 20,
                        Graphics.TOP | Graphics.LEFT
                );
            }

            // Separator, taken from the cell after the ten digits
            if (seconds >= 0 && blinkState == flagOn || seconds <= 0) {
                // The separator window starts three quarters of a cell after the second minute
                // digit. Shifting the strip ten cells left shows the eleventh cell of the strip
                // there.
                g.setClip(
                        clockX + clockDigitWidth + (clockDigitWidth / 4) * 3,
                        screenHeight - clockDigits.getHeight() - 20,
                        clockDigitWidth,
                        clockDigitHeight
                );
                g.drawImage(
                        clockDigits,
                        clockX - 10 * clockDigitWidth + clockDigitWidth + (clockDigitWidth / 4) * 3,
                        screenHeight - clockDigits.getHeight() - 20,
                        Graphics.TOP | Graphics.LEFT
                );
            }

            // Seconds
            if (seconds >= 0) {
                // Seconds sit half a cell further right than the minute digits, at 2.5 and 3.5
                // cells from clockX.
                g.setClip(
                        clockX + clockDigitWidth * 2 + (clockDigitWidth >> 1),
                        screenHeight - clockDigits.getHeight() - 20,
                        clockDigitWidth,
                        clockDigitHeight
                );
                g.drawImage(
                        clockDigits,
                        clockX - ((seconds / 10) * clockDigitWidth)
                                + clockDigitWidth * 2
                                + (clockDigitWidth >> 1),
                        screenHeight - clockDigits.getHeight() - 20,
                        Graphics.TOP | Graphics.LEFT
                );
                g.setClip(
                        clockX + clockDigitWidth * 3 + (clockDigitWidth >> 1),
                        screenHeight - clockDigits.getHeight() - 20,
                        clockDigitWidth,
                        clockDigitHeight
                );
                g.drawImage(
                        clockDigits,
                        clockX - ((seconds % 10) * clockDigitWidth)
                                + clockDigitWidth * 3
                                + (clockDigitWidth >> 1),
                        screenHeight - clockDigits.getHeight() - 20,
                        Graphics.TOP | Graphics.LEFT
                );
            } else if (blinkState == flagOn) {
                // Here the strip is drawn unshifted, so the first cell of the strip fills both
                // seconds windows, and only while blinkState equals flagOn.
                g.setClip(
                        clockX + clockDigitWidth * 2 + (clockDigitWidth >> 1),
                        screenHeight - clockDigits.getHeight() - 20,
                        clockDigitWidth,
                        clockDigitHeight
                );
                g.drawImage(
                        clockDigits,
                        clockX + clockDigitWidth * 2 + (clockDigitWidth >> 1),
                        screenHeight - clockDigits.getHeight() - 20,
                        Graphics.TOP | Graphics.LEFT
                );
                g.setClip(
                        clockX + clockDigitWidth * 3 + (clockDigitWidth >> 1),
                        screenHeight - clockDigits.getHeight() - 20,
                        clockDigitWidth,
                        clockDigitHeight
                );
                g.drawImage(
                        clockDigits,
                        clockX + clockDigitWidth * 3 + (clockDigitWidth >> 1),
                        screenHeight - clockDigits.getHeight() - 20,
                        Graphics.TOP | Graphics.LEFT
                );
            }
            // Restores the full clip before drawing text; otherwise the text would be cut to the
            // last digit window.
            g.setClip(0, 0, screenWidth, screenHeight);
            // Normal layouts show the single flag count for the selected side, padded to two
            // characters.
            String flagStr = padLeft(String.valueOf(flagCounts[selectedIndex]), 2);
            hudFont.drawText(
                    g,
                    flagStr,
                    85,
                    screenHeight - hudFont.height() - minLabelOffsetY
            );
        } else {
            // Alternate layouts draw both flag counts on two rows, then the multiplier icon.
            String flagStr = padLeft(String.valueOf(flagCounts[0]), 2);
            hudFont.drawText(
                    g,
                    flagStr,
                    19,
                    screenHeight - 25 - hudFont.height()
            );

            String flagStr2 = padLeft(String.valueOf(flagCounts[1]), 2);
            hudFont.drawText(
                    g,
                    flagStr2,
                    19,
                    screenHeight - 14 - hudFont.height()
            );

            // multiplierImage holds three equal frames side by side. For a 60-pixel-wide image, an
            // index of 2 draws source x 40 with width 20.
            g.drawRegion(
                    multiplierImage,
                    multiplierImage.getWidth() / 3 * levelIndex[selectedIndex],
                    0,
                    multiplierImage.getWidth() / 3,
                    multiplierImage.getHeight(),
                    0,
                    43,
                    screenHeight - 15 - multiplierImage.getHeight(),
                    0
            );
        }

        String mineStr = padLeft(String.valueOf(mineCount2), 2);
        hudFont.drawText(
                g,
                mineStr,
                182,
                screenHeight - hudFont.height() - minLabelOffsetY
        );

        // Progress counts revealed cells plus both flag counts against the grid size, with integer
        // division truncating. cellCount 40 with flags 3 and 2 on a 10 by 9 grid gives 100*45/90 =
        // 50.
        int revealed = cellCount + flagCounts[0] + flagCounts[1];
        int totalTiles = cols * gridRows;
        int progressPercent = 100 * revealed / totalTiles;

        String progressStr = padLeft(String.valueOf(progressPercent), 2);
        hudFont.drawText(
                g,
                progressStr + "%",
                minClockX + 15,
                screenHeight - hudFont.height() - minLabelOffsetY
        );

        // Soft key labels
        if (pendingMessage == null && dialog == null) {
            int labelY = screenHeight - hudFont.height() + 1;
            int softKeyMargin = 4;
            if (flagsOn == flagOn) {
                // Within the dialog labels, hud.language 3 draws the texts without upper-casing
                // them.
                if (dialogMode == 0) {
                    hudFont.drawText(g, RecordStoreUtil.getRowName(176).toUpperCase(), softKeyMargin, labelY);
                    hudFont.drawText(
                            g,
                            RecordStoreUtil.getRowName(71).toUpperCase(),
                            screenWidth - hudFont.width(RecordStoreUtil.getRowName(71).toUpperCase()) - softKeyMargin,
                            labelY
                    );
                } else if (hud.language == 3) {
                    hudFont.drawText(g, RecordStoreUtil.getRowName(33), softKeyMargin, labelY);
                    hudFont.drawText(
                            g,
                            RecordStoreUtil.getRowName(34),
                            screenWidth - hudFont.width(RecordStoreUtil.getRowName(34)) - softKeyMargin,
                            labelY
                    );
                } else {
                    hudFont.drawText(g, RecordStoreUtil.getRowName(33).toUpperCase(), softKeyMargin, labelY);
                    hudFont.drawText(
                            g,
                            RecordStoreUtil.getRowName(34).toUpperCase(),
                            screenWidth - hudFont.width(RecordStoreUtil.getRowName(34).toUpperCase()) - softKeyMargin,
                            labelY
                    );
                }
            } else if (fastScroll == flagOn) {
                hudFont.drawText(g, RecordStoreUtil.getRowName(15).toUpperCase(), screenWidth - hudFont.width(RecordStoreUtil.getRowName(15).toUpperCase()) - softKeyMargin, labelY);
            } else if (blockedA == 0 && actionDir == 0) {
                hudFont.drawText(g, RecordStoreUtil.getRowName(176).toUpperCase(), softKeyMargin, labelY);
                hudFont.drawText(g, RecordStoreUtil.getRowName(178).toUpperCase(), screenWidth - hudFont.width(RecordStoreUtil.getRowName(178).toUpperCase()) - softKeyMargin, labelY);
            } else if (blockedA == 0 && actionDir >= flagOn) {
                hudFont.drawText(g, RecordStoreUtil.getRowName(177).toUpperCase(), softKeyMargin, labelY);
                hudFont.drawText(g, RecordStoreUtil.getRowName(15).toUpperCase(), screenWidth - hudFont.width(RecordStoreUtil.getRowName(15).toUpperCase()) - softKeyMargin, labelY);
            } else {
                hudFont.drawText(g, RecordStoreUtil.getRowName(70).toUpperCase(), softKeyMargin, labelY);
                hudFont.drawText(g, RecordStoreUtil.getRowName(8).toUpperCase(), screenWidth - hudFont.width(RecordStoreUtil.getRowName(8).toUpperCase()) - softKeyMargin, labelY);
            }
        }

        // Drawn last so the inventory bar lies over the HUD and labels.
        if (cachedKey == flagOn) {
            paintInventoryBar(g);
        }
    }

	/**
	 * Draws a single explosion animation frame and returns {@code true} when the
	 * animation has completed (all frames played).
	 *
	 * @param g Graphics context to draw into.
	 * @param x X position of the explosion.
	 * @param y Y position of the explosion.
	 * @return {@code true} on the final tick of the animation; {@code false} otherwise.
	 */
	private boolean drawExplosion(Graphics g, int x, int y) {
		// First frame of the explo.png variant (autoMode == 1).
		if (explosionImage == null && autoMode == flagOn) {
			// Release resources before loading the animation.
			if (board != null) {
                // Before the larger explosion strip loads, this path drops the board, the sprite,
                // the menu images and the dialogs. It then calls Systemgc and sleeps 200 ms.
                board.release();
                board = null;
            }

			if (celebrationSprite != null) {
                // The sprite gets a 1x1 image so it no longer refers to its previous frame image
                // once the reference is dropped.
                Image streamFrame = Image.createImage(1, 1);
                celebrationSprite.setImage(streamFrame, 1, 1);
                celebrationSprite = null;
            }

			// backgroundImage survives only when screenState is 0; headerImage is cleared either
			// way.
			if (screenState != 0) {
                backgroundImage = null;
                headerImage = null;
            }

			MainMenu.splashImage = null;
			MainMenu.backgroundImage = null;
			cachedKey = 0;
			headerImage = null;
			background = null;
			if (dialog != null) {
                dialog.close();
            }

			dialog = null;

			if (activePopup != null) {
                activePopup.close();
            }

			activePopup = null;
			JAmain.Systemgc();
			
			try {
				Thread.sleep(200L);
			} catch (InterruptedException ex) {
			}

            // The frame-table variant uses sequenceA with 6 columns. animEnd is the last index of
            // the chosen sequence.
            explosionImage = RecordStoreUtil.loadImage(resourcePath + "explo.png");
			animSequence = sequenceA;
			animColumns = 6;
			animEnd = animSequence.length - 1;
			// Sound plays only when a player exists and music is on. Vibration lasts 600 ms when
			// bestTime equals flagOn.
			if (soundPlayer != null && MainMenu.musicOn == 1) {
                soundPlayer.play(0);
            }

			if (bestTime == flagOn) {
                JAmain.vibrate(600);
            }

			// First frame of the mineexplosion.png variant (autoMode == 0).
        } else if (explosionImage == null && autoMode == 0) {
            // The strip variant uses 7 equal-width columns and sequenceB, and releases nothing
            // before loading.
            explosionImage = RecordStoreUtil.loadImage(resourcePath + "mineexplosion.png");
            animSequence = sequenceB;
            animColumns = 7;
            animEnd = animSequence.length - 1;
            if (bestTime == flagOn) {
                JAmain.vibrate(600);
            }

			JAmain.Systemgc();
			if (soundPlayer != null && MainMenu.musicOn == 1) {
                soundPlayer.play(0);
            }
		}

		// Width and height of a single frame of the sprite sheet.
		int tileWidth = explosionImage.getWidth() / animColumns;
		// Frame width is the strip width over animColumns, so a 336-pixel strip with 7 columns
		// gives 48-pixel frames; the height is the full strip height.
		int tileHeight = explosionImage.getHeight();
		// animTick counts calls since the animation started. It drives both the shake range and
		// the end test.
		++animTick;

		// Random shake offsets.
		if (autoMode == flagOn) {
            // nextInt() % (animTick - 24) gives a value whose magnitude is below |animTick - 24|
            // and whose sign follows nextInt. At animTick 4 the offsets fall within -19..19, and
            // the range narrows as the tick nears 24 (26 for the other variant).
            offsetX2 = random.nextInt() % (animTick - 24);
            offsetY2 = random.nextInt() % (animTick - 24);
		} else {
            offsetX2 = random.nextInt() % (animTick - 26);
            offsetY2 = random.nextInt() % (animTick - 26);
        }

		// Draw the current animation frame.
		if (autoMode == flagOn) {
			// Centres the frame horizontally on a tileSize cell and raises it by its height over
			// cellsDown plus half a cell. A 60 by 50 region with tileSize 40 and cellsDown 20
			// lands at x - 10, y - 40.
			short[] drawRegion = frameTable[animSequence[animFrame]];
			g.drawRegion(
                                explosionImage,
                                drawRegion[0], drawRegion[1], drawRegion[2], drawRegion[3],
                                0,
                                x - (drawRegion[2] - tileSize) / 2,
                                y - (drawRegion[3] - cellsDown) - cellsDown / 2,
                                0);
        } else {
            // Strip frame k starts at source x k * tileWidth. It is placed half of frameSize in,
            // then 24 pixels up and left; with frameSize 20 that is x - 14.
            g.drawRegion(
                                explosionImage,
                                animSequence[animFrame] * tileWidth,
                                0, tileWidth, tileHeight,
							0,
							x + (frameSize >> 1) - 24,
							y + (frameSize >> 1) - 24,
							0);
		}

		// explosionImage is not cleared on completion, so later calls skip the loading branch and
		// reuse the strip and sequence chosen the first time.
		++animFrame;
		// Both counters reset when animTick reaches animEnd. With a ten-entry sequence animEnd is
		// 9, so the ninth call returns true and the next explosion restarts at frame 0.
		if (animTick >= animEnd) {
			animTick = 0;
			animFrame = 0;
			return true;
		}
		return false;
	}

	/**
	 * Draws the result screen in screen state 0, or the elapsed time in state 1.
	 *
	 * @param g Graphics context to draw into.
	 */
	private void drawStatus(Graphics g) {
		// Engine.update runs for Engine states 7 through 11 before anything else, even when the
		// rest of the method returns early.
		if (Engine.state == 7 || Engine.state == 8 || Engine.state == 9 || Engine.state == 10 || Engine.state == 11) {
            Engine.update();
        }

		// The alternate screen states 2 and 3 draw nothing here.
		if (screenState > 1) {
            return;
        }

		elapsedTime = -1L;
		message = null;

		// A lastTick of -1 means the reveal timer has not started, so the first call seeds it.
		if (lastTick == -1L) {
            lastTick = System.currentTimeMillis();
        }

		// Elapsed time as MM:SS.
		int elapsed = getElapsedTime(3, 0);
		int seconds = elapsed % 60;
		int minutes = elapsed / 60;

		// Result screen. nextLevel is the reveal step: 0 shows time and total, 1 adds the coin
		// line, and 2 or more adds the two-item menu. passCount equal to flagOn means a count-up
		// is running.
		if (screenState == 0) {
			// Lazy-load the menu font.
			if (MineCanvas.settings == null) {
				try {
					if (false) {
						throw (IOException) null;
					}
					// settings and font end up as the same BitmapFont(1) instance.
					MineCanvas.settings = font = new BitmapFont(1);
				} catch (IOException ex) {
				}
			}

			drawMenuBackground(g);
			int bannerHeight = 2;
			int displayedValue = 0;
			// From step 2 on, the shown coin value is pinned to its final amount.
			if (nextLevel > 1) {
                resultIndex = displayedCoins;
            }

			if (nextLevel >= 2) {
                MainMenu.drawLeftLabel(g, RecordStoreUtil.getRowName(75));
            } else {
                MainMenu.drawLeftLabel(g, RecordStoreUtil.getRowName(96));
            }

			// Advance one reveal step per second.
			long currentTime = System.currentTimeMillis();
			// With no count-up running, each full second since lastTick advances one step and sets
			// passCount, which starts the count-up. Sound 6 plays when leaving step 1 with a
			// nonzero coin value.
			if (passCount == 0 && currentTime - lastTick >= 1000L) {
				if (nextLevel == 1 && resultIndex != 0) {
                    soundPlayer.play(6);
                }

				nextLevel++;
				passCount = flagOn;
				lastTick = currentTime;
				selectedItem = 0;
			}

			// Handle keyboard input.
			if (keyState == 256 || keyState == 512) {
				// Confirming a menu item adds the coins to bestA and the elapsed time to
				// elapsedBonus. Item 1 snapshots bestA into bestB and counters into playerCols
				// before entering the shop. Item 0 starts a fade and leaves the results.
				if (nextLevel >= 2) {
					soundPlayer.play(2);
					bestA += resultIndex;
					elapsedBonus += (long) elapsed;
					if (selectedItem == 1) {
						bestB = bestA;
						for (int i = 0; i < 4; i++) {
                            playerCols[i] = counters[i];
						}

						enterShop();
						return;
					} else if (selectedItem == 0) {
						startFadeIn();
						leaveResults();
						return;
					}
				} else if (passCount == flagOn) {
					if (nextLevel >= 1) {
                        resultIndex = displayedCoins;
                    }

					passCount = 0;
					lastTick = System.currentTimeMillis();
				} else {
					if (nextLevel == 1 && resultIndex != 0) {
                        soundPlayer.play(6);
                    }

					nextLevel++;
					selectedItem = 0;
					lastTick = currentTime;
				}
			} else if (keyState == 64 && nextLevel >= 2 && selectedItem < 1) {
				selectedItem++;
			} else if (keyState == 2 && nextLevel >= 2 && selectedItem > 0) {
				selectedItem--;
			}

			// The total line shows bestA plus the current coin value, so it rises during the
			// count-up. With a font height of 10, countY = 2 + 3*11 = 35.
			if (nextLevel >= 0) {
				String title = RecordStoreUtil.getRowName(99);
				font.drawText(g, title, 4, 2);

				String timeStr = padLeft(String.valueOf(minutes), 2) + ":" + padLeft(String.valueOf(seconds), 2);
				font.drawText(g, timeStr, screenWidth - 4 - font.width(timeStr), 2);

				int countY = 2 + 3 * (font.height() + 1);

				font.drawText(g, RecordStoreUtil.getRowName(104), 4, countY);

				String countValue = "" + (bestA + resultIndex);
				font.drawText(g, countValue, screenWidth - 4 - font.width(countValue), countY);
			}

			if (nextLevel >= 1) {
				// The coin line sits one row below the top, at y = 2 + height + 1, which is 13 for
				// a font height of 10.
				bannerHeight = 2 + (1 + font.height());
				font.drawText(g, RecordStoreUtil.getRowName(105), 4, bannerHeight);
				String displayedStr = "" + resultIndex;
				font.drawText(g, displayedStr, screenWidth - 4 - font.width(displayedStr), bannerHeight);

				// Count the result up by 9 per frame.
				if (nextLevel == 1 && passCount == flagOn) {
					resultIndex += 9;
					if (resultIndex >= displayedCoins) {
						resultIndex = displayedCoins;
						passCount = 0;
						lastTick = System.currentTimeMillis();
					}
				}
			}

			if (nextLevel >= 2) {
				BitmapFont menuFont = MineCanvas.settings;
				// The menu starts 40 pixels plus two font heights below the coin line; 13 + 40 +
				// 20 = 73 for a font height of 10.
				int menuY = bannerHeight + (40 + (font.height() << 1));

				hud.drawTab(g, true);
				hud.updateAnimation();

				// Items come from row names 55 and 56. The selected one sets hud.targetY and
				// targetWidth for the highlight tab. Because shift binds more loosely than minus,
				// x is (screenWidth - width) / 2, which centres the item.
				for (int i = 0; i < 2; i++) {
					String menuItem = RecordStoreUtil.getRowName(i + 55);
					if (selectedItem == i) {
						hud.targetY = menuY;
						hud.targetWidth = menuFont.width(menuItem) + 5;
					}

					menuFont.drawText(g, menuItem, screenWidth - menuFont.width(menuItem) >> 1, menuY);
					menuY += 1 + menuFont.height();
				}
			}

			return;
		}

		// Screen state 1 shows only the timer line, centred horizontally and placed just above the
		// top quarter of the screen.
		String timeText = RecordStoreUtil.getRowName(99) + padLeft(String.valueOf(minutes), 2) + ":" + padLeft(String.valueOf(seconds), 2);

		// Draw the centred timer text; fall back to the system font when the bitmap font is absent.
		if (font != null) {
			int textX = font.width(timeText) >> 1;
			font.drawText(g, timeText, (screenWidth >> 1) - textX, (screenHeight >> 2) - font.height() - 5);
		} else {
			// The system-font fallback draws in white (0xFFFFFF) while blinkState equals flagOn,
			// and in black otherwise.
			int textX = systemFont.stringWidth(timeText) >> 1;
			g.setFont(systemFont);

			if (blinkState == flagOn) {
                g.setColor(16777215);
            } else {
                g.setColor(0);
            }

			g.drawString(timeText, (screenWidth >> 1) - textX, (screenHeight >> 2) - systemFont.getHeight() - 5, 0);
		}
	}

	/**
	 * Calls placeMines with the current grid size.
	 */
	private void redraw() {
        placeMines(cols, gridRows);
    }

	/**
	 * Sets up a level and loads the bonus icon.
	 *
	 * @param levelIndex  Level index passed to initLevel.
	 * @param hardMode    Passed to initLevel.
	 * @param firstAscent Not used; initLevel is always called with 0.
	 * @param timeLimit   Value stored in currentLevel.
	 */
	public final void startLevel(byte levelIndex, boolean hardMode, byte firstAscent, byte timeLimit) {
        // firstAscent is ignored, so initLevel always performs the new-game reset. currentLevel is
        // assigned after initLevel because initLevel zeroes it.
        initLevel(levelIndex, hardMode, (byte) 0);
        this.currentLevel = timeLimit;

		// The bonus icon loads into the static field only when it is absent. It stays loaded
		// across levels until drawExplosion clears it outside screen state 0.
		if (backgroundImage == null) {
            backgroundImage = RecordStoreUtil.loadImage(resourcePath + "bonus_ico.png");
        }
    }

	/**
	 * Resets the level state and loads the image assets, showing the loading
	 * progress as it goes.
	 *
	 * @param levelIndex  0 or 1; selects the screen state.
	 * @param hardMode    {@code true} selects the alternate screen states 2 and 3.
	 * @param firstAscent 0 starts a fresh game and resets the counters.
	 */
	public final void initLevel(byte levelIndex, boolean hardMode, byte firstAscent) {
		// Begin the 0-100 % loading progress sequence.
		phase = flagOn;
		// phase stays at flagOn until loading finishes. Each progress change is followed by
		// flushGraphics so the offscreen buffer is pushed as the percentage climbs from 0 to 100.
		progress = 0;
		flushGraphics();

		if (soundPlayer != null) {
            Sound.stopAll();
        }

		// Mapping: normal mode turns 0 into 0 and 1 into 1, hard mode turns 0 into 2 and 1 into 3.
		// Any other index leaves screenState unchanged.
		if (!hardMode) {
			if (levelIndex == 0) {
                screenState = 0;
            } else if (levelIndex == 1) {
                screenState = 1;
            }
		} else if (levelIndex == 0) {
            screenState = 2;
        } else if (levelIndex == 1) {
            screenState = 3;
        }

		progress = 10;
		flushGraphics();

		menuState = 19;
		choice = 0;
		cursorColumn = -1;
		currentLevel2 = -1;

		panelOffset = 0;
		cursorSide = 0;
		// hasSave keeps the passed firstAscent value.
		hasSave = firstAscent;

		// Zero starts a new game: totals restart from startDir, all eight counters are zeroed, and
		// gameOver is raised only in screen state 0. Any other value keeps the counters and clears
		// gameOver.
		if (firstAscent == 0) {
			// New-game defaults.
			currentLevel = 0;
			difficulty2 = 0;

			if (screenState == 0) {
                gameOver = flagOn;
            }

			bestA = startDir;
			bestB = startDir;
			elapsedBonus = 0L;

			this.counters[0] = this.counters[1] = this.counters[2] = this.counters[3] = 0;
			this.playerCols[0] = this.playerCols[1] = this.playerCols[2] = this.playerCols[3] = 0;

			selectedIndex = 0;
		} else {
			gameOver = 0;
		}

		progress = 20;
		flushGraphics();

		lastAnimTime = System.currentTimeMillis();

		progress = 30;
		flushGraphics();

		// Panel geometry.
		titleRevealCount = 0;
		levelRevealCount = 0;
		slideY = 0;
		panelLeft = 0;
		panelTop = 0;
		slideWidth = 0;
		pageTimer = 0;
		panelHeight = 0;
		// Row width for levelNames: each cell is cellWidth minus arrowWidth wide, with a 2*padding
		// gap on both sides of every cell. With the defaults and 5 names this is 21*5 + 4*6 = 129;
		// scrollOffset uses the same formula for levelNameIds.
		panelTargetOffset = (cellWidth - arrowWidth) * levelNames.length + (padding << 1) * (levelNames.length + 1);
		// One row plus top and bottom padding; 19 + 4 = 23 with the defaults.
		panelOffset2 = cellHeight + (padding << 1);
		scrollOffset = (cellWidth - arrowWidth) * levelNameIds.length + (padding << 1) * (levelNameIds.length + 1);

		// panelY lies below the base row by one row, the padding and one HUD line.
		panelY = panelBaseY + panelOffset2 + (padding << 1) + hudFont.height();
		// pageTimer here holds the width of the widest of row names 26 to 28, plus 6 paddings and
		// 10 pixels; a widest text of 50 gives 72.
		pageTimer = Math.max(hudFont.width(RecordStoreUtil.getRowName(26)), hudFont.width(RecordStoreUtil.getRowName(27)));
		pageTimer = Math.max(pageTimer, hudFont.width(RecordStoreUtil.getRowName(28)));
		pageTimer += padding * 6 + 10;
		// The panel fits three HUD lines plus 16 pixels of padding. It starts 10 pixels past the
		// right edge and sits above panelBaseY by its height plus 8.
		panelHeight = (padding << 3) + hudFont.height() * 3;
		panelLeft = screenWidth + 10;
		panelTop = panelBaseY - panelHeight - (padding << 2);

		actionPending = 0;
		highlightIndex = -1;

		progress = 40;
		flushGraphics();

        // Initial fade colour components: red 0, green 68, blue 136.
        fadeRed = 0;
        fadeGreen = 68;
        fadeBlue = 136;

		// Load the images from the resource path.
		backImage = RecordStoreUtil.loadImage(resourcePath + "ps.png");
		medalsImage = RecordStoreUtil.loadImage(resourcePath + "anteprime.png");

		isoImages = new Image[5];
		isoImages[0] = RecordStoreUtil.loadImage(resourcePath + "iso1.png");
		isoImages[1] = RecordStoreUtil.loadImage(resourcePath + "iso2.png");
		isoImages[2] = RecordStoreUtil.loadImage(resourcePath + "iso3.png");
		isoImages[3] = RecordStoreUtil.loadImage(resourcePath + "iso4.png");
		isoImages[4] = RecordStoreUtil.loadImage(resourcePath + "iso5.png");

		progress = 60;
		flushGraphics();
		frameImage = RecordStoreUtil.loadImage(resourcePath + "ls.png");

		progress = 70;
		flushGraphics();
		cursorImage = RecordStoreUtil.loadImage(resourcePath + "osk.png");

		progress = 90;
		flushGraphics();
		menuState = 19;

        JAmain.Systemgc();

		progress = 100;
		flushGraphics();
		// Loading ends here. phase and progress are cleared and gameState becomes 2 before the
		// fade-in and fade-out are started, in that order.
		phase = 0;
		progress = 0;
		gameState = 2;

		startFadeIn();
		startFadeOut();

		// The final flush happens only if gameState is not 3 after the two fade calls.
		if (gameState != 3) {
            flushGraphics();
        }
    }
}
