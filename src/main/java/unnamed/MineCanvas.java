/*
 * Draws the play screen of a grid-clearing game and runs its per-stage flow. startStage, or
 * startStageWithBonus, resets the stage counters, works out panel geometry from the fonts and
 * loads the stage images. loadLevelLayers then turns stored per-cell bytes into tile ids and
 * tallies, which drawHud2 reads back as counts and a percentage. drawExplosion and drawMenuBar are
 * called once per frame and keep their progress in instance fields between calls: animation ticks
 * for the explosion, and a timer plus stage counter for the end-of-stage summary. Most state is
 * shared through fields, many of them static, rather than passed as arguments.
 */
package unnamed;

import SoldaLin.JAmain;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A GameCanvas that also implements Runnable; the drawing helpers below assume the stage images
 * and fonts were loaded by startStage before they run.
 */
public final class MineCanvas extends GameCanvas implements Runnable {

    /**
     * Default screen size is 240 by 320 pixels; most HUD positions below are fixed pixel offsets
     * within this space.
     */
    private static int screenWidth = 0x00f0;
    private static int screenHeight = 0x0140;
    private byte renderState = MineCanvas.OFF;
    public CanvasTask animator;
    public static Settings soundPlayer = null;
    public static final Random random = new Random();
    /**
     * ON and OFF are byte flags used in place of booleans for most of the byte state fields below.
     */
    public static byte ON = 1;
    public static byte OFF = 0;
    public static JAmain midlet = null;
    public static int tileSize = 40;
    public static int cellSize = 20;
    public static boolean paused = false;
    public static byte defaultDifficulty;
    public byte loadProgress = 0;
    /**
     * drawMenuBar compares this with ==, not as a bit mask, so a value combining two of its tested
     * values matches none of its branches.
     */
    private static int actionFlags;
    private static String resourcePath;
    public static BitmapFont smallFont;
    public static BitmapFont activeCache;
    public static BitmapFont font2;
    public static Font font;
    public byte cursorMode = MineCanvas.OFF;
    public int scrollOffset = 0;
    public byte currentPlayer = 0;
    public byte[] levelFlags = new byte[2];
    public int[][] buttonRects = new int[2][2];
    public int tileIndex;
    public byte helpVisible = MineCanvas.OFF;
    public byte alarmState = MineCanvas.OFF;
    private Vector[] dataRows;
    private byte bonusFlag = MineCanvas.OFF;
    public byte choiceIndex = 0;
    public byte helpShown = MineCanvas.OFF;
    public int cellsOpened;
    private byte highlightIndex = -1;
    private byte lastAction = -1;
    public int elapsed;
    public byte[] levelData = null;
    private static byte START_MODE;
    private static Image bonusIcon;
    private int[] bonusPos = {-1, -1};
    private static MenuScreen currentMap;
    public static byte loadStage;
    public static long elapsedTime;
    public static String helpText;
    private static TextBox dialog;
    private static String pendingMessage;
    private static byte defaultSfx;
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
    public int hitCountA = 0;
    public int hitCountB = 0;
    public byte animDone = MineCanvas.OFF;
    public int ammoCount;
    public int boxHeightAnim = 0;
    public int barX = 0;
    public int panelTop = 0;
    public int panelIndex = 0;
    public int panelHeight = 0;
    public int boxHeight2 = 0;
    public long startTime2 = 0L;
    public byte careerLevel = 0;
    public byte bounceState = MineCanvas.OFF;
    public byte lastDir = -1;
    public Image blankIcon = null;
    public Image boardImage = null;
    public Image[] explosionImages = null;
    public Image bgImage = null;
    public static final String[] characterNames;
    public static final int[] itemIds;
    public Image buttonImage = null;
    public int bgRed;
    public int bgGreen;
    public int bgBlue;
    /**
     * One byte per board cell; loadLevelLayers copies these straight from levelData.
     */
    public byte[][] cellFlags;
    /**
     * Indexed as layers[layer][x][y], with the layer chosen by BASE_LAYER or OVERLAY_LAYER; board
     * cells sit at mapOffsetX and mapOffsetY inside each layer.
     */
    public byte[][][] layers;
    public byte BASE_LAYER = 0;
    public byte OVERLAY_LAYER = 1;
    public int boardWidth;
    public int mapOffsetX;
    public int boardHeight;
    public int mapOffsetY;
    public int mineCount = 0;
    private static final int[][][][] DETECTOR_FRAMES;
    private static Sprite player;
    private byte[] careerKeysA = new byte[4];
    private byte[] careerKeysB = new byte[4];
    private byte dialogShown = MineCanvas.OFF;
    private int careerScoreA = 0;
    private int careerScoreB = 0;
    private byte levelIndex = 0;
    private byte autoStart = MineCanvas.ON;
    private byte bonusKind = 0;
    private long cumulativeTime = 0L;
    public int shakeX = 0;
    public int shakeY = 0;
    /**
     * Two tallies: loadLevelLayers adds to index 0 for cells it marks with tile offset 12, and to
     * index 1 only in the two-player modes.
     */
    public int[] cellCounts = {0, 0};
    public int[] tileIds;
    public Image backdrop;
    public Image clockDigits;
    public Image menuIconB;
    public int digitWidth;
    public int digitHeight;
    public Image explosionImage;
    public int animTick2 = 0;
    public int animFrame = 0;
    /**
     * Strip frame to show on each explosion tick: frames 0 to 2 hold for two ticks each, frame 3
     * for ten, then frames 4 and 5 for four each.
     */
    public int[] explodeFrames = {0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5};
    /**
     * drawExplosion uses this as the frame sequence for the seven-frame strip, with two more
     * entries than explodeFrames.
     */
    public int[] levelColMap = {0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6};
    public int[] activeFrames = null;
    public static int frameCount;
    public int lastFrameIndex = 0;
    /**
     * A value of -1 tells drawMenuBar to start its one-second timer from the current time.
     */
    public long deadlineTime = 0L;
    /**
     * Step of the end-of-stage summary: 0 shows time and total, 1 adds the counting bonus, 2 and
     * above add the two-entry menu.
     */
    public byte introStage = 0;
    public byte choice = MineCanvas.OFF;
    public int pendingBonus = 0;
    public int displayedCoins = 0;
    public byte resultSelection = 0;
    public byte arrowState = MineCanvas.ON;
    public byte fadePhase = -1;
    /**
     * drawExplosion uses half of this, minus 24, as the offset: (20 >> 1) - 24 = -14 pixels on
     * both axes.
     */
    public short explosionOffset = 20;

