/*
 * Draws one frame of a staggered isometric tile map and advances the per-frame state that the
 * drawing depends on, so paintScene has to run once per frame for that state to move on. Each call
 * steps the timers and the bonus actor's flight, then either eases the camera toward a target cell
 * or lets screen shake die out. It then walks the visible cells twice, once for ground and once
 * for objects, actors and markers, and finishes with text overlays, a three-step flash and the
 * tile animations. Map cells live in tileLayers; board cells in tileFlags are offset by
 * originX/originY; tileOffsets, frameLengths and frameHeights map a tile index to its strip in
 * images.
 */
package SoldaLin;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AnimatedSprite;
import unnamed.AnimatedSprite2;
import unnamed.AudioSettings;
import unnamed.BitmapFont;
import unnamed.GameMenu;
import unnamed.Messages;
import unnamed.ScrollableText;

public class JAgamecanvas extends GameCanvas implements Runnable {
   /**
    * Screen size in pixels; it sets the clip, the overlay positions, the width of colorBuffer and
    * the number of cells drawn per row.
    */
   private static int screenWidth = 240;
   private static int screenHeight = 260;
   public Thread gameThread;
   public JAgamecanvas$1 task;
   public static boolean soundOff = false;
   public static AudioSettings soundManager = null;
   public static final Random random = new Random();
   /**
    * flagOn and flagOff serve as byte-valued true and false for most of the on/off fields here,
    * which are compared against them rather than against literals.
    */
   public static byte flagOn = 1;
   public byte selectedIndex = -1;
   public static byte flagOff = 0;
   public static int cellWidth2 = 40;
   public static int cellHeight3 = 20;
   public int tileDepth = JAgamecanvas.tileHeight - JAgamecanvas.cellHeight3;
   public static byte inputMode;
   public static int score;
   private static String dataPath;
   private static String resourcePath;
   public static BitmapFont font2;
   public int centerY = viewHeight / 2;
   public byte animating = JAgamecanvas.flagOff;
   public int tickCount = 0;
   public byte playerIndex = 0;
   /**
    * Per-player movement state; the ground pass compares the current player's entry with 2 when it
    * lowers the hero's tile.
    */
   public byte[] moveState1 = new byte[2];
   /**
    * Map cell (x, y) of each player; [playerIndex] picks the hero cell for drawing, for hiding the
    * object under the hero, and as the camera target.
    */
   public int[][] bounds = new int[2][2];
   /**
    * Per-player pixel offsets in 16.16 fixed point; only the integer part (>> 16) is taken off the
    * draw position of everything except the camera-relative hero and the bonus actor.
    */
   public int[][] anchors = new int[2][2];
   public int[] lastCursorPos = new int[2];
   public byte bonusDirection = 0;
   public int currentTile;
   public boolean entryEffectDone = false;
   public int animFrame3 = 0;
   public int animFrame4 = 0;
   /**
    * Height in pixels of each ground tile, indexed by the tile's offset within the current tile
    * set (tile - tileOffsets[currentTile]); it lifts the hero and the bonus actor and places the
    * flag icon.
    */
   private static int[] tileElevations;
   public int heroElevation = 0;
   private byte blockedFlag = JAgamecanvas.flagOff;
   public byte modeFlag = 0;
   public Image backImage = null;
   public static Image[] images;
   public byte actionPressed = JAgamecanvas.flagOff;
   public byte aimY = JAgamecanvas.flagOff;
   public byte reloadFlag;
   public int steps;
   public byte[] levelData = null;
   public int[] cursorPos = new int[2];
   private long lastTime = -1L;
   /**
    * One row per bonus kind: [0] frame count of its sheet, [1],[2] anchor, [3] starting vertical
    * offset, [4] movement style (3 means bobbing), [5] approach direction, [6] linger time, [7]
    * index into speedTable.
    */
   private static final byte[][] bonusTable;
   private static final int[][][] actionTable;
   /**
    * Per-frame x, y and transform for the large explosion sprite; row 0 is used while it flies in,
    * row frame-6 once it reaches step 2 past frame 6.
    */
   private static int[][] explosionOffsets;
   private byte blockedFlag2 = JAgamecanvas.flagOff;
   private AnimatedSprite actor = null;
   private int bonusTimer;
   private byte actionStep = 0;
   private int bonusSpeed = 0;
   /**
    * Cell the bonus actor is moving toward; -1, -1 when no actor is active. It starts five cells
    * from the cursor and ends on the cursor.
    */
   private int[] bonusTarget = {-1, -1};
   /**
    * Sub-cell offset of the bonus actor in 16.16 fixed point; arrival needs the integer parts of
    * both axes to be zero.
    */
   private int[] bonusVelocity = {0, 0};
   private byte bonusDir2 = 0;
   private byte status2 = 0;
   public static String currentText;
   private static AnimatedSprite cursorSprite;
   private static ScrollableText dialog;
   public byte commandCode = -1;
   public int moveCount = 0;
   /**
    * Code of the text currently shown; 50002 keeps the explosion message from being shown again
    * while it is already up.
    */
   private int stateCode = 50001;
   private boolean detected = false;
   /**
    * Board flags indexed from the board origin, so map cell (x, y) reads tileFlags[x - originX][y
    * - originY]; every access is guarded to lie inside boardWidth by boardHeight.
    */
   public byte[][] tileFlags;
   /**
    * Map tiles as tileLayers[layer][x][y]: layer 0 is ground and layer 1 holds objects. -1 means
    * empty, other negative bytes hold indices 128 to 255, and some negative ranges in layer 1 act
    * as effect counters.
    */
   public byte[][][] tileLayers;
   public int mapWidth;
   public int height;
   public int baseY;
   public int[][] animFrames;
   public int[][] animMin;
   public int[][] animTable;
   public int boardWidth;
   public int originX;
   public int boardHeight;
   public int originY;
   public int effectDuration = 0;
   private byte heroState = 4;
   private static final int[] speedTable;
   private static AnimatedSprite hero;
   private byte dir = 1;
   private int idleTicks = 0;
   private int hintTicks = 0;
   public static byte endFlag;
   public Vector enemies = new Vector<>();
   private byte muted = JAgamecanvas.flagOff;
   private byte bonusKind = 0;
   public boolean effectVisible = false;
   /**
    * Rows bounding the scan reveal: while lastTime is set they move apart by one row every second
    * frame, and flagged tiles are drawn only strictly between them.
    */
   private int scanLowerRow = -1;
   private int scanUpperRow = -1;
   public int activeCount;
   public int camY;
   public int camOffsetX;
   public int camOffsetY;
   public int shakeX = 0;
   public int shakeY = 0;
   /**
    * Cells per drawn row, in 16.16 fixed point; with 240 and 40, (240 << 16) / 40 = 393216 and /
    * 65535 gives 6, plus 3 for partial cells at both edges, so 9.
    */
   public int drawColumns = (JAgamecanvas.screenWidth << 16) / JAgamecanvas.cellWidth2 / 65535 + 3;
   public int drawRows = (JAgamecanvas.screenHeight << 16) / JAgamecanvas.tileHeight * 2 / 65535;
   public int halfWidth = JAgamecanvas.cellWidth2 / 2;
   public int cellStepY = JAgamecanvas.cellHeight3 / 2;
   private static byte debugFlag;
   /**
    * dragX/dragY are the pixel remainder left after the camera scroll is split into whole cells;
    * dragBaseX/dragBaseY hold the eased scroll position while a camera move is running.
    */
   private int dragX = 0;
   private int dragY = 0;
   private int dragBaseX = 0;
   private int dragBaseY = 0;
   public byte scanTick = 0;
   /**
    * Per-step vertical offsets for the ground under a cell whose object byte counts down from
    * -100; the step is -value - 100.
    */
   private static final int[] stepOffsets;
   private byte detectLatch = JAgamecanvas.flagOff;
   public boolean paused3 = false;
   public int effectTick = 0;
   public boolean effectActive = false;
   public int entryX = 0;
   public int entryY = 0;
   public int layerCount;
   /**
    * Per tile set: frameLengths is the number of tiles, tileOffsets the first tile index,
    * frameHeights the strip height; a set's tiles sit side by side in images[set], each cellWidth2
    * wide.
    */
   public int[] frameLengths;
   public int[] tileOffsets;
   public int[] frameHeights;
   /**
    * One screen row of ARGB pixels; the flash draws it on every row instead of keeping a
    * full-screen buffer.
    */
   public int[] colorBuffer = new int[JAgamecanvas.screenWidth];
   /**
    * Flash sequence: 0 and 2 blend colorBuffer over the screen, 1 fills it solid; -1 means no
    * flash. Each step lasts one frame.
    */
   public byte explosionState = -1;
   public Image effectSheet = null;
   public Image arrowImage2 = null;
   public Image iconSheet = null;
   public boolean gameOver = false;

