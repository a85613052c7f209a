/*
 * Handles input, drawing and state changes for a grid game canvas with a shop screen. handleInput2
 * turns the single-key value in keyState into shop actions: moving the choice, buying, undoing
 * purchases, restarting, or closing dialogs. When modeFlag is on, each key must match a character
 * queued in inputQueue. drawInventoryBar slides a bar of item counts in and out. revealTile and
 * markTile write tile indices into tileLayers and bits into tileFlags. drawEffects animates
 * particles chosen by bonusKind, and startLoading either restores saved shop stock or starts an
 * AnimationThread.
 */
package SoldaLin;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AnimatedSprite;
import unnamed.AudioSettings;
import unnamed.GameMenu;
import unnamed.Messages;
import unnamed.ScrollableText;
import unnamed.BitmapFont;

public class JAgamecanvas extends GameCanvas implements Runnable {

    /**
     * Screen size used for centring text, wrapping particles and sizing colorBuffer, which is
     * built from screenWidth when an instance is constructed.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 260;
    public Thread gameThread;
    public AnimationThread animThread;
    /**
     * revealTile plays its sound only while this is flagOff.
     */
    private byte stateFlag = flagOff;
    public static AudioSettings soundManager = null;
    public static final Random random = new Random();
    /**
     * flagOn and flagOff are not final, so a field initialised from them takes whatever value they
     * hold when the instance is constructed.
     */
    public static byte flagOn = 1;
    public static byte flagOff = 0;
    public int cellHeightDiff = cellHeight2 - cellHeight3;
    public int[][] layoutGrid;
    /**
     * handleInput2 acts on keys only while this is 0.
     */
    private byte fadeState = 0;
    public byte animating = flagOff;
    public int animFrame2 = 0;
    public byte playerIndex = 0;
    public int[][] bounds = new int[2][2];
    public int currentTile;
    public int stepCount = 0;
    /**
     * Together with doneFlag this drives the inventory bar slide; drawInventoryBar sets it back to
     * flagOff once the bar is fully hidden.
     */
    public byte inputX = flagOff;
    public byte hoverState = flagOff;
    private byte maxPage;
    private Vector[] pageLists;
    private byte pageIndex;
    public int menuSelection = -1;
    /**
     * Set while the item dialog opened by key 1024 is up; while set, only keys 1024 (close) and
     * 512 (reset pages and leave) are handled.
     */
    private byte blockedFlag = flagOff;
    /**
     * handleInput2 zeroes slotStates[commandCode], so commandCode must be 0 to 3 at that point.
     */
    public byte[] slotStates = {1, 1, 0, 0};
    /**
     * When flagOn, the scripted input mode: keys must match entries in inputQueue and dialogs
     * block all input.
     */
    public byte modeFlag = 0;
    public byte actionPressed = flagOff;
    public byte aimY = flagOff;
    private byte lastSelection = -1;
    public int scoreValue;
    private int[] pointerPos = {0, 0};
    public static byte gameState;
    public static String currentText;
    private static ScrollableText dialog;
    private static String pendingMessage;
    private static byte pendingEnd;
    public byte commandCode = -1;
    public byte focusIndex = -1;
    public Image menuFrameImage = null;
    public static byte backgroundPattern;
    public static byte careerLevel;
    public byte[][] tileFlags;
    public byte[][][] tileLayers;
    public byte activeLayer = 0;
    public byte overlayLayer = 1;
    public int boardWidth;
    public int originX;
    public int boardHeight;
    public int originZ;
    public int mineCount = 0;
    /**
     * Stock of each of the four item types, indexed by choice and by bar slot; type 2 is capped at
     * 3 purchases.
     */
    private byte[] itemCounts;
    /**
     * Copied back into itemCounts by startLoading when commandCode is 0.
     */
    private byte[] bestStats;
    /**
     * Stack of bought item types used for undo; null until the first purchase and dropped by
     * restartLevel.
     */
    private Vector purchaseHistory;
    private byte muted = flagOff;
    private int coinCount = 0;
    private int bestScore = 0;
    public byte difficulty = 0;
    private byte layerIndex1 = 0;
    /**
     * Selects the particle effect in drawEffects (1 or 3); restartLevel raises it by one unless
     * pendingEnd was set.
     */
    private byte bonusKind = 0;
    private byte effectMode;
    /**
     * startLoading passes shop and bonus values to AnimationThread when on, and board size and
     * mineCount when off.
     */
    private byte autoAdvance = flagOn;
    public byte bestRank = flagOff;
    public byte[] rankCodes = {0, 0, 0};
    private byte bonusMode = 0;
    private long totalTime = 0L;

