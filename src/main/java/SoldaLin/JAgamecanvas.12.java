/*
 * Draws one frame of a multi-step selection screen on a MIDP GameCanvas, and advances that
 * screen's animations as a side effect of drawing. drawFrame must run every frame. Each call eases
 * panel widths toward targets, reveals list entries one at a time every 200 ms, and raises
 * actionFlag when a step's motion settles. menuState moves from 19 (first list) to 20 (second
 * list), then 21 (a three-option side bar), then 22. At 22 everything slides out and fades to
 * black, and then a single AnimationThread is started. lastTickTime is shared by the one-second
 * blink and the reveal timer, so each restarts the other's clock.
 */
package SoldaLin;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AnimatedSprite;
import unnamed.GameMenu;
import unnamed.Messages;
import unnamed.BitmapFont;
import unnamed.AnimatedSprite2;

/**
 * The mutable fields below carry the animation state from one drawFrame call to the next, so
 * changing one usually changes how later frames move.
 */
public class JAgamecanvas extends GameCanvas implements Runnable {
    /**
     * Fixed layout size. Every centred or sliding position below is computed from these two
     * values, not from the canvas's real dimensions.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 260;
    public Thread gameThread;
    public AnimationThread animThread;
    public static boolean paused = false;
    /**
     * flagOn and flagOff serve as true/false for the byte-valued flags such as actionFlag,
     * focusMode, levelMode, needsSave and the per-frame blink.
     */
    public static byte flagOn = 1;
    public byte selectedIndex = -1;
    public static byte flagOff = 0;
    public static JAmain mainMidlet = null;
    public int hoverIndex = -1;
    public static int cellWidth2 = 40;
    public int baseY2 = JAgamecanvas.cellHeight2 - JAgamecanvas.cellHeight3;
    private static int[][] particles;
    public static int score;
    public static BitmapFont bigFont;
    public static BitmapFont smallFont;
    public static BitmapFont font2;
    public int animFrame2 = 0;
    private byte lastSelection = -1;
    private byte lastCursor = -1;
    /**
     * Indexed by lastCursor. Each row is printed under the preview image as "cols x rows", so row
     * 1 shows "10 x 15".
     */
    public byte[][] mapSizes = { {10, 10}, {10, 15}, {15, 15}, {15, 20}, {15, 30}};
    /**
     * Indexed as mapThresholds[lastCursor][elapsed] and shown in state 21 followed by message 25.
     * For example, lastCursor 2 with elapsed 1 prints "32 " plus that message.
     */
    public byte[][] mapThresholds = { {10, 12, 17}, {17, 20, 24}, {27, 32, 38}, {39, 45, 54}, {63, 72, 86}};
    public byte commandCode = -1;
    /**
     * Runs 19, 20, 21, 22. Values below 22 also serve as the message id of the subtitle line.
     */
    public byte menuState = 19;
    /**
     * Index 0..2 of the highlighted side-bar option. It selects message 26 + elapsed for the
     * marker and picks the mapThresholds column.
     */
    public int elapsed = 0;
    /**
     * Current width of the first list panel, eased each frame toward elapsed2.
     */
    public int cursorX4 = 0;
    public int panelY = 135;
    public int elapsed2 = 0;
    public int listHeight = 0;
    public int barTarget = 0;
    /**
     * Cells are laid out at a pitch of cellWidth - cellPadding + margin * 2, which is 28 - 7 + 4 =
     * 25 pixels with these defaults.
     */
    public int cellWidth = 28;
    public int cellHeight = 19;
    public int margin = 2;
    public int cellPadding = 7;
    public int rowHeight = 23;
    public int revealCount = 0;
    public int itemRevealCount = 0;
    /**
     * Raised whenever a slide or reveal sequence finishes. drawFrame only ever sets it.
     */
    public byte actionFlag = JAgamecanvas.flagOff;
    public int listBaseY;
    public int cursorX = 0;
    public int headerX = 0;
    public int bottomY = 0;
    public int barX = 0;
    public int footerY = 0;
    public int bottomPadding = 0;
    /**
     * Shared clock for the one-second blink and the 200 ms reveal steps. Both reset it.
     */
    public long lastTickTime = 0L;
    public byte levelMode = 0;
    public byte focusMode = JAgamecanvas.flagOff;
    public byte focusIndex = -1;
    public Image backgroundImage = null;
    public Image[] isoImages = null;
    public Image footerImage = null;
    public static final String[] characterNames;
    public static final int[] characterImageIds;
    public static byte backgroundPattern;
    public static byte careerLevel;
    public int cursorOffset;
    /**
     * cursorOffset, fadeGreen and fadeBlue are the red, green and blue parts of the background
     * fill. State 22 lowers all three to 0.
     */
    public int fadeGreen;
    public int fadeBlue;
    private static AnimatedSprite mainSprite;
    public byte difficulty = 0;
    private byte bonusKind = 0;
    private byte bonusMode = 0;
    private static byte needsSave;
    public boolean animating2 = false;
    /**
     * Alternates so that the sprite advances one frame on every second call.
     */
    public byte cursorPhase = JAgamecanvas.flagOn;

