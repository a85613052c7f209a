/*
 * Drives a level-choosing front end drawn on a MIDP GameCanvas, in stages held in focusIndex: 19
 * picks a column from the top row, 20 picks an entry from a second row, 21 picks one of three
 * options in a sliding panel, and 22 slides everything out and fades to black. handleInput reads
 * the static keyPressed code and moves focusIndex forward or back, while drawGameScreen runs every
 * frame, easing offsets toward the targets each stage sets and returning a nonzero code once the
 * screen is finished. When hasSave is on, drawGameScreen hands over to drawLevelMenu, a summary of
 * the stored choice. The byte canvasState, changed through holdState and advanceState, gates when
 * that summary drops its images, and lastTickTime is one clock shared by the blink, reveal and
 * wait timers.
 */
package unnamed;

import SoldaLin.JAmain;

import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All drawing goes through the Graphics passed in; the closing stage calls flushGraphics to push
 * the off-screen buffer to the display.
 */
public final class GameMidlet extends GameCanvas implements Runnable 
{
    private static int screenWidth             = 176;
    private static int screenHeight            = 208;
    /**
     * Set once the closing transition has finished, so drawGameScreen does not repeat its final
     * flush and drawLevelMenu stops accepting the key that leaves.
     */
    private byte exitStarted                   = flagOff;
    /**
     * flagOn and flagOff are the byte values used by every on/off field here; static fields are
     * set before any instance field, so exitStarted above already sees 0.
     */
    public static byte flagOn               = 1;
    public static byte flagOff                 = 0;
    private static int offsetX;
    private static int offsetY;
    public int screenWidth2                = -1;
    public static int tileSize2              = 24;
    public int cellHeight         = tileSize2 - gridMargin;
    public int delayMs                = 1500;
    public static boolean needsReset              = false;
    /**
     * Holds 0 to 4 and is changed only through holdState, advanceState and stepState; isBusy,
     * isReady and isWaiting read it.
     */
    private byte canvasState             = 0;
    private Vector messageQueue                        = new Vector();
    public String statusText = "";
    /**
     * Static key code compared against fixed codes by handleInput and drawLevelMenu.
     */
    private static int keyPressed;
    private static String resourcePath;
    public static BitmapFont font;
    public static BitmapFont bodyFont;
    public static BitmapFont textRenderer;
    public int centerX                    = screenHeight2 / 2;
    public byte blinkPhase               = flagOff;
    public int[][] slotPositions = new int[2][2];
    /**
     * Highlighted index in the top row (lastCol) and the second row (lastRow); -1 means nothing is
     * highlighted and suppresses the cursor, sprite and name drawing that would index arrays with
     * it.
     */
    private byte lastCol = -1;
    private byte lastRow = -1;
    /**
     * One width-and-height pair per second-row entry, indexed by lastRow or bonusType and drawn as
     * text such as "10 x 15".
     */
    public byte[][] levelSizes = {{10, 10}, {10, 15}, {15, 15}, {15, 20}, {15, 30}};
    /**
     * Three values per second-row entry, indexed by the option from stage 21 (optionIndex, later
     * bonusType2); drawLevelMenu multiplies the chosen one by 20 and splits it by 60 into two
     * colon-separated parts.
     */
    public byte[][] levelThresholds = {{10, 12, 17}, {17, 20, 24}, {27, 32, 38}, {39, 45, 54}, {63, 72, 86}};
    private int[] bonusPos                    = {-1, -1};
    private static MessageBox gameSettings;
    public static byte phase;
    public byte mode2                  = -1;
    /**
     * Current stage, 19 to 22; the same number is also the string id of the caption, which is why
     * stage 22 draws none.
     */
    public byte focusIndex                  = 19;
    public int optionIndex              = 0;
    public int offsetX3              = 0;
    /**
     * Vertical position of the top row when mode2 is not 0; in mode2 0 the row sits 30 pixels
     * above the footer instead.
     */
    public int baseY                 = 120;
    public int listWidth              = 0;
    public int listHeight          = 0;
    public int menuWidth               = 0;
    /**
     * Cell pitch in both rows is itemWidth - cursorSize + 2 * itemGap, 25 pixels with these
     * values, so index i starts at x = itemGap + 25 * i.
     */
    public int itemWidth               = 28;
    public int iconHeight           = 19;
    public int itemGap               = 2;
    public int cursorSize                = 7;
    public int panelHeight            = 23;
    /**
     * Count of revealed entries in the top row (dragX) and second row (dragY); each grows by one
     * every 200 ms after its row has slid in.
     */
    public int dragX                  = 0;
    public int dragY                  = 0;
    /**
     * Set on when an animation settles or a row is fully revealed, and cleared whenever
     * handleInput changes stage.
     */
    public byte dirty                 = flagOff;
    public int listY;
    public int listX                = 0;
    public int highlightX              = 0;
    public int highlightY                = 0;
    public int panelX     = 0;
    public int highlightHeight           = 0;
    public int footerHeight                  = 0;
    /**
     * Shared by the one-second blink, the 200 ms reveal steps, the panel settle and the 3000 and
     * 4000 ms waits, so any of them resetting it delays the others.
     */
    public long lastTickTime       = 0L;
    /**
     * When on, drawGameScreen shows drawLevelMenu in mode2 0, and handleInput ignores the back key
     * and copies difficulty into lastCol in stage 19.
     */
    public byte hasSave                  = 0;
    /**
     * Off while the first column is picked; on while a second, different column is picked in mode2
     * 2, or after mode2 0 has confirmed its column.
     */
    public byte pendingAction                = flagOff;
    /**
     * Index of the second picked column, -1 when unset.
     */
    public byte lastAction                   = -1;
    public Image backgroundImage2 = null;
    public Image itemSprite           = null;
    public Image[] frameImages               = null;
    public Image menuBackground           = null;
    public Image cursorImage           = null;
    public static final String[] levelNames;
    public static final int[] itemIds;
    public static byte optionCount;
    public static byte bonusCount;
    public int fadeRed;
    public int fadeGreen;
    public int fadeBlue;
    /**
     * Column confirmed in stage 19 under mode2 0; selects the sprite slice in drawLevelMenu and
     * seeds lastCol when hasSave is on.
     */
    public byte difficulty;
    /**
     * bonusType and bonusType2 receive the second-row entry and the option index at the moment the
     * closing transition finishes.
     */
    private byte bonusType;
    private byte bonusType2;
    /**
     * Set between a hold of canvasState and its release, so the release work runs only once.
     */
    private static byte pendingMoveType;
    public boolean needsRedraw;
           
    
    /**
     * Draws a summary of the stored choice and, once confirmed, drops the screen's images; returns
     * flagOn on the frame they are dropped and phase set to 0, otherwise 0. cursorImage,
     * itemSprite and frameImages (at least five entries, since index 4 is read) must already be
     * loaded; only menuBackground is loaded here.
     */
    private byte drawLevelMenu(Graphics graphics) {
      // Loaded on first draw only; it is set to null when leaving, so the next visit reloads it.
      if(this.menuBackground == null) {
         this.menuBackground = ResourceLoader.loadImage(new StringBuffer().append(resourcePath).append("sf_menu.png").toString());
      }

      graphics.setColor(90);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(this.menuBackground, (screenWidth - this.menuBackground.getWidth()) / 2, (screenHeight - this.menuBackground.getHeight()) / 2, 0);

      // textY walks down the screen and grows after each line by the height of what was drawn.
      int textY = this.itemGap;
      String title = new StringBuffer().append(ResourceLoader.getString(129)).append(" ").append(this.bonusType + 1).toString();
      // >> 1 binds looser than -, so this centres the title: (screenWidth - width) / 2.
      font.drawString(graphics, title, screenWidth - font.stringWidth(title) >> 1, textY);
      textY += font.height;
      // Icon and label are centred together as one block of icon width + label width + 2; the icon
      // is the column of cursorImage at bonusType.
      graphics.drawRegion(this.cursorImage, this.itemWidth * this.bonusType, 0, this.itemWidth, this.iconHeight, 0, screenWidth - (this.itemWidth + textRenderer.stringWidth(ResourceLoader.getString(itemIds[this.bonusType])) + 2) >> 1, textY, 0);
      textRenderer.drawString(graphics, ResourceLoader.getString(itemIds[this.bonusType]), (screenWidth - (this.itemWidth + textRenderer.stringWidth(ResourceLoader.getString(itemIds[this.bonusType])) + 2) >> 1) + this.itemWidth + 2, textY);
      textY += this.iconHeight + 5;

      // lines 130..132 carry a "#" placeholder that is replaced by the level data
      for(int line = 130; line < 135; ++line) {
         // String ids 130 to 132 must contain a # for the substring calls below; only the first #
         // is replaced and the text around it is kept.
         String text = ResourceLoader.getString(line);
         if(line == 130) {
            text = new StringBuffer().append(text.substring(0, text.indexOf("#"))).append(this.levelThresholds[this.bonusType][this.bonusType2]).append(text.substring(text.indexOf("#") + 1)).toString();
         } else if(line == 131) {
            text = new StringBuffer().append(text.substring(0, text.indexOf("#"))).append(this.levelSizes[this.bonusType][0]).append("x").append(this.levelSizes[this.bonusType][1]).append(text.substring(text.indexOf("#") + 1)).toString();
         } else if(line == 132) {
            // The chosen threshold is multiplied by 20 and split by 60: for 17 that is 340, giving
            // 5 before the colon and 40 after, the second part passed through padLeft with width
            // 2.
            text = new StringBuffer().append(text.substring(0, text.indexOf("#"))).append(this.levelThresholds[this.bonusType][this.bonusType2] * 20 / 60).append(":").append(padLeft(new StringBuffer().append("").append(this.levelThresholds[this.bonusType][this.bonusType2] * 20 % 60).toString(), 2)).append(text.substring(text.indexOf("#") + 1)).toString();
         }

         textRenderer.drawString(graphics, text, 5, textY);
         textY += textRenderer.height + 1;
      }

      // y is offset by the height difference, so this image's bottom lines up with the bottom of
      // frameImages[4]; x sits 15 pixels from the right edge.
      graphics.drawImage(this.frameImages[this.bonusType], screenWidth - this.frameImages[this.bonusType].getWidth() - 15, textY + (this.frameImages[4].getHeight() - this.frameImages[this.bonusType].getHeight()), 0);
      // Slices the sprite strip by level: 0 takes x 0 width 24, 1 takes x 24 width 19, 2 takes x
      // 43 width 56; a negative level falls back to the first slice.
      byte level = this.difficulty;
      int srcX = 0;
      int srcWidth = 24;
      if(level >= 1) {
         srcX += 24;
         srcWidth = 19;
      }

      if(level == 2) {
         srcX += 19;
         srcWidth = 56;
      }

      graphics.drawRegion(this.itemSprite, srcX, 0, srcWidth, this.itemSprite.getHeight(), 0, 15, textY, 0);
      // The prompt and the confirm key only work 3000 ms after lastTickTime and before the exit
      // has finished; until then the status bar is drawn instead.
      if(System.currentTimeMillis() - this.lastTickTime >= 3000L && this.exitStarted == flagOff) {
         if(this.blinkPhase == flagOn) {
            textRenderer.drawString(graphics, ResourceLoader.getString(29), screenWidth - textRenderer.stringWidth(ResourceLoader.getString(29)) >> 1, screenHeight - textRenderer.height - 2);
         }

         // holdState then advanceState never leave canvasState at 2 (0 goes to 2 then 4, 1 goes to
         // 3), so the release block below runs in this same call.
         if(pendingMoveType == flagOff && keyPressed == 256) {
            pendingMoveType = flagOn;
            this.holdState();
            this.advanceState();
         }

         if(!this.isWaiting() && pendingMoveType == flagOn) {
            pendingMoveType = flagOff;
            // Every image this screen and drawGameScreen hold is dropped and phase set to 0 before
            // JAmain is asked to collect garbage.
            this.itemSprite = null;
            this.menuBackground = null;
            if(this.frameImages != null) {
               for(int index = 0; index < this.frameImages.length; ++index) {
                  this.frameImages[index] = null;
               }
            }

            this.frameImages = null;
            this.cursorImage = null;
            phase = 0;
            JAmain.Systemgc();
            return flagOn;
         }
      } else {
         this.drawStatusBar(graphics, flagOff);
      }

      return 0;
   }
    
