/*
 * Runs menu-style screens on a MIDP GameCanvas: a staged pick menu, a full-screen fade overlay and
 * a shop screen. drawMenuState reads the static keyState once per call and moves menuState from 19
 * through 20 and 21 to 22. The back code 1024 steps back a stage or leaves through the GameMenu.
 * The fade is a small state machine: startFade, startFadeFromMid and startFadeReset set it, and
 * drawFade advances it one row per call, using rows that initGradient must build first. resetShop
 * sets up the shop state and snapshots it, then drawShop paints it every frame, loading images on
 * first use and easing the coin counter.
 */
package SoldaLin;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AnimatedSprite;
import unnamed.AudioSettings;
import unnamed.GameMenu;
import unnamed.Messages;
import unnamed.ScrollableText;
import unnamed.BitmapFont;

/**
 * Many fields are static, so images, fonts, the menu, the dialog and the key state are shared by
 * every instance and outlive a shop reset.
 */
public class JAgamecanvas extends GameCanvas implements Runnable {
    /**
     * Screen size in pixels, used for every layout sum, fade row and centring below; fade rows are
     * exactly screenWidth long.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 260;
    public Thread gameThread;
    public static boolean paused = false;
    public static AudioSettings soundManager = null;
    /**
     * flagOn and flagOff act as byte booleans, 1 and 0, and many byte fields below are compared
     * with them.
     */
    public static byte flagOn = 1;
    public byte selectedIndex = -1;
    public static byte flagOff = 0;
    private static Graphics graphics = null;
    private static byte messageState = JAgamecanvas.flagOff;
    private static int offsetX;
    private static int offsetY;
    public int cursorIndex3 = -1;
    public static int cellWidth2 = 40;
    public int baseY2 = JAgamecanvas.cellHeight2 - JAgamecanvas.cellHeight3;
    /**
     * Fade gradient filled by initGradient: fadeSteps rows of screenWidth ARGB pixels, indexed by
     * cursorIndex while a fade runs.
     */
    public int[][] cellData;
    /**
     * Fade state: 0 idle, 1 lightening, 2 darkening, 3 lightening with a darkening queued, 4
     * darkening with a lightening queued.
     */
    private byte fadeState = 0;
    private byte fadeSteps = 10;
    /**
     * Current gradient row; with fadeSteps at 10 it stays within 0..9 except on the single step
     * that ends or turns a fade.
     */
    private byte cursorIndex = 0;
    private static int[][] particles;
    private static int actionMask;
    public static int score;
    /**
     * Latest key code, read by drawMenuState and handed to the dialog in drawShop, which then sets
     * it to 0.
     */
    private static int keyState;
    private static String resourcePath;
    public static BitmapFont smallFont;
    public static BitmapFont font2;
    public byte animating = JAgamecanvas.flagOff;
    private byte blockedFlag = JAgamecanvas.flagOff;
    public byte modeFlag = 0;
    /**
     * -1 means no entry picked yet; lastCursor uses the same convention for the second list.
     */
    private byte lastSelection = -1;
    private byte lastCursor = -1;
    public int counter;
    private static Image cachedImage;
    private static Image bonusIcon;
    /**
     * Shop prices, one per slot; costs.length sets the slot count, and titleIds and descriptionIds
     * are indexed by the same choice.
     */
    private static final int[] costs;
    private static final int[] descriptionIds;
    private static final int[] titleIds;
    private static GameMenu menu;
    public static byte gameState;
    private static ScrollableText dialog;
    public byte commandCode = -1;
    /**
     * Menu stage for drawMenuState, 19 to 22; in stage 22 only the back code 1024, handled before
     * the switch, has any effect.
     */
    public byte menuState = 19;
    public int elapsed = 0;
    public int cursorX4 = 0;
    public int panelY = 135;
    public int listHeight = 0;
    public int barTarget = 0;
    public int cellWidth = 28;
    public int cellHeight = 19;
    public int margin = 2;
    public int cellPadding = 7;
    public int itemRevealCount = 0;
    public byte actionFlag = JAgamecanvas.flagOff;
    public int listBaseY;
    public int headerX = 0;
    public int bottomY = 0;
    public int footerY = 0;
    public int bottomPadding = 0;
    public long lastTickTime = 0L;
    public byte levelMode = 0;
    public byte focusMode = JAgamecanvas.flagOff;
    public byte focusIndex = -1;
    public Image menuFrameImage = null;
    public static byte backgroundPattern;
    public static byte careerLevel;
    /**
     * Per-stage data; drawMenuState reads [stage][1][0] as the main sprite's starting frame.
     */
    private static final int[][][][] cellData2;
    private static AnimatedSprite mainSprite;
    /**
     * Item counts shown in the shop's bottom row; resetShop copies the first four into bestStats.
     */
    private byte[] itemCounts;
    private byte[] bestStats;
    /**
     * Real coin total; displayedCoins moves towards it in drawShop.
     */
    private int coinCount = 0;
    private int bestScore = 0;
    public byte difficulty = 0;
    private byte bonusMode = 0;
    private static byte needsSave;
    public int displayedCoins = 0;
    public byte choice = 0;
    public ScrollableText itemDialog = null;
    public byte selectPhase = 1;
    public Image panelImage = null;
    public AnimatedSprite coinAnimation = null;
    public byte cursorPhase = JAgamecanvas.flagOn;
    /**
     * Frame order for the coin sprite, set again whenever the shown coin count reaches the real
     * one.
     */
    public int[] coinFrames = {0, 1, 1, 2, 3, 1, 1, 0};
    public Image iconImageAlt = null;

