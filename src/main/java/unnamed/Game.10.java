/*
 * Draws a game's pre-play screens on a GameCanvas: a row of character slots (mode 19), a row of
 * level icons (mode 20), a sliding three-option panel (mode 21), and an exit animation (mode 22)
 * that slides everything away and fades the background to black before starting a
 * ForegroundPattern. drawGameScreen is the per-frame entry point; it hands off to drawLevelIntro
 * when firstFlag is 0 and currentLevel is ON, and to gameover() when fifthFlag is ON. The methods
 * share many instance fields: mode, the eased widths scrollY, boxHeightAnim and index, the reveal
 * counters dish and EXPLOSION_SIZES, inputReady, lastTime, and the cached images. drawLevelIntro
 * additionally uses the static introPhase, transitionValue and infoBox, and ends by releasing the
 * images and setting secondMode to 0.
 */
package unnamed;

import SoldaLin.JAmain;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Game extends GameCanvas implements Runnable {
   private static int screenWidth = 240;
   private static int screenHeight = 320;
   public ForegroundPattern cutscene;
   public static MusicPlayer musicPlayer = null;
   public static final Random random = new Random();
   public static byte ON = 1;
   public byte shadowMode = -1;
   public static byte OFF = 0;
   public static JAmain midlet = null;
   private static Graphics graphics = null;
   public static int tileSize = 40;
   public static int cellSize = 20;
   public int cellHeight = Game.baseHeight - Game.cellSize;
   private static int transitionValue;
   private static String resourcePath;
   public static BitmapFont smallFont;
   public static BitmapFont activeCache;
   public static BitmapFont font2;
   public byte wrap = Game.OFF;
   public int progress = 0;
   public int progressTarget;
   private byte selectedCharacter = -1;
   private byte bestLevel = -1;
   /**
    * Indexed by level; drawn as "[0] x [1]", so each row holds the two board dimensions for that
    * level.
    */
   public byte[][] LEVEL_SIZES = {{10, 10}, {10, 15}, {15, 15}, {15, 20}, {15, 30}};
   /**
    * Indexed by level and then by the chosen option (score or levelIndex); the three columns line
    * up with the three panel entries taken from strings 26 to 28.
    */
   public byte[][] MINES = {{10, 12, 17}, {17, 20, 24}, {27, 32, 38}, {39, 45, 54}, {63, 72, 86}};
   public static byte secondMode;
   private static TextBox infoBox;
   public byte firstFlag = -1;
   public byte mode = 19;
   public int levelIndex = 0;
   public int scrollY = 0;
   public int yPosition = 135;
   public int gridWidth = 0;
   public int clipWidth = 0;
   public int offset = 0;
   public int itemWidth = 28;
   public int itemHeight = 19;
   public int margin = 2;
   public int itemOffset = 7;
   public int hitWidth = 23;
   public int dish = 0;
   public int EXPLOSION_SIZES = 0;
   public byte inputReady = Game.OFF;
   public int ammoCount;
   public int boxHeightAnim = 0;
   public int menuPadding = 0;
   public int menuY = 0;
   public int index = 0;
   public int menuHeight = 0;
   public int boxHeight2 = 0;
   public long lastTime = 0L;
   public byte currentLevel = 0;
   public byte fifthFlag = Game.OFF;
   public byte secondGear = -1;
   public Image menuIcon = null;
   public Image stageImage = null;
   public Image[] explosionImages = null;
   public Image backgroundImage = null;
   public Image bgImage = null;
   public static final String[] characterNames;
   public static final int[] icons;
   public static byte subState;
   public static byte bestStars;
   public Image dimOverlay = null;
   public int bgRed;
   public int bgGreen;
   public int bgBlue;
   private static SpriteActor shadow;
   public byte levelStage = 0;
   private byte level = 0;
   private byte score = 0;
   private static byte introPhase;
   public boolean highlightPending = false;
   public byte highScore = Game.ON;

   /**
    * Draws one slanted bar that grows from the left edge, with a dark shadow 5 px below and to the
    * right. It then draws slotCount icons, each cut from a sprite strip. Slots below revealedCount
    * show strip frame "slot"; the rest show frame 3 of menuIcon. Slots are 25 px apart with the
    * defaults (28 - 7 + 2*2).
    */
   public final void drawMenuItem(Graphics g, int top, int barWidth, int fullWidth, int barHeight, int slope, Image strip, int skipA, int skipB, int slotCount, int revealedCount, byte rowMode, boolean plain) {
      // Widths shrink by 19 px per frame during mode 22 and can go negative, so a non-positive
      // width draws nothing at all.
      if (barWidth <= 0) {
         return;
      } else {
         if (plain) {
            g.setColor(0);
         } else {
            g.setColor(0, 0, 100);
         }

         g.fillRect(0, top + 5, barWidth + 5, barHeight);
         // shadowMode only nudges the slanted end of the triangle by one pixel, so that its edge
         // lines up with the rectangle edge.
         if (shadowMode == ON) {
            g.fillTriangle(barWidth + 5, top + 5, barWidth + slope + 5, top + barHeight + 5, barWidth + 5, top + barHeight + 5);
         } else {
            g.fillTriangle(barWidth + 5, top + 5, barWidth + slope + 4, top + barHeight + 4, barWidth + 4, top + barHeight + 4);
         }

         if (plain) {
            g.setColor(17561);
         } else {
            g.setColor(0, 70, 142);
         }

         g.fillRect(0, top, barWidth, barHeight);
         if (shadowMode == ON) {
            g.fillTriangle(barWidth, top, barWidth + slope, top + barHeight, barWidth, top + barHeight);
         } else {
            g.fillTriangle(barWidth, top, barWidth + slope - 1, top + barHeight - 1, barWidth - 1, top + barHeight - 1);
         }

         // The outline of the row that owns the current mode is drawn in a different colour from
         // inactive or plain rows.
         if (!plain && mode == rowMode) {
            g.setColor(16777215);
         } else {
            g.setColor(0);
         }

         g.drawLine(0, top, barWidth, top);
         g.drawLine(0, top + barHeight, barWidth + slope, top + barHeight);
         g.drawLine(barWidth, top, barWidth + slope, top + barHeight);
         if (plain) {
            if (rowMode == 1) {
               g.setColor(14540253);
            } else {
               g.setColor(7039851);
            }
         } else {
            g.setColor(44, 109, 188);
         }

         g.drawLine(0, top + 1, barWidth, top + 1);
         g.drawLine(0, top + barHeight - 1, barWidth + slope - 2, top + barHeight - 1);
         g.drawLine(barWidth, top + 1, barWidth + slope - 2, top + barHeight - 1);
         int slotX = margin;
         // During the exit animation the slots are shifted left by the width already lost, so the
         // icons slide off together with the bar instead of being clipped in place.
         if (mode == 22) {
            slotX = margin - (fullWidth - barWidth);
         }

         int slotY = top + margin + 1;

         for(int slot = 0; slot < slotCount; ++slot) {
            g.setClip(slotX, slotY, itemWidth, itemHeight);
            if (slot < revealedCount) {
               // The strip is shifted left by slot*itemWidth so that, inside the item-sized clip,
               // only frame "slot" shows. For example, slot 2 draws the strip at slotX - 56.
               g.drawImage(strip, slotX - slot * itemWidth, slotY, 0);
            } else {
               g.drawImage(menuIcon, slotX - 3 * itemWidth, slotY, 0);
            }

            // Every revealed slot gets the dim overlay except the one or two marked by
            // skipA/skipB, which leaves the selection bright.
            if (slot != skipA && slot != skipB && slot < revealedCount) {
               g.drawImage(dimOverlay, slotX, slotY, 0);
            }

            // highlightPending is set each time a new slot is revealed. The white flash is drawn
            // on the newest slot for exactly one frame and then cleared.
            if (slot == slotCount - 1 && mode == rowMode && highlightPending) {
               drawSelector(g, slotX, slotY, itemWidth, itemHeight, itemOffset);
               highlightPending = false;
            }

            slotX += itemWidth - itemOffset + (margin << 1);
         }

         // Resets the clip so that later drawing in the frame is not confined to the last slot.
         g.setClip(0, 0, screenWidth, screenHeight);
         return;
      }
   }

   // White slanted highlight over one slot
   private static void drawSelector(Graphics g, int x, int y, int width, int height, int slope) {
      // Draws a left triangle, a middle rectangle of width - 2*slope (14 px with the defaults),
      // and a right triangle, which together form a slanted band.
      g.setColor(-1);
      g.fillTriangle(x, y, x + slope, y, x + slope, y + height);
      g.fillRect(x + slope, y, width - 2 * slope, height);
      x += width - slope;
      g.fillTriangle(x, y, x + slope, y + height, x, y + height);
   }

   private void drawCoinRow(Graphics g) {
      // Loaded lazily and kept in backgroundImage. drawLevelIntro uses the same field and sets it
      // to null when it finishes.
      if (backgroundImage == null) {
         backgroundImage = Resources.loadImage(resourcePath + "sf_menu.png");
      }

      // Centres the image; shifting right by one halves the leftover space.
      g.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) >> 1, (screenHeight - backgroundImage.getHeight()) >> 1, 0);
   }

   /**
    * Draws the pre-level information screen on every frame and always returns 0. On the first call
    * it starts a ForegroundPattern and sets secondMode to 2. Once the pattern reports done and 3 s
    * have passed since lastTime, it waits for transitionValue to reach 256, starts the fades, and
    * after the fade-out frees the intro images.
    */
   private byte drawLevelIntro(Graphics g) {
      long now;
      // cutscene is created only once and is not reset here, so this setup runs once per intro.
      if (cutscene == null) {
         if (backgroundImage == null) {
            backgroundImage = Resources.loadImage(resourcePath + "bf" + level + ".png");
         }

         cutscene = new ForegroundPattern(this, (byte)0, level, score, currentLevel, (byte)2);
         cutscene.start();
         secondMode = 2;
      }

      if (backgroundImage == null) {
         backgroundImage = Resources.loadImage(resourcePath + "bf" + level + ".png");
      }

      g.setColor(90);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) / 2, (screenHeight - backgroundImage.getHeight()) / 2, 0);
      int top = margin;
      // The level is shown one-based, so level 0 appears as "... 1".
      String title = Resources.getString(129) + " " + (level + 1);
      smallFont.drawString(g, title, (screenWidth - smallFont.stringWidth(title)) >> 1, top);
      top += smallFont.lineHeight;
      // The icon frame and the level name are centred as one group. The group is the icon width
      // plus 2 px plus the text width.
      g.drawRegion(bgImage, itemWidth * level, 0, itemWidth, itemHeight, 0, (screenWidth - (itemWidth + font2.stringWidth(Resources.getString(icons[level])) + 2)) >> 1, top, 0);
      font2.drawString(g, Resources.getString(icons[level]), ((screenWidth - (itemWidth + font2.stringWidth(Resources.getString(icons[level])) + 2)) >> 1) + itemWidth + 2, top);
      top += itemHeight + 5;
      // The info text is built only once and cached in the static infoBox until the fade starts.
      // Each resource string has one '#', which is replaced by a value.
      if (infoBox == null) {
         String text = Resources.getString(130);
         text = text.substring(0, text.indexOf("#")) + MINES[level][score] + text.substring(text.indexOf("#") + 1);
         text = text + " " + Resources.getString(131).substring(0, Resources.getString(131).indexOf("#")) + LEVEL_SIZES[level][0] + "x" + LEVEL_SIZES[level][1] + Resources.getString(131).substring(Resources.getString(131).indexOf("#") + 1);
         // The value MINES * 20 is split with /60 and %60 into a two-part "a:b" figure, and the
         // second part goes to formatNumber with width 2. For example, 10 gives 200, which is
         // shown as 3 and 20.
         text = text + " " + Resources.getString(132).substring(0, Resources.getString(132).indexOf("#")) + MINES[level][score] * 20 / 60 + ":" + formatNumber("" + MINES[level][score] * 20 % 60, 2) + Resources.getString(132).substring(Resources.getString(132).indexOf("#") + 1);
         text = text + " " + Resources.getString(133) + " " + Resources.getString(134);
         infoBox = new TextBox(text, 0, top, screenWidth, screenHeight, 15, 10, 10, 1024, font2);
      }

      infoBox.draw(g);
      top += infoBox.height;
      g.drawImage(explosionImages[level], screenWidth - explosionImages[level].getWidth() - 15, top + explosionImages[4].getHeight() - explosionImages[level].getHeight(), 0);
      int regionX = 0;
      int regionWidth = 24;
      // Picks a region of stageImage from levelStage. Stage 0 uses x 0 and width 24, stage 1 uses
      // x 24 and width 19, and stage 2 uses x 43 and width 56.
      if (levelStage >= 1) {
         regionX += 24;
         regionWidth = 19;
      }

      if (levelStage == 2) {
         regionX += 19;
         regionWidth = 56;
      }

      g.drawRegion(stageImage, regionX, 0, regionWidth, stageImage.getHeight(), 0, 15, top, 0);
      // Both the 3 s wait on lastTime and cutscene.done must hold. Until then a text-input line is
      // drawn at the bottom instead.
      if ((now = System.currentTimeMillis()) - lastTime >= 3000L && cutscene != null && cutscene.done) {
         if (wrap == ON) {
            font2.drawString(g, Resources.getString(29), (screenWidth - font2.stringWidth(Resources.getString(29))) >> 1, screenHeight - font2.lineHeight - 2);
         }

         // The static introPhase makes sure the fades are started only once. It is set back to OFF
         // in the next block, once the fade-out has finished.
         if (introPhase == OFF && transitionValue == 256) {
            if (infoBox != null) {
               infoBox.dispose();
            }

            infoBox = null;
            introPhase = ON;
            startFadeOut();
            startFadeIn();
         }

         // After the fade-out ends, every intro image is set to null and a collection is
         // requested, so the next screen starts without these images held in memory.
         if (!isFadingOut() && introPhase == ON) {
            introPhase = OFF;
            stageImage = null;
            backgroundImage = null;
            if (explosionImages != null) {
               for(int i = 0; i < explosionImages.length; ++i) {
                  explosionImages[i] = null;
               }
            }

            explosionImages = null;
            bgImage = null;
            secondMode = 0;
            JAmain.Systemgc();
            // The music level is set only when a player exists and MenuScreen.soundOn equals 1.
            if (musicPlayer != null && MenuScreen.soundOn == 1) {
               musicPlayer.setLevel(level);
            }
         }
      } else {
         drawTextInput(g, screenHeight - font2.lineHeight - 2);
      }

      return 0;
   }

   /**
    * Draws one frame of the selection screens and steps their animations by one tick. The steps
    * are the easing widths, the one-slot-per-200-ms reveals, the one-second blink and the mode-22
    * exit. The animations set inputReady to ON when they settle.
    */
   private byte drawGameScreen(Graphics g) {
      g.setColor(bgRed, bgGreen, bgBlue);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // The revealed count for the character row comes from subState. In mode 2 a value of 1 is
      // raised to 2, so one more slot shows as available.
      int stars = subState;
      if (firstFlag == 2 && stars == 1) {
         ++stars;
      }

      if (firstFlag == 0 && fifthFlag == ON) {
         gameover();
         return OFF;
      }

      if (firstFlag == 0 && currentLevel == ON) {
         byte result = drawLevelIntro(g);
         if (!isFadingOut() && introPhase == ON) {
            startFadeIn();
            lastTime = System.currentTimeMillis();
            introPhase = OFF;
         }

         return result;
      }

      long now = System.currentTimeMillis();
      byte blink = OFF;
      // blink is ON for the single frame in which 1000 ms have passed. lastTime is also reset by
      // the reveal timers, so a reveal pushes the next blink back.
      if (now - lastTime >= 1000L) {
         lastTime = now;
         blink = ON;
      }

      drawCoinRow(g);
      String title = "";
      if (mode != 22) {
         if (firstFlag == 0) {
            title = Resources.getString(17);
            // In mode 0 a plain bar sized to the text of string 26+score is drawn under the title,
            // and that text is then written on top of it.
            this.drawMenuItem(g, 20 + smallFont.lineHeight, smallFont.stringWidth(Resources.getString(26 + score)), 3, font2.lineHeight + 1, 17, (Image)null, 0, 0, 0, 0, (byte)1, true);
            font2.drawString(g, Resources.getString(26 + score), 4, 20 + smallFont.lineHeight);
         } else if (firstFlag == 1) {
            title = Resources.getString(18);
         } else if (firstFlag == 2) {
            title = Resources.getString(23);
         } else if (firstFlag == 3) {
            title = Resources.getString(24);
         }

         MenuScreen.drawMenuBar(g, title, 0, 10);
      }

      if (firstFlag != 0 && firstFlag != 22 || firstFlag == 0 && mode == 19) {
         String label = "";
         if (mode < 22) {
            label = Resources.getString(mode);
         }

         if (firstFlag == 2 && mode == 19 && fifthFlag == OFF) {
            label = Resources.getString(175) + " 1 " + label;
         } else if (firstFlag == 2 && mode == 19 && fifthFlag == ON) {
            label = Resources.getString(175) + " 2 " + label;
         }

         // The mode label is left out while the level intro is active in mode 0.
         if (mode == 19 && firstFlag == 0 && currentLevel == 1) {
            label = "";
         }

         if (firstFlag == 0) {
            activeCache.drawString(g, label, 2, smallFont.lineHeight + 26 + font2.lineHeight);
         } else {
            activeCache.drawString(g, label, (screenWidth - activeCache.stringWidth(label)) / 2, margin + smallFont.lineHeight + 16);
         }
      }

      if (mode == 19) {
         if (scrollY < gridWidth) {
            // Eases the width toward gridWidth by a third of the remaining gap plus 1, then
            // clamps. For example, a gap of 150 closes by 51, then 34, and so on, and the +1 makes
            // sure it always finishes.
            scrollY += (gridWidth - scrollY) / 3 + 1;
            if (scrollY >= gridWidth) {
               scrollY = gridWidth;
            }
         } else if (dish < characterNames.length && System.currentTimeMillis() - lastTime >= 200L) {
            ++dish;
            highlightPending = true;
            if (dish == characterNames.length) {
               if (currentLevel == ON) {
                  selectedCharacter = levelStage;
               } else {
                  selectedCharacter = 0;
               }

               inputReady = ON;
            }

            lastTime = System.currentTimeMillis();
         }

         // When going back from the level row, that row shrinks to clipWidth. clipWidth is then
         // reset to the full row width: with five icons, 21*5 + 4*6 = 129.
         if (boxHeightAnim > clipWidth) {
            boxHeightAnim -= (boxHeightAnim - clipWidth) / 3 + 1;
            if (boxHeightAnim <= clipWidth) {
               boxHeightAnim = clipWidth;
               clipWidth = (itemWidth - itemOffset) * icons.length + margin * 2 * (icons.length + 1);
               inputReady = ON;
            }

            drawMenuItem(g, ammoCount, boxHeightAnim, clipWidth, boxHeight2, hitWidth, bgImage, bestLevel, -1, EXPLOSION_SIZES, bestStars, (byte)20, false);
         }
      }

      // The sprite is made visible only while it paints and is hidden again straight after.
      if (mode >= 19 && mode != 22 && firstFlag != 2 && selectedCharacter != -1 && shadow != null) {
         ((FlashSprite)shadow).visible = true;
         if (firstFlag == 0) {
            shadow.setPosition(screenWidth - 65 + (56 - shadow.width) / 2, (screenHeight - shadow.height) >> 1);
         } else {
            shadow.setPosition((scrollY - shadow.width) / 2, yPosition - shadow.height - 15);
         }

         shadow.paint(g);
         // highScore acts as a frame divider: nextFrame runs on every second call.
         if (highScore == 1) {
            shadow.nextFrame();
            highScore = 0;
         } else {
            ++highScore;
         }

         ((FlashSprite)shadow).visible = false;
      }

      if (mode >= 19 && firstFlag == 0) {
         this.drawMenuItem(g, screenHeight - boxHeight2 - 30, scrollY, gridWidth, boxHeight2, hitWidth, menuIcon, selectedCharacter, secondGear, dish, stars, (byte)19, false);
         if (mode == 19 && blink == ON) {
            int selectorX = 0;
            if (fifthFlag == OFF) {
               // Selector x is margin plus index times the 25 px slot pitch. For example, choice 2
               // gives 2 + 50 = 52.
               selectorX = margin + selectedCharacter * (itemWidth - itemOffset + (margin << 1));
            } else {
               selectorX = margin + secondGear * (itemWidth - itemOffset + (margin << 1));
            }

            drawSelector(g, selectorX, screenHeight - boxHeight2 - 30 + margin, itemWidth, itemHeight, itemOffset);
         }
      } else if (mode >= 19) {
         this.drawMenuItem(g, yPosition, scrollY, gridWidth, boxHeight2, hitWidth, menuIcon, selectedCharacter, secondGear, dish, stars, (byte)19, false);
         if (mode == 19 && blink == ON) {
            int selectorX = 0;
            if (fifthFlag == OFF) {
               selectorX = margin + selectedCharacter * (itemWidth - itemOffset + (margin << 1));
            } else {
               selectorX = margin + secondGear * (itemWidth - itemOffset + (margin << 1));
            }

            drawSelector(g, selectorX, yPosition + margin, itemWidth, itemHeight, itemOffset);
         }
      }

      // The name drawn above the row comes from the first choice while fifthFlag is OFF and from
      // secondGear while it is ON.
      if (fifthFlag == OFF && selectedCharacter != -1 && mode != 22 && firstFlag == 0) {
         activeCache.drawString(g, characterNames[selectedCharacter], margin * 2, screenHeight - boxHeight2 - 30 - activeCache.lineHeight - (margin >> 1));
      } else if (fifthFlag == OFF && selectedCharacter != -1 && mode != 22) {
         activeCache.drawString(g, characterNames[selectedCharacter], margin * 2, yPosition - activeCache.lineHeight - (margin >> 1));
      } else if (fifthFlag == ON && secondGear != -1 && mode != 22) {
         activeCache.drawString(g, characterNames[secondGear], margin * 2, yPosition - activeCache.lineHeight - (margin >> 1));
      }

      if (mode == 20) {
         if (boxHeightAnim < clipWidth) {
            boxHeightAnim += (clipWidth - boxHeightAnim) / 3 + 1;
            if (boxHeightAnim >= clipWidth) {
               boxHeightAnim = clipWidth;
            }
         } else if (EXPLOSION_SIZES < icons.length && System.currentTimeMillis() - lastTime >= 200L) {
            ++EXPLOSION_SIZES;
            highlightPending = true;
            if (EXPLOSION_SIZES == icons.length) {
               inputReady = ON;
               if (firstFlag == 0) {
                  bestLevel = level;
               } else {
                  bestLevel = 0;
               }
            }

            lastTime = System.currentTimeMillis();
         }

         // Coming back from the panel, index shrinks toward offset and the panel moves right,
         // since menuPadding = screenWidth - index + 10. Once it stops, offset is reset to the
         // widest option text plus margin*6 + 10, the target for the next slide-in.
         if (index > offset) {
            index -= (index - offset) / 3 + 1;
            menuPadding = screenWidth - index + 10;
            if (index <= offset) {
               index = offset;
               menuPadding = screenWidth - index + 10;
               inputReady = ON;
               lastTime = System.currentTimeMillis();
               offset = Math.max(activeCache.stringWidth(Resources.getString(26)), activeCache.stringWidth(Resources.getString(27)));
               offset = Math.max(offset, activeCache.stringWidth(Resources.getString(28)));
               offset += margin * 6 + 10;
            }
         }
      }

      if (mode >= 20) {
         this.drawMenuItem(g, ammoCount, boxHeightAnim, clipWidth, boxHeight2, hitWidth, bgImage, bestLevel, -1, EXPLOSION_SIZES, bestStars, (byte)20, false);
         if (mode == 20 && blink == ON && bestLevel != -1) {
            drawSelector(g, margin + bestLevel * (itemWidth - itemOffset + (margin << 1)), ammoCount + margin, itemWidth, itemHeight, itemOffset);
         }
      }

      if (bestLevel != -1 && mode != 22) {
         activeCache.drawString(g, Resources.getString(icons[bestLevel]), margin * 2, ammoCount - activeCache.lineHeight - (margin >> 1));
      }

      int x1 = 0;
      if (mode >= 20 && mode != 22 && bestLevel != -1) {
         // Centres the level picture inside the space from screenWidth/3 to screenWidth - 47. On a
         // 240 px screen that gives 80 + (113 - imageWidth)/2.
         x1 = screenWidth / 3 + (screenWidth - 47 - screenWidth / 3 - explosionImages[bestLevel].getWidth()) / 2;
         g.drawImage(explosionImages[bestLevel], x1, menuY - margin * 3 + activeCache.lineHeight, 0);
         String sizeText = "" + LEVEL_SIZES[bestLevel][0] + " x " + LEVEL_SIZES[bestLevel][1];
         activeCache.drawString(g, sizeText, x1 + ((explosionImages[bestLevel].getWidth() - activeCache.stringWidth(sizeText)) >> 1), menuY - margin * 3);
      }

      if (mode == 21) {
         // The panel slides in from the right until index reaches offset. Only after that is the
         // mine count for the highlighted option drawn.
         if (index < offset) {
            index += (offset - index) / 3 + 1;
            menuPadding = screenWidth - index + 10;
            if (index >= offset) {
               index = offset;
               menuPadding = screenWidth - index + 10;
               inputReady = ON;
               lastTime = System.currentTimeMillis();
            }
         } else {
            String minesText = "" + MINES[bestLevel][levelIndex] + " " + Resources.getString(25);
            activeCache.drawString(g, minesText, x1 + ((explosionImages[bestLevel].getWidth() - activeCache.stringWidth(minesText)) >> 1), menuY + menuHeight - activeCache.lineHeight + margin * 3);
         }
      }

      // Draws the panel's layered rounded frame and body. All the pieces are offset from
      // menuPadding, so they move together as the panel slides.
      g.setColor(16758132);
      g.fillRoundRect(menuPadding - margin * 2, menuY - margin * 2, screenWidth, 30, 10, 10);
      g.setColor(9585664);
      g.fillRoundRect(menuPadding - margin * 2, menuY + menuHeight - 30, screenWidth, margin * 2 + 30, 10, 10);
      g.setColor(16762259);
      g.fillRect(menuPadding + 1, menuY - margin * 2, screenWidth, margin * 2 + 1);
      g.setColor(16678155);
      g.fillRect(menuPadding - margin * 2, menuY + 1, margin * 2 + 1, menuHeight - 2);
      g.setColor(5646336);
      g.fillRect(menuPadding + 1, menuY + menuHeight - 1, screenWidth, margin * 2 + 1);
      g.setColor(12474624);
      g.fillRoundRect(menuPadding, menuY, screenWidth, menuHeight, 4, 4);
      int x2 = menuPadding + margin;
      int y2 = menuY + margin * 2;
      int textId = 26;

      // Lists the three options from strings 26 to 28. The row at levelIndex gets a blinking
      // triangle marker, and its text is indented by margin*3 + 1 to leave room for it.
      for(int row = 0; row < 3; ++row) {
         if (row == levelIndex) {
            int y3 = y2;
            // With an odd lineHeight the marker is moved down 1 px so that its tip meets the
            // text's vertical centre.
            if (activeCache.lineHeight % 2 != 0) {
               ++y3;
            }

            if (blink == ON) {
               g.setColor(16777215);
            } else {
               g.setColor(0);
            }

            g.fillTriangle(x2, y3 + margin, x2 + margin * 2 + 1, y3 + activeCache.lineHeight / 2, x2, y3 + activeCache.lineHeight - margin);
            activeCache.drawString(g, Resources.getString(textId++), x2 + margin * 3 + 1, y2);
         } else {
            activeCache.drawString(g, Resources.getString(textId++), x2, y2);
         }

         y2 += margin + activeCache.lineHeight;
      }

      if (mode == 22) {
         // The next pattern starts only once, when cutscene is still null, every row has slid to
         // within hitWidth, and the background has faded fully to black.
         if (cutscene == null && scrollY <= hitWidth && boxHeightAnim <= hitWidth && index <= hitWidth && bgRed == 0 && bgGreen == 0 && bgBlue == 0) {
            startFadeOut();
            cutscene = new ForegroundPattern(this, firstFlag, bestLevel, (byte)levelIndex, currentLevel);
            cutscene.start();
         }

         // Each exit frame moves the rows 19 px left and the panel 38 px right, and darkens each
         // colour channel by 10, clamped at 0.
         scrollY -= 19;
         boxHeightAnim -= 19;
         menuPadding += 38;
         index = screenWidth - menuPadding;
         if (bgRed >= 10) {
            bgRed -= 10;
         } else {
            bgRed = 0;
         }

         if (bgGreen >= 10) {
            bgGreen -= 10;
         } else {
            bgGreen = 0;
         }

         if (bgBlue >= 10) {
            bgBlue -= 10;
         } else {
            bgBlue = 0;
         }
      }

      // The right-hand soft label appears only outside the level flow; the left-hand label is
      // always drawn.
      if (currentLevel == OFF) {
         MenuScreen.drawRightLabel(g, Resources.getString(15));
      }

      MenuScreen.drawLeftLabel(g, Resources.getString(75));
      return 0;
   }
}
