/*
 * Runs the game's canvas. The constructor reads the CHEAT app property, probes the platform, loads
 * the fonts and the MS_Unlocked record, starts the game thread and tests a drawing quirk before
 * calling begin. Key events are mapped to game-key bits in heldKeys and pressedKeys, which callers
 * read and clear through consumePressedKeys. When the canvas is hidden, suspendGame stops sound
 * and saves the running game as a little-endian byte record in MS_Career or MS_FreePlay, and
 * loadCareer and loadFreePlay read those records back at the same offsets. sizeChanged tracks
 * screen size and orientation, and the release methods drop cached images so they can be collected
 * and loaded again later.
 */
package unnamed;

import SoldaLin.JAmain;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Game extends GameCanvas implements Runnable {
    /**
     * These are static, so every instance and static helper shares one size; the defaults hold
     * until sizeChanged copies the real canvas size in.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private Thread gameThread;
    public GameAnimator animator;
    public static SoundPlayer soundPlayer = null;
    /**
     * ON and OFF are the byte values used by every on/off state field and by the career level
     * state; they are static but not final, so the code depends on them staying 1 and 0.
     */
    public static byte ON = 1;
    // set once from a drawing probe in the constructor
    public byte triangleQuirk = -1;
    public static byte OFF = 0;
    public static JAmain midlet = null;
    private static Graphics graphics = null;
    /**
     * running and suspended gate suspendGame; stopGame clears both.
     */
    private static boolean running = true;
    private static boolean suspended = false;
    public int canvasWidth = -1;
    public int canvasHeight = -1;
    public static int frameDelay = 20;
    public static boolean globalFlag = false;
    // key layout: selects which number keys act as directions
    public static byte keyLayout;
    private byte screenState = 0;
    // game-key bits currently held
    private static int heldKeys;
    // game-key bits pressed since the last read
    private static int pressedKeys;
    public static int lastKey;
    /**
     * Set to 0 on every press and to -1 on release, so -1 means no key has been pressed since the
     * last release.
     */
    public long keyHoldTime = -1L;
    private static String basePath;
    private static String resourcePath;
    public static BitmapFont font2;
    public static BitmapFont activeCache;
    public static BitmapFont smallFont;
    /**
     * This is evaluated while canvasHeight is still -1, so it starts at 0 (-1 / 2 in integer
     * division); loadBarImages sets the real value.
     */
    public int topOffset = canvasHeight / 2;
    public int scrollX = 0;
    public byte freePlayOption = 0;
    public int scrollY;
    public int cursorX = 0;
    public int cursorY = 0;
    public byte subScreen = 0;
    public static Image[] sharedImages;
    public byte dialogState = Game.OFF;
    public byte menuState = Game.OFF;
    public int currentTime;
    public int savedTime;
    public int baseTime;
    public byte[] savedBoard = null;
    public byte[] savedExtra = null;
    private ModeState modeState;
    private int[] pairValues = {0, 0};
    private static MenuScreen currentMenu;
    // OFF while a game is running, ON while in the menus
    public static byte inMenu;
    private static Sprite hudSprite;
    private static TextBox orientationBox;
    // 0 = career, 1 = free play, higher values use the multiplayer bar
    public byte gameMode = -1;
    public byte keepImages = 0;
    public Image boardImage = null;
    public Image bgImage = null;
    public Image[] tileImages = null;
    public Image buttonImage = null;
    public Image iconImage = null;
    public static byte firstUnlock;
    public static byte secondUnlock;
    public Image extraImage = null;
    public boolean cheatMode;
    public byte[][] board;
    public int boardWidth;
    public int boardHeight;
    public int mineCount = 0;
    private static Sprite effectSprite;
    private static Sprite overlaySprite;
    public static byte popupState;
    private byte[] careerKeysA;
    private byte[] careerKeysB;
    private int careerScoreA = 0;
    private int careerScoreB = 0;
    public byte levelIndex = 0;
    private byte extraOption = 0;
    private byte musicTrack = 0;
    private byte freePlayState = Game.ON;
    public byte thirdUnlock = Game.OFF;
    public byte[] unlockFlags = {0, 0, 0};
    private byte auxState = 0;
    private long totalTime = 0L;
    private static int clickCount;
    public static boolean hasDirectGraphics;
    // ON while the canvas is wider than it is high
    public byte landscape = Game.OFF;
    public boolean pendingResume;
    public Image probeImage = null;
    public boolean soundBlocked = false;
    public Image menuBar;
    public Image clockDigits;
    public Image multiplierImage;
    public int digitWidth;
    public int digitHeight;
    public Image popupImage;
    public Image statusImage = null;
    public Image counterImage = null;
    /**
     * One row as wide as screenWidth at the moment the instance is built; the constructor fills
     * it.
     */
    public int[] pixelBuffer = new int[Game.screenWidth];
    public Image backdropImage = null;

    /**
     * Order matters here: resourcePath must be set on BitmapFont before the fonts are built, and
     * the triangle probe runs after the thread starts but before begin. A font that fails to load
     * is swallowed by the empty catch and leaves its field null.
     */
    public Game(JAmain midlet, String resourcePath, String basePath) {
        super(false);
        try {
            // A missing CHEAT property makes getAppProperty return null, so equals throws; the
            // empty catch absorbs that and cheatMode stays false.
            if (midlet.getAppProperty("CHEAT").equals("TRUE")) {
                cheatMode = true;
            }
        } catch (Exception e) {}
        setFullScreenMode(true);
        Game.resourcePath = resourcePath;
        Game.basePath = basePath;
        try {
            // forName throws when the class cannot be loaded, so the flag records whether the
            // DirectGraphics class named here exists on the device.
            if (Class.forName("com.nokia.mid.ui.DirectGraphics") != null) {
                hasDirectGraphics = true;
            }
        } catch (ClassNotFoundException e) {
            hasDirectGraphics = false;
        }
        graphics = getGraphics();
        Game.midlet = midlet;
        BitmapFont.resourcePath = Game.resourcePath;
        try {
            smallFont = new BitmapFont(1);
            activeCache = smallFont;
            font2 = new BitmapFont(0);
        } catch (Exception e) {}
        currentMenu = null;
        running = true;
        suspended = false;
        gameThread = new Thread(this);
        gameThread.start();
        JAmain.Systemgc();
        // The game starts in the menus.
        inMenu = ON;
        careerKeysA = new byte[4];
        careerKeysB = new byte[4];
        // translucent white
        for (int i = 0; i < pixelBuffer.length; i++) {
            pixelBuffer[i] = -1711276033;
        }
        // MS_Unlocked holds six comma-separated bytes in this order: firstUnlock, secondUnlock,
        // thirdUnlock, then unlockFlags 0 to 2. With no record, all of them keep their defaults. A
        // malformed field makes parseByte throw, and nothing here catches it.
        Resources.openStore("MS_Unlocked");
        String saved;
        if ((saved = Resources.readString()) != null) {
            firstUnlock = Byte.parseByte(Resources.split(saved, ",")[0]);
            secondUnlock = Byte.parseByte(Resources.split(saved, ",")[1]);
            thirdUnlock = Byte.parseByte(Resources.split(saved, ",")[2]);
            unlockFlags[0] = Byte.parseByte(Resources.split(saved, ",")[3]);
            unlockFlags[1] = Byte.parseByte(Resources.split(saved, ",")[4]);
            unlockFlags[2] = Byte.parseByte(Resources.split(saved, ",")[5]);
        }
        Resources.closeStore();
        updateLayout();
        if (triangleQuirk == -1) {
            // checks whether fillTriangle leaves the bottom-left corner pixel unpainted
            probeImage = Image.createImage(20, 21);
            probeImage.getGraphics().setColor(0);
            probeImage.getGraphics().fillTriangle(0, 0, 20, 20, 0, 20);
            int[] pixel = new int[1];
            probeImage.getRGB(pixel, 0, 1, 0, 20, 1, 1);
            if (pixel[0] == -1) {
                triangleQuirk = ON;
            } else {
                triangleQuirk = OFF;
            }
            // Only the flag is kept; the probe image is dropped at once.
            probeImage = null;
            JAmain.Systemgc();
        }
        begin();
    }

    /**
     * The platform calls this on resize or rotation. Both the static size and the instance canvas
     * fields are updated before updateLayout, so layout sees the new values.
     */
    public final synchronized void sizeChanged(int width, int height) {
        graphics = getGraphics();
        canvasWidth = screenWidth = getWidth();
        canvasHeight = screenHeight = getHeight();
        updateLayout();
        // In landscape, the language is reloaded and a centred text box with text 184 is built.
        // For example, height 240 and a font2 height of 12 place it at (240 - 44) / 2 = 98. With
        // no settings record, the first language file is used.
        if (screenWidth > screenHeight) {
            landscape = ON;
            Resources.openStore("MS_Settings");
            String saved;
            if ((saved = Resources.readString()) != null && saved.length() >= 2) {
                byte language;
                // The language index is the single character at position 2 of the MS_Settings
                // string. It is also copied to the open menu so the menu's selection matches.
                if ((language = Byte.parseByte(new StringBuffer().append("").append(saved.charAt(2)).toString())) != -1) {
                    Resources.loadLanguage(resourcePath + MenuScreen.languageFiles[language]);
                } else {
                    Resources.loadLanguage(resourcePath + MenuScreen.languageFiles[0]);
                }
                if (currentMenu != null) {
                    currentMenu.languageIndex = language;
                }
            } else {
                Resources.loadLanguage(resourcePath + MenuScreen.languageFiles[0]);
            }
            orientationBox = new TextBox(Resources.getText(184), 5, (screenHeight - (font2.height * 2 + 20)) / 2, screenWidth - 10, screenHeight, 10, 10, 10, 2176, font2);
            return;
        }
        // In portrait the orientation box is released and cleared, so a non-null box marks
        // landscape.
        landscape = OFF;
        if (orientationBox != null) {
            orientationBox.release();
        }
        orientationBox = null;
    }

    /**
     * Images load once per game: menuBar doubles as the loaded flag, so when releaseGameImages
     * clears it, the next call reloads. Modes 0 and 1 get the clock bar and the other modes get
     * the multiplier bar; widths above 240 pick the v variants.
     */
    private void loadBarImages() {
        if (menuBar == null) {
            if (gameMode <= 1) {
                if (screenWidth <= 240) {
                    menuBar = Resources.loadImage(resourcePath + "menubar.png");
                } else {
                    menuBar = Resources.loadImage(resourcePath + "menubarv.png");
                }
                clockDigits = Resources.loadImage(resourcePath + "clock_num.png");
                // The digit strip holds 11 equal cells, so a strip 110 pixels wide gives a
                // digitWidth of 10.
                digitWidth = clockDigits.getWidth() / 11;
                digitHeight = clockDigits.getHeight();
            } else if (screenWidth <= 240) {
                menuBar = Resources.loadImage(resourcePath + "mbar.png");
                multiplierImage = Resources.loadImage(resourcePath + "multip.png");
            } else {
                menuBar = Resources.loadImage(resourcePath + "mbarv.png");
                multiplierImage = Resources.loadImage(resourcePath + "multipv.png");
            }
            // For example, screen height 320 and a bar 40 pixels high give (320 - 40 + 15) / 2 =
            // 147.
            topOffset = (screenHeight - menuBar.getHeight() + 15) / 2;
        }
    }

    /**
     * Reads the record written by saveFreePlay at the same offsets. The state byte is at 0. Width,
     * height and mine count are 4-byte little-endian ints from 1, 5 and 9. Single bytes sit at 13
     * to 16, time at 17 and clicks at 21. The two options are at 25 and 26, and the board starts
     * at 27. Both time fields restart from the stored time.
     */
    private final void loadFreePlay() {
        Resources.openStore("MS_FreePlay");
        byte[] data = Resources.readBytes();
        Resources.closeStore();
        freePlayState = data[0];
        // Little-endian: the bytes 0x2C, 0x01, 0, 0 rebuild 44 + 256 = 300.
        boardWidth = data[1] & 0xff | (data[2] & 0xff) << 8 | (data[3] & 0xff) << 16 | (data[4] & 0xff) << 24;
        boardHeight = data[5] & 0xff | (data[6] & 0xff) << 8 | (data[7] & 0xff) << 16 | (data[8] & 0xff) << 24;
        mineCount = data[9] & 0xff | (data[10] & 0xff) << 8 | (data[11] & 0xff) << 16 | (data[12] & 0xff) << 24;
        gameMode = data[13];
        levelIndex = data[14];
        musicTrack = data[15];
        auxState = data[16];
        savedTime = baseTime = data[17] & 0xff | (data[18] & 0xff) << 8 | (data[19] & 0xff) << 16 | (data[20] & 0xff) << 24;
        clickCount = data[21] & 0xff | (data[22] & 0xff) << 8 | (data[23] & 0xff) << 16 | (data[24] & 0xff) << 24;
        extraOption = data[25];
        freePlayOption = data[26];
        // savedBoard stays flat, in the column-by-column order it was written, so cell (x, y) is
        // at x * boardHeight + y.
        savedBoard = new byte[boardWidth * boardHeight];
        System.arraycopy(data, 27, savedBoard, 0, savedBoard.length);
        // Mode 3 adds a second block of boardWidth * boardHeight bytes straight after the board.
        if (gameMode == 3) {
            int offset = 27 + savedBoard.length;
            savedExtra = new byte[boardWidth * boardHeight];
            for (int i = 0; i < savedExtra.length; i++) {
                savedExtra[i] = data[i + offset];
            }
        }
    }

    /**
     * Returns ON when there is no record, and otherwise the level state byte at offset 43.
     * gameMode is set to 0 before the read, so the game counts as career even when nothing loads.
     */
    private final byte loadCareer() {
        gameMode = 0;
        Resources.openStore("MS_Career");
        byte[] data = Resources.readBytes();
        Resources.closeStore();
        if (data == null) {
            return ON;
        }
        boardWidth = data[0] & 0xff | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24;
        boardHeight = data[4] & 0xff | (data[5] & 0xff) << 8 | (data[6] & 0xff) << 16 | (data[7] & 0xff) << 24;
        levelIndex = data[8];
        musicTrack = data[9];
        auxState = data[10];
        careerScoreA = data[11] & 0xff | (data[12] & 0xff) << 8 | (data[13] & 0xff) << 16 | (data[14] & 0xff) << 24;
        careerScoreB = data[15] & 0xff | (data[16] & 0xff) << 8 | (data[17] & 0xff) << 16 | (data[18] & 0xff) << 24;
        // Both key arrays are cleared before being filled from offsets 19 to 26.
        for (int i = 0; i < careerKeysA.length; i++) {
            careerKeysB[i] = 0;
            careerKeysA[i] = 0;
        }
        careerKeysA[0] = data[19];
        careerKeysA[1] = data[20];
        careerKeysA[2] = data[21];
        careerKeysA[3] = data[22];
        careerKeysB[0] = data[23];
        careerKeysB[1] = data[24];
        careerKeysB[2] = data[25];
        careerKeysB[3] = data[26];
        savedTime = baseTime = data[27] & 0xff | (data[28] & 0xff) << 8 | (data[29] & 0xff) << 16 | (data[30] & 0xff) << 24;
        clickCount = data[31] & 0xff | (data[32] & 0xff) << 8 | (data[33] & 0xff) << 16 | (data[34] & 0xff) << 24;
        totalTime = (long) (data[35] & 0xff) | (long) (data[36] & 0xff) << 8 | (long) (data[37] & 0xff) << 16 | (long) (data[38] & 0xff) << 24
                | (long) (data[39] & 0xff) << 32 | (long) (data[40] & 0xff) << 40 | (long) (data[41] & 0xff) << 48 | (long) (data[42] & 0xff) << 56;
        byte state;
        // OFF marks an unfinished level, whose board follows from offset 44. Any other state
        // copies the B score and keys over A and leaves no saved board.
        if ((state = data[43]) == OFF) {
            savedBoard = new byte[boardWidth * boardHeight];
            System.arraycopy(data, 44, savedBoard, 0, savedBoard.length);
        } else {
            careerScoreA = careerScoreB;
            for (int i = 0; i < 4; i++) {
                careerKeysA[i] = careerKeysB[i];
            }
            savedBoard = null;
        }
        return state;
    }

    /**
     * Writes nothing when there is no board or either size is zero. The record is always
     * boardWidth * boardHeight + 44 bytes; for a finished level the board bytes stay zero.
     */
    private final void saveCareer(byte state) {
        if (board != null && boardWidth != 0 && boardHeight != 0) {
            byte[] data;
            (data = new byte[boardWidth * boardHeight + 44])[0] = (byte) boardWidth;
            data[1] = (byte) (boardWidth >> 8);
            data[2] = (byte) (boardWidth >> 16);
            data[3] = (byte) (boardWidth >> 24);
            data[4] = (byte) boardHeight;
            data[5] = (byte) (boardHeight >> 8);
            data[6] = (byte) (boardHeight >> 16);
            data[7] = (byte) (boardHeight >> 24);
            data[8] = levelIndex;
            data[9] = musicTrack;
            data[10] = auxState;
            data[11] = (byte) careerScoreA;
            data[12] = (byte) (careerScoreA >> 8);
            data[13] = (byte) (careerScoreA >> 16);
            data[14] = (byte) (careerScoreA >> 24);
            data[15] = (byte) careerScoreB;
            data[16] = (byte) (careerScoreB >> 8);
            data[17] = (byte) (careerScoreB >> 16);
            data[18] = (byte) (careerScoreB >> 24);
            data[19] = careerKeysA[0];
            data[20] = careerKeysA[1];
            data[21] = careerKeysA[2];
            data[22] = careerKeysA[3];
            data[23] = careerKeysB[0];
            data[24] = careerKeysB[1];
            data[25] = careerKeysB[2];
            data[26] = careerKeysB[3];
            // On a finished level, the elapsed time is added to the running total, and the level
            // time and clicks are zeroed before they are written.
            if (state == ON) {
                totalTime += (long) getElapsed(3, 0);
                currentTime = 0;
                clickCount = 0;
            }
            data[27] = (byte) currentTime;
            data[28] = (byte) (currentTime >> 8);
            data[29] = (byte) (currentTime >> 16);
            data[30] = (byte) (currentTime >> 24);
            data[31] = (byte) clickCount;
            data[32] = (byte) (clickCount >> 8);
            data[33] = (byte) (clickCount >> 16);
            data[34] = (byte) (clickCount >> 24);
            data[35] = (byte) (int) totalTime;
            data[36] = (byte) (int) (totalTime >> 8);
            data[37] = (byte) (int) (totalTime >> 16);
            data[38] = (byte) (int) (totalTime >> 24);
            data[39] = (byte) (int) (totalTime >> 32);
            data[40] = (byte) (int) (totalTime >> 40);
            data[41] = (byte) (int) (totalTime >> 48);
            data[42] = (byte) (int) (totalTime >> 56);
            data[43] = state;
            // the board itself is only stored for an unfinished level
            if (state == OFF) {
                int offset = 44;
                // Column-major order, matching how the loaders index savedBoard.
                for (int x = 0; x < boardWidth; x++) {
                    for (int y = 0; y < boardHeight; y++) {
                        data[offset++] = board[x][y];
                    }
                }
            }
            Resources.openStore("MS_Career");
            Resources.writeBytes(data);
            Resources.closeStore();
        }
    }

    /**
     * Mirrors loadFreePlay. In mode 3, modeState's bytes are appended after the board when
     * modeState exists, so the record grows by their length.
     */
    private final void saveFreePlay() {
        byte[] extra = null;
        if (gameMode == 3 && modeState != null) {
            extra = modeState.toBytes();
        }
        byte[] data;
        if (extra == null) {
            data = new byte[boardWidth * boardHeight + 27];
        } else {
            data = new byte[boardWidth * boardHeight + 27 + extra.length];
        }
        data[0] = freePlayState;
        data[1] = (byte) boardWidth;
        data[2] = (byte) (boardWidth >> 8);
        data[3] = (byte) (boardWidth >> 16);
        data[4] = (byte) (boardWidth >> 24);
        data[5] = (byte) boardHeight;
        data[6] = (byte) (boardHeight >> 8);
        data[7] = (byte) (boardHeight >> 16);
        data[8] = (byte) (boardHeight >> 24);
        data[9] = (byte) mineCount;
        data[10] = (byte) (mineCount >> 8);
        data[11] = (byte) (mineCount >> 16);
        data[12] = (byte) (mineCount >> 24);
        data[13] = gameMode;
        data[14] = levelIndex;
        data[15] = musicTrack;
        data[16] = auxState;
        data[17] = (byte) currentTime;
        data[18] = (byte) (currentTime >> 8);
        data[19] = (byte) (currentTime >> 16);
        data[20] = (byte) (currentTime >> 24);
        data[21] = (byte) clickCount;
        data[22] = (byte) (clickCount >> 8);
        data[23] = (byte) (clickCount >> 16);
        data[24] = (byte) (clickCount >> 24);
        data[25] = extraOption;
        data[26] = freePlayOption;
        int offset = 27;
        for (int x = 0; x < boardWidth; x++) {
            for (int y = 0; y < boardHeight; y++) {
                data[offset++] = board[x][y];
            }
        }
        if (extra != null) {
            System.arraycopy(extra, 0, data, 27 + boardWidth * boardHeight, extra.length);
        }
        Resources.openStore("MS_FreePlay");
        Resources.writeBytes(data);
        Resources.closeStore();
    }

    /**
     * Prepends zeros until the text reaches the given length, with the loop count fixed from the
     * original length. For example, ("7", 3) gives "007", and text that is already long enough
     * comes back unchanged.
     */
    public static String padWithZeros(String text, int length) {
        int textLength = text.length();
        for (int i = 0; i < length - textLength; i++) {
            text = "0" + text;
        }
        return text;
    }

    private void initSound() {
        soundPlayer = new SoundPlayer(basePath + "snd/", this);
        // The options come from the menu's stored toggles, where 1 means enabled.
        SoundPlayer.setOptions(MenuScreen.soundEnabled == 1, MenuScreen.vibrationEnabled == 1);
    }

    /**
     * Acts at most once per suspension, since suspended is set at the end and cleared only by
     * showNotify or stopGame.
     */
    public final void suspendGame() {
        if (running && !suspended) {
            if (soundPlayer != null) {
                soundPlayer.stop();
                soundPlayer.release();
            }
            // In screen states 1 and 3 the game is not paused. pendingResume is set instead, so
            // showNotify can restart the music.
            if (screenState != 1 && screenState != 3) {
                if (inMenu == 0) {
                    pause(true);
                }
            } else {
                pendingResume = true;
            }
            // Saves only during play on the bare board, with no dialog, menu or sub-screen open.
            // Mode 0 writes the career record as unfinished, modes 1 and 3 write free play, and
            // other modes save nothing.
            if (dialogState == OFF && menuState == OFF && inMenu == OFF && subScreen == OFF) {
                if (gameMode != 1 && gameMode != 3) {
                    if (gameMode == 0) {
                        saveCareer(OFF);
                    }
                } else {
                    saveFreePlay();
                }
            }
            suspended = true;
        }
    }

    public final void hideNotify() {
        suspendGame();
    }

    public final void showNotify() {
        // Refetches the Graphics and clears suspended, so a later hide saves again.
        suspended = false;
        graphics = getGraphics();
        if (running && inMenu != 0) {
            suspended = false;
        }
        // Music restarts only if suspendGame set pendingResume and play is on the board with sound
        // on and nothing blocking it; the flag is cleared either way.
        if (pendingResume) {
            if (soundPlayer != null && MenuScreen.soundEnabled == 1 && popupState == OFF && menuState == OFF && dialogState == OFF && !soundBlocked && inMenu == 0 && gameMode != -1) {
                soundPlayer.play(musicTrack);
            }
            pendingResume = false;
        }
    }

    /**
     * Maps a key code to its game-key bit; soft keys give 512 (left) and 1024 (right).
     */
    private int mapKey(int keyCode) {
        int action = 0;
        // With keyLayout 1 during play, keys 2, 4, 6 and 8 give nothing unless cheatMode is on; in
        // that layout keyPressed turns the keys 3, 9, 7 and 1 into directions.
        if (!cheatMode && keyLayout == 1 && inMenu == 0 && (keyCode == 50 || keyCode == 54 || keyCode == 56 || keyCode == 52)) {
            return 0;
        }
        try {
            // If getGameAction throws, action stays 0, and bit 1 is then masked out.
            action = getGameAction(keyCode);
        } catch (Exception e) {}
        int bit;
        // The mask 0x166 keeps bits 1, 2, 5, 6 and 8, the MIDP game actions UP, LEFT, RIGHT, DOWN
        // and FIRE. For example, RIGHT (5) gives 32.
        if ((bit = 1 << action & 0x166) != 0) {
            return bit;
        }
        // Keys 1 and 7 that have no direction action get their own bits.
        if (keyCode == 49) {
            return 2048;
        }
        if (keyCode == 55) {
            return 4096;
        }
        // Each listed code is one form of the left or right soft key; any other code maps to 0.
        if (keyCode != -6 && keyCode != -202 && keyCode != -21 && keyCode != 21 && keyCode != 112 && keyCode != 57345) {
            if (keyCode != -7 && keyCode != -203 && keyCode != -22 && keyCode != 22 && keyCode != 113 && keyCode != 57346) {
                return 0;
            }
            return 1024;
        }
        return 512;
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == -10) {
            return;
        }
        int keyBit = mapKey(keyCode);
        if (keyCode == 53) {
            keyBit = 256;
            keyCode = 256;
        }
        // Key 5 always becomes the FIRE bit. Without cheatMode, layout 0 (and layout 1 in the
        // menus) maps 2, 6, 8 and 4 to UP, RIGHT, DOWN and LEFT, while other layouts map 3, 9, 7
        // and 1 to the same bits. The remapped bit also replaces lastKey.
        if (!cheatMode) {
            if (keyLayout != 0 && (keyLayout != 1 || inMenu == 0)) {
                if (keyCode == 51) {
                    keyBit = 2;
                    keyCode = 2;
                } else if (keyCode == 57) {
                    keyBit = 32;
                    keyCode = 32;
                } else if (keyCode == 55) {
                    keyBit = 64;
                    keyCode = 64;
                } else if (keyCode == 49) {
                    keyBit = 4;
                    keyCode = 4;
                }
            } else if (keyCode == 50) {
                keyBit = 2;
                keyCode = 2;
            } else if (keyCode == 54) {
                keyBit = 32;
                keyCode = 32;
            } else if (keyCode == 56) {
                keyBit = 64;
                keyCode = 64;
            } else if (keyCode == 52) {
                keyBit = 4;
                keyCode = 4;
            }
        }
        // Held bits last until release. Pressed bits build up until consumePressedKeys reads them,
        // so a tap between two reads is not lost.
        heldKeys |= keyBit;
        pressedKeys |= keyBit;
        lastKey = keyCode;
        keyHoldTime = 0L;
    }

    /**
     * Read-and-clear: a second call with no key events in between returns 0.
     */
    public static int consumePressedKeys() {
        int keys = Game.pressedKeys;
        Game.pressedKeys = 0;
        return keys;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode == -10) {
            return;
        }
        int keyBit = mapKey(keyCode);
        if (keyCode == 53) {
            keyBit = 256;
            keyCode = 256;
        }
        if (!cheatMode) {
            // Release clears a direction for both key pairs whatever the layout, so releasing
            // either 2 or 3 clears bit 2. A layout change while a key is held therefore cannot
            // leave the bit set.
            if (keyCode != 50 && keyCode != 51) {
                if (keyCode != 54 && keyCode != 57) {
                    if (keyCode != 55 && keyCode != 56) {
                        if (keyCode == 49 || keyCode == 52) {
                            keyBit = 4;
                        }
                    } else {
                        keyBit = 64;
                    }
                } else {
                    keyBit = 32;
                }
            } else {
                keyBit = 2;
            }
        }
        // pressedKeys is left alone, so an unread press survives the release.
        heldKeys &= ~keyBit;
        lastKey = 0;
        keyHoldTime = -1L;
    }

    public final void stopGame() {
        // Clearing running stops suspendGame from saving after shutdown.
        running = false;
        suspended = false;
        inMenu = OFF;
        releaseResources();
        subScreen = OFF;
    }

    private void releaseGameImages() {
        // Career, and any mode with keepImages ON, keeps its background, tile, button and icon
        // images between games. The bar, HUD and board images are always dropped, so loadBarImages
        // reloads them for the next game.
        if (gameMode != 0 && keepImages != ON) {
            bgImage = null;
            buttonImage = null;
            if (tileImages != null) {
                for (int i = 0; i < tileImages.length; i++) {
                    tileImages[i] = null;
                }
            }
            tileImages = null;
            iconImage = null;
        }
        hudSprite = null;
        menuBar = null;
        statusImage = null;
        counterImage = null;
        multiplierImage = null;
        clockDigits = null;
        boardImage = null;
        extraImage = null;
        JAmain.Systemgc();
    }

    private void releaseMenuImages() {
        popupImage = null;
        backdropImage = null;
        // Shared images survive while a sub-screen is open.
        if (subScreen == OFF) {
            if (sharedImages != null) {
                for (int i = 0; i < sharedImages.length; i++) {
                    sharedImages[i] = null;
                }
            }
            sharedImages = null;
        }
        // swap in a 1x1 image so the sprite drops its large one
        if (overlaySprite != null) {
            Image image = Image.createImage(1, 1);
            overlaySprite.setImage(image, 1, 1);
            overlaySprite = null;
        }
        if (effectSprite != null) {
            Image image = Image.createImage(1, 1);
            effectSprite.setImage(image, 1, 1);
            effectSprite = null;
        }
        JAmain.Systemgc();
    }
}
