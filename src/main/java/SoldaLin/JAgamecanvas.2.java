/*
 * Runs a board game's canvas. The constructor loads fonts, starts the game thread, restores sound
 * and rank settings and tests how triangles are filled. keyPressed and keyReleased fold raw key
 * codes into bit masks of directions, fire and soft keys for the game loop to read. Progress is
 * kept in two little-endian byte records, one for career play and one for free play, so each load
 * method must match its save method byte for byte. Hiding the canvas saves the board when no mode
 * is active, showing it may restart music, and sizeChanged puts up a notice on landscape screens.
 */
package SoldaLin;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AnimatedSprite;
import unnamed.DataStore;
import unnamed.AudioSettings;
import unnamed.GameMenu;
import unnamed.Messages;
import unnamed.ScrollableText;
import unnamed.BitmapFont;

public class JAgamecanvas extends GameCanvas implements Runnable {
   /**
    * Both sizes are replaced with the real canvas size each time sizeChanged runs; before that,
    * colorBuffer and the layout maths use these starting values.
    */
   private static int screenWidth = 240;
   private static int screenHeight = 260;
   public Thread gameThread;
   public Worker worker;
   public static boolean paused = false;
   public static AudioSettings soundManager = null;
   public static final Random random = new Random();
   public static byte flagOn = 1;
   public byte selectedIndex = -1;
   public static byte flagOff = 0;
   public static JAmain midlet = null;
   private static Graphics screenGraphics = null;
   public static boolean running = true;
   /**
    * Set once suspendGame has run, so repeated hide events save and pause only once until
    * showNotify clears it.
    */
   private static boolean paused4 = false;
   public int cursorIndex3 = -1;
   public int hoverIndex = -1;
   public int baseY2 = JAgamecanvas.upperBound - JAgamecanvas.lowerBound;
   private static final int[] firstIds = {76, 77, 78, 79, 80, 81};
   private static final int[] secondIds = {83, 84, 85, 86, 87};
   public static byte inputMode;
   private byte fadeState = 0;
   /**
    * Bits of the keys held right now: keyPressed sets a bit and keyReleased clears it.
    */
   private static int actionMask;
   /**
    * Bits latched by keyPressed and cleared only by consumeKeyBits, so a press that is released
    * before the loop polls is still seen once.
    */
   private static int keyFlags2;
   /**
    * Holds the last pressed key code after remapping, and 0 after any release.
    */
   public static int score;
   public long lastKeyTime = -1L;
   private static String currentLevelName;
   private static String resourcePath;
   public static BitmapFont bigFont;
   public static BitmapFont smallFont;
   public static BitmapFont font2;
   /**
    * Set from hoverIndex, which is -1 at this point; -1 / 2 truncates to 0 in Java, so the field
    * starts at 0 until loadMenuImages recomputes it.
    */
   public int centerY = this.hoverIndex / 2;
   public byte playerIndex = 0;
   public int animFrame4 = 0;
   private byte subState;
   private byte subIndex;
   public byte modeFlag = 0;
   public byte actionPressed = JAgamecanvas.flagOff;
   public byte aimY = JAgamecanvas.flagOff;
   public int elapsedSeconds;
   public int baseSeconds;
   public int counter;
   public byte[] levelData = null;
   public byte[] mapLayer2 = null;
   private DataStore board;
   private static GameMenu menu;
   public static byte gameState;
   private static AnimatedSprite cursorSprite;
   private static ScrollableText dialog;
   public byte commandCode = -1;
   public int cursorX4 = 0;
   public byte levelMode = 0;
   public Image backgroundImage = null;
   public Image backgroundImage2 = null;
   public Image[] isoImages = null;
   public Image menuFrameImage = null;
   public Image footerImage = null;
   public static byte musicSetting;
   public static byte sfxSetting;
   public Image arrowImage = null;
   public byte[][] tileFlags;
   public int boardWidth;
   public int boardHeight;
   public int mineCount = 0;
   public static byte endFlag;
   private byte[] itemCounts;
   private byte[] bestStats;
   private int coinCount = 0;
   private int bestScore = 0;
   public byte difficulty = 0;
   private byte layerIndex1 = 0;
   private byte bonusKind = 0;
   private byte autoAdvance = JAgamecanvas.flagOn;
   public byte bestRank = JAgamecanvas.flagOff;
   public byte[] rankCodes = {0, 0, 0};
   private byte bonusMode = 0;
   private long totalTime = 0L;
   private static int resetCounter;
   public byte gameOver = JAgamecanvas.flagOff;
   public boolean resumeNeeded;
   public boolean forceMove = false;
   public Image triangleImage = null;
   public boolean paused3 = false;
   public Image backImage2;
   public Image clockDigitsImage;
   public Image multiplierImage;
   public int digitWidth;
   public int digitHeight;
   public Image iconImage = null;
   public Image iconImageAlt = null;
   /**
    * One entry per screen column, sized from screenWidth as it stands when the instance is built;
    * the constructor fills every entry with the same colour value.
    */
   public int[] colorBuffer = new int[JAgamecanvas.screenWidth];