   /**
    * Draws one frame of the staged selection screen and also advances its animations, so it must
    * run every frame even without input. Returns 2 once mode2 0 has confirmed its column,
    * drawLevelMenu's result when a save exists in mode2 0, flagOn when the closing transition is
    * done, and 0 otherwise.
    */
   private byte drawGameScreen(Graphics graphics) {
      // The fade colour is the background; the closing stage lowers each channel toward black.
      graphics.setColor(this.fadeRed, this.fadeGreen, this.fadeBlue);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      int itemCount = optionCount;
      // mode2 2 picks two different columns, so at least two are offered even when optionCount is
      // 1.
      if(this.mode2 == 2 && itemCount == 1) {
         ++itemCount;
      }

      if(this.mode2 == 0 && this.pendingAction == flagOn) {
         return 2;
      }

      // If a hold is still pending once canvasState is out of 2, advanceState runs and a fresh
      // lastTickTime restarts drawLevelMenu's 3000 ms wait.
      if(this.mode2 == 0 && this.hasSave == flagOn) {
         byte result = this.drawLevelMenu(graphics);
         if(!this.isWaiting() && pendingMoveType == flagOn) {
            this.advanceState();
            this.lastTickTime = System.currentTimeMillis();
            pendingMoveType = flagOff;
         }

         return result;
      }

      // blinkTick is on in at most one frame per second; that frame draws the cursor and lights
      // the option arrow.
      long now = System.currentTimeMillis();
      byte blinkTick = flagOff;
      if(now - this.lastTickTime >= 1000L) {
         this.lastTickTime = now;
         blinkTick = flagOn;
      }

      this.drawMenuBackground(graphics);
      String title = "";
      if(this.focusIndex != 22) {
         if(this.mode2 == 0) {
            title = ResourceLoader.getString(17);

            try {
               if(textRenderer == null) {
                  // Created lazily, with font set to the same object; an IOException leaves both
                  // as they were.
                  textRenderer = font = new BitmapFont(1);
               }
            } catch (IOException ignored) {
            }

            this.drawItemRow(graphics, 14 + (textRenderer.height + textRenderer.height / 2), font.stringWidth(ResourceLoader.getString(26 + this.bonusType2)), 3, textRenderer.height + 1, 17, null, 0, 0, 0, 0, (byte)1, true);
            textRenderer.drawString(graphics, ResourceLoader.getString(26 + this.bonusType2), 4, 14 + (textRenderer.height + textRenderer.height / 2));
         } else if(this.mode2 == 1) {
            title = ResourceLoader.getString(18);
         } else if(this.mode2 == 2) {
            title = ResourceLoader.getString(23);
         } else if(this.mode2 == 3) {
            title = ResourceLoader.getString(24);
         }

         MessageBox.drawTitle(graphics, title, 0, 10);
      }

      // A caption is drawn in every mode except mode2 0 outside stage 19; focusIndex itself is its
      // string id.
      if(this.mode2 != 0 && this.mode2 != 22 || this.mode2 == 0 && this.focusIndex == 19) {
         String caption = "";
         if(this.focusIndex < 22) {
            caption = ResourceLoader.getString(this.focusIndex);
         }

         // In mode2 2 the caption gets a step number: 1 while the first column is picked, 2 while
         // the second is.
         if(this.mode2 == 2 && this.focusIndex == 19 && this.pendingAction == flagOff) {
            caption = new StringBuffer().append(ResourceLoader.getString(175)).append(" 1 ").append(caption).toString();
         } else if(this.mode2 == 2 && this.focusIndex == 19 && this.pendingAction == flagOn) {
            caption = new StringBuffer().append(ResourceLoader.getString(175)).append(" 2 ").append(caption).toString();
         }

         if(this.focusIndex == 19 && this.mode2 == 0 && this.hasSave == 1) {
            caption = "";
         }

         if(this.mode2 == 0) {
            bodyFont.drawString(graphics, caption, 2, textRenderer.height + textRenderer.height / 2 + 20 + textRenderer.height);
         } else {
            bodyFont.drawString(graphics, caption, (screenWidth - bodyFont.stringWidth(caption)) / 2, this.itemGap + (textRenderer.height + textRenderer.height / 2) + 9);
         }
      }

      if(this.focusIndex == 19) {
         // Eases offsetX3 toward listWidth by a third of the gap plus one each frame: from 0 to
         // 100 it goes 34, 57, 72, 82, 89, 93, 96, 98, 99, 100; the +1 keeps it moving when the
         // gap is under 3 and the clamp stops overshoot.
         if(this.offsetX3 < this.listWidth) {
            this.offsetX3 += (this.listWidth - this.offsetX3) / 3 + 1;
            if(this.offsetX3 >= this.listWidth) {
               this.offsetX3 = this.listWidth;
            }
         } else if(this.dragX < levelNames.length && System.currentTimeMillis() - this.lastTickTime >= 200L) {
            ++this.dragX;
            this.needsRedraw = true;
            if(this.dragX == levelNames.length) {
               if(this.hasSave == flagOn) {
                  this.lastCol = this.difficulty;
               } else {
                  this.lastCol = 0;
               }

               this.dirty = flagOn;
            }

            this.lastTickTime = System.currentTimeMillis();
         }

         // listX exceeds listHeight only after the back key from stage 20 set it to -20, so the
         // second row slides out here; on arrival listHeight is restored to the full row width,
         // e.g. for five entries (28 - 7) * 5 + 2 * 2 * 6 = 129.
         if(this.listX > this.listHeight) {
            this.listX -= (this.listX - this.listHeight) / 3 + 1;
            if(this.listX <= this.listHeight) {
               this.listX = this.listHeight;
               this.listHeight = (this.itemWidth - this.cursorSize) * itemIds.length + this.itemGap * 2 * (itemIds.length + 1);
               this.dirty = flagOn;
            }

            this.drawItemRow(graphics, this.listY, this.listX, this.listHeight, this.footerHeight, this.panelHeight, this.cursorImage, this.lastRow, -1, this.dragY, bonusCount, (byte)20, false);
         }
      }

      // The column sprite uses the same three-slice table as drawLevelMenu; it is skipped in mode2
      // 2 and during closing.
      if(this.focusIndex >= 19 && this.focusIndex != 22 && this.mode2 != 2 && this.lastCol != -1) {
         byte level = this.lastCol;
         int srcX = 0;
         int srcWidth = 24;
         if(level >= 1) {
            srcX += 24;
            srcWidth = 19;
         }

         if(level == 2) {
            srcX += 19;
            srcWidth = 56;
         }

         if(this.mode2 == 0) {
            // In mode2 0 the slice is centred in a 56-pixel box 65 pixels from the right and
            // centred vertically; otherwise it is centred over the row's current width, above
            // baseY.
            graphics.drawRegion(this.itemSprite, srcX, 0, srcWidth, this.itemSprite.getHeight(), 0, screenWidth - 65 + (56 - srcWidth) / 2, screenHeight - this.itemSprite.getHeight() >> 1, 0);
         } else {
            graphics.drawRegion(this.itemSprite, srcX, 0, srcWidth, this.itemSprite.getHeight(), 0, (this.offsetX3 - srcWidth) / 2, this.baseY - this.itemSprite.getHeight() - 15, 0);
         }
      }

      // mode2 0 puts the top row 30 pixels above the footer, other modes at baseY; the cursor
      // follows the first pick, or the second once pendingAction is on, e.g. index 2 at x 52.
      if(this.focusIndex >= 19 && this.mode2 == 0) {
         this.drawItemRow(graphics, screenHeight - this.footerHeight - 30, this.offsetX3, this.listWidth, this.footerHeight, this.panelHeight, this.backgroundImage2, this.lastCol, this.lastAction, this.dragX, itemCount, (byte)19, false);
         if(this.focusIndex == 19 && blinkTick == flagOn) {
            int cursorX;
            if(this.pendingAction == flagOff) {
               cursorX = this.itemGap + this.lastCol * (this.itemWidth - this.cursorSize + (this.itemGap << 1));
            } else {
               cursorX = this.itemGap + this.lastAction * (this.itemWidth - this.cursorSize + (this.itemGap << 1));
            }

            this.drawCursor(graphics, cursorX, screenHeight - this.footerHeight - 30 + this.itemGap, this.itemWidth, this.iconHeight, this.cursorSize);
         }
      } else if(this.focusIndex >= 19) {
         this.drawItemRow(graphics, this.baseY, this.offsetX3, this.listWidth, this.footerHeight, this.panelHeight, this.backgroundImage2, this.lastCol, this.lastAction, this.dragX, itemCount, (byte)19, false);
         if(this.focusIndex == 19 && blinkTick == flagOn) {
            int cursorX;
            if(this.pendingAction == flagOff) {
               cursorX = this.itemGap + this.lastCol * (this.itemWidth - this.cursorSize + (this.itemGap << 1));
            } else {
               cursorX = this.itemGap + this.lastAction * (this.itemWidth - this.cursorSize + (this.itemGap << 1));
            }

            this.drawCursor(graphics, cursorX, this.baseY + this.itemGap, this.itemWidth, this.iconHeight, this.cursorSize);
         }
      }

      // The name above the top row is the first pick's while it is open and the second pick's once
      // pendingAction is on; in mode2 0 it sits above the footer row.
      if(this.pendingAction == flagOff && this.lastCol != -1 && this.focusIndex != 22 && this.mode2 == 0) {
         bodyFont.drawString(graphics, levelNames[this.lastCol], this.itemGap * 2, screenHeight - this.footerHeight - 30 - bodyFont.height - (this.itemGap >> 1));
      } else if(this.pendingAction == flagOff && this.lastCol != -1 && this.focusIndex != 22) {
         bodyFont.drawString(graphics, levelNames[this.lastCol], this.itemGap * 2, this.baseY - bodyFont.height - (this.itemGap >> 1));
      } else if(this.pendingAction == flagOn && this.lastAction != -1 && this.focusIndex != 22) {
         bodyFont.drawString(graphics, levelNames[this.lastAction], this.itemGap * 2, this.baseY - bodyFont.height - (this.itemGap >> 1));
      }

      // Stage 20 slides the second row in with the same easing and reveals an entry every 200 ms;
      // once all are shown lastRow starts at bonusType in mode2 0 and at 0 otherwise.
      if(this.focusIndex == 20) {
         if(this.listX < this.listHeight) {
            this.listX += (this.listHeight - this.listX) / 3 + 1;
            if(this.listX >= this.listHeight) {
               this.listX = this.listHeight;
            }
         } else if(this.dragY < itemIds.length && System.currentTimeMillis() - this.lastTickTime >= 200L) {
            ++this.dragY;
            this.needsRedraw = true;
            if(this.dragY == itemIds.length) {
               this.dirty = flagOn;
               if(this.mode2 == 0) {
                  this.lastRow = this.bonusType;
               } else {
                  this.lastRow = 0;
               }
            }

            this.lastTickTime = System.currentTimeMillis();
         }

         // panelX exceeds menuWidth only after the back key from stage 21 set it to 0, so the
         // option panel slides right and out; highlightX = screenWidth - panelX + 10 ties its left
         // edge to its width. On arrival menuWidth is restored to the widest of strings 26 to 28
         // plus itemGap * 6 + 10.
         if(this.panelX > this.menuWidth) {
            this.panelX -= (this.panelX - this.menuWidth) / 3 + 1;
            this.highlightX = screenWidth - this.panelX + 10;
            if(this.panelX <= this.menuWidth) {
               this.panelX = this.menuWidth;
               this.highlightX = screenWidth - this.panelX + 10;
               this.dirty = flagOn;
               this.lastTickTime = System.currentTimeMillis();
               this.menuWidth = Math.max(bodyFont.stringWidth(ResourceLoader.getString(26)), bodyFont.stringWidth(ResourceLoader.getString(27)));
               this.menuWidth = Math.max(this.menuWidth, bodyFont.stringWidth(ResourceLoader.getString(28)));
               this.menuWidth += this.itemGap * 6 + 10;
            }
         }
      }

      if(this.focusIndex >= 20) {
         this.drawItemRow(graphics, this.listY, this.listX, this.listHeight, this.footerHeight, this.panelHeight, this.cursorImage, this.lastRow, -1, this.dragY, bonusCount, (byte)20, false);
         if(this.focusIndex == 20 && blinkTick == flagOn && this.lastRow != -1) {
            this.drawCursor(graphics, this.itemGap + this.lastRow * (this.itemWidth - this.cursorSize + (this.itemGap << 1)), this.listY + this.itemGap, this.itemWidth, this.iconHeight, this.cursorSize);
         }
      }

      if(this.lastRow != -1 && this.focusIndex != 22) {
         bodyFont.drawString(graphics, ResourceLoader.getString(itemIds[this.lastRow]), this.itemGap * 2, this.listY - bodyFont.height - (this.itemGap >> 1));
      }

      // The frame image is centred in the span from screenWidth / 3 to screenWidth - 47, with the
      // size text centred above it.
      int imageX = 0;
      if(this.focusIndex >= 20 && this.focusIndex != 22 && this.lastRow != -1) {
         imageX = screenWidth / 3 + (screenWidth - 47 - screenWidth / 3 - this.frameImages[this.lastRow].getWidth()) / 2;
         graphics.drawImage(this.frameImages[this.lastRow], imageX, this.highlightY - this.itemGap * 3 + bodyFont.height, 0);
         String sizeText = new StringBuffer().append("").append(this.levelSizes[this.lastRow][0]).append(" x ").append(this.levelSizes[this.lastRow][1]).toString();
         bodyFont.drawString(graphics, sizeText, imageX + (this.frameImages[this.lastRow].getWidth() - bodyFont.stringWidth(sizeText) >> 1), this.highlightY - this.itemGap * 3);
      }

      // Stage 21 grows panelX toward menuWidth; once settled, the threshold for the highlighted
      // option is shown under the frame image.
      if(this.focusIndex == 21) {
         if(this.panelX < this.menuWidth) {
            this.panelX += (this.menuWidth - this.panelX) / 3 + 1;
            this.highlightX = screenWidth - this.panelX + 10;
            if(this.panelX >= this.menuWidth) {
               this.panelX = this.menuWidth;
               this.highlightX = screenWidth - this.panelX + 10;
               this.dirty = flagOn;
               this.lastTickTime = System.currentTimeMillis();
            }
         } else {
            String countText = new StringBuffer().append("").append(this.levelThresholds[this.lastRow][this.optionIndex]).append(" ").append(ResourceLoader.getString(25)).toString();
            bodyFont.drawString(graphics, countText, imageX + (this.frameImages[this.lastRow].getWidth() - bodyFont.stringWidth(countText) >> 1), this.highlightY + this.highlightHeight - bodyFont.height + this.itemGap * 3);
         }
      }

      // The panel is built from layered rounded and plain rectangles, all screenWidth wide from
      // highlightX, so they run past the right edge and highlightX alone sets how much shows.
      graphics.setColor(16758132);
      graphics.fillRoundRect(this.highlightX - this.itemGap * 2, this.highlightY - this.itemGap * 2, screenWidth, 30, 10, 10);
      graphics.setColor(9585664);
      graphics.fillRoundRect(this.highlightX - this.itemGap * 2, this.highlightY + this.highlightHeight - 30, screenWidth, this.itemGap * 2 + 30, 10, 10);
      graphics.setColor(16762259);
      graphics.fillRect(this.highlightX + 1, this.highlightY - this.itemGap * 2, screenWidth, this.itemGap * 2 + 1);
      graphics.setColor(16678155);
      graphics.fillRect(this.highlightX - this.itemGap * 2, this.highlightY + 1, this.itemGap * 2 + 1, this.highlightHeight - 2);
      graphics.setColor(5646336);
      graphics.fillRect(this.highlightX + 1, this.highlightY + this.highlightHeight - 1, screenWidth, this.itemGap * 2 + 1);
      graphics.setColor(12474624);
      graphics.fillRoundRect(this.highlightX, this.highlightY, screenWidth, this.highlightHeight, 4, 4);
      int textX = this.highlightX + this.itemGap;
      int textY = this.highlightY + this.itemGap * 2;
      int stringId = 26;

      // Three option rows from strings 26 to 28; the selected row gets a triangle arrow that
      // alternates colour on blink ticks, and its text shifts right by 3 * itemGap + 1.
      for(int row = 0; row < 3; ++row) {
         if(row == this.optionIndex) {
            int arrowY = textY;
            // With an odd font height the arrow is nudged down one pixel to stay centred on the
            // text.
            if(bodyFont.height % 2 != 0) {
               ++arrowY;
            }

            if(blinkTick == flagOn) {
               graphics.setColor(-1);
            } else {
               graphics.setColor(0);
            }

            graphics.fillTriangle(textX, arrowY + this.itemGap, textX + this.itemGap * 2 + 1, arrowY + bodyFont.height / 2, textX, arrowY + bodyFont.height - this.itemGap);
            bodyFont.drawString(graphics, ResourceLoader.getString(stringId++), textX + this.itemGap * 3 + 1, textY);
         } else {
            bodyFont.drawString(graphics, ResourceLoader.getString(stringId++), textX, textY);
         }

         textY += this.itemGap + bodyFont.height;
      }

      // closing transition: slide panels out and fade to black
      if(this.focusIndex == 22) {
         // Finishes only when both rows and the panel are back to at most panelHeight and the fade
         // has reached black; it then flushes, stores the chosen entry and option, draws the soft
         // keys and returns flagOn, with exitStarted stopping a repeat.
         if(this.exitStarted == flagOff && this.offsetX3 <= this.panelHeight && this.listX <= this.panelHeight && this.panelX <= this.panelHeight && this.fadeRed == 0 && this.fadeGreen == 0 && this.fadeBlue == 0) {
            this.holdState();
            this.exitStarted = flagOn;
            this.flushGraphics();
            this.bonusType2 = (byte)this.optionIndex;
            this.bonusType = this.lastRow;
            if(this.hasSave == flagOff) {
               MessageBox.drawLeftSoftkey(graphics, ResourceLoader.getString(15));
            }

            MessageBox.drawRightSoftkey(graphics, ResourceLoader.getString(75));
            return flagOn;
         }

         // Each frame moves both rows left by 19 and the panel right by 38, and lowers each colour
         // channel by 10, clamped at 0, so a channel of 95 reaches 0 in ten frames.
         this.offsetX3 -= 19;
         this.listX -= 19;
         this.highlightX += 38;
         this.panelX = screenWidth - this.highlightX;
         if(this.fadeRed >= 10) {
            this.fadeRed -= 10;
         } else {
            this.fadeRed = 0;
         }

         if(this.fadeGreen >= 10) {
            this.fadeGreen -= 10;
         } else {
            this.fadeGreen = 0;
         }

         if(this.fadeBlue >= 10) {
            this.fadeBlue -= 10;
         } else {
            this.fadeBlue = 0;
         }
      }

      if(this.hasSave == flagOff) {
         MessageBox.drawLeftSoftkey(graphics, ResourceLoader.getString(15));
      }

      MessageBox.drawRightSoftkey(graphics, ResourceLoader.getString(75));
      return 0;
   }
    
