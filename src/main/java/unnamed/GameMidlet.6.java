/*
 * Runs the game screen. It is a GameCanvas whose run loop forces one repaint per frame and then
 * sleeps out the rest of a 66 ms frame. Both drawing and per-frame game logic happen inside paint.
 * Each paint centres a fixed 176×208 logical area on the real canvas and advances queued
 * cell-reveal steps in the tile layers. When play is idle, it also steps a scripted sequence of
 * commands, then picks one drawing path from phase, busy, dialog and overlay state; every path
 * ends in paintCanvas. Most state is static and shared between the loop thread and paint.
 */
package unnamed;

import SoldaLin.JAmain;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Being Runnable lets the canvas itself be the body of the frame-loop thread; run only draws
 * frames on the thread stored in gameThread.
 */
public final class GameMidlet extends GameCanvas implements Runnable {
    /**
     * Logical drawing width; paint centres an area this wide on the real canvas and clips game
     * drawing to it.
     */
    private static int screenWidth = 176;
    /**
     * Logical drawing height. When the real canvas is shorter than this, offsetY goes negative, so
     * the bottom stays aligned and the top is cut off.
     */
    private static int screenHeight = 208;
    
    /** 游戏线程 */
    private Thread gameThread;
    /**
     * While flagOn, paint blanks the logical area, draws only the status bar and returns early,
     * unless canvasState is 2 or 4.
     */
    private byte busy = flagOff;
    /**
     * Cleared by paint in the same frame that the cell-reveal queue becomes empty.
     */
    private byte moveDone = flagOff;
    /** 声音控制器 */
    public static SoundController soundManager = null;
    /**
     * Byte values for the two-state flags that the rest of the class compares against; static
     * initialisation sets them before any instance field that copies flagOff.
     */
    public static byte flagOn = 1;
    public byte currentIndex = -1;
    public static byte flagOff = 0;
    public static JAmain midlet = null;
    /**
     * paint draws into this shared Graphics rather than its argument g, which is only handed to
     * paintCanvas; it must be assigned before the first paint that gets past the repaint-count
     * check.
     */
    private static Graphics graphics = null;
    private static long frameStartTime;
    /**
     * Target frame period; run sleeps whatever part of it the paint did not use.
     */
    private static int frameDelayMs = 66;
    /**
     * Clearing this ends the run loop, which then destroys the midlet.
     */
    private static boolean running = true;
    /**
     * While true, run does no frames, and paint skips everything after the letterbox bars.
     */
    private static boolean paused = false;
    /**
     * When flagOn and a dialog is open, paint redraws the board and HUD once behind it and then
     * clears the flag.
     */
    private static byte dialogShown = flagOff;
    private static int offsetX;
    private static int offsetY;
    /**
     * Starts at -1 so that the first real paint always computes the centring offsets.
     */
    public int screenWidth2 = -1;
    public int screenHeight2 = -1;
    public static int tileSize2 = 24;
    
