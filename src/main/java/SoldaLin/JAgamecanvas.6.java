/*
 * Drives the play field of a grid game on a MIDP GameCanvas. handleInput turns the shared static
 * key values (keyState, actionMask, score) into cursor steps, cell actions and area reveals.
 * updateDetector keeps the cursor sprites' frame sequences in step with an index and a frame
 * number. Tiles live in tileFlags as byte bit flags, indexed by the cursor position minus
 * originX/originY. Cursor steps also shift the shakeX/shakeY offsets and the activeCount/camY
 * counters. A second player index can be moved by board.chooseMove instead of by keys, and most
 * state is kept in byte flags compared against flagOn and flagOff.
 */
package SoldaLin;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AnimatedSprite;
import unnamed.DataStore;
import unnamed.AudioSettings;
import unnamed.GameMenu;
import unnamed.Messages;
import unnamed.BitmapFont;
import unnamed.AnimatedSprite2;

public class JAgamecanvas extends GameCanvas implements Runnable {
    /**
     * Screen size in pixels used by the scroll checks in handleInput: a column step scrolls only
     * when the map is wider than screenWidth, and a row step only when it is taller than
     * screenHeight minus the HUD image height.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 260;
    public Thread gameThread;
    private byte stateFlag = flagOff;
    public static AudioSettings soundManager = null;
    public static final Random random = new Random();
    /**
     * Byte values used as true and false by nearly every flag field; they are static but not
     * final, so instance fields initialised from them take whatever value they hold when the
     * object is built.
     */
    public static byte flagOn = 1;
    public static byte flagOff = 0;
    public static boolean running = true;
    public int cursorIndex3 = -1;
    public int baseY2 = cellHeight2 - cellHeight3;
    public static byte defaultMode;
    private byte fadeState = 0;
    private Vector itemList = new Vector();
    private static int actionMask;
    public static int score;
    private static int keyState;
    public long lastKeyTime = -1L;
    /**
     * Minimum milliseconds between two cursor steps; because lastKeyTime starts at -1, the first
     * step is never held back.
     */
    private int moveDelay = 250;
    private static String currentLevelName;
    private static String resourcePath;
    public static BitmapFont font2;
    public byte animating = flagOff;
    public int animFrame2 = 0;
    public byte playerIndex = 0;
    /**
     * Indexed by playerIndex; a value of 1 for the current player makes updateDetector drive the
     * second sprite.
     */
    public byte[] moveState = new byte[2];
    public byte inputX = flagOff;
    /**
     * 0 when no hover mode is active, otherwise 1 or 2; the score 42 branch of handleInput picks
     * which, and leaving mode 2 sets doneFlag.
     */
    public byte hoverState = flagOff;
    public Vector inputQueue;
    public byte modeFlag = 0;
    public byte actionPressed = flagOff;
    public byte aimY = flagOff;
    public long elapsedTime;
    public byte loopState = 1;
    public int counter;
    private static int cursorB;
    /**
     * Cursor in absolute cell coordinates; subtract originX and originY to index tileFlags.
     */
    public int[] cursorPos = new int[2];
    /**
     * Makes the first handleInput call after this is cleared only discard pending input.
     */
    private byte inputPrimed = flagOff;
    /**
     * Set once a chosen move for the second player succeeds with autoAdvance on, so
     * board.chooseMove is not asked again until a key-driven call resets it.
     */
    private byte startedFlag = flagOff;
    private byte nextMode = flagOff;
    private DataStore board;
    private byte blockedFlag2 = flagOff;
    public byte commandCode = -1;
    public int cellWidth = 28;
    /**
     * Per-tile bit flags indexed [x - originX][y - originY]; handleInput tests bits 128, 64, 32
     * and 16 and compares the low nibble with a neighbour count.
     */
    public byte[][] tileFlags;
    public int mapWidth;
    public int height;
    public int boardWidth;
    public int originX;
    public int boardHeight;
    public int originY;
    public int mineCount = 0;
    public int timeLimit = 0;
    private byte mode = 4;
    /**
     * Frame sequences indexed first by table (difficulty or layerIndex1), then by cursor index,
     * then by frame >> 1.
     */
    private static final int[][][][] cellData2;
    private static AnimatedSprite mainSprite;
    private static AnimatedSprite auxSprite;
    public byte lastOrientation = flagOff;
    private byte facing2 = 1;
    private int hintTicks = 0;
    public static byte endFlag;
    public int lastPlayerIndex = 0;
    private byte[] itemCounts;
    private byte muted = flagOff;
    public byte difficulty = 0;
    private byte layerIndex1 = 0;
    private byte autoAdvance = flagOn;
    /**
     * Together with historyY, remembers for each cursorB slot the last index and frame passed to
     * updateDetector.
     */
    private static int[] cursorIndices;
    private static int[] historyY;
    public int activeCount;

