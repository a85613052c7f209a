/*
 * Picks the next square to act on for a minesweeper-like board, keeping its own marks in state
 * beside the board contents in cells, which it only reads. solve first resets the 0x20 bit and
 * seeds or clears marks from the cell bits. It then runs applyRule for each numbered square (cell
 * bit 128 with a nonzero JAgamecanvas.lowNibble), with a second pass when markMode is above zero. Failing
 * that, it falls back to a square with 0x20, then the weights, then a random unknown square, then
 * (0, 0). applyRule relies on checkCell to settle tentative marks, and toBytes and fromBytes save
 * and restore the marks.
 */
package unnamed;

import SoldaLin.JAgamecanvas;

import java.util.Vector;

public final class BoardSolver
{

    //The height and width of the game board
    private int rows, cols;

    //When above zero, solve makes a second pass over the numbered squares
    private byte markMode;

    //The logical contents of the board
    public byte[][] cells;

    //The current state of the board as far as the solver knows it
    public byte[][] state;

    //Weights used to rank the covered squares when no rule applies
    public short[][] weights;
    
    //The square that the solver would like to go to next
    public int cursorRow, cursorCol;

    //The neighbors of numbered squares that are candidates for adjustments
    public Vector candidates;

    //Constructor that sets up the solver to accept a board
    public BoardSolver(byte[][] board, int height, int width, byte markedMode)
    {
        // rows and cols bound every neighbor loop; board must be at least height by width, indexed
        // [row][col].
        rows = height;
        cols = width;
        markMode = markedMode;
        // board is kept by reference, so changes made to it elsewhere are seen on the next solve.
        cells = board;
        // state starts with no marks, so every square is unknown until solve or fromBytes sets
        // bits.
        state = new byte[rows][cols];
        weights = new short[rows][cols];
        // Reseeds JAgamecanvas.random from the clock; solve draws from it for its random fallback.
        JAgamecanvas.random.setSeed(System.currentTimeMillis());

        //Approximate number of neighbor candidates
        candidates = new Vector(8, 1);
    }

