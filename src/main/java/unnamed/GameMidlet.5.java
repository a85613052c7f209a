/*
 * Runs a turn-based character on a grid and draws it with MIDP sprites. updateCharacter is a state
 * machine keyed on animState2: it walks the unit along bonusPath, picks a facing (drawMode), plays
 * timed action phases that call applyCellAction and finishTurn, and in two-player modes swaps
 * currentSlot and reloads the sprite sheet. paintCharacter and paintEffect read the same drawMode,
 * frameTimer and slot state to place and advance sprites. tickTimer keeps a pausable
 * elapsed-seconds clock. Text is shown through a single MenuPanel dialog; while it exists,
 * updateCharacter does nothing.
 */
package unnamed;

import SoldaLin.JAmain;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameMidlet
        extends GameCanvas
        implements Runnable {
    /**
     * Full-screen size; paintEffect restores the clip to it and showPendingDialog sizes the dialog
     * from its width.
     */
    private static int screenWidth = 176;
    private static int screenHeight = 208;
    public static SoundController soundManager = null;
    /**
     * flagOn and flagOff are the byte values that every flag field below is compared against.
     */
    public static byte flagOn = 1;
    public byte currentIndex = -1;
    public static byte flagOff = 0;
    public static JAmain midlet = null;
    private static byte dialogShown = flagOff;
    public static int tileSize2 = 24;
    public int cellHeight = tileSize2 - gridMargin;
    private static int inputFlags;
    private static int newKeys;
    private static int clearMask;
    public static int tickCount;
    private static int keyPressed;
    private static String resourcePath;
    private static final int[] keyCodes2;
    public static BitmapFont font;
    public static BitmapFont textRenderer;
    public static Font font2;
    public int centerX = screenHeight2 / 2;
    /**
     * Slot 0 or 1; it indexes the per-player arrays charType, bounds, gridCells and the sprite
     * tables looked up by charType.
     */
    public byte currentSlot = 0;
    public byte[] charType = new byte[2];
    /**
     * bounds[slot] holds the unit's cell as {x, y}; gridCells[slot] is zeroed whenever the unit
     * jumps straight to a path end.
     */
    public int[][] bounds = new int[2][2];
    public int[][] gridCells = new int[2][2];
    public int[] lastCursor = new int[2];
    private byte busyFlag = flagOff;
    public byte cursorState = 0;
    public int cursorCol2;
    public int cursorTicks;
    public long nextTickTime;
    public long startTime;
    public byte moveState = 1;
    public int stepCount;
    private static int cursorSlot;
    private static int animIndex;
    public int[] cursorCell = new int[2];
    private byte moveFlag = flagOff;
    private static Sprite cursorSprite;
    private static MenuPanel dialog;
    private static String pendingText;
    public byte mode2 = -1;
    public int offsetX = 0;
    public int offsetY = 0;
    public byte[][] cellFlags;
    public int originX;
    public int originZ;
    public int cellTotal = 0;
    /**
     * Phase of the character: 0 walking the path, 1 main action, 2 and 7 timed follow-ups, 4 idle,
     * 6 and 8 entry phases set elsewhere.
     */
    private byte animState2 = 4;
    public int[][] offsets;
    private static final int[][][] detectorFrames;
    private static final int[][] frameCounts;
    private static final int[] spriteWidths;
    private static final int[][] refPixels;
    private static final int[] bonusSpeeds;
    private static final int[] loopFlagsA;
    private static final int[] loopFlagsB;
    public byte lastMark;
    private static Sprite playerSprite;
    private static Sprite auxSprite;
    public byte actionReady;
    public byte finishReady;
    public int frameTimer;
    private byte drawMode;
    /**
     * Number of bonusPath entries already consumed; walking continues while bonusPath.size()
     * exceeds it.
     */
    private int bonusStep;
    public int lastSide;
    public Vector bonusPath;
    private static int[] frameMap;
    private static boolean[] toggleFlags;
    public int stepX;
    public int stepY;
    private byte finished;
    public boolean busy2;
    public int lastCellX;
    public int lastCellY;
    public int lastRow2;
    public int lastCol2;
    public int hitCount;
    public boolean hasExploded;
    private byte endGameFlag;
    /**
     * When set, the next turn switch keeps the current slot and is cleared afterwards.
     */
    public static boolean cursorPending;

    /**
     * The if blocks are sequential, not else-if, so one call can run several phases: reaching the
     * path end sets state 1 with actionReady, and the very next block consumes it and resets
     * frameTimer, after which the state 1 block counts it to 1. Block order matters, because a
     * transition only triggers blocks that come after it.
     */
    private void updateCharacter() {
        if (dialog != null) {
            return;
        }
        updateTurnPhase();
        // State 6 always faces drawMode 1 before playing detector animation 0.
        if (animState2 == 6) {
            drawMode = 1;
            updateDetector(0, drawMode);
        }
        // Path fully consumed: lastMark chooses between the main action (1) and the alternative
        // action (7).
        if (animState2 == 0 && bonusPath.size() == bonusStep) {
            if (lastMark == flagOff) {
                animState2 = 1;
            } else {
                animState2 = 7;
            }
            // Facing comes from the unit cell versus cursorCell: unit at (2,5) and cursor at (4,5)
            // gives 0, cursor at (2,3) gives 2, cursor at (2,7) gives 1, cursor at (0,5) gives 3.
            // A diagonal target leaves drawMode unchanged.
            if (bounds[currentSlot][0] < cursorCell[0] && bounds[currentSlot][1] == cursorCell[1]) {
                drawMode = 0;
            } else if (bounds[currentSlot][0] == cursorCell[0] && bounds[currentSlot][1] > cursorCell[1]) {
                drawMode = 2;
            } else if (bounds[currentSlot][0] == cursorCell[0] && bounds[currentSlot][1] < cursorCell[1]) {
                drawMode = 1;
            } else if (bounds[currentSlot][0] > cursorCell[0] && bounds[currentSlot][1] == cursorCell[1]) {
                drawMode = 3;
            }
            updateCursor(cursorCell[0], cursorCell[1]);
            actionReady = flagOn;
        }
        if (animState2 == 0 && bonusPath.size() > bonusStep) {
            // moveFlag skips the rest of the walk: all remaining steps count as consumed, the
            // sub-cell offset is zeroed and the unit is put on the last path cell.
            if (moveFlag == flagOn) {
                bonusStep = bonusPath.size();
                moveFlag = flagOff;
                int[] cells = gridCells[currentSlot];
                gridCells[currentSlot][1] = 0;
                cells[0] = 0;
                bounds[currentSlot][0] = ((int[]) bonusPath.elementAt(bonusPath.size() - 1))[0];
                bounds[currentSlot][1] = ((int[]) bonusPath.elementAt(bonusPath.size() - 1))[1];
                // lastCursor becomes the path's own array object, not a copy, so later writes
                // through either reference affect both.
                lastCursor = (int[]) bonusPath.elementAt(bonusPath.size() - 1);
            }
            // Element 0 of moveUnit's result becomes the new facing; the speed is chosen by the
            // character type of the active slot.
            drawMode = moveUnit(bounds[currentSlot], gridCells[currentSlot], drawMode, (byte) 0, bonusSpeeds[charType[currentSlot]])[0];
            updateDetector(1, drawMode);
        }
        if (actionReady == flagOn && animState2 == 1) {
            actionReady = flagOff;
            frameTimer = 0;
            updateDetector(2, drawMode);
        }
        if (actionReady == flagOn && animState2 == 7) {
            finished = flagOff;
            actionReady = flagOff;
            frameTimer = 0;
            updateDetector(3, drawMode);
            // If hasFlag reports neither 32 nor 64 for the target cell, the action is applied at
            // once and finished is set, so the state 7 timeout below does not apply it a second
            // time.
            if (!this.hasFlag(this.cellFlags[lastCellX - originX][lastCellY - originZ], 32) && !this.hasFlag(this.cellFlags[lastCellX - originX][lastCellY - originZ], 64)) {
                this.applyCellAction(0, 0, true, 2);
                finished = flagOn;
            }
        }
        if (animState2 == 2) {
            ++frameTimer;
            if (frameTimer >= frameCounts[charType[currentSlot]][5]) {
                animState2 = 4;
                actionReady = flagOn;
                updateDetector(4, drawMode);
                frameTimer = 0;
            }
        }
        // Each timed phase waits on its own column of frameCounts: 2 for state 1, 3 for state 7
        // and 5 for state 2.
        if (animState2 == 7) {
            ++frameTimer;
            if (frameTimer >= frameCounts[charType[currentSlot]][3]) {
                frameTimer = 0;
                if (finished == flagOff) {
                    this.applyCellAction(0, 0, true, 2);
                }
                animState2 = 4;
                actionReady = flagOn;
            }
        }
        if (animState2 == 1) {
            ++frameTimer;
            // Only character type 0 moves onto the target cell, on frame 5 of its action; the
            // short cast keeps only the low 16 bits.
            if (frameTimer == 5 && charType[currentSlot] == 0) {
                bounds[currentSlot][0] = (short) lastCellX;
                bounds[currentSlot][1] = (short) lastCellY;
            }
            if (frameTimer >= frameCounts[charType[currentSlot]][2]) {
                frameTimer = 0;
                hasExploded = false;
                hitCount = 0;
                int index = 0;
                int index2 = 0;
                // lastRow2 and lastCol2 are the target cell relative to originX and originZ, which
                // is how cellFlags is indexed.
                lastRow2 = lastCellX - originX;
                lastCol2 = lastCellY - originZ;
                hitCount = 0;
                this.applyCellAction(0, 0, false, 2);
                // applyCellAction counts into hitCount; reaching cellTotal sets hasExploded, and
                // the sound only plays when MenuScreen.nextMode is 1 and nextScreen is 0.
                if (hitCount >= cellTotal) {
                    if (MenuScreen.nextMode == 1 && MenuScreen.nextScreen == 0) {
                        soundManager.play(3);
                    }
                    hasExploded = true;
                    if (mode2 == 0) {
                        showMessage(StorageUtil.getName(163), -1, 3000, textRenderer, 50001);
                        // tickTimer computes elapsed time as now minus nextTickTime, so adding
                        // 20000 ms lowers the reported seconds by 20.
                        nextTickTime += 20000L;
                    }
                }
                // If busy2 is set after finishTurn, the state stays 1 and the next state 2
                // transition is skipped, but actionReady is still raised.
                this.finishTurn();
                if (!busy2) {
                    animState2 = 2;
                }
                actionReady = flagOn;
            }
        }
        // A set endGameFlag absorbs one turn end: it is cleared instead of raising finishReady.
        if (actionReady == flagOn && animState2 == 4) {
            actionReady = flagOff;
            if (endGameFlag == flagOff) {
                finishReady = flagOn;
            } else {
                endGameFlag = flagOff;
            }
            updateDetector(4, drawMode);
        }
        if (actionReady == flagOn && animState2 == 2) {
            frameTimer = 0;
            // Follow-up phase folds the four facings into two: 2 becomes 0 and 3 becomes 1.
            if (drawMode == 2) {
                drawMode = 0;
            } else if (drawMode == 3) {
                drawMode = 1;
            }
            actionReady = flagOff;
            if (endGameFlag == flagOff) {
                finishReady = flagOn;
            } else {
                endGameFlag = flagOff;
            }
            updateDetector(5, drawMode);
        }
        // Turn switch, only in modes above 1 once an idle phase has raised finishReady.
        if (mode2 > 1 && finishReady == flagOn && animState2 == 4) {
            animState2 = 4;
            updateDetector(4, drawMode);
            finishReady = flagOff;
            int keyIndex = 0;
            // In mode 3, switching to slot 1 selects keyCodes2[3] and switching to slot 0 selects
            // keyCodes2[1]; a pending cursor keeps the slot and index 0, which in mode 3 means an
            // empty message.
            if (!cursorPending) {
                if (currentSlot == 0) {
                    currentSlot = 1;
                    if (mode2 == 3) {
                        keyIndex = 3;
                    }
                } else {
                    currentSlot = 0;
                    if (mode2 == 3) {
                        keyIndex = 1;
                    }
                }
            }
            cursorPending = false;
            Object placeholder = null;
            String text;
            if (mode2 == 3 && keyIndex == 0) {
                text = "";
            } else {
                text = StorageUtil.getName(keyCodes2[keyIndex]);
            }
            playerSprite.setVisible(false);
            String fullText;
            if (mode2 == 2) {
                // '#' in the message is replaced by the player number
                fullText = new StringBuffer().append(text.substring(0, text.indexOf('#'))).append(currentSlot + 1).append(text.substring(text.indexOf('#') + 1)).toString();
            } else {
                fullText = text;
            }
            showMessage(fullText, 0, 2000, font, 50001);
            // lastSide records whose sheet is loaded, so the sheet is only reloaded when the
            // active slot changes. For example, with charType {0, 2}, moving to slot 1 loads
            // resourcePath + "c3.png".
            if (lastSide != currentSlot) {
                // The old sprites are pointed at a 1x1 image and dropped before Systemgc, so the
                // large sheet can be reclaimed before the next one is loaded.
                Image image = Image.createImage((int) 1, (int) 1);
                playerSprite.setImage(image, 1, 1);
                if (auxSprite != null) {
                    auxSprite.setImage(image, 1, 1);
                    auxSprite = null;
                }
                playerSprite = null;
                JAmain.Systemgc();
                Image image1 = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("c").append(charType[currentSlot] + 1).append(".png").toString());
                playerSprite = new Sprite(image1, spriteWidths[charType[currentSlot]], image1.getHeight());
                playerSprite.setVisible(false);
                JAmain.Systemgc();
                playerSprite.defineReferencePixel(refPixels[charType[currentSlot]][0], refPixels[charType[currentSlot]][1]);
                // Transform 2 is Sprite.TRANS_MIRROR, so the new sheet starts flipped
                // horizontally.
                playerSprite.setTransform(2);
                playerSprite.setFrameSequence(detectorFrames[charType[currentSlot]][4]);
                lastSide = currentSlot;
            }
        }
        if (actionReady == flagOn && animState2 == 8) {
            actionReady = flagOff;
            // Character type 2 swaps to its c3w.png sheet with 54-pixel frames for state 8, and
            // the saved reference position keeps it in the same screen spot.
            if (charType[currentSlot] == 2) {
                int refPixelX = playerSprite.getRefPixelX();
                int refPixelY = playerSprite.getRefPixelY();
                Image image = Image.createImage((int) 1, (int) 1);
                playerSprite.setImage(image, 1, 1);
                playerSprite = null;
                JAmain.Systemgc();
                Image image1 = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("c3w.png").toString());
                playerSprite = new Sprite(image1, 54, image1.getHeight());
                playerSprite.defineReferencePixel(24, 42);
                playerSprite.setRefPixelPosition(refPixelX, refPixelY);
                JAmain.Systemgc();
            }
            updateDetector(7, drawMode);
            if (playerSprite != null) {
                playerSprite.setVisible(true);
            }
        }
    }

    // action 0 starts, 1 resets, 2 pauses or resumes; returns the elapsed seconds plus the given offset
    private int tickTimer(int action, int ticks) {
        // While cursorState is on, the clock always reports 0 and ignores every action.
        if (cursorState == flagOn) {
            return 0;
        }
        if (action == 0 && moveState == 1) {
            cursorCol2 = 0;
            nextTickTime = System.currentTimeMillis();
            moveState = 0;
        } else {
            if (action == 1) {
                cursorCol2 = 0;
                nextTickTime = System.currentTimeMillis();
                moveState = 1;
                return 0;
            }
            // Pausing records startTime; resuming moves nextTickTime forward by the paused span.
            // Started at T and paused from T+10s to T+15s, at T+20s the clock reads 15 plus
            // cursorTicks.
            if (action == 2 && moveState != 2) {
                startTime = System.currentTimeMillis();
                moveState = 2;
            } else if (action == 2 && moveState == 2) {
                nextTickTime += System.currentTimeMillis() - startTime;
                moveState = 0;
            }
        }
        // A nonzero ticks replaces the offset added to every later reading; 0 keeps the previous
        // one.
        if (ticks != 0) {
            cursorTicks = ticks;
        }
        if (moveState != 2 && moveState != 1) {
            // Only a running clock is recomputed; a paused or reset clock returns the last
            // stepCount.
            cursorCol2 = (int) (System.currentTimeMillis() - nextTickTime) / 1000 + cursorTicks;
            stepCount = cursorCol2;
            return cursorCol2;
        }
        return stepCount;
    }

    private void paintEffect(Graphics g, int cursorRow, int cursorCol, byte phase) {
        if (busyFlag == flagOn) {
            return;
        }
        // The effect is drawn three cell heights above the given y.
        cursorSprite.setPosition(cursorRow, cursorCol - cellHeight * 3);
        // Phase 2 paints only the top half of the sprite and other phases only the bottom half
        // plus one row, so the two halves can be drawn in separate passes.
        if (phase == 2) {
            g.setClip(cursorRow, cursorCol - cellHeight * 3, cursorSprite.getWidth(), cursorSprite.getHeight() >> 1);
        } else {
            g.setClip(cursorRow, cursorCol - cellHeight * 3 + (cursorSprite.getHeight() >> 1), cursorSprite.getWidth(), (cursorSprite.getHeight() >> 1) + 1);
        }
        cursorSprite.paint(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (phase == 2) {
            return;
        }
        // toggleFlags flips on every non-phase-2 call, and the frame only advances when it was
        // false, so the animation runs at half the call rate.
        if (toggleFlags[cursorSlot]) {
            toggleFlags[cursorSlot] = !toggleFlags[cursorSlot];
            return;
        }
        toggleFlags[cursorSlot] = !toggleFlags[cursorSlot];
        // On the last frame, nextFrame (which wraps to frame 0) is only called when loopFlagsA
        // allows looping; otherwise the animation holds its final frame.
        if (cursorSprite.getFrame() == cursorSprite.getFrameSequenceLength() - 1 && loopFlagsA[frameMap[cursorSlot]] == 1 || cursorSprite.getFrame() < cursorSprite.getFrameSequenceLength() - 1) {
            cursorSprite.nextFrame();
        }
    }

    private byte paintCharacter(Graphics g, int playerRow, int playerCol) {
        if (playerSprite == null) {
            return 0;
        }
        // stepX and stepY are added to the given position as an extra pixel offset.
        playerSprite.setRefPixelPosition(playerRow + stepX, playerCol + stepY);
        if (animState2 == 1 && charType[currentSlot] == 0) {
            int frame;
            // The offsets row is frameTimer - 1, clamped to 0 and to offsets.length - 1.
            if ((frame = frameTimer - 1) >= offsets.length) {
                frame = offsets.length - 1;
            }
            if (frame < 0) {
                frame = 0;
            }
            // Facings 1 and 3 subtract the x offset, mirroring the motion; 0 and 2 add it.
            if (drawMode != 1 && drawMode != 3) {
                if (drawMode == 2 || drawMode == 0) {
                    playerSprite.setPosition(playerSprite.getX() + offsets[frame][0], playerSprite.getY() + offsets[frame][1]);
                }
            } else {
                playerSprite.setPosition(playerSprite.getX() - offsets[frame][0], playerSprite.getY() + offsets[frame][1]);
            }
        } else if (animState2 == 1 && charType[currentSlot] == 1) {
            // For character type 1 the attached sprite shifts its reference pixel 3 pixels on
            // frame 1. It sits near the right edge unflipped for facings 0 and 2, or mirrored near
            // the left edge for 1 and 3.
            if (auxSprite.getFrame() == 1) {
                auxSprite.defineReferencePixel(3, 0);
            } else {
                auxSprite.defineReferencePixel(0, 0);
            }
            if (drawMode != 1 && drawMode != 3) {
                if (drawMode == 2 || drawMode == 0) {
                    auxSprite.setTransform(0);
                    auxSprite.setRefPixelPosition(playerSprite.getX() + spriteWidths[1] - 5, playerSprite.getY() + 42);
                }
            } else {
                auxSprite.setTransform(2);
                auxSprite.setRefPixelPosition(playerSprite.getX() + 5, playerSprite.getY() + 42);
            }
            auxSprite.paint(g);
            auxSprite.nextFrame();
        } else if (animState2 == 1 && charType[currentSlot] == 2) {
            if (drawMode != 1 && drawMode != 3) {
                if (drawMode == 2 || drawMode == 0) {
                    auxSprite.setTransform(0);
                    auxSprite.setPosition(playerSprite.getX() + 27, playerSprite.getY() + 18);
                }
            } else {
                auxSprite.setTransform(2);
                auxSprite.setRefPixelPosition(playerSprite.getX() + 31, playerSprite.getY() + 18);
            }
            // Painting the attached sprite before the player for facings 2 and 3, and after it for
            // 1 and 0, puts it behind or in front of the character.
            if (drawMode == 2 || drawMode == 3) {
                auxSprite.paint(g);
                auxSprite.nextFrame();
            }
        }
        playerSprite.paint(g);
        if (animState2 == 1 && charType[currentSlot] == 2) {
            if (drawMode == 1 || drawMode == 0) {
                auxSprite.paint(g);
                auxSprite.nextFrame();
            }
        }
        // In state 8, character type 0 draws its attached sprite 16 pixels below the sprite top
        // while the player frame is below 5 and 9 pixels below after that; it only animates from
        // frame 5 onward.
        if (animState2 == 8 && charType[currentSlot] == 0) {
            int offsetY = 9;
            if (playerSprite.getFrame() < 5) {
                offsetY += 7;
            }
            if (drawMode != 0 && drawMode != 2) {
                if (drawMode == 3 || drawMode == 1) {
                    auxSprite.setTransform(2);
                    auxSprite.setRefPixelPosition(playerSprite.getX() + 6, playerSprite.getY() + offsetY);
                }
            } else {
                auxSprite.setTransform(0);
                auxSprite.setRefPixelPosition(playerSprite.getX() + spriteWidths[0] - 6, playerSprite.getY() + offsetY);
            }
            auxSprite.paint(g);
            if (playerSprite.getFrame() >= 5) {
                auxSprite.nextFrame();
            }
        }
        // Same hold-or-loop rule as paintEffect, but it reads loopFlagsB through
        // frameMap[animIndex].
        if (playerSprite.getFrame() == playerSprite.getFrameSequenceLength() - 1 && loopFlagsB[frameMap[animIndex]] == 1 || playerSprite.getFrame() < playerSprite.getFrameSequenceLength() - 1) {
            playerSprite.nextFrame();
        }
        return drawMode;
    }

    public static void resetCounters() {
        // Clears all key and tick input state.
        inputFlags = 0;
        clearMask = 0;
        newKeys = 0;
        keyPressed = 0;
        tickCount = 0;
    }

    private void paintCanvas(Graphics g) {
        super.paint(g);
    }

    /**
     * Only stores the text; showPendingDialog later turns it into the dialog. Input state is
     * cleared either way.
     */
    private static void setPendingText(String text) {
        pendingText = text;
        resetCounters();
    }

    /**
     * Builds the dialog once from pendingText, then nulls pendingText so the same text is not
     * shown twice.
     */
    private static void showPendingDialog() {
        if (pendingText != null) {
            int panelWidth = screenWidth - 25;
            int top = 0;
            int height;
            if (textRenderer != null) {
                // Four text lines with 3 pixels of spacing each, from the bitmap font if present,
                // else the system font; a 12-pixel line gives a 60-pixel panel.
                height = 4 * (textRenderer.lineHeight + 3);
            } else {
                height = 4 * (font2.getHeight() + 3);
            }
            // Centred horizontally: at 176 wide the panel is 151 pixels wide and starts at x 12,
            // 23 pixels from the top.
            int left = (screenWidth - panelWidth) / 2;
            resetCounters();
            dialog = new MenuPanel(pendingText, left, 23, panelWidth, height, 2, 2, 2, 4608, textRenderer);
            pendingText = null;
            dialogShown = flagOn;
        }
    }

}