   public JAgamecanvas(JAmain midlet, String resourcePath, String currentLevelName) {
      super(false);
      this.setFullScreenMode(true);
      JAgamecanvas.resourcePath = resourcePath;
      JAgamecanvas.currentLevelName = currentLevelName;
      try {
         Class.forName("com.nokia.mid.ui.DirectGraphics");
      } catch (ClassNotFoundException ex) {
      }

      screenGraphics = this.getGraphics();
      JAgamecanvas.midlet = midlet;
      BitmapFont.basePath = JAgamecanvas.resourcePath;
      try {
         font2 = new BitmapFont(1);
         smallFont = font2;
         bigFont = new BitmapFont(0);
      } catch (Exception ex) {
      }

      menu = null;
      running = true;
      paused4 = false;
      this.gameThread = new Thread(this);
      this.gameThread.start();
      JAmain.Systemgc();
      gameState = flagOn;
      this.itemCounts = new byte[4];
      this.bestStats = new byte[4];

      for(int i = 0; i < this.colorBuffer.length; ++i) {
         this.colorBuffer[i] = -1711276033;
      }

      // The record is one comma-separated line of six numbers: music, sound effects, bestRank and
      // the three rankCodes in that order. If it is missing, the field defaults stay.
      Messages.openRecord("MS_Unlocked");
      String record;
      if ((record = Messages.readRecord()) != null) {
         musicSetting = Byte.parseByte(Messages.split(record, ",")[0]);
         sfxSetting = Byte.parseByte(Messages.split(record, ",")[1]);
         this.bestRank = Byte.parseByte(Messages.split(record, ",")[2]);
         this.rankCodes[0] = Byte.parseByte(Messages.split(record, ",")[3]);
         this.rankCodes[1] = Byte.parseByte(Messages.split(record, ",")[4]);
         this.rankCodes[2] = Byte.parseByte(Messages.split(record, ",")[5]);
      }

      Messages.closeRecord();
      this.initialize();
      // Skipped if initialize() has already set selectedIndex. Otherwise it starts at -1 from its
      // field initializer, so the test runs.
      if (this.selectedIndex == -1) {
         // Draw a triangle into a scratch image and read back one of its corner pixels
         this.triangleImage = Image.createImage(20, 21);
         this.triangleImage.getGraphics().setColor(0);
         this.triangleImage.getGraphics().fillTriangle(0, 0, 20, 20, 0, 20);
         int[] pixel = new int[1];
         // Reads the single pixel at column 0, row 20, which lies on the triangle's bottom edge.
         this.triangleImage.getRGB(pixel, 0, 1, 0, 20, 1, 1);
         // A new mutable image starts white, and opaque white reads back as -1. So flagOn means
         // fillTriangle left that edge pixel unpainted, and flagOff means it painted it.
         if (pixel[0] == -1) {
            this.selectedIndex = flagOn;
         } else {
            this.selectedIndex = flagOff;
         }

         this.triangleImage = null;
         JAmain.Systemgc();
      }

      this.start();
   }

