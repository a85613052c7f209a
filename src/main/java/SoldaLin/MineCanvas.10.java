/*
 * Animates and draws the new-game menu of a GameCanvas, where the player picks a play mode, a
 * field level and a difficulty, or views a summary of a saved game. drawScreen is called once per
 * frame and advances the menu by screenState: 19 shows the mode row, 20 the level row, 21 the
 * difficulty panel, and 22 slides everything out and fades to black. drawRow and drawHighlight
 * paint the sliding rows of tiles. All of them share the instance's widths, selections and the
 * single timer lastAnimTime. Each frame moves each row or panel part of the way toward its target
 * width, and items appear one at a time, every 200 ms. A return value of 1 (flagOn) tells the
 * caller to start the game, 2 hands over to a second player, and 0 means stay in the menu.
 */
package SoldaLin;

import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Font;
import unnamed.Hud;
import unnamed.RecordStoreUtil;

public final class MineCanvas extends GameCanvas implements Runnable {

    /**
     * Logical drawing size used for centering and for the full-screen clip and fills; both start
     * at 208.
     */
    private static int screenWidth = 208;
    private static int screenHeight = 208;
    private byte exitStarted = 0;
    public static final Random random = new Random();
    /**
     * Value that every byte flag in this class is compared against and set to, so it serves as the
     * "on" value.
     */
    private static byte flagOn = 1;
    /**
     * Compared with flagOn in drawRow to choose between two triangle outlines for a row's slanted
     * tip.
     */
    private byte edgeStyle = -1;
    private static Graphics screenGraphics = null;
    private static boolean threadRunning = true;
    private static boolean pauseFlag = false;
    private static int tickCount;
    private static int keyStates;
    private int fadeDuration = 500;
    private static String resourcePath;
    public static Font headerFont;
    public static Font labelFont;
    public static Font infoFont;
    public byte hintEnabled = 0;
    private byte modeSelection = -1;
    private byte levelSelection = -1;
    private byte[] savedData = null;
    /**
     * Rows and columns of the field for each level, so level 3 is 15 x 20.
     */
    private byte[][] fieldSizes = {{10, 10}, {10, 15}, {15, 15}, {15, 20}, {15, 30}};
    /**
     * Mine count per level (first index) and difficulty 0..2 (second index), so level 1 on
     * difficulty 2 has 24 mines.
     */
    private byte[][] mineCounts = {{10, 12, 17}, {17, 20, 24}, {27, 32, 38}, {39, 45, 54}, {63, 72, 86}};
    private int[] cursorPos = new int[2];
    private static byte loadState;
    private byte menuState = -1;
    /**
     * Menu phase read by drawScreen: 19 mode row, 20 level row, 21 difficulty panel, 22 exit
     * animation; values 19..21 also serve as caption string ids.
     */
    private byte screenState = 19;
    private int difficultyChoice = 0;
    private int modeRowWidth = 0;
    private int modeRowY = 120;
    /**
     * Target widths for the mode row, level row and difficulty panel; the matching current widths
     * move toward them by a third of the gap plus one each frame.
     */
    private int modeRowTargetWidth = 0;
    private int levelRowTargetWidth = 0;
    private int panelTargetWidth = 0;
    /**
     * Tile geometry shared by drawRow and drawHighlight: each tile is 28x19 and has 7 px slanted
     * ends, and items start 2 px in.
     */
    private int tileWidth = 28;
    private int cellHeight = 19;
    private int padding = 2;
    private int arrowWidth = 7;
    private int rowTipWidth = 23;
    private int modeItemsShown = 0;
    private int levelItemsShown = 0;
    private byte animationDone = 0;
    private int levelRowY;
    private int levelRowWidth = 0;
    private int panelX = 0;
    private int panelY = 0;
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int rowHeight = 0;
    /**
     * Single timestamp shared by the one-second blink, the 200 ms item reveal, the panel settle
     * and the 3 s summary delay; each of these resets it.
     */
    private long lastAnimTime = 0L;
    private byte resumeMode = 0;
    private byte secondPlayerTurn = 0;
    private byte secondPlayerMode = -1;
    private Image backImage = null;
    private Image modeLabelsImage = null;
    private Image[] fieldPreviews = null;
    private Image frameImage = null;
    private Image levelIcons = null;
    private static String[] modeNames;
    public static final int[] levelNameIds;
    private static byte unlockedModes;
    private static byte unlockedLevels;
    private Image cursorImage = null;
    /**
     * Background colour for drawScreen; in phase 22 each channel drops by 10 per frame until all
     * three reach zero.
     */
    private int fadeRed;
    private int fadeGreen;
    private int fadeBlue;
    public byte savedMode;
    private byte savedLevel;
    private byte savedDifficulty;
    /**
     * Static flag that is set when fire is pressed on the saved-game summary and cleared once
     * playback has stopped.
     */
    private static byte unloading;
    private boolean needsSound;

