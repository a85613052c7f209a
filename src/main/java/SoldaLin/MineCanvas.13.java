/*
 * Draws a scrolling tile board with a highlighted cursor, moves a player sprite cell by cell along
 * a recorded path, and runs frame-counted end-of-level and result sequences on a game canvas.
 * drawBoard is the per-frame entry: it calls advanceTurn first, eases the scroll offsets, paints
 * two tile passes and the cursor, then draws overlays chosen by flags. drawBoard and advanceTurn
 * share fields: drawBoard sets cursorMode 3 when it draws the selected cell during busy2, and
 * advanceTurn counts frames in pendingMoves and sets dialogLock, blockedA and blockedB, which
 * drawBoard reads. moveUnit walks moveHistory through pathIndex with the static playerSprite that
 * loadUnitSprite replaces.
 */
package SoldaLin;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Sound;
import unnamed.RecordStoreUtil;

/**
 * Game canvas: draws the board and the cursor, moves the player sprite along
 * its path and runs the end-of-level sequence.
 */
public final class MineCanvas extends GameCanvas implements Runnable {

    /**
     * Default canvas size in pixels; drawBoard and drawStatusBar clear, clip and centre text
     * against these two values.
     */
    private static int screenWidth = 208;
    private static int screenHeight = 208;

    /** Sound player; may be null. */
    public static Sound soundPlayer = null;

    public static final Random random = new Random();
    /**
     * Value used as "on" for every byte flag in this class (blinkState, boardDirty, blockedA,
     * blockedB, autoMode, dialogLock, showCelebration); 0 is "off".
     */
    private static byte flagOn = 1;
    private static byte focusIndex = 0;

    public static JAmain mainMidlet = null;

    private static Graphics graphics = null;

    private int messageDuration = 1500;
    /**
     * Row ids for RecordStoreUtil.getRowName: index 0 when screenState is neither 2 nor 3, 1 +
     * selectedIndex in state 2, 3 + selectedIndex in state 3, and 5 when the two flagCounts are
     * equal.
     */
    private static final int[] messageIds = {76, 77, 78, 79, 80, 81};
    public String statusText = "";
    private byte progress = 0;
    private int delay = 500;
    private static String resourcePath;
    public static unnamed.Font font;
    public static unnamed.Font settings;
    private static Font font2;
    public byte blinkState = 0;
    private byte selectedIndex = 0;
    /**
     * Unit type of each of the two sides, indexed by selectedIndex; it picks the c<n>.png sheet in
     * loadUnitSprite and the animTable row in moveUnit.
     */
    private byte[] levelIndex = new byte[2];
    /**
     * Target cell copied from moveHistory[pathIndex] by moveUnit; it keeps its last value once
     * pathIndex passes the end of the history.
     */
    private int[] lastCell = new int[2];
    /**
     * Side of the target cell relative to the unit, set by moveUnit: 0 when the target has a
     * larger x, 1 a larger y, 2 a smaller y, 3 a smaller x.
     */
    private byte bonusSide = 0;
    private int levelIndex2;
    private boolean bonusTaken = false;
    private int animTick2 = 0;
    private int animFrame2 = 0; // active frame of animation
    private static Image[] tileImages;
    private byte blockedA = 0;
    private byte blockedB = 0;
    private int cellCount;
    private byte hintMode = 1;
    private int[] cursorPos = new int[2]; // cell of the cursor on the board
    private static byte[][] moveTable; // [side][direction] -> new direction
    private static int[][][] animTable;
    private static final byte[][] bonusData;
    private static final int[][][] bonusFrames;
    private byte busy = 0;
    private Sprite bonusSprite = null;
    private byte spriteStage = 0;
    private byte bobPhase = 0;
    private static Sprite cursorSprite;
    private byte screenState = -1;
    private boolean radarActive = false;
    private byte[][] board2; // flag bits of each cell
    /**
     * Layer 0 holds the tile frame index of each cell in whole-board coordinates, while board2
     * covers only the cols by gridRows area starting at boardX, boardY, so board2 reads subtract
     * those origins.
     */
    private byte[][][] tileMap;
    private int boardWidth;
    private int boardHeight;
    private int cols;
    private int boardX;
    private int gridRows;
    private int boardY;
    private int maxTime = 0;
    private byte cursorMode = 4;
    private static final int[][][] frameSequences;

    private static final int[] spriteWidths;
    private static final int[][] refPixels;
    private static Sprite playerSprite;
    private static Sprite celebrationSprite;

