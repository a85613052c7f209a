/*
 * Renders one frame of an isometric tile map on a MIDP game canvas and advances the timed visual
 * state that the frame shows. drawMap first calls updateLogic, then moves the bonus sprite, the
 * sweep rows, the camera and the screen shake. It then walks the visible cells in two diagonal
 * passes: the ground layer with cursor highlights, then objects, the player, the bonus sprite,
 * sparks and markers. Overlays, text and the explosion flash are drawn last, and animated tiles
 * are stepped after that. mapLayers is changed while it is being drawn (sink, reveal and animation
 * counters), so every call to drawMap advances those counters by one step.
 */
package unnamed;

import SoldaLin.JAmain;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Game extends GameCanvas implements Runnable {
    /**
     * Screen size in pixels; it bounds the clip, the flash rows and the number of visible columns.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    public RepaintTask repaintTask;
    public static SoundPlayer soundPlayer = null;
    public static final Random random = new Random();
    /**
     * stateOn and stateOff are the byte flag values compared with == by every on/off field below.
     */
    public static byte stateOn = 1;
    public byte currentState = -1;
    public static byte stateOff = 0;
    public static JAmain midlet = null;
    /**
     * Pixel footprint of one isometric cell. Each drawn screen row moves down by halfTileHeight,
     * and odd rows are shifted left by halfTileWidth.
     */
    public static int tileWidth = 40;
    public static int tileHeight = 20;
    public static byte keypadMode;
    public static int frameCounter;
    private static String resourcePath;
    public static BitmapFont font;
    /**
     * Vertical anchor used both to centre the camera target and to place selectorImage.
     */
    public int centerY = screenHeight / 2;
    public byte cursorValid = Game.stateOff;
    public byte currentPlayer = 0;
    /**
     * Per-player data indexed by currentPlayer. playerCells holds [col, row], and playerOffsets
     * holds 16.16 fixed-point pixel offsets that are subtracted from the map drawing offset.
     */
    public byte[] playerStates = new byte[2];
    public int[][] playerCells = new int[2][2];
    public int[][] playerOffsets = new int[2][2];
    public int[] targetCell = new int[2];
    public byte bonusDirection = 0;
    public int tilesetIndex;
    public boolean markerDrawn = false;
    public int animTick = 0;
    public int animFrame = 0;
    private static int[] tileHeights;
    public int playerLift = 0;
    private byte cursorHidden = Game.stateOff;
    public Image selectorImage = null;
    public static Image[] tilesets;
    public byte messageVisible = Game.stateOff;
    public byte showHint = Game.stateOff;
    public byte refreshRequested;
    public int stepCount;
    public byte[] pendingData = null;
    /**
     * Map cell [col, row] under the cursor. Camera target 2, the bonus landing point and the
     * highlight rules all read it.
     */
    public int[] cursorCell = new int[2];
    /**
     * Start time of the timed effect, or -1 when none runs. drawMap ends the effect 4000 ms after
     * this time.
     */
    private long effectStartTime = -1L;
    private static final byte[][] bonusConfig;
    private static final int[][][] bonusSequences;
    private static int[][] bonusOffsets;
    private byte bonusActive = Game.stateOff;
    private AnimatedSprite bonusSprite = null;
    private int bonusDelay;
    private byte bonusPhase = 0;
    private int bonusSpeed = 0;
    /**
     * Cell the bonus sprite currently occupies; -1 means none. bonusVelocity is its 16.16 pixel
     * displacement from that cell.
     */
    private int[] bonusCell = {-1, -1};
    private int[] bonusVelocity = {0, 0};
    private byte bonusHeight = 0;
    private byte bonusBounce = 0;
    public static String messageText;
    private static AnimatedSprite cursorSprite;
    private static Overlay overlay;
    public byte phase = -1;
    private int messageId = 50001;
    private boolean effectActive = false;
    /**
     * Per-cell flag bytes indexed relative to areaX and areaY; drawMap tests bits 16, 32, 64 and
     * 128.
     */
    public byte[][] cellFlags;
    /**
     * Indexed [layer][col][row]: layer 0 is ground and layer 1 is objects, and -1 marks an empty
     * cell. Layer 1 also stores negative counters: -2 to -5 are reveal frames, and -100 or below
     * are sink steps.
     */
    public byte[][][] mapLayers;
    public int mapWidth;
    public int mapHeight;
    public int mapOriginX;
    /**
     * animTiles rows are [anim, layer, col, row, frame, wait]; animFrames[anim] lists tile ids and
     * animDelays[anim][0] is the base pause.
     */
    public int[][] animFrames;
    public int[][] animDelays;
    public int[][] animTiles;
    public int areaWidth;
    public int areaX;
    public int areaHeight;
    public int areaY;
    public int revealLimit = 0;
    private byte playerMode = 4;
    private static final int[] bonusSpeeds;
    private static AnimatedSprite playerSprite;
    private byte playerDirection = 1;
    private int bonusStep = 0;
    private int idleTicks = 0;
    public static byte overlayVisible;
    public Vector bonusPath = new Vector<>();
    private byte blastArea = Game.stateOff;
    private byte bonusType = 0;
    public boolean revealEnabled = false;
    /**
     * Rows of the sweep effect. They spread one row apart every second frame while the effect
     * timer runs, and only cells strictly between them show sparks.
     */
    private int sweepBottom = -1;
    private int sweepTop = -1;
    public int viewCol;
    public int viewRow;
    public int scrollX;
    public int scrollY;
    public int shakeX = 0;
    public int shakeY = 0;
    /**
     * With the defaults, (240 << 16) / 40 = 393216, and 393216 / 65535 gives 6; adding 3 gives 9
     * cells per drawn row.
     */
    public int visibleCols = (screenWidth << 16) / tileWidth / 65535 + 3;
    public int visibleRows = (screenHeight << 16) / tileHeight * 2 / 65535;
    /**
     * 20 and 10 pixels with the default tile size.
     */
    public int halfTileWidth = tileWidth / 2;
    public int halfTileHeight = tileHeight / 2;
    /**
     * 0 means the camera is idle, 1 means it follows the current player, and 2 means it follows
     * the cursor.
     */
    private static byte cameraTarget;
    private int cameraOffsetX = 0;
    private int cameraOffsetY = 0;
    private int cameraX = 0;
    private int cameraY = 0;
    public byte effectTick = 0;
    /**
     * Extra pixel lift per sink step, indexed by the step decoded from layer 1.
     */
    private static final int[] sinkOffsets;
    private byte neighbourHint = Game.stateOff;
    public boolean endSequence = false;
    public int revealCounter = 0;
    public boolean revealAnimation = false;
    public int endCol = 0;
    public int endRow = 0;
    public int tilesetCount;
    public int[] tilesetSizes;
    public int[] tilesetFirstIds;
    public int[] tilesetHeights;
    /**
     * One screen-wide row of ARGB pixels. The flash effect blends it onto every screen line.
     */
    public int[] flashLine = new int[Game.screenWidth];
    /**
     * -1 when idle. Steps 0, 1 and 2 are three consecutive flash frames.
     */
    public byte flashStep = -1;
    public Image revealImage = null;
    public Image borderImage = null;
    public Image sparkImage = null;

    // Draws the isometric map in two passes (ground layer, then object layer) plus effects.
    private void drawMap(Graphics graphics) {
        // Game logic advances once per drawn frame, before any state below is read.
        updateLogic();
        // Nothing is drawn until the flags, the map and the tilesets all exist.
        if (cellFlags != null && this.mapLayers != null && tilesets != null) {
            if (effectStartTime != -1L) {
                // After 4 s the effect ends: sound 5 plays if sound is on and silent mode is off,
                // and the effect images are released.
                if (System.currentTimeMillis() - effectStartTime >= 4000L) {
                    if (Settings.sound == 1 && Settings.silentMode == 0) {
                        soundPlayer.play(5);
                    }
                    effectStartTime = -1L;
                    effectActive = false;
                    borderImage = null;
                    sparkImage = null;
                }
                // effectTick is a byte and wraps from 127 to -128. Because -128 % 2 is 0 and -127
                // % 2 is -1, the every-second-frame rhythm survives the wrap.
                effectTick++;
                if (effectTick % 2 == 0) {
                    // sweepTop stops at areaY - 1 and sweepBottom at areaY + areaHeight, so when
                    // fully open every row of the area lies between them.
                    if (sweepTop >= areaY) {
                        sweepTop--;
                    }
                    if (sweepBottom < areaY + areaHeight) {
                        sweepBottom++;
                    }
                }
            }
            if (bonusActive == stateOn) {
                // The sprite is built lazily on the first frame after bonusActive is set. Its
                // frame width is the image width divided by bonusConfig[type][0].
                if (bonusSprite == null) {
                    Image image = Utils.loadImage(new StringBuffer().append(resourcePath).append("bonus").append(bonusType)
                            .append(".png").toString());
                    bonusSprite = new AnimatedSprite(image, image.getWidth() / bonusConfig[bonusType][0], image.getHeight());
                    bonusSprite.defineReferencePixel(bonusConfig[bonusType][1], bonusConfig[bonusType][2]);
                    bonusSprite.setFrameSequence(bonusSequences[bonusType][0]);
                    this.bonusCell[0] = cursorCell[0];
                    this.bonusCell[1] = cursorCell[1];
                    // The flight starts 5 cells from the cursor on the axis chosen by
                    // bonusConfig[type][5]. For example, direction 1 with the cursor at (10, 7)
                    // starts at (10, 2).
                    bonusDirection = bonusConfig[bonusType][5];
                    if (bonusDirection == 1) {
                        this.bonusCell[1] -= 5;
                    } else if (bonusDirection == 2) {
                        this.bonusCell[1] += 5;
                    } else if (bonusDirection == 0) {
                        this.bonusCell[0] -= 5;
                    } else if (bonusDirection == 3) {
                        this.bonusCell[0] += 5;
                    }
                    // The path is reset to hold only the landing cell.
                    bonusPath.removeAllElements();
                    bonusPath.addElement(new int[]{cursorCell[0], cursorCell[1]});
                    bonusStep = 0;
                    targetCell[1] = -1;
                    targetCell[0] = -1;
                    bonusDelay = bonusConfig[bonusType][6];
                    bonusPhase = 0;
                    bonusHeight = bonusConfig[bonusType][3];
                    bonusVelocity[1] = 0;
                    bonusVelocity[0] = 0;
                    // bonusConfig[type][7] indexes the speed table rather than holding the speed
                    // itself.
                    bonusSpeed = bonusSpeeds[bonusConfig[bonusType][7]];
                }
                // bouncing bonus: height swings between -4 and 4
                if (bonusConfig[bonusType][4] == 3) {
                    // Bounce type 3 climbs one step per frame up to 4, then falls to -4, then
                    // repeats.
                    if (bonusBounce == 0) {
                        bonusHeight++;
                        if (bonusHeight >= 4) {
                            bonusBounce = 1;
                        }
                    } else if (bonusBounce == 1) {
                        bonusHeight--;
                        if (bonusHeight <= -4) {
                            bonusBounce = 0;
                        }
                    }
                }
                // Only element 1 of the result, the new height, is kept. The arrival test below
                // reads bonusCell and bonusVelocity after this call.
                bonusHeight = moveBonus(this.bonusCell, this.bonusVelocity, bonusBounce, bonusHeight, bonusSpeed)[1];
                // The sprite has landed when it is on the cursor cell and the integer parts of
                // both 16.16 displacements are 0.
                if (this.bonusCell[0] == cursorCell[0] && this.bonusCell[1] == cursorCell[1]
                        && this.bonusVelocity[0] >> 16 == 0 && this.bonusVelocity[1] >> 16 == 0) {
                    // The landing sequence starts once. Type 1 waits for the last frame of its
                    // flight, then swaps to a 7-frame explosion strip, starts the flash and shows
                    // text 136, unless message 50002 is already showing.
                    if (bonusPhase != 1) {
                        if (bonusType == 1) {
                            if (bonusSprite.frame == bonusSprite.getFrameCount() - 1) {
                                if (Settings.sound == 1 && Settings.silentMode == 0) {
                                    soundPlayer.play(0);
                                }
                                Image image = Utils.loadImage(new StringBuffer().append(resourcePath).append("explo_l.png")
                                        .toString());
                                bonusSprite.setImage(image, image.getWidth() / 7, image.getHeight());
                                bonusSprite.defineReferencePixel(25, 28);
                                bonusHeight = 0;
                                bonusSprite.setFrameSequence(bonusSequences[bonusType][1]);
                                bonusPhase = 1;
                                flashStep = 0;
                                if (messageText == null || messageText != null && messageId != 50002) {
                                    showMessage(Utils.getText(136), -4, 2, font, 50002);
                                }
                            }
                        } else {
                            bonusSprite.setFrameSequence(bonusSequences[bonusType][1]);
                            bonusPhase = 1;
                        }
                    }
                    // After landing, bonusDelay counts down from bonusConfig[type][6]. The bonus
                    // is removed only once it is negative and the sprite has looped back to frame
                    // 0. collectBonus then handles the cursor cell and the sprite is discarded so
                    // the next activation rebuilds it.
                    if (bonusDelay < 0 && bonusSprite.frame == 0) {
                        bonusActive = stateOff;
                        this.bonusCell[1] = -1;
                        bonusCell[0] = -1;
                        this.bonusVelocity[0] = 0;
                        bonusVelocity[0] = 0;
                        collectBonus(cursorCell[0], cursorCell[1]);
                        bonusSprite = null;
                    } else {
                        bonusDelay--;
                    }
                }
            }
            // animFrame cycles through 0 to 3 and advances every 13 frames, because animTick must
            // exceed 12 before it is reset.
            animTick++;
            if (animTick > 12) {
                animFrame++;
                animTick = 0;
            }
            if (animFrame > 3) {
                animFrame = 0;
            }
            // A requested refresh rebuilds the map once, then drops the pending data and clears
            // the request.
            if (refreshRequested == stateOn) {
                rebuildMap();
                pendingData = null;
                refreshRequested = stateOff;
            }
            if (overlay == null) {
                // The camera moves only while no overlay is shown. When it is idle, only the shake
                // decays.
                if (cameraTarget != 0) {
                    // scroll the camera towards the player (1) or the cursor (2); values are 16.16 fixed point
                    int targetCol = 0;
                    int targetRow = 0;
                    shakeY = 0;
                    shakeX = 0;
                    if (cameraTarget == 1) {
                        targetCol = playerCells[currentPlayer][0];
                        targetRow = playerCells[currentPlayer][1];
                    } else if (cameraTarget == 2) {
                        targetCol = cursorCell[0];
                        targetRow = cursorCell[1];
                    }
                    // With the defaults this is (240 << 16) / 2 / 40 = 196608, which is 3.0 in
                    // 16.16, so the target sits 3 columns from the left edge.
                    int halfScreenCols = (screenWidth << 16) / 2 / tileWidth;
                    int halfScreenRows = (centerY << 16) / tileHeight;
                    int halfCols = Utils.fromFixed(halfScreenCols);
                    int halfRows = Utils.fromFixed(halfScreenRows);
                    // Moving right on screen adds 1 to col and subtracts 1 from row, and moving
                    // down adds 1 to both. So these subtractions find the cell that puts the
                    // target at the screen centre.
                    int originCol = targetCol - halfRows - halfCols;
                    int originRow = targetRow - halfRows + halfCols;
                    // Converts the origin cell to map pixels: x = origin + (col - row) *
                    // halfTileWidth and y = (col + row) * halfTileHeight.
                    int goalX = mapOriginX - originRow * halfTileWidth + originCol * halfTileWidth;
                    int goalY = originRow * halfTileHeight + originCol * halfTileHeight;
                    // Each frame closes a quarter (cursor) or half (player) of the gap, plus 1
                    // pixel, and the result is clamped so the camera never overshoots. From 0
                    // toward 100 with target 2, the steps are 26, then 45, then 59.
                    if (cameraX != goalX) {
                        int delta = goalX - cameraX;
                        if (cameraTarget == 2) {
                            delta /= 4;
                        } else if (cameraTarget == 1) {
                            delta /= 2;
                        }
                        if (goalX > cameraX) {
                            delta++;
                            cameraX += delta;
                            if (cameraX > goalX) {
                                cameraX = goalX;
                            }
                        } else {
                            delta--;
                            cameraX += delta;
                            if (cameraX < goalX) {
                                cameraX = goalX;
                            }
                        }
                    }
                    if (cameraY != goalY) {
                        int delta = goalY - cameraY;
                        if (cameraTarget == 2) {
                            delta /= 4;
                        } else if (cameraTarget == 1) {
                            delta /= 2;
                        }
                        if (goalY > cameraY) {
                            delta++;
                            cameraY += delta;
                            if (cameraY > goalY) {
                                cameraY = goalY;
                            }
                        } else {
                            delta--;
                            cameraY += delta;
                            if (cameraY < goalY) {
                                cameraY = goalY;
                            }
                        }
                    }
                    // This inverts the projection. y + x / 2 equals col * 2 * halfTileHeight, so
                    // with 20-by-10 tiles, dividing by tileHeight returns col. The remainder
                    // becomes the sub-cell pixel offset.
                    int fixedX = (cameraX - mapOriginX) << 16;
                    int fixedY = cameraY << 16;
                    int colSum = fixedY + fixedX / 2;
                    int rowSum = fixedY - fixedX / 2;
                    viewCol = Utils.fromFixed(colSum / tileHeight);
                    viewRow = Utils.fromFixed(rowSum / tileHeight);
                    cameraOffsetX = ((cameraX << 16) - ((mapOriginX << 16) - (viewRow << 16) * halfTileWidth
                            + (viewCol << 16) * halfTileWidth)) / 65535;
                    cameraOffsetY = ((cameraY << 16) - ((viewRow << 16) * halfTileHeight
                            + (viewCol << 16) * halfTileHeight)) / 65535;
                    // On arrival the camera state and offsets reset to 0, while viewCol and
                    // viewRow keep the cell just computed.
                    if (cameraX == goalX && cameraY == goalY) {
                        cameraTarget = 0;
                        cameraY = 0;
                        cameraX = 0;
                        cameraOffsetX = 0;
                        cameraOffsetY = 0;
                    }
                } else {
                    // let the screen shake fade out
                    if (shakeX != 0) {
                        // The shake moves a third of the way to 0 plus 1 pixel per frame, clamped
                        // at 0. For example, 9 becomes 5, then 3, then 1, then 0.
                        int delta = (0 - shakeX) / 3;
                        if (0 > shakeX) {
                            delta++;
                            shakeX += delta;
                            if (shakeX > 0) {
                                shakeX = 0;
                            }
                        } else {
                            delta--;
                            shakeX += delta;
                            if (shakeX < 0) {
                                shakeX = 0;
                            }
                        }
                    }
                    if (shakeY != 0) {
                        int delta = (0 - shakeY) / 3;
                        if (0 > shakeY) {
                            delta++;
                            shakeY += delta;
                            if (shakeY > 0) {
                                shakeY = 0;
                            }
                        } else {
                            delta--;
                            shakeY += delta;
                            if (shakeY < 0) {
                                shakeY = 0;
                            }
                        }
                    }
                }
            }
            // Drawing starts 2 columns left of and 1 row above the view cell, and above the screen
            // top, so tiles cut by the edges are still drawn.
            int startCol = viewCol - 2;
            int startRow = viewRow - 1;
            int startX = -halfTileWidth;
            int startY = -(tileHeight + halfTileHeight);
            int[] firstIds = this.tilesetFirstIds;
            byte[][][] layers = this.mapLayers;
            int rowCount = visibleRows + 8;
            int bonusX = -1;
            int bonusY = -1;
            int markerX = -1;
            int markerY = -1;
            // baseOffset omits the player's sub-cell motion. Player mode 0 uses it so the player
            // moves while the map holds still.
            int baseOffsetX = shakeX - scrollX - cameraOffsetX;
            int baseOffsetY = shakeY - scrollY - cameraOffsetY;
            int offsetX = baseOffsetX - (playerOffsets[currentPlayer][0] >> 16);
            int offsetY = baseOffsetY - (playerOffsets[currentPlayer][1] >> 16);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // first pass: ground layer
            int rowCol = startCol;
            int rowRow = startRow;
            int rowY = startY;
            byte drawCursorHere = stateOff;
            int rowsLeft = rowCount;
            int rowIndex = 0;
            while (--rowsLeft >= 0) {
                int col = rowCol;
                int row = rowRow;
                int x = startX;
                if ((rowIndex & 1) == 1) {
                    x -= halfTileWidth;
                }
                int colsLeft = this.visibleCols;
                // Once col reaches mapWidth or row drops below 0, the rest of the diagonal lies
                // outside the map, so the row ends.
                for (; --colsLeft >= 0 && col < mapWidth && row >= 0; col++, row--) {
                    if (row < mapHeight && col >= 0) {
                        drawCursorHere = stateOff;
                        groundTile: {
                            int tile;
                            // Values from -99 to -2 are tile ids above 127 held in a signed byte;
                            // adding 256 restores them. A value of -100 or below is left alone.
                            if ((tile = layers[0][col][row]) != -1) {
                                if (tile < -1 && tile > -100) {
                                    tile += 256;
                                }
                                // Tilesets are searched from last to first for the id range that
                                // holds the tile. If none matches, the tile is skipped, but the
                                // cursor check after the block still runs.
                                int set = this.tilesetCount;
                                int firstId;
                                do {
                                    if (--set < 0) {
                                        break groundTile;
                                    }
                                    firstId = firstIds[set];
                                } while (tile < firstId || tile >= firstId + tilesetSizes[set]);
                                // Tiles taller than tileHeight are raised by the difference so
                                // their bases line up on the grid.
                                int lift;
                                if ((lift = tilesetHeights[set] - tileHeight) < 0) {
                                    lift = 0;
                                }
                                int playerCol = playerCells[currentPlayer][0];
                                int playerRow = playerCells[currentPlayer][1];
                                // With bonus type 2, the type-11 ground tile under the active
                                // player is lowered 2 px. In player state 2 it is lowered 2 px
                                // more on the cell beside the player along the axis of
                                // playerDirection.
                                if (bonusType == 2 && col == playerCol && row == playerRow
                                        && ((PlayerSprite) playerSprite).active && tile - firstIds[tilesetIndex] == 11) {
                                    lift -= 2;
                                    if (playerStates[currentPlayer] == 2 && ((playerDirection == 1 || playerDirection == 2)
                                            && row == playerRow && (col == playerCol - 1 || col == playerCol + 1)
                                            || (playerDirection == 0 || playerDirection == 3) && col == playerCol
                                            && (row == playerRow - 1 || row == playerRow + 1))) {
                                        lift -= 2;
                                    }
                                } else if (bonusType == 2 && layers[1][col][row] <= -100) {
                                    // The sink step is decoded as -value - 100, so -100 is step 0.
                                    // The counter advances every drawn frame and clears to -1
                                    // after the last sinkOffsets entry.
                                    int sinkStep = -layers[1][col][row] - 100;
                                    lift += sinkOffsets[sinkStep];
                                    if (sinkStep + 1 == sinkOffsets.length) {
                                        layers[1][col][row] = -1;
                                    } else {
                                        layers[1][col][row]--;
                                    }
                                }
                                // A ground tile is replaced by a highlight when any of three cases
                                // holds, and only while the cursor is not hidden. The cases are:
                                // the cursor cell while no bonus flies; in blast mode, an area
                                // cell within distance 1 of the cursor; or, with neighbourHint, an
                                // area cell at distance 1 that has none of flags 32, 64 or 128.
                                if ((drawCursorHere = (cursorCell[0] == col && cursorCell[1] == row && bonusActive == stateOff
                                        || blastArea == stateOn && col - areaX >= 0 && row - areaY >= 0
                                        && col - areaX < areaWidth && row - areaY < areaHeight
                                        && Utils.sqrt((col - cursorCell[0]) * (col - cursorCell[0])
                                        + (row - cursorCell[1]) * (row - cursorCell[1])) <= 1
                                        || neighbourHint == stateOn && col - areaX >= 0 && row - areaY >= 0
                                        && col - areaX < areaWidth && row - areaY < areaHeight
                                        && !hasFlag(cellFlags[col - areaX][row - areaY], 128)
                                        && !hasFlag(cellFlags[col - areaX][row - areaY], 32)
                                        && !hasFlag(cellFlags[col - areaX][row - areaY], 64)
                                        && Utils.sqrt((col - cursorCell[0]) * (col - cursorCell[0])
                                        + (row - cursorCell[1]) * (row - cursorCell[1])) == 1)
                                        && cursorHidden == stateOff ? stateOn : stateOff) == stateOff) {
                                    graphics.drawRegion(tilesets[set], (tile - firstId) * tileWidth, 0, tileWidth,
                                            tilesetHeights[set], 0, x + offsetX, rowY - lift + offsetY, 0);
                                }
                            }
                        }
                        if (drawCursorHere == stateOn) {
                            // Highlight frame 9 of the current tileset marks a valid cursor, and
                            // frame 10 marks an invalid one.
                            if (cursorValid == stateOn) {
                                graphics.drawRegion(tilesets[tilesetIndex], tileWidth * 9, 0, tileWidth,
                                        tilesetHeights[tilesetIndex], 0, x + offsetX,
                                        rowY - (tilesetHeights[tilesetIndex] - tileHeight) + offsetY, 0);
                            } else {
                                graphics.drawRegion(tilesets[tilesetIndex], tileWidth * 10, 0, tileWidth,
                                        tilesetHeights[tilesetIndex], 0, x + offsetX,
                                        rowY - (tilesetHeights[tilesetIndex] - tileHeight) + offsetY, 0);
                            }
                        }
                    }
                    x += tileWidth;
                }
                rowY += halfTileHeight;
                if ((rowIndex & 1) == 1) {
                    rowCol++;
                } else {
                    rowRow++;
                }
                rowIndex++;
            }
            // second pass: object layer, player, bonus and markers
            int passCol = startCol;
            int passRow = startRow;
            int passY = startY;
            // The object pass covers 6 more rows so tall objects and the player near the bottom
            // edge are not cut off.
            rowCount += 6;
            int passRowsLeft = rowCount;
            int passIndex = 0;
            while (--passRowsLeft >= 0) {
                int col = passCol;
                int row = passRow;
                int x = startX;
                if ((passIndex & 1) == 1) {
                    x -= halfTileWidth;
                }
                int colsLeft = this.visibleCols;
                for (; --colsLeft >= 0 && col < mapWidth && row >= 0; col++, row--) {
                    if (row < mapHeight && col >= 0) {
                        // The cursor is drawn twice at the same spot, in mode 2 before the cell's
                        // object and in mode 1 after it, so the object appears between the two
                        // layers. It is skipped on ground tile 8 of the current tileset.
                        if (playerMode != 1 && layers[0][col][row] != 8 + this.tilesetFirstIds[tilesetIndex]
                                && overlay == null && cursorCell[0] == col && cursorCell[1] == row
                                && cursorSprite != null && bonusActive == stateOff) {
                            drawCursor(graphics, x + offsetX, passY + offsetY + 3, (byte) 2);
                        }
                        int tile;
                        objectTile: {
                            if ((tile = layers[1][col][row]) != -1) {
                                if (tile < -1) {
                                    tile += 256;
                                }
                                int set = this.tilesetCount;
                                int firstId;
                                do {
                                    if (--set < 0) {
                                        break objectTile;
                                    }
                                    firstId = firstIds[set];
                                } while (tile < firstId || tile >= firstId + tilesetSizes[set]);
                                int lift;
                                if ((lift = tilesetHeights[set] - tileHeight) < 0) {
                                    lift = 0;
                                }
                                // While a bonus flies, an object on the bonus cell inside the area
                                // is not drawn.
                                if (bonusActive == stateOn) {
                                    if (col != this.bonusCell[0] || row != this.bonusCell[1] || col < areaX
                                            || col >= areaWidth + areaX || row < areaY || row >= areaY + areaHeight) {
                                        graphics.drawRegion(tilesets[set], (tile - firstId) * tileWidth, 0, tileWidth,
                                                tilesetHeights[set], 0, x + offsetX, passY - lift + offsetY, 0);
                                    }
                                } else if (col != playerCells[currentPlayer][0] || row != playerCells[currentPlayer][1]
                                        || col == playerCells[currentPlayer][0] && row == playerCells[currentPlayer][1]
                                        && !((PlayerSprite) playerSprite).active) {
                                    if (col == cursorCell[0] && row == cursorCell[1]) {
                                        lift += 3;
                                    }
                                    graphics.drawRegion(tilesets[set], (tile - firstId) * tileWidth, 0, tileWidth,
                                            tilesetHeights[set], 0, x + offsetX, passY - lift + offsetY, 0);
                                }
                            }
                        }
                        if (col == playerCells[currentPlayer][0] && row == playerCells[currentPlayer][1]
                                && ((PlayerSprite) playerSprite).active) {
                            // The player stands at the height of its ground tile, looked up in
                            // tileHeights by the index within the current tileset. A tile from
                            // another tileset gives a height of 0.
                            if ((tile = layers[0][col][row]) >= firstIds[tilesetIndex]
                                    && tile < firstIds[tilesetIndex] + tilesetSizes[tilesetIndex]) {
                                playerLift = tileHeights[tile - firstIds[tilesetIndex]];
                            } else {
                                playerLift = 0;
                            }
                            if (bonusType == 2 && col == playerCells[currentPlayer][0] && row == playerCells[currentPlayer][1]
                                    && tile - firstIds[tilesetIndex] == 11) {
                                playerLift -= 2;
                            }
                            int playerX;
                            int playerY;
                            // Player mode 0 leaves out playerOffsets, so the player shifts on
                            // screen; other modes draw it at the map offset.
                            if (playerMode == 0) {
                                playerX = x - scrollX - cameraOffsetX + shakeX;
                                playerY = passY - scrollY - cameraOffsetY + shakeY - playerLift;
                            } else {
                                playerX = x + offsetX;
                                playerY = passY + offsetY - playerLift;
                            }
                            drawPlayer(graphics, playerX, playerY);
                        }
                        // Cells with flag 16 between the sweep rows show a two-frame spark that
                        // switches at animTick 7. During the end sequence, or without sparkImage,
                        // tileset frames 14 and 15 are used instead.
                        if ((endSequence || effectActive) && col >= areaX && row >= areaY && col - areaX < cellFlags.length
                                && row - areaY < cellFlags[0].length && hasFlag(cellFlags[col - areaX][row - areaY], 16)
                                && row > sweepTop && row < sweepBottom) {
                            if (!endSequence && sparkImage != null) {
                                int frame = 0;
                                if (animTick > 6) {
                                    frame++;
                                }
                                graphics.drawRegion(sparkImage, 18 * frame, 0, 18, 19, 0, x + offsetX + 11,
                                        passY + offsetY - tileHeights[layers[0][col][row] - firstIds[tilesetIndex]] - 2, 0);
                            } else {
                                int frame = 14;
                                if (animTick > 6) {
                                    frame++;
                                }
                                graphics.drawRegion(tilesets[tilesetIndex], tileWidth * frame, 0, tileWidth,
                                        tilesetHeights[tilesetIndex], 0, x + offsetX,
                                        passY + offsetY - (tilesetHeights[tilesetIndex] - tileHeight), 0);
                            }
                        }
                        // Reaching the end cell records the marker position, switches the player
                        // to mode 3 and starts animation 6.
                        if (endSequence && endCol == col && endRow == row) {
                            markerX = x + offsetX;
                            markerY = passY + offsetY;
                            playerMode = 3;
                            ((PlayerSprite) playerSprite).active = true;
                            startPlayerAnimation(6, playerDirection);
                        }
                        if (bonusActive == stateOn && col == this.bonusCell[0] && row == this.bonusCell[1]) {
                            int bonusLift = 0;
                            if (tile >= firstIds[tilesetIndex] && tile < firstIds[tilesetIndex] + tilesetSizes[tilesetIndex]) {
                                bonusLift = tileHeights[tile - firstIds[tilesetIndex]];
                            }
                            // Only the bonus position is recorded here. The sprite is painted
                            // after the whole screen row so it overlaps that row's tiles.
                            bonusX = x - scrollX - cameraOffsetX + shakeX + halfTileWidth + (this.bonusVelocity[0] >> 16);
                            bonusY = passY - scrollY - cameraOffsetY + bonusLift + shakeY + halfTileHeight
                                    + (this.bonusVelocity[1] >> 16) - bonusHeight;
                        }
                        // Layer-1 values from -2 to -5 show reveal frames 0 to 3 from a 40-by-86
                        // strip and step on every frame. After -5 the value falls below -5 and is
                        // cleared once revealCounter reaches revealLimit.
                        if (revealAnimation && layers[1][col][row] < -1 && layers[1][col][row] >= -5 && revealEnabled) {
                            int revealFrame = -layers[1][col][row] - 2;
                            graphics.drawRegion(revealImage, 40 * revealFrame, 0, 40, 86, 0, x + offsetX,
                                    passY + offsetY - (86 - tileHeight), 0);
                            layers[1][col][row]--;
                        }
                        if (revealCounter >= revealLimit && layers[1][col][row] < -5 && layers[1][col][row] > -100) {
                            layers[1][col][row] = -1;
                        }
                        // The sweep borders are drawn on the edge rows inside the area's columns.
                        // The bottom edge uses transform 3, which is a 180-degree rotation of the
                        // same image.
                        boolean inSweepColumn = phase == 0 && effectActive && col >= areaX && col < areaX + areaWidth;
                        if (inSweepColumn && sweepTop >= areaY && row == sweepTop) {
                            graphics.drawImage(borderImage, x + offsetX - 1, passY + offsetY - 5, 0);
                        } else if (inSweepColumn && sweepBottom < areaY + areaHeight && row == sweepBottom) {
                            graphics.drawRegion(borderImage, 0, 0, 42, 21, 3, x + offsetX - 1, passY + offsetY - 5, 0);
                        }
                        if (playerMode != 1 && layers[0][col][row] != 8 + this.tilesetFirstIds[tilesetIndex]
                                && overlay == null && cursorCell[0] == col && cursorCell[1] == row
                                && cursorSprite != null && bonusActive == stateOff) {
                            drawCursor(graphics, x + offsetX, passY + offsetY + 3, (byte) 1);
                        }
                    }
                    x += tileWidth;
                }
                // The bonus is positioned by its reference pixel. Type 1 adds fixed offsets in
                // flight; in phase 2, from frame 6 on, the per-frame offsets and transform come
                // from bonusOffsets.
                if (bonusX != -1 && bonusY != -1) {
                    bonusSprite.setRefPixelPosition(bonusX, bonusY);
                    if (bonusType == 1 && bonusPhase == 0) {
                        bonusSprite.setPosition(bonusSprite.x + bonusOffsets[0][0], bonusSprite.y + bonusOffsets[0][1]);
                    } else {
                        int step;
                        if (bonusType == 1 && bonusPhase == 2 && (step = bonusSprite.frame - 6) >= 0) {
                            bonusSprite.setPosition(bonusSprite.x + bonusOffsets[step][0],
                                    bonusSprite.y + bonusOffsets[step][1] - 5);
                            bonusSprite.transform = bonusOffsets[step][2];
                        }
                    }
                    bonusSprite.paint(graphics);
                    // In phase 2, type 3 switches to its second sequence after its last frame
                    // instead of advancing a frame.
                    if (bonusType == 3 && bonusPhase == 2 && bonusSprite.frame == bonusSprite.getFrameCount() - 1) {
                        bonusSprite.setFrameSequence(bonusSequences[3][1]);
                    } else {
                        bonusSprite.nextFrame();
                    }
                    bonusY = -1;
                    bonusX = -1;
                }
                if (markerX != -1 && markerY != -1) {
                    // drawExitMarker is called again on each frame until it returns true, and then
                    // never again.
                    if (!markerDrawn) {
                        markerDrawn = drawExitMarker(graphics, markerX, markerY);
                    }
                    markerY = -1;
                    markerX = -1;
                }
                passY += halfTileHeight;
                if ((passIndex & 1) == 1) {
                    passCol++;
                } else {
                    passRow++;
                }
                passIndex++;
            }
            if (phase != 0 && overlayVisible == stateOn) {
                drawEffectOverlay(graphics);
            }
            if (selectorImage != null && cursorHidden == stateOff && overlay == null) {
                // The selector is centred horizontally and sits just below the vertical anchor.
                // Key labels go at its four corners: 4, 2, 8, 6 in keypad mode 0, and 1, 3, 7, 9
                // otherwise. The left labels are offset by the widths of "4" and "8" in both
                // modes.
                int selectorX = screenWidth - selectorImage.getWidth() >> 1;
                int selectorY = centerY - (selectorImage.getHeight() >> 1) + (cursorSprite.height >> 1) + 1;
                graphics.drawImage(selectorImage, selectorX, selectorY, 0);
                if (keypadMode == 0) {
                    font.drawString(graphics, "4", selectorX - font.stringWidth("4"), selectorY - font.height);
                    font.drawString(graphics, "2", selectorX + selectorImage.getWidth(), selectorY - font.height);
                    font.drawString(graphics, "8", selectorX - font.stringWidth("8"), selectorY + selectorImage.getHeight());
                    font.drawString(graphics, "6", selectorX + selectorImage.getWidth(), selectorY + selectorImage.getHeight());
                } else {
                    font.drawString(graphics, "1", selectorX - font.stringWidth("4"), selectorY - font.height);
                    font.drawString(graphics, "3", selectorX + selectorImage.getWidth(), selectorY - font.height);
                    font.drawString(graphics, "7", selectorX - font.stringWidth("8"), selectorY + selectorImage.getHeight());
                    font.drawString(graphics, "9", selectorX + selectorImage.getWidth(), selectorY + selectorImage.getHeight());
                }
            }
            if (messageVisible == stateOn) {
                // Text 88 is split at "|" into two lines, each centred horizontally, starting a
                // quarter of the way down the screen.
                String text = Utils.getText(88);
                String firstLine = text.substring(0, text.indexOf("|"));
                int firstHalfWidth = font.stringWidth(firstLine) >> 1;
                font.drawString(graphics, firstLine, (screenWidth >> 1) - firstHalfWidth, screenHeight >> 2);
                String text2 = Utils.getText(88);
                String secondLine = text2.substring(text2.indexOf("|") + 1);
                int secondHalfWidth = font.stringWidth(secondLine) >> 1;
                font.drawString(graphics, secondLine, (screenWidth >> 1) - secondHalfWidth, (screenHeight >> 2) + font.height + 1);
            }
            // The hint appears only after 80 idle ticks, with the hint flag on, a valid cursor and
            // phase not 0.
            if (idleTicks >= 80 && showHint == stateOn && phase != 0 && cursorValid == stateOn) {
                String hint = Utils.getText(29);
                font.drawString(graphics, hint, screenWidth - font.stringWidth(hint) >> 1, screenHeight - font.height >> 1);
            }
            // explosion flash with screen shake
            if (flashStep == 0) {
                // The flash spans three frames: blended rows, solid white, then blended rows
                // again. Because nextInt() % n can be negative, the shake values fall in -11..11,
                // then -7..7, then -5..5, and the shake then decays.
                for (int line = 0; line < screenHeight; line++) {
                    graphics.drawRGB(flashLine, 0, screenWidth, 0, line, screenWidth, 1, true);
                }
                flashStep++;
                if (!endSequence) {
                    shakeX = random.nextInt() % 12;
                    shakeY = random.nextInt() % 12;
                }
            } else if (flashStep == 1) {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                flashStep++;
                if (!endSequence) {
                    shakeX = random.nextInt() % 8;
                    shakeY = random.nextInt() % 8;
                }
            } else if (flashStep == 2) {
                for (int line = 0; line < screenHeight; line++) {
                    graphics.drawRGB(flashLine, 0, screenWidth, 0, line, screenWidth, 1, true);
                }
                flashStep = -1;
                if (!endSequence) {
                    shakeX = random.nextInt() % 6;
                    shakeY = random.nextInt() % 6;
                }
            }
            // advance animated tiles: [anim, layer, col, row, frame, wait]
            for (int n = 0; n < animTiles.length; n++) {
                // A wait of 0 or -1 advances the frame. At the end of the sequence the frame
                // resets; a wait of 0 then gets a pause of the base delay plus 0 to 19 frames, a
                // positive wait counts down, and -1 loops without pausing.
                int anim = animTiles[n][0];
                if (animTiles[n][5] == 0 || animTiles[n][5] == -1) {
                    animTiles[n][4]++;
                }
                if (animTiles[n][4] == animFrames[anim].length) {
                    animTiles[n][4] = 0;
                    if (animTiles[n][5] == 0) {
                        animTiles[n][5] = animDelays[anim][0] + Math.abs(random.nextInt() % 20);
                    }
                } else if (animTiles[n][5] > 0 && animTiles[n][5] != -1) {
                    animTiles[n][5]--;
                }
                // The current frame's tile id is written back into the map, so the next draw shows
                // it.
                this.mapLayers[animTiles[n][1]][animTiles[n][2]][animTiles[n][3]] = (byte) animFrames[anim][animTiles[n][4]];
            }
        }
    }
}