    /**
     * Handles one frame of menu input and acts on at most one key per call. It either returns
     * early or sets canvas and nextState for the single assignment after the switch.
     */
    private void drawMenuState(Graphics graphics) {
        // The local copy bounds lastSelection; with commandCode 2, a pattern of 1 becomes 2, so
        // two entries can be picked instead of one.
        int backgroundPattern = JAgamecanvas.backgroundPattern;
        if (commandCode == 2 && backgroundPattern == 1) {
            backgroundPattern++;
        }
        // Code 1024 is handled before any stage: in stages 20 and 21 it steps back one stage, and
        // in 19 or 22 it records a score and leaves for a screen picked by commandCode.
        if (levelMode == flagOff && keyState == 1024) {
            if (menuState != 19 && menuState != 22) {
                JAgamecanvas canvas;
                byte nextState;
                if (menuState == 20) {
                    // Going back to stage 19 clears the second list and the focus state, and
                    // difficulty -1 marks that no difficulty is set.
                    listHeight = -20;
                    itemRevealCount = 0;
                    lastCursor = -1;
                    focusMode = flagOff;
                    focusIndex = -1;
                    difficulty = -1;
                    canvas = this;
                    nextState = 19;
                    canvas.menuState = nextState;
                } else if (menuState == 21) {
                    barTarget = 0;
                    canvas = this;
                    nextState = 20;
                    canvas.menuState = nextState;
                }
                actionFlag = flagOff;
            } else {
                // The screen loaded depends on commandCode: 0 loads (4,3), 1 or 3 load (5,3), and
                // any other value loads (3,0); commandCode then resets to -1 and gameState becomes
                // 1.
                JAgamecanvas.menu.recordScore("int.png", null, -1, -1, 0);
                GameMenu gameMenu;
                String resourcePath;
                String text;
                int loadX;
                int loadY;
                if (commandCode == 0) {
                    gameMenu = JAgamecanvas.menu;
                    resourcePath = JAgamecanvas.resourcePath;
                    text = null;
                    loadX = 4;
                    loadY = 3;
                } else if (commandCode != 1 && commandCode != 3) {
                    gameMenu = JAgamecanvas.menu;
                    resourcePath = JAgamecanvas.resourcePath;
                    text = null;
                    loadX = 3;
                    loadY = 0;
                } else {
                    gameMenu = JAgamecanvas.menu;
                    resourcePath = JAgamecanvas.resourcePath;
                    text = null;
                    loadX = 5;
                    loadY = 3;
                }
                gameMenu.loadScreen(resourcePath, text, loadX, loadY);
                commandCode = -1;
                gameState = 1;
            }
            // Every 1024 path clears the input flags and returns, so none of the stage handling
            // below runs in the same call.
            clearInputFlags();
            return;
        }
        JAgamecanvas canvas;
        byte nextState;
        switch (menuState) {
            case 19:
                if (levelMode == 0) {
                    // Codes 32 and 4 step lastSelection up and down within 0..backgroundPattern-1,
                    // load that stage and restart the main sprite on the stage's frame.
                    if (keyState == 32 && focusMode == flagOff && this.lastSelection < backgroundPattern - 1) {
                        this.lastSelection++;
                        loadStage(this.lastSelection);
                        mainSprite.setFrame(cellData2[this.lastSelection][1][0]);
                        mainSprite.frameCounter = 0;
                        cursorPhase = 0;
                        return;
                    }
                    if (keyState == 4 && focusMode == flagOff && this.lastSelection > 0) {
                        this.lastSelection--;
                        loadStage(this.lastSelection);
                        mainSprite.setFrame(cellData2[this.lastSelection][1][0]);
                        mainSprite.frameCounter = 0;
                        cursorPhase = 0;
                        return;
                    }
                    // With focus on, focusIndex jumps over lastSelection: with lastSelection 1,
                    // focusIndex 0 and three entries, it lands on 2; if the slot after the skipped
                    // one does not exist, it stays put.
                    if (keyState == 32 && focusMode == flagOn && focusIndex < backgroundPattern - 1) {
                        if (focusIndex + 1 != this.lastSelection) {
                            focusIndex++;
                            return;
                        }
                        if (focusIndex + 1 == this.lastSelection && this.lastSelection + 1 < backgroundPattern) {
                            focusIndex += 2;
                            return;
                        }
                        return;
                    }
                    if (keyState == 4 && focusMode == flagOn && focusIndex > 0) {
                        if (focusIndex - 1 != this.lastSelection) {
                            focusIndex--;
                            return;
                        }
                        if (focusIndex - 1 == this.lastSelection && this.lastSelection - 1 >= 0) {
                            focusIndex -= 2;
                            return;
                        }
                        return;
                    }
                    // Only codes 256 and 512 confirm; any other key ends the call here.
                    if (keyState != 256 && keyState != 512) {
                        return;
                    }
                    int zero = 0;
                    int gap;
                    byte index;
                    if (focusMode == flagOff) {
                        gap = margin;
                        index = this.lastSelection;
                    } else {
                        gap = margin;
                        index = focusIndex;
                    }
                    // Cells step by cellWidth - cellPadding + 2*margin, which is 25 px with the
                    // defaults, so index 2 gives x = 2 + 50 = 52.
                    int cellX = gap + index * (cellWidth - cellPadding + (margin << 1));
                    int cellY = panelY + margin + 1;
                    if (commandCode == 0) {
                        // With commandCode 0 the cell sits near the bottom: 260 - 0 - 30 + 3 = 233
                        // when bottomPadding is 0, instead of panelY + 3 = 138.
                        cellY = screenHeight - bottomPadding - 30 + margin + 1;
                    }
                    drawArrowButton(graphics, cellX + offsetX, cellY + offsetY, cellWidth, cellHeight, cellPadding);
                    // commandCode 0 stays in stage 19: it starts a darkening fade, sets needsSave,
                    // turns focus on and stores the pick in difficulty.
                    if (commandCode == 0) {
                        startFadeReset();
                        needsSave = flagOn;
                        focusMode = flagOn;
                        actionFlag = flagOff;
                        difficulty = this.lastSelection;
                        return;
                    }
                    // The condition reduces to commandCode 2 with focus off. Focus turns on and
                    // focusIndex lands on the first slot other than lastSelection: 1 when
                    // lastSelection is 0, otherwise 0.
                    if (commandCode == 2 && (commandCode != 2 || focusMode != flagOn)) {
                        focusMode = flagOn;
                        focusIndex = 0;
                        JAgamecanvas target;
                        int nextFocus;
                        if (this.lastSelection == focusIndex && focusIndex < 2) {
                            target = this;
                            nextFocus = target.focusIndex + 1;
                        } else {
                            if (this.lastSelection != focusIndex || focusIndex <= 0) {
                                return;
                            }
                            target = this;
                            nextFocus = target.focusIndex - 1;
                        }
                        target.focusIndex = (byte) nextFocus;
                        return;
                    }
                    // A confirm in any other case moves on to stage 20.
                    actionFlag = flagOff;
                    menuState = 20;
                    return;
                }
                // With levelMode not 0, stage 19 takes no input: the stored difficulty becomes the
                // selection and stage 20 follows.
                this.lastSelection = difficulty;
                actionFlag = flagOff;
                canvas = this;
                nextState = 20;
                break;
            case 20:
                {
                    // commandCode 0 skips the list: elapsed starts at bonusMode and the time is
                    // stamped for the 4000 ms wait in stage 21.
                    if (commandCode == 0) {
                        elapsed = bonusMode;
                        actionFlag = flagOff;
                        lastTickTime = System.currentTimeMillis();
                        canvas = this;
                        nextState = 21;
                        break;
                    }
                    // lastCursor moves within 0..careerLevel-1; it starts at -1, so the first code
                    // 32 selects entry 0.
                    if (keyState == 32 && lastCursor < careerLevel - 1) {
                        lastCursor++;
                        return;
                    }
                    if (keyState == 4 && lastCursor > 0) {
                        lastCursor--;
                        return;
                    }
                    if (keyState != 256 && keyState != 512) {
                        return;
                    }
                    int cellX = margin + lastCursor * (cellWidth - cellPadding + (margin << 1));
                    int cellY = listBaseY + margin + 1;
                    drawArrowButton(graphics, cellX + offsetX, cellY + offsetY, cellWidth, cellHeight, cellPadding);
                    actionFlag = flagOff;
                    canvas = this;
                    nextState = 21;
                    break;
                }
            case 21:
                if (commandCode == 0) {
                    // Stays in stage 21 until 4000 ms have passed since lastTickTime, then falls
                    // through to stage 22.
                    if (System.currentTimeMillis() - lastTickTime < 4000L) {
                        return;
                    }
                } else {
                    JAgamecanvas target;
                    int nextElapsed;
                    // Codes 64 and 2 move elapsed within 0..2, one option row at a time.
                    if (keyState == 64 && elapsed < 2) {
                        target = this;
                        nextElapsed = target.elapsed + 1;
                        target.elapsed = nextElapsed;
                    } else if (keyState == 2 && elapsed > 0) {
                        target = this;
                        nextElapsed = target.elapsed - 1;
                        target.elapsed = nextElapsed;
                    }
                    if (keyState != 256 && keyState != 512) {
                        return;
                    }
                    // On confirm, a white rounded box is drawn and a triangle marks the chosen
                    // row, then the menu moves to stage 22.
                    graphics.setColor(16777215);
                    graphics.fillRoundRect(headerX, bottomY, screenWidth, footerY, 4, 4);
                    int left = headerX + margin;
                    int top = bottomY + margin * 2;
                    if (smallFont.height % 2 != 0) {
                        top++;
                    }
                    // Rows are margin + font height apart: with height 8, top is bottomY + 4, and
                    // elapsed 2 puts the row at top + 20; an odd height first moves top down 1 px.
                    int midY = top + elapsed * (margin + smallFont.height);
                    // The triangle points right: its base is on x = left from midY + 2 to midY +
                    // height - 2, and its tip is at left + 5, half the font height down.
                    graphics.fillTriangle(left, midY + margin, left + margin * 2 + 1, midY + smallFont.height / 2, left, midY + smallFont.height - margin);
                }
                canvas = this;
                nextState = 22;
                break;
            default:
                return;
        }
        // Every break above lands here, so each case sets canvas and nextState instead of
        // assigning menuState itself.
        canvas.menuState = nextState;
    }