    // Draws one sliding menu row with its icons; locked items show the back image
    public final void drawRow(Graphics g, int xOffset, int visibleAlready, int totalWidth, int height, int tipWidth, Image image, int currentChoice,
                              int selectedChoice, int loopEndValue, int totalItems, byte itemType, boolean isFull) {

        // With the title state and both side-key states at zero, the row is drawn 20 px higher;
        // despite its name, xOffset is the row's top y coordinate.
        if (Hud.titleState == 0 && Hud.leftKeyState == 0 && Hud.rightKeyState == 0) {

            xOffset -= 20;

        }
        // A row whose visible width has shrunk to zero or less draws nothing, which is how rows
        // vanish after sliding off during the exit phase.
        if (visibleAlready <= 0) {

            return;

        }
        if (isFull) {

            g.setColor(0);

        } else {

            g.setColor(0, 0, 100);

        }

        // The dark shadow is painted first, offset 5 px right and down, and the face painted at
        // the unshifted position then covers all of it but that offset.
        g.fillRect(0, xOffset + 5, visibleAlready + 5, height);
        // When edgeStyle equals flagOn, the tip triangle spans the full row height; otherwise it
        // is pulled in by one pixel.
        if (edgeStyle == flagOn) {

            g.fillTriangle(visibleAlready + 5, xOffset + 5, visibleAlready + tipWidth + 5, xOffset + height + 5, visibleAlready + 5, xOffset + height + 5);

        } else {

            g.fillTriangle(visibleAlready + 5, xOffset + 5, visibleAlready + tipWidth + 4, xOffset + height + 4, visibleAlready + 4, xOffset + height + 4);

        }

        if (isFull) {

            g.setColor(17561);

        } else {

            g.setColor(0, 70, 142);

        }

        g.fillRect(0, xOffset, visibleAlready, height);
        if (edgeStyle == flagOn) {

            g.fillTriangle(visibleAlready, xOffset, visibleAlready + tipWidth, xOffset + height, visibleAlready, xOffset + height);

        } else {

            g.fillTriangle(visibleAlready, xOffset, visibleAlready + tipWidth - 1, xOffset + height - 1, visibleAlready - 1, xOffset + height - 1);

        }

        // Only the row whose itemType equals the current screenState, and that is not a full row,
        // gets a white outline, which marks the row taking input.
        if (isFull || screenState != itemType) {

            g.setColor(0);

        } else {

            g.setColor(16777215);

        }

        g.drawLine(0, xOffset, visibleAlready, xOffset);

        g.drawLine(0, xOffset + height, visibleAlready + tipWidth, xOffset + height);
        g.drawLine(visibleAlready, xOffset, visibleAlready + tipWidth, xOffset + height);
        if (isFull) {

            if (itemType == 1) {

                g.setColor(14540253);

            } else {

                g.setColor(7039851);

            }

        } else {

            g.setColor(44, 109, 188);

        }

        g.drawLine(0, xOffset + 1, visibleAlready, xOffset + 1);
        g.drawLine(0, xOffset + height - 1, visibleAlready + tipWidth - 2, xOffset + height - 1);
        g.drawLine(visibleAlready, xOffset + 1, visibleAlready + tipWidth - 2, xOffset + height - 1);

        // Item x starts at padding and advances one tile step per item.
        int i = padding;
        if (screenState == 22) {

            // During the exit phase, items shift left by the amount the row has already shrunk, so
            // they slide out with it; e.g. total 129 and visible 91 give a start x of 2 - 38 =
            // -36.
            i -= totalWidth - visibleAlready;

        }

        int k = xOffset + padding + 1;
        // Only the first loopEndValue items are drawn, so items appear one by one as the reveal
        // counter grows.
        for (int item = 0; item < loopEndValue; item++) {

            // The clip limits drawing to one tile cell. The strip image is then offset left by
            // item*tileWidth so that item k's frame lands in the clip; for item 2 the image starts
            // at x i-56.
            g.setClip(i, k, tileWidth, cellHeight);
            if (item < totalItems) {

                g.drawImage(image, i - item * tileWidth, k, 0);

            } else {

                // Items at or past totalItems (the unlocked count) show the fourth frame of
                // backImage, the locked look.
                g.drawImage(backImage, i - 3 * tileWidth, k, 0);

            }

            // cursorImage is drawn over unlocked items that are neither the current nor the other
            // selected choice.
            if (item != selectedChoice && item != currentChoice && item < totalItems) {

                g.drawImage(cursorImage, i, k, 0);

            }

            // Flash the newly revealed item once
            if (item == loopEndValue - 1 && screenState == itemType && needsSound) {

                drawHighlight(g, i, k, tileWidth, cellHeight, arrowWidth);
                // Clearing the flag limits the flash to a single frame; each reveal step in
                // drawScreen sets it again.
                needsSound = false;

            }

            // The step is tileWidth - arrowWidth + 2*padding, 25 px with the defaults, so 28 px
            // tiles overlap by 3 px and their slanted ends interlock.
            i += tileWidth - arrowWidth + (padding << 1);

        }

        // Restores the full-screen clip so that later drawing is not confined to the last tile.
        g.setClip(0, 0, screenWidth, screenHeight);

    }

