/*
 * Runs one game screen on a MIDP GameCanvas. It loads per-mode images while stepping a load
 * percentage, and decodes stored per-cell flag bytes into tile layers. It plays one of two
 * explosion animations, draws an end-of-round timer, score and bonus summary with a two-option
 * choice, and paints item rows with a tab marker. Work is shared through instance and static
 * fields: setMode fills mode2, layout values and images, then hands over to holdState and
 * advanceState. drawExplosion and drawTimer keep their progress in fields, so they advance one
 * step each time they are called, once per frame.
 */
package unnamed;

import SoldaLin.JAmain;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameMidlet extends GameCanvas implements Runnable
{
    private int bonusVel[] = {0, 0};
    /**
     * Static fields are initialised before instance fields, so flagOff already holds 0 when this
     * initialiser runs; setMode sets busy to flagOn while it loads and back to flagOff at the end.
     */
    private byte busy = flagOff;

    /**
     * The byte pair used as booleans everywhere; they are not final, so every comparison against
     * them assumes they stay 1 and 0.
     */
    public static byte flagOn = 1, flagOff = 0;
    public static JAmain midlet = null;
    private static Graphics graphics = null;

    /**
     * Used for centring and right alignment, e.g. drawTimer places right-aligned text at
     * screenWidth - 4 - textWidth.
     */
    private static int screenWidth = 176;
    private static int screenHeight = 208;

    public static final Random random = new Random();
    public static SoundController soundManager = null;

    public static int tileSize = 40, tileSize2 = 24,
            gridMargin = 20;
    /**
     * Computed once per instance from the static values at that moment: 24 - 20 = 4 with the
     * defaults.
     */
    public int cellHeight = tileSize2 - gridMargin;

    public int stepCount;
    public static byte levelId;

    /**
     * One byte per cell in row-major order, read by decodeLevel; null makes decodeLevel call
     * placeMines instead.
     */
    public byte[] levelData = null;
    /**
     * setMode raises this in steps from 0 to 100 and flushes after each step, then sets it back to
     * 0 when loading ends.
     */
    public byte loadProgress = 0;

    private static byte baseScore;

    private static int keyPressed;

    private static String resourcePath;

    public static TextFont font, bodyFont, textRenderer;
    public static Font font2;

    public byte blinkPhase = flagOff;
    public byte currentSlot = 0;

    private LevelLoader loader;
    private static Sprite auxSprite;

    private static Image backgroundImage3, backgroundImage4;
    public byte animating = flagOff, currentIndex = -1;

    private static MenuScreen gameSettings;

    public static byte phase;

    public static long lastTapTime;
    public static String messageKey;

    private static ScrollPanel dialog;
    private static byte introDone;
    public Image explosionImage, itemSprite, cursorImage;
    public Image backgroundImage2 = null;
    public Image[] frameImages = null;
    public Image menuBackground = null;

    /**
     * mode2 stays -1 until setMode sets it: 0 or 1 for a fresh start, 2 or 3 when savedState is
     * true; drawTimer draws only when mode2 is 1 or less.
     */
    public byte hasSave = 0, mode2 = -1, pendingAction = flagOff;
    public byte lastAction = -1;
    private byte lastRow = -1;
    private byte lastCol = -1;
    public byte focusIndex = 19;
    public int optionIndex = 0, cursorRow2, offsetX3 = 0, baseY = 120, listWidth = 0, listHeight = 0, menuWidth = 0, itemWidth = 28, iconHeight = 19,
            itemGap = 2, cursorSize = 7, jitterX, jitterY, dragX = 0, dragY = 0, delayMs = 1500;
    public byte dirty = flagOff, stage, roundState;
    public int listX = 0, highlightX = 0, highlightY = 0, panelX = 0, highlightHeight = 0, footerHeight = 0, listY, levelIndex2;
    public long lastTickTime = 0L;
    public int fadeRed, fadeGreen, fadeBlue;
    /**
     * Per-cell flag bytes; decodeLevel tests bits 128, 64 and 32 and the lowNibble value of each
     * entry.
     */
    public byte[][] cellFlags;
    /**
     * Indexed as [layer][row + originX][col + originZ]; layerIndex selects the base tiles and
     * overlayLayer the marks drawn over them.
     */
    public byte[][][] layers;
    public byte layerIndex = 0, overlayLayer = 0;
    public int gridWidth;
    public int originX;
    public int gridHeight;
    public int originZ;
    public int[] flagCounts;
    public int[] tileOffsets;
    /**
     * Explosion counters: frameTick counts calls, frameIndex selects the entry of currentFrames,
     * and frameLast is the tick at which the animation ends.
     */
    public int frameTick, frameIndex, frameLast;
    public static int frameCols;
    public int[] explodeFrames, mineFrames, currentFrames;
    /**
     * Each entry holds x, y, width and height of a region in explosionImage, used only by the
     * armed explosion.
     */
    public short[][] frameRegions;
    public long lastInputTime;

    /**
     * Four bytes each; setMode zeroes both on a fresh start, and choosing the second summary
     * option copies careerA into careerB.
     */
    private byte[] careerA;
    private byte[] careerB;
    private int currentScore;
    private int moveOrigin;
    private long careerPoints;
    /**
     * armedFlag chooses which explosion sheet and frame table drawExplosion uses.
     */
    private byte bonusType, armedFlag, bonusType2;
    public boolean needsRedraw;
    /**
     * During stage 1 of the summary, bonusPoints climbs toward bonusTarget by 9 per frame.
     */
    public int bonusPoints, bonusTarget;
    public byte selection;
    public ScrollPanel dialogLayer;
    public Image overlayImage = null, cachedImage;
    public short moveStep;

    public static final String[] levelNames;
    public static final int[] itemIds;

    /**
     * Draws one explosion frame per call and returns true once the sequence is finished. The sheet
     * loads on the first call only: explosionImage stays non-null after a reset, so later calls
     * skip loading. With a 10-entry frame table, frameLast is 9; calls draw entries 0 to 8, and
     * the ninth call returns true and sets both counters back to 0.
     */
    private boolean drawExplosion(Graphics g, int x, int y)
    {
        // Before loading the large sheet, the armed path drops references to the loader, the
        // sprite, dialogs and background images so that memory can be reclaimed.
        if (explosionImage == null && armedFlag == flagOn)
        {
            if (loader != null)
            {
                loader.clearBoard();
                loader = null;
            }
            if (auxSprite != null)
            {
                // auxSprite is given a 1x1 image before the reference is dropped, so it no longer
                // holds its old image.
                Image img = Image.createImage(1, 1);
                auxSprite.setImage(img, 1, 1);
                auxSprite = null;
            }

            if (mode2 != 0)
            {
                backgroundImage4 = null;
                cachedImage = null;
            }
            MenuScreen.splashImage = null;
            MenuScreen.backgroundImage = null;

            animating = flagOff;
            cachedImage = null;
            backgroundImage3 = null;
            if (dialog!=null)
            	dialog.reset();
            dialog = null;
            if (dialogLayer!=null)
            	dialogLayer.reset();
            dialogLayer = null;

            // After the references are released and JAmain.Systemgc is called, the thread waits
            // 200 ms before loading; an interrupt only ends the wait early.
            JAmain.Systemgc();
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException error)
            {
            }

            explosionImage = StorageUtil.loadImage(resourcePath + "explo.png");
            currentFrames = explodeFrames;
            frameCols = 6;
            frameLast = currentFrames.length - 1;

            if (soundManager != null)
            {
                // The explosion sound plays only when MenuScreen.nextMode is 1, and vibration
                // happens only when levelId equals flagOn.
                if (MenuScreen.nextMode == 1)
                {
                    soundManager.playSound(0);
                }
            }

            if (levelId == flagOn)
            {
            	JAmain.vibrate(600);
            }
        }
        else if (explosionImage == null && armedFlag == flagOff)
        {
            explosionImage = StorageUtil.loadImage(resourcePath + "mineexplosion.png");
            currentFrames = mineFrames;
            frameCols = 7;
            frameLast = currentFrames.length - 1;
            if (levelId == flagOn)
            {
            	JAmain.vibrate(600);
            }
            JAmain.Systemgc();
            if (soundManager != null)
            {
                if (MenuScreen.nextMode == 1)
                {
                    soundManager.playSound(0);
                }
            }
        }

        // Width of one column of the sheet: 6 columns for the armed sheet and 7 for the mine
        // sheet, so a 420-pixel-wide mine sheet gives 60-pixel frames.
        int frameWidth = explosionImage.getWidth() / frameCols;
        int frameHeight = explosionImage.getHeight();

        frameTick++;
        if (armedFlag == flagOn)
        {
            // Java's remainder takes the sign of the dividend, so the jitter can be negative; with
            // frameTick 4 the divisor is -20, which gives values from -19 to 19.
            jitterX = random.nextInt() % (frameTick - 24);
            jitterY = random.nextInt() % (frameTick - 24);
        }
        else
        {
            jitterX = random.nextInt() % (frameTick - 26);
            jitterY = random.nextInt() % (frameTick - 26);
        }

        if (armedFlag == flagOn)
        {
            // The region is centred horizontally on the tile and its bottom is aligned to the
            // cell; e.g. a 60-pixel-wide region with tileSize 40 is drawn at x - 10.
            short[] frameData = frameRegions[currentFrames[frameIndex]];
            g.drawRegion(explosionImage, frameData[0], frameData[1], frameData[2], frameData[3],
                    0, x - ((frameData[2] - tileSize) / 2),
                    y - ((frameData[3] - gridMargin)) - gridMargin / 2, 0);
        }
        else
        {
            // Mine frames are equal-width columns selected by the frame table entry, placed at
            // half of moveStep minus 24 from the given point.
            g.drawRegion(explosionImage, currentFrames[frameIndex] * frameWidth, 0, frameWidth, frameHeight, 0,
                    x + (moveStep >> 1) - 24, y + (moveStep >> 1) - 24, 0);
        }

        frameIndex += 1;
        if (frameTick >= frameLast)
        {
            frameTick = 0;
            frameIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Draws only when mode2 is 0 or 1. Mode 0 runs a staged summary: stage 0 shows time and total,
     * stage 1 counts the bonus up, and stage 2 offers two options read from keyPressed. Mode 1
     * draws only a centred timer line in the upper quarter of the screen.
     */
    private void drawTimer(Graphics g)
    {
        if (mode2 <= 1)
        {
            lastTapTime = -1L;
            messageKey = null;
            if (lastInputTime == -1L)
            {
                lastInputTime = System.currentTimeMillis();
            }

            // tickTimer returns whole seconds, which are split for display: 135 gives minutes 2
            // and seconds 15.
            int totalSeconds = tickTimer(3, 0);
            int seconds = totalSeconds % 60;
            int minutes = totalSeconds / 60;

            if (mode2 == 0)
            {
                if (textRenderer == null)
                {
                    try
                    {
                        // Created lazily and assigned to both textRenderer and font; an
                        // IOException leaves both unset.
                        textRenderer = font = new TextFont(1);
                    }
                    catch (IOException error)
                    {
                    }
                }
                drawMenuBackground(g);
                int yOffset = 2;
                int optionCount = 0;
                long now;
                if (stage > 1)
                {
                    bonusPoints = bonusTarget;
                }

                if (stage >= 2)
                {
                	MenuScreen.drawLeftLabel(g, StorageUtil.getName(75));
                }
                else
                {
                	MenuScreen.drawLeftLabel(g, StorageUtil.getName(96));
                }

                now = System.currentTimeMillis();
                // Automatic progress: one second after the last input with no count running, the
                // stage advances and roundState turns on. Stage 0 therefore moves to stage 1 after
                // a second, and the bonus count starts.
                if (roundState == flagOff && (now - lastInputTime) >= 1000L)
                {
                    if (stage == 1 && bonusPoints != 0)
                    {
                    	soundManager.playSound(6);
                    }
                    stage += 1;
                    roundState = flagOn;
                    lastInputTime = now;
                    selection = 0;
                }

                // 256 and 512 are the GameCanvas key-state bits for fire and game A. At stage 2 or
                // later a press confirms the choice; before that it either finishes a running
                // count at once or skips to the next stage.
                if (keyPressed == 256 || keyPressed == 512)
                {
                    if (stage >= 2)
                    {
                        soundManager.playSound(2);
                        // The bonus is added to the score and the elapsed seconds to careerPoints
                        // before either option returns, so both choices keep them.
                        currentScore += bonusPoints;
                        careerPoints += totalSeconds;

                        if (selection == 1)
                        {
                            // The replay option records the current score in moveOrigin and copies
                            // the four careerA bytes into careerB.
                            moveOrigin = currentScore;
                            for (int idx = 0; idx < 4; idx++)
                            {
                                careerB[idx] = careerA[idx];
                            }
                            enterReplay();
                            return;
                        }
                        else if (selection == 0)
                        {
                            holdState();
                            enterMenu();
                            return;
                        }
                    }
                    else if (roundState == flagOn)
                    {
                        if (stage >= 1)
                        {
                            bonusPoints = bonusTarget;
                        }
                        roundState = flagOff;
                        lastInputTime = System.currentTimeMillis();
                    }
                    else
                    {
                        if (stage == 1 && bonusPoints != 0)
                        {
                        	soundManager.playSound(6);
                        }
                        stage += 1;
                        selection = 0;
                        lastInputTime = now;
                    }
                }
                else if (keyPressed == 64 && stage >= 2 && selection < 1)
                {
                    selection += 1;
                }
                else if (keyPressed == 2 && stage >= 2 && selection > 0)
                {
                    selection -= 1;
                }

                if (stage >= 0)
                {
                    String label = StorageUtil.getName(99);
                    font.drawText(g, label, 17, yOffset);
                    String timeText = new StringBuffer().append(padLeft(String.valueOf(minutes), 2)).append(":").append(padLeft(String.valueOf(seconds), 2)).toString();
                    optionCount = font.textWidth(timeText);
                    font.drawText(g, timeText, screenWidth - 4 - optionCount, yOffset);
                    // The total row sits three lines below the top row. It shows currentScore +
                    // bonusPoints, so the total rises while the bonus counts.
                    optionCount = yOffset + (3 * (font.lineHeight + 1));
                    String scoreLabel = StorageUtil.getName(104);
                    font.drawText(g, scoreLabel, 4, optionCount);
                    String totalText = new StringBuffer().append("").append(currentScore + bonusPoints).toString();
                    int totalWidth = font.textWidth(totalText);
                    font.drawText(g, totalText, screenWidth - 4 - totalWidth, optionCount);
                }

                if (stage >= 1)
                {
                    // Moving yOffset down one line places the bonus row second and also pushes the
                    // option list at stage 2 further down.
                    yOffset += 1 + font.lineHeight;
                    String bonusLabel = StorageUtil.getName(105);
                    font.drawText(g, bonusLabel, 4, yOffset);
                    String bonusText = new StringBuffer().append("").append(bonusPoints).toString();
                    optionCount = font.textWidth(bonusText);
                    font.drawText(g, bonusText, screenWidth - 4 - optionCount, yOffset);
                    if (stage == 1 && roundState == flagOn)
                    {
                        // Counting example: with a target of 50, the values go 9, 18, 27, 36, 45,
                        // 54, and 54 is clamped to 50. roundState then turns off and the time is
                        // reset, so the next stage waits another full second.
                        bonusPoints += 9;
                        if (bonusPoints >= bonusTarget)
                        {
                            bonusPoints = bonusTarget;
                            roundState = flagOff;
                            lastInputTime = System.currentTimeMillis();
                        }
                    }
                }

                if (stage >= 2)
                {
                    TextFont tf = textRenderer;
                    optionCount = yOffset + (40 + font.lineHeight * 2);
                    gameSettings.drawSelectionBar(g, true);
                    gameSettings.updateAnimation();
                    for (int idx = 0; idx < 2; idx++)
                    {
                        String opt = StorageUtil.getName(55 + idx);
                        if (selection == idx)
                        {
                            // Only the selected option sets the target of gameSettings' selection
                            // bar, to its y position and to its text width plus 5.
                            gameSettings.targetY = optionCount;
                            gameSettings.targetWidth = tf.textWidth(opt) + 5;
                        }
                        // Subtraction binds tighter than >>, so this is (screenWidth - width) / 2,
                        // which centres each option.
                        tf.drawText(g, opt, screenWidth - tf.textWidth(opt) >> 1, optionCount);
                        optionCount += 1 + tf.lineHeight;
                    }
                }
            }
            else
            {
                // Timer-only mode: the label and time form one string. With no TextFont it falls
                // back to font2, drawn in white (0xFFFFFF) or black depending on blinkPhase.
                String timerText = new StringBuffer().append(StorageUtil.getName(99)).append(padLeft(String.valueOf(minutes), 2)).append(":").append(padLeft(String.valueOf(seconds), 2)).toString();
                if (font != null)
                {
                    int textWidth = font.textWidth(timerText);
                    font.drawText(g, timerText, (screenWidth >> 1) - (textWidth >> 1), (screenHeight >> 2) - font.lineHeight - 5);
                }
                else
                {
                    int textWidth = font2.stringWidth(timerText);
                    g.setFont(font2);
                    if (blinkPhase == flagOn)
                    {
                        g.setColor(16777215);
                    }
                    else
                    {
                        g.setColor(0);
                    }
                    g.drawString(timerText, (screenWidth >> 1) - (textWidth >> 1), (screenHeight >> 2) - font2.getHeight() - 5, 0);
                }
            }
        }
    }

    // Unpacks the stored cell flags into the tile layers
    private void decodeLevel()
    {
        int byteIndex;

        // levelData must hold at least one byte per cellFlags entry, read row by row.
        if (levelData == null)
        {
            placeMines(gridWidth, gridHeight);
            return;
        }

        byteIndex = 0;
        for (int row = 0; row < cellFlags.length; row++)
        {
            for (int col = 0; col < cellFlags[0].length; col++)
            {
                int current = levelData[byteIndex];
                byteIndex++;

                cellFlags[row][col] = (byte) current;

                // The base layer gets offset 8 when bit 128 is set, and cursorRow2 counts those
                // cells; otherwise it gets offset 11.
                if (hasFlag(cellFlags[row][col], 128))
                {
                    layers[layerIndex][row + originX][col + originZ] = (byte) (tileOffsets[levelIndex2] + 8);
                    cursorRow2++;
                }
                else
                {
                    layers[layerIndex][row + originX][col + originZ] = (byte) (tileOffsets[levelIndex2] + 11);
                }
                // The overlay checks run in order and each later match overwrites the earlier one.
                // A lowNibble value n gives offset n - 1, bit 32 then gives offset 12, and bit 64
                // gives the final choice.
                if (lowNibble(cellFlags[row][col]) > 0)
                {
                    layers[overlayLayer][row + originX][col + originZ] = (byte) (tileOffsets[levelIndex2] + (lowNibble(cellFlags[row][col]) - 1));
                }
                if (hasFlag(cellFlags[row][col], 32))
                {
                    layers[overlayLayer][row + originX][col + originZ] = (byte) (tileOffsets[levelIndex2] + 12);
                    // flagCounts and cursorRow2 are only incremented here, never reset, so they
                    // hold per-level counts only if zeroed before this call.
                    flagCounts[0]++;
                }

                if (hasFlag(cellFlags[row][col], 64))
                {
                    // In modes 0 and 1 a bit-64 cell shows offset 16 and is not counted; in saved
                    // modes it shows offset 13 and is counted in flagCounts[1].
                    if (mode2 <= 1)
                    {
                        layers[overlayLayer][row + originX][col + originZ] = (byte) (tileOffsets[levelIndex2] + 16);
                    }
                    else
                    {
                        layers[overlayLayer][row + originX][col + originZ] = (byte) (tileOffsets[levelIndex2] + 13);
                        flagCounts[1]++;
                    }
                }
            }
        }
    }

    /**
     * bonusType2 is stored after setMode returns, because setMode zeroes it on a fresh start. The
     * bonus icon loads only while backgroundImage4 is null; the armed explosion path clears it
     * when mode2 is not 0.
     */
    public final void setModeWithBonus(byte mode, boolean isDaily, byte hasSave2, byte bonusType)
    {
        setMode(mode, isDaily, hasSave2);
        this.bonusType2 = bonusType;
        if (backgroundImage4 == null)
        {
            backgroundImage4 = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("bonus_ico.png").toString());
        }
    }

    /**
     * Resets cursors, scores and layout, then loads the screen's images. A flush after each step
     * lets the loading percentage be drawn. An isCareerMode other than 0 or 1 leaves mode2
     * unchanged.
     */
    public final void setMode(byte isCareerMode, boolean savedState, byte saveRequested)
    {
        busy = flagOn;
        loadProgress = 0;
        flushGraphics();
        if (soundManager != null)
        {
            SoundController.stopSound();
        }

        if (!savedState)
        {
            if (isCareerMode == 0)
            {
                mode2 = 0;
            }
            else if (isCareerMode == 1)
            {
                mode2 = 1;
            }
        }
        else if (isCareerMode == 0)
        {
            mode2 = 2;
        }
        else if (isCareerMode == 1)
        {
            mode2 = 3;
        }
        
        loadProgress = 10;
        flushGraphics();
        focusIndex = 19;
        optionIndex = 0;
        lastAction = -1;
        lastCol = -1;
        offsetX3 = 0;
        pendingAction = flagOff;
        hasSave = saveRequested;

        // A fresh start resets both scores to baseScore and clears career points, the career bytes
        // and the slot; introDone turns on only in mode 0.
        if (saveRequested == flagOff)
        {
            bonusType = 0;
            bonusType2 = 0;
            if (mode2 == 0)
            {
                introDone = flagOn;
            }
            currentScore = moveOrigin = baseScore;
            careerPoints = 0L;
            careerB[3] = careerB[2] = careerB[1] = careerB[0] = careerA[3] = careerA[2] = careerA[1] = careerA[0] = 0;
            currentSlot = 0;
        }
        else
        {
            introDone = flagOff;
        }

        loadProgress = 20;
        flushGraphics();
        lastTickTime = System.currentTimeMillis();
        loadProgress = 30;
        flushGraphics();

        dragX = 0;
        dragY = 0;
        listX = 0;
        highlightX = 0;
        highlightY = 0;
        panelX = 0;
        menuWidth = 0;
        highlightHeight = 0;

        // Width of a row of cells: with 5 level names, (28 - 7) * 5 + 4 * 6 = 129 pixels.
        listWidth = (itemWidth - cursorSize) * levelNames.length + (itemGap * 2) * (levelNames.length + 1);

        footerHeight = iconHeight + itemGap * 2;
        listHeight = (itemWidth - cursorSize) * itemIds.length + (itemGap * 2) * (itemIds.length + 1);

        // With the defaults, listY = 120 + 23 + 4 + one line height, because footerHeight is 19 +
        // 4 = 23.
        listY = baseY + footerHeight + itemGap * 2 + bodyFont.lineHeight;

        // The menu fits the widest of three strings plus 22 pixels of padding.
        menuWidth = Math.max(bodyFont.textWidth(StorageUtil.getName(26)), bodyFont.textWidth(StorageUtil.getName(27)));
        menuWidth = Math.max(menuWidth, bodyFont.textWidth(StorageUtil.getName(28)));
        menuWidth += itemGap * 6 + 10;
        highlightHeight = itemGap * 8 + bodyFont.lineHeight * 3;
        // highlightX starts 10 pixels past the right edge, off screen.
        highlightX = screenWidth + 10;

        highlightY = baseY - highlightHeight - itemGap * 4;

        dirty = flagOff;
        lastRow = -1;
        loadProgress = 40;
        flushGraphics();

        fadeRed = 0;
        fadeGreen = 68;
        fadeBlue = 136;
        backgroundImage2 = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("ps.png").toString());
        itemSprite = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("anteprime.png").toString());
        frameImages = new Image[5];
        frameImages[0] = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("iso1.png").toString());
        frameImages[1] = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("iso2.png").toString());
        frameImages[2] = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("iso3.png").toString());
        frameImages[3] = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("iso4.png").toString());
        frameImages[4] = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("iso5.png").toString());
        loadProgress = 60;
        flushGraphics();

        cursorImage = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("ls.png").toString());
        loadProgress = 70;
        flushGraphics();

        overlayImage = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("osk.png").toString());
        loadProgress = 90;
        flushGraphics();

        focusIndex = 19;
        JAmain.Systemgc();
        loadProgress = 100;
        flushGraphics();

        busy = flagOff;
        loadProgress = 0;
        // Sets phase 2, then holdState and advanceState take over; the last flush is skipped if
        // those calls moved phase to 3.
        phase = 2;
        holdState();
        advanceState();
        if (phase != 3)
        {
            flushGraphics();
        }
    }

    /**
     * Draws one slanted bar with a 5-pixel drop shadow, followed by a strip of icon cells.
     * selectedRow is the bar length, expLevel the width of its slanted end, prevX its top and
     * prevY its height. A selectedRow of 0 or less draws nothing.
     */
    public final void drawItemRow(Graphics g, int prevX, int selectedRow, int stepLimit, int prevY, int expLevel, Image image, int prevStep, int currentStep, int anteprimeRows, int viewRows, byte type, boolean equippedFlag)
    {
        if (selectedRow <= 0) return;

        if (equippedFlag) g.setColor(0);
        else g.setColor(0, 0, 100);
        g.fillRect(0, prevX + 5, selectedRow + 5, prevY);

        // When currentIndex equals flagOn the slant fills the exact triangle; otherwise it is
        // inset by one pixel.
        if (currentIndex == flagOn)
        {
            g.fillTriangle(selectedRow + 5, prevX + 5, selectedRow + expLevel + 5, prevX + prevY + 5, selectedRow + 5, prevX + prevY + 5);
        }
        else
        {
            g.fillTriangle(selectedRow + 5, prevX + 5, (selectedRow + expLevel) + 4, (prevX + prevY) + 4, selectedRow + 4, (prevX + prevY) + 4);
        }

        if (equippedFlag) g.setColor(17561);
        else g.setColor(0, 70, 142);
        g.fillRect(0, prevX, selectedRow, prevY);

        if (currentIndex == flagOn)
        {
            g.fillTriangle(selectedRow, prevX, selectedRow + expLevel, prevX + prevY, selectedRow, prevX + prevY);
        }
        else
        {
            g.fillTriangle(selectedRow, prevX, (selectedRow + expLevel) - 1, (prevX + prevY) - 1, selectedRow - 1, (prevX + prevY) - 1);
        }

        // The outline is white only for an item that is not equipped and whose type matches
        // focusIndex.
        if ((!equippedFlag) && focusIndex == type)
        {
            g.setColor(16777215);
        }
        else
        {
            g.setColor(0);
        }
        g.drawLine(0, prevX, selectedRow, prevX);
        g.drawLine(0, prevX + prevY, selectedRow + expLevel, prevX + prevY);
        g.drawLine(selectedRow, prevX, selectedRow + expLevel, prevX + prevY);

        if (equippedFlag)
        {
            if (type == 1)
            {
                g.setColor(14540253);
            }
            else
            {
                g.setColor(7039851);
            }
        }
        else
        {
            g.setColor(44, 109, 188);
        }
        g.drawLine(0, prevX + 1, selectedRow, prevX + 1);
        g.drawLine(0, (prevX + prevY) - 1, (selectedRow + expLevel) - 2, (prevX + prevY) - 1);
        g.drawLine(selectedRow, prevX + 1, (selectedRow + expLevel) - 2, (prevX + prevY) - 1);

        int startX = itemGap;
        // When focusIndex is 22, the cells shift left by stepLimit - selectedRow so they follow
        // the bar's length.
        if (focusIndex == 22)
        {
            startX -= stepLimit - selectedRow;
        }

        int startY = prevX + itemGap + 1;
        for (int idx = 0; idx < anteprimeRows; idx++)
        {
            // Each cell is clipped to one icon, so drawing the strip image shifted left by idx *
            // itemWidth shows its idx-th icon. Cells at or beyond viewRows show the fourth column
            // of backgroundImage2 instead.
            g.setClip(startX, startY, itemWidth, iconHeight);
            if (idx < viewRows)
            {
                g.drawImage(image, startX - (idx * itemWidth), startY, 0);
            }
            else
            {
                g.drawImage(backgroundImage2, startX - (3 * itemWidth), startY, 0);
            }
            // The overlay is skipped for the two cells at prevStep and currentStep.
            if (!(idx == prevStep || idx == currentStep))
            {
                if (idx < viewRows)
                {
                    g.drawImage(overlayImage, startX, startY, 0);
                }
            }
            // The tab goes on the last cell only while needsRedraw is set, and setting it false
            // means it is drawn once per request.
            if (idx == anteprimeRows - 1 && focusIndex == type && needsRedraw)
            {
                drawTab(g, startX, startY, itemWidth, iconHeight, cursorSize);
                needsRedraw = false;
            }
            // Cells advance (28 - 7) + 4 = 25 pixels with the defaults, less than itemWidth, so
            // neighbouring cells overlap.
            startX += (itemWidth - cursorSize) + (itemGap << 1);
        }
        // The clip goes back to the full screen so that later drawing is not cut to the last cell.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a white tab: a left triangle, a middle rectangle and a right triangle. With width 28
     * and notch 7 these take 7, 14 and 7 pixels and span the whole width.
     */
    private static void drawTab(Graphics g, final int x, final int y, int width, int height, int notchWidth)
    {
        g.setColor(0xFFFFFF);
        g.fillTriangle(x, y, x + notchWidth, y, x + notchWidth, y + height);
        g.fillRect(x + notchWidth, y, width - notchWidth * 2, height);
        int right = x + width - notchWidth;
        g.fillTriangle(right, y, right + notchWidth, y + height, right, y + height);
    }
    
    /**
     * Loads the background on first use and keeps it; subtraction binds before >>, so the image is
     * centred on both axes.
     */
    private void drawMenuBackground(Graphics g)
    {
        if (menuBackground == null)
        {
            menuBackground = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("sf_menu.png").toString());
        }
        g.drawImage(menuBackground, screenWidth - menuBackground.getWidth() >> 1, screenHeight - menuBackground.getHeight() >> 1, 0);
    }
}