    private byte showCelebration; // 1 = show celebration sprite
    private byte stepDelay;
    /** Index of the next step in moveHistory. */
    private int pathIndex;
    /** Tick counter of the end-of-level sequence. */
    private int pendingMoves;
    private static byte dialogLock; // 1 = draw the result status
    private Vector moveHistory;
    private byte difficulty2;
    private byte autoMode;
    private long elapsedBonus;
    private int viewX; // camera left column
    private int viewY; // camera top row
    private int offsetX2; // horizontal scroll-tween offset
    private int offsetY2; // vertical scroll-tween offset
    private int cellWidth; // pixel width of a single cell
    private int cellOffsetX;
    private int cellOffsetY;
    // 0 = camera follows the moving unit
    private static byte cursorMode2;
    private byte boardDirty;
    private boolean busy2;
    /**
     * Per-side counts; once their sum plus cellCount equals cols * gridRows, advanceTurn starts
     * the end-of-level sequence, and the larger count picks the winning side.
     */
    private int[] flagCounts;
    private int selectedX; // column of the selected cell
    private int selectedY; // row of the selected cell
    private int[] tileBases;
    private long lastTick;
    private byte passCount;
    private int resultIndex;
    private int displayedCoins;
    private byte nextState;
    /**
     * Pixel step between neighbouring cells; frameWidth and frameHeight are the size of one tile
     * frame in the strip, and frames larger than the step overlap the next cell.
     */
    private short frameSize;
    private short frameWidth;
    private short frameHeight;
    /**
     * Sub-cell scroll position subtracted from the drawing origin in drawBoard, together with one
     * frameSize so the partly visible column and row before viewX and viewY are drawn.
     */
    private short offsetXScaled;
    private short offsetYScaled;