    // Fills a white cell shape with slanted sides over a tile
    private static void drawHighlight(Graphics g, int x1, int y1, int tileWidth, int cellHeight, int arrowWidth) {

        // The white shape is a left triangle of arrowWidth, a centre rectangle of tileWidth -
        // 2*arrowWidth and a right triangle; with the defaults that is 7 + 14 + 7 = 28 px wide and
        // 19 px high.
        g.setColor(0xffffff);
        g.fillTriangle(x1, y1, x1 + arrowWidth, y1, x1 + arrowWidth, y1 + cellHeight);
        g.fillRect(x1 + arrowWidth, y1, tileWidth - (arrowWidth << 1), cellHeight);
        x1 += tileWidth - arrowWidth;
        g.fillTriangle(x1, y1, x1 + arrowWidth, y1 + cellHeight, x1, y1 + cellHeight);

    }

    /**
     * Loads the menu frame image once on first use and draws it centred on the screen.
     */
    private void drawMenuBackground(Graphics g) {

        if (frameImage == null) {

            frameImage = RecordStoreUtil.loadImage(new StringBuffer().append(resourcePath).append("sf_menu.png").toString());

        }

        // The shift binds more loosely than the subtraction, so each coordinate is (screen size -
        // image size) >> 1, which centres the image.
        g.drawImage(frameImage, screenWidth - frameImage.getWidth() >> 1, screenHeight - frameImage.getHeight() >> 1, 0);

    }

