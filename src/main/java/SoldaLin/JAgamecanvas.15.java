/*
 * Runs a mine-finding board game on a MIDP GameCanvas: it loads a level script, builds a board of
 * hidden mines, applies the player's special items and paints the board with cursor, hover and
 * explosion effects. A level starts through startLevel, which reads the "/t<level>.dat" script,
 * sizes and fills the mine grid and loads art. Free play goes through setupBoard instead. The
 * board cells live in grid, indexed from zero, while tileLayers holds the wider drawn map whose
 * board starts at originX/originY. paintBoard reads both every frame and first runs updateFrame
 * and handleInput, so state changes land before drawing.
 */
package SoldaLin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AnimatedSprite;
import unnamed.BitmapFont;
import unnamed.Settings;
import unnamed.SoundManager;
import unnamed.Utils;

public class JAgamecanvas extends GameCanvas implements Runnable {

  /**
   * Screen size in pixels; colorBuffer and every full-screen fill and clip use these values.
   */
  private static int screenWidth = 240;
  private static int screenHeight = 260;
  public Thread thread;
  private byte loading = JAgamecanvas.flagOff;
  public static boolean sharedFlag = false;
  public static SoundManager soundManager = null;
  public static final Random random = new Random();
  public static byte flagOn = (byte) 1;
  public byte selectedItem = (byte) (-1);
  public static byte flagOff = (byte) 0;
  private static boolean paused4 = false;
  public int selectedIndex = -1;
  private static final int[] helpTextIds = new int[]{ 76, 77, 78, 79, 80, 81 };
  private static final int[] aboutTextIds = new int[]{ 83, 84, 85, 86, 87 };
  public byte loadProgress = 0;
  public static int sharedCounter;
  static private String currentLevelName;
  static private String resourcePath;
  static public BitmapFont font;
  public byte animating = JAgamecanvas.flagOff;
  public byte playerIndex = 0;
  public byte[] moveState = new byte[ 2 ];
  public int currentTile;
  public boolean hasReward = false;
  public int animFrame3 = 0;
  public int animFrame4 = 0;
  private static int[] sharedTable;
  public byte hoverState = JAgamecanvas.flagOff;
  private byte maxPage;
  private Vector[] pageLists;
  private Vector[] spriteLists;
  public Vector inputQueue;
  private byte pageIndex;
  private byte blockedFlag = JAgamecanvas.flagOff;
  public byte[] slotStates = new byte[]{ (byte) 1, (byte) 1, (byte) 0, (byte) 0 };
  public byte modeFlag = 0;
  public static Image[] images;
  public byte actionPressed = JAgamecanvas.flagOff;
  public byte aimY = JAgamecanvas.flagOff;
  public int savedX;
  public int savedY;
  /**
   * levelImageNames, mapSizes and mapThresholds are all indexed by bonusKind; mapThresholds also
   * takes bonusMode as its column and gives the mine count.
   */
  public String[] levelImageNames = new String[]{ "1u_10_10.mim", "2l_10_15.mim", "3t_15_15.mim", "4m_15_20.mim", "5v_15_30.mim" };
  public byte[][] mapSizes = new byte[][]{ { 10, 10 }, { 10, 15 }, { 15, 15 }, { 15, 20 }, { 15, 30 } };
  public byte[][] mapThresholds = new byte[][]{ { 10, 12, 17 }, { 17, 20, 24 }, { 27, 32, 38 }, { 39, 45, 54 }, { 63, 72, 86 } };
  public int[] cursorPos = new int[ 2 ];
  private static byte savedCounter;
  private long lastTime = -1;
  private byte cursorHidden = JAgamecanvas.flagOff;
  public static byte gameState;
  private static AnimatedSprite cursorSprite;
  private static byte pausedState;
  public byte commandCode = (byte) (-1);
  public int viewX = 0;
  public int viewY = 0;
  public int boxWidth = 28;
  public int boxHeight = 19;
  private boolean revealMode = false;
  /**
   * One byte per board cell, indexed [x][y] from the board corner; bit 16 marks a mine, and bits
   * 32, 64 and 128 stop a cell from counting as a hover neighbour.
   */
  public byte[][] grid;
  /**
   * Indexed [layer][x][y] over the whole map including its border; -1 means empty and 11 is the
   * covered-cell frame.
   */
  public byte[][][] tileLayers;
  public byte activeLayer = 0;
  public byte overlayLayer = 1;
  public int mapWidth;
  public int mapHeight;
  public int boardWidth;
  public int originX;
  public int boardHeight;
  public int originY;
  public int mineCount = 0;
  public int levelScore = 0;
  public int timeLimit = 0;
  private byte mode = 4;
  private static AnimatedSprite mainSprite;
  private int hintTicks = 0;
  public static byte endFlag;
  private byte[] itemCounts;
  private byte blockedFlag2 = JAgamecanvas.flagOff;
  private int counter = 0;
  public byte player1Value = 0;
  private byte player2Value = 0;
  private byte bonusKind = 0;
  private byte effectMode;
  private byte autoAdvance = JAgamecanvas.flagOn;
  private int maxRow = -1;
  private int minRow = -1;
  private byte bonusMode = 0;
  private long totalTime = 0;
  public int camX;
  public int camY;
  public int shakeX = 0;
  public int shakeY = 0;
  public byte blinkTimer = 0;
  private byte showNeighbours = JAgamecanvas.flagOff;
  public boolean forceMove = false;
  public boolean paused3 = false;
  public int[] flagCounts = new int[]{ 0, 0 };
  public int pendingX = 0;
  public int pendingY = 0;
  public int[] tileOffsets;
  public Image backImage2;
  public Image clockDigitsImage;
  public int digitWidth;
  public int digitHeight;
  private byte doneFlag = JAgamecanvas.flagOff;
  private byte cursorPhase2 = 0;
  /**
   * One screen row of ARGB pixels, drawn again on every row during the explosion flash.
   */
  public int[] colorBuffer = new int[ JAgamecanvas.screenWidth ];
  public byte explosionState = -1;
  public Image radarImage = null;
  public Image mineImage = null;
  /**
   * Pixel step between cell origins when painting; tiles are tileWidth by tileHeight, so each
   * overlaps the next unless it is the last column or row.
   */
  public short explosionSize = 20;
  public short tileWidth = 22;
  public short tileHeight = 21;
  public short panX = 0;
  public short panY = 0;
  public byte margin2 = 3;
  public boolean bonusEnabled = false;