    /**
     * Paints one frame and advances per-frame state: advanceTurn runs first, then the animation
     * counters and scroll easing, then two tile passes, the cursor sprite and the overlays chosen
     * by dialogLock, blockedA and blockedB. Nothing is cleared or drawn while board2, tileMap or
     * tileImages is null, but advanceTurn still runs.
     */
    private void drawBoard(Graphics g) {
        advanceTurn();
        if ((board2 == null) || (tileMap == null) || (tileImages == null)) {
            return;
        }
        tick();
        animTick2++;
        // animFrame2 advances once every 13 calls (animTick2 counts 0 to 12 and resets on reaching
        // 13) and wraps after 3, so it cycles 0, 1, 2, 3.
        if (animTick2 > 12) { // Animation tick
            animFrame2++;
            animTick2 = 0;
        }
        if (animFrame2 > 3) {
            animFrame2 = 0;
        }
        // ease the scroll offsets back to zero
        if (offsetX2 != 0) {
            // Moves a third of the way to zero plus one extra pixel, so small offsets still reach
            // zero: from 10 the steps are 6, 3, 1, 0, and the clamp keeps it from passing zero.
            int i = (0 - offsetX2) / 3;
            if (0 > offsetX2) {
                i++;
                offsetX2 += i;
                if (offsetX2 > 0) {
                    offsetX2 = 0;
                }
            } else {
                i--;
                offsetX2 += i;
                if (offsetX2 < 0) {
                    offsetX2 = 0;
                }
            }
        }
        if (offsetY2 != 0) {
            // Same easing for the vertical offset; from -10 it goes -6, -3, -1, 0.
            int i = (0 - offsetY2) / 3;
            if (0 > offsetY2) {
                i++;
                offsetY2 += i;
                if (offsetY2 > 0) {
                    offsetY2 = 0;
                }
            } else {
                i--;
                offsetY2 += i;
                if (offsetY2 < 0) {
                    offsetY2 = 0;
                }
            }
        }
        int flaggedCount = 0;
        byte objGrid[][][] = tileMap;
        int explosionX = -1;
        int explosionY = -1;
        int fg = 0;
        // The whole screen is cleared each frame because the tile loops leave everything outside
        // the board undrawn.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int underTile = 0;
        int bgtile = 0;
        int gridCursorX = 0;
        int gridCursorY = 0;
        int flaggedCount2 = 0;
        int cursorId = 0;
        // two passes: layer 0 = background tiles, layer 1 = highlights, markers and cursor
        for (int i = 0; i < 2; i++) {
            // Drawing starts one cell up and left of the view (viewX - 1, viewY - 1 and minus
            // frameSize) to fill the partly scrolled-in column and row; each loop stops at the
            // screen edge or the board edge, whichever comes first.
            int initX = (-offsetXScaled + offsetX2) - frameSize;
            int initY = (-offsetYScaled + offsetY2) - frameSize;
            int x = viewX - 1;
            // Column/row loops iterate over all visible board columns and rows
            for (int xPos = initX; (xPos < (screenWidth)) && (x < (boardWidth)); x++, xPos += frameSize) {
                int y = viewY - 1;

                for (int yPos = initY; (yPos < (screenHeight)) && (y < (boardHeight)); y++, yPos += frameSize) {
                    // The column or row at -1 has no cell, so only indices from 0 up reach
                    // tileMap.
                    if ((x >= 0) && (y >= 0)) {
                        // clip the last row and column of the board
                        int clipY = y == boardY + gridRows - 1 ? frameHeight - frameSize : 0;
                        int clipX = x == boardX + cols - 1 ? frameWidth - frameSize : 0;
                        // Frame n starts at n * frameWidth in tileImages[0]. Type -1 is skipped,
                        // and type 11 is left to the second pass so it lands over everything drawn
                        // in the first.
                        byte tileType = objGrid[0][x][y];
                        if (i == 0) {
                            if (tileType != -1 && tileType != 11) {
                                g.drawRegion(tileImages[0], tileType * frameWidth, 0, frameWidth - clipX, frameHeight - clipY, 0, xPos, yPos, 0);
                            }
                        } else {
                            byte flag;
                            // highlight a hidden cell under the cursor or next to it
                            if ((flag = ((cursorPos[0] == x && cursorPos[1] == y && busy == 0)
                                    || (boardDirty == flagOn && x - boardX >= 0 && y - boardY >= 0
                                    && x - boardX < cols && y - boardY < gridRows
                                    && !isFlagSet(board2[x - boardX][y - boardY],
                                    128) && !isFlagSet(board2[x - boardX][y - boardY], 32)
                                    && !isFlagSet(board2[x - boardX][y - boardY],
                                    64) && RecordStoreUtil.isqrt((x - cursorPos[0]) * (x - cursorPos[0])
                                    + (y - cursorPos[1]) * (y - cursorPos[1])) == 1) ? flagOn : (byte) 0)) == flagOn
                                    && tileMap[0][x][y] == 11) {
                                if (blinkState == flagOn) {
                                    g.drawRegion(tileImages[0], 9 * frameWidth, 0, frameWidth - clipX, frameHeight - clipY, 0, xPos, yPos, 0);
                                } else {
                                    g.drawRegion(tileImages[0], 10 * frameWidth, 0, frameWidth - clipX, frameHeight - clipY, 0, xPos, yPos, 0);
                                }
                            } else if (tileMap[0][x][y] == 11 && flag == 0) {
                                g.drawRegion(tileImages[0], 11 * frameWidth, 0, frameWidth - clipX, frameHeight - clipY, 0, xPos, yPos, 0);
                            }
                            // While busy2 or radarActive is set, cells with bit 16 in board2 get
                            // an overlay that shows frame 14 and then frame 15 for ticks 7 to 12
                            // of each 13-call animTick2 cycle.
                            if (((busy2) || radarActive) && x >= boardX
                                    && y >= boardY) {
                                if (x - boardX < board2.length) {
                                    if (y - boardY < board2[0].length) {
                                        if (isFlagSet(board2[x - boardX][y - boardY], 16)) {
                                            int tile = 14;
                                            if (animTick2 > 6) {
                                                tile++;
                                            }
                                            g.drawRegion(tileImages[0], frameWidth * tile, 0, frameWidth - clipX, frameHeight - clipY, 0, xPos, yPos, 0);
                                        }
                                    }
                                }
                            }
                            // During busy2, drawing the selected cell stores its screen position
                            // for drawExplosion and sets cursorMode 3, which makes advanceTurn run
                            // its cursorMode 3 branch from the next frame on.
                            if (!(busy2) || (selectedX != x) || (selectedY != y)) {
                            } else {
                                // remember the screen position of the selected cell and enter state 3
                                explosionX = xPos;
                                explosionY = yPos;
                                cursorMode = 3;
                            }
                            // The position only changes while the cursor cell is on screen;
                            // otherwise the sprite keeps its last place.
                            if ((x == cursorPos[0]) && (y == cursorPos[1])) {
                                // place the cursor sprite on its cell
                                cursorSprite.setPosition(xPos, yPos);
                            }
                        }
                    }
                }
            }
        }
        // draw and animate the cursor sprite
        cursorSprite.paint(g);
        cursorSprite.nextFrame();
        // The cursor was painted after both passes so it sits over every tile. drawExplosion is
        // called each frame the selected cell is on screen until it returns true; after that
        // bonusTaken skips the call while it stays true.
        if ((explosionX != -1) && (explosionY != -1) && !(bonusTaken)) {
            bonusTaken = drawExplosion(g, explosionX, explosionY);
        }
        // dialogLock is set at tick 25 of the end-of-level sequence in advanceTurn.
        if (dialogLock == flagOn) {
            drawStatus(g);
        }
        // Row 88 must contain a '|': the text before it is centred at a quarter of the screen
        // height and the text after it one line plus a pixel lower; without the '|', substring(0,
        // -1) throws.
        if (blockedA == flagOn) {
            String textCopy;
            String text = (textCopy = RecordStoreUtil.getRowName(88)).substring(0, textCopy.indexOf("|"));
            int textWidth = settings.textWidth(text) >> 1;
            settings.drawText(g, text, (screenWidth >> 1) - textWidth, screenHeight >> 2);
            textCopy = RecordStoreUtil.getRowName(88);
            text = textCopy.substring(((textCopy.indexOf("|")) + 1));
            textWidth = settings.textWidth(text) >> 1;
            settings.drawText(g, text, (screenWidth >> 1) - textWidth, (screenHeight >> 2) + settings.lineHeight() + 1);
        }
        // Blinking prompt, shown once the end-of-level counter has reached 40 with blockedB on and
        // screenState not 0, on the frames where blinkState is on.
        if (pendingMoves >= 40 && blockedB == flagOn && screenState != 0
                && blinkState == flagOn) {
            String innerText1 = RecordStoreUtil.getRowName(29);
            // Shift binds looser than minus, so these compute (screenWidth - width) >> 1 and
            // (screenHeight - lineHeight) >> 1 and centre the text.
            settings.drawText(g, innerText1, screenWidth - settings.textWidth(innerText1) >> 1, screenHeight - settings.lineHeight() >> 1);
        }
    }

