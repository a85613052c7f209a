/*
 * A turn-based grid game canvas: it maps key bits to command characters and filters them against a
 * queue of allowed commands, steps the player through a state machine held in mode, keeps a
 * pausable timer, and draws the cursor and player sprites. updateMenu turns key masks into one
 * command character and calls handleInput. updateGame moves the player along the cells queued in
 * enemies, plays the action animations and, in two-player modes, passes the turn. drawPlayer then
 * reads the same mode, facing2 and animFrame to place the sprites, and clearInputFlags resets the
 * shared static key state after a command is used.
 */
package SoldaLin;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AnimatedSprite;
import unnamed.AudioSettings;
import unnamed.GameMenu;
import unnamed.Messages;
import unnamed.ScrollableText;
import unnamed.BitmapFont;
import unnamed.AnimatedSprite2;

public class JAgamecanvas extends GameCanvas implements Runnable {

    /**
     * Full-screen size; drawHudSprite restores the clip to this rectangle after each clipped draw.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 260;
    public Thread gameThread;
    public JAgamecanvas$1 zoomThread;
    public static boolean paused = false;
    public static AudioSettings soundManager = null;
    public static final Random random = new Random();
    /**
     * Byte flags stand in for booleans across the class; flagOn is 1 and flagOff is 0.
     */
    public static byte flagOn = 1;
    public byte selectedIndex = -1;
    public static byte flagOff = 0;
    private static boolean paused4 = false;
    public int cursorIndex3 = -1;
    /**
     * Vertical unit for the HUD cursor; drawHudSprite draws the cursor three of these units above
     * the given y.
     */
    public int baseY2 = cellHeight2 - cellHeight3;
    public static byte defaultMode;
    public static byte settingVolume;
    public static byte inputMode;
    private static int[][] particles;
    private static int actionMask;
    private static int keyFlags2;
    private static int heldMask;
    /**
     * Also holds raw key codes: updateMenu reads 35, 42 and 48 from it as '#', '*' and the 'O'
     * command, so clearing it also clears a pending key.
     */
    public static int score;
    private static int keyState;
    private static String currentLevelName;
    private static String resourcePath;
    private static final int[] textIds;
    public static BitmapFont bigFont;
    public static BitmapFont font2;
    public int animFrame2 = 0;
    public byte playerIndex = 0;
    public byte[] moveState = new byte[2];
    public int[][] bounds = new int[2][2];
    public int[][] anchors = new int[2][2];
    public int[] lastCells = new int[2];
    private static int[] cachedIds;
    public byte hoverState = flagOff;
    private byte maxPage;
    private Vector[] pageLists;
    private Vector[] spriteLists;
    public Vector inputQueue;
    private byte pageIndex;
    public int menuSelection = -1;
    private byte blockedFlag = flagOff;
    /**
     * Per-command slot flags indexed by commandCode; they are written to the settings record when
     * a finished game's pages are released.
     */
    public byte[] slotStates = {1, 1, 0, 0};
    public byte modeFlag = 0;
    public Image backImage = null;
    public int elapsedSeconds;
    public int baseSeconds;
    public long elapsedTime;
    public long pauseMillis;
    /**
     * Timer state used by tickTimer: 1 is reset and waiting to start, 0 is running, 2 is paused.
     */
    public byte loopState = 1;
    public int counter;
    private static int cursorA;
    private static int cursorB;
    public int[] cursorPos = new int[2];
    private byte nextMode = flagOff;
    private static Image bonusIcon;
    private byte blockedFlag2 = flagOff;
    /**
     * Only a one-line comment is worth adding here: these two arrays are initialised but not read
     * by the methods below.
     */
    private int[] bonusTarget = {-1, -1};
    private int[] bonusVelocity = {0, 0};
    private static GameMenu menu;
    private static AnimatedSprite cursorSprite;
    private static ScrollableText dialog;
    private static String pendingMessage;
    public byte commandCode = -1;
    public int cellHeight = 19;
    public byte[][] tileFlags;
    public int originX;
    public int originY;
    public int timeLimit = 0;
    /**
     * Player state machine: 0 walks queued cells, 1 and 7 run the two cell actions, 2 and 4 are
     * follow-up and idle poses, 6 forces facing down, 8 reactivates the sprite.
     */
    private byte mode = 4;
    /**
     * One row per aux-sprite frame, used as x/y offsets from mainSprite; drawPlayer indexes it by
     * auxSprite.frame, so that frame must stay in 0..3.
     */
    public int[][] labelOffsets = {
        {6, 39}, {6, 39}, {7, 37}, {7, 37}
    };
    private static final int[][][][] cellData2;
    /**
     * Frame counts per moveState: column 2 ends mode 1, column 3 ends mode 7 and column 5 ends
     * mode 2.
     */
    private static final int[][] frameTimings;
    private static final int[] spriteWidths;
    private static final int[][] spriteOffsets;
    private static final int[] speedTable;
    private static final int[] fadeFlags;
    private static final int[] fadeFlags2;
    public byte flagged = flagOff;
    private static AnimatedSprite mainSprite;
    private static AnimatedSprite auxSprite;
    public byte actionPending = flagOff;
    public byte lastOrientation = flagOff;
    public int animFrame = 0;
    private byte facing2 = 1;
    private int idleTicks = 0;
    public int lastPlayerIndex = 0;
    /**
     * Queue of int[] cells the player walks through; idleTicks counts how many have been consumed,
     * so mode 0 ends once the two are equal.
     */
    public Vector enemies = new Vector();
    private byte bonusMode = 0;
    private static int[] cursorIndices;
    private static boolean[] blinkFlags;
    public int halfWidth = cellWidth2 / 2;
    public int cellStepY = cellHeight3 / 2;
    public boolean autoplay;
    public boolean forceMove = false;
    /**
     * Set when mode 7 has already scanned at its start, so the scan at the end of mode 7 is
     * skipped and runs once per action.
     */
    private byte stopFlag = flagOff;
    public boolean paused3 = false;
    public int cursorX2 = 0;
    public int cursorY = 0;
    public int cursorX3 = -1;
    public int cursorY2 = -1;
    public int moves = 0;
    public boolean chargeReady = false;
    /**
     * One-shot flag: when set, the next mode 2 or 4 entry clears it instead of raising
     * lastOrientation, which skips one turn handover.
     */
    private byte lockC = flagOff;

