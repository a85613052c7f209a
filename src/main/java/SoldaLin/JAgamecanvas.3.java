/*
 * Runs the play canvas of a mine-grid game: placeMines fills tileFlags with the 0x10 mine bit,
 * updateView works out the view offsets around the screen centre, setActive pauses and resumes
 * play, and finishTurn frees images, records the result and returns to the menu. Much state is
 * static and shared by every instance, notably gameState, endFlag, menu and soundManager.
 * setActive stores gameState in savedState when pausing and restores it when resuming, so the two
 * calls must come in pairs. finishTurn reads modeFlag, commandCode and the end flags before it
 * resets them.
 */
package SoldaLin;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AnimatedSprite;
import unnamed.AudioSettings;
import unnamed.GameMenu;
import unnamed.Messages;

public class JAgamecanvas extends GameCanvas implements Runnable {
	
	private static int screenWidth=240;
	
	public Thread gameThread;
	public static boolean paused=false;

	public static AudioSettings soundManager=null;

	public static final Random random=new Random();

	private static int randomRange = 100;

	/**
	 * These byte flags are static but not final, so changing one changes every comparison made
	 * against it.
	 */
	public static byte trueValue = 1;

	public byte pendingAction = -1;

	public static byte falseValue = 0;

	public static boolean running = true;
	private static boolean paused4=false;

	private static byte messageState = JAgamecanvas.falseValue;

	public static int cellWidth2 = 40;
	public static int cellHeight3 = 20;
	
	private static final int[]LEVEL_IDS = new int[] {
		83,84,85,86,87
	};

	public static byte defaultMode;
	public static byte settingVolume;

	private static int[][] particles;

	private static String title;

	public int centerY = screenHeight / 2;
	public byte playerIndex = 0;

	/**
	 * Indexed by playerIndex, then [0] for the i cell and [1] for the j cell, as updateView
	 * compares them.
	 */
	public int[][] bounds = new int[2][2];
	
	private static int[] data;

	public byte modeFlag = 0;

	public static Image[] images;
	
	public byte actionPressed = JAgamecanvas.falseValue;
	public byte aimY = JAgamecanvas.falseValue;
	public byte loopState = 1;

	public int counter;
	
	public int[] cursorPos=new int[2];

	private static GameMenu menu;

	public static byte gameState;
	private static byte savedState;

	private static AnimatedSprite cursorSprite;

	public byte commandCode = -1;
	
	public static byte careersave;
	public static byte careerlevel;

	/**
	 * Indexed [x][y]; bit 0x10 marks a mine.
	 */
	public byte[][] tileFlags;
	
	public int originX;
	
	public int boardWidth;
	
	public int boardHeight;

	/**
	 * Gives the per-cell mine chance out of randomRange: Math.abs(n % 100) lies in 0..99, so
	 * values 0..4 hit, which is 5 in 100.
	 */
	public int mineThreshold=5;

	public int mineCount=0;

	private byte mode=4;

	private static AnimatedSprite mainSprite;
	private static AnimatedSprite auxSprite;

	public static byte endFlag;

	private byte bonuslevel = 0;
	private byte freegame = JAgamecanvas.trueValue;
	public byte bestRank = JAgamecanvas.falseValue;
	public byte[] rankCodes = {0,0,0};
	private byte rank = 0;
	private long totalTime = 0L;

	// fixed mine positions used when modeFlag is set
	public int[][] fixedMines = {{0, 9}, {1, 8}, {5, 9}, {8, 3}, {0, 3}, {4, 1}, {5, 5}, {7, 3}, {2, 6}, {4, 2}};

	public int activeCount;
	public int camY;
	public int camOffsetX;
	public int camOffsetY;
	
	public int halfWidth = JAgamecanvas.cellWidth2 / 2;
	public int cellStepY = JAgamecanvas.cellHeight3 / 2;

	private static byte debugFlag;
	
	private int dragX=0;
	private int dragY=0;
	private int dragBaseX = 0;
	private int dragBaseY = 0;

	public boolean autoplay;

	private boolean finished;

	public boolean paused3 = false;
	
	public Image backBuffer;
	public Image effectSheet = null;