    /**
     * Each row holds x, y, a horizontal step and a vertical step or length, updated in place by
     * drawEffects.
     */
    private static int[][] particles;
    /**
     * Cleared together with keyState when a closing dialog is disposed.
     */
    private static int actionMask;
    /** Current key bitmask from user input. */
    private static int keyState;
    public boolean paused3 = false;
    /**
     * Marks placed per player, indexed by playerIndex; markTile compares only entry 0 with
     * mineCount.
     */
    public int[] flagCounts = {0, 0};
    public boolean chargeReady = false;
    public boolean marking = false;
    /**
     * Added to every tile index written by revealTile and markTile, picked by currentTile.
     */
    public int[] tileOffsets;
    public Image backImage2;
    public Image clockDigitsImage;
    public byte phase = 0;
    public int currentScore = 0;
    public byte choice = 0;
    public ScrollableText itemDialog = null;
    /**
     * When 1, the left, right and select keys change or buy the current choice; when 0, select
     * maps to 'X'.
     */
    public byte selectPhase = 1;
    public Image panelImage = null;
    public AnimatedSprite coinAnimation = null;
    /**
     * Frame sequence given to coinAnimation on every purchase and undo.
     */
    public int[] stepsOrder = {0, 1, 2, 3, 1};

    public Image iconImage = null, iconImageAlt = null;
    private byte doneFlag = flagOff;
    /**
     * X of the inventory bar: minus the bar width means fully hidden, 0 means fully shown.
     */
    private int barX2 = 0;
    /**
     * Slot whose icon is drawn from the highlighted half of the bonus strip.
     */
    private byte cursorPhase2 = 0;

    /**
     * Countdown for the screen flash; frames where it is negative flash, and at -10 it restarts.
     */
    public int flashTimer;

    /**
     * Price per item type; its length bounds choice.
     */
    private static final int[] costs;

    /**
     * One row of ARGB pixels blended over every screen row during a flash.
     */
    public int[] colorBuffer = new int[screenWidth];

    private static String resourcePath;
    public static BitmapFont smallFont;
    public static BitmapFont font2;
    public static Font font;

    /**
     * Characters expected in scripted mode; a key is accepted only if its character is queued, and
     * the first match is removed.
     */
    public Vector inputQueue;
    /**
     * Loaded lazily and released in restartLevel so memory can be reclaimed.
     */
    private static Image cachedImage, bonusIcon;