   /**
    * Acts on keyPressed for the current stage, changing only fields; the animations that follow
    * run in drawGameScreen. Confirm keys also draw a pressed cursor or arrow onto graphics as
    * feedback.
    */
   private void handleInput(Graphics graphics) {
      int itemCount = optionCount;
      if(this.mode2 == 2 && itemCount == 1) {
         ++itemCount;
      }

      // back key
      if(this.hasSave == flagOff && keyPressed == 1024) {
         // In stages 20 and 21 back steps one stage and sets the target that makes drawGameScreen
         // slide that row or panel out; from 19 or 22 it leaves, loading through gameSettings a
         // folder chosen by mode2 and setting phase to 1.
         if(this.focusIndex != 19 && this.focusIndex != 22) {
            if(this.focusIndex == 20) {
               this.listHeight = -20;
               this.dragY = 0;
               this.lastRow = -1;
               this.pendingAction = flagOff;
               this.lastAction = -1;
               this.difficulty = -1;
               this.focusIndex = 19;
            } else if(this.focusIndex == 21) {
               this.menuWidth = 0;
               this.focusIndex = 20;
            }

            this.dirty = flagOff;
         } else {
            gameSettings.loadImage("int.png", null, -1, -1, 0);
            if(this.mode2 == 0) {
               gameSettings.loadFolder(resourcePath, null, 4, 3);
            } else if(this.mode2 != 1 && this.mode2 != 3) {
               gameSettings.loadFolder(resourcePath, null, 3, 0);
            } else {
               gameSettings.loadFolder(resourcePath, null, 5, 3);
            }

            this.mode2 = -1;
            phase = 1;
         }

         // resetCounters runs on both back paths before returning.
         resetCounters();
         return;
      }

      switch(this.focusIndex) {
      case 19:
         // Without a save, keys 32 and 4 step the first column within 0 to itemCount - 1 or, once
         // pendingAction is on, the second column, which skips the first's index: with three
         // columns, first at 1 and second at 0, key 32 jumps the second to 2; if no column is left
         // past it, the key is ignored.
         if(this.hasSave == 0) {
            if(keyPressed == 32 && this.pendingAction == flagOff && this.lastCol < itemCount - 1) {
               ++this.lastCol;
               return;
            }

            if(keyPressed == 4 && this.pendingAction == flagOff && this.lastCol > 0) {
               --this.lastCol;
               return;
            }

            if(keyPressed == 32 && this.pendingAction == flagOn && this.lastAction < itemCount - 1) {
               if(this.lastAction + 1 != this.lastCol) {
                  ++this.lastAction;
                  return;
               }

               if(this.lastAction + 1 == this.lastCol && this.lastCol + 1 < itemCount) {
                  this.lastAction += 2;
                  return;
               }

               break;
            }

            if(keyPressed == 4 && this.pendingAction == flagOn && this.lastAction > 0) {
               if(this.lastAction - 1 != this.lastCol) {
                  --this.lastAction;
                  return;
               }

               if(this.lastAction - 1 == this.lastCol && this.lastCol - 1 >= 0) {
                  this.lastAction -= 2;
                  return;
               }

               break;
            }

            // Only key codes 256 and 512 confirm.
            if(keyPressed != 256 && keyPressed != 512) {
               break;
            }

            int cursorX;
            if(this.pendingAction == flagOff) {
               cursorX = this.itemGap + this.lastCol * (this.itemWidth - this.cursorSize + (this.itemGap << 1));
            } else {
               cursorX = this.itemGap + this.lastAction * (this.itemWidth - this.cursorSize + (this.itemGap << 1));
            }

            int cursorY = this.baseY + this.itemGap + 1;
            if(this.mode2 == 0) {
               cursorY = screenHeight - this.footerHeight - 30 + this.itemGap + 1;
            }

            // offsetX and offsetY shift the pressed cursor from its drawn position.
            this.drawCursor(graphics, cursorX + offsetX, cursorY + offsetY, this.itemWidth, this.iconHeight, this.cursorSize);
            // mode2 0 confirms a single column: canvasState is held, the hold flags are set and
            // the column is stored in difficulty, so the next drawGameScreen returns 2.
            if(this.mode2 == 0) {
               this.holdState();
               pendingMoveType = flagOn;
               this.pendingAction = flagOn;
               this.dirty = flagOff;
               this.difficulty = this.lastCol;
               break;
            }

            // The condition reduces to mode2 2 with pendingAction off: the first pick is taken and
            // the second starts at 0, or at 1 when the first is 0, and the stage stays 19.
            if(this.mode2 == 2 && (this.mode2 != 2 || this.pendingAction != flagOn)) {
               this.pendingAction = flagOn;
               this.lastAction = 0;
               if(this.lastCol == this.lastAction && this.lastAction < 2) {
                  ++this.lastAction;
                  break;
               }

               if(this.lastCol == this.lastAction && this.lastAction > 0) {
                  --this.lastAction;
               }

               return;
            }

            // Reached in other modes and for the second pick in mode2 2: go on to the second row.
            this.dirty = flagOff;
            this.focusIndex = 20;
            break;
         }

         // Only reached with a save: any call copies the stored difficulty into the column and
         // starts stage 20.
         this.lastCol = this.difficulty;
         this.dirty = flagOff;
         this.focusIndex = 20;
         return;
      case 20:
         // In mode2 0 stage 20 does not wait for a key; it restores the stored option and goes
         // straight to stage 21.
         if(this.mode2 == 0) {
            this.optionIndex = this.bonusType2;
            this.dirty = flagOff;
            this.lastTickTime = System.currentTimeMillis();
            this.focusIndex = 21;
            return;
         }

         // bonusCount bounds the second row.
         if(keyPressed == 32 && this.lastRow < bonusCount - 1) {
            ++this.lastRow;
            return;
         }

         if(keyPressed == 4 && this.lastRow > 0) {
            --this.lastRow;
            return;
         }

         if(keyPressed != 256 && keyPressed != 512) {
            break;
         }

         int rowCursorX = this.itemGap + this.lastRow * (this.itemWidth - this.cursorSize + (this.itemGap << 1));
         int rowCursorY = this.listY + this.itemGap + 1;
         this.drawCursor(graphics, rowCursorX + offsetX, rowCursorY + offsetY, this.itemWidth, this.iconHeight, this.cursorSize);
         this.dirty = flagOff;
         this.focusIndex = 21;
         return;
      case 21:
         // In mode2 0 stage 21 only waits 4000 ms from lastTickTime, then starts closing.
         if(this.mode2 == 0) {
            if(System.currentTimeMillis() - this.lastTickTime >= 4000L) {
               this.focusIndex = 22;
               return;
            }

            break;
         }

         // Keys 64 and 2 move the option within 0 to 2; a confirm then repaints the panel
         // background, draws the arrow at the chosen row and starts closing.
         if(keyPressed == 64 && this.optionIndex < 2) {
            ++this.optionIndex;
         } else if(keyPressed == 2 && this.optionIndex > 0) {
            --this.optionIndex;
         }

         if(keyPressed != 256 && keyPressed != 512) {
            break;
         }

         graphics.setColor(16777215);
         graphics.fillRoundRect(this.highlightX, this.highlightY, screenWidth, this.highlightHeight, 4, 4);
         int arrowX = this.highlightX + this.itemGap;
         int arrowTop = this.highlightY + this.itemGap * 2;
         if(bodyFont.height % 2 != 0) {
            ++arrowTop;
         }

         int arrowY = arrowTop + this.optionIndex * (this.itemGap + bodyFont.height);
         graphics.fillTriangle(arrowX, arrowY + this.itemGap, arrowX + this.itemGap * 2 + 1, arrowY + bodyFont.height / 2, arrowX, arrowY + bodyFont.height - this.itemGap);
         this.focusIndex = 22;
         break;
      default:
         break;
      }
   }