    public int camY;

    public int shakeX = 0;
    public int shakeY = 0;
    /**
     * Per-step offsets when autoAdvance is on: every cursor step moves shakeX by halfWidth and
     * shakeY by cellStepY, so one step changes both axes.
     */
    public int halfWidth = cellWidth2 / 2;

    public int cellStepY = cellHeight3 / 2;
    public boolean autoplay;
    /**
     * Keeps a held score of 35 from repeating the area reveal; it is released once score changes.
     */
    private byte detectLatch = flagOff;
    private boolean finished;
    public boolean paused3 = false;
    /**
     * Two counts that are summed and subtracted from mineCount to give the value passed to
     * board.chooseMove.
     */
    public int[] flagCounts = {0, 0};
public int cursorX3 = -1;
public int cursorY2 = -1;
public int moves = 0;
    public boolean chargeReady = false;
    private byte orientationLock = flagOff;
    public Image hudImage;
    private byte doneFlag = flagOff;
    /**
     * Stepped by the horizontal keys while hovering; the steps skip 1, so the value is only ever
     * 0, 2 or 3.
     */
    private byte cursorPhase2 = 0;
    /**
     * Used as the cell size in pixels by the scroll checks when autoAdvance is off.
     */
    public short explosionSize = 20;
    /**
     * Number of cells kept between the cursor and the board edge before the non-auto view scrolls.
     */
    public byte margin2 = 3;

/**
 * Returns early when nothing has changed, so the frame sequences restart only on a new index or
 * frame. Frames 0 and 1 share sequence row 0 and frames 2 and 3 share row 1 (frame >> 1), while
 * odd frames get transform 2; for example, frame 3 picks row 1 with transform 2.
 */
private void updateDetector(int index, int frame) {
  if (mainSprite == null || frame > 3) return;

  // avoid spamming: only update when changed
  if (cursorIndices[cursorB] == index && historyY[cursorB] == frame) return;
  cursorIndices[cursorB] = index;
  historyY[cursorB] = frame;
  // The table is difficulty for player 0 and layerIndex1 for any other player.
  mainSprite.setFrameSequence(
          cellData2[(playerIndex == 0) ? difficulty : layerIndex1][cursorIndices[cursorB]][frame >> 1]);

      // Frame: left/right
      mainSprite.transform = (frame == 1 || frame == 3) ? 2 : 0;

  if (moveState[playerIndex] == 1) {
    // The second sprite is loaded once, on first need, from resourcePath; each of its frames is a
    // quarter of the image width.
    if (auxSprite == null) {
      Image image =
              Messages.loadImage(
                      new StringBuffer().append(resourcePath).append("metaldetector.png").toString());
      auxSprite = new AnimatedSprite(image, image.getWidth() / 4, image.getHeight());
    }
  // facing2 of 0 or 1 uses frames 0 and 1, and any other value uses frames 2 and 3, each shown
  // twice.
  auxSprite.setFrameSequence(facing2 == 0 || facing2 == 1
    ? new int[]{0, 0, 1, 1}
    : new int[]{2, 2, 3, 3});
  }
}