    /**
     * Mode checks come first, so an open dialog swallows every key. The key is then turned into a
     * character and checked against inputQueue. Only then is it acted on as a shop command; most
     * branches return at once so that one key does one thing.
     */
    private void handleInput2() {
        if (modeFlag == flagOn) {
            if (pendingMessage != null) {
                showPendingMessage();
            }
            // While a dialog exists input stops here; once it reports closing, it is disposed and
            // all key state is cleared so the closing key is not replayed.
            if (dialog != null) {
                if (dialog.closing) {
                    if (dialog != null) {
                        dialog.dispose();
                    }
                    dialog = null;
                    keyState = 0;
                    clearInputFlags();
                    actionMask = 0;
                }
                return;
            }
        }

        if (fadeState == 0) {
            char key = '?';
            int validFlag = 0;
            int foundIndex = -1;


            if (modeFlag == flagOn) {
                // In the blocked state, keys other than 1024 and 512 fall through with key '?' and
                // validFlag 0.
                if (blockedFlag == flagOn) {
                    if (keyState == 1024) {
                        blockedFlag = flagOff;
                        if (itemDialog != null) {
                            itemDialog.dispose();
                        }
                        itemDialog = null;
                        clearInputFlags();
                        return;
                    } else if (keyState == 512) {
                        clearInputFlags();
                        blockedFlag = flagOff;
                        pageIndex = 0;
                        maxPage = (byte) (pageLists.length - 1);
                        slotStates[commandCode] = 0;
                        gameState = 0;
                        return;
                    }
                } else if (keyState == 4) {
                    key = 'L';
                    validFlag = 1;
                } else if (keyState == 2) {
                    key = 'U';
                    validFlag = 1;
                } else if (keyState == 64) {
                    key = 'D';
                    validFlag = 1;
                } else if (keyState == 32) {
                    key = 'R';
                    validFlag = 1;
                } else if (keyState == 256) {
                    validFlag = 1;
                    // Select maps to the digit of the current choice, e.g. choice 2 becomes '2';
                    // only the first digit is kept.
                    if (selectPhase != 0) {
                        if (selectPhase == 1) {
                            key = (new StringBuffer().append("").append(choice)).toString().charAt(0);
                        }
                    } else {
                        key = 'X';
                    }
                } else {
                    if (keyState == 1024 && pendingMessage == null && dialog == null) {
                        blockedFlag = flagOn;
                        itemDialog = new ScrollableText(Messages.getText(181), 0, panelImage.getHeight(),
                                screenWidth,
                                screenHeight - panelImage.getHeight() - 9, 2, 2, 3, 256, font2);
                        clearInputFlags();
                        return;
                    }
                    if (keyState == 512) {
                        key = 'X';
                    }
                }
                // validFlag survives only if every queued character is one of L, R, 0, 1, 2 or X.
                // For a queue ['L','U'] the 'U' drops it to 0.
                if (inputQueue != null) {
                    for (int idx = 0; idx < inputQueue.size(); idx++) {
                        char ch = ((Character) inputQueue.elementAt(idx)).charValue();
                        validFlag &= ((ch != 'L') && (ch != 'R') && (ch != '0') && (ch != '1') && (ch != '2') && (ch != 'X') ? 0 : 1);
                    }
                    // Only the first matching entry is consumed, so duplicates in the queue need
                    // one key each.
                    for (int idx = 0; idx < inputQueue.size(); idx++) {
                        if (((Character) inputQueue.elementAt(idx)).charValue() == key) {
                            foundIndex = idx;
                            inputQueue.removeElementAt(idx);
                            break;
                        }
                    }
                }
                // A known key that is not queued brings up the hint for menuSelection. For
                // example, with queue ['U'], pressing select on choice 1 gives '1', which is not
                // found, so text menuSelection is shown.
                if (((foundIndex == -1) && (validFlag == 0) && (menuSelection != -1) && (dialog == null) && (key != '?')) || ((key != '?') && ((key == '0') || (key == '1') || (key == '2') || (key == 'X') || (key == '3')) && (foundIndex == -1) && (menuSelection != -1))) {
                    showMessage(Messages.getText(menuSelection));
                    return;
                }
            }
            if (keyState == 2) {
                if (itemDialog != null) {
                    itemDialog.handleInput(keyState);
                    return;
                }
            } else if (keyState == 64) {
                if (itemDialog != null) {
                    itemDialog.handleInput(keyState);
                    return;
                }
            } else if (keyState == 32) {
                // In scripted mode the move is allowed only when the queue held only permitted
                // characters or the key was found in it.
                if ((selectPhase == 1) && (choice < (costs.length - 1)) && (modeFlag == flagOff || (modeFlag == flagOn && (validFlag != 0 || foundIndex != -1)))) {
                    choice++;
                    animFrame2 = 0;
                    animating = flagOn;
                    if (itemDialog != null) {
                        itemDialog.dispose();
                    }
                    itemDialog = null;
                    return;
                }
            } else if ((keyState == 4) && (choice > 0)) {
                if ((modeFlag == flagOff || (modeFlag == flagOn && (validFlag != 0 || foundIndex != -1)))) {
                    choice--;
                    animFrame2 = 0;
                    animating = flagOn;
                    if (itemDialog != null) {
                        itemDialog.dispose();
                    }
                    itemDialog = null;
                    return;
                }
            } else if (keyState == 256) {
                // Buying needs enough coins and, in scripted mode, a matching queued key; type 2
                // stops at 3 units.
                if (((selectPhase) == 1) && (costs[choice] <= coinCount) && (modeFlag == flagOff || (modeFlag == flagOn && (foundIndex != -1))) && ((choice != 2) || ((choice == 2) && ((itemCounts[2]) < 3)))) {
                    coinCount = coinCount - costs[choice];
                    itemCounts[choice]++;
                    animating = flagOn;
                    // Starts the purchase animation ten frames before frame 0.
                    animFrame2 = -10;
                    coinAnimation.setFrameSequence(stepsOrder);
                    if (purchaseHistory == null) {
                        purchaseHistory = new Vector();
                    }
                    purchaseHistory.addElement(new Byte(choice));
                    // Only this case plays a sound and returns early; other purchases fall through
                    // to the end.
                    if ((phase) == 1 && currentScore != 0) {
                        soundManager.playSound(6);
                        return;
                    }
                }
            } else if (keyState == 1024) {
                if (modeFlag == flagOff) {
                    restartLevel();
                    startFadeReset();
                    return;
                }
            } else if (keyState == 512) {
                // Undo pops the newest purchase and refunds its cost. If costs[1] were 5 and
                // coinCount 3, undoing a type-1 buy gives 8. If that type's count is already 0,
                // nothing changes.
                if (purchaseHistory != null && purchaseHistory.size() > 0) {
                    if (modeFlag == flagOff) {
                        byte lastType = ((Byte) purchaseHistory.elementAt(purchaseHistory.size() - 1)).byteValue();
                        if (itemCounts[lastType] != 0) {
                            purchaseHistory.removeElementAt(purchaseHistory.size() - 1);
                            coinAnimation.setFrameSequence(stepsOrder);
                            itemCounts[lastType]--;
                            coinCount = coinCount + costs[lastType];
                        }
                        return;
                    } else {
                        // In scripted mode, 512 leaves the shop: shop images are released, then
                        // menu images, stage 0, the cursor sprite and the bar image are loaded.
                        if (modeFlag == flagOn && foundIndex != -1) {
                            gameState = 0;
                            panelImage = null;
                            cachedImage = null;
                            iconImageAlt = null;
                            // The sprite is pointed at a 1x1 image before being dropped, so it no
                            // longer refers to the shop bitmap.
                            Image blank = Image.createImage(1, 1);
                            coinAnimation.setImage(blank, 1, 1);
                            coinAnimation = null;
                            JAmain.Systemgc();
                            loadMenuImages();
                            loadStage((byte)0);
                            // The cursor sprite is static and built only once; its frame width is
                            // the image width divided by cursorFrameCount.
                            if (cursorSprite == null) {
                                Image cursorImage = Messages.loadImage((new StringBuffer().append(resourcePath).append("cursore.png")).toString());
                                cursorSprite = new AnimatedSprite(cursorImage, cursorImage.getWidth() / cursorFrameCount, cursorImage.getHeight());
                                cursorSprite.setFrameSequence(cursorLookup[cursorFrame]);
                                setCursorFrame(cursorFrame);
                            }
                            iconImage = Messages.loadImage((new StringBuffer().append(resourcePath).append("invbar.png")).toString());
                            JAmain.Systemgc();
                        }
                    }
                }
            }
        }
    }
    /**
     * Entries are int arrays; sortItems orders them by element 2.
     */
    private Vector itemList = new Vector();