    /**
     * Runs once per drawn frame and drives two frame-counted sequences that share pendingMoves as
     * their clock: the end-of-level sequence once every cell is counted, and the cursorMode 3
     * sequence set by drawBoard. When both are active in one frame, pendingMoves advances twice.
     */
    private void advanceTurn() {
        // every cell resolved: run the end-of-level sequence
        if (blockedB == 0 && flagCounts[0] + flagCounts[1] + cellCount == cols * gridRows && pendingMoves < 40) {
            pendingMoves++;
            // Tick 1 shows the finishing pose through updatePlayerSprite, makes the player visible
            // in autoMode and, with hintMode 0, calls elapsedTime(2, 0).
            if (pendingMoves == 1) {
                updatePlayerSprite(4, stepDelay);
                if (autoMode == flagOn) {
                    playerSprite.setVisible(true);
                }
                if (hintMode == 0) {
                    elapsedTime(2, 0);
                }
            }
            // Tick 5 picks the result: in screenState 2 or 3 the side with the larger count
            // becomes selectedIndex and its sheet is loaded, e.g. counts 40 and 24 give
            // selectedIndex 0; equal counts keep the current selectedIndex and use messageIds[5].
            if (pendingMoves == 5) {
                if (screenState == 2 || screenState == 3) {
                    int score = 0;
                    if (flagCounts[0] == flagCounts[1]) {
                        score = 1;
                    }
                    if (flagCounts[0] > flagCounts[1]) {
                        selectedIndex = 0;
                        loadUnitSprite(levelIndex[selectedIndex]);
                    }
                    if (flagCounts[0] < flagCounts[1]) {
                        selectedIndex = 1;
                        loadUnitSprite(levelIndex[selectedIndex]);
                    }
                    if (score != 0) {
                        showMessage(RecordStoreUtil.getRowName(messageIds[5]),
                                0, 2500, font, 50001);
                    } else if (screenState == 2) {
                        showMessage(RecordStoreUtil.getRowName(messageIds[1 + selectedIndex]),
                                0, 2500, font, 50001);
                    } else if (screenState == 3) {
                        showMessage(RecordStoreUtil.getRowName(messageIds[3 + selectedIndex]),
                                0, 2500, font, 50001);
                    }
                } else {
                    showMessage(RecordStoreUtil.getRowName(messageIds[0]), 0,
                            2500, font, 50001);
                }
                // In autoMode the celebration sprite is prepared; for unit type 0 a new sheet is
                // cut into four equal-width frames that loop 0 to 3, with reference pixel (8, 17).
                if (autoMode == flagOn) {
                    cursorMode = 8;
                    if (levelIndex[selectedIndex] == 0) {
                        Image tmpImg = RecordStoreUtil.loadImage(resourcePath + "minarotante.png");
                        celebrationSprite = new Sprite(tmpImg, tmpImg.getWidth() / 4, tmpImg.getHeight());
                        celebrationSprite.defineReferencePixel(2 + 6, 5 + 12);
                        int[] animArray = new int[4];
                        animArray[0] = 0;
                        animArray[1] = 1;
                        animArray[2] = 2;
                        animArray[3] = 3;
                        celebrationSprite.setFrameSequence(animArray);
                    }
                    showCelebration = flagOn;
                }
            }
            if (pendingMoves == 25) {
                // At difficulty2 4 in screenState 0 the level ends here, and setting blockedB
                // stops this branch from running again.
                if (difficulty2 == 4 && screenState == 0) {
                    blockedB = flagOn;
                    elapsedBonus += (elapsedTime(3, 0));
                    endLevel();
                } else {
                    dialogLock = flagOn;
                    if (soundPlayer != null) {
                        soundPlayer.stop();
                    }
                    passCount = 0;
                    int score = elapsedTime(3, 0);
                    // displayedCoins is (2 * maxTime - score) as a percentage of maxTime in 16.16
                    // fixed point: maxTime 100 and score 50 give (150 << 16) / 100 * 100 / 65535 =
                    // 150, score 100 gives 100. maxTime must not be 0, and 2 * maxTime - score
                    // must stay below 32768 for the shift to fit in an int.
                    displayedCoins = (((maxTime * 2) - score) << 16) / maxTime * 100 / 65535;
                    resultIndex = 0;
                    if (screenState == 0) {
                        releaseMapSprites();
                    }
                    // passCount and resultIndex are reset and lastTick records the current time
                    // before drawBoard starts drawing the result status through dialogLock.
                    lastTick = System.currentTimeMillis();
                }
            }
            // pendingMoves cannot pass 40 in this branch, since the branch needs it below 40, so
            // endLevel runs once here. For screenState 1 and 3 the MS_FreePlay record store is
            // deleted first.
            if (pendingMoves >= 40) {
                if (screenState != 0) {
                    blockedB = flagOn;
                }
                if (screenState == 1 || screenState == 3) {
                    RecordStoreUtil.deleteStore("MS_FreePlay");
                }
                endLevel();
            }
        }
        // Runs every frame once drawBoard has set cursorMode 3, and the counter keeps growing past
        // 60: in screenState 0 the career is saved when the counter reads 1 on entry, a message
        // chosen by screenState and autoMode appears at 30, and from 60 blockedA makes drawBoard
        // show row 88.
        if (cursorMode == 3) {
            if (pendingMoves == 1 && screenState == 0) {
                saveCareer(flagOn);
            }
            if (hintMode == 0) {
                elapsedTime(2, 0);
            }
            pendingMoves++;
            if (pendingMoves == 30) {
                if ((screenState == 0 || screenState == 1) && autoMode == flagOn) {
                    showMessage(RecordStoreUtil.getRowName(90),
                            -1, 2500, font, 50001);
                } else if ((screenState == 0 || screenState == 1) && autoMode == 0) {
                    showMessage(RecordStoreUtil.getRowName(80),
                            -1, 2500, font, 50001);
                } else if (screenState == 2) {
                    // Here the index is mirrored: 2 - selectedIndex and 4 - selectedIndex pick the
                    // other side's entry, e.g. selectedIndex 0 in state 2 gives messageIds[2].
                    showMessage(RecordStoreUtil.getRowName(messageIds[2 - selectedIndex]),
                            0, 2500, font, 50001);
                } else if (screenState == 3) {
                    showMessage(RecordStoreUtil.getRowName(messageIds[4 - selectedIndex]),
                            0, 2500, font, 50001);
                }
            }
            if (pendingMoves >= 60) {
                blockedA = flagOn;
            }
        }
    }

