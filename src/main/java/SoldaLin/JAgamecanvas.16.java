/*
 * Runs a board game screen: it drives an actor across a grid of cells using 16.16 fixed-point
 * offsets, plays a timed end-of-round sequence, and draws a text line with one enlarged letter and
 * a loading bar. updateFrame is called once per frame and advances one of two frame-counted
 * sequences, which both use hintTicks and pick messages from commandCode and playerIndex.
 * moveActor takes the cell and offset arrays and changes them in place. It reads waypoints from
 * enemies in order and returns the new direction and speed for the caller to keep. Sprites, fonts
 * and resourcePath are static, so every instance shares them. Each start method replaces
 * animThread, so only one roamDetector is held at a time.
 */
package SoldaLin;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AnimatedSprite;
import unnamed.AnimatedSprite2;
import unnamed.AudioSettings;
import unnamed.BitmapFont;
import unnamed.Messages;

/**
 * The game thread and the frame state share one object, and several fields are public so that
 * other game classes can read and write them directly.
 */
public class JAgamecanvas extends GameCanvas implements Runnable {
    private static int screenWidth = 240;
    private static int screenHeight = 260;
    public Thread gameThread;
    public roamDetector animThread;
    public static AudioSettings soundManager = null;
    public static final Random random = new Random();
    /**
     * flagOn and flagOff are byte values used as booleans throughout. They are static but not
     * final, so every comparison reads their current value.
     */
    public static byte flagOn = 1;
    public byte stateCode = -1;
    public static byte flagOff = 0;
    private static Graphics graphics = null;
    public static boolean paused2 = false;
    /**
     * Message ids chosen by result: index 0 for modes without two players, 1 or 2 and 3 or 4 for
     * the winner in commandCode 2 and 3 (offset by playerIndex), and 5 for a tie.
     */
    private static final int[] keyCodesLeft = {76, 77, 78, 79, 80, 81};
    public static byte defaultMode = 0;
    private static int[][] particles;
    private byte cursorIndex = 0;
    public String text = "";
    public byte loadProgress = 0;
    public static int score = 0;
    private static String resourcePath = null;
    public static BitmapFont bigFont = null;
    public static BitmapFont smallFont = null;
    public static BitmapFont font2 = null;
    public int animTime = 0;
    public byte playerIndex = 0;
    /**
     * Stage number per player. It picks the sprite sheet in loadStage and the row of moveTable,
     * and the value 2 turns on delayed turns and neighbour marking in moveActor.
     */
    public byte[] moveState = new byte[2];
    /**
     * The waypoint cell the actor is heading for. It is refreshed from enemies at the start of
     * each moveActor call.
     */
    public int[] lastCells = new int[2];
    public byte bonusDirection = 0;
    public int currentTile;
    public int animFrame2 = 0;
    public byte actionPressed = flagOff;
    public byte aimY = flagOff;
    public int markedCount = 0;
    public byte loopState = 1;
    public int counter;
    public int[] cursorPos = new int[2];
    public static final byte[][] turnTable;
    public static int[][][] moveTable;
    private static final byte[][] bonusTable;
    private static final int[][][] actionTable;
    private byte blockedFlag2 = flagOff;
    private AnimatedSprite actor = null;
    private byte actionStep = 0;
    private byte bounceState = 0;
    private static byte pendingEnd;
    public byte commandCode = -1;
    public int cellHeight = 19;
    /**
     * Indexed [layer][x][y]; moveActor reads activeLayer and writes -100 into overlayLayer.
     */
    public byte[][][] tileLayers;
    public byte activeLayer = 0;
    public byte overlayLayer = 1;
    public int boardWidth;
    public int boardHeight;
    public int maxTiles = 0;
    private byte mode = 4;
    private static final int[][][][] cellData2;
    private static final int[] spriteWidths;
    private static final int[][] spriteOffsets;
    private static AnimatedSprite mainSprite;
    private static AnimatedSprite auxSprite;
    public byte actionPending = flagOff;
    private byte facing2 = 1;
    /**
     * Index of the next waypoint in enemies. It advances only when the actor has settled exactly
     * on its target cell.
     */
    private int idleTicks = 0;
    /**
     * Frame counter for both end sequences in updateFrame. Its thresholds 1, 10, 50 and 80 (or 60
     * and 120) mark the steps.
     */
    private int hintTicks = 0;
    public static byte endFlag = 0;
    /**
     * Holds int[2] cell waypoints, which moveActor uses in order. Once idleTicks passes the end,
     * the last target is kept.
     */
    public Vector enemies = new Vector();
    private byte bonusKind = 0;
    private byte autoAdvance = flagOn;
    private long totalTime = 0;
    public int activeCount = 0;
    public int camY = 0;
    /**
     * halfWidth must be declared before fixedHalfWidth, because field initializers run in textual
     * order. For example, a halfWidth of 12 gives fixedHalfWidth 12 << 16 = 786432.
     */
    public int halfWidth = cellWidth2 / 2;
    public int fixedHalfWidth = this.halfWidth << 16;
    public int fixedHalfHeight = cellStepY << 16;
    private static byte debugFlag = 0;
    /**
     * Per-player counts. When they sum with markedCount to boardWidth * boardHeight, the board is
     * full and the end sequence in updateFrame starts.
     */
    public int[] flagCounts = {0, 0};
    public int[] tileOffsets = null;
    public long lastTick = 0;
    public byte countdownActive = flagOff;
    public int currentScore = 0;
    public int displayedCoins = 0;
    public byte cursorPhase = flagOn;
    public Image cursorImage = null;