    /**
     * The bar and bonus images are loaded on first use. The bar is moved a third of the remaining
     * distance each frame, then the four slots are drawn with icon and count. A two-line prompt is
     * centred on screen while hovering and no other overlay is active.
     */
    private void drawInventoryBar(Graphics graphics) {
        if (iconImage == null) {
            iconImage = Messages.loadImage((new StringBuffer().append(resourcePath).append("invbar.png")).toString());
            // A freshly loaded bar starts fully hidden off the left edge.
            barX2 = -iconImage.getWidth();
        }
        if (bonusIcon == null) {
            bonusIcon = Messages.loadImage((new StringBuffer().append(resourcePath).append("bonus_ico.png")).toString());
        }
        if (inputX == flagOn && doneFlag == flagOff && barX2 < 0) {
            // Eases in by a third of the remaining distance plus one. With width 90: -90, -59,
            // -39, -25, -16, -10, -6, -3, -1, 0.
            barX2 += ((-barX2) / 3) + 1;
            if (barX2 > 0) {
                barX2 = 0;
            }
        } else if (doneFlag == flagOn && barX2 > (-iconImage.getWidth())) {
            // Eases out the same way. With width 90 from 0: -31, -51, -65 and so on down to -90,
            // where both flags reset.
            barX2 += (((-iconImage.getWidth()) - barX2) / 3) - 1;
            if (barX2 < (-iconImage.getWidth())) {
                barX2 = (-iconImage.getWidth());
            }
            if (barX2 == (-iconImage.getWidth())) {
                inputX = flagOff;
                doneFlag = flagOff;
            }
        }
        // A fully shown bar in scripted mode consumes a queued 'O'.
        if (barX2 == 0 && modeFlag == flagOn) {
            inputQueue.removeElement(new Character('O'));
        }
        graphics.drawImage(iconImage, barX2, 0, 0);
        int x = barX2 + 2;
        // The bonus image is a strip of 8 cells: 0 to 3 are normal icons, 4 to 7 their highlighted
        // forms.
        int cellW = bonusIcon.getWidth() / 8;
        int cellH = bonusIcon.getHeight();
        for (int slot = 0; slot < 4; slot++) {
            if (cursorPhase2 == slot && hoverState >= flagOn && animating == flagOn) {
                graphics.drawRegion(bonusIcon, (slot + 4) * cellW, 0, cellW, cellH, 0, x, 1, 0);
            } else {
                graphics.drawRegion(bonusIcon, slot * cellW, 0, cellW, cellH, 0, x, 1, 0);
            }
            int textX = x + (cellW + 1);
            smallFont.drawString(graphics, (new StringBuffer().append("").append(itemCounts[slot])).toString(), textX, 0);
            // Each slot is spaced to fit a two-digit count.
            x = textX + (smallFont.stringWidth("00") + 2);
        }
        if (hoverState >= flagOn && currentText == null && blockedFlag == flagOff && actionPressed == flagOff && aimY == flagOff && !paused3) {
            String text = Messages.getText(128);
            if (font2 != null) {
                // Text 128 must contain '|' to split it into two lines. The pair is centred
                // vertically, with the second line one font height plus one pixel lower.
                font2.drawString(graphics, text.substring(0, text.indexOf("|")), (screenWidth - font2.stringWidth(text.substring(0, text.indexOf("|")))) >> 1, ((screenHeight - (2 * font2.height)) + 1) >> 1);
                font2.drawString(graphics, text.substring(text.indexOf("|") + 1), (screenWidth - font2.stringWidth(text.substring(text.indexOf("|") + 1))) >> 1, (((((screenHeight - (2 * font2.height)) + 1)) >> 1) + (font2.height + 1)) >> 0);
            } else {
                graphics.setFont(font);
                // Graphics.setColor(int) keeps only the low 24 bits, so -1 draws white.
                graphics.setColor((animating == flagOn) ? 0 : -1);
                graphics.drawString(text.substring(0, text.indexOf("|")), (screenWidth - font.stringWidth(text.substring(0, text.indexOf("|")))) >> 1, ((screenHeight - (2 * font.getHeight())) + 1) >> 1, 0);
                graphics.drawString(text.substring(text.indexOf("|") + 1), (screenWidth - font.stringWidth(text.substring(text.indexOf("|") + 1))) >> 1, (((((screenHeight - (2 * font.getHeight())) + 1)) >> 1) + (font.getHeight() + 1)) >> 0, 0);
            }
        }
    }