    /**
     * Runs only once the board and player sprite exist; with page 0 or an open dialog it goes
     * straight to handleInput, and on page 1 it filters the key against inputQueue first.
     */
    private void updateMenu() {
        if (tileFlags != null && mainSprite != null && blockedFlag2 != flagOn) {
            if (pendingMessage != null) {
                showPendingMessage();
            }
            if (pageIndex != 0 && dialog == null) {
                // Inside this branch dialog is null, so this returns for every page other than 1.
                if (pageIndex != 1 || dialog != null && blockedFlag != flagOn) {
                    return;
                }
                // Any terminal selection (-2, -3 or -4) first drops the page data and saves the
                // settings record, with the fields written back to back in a fixed order.
                if (menuSelection <= -2) {
                    backImage = null;
                    for (int i = 0; i < pageLists.length; i++) {
                        spriteLists[i] = null;
                        pageLists[i] = null;
                    }
                    spriteLists = null;
                    pageLists = null;
                    inputQueue = null;
                    slotStates[commandCode] = flagOff;
                    Messages.openStore("MS_Settings");
                    Messages.writeRecord(new StringBuffer().append("").append(defaultMode).append("").append(settingVolume)
                            .append("").append(menu.selection).append("").append(slotStates[0]).append("")
                            .append(slotStates[1]).append("").append(slotStates[2]).append("").append(slotStates[3])
                            .append("").append(inputMode).toString());
                    Messages.closeStore();
                    System.gc();
                }
                if (menuSelection == -2) {
                    modeFlag = flagOff;
                    return;
                }
                if (menuSelection == -3) {
                    modeFlag = flagOff;
                    resetBoard();
                    startGame(commandCode, false, (byte) 0, bonusMode);
                    return;
                }
                if (menuSelection == -4) {
                    releaseImages();
                    clearImages();
                    resetBoard();
                    startFadeReset();
                    if (bonusIcon != null) {
                        bonusIcon = null;
                    }
                    return;
                }
                // Keys are matched as character codes; 63 ('?') means no key was pressed
                int key = 63;
                int moved = 0;
                // While blocked, only 0x200 (confirm: go back to page 0 with every page available)
                // and 0x400 (cancel the block) are handled; other keys fall through with key left
                // at 63.
                if (blockedFlag == flagOn) {
                    if ((actionMask & 0x200) != 0) {
                        clearInputFlags();
                        blockedFlag = flagOff;
                        pageIndex = 0;
                        maxPage = (byte) (pageLists.length - 1);
                        slotStates[commandCode] = 0;
                        return;
                    }
                    if ((actionMask & 0x400) != 0) {
                        clearInputFlags();
                        blockedFlag = flagOff;
                        return;
                    }
                } else if ((actionMask & 4) != 0) {
                    key = 76;
                    moved = 1;
                } else if ((actionMask & 2) != 0) {
                    key = 85;
                    moved = 1;
                } else if ((actionMask & 0x40) != 0) {
                    key = 68;
                    moved = 1;
                } else if ((actionMask & 0x20) != 0) {
                    key = 82;
                    moved = 1;
                } else if (score == 35) {
                    key = 35;
                    moved = 1;
                } else if ((actionMask & 0x100) != 0) {
                    if (hoverState == flagOff) {
                        key = 70;
                        if (maxPage == 2) {
                            forceMove = true;
                        }
                    } else {
                        key = 48;
                    }
                } else if ((actionMask & 0x200) != 0) {
                    key = 83;
                } else {
                    // A 0x400 press with nothing on screen enters the blocked state instead of
                    // producing a command.
                    if ((actionMask & 0x400) != 0 && dialog == null && pendingMessage == null) {
                        clearInputFlags();
                        blockedFlag = flagOn;
                        return;
                    }
                    if (score == 42) {
                        key = 42;
                    } else if (score == 48) {
                        key = 79;
                    }
                }
                int found = -1;
                if (inputQueue != null) {
                    for (int i = 0; i < inputQueue.size(); i++) {
                        char charValue = ((Character) inputQueue.elementAt(i)).charValue();
                        // moved survives only if every queued command is a direction or '0'. For
                        // example a queue of U and F clears it, so arrows then need an exact match
                        // in the queue.
                        moved &= charValue != 'U' && charValue != 'D' && charValue != 'L' && charValue != 'R'
                                && charValue != '0' ? 0 : 1;
                    }
                    for (int i = 0; i < inputQueue.size(); i++) {
                        if (((Character) inputQueue.elementAt(i)).charValue() == key) {
                            found = i;
                            // A matched command is consumed from the queue, except '#', 'O' and
                            // '0', which stay reusable, and except in mode 7, where nothing is
                            // consumed.
                            if (key != 35 && key != 79 && key != 48 && mode != 7) {
                                inputQueue.removeElementAt(i);
                            }
                            break;
                        }
                    }
                }
                if (found != -1 || moved != 0) {
                    handleInput();
                    // Action-type commands are used once, so the key state is cleared here to stop
                    // the same press repeating on the next frame.
                    if (key != 63 && (key == 70 || key == 83 || key == 48)) {
                        clearInputFlags();
                        score = 0;
                        actionMask = 0;
                    }
                    return;
                }
                // A key that the queue does not allow shows the hint text for menuSelection and is
                // not handled.
                if (found == -1 && menuSelection != -1 && dialog == null && key != 63 && inputQueue != null
                        && inputQueue.size() > 0) {
                    showHint(Messages.text(menuSelection));
                    return;
                }
                // Any other rejected key is swallowed; only when nothing was pressed are the flags
                // cleared and handleInput called.
                if (key != 63) {
                    return;
                }
                clearInputFlags();
                score = 0;
                actionMask = 0;
            }
            handleInput();
        }
    }

