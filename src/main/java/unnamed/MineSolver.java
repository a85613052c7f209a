/*
 * Chooses the next cell to play on a minesweeper-style board by reading the revealed numbers and a
 * per-cell flag grid that it updates in place. solve works in stages: it first syncs the flags
 * with board bits 32 and 64, then applies counting rules around each revealed number (with a
 * second pass when level is above zero), then prefers cells marked 0x20, then the lowest-weighted
 * hidden cell next to a revealed one, then a random hidden cell, and finally cell 0,0. applyRule
 * and isDeducible share the flags grid and write their choice into moveRow and moveCol, which
 * callers read after solve returns.
 */
package unnamed;

import java.util.Vector;

public final class MineSolver
{
	// solver marks for each cell (bits 1, 2, 4, 8 and 0x20)
	public byte[][] flags; 
	/**
	 * Result of solve: the chosen cell. Inside solve -1 means nothing has been chosen yet, but
	 * every return path leaves a real cell here.
	 */
	public int moveRow;
	public int moveCol;
	public byte[][] board;
	/**
	 * Scratch scores, rebuilt from scratch by the weighting stage of each solve call.
	 */
	public short[][] weights;
	/**
	 * Scratch list of int[]{row, col} pairs handed to applyRule.
	 */
	public Vector candidates;
	
	private int rows;
	private int cols;
	/**
	 * When above zero, solve runs the second rule pass.
	 */
	private byte level;


	/**
	 * The board array is stored by reference, so the owner's later changes are seen on the next
	 * solve. The new flag and weight arrays start at zero, which means every cell starts unknown.
	 */
	public MineSolver(byte[][] board, int rows, int cols, byte level) 
	{
		this.rows = rows;
		this.cols = cols;
		this.level = level;
		this.board = board;
		flags = new byte[this.rows][this.cols];
		weights = new short[this.rows][this.cols];
		MineField.random.setSeed(System.currentTimeMillis());
		candidates = new Vector(8, 1);
	}