    /**
     * Releases shop images, stamps the time and marks state for saving. Unless pendingEnd is set,
     * it advances bonusKind and the career, then re-enters state 0.
     */
    private void restartLevel() {
        needsSave = flagOn;
        lastTickTime = System.currentTimeMillis();
        purchaseHistory = null;
        menuFrameImage = null;
        GameMenu.splashImage = null;
        iconImage = null;
        backImage2 = null;
        clockDigitsImage = null;
        bonusIcon = null;
        panelImage = null;
        coinAnimation = null;
        cachedImage = null;
        JAmain.Systemgc();
        // pendingEnd set by startLoading makes this restart skip progression once.
        if (pendingEnd == flagOff) {
            bonusKind++;
            if (careerLevel < 5) {
                careerLevel++;
                Messages.openRecordStore("MS_Unlocked");
                // The record is a comma-separated line: background pattern, career level, best
                // rank, then the three rank codes. It is written only when careerLevel rises,
                // which stops at 5.
                Messages.writeRecord((new StringBuffer().append("").append(backgroundPattern).append(",").append(careerLevel).append(",").append(bestRank).append(",").append(rankCodes[0]).append(",").append(rankCodes[1]).append(",").append(rankCodes[2])).toString());
                Messages.closeRecordStore();
            }
        } else {
            pendingEnd = flagOff;
        }
        clearInputFlags();
        enterState((byte)0, false, (byte)1);
    }

