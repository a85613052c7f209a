/*
 * Renders one frame of an isometric tile map game: the map, the active player, a bonus object that
 * flies in and resolves on the cursor cell, the exit and its reveal effect, and on-screen hints.
 * drawGame first calls updateState and then draws from the shared fields, so all game logic must
 * have finished before any drawing. Along the way it updates per-frame timers: the animation tick,
 * camera focus easing, shake decay, the reveal band and the bonus life cycle. Animated tile frames
 * are written into mapLayers after the map is drawn, so each change shows on the next frame.
 */
package unnamed;

import SoldaLin.JAmain;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameMidlet extends GameCanvas implements Runnable {
   private static int screenWidth = 176;
   private static int screenHeight = 208;
   public static SoundController soundManager = null;
   public static final Random random = new Random();
   /**
    * Byte flags across the class compare against flagOn and flagOff, not against literal 1 and 0.
    */
   public static byte flagOn = 1;
   public byte currentState = -1;
   public static byte flagOff = 0;
   private static Graphics bufferGraphics = null;
   public static int tileWidth = 40;
   public static int tileFullHeight = 24;
   public static int tileHeight = 20;
   /**
    * Computed when the instance is built from the static defaults, so with 24 and 20 it is 4.
    */
   public int tileOverhang = tileFullHeight - tileHeight;
   public static byte keyLayout;
   private static String resourcePath;
   public static BitmapFont font;
   public static Font systemFont;
   public int viewCenterY = viewHeight / 2;
   public byte darkTheme = flagOff;
   public byte activePlayer = 0;
   /**
    * Indexed by activePlayer; the draw loop treats shape 0 as one cell and shape 2 as three cells:
    * (c,r), (c,r+1) and (c+1,r+1).
    */
   public byte[] playerShapes = new byte[2];
   /**
    * Per player, [0] is the column and [1] the row in map cells.
    */
   public int[][] playerPositions = new int[2][2];
   /**
    * 16.16 fixed point: the draw code uses only the integer part (>>16) to shift the whole map.
    */
   public int[][] playerOffsets = new int[2][2];
   public int[] markedCell = new int[2];
   public byte bonusDirection = 0;
   public int tilesetIndex;
   public boolean exitAnimationDone = false;
   public int animTick = 0;
   public int animFrame = 0;
   /**
    * Indexed by a tile id minus the current tileset's first id, giving how many pixels to lift the
    * player or a spark on that tile.
    */
   private static int[] tileElevation;
   public int playerElevation = 0;
   private byte inputLocked = flagOff;
   public Image directionArrows = null;
   public static Image[] tilesets;
   public byte showHint = flagOff;
   public byte showWaitText = flagOff;
   public byte reloadPending;
   public int stepCount;
   public long startTime;
   public int moveCount;
   public byte[] pendingData = null;
   public int[] cursorPosition = new int[2];
   /**
    * -1 means no reveal effect is running; otherwise it holds the start time in milliseconds, and
    * the effect ends 8000 ms later.
    */
   private long effectStartTime = -1L;
   /**
    * Per bonus type, as used below: [0] frame count, [1],[2] reference pixel, [3] starting height,
    * [4] motion mode (3 bounces), [5] approach direction, [6] timer, [7] index into bonusSpeeds.
    */
   private static final byte[][] bonusInfo;
   /**
    * Per bonus type, [0] is the approach sequence and [1] the arrival sequence.
    */
   private static final int[][][] bonusFrameSequences;
   /**
    * Rows of {dx, dy, transform}, indexed by the bonus sprite frame minus 6.
    */
   private static int[][] explosionOffsets;
   private byte bonusActive = flagOff;
   private Sprite bonusSprite = null;
   private int bonusTimer;
   private byte bonusPhase = 0;
   private int bonusSpeed = 0;
   /**
    * {-1, -1} means no bonus is on the map.
    */
   private int[] bonusCell = {-1, -1};
   /**
    * 16.16 fixed-point pixel offset of the bonus within its cell.
    */
   private int[] bonusOffset = {0, 0};
   private byte bonusHeight = 0;
   private byte bonusBounceDirection = 0;
   public static String messageText;
   private static Sprite cursorSprite;
   private static Dialog activeDialog;
   public byte levelType = -1;
   /**
    * Remembers the id of the last message shown, so the bonus message 50002 is not shown again
    * while it is current.
    */
   private int messageId = 50001;
   private boolean revealEffect = false;
   /**
    * Covers only the field rectangle, so it is indexed by [col - fieldX][row - fieldY].
    */
   public byte[][] cellFlags;
   /**
    * Indexed [layer][col][row]; tile ids are stored as bytes, so larger ids come back negative.
    */
   public byte[][][] mapLayers;
   public int mapWidth;
   public int mapHeight;
   public int mapOriginX;
   public int[][] animationFrames;
   public int[][] animationDelays;
   /**
    * Each row is {animation type, layer, col, row, frame index, delay}.
    */
   public int[][] tileAnimations;
   public int fieldWidth;
   public int fieldX;
   public int fieldHeight;
   public int fieldY;
   /**
    * In drawGame, 0 places the player without the player offset, 1 hides the cursor, and 3 is set
    * on reaching the open exit.
    */
   private byte playerState = 4;
   private static final int[] bonusSpeeds;
   private static Sprite playerSprite;
   private byte exitType;
   private int bonusPathIndex;
   private int idleTicks;
   public static byte overlayVisible;
   public Vector bonusPath;
   private byte showRange;
   private byte bonusType;
   /**
    * revealTop and revealBottom bound the band of rows in which exit cells are drawn; the band
    * widens while the effect runs.
    */
   private int revealBottom;
   private int revealTop;
   public int scrollCol;
   public int scrollRow;
   public int scrollX;
   public int scrollY;
   public int shakeX;
   public int shakeY;
   public int visibleColumns;
   public int visibleRows;
   public int halfTileWidth;
   public int halfTileHeight;
   /**
    * 0 means no camera move, 1 eases toward the active player and 2 toward the cursor.
    */
   private static byte focusMode;
   private int focusFineX;
   private int focusFineY;
   private int focusX;
   private int focusY;
   public byte effectTick;
   private byte showNeighbours;
   public boolean exitOpen;
   public int exitCol;
   public int exitRow;
   public int tilesetCount;
   /**
    * tilesetFirstIds and tilesetSizes give each tileset's id range [first, first + size);
    * tilesetHeights gives its image height.
    */
   public int[] tilesetSizes;
   public int[] tilesetFirstIds;
   public int[] tilesetHeights;
   public Image barrierImage;
   public Image sparkImage;
   public static boolean levelFinished;

   /**
    * Called once per frame; it both advances per-frame state and paints, so calling it twice in a
    * frame would also double every animation step.
    */
   private void drawGame(Graphics graphics) {
      // Game logic runs before anything is drawn, so the frame shows the state it produced.
      updateState();
      // Nothing is drawn or advanced until the map, its flags and the tileset images are all
      // loaded.
      if (cellFlags != null && this.mapLayers != null && tilesets != null) {
         if (effectStartTime != -1L) {
            long now;
            // After 8 seconds the reveal effect stops, a sound plays if sound is on and not
            // paused, and the barrier and spark images are released.
            if ((now = System.currentTimeMillis()) - effectStartTime >= 8000L) {
               if (GameSettings.soundEnabled == 1 && GameSettings.soundPaused == 0) {
                  soundManager.play(5);
               }
               effectStartTime = -1L;
               revealEffect = false;
               barrierImage = null;
               sparkImage = null;
            }
            // effectTick is a byte and wraps from 127 to -128, but since -128 is even, the parity
            // test still alternates each frame.
            effectTick++;
            if (effectTick % 2 == 0) {
               // The band grows one row up and one row down every second frame. With fieldY 2 and
               // fieldHeight 5, it stops at top 1 and bottom 7, so rows 2 to 6 pass the strict row
               // test further down.
               if (revealTop >= fieldY) {
                  revealTop--;
               }
               if (revealBottom < fieldY + fieldHeight) {
                  revealBottom++;
               }
            }
         }
         if (bonusActive == flagOn) {
            if (bonusSprite == null) {
               // free the player sprite's image before loading the bonus animation
               Image placeholder = Image.createImage(1, 1);
               playerSprite.setImage(placeholder, 1, 1);
               playerSprite = null;
               JAmain.Systemgc();
               // The sheet is "bonus" plus the type number plus ".png"; frame width is the image
               // width divided by bonusInfo[type][0].
               Image bonusImage = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("bonus").append(bonusType)
                     .append(".png").toString());
               bonusSprite = new Sprite(bonusImage, bonusImage.getWidth() / bonusInfo[bonusType][0], bonusImage.getHeight());
               bonusSprite.defineReferencePixel(bonusInfo[bonusType][1], bonusInfo[bonusType][2]);
               bonusSprite.setFrameSequence(bonusFrameSequences[bonusType][0]);
               // The bonus starts five cells from the cursor along its direction: 1 subtracts from
               // the row, 2 adds to it, 0 subtracts from the column, 3 adds to it. For example,
               // cursor (10,7) with direction 2 starts at (10,12).
               this.bonusCell[0] = cursorPosition[0];
               this.bonusCell[1] = cursorPosition[1];
               bonusDirection = bonusInfo[bonusType][5];
               if (bonusDirection == 1) {
                  this.bonusCell[1] -= 5;
               } else if (bonusDirection == 2) {
                  this.bonusCell[1] += 5;
               } else if (bonusDirection == 0) {
                  this.bonusCell[0] -= 5;
               } else if (bonusDirection == 3) {
                  this.bonusCell[0] += 5;
               }
               // The path is reset to hold only the cursor cell before the bonus starts moving.
               bonusPath.removeAllElements();
               bonusPath.addElement(new int[]{cursorPosition[0], cursorPosition[1]});
               bonusPathIndex = 0;
               this.markedCell[1] = -1;
               this.markedCell[0] = -1;
               // Setup order matters: timer, phase, height, offset and speed are all taken from
               // this type's bonusInfo row before the first moveBonus call.
               bonusTimer = bonusInfo[bonusType][6];
               bonusPhase = 0;
               bonusHeight = bonusInfo[bonusType][3];
               this.bonusOffset[1] = 0;
               this.bonusOffset[0] = 0;
               bonusSpeed = bonusSpeeds[bonusInfo[bonusType][7]];
               JAmain.Systemgc();
            }
            // Motion mode 3 makes the height bounce: it rises to 4, then falls to -4, then rises
            // again, one pixel per frame.
            if (bonusInfo[bonusType][4] == 3) {
               if (bonusBounceDirection == 0) {
                  bonusHeight++;
                  if (bonusHeight >= 4) {
                     bonusBounceDirection = 1;
                  }
               } else if (bonusBounceDirection == 1) {
                  bonusHeight--;
                  if (bonusHeight <= -4) {
                     bonusBounceDirection = 0;
                  }
               }
            }
            // bonusCell and bonusOffset are passed as arrays and only element 1 of the result, the
            // new height, is kept. The arrival test below relies on moveBonus advancing these
            // arrays.
            bonusHeight = moveBonus(this.bonusCell, this.bonusOffset, bonusBounceDirection, bonusHeight, bonusSpeed)[1];
            // Arrival needs the cursor cell and a zero integer part in both offsets; a small
            // negative offset shifts to -1 and does not count.
            if (this.bonusCell[0] == cursorPosition[0] && this.bonusCell[1] == cursorPosition[1]
                  && this.bonusOffset[0] >> 16 == 0 && this.bonusOffset[1] >> 16 == 0) {
               if (bonusPhase != 1) {
                  // Type 1 waits for the last approach frame, then swaps to the 7-frame explosion
                  // sheet with a new reference pixel. Other types switch straight to their arrival
                  // sequence.
                  if (bonusType == 1) {
                     if (bonusSprite.getFrame() == bonusSprite.getFrameSequenceLength() - 1) {
                        if (GameSettings.soundEnabled == 1 && GameSettings.soundPaused == 0) {
                           soundManager.play(0);
                        }
                        // The old image is replaced by a 1x1 image and a gc is requested before
                        // the explosion sheet loads, so both images are not held at once.
                        Image placeholder = Image.createImage(1, 1);
                        bonusSprite.setImage(placeholder, 1, 1);
                        JAmain.Systemgc();
                        Image explosionImage = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("explo_l.png").toString());
                        bonusSprite.setImage(explosionImage, explosionImage.getWidth() / 7, explosionImage.getHeight());
                        bonusSprite.defineReferencePixel(25, 28);
                        bonusHeight = 0;
                        bonusSprite.setFrameSequence(bonusFrameSequences[bonusType][1]);
                        bonusPhase = 1;
                        // The message shows when none is current or when the current one is not
                        // 50002.
                        if (messageText == null || messageText != null && messageId != 50002) {
                           showMessage(StorageUtil.getName(136), -4, 2, font, 50002);
                        }
                        JAmain.Systemgc();
                     }
                  } else {
                     bonusSprite.setFrameSequence(bonusFrameSequences[bonusType][1]);
                     bonusPhase = 1;
                  }
               }
               // The bonus ends only after the timer has gone below zero and the sprite is back on
               // frame 0. A timer of 3 therefore needs at least five arrival frames.
               if (bonusTimer < 0 && bonusSprite.getFrame() == 0) {
                  bonusActive = flagOff;
                  this.bonusCell[1] = -1;
                  this.bonusCell[0] = -1;
                  this.bonusOffset[0] = 0;
                  // The bonus state is cleared before applyBonus runs, so applyBonus sees no
                  // active bonus.
                  applyBonus(cursorPosition[0], cursorPosition[1]);
                  Image placeholder = Image.createImage(1, 1);
                  bonusSprite.setImage(placeholder, 1, 1);
                  bonusSprite = null;
                  JAmain.Systemgc();
                  // The player sprite was released when the bonus loaded, so it is rebuilt here
                  // from the active player's shape.
                  if (playerSprite == null) {
                     createPlayerSprite(playerShapes[activePlayer]);
                  }
               } else {
                  bonusTimer--;
               }
            }
         }
         animTick++;
         // animTick counts to 13 and resets, so animFrame advances once every 13 frames and cycles
         // from 0 to 3; animTick above 6 also selects the second frame of the two-frame exit and
         // spark animations.
         if (animTick > 12) {
            animFrame++;
            animTick = 0;
         }
         if (animFrame > 3) {
            animFrame = 0;
         }
         // A pending reload runs here, between logic and drawing, and the pending data is dropped
         // afterwards.
         if (reloadPending == flagOn) {
            reloadLevel();
            pendingData = null;
            reloadPending = flagOff;
         }
         if (focusMode != 0) {
            // scroll the view towards the active player (1) or the cursor (2)
            int targetCol = 0;
            int targetRow = 0;
            // Any shake is cancelled while the camera is moving.
            shakeY = 0;
            shakeX = 0;
            if (focusMode == 1) {
               targetCol = playerPositions[activePlayer][0];
               targetRow = playerPositions[activePlayer][1];
            } else if (focusMode == 2) {
               targetCol = cursorPosition[0];
               targetRow = cursorPosition[1];
            }
            // Half the screen width in tiles, in 16.16 fixed point: 176 / 2 / 40 is 2.2 tiles with
            // the defaults. viewCenterY is already half the view, so it is not halved again.
            int halfCols = (screenWidth << 16) / 2 / tileWidth;
            int halfRows = (this.viewCenterY << 16) / tileHeight;
            int colSpan = StorageUtil.toInt(halfCols);
            int rowSpan = StorageUtil.toInt(halfRows);
            // Along a screen row the map steps col+1, row-1, and down the screen it steps col+1,
            // row+1. Moving the target up by rowSpan and left by colSpan therefore gives this
            // top-left cell.
            int startCol = targetCol - rowSpan - colSpan;
            int startRow = targetRow - rowSpan + colSpan;
            // Isometric projection to pixels: x = origin + (col - row) * halfTileWidth, y = (col +
            // row) * halfTileHeight.
            int targetX = mapOriginX - startRow * halfTileWidth + startCol * halfTileWidth;
            int targetY = startRow * halfTileHeight + startCol * halfTileHeight;
            if (focusX != targetX) {
               // Each frame moves a quarter (cursor) or half (player) of the remaining distance
               // plus 1, clamped so it never overshoots. The +1 still moves when the quotient
               // rounds to 0: from 0 toward 40 in mode 2, the steps are 11, then 8.
               int step = targetX - focusX;
               if (focusMode == 2) {
                  step /= 4;
               } else if (focusMode == 1) {
                  step /= 2;
               }
               if (targetX > focusX) {
                  step++;
                  focusX += step;
                  if (focusX > targetX) {
                     focusX = targetX;
                  }
               } else {
                  step--;
                  focusX += step;
                  if (focusX < targetX) {
                     focusX = targetX;
                  }
               }
            }
            if (focusY != targetY) {
               int step = targetY - focusY;
               if (focusMode == 2) {
                  step /= 4;
               } else if (focusMode == 1) {
                  step /= 2;
               }
               if (targetY > focusY) {
                  step++;
                  focusY += step;
                  if (focusY > targetY) {
                     focusY = targetY;
                  }
               } else {
                  step--;
                  focusY += step;
                  if (focusY < targetY) {
                     focusY = targetY;
                  }
               }
            }
            // Inverse projection back to fixed-point cells; dividing dx by 2 and then by
            // tileHeight relies on tiles being twice as wide as they are high, as with the default
            // 40 by 20.
            int offsetX = focusX - mapOriginX << 16;
            int fixedY;
            int colFixed = (fixedY = focusY << 16) + offsetX / 2;
            int rowFixed = fixedY - offsetX / 2;
            scrollCol = StorageUtil.toInt(colFixed / tileHeight);
            scrollRow = StorageUtil.toInt(rowFixed / tileHeight);
            // The fine values are the leftover pixels between the eased focus point and the
            // projected corner of scrollCol/scrollRow, and they are subtracted from every draw
            // position.
            focusFineX = ((focusX << 16) - ((mapOriginX << 16) - (scrollRow << 16) * halfTileWidth + (scrollCol << 16) * halfTileWidth)) / 65535;
            focusFineY = ((focusY << 16) - ((scrollRow << 16) * halfTileHeight + (scrollCol << 16) * halfTileHeight)) / 65535;
            // On arrival, focus mode turns off and its values reset, while scrollCol and scrollRow
            // keep the final cell.
            if (focusX == targetX && focusY == targetY) {
               focusMode = 0;
               focusY = 0;
               focusX = 0;
               focusFineX = 0;
               focusFineY = 0;
            }
         } else {
            if (shakeX != 0) {
               // Shake decays by a third of its value plus 1 per frame, clamped at zero. For
               // example, shakeX 9 goes to 5, 3, 1 and then 0.
               int step = (0 - shakeX) / 3;
               if (0 > shakeX) {
                  step++;
                  shakeX += step;
                  if (shakeX > 0) {
                     shakeX = 0;
                  }
               } else {
                  step--;
                  shakeX += step;
                  if (shakeX < 0) {
                     shakeX = 0;
                  }
               }
            }
            if (shakeY != 0) {
               int step = (0 - shakeY) / 3;
               if (0 > shakeY) {
                  step++;
                  shakeY += step;
                  if (shakeY > 0) {
                     shakeY = 0;
                  }
               } else {
                  step--;
                  shakeY += step;
                  if (shakeY < 0) {
                     shakeY = 0;
                  }
               }
            }
         }
         // Drawing starts two columns and one row before the scroll cell, half a tile left and
         // above the screen, so edge tiles that are only partly visible are still drawn.
         int startCol = scrollCol - 2;
         int startRow = scrollRow - 1;
         int rowStartX = -halfTileWidth;
         int startY = -(tileHeight + halfTileHeight);
         int[] firstIds = this.tilesetFirstIds;
         byte[][][] layers = this.mapLayers;
         // Eight extra rows cover the diagonal stepping and tall tiles that reach above their
         // cell.
         int rows = visibleRows + 8;
         int playerX = -1;
         int playerY = -1;
         int bonusX = -1;
         int bonusY = -1;
         int exitX = -1;
         int exitY = -1;
         // Every draw position combines shake, scroll and focus remainder; drawOffset also removes
         // the active player's sub-cell offset so the map moves smoothly with the player.
         int baseX = shakeX - scrollX - focusFineX;
         int baseY = shakeY - scrollY - focusFineY;
         int drawOffsetX = baseX - (playerOffsets[activePlayer][0] >> 16);
         int drawOffsetY = baseY - (playerOffsets[activePlayer][1] >> 16);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         int rowCol = startCol;
         int rowRow = startRow;
         int drawY = startY;
         byte highlight = flagOff;
         int rowsLeft = rows;
         int rowIndex = 0;
         // isometric rows: each screen row steps diagonally through the map
         while (--rowsLeft >= 0) {
            int col = rowCol;
            int row = rowRow;
            int drawX = rowStartX;
            // Odd screen rows are shifted half a tile left, and after an odd row the column
            // advances, while after an even row the map row advances; this interleaves the
            // diamonds.
            if ((rowIndex & 1) == 1) {
               drawX -= halfTileWidth;
            }
            int columnsLeft = this.visibleColumns;
            // The diagonal stops as soon as it leaves the map to the right or above row 0, since
            // no later cell on it can be inside.
            for (; --columnsLeft >= 0 && col < mapWidth && row >= 0; col++, row--) {
               if (row < mapHeight && col >= 0) {
                  // Breaking out of this block skips only the ground tile, so highlights, the
                  // player, the exit and the bonus are still handled for the cell.
                  tileBlock: {
                     int tileId;
                     if ((tileId = layers[0][col][row]) != -1) {
                        // Byte storage turns ids above 127 negative; ids from -99 to -2 are
                        // restored by adding 256, so -56 becomes 200.
                        if (tileId < -1 && tileId > -100) {
                           tileId += 256;
                        }
                        int set = this.tilesetCount;
                        int firstId;
                        // Tilesets are searched from last to first for the one whose id range
                        // holds the tile; if none does, the tile is skipped.
                        do {
                           if (--set < 0) {
                              break tileBlock;
                           }
                           firstId = firstIds[set];
                        } while (tileId < firstId || tileId >= firstId + tilesetSizes[set]);
                        // Tiles taller than a row are raised by the excess so their bases line up;
                        // a 24-pixel tileset with tileHeight 20 lifts 4 pixels.
                        int lift;
                        if ((lift = tilesetHeights[set] - tileHeight) < 0) {
                           lift = 0;
                        }
                        // A cell is highlighted when it is the cursor cell with no bonus running,
                        // or when it is inside the field and within range of the cursor (range
                        // mode) or at distance 1 without flags 128, 32 or 64 (neighbour mode). In
                        // every case input must be unlocked and the ground must be tile 8 or 11 of
                        // the current tileset.
                        highlight = (cursorPosition[0] == col && cursorPosition[1] == row && bonusActive == flagOff
                              || showRange == flagOn && col - fieldX >= 0 && row - fieldY >= 0 && col - fieldX < fieldWidth
                              && row - fieldY < fieldHeight && StorageUtil.sqrt((col - cursorPosition[0])
                              * (col - cursorPosition[0]) + (row - cursorPosition[1]) * (row - cursorPosition[1])) <= 1
                              || showNeighbours == flagOn && col - fieldX >= 0 && row - fieldY >= 0 && col - fieldX < fieldWidth
                              && row - fieldY < fieldHeight && !hasFlag(cellFlags[col - fieldX][row - fieldY], 128)
                              && !hasFlag(cellFlags[col - fieldX][row - fieldY], 32)
                              && !hasFlag(cellFlags[col - fieldX][row - fieldY], 64)
                              && StorageUtil.sqrt((col - cursorPosition[0]) * (col - cursorPosition[0])
                              + (row - cursorPosition[1]) * (row - cursorPosition[1])) == 1) && inputLocked == flagOff
                              && (this.mapLayers[0][col][row] == this.tilesetFirstIds[tilesetIndex] + 8
                              || this.mapLayers[0][col][row] == this.tilesetFirstIds[tilesetIndex] + 11) ? flagOn : flagOff;
                        // The cursor is drawn in two passes per cell, mode 2 before the tile and
                        // mode 1 after the cell's other layers, so it wraps around the tile.
                        if (playerState != 1 && layers[0][col][row] != 8 + this.tilesetFirstIds[tilesetIndex] && activeDialog == null
                              && cursorPosition[0] == col && cursorPosition[1] == row && cursorSprite != null && bonusActive == flagOff) {
                           drawCursor(graphics, drawX + drawOffsetX, drawY + drawOffsetY + 3, (byte) 2);
                        }
                        if (highlight == flagOff) {
                           if (col - fieldX >= 0 && row - fieldY >= 0 && col - fieldX < fieldWidth && row - fieldY < fieldHeight) {
                              // While the exit is open, cells with flag 16 skip their ground tile;
                              // the exit frames drawn below take their place.
                              if (!exitOpen || !hasFlag(cellFlags[col - fieldX][row - fieldY], 16)) {
                                 int playerCol = playerPositions[activePlayer][0];
                                 int playerRow = playerPositions[activePlayer][1];
                                 // Cells under the player are drawn as tile 11 of the current
                                 // tileset if they hold it, otherwise as tile 8, whatever id the
                                 // map holds.
                                 if (playerSprite != null && playerSprite.isVisible() && (playerShapes[activePlayer] == 0 && col == playerCol
                                       && row == playerRow || playerShapes[activePlayer] == 2 && (col == playerCol && row == playerRow
                                       || col == playerCol && row == playerRow + 1 || col == playerCol + 1 && row == playerRow + 1))) {
                                    if (layers[0][col][row] == 11 + this.tilesetFirstIds[tilesetIndex]) {
                                       graphics.drawRegion(tilesets[tilesetIndex], 11 * tileWidth, 0, tileWidth, tilesetHeights[tilesetIndex], 0,
                                             drawX + drawOffsetX, drawY - lift + drawOffsetY, 0);
                                    } else {
                                       graphics.drawRegion(tilesets[tilesetIndex], 8 * tileWidth, 0, tileWidth, tilesetHeights[tilesetIndex], 0,
                                             drawX + drawOffsetX, drawY - lift + drawOffsetY, 0);
                                    }
                                 } else {
                                    // Tileset images are single-row strips, so a tile's source x
                                    // is its index within the set times tileWidth.
                                    graphics.drawRegion(tilesets[set], (tileId - firstId) * tileWidth, 0, tileWidth, tilesetHeights[set], 0,
                                          drawX + drawOffsetX, drawY - lift + drawOffsetY, 0);
                                 }
                              }
                           } else {
                              graphics.drawRegion(tilesets[set], (tileId - firstId) * tileWidth, 0, tileWidth, tilesetHeights[set], 0,
                                    drawX + drawOffsetX, drawY - lift + drawOffsetY, 0);
                           }
                        }
                     }
                  }
                  // A highlighted cell uses tile 9 on the dark theme and tile 10 otherwise, in
                  // place of its ground tile.
                  if (highlight == flagOn) {
                     if (darkTheme == flagOn) {
                        graphics.drawRegion(tilesets[tilesetIndex], tileWidth * 9, 0, tileWidth, tilesetHeights[tilesetIndex], 0,
                              drawX + drawOffsetX, drawY - (tilesetHeights[tilesetIndex] - tileHeight) + drawOffsetY, 0);
                     } else {
                        graphics.drawRegion(tilesets[tilesetIndex], tileWidth * 10, 0, tileWidth, tilesetHeights[tilesetIndex], 0,
                              drawX + drawOffsetX, drawY - (tilesetHeights[tilesetIndex] - tileHeight) + drawOffsetY, 0);
                     }
                  }
                  // Only the player's screen position is recorded here; the sprite is painted
                  // after the loop so no later tile covers it.
                  if (playerSprite != null && col == playerPositions[activePlayer][0] && row == playerPositions[activePlayer][1]
                        && playerSprite.isVisible()) {
                     byte groundId;
                     // Elevation applies only when the ground tile belongs to the current tileset,
                     // since tileElevation is indexed relative to its first id.
                     if ((groundId = layers[0][col][row]) >= firstIds[tilesetIndex] && groundId < firstIds[tilesetIndex] + tilesetSizes[tilesetIndex]) {
                        playerElevation = tileElevation[groundId - firstIds[tilesetIndex]];
                     } else {
                        playerElevation = 0;
                     }
                     // In state 0, the position includes the camera terms but not the
                     // player-offset shift applied to the map.
                     if (playerState == 0) {
                        playerX = drawX - scrollX - focusFineX + shakeX;
                        playerY = drawY - scrollY - focusFineY + shakeY - playerElevation;
                     } else {
                        playerX = drawX + drawOffsetX;
                        playerY = drawY + drawOffsetY - playerElevation;
                     }
                  }
                  // Exit cells (flag 16) show only inside the reveal band, checked against
                  // cellFlags' own size rather than the field size.
                  if ((exitOpen || revealEffect) && col >= fieldX && row >= fieldY && col - fieldX < cellFlags.length
                        && row - fieldY < cellFlags[0].length && hasFlag(cellFlags[col - fieldX][row - fieldY], 16)
                        && row > revealTop && row < revealBottom) {
                     // While only the reveal effect runs, two 18x19 spark frames alternate on
                     // animTick; once the exit is open, tileset frames 14 and 15 alternate
                     // instead.
                     if (!exitOpen && sparkImage != null) {
                        int sparkFrame = 0;
                        if (animTick > 6) {
                           sparkFrame++;
                        }
                        graphics.drawRegion(sparkImage, 18 * sparkFrame, 0, 18, 19, 0, drawX + drawOffsetX + 11,
                              drawY + drawOffsetY - tileElevation[layers[0][col][row] - firstIds[tilesetIndex]] - 2, 0);
                     } else {
                        int exitFrame = 14;
                        if (animTick > 6) {
                           exitFrame++;
                        }
                        graphics.drawRegion(tilesets[tilesetIndex], tileWidth * exitFrame, 0, tileWidth, tilesetHeights[tilesetIndex], 0,
                              drawX + drawOffsetX, drawY + drawOffsetY - (tilesetHeights[tilesetIndex] - tileHeight), 0);
                     }
                  }
                  // This runs on every frame in which the loop visits the exit cell while exitOpen
                  // is set, recording its position, finishing the level and firing event 6 with
                  // exitType.
                  if (exitOpen && exitCol == col && exitRow == row) {
                     exitX = drawX + drawOffsetX;
                     exitY = drawY + drawOffsetY;
                     playerState = 3;
                     levelFinished = true;
                     triggerEvent(6, exitType);
                  }
                  // The bonus is anchored at the cell centre plus the integer part of its offset,
                  // raised by its height.
                  if (bonusActive == flagOn && col == this.bonusCell[0] && row == this.bonusCell[1]) {
                     bonusX = drawX - scrollX - focusFineX + shakeX + halfTileWidth + (this.bonusOffset[0] >> 16);
                     bonusY = drawY - scrollY - focusFineY + shakeY + halfTileHeight + (this.bonusOffset[1] >> 16) - bonusHeight;
                  }
                  // In level type 0, the barrier image marks the top edge of the reveal band and
                  // its 180-degree rotation marks the bottom edge, across the field's columns.
                  boolean inBarrierColumn = levelType == 0 && revealEffect && col >= fieldX && col < fieldX + fieldWidth;
                  if (inBarrierColumn && revealTop >= fieldY && row == revealTop) {
                     graphics.drawImage(barrierImage, drawX + drawOffsetX - 1, drawY + drawOffsetY - 5, 0);
                  } else if (inBarrierColumn && revealBottom < fieldY + fieldHeight && row == revealBottom) {
                     graphics.drawRegion(barrierImage, 0, 0, 42, 21, 3, drawX + drawOffsetX - 1, drawY + drawOffsetY - 5, 0);
                  }
                  if (playerState != 1 && layers[0][col][row] != 8 + this.tilesetFirstIds[tilesetIndex] && activeDialog == null
                        && cursorPosition[0] == col && cursorPosition[1] == row && cursorSprite != null && bonusActive == flagOff) {
                     drawCursor(graphics, drawX + drawOffsetX, drawY + drawOffsetY + 3, (byte) 1);
                  }
               }
               // Each step along a screen row moves one full tile width right.
               drawX += tileWidth;
            }
            drawY += halfTileHeight;
            if ((rowIndex & 1) == 1) {
               rowCol++;
            } else {
               rowRow++;
            }
            rowIndex++;
         }
         if (playerX != -1 && playerY != -1) {
            drawPlayer(graphics, playerX, playerY);
         }
         if (bonusX != -1 && bonusY != -1) {
            bonusSprite.setRefPixelPosition(bonusX, bonusY);
            // The first explosion offset is used before arrival, and per-frame offsets and
            // transforms apply from frame 6 on in phase 2.
            if (bonusType == 1 && bonusPhase == 0) {
               bonusSprite.setPosition(bonusSprite.getX() + explosionOffsets[0][0], bonusSprite.getY() + explosionOffsets[0][1]);
            } else {
               int frame;
               if (bonusType == 1 && bonusPhase == 2 && (frame = bonusSprite.getFrame() - 6) >= 0) {
                  bonusSprite.setPosition(bonusSprite.getX() + explosionOffsets[frame][0], bonusSprite.getY() + explosionOffsets[frame][1] - 5);
                  bonusSprite.setTransform(explosionOffsets[frame][2]);
               }
            }
            bonusSprite.paint(graphics);
            // At the last frame of phase 2, bonus type 3 switches back to its arrival sequence
            // instead of wrapping.
            if (bonusType == 3 && bonusPhase == 2 && bonusSprite.getFrame() == bonusSprite.getFrameSequenceLength() - 1) {
               bonusSprite.setFrameSequence(bonusFrameSequences[3][1]);
            } else {
               bonusSprite.nextFrame();
            }
         }
         // The exit animation is drawn each frame until drawExitAnimation returns true, after
         // which it is no longer called.
         if (exitX != -1 && exitY != -1 && !exitAnimationDone) {
            exitAnimationDone = drawExitAnimation(graphics, exitX, exitY);
         }
         if (levelType != 0 && overlayVisible == flagOn) {
            drawOverlay(graphics);
         }
         if (directionArrows != null && inputLocked == flagOff) {
            // The arrows are centred horizontally and placed 4 pixels below the view centre, with
            // key labels at their four corners.
            int arrowsX = screenWidth - directionArrows.getWidth() >> 1;
            int arrowsY = this.viewCenterY - (directionArrows.getHeight() >> 1) + 4;
            graphics.drawImage(directionArrows, arrowsX, arrowsY, 0);
            // Key layout 0 labels the corners 4, 2, 8 and 6; any other layout labels them 1, 3, 7
            // and 9.
            if (keyLayout == 0) {
               graphics.setFont(systemFont);
               if (darkTheme == flagOn) {
                  graphics.setColor(16777215);
               } else {
                  graphics.setColor(0);
               }
               graphics.drawString("4", arrowsX - systemFont.stringWidth("4"), arrowsY - systemFont.getHeight(), 0);
               graphics.drawString("2", arrowsX + directionArrows.getWidth(), arrowsY - systemFont.getHeight(), 0);
               graphics.drawString("8", arrowsX - systemFont.stringWidth("8"), arrowsY + directionArrows.getHeight(), 0);
               graphics.drawString("6", arrowsX + directionArrows.getWidth(), arrowsY + directionArrows.getHeight(), 0);
            } else {
               graphics.setFont(systemFont);
               if (darkTheme == flagOn) {
                  graphics.setColor(16777215);
               } else {
                  graphics.setColor(0);
               }
               graphics.drawString("1", arrowsX - systemFont.stringWidth("4"), arrowsY - systemFont.getHeight(), 0);
               graphics.drawString("3", arrowsX + directionArrows.getWidth(), arrowsY - systemFont.getHeight(), 0);
               graphics.drawString("7", arrowsX - systemFont.stringWidth("8"), arrowsY + directionArrows.getHeight(), 0);
               graphics.drawString("9", arrowsX + directionArrows.getWidth(), arrowsY + directionArrows.getHeight(), 0);
            }
         }
         if (showHint == flagOn) {
            // the hint text holds two lines separated by '|'
            String hint;
            // The text must contain '|', since indexOf would return -1 and substring(0, -1)
            // throws.
            String firstLine = (hint = StorageUtil.getName(88)).substring(0, hint.indexOf("|"));
            systemFont.stringWidth(firstLine);
            graphics.setFont(systemFont);
            if (darkTheme == flagOn) {
               graphics.setColor(16777215);
            } else {
               graphics.setColor(0);
            }
            // Each line is centred using the bitmap font's width; the first sits at a quarter of
            // the screen height and the second one line height plus 1 below it.
            int firstHalfWidth = font.stringWidth(firstLine) >> 1;
            font.drawString(graphics, firstLine, (screenWidth >> 1) - firstHalfWidth, screenHeight >> 2);
            String hintAgain;
            String secondLine = (hintAgain = StorageUtil.getName(88)).substring(hintAgain.indexOf("|") + 1);
            systemFont.stringWidth(secondLine);
            int secondHalfWidth = font.stringWidth(secondLine) >> 1;
            font.drawString(graphics, secondLine, (screenWidth >> 1) - secondHalfWidth, (screenHeight >> 2) + font.lineHeight + 1);
         }
         // The wait text appears only after 60 idle ticks, only on the dark theme and only outside
         // level type 0, centred on the screen.
         if (idleTicks >= 60 && showWaitText == flagOn && levelType != 0 && darkTheme == flagOn) {
            String waitText = StorageUtil.getName(29);
            font.drawString(graphics, waitText, screenWidth - font.stringWidth(waitText) >> 1, screenHeight - font.lineHeight >> 1);
         }
         // advance animated tiles and write their current frame into the map
         for (int anim = 0; anim < tileAnimations.length; anim++) {
            int animType = tileAnimations[anim][0];
            // The frame advances only while the delay is 0 (play then pause) or -1 (loop without
            // pause).
            if (tileAnimations[anim][5] == 0 || tileAnimations[anim][5] == -1) {
               tileAnimations[anim][4]++;
            }
            // When the frame index reaches the frame count it wraps to 0. A delay of 0 then
            // becomes the type's base delay plus a random 0 to 19, so a base of 30 pauses 30 to 49
            // frames before playing again.
            if (tileAnimations[anim][4] == animationFrames[animType].length) {
               tileAnimations[anim][4] = 0;
               if (tileAnimations[anim][5] == 0) {
                  tileAnimations[anim][5] = animationDelays[animType][0] + Math.abs(random.nextInt() % 20);
               }
            } else if (tileAnimations[anim][5] > 0 && tileAnimations[anim][5] != -1) {
               tileAnimations[anim][5]--;
            }
            // The current frame's id is written into the map itself after drawing, so the draw
            // loop picks it up on the next frame.
            this.mapLayers[tileAnimations[anim][1]][tileAnimations[anim][2]][tileAnimations[anim][3]] =
                  (byte) animationFrames[animType][tileAnimations[anim][4]];
         }
      }
   }
}
