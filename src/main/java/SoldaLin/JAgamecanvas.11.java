/*
 * Runs the level-selection flow of a game canvas. enterState resets cursor, panel and progress
 * fields, derives layout sizes from the fonts and cell metrics, loads the preview images and puts
 * gameState at 2. The paint path then calls drawLevelSelect, which starts an AnimatingThread once,
 * builds and caches the scrolling description, and draws the level title, isometric view and
 * difficulty preview. After three seconds, once the thread has finished, a key state of 256 fades
 * out, frees the loaded images, sets gameState to 0 and restarts the level's track. drawMenuItem
 * and drawArrowButton draw the slanted option frames with their strip of item images.
 */
package SoldaLin;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AnimatedSprite;
import unnamed.AudioSettings;
import unnamed.BitmapFont;
import unnamed.GameMenu;
import unnamed.Messages;
import unnamed.ScrollableText;

public class JAgamecanvas extends GameCanvas implements Runnable
{
	private static int screenWidth = 240, screenHeight = 260;

	public Thread gameThread;
	private byte fadeState = flagOff;
	public AnimatingThread animThread;
	public static AudioSettings soundManager = null;
	public static byte flagOn = 1;
	public byte selectedIndex = -1;
	public static byte flagOff = 0;
	public static JAmain mainMidlet = null;
	public static int cellWidth2 = 40;
	public int baseY2 = cellHeight2 - cellHeight3;
	private static int[][] particles;
	public byte loadProgress = 0;
	private static int keyState;
	private static String resourcePath; // Path prefix of the game's image resources
	public static BitmapFont bigFont, smallFont, font2; // Font variables
	public byte animating = flagOff;
	public byte playerIndex = 0;
	private byte lastSelection=-1;
	private byte lastCursor=-1;
	/**
	 * Rows and columns of the map for each bonusKind, indexed as mapSizes[bonusKind][0] by
	 * mapSizes[bonusKind][1].
	 */
	public byte[][] mapSizes = 
	{
		{ 10, 10 },
		{ 10, 15 },
		{ 15, 15 },
		{ 15, 20 },
		{ 15, 30 }
	};
	/**
	 * Indexed [bonusKind][bonusMode]; drawLevelSelect shows the value as the move count and,
	 * multiplied by 20, as the time limit in seconds.
	 */
	public byte[][] mapThresholds =
	{
		{10,12,17},
		{17,20,24},
		{27,32,38},
		{39,45,54},
		{63,72,86}
	};
	private static byte lastDifficulty;
	public static byte gameState;
	private static ScrollableText dialog;
	private static byte pendingEnd;
	public byte commandCode=-1;
	public byte menuState=19;
	public int elapsed = 0;
	public int cursorX4 = 0;
	public int panelY = 135;
	public int elapsed2 = 0;
	public int listHeight = 0;
	public int barTarget = 0;
	public int cellWidth = 28;
	public int cellHeight = 19;
	public int margin = 2;
	public int cellPadding = 7;
	public int revealCount = 0;
	public int itemRevealCount = 0;
	public byte actionFlag = flagOff;
	public int listBaseY;
	public int cursorX = 0;
	public int headerX = 0;
	public int bottomY = 0;
	public int barX = 0;
	public int footerY = 0;
	public int bottomPadding = 0;
	public long lastTickTime = 0;
	public byte levelMode = 0;
	public byte focusMode = flagOff;
	public byte focusIndex = -1;
	public Image backgroundImage = null;
	public Image backgroundImage2 = null;
	public Image[] isoImages = null;
	public Image menuFrameImage = null;
	public Image footerImage = null;
	public static final String[] characterNames;
	public static final int[] characterImageIds;
	public Image arrowImage = null;
	public int cursorOffset;
	public int fadeGreen;
	public int fadeBlue;
	private static final int[][][][] cellData2;
	private static AnimatedSprite mainSprite;
	private byte[] itemCounts;
	private byte[] bestStats;
	private int coinCount = 0;
	private int bestScore = 0;
	public byte difficulty = 0;
	private byte bonusKind = 0;
	private byte bonusMode = 0;
	private long totalTime = 0;
	private static byte needsSave;
	public boolean animating2 = false;
	public byte cursorPhase = flagOn;

