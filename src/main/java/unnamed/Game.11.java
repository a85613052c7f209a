/*
 * Runs a game canvas's shop screen, a slot-selection screen and a full-screen fade overlay.
 * openShop snapshots the coins and item counts, loads the shop bar and starts a fade-in. After
 * that, drawShop paints the shop each frame from coins, ownedItems and choice, and handleShopInput
 * reads the shared actionFlags key code to move the choice, buy, undo or leave. updateShopMenu
 * steps a separate selection screen through the states 19 to 22 kept in secondWindow2. drawFade
 * needs fadeColors built by initFadeTable first, and it both paints the current fade row and
 * advances fadeLevel and fadeIndex, so it must run exactly once per frame.
 */
package unnamed;

import SoldaLin.JAmain;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Game extends GameCanvas implements Runnable {
   private static int SCREEN_W = 240;
   private static int SCREEN_H = 320;
   public static Settings settings_i = null;
   public static final Random rand = new Random();
   /**
    * ON and OFF are the byte flag values 1 and 0 that the byte state fields below are compared
    * against.
    */
   public static byte ON = 1;
   public byte direction = -1;
   public static byte OFF = 0;
   public static JAmain jamain_i = null;
   private static byte gameState = Game.OFF;
   private static int offsetX;
   private static int offsetY;
   public int canvasWidth = -1;
   public static int canvasHeight = 40;
   public static int charWidth = 20;
   public static boolean paused = false;
   public static byte autoMove;
   public int[][] fadeColors; // precomputed ARGB rows
   private byte fadeLevel = 0; // 0=none, 1=fading in, 2=fading out, 3=fade-in turning into fade-out, 4=fade-out turning into fade-in
   /**
    * Number of rows in fadeColors and of frames in a full fade; with 10 steps each row adds 25 to
    * the alpha.
    */
   private byte fadeSteps = 10;
   /**
    * Row of fadeColors drawn this frame; being a byte it may reach -1, which drawFade treats as
    * the end of a fade-in.
    */
   private byte fadeIndex = 0;
   private static int keyHoldFrames;
   public static int lastKey;
   /**
    * Key code for the current frame, always compared by equality: the tutorial maps 4, 2, 64 and
    * 32 to 'L', 'U', 'D' and 'R', and 256, 512 and 1024 are the other actions handled below.
    */
   private static int actionFlags;
   private static String resourcePath;
   public static BitmapFont activeCache;
   public static BitmapFont font2;
   public byte selectionChanged = Game.OFF;
   public int scrollOffset = 0;
   public int[][] cursorPos2 = new int[2][2];
   private byte queueIndex;
   private Vector[] queues;
   /**
    * Character objects the tutorial still waits for; a matching press removes one entry.
    */
   public Vector expectedKeys;
   private byte queueStep;
   /**
    * -1 means no hint; otherwise the text id shown in a dialog when a tutorial press is rejected.
    */
   public int hintTextId = -1;
   private byte infoMode = Game.OFF;
   /**
    * Indexed by gameMode; ending the tutorial clears the entry of the current mode.
    */
   public byte[] tutorialFlags = {1, 1, 0, 0};
   public byte tutorialMode = 0;
   private byte selectedOption = -1;
   private byte selectedSubOption = -1;
   public int timeToUnswap;
   private static Image shopIcons;
   private static Image bonusIcons;
   /**
    * itemPrices, itemDescriptionIds and itemTextIds are parallel arrays indexed by choice.
    */
   private static final int[] itemPrices;
   private static final int[] itemDescriptionIds;
   private static final int[] itemTextIds;
   private int[] wormVelocity = {0, 0};
   private static MenuScreen cameraScreen;
   public static byte loadStage;
   private static byte cursorFrameCount;
   private static byte cursorSet;
   private static final int[][] CURSOR_FRAMES;
   private static Sprite cursorSprite;
   private static TextBox dialog;
   private static String pendingMessage;
   public byte gameMode = -1;
   /**
    * State of the selection screen driven by updateShopMenu, one of 19, 20, 21 or 22.
    */
   public byte secondWindow2 = 19;
   public int listChoice = 0;
   public int panelX = 0;
   public int panelY = 135;
   public int panelShift = 0;
   public int slideX = 0;
   public int slideProgress = 0;
   public int slotWidth = 28;
   public int slotHeight = 19;
   public int padding = 2;
   public int slotInset = 7;
   public int slideStep = 0;
   public byte transitionFlag = Game.OFF;
   public int subPanelY;
   public int boxX = 0;
   public int boxY = 0;
   public int boxHeight = 0;
   public int bottomBarHeight = 0;
   public long stageStartTime = 0L;
   public byte subState = 0;
   public byte swapMode = Game.OFF;
   public byte swapIndex = -1;
   public Image screenImage = null;
   public static byte optionCount;
   public static byte subOptionCount;
   private static final int[][][][] DETECTOR_FRAMES;
   private static Sprite playerSprite;
   /**
    * Count held of each shop item; openShop and drawShop read four entries.
    */
   private byte[] ownedItems;
   private byte[] savedItems;
   /**
    * Stack of bought item indices as Byte objects, most recent last, popped by the undo key.
    */
   private Vector purchaseHistory;
   private int coins = 0;
   private int savedCoins = 0;
   public byte confirmedOption = 0;
   private byte defaultListChoice = 0;
   private static byte defaultGuard;
   /**
    * Coin amount shown on screen, moved toward coins by drawShop in steps of five.
    */
   public int displayedCoins = 0;
   /**
    * Index of the highlighted shop item, kept between 0 and itemPrices.length - 1.
    */
   public byte choice = 0;
   public TextBox exitActor = null;
   /**
    * When 1 the item row is active: drawShop builds item text, and the select key becomes the
    * digit of choice in the tutorial; when 0 it becomes 'X'.
    */
   public byte exitDirection = 1;
   public Image exitImage = null;
   public Sprite coinSprite = null;
   public byte arrowState = Game.ON;
   /**
    * Idle coin animation; coinSpinFrames is swapped in after a purchase or undo until the counter
    * settles.
    */
   public int[] coinFrames = {0, 1, 1, 2, 3, 1, 1, 0};
   public int[] coinSpinFrames = {0, 1, 2, 3, 1};
   public Image invBarImage = null;
   public Image extraImageB = null;

   /**
    * Advances the selection screen by one key press, drawing a selector frame as feedback when a
    * choice is confirmed.
    */
   private void updateShopMenu(Graphics g) {
      // In mode 2 a single option counts as two so that the swap cursor has a second slot to move
      // to.
      int TOTAL = optionCount;
      if (gameMode == 2 && TOTAL == 1) {
         TOTAL++;
      }

      // Key 1024 steps one window back from 20 or 21, and from 19 or 22 it leaves the screen
      // entirely.
      if (subState == OFF && actionFlags == 1024) {
         if (secondWindow2 != 19 && secondWindow2 != 22) {
            // Going back to 19 clears the sub choice and all swap state so the first window starts
            // fresh.
            if (secondWindow2 == 20) {
               slideX = -20;
               slideStep = 0;
               selectedSubOption = -1;
               swapMode = OFF;
               swapIndex = -1;
               confirmedOption = -1;
               secondWindow2 = 19;
            } else if (secondWindow2 == 21) {
               slideProgress = 0;
               secondWindow2 = 20;
            }
            transitionFlag = OFF;
         } else {
            // The screen shown next depends on gameMode, which is then reset to -1 and loadStage
            // set to 1.
            cameraScreen.recordResult("int.png", null, -1, -1, 0);
            if (gameMode == 0) {
               cameraScreen.showScreen(resourcePath, null, 4, 3);
            } else if (gameMode != 1 && gameMode != 3) {
               cameraScreen.showScreen(resourcePath, null, 3, 0);
            } else {
               cameraScreen.showScreen(resourcePath, null, 5, 3);
            }
            gameMode = -1;
            loadStage = 1;
         }
         resetInput();
         return;
      }

      // Every break below leaves the switch and ends the method, so a frame handles at most one
      // transition.
      switch (secondWindow2) {
         case 19:
            // Every path inside this block returns or breaks, so the lines after it run only when
            // subState is nonzero.
            if (subState == 0) {
               // While no swap is active, 32 and 4 move the main choice and load the matching
               // sprite with its first detector sequence.
               if (actionFlags == 32 && swapMode == OFF && selectedOption < TOTAL - 1) {
                  selectedOption++;
                  loadSprite(selectedOption);
                  playerSprite.setSequence(DETECTOR_FRAMES[selectedOption][1][0]);
                  playerSprite.frame = 0;
                  arrowState = 0;
                  return;
               }
               if (actionFlags == 4 && swapMode == OFF && selectedOption > 0) {
                  selectedOption--;
                  loadSprite(selectedOption);
                  playerSprite.setSequence(DETECTOR_FRAMES[selectedOption][1][0]);
                  playerSprite.frame = 0;
                  arrowState = 0;
                  return;
               }
               // the second cursor skips over the slot already chosen
               if (actionFlags == 32 && swapMode == ON && swapIndex < TOTAL - 1) {
                  // Example: TOTAL 3, selectedOption 1, swapIndex 0: the next slot is the chosen
                  // one, so swapIndex jumps to 2; if no slot lies beyond it, break leaves
                  // swapIndex unchanged.
                  if (swapIndex + 1 != selectedOption) {
                     swapIndex++;
                     return;
                  }
                  if (swapIndex + 1 == selectedOption && selectedOption + 1 < TOTAL) {
                     swapIndex += 2;
                     return;
                  }
                  break;
               }
               if (actionFlags == 4 && swapMode == ON && swapIndex > 0) {
                  if (swapIndex - 1 != selectedOption) {
                     swapIndex--;
                     return;
                  }
                  if (swapIndex - 1 == selectedOption && selectedOption - 1 >= 0) {
                     swapIndex -= 2;
                     return;
                  }
                  break;
               }
               // Only 256 and 512 confirm; any other key does nothing this frame.
               if (actionFlags != 256 && actionFlags != 512) {
                  break;
               }
               int cursorX;
               if (swapMode == OFF) {
                  // Slots are slotWidth - slotInset + 2 * padding = 25 px apart, so slot 2 starts
                  // at x = 2 + 2 * 25 = 52.
                  cursorX = padding + selectedOption * (slotWidth - slotInset + (padding << 1));
               } else {
                  cursorX = padding + swapIndex * (slotWidth - slotInset + (padding << 1));
               }
               int cursorY = panelY + padding + 1;
               // Mode 0 puts the selector above the bottom bar instead of on the panel: with
               // bottomBarHeight 0 that is y = 320 - 30 + 3 = 293.
               if (gameMode == 0) {
                  cursorY = SCREEN_H - bottomBarHeight - 30 + padding + 1;
               }
               drawSelector(g, cursorX + offsetX, cursorY + offsetY, slotWidth, slotHeight, slotInset);
               // Mode 0 confirms straight away: it fades out, marks the choice confirmed and
               // leaves secondWindow2 unchanged.
               if (gameMode == 0) {
                  startFadeOut();
                  defaultGuard = ON;
                  swapMode = ON;
                  transitionFlag = OFF;
                  confirmedOption = selectedOption;
                  break;
               }
               // This test reduces to gameMode 2 with no swap active; the first confirm then opens
               // a swap cursor instead of advancing.
               if (gameMode == 2 && (gameMode != 2 || swapMode != ON)) {
                  swapMode = ON;
                  swapIndex = 0;
                  // The swap cursor starts on slot 0, or on slot 1 when slot 0 is the chosen one.
                  if (selectedOption == swapIndex && swapIndex < 2) {
                     swapIndex++;
                     break;
                  }
                  if (selectedOption == swapIndex && swapIndex > 0) {
                     swapIndex--;
                  }
                  return;
               }
               // A plain confirm moves on to the sub-option window.
               transitionFlag = OFF;
               secondWindow2 = 20;
               break;
            }
            selectedOption = confirmedOption;
            transitionFlag = OFF;
            secondWindow2 = 20;
            return;
         case 20: {
            // Mode 0 skips sub-option selection, loads the default list row and starts the 4000 ms
            // timer used by state 21.
            if (gameMode == 0) {
               listChoice = defaultListChoice;
               transitionFlag = OFF;
               stageStartTime = System.currentTimeMillis();
               secondWindow2 = 21;
               return;
            }
            // 32 and 4 move the sub choice within 0 to subOptionCount - 1.
            if (actionFlags == 32 && selectedSubOption < subOptionCount - 1) {
               selectedSubOption++;
               return;
            }
            if (actionFlags == 4 && selectedSubOption > 0) {
               selectedSubOption--;
               return;
            }
            if (actionFlags != 256 && actionFlags != 512) {
               break;
            }
            // Same slot spacing as the main row, drawn on the sub panel at subPanelY.
            int selX = padding + selectedSubOption * (slotWidth - slotInset + (padding << 1));
            int selY = subPanelY + padding + 1;
            drawSelector(g, selX + offsetX, selY + offsetY, slotWidth, slotHeight, slotInset);
            transitionFlag = OFF;
            secondWindow2 = 21;
            return;
         }
         case 21: {
            // In mode 0 this state only waits until 4000 ms have passed since stageStartTime, then
            // moves to 22.
            if (gameMode == 0) {
               if (System.currentTimeMillis() - stageStartTime >= 4000L) {
                  secondWindow2 = 22;
                  return;
               }
               break;
            }
            // 64 and 2 move the list row within 0 to 2.
            if (actionFlags == 64 && listChoice < 2) {
               listChoice++;
            } else if (actionFlags == 2 && listChoice > 0) {
               listChoice--;
            }
            if (actionFlags != 256 && actionFlags != 512) {
               break;
            }
            // On confirm the list box is repainted white and the arrow is drawn at the chosen row
            // before moving to state 22.
            g.setColor(0xFFFFFF);
            g.fillRoundRect(boxX, boxY, SCREEN_W, boxHeight, 4, 4);
            int arrowX = boxX + padding;
            int arrowY = boxY + padding * 2;
            // With an odd font height one extra pixel centres the arrow on the row.
            if (activeCache.height % 2 != 0) {
               arrowY++;
            }
            // Rows are padding + font height apart: with height 10 and boxY 0, arrowY is 4 and row
            // 2 starts at 4 + 2 * 12 = 28.
            int rowY = arrowY + listChoice * (padding + activeCache.height);
            g.fillTriangle(arrowX, rowY + padding,
                           arrowX + padding * 2 + 1, rowY + activeCache.height / 2,
                           arrowX, rowY + activeCache.height - padding);
            secondWindow2 = 22;
            break;
         }
         default:
            break;
      }
   }

   /**
    * The byte is sign-extended before masking, so a mask of 0x80 still finds the top bit of a
    * negative byte.
    */
   public static final boolean hasFlag(byte flags, int mask) {
      return (flags & mask) != 0;
   }

   public static final int lowNibble(byte b) {
      return b & 0x0F;
   }

   /**
    * Keeps the high four bits and ORs in the new value, so 0x35 with 7 gives 0x37; a nibble above
    * 15 would spill into the high bits.
    */
   private static byte withLowNibble(byte b, int nibble) {
      return (byte) ((b & 0xF0) | nibble);
   }

   /**
    * True for any fade state, including the two reversing states 3 and 4.
    */
   public final boolean isBusy() {
      return fadeLevel != 0;
   }

   public final boolean isFadingIn() {
      return fadeLevel == 1;
   }

   public final boolean isFadingOut() {
      return fadeLevel == 2;
   }

   // one row of translucent black per fade step, alpha rising with the index
   private void initFadeTable() {
      fadeColors = new int[fadeSteps][SCREEN_W];
      for (int i = 0; i < fadeSteps; i++) {
         // The shift binds after the multiplication, so row i has alpha (255 / fadeSteps * i): row
         // 0 is fully transparent and with 10 steps row 9 has alpha 225.
         int alpha = (255 / fadeSteps * i << 24) & 0xFF000000;
         for (int x = 0; x < SCREEN_W; x++) {
            fadeColors[i][x] = alpha;
         }
      }
   }

   /**
    * A fade-in runs from the darkest row back to the clear one; during a fade-out it is queued as
    * state 4 and starts once the fade-out reaches its last row.
    */
   public final void startFadeIn() {
      if (fadeLevel == 0) {
         fadeIndex = (byte)(fadeSteps - 1);
         fadeLevel = 1;
      } else if (fadeLevel == 2) {
         fadeLevel = 4;
      }
   }

   /**
    * The same as startFadeIn, but it starts one row lighter, so the fade is one frame shorter.
    */
   private void startFadeInPartial() {
      if (fadeLevel == 0) {
         fadeIndex = (byte)(fadeSteps - 2);
         fadeLevel = 1;
      } else if (fadeLevel == 2) {
         fadeLevel = 4;
      }
   }

   /**
    * A fade-out runs from the clear row to the darkest one; during a fade-in it is queued as state
    * 3.
    */
   public final void startFadeOut() {
      if (fadeLevel == 0) {
         fadeIndex = 0;
         fadeLevel = 2;
      } else if (fadeLevel == 1) {
         fadeLevel = 3;
      }
   }

   /**
    * Blends the current row over the whole screen, then steps fadeIndex and settles or reverses
    * the fade state.
    */
   private void drawFade(Graphics g) {
      if (fadeLevel == 0) return;
      // The clip is reset so the overlay covers the full screen whatever clip earlier drawing left
      // behind.
      g.setClip(0, 0, SCREEN_W, SCREEN_H);
      for (int y = 0; y < SCREEN_H; y++) {
         // One drawRGB call per screen row reuses a single row of pixels, so 320 calls cover a 240
         // by 320 screen.
         g.drawRGB(fadeColors[fadeIndex], 0, SCREEN_W, 0, y, SCREEN_W, 1, true);
      }
      // States 1 and 3 count down. When a fade-in passes row 0 it ends, and state 3 then restarts
      // as a fade-out from row 0.
      if (fadeLevel == 1 || fadeLevel == 3) {
         --fadeIndex;
         if (fadeIndex < 0) {
            if (fadeLevel == 1) {
               fadeLevel = 0;
            } else if (fadeLevel == 3) {
               fadeLevel = 2;
               fadeIndex = 0;
            }
         }
      } else if (fadeLevel == 2 || fadeLevel == 4) {
         // States 2 and 4 count up. When a fade-out passes the last row it ends, and state 4 then
         // restarts as a fade-in from the last row.
         ++fadeIndex;
         if (fadeIndex == fadeColors.length) {
            if (fadeLevel == 2) {
               fadeLevel = 0;
            } else if (fadeLevel == 4) {
               fadeLevel = 1;
               fadeIndex = (byte)(fadeColors.length - 1);
            }
         }
      }
   }

   /**
    * Opens the shop on stage 3 with the first item selected and the counter already equal to the
    * balance, so it does not animate.
    */
   private void openShop() {
      loadStage = 3;
      choice = 0;
      savedCoins = coins;
      // The coins and first four item counts are saved before any purchase is made.
      for (int i = 0; i < 4; i++) {
         savedItems[i] = ownedItems[i];
      }
      displayedCoins = coins;
      // Dropping the text box lets drawShop rebuild it for the first item.
      if (exitActor != null) {
         exitActor.dispose();
      }
      exitActor = null;
      gameState = OFF;
      arrowState = ON;
      screenImage = null;
      JAmain.Systemgc();
      exitDirection = 1;
      extraImageB = Resources.loadImage(resourcePath + "shopbar.png");
      startFadeIn();
   }

   /**
    * Loads its images lazily on first use, then paints the background, item row, description,
    * bonus counts, coin counter and soft keys.
    */
   private void drawShop(Graphics graphics) {
      if (exitImage == null) {
         exitImage = Resources.loadImage(resourcePath + "shopbg.png");
      }
      if (shopIcons == null) {
         shopIcons = Resources.loadImage(resourcePath + "bonus_icons_shop.png");
      }
      if (bonusIcons == null) {
         bonusIcons = Resources.loadImage(resourcePath + "bonus_ico.png");
      }
      graphics.drawImage(exitImage, 0, 0, 0);
      graphics.setColor(17561);
      graphics.fillRect(0, exitImage.getHeight(), SCREEN_W, SCREEN_H - exitImage.getHeight());
      graphics.setColor(16777215);
      // The item text box is rebuilt whenever input code has disposed of it, which happens after
      // every change of choice.
      if (exitActor == null && exitDirection == 1 && choice < itemTextIds.length) {
         exitActor = new TextBox(Resources.getText(itemTextIds[choice]), 0, exitImage.getHeight(), SCREEN_W,
               SCREEN_H - exitImage.getHeight() - 9, 2, 2, 3, 256, font2);
      }
      int iconX = 21;
      graphics.setColor(16777215);
      // The icon sheet holds eight equal frames: item i uses frame i, and its highlighted form
      // uses frame i + 4.
      int iconWidth = shopIcons.getWidth() / 8;
      for (int i = 0; i < itemPrices.length; i++) {
         // the highlighted icons sit four frames after the plain ones
         if (exitDirection == 1 && choice == i && selectionChanged == ON) {
            graphics.drawRegion(shopIcons, iconWidth * (i + 4), 0, iconWidth, shopIcons.getHeight(), 0, iconX, 149 + activeCache.height, 0);
         } else {
            graphics.drawRegion(shopIcons, iconWidth * i, 0, iconWidth, shopIcons.getHeight(), 0, iconX, 149 + activeCache.height, 0);
         }
         // Each price is centred over its icon, icons are 57 px apart from x = 21 (21, 78, 135,
         // 192), and prices sit at y 149 with icons one font height lower.
         int priceX = iconX + (iconWidth - 1 - activeCache.stringWidth("" + itemPrices[i])) / 2;
         String price = "" + itemPrices[i] + "";
         activeCache.drawString(graphics, price, priceX, 149);
         iconX += 57;
      }
      if (exitActor != null) {
         exitActor.draw(graphics);
         if (infoMode == OFF) {
            // The subtraction binds before the shift, so the description is centred as (240 -
            // width) / 2 at y 186; it is hidden while the info text is shown.
            font2.drawString(graphics, Resources.getText(itemDescriptionIds[choice]),
                  SCREEN_W - font2.stringWidth(Resources.getText(itemDescriptionIds[choice])) >> 1, 186);
         }
      }
      if (extraImageB == null) {
         extraImageB = Resources.loadImage(resourcePath + "shopbar.png");
      }
      // The shop bar image is tiled along the bottom edge from x = 10 while x stays below 230.
      for (int x = 10; x < SCREEN_W - 10 && extraImageB != null; x += extraImageB.getWidth()) {
         graphics.drawImage(extraImageB, x, SCREEN_H - extraImageB.getHeight(), 0);
      }
      int totalWidth = 0;
      // Icon widths of the four bonus items; each sits centred in a 17 px cell of the bonus sheet.
      int[] iconWidths = {12, 17, 14, 13};
      for (int i = 0; i < 4; i++) {
         totalWidth += iconWidths[i] + activeCache.stringWidth("" + ownedItems[i]);
      }
      totalWidth += 10;
      // The row of icons and counts is centred as (240 - totalWidth) / 2 at y 308.
      int countX = SCREEN_W - totalWidth >> 1;
      int countY = SCREEN_H - 12;
      for (int i = 0; i < ownedItems.length; i++) {
         // Source x for item 0 is 0 + (17 - 12) / 2 = 2, which cuts the 12 px icon from the middle
         // of its cell.
         graphics.drawRegion(bonusIcons, i * iconWidths[1] + (iconWidths[1] - iconWidths[i] >> 1), 0, iconWidths[i],
               bonusIcons.getHeight(), 0, countX, countY, 0);
         activeCache.drawString(graphics, "" + ownedItems[i], countX + iconWidths[i] + 1, countY - 1);
         countX += 3 + activeCache.stringWidth("" + ownedItems[i]) + iconWidths[i];
      }
      if (coinSprite == null) {
         coinSprite = new Sprite(Resources.loadImage(resourcePath + "coin.png"), 13, 13);
         coinSprite.setSequence(coinFrames);
         coinSprite.setReferencePixel(6, 6);
         coinSprite.setPosition(SCREEN_W - 2 - coinSprite.width, 2);
      }
      coinSprite.paint(graphics);
      coinSprite.nextFrame();
      font2.drawString(graphics, "" + displayedCoins + "",
            SCREEN_W - coinSprite.width - font2.stringWidth("" + displayedCoins) - 5, 0);
      // the shown amount counts towards the real one in steps of five
      if (displayedCoins > coins) {
         // Example: buying an item priced 30 with 100 coins takes the counter from 100 to 70 in
         // six frames, and then the idle coin sequence is restored.
         displayedCoins -= 5;
         if (displayedCoins <= coins) {
            displayedCoins = coins;
            coinSprite.setSequence(coinFrames);
         }
      } else if (displayedCoins < coins) {
         displayedCoins += 5;
         if (displayedCoins >= coins) {
            displayedCoins = coins;
            coinSprite.setSequence(coinFrames);
         }
      }
      // When the dialog's draw returns false, the frame's key goes to the dialog and all input is
      // cleared so the shop does not act on it too.
      if (dialog != null && !dialog.draw(graphics)) {
         dialog.handleKey(actionFlags);
         actionFlags = 0;
         resetInput();
         keyHoldFrames = 0;
      }
      // In the tutorial the soft-key labels depend on whether the info text is open.
      if (tutorialMode == ON) {
         if (dialog == null) {
            if (infoMode == OFF) {
               MenuScreen.drawLeftSoftKey(graphics, Resources.getText(179));
               MenuScreen.drawRightSoftKey(graphics, Resources.getText(71));
               return;
            }
            MenuScreen.drawLeftSoftKey(graphics, Resources.getText(33));
            MenuScreen.drawRightSoftKey(graphics, Resources.getText(34));
            return;
         }
         // while a dialog is open the soft keys show blanks of the same width
         String leftBlank = "";
         // Spaces are added until the blank is at least as wide as the label it replaces, so the
         // area it covers stays the same size.
         while (activeCache.stringWidth(leftBlank) < activeCache.stringWidth(Resources.getText(179))) {
            leftBlank = leftBlank + " ";
         }
         MenuScreen.drawLeftSoftKey(graphics, leftBlank);
         String rightBlank = "";
         while (activeCache.stringWidth(rightBlank) < activeCache.stringWidth(Resources.getText(71))) {
            rightBlank = rightBlank + " ";
         }
         MenuScreen.drawRightSoftKey(graphics, rightBlank);
         return;
      }
      // Outside the tutorial the soft keys always show the same two labels.
      MenuScreen.drawLeftSoftKey(graphics, Resources.getText(82));
      MenuScreen.drawRightSoftKey(graphics, Resources.getText(179));
   }

   /**
    * Acts on one key per frame once no fade is running; in the tutorial a key first has to match
    * an expected key or be free to move.
    */
   private void handleShopInput() {
      if (tutorialMode == ON) {
         // A pending message is handled first, and an open dialog takes all input until it closes;
         // then it is disposed and input is cleared.
         if (pendingMessage != null) {
            processPendingMessage();
         }
         if (dialog != null) {
            if (dialog.closed) {
               if (dialog != null) {
                  dialog.dispose();
               }
               dialog = null;
               actionFlags = 0;
               resetInput();
               keyHoldFrames = 0;
            }
            return;
         }
      }
      // Input is ignored while any fade state is active.
      if (fadeLevel == 0) {
         char key = '?';
         int freeMove = 0;
         int matchIndex = -1;
         if (tutorialMode == ON) {
            // With info text shown, 1024 closes it; 512 ends the tutorial by jumping to the last
            // queue, clearing this mode's tutorial flag and setting loadStage 0.
            if (infoMode == ON) {
               if (actionFlags == 1024) {
                  infoMode = OFF;
                  if (exitActor != null) {
                     exitActor.dispose();
                  }
                  exitActor = null;
                  resetInput();
                  return;
               }
               if (actionFlags == 512) {
                  resetInput();
                  infoMode = OFF;
                  queueStep = 0;
                  queueIndex = (byte) (queues.length - 1);
                  tutorialFlags[gameMode] = 0;
                  loadStage = 0;
                  return;
               }
            } else if (actionFlags == 4) {
               key = 'L';
               freeMove = 1;
            } else if (actionFlags == 2) {
               key = 'U';
               freeMove = 1;
            } else if (actionFlags == 64) {
               key = 'D';
               freeMove = 1;
            } else if (actionFlags == 32) {
               key = 'R';
               freeMove = 1;
            } else if (actionFlags == 256) {
               // The select key becomes 'X' or the digit of choice, so choice 2 gives '2'.
               freeMove = 1;
               if (exitDirection == 0) {
                  key = 'X';
               } else if (exitDirection == 1) {
                  key = ("" + choice).charAt(0);
               }
            } else {
               // 1024 opens the info text only when no message or dialog is waiting.
               if (actionFlags == 1024 && pendingMessage == null && dialog == null) {
                  infoMode = ON;
                  if (exitActor != null) {
                     exitActor.dispose();
                  }
                  exitActor = new TextBox(Resources.getText(181), 0, exitImage.getHeight(), SCREEN_W,
                        SCREEN_H - exitImage.getHeight() - 9, 2, 2, 3, 256, font2);
                  resetInput();
                  return;
               }
               if (actionFlags == 512) {
                  key = 'X';
               }
            }
            // in the tutorial only the keys still expected are let through
            if (expectedKeys != null) {
               for (int i = 0; i < expectedKeys.size(); i++) {
                  char expected = ((Character) expectedKeys.elementAt(i)).charValue();
                  // The ternary binds last, so freeMove stays 1 only when every expected key is
                  // one of L, R, 0, 1, 2 or X.
                  freeMove &= expected != 'L' && expected != 'R' && expected != '0' && expected != '1'
                        && expected != '2' && expected != 'X' ? 0 : 1;
               }
               // Only the first matching expected key is consumed.
               for (int i = 0; i < expectedKeys.size(); i++) {
                  if (((Character) expectedKeys.elementAt(i)).charValue() == key) {
                     matchIndex = i;
                     expectedKeys.removeElementAt(i);
                     break;
                  }
               }
            }
            // The hint is shown for a rejected key when free movement is not allowed, or when a
            // digit or 'X' fails to match; in either case the key has no effect this frame.
            if (matchIndex == -1 && freeMove == 0 && hintTextId != -1 && dialog == null && key != '?'
                  || key != '?' && (key == '0' || key == '1' || key == '2' || key == 'X') && matchIndex == -1 && hintTextId != -1) {
               showDialog(Resources.getText(hintTextId));
               return;
            }
         }
         // Up and down scroll the item text box when one exists.
         if (actionFlags == 2) {
            if (exitActor != null) {
               exitActor.handleKey(actionFlags);
               return;
            }
         } else if (actionFlags == 64) {
            if (exitActor != null) {
               exitActor.handleKey(actionFlags);
               return;
            }
         } else if (actionFlags == 32) {
            // Moving right or left needs free movement or a matched key in the tutorial; the text
            // box is dropped so drawShop rebuilds it for the new item.
            if (exitDirection == 1 && choice < itemPrices.length - 1
                  && (tutorialMode == OFF || tutorialMode == ON && (freeMove != 0 || matchIndex != -1))) {
               choice++;
               scrollOffset = 0;
               selectionChanged = ON;
               if (exitActor != null) {
                  exitActor.dispose();
               }
               exitActor = null;
               return;
            }
         } else if (actionFlags == 4 && choice > 0) {
            if (tutorialMode == OFF || tutorialMode == ON && (freeMove != 0 || matchIndex != -1)) {
               choice--;
               scrollOffset = 0;
               selectionChanged = ON;
               if (exitActor != null) {
                  exitActor.dispose();
               }
               exitActor = null;
               return;
            }
         } else if (actionFlags == 256) {
            // buy the selected item; item 2 can be held at most three times
            if (exitDirection == 1 && itemPrices[choice] <= coins && (tutorialMode == OFF || tutorialMode == ON && matchIndex != -1)
                  && (choice != 2 || choice == 2 && ownedItems[2] < 3)) {
               // A purchase needs enough coins and, in the tutorial, a matched key, and item 2 can
               // be bought only while fewer than three are held.
               coins -= itemPrices[choice];
               ownedItems[choice]++;
               selectionChanged = ON;
               // scrollOffset -10 and the spinning coin give visual feedback, and the index is
               // pushed so undo can reverse it.
               scrollOffset = -10;
               coinSprite.setSequence(coinSpinFrames);
               if (purchaseHistory == null) {
                  purchaseHistory = new Vector();
               }
               purchaseHistory.addElement(new Byte(choice));
               // The sound plays only outside the tutorial.
               if (tutorialMode == OFF && settings_i != null) {
                  settings_i.playSound(6);
                  return;
               }
            }
         } else if (actionFlags == 1024) {
            // Outside the tutorial, 1024 leaves the shop and fades out.
            if (tutorialMode == OFF) {
               leaveShop();
               startFadeOut();
               return;
            }
         } else if (actionFlags == 512 && purchaseHistory != null && purchaseHistory.size() > 0) {
            if (tutorialMode == OFF) {
               // undo the last purchase
               byte lastItem = ((Byte) purchaseHistory.elementAt(purchaseHistory.size() - 1)).byteValue();
               // The refund happens only when the item is still held; with a count of zero the
               // entry stays on the stack and nothing changes.
               if (ownedItems[lastItem] != 0) {
                  purchaseHistory.removeElementAt(purchaseHistory.size() - 1);
                  coinSprite.setSequence(coinSpinFrames);
                  ownedItems[lastItem]--;
                  coins += itemPrices[lastItem];
               }
               return;
            }
            // In the tutorial a matched 512 leaves the shop directly: shop images are dropped and
            // the coin sprite gets a 1 by 1 image before the level and sprites are loaded.
            if (tutorialMode == ON && matchIndex != -1) {
               loadStage = 0;
               exitImage = null;
               shopIcons = null;
               extraImageB = null;
               Image image = Image.createImage(1, 1);
               coinSprite.setImage(image, 1, 1);
               coinSprite = null;
               JAmain.Systemgc();
               initLevel();
               loadSprite((byte) 0);
               if (cursorSprite == null) {
                  Image cursorImage = Resources.loadImage(resourcePath + "cursore.png");
                  // Cursor frames split the image width evenly into cursorFrameCount frames, and
                  // the sprite is built only once.
                  cursorSprite = new Sprite(cursorImage, cursorImage.getWidth() / cursorFrameCount, cursorImage.getHeight());
                  cursorSprite.setSequence(CURSOR_FRAMES[cursorSet]);
                  applyCursorSet(cursorSet);
               }
               invBarImage = Resources.loadImage(resourcePath + "invbar.png");
               JAmain.Systemgc();
            }
         }
      }
   }
}