    /**
     * An empty list is skipped so quickSort is never called with hi of -1.
     */
    public final void sortItems() {
        if (!itemList.isEmpty()) {
            quickSort(itemList, 0, itemList.size() - 1);
        }
    }

    // Sorts itemList by each entry's third value; the vector argument is only passed on in the recursion.
    public final void quickSort(Vector vector, int lo, int hi) {
        // Ranges of zero or one element are already sorted.
        if (hi <= lo) {
            return;
        }
        int pivot = partition(lo, hi);
        quickSort(vector, lo, pivot - 1);
        quickSort(vector, pivot + 1, hi);
    }

    /**
     * Uses the element at hi as pivot. With keys [5,1,3]: low stops on 5, high stops on 1, and
     * they swap to [1,5,3]. Next low stops on 5 at 1 and high on 1 at 0, so they have crossed. The
     * pivot swaps into place, giving [1,3,5] and returning 1.
     */
    private int partition(int lo, int hi) {
        int low = lo - 1;
        int high = hi;
        while (true) {
            // This scan needs no bound, since the pivot at hi is not less than itself.
            if (((int[]) itemList.elementAt(++low))[2] < ((int[]) itemList.elementAt(hi))[2]) {
                continue;
            }
            // The downward scan stops at lo so high never leaves the range.
            while (((int[]) itemList.elementAt(hi))[2] < ((int[]) itemList.elementAt(--high))[2]) {
                if (high == lo) {
                    break;
                }
            }
            if (low >= high) {
                break;
            }
            swapItems(low, high);
        }
        // Moves the pivot between the smaller and larger parts; the returned index is its final
        // place.
        swapItems(low, hi);
        return low;
    }