    /**
     * Advances the end-of-round sequence by one frame. It runs only while aimY is off, every cell
     * is counted and hintTicks is below 80. Because hintTicks reaches 80 inside the block, the
     * step at 80 runs exactly once, and later frames skip the block. A separate mode 3 sequence
     * uses the same counter.
     */
    private void updateFrame() {
        if (this.aimY == flagOff && this.flagCounts[0] + this.flagCounts[1] + this.markedCount == this.boardWidth * this.boardHeight && this.hintTicks < 80) {
            this.hintTicks++;
            // The first frame freezes the main sprite when autoAdvance is on, so it stops
            // animating during the result display.
            if (this.hintTicks == 1) {
                updateDetector(4, this.facing2);
                if (this.autoAdvance == flagOn) {
                    ((AnimatedSprite2) mainSprite).frozen = true;
                }
                if (this.loopState == 0) {
                    tickTimer(2, 0);
                }
            }
            if (this.hintTicks == 10) {
                if (this.commandCode == 2 || this.commandCode == 3) {
                    boolean isTie = false;
                    // With equal counts neither branch below sets playerIndex, so the previous
                    // player's sprite stays loaded and the tie message is shown.
                    if (this.flagCounts[0] == this.flagCounts[1]) {
                        isTie = true;
                    }
                    if (this.flagCounts[0] > this.flagCounts[1]) {
                        this.playerIndex = 0;
                        loadStage(this.moveState[this.playerIndex]);
                    }
                    if (this.flagCounts[0] < this.flagCounts[1]) {
                        this.playerIndex = 1;
                        loadStage(this.moveState[this.playerIndex]);
                    }
                    if (!isTie) {
                        if (this.commandCode == 2) {
                            showText(Messages.getMessage(keyCodesLeft[1 + this.playerIndex]), 0, 2500, bigFont, 50001);
                        } else if (this.commandCode == 3) {
                            showText(Messages.getMessage(keyCodesLeft[3 + this.playerIndex]), 0, 2500, bigFont, 50001);
                        }
                    } else {
                        showText(Messages.getMessage(keyCodesLeft[5]), 0, 2500, bigFont, 50001);
                    }
                } else {
                    showText(Messages.getMessage(keyCodesLeft[0]), 0, 2500, bigFont, 50001);
                }
                if (this.autoAdvance == flagOn) {
                    // In auto-advance the mode switches to 8. The rotating sprite sheet is loaded
                    // only when the current player's stage is 0; its frame width is a quarter of
                    // the image width, over four frames.
                    this.mode = (byte) 8;
                    if (this.moveState[this.playerIndex] == 0) {
                        Image img = Messages.loadImage(new StringBuffer().append(resourcePath).append("minarotante.png").toString());
                        auxSprite = new AnimatedSprite(img, img.getWidth() / 4, img.getHeight());
                        auxSprite.setPosition(8, 17);
                        auxSprite.setFrames(new int[]{0, 1, 2, 3});
                    }
                    this.actionPending = flagOn;
                }
            }
            if (this.hintTicks == 50) {
                // When bonusKind 4 and commandCode 0 hold together, the round ends at once and the
                // timer value is added to totalTime. Otherwise the end flag is raised and the coin
                // figure is computed.
                if (this.bonusKind == 4 && this.commandCode == 0) {
                    this.aimY = flagOn;
                    this.totalTime += tickTimer(3, 0);
                    finishTurn();
                } else {
                    endFlag = flagOn;
                    if (soundManager != null) {
                        soundManager.stop();
                    }
                    this.countdownActive = flagOff;
                    int timerValue = tickTimer(3, 0);
                    // Percentage in 16.16 arithmetic, where maxTiles must be nonzero. Example:
                    // maxTiles 50 and timerValue 30 give (100 - 30) << 16 = 4587520, then / 50 =
                    // 91750, * 100 = 9175040, and / 65535 = 140.
                    this.displayedCoins = (((((2 * this.maxTiles) - timerValue) << 16) / this.maxTiles) * 100) / 65535;
                    this.currentScore = 0;
                    this.lastTick = System.currentTimeMillis();
                }
            }
            // Reached once, on the frame hintTicks becomes 80. commandCode 0 leaves aimY off here.
            if (this.hintTicks >= 80) {
                if (this.commandCode != 0) {
                    this.aimY = flagOn;
                }
                if (this.commandCode == 1 || this.commandCode == 3) {
                    Messages.playMusic("MS_FreePlay");
                }
                finishTurn();
            }
        }
        if (this.mode == 3) {
            // Tested before the increment below, so saveCareer runs on the frame the counter
            // enters this block at 1.
            if (this.hintTicks == 1 && this.commandCode == 0) {
                saveCareer(flagOn);
            }
            if (this.loopState == 0) {
                tickTimer(2, 0);
            }
            this.hintTicks++;
            if (this.hintTicks == 60) {
                if ((this.commandCode == 0 || this.commandCode == 1) && this.autoAdvance == flagOn) {
                    showText(Messages.getMessage(90), -1, 2500, bigFont, 50001);
                } else if ((this.commandCode == 0 || this.commandCode == 1) && this.autoAdvance == flagOff) {
                    showText(Messages.getMessage(80), -1, 2500, bigFont, 50001);
                } else if (this.commandCode == 2) {
                    showText(Messages.getMessage(keyCodesLeft[2 - this.playerIndex]), 0, 2500, bigFont, 50001);
                } else if (this.commandCode == 3) {
                    showText(Messages.getMessage(keyCodesLeft[4 - this.playerIndex]), 0, 2500, bigFont, 50001);
                }
            }
            // From frame 120 on, actionPressed is set again every frame for as long as mode stays
            // 3.
            if (this.hintTicks >= 120) {
                this.actionPressed = flagOn;
            }
        }
    }