	// returns true if a move was deduced by the rules; otherwise the move
	// is picked by weight or at random and false is returned
	public final boolean solve(int mode)
	{
	    moveRow = -1;
	    moveCol = -1;
	    // The 0x20 mark is only valid within one call, so it is cleared before any rule can set it
	    // again.
	    for (int i = 0; i < rows; i++)
	      for (int n = 0; n < cols; n++)
	        this.flags[i][n] &= ~0x20;
	    for (int i = 0; i < rows; i++)
	    {
	      for (int n = 0; n < cols; n++)
	      {
	        if (MineField.hasBit(this.board[i][n], 32) && isUnknown(this.flags[i][n]))
	          this.flags[i][n] |= 2;

	        if (!MineField.hasBit(this.board[i][n], 32) && !MineField.hasBit(this.board[i][n], 64))
	          this.flags[i][n] &= -16;
	      }
	    }

	    // unmarked cells that are not revealed yet
	    int unknownCount = 0;

	    // candidates collects the neighbours of each numbered cell in turn and is cleared before
	    // each cell, so applyRule sees only that cell's neighbours.
	    for (int row = 0; row < rows; row++)
	    {
	      for (int col = 0; col < cols; col++)
	      {
	        byte cell = this.board[row][col];
	        if (!MineField.hasBit(cell, 128))
	        {
	          if (isUnknown(this.flags[row][col]))
	            unknownCount++;
	        }
	        else
	        {
	          int mines;
	          // Revealed cells with a count of zero give no constraint and are skipped.
	          if ((mines = MineField.mineCount(cell)) != 0)
	          {
	            int free = 0;
	            int resolved = 0;
	            int pending = 0;
	            // Reset so that applyRule can tell whether it picked a cell during this call
	            // rather than an earlier one.
	            moveRow = -1;
	            moveCol = -1;
	            candidates.removeAllElements();
	            for (int r = row - 1; r <= row + 1; r++)
	            {
	              for (int c = col - 1; c <= col + 1; c++)
	              {
	                if (r >= 0 && c >= 0 && r < rows && c < cols)
	                {
	                  byte neighbour = this.board[r][c];
	                  if (!MineField.hasBit(neighbour, 128))
	                  {
	                    // A neighbour with board bit 32 or 64 counts as pending if it is flagged 2
	                    // or 8, as resolved if flagged 1 or 4, and is ignored if unknown. Any
	                    // other hidden neighbour counts as free and becomes a candidate.
	                    if (MineField.hasBit(neighbour, 32) || MineField.hasBit(neighbour, 64))
	                    {
	                      if (MineField.hasBit(this.flags[r][c], 2) || MineField.hasBit(this.flags[r][c], 8))
	                      {
	                        pending++;
	                        this.candidates.addElement(new int[] { r, c });
	                      }
	                      else if (MineField.hasBit(this.flags[r][c], 4) || MineField.hasBit(this.flags[r][c], 1))
	                        resolved++;
	                    }
	                    else {
	                    	free++;
	                    	this.candidates.addElement(new int[] { r, c });
	                    }
	                  }
	                }
	              }
	            }
	            if (applyRule(row, col, this.candidates, mines, mode, free, resolved, pending))
	              return true;
	          }
	        }
	      }
	    }

	    // The second pass counts free neighbours only if they are hidden, lack board bits 32 and
	    // 64, and were not marked 0x20 by the first pass. Numbers with no free neighbour are
	    // skipped.
	    if (this.level > 0)
	    {
	    	for (int row = 0; row < rows; row++)
	    	      for (int col = 0; col < cols; col++)
	    	      {
	    	        byte cell = this.board[row][col];
	    	        int mines;
	    	        if (MineField.hasBit(cell, 128) && (mines = MineField.mineCount(cell)) != 0)
	    	          {
	    	              int free = 0;
	    	              int resolved = 0;
	    	              int pending = 0;
	    	              moveRow = -1;
	    	              moveCol = -1;
	    	              candidates.removeAllElements();
	    	              for (int r = row - 1; r <= row + 1; r++)
	    	              {
	    	                for (int c = col - 1; c <= col + 1; c++)
	    	                {
	    	                  if (r >= 0 && c >= 0 && r < rows && c < cols) 
	    	                  {
	    	                    byte neighbour = this.board[r][c];
	    	                    if (MineField.hasBit(neighbour, 32) || MineField.hasBit(neighbour, 64)) 
	    	                    {
	    	                      if (MineField.hasBit(this.flags[r][c], 2) || MineField.hasBit(this.flags[r][c], 8)) 
	    	                      {
	    	                        pending++;
	    	                        this.candidates.addElement(new int[] { r, c });
	    	                      }
	    	                      else if (MineField.hasBit(this.flags[r][c], 1) || MineField.hasBit(this.flags[r][c], 4)) 
	    	                        resolved++; 
	    	                    }
	    	                    else if (!MineField.hasBit(neighbour, 128) && !MineField.hasBit(this.flags[r][c], 32)) 
	    	                    {
	    	                    	free++;
	    	                    	this.candidates.addElement(new int[] { r, c });
	    	                    }
	    	                  }
	    	                }
	    	              }
	    	          
	    	          if ((free != 0) && 
	    	            applyRule(row, col, this.candidates, mines, mode, free, resolved, pending))
	    	            return true;
	    	          }
	    	      }
	    }
	    
	    
        // Cells marked 0x20 came from a number whose mines were all accounted for, so the first
        // such hidden unknown cell is returned before any weighting.
        for (int row = 0; row < rows; row++)
	      {
	        for (int col = 0; col < cols; col++)
	        {
	          byte cell = this.board[row][col];
	          if (!MineField.hasBit(this.flags[row][col], 32) || MineField.hasBit(cell, 128)) 
	            continue;
	          if (isUnknown(this.flags[row][col])) {
	            this.moveRow = row;
	            this.moveCol = col;
	            return false;
	          }
	        }
	      }

	    // The baseline of -256 scales to exactly -1 below, which the selection loop treats as "not
	    // a candidate".
	    for (int row = 0; row < rows; row++)
	      for (int col = 0; col < cols; col++)
	        this.weights[row][col] = -256;

	    for (int row = 0; row < rows; row++)
	    {
	      for (int col = 0; col < cols; col++)
	      {
	        int revealedNear = 0;
	        int openNear = 0;
	        byte cell;
	        if (!MineField.hasBit(cell = this.board[row][col], 128))
	        {
	          // the search stops at the first revealed neighbour inside the board
	          search:
	          for (int r = row - 1; r <= row + 1; r++)
	            for (int c = col - 1; c <= col + 1; c++)
	              if (r >= 0 && c >= 0 && r < rows && c < cols) {
	                if (MineField.hasBit(this.board[r][c], 128)) {
	                  revealedNear++;
	                  break search;
	                }
	              }
	          // Only hidden cells that have at least one revealed neighbour get a usable weight.
	          if (revealedNear != 0)
	            this.weights[row][col] = 2560;
	        }
	        else
	        {
	          int mines = MineField.mineCount(cell);
	          for (int r = row - 1; r <= row + 1; r++)
	            for (int c = col - 1; c <= col + 1; c++)
	              if (r >= 0 && c >= 0 && r < rows && c < cols
	                  && !MineField.hasBit(this.board[r][c], 128)
	                  && isUnknown(this.flags[r][c]))
	                openNear++;
	          if (openNear != 0)
	            this.weights[row][col] += (short)((mines << 16) / openNear * 256 / 65535);
	        }
	      }
	    }

	    int best = 6553600;
	    for (int row = 0; row < rows; row++)
	      for (int col = 0; col < cols; col++)
	      {
	        int weight;
	        if (!MineField.hasBit(this.board[row][col], 128) && isUnknown(this.flags[row][col])
	            && (weight = (this.weights[row][col] << 16) / 256 / 65535) != -1
	            && weight < best) {
	          best = weight;
	          this.moveRow = row;
	          this.moveCol = col;
	        }
	      }

	    if (this.moveRow != -1 && this.moveCol != -1) 
	      return false;
	    if (this.moveRow == -1 && unknownCount != 0) {
	      // The remainder falls in -(unknownCount-1)..unknownCount-1, so abs gives
	      // 0..unknownCount-1.
	      int pick = Math.abs(MineField.random.nextInt() % unknownCount);
	      for (int row = 0; row < rows; row++) {
	        for (int col = 0; (col < cols) && (pick >= 0); col++)
	        {
	          // pick k chooses the (k+1)-th unknown hidden cell.
	          if (!MineField.hasBit(this.board[row][col], 128) && isUnknown(this.flags[row][col]) && pick-- <= 0)
	          {
	            this.moveRow = row;
	            this.moveCol = col;
	            return false;
	          }
	        }
	      }
	    }

	    // Last resort when no rule, weight or random pick yielded a cell.
	    this.moveRow = (this.moveCol = 0);
	    return false;
	  }

/**
 * True when none of the marks 1, 2, 4 or 8 is set. Bit 0x20 and higher bits are ignored.
 */
private static boolean isUnknown(byte value)
  {
  	if (((value & 0x1) == 0) && ((value & 0x2) == 0) && ((value & 0x4) == 0) && ((value & 0x8) == 0))
  		return true;
  	else 
  		return false;
    
  }

/**
 * Applies the counting rules for one revealed number whose neighbours were already tallied by
 * solve. It returns true only when it has chosen a move, and it may also promote pending
 * neighbours to resolved and mark cells 0x20.
 */
private boolean applyRule(int row, int col, Vector cells, int mines, int mode, int free, int resolved, int pending)
{
  // Runs when every free cell is needed to reach the count. Example: mines 3, resolved 1, pending
  // 0 and free 2 gives 2 <= 2, so the rule fires.
  if ((mode > 0)
	      && (free > 0)
	      && (free <= mines - (resolved + pending))) {
	      for (int i = 0; i < cells.size(); i++) {
	        int[] cell = (int[])cells.elementAt(i); int r = cell[0]; int c = cell[1];
	        if (isUnknown(this.flags[r][c]))
	        {
	          // Each unknown candidate overwrites the previous one, so the last one in scan order
	          // becomes the move.
	          this.moveRow = r;
	          this.moveCol = c;
	        }
	        else if (MineField.hasBit(this.flags[r][c], 2) && isDeducible(r, c))
	        {
	          // Mark 2 becomes 1 and mark 8 becomes 4 (see setFlags), but only when isDeducible
	          // confirms it from a neighbouring number.
	          this.flags[r][c] &= -16;
	          this.flags[r][c] |= 1;
	          resolved++;
	        }
	        else if (MineField.hasBit(this.flags[r][c], 8) && isDeducible(r, c))
	        {
	          this.flags[r][c] &= -16;
	          this.flags[r][c] |= 4;
	          resolved++;
	        }
	      }

	      if (this.moveRow != -1 && this.moveCol != -1) {
	        // The chosen cell is flagged 4, which keeps it from being counted as unknown on later
	        // calls.
	        this.flags[this.moveRow][this.moveCol] &= -16;
	        this.flags[this.moveRow][this.moveCol] |= 4;
	        return true;
	      }
	    }

	    // With no free neighbours, only pending candidates remain, so the only possible progress
	    // is promoting them.
	    if ((free == 0)
	      && (cells.size() != 0)) {
	      for (int i = 0; i < cells.size(); i++)
	      {
	        int[] cell = (int[])cells.elementAt(i); int r = cell[0]; int c = cell[1];

	        if (MineField.hasBit(this.flags[r][c], 2))
	        {
	          if (!isDeducible(r, c))
	            continue;
	          this.flags[r][c] &= -16;
	          this.flags[r][c] |= 1;
	          resolved++;

	        }
	        else if (MineField.hasBit(this.flags[r][c], 8)) {
	          if (!isDeducible(r, c))
	            continue;
	          this.flags[r][c] &= -16;
	          this.flags[r][c] |= 4;
	          resolved++;

	        }

	      }

	    }

	    // resolved includes the promotions made above. Once it equals the count, every remaining
	    // hidden neighbour that is unknown or pending gets 0x20, which solve then prefers.
	    if (resolved == mines) {
	      for (int n = row - 1; n <= row + 1; n++)
	      {
	        for (int m = col - 1; m <= col + 1; m++) {
	          if (!(n < 0 || m < 0 || n >= rows || m >= cols)) {
	            if (!MineField.hasBit(this.board[n][m], 128))
	            {
	              if (isUnknown(this.flags[n][m]) || MineField.hasBit(this.flags[n][m], 2) || MineField.hasBit(this.flags[n][m], 8))
	                this.flags[n][m] |= 32; 
	            }
	          }
	        }

	      }
	    }
	    return false;
  }