    /**
     * Blocks run in a fixed order, so one call can finish a state and enter the next. For example,
     * mode 1 ending sets mode 2 with actionPending, and the mode 2 pending block below starts
     * animation 5 in the same tick.
     */
    private void updateGame() {
        if (dialog != null) {
            return;
        }
        updateMovement();
        if (mode == 6) {
            facing2 = 1;
            setAnimation(0, facing2);
        }
        // Path finished: the action is 1, or 7 when flagged is on; then turn toward cursorPos and
        // raise actionPending to start it.
        if (mode == 0 && enemies.size() == idleTicks) {
            if (flagged == flagOff) {
                mode = 1;
            } else {
                mode = 7;
            }
            // Face the target cell
            if (bounds[playerIndex][0] < cursorPos[0] && bounds[playerIndex][1] == cursorPos[1]) {
                facing2 = 0;
            } else if (bounds[playerIndex][0] == cursorPos[0] && bounds[playerIndex][1] > cursorPos[1]) {
                facing2 = 2;
            } else if (bounds[playerIndex][0] == cursorPos[0] && bounds[playerIndex][1] < cursorPos[1]) {
                facing2 = 1;
            } else if (bounds[playerIndex][0] > cursorPos[0] && bounds[playerIndex][1] == cursorPos[1]) {
                facing2 = 3;
            }
            updateView(cursorPos[0], cursorPos[1]);
            actionPending = flagOn;
        }
        if (mode == 0 && enemies.size() > idleTicks) {
            // New cells were queued: mark them all consumed, jump bounds to the last queued cell
            // and reset the anchor, then step toward it at this player's speed.
            if (nextMode == flagOn) {
                idleTicks = enemies.size();
                nextMode = flagOff;
                int[] anchor = anchors[playerIndex];
                anchors[playerIndex][1] = 0;
                anchor[0] = 0;
                bounds[playerIndex][0] = ((int[]) enemies.elementAt(enemies.size() - 1))[0];
                bounds[playerIndex][1] = ((int[]) enemies.elementAt(enemies.size() - 1))[1];
                lastCells = (int[]) enemies.elementAt(enemies.size() - 1);
            }
            facing2 = moveStep(bounds[playerIndex], anchors[playerIndex], facing2, (byte) 0,
                    speedTable[moveState[playerIndex]])[0];
            setAnimation(1, facing2);
        }
        if (actionPending == flagOn && mode == 1) {
            actionPending = flagOff;
            animFrame = 0;
            setAnimation(2, facing2);
        }
        if (actionPending == flagOn && mode == 7) {
            stopFlag = flagOff;
            actionPending = flagOff;
            animFrame = 0;
            setAnimation(3, facing2);
            // If the target tile has neither bit 32 nor bit 64, the scan runs at the start of the
            // action and stopFlag stops it running again when mode 7 ends.
            if (!hasFlag(tileFlags[cursorX2 - originX][cursorY - originY], 32)
                    && !hasFlag(tileFlags[cursorX2 - originX][cursorY - originY], 64)) {
                scanArea(0, 0, true, 2);
                stopFlag = flagOn;
            }
        }
        if (mode == 2) {
            animFrame++;
            if (animFrame >= frameTimings[moveState[playerIndex]][5]) {
                mode = 4;
                actionPending = flagOn;
                setAnimation(4, facing2);
                animFrame = 0;
            }
        }
        if (mode == 7) {
            animFrame++;
            if (animFrame >= frameTimings[moveState[playerIndex]][3]) {
                animFrame = 0;
                if (stopFlag == flagOff) {
                    scanArea(0, 0, true, 2);
                }
                mode = 4;
                actionPending = flagOn;
            }
        }
        if (mode == 1) {
            animFrame++;
            // For moveState 0 the player's cell moves to the cursor at frame 7, partway through
            // the animation; drawPlayer offsets the sprite by a route table during this mode.
            if (animFrame == 7 && moveState[playerIndex] == 0) {
                bounds[playerIndex][0] = (short) cursorX2;
                bounds[playerIndex][1] = (short) cursorY;
            }
            if (animFrame >= frameTimings[moveState[playerIndex]][2]) {
                animFrame = 0;
                chargeReady = false;
                moves = 0;
                cursorX3 = cursorX2 - originX;
                cursorY2 = cursorY - originY;
                // moves is reset just before scanArea, so the timeLimit check counts only what
                // this one scan adds.
                moves = 0;
                scanArea(0, 0, false, 2);
                if (moves >= timeLimit) {
                    if (GameMenu.soundMode == 1 && GameMenu.soundMuted == 0) {
                        soundManager.play(3);
                    }
                    chargeReady = true;
                    if (commandCode == 0) {
                        showBanner(Messages.text(163), -1, 3000, font2, 50001);
                        // elapsedTime is the timer's start reference, so moving it 20000 ms later
                        // takes 20 seconds off the value tickTimer reports.
                        elapsedTime += 20000L;
                    }
                }
                finishTurn();
                if (!paused3) {
                    mode = 2;
                }
                actionPending = flagOn;
            }
        }
        if (actionPending == flagOn && mode == 4) {
            actionPending = flagOff;
            if (lockC == flagOff) {
                lastOrientation = flagOn;
            } else {
                lockC = flagOff;
            }
            setAnimation(4, facing2);
        }
        if (actionPending == flagOn && mode == 2) {
            animFrame = 0;
            // The follow-up pose has only two facings: facing 2 becomes 0 and facing 3 becomes 1.
            if (facing2 == 2) {
                facing2 = 0;
            } else if (facing2 == 3) {
                facing2 = 1;
            }
            actionPending = flagOff;
            if (lockC == flagOff) {
                lastOrientation = flagOn;
            } else {
                lockC = flagOff;
            }
            setAnimation(5, facing2);
        }
        // Hand the turn over to the other player
        if (commandCode > 1 && lastOrientation == flagOn && mode == 4) {
            mode = 4;
            setAnimation(4, facing2);
            lastOrientation = flagOff;
            int textIndex = 0;
            if (playerIndex == 0) {
                playerIndex = 1;
                if (commandCode == 3) {
                    textIndex = 3;
                }
            } else {
                playerIndex = 0;
                if (commandCode == 3) {
                    textIndex = 1;
                }
            }
            String text = Messages.text(textIds[textIndex]);
            ((AnimatedSprite2) mainSprite).active = false;
            // For command 2 the first '#' in the text is replaced by the new player's number, so
            // switching to playerIndex 1 puts "2" there.
            showBanner(commandCode == 2
                    ? new StringBuffer().append(text.substring(0, text.indexOf(35))).append(playerIndex + 1)
                    .append(text.substring(text.indexOf(35) + 1)).toString() : text, 0, 2000, bigFont, 50001);
            // The sprite sheet "c<moveState+1>.png" is reloaded only when the active player
            // changed since the last load; lastPlayerIndex caches that.
            if (lastPlayerIndex != playerIndex) {
                Image image = Messages.loadImage(new StringBuffer().append(resourcePath).append("c")
                        .append(moveState[playerIndex] + 1).append(".png").toString());
                mainSprite.setImage(image, spriteWidths[moveState[playerIndex]], image.getHeight());
                mainSprite.setOffset(spriteOffsets[moveState[playerIndex]][0], spriteOffsets[moveState[playerIndex]][1]);
                mainSprite.direction = 2;
                mainSprite.setSequence(cellData2[moveState[playerIndex]][4][0]);
                lastPlayerIndex = playerIndex;
            }
        }
        // Mode 8 re-enables the sprite that the turn handover deactivated.
        if (actionPending == flagOn && mode == 8) {
            actionPending = flagOff;
            setAnimation(7, facing2);
            if (mainSprite != null) {
                ((AnimatedSprite2) mainSprite).active = true;
            }
        }
    }

