/*
 * Sets up and runs one level of a mine-finding grid game on a MIDP canvas, and keeps both players'
 * per-level state in fields. setCell is the entry point for a level: it calls resetGame, picks the
 * board size and mine count, loads the level file, saves or restores progress, loads sprites and
 * sound, and raises loadProgress from 0 to 100 with a flushGraphics after each stage. buildPath
 * fills pathList with the single-cell {col,row} steps that lead from a start position to a target
 * cell. showMessage sets the static text position, speed and timing fields, and drawHud reads them
 * on every frame to draw, move and expire the message. setPlayerAnimation and loadCursorSkin cache
 * the last clip they applied, so repeated calls do not restart a sprite animation.
 */
package unnamed;

import SoldaLin.JAmain;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Runnable canvas whose fields are shared by the level setup, path, message and animation methods
 * below; ON and OFF are the byte values used for most of the two-state fields.
 */
public final class Game extends GameCanvas implements Runnable {
   /**
    * Screen size used to centre message text and to scatter particles; it is not read back from
    * the canvas.
    */
   private static int screenWidth = 240;
   private static int screenHeight = 320;
   private byte loading = OFF;
   public static SoundPlayer soundPlayer = null;
   public static final Random random = new Random();
   public static byte ON = 1;
   public byte selectedItem = -1;
   public static byte OFF = 0;
   public static JAmain midlet = null;
   private static boolean running = true;
   public static int tickDelay = 20;
   public int messageDuration = 1500;
   /**
    * String ids passed to Resources.getString; entry 1 is shown when a saved game is resumed.
    */
   private static final int[] ITEM_IDS = new int[]{83, 84, 85, 86, 87};
   public static byte autoMove;
   private static int[][] particles;
   public byte loadProgress = 0;
   public static int lastKey;
   private static String resourcePath;
   private static final int[] lookupTable;
   public static TextFont font2;
   public TextFont currentScene = null;
   public static Font font;
   public byte cursorMode = OFF;
   public int scrollOffset = 0;
   public byte currentPlayer = 0;
   public byte[] levelFlags = new byte[2];
   public int[][] cursorPos2 = new int[2][2];
   public int[][] buttonRects = new int[2][2];
   public int[] lastPathStep = new int[2];
   public byte bonusSide = 0;
   public int keyCode;
   public boolean bonusDone = false;
   public int frameCount = 0;
   public byte helpVisible = OFF;
   public byte alarmState = OFF;
   public byte choiceIndex = 0;
   public byte helpShown = OFF;
   public byte actionState2 = OFF;
   public int cellsOpened;
   private byte highlightIndex = -1;
   public byte facing;
   public int elapsedSeconds;
   public int fieldR;
   public long startTime;
   public int elapsed;
   private static int clipIndexA;
   private static int clipIndexB;
   public byte[] levelHeader = null;
   /**
    * Indexed by levelIndex, in step with levelSizes ({width,height}) and LEVEL_MINES, whose second
    * index is bonusKind (0..2).
    */
   public String[] LEVEL_FILES = new String[]{"1u_10_10.mim", "2l_10_15.mim", "3t_15_15.mim", "4m_15_20.mim", "5v_15_30.mim"};
   public byte[][] levelSizes = new byte[][]{{10, 10}, {10, 15}, {15, 15}, {15, 20}, {15, 30}};
   public byte[][] LEVEL_MINES = new byte[][]{{10, 12, 17}, {17, 20, 24}, {27, 32, 38}, {39, 45, 54}, {63, 72, 86}};
   public int[] cursorPos = new int[2];
   private static byte START_MODE;
   private byte actionDone = OFF;
   private Board board;
   private byte bonusPhase = OFF;
   private Sprite bonusSprite = null;
   private int bonusTimer;
   private byte actionState = 0;
   private int bonusSpeed = 0;
   /**
    * {-1,-1} marks that the bonus has no position yet; resetGame restores this value.
    */
   private int[] bonusPos = new int[]{-1, -1};
   private int[] bonusVel = new int[]{0, 0};
   private byte bonusBob = 0;
   private byte bobPhase = 0;
   public static int textY;
   public static int textX;
   public static int textSpeed;
   public static long elapsedTime;
   public static String helpText;
   private static byte cursorFrames;
   private static byte cursorSet;
   private static final int[][] CURSOR_FRAMES;
   private static Sprite cursorSprite;
   private static Dialog dialog;
   private static String pendingMessage;
   private static byte newGameFlag;
   public byte gameMode = -1;
   public int offsetX = 0;
   public byte lastDir = -1;
   public Image blankIcon = null;
   public Image buttonImage = null;
   private int msgType = 50001;
   public byte[][] cellFlags;
   public int boardWidth;
   public int mapOffsetX;
   public int boardHeight;
   public int mapOffsetY;
   public int mineCount = 0;
   public int animLimit = 0;
   public int bonusC = 0;
   /**
    * Set to 4 by resetGame and to 0 by buildPath.
    */
   private byte cellVisitState = 4;
   private static final int[][][][] DETECTOR_FRAMES;
   private static Sprite player;
   private static Sprite dropTarget;
   public byte actionPending = OFF;
   public byte crouchState = OFF;
   private byte difficulty = 1;
   private int lastFrame = 0;
   private int endTimer = 0;
   public static byte active;
   public int lastPressed = 0;
   /**
    * Holds int[]{col,row} steps filled by buildPath, starting with the first step away from the
    * start cell.
    */
   public Vector pathList = new Vector();
   private byte[] playerStatsA;
   private byte[] playerStatsB;
   private int careerScoreA = 0;
   private int careerScoreB = 0;
   public byte careerStageA = 0;
   private byte colorIdx = 0;
   private byte levelIndex = 0;
   private byte fromMenu;
   private int animCounter = -1;
   private byte defaultSfx = ON;
   public boolean flashing = false;
   /**
    * After setCell, cursorMaxY is the row just above the board and cursorMinY the row just below
    * it.
    */
   private int cursorMinY = -1;
   private int cursorMaxY = -1;
   private byte bonusKind = 0;
   private long cumulativeTime = 0L;
   private static int[] clipIndices;
   private static int[] detectorFrames;
   private static int bestScore;
   public int boardMarginX;
   public int bonusCol;
   public boolean dashing;
   private boolean exitFlag;
   public boolean hintShown = false;
   public int[] cellCounts = new int[]{0, 0};
   public Image backdrop;
   public long deadlineTime = 0L;
   public byte introStage = 0;
   public byte direction = ON;
   public Image invBarImage = null;
   private byte barState = OFF;
   private int barOffset = 0;
   public int effectTimer;
   public Image gearImage = null;