   /**
    * Records the real canvas size into both the static sizes and cursorIndex3/hoverIndex, then
    * picks the orientation.
    */
   public synchronized void sizeChanged(int width, int height) {
      screenGraphics = this.getGraphics();
      this.cursorIndex3 = screenWidth = this.getWidth();
      this.hoverIndex = screenHeight = this.getHeight();
      ScrollableText newDialog = null;
      // Landscape when wider than tall. gameOver is set to flagOn and a text dialog is built over
      // the screen; portrait clears gameOver and dismisses any dialog.
      if (screenWidth > screenHeight) {
         // Landscape: load the chosen language and show a text over the screen
         this.gameOver = flagOn;
         Messages.openRecord("MS_Settings");
         String settings;
         if ((settings = Messages.readRecord()) != null && settings.length() >= 2) {
            byte language;
            // The third character of the settings record is parsed as an index into
            // GameMenu.languageFiles. Entry 0 is used when there is no record or the index is -1.
            if ((language = Byte.parseByte("" + settings.charAt(2))) != -1) {
               Messages.setLanguageFile(resourcePath + GameMenu.languageFiles[language]);
            } else {
               Messages.setLanguageFile(resourcePath + GameMenu.languageFiles[0]);
            }
         } else {
            Messages.setLanguageFile(resourcePath + GameMenu.languageFiles[0]);
         }

         // The dialog is centred vertically on a block two lines of bigFont tall plus 20 pixels.
         // With a height of 240 and a font height of 16, y = (240 - 52) / 2 = 94.
         newDialog = new ScrollableText(Messages.getMessage(184), 5, (screenHeight - (bigFont.height * 2 + 20)) / 2, screenWidth - 10, screenHeight, 10, 10, 10, 2176, bigFont);
      } else {
         this.gameOver = flagOff;
         if (dialog != null) {
            dialog.dispose();
         }
      }

      dialog = newDialog;
   }

   /**
    * Loads the bar images only while backImage2 is null, so later calls cost nothing until
    * clearImages drops them. Screens wider than 240 get the files whose names end in v.
    */
   private void loadMenuImages() {
      if (this.backImage2 == null) {
         if (this.commandCode <= 1) {
            if (screenWidth <= 240) {
               this.backImage2 = Messages.loadImage(resourcePath + "menubar.png");
            } else {
               this.backImage2 = Messages.loadImage(resourcePath + "menubarv.png");
            }

            this.clockDigitsImage = Messages.loadImage(resourcePath + "clock_num.png");
            // The clock digit strip is cut into 11 equal cells, so a 110-pixel-wide image gives
            // digitWidth 10.
            this.digitWidth = this.clockDigitsImage.getWidth() / 11;
            this.digitHeight = this.clockDigitsImage.getHeight();
         } else {
            if (screenWidth <= 240) {
               this.backImage2 = Messages.loadImage(resourcePath + "mbar.png");
               this.multiplierImage = Messages.loadImage(resourcePath + "multip.png");
            } else {
               this.backImage2 = Messages.loadImage(resourcePath + "mbarv.png");
               this.multiplierImage = Messages.loadImage(resourcePath + "multipv.png");
            }
         }

         // Places the play area between the bar and the screen bottom. With a height of 320 and a
         // 40-pixel bar, centerY = (320 - 40 + 15) / 2 = 147.
         this.centerY = (screenHeight - this.backImage2.getHeight() + 15) / 2;
      }

   }

