/*
 * Runs a mine-finding game on a GameCanvas, keeping each cell's state as bit flags in board2 and a
 * larger tileMap that holds the tile index drawn for every position, with a margin of boardX by
 * boardY cells around the board. loadLevel reads a tab-separated level script from a resource,
 * sizes the board from the per-map tables, loads the map and places mines, while startGame builds
 * a classic board and works out the first view in 16.16 fixed point. revealCell and flagCell
 * change board2 and tileMap together, handleAction spends the item counters, and tick decides what
 * follows a finished game. Most state lives in shared instance and static fields, so these methods
 * rely on each other having set up board2, tileMap, tileBases and the board offsets first.
 */
package SoldaLin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import unnamed.BitmapFont;
import unnamed.MainMenu;
import unnamed.Sound;
import unnamed.RecordStoreUtil;

/**
 * Game canvas of the mine game: board state, item use, level loading,
 * the classic mode setup and the weather effects.
 */
public final class MineCanvas extends GameCanvas implements Runnable {
    //screen size
    private static int screenWidth = 208, screenHeight = 208; /*the screen width and screen height*/

    private byte phase = 0;
    private byte mode = 0;
    public static Sound soundPlayer = null;
    public static final Random random = new Random();
    private static byte flagOn = 1;
    private byte direction = -1;
    private static byte focusIndex = 0;
    public static JAmain mainMidlet = null;
    private static Graphics graphics = null;
    private static long frameTime;
    private static byte dialogState = 0;
    private static int frameCounter;
    private byte fadeState = 0;
    private Vector cellQueue = new Vector();
    /**
     * One row per particle as {x, y, dx, dy}; drawParticles moves and redraws every row each
     * frame.
     */
    private static int[][] particles;
    private byte progress = 0;
    private static int cellWidth2;
    private static int lastKeyCode;
    private int delay = 500;
    private static String resourcePath;
    public static BitmapFont settings;
    private BitmapFont currentFont = null;
    private int animOffset = 0;
    private byte selectedIndex = 0;
    private byte[] levelIndex = new byte[2];
    private int levelIndex2;
    private byte actionDir = 0;
    private byte lastSlot;
    private Vector[] itemLists;
    private Vector[] colData;
    private Vector digits;
    private byte menuState2;
    private byte dialogMode = 0;
    public byte[] optionFlags = new byte[]{1, 1, 0, 0};
    private byte flagsOn = 0;
    private static Image[] tileImages;
    private byte highlightIndex = -1;

    /**
     * Map file names, one per map.
     */
    private String[] mapFileNames = new String[]{"1u_10_10.mim", "2l_10_15.mim", "3t_15_15.mim", "4m_15_20.mim", "5v_15_30.mim"};
    /**
     * Board columns and rows, indexed by difficulty2.
     */
    private byte[][] mapSizes = new byte[][]{{10, 10}, {10, 15}, {15, 15}, {15, 20}, {15, 30}};
    /**
     * Mine counts, indexed first by difficulty2 and then by currentLevel, so difficulty2 0 with
     * currentLevel 2 gives 17 mines.
     */
    private byte[][] mapThresholds = new byte[][]{{10, 12, 17}, {17, 20, 24}, {27, 32, 38}, {39, 45, 54}, {63, 72, 86}};
    private int[] cursorPos = new int[2];
    private static byte startDir;
    private long radarStart = -1;
    private byte busy = 0;
    private static byte gameState;
    private static Sprite cursorSprite;
    private static byte gameOver;
    private byte screenState = -1;
    private byte cursorColumn = -1;
    private boolean radarActive = false;
    /**
     * Cell bits used below: 0x10 holds a mine, 0x20 a flag, 0x40 the other mark and 0x80 a
     * revealed cell.
     */
    private byte[][] board2;
    /**
     * Indexed as [layer][x][y] in board coordinates plus the boardX/boardY margin; -1 is written
     * outside the playing area.
     */
    private byte[][][] tileMap;
    private int boardWidth;
    private int boardHeight;
    private int cols, boardX, gridRows, boardY;
    private int mineCount2 = 0;
    private int cellTotal = 0;
    private int maxTime = 0;
    private static Sprite playerSprite;
    private byte[] counters;
    private byte[] playerCols;
    private byte fastScroll;
    private int bestA;
    private int bestB;
    public byte bestStars;
    private byte opponentState, difficulty2, gameSeed, autoMode;
    private int bottomY, scrollMax;
    private byte currentLevel;
    private long elapsedBonus;
    private int viewX;
    private int viewY;
    private byte radarFrame;
    /**
     * Flags placed per player, indexed by selectedIndex.
     */
    private int[] flagCounts;
    private boolean hitMine, finished2;
    /**
     * Added to every tile index written into tileMap, selected by levelIndex2.
     */
    private int[] tileBases;
    private Image background2;
    private Image clockDigits;
    private int clockDigitWidth, clockDigitHeight;
    private byte barSlide;
    private byte actionIndex;
    private Image markerImage;
    private Image markerImageAlt;
    private short frameSize;
    private short frameHeight;
    private short offsetXScaled;
    private short offsetYScaled;
    private byte edgeMargin;