    /**
     * action 0 starts the timer only from the reset state, action 1 resets it and returns 0, and
     * action 2 toggles pause, adding the paused span to elapsedTime on resume. A non-zero seconds
     * sets the base added to the count. Returns 0 while modeFlag is on, elapsedSeconds while
     * running, otherwise the last counter.
     */
    private int tickTimer(int action, int seconds) {
        if (modeFlag == flagOn) {
            return 0;
        }
        if (action == 0 && loopState == 1) {
            elapsedSeconds = 0;
            elapsedTime = System.currentTimeMillis();
            loopState = 0;
        } else {
            if (action == 1) {
                elapsedSeconds = 0;
                elapsedTime = System.currentTimeMillis();
                loopState = 1;
                return 0;
            }
            if (action == 2 && loopState != 2) {
                pauseMillis = System.currentTimeMillis();
                loopState = 2;
            } else if (action == 2 && loopState == 2) {
                elapsedTime += System.currentTimeMillis() - pauseMillis;
                loopState = 0;
            }
        }
        if (seconds != 0) {
            baseSeconds = seconds;
        }
        if (loopState != 2 && loopState != 1) {
            if (autoplay) {
                // The long difference is cast to int before dividing. For example, started 65500
                // ms ago with baseSeconds 10 gives 65 + 10 = 75. Without autoplay, elapsedSeconds
                // keeps its value from the last reset.
                elapsedSeconds = (int) (System.currentTimeMillis() - elapsedTime) / 1000 + baseSeconds;
                counter = elapsedSeconds;
            }
            return elapsedSeconds;
        }
        return counter;
    }