   /**
    * Reverses saveFreePlay. Byte 0 is autoAdvance; bytes 1-12 are width, height and mineCount as
    * 4-byte little-endian ints; bytes 13-16 are single bytes; 17-24 hold the seconds and
    * resetCounter; 25-26 are layerIndex1 and playerIndex. The board starts at byte 27.
    */
   private final void loadFreePlay() {
      Messages.openRecord("MS_FreePlay");
      byte[] data = Messages.readBytes();
      Messages.closeRecord();
      this.autoAdvance = data[0];
      // Little-endian: the lowest byte comes first, so bytes 9, 0, 0, 0 give a width of 9.
      this.boardWidth = data[1] & 255 | (data[2] & 255) << 8 | (data[3] & 255) << 16 | (data[4] & 255) << 24;
      this.boardHeight = data[5] & 255 | (data[6] & 255) << 8 | (data[7] & 255) << 16 | (data[8] & 255) << 24;
      this.mineCount = data[9] & 255 | (data[10] & 255) << 8 | (data[11] & 255) << 16 | (data[12] & 255) << 24;
      this.commandCode = data[13];
      this.difficulty = data[14];
      this.bonusKind = data[15];
      this.bonusMode = data[16];
      // The saved seconds seed both baseSeconds and counter.
      this.baseSeconds = this.counter = data[17] & 255 | (data[18] & 255) << 8 | (data[19] & 255) << 16 | (data[20] & 255) << 24;
      resetCounter = data[21] & 255 | (data[22] & 255) << 8 | (data[23] & 255) << 16 | (data[24] & 255) << 24;
      this.layerIndex1 = data[25];
      this.playerIndex = data[26];
      // The board bytes keep the column-by-column order saveFreePlay wrote, so the tile at (x, y)
      // is at index x * boardHeight + y. On a 9 by 9 board, tile (2, 3) is at index 21.
      this.levelData = new byte[this.boardWidth * this.boardHeight];
      System.arraycopy(data, 27, this.levelData, 0, this.levelData.length);
      // Only commandCode 3 stores a second board-sized layer, right after the first. For 9 by 9 it
      // starts at byte 27 + 81 = 108.
      if (this.commandCode == 3) {
         int offset = 27 + this.levelData.length;
         this.mapLayer2 = new byte[this.boardWidth * this.boardHeight];

         for(int i = 0; i < this.mapLayer2.length; ++i) {
            this.mapLayer2[i] = data[i + offset];
         }
      }

   }

   /**
    * Reverses saveCareer and returns the state byte at offset 43. With no record it returns
    * flagOn, which takes the same path as a finished level. commandCode is forced to 0 first, so
    * career play is always reported as mode 0.
    */
   private final byte loadCareer() {
      this.commandCode = 0;
      Messages.openRecord("MS_Career");
      byte[] data = Messages.readBytes();
      Messages.closeRecord();
      if (data == null) {
         return flagOn;
      } else {
         this.boardWidth = data[0] & 255 | (data[1] & 255) << 8 | (data[2] & 255) << 16 | (data[3] & 255) << 24;
         this.boardHeight = data[4] & 255 | (data[5] & 255) << 8 | (data[6] & 255) << 16 | (data[7] & 255) << 24;
         this.difficulty = data[8];
         this.bonusKind = data[9];
         this.bonusMode = data[10];
         this.coinCount = data[11] & 255 | (data[12] & 255) << 8 | (data[13] & 255) << 16 | (data[14] & 255) << 24;
         this.bestScore = data[15] & 255 | (data[16] & 255) << 8 | (data[17] & 255) << 16 | (data[18] & 255) << 24;

         for(int i = 0; i < this.itemCounts.length; ++i) {
            // Zeroes both arrays before the four saved bytes of each are copied in.
            this.itemCounts[i] = this.bestStats[i] = 0;
         }

         this.itemCounts[0] = data[19];
         this.itemCounts[1] = data[20];
         this.itemCounts[2] = data[21];
         this.itemCounts[3] = data[22];
         this.bestStats[0] = data[23];
         this.bestStats[1] = data[24];
         this.bestStats[2] = data[25];
         this.bestStats[3] = data[26];
         this.baseSeconds = this.counter = data[27] & 255 | (data[28] & 255) << 8 | (data[29] & 255) << 16 | (data[30] & 255) << 24;
         resetCounter = data[31] & 255 | (data[32] & 255) << 8 | (data[33] & 255) << 16 | (data[34] & 255) << 24;
         this.totalTime = (long)(data[35] & 255 | (data[36] & 255) << 8 | (data[37] & 255) << 16 | (data[38] & 255) << 24 | (data[39] & 255) << 32 | (data[40] & 255) << 40 | (data[41] & 255) << 48 | (data[42] & 255) << 56);
         byte state;
         // flagOff means a level was saved mid-play, so its board is copied from byte 44 on. Any
         // other state restores coinCount and itemCounts from the best snapshot and leaves no
         // board.
         if ((state = data[43]) == flagOff) {
            this.levelData = new byte[this.boardWidth * this.boardHeight];
            System.arraycopy(data, 44, this.levelData, 0, this.levelData.length);
         } else {
            this.coinCount = this.bestScore;

            for(int i = 0; i < 4; ++i) {
               this.itemCounts[i] = this.bestStats[i];
            }

            this.levelData = null;
         }

         return state;
      }
   }