    //Attempts to find the next move, returning true if a rule marked
    //a square in the state.
    //If false is returned, cursorRow and cursorCol hold the square
    //that the solver picked by weight or at random
    public final boolean solve(int multi)
    {
        //First clear the cursor
        cursorRow = cursorCol = -1;

        //Clear the 0x20 bit of every square
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < cols; col++)
            {
                // 0x20 is rebuilt on every call, so the 0x20 pick step below only sees bits set by
                // applyRule during this call.
                state[row][col] &= ~0x20;
            }
        }

        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < cols; col++)
            {
                //Unknown squares with cell bit 32 get the tentative mark 2
                if (JAgamecanvas.hasFlag(cells[row][col], 32) && isUnknown(state[row][col]))
                {
                    state[row][col] |= 2;
                }

                //Squares with neither cell bit 32 nor 64 lose all marks
                if (!JAgamecanvas.hasFlag(cells[row][col], 32) &&
                        !JAgamecanvas.hasFlag(cells[row][col], 64))
                {
                    // Clears marks 1, 2, 4 and 8, so marks outlive a call only on squares with
                    // cell bit 32 or 64; a mark 4 that applyRule puts on a square with neither bit
                    // is gone at the next call.
                    state[row][col] &= ~0xf;
                }
            }
        }

        //Number of unknown squares without cell bit 128
        int unknownCount = 0;

        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < cols; col++)
            {
                byte cell = cells[row][col];
                // Squares without bit 128 are not rule sources; the unknown ones are counted for
                // the random fallback.
                if (!JAgamecanvas.hasFlag(cell, 128))
                {
                    if (isUnknown(state[row][col]))
                    {
                        unknownCount++;
                    }
                    continue;
                }

                //How many mines are around it
                int mines = JAgamecanvas.lowNibble(cell);
                // A zero count gives the rules nothing to work with, so the square is skipped.
                if (mines == 0)
                {
                    continue;
                }

                int unknowns = 0;
                int settled = 0;
                int tentative = 0;
                // Reset per numbered square because applyRule marks the cursor whenever it is not
                // -1 after its scan, and a cursor left from an earlier square would otherwise be
                // marked.
                cursorRow = -1;
                cursorCol = -1;
                candidates.removeAllElements();

                //Look at the neighbors
                for (int r = row - 1; r <= row + 1; r++)
                {
                    for (int c = col - 1; c <= col + 1; c++)
                    {
                        if ((r < 0) || (c < 0) || (r >= rows) || (c >= cols))
                        {
                            continue;
                        }

                        byte neighbor = cells[r][c];
                        // In this pass numbered neighbors are left out of every count.
                        if (JAgamecanvas.hasFlag(neighbor, 128))
                        {
                            continue;
                        }

                        // Neighbors with neither cell bit 32 nor 64 had their marks cleared above,
                        // so they are unknown here.
                        if (!JAgamecanvas.hasFlag(neighbor, 32) && !JAgamecanvas.hasFlag(neighbor, 64))
                        {
                            unknowns++;
                            candidates.addElement(new int[]{r, c});
                        }
                        else if (!JAgamecanvas.hasFlag(state[r][c], 2) && !JAgamecanvas.hasFlag(state[r][c], 8))
                        {
                            // A neighbor with bit 32 or 64 and no tentative mark counts only if it
                            // is settled with 1 or 4; with no mark at all it counts nowhere.
                            if (JAgamecanvas.hasFlag(state[r][c], 4) || JAgamecanvas.hasFlag(state[r][c], 1))
                            {
                                settled++;
                            }
                        }
                        else
                        {
                            // Tentative neighbors (2 or 8) go into the list so applyRule can try
                            // to settle them.
                            tentative++;
                            candidates.addElement(new int[]{r, c});
                        }
                    }
                }

                // Example: mines 3, settled 1, tentative 0 and two unknowns meets 2 <= 3 - 1, so
                // with multi above zero applyRule marks an unknown neighbor 4 and solve returns
                // true with the cursor on it.
                if (applyRule(row, col, candidates, mines, multi, unknowns, settled, tentative))
                {
                    return true;
                }
            }
        }

        // The second pass counts differently: numbered neighbors are not skipped outright,
        // unknowns already given 0x20 in this call are left out, and applyRule runs only when some
        // unknown remains.
        if (markMode > 0)
        {
            for (int row = 0; row < rows; row++)
            {
                for (int col = 0; col < cols; col++)
                {
                    byte cell = cells[row][col];
                    if (!JAgamecanvas.hasFlag(cell, 128))
                    {
                        continue;
                    }

                    //How many mines are around it?
                    int mines = JAgamecanvas.lowNibble(cell);
                    if (mines == 0)
                    {
                        continue;
                    }

                    int unknowns = 0;
                    int settled = 0;
                    int tentative = 0;
                    cursorRow = -1;
                    cursorCol = -1;
                    candidates.removeAllElements();

                    //Look at the neighbors
                    for (int r = row - 1; r <= row + 1; r++)
                    {
                        for (int c = col - 1; c <= col + 1; c++)
                        {
                            if ((r < 0) || (c < 0) || (r >= rows) || (c >= cols))
                            {
                                continue;
                            }

                            byte neighbor = cells[r][c];
                            if (!JAgamecanvas.hasFlag(neighbor, 32) && !JAgamecanvas.hasFlag(neighbor, 64))
                            {
                                if (!JAgamecanvas.hasFlag(neighbor, 128) && !JAgamecanvas.hasFlag(state[r][c], 0x20))
                                {
                                    unknowns++;
                                    candidates.addElement(new int[]{r, c});
                                }
                                else if (!JAgamecanvas.hasFlag(neighbor, 128) && JAgamecanvas.hasFlag(state[r][c], 0x20))
                                {
                                    //Squares with the 0x20 bit are not counted
                                }
                            }
                            else if (!JAgamecanvas.hasFlag(state[r][c], 2) && !JAgamecanvas.hasFlag(state[r][c], 8))
                            {
                                if (JAgamecanvas.hasFlag(state[r][c], 1) || JAgamecanvas.hasFlag(state[r][c], 4))
                                {
                                    settled++;
                                }
                            }
                            else
                            {
                                tentative++;
                                candidates.addElement(new int[]{r, c});
                            }
                        }
                    }

                    if (unknowns != 0 &&
                            applyRule(row, col, candidates, mines, multi, unknowns, settled, tentative))
                    {
                        return true;
                    }
                }
            }
        }

        //Unknown squares with the 0x20 bit are taken first
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < cols; col++)
            {
                byte cell = cells[row][col];
                // applyRule sets 0x20 around numbers whose settled count reached the mine count;
                // the first such square in row-major order becomes the cursor.
                if (JAgamecanvas.hasFlag(state[row][col], 0x20) &&
                        !JAgamecanvas.hasFlag(cell, 128) &&
                        isUnknown(state[row][col]))
                {
                    cursorRow = row;
                    cursorCol = col;
                    return false;
                }
            }
        }

        //Clear the weights
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < cols; col++)
            {
                // -256 scales to -1 in the pick step, which excludes it, so squares left at this
                // value are never chosen by weight.
                weights[row][col] = -256;
            }
        }

        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < cols; col++)
            {
                int count = 0;
                int related = 0;

                byte cell = cells[row][col];
                if (!JAgamecanvas.hasFlag(cell, 128))
                {
                    //The search stops at the first revealed neighbor inside the board
                    search:
                    for (int r = row - 1; r <= row + 1; r++)
                    {
                        for (int c = col - 1; c <= col + 1; c++)
                        {
                            if ((r >= 0) && (c >= 0) && (r < rows) && (c < cols))
                            {
                                if (JAgamecanvas.hasFlag(cells[r][c], 128))
                                {
                                    count++;
                                    break search;
                                }
                            }
                        }
                    }

                    if (count != 0)
                    {
                        // Among squares without bit 128 the weight is only ever -256 or 2560, so
                        // the pick step chooses the first 2560 square in row-major order.
                        weights[row][col] = 2560;
                    }
                    continue;
                }

                //How many mines are around it
                int mines = JAgamecanvas.lowNibble(cell);

                for (int r = row - 1; r <= row + 1; r++)
                {
                    for (int c = col - 1; c <= col + 1; c++)
                    {
                        if ((r < 0) || (c < 0) || (r >= rows) || (c >= cols))
                        {
                            continue;
                        }

                        if (JAgamecanvas.hasFlag(cells[r][c], 128))
                        {
                            continue;
                        }

                        if (isUnknown(state[r][c]) ||
                                !JAgamecanvas.hasFlag(state[r][c], 1) ||
                                !JAgamecanvas.hasFlag(state[r][c], 4))
                        {
                            related++;
                        }
                    }
                }

                //Increase weight by the mines per related square
                if (related != 0)
                {
                    // Example: mines 2 and related 4 give (131072 / 4) * 256 / 65535 = 128,
                    // raising -256 to -128; shifting first keeps precision through the division.
                    weights[row][col] += (short) ((mines << 16) / related * 256 / 65535);
                }
            }
        }

        //Pick the unknown square with the lowest weight
        int best = 6553600;
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < cols; col++)
            {
                if (JAgamecanvas.hasFlag(cells[row][col], 128) || !isUnknown(state[row][col]))
                {
                    continue;
                }
                // Undoes the scaling: 2560 gives 655360 / 65535 = 10, while -256 gives -65536 /
                // 65535 = -1, which the test below excludes.
                int weight = (weights[row][col] << 16) / 256 / 65535;

                // Strict < keeps the first square in row-major order among equal weights.
                if ((weight != -1) && (weight < best))
                {
                    best = weight;
                    cursorRow = row;
                    cursorCol = col;
                }
            }
        }

        if ((cursorRow != -1) && (cursorCol != -1))
        {
            return false;
        }

        //If it didn't find anything at all, choose a random one from
        //the unknown squares if there are any
        if ((cursorRow == -1) && (unknownCount != 0))
        {
            // Math.abs of the remainder gives 0 to unknownCount - 1; unknownCount covers every
            // square because the first pass visits them all when no rule fired.
            int unknownSelect = Math.abs(JAgamecanvas.random.nextInt() % unknownCount);
            for (int row = 0; row < rows; row++)
            {
                for (int col = 0; col < cols && unknownSelect >= 0; col++)
                {
                    // Example: unknownSelect 3 is decremented at each matching square and is
                    // 0 when tested at the fourth, which is chosen.
                    if (!JAgamecanvas.hasFlag(cells[row][col], 128) &&
                            isUnknown(state[row][col]) &&
                            unknownSelect-- <= 0)
                    {
                        cursorRow = row;
                        cursorCol = col;
                        return false;
                    }
                }
            }
        }

        //Nothing was found, use the top left square
        cursorRow = 0;
        // Also reached when no unknown square exists, so callers get (0, 0) with false rather than
        // -1.
        cursorCol = 0;
        return false;
    }//End solve

    /**
     * The 0x20 bit and any higher bits are ignored, so a square with 0x20 can still be unknown.
     */
    private static boolean isUnknown(byte mineState)
    {
        //Unknown if none of the marks 1, 2, 4 and 8 are set
        if (((mineState & 1) == 0) &&
                ((mineState & 2) == 0) &&
                ((mineState & 4) == 0) &&
                ((mineState & 8) == 0))
        {
            return true;
        }
        return false;
    }

    //Applies the rules for one numbered square at (r, c) to its neighbors.
    //Returns true if an unknown neighbor was chosen and marked with 4.
    private boolean applyRule(int r, int c, Vector neighbors,
            int mines, int globalMulti, int hPads, int knownSafes, int knownMines)
    {
        // Fires when the unknowns around (r, c) do not exceed the mines not yet accounted for by
        // settled and tentative neighbors, and only when globalMulti is positive.
        if ((globalMulti > 0) && (hPads > 0) && (hPads <= (mines - (knownSafes + knownMines))))
        {
            for (int n = 0; n < neighbors.size(); n++)
            {
                int[] pos = (int[]) neighbors.elementAt(n);

                // Each unknown overwrites the cursor, so the last unknown in the list is the one
                // marked.
                if (isUnknown(state[pos[0]][pos[1]]))
                {
                    cursorRow = pos[0];
                    cursorCol = pos[1];
                }
                //Tentative mark 2 becomes 1
                else if (JAgamecanvas.hasFlag(state[pos[0]][pos[1]], 2) &&
                        checkCell(pos[0], pos[1]))
                {
                    state[pos[0]][pos[1]] &= ~0xf;
                    state[pos[0]][pos[1]] |= 1;
                    // Promotions count toward knownSafes, which the all-mines test at the end
                    // compares with mines.
                    knownSafes++;
                }
                //Tentative mark 8 becomes 4
                else if (JAgamecanvas.hasFlag(state[pos[0]][pos[1]], 8) &&
                        checkCell(pos[0], pos[1]))
                {
                    state[pos[0]][pos[1]] &= ~0xf;
                    state[pos[0]][pos[1]] |= 4;
                    knownSafes++;
                }
            }

            //Mark the chosen square
            if ((cursorRow != -1) && (cursorCol != -1))
            {
                // Only the low four mark bits are replaced, so a 0x20 bit stays.
                state[cursorRow][cursorCol] &= ~0xf;
                state[cursorRow][cursorCol] |= 4;
                return true;
            }
        }

        // With no unknowns around the number, tentative neighbors are settled the same way without
        // marking a new square.
        if ((hPads == 0) && (neighbors.size() != 0))
        {
            for (int n = 0; n < neighbors.size(); n++)
            {
                int[] pos = (int[]) neighbors.elementAt(n);

                if (JAgamecanvas.hasFlag(state[pos[0]][pos[1]], 2) &&
                        checkCell(pos[0], pos[1]))
                {
                    state[pos[0]][pos[1]] &= ~0xf;
                    state[pos[0]][pos[1]] |= 1;
                    knownSafes++;
                }
                else if (JAgamecanvas.hasFlag(state[pos[0]][pos[1]], 8) &&
                        checkCell(pos[0], pos[1]))
                {
                    state[pos[0]][pos[1]] &= ~0xf;
                    state[pos[0]][pos[1]] |= 4;
                    knownSafes++;
                }
            }
        }

        //All mines are accounted for, set the 0x20 bit on the open neighbors
        if (knownSafes == mines)
        {
            // Example: mines 2 with one settled neighbor and one tentative neighbor promoted above
            // gives knownSafes 2, so every unknown or tentative non-numbered neighbor gets 0x20
            // for the pick step in solve.
            for (int row = r - 1; row <= r + 1; row++)
            {
                for (int col = c - 1; col <= c + 1; col++)
                {
                    if ((row < 0) || (col < 0) || (row >= rows) || (col >= cols))
                    {
                        continue;
                    }

                    if (JAgamecanvas.hasFlag(cells[row][col], 128))
                    {
                        continue;
                    }

                    if (isUnknown(state[row][col]) ||
                            JAgamecanvas.hasFlag(state[row][col], 2) ||
                            JAgamecanvas.hasFlag(state[row][col], 8))
                    {
                        state[row][col] |= 0x20;
                    }
                }
            }
        }

        // The second and third rules change state but still return false, so solve goes on to the
        // next numbered square.
        return false;
    }

    //Checks the numbered squares around (r, c) to see whether a tentative
    //mark there can be settled
    private boolean checkCell(int r, int c)
    {
        // Scans the numbered squares around (r, c) in row-major order; the first one that meets
        // either test below decides the answer.
        for (int row = r - 1; row <= r + 1; row++)
        {
            for (int col = c - 1; col <= c + 1; col++)
            {
                if ((row < 0) || (col < 0) ||
                        (row >= rows) || (col >= cols))
                {
                    continue;
                }

                byte cell = cells[row][col];
                if (!JAgamecanvas.hasFlag(cell, 128))
                {
                    continue;
                }

                int mines = JAgamecanvas.lowNibble(cell);
                int settled = 0;
                int tentative = 0;
                int unknowns = 0;

                //Count the marks around this numbered square
                for (int r2 = row - 1; r2 <= row + 1; r2++)
                {
                    for (int c2 = col - 1; c2 <= col + 1; c2++)
                    {
                        if ((r2 >= 0) && (c2 >= 0) &&
                                (r2 < rows) && (c2 < cols))
                        {
                            byte neighbor = cells[r2][c2];
                            if (JAgamecanvas.hasFlag(state[r2][c2], 2) ||
                                    JAgamecanvas.hasFlag(state[r2][c2], 8))
                            {
                                tentative++;
                            }
                            else if (JAgamecanvas.hasFlag(state[r2][c2], 1) ||
                                    JAgamecanvas.hasFlag(state[r2][c2], 4))
                            {
                                settled++;
                            }
                            else if (!JAgamecanvas.hasFlag(neighbor, 128) &&
                                    isUnknown(state[r2][c2]))
                            {
                                unknowns++;
                            }
                        }
                    }
                }

                // All its mines are already settled, so the tentative mark is not promoted.
                if (settled == mines)
                {
                    return false;
                }

                // Example: mines 2 with one settled, one tentative and no unknowns gives 1 + 1 + 0
                // = 2, so the mark is promoted.
                if ((settled + tentative + unknowns) == mines)
                {
                    return true;
                }
            }
        }

        // No nearby number decides, so the mark stays tentative.
        return false;
    }

    //Converts the solver state to a saved form, one byte per square
    public final byte[] toBytes()
    {
        // One code per square in row-major order; the 0x20 bit is not saved.
        byte[] bytes = new byte[rows * cols];

        int cts = 0;
        for (int a = 0; a < rows; a++)
        {
            for (int b = 0; b < cols; b++)
            {
                if (isUnknown(state[a][b]))
                {
                    // Codes: 0 unknown, 1 for mark 2, 2 for mark 1, 3 for mark 8, 4 for mark 4; if
                    // several marks are set, the first test in this chain wins.
                    bytes[cts++] = 0;
                }
                else if (JAgamecanvas.hasFlag(state[a][b], 2))
                {
                    bytes[cts++] = 1;
                }
                else if (JAgamecanvas.hasFlag(state[a][b], 1))
                {
                    bytes[cts++] = 2;
                }
                else if (JAgamecanvas.hasFlag(state[a][b], 8))
                {
                    bytes[cts++] = 3;
                }
                else if (JAgamecanvas.hasFlag(state[a][b], 4))
                {
                    bytes[cts++] = 4;
                }
            }
        }

        return bytes;
    }

    //Restores the solver state from the saved form
    public final void fromBytes(byte[] bytes)
    {
        // bytes needs at least rows * cols entries. Codes are ORed into state without clearing it,
        // so only a fresh state gets back exactly the saved marks, and code 0 or any other value
        // leaves a square unchanged.
        int cts = 0;
        for (int a = 0; a < rows; a++)
        {
            for (int b = 0; b < cols; b++)
            {
                if (bytes[cts] == 1)
                {
                    state[a][b] |= 2;
                }
                else if (bytes[cts] == 2)
                {
                    state[a][b] |= 1;
                }
                else if (bytes[cts] == 3)
                {
                    state[a][b] |= 8;
                }
                else if (bytes[cts] == 4)
                {
                    state[a][b] |= 4;
                }
                cts++;
            }
        }
    }

}//End class
