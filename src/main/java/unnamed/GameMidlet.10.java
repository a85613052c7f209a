/*
 * Implements the bonus shop, the inventory bar and part of the board logic for a canvas-based
 * game, with all screens sharing one set of static and instance fields. enterShop snapshots the
 * item counts and score before the shop opens. After that, drawShop paints each frame and lazily
 * loads its images, while handleShopKeys changes selection, currentScore, careerA and
 * purchaseHistory. leaveShop or the guided exit path then release the shop images. Byte fields
 * compared with TRUE and FALSE serve as booleans. The message queue is sorted by a quicksort, and
 * updateCellInfo writes tile indices for a board cell into the layers grid.
 */
package unnamed;

import SoldaLin.JAmain;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameMidlet extends GameCanvas implements Runnable
{
    /**
     * Default canvas size in pixels; every full-screen fill and every centring calculation below
     * uses these values.
     */
    private static int screenWidth = 176;
    private static int screenHeight = 208;
    private byte busy = FALSE;
    private byte mineFlag = FALSE;
    public static SoundController soundManager = null;
    /**
     * TRUE and FALSE are static bytes, not constants, and the byte flags in this class are
     * compared against them.
     */
    public static byte TRUE = 1;
    public byte currentIndex = -1;
    public static byte FALSE = 0;
    private static Graphics graphics = null;
    private static boolean running = true;
    private static boolean paused = false;
    private static byte dialogShown = FALSE;
    public static int tileSize2 = 24;
    public int delayMs = 1500;
    /**
     * drawTransition steps this value: 1 and 2 go to 0, 3 goes to 2 and 4 goes to 1, so states 3
     * and 4 take two calls to reach 0. handleShopKeys acts only while it is 0.
     */
    private byte canvasState = 0;
    /**
     * Holds int arrays, which sortMessageQueue orders by their element at index 2.
     */
    private Vector messageQueue = new Vector();
    public byte loadProgress = 0;
    private static int inputFlags;
    private static int keyPressed;
    private static String resourcePath;
    public static TextFont font;
    public static TextFont bodyFont;
    public static TextFont textRenderer;
    public static Font font2;
    public int centerX = (areaWidth / 2);
    public byte blinkPhase = FALSE;
    public int animFrame = 0;
    public int[][] gridCells = new int[2][2];
    public int levelIndex2;
    public boolean bonusDrawn = false;
    public byte animating = FALSE;
    public byte actionStage = FALSE;
    private byte levelIndex;
    private Vector[] headerRows;
    public Vector inputSequence;
    private byte menuState;
    public int nextAction = -1;
    private byte busyFlag = FALSE;
    /**
     * One entry per mode2 value; the confirmation path in handleShopKeys sets the current entry to
     * 0.
     */
    public byte[] levelUnlocks = { 1, 1, 0, 0 };
    public byte gameMode = 0;
    public byte actionA = FALSE;
    public byte actionB = FALSE;
    public int cursorTicks;
    public int stepCount;
    
    private static Image backgroundImage3;
    private static Image backgroundImage4;
    /**
     * prices, itemNames and itemDescriptionIds are read at the same index, selection, so all three
     * need an entry for every shop slot.
     */
    private static final int[] prices;
    private static final int[] itemNames;
    private static final int[] itemDescriptionIds;
    private int[] bonusVel = { 0, 0 };
    public static byte phase;
    public static int animFrame3;
    public static String messageKey;
    private static byte cursorCols;
    private static byte frameIndex2;
    private static final int[][] cursorFrames;
    private static Sprite cursorSprite;
    private static ScrollPanel dialog;
    private static String pendingText;
    private static byte introDone = FALSE;
    public byte mode2 = -1;
    public int optionIndex = 0;
    public int offsetX3 = 0;
    public long lastTickTime = 0;
    public Image menuBackground = null;
    public static byte optionCount;
    public static byte listWidth;
    public byte[][] cellFlags;
    public byte[][][] layers;
    public byte layerIndex = 0;
    public byte overlayLayer = 0;
    public int originX;
    public int originZ;
    /**
     * careerA holds the current count of each of the four shop items; enterShop copies it into
     * careerB when the shop opens.
     */
    private byte[] careerA;
    private byte[] careerB;
    /**
     * Each successful purchase appends its slot as a Byte, so a free-mode undo can pop the most
     * recent one; leaveShop sets this to null.
     */
    private Vector purchaseHistory;
    private byte guessMode;
    private int currentScore;
    private int moveOrigin;
    private byte bonusType;
    public byte firstUnlock;
    public byte[] unlockedFlags;
    private static byte pendingMoveType = FALSE;
    public boolean busy2;
    public boolean hasExploded;
    public int[] tileOffsets;
    public Image arrowImage;
    public Image clockDigits;
    /**
     * Coin value shown on screen; drawShop moves it 5 per frame toward currentScore so the counter
     * animates instead of jumping.
     */
    public int bonusTarget;
    public byte selection;
    public ScrollPanel dialogLayer;
    public byte shopMode;
    public Image shopBackground;
    public Sprite coinSprite;
    public byte waitCounter;
    public int[] coinFrames;
    public int[] coinSpendFrames;
    public Image cachedImage;
    public Image highlightImage;
    private byte flagToggled;
    /**
     * Horizontal offset of the inventory bar: minus its width when hidden, 0 when fully shown.
     */
    private int scrollOffset;
    private byte choice;

    /**
     * Clears the screen to black and advances canvasState by one step, so each call moves the
     * transition one frame along.
     */
    private void drawTransition(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        if (canvasState != 1 && canvasState != 3)
        {
            if (canvasState != 2 && canvasState != 4)
            {
                return;
            }

            if (canvasState == 2)
            {
                canvasState = 0;
            }
            else if (canvasState == 4)
            {
                canvasState = 1;
            }

            return;
        }

        if (canvasState == 1)
        {
            canvasState = 0;
        }
        else if (canvasState == 3)
        {
            canvasState = 2;
        }
    }

    private void enterShop()
    {
        // Setting bonusTarget equal to currentScore below keeps the counter from animating on the
        // first frame; moveOrigin keeps the score the shop opened with.
        phase = 3;
        selection = 0;
        moveOrigin = this.currentScore;

        // Snapshot of the four item counts taken before any purchase is made.
        for (int slot = 0; slot < 4; ++slot)
        {
            careerB[slot] = careerA[slot];
        }

        bonusTarget = currentScore;
        if (dialogLayer != null)
        {
            // The old description panel is dropped so that drawShop rebuilds it for slot 0.
            dialogLayer.a();
        }

        dialogLayer = null;
        dialogShown = FALSE;
        // Images from the previous screen are released and garbage collection is requested before
        // the shop images load, which keeps peak memory lower.
        releaseTempSprites();
        releaseImages();
        cachedImage = null;
        waitCounter = TRUE;
        menuBackground = null;

        JAmain.Systemgc();

        shopMode = 1;
        highlightImage = StorageUtil.loadImage(resourcePath + "shopbar.png");

        advanceState();
    }

    /**
     * Draws the bonus shop screen.
     */
    private void drawShop(Graphics graphics)
    {
        // Each missing image is loaded with busy set and loadProgress raised (30, 80, 100), and
        // flushGraphics runs first so the progress state reaches the screen before the blocking
        // load.
        if (shopBackground == null)
        {
            busy = TRUE;
            loadProgress = 30;
            flushGraphics();
            shopBackground = StorageUtil.loadImage(resourcePath + "shopbg.png");
        }

        if (backgroundImage3 == null)
        {
            try
            {
                if (textRenderer == null)
                {
                    font = new TextFont(1);
                    textRenderer = font;
                }
            }
            catch (IOException errore)
            {
            }

            loadProgress = 80;
            busy = TRUE;
            flushGraphics();
            backgroundImage3 = StorageUtil.loadImage(resourcePath + "bonus_icons_shop.png");
        }

        if (backgroundImage4 == null)
        {
            loadProgress = 100;
            busy = TRUE;
            flushGraphics();
            backgroundImage4 = StorageUtil.loadImage(resourcePath + "bonus_ico.png");
        }

        // Loading is finished, so the progress state is cleared before the frame is painted.
        busy = FALSE;
        loadProgress = 0;
        graphics.drawImage(shopBackground, 0, 0, 0);
        graphics.setColor(17561);
        // Fills the part of the screen below the background image, using colour 17561 (0x004499).
        graphics.fillRect(0, shopBackground.getHeight(), screenWidth, screenHeight - shopBackground.getHeight());
        graphics.setColor(16777215);
        byte flagNumero = 0;
        int spare;

        // The panel is rebuilt only when none exists, so changing the selection just sets it to
        // null; the length check stops a selection with no description entry from indexing past
        // the array.
        if (dialogLayer == null && shopMode == 1 && selection < itemDescriptionIds.length)
        {
            dialogLayer = new ScrollPanel(StorageUtil.getName(itemDescriptionIds[selection]), 0,
                    shopBackground.getHeight(), screenWidth, screenHeight - shopBackground.getHeight() - 9, 2,
                    2, 3, 256, textRenderer);
        }

        int slotX = 9;
        spare = 0;
        graphics.setColor(16777215);
        // bonus_icons_shop.png holds four icons side by side, so each icon is a quarter of its
        // width.
        int slotWidth = backgroundImage3.getWidth() / 4;

        for (int col = 0; col < prices.length; ++col)
        {
            if (shopMode == 1 && selection == col && blinkPhase == TRUE)
            {
                // The selected slot gets a white rounded background only on frames where
                // blinkPhase is TRUE, which makes it flash.
                graphics.fillRoundRect(slotX, 77 + bodyFont.a_6, slotWidth, backgroundImage3.getHeight(), 8, 8);
            }

            graphics.drawRegion(backgroundImage3, slotWidth * col, 0, slotWidth, backgroundImage3.getHeight(), 0,
                    slotX, 77 + bodyFont.a_6, 0);

            // Centres the price over its icon. For example, with slotWidth 40 and a text width of
            // 13: slotX + (40 - 1 - 13) / 2 = slotX + 13.
            int textX = slotX + (slotWidth - 1 - bodyFont.a("" + prices[col])) / 2;
            String priceText = "" + prices[col] + "";
            bodyFont.a(graphics, priceText, textX, 77);
            // Slots are placed at a fixed 43-pixel pitch starting at x = 9.
            slotX += 43;
        }

        if (dialogLayer != null)
        {
            dialogLayer.a(graphics);

            // While the leave confirmation is active (busyFlag TRUE), the item name is hidden so
            // the confirmation text has the area to itself.
            if (busyFlag == FALSE)
            {
                if (textRenderer != null)
                {
                    // Subtraction binds tighter than >>, so this is (screenWidth - textWidth) / 2.
                    // For example, a 60-pixel name gives (176 - 60) >> 1 = 58.
                    textRenderer.a(graphics, StorageUtil.getName(itemNames[selection]), screenWidth - textRenderer.a(StorageUtil.getName(
                            itemNames[selection])) >> 1, 114);
                }
                else
                {
                    bodyFont.a(graphics, StorageUtil.getName(itemNames[selection]), screenWidth - bodyFont.a(StorageUtil.getName(itemNames[selection])) >> 1, 114);
                }
            }

        }

        if (highlightImage == null)
        {
            highlightImage = StorageUtil.loadImage(resourcePath + "shopbar.png");
        }

        // Tiles the bar image across the bottom from x = 10 until screenWidth - 10; the null check
        // keeps a failed load from stopping the frame.
        for (int x = 10; x < screenWidth - 10 && highlightImage != null; x += highlightImage.getWidth())
        {
            graphics.drawImage(highlightImage, x, screenHeight - highlightImage.getHeight(), 0);
        }

        int totalWidth = 0;
        // Visible widths of the four inventory icons; in bonus_ico.png each icon sits centred in a
        // cell 17 pixels wide.
        int[] itemWidths =
        { 12, 17, 14, 13 };

        for (int k = 0; k < 4; ++k)
        {
            totalWidth += itemWidths[k] + bodyFont.a("" + careerA[k]);
        }

        totalWidth += 10;
        // Centres the row of icon and count pairs, where totalWidth is the icon widths plus the
        // count text widths plus 10.
        int startX = screenWidth - totalWidth >> 1;
        int baseY = screenHeight - 12;

        for (int item = 0; item < careerA.length; ++item)
        {
            // Picks icon item from its 17-pixel cell. For example, item 0 (width 12) starts at 0 +
            // (17 - 12 >> 1) = 2, and item 2 (width 14) starts at 34 + 1 = 35.
            graphics.drawRegion(backgroundImage4, item * itemWidths[1] + (itemWidths[1] - itemWidths[item] >> 1), 0,
                    itemWidths[item], backgroundImage4.getHeight(), 0, startX, baseY, 0);
            bodyFont.a(graphics, "" + careerA[item], startX + itemWidths[item] + 1, baseY - 1);
            startX += 3 + bodyFont.a("" + careerA[item]) + itemWidths[item];
        }

        if (coinSprite == null)
        {
            coinSprite = new Sprite(StorageUtil.loadImage(resourcePath + "coin.png"), 13, 13);
            coinSprite.setFrameSequence(coinFrames);
            // The reference pixel is the centre of the 13x13 frame; the position puts the sprite 2
            // pixels from the right edge and 5 from the top.
            coinSprite.defineReferencePixel(6, 6);
            coinSprite.setPosition(screenWidth - 2 - coinSprite.getWidth(), 5);
        }

        coinSprite.paint(graphics);
        coinSprite.nextFrame();

        if (textRenderer == null)
        {
            try
            {
                textRenderer = new TextFont(1);
            }
            catch (IOException errore)
            {
            }
        }

        // The animated coin total is drawn right-aligned, just left of the coin sprite.
        textRenderer.a(graphics, "" + bonusTarget + "", screenWidth - coinSprite.getWidth()
                - textRenderer.a("" + bonusTarget) - 5, 3);

        // Steps 5 per frame and clamps at the target, then restores the normal coin animation. For
        // example, going from 100 down to 92 shows 95, then 90 clamped to 92.
        if (bonusTarget > currentScore)
        {
            bonusTarget -= 5;

            if (bonusTarget <= currentScore)
            {
                bonusTarget = currentScore;
                coinSprite.setFrameSequence(coinFrames);
            }
        }
        else if (bonusTarget < currentScore)
        {
            bonusTarget += 5;

            if (bonusTarget >= currentScore)
            {
                bonusTarget = currentScore;
                coinSprite.setFrameSequence(coinFrames);
            }
        }

        // When dialog.a(graphics) returns false, the pending key goes to the dialog and all input
        // state is cleared, so the key is not also handled by the shop.
        if (dialog != null && !dialog.a(graphics))
        {
            dialog.a(keyPressed);
            keyPressed = 0;
            resetCounters();
            inputFlags = 0;
        }

        if (gameMode == TRUE)
        {
            String hint;
            if (dialog == null)
            {
                if (busyFlag == FALSE)
                {
                    MenuScreen.drawLeftLabel(graphics, StorageUtil.getName(179));
                    MenuScreen.drawRightLabel(graphics, StorageUtil.getName(71));
                }
                else
                {
                    MenuScreen.drawLeftLabel(graphics, StorageUtil.getName(33));
                    MenuScreen.drawRightLabel(graphics, StorageUtil.getName(34));
                }

                return;
            }

            // Blank labels as wide as the soft key texts while a dialog is open
            for (hint = ""; bodyFont.a(hint) < bodyFont.a(StorageUtil.getName(179)); hint = hint + " ")
            {
            }

            MenuScreen.drawLeftLabel(graphics, hint);

            String hint2;
            for (hint2 = ""; bodyFont.a(hint2) < bodyFont.a(StorageUtil.getName(71)); hint2 = hint2 + " ")
            {
            }

            MenuScreen.drawRightLabel(graphics, hint2);
        }
        else
        {
            MenuScreen.drawLeftLabel(graphics, StorageUtil.getName(82));
            MenuScreen.drawRightLabel(graphics, StorageUtil.getName(179));
        }

    }

    /**
     * Handles one key for the shop. In gameMode TRUE a key must match the next expected entry in
     * inputSequence, or else the nextAction message is shown and the key is dropped. Open dialogs
     * get the key first.
     */
    private void handleShopKeys()
    {
        if (gameMode == TRUE)
        {
            // A queued message is shown before anything else, and while a dialog is open no shop
            // key is processed.
            if (pendingText != null)
            {
                showPendingDialog();
            }

            if (dialog != null)
            {
                if (dialog.b_4)
                {
                    if (dialog != null)
                    {
                        dialog.a();
                    }

                    dialog = null;
                    keyPressed = 0;
                    resetCounters();
                    inputFlags = 0;
                }

                return;
            }
        }

        // Keys are ignored while a transition is still running.
        if (canvasState == 0)
        {
            char keyChar = '?';
            int traversalFlag = 0;
            int removedIndex = -1;

            if (gameMode == TRUE)
            {
                // busyFlag TRUE means the leave confirmation panel is showing, so only B (cancel)
                // and A (confirm) are accepted.
                if (busyFlag == TRUE)
                {
                    if (keyPressed == GAME_B_PRESSED)
                    {
                        busyFlag = FALSE;

                        if (dialogLayer != null)
                        {
                            dialogLayer.a();
                        }

                        dialogLayer = null;
                        resetCounters();
                        return;
                    }

                    if (keyPressed == GAME_A_PRESSED)
                    {
                        resetCounters();
                        busyFlag = FALSE;
                        menuState = 0;
                        // Confirming moves levelIndex to the last header row, clears this mode's
                        // unlock entry and returns to phase 0.
                        levelIndex = (byte) (headerRows.length - 1);
                        levelUnlocks[mode2] = 0;
                        phase = 0;
                        return;
                    }
                }
                else
                {
                    // Each key is turned into the character that inputSequence uses for it;
                    // traversalFlag marks keys that only move the selection.
                    if (keyPressed == LEFT_PRESSED)
                    {
                        keyChar = 'L';
                        traversalFlag = 1;
                    }
                    else if (keyPressed == UP_PRESSED)
                    {
                        keyChar = 'U';
                        traversalFlag = 1;
                    }
                    else if (keyPressed == DOWN_PRESSED)
                    {
                        keyChar = 'D';
                        traversalFlag = 1;
                    }
                    else if (keyPressed == RIGHT_PRESSED)
                    {
                        keyChar = 'R';
                        traversalFlag = 1;
                    }
                    else if (keyPressed == FIRE_PRESSED)
                    {
                        traversalFlag = 1;

                        if (shopMode == 0)
                        {
                            keyChar = 'X';
                        }
                        else if (shopMode == 1)
                        {
                            // With shopMode 1, fire becomes the selection digit. For example,
                            // selection 2 gives '2', so a step can require buying one specific
                            // item.
                            keyChar = (new StringBuffer()).append("").append(selection).toString().charAt(0);
                        }
                    }
                    else
                    {
                        // B opens the leave confirmation only when no message or dialog is
                        // pending.
                        if (keyPressed == GAME_B_PRESSED && pendingText == null && dialog == null)
                        {
                            busyFlag = TRUE;
                            dialogLayer = new ScrollPanel(StorageUtil.getName(181), 0, shopBackground.getHeight(), screenWidth, screenHeight - shopBackground.getHeight() - 9, 2, 2, 3, 256, textRenderer);
                            resetCounters();
                            return;
                        }

                        if (keyPressed == GAME_A_PRESSED)
                        {
                            keyChar = 'X';
                        }
                    }
                }

                int idx;
                char charValue;
                if (inputSequence != null)
                {
                    // Free navigation is kept only when every remaining entry is one of L, R, 0,
                    // 1, 2 or X; any other entry clears traversalFlag.
                    for (idx = 0; idx < inputSequence.size(); ++idx)
                    {
                        charValue = ((Character)inputSequence.elementAt(idx)).charValue();
                        traversalFlag &= charValue == 'L' || charValue == 'R' || charValue == '0' || charValue == '1' ||
                            charValue == '2' || charValue == 'X' ? 1 : 0;
                    }

                    // Takes away the first entry equal to this key's character; removedIndex is -1
                    // if there is none.
                    for (idx = 0; idx < inputSequence.size(); ++idx)
                    {
                        if (((Character)inputSequence.elementAt(idx)).charValue() == keyChar)
                        {
                            removedIndex = idx;
                            inputSequence.removeElementAt(idx);
                            break;
                        }
                    }
                }

                // The key is rejected with the nextAction message in two cases: it matched no
                // entry and was not a free traversal, or it is a purchase or confirm key that
                // matched no entry.
                if (removedIndex == -1 && traversalFlag == 0 && nextAction != -1 && dialog == null &&
                        keyChar != '?' || keyChar != '?' && (keyChar == '0' || keyChar == '1' || keyChar == '2' ||
                        keyChar == 'X') && removedIndex == -1 && nextAction != -1)
                {
                    setPendingText(StorageUtil.getName(nextAction));
                    return;
                }
            }

            // Up and down scroll the description panel; they never change the selection.
            if (keyPressed == UP_PRESSED)
            {
                if (dialogLayer != null)
                {
                    dialogLayer.a(keyPressed);
                    return;
                }
            }
            else if (keyPressed == DOWN_PRESSED)
            {
                if (dialogLayer != null)
                {
                    dialogLayer.a(keyPressed);
                    return;
                }
            }
            else if (keyPressed == RIGHT_PRESSED)
            {
                // Moving right needs shopMode 1 and a next slot. In gameMode TRUE it also needs
                // free traversal or a matched entry. Setting the panel to null makes drawShop
                // build the description for the new slot.
                if (shopMode == 1 && selection < prices.length - 1 &&
                        (gameMode == FALSE || gameMode == TRUE && (traversalFlag != 0 || removedIndex != -1)))
                {
                    selection++;
                    animFrame = 0;
                    blinkPhase = TRUE;

                    if (dialogLayer != null)
                    {
                        dialogLayer.a();
                    }

                    dialogLayer = null;
                    return;
                }
            }
            else if (keyPressed == LEFT_PRESSED)
            {
                // Moving left has the same guided-mode check as moving right, but not the shopMode
                // check.
                if (selection > 0)
                {
                    if (gameMode == FALSE || gameMode == TRUE && (traversalFlag != 0 || removedIndex != -1))
                    {
                        selection--;
                        animFrame = 0;
                        blinkPhase = TRUE;

                        if (dialogLayer != null)
                        {
                            dialogLayer.a();
                        }

                        dialogLayer = null;
                        return;
                    }
                }
            }
            else if (keyPressed == FIRE_PRESSED)
            {
                // A purchase needs enough score and, in gameMode TRUE, a matched entry; item 2 can
                // be owned at most 3 times. For example, with score 50 and price 20, the score
                // becomes 30 and the count goes up by 1.
                if (shopMode == 1 && prices[selection] <= currentScore &&
                        (gameMode == FALSE || gameMode == TRUE && removedIndex != -1) &&
                        (selection != 2 || selection == 2 && careerA[2] < 3))
                {
                    currentScore -= prices[selection];
                    careerA[selection]++;
                    blinkPhase = TRUE;
                    // A negative animFrame is set here as the start value after a purchase; the
                    // coin sprite switches to its spending animation until bonusTarget catches up.
                    animFrame = -10;
                    coinSprite.setFrameSequence(coinSpendFrames);

                    if (purchaseHistory == null)
                    {
                        purchaseHistory = new Vector();
                    }

                    purchaseHistory.addElement(new Byte(selection));

                    if (gameMode == FALSE && soundManager != null)
                    {
                        soundManager.a(6);
                        return;
                    }
                }
            }
            else if (keyPressed == GAME_B_PRESSED)
            {
                // In free mode B leaves the shop straight away; in gameMode TRUE it was already
                // handled above.
                if (gameMode == FALSE)
                {
                    leaveShop();
                    holdState();
                    return;
                }
            }
            else if (keyPressed == GAME_A_PRESSED)
            {
                if (purchaseHistory != null && purchaseHistory.size() > 0)
                {
                    if (gameMode == FALSE)
                    {
                        // Undo the last purchase
                        byte byteValue = ((Byte) purchaseHistory.elementAt(purchaseHistory.size() - 1)).byteValue();

                        // The last purchase is undone only if that item's count is still above 0.
                        // The refund uses the current price table, and the history entry is kept
                        // when the count is 0.
                        if (careerA[byteValue] != 0)
                        {
                            purchaseHistory.removeElementAt(purchaseHistory.size() - 1);
                            coinSprite.setFrameSequence(coinSpendFrames);
                            --careerA[byteValue];
                            currentScore += prices[byteValue];
                        }

                        return;
                    }

                    // In gameMode TRUE, a matched A closes the shop and returns to phase 0.
                    if (gameMode == TRUE && removedIndex != -1)
                    {
                        phase = 0;
                        shopBackground = null;
                        backgroundImage3 = null;
                        highlightImage = null;
                        // The sprite is given a 1x1 image before it is dropped, so it no longer
                        // refers to the coin strip when garbage collection is requested.
                        Image image = Image.createImage(1, 1);
                        coinSprite.setImage(image, 1, 1);
                        coinSprite = null;

                        JAmain.Systemgc();

                        loadMenuBar();
                        loadUnitSprite((byte) 0);

                        if (cursorSprite == null)
                        {
                            Image image1 = StorageUtil.loadImage(resourcePath + "cursore.png");
                            // The cursor strip holds cursorCols frames side by side, so each frame
                            // is the image width divided by cursorCols.
                            cursorSprite = new Sprite(image1, image1.getWidth() / cursorCols, image1.getHeight());
                            cursorSprite.setFrameSequence(cursorFrames[frameIndex2]);
                            setCursorFrame(frameIndex2);
                        }

                        cachedImage = StorageUtil.loadImage(resourcePath + "invbar.png");
                        JAmain.Systemgc();
                    }
                }
            }
        }
    }

    /**
     * Draws the inventory bar of four item counts, sliding it in or out, and can overlay a
     * two-line prompt.
     */
    private void drawInventory(Graphics graphics)
    {
      if (cachedImage == null)
      {
          cachedImage = StorageUtil.loadImage(resourcePath + "invbar.png");
          // A newly loaded bar starts fully hidden, off the left edge.
          scrollOffset = -cachedImage.getWidth();
      }

      if (backgroundImage4 == null)
      {
          backgroundImage4 = StorageUtil.loadImage(resourcePath + "bonus_ico.png");
      }

      // Slide the inventory bar in or out
      if (animating == TRUE && flagToggled == FALSE && scrollOffset < 0)
      {
          // Eases in by a third of the remaining distance plus 1 pixel. For example, with a
          // 150-pixel bar: -150, -99, -65, -42 and so on, until it reaches 0 exactly.
          scrollOffset += -scrollOffset / 3 + 1;

          if (scrollOffset > 0)
          {
              scrollOffset = 0;
          }
      }
      else if (flagToggled == TRUE && scrollOffset > -cachedImage.getWidth())
      {
          // Eases out the same way toward minus the width. When it arrives, animating and
          // flagToggled are cleared, which ends the slide.
          scrollOffset += (-cachedImage.getWidth() - scrollOffset) / 3 - 1;

          if (scrollOffset < -cachedImage.getWidth())
          {
              scrollOffset = -cachedImage.getWidth();
          }

          if (scrollOffset == -cachedImage.getWidth())
          {
              animating = FALSE;
              flagToggled = FALSE;
          }
      }

      if (scrollOffset == 0 && gameMode == TRUE)
      {
          // In gameMode TRUE, a fully shown bar completes any 'O' entry in inputSequence.
          inputSequence.removeElement(new Character('O'));
      }

      graphics.drawImage(cachedImage, scrollOffset + 18, 0, 0);
      // Slots start 3 pixels inside the bar image. Each one is an icon, its count, then a gap as
      // wide as "00" plus 2, so two-digit counts fit.
      int slotX = scrollOffset + 21;
      int slotWidth = backgroundImage4.getWidth() / 4;
      int height = backgroundImage4.getHeight();

      for (int slot = 0; slot < 4; ++slot)
      {
          if (choice == slot && actionStage >= TRUE && blinkPhase == TRUE)
          {
              graphics.setColor(16777215);
              graphics.fillRoundRect(slotX, 0, slotWidth, height, 4, 4);
          }

          graphics.drawRegion(backgroundImage4, slot * slotWidth, 0, slotWidth, height, 0, slotX, 0, 0);
          int textX = slotX + (slotWidth + 1);
          bodyFont.a(graphics, "" + careerA[slot], textX, 0);
          slotX = textX + (bodyFont.a("00") + 2);
      }

      // The prompt appears only when no message, confirmation, pending action or busy2 state is
      // active.
      if (actionStage >= TRUE && messageKey == null && busyFlag == FALSE && actionA == FALSE && actionB == FALSE &&
              !busy2)
      {
          // The string holds two lines separated by "|", and each line is centred on its own.
          String label = StorageUtil.getName(128);

          if (textRenderer != null)
          {
              // The pair of lines is centred vertically: y = (screenHeight - 2h + 1) >> 1. For
              // example, with h = 12: (208 - 24 + 1) >> 1 = 92, and the second line goes at 92 +
              // 12 + 1 = 105.
              textRenderer.a(graphics, label.substring(0, label.indexOf("|")), screenWidth -
                      textRenderer.a(label.substring(0, label.indexOf("|"))) >> 1, screenHeight - 2 *
                      textRenderer.a_6 + 1 >> 1);
              textRenderer.a(graphics, label.substring(label.indexOf("|") + 1), screenWidth -
                      textRenderer.a(label.substring(label.indexOf("|") + 1)) >> 1, (screenHeight - 2 *
                      textRenderer.a_6 + 1 >> 1) + textRenderer.a_6 + 1);
              return;
          }
              // Without a bitmap font, the prompt falls back to font2 and alternates black and
              // white with blinkPhase.
              graphics.setFont(font2);
     
          if (blinkPhase == TRUE)
          {
              graphics.setColor(0);
          }
          else
          {          
              graphics.setColor(16777215);
          }
          
          graphics.drawString(label.substring(0, label.indexOf("|")), screenWidth - font2.stringWidth(label.substring(0, label.indexOf("|"))) >> 1, screenHeight - 2 * font2.getHeight() + 1 >> 1, 0);
          graphics.drawString(label.substring(label.indexOf("|") + 1), screenWidth - font2.stringWidth(label.substring(label.indexOf("|") + 1)) >> 1, (screenHeight - 2 * font2.getHeight() + 1 >> 1) + font2.getHeight() + 1, 0);
      }

    }
    /**
     * Closes the shop and drops every shop image, so drawShop reloads them the next time the shop
     * opens. Purchases cannot be undone after this.
     */
    private void leaveShop()
    {
        pendingMoveType = TRUE;
        lastTickTime = System.currentTimeMillis();
        purchaseHistory = null;
        menuBackground = null;
        MenuScreen.splashImage = null;
        cachedImage = null;
        arrowImage = null;
        clockDigits = null;
        backgroundImage4 = null;
        shopBackground = null;
        coinSprite = null;
        backgroundImage3 = null;

        JAmain.Systemgc();

        // Unless introDone is set, a shop visit raises bonusType and, up to 5, listWidth. The new
        // listWidth is saved right away.
        if (introDone == FALSE)
        {
            ++bonusType;

            if (listWidth < 5)
            {
                ++listWidth;
                StorageUtil.openStore("MS_Unlocked");
                // Saved as six comma-separated values in this order: optionCount, listWidth,
                // firstUnlock and unlockedFlags[0..2]. Whatever reads the store must use the same
                // order.
                StorageUtil.saveText((new StringBuffer()).append("").append(optionCount).append(",").append(listWidth).append(",").append(firstUnlock).append(",").append(unlockedFlags[0]).append(",").append(unlockedFlags[1]).append(",").append(unlockedFlags[2]).toString());
                StorageUtil.closeStore();
            }
        }
        else
        {
            introDone = FALSE;
        }

        resetCounters();
        setMode((byte) 0, false, (byte) 1);
    }

    /**
     * Sorts the queue in place, ascending by element 2 of each int array; the empty check is
     * needed because partition reads elements without checking bounds.
     */
    private void sortMessageQueue()
    {
        if (!messageQueue.isEmpty())
        {
            quickSort(messageQueue, 0, messageQueue.size() - 1);
        }
    }

    /**
     * partition and swap always work on messageQueue, not on the vector passed in, so this is only
     * correct when called with messageQueue.
     */
    private void quickSort(Vector vector, int low, int high)
    {
        if (high <= low)
        {
            return;
        }

        int pivot = partition(low, high);
        quickSort(vector, low, pivot - 1);
        quickSort(vector, pivot + 1, high);
    }

    /**
     * Uses the last element as pivot. left scans up past smaller keys, and right scans down past
     * larger keys but stops at low. When they cross, the pivot is swapped to left. For example,
     * keys [5,1,3] become [1,5,3] and then [1,3,5], and 1 is returned.
     */
    private int partition(int low, int high)
    {
        int left = low - 1;
        int right = high;

        while (true)
        {
            if (((int[]) messageQueue.elementAt(++left))[2] < ((int[]) messageQueue.elementAt(high))[2])
            {
                continue;
            }

            while (((int[]) messageQueue.elementAt(high))[2] < ((int[]) messageQueue.elementAt(--right))[2] && right != low)
            {
            }

            if (left >= right)
            {
                swap(left, high);
                return left;
            }

            swap(left, right);
        }
    }

    private void swap(int first, int second)
    {
        int[] tmp = (int[]) messageQueue.elementAt(first);
        messageQueue.setElementAt(messageQueue.elementAt(second), first);
        messageQueue.setElementAt(tmp, second);
    }

    /**
     * Sets up the tiles for board cell (row, col) when hasFlag(cellFlags, 16) does not hold for
     * it. The cell is drawn at layers coordinates shifted by originX and originZ.
     */
    private void updateCellInfo(int row, int col)
    {
        if (!hasFlag(cellFlags[row][col], 16))
        {
            // The sound call happens only on the normal play screen, and only when none of the
            // guess, mine or explosion states is set.
            if (guessMode == FALSE && mineFlag == FALSE && !hasExploded && MenuScreen.nextMode == 1 &&
                    MenuScreen.nextScreen == 0)
            {
                soundManager.a(1);
            }

            // Bit 0x80 is set on the cell, and its base tile, 8 past this level's tile offset, is
            // written to the main layer.
            cellFlags[row][col] |= 0x80;
            layers[layerIndex][row + originX][col + originZ] = (byte) (8 + tileOffsets[levelIndex2]);
            int count = 0;

            // Count flagged neighbours
            for (int nr = row - 1; nr <= row + 1; ++nr)
            {
                for (int nc = col - 1; nc <= col + 1; ++nc)
                {
                    if (nr >= 0 && nr < cellFlags.length && nc >= 0 && nc < cellFlags[0].length && hasFlag(
                            cellFlags[nr][nc], 16))
                    {
                        ++count;
                    }
                }
            }

            if (count > 0)
            {
                // Counts 1 to 8 map to overlay tiles offset+0 to offset+7. With a count of 0, the
                // overlay layer is left as it was.
                layers[overlayLayer][row + originX][col + originZ] = (byte) (count - 1 + tileOffsets[levelIndex2]);
            }

        }

    }
}
