/*
 * Runs the per-frame game logic of a grid mine game on a MIDP GameCanvas. tick() reads the shared
 * key state (lastKeyCode, keyState, dialogCounter) and from it moves the cursor, reveals cells,
 * opens around numbered cells, runs the solver's moves and cycles the action mode. Cell state
 * lives as bit flags in board2, indexed relative to boardX/boardY, while tileMap[0] holds the tile
 * shown at absolute coordinates. Most branches end by calling resetInput() and zeroing the key
 * fields, so a single press is acted on in only one frame.
 */
package SoldaLin;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Font;
import unnamed.MainMenu;
import unnamed.MineSolver;
import unnamed.RecordStoreUtil;
import unnamed.Sound;

/**
 * Key state and the frame timers are static, so every instance shares them, while the board and
 * cursor are per instance.
 */
public final class MineCanvas extends GameCanvas implements Runnable {
   /**
    * Used in the scroll tests, which move the view only when the board in pixels is larger than
    * this size.
    */
   private static int screenWidth = 208;
   private static int screenHeight = 208;
   private byte mode = 0;
   public static Sound sound = null;
   
   /**
    * The byte used as "true" in all the byte flags below; a flag field holding 0 counts as off.
    */
   private static byte flagOn = 1;
   public static final Random random = new Random();
   public static JAmain midlet = null;
   private static Graphics graphics = null;
   private static long frameTime;
   private static int frameCounter;
   private int messageDuration = 1500;
   public static boolean debugMode = false;
   public static byte difficulty;
   
   private static int dialogCounter;
   private static int lastKeyCode;
   private static int keyState;
   private Vector cellQueue = new Vector<>();
   /**
    * Time of the last cursor step; it starts at -1 so the first step is never held back by delay.
    */
   public long keyRepeatTimer = -1L;
   /**
    * Minimum number of milliseconds between cursor steps while a direction is held. For example,
    * after a step at t=1000 the next one is allowed from t=1500.
    */
   private int delay = 500;
   public static Font cursorSprite2;
   public static Font settings;
   
   private Font currentFont = null;
   private int centerX = lastHeight / 2;
   public byte blinkState = 0;
   private int animOffset = 0;
   private int themeIndex;
   private Vector digits;
   
   //byte
   private byte fadeState = 0;
   private byte gameStarted = 0;
   private byte selectedIndex = 0;
   private byte cachedKey = 0;
   private byte actionDir = 0;
   private byte flagsOn = 0;
   private byte blockedA = 0;
   private byte blockedB = 0;
   
   private int cellCount;
   private long scoreBonus;
   /**
    * Cursor position in absolute tile coordinates; subtract boardX/boardY to index board2.
    */
   private int[] cursorPos = new int[2];
   
   //state flags
   private byte hintState = 0;
   private byte stateFlag = 0;
   
   private MineSolver board;
   private byte busy = 0;
   private byte screenState = -1;
   
   //boolean
   private boolean radarActive = false;
   private boolean autoReveal;
   
   /**
    * One byte per cell, indexed [x][y] from the board origin. The low nibble is the number shown;
    * bit 128 marks a revealed cell, bit 32 a flag, bit 64 a second kind of mark, and bit 16 a
    * mine.
    */
   private byte[][] board2;
   /**
    * Tile indices for drawing; layer 0 is the board, indexed by absolute coordinates. Values are
    * offsets from tileBases[themeIndex].
    */
   private byte[][][] tileMap;
   private int boardWidth;
   private int boardHeight;
   private int cols;
   /**
    * Board origin inside the tile map; the cursor is clamped to [boardX, boardX+cols-1].
    */
   private int boardX;
   private int gridRows;
   private int boardY;
   /**
    * Total mines on the board; the solver gets this figure minus both flag counters.
    */
   private int mineCount2 = 0;
   /**
    * Threshold against which actionCount is compared after each tap to decide whether the tap hit
    * a mine.
    */
   private int cellTotal = 0;
   