    /**
     * Draws the bottom HUD over the backdrop: a clock and one count in modes 0 and 1, or both
     * players' counts in modes 2 and 3, then the mine count, the cleared percentage and the two
     * corner labels. It does nothing until a backdrop image exists.
     */
    private void drawHud2(Graphics g) {
        if (backdrop == null) {
            return;
        }
        int total;
        int seconds = (total = elapsedSeconds(3, 0)) % 60;
        int minutes = total / 60;
        int percent3 = 169;
        int percent2 = 32;
        // With autoStart OFF, the percentage moves 35 px left (x 169 becomes 134) and the mine
        // count sits one pixel higher (32 becomes 33 px from the bottom).
        if (autoStart == OFF) {
            percent3 -= 35;
            percent2++;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        // Wider screens place the backdrop at the top-right corner; otherwise it is aligned to the
        // bottom-left, since anchor 20 is TOP|LEFT.
        if (screenWidth > 240) {
            g.drawImage(backdrop, screenWidth - backdrop.getWidth(), 0, 0);
        } else {
            g.drawImage(backdrop, 0, screenHeight - backdrop.getHeight(), 20);
        }
        if (gameMode <= 1 && clockDigits != null) {
            // minutes, colon and seconds are cut out of a strip of digit glyphs
            if (seconds >= 0 || cursorMode == MineCanvas.ON) {
                // Each glyph is shown by clipping to a one-digit window and shifting the whole
                // strip left by digit times digitWidth. With digitWidth 12 and minutes 7, the
                // units window sits at x 20 and the strip starts at 8 - 84 + 12 = -64, so glyph 7
                // lands exactly in the window.
                g.setClip(8, screenHeight - clockDigits.getHeight() - 22, digitWidth, digitHeight);
                g.drawImage(clockDigits, 8 - (minutes / 10) * digitWidth, screenHeight - clockDigits.getHeight() - 22, 20);
                g.setClip(8 + digitWidth, screenHeight - clockDigits.getHeight() - 22, digitWidth, digitHeight);
                g.drawImage(clockDigits, 8 - (minutes % 10) * digitWidth + digitWidth, screenHeight - clockDigits.getHeight() - 22, 20);
            }

            // The separator is slot 10 of the strip, drawn three quarters of a digit after the
            // minutes. With digitWidth 12, it is at x 29 and the seconds start at 38 and 50.
            if (seconds >= 0 && cursorMode == ON || seconds <= 0) {
                g.setClip(8 + digitWidth + (digitWidth / 4) * 3, screenHeight - clockDigits.getHeight() - 22, digitWidth, digitHeight);
                g.drawImage(clockDigits, 8 - 10 * digitWidth + digitWidth + (digitWidth / 4) * 3, screenHeight - clockDigits.getHeight() - 22, 20);
            }

            if (seconds >= 0) {
                g.setClip(8 + 2 * digitWidth + (digitWidth >> 1), screenHeight - clockDigits.getHeight() - 22, digitWidth, digitHeight);
                g.drawImage(clockDigits, 8 - (seconds / 10) * digitWidth + 2 * digitWidth + (digitWidth >> 1), screenHeight - clockDigits.getHeight() - 22, 20);
                g.setClip(8 + 3 * digitWidth + (digitWidth >> 1), screenHeight - clockDigits.getHeight() - 22, digitWidth, digitHeight);
                g.drawImage(clockDigits, 8 - (seconds % 10) * digitWidth + 3 * digitWidth + (digitWidth >> 1), screenHeight - clockDigits.getHeight() - 22, 20);
            } else if (cursorMode == ON) {
                // With a negative seconds value and cursorMode ON, the strip is not shifted, so
                // both seconds windows show its first glyph.
                g.setClip(8 + 2 * digitWidth + (digitWidth >> 1), screenHeight - clockDigits.getHeight() - 22, digitWidth, digitHeight);
                g.drawImage(clockDigits, 8 + 2 * digitWidth + (digitWidth >> 1), screenHeight - clockDigits.getHeight() - 22, 20);
                g.setClip(8 + 3 * digitWidth + (digitWidth >> 1), screenHeight - clockDigits.getHeight() - 22, digitWidth, digitHeight);
                g.drawImage(clockDigits, 8 + 3 * digitWidth + (digitWidth >> 1), screenHeight - clockDigits.getHeight() - 22, 20);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // Single-player modes show only the current player's tally.
            String ms = formatNumber(String.valueOf(cellCounts[currentPlayer]), 2);
            font2.drawString(g, ms, 73, screenHeight - font2.lineHeight - 16);
        } else {
            // Two-player modes stack both tallies, 16 px apart above the bottom edge.
            String ms = formatNumber(String.valueOf(cellCounts[0]), 2);
            font2.drawString(g, ms, 21, screenHeight - 16 * 2 - font2.lineHeight);
            ms = formatNumber(String.valueOf(cellCounts[1]), 2);
            font2.drawString(g, ms, 21, screenHeight - 16 - font2.lineHeight);
            // menuIconB is cut into three equal columns, picked by levelFlags of the current
            // player; for a 48 px wide image and flag 2, the source x is 32.
            g.drawRegion(menuIconB, menuIconB.getWidth() / 3 * levelFlags[currentPlayer], 0, menuIconB.getWidth() / 3, menuIconB.getHeight(), 0, 54, screenHeight - 16 - menuIconB.getHeight(), 0);
        }
        String ms = formatNumber(String.valueOf(mineCount), 2);
        font2.drawString(g, ms, 213, screenHeight - percent2);
        int perc;
        // Integer percentage of all cells that are opened or counted in either tally. For example,
        // 30 opened plus 2 and 1 on a 9 by 9 board gives 3300 / 81 = 40.
        ms = formatNumber(String.valueOf(perc = 100 * (cellsOpened + cellCounts[0] + cellCounts[1]) / (boardWidth * boardHeight)), 2);
        font2.drawString(g, new StringBuffer().append(ms).append("%").toString(), percent3, screenHeight - font2.lineHeight - 16);
        // Corner labels are drawn only while no message or dialog is pending. The left label sits
        // at x 4, and the right one is aligned to end 4 px from the right edge.
        if (pendingMessage == null && dialog == null) {
            // The branches are checked in order, so choiceIndex ON takes priority over
            // dialogShown, and both take priority over the help and alarm combinations.
            if (choiceIndex == ON) {
                if (bonusFlag == MineCanvas.OFF) {
                    activeCache.drawString(g, Resources.getString(176).toUpperCase(), 4,
                            screenHeight - activeCache.lineHeight + 1);
                    activeCache.drawString(g, Resources.getString(71).toUpperCase(),
                            screenWidth - activeCache.stringWidth(Resources.getString(71).toUpperCase()) - 4,
                            screenHeight - activeCache.lineHeight + 1);
                } else if (currentMap.menuMode == 3) {
                    // In menu mode 3, the labels are drawn in their stored case rather than
                    // upper-cased.
                    activeCache.drawString(g, Resources.getString(33), 4, screenHeight - activeCache.lineHeight + 1);
                    activeCache.drawString(g, Resources.getString(34),
                            screenWidth - activeCache.stringWidth(Resources.getString(34)) - 4,
                            screenHeight - activeCache.lineHeight + 1);
                } else {
                    activeCache.drawString(g, Resources.getString(33).toUpperCase(), 4,
                            screenHeight - activeCache.lineHeight + 1);
                    activeCache.drawString(g, Resources.getString(34).toUpperCase(),
                            screenWidth - activeCache.stringWidth(Resources.getString(34).toUpperCase()) - 4,
                            screenHeight - activeCache.lineHeight + 1);
                }
            } else if (dialogShown == ON) {
                activeCache.drawString(g, Resources.getString(15).toUpperCase(),
                        screenWidth - activeCache.stringWidth(Resources.getString(15).toUpperCase()) - 4,
                        screenHeight - activeCache.lineHeight + 1);
            } else if (helpShown == MineCanvas.OFF && alarmState == MineCanvas.OFF) {
                activeCache.drawString(g, Resources.getString(176).toUpperCase(), 4,
                        screenHeight - activeCache.lineHeight + 1);
                activeCache.drawString(g, Resources.getString(178).toUpperCase(),
                        screenWidth - activeCache.stringWidth(Resources.getString(178).toUpperCase()) - 4,
                        screenHeight - activeCache.lineHeight + 1);
            } else if (helpShown == MineCanvas.OFF && alarmState >= MineCanvas.ON) {
                activeCache.drawString(g, Resources.getString(177).toUpperCase(), 4,
                        screenHeight - activeCache.lineHeight + 1);
                activeCache.drawString(g, Resources.getString(15).toUpperCase(),
                        screenWidth - activeCache.stringWidth(Resources.getString(15).toUpperCase()) - 4,
                        screenHeight - activeCache.lineHeight + 1);
            } else {
                activeCache.drawString(g, Resources.getString(70).toUpperCase(), 4,
                        screenHeight - activeCache.lineHeight + 1);
                activeCache.drawString(g, Resources.getString(8).toUpperCase(),
                        screenWidth - activeCache.stringWidth(Resources.getString(8).toUpperCase()) - 4,
                        screenHeight - activeCache.lineHeight + 1);
            }
        }
        // The selection overlay is drawn last so that it sits above the HUD.
        if (helpVisible == MineCanvas.ON) {
            drawSelection(g);
        }
    }

    /**
     * Draws one frame of the explosion animation; returns true once the animation has finished.
     */
    private boolean drawExplosion(Graphics g, int x, int y) {

        // A zero frame index marks the start of a run, so fadePhase is reset then.
        if (animFrame == 0) {
            fadePhase = 0;
        }

        // The strip is loaded on the first call of a run and kept while explosionImage is
        // non-null. autoStart picks between the six-frame strip with explodeFrames and the
        // seven-frame strip with levelColMap. Sound and a 600 ms vibration are triggered here, so
        // they happen once per load.
        if (explosionImage == null && autoStart == ON) {
            explosionImage = Resources.loadImage(new StringBuffer().append(resourcePath).append("explo.png").toString());
            activeFrames = explodeFrames;
            frameCount = 6;
            lastFrameIndex = activeFrames.length - 1;
            if (soundPlayer != null && MenuScreen.vibrateOn == 1) {
                soundPlayer.playSound(0);
            }

            if (defaultDifficulty == ON) {
                JAmain.vibrate(600);
            }
        } else if (explosionImage == null && autoStart == OFF) {
            explosionImage = Resources.loadImage(new StringBuffer().append(resourcePath).append("mineexplosion.png").toString());
            activeFrames = levelColMap;
            frameCount = 7;
            lastFrameIndex = activeFrames.length - 1;
            if (defaultDifficulty == ON) {
                JAmain.vibrate(600);
            }
            JAmain.Systemgc();
            if (soundPlayer != null && MenuScreen.vibrateOn == 1) {
                soundPlayer.playSound(0);
            }
        }

        // Frames lie side by side in one row, so each is the image width divided by frameCount and
        // the full image height.
        int frameW = explosionImage.getWidth() / frameCount;
        int frameH = explosionImage.getHeight();

        animTick2++;
        if (autoStart == ON) {
            // The shake offset is a random remainder whose divisor shrinks as the animation ends.
            // With explodeFrames, tick 4 allows -19 to 19 and the last tick, 23, divides by -1 and
            // gives 0.
            shakeX = random.nextInt() % (animTick2 - 24);
            shakeY = random.nextInt() % (animTick2 - 24);
        } else {
            shakeX = random.nextInt() % (animTick2 - 26);
            shakeY = random.nextInt() % (animTick2 - 26);
        }

        if (autoStart == ON) {
            // The frame is centred on a tileSize wide cell; for a 60 px frame and tileSize 40, it
            // starts 10 px left of x.
            g.drawRegion(explosionImage, activeFrames[animFrame] * frameW, 0,
                    frameW, frameH, 0, x - (frameW - tileSize) / 2,
                    y - (frameH - cellSize) - cellSize / 2, 0);
        } else {
            // In this branch the frame is placed at a fixed offset from x and y instead of being
            // centred on the cell.
            g.drawRegion(explosionImage, activeFrames[animFrame] * frameW, 0,
                    frameW, frameH, 0, x + (explosionOffset >> 1) - 24,
                    y + (explosionOffset >> 1) - 24, 0);
        }

        animFrame++;
        // animTick2 and animFrame rise together once per call. With explodeFrames, lastFrameIndex
        // is 23, so the 23rd call draws entry 22, resets both counters and returns true.
        if (animTick2 >= lastFrameIndex) {
            animTick2 = 0;
            animFrame = 0;
            return true;
        }
        return false;
    }

    /**
     * Draws the end-of-stage summary for the single-player modes and handles its menu keys.
     */
    private void drawMenuBar(Graphics g) {

        // Only modes 0 and 1 draw anything. Mode 0 runs the full summary and returns early, while
        // mode 1 shows just a centred time line.
        if (gameMode <= 1) {
            String s;
            // These two statics are cleared on every call while the summary is showing.
            elapsedTime = -1L;
            helpText = null;

            if (deadlineTime == -1L) {
                deadlineTime = System.currentTimeMillis();
            }

            int total;
            int seconds = (total = elapsedSeconds(3, 0)) % 60;
            int minutes = total / 60;
            if (gameMode == 0) {
                drawCoinRow(g);

                int percent1 = 2;
                int rowOffset = 0;

                // From step 2 on, the bonus is pinned to its final value so that a skipped
                // count-up still commits the full amount.
                if (introStage > 1) {
                    pendingBonus = displayedCoins;
                }

                if (introStage >= 2) {
                    MenuScreen.drawLeftLabel(g, Resources.getString(75));
                } else {
                    MenuScreen.drawLeftLabel(g, Resources.getString(96));
                }
                long time = System.currentTimeMillis();

                // Each second with choice OFF moves to the next step and sets choice ON. Leaving
                // step 1 with a nonzero bonus plays sound 6.
                if (choice == OFF && (time - deadlineTime) >= 1000L) {
                    if (introStage == 1 && pendingBonus != 0) {
                        soundPlayer.playSound(6);
                    }

                    introStage++;
                    choice = ON;
                    deadlineTime = time;
                    resultSelection = 0;
                }

                // A value of 256 or 512 acts as confirm: it commits on the menu step and speeds up
                // the earlier steps.
                if (actionFlags == 256 || actionFlags == 512) {
                    // Confirming on the menu adds the bonus to careerScoreA and the stage's
                    // seconds to cumulativeTime before acting on the choice.
                    if (introStage >= 2) {
                        soundPlayer.playSound(2);
                        careerScoreA += pendingBonus;
                        cumulativeTime += (long) total;
                        // Entry 1 copies the A score and the four A keys into the B copies, then
                        // releases resources.
                        if (resultSelection == 1) {
                            careerScoreB = careerScoreA;
                            int k = 0;
                            for (k = 0; k < 4; k++) {
                                careerKeysB[k] = careerKeysA[k];
                            }
                            clearResources();
                            return;
                        }
                        // Entry 0 fades out and starts the game again.
                        if (resultSelection == 0) {
                            startFadeOut();
                            restartGame();
                            return;
                        }
                    } else {
                        // A confirm during the count-up jumps straight to the final bonus.
                        // Otherwise it moves to the next step at once, without waiting for the
                        // timer.
                        if (choice == ON) {
                            if (introStage >= 1) {
                                pendingBonus = displayedCoins;
                            }

                            choice = OFF;
                            deadlineTime = System.currentTimeMillis();
                        } else {
                            if (introStage == 1 && pendingBonus != 0) {
                                soundPlayer.playSound(6);
                            }

                            introStage++;
                            resultSelection = 0;
                            deadlineTime = time;
                        }
                    }
                } else if (actionFlags == 64 && introStage >= 2 && resultSelection < 1) {
                    // A value of 64 moves down and 2 moves up, and the selection stays within 0
                    // and 1.
                    resultSelection = (byte) (resultSelection + 1);
                } else if (actionFlags == 2 && introStage >= 2 && resultSelection > 0) {
                    resultSelection = (byte) (resultSelection - 1);
                }

                String ms;

                // The time is right-aligned on the first row, and the running total (score plus
                // bonus) is on the fourth row, at y = 2 + 3 * (lineHeight + 1).
                if (introStage >= 0) {
                    ms = Resources.getString(99);
                    smallFont.drawString(g, ms, 4, 2);
                    ms = new StringBuffer().append(formatNumber(String.valueOf(minutes), 2)).append(":").append(formatNumber(String.valueOf(seconds), 2)).toString();
                    smallFont.drawString(g, ms, screenWidth - 4 - smallFont.stringWidth(ms), 2);
                    int totalY = 2 + 3 * (smallFont.lineHeight + 1);
                    smallFont.drawString(g, Resources.getString(104), 4, totalY);
                    smallFont.drawString(g, new StringBuffer().append("").append(careerScoreA + pendingBonus).toString(), screenWidth - 4 - smallFont.stringWidth(new StringBuffer().append("").append(careerScoreA + pendingBonus).toString()), totalY);
                }

                if (introStage >= 1) {
                    // The bonus line is the second row, directly under the time.
                    percent1 = 2 + (1 + smallFont.lineHeight);
                    smallFont.drawString(g, Resources.getString(105), 4, percent1);
                    smallFont.drawString(g, new StringBuffer().append("").append(pendingBonus).toString(), screenWidth - 4 - smallFont.stringWidth(new StringBuffer().append("").append(pendingBonus).toString()), percent1);

                    // count the bonus up until it reaches its final value
                    if (introStage == 1 && choice == ON) {
                        // The bonus rises by 9 per frame and is then clamped. For example, from 0
                        // with displayedCoins 40, it shows 9, 18, 27, 36 and then 40, after which
                        // the one-second timer starts again.
                        pendingBonus += 9;
                        if (pendingBonus >= displayedCoins) {
                            pendingBonus = displayedCoins;
                            choice = OFF;
                            deadlineTime = System.currentTimeMillis();
                        }
                    }
                }

                if (introStage >= 2) {
                    BitmapFont f = font2;
                    // The menu starts 40 px plus two text rows below the bonus line; percent1 has
                    // already been set here because step 1 code ran above.
                    int y = percent1 + (40 + smallFont.lineHeight * 2);
                    currentMap.drawPanelTab(g, true);
                    currentMap.animatePanels();
                    for (int i = 0; i < 2; i++) {
                        ms = Resources.getString(55 + i);
                        if (resultSelection == i) {
                            // The selected row's y position and its width plus 5 are passed to
                            // currentMap, which draws the highlight.
                            currentMap.targetSlideY = y;
                            currentMap.targetWidth = f.stringWidth(ms) + 5;
                        }
                        // Subtraction binds tighter than the shift, so this is (screenWidth -
                        // width) / 2, which centres the entry.
                        f.drawString(g, ms, screenWidth - f.stringWidth(ms) >> 1, y);
                        y += 1 + f.lineHeight;
                    }
                }
                return;
            } else {
                // Mode 1 joins the label and the time into one string and centres it about a
                // quarter of the way down the screen.
                s = new StringBuffer().append(Resources.getString(99)).append(formatNumber(String.valueOf(minutes), 2)).append(":").append(formatNumber(String.valueOf(seconds), 2)).toString();
            }

            // smallFont is preferred; without it, the system font is used in white when cursorMode
            // is ON and black otherwise.
            if (smallFont != null) {
                int percent = smallFont.stringWidth(s) >> 1;
                smallFont.drawString(g, s, (screenWidth >> 1) - percent, (screenHeight >> 2) - smallFont.lineHeight - 5);
            } else {
                int percent = font.stringWidth(s) >> 1;
                g.setFont(font);
                if (cursorMode == ON) {
                    g.setColor(16777215);
                } else {
                    g.setColor(0);
                }
                g.drawString(s, (screenWidth >> 1) - percent, (screenHeight >> 2) - font.getHeight() - 5, 0);
            }
        }
    }

    /**
     * Fills the board layers from the stored level data, or builds a new board when there is none.
     */
    private void loadLevelLayers() {
        int idx;

        // With no stored data, building the board is left to moveCursor with the board size.
        if (levelData == null) {
            moveCursor(boardWidth, boardHeight);
        } else {
            idx = 0;

            // Bytes are read in order, with the inner index changing fastest, so levelData needs
            // at least as many bytes as cellFlags has cells. The counters are added to, not reset,
            // so any earlier values remain.
            for (int i = 0; i < cellFlags.length; i++) {
                for (int j = 0; j < cellFlags[0].length; j++) {
                    cellFlags[i][j] = levelData[idx++];

                    // A cell with flag 128 gets base tile offset 8 and counts as opened; any other
                    // cell gets offset 11.
                    if (hasFlag(cellFlags[i][j], 128)) {
                        layers[BASE_LAYER][i + mapOffsetX][j + mapOffsetY] = (byte) (tileIds[tileIndex] + 8);
                        cellsOpened++;
                    } else {
                        layers[BASE_LAYER][i + mapOffsetX][j + mapOffsetY] = (byte) (tileIds[tileIndex] + 11);
                    }

                    // A nonzero low nibble n selects overlay offset n - 1; for example, 3 gives
                    // tileIds[tileIndex] + 2.
                    if (lowNibble(cellFlags[i][j]) > 0) {
                        layers[OVERLAY_LAYER][i + mapOffsetX][j + mapOffsetY] = (byte) (tileIds[tileIndex] + lowNibble(cellFlags[i][j]) - 1);
                    }

                    // These overlays are written after the numbered one, so flag 64 overrides flag
                    // 32 and both override the number.
                    if (hasFlag(cellFlags[i][j], 32)) {
                        layers[OVERLAY_LAYER][i + mapOffsetX][j + mapOffsetY] = (byte) (tileIds[tileIndex] + 12);
                        cellCounts[0]++;
                    }

                    // Flag 64 is counted only in the two-player modes; in modes 0 and 1 it just
                    // shows overlay offset 16.
                    if (hasFlag(cellFlags[i][j], 64)) {
                        if (gameMode <= 1) {
                            layers[OVERLAY_LAYER][i + mapOffsetX][j + mapOffsetY] = (byte) (tileIds[tileIndex] + 16);
                        } else {
                            layers[OVERLAY_LAYER][i + mapOffsetX][j + mapOffsetY] = (byte) (tileIds[tileIndex] + 13);
                            cellCounts[1]++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a stage and remembers the bonus variant, loading the bonus icon on first use.
     */
    public final void startStageWithBonus(byte who, boolean dir, byte careerLevel, byte bonusVariant) {
        // startStage is called first because, at career level OFF, it resets bonusKind to 0;
        // setting the variant afterwards keeps it.
        startStage(who, dir, careerLevel);
        bonusKind = bonusVariant;
        // The icon is static and loaded only when it is still null, so it is shared by all later
        // stages.
        if (bonusIcon == null) {
            bonusIcon = Resources.loadImage(new StringBuffer().append(resourcePath).append("bonus_ico.png").toString());
        }
    }

    /**
     * Initializes a new stage; a careerLvl of OFF also resets the career totals.
     */
    public final void startStage(byte who, boolean dir, byte careerLvl) {
        // renderState stays ON for the whole load and is set back to OFF at the end.
        renderState = ON;
        loadProgress = 0;
        if (loadStage != 3) {
            flushGraphics();
        }

        if (soundPlayer != null) {
            soundPlayer.stopSound();
        }

        // dir false maps who 0 and 1 to modes 0 and 1, and dir true maps them to modes 2 and 3.
        // Any other who leaves gameMode unchanged.
        if (dir != true) {
            if (who == 0) {
                gameMode = 0;
            } else if (who == 1) {
                gameMode = 1;
            }
        } else if (who == 0) {
            gameMode = 2;
        } else if (who == 1) {
            gameMode = 3;
        }

        groundRow = 19;

        scrollX = 0;
        lastDir = -1;
        lastAction = -1;
        scrollY = 0;
        bounceState = OFF;
        careerLevel = careerLvl;

        // Career level OFF starts a new career: the bonus, level, scores, time, both key sets and
        // the current player are reset.
        if (careerLvl == OFF) {
            bonusKind = 0;
            levelIndex = 0;

            if (gameMode == 0) {
                // For a new career in modes 1 to 3, defaultSfx keeps its previous value.
                defaultSfx = ON;
            }

            careerScoreA = START_MODE;
            careerScoreB = START_MODE;
            cumulativeTime = 0L;

            careerKeysA[3] = careerKeysA[2] = careerKeysA[1] = careerKeysA[0] = 0;
            careerKeysB[3] = careerKeysB[2] = careerKeysB[1] = careerKeysB[0] = 0;
            currentPlayer = 0;
        } else {
            // Any later career level sets defaultSfx OFF.
            defaultSfx = OFF;
        }

        startTime2 = System.currentTimeMillis();
        hitCountA = 0;
        hitCountB = 0;
        boxHeightAnim = 0;
        barX = 0;
        panelTop = 0;
        panelIndex = 0;
        delayTicks = 0;
        panelHeight = 0;

        // Each box is boxSize - boxOffsetY = 21 px wide, with 2 * padding between and around
        // boxes. For three names, that gives 63 + 4 * 4 = 79 px.
        gridWidth = (boxSize - boxOffsetY) * characterNames.length + padding * 2 * (characterNames.length + 1);
        boxHeight2 = boxHeight + padding * 2;
        clipWidth = (boxSize - boxOffsetY) * itemIds.length + padding * 2 * (itemIds.length + 1);
        // With the defaults, this is 135 + 23 + 4 + lineHeight + 10 = 172 + lineHeight.
        ammoCount = panelY + boxHeight2 + padding * 2 + activeCache.lineHeight + 10;
        // The width of the widest of three strings, plus padding * 6 + 10 = 22 px.
        delayTicks = Math.max(activeCache.stringWidth(Resources.getString(26)), activeCache.stringWidth(Resources.getString(27)));
        delayTicks = Math.max(delayTicks, activeCache.stringWidth(Resources.getString(28)));
        delayTicks += padding * 6 + 10;
        // Three text rows plus 16 px of padding; panelTop is then 135 - panelHeight - 8 = 111 - 3
        // * lineHeight.
        panelHeight = padding * 8 + activeCache.lineHeight * 3;
        // The bar starts 10 px past the right edge, at 250 on a 240 px screen.
        barX = screenWidth + 10;
        panelTop = panelY - panelHeight - padding * 4;
        animDone = OFF;
        highlightIndex = -1;

        bgRed = 0;
        bgGreen = 68;
        bgBlue = 136;

        blankIcon = Resources.loadImage(new StringBuffer().append(resourcePath).append("ps.png").toString());
        boardImage = Resources.loadImage(new StringBuffer().append(resourcePath).append("anteprime.png").toString());
        explosionImages = new Image[5];
        explosionImages[0] = Resources.loadImage(new StringBuffer().append(resourcePath).append("iso1.png").toString());
        explosionImages[1] = Resources.loadImage(new StringBuffer().append(resourcePath).append("iso2.png").toString());
        explosionImages[2] = Resources.loadImage(new StringBuffer().append(resourcePath).append("iso3.png").toString());
        explosionImages[3] = Resources.loadImage(new StringBuffer().append(resourcePath).append("iso4.png").toString());
        explosionImages[4] = Resources.loadImage(new StringBuffer().append(resourcePath).append("iso5.png").toString());

        // The sprite is loaded before frames are assigned to player, which happens right after.
        loadSprite((byte) 0);
        player.setFrames(DETECTOR_FRAMES[0][1][0]);
        player.frame = 0;
        arrowState = 0;

        bgImage = Resources.loadImage(new StringBuffer().append(resourcePath).append("ls.png").toString());
        buttonImage = Resources.loadImage(new StringBuffer().append(resourcePath).append("osk.png").toString());

        groundRow = 19;

        JAmain.Systemgc();
        // The loading flags are cleared and loadStage is set to 2 before the fade-out and fade-in
        // are started.
        animator = null;
        renderState = OFF;
        loadProgress = 0;
        loadStage = 2;
        startFadeOut();
        startFadeIn();
        if (loadStage != 3) {
            flushGraphics();
        }
    }
}