	private void clearImages() {
		backBuffer = null;
		effectSheet = null;
		// The shared static images are kept while modeFlag is set and are released only in the
		// normal mode.
		if (modeFlag == falseValue) {
			if (images != null) {
				for (int i = 0; i < images.length; i++) {
					images[i] = null;
				}
			}
			images = null;
		}
		// hand the sprites a 1x1 image so they drop their frames
		if (auxSprite != null) {
			Image image = Image.createImage(1, 1);
			auxSprite.setImage(image, 1, 1);
			auxSprite = null;
		}
		if (mainSprite != null) {
			Image image = Image.createImage(1, 1);
			mainSprite.setImage(image, 1, 1);
			mainSprite = null;
		}
		JAmain.Systemgc();
	}

	public final void finishTurn() {

		clearImages();
		releaseResources();

		// When aimY, actionPressed and modeFlag are all clear and mode is not 3, commandCode picks
		// the save: 1 or 3 saves free play and 0 saves career. Otherwise commandCode 1 or 3 only
		// reloads the MS_FreePlay record.
		if (aimY == falseValue)
		{
			if (actionPressed == falseValue && modeFlag == falseValue && mode != 3)
			{
				if (commandCode == 1 || commandCode == 3)
				{
					saveFreePlay();
				} else if (commandCode == 0)
				{
					saveCareer(falseValue);
				}
			} else if (commandCode == 1 || commandCode == 3)
			{
				Messages.loadRecord("MS_FreePlay");
			}
		}

		if (commandCode == 1 && aimY == trueValue && freegame == trueValue)
		{
			menu.show("int.png", null, bonuslevel, rank, tickTimer(3, 0));
		} else if (commandCode == 0 && bonuslevel == 4 && aimY == trueValue)
		{
			// A rank above 0 that is not yet recorded, with careersave below 3, gives code 1 and
			// raises careersave. A first rank-0 finish gives code 0 and sets bestRank. Anything
			// else gives code 2. The menu id is 15 + rank, so rank 2 shows 17.
			if (careersave < 3 && rank > 0 && rankCodes[rank] == 0)
			{
				menu.show("int.png", null, 15 + rank, 1, (int)totalTime);
				careersave++;
			} else if (rank == 0 && rankCodes[rank] == 0)
			{
				menu.show("int.png", null, 15 + rank, 0, (int)totalTime);
				bestRank = trueValue;
			} else {
				menu.show("int.png", null, 15 + rank, 2, (int)totalTime);
			}
			// Marking the rank means a repeat finish falls to code 2. The record is six
			// comma-separated values, for example "1,0,0,0,1,0".
			rankCodes[rank] = 1;
			Messages.openRecord("MS_Unlocked");
			Messages.writeRecord(
				  ""+careersave+","+careerlevel+","+bestRank+
				  ","+rankCodes[0]+","+rankCodes[1]+","+rankCodes[2]);
			Messages.closeRecord();
			Messages.loadRecord("MS_Career");
		} else
		{
			menu.show("int.png", null, -1, -1, 0);
		}
		// The reset comes only after the flags above have chosen the save and the menu result.
		modeFlag = falseValue;
		commandCode = -1;
		endFlag = falseValue;
		aimY = falseValue;
		actionPressed = falseValue;
		gameState = trueValue;
		startFade();

	}

	public static byte toggleFlagA() {
	    // Any value other than trueValue, including an unset 0, becomes trueValue.
	    if (defaultMode == trueValue) {
	        defaultMode = falseValue;
	    } else {
	        defaultMode = trueValue;
	    }
	    return defaultMode;
	}

	public static byte toggleFlagB() {
	    if (settingVolume == trueValue) {
	        settingVolume = falseValue;
	    } else {
	        settingVolume = trueValue;
	    }
	    return settingVolume;
	}