    // Draws the new game menu; a non-zero result tells the caller to leave it
    private byte drawScreen(Graphics g) {

        // Every frame first clears to the fade colour, so the background darkens as the exit phase
        // lowers fadeRed, fadeGreen and fadeBlue.
        g.setColor(fadeRed, fadeGreen, fadeBlue);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int availableModes = unlockedModes;
        // In menu state 2, a single unlocked mode is raised to two offered modes.
        if (menuState == 2 && availableModes == 1) {

            availableModes++;

        }
        // Returning 2 tells the caller that the second player's turn is pending in menu state 0;
        // nothing is drawn in that case.
        if (menuState == 0 && secondPlayerTurn == flagOn) {

            return 2;

        }
        if (menuState == 0 && resumeMode == flagOn) {

            // Summary of the saved game
            if (frameImage == null) {

                frameImage = RecordStoreUtil.loadImage(new StringBuffer().append(resourcePath).append("sf_menu.png").toString());

            }
            g.setColor(90);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(frameImage, (screenWidth - frameImage.getWidth()) / 2, (screenHeight - frameImage.getHeight()) / 2, 0);
            int titleY = padding;
            // The heading is string 129 followed by the 1-based level number, so saved level 0
            // shows as 1.
            String title = new StringBuffer().append(RecordStoreUtil.getString(129)).append(" ").append(savedLevel + 1).toString();
            headerFont.drawString(g, title, screenWidth - headerFont.stringWidth(title) >> 1, titleY);
            int iconY = titleY + headerFont.getHeight();
            // The level icon and its name are centred together, as tileWidth + name width + a 2 px
            // gap, with the name placed just after the icon.
            g.drawRegion(levelIcons, tileWidth * savedLevel, 0, tileWidth, cellHeight, 0,
                    screenWidth - (tileWidth + infoFont.stringWidth(RecordStoreUtil.getString(levelNameIds[savedLevel])) + 2) >> 1, iconY, 0);
            infoFont.drawString(g, RecordStoreUtil.getString(levelNameIds[savedLevel]),
                    (screenWidth - (tileWidth + infoFont.stringWidth(RecordStoreUtil.getString(levelNameIds[savedLevel])) + 2) >> 1) + tileWidth + 2, iconY);
            int lineY = iconY + (cellHeight + 5);
            for (int textId = 130; textId < 135; textId++) {

                String line = RecordStoreUtil.getString(textId);
                if (textId == 130) {

                    // Strings 130 to 132 have their '#' replaced by the mine count, the field size
                    // and an estimated time; strings 133 and 134 are drawn unchanged.
                    line = new StringBuffer().append(line.substring(0, line.indexOf("#"))).append(mineCounts[savedLevel][savedDifficulty])
                            .append(line.substring(line.indexOf("#") + 1)).toString();

                } else if (textId == 131) {

                    line = new StringBuffer().append(line.substring(0, line.indexOf("#"))).append(fieldSizes[savedLevel][0])
                            .append("x").append(fieldSizes[savedLevel][1]).append(line.substring(line.indexOf("#") + 1))
                            .toString();

                } else if (textId == 132) {

                    // The time is 20 seconds per mine shown as minutes:seconds; 10 mines give 200
                    // s, so 3 and 20 (seconds passed through padNumber with width 2).
                    line = new StringBuffer().append(line.substring(0, line.indexOf("#")))
                            .append(mineCounts[savedLevel][savedDifficulty] * 20 / 60).append(":")
                            .append(padNumber(new StringBuffer().append("").append(mineCounts[savedLevel][savedDifficulty] * 20 % 60)
                            .toString(), 2)).append(line.substring(line.indexOf("#") + 1)).toString();

                }
                infoFont.drawString(g, line, 5, lineY);
                lineY += infoFont.getHeight() + 1;

            }
            // The preview sits 15 px from the right edge and is shifted down so that its bottom
            // lines up with where the tallest preview, index 4, would end.
            g.drawImage(fieldPreviews[savedLevel], screenWidth - fieldPreviews[savedLevel].getWidth() - 15,
                    lineY + (fieldPreviews[4].getHeight() - fieldPreviews[savedLevel].getHeight()), 0);
            byte mode = savedMode;
            int labelX = 0;
            int labelWidth = 24;
            // Mode labels lie side by side in one strip: mode 0 at x 0 with width 24, mode 1 at x
            // 24 with width 19, mode 2 at x 43 with width 56.
            if (mode >= 1) {

                labelX += 24;
                labelWidth = 19;

            }
            if (mode == 2) {

                labelX += 19;
                labelWidth = 56;

            }
            g.drawRegion(modeLabelsImage, labelX, 0, labelWidth, modeLabelsImage.getHeight(), 0, 15, lineY, 0);
            byte result;
            // The summary waits 3 s after lastAnimTime, showing drawNotice until then, before it
            // shows the hint and accepts fire.
            if (System.currentTimeMillis() - lastAnimTime >= 3000L && exitStarted == 0) {

                if (hintEnabled == flagOn) {

                    infoFont.drawString(g, RecordStoreUtil.getString(29), screenWidth - infoFont.stringWidth(RecordStoreUtil.getString(29)) >> 1,
                            screenHeight - infoFont.getHeight() - 2);

                }
                // A key state of exactly 256 is GameCanvas.FIRE_PRESSED with no other key down;
                // playback is restarted and unloading is set so the next frames wait for it to
                // finish.
                if (unloading == 0 && keyStates == 256) {

                    unloading = flagOn;
                    stopPlayback();
                    startPlayback();

                }
                // Once playback is no longer active, the menu images are dropped and a collection
                // is requested before returning flagOn to start the game; until then the result
                // stays 0.
                if (!isPlaybackActive() && unloading == flagOn) {

                    // Release the menu images before the game starts
                    unloading = 0;
                    modeLabelsImage = null;
                    frameImage = null;
                    if (fieldPreviews != null) {

                        for (int index = 0; index < fieldPreviews.length; index++) {

                            fieldPreviews[index] = null;

                        }

                    }
                    fieldPreviews = null;
                    levelIcons = null;
                    loadState = 0;
                    JAmain.Systemgc();
                    result = flagOn;

                } else {

                    result = 0;

                }

            } else {

                drawNotice(g, (byte) 0);
                result = 0;

            }
            // This runs only when the block above did not clear unloading, for example during the
            // first 3 s. It restarts playback and resets the 3 s timer.
            if (!isPlaybackActive() && unloading == flagOn) {

                startPlayback();
                lastAnimTime = System.currentTimeMillis();
                unloading = 0;

            }
            return result;

        }
        long currentTime = System.currentTimeMillis();
        byte blink = 0;
        // blink is on for only one frame each time a full second has passed. Item reveals reset
        // lastAnimTime every 200 ms, so no blink happens while items are still appearing.
        if (currentTime - lastAnimTime >= 1000L) {

            lastAnimTime = currentTime;
            blink = flagOn;

        }
        drawMenuBackground(g);
        String title = "";
        if (screenState != 22) {

            // The heading text comes from string 17, 18, 23 or 24 for menu states 0 to 3.
            if (menuState == 0) {

                title = RecordStoreUtil.getString(17);
                try {

                    if (false) {

                        throw (IOException) null;

                    }
                    // When no info font is set, one Font(1) instance is created and shared as both
                    // infoFont and headerFont.
                    if (infoFont == null) {

                        infoFont = headerFont = new Font(1);

                    }

                } catch (IOException e) {}
                // In state 0 a full-style dark row with no items (loop count 0, so the null image
                // is never drawn) is placed as a backing bar behind the saved difficulty name.
                drawRow(g, 14 + (infoFont.getHeight() + infoFont.getHeight() / 2), headerFont.stringWidth(RecordStoreUtil.getString(26 + savedDifficulty)),
                        3, infoFont.getHeight() + 1, 17, null, 0, 0, 0, 0, (byte) 1, true);
                infoFont.drawString(g, RecordStoreUtil.getString(26 + savedDifficulty), 4, 14 + (infoFont.getHeight() + infoFont.getHeight() / 2));

            } else if (menuState == 1) {

                title = RecordStoreUtil.getString(18);

            } else if (menuState == 2) {

                title = RecordStoreUtil.getString(23);

            } else if (menuState == 3) {

                title = RecordStoreUtil.getString(24);

            }
            Hud.drawTitle(g, title, 0, 10);

        }
        if (menuState != 0 && menuState != 22 || menuState == 0 && screenState == 19) {

            String caption = "";
            if (screenState < 22) {

                // The caption string id is the phase number itself (19, 20 or 21); in phase 22 the
                // caption is empty.
                caption = RecordStoreUtil.getString(screenState);

            }
            // In two-player state 2 the mode caption gets string 175 plus " 1 " or " 2 " in front,
            // depending on whose turn it is.
            if (menuState == 2 && screenState == 19 && secondPlayerTurn == 0) {

                caption = new StringBuffer().append(RecordStoreUtil.getString(175)).append(" 1 ").append(caption).toString();

            } else if (menuState == 2 && screenState == 19 && secondPlayerTurn == flagOn) {

                caption = new StringBuffer().append(RecordStoreUtil.getString(175)).append(" 2 ").append(caption).toString();

            }
            if (screenState == 19 && menuState == 0 && resumeMode == 1) {

                caption = "";

            }
            if (menuState == 0) {

                labelFont.drawString(g, caption, 2, infoFont.getHeight() + infoFont.getHeight() / 2 + 20 + infoFont.getHeight());

            } else {

                labelFont.drawString(g, caption, (screenWidth - labelFont.stringWidth(caption)) / 2, padding + (infoFont.getHeight() + infoFont.getHeight() / 2) + 9);

            }

        }
        if (screenState == 19) {

            // Slide the mode row in, then reveal its items one by one
            if (modeRowWidth < modeRowTargetWidth) {

                // Easing step: the width gains a third of the remaining gap plus one. From 0
                // toward 100 this gives 34, 57, 72, 82 and so on; the +1 keeps it moving once the
                // gap falls below 3.
                modeRowWidth += (modeRowTargetWidth - modeRowWidth) / 3 + 1;
                if (modeRowWidth >= modeRowTargetWidth) {

                    modeRowWidth = modeRowTargetWidth;

                }

            } else if (modeItemsShown < modeNames.length && System.currentTimeMillis() - lastAnimTime >= 200L) {

                // Each reveal sets needsSound so drawRow flashes the new item. After the last item
                // the selection starts at the saved mode when resuming, otherwise at 0.
                modeItemsShown++;
                needsSound = true;
                if (modeItemsShown == modeNames.length) {

                    if (resumeMode == flagOn) {

                        modeSelection = savedMode;

                    } else {

                        modeSelection = 0;

                    }
                    animationDone = flagOn;

                }
                lastAnimTime = System.currentTimeMillis();

            }
            // Coming back from the level phase, the level row shrinks toward its current target.
            // On arrival the target is reset to its full width so the next visit to phase 20 grows
            // it again.
            if (levelRowWidth > levelRowTargetWidth) {

                levelRowWidth -= (levelRowWidth - levelRowTargetWidth) / 3 + 1;
                if (levelRowWidth <= levelRowTargetWidth) {

                    levelRowWidth = levelRowTargetWidth;
                    // Full row width is 25 per item plus 4, matching drawRow's 25 px step; with
                    // five level entries that is 21*5 + 4*6 = 129.
                    levelRowTargetWidth = (tileWidth - arrowWidth) * levelNameIds.length + (padding << 1) * (levelNameIds.length + 1);
                    animationDone = flagOn;

                }
                drawRow(g, levelRowY, levelRowWidth, levelRowTargetWidth, rowHeight, rowTipWidth, levelIcons, levelSelection, -1, levelItemsShown,
                        unlockedLevels, (byte) 20, false);

            }

        }
        if (screenState >= 19 && screenState != 22 && menuState != 2 && modeSelection != -1) {

            byte mode = modeSelection;
            int labelX = 0;
            int labelWidth = 24;
            if (mode >= 1) {

                labelX += 24;
                labelWidth = 19;

            }
            if (mode == 2) {

                labelX += 19;
                labelWidth = 56;

            }
            if (menuState == 0) {

                // In state 0 the mode label is centred in a 56 px slot 65 px from the right edge
                // and vertically centred; otherwise it is centred over the mode row.
                g.drawRegion(modeLabelsImage, labelX, 0, labelWidth, modeLabelsImage.getHeight(), 0, screenWidth - 65 + (56 - labelWidth) / 2,
                        screenHeight - modeLabelsImage.getHeight() >> 1, 0);

            } else {

                g.drawRegion(modeLabelsImage, labelX, 0, labelWidth, modeLabelsImage.getHeight(), 0, (modeRowWidth - labelWidth) / 2,
                        modeRowY - modeLabelsImage.getHeight() - 15, 0);

            }

        }
        if (screenState >= 19 && menuState == 0) {

            // secondPlayerMode is passed as the other selected choice, so neither player's mode
            // gets the cursor overlay. In state 0 the row sits 30 px above the bottom.
            drawRow(g, screenHeight - rowHeight - 30, modeRowWidth, modeRowTargetWidth, rowHeight, rowTipWidth, backImage, modeSelection,
                    secondPlayerMode, modeItemsShown, availableModes, (byte) 19, false);
            if (screenState == 19 && blink == flagOn) {

                int highlightX;
                if (secondPlayerTurn == 0) {

                    // The highlight x uses drawRow's item step: padding + index*25, so mode 2
                    // flashes at x 52.
                    highlightX = padding + modeSelection * (tileWidth - arrowWidth + (padding << 1));

                } else {

                    highlightX = padding + secondPlayerMode * (tileWidth - arrowWidth + (padding << 1));

                }
                drawHighlight(g, highlightX, screenHeight - rowHeight - 30 + padding, tileWidth, cellHeight, arrowWidth);

            }

        } else if (screenState >= 19) {

            drawRow(g, modeRowY, modeRowWidth, modeRowTargetWidth, rowHeight, rowTipWidth, backImage, modeSelection, secondPlayerMode,
                    modeItemsShown, availableModes, (byte) 19, false);
            if (screenState == 19 && blink == flagOn) {

                int highlightX;
                if (secondPlayerTurn == 0) {

                    highlightX = padding + modeSelection * (tileWidth - arrowWidth + (padding << 1));

                } else {

                    highlightX = padding + secondPlayerMode * (tileWidth - arrowWidth + (padding << 1));

                }
                drawHighlight(g, highlightX, modeRowY + padding, tileWidth, cellHeight, arrowWidth);

            }

        }
        if (secondPlayerTurn == 0 && modeSelection != -1 && screenState != 22 && menuState == 0) {

            labelFont.drawString(g, modeNames[modeSelection], padding << 1, screenHeight - rowHeight - 30 - labelFont.getHeight() - (padding >> 1));

        } else if (secondPlayerTurn == 0 && modeSelection != -1 && screenState != 22) {

            labelFont.drawString(g, modeNames[modeSelection], padding << 1, modeRowY - labelFont.getHeight() - (padding >> 1));

        } else if (secondPlayerTurn == flagOn && secondPlayerMode != -1 && screenState != 22) {

            labelFont.drawString(g, modeNames[secondPlayerMode], padding << 1, modeRowY - labelFont.getHeight() - (padding >> 1));

        }
        if (screenState == 20) {

            // Slide the level row in, then reveal its items one by one
            if (levelRowWidth < levelRowTargetWidth) {

                levelRowWidth += (levelRowTargetWidth - levelRowWidth) / 3 + 1;
                if (levelRowWidth >= levelRowTargetWidth) {

                    levelRowWidth = levelRowTargetWidth;

                }

            } else if (levelItemsShown < levelNameIds.length && System.currentTimeMillis() - lastAnimTime >= 200L) {

                levelItemsShown++;
                needsSound = true;
                if (levelItemsShown == levelNameIds.length) {

                    animationDone = flagOn;
                    // Once all levels are shown, state 0 preselects the saved level and other
                    // states start at level 0.
                    if (menuState == 0) {

                        levelSelection = savedLevel;

                    } else {

                        levelSelection = 0;

                    }

                }
                lastAnimTime = System.currentTimeMillis();

            }
            // Returning from phase 21, the difficulty panel slides right while it shrinks. On
            // arrival its target is reset to the widest difficulty string (26 to 28) plus
            // 6*padding + 10, ready for the next grow.
            if (panelWidth > panelTargetWidth) {

                panelWidth -= (panelWidth - panelTargetWidth) / 3 + 1;
                panelX = screenWidth - panelWidth + 10;
                if (panelWidth <= panelTargetWidth) {

                    panelWidth = panelTargetWidth;
                    panelX = screenWidth - panelWidth + 10;
                    animationDone = flagOn;
                    lastAnimTime = System.currentTimeMillis();
                    panelTargetWidth = Math.max(labelFont.stringWidth(RecordStoreUtil.getString(26)), labelFont.stringWidth(RecordStoreUtil.getString(27)));
                    panelTargetWidth = Math.max(panelTargetWidth, labelFont.stringWidth(RecordStoreUtil.getString(28)));
                    panelTargetWidth += padding * 6 + 10;

                }

            }

        }
        if (screenState >= 20) {

            drawRow(g, levelRowY, levelRowWidth, levelRowTargetWidth, rowHeight, rowTipWidth, levelIcons, levelSelection, -1, levelItemsShown,
                    unlockedLevels, (byte) 20, false);
            if (screenState == 20 && blink == flagOn && levelSelection != -1) {

                drawHighlight(g, padding + levelSelection * (tileWidth - arrowWidth + (padding << 1)), levelRowY + padding, tileWidth, cellHeight, arrowWidth);

            }

        }
        if (levelSelection != -1 && screenState != 22) {

            labelFont.drawString(g, RecordStoreUtil.getString(levelNameIds[levelSelection]), padding << 1, levelRowY - labelFont.getHeight() - (padding >> 1));

        }
        int previewX = 0;
        if (screenState >= 20 && screenState != 22 && levelSelection != -1) {

            // The preview is centred between one third of the screen and a point 47 px from the
            // right; at width 208 with a 40 px preview, x = 69 + (92 - 40)/2 = 95.
            previewX = screenWidth / 3 + (screenWidth - 47 - screenWidth / 3 - fieldPreviews[levelSelection].getWidth()) / 2;
            g.drawImage(fieldPreviews[levelSelection], previewX, panelY - padding * 3 + labelFont.getHeight(), 0);
            String size = new StringBuffer().append("").append(fieldSizes[levelSelection][0]).append(" x ").append(fieldSizes[levelSelection][1]).toString();
            labelFont.drawString(g, size, previewX + (fieldPreviews[levelSelection].getWidth() - labelFont.stringWidth(size) >> 1), panelY - padding * 3);

        }
        if (screenState == 21) {

            // The panel grows by the same easing, with its left edge kept at screenWidth -
            // panelWidth + 10. The mine count under the preview appears only after the panel has
            // settled.
            if (panelWidth < panelTargetWidth) {

                panelWidth += (panelTargetWidth - panelWidth) / 3 + 1;
                panelX = screenWidth - panelWidth + 10;
                if (panelWidth >= panelTargetWidth) {

                    panelWidth = panelTargetWidth;
                    panelX = screenWidth - panelWidth + 10;
                    animationDone = flagOn;
                    lastAnimTime = System.currentTimeMillis();

                }

            } else {

                String mines = new StringBuffer().append("").append(mineCounts[levelSelection][difficultyChoice]).append(" ")
                        .append(RecordStoreUtil.getString(25)).toString();
                labelFont.drawString(g, mines, previewX + (fieldPreviews[levelSelection].getWidth() - labelFont.stringWidth(mines) >> 1),
                        panelY + panelHeight - labelFont.getHeight() + padding * 3);

            }

        }
        // Difficulty panel
        g.setColor(16758132);
        // The panel is always drawn at panelX and runs screenWidth wide past the right edge. While
        // its width is small, panelX is near or beyond the edge, so little of it shows.
        g.fillRoundRect(panelX - (padding << 1), panelY - (padding << 1), screenWidth, 30, 10, 10);
        g.setColor(9585664);
        g.fillRoundRect(panelX - (padding << 1), panelY + panelHeight - 30, screenWidth, (padding << 1) + 30, 10, 10);
        g.setColor(16762259);
        g.fillRect(panelX + 1, panelY - (padding << 1), screenWidth, (padding << 1) + 1);
        g.setColor(16678155);
        g.fillRect(panelX - (padding << 1), panelY + 1, (padding << 1) + 1, panelHeight - 2);
        g.setColor(5646336);
        g.fillRect(panelX + 1, panelY + panelHeight - 1, screenWidth, (padding << 1) + 1);
        g.setColor(12474624);
        g.fillRoundRect(panelX, panelY, screenWidth, panelHeight, 4, 4);
        int textX = panelX + padding;
        int textY = panelY + (padding << 1);
        int textId = 26;
        for (int choice = 0; choice < 3; choice++) {

            if (choice == difficultyChoice) {

                int arrowY = textY;
                // With an odd font height the arrow moves down one pixel to stay vertically
                // centred on the text.
                if (labelFont.getHeight() % 2 != 0) {

                    arrowY++;

                }
                if (blink == flagOn) {

                    // -1 sets white, since only the low 24 bits are used as the colour. The
                    // selected arrow is white on blink frames and black otherwise.
                    g.setColor(-1);

                } else {

                    g.setColor(0);

                }
                g.fillTriangle(textX, arrowY + padding, textX + (padding << 1) + 1, arrowY + labelFont.getHeight() / 2, textX, arrowY + labelFont.getHeight() - padding);
                // The selected difficulty's text is indented 3*padding+1 to make room for the
                // arrow; textId steps through strings 26 to 28 in both branches.
                labelFont.drawString(g, RecordStoreUtil.getString(textId++), textX + padding * 3 + 1, textY);

            } else {

                labelFont.drawString(g, RecordStoreUtil.getString(textId++), textX, textY);

            }
            textY += padding + labelFont.getHeight();

        }
        if (screenState == 22) {

            // Slide everything out and fade to black, then start the game
            if (exitStarted == 0 && modeRowWidth <= rowTipWidth && levelRowWidth <= rowTipWidth && panelWidth <= rowTipWidth
                    && fadeRed == 0 && fadeGreen == 0 && fadeBlue == 0) {

                stopPlayback();
                exitStarted = flagOn;
                // The soft keys below are drawn after this flush, so they appear on the next
                // flushed frame. The chosen difficulty and level are stored before returning
                // flagOn.
                flushGraphics();
                savedDifficulty = (byte) difficultyChoice;
                savedLevel = levelSelection;
                if (resumeMode == 0) {

                    Hud.drawLeftSoftKey(g, RecordStoreUtil.getString(15));

                }
                Hud.drawRightSoftKey(g, RecordStoreUtil.getString(75));
                return flagOn;

            }
            // Each exit frame the rows lose 19 px and the panel moves 38 px right. A row at 129 px
            // reaches the tip width of 23 within 6 frames.
            modeRowWidth -= 19;
            levelRowWidth -= 19;
            panelX += 38;
            panelWidth = screenWidth - panelX;
            // Each colour channel drops by 10 and is clamped at 0; 25 goes to 15, then 5, then 0.
            if (fadeRed >= 10) {

                fadeRed -= 10;

            } else {

                fadeRed = 0;

            }
            if (fadeGreen >= 10) {

                fadeGreen -= 10;

            } else {

                fadeGreen = 0;

            }
            if (fadeBlue >= 10) {

                fadeBlue -= 10;

            } else {

                fadeBlue = 0;

            }

        }
        // The left soft key is offered only for a new game, not on the resume path; the right soft
        // key is always drawn.
        if (resumeMode == 0) {

            Hud.drawLeftSoftKey(g, RecordStoreUtil.getString(15));

        }
        Hud.drawRightSoftKey(g, RecordStoreUtil.getString(75));
        return 0;

    }

}
