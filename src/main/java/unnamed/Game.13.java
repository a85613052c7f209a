/*
 * Builds, draws and times one round of a grid board game on a 240x320 canvas. startGame pads the
 * board by six cells on every side into two tile layers and loads the tile strip, the clock digits
 * and the cursor. It then works out a scroll origin (boardMarginX, bonusCol) and sub-cell pixel
 * offsets (keyCodeStart, keyCodeSelect) that centre the view. drawFrame2 runs once per frame: it
 * calls updateState and processTurn, eases the screen shake, paints the base layer and then the
 * overlay layer from that origin, and adds the cursor, explosion, menu bar, messages and a
 * three-frame flash. updateState uses endTimer to step through the end of a round, reading the
 * counters, flags and animState that the drawing pass and other code change.
 */
package unnamed;

import SoldaLin.JAmain;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Game extends GameCanvas implements Runnable {
   /**
    * Screen size in pixels, used for clipping, clearing and the size of pixelBuffer.
    */
   private static int w = 240;
   private static int h = 320;
   public static SoundPlayer soundPlayer = null;
   public static final Random random = new Random();
   public static byte ON = 1;
   public byte direction = -1;
   public static byte OFF = 0;
   public static JAmain midlet = null;
   private static boolean running = true;
   private static boolean paused2 = false;
   public static int cellSize = 20;
   /**
    * Result message ids: index 0 is the single-board result, 1 + player and 3 + player are the
    * winners in modes 2 and 3, and 5 is a tie.
    */
   private static final int[] buttonMessageIds = new int[]{76, 77, 78, 79, 80, 81};
   private static String resourcePath;
   private static final int[] codes;
   public static BitmapFont smallFont;
   public static BitmapFont font2;
   public byte cursorMode = Game.OFF;
   public byte currentPlayer = 0;
   public byte[] levelFlags = new byte[2];
   public int tileIndex;
   public boolean bonusDone = false;
   public int animTick3 = 0;
   public int animFrame2 = 0;
   private static int[] animFrames3;
   public static Image[] spriteImages;
   public byte helpShown = Game.OFF;
   public byte actionState2 = Game.OFF;
   public int cellsOpened;
   public byte autoOpenMode = 1;
   public int elapsed;
   public int[] cursorPos = new int[2];
   private byte bonusPhase = Game.OFF;
   private int[] bonusPos = new int[]{-1, -1};
   public static byte loadStage;
   private static AnimatedSprite cursorSprite;
   public byte gameMode = -1;
   public int boxHeight = 19;
   private boolean markerMode = false;
   /**
    * Holds only the playable board, width by height, so map coordinates must have mapOffsetX and
    * mapOffsetY subtracted before indexing it.
    */
   public byte[][] cellFlags;
   /**
    * Indexed [layer][column][row] over the padded map; -1 marks a cell with nothing to draw.
    */
   public byte[][][] layers;
   public byte BASE_LAYER = 0;
   public byte OVERLAY_LAYER = 1;
   public int mapWidth;
   public int mapHeight;
   public int boardWidth;
   public int mapOffsetX;
   public int boardHeight;
   public int mapOffsetY;
   public int mineCount = 0;
   public int animLimit = 0;
   public int bonusC = 0;
   private byte animState = 4;
   private static AnimatedSprite player;
   private static AnimatedSprite dropTarget;
   public byte actionPending = Game.OFF;
   private byte difficulty = 1;
   private int endTimer = 0;
   public static byte active;
   private byte levelIndex = 0;
   private byte autoStart = Game.ON;
   private long cumulativeTime = 0L;
   public int boardMarginX;
   public int bonusCol;
   public int shakeX = 0;
   public int shakeY = 0;
   private byte cursorActive = Game.OFF;
   public boolean hintShown = false;
   public int[] cellCounts = new int[]{0, 0};
   public int ammoLeft = 0;
   public int ammoRight = 0;
   public int[] tileIds;
   public Image backdrop;
   public Image clockDigits;
   public int digitWidth;
   public int digitHeight;
   public long deadlineTime = 0L;
   public byte finishState = Game.OFF;
   public int pendingBonus = 0;
   public int displayedCoins = 0;
   /**
    * One screen row of ARGB pixels, drawn h times for flash phases 0 and 2.
    */
   public int[] pixelBuffer = new int[Game.w];
   public byte fadePhase = -1;
   /**
    * Pixel step between cells on screen; tiles are cut keyCodeDown (22) wide and keyCodeFire (21)
    * high from the strip, so neighbours overlap by 2 and 1 pixels.
    */
   public short explosionOffset = 20;
   public short keyCodeDown = 22;
   public short keyCodeFire = 21;
   /**
    * Sub-cell pixel offsets that drawFrame2 subtracts from the first column and row position.
    */
   public short keyCodeStart = 0;
   public short keyCodeSelect = 0;
   /**
    * Number of cells the clamped cursor keeps from each board edge when the view origin is chosen.
    */
   public byte margin = 3;

   public final void startGame(int width, int height, int mines, byte newGame) {
      // Old caches and images are dropped before the new strip and bar images are loaded, so both
      // sets are never held at once.
      this.releaseCaches();
      this.releaseImages();
      if(newGame == ON) {
         this.resetGame();
      }

      this.gameMode = 1;
      this.autoStart = OFF;
      this.boardWidth = width;
      this.boardHeight = height;
      // Six padding cells on each side: a 9x9 board gives a 21x21 map whose playable cells run
      // from 6 to 14.
      this.mapWidth = width + 12;
      this.mapHeight = height + 12;
      this.mapOffsetX = 6;
      this.mapOffsetY = 6;
      this.mineCount = mines;
      // bonusC scales the reward into a percent at the end of the round; animLimit is the number
      // of board cells.
      this.bonusC = mines * 23;
      this.animLimit = width * height;
      spriteImages = new Image[1];
      spriteImages[0] = ResourceLoader.loadImage(resourcePath + "classic0" + ".png");
      this.tileIndex = 0;
      this.tileIds = new int[1];
      this.tileIds[this.tileIndex] = 0;
      this.cellFlags = new byte[width][height];
      this.layers = new byte[2][this.mapWidth][this.mapHeight];

      int x;
      int y;
      // Every map cell starts empty on both layers, so the padding draws nothing.
      for(x = 0; x < this.mapWidth; ++x) {
         for(y = 0; y < this.mapHeight; ++y) {
            this.layers[this.BASE_LAYER][x][y] = -1;
            this.layers[this.OVERLAY_LAYER][x][y] = -1;
         }
      }

      // Only the board interior gets tile 11, which drawFrame2 paints in the overlay pass as a
      // covered cell.
      for(x = this.mapOffsetX; x < this.mapWidth - this.mapOffsetX; ++x) {
         for(y = this.mapOffsetY; y < this.mapHeight - this.mapOffsetY; ++y) {
            this.layers[this.BASE_LAYER][x][y] = 11;
         }
      }

      if(newGame == ON) {
         // A new game puts the cursor on the top-left board cell; otherwise the board comes from
         // randomizeBoard.
         this.moveCursor(width, height);
         this.cursorPos[0] = this.mapOffsetX;
         this.cursorPos[1] = this.mapOffsetY;
      } else {
         this.randomizeBoard();
      }

      this.backdrop = ResourceLoader.loadImage(resourcePath + "bar_c" + ".png");
      this.clockDigits = ResourceLoader.loadImage(resourcePath + "clock_num" + ".png");
      // The digit strip is split into 11 frames of equal width.
      this.digitWidth = this.clockDigits.getWidth() / 11;
      this.digitHeight = this.clockDigits.getHeight();
      x = this.cursorPos[0];
      y = this.cursorPos[1];
      // Clamping keeps the view origin away from the edges, e.g. with margin 3 and mapOffsetX 6,
      // cursor column 6 becomes 9, and on a 9-wide board any column of 12 or more becomes 11.
      if(x < this.margin + this.mapOffsetX) {
         x = this.mapOffsetX + this.margin;
      } else if(x >= this.mapOffsetX + this.boardWidth - this.margin) {
         x = this.mapOffsetX + this.boardWidth - this.margin - 1;
      }

      if(y < this.margin + this.mapOffsetY) {
         y = this.mapOffsetY + this.margin;
      } else if(y >= this.mapOffsetY + this.boardHeight - this.margin) {
         y = this.mapOffsetY + this.boardHeight - this.margin - 1;
      }

      // half the visible area in cells, as 16.16 fixed point
      int scaledWidth = w << 16;
      // (240 << 16) / 20 / 2 is six cells in 16.16 form; the origin column lies that many cells
      // left of the clamped column.
      int halfCellsX = scaledWidth / this.explosionOffset / 2;
      // Only the area above the bottom bar counts as height.
      int halfCellsY = (h - this.backdrop.getHeight() << 16) / this.explosionOffset / 2;
      this.boardMarginX = x - ResourceLoader.toInt(halfCellsX);
      this.bonusCol = y - ResourceLoader.toInt(halfCellsY);
      // The part left after removing the whole cells is turned into the pixel offset for the first
      // column.
      int fracX = halfCellsX - (ResourceLoader.toInt(halfCellsX) << 16);
      this.keyCodeStart = (short)(fracX * this.explosionOffset / 4 / '\uffff');
      int fracY = halfCellsY - (ResourceLoader.toInt(halfCellsY) << 16);
      this.keyCodeSelect = (short)ResourceLoader.toInt(fracY * this.explosionOffset);
      // Adds half a cell, explosionOffset / 2 in the same scale, before converting back to pixels.
      this.keyCodeSelect = (short)(((this.keyCodeSelect << 16) + (this.explosionOffset << 16) / 2) / '\uffff');
      Image cursorImage = ResourceLoader.loadImage(resourcePath + "curs_classic" + ".png");
      cursorSprite = new AnimatedSprite(cursorImage, cursorImage.getWidth() / 2, cursorImage.getHeight());
      // The cursor shows the first half of its image for four updates and then the second half for
      // four.
      cursorSprite.setFrames(new int[]{0, 0, 0, 0, 1, 1, 1, 1});
      int temp;
      // centre the board when it is narrower than the screen
      if(w > width * this.explosionOffset) {
         this.boardMarginX = (w << 16) / this.explosionOffset - (width << 16);
         this.boardMarginX /= 2;
         temp = this.boardMarginX - (ResourceLoader.toInt(this.boardMarginX) << 16);
         this.keyCodeStart = (short)-(temp * this.explosionOffset >> 16);
         System.out.println(this.boardMarginX >> 16);
         this.boardMarginX = this.mapOffsetX - ResourceLoader.toInt(this.boardMarginX);
      }

      // centre the board when it is shorter than the area above the bar
      if(h - this.backdrop.getHeight() > height * this.explosionOffset) {
         temp = h - this.backdrop.getHeight();
         this.bonusCol = (temp << 16) / this.explosionOffset - (height << 16);
         this.bonusCol /= 2;
         int remainderY = this.bonusCol - (ResourceLoader.toInt(this.bonusCol) << 16);
         this.keyCodeSelect = (short)-(remainderY * this.explosionOffset >> 16);
         this.bonusCol = this.mapOffsetY - ResourceLoader.toInt(this.bonusCol);
      }

      this.saveFreePlayState();
      JAmain.Systemgc();
      loadStage = 0;
      this.startFadeIn();
   }

   private void drawFrame2(Graphics graphics) {
      this.updateState();
      // Nothing is drawn until startGame has built cellFlags, layers and spriteImages.
      if(this.cellFlags != null && this.layers != null && spriteImages != null) {
         this.processTurn();
         // animFrame2 moves on every 13 frames and wraps after 3; animTick3 also drives the marker
         // blink below.
         ++this.animTick3;
         if(this.animTick3 > 12) {
            ++this.animFrame2;
            this.animTick3 = 0;
         }

         if(this.animFrame2 > 3) {
            this.animFrame2 = 0;
         }

         // let the screen shake decay towards zero
         int step;
         // Each frame takes a third of the shake plus one more pixel off, and the clamp stops it
         // crossing zero. For example, 7 goes 4, 2, 1, 0, so small values still reach zero.
         if(this.shakeX != 0) {
            step = (0 - this.shakeX) / 3;
            if(0 > this.shakeX) {
               ++step;
               this.shakeX += step;
               if(this.shakeX > 0) {
                  this.shakeX = 0;
               }
            } else {
               --step;
               this.shakeX += step;
               if(this.shakeX < 0) {
                  this.shakeX = 0;
               }
            }
         }

         if(this.shakeY != 0) {
            step = (0 - this.shakeY) / 3;
            if(0 > this.shakeY) {
               ++step;
               this.shakeY += step;
               if(this.shakeY > 0) {
                  this.shakeY = 0;
               }
            } else {
               --step;
               this.shakeY += step;
               if(this.shakeY < 0) {
                  this.shakeY = 0;
               }
            }
         }

         byte[][][] tiles = this.layers;
         int explodeX = -1;
         int explodeY = -1;
         // The whole screen is cleared to black before the layers are painted.
         graphics.setClip(0, 0, w, h);
         graphics.setColor(0);
         graphics.fillRect(0, 0, w, h);

         // Two full passes, so every overlay tile lands on top of all the base tiles.
         for(int layer = 0; layer < 2; ++layer) {
            // Drawing starts one cell up and left of the origin, moved by the sub-cell offset and
            // the shake, so a partly visible column and row are filled.
            int startX = -this.keyCodeStart + this.shakeX - this.explosionOffset;
            int startY = -this.keyCodeSelect + this.shakeY - this.explosionOffset;
            int col = this.boardMarginX - 1;

            for(int px = startX; px < w && col < this.mapWidth; ++col, px += this.explosionOffset) {
               int row = this.bonusCol - 1;

               for(int py = startY; py < h && row < this.mapHeight; ++row, py += this.explosionOffset) {
                  // Negative map indices occur when the origin is near the map edge and are
                  // skipped.
                  if(col >= 0 && row >= 0) {
                     int trimX;
                     int trimY;
                     // the last row and column are drawn cut to fit
                     if(row == this.mapOffsetY + this.boardHeight - 1) {
                        trimY = this.keyCodeFire - this.explosionOffset;
                     } else {
                        trimY = 0;
                     }

                     if(col == this.mapOffsetX + this.boardWidth - 1) {
                        trimX = this.keyCodeDown - this.explosionOffset;
                     } else {
                        trimX = 0;
                     }

                     if(layer == 0) {
                        // The base pass draws tile n from strip x = keyCodeDown * n and skips
                        // empty (-1) and covered (11) cells.
                        if(tiles[layer][col][row] != -1 && tiles[layer][col][row] != 11) {
                           graphics.drawRegion(spriteImages[0], this.keyCodeDown * tiles[layer][col][row], 0, this.keyCodeDown - trimX, this.keyCodeFire - trimY, 0, px, py, 0);
                        }
                     } else {
                        byte highlight;
                        // A cell is highlighted when it is the cursor cell while bonusPhase is
                        // OFF. It is also highlighted when cursorActive is ON and it is a board
                        // cell without flags 128, 32 or 64 whose integerSqrt distance from the
                        // cursor is 1.
                        if((this.cursorPos[0] != col || this.cursorPos[1] != row || this.bonusPhase != OFF) && (this.cursorActive != ON || col - this.mapOffsetX < 0 || row - this.mapOffsetY < 0 || col - this.mapOffsetX >= this.boardWidth || row - this.mapOffsetY >= this.boardHeight || hasFlag(this.cellFlags[col - this.mapOffsetX][row - this.mapOffsetY], 128) || hasFlag(this.cellFlags[col - this.mapOffsetX][row - this.mapOffsetY], 32) || hasFlag(this.cellFlags[col - this.mapOffsetX][row - this.mapOffsetY], 64) || ResourceLoader.integerSqrt((col - this.cursorPos[0]) * (col - this.cursorPos[0]) + (row - this.cursorPos[1]) * (row - this.cursorPos[1])) != 1)) {
                           highlight = OFF;
                        } else {
                           highlight = ON;
                        }

                        // Covered cells use strip frame 9 or 10 when highlighted, depending on
                        // cursorMode, and frame 11 when not.
                        if(highlight == ON && tiles[this.BASE_LAYER][col][row] == 11) {
                           if(this.cursorMode == ON) {
                              graphics.drawRegion(spriteImages[0], 9 * this.keyCodeDown, 0, this.keyCodeDown - trimX, this.keyCodeFire - trimY, 0, px, py, 0);
                           } else {
                              graphics.drawRegion(spriteImages[0], 10 * this.keyCodeDown, 0, this.keyCodeDown - trimX, this.keyCodeFire - trimY, 0, px, py, 0);
                           }
                        } else if(tiles[this.BASE_LAYER][col][row] == 11 && highlight == OFF) {
                           graphics.drawRegion(spriteImages[0], 11 * this.keyCodeDown, 0, this.keyCodeDown - trimX, this.keyCodeFire - trimY, 0, px, py, 0);
                        }

                        // Cells with flag 16 blink between frames 14 and 15 while hintShown or
                        // markerMode is set. The bounds checks are needed because col and row also
                        // cover the padding.
                        if((this.hintShown || this.markerMode) && col >= this.mapOffsetX && row >= this.mapOffsetY && col - this.mapOffsetX < this.cellFlags.length && row - this.mapOffsetY < this.cellFlags[0].length && hasFlag(this.cellFlags[col - this.mapOffsetX][row - this.mapOffsetY], 16)) {
                           int markerFrame = 14;
                           if(this.animTick3 > 6) {
                              ++markerFrame;
                           }

                           graphics.drawRegion(spriteImages[0], this.keyCodeDown * markerFrame, 0, this.keyCodeDown - trimX, this.keyCodeFire - trimY, 0, px, py, 0);
                        }

                        // Records where the ammoLeft/ammoRight cell is drawn for drawExplosion and
                        // sets animState 3, which starts the second timeline in updateState.
                        if(this.hintShown && this.ammoLeft == col && this.ammoRight == row) {
                           explodeX = px;
                           explodeY = py;
                           this.animState = 3;
                        }

                        if(tiles[layer][col][row] > -1) {
                           graphics.drawRegion(spriteImages[0], this.keyCodeDown * tiles[layer][col][row], 0, this.keyCodeDown - trimX, this.keyCodeFire - trimY, 0, px, py, 0);
                        }

                        // The cursor is only placed here and drawn after both passes, so it sits
                        // above every tile.
                        if(col == this.cursorPos[0] && row == this.cursorPos[1]) {
                           cursorSprite.setPosition(px, py);
                        }
                     }
                  }
               }
            }
         }

         cursorSprite.draw(graphics);
         cursorSprite.update();
         // drawExplosion runs each frame until it returns true.
         if(explodeX != -1 && explodeY != -1 && !this.bonusDone) {
            this.bonusDone = this.drawExplosion(graphics, explodeX, explodeY);
         }

         if(active == ON) {
            this.drawMenuBar(graphics);
         }

         String text;
         int offset;
         if(this.helpShown == ON) {
            // the message holds two lines separated by '|'
            text = ResourceLoader.getString(88);
            // The string must contain '|'; without it indexOf gives -1 and substring throws.
            text = text.substring(0, text.indexOf("|"));
            offset = font2.stringWidth(text) >> 1;
            font2.drawString(graphics, text, (w >> 1) - offset, h >> 2);
            String secondLine = ResourceLoader.getString(88);
            secondLine = secondLine.substring(secondLine.indexOf("|") + 1);
            offset = font2.stringWidth(secondLine) >> 1;
            font2.drawString(graphics, secondLine, (w >> 1) - offset, (h >> 2) + font2.lineHeight + 1);
         }

         // The prompt appears only after the end timeline reaches 80 with actionState2 ON, outside
         // mode 0, with cursorMode ON.
         if(this.endTimer >= 80 && this.actionState2 == ON && this.gameMode != 0 && this.cursorMode == ON) {
            text = ResourceLoader.getString(29);
            // Minus binds tighter than the shift, so this is (w - width) / 2, which centres the
            // text.
            offset = w - font2.stringWidth(text) >> 1;
            int textY = h - font2.lineHeight >> 1;
            font2.drawString(graphics, text, offset, textY);
         }

         // The flash runs over three frames: buffer overlay, solid white, buffer overlay again.
         // Each frame kicks the shake in a shrinking range, since nextInt() % 12 gives -11 to 11,
         // then % 8, then % 6.
         if(this.fadePhase == 0) {
            for(int line = 0; line < h; ++line) {
               graphics.drawRGB(this.pixelBuffer, 0, w, 0, line, w, 1, true);
            }

            ++this.fadePhase;
            if(!this.hintShown) {
               this.shakeX = random.nextInt() % 12;
               this.shakeY = random.nextInt() % 12;
            }
         } else if(this.fadePhase == 1) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, w, h);
            ++this.fadePhase;
            if(!this.hintShown) {
               this.shakeX = random.nextInt() % 8;
               this.shakeY = random.nextInt() % 8;
            }
         } else if(this.fadePhase == 2) {
            for(int line = 0; line < h; ++line) {
               graphics.drawRGB(this.pixelBuffer, 0, w, 0, line, w, 1, true);
            }

            this.fadePhase = -1;
            if(!this.hintShown) {
               this.shakeX = random.nextInt() % 6;
               this.shakeY = random.nextInt() % 6;
            }
         }

      } else {
         return;
      }
   }

   private void updateState() {
      // every cell is resolved: run the end-of-round sequence
      if(this.actionState2 == OFF && this.cellCounts[0] + this.cellCounts[1] + this.cellsOpened == this.boardWidth * this.boardHeight && this.endTimer < 80) {
         ++this.endTimer;
         // First tick: updates the detector, marks the player sprite finished when autoStart is
         // ON, and settles the reward when autoOpenMode is 0.
         if(this.endTimer == 1) {
            this.updateDetector(4, this.difficulty);
            if(this.autoStart == ON) {
               ((PlayerSprite)player).finished = true;
            }

            if(this.autoOpenMode == 0) {
               this.calcReward(2, 0);
            }
         }

         // Tick 10 shows the result. In modes 2 and 3 the higher count becomes currentPlayer and
         // its sprite is loaded, e.g. counts 30 and 25 give player 0 and message id index 1 in
         // mode 2 or 3 in mode 3. Equal counts give index 5.
         if(this.endTimer == 10) {
            if(this.gameMode != 2 && this.gameMode != 3) {
               this.showMessage(ResourceLoader.getString(buttonMessageIds[0]), 0, 2500, smallFont, '\uc351');
            } else {
               int tie = 0;
               if(this.cellCounts[0] == this.cellCounts[1]) {
                  tie = 1;
               }

               if(this.cellCounts[0] > this.cellCounts[1]) {
                  this.currentPlayer = 0;
                  this.loadSprite(this.levelFlags[this.currentPlayer]);
               }

               if(this.cellCounts[0] < this.cellCounts[1]) {
                  this.currentPlayer = 1;
                  this.loadSprite(this.levelFlags[this.currentPlayer]);
               }

               if(tie == 0) {
                  if(this.gameMode == 2) {
                     this.showMessage(ResourceLoader.getString(buttonMessageIds[1 + this.currentPlayer]), 0, 2500, smallFont, '\uc351');
                  } else if(this.gameMode == 3) {
                     this.showMessage(ResourceLoader.getString(buttonMessageIds[3 + this.currentPlayer]), 0, 2500, smallFont, '\uc351');
                  }
               } else {
                  this.showMessage(ResourceLoader.getString(buttonMessageIds[5]), 0, 2500, smallFont, '\uc351');
               }
            }

            // With autoStart ON, animState becomes 8; a four-frame sprite is loaded when the
            // current player's levelFlags entry is 0.
            if(this.autoStart == ON) {
               this.animState = 8;
               if(this.levelFlags[this.currentPlayer] == 0) {
                  Image image = ResourceLoader.loadImage(resourcePath + "minarotante.png");
                  dropTarget = new AnimatedSprite(image, image.getWidth() / 4, image.getHeight());
                  dropTarget.setOffset(8, 17);
                  dropTarget.setFrames(new int[]{0, 1, 2, 3});
               }

               this.actionPending = ON;
            }
         }

         if(this.endTimer == 50) {
            // In mode 0, level index 4 adds the reward to cumulativeTime and clears; otherwise the
            // menu bar is switched on and the score percent is set.
            if(this.levelIndex == 4 && this.gameMode == 0) {
               this.actionState2 = ON;
               this.cumulativeTime += (long)this.calcReward(3, 0);
               this.clearAll();
            } else {
               active = ON;
               if(soundPlayer != null) {
                  soundPlayer.stop();
               }

               this.finishState = OFF;
               int reward = this.calcReward(3, 0);
               // Percent is (2 * bonusC - reward) / bonusC in 16.16 form, times 100. With 10 mines
               // bonusC is 230: a reward of 230 gives 100 and a reward of 115 gives 150. A mine
               // count of 0 makes bonusC 0 and this division throws.
               int percent = (2 * this.bonusC - reward << 16) / this.bonusC;
               percent = percent * 100 / '\uffff';
               this.displayedCoins = percent;
               this.pendingBonus = 0;
               this.deadlineTime = System.currentTimeMillis();
            }
         }

         // Outside mode 0, actionState2 ON ends this block; in mode 0, endTimer stays at 80, which
         // also fails the check.
         if(this.endTimer >= 80) {
            if(this.gameMode != 0) {
               this.actionState2 = ON;
            }

            if(this.gameMode == 1 || this.gameMode == 3) {
               ResourceLoader.playSound("MS_FreePlay");
            }

            this.clearAll();
         }
      }

      // A second timeline runs while animState is 3 and counts every frame with the same endTimer.
      if(this.animState == 3) {
         if(this.endTimer == 1 && this.gameMode == 0) {
            this.saveCareerState(ON);
         }

         if(this.autoOpenMode == 0) {
            this.calcReward(2, 0);
         }

         ++this.endTimer;
         if(this.endTimer == 60) {
            // At 60, modes 0 and 1 show string 90 with autoStart ON and string 80 with it OFF.
            // Modes 2 and 3 show the other player's win, e.g. player 0 in mode 2 gives index 2 - 0
            // = 2.
            if(this.gameMode != 0 && this.gameMode != 1 || this.autoStart != ON) {
               if(this.gameMode != 0 && this.gameMode != 1 || this.autoStart != OFF) {
                  if(this.gameMode == 2) {
                     this.showMessage(ResourceLoader.getString(buttonMessageIds[2 - this.currentPlayer]), 0, 2500, smallFont, '\uc351');
                  } else if(this.gameMode == 3) {
                     this.showMessage(ResourceLoader.getString(buttonMessageIds[4 - this.currentPlayer]), 0, 2500, smallFont, '\uc351');
                  }
               } else {
                  this.showMessage(ResourceLoader.getString(80), -1, 2500, smallFont, '\uc351');
               }
            } else {
               this.showMessage(ResourceLoader.getString(90), -1, 2500, smallFont, '\uc351');
            }
         }

         // From 120 frames on, the two-line help message is drawn.
         if(this.endTimer >= 120) {
            this.helpShown = ON;
         }
      }

   }
}
