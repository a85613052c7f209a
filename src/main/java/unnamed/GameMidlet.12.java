/*
 * Draws a tile-map board game on a MIDP game canvas and runs its end-of-round sequence. paintBoard
 * first calls updateTurnPhase, which steps bonusTimer through fixed frames once every cell is
 * accounted for, then draws the map in two passes, the cursor sprite, an explosion and text
 * overlays. moveUnit moves a unit along bonusPath in 16.16 fixed-point pixel offsets, turns its
 * sprite and pushes the camera cursor along. drawStatusBar draws a progress bar with status text.
 * loadUnitSprite swaps playerSprite for another character type. The methods share state through
 * instance fields: layers, cellFlags, cursorCell, charType/currentSlot, bonusTimer and the
 * flagOn/flagOff bytes.
 */
package unnamed;

import SoldaLin.JAmain;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameMidlet extends GameCanvas implements Runnable {
   /**
    * Default canvas size; every full-screen clear, clip and text-centring calculation below uses
    * these two values.
    */
   private static int screenWidth = 176;
   private static int screenHeight = 208;
   /**
    * Stopped at step 25 of the round-end sequence, and only when it is not null.
    */
   public static SoundManager soundManager = null;
   public static final Random random = new Random();
   /**
    * flagOn and flagOff stand in for true and false in the byte fields below (blinkPhase, actionA,
    * actionB, bonusState, armedFlag and others).
    */
   public static byte flagOn = 1;
   public byte selection = -1;
   public static byte flagOff = 0;
   public static JAmain midlet = null;
   private static Graphics graphics = null;
   private static boolean running = true;
   private static boolean paused = false;
   public static int tileSize2 = 24;
   /**
    * Message table: index 0 is used outside the two-sided modes, 1+slot and 3+slot announce a
    * winner in modes 2 and 3, 2-slot and 4-slot are the opposite entries used later, and 5 is
    * shown on a tie.
    */
   private static final int[] messageIds = {76, 77, 78, 79, 80, 81};
   public String statusText = "";
   public byte progress = 0;
   private static String resourcePath;
   private static final int[] valueTable;
   public static TextFont font;
   public static TextFont textRenderer;
   public static Font font2;
   public int centerX = screenHeight2 / 2;
   public byte blinkPhase = flagOff;
   public byte currentSlot = 0;
   public byte[] charType = new byte[2];
   public int[] lastCursor = new int[2];
   public byte bonusDir = 0;
   public int levelIndex2;
   public boolean bonusDrawn = false;
   public int animTick = 0;
   public int animFrame2 = 0;
   /**
    * tileImages[0] is a horizontal strip of frames, each tileFrameWidth wide; a frame index n is
    * drawn from x = n * tileFrameWidth.
    */
   public static Image[] tileImages;
   public byte actionA = flagOff;
   public byte actionB = flagOff;
   public int cursorRow2;
   public byte moveState = 1;
   public int stepCount;
   public int[] cursorCell = new int[2];
   /**
    * Indexed [bonusDir][current facing] to give the new facing; a -1 entry makes moveUnit pick
    * column 8 or 9 at random instead.
    */
   public static final byte[][] directionTable;
   /**
    * Indexed [charType][facing]; moveUnit installs the matching sequence on playerSprite after
    * every turn.
    */
   public static int[][][] frameSequences;
   /**
    * Column 4 picks the bonus unit's vertical motion in moveUnit: 1 sinks tileStep towards 0, 0
    * makes it bob up and down.
    */
   private static final byte[][] bonusParams;
   private static final int[][][] bonusFrames;
   /**
    * While flagOn, the cursor cell is not highlighted, the camera does not follow the unit and
    * moveUnit makes no turn steps.
    */
   private byte bonusState = flagOff;
   private Sprite bonusSprite = null;
   private byte animState = 0;
   private byte bobState = 0;
   private static Sprite cursorSprite;
   public byte mode2 = -1;
   public int counter = 0;
   private boolean attackMode = false;
   /**
    * Indexed [col - originX][row - originZ], so it covers only the grid and not the whole map;
    * bits 16, 32, 64 and 128 are tested with hasFlag.
    */
   public byte[][] cellFlags;
   /**
    * Indexed [layer][col][row] in map coordinates; layer 0 supplies the ground tiles, layerIndex
    * is the layer read for markers and overlayLayer is the layer moveUnit writes -100 into.
    */
   public byte[][][] layers;
   public byte layerIndex = 0;
   public byte overlayLayer = 0;
   public int mapWidth;
   public int mapHeight;
   public int gridWidth;
   public int originX;
   public int gridHeight;
   public int originZ;
   public int scoreBonus = 0;
   private byte animState2 = 4;
   /**
    * detectorFrames[type][4] is the sequence a freshly loaded player sprite starts with.
    */
   private static final int[][][] detectorFrames;
   private static final int[] spriteWidths;
   private static final int[][] refPixels;
   private static Sprite playerSprite;
   private static Sprite auxSprite;
   public byte actionReady;
   private byte drawMode;
   /**
    * Index into bonusPath of the waypoint moveUnit is heading for; it advances only after the unit
    * settles on that waypoint.
    */
   private int bonusStep;
   /**
    * Frame counter shared by both round-end sequences in updateTurnPhase; specific values trigger
    * each step.
    */
   private int bonusTimer;
   public static byte dialogActive;
   /**
    * Holds int[2] cells {col, row}; moveUnit reads entry bonusStep as its target.
    */
   public Vector bonusPath;
   private byte bonusType;
   private byte armedFlag;
   private long careerPoints;
   public int cursorCol;
   public int cursorRow;
   /**
    * Screen-shake offsets in pixels that are added to the board origin; paintBoard eases them back
    * to zero.
    */
   public int jitterX;
   public int jitterY;
   public int stepX;
   public int wrapShift;
   public int wrapHeight;
   /**
    * When non-zero, moveUnit leaves cursorRow and cursorCol alone, so the view does not scroll
    * with the unit.
    */
   private static byte firstTurn;
   private byte controlMode;
   public boolean busy2;
   /**
    * Per-side counts; their sum plus cursorRow2 is compared with the grid area to detect the end
    * of a round.
    */
   public int[] flagCounts;
   public int selX;
   public int selY;
   public int[] tileOffsets;
   public long lastInputTime;
   public byte roundState;
   public int bonusPoints;
   public int bonusTarget;
   public byte waitCounter;
   /**
    * Pixel pitch between neighbouring cells; tile frames may be larger than this, so neighbouring
    * tiles overlap.
    */
   public short moveStep;
   public short tileFrameWidth;
   public short tileFrameHeight;
   public short offsetFracX;
   public short offsetFracY;
   /**
    * Static, so the highest bar drawn survives across calls and canvas instances until progress
    * drops to zero or below.
    */
   public static byte lastProgress;

        /**
         * Draws one frame. Game state advances before anything is drawn, so a message or flag set
         * in updateTurnPhase shows up in this same frame.
         */
        private void paintBoard(Graphics g) {
             updateTurnPhase();
             // updateTurnPhase has already run by now, so the round-end counter keeps advancing
             // even while the board data is not yet available.
             if (this.cellFlags == null || this.layers == null ||
                    tileImages == null) {
                    return;
                }
                handleTurn();
                // animTick counts 0..12 and animFrame2 cycles 0..3, so animFrame2 moves on once
                // every 13 frames; animTick > 6 is also used below to flip the marker overlay
                // frame.
                this.animTick++;
                if (this.animTick > 12) {
                    this.animFrame2++;
                    this.animTick = 0;
                }
                if (this.animFrame2 > 3) {
                    this.animFrame2 = 0;
                }
                // ease the shake offsets back towards zero
                int baseY = 0;
                // Each frame the offset moves by a third of its distance plus one pixel, and is
                // clamped so it never passes zero. Worked case, jitterX = 10: -10/3 truncates to
                // -3, minus 1 gives -4, so 6; then -3 gives 3, then -2 gives 1, then -1 gives 0.
                if (this.jitterX != 0) {
                    int speed = (baseY - this.jitterX) / 3;
                    if (baseY > this.jitterX) {
                        speed++;
                        this.jitterX += speed;
                        if (this.jitterX > baseY) {
                            this.jitterX = baseY;
                        }
                    } else {
                        speed--;
                        this.jitterX += speed;
                        if (this.jitterX < baseY) {
                            this.jitterX = baseY;
                        }
                    }
                }
                // Same easing as jitterX, applied on the vertical axis.
                if (this.jitterY != 0) {
                    int speed = (baseY - this.jitterY) / 3;
                    if (baseY > this.jitterY) {
                        speed++;
                        this.jitterY += speed;
                        if (this.jitterY > baseY) {
                            this.jitterY = baseY;
                        }
                    } else {
                        speed--;
                        this.jitterY += speed;
                        if (this.jitterY < baseY) {
                            this.jitterY = baseY;
                        }
                    }
                }
                byte[][][] scrol = this.layers;
                // A value of -1 means the selected cell was not drawn this frame, and the
                // explosion is then skipped.
                int burstX2 = -1;
                int burstY2 = -1;
                int attackFlag = 0;
                // The whole screen is cleared each frame, because tiles only cover the visible map
                // cells.
                g.setClip(0, 0, screenWidth,
                                       screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth,
                                 screenHeight);
                int row2=0;
                int col2=0;
                int px2=0;
                int py2=0;
                int tile=0;
                int detX=0;
                // pass 0 draws the ground tiles, pass 1 the highlights and markers on top
                for (int pass = 0; pass < 2; pass++) {
                    // Drawing starts one cell before cursorCol/cursorRow, one pitch off screen, so
                    // tiles that only partly enter the view are still drawn while the view scrolls
                    // by offsetFrac or shakes.
                    int startX = -this.offsetFracX + this.jitterX -
                                 this.moveStep;
                    int startY = -this.offsetFracY + this.jitterY -
                                 this.moveStep;
                    int col = this.cursorCol - 1;
                    // Columns stop at the right screen edge or the map edge, whichever comes
                    // first; rows stop the same way.
                    for (int px = startX; (px < screenWidth) && (col < this.mapWidth);
                         col++, px += this.moveStep) {
                        int row = this.cursorRow - 1;
                        for (int py = startY; (py < screenHeight) &&
                             (row < this.mapHeight); row++, py += this.moveStep) {
                            // Cells at index -1 appear when the cursor sits at column or row 0 and
                            // are skipped.
                            if ((col >= 0) && (row >= 0)) {
                                // On the grid's last row or column the frame is cropped to
                                // moveStep pixels, so nothing overhangs past the grid edge; e.g. a
                                // frame height of 28 with a moveStep of 24 gives dy = 4 and a
                                // 24-pixel-tall draw.
                                int dy = (row == this.originZ + this.gridHeight - 1) ? (this.tileFrameHeight - this.moveStep) : 0;
                                int dx = (col == this.originX + this.gridWidth - 1) ? (this.tileFrameWidth - this.moveStep) : 0;
                                tile = scrol[0][col][row];
                                
                                
                                if (pass == 0) {
                                    // Values -1 and 11 are not drawn as ground; 11 is drawn in
                                    // pass 1 as a marker instead.
                                    if ((tile != -1) && (tile != 11))g.drawRegion(tileImages[0], (tile) * this.tileFrameWidth, 0, this.tileFrameWidth - dx, this.tileFrameHeight - dy, 0, px, py, 0);
                                } else {
                                    byte flag = 0;
                                    // A cell is highlighted if it is the cursor cell while no
                                    // bonus unit moves, or, in controlMode, if it lies inside the
                                    // grid, has none of flags 128, 32 and 64, and Utils.isqrt of
                                    // its squared distance to the cursor equals 1 (an orthogonal
                                    // neighbour gives squared distance 1).
                                    if (((this.cursorCell[0] == col) && (this.cursorCell[1] == row) && (this.bonusState == this.flagOff)) || ((this.controlMode == this.flagOn) && (col - this.originX >= 0) && (row - this.originZ >= 0) && (col - this.originX < this.gridWidth) && (row - this.originZ < this.gridHeight) && (!hasFlag(this.cellFlags[(col - this.originX)][(row - this.originZ)], 128)) && (!hasFlag(this.cellFlags[(col - this.originX)][(row - this.originZ)], 32)) && (!hasFlag(this.cellFlags[(col - this.originX)][(row - this.originZ)], 64)) && (Utils.isqrt((col - this.cursorCell[0]) * (col - this.cursorCell[0]) + (row - this.cursorCell[1]) * (row - this.cursorCell[1])) == 1))) {
                                        flag = this.flagOn;
                                    } else {
                                        flag = this.flagOff;
                                    }
                                    // Marker cells alternate between frames 9 and 10 with
                                    // blinkPhase while highlighted, and show frame 11 otherwise.
                                    if ((flag == this.flagOn) && (scrol[this.layerIndex][col][row] == 11)) {
                                        if (this.blinkPhase == this.flagOn) {
                                            g.drawRegion(tileImages[0], 9 * this.tileFrameWidth, 0, this.tileFrameWidth - dx, this.tileFrameHeight - dy, 0, px, py, 0);
                                        } else {
                                            g.drawRegion(tileImages[0], 10 * this.tileFrameWidth, 0, this.tileFrameWidth - dx, this.tileFrameHeight - dy, 0, px, py, 0);
                                        }
                                    } else if ((scrol[this.layerIndex][col][row] == 11) && (flag == this.flagOff)) {
                                        g.drawRegion(tileImages[0], 11 * this.tileFrameWidth, 0, this.tileFrameWidth - dx, this.tileFrameHeight - dy, 0, px, py, 0);
                                    }

                                    // Cells with flag 16 get frame 14 or 15, flipping halfway
                                    // through each 13-frame animTick cycle. The bounds test
                                    // against cellFlags comes first, so map cells outside the grid
                                    // never index that array.
                                    if ((this.busy2 || this.attackMode) && col >= this.originX && row >= this.originZ && col - this.originX < this.cellFlags.length && row - this.originZ < this.cellFlags[0].length && hasFlag(this.cellFlags[col - this.originX][row - this.originZ], 16)) {
                                        int frame2 = 14;
                                        if (this.animTick > 6) {
                                            frame2++;
                                        }
                                        g.drawRegion(tileImages[0], this.tileFrameWidth * frame2, 0, this.tileFrameWidth - dx, this.tileFrameHeight - dy, 0, px, py, 0);
                                    }

                                    // Records where the selected cell was drawn for the explosion.
                                    // Setting animState2 to 3 starts the second sequence in
                                    // updateTurnPhase from the next frame on.
                                    if (this.busy2 && this.selX == col && this.selY == row) {
                                        burstX2 = px;
                                        burstY2 = py;
                                        this.animState2 = 3;
                                    }
                                    
                                    // The cursor sprite follows the cursor cell only while that
                                    // cell is on screen; otherwise it keeps its previous position.
                                    if((col == this.cursorCell[0]) && (row == this.cursorCell[1]))cursorSprite.setPosition(px, py);
                                }
                            }
                        }
                    }
                }
                
                
                
                // Painted after both passes so it sits on top of every tile, and it advances one
                // animation frame per paint.
                cursorSprite.paint(g);
                cursorSprite.nextFrame();
                // drawExplosion's result is latched into bonusDrawn; once it returns true, the
                // explosion is not drawn again until something clears the flag.
                if (burstX2 != -1 && burstY2 != -1 && this.bonusDrawn == false) {
                    this.bonusDrawn = drawExplosion(g, burstX2, burstY2);
                }

                // dialogActive is set at step 25 of the round-end sequence.
                if (this.dialogActive == this.flagOn) {
                    drawTimer(g);
                }
                if (this.actionA == this.flagOn) {
                    // the text holds two lines separated by '|'
                    String txt2 = Utils.getName(88);
                    // The part before '|' is centred at a quarter of the screen height; the part
                    // after it goes one line height plus one pixel lower.
                    String line2 = txt2.substring(0, txt2.indexOf("|"));
                    int w2 = this.textRenderer.stringWidth(line2) >> 1;
                    this.textRenderer.drawString(g, line2,
                                                 (screenWidth >>
                                                  1) - w2,
                                                 screenHeight >>
                                                 2);
                    txt2 = Utils.getName(88);
                    String line3 = txt2.substring(txt2.indexOf("|") +
                                                  1);
                    int w3 = this.textRenderer.stringWidth(line3) >> 1;
                    this.textRenderer.drawString(g, line3,
                                                 (screenWidth >>
                                                  1) - w3,
                                                 (screenHeight >>
                                                  2) +
                                                 this.textRenderer.lineHeight +
                                                 1);
                }
                // Shown blinking once the round-end counter has reached 40 and actionB is on, and
                // never in mode2 0.
                if ((this.bonusTimer >= 40) && (this.actionB == this.flagOn) &&
                    (this.mode2 != 0) && (this.blinkPhase == this.flagOn)) {

                    String txt4 = Utils.getName(29);
                    // Subtraction binds tighter than >>, so this computes (screenWidth - width) /
                    // 2 to centre the text; the y argument below centres it vertically the same
                    // way.
                    int w4 = screenWidth - this.textRenderer.stringWidth(txt4) >>
                            1;
                    this.textRenderer.drawString(g, txt4, w4,
                                                 screenHeight -
                                                 this.textRenderer.lineHeight >>
                                                 1);
                }
	}

	// round-end sequence, advanced one step per frame by bonusTimer
	private void updateTurnPhase() {
                // The first sequence runs only while actionB is off, every grid cell is counted
                // (e.g. 8 x 8 needs flagCounts[0] + flagCounts[1] + cursorRow2 == 64), and the
                // counter is below 40.
                if ((this.actionB == this.flagOff) &&
                    (this.flagCounts[0] +
                     this.flagCounts[1] +
                     this.cursorRow2 == this.gridWidth * this.gridHeight) &&
                    (this.bonusTimer < 40)) {
                    this.bonusTimer++;
                    // Step 1: updateDetector(4, drawMode) runs, the player sprite that
                    // loadUnitSprite left hidden is shown when armed, and tickTimer(2, 0) runs
                    // when moveState is 0.
                    if (this.bonusTimer == 1) {
                        this.updateDetector(4, this.drawMode);
                        if (this.armedFlag == this.flagOn) {
                            playerSprite.setVisible(true);
                        }
                        if (this.moveState == 0) {
                            this.tickTimer(2,
                                           0);
                        }
                    }
                    // Step 5: modes 2 and 3 compare the two counts, select the leading side and
                    // load its sprite. Example: {10, 7} in mode 2 gives slot 0 and messageIds[1].
                    // On a tie currentSlot keeps its value and messageIds[5] is shown.
                    if (this.bonusTimer == 5) {
                        if ((this.mode2 == 2) ||
                            (this.mode2 == 3)) {
                            int check = 0;
                            if (this.flagCounts[0] ==
                                this.flagCounts[1]) {
                                check = 1;
                            }
                            if (this.flagCounts[0] >
                                this.flagCounts[1]) {
                                this.currentSlot = 0;
                                loadUnitSprite(this.charType[this.currentSlot]);
                            }
                            if (this.flagCounts[0] <
                                this.flagCounts[1]) {
                                this.currentSlot = 1;
                                loadUnitSprite(this.charType[this.currentSlot]);
                            }
                            if (check == 0) {
                                if (this.mode2 ==
                                    2) {
                                    this.showMessage(Utils.getName(messageIds[(1 +
                                                                     this.currentSlot)]),
                                                     0,
                                                     2500,
                                                     this.font,
                                                     50001);
                                } else if (this.mode2 ==
                                           3) {
                                    this.showMessage(Utils.getName(messageIds[(3 +
                                                                     this.currentSlot)]),
                                                     0,
                                                     2500,
                                                     this.font,
                                                     50001);
                                }
                            } else {
                                this.showMessage(Utils.getName(messageIds[5]),
                                                 0,
                                                 2500,
                                                 this.font,
                                                 50001);
                            }
                        } else {
                            this.showMessage(Utils.getName(messageIds[0]),
                                             0,
                                             2500,
                                             this.font,
                                             50001);
                        }
                        // When armed, animState2 becomes 8 and actionReady is set; for character
                        // type 0, minarotante.png is also split into four equal-width frames with
                        // reference pixel (8, 17).
                        if (this.armedFlag == this.flagOn) {
                            this.animState2 = 8;
                                  
                            if(charType[currentSlot] == 0) {
                                Image image = Utils.loadImage(this.resourcePath + "minarotante.png");
                                auxSprite = new Sprite(image, image.getWidth() / 4, image.getHeight());
                                auxSprite.defineReferencePixel(8, 17);
                                auxSprite.setFrameSequence(new int[]{0, 1, 2, 3});
                            }
                            
                            this.actionReady = this.flagOn;
                        }
                    }
                    // Step 25: bonusType 4 in mode 0 ends the level at once, adding the remaining
                    // time to careerPoints; every other case opens the timer dialog instead.
                    if (this.bonusTimer == 25) {
                        if ((this.bonusType == 4) &&
                            (this.mode2 == 0)) {
                            this.actionB = this.flagOn;
                            this.careerPoints += (long) this.tickTimer(3,
                                                                       0);
                            this.finishLevel();
                        } else {
                            this.dialogActive = this.flagOn;
                            if (soundManager != null) {
                                soundManager.stop();
                            }
                            this.roundState = this.flagOff;
                            int timeLeft = this.tickTimer(3,
                                                          0);
                            // The remaining time is scaled against scoreBonus as a percentage in
                            // 16.16 fixed point, so scoreBonus must be non-zero. Example:
                            // scoreBonus 100 and timeLeft 50 give (150 << 16) / 100 = 98304, times
                            // 100 is 9830400, divided by 65535 gives 150.
                            this.bonusTarget =
                                    ((this.scoreBonus * 2 - timeLeft) << 16) / this.scoreBonus * 100 / 65535;
                            this.bonusPoints = 0;
                            if (this.mode2 == 0) {
                                this.releaseTempSprites();
                            }
                            // Timestamp of the moment the dialog opens.
                            this.lastInputTime =
                                    System.currentTimeMillis();
                        }
                    }
                    // The counter reaches 40 inside this block, and the guard above then stops it,
                    // so finishLevel runs only once. Mode 0 does not set actionB here; only the
                    // counter limit ends the sequence in that mode.
                    if (this.bonusTimer >= 40) {

                        if (this.mode2 !=
                            0) {
                            this.actionB = this.flagOn;
                        }
                        if ((this.mode2 ==
                             1) ||
                            (this.mode2 ==
                             3)) {
                            Utils.deleteStore("MS_FreePlay");
                        }
                        finishLevel();
                    }
                }
                // Second sequence, started by paintBoard when the selected cell is drawn. It
                // shares bonusTimer and has no upper stop; from 60 on it sets actionA every frame,
                // which shows text 88.
                if (this.animState2 == 3) {
                    // Checked before this frame's increment, so the career save happens once, when
                    // the counter already reads 1.
                    if (this.bonusTimer == 1) {
                        if (this.mode2 == 0) {
                            this.saveCareer(this.flagOn);
                        }
                    }
                    if (this.moveState == 0) {
                        this.tickTimer(2,
                                       0);
                    }
                    this.bonusTimer++;
                    if (this.bonusTimer == 30) {
                        if (((this.mode2 ==
                              0) ||
                             (this.mode2 ==
                              1)) &&
                            (this.armedFlag ==
                             this.flagOn)) {
                            this.showMessage(Utils.getName(90),
                                             -1,
                                             2500,
                                             this.font,
                                             50001);
                        } else if (((this.mode2 ==
                                     0) ||
                                    (this.mode2 ==
                                     1)) &&
                                   (this.armedFlag ==
                                    this.flagOff)) {
                            this.showMessage(Utils.getName(80),
                                             -1,
                                             2500,
                                             this.font,
                                             50001);
                        } else if (this.mode2 ==
                                   2) {
                            // 2 - slot and 4 - slot pick the other entry of each pair used at step
                            // 5: slot 0 gets index 2 here instead of 1.
                            this.showMessage(Utils.getName(messageIds[(2 -
                                                             this.currentSlot)]),
                                             0,
                                             2500,
                                             this.font,
                                             50001);
                        } else if (this.mode2 ==
                                   3) {
                            this.showMessage(Utils.getName(messageIds[(4 -
                                                             this.currentSlot)]),
                                             0,
                                             2500,
                                             this.font,
                                             50001);
                        }
                    }
                    if (this.bonusTimer >= 60) {
                        this.actionA =
                                this.flagOn;
                    }
                }
	}

    // stepPixels holds the unit's 16.16 fixed-point offset from its cell
    private final byte[] moveUnit(int[] position,
                                          int[] stepPixels,
                                          byte currentTile,
                                          byte tileStep,
                                          int stepSize) {
                // Sets the target to the current path waypoint; once the path is used up, the last
                // waypoint stays the target, so the unit comes to rest there. The method returns
                // {facing, tileStep}, and the caller has to store both, because only position and
                // stepPixels are updated in place.
                if (this.bonusStep < this.bonusPath.size()) {
                    this.lastCursor = ((int[])(this.bonusPath.elementAt(this.bonusStep)));
                }
                // A sinking bonus unit loses 4 height per frame down to 0. The first time it is
                // one column past the cursor, it switches to bonusFrames[type][2], and animState 2
                // keeps this from happening again.
                if ((bonusParams[this.bonusType][4] == 1) &&
                    (this.bonusState == this.flagOn)) {
                    if (tileStep > 0) {
                        tileStep -= 4;
                        if (tileStep < 0) {
                            tileStep = 0;
                        }
                    }
                    if ((position[0] - this.cursorCell[0] == 1) &&
                        (this.animState == 0)) {
                        this.bonusSprite.setFrameSequence(bonusFrames[this.bonusType][2]);
                        this.animState = 2;
                    }
                } else if ((bonusParams[this.bonusType][4] ==
                            0) &&
                           (this.bonusState == this.flagOn)) {
                    // A bobbing unit moves by 3 per frame until it passes +10 or -10, so starting
                    // from 0 it goes 3, 6, 9, 12, then back down to -12, and so on.
                    if (this.bobState == 0) {
                        tileStep += 3;
                        if (tileStep >= 10) {
                            this.bobState = 1;
                        }
                    } else if (this.bobState == 1) {
                        tileStep -= 3;
                        if (tileStep <= -10) {
                            this.bobState = 0;
                        }
                    }
                } else if ((this.bonusType == 3) &&
                           (this.bonusState == this.flagOn)) {
                    if ((position[0] ==
                         this.cursorCell[0]) &&
                        (this.animState == 0)) {
                        this.bonusSprite.setFrameSequence(bonusFrames[3][2]);
                        this.animState = 2;
                    }
                }
                // Runs until the unit reaches its target cell; moves without a bonus may first
                // spend frames turning.
                if ((position[0] != this.lastCursor[0]) ||
                    (position[1] != this.lastCursor[1])) {
                    // The direction code comes from which coordinate differs: a larger target row
                    // gives 1, a smaller row 2, a smaller column 3, a larger column 0. A target
                    // that differs in both coordinates leaves bonusDir unchanged.
                    if (this.bonusState == this.flagOff) {
                        if ((this.lastCursor[0] ==
                             position[0]) &&
                            (this.lastCursor[1] >
                             position[1])) {
                            this.bonusDir = 1;
                        } else if ((this.lastCursor[0] ==
                                    position[0]) &&
                                   (this.lastCursor[1] <
                                    position[1])) {
                            this.bonusDir = 2;
                        } else if ((this.lastCursor[0] <
                                    position[0]) &&
                                   (this.lastCursor[1] ==
                                    position[1])) {
                            this.bonusDir = 3;
                        } else if ((this.lastCursor[0] >
                                    position[0]) &&
                                   (this.lastCursor[1] ==
                                    position[1])) {
                            this.bonusDir = 0;
                        }
                        // Character type 2 spends one extra frame before turning: the first call
                        // only sets waitCounter to 1 and returns the facing unchanged, and the
                        // next call performs the turn.
                        if ((this.charType[this.currentSlot] ==
                             2) &&
                            (this.bonusDir !=
                             currentTile) &&
                            (this.waitCounter ==
                             0)) {
                            this.waitCounter =
                                    (byte) (this.waitCounter + 1);
                            return new byte[]{currentTile,
                                     tileStep};
                        }
                        // A turn uses up the call: the new facing is returned without moving, so
                        // the unit starts travelling on the following frame.
                        if ((this.bonusDir !=
                             currentTile) &&
                            (((this.charType[this.currentSlot] ==
                               2) &&
                              (this.waitCounter ==
                               1)) ||
                             (this.charType[this.currentSlot] !=
                              2))) {
                            this.waitCounter =
                                    0;
                            if (this.bonusDir <
                                4) {
                                // Math.abs(nextInt()) % 2 is always 0 or 1, even for
                                // Integer.MIN_VALUE, so the fallback column is always 8 or 9.
                                if (directionTable[this.bonusDir][currentTile] ==
                                    -1) {
                                    currentTile =
                                            directionTable[this.bonusDir][(8 +
                                                                           Math.abs(this.random.nextInt()) %
                                                                           2)];
                                } else {
                                    currentTile =
                                            directionTable[this.bonusDir][currentTile];
                                }
                            }
                            // Facings 0, 2 and 7 use the sprite as drawn; all others use transform
                            // 2, the MIDP mirror, so one set of frames serves both sides.
                            if ((currentTile != 2) &&
                                (currentTile != 7) &&
                                (currentTile != 0)) {
                                playerSprite.setTransform(2);
                            } else {
                                playerSprite.setTransform(0);
                            }
                            this.playerSprite.setFrameSequence(GameMidlet.frameSequences[this.charType[this.currentSlot]][currentTile]);
                            return new byte[]{currentTile,
                                     tileStep};
                        }
                    }
                    // Moving towards a larger row: x changes by two steps for each y step, a 2:1
                    // slope. When the whole-pixel x passes minus half of stepX, the offset wraps
                    // by wrapShift/wrapHeight into the next cell's frame and position advances.
                    if ((this.lastCursor[0] == position[0]) &&
                        (this.lastCursor[1] >
                         position[1])) {
                        currentTile = 1;
                        // With stepSize 0x10000 the unit moves 2 pixels across and 1 down per
                        // frame, because >> 16 reads whole pixels.
                        stepPixels[0] -= stepSize + stepSize;
                        stepPixels[1] += stepSize;
                        if ((stepPixels[0] >> 16) <
                            -(this.stepX >> 1)) {
                            stepPixels[0] +=
                                    this.wrapShift;
                            stepPixels[1] =
                                    -(this.wrapHeight -
                                      stepPixels[1]);
                            if ((firstTurn == 0) && (this.bonusState == this.flagOff)) {
                                this.cursorRow++;
                            }
                            position[1]++;
                        }
                    } else if ((this.lastCursor[0] ==
                                position[0]) &&
                               (this.lastCursor[1] <
                                position[1])) {
                        currentTile = 2;
                        stepPixels[0] +=
                                stepSize + stepSize;
                        stepPixels[1] -= stepSize;
                        if ((stepPixels[0] >> 16) >
                            this.stepX >> 1) {
                            stepPixels[0] =
                                    -(this.wrapShift -
                                     stepPixels[0]);
                            stepPixels[1] +=
                                    this.wrapHeight;

                            // For bonusType 2, a marker cell (tileOffsets[levelIndex2] + 11 in the
                            // marker layer) that the unit passes is overwritten with -100 in the
                            // overlay layer. Character type 2 also clears the two cells beside its
                            // path, in the coordinate perpendicular to the motion.
                            if ((this.bonusType == 2) &&
                                (this.layers[this.layerIndex][position[0]][position[1]] ==
                                 (this.tileOffsets[this.levelIndex2] + 11))) {
                                this.layers[this.overlayLayer][position[0]][position[1]] =
                                        -100;
                            }
                            if ((this.bonusState == this.flagOff) && (this.charType[this.currentSlot] ==
                                 2) &&
                                (this.bonusType ==
                                 2) &&
                                this.layers[this.layerIndex][position[0] - 1][position[1]] ==
                                (this.tileOffsets[this.levelIndex2] + 11)) {
                                this.layers[this.overlayLayer][position[0] - 1][position[1]] =
                                        -100;
                            }
                            if ((this.bonusState == this.flagOff) && (this.charType[this.currentSlot] ==
                                                   2) &&
                                (this.bonusType ==
                                 2) &&
                                this.layers[this.layerIndex][position[0] + 1][position[1]] ==
                                (this.tileOffsets[this.levelIndex2] + 11)) {
                                this.layers[this.overlayLayer][position[0] + 1][position[1]] =
                                        -100;
                            }
                            // Scrolls the view with the unit only when firstTurn is 0 and no bonus
                            // unit is moving.
                            if ((this.bonusState == this.flagOff) & (firstTurn == 0) && (this.bonusState == this.flagOff)) {
                                this.cursorRow--;
                            }
                            position[1]--;
                        }
                    } else if ((this.lastCursor[0] <
                                position[0]) &&
                               (this.lastCursor[1] ==
                                position[1])) {
                        // Moving towards a smaller column: both offsets decrease, with the same
                        // 2:1 ratio and the same wrap threshold as the larger-row case.
                        currentTile = 3;
                        stepPixels[0] -= stepSize + stepSize;
                        stepPixels[1] -= stepSize;
                        if ((stepPixels[0] >> 16) <
                            -(this.stepX >> 1)) {
                            stepPixels[0] +=
                                    this.wrapShift;
                            stepPixels[1] +=
                                    this.wrapHeight;

                            if ((this.bonusType == 2) &&
                                this.layers[this.layerIndex][position[0]][position[1]] ==
                                (this.tileOffsets[this.levelIndex2] + 11)) {
                                this.layers[this.overlayLayer][position[0]][position[1]] =
                                        -100;
                            }
                            if ((this.bonusState == this.flagOff) && (this.charType[this.currentSlot] == 2) &&
                                 (this.bonusType  == 2) &&
                                this.layers[this.layerIndex][position[0]][position[1] -
                                1] ==
                                (this.tileOffsets[this.levelIndex2] + 11)) {
                                this.layers[this.overlayLayer][position[0]][position[1] -
                                        1] = -100;
                            }
                            if ((this.bonusState == this.flagOff) && (this.charType[this.currentSlot] ==
                                                   2) &&
                                (this.bonusType ==
                                 2) &&
                                this.layers[this.layerIndex][position[0]][position[1] +
                                1] ==
                                (this.tileOffsets[this.levelIndex2] + 11)) {
                                this.layers[this.overlayLayer][position[0]][position[1] +
                                        1] = -100;
                            }
                            if ((firstTurn == 0) &&
                                (this.bonusState == this.flagOff)) {
                                this.cursorCol--;
                            }
                            position[0]--;
                        }
                    } else if ((this.lastCursor[0] >
                                position[0]) &&
                               (this.lastCursor[1] ==
                                position[1])) {
                        // Moving towards a larger column: x wraps once its whole-pixel value
                        // exceeds half of stepX.
                        currentTile = 0;
                        stepPixels[0] +=
                                stepSize + stepSize;
                        stepPixels[1] +=
                                stepSize;
                        if ((stepPixels[0] >> 16) >
                            this.stepX >> 1) {
                            stepPixels[0] =
                                    -(this.wrapShift -
                                     stepPixels[0]);
                            stepPixels[1] =
                                    -(this.wrapHeight -
                                      stepPixels[1]);

                            if ((this.bonusType ==
                                 2) &&
                                (this.layers[this.layerIndex][position[0]][position[1]] ==
                                 (this.tileOffsets[this.levelIndex2] + 11))) {
                                this.layers[this.overlayLayer][position[0]][position[1]] =
                                        -100;
                            }
                            if ((this.bonusState == this.flagOff) && (this.charType[this.currentSlot] ==
                                                   2) &&
                                (this.bonusType ==
                                 2) &&
                                this.layers[this.layerIndex][position[0]][position[1] -
                                1] ==
                                (this.tileOffsets[this.levelIndex2] + 11)) {
                                this.layers[this.overlayLayer][position[0]][position[1] -
                                        1] = -100;
                            }
                            if ((this.bonusState == this.flagOff) && (this.charType[this.currentSlot] ==
                                                   2) &&
                                (this.bonusType ==
                                 2) &&
                                (this.layers[this.layerIndex][position[0]][position[1] +
                                       1] ==
                                 (this.tileOffsets[this.levelIndex2] + 11))) {
                                this.layers[this.overlayLayer][position[0]][position[1] +
                                1] =
                                        -100;
                            }
                            if ((firstTurn ==
                                 0) &&
                                (this.bonusState ==
                                 this.flagOff)) {
                                this.cursorCol++;
                            }
                            position[0]++;
                        }
                    }
                }
                // At the target cell the unit settles: a bobbing bonus eases tileStep to 5 in
                // steps of 3 (e.g. -7, -4, -1, 2, 5), and the pixel offsets are then pulled back
                // to zero.
                if ((position[0] == this.lastCursor[0]) &&
                    (position[1] ==
                     this.lastCursor[1])) {
                    if ((this.bonusState ==
                         this.flagOn) &&
                     (bonusParams[this.bonusType][4] ==
                         0)) {
                        if (tileStep < 5) {
                            tileStep += 3;
                            if (tileStep > 5) {
                                tileStep =
                                        5;
                            }
                        } else if (tileStep >
                                   5) {
                            tileStep -= 3;
                            if (tileStep < 5) {
                                tileStep =
                                        5;
                            }
                        }
                    }
                    // Arithmetic >> rounds down, so a small negative residue still reads as -1 and
                    // keeps being stepped up, while any step that would cross zero is clamped to
                    // exactly 0.
                    if ((stepPixels[0] >> 16 !=
                         0) || (stepPixels[1] >>
                                16 !=
                                0)) {
                        if ((stepPixels[0] >> 16) >
                            0) {
                            stepPixels[0] -=
                                    stepSize + stepSize;
                            if (stepPixels[0] >>
                                16 <
                                0) {
                                stepPixels[0] =
                                        0;
                            }
                        } else if ((stepPixels[0] >>
                                    16) <
                                0) {
                            stepPixels[0] += stepSize + stepSize;
                            if ((stepPixels[0] >> 16) >
                                0) {
                                stepPixels[0] =
                                        0;
                            }
                        }
                        if ((stepPixels[1] >>
                             16) >
                            0) {
                            stepPixels[1] -=
                                    stepSize;
                            if (stepPixels[1] >>
                                16 <
                                0) {
                                stepPixels[1] =
                                        0;
                            }
                        } else if ((stepPixels[1] >>
                                    16) <
                                0) {
                            stepPixels[1] += stepSize;
                            if ((stepPixels[1] >> 16) >
                                0) {
                                stepPixels[1] =
                                        0;
                            }
                        }
                        // Only once both whole-pixel offsets are 0 does bonusStep advance, so the
                        // next call targets the following waypoint.
                        if (stepPixels[0] >>
                            16 ==
                            0 &&
                            stepPixels[1] >> 16 ==
                            0) {
                            this.bonusStep++;
                        }
                    }
                }
                return new byte[]{currentTile,
                         tileStep};
        }

    /**
     * Draws the bar with the MIDP system face in bold at medium size. centered == flagOn puts it
     * in the vertical middle of the screen; any other value puts it 2 pixels above the bottom.
     */
    private void drawStatusBar(Graphics g, byte centered) {
        int barX = 0;
        int barY = 0;
        font2 = Font.getFont(0, 1, 0);
        int top;
        if (centered == flagOn) {
            // Parsed as (screenHeight - fontHeight) >> 1, because subtraction binds tighter than
            // the shift.
            top = screenHeight - font2.getHeight() >> 1;
        } else {
            top = screenHeight - font2.getHeight() - 2;
        }
        int height = font2.getHeight();
        // A progress of zero or less resets the static high mark, so the next bar can start from
        // any value.
        if (progress <= 0) {
            lastProgress = 0;
        }
        if (progress > 0) {
            // the bar never drops below the last drawn value
            if (progress < lastProgress) {
                // Progress is raised to the last drawn value, so the bar never shrinks between
                // calls.
                progress = lastProgress;
            }
            // The width is a percentage of the screen, e.g. progress 50 on a 176-pixel screen
            // gives 88.
            short width = (short) (progress * screenWidth / 100);
            // A filled rectangle plus three lines along its top edge and three along its bottom
            // edge, each set in its own colour.
            g.setColor(16750080);
            g.fillRect(0, top, width, height);
            g.setColor(-14472);
            g.drawLine(0, top, width - 1, top);
            g.drawLine(0, top + 1, width - 1, top + 1);
            g.setColor(-20159);
            g.drawLine(0, top + 2, width - 1, top + 2);
            g.setColor(-9420288);
            g.drawLine(0, top + height - 3, width - 1, top + height - 3);
            g.setColor(-13230080);
            g.drawLine(0, top + height - 2, width - 1, top + height - 2);
            g.drawLine(0, top + height - 1, width - 1, top + height - 1);
            lastProgress = progress;
        }
        // The text is drawn through the static graphics field, not through g, so that field must
        // be set before this runs; it is centred horizontally at the bar's top.
        graphics.setFont(font2);
        graphics.setColor(-1);
        graphics.drawString(statusText, screenWidth - font2.stringWidth(statusText) >> 1, top, 0);
    }

    /**
     * Loads c<type+1>.png (type 0 gives c1.png), cuts it into frames spriteWidths[type] wide, and
     * starts the sprite hidden, mirrored and on detectorFrames[type][4].
     */
    private void loadUnitSprite(byte type) {
        Object placeholder = null;
        // The old sprite gives up its frames before the new image loads, so both images are never
        // held at once.
        if (playerSprite != null) {
            // swap in a 1x1 image so the old frames can be collected
            Image blank = Image.createImage(1, 1);
            playerSprite.setImage(blank, 1, 1);
            playerSprite = null;
            JAmain.Systemgc();
        }
        Image image;
        if ((image = Utils.loadImage(resourcePath + "c" + (type + 1) + ".png")) == null) {
            System.out.println("null image! (" + resourcePath + "c" + (type + 1) + ".png)");
        }
        playerSprite = new Sprite(image, spriteWidths[type], image.getHeight());
        JAmain.Systemgc();
        playerSprite.defineReferencePixel(refPixels[type][0], refPixels[type][1]);
        // It stays hidden until step 1 of the round-end sequence makes it visible for an armed
        // unit.
        playerSprite.setVisible(false);
        playerSprite.setFrameSequence(detectorFrames[type][4]);
        playerSprite.setTransform(2);
        updateDetector(4, 1);
        // Returns animState2 to its starting value, which stops the animState2 == 3 sequence in
        // updateTurnPhase.
        animState2 = 4;
    }
}
