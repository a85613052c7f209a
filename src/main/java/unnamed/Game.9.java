/*
 * Runs a minesweeper board on a tile map for one or two players. onCellTap filters a tap, then
 * either applies it at once through handleCell or, when autoStart is ON, has handleCell record it
 * as a pending action and calls buildPath to route the current player's cursor there. handleCell
 * keeps two parallel views of the board in step: bit flags per cell in cellFlags, in board
 * coordinates, and tile ids in layers, in map coordinates shifted by mapOffsetX/mapOffsetY. An
 * empty region opens recursively, with one event queued per opened cell. loadLevel must run first,
 * since it builds layers, the tileset tables and the animation states the other methods read.
 */
package unnamed;

import SoldaLin.JAmain;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Game
extends GameCanvas
implements Runnable {
    public static SoundPlayer soundPlayer = null;
    public static final Random random = new Random();
    public static byte ON = 1;
    public byte dir = -1;
    public static byte OFF = 0;
    public static JAmain midlet = null;
    private static boolean paused2 = false;
    public int canvasWidth = -1;
    public static int tileSize = 40;
    /**
     * Entries are int[4] of {board x, board y, Utils.distance of the squared offset from
     * lastRevealX/lastRevealY, 1}, one per cell opened by a flood in handleCell.
     */
    private Vector eventQueue = new Vector();
    private static String resourcePath;
    public static TextFont font2;
    /**
     * Index 0 or 1 into cellCounts and cursorPos2; it also selects the flag bit (0x20 or 0x40) and
     * the overlay tile (12 plus this value) that a flag uses.
     */
    public byte currentPlayer = (byte)0;
    public int[][] cursorPos2 = new int[2][2];
    /**
     * Index of the last tileset whose name starts with "tiles-num"; board tiles are fixed offsets
     * (11, 12, 16, 17) from tileIds[tileIndex].
     */
    public int tileIndex;
    public byte helpVisible = OFF;
    public byte alarmState = OFF;
    public static Image[] spriteImages;
    /**
     * While this is zero, opening a mine moves the mine away instead of counting as a hit.
     */
    public int cellsOpened;
    public byte gameMode = (byte)-1;
    public int clipWidth = 0;
    /**
     * Indexed [x - mapOffsetX][y - mapOffsetY]. The low nibble holds the neighbouring mine count,
     * 0x10 marks a mine, 0x20 and 0x40 mark flags by player 0 and 1, and 0x80 marks an opened
     * cell.
     */
    public byte[][] cellFlags;
    /**
     * Indexed [layer][x][y] in map coordinates; -1 in the overlay layer means no overlay tile.
     */
    public byte[][][] layers;
    public byte BASE_LAYER = 0;
    public byte OVERLAY_LAYER = 1;
    public int mapWidth;
    public int mapHeight;
    public int hudWidth;
    public int[][] animFrames2;
    /**
     * Per animation: {value read after 'S', with 255 stored as -1; value read after 'F'}.
     */
    public int[][] animDefs;
    /**
     * One entry per animated map tile: {animation index, layer, x, y, start frame, counter}.
     */
    public int[][] animStates;
    public int boardWidth;
    public int mapOffsetX;
    public int boardHeight;
    public int mapOffsetY;
    public int mineCount = 0;
    public byte currentFlag = OFF;
    /**
     * Element 1 is a count that handleCell spends in gameMode 0 to absorb a mine hit.
     */
    private byte[] careerKeysA;
    private byte dialogShown = OFF;
    private byte levelIndex = (byte)0;
    /**
     * ON makes taps deferred: handleCell mode 1 records them and buildPath is called; OFF applies
     * them at once.
     */
    private byte autoStart = ON;
    public boolean hintShown = false;
    public int[] cellCounts = new int[]{0, 0};
    /**
     * knockbackX, knockbackY and canJump hold the map cell and flag choice recorded by handleCell
     * mode 1; canFire marks the record as pending until mode 2 replays it.
     */
    public int knockbackX = 0;
    public int knockbackY = 0;
    /**
     * Board coordinates of the last tapped cell when autoStart is OFF, the origin for queued event
     * distances.
     */
    public int lastRevealX = -1;
    public int lastRevealY = -1;
    public int frameCount2 = 0;
    public boolean canJump = false;
    public boolean canFire = false;
    /**
     * ammoLeft and ammoRight receive the map coordinates of a mine opened after the first open.
     */
    public int ammoLeft = 0;
    public int ammoRight = 0;
    private byte ladderState = OFF;
    public boolean flagging = false;
    public String[] layerNames;
    public int layerCount;
    public int[] layerFlags;
    public int[] tileIds;
    public int[] layerHeight;
    private byte menuIndex = (byte)0;

    /**
     * Opens or flags map cell (cellX, cellY) and returns whether anything changed. Mode 0 acts
     * now. Mode 1 only validates, stores the request in knockbackX/knockbackY/canJump, sets
     * canFire and returns true. Mode 2 replays the stored request whatever coordinates are passed.
     */
    private boolean handleCell(int cellX, int cellY, boolean flag, int mode) {
        this.flagging = flag;
        if (this.cellFlags == null) {
            return false;
        }
        // Opening a cell already marked 0x80 is refused; mode 2 skips the test because its request
        // already passed it in mode 1.
        if (!flag && mode != 2 && this.hasFlag(this.cellFlags[cellX - this.mapOffsetX][cellY - this.mapOffsetY], 128) && this.lowNibble(this.cellFlags[cellX - this.mapOffsetX][cellY - this.mapOffsetY]) >= 0) {
            return false;
        }
        if (mode == 1) {
            // A flag request is valid on an unflagged cell (base tile 11), on overlay 12 or 16 in
            // gameMode 0 or 1, or on the current player's own flag tile in higher modes; only that
            // last case sets ladderState here.
            if (flag && this.layers[this.BASE_LAYER][cellX][cellY] != 11 + this.tileIds[this.tileIndex] && (this.gameMode > 1 || this.layers[this.OVERLAY_LAYER][cellX][cellY] != 12 + this.tileIds[this.tileIndex]) && (this.gameMode > 1 || this.layers[this.OVERLAY_LAYER][cellX][cellY] != 16 + this.tileIds[this.tileIndex])) {
                if (this.gameMode <= 1 || this.layers[this.OVERLAY_LAYER][cellX][cellY] != 12 + this.currentPlayer + this.tileIds[this.tileIndex]) {
                    return false;
                }
                this.ladderState = ON;
            }
            this.canFire = true;
            this.applyCellRule(2, 0);
            this.knockbackX = cellX;
            this.knockbackY = cellY;
            this.canJump = flag;
            return true;
        }
        if (mode == 2) {
            if (!this.canFire) {
                return false;
            }
            this.applyCellRule(2, 0);
            // The replay uses the stored target and flag choice, not the arguments.
            cellX = this.knockbackX;
            cellY = this.knockbackY;
            flag = this.canJump;
            this.canFire = false;
        }
        if (flag) {
            // Placing a flag turns base 11 into 17 and shows overlay 12 plus the player index,
            // e.g. base 100 for player 1 gives 113, then sets that player's bit.
            if (this.layers[this.BASE_LAYER][cellX][cellY] == 11 + this.tileIds[this.tileIndex]) {
                if (this.dialogShown == OFF && Settings.soundMode == 1 && Settings.muteState == 0) {
                    soundPlayer.play(2);
                }
                // Refuses once both players together have placed mineCount flags.
                if (this.cellCounts[0] + this.cellCounts[1] >= this.mineCount) {
                    return false;
                }
                int[] counts = this.cellCounts;
                int player = this.currentPlayer;
                counts[player] = counts[player] + 1;
                this.layers[this.BASE_LAYER][cellX][cellY] = (byte)(17 + this.tileIds[this.tileIndex]);
                this.layers[this.OVERLAY_LAYER][cellX][cellY] = (byte)(12 + this.currentPlayer + this.tileIds[this.tileIndex]);
                if (this.currentPlayer == 0) {
                    byte[] row = this.cellFlags[cellX - this.mapOffsetX];
                    int col = cellY - this.mapOffsetY;
                    row[col] = (byte)(row[col] | 0x20);
                } else {
                    byte[] row = this.cellFlags[cellX - this.mapOffsetX];
                    int col = cellY - this.mapOffsetY;
                    row[col] = (byte)(row[col] | 0x40);
                }
                return true;
            }
            // In gameMode 0 or 1 flagging overlay 12 again moves it to overlay 16, swaps bit 0x20
            // for 0x40 and takes one off the current player's count.
            if (this.gameMode <= 1 && this.layers[this.OVERLAY_LAYER][cellX][cellY] == 12 + this.tileIds[this.tileIndex]) {
                if (this.dialogShown == OFF && Settings.soundMode == 1 && Settings.muteState == 0) {
                    soundPlayer.play(2);
                }
                int[] counts = this.cellCounts;
                int player = this.currentPlayer;
                counts[player] = counts[player] - 1;
                this.layers[this.OVERLAY_LAYER][cellX][cellY] = (byte)(16 + this.tileIds[this.tileIndex]);
                byte[] row = this.cellFlags[cellX - this.mapOffsetX];
                int col = cellY - this.mapOffsetY;
                row[col] = (byte)((int)row[col] & 0xFFFFFFDF);
                byte[] row2 = this.cellFlags[cellX - this.mapOffsetX];
                int col2 = cellY - this.mapOffsetY;
                row2[col2] = (byte)(row2[col2] | 0x40);
                return true;
            }
            // Flagging overlay 16 restores the unflagged cell: overlay -1, base 11, both player
            // bits cleared.
            if (this.gameMode <= 1 && this.layers[this.OVERLAY_LAYER][cellX][cellY] == 16 + this.tileIds[this.tileIndex]) {
                this.layers[this.OVERLAY_LAYER][cellX][cellY] = -1;
                this.layers[this.BASE_LAYER][cellX][cellY] = (byte)(11 + this.tileIds[this.tileIndex]);
                if (this.currentPlayer == 0) {
                    byte[] row = this.cellFlags[cellX - this.mapOffsetX];
                    int col = cellY - this.mapOffsetY;
                    row[col] = (byte)((int)row[col] & 0xFFFFFFDF);
                } else {
                    byte[] row = this.cellFlags[cellX - this.mapOffsetX];
                    int col = cellY - this.mapOffsetY;
                    row[col] = (byte)((int)row[col] & 0xFFFFFFBF);
                }
                if (this.gameMode != 3 || this.gameMode != 2) {
                    byte[] row = this.cellFlags[cellX - this.mapOffsetX];
                    int col = cellY - this.mapOffsetY;
                    row[col] = (byte)((int)row[col] & 0xFFFFFFDF);
                    byte[] row3 = this.cellFlags[cellX - this.mapOffsetX];
                    int col3 = cellY - this.mapOffsetY;
                    row3[col3] = (byte)((int)row3[col3] & 0xFFFFFFBF);
                }
                return true;
            }
            // In modes above 1 a player can remove only their own flag, which restores the
            // unflagged tiles and refunds that player's count.
            if (this.gameMode > 1 && this.layers[this.OVERLAY_LAYER][cellX][cellY] == 12 + this.currentPlayer + this.tileIds[this.tileIndex]) {
                if (this.dialogShown == OFF && Settings.soundMode == 1 && Settings.muteState == 0) {
                    soundPlayer.play(2);
                }
                int[] counts = this.cellCounts;
                int player = this.currentPlayer;
                counts[player] = counts[player] - 1;
                this.layers[this.BASE_LAYER][cellX][cellY] = (byte)(11 + this.tileIds[this.tileIndex]);
                this.layers[this.OVERLAY_LAYER][cellX][cellY] = -1;
                if (this.currentPlayer == 0) {
                    byte[] row = this.cellFlags[cellX - this.mapOffsetX];
                    int col = cellY - this.mapOffsetY;
                    row[col] = (byte)((int)row[col] & 0xFFFFFFDF);
                } else {
                    byte[] row = this.cellFlags[cellX - this.mapOffsetX];
                    int col = cellY - this.mapOffsetY;
                    row[col] = (byte)((int)row[col] & 0xFFFFFFBF);
                }
                this.ladderState = ON;
                return true;
            }
            return false;
        }
        // After the first open, a mine is either absorbed by a career key (the cell is filled and
        // text 83 shown for 3000 ms) or recorded as a hit; the cell is not marked opened in either
        // case.
        if (this.hasFlag(this.cellFlags[cellX - this.mapOffsetX][cellY - this.mapOffsetY], 16)) {
            if (this.cellsOpened != 0) {
                if (this.gameMode == 0 && this.careerKeysA[1] > 0) {
                    byte[] keys = this.careerKeysA;
                    int keyIndex = 1;
                    keys[keyIndex] = (byte)(keys[keyIndex] - 1);
                    this.drawCellFill(cellX, cellY);
                    this.lastRevealX = -1;
                    this.lastRevealY = -1;
                    this.showMessage(Utils.getText(83), -1, 3000, font2, 50001);
                    return true;
                }
                this.ammoLeft = cellX;
                this.ammoRight = cellY;
                this.hintShown = true;
                this.alarmState = OFF;
                this.menuIndex = (byte)0;
                this.helpVisible = OFF;
                return true;
            }
            // first opened cell holds a mine: move it to a random free cell
            int mineToMove = Math.abs(random.nextInt() % (this.boardWidth * this.boardHeight - this.mineCount));
            // The random index counts only non-mine cells: 10×10 with 15 mines gives 0..84. The
            // column-major walk stops where the countdown drops below zero, so index 0 picks the
            // first non-mine cell. The tapped cell still holds its mine during the walk and is
            // never picked.
            block4: for (int bx = 0; bx < this.boardWidth; ++bx) {
                for (int by = 0; by < this.boardHeight; ++by) {
                    if (!this.hasFlag(this.cellFlags[bx][by], 16)) {
                        --mineToMove;
                    }
                    if (mineToMove >= 0) continue;
                    byte[] row = this.cellFlags[cellX - this.mapOffsetX];
                    int col = cellY - this.mapOffsetY;
                    row[col] = (byte)((int)row[col] & 0xFFFFFFEF);
                    byte[] targetRow = this.cellFlags[bx];
                    targetRow[by] = (byte)(targetRow[by] | 0x10);
                    break block4;
                }
            }
        }
        // Counts mines in the 3×3 block around the cell, clipped to the board; the cell itself is
        // not a mine by now, so including it adds nothing.
        int mineNeighbours = 0;
        for (int nx = cellX - 1 - this.mapOffsetX; nx <= cellX + 1 - this.mapOffsetX; ++nx) {
            for (int ny = cellY - 1 - this.mapOffsetY; ny <= cellY + 1 - this.mapOffsetY; ++ny) {
                if (nx < 0 || nx >= this.cellFlags.length || ny < 0 || ny >= this.cellFlags[0].length || !this.hasFlag(this.cellFlags[nx][ny], 16)) continue;
                ++mineNeighbours;
            }
        }
        // frameCount2 and cellsOpened both rise once for every opened cell, flood cells included.
        ++this.frameCount2;
        // The count and the 0x80 mark are stored before recursing, so the flood never revisits
        // this cell.
        this.cellFlags[cellX - this.mapOffsetX][cellY - this.mapOffsetY] = this.withLowNibble(this.cellFlags[cellX - this.mapOffsetX][cellY - this.mapOffsetY], mineNeighbours);
        byte[] row = this.cellFlags[cellX - this.mapOffsetX];
        int col = cellY - this.mapOffsetY;
        row[col] = (byte)(row[col] | 0x80);
        ++this.cellsOpened;
        // A zero count opens each unopened non-mine neighbour, queuing its event first; neighbours
        // opened by an earlier branch already carry 0x80 and are skipped.
        if (mineNeighbours == 0) {
            for (int nx = cellX - 1 - this.mapOffsetX; nx <= cellX + 1 - this.mapOffsetX; ++nx) {
                for (int ny = cellY - 1 - this.mapOffsetY; ny <= cellY + 1 - this.mapOffsetY; ++ny) {
                    if (nx < 0 || nx >= this.cellFlags.length || ny < 0 || ny >= this.cellFlags[0].length || this.hasFlag(this.cellFlags[nx][ny], 16) || this.hasFlag(this.cellFlags[nx][ny], 128)) continue;
                    this.eventQueue.addElement(new int[]{nx, ny, Utils.distance((nx - this.lastRevealX) * (nx - this.lastRevealX) + (ny - this.lastRevealY) * (ny - this.lastRevealY)), 1});
                    // Converted back to map coordinates, which handleCell expects.
                    this.handleCell(nx + this.mapOffsetX, ny + this.mapOffsetY, false, 0);
                }
            }
        }
        return true;
    }

    /**
     * Entry point for a tap on map cell (x, y); returns handleCell's result, or false when the
     * request is filtered out here.
     */
    private boolean onCellTap(int x, int y, boolean flag) {
        // A cell flagged by either player cannot be opened.
        if (!flag && (this.hasFlag(this.cellFlags[x - this.mapOffsetX][y - this.mapOffsetY], 32) || this.hasFlag(this.cellFlags[x - this.mapOffsetX][y - this.mapOffsetY], 64))) {
            return false;
        }
        // Once all mineCount flags are down, a new flag is refused with text 137 for 2000 ms;
        // already flagged cells pass so they can still be toggled.
        if (flag && this.cellCounts[0] + this.cellCounts[1] == this.mineCount && !this.hasFlag(this.cellFlags[x - this.mapOffsetX][y - this.mapOffsetY], 32) && !this.hasFlag(this.cellFlags[x - this.mapOffsetX][y - this.mapOffsetY], 64)) {
            this.showMessage(Utils.getText(137), -1, 2000, font2, 0);
            return false;
        }
        this.currentFlag = flag ? ON : OFF;
        boolean bl;
        // With autoStart ON the action is only recorded; buildPath then routes the cursor to the
        // cell itself for an open, or to the cell above it (y - 1) for a flag, with the last
        // argument telling the two apart.
        if (this.autoStart == ON) {
            bl = this.handleCell(x, y, flag, 1);
        } else {
            // Stored in board coordinates before the open, so every queued distance is measured
            // from this tap.
            if (!flag) {
                this.lastRevealX = x - this.mapOffsetX;
                this.lastRevealY = y - this.mapOffsetY;
            }
            bl = this.handleCell(x, y, flag, 0);
            // sort runs once, after the whole flood has been queued.
            this.sort();
        }
        if (bl && this.autoStart == ON) {
            if (!flag) {
                this.buildPath(this.cursorPos2[this.currentPlayer][0], this.cursorPos2[this.currentPlayer][1], x, y, OFF);
            } else {
                this.buildPath(this.cursorPos2[this.currentPlayer][0], this.cursorPos2[this.currentPlayer][1], x, y - 1, ON);
            }
        }
        return bl;
    }

    /**
     * Reads a level file at resourcePath + sourceName and rebuilds the map layers, tileset tables,
     * sprite images and animation states; any exception while reading replaces layers with one 1×1
     * layer.
     */
    private void loadLevel(String sourceName) {
        // Old images are dropped and spriteImages left null, so the image block below always
        // reloads.
        if (spriteImages != null) {
            for (int k = 0; k < spriteImages.length; k++) {
                spriteImages[k] = null;
            }
        }
        spriteImages = null;
        this.freeResources();
        Vector animGroups = new Vector(3); // each group of animation frames
        Vector animSettings = new Vector(3);
        int numLayers = 0;
        int lastAnimID = 0;
        Vector currentGroup = null;

        try {
            // Open the resource file
            InputStream is = Game.class.getResourceAsStream(resourcePath + sourceName);
            // Header: the number of map layers, then the number of tilesets.
            numLayers = is.read();
            layerCount = is.read();
            layerNames = new String[layerCount];
            tileIds = new int[layerCount];
            layerFlags = new int[layerCount];
            layerHeight = new int[layerCount];

            // Read layer info
            for (int i = 0; i < layerCount; i++) {
                // Each tileset is a length-prefixed name, a flags byte and its base tile id,
                // followed by tag entries up to 'E'.
                int nameLength = is.read();
                byte[] nameData = new byte[nameLength];
                is.read(nameData);
                layerNames[i] = new String(nameData);
                layerFlags[i] = is.read();
                tileIds[i] = is.read();

                int tagData = is.read();
                // Each entry is a local tile id followed by optional tags in the fixed order A, S,
                // F, R; any other byte after them starts the next entry. For example 5 'A' 0 'R' 3
                // 'E' opens animation 0 and adds base+5 to it three times.
                while ((char) tagData != 'E') {
                    int currentTileID = tagData;
                    tagData = is.read();

                    if ((char) tagData == 'A') {
                        int animID = is.read();
                        // An unseen animation id starts a new group; a repeated id keeps adding to
                        // currentGroup, the group started last.
                        if (animID >= animGroups.size()) {
                            lastAnimID = animID;
                            currentGroup = new Vector();
                            animGroups.addElement(currentGroup);
                            animSettings.addElement(new int[2]);
                        }
                        tagData = is.read();
                    }

                    if ((char) tagData == 'S') {
                        int nextID = is.read();
                        if (nextID == 255) nextID = -1;
                        ((int[]) animSettings.elementAt(lastAnimID))[0] = nextID;
                        tagData = is.read();
                    }

                    if ((char) tagData == 'F') {
                        ((int[]) animSettings.elementAt(lastAnimID))[1] = is.read();
                        tagData = is.read();
                    }

                    if ((char) tagData == 'R') {
                        int repeatCount = is.read();
                        for (int j = 0; j < repeatCount; j++) {
                            // Frames are stored as global ids: base tileIds[i] plus the local id.
                            currentGroup.addElement(new Integer(tileIds[i] + currentTileID));
                        }
                        tagData = is.read();
                    }
                }
            }

            // Read map dimensions
            mapWidth = is.read() + is.read() * 255;
            // Each dimension is two bytes, low plus high times 255, e.g. 20 and 1 give 275.
            mapHeight = is.read() + is.read() * 255;
            // Half the larger map side less half a tile, in 16.16 fixed point: a side of 10 with
            // tileSize 40 gives (13107200 - 1310720) / 65535 = 180, which is (10 - 1) * 40 / 2.
            hudWidth = ((Math.max(mapWidth, mapHeight) << 16) / 2 * tileSize - (tileSize << 16) / 2) / 65535;
            is.read(); // skip byte

            // Read main level data
            layers = new byte[numLayers][mapWidth][mapHeight];
            // Each layer is read row by row (y outer, x inner) into [x][y] order, then five
            // trailing bytes are skipped.
            for (int layer = 0; layer < numLayers; layer++) {
                for (int y = 0; y < mapHeight; y++) {
                    for (int x = 0; x < mapWidth; x++) {
                        layers[layer][x][y] = (byte) is.read();
                    }
                }
                // Skip unused bytes
                is.read(); is.read(); is.read(); is.read(); is.read();
            }

            is.close();
            JAmain.Systemgc();
        } catch (Exception e) {
            layers = new byte[1][1][1]; // fallback empty map
        }

        // Load sprite images if not already loaded
        if (spriteImages == null) {
            spriteImages = new Image[layerCount];
            for (int k = 0; k < spriteImages.length; k++) {
                if (layerNames[k].startsWith("tiles-num")) {
                    tileIndex = k; // store index of tile layer
                }
                spriteImages[k] = Utils.loadImage(resourcePath + levelIndex + "/" + layerNames[k] + ".png");
                layerHeight[k] = spriteImages[k].getHeight();
            }
        }

        // Setup animations
        animFrames2 = new int[animGroups.size()][1]; // tile IDs
        animDefs = new int[animSettings.size()][2];  // animation data

        // animFrames2 and animDefs have equal lengths, because a group and its settings are always
        // added together.
        for (int k = 0; k < animFrames2.length; k++) {
            animDefs[k][0] = ((int[]) animSettings.elementAt(k))[0];
            animDefs[k][1] = ((int[]) animSettings.elementAt(k))[1];
            animFrames2[k] = new int[((Vector) animGroups.elementAt(k)).size()];

            for (int l = 0; l < animFrames2[k].length; l++) {
                animFrames2[k][l] = (Integer) ((Vector) animGroups.elementAt(k)).elementAt(l);
            }
        }

        // Prepare animation state list
        Vector validAnimInstances = new Vector();
        Object lastStateMarker = null;

        // Only the first two map layers are scanned; a tile equal to frame 0 of several animations
        // gets one state per match.
        for (int layerIndex = 0; layerIndex < 2; layerIndex++) {
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    byte tileID = layers[layerIndex][x][y];
                    for (int m = 0; m < animFrames2.length; m++) {
                        if (tileID == animFrames2[m][0]) {
                            int[] state = new int[6];
                            state[0] = m;               // animation index
                            state[1] = layerIndex;      // layer
                            state[2] = x;               // x
                            state[3] = y;               // y
                            state[4] = 0;               // starting frame
                            // An 'F' value of 1 picks a random start frame in 0..length-1.
                            if (animDefs[m][1] == 1) {
                                state[4] = Math.abs(random.nextInt() % animFrames2[m].length);
                            }
                            // The counter starts at the 'S' value plus 0..19, e.g. 30 gives
                            // 30..49, which staggers tiles sharing an animation; -1 stays -1.
                            if (animDefs[m][0] == -1) {
                                state[5] = -1;
                            } else {
                                state[5] = animDefs[m][0] + Math.abs(random.nextInt() % 20);
                            }
                            validAnimInstances.addElement(state);
                        }
                    }
                }
            }
        }

        // Store animated tiles state
        animStates = new int[validAnimInstances.size()][6];
        // Copied into a fixed array so the temporary vectors can be released.
        for (int s = 0; s < animStates.length; s++) {
            int[] state = (int[]) validAnimInstances.elementAt(s);
            System.arraycopy(state, 0, animStates[s], 0, 6);
        }

        // Clear temp vectors
        validAnimInstances.removeAllElements();
        validAnimInstances.trimToSize();
        // Each group vector is emptied and unlinked before the outer vectors are cleared, then the
        // garbage collector is asked to run.
        for (int g = 0; g < animGroups.size(); g++) {
            ((Vector) animGroups.elementAt(g)).removeAllElements();
            animGroups.setElementAt(null, g);
        }
        animGroups.removeAllElements();
        animGroups.trimToSize();
        animSettings.removeAllElements();
        animSettings.trimToSize();

        JAmain.Systemgc(); // cleanup
    }


}