   /**
    * True when any bit of mask is set in value.
    */
   public static final boolean hasFlag(byte value, int mask) {
      return (value & mask) != 0;
   }

   /**
    * Result is 0 to 15; the byte is sign-extended first but the mask removes that, so -1 gives 15.
    */
   public static final int lowNibble(byte value) {
      return value & 15;
   }

   // replaces the low four bits of value with bits
   private static byte ticksRemaining(byte value, int bits) {
      // -16 keeps the upper four bits; bits is not masked, so a value above 15 changes those too:
      // value 53 with bits 9 gives 48 | 9 = 57.
      return (byte)(value & -16 | bits);
   }

   /**
    * Any state other than 0 counts as busy.
    */
   public final boolean isBusy() {
	   return this.canvasState != 0;
   }

   public final boolean isReady() {
	   return this.canvasState == 1;
   }

   public final boolean isWaiting() {
	   return this.canvasState == 2;
   }
     
   /**
    * Moves 0 to 1 and 2 to 4 and leaves 1, 3 and 4 alone; after a holdState from 0 this lands in
    * 4.
    */
   public final void advanceState() {
      if(this.canvasState == 0) {
         this.canvasState = 1;
      } else if(this.canvasState == 2) {
         this.canvasState = 4;
      }

   }

   /**
    * Same transitions as advanceState.
    */
   private void stepState() {
	   if(this.canvasState == 0) {
		   this.canvasState = 1;
	   } else if(this.canvasState == 2) {
		   this.canvasState = 4;
	   }

   }
    
   /**
    * Moves 0 to 2 and 1 to 3; isWaiting is true only in 2, so a hold from 0 waits until
    * advanceState moves it to 4.
    */
   public final void holdState() {   
      if(this.canvasState == 0) {
         this.canvasState = 2;
      } else if(this.canvasState == 1) {
         this.canvasState = 3;
      }

   }   
}
