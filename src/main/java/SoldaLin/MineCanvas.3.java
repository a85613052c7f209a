/*
 * Runs one frame of an isometric board game. drawFrame first advances the active unit's turn state
 * machine. It then updates the timed radar effect, the bonus animation and the camera scroll, and
 * finally paints the visible board, the units and the text overlays into the given Graphics. The
 * turn state lives in cursorMode, and showCelebration is a one-shot trigger that lets a later
 * branch in the same call set up the next phase, so the order of the if blocks matters. Per-player
 * data sits in two-element arrays indexed by selectedIndex, and moving positions use 16.16 fixed
 * point whose whole part is read with >> 16.
 */
package SoldaLin;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Dialog;
import unnamed.Popup;
import unnamed.RecordStoreUtil;
import unnamed.Sound;

public final class MineCanvas
extends GameCanvas
implements Runnable {
    /**
     * Width and height of the clip rectangle set before painting; screenWidth also centres the
     * logo, title and help text and sizes the scroll target.
     */
    private static int screenWidth = 208;
    private static int screenHeight = 208;
    public static Sound soundPlayer = null;
    public static final Random random = new Random();
    /**
     * Byte used as the "set" value for every byte flag in this class (showCelebration, finished,
     * busy, blinkState and others), which are compared against it rather than against a literal.
     */
    private static byte flagOn = 1;
    private static Graphics bufferGraphics = null;
    private static int tickCounter;
    /**
     * Pixel width of one frame in a tile strip image; it is both the source x step into the strip
     * and the screen x step between neighbouring cells on a drawn row.
     */
    private static int tileSize = 40;
    /**
     * Divisor that turns fixed-point pixel distances into cell counts when scrolling; it is also
     * the baseline height that taller tiles are lifted above.
     */
    private static int cellsDown = 20;
    public static byte controlMode;
    private static int scoreCounter;
    private int delay = 500;
    private static String resourcePath;
    private static final int[] messageIds2;
    public static unnamed.Font font;
    public static unnamed.Font settings;
    private unnamed.Font currentFont = null;
    private static Font font2;
    /**
     * Half of lastHeight; used as the vertical centre for the logo and as the half screen height
     * when the scroll origin is computed.
     */
    private int centerX = lastHeight / 2;
    public byte blinkState = 0;
    private byte selectedIndex = 0;
    /**
     * Unit type for each of the two players; it indexes spriteWidths, refPixels, frameSequences,
     * stepTimings and moveSpeeds, and decides how many cells the unit covers when tiles are drawn
     * under it.
     */
    private byte[] levelIndex = new byte[2];
    /**
     * Board cell {x, y} where each player's unit stands; compared with cursorPos to choose the
     * facing direction.
     */
    private int[][] boundaryPoints = new int[2][2];
    /**
     * Per-player 16.16 walking offset of the unit inside its cell; its whole part is taken off the
     * board drawing position so the board slides while the unit walks.
     */
    private int[][] playerOffset = new int[2][2];
    private int[] lastCell = new int[2];
    private byte bonusSide = 0;
    private int tileGroup;
    private boolean bonusTaken = false;
    private int animTick2 = 0;
    private int animFrame2 = 0;
    private static int[] tileHeights;
    private int spriteOffsetY = 0;
    private byte dialogMode = 0;
    private Image logoImage = null;
    private static Image[] tileImages;
    private byte showTitle = 0;
    private byte showHelp = 0;
    private byte nextTurn;
    private long scoreBonus;
    /**
     * Static index into frameIndexes, whose entry picks a flipTable value that decides whether the
     * unit sprite may wrap past its last frame.
     */
    private static int levelTimer;
    private byte[] pendingTiles = null;
    private int[] cursorPos = new int[2];
    private byte stateFlag = 0;
    /**
     * Millisecond timestamp at which the radar effect began, or -1 when it is not running.
     */
    private long radarStart = -1L;
    private static final byte[][] bonusData;
    private static final int[][][] bonusFrames;
    private static int[][] bonusOffsets;
    private byte busy = 0;
    private Sprite bonusSprite = null;
    private int bonusCountdown;
    private byte spriteStage = 0;
    private int deadCount = 0;
    /**
     * Cell of the moving bonus sprite; -1 in both entries means no bonus is on the board.
     */
    private int[] bonusPosition = {-1, -1};
    /**
     * 16.16 sub-cell offset of the bonus sprite; arrival needs the whole part of both entries to
     * be zero.
     */
    private int[] bonusVelocity = {0, 0};
    private byte turnEnd = 0;
    private byte bobPhase = 0;
    private static String message;
    private static Sprite cursorSprite;
    private static Popup dialog;
    /**
     * Game mode: 0 is single play, with the radar lines and the bonus-score message; values above
     * 1 hand the turn between two players; 2 and 3 choose different handover texts.
     */
    private byte screenState = -1;
    private int alignMode = 50001;
    private boolean radarActive = false;
    /**
     * Cell flags for the playable area only, indexed [x - boardX][y - boardY]; bits 16, 32, 64 and
     * 128 are tested through isFlagSet.
     */
    private byte[][] board2;
    /**
     * Tile ids in layers, indexed [layer][x][y] over the whole map; -1 means no tile, and layer 0
     * is the one drawn.
     */
    private byte[][][] tileMap;
    private int boardWidth;
    private int boardHeight;
    private int baseOffset;
    private int[][] animFrames;
    private int[][] animDelays;
    /**
     * Animated tile slots, each {anim, layer, x, y, frame, delay}; see the loop at the end of
     * drawFrame.
     */
    private int[][] animSlots;
    private int cols;
    private int boardX;
    private int gridRows;
    private int boardY;
    private int cellTotal = 0;
    /**
     * Turn phase: 0 walks the path, 1 and 7 act on the target cell, 2 and 4 finish the action, 3
     * is the blast, 6 and 8 set special sprite poses.
     */
    private byte cursorMode = 4;
    private int[][] slideOffsets;
    private static final int[][][] frameSequences;
    private static final int[][] stepTimings;
    private static final int[] spriteWidths;
    private static final int[][] refPixels;
    private static final int[] moveSpeeds;
    private static final int[] flipTable;
    private byte markType;
    private static Sprite playerSprite;
    private static Sprite celebrationSprite;
    private byte showCelebration;
    private byte finished;
    private int stepCounter;
    private byte stepDelay;
    private int pathIndex;
    private int pendingMoves;
    private static byte dialogLock;
    private int hintCount;
    /**
     * Path of int[2] board cells for the unit to walk; pathIndex is how many have been used, and
     * the walk ends when it equals the size.
     */
    private Vector moveHistory;
    private byte showNeighbors;
    private byte difficulty2;
    private int bottomY;
    private int scrollMax;
    private static int[] frameIndexes;
    private int viewX;
    private int viewY;
    private int offsetX;
    private int offsetY;
    private int offsetX2;
    private int offsetY2;
    private int visibleCols;
    private int visibleRows;
    private int cellWidth;
    private int cellHeight2;
    /**
     * 0 means no camera scroll is running; 1 eases the view toward the active unit and 2 eases it
     * toward the cursor.
     */
    private static byte scrollMode;
    private int scrollX;
    private int scrollY;
    private int screenOffset;
    private int rowAdvance;
    private byte blinkTick;
    private byte showMovable;
    private byte pathDone;
    private boolean busy2;
    private int pendingX;
    private int pendingY;
    private int centerCellX;
    private int centerCellY;
    private int actionCount;
    private boolean hitMine;
    private int blastCellX;
    private int blastCellY;
    private byte extraTurn;
    private int tileCount;
    private int[] tileOffsets;
    private int[] tileBases;
    private int[] tileHeights2;
    private Image markerImage;
    private Image markerImageAlt;
    /**
     * When set by the blast, the next turn handover keeps the same player instead of swapping, and
     * the handover message may be empty.
     */
    private static boolean skipTurn;

    /**
     * Callers must keep board2, tileMap and tileImages loaded for anything to be painted, and
     * animSlots, animFrames and moveHistory must never be null, because they are used without
     * checks.
     */
    private void drawFrame(Graphics graphics) {
        // The turn state machine only advances while no popup is open; scrolling, animations and
        // painting below still run under a dialog.
        if (MineCanvas.dialog == null) {
            this.advanceTurn();
            if (this.cursorMode == 6) {
                this.stepDelay = 1;
                this.updatePlayerSprite(0, this.stepDelay);
            }
            // The walk is over once every history cell has been used. The action phase (1, or 7
            // when markType is set) begins, and the unit turns to face the cursor. For example,
            // unit at (3,5) and cursor at (6,5) gives direction 0, and unit at (3,7) with cursor
            // (3,5) gives direction 2.
            if (this.cursorMode == 0 && this.moveHistory.size() == this.pathIndex) {
                if (this.markType == 0) {
                    this.cursorMode = 1;
                } else {
                    this.cursorMode = 7;
                }
                if (this.boundaryPoints[this.selectedIndex][0] < this.cursorPos[0] && this.boundaryPoints[this.selectedIndex][1] == this.cursorPos[1]) {
                    this.stepDelay = 0;
                } else if (this.boundaryPoints[this.selectedIndex][0] == this.cursorPos[0] && this.boundaryPoints[this.selectedIndex][1] > this.cursorPos[1]) {
                    this.stepDelay = 2;
                } else if (this.boundaryPoints[this.selectedIndex][0] == this.cursorPos[0] && this.boundaryPoints[this.selectedIndex][1] < this.cursorPos[1]) {
                    this.stepDelay = 1;
                } else if (this.boundaryPoints[this.selectedIndex][0] > this.cursorPos[0] && this.boundaryPoints[this.selectedIndex][1] == this.cursorPos[1]) {
                    this.stepDelay = 3;
                }
                // showCelebration is set here so the mode 1 or mode 7 setup branch further down
                // runs later in this same call.
                this.updateCursor(this.cursorPos[0], this.cursorPos[1]);
                this.showCelebration = flagOn;
            }
            if (this.cursorMode == 0 && this.moveHistory.size() > this.pathIndex) {
                // stateFlag makes the unit jump to the end of the path: the offset is cleared and
                // the unit is placed on the last history cell. lastCell is then the same array
                // object as that history entry, not a copy.
                if (this.stateFlag == flagOn) {
                    this.pathIndex = this.moveHistory.size();
                    this.stateFlag = 0;
                    int[] offset = this.playerOffset[this.selectedIndex];
                    offset[0] = 0;
                    offset[1] = 0;
                    this.boundaryPoints[this.selectedIndex][0] = ((int[]) this.moveHistory.elementAt(this.moveHistory.size() - 1))[0];
                    this.boundaryPoints[this.selectedIndex][1] = ((int[]) this.moveHistory.elementAt(this.moveHistory.size() - 1))[1];
                    this.lastCell = (int[]) this.moveHistory.elementAt(this.moveHistory.size() - 1);
                }
                // moveUnit moves the unit one frame along the path at the speed for its unit type
                // and returns the new facing in element 0, which then drives the walking sprite
                // pose.
                this.stepDelay = this.moveUnit(this.boundaryPoints[this.selectedIndex], this.playerOffset[this.selectedIndex], this.stepDelay, (byte) 0, MineCanvas.moveSpeeds[this.levelIndex[this.selectedIndex]])[0];
                this.updatePlayerSprite(1, this.stepDelay);
            }
            if (this.showCelebration == flagOn && this.cursorMode == 1) {
                this.showCelebration = 0;
                this.stepCounter = 0;
                this.updatePlayerSprite(2, this.stepDelay);
            }
            // In mode 7, handleCellTap(..., true, ...) runs exactly once per action. It runs at
            // once here when the target cell has neither flag 32 nor 64, and pathDone records
            // that; otherwise the mode 7 timer below makes the call when it expires.
            if (this.showCelebration == flagOn && this.cursorMode == 7) {
                this.pathDone = 0;
                this.showCelebration = 0;
                this.stepCounter = 0;
                this.updatePlayerSprite(3, this.stepDelay);
                if (!MineCanvas.isFlagSet(this.board2[this.pendingX - this.boardX][this.pendingY - this.boardY], 32) && !MineCanvas.isFlagSet(this.board2[this.pendingX - this.boardX][this.pendingY - this.boardY], 64)) {
                    this.handleCellTap(0, 0, true, 2);
                    this.pathDone = flagOn;
                }
            }
            // Mode 2 holds for stepTimings[type][5] frames and then moves to mode 4 with the
            // trigger set. Here stepCounter counts frames since mode 2 was set up; the setup
            // branch below zeroes it.
            if (this.cursorMode == 2) {
                ++this.stepCounter;
                if (this.stepCounter >= MineCanvas.stepTimings[this.levelIndex[this.selectedIndex]][5]) {
                    this.cursorMode = 4;
                    this.showCelebration = flagOn;
                    this.updatePlayerSprite(4, this.stepDelay);
                    this.stepCounter = 0;
                }
            }
            if (this.cursorMode == 7) {
                ++this.stepCounter;
                if (this.stepCounter >= MineCanvas.stepTimings[this.levelIndex[this.selectedIndex]][3]) {
                    this.stepCounter = 0;
                    if (this.pathDone == 0) {
                        this.handleCellTap(0, 0, true, 2);
                    }
                    this.cursorMode = 4;
                    this.showCelebration = flagOn;
                }
            }
            // Mode 1 is the timed action. For unit type 0, the unit's cell jumps to the pending
            // cell on the fifth frame, while the sprite is moved with slideOffsets during
            // painting. The short casts keep only the low 16 bits of the pending coordinates.
            if (this.cursorMode == 1) {
                ++this.stepCounter;
                if (this.stepCounter == 5 && this.levelIndex[this.selectedIndex] == 0) {
                    this.boundaryPoints[this.selectedIndex][0] = (short) this.pendingX;
                    this.boundaryPoints[this.selectedIndex][1] = (short) this.pendingY;
                }
                // When stepTimings[type][2] frames have passed, the counters are cleared and
                // handleCellTap works outward from the pending cell, taken relative to the board
                // origin. If it counted at least cellTotal actions, hitMine is set, a sound plays
                // when music is on and sound is off, and single play adds 20000 to scoreBonus with
                // a message.
                if (this.stepCounter >= MineCanvas.stepTimings[this.levelIndex[this.selectedIndex]][2]) {
                    this.stepCounter = 0;
                    this.hitMine = false;
                    this.actionCount = 0;
                    int column = 0;
                    int row = 0;
                    this.centerCellX = this.pendingX - this.boardX;
                    this.centerCellY = this.pendingY - this.boardY;
                    this.actionCount = 0;
                    this.handleCellTap(0, 0, false, 2);
                    if (this.actionCount >= this.cellTotal) {
                        if (Dialog.musicOn == 1 && Dialog.soundOn == 0) {
                            MineCanvas.soundPlayer.play(3);
                        }
                        this.hitMine = true;
                        if (this.screenState == 0) {
                            this.showMessage(RecordStoreUtil.getRowName(163), -1, 3000, MineCanvas.settings, 50001);
                            this.scoreBonus += 20000L;
                        }
                    }
                    this.sortItems();
                    // With busy2 set the phase stays at 1, so the blast handling found while
                    // drawing can take over; otherwise mode 2 begins, and its setup branch below
                    // runs in this same call.
                    if (!this.busy2) {
                        this.cursorMode = 2;
                    }
                    this.showCelebration = flagOn;
                }
            }
            // Ending mode 4 marks the turn finished unless an extra turn is pending, which is used
            // up instead. The handover below only acts on finished, so an extra turn keeps the
            // same player.
            if (this.showCelebration == flagOn && this.cursorMode == 4) {
                this.showCelebration = 0;
                if (this.extraTurn == 0) {
                    this.finished = flagOn;
                } else {
                    this.extraTurn = 0;
                }
                this.updatePlayerSprite(4, this.stepDelay);
            }
            if (this.showCelebration == flagOn && this.cursorMode == 2) {
                this.stepCounter = 0;
                // For the idle pose, facings 2 and 3 fold onto 0 and 1, so only two idle
                // directions are used.
                if (this.stepDelay == 2) {
                    this.stepDelay = 0;
                } else if (this.stepDelay == 3) {
                    this.stepDelay = 1;
                }
                this.showCelebration = 0;
                if (this.extraTurn == 0) {
                    this.finished = flagOn;
                } else {
                    this.extraTurn = 0;
                }
                this.updatePlayerSprite(5, this.stepDelay);
            }
            // Two-player handover. selectedIndex swaps unless skipTurn is set. The message index
            // is 3 or 1 only in mode 3; in mode 3 a kept turn leaves it at 0 and shows no text.
            // Mode 2 uses message index 0 and puts the new player's number in place of '#'.
            if (this.screenState > 1 && this.finished == flagOn && this.cursorMode == 4) {
                this.cursorMode = 4;
                this.updatePlayerSprite(4, this.stepDelay);
                this.finished = 0;
                int messageIndex = 0;
                if (!MineCanvas.skipTurn) {
                    if (this.selectedIndex == 0) {
                        this.selectedIndex = 1;
                        if (this.screenState == 3) {
                            messageIndex = 3;
                        }
                    } else {
                        this.selectedIndex = 0;
                        if (this.screenState == 3) {
                            messageIndex = 1;
                        }
                    }
                }
                MineCanvas.skipTurn = false;
                String string = this.screenState == 3 && messageIndex == 0 ? "" : RecordStoreUtil.getRowName(MineCanvas.messageIds2[messageIndex]);
                MineCanvas.playerSprite.setVisible(false);
                if (this.screenState == 2) {
                    // '#' in the message is replaced by the player number
                    string = string.substring(0, string.indexOf('#')) + (this.selectedIndex + 1) + string.substring(string.indexOf('#') + 1);
                }
                this.showMessage(string, 0, 2000, MineCanvas.font, 50001);
                // hintCount holds the player whose sprite is loaded. The new player's strip is
                // c<type+1>.png (type 1 loads "c2.png"), cut into frames of spriteWidths[type] and
                // mirrored with transform 2. The old sprite is given a 1x1 image first, so it
                // stops holding its frames before the new image loads.
                if (this.hintCount != this.selectedIndex) {
                    Image image = Image.createImage(1, 1);
                    MineCanvas.playerSprite.setImage(image, 1, 1);
                    if (MineCanvas.celebrationSprite != null) {
                        MineCanvas.celebrationSprite.setImage(image, 1, 1);
                        MineCanvas.celebrationSprite = null;
                    }
                    MineCanvas.playerSprite = null;
                    JAmain.Systemgc();
                    Image image2 = RecordStoreUtil.loadImage(MineCanvas.resourcePath + "c" + (this.levelIndex[this.selectedIndex] + 1) + ".png");
                    MineCanvas.playerSprite = new Sprite(image2, MineCanvas.spriteWidths[this.levelIndex[this.selectedIndex]], image2.getHeight());
                    MineCanvas.playerSprite.setVisible(false);
                    JAmain.Systemgc();
                    MineCanvas.playerSprite.defineReferencePixel(MineCanvas.refPixels[this.levelIndex[this.selectedIndex]][0], MineCanvas.refPixels[this.levelIndex[this.selectedIndex]][1]);
                    MineCanvas.playerSprite.setTransform(2);
                    MineCanvas.playerSprite.setFrameSequence(MineCanvas.frameSequences[this.levelIndex[this.selectedIndex]][4]);
                    this.hintCount = this.selectedIndex;
                }
            }
            // Mode 8 setup: unit type 2 swaps to the "c3w.png" strip with 54-pixel frames. The old
            // reference pixel position is kept so the new pose appears on the same spot.
            if (this.showCelebration == flagOn && this.cursorMode == 8) {
                this.showCelebration = 0;
                if (this.levelIndex[this.selectedIndex] == 2) {
                    int refX = MineCanvas.playerSprite.getRefPixelX();
                    int refY = MineCanvas.playerSprite.getRefPixelY();
                    Image image3 = Image.createImage(1, 1);
                    MineCanvas.playerSprite.setImage(image3, 1, 1);
                    MineCanvas.playerSprite = null;
                    JAmain.Systemgc();
                    Image image = RecordStoreUtil.loadImage(MineCanvas.resourcePath + "c3w.png");
                    MineCanvas.playerSprite = new Sprite(image, 54, image.getHeight());
                    MineCanvas.playerSprite.defineReferencePixel(24, 42);
                    MineCanvas.playerSprite.setRefPixelPosition(refX, refY);
                    JAmain.Systemgc();
                }
                this.updatePlayerSprite(7, this.stepDelay);
                if (MineCanvas.playerSprite != null) {
                    MineCanvas.playerSprite.setVisible(true);
                }
            }
        }
        // Returns before painting when level data is missing; the turn logic above has already run
        // for this frame.
        if (this.board2 == null || this.tileMap == null || MineCanvas.tileImages == null) {
            return;
        }
        if (this.radarStart != -1L) {
            long now;
            // The radar lasts 8000 ms from radarStart. It then ends with sound 5 (played when
            // music is on and sound is off) and drops its marker images, so they are not drawn
            // after it ends.
            if ((now = System.currentTimeMillis()) - this.radarStart >= 8000L) {
                if (Dialog.musicOn == 1 && Dialog.soundOn == 0) {
                    MineCanvas.soundPlayer.play(5);
                }
                this.radarStart = -1L;
                this.radarActive = false;
                this.markerImage = null;
                this.markerImageAlt = null;
            }
            // On every second call, scrollMax moves up toward boardY - 1 and bottomY moves down
            // toward boardY + gridRows, widening the band of rows in which markers show. blinkTick
            // is a byte and wraps, but % 2 still alternates between 0 and -1.
            ++this.blinkTick;
            if (this.blinkTick % 2 == 0) {
                if (this.scrollMax >= this.boardY) {
                    --this.scrollMax;
                }
                if (this.bottomY < this.boardY + this.gridRows) {
                    ++this.bottomY;
                }
            }
        }
        if (this.busy == flagOn) {
            // First bonus frame: the unit sprite is released and the bonus strip "bonus<d>.png" is
            // loaded, cut into bonusData[d][0] frames. The bonus starts five cells from the cursor
            // on side bonusData[d][5]; for example, side 1 with the cursor at (10,12) starts at
            // (10,7).
            if (this.bonusSprite == null) {
                Image image = Image.createImage(1, 1);
                MineCanvas.playerSprite.setImage(image, 1, 1);
                MineCanvas.playerSprite = null;
                JAmain.Systemgc();
                Image image4 = RecordStoreUtil.loadImage(MineCanvas.resourcePath + "bonus" + this.difficulty2 + ".png");
                this.bonusSprite = new Sprite(image4, image4.getWidth() / MineCanvas.bonusData[this.difficulty2][0], image4.getHeight());
                this.bonusSprite.defineReferencePixel(MineCanvas.bonusData[this.difficulty2][1], MineCanvas.bonusData[this.difficulty2][2]);
                this.bonusSprite.setFrameSequence(MineCanvas.bonusFrames[this.difficulty2][0]);
                this.bonusPosition[0] = this.cursorPos[0];
                this.bonusPosition[1] = this.cursorPos[1];
                this.bonusSide = MineCanvas.bonusData[this.difficulty2][5];
                if (this.bonusSide == 1) {
                    this.bonusPosition[1] -= 5;
                } else if (this.bonusSide == 2) {
                    this.bonusPosition[1] += 5;
                } else if (this.bonusSide == 0) {
                    this.bonusPosition[0] -= 5;
                } else if (this.bonusSide == 3) {
                    this.bonusPosition[0] += 5;
                }
                // The path is reset to the single cursor cell with pathIndex 0, and lastCell is
                // cleared to -1. The countdown, starting lift and speed are taken from bonusData
                // for this difficulty; the speed comes through moveSpeeds.
                this.moveHistory.removeAllElements();
                this.moveHistory.addElement(new int[]{this.cursorPos[0], this.cursorPos[1]});
                this.pathIndex = 0;
                this.lastCell[0] = -1;
                this.lastCell[1] = -1;
                this.bonusCountdown = MineCanvas.bonusData[this.difficulty2][6];
                this.spriteStage = 0;
                this.turnEnd = MineCanvas.bonusData[this.difficulty2][3];
                this.bonusVelocity[0] = 0;
                this.bonusVelocity[1] = 0;
                this.deadCount = MineCanvas.moveSpeeds[MineCanvas.bonusData[this.difficulty2][7]];
                JAmain.Systemgc();
            }
            // Bobbing style 3 moves the lift one step per frame up to 4, then down to -4, and
            // repeats; bobPhase records the current direction. The value then passes through
            // moveUnit, whose element 1 becomes the new lift.
            if (MineCanvas.bonusData[this.difficulty2][4] == 3) {
                if (this.bobPhase == 0) {
                    ++this.turnEnd;
                    if (this.turnEnd >= 4) {
                        this.bobPhase = 1;
                    }
                } else if (this.bobPhase == 1) {
                    --this.turnEnd;
                    if (this.turnEnd <= -4) {
                        this.bobPhase = 0;
                    }
                }
            }
            this.turnEnd = this.moveUnit(this.bonusPosition, this.bonusVelocity, this.bobPhase, this.turnEnd, this.deadCount)[1];
            // The bonus has arrived when its cell equals the cursor and both offsets have whole
            // part 0. Difficulty 1 first waits for the last frame of its approach sequence. It
            // then switches to the 7-frame "explo_l.png" strip and shows message 136, unless a
            // message with alignMode 50002 is already shown.
            if (this.bonusPosition[0] == this.cursorPos[0] && this.bonusPosition[1] == this.cursorPos[1] && this.bonusVelocity[0] >> 16 == 0 && this.bonusVelocity[1] >> 16 == 0) {
                if (this.spriteStage != 1) {
                    if (this.difficulty2 == 1) {
                        if (this.bonusSprite.getFrame() == this.bonusSprite.getFrameSequenceLength() - 1) {
                            if (Dialog.musicOn == 1 && Dialog.soundOn == 0) {
                                MineCanvas.soundPlayer.play(0);
                            }
                            Image image = Image.createImage(1, 1);
                            this.bonusSprite.setImage(image, 1, 1);
                            JAmain.Systemgc();
                            Image image5 = RecordStoreUtil.loadImage(MineCanvas.resourcePath + "explo_l.png");
                            this.bonusSprite.setImage(image5, image5.getWidth() / 7, image5.getHeight());
                            this.bonusSprite.defineReferencePixel(25, 28);
                            this.turnEnd = 0;
                            this.bonusSprite.setFrameSequence(MineCanvas.bonusFrames[this.difficulty2][1]);
                            this.spriteStage = 1;
                            if (MineCanvas.message == null || MineCanvas.message != null && this.alignMode != 50002) {
                                this.showMessage(RecordStoreUtil.getRowName(136), -4, 2, MineCanvas.settings, 50002);
                            }
                            JAmain.Systemgc();
                        }
                    } else {
                        this.bonusSprite.setFrameSequence(MineCanvas.bonusFrames[this.difficulty2][1]);
                        this.spriteStage = 1;
                    }
                }
                // While arrived, bonusCountdown drops by one each frame. After it goes below zero,
                // the bonus is removed on the next frame where the sprite is back at frame 0. The
                // cursor cell is then passed to flagCell, and the unit sprite is reloaded if it
                // was released.
                if (this.bonusCountdown < 0 && this.bonusSprite.getFrame() == 0) {
                    this.busy = 0;
                    this.bonusPosition[0] = -1;
                    this.bonusPosition[1] = -1;
                    int[] velocity = this.bonusVelocity;
                    this.bonusVelocity[0] = 0;
                    velocity[0] = 0;
                    this.flagCell(this.cursorPos[0], this.cursorPos[1]);
                    Image image = Image.createImage(1, 1);
                    this.bonusSprite.setImage(image, 1, 1);
                    this.bonusSprite = null;
                    JAmain.Systemgc();
                    if (MineCanvas.playerSprite == null) {
                        this.loadUnitSprite(this.levelIndex[this.selectedIndex]);
                    }
                } else {
                    --this.bonusCountdown;
                }
            }
        }
        // animFrame2 advances once every 13 calls and cycles 0 to 3. animTick2 above 6 selects the
        // second half of each period, which the two-frame markers use.
        ++this.animTick2;
        if (this.animTick2 > 12) {
            ++this.animFrame2;
            this.animTick2 = 0;
        }
        if (this.animFrame2 > 3) {
            this.animFrame2 = 0;
        }
        // A pending redraw request is served once, and pendingTiles is dropped with it.
        if (this.nextTurn == flagOn) {
            this.redraw();
            this.pendingTiles = null;
            this.nextTurn = 0;
        }
        // Scroll target: the active unit's cell in mode 1 or the cursor in mode 2. The screen
        // half-extents in cells are turned into the board cell that should sit at the top-left.
        // Moving right on screen raises x and lowers y, so the column shift enters the two axes
        // with opposite signs.
        if (MineCanvas.scrollMode != 0) {
            int targetX = 0;
            int targetY = 0;
            this.offsetY2 = 0;
            this.offsetX2 = 0;
            if (MineCanvas.scrollMode == 1) {
                targetX = this.boundaryPoints[this.selectedIndex][0];
                targetY = this.boundaryPoints[this.selectedIndex][1];
            } else if (MineCanvas.scrollMode == 2) {
                targetX = this.cursorPos[0];
                targetY = this.cursorPos[1];
            }
            // fixed point (16.16) number of cells from the screen centre to its edges
            int halfCols = (MineCanvas.screenWidth << 16) / 2 / MineCanvas.tileSize;
            int halfRows = (this.centerX << 16) / MineCanvas.cellsDown;
            int colShift = RecordStoreUtil.roundFixed(halfCols);
            int rowShift = RecordStoreUtil.roundFixed(halfRows);
            int originX = targetX - rowShift - colShift;
            int originY = targetY - rowShift + colShift;
            // Target pixel offsets of that origin cell: the horizontal offset follows x - y, and
            // the vertical offset follows x + y.
            int goalOffset = this.baseOffset - originY * this.cellWidth + originX * this.cellWidth;
            int goalRow = originY * this.cellHeight2 + originX * this.cellHeight2;
            // Each frame moves a quarter (mode 2) or half (mode 1) of the remaining distance, plus
            // one pixel so it always ends, clamped at the goal. For example, 10 left in mode 2
            // gives 10 / 4 = 2, then 3. A distance of -10 gives -2, then -3, because Java division
            // truncates toward zero.
            if (this.screenOffset != goalOffset) {
                int step = goalOffset - this.screenOffset;
                if (MineCanvas.scrollMode == 2) {
                    step /= 4;
                } else if (MineCanvas.scrollMode == 1) {
                    step /= 2;
                }
                if (goalOffset > this.screenOffset) {
                    this.screenOffset += ++step;
                    if (this.screenOffset > goalOffset) {
                        this.screenOffset = goalOffset;
                    }
                } else {
                    this.screenOffset += --step;
                    if (this.screenOffset < goalOffset) {
                        this.screenOffset = goalOffset;
                    }
                }
            }
            if (this.rowAdvance != goalRow) {
                int step = goalRow - this.rowAdvance;
                if (MineCanvas.scrollMode == 2) {
                    step /= 4;
                } else if (MineCanvas.scrollMode == 1) {
                    step /= 2;
                }
                if (goalRow > this.rowAdvance) {
                    this.rowAdvance += ++step;
                    if (this.rowAdvance > goalRow) {
                        this.rowAdvance = goalRow;
                    }
                } else {
                    this.rowAdvance += --step;
                    if (this.rowAdvance < goalRow) {
                        this.rowAdvance = goalRow;
                    }
                }
            }
            // Shifting by 16 happens after the subtraction. The fixed-point offsets are split back
            // into the two board diagonals and divided by cellsDown to get the top-left view cell.
            // scrollX and scrollY keep the pixels left over inside that cell.
            int offsetDelta = this.screenOffset - this.baseOffset << 16;
            int rowFixed;
            int diagonalA = (rowFixed = this.rowAdvance << 16) + offsetDelta / 2;
            int diagonalB = rowFixed - offsetDelta / 2;
            this.viewX = RecordStoreUtil.roundFixed(diagonalA / MineCanvas.cellsDown);
            this.viewY = RecordStoreUtil.roundFixed(diagonalB / MineCanvas.cellsDown);
            this.scrollX = ((this.screenOffset << 16) - ((this.baseOffset << 16) - (this.viewY << 16) * this.cellWidth + (this.viewX << 16) * this.cellWidth)) / 65535;
            this.scrollY = ((this.rowAdvance << 16) - ((this.viewY << 16) * this.cellHeight2 + (this.viewX << 16) * this.cellHeight2)) / 65535;
            // On reaching both goals, scrolling stops and the scroll offsets return to zero, so
            // later frames draw from viewX and viewY alone.
            if (this.screenOffset == goalOffset && this.rowAdvance == goalRow) {
                MineCanvas.scrollMode = 0;
                this.rowAdvance = 0;
                this.screenOffset = 0;
                this.scrollX = 0;
                this.scrollY = 0;
            }
        } else {
            // Without a scroll, any extra pan offset eases back to 0 by a third plus one pixel per
            // frame. For example, 10 becomes 6, then 3, then 1, then 0.
            if (this.offsetX2 != 0) {
                int step = (0 - this.offsetX2) / 3;
                if (0 > this.offsetX2) {
                    this.offsetX2 += ++step;
                    if (this.offsetX2 > 0) {
                        this.offsetX2 = 0;
                    }
                } else {
                    this.offsetX2 += --step;
                    if (this.offsetX2 < 0) {
                        this.offsetX2 = 0;
                    }
                }
            }
            if (this.offsetY2 != 0) {
                int step = (0 - this.offsetY2) / 3;
                if (0 > this.offsetY2) {
                    this.offsetY2 += ++step;
                    if (this.offsetY2 > 0) {
                        this.offsetY2 = 0;
                    }
                } else {
                    this.offsetY2 += --step;
                    if (this.offsetY2 < 0) {
                        this.offsetY2 = 0;
                    }
                }
            }
        }
        // Drawing starts two cells left and one row up, at negative pixel positions, and covers
        // eight extra rows so partly visible tiles fill the screen edges.
        int startCol = this.viewX - 2;
        int startRow = this.viewY - 1;
        int startX = -this.cellWidth - 30;
        int startY = -(MineCanvas.cellsDown + this.cellHeight2);
        int[] bases = this.tileBases;
        byte[][][] map = this.tileMap;
        int rowCount = this.visibleRows + 8;
        int playerX = -1;
        int playerY = -1;
        int bonusX = -1;
        int bonusY = -1;
        int blastX = -1;
        int blastY = -1;
        int panX = this.offsetX2 - this.offsetX - this.scrollX;
        int panY = this.offsetY2 - this.offsetY - this.scrollY;
        // The board is shifted by the whole part of the walking offset. In mode 0 the unit is
        // placed without it, so the board slides under the walking unit.
        int shiftX = panX - (this.playerOffset[this.selectedIndex][0] >> 16);
        int shiftY = panY - (this.playerOffset[this.selectedIndex][1] >> 16);
        graphics.setClip(0, 0, MineCanvas.screenWidth, MineCanvas.screenHeight);
        int col = startCol;
        int row = startRow;
        int y = startY;
        byte highlight = 0;
        int rowsLeft = rowCount;
        int rowIndex = 0;
        // isometric rows: each screen row walks one diagonal of the board
        while (--rowsLeft >= 0) {
            int cellX = col;
            int cellY = row;
            int x = startX;
            // Odd rows start half a tile further left and then advance col, while even rows
            // advance row. This staggers rows into the diamond layout. Each row stops early when x
            // reaches boardWidth or y drops below 0.
            if ((rowIndex & 1) == 1) {
                x -= this.cellWidth;
            }
            int colsLeft = this.visibleCols;
            for (; --colsLeft >= 0 && cellX < this.boardWidth && cellY >= 0; cellX++, cellY--) {
                if (cellY < this.boardHeight && cellX >= 0) {
                    tileDraw: {
                        int tile;
                        if ((tile = map[0][cellX][cellY]) != -1) {
                            // tile ids are stored as signed bytes
                            if (tile < -1 && tile > -100) {
                                tile += 256;
                            }
                            // Searches the tile groups from last to first for one whose id range
                            // [base, base + tileOffsets) contains the tile; if none matches,
                            // nothing is drawn for that tile. Tiles taller than cellsDown are
                            // lifted by the extra height so their bottom sits on the cell.
                            int group = this.tileCount;
                            int base;
                            do {
                                if (--group < 0) {
                                    break tileDraw;
                                }
                                base = bases[group];
                            } while (tile < base || tile >= base + this.tileOffsets[group]);
                            int lift;
                            if ((lift = this.tileHeights2[group] - MineCanvas.cellsDown) < 0) {
                                lift = 0;
                            }
                            // The cell is highlighted when it is the cursor cell (with no bonus
                            // running), or a cell near the cursor while showNeighbors is set, or
                            // an open neighbour at distance 1 while showMovable is set. In every
                            // case there must be no dialog mode, and the tile must be the current
                            // group's base + 8 or + 11.
                            highlight = (this.cursorPos[0] == cellX && this.cursorPos[1] == cellY && this.busy == 0
                                    || this.showNeighbors == flagOn && cellX - this.boardX >= 0 && cellY - this.boardY >= 0
                                    && cellX - this.boardX < this.cols && cellY - this.boardY < this.gridRows
                                    && RecordStoreUtil.isqrt((cellX - this.cursorPos[0]) * (cellX - this.cursorPos[0]) + (cellY - this.cursorPos[1]) * (cellY - this.cursorPos[1])) <= 1
                                    || this.showMovable == flagOn && cellX - this.boardX >= 0 && cellY - this.boardY >= 0
                                    && cellX - this.boardX < this.cols && cellY - this.boardY < this.gridRows
                                    && !MineCanvas.isFlagSet(this.board2[cellX - this.boardX][cellY - this.boardY], 128)
                                    && !MineCanvas.isFlagSet(this.board2[cellX - this.boardX][cellY - this.boardY], 32)
                                    && !MineCanvas.isFlagSet(this.board2[cellX - this.boardX][cellY - this.boardY], 64)
                                    && RecordStoreUtil.isqrt((cellX - this.cursorPos[0]) * (cellX - this.cursorPos[0]) + (cellY - this.cursorPos[1]) * (cellY - this.cursorPos[1])) == 1)
                                    && this.dialogMode == 0 && (map[0][cellX][cellY] == this.tileBases[this.tileGroup] + 8
                                    || map[0][cellX][cellY] == this.tileBases[this.tileGroup] + 11) ? flagOn : (byte) 0;
                            // The cursor sprite is drawn in part 2 before the tile and in part 1
                            // after all overlays, so it wraps around the tile. It is skipped
                            // during mode 1, on base + 8 tiles, under a popup and while a bonus
                            // runs.
                            if (this.cursorMode != 1 && map[0][cellX][cellY] != 8 + this.tileBases[this.tileGroup] && MineCanvas.dialog == null && this.cursorPos[0] == cellX && this.cursorPos[1] == cellY && MineCanvas.cursorSprite != null && this.busy == 0) {
                                this.drawSprite(graphics, x + shiftX, y + shiftY + 3, (byte) 2);
                            }
                            if (highlight == 0) {
                                // Inside the board, a flag-16 cell is left undrawn while busy2 is
                                // set. Cells under the unit get the plain frame 8, or frame 11
                                // where the tile is base + 11. Unit type 0 covers one cell; type 2
                                // covers its cell, the cell below it and the cell below and to the
                                // right.
                                if (cellX - this.boardX >= 0 && cellY - this.boardY >= 0 && cellX - this.boardX < this.cols && cellY - this.boardY < this.gridRows) {
                                    if (!this.busy2 || !MineCanvas.isFlagSet(this.board2[cellX - this.boardX][cellY - this.boardY], 16)) {
                                        int unitX = this.boundaryPoints[this.selectedIndex][0];
                                        int unitY = this.boundaryPoints[this.selectedIndex][1];
                                        if (MineCanvas.playerSprite != null && MineCanvas.playerSprite.isVisible() && (this.levelIndex[this.selectedIndex] == 0 && cellX == unitX && cellY == unitY || this.levelIndex[this.selectedIndex] == 2 && (cellX == unitX && cellY == unitY || cellX == unitX && cellY == unitY + 1 || cellX == unitX + 1 && cellY == unitY + 1))) {
                                            if (map[0][cellX][cellY] == 11 + this.tileBases[this.tileGroup]) {
                                                graphics.drawRegion(MineCanvas.tileImages[this.tileGroup], 11 * MineCanvas.tileSize, 0, MineCanvas.tileSize, this.tileHeights2[this.tileGroup], 0, x + shiftX, y - lift + shiftY, 0);
                                            } else {
                                                graphics.drawRegion(MineCanvas.tileImages[this.tileGroup], 8 * MineCanvas.tileSize, 0, MineCanvas.tileSize, this.tileHeights2[this.tileGroup], 0, x + shiftX, y - lift + shiftY, 0);
                                            }
                                        } else {
                                            graphics.drawRegion(MineCanvas.tileImages[group], (tile - base) * MineCanvas.tileSize, 0, MineCanvas.tileSize, this.tileHeights2[group], 0, x + shiftX, y - lift + shiftY, 0);
                                        }
                                    }
                                } else {
                                    graphics.drawRegion(MineCanvas.tileImages[group], (tile - base) * MineCanvas.tileSize, 0, MineCanvas.tileSize, this.tileHeights2[group], 0, x + shiftX, y - lift + shiftY, 0);
                                }
                            }
                        }
                    }
                    // Highlighted cells are drawn with frame 9 or 10 of the current group;
                    // blinkState picks which.
                    if (highlight == flagOn) {
                        if (this.blinkState == flagOn) {
                            graphics.drawRegion(MineCanvas.tileImages[this.tileGroup], MineCanvas.tileSize * 9, 0, MineCanvas.tileSize, this.tileHeights2[this.tileGroup], 0, x + shiftX, y - (this.tileHeights2[this.tileGroup] - MineCanvas.cellsDown) + shiftY, 0);
                        } else {
                            graphics.drawRegion(MineCanvas.tileImages[this.tileGroup], MineCanvas.tileSize * 10, 0, MineCanvas.tileSize, this.tileHeights2[this.tileGroup], 0, x + shiftX, y - (this.tileHeights2[this.tileGroup] - MineCanvas.cellsDown) + shiftY, 0);
                        }
                    }
                    // Records where the unit should be painted after the grid. spriteOffsetY
                    // raises it by the tileHeights entry of the tile it stands on, but only when
                    // that tile is in the current group.
                    if (MineCanvas.playerSprite != null && cellX == this.boundaryPoints[this.selectedIndex][0] && cellY == this.boundaryPoints[this.selectedIndex][1] && MineCanvas.playerSprite.isVisible()) {
                        byte standTile;
                        if ((standTile = map[0][cellX][cellY]) >= bases[this.tileGroup] && standTile < bases[this.tileGroup] + this.tileOffsets[this.tileGroup]) {
                            this.spriteOffsetY = MineCanvas.tileHeights[standTile - bases[this.tileGroup]];
                        } else {
                            this.spriteOffsetY = 0;
                        }
                        if (this.cursorMode == 0) {
                            playerX = x - this.offsetX - this.scrollX + this.offsetX2;
                            playerY = y - this.offsetY - this.scrollY + this.offsetY2 - this.spriteOffsetY;
                        } else {
                            playerX = x + shiftX;
                            playerY = y + shiftY - this.spriteOffsetY;
                        }
                    }
                    // Cells with flag 16 get a marker while busy2 or the radar is on, but only on
                    // rows strictly between scrollMax and bottomY. The radar uses the 18x19
                    // two-frame alternative image; otherwise tile frames 14 and 15 are used.
                    if ((this.busy2 || this.radarActive) && cellX >= this.boardX && cellY >= this.boardY && cellX - this.boardX < this.board2.length && cellY - this.boardY < this.board2[0].length && MineCanvas.isFlagSet(this.board2[cellX - this.boardX][cellY - this.boardY], 16) && cellY > this.scrollMax && cellY < this.bottomY) {
                        if (!this.busy2 && this.markerImageAlt != null) {
                            int frame = 0;
                            if (this.animTick2 > 6) {
                                ++frame;
                            }
                            graphics.drawRegion(this.markerImageAlt, frame * 18, 0, 18, 19, 0, x + shiftX + 11, y + shiftY - MineCanvas.tileHeights[map[0][cellX][cellY] - bases[this.tileGroup]] - 2, 0);
                        } else {
                            int frame = 14;
                            if (this.animTick2 > 6) {
                                ++frame;
                            }
                            graphics.drawRegion(MineCanvas.tileImages[this.tileGroup], MineCanvas.tileSize * frame, 0, MineCanvas.tileSize, this.tileHeights2[this.tileGroup], 0, x + shiftX, y + shiftY - (this.tileHeights2[this.tileGroup] - MineCanvas.cellsDown), 0);
                        }
                    }
                    // The blast cell is found while drawing. This sets mode 3 and skipTurn and
                    // starts blast pose 6, and repeats on every frame the cell is visible.
                    if (this.busy2 && this.blastCellX == cellX && this.blastCellY == cellY) {
                        blastX = x + shiftX;
                        blastY = y + shiftY;
                        this.cursorMode = 3;
                        MineCanvas.skipTurn = true;
                        this.updatePlayerSprite(6, this.stepDelay);
                    }
                    // The bonus is painted later at this cell's position, moved by the whole part
                    // of its offset and raised by its lift turnEnd.
                    if (this.busy == flagOn && cellX == this.bonusPosition[0] && cellY == this.bonusPosition[1]) {
                        bonusX = x - this.offsetX - this.scrollX + this.offsetX2 + this.cellWidth + (this.bonusVelocity[0] >> 16);
                        bonusY = y - this.offsetY - this.scrollY + this.offsetY2 + this.cellHeight2 + (this.bonusVelocity[1] >> 16) - this.turnEnd;
                    }
                    // In single play, the radar draws its line image along the top band row and
                    // the same image rotated 180 degrees (transform 3) along the bottom band row,
                    // for columns of the board only.
                    boolean inRadarColumn = this.screenState == 0 && this.radarActive && cellX >= this.boardX && cellX < this.boardX + this.cols;
                    if (inRadarColumn && this.scrollMax >= this.boardY && cellY == this.scrollMax) {
                        graphics.drawImage(this.markerImage, x + shiftX - 1, y + shiftY - 5, 0);
                    } else if (inRadarColumn && this.bottomY < this.boardY + this.gridRows && cellY == this.bottomY) {
                        graphics.drawRegion(this.markerImage, 0, 0, 42, 21, 3, x + shiftX - 1, y + shiftY - 5, 0);
                    }
                    if (this.cursorMode != 1 && map[0][cellX][cellY] != 8 + this.tileBases[this.tileGroup] && MineCanvas.dialog == null && this.cursorPos[0] == cellX && this.cursorPos[1] == cellY && MineCanvas.cursorSprite != null && this.busy == 0) {
                        this.drawSprite(graphics, x + shiftX, y + shiftY + 3, (byte) 1);
                    }
                }
                x += MineCanvas.tileSize;
            }
            y += this.cellHeight2;
            if ((rowIndex & 1) == 1) {
                ++col;
            } else {
                ++row;
            }
            ++rowIndex;
        }
        // The unit is painted after the grid so it is above every tile. Its reference pixel is
        // placed one cell width right and one cell height down from the recorded cell position.
        if (playerX != -1 && playerY != -1) {
            Sprite sprite = MineCanvas.playerSprite;
            if (sprite != null) {
                sprite.setRefPixelPosition(playerX + this.cellWidth, playerY + this.cellHeight2);
                // Unit type 0 in mode 1 is nudged by slideOffsets. The index is stepCounter - 1,
                // clamped to the table; for example, counter 0 uses row 0. Facings 1 and 3
                // subtract the x nudge and 0 and 2 add it.
                if (this.cursorMode == 1 && this.levelIndex[this.selectedIndex] == 0) {
                    int step;
                    if ((step = this.stepCounter - 1) >= this.slideOffsets[0].length) {
                        step = this.slideOffsets[0].length - 1;
                    }
                    if (step < 0) {
                        step = 0;
                    }
                    if (this.stepDelay == 1 || this.stepDelay == 3) {
                        sprite.setPosition(sprite.getX() - this.slideOffsets[step][0], sprite.getY() + this.slideOffsets[step][1]);
                    } else if (this.stepDelay == 2 || this.stepDelay == 0) {
                        sprite.setPosition(sprite.getX() + this.slideOffsets[step][0], sprite.getY() + this.slideOffsets[step][1]);
                    }
                } else if (this.cursorMode == 1 && this.levelIndex[this.selectedIndex] == 1) {
                    if (MineCanvas.celebrationSprite.getFrame() == 1) {
                        MineCanvas.celebrationSprite.defineReferencePixel(3, 0);
                    } else {
                        MineCanvas.celebrationSprite.defineReferencePixel(0, 0);
                    }
                    if (this.stepDelay == 1 || this.stepDelay == 3) {
                        MineCanvas.celebrationSprite.setTransform(2);
                        MineCanvas.celebrationSprite.setRefPixelPosition(sprite.getX() + 5, sprite.getY() + 42);
                    } else if (this.stepDelay == 2 || this.stepDelay == 0) {
                        MineCanvas.celebrationSprite.setTransform(0);
                        MineCanvas.celebrationSprite.setRefPixelPosition(sprite.getX() + MineCanvas.spriteWidths[1] - 5, sprite.getY() + 42);
                    }
                    MineCanvas.celebrationSprite.paint(graphics);
                    MineCanvas.celebrationSprite.nextFrame();
                } else if (this.cursorMode == 1 && this.levelIndex[this.selectedIndex] == 2) {
                    if (this.stepDelay == 1 || this.stepDelay == 3) {
                        MineCanvas.celebrationSprite.setTransform(2);
                        MineCanvas.celebrationSprite.setRefPixelPosition(sprite.getX() + 31, sprite.getY() + 18);
                    } else if (this.stepDelay == 2 || this.stepDelay == 0) {
                        MineCanvas.celebrationSprite.setTransform(0);
                        MineCanvas.celebrationSprite.setPosition(sprite.getX() + 27, sprite.getY() + 18);
                    }
                    if (this.stepDelay == 2 || this.stepDelay == 3) {
                        MineCanvas.celebrationSprite.paint(graphics);
                        MineCanvas.celebrationSprite.nextFrame();
                    }
                }
                sprite.paint(graphics);
                if (this.cursorMode == 1 && this.levelIndex[this.selectedIndex] == 2 && (this.stepDelay == 1 || this.stepDelay == 0)) {
                    MineCanvas.celebrationSprite.paint(graphics);
                    MineCanvas.celebrationSprite.nextFrame();
                }
                // In mode 8, type 0 places celebrationSprite 16 pixels down while the unit is on
                // frames 0 to 4 and 9 down after that. It only starts to animate from unit frame
                // 5.
                if (this.cursorMode == 8 && this.levelIndex[this.selectedIndex] == 0) {
                    int offsetY = 9;
                    if (sprite.getFrame() < 5) {
                        offsetY += 7;
                    }
                    if (this.stepDelay == 0 || this.stepDelay == 2) {
                        MineCanvas.celebrationSprite.setTransform(0);
                        MineCanvas.celebrationSprite.setRefPixelPosition(sprite.getX() + MineCanvas.spriteWidths[0] - 6, sprite.getY() + offsetY);
                    } else if (this.stepDelay == 3 || this.stepDelay == 1) {
                        MineCanvas.celebrationSprite.setTransform(2);
                        MineCanvas.celebrationSprite.setRefPixelPosition(sprite.getX() + 6, sprite.getY() + offsetY);
                    }
                    MineCanvas.celebrationSprite.paint(graphics);
                    if (sprite.getFrame() >= 5) {
                        MineCanvas.celebrationSprite.nextFrame();
                    }
                }
                // The unit always steps through its sequence, but on the last frame it wraps to
                // the first only when flipTable for the current levelTimer entry is 1; otherwise
                // it holds the final pose.
                if (sprite.getFrame() == sprite.getFrameSequenceLength() - 1 && MineCanvas.flipTable[MineCanvas.frameIndexes[MineCanvas.levelTimer]] == 1 || sprite.getFrame() < sprite.getFrameSequenceLength() - 1) {
                    sprite.nextFrame();
                }
            }
        }
        // Difficulty 1 moves the bonus by bonusOffsets row 0 before arrival. In stage 2 it uses
        // row frame - 6 together with that row's transform. Difficulty 3 in stage 2 swaps to its
        // second sequence at the last frame instead of wrapping.
        if (bonusX != -1 && bonusY != -1) {
            this.bonusSprite.setRefPixelPosition(bonusX, bonusY);
            if (this.difficulty2 == 1 && this.spriteStage == 0) {
                this.bonusSprite.setPosition(this.bonusSprite.getX() + MineCanvas.bonusOffsets[0][0], this.bonusSprite.getY() + MineCanvas.bonusOffsets[0][1]);
            } else {
                int offsetRow;
                if (this.difficulty2 == 1 && this.spriteStage == 2 && (offsetRow = this.bonusSprite.getFrame() - 6) >= 0) {
                    this.bonusSprite.setPosition(this.bonusSprite.getX() + MineCanvas.bonusOffsets[offsetRow][0], this.bonusSprite.getY() + MineCanvas.bonusOffsets[offsetRow][1] - 5);
                    this.bonusSprite.setTransform(MineCanvas.bonusOffsets[offsetRow][2]);
                }
            }
            this.bonusSprite.paint(graphics);
            if (this.difficulty2 == 3 && this.spriteStage == 2 && this.bonusSprite.getFrame() == this.bonusSprite.getFrameSequenceLength() - 1) {
                this.bonusSprite.setFrameSequence(MineCanvas.bonusFrames[3][1]);
            } else {
                this.bonusSprite.nextFrame();
            }
        }
        // The explosion is drawn each frame until drawExplosion returns true; bonusTaken then
        // stops further drawing.
        if (blastX != -1 && blastY != -1 && !this.bonusTaken) {
            this.bonusTaken = this.drawExplosion(graphics, blastX, blastY);
        }
        if (this.screenState != 0 && MineCanvas.dialogLock == flagOn) {
            this.drawStatus(graphics);
        }
        if (this.logoImage != null && this.dialogMode == 0) {
            // Shifting by 1 comes after the subtraction, so the logo is centred, then moved 29
            // pixels right. For example, a 100-pixel-wide logo gives (208 - 100) >> 1 = 54, plus
            // 29 = 83. Key digits sit at its four corners, and blinkState switches the text
            // between white and black.
            int logoX = (MineCanvas.screenWidth - this.logoImage.getWidth() >> 1) + 29;
            int logoY = this.centerX - (this.logoImage.getHeight() >> 1) + 3;
            graphics.drawImage(this.logoImage, logoX, logoY, 0);
            if (MineCanvas.controlMode == 0) {
                graphics.setFont(MineCanvas.font2);
                if (this.blinkState == flagOn) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(0);
                }
                graphics.drawString("4", logoX - MineCanvas.font2.stringWidth("4"), logoY - MineCanvas.font2.getHeight(), 0);
                graphics.drawString("2", logoX + this.logoImage.getWidth(), logoY - MineCanvas.font2.getHeight(), 0);
                graphics.drawString("8", logoX - MineCanvas.font2.stringWidth("8"), logoY + this.logoImage.getHeight(), 0);
                graphics.drawString("6", logoX + this.logoImage.getWidth(), logoY + this.logoImage.getHeight(), 0);
            } else {
                graphics.setFont(MineCanvas.font2);
                if (this.blinkState == flagOn) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(0);
                }
                graphics.drawString("1", logoX - MineCanvas.font2.stringWidth("4"), logoY - MineCanvas.font2.getHeight(), 0);
                graphics.drawString("3", logoX + this.logoImage.getWidth(), logoY - MineCanvas.font2.getHeight(), 0);
                graphics.drawString("7", logoX - MineCanvas.font2.stringWidth("8"), logoY + this.logoImage.getHeight(), 0);
                graphics.drawString("9", logoX + this.logoImage.getWidth(), logoY + this.logoImage.getHeight(), 0);
            }
        }
        // Row 88 holds two lines separated by '|', each centred at a quarter of the screen height;
        // the row must contain '|' for the substring calls to work.
        if (this.showTitle == flagOn) {
            String title = RecordStoreUtil.getRowName(88);
            String string = title.substring(0, title.indexOf("|"));
            int halfWidth = MineCanvas.font2.stringWidth(string) >> 1;
            graphics.setFont(MineCanvas.font2);
            if (this.blinkState == flagOn) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(0);
            }
            graphics.drawString(string, (MineCanvas.screenWidth >> 1) - halfWidth, MineCanvas.screenHeight >> 2, 0);
            String title2 = RecordStoreUtil.getRowName(88);
            String string2 = title2.substring(title2.indexOf("|") + 1);
            int halfWidth2 = MineCanvas.font2.stringWidth(string2) >> 1;
            graphics.drawString(string2, (MineCanvas.screenWidth >> 1) - halfWidth2, (MineCanvas.screenHeight >> 2) + MineCanvas.font2.getHeight() + 1, 0);
        }
        // Text row 29 is centred on screen while it blinks. It is shown once pendingMoves reaches
        // 60, with showHelp set, outside single play.
        if (this.pendingMoves >= 60 && this.showHelp == flagOn && this.screenState != 0 && this.blinkState == flagOn) {
            String string = RecordStoreUtil.getRowName(29);
            graphics.drawString(string, MineCanvas.screenWidth - MineCanvas.font2.stringWidth(string) >> 1, MineCanvas.screenHeight - MineCanvas.font2.getHeight() >> 1, 0);
        }
        // animated tiles: [anim, layer, x, y, frame, delay]
        for (int slot = 0; slot < this.animSlots.length; slot++) {
            int anim = this.animSlots[slot][0];
            if (this.animSlots[slot][5] == 0 || this.animSlots[slot][5] == -1) {
                this.animSlots[slot][4]++;
            }
            if (this.animSlots[slot][4] == this.animFrames[anim].length) {
                this.animSlots[slot][4] = 0;
                if (this.animSlots[slot][5] == 0) {
                    this.animSlots[slot][5] = this.animDelays[anim][0] + Math.abs(MineCanvas.random.nextInt() % 20);
                }
            } else if (this.animSlots[slot][5] > 0 && this.animSlots[slot][5] != -1) {
                this.animSlots[slot][5]--;
            }
            // The current frame id is written straight into tileMap at the slot's layer and cell,
            // so the tile drawing on the next call shows it.
            this.tileMap[this.animSlots[slot][1]][this.animSlots[slot][2]][this.animSlots[slot][3]] = (byte) this.animFrames[anim][this.animSlots[slot][4]];
        }
    }

}