   /**
    * Starts at 4; reveals with keyState 512 and the screenState>1 reveal path require this value.
    */
   private byte cursorMode = 4;
   private static Sprite playerSprite;
   private byte finished;
   private int pendingMoves;
   
private static byte dialogLock;

private int hintCount;
private byte[] counters;
/**
 * When flagOn, the next keyState 256 press acts on the cursor cell and its neighbours instead of
 * on one cell, and uses up one counters[2].
 */
private byte fastScroll;
private int money;

private byte autoMode;
private int viewX;
private int viewY;
private int offsetX2;
private int offsetY2;
private int cellWidth;
private int cellHeight2;

/**
 * Set after an open-around with #, so holding # does not repeat it; cleared again once # is
 * released.
 */
private byte boardDirty;
private boolean busy2;

/**
 * Index 0 counts bit-32 flags and index 1 counts bit-64 marks; the sum is subtracted from
 * mineCount2.
 */
private int[] flagCounts;

private int centerCellX;
private int centerCellY;
private int actionCount;
private boolean hitMine;
private byte finishBlocked;
private int[] tileBases;
private Image backgroundImage;
private byte lastAction;

/**
 * Selection inside the action menu; the step code skips 1, so it only takes the values 0, 2 and 3.
 */
private byte actionIndex;
private short frameSize;
/**
 * Number of columns or rows kept between the cursor and the board edge before the view starts to
 * scroll.
 */
private byte edgeMargin;

/**
 * Whole frame update. It does nothing until a board exists, it is not busy or fading, and either
 * autoMode is off or playerSprite exists. That guard is why the later playerSprite calls under
 * autoMode need no null check. The first accepted frame only sets gameStarted and drops whatever
 * keys were pending.
 */
private void tick() {
      if (this.board2 != null && (playerSprite != null || this.autoMode != flagOn) && this.busy != flagOn && !this.isFading()) {
         if (this.gameStarted == 0) {
            this.gameStarted = flagOn;
            resetInput();
         } else if (this.cursorMode == 0 && this.autoMode == flagOn) {
            if (keyState == 256) {
               this.stateFlag = flagOn;
               resetInput();
               dialogCounter = 0;
               keyState = 0;
            }
            return;
         } else {
            // stateFlag is reset to difficulty on every frame that gets past the checks above.
            this.stateFlag = difficulty;
            // Solver-driven turn: while screenState is 3 and selectedIndex is 1, the solver picks
            // the cell instead of the cursor keys.
            if (this.screenState == 3 && this.selectedIndex == 1) { //если состояние экрана = 3 и...
               if (this.blockedA == flagOn || this.blockedB == flagOn) { //если заблокировано
                  return;
               }

               if (this.cursorMode == 0 && keyState == 256) {
                  this.stateFlag = flagOn;
                  resetInput();
                  dialogCounter = 0;
                  keyState = 0;
               }
               
               
               if (this.hintState == 0) {
                  try {
                	  
                     // The solver gets the number of mines not yet flagged. For example, 10 mines
                     // with 3 flags and 1 mark gives 7.
                     boolean moveFound = this.board.findMove(this.mineCount2 - (this.flagCounts[0] + this.flagCounts[1]));
                     // moveRow/moveCol are relative to the board, so the origin is added before
                     // revealing and before moving the cursor onto the chosen cell.
                     boolean revealed = this.revealCell(this.board.moveRow + this.boardX, this.board.moveCol + this.boardY, moveFound);
                     this.cursorPos[0] = this.board.moveRow + this.boardX;
                     this.cursorPos[1] = this.board.moveCol + this.boardY;
                     if (revealed && this.autoMode == flagOn) {
                        playerSprite.setVisible(true);
                        this.hintState = flagOn;
                     }
                  } catch (Exception e) {
                     // ошибки подсказчика пропускаем
                  }
               }

               return;
            }

            // Leaving the solver branch re-arms the solver for the next time it is entered.
            this.hintState = 0;
            // New input is only processed while no moves are pending, so held keys cannot queue up
            // behind an animation.
            if (keyState != 0 && this.pendingMoves == 0) {
               this.processInput(0, 0);
            }
            
            //если нет действий, состояние экрана <=1 и...
            if (this.actionDir == 0 && this.screenState <= 1 && (!isFlagSet(this.board2[this.cursorPos[0] - this.boardX][this.cursorPos[1] - this.boardY], 128) 
            							|| isFlagSet(this.board2[this.cursorPos[0] - this.boardX][this.cursorPos[1] - this.boardY], 128)
            							&& (this.board2[this.cursorPos[0] - this.boardX][this.cursorPos[1] - this.boardY] & 15) > 0)) {
            	// если нажата # и действие завершено
               if (lastKeyCode == 35 && this.boardDirty == 0) {
            	  //кол-во флагов вокруг
                  int flagsAround = 0;
                  // Reached for # (key code 35) while actionDir is 0, screenState is at most 1,
                  // boardDirty is 0 and the cursor cell is hidden or shows a number. The loop
                  // below counts bit-32 flags over the 3x3 block, centre included.
                  int cx;
                  int cy;
                  //обход соседних клеток 3x3
                  for(cx = this.cursorPos[0] - this.boardX - 1; cx <= this.cursorPos[0] - this.boardX + 1; ++cx) {
                      for(cy = this.cursorPos[1] - this.boardY - 1; cy <= this.cursorPos[1] - this.boardY + 1; ++cy) {
                         //если клетка не выходит за границы поля
                         if (cx >= 0 && cx < this.board2.length && cy >= 0 && cy < this.board2[0].length && isFlagSet(this.board2[cx][cy], 32)) {
                        	 //увеличиваем кол-во флагов вокруг на 1 если сошлось
                            ++flagsAround;
                         }
                      }
                  }

                  // Opening around a cell is allowed only when the flags around it equal the
                  // number it shows and that number is not zero. A cell showing 2 with two flagged
                  // neighbours qualifies; one showing 2 with one flag does not.
                  boolean chord = false;
                  //если в стороны от курсора столько же флагов, сколько мин 
                  if (flagsAround == (this.board2[this.cursorPos[0] - this.boardX][this.cursorPos[1] - this.boardY] & 15) && flagsAround != 0) {
                     chord = true;
                  }

                  // hitMine gathers the results of all neighbour taps, so a single bad tap among
                  // up to eight marks the whole open-around.
                  this.hitMine = false;
                  // mode is flagOn only while these neighbour taps run and goes back to 0 right
                  // after.
                  this.mode = flagOn;
                  
                  //проверяем клетки вокруг
                  boolean opened = false;
                  // This pass runs even when chord is false, but then the test below never passes
                  // and nothing is opened.
                  for(cx = this.cursorPos[0] - this.boardX - 1; cx <= this.cursorPos[0] - this.boardX + 1; ++cx) {
                     for(cy = this.cursorPos[1] - this.boardY - 1; cy <= this.cursorPos[1] - this.boardY + 1; ++cy) {
                    	 //клетка в пределах поля
                        if (cx >= 0 && cx < this.board2.length && cy >= 0 && cy < this.board2[0].length) {
                            byte cell = this.board2[cx][cy];
                            //пропускаем открытые и отмеченные клетки
                            if (!isFlagSet(cell, 128) && !isFlagSet(cell, 32) && !isFlagSet(cell, 64) && chord) {
                               opened = true;
                               // actionCount is zeroed before every tap, so the cellTotal test
                               // measures that single tap only.
                               this.actionCount = 0;
                               this.handleCellTap(cx + this.boardX, cy + this.boardY, false, 0);
                               this.centerCellX = this.cursorPos[0] - this.boardX;
                               this.centerCellY = this.cursorPos[1] - this.boardY;
                               this.hitMine |= this.actionCount >= this.cellTotal;
                               this.refreshCell(cx, cy);
                            }
                        }
                     }
                  }

                  this.mode = 0;
                  // The open sound plays only when a cell was opened, no mine was hit, musicOn is
                  // 1 and soundOn is 0; a hit plays sound 3 instead.
                  if (opened && MainMenu.musicOn == 1 && MainMenu.soundOn == 0 && !this.hitMine) {
                     sound.play(1);
                  }
                  //если мина
                  if (this.hitMine) {
                	 //проигрываем звук
                     if (MainMenu.musicOn == 1 && MainMenu.soundOn == 0) {
                        sound.play(3);
                     }
                     // The message (row 163, 3000 ms) and the 20000 added to scoreBonus apply only
                     // when screenState is 0.
                     if (this.screenState == 0) {
                        this.showMessage(RecordStoreUtil.getRowName(163), -1, 3000, settings, 50001);
                        this.scoreBonus += 20000L;
                     }
                  }

                  // Cells queued in cellQueue by the taps are sorted once after the whole sweep,
                  // not after each tap.
                  if (this.cellQueue.size() > 0) {
                     this.sortItems();
                  }

                  this.boardDirty = flagOn;
                  return;
               }

               // Releasing # re-arms the open-around; with flagsOn set, the '#' entry is also
               // removed from digits.
               if (lastKeyCode != 35 && this.boardDirty == flagOn) {
                  if (this.flagsOn == flagOn) {
                     this.digits.removeElement(new Character('#'));
                  }

                  this.boardDirty = 0;
                  return;
               }
            }
            
            // Reveal through keyState 512 requires cursorMode 4, no block, no pending moves and
            // hintCount equal to selectedIndex. Unlike the keyState 256 path, it passes true as
            // the last revealCell argument.
            if (keyState == 512 && this.cursorMode == 4 && this.blockedA == 0 && this.blockedB == 0 && this.pendingMoves == 0 && this.hintCount == this.selectedIndex) {
               if (this.actionDir == 0 && this.revealCell(this.cursorPos[0], this.cursorPos[1], true) && this.autoMode == flagOn) {
                  playerSprite.setVisible(true);
               } else if (this.actionDir >= flagOn) {
                  this.handleAction();
               }
            } else if (keyState == 256 && (this.screenState <= 1 && this.cursorMode != 3 && this.cursorMode != 1 || this.screenState > 1 && this.cursorMode == 4 && this.hintCount == this.selectedIndex) && this.blockedA == 0 && this.blockedB == 0 && this.pendingMoves == 0) {
            	//если нет действий и нет скроллинга
               if (this.actionDir == 0 && this.fastScroll == 0 && this.revealCell(this.cursorPos[0], this.cursorPos[1], false) && this.autoMode == flagOn) {
                  //показать спрайт
                  playerSprite.setVisible(true);
               } else if (this.actionDir >= flagOn) {
            	   //иначе если есть действие, обработать действие
                  this.handleAction();
               } else if (this.fastScroll == flagOn) {
                  // Area action: uses one counters[2] and plays sound 3 when musicOn is 1 and
                  // soundOn is 0, before any cell is touched.
                  mode = flagOn;
                  //проигрываем звук по условиям
                  if (MainMenu.musicOn == 1 && MainMenu.soundOn == 0) {
                     sound.play(3);
                  }

                  --this.counters[2];
                  this.centerCellX = this.cursorPos[0] - this.boardX;
                  this.centerCellY = this.cursorPos[1] - this.boardY;
                  this.hitMine = false;

                  for(int cx = this.cursorPos[0] - this.boardX - 1; cx <= this.cursorPos[0] - this.boardX + 1; ++cx) {
                     for(int cy = this.cursorPos[1] - this.boardY - 1; cy <= this.cursorPos[1] - this.boardY + 1; ++cy) {
                    	//если клетки не выходят за пределы поля
                        if (cx >= 0 && cx < this.cols && cy >= 0 && cy < this.gridRows) {
                           // Only cells whose isqrt of squared distance from the cursor is at most
                           // 1 are used. That takes the centre (0) and the four orthogonal
                           // neighbours (1); diagonals (squared distance 2) are used only if
                           // isqrt(2) returns 1. Bounds here come from cols/gridRows rather than
                           // board2's length.
                           if (RecordStoreUtil.isqrt((cx + this.boardX - this.cursorPos[0]) * (cx + this.boardX - this.cursorPos[0]) + (cy + this.boardY - this.cursorPos[1]) * (cy + this.boardY - this.cursorPos[1])) <= 1) {
                        	  //ставим флаг
                              if (isFlagSet(this.board2[cx][cy], 16)) {
                                 this.flagCell(cx + this.boardX, cy + this.boardY);
                              } else {
                                 this.actionCount = 0;
                                 this.handleCellTap(cx + this.boardX, cy + this.boardY, false, 0);
                                 this.refreshCell(cx, cy);
                                 // Unlike the # path, a tap here counts as hitting a mine only
                                 // when screenState is 0.
                                 this.hitMine |= this.screenState == 0 && this.actionCount >= this.cellTotal;
                              }
                           }
                        }
                     }
                  }

                  if (this.hitMine) {
                     this.showMessage(RecordStoreUtil.getRowName(163), -1, 3000, settings, 50001);
                     this.scoreBonus += 20000L;
                  }
                  if (this.cellQueue.size() > 0) {
                     this.sortItems();
                  } else {
                     this.mode = 0;
                  }

                  // The area action is used once: fastScroll and actionDir are cleared, and
                  // leaving actionDir 2 also sets lastAction, as the * key does.
                  this.fastScroll = 0;
                  
                  if (this.actionDir == 1) {
                     this.actionDir = 0;
                  } else if (this.actionDir == 2) {
                     this.actionDir = 0;
                     this.lastAction = flagOn;
                  }

                  this.actionDir = 0;
               }
            } else if ((dialogCounter & 4) != 0) {
               // With an action mode active, this key bit steps actionIndex down and skips 1. For
               // example, 3 goes to 2, and 2 goes to 1 and then on to 0.
               if (this.actionDir >= flagOn) {
                  if (this.actionIndex > 0) {
                     --this.actionIndex;
                     if (this.actionIndex == 1) {
                        --this.actionIndex;
                     }

                     // Restarting the blink animation from offset 0 makes the new selection show
                     // at once.
                     this.blinkState = flagOn;
                     this.animOffset = 0;
                  }
                  resetInput();
                  dialogCounter = 0;
                  lastKeyCode = 0;
               } else {
                  //если автоперемещение 
                  if (this.autoMode == flagOn) {
                     // In autoMode the sprite is hidden while cursorMode is 4 or 2 and shown
                     // otherwise, on every cursor key.
                     playerSprite.setVisible(this.cursorMode != 4 && this.cursorMode != 2);
                  }

                  long currentMillis = System.currentTimeMillis();
                  //курсор сдвигается не чаще, чем раз в delay мс
                  if (this.cursorPos[0] > this.boardX && currentMillis - this.keyRepeatTimer >= (long)this.delay) {
                     --this.cursorPos[0];
                     this.keyRepeatTimer = currentMillis;
                     // In autoMode both offsets shift by one cell size on every step; otherwise
                     // the view scrolls by frameSize only when the board is too big for the screen
                     // and the cursor is clear of the edges.
                     if (this.autoMode == flagOn) {
                        this.offsetX2 -= this.cellWidth;
                        this.offsetY2 -= this.cellHeight2;
                        --this.viewX;
                        
                     } else if (screenWidth < frameSize * (this.boardWidth - 12) && this.cursorPos[0] >= edgeMargin + this.boardX && this.cursorPos[0] < this.cols + this.boardX - edgeMargin - 1) {
                        --this.viewX;
                        this.offsetX2 -= (int)frameSize;
                     }
                  }
               }
            } else if ((dialogCounter & 32) != 0) {
                if (this.actionDir >= flagOn) {
                   // Steps actionIndex up, skipping 1, and stops at 3: 0 goes to 1 and then on to
                   // 2, and 2 goes to 3.
                   if (this.actionIndex < 3) {
                      ++this.actionIndex;
                      if (this.actionIndex == 1) {
                         ++this.actionIndex;
                      }

                      this.blinkState = flagOn;
                      this.animOffset = 0;
                   }

                   resetInput();
                   dialogCounter = 0;
                   lastKeyCode = 0;
                } else {
                   if (this.autoMode == flagOn) {
                         playerSprite.setVisible(this.cursorMode != 4 && this.cursorMode != 2);
                      }

                   long currentMillis = System.currentTimeMillis();
                   // Mirror of the left step. With boardX 0, cols 20 and edgeMargin 5, the view
                   // follows only while the new column is between 6 and 14.
                   if (this.cursorPos[0] < this.boardX + this.cols - 1 && currentMillis - this.keyRepeatTimer >= (long)this.delay) {
                     ++this.cursorPos[0];
                      this.keyRepeatTimer = currentMillis;
                      if (this.autoMode == flagOn) {
                         this.offsetX2 += this.cellWidth;
                         this.offsetY2 += this.cellHeight2;
                         ++this.viewX;
                      } else if (screenWidth < frameSize * (this.boardWidth - 12) && this.cursorPos[0] >= edgeMargin + this.boardX + 1 && this.cursorPos[0] < this.cols + this.boardX - edgeMargin) {
                         ++this.viewX;
                         this.offsetX2 += (int)frameSize;
                      }
                   }
                }
             } else if ((dialogCounter & 2) != 0) {
                // Vertical steps are ignored entirely while an action mode is active; they never
                // change actionIndex.
                if (this.actionDir == 0) {
                   if (this.autoMode == flagOn) {
                      playerSprite.setVisible(this.cursorMode != 4 && this.cursorMode != 2);
                   }

                   long currentMillis = System.currentTimeMillis();
                   if (this.cursorPos[1] > this.boardY && currentMillis - this.keyRepeatTimer >= (long)this.delay) {
                     --this.cursorPos[1];
                      this.keyRepeatTimer = currentMillis;
                      if (this.autoMode == flagOn) {
                         this.offsetX2 += this.cellWidth;
                         this.offsetY2 -= this.cellHeight2;
                         --this.viewY;
                      } else if (this.backgroundImage != null && screenHeight - this.backgroundImage.getHeight() < frameSize * (this.boardHeight - 12) && this.cursorPos[1] >= edgeMargin + this.boardY && this.cursorPos[1] < this.gridRows + this.boardY - edgeMargin - 1) {
                         this.offsetY2 -= (int)frameSize;
                         --this.viewY;
                      }
                   }
                }
             } else if ((dialogCounter & 64) != 0) {
                if (this.actionDir == 0) {
                   if (this.autoMode == flagOn) {
                      playerSprite.setVisible(this.cursorMode != 4 && this.cursorMode != 2);
                   }

                   long currentMillis = System.currentTimeMillis();
                   // The cursor cannot go below the board's last row, gridRows-1 rows past boardY.
                   if (this.cursorPos[1] < this.boardY + this.gridRows - 1 && currentMillis - this.keyRepeatTimer >= (long)this.delay) {
                     ++this.cursorPos[1];
                      this.keyRepeatTimer = currentMillis;
                      if (this.autoMode == flagOn) {
                         this.offsetX2 -= this.cellWidth;
                         this.offsetY2 += this.cellHeight2;
                         ++this.viewY;
                      } else if (this.backgroundImage != null && screenHeight - this.backgroundImage.getHeight() < (int)frameSize * (this.boardHeight - 12) && this.cursorPos[1] >= edgeMargin + this.boardY + 1 && this.cursorPos[1] < this.gridRows + this.boardY - edgeMargin) {
                         this.offsetY2 += (int)frameSize;
                         ++this.viewY;
                      }
                   }
                }
             } else if (lastKeyCode == 48 && this.screenState == 0 && this.blockedA == 0 && this.blockedB == 0 && !this.busy2) {
            	//клавиша 0
                if (this.cachedKey != 0 && this.lastAction != flagOn) {
                   this.lastAction = flagOn;
                   this.actionDir = 0;
                } else {
                   this.cachedKey = flagOn;
                   this.lastAction = 0;
                }

                resetInput();
                dialogCounter = 0;
                lastKeyCode = 0;
             } else if (lastKeyCode == 42 && this.screenState == 0 && this.blockedA == 0 && this.blockedB == 0 && !this.busy2) {
                // Key * (code 42) cycles the action mode. From 1 or 2 it goes back to 0, and
                // leaving 2 also sets lastAction. From 0 it enters 1 if cachedKey is set, or
                // otherwise 2 with cachedKey then set.
                if (this.actionDir == 1) {
                   this.actionDir = 0;
                } else if (this.actionDir == 2) {
                   this.actionDir = 0;
                   this.lastAction = flagOn;
                } else if (this.actionDir == 0 && this.cachedKey == flagOn) {
                   this.cachedKey = flagOn;
                   this.lastAction = 0;
                   this.actionDir = 1;
                } else if (this.actionDir == 0 && this.cachedKey == 0) {
                   this.cachedKey = flagOn;
                   this.lastAction = 0;
                   this.actionDir = 2;
                }

                // Any change of mode starts the menu at index 0 and cancels a pending area action.
                this.actionIndex = 0;
                this.fastScroll = 0;
                resetInput();
                dialogCounter = 0;
                lastKeyCode = 0;
             } else if ((keyState & 1024) != 0 && this.fadeState == 0 && dialogLock == 0) {
                // keyState 1024, accepted only when not fading and dialogLock is 0, leaves action
                // mode the same way * does. It also cancels a pending area action.
                if (this.actionDir >= flagOn) {
                   this.actionIndex = 0;
                   if (this.actionDir == 1) {
                      this.actionDir = 0;
                   } else if (this.actionDir == 2) {
                      this.actionDir = 0;
                      this.lastAction = flagOn;
                   }
                   resetInput();
                   dialogCounter = 0;
                   lastKeyCode = 0;
                }
                
                if (this.fastScroll == flagOn) {
                   this.fastScroll = 0;
                   resetInput();
                   dialogCounter = 0;
                   lastKeyCode = 0;
                }
             }

             // Debug keys, active only while autoReveal is set; each one consumes the key so it
             // acts once per press.
             if (this.autoReveal) {
                if (lastKeyCode == 49) {
                   this.radarActive = !this.radarActive; //переключаем радар
                   lastKeyCode = 0;
                   resetInput();
                } else if (lastKeyCode == 50) { //чит: открываем все клетки без мин
                   for(int cx = 0; cx < this.cols; ++cx) {
                      for(int cy = 0; cy < this.gridRows; ++cy) {
                         // Key 2 reveals every hidden cell without a mine: it sets bit 128, picks
                         // the tile from the mine count around the cell, and counts the cell in
                         // cellCount.
                         if (!isFlagSet(this.board2[cx][cy], 16) && !isFlagSet(this.board2[cx][cy], 128)) {
                             this.board2[cx][cy] = (byte)(this.board2[cx][cy] | 128);
                             this.tileMap[0][cx + this.boardX][cy + this.boardY] = (byte)(8 + this.tileBases[this.themeIndex]);
                            int minesAround = 0;

                            for(int nx = cx - 1; nx <= cx + 1; ++nx) {
                               for(int ny = cy - 1; ny <= cy + 1; ++ny) {
                                  if (nx >= 0 && nx < this.board2.length && ny >= 0 && ny < this.board2[0].length && isFlagSet(this.board2[nx][ny], 16)) {
                                     ++minesAround;
                                  }
                               }
                            }

                            // An empty cell keeps tile base+8; otherwise the tile is the count
                            // minus one plus the base, so 3 mines around gives base+2.
                            if (minesAround > 0) {
                                this.tileMap[0][cx + this.boardX][cy + this.boardY] = (byte)(minesAround - 1 + this.tileBases[this.themeIndex]);
                            }

                            ++this.cellCount;
                         }
                      }
                   }

                   lastKeyCode = 0;
                   resetInput();
                } else if (lastKeyCode == 51) { //чит: закрываем все клетки
                   for(int cx = 0; cx < this.cols; ++cx) {
                      for(int cy = 0; cy < this.gridRows; ++cy) {
                         // Key 3 hides every cell again. The number is cleared first, and each
                         // counter is decreased for the bits about to be cleared; bit 64 counts
                         // only when screenState is above 1.
                         this.board2[cx][cy] = withLowNibble(this.board2[cx][cy], 0);
                         if (isFlagSet(this.board2[cx][cy], 128)) {
                            --this.cellCount;
                         }

                         if (isFlagSet(this.board2[cx][cy], 32)) {
                            --this.flagCounts[0];
                         }

                         if (isFlagSet(this.board2[cx][cy], 64) && this.screenState > 1) {
                            --this.flagCounts[1];
                         }

                         // The masks -129, -33 and -65 clear bits 128, 32 and 64 and leave the
                         // mine bit 16.
                         this.board2[cx][cy] = (byte)(this.board2[cx][cy] &= -129);
                         this.board2[cx][cy] = (byte)(this.board2[cx][cy] &= -33);
                         this.board2[cx][cy] = (byte)(this.board2[cx][cy] &= -65);
                          this.tileMap[0][cx + this.boardX][cy + this.boardY] = -1;
                          this.tileMap[0][cx + this.boardX][cy + this.boardY] = (byte)(11 + this.tileBases[this.themeIndex]);
                      }
                   }

                   lastKeyCode = 0;
                   resetInput();
                } else if (lastKeyCode == 52) {
                   money += 1000;
                   this.showMessage("Added 1000 moneys", -1, 2000, cursorSprite2, 50001);
                   lastKeyCode = 0;
                   resetInput();
                } else if (lastKeyCode == 54) { //чит: ставим флаги на все мины
                   flagLoop:
                   for(int cx = 0; cx < this.cols; ++cx) {
                      for(int cy = 0; cy < this.gridRows; ++cy) {
                          // Key 6 flags mines until flagCounts[selectedIndex] goes above
                          // mineCount2. The mine test reads the value taken before bit 64 is
                          // cleared, so a mine that carried that mark is only unmarked in this
                          // pass, not flagged.
                          if (this.flagCounts[this.selectedIndex] > this.mineCount2) {
                             break flagLoop;
                          }

                          byte cell = this.board2[cx][cy];
                          if (isFlagSet(cell, 64)) {
                              this.tileMap[0][cx + this.boardX][cy + this.boardY] = (byte)(11 + this.tileBases[this.themeIndex]);
                              this.tileMap[0][cx + this.boardX][cy + this.boardY] = -1;
                              this.board2[cx][cy] = (byte)(this.board2[cx][cy] &= -65);
                          }

                          if (isFlagSet(cell, 16) && !isFlagSet(cell, 32) && !isFlagSet(cell, 64)) {
                             this.flagCell(cx + this.boardX, cy + this.boardY);
                          }
                       }
                    }

                   lastKeyCode = 0;
                   resetInput();
                }
             }

             // In autoMode, a hidden sprite with cursorMode other than 4 ends the game, unless
             // finishBlocked is set.
             if (this.autoMode == flagOn && !playerSprite.isVisible() && this.cursorMode != 4 && this.finishBlocked == 0) {
                this.finished = flagOn;
             }

         }
      }
   }
}