    private void swapItems(int i1, int i2) {
        int[] tmp = (int[]) itemList.elementAt(i1);
        itemList.setElementAt(itemList.elementAt(i2), i1);
        itemList.setElementAt(tmp, i2);
    }

    /**
     * Row and col index tileFlags; layer cells are offset by originX and originZ. A cell without
     * bit 16 gets bit 0x80 and base tile 8. Its overlay shows the number of bit-16 cells among its
     * eight neighbours.
     */
    private void revealTile(int row, int col) {
        if (!hasFlag(tileFlags[row][col], 16)) {
            if (muted == flagOff && stateFlag == flagOff && !chargeReady && GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0) {
                soundManager.playSound(1);
            }
            tileFlags[row][col] |= (byte)0x80;
            tileLayers[activeLayer][row + originX][col + originZ] = (byte)(8 + tileOffsets[currentTile]);
            int count = 0;
            for (int r = row - 1; r <= row + 1; r++) {
                for (int c = col - 1; c <= col + 1; c++) {
                    // Neighbours off the grid are skipped; the column bound assumes all rows are
                    // as long as row 0.
                    if (r >= 0 && r < tileFlags.length && c >= 0 && c < tileFlags[0].length && hasFlag(tileFlags[r][c], 16)) {
                        count++;
                    }
                }
            }
            if (count > 0) {
                // N neighbours select overlay tile N-1, so 3 gives offset plus 2; with none the
                // overlay is left unchanged.
                tileLayers[overlayLayer][row + originX][col + originZ] = (byte)((count - 1) + tileOffsets[currentTile]);
            }
        }
    }

    /**
     * Unlike revealTile, row and col are layer coordinates and are shifted back by the origin to
     * index tileFlags. An unmarked cell gets bit 0x20 while flagCounts[0] is below mineCount,
     * otherwise bit 0x40. A 0x40 cell is upgraded to 0x20 once room exists.
     */
    private void markTile(int row, int col) {
        if (!marking) {
            if (muted == flagOff && GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0) {
                soundManager.playSound(2);
            } else {
                marking = false;
            }
        }
        if (!hasFlag(tileFlags[row - originX][col - originZ], 32) && !hasFlag(tileFlags[row - originX][col - originZ], 64)) {
            if (flagCounts[0] < mineCount) {
                flagCounts[playerIndex]++;
                tileLayers[activeLayer][row][col] = (byte)(17 + tileOffsets[currentTile]);
                // The overlay tile differs per player: 12 for player 0, 13 for player 1.
                tileLayers[overlayLayer][row][col] = (byte)((12 + playerIndex) + tileOffsets[currentTile]);
                tileFlags[row - originX][col - originZ] |= (byte)0x20;
            } else {
                tileLayers[activeLayer][row][col] = (byte)(17 + tileOffsets[currentTile]);
                tileLayers[overlayLayer][row][col] = (byte)(16 + tileOffsets[currentTile]);
                tileFlags[row - originX][col - originZ] |= (byte)0x40;
            }
        } else if (hasFlag(tileFlags[row - originX][col - originZ], 64)) {
            if (flagCounts[0] < mineCount) {
                flagCounts[playerIndex]++;
                tileFlags[row - originX][col - originZ] |= (byte)0x20;
                tileFlags[row - originX][col - originZ] &= (byte)(~0x40);
                tileLayers[activeLayer][row][col] = (byte)(17 + tileOffsets[currentTile]);
                tileLayers[overlayLayer][row][col] = (byte)((12 + playerIndex) + tileOffsets[currentTile]);
            }
        }
    }

