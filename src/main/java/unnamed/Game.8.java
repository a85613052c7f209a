/*
 * Runs a grid board game on a MIDP GameCanvas. A dedicated thread keeps calling flushGraphics,
 * which forces a paint, and paint both advances the game and draws the frame into an offscreen
 * buffer before copying it to the screen. Each paint first keeps the layout offsets in step with
 * the canvas size. It then advances the staged cell-reveal animation and the current tutorial
 * script step, and finally renders exactly one screen chosen from shared state such as
 * currentScreen, menuMode, loader, messageBox and the tutorial fields. Keys are read inside paint,
 * so input, prompts and the pause menu only react as often as frames are painted.
 */
package unnamed;

import SoldaLin.JAmain;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Game extends GameCanvas implements Runnable {
    /**
     * Logical screen size that the game is drawn at; paint places this area inside the real canvas
     * through offsetX and offsetY.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private Thread thread;
    private byte screenState = Game.no;
    public Loader loader;
    /**
     * Set back to no by paint once the last entry of revealQueue has been removed.
     */
    private byte isRevealing = Game.no;
    public static SoundPlayer sound = null;
    public static final Random random = new Random();
    // byte flags are used as booleans throughout: yes = 1, no = 0
    public static byte yes = 1;
    public byte menuChoice = -1;
    public static byte no = 0;
    public static JAmain midlet = null;
    // offscreen buffer, copied to the screen by drawBuffer
    private static Graphics bufferGraphics = null;
    /**
     * Setting running to false ends the run loop, which then destroys the MIDlet; paused stops
     * both frame production in run and all game logic in paint.
     */
    private static boolean running = true;
    private static boolean paused = false;
    /**
     * When yes, the next frame with an open message box repaints the board, HUD and any menu
     * behind the box once, then clears this flag.
     */
    private static byte redrawBehindMessage = Game.no;
    private static int offsetX;
    private static int offsetY;
    public int canvasWidth = -1;
    public int canvasHeight = -1;
    public static int scrollStepLarge = 40;
    public static int scrollStepSmall = 20;
    public static boolean requestPending = false;
    public static byte autoMove;
    public static byte defaultDifficulty;
    public static byte defaultFlags;
    public int[][] menuEntries;
    private byte menuMode = 0;
    private byte menuSelection = 0;
    /**
     * Pending reveal animation entries, each an int[4]; paint drains them one wave at a time.
     */
    private Vector revealQueue = new Vector<>();
    /**
     * Key bits seen by the current frame; the bits collected in consumedKeys are removed from it
     * at the end of a frame that has no pending message text.
     */
    private static int keyState;
    private static int consumedKeys;
    public static int keyRepeat;
    private static int keys;
    private static String dataPath;
    private static String resourcePath;
    public static BitmapFont bigFont;
    public static BitmapFont altFont;
    public static BitmapFont mainFont;
    public static Font systemFont;
    public byte blinkOn = Game.no;
    public int blinkCounter = 0;
    public int tileIndex;
    public int scrollX = 0;
    public int scrollY = 0;
    private static int[] lookupTable;
    public byte dialogOpen = Game.no;
    private byte stepIndex;
    /**
     * Parallel per-step tutorial data indexed by stepIndex: the command tokens of each step, and
     * its transition tokens, which are the next step number followed by an optional string of
     * keys.
     */
    private Vector[] stepCommands;
    private Vector[] stepTransitions;
    /**
     * Characters taken from the current step's key string; a loaded step only advances once this
     * is null or empty.
     */
    public Vector expectedKeys;
    private byte stepLoaded;
    /**
     * Values of -1 and above continue the script; -2 or lower ends it, with -3 also starting a
     * stage and -4 leaving through clearAll.
     */
    public int nextStep = -1;
    private byte awaitingInput = Game.no;
    /**
     * One flag per gameMode, cleared when that mode's tutorial ends and saved with the other
     * settings in the settings record.
     */
    public byte[] tutorialPending = {1, 1, 0, 0};
    public byte tutorialMode = 0;
    public Image background = null;
    public byte gameOverPrompt = Game.no;
    public byte resultPrompt = Game.no;
    public int posX;
    public int posY;
    public int[] cursorPos = new int[2];
    private static Image textImage;
    private byte fadeState = Game.no;
    private static IntroScreen introScreen;
    public static byte currentScreen;
    private static MessageBox messageBox;
    private static String messageText;
    public byte gameMode = -1;
    public int panelX = 0;
    public int panelY = 135;
    public byte overlayVisible = Game.no;
    public long countdownTime = 0L;
    /**
     * Per-cell bit flags in board coordinates; the low nibble holds the number shown on a revealed
     * cell, and bits 16, 32, 64 and 128 are tested by the reveal and tutorial code.
     */
    public byte[][] cellFlags;
    /**
     * Indexed [layer][col][row] in tile coordinates, which are board coordinates shifted by startX
     * and startY; groundLayer and topLayer pick the two layers written by the reveal animation.
     */
    public byte[][][] tileLayers;
    public byte groundLayer = 0;
    public byte topLayer = 1;
    public int fieldCols;
    public int fieldRows;
    public int columns;
    public int startX;
    public int rows;
    public int startY;
    /**
     * The tutorial script only runs while this equals 4.
     */
    private byte animationStep = 4;
    public static byte transitionActive;
    private byte busy = Game.no;
    private int stepGoal = 0;
    /**
     * -1 means no countdown; 4 starts one, after which paint shows 3, 2, 1, then the text for 0,
     * and finally returns it to -1.
     */
    private int countdown = -1;
    private byte boardReady = Game.yes;
    private byte bonusKind = 0;
    private static byte layoutDirty;
    public byte suspended = Game.no;
    /**
     * Action to run once the fade started by a prompt has finished: 1 calls clearAll, 2 calls
     * restartGame.
     */
    private static byte pendingAction;
    public int frameCounter;
    public int paintedFrame;
    /**
     * Two counters lowered while cells are revealed: index 0 when the cell carried bit 32, index 1
     * when it carried bit 64 and gameMode is 2 or 3.
     */
    public int[] remainingMines = {0, 0};
    /**
     * Cell handed to clearCell at the start of the next unpaused frame; -1 in either coordinate
     * means there is none.
     */
    public int clearedHighlightX = -1;
    public int clearedHighlightY = -1;
    /**
     * Base tile numbers; the one at tileIndex is added to the per-state offsets 8 and 17 and to
     * the cell number when layer tiles are written.
     */
    public int[] tileIds;

    public final void paint(Graphics graphics) {
        // Paints at most once per frameCounter value. flushGraphics advances the counter after
        // each serviced repaint, so any further repaint before the next flush returns at once.
        // Because both counters start at 0, the very first repaint draws nothing.
        if (frameCounter == paintedFrame) {
            return;
        }
        paintedFrame = frameCounter;
        // Example: a 260x340 canvas gives offsetX 10 and offsetY 10. A 240x300 canvas gives
        // offsetY -20, so the logical screen sits on the canvas bottom and its top 20 pixels fall
        // outside.
        if (canvasWidth != getWidth() || canvasHeight != getHeight() || layoutDirty == yes) {
            layoutDirty = no;
            canvasWidth = getWidth();
            canvasHeight = getHeight();
            offsetX = (canvasWidth - screenWidth) / 2;
            if (canvasHeight < screenHeight) {
                offsetY = canvasHeight - screenHeight;
            } else {
                offsetY = (canvasHeight - screenHeight) / 2;
            }
        }
        // While suspended, only the message box over a solid fill is shown, and none of the game
        // logic below runs.
        if (suspended == yes) {
            hideNotify();
            showNotify();
            bufferGraphics.setColor(17561);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            messageBox.paint(bufferGraphics);
            drawBuffer(graphics);
            return;
        }
        // blinkOn flips every fifth frame that gets this far, so a full on-off cycle takes ten
        // painted frames.
        blinkCounter++;
        if (blinkCounter == 5) {
            blinkCounter = 0;
            blinkOn = blinkOn == yes ? no : yes;
        }
        // Everything below, drawing and input included, is skipped while paused, so the screen
        // keeps its last image.
        if (!paused) {
            if (clearedHighlightX != -1 && clearedHighlightY != -1) {
                clearCell(clearedHighlightX, clearedHighlightY);
                clearedHighlightX = -1;
                clearedHighlightY = -1;
            }
            // queue entries: {x, y, wave, stage}; one wave is processed per frame
            if (revealQueue.size() != 0) {
                // The wave of the front entry is the one processed this frame. If the front entry
                // is already at stage 0 it is only finishing, so firstPending lets the loop move
                // on into the next wave in the same frame.
                int wave = ((int[]) revealQueue.elementAt(0))[2];
                int firstPending = ((int[]) revealQueue.elementAt(0))[3] == 0 ? 1 : 0;
                int index = 0;
                // Example with A (wave 0, stage 1) then B (wave 1, stage 1). Frame one turns A to
                // stage 0 and stops at B. Frame two finishes and removes A, then moves on to wave
                // 1 and turns B to stage 0. Frame three removes B and, with the queue empty, sets
                // isRevealing to no.
                while (revealQueue.size() != 0 && index < revealQueue.size()) {
                    int[] entry;
                    if ((entry = (int[]) revealQueue.elementAt(index))[2] > wave) {
                        if (firstPending == 0) {
                            break;
                        }
                        firstPending = 0;
                        wave = entry[2];
                    }
                    int x = entry[0];
                    int y = entry[1];
                    // Stage 0 writes the final ground tile and removes the entry; index stays put
                    // because the removal shifts the next entry into this slot.
                    if (entry[3] == 0) {
                        tileLayers[groundLayer][x + startX][y + startY] = (byte) (8 + tileIds[tileIndex]);
                        revealQueue.removeElementAt(index);
                        if (revealQueue.size() == 0) {
                            isRevealing = no;
                        }
                        continue;
                    }
                    // Bit 32 is checked before bit 64, so at most one counter drops per cell. The
                    // cell then gets ground tile base plus 17, and its top tile is chosen from the
                    // low nibble. Marking it stage 0 leaves the final tile for the next frame.
                    if (entry[3] == 1) {
                        if (hasFlag(cellFlags[x][y], 32)) {
                            cellFlags[x][y] &= ~0x20;
                            remainingMines[0]--;
                        } else if (hasFlag(cellFlags[x][y], 64)) {
                            cellFlags[x][y] &= ~0x40;
                            if (gameMode == 2 || gameMode == 3) {
                                remainingMines[1]--;
                            }
                        }
                        tileLayers[topLayer][x + startX][y + startY] = -1;
                        tileLayers[groundLayer][x + startX][y + startY] = (byte) (17 + tileIds[tileIndex]);
                        int number;
                        // Example: a low nibble of 3 gives top tile tileIds[tileIndex] + 2, and a
                        // nibble of 0 gives -2.
                        if ((number = lowNibble(cellFlags[x][y])) > 0) {
                            tileLayers[topLayer][x + startX][y + startY] = (byte) (number - 1 + tileIds[tileIndex]);
                        } else {
                            tileLayers[topLayer][x + startX][y + startY] = -2;
                        }
                        entry[3] = 0;
                        revealQueue.setElementAt(entry, index);
                        index++;
                    }
                }
            }
            // tutorial script: run the commands of the current step, then wait for its transition
            if (screenState == no && tutorialMode == yes && messageBox == null && fadeState == no && animationStep == 4
                    && revealQueue.size() == 0 && awaitingInput == no) {
                // A loaded step is complete once its expected keys are gone; the transition stored
                // in nextStep is then applied.
                if (stepLoaded == 1 && (expectedKeys == null || expectedKeys.size() == 0)) {
                    // Every ending value releases all step data, marks this mode's tutorial as
                    // done and rewrites the settings record.
                    if (nextStep <= -2) {
                        background = null;
                        for (int i = 0; i < this.stepCommands.length; i++) {
                            Vector[] commands = this.stepCommands;
                            stepTransitions[i] = null;
                            commands[i] = null;
                        }
                        stepTransitions = null;
                        this.stepCommands = null;
                        expectedKeys = null;
                        tutorialPending[gameMode] = no;
                        ResourceLoader.openStore("MS_Settings");
                        // The eight values are appended in order with empty strings between them,
                        // so the record holds them back to back with no separator.
                        ResourceLoader.writeRecord(new StringBuffer().append("").append(autoMove).append("")
                                .append(defaultDifficulty).append("").append(introScreen.languageIndex)
                                .append("").append(tutorialPending[0]).append("").append(tutorialPending[1])
                                .append("").append(tutorialPending[2]).append("").append(tutorialPending[3])
                                .append("").append(defaultFlags).toString());
                        ResourceLoader.closeStore();
                        System.gc();
                    }
                    // -2 only switches the tutorial off. -3 and -4 start a fade and end this frame
                    // at once.
                    if (nextStep == -2) {
                        tutorialMode = no;
                    } else {
                        if (nextStep == -3) {
                            tutorialMode = no;
                            startFadeOut();
                            startStage(gameMode, false, (byte) 0, bonusKind);
                            return;
                        }
                        if (nextStep == -4) {
                            startFadeOut();
                            unloadTutorial();
                            if (textImage != null) {
                                textImage = null;
                            }
                            clearAll();
                            releaseCaches();
                            return;
                        }
                    }
                    // Before the next step loads, buffered input and key state are cleared, so
                    // keys pressed during the old step cannot satisfy the new one.
                    clearInput();
                    keyRepeat = 0;
                    keyState = 0;
                    stepLoaded = 0;
                    stepIndex++;
                }
                // Tokens are read left to right. A token longer than one character is a text
                // number shown as a message. A one-letter token is an opcode whose arguments are
                // the following tokens, consumed by advancing i.
                if (stepLoaded == 0 && tutorialMode == yes) {
                    Vector commands = this.stepCommands[stepIndex];
                    for (int i = 0; i < commands.size(); i++) {
                        String command;
                        if ((command = (String) commands.elementAt(i)).length() > 1) {
                            // A token that is not a number makes Integer.parseInt throw
                            // NumberFormatException out of paint.
                            messageText = ResourceLoader.getText(Integer.parseInt(command));
                            prepareMessage();
                        } else if (command.equals("I")) {
                            // The image path is resourcePath, then the name token, then ".png".
                            StringBuffer buffer = new StringBuffer().append(resourcePath);
                            i++;
                            background = ResourceLoader.loadImage(
                                    buffer.append((String) commands.elementAt(i)).append(".png").toString());
                        } else if (command.equals("G")) {
                            i++;
                            stepGoal = Integer.parseInt((String) commands.elementAt(i));
                        } else if (command.equals("L")) {
                            // Arguments of L and P are board coordinates; adding startX and startY
                            // turns them into tile coordinates.
                            i++;
                            int x = Integer.parseInt((String) commands.elementAt(i)) + startX;
                            i++;
                            drawCellFill(x, Integer.parseInt((String) commands.elementAt(i)) + startY);
                        } else if (command.equals("P")) {
                            int[] position = this.cursorPos;
                            i++;
                            position[0] = Integer.parseInt((String) commands.elementAt(i)) + startX;
                            int[] position2 = this.cursorPos;
                            i++;
                            position2[1] = Integer.parseInt((String) commands.elementAt(i)) + startY;
                            selectCell(this.cursorPos[0], this.cursorPos[1]);
                        } else if (command.equals("S")) {
                            startPlay();
                        } else if (command.equals("C")) {
                            // C uses the centre of fieldCols and fieldRows without adding startX
                            // and startY, unlike P. Example: a 9x9 field selects (4, 4).
                            this.cursorPos[0] = fieldCols / 2;
                            this.cursorPos[1] = fieldRows / 2;
                            selectCell(fieldCols / 2, fieldRows / 2);
                        } else if (command.equals("F")) {
                            // select the first cell without flags 16/128 and with no neighbour carrying flag 16
                            search: for (int col = 0; col < columns; col++) {
                                for (int row = 0; row < rows; row++) {
                                    if (!hasFlag(cellFlags[col][row], 16) && !hasFlag(cellFlags[col][row], 128)) {
                                        int count = 0;
                                        for (int nx = col - 1; nx <= col + 1; nx++) {
                                            for (int ny = row - 1; ny <= row + 1; ny++) {
                                                if (nx >= 0 && nx < cellFlags.length && ny >= 0 && ny < cellFlags[0].length
                                                        && hasFlag(cellFlags[nx][ny], 16)) {
                                                    count++;
                                                }
                                            }
                                        }
                                        if (count == 0) {
                                            this.cursorPos[0] = col + startX;
                                            this.cursorPos[1] = row + startY;
                                            selectCell(this.cursorPos[0], this.cursorPos[1]);
                                            break search;
                                        }
                                    }
                                }
                            }
                        } else if (command.equals("M")) {
                            // select the first cell with flag 16 that has a neighbour carrying flag 128
                            search: for (int col = 0; col < columns; col++) {
                                for (int row = 0; row < rows; row++) {
                                    for (int nx = col - 1; nx <= col + 1; nx++) {
                                        for (int ny = row - 1; ny <= row + 1; ny++) {
                                            if (nx >= 0 && nx < cellFlags.length && ny >= 0 && ny < cellFlags[0].length
                                                    && hasFlag(cellFlags[col][row], 16) && hasFlag(cellFlags[nx][ny], 128)) {
                                                this.cursorPos[0] = col + startX;
                                                this.cursorPos[1] = row + startY;
                                                selectCell(this.cursorPos[0], this.cursorPos[1]);
                                                break search;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Token 0 is the next step number. Token 1, when present and the script is not
                    // ending, lists the keys the player must press, one Character per char.
                    Vector transition = stepTransitions[stepIndex];
                    nextStep = Integer.parseInt((String) transition.elementAt(0));
                    if (expectedKeys == null) {
                        expectedKeys = new Vector<>();
                    }
                    // The vector is reused, so expectedKeys is never null after a step loads; an
                    // empty key list lets the step advance on the next eligible frame.
                    expectedKeys.removeAllElements();
                    if (nextStep > -2 && transition.size() > 1) {
                        String keyList = (String) transition.elementAt(1);
                        for (int i = 0; i < keyList.length(); i++) {
                            expectedKeys.addElement(new Character(keyList.charAt(i)));
                        }
                    }
                    stepLoaded = 1;
                }
            }
            // Menu modes 2 and 4 show only the menu over the full screen, with no game drawing or
            // input.
            if (menuMode == 2 || menuMode == 4) {
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                drawMenu(bufferGraphics);
                drawBuffer(graphics);
                if (messageText != null) {
                    prepareMessage();
                }
                return;
            }
            // While the loader is unfinished, a black screen with the loading indicator near the
            // bottom is shown; the indicator is left out while a message box is open.
            if (loader != null && !loader.finished) {
                bufferGraphics.setColor(0);
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                if (messageBox == null) {
                    drawLoading(bufferGraphics, screenHeight - mainFont.height - 2);
                }
                drawBuffer(graphics);
                return;
            }
            // screenState yes shows the loading screen on every screen except 3, where the frame
            // returns without drawing and keeps the last image.
            if (screenState == yes && currentScreen != 3) {
                bufferGraphics.setColor(0);
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                drawLoading(bufferGraphics, yes);
                drawBuffer(graphics);
                return;
            }
            if (screenState == yes && currentScreen == 3) {
                return;
            }
            // Screen 1 is created lazily, after caches are released and the whole canvas is
            // blacked out. It gets keyState directly, and keyRepeat is zeroed every frame.
            if (currentScreen == 1) {
                if (introScreen == null) {
                    releaseCaches();
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    introScreen = new IntroScreen(this, resourcePath, dataPath, "int.png", null);
                }
                introScreen.paint(bufferGraphics, screenWidth, screenHeight);
                if (menuMode != 0) {
                    drawMenu(bufferGraphics);
                }
                keyRepeat = 0;
                drawBuffer(graphics);
                introScreen.handleKeys(keyState);
                return;
            }
            // keys is read only from this point on, so the intro never receives it.
            keys = readKeys();
            if (currentScreen == 2) {
                drawMainMenu(bufferGraphics);
                if (menuMode != 0) {
                    drawMenu(bufferGraphics);
                }
                drawBuffer(graphics);
                // The overlay is drawn after the buffer has been copied, and only while no menu is
                // open.
                if (overlayVisible == yes && menuMode == 0) {
                    drawOverlay(bufferGraphics);
                }
                return;
            }
            if (currentScreen == 3) {
                updateInfoScreen();
                drawInfoScreen(bufferGraphics);
                if (menuMode == 1) {
                    drawMenu(bufferGraphics);
                }
                drawBuffer(graphics);
                return;
            }
            // The buffer is cleared unless a message box is open outside the tutorial, in which
            // case the old frame stays behind the box; tutorial screen 4 is always cleared.
            if (tutorialMode == no && messageBox == null || tutorialMode == yes && (currentScreen == 4 || messageBox == null)) {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            // While the tutorial waits for input, only handleTutorialInput runs, with prompt text
            // 181 centred over the board. Example: screen height 320 and font height 16 give textY
            // 152.
            if (tutorialMode == yes && stepLoaded == 1 && awaitingInput == yes) {
                bufferGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
                drawBoard(bufferGraphics);
                drawTiles(bufferGraphics);
                String text = ResourceLoader.getText(181);
                int textY = screenHeight - mainFont.height >> 1;
                mainFont.drawString(bufferGraphics, text, screenWidth - mainFont.stringWidth(text) >> 1, textY);
                drawHud(bufferGraphics);
                drawBuffer(graphics);
                handleTutorialInput();
                return;
            }
            if (messageText != null) {
                prepareMessage();
            }
            // An open box takes over the frame and receives the keys until its paint returns true.
            // Then it is disposed and all input state is reset, so the key that closed it does not
            // reach the game.
            if (messageBox != null) {
                if (redrawBehindMessage == yes) {
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawBoard(bufferGraphics);
                    drawHud(bufferGraphics);
                    if (menuMode != 0) {
                        // The last menu entry is not kept selected while the menu is redrawn
                        // behind a message; the selection moves up one.
                        if (menuSelection == menuEntries.length - 1) {
                            menuSelection--;
                        }
                        drawMenu(bufferGraphics);
                    }
                    redrawBehindMessage = no;
                }
                if (!messageBox.paint(bufferGraphics)) {
                    messageBox.handleKeys(keys);
                    drawBuffer(graphics);
                    return;
                }
                messageText = null;
                if (messageBox != null) {
                    messageBox.dispose();
                }
                messageBox = null;
                clearInput();
                keyRepeat = 0;
                keyState = 0;
                return;
            }
            // By operator precedence this reads as (no message box and no transition) or
            // awaitingInput; boardReady gates only the normal game input.
            if (messageBox == null && transitionActive == no || awaitingInput == yes) {
                if (tutorialMode == yes) {
                    handleTutorialInput();
                } else if (boardReady == yes) {
                    handleInput();
                }
            }
            // A prompt key starts a fade and records pendingAction, and prompt keys are ignored
            // while isTransitioning is true. The action itself runs on a later frame, once
            // isFadeRunning is false.
            if (resultPrompt == yes || gameOverPrompt == yes) {
                if (gameOverPrompt == yes) {
                    if ((keys & 0x400) != 0 && !isTransitioning()) {
                        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                        startFadeOut();
                        pendingAction = yes;
                    } else if ((keys & 0x200) != 0 && !isTransitioning()) {
                        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                        startFadeOut();
                        pendingAction = 2;
                    }
                } else if ((keys & 0x100) != 0 && !isTransitioning()) {
                    bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                    startFadeOut();
                    pendingAction = yes;
                }
                // clearAll lets the frame carry on drawing, while restartGame ends it.
                if (pendingAction == yes && !isFadeRunning()) {
                    pendingAction = no;
                    clearAll();
                } else if (pendingAction == 2 && !isFadeRunning()) {
                    pendingAction = no;
                    restartGame(yes);
                    return;
                }
            }
            if (messageText == null) {
                // Removing consumed key bits here, and only when no message is pending, stops a
                // handled key from acting again on later frames.
                keyState &= ~consumedKeys;
                consumedKeys = 0;
            }
            // Mode 0 shows drawTransition instead of the board while a transition runs. Otherwise
            // drawing is clipped to the logical screen at the current offsets.
            if (gameMode == 0 && transitionActive == yes) {
                drawTransition(bufferGraphics);
            } else if (boardReady == yes) {
                bufferGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
                drawBoard(bufferGraphics);
                drawTiles(bufferGraphics);
                drawHud(bufferGraphics);
            } else {
                bufferGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
                drawPlaceholder(bufferGraphics);
                drawHud(bufferGraphics);
            }
            // The box is 25 pixels narrower than the screen, centred, 23 pixels from the top and
            // four lines tall. It uses the system font height when mainFont is null. Example:
            // width 240 and font height 16 give a 215x76 box at x 12.
            if (messageText != null && transitionActive == no && messageBox == null) {
                int boxWidth = screenWidth - 25;
                int boxHeight;
                if (mainFont != null) {
                    boxHeight = 4 * (mainFont.height + 3);
                } else {
                    boxHeight = 4 * (systemFont.getHeight() + 3);
                }
                int boxX = (screenWidth - boxWidth) / 2;
                messageBox = new MessageBox(messageText, boxX, 23, boxWidth, boxHeight, 2, 2, 2, 4608, mainFont);
            }
            // The cursor is hidden while a message box is open.
            if (messageBox == null) {
                drawCursor(bufferGraphics);
            }
            if (menuMode == 1 || menuMode == 3) {
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                // While a countdown runs, the selection is pinned to the second-to-last menu
                // entry.
                if (countdown != -1 && menuEntries != null) {
                    menuSelection = (byte) (menuEntries.length - 2);
                }
                drawMenu(bufferGraphics);
                if (countdown != -1) {
                    // 4 is only the start request; turning it into 3 with a fresh timestamp gives
                    // every digit a full second.
                    if (countdown == 4) {
                        countdown = 3;
                        countdownTime = System.currentTimeMillis();
                    }
                    if (countdown > 0) {
                        long currentTimeMillis = System.currentTimeMillis();
                        BitmapFont font = null;
                        // the digit grows through the three fonts within each second
                        if (currentTimeMillis - countdownTime >= 1000L) {
                            countdownTime = currentTimeMillis;
                            countdown--;
                        } else if (currentTimeMillis - countdownTime >= 240L) {
                            font = Game.bigFont;
                        } else if (currentTimeMillis - countdownTime >= 180L) {
                            font = mainFont;
                        } else if (currentTimeMillis - countdownTime >= 120L) {
                            font = Game.altFont;
                        }
                        if (font != null) {
                            font.drawString(bufferGraphics, new StringBuffer().append("").append(countdown).toString(),
                                    screenWidth - font.stringWidth(new StringBuffer().append("").append(countdown).toString()) >> 1,
                                    screenHeight - font.height >> 1);
                        }
                    } else if (countdown == 0) {
                        // At 0, text 165 is shown for 1.5 seconds. It uses mainFont during even
                        // 250 ms slots and bigFont during odd ones, then countdown drops to -1 and
                        // nothing more is drawn.
                        long currentTimeMillis = System.currentTimeMillis();
                        BitmapFont font = Game.bigFont;
                        if (currentTimeMillis - countdownTime >= 1500L) {
                            countdown--;
                        } else if ((currentTimeMillis - countdownTime) / 250L % 2L == 0L) {
                            font = mainFont;
                        }
                        font.drawString(bufferGraphics, ResourceLoader.getText(165),
                                screenWidth - font.stringWidth(ResourceLoader.getText(165)) >> 1,
                                screenHeight - font.height >> 1);
                    }
                }
            }
            // Key bit 0x400 opens the pause menu only when no menu, tutorial, transition, dialog
            // or busy state is active.
            if ((keys & 0x400) != 0 && menuMode == 0 && tutorialMode == no && transitionActive == no && dialogOpen == no
                    && busy == no) {
                openPauseMenu(true);
            }
            drawBuffer(graphics);
        }
    }

    /**
     * Stops and closes the shared player and drops the reference; later calls do nothing until a
     * new player is assigned.
     */
    public static void releaseSound() {
        if (sound != null) {
            sound.stop();
            sound.close();
            sound = null;
        }
    }

    /**
     * Repaints the whole canvas and waits through serviceRepaints, so paint has run before
     * frameCounter moves on to the next frame.
     */
    public final void flushGraphics() {
        repaint(0, 0, getWidth(), getHeight());
        serviceRepaints();
        frameCounter++;
    }

    /**
     * Loops with no sleep while running. Only the thread stored in thread produces frames; any
     * other thread keeps looping without doing work. After the loop it clears thread, calls
     * JAmain.Systemgc and reports the MIDlet destroyed.
     */
    public final void run() {
        while (running) {
            if (!paused && Thread.currentThread() == thread) {
                System.currentTimeMillis();
                flushGraphics();
                // Requests are handled on this thread between frames, never inside paint, and the
                // flag is cleared after processRequest returns.
                if (requestPending) {
                    processRequest();
                    requestPending = false;
                }
            }
        }
        thread = null;
        JAmain.Systemgc();
        midlet.notifyDestroyed();
    }
}