   /**
    * Walks from (strideX,strideY) in a fixed order: down to the top board row (diagonal ON only),
    * into the column range, vertically past the edge rows, then horizontally to col and finally
    * vertically to row. Example with mapOffset 11, start (10,11), target (13,15) and diagonal OFF:
    * (11,11), (12,11), (13,11), (13,12)..(13,15), and the last step is then dropped, so the path
    * ends at (13,14).
    */
   private void buildPath(int strideX, int strideY, int col, int row, int diagonal) {
      // Clears the record of the previous walk before a new list is built.
      lastFrame = 0;
      lastPathStep[0] = -1;
      lastPathStep[1] = -1;
      bonusSide = -1;
      direction = 0;
      pathList.removeAllElements();
      cellVisitState = 0;
      // Same start and target: with diagonal OFF the only step is the cell directly above the
      // target, and with diagonal ON the list stays empty.
      if (strideX == col && strideY == row) {
         if (diagonal == OFF) {
            pathList.addElement(new int[]{col, row - 1});
         }

      } else {
         int i = strideY;

         int j;
         int k;
         // Each step is appended after the counter moves, so the start cell itself is never in the
         // list.
         for(j = strideX; diagonal == ON && i < mapOffsetY; pathList.addElement(new int[]{j, i})) {
            ++i;
         }

         while(j < mapOffsetX) {
            ++j;
            pathList.addElement(new int[]{j, i});
         }

         // boardWidth+mapOffsetX is the first column right of the board, so this loop only runs
         // for a start beyond it.
         while(j > boardWidth + mapOffsetX) {
            --j;
            pathList.addElement(new int[]{j, i});
         }

         while(i > boardHeight + mapOffsetY) {
            --i;
            pathList.addElement(new int[]{j, i});
         }

         while(j > col) {
            --j;
            pathList.addElement(new int[]{j, i});
         }

         while(j < col) {
            ++j;
            pathList.addElement(new int[]{j, i});
         }

         while(i < row) {
            ++i;
            pathList.addElement(new int[]{j, i});
         }

         while(i > row) {
            --i;
            pathList.addElement(new int[]{j, i});
         }

         // Without diagonal the target cell is removed, leaving the walker next to it instead of
         // on it.
         if (diagonal == OFF) {
            k = pathList.size();
            if (k > 0) {
               pathList.removeElementAt(k - 1);
            }
         }

         k = pathList.size();
         // Only a non-empty path under manual control selects the current player's stored position
         // in cursorPos2.
         if (k > 0 && autoMove == OFF) {
            selectCell(cursorPos2[currentPlayer][0], cursorPos2[currentPlayer][1]);
         }

      }
   }