   /**
    * Writes the career record in the layout loadCareer reads. Nothing is written unless tileFlags
    * exists and both sizes are nonzero. The buffer always has room for the board, but the board
    * bytes are filled only for flagOff.
    */
   private final void saveCareer(byte state) {
      if (this.tileFlags != null && this.boardWidth != 0 && this.boardHeight != 0) {
         byte[] data = new byte[this.boardWidth * this.boardHeight + 44];
         data[0] = (byte)this.boardWidth;
         data[1] = (byte)(this.boardWidth >> 8);
         data[2] = (byte)(this.boardWidth >> 16);
         data[3] = (byte)(this.boardWidth >> 24);
         data[4] = (byte)this.boardHeight;
         data[5] = (byte)(this.boardHeight >> 8);
         data[6] = (byte)(this.boardHeight >> 16);
         data[7] = (byte)(this.boardHeight >> 24);
         data[8] = this.difficulty;
         data[9] = this.bonusKind;
         data[10] = this.bonusMode;
         data[11] = (byte)this.coinCount;
         data[12] = (byte)(this.coinCount >> 8);
         data[13] = (byte)(this.coinCount >> 16);
         data[14] = (byte)(this.coinCount >> 24);
         data[15] = (byte)this.bestScore;
         data[16] = (byte)(this.bestScore >> 8);
         data[17] = (byte)(this.bestScore >> 16);
         data[18] = (byte)(this.bestScore >> 24);
         data[19] = this.itemCounts[0];
         data[20] = this.itemCounts[1];
         data[21] = this.itemCounts[2];
         data[22] = this.itemCounts[3];
         data[23] = this.bestStats[0];
         data[24] = this.bestStats[1];
         data[25] = this.bestStats[2];
         data[26] = this.bestStats[3];
         // On flagOn, the timer result from tickTimer(3, 0) is added to totalTime first.
         // elapsedSeconds and resetCounter are then zeroed, so the record stores zeros for them.
         if (state == flagOn) {
            this.totalTime += (long)this.tickTimer(3, 0);
            this.elapsedSeconds = resetCounter = 0;
         }

         data[27] = (byte)this.elapsedSeconds;
         data[28] = (byte)(this.elapsedSeconds >> 8);
         data[29] = (byte)(this.elapsedSeconds >> 16);
         data[30] = (byte)(this.elapsedSeconds >> 24);
         data[31] = (byte)resetCounter;
         data[32] = (byte)(resetCounter >> 8);
         data[33] = (byte)(resetCounter >> 16);
         data[34] = (byte)(resetCounter >> 24);
         // totalTime is written as eight bytes, lowest byte first.
         data[35] = (byte)((int)this.totalTime);
         data[36] = (byte)((int)(this.totalTime >> 8));
         data[37] = (byte)((int)(this.totalTime >> 16));
         data[38] = (byte)((int)(this.totalTime >> 24));
         data[39] = (byte)((int)(this.totalTime >> 32));
         data[40] = (byte)((int)(this.totalTime >> 40));
         data[41] = (byte)((int)(this.totalTime >> 48));
         data[42] = (byte)((int)(this.totalTime >> 56));
         data[43] = state;
         // Walks columns in the outer loop, so tileFlags must be at least boardWidth by
         // boardHeight.
         if (state == flagOff) {
            int index = 44;

            for(int x = 0; x < this.boardWidth; ++x) {
               for(int y = 0; y < this.boardHeight; ++y) {
                  data[index++] = this.tileFlags[x][y];
               }
            }
         }

         Messages.openRecord("MS_Career");
         Messages.writeBytes(data);
         Messages.closeRecord();
      }
   }