    /**
     * Reveals a cell that holds no mine and shows the number of mines
     * around it.
     */
    private void revealCell(int column, int row) {
        // Mine cells are left as they are
        if (isFlagSet(board2[column][row], 16)) {
            // A mine cell is never marked revealed here, so its 0x80 bit stays clear.
            return;
        }

        // The reveal sound plays only when fast scroll is off, mode is 0 and no mine has been hit.
        if (fastScroll == 0 && mode == 0 && !hitMine) {
            if (MainMenu.musicOn == 1 && MainMenu.soundOn == 0) {
                soundPlayer.playSound(1);
            }
        }

        // Mark the cell as revealed
        board2[column][row] |= 0x80;
        // column and row index board2 directly, so the boardX/boardY margin is added for tileMap;
        // the empty tile base+8 is written first and kept when no neighbour holds a mine.
        tileMap[0][column + boardX][row + boardY] = (byte) (8 + tileBases[levelIndex2]);

        int neighbours = 0;

        // The 3x3 walk includes the cell itself, which cannot add to the count because mine cells
        // already returned above.
        for (int nx = column - 1; nx <= column + 1; nx++) {
            for (int ny = row - 1; ny <= row + 1; ny++) {
                // Skip out-of-bounds coordinates
                if (nx < 0 || nx >= board2.length || ny < 0 || ny >= board2[0].length) {
                    continue;
                }

                // Count mines in neighbouring cells
                if (isFlagSet(board2[nx][ny], 16)) {
                    neighbours++;
                }
            }
        }

        if (neighbours > 0) {
            // Counts 1 to 8 map to tiles base+0 to base+7, so 3 neighbouring mines with base 0
            // give tile 2.
            tileMap[0][column + boardX][row + boardY] = (byte) (neighbours - 1 + tileBases[levelIndex2]);
        }
    }

    /**
     * Puts a flag on the cell, or the other mark once all flags are used;
     * a cell with the other mark gets a flag while flags are left.
     */
    private void flagCell(int column, int row) {

        if (!finished2) {
            if (fastScroll == 0 && MainMenu.musicOn == 1 && MainMenu.soundOn == 0) {
                soundPlayer.playSound(2);
            } else {
                finished2 = false;
            }
        }

        // Unlike revealCell, column and row arrive in tileMap coordinates, so boardX/boardY are
        // taken off to reach board2.
        if (isFlagSet(board2[column - boardX][row - boardY], 32)
                || isFlagSet(board2[column - boardX][row - boardY], 64)) {
            // A cell that already has a flag is left unchanged; only a cell with the other mark
            // turns into a flag, and only while the flag total checked in flagCounts[0] is below
            // mineCount2.
            if (isFlagSet(board2[column - boardX][row - boardY], 64)
                    && flagCounts[0] < mineCount2) {
                flagCounts[selectedIndex]++;
                board2[column - boardX][row - boardY] |= 0x20;
                board2[column - boardX][row - boardY] &= (byte) (~0x40);
                tileMap[0][column][row] = (byte) (17 + tileBases[levelIndex2]);
                // The flag tile is 12 plus selectedIndex, so each player's flag gets its own tile.
                tileMap[0][column][row] = (byte) (12 + selectedIndex + tileBases[levelIndex2]);
            }
        } else if (flagCounts[0] < mineCount2) {
            flagCounts[selectedIndex]++;
            tileMap[0][column][row] = (byte) (17 + tileBases[levelIndex2]);
            tileMap[0][column][row] = (byte) (12 + selectedIndex + tileBases[levelIndex2]);
            board2[column - boardX][row - boardY] |= 0x20;
        } else {
            // With every flag used up, the cell gets the other mark, tile 16 plus the base, and
            // bit 0x40.
            tileMap[0][column][row] = (byte) (17 + tileBases[levelIndex2]);
            tileMap[0][column][row] = (byte) (16 + tileBases[levelIndex2]);

            board2[column - boardX][row - boardY] |= 0x40;
        }
    }