  // Reads "/t<level>.dat": a line with "@" gives the page count, then lines
  // alternate between page entries and sprite entries; "//" lines are skipped.
  private void loadLevel() {
      // Reads one char at a time; a line is handled only when its newline (10) arrives, so text
      // after the final newline is never handled.
      StringBuffer strBuffer = new StringBuffer();
      char[] charArray = new char[ 1 ];
      // Each loadProgress update followed by flushGraphics lets the loading screen show progress
      // partway through the read.
      loadProgress = 2;
      flushGraphics();
      InputStreamReader iStreamReader = new InputStreamReader(
              ( getClass().getResourceAsStream( "/t" + commandCode + ".dat" ) ) );
      loadProgress = 5;
      flushGraphics();
      boolean skipLine = true;
      int i = (int) 0;

      try {
          while ( iStreamReader.read( charArray, 0, 1 ) != -1 ) {
              if ( charArray[ 0 ] == 10 ) {
                  // A line starting with two '/' (47) is a comment and only clears the buffer.
                  if ( strBuffer.charAt( 0 ) == 47 && strBuffer.charAt( 1 ) == 47 ) {
                  } else {
                      String strLine = strBuffer.toString();
                      int startIndex;
                      if ( (startIndex = strLine.indexOf( "@" )) == -1 ) {
                          // skipLine flips on every data line, so lines go page, sprite, page,
                          // sprite; i moves on only after a sprite line, which keeps each pair at
                          // the same index.
                          if ( skipLine ) {
                              String[] strLine2 = Utils.split( strLine, "\t" );
                              Vector vLine = new Vector();
                              String str;
                              for ( int k = (int) 0; k < strLine2.length; k++ ) {
                                  vLine.addElement( str = strLine2[ k ] );
                                  // The token after "I" is added as its argument and skipped by
                                  // the loop, so it is never checked for "I" itself.
                                  if ( str.equals( "I" ) ) {
                                      vLine.addElement( strLine2[ ++k ] );
                                  }
                              }
                              pageLists[ i ] = vLine;
                              skipLine = skipLine ? false : true;
                          } else {
                              // A sprite line keeps only its first field, plus the second one when
                              // present.
                              String[] strLine2 = Utils.split( strLine, "\t" );
                              Vector vLine = new Vector();
                              vLine.addElement( strLine2[ (int) 0 ] );
                              if ( strLine2.length != 1 ) {
                                  vLine.addElement( strLine2[ 1 ] );
                              }
                              spriteLists[ i ] = vLine;
                              skipLine = skipLine ? false : true;
                              i++;
                          }
                      } else {
                          // The number after "@" sizes both arrays, so that line must come before
                          // any data line.
                          strLine = strLine.substring( startIndex + 1 );
                          int pageSize = Integer.parseInt( strLine );
                          pageLists = new Vector[ (int) pageSize ];
                          spriteLists = new Vector[ (int) pageSize ];
                      }
                  }
                  strBuffer.setLength( 0 );
              } else {
                  strBuffer.append( charArray );
              }
          }
          loadProgress = 12;
          flushGraphics();
      } catch ( IOException ex ) {
          ex.printStackTrace();
      }

      try {
          loadProgress = 15;
          flushGraphics();
          iStreamReader.close();
      } catch ( IOException ex ) {
          ex.printStackTrace();
      }

      loadProgress = 18;
      flushGraphics();
      pageIndex = (byte) 0;
      maxPage = (byte) 0;
      blockedFlag = flagOff;
      // Slot state 2 is used once here: it is set back to 0 and the last sprite entry's first
      // field becomes "-4".
      if ( slotStates[ (int) commandCode ] == 2 ) {
          slotStates[ (int) commandCode ] = (byte) 0;
          spriteLists[ spriteLists.length - 1 ].setElementAt( "-4", 0 );
      }
      modeFlag = flagOn;
      System.gc();
  }