    /**
     * Advances a unit one step toward moveHistory[pathIndex] and returns {direction, speed}. steps
     * holds the unit's cell and offsets its pixel offsets in 16.16 fixed point; both are changed
     * in place, x by twice moveDelta per call and y by moveDelta. A call either turns the unit and
     * returns at once, moves it toward the target and into the next cell when the half-cell check
     * passes, or, on arrival, eases the offsets to zero and then increments pathIndex.
     */
    private final byte[] moveUnit(int steps[], int offsets[], byte direction, byte speed,
            int moveDelta) {
        if (pathIndex < moveHistory.size()) {
            lastCell = (int[]) moveHistory.elementAt(pathIndex);
        }
        // With bonusData[difficulty2][4] 1 and busy on, speed drops by 4 per call down to 0, and
        // the bonus sprite switches once to frame sequence 2 when the unit is one column past
        // cursorPos; spriteStage 2 stops a repeat.
        if ((bonusData[difficulty2][4] == 1) && (busy == flagOn)) {
            if (speed > 0) {
                speed -= 4;
                if (speed < 0) {
                    speed = 0;
                }
            }
            if ((steps[0] - cursorPos[0]) == 1 && (spriteStage == 0)) {
                bonusSprite.setFrameSequence(bonusFrames[difficulty2][2]);
                spriteStage = 2;
            }
        } else {
            if ((bonusData[difficulty2][4] == 0) && (busy == flagOn)) {
                // bob the speed value up and down between 10 and -10
                if (bobPhase == 0) {
                    speed += 3;
                    if (speed >= 10) {
                        bobPhase = 1;
                    }
                } else if (bobPhase == 1) {
                    speed -= 3;
                    if (speed <= -10) {
                        bobPhase = 0;
                    }
                }
            } else if ((difficulty2 == 3) && (busy == flagOn) && (steps[0] == cursorPos[0])) {
                if (spriteStage == 0) {
                    bonusSprite.setFrameSequence(bonusFrames[3][2]);
                    spriteStage = 2;
                }
            }
        }
        if (steps[0] != lastCell[0] || steps[1] != lastCell[1]) {
            // Turning happens only while busy is 0; bonusSide takes the side of the target, and a
            // target diagonal to the unit leaves bonusSide unchanged.
            if (busy == 0) {
                if (lastCell[0] == steps[0] && (lastCell[1] > steps[1])) {
                    bonusSide = 1;
                } else if (lastCell[0] == steps[0] && (lastCell[1] < steps[1])) {
                    bonusSide = 2;
                } else if (lastCell[0] < steps[0] && lastCell[1] == steps[1]) {
                    bonusSide = 3;
                } else if (lastCell[0] > steps[0] && lastCell[1] == steps[1]) {
                    bonusSide = 0;
                }
                // Unit type 2 waits one call on a mismatch before turning: the first mismatch only
                // raises nextState to 1.
                if (levelIndex[selectedIndex] == 2 && bonusSide != direction
                        && nextState == 0) {
                    nextState++;
                    return new byte[]{direction, speed};
                }
                if (bonusSide != direction && ((levelIndex[selectedIndex] == 2
                        && nextState == 1) || levelIndex[selectedIndex] != 2)) {
                    nextState = 0;
                    if (bonusSide < 4) {
                        // moveTable maps target side and current facing to a new facing; -1 means
                        // no entry, and then column 8 or 9 of that row is picked at random
                        // (Math.abs(nextInt()) % 2 is 0 or 1 even for Integer.MIN_VALUE, whose
                        // remainder is 0).
                        direction = ((moveTable[bonusSide][direction] == -1)
                                ? moveTable[bonusSide][8 + Math.abs(random.nextInt()) % 2]
                                : moveTable[bonusSide][direction]);
                    }
                    // Facings 0, 2 and 7 use the sheet as is; all others use transform 2,
                    // Sprite.TRANS_MIRROR. The turn uses up this call, so the unit does not move.
                    if ((direction == 2) || (direction == 7) || (direction == 0)) {
                        playerSprite.setTransform(0);
                    } else {
                        playerSprite.setTransform(2);
                    }
                    playerSprite.setFrameSequence(animTable[levelIndex[selectedIndex]][direction]);
                    return new byte[]{direction, speed};
                }
            }
            // Toward a larger y: direction 1, the x offset falls by 2 * moveDelta and the y offset
            // rises by moveDelta per call. Once the x offset passes minus half a cell, the offsets
            // are rebased by cellOffsetX and cellOffsetY so the drawn position stays continuous,
            // steps[1] grows and, with cursorMode2 0 and busy 0, the camera row follows.
            if (lastCell[0] == steps[0] && (lastCell[1] > steps[1])) {
                direction = 1;
                offsets[0] -= moveDelta + moveDelta;
                offsets[1] += moveDelta;
                if ((offsets[0] >> 16) < -(cellWidth >> 1)) {
                    offsets[0] = cellOffsetX + offsets[0];
                    offsets[1] = -(cellOffsetY - offsets[1]);
                    if (cursorMode2 == 0 && busy == 0) {
                        viewY = viewY + 1;
                    }
                    steps[1] = steps[1] + 1;
                }
            } else if (lastCell[0] == steps[0] && (lastCell[1] < steps[1])) {
                direction = 2;
                offsets[0] += moveDelta + moveDelta;
                offsets[1] -= moveDelta;
                if ((offsets[0] >> 16) > (cellWidth >> 1)) {
                    offsets[0] = -(cellOffsetX - offsets[0]);
                    offsets[1] = (cellOffsetY + offsets[1]);
                    // At difficulty2 2 a tile equal to tileBases[levelIndex2] + 11 becomes -100
                    // when the unit enters it; unit type 2 also does this to the tiles on both
                    // sides across its path. Those neighbour reads need the unit at least one cell
                    // inside the edge of tileMap, or they throw.
                    if (difficulty2 == 2 && tileMap[0][steps[0]][steps[1]]
                            == (tileBases[levelIndex2]) + 11) {
                        tileMap[0][steps[0]][steps[1]] = -100;
                    }
                    if ((levelIndex[selectedIndex] == 2) && (difficulty2 == 2)
                            && tileMap[0][steps[0] - 1][steps[1]]
                            == ((tileBases[levelIndex2]) + 11)) {
                        tileMap[0][steps[0] - 1][steps[1]] = -100;
                    }
                    if (busy == 0 && (levelIndex[selectedIndex] == 2)
                            && (difficulty2 == 2) && tileMap[0][steps[0]
                            + 1][steps[1]] == ((tileBases[levelIndex2]) + 11)) {
                        tileMap[0][steps[0] + 1][steps[1]] = -100;
                    }
                    if (busy == 0 && (cursorMode2 == 0) && busy == 0) {
                        viewY = viewY - 1;
                    }
                    steps[1] = steps[1] - 1;
                }
            } else if (lastCell[0] < steps[0] && lastCell[1] == steps[1]) {
                // Toward a smaller x: direction 3, both offsets fall; rebasing, tile marking and
                // camera follow work as in the other directions.
                direction = 3;
                offsets[0] -= moveDelta + moveDelta;
                offsets[1] -= moveDelta;
                if ((offsets[0] >> 16) < -(cellWidth >> 1)) {
                    offsets[0] = (cellOffsetX + offsets[0]);
                    offsets[1] = (cellOffsetY + offsets[1]);
                    if (difficulty2 == 2 && tileMap[0][steps[0]][steps[1]]
                            == ((tileBases[levelIndex2]) + 11)) {
                        tileMap[0][steps[0]][steps[1]] = -100;
                    }
                    if (busy == 0 && (levelIndex[selectedIndex] == 2)
                            && (difficulty2 == 2) && tileMap[0][steps[0]][steps[1]
                            - 1] == ((tileBases[levelIndex2]) + 11)) {
                        tileMap[0][steps[0]][steps[1] - 1] = -100;
                    }
                    if (busy == 0 && (levelIndex[selectedIndex] == 2)
                            && (difficulty2 == 2) && tileMap[0][steps[0]][steps[1]
                            + 1] == ((tileBases[levelIndex2]) + 11)) {
                        tileMap[0][steps[0]][steps[1] + 1] = -100;
                    }
                    if ((cursorMode2 == 0) && busy == 0) {
                        viewX = viewX - 1;
                    }
                    steps[0] = steps[0] - 1;
                }
            } else if (lastCell[0] > steps[0] && lastCell[1] == steps[1]) {
                // Toward a larger x: direction 0, both offsets rise and the unit enters the next
                // cell once the x offset exceeds half a cell.
                direction = 0;
                offsets[0] += moveDelta + moveDelta;
                offsets[1] += moveDelta;
                if ((offsets[0] >> 16) > (cellWidth >> 1)) {
                    offsets[0] = (-(cellOffsetX - offsets[0]));
                    offsets[1] = (-(cellOffsetY - offsets[1]));
                    if (difficulty2 == 2 && tileMap[0][steps[0]][steps[1]]
                            == ((tileBases[levelIndex2]) + 11)) {
                        tileMap[0][steps[0]][steps[1]] = -100;
                    }
                    if (busy == 0 && (levelIndex[selectedIndex] == 2)
                            && (difficulty2 == 2) && tileMap[0][steps[0]][steps[1]
                            - 1] == (tileBases[levelIndex2]) + 11) {
                        tileMap[0][steps[0]][steps[1] - 1] = -100;
                    }
                    if (busy == 0 && (levelIndex[selectedIndex] == 2)
                            && (difficulty2 == 2) && tileMap[0][steps[0]][steps[1]
                            + 1] == (tileBases[levelIndex2]) + 11) {
                        tileMap[0][steps[0]][steps[1] + 1] = -100;
                    }
                    if ((cursorMode2 == 0) && busy == 0) {
                        viewX++;
                    }
                    steps[0] = steps[0] + 1;
                }
            }
        }
        if ((steps[0] == lastCell[0]) && (steps[1] == lastCell[1])) {
            // On arrival while busy with bonusData[difficulty2][4] 0, speed is pulled toward 5 by
            // 3 per call and clamped there, e.g. 12, 9, 6, 5 or -3, 0, 3, 5.
            if ((busy == flagOn) && (bonusData[difficulty2][4] == 0)) {
                if (speed < 5) {
                    speed += 3;
                    if (speed > 5) {
                        speed = 5;
                    }
                } else if ((speed > 5) && ((speed -= 3) < 5)) {
                    speed = 5;
                }
            }
            // ease the remaining offset back to zero, then go to the next step
            if (((offsets[0] >> 16) != 0) || ((offsets[1] >> 16) != 0)) {
                // Each axis eases toward zero at the same 2:1 rate as movement and is clamped once
                // its integer part crosses zero; pathIndex advances on the call where both integer
                // parts reach 0, so the next call targets the next recorded cell.
                if ((offsets[0] >> 16) > 0) {
                    offsets[0] -= moveDelta + moveDelta;
                    if (offsets[0] >> 16 < 0) {
                        offsets[0] = 0;
                    }
                } else if ((offsets[0] >> 16) < 0) {
                    offsets[0] += moveDelta + moveDelta;
                    if (offsets[0] >> 16 > 0) {
                        offsets[0] = 0;
                    }
                }
                if ((offsets[1] >> 16) > 0) {
                    offsets[1] -= moveDelta;
                    if (offsets[1] >> 16 < 0) {
                        offsets[1] = 0;
                    }
                } else if ((offsets[1] >> 16) < 0) {
                    offsets[1] += moveDelta;
                    if (offsets[1] >> 16 > 0) {
                        offsets[1] = 0;
                    }
                }
                if (((offsets[0] >> 16) == 0) && ((offsets[1] >> 16) == 0)) {
                    pathIndex++;
                }
            }
        }
        return new byte[]{direction, speed};
    }