    public int cellHeight = tileSize2 - tileInset;
    public int delayMs = 1500;
    public static boolean needsReset = false;
    public static byte defaultState;
    public static byte levelId;
    public static byte hintMode;
    private byte canvasState = 0;
    /**
     * Queue of cell-reveal entries that paint advances each frame; moveDone is cleared once it
     * drains.
     */
    private Vector messageQueue = new Vector<>();
    public String statusText = "";
    private static int inputFlags;
    /**
     * Bits cleared from inputFlags at the end of a normal frame, but only when no text is pending;
     * then reset to 0.
     */
    private static int clearMask;
    public static int tickCount;
    private static int keyPressed;
    public long keyTimer = -1L;
    private static String assetDir;
    private static String resourcePath;
    private static final int[] keyCodes2;
    /** 字体 */
    public static TextFont bodyFont;
    public static TextFont textRenderer;
    public static Font font2;
    /** 中心点Y */
    public int centerX = screenHeight2 / 2;
    /** 文字闪烁状态 */
    public byte blinkPhase = flagOff;
    /** 动画计数器 */
    public int animFrame = 0;
    public int levelIndex2;
    private static int[] bonusOffsets;
    public byte actionStage = flagOff;
    private byte levelIndex;
    /**
     * One list of script tokens per script step, indexed by levelIndex; nulled when the script
     * ends.
     */
    private Vector[] headerRows;
    /**
     * Per-step action row: element 0 is the nextAction code, and an optional element 1 is a string
     * whose characters fill inputSequence.
     */
    private Vector[] dataRows;
    /** 输入序列 */
    public Vector inputSequence;
    /**
     * Script state: 0 means run the current step's commands on the next idle frame; 1 means wait
     * until inputSequence is used up before acting on nextAction.
     */
    private byte menuState;
    /**
     * Codes of -2 or below end the script; -3 and -4 also leave through setModeWithBonus or
     * finishLevel.
     */
    public int nextAction = -1;
    private byte busyFlag = flagOff;
    /**
     * Four per-mode flags written into the settings record; the entry for mode2 is cleared when
     * its script ends.
     */
    public byte[] levelUnlocks = {1, 1, 0, 0};
    public byte gameMode = 0;
    public Image backgroundImage = null;
    public byte actionA = flagOff;
    public byte actionB = flagOff;
    public int cursorTicks;
    public int stepCount;
    /** 光标位置 */
    public int[] cursorCell = new int[2];
    private static Image backgroundImage4;
    private byte bonusState = flagOff;
    private int[] bonusVel = {0, 0};
    private static MenuScreen gameSettings;
    public static byte phase;
    public static int animFrame3;
    private static ScrollPanel dialog;
    private static String pendingText;
    public byte mode2 = -1;
    public byte dirty = flagOff;
    public byte hasSave = 0;
    /**
     * Per-cell bit flags. The low nibble, when nonzero, is an overlay tile number plus one; bits
     * 16, 32, 64 and 128 are tested and cleared individually.
     */
    public byte[][] cellFlags;
    /**
     * Tile bytes indexed [layer][row][col]; grid cells map into it shifted by originX and originZ.
     */
    public byte[][][] layers;
    public byte layerIndex = 0;
    public byte overlayLayer = 0;
    /**
     * mapWidth and mapHeight give the centre used by the C command; gridWidth and gridHeight bound
     * the F and M scans.
     */
    public int mapWidth;
    public int mapHeight;
    public int gridWidth;
    public int originX;
    public int gridHeight;
    public int originZ;
    /**
     * The script only advances while this equals 4.
     */
    private byte animState2 = 4;
    public static byte dialogActive;
    private byte guessMode;
    private int currentScore;
    private byte bonusType;
    private byte armedFlag;
    private byte bonusType2;
    private static byte lastScreen;
    public static boolean soundOn;
    public static boolean resumedFlag;
    /**
     * run clears soundOn and resumedFlag once more than 2000 ms have passed since this time.
     */
    public static long suspendTime;
    /**
     * 1 calls finishLevel and 2 calls restoreState once isWaiting returns false; because the field
     * is static, a request made in one frame can run in a later one.
     */
    private static byte pendingMoveType;
    /**
     * Raised by flushGraphics after each forced repaint; paint runs only when it differs from
     * paintedCount, so each increment allows at most one full paint.
     */
    public int repaintCount;
    public int paintedCount;
    /**
     * Index 0 drops when a cell loses bit 32; index 1 drops when a cell loses bit 64, but only in
     * modes 2 and 3.
     */
    public int[] flagCounts;
    /**
     * A cell still to be cleared at the start of the next frame; -1 means none.
     */
    public int lastRow2;
    public int lastCol2;
    /**
     * Indexed by levelIndex2 and added to every tile number written into the layers.
     */
    public int[] tileOffsets;
    