   /**
    * Returns every per-level field to its starting value; setCell calls it before it reads level
    * data, so any value set earlier in setCell survives only if this method does not touch it.
    */
   private final void resetGame() {
      releaseImages();
      animCounter = -1;
      defaultSfx = ON;
      // The bar starts 300 pixels off position.
      barOffset = -300;
      lastPathStep[0] = -1;
      lastPathStep[1] = -1;
      bonusSide = -1;
      buttonRects[1][1] = buttonRects[1][0] = buttonRects[0][1] = buttonRects[0][0] = 0;
      blankIcon = null;
      buttonImage = null;
      lastPressed = 0;
      active = OFF;
      cellVisitState = 4;
      bonusDone = false;
      crouchState = OFF;
      elapsedSeconds = 0;
      cellsOpened = 0;
      cellCounts[0] = 0;
      cellCounts[1] = 0;
      fieldR = 0;
      scrollOffset = 0;
      helpVisible = OFF;
      alarmState = OFF;
      hintShown = false;
      barState = OFF;
      bestScore = 0;
      elapsedTime = -1L;
      elapsedSeconds = 0;
      startTime = 0L;
      fieldR = 0;
      elapsed = 0;
      setBoardPos(1, 0);
      boardMarginX = -1;
      bonusCol = 3;
      actionPending = OFF;
      // The board's top-left cell is (11,11); both players wait one column to its left on the top
      // row, and cursorPos starts on the top-left cell.
      mapOffsetY = 11;
      mapOffsetX = 11;
      cursorPos2[0][0] = mapOffsetX - 1;
      cursorPos2[0][1] = mapOffsetY;
      cursorPos2[1][0] = mapOffsetX - 1;
      cursorPos2[1][1] = mapOffsetY;
      helpShown = OFF;
      actionState2 = OFF;
      // The open dialog is closed before its reference is dropped.
      if (dialog != null) {
         dialog.close();
      }

      dialog = null;
      pendingMessage = null;

      endTimer = 0;
      deadlineTime = -1L;
      introStage = 0;
      cursorPos[0] = mapOffsetX;
      cursorPos[1] = mapOffsetY;
      bonusPhase = OFF;
      bonusSprite = null;
      bonusTimer = 0;
      actionState = 0;
      bonusSpeed = 0;
      bonusPos = new int[]{-1, -1};
      bonusVel = new int[]{0, 0};
      bonusBob = 0;
      bobPhase = 0;
      setBoardPos(1, 0);
      // The cursor sprite is built only once; its frame width is the image width divided by
      // cursorFrames.
      if (cursorSprite == null) {
         Image image = Resources.loadImage(resourcePath + "cursore.png");
         cursorSprite = new Sprite(image, image.getWidth() / cursorFrames, image.getHeight());
         cursorSprite.setFrameSequence(CURSOR_FRAMES[cursorSet]);
         loadCursorSkin(cursorSet);
      }

      // The inventory bar image is loaded again on every reset.
      invBarImage = Resources.loadImage(resourcePath + "invbar.png");
   }

