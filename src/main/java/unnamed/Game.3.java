/*
 * Runs a GameCanvas grid game whose round state is split between static settings shared by every
 * instance and per-instance fields that are reset between rounds. setup ends a round: it releases
 * cached resources, saves progress according to gameMode, shows the intro screen with any result,
 * and then clears the round flags. setActive pauses or resumes around an interruption by parking
 * direction in savedDirection and restoring it. moveCursor rebuilds cellFlags, using bit 16 to
 * mark mines, and selectCell derives screen offsets in 16.16 fixed point.
 */
package unnamed;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public final class Game extends GameCanvas implements Runnable {
   private static int width = 240;
   public static SoundManager soundManager = null;
   public static final Random random = new Random();
   private static int frameDelay = 100;
   public static byte ON = 1;
   public byte pendingState = -1;
   public static byte OFF = 0;
   private static boolean running = true;
   private static boolean paused2 = false;
   private static byte gameState = Game.OFF;
   public int maxRows = -1;
   public static int tileSize = 40;
   public static int cellSize = 20;
   public static byte soundPlayer;
   public static byte defaultDifficulty;
   public static GameData gameData;
   /**
    * This is evaluated at construction while maxRows is still -1, and -1 / 2 truncates to 0 in
    * Java, so height starts at 0.
    */
   public int height = maxRows / 2;
   public byte activeCursor = 0;
   public int[][] cursorPos2 = new int[2][2];
   public int stepCount = 0;
   public byte tutorialMode = 0;
   public byte quitFlag = Game.OFF;
   public byte levelComplete = Game.OFF;
   public byte stage = 1;
   public int[] cursorPos = new int[2];
   private static MenuScreen currentMap;
   public static byte direction;
   private static byte savedDirection;
   private static TileImage tileImage;
   public byte gameMode = -1;
   public static byte unlockCount;
   public static byte bestStars;
   public byte[][] cellFlags;
   public int originX;
   public int maxX;
   public int maxY;
   public int maxLives = 5;
   public int mineCount = 0;
   private byte levelDirection = 4;
   public static byte menuOpen;
   private byte resultCode = 0;
   private byte showResult = Game.ON;
   public byte bonusUnlocked = Game.OFF;
   public byte[] bestTime = {0, 0, 0};
   private byte stackIndex = 0;
   private long gameTime = 0L;
   /**
    * Each pair is a first and second index into cellFlags, so tutorial placement needs cellFlags
    * to be at least 9 by 10.
    */
   public int[][] presetMines = {{0, 9}, {1, 8}, {5, 9}, {8, 3}, {0, 3}, {4, 1}, {5, 5}, {7, 3}, {2, 6}, {4, 2}};
   public int lastCol;
   public int lastRow;
   public int offsetX;
   public int offsetY;
   /**
    * These are computed once from the static defaults (20 and 10), so later changes to tileSize or
    * cellSize do not update them.
    */
   public int centerX = Game.tileSize / 2;
   public int centerY = Game.cellSize / 2;
   private static byte hitTarget;
   private int animX = 0;
   private int animY = 0;
   private int screenX = 0;
   private int screenY = 0;
   public boolean restarted;
   private boolean restartPending;
   public boolean paused1 = false;

   public final void setup() {
      releaseCaches();
      releaseImages();
      // Progress is saved only for an unfinished round that was not quit, is not the tutorial, and
      // does not have levelDirection 3. In modes 1 and 3, those skipped cases play the free-play
      // cue instead.
      if (levelComplete == OFF) {
         if (quitFlag == OFF && tutorialMode == OFF && levelDirection != 3) {
            if (gameMode != 1 && gameMode != 3) {
               if (gameMode == 0) {
                  saveCareerState(OFF);
               }
            } else {
               saveFreePlayState();
            }
         } else if (gameMode == 1 || gameMode == 3) {
            Resources.playCue("MS_FreePlay");
         }
      }

      if (gameMode == 1) {
         // The result and stack index reach the screen only when the level was completed and
         // showResult is ON. Otherwise -1 placeholders are passed.
         if (levelComplete == ON && showResult == ON) {
            currentMap.showScreen("int.png", null, resultCode, stackIndex, stateFrame(3, 0));
         } else {
            currentMap.showScreen("int.png", null, -1, -1, 0);
         }
      } else if (gameMode == 0) {
         if (resultCode == 4 && levelComplete == ON) {
            // bestTime acts as a per-slot first-win flag that is set to 1 just below. For
            // stackIndex 2 on a first win with unlockCount 1, the screen is id 17 with variant 1
            // and unlockCount becomes 2. A repeat win at the same slot falls through to variant 2.
            if (unlockCount < 3 && stackIndex > 0 && bestTime[stackIndex] == 0) {
               currentMap.showScreen("int.png", null, 15 + stackIndex, 1, (int)gameTime);
               ++unlockCount;
            } else if (stackIndex == 0 && bestTime[stackIndex] == 0) {
               currentMap.showScreen("int.png", null, 15 + stackIndex, 0, (int)gameTime);
               bonusUnlocked = ON;
            } else {
               currentMap.showScreen("int.png", null, 15 + stackIndex, 2, (int)gameTime);
            }

            bestTime[stackIndex] = 1;
            Resources.playEffect("MS_Unlocked");
            // unlock count, stars, bonus flag and the three unlock flags
            Resources.saveData(new StringBuffer("").append(unlockCount).append(",").append(bestStars).append(",").append(bonusUnlocked).append(",").append(bestTime[0]).append(",").append(bestTime[1]).append(",").append(bestTime[2]).toString());
            Resources.flushData();
            Resources.playCue("MS_Career");
         } else {
            currentMap.showScreen("int.png", null, -1, -1, 0);
         }
      } else {
         currentMap.showScreen("int.png", null, -1, -1, 0);
      }

      // The screen is already chosen from these flags, so clearing them only now leaves the next
      // round starting from a neutral state.
      tutorialMode = OFF;
      gameMode = -1;
      menuOpen = OFF;
      levelComplete = OFF;
      quitFlag = OFF;
      direction = ON;
      startFadeIn();
   }

   /**
    * Any value other than ON, including the uninitialised 0, toggles to ON.
    */
   public static byte toggleSound() {
      soundPlayer = soundPlayer == ON ? OFF : ON;
      return soundPlayer;
   }

   public static byte toggleMusic() {
      defaultDifficulty = defaultDifficulty == ON ? OFF : ON;
      return defaultDifficulty;
   }

   public final void setActive(boolean flag0) {
      // Direction 1 marks the paused state, so a repeated activation while paused does nothing.
      // The previous direction is kept in savedDirection so deactivation can restore it.
      if (flag0 && !paused2 && running && direction != 1) {
         if (soundManager != null && MenuScreen.sound == 1) {
            soundManager.pauseSound();
         }

         if (currentMap != null) {
            savedDirection = direction;
            if (gameMode != -1 && direction == 0) {
               if (tutorialMode != Game.ON && menuOpen != Game.ON && direction <= 0) {
                  currentMap.showMainMenu(true);
               } else {
                  currentMap.showMainMenu(false);
               }
            }

            direction = 1;
         }

         if (menuOpen == OFF) {
            stateFrame(2, 0);
         }

         startFadeOut();
         startFadeIn();
      } else if (!flag0 && direction == 1) {
         direction = savedDirection;
         savedDirection = -1;
         // Sound resumes only during live play: no menu, result, quit or pause flag set, direction
         // 0, and a mode chosen.
         if (soundManager != null && MenuScreen.sound == 1 && menuOpen == OFF && levelComplete == OFF && quitFlag == OFF && !paused1 && direction == 0 && gameMode != -1) {
            soundManager.resumeSound(resultCode);
         }

         if (menuOpen == OFF) {
            stateFrame(2, 0);
         }

         // The restarted flag makes the pending restart back to stage 1 happen at most once.
         if (!restarted && restartPending) {
            restarted = true;
            stage = 1;
            stateFrame(0, 0);
         }

         gameState = Game.ON;
         startFadeOut();
         startFadeIn();
      }

      resetInput();
   }

   /**
    * The first pair of loops clears the whole maxX by maxY grid. Placement then covers only the i0
    * by i1 region.
    */
   private void moveCursor(int i0, int i1) {
      int i2 = 0;

      for(int i3 = 0; i3 < maxX; ++i3) {
         for(int i4 = 0; i4 < maxY; ++i4) {
            cellFlags[i3][i4] = 0;
         }
      }

      if (tutorialMode == ON) {
         // fixed mine layout
         for(int i3 = 0; i3 < presetMines.length; ++i3) {
            cellFlags[presetMines[i3][0]][presetMines[i3][1]] = (byte)(cellFlags[presetMines[i3][0]][presetMines[i3][1]] | 16);
         }

      } else {
         // scatter mines at random until mineCount are placed
         while(i2 <= mineCount) {
            random.setSeed(System.currentTimeMillis());

            for(int i3 = 0; i3 < i0; ++i3) {
               for(int i5 = 0; i5 < i1; ++i5) {
                  if (i2 >= mineCount) {
                     return;
                  }

                  int i6 = random.nextInt();
                  int i7 = i6 % frameDelay;
                  if (Math.abs(i7) < maxLives && !hasFlag(cellFlags[i3][i5], 16)) {
                     cellFlags[i3][i5] = (byte)(cellFlags[i3][i5] | 16);
                     ++i2;
                  }
               }
            }
         }

      }
   }

   private void selectCell(int i0, int i1) {
      // 16.16 fixed-point positions
      int i2 = (width << 16) / 2 / tileSize;
      int i3 = (height << 16) / cellSize;
      int i4 = Resources.sine(i2);
      int i5 = Resources.sine(i3);
      // Offsets are recomputed only when the stored last cell differs from the adjusted target.
      // Otherwise the previous animation state is kept.
      if (lastCol != i0 - i5 - i4 || lastRow != i1 - i5 + i4) {
         animX = 0;
         animY = 0;
         screenX = originX - lastRow * centerX + lastCol * centerX;
         screenY = lastRow * centerY + lastCol * centerY;
         // Dividing by 0xFFFF brings the fixed-point product back to whole pixels.
         offsetX = ((i2 - (i4 << 16)) * tileSize + (i2 - (i4 << 16)) * tileImage.width / 2) / '\uffff';
         offsetY = (i3 - (i5 << 16)) * cellSize / '\uffff';
         // On screens 240 wide or narrower, this override sets offsetX to half a tile, which is
         // 20.
         if (width <= 240) {
            offsetX = tileSize / 2;
         }

         // The active cursor is checked first, so a cell matching both cursors records 1. If the
         // cell matches neither, hitTarget keeps its previous value.
         if (i0 == cursorPos2[activeCursor][0] && i1 == cursorPos2[activeCursor][1]) {
            hitTarget = 1;
         } else if (i0 == cursorPos[0] && i1 == cursorPos[1]) {
            hitTarget = 2;
         }
      }
   }

}