    /**
     * Draws the weather particles: falling lines on the second map in its
     * alternative variant, small falling squares on the fourth map.
     */
    private void drawParticles(Graphics g) {

        // Rain drops fall by dy+10 pixels each frame, so dy from 1 to 3 gives 11 to 13 pixels.
        if (difficulty2 == 1 && gameSeed == flagOn) {
            g.setColor(200, 200, 200);
            for (int i = 0; i < particles.length; i++) {

                particles[i][1] += particles[i][3] + 10;

                if (particles[i][1] >= screenHeight) {
                    // With a screen width of 208, the modulo gives 0 to 217, and taking 5 off puts
                    // the new x between -5 and 212, so drops also start just past either edge.
                    particles[i][0] = Math.abs((random.nextInt()) % (screenWidth + 10)) - 5;
                    particles[i][1] = -3;
                    particles[i][2] = 0;
                    particles[i][3] = Math.abs((random.nextInt()) % (3)) + 1;
                }

                g.drawLine(particles[i][0], particles[i][1], particles[i][0] + particles[i][2], particles[i][1] + particles[i][3]);
            }
        } else if (difficulty2 == 3) {
            g.setColor(0xffffff);

            for (int i = 0; i < particles.length; i++) {

                // Flakes drift right by dx, 0 or 1, and fall by dy, 1 or 2, which is also their
                // square's side.
                particles[i][0] += particles[i][2];
                particles[i][1] += particles[i][3];

                if (particles[i][1] >= screenHeight) {
                    particles[i][0] = Math.abs((random.nextInt()) % (screenWidth + 10)) - 5;
                    particles[i][1] = 0;
                    particles[i][2] = Math.abs((random.nextInt()) % (2));
                    particles[i][3] = Math.abs((random.nextInt()) % (2)) + 1;
                }

                g.fillRect(particles[i][0], particles[i][1], particles[i][3], particles[i][3]);
            }
        }
    }

    /**
     * Goes on after a game ends: opens the shop for level 0, otherwise
     * starts the level or the classic game again.
     */
    public final void tick(byte delaySignal) {
        if (delaySignal == 0) {
            // elapsedBonus only adds the time from elapsedTime(3, 0) when delaySignal is 0.
            elapsedBonus += (long) elapsedTime(3, 0);
        }

        lastSlot = 0;
        byte id = screenState;
        // screenState 0 is the level mode: bestA and the item counters are put back from bestB and
        // playerCols before the shop opens.
        if (id == 0) {
            gameOver = flagOn;
            bestA = bestB;

            for (int i = 0; i < 4; i++) {
                counters[i] = playerCols[i];
            }

            enterShop();
            return;
        }

        // With autoMode set, the same level starts again using the stored stars, opponent state,
        // difficulty and level; otherwise the classic board starts again with new mines.
        if (autoMode == flagOn) {
            highlightIndex = bestStars;
            cursorColumn = opponentState;
            startFadeIn();
            startLevel(screenState, difficulty2, currentLevel, (byte) 0);
        } else {
            startFadeIn();
            startGame(cols, gridRows, mineCount2, flagOn);
        }
    }