   /**
    * Writes the free play record read by loadFreePlay. tileFlags must be allocated for the current
    * board, since it is read without a check. With commandCode 3 and a board object present, the
    * bytes from board.read() are added after the tiles.
    */
   private final void saveFreePlay() {
      byte[] extra = null;
      if (this.commandCode == 3 && this.board != null) {
         extra = this.board.read();
      }

      int size;
      int extraSize;
      // Either way the buffer totals 27 header bytes plus the board plus any extra. A 9 by 9 board
      // with no extra gives 108 bytes.
      if (extra == null) {
         size = this.boardWidth * this.boardHeight;
         extraSize = 27;
      } else {
         size = this.boardWidth * this.boardHeight + 27;
         extraSize = extra.length;
      }

      byte[] data = new byte[size + extraSize];
      data[0] = this.autoAdvance;
      data[1] = (byte)this.boardWidth;
      data[2] = (byte)(this.boardWidth >> 8);
      data[3] = (byte)(this.boardWidth >> 16);
      data[4] = (byte)(this.boardWidth >> 24);
      data[5] = (byte)this.boardHeight;
      data[6] = (byte)(this.boardHeight >> 8);
      data[7] = (byte)(this.boardHeight >> 16);
      data[8] = (byte)(this.boardHeight >> 24);
      data[9] = (byte)this.mineCount;
      data[10] = (byte)(this.mineCount >> 8);
      data[11] = (byte)(this.mineCount >> 16);
      data[12] = (byte)(this.mineCount >> 24);
      data[13] = this.commandCode;
      data[14] = this.difficulty;
      data[15] = this.bonusKind;
      data[16] = this.bonusMode;
      data[17] = (byte)this.elapsedSeconds;
      data[18] = (byte)(this.elapsedSeconds >> 8);
      data[19] = (byte)(this.elapsedSeconds >> 16);
      data[20] = (byte)(this.elapsedSeconds >> 24);
      data[21] = (byte)resetCounter;
      data[22] = (byte)(resetCounter >> 8);
      data[23] = (byte)(resetCounter >> 16);
      data[24] = (byte)(resetCounter >> 24);
      data[25] = this.layerIndex1;
      data[26] = this.playerIndex;
      int index = 27;

      for(int x = 0; x < this.boardWidth; ++x) {
         for(int y = 0; y < this.boardHeight; ++y) {
            data[index++] = this.tileFlags[x][y];
         }
      }

      if (extra != null) {
         System.arraycopy(extra, 0, data, 27 + this.boardWidth * this.boardHeight, extra.length);
      }

      Messages.openRecord("MS_FreePlay");
      Messages.writeBytes(data);
      Messages.closeRecord();
   }

   /**
    * Prepends zeros until the string reaches length; longer strings come back unchanged. ("7", 3)
    * gives "007".
    */
   public static String padWithZeros(String string, int length) {
      int originalLength = string.length();

      for(int i = 0; i < length - originalLength; ++i) {
         string = "0" + string;
      }

      return string;
   }

   /**
    * Builds the sound manager from the currentLevelName path and applies the sound and vibrate
    * toggles from GameMenu.
    */
   public final void initSound() {
      soundManager = new AudioSettings(currentLevelName + "snd/", this);
      AudioSettings.applySettings(GameMenu.soundOn == 1, GameMenu.vibrateOn == 1);
   }