    /**
     * Draws the cursor sprite in halves: variant 2 clips to the top half and returns without
     * animating; other variants clip to the bottom half plus one pixel and then advance the
     * animation.
     */
    private void drawHudSprite(Graphics graphics, int x, int y, byte variant) {
        if (blockedFlag == flagOn) {
            return;
        }
        cursorSprite.placeAt(x, y - baseY2 * 3);
        if (variant == 2) {
            graphics.setClip(x, y - baseY2 * 3, cursorSprite.width, cursorSprite.height >> 1);
        } else {
            graphics.setClip(x, y - baseY2 * 3 + (cursorSprite.height >> 1), cursorSprite.width, (cursorSprite.height >> 1) + 1);
        }
        cursorSprite.draw(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (variant == 2) {
            return;
        }
        // blinkFlags toggles on every call and the frame advances only on calls where it was
        // false, so the cursor animates at half the draw rate.
        if (blinkFlags[cursorA]) {
            blinkFlags[cursorA] = !blinkFlags[cursorA];
            return;
        }
        blinkFlags[cursorA] = !blinkFlags[cursorA];
        // Stops on the last frame unless the fadeFlags entry for this cursor is 1.
        if ((cursorSprite.frame == cursorSprite.frameCount() - 1 && fadeFlags[cursorIndices[cursorA]] == 1)
            || cursorSprite.frame < cursorSprite.frameCount() - 1) {
            cursorSprite.advance();
        }
    }

    /**
     * Positions mainSprite at the cell plus a half-cell offset, then adds per-mode extras: route
     * offsets while moveState 0 acts, and an aux sprite drawn behind or in front. Returns facing2,
     * or 0 when there is no sprite.
     */
    private byte drawPlayer(Graphics graphics, int x, int y) {
        if (mainSprite == null) {
            return 0;
        }
        mainSprite.moveTo(x + halfWidth, y + cellStepY);
        if (mode == 1 && moveState[playerIndex] == 0) {
            // Route row index is animFrame-1 clamped to the table, so frame 0 uses row 0 and
            // frames past the end hold the last row.
            int i = animFrame - 1;
            if (i >= routes[0].length) {
                i = routes[0].length - 1;
            }
            if (i < 0) {
                i = 0;
            }
            // routes[0] serves facings 0 and 1 and routes[1] serves 2 and 3; the x offset is
            // mirrored for facings 1 and 3.
            if (facing2 == 1) {
                mainSprite.placeAt(mainSprite.posX - routes[0][i][0], mainSprite.posY + routes[0][i][1]);
            } else if (facing2 == 0) {
                mainSprite.placeAt(mainSprite.posX + routes[0][i][0], mainSprite.posY + routes[0][i][1]);
            } else if (facing2 == 2) {
                mainSprite.placeAt(mainSprite.posX + routes[1][i][0], mainSprite.posY + routes[1][i][1]);
            } else if (facing2 == 3) {
                mainSprite.placeAt(mainSprite.posX - routes[1][i][0], mainSprite.posY + routes[1][i][1]);
            }
        } else if (mode == 1 && moveState[playerIndex] == 1) {
            // For moveState 1 the aux sprite is drawn before mainSprite, so it appears behind it.
            // On frames 2–3 in facings 0/1 it shifts 3 px.
            if ((auxSprite.frame == 2 || auxSprite.frame == 3) && (facing2 == 0 || facing2 == 1)) {
                auxSprite.setOffset(3, 0);
            } else {
                auxSprite.setOffset(0, 0);
            }
            if (facing2 == 1) {
                auxSprite.direction = 2;
                auxSprite.moveTo(mainSprite.posX + 5, mainSprite.posY + 42);
            } else if (facing2 == 0) {
                auxSprite.direction = 0;
                auxSprite.moveTo(mainSprite.posX + spriteWidths[1] - 5, mainSprite.posY + 42);
            } else if (facing2 == 2) {
                auxSprite.direction = 0;
                auxSprite.moveTo(mainSprite.posX + spriteWidths[1] - labelOffsets[auxSprite.frame][0], mainSprite.posY + labelOffsets[auxSprite.frame][1]);
            } else if (facing2 == 3) {
                auxSprite.direction = 2;
                auxSprite.moveTo(mainSprite.posX + labelOffsets[auxSprite.frame][0], mainSprite.posY + labelOffsets[auxSprite.frame][1]);
            }
            auxSprite.draw(graphics);
            auxSprite.advance();
        }
        mainSprite.draw(graphics);
        // In mode 8 the aux sprite is drawn after mainSprite, on top, and starts animating only
        // once the main frame reaches 5.
        if (mode == 8 && moveState[playerIndex] == 0) {
            if (facing2 == 0 || facing2 == 2) {
                auxSprite.direction = 0;
                auxSprite.placeAt(mainSprite.posX + 22, mainSprite.posY - 8);
            } else if (facing2 == 3 || facing2 == 1) {
                auxSprite.direction = 2;
                auxSprite.placeAt(mainSprite.posX - 6, mainSprite.posY - 8);
            }
            auxSprite.draw(graphics);
            if (mainSprite.frame >= 5) {
                auxSprite.advance();
            }
        }
        // Same hold-on-last-frame rule as the cursor, using fadeFlags2 and cursorB.
        if ((mainSprite.frame == mainSprite.frameCount() - 1 && fadeFlags2[cursorIndices[cursorB]] == 1)
            || mainSprite.frame < mainSprite.frameCount() - 1) {
            mainSprite.advance();
        }
        return facing2;
    }

    /**
     * Clears every key mask and score together, since updateMenu reads key codes from both; called
     * after a command is used so it does not fire again.
     */
    public static void clearInputFlags() {
        actionMask = 0;
        heldMask = 0;
        keyFlags2 = 0;
        keyState = 0;
        score = 0;
    }

    /**
     * Delegates straight to GameCanvas painting.
     */
    private void paintBase(Graphics graphics) {
        super.paint(graphics);
    }
}