  public final void startLevel( byte level ) {
      forceMove = false;
      commandCode = level;
      Settings.splashImage = null;
      // resetState runs before the counters below are set, so the values assigned afterwards are
      // the ones that hold for the new level.
      resetState();
      pausedState = flagOff;
      effectMode = flagOff;
      loading = flagOn;
      loadProgress = 0;
      flushGraphics();
      player1Value = 0;
      player2Value = 1;
      bonusKind = 0;
      bonusMode = 0;
      playerIndex = 0;
      totalTime = 0;
      counter = savedCounter;
      itemCounts[3] = itemCounts[2] = itemCounts[1] = itemCounts[0] = 0;
      loadLevel();
      startFadeFromMid();
      loadProgress = 20;
      flushGraphics();
      // bonusKind and bonusMode were just set to 0, so this gives a 10 by 10 board with 10 mines.
      boardWidth = mapSizes[bonusKind][0];
      boardHeight = mapSizes[bonusKind][1];
      minRow = originY - 1;
      maxRow = originY + boardHeight;
      loadProgress = 30;
      flushGraphics();
      mineCount = mapThresholds[bonusKind][bonusMode];
      // Works in 16.16 fixed point: one minus twice the mine share of the cells. For 10 mines on
      // 100 cells: 65536 - 1310720/100 = 52429, then 52429*30 >> 16 = 24, and 24*91749/65535 gives
      // a levelScore of 33; timeLimit becomes 200.
      int density = 65536 - (mineCount << 1 << 16) / (boardWidth * boardHeight);
      density = (density * 30) >> 16;
      levelScore = (density * 91749) / 65535;
      timeLimit = mineCount * 20;
      loadProgress = 35;
      flushGraphics();
      // effectMode was set to flagOff above, so this call always loads the map named for
      // bonusKind.
      if ( (bonusKind == 1) && (effectMode == flagOn) ) {
          loadMap( "2l_10_15_r.mim" );
      } else {
          loadMap( levelImageNames[bonusKind] );
      }
      // The grid is made only after the map loads and is passed straight to placeMines with the
      // same size.
      grid = new byte[ boardWidth ][ boardHeight ];
      placeMines( boardWidth, boardHeight );
      loadProgress = 70;
      flushGraphics();
      loadTiles( 1, 0 );
      moveState[ 0 ] = player1Value;
      moveState[ 1 ] = player2Value;
      // The stage sprite is loaded only the first time; later levels reuse the existing
      // mainSprite.
      if ( mainSprite == null ) {
          loadStage( moveState[ playerIndex ] );
      }
      loadProgress = 80;
      flushGraphics();
      loadMenuImages();
      loadProgress = 90;
      flushGraphics();
      if (Settings.soundOn == 1) soundManager.playMusic(bonusKind);
      JAmain.Systemgc();
      loadProgress = 100;
      flushGraphics();
      loading = flagOff;
      clearInputFlags();
      gameState = flagOff;
  }