    /**
     * Returns 0 after a full draw. There are two early exits: flagOff after resetShop, or whatever
     * drawLevelSelect returns. The caller must invoke it every frame, because each call moves the
     * animations one step.
     */
    private byte drawFrame(Graphics graphics) {
        graphics.setColor(this.cursorOffset, this.fadeGreen, this.fadeBlue);
        graphics.fillRect(0, 0, JAgamecanvas.screenWidth, JAgamecanvas.screenHeight);
        int bgPattern = JAgamecanvas.backgroundPattern;
        if (this.commandCode == 2 && bgPattern == 1) {
            bgPattern++;
        }
        // With commandCode 0, focusMode and levelMode replace the whole screen, and nothing below
        // is drawn.
        if (this.commandCode == 0 && this.focusMode == JAgamecanvas.flagOn) {
        	this.resetShop();
        	return JAgamecanvas.flagOff;
        }
        if (this.commandCode == 0 && this.levelMode == JAgamecanvas.flagOn) {
            byte levelResult = this.drawLevelSelect(graphics);
            // needsSave is consumed only when no fade is running. Resetting lastTickTime here
            // restarts both the blink and the reveal timing.
            if (!this.isFadingOut() && JAgamecanvas.needsSave == JAgamecanvas.flagOn) {
                this.startFade();
                this.lastTickTime = System.currentTimeMillis();
                JAgamecanvas.needsSave = JAgamecanvas.flagOff;
            }
            return levelResult;
        }
        long now = System.currentTimeMillis();
        byte blink = JAgamecanvas.flagOff;
        // blink is true only on the frame where a full second has passed. Because that frame also
        // resets the clock, the arrows and the white option marker appear on roughly one frame per
        // second.
        if (now - this.lastTickTime >= 1000L) {
            this.lastTickTime = now;
            blink = JAgamecanvas.flagOn;
        }
        this.drawFrame2(graphics);
        String text = "";
        if (this.menuState != 22) {
            // commandCode 0..3 picks the title message (17, 18, 23 or 24). Mode 0 also draws a box
            // labelled with message 26 + bonusMode.
            if (this.commandCode == 0) {
                text = Messages.message(17);
                this.drawMenuItem(graphics, 20 + JAgamecanvas.bigFont.lineHeight, JAgamecanvas.bigFont.stringWidth(Messages.message
                		(26 + this.bonusMode)), 3, JAgamecanvas.font2.lineHeight + 1, 17, null, 0, 0, 0, 0, (byte) 1, true);
                JAgamecanvas.font2.drawString(graphics, Messages.message(26 + this.bonusMode), 4, 20 + JAgamecanvas.bigFont.lineHeight);
            } else if (this.commandCode == 1) {
            	int textId = 18;
                text = Messages.message(textId);
            } else if (this.commandCode == 2) {
            	int textId = 23;
            	text = Messages.message(textId);
            } else if (this.commandCode == 3) {
            	int textId = 24;
            	text = Messages.message(textId);
            }
            GameMenu.drawButton(graphics, text, 0, 10);
        }
        // The subtitle is drawn for every non-zero command, and for command 0 only while the first
        // list is active. Command 0 left-aligns it, while others centre it using the text width.
        if (this.commandCode != 0 && this.commandCode != 22 || this.commandCode == 0 && this.menuState == 19) {
        	String text1 = "";
            if (this.menuState < 22) {
                text1 = Messages.message(this.menuState);
            }
            // Command 2 prefixes the subtitle with message 175 and " 1 " or " 2 ", depending on
            // focusMode.
            if (this.commandCode == 2 && this.menuState == 19 && this.focusMode == JAgamecanvas.flagOff) {
            	text1 = Messages.message(175) + " 1 " + text1;
            } else if (this.commandCode == 2 && this.menuState == 19 && this.focusMode == JAgamecanvas.flagOn) {
            	text1 = Messages.message(175) + " 2 " + text1;
            }
            if (this.menuState == 19 && this.commandCode == 0 && this.levelMode == 1) {
                text1 = "";
            }
            if (this.commandCode == 0) {
            	JAgamecanvas.smallFont.drawString(graphics, text1, 2, 26 + JAgamecanvas.bigFont.lineHeight + JAgamecanvas.font2.lineHeight);
            } else {
            	JAgamecanvas.smallFont.drawString(graphics, text1, (JAgamecanvas.screenWidth - JAgamecanvas.smallFont.stringWidth(text1)) / 2,
            			this.margin + JAgamecanvas.bigFont.lineHeight + 16);
            }
        }
        if (this.menuState == 19) {
            // Eases by a third of the remaining gap plus one, so the motion always finishes. From
            // 0 toward 100 it goes 34, 57, 72, and so on, then clamps.
            if (this.cursorX4 < this.elapsed2) {
                this.cursorX4 += (this.elapsed2 - this.cursorX4) / 3 + 1;
                if (this.cursorX4 >= this.elapsed2) {
                    this.cursorX4 = this.elapsed2;
                }
            } else if (this.revealCount < JAgamecanvas.characterNames.length && System.currentTimeMillis() - this.lastTickTime >= 200L) {
                ++this.revealCount;
                this.animating2 = true;
                if (this.revealCount == JAgamecanvas.characterNames.length) {
                	// The initial selection is difficulty when levelMode is on and 0 otherwise.
                	this.lastSelection = (byte) ((byte) ((this.levelMode == JAgamecanvas.flagOn) ? this.difficulty : 0));
                    this.actionFlag = JAgamecanvas.flagOn;
                }
                this.lastTickTime = System.currentTimeMillis();
            }
            // In state 19 the second panel shrinks toward listHeight. When it gets there,
            // listHeight becomes the full open width that state 20 grows back to.
            if (this.cursorX > this.listHeight) {
                this.cursorX -= (this.cursorX - this.listHeight) / 3 + 1;
                if (this.cursorX <= this.listHeight) {
                    this.cursorX = this.listHeight;
                    // Full width is the cell contents plus margins on both sides of every cell.
                    // For five entries with the defaults: 21 * 5 + 4 * 6 = 129.
                    this.listHeight = (this.cellWidth - this.cellPadding) * JAgamecanvas.characterImageIds.length + this.margin * 2 * (JAgamecanvas.characterImageIds.length + 1);
                    this.actionFlag = JAgamecanvas.flagOn;
                } 
                this.drawMenuItem(graphics, this.listBaseY, this.cursorX, this.listHeight, this.bottomPadding, this.rowHeight, this.footerImage, this.lastCursor, -1, this.itemRevealCount, JAgamecanvas.careerLevel, (byte) 20, false);
            } 
        }
        // The sprite's active flag is true only while it is drawn and advanced, and is cleared
        // again right after.
        if (this.menuState >= 19 && this.menuState != 22 && this.commandCode != 2 && this.lastSelection != -1 && JAgamecanvas.mainSprite != null) {
            ((AnimatedSprite2) JAgamecanvas.mainSprite).active = true;
            if (this.commandCode == 0) {
                // Command 0 centres the sprite in a 56-wide slot near the right edge and
                // vertically on the screen. Other commands centre it over the first panel's
                // current width, above panelY.
                JAgamecanvas.mainSprite.setPosition(JAgamecanvas.screenWidth - 65 + (56 - JAgamecanvas.mainSprite.width) / 2, JAgamecanvas.screenHeight - JAgamecanvas.mainSprite.height >> 1);
            } else {
                JAgamecanvas.mainSprite.setPosition((this.cursorX4 - JAgamecanvas.mainSprite.width) / 2, this.panelY - JAgamecanvas.mainSprite.height - 15);
            }
            JAgamecanvas.mainSprite.draw(graphics);
            if (this.cursorPhase == 1) {
            	JAgamecanvas.mainSprite.advance();
                this.cursorPhase = 0;
            }
            else {
            	++this.cursorPhase;
            }
            ((AnimatedSprite2) JAgamecanvas.mainSprite).active = false;
        }
        if (this.menuState >= 19 && this.commandCode == 0) {
            this.drawMenuItem(graphics, JAgamecanvas.screenHeight - this.bottomPadding - 30, this.cursorX4, this.elapsed2, this.bottomPadding, this.rowHeight, this.backgroundImage, this.lastSelection, this.focusIndex, this.revealCount, JAgamecanvas.backgroundPattern, (byte)
            		19, false);
            if (this.menuState == 19 && blink == JAgamecanvas.flagOn) {
            	int offset = 0;
                // Arrow x is margin plus the index times the 25-pixel pitch. Index 2 gives 2 + 2 *
                // 25 = 52. The index comes from focusIndex when focusMode is on and from
                // lastSelection otherwise.
                offset += this.margin + ((this.focusMode == JAgamecanvas.flagOff) ? this.lastSelection
                    : this.focusIndex) * (this.cellWidth - this.cellPadding + this.margin * 2);
                this.drawArrowButton(graphics, offset, JAgamecanvas.screenHeight - this.bottomPadding - 30 + this.margin, this.cellWidth, this.cellHeight, this.cellPadding);
            }
        } else if (this.menuState >= 19) {
            this.drawMenuItem(graphics, this.panelY, this.cursorX4, this.elapsed2, this.bottomPadding, this.rowHeight, this.backgroundImage, this.lastSelection, this.focusIndex, this.revealCount, JAgamecanvas.backgroundPattern, (byte) 19, false);
            if (this.menuState == 19 && blink == JAgamecanvas.flagOn) {
            	int offset = 0;
                offset += this.margin + ((this.focusMode == JAgamecanvas.flagOff) ? this.lastSelection
                    : this.focusIndex) * (this.cellWidth - this.cellPadding + this.margin * 2);
                this.drawArrowButton(graphics, offset, this.panelY + this.margin, this.cellWidth, this.cellHeight, this.cellPadding);
            }
        }
        // Labels the current entry with its name, just above the panel. Command 0 uses the
        // bottom-anchored panel, while others use panelY.
        if (this.focusMode == JAgamecanvas.flagOff && this.lastSelection != -1 && this.menuState != 22 && this.commandCode == 0) {
        	JAgamecanvas.smallFont.drawString(graphics, JAgamecanvas.characterNames[this.lastSelection],
            		this.margin * 2, JAgamecanvas.screenHeight - this.bottomPadding - 30 - JAgamecanvas.smallFont.lineHeight - (this.margin >> 1));
        } else if (this.focusMode == JAgamecanvas.flagOff && this.lastSelection != -1 && this.menuState != 22) {
        	JAgamecanvas.smallFont.drawString(graphics, JAgamecanvas.characterNames[this.lastSelection], this.margin * 2,
            		this.panelY - JAgamecanvas.smallFont.lineHeight - (this.margin >> 1));
        } else if (this.focusMode == JAgamecanvas.flagOn && this.focusIndex != -1 && this.menuState != 22) {
        	JAgamecanvas.smallFont.drawString(graphics, JAgamecanvas.characterNames[this.focusIndex], this.margin * 2,
            		this.panelY - JAgamecanvas.smallFont.lineHeight - (this.margin >> 1));
        }
        if (this.menuState == 20) {
            // State 20 grows the second panel back to listHeight, then reveals its entries every
            // 200 ms. After the last one, lastCursor starts at bonusKind for command 0 and at 0
            // otherwise.
            if (this.cursorX < this.listHeight) {
                this.cursorX += (this.listHeight - this.cursorX) / 3 + 1;
                if (this.cursorX >= this.listHeight) {
                    this.cursorX = this.listHeight;
                }
            } else if (this.itemRevealCount < JAgamecanvas.characterImageIds.length && System.currentTimeMillis() - this.lastTickTime >= 200L) {
                ++this.itemRevealCount;
                this.animating2 = true;
                if (this.itemRevealCount == JAgamecanvas.characterImageIds.length) {
                    this.actionFlag = JAgamecanvas.flagOn;
                    this.lastCursor = (byte) ((byte) ((this.commandCode == 0) ? this.bonusKind : 0));
                }
                this.lastTickTime = System.currentTimeMillis();
            }
            // Slides the side bar out. headerX is always screenWidth - barX + 10, so a barX of 0
            // puts the bar at x 250, past the 240-pixel screen.
            if (this.barX > this.barTarget) {
                this.barX -= (this.barX - this.barTarget) / 3 + 1;
                this.headerX = JAgamecanvas.screenWidth - this.barX + 10;
                if (this.barX <= this.barTarget) {
                    this.barX = this.barTarget;
                    this.headerX = JAgamecanvas.screenWidth - this.barX + 10;
                    this.actionFlag = JAgamecanvas.flagOn;
                    this.lastTickTime = System.currentTimeMillis();
                    // Once the bar has slid away, barTarget is reset to the widest of messages
                    // 26..28 plus margin * 6 + 10 (22 with the defaults). State 21 then opens the
                    // bar to exactly that width.
                    this.barTarget = Math.max(JAgamecanvas.smallFont.stringWidth(Messages.message(26)), JAgamecanvas.smallFont.stringWidth(Messages.message(27)));
                    this.barTarget = Math.max(this.barTarget, JAgamecanvas.smallFont.stringWidth(Messages.message(28)));
                    this.barTarget += this.margin * 6 + 10;
                } 
            } 
        } 
        if (this.menuState >= 20 && this.commandCode == 0) {
            this.drawMenuItem(graphics, this.listBaseY, this.cursorX, this.listHeight, this.bottomPadding, this.rowHeight, this.footerImage, this.lastCursor, -1, this.itemRevealCount, JAgamecanvas.careerLevel, (byte) 20, false);
            if (this.menuState == 20 && blink == JAgamecanvas.flagOn && this.lastCursor != -1) {
                this.drawArrowButton(graphics, this.margin + this.lastCursor * (this.cellWidth - this.cellPadding + this.margin * 2), this.listBaseY + this.margin,
                		this.cellWidth, this.cellHeight, this.cellPadding);
            }
        } else if (this.menuState >= 20) {
            this.drawMenuItem(graphics, this.listBaseY, this.cursorX, this.listHeight, this.bottomPadding, this.rowHeight, this.footerImage, this.lastCursor, -1, this.itemRevealCount, JAgamecanvas.careerLevel, (byte) 20, false);
            if (this.menuState == 20 && blink == JAgamecanvas.flagOn && this.lastCursor != -1) {
                this.drawArrowButton(graphics, this.margin + this.lastCursor * (this.cellWidth - this.cellPadding + this.margin * 2), this.listBaseY + this.margin,
                		this.cellWidth, this.cellHeight, this.cellPadding);
            }
        }
        if (this.lastCursor != -1 && this.menuState != 22) {
        	// characterImageIds holds message ids, so the label is looked up through Messages
        	// rather than shown directly.
        	JAgamecanvas.smallFont.drawString(graphics, Messages.message(JAgamecanvas.characterImageIds[this.lastCursor]),
            		this.margin * 2, this.listBaseY - JAgamecanvas.smallFont.lineHeight - (this.margin >> 1));
        }
        int imageX = 0;
        if (this.menuState >= 20 && this.menuState != 22 && this.lastCursor != -1) {
            // Centres the preview between one third of the screen and 47 pixels from the right
            // edge. With width 240 and a 60-pixel image: 80 + (113 - 60) / 2 = 106.
            imageX = JAgamecanvas.screenWidth / 3 + (JAgamecanvas.screenWidth - 47 - JAgamecanvas.screenWidth / 3 - this.isoImages[this.lastCursor].getWidth()) / 2;
            graphics.drawImage(this.isoImages[this.lastCursor], imageX, this.bottomY - this.margin * 3 + JAgamecanvas.smallFont.lineHeight, 0);
            String label = "" + this.mapSizes[this.lastCursor][0] + " x " + this.mapSizes[this.lastCursor][1];
            JAgamecanvas.smallFont.drawString(graphics, label,
            		imageX + (this.isoImages[this.lastCursor].getWidth() - JAgamecanvas.smallFont.stringWidth(label) >> 1), this.bottomY - this.margin * 3);
        } 
        // State 21 grows the side bar to barTarget. Only once it is fully open is the threshold
        // line for the highlighted option drawn under the preview.
        if (this.menuState == 21) {
            if (this.barX < this.barTarget) {
                this.barX += (this.barTarget - this.barX) / 3 + 1;
                this.headerX = JAgamecanvas.screenWidth - this.barX + 10;
                if (this.barX >= this.barTarget) {
                    this.barX = this.barTarget;
                    this.headerX = JAgamecanvas.screenWidth - this.barX + 10;
                    this.actionFlag = JAgamecanvas.flagOn;
                    this.lastTickTime = System.currentTimeMillis();
                } 
            } else {
            	String label = "" + this.mapThresholds[this.lastCursor][this.elapsed] + " " + Messages.message(25);
                JAgamecanvas.smallFont.drawString(graphics, label, imageX + (this.isoImages[this.lastCursor].getWidth() - JAgamecanvas.smallFont.stringWidth(label) >> 1),
                		this.bottomY + this.footerY - JAgamecanvas.smallFont.lineHeight + this.margin * 3);
            } 
        } 
        // Layered rounded rectangles anchored at headerX form the side bar. They move with
        // headerX, and are off screen whenever barX is 0.
        graphics.setColor(16758132);
        graphics.fillRoundRect(this.headerX - this.margin * 2, this.bottomY - this.margin * 2, JAgamecanvas.screenWidth, 30, 10, 10);
        graphics.setColor(9585664);
        graphics.fillRoundRect(this.headerX - this.margin * 2, this.bottomY + this.footerY - 30, JAgamecanvas.screenWidth, this.margin * 2 + 30, 10, 10);
        graphics.setColor(16762259);
        graphics.fillRect(this.headerX + 1, this.bottomY - this.margin * 2, JAgamecanvas.screenWidth, this.margin * 2 + 1);
        graphics.setColor(16678155);
        graphics.fillRect(this.headerX - this.margin * 2, this.bottomY + 1, this.margin * 2 + 1, this.footerY - 2);
        graphics.setColor(5646336);
        graphics.fillRect(this.headerX + 1, this.bottomY + this.footerY - 1, JAgamecanvas.screenWidth, this.margin * 2 + 1);
        graphics.setColor(12474624);
        graphics.fillRoundRect(this.headerX, this.bottomY, JAgamecanvas.screenWidth, this.footerY, 4, 4);
        int textX = this.headerX + this.margin;
        int textY = this.bottomY + this.margin * 2;
        int textId = 26;
        // Draws options 26, 27 and 28. The one at elapsed gets a triangle marker and is shifted
        // right by margin * 3 + 1 pixels to make room for it.
        for (int idx = 0; idx < 3; ++idx) {
            if (idx == this.elapsed) {
                int markerY = textY;
                // Adds a pixel for odd line heights so the triangle sits centred on the text.
                if (JAgamecanvas.smallFont.lineHeight % 2 != 0) {
                    ++markerY;
                }
                if (blink == JAgamecanvas.flagOn) {
                    graphics.setColor(-1);
                } else {
                    graphics.setColor(0);
                }
                graphics.fillTriangle(textX, markerY + this.margin, textX + (this.margin * 2 + 1), markerY + JAgamecanvas.smallFont.lineHeight / 2, textX, markerY + JAgamecanvas.smallFont.lineHeight - this.margin);
                JAgamecanvas.smallFont.drawString(graphics, Messages.message(textId++), textX + this.margin * 3 + 1, textY);
            } else {
            	JAgamecanvas.smallFont.drawString(graphics, Messages.message(textId++), textX, textY);
            }
            textY += this.margin + JAgamecanvas.smallFont.lineHeight;
        }
        // The exit transition runs every frame in state 22. The worker thread starts only when the
        // panels are at or below rowHeight and the background is fully black, and the null check
        // keeps it from starting twice.
        if (this.menuState == 22) {
            if (this.animThread == null && this.cursorX4 <= this.rowHeight && this.cursorX <= this.rowHeight && this.barX <= this.rowHeight && this.cursorOffset == 0
            		&& this.fadeGreen == 0 && this.fadeBlue == 0) {
                // everything has slid out and faded to black: start the worker thread once
                this.startFadeReset();
                (this.animThread = new AnimationThread(this, this.commandCode, this.lastCursor, (byte) this.elapsed, this.levelMode)).start();
            }
            // Each frame the panels shrink by 19 and the bar moves 38 to the right. Each colour
            // part drops by 10 and clamps at 0, so 255 reaches 0 after 26 frames.
            this.cursorX4 -= 19;
            this.cursorX -= 19;
            this.headerX += 38;
            this.barX = JAgamecanvas.screenWidth - this.headerX;
            this.cursorOffset = ((this.cursorOffset >= 10) ? (this.cursorOffset - 10) : 0);
            this.fadeGreen = ((this.fadeGreen >= 10) ? (this.fadeGreen - 10) : 0);
            this.fadeBlue = ((this.fadeBlue >= 10) ? (this.fadeBlue - 10) : 0);
        } 
        // The right label (message 15) is hidden while levelMode is on. The left label (message
        // 75) is always drawn.
        if (this.levelMode == JAgamecanvas.flagOff) {
            GameMenu.drawRightLabel(graphics, Messages.message(15));
        }
        GameMenu.drawLeftLabel(graphics, Messages.message(75));
        return 0;
    }
}