    public final void paint(Graphics g) {
        // Skipping here keeps extra system repaints from running the game logic twice for one
        // flushGraphics.
        if (this.repaintCount == this.paintedCount) {
            return;
        }
        this.paintedCount = this.repaintCount;
        // For example, on a 240×320 canvas, offsetX = (240-176)/2 = 32 and offsetY = (320-208)/2 =
        // 56. Setting lastScreen forces this to be recomputed even when the size has not changed.
        if (this.screenWidth2 != this.getWidth() || this.screenHeight2 != this.getHeight() || lastScreen == flagOn) {
            lastScreen = flagOff;
            this.screenWidth2 = this.getWidth();
            this.screenHeight2 = this.getHeight();
            offsetX = (this.screenWidth2 - screenWidth) / 2;
            if (this.screenHeight2 < screenHeight) {
                offsetY = this.screenHeight2 - screenHeight;
            } else {
                offsetY = (this.screenHeight2 - screenHeight) / 2;
            }
        }
        ++this.animFrame;
        if (this.animFrame == 5) {
            this.animFrame = 0;
            this.blinkPhase = this.blinkPhase == flagOn ? flagOff : flagOn;
        }
        // Translations add up, so the current one is undone first and the bars are drawn in
        // real-screen coordinates.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, this.screenWidth2, this.screenHeight2);
        // The black border bars are drawn only in menu mode with no dialog, or in game mode during
        // phase 4.
        if ((gameMode == flagOff && dialog == null) || (gameMode == flagOn && phase == 4)) {
            graphics.setColor(0);
            // Top, left, right and bottom bars. On 240×320 the bottom bar starts at y=263 with
            // height 57; with a negative offsetY, the top bar has negative height and draws
            // nothing.
            graphics.fillRect(0, 0, this.screenWidth2, offsetY);
            graphics.fillRect(0, offsetY, offsetX, this.screenHeight2 - offsetY);
            graphics.fillRect(this.screenWidth2 - offsetX, offsetY, offsetX, this.screenHeight2 - offsetY);
            graphics.fillRect(0, this.screenHeight2 - offsetY - 1, this.screenWidth2, offsetY + 1);
        }
        // From here on, coordinates are logical and clipped to 176×208.
        graphics.translate(offsetX, offsetY);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (!paused) {
            // The cell recorded last frame is cleared once and then forgotten.
            if (this.lastRow2 != -1 && this.lastCol2 != -1) {
                this.clearCell(this.lastRow2, this.lastCol2);
                this.lastRow2 = -1;
                this.lastCol2 = -1;
            }
            if (this.messageQueue.size() != 0) {
                int step = ((int[]) this.messageQueue.elementAt(0))[2];
                // advance is 1 when the head entry has already reached state 0; this lets the next
                // step's entries start in the same frame.
                int advance = ((((int[]) this.messageQueue.elementAt(0))[3] == 0) ? 1 : 0);
                int index = 0;
                // entries: {row, col, step, state}; entries of one step are handled per frame
                while (this.messageQueue.size() != 0 && index < this.messageQueue.size()) {
                    final int[] entry = (int[]) this.messageQueue.elementAt(index);
                    // Worked example: two step-1 entries and one step-2 entry. Frame 1 shows tile
                    // 17 on both step-1 cells and stops at step 2. Frame 2 gives them tile 8,
                    // removes them, and starts the step-2 cell on tile 17. Frame 3 finishes it and
                    // empties the queue.
                    if (entry[2] > step) {
                        if (advance == 0) {
                            break;
                        }
                        advance = 0;
                        step = entry[2];
                    }
                    final int row = entry[0];
                    final int col = entry[1];
                    final int layerRow = row + this.originX;
                    final int layerCol = col + this.originZ;
                    if (entry[3] == 0) {
                        // Final stage: base tile 8 plus the level offset, and the overlay tile
                        // from the low nibble. For example, nibble 3 with offset 0 writes tile 2.
                        this.layers[this.layerIndex][layerRow][layerCol] = (byte) (8 + this.tileOffsets[levelIndex2]);
                        int nibble;
                        if ((nibble = lowNibble(cellFlags[row][col])) > 0) {
                            this.layers[this.overlayLayer][layerRow][layerCol] = (byte) (nibble - 1 + this.tileOffsets[levelIndex2]);
                        }
                        // The element is removed without incrementing index, so the next entry
                        // moves into the same slot.
                        this.messageQueue.removeElementAt(index);
                        if (this.messageQueue.size() == 0) {
                            this.moveDone = flagOff;
                        }
                    } else {
                        if (entry[3] != 1) {
                            continue;
                        }
                        if (hasFlag(cellFlags[row][col], 32)) {
                            // The mask clears only bit 32 and leaves every other bit of the cell
                            // as it was.
                            cellFlags[row][col] &= 0xFFFFFFDF;
                            --this.flagCounts[0];
                        } else if (hasFlag(cellFlags[row][col], 64)) {
                            cellFlags[row][col] &= 0xFFFFFFBF;
                            if (this.mode2 == 2 || this.mode2 == 3) {
                                --this.flagCounts[1];
                            }
                        }
                        // First stage shows tile 17 for one frame; the entry then switches to
                        // state 0 so that the next frame applies the final tile.
                        this.layers[this.layerIndex][layerRow][layerCol] = (byte) (17 + this.tileOffsets[levelIndex2]);
                        int nibble;
                        if ((nibble = lowNibble(cellFlags[row][col])) > 0) {
                            this.layers[this.overlayLayer][layerRow][layerCol] = (byte) (nibble - 1 + this.tileOffsets[levelIndex2]);
                        }
                        entry[3] = 0;
                        this.messageQueue.setElementAt(entry, index);
                        ++index;
                    }
                }
            }
            // Script steps advance only when nothing else is in progress: not busy, game mode on,
            // no dialog, no bonus, animState2 equal to 4, an empty reveal queue and busyFlag off.
            if (this.busy == flagOff && gameMode == flagOn && dialog == null && this.bonusState == flagOff && this.animState2 == 4 && this.messageQueue.size() == 0 && this.busyFlag == flagOff) {
                if (this.menuState == 1 && (this.inputSequence == null || this.inputSequence.size() == 0)) {
                    // Ending the script drops its tables and image, clears this mode's unlock flag
                    // and saves settings as concatenated decimal values. For example,
                    // 1,0,2,1,1,0,0,1 is saved as "10211001".
                    if (nextAction <= -2) {
                        backgroundImage = null;
                        for (int i = 0; i < this.headerRows.length; ++i) {
                            this.headerRows[i] = (this.dataRows[i] = null);
                        }
                        this.dataRows = null;
                        this.headerRows = null;
                        this.inputSequence = null;
                        this.levelUnlocks[this.mode2] = flagOff;
                        StorageUtil.openStore("MS_Settings");
                        StorageUtil.saveText("" + defaultState + "" + levelId + "" + gameSettings.languageIndex + "" + this.levelUnlocks[0] + "" + this.levelUnlocks[1] + "" + this.levelUnlocks[2] + "" + this.levelUnlocks[3] + "" + hintMode);
                        StorageUtil.closeStore();
                    }
                    if (nextAction == -2) {
                        gameMode = flagOff;
                    } else {
                        // -3 restarts the current mode through setModeWithBonus; -4 ends it
                        // through finishLevel. Both release images first and return without
                        // drawing.
                        if (nextAction == -3) {
                            gameMode = flagOff;
                            this.holdState();
                            releaseTempSprites();
                            this.releaseImages();
                            if (backgroundImage4 != null) {
                                backgroundImage4 = null;
                            }
                            this.setModeWithBonus(this.mode2, false, (byte) 0, this.bonusType2);
                            return;
                        }
                        if (nextAction == -4) {
                            this.holdState();
                            this.releaseImages();
                            if (backgroundImage4 != null) {
                                backgroundImage4 = null;
                            }
                            this.finishLevel();
                            releaseTempSprites();
                            return;
                        }
                    }
                    // Any other code moves to the next step: counters and input are reset, and the
                    // next idle frame runs that step's commands.
                    resetCounters();
                    tickCount = 0;
                    inputFlags = 0;
                    menuState = 0;
                    ++levelIndex;
                }
                if (this.menuState == 0 && gameMode == flagOn) {
                    // script commands: text id, I(image), G, L(mark), P(cursor), S, C(centre), F, M
                    Vector vector = this.headerRows[levelIndex];
                    for (int i = 0; i < vector.size(); ++i) {
                        String string;
                        // A token longer than one character is a text id that opens a dialog.
                        // Single letters are commands that take their operands with ++i; for
                        // example "L","3","4" marks cell (3+originX, 4+originZ).
                        if ((string = (String) vector.elementAt(i)).length() > 1) {
                            pendingText = StorageUtil.getName(Integer.parseInt(string));
                            showPendingDialog();
                        } else if (string.equals("I")) {
                            // The image path is resourcePath, then the token, then ".png".
                            backgroundImage = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append((String) vector.elementAt(++i)).append(".png").toString());
                        } else if (string.equals("G")) {
                            currentScore = Integer.parseInt((String) vector.elementAt(++i));
                        } else if (string.equals("L")) {
                            this.markCell(Integer.parseInt((String) vector.elementAt(++i)) + this.originX, Integer.parseInt((String) vector.elementAt(++i)) + this.originZ);
                        } else if (string.equals("P")) { 
                            this.cursorCell[0] = Integer.parseInt((String) vector.elementAt(++i)) + this.originX;
                            this.cursorCell[1] = Integer.parseInt((String) vector.elementAt(++i)) + this.originZ;
                            this.updateCursor(this.cursorCell[0], this.cursorCell[1]);
                        } else if (string.equals("S")) {
                            this.stepTurn();
                        } else if (string.equals("C")) {
                            this.cursorCell[0] = this.mapWidth / 2;
                            this.cursorCell[1] = this.mapHeight / 2;
                            this.updateCursor(this.mapWidth / 2, this.mapHeight / 2);
                        } else if (string.equals("F")) {
                            // first cell with no flag-16 cell in its 3x3 neighbourhood
                            findFree: for (int x = 0; x < this.gridWidth; ++x) {
                                for (int y = 0; y < this.gridHeight; ++y) {
                                    // The scan runs x-major. The 3×3 window includes the cell
                                    // itself and is bounds-checked against cellFlags, and the cell
                                    // must have neither bit 16 nor bit 128. If no cell qualifies,
                                    // the cursor stays where it was.
                                    if (!hasFlag(cellFlags[x][y], 16) && !hasFlag(cellFlags[x][y], 128)) {
                                        int neighbours = 0;
                                        for (int nx = x - 1; nx <= x + 1; ++nx) {
                                            for (int ny = y - 1; ny <= y + 1; ++ny) {
                                                if (nx >= 0 && nx < this.cellFlags.length && ny >= 0 && ny < this.cellFlags[0].length && hasFlag(cellFlags[nx][ny], 16)) {
                                                    ++neighbours;
                                                }
                                            }
                                        }
                                        if (neighbours == 0) {
                                            this.cursorCell[0] = x + this.originX;
                                            this.cursorCell[1] = y + this.originZ;
                                            this.updateCursor(this.cursorCell[0], this.cursorCell[1]);
                                            break findFree;
                                        }
                                    }
                                }
                            }
                        } else if (string.equals("M")) {
                            // first flag-16 cell next to a flag-128 cell
                            findMarked: for (int x = 0; x < this.gridWidth; ++x) {
                                for (int y = 0; y < this.gridHeight; ++y) {
                                    for (int nx = x - 1; nx <= x + 1; ++nx) {
                                        for (int ny = y - 1; ny <= y + 1; ++ny) {
                                            // The window is bounds-checked and includes the cell
                                            // itself, so a cell with both bits 16 and 128
                                            // qualifies on its own. If nothing qualifies, the
                                            // cursor is unchanged.
                                            if (nx >= 0 && nx < this.cellFlags.length && ny >= 0 && ny < this.cellFlags[0].length && hasFlag(cellFlags[x][y], 16) && hasFlag(cellFlags[nx][ny], 128)) {
                                                this.cursorCell[0] = x + this.originX;
                                                this.cursorCell[1] = y + this.originZ;
                                                this.updateCursor(this.cursorCell[0], this.cursorCell[1]);
                                                break findMarked;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    final Vector vector2 = this.dataRows[levelIndex];
                    nextAction = Integer.parseInt((String) vector2.elementAt(0));
                    if (this.inputSequence == null) {
                        this.inputSequence = new Vector();
                    }
                    this.inputSequence.removeAllElements();
                    // Input characters are loaded only for codes above -2; for ending codes the
                    // list stays empty, so the step completes on the next idle frame.
                    if (nextAction > -2 && vector2.size() > 1) {
                        String sequence = (String) vector2.elementAt(1);
                        for (int i = 0; i < sequence.length(); ++i) {
                            this.inputSequence.addElement(new Character(sequence.charAt(i)));
                        }
                    }
                    menuState = 1;
                }
            }
            if (this.canvasState == 2 || this.canvasState == 4) {
                // Undoing the current translation and then applying the offset leaves the logical
                // origin in place no matter what translation was active before.
                graphics.translate((-graphics.getTranslateX()) + offsetX, (-graphics.getTranslateY()) + offsetY);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                this.drawOverlay(graphics);
                if (this.busy == flagOn) {
                    drawStatusBar(graphics, flagOn);
                }
                graphics.translate(-offsetX, -offsetY);
                paintCanvas(g);
                if (pendingText != null) {
                    showPendingDialog();
                }
                return;
            }
            if (this.busy == flagOn && phase != 3) {
                graphics.setColor(0);
                graphics.translate((-graphics.getTranslateX()) + offsetX, (-graphics.getTranslateY()) + offsetY);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawStatusBar(graphics, flagOn);
                graphics.translate(-offsetX, -offsetY);
                paintCanvas(g);
                return;
            }
            if (this.busy == flagOn && phase == 3) {
                graphics.translate((-graphics.getTranslateX()) + offsetX, (-graphics.getTranslateY()) + offsetY);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawStatusBar(graphics, flagOn);
                graphics.translate(-offsetX, -offsetY);
                paintCanvas(g);
                return;
            }
            // The menu screen is built lazily on the first paint in phase 1, after temp sprites
            // are released and the screen is blanked. Keys are passed to it after the frame is
            // presented, and tickCount is zeroed every frame.
            if (phase == 1) {
                graphics.translate((-graphics.getTranslateX()) + offsetX, (-graphics.getTranslateY()) + offsetY);
                if (gameSettings == null) {
                    releaseTempSprites();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth2 , screenHeight2);
                    gameSettings = new MenuScreen(this, resourcePath, assetDir, "int.png", null);
                }
                gameSettings.paint(graphics, screenWidth, screenHeight);
                if (this.canvasState != 0) {
                    this.drawOverlay(graphics);
                }
                tickCount = 0;
                graphics.translate(-offsetX, -offsetY);
                paintCanvas(g);
                gameSettings.handleKey(inputFlags);
                return;
            }
            // New keys are read only past the busy and phase-1 paths, so those paths never consume
            // them here.
            keyPressed = takeNewKeys();
            if (phase == 2) {
                // A return value of 1 starts the game with the stored mode and bonus settings, 2
                // advances a turn, and anything else only draws.
                final byte drawGameScreen = drawGameScreen(graphics);
                if (this.canvasState != 0) {
                    this.drawOverlay(graphics);
                }
                graphics.translate(-offsetX, -offsetY);
                paintCanvas(g);
                // handleInput runs only when dirty is set and no overlay is showing.
                if (this.dirty == flagOn && this.canvasState == 0) {
                    handleInput(graphics);
                }
                if (drawGameScreen == flagOn) {
                    this.startGame(this.mode2, this.bonusType, this.bonusType2, this.hasSave);
                    return;
                }
                if (drawGameScreen == 2) {
                    this.stepTurn();
                }
                return;
            } else if (phase == 3) {
                graphics.translate((-graphics.getTranslateX()) + offsetX, (-graphics.getTranslateY()) + offsetY);
                this.drawBonusLayer(graphics);
                if (this.canvasState == 1) {
                    this.drawOverlay(graphics);
                }
                graphics.translate(-offsetX, -offsetY);
                paintCanvas(g);
                this.tickAnimation();
                return;
            } else {
                if ((gameMode == flagOff && dialog == null) || (gameMode == flagOn && (phase == 4 || dialog == null))) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                // While a script step waits with busyFlag on, text 181 is centred and blinks
                // between white and black. For example, with a 16-pixel font, textY = (208-16)>>1
                // = 96.
                if (gameMode == flagOn && menuState == 1 && this.busyFlag == flagOn) {
                    graphics.translate((-graphics.getTranslateX()) + offsetX, (-graphics.getTranslateY()) + offsetY);
                    graphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
                    this.render(graphics);
                    drawRain(graphics);
                    String s8 = StorageUtil.getName(181);
                    graphics.setFont(font2);
                    if (this.blinkPhase == flagOn) {
                        graphics.setColor(-1);
                    } else {
                        graphics.setColor(0);
                    }
                    final int textY = screenHeight - font2.getHeight() >> 1;
                    graphics.drawString(s8, screenWidth - font2.stringWidth(s8) >> 1, textY, 0);
                    drawHud(graphics);
                    graphics.translate(-offsetX, -offsetY);
                    paintCanvas(g);
                    this.handleMenu();
                    return;
                }
                if (pendingText != null) {
                    showPendingDialog();
                }
                if (dialog != null) {
                    if (dialogShown == flagOn) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        render(graphics);
                        drawHud(graphics);
                        if (this.canvasState != 0) {
                            graphics.setColor(-16777216);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            this.canvasState = 0;
                        }
                        dialogShown = flagOff;
                    }                                        
                    // paintScroll returns false while the dialog is still open; keys go to it and
                    // the frame is presented. Once it returns true, the dialog is closed and input
                    // is reset, and that frame is not presented.
                    if (!dialog.paintScroll(graphics)) {
                        dialog.handleKeys(keyPressed);
                        graphics.translate(-offsetX, -offsetY);
                        paintCanvas(g);                        
                        return;
                    }
                    pendingText = null;
                    if (dialog != null) {
                        dialog.close();
                    }
                    dialog = null;
                    resetCounters();
                    tickCount = 0;
                    inputFlags = 0;
                    // Both the argument and the shared Graphics are moved back by the offset
                    // before returning early.
                    g.translate(-offsetX, -offsetY);
                    graphics.translate(-offsetX, -offsetY);
                    return;
                }   
                
                // Menu and turn handling run only with no dialog and no active timer, or whenever
                // busyFlag is on.
                if ((dialog == null && dialogActive == flagOff) || busyFlag == flagOn) { 
                    if (gameMode == flagOn) {                        
                        handleMenu();
                    } else if (armedFlag == flagOn) {
                        handleTurn();
                    }
                }
                if (actionB == flagOn || actionA == flagOn) {
                    if (actionA == flagOn) {
                        // Key bit 0x400 requests move type 1 and 0x200 requests type 2 when
                        // actionA is on; with only actionB on, 0x100 requests type 1. Each request
                        // first calls holdState.
                        if ((keyPressed & 0x400) != 0 && !this.isBusy()) {
                            graphics.translate((-graphics.getTranslateX()) + offsetX, (-graphics.getTranslateY()) + offsetY);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            this.holdState();
                            pendingMoveType = flagOn;
                        } else if ((keyPressed & 0x200) != 0 && !this.isBusy()) {
                            graphics.translate((-graphics.getTranslateX()) + offsetX, (-graphics.getTranslateY()) + offsetY);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            this.holdState();
                            pendingMoveType = 2;
                        }
                    } else if ((keyPressed & 0x100) != 0 && !this.isBusy()) {
                        graphics.translate((-graphics.getTranslateX()) + offsetX, (-graphics.getTranslateY()) + offsetY);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        this.holdState();
                        pendingMoveType = flagOn;
                    }
                    // The request is acted on only once isWaiting returns false; until then it
                    // stays pending in the static field.
                    if (pendingMoveType == flagOn && !this.isWaiting()) {
                        pendingMoveType = flagOff;
                        this.finishLevel();
                    } else if (pendingMoveType == 2 && !this.isWaiting()) {
                        pendingMoveType = flagOff;
                        this.restoreState(flagOn);
                        graphics.translate(-offsetX, -offsetY);
                        return;
                    }
                }
                if (pendingText == null) {
                    inputFlags &= ~clearMask;
                    clearMask = 0;
                }
                if (mode2 == 0 && dialogActive == flagOn) {     
                    drawTimer(graphics);
                } else if (armedFlag == flagOn) {
                    graphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
                    render(graphics);
                    drawRain(graphics);
                    drawHud(graphics);                    
                } else {
                    graphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
                    paintBoard(graphics);
                    drawHud(graphics);
                }
                // The panel is 176-25 = 151 wide at x = 25/2 = 12 and y = 23, and is four lines
                // tall. For example, with a line height of 12 its height is 4×15 = 60. It falls
                // back to font2's height when textRenderer is null.
                if (pendingText != null && dialogActive == flagOff && dialog == null) {
                    final int panelWidth = screenWidth - 25;
                    final int panelHeight;
                    if (textRenderer != null) {
                        panelHeight = 4 * (textRenderer.lineHeight + 3);
                    } else {
                        panelHeight = 4 * (font2.getHeight() + 3);
                    }
                    final int panelX = (screenWidth - panelWidth) / 2;
                    dialog = new ScrollPanel(pendingText, panelX, 23, panelWidth, panelHeight, 2, 2, 2, 4608, textRenderer);
                }
                if (dialog == null) {
                    drawMessage(graphics);
                }
                if (this.canvasState == 1 || this.canvasState == 3) {
                    graphics.translate((-graphics.getTranslateX()) + offsetX, (-graphics.getTranslateY()) + offsetY);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    this.drawOverlay(graphics);
                }
                graphics.translate(-offsetX, -offsetY);
                // The 0x400 key suspends the game only when idle in menu mode: no overlay, timer,
                // pending action stage or guess mode.
                if ((keyPressed & 0x400) != 0 && this.canvasState == 0 && gameMode == flagOff && dialogActive == flagOff && this.actionStage == flagOff && this.guessMode == flagOff) {
                    setSuspended(true);
                }
                paintCanvas(g);
            }
        }
    }
    
    //释放公用东西
    public static void releaseEngine() {
        // The field is nulled after release, so a second call does nothing.
        if (soundManager != null) {
            soundManager.release();
            SoundController.shutdown();
            soundManager = null;
        }
    }
    
    /**
     * repaint plus serviceRepaints makes paint run before the counter rises. The first flush
     * therefore paints nothing; after that, each flush paints the frame allowed by the previous
     * increment.
     */
    public final void flushGraphics() {
        this.repaint(0, 0, this.getWidth(), this.getHeight());
        this.serviceRepaints();
        ++this.repaintCount;
    }
    
    public final void run() {
        while (GameMidlet.running) {
            // Only the thread stored in gameThread draws frames; while paused, the loop keeps
            // cycling without drawing.
            if (!GameMidlet.paused && Thread.currentThread() ==  gameThread) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (Exception ex) {
                    }
                    
                    if (resumedFlag) {
                        // Once more than 2000 ms have passed since suspendTime, soundOn is turned
                        // off and the resume check stops.
                        if ((System.currentTimeMillis() - suspendTime) > 2000) {
                            soundOn = false;
                            resumedFlag = false;
                        }
                    }
                    
                    GameMidlet.frameStartTime = System.currentTimeMillis();
                    this.flushGraphics();
                    final long elapsed = System.currentTimeMillis() - GameMidlet.frameStartTime;
                    // For example, if the paint took 20 ms, the thread sleeps 66-20 = 46 ms; if
                    // the paint took 66 ms or more, there is no sleep.
                    if ((System.currentTimeMillis() - GameMidlet.frameStartTime) < GameMidlet.frameDelayMs) {
                        try {
                            Thread.sleep(GameMidlet.frameDelayMs - elapsed);
                        }
                        catch (Exception ex2) {
                            final Exception ex3 = ex2;
                            ex2.printStackTrace();
                        }
                    }
                    // Sound is reinitialised between frames, after the sleep, on the loop thread.
                    if (GameMidlet.needsReset) {
                        initSound();
                        GameMidlet.needsReset = false;
                    }
            }
        }
        // After the loop ends, the thread reference is cleared, garbage collection is requested
        // through JAmain, and the midlet is destroyed; midlet must be assigned by then.
        this.gameThread = null;
        JAmain.Systemgc();
        GameMidlet.midlet.notifyDestroyed();
    }
    
}