  private void applyAction() {
      // Item 1 can never be used here, and any item whose count is 0 or less only shows message
      // 107.
      if ((cursorPhase2 == 1 || itemCounts[cursorPhase2] <= 0)) {
          showText( Utils.getText( 107 ), -1, 2000, font, 0 );
          return;
      }
      // Using an item clears any hover state; state 2 also raises doneFlag.
      if ( hoverState == 1 ) {
          hoverState = 0;
      } else {
          if ( hoverState == 2 ) {
              hoverState = 0;
              doneFlag = flagOn;
          }
      }
      switch ( cursorPhase2 ) {
          case 0:
              // Item 0 refuses once the flags placed by both players reach mineCount, so the
              // modulus below stays positive.
              if ( (flagCounts[0] + flagCounts[1]) >= mineCount ) {
                  showText( Utils.getText( 137 ), -1, 2000, font, 0 );
                  return;
              }
              itemCounts[0]--;
              // Picks a random rank among the mine cells; the scan counts mines without bit 32,
              // column by column, and stops when the count drops below zero. With rank 2 the
              // cursor lands on the third such cell.
              int mineToRemove = Math.abs( random.nextInt() % (mineCount - flagCounts[playerIndex]) );
              search:
              for ( int x = 0; x < boardWidth; x++ ) {
                  for ( int y = 0; y < boardHeight; y++ ) {
                      if ( hasFlag( grid[ x ][ y ], 16 ) && !hasFlag( grid[ x ][ y ], 32 ) ) {
                          mineToRemove--;
                      }
                      if ( mineToRemove < 0 ) {
                          cursorPos[ 0 ] = x + originX;
                          cursorPos[ 1 ] = y + originY;
                          updateView( cursorPos[ 0 ], cursorPos[ 1 ] );
                          cursorHidden = flagOn;
                          // Vibration is used only when sound is off.
                          if (Settings.vibrateOn == 1 && Settings.soundOn == 0) soundManager.vibrate(4);
                          break search;
                      }
                  }
              }
              if ( modeFlag == flagOn ) {
                  // In script mode the pending '0' key is taken out of the input queue so the
                  // action does not run again.
                  inputQueue.removeElement( new Character( '0' ) );
              }
              return;
          case 2:
              // Item 2 only sets blockedFlag2 and clears hover; its count is not reduced here.
              blockedFlag2 = flagOn;
              hoverState = flagOff;
              break;
          case 3:
              if (Settings.vibrateOn == 1 && Settings.soundOn == 0) soundManager.vibrate(5);
              itemCounts[3]--;
              lastTime = System.currentTimeMillis();
              // Item 3 starts the radar reveal from the cursor row: both row bounds collapse onto
              // it and revealMode makes paintBoard draw every mine.
              minRow = maxRow = cursorPos[ 1 ];
              radarImage = Utils.loadImage( resourcePath + "radar.png" );
              mineImage = Utils.loadImage( resourcePath + "mina.png" );
              blinkTimer = 0;
              revealMode = true;
              return;
          default:
              break;
      }
  }