    /**
     * Draws the progress bar and the status text, centred vertically or at the bottom of the canvas.
     * @param g Graphics context
     * @param position flagOn = centred, other = bottom
     */
    private void drawStatusBar(Graphics g, byte position) {
        int y = 0;
        int colour2 = 0x000000;
        int col = 16750080;
        // font2 is fetched again on each call; its height sets both the bar height and the text
        // line.
        font2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        if (position == flagOn) {
            // Centred on a 208-pixel screen with a 16-pixel font, y is 96; the other position puts
            // the bar 2 pixels above the bottom edge, at 190.
            y = ((screenHeight - font2.getHeight()) >> 1);
        } else {
            y = ((screenHeight - font2.getHeight()) - 2);
        }
        int height = font2.getHeight();
        // progress is a percentage of screenWidth: 50 gives a 104-pixel bar on a 208-pixel screen,
        // and 0 or below draws only the text.
        if (progress > 0) {
            // filled part of the bar
            int statusBarWidth = (short) ((progress * screenWidth) / 100);
            g.setColor(col);
            g.fillRect(0, y, statusBarWidth, height);
            // Single-pixel lines in other colours over the top three and bottom three rows shade
            // the bar's edges; they end at statusBarWidth - 1 so they stay inside the filled area.
            g.setColor(-14472);
            g.drawLine(0, y, statusBarWidth - 1, y);
            g.drawLine(0, y + 1, statusBarWidth - 1, y + 1);
            g.setColor(-20159);
            g.drawLine(0, y + 2, statusBarWidth - 1, y + 2);
            g.setColor(-9420288);
            g.drawLine(0, (y + height) - 3, statusBarWidth - 1, (y + height) - 3);
            g.setColor(-13230080);
            g.drawLine(0, (y + height) - 2, statusBarWidth - 1, (y + height) - 2);
            g.drawLine(0, (y + height) - 1, statusBarWidth - 1, (y + height) - 1);
        }
        // The text goes through the static graphics field rather than g, centred horizontally on
        // the bar's top edge.
        graphics.setFont(font2);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(statusText, (screenWidth - font2.stringWidth(statusText)) >> 1, y, 0);
    }

