/*
 * Runs the per-frame turn logic of a GameCanvas-based mine-grid game: moving a cursor over a byte
 * grid of cell flags, opening, marking and chording cells, arming tools, and a few grid-wide test
 * actions. handleMenu is the entry point; when a scripted mode is active it matches the current
 * input against a queue of allowed key characters and only then lets handleTurn act. handleTurn
 * reads the shared static inputFlags, keyPressed and tickCount, and clears them through
 * resetCounters once an action has consumed them. Cell state lives in cellFlags, indexed by grid
 * position, while tiles are written to layers at map position, which is grid position plus
 * originX/originZ.
 */
package unnamed;

import SoldaLin.JAmain;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameMidlet extends GameCanvas implements Runnable {

   /**
    * Screen size in pixels; the scroll checks compare it against the map size in pixels to decide
    * whether the view should follow the cursor.
    */
   private static int screenWidth = 176;
   private static int screenHeight = 208;
   private byte markState = flagOff;
   public static SoundController soundManager = null;
   /**
    * flagOn and flagOff are the byte values that all the byte on/off fields are compared with.
    * Being static, they are already set when instance fields such as markState are initialised.
    */
   public static byte flagOn = (byte)1;
   public byte pendingChoice = (byte)-1;
   public static byte flagOff = (byte)0;
   public static JAmain midlet = null;
   private static Graphics bufferGraphics = null;
   private static boolean firstRun = true;
   private static boolean suspended = false;
   public static int baseSize = 24;
   public int innerSize = baseSize - inset;
   public static boolean menuVisible = false;
   public static byte defaultState;
   public static byte levelId;
   public static byte hintMode;
   private byte canvasState = (byte)0;
   /**
    * Any messages collected while cells are opened are handled by processQueue right after the
    * opening loops.
    */
   private Vector messageQueue = new Vector();
   public String statusText = "";
   private static int inputFlags;
   public static int tickCount;
   private static int keyPressed;
   /**
    * Time in milliseconds of the last cursor step. Starting at -1 lets the first step pass the
    * moveDelay check at once.
    */
   public long keyTimer = -1L;
   /**
    * Minimum gap in milliseconds between two cursor steps while a direction stays held.
    */
   private int moveDelay = 500;
   private static final int[] keyTable;
   public static FontRenderer bodyFont;
   public static FontRenderer textRenderer;
   public int centerX = screenHeight2 / 2;
   public byte blinkPhase = flagOff;
   public int animFrame = 0;
   public byte currentSlot = (byte)0;
   public int levelIndex2;
   private static int[] levelTable;
   public byte toolArmed = flagOff;
   public byte actionStage = flagOff;
   private byte levelIndex;
   private Vector[] headerRows;
   private Vector[] dataRows;
   /**
    * Holds Character entries, which handleMenu compares with the int expectedKey codes.
    */
   public Vector inputSequence;
   private byte menuState;
   public int nextAction = -1;
   private byte busyFlag = flagOff;
   /**
    * One entry per mode2 value 0 to 3. The entry for the current mode is cleared on leaving
    * scripted mode and saved as part of the settings string.
    */
   public byte[] levelUnlocks = new byte[]{(byte)1, (byte)1, (byte)0, (byte)0};
   public byte gameMode = (byte)0;
   public Image backgroundImage = null;
   public byte actionA = flagOff;
   public byte actionB = flagOff;
   public int cursorRow2;
   public int roundResult;
   public long nextTickTime;
   /**
    * Cursor position in map coordinates. Subtracting originX/originZ gives the index into
    * cellFlags.
    */
   public int[] cursorCell = new int[2];
   private byte boardReady = flagOff;
   private byte hasCursor = flagOff;
   private byte moveFlag = flagOff;
   private MineSolver loader;
   private static Image backgroundImage4;
   private byte bonusState = flagOff;
   private static MenuScreen gameSettings;
   private static ScrollPanel dialog;
   private static String pendingText;
   public byte mode2 = (byte)-1;
   public int posX = 0;
   public int posZ = 0;
   private boolean debugView = false;
   public boolean showGrid;
   /**
    * Per-cell bit flags, indexed [x - originX][z - originZ]. The low four bits hold a count, which
    * the chord check compares against the number of neighbours carrying bit 32.
    */
   public byte[][] cellFlags;
   /**
    * Tile bytes indexed [layer][mapX][mapZ]. layerIndex selects the base tiles and overlayLayer
    * the number tiles, where -1 means no overlay.
    */
   public byte[][][] layers;
   public byte layerIndex = (byte)0;
   public byte overlayLayer = (byte)0;
   public int mapWidth;
   public int mapHeight;
   public int gridWidth;
   public int originX;
   public int gridHeight;
   public int originZ;
   public int mineCount = 0;
   public int cellTotal = 0;
   /**
    * Starts at 4. The open, mark and cursor-visibility logic in handleTurn treats state 4 as the
    * idle state that accepts taps.
    */
   private byte animState2 = (byte)4;
   private static Sprite playerSprite;
   public byte finishReady;
   private int bonusTimer;
   public static byte dialogActive;
   public int lastSide;
   private byte[] toolCounts;
   private byte guessMode;
   private int currentScore;
   private byte armedFlag;
   private byte startOption;
   public int cursorCol;
   public int cursorRow;
   public int jitterX;
   public int jitterY;
   public int stepX;
   public int stepY;
   private byte controlMode;
   public boolean busy2;
   /**
    * Index 0 counts cells carrying bit 32 and index 1 counts cells carrying bit 64. Both are
    * decremented by the grid reset, and index 1 only when mode2 > 1.
    */
   public int[] flagCounts;
   public int lastRow2;
   public int lastCol2;
   public int hitCount;
   public boolean hasExploded;
   private byte endGameFlag;
   /**
    * Indexed by levelIndex2, this gives the base added to every tile number written into layers.
    */
   public int[] tileOffsets;
   public Image barImage;
   private byte flagToggled;
   private byte choice;
   public short moveStep;
   public byte borderWidth;

   /**
    * Runs once per frame and turns the pending input into at most one action. The action may be a
    * solver move, a chord, a tap, a guess, a tool selection, a cursor step, a tool-stage change or
    * a grid-wide test action. The first frame after the board is ready only swallows input, so a
    * key still held from the previous screen does nothing.
    */
   private void handleTurn() {
      // Nothing happens without a grid, without a sprite while armed, during the bonus state, or
      // while isBusy reports work in progress.
      if(this.cellFlags != null && (playerSprite != null || this.armedFlag != flagOn) && this.bonusState != flagOn && !this.isBusy()) {
         if(this.boardReady == flagOff) {
            this.boardReady = flagOn;
            resetCounters();
            return;
         }

         // While armed and animState2 is 0, only key value 256 is accepted. It sets moveFlag and
         // clears all input so the same press does not act twice.
         if(this.animState2 == 0 && this.armedFlag == flagOn) {
            if(keyPressed == 256) {
               this.moveFlag = flagOn;
               resetCounters();
               inputFlags = 0;
               keyPressed = 0;
            }

            return;
         }

         // moveFlag falls back to defaultState every frame unless an input above set it.
         this.moveFlag = defaultState;
         // With mode2 3 and slot 1, this is the solver's turn and player input is ignored apart
         // from key 256. hasCursor stops the solver from being asked again until a frame outside
         // this branch clears it.
         if(this.mode2 == 3 && this.currentSlot == 1) {
            if(this.actionA != flagOn && this.actionB != flagOn) {
               if(this.animState2 == 0 && keyPressed == 256) {
                  this.moveFlag = flagOn;
                  resetCounters();
                  inputFlags = 0;
                  keyPressed = 0;
               }

               if(this.hasCursor == flagOff) {
                  try {
                     // The solver is given the mines not yet marked, mineCount minus both flag
                     // counts. For example, 40 mines with 10 and 5 marks gives 35. Its
                     // moveRow/moveCol are grid indices and are shifted by the origin into map
                     // coordinates.
                     boolean ex = this.loader.solve(this.mineCount - (this.flagCounts[0] + this.flagCounts[1]));
                     boolean busy = this.onCellTapped(this.loader.moveRow + this.originX, this.loader.moveCol + this.originZ, ex);
                     this.cursorCell[0] = this.loader.moveRow + this.originX;
                     this.cursorCell[1] = this.loader.moveCol + this.originZ;
                     if(busy && this.armedFlag == flagOn) {
                        playerSprite.setVisible(true);
                        this.hasCursor = flagOn;
                     }
                  } catch (Exception e) {
                     // Any failure from the solver or from the tap ends this frame silently; the
                     // solver is tried again next frame because hasCursor stays off.
                     return;
                  }
               }
            }

            return;
         }

         this.hasCursor = flagOff;
         if(keyPressed != 0 && this.bonusTimer == 0) {
            this.tickTimer(0, 0);
         }

         // A chord is only considered when no tool stage is active, mode2 is 0 or 1, and the
         // cursor cell is not a revealed cell with a zero count. A revealed cell with count 0 has
         // nothing to chord.
         if(this.actionStage == flagOff && this.mode2 <= 1 && (!hasFlag(this.cellFlags[this.cursorCell[0] - this.originX][this.cursorCell[1] - this.originZ], 128) || hasFlag(this.cellFlags[this.cursorCell[0] - this.originX][this.cursorCell[1] - this.originZ], 128) && lowNibble(this.cellFlags[this.cursorCell[0] - this.originX][this.cursorCell[1] - this.originZ]) > 0)) {
            // tickCount 35 fires only once per hold. controlMode is latched on when it fires and
            // is cleared only after tickCount leaves 35.
            if(tickCount == 35 && this.controlMode == flagOff) {
               int expectedHits = 0;

               for(int row = this.cursorCell[0] - this.originX - 1; row <= this.cursorCell[0] - this.originX + 1; ++row) {
                  for(int point = this.cursorCell[1] - this.originZ - 1; point <= this.cursorCell[1] - this.originZ + 1; ++point) {
                     // Neighbours outside the grid are skipped. The check uses cellFlags[0].length
                     // for every row, so the grid is taken to be rectangular.
                     if(row >= 0 && row < this.cellFlags.length && point >= 0 && point < this.cellFlags[0].length && hasFlag(this.cellFlags[row][point], 32)) {
                        ++expectedHits;
                     }
                  }
               }

               byte chordReady = flagOff;
               // Example: a count of 2 with exactly two neighbours carrying bit 32 arms the chord,
               // while one or three such neighbours leave it off. A count of 0 never arms it.
               if(expectedHits == lowNibble(this.cellFlags[this.cursorCell[0] - this.originX][this.cursorCell[1] - this.originZ]) && expectedHits != 0) {
                  chordReady = flagOn;
               }

               // hasExploded gathers results over all neighbours opened by the chord. markState
               // stays on only while the opening loop runs.
               this.hasExploded = false;
               this.markState = flagOn;
               byte anyRevealed = flagOff;

               for(int row = this.cursorCell[0] - this.originX - 1; row <= this.cursorCell[0] - this.originX + 1; ++row) {
                  for(int point = this.cursorCell[1] - this.originZ - 1; point <= this.cursorCell[1] - this.originZ + 1; ++point) {
                     if(row >= 0 && row < this.cellFlags.length && point >= 0 && point < this.cellFlags[0].length) {
                        byte cell = this.cellFlags[row][point];
                        // Only neighbours without bits 128, 32 and 64 are opened. Each open resets
                        // hitCount first, so comparing it with cellTotal reflects that single
                        // open.
                        if(!hasFlag(cell, 128) && !hasFlag(cell, 32) && !hasFlag(cell, 64) && chordReady == flagOn) {
                           anyRevealed = flagOn;
                           this.hitCount = 0;
                           this.applyCellAction(row + this.originX, point + this.originZ, false, 0);
                           this.lastRow2 = this.cursorCell[0] - this.originX;
                           this.lastCol2 = this.cursorCell[1] - this.originZ;
                           this.hasExploded |= this.hitCount >= this.cellTotal;
                           this.revealCell(row, point);
                        }
                     }
                  }
               }

               this.markState = flagOff;
               // The open sound plays only if something was opened and nothing exploded. The
               // explosion sound at 221 needs the same MenuScreen.nextMode/nextScreen settings.
               if(anyRevealed == flagOn && MenuScreen.nextMode == 1 && MenuScreen.nextScreen == 0 && !this.hasExploded) {
                  soundManager.playEffect(1);
               }

               if(this.hasExploded) {
                  if(MenuScreen.nextMode == 1 && MenuScreen.nextScreen == 0) {
                     soundManager.playEffect(3);
                  }

                  // In mode2 0 an explosion shows text 163 and pushes nextTickTime 20000 later.
                  if(this.mode2 == 0) {
                     this.showMessage(StorageUtil.getName(163), -1, 3000, textRenderer, 50001);
                     this.nextTickTime += 20000L;
                  }
               }

               if(this.messageQueue.size() > 0) {
                  this.processQueue();
               }

               this.controlMode = flagOn;
               return;
            }

            // On release the latch is cleared. In gameMode the '#' entry is also removed from
            // inputSequence, so the scripted '#' step counts as used.
            if(tickCount != 35 && this.controlMode == flagOn) {
               if(this.gameMode == flagOn) {
                  this.inputSequence.removeElement(new Character('#'));
               }

               this.controlMode = flagOff;
               return;
            }
         }

         long time;
         // Key value 512 taps with true as the third argument and key value 256 taps with false.
         // Both need no pending actionA/actionB, no bonus timer, and, for 512 or when mode2 > 1,
         // that it is this side's turn with animState2 at 4.
         if(keyPressed == 512 && this.animState2 == 4 && this.actionA == flagOff && this.actionB == flagOff && this.bonusTimer == 0 && this.lastSide == this.currentSlot) {
            if(this.actionStage == flagOff && this.onCellTapped(this.cursorCell[0], this.cursorCell[1], true) && this.armedFlag == flagOn) {
               playerSprite.setVisible(true);
            } else if(this.actionStage >= flagOn) {
               this.useTool();
            }
         } else if(keyPressed == 256 && (this.mode2 <= 1 && this.animState2 != 3 && this.animState2 != 1 || this.mode2 > 1 && this.animState2 == 4 && this.lastSide == this.currentSlot) && this.actionA == flagOff && this.actionB == flagOff && this.bonusTimer == 0) {
            // The branches are tried in order: a normal tap, then the tool path while a tool stage
            // is active, then the guess, which uses up one toolCounts[2].
            if(this.actionStage == flagOff && this.guessMode == flagOff && this.onCellTapped(this.cursorCell[0], this.cursorCell[1], false) && this.armedFlag == flagOn) {
               playerSprite.setVisible(true);
            } else if(this.actionStage >= flagOn) {
               this.useTool();
            } else if(this.guessMode == flagOn) {
               this.markState = flagOn;
               if(MenuScreen.nextMode == 1 && MenuScreen.nextScreen == 0) {
                  soundManager.playEffect(3);
               }

               int count = 0;
               --this.toolCounts[2];
               this.lastRow2 = this.cursorCell[0] - this.originX;
               this.lastCol2 = this.cursorCell[1] - this.originZ;
               this.hasExploded = false;

               for(int point = this.cursorCell[0] - this.originX - 1; point <= this.cursorCell[0] - this.originX + 1; ++point) {
                  for(int time2 = this.cursorCell[1] - this.originZ - 1; time2 <= this.cursorCell[1] - this.originZ + 1; ++time2) {
                     // The 3×3 scan keeps a cell only when StorageUtil.isqrt of its squared
                     // distance from the cursor is at most 1. That is isqrt(0) for the centre,
                     // isqrt(1) for edge neighbours and isqrt(2) for corners.
                     if(point >= 0 && point < this.gridWidth && time2 >= 0 && time2 < this.gridHeight && StorageUtil.isqrt((point + this.originX - this.cursorCell[0]) * (point + this.originX - this.cursorCell[0]) + (time2 + this.originZ - this.cursorCell[1]) * (time2 + this.originZ - this.cursorCell[1])) <= 1) {
                        // Cells with bit 16 are marked instead of opened. An opened cell counts as
                        // an explosion only in mode2 0.
                        if(hasFlag(this.cellFlags[point][time2], 16)) {
                           this.markCell(point + this.originX, time2 + this.originZ);
                        } else {
                           this.hitCount = 0;
                           this.applyCellAction(point + this.originX, time2 + this.originZ, false, 0);
                           this.revealCell(point, time2);
                           this.hasExploded |= this.mode2 == 0 && this.hitCount >= this.cellTotal;
                        }
                     }
                  }
               }

               if(this.hasExploded) {
                  this.showMessage(StorageUtil.getName(163), -1, 3000, textRenderer, 50001);
                  this.nextTickTime += 20000L;
               }

               if(this.messageQueue.size() > 0) {
                  this.processQueue();
               }

               this.guessMode = flagOff;
               // Whatever the stage was, it ends at flagOff. Only stage 2 also sets flagToggled.
               if(this.actionStage == 1) {
                  this.actionStage = 0;
               } else if(this.actionStage == 2) {
                  this.actionStage = 0;
                  this.flagToggled = flagOn;
               }

               this.actionStage = flagOff;
            }
         } else if((inputFlags & 4) != 0) {
            if(this.actionStage >= flagOn) {
               if(this.choice > 0) {
                  --this.choice;
                  if(this.choice == 1) {
                     --this.choice;
                  }

                  this.blinkPhase = flagOn;
                  this.animFrame = 0;
               }

               resetCounters();
               inputFlags = 0;
               tickCount = 0;
            } else {
               // Outside a tool stage the cursor steps at most once per moveDelay. While armed it
               // also shifts the jitter offsets; left moves both jitterX and jitterY down by one
               // step.
               if(this.armedFlag == flagOn) {
                  playerSprite.setVisible(this.animState2 != 4 && this.animState2 != 2);
               }

               time = System.currentTimeMillis();
               if(this.cursorCell[0] > this.originX && time - this.keyTimer >= (long)this.moveDelay) {
                  --this.cursorCell[0];
                  this.keyTimer = time;
                  if(this.armedFlag == flagOn) {
                     this.jitterX -= this.stepX;
                     this.jitterY -= this.stepY;
                     --this.cursorCol;
                  } else if(screenWidth < this.moveStep * (this.mapWidth - 12) && this.cursorCell[0] >= this.borderWidth + this.originX && this.cursorCell[0] < this.gridWidth + this.originX - this.borderWidth - 1) {
                     --this.cursorCol;
                     this.jitterX -= this.moveStep;
                  }
               }
            }
         } else if((inputFlags & 32) != 0) {
            if(this.actionStage >= flagOn) {
               if(this.choice < 3) {
                  ++this.choice;
                  if(this.choice == 1) {
                     ++this.choice;
                  }

                  this.blinkPhase = flagOn;
                  this.animFrame = 0;
               }

               resetCounters();
               inputFlags = 0;
               tickCount = 0;
            } else {
               if(this.armedFlag == flagOn) {
                  playerSprite.setVisible(this.animState2 != 4 && this.animState2 != 2);
               }

               time = System.currentTimeMillis();
               if(this.cursorCell[0] < this.originX + this.gridWidth - 1 && time - this.keyTimer >= (long)this.moveDelay) {
                  ++this.cursorCell[0];
                  this.keyTimer = time;
                  if(this.armedFlag == flagOn) {
                     this.jitterX += this.stepX;
                     this.jitterY += this.stepY;
                     ++this.cursorCol;
                  } else if(screenWidth < this.moveStep * (this.mapWidth - 12) && this.cursorCell[0] >= this.borderWidth + this.originX + 1 && this.cursorCell[0] < this.gridWidth + this.originX - this.borderWidth) {
                     ++this.cursorCol;
                     this.jitterX += this.moveStep;
                  }
               }
            }
         } else if((inputFlags & 2) != 0) {
            if(this.actionStage == flagOff) {
               if(this.armedFlag == flagOn) {
                  playerSprite.setVisible(this.animState2 != 4 && this.animState2 != 2);
               }

               time = System.currentTimeMillis();
               if(this.cursorCell[1] > this.originZ && time - this.keyTimer >= (long)this.moveDelay) {
                  --this.cursorCell[1];
                  this.keyTimer = time;
                  if(this.armedFlag == flagOn) {
                     this.jitterX += this.stepX;
                     this.jitterY -= this.stepY;
                     --this.cursorRow;
                  } else if(this.barImage != null && screenHeight - this.barImage.getHeight() < this.moveStep * (this.mapHeight - 12) && this.cursorCell[1] >= this.borderWidth + this.originZ && this.cursorCell[1] < this.gridHeight + this.originZ - this.borderWidth - 1) {
                     this.jitterY -= this.moveStep;
                     --this.cursorRow;
                  }
               }
            }
         } else if((inputFlags & 64) != 0) {
            if(this.actionStage == flagOff) {
               if(this.armedFlag == flagOn) {
                  playerSprite.setVisible(this.animState2 != 4 && this.animState2 != 2);
               }

               time = System.currentTimeMillis();
               if(this.cursorCell[1] < this.originZ + this.gridHeight - 1 && time - this.keyTimer >= (long)this.moveDelay) {
                  ++this.cursorCell[1];
                  this.keyTimer = time;
                  if(this.armedFlag == flagOn) {
                     this.jitterX -= this.stepX;
                     this.jitterY += this.stepY;
                     ++this.cursorRow;
                  } else if(this.barImage != null && screenHeight - this.barImage.getHeight() < this.moveStep * (this.mapHeight - 12) && this.cursorCell[1] >= this.borderWidth + this.originZ + 1 && this.cursorCell[1] < this.gridHeight + this.originZ - this.borderWidth) {
                     this.jitterY += this.moveStep;
                     ++this.cursorRow;
                  }
               }
            }
         } else if(tickCount == 48 && this.mode2 == 0 && this.actionA == flagOff && this.actionB == flagOff && !this.busy2) {
            if(this.toolArmed != flagOff && this.flagToggled != flagOn) {
               this.flagToggled = flagOn;
               this.actionStage = flagOff;
            } else {
               this.toolArmed = flagOn;
               this.flagToggled = flagOff;
            }

            resetCounters();
            inputFlags = 0;
            tickCount = 0;
         } else if(tickCount == 42 && this.mode2 == 0 && this.actionA == flagOff && this.actionB == flagOff && !this.busy2) {
            if(this.actionStage == 1) {
               this.actionStage = 0;
            } else if(this.actionStage == 2) {
               this.actionStage = 0;
               this.flagToggled = flagOn;
            } else if(this.actionStage == 0 && this.toolArmed == flagOn) {
               this.toolArmed = flagOn;
               this.flagToggled = flagOff;
               this.actionStage = 1;
            } else if(this.actionStage == 0 && this.toolArmed == flagOff) {
               this.toolArmed = flagOn;
               this.flagToggled = flagOff;
               this.actionStage = 2;
            }

            this.choice = 0;
            this.guessMode = flagOff;
            resetCounters();
            inputFlags = 0;
            tickCount = 0;
         } else if((keyPressed & 1024) != 0 && this.canvasState == 0 && dialogActive == flagOff) {
            if(this.actionStage >= flagOn) {
               this.choice = 0;
               if(this.actionStage == 1) {
                  this.actionStage = 0;
               } else if(this.actionStage == 2) {
                  this.actionStage = 0;
                  this.flagToggled = flagOn;
               }

               resetCounters();
               inputFlags = 0;
               tickCount = 0;
            }

            if(this.guessMode == flagOn) {
               this.guessMode = flagOff;
               resetCounters();
               inputFlags = 0;
               tickCount = 0;
            }
         }

         // With showGrid on, tickCount 49 toggles debugView, and tickCounts 50, 51, 52 and 54 run
         // whole-grid test actions.
         if(this.showGrid) {
            if(tickCount != 49) {
               if(tickCount == 50) {
                  for(int point = 0; point < this.gridWidth; ++point) {
                     for(int col = 0; col < this.gridHeight; ++col) {
                        byte cell = this.cellFlags[point][col];
                        // Every cell without bits 16 and 128 is set to revealed. Its base tile
                        // becomes 8 + offset, and the number of bit-16 neighbours goes to the
                        // overlay as count − 1 + offset; for example, 3 neighbours give tile 2 +
                        // offset.
                        if(!hasFlag(cell, 16) && !hasFlag(cell, 128)) {
                           this.cellFlags[point][col] |= 128;
                           this.layers[this.layerIndex][point + this.originX][col + this.originZ] = (byte)(8 + this.tileOffsets[this.levelIndex2]);
                           int mines = 0;

                           for(int row = point - 1; row <= point + 1; ++row) {
                              for(int near = col - 1; near <= col + 1; ++near) {
                                 if(row >= 0 && row < this.cellFlags.length && near >= 0 && near < this.cellFlags[0].length && hasFlag(this.cellFlags[row][near], 16)) {
                                    ++mines;
                                 }
                              }
                           }

                           if(mines > 0) {
                              this.layers[this.overlayLayer][point + this.originX][col + this.originZ] = (byte)(mines - 1 + this.tileOffsets[this.levelIndex2]);
                           }

                           ++this.cursorRow2;
                        }
                     }
                  }

                  tickCount = 0;
                  resetCounters();
               } else if(tickCount == 51) {
                  for(int point = 0; point < this.gridWidth; ++point) {
                     for(int col = 0; col < this.gridHeight; ++col) {
                        // The reset clears the count nibble and bits 128, 32 and 64. The masks
                        // -129, -33 and -65 are the complements of those bits, and each bit
                        // removed lowers the matching counter before it is cleared.
                        byte cell = withLowNibble(this.cellFlags[point][col], 0);
                        if(hasFlag(cell, 128)) {
                           --this.cursorRow2;
                        }

                        if(hasFlag(cell, 32)) {
                           --this.flagCounts[0];
                        }

                        if(hasFlag(cell, 64) && this.mode2 > 1) {
                           --this.flagCounts[1];
                        }

                        cell = (byte)(cell & -129);
                        cell = (byte)(cell & -33);
                        cell = (byte)(cell & -65);
                        this.cellFlags[point][col] = cell;
                        this.layers[this.overlayLayer][point + this.originX][col + this.originZ] = -1;
                        this.layers[this.layerIndex][point + this.originX][col + this.originZ] = (byte)(11 + this.tileOffsets[this.levelIndex2]);
                     }
                  }

                  tickCount = 0;
                  resetCounters();
               } else if(tickCount == 52) {
                  // Unlike the other test actions, this does not clear tickCount or the counters.
                  this.currentScore += 1000;
                  this.showMessage("Added 1000 moneys", -1, 2000, bodyFont, 50001);
               } else if(tickCount == 54) {
                  scan:
                  for(int point = 0; point < this.gridWidth; ++point) {
                     for(int col = 0; col < this.gridHeight; ++col) {
                        // Marking stops once the current slot's flag count exceeds mineCount.
                        // Bit-64 marks are removed first so that bit-16 cells can be marked
                        // through markCell.
                        if(this.flagCounts[this.currentSlot] > this.mineCount) {
                           break scan;
                        }

                        byte cell = this.cellFlags[point][col];
                        if(hasFlag(cell, 64)) {
                           this.layers[this.layerIndex][point + this.originX][col + this.originZ] = (byte)(11 + this.tileOffsets[this.levelIndex2]);
                           this.layers[this.overlayLayer][point + this.originX][col + this.originZ] = -1;
                           cell = this.cellFlags[point][col] = (byte)(this.cellFlags[point][col] & -65);
                        }

                        if(hasFlag(cell, 16) && !hasFlag(cell, 32) && !hasFlag(cell, 64)) {
                           this.markCell(point + this.originX, col + this.originZ);
                        }
                     }
                  }

                  tickCount = 0;
                  resetCounters();
               }
            } else {
               this.debugView = !this.debugView;
               tickCount = 0;
               resetCounters();
            }
         }

         // finishReady is raised once, while armed, the sprite is hidden and the animation is not
         // in state 4, unless endGameFlag is set.
         if(this.armedFlag == flagOn && !playerSprite.isVisible() && this.animState2 != 4 && this.endGameFlag == flagOff) {
            this.finishReady = flagOn;
         }
      }
   }

   /**
    * Entry point for each frame. Without a scripted mode (menuState 0) it just runs handleTurn.
    * Otherwise it handles leaving the mode or checks the input against inputSequence before
    * handleTurn may act.
    */
   private void handleMenu() {
      if(this.cellFlags != null && playerSprite != null && this.bonusState != flagOn) {
         if(pendingText != null) {
            showPendingDialog();
         }

         // Scripted handling runs only while no dialog is open.
         if(this.menuState != 0 && dialog == null) {
            if(this.menuState == 1 && (dialog == null || this.busyFlag == flagOn)) {
               // Any nextAction of -2 or below tears down the script data, clears this mode's
               // unlock entry and saves the settings.
               if(this.nextAction <= -2) {
                  this.backgroundImage = null;

                  for(int level1 = 0; level1 < this.headerRows.length; ++level1) {
                     this.dataRows[level1] = null;
                     this.headerRows[level1] = null;
                  }

                  this.dataRows = null;
                  this.headerRows = null;
                  this.inputSequence = null;
                  this.levelUnlocks[this.mode2] = flagOff;
                  StorageUtil.openStore("MS_Settings");
                  // The leading "" turns the byte additions into string concatenation, so each
                  // value is appended as decimal text. For example, 1, 2, 0, 1, 1, 0, 0, 1 gives
                  // "12011001".
                  StorageUtil.saveText("" + defaultState + "" + levelId + "" + gameSettings.languageIndex + "" + this.levelUnlocks[0] + "" + this.levelUnlocks[1] + "" + this.levelUnlocks[2] + "" + this.levelUnlocks[3] + "" + hintMode);
                  StorageUtil.closeStore();
               }

               if(this.nextAction == -2) {
                  this.gameMode = flagOff;
                  return;
               }

               if(this.nextAction == -3) {
                  this.gameMode = flagOff;
                  this.holdState();
                  this.releaseTempSprites();
                  this.releaseImages();
                  if(backgroundImage4 != null) {
                     backgroundImage4 = null;
                  }

                  // -3 restarts the same mode after releasing sprites and images, passing
                  // startOption through.
                  this.setModeWithBonus(this.mode2, false, (byte)0, this.startOption);
                  return;
               }

               // -4 releases everything and calls finishLevel. Both of its paths end in the return
               // after this block.
               if(this.nextAction == -4) {
                  this.releaseTempSprites();
                  this.releaseImages();
                  this.holdState();
                  this.finishLevel();
                  if(backgroundImage4 != null) {
                     backgroundImage4 = null;
                     return;
                  }
               } else {
                  // 63 means no recognised input. Each input maps to the character code the script
                  // stores: 76, 85, 68 and 82 are 'L', 'U', 'D' and 'R', the letters the loop
                  // below accepts.
                  int expectedKey = 63;
                  boolean directionOnly = false;
                  // While busyFlag is set, key value 512 leaves the scripted mode: menuState goes
                  // to 0, levelIndex to the last header row, and this mode's unlock is cleared.
                  // Key value 1024 only clears busyFlag.
                  if(this.busyFlag == flagOn) {
                     if((inputFlags & 512) != 0) {
                        resetCounters();
                        this.busyFlag = flagOff;
                        this.menuState = 0;
                        this.levelIndex = (byte)(this.headerRows.length - 1);
                        this.levelUnlocks[this.mode2] = 0;
                        return;
                     }

                     if((inputFlags & 1024) != 0) {
                        resetCounters();
                        this.busyFlag = flagOff;
                        return;
                     }
                  } else if((inputFlags & 4) != 0) {
                     expectedKey = 76;
                     directionOnly = true;
                  } else if((inputFlags & 2) != 0) {
                     expectedKey = 85;
                     directionOnly = true;
                  } else if((inputFlags & 64) != 0) {
                     expectedKey = 68;
                     directionOnly = true;
                  } else if((inputFlags & 32) != 0) {
                     expectedKey = 82;
                     directionOnly = true;
                  } else if(tickCount == 35) {
                     expectedKey = 35;
                     directionOnly = true;
                  } else if((inputFlags & 256) != 0) {
                     if(this.actionStage == flagOff) {
                        expectedKey = 70;
                     } else {
                        expectedKey = 48;
                     }
                  } else if((inputFlags & 512) != 0) {
                     expectedKey = 83;
                  } else {
                     // Key value 1024 with no dialog and no pending text opens the busyFlag prompt
                     // instead of being passed to handleTurn.
                     if((inputFlags & 1024) != 0 && dialog == null && pendingText == null) {
                        resetCounters();
                        this.busyFlag = flagOn;
                        return;
                     }

                     if(tickCount == 42) {
                        expectedKey = 42;
                     } else if(tickCount == 48) {
                        expectedKey = 79;
                     }
                  }

                  int row1 = -1;
                  if(this.inputSequence != null) {
                     for(int point = 0; point < this.inputSequence.size(); ++point) {
                        char c = ((Character)this.inputSequence.elementAt(point)).charValue();
                        // Only direction keys and '0' keep the move accepted
                        directionOnly &= c == 'U' || c == 'D' || c == 'L' || c == 'R' || c == '0';
                     }

                     // The first matching entry is consumed, except '#', 'O' and '0', or any entry
                     // while animState2 is 7. Those stay in the queue and can match again.
                     for(int point = 0; point < this.inputSequence.size(); ++point) {
                        char inputToCheck = ((Character)this.inputSequence.elementAt(point)).charValue();
                        if(inputToCheck == expectedKey) {
                           row1 = point;
                           if(expectedKey != 35 && expectedKey != 79 && expectedKey != 48 && this.animState2 != 7) {
                              this.inputSequence.removeElementAt(point);
                           }
                           break;
                        }
                     }
                  }

                  // A non-matching input is blocked. If a hint is set and the queue is not empty,
                  // text nextAction is queued and this frame ends.
                  if(row1 == -1 && !directionOnly) {
                     if(row1 == -1 && this.nextAction != -1 && dialog == null && expectedKey != 63 && this.inputSequence != null && this.inputSequence.size() > 0) {
                        this.setPendingText(StorageUtil.getName(this.nextAction));
                        return;
                     }

                     // With no input at all, handleTurn still runs on cleared input, so per-frame
                     // work such as the finishReady check goes on.
                     if(expectedKey == 63) {
                        resetCounters();
                        tickCount = 0;
                        inputFlags = 0;
                        this.handleTurn();
                     }
                  } else {
                     // A matched input, or a step while the queue holds only directions and '0',
                     // reaches handleTurn. The 'F', 'S' and '0' inputs are cleared afterwards so
                     // one press counts once.
                     this.handleTurn();
                     if(expectedKey != 63 && (expectedKey == 70 || expectedKey == 83 || expectedKey == 48)) {
                        resetCounters();
                        tickCount = 0;
                        inputFlags = 0;
                        return;
                     }
                  }
               }
            }

            return;
         }

         this.handleTurn();
      }
   }

}