  public final void restartLevel2() {
      // setupBoard is called with flagOff, which skips its own resetState and clears the board
      // instead of placing new mines, so the reset has to happen here.
      resetState();
      loadFreePlay();
      setupBoard( boardWidth, boardHeight, mineCount, flagOff );
  }

  public final void setupBoard( int aX, int aY, int pR, byte gm ) {
      releaseImages();
      clearImages();
      if ( gm == flagOn ) {
          resetState();
      }
      commandCode = (byte) 1;
      autoAdvance = flagOff;
      boardWidth = aX;
      boardHeight = aY;
      // The map adds a 6-cell border on each side of the board, so mapWidth is aX + 12 and the
      // board starts at (6, 6).
      mapWidth = aX + 12;
      mapHeight = aY + 12;
      originX = 6;
      originY = 6;
      this.mineCount = pR;
      timeLimit = pR * 23;
      levelScore = aX * aY;
      images = new Image[ 1 ];
      images[ 0 ] = Utils.loadImage( resourcePath + "classic0.png" );
      currentTile = 0;
      tileOffsets = new int[ 1 ];
      tileOffsets[ currentTile ] = (int) 0;
      grid = new byte[ aX ][ aY ];
      tileLayers = new byte[ 2 ][ mapWidth ][ mapHeight ];
      // Every map cell starts empty in both layers, then only the board area of the active layer
      // is covered with tile 11.
      for ( int i = 0; i < mapWidth; i++ ) {
          for ( int j = 0; j < mapHeight; j++ ) {
              this.tileLayers[ activeLayer ][ i ][ j ] = -1;
              this.tileLayers[ overlayLayer ][ i ][ j ] = -1;
          }
      }
      for ( int i = originX; i < mapWidth - originX; i++ ) {
          for ( int j = originY; j < mapHeight - originY; j++ ) {
              this.tileLayers[ activeLayer ][ i ][ j ] = 11;
          }
      }
      if ( gm == flagOn ) {
          this.placeMines( aX, aY );
      } else {
          this.clearBoard();
      }
      cursorPos[ 0 ] = originX;
      cursorPos[ 1 ] = originY;
      backImage2 = Utils.loadImage( resourcePath + "bar_c.png" );
      clockDigitsImage = Utils.loadImage( resourcePath + "clock_num.png" );
      // The clock digit strip holds 11 equal frames side by side.
      digitWidth = clockDigitsImage.getWidth() / 11;
      digitHeight = clockDigitsImage.getHeight();
      int aimX = cursorPos[ 0 ];
      int aimY = cursorPos[ 1 ];
      // Keeps the aim point at least margin2 cells inside the board; on a 10-wide board at origin
      // 6 with margin 3, aimX of 6 becomes 9.
      if ( aimX < margin2 + originX ) {
          aimX = originX + margin2;
      } else if ( aimX >= originX + boardWidth - margin2 ) {
          aimX = originX + boardWidth - margin2 - 1;
      }
      if ( aimY < margin2 + originY ) {
          aimY = originY + margin2;
      } else if ( aimY >= originY + boardHeight - margin2 ) {
          aimY = originY + boardHeight - margin2 - 1;
      }
      // viewport position in 16.16 fixed point
      int validWidth = ( (screenWidth << 16) / explosionSize ) / 2;
      // Half the visible area measured in cells as 16.16 values; for a 240-pixel width and
      // 20-pixel cells this is exactly 6.0, so the horizontal pan fraction is 0.
      int validHeight = ( ((screenHeight - backImage2.getHeight()) << 16) / explosionSize ) / 2;
      camX = aimX - Utils.fixedToInt( validWidth );
      camY = aimY - Utils.fixedToInt( validHeight );
      panX = (short) ( ( ( validWidth - ( Utils.fixedToInt( validWidth ) << 16 ) ) * explosionSize / 4 ) / 0xffff );
      panY = (short) Utils.fixedToInt( ( validHeight - ( Utils.fixedToInt( validHeight ) << 16 ) ) * explosionSize );
      panY = (short) ( ( ( panY << 16 ) + ( explosionSize << 16 ) / 2 ) / 0xffff );
      Image img = Utils.loadImage( resourcePath + "curs_classic.png" );
      // The cursor image holds two frames side by side; the sequence shows each for four frames,
      // giving a blink.
      cursorSprite = new AnimatedSprite( img, img.getWidth() / 2, img.getHeight() );
      cursorSprite.setFrameSequence( new int[]{ 0, 0, 0, 0, 1, 1, 1, 1 } );
      // A board narrower than the screen is centred: for 10 columns, (786432 - 655360)/2 = 65536,
      // one cell of margin, so camX is one whole cell left of originX.
      if ( screenWidth > aX * explosionSize ) {
          camX = ( ( screenWidth << 16 ) / explosionSize - ( aX << 16 ) ) / 2;
          panX = (short) -( ( camX - ( Utils.fixedToInt( camX ) << 16 ) ) * explosionSize >> 16 );
          camX = originX - Utils.fixedToInt( camX );
      }
      int freeHeight;
      // Vertical centring uses the height left above the bar image and measures rows by
      // tileHeight.
      if ( ( freeHeight = screenHeight - backImage2.getHeight() ) > aY * tileHeight ) {
          camY = ( ( freeHeight << 16 ) / tileHeight - ( aY << 16 ) ) / 2;
          panY = (short) -( ( camY - ( Utils.fixedToInt( camY ) << 16 ) ) * tileHeight >> 16 );
          camY = originY - Utils.fixedToInt( camY );
      }
      saveFreePlay();
      JAmain.Systemgc();
      gameState = 0;
      startFade();
      if (Settings.soundOn == 1) soundManager.playMusic(bonusKind);
  }