    /**
     * Replaces the shared playerSprite with the sheet for unit type c, loaded from c<c+1>.png
     * under resourcePath (type 0 reads c1.png) and cut into frames spriteWidths[c] wide and the
     * full image height. The new sprite starts hidden and mirrored on frameSequences[c][4], and
     * cursorMode goes back to 4.
     */
    private void loadUnitSprite(byte c) {
        Image checkImage = null;
        if (playerSprite != null) {
            // swap in a 1x1 image so the old sheet can be collected
            playerSprite.setImage((checkImage = Image.createImage(1, 1)), 1, 1);
            playerSprite = null;
            JAmain.Systemgc();
        }
        // A missing image is only logged; the getHeight call that follows then throws
        // NullPointerException, so the file must exist.
        if ((checkImage = RecordStoreUtil.loadImage(resourcePath + "c" + (c + 1) + ".png")) == null) {
            System.out.println("null image! (" + resourcePath + "c" + (c + 1) + ".png)");
        }
        playerSprite = new Sprite(checkImage, spriteWidths[c], checkImage.getHeight());
        JAmain.Systemgc();
        playerSprite.defineReferencePixel(refPixels[c][0], refPixels[c][1]);
        playerSprite.setVisible(false);
        playerSprite.setFrameSequence(frameSequences[c][4]);
        playerSprite.setTransform(2);
        updatePlayerSprite(4, 1);
        cursorMode = 4;
    }

}
