/*
 * Runs a game canvas that turns key events into action bit masks, fills a board by setting bit
 * 0x10 in cellFlags, and packs career progress into a little-endian record in the MS_Career store.
 * Hide/show callbacks and setSuspended move the shared phase value between 0 and 1: the old phase
 * is remembered in savedState, and music is restarted through soundManager. finishLevel drops
 * images and sprites, saves or deletes stored progress, submits a result through gameSettings and
 * returns phase to 1. Most state is static, so resets here are seen by every reader of these
 * fields.
 */
package unnamed;

import SoldaLin.JAmain;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameMidlet extends GameCanvas implements Runnable {
    /**
     * Only read by updateCursor, where half of it in 16.16 fixed point is divided by tileSize:
     * (176 << 16) / 2 / 40 = 144179, about 2.2.
     */
    private static int screenWidth = 176;
    public static SoundController soundManager = null;
    public static final Random random = new Random();
    /**
     * Divisor for random.nextInt() in placeMines, so each draw is reduced to the range -99..99.
     */
    private static int randomRange = 100;
    public static byte flagOn = 1;
    public byte currentIndex = -1;
    public static byte flagOff = 0;
    public static JAmain midlet = null;
    private static Graphics graphics = null;
    private static boolean running = true;
    private static boolean paused = false;
    /**
     * Reading a static field through a cast null resolves at compile time to the static field, so
     * this and the similar initializers below do not throw.
     */
    private static byte dialogShown = ((GameMidlet)null).flagOff;
    public int screenHeight2 = -1;
    public static int tileSize = 40;
    public static int tileSize2 = 24;
    public static int gridMargin = 20;  
    /**
     * Evaluated per instance from the static defaults: 24 - 20 = 4.
     */
    public int cellHeight = ((GameMidlet)null).tileSize2 - ((GameMidlet)null).gridMargin;
    public int delayMs = 1500;
    public static byte defaultState;
    public static byte levelId;
    public static byte hintMode;
    /**
     * inputFlags holds the action bits of keys that are down, newKeys collects bits pressed since
     * the last takeNewKeys call, and clearMask collects bits of released keys.
     */
    private static int inputFlags;
    private static int newKeys;
    private static int clearMask;
    public static int tickCount;
    public long keyTimer = -1L;
    private static String assetDir;
    /**
     * Initializers run in declaration order, so this uses screenHeight2 = -1; Java integer
     * division truncates toward zero, so centerX starts at 0.
     */
    public int centerX = screenHeight2 / 2;
    public byte currentSlot = 0;
    /**
     * Both per-slot arrays are indexed by currentSlot: charType picks the sprite loaded on resume,
     * and bounds holds an [x, y] that updateCursor compares the cursor against.
     */
    public byte[] charType = new byte[2];
    public int[][] bounds = new int[2][2];
    public int levelIndex2;
    public byte gameMode = 0;
    public static Image[] tileImages;
    public byte actionA = ((GameMidlet)null).flagOff;
    public byte actionB = ((GameMidlet)null).flagOff;
    public int cursorCol2;
    public int cursorTicks;
    public long nextTickTime;
    public long startTime;
    public int stepCount;
    public byte[] levelData = null;
    public int[] cursorCell = new int[2];
    private static MenuScreen gameSettings;
    public static byte phase;
    private static byte savedState;
    private static Sprite cursorSprite;
    public byte mode2 = -1;
    public byte hasSave = 0;
    public Image backgroundImage2 = null;
    public Image itemSprite = null;
    public Image[] frameImages = null;
    public Image menuBackground = null;
    public Image cursorImage = null;
    public static byte optionCount;
    public static byte bonusCount;
    public Image overlayImage = null;
    public boolean cheatMode;
    /**
     * Indexed [x][y]; placeMines clears every cell and then sets bit 0x10 on chosen cells.
     */
    public byte[][] cellFlags;
    public byte[][][] layers;
    public int cameraBaseY;
    public int gridWidth;
    public int gridHeight;
    /**
     * A cell gets bit 0x10 when |nextInt() % 100| < 5. That covers 9 of the 199 possible
     * remainders, about 4.5% of draws.
     */
    public int densityThreshold = 5;
    public int mineCount = 0;
    private byte animState2 = 4;
    private static Sprite playerSprite;
    private static Sprite auxSprite;
    public static byte dialogActive;
    /**
     * Four bytes each in the career record, careerA at offsets 19..22 and careerB at 23..26.
     * loadCareer needs both arrays non-null, with at least four entries and careerB at least as
     * long as careerA.
     */
    private byte[] careerA = new byte[4];
    private byte[] careerB = new byte[4];
    private int currentScore;
    private int moveOrigin;
    public byte difficulty;
    private byte bonusType;
    private byte armedFlag;   
    public byte firstUnlock;
    public byte[] unlockedFlags;    
    private byte bonusType2;
    /**
     * Stored as eight little-endian bytes at offsets 35..42. A full save adds tickTimer(3, 0) to
     * it first.
     */
    private long careerPoints;
    private static int careerRank;
    public static boolean soundOn;
    public static boolean resumedFlag;
    public static long suspendTime;
    /**
     * Each entry is an {x, y} pair. When gameMode is flagOn, placeMines marks exactly these cells
     * instead of drawing random ones.
     */
    public int[][] spawnPoints;
    public int cursorCol;
    public int cursorRow;
    public int offsetX2;
    public int offsetY2;
    public int stepX;
    public int stepY;
    private static byte firstTurn;
    private int scrollA;
    private int scrollB;
    private int camX; 
    private int camY;
    public boolean busy2;
    public Image arrowImage;
    public Image clockDigits;
    public Image arrowImage2;
    public Image explosionImage;
    public Image cachedImage;
    public Image highlightImage;

    // Reads the career record; values are stored little-endian.
    private final byte loadCareer() {
        // mode2 is set to 0 before the store is read, so it ends up 0 even when no record exists.
        mode2 = 0;
        StorageUtil.openStore("MS_Career");
        byte[] data = StorageUtil.loadRecord();
        StorageUtil.closeStore();
        // Both paths return flagOn, so callers cannot tell from the result whether a record was
        // found.
        if (data == null) {
            return flagOn;
        }
        // Four bytes are joined lowest byte first; for example 0x10, 0x00, 0x00, 0x00 gives
        // gridWidth 16. A record shorter than 43 bytes throws ArrayIndexOutOfBoundsException on
        // these reads.
        gridWidth = data[0] & 0xff | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24;
        gridHeight = data[4] & 0xff | (data[5] & 0xff) << 8 | (data[6] & 0xff) << 16 | (data[7] & 0xff) << 24;
        difficulty = data[8];
        bonusType = data[9];
        bonusType2 = data[10];          
        currentScore = data[11] & 0xff | (data[12] & 0xff) << 8 | (data[13] & 0xff) << 16 | (data[14] & 0xff) << 24;
        moveOrigin = data[15] & 0xff | (data[16] & 0xff) << 8 | (data[17] & 0xff) << 16 | (data[18] & 0xff) << 24;
        // Both arrays are cleared up to careerA.length before the four stored bytes are copied in,
        // so any entries past index 3 read as zero.
        for (int i = 0; i < careerA.length; i++) {
            careerB[i] = (byte)0;
            careerA[i] = (byte)0;
        }
        careerA[0] = data[19];
        careerA[1] = data[20];
        careerA[2] = data[21];
        careerA[3] = data[22];
        careerB[0] = data[23];
        careerB[1] = data[24];
        careerB[2] = data[25];
        careerB[3] = data[26];     
        // stepCount and cursorTicks both receive offsets 27..30. saveCareer always writes zero
        // there, so after a save and load they read 0.
        cursorTicks = stepCount = data[27] & 0xff | (data[28] & 0xff) << 8 | (data[29] & 0xff) << 16 | (data[30] & 0xff) << 24;
        careerRank = data[31] & 0xff | (data[32] & 0xff) << 8 | (data[33] & 0xff) << 16 | (data[34] & 0xff) << 24;
        careerPoints = (long)(data[35] & 0xff) | (long)(data[36] & 0xff) << 8 | (long)(data[37] & 0xff) << 16 | (long)(data[38] & 0xff) << 24 | (long)(data[39] & 0xff) << 32 | (long)(data[40] & 0xff) << 40 | (long)(data[41] & 0xff) << 48 | (long)(data[42] & 0xff) << 56;
        byte result = flagOn;
        // The score just read from offsets 11..14 is replaced by moveOrigin, and careerA is then
        // overwritten by careerB. After loading, both pairs are equal.
        currentScore = moveOrigin;
        for (int i = 0; i < 4; i++) {
            careerA[i] = careerB[i];
        }
        levelData = null;
        return result;
    }

    // Writes the career record in the layout read by loadCareer.
    private final void saveCareer(byte fullSave) {
        // With an empty grid or no cellFlags nothing is written, and any existing MS_Career record
        // is left as it was.
        if (gridWidth == 0 || gridHeight == 0 || cellFlags == null) {
            return;
        }
        // The buffer has a 44-byte header plus one byte per cell. Only the header is filled below,
        // so the cell bytes stay zero.
        byte[] data = new byte[44 + gridWidth * gridHeight];
        data[0] = (byte)gridWidth;
        data[1] = (byte)(gridWidth >> 8);
        data[2] = (byte)(gridWidth >> 16);
        data[3] = (byte)(gridWidth >> 24);
        data[4] = (byte)gridHeight;
        data[5] = (byte)(gridHeight >> 8);
        data[6] = (byte)(gridHeight >> 16);
        data[7] = (byte)(gridHeight >> 24);
        data[8] = difficulty;
        data[9] = bonusType;
        data[10] = bonusType2;
        data[11] = (byte)currentScore;
        data[12] = (byte)(currentScore >> 8);
        data[13] = (byte)(currentScore >> 16);
        data[14] = (byte)(currentScore >> 24);
        data[15] = (byte)moveOrigin;
        data[16] = (byte)(moveOrigin >> 8);
        data[17] = (byte)(moveOrigin >> 16);
        data[18] = (byte)(moveOrigin >> 24);
        data[19] = careerA[0];
        data[20] = careerA[1];
        data[21] = careerA[2];
        data[22] = careerA[3];
        data[23] = careerB[0];
        data[24] = careerB[1];
        data[25] = careerB[2];
        data[26] = careerB[3];
        // Only a full save adds elapsed time from tickTimer(3, 0) to careerPoints. The suspend and
        // finish paths in this class pass flagOff and skip it.
        if (fullSave == flagOn) {
            careerPoints += (long)tickTimer(3, 0);
        }
        // cursorCol2 and careerRank are zeroed before they are serialized, so offsets 27..34
        // always hold zero and both fields are reset in memory too.
        cursorCol2 = 0;
        careerRank = 0;
        data[27] = (byte)cursorCol2;
        data[28] = (byte)(cursorCol2 >> 8);
        data[29] = (byte)(cursorCol2 >> 16);
        data[30] = (byte)(cursorCol2 >> 24);
        data[31] = (byte)careerRank;
        data[32] = (byte)(careerRank >> 8);
        data[33] = (byte)(careerRank >> 16);
        data[34] = (byte)(careerRank >> 24);
        data[35] = (byte)careerPoints;
        data[36] = (byte)(careerPoints >> 8);
        data[37] = (byte)(careerPoints >> 16);
        data[38] = (byte)(careerPoints >> 24);
        data[39] = (byte)(careerPoints >> 32);
        data[40] = (byte)(careerPoints >> 40);
        data[41] = (byte)(careerPoints >> 48);
        data[42] = (byte)(careerPoints >> 56);
        // Byte 43 records the fullSave argument. loadCareer does not read it.
        data[43] = fullSave;
        StorageUtil.openStore("MS_Career");
        StorageUtil.saveRecord(data);
        StorageUtil.closeStore();
    }

    /**
     * Prepends one "0" per missing character; for example padLeft("7", 3) gives "007". A string
     * already at least len long is returned unchanged, and a null str throws on length().
     */
    public static String padLeft(String str, int len) {
        int slen = str.length();
        for (int i = 0; i < len - slen; i++) {
            str = new StringBuffer().append("0").append(str).toString();
        }
        return str;
    }

    private void initSound() {
        // The sound folder is assetDir followed by "snd_T/". Options come from
        // MenuScreen.nextScreen and nextMode, and track 1 starts only when nextScreen is 1.
        soundManager = new SoundController(new StringBuffer().append(assetDir).append("snd_T/").toString(), this);
        SoundController.setOptions(MenuScreen.nextScreen == 1, MenuScreen.nextMode == 1);
        if (MenuScreen.nextScreen == 1) {
            soundManager.playTrack(1);
        }
    }
 
    public final void suspendGame() {
        // Guards against running twice. The flag that lets this run is paused, which is only set
        // at the end.
        if (!running || paused) {
            return;
        }
        if (soundManager != null) {
            soundManager.stopTrack();
            SoundController.closeAll();
        }
        // setSuspended must run before paused is set below, because it skips its work when paused
        // is already true. It may also switch phase to 1.
        if (phase == 0) {
            setSuspended(true);
        }
        // The condition reduces to all action flags off, gameMode off, mode2 == 0 and phase still
        // 0. If setSuspended has just moved phase to 1, the career save is skipped.
        if (actionA == flagOff && actionB == flagOff && phase == flagOff && gameMode == flagOff && mode2 != 1 && mode2 != 3 && mode2 == 0) {
            saveCareer(flagOff);
        }
        paused = true;
    }

    public final void hideNotify() {
        // Once setSuspended(false) has set soundOn, this and showNotify return at once.
        if (soundOn) {
            return;
        }
        suspendGame();
    }

    public final void showNotify() {
        if (soundOn) {
            return;
        }
        // Track 1 may be started here and then started again, or replaced by bonusType, in the
        // check below; the later call decides what plays.
        if (soundManager != null && dialogActive == flagOff && actionB == flagOff && actionA == flagOff && !busy2) {
            soundManager.playTrack(1);
        }
        paused = false;
        // The drawing surface is fetched again from GameCanvas each time the canvas is shown.
        graphics = getGraphics();
        if (running && phase != 0) {
            paused = false;
        }
        if (soundManager != null && dialogActive == flagOff && actionB == flagOff && actionA == flagOff && !busy2) {
            if (phase == 1 && mode2 == -1 && MenuScreen.nextScreen == 1) {
                soundManager.playTrack(1);
            } else if (phase == 0 && mode2 != -1 && MenuScreen.nextScreen == 1) {
                soundManager.playTrack(bonusType);
            }
        }
    }

    public final void restartSound() {
        // Repeats the music choice from showNotify without touching paused or graphics: track 1 in
        // phase 1 with mode2 == -1, and bonusType in phase 0 with a game mode set.
        if (soundManager != null && dialogActive == flagOff && actionB == flagOff && actionA == flagOff && !busy2) {
            soundManager.playTrack(1);
        }
        if (soundManager != null && dialogActive == flagOff && actionB == flagOff && actionA == flagOff && !busy2) {
            if (phase == 1 && mode2 == -1 && MenuScreen.nextScreen == 1) {
                soundManager.playTrack(1);
            } else if (phase == 0 && mode2 != -1 && MenuScreen.nextScreen == 1) {
                soundManager.playTrack(bonusType);
            }
        }
    }

    private int keyToAction(int keyCode) {
        int gameAction = 0;
        // In hint mode 1 during phase 0, and without cheatMode, these four key codes map to 0
        // here. keyPressed then gives them bits from its own table.
        if (cheatMode || hintMode != 1 || phase != 0 || (keyCode != 50 && keyCode != 54 && keyCode != 56 && keyCode != 52)) {
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception ex) {
            }
            // Shift binds tighter than &, so this is (1 << gameAction) & 0x166, keeping bits 1, 2,
            // 5, 6 and 8. For example gameAction 1 gives 2, while gameAction 0 gives 1 & 0x166 = 0
            // and falls through to the explicit codes.
            int mapped = 1 << gameAction & 0x166;
            if (mapped != 0) {
                return mapped;
            }
            if (keyCode == 49) {
                return 2048;
            }
            if (keyCode == 55) {
                return 4096;
            }
            // Each of these code lists maps to a single bit, 512 or 1024, whatever keyToAction
            // would otherwise return for that key.
            if (keyCode == -6 || keyCode == -202 || keyCode == -21 || keyCode == 21 || keyCode == 112 || keyCode == 57345) {
                return 512;
            }
            if (keyCode == -7 || keyCode == -203 || keyCode == -22 || keyCode == 22 || keyCode == 113 || keyCode == 57346) {
                return 1024;
            }
        }
        return 0;
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == -10) {
            return;
        }
        if (MenuScreen.showingSplash) {
            return;
        }
        int actionBits = keyToAction(keyCode);
        // Key 53 always becomes bit 256, replacing any result from keyToAction.
        if (keyCode == 53) {
            actionBits = 256;
            keyCode = 256;
        }
        if (!cheatMode) {
            // Two digit sets can steer. The first set maps to bits 2, 32, 64 and 4 outside hint
            // mode 1 or outside phase 0. The second set takes those bits only in hint mode 1
            // during phase 0.
            if (hintMode == 0 || (hintMode == 1 && phase != 0)) {
                if (keyCode == 50) {
                    actionBits = 2;
                    keyCode = 2;
                } else if (keyCode == 54) {
                    actionBits = 32;
                    keyCode = 32;
                } else if (keyCode == 56) {
                    actionBits = 64;
                    keyCode = 64;
                } else if (keyCode == 52) {
                    actionBits = 4;
                    keyCode = 4;
                }
            } else if (keyCode == 51) {
                actionBits = 2;
                keyCode = 2;
            } else if (keyCode == 57) {
                actionBits = 32;
                keyCode = 32;
            } else if (keyCode == 55) {
                actionBits = 64;
                keyCode = 64;
            } else if (keyCode == 49) {
                actionBits = 4;
                keyCode = 4;
            }
        }
        inputFlags |= actionBits;
        newKeys |= actionBits;
        // tickCount keeps the remapped code, so a steering key stores its action bit, not the raw
        // key code.
        tickCount = keyCode;
        keyTimer = 0L;
    }

    /**
     * Returns and clears the pressed-since-last-call bits. A key pressed twice between calls shows
     * up only once.
     */
    public static int takeNewKeys() {
        int pending = newKeys;
        newKeys = 0;
        return pending;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode == -10) {
            return;
        }
        if (MenuScreen.showingSplash) {
            return;
        }
        int actionBits = keyToAction(keyCode);
        if (keyCode == 53) {
            actionBits = 256;
            keyCode = 256;
        }
        if (!cheatMode) {
            // On release both digit sets are remapped whatever hintMode is, so a key pressed under
            // one mapping still clears the same bit.
            if (keyCode == 50 || keyCode == 51) {
                actionBits = 2;
                keyCode = 2;
            } else if (keyCode == 54 || keyCode == 57) {
                actionBits = 32;
                keyCode = 32;
            } else if (keyCode == 55 || keyCode == 56) {
                actionBits = 64;
                keyCode = 64;
            } else if (keyCode == 49 || keyCode == 52) {
                actionBits = 4;
                keyCode = 4;
            }
        }
        // Normally a release is only recorded in clearMask and inputFlags keeps the bit. The held
        // bit is cleared at once only for key 35 or while a MenuScreen dialog, editing or name
        // entry is active.
        clearMask |= actionBits;
        if (keyCode == 35 || MenuScreen.dialog != null || MenuScreen.editing == 1 || MenuScreen.nameEntry == 1) {
            inputFlags &= ~actionBits;
            tickCount = 0;
            keyTimer = -1L;
        }
    }

    public final void startGame() {
        // Clears running, which makes later suspendGame calls return early, then resets phase and
        // gameMode around releaseEngine.
        running = false;
        paused = false;
        phase = flagOff;
        releaseEngine();
        gameMode = flagOff;
    }

    private void releaseImages() {
        // Menu and frame images are kept while mode2 is 0 or hasSave is flagOn. Everything below
        // is dropped in every case.
        if (mode2 != 0 && hasSave != flagOn) {
            itemSprite = null;
            menuBackground = null;
            if (frameImages != null) {
                for (int i = 0; i < frameImages.length; i++) {
                    frameImages[i] = null;
                }
            }
            frameImages = null;
            cursorImage = null;
        }
        cursorSprite = null;
        arrowImage = null;
        cachedImage = null;
        highlightImage = null;
        arrowImage2 = null;
        clockDigits = null;
        backgroundImage2 = null;
        overlayImage = null;
        JAmain.Systemgc();
    }

    private void releaseTempSprites() {
        explosionImage = null;
        // Tile images are kept while gameMode is flagOn.
        if (gameMode == flagOff) {
            if (tileImages != null) {
                for (int i = 0; i < tileImages.length; i++) {
                    tileImages[i] = null;
                }
            }
            tileImages = null;
        }
        if (auxSprite != null) {
            // The sprite is switched to a fresh 1x1 image before the reference is dropped, so any
            // other holder of the sprite no longer keeps the old frame image reachable.
            Image blankImage = Image.createImage(1, 1);
            auxSprite.setImage(blankImage, 1, 1);
            auxSprite = null;
        }
        if (playerSprite != null) {
            Image blankImage = Image.createImage(1, 1);
            playerSprite.setImage(blankImage, 1, 1);
            playerSprite = null;
        }
        JAmain.Systemgc();
    }

    public final void finishLevel() {
        // resetCounters runs both first and last. The resources are freed before any store is
        // touched.
        resetCounters();
        releaseTempSprites();
        releaseImages();
        MenuScreen.transitioning = false;
        // Decided before actionA, actionB and mode2 are cleared below. In mode 1 or 3 the
        // MS_FreePlay store is deleted when actionA or gameMode is set or animState2 is 3;
        // otherwise mode 0 writes a partial career save.
        if (actionB == flagOff) {
            if (actionA != flagOff || gameMode != flagOff || animState2 == 3) {
                if (mode2 == 1 || mode2 == 3) {
                    StorageUtil.deleteStore("MS_FreePlay");
                }
            } else if (mode2 != 1 && mode2 != 3 && mode2 == 0) {
                saveCareer(flagOff);
            }
        }
        if (mode2 == 1) {
            // Mode 1 submits bonusType, bonusType2 and the time from tickTimer(3, 0) only when
            // both actionB and armedFlag are flagOn. Every other path submits -1, -1 and 0.
            if (actionB == flagOn && armedFlag == flagOn) {
                gameSettings.submitScore("int.png", null, bonusType, bonusType2, tickTimer(3, 0));
            } else {
                gameSettings.submitScore("int.png", null, -1, -1, 0);
            }
        } else if (mode2 == 0) {
            if (bonusType == 4) {
                if (actionB == flagOn) {
                    // bonusType2 indexes unlockedFlags, so it must lie within that array. The
                    // second argument is 1 for a new unlock while optionCount is under 3, 0 for a
                    // first unlock at index 0, and 2 otherwise.
                    if (optionCount < 3 && bonusType2 > 0 && unlockedFlags[bonusType2] == 0) {
                        gameSettings.submitScore("int.png", null, 15 + bonusType2, 1, (int)careerPoints);
                        optionCount++;
                    } else if (bonusType2 == 0 && unlockedFlags[bonusType2] == 0) {
                        gameSettings.submitScore("int.png", null, 15 + bonusType2, 0, (int)careerPoints);
                        firstUnlock = flagOn;
                    } else {
                        gameSettings.submitScore("int.png", null, 15 + bonusType2, 2, (int)careerPoints);
                    }
                    unlockedFlags[bonusType2] = 1;
                    StorageUtil.openStore("MS_Unlocked");
                    // Saved as comma-separated text: optionCount, bonusCount, firstUnlock and the
                    // first three unlock flags. For example 1, 0, 1 and flags 1, 1, 0 give
                    // "1,0,1,1,1,0".
                    StorageUtil.saveText(new StringBuffer().append("").append(optionCount).append(",").append(bonusCount).append(",").append(firstUnlock).append(",").append(unlockedFlags[0]).append(",").append(unlockedFlags[1]).append(",").append(unlockedFlags[2]).toString());
                    StorageUtil.closeStore();
                    // After the unlock is recorded, the career record is deleted, so the next
                    // loadCareer finds no data.
                    StorageUtil.deleteStore("MS_Career");
                } else {
                    gameSettings.submitScore("int.png", null, -1, -1, 0);
                }
            } else {
                gameSettings.submitScore("int.png", null, -1, -1, 0);
            }
        } else {
            gameSettings.submitScore("int.png", null, -1, -1, 0);
        }
        if (soundManager != null && MenuScreen.nextScreen == 1) {
            soundManager.playTrack(1);
        }
        gameMode = flagOff;
        mode2 = -1;
        dialogActive = flagOff;
        actionB = flagOff;
        actionA = flagOff;
        // The game state is reset to menu phase 1 with the board arrays dropped, and only then
        // does advanceState run.
        phase = flagOn;
        layers = (byte[][][])null;
        cellFlags = (byte[][])null;
        MenuScreen.transitioning = false;
        advanceState();
        resetCounters();
    }

    public static byte toggleSoundFlag() {
        // Any value other than flagOn becomes flagOn; the default byte 0 toggles to 1.
        defaultState = defaultState == flagOn ? flagOff : flagOn;
        return defaultState;
    }

    public static byte toggleMusicFlag() {
        levelId = levelId == flagOn ? flagOff : flagOn;
        return levelId;
    }

    public final void setSuspended(boolean suspend) {
        // The suspend path needs not already paused, still running, and phase not 1. The resume
        // path only acts when phase is 1. Any other call only runs resetCounters.
        if (suspend && !paused && running && phase != 1) {
            if (soundManager != null && MenuScreen.nextScreen == 1) {
                soundManager.stopTrack();
            }
            if (playerSprite != null) {
                Image blankImage = Image.createImage(1, 1);
                playerSprite.setImage(blankImage, 1, 1);
                playerSprite = null;
                JAmain.Systemgc();
            }
            if (gameSettings != null) {
                // The current phase is saved for resume only when gameSettings exists. Without it,
                // phase stays unchanged and resume restores the older savedState.
                savedState = phase;
                if (mode2 != -1 && phase == 0) {
                    if (gameMode == flagOn || dialogActive == flagOn || phase > 0) {
                        gameSettings.setScreen(false);
                    } else {
                        gameSettings.setScreen(true);
                    }
                }
                phase = 1;
            }
            if (dialogActive == flagOff) {
                // tickTimer(2, 0) is called in both directions, but only while no dialog is
                // active.
                tickTimer(2, 0);
            }
            holdState();
            advanceState();
        } else if (!suspend && phase == 1) {
            // Setting soundOn makes hideNotify and showNotify return immediately afterwards.
            soundOn = true;
            resumedFlag = true;
            suspendTime = System.currentTimeMillis();
            if (playerSprite == null) {
                // The sprite dropped on suspend is rebuilt for the character type of the current
                // slot.
                loadUnitSprite(charType[currentSlot]);
            }
            phase = savedState;
            savedState = -1;
            if (soundManager != null && MenuScreen.nextScreen == 1 && dialogActive == flagOff && actionB == flagOff && actionA == flagOff && !busy2 && phase == 0 && mode2 != -1) {
                soundManager.playTrack(bonusType);
            }
            if (dialogActive == flagOff) {
                tickTimer(2, 0);
            }
            dialogShown = flagOn;
            holdState();
            advanceState();
        }
        resetCounters();
    }

    private void placeMines(int width, int height) {
        int placed = 0;
        // The whole grid is cleared using gridWidth and gridHeight, but random placement scans
        // only the width × height given by the caller.
        for (int x = 0; x < gridWidth; x++) {
            for (int y = 0; y < gridHeight; y++) {
                cellFlags[x][y] = (byte)0;
            }
        }
        if (gameMode == flagOn) {
            for (int i = 0; i < spawnPoints.length; i++) {
                cellFlags[spawnPoints[i][0]][spawnPoints[i][1]] |= 0x10;
            }
            return;
        }
        // Each pass reseeds from the current time and scans the cells column by column. It returns
        // as soon as placed reaches mineCount, and passes repeat until then.
        while (placed <= mineCount) {
            random.setSeed(System.currentTimeMillis());
            for (int px = 0; px < width; px++) {
                for (int py = 0; py < height; py++) {
                    if (placed >= mineCount) {
                        return;
                    }
                    int seed = random.nextInt();
                    int dist = seed % randomRange;
                    // Cells for which setFlag reports true for bit 16 are skipped, so a cell
                    // counts at most once even across passes.
                    if (Math.abs(dist) < densityThreshold && !setFlag(cellFlags[px][py], 16)) {
                        cellFlags[px][py] |= 0x10;
                        placed++;
                    }
                }
            }
        }
    }

    private void updateCursor(int mouseX, int mouseY) {
        // Both values are 16.16 fixed point. tileFx is 144179 with the defaults, and rowShift is 0
        // while centerX is 0. roundFixed turns each into a whole tile count.
        int tileFx = ((screenWidth << 16) / 2) / tileSize;
        int rowShift = (centerX << 16) / gridMargin;
        int tileW = StorageUtil.roundFixed(tileFx);
        int tileH = StorageUtil.roundFixed(rowShift);
        // Returns early when the cursor already sits at the position computed from the mouse,
        // leaving scroll, camera and offsets untouched.
        if (cursorCol == mouseX - tileH - tileW && cursorRow == mouseY - tileH + tileW) {
            return;
        }
        scrollA = 0;
        scrollB = 0;
        // Projects the cursor cell to screen space: camX = cameraBaseY + (cursorCol - cursorRow) *
        // stepX, and camY = (cursorRow + cursorCol) * stepY.
        camX = cameraBaseY - cursorRow * stepX + cursorCol * stepX;
        camY = cursorRow * stepY + cursorCol * stepY;
        // The fractional part of each fixed-point value is scaled by tile size, plus half the
        // cursor sprite width for x, then divided by 65535. cursorSprite must be non-null here.
        offsetX2 = ((tileFx - (tileW << 16)) * tileSize + (tileFx - (tileW << 16)) * cursorSprite.getWidth() / 2) / 65535;
        offsetY2 = (rowShift - (tileH << 16)) * gridMargin / 65535;
        // firstTurn becomes 1 when the mouse cell matches the current slot's bounds entry and 2
        // when it matches cursorCell; otherwise it is left unchanged.
        if (mouseX == bounds[currentSlot][0] && mouseY == bounds[currentSlot][1]) {
            firstTurn = 1;
        } else if (mouseX == cursorCell[0] && mouseY == cursorCell[1]) {
            firstTurn = 2;
        }
    }

}