    /**
     * Handles one round of input from static key fields set elsewhere; the branches are tried in a
     * fixed order, so at most one action runs per call.
     */
    private void handleInput() {
        // Set before the guards, so it is true even when the call returns early.
        finished = true;
        // The casts to AnimatedSprite2 below depend on this guard: with autoAdvance on, mainSprite
        // is never null past this point.
        if (tileFlags == null || (mainSprite == null && autoAdvance == flagOn) || blockedFlag2 == flagOn || isFading()) {
            return;
        }
        if (inputPrimed == flagOff) {
            inputPrimed = flagOn;
            clearInputFlags();
            return;
        }
        // In mode 0 with autoAdvance on, only keyState 256 is acted on; it sets nextMode and
        // zeroes the key values so the next call does not see the press again.
        if (mode == 0 && autoAdvance == flagOn) {
            if (keyState == 256) {
                nextMode = flagOn;
                clearInputFlags();
                actionMask = 0;
                keyState = 0;
            }
            return;
        }
        nextMode = defaultMode;
        // Player 1 under commandCode 3 never reads movement keys. board.chooseMove gets the
        // remaining count (mineCount minus both flagCounts, e.g. 10 - (2 + 1) = 7), and its
        // board-relative moveX/moveY are shifted by the origin into cursor coordinates.
        if (commandCode == 3 && playerIndex == 1) {
            if (actionPressed != flagOn && aimY != flagOn) {
                if (mode == 0 && keyState == 256) {
                    nextMode = flagOn;
                    clearInputFlags();
                    actionMask = 0;
                    keyState = 0;
                }
                if (startedFlag == flagOff) {
                    boolean canPlace = board.chooseMove(mineCount - (flagCounts[0] + flagCounts[1]));
                    boolean placed = handleCellAction(board.moveX + originX, board.moveY + originY, canPlace);
                    cursorPos[0] = board.moveX + originX;
                    cursorPos[1] = board.moveY + originY;
                    if (placed && autoAdvance == flagOn) {
                        ((AnimatedSprite2) mainSprite).active = true;
                        startedFlag = flagOn;
                    }
                }
            }
            return;
        }
        // Any call that reaches this line clears startedFlag, so the next chosen-move turn asks
        // chooseMove again.
        startedFlag = flagOff;
        // A nonzero key with no hint ticks switches autoplay on once and resets loopState to 1.
        if (keyState != 0 && hintTicks == 0 && !autoplay) {
            loopState = 1;
            autoplay = true;
        }
        tickTimer(0, 0);
        // The tile test reduces to: the cursor tile lacks flag 128, or its low nibble is nonzero.
        if (hoverState == flagOff && commandCode <= 1 && (!hasFlag(tileFlags[cursorPos[0] - originX][cursorPos[1] - originY], 128) || hasFlag(tileFlags[cursorPos[0] - originX][cursorPos[1] - originY], 128) && lowNibble(tileFlags[cursorPos[0] - originX][cursorPos[1] - originY]) > 0)) {
            if (score == 35 && detectLatch == flagOff) {
                int count = 0;
                // Counts tiles with flag 32 in the 3x3 block around the cursor, including the
                // cursor tile and skipping cells outside the array.
                for (int x = cursorPos[0] - originX - 1; x <= cursorPos[0] - originX + 1; x++) {
                    for (int y = cursorPos[1] - originY - 1; y <= cursorPos[1] - originY + 1; y++) {
                        if (x >= 0 && x < tileFlags.length && y >= 0 && y < tileFlags[0].length && hasFlag(tileFlags[x][y], 32)) {
                            ++count;
                        }
                    }
                }
                byte matched = flagOff;
                // The reveal is allowed only when the count is nonzero and equals the cursor
                // tile's low nibble. For example, a nibble of 2 with two flagged tiles matches;
                // with only one it does not, and the loop below then reveals nothing.
                if (count == lowNibble(tileFlags[cursorPos[0] - originX][cursorPos[1] - originY]) && count != 0) {
                    matched = flagOn;
                }
                chargeReady = false;
                stateFlag = flagOn;
                byte revealed = flagOff;
                for (int x = cursorPos[0] - originX - 1; x <= cursorPos[0] - originX + 1; x++) {
                    for (int y = cursorPos[1] - originY - 1; y <= cursorPos[1] - originY + 1; y++) {
                        byte tile;
                        // tile is assigned inside the condition; short-circuiting ensures the
                        // bounds are checked first and that the later flag tests read the assigned
                        // value.
                        if (x < 0 || x >= tileFlags.length || y < 0 || y >= tileFlags[0].length || hasFlag(tile = tileFlags[x][y], 128) || hasFlag(tile, 32) || hasFlag(tile, 64) || matched != flagOn) continue;
                        revealed = flagOn;
                        // moves is zeroed before each applyMove, so the timeLimit test measures
                        // this single tile.
                        moves = 0;
                        applyMove(x + originX, y + originY, false, 0);
                        cursorX3 = cursorPos[0] - originX;
                        cursorY2 = cursorPos[1] - originY;

                        // chargeReady stays true once any tile reaches timeLimit.
                        chargeReady |= moves >= timeLimit;
                        revealTile(x, y);
                    }
                }
                stateFlag = flagOff;
                // Sounds play only when vibrateOn is 1 and soundOn is 0; sound 1 is skipped when
                // sound 3 plays instead.
                if (revealed == flagOn && GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0 && !chargeReady) {
                    soundManager.play(1);
                }
                if (chargeReady) {
                    if (GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0) {
                        soundManager.play(3);
                    }
                    if (commandCode == 0) {
                        showText(Messages.getText(163), -1, 3000, font2, 50001);
                        elapsedTime += 20000L;
                    }
                }
                if (itemList.size() > 0) {
                    sortItems();
                }
                detectLatch = flagOn;
                return;
            }
            // Runs once after score leaves 35 to undo the latch. With modeFlag on, it removes a
            // '#' from inputQueue; Vector.removeElement matches by equals, so any equal Character
            // is found.
            if (score != 35 && detectLatch == flagOn) {
                if (modeFlag == flagOn) {
                    inputQueue.removeElement(new Character('#'));
                }
                detectLatch = flagOff;
                return;
            }
        }
        // keyState 512 acts only in mode 4, when no action or aim is pending, no hint is showing
        // and it is still this player's turn; handleCellAction is then passed true.
        if (keyState == 512 && mode == 4 && actionPressed == flagOff && aimY == flagOff && hintTicks == 0 && lastPlayerIndex == playerIndex) {
            // handleCellAction runs whenever hoverState is off; only the sprite activation depends
            // on its result and on autoAdvance.
            if (hoverState == flagOff && handleCellAction(cursorPos[0], cursorPos[1], true) && autoAdvance == flagOn) {
                ((AnimatedSprite2) mainSprite).active = true;
            } else if (hoverState >= flagOn) {
                applyAction();
            }
        } else if (keyState == 256 && (commandCode <= 1 && mode != 3 && mode != 1 || commandCode > 1 && mode == 4 && lastPlayerIndex == playerIndex) && actionPressed == flagOff && aimY == flagOff && hintTicks == 0) {
            if (hoverState == flagOff && muted == flagOff && handleCellAction(cursorPos[0], cursorPos[1], false) && autoAdvance == flagOn) {
                ((AnimatedSprite2) mainSprite).active = true;
            } else if (hoverState >= flagOn) {
                applyAction();
            } else if (muted == flagOn) {
                stateFlag = flagOn;
                if (GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0) {
                    soundManager.play(3);
                }
                int count = 0;
                itemCounts[2] = (byte)(itemCounts[2] - 1);
                cursorX3 = cursorPos[0] - originX;
                cursorY2 = cursorPos[1] - originY;
                chargeReady = false;
                for (int x = cursorPos[0] - originX - 1; x <= cursorPos[0] - originX + 1; x++) {
                    for (int y = cursorPos[1] - originY - 1; y <= cursorPos[1] - originY + 1; y++) {
                        // Bounds here use boardWidth/boardHeight rather than the array lengths.
                        // The distance uses absolute coordinates, which differ from the cursor by
                        // the same amounts as the board-relative ones.
                        if (x < 0 || x >= boardWidth || y < 0 || y >= boardHeight || Messages.sqrt((x + originX - cursorPos[0]) * (x + originX - cursorPos[0]) + (y + originY - cursorPos[1]) * (y + originY - cursorPos[1])) > 1) continue;
                        // Tiles with flag 16 go to markTile instead of being revealed.
                        if (hasFlag(tileFlags[x][y], 16)) {
                            this.markTile(x + originX, y + originY);
                            continue;
                        }
                        moves = 0;
                        applyMove(x + originX, y + originY, false, 0);
                        this.revealTile(x, y);

                        // Unlike the score 35 reveal, only commandCode 0 can set chargeReady here.
                        chargeReady |= commandCode == 0 && moves >= timeLimit;
                    }
                }
                if (chargeReady) {
                    showText(Messages.getText(163), -1, 3000, font2, 50001);
                    elapsedTime += 20000L;
                }
                if (itemList.size() > 0) {
                    sortItems();
                }
                muted = flagOff;
                // Leaving hover state 2 sets doneFlag; hoverState ends off in every case.
                if (hoverState == 1) {
                    hoverState = 0;
                } else if (hoverState == 2) {
                    hoverState = 0;
                    doneFlag = flagOn;
                }
                hoverState = flagOff;
            }
        } else if ((actionMask & 4) != 0) {
            if (hoverState < flagOn) {
                if (autoAdvance == flagOn) {
                    ((AnimatedSprite2) mainSprite).active = mode != 4 && mode != 2;
                }
                long currentTimeMillis = System.currentTimeMillis();
                if (cursorPos[0] > originX && currentTimeMillis - lastKeyTime >= moveDelay) {
                    cursorPos[0] = cursorPos[0] - 1;
                    lastKeyTime = currentTimeMillis;
                    if (autoAdvance == flagOn) {
                        // With autoAdvance on, one column step moves both offsets by half a cell
                        // and changes activeCount with it.
                        shakeX -= halfWidth;
                        shakeY -= cellStepY;
                        --activeCount;
                    } else if (screenWidth < explosionSize * (mapWidth - 12) && cursorPos[0] >= margin2 + originX && cursorPos[0] < boardWidth + originX - margin2 - 1) {
                        --activeCount;
                        shakeX -= explosionSize;
                    }
                }
            } else {
                // While hovering, the horizontal keys step cursorPhase2 instead: 3 to 2 to 0 here,
                // and 0 to 2 to 3 below. Each step restarts the animation and consumes the press.
                if (cursorPhase2 > 0) {
                    cursorPhase2 = (byte)(cursorPhase2 - 1);
                    if (cursorPhase2 == 1) {
                        cursorPhase2 = (byte)(cursorPhase2 - 1);
                    }
                    animating = flagOn;
                    animFrame2 = 0;
                }
                clearInputFlags();
                actionMask = 0;
                score = 0;
            }
        } else if ((actionMask & 32) != 0) {
            if (hoverState < flagOn) {
                if (autoAdvance == flagOn) {
                    ((AnimatedSprite2) mainSprite).active = mode != 4 && mode != 2;
                }
                long currentTimeMillis = System.currentTimeMillis();
                if (cursorPos[0] < originX + boardWidth - 1 && currentTimeMillis - lastKeyTime >= moveDelay) {
                    cursorPos[0] = cursorPos[0] + 1;
                    lastKeyTime = currentTimeMillis;
                    if (autoAdvance == flagOn) {
                        shakeX += halfWidth;
                        shakeY += cellStepY;
                        ++activeCount;
                    } else if (screenWidth < explosionSize * (mapWidth - 12) && cursorPos[0] >= margin2 + originX + 1 && cursorPos[0] < boardWidth + originX - margin2) {
                        ++activeCount;
                        shakeX += explosionSize;
                    }
                }
            } else {
                if (cursorPhase2 < 3) {
                    cursorPhase2 = (byte)(cursorPhase2 + 1);
                    if (cursorPhase2 == 1) {
                        cursorPhase2 = (byte)(cursorPhase2 + 1);
                    }
                    animating = flagOn;
                    animFrame2 = 0;
                }
                clearInputFlags();
                actionMask = 0;
                score = 0;
            }
        } else if ((actionMask & 2) != 0) {
            if (hoverState == flagOff) {
                if (autoAdvance == flagOn) {
                    ((AnimatedSprite2) mainSprite).active = mode != 4 && mode != 2;
                }
                long currentTimeMillis = System.currentTimeMillis();
                if (cursorPos[1] > originY && currentTimeMillis - lastKeyTime >= moveDelay) {
                    cursorPos[1] = cursorPos[1] - 1;
                    lastKeyTime = currentTimeMillis;
                    if (autoAdvance == flagOn) {
                        shakeX += halfWidth;
                        shakeY -= cellStepY;
                        --camY;
                    } else if (hudImage != null && screenHeight - hudImage.getHeight() < explosionSize * height && cursorPos[1] >= margin2 + originY && cursorPos[1] < boardHeight + originY - margin2 - 1) {
                        shakeY -= explosionSize;
                        --camY;
                    }
                }
            }
        } else if ((actionMask & 64) != 0) {
            if (hoverState == flagOff) {
                if (autoAdvance == flagOn) {
                    ((AnimatedSprite2) mainSprite).active = mode != 4 && mode != 2;
                }
                long currentTimeMillis = System.currentTimeMillis();
                if (cursorPos[1] < originY + boardHeight - 1 && currentTimeMillis - lastKeyTime >= moveDelay) {
                    cursorPos[1] = cursorPos[1] + 1;
                    lastKeyTime = currentTimeMillis;
                    if (autoAdvance == flagOn) {
                        shakeX -= halfWidth;
                        shakeY += cellStepY;
                        ++camY;
                    } else if (hudImage != null && screenHeight - hudImage.getHeight() < explosionSize * height && cursorPos[1] >= margin2 + originY + 1 && cursorPos[1] < boardHeight + originY - margin2) {
                        shakeY += explosionSize;
                        ++camY;
                    }
                }
            }
        } else if (score == 48 && commandCode == 0 && actionPressed == flagOff && aimY == flagOff && !paused3) {
            if (inputX != flagOff && doneFlag != flagOn) {
                doneFlag = flagOn;
                hoverState = flagOff;
            } else {
                inputX = flagOn;
                doneFlag = flagOff;
            }
            clearInputFlags();
            actionMask = 0;
            score = 0;
        } else if (score == 42 && commandCode == 0 && actionPressed == flagOff && aimY == flagOff && !paused3) {
            if (hoverState == 1) {
                hoverState = 0;
            } else if (hoverState == 2) {
                hoverState = 0;
                doneFlag = flagOn;
            } else if (hoverState == 0 && inputX == flagOn) {
                inputX = flagOn;
                doneFlag = flagOff;
                hoverState = 1;
            } else if (hoverState == 0 && inputX == flagOff) {
                inputX = flagOn;
                doneFlag = flagOff;
                hoverState = 2;
            }
            cursorPhase2 = 0;
            muted = flagOff;
            clearInputFlags();
            actionMask = 0;
            score = 0;
        } else if ((keyState & 1024) != 0 && fadeState == 0 && endFlag == flagOff) {
            if (hoverState >= flagOn) {
                cursorPhase2 = 0;
                if (hoverState == 1) {
                    hoverState = 0;
                } else if (hoverState == 2) {
                    hoverState = 0;
                    doneFlag = flagOn;
                }
                clearInputFlags();
                actionMask = 0;
                score = 0;
            }
            if (muted == flagOn) {
                muted = flagOff;
                clearInputFlags();
                actionMask = 0;
                score = 0;
            }
        }
        // After any branch, an inactive sprite outside mode 4 sets lastOrientation, unless
        // orientationLock is on.
        if (autoAdvance == flagOn && !((AnimatedSprite2)mainSprite).active && mode != 4 && orientationLock == flagOff) {
            lastOrientation = flagOn;
        }
    }
}