  /**
   * Advances animation and shake state, then draws two layers of cells, cursor, texts and the
   * flash sequence; it returns early, without clearing the screen, until grid, tileLayers and
   * images all exist.
   */
  private void paintBoard( Graphics g ) {
      bonusEnabled = true;
      updateFrame();
      if (this.grid == null || this.tileLayers == null || images == null) {
          return;
      }
      handleInput();
      // animFrame3 counts frames 0 to 12; each wrap moves animFrame4 through 0 to 3.
      animFrame3++;
      if ( animFrame3 > 12 ) {
          animFrame4++;
          animFrame3 = 0;
      }
      if ( animFrame4 > 3 ) {
          animFrame4 = 0;
      }
      final int kShakeTarget = 0;
      // The shake eases back to zero by a third of the distance plus one pixel each frame, clamped
      // so it never overshoots: 10 goes to 6, 3, 1, 0.
      if ( shakeX != kShakeTarget ) {
          int step = ( kShakeTarget - shakeX ) / 3;
          if ( kShakeTarget > shakeX ) {
              shakeX += step + 1;
              if ( shakeX > kShakeTarget ) {
                  shakeX = kShakeTarget;
              }
          } else {
              shakeX += step - 1;
              if ( shakeX < kShakeTarget ) {
                  shakeX = kShakeTarget;
              }
          }
      }
      if ( shakeY != kShakeTarget ) {
          int step = ( kShakeTarget - shakeY ) / 3;
          if ( kShakeTarget > shakeY ) {
              shakeY += step + 1;
              if ( shakeY > kShakeTarget ) {
                  shakeY = kShakeTarget;
              }
          } else {
              shakeY += step - 1;
              if ( shakeY < kShakeTarget ) {
                  shakeY = kShakeTarget;
              }
          }
      }
      byte[][][] img = this.tileLayers;
      int cursorX = -1;
      int cursorY = -1;
      g.setClip( 0, 0, screenWidth, screenHeight );
      g.setColor( 0x00000000 );
      g.fillRect( 0, 0, screenWidth, screenHeight );

      for ( int layer = 0; layer < 2; layer++ ) {
          // drawY holds the starting x pixel and rowCount the starting y pixel; drawing begins one
          // cell before the board origin so partly scrolled edge cells are still drawn.
          int drawY = ( -panX ) + shakeX - explosionSize;
          int rowCount = ( -panY ) + shakeY - explosionSize;
          int tileX = originX - 1;
          int dx = drawY, dy;
          while ( dx < screenWidth && tileX < mapWidth ) {
              int tileY = originY - 1;
              dy = rowCount;
              while ( dy < screenHeight && tileY < mapHeight ) {
                  if ( tileX >= 0 && tileY >= 0 ) {
                      // The last board row and column are cropped to the cell step, so the tile
                      // overlap does not spill past the board edge.
                      int cropH = tileY == originY + boardHeight - 1 ? tileHeight - explosionSize : 0;
                      int cropW = tileX == originX + boardWidth - 1 ? tileWidth - explosionSize : 0;
                      byte tile = img[ layer ][ tileX ][ tileY ];
                      if ( layer == 0 ) {
                          // Layer 0 draws revealed tiles only; covered cells (11) are drawn on the
                          // second pass so they sit above the layer-0 art.
                          if ( tile != -1 && tile != 11 ) {
                              g.drawRegion( images[ 0 ], tile * tileWidth, 0, tileWidth - cropW, tileHeight - cropH, 0, dx, dy, 0 );
                          }
                      } else {
                          Graphics gg = g;
                          // A cell is hovered when it is the visible cursor cell, or when
                          // showNeighbours is on and it is an unmarked board cell at distance 1
                          // from the cursor by Utils.sqrt.
                          byte hov = ( cursorPos[ 0 ] == tileX && cursorPos[ 1 ] == tileY && cursorHidden == flagOff || showNeighbours == flagOn && tileX - originX >= 0 && tileY - originY >= 0 && tileX - originX < boardWidth && tileY - originY < boardHeight && !this.hasFlag( this.grid[ tileX - originX ][ tileY - originY ], 128 ) && !this.hasFlag( this.grid[ tileX - originX ][ tileY - originY ], 32 ) && !this.hasFlag( this.grid[ tileX - originX ][ tileY - originY ], 64 ) && (Utils.sqrt( ( tileX - cursorPos[ 0 ] ) * (tileX - cursorPos[ 0 ]) + (tileY - cursorPos[ 1 ]) * (tileY - cursorPos[ 1 ])) ) == 1 ? flagOn : flagOff );
                          if ( hov == flagOn && img[ activeLayer ][ tileX ][ tileY ] == 11 ) {
                              // Hovered covered cells use frame 9 while animating and frame 10
                              // otherwise; unhovered ones use frame 11.
                              gg.drawRegion( images[ 0 ], ( animating == flagOn ? 9 : 10 ) * tileWidth, 0, tileWidth - cropW, tileHeight - cropH, 0, dx, dy, 0 );
                          } else if ( img[ activeLayer ][ tileX ][ tileY ] == 11 && hov == flagOff ) {
                              gg.drawRegion( images[ 0 ], 11 * tileWidth, 0, tileWidth - cropW, tileHeight - cropH, 0, dx, dy, 0 );
                          }
                          // While paused3 or revealMode is on, mine cells blink between frames 14
                          // and 15 with animFrame3.
                          if ( ( paused3 || revealMode ) && tileX >= originX && tileY >= originY && tileX - originX < this.grid.length && tileY - originY < this.grid[ 0 ].length && this.hasFlag( this.grid[ tileX - originX ][ tileY - originY ], 16 ) ) {
                              g.drawRegion( images[ 0 ], tileWidth * (14 + (animFrame3 > 6 ? 1 : 0)), 0, tileWidth - cropW, tileHeight - cropH, 0, dx, dy, 0 );
                          }
                          // Stores the screen position of the pending cell so the explosion can be
                          // drawn there after both layers.
                          if ( paused3 && pendingX == tileX && pendingY == tileY ) {
                              cursorX = dx;
                              cursorY = dy;
                              mode = 3;
                          }
                          if ( tile > -1 ) {
                              g.drawRegion( images[ 0 ], tile * tileWidth, 0, tileWidth - cropW, tileHeight - cropH, 0, dx, dy, 0 );
                          }
                          if ( tileX == cursorPos[ 0 ] && tileY == cursorPos[ 1 ] ) {
                              cursorSprite.setPosition( dx, dy );
                          }
                      }
                  }
                  tileY++;
                  dy += explosionSize;
              }
              tileX++;
              dx += explosionSize;
          }
      }

      cursorSprite.paint( g );
      cursorSprite.nextFrame();
      // Once drawExplosion returns true, hasReward stops further explosion drawing.
      if ( cursorX != -1 && cursorY != -1 && !hasReward ) {
          hasReward = drawExplosion( g, cursorX, cursorY );
      }
      if ( endFlag == flagOn ) {
          drawRunScreen( g );
      }
      if ( actionPressed == flagOn ) {
          String text1 = Utils.getText( 88 );
          // Message 88 holds two lines split at "|", each centred horizontally, the first at a
          // quarter of the screen height.
          String line1 = text1.substring( 0, text1.indexOf( "|" ) );
          int line1X = font.stringWidth( line1 ) >> 1;
          font.drawString( g, line1, ( screenWidth >> 1 ) - line1X, screenHeight >> 2 );
          String text2 = Utils.getText( 88 );
          String line2 = text2.substring( text2.indexOf( "|" ) + 1 );
          int line2X = font.stringWidth( line2 ) >> 1;
          font.drawString( g, line2, ( screenWidth >> 1 ) - line2X, ( screenHeight >> 2 ) + font.height + 1 );
      }
      if ( hintTicks >= 80 && aimY == flagOn && commandCode != 0 && animating == flagOn ) {
          String hintText = Utils.getText( 29 );
          // Subtraction binds before the shift, so this centres the hint on both axes.
          font.drawString( g, hintText, screenWidth - font.stringWidth( hintText ) >> 1, screenHeight - font.height >> 1 );
      }

      // The flash runs over three frames, tinted buffer, white, tinted buffer, and then returns to
      // -1. Each frame sets a random shake of at most 11, 7 and then 5 pixels either way, except
      // while paused3, when the state still advances but no shake is set.
      if ( explosionState == 0 ) {
          for ( int y = 0; y < screenHeight; y++ ) {
              g.drawRGB( colorBuffer, 0, screenWidth, 0, y, screenWidth, 1, true );
          }
          explosionState++;
          if ( paused3 ) {
              return;
          }
          shakeX = random.nextInt() % 12;
          shakeY = random.nextInt() % 12;
      } else if ( explosionState == 1 ) {
          g.setColor( 16777215 );
          g.fillRect( 0, 0, screenWidth, screenHeight );
          explosionState++;
          if ( paused3 ) {
              return;
          }
          shakeX = random.nextInt() % 8;
          shakeY = random.nextInt() % 8;
      } else if ( explosionState == 2 ) {
          for ( int y = 0; y < screenHeight; y++ ) {
              g.drawRGB( colorBuffer, 0, screenWidth, 0, y, screenWidth, 1, true );
          }
          explosionState = -1;
          if ( paused3 ) {
              return;
          }
          shakeX = random.nextInt() % 6;
          shakeY = random.nextInt() % 6;
      }
  }

}