    /**
     * Loads the level data from /t&lt;level&gt;.dat and sets up the board,
     * updating the loading progress as it goes.
     */
    public final void loadLevel(byte levelId) {
        // screenState picks both the resource /t<levelId>.dat and the optionFlags entry read
        // below.
        screenState = levelId;
        MainMenu.splashImage = null;
        resetGame();
        gameOver = 0;
        gameSeed = 0;
        phase = flagOn;
        progress = 0;
        flushGraphics();
        bestStars = 0;
        opponentState = 1;
        difficulty2 = 0;
        currentLevel = 0;
        selectedIndex = 0;
        elapsedBonus = 0;
        bestA = startDir;
        counters[0] = counters[1] = counters[2] = counters[3] = 0;
        final MineCanvas mc = this;
        final StringBuffer buf = new StringBuffer();
        final char[] tmp = new char[1];
        mc.progress = 2;
        mc.flushGraphics();
        // The file name is built from screenState, so level 2 reads /t2.dat.
        InputStreamReader in = new InputStreamReader(mc.getClass().getResourceAsStream(new StringBuffer().append("/t").append(mc.screenState).append(".dat").toString()));
        mc.progress = 5;
        mc.flushGraphics();
        int ctr1 = 1, ctr2 = 0;
        try {
            // Reads one char at a time into buf, and handles each line once its newline arrives.
            while (in.read(tmp, 0, 1) != -1) {
                if (tmp[0] != '\n') {
                    buf.append(tmp);
                } else {
                    // An empty line or a line beginning with // is skipped.
                    if (buf.length() == 0 || (buf.length() > 1 && buf.charAt(0) == '/' && buf.charAt(1) == '/')) {
                        buf.setLength(0);
                    } else {
                        String str = buf.toString();
                        int firstindex;
                        // An "@n" line sets how many records follow, so "@3" makes itemLists and
                        // colData three entries long; it has to come before the first record or
                        // the arrays stay null.
                        if ((firstindex = str.indexOf("@")) != -1) {
                            int id2 = Integer.parseInt(str.substring(firstindex + 1));
                            mc.itemLists = new Vector[id2];
                            mc.colData = new Vector[id2];
                        } else if (ctr1 != 0) {
                            String[] line = RecordStoreUtil.split(str, "\t");
                            Vector v = new Vector();
                            for (int i = 0; i < line.length; i++) {
                                String s1 = line[i];
                                v.addElement(s1);
                                if (s1.equals("I")) {
                                    i++;
                                    v.addElement(line[i]);
                                }
                            }
                            mc.itemLists[ctr2] = v;
                            ctr1 = ctr1 == 0 ? 1 : 0;
                        } else {
                            String[] line = RecordStoreUtil.split(str, "\t");
                            Vector v = new Vector();
                            // A column line keeps only its first one or two fields.
                            v.addElement(line[0]);
                            if (line.length != 1) {
                                v.addElement(line[1]);
                            }
                            mc.colData[ctr2] = v;
                            ctr1 = ctr1 == 0 ? 1 : 0;
                            ctr2++;
                        }
                        buf.setLength(0);
                    }
                }
            }
            mc.progress = 12;
            mc.flushGraphics();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mc.progress = 15;
            mc.flushGraphics();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mc.progress = 18;
        mc.flushGraphics();
        mc.menuState2 = 0;
        mc.lastSlot = 0;
        mc.dialogMode = 0;
        // An option value of 2 is changed to 0 once, and the first field of the last column record
        // is set to "-4".
        if (mc.optionFlags[mc.screenState] == 2) {
            mc.optionFlags[mc.screenState] = 0;
            mc.colData[mc.colData.length - 1].setElementAt("-4", 0);
        }
        mc.flagsOn = flagOn;
        System.gc();
        if (fadeState == 0) {
            fadeState = 1;
        } else if (fadeState == 2) {
            fadeState = 4;
        }
        progress = 20;
        flushGraphics();
        // difficulty2 and currentLevel were set to 0 above, so these lookups read the first row of
        // mapSizes and mapThresholds.
        cols = mapSizes[difficulty2][0];
        gridRows = mapSizes[difficulty2][1];
        scrollMax = boardY - 1;
        bottomY = boardY + gridRows;
        progress = 30;
        flushGraphics();
        mineCount2 = mapThresholds[difficulty2][currentLevel];
        // Mine density in 16.16: for 10x10 with 10 mines, (2*10<<16)/100 is 13107, 65536-13107 is
        // 52429, times 30 and shifted down gives 24, and 24*91749/65535 gives 33.
        cellTotal = ((65536 - (2 * mineCount2 << 16) / (cols * gridRows)) * 30 >> 16) * 91749 / 65535;
        maxTime = mineCount2 * 20;
        progress = 35;
        flushGraphics();
        if (difficulty2 == 1 && gameSeed == flagOn) {
            loadMap("2l_10_15_r.mim");
        } else {
            loadMap(mapFileNames[difficulty2]);
        }
        // board2 has to be created after cols and gridRows are set, and before placeMines fills
        // it.
        board2 = new byte[cols][gridRows];
        placeMines(cols, gridRows);
        progress = 70;
        flushGraphics();
        elapsedTime(1, 0);
        levelIndex[0] = bestStars;
        levelIndex[1] = opponentState;
        // The unit sprite is loaded only when none exists yet, so one loaded earlier is used
        // again.
        if (playerSprite == null) {
            loadUnitSprite(levelIndex[selectedIndex]);
        }

        progress = 80;
        flushGraphics();
        loadMenuImages();
        progress = 90;
        flushGraphics();

        // Background music for the map
        if (MainMenu.soundOn == 1) {
            soundPlayer.playMusic(difficulty2);
        }

        JAmain.Systemgc();
        progress = 100;
        flushGraphics();

        // phase and gameState go back to 0 only after every resource has been loaded.
        phase = 0;
        resetInput();
        gameState = 0;
    }

    /**
     * Uses the selected item: item 0 moves the cursor to a random mine
     * without a flag, item 2 sets the fast scroll, item 3 starts the radar.
     */
    private void handleAction() {

        // Item 1 cannot be used here, and an empty counter shows the message without spending
        // anything.
        if ((actionIndex == 1)
                || counters[actionIndex] <= 0) {
            showMessage(RecordStoreUtil.getRowName(107),
                    -1, 2000, settings, 0);
            return;
        }

        if (actionDir == 1) {
            actionDir = 0;
        } else if (actionDir == 2) {
            actionDir = 0;
            barSlide = flagOn;
        }

        switch (actionIndex) {
            case 0: {
                // Both players' flags count against the total, so the item is refused once flags
                // cover every mine.
                if (flagCounts[0] + flagCounts[1] >= mineCount2) {
                    showMessage(RecordStoreUtil.getRowName(137),
                            -1, 2000, settings, 0);
                    return;
                }

                // The item is spent before the search.
                counters[0]--;
                // Picks k from 0 up to the number of mines this player has not flagged, minus one;
                // with 10 mines and 3 flags k is 0 to 6.
                int mineIndex = Math.abs((random.nextInt()) % (mineCount2 - flagCounts[selectedIndex]));

                // Walk the board counting mines without a flag
                outerLoop:
                for (int x = 0; x < cols; x++) {
                    for (int y = 0; y < gridRows; y++) {
                        // Each mine without a flag brings k down by one, walking column by column,
                        // so the search stops on the (k+1)-th such mine; k 2 picks the third.
                        if ((isFlagSet(board2[x][y], 16) && !isFlagSet(board2[x][y], 32))) {
                            mineIndex--;
                        }
                        if (mineIndex < 0) {
                            // Update cursor position (add boardX/Y offset)
                            cursorPos[0] = x + boardX;
                            cursorPos[1] = y + boardY;
                            updateCursor(cursorPos[0], cursorPos[1]);
                            busy = flagOn;
                            if (MainMenu.musicOn == 1 && MainMenu.soundOn == 0) {
                                soundPlayer.playSound(4);
                            }
                            break outerLoop;
                        }
                    }
                }
                if (flagsOn == flagOn) {
                    this.digits.removeElement(new Character('0'));
                }
                break;
            }
            case 2: {
                // The fast scroll item is not taken off counters.
                fastScroll = flagOn;
                actionDir = 0;
                break;
            }
            case 3: {
                if (MainMenu.musicOn == 1 && MainMenu.soundOn == 0) {
                    soundPlayer.playSound(5);
                }
                counters[3]--;
                radarStart = System.currentTimeMillis();
                // The radar keeps scrollMax and bottomY at the cursor row, and radarStart and
                // radarFrame let the drawing time and animate it.
                scrollMax = bottomY = cursorPos[1];
                markerImage = RecordStoreUtil.loadImage(new StringBuffer().append(resourcePath).append("radar.png").toString());
                markerImageAlt = RecordStoreUtil.loadImage(new StringBuffer().append(resourcePath).append("mina.png").toString());
                radarFrame = 0;
                radarActive = true;
            }
        }
    }

    /**
     * Restarts the classic game on the current board with the same size
     * and mine count.
     */
    public final void retryLevel() {
        this.resetGame();
        // screenMode 0 keeps board2 and its mines and only redraws the board.
        this.startGame(this.cols, this.gridRows, this.mineCount2, (byte) 0);
    }

    /**
     * Sets up a classic game.
     *
     * @param cols       board width in columns
     * @param gridRows   board height in rows
     * @param mineCount2 number of mines
     * @param screenMode flagOn to reset and place new mines, else the
     *                   current board is redrawn
     */
    public final void startGame(int cols, int gridRows, int mineCount2, byte screenMode) {
        // Map sprites and level images are released before the classic tile image is loaded.
        releaseMapSprites();
        releaseLevelImages();
        if (screenMode == MineCanvas.flagOn) {
            this.resetGame();
        }
        this.screenState = 1;
        this.autoMode = 0;
        this.cols = cols;
        this.gridRows = gridRows;
        // Six cells of margin on each side: a 10x10 board gives a 22x22 tileMap, with cells 6 to
        // 15 in play.
        this.boardWidth = this.cols + 12;
        this.boardHeight = this.gridRows + 12;
        System.out.println("hello classic mode----");
        this.boardX = 6;
        this.boardY = 6;
        this.mineCount2 = mineCount2;
        this.maxTime = mineCount2 * 23;
        this.cellTotal = cols * gridRows;
        MineCanvas.tileImages = new Image[1];
        MineCanvas.tileImages[0] = RecordStoreUtil.loadImage(new StringBuffer().append(resourcePath).append("classic0.png").toString());
        this.levelIndex2 = 0;
        this.tileBases = new int[1];
        this.tileBases[this.levelIndex2] = 0;
        this.board2 = new byte[cols][gridRows];
        this.tileMap = new byte[1][this.boardWidth][this.boardHeight];
        for (int i = 0; i < this.boardWidth; ++i) {
            for (int i2 = 0; i2 < this.boardHeight; ++i2) {
                // Every tile starts as -1, and the playing area is then covered with tile 11.
                this.tileMap[0][i][i2] = -1;
                this.tileMap[0][i][i2] = -1;
            }
        }
        for (int i = this.boardX; i < this.boardWidth - this.boardX; ++i) {
            for (int i2 = this.boardY; i2 < this.boardHeight - this.boardY; ++i2) {
                this.tileMap[0][i][i2] = 11;
            }
        }
        // Mines are placed only for a new game, and the cursor then goes to the board's top-left
        // cell; otherwise the current board2 is redrawn into the new tileMap.
        if (screenMode == MineCanvas.flagOn) {
            this.placeMines(cols, gridRows);
            this.cursorPos[0] = this.boardX;
            this.cursorPos[1] = this.boardY;
        } else {
            this.redraw();
        }

        // The bar image has to load before the view is worked out, because its height is taken off
        // the screen height below.
        this.background2 = RecordStoreUtil.loadImage(new StringBuffer().append(resourcePath).append("bar_c.png").toString());
        this.clockDigits = RecordStoreUtil.loadImage(new StringBuffer().append(resourcePath).append("clock_num.png").toString());
        // The clock image is a strip of 11 frames of equal width.
        this.clockDigitWidth = this.clockDigits.getWidth() / 11;
        this.clockDigitHeight = this.clockDigits.getHeight();
        int cursorX = this.cursorPos[0];
        int cursorY = this.cursorPos[1];
        // The point the view centres on is kept at least edgeMargin cells inside each board edge,
        // so the view does not start too near the border.
        if (cursorX < edgeMargin + this.boardX) {
            cursorX = this.boardX + edgeMargin;
        } else if (cursorX >= this.boardX + this.cols - edgeMargin) {
            cursorX = this.boardX + this.cols - edgeMargin - 1;
        }
        if (cursorY < edgeMargin + this.boardY) {
            cursorY = this.boardY + edgeMargin;
        } else if (cursorY >= this.boardY + this.gridRows - edgeMargin) {
            cursorY = this.boardY + this.gridRows - edgeMargin - 1;
        }
        // Half the visible area in cells, 16.16 fixed point
        final int viewportWidth = (screenWidth << 16) / this.frameSize / 2;
        // Half the visible area in cells: a 208-pixel screen with 16-pixel cells gives 6.5 cells,
        // 425984 in 16.16.
        final int viewportHeight = (screenHeight - this.background2.getHeight() << 16) / this.frameSize / 2;
        this.viewX = cursorX - RecordStoreUtil.roundFixed(viewportWidth);
        this.viewY = cursorY - RecordStoreUtil.roundFixed(viewportHeight);
        // The offsets take the fractional part of the half view and turn it into pixels for
        // drawing.
        this.offsetXScaled = (short) ((viewportWidth - (RecordStoreUtil.roundFixed(viewportWidth) << 16)) * this.frameSize / 4 / 65535);
        this.offsetYScaled = (short) RecordStoreUtil.roundFixed((viewportHeight - (RecordStoreUtil.roundFixed(viewportHeight) << 16)) * this.frameSize);
        this.offsetYScaled = (short) (((this.offsetYScaled << 16) + (this.frameSize << 16) / 2) / 65535);
        final Image cursor = RecordStoreUtil.loadImage(new StringBuffer().append(resourcePath).append("curs_classic.png").toString());
        (cursorSprite = new Sprite(cursor, cursor.getWidth() / 2, cursor.getHeight())).setFrameSequence(new int[]{0, 0, 0, 0, 1, 1, 1, 1});
        // Center the board when it is smaller than the screen
        if (screenWidth > this.cols * this.frameSize) {
            // Spare width in cells, halved, in 16.16: 10 columns of 16 pixels on 208 pixels leave
            // 3 cells, so 1.5 cells of space each side.
            this.viewX = ((screenWidth << 16) / this.frameSize - (this.cols << 16)) / 2;
            this.offsetXScaled = (short) -((this.viewX - (RecordStoreUtil.roundFixed(this.viewX) << 16)) * this.frameSize >> 16);
            System.out.println(this.viewX >> 16);
            // The pixel offset keeps the fractional part, and viewX moves back from the board
            // start by the whole cells.
            this.viewX = this.boardX - RecordStoreUtil.roundFixed(this.viewX);
        }
        final int viewH = screenHeight - this.background2.getHeight();
        // The same centring is done vertically, using the height left over below the bar and
        // frameHeight.
        if (viewH > this.gridRows * this.frameHeight) {
            this.viewY = ((viewH << 16) / this.frameHeight - (this.gridRows << 16)) / 2;
            this.offsetYScaled = (short) -((this.viewY - (RecordStoreUtil.roundFixed(this.viewY) << 16)) * this.frameHeight >> 16);
            this.viewY = this.boardY - RecordStoreUtil.roundFixed(this.viewY);
        }

        JAmain.Systemgc();
        // The game state returns to 0 only after the board, images and view are all in place.
        gameState = 0;

        startFadeOut();
    }

}