   /**
    * flag 0 starts a new game from the menu choices, flag 1 only clears newGameFlag, and flag 2
    * resumes saved progress for mode 1 (free play) or mode 0 (career). Mode 3 is the two-player
    * game that owns a Board.
    */
   public final void setCell(byte mode, int level, int variant, byte flag) {
      this.gameMode = mode;
      if (gameMode == 0 || gameMode == 1) {
         dashing = false;
         exitFlag = false;
      }

      loading = ON;
      loadProgress = 0;
      flushGraphics();
      resetGame();
      byte loadResult = OFF;
      // Math.abs of nextInt()%2 turns -1, 0 or 1 into 0 or 1; the value chooses the alternate
      // level-1 file and its particle effect.
      fromMenu = (byte)Math.abs(random.nextInt() % 2);
      if (flag == 0) {
         levelIndex = (byte)level;
         bonusKind = (byte)variant;
         // The menu's highlight and direction choices become the two players' sprite sets, which
         // index DETECTOR_FRAMES.
         careerStageA = highlightIndex;
         colorIdx = lastDir;
         currentPlayer = 0;
         cumulativeTime = 0L;
         careerScoreA = START_MODE;
         careerScoreB = START_MODE;
         playerStatsA[3] = playerStatsA[2] = playerStatsA[1] = playerStatsA[0] = 0;
         playerStatsB[3] = playerStatsB[2] = playerStatsB[1] = playerStatsB[0] = 0;
         // In mode 3 the second player's set always differs from the first's: set 0 gives 1 or 2,
         // set 2 gives 0 or 1, and set 1 gives 0, or 2 after the bump. The player who moves first
         // is then drawn at random.
         if (this.gameMode == 3) {
            byte pick = (byte)Math.abs(random.nextInt() % 2);
            if (careerStageA == 0) {
               colorIdx = (byte)(pick + 1);
            } else if (careerStageA == 2) {
               colorIdx = pick;
            } else {
               colorIdx = pick;
               if (careerStageA == colorIdx) {
                  ++colorIdx;
               }
            }

            currentPlayer = (byte)Math.abs(random.nextInt() % 2);
            lastPressed = currentPlayer;
         }
      } else if (flag == 1) {
         newGameFlag = OFF;
      } else if (flag == 2) {
         facing = ON;
         newGameFlag = OFF;
         if (gameMode == 1) {
            this.loadFreePlayState();
            lastPressed = currentPlayer;
         } else if (gameMode == 0) {
            loadResult = this.loadCareerState();
         }
      }

      loadProgress = 20;
      flushGraphics();
      boardWidth = levelSizes[levelIndex][0];
      boardHeight = levelSizes[levelIndex][1];
      // Cursor rows are limited to one row beyond each board edge.
      cursorMaxY = mapOffsetY - 1;
      cursorMinY = mapOffsetY + boardHeight;
      if (levelIndex == 1 && fromMenu == ON) {
         // The effect timer starts at a random value from 0 to 525.
         effectTimer = Math.abs(random.nextInt() % 526);

         for(int i = 0; i < particles.length; ++i) {
            // x lies in -5..244 for a 240-wide screen, so particles can start just off either
            // side; y lies in 0..319 and the speed in 1..3.
            particles[i][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
            particles[i][1] = Math.abs(random.nextInt() % screenHeight);
            particles[i][2] = 1;
            particles[i][3] = Math.abs(random.nextInt() % 3) + 1;
         }
      } else if (levelIndex == 3) {
         // For level 3, field 2 is randomly 0 or 1 and the speed is 1 or 2.
         for(int i = 0; i < particles.length; ++i) {
            particles[i][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
            particles[i][1] = Math.abs(random.nextInt() % screenHeight);
            particles[i][2] = Math.abs(random.nextInt() % 2);
            particles[i][3] = Math.abs(random.nextInt() % 2) + 1;
         }
      }

      loadProgress = 30;
      flushGraphics();
      // Worked example for the level-0 board (10x10) with bonusKind 0: 10 mines, (20<<16)/100 =
      // 13107, 65536-13107 = 52429, *30>>16 = 24, and 24*91749/65535 = 33.
      mineCount = LEVEL_MINES[levelIndex][bonusKind];
      // 16.16 fixed-point scaling of the share of mine-free cells
      animLimit = ((65536 - (2 * mineCount << 16) / (boardWidth * boardHeight)) * 30 >> 16) * 91749 / 65535;
      loadProgress = 35;
      flushGraphics();
      if (bonusKind == 2) {
         // The hardest variant scores 23 per mine and the others 20, so 10 mines give 200.
         bonusC = mineCount * 23;
      } else {
         bonusC = mineCount * 20;
      }

      // Level 1 with fromMenu set loads the alternate layout file.
      if (levelIndex == 1 && fromMenu == ON) {
         loadLevel("2l_10_15_r.mim");
      } else {
         loadLevel(LEVEL_FILES[levelIndex]);
      }

      // A new flag grid is allocated after the level is loaded, so no marks carry over from the
      // previous level.
      cellFlags = new byte[boardWidth][boardHeight];
      // For flag 2, loadResult can only be ON through loadCareerState in mode 0, so a free-play
      // resume skips moveCursor and the save.
      if (flag != 2 || flag == 2 && loadResult == ON) {
         moveCursor(boardWidth, boardHeight);
         if (gameMode == 0) {
            saveCareerState(OFF);
         } else if (gameMode == 1 || gameMode == 3) {
            saveFreePlayState();
         }
      }

      loadProgress = 70;
      flushGraphics();
      levelFlags[0] = careerStageA;
      levelFlags[1] = colorIdx;
      // Player 0 starting sets actionDone; in mode 3 player 1 starting clears it.
      if (currentPlayer == 0) {
         actionDone = ON;
      } else if (currentPlayer == 1 && gameMode == 3) {
         actionDone = OFF;
      }

      // The player sprite is loaded only once, with the sprite set of whoever moves first.
      if (player == null) {
         loadSprite(levelFlags[currentPlayer]);
      }

      if (gameMode == 3) {
         board = new Board(cellFlags, boardWidth, boardHeight, (byte)2);
         // On resume the Board takes the saved state from levelHeader, and the buffer is then
         // released.
         if (flag == 2) {
            board.restoreState(levelHeader);
            levelHeader = null;
         }
      }

      loadProgress = 80;
      flushGraphics();
      Image beam;
      if (flashing) {
         beam = Resources.loadImage(resourcePath + "fascio.png");
      } else {
         beam = Resources.loadImage(resourcePath + "fascio.png");
      }

      // The beam pixels are copied into a new RGB image with alpha processing enabled, which
      // becomes gearImage.
      int[] pixels = new int[beam.getWidth() * beam.getHeight()];
      beam.getRGB(pixels, 0, beam.getWidth(), 0, 0, beam.getWidth(), beam.getHeight());
      gearImage = Image.createRGBImage(pixels, beam.getWidth(), beam.getHeight(), true);
      if (flag == 2) {
         // A resumed game shows string 1 for 4000 ms; otherwise animCounter starts at 4 when
         // choiceIndex is OFF.
         this.showMessage(Resources.getString(ITEM_IDS[1]), -1, 4000, font2, 0);
      } else if (choiceIndex == OFF) {
         animCounter = 4;
      }

      loadMenuImages();
      loadProgress = 90;
      flushGraphics();
      // Any current player is stopped and released before the garbage collection request.
      if (soundPlayer != null) {
         soundPlayer.stop();
         soundPlayer.release();
      }

      JAmain.Systemgc();
      if (choiceIndex == OFF) {
         selectCell(cursorPos[0], cursorPos[1]);
      }

      // A career game that loaded successfully restarts through restartGame. Other games play the
      // level theme when soundMode is 1, except a career game started fresh.
      if (loadResult == ON && gameMode == 0) {
         newGameFlag = ON;
         this.restartGame();
      } else if (soundPlayer != null && Camera.soundMode == 1 && (gameMode != 0 || flag == 2)) {
         soundPlayer.playTheme(levelIndex);
      }

      loadProgress = 100;
      flushGraphics();
      // Clearing loading and loadProgress marks the end of the load stages.
      loading = OFF;
      loadProgress = 0;
   }

   /**
    * Types: 0 forces font2, 50000 enters from off screen at the side given by the sign of speed,
    * 50001 moves vertically, and 50002 scrolls horizontally like a ticker above the backdrop.
    * elapsedTime is stamped last, and drawHud treats -1 as no message.
    */
   private void showMessage(String text, int speed, int duration, TextFont textFont, int type) {
      this.msgType = type;
      currentScene = textFont;
      if (type == 0) {
         currentScene = font2;
      }

      messageDuration = duration;
      textY = 0;
      textX = 0;
      helpText = text;
      if (currentScene != null) {
         // Winner messages always use font2, whatever font was passed.
         if (text.equals("GIOCATORE 1 HAI VINTO!") || text.equals("GIOCATORE 2 HAI VINTO!")) {
            currentScene = font2;
         }

         // Shift binds looser than minus, so this is (screenWidth - width) / 2; a 100-pixel string
         // gives x = 70.
         textX = screenWidth - currentScene.stringWidth(text) >> 1;
         textY = screenHeight - currentScene.height >> 1;
      } else {
         // With no bitmap font, the bold medium system font is used and stored for drawHud.
         font = Font.getFont(0, 1, 0);
         textX = screenWidth - font.stringWidth(text) >> 1;
         textY = screenHeight - font.getHeight() >> 1;
      }

      if (type == 50000) {
         if (currentScene != null) {
            if (speed < 0) {
               // Starts half the text width beyond the right edge when moving left, or half the
               // width before the left edge when moving right.
               textX = screenWidth + (currentScene.stringWidth(helpText) >> 1);
            } else {
               textX = -(currentScene.stringWidth(helpText) >> 1);
            }
         } else if (speed < 0) {
            textX = screenWidth + (font.stringWidth(helpText) >> 1);
         } else {
            textX = -(font.stringWidth(helpText) >> 1);
         }
      } else if (type == 50002) {
         // The ticker starts one pixel past the right edge, one line above the backdrop's height
         // from the bottom.
         textX = screenWidth + 1;
         if (currentScene != null) {
            textY = screenHeight - backdrop.getHeight() - currentScene.height - 1;
            // messageDuration is reused as a negative x limit: a 120-pixel text is removed once
            // textX < -120, and drawHud's timeout ignores durations below -1.
            messageDuration = -currentScene.stringWidth(text);
         } else {
            textY = screenHeight - backdrop.getHeight() - font.getHeight() - 1;
            messageDuration = -font.stringWidth(text);
         }
      }

      textSpeed = speed;
      elapsedTime = System.currentTimeMillis();
   }

   /**
    * Must be called once per frame after showMessage; it draws helpText and advances its position
    * by textSpeed.
    */
   private void drawHud(Graphics graphics) {
      if (elapsedTime != -1L && helpText != null) {
         // The timeout only applies when messageDuration is at least -1, so ticker messages are
         // removed by position instead.
         if (System.currentTimeMillis() - elapsedTime >= messageDuration && messageDuration >= -1) {
            helpText = null;
            elapsedTime = -1L;
         } else {
            String line;
            // a '|' splits the message into two centred lines
            if (helpText.indexOf("|") == -1) {
               if (currentScene != null) {
                  currentScene.drawString(graphics, helpText, textX, textY);
               } else {
                  graphics.setFont(font);
                  // Text is black while cursorMode is ON and white otherwise.
                  if (cursorMode == ON) {
                     graphics.setColor(0);
                  } else {
                     graphics.setColor(16777215);
                  }

                  graphics.drawString(helpText, textX, textY, 0);
               }
            } else if (currentScene != null) {
               // Starting half a line above textY centres the two lines on the same point a single
               // line would use.
               int top = textY - (currentScene.height >> 1);
               line = helpText.substring(0, helpText.indexOf("|"));
               currentScene.drawString(graphics, line, screenWidth - currentScene.stringWidth(line) >> 1, top);
               line = helpText.substring(helpText.indexOf("|") + 1);
               currentScene.drawString(graphics, line, screenWidth - currentScene.stringWidth(line) >> 1, top + currentScene.height);
            } else {
               int top = textY - (font.getHeight() >> 1);
               line = helpText.substring(0, helpText.indexOf("|"));
               graphics.setFont(font);
               if (cursorMode == ON) {
                  graphics.setColor(0);
               } else {
                  graphics.setColor(16777215);
               }

               graphics.drawString(line, screenWidth - font.stringWidth(line) >> 1, top, 0);
               line = helpText.substring(helpText.indexOf("|") + 1);
               graphics.drawString(line, screenWidth - font.stringWidth(line) >> 1, top + font.getHeight(), 0);
            }

            // Only 50001 and 50002 move; other types stay where showMessage put them until they
            // time out.
            if (msgType == 50001) {
               textY += textSpeed;
            } else if (msgType == 50002) {
               textX += textSpeed;
               if (textX < messageDuration) {
                  helpText = null;
               }
            }

         }
      } else {
         // A message without a start time is dropped, not drawn.
         helpText = null;
      }
   }

   /**
    * The skin last applied is stored at clipIndexA, and the frame sequence is reset only when it
    * changes, so the cursor animation is not restarted on every call.
    */
   private static void loadCursorSkin(int skin) {
      if (clipIndices[clipIndexA] != skin) {
         clipIndices[clipIndexA] = skin;
         cursorSprite.setFrameSequence(CURSOR_FRAMES[cursorSet]);
      }
   }

   /**
    * step must be 0..3, and larger values are ignored. The pose and step last applied are stored
    * at clipIndexB, so repeating the same pair keeps the running animation.
    */
   private void setPlayerAnimation(int pose, int step) {
      if (player != null && step <= 3) {
         if (clipIndices[clipIndexB] == pose && detectorFrames[clipIndexB] == step) {
            return;
         }

         clipIndices[clipIndexB] = pose;
         detectorFrames[clipIndexB] = step;
         if (currentPlayer == 0) {
            // The sprite set belongs to the player whose turn it is; step>>1 maps steps 0,1 to
            // frame group 0 and steps 2,3 to group 1.
            player.setFrameSequence(DETECTOR_FRAMES[careerStageA][clipIndices[clipIndexB]][step >> 1]);
         } else {
            player.setFrameSequence(DETECTOR_FRAMES[colorIdx][clipIndices[clipIndexB]][step >> 1]);
         }

         // Odd steps set transform 2 and even steps 0, so each frame group serves two steps.
         if (step == 1 || step == 3) {
            player.transform = 2;
         } else {
            player.transform = 0;
         }

         // A player with flag 1 also gets the detector sprite, loaded once as four equal frames.
         if (levelFlags[currentPlayer] == 1) {
            if (dropTarget == null) {
               Image image = Resources.loadImage(resourcePath + "metaldetector.png");
               dropTarget = new Sprite(image, image.getWidth() / 4, image.getHeight());
            }

            // Difficulty 0 or 1 uses frames 0 and 1, others frames 2 and 3, each shown for two
            // ticks.
            if (difficulty == 0 || difficulty == 1) {
               dropTarget.setFrameSequence(new int[]{0, 0, 1, 1});
            } else {
               dropTarget.setFrameSequence(new int[]{2, 2, 3, 3});
            }
         }

      }
   }
}
