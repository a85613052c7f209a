/*
 * Runs one frame of a grid game from paint: it recenters a 208 by 208 play area on the canvas,
 * advances a queued wave of cell reveals, steps a scripted sequence of commands, and then picks
 * what to draw from gameState. That can be the main menu, a selection screen with its cursor
 * logic, a shop, or the board with its dialogs and floating messages. Almost all state lives in
 * fields, many of them static, that input code and the helper methods share with paint. Each
 * branch draws through the static bufferGraphics, shifted by offsetX and offsetY, and most end by
 * calling super.paint to show the buffer.
 */
package SoldaLin;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Dialog;
import unnamed.MainMenu;
import unnamed.RecordStoreUtil;

/**
 * Holds all game and menu state in fields; paint both advances that state and draws it, so which
 * fields other code sets before a paint decides what that frame shows.
 */
public final class MineCanvas extends GameCanvas implements Runnable {
    /**
     * Logical size of the play area in pixels; the real canvas can be larger or smaller, and paint
     * centers this area using offsetX and offsetY.
     */
    private static int screenWidth = 208;
    private static int screenHeight = 208;
    private Thread gameThread;
    private byte phase = 0;
    private byte mode = 0;
    public static final Random random = new Random();
    /**
     * Constant 1 used as the "on" value of the many byte switches below, which paint compares
     * against flag rather than against a literal.
     */
    private static byte flag = 1;
    private byte direction = -1;
    private static byte focus = 0;
    private static Graphics bufferGraphics = null;
    private static boolean paused = false;
    private static byte dialogState = 0;
    /**
     * Shift from canvas coordinates to play-area coordinates, recomputed in paint whenever the
     * canvas size changes or layoutDirty equals flag.
     */
    private static int offsetX;
    private static int offsetY;
    private int lastWidth = -1;
    private int lastHeight = -1;
    private int messageDuration = 1500;
    public static byte difficulty;
    public static byte bestTime;
    public static byte controlMode;
    private byte fadeState = 0;
    /**
     * Pending cell reveals as int[4] entries {x, y, distance, state}; paint finalizes at most one
     * leading distance group and prepares the next group each frame, so entries must be ordered by
     * distance.
     */
    private Vector cellQueue = new Vector();
    private byte subState = 0;
    /**
     * Latched key bits; paint clears the bits listed in keysHandled only while no message is
     * pending, so keys stay latched while a message waits to be shown.
     */
    private static int keysPressed;
    private static int inputValue;
    private static int keysHandled;
    private static int dialogCounter;
    private static int keyState;
    private int delay = 500;
    private static String assetPath;
    private static String resourcePath;
    public static unnamed.Font cursorSprite2;
    public static unnamed.Font settings;
    private unnamed.Font currentFont = null;
    private static Font font2;
    public byte blinkState = 0;
    private int blinkCounter = 0;
    private int levelIndex2;
    private byte actionDir = 0;
    private byte lastSlot;
    private Vector[] itemLists;
    private Vector[] colData;
    private Vector digits;
    private byte scriptPhase;
    /**
     * Command taken from the first element of colData for the current slot; -2, -3 and -4 end the
     * script in different ways, and any larger value lets it move on to the next slot.
     */
    private int scriptCommand = -1;
    private byte dialogMode = 0;
    /**
     * Per-screen values written into the settings record; indexed by screenState, so screenState
     * must be 0 to 3 when a script finishes and clears its entry.
     */
    public byte[] optionFlags = {1, 1, 0, 0};
    private byte flagsOn = 0;
    private Image logoImage = null;
    private byte blockedA = 0;
    private byte blockedB = 0;
    private byte highlightIndex = -1;
    private byte rowCursor = -1;
    /**
     * Cursor cell in tileMap coordinates, meaning board coordinates plus boardX and boardY.
     */
    private int[] cursorPos = new int[2];
    private static Image backgroundImage;
    private byte busy = 0;
    private static MainMenu hud;
    private static byte gameState;
    private static int messageY;
    private static int messageX;
    private static int messageStep;
    private static long messageStartTime;
    private static String message;
    private static Dialog dialog;
    private static String pendingMessage;
    private byte screenState = -1;
    /**
     * Step of the selection screen; paint moves it from 19 through 20 and 21 to 22, and the back
     * key steps it back from 21 to 20 and from 20 to 19.
     */
    private byte menuState = 19;
    private int choice = 0;
    private int panelBaseY = 120;
    private int scrollOffset = 0;
    private int pageTimer = 0;
    private int cellWidth = 28;
    private int cellHeight = 19;
    private int padding = 2;
    private int arrowWidth = 7;
    private int levelRevealCount = 0;
    private byte actionPending = 0;
    private int panelY;
    private int panelLeft = 0;
    private int panelTop = 0;
    private int panelHeight = 0;
    private int panelOffset2 = 0;
    /**
     * Time stamp taken when menuState enters 21 on screenState 0, used for the 4000 ms wait before
     * 22.
     */
    private long lastAnimTime = 0L;
    private byte hasSave = 0;
    private byte cursorSide = 0;
    private byte cursorColumn = -1;
    private static byte itemCount;
    private static byte rowCount;
    /**
     * Selects how an active message moves each frame: 50001 shifts it down by messageStep, 50002
     * shifts it sideways by messageStep.
     */
    private int alignMode = 50001;
    /**
     * Cell bytes indexed [x][y] in board coordinates; the low four bits hold a count drawn as tile
     * count - 1, and bits 16, 32, 64 and 128 are tested one at a time.
     */
    private byte[][] board2;
    /**
     * Tile layers; paint writes only layer 0, at board coordinates shifted by boardX and boardY.
     */
    private byte[][][] tileMap;
    private int boardWidth;
    private int boardHeight;
    private int cols;
    private int boardX;
    private int gridRows;
    private int boardY;
    private byte cursorMode = 4;
    private static byte dialogLock;
    private byte fastScroll;
    private int bestA;
    public byte bestStars;
    private byte difficulty2;
    private byte autoMode;
    private byte currentLevel;
    private static byte layoutDirty;
    private static byte actionFlag;
    /**
     * Frame number compared against paintedRev so the body of paint runs at most once for each
     * value.
     */
    private int frameCount2;
    private int paintedRev;
    /**
     * Counters lowered when a reveal clears bit 32 (index 0) or bit 64 (index 1, only while
     * screenState is 2 or 3).
     */
    private int[] flagCounts;
    /**
     * Cell waiting for revealCell on the next paint; -1 in either coordinate means none is
     * waiting.
     */
    private int centerCellX;
    private int centerCellY;
    /**
     * Base added to every tile index written by paint, picked by levelIndex2, so each level draws
     * from its own tile range.
     */
    private int[] tileBases;