	public final void enterState(byte gameMode, boolean instantAnim, byte initialLevel) {
	    // fadeState stays on during all the loading below and is cleared only at the end, after
	    // the images are in place.
	    fadeState = flagOn;
	    loadProgress = 0;
	    // While gameState is 3 the buffer is not flushed, both here and at the end of the method.
	    if(gameState != 3) flushGraphics();
	    // Release the current sound
	    if(soundManager != null) soundManager.release();
	       // Maps the pair to commandCode: without instantAnim, mode 0 gives 0 and mode 1 gives 1;
	       // with it, they give 2 and 3. Any other mode leaves commandCode unchanged.
	       if(!instantAnim){
	    	   if(gameMode == 0)
	    	   {
	    		   commandCode=0;
	    	   }
	    	   else if(gameMode == 1)
	    	   {
	    		   commandCode=1;	    		   
	    	   }
	       }else if(gameMode == 0){
	   	   	  commandCode=2;	    		   
	       }else if(gameMode == 1){
	   	   	  commandCode=3;	    		   
	       }
	    menuState = 19;
	    elapsed = 0;
	    focusIndex = -1;
	    lastCursor = -1;
	    cursorX4 = 0;
	    focusMode = flagOff;
	    levelMode = initialLevel;
	    // Reset the progress when starting from the first level mode
	    if (initialLevel == flagOff) {
	    	bonusMode = 0;
	    	bonusKind = 0;
	    	if(commandCode == 0) {
	    		pendingEnd = flagOn;
	    	}
            coinCount =  lastDifficulty;
            bestScore =  lastDifficulty;
	        totalTime = 0;
	        itemCounts[0] = itemCounts[1] = itemCounts[2] = itemCounts[3] = 0; 
	        bestStats[0] = bestStats[1] = bestStats[2] = bestStats[3] = 0;
	        playerIndex = 0;
	     }else {
	    	 pendingEnd = flagOff;
	     }
	    lastTickTime = System.currentTimeMillis();
	    revealCount = 0;
	    itemRevealCount = 0;
	    cursorX = 0;
	    headerX = 0;
	    bottomY = 0;
	    barX = 0;
	    barTarget = 0;
	    footerY = 0;
	    // With cellWidth 28 and cellPadding 7, each slot takes 21 pixels plus 4 of margin per gap;
	    // five names would give 21*5 + 4*6 = 129.
	    elapsed2 = (cellWidth - cellPadding) * characterNames.length + (margin * 2) * (characterNames.length + 1);
	    // 19 + 2*2 = 23 pixels: one cell height plus a double margin.
	    bottomPadding = cellHeight + (margin * 2);
	    listHeight = (cellWidth - cellPadding) * characterImageIds.length + (margin * 2) * (characterImageIds.length + 1);
	    // 135 + 23 + 4 + 10 puts the list base at 172 plus the small font's line height.
	    listBaseY = panelY + bottomPadding + margin * 2 + smallFont.lineHeight + 10;
	    int maxWidth = smallFont.stringWidth(Messages.text(26));
	    maxWidth = Math.max(maxWidth, smallFont.stringWidth(Messages.text(27)));
	    maxWidth = Math.max(maxWidth, smallFont.stringWidth(Messages.text(28)));
	    // The bar fits the widest of texts 26, 27 and 28 plus 12 pixels of margin and 10 of slack.
	    barTarget = maxWidth + (margin * 3 * 2) + 10;
	    footerY = margin * 4 * 2 + smallFont.lineHeight * 3;
	    // 240 + 10 = 250, which starts the header just past the right edge of the screen.
	    headerX = screenWidth + 10;
	    // The footer block sits above panelY; with footerY = 16 + 3 line heights it ends 8 pixels
	    // above the panel.
	    bottomY = panelY - footerY - (margin * 4);
	    actionFlag = flagOff;
	    lastSelection=-1;
	    cursorOffset = 0;
	    fadeGreen = 68;
	    fadeBlue = 136;
	    backgroundImage = Messages.loadImage(resourcePath + "ps.png");
	    backgroundImage2 = Messages.loadImage(resourcePath + "anteprime.png"); //Load image preview
	    isoImages = new Image[5]; // Load all levels isometric view
	    isoImages[0] = Messages.loadImage(resourcePath + "iso1.png");
	    isoImages[1] = Messages.loadImage(resourcePath + "iso2.png");
	    isoImages[2] = Messages.loadImage(resourcePath + "iso3.png");
	    isoImages[3] = Messages.loadImage(resourcePath + "iso4.png");
	    isoImages[4] = Messages.loadImage(resourcePath + "iso5.png");
	    loadStage((byte)0);
	    // The sprite restarts on the first frame of the sequence cellData2[0][1][0].
	    mainSprite.setSequence(cellData2[0][1][0]);
	    mainSprite.frame=0;
	    cursorPhase = 0;
	    footerImage = Messages.loadImage(resourcePath + "ls.png");
	    arrowImage = Messages.loadImage(resourcePath + "osk.png");
	    menuState = 19;
	    JAmain.Systemgc();
	    // A null animThread makes the next drawLevelSelect create and start a fresh
	    // AnimatingThread.
	    animThread = null;
	    fadeState = flagOff;
	    loadProgress = 0;
	    gameState = 2;
	    // The fade is reset and then started, the same pair drawLevelSelect uses when leaving.
	    startFadeReset();
	    startFade();
	    if(gameState != 3) flushGraphics();
	}
	// Draws one option slot with its slanted frame and its row of item images
	public final void drawMenuItem(Graphics graphics, int y, int width, int maxWidth,int height, int cutOffset, Image itemImage, int prev, int next, int totalItems,
	                               int itemCount, byte menuId, boolean lastActive) {
		// A zero or negative width draws nothing, so a frame that has not begun to grow is
		// skipped.
		if (width <= 0) {
			return;
		}
	    // Shadow of the frame
		if (lastActive) {
			graphics.setColor(0x000000);
		} else {
			graphics.setColor(0, 0, 100);
		}
		// The shadow is offset 5 pixels down and right of the frame; its triangle ends one pixel
		// further right when selectedIndex is flagOn.
		graphics.fillRect(0, y+5, width+5, height);
		if (selectedIndex == flagOn) {
			graphics.fillTriangle(width+5, y+5, width+cutOffset+3, y + height+4, width + 5, y + height+4);
		} else {
			graphics.fillTriangle(width+5, y+5, width+cutOffset+3, y + height+4, width + 4, y + height+4);
		}
		// Fill the main menu frame
		if (lastActive) {
			graphics.setColor(0x004499);
		} else {
			graphics.setColor(0, 70, 142);
		}
		graphics.fillRect(0, y, width, height);
		// Front cut-off triangle
		if (selectedIndex == flagOn) {
			graphics.fillTriangle(width, y, width + cutOffset, y + height, width , y + height);
		} else {
			graphics.fillTriangle(width, y, width + cutOffset-1, y + height-1, width-1, y + height-1);
		}

		// Outline, highlighted in white for the focused menu
		if (lastActive || menuState != menuId) {
			graphics.setColor(0x000000);
		}
		else {
			graphics.setColor(0xFFFFFF);
		}
		graphics.drawLine(0, y, width, y); // top
		graphics.drawLine(0, y + height, width + cutOffset, y + height); // bottom
		graphics.drawLine(width, y, width + cutOffset, y + height); // slanted edge
		// Draw frame outline shadows
		if (lastActive) {
			if(menuId == 1) {
				graphics.setColor(0xDDDDDD);
			}
			else {
				graphics.setColor(0x6B6B6B);
			}
		}
		else {
			graphics.setColor(44, 109, 188);
		}
		graphics.drawLine(0, y+1, width, y+1);
		graphics.drawLine(0, y + height - 1, width + cutOffset-2, y + height-1);
		graphics.drawLine(width, y+1, width + cutOffset-2, y + height-1);
		int itemX = margin;
		// In state 22 the slots start left by the width not yet shown; maxWidth 120 and width 80
		// put the first slot at 2 - 40 = -38.
		if (menuState == 22) {
			itemX -= maxWidth - width;
		}
		int itemY = y + margin + 1;
		for (int i = 0; i < totalItems; i++)
		{
			// itemImage is a horizontal strip of cell-sized frames; the clip plus the shift by
			// i*cellWidth shows frame i in slot i. Empty slots show frame 3 of backgroundImage.
			graphics.setClip(itemX, itemY, cellWidth, cellHeight);
			if (i < itemCount) {
				graphics.drawImage(itemImage, itemX - i * cellWidth, itemY, 0);
			}
			else {
				graphics.drawImage(backgroundImage, itemX - 3 * cellWidth, itemY, 0);
			}
		    if (i != prev && i != next && i < itemCount) {
		    	graphics.drawImage(arrowImage, itemX, itemY, 0);
		    }
		    // animating2 is cleared once the highlight is drawn, so the last slot is highlighted
		    // on only one paint per setting.
		    if (i == totalItems-1 && menuState == menuId && animating2) {
		    	// Highlight the last slot once
		    	drawArrowButton(graphics, itemX, itemY, cellWidth, cellHeight, cellPadding);
		    	animating2 = false;
		    }
			// Slots advance by 28 + 4 - 7 = 25 pixels, so neighbouring 28-pixel cells overlap by
			// 3.
			itemX += cellWidth + margin * 2 - cellPadding;
		}
		// Reset clip rectangle to scene
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
	/**
	 * Draws a white bar with a slanted end on each side: a left triangle over cutOffset pixels, a
	 * middle rectangle and a right triangle over the last cutOffset pixels.
	 */
	private static void drawArrowButton(Graphics graphics, int x, int y, int width, int height, int cutOffset) {
		graphics.setColor(-1);
		graphics.fillTriangle(x, y, x + cutOffset, y, x + cutOffset, y + height);
		graphics.fillRect(x+cutOffset, y, width-(cutOffset*2), height);
		int triangleX = x + width - cutOffset;
		graphics.fillTriangle(triangleX, y, triangleX + cutOffset, y + height, triangleX, y + height);
	}
	// Draws the menu background image centered on screen
	private void drawFrame2(Graphics graphics) {
		// menuFrameImage is loaded only when null, and drawLevelSelect fills the same field from
		// another file, so whichever loads first stays until the field is cleared.
		if(menuFrameImage == null) menuFrameImage = Messages.loadImage(resourcePath + "sf_menu.png");
		graphics.drawImage(menuFrameImage, (screenWidth - menuFrameImage.getWidth()) >> 1, (screenHeight - menuFrameImage.getHeight()) >> 1, 0);
	}
	private byte drawLevelSelect(Graphics graphics) {
	    // enterState nulls animThread, so the thread is created once per entry and not on every
	    // paint.
	    if (animThread == null) {
	        if(menuFrameImage == null) menuFrameImage = Messages.loadImage(resourcePath + "bf" + bonusKind + ".png");
	        animThread = new AnimatingThread(this, (byte) 0, bonusKind, bonusMode, levelMode, (byte) 2);
	        animThread.start();
	        gameState = 2;
	}
	if(menuFrameImage == null) menuFrameImage = Messages.loadImage(resourcePath + "bf" + bonusKind + ".png");
	// Fill background
	graphics.setColor(90);
	graphics.fillRect(0, 0, screenWidth, screenHeight);
	graphics.drawImage(menuFrameImage, (screenWidth - menuFrameImage.getWidth()) / 2,
                   (screenHeight -  menuFrameImage.getHeight()) / 2, 0);
    // Draw the level title
    int y;
    y = margin;
    String levelText = Messages.text(129) + " " + (bonusKind+1);
    bigFont.drawString(graphics, levelText, (screenWidth - bigFont.stringWidth(levelText)) >> 1, y);
    // Draw the level image for the text
    y += bigFont.lineHeight;
    graphics.drawRegion(footerImage, bonusKind * cellWidth, 0, cellWidth, cellHeight, 0,
    		 (screenWidth - (cellWidth + font2.stringWidth(Messages.text(characterImageIds[bonusKind])) + 2)) >> 1, y, 0);
    // Draw the level text next to the image
    font2.drawString(graphics, Messages.text(characterImageIds[bonusKind]), ((screenWidth - (cellWidth + font2.stringWidth(Messages.text(characterImageIds[bonusKind])) + 2)) >> 1) + cellWidth + 2, y);
    // Level description with moves, size and time
    y += cellHeight + 5;
    // The description is built once and cached in the static dialog until the exit path disposes
    // of it. Each text's "#" is replaced with the level's value.
    if(dialog == null) {
	    String movesText = Messages.text(130);
	    String descriptionText = movesText.substring(0, movesText.indexOf("#")) + mapThresholds[bonusKind][bonusMode]
	            + movesText.substring(movesText.indexOf("#") + 1);
	    descriptionText = descriptionText + " " + Messages.text(131).substring(0, Messages.text(131).indexOf("#"))
	            + mapSizes[bonusKind][0] + "x" + mapSizes[bonusKind][1]
	            + Messages.text(131).substring(Messages.text(131).indexOf("#") + 1);
	    // Time limit shown as minutes:seconds
	    descriptionText = descriptionText + " " + Messages.text(132).substring(0, Messages.text(132).indexOf("#"))
	            + mapThresholds[bonusKind][bonusMode] * 20 / 60 + ":"
	            + padWithZeros("" + mapThresholds[bonusKind][bonusMode] * 20 % 60, 2)
	            + Messages.text(132).substring(Messages.text(132).indexOf("#") + 1);
	    descriptionText = descriptionText + " " + Messages.text(133) + " " + Messages.text(134);
	    dialog = new ScrollableText(descriptionText, 0, y, screenWidth, screenHeight, 15, 10, 10, 1024, font2);
    }
    dialog.paint(graphics);
    y += dialog.currentHeight;
    // Show isometric view
    graphics.drawImage(isoImages[bonusKind], screenWidth - isoImages[bonusKind].getWidth() - 15, y + (isoImages[4].getHeight() - isoImages[bonusKind].getHeight()), 0); 
    // Show the preview slice for the difficulty
    int icongridX = 0;
    int iconWidth = 24;
    // Difficulty picks a slice of the preview strip: 0 takes x 0 width 24, 1 takes x 24 width 19,
    // and 2 takes x 43 width 56.
    if (difficulty >= 1) {
        icongridX += iconWidth;
        iconWidth = iconWidth - 5;
    }
    if (difficulty == 2) {
        icongridX += iconWidth;
        iconWidth = iconWidth + 37;
    }
    graphics.drawRegion(backgroundImage2, icongridX, 0, iconWidth, backgroundImage2.getHeight(), 0, 15, y, 0);
    long nowScreenbuffer;
    // Input is taken only 3000 ms after lastTickTime and after the animation thread has finished;
    // before that a cursor is drawn.
    if ((nowScreenbuffer = System.currentTimeMillis()) - lastTickTime >= 3000
            && animThread != null && animThread.finished) {
        if (animating == flagOn) {
            font2.drawString(graphics, Messages.text(29),
                    (screenWidth - font2.stringWidth(Messages.text(29))) >> 1,
                    screenHeight - font2.lineHeight - 2);
        }
        // needsSave makes the exit run in two steps: the key starts the fade, and a later paint,
        // once the fade is over, does the cleanup.
        if (needsSave == flagOff && keyState == 256) {
        	if(dialog != null) dialog.dispose();
        	dialog = null;
            needsSave = flagOn;
            startFadeReset();
            startFade();
        }
        if (!isFadingOut() && needsSave == flagOn) {
            needsSave = flagOff;
            //Clean loaded data
            backgroundImage2 = null;
            menuFrameImage = null;
            if (isoImages != null) {
            	for(int i=0;i<isoImages.length;i++) {
            		isoImages[i] = null;
            	}
            }
            isoImages = null;
            footerImage = null;
            // gameState 0 leaves the level-select screen; the images nulled above are reloaded by
            // the next enterState.
            gameState = 0;
            JAmain.Systemgc();
            //Play audio again
            if(soundManager != null && GameMenu.soundOn == 1) {
            	soundManager.playTrack(bonusKind);
            }
        }
    }
    else {
        drawCursor(graphics, screenHeight - font2.lineHeight - 2);
    }
    // The method always returns 0.
    return 0;
	}
}