	/**
	 * Checks the revealed numbers around a cell, including the cell itself, in row-major order.
	 * The first number whose resolved count already equals its mines gives false; the first whose
	 * resolved, pending and open cells together exactly equal its mines gives true. For example, a
	 * 2 with 0 resolved, 1 pending and 1 open gives true. If no number matches, the result is
	 * false.
	 */
	private boolean isDeducible(int row, int col)
	  {
	    for (int i = row - 1; i <= row + 1; i++)
	      for (int j = col - 1; j <= col + 1; j++)
	      {
	        byte cell;
	        if (!(i < 0 || j < 0 || i >= rows || j >= cols) && 
	          MineField.hasBit(cell = this.board[i][j], 128))
	        {
	          int mines = MineField.mineCount(cell);
	          int resolved = 0;
	          int pending = 0;
	          int open = 0;
	          for (int r = i - 1; r <= i + 1; r++)
	            for (int c = j - 1; c <= j + 1; c++)
	            {
	              if (!(r < 0 || c < 0 || r >= rows || c >= cols)) {
	                byte neighbour = this.board[r][c];
	                if (MineField.hasBit(this.flags[r][c], 2) || MineField.hasBit(this.flags[r][c], 8))
	                  pending++;
	                else if (MineField.hasBit(this.flags[r][c], 4) || MineField.hasBit(this.flags[r][c], 1)) {
	                  resolved++;
	                } else if (!MineField.hasBit(neighbour, 128) && 
	                  isUnknown(this.flags[r][c]))
	                {
	                  open++;
	                }
	              }
	            }
	          if (resolved == mines) {
	            return false;
	          }
	          if (resolved + pending + open == mines) {
	            return true;
	          }
	        }
	      }

	    return false;
	  }

/**
 * marks is read in row-major order and must hold at least rows*cols entries. Values 1 to 4 map to
 * marks 2, 1, 8 and 4; any other value leaves the cell unchanged. Marks are ORed in, so existing
 * bits are kept.
 */
public final void setFlags(byte[] marks)
  {
    int i = 0;
    
    for (int j = 0; j < this.rows; j++) {
      for (int k = 0; k < this.cols; k++) {
    	if (marks[i] == 1)
          this.flags[j][k] |= 2;
        else if (marks[i] == 2)
          this.flags[j][k] |= 1;
        else if (marks[i] == 3)
          this.flags[j][k] |= 8;
        else if (marks[i] == 4)
          this.flags[j][k] |= 4;
        i++;
      }
    }
  }
 
  /**
   * Releases the working arrays. After this call, solve and setFlags would hit null arrays and
   * must not be called.
   */
  public final void clearBoard() {
    this.flags = null;
    this.weights = null;
    this.candidates.removeAllElements();
    this.candidates.trimToSize();
    this.candidates = null;
  }

}
