/*
 * Implements the Minesweeper playing field for one or two players, and loads the level resource
 * that supplies its tile graphics and animations. handleCellAction takes a press at map
 * coordinates and decides whether to refuse it, queue it or run it, then hands it to applyMove.
 * applyMove cycles flags, opens cells, flood-fills empty areas and moves a mine away from the very
 * first opened cell. Two views of each cell are kept in step: bit flags in tileFlags, indexed
 * relative to originX/originY, and the tile numbers in tileLayers, indexed by absolute map
 * coordinates. loadLevel must run before either method, because it builds tileLayers, tileOffsets
 * and currentTile.
 */
package SoldaLin;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AudioSettings;
import unnamed.GameMenu;
import unnamed.Messages;
import unnamed.BitmapFont;

/**
 * Runs as a Runnable game canvas; most of its state is public and shared with the rest of the
 * game.
 */
public class JAgamecanvas extends GameCanvas
implements Runnable
{
 public Thread thread;
 public static AudioSettings soundManager = null;
 public static final Random random = new Random();
 public static byte flagOn = 1;
 public byte close = -1;
 public static byte flagOff = 0;
 private static Graphics g2 = null;
 public static int cellWidth2 = 40;
 public int baseY2 = JAgamecanvas.cellHeight2 - JAgamecanvas.cellHeight3;
 private Vector itemList = new Vector();
 private static String currentLevelName;
 private static String resourcePath;
 public static BitmapFont font2;
 public int animFrame2 = 0;
 public byte playerIndex = 0;
 /**
  * Indexed by playerIndex; entries [0] and [1] are passed to buildPath as the start point of a
  * player's route.
  */
 public int[][] bounds = new int[2][2];
 public int currentTile;
 private static int[] cachedIds;
 public byte inputX = JAgamecanvas.flagOff;
 public byte hoverState = JAgamecanvas.flagOff;
 public static Image[] images;
 public int countFlags;
 public byte commandCode = -1;

 // cell state bits: 0x10 mine, 0x20 / 0x40 flag of player 0 / 1, 0x80 opened
 public byte[][] tileFlags;
 /**
  * Indexed [layer][x][y] in absolute map coordinates, whereas tileFlags subtracts originX/originY.
  */
 public byte[][][] tileLayers;
 public byte activeLayer = 0;
 public byte overlayLayer = 1;

 public int mapWidth;
 public int mapHeight;
 public int baseY;
 public int[][] animFrames;
 public int[][] animMin;
 public int[][] animTable;
 public int Width;
 public int originX;
 public int Height;
 public int originY;
 public int countMines = 0;
 public byte flagged = JAgamecanvas.flagOff;
 private byte[] bonusCounts;
 private byte muted = JAgamecanvas.flagOff;
 private byte batleMode = 0;
 private byte autoAdvance = JAgamecanvas.flagOn;
 public boolean paused3 = false;
 /**
  * Flags placed per player; applyMove refuses a new flag once the sum reaches countMines.
  */
 public int[] flagCounts = {0, 0};
 public int cursorX2 = 0;
 public int cursorY = 0;
 /**
  * Values of -1 mean no click origin; otherwise they hold the grid-relative cell from which
  * flood-fill distances are measured.
  */
 public int cursorX3 = -1;
 public int cursorY2 = -1;
 public int moves = 0;
 public boolean lastMarked = false;
 /**
  * A move queued by mode 1, with its coordinates kept in cursorX2/cursorY and its kind in
  * lastMarked, until mode 2 executes it.
  */
 public boolean pendingMove = false;
 public int pendingX = 0;
 public int pendingY = 0;
 private byte lockC = JAgamecanvas.flagOff;
 public boolean marking = false;
 public String[] layerNames;
 public int layerCount;
 public int[] layerAnimCounts;
 public int[] tileOffsets;
 public int[] layerItemHeights;
 private byte cursorPhase2 = 0;

 // mode 1 queues the move, mode 2 executes the queued move, mode 0 executes at once
 private boolean applyMove(int cursorX2, int cursorY, boolean markState, int mode)
 {
  // Returns true when a move was queued or applied, and false when it was refused. Parameters
  // shadow the fields of the same name, so the fields are reached only through this.
  this.marking = markState;
  if(tileFlags==null){return false;}
  // An opened cell (bit 0x80) is not opened again unless this call executes a queued move.
  if(!markState && mode != 2 && hasFlag(tileFlags[cursorX2 - originX][cursorY - originY], 128) && lowNibble(tileFlags[cursorX2 - originX][cursorY - originY]) >= 0){return false;}

  if(mode==1)
  {
   // Queuing a flag press requires a covered tile (11) or, with commandCode at most 1, overlay 12
   // or 16. With commandCode above 1, a player may queue only on their own flag (12 +
   // playerIndex), which also sets lockC.
   if(markState){if(tileLayers[activeLayer][cursorX2][cursorY] != 11 + tileOffsets[currentTile] && (commandCode > 1 || tileLayers[overlayLayer][cursorX2][cursorY] != 12 + tileOffsets[currentTile]) && (commandCode > 1 || tileLayers[overlayLayer][cursorX2][cursorY] != 16 + tileOffsets[currentTile])){if(commandCode > 1 && tileLayers[overlayLayer][cursorX2][cursorY] == 12 + playerIndex + tileOffsets[currentTile]){lockC=flagOn;}else{return false;}}}
   pendingMove = true;tickTimer(2,0);
   this.cursorX2=cursorX2;this.cursorY=cursorY;
   lastMarked=markState;
   return true;
  }
  else if(mode==2)
  {
   if(!pendingMove){return false;}
   tickTimer(2,0);
   // Restores the queued move and falls through to the same code that mode 0 runs.
   cursorX2=this.cursorX2;cursorY=this.cursorY;markState=lastMarked;pendingMove=false;
  }
  if(markState)
  {
   // Tile numbers are relative to tileOffsets[currentTile]. For example, with offset 40 a covered
   // cell is 51; player 1's flag sets the active layer to 57 and the overlay to 53.
   if(tileLayers[activeLayer][cursorX2][cursorY] == 11 + tileOffsets[currentTile])
   {
    // place a flag
    if(muted==flagOff){ if(GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0 ){soundManager.play(2);} }
    // The sound has already played, but no flag is placed beyond the mine count.
    if (flagCounts[0] + flagCounts[1] >= countMines){return false;}

    flagCounts[playerIndex]++;
    tileLayers[activeLayer][cursorX2][cursorY] = (byte) (17 + tileOffsets[currentTile]);
    tileLayers[overlayLayer][cursorX2][cursorY] = (byte) (12  + playerIndex + tileOffsets[currentTile] );
    if(playerIndex==0){tileFlags[cursorX2 - originX][cursorY - originY] |= 0x20;}else{tileFlags[cursorX2 - originX][cursorY - originY] |= 0x40;}
    return true;
   }

   // With commandCode at most 1, a press cycles the cell: flag, then overlay 16 (no longer counted
   // in flagCounts), then covered again.
   if(commandCode <= 1 && tileLayers[overlayLayer][cursorX2][cursorY] == 12 + tileOffsets[currentTile])
   {
    // remove the flag
    if(muted==flagOff){ if(GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0 ){soundManager.play(2);} }
    flagCounts[playerIndex]--;
    tileLayers[overlayLayer][cursorX2][cursorY] = (byte) (16  + tileOffsets[currentTile] );
    tileFlags[cursorX2 - originX][cursorY - originY] &= ~0x20;
    tileFlags[cursorX2 - originX][cursorY - originY] |= 0x40;
    return true;
   }
   if(commandCode <= 1 && tileLayers[overlayLayer][cursorX2][cursorY] == 16  + tileOffsets[currentTile])
   {
    // The third step clears the overlay to -1 and restores the covered tile. Both flag bits
    // survive only when commandCode is 3.
    tileLayers[overlayLayer][cursorX2][cursorY] = -1;
    tileLayers[activeLayer][cursorX2][cursorY] = (byte) (11 + tileOffsets[currentTile]);
    if(playerIndex==0){tileFlags[cursorX2 - originX][cursorY - originY] &= ~0x20;}else{tileFlags[cursorX2 - originX][cursorY - originY] &= ~0x40;}
    if(commandCode != 3)
    {
     tileFlags[cursorX2 - originX][cursorY - originY] &= ~0x20;
     tileFlags[cursorX2 - originX][cursorY - originY] &= ~0x40;
    }
    return true;
   }

   // With commandCode above 1, a player can remove only their own flag, in one step.
   if(commandCode > 1 && tileLayers[overlayLayer][cursorX2][cursorY] == 12  + playerIndex + tileOffsets[currentTile])
   {
    if(muted==flagOff){ if(GameMenu.vibrateOn == 1 && GameMenu.soundOn == 0){soundManager.play(2);} }
    flagCounts[playerIndex]--;
    tileLayers[activeLayer][cursorX2][cursorY] = (byte) (11 + tileOffsets[currentTile]);
    tileLayers[overlayLayer][cursorX2][cursorY] = -1;
    if(playerIndex==0){tileFlags[cursorX2 - originX][cursorY - originY] &= ~0x20;}else{tileFlags[cursorX2 - originX][cursorY - originY] &= ~0x40;}
    lockC=flagOn;
    return true;
   }
   return false;
  }

  else
  {
   // click the given cells

   if(hasFlag(tileFlags[cursorX2 - originX][cursorY - originY], 16))
   {
    // countFlags counts opened cells, so a nonzero value means this is not the first open and the
    // mine really is hit.
    if (countFlags!=0)
    {
     // In mode 0, a remaining bonus is spent on the mine cell through markTile, and the click
     // origin is reset.
     if(commandCode == 0 && bonusCounts[1]>0)
     {
      bonusCounts[1]--;
      markTile(cursorX2,cursorY);
      cursorX3=-1;cursorY2=-1;
      showText(Messages.getText(83), -1, 3000, font2, 50001);
      return true;
     }
     // Otherwise the hit is only recorded and the game is paused; the cell stays unopened.
     pendingX=cursorX2;pendingY=cursorY;
     paused3=true;
     hoverState=flagOff;cursorPhase2=0;
     inputX=flagOff;
     return true;
    }
    // the first click never hits a mine: move it to another free cell
    int dist = Math.abs( random.nextInt() % ((Width * Height) - countMines) );

      endFor2D:
      for(int tileY = 0; tileY < Width; tileY++)
      {
       for(int tileX = 0; tileX < Height; tileX++)
        {
         // Only cells without a mine count down. The clicked cell still carries its mine here, so
         // the target is always a different free cell and the mine total is unchanged.
         if(!hasFlag(tileFlags[tileY][tileX], 16))
         {
          dist--;
         }
         if(dist < 0)
         {
          tileFlags[cursorX2 - originX][cursorY - originY] = (byte) (tileFlags[cursorX2 - originX][cursorY - originY] & ~0x10 );
          tileFlags[tileY][tileX] = (byte) (tileFlags[tileY][tileX] | 0x10 );
          break endFor2D;
         }
       }
      }
    }

    // Counts mines in the 3x3 block, clipped at the grid edges. The centre never holds a mine
    // here: a first-click mine has been moved, and a later one returned above.
    int countbombs = 0;
    for(int tileX2 = cursorX2 - 1 - originX; tileX2 <= cursorX2 + 1 - originX; tileX2++)
    {
     for(int tileY2 = cursorY - 1 - originY; tileY2 <= cursorY + 1 - originY; tileY2++)
     {
      if(tileX2 >= 0 && tileX2 < tileFlags.length && tileY2 >= 0 && tileY2 < tileFlags[0].length && hasFlag( tileFlags[tileX2][tileY2], 16))
      {
       countbombs++;
      }
     }
    }

   // The opened bit is set before any recursion, so the flood fill never revisits this cell.
   moves++;
   // mark this with it's number of mines
   tileFlags[cursorX2 - originX][cursorY - originY] = withLowNibble(tileFlags[cursorX2 - originX][cursorY - originY] , countbombs);
   tileFlags[cursorX2 - originX][cursorY - originY] = (byte) (tileFlags[cursorX2 - originX][cursorY - originY] | 0x80 );
   countFlags++;

   if(countbombs==0)
   {
    // open the empty neighbourhood
    for(int tileX2 = cursorX2 - 1 - originX; tileX2 <= cursorX2 + 1 - originX; tileX2++)
    {
     for(int tileY2 = cursorY - 1 - originY; tileY2 <= cursorY + 1 - originY; tileY2++)
     {
      if(tileX2 >= 0 && tileX2 < tileFlags.length && tileY2 >= 0 && tileY2 < tileFlags[0].length)
      {
       if(!hasFlag( tileFlags[tileX2][tileY2], 16) && !hasFlag( tileFlags[tileX2][tileY2], 128))
       {
        // Each newly reached neighbour is queued with its squared distance to the click origin,
        // passed through Messages.sqrt. For example, origin (3,4) and cell (4,5) pass 2.
        itemList.addElement(new int[]{tileX2,tileY2,Messages.sqrt((tileX2-cursorX3)*(tileX2-cursorX3)+(tileY2-cursorY2)*(tileY2-cursorY2)),1});
        applyMove( tileX2+originX, tileY2+originY, false,0);
       }
      }
     }
    }
   }
   return true;
  }
 }

 /**
  * Entry point for a press: add true places or cycles a flag, and false opens a cell. Returns
  * whether applyMove accepted it.
  */
 private boolean handleCellAction(int cursorX2, int cursorY, boolean add)
 {
  // A cell flagged by either player cannot be opened.
  if( !add && ( hasFlag(tileFlags[cursorX2 - originX][cursorY - originY], 32) || hasFlag(tileFlags[cursorX2 - originX][cursorY - originY], 64) ) )
  {
   return false;
  }

  // When every flag is placed, only presses on an already flagged cell (to remove it) pass; others
  // show message 137 for two seconds.
  if(add && flagCounts[0] + flagCounts[1] == countMines && !hasFlag( tileFlags[cursorX2 - originX][cursorY - originY], 32)&&!hasFlag( tileFlags[cursorX2-originX][cursorY-originY],64))
  {
   showText(Messages.getText(137), -1, 2000, font2, 0);
   return false;
  }

  flagged = (add) ? flagOn : flagOff;
  boolean moved;
  // With autoAdvance on, the move is only queued, and buildPath routes the player from bounds to
  // the target. For flags, the route ends one row above the cell.
  if( autoAdvance == flagOn)
  {
   moved = applyMove(cursorX2, cursorY, add,1);
  }

  else
  {
   // instantly move there
   if(!add)
   {cursorX3 = cursorX2 - originX;
    cursorY2 = cursorY - originY;
   }
   moved = applyMove(cursorX2, cursorY, add,0);
   sortItems();
  }

  if(moved && autoAdvance == flagOn)
  {
   buildPath( bounds[playerIndex][0], bounds[playerIndex][1], cursorX2, ( add ? (cursorY-1) : cursorY ), (add ? flagOn : flagOff));
  }

  return moved;
 }

private void loadLevel(String levelName)
{
  // Drops the previous level's images before reading, then releaseImages.
  if(images != null)
  {
   for(int i = 0; i < images.length; ++i)
   {
    images[i] = null;
   }
  }
  images = null;
  releaseImages();

  Vector frameLists = new Vector(3);
  Vector frameParams = new Vector(3);
  int currentTag = 0;
  Vector tagContents = null;

 try
  {
   // read tile data from file
  InputStream dataInput;

  dataInput = this.getClass().getResourceAsStream( resourcePath + levelName);
  // The first two bytes give the map layer count and the image layer count.
  final int numLayers = dataInput.read();
  layerCount = dataInput.read();
  layerNames = new String[layerCount];
  tileOffsets = new int[layerCount];
  layerAnimCounts = new int[layerCount];
  layerItemHeights = new int[layerCount];

  for(int layerIndex=0;layerIndex<layerCount;layerIndex++)
   {
    // read layer names
    byte[] b = new byte[dataInput.read() ] ;
    dataInput.read(b);
    String tempName = new String(b);
    layerNames[layerIndex] = tempName;
    layerAnimCounts[layerIndex] = dataInput.read();
    tileOffsets[layerIndex] = dataInput.read();
    int frameData = dataInput.read();
	// tagged animation records, terminated by 'E'
	while((char)frameData != 'E')
	{
	 // A record's leading byte is its frame number relative to the layer's tile offset.
	 int layerCounter2 = frameData;
     // Tag 'A' starts a new animation group only when its index is not below the number of groups
     // so far. Later 'R' tags append to the most recently created group.
     if(((char) (frameData = dataInput.read())) == 'A')
	 {
      int currentAnimCount = dataInput.read();
       if(currentAnimCount >= frameLists.size())
       {
          currentTag = currentAnimCount;
          tagContents = new Vector();
          frameLists.addElement(tagContents);
          frameParams.addElement(new int[2]);
       }
       frameData = dataInput.read();
     }
	 if((char)frameData == 'S')
			{
				int animSpeed = dataInput.read();
				// A speed byte of 255 is stored as -1, meaning the group gets no timer.
				if(animSpeed == 255)
				{
					animSpeed = -1;
				}
				((int[])frameParams.elementAt(currentTag))[0] = animSpeed;
				frameData = dataInput.read();
			}
				if((char)frameData == 'F')
				{
					((int[])frameParams.elementAt(currentTag))[1] = dataInput.read();
					frameData = dataInput.read();
				}
		if((char)frameData == 'R')
		{
						int repeat = dataInput.read();
						for(int i=0;i<repeat;i++)
						{
							tagContents.addElement(new Integer(tileOffsets[layerIndex] + layerCounter2));
						}
						frameData = dataInput.read();
					}
			}

		}

		// Each size is two bytes, computed as low + high * 255. For example, bytes 10 and 1 give
		// 265.
		mapWidth = dataInput.read() + (dataInput.read() * 255);
		mapHeight = dataInput.read() + (dataInput.read() * 255);
		// Computed in 16.16 fixed point; roughly (max - 1) * cellWidth2 / 2. For example, max 10
		// and cellWidth2 40 give 11796480 / 65535 = 180.
		baseY = ((Math.max(mapWidth, mapHeight) << 16) / 2 * cellWidth2 - (cellWidth2 << 16) / 2) / 65535;

		dataInput.read();
		tileLayers = new byte[numLayers][mapWidth][mapHeight];
		for(int layerCounter1 = 0; layerCounter1 < numLayers; ++layerCounter1)
		{
			for(int y = 0; y < mapHeight; ++y)
			{
				for(int x = 0; x < mapWidth; ++x)
				{
					// Stored row by row, with y in the outer loop, but indexed [x][y].
					tileLayers[layerCounter1][x][y] = (byte) dataInput.read();
				}
			}
			// skip the layer trailer
			dataInput.read();
			dataInput.read();
			dataInput.read();
			dataInput.read();
			dataInput.read();
		}
		dataInput.close();
		JAmain.Systemgc();
	}
	catch(Exception e)
	{
		// Any read failure leaves a 1x1x1 map.
		tileLayers = new byte[1][1][1];
	}
	if(images == null)
	{
		images = new Image[layerCount];
		for(int i=0;i<images.length;i++)
		{
			// The "tiles-num" layer becomes currentTile, whose offset is the base of every cell
			// tile number used by applyMove.
			if(layerNames[i].startsWith("tiles-num"))
			{
				currentTile = i;
			}
			// For example, batleMode 0 and layer "tiles-num" load resourcePath +
			// "0/tiles-num.png".
			images[i] = Messages.loadImage(resourcePath + batleMode + "/" + layerNames[i] + ".png");
			layerItemHeights[i] = images[i].getHeight();
		}
	}
	// animFrames[i] holds group i's frame list; animMin[i] holds its speed and its random-start
	// flag from tag 'F'.
	animFrames = new int[frameLists.size()][1];
	animMin = new int[frameParams.size()][2];
	for(int i=0;i<animFrames.length;i++)
	{
		animMin[i][0] = ((int[])frameParams.elementAt(i))[0];
		animMin[i][1] = ((int[])frameParams.elementAt(i))[1];
		animFrames[i] = new int[((Vector)frameLists.elementAt(i)).size()];
		for(int j=0;j<animFrames[i].length;j++)
		{
			animFrames[i][j] = ((Integer)((Vector)frameLists.elementAt(i)).elementAt(j)).intValue();
		}
	}
	// collect every animated tile of the first two layers
	Vector tiles = new Vector();
	// Only layers 0 and 1 are scanned. A cell is animated when its value equals the first frame of
	// a group.
	for(int layer=0;layer<2;layer++)
	{
		for(int x=0;x<mapWidth;x++)
		{
			for(int y=0;y<mapHeight;y++)
			{
				byte data = tileLayers[layer][x][y];
				for(int i=0;i<animFrames.length;i++)
				{
					if(data == animFrames[i][0])
					{
						int[] tile = new int[6];

						tile[0] = i;
						tile[1] = layer;
						tile[2] = x;
						tile[3] = y;
						// Each record holds group, layer, x, y, a start frame (random when F is 1)
						// and a timer equal to speed plus 0..19, or -1 when there is no speed.
						tile[4] = (animMin[i][1] == 1) ? Math.abs(random.nextInt() % animFrames[i].length) : 0;
						tile[5] = (animMin[i][0] != -1) ? animMin[i][0] + Math.abs(random.nextInt() % 20) : -1;
						tiles.addElement(tile);
					}
				}
			}
		}
	}
	animTable = new int[tiles.size()][6];
	for(int i=0;i<animTable.length;i++)
	{
		int[] copyTile = (int[])tiles.elementAt(i);
		System.arraycopy(copyTile,0,animTable[i],0,6);
	}
	tiles.removeAllElements();
	tiles.trimToSize();
	// The temporary vectors are emptied and trimmed before the final Systemgc call.
	for(int i=0;i<frameLists.size();i++)
	{
		((Vector)frameLists.elementAt(i)).removeAllElements();
		frameLists.setElementAt(null,i);
	}
	frameLists.removeAllElements();
	frameLists.trimToSize();
	frameParams.removeAllElements();
	frameParams.trimToSize();
	JAmain.Systemgc();
 }
}