   /**
    * Runs at most once per hide because of paused4. A save happens only when actionPressed, aimY,
    * modeFlag and gameState are all flagOff.
    */
   public final void suspendGame() {
      if (running && !paused4) {
         if (soundManager != null) {
            soundManager.pause();
            soundManager.resume();
         }

         // During fadeState 1 or 3, resumeNeeded is set instead, so showNotify can restart the
         // music later.
         if (this.fadeState != 1 && this.fadeState != 3) {
            if (gameState == 0) {
               this.setActive(true);
            }
         } else {
            this.resumeNeeded = true;
         }

         if (this.actionPressed == flagOff && this.aimY == flagOff && gameState == flagOff && this.modeFlag == flagOff) {
            // Modes 1 and 3 save the free play record and mode 0 saves career with flagOff, which
            // keeps the live board. Any other mode saves nothing.
            if (this.commandCode != 1 && this.commandCode != 3) {
               if (this.commandCode == 0) {
                  this.saveCareer(flagOff);
               }
            } else {
               this.saveFreePlay();
            }
         }

         paused4 = true;
      }
   }

   public void hideNotify() {
      this.suspendGame();
   }

   /**
    * Clears input so keys held while hidden do not carry over, refreshes screenGraphics and allows
    * suspendGame to run again.
    */
   public void showNotify() {
      clearInputFlags();
      paused4 = false;
      screenGraphics = this.getGraphics();
      if (running && gameState != 0) {
         paused4 = false;
      }

      // The bonusKind track restarts only if sound is on and the game is running in state 0 with
      // no end flag, action, aim or pause. resumeNeeded is cleared in every case.
      if (this.resumeNeeded) {
         if (soundManager != null && GameMenu.soundOn == 1 && endFlag == flagOff && this.aimY == flagOff && this.actionPressed == flagOff && !this.paused3 && gameState == 0 && this.commandCode != -1) {
            soundManager.playTrack(this.bonusKind);
         }

         this.resumeNeeded = false;
      }

   }

   /**
    * Returns one action bit for a key code, or 0 when the key has no role.
    */
   private int mapKeyCode(int keyCode) {
      int gameAction = 0;
      // In inputMode 1 during gameState 0, keys 2, 4, 6 and 8 are ignored, because that layout
      // steers with 1, 3, 7 and 9 instead.
      if (inputMode == 1 && gameState == 0 && (keyCode == 50 || keyCode == 54 || keyCode == 56 || keyCode == 52)) {
         return 0;
      } else {
         try {
            // getGameAction can throw for codes it does not know; gameAction then stays 0, and bit
            // 0 is outside the mask.
            gameAction = this.getGameAction(keyCode);
         } catch (Exception ex) {
         }

         int actionBit;
         // 358 keeps only bits 1, 2, 5, 6 and 8, which are the MIDP UP, LEFT, RIGHT, DOWN and FIRE
         // game actions. DOWN (6) gives 64, while a key with no game action gets 0 here.
         if ((actionBit = 1 << gameAction & 358) != 0) {
            return actionBit;
         } else if (keyCode == 49) {
            return 2048;
         } else if (keyCode == 55) {
            return 4096;
         } else if (keyCode != -6 && keyCode != -202 && keyCode != -21 && keyCode != 21 && keyCode != 112 && keyCode != 57345 && keyCode != -52) {
            // right soft key variants
            return keyCode != -7 && keyCode != -203 && keyCode != -22 && keyCode != 22 && keyCode != 113 && keyCode != 57346 && keyCode != 27 ? 0 : 1024;
         } else {
            // left soft key variants
            return 512;
         }
      }
   }

   public void keyRepeated(int keyCode) {
   }

