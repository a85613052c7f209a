/*
 * Holds the per-frame input handler of a grid-revealing game canvas, which turns pressed keys into
 * cursor moves, cell reveals, item use and debug actions. The handler reads key state from shared
 * static fields (lastKey, actionFlags, bonusCount) and writes results back into the cell grid
 * (cellFlags), the tile layers and many mode bytes that other code draws from. Coordinates come in
 * two forms: cursorPos and layers use map coordinates, while cellFlags uses board coordinates
 * shifted by mapOffsetX and mapOffsetY. Most branches finish by clearing input, so each key press
 * is acted on once.
 */
package unnamed;

import SoldaLin.JAmain;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Game extends GameCanvas implements Runnable {

    /**
     * Defaults used by the scroll checks in processTurn when deciding whether the map is larger
     * than the screen.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;

    /**
     * Set ON only while a group of neighbouring cells is being opened in one step, so code reached
     * through handleCell can tell a multi-cell reveal from a single tap.
     */
    private byte isRevealing = OFF;
    public static Settings soundPlayer = null;
    public static final Random random = new Random();
    /**
     * Byte flags used throughout the class instead of booleans; ON and OFF are compared with bytes
     * such as jumpTimer, alarmState and cursorActive.
     */
    public static byte ON = 1;
    public static byte OFF = 0;
    public static JAmain midlet = null;
    public int canvasWidth = -1;
    public int canvasHeight = -1;
    public static int cellSize = 20;
    public static boolean paused = false;
    public static byte autoMove;
    private byte fadeLevel = 0;
    /**
     * Pending results collected during a reveal; processTurn calls sortResults only when it is
     * non-empty.
     */
    private Vector eventQueue = new Vector<>();
    static private int bonusCount;
    public static int lastKey;
    private static int actionFlags;
    public long keyTime = -1L;
    /**
     * Minimum milliseconds between two cursor steps while a direction is held, compared against
     * keyTime.
     */
    private int moveDelay = 250;
    private static String resourcePath;
    public static BitmapFont activeCache;
    public static BitmapFont font2;
    public byte cursorMode = OFF;
    public int scrollOffset = 0;
    public byte currentPlayer = 0;
    public int tileIndex;
    private static int[] animFrames3;
    public byte helpVisible = OFF;
    public byte alarmState = OFF;
    public Vector inputQueue;
    public byte choiceIndex = 0;
    public byte helpShown = OFF;
    public byte actionState2 = OFF;
    public int cellsOpened;
    public long startTime;
    public byte autoOpenMode = 1;
    /**
     * Cursor position in map coordinates; subtracting mapOffsetX and mapOffsetY gives the
     * cellFlags indexes, e.g. mapOffsetX 2 and cursorPos[0] 5 select column 3.
     */
    public int[] cursorPos = new int[2];
    private byte jumpTimer = OFF;
    private byte actionDone = OFF;
    private byte pathReady = OFF;
    private Board board;
    private byte bonusPhase = OFF;
    public byte gameMode = -1;
    public int clipWidth = 0;
    public int boxSize = 28;
    private boolean markerMode = false;
    public boolean cheatMode;
    /**
     * Board cell state indexed [column][row]; processTurn treats bit 16 as a mine, bit 32 as a
     * flag, bit 64 as the second player's mark, bit 128 as opened and the low four bits as the
     * neighbour number.
     */
    public byte[][] cellFlags;
    /**
     * Tile layers indexed [layer][mapX][mapY]; BASE_LAYER holds the cell background tile and
     * OVERLAY_LAYER the number tile, with -1 meaning no overlay.
     */
    public byte[][][] layers;
    public byte BASE_LAYER = 0;
    public byte OVERLAY_LAYER = 1;
    public int mapWidth;
    public int mapHeight;
    public int boardWidth;
    /**
     * Offsets from board coordinates to map coordinates; every cellFlags access adds or subtracts
     * these.
     */
    public int mapOffsetX;
    public int boardHeight;
    public int mapOffsetY;
    public int mineCount = 0;
    public int animLimit = 0;
    private byte animState = 4;
    private static PlayerSprite player;
    public byte crouchState = OFF;
    private int endTimer = 0;
    public static byte active;
    public int lastPressed = 0;
    private byte[] careerKeysA;
    private byte dialogShown = OFF;
    private int careerScoreA = 0;
    private byte autoStart = ON;
    public int boardMarginX;
    public int bonusCol;
    public int shakeX = 0;
    public int shakeY = 0;
    public int centerX = tileSize / 2;
    public int centerY = cellSize / 2;
    public boolean dashing;
    private byte cursorActive = OFF;
    private boolean exitFlag;
    public boolean hintShown = false;
    /**
     * Marks placed by each side: index 0 counts bit-32 flags, index 1 counts bit-64 marks.
     */
    public int[] cellCounts = {0, 0};
    /**
     * Board coordinates of the cell the last chord or blast was centred on; -1 means none yet.
     */
    public int lastRevealX = -1;
    public int lastRevealY = -1;
    /**
     * Zeroed before each handleCell call so that comparing it with animLimit afterwards reflects
     * only that one call.
     */
    public int frameCount2 = 0;
    public boolean exploded = false;
    private byte ladderState = OFF;
    public int[] tileIds;
    public Image backdrop;
    private byte barState = OFF;
    private byte menuIndex = 0;
    /**
     * Scroll step in pixels when the view follows the cursor in non-autoStart mode, and the tile
     * size in the map-larger-than-screen test.
     */
    public short explosionOffset = 20;
    public byte margin = 3;

    /**
     * Handles one frame of input: after the guard it either swallows the first frame, waits for
     * fire in animState 0, runs the automated turn for player 1 in gameMode 3, or dispatches on
     * keys in a fixed priority order. Chord ('#') is checked first, then game A, fire, the four
     * directions, '0', '*' and game B, and finally the debug keys. The order matters because only
     * the first matching branch of the chain runs, so a held fire key hides directions pressed
     * together with it.
     */
    private void processTurn() {
        // Set on every call, even when the guard below rejects the frame.
        exitFlag = true;
        // Nothing is processed without a grid, while a bonus phase is ON, or while isBusy reports
        // true; player may be null only when autoStart is OFF.
        if (cellFlags != null && (player != null || autoStart != ON) && bonusPhase != ON && !isBusy()) {
            // The first accepted frame only arms jumpTimer and drops pending input, so a key still
            // held from a previous screen does not act on the board.
            if (jumpTimer == OFF) {
                jumpTimer = ON;
                resetInput();
            } else if (animState == 0 && autoStart == ON) {
                if (actionFlags == 256) {
                    pathReady = ON;
                    resetInput();
                    bonusCount = 0;
                    actionFlags = 0;
                }
            } else {
                // Other cases start from autoMove; the branches below may override it with ON.
                pathReady = autoMove;
                // Player 1 in gameMode 3 is driven by Board: it asks canReveal and taps
                // board.cursorX/cursorY instead of reading direction keys.
                if (gameMode == 3 && currentPlayer == 1) {
                    if (helpShown != ON && actionState2 != ON) {
                        if (animState == 0 && actionFlags == 256) {
                            pathReady = ON;
                            resetInput();
                            bonusCount = 0;
                            actionFlags = 0;
                        }
                        if (actionDone == OFF) {
                            // Argument is the number of marks still unplaced, e.g. mineCount 40
                            // and cellCounts {5, 3} give 32.
                            boolean bodyCount = board.canReveal(mineCount - (cellCounts[0] + cellCounts[1]));
                            // Board cursor is in board coordinates, so the map offset is added
                            // before tapping and before copying it into cursorPos.
                            boolean bodyCount2 = onCellTap(board.cursorX + mapOffsetX, board.cursorY + mapOffsetY, bodyCount);
                            cursorPos[0] = board.cursorX + mapOffsetX;
                            cursorPos[1] = board.cursorY + mapOffsetY;
                            // actionDone stops the automated tap from repeating every frame; it is
                            // cleared again only when the non-automated branch runs.
                            if (bodyCount2 && autoStart == ON) {
                                ((AnimatedWidget) player).enabled = true;
                                actionDone = ON;
                            }
                        }
                    }
                } else {
                    // Reset here so the automated player acts again on its next turn.
                    actionDone = OFF;
                    int adjacentMines;
                    // Any key state with endTimer 0 switches on dashing once (with autoOpenMode 1)
                    // and runs scanFrom(0, 0) on every such frame.
                    if (actionFlags != 0 && endTimer == 0) {
                        if (!dashing) {
                            autoOpenMode = 1;
                            dashing = true;
                        }
                        scanFrom(0, 0);
                    }
                    // Chord handling applies in gameModes 0 and 1 with no item active, on an
                    // unopened cell or on an opened cell whose number is above zero.
                    if (alarmState == OFF && gameMode <= 1 && (!hasFlag(cellFlags[cursorPos[0] - mapOffsetX][cursorPos[1] - mapOffsetY], 128)
                            || hasFlag(cellFlags[cursorPos[0] - mapOffsetX][cursorPos[1] - mapOffsetY], 128)
                            && lowNibble(cellFlags[cursorPos[0] - mapOffsetX][cursorPos[1] - mapOffsetY]) > 0)) {
                        // 35 is the MIDP key code for '#'; cursorActive makes the chord fire once
                        // per press and is cleared in the branch below when the key is released.
                        if (lastKey == 35 && cursorActive == OFF) {
                            // count flagged neighbours of the cursor cell
                            int flagCount = 0;

                            // The 3x3 scan includes the centre cell and skips positions outside
                            // cellFlags, so edge and corner cells count only their real
                            // neighbours.
                            for (int nx = cursorPos[0] - mapOffsetX - 1; nx <= cursorPos[0] - mapOffsetX + 1; ++nx) {
                                for (int ny = cursorPos[1] - mapOffsetY - 1; ny <= cursorPos[1] - mapOffsetY + 1; ++ny) {
                                    if (nx >= 0 && nx < cellFlags.length && ny >= 0 && ny < cellFlags[0].length
                                            && hasFlag(cellFlags[nx][ny], 32)) {
                                        ++flagCount;
                                    }
                                }
                            }

                            // reveal the remaining neighbours only when the flags match the cell's number
                            byte canChord = OFF;
                            // Chording is allowed only when the flag count equals the cell number,
                            // e.g. a 2 with exactly two flagged neighbours; a zero count never
                            // chords.
                            if (flagCount == lowNibble(cellFlags[cursorPos[0] - mapOffsetX][cursorPos[1] - mapOffsetY]) && flagCount != 0) {
                                canChord = ON;
                            }

                            exploded = false;
                            isRevealing = ON;
                            byte revealedAny = OFF;

                            // Opens every neighbour that is not opened, flagged or marked; when
                            // canChord is OFF the loop visits cells but opens none.
                            for (int cx = cursorPos[0] - mapOffsetX - 1; cx <= cursorPos[0] - mapOffsetX + 1; ++cx) {
                                for (int cy = cursorPos[1] - mapOffsetY - 1; cy <= cursorPos[1] - mapOffsetY + 1; ++cy) {
                                    if (cx >= 0 && cx < cellFlags.length && cy >= 0 && cy < cellFlags[0].length) {
                                        byte neighbor = cellFlags[cx][cy];
                                        if (!hasFlag(neighbor, 128) && !hasFlag(neighbor, 32) && !hasFlag(neighbor, 64) && canChord == ON) {
                                            revealedAny = ON;
                                            // Zeroed per neighbour so one bad neighbour sets
                                            // exploded through the OR below regardless of the
                                            // order of cells.
                                            frameCount2 = 0;
                                            handleCell(cx + mapOffsetX, cy + mapOffsetY, false, 0);
                                            lastRevealX = cursorPos[0] - mapOffsetX;
                                            lastRevealY = cursorPos[1] - mapOffsetY;
                                            exploded |= frameCount2 >= animLimit;
                                            clearCell(cx, cy);
                                        }
                                    }
                                }
                            }

                            isRevealing = OFF;
                            // Effect 1 is played only for a chord that opened something without an
                            // explosion and only when vibrateOn is 1 and soundOn is 0.
                            if (revealedAny == ON && MenuScreen.vibrateOn == 1 && MenuScreen.soundOn == 0 && !exploded) {
                                soundPlayer.playEffect(1);
                            }

                            // In gameMode 0 an explosion shows text 163 for 3000 ms and shifts
                            // startTime by 20 seconds.
                            if (exploded) {
                                if (MenuScreen.vibrateOn == 1 && MenuScreen.soundOn == 0) {
                                    soundPlayer.playEffect(3);
                                }

                                if (gameMode == 0) {
                                    showMessage(Resources.getText(163), -1, 3000, font2, 50001);
                                    startTime += 20000L;
                                }
                            }

                            // Queued results from the reveals are sorted only when there are any.
                            if (eventQueue.size() > 0) {
                                sortResults();
                            }

                            // Returning here skips the debug keys and the crouch update for this
                            // frame.
                            cursorActive = ON;
                            return;
                        }

                        // '#' released: clear the latch and, when choiceIndex is ON, take the '#'
                        // character back out of inputQueue.
                        if (lastKey != 35 && cursorActive == ON) {
                            if (choiceIndex == ON) {
                                inputQueue.removeElement(new Character('#'));
                            }

                            cursorActive = OFF;
                            return;
                        }
                    }

                    // 512 is the GameCanvas GAME_A_PRESSED bit; it taps the cursor cell with true
                    // only when idle (animState 4), no help or end timer is active and it is the
                    // current player's turn.
                    if (actionFlags == 512 && animState == 4 && helpShown == OFF && actionState2 == OFF && endTimer == 0
                            && lastPressed == currentPlayer) {
                        // An active item (alarmState 1 or 2) turns the key into useItem instead of
                        // a tap.
                        if (alarmState == OFF && onCellTap(cursorPos[0], cursorPos[1], true) && autoStart == ON) {
                            ((AnimatedWidget) player).enabled = true;
                        } else if (alarmState >= ON) {
                            useItem();
                        }
                    } else if (actionFlags == 256 && (gameMode <= 1 && animState != 3 && animState != 1
                            || gameMode > 1 && animState == 4 && lastPressed == currentPlayer) && helpShown == OFF
                            && actionState2 == OFF && endTimer == 0) {
                        // Fire taps with false; when an item dialog is open instead, the blast
                        // below runs and consumes it.
                        if (alarmState == OFF && dialogShown == OFF && onCellTap(cursorPos[0], cursorPos[1], false) && autoStart == ON) {
                            ((AnimatedWidget) player).enabled = true;
                        } else if (alarmState >= ON) {
                            useItem();
                        } else if (dialogShown == ON) {
                            // blast: open every cell within distance 1 of the cursor
                            isRevealing = ON;
                            // Effect 3 plays at the start of every blast, under the same vibrate
                            // and sound settings as the chord.
                            if (MenuScreen.vibrateOn == 1 && MenuScreen.soundOn == 0) {
                                soundPlayer.playEffect(3);
                            }

                            // Uses up one unit of careerKeysA[2] per blast.
                            careerKeysA[2]--;
                            lastRevealX = cursorPos[0] - mapOffsetX;
                            lastRevealY = cursorPos[1] - mapOffsetY;
                            exploded = false;

                            // Bounds are checked against boardWidth and boardHeight here, unlike
                            // the chord loops which use the array lengths.
                            for (int cx = cursorPos[0] - mapOffsetX - 1; cx <= cursorPos[0] - mapOffsetX + 1; ++cx) {
                                for (int cy = cursorPos[1] - mapOffsetY - 1; cy <= cursorPos[1] - mapOffsetY + 1; ++cy) {
                                    // The isqrt of the squared map distance from the cursor must
                                    // be at most 1, which always keeps the centre and its four
                                    // direct neighbours.
                                    if (cx >= 0 && cx < boardWidth && cy >= 0 && cy < boardHeight && Resources.isqrt((cx + mapOffsetX - cursorPos[0])
                                            * (cx + mapOffsetX - cursorPos[0]) + (cy + mapOffsetY - cursorPos[1]) * (cy + mapOffsetY - cursorPos[1])) <= 1) {
                                        // Mine cells inside the blast are drawn with drawCellFill
                                        // instead of being opened through handleCell.
                                        if (hasFlag(cellFlags[cx][cy], 16)) {
                                            drawCellFill(cx + mapOffsetX, cy + mapOffsetY);
                                        } else {
                                            frameCount2 = 0;
                                            handleCell(cx + mapOffsetX, cy + mapOffsetY, false, 0);
                                            clearCell(cx, cy);
                                            // Unlike the chord, a blast explosion is counted only
                                            // in gameMode 0.
                                            exploded |= gameMode == 0 && frameCount2 >= animLimit;
                                        }
                                    }
                                }
                            }

                            if (exploded) {
                                showMessage(Resources.getText(163), -1, 3000, font2, 50001);
                                startTime += 20000L;
                            }

                            if (eventQueue.size() > 0) {
                                sortResults();
                            }

                            // Closing the blast clears the dialog and the item mode; a type-2 item
                            // also turns barState ON.
                            dialogShown = OFF;
                            if (alarmState == 1) {
                                alarmState = 0;
                            } else if (alarmState == 2) {
                                alarmState = 0;
                                barState = ON;
                            }

                            alarmState = OFF;
                        }
                    } else if ((bonusCount & 4) != 0) {
                        // With an item active, left moves the item selection down through 3, 2, 0,
                        // skipping 1, e.g. 2 goes to 1 and then straight to 0.
                        if (alarmState >= ON) {
                            if (menuIndex > 0) {
                                --menuIndex;
                                if (menuIndex == 1) {
                                    --menuIndex;
                                }

                                cursorMode = ON;
                                scrollOffset = 0;
                            }

                            resetInput();
                            bonusCount = 0;
                            lastKey = 0;
                        } else {
                            // While moving, the player animation runs unless animState is 4 or 2.
                            if (autoStart == ON) {
                                ((AnimatedWidget) player).enabled = animState != 4 && animState != 2;
                            }

                            // Held direction keys repeat only after moveDelay ms since keyTime, so
                            // a key held for 600 ms at 250 ms moves about two or three steps.
                            long now = System.currentTimeMillis();
                            // The cursor never goes left of the first map column of the board.
                            if (cursorPos[0] > mapOffsetX && now - keyTime >= moveDelay) {
                                --cursorPos[0];
                                keyTime = now;
                                // With autoStart the view shift moves diagonally by centerX and
                                // centerY; otherwise it scrolls horizontally by explosionOffset
                                // only when the map is wider than the screen and the cursor is
                                // clear of the margin.
                                if (autoStart == ON) {
                                    --boardMarginX;
                                    shakeX -= centerX;
                                    shakeY -= centerY;
                                } else if (screenWidth < explosionOffset * (mapWidth - 12) && cursorPos[0] >= margin + mapOffsetX && cursorPos[0] < boardWidth + mapOffsetX - margin - 1) {
                                    --boardMarginX;
                                    shakeX -= explosionOffset;
                                }
                            }
                        }
                    } else if ((bonusCount & 32) != 0) {
                        if (alarmState >= ON) {
                            if (menuIndex < 3) {
                                ++menuIndex;
                                if (menuIndex == 1) {
                                    ++menuIndex;
                                }

                                cursorMode = ON;
                                scrollOffset = 0;
                            }

                            resetInput();
                            bonusCount = 0;
                            lastKey = 0;
                        } else {
                            if (autoStart == ON) {
                                ((AnimatedWidget) player).enabled = animState != 4 && animState != 2;
                            }

                            long now = System.currentTimeMillis();
                            // Stops at the last board column, mapOffsetX + boardWidth - 1.
                            if (cursorPos[0] < mapOffsetX + boardWidth - 1 && now - keyTime >= moveDelay) {
                                ++cursorPos[0];
                                keyTime = now;
                                if (autoStart == ON) {
                                    shakeX += centerX;
                                    shakeY += centerY;
                                    ++boardMarginX;
                                } else if (screenWidth < explosionOffset * (mapWidth - 12) && cursorPos[0] >= margin + mapOffsetX + 1 && cursorPos[0] < boardWidth + mapOffsetX - margin) {
                                    ++boardMarginX;
                                    shakeX += explosionOffset;
                                }
                            }
                        }
                    } else if ((bonusCount & 2) != 0) {
                        // Up and down are ignored entirely while an item is active.
                        if (alarmState == OFF) {
                            if (autoStart == ON) {
                                ((AnimatedWidget) player).enabled = animState != 4 && animState != 2;
                            }

                            long now = System.currentTimeMillis();
                            // Vertical scrolling also needs backdrop, whose height is taken off
                            // the usable screen height.
                            if (cursorPos[1] > mapOffsetY && now - keyTime >= moveDelay) {
                                --cursorPos[1];
                                keyTime = now;
                                if (autoStart == ON) {
                                    shakeX += centerX;
                                    shakeY -= centerY;
                                    --bonusCol;
                                } else if (backdrop != null && screenHeight - backdrop.getHeight() < explosionOffset * (mapHeight - 12)
                                        && cursorPos[1] >= margin + mapOffsetY && cursorPos[1] < boardHeight + mapOffsetY - margin - 1) {
                                    shakeY -= explosionOffset;
                                    --bonusCol;
                                }
                            }
                        }
                    } else if ((bonusCount & 64) != 0) {
                        if (alarmState == OFF) {
                            if (autoStart == ON) {
                                ((AnimatedWidget) player).enabled = animState != 4 && animState != 2;
                            }

                            long now = System.currentTimeMillis();
                            if (cursorPos[1] < mapOffsetY + boardHeight - 1 && now - keyTime >= moveDelay) {
                                ++cursorPos[1];
                                keyTime = now;
                                if (autoStart == ON) {
                                    shakeX -= centerX;
                                    shakeY += centerY;
                                    ++bonusCol;
                                } else if (backdrop != null && screenHeight - backdrop.getHeight() < explosionOffset * (mapHeight - 12)
                                        && cursorPos[1] >= margin + mapOffsetY + 1 && cursorPos[1] < boardHeight + mapOffsetY - margin) {
                                    shakeY += explosionOffset;
                                    ++bonusCol;
                                }
                            }
                        }
                    } else if (lastKey == 48 && gameMode == 0 && helpShown == OFF && actionState2 == OFF && !hintShown) {
                        // Key '0' (48) in gameMode 0 toggles the bar: with help visible and the
                        // bar off it turns the bar on and drops any item; otherwise it shows help
                        // and hides the bar.
                        if (helpVisible != OFF && barState != ON) {
                            barState = ON;
                            alarmState = OFF;
                        } else {
                            helpVisible = ON;
                            barState = OFF;
                        }

                        resetInput();
                        bonusCount = 0;
                        lastKey = 0;
                    } else if (lastKey == 42 && gameMode == 0 && helpShown == OFF && actionState2 == OFF && !hintShown) {
                        // Key '*' (42) cycles item modes: an active item 1 or 2 is cancelled (2
                        // also turns the bar on), and with no item it picks mode 1 when help is
                        // visible or mode 2 when it is not.
                        if (alarmState == 1) {
                            alarmState = 0;
                        } else if (alarmState == 2) {
                            alarmState = 0;
                            barState = ON;
                        } else if (alarmState == 0 && helpVisible == ON) {
                            helpVisible = ON;
                            barState = OFF;
                            alarmState = 1;
                        } else if (alarmState == 0 && helpVisible == OFF) {
                            helpVisible = ON;
                            barState = OFF;
                            alarmState = 2;
                        }

                        menuIndex = 0;
                        dialogShown = OFF;
                        resetInput();
                        bonusCount = 0;
                        lastKey = 0;
                    } else if ((actionFlags & 1024) != 0 && fadeLevel == 0 && active == OFF) {
                        // 1024 is the GameCanvas GAME_B_PRESSED bit; it cancels an active item and
                        // closes an open dialog, each clearing input.
                        if (alarmState >= ON) {
                            menuIndex = 0;
                            if (alarmState == 1) {
                                alarmState = 0;
                            } else if (alarmState == 2) {
                                alarmState = 0;
                                barState = ON;
                            }

                            resetInput();
                            bonusCount = 0;
                            lastKey = 0;
                        }

                        if (dialogShown == ON) {
                            dialogShown = OFF;
                            resetInput();
                            bonusCount = 0;
                            lastKey = 0;
                        }
                    }

                    // debug keys
                    if (cheatMode) {
                        // Debug key '1' toggles markerMode.
                        if (lastKey == 49) {
                            markerMode = !markerMode;
                            lastKey = 0;
                            resetInput();
                        } else if (lastKey == 50) {
                            // Debug key '2' opens every cell that is neither a mine nor already
                            // open, giving it the opened tile and a number tile from its neighbour
                            // mine count.
                            for (int col = 0; col < boardWidth; ++col) {
                                for (int row = 0; row < boardHeight; ++row) {
                                    byte cell = cellFlags[col][row];
                                    if (!hasFlag(cell, 16) && !hasFlag(cell, 128)) {
                                        cellFlags[col][row] |= -128;
                                        // Opened cells use tile 8 past tileIds[tileIndex].
                                        layers[BASE_LAYER][col + mapOffsetX][row + mapOffsetY] = (byte) (8 + tileIds[tileIndex]);
                                        adjacentMines = 0;

                                        for (int nx = col - 1; nx <= col + 1; ++nx) {
                                            for (int ny = row - 1; ny <= row + 1; ++ny) {
                                                if (nx >= 0 && nx < cellFlags.length && ny >= 0 && ny < cellFlags[0].length
                                                        && hasFlag(cellFlags[nx][ny], 16)) {
                                                    ++adjacentMines;
                                                }
                                            }
                                        }

                                        if (adjacentMines > 0) {
                                            // Number tiles start at tileIds[tileIndex] for 1, so 3
                                            // neighbouring mines give tile offset 2; cells with
                                            // none keep their overlay.
                                            layers[OVERLAY_LAYER][col + mapOffsetX][row + mapOffsetY] = (byte) (adjacentMines - 1 + tileIds[tileIndex]);
                                        }

                                        ++cellsOpened;
                                    }
                                }
                            }

                            lastKey = 0;
                            resetInput();
                        } else if (lastKey == 51) {
                            // Debug key '3' returns every cell to the unopened state and takes
                            // each cleared open, flag or mark out of its counter.
                            for (int col = 0; col < boardWidth; ++col) {
                                for (int row = 0; row < boardHeight; ++row) {
                                    byte cell = cellFlags[col][row];
                                    // The neighbour number is dropped first; ~128, ~32 and ~64
                                    // then clear the open, flag and mark bits.
                                    byte cleared = withLowNibble(cell, 0);
                                    if (hasFlag(cleared, 128)) {
                                        --cellsOpened;
                                    }

                                    if (hasFlag(cleared, 32)) {
                                        --cellCounts[0];
                                    }

                                    if (hasFlag(cleared, 64) && gameMode > 1) {
                                        --cellCounts[1];
                                    }

                                    cellFlags[col][row] = (byte) (cleared & -129 & -33 & -65);
                                    // Overlay -1 removes the number tile and base tile 11 is the
                                    // unopened look.
                                    layers[OVERLAY_LAYER][col + mapOffsetX][row + mapOffsetY] = -1;
                                    layers[BASE_LAYER][col + mapOffsetX][row + mapOffsetY] = (byte) (11 + tileIds[tileIndex]);
                                }
                            }

                            lastKey = 0;
                            resetInput();
                        } else if (lastKey == 52) {
                            // Debug key '4' adds 1000 to careerScoreA and shows a 2000 ms message.
                            careerScoreA += 1000;
                            showMessage("Added 1000 moneys", -1, 2000, activeCache, 50001);
                            lastKey = 0;
                            resetInput();
                        } else if (lastKey == 54) {
                            label226:
                            for (int cx = 0; cx < boardWidth; ++cx) {
                                for (int cy = 0; cy < boardHeight; ++cy) {
                                    // Debug key '6' clears every second-player mark and draws the
                                    // fill of each unmarked mine, stopping early once the current
                                    // player's count exceeds mineCount.
                                    if (cellCounts[currentPlayer] > mineCount) {
                                        break label226;
                                    }

                                    byte cell = cellFlags[cx][cy];
                                    if (hasFlag(cell, 64)) {
                                        layers[BASE_LAYER][cx + mapOffsetX][cy + mapOffsetY] = (byte) (11 + tileIds[tileIndex]);
                                        layers[OVERLAY_LAYER][cx + mapOffsetX][cy + mapOffsetY] = -1;
                                        cellFlags[cx][cy] = (byte) (cellFlags[cx][cy] & -65);
                                    }

                                    if (hasFlag(cell, 16) && !hasFlag(cell, 32) && !hasFlag(cell, 64)) {
                                        drawCellFill(cx + mapOffsetX, cy + mapOffsetY);
                                    }
                                }
                            }

                            lastKey = 0;
                            resetInput();
                        }
                    }

                    // With autoStart, a stopped player animation outside the idle state and off a
                    // ladder switches crouchState ON.
                    if (autoStart == ON && !((AnimatedWidget) player).enabled && animState != 4 && ladderState == OFF) {
                        crouchState = ON;
                    }

                }
            }
        }
    }
}