    /**
     * True when any bit of mask is set in flags, not only when all of them are.
     */
    public static final boolean hasFlag(byte flags, int mask) {
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0..15 even for negative bytes, since only the low 4 bits survive the mask.
     */
    public static final int lowNibble(byte value) {
        return value & 0xf;
    }

    /**
     * Keeps the high 4 bits of value and ORs nibble in. nibble is not masked, so 0x35 with 0xA
     * gives 0x3A, but 0x35 with 0x12 gives 0x32.
     */
    public static final byte withLowNibble(byte value, int nibble) {
        byte masked;
        return (byte) ((masked = (byte) (value & ~0xf)) | nibble);
    }

    /**
     * Any nonzero state counts, including the queued states 3 and 4.
     */
    public final boolean isFading() {
        if (fadeState != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only for state 1, although state 3 also lightens.
     */
    public final boolean isFadingIn() {
        if (fadeState == 1) {
            return true;
        }
        return false;
    }

    /**
     * True only for state 2, although state 4 also darkens.
     */
    public final boolean isFadingOut() {
        if (fadeState == 2) {
            return true;
        }
        return false;
    }

    // One row of translucent black per fade step, darker with each step.
    private void initGradient() {
        // Must run before drawFade, which indexes these rows by cursorIndex.
        cellData = new int[fadeSteps][screenWidth];
        for (int step = 0; step < fadeSteps; step++) {
            // The shift binds looser than the division and multiplication: 255/10 is 25, so step 3
            // puts alpha 75 in the top byte with zero RGB, step 9 gives 225, and step 0 is fully
            // clear.
            int alpha = 255 / fadeSteps * step << 24 & ~0xffffff;
            for (int col = 0; col < screenWidth; col++) {
                cellData[step][col] = alpha;
            }
        }
    }

    /**
     * From idle, it starts lightening from the darkest row; while darkening (state 2), it queues a
     * lightening as state 4; in states 1, 3 and 4 it does nothing.
     */
    public final void startFade() {
        JAgamecanvas canvas;
        byte nextState;
        if (fadeState == 0) {
            cursorIndex = (byte) (fadeSteps - 1);
            canvas = this;
            nextState = 1;
        } else {
            if (fadeState != 2) {
                return;
            }
            canvas = this;
            nextState = 4;
        }
        canvas.fadeState = nextState;
    }

    /**
     * Works like startFade but begins one row lighter, at fadeSteps - 2.
     */
    public final void startFadeFromMid() {
        JAgamecanvas canvas;
        byte nextState;
        if (fadeState == 0) {
            cursorIndex = (byte) (fadeSteps - 2);
            canvas = this;
            nextState = 1;
        } else {
            if (fadeState != 2) {
                return;
            }
            canvas = this;
            nextState = 4;
        }
        canvas.fadeState = nextState;
    }

    /**
     * From idle, it starts darkening from the clear row 0; while lightening (state 1), it queues a
     * darkening as state 3; otherwise it does nothing.
     */
    public final void startFadeReset() {
        JAgamecanvas canvas;
        byte nextState;
        if (fadeState == 0) {
            cursorIndex = 0;
            canvas = this;
            nextState = 2;
        } else {
            if (fadeState != 1) {
                return;
            }
            canvas = this;
            nextState = 3;
        }
        canvas.fadeState = nextState;
    }

    // Covers the screen with the current gradient row, then steps the fade one row further.
    private void drawFade(Graphics graphics) {
        if (fadeState == 0) {
            return;
        }
        // The clip is reset so the overlay covers the whole screen, whatever clip earlier drawing
        // left.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int row = 0; row < screenHeight; row++) {
            // The same row is drawn once per screen line, screenHeight drawRGB calls per frame,
            // alpha-blended over what is already there.
            graphics.drawRGB(cellData[cursorIndex], 0, screenWidth, 0, row, screenWidth, 1, true);
        }
        // States 2 and 4 step towards darker rows; states 1 and 3, below, step towards lighter
        // ones.
        if (fadeState != 1 && fadeState != 3) {
            if (fadeState != 2 && fadeState != 4) {
                return;
            }
            cursorIndex++;
            // Past the darkest row, state 2 ends and the overlay is no longer drawn, while state 4
            // becomes state 1 at the darkest row.
            if (cursorIndex == cellData.length) {
                if (fadeState == 2) {
                    fadeState = 0;
                    return;
                }
                if (fadeState == 4) {
                    fadeState = 1;
                    cursorIndex = (byte) (cellData.length - 1);
                }
            }
            return;
        }
        cursorIndex--;
        // Past row 0, state 1 ends, while state 3 becomes state 2 and darkens from row 0.
        if (cursorIndex < 0) {
            if (fadeState == 1) {
                fadeState = 0;
                return;
            }
            if (fadeState == 3) {
                fadeState = 2;
                cursorIndex = 0;
            }
        }
    }

    /**
     * Enters the shop (gameState 3) and snapshots the coins and the first four item counts;
     * itemCounts and bestStats must hold at least four entries.
     */
    private void resetShop() {
        gameState = 3;
        choice = 0;
        bestScore = coinCount;
        for (int i = 0; i < 4; i++) {
            bestStats[i] = itemCounts[i];
        }
        // The shown count jumps to the real one, so drawShop does not count on entry.
        displayedCoins = coinCount;
        if (itemDialog != null) {
            // The old dialog is dropped so that drawShop builds a new one for choice 0.
            itemDialog.dispose();
        }
        itemDialog = null;
        messageState = flagOff;
        cursorPhase = flagOn;
        menuFrameImage = null;
        JAmain.Systemgc();
        selectPhase = 1;
        iconImageAlt = Messages.loadImage(new StringBuffer().append(resourcePath).append("shopbar.png").toString());
        // The shop appears through a fade from the darkest row, or the fade is queued if one is
        // darkening.
        startFade();
    }

    /**
     * Paints the whole shop each call and advances its coin animation; the static images loaded
     * here are kept across resetShop.
     */
    private void drawShop(Graphics graphics) {
        if (panelImage == null) {
            panelImage = Messages.loadImage(new StringBuffer().append(resourcePath).append("shopbg.png").toString());
        }
        if (JAgamecanvas.cachedImage == null) {
            JAgamecanvas.cachedImage = Messages.loadImage(new StringBuffer().append(resourcePath).append("bonus_icons_shop.png").toString());
        }
        if (bonusIcon == null) {
            bonusIcon = Messages.loadImage(new StringBuffer().append(resourcePath).append("bonus_ico.png").toString());
        }
        graphics.drawImage(panelImage, 0, 0, 0);
        graphics.setColor(17561);
        graphics.fillRect(0, panelImage.getHeight(), screenWidth, screenHeight - panelImage.getHeight());
        graphics.setColor(16777215);
        // The item text box is built only when missing, in the area from the panel bottom to 9 px
        // above the screen bottom; the choice bound keeps titleIds in range.
        if (itemDialog == null && selectPhase == 1 && choice < titleIds.length) {
            itemDialog = new ScrollableText(Messages.getText(titleIds[choice]), 0, panelImage.getHeight(), screenWidth, screenHeight - panelImage.getHeight() - 9, 2, 2, 3, 256, font2);
        }
        int zero = 0;
        int slotX = 21;
        int spare = 0;
        graphics.setColor(16777215);
        // The sheet holds eight equal frames: slot i normally, and slot i + 4 when it is selected
        // and animating.
        int slotWidth = JAgamecanvas.cachedImage.getWidth() / 8;
        for (int slot = 0; slot < costs.length; slot++) {
            Graphics drawTarget;
            Image sheet;
            int srcWidth;
            int frame;
            if (selectPhase == 1 && choice == slot && animating == flagOn) {
                drawTarget = graphics;
                sheet = JAgamecanvas.cachedImage;
                srcWidth = slotWidth;
                frame = slot + 4;
            } else {
                drawTarget = graphics;
                sheet = JAgamecanvas.cachedImage;
                srcWidth = slotWidth;
                frame = slot;
            }
            drawTarget.drawRegion(sheet, srcWidth * frame, 0, slotWidth, JAgamecanvas.cachedImage.getHeight(), 0, slotX, 149 + smallFont.height, 0);
            // Each cost is centred over its icon. Slots sit 57 px apart from x 21 (21, 78, 135,
            // 192), with the cost at y 149 and the icon one font height lower.
            int textX = slotX + (slotWidth - 1 - smallFont.stringWidth(new StringBuffer().append("").append(costs[slot]).toString())) / 2;
            String cost = new StringBuffer().append("").append(costs[slot]).append("").toString();
            smallFont.drawString(graphics, cost, textX, 149);
            slotX += 57;
        }
        if (itemDialog != null) {
            itemDialog.paint(graphics);
            if (blockedFlag == flagOff) {
                // The description of the current choice is centred at y 186 and shown only when
                // blockedFlag is off.
                font2.drawString(graphics, Messages.getText(descriptionIds[choice]), screenWidth - font2.stringWidth(Messages.getText(descriptionIds[choice])) >> 1, 186);
            }
        }
        if (iconImageAlt == null) {
            iconImageAlt = Messages.loadImage(new StringBuffer().append(resourcePath).append("shopbar.png").toString());
        }
        int iconX = 10;
        while (true) {
            int drawX = iconX;
            // Tiles the bar along the bottom from x 10 while x < screenWidth - 10, so a 40 px tile
            // lands at 10, 50 and on up to 190; nothing is drawn if the image is null.
            if (iconX >= screenWidth - 10 || iconImageAlt == null) {
                break;
            }
            graphics.drawImage(iconImageAlt, drawX, screenHeight - iconImageAlt.getHeight(), 0);
            iconX = drawX + iconImageAlt.getWidth();
        }
        int totalWidth = 0;
        // Icon widths for the four items; the row's width is their sum plus the count texts plus
        // 10, centred on screen.
        int[] widths = {12, 17, 14, 13};
        for (int i = 0; i < 4; i++) {
            totalWidth += widths[i] + smallFont.stringWidth(new StringBuffer().append("").append(itemCounts[i]).toString());
        }
        totalWidth += 10;
        int startX = screenWidth - totalWidth >> 1;
        int rowY = screenHeight - 12;
        for (int item = 0; item < itemCounts.length; item++) {
            // Each icon is read centred from a 17 px cell of bonusIcon: item 0 from x 2, item 2
            // from 34 + 1 = 35. Its count is drawn 1 px to the right and 1 px higher.
            graphics.drawRegion(bonusIcon, item * widths[1] + (widths[1] - widths[item] >> 1), 0, widths[item], bonusIcon.getHeight(), 0, startX, rowY, 0);
            smallFont.drawString(graphics, new StringBuffer().append("").append(itemCounts[item]).toString(), startX + widths[item] + 1, rowY - 1);
            startX += 3 + smallFont.stringWidth(new StringBuffer().append("").append(itemCounts[item]).toString()) + widths[item];
        }
        if (coinAnimation == null) {
            // Built once with 13 px frames, its reference point at the centre and its position 2
            // px in from the top right corner.
            coinAnimation = new AnimatedSprite(Messages.loadImage(new StringBuffer().append(resourcePath).append("coin.png").toString()), 13, 13);
            coinAnimation.setFrameSequence(coinFrames);
            coinAnimation.defineReferencePoint(6, 6);
            coinAnimation.setPosition(screenWidth - 2 - coinAnimation.width, 2);
        }
        coinAnimation.paint(graphics);
        // Advances one animation frame per drawShop call.
        coinAnimation.nextFrame();
        font2.drawString(graphics, new StringBuffer().append("").append(displayedCoins).append("").toString(),
                screenWidth - coinAnimation.width - font2.stringWidth(new StringBuffer().append("").append(displayedCoins).toString()) - 5, 0);
        // The shown coin count runs towards the real one in steps of 5.
        if (displayedCoins > coinCount) {
            // From 120 towards 107, the shown count goes 115, 110, then 105 is clamped to 107 and
            // the coin sequence restarts.
            displayedCoins -= 5;
            if (displayedCoins <= coinCount) {
                displayedCoins = coinCount;
                coinAnimation.setFrameSequence(coinFrames);
            }
        } else if (displayedCoins < coinCount) {
            displayedCoins += 5;
            if (displayedCoins >= coinCount) {
                displayedCoins = coinCount;
                coinAnimation.setFrameSequence(coinFrames);
            }
        }
        // While the static dialog's paint returns false, the dialog takes the key, and the key
        // state, input flags and action mask are cleared so nothing else acts on that press.
        if (dialog != null && !dialog.paint(graphics)) {
            dialog.handleInput(keyState);
            keyState = 0;
            clearInputFlags();
            actionMask = 0;
        }
        Graphics target;
        int textId;
        String text;
        // Soft-key labels: with modeFlag on, they are blank while a dialog shows, otherwise texts
        // 179 and 71, or 33 and 34 when blocked; with modeFlag off, they are 82 and 179.
        if (modeFlag == flagOn) {
            if (dialog != null) {
                // Blank labels as wide as the usual ones, so the soft-key bar keeps its size.
                String partial1 = "";
                String first;
                while (true) {
                    first = partial1;
                    // Spaces are added until the blank is at least as wide as text 179; the next
                    // loop does the same for text 71.
                    if (smallFont.stringWidth(first) >= smallFont.stringWidth(Messages.getText(179))) {
                        break;
                    }
                    partial1 = new StringBuffer().append(first).append(" ").toString();
                }
                GameMenu.drawLeftLabel(graphics, first);
                String partial2 = "";
                String second;
                while (true) {
                    second = partial2;
                    if (smallFont.stringWidth(second) >= smallFont.stringWidth(Messages.getText(71))) {
                        break;
                    }
                    partial2 = new StringBuffer().append(second).append(" ").toString();
                }
                target = graphics;
                text = second;
            } else {
                if (blockedFlag == flagOff) {
                    GameMenu.drawLeftLabel(graphics, Messages.getText(179));
                    target = graphics;
                    textId = 71;
                } else {
                    GameMenu.drawLeftLabel(graphics, Messages.getText(33));
                    target = graphics;
                    textId = 34;
                }
                text = Messages.getText(textId);
            }
        } else {
            GameMenu.drawLeftLabel(graphics, Messages.getText(82));
            target = graphics;
            textId = 179;
            text = Messages.getText(textId);
        }
        // A single call draws whichever right label was chosen above.
        GameMenu.drawRightLabel(target, text);
    }
}