   // Draws the isometric map in two passes (ground layer, then object layer with actors and effects),
   // followed by the overlays, the explosion flash and the tile animations.
   private void paintScene(Graphics gs) {
      // update() runs before the null check, so game state still advances on frames where the map
      // is not yet loaded and nothing is drawn.
      this.gameOver = false;
      this.update();
      if (this.tileFlags == null || this.tileLayers == null || images == null) {
         return;
      }

      // lastTime != -1 marks a running scan; after 4000 ms the scan ends, the detection flag and
      // both scan images are dropped, and sound 5 plays when GameMenu.vibrateOn is 1 and
      // GameMenu.soundOn is 0.
      if (this.lastTime != -1L) {
         if (System.currentTimeMillis() - this.lastTime >= 4000L) {
            if (GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0) {
               soundManager.play(5);
            }

            this.lastTime = -1L;
            this.detected = false;
            this.arrowImage2 = null;
            this.iconSheet = null;
         }

         // Widening on even ticks only halves the speed; for example, a board eight rows tall
         // opens fully in about sixteen frames.
         ++this.scanTick;
         if (this.scanTick % 2 == 0) {
            if (this.scanUpperRow >= this.originY) {
               --this.scanUpperRow;
            }

            if (this.scanLowerRow < this.originY + this.boardHeight) {
               ++this.scanLowerRow;
            }
         }
      }

      if (this.blockedFlag2 == flagOn) {
         // A null actor means the bonus has just been triggered: its sheet is loaded and its
         // flight set up once, and later frames only move it.
         if (this.actor == null) {
            Image image = Messages.loadImage(resourcePath + "bonus" + this.bonusKind + ".png");
            // The frame width is the sheet width divided by the kind's frame count; the frame
            // height is the whole sheet height.
            this.actor = new AnimatedSprite(image, image.getWidth() / bonusTable[this.bonusKind][0], image.getHeight());
            this.actor.setAnchor(bonusTable[this.bonusKind][1], bonusTable[this.bonusKind][2]);
            this.actor.setSequence(actionTable[this.bonusKind][0]);
            this.bonusTarget[0] = this.cursorPos[0];
            this.bonusTarget[1] = this.cursorPos[1];
            this.bonusDirection = bonusTable[this.bonusKind][5];
            // Direction 1 starts five cells lower in y, 2 five higher, 0 five lower in x and 3
            // five higher, so the actor flies into the cursor cell along one map axis.
            if (this.bonusDirection == 1) {
               this.bonusTarget[1] -= 5;
            } else if (this.bonusDirection == 2) {
               this.bonusTarget[1] += 5;
            } else if (this.bonusDirection == 0) {
               this.bonusTarget[0] -= 5;
            } else if (this.bonusDirection == 3) {
               this.bonusTarget[0] += 5;
            }

            // The enemy list is reset to hold only the cursor cell while the bonus plays.
            this.enemies.removeAllElements();
            this.enemies.addElement(new int[] { this.cursorPos[0], this.cursorPos[1] });
            this.idleTicks = 0;
            this.lastCursorPos[0] = this.lastCursorPos[1] = -1;
            this.bonusTimer = bonusTable[this.bonusKind][6];
            this.actionStep = 0;
            this.bonusDir2 = bonusTable[this.bonusKind][3];
            this.bonusVelocity[0] = this.bonusVelocity[1] = 0;
            this.bonusSpeed = speedTable[bonusTable[this.bonusKind][7]];
         }

         // Movement style 3 makes bonusDir2 swing between 4 and -4 one step per frame, with
         // status2 holding the swing direction: 0 counts up to 4, 1 counts down to -4.
         if (bonusTable[this.bonusKind][4] == 3) {
            if (this.status2 == 0) {
               ++this.bonusDir2;
               if (this.bonusDir2 >= 4) {
                  this.status2 = 1;
               }
            } else if (this.status2 == 1) {
               --this.bonusDir2;
               if (this.bonusDir2 <= -4) {
                  this.status2 = 0;
               }
            }
         }

         // moveActor steps bonusTarget and bonusVelocity toward the cursor; element 1 of its
         // result becomes the new vertical offset.
         this.bonusDir2 = (byte) this.moveActor(this.bonusTarget, this.bonusVelocity, this.status2, this.bonusDir2, this.bonusSpeed)[1];
         // Arrival needs the target cell to equal the cursor and no whole-pixel offset left on
         // either axis.
         if (this.bonusTarget[0] == this.cursorPos[0] && this.bonusTarget[1] == this.cursorPos[1] && this.bonusVelocity[0] >> 16 == 0 && this.bonusVelocity[1] >> 16 == 0) {
            // actionStep 1 means the arrival action has started, so it is set up only once.
            if (this.actionStep != 1) {
               // Kind 1 first plays its fly-in sequence to the last frame, then swaps to a
               // seven-frame explosion sheet, starts the flash by setting explosionState to 0 and
               // shows text 136.
               if (this.bonusKind == 1) {
                  if (this.actor.frame == this.actor.frameCount() - 1) {
                     if (GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0) {
                        soundManager.play(0);
                     }

                     Image image = Messages.loadImage(resourcePath + "explo_l.png");
                     this.actor.setImage(image, image.getWidth() / 7, image.getHeight());
                     this.actor.setAnchor(25, 28);
                     this.bonusDir2 = 0;
                     this.actor.setSequence(actionTable[this.bonusKind][1]);
                     this.actionStep = 1;
                     this.explosionState = 0;
                     if (currentText == null || currentText != null && this.stateCode != 50002) {
                        this.showText(Messages.getText(136), -4, 2, font2, 50002);
                     }
                  }
               } else {
                  this.actor.setSequence(actionTable[this.bonusKind][1]);
                  this.actionStep = 1;
               }
            }

            // The actor lingers for bonusTable[kind][6] + 1 frames after arriving and is removed
            // only when its animation is back on frame 0. Nulling it makes the next trigger load
            // the sheet again.
            if (this.bonusTimer < 0 && this.actor.frame == 0) {
               this.blockedFlag2 = flagOff;
               this.bonusTarget[0] = this.bonusTarget[1] = -1;
               this.bonusVelocity[0] = 0;
               this.markTile(this.cursorPos[0], this.cursorPos[1]);
               this.actor = null;
            } else {
               --this.bonusTimer;
            }
         }
      }

      // animFrame3 counts 0..12 and animFrame4 moves every 13 frames through 0..3; animFrame3 > 6
      // is used below as a two-frame blink.
      ++this.animFrame3;
      if (this.animFrame3 > 12) {
         ++this.animFrame4;
         this.animFrame3 = 0;
      }

      if (this.animFrame4 > 3) {
         this.animFrame4 = 0;
      }

      // The tile arrays are rebuilt once, after which levelData is dropped.
      if (this.reloadFlag == flagOn) {
         this.loadTiles();
         this.levelData = null;
         this.reloadFlag = flagOff;
      }

      // Camera moves and shake decay run only while no dialog is open.
      if (dialog == null) {
         if (debugFlag != 0) {
            // Scroll the camera towards the player (1) or the cursor (2).
            int cellX = 0;
            int cellY = 0;
            this.shakeY = 0;
            this.shakeX = 0;
            if (debugFlag == 1) {
               cellX = this.bounds[this.playerIndex][0];
               cellY = this.bounds[this.playerIndex][1];
            } else if (debugFlag == 2) {
               cellX = this.cursorPos[0];
               cellY = this.cursorPos[1];
            }

            // halfCols and halfRows give, in 16.16 fixed point, half the screen width in columns
            // and the distance to centerY in rows; taking them off the target cell gives the
            // top-left cell that keeps the target centred.
            int halfCols = (screenWidth << 16) / 2 / cellWidth2;
            int halfRows = (this.centerY << 16) / cellHeight3;
            int colShift = Messages.fixedToInt(halfCols);
            int rowShift = Messages.fixedToInt(halfRows);
            int col = cellX - rowShift - colShift;
            int row = cellY - rowShift + colShift;
            // Isometric projection of that top-left cell: x moves halfWidth per column step and
            // against row steps, y moves cellStepY per step of either.
            int targetMoveXPos = this.baseY - row * this.halfWidth + col * this.halfWidth;
            int targetMoveYPos = row * this.cellStepY + col * this.cellStepY;
            // Easing: each frame the camera moves a quarter (cursor) or half (player) of the
            // remaining distance plus one pixel, then is clamped. For example, 100 pixels to go
            // with debugFlag 2 gives 26, then 18 + 1 = 19.
            if (this.dragBaseX != targetMoveXPos) {
               int moved = targetMoveXPos - this.dragBaseX;
               if (debugFlag == 2) {
                  moved /= 4;
               } else if (debugFlag == 1) {
                  moved /= 2;
               }

               // The extra pixel added by ++/-- keeps the camera moving once the divided distance
               // rounds to zero, so it always reaches the target and the move can finish.
               if (targetMoveXPos > this.dragBaseX) {
                  this.dragBaseX += ++moved;
                  if (this.dragBaseX > targetMoveXPos) {
                     this.dragBaseX = targetMoveXPos;
                  }
               } else {
                  this.dragBaseX += --moved;
                  if (this.dragBaseX < targetMoveXPos) {
                     this.dragBaseX = targetMoveXPos;
                  }
               }
            }

            if (this.dragBaseY != targetMoveYPos) {
               int moved = targetMoveYPos - this.dragBaseY;
               if (debugFlag == 2) {
                  moved /= 4;
               } else if (debugFlag == 1) {
                  moved /= 2;
               }

               if (targetMoveYPos > this.dragBaseY) {
                  this.dragBaseY += ++moved;
                  if (this.dragBaseY > targetMoveYPos) {
                     this.dragBaseY = targetMoveYPos;
                  }
               } else {
                  this.dragBaseY += --moved;
                  if (this.dragBaseY < targetMoveYPos) {
                     this.dragBaseY = targetMoveYPos;
                  }
               }
            }

            // Convert the pixel scroll back to the top-left cell and the remaining pixel offset (16.16 fixed point).
            int scrollX = this.dragBaseX - this.baseY << 16;
            int scrollY = this.dragBaseY << 16;
            this.activeCount = Messages.fixedToInt((scrollY + scrollX / 2) / cellHeight3);
            this.camY = Messages.fixedToInt((scrollY - scrollX / 2) / cellHeight3);
            // dragX/dragY are the pixels left over once the whole-cell position of activeCount and
            // camY is taken off, so scrolling stays smooth between cells.
            this.dragX = ((this.dragBaseX << 16) - ((this.baseY << 16) - (this.camY << 16) * this.halfWidth + (this.activeCount << 16) * this.halfWidth)) / 65535;
            this.dragY = ((this.dragBaseY << 16) - ((this.camY << 16) * this.cellStepY + (this.activeCount << 16) * this.cellStepY)) / 65535;
            // The move ends only when both axes have reached the target; debugFlag 0 then lets
            // shake decay run again.
            if (this.dragBaseX == targetMoveXPos && this.dragBaseY == targetMoveYPos) {
               debugFlag = 0;
               this.dragBaseY = 0;
               this.dragBaseX = 0;
               this.dragX = 0;
               this.dragY = 0;
            }
         } else {
            int half;
            // Shake falls toward zero by a third of its size plus one pixel per frame, clamped at
            // zero. For example, 9 goes 9, 5, 3, 1, 0.
            if (this.shakeX != 0) {
               half = (0 - this.shakeX) / 3;
               if (0 > this.shakeX) {
                  this.shakeX += ++half;
                  if (this.shakeX > 0) {
                     this.shakeX = 0;
                  }
               } else {
                  this.shakeX += --half;
                  if (this.shakeX < 0) {
                     this.shakeX = 0;
                  }
               }
            }

            if (this.shakeY != 0) {
               half = (0 - this.shakeY) / 3;
               if (0 > this.shakeY) {
                  this.shakeY += ++half;
                  if (this.shakeY > 0) {
                     this.shakeY = 0;
                  }
               } else {
                  this.shakeY += --half;
                  if (this.shakeY < 0) {
                     this.shakeY = 0;
                  }
               }
            }
         }
      }

      // Drawing starts two cells and one row before the camera cell, and about one and a half cell
      // heights above the screen (-30 for a 20-pixel cell), so edge tiles that are partly visible
      // are still drawn.
      int xStart = this.activeCount - 2;
      int yStart = this.camY - 1;
      int startX = -this.halfWidth;
      int startY = -(cellHeight3 + this.cellStepY);
      int rowsToDraw = this.drawRows + 8;
      int bonusDrawX = -1;
      int bonusDrawY = -1;
      int entryDrawX = -1;
      int entryDrawY = -1;
      // Every world draw position gets shake, the camera offset and the drag remainder; the ground
      // and objects also lose the current player's anchor offset.
      int scrollOffsetX = this.shakeX - this.camOffsetX - this.dragX;
      int scrollOffsetY = this.shakeY - this.camOffsetY - this.dragY;
      int drawOffsetX = scrollOffsetX - (this.anchors[this.playerIndex][0] >> 16);
      int drawOffsetY = scrollOffsetY - (this.anchors[this.playerIndex][1] >> 16);
      gs.setClip(0, 0, screenWidth, screenHeight);

      // First pass: ground layer.
      int rowTileX = xStart;
      int rowTileY = yStart;
      int rowY = startY;
      byte highlight = flagOff;
      int rowsLeft = rowsToDraw;
      int rowCount = 0;
      // Each screen row walks one diagonal of the map (x up, y down). Odd rows are shifted left by
      // half a cell and then move the start x on, even rows move the start y on, which together
      // form the staggered diamond layout.
      while (--rowsLeft >= 0) {
         int tileX = rowTileX;
         int tileY = rowTileY;
         int pixelX = startX;
         if ((rowCount & 1) == 1) {
            pixelX -= this.halfWidth;
         }

         int colsLeft = this.drawColumns;
         for (; --colsLeft >= 0 && tileX < this.mapWidth && tileY >= 0; ++tileX, --tileY) {
            // Cells outside the map are skipped, but pixelX still moves on so the columns stay
            // aligned.
            if (tileY < this.height && tileX >= 0) {
               groundTile: {
                  int tile;
                  if ((tile = this.tileLayers[0][tileX][tileY]) != -1) {
                     // Bytes from -2 to -99 are tile indices 254 down to 157 stored as signed
                     // values; -100 and below are step counters, not tiles.
                     if (tile < -1 && tile > -100) {
                        tile += 256;
                     }

                     // Find the tile set that holds this tile index.
                     int layer = this.layerCount;
                     int firstTile;
                     do {
                        // When no tile set holds the index, the labelled break skips only the
                        // ground drawing; the highlight check below still runs.
                        if (--layer < 0) {
                           break groundTile;
                        }

                        firstTile = this.tileOffsets[layer];
                     } while (tile < firstTile || tile >= firstTile + this.frameLengths[layer]);

                     int lift;
                     // Tiles taller than a cell are raised by the extra height so their bottoms
                     // line up. For example, a 40-pixel strip over a 20-pixel cell is lifted 20
                     // pixels.
                     if ((lift = this.frameHeights[layer] - cellHeight3) < 0) {
                        lift = 0;
                     }

                     int heroX = this.bounds[this.playerIndex][0];
                     int heroY = this.bounds[this.playerIndex][1];
                     // With bonus kind 2, a hero standing on tile offset 11 of the current set
                     // sinks the tile two more pixels.
                     if (this.bonusKind == 2 && tileX == heroX && tileY == heroY && ((AnimatedSprite2) hero).visible && tile - this.tileOffsets[this.currentTile] == 11) {
                        lift -= 2;
                        if (this.moveState1[this.playerIndex] == 2 && ((this.dir == 1 || this.dir == 2) && tileY == heroY && (tileX == heroX - 1 || tileX == heroX + 1) || (this.dir == 0 || this.dir == 3) && tileX == heroX && (tileY == heroY - 1 || tileY == heroY + 1))) {
                           lift -= 2;
                        }
                     } else if (this.bonusKind == 2 && this.tileLayers[1][tileX][tileY] <= -100) {
                        int step = -this.tileLayers[1][tileX][tileY] - 100;
                        lift += stepOffsets[step];
                        if (step + 1 == stepOffsets.length) {
                           this.tileLayers[1][tileX][tileY] = -1;
                        } else {
                           --this.tileLayers[1][tileX][tileY];
                        }
                     }

                     // A ground tile is swapped for a highlight frame when it is the cursor cell
                     // with no bonus active, or when, inside the board, it is within distance 1 of
                     // the cursor while muted is on, or at exactly distance 1 with flag bits 128,
                     // 32 and 64 clear while detectLatch is on. None of this applies while
                     // blockedFlag is on.
                     if ((highlight = (this.cursorPos[0] == tileX && this.cursorPos[1] == tileY && this.blockedFlag2 == flagOff
                           || this.muted == flagOn && tileX - this.originX >= 0 && tileY - this.originY >= 0 && tileX - this.originX < this.boardWidth && tileY - this.originY < this.boardHeight
                           && Messages.sqrt((tileX - this.cursorPos[0]) * (tileX - this.cursorPos[0]) + (tileY - this.cursorPos[1]) * (tileY - this.cursorPos[1])) <= 1
                           || this.detectLatch == flagOn && tileX - this.originX >= 0 && tileY - this.originY >= 0 && tileX - this.originX < this.boardWidth && tileY - this.originY < this.boardHeight
                           && !hasFlag(this.tileFlags[tileX - this.originX][tileY - this.originY], 128)
                           && !hasFlag(this.tileFlags[tileX - this.originX][tileY - this.originY], 32)
                           && !hasFlag(this.tileFlags[tileX - this.originX][tileY - this.originY], 64)
                           && Messages.sqrt((tileX - this.cursorPos[0]) * (tileX - this.cursorPos[0]) + (tileY - this.cursorPos[1]) * (tileY - this.cursorPos[1])) == 1)
                           && this.blockedFlag == flagOff ? flagOn : flagOff) == flagOff) {
                        gs.drawRegion(images[layer], (tile - firstTile) * cellWidth2, 0, cellWidth2, this.frameHeights[layer], 0, pixelX + drawOffsetX, rowY - lift + drawOffsetY, 0);
                     }
                  }
               }

               // The highlight uses frame 9 or 10 of the current tile set, 9 while animating is
               // on, and is lifted by that set's extra height.
               if (highlight == flagOn) {
                  int frame;
                  if (this.animating == flagOn) {
                     frame = 9;
                  } else {
                     frame = 10;
                  }

                  gs.drawRegion(images[this.currentTile], cellWidth2 * frame, 0, cellWidth2, this.frameHeights[this.currentTile], 0, pixelX + drawOffsetX, rowY - (this.frameHeights[this.currentTile] - cellHeight3) + drawOffsetY, 0);
               }
            }

            pixelX += cellWidth2;
         }

         rowY += this.cellStepY;
         if ((rowCount & 1) == 1) {
            ++rowTileX;
         } else {
            ++rowTileY;
         }

         ++rowCount;
      }

      // Second pass: object layer, hero, bonus actor and effects.
      rowTileX = xStart;
      rowTileY = yStart;
      rowY = startY;
      // The object pass covers six more rows than the ground pass, so sprites lifted by their
      // height from rows below still reach into view.
      rowsToDraw += 6;
      rowsLeft = rowsToDraw;
      rowCount = 0;
      while (--rowsLeft >= 0) {
         int tileX = rowTileX;
         int tileY = rowTileY;
         int pixelX = startX;
         if ((rowCount & 1) == 1) {
            pixelX -= this.halfWidth;
         }

         int colsLeft = this.drawColumns;
         for (; --colsLeft >= 0 && tileX < this.mapWidth && tileY >= 0; ++tileX, --tileY) {
            if (tileY < this.height && tileX >= 0) {
               // The cursor is drawn behind the object on its cell here and again in front of it
               // below, with a different last argument. That needs no hero state 1, no ground tile
               // of offset 8, no dialog, a cursor sprite and no active bonus.
               if (this.heroState != 1 && this.tileLayers[0][tileX][tileY] != 8 + this.tileOffsets[this.currentTile] && dialog == null && this.cursorPos[0] == tileX
                     && this.cursorPos[1] == tileY && cursorSprite != null && this.blockedFlag2 == flagOff) {
                  this.drawCursor(gs, pixelX + drawOffsetX, rowY + drawOffsetY + 3, (byte) 2);
               }

               int tile;
               objectTile: {
                  if ((tile = this.tileLayers[1][tileX][tileY]) != -1) {
                     // Any negative byte other than -1 is read as an index from 128 up; unlike the
                     // ground pass there is no lower bound here.
                     if (tile < -1) {
                        tile += 256;
                     }

                     int layer = this.layerCount;
                     int firstTile;
                     do {
                        if (--layer < 0) {
                           break objectTile;
                        }

                        firstTile = this.tileOffsets[layer];
                     } while (tile < firstTile || tile >= firstTile + this.frameLengths[layer]);

                     int lift;
                     if ((lift = this.frameHeights[layer] - cellHeight3) < 0) {
                        lift = 0;
                     }

                     // While the bonus is active, the object on its target cell inside the board
                     // is left out so the actor replaces it. Otherwise the object under the
                     // visible hero is hidden, and the one under the cursor is raised 3 pixels.
                     if (this.blockedFlag2 == flagOn) {
                        if (tileX == this.bonusTarget[0] && tileY == this.bonusTarget[1] && tileX >= this.originX && tileX < this.boardWidth + this.originX
                              && tileY >= this.originY && tileY < this.originY + this.boardHeight) {
                           break objectTile;
                        }
                     } else {
                        if (tileX == this.bounds[this.playerIndex][0] && tileY == this.bounds[this.playerIndex][1] && ((AnimatedSprite2) hero).visible) {
                           break objectTile;
                        }

                        if (tileX == this.cursorPos[0] && tileY == this.cursorPos[1]) {
                           lift += 3;
                        }
                     }

                     gs.drawRegion(images[layer], (tile - firstTile) * cellWidth2, 0, cellWidth2, this.frameHeights[layer], 0, pixelX + drawOffsetX, rowY - lift + drawOffsetY, 0);
                  }
               }

               if (tileX == this.bounds[this.playerIndex][0] && tileY == this.bounds[this.playerIndex][1] && ((AnimatedSprite2) hero).visible) {
                  // The hero is lifted by its ground tile's height when that tile belongs to the
                  // current set, else by 0; heroElevation is kept in a field so other code can
                  // read it.
                  if ((tile = this.tileLayers[0][tileX][tileY]) >= this.tileOffsets[this.currentTile] && tile < this.tileOffsets[this.currentTile] + this.frameLengths[this.currentTile]) {
                     this.heroElevation = tileElevations[tile - this.tileOffsets[this.currentTile]];
                  } else {
                     this.heroElevation = 0;
                  }

                  if (this.bonusKind == 2 && tileX == this.bounds[this.playerIndex][0] && tileY == this.bounds[this.playerIndex][1] && tile - this.tileOffsets[this.currentTile] == 11) {
                     this.heroElevation -= 2;
                  }

                  int heroDrawX;
                  int heroDrawY;
                  // In hero state 0 the hero is placed from the camera and shake alone, without
                  // the player anchor offset that other states include.
                  if (this.heroState == 0) {
                     heroDrawX = pixelX - this.camOffsetX - this.dragX + this.shakeX;
                     heroDrawY = rowY - this.camOffsetY - this.dragY + this.shakeY;
                  } else {
                     heroDrawX = pixelX + drawOffsetX;
                     heroDrawY = rowY + drawOffsetY;
                  }

                  this.drawHero(gs, heroDrawX, heroDrawY - this.heroElevation);
               }

               // Flag-16 tiles inside the scan band are marked while paused3 or detected is on.
               // The scan draws the two-frame iconSheet icon; paused3, or a missing icon sheet,
               // uses frames 14 and 15 of the current tile set.
               if ((this.paused3 || this.detected) && tileX >= this.originX && tileY >= this.originY && tileX - this.originX < this.tileFlags.length
                     && tileY - this.originY < this.tileFlags[0].length && hasFlag(this.tileFlags[tileX - this.originX][tileY - this.originY], 16) && tileY > this.scanUpperRow
                     && tileY < this.scanLowerRow) {
                  if (!this.paused3 && this.iconSheet != null) {
                     int frame = 0;
                     if (this.animFrame3 > 6) {
                        ++frame;
                     }

                     gs.drawRegion(this.iconSheet, 18 * frame, 0, 18, 19, 0, pixelX + drawOffsetX + 11,
                           rowY + drawOffsetY - tileElevations[this.tileLayers[0][tileX][tileY] - this.tileOffsets[this.currentTile]] - 2, 0);
                  } else {
                     int frame = 14;
                     if (this.animFrame3 > 6) {
                        ++frame;
                     }

                     gs.drawRegion(images[this.currentTile], cellWidth2 * frame, 0, cellWidth2, this.frameHeights[this.currentTile], 0, pixelX + drawOffsetX,
                           rowY + drawOffsetY - (this.frameHeights[this.currentTile] - cellHeight3), 0);
                  }
               }

               // When paused3 is on, reaching the entry cell makes the hero visible in state 3
               // with action 6 and records where the entry effect is drawn after this row.
               if (this.paused3 && this.entryX == tileX && this.entryY == tileY) {
                  entryDrawX = pixelX + drawOffsetX;
                  entryDrawY = rowY + drawOffsetY;
                  this.heroState = 3;
                  ((AnimatedSprite2) hero).visible = true;
                  this.setHeroAction(6, this.dir);
               }

               // Here tile still holds the ground tile read above when the hero is on this cell,
               // else the object byte; it picks the elevation only when it falls in the current
               // tile set.
               if (this.blockedFlag2 == flagOn && tileX == this.bonusTarget[0] && tileY == this.bonusTarget[1]) {
                  int elevation = 0;
                  if (tile >= this.tileOffsets[this.currentTile] && tile < this.tileOffsets[this.currentTile] + this.frameLengths[this.currentTile]) {
                     elevation = tileElevations[tile - this.tileOffsets[this.currentTile]];
                  }

                  // The actor is placed at the cell centre plus its whole-pixel flight offset, and
                  // is raised by bonusDir2 so positive values lift it.
                  bonusDrawX = pixelX - this.camOffsetX - this.dragX + this.shakeX + this.halfWidth + (this.bonusVelocity[0] >> 16);
                  bonusDrawY = rowY - this.camOffsetY - this.dragY + elevation + this.shakeY + this.cellStepY + (this.bonusVelocity[1] >> 16) - this.bonusDir2;
               }

               // Object bytes from -2 to -5 are effect frames 0 to 3 (-value - 2), drawn from a
               // 40x86 strip; each frame the byte counts down one, and once past -5 the effect
               // stops drawing.
               if (this.effectActive && this.tileLayers[1][tileX][tileY] < -1 && this.tileLayers[1][tileX][tileY] >= -5 && this.effectVisible) {
                  int frame = -this.tileLayers[1][tileX][tileY] - 2;
                  gs.drawRegion(this.effectSheet, 40 * frame, 0, 40, 86, 0, pixelX + drawOffsetX, rowY + drawOffsetY - (86 - cellHeight3), 0);
                  --this.tileLayers[1][tileX][tileY];
               }

               // Effect counters that have run past the strip are cleared to -1 only once
               // effectTick reaches effectDuration.
               if (this.effectTick >= this.effectDuration && this.tileLayers[1][tileX][tileY] < -5) {
                  this.tileLayers[1][tileX][tileY] = -1;
               }

               // The scan edges get markers only for columns inside the board: arrowImage2 on the
               // upper row, and iconSheet's first 42x21 region rotated 180 degrees (Sprite
               // transform 3) on the lower row.
               boolean scanColumn = this.commandCode == 0 && this.detected && tileX >= this.originX && tileX < this.originX + this.boardWidth;
               if (scanColumn && this.scanUpperRow >= this.originY && tileY == this.scanUpperRow) {
                  gs.drawImage(this.arrowImage2, pixelX + drawOffsetX - 1, rowY + drawOffsetY - 5, 0);
               } else if (scanColumn && this.scanLowerRow < this.originY + this.boardHeight && tileY == this.scanLowerRow) {
                  gs.drawRegion(this.iconSheet, 0, 0, 42, 21, 3, pixelX + drawOffsetX - 1, rowY + drawOffsetY - 5, 0);
               }

               if (this.heroState != 1 && this.tileLayers[0][tileX][tileY] != 8 + this.tileOffsets[this.currentTile] && dialog == null && this.cursorPos[0] == tileX
                     && this.cursorPos[1] == tileY && cursorSprite != null && this.blockedFlag2 == flagOff) {
                  this.drawCursor(gs, pixelX + drawOffsetX, rowY + drawOffsetY + 3, (byte) 1);
               }
            }

            pixelX += cellWidth2;
         }

         // The bonus actor is drawn after its whole row, so objects on later rows cover it as
         // depth requires; the positions are reset so it is drawn only once per frame.
         if (bonusDrawX != -1 && bonusDrawY != -1) {
            this.actor.setPosition(bonusDrawX, bonusDrawY);
            // Kind 1 is shifted by explosionOffsets row 0 while flying in, and by the row for its
            // frame at step 2; kind 3 at step 2 restarts its second sequence from the last frame
            // instead of advancing.
            if (this.bonusKind == 1 && this.actionStep == 0) {
               this.actor.moveTo(this.actor.x + explosionOffsets[0][0], this.actor.y + explosionOffsets[0][1]);
            } else {
               int frameIndex;
               if (this.bonusKind == 1 && this.actionStep == 2 && (frameIndex = this.actor.frame - 6) >= 0) {
                  this.actor.moveTo(this.actor.x + explosionOffsets[frameIndex][0], this.actor.y + explosionOffsets[frameIndex][1] - 5);
                  this.actor.transform = explosionOffsets[frameIndex][2];
               }
            }

            this.actor.paint(gs);
            if (this.bonusKind == 3 && this.actionStep == 2 && this.actor.frame == this.actor.frameCount() - 1) {
               this.actor.setSequence(actionTable[3][1]);
            } else {
               this.actor.nextFrame();
            }

            bonusDrawY = -1;
            bonusDrawX = -1;
         }

         if (entryDrawX != -1 && entryDrawY != -1) {
            // The entry effect is drawn every frame until drawEntryEffect reports it finished.
            if (!this.entryEffectDone) {
               this.entryEffectDone = this.drawEntryEffect(gs, entryDrawX, entryDrawY);
            }

            entryDrawY = -1;
            entryDrawX = -1;
         }

         rowY += this.cellStepY;
         if ((rowCount & 1) == 1) {
            ++rowTileX;
         } else {
            ++rowTileY;
         }

         ++rowCount;
      }

      if (this.commandCode != 0 && endFlag == flagOn) {
         this.drawEndOverlay(gs);
      }

      // The key hint image is centred under the cursor sprite and drawn only when modeFlag is 1;
      // the four corner labels follow inputMode, 4 2 8 6 for mode 0 and 1 3 7 9 otherwise.
      if (this.backImage != null && this.blockedFlag == flagOff && dialog == null) {
         int imageX = screenWidth - this.backImage.getWidth() >> 1;
         int imageY = this.centerY - (this.backImage.getHeight() >> 1) + (cursorSprite.frameHeight >> 1) + 1;
         if (this.modeFlag == 1) {
            imageY -= 15;
            gs.drawImage(this.backImage, imageX, imageY, 0);
            if (inputMode == 0) {
               font2.drawString(gs, "4", imageX - font2.stringWidth("4"), imageY - font2.lineHeight);
               font2.drawString(gs, "2", imageX + this.backImage.getWidth(), imageY - font2.lineHeight);
               font2.drawString(gs, "8", imageX - font2.stringWidth("8"), imageY + this.backImage.getHeight());
               font2.drawString(gs, "6", imageX + this.backImage.getWidth(), imageY + this.backImage.getHeight());
            } else {
               font2.drawString(gs, "1", imageX - font2.stringWidth("4"), imageY - font2.lineHeight);
               font2.drawString(gs, "3", imageX + this.backImage.getWidth(), imageY - font2.lineHeight);
               font2.drawString(gs, "7", imageX - font2.stringWidth("8"), imageY + this.backImage.getHeight());
               font2.drawString(gs, "9", imageX + this.backImage.getWidth(), imageY + this.backImage.getHeight());
            }
         }
      }

      // Text 88 holds two lines split at the first "|"; each line is centred at a quarter of the
      // screen height.
      if (this.actionPressed == flagOn) {
         String str = Messages.getText(88);
         String firstLine = str.substring(0, str.indexOf("|"));
         int firstHalf = font2.stringWidth(firstLine) >> 1;
         font2.drawString(gs, firstLine, (screenWidth >> 1) - firstHalf, screenHeight >> 2);
         String str2 = Messages.getText(88);
         String secondLine = str2.substring(str2.indexOf("|") + 1);
         int secondHalf = font2.stringWidth(secondLine) >> 1;
         font2.drawString(gs, secondLine, (screenWidth >> 1) - secondHalf, (screenHeight >> 2) + font2.lineHeight + 1);
      }

      // Text 29 appears once hintTicks reaches 80, and only while aimY and animating are on and
      // commandCode is not 0.
      if (this.hintTicks >= 80 && this.aimY == flagOn && this.commandCode != 0 && this.animating == flagOn) {
         String text = Messages.getText(29);
         font2.drawString(gs, text, screenWidth - font2.stringWidth(text) >> 1, screenHeight - font2.lineHeight >> 1);
      }

      // Each flash step sets a new random shake, unless paused3 is on: ±11, then ±7, then ±5
      // pixels, since nextInt() % n ranges from -(n-1) to n-1.
      if (this.explosionState == 0) {
         // colorBuffer is one row, so it is drawn screenHeight times with alpha blending to cover
         // the screen.
         for (int y = 0; y < screenHeight; ++y) {
            gs.drawRGB(this.colorBuffer, 0, screenWidth, 0, y, screenWidth, 1, true);
         }

         ++this.explosionState;
         if (!this.paused3) {
            this.shakeX = random.nextInt() % 12;
            this.shakeY = random.nextInt() % 12;
         }
      } else if (this.explosionState == 1) {
         gs.setColor(16777215);
         gs.fillRect(0, 0, screenWidth, screenHeight);
         ++this.explosionState;
         if (!this.paused3) {
            this.shakeX = random.nextInt() % 8;
            this.shakeY = random.nextInt() % 8;
         }
      } else if (this.explosionState == 2) {
         for (int y = 0; y < screenHeight; ++y) {
            gs.drawRGB(this.colorBuffer, 0, screenWidth, 0, y, screenWidth, 1, true);
         }

         this.explosionState = -1;
         if (!this.paused3) {
            this.shakeX = random.nextInt() % 6;
            this.shakeY = random.nextInt() % 6;
         }
      }

      // Advance the animated tiles: [0] animation, [1..3] layer/x/y, [4] frame, [5] pause ticks.
      for (int i = 0; i < this.animTable.length; ++i) {
         int anim = this.animTable[i][0];
         // A pause of 0 or -1 lets the frame advance; a positive pause holds it while counting
         // down. -1 loops with no break at all.
         if (this.animTable[i][5] == 0 || this.animTable[i][5] == -1) {
            ++this.animTable[i][4];
         }

         // After a full cycle, an entry with pause 0 waits animMin[anim][0] plus 0 to 19 frames at
         // frame 0. For example, 10 and a random 7 hold it 17 frames.
         if (this.animTable[i][4] == this.animFrames[anim].length) {
            this.animTable[i][4] = 0;
            if (this.animTable[i][5] == 0) {
               this.animTable[i][5] = this.animMin[anim][0] + Math.abs(random.nextInt() % 20);
            }
         } else if (this.animTable[i][5] > 0 && this.animTable[i][5] != -1) {
            --this.animTable[i][5];
         }

         // The current frame's tile index is written back into the map, so the two passes draw
         // animated tiles with no extra work.
         this.tileLayers[this.animTable[i][1]][this.animTable[i][2]][this.animTable[i][3]] = (byte) this.animFrames[anim][this.animTable[i][4]];
      }
   }
}