	public final void setActive(boolean active) {
	    // Pauses only if gameState is not already 1, so a second pause cannot overwrite
	    // savedState.
	    if (active && !paused4 && running && gameState != 1) {
	        if (soundManager != null && GameMenu.soundOn == 1) {
	            soundManager.stop();
	        }
	        if (menu != null) {
	            savedState = gameState;
	            if (commandCode != -1 && gameState == 0) {
	                boolean f;
	                // This branch runs only when gameState is 0, so f is true unless modeFlag or
	                // endFlag is set.
	                if (modeFlag == trueValue || endFlag == trueValue || gameState > 0) {
	                    f = false;
	                } else {
	                    f = true;
	                }
	                menu.showPause(f);
	            }
	            gameState = 1;
	        }
	        if (endFlag == falseValue) {
	            tickTimer(2, 0);
	        }
	        startFadeReset();
	        startFade();
	    } else if (!active && gameState == 1) {
	        // A savedState of -1 marks that no state is stored until the next pause.
	        gameState = savedState;
	        savedState = -1;
	        // Music resumes only in live play (state 0, a command set, and no end, win or overlay
	        // flag), with bonuslevel passed to play.
	        if (soundManager != null && GameMenu.soundOn == 1 && endFlag == falseValue && aimY == falseValue &&
	            actionPressed == falseValue && !paused3 && gameState == 0 && commandCode != -1) {
	            soundManager.play(bonuslevel);
	        }
	        if (endFlag == falseValue) {
	            tickTimer(2, 0);
	        }
	        if (!autoplay && finished) {
	            autoplay = true;
	            loopState = 1;
	            tickTimer(0, 0);
	        }
	        messageState = trueValue;
	        startFadeReset();
	        startFade();
	    }
	    // Runs on every call, even when neither branch matched.
	    clearInputFlags();
	}
	
	private void placeMines(int variant, int maxMines) {
	    int placed = 0;

	    for (int x = 0; x < boardWidth; x++) {
	        for (int y = 0; y < boardHeight; y++) {
	            // Clears every cell first, so no earlier mines or marks remain.
	            tileFlags[x][y] = 0;
	        }
	    }

	    if (modeFlag == trueValue) {
	        // The fixed layout reaches x 8 and y 9, so the board must be at least 9 by 10.
	        for (int i = 0; i < this.fixedMines.length; i++) {
	            tileFlags[this.fixedMines[i][0]][this.fixedMines[i][1]] |= 0x10;
	        }
	        return;
	    }

	    // Each pass reseeds from the clock and scans the variant by maxMines region. hasFlag keeps
	    // a cell from being counted twice, so passes repeat until placed reaches mineCount and the
	    // method returns.
	    while (placed <= mineCount) {
	        long seed = System.currentTimeMillis();
	        random.setSeed(seed);
	        for (int x = 0; x < variant; x++) {
	            for (int y = 0; y < maxMines; y++) {
	                if (placed >= mineCount) {
	                    return;
	                }

	                int n = random.nextInt();
	                int mod = Math.abs(n % randomRange); 
	                if (mod < mineThreshold) { 
	                    if (!hasFlag(tileFlags[x][y], 16)) {
	                        tileFlags[x][y] |= 0x10;
	                        placed++;
	                    }
	                }
	            }
	        }
	    }
	}
	

    public final void updateView(int i, int j) {
        // 16.16 fixed-point cell coordinates of the screen centre
        int x4 = (screenWidth << 16) / 2;
        int y4 = (centerY << 16);
        int ox = x4 / cellWidth2;
        int oy = y4 / cellHeight3;

        int gx = Messages.fixedToInt(ox);
        int gy = Messages.fixedToInt(oy);

        // Leaves the view unchanged when activeCount and camY already match the cell that (i, j)
        // maps to.
        if ((activeCount == i - gx - gy) && (camY == j - gy + gx)) {
            return;
        }

        dragX = 0;
        dragY = 0;

        // Isometric layout: each camY step moves the base left by halfWidth, each activeCount step
        // moves it right, and both move it down by cellStepY, which are 20 and 10 pixels with the
        // default cells.
        dragBaseX = originX - (camY * halfWidth) + (activeCount * halfWidth);
        dragBaseY = (camY * cellStepY) + (activeCount * cellStepY);

        // Scales the fractional cell part of ox and oy to pixels. A whole-cell centre such as 3 <<
        // 16 gives 0.
        int sx = ((ox - (gx << 16)) * cellWidth2 + (ox - (gx << 16)) * cursorSprite.width / 2) / 65535;
        int sy = (oy - (gy << 16)) * cellHeight3 / 65535;

        camOffsetX = sx;
        camOffsetY = sy;

        // On screens 240 wide or less, the horizontal offset is forced to half a cell, 20 pixels.
        if (screenWidth <= 240) {
            camOffsetX = cellWidth2 / 2;
        }

        // debugFlag becomes 1 at the player's bounds cell and 2 at the cursor, and is left
        // unchanged anywhere else.
        if ((i == bounds[playerIndex][0]) && (j == bounds[playerIndex][1])) {
            debugFlag = 1;
        } else if ((i == cursorPos[0]) && (j == cursorPos[1])) {
            debugFlag = 2;
        }

    }
}