    // Moves the actor one step toward the next waypoint; offsets are 16.16 fixed point.
    private final byte[] moveActor(int[] cell, int[] offset, byte dir, byte speed, int step) {
        byte idx;
        if (this.idleTicks < this.enemies.size()) {
            this.lastCells = (int[]) this.enemies.elementAt(this.idleTicks);
        }
        // Column 4 of bonusTable picks the blocked behaviour. Value 1 slows the actor by 3 per
        // call down to 0 and switches the actor's frames once, when it is one cell past cursorPos
        // in x; actionStep 2 stops the switch from repeating.
        if (bonusTable[this.bonusKind][4] == 1 && this.blockedFlag2 == flagOn) {
            if (speed > 0 && (speed = (byte) (speed - 3)) < 0) {
                speed = 0;
            }
            if (cell[0] - this.cursorPos[0] == 1 && this.actionStep == 0) {
                this.actor.setFrames(actionTable[this.bonusKind][2]);
                this.actionStep = (byte) 2;
            }
        } else if (bonusTable[this.bonusKind][4] == 0 && this.blockedFlag2 == flagOn) {
            // Column 4 value 0 swings the speed back and forth in steps of 3. For example, 4 goes
            // to 7 and then 10, which flips bounceState, and it then falls until it reaches -10 or
            // below.
            if (this.bounceState == 0) {
                if ((speed = (byte) (speed + 3)) >= 10) {
                    this.bounceState = (byte) 1;
                }
            } else if (this.bounceState == 1 && (speed = (byte) (speed - 3)) <= -10) {
                this.bounceState = (byte) 0;
            }
        } else if (this.bonusKind == 3 && this.blockedFlag2 == flagOn && cell[0] == this.cursorPos[0] && this.actionStep == 0) {
            this.actor.setFrames(actionTable[3][2]);
            this.actionStep = (byte) 2;
        }
        if (cell[0] != this.lastCells[0] || cell[1] != this.lastCells[1]) {
            // Unblocked actors first find which way the target lies: 1 or 2 for a smaller or
            // larger y, and 3 or 0 for a larger or smaller x. If that differs from the current
            // direction, they turn instead of moving on this call.
            if (this.blockedFlag2 == flagOff) {
                if (this.lastCells[0] == cell[0] && this.lastCells[1] > cell[1]) {
                    this.bonusDirection = (byte) 1;
                } else if (this.lastCells[0] == cell[0] && this.lastCells[1] < cell[1]) {
                    this.bonusDirection = (byte) 2;
                } else if (this.lastCells[0] < cell[0] && this.lastCells[1] == cell[1]) {
                    this.bonusDirection = (byte) 3;
                } else if (this.lastCells[0] > cell[0] && this.lastCells[1] == cell[1]) {
                    this.bonusDirection = (byte) 0;
                }
                // Stage 2 delays every turn by one call. The first mismatch only sets cursorPhase
                // to 1 and returns direction and speed unchanged.
                if (moveState[this.playerIndex] == 2 && this.bonusDirection != dir && this.cursorPhase == 0) {
                    this.cursorPhase++;
                    return new byte[]{dir, speed};
                } else if (this.bonusDirection != dir && ((moveState[this.playerIndex] == 2 && this.cursorPhase == 1) || moveState[this.playerIndex] != 2)) {
                    this.cursorPhase = (byte) 0;
                    if (this.bonusDirection < 4) {
                        // A -1 entry in turnTable means no fixed turn. Column 8 or 9 is then
                        // chosen at random (abs of nextInt is even for Integer.MIN_VALUE, so % 2
                        // is still 0 or 1), so rows need at least ten columns.
                        if (turnTable[this.bonusDirection][dir] == -1) {
                            idx = (byte) (8 + (Math.abs(random.nextInt()) % 2));
                        } else {
                            idx = dir;
                        }
                        dir = turnTable[this.bonusDirection][idx];
                    }
                    // Directions 2, 7 and 0 use sprite mode 0 and all others use mode 2. The
                    // return straight after means a turning call does not move.
                    if (dir == 2 || dir == 7 || dir == 0) {
                        mainSprite.mode = 0;
                    } else {
                        mainSprite.mode = 2;
                    }
                    mainSprite.setFrames(moveTable[moveState[this.playerIndex]][dir]);
                    return new byte[]{dir, speed};
                }
            }
            // Each move changes x by twice the step and y by one step, giving a 2:1 slant. When
            // the integer x offset passes half of halfWidth, the offset wraps by a full
            // fixed-point half cell and the cell index changes.
            if (this.lastCells[0] == cell[0] && this.lastCells[1] > cell[1]) {
                dir = 1;
                offset[0] = offset[0] - (step + step);
                offset[1] = offset[1] + step;
                // Example with halfWidth 16: the threshold is -8 px. An offset of -9 px plus 16 px
                // becomes 7 px, and cell[1] goes up by one.
                if ((offset[0] >> 16) < (-(this.halfWidth >> 1))) {
                    offset[0] = offset[0] + this.fixedHalfWidth;
                    offset[1] = -(this.fixedHalfHeight - offset[1]);
                    // With bonusKind 2, a tile equal to tileOffsets[currentTile] + 11 is marked
                    // -100 in the overlay layer. Stage 2 also marks the two side neighbours, so
                    // the cell must not lie on the board edge.
                    if (this.bonusKind == 2 && this.tileLayers[this.activeLayer][cell[0]][cell[1]] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.overlayLayer][cell[0]][cell[1]] = -100;
                    }
                    if (this.blockedFlag2 == flagOff && moveState[this.playerIndex] == 2 && this.bonusKind == 2 && this.tileLayers[this.activeLayer][cell[0] - 1][cell[1]] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.overlayLayer][cell[0] - 1][cell[1]] = -100;
                    }
                    if (this.blockedFlag2 == flagOff && moveState[this.playerIndex] == 2 && this.bonusKind == 2 && this.tileLayers[this.activeLayer][cell[0] + 1][cell[1]] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.overlayLayer][cell[0] + 1][cell[1]] = -100;
                    }
                    // Moves along y shift camY, and moves along x (below) shift activeCount,
                    // except when debugFlag is set or the actor is blocked.
                    if (debugFlag == 0 && this.blockedFlag2 == flagOff) {
                        this.camY++;
                    }
                    cell[1] = cell[1] + 1;
                }
            } else if (this.lastCells[0] == cell[0] && this.lastCells[1] < cell[1]) {
                dir = 2;
                offset[0] = offset[0] + step + step;
                offset[1] = offset[1] - step;
                if ((offset[0] >> 16) < (this.halfWidth >> 1)) {
                    offset[0] = -(this.fixedHalfWidth - offset[0]);
                    offset[1] = offset[1] + this.fixedHalfHeight;
                    if (this.bonusKind == 2 && this.tileLayers[this.activeLayer][cell[0]][cell[1]] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.overlayLayer][cell[0]][cell[1]] = -100;
                    }
                    if (moveState[this.playerIndex] == 2 && this.bonusKind == 2 && this.tileLayers[this.activeLayer][cell[0] - 1][cell[1]] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.overlayLayer][cell[0] - 1][cell[1]] = -100;
                    }
                    if (this.blockedFlag2 == flagOff && moveState[this.playerIndex] == 2 && this.bonusKind == 2 && this.tileLayers[this.activeLayer][cell[0] + 1][cell[1]] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.overlayLayer][cell[0] + 1][cell[1]] = -100;
                    }
                    if (this.blockedFlag2 == flagOff && debugFlag == 0 && this.blockedFlag2 == flagOff) {
                        this.camY--;
                    }
                    cell[1] = cell[1] - 1;
                }
            } else if (this.lastCells[0] < cell[0] && this.lastCells[1] == cell[1]) {
                dir = 3;
                offset[0] = offset[0] - (step + step);
                offset[1] = offset[1] - step;
                if ((offset[0] >> 16) < (-(this.halfWidth >> 1))) {
                    offset[0] = offset[0] + this.fixedHalfWidth;
                    offset[1] = offset[1] + this.fixedHalfHeight;
                    if (this.bonusKind == 2 && this.tileLayers[this.activeLayer][cell[0]][cell[1]] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.overlayLayer][cell[0]][cell[1]] = -100;
                    }
                    if (this.blockedFlag2 == flagOff && moveState[this.playerIndex] == 2 && this.bonusKind == 2 && this.tileLayers[this.activeLayer][cell[0]][cell[1] - 1] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.overlayLayer][cell[0]][cell[1] - 1] = -100;
                    }
                    if (this.blockedFlag2 == flagOff && moveState[this.playerIndex] == 2 && this.bonusKind == 2 && this.tileLayers[this.activeLayer][cell[0]][cell[1] + 1] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.overlayLayer][cell[0]][cell[1] + 1] = -100;
                    }
                    if (debugFlag == 0 && this.blockedFlag2 == flagOff) {
                        this.activeCount--;
                    }
                    cell[0] = cell[0] - 1;
                }
            } else if (this.lastCells[0] > cell[0] && this.lastCells[1] == cell[1]) {
                dir = 0;
                offset[0] = offset[0] + step + step;
                offset[1] = offset[1] + step;
                if ((offset[0] >> 16) > (this.halfWidth >> 1)) {
                    offset[0] = -(this.fixedHalfWidth - offset[0]);
                    offset[1] = -(this.fixedHalfHeight - offset[1]);
                    if (this.bonusKind == 2 && this.tileLayers[this.activeLayer][cell[0]][cell[1]] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.overlayLayer][cell[0]][cell[1]] = -100;
                    }
                    if (this.blockedFlag2 == flagOff && moveState[this.playerIndex] == 2 && this.bonusKind == 2 && this.tileLayers[this.activeLayer][cell[0]][cell[1] - 1] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.overlayLayer][cell[0]][cell[1] - 1] = -100;
                    }
                    if (this.blockedFlag2 == flagOff && moveState[this.playerIndex] == 2 && this.bonusKind == 2 && this.tileLayers[this.activeLayer][cell[0]][cell[1] + 1] == this.tileOffsets[this.currentTile] + 11) {
                        this.tileLayers[this.overlayLayer][cell[0]][cell[1] + 1] = -100;
                    }
                    if (debugFlag == 0 && this.blockedFlag2 == flagOff) {
                        this.activeCount++;
                    }
                    cell[0] = cell[0] + 1;
                }
            }
        }
        // On the target cell a blocked actor with column 4 value 0 is eased toward speed 5 by
        // steps of 3 and clamped. For example, 9 goes to 6 and then to 5, and 1 goes to 4 and then
        // to 5.
        if (cell[0] == this.lastCells[0] && cell[1] == this.lastCells[1]) {
            if (this.blockedFlag2 == flagOn && bonusTable[this.bonusKind][4] == 0) {
                if (speed < 5) {
                    if ((speed = (byte) (speed + 3)) > 5) {
                        speed = 5;
                    }
                } else if (speed > 5 && (speed = (byte) (speed - 3)) < 5) {
                    speed = 5;
                }
            }
            // The leftover offset is pulled toward zero at the same 2:1 rate and clamped so it
            // does not overshoot. Once both integer parts are zero, idleTicks moves on to the next
            // waypoint.
            if ((offset[0] >> 16) != 0 || (offset[1] >> 16) != 0) {
                if ((offset[0] >> 16) > 0) {
                    offset[0] = offset[0] - (step + step);
                    if ((offset[0] >> 16) < 0) {
                        offset[0] = 0;
                    }
                } else if ((offset[0] >> 16) < 0) {
                    offset[0] = offset[0] + step + step;
                    if ((offset[0] >> 16) > 0) {
                        offset[0] = 0;
                    }
                }
                if ((offset[1] >> 16) > 0) {
                    offset[1] = offset[1] - step;
                    if ((offset[1] >> 16) < 0) {
                        offset[1] = 0;
                    }
                } else if ((offset[1] >> 16) < 0) {
                    offset[1] = offset[1] + step;
                    if ((offset[1] >> 16) > 0) {
                        offset[1] = 0;
                    }
                }
                if ((offset[0] >> 16) == 0 && (offset[1] >> 16) == 0) {
                    this.idleTicks++;
                }
            }
        }
        return new byte[]{dir, speed};
    }

    /**
     * This method and the three below each stop the current animation thread before making a new
     * roamDetector, so two never run from animThread at once. They differ only in the constructor
     * arguments they pass.
     */
    public final void startAnimation(byte type, byte duration, byte dx, byte dy) {
        stopAnimThread();
        this.animThread = new roamDetector(this, type, duration, dx, dy, (byte) 0);
        this.animThread.start();
    }

    public final void startTransition(int startX, int startY, int startZ, byte type) {
        stopAnimThread();
        this.animThread = new roamDetector(this, startX, startY, startZ, type);
        this.animThread.start();
    }

    public final void startIdle() {
        stopAnimThread();
        this.animThread = new roamDetector(this);
        this.animThread.start();
    }

    public final void startEffect(byte type) {
        stopAnimThread();
        this.animThread = new roamDetector(this, type);
        this.animThread.start();
    }

    /**
     * Draws text one character at a time in font2, with 2 px gaps, and draws the character at
     * cursorIndex in bigFont, raised by the line-height difference. cursorIndex moves one
     * character each time animTime reaches 2. At text length nothing is enlarged for one step, and
     * then it wraps to 0.
     */
    private void drawCursor(Graphics g, int y) {
        if (this.cursorIndex < this.text.length() && this.animTime == 2) {
            this.cursorIndex = (byte) (this.cursorIndex + 1);
            this.animTime = 0;
        }
        if (this.cursorIndex == this.text.length() && this.animTime == 2) {
            this.cursorIndex = (byte) 0;
            this.animTime = 0;
        }
        if (this.cursorImage != null) {
            // blinking cursor: alternates between two regions every half second
            if (System.currentTimeMillis() % 1000 < 500) {
                g.drawRegion(this.cursorImage, 11, 11, 7, 7, 0, 6, y + 2, 0);
            } else {
                g.drawRegion(this.cursorImage, 36, 7, 15, 15, 0, 2, y, 0);
            }
        }
        // Text starts at x 19, just right of the cursor image, whose larger region spans x 2 to
        // 17.
        int x = 2 + 17;
        int oldCursorX = 0;
        int yChange = bigFont.lineHeight - font2.lineHeight;
        int index = 0;
        while (index < this.text.length()) {
            if (index == this.cursorIndex) {
                oldCursorX = x;
            } else {
                font2.drawString(g, new StringBuffer().append("").append(this.text.charAt(index)).toString(), x, y);
            }
            x += font2.stringWidth(new StringBuffer().append("").append(this.text.charAt(index)).toString()) + 2;
            index++;
        }
        if (this.cursorIndex < this.text.length()) {
            // The enlarged character is shifted left by the font2 width minus the smallFont width
            // of that character. For example, widths of 8 and 5 move it 3 px left of its slot.
            bigFont.drawString(g, new StringBuffer().append("").append(this.text.charAt(this.cursorIndex)).toString(), oldCursorX - (font2.stringWidth(new StringBuffer().append("").append(this.text.charAt(this.cursorIndex)).toString()) - smallFont.stringWidth(new StringBuffer().append("").append(this.text.charAt(this.cursorIndex)).toString())), y - yChange);
        }
    }

    /**
     * display flagOn centers the bar vertically; otherwise it sits 2 px above the bottom. The bar
     * is the height of one font2 line, with two light lines on top and darker lines below for a
     * bevel.
     */
    private void drawProgressBar(Graphics g, byte display) {
        int heightChange;
        if (display == flagOn) {
            heightChange = ((screenHeight - font2.lineHeight) >> 1) + 0;
        } else {
            heightChange = (((screenHeight - font2.lineHeight) - 2) + 0) - 0;
        }
        short h2 = font2.lineHeight;
        if (this.loadProgress > 0) {
            // Width is loadProgress percent of the screen; for example, 45 on a 240 px screen
            // gives 108 px. At 0 only the text is drawn.
            int x = (this.loadProgress * screenWidth) / 100;
            short w = (short) x;
            g.setColor(16750080);
            g.fillRect(0, heightChange, w, h2);
            g.setColor(-14472);
            g.drawLine(0, heightChange, w - 1, heightChange);
            g.drawLine(0, heightChange + 1, w - 1, heightChange + 1);
            g.setColor(-20159);
            g.drawLine(0, heightChange + 2, w - 1, heightChange + 2);
            g.setColor(-9420288);
            g.drawLine(0, (heightChange + h2) - 3, w - 1, (heightChange + h2) - 3);
            g.setColor(-13230080);
            g.drawLine(0, (heightChange + h2) - 2, w - 1, (heightChange + h2) - 2);
            g.drawLine(0, (heightChange + h2) - 1, w - 1, (heightChange + h2) - 1);
        }
        // The label is centered horizontally over the whole screen width, whatever the bar's
        // width.
        font2.drawString(graphics, this.text, (screenWidth - font2.stringWidth(this.text)) >> 1, heightChange);
    }

    /**
     * Swaps the shared main sprite for the stage's sheet, named c plus stage + 1 (stage 0 loads
     * c1.png), using the frame width from spriteWidths. A missing image is only logged before use.
     * The sprite is unfrozen and set to frame set cellData2[stage][4][0], and mode goes back to 4.
     */
    private void loadStage(byte stage) {
        Image img2;
        if ((img2 = Messages.loadImage(new StringBuffer().append(resourcePath).append("c").append(stage + 1).append(".png").toString())) == null) {
            System.out.println(new StringBuffer().append("null image! (").append(resourcePath).append("c").append(stage + 1).append(".png)").toString());
        }
        mainSprite = new AnimatedSprite(img2, spriteWidths[stage], img2.getHeight());
        JAmain.Systemgc();
        mainSprite.setPosition(spriteOffsets[stage][0], spriteOffsets[stage][1]);
        ((AnimatedSprite2) mainSprite).frozen = false;
        mainSprite.setFrames(cellData2[stage][4][0]);
        mainSprite.mode = 2;
        updateDetector(4, 1);
        this.mode = (byte) 4;
    }

    /**
     * Static setter that lets other classes change the private cursorIndex. It returns the value
     * it stored.
     */
    public static byte setCursorIndex(JAgamecanvas canvas, byte value) {
        canvas.cursorIndex = value;
        return value;
    }

    public static String getResourcePath() {
        return resourcePath;
    }

    public static byte getSpeed() {
        return pendingEnd;
    }
}