    /**
     * Effect 1 draws grey streaks with random full-screen flashes. Effect 3 draws small white
     * squares drifting down. Particles leaving the bottom are respawned at the top at a random x
     * from -5 to screenWidth+4.
     */
    private void drawEffects(Graphics graphics) {
        if (bonusKind == 1 && effectMode == flagOn) {
            graphics.setColor(200, 200, 200);
            for (int idx = 0; idx < particles.length; idx++) {
                // Streaks fall their own length plus 10 pixels per frame.
                particles[idx][1] += particles[idx][3] + 10;
                if (particles[idx][1] >= screenHeight) {
                    particles[idx][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
                    particles[idx][1] = -3;
                    particles[idx][2] = 0;
                    particles[idx][3] = Math.abs(random.nextInt() % 3) + 1;
                }
                graphics.drawLine(particles[idx][0], particles[idx][1], particles[idx][0] + particles[idx][2], particles[idx][1] + particles[idx][3]);
            }

            // Counting down from N, frames at -1 through -10 flash (ten frames, each with a
            // one-in-three chance of a white fill). At -10 a new delay of 0 to 699 is drawn.
            if (flashTimer < 0) {
                for (int idx = 0; idx < screenHeight; idx++) {
                    graphics.drawRGB(colorBuffer, 0, screenWidth, 0, idx, screenWidth, 1, true);
                }
                graphics.setColor(16777215);
                if (Math.abs(random.nextInt() % 3) == 0) {
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                if (flashTimer == -10) {
                    flashTimer = Math.abs(random.nextInt() % 700);
                }
            }
            flashTimer--;
        } else if (bonusKind == 3) {
            graphics.setColor(16777215);
            for (int idx = 0; idx < particles.length; idx++) {
                // Squares move 0 or 1 right and 1 or 2 down per frame, and their size equals their
                // vertical step.
                particles[idx][0] += particles[idx][2];
                particles[idx][1] += particles[idx][3];
                if (particles[idx][1] >= screenHeight) {
                    particles[idx][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
                    particles[idx][1] = 0;
                    particles[idx][2] = Math.abs(random.nextInt() % 2);
                    particles[idx][3] = Math.abs(random.nextInt() % 2) + 1;
                }
                graphics.fillRect(particles[idx][0], particles[idx][1], particles[idx][3], particles[idx][3]);
            }
        }
    }

    /**
     * Mode flagOff first adds the tickTimer reading to totalTime. Command 0 restores saved coins
     * and stock and resets the shop without starting a thread. Any other command starts an
     * AnimationThread, built either from shop and bonus values or from board size and mine count.
     */
    public final void startLoading(byte mode) {
        if (mode == flagOff) {
            totalTime += (long)tickTimer(3, 0);
        }
        maxPage = 0;
        // Setting pendingEnd here makes the next restartLevel keep the career level.
        if (commandCode == 0) {
            pendingEnd = flagOn;
            coinCount = bestScore;
            for (int i = 0; i < 4; i++) {
                itemCounts[i] = bestStats[i];
            }
            resetShop();
            return;
        }
        // The current difficulty and layer index are kept in lastSelection and focusIndex before
        // the thread starts.
        if (autoAdvance == flagOn) {
            lastSelection = difficulty;
            focusIndex = layerIndex1;
            animThread = new AnimationThread(this, commandCode, bonusKind, bonusMode, (byte)0);
        } else {
            startFadeReset();
            animThread = new AnimationThread(this, boardWidth, boardHeight, mineCount, flagOn);
        }
        animThread.start();
    }
    public int panelY = 135;
    public int elapsed2 = 0;
    public int listHeight = 0;
    public long lastTickTime = 0;
    /**
     * Set by restartLevel so the state is marked for saving.
     */
    private static byte needsSave;
    /**
     * Number of frames across the cursor image; the frame width is the image width divided by
     * this.
     */
    private static byte cursorFrameCount;
    private static byte cursorFrame;

    // cursore
    private static AnimatedSprite cursorSprite;
    /**
     * Frame sequences for the cursor sprite, indexed by cursorFrame.
     */
    private static final int[][] cursorLookup;
}