    /**
     * Advances and draws one frame. Order matters: layout and blink first, then the reveal queue
     * and script, then exactly one screen chosen by fade, phase and gameState; most branches flush
     * with super.paint and return early, so later steps only run for the board screen.
     */
    public final void paint(Graphics graphics) {
        // Repeated paint calls for the same frameCount2 return at once, so a second repaint of one
        // frame neither draws nor advances any state.
        if (frameCount2 == paintedRev) {
            return;
        }
        paintedRev = frameCount2;
        // Layout is redone on a size change or a layoutDirty request; layoutDirty is reset first
        // so one request causes one recompute.
        if (lastWidth != getWidth() || lastHeight != getHeight() || layoutDirty == flag) {
            layoutDirty = (byte) 0;
            lastWidth = getWidth();
            lastHeight = getHeight();
            offsetX = (lastWidth - screenWidth) / 2;
            // A canvas shorter than the play area aligns it to the bottom and cuts the top, e.g.
            // height 180 gives offsetY -28; height 240 centers it with offsetY 16, and width 240
            // gives offsetX 16.
            if (lastHeight < screenHeight) {
                offsetY = lastHeight - screenHeight;
            } else {
                offsetY = (lastHeight - screenHeight) / 2;
            }
        }
        // Blink phase flips every fifth paint; several texts below pick their color from
        // blinkState.
        this.blinkCounter++;
        if (this.blinkCounter == 5) {
            this.blinkCounter = 0;
            this.blinkState = this.blinkState == flag ? (byte) 0 : flag;
        }
        // Subtracting the current translation returns the buffer to canvas origin, and the full
        // clip lets the border strips outside the play area be filled.
        bufferGraphics.translate(-bufferGraphics.getTranslateX(), -bufferGraphics.getTranslateY());
        bufferGraphics.setClip(0, 0, lastWidth, lastHeight);
        // Borders are painted only outside scripted mode with no dialog open, or in scripted mode
        // when gameState is 4.
        if (this.flagsOn == 0 && dialog == null || this.flagsOn == flag && gameState == 4) {
            // black borders around the centered play area
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, lastWidth, offsetY);
            bufferGraphics.fillRect(0, offsetY, offsetX, lastHeight - offsetY);
            bufferGraphics.fillRect(lastWidth - offsetX, offsetY, offsetX, lastHeight - offsetY);
            // Bottom strip starts one pixel above the play area's lower edge, e.g. with height 240
            // and offsetY 16 it fills y 223 to 239, overlapping the last play-area row by one
            // pixel.
            bufferGraphics.fillRect(0, (lastHeight - offsetY) - 1, lastWidth, offsetY + 1);
        }
        // From here on drawing uses play-area coordinates with a 208 by 208 clip.
        bufferGraphics.translate(offsetX, offsetY);
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        // While paused nothing advances and super.paint is not called, so the canvas keeps
        // whatever was last flushed.
        if (paused) {
            return;
        }
        // The waiting cell is revealed once and the pair reset to -1 so the next frame does not
        // reveal it again.
        if (this.centerCellX != -1 && this.centerCellY != -1) {
            revealCell(this.centerCellX, this.centerCellY);
            this.centerCellX = -1;
            this.centerCellY = -1;
        }
        if (cellQueue.size() != 0) {
            // each queued cell is {x, y, distance, state}; one distance step is processed per frame
            int distance = ((int[]) cellQueue.elementAt(0))[2];
            boolean canAdvance = ((int[]) cellQueue.elementAt(0))[3] == 0;
            int index = 0;
            while (cellQueue.size() != 0 && index < cellQueue.size()) {
                int[] entry = (int[]) cellQueue.elementAt(index);
                // A larger distance may open one new group only if the leading entry was already
                // in state 0; once a new group is opened, the next larger distance ends the loop.
                if (entry[2] > distance) {
                    if (!canAdvance) {
                        break;
                    }
                    canAdvance = false;
                    distance = entry[2];
                }
                int cellX = entry[0];
                int cellY = entry[1];
                if (entry[3] == 0) {
                    // State 0 writes the final tile: tile 8 of the level's range for a zero count,
                    // otherwise tile count - 1, e.g. a count of 3 draws tileBases[levelIndex2] +
                    // 2.
                    this.tileMap[0][cellX + this.boardX][cellY + this.boardY] = (byte) (8 + this.tileBases[this.levelIndex2]);
                    int count = this.board2[cellX][cellY] & 0xf;
                    if (count > 0) {
                        this.tileMap[0][cellX + this.boardX][cellY + this.boardY] = (byte) ((count - 1) + this.tileBases[this.levelIndex2]);
                    }
                    // Removing the entry shifts the next one into index, which is why this branch
                    // does not increment it; an empty queue sets mode back to 0.
                    cellQueue.removeElementAt(index);
                    if (cellQueue.size() == 0) {
                        this.mode = (byte) 0;
                    }
                    continue;
                }
                // State 1 clears bit 32 or, failing that, bit 64 on the cell and lowers the
                // matching counter, then shows tile 17 of the range, or the count tile when the
                // count is above zero.
                if (entry[3] == 1) {
                    if (isFlagSet(this.board2[cellX][cellY], 32)) {
                        this.board2[cellX][cellY] &= ~0x20;
                        this.flagCounts[0]--;
                    } else if (isFlagSet(this.board2[cellX][cellY], 64)) {
                        this.board2[cellX][cellY] &= ~0x40;
                        if (this.screenState == 2 || this.screenState == 3) {
                            this.flagCounts[1]--;
                        }
                    }
                    this.tileMap[0][cellX + this.boardX][cellY + this.boardY] = (byte) (17 + this.tileBases[this.levelIndex2]);
                    int count = this.board2[cellX][cellY] & 0xf;
                    if (count > 0) {
                        this.tileMap[0][cellX + this.boardX][cellY + this.boardY] = (byte) ((count - 1) + this.tileBases[this.levelIndex2]);
                    }
                    // The entry stays queued in state 0 so a later frame finalizes it; index moves
                    // on because nothing was removed.
                    entry[3] = 0;
                    cellQueue.setElementAt(entry, index);
                    index++;
                }
            }
        }
        // Script steps run only in scripted mode with no dialog, no busy flag, cursorMode 4, an
        // empty reveal queue and dialogMode 0, so each step waits for the reveal wave and any
        // dialog to finish.
        if (this.phase == 0 && this.flagsOn == flag && dialog == null && this.busy == 0 && this.cursorMode == 4 && cellQueue.size() == 0 && this.dialogMode == 0) {
            // A null or empty digits vector means the queued input for the current step has been
            // used up, so the step's command can now take effect.
            if (this.scriptPhase == 1 && (this.digits == null || this.digits.size() == 0)) {
                // Commands -2 and below end the script: logo, token lists and digits are released,
                // the optionFlags entry for screenState is cleared, and the settings record is
                // rewritten with that change.
                if (this.scriptCommand <= -2) {
                    this.logoImage = null;
                    for (int i = 0; i < this.itemLists.length; i++) {
                        this.colData[i] = null;
                        this.itemLists[i] = null;
                    }
                    this.colData = null;
                    this.itemLists = null;
                    this.digits = null;
                    this.optionFlags[this.screenState] = 0;
                    RecordStoreUtil.openStore("MS_Settings");
                    // Values are joined with no separator in a fixed order: difficulty, bestTime,
                    // hud.language, the four optionFlags, controlMode.
                    RecordStoreUtil.writeString(new StringBuffer().append("").append(difficulty).append("").append(bestTime).append("").append(hud.language).append("").append(this.optionFlags[0]).append("").append(this.optionFlags[1]).append("").append(this.optionFlags[2]).append("").append(this.optionFlags[3]).append("").append(controlMode).toString());
                    RecordStoreUtil.closeStore();
                    System.gc();
                }
                // -2 only leaves scripted mode and then falls through to advance the slot; -3
                // reloads the same level with images released; -4 releases images and ends the
                // level.
                if (this.scriptCommand == -2) {
                    this.flagsOn = (byte) 0;
                } else if (this.scriptCommand == -3) {
                    this.flagsOn = (byte) 0;
                    startFadeIn();
                    releaseMapSprites();
                    releaseLevelImages();
                    if (backgroundImage != null) {
                        backgroundImage = null;
                    }
                    // Returns right after reloading so this frame draws nothing with the released
                    // images.
                    initLevel(this.screenState, false, (byte) 0, this.currentLevel);
                    return;
                } else if (this.scriptCommand == -4) {
                    startFadeIn();
                    releaseLevelImages();
                    if (backgroundImage != null) {
                        backgroundImage = null;
                    }
                    endLevel();
                    releaseMapSprites();
                    return;
                }
                // Other commands, and -2, advance lastSlot with input cleared, so keys pressed
                // during one step do not act on the next.
                resetInput();
                dialogCounter = 0;
                keysPressed = 0;
                this.scriptPhase = (byte) 0;
                this.lastSlot = (byte) (this.lastSlot + 1);
            }
            // Tokens of the current slot run in order; single-letter tokens read their arguments
            // from the following elements, which is why index is increased inside those branches.
            if (this.scriptPhase == 0) {
                Vector vector = this.itemLists[this.lastSlot];
                for (int index = 0; index < vector.size(); index++) {
                    String str = (String) vector.elementAt(index);
                    // Tokens longer than one character are parsed as row ids whose text is queued
                    // as pendingMessage and handed to showDialog.
                    if (str.length() > 1) {
                        pendingMessage = RecordStoreUtil.getRowName(Integer.parseInt(str));
                        showDialog();
                    } else if (str.equals("I")) {
                        StringBuffer append = new StringBuffer().append(resourcePath);
                        index++;
                        this.logoImage = RecordStoreUtil.loadImage(append.append((String) vector.elementAt(index)).append(".png").toString());
                    } else if (str.equals("G")) {
                        index++;
                        this.bestA = Integer.parseInt((String) vector.elementAt(index));
                    } else if (str.equals("L")) {
                        index++;
                        int flagX = Integer.parseInt((String) vector.elementAt(index)) + this.boardX;
                        index++;
                        flagCell(flagX, Integer.parseInt((String) vector.elementAt(index)) + this.boardY);
                    } else if (str.equals("P")) {
                        int[] position = this.cursorPos;
                        index++;
                        position[0] = Integer.parseInt((String) vector.elementAt(index)) + this.boardX;
                        int[] position2 = this.cursorPos;
                        index++;
                        position2[1] = Integer.parseInt((String) vector.elementAt(index)) + this.boardY;
                        updateCursor(this.cursorPos[0], this.cursorPos[1]);
                    } else if (str.equals("S")) {
                        enterShop();
                    } else if (str.equals("C")) {
                        this.cursorPos[0] = this.boardWidth / 2;
                        this.cursorPos[1] = this.boardHeight / 2;
                        updateCursor(this.boardWidth / 2, this.boardHeight / 2);
                    } else if (str.equals("F")) {
                        // place the cursor on the first cell with no flagged neighbours
                        findFree:
                        for (int col = 0; col < this.cols; col++) {
                            for (int row = 0; row < this.gridRows; row++) {
                                // Cells with bit 16 or 128 are skipped; the 3x3 scan includes the
                                // cell itself, which adds nothing because it lacks bit 16, and the
                                // bounds test keeps edge cells in range.
                                if (!isFlagSet(this.board2[col][row], 16) && !isFlagSet(this.board2[col][row], 128)) {
                                    int neighbours = 0;
                                    for (int x = col - 1; x <= col + 1; x++) {
                                        for (int y = row - 1; y <= row + 1; y++) {
                                            if (x >= 0 && x < this.board2.length && y >= 0 && y < this.board2[0].length && isFlagSet(this.board2[x][y], 16)) {
                                                neighbours++;
                                            }
                                        }
                                    }
                                    if (neighbours == 0) {
                                        this.cursorPos[0] = col + this.boardX;
                                        this.cursorPos[1] = row + this.boardY;
                                        updateCursor(this.cursorPos[0], this.cursorPos[1]);
                                        break findFree;
                                    }
                                }
                            }
                        }
                    } else if (str.equals("M")) {
                        findMarked:
                        for (int col = 0; col < this.cols; col++) {
                            for (int row = 0; row < this.gridRows; row++) {
                                for (int x = col - 1; x <= col + 1; x++) {
                                    for (int y = row - 1; y <= row + 1; y++) {
                                        if (x >= 0 && x < this.board2.length && y >= 0 && y < this.board2[0].length && isFlagSet(this.board2[col][row], 16) && isFlagSet(this.board2[x][y], 128)) {
                                            this.cursorPos[0] = col + this.boardX;
                                            this.cursorPos[1] = row + this.boardY;
                                            updateCursor(this.cursorPos[0], this.cursorPos[1]);
                                            break findMarked;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The slot's command is the first element of colData; each character of the second
                // element becomes one Character in digits, and commands -2 and below queue no
                // digits.
                Vector vector2 = this.colData[this.lastSlot];
                this.scriptCommand = Integer.parseInt((String) vector2.elementAt(0));
                if (this.digits == null) {
                    this.digits = new Vector();
                }
                this.digits.removeAllElements();
                if (this.scriptCommand > -2 && vector2.size() > 1) {
                    String str2 = (String) vector2.elementAt(1);
                    for (int i = 0; i < str2.length(); i++) {
                        this.digits.addElement(new Character(str2.charAt(i)));
                    }
                }
                // With scriptPhase 1 later eligible frames wait for digits to drain before acting
                // on scriptCommand.
                this.scriptPhase = 1;
            }
        }
        // Fade states 2 and 4 cover the whole frame: only the fade and, in phase flag, the status
        // bar are drawn before flushing.
        if (this.fadeState == 2 || this.fadeState == 4) {
            bufferGraphics.translate((-bufferGraphics.getTranslateX()) + offsetX, (-bufferGraphics.getTranslateY()) + offsetY);
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            paintFade(bufferGraphics);
            if (this.phase == flag) {
                drawStatusBar(bufferGraphics, flag);
            }
            bufferGraphics.translate(-offsetX, -offsetY);
            super.paint(graphics);
            // Pending messages still go to showDialog while this fade is shown.
            if (pendingMessage != null) {
                showDialog();
            }
            return;
        }
        // In phase flag the play area is cleared to black with only the status bar on it; this
        // branch and the next draw the same thing and differ only in the gameState test.
        if (this.phase == flag && gameState != 3) {
            bufferGraphics.setColor(0);
            bufferGraphics.translate((-bufferGraphics.getTranslateX()) + offsetX, (-bufferGraphics.getTranslateY()) + offsetY);
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            drawStatusBar(bufferGraphics, flag);
            bufferGraphics.translate(-offsetX, -offsetY);
            super.paint(graphics);
            return;
        }
        if (this.phase == flag && gameState == 3) {
            bufferGraphics.translate((-bufferGraphics.getTranslateX()) + offsetX, (-bufferGraphics.getTranslateY()) + offsetY);
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            drawStatusBar(bufferGraphics, flag);
            bufferGraphics.translate(-offsetX, -offsetY);
            super.paint(graphics);
            return;
        }
        // Main menu screen; its key handling runs after the flush, using the latched keysPressed
        // rather than this frame's key state.
        if (gameState == 1) {
            bufferGraphics.translate((-bufferGraphics.getTranslateX()) + offsetX, (-bufferGraphics.getTranslateY()) + offsetY);
            // The menu object is created on first use, after map sprites are released and the
            // buffer is blacked out.
            if (hud == null) {
                releaseMapSprites();
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, lastWidth, lastHeight);
                hud = new MainMenu(this, resourcePath, assetPath, "int.png", null);
            }
            hud.paintScreen(bufferGraphics, screenWidth, screenHeight);
            if (this.fadeState != 0) {
                paintFade(bufferGraphics);
            }
            dialogCounter = 0;
            bufferGraphics.translate(-offsetX, -offsetY);
            super.paint(graphics);
            hud.handleKey(keysPressed);
            return;
        }
        // Key state is read once here and shared by every later branch of this frame.
        keyState = readKeys();
        if (gameState == 2) {
            // drawScreen draws the selection screen and returns what should happen next; its
            // result is acted on only after menu input has been handled.
            byte drawScreen = drawScreen(bufferGraphics);
            if (this.fadeState != 0) {
                paintFade(bufferGraphics);
            }
            bufferGraphics.translate(-offsetX, -offsetY);
            super.paint(graphics);
            // Menu input is handled only while an action is pending and no fade is running.
            if (this.actionPending == flag && this.fadeState == 0) {
                Graphics menuGraphics = bufferGraphics;
                MineCanvas mineCanvas = this;
                int optionCount = itemCount;
                // Screen 2 with a single item still offers two positions, so both cursors have
                // somewhere to go.
                if (mineCanvas.screenState == 2 && optionCount == 1) {
                    optionCount++;
                }
                // Key bit 1024 backs out when there is no save: from steps 19 or 22 it returns to
                // the main menu, choosing the menu screen by screenState; from 20 or 21 it steps
                // back one menu state.
                if (mineCanvas.hasSave == 0 && keyState == 1024) {
                    if (mineCanvas.menuState == 19 || mineCanvas.menuState == 22) {
                        hud.addHighScore("int.png", null, -1, -1, 0);
                        if (mineCanvas.screenState == 0) {
                            hud.setScreen(resourcePath, null, 4, 3);
                        } else if (mineCanvas.screenState == 1 || mineCanvas.screenState == 3) {
                            hud.setScreen(resourcePath, null, 5, 3);
                        } else {
                            hud.setScreen(resourcePath, null, 3, 0);
                        }
                        // screenState -1 together with gameState 1 makes the next frame paint the
                        // main menu.
                        mineCanvas.screenState = (byte) -1;
                        gameState = (byte) 1;
                    } else {
                        // Going back from 20 resets every selection to its unset value; going back
                        // from 21 only resets pageTimer.
                        if (mineCanvas.menuState == 20) {
                            mineCanvas.scrollOffset = -20;
                            mineCanvas.levelRevealCount = 0;
                            mineCanvas.rowCursor = (byte) -1;
                            mineCanvas.cursorSide = (byte) 0;
                            mineCanvas.cursorColumn = (byte) -1;
                            mineCanvas.bestStars = (byte) -1;
                            mineCanvas.menuState = 19;
                        } else if (mineCanvas.menuState == 21) {
                            mineCanvas.pageTimer = 0;
                            mineCanvas.menuState = 20;
                        }
                        mineCanvas.actionPending = (byte) 0;
                    }
                    // Input is cleared after backing out so the same key press is not handled
                    // again on the next frame.
                    resetInput();
                } else {
                    switch (mineCanvas.menuState) {
                        case 19:
                            // Two cursors share step 19: key bits 32 and 4 move highlightIndex
                            // while cursorSide is 0, and move cursorColumn while cursorSide is
                            // flag.
                            if (mineCanvas.hasSave == 0) {
                                if (keyState == 32 && mineCanvas.cursorSide == 0 && mineCanvas.highlightIndex < optionCount - 1) {
                                    mineCanvas.highlightIndex = (byte) (mineCanvas.highlightIndex + 1);
                                } else if (keyState == 4 && mineCanvas.cursorSide == 0 && mineCanvas.highlightIndex > 0) {
                                    mineCanvas.highlightIndex = (byte) (mineCanvas.highlightIndex - 1);
                                } else if (keyState == 32 && mineCanvas.cursorSide == flag && mineCanvas.cursorColumn < optionCount - 1) {
                                    if (mineCanvas.cursorColumn + 1 != mineCanvas.highlightIndex) {
                                        mineCanvas.cursorColumn = (byte) (mineCanvas.cursorColumn + 1);
                                    } else if (mineCanvas.cursorColumn + 1 == mineCanvas.highlightIndex && mineCanvas.highlightIndex + 1 < optionCount) {
                                        mineCanvas.cursorColumn = (byte) (mineCanvas.cursorColumn + 2);
                                    }
                                } else if (keyState == 4 && mineCanvas.cursorSide == flag && mineCanvas.cursorColumn > 0) {
                                    if (mineCanvas.cursorColumn - 1 != mineCanvas.highlightIndex) {
                                        mineCanvas.cursorColumn = (byte) (mineCanvas.cursorColumn - 1);
                                    } else if (mineCanvas.cursorColumn - 1 == mineCanvas.highlightIndex && mineCanvas.highlightIndex - 1 >= 0) {
                                        mineCanvas.cursorColumn = (byte) (mineCanvas.cursorColumn - 2);
                                    }
                                } else if (keyState == 256 || keyState == 512) {
                                    int arrowX;
                                    if (mineCanvas.cursorSide == 0) {
                                        arrowX = mineCanvas.padding + (mineCanvas.highlightIndex * ((mineCanvas.cellWidth - mineCanvas.arrowWidth) + (mineCanvas.padding << 1)));
                                    } else {
                                        arrowX = mineCanvas.padding + (mineCanvas.cursorColumn * ((mineCanvas.cellWidth - mineCanvas.arrowWidth) + (mineCanvas.padding << 1)));
                                    }
                                    int arrowY = mineCanvas.panelBaseY + mineCanvas.padding + 1;
                                    // On screen 0 the arrow sits near the bottom, e.g. with
                                    // panelOffset2 0 its y is 208 - 30 + 2 + 1 = 181 instead of
                                    // panelBaseY + 3 = 123.
                                    if (mineCanvas.screenState == 0) {
                                        arrowY = (((screenHeight - mineCanvas.panelOffset2) - 30) + mineCanvas.padding) + 1;
                                    }
                                    drawSelectionArrow(menuGraphics, arrowX + offsetX, arrowY + offsetY, mineCanvas.cellWidth, mineCanvas.cellHeight, mineCanvas.arrowWidth);
                                    // Screen 0 confirms at once: a fade starts with actionFlag
                                    // set, and bestStars keeps the chosen index.
                                    if (mineCanvas.screenState == 0) {
                                        mineCanvas.startFadeIn();
                                        actionFlag = flag;
                                        mineCanvas.cursorSide = flag;
                                        mineCanvas.actionPending = (byte) 0;
                                        mineCanvas.bestStars = mineCanvas.highlightIndex;
                                    } else if (mineCanvas.screenState != 2 || (mineCanvas.screenState == 2 && mineCanvas.cursorSide == flag)) {
                                        mineCanvas.actionPending = (byte) 0;
                                        mineCanvas.menuState = 20;
                                    } else {
                                        // First confirm on screen 2 switches to the second cursor
                                        // and starts it at column 0, or at column 1 when
                                        // highlightIndex is 0, so the two cursors never start on
                                        // the same column.
                                        mineCanvas.cursorSide = flag;
                                        mineCanvas.cursorColumn = (byte) 0;
                                        if (mineCanvas.highlightIndex == mineCanvas.cursorColumn && mineCanvas.cursorColumn < 2) {
                                            mineCanvas.cursorColumn = (byte) (mineCanvas.cursorColumn + 1);
                                        } else if (mineCanvas.highlightIndex == mineCanvas.cursorColumn && mineCanvas.cursorColumn > 0) {
                                            mineCanvas.cursorColumn = (byte) (mineCanvas.cursorColumn - 1);
                                        }
                                    }
                                }
                            } else {
                                // With a save present the earlier choice in bestStars is restored
                                // and step 20 is entered without waiting for input.
                                mineCanvas.highlightIndex = mineCanvas.bestStars;
                                mineCanvas.actionPending = (byte) 0;
                                mineCanvas.menuState = 20;
                            }
                            break;
                        case 20:
                            // Screen 0 skips row selection, takes currentLevel as the choice and
                            // starts the timed wait of step 21.
                            if (mineCanvas.screenState == 0) {
                                mineCanvas.choice = mineCanvas.currentLevel;
                                mineCanvas.actionPending = (byte) 0;
                                mineCanvas.lastAnimTime = System.currentTimeMillis();
                                mineCanvas.menuState = 21;
                            } else if (keyState == 32 && mineCanvas.rowCursor < rowCount - 1) {
                                mineCanvas.rowCursor = (byte) (mineCanvas.rowCursor + 1);
                            } else if (keyState == 4 && mineCanvas.rowCursor > 0) {
                                mineCanvas.rowCursor = (byte) (mineCanvas.rowCursor - 1);
                            } else if (keyState == 256 || keyState == 512) {
                                int arrowX = mineCanvas.padding + (mineCanvas.rowCursor * ((mineCanvas.cellWidth - mineCanvas.arrowWidth) + (mineCanvas.padding << 1)));
                                int arrowY = mineCanvas.panelY + mineCanvas.padding + 1;
                                drawSelectionArrow(menuGraphics, arrowX + offsetX, arrowY + offsetY, mineCanvas.cellWidth, mineCanvas.cellHeight, mineCanvas.arrowWidth);
                                mineCanvas.actionPending = (byte) 0;
                                mineCanvas.menuState = 21;
                            }
                            break;
                        case 21:
                            // Screen 0 stays on step 21 for 4000 ms after lastAnimTime and then
                            // moves to 22 with no input.
                            if (mineCanvas.screenState == 0) {
                                if (System.currentTimeMillis() - mineCanvas.lastAnimTime >= 4000L) {
                                    mineCanvas.menuState = 22;
                                }
                            } else {
                                // choice is kept between 0 and 2 by key bits 64 and 2.
                                if (keyState == 64 && mineCanvas.choice < 2) {
                                    mineCanvas.choice++;
                                } else if (keyState == 2 && mineCanvas.choice > 0) {
                                    mineCanvas.choice--;
                                }
                                // Without a confirm key the case ends here; the panel and marker
                                // are drawn only on confirm.
                                if (keyState != 256 && keyState != 512) {
                                    break;
                                }
                                // The panel is drawn as a white rounded rectangle with a triangle
                                // marker on the chosen row.
                                menuGraphics.setColor(16777215);
                                menuGraphics.fillRoundRect(mineCanvas.panelLeft, mineCanvas.panelTop, screenWidth, mineCanvas.panelHeight, 4, 4);
                                int markerX = mineCanvas.panelLeft + mineCanvas.padding;
                                int markerTop = mineCanvas.panelTop + (mineCanvas.padding << 1);
                                if (cursorSprite2.getHeight() % 2 != 0) {
                                    markerTop++;
                                }
                                // Rows are spaced by padding plus the sprite height, e.g. panelTop
                                // 0, padding 2, height 10 and choice 2 give markerTop 4 and rowY
                                // 28, with the triangle tip at y 33.
                                int rowY = markerTop + (mineCanvas.choice * (mineCanvas.padding + cursorSprite2.getHeight()));
                                menuGraphics.fillTriangle(markerX, rowY + mineCanvas.padding, markerX + (mineCanvas.padding << 1) + 1, rowY + (cursorSprite2.getHeight() / 2), markerX, (rowY + cursorSprite2.getHeight()) - mineCanvas.padding);
                                mineCanvas.menuState = 22;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // A result equal to flag starts the level with the chosen screen, difficulty, level
            // and save flag; 2 opens the shop.
            if (drawScreen == flag) {
                startLevel(this.screenState, this.difficulty2, this.currentLevel, this.hasSave);
                return;
            }
            if (drawScreen == 2) {
                enterShop();
            }
            return;
        }
        // Shop screen; only fade state 1 is painted over it, and leaveShop runs after every shop
        // frame is flushed.
        if (gameState == 3) {
            bufferGraphics.translate((-bufferGraphics.getTranslateX()) + offsetX, (-bufferGraphics.getTranslateY()) + offsetY);
            paintShop(bufferGraphics);
            if (this.fadeState == 1) {
                paintFade(bufferGraphics);
            }
            bufferGraphics.translate(-offsetX, -offsetY);
            super.paint(graphics);
            leaveShop();
            return;
        }
        // The play area is cleared to black outside scripted mode with no dialog, or in scripted
        // mode on gameState 4 or with no dialog.
        if ((this.flagsOn == 0 && dialog == null) || (this.flagsOn == flag && (gameState == 4 || dialog == null))) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Scripted pause overlay: frame, particles, text row 181 and HUD are drawn, then
        // updateGame runs after the flush.
        if (this.flagsOn == flag && this.scriptPhase == 1 && this.dialogMode == flag) {
            bufferGraphics.translate((-bufferGraphics.getTranslateX()) + offsetX, (-bufferGraphics.getTranslateY()) + offsetY);
            bufferGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
            drawFrame(bufferGraphics);
            drawParticles(bufferGraphics);
            String rowName = RecordStoreUtil.getRowName(181);
            bufferGraphics.setFont(font2);
            if (this.blinkState == flag) {
                bufferGraphics.setColor(-1);
            } else {
                bufferGraphics.setColor(0);
            }
            // Text is centered in the play area, e.g. a font height of 14 gives y (208 - 14) >> 1
            // = 97.
            int textY = (screenHeight - font2.getHeight()) >> 1;
            bufferGraphics.drawString(rowName, (screenWidth - font2.stringWidth(rowName)) >> 1, textY, 0);
            drawHud(bufferGraphics);
            bufferGraphics.translate(-offsetX, -offsetY);
            super.paint(graphics);
            updateGame();
            return;
        }
        if (pendingMessage != null) {
            showDialog();
        }
        // An open dialog takes over the frame until its draw call returns true.
        if (dialog != null) {
            // On the dialog's first frame the board and HUD are redrawn under it, and any fade is
            // replaced by an opaque black fill and cleared.
            if (dialogState == flag) {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                drawFrame(bufferGraphics);
                drawHud(bufferGraphics);
                if (this.fadeState != 0) {
                    bufferGraphics.setColor(-16777216);
                    bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    this.fadeState = (byte) 0;
                }
                dialogState = (byte) 0;
            }
            // While draw returns false the dialog gets this frame's keys and the buffer is
            // flushed.
            if (!dialog.draw(bufferGraphics)) {
                dialog.handleKeys(keyState);
                bufferGraphics.translate(-offsetX, -offsetY);
                super.paint(graphics);
                return;
            }
            // Once the dialog reports done it is disposed and cleared with input reset, so the
            // closing key press does not reach the game.
            pendingMessage = null;
            if (dialog != null) {
                dialog.dispose();
            }
            dialog = null;
            resetInput();
            dialogCounter = 0;
            keysPressed = 0;
            // Both the screen Graphics and the buffer are translated back, and the method returns
            // without calling super.paint for this frame.
            graphics.translate(-offsetX, -offsetY);
            bufferGraphics.translate(-offsetX, -offsetY);
            return;
        }
        // Game logic advances only with no dialog and no dialogLock, or when dialogMode is flag:
        // updateGame in scripted mode, otherwise tick when autoMode is flag.
        if ((dialog == null && dialogLock == 0) || this.dialogMode == flag) {
            if (this.flagsOn == flag) {
                updateGame();
            } else if (this.autoMode == flag) {
                tick();
            }
        }
        // With blockedA set, key bit 0x400 leads to endLevel and 0x200 to leaveLevel; with only
        // blockedB set, key bit 0x100 leads to endLevel; each first starts a fade and records the
        // choice in actionFlag.
        if (this.blockedB == flag || this.blockedA == flag) {
            if (this.blockedA == flag) {
                if ((keyState & 0x400) != 0 && !isFading()) {
                    bufferGraphics.translate((-bufferGraphics.getTranslateX()) + offsetX, (-bufferGraphics.getTranslateY()) + offsetY);
                    bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                    startFadeIn();
                    actionFlag = flag;
                } else if ((keyState & 0x200) != 0 && !isFading()) {
                    bufferGraphics.translate((-bufferGraphics.getTranslateX()) + offsetX, (-bufferGraphics.getTranslateY()) + offsetY);
                    bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                    startFadeIn();
                    actionFlag = (byte) 2;
                }
            } else if ((keyState & 0x100) != 0 && !isFading()) {
                bufferGraphics.translate((-bufferGraphics.getTranslateX()) + offsetX, (-bufferGraphics.getTranslateY()) + offsetY);
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                startFadeIn();
                actionFlag = flag;
            }
            // The recorded action runs only once the fade-in has finished, so the level changes on
            // a later frame than the key press.
            if (actionFlag == flag && !isFadingIn()) {
                actionFlag = (byte) 0;
                endLevel();
            } else if (actionFlag == 2 && !isFadingIn()) {
                actionFlag = (byte) 0;
                leaveLevel(flag);
                bufferGraphics.translate(-offsetX, -offsetY);
                return;
            }
        }
        // Handled keys are dropped from the latch only while no message is pending, so keys
        // pressed before a message stay latched for it.
        if (pendingMessage == null) {
            keysPressed &= ~keysHandled;
            keysHandled = 0;
        }
        // Screen 0 with dialogLock shows the status view, autoMode shows frame and particles,
        // anything else shows the board; the HUD is drawn on the last two.
        if (this.screenState == 0 && dialogLock == flag) {
            drawStatus(bufferGraphics);
        } else if (this.autoMode == flag) {
            bufferGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
            drawFrame(bufferGraphics);
            drawParticles(bufferGraphics);
            drawHud(bufferGraphics);
        } else {
            bufferGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
            drawBoard(bufferGraphics);
            drawHud(bufferGraphics);
        }
        // Pending text becomes a dialog box 25 pixels narrower than the play area and four text
        // rows tall, e.g. a font height of 12 gives 183 by 60 at x 12, y 23.
        if (pendingMessage != null && dialogLock == 0 && dialog == null) {
            int dialogWidth = screenWidth - 25;
            int dialogHeight;
            if (settings != null) {
                dialogHeight = 4 * (settings.getHeight() + 3);
            } else {
                dialogHeight = 4 * (font2.getHeight() + 3);
            }
            int dialogX = (screenWidth - dialogWidth) / 2;
            dialog = new Dialog(pendingMessage, dialogX, 23, dialogWidth, dialogHeight, 2, 2, 2, 4608, settings);
        }
        // Floating messages are drawn only when no dialog is open.
        if (dialog == null) {
            Graphics messageGraphics = bufferGraphics;
            MineCanvas mineCanvas2 = this;
            // messageStartTime -1 means no message is active; a null message or a -1 time clears
            // the message.
            if (messageStartTime != -1L && message != null) {
                // A message expires messageDuration ms after it started, checked before drawing so
                // an expired message is not drawn.
                if (System.currentTimeMillis() - messageStartTime >= mineCanvas2.messageDuration && mineCanvas2.messageDuration >= -1) {
                    message = null;
                    messageStartTime = -1L;
                } else {
                    // a '|' splits the message into two centered lines
                    if (message.indexOf("|") == -1) {
                        if (mineCanvas2.currentFont != null) {
                            mineCanvas2.currentFont.drawString(messageGraphics, message, messageX, messageY);
                        } else {
                            messageGraphics.setFont(font2);
                            // With the system font the message color flips with blinkState: black
                            // in the on phase, white otherwise.
                            if (mineCanvas2.blinkState == flag) {
                                messageGraphics.setColor(0);
                            } else {
                                messageGraphics.setColor(-1);
                            }
                            messageGraphics.drawString(message, messageX, messageY, 0);
                        }
                    } else if (mineCanvas2.currentFont != null) {
                        // Two-line messages are centered on messageY, e.g. a font height of 14 and
                        // messageY 100 put the lines at y 93 and 107, each centered horizontally.
                        int lineY = messageY - (mineCanvas2.currentFont.getHeight() >> 1);
                        String firstLine = message.substring(0, message.indexOf("|"));
                        mineCanvas2.currentFont.drawString(messageGraphics, firstLine, (screenWidth - mineCanvas2.currentFont.stringWidth(firstLine)) >> 1, lineY);
                        String secondLine = message.substring(message.indexOf("|") + 1);
                        mineCanvas2.currentFont.drawString(messageGraphics, secondLine, (screenWidth - mineCanvas2.currentFont.stringWidth(secondLine)) >> 1, lineY + mineCanvas2.currentFont.getHeight());
                    } else {
                        // Same two-line layout with the system font and the blinking color.
                        int lineY = messageY - (font2.getHeight() >> 1);
                        String firstLine = message.substring(0, message.indexOf("|"));
                        messageGraphics.setFont(font2);
                        if (mineCanvas2.blinkState == flag) {
                            messageGraphics.setColor(0);
                        } else {
                            messageGraphics.setColor(-1);
                        }
                        messageGraphics.drawString(firstLine, (screenWidth - font2.stringWidth(firstLine)) >> 1, lineY, 0);
                        String secondLine = message.substring(message.indexOf("|") + 1);
                        messageGraphics.drawString(secondLine, (screenWidth - font2.stringWidth(secondLine)) >> 1, lineY + font2.getHeight(), 0);
                    }
                    // Messages move every drawn frame: 50001 moves them down by messageStep, 50002
                    // moves them sideways.
                    if (mineCanvas2.alignMode == 50001) {
                        messageY += messageStep;
                    } else if (mineCanvas2.alignMode == 50002) {
                        messageX += messageStep;
                        // A sideways message is cleared once messageX falls below messageDuration.
                        if (messageX < mineCanvas2.messageDuration) {
                            message = null;
                        }
                    }
                }
            } else {
                message = null;
            }
        }
        // Fade states 1 and 3 are painted last so they cover the board, HUD and message.
        if (this.fadeState == 1 || this.fadeState == 3) {
            bufferGraphics.translate((-bufferGraphics.getTranslateX()) + offsetX, (-bufferGraphics.getTranslateY()) + offsetY);
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            paintFade(bufferGraphics);
        }
        bufferGraphics.translate(-offsetX, -offsetY);
        // Key bit 0x400 suspends the game only with no fade, outside scripted mode, with no
        // dialogLock, actionDir 0 and fastScroll 0.
        if ((keyState & 0x400) != 0 && this.fadeState == 0 && this.flagsOn == 0 && dialogLock == 0 && this.actionDir == 0 && this.fastScroll == 0) {
            setSuspended(true);
        }
        // Flushes the finished buffer for the board screen.
        super.paint(graphics);
    }
}