   /**
    * Adds the key's bit to both masks and records the key code in score.
    */
   public void keyPressed(int keyCode) {
      // Ignores this soft key in one exact sub-state: modeFlag 1, subState 2, subIndex 1 with
      // forceMove set and no dialog.
      if (keyCode == -7 && this.forceMove && this.modeFlag == 1 && this.subState == 2 && this.subIndex == 1 && gameState == 0 && dialog == null) {
         return;
      }

      // Raw codes 2, 4, 32 and 64 become the codes of keys 3, 1, 9 and 7, so they follow the same
      // remapping as those keys below.
      switch(keyCode) {
      case 2:
         keyCode = 51;
         break;
      case 4:
         keyCode = 49;
         break;
      case 32:
         keyCode = 57;
         break;
      case 50:
         keyCode = 50;
         break;
      case 52:
         keyCode = 52;
         break;
      case 54:
         keyCode = 54;
         break;
      case 56:
         keyCode = 56;
         break;
      case 64:
         keyCode = 55;
         break;
      default:
         break;
      }

      int action = this.mapKeyCode(keyCode);
      // Key 5 is always reported as the 256 bit, the same bit a FIRE game action gives.
      if (keyCode == 53) {
         action = 256;
         keyCode = 256;
      }

      // The plain layout turns 2, 6, 8 and 4 into the up, right, down and left bits 2, 32, 64 and
      // 4. This happens in inputMode 0, and in inputMode 1 outside gameState 0.
      if (inputMode == 0 || inputMode == 1 && gameState != 0) {
         if (keyCode == 50) {
            keyCode = 2;
            action = 2;
         } else if (keyCode == 54) {
            keyCode = 32;
            action = 32;
         } else if (keyCode == 56) {
            keyCode = 64;
            action = 64;
         } else if (keyCode == 52) {
            keyCode = 4;
            action = 4;
         }
      } else if (keyCode == 51) {
         keyCode = 2;
         action = 2;
      } else if (keyCode == 57) {
         keyCode = 32;
         action = 32;
      } else if (keyCode == 55) {
         keyCode = 64;
         action = 64;
      } else if (keyCode == 49) {
         keyCode = 4;
         action = 4;
      }

      actionMask |= action;
      keyFlags2 |= action;
      score = keyCode;
      this.lastKeyTime = 0L;
   }

   /**
    * Returns the latched presses and clears them, so each press is reported to one caller only.
    */
   public static int consumeKeyBits() {
      int bits = keyFlags2;
      keyFlags2 = 0;
      return bits;
   }

   /**
    * Only clears the held bit in actionMask; keyFlags2 keeps any latched press for consumeKeyBits.
    */
   public void keyReleased(int keyCode) {
      int action = this.mapKeyCode(keyCode);
      if (keyCode == 53) {
         action = 256;
         keyCode = 256;
      }

      // Clears the direction bit for both keypad layouts, because the release path does not check
      // inputMode. Releasing either 2 or 3 clears bit 2.
      if (keyCode != 50 && keyCode != 51) {
         if (keyCode != 54 && keyCode != 57) {
            if (keyCode != 55 && keyCode != 56) {
               if (keyCode == 49 || keyCode == 52) {
                  action = 4;
               }
            } else {
               action = 64;
            }
         } else {
            action = 32;
         }
      } else {
         action = 2;
      }

      actionMask &= ~action;
      score = 0;
      this.lastKeyTime = -1L;
   }

   /**
    * Clears the running flag and the paused guard, drops the graphics, resets state and releases
    * audio.
    */
   public final void shutdown() {
      running = false;
      paused4 = false;
      screenGraphics = null;
      gameState = flagOff;
      releaseAudio();
      this.modeFlag = flagOff;
   }

   /**
    * Drops image references so Systemgc can reclaim them; loadMenuImages reloads the bar on its
    * next call.
    */
   private void clearImages() {
      // The background, frame, iso tiles and footer are kept in career mode (commandCode 0) or
      // when levelMode is flagOn. Every other image is always dropped.
      if (this.commandCode != 0 && this.levelMode != flagOn) {
         this.backgroundImage2 = null;
         this.menuFrameImage = null;
         if (this.isoImages != null) {
            for(int i = 0; i < this.isoImages.length; ++i) {
               this.isoImages[i] = null;
            }
         }

         this.isoImages = null;
         this.footerImage = null;
      }

      cursorSprite = null;
      this.backImage2 = null;
      this.iconImage = null;
      this.iconImageAlt = null;
      this.multiplierImage = null;
      this.clockDigitsImage = null;
      this.backgroundImage = null;
      this.arrowImage = null;
      JAmain.Systemgc();
   }
}
