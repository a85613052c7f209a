/*
 * Runs the shop screen and the sliding inventory bar on a 208×208 GameCanvas. enterShop frees
 * level resources and starts a fade; paintShop lazily loads its images, then draws four priced
 * item icons, the item popup, the per-item counts, a coin balance that rolls toward its target,
 * and the soft-key labels. handleInput turns keyState into buying, undoing, moving the selection
 * or leaving. When flagsOn equals flagOn, only keys queued in digits are accepted, and any other
 * key shows the text of row messageId. leaveShop frees the shop images, may save an unlock count
 * to the record store, and starts a level.
 */
package SoldaLin;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import unnamed.BitmapFont;
import unnamed.Dialog;
import unnamed.MainMenu;
import unnamed.RecordStoreUtil;
import unnamed.Sound;

public final class MineCanvas extends GameCanvas implements Runnable {
	
	/**
	 * Every fill, tiling loop and centring formula in this class is measured against this fixed
	 * 208×208 size.
	 */
	private static int 					screenWidth  = 208;
	private static int 					screenHeight = 208;
    
    /**
     * Set to flagOn, together with progress at 30, 80 or 100, before each lazy image load in
     * paintShop; both are reset to 0 once all shop images exist.
     */
    private  byte 	phase  	= 0;
    
    public   static Sound 	soundPlayer = null;
    public   static 	final  Random random = new Random();
	
	private static byte 				flagOn  		= 1;  

	private byte direction  		= -1;
	private static byte focusIndex   	= 0;

	private static Graphics graphics		= null;
	private static long 	frameTime;
	private static boolean  running    	= true;
	private static boolean  paused   	= false;
	
	private static byte dialogState  	= 0;
	private static int 	frameCounter;

	public   static boolean 	debugMode   	= false;
	
    public  static  byte       difficulty; 
	/**
	 * Encodes 0 idle, 1 fading out, 2 fading in, 3 out then in, and 4 in then out; paintFade
	 * advances it one step per call.
	 */
	private  byte 			fadeState 		= 0;
	
	/**
	 * Holds int[] entries that sortItems orders by their element at index 2.
	 */
	private Vector 			cellQueue     =  new Vector();  
	
	private  byte 			progress    	= 0;
	private  static int 	dialogCounter;
	private  static int 	keysPressed;
	private  static int 	lastKeyCode;
    private static  int 	keyState;  
	private int delay = 500;
	
	private  static String 	resourcePath;
	
    
	public static   BitmapFont font;
	public  static   BitmapFont cursorSprite2;	
	public  static   BitmapFont settings;	

	private  static Font font2;
	
	private int 			centerX 		= lastHeight/2;
	public  byte blinkState = 0;
	
	private int 				animOffset 		= 0;
	private byte barSlide 		= 0;
	
	
	private byte actionDir 		= 0;
	private byte lastSlot;
	private Vector[] itemLists;
	private Vector digits;
	private byte menuState2;
	/**
	 * Row id whose text becomes pendingMessage when a key is rejected; -1 turns that message off.
	 */
	private  int messageId = -1;


	private byte 			dialogMode 		= 0;
	

	/**
	 * The quit branch of the back-to-menu dialog clears the entry at index screenState.
	 */
	public  byte[] optionFlags = {
	     1, 1, 0, 0
	};
    
    /**
     * Equal to flagOn means the restricted mode driven by digits and messageId; 0 means the shop
     * takes any key.
     */
    private byte flagsOn  = 0;
	private byte blockedA  = 0;
	private byte blockedB  = 0;
    private byte actionIndex;    
	private static Image 	background;
	
	private static Image 	backgroundImage;	
	private static final int[] itemCosts;
    private static final int[] itemNameKeys;
    private static final int[] itemIds;
     
    private static byte gameState;
	
	private static  String message;
	private static byte frameCount;
	private static final int[][] cursorFrameSequences; 
	private static Sprite cursorSprite;
	private  static Dialog dialog;
	private  static String pendingMessage;
	private  static  byte gameOver; 
	
	 private static  byte actionFlag;    

	private byte screenState = -1;
 	private long lastAnimTime = 0; 
 	
	private Image 			backImage2 		= null;
	private static  byte hintsUsed;
	private static byte bonusCount;
	/**
	 * Count of each of the four items: a purchase increments one, an undo decrements one, and
	 * enterShop copies them into playerCols.
	 */
	private  byte[] counters;
	private  byte[] playerCols;
	/**
	 * Stack of Byte item indices, newest last, popped by the GAME_A undo; it is created lazily on
	 * the first purchase.
	 */
	private Vector purchaseHistory;
	/**
	 * Coin balance: purchases subtract itemCosts and undo refunds them, while enterShop copies it
	 * into bestB.
	 */
	private int bestA;
	private int bestB;
	private byte shopLeaveCount;

	public byte difficulty3;
	public byte[] playerStats;


	private boolean busy2;
	private Image background2;
	private Image clockDigits;
	/**
	 * The number actually painted, which moves toward bestA by 5 each frame.
	 */
	private int displayedCoins;
	private byte selectedItem;
	private Dialog activePopup;
	private byte shopOpen;
	private Image shopBackground;
	private Sprite coinSprite; 
	private byte nextState;
	private int[] idleFrames;
	private int[] spinFrames;
	private Image headerImage;
	private Image footerImage;
	private byte barHide;
	/**
	 * Horizontal position of the inventory bar: -headerImage width means fully hidden, 0 means
	 * fully shown.
	 */
	private int barOffset;

	/** Checks whether any bit in mask is set in flags. */
	public static final boolean isFlagSet(byte flags, int mask) {
		if ((flags & mask) != 0) { // a set bit means flag is true
			return true;
		}
		return false;
	}

	/** Extracts the lower 4 bits of a byte value. */
	public static final int lowNibble(byte value) {
		return value & 0x0F;
	}

	/** Returns value with its lower nibble replaced by nibble. */
	private static byte withLowNibble(byte value, int nibble) {
		return (byte) ((value & 0xF0) | nibble);
	}

	public final boolean
	isFading() {
		return (fadeState != 0);
	}

	public final boolean
	isFadingOut() {
		return (fadeState == 1);
	}

	public final boolean
	isFadingIn() {
		return (fadeState == 2);
	}
	
	
	/**
	 * From idle this starts fading out; during a fade-in it becomes 4, so the fade-in finishes
	 * first and the fade-out follows; states 1, 3 and 4 are left unchanged.
	 */
	public final void
	startFadeOut() {
		if (fadeState == 0)
			fadeState = 1;
		else if (fadeState == 2)
			fadeState = 4;
	}

	/**
	 * Mirror of startFadeOut: from idle this starts fading in, and during a fade-out it becomes 3,
	 * so out runs first and then in.
	 */
	public final void
	startFadeIn() {
		if (fadeState == 0)
			fadeState = 2;
		else if (fadeState == 1)
			fadeState = 3;
	}

	/**
	 * Each call blanks the screen and advances one step: 3 goes to 2 and then 0, 4 goes to 1 and
	 * then 0, and 1 or 2 goes straight to 0.
	 */
	private void
	paintFade(Graphics graphics) {

		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		if (fadeState == 1 || fadeState == 3) {
			if (fadeState == 1)
				fadeState = 0;
			else if (fadeState == 3)
				fadeState = 2;
		} else if (fadeState == 2 || fadeState == 4) {
			if (fadeState == 2)
				fadeState = 0;
			else if (fadeState == 4)
				fadeState = 1;
		}
	}
	
	/**
	 * Resets the selection and copies coins and counts, so the rolling counter starts already at
	 * the balance. It releases map sprites, level images and the popup, and runs gc before loading
	 * the shop bar so that memory is freed first.
	 */
	private void
	 enterShop() {
		
			gameState = 3;
			
			
			selectedItem 			= 0;
			bestB = bestA;
			for (int k = 0; k < 4; k++) {
				playerCols[k] = counters[k];
			}
			displayedCoins 			= bestA;

		if (activePopup != null) {
			activePopup.release();
		}

		activePopup = null;
		dialogState 			= 0;
		
		releaseMapSprites();

		releaseLevelImages();
		
		headerImage    = null;

		nextState 		= flagOn;
		backImage2   = null;

		JAmain.Systemgc();
		shopOpen 		= 1;

		footerImage = RecordStoreUtil.loadImage(resourcePath + "shopbar.png");
		startFadeOut();
	}
	 
	 private void
	 paintShop(Graphics graphics) {
		 
			// Each missing image is loaded only once; flushGraphics pushes the current buffer
			// before each blocking load, after progress has been set to 30, 80 or 100.
			if (shopBackground == null) {
				phase   	= flagOn;
		        progress    = (byte) 30;
		        flushGraphics();
		    	shopBackground = RecordStoreUtil.loadImage(resourcePath + "shopbg.png");
			}

		if (background == null) 
		{				
				try 
				{
					if(settings == null)	
						settings = font = new BitmapFont(1);
					
				} catch (IOException e) {	}

			 progress    = (byte) 80;
		     phase   	 = flagOn;
		     flushGraphics();

			background = RecordStoreUtil.loadImage(resourcePath + "bonus_icons_shop.png");
		}

		
		if (backgroundImage == null) {
			
			progress    = (byte) 100; 
		    phase   	= flagOn;
		    flushGraphics();
		    backgroundImage = RecordStoreUtil.loadImage(resourcePath + "bonus_ico.png");
		}

		phase   	= 0;
		progress    = 0;
		
			graphics.drawImage(shopBackground, 0, 0, 0);
			graphics.setColor(0x4499);
			graphics.fillRect(0, shopBackground.getHeight(), screenWidth,
					screenHeight - shopBackground.getHeight());
			graphics.setColor(0xffffff);

				// The popup is rebuilt here because the selection and dialog handlers release it
				// and set it to null.
				if (activePopup == null
						
						&& shopOpen == 1
						&& selectedItem < itemIds.length) {
					activePopup = new Dialog(
						RecordStoreUtil.getRowName(itemIds[selectedItem]),
						0,
						shopBackground.getHeight(),
						screenWidth,
						screenHeight - shopBackground.getHeight() - 9,
						2,
						2,
						3,
						256,
						settings);
				}
			
			 int x 		= 12;
			 int y 	= 0;

			graphics.setColor(0xffffff);
			

			// The icon strip holds the four item icons side by side, so icon idx is the region
			// that starts at cellWidth*idx.
			int cellWidth = background.getWidth()/4;

			for (int idx = 0; idx < itemCosts.length; idx++) {
				if (shopOpen == 1
						&& selectedItem == idx
						&& blinkState == flagOn) {
					graphics.fillRoundRect(
						x,
						77 + cursorSprite2.getHeight(),
						cellWidth,
						background.getHeight(),
						8,
						8);
				}

				graphics.drawRegion(background, cellWidth*idx, 0, cellWidth, background.getHeight(), 0,
						x,
						77 + cursorSprite2.getHeight(),
						0);

				// Centres the price over the cell; with cellWidth 40 and a text width of 15 it
				// lands at x + (39-15)/2 = x+12.
				int textX = x + ((cellWidth-1) - cursorSprite2.textWidth("" + itemCosts[idx])) / 2;
				String label = "" + itemCosts[idx] + "";

					cursorSprite2.drawText(
					graphics,
					label,
					textX,
					77);

				
				
				// A fixed 53-pixel step puts the items at x = 12, 65, 118 and 171.
				x+=53;
			}

			if (activePopup != null) {
				activePopup.paintDialog(graphics);

				// Subtraction binds tighter than >>, so the name sits at (screenWidth - width) >>
				// 1; a width of 60 gives 74.
				if (dialogMode == 0) {				
					if (settings != null)

						settings.drawText(graphics, 
								RecordStoreUtil.getRowName(itemNameKeys[selectedItem]),
								screenWidth - settings.textWidth(RecordStoreUtil.getRowName(itemNameKeys[selectedItem])) >> 1, 114);
					else
						cursorSprite2.drawText(
								graphics,
								RecordStoreUtil.getRowName(itemNameKeys[selectedItem]),
								screenWidth - cursorSprite2.textWidth(RecordStoreUtil.getRowName(itemNameKeys[selectedItem])) >> 1, 114);
				}
			}


			if (footerImage == null) 
				footerImage = RecordStoreUtil.loadImage(resourcePath + "shopbar.png");

           //paints the background of player stats
			for (int bx = 10; bx < screenWidth-10 && footerImage != null; bx += footerImage.getWidth()) 
			{
				graphics.drawImage(footerImage, bx, screenHeight-footerImage.getHeight(), 0);
			}

		
			int iconWidth = 0;
			
			// In bonus_ico.png each icon is centred in a 17-pixel cell, so its source x is item*17
			// + (17-w)>>1; for item 2 that is 34 + 1 = 35.
			int[] iconsWidth = {12, 17, 14, 13};
		// Total width of the icons and their numbers plus a margin, used to centre the row
		// horizontally.
		for (int ii = 0; ii < 4; ii++) {
				iconWidth += iconsWidth[ii]+ cursorSprite2.textWidth("" + counters[ii]);
			}
			iconWidth+=10;

			int sx = screenWidth - iconWidth >> 1;
			int sy    = screenHeight - 12;
			
			 for (int item = 0; item < counters.length; item++) {
				 graphics.drawRegion(backgroundImage, (item * iconsWidth[1]) + (iconsWidth[1] - iconsWidth[item] >> 1), 0,
		    				iconsWidth[item], backgroundImage.getHeight(), 0, sx, sy, 0);
		    		
		    		cursorSprite2.drawText(graphics, "" + counters[item]+"", sx + iconsWidth[item]+1, sy-1);
		    		
		    		// Moves past the icon, a 3-pixel gap and the number, so wider counts push the
		    		// later icons to the right.
		    		sx +=iconsWidth[item] + 3 +cursorSprite2.textWidth(""+counters[item]);
		 }
			
			// Built once with 13×13 frames and a centred reference pixel, and placed in the
			// top-right corner; it animates on every paint.
			if (coinSprite == null) {
				coinSprite = new Sprite(
					RecordStoreUtil.loadImage(resourcePath + "coin.png"),
					13,
					13);
				coinSprite.setFrameSequence(idleFrames);
				coinSprite.defineReferencePixel(6, 6);
				coinSprite.setPosition(
					screenWidth - 2 - coinSprite.getWidth(),
					5);
			}

			coinSprite.paint(graphics);
			coinSprite.nextFrame();

			if (settings == null){
				try {
				settings = new BitmapFont(1);
				} catch (IOException e) {
					
				}
				}
            
			settings.drawText(
				graphics,
				"" + displayedCoins+ "",
				screenWidth - coinSprite.getWidth()
						- settings.textWidth("" + displayedCoins)
						- 5,
				3);
			// Rolls the painted number toward bestA by 5 and snaps on overshoot, then restores the
			// idle frames; for example 100 toward 88 goes 95, 90, then 88.
			if (displayedCoins > bestA) {
				if ((displayedCoins -= 5) <= bestA) {
					displayedCoins = bestA;
					coinSprite.setFrameSequence(idleFrames);
				}
			} else if (displayedCoins < bestA) {
				if ((displayedCoins += 5) >= bestA) {
					displayedCoins = bestA;
					coinSprite.setFrameSequence(idleFrames);
				}
			}

			if (dialog != null) {
				// When paintDialog returns false, the pending key goes to the dialog and then all
				// input state is cleared.
				if (!dialog.paintDialog(graphics)) {
					dialog.handleKey(keyState);
					keyState = 0;
					resetInput();
					dialogCounter = 0;
				}
			}
			// Restricted mode shows rows 179/71, or 33/34 while the back-to-menu popup is open;
			// free mode shows 82/179.
			if (flagsOn == flagOn) {
				if (dialog == null) {
					if (dialogMode == 0) {
						MainMenu.drawLeftLabel(graphics, RecordStoreUtil.getRowName(179));
						MainMenu.drawRightLabel(graphics, RecordStoreUtil.getRowName(71));
					} else {
						MainMenu.drawLeftLabel(graphics, RecordStoreUtil.getRowName(33));
						MainMenu.drawRightLabel(graphics, RecordStoreUtil.getRowName(34));
					}
				} else {
					// blank labels as wide as the usual ones while a dialog is shown
					String pad;

					// Builds space strings as wide as the usual labels, so the blank labels cover
					// the same area while a dialog is shown.
					for (pad = ""; cursorSprite2.textWidth(pad) < cursorSprite2.textWidth(RecordStoreUtil.getRowName(179)); pad += " ");
					MainMenu.drawLeftLabel(graphics, pad);

					for (pad = ""; cursorSprite2.textWidth(pad) < cursorSprite2.textWidth(RecordStoreUtil.getRowName(71)); pad += " ");
					MainMenu.drawRightLabel(graphics, pad);
				}
			} else {
				MainMenu.drawLeftLabel(graphics, RecordStoreUtil.getRowName(82));
				MainMenu.drawRightLabel(graphics, RecordStoreUtil.getRowName(179));
			}
		
		
	}

	/**
	 * Acts on keyState at most once per call; every accepted action returns right away, so only
	 * one action happens per call.
	 */
	private void
	handleInput() {

		// In restricted mode a queued message opens a dialog, and while a dialog exists every key
		// is swallowed until it finishes and is released.
		if (flagsOn == flagOn){
			if((pendingMessage!=null))
			{
				showDialog();
			}
			
			if (dialog != null) {
				if (dialog.finished) {
					if(dialog!=null){
						dialog.release();
						dialog = null;
					}
					keyState = 0;
				
					resetInput();
					dialogCounter = 0;
				}
				return;
			}
		}
		// Keys are ignored during any fade.
		if (fadeState == 0) {

			char key = '?';
			// Set true for any mapped key, then kept true only if every key still listed in digits
			// is one of L, R, 0, 1, 2 or X.
			boolean invalidInput = false;
			int slotToRemove = -1;

			if (flagsOn == flagOn) {

				// the back-to-menu dialog is open
				if (dialogMode == flagOn) {
					// B closes the back-to-menu popup and returns to browsing.
					if (keyState == GAME_B_PRESSED) {	// back to shop

						dialogMode = 0;

						if (activePopup != null)
							activePopup.release();

						activePopup = null;
						resetInput();

						return;
					} else if(keyState == GAME_A_PRESSED)	// quit shop
					{	resetInput();

					// A quits the shop: it resets the menu selection to the last slot, clears
					// optionFlags at screenState and sets gameState to 0.
					dialogMode = 0;
					menuState2  = 0;
					lastSlot  = (byte) (itemLists.length - 1);

					optionFlags[screenState] = 0;
					gameState         = 0;

					return;
				}
			} else {
				if (keyState == LEFT_PRESSED) {
					key    = 'L';
					invalidInput = true;
				} else if (keyState == UP_PRESSED) {
					key    = 'U';
					invalidInput = true;
				} else if (keyState == DOWN_PRESSED) {
					key    = 'D';
					invalidInput = true;
				} else if (keyState == RIGHT_PRESSED) {
					key    = 'R';
					invalidInput = true;
				} else if (keyState == FIRE_PRESSED) {
					invalidInput = true;

					// With the shop open, fire becomes the digit of the selected index, for
					// example '2' for the third item.
					if (shopOpen == 0)
						key = 'X';
					else if (shopOpen == 1)
						key = ("" + selectedItem).charAt(0);
				} else if (keyState == GAME_B_PRESSED) {
					// B opens the back-to-menu popup only when no message is queued and no dialog
					// is shown.
					if ((pendingMessage == null) && (dialog == null)) {

						dialogMode = flagOn;
						activePopup = new Dialog(
								RecordStoreUtil.getRowName(181),
								0,
								shopBackground.getHeight(),
								screenWidth,
								screenHeight - shopBackground.getHeight() - 9,
								2,
								2,
								3,
								256,
								settings);
						resetInput();
						return;
					}
				} else if (keyState == GAME_A_PRESSED)
					key = 'X';
				}

			// check and consume input keys
			if (digits != null) {

				// the key stays valid only while every allowed key is one of these
				for (int idx = 0; idx < digits.size(); idx++) {
					char ki = ((Character) digits.elementAt(idx)).charValue();
					// A list that holds, for example, 'O' makes this false, which then blocks
					// moves that were not explicitly listed.
					invalidInput &= ki == 'L' || ki == 'R' || ki == '0' || ki == '1' || ki == '2' || ki == 'X';
				}

				// find and consume valid input key
				for (int idx = 0; idx < digits.size(); idx++) {
					// Only the first matching entry is removed, so a key listed twice must be
					// pressed twice.
					if (((Character) digits.elementAt(idx)).charValue() == key) {
						slotToRemove = idx;
						digits.removeElementAt(slotToRemove);
						break;
					}
				}

			}

			// The rejection message is shown when a pressed key was not in the list and the list
			// did not allow free moves, or when a digit or X was pressed without being listed.
			boolean checkBlock = (slotToRemove == -1 && !invalidInput && messageId != -1 && dialog == null && key != '?') || (key != '?' && (key == '0' || key == '1' || key == '2' || key == 'X') && slotToRemove == -1 && messageId != -1);

			if (checkBlock) {
				pendingMessage = RecordStoreUtil.getRowName(messageId);
				resetInput();
				return;
			}
			}

			if (keyState == UP_PRESSED) {

				if (activePopup != null) {
					activePopup.handleKey(keyState);
					return;
				}

			} else if (keyState == DOWN_PRESSED) {

				if (activePopup != null) {
					activePopup.handleKey(keyState);
					return;
				}

			} else if (keyState == RIGHT_PRESSED) {

				// Right moves only up to the last priced item; in restricted mode the key must be
				// allowed or consumed.
				if (             shopOpen == 1 && selectedItem < itemCosts.length - 1
						&& ((flagsOn == 0)
								|| (flagsOn == flagOn && (invalidInput || slotToRemove != -1)))) {

					selectedItem++;
					animOffset 	= 0;
					blinkState          = flagOn;

					if (activePopup != null)
						activePopup.release();

					activePopup = null;
					return;
				}

			} else if (keyState == LEFT_PRESSED) {

				if (             selectedItem > 0
						&& ((flagsOn == 0)
								|| (flagsOn == flagOn && (invalidInput || slotToRemove != -1)))) {

					// Changing the selection restarts the highlight blink and drops the popup, so
					// paintShop builds the popup for the new item.
					selectedItem--;
					animOffset 	= 0;
					blinkState          = flagOn;

					if (activePopup != null)
						activePopup.release();

					activePopup = null;
					return;
				}

			} else if (keyState == FIRE_PRESSED) {

				// A purchase needs the shop open and enough coins, and in restricted mode a
				// consumed key; item 2 is capped at 3 owned.
				if (            	shopOpen == 1
						&& itemCosts[selectedItem] <= bestA
						&& ((flagsOn == 0)
								|| (flagsOn == flagOn && slotToRemove != -1))
								&& (selectedItem!=2||(selectedItem==2&&counters[2]<3))) 
								{

									// Charges the cost, spins the coin sprite and records the
									// index, so GAME_A can refund it later.
									bestA -= itemCosts[selectedItem];
									counters[selectedItem]++;			
									blinkState          = flagOn;    
									animOffset 	= -10;
									coinSprite.setFrameSequence(spinFrames);
									
									if (purchaseHistory == null)
										purchaseHistory = new Vector();
									purchaseHistory.addElement(new Byte((byte) selectedItem));
									if (flagsOn == 0 && soundPlayer != null){
										soundPlayer.play(6);
										return;
									}
								}

							} else if (keyState == GAME_B_PRESSED) {

								// B leaves the shop only in free mode; in restricted mode it does
								// nothing here.
								if (flagsOn == 0) {
									
									leaveShop();
									startFadeIn();
									return;
								}

							} else if (keyState == GAME_A_PRESSED) {

								if ((purchaseHistory != null) && purchaseHistory.size() > 0) {
									if (flagsOn == 0) {
										byte lastItem = ((Byte) purchaseHistory.elementAt(purchaseHistory.size() - 1)).byteValue();
										// An entry whose counter is already 0 is not popped, so
										// repeated presses stay on it.
										if (counters[lastItem] != 0) {
											purchaseHistory.removeElementAt(purchaseHistory.size() - 1);
											coinSprite.setFrameSequence(spinFrames);
											counters[lastItem]--;
											bestA += itemCosts[lastItem];
										}
									} else if (flagsOn == flagOn && slotToRemove != -1) {
										gameState = 0;
										shopBackground = null;
										background = null;
										footerImage 	= null;

										// The sprite is pointed at a 1×1 image before it is
										// dropped, so the coin frames are no longer held through
										// it before gc.
										Image image = Image.createImage(1, 1);
										coinSprite.setImage(image, 1, 1);
										coinSprite = null;

										JAmain.Systemgc();

											loadMenuImages();

											loadUnitSprite((byte)0);

										if (cursorSprite == null) {
											Image image1 = RecordStoreUtil.loadImage(resourcePath + "cursore.png");
											// The cursor image is one row of frameCount equal
											// frames, so each frame is its width divided by
											// frameCount.
											cursorSprite = new Sprite(
													image1,
													image1.getWidth() / frameCount,
													image1.getHeight());
											cursorSprite.setFrameSequence(cursorFrameSequences[0]);
											setCursorFrame(0);
										}


										headerImage       = RecordStoreUtil.loadImage(resourcePath + "invbar.png");

										JAmain.Systemgc();
									}
								}
							}
		}
	}

	private void
	paintInventoryBar(Graphics graphics) {

		if (headerImage == null) {
			headerImage = RecordStoreUtil.loadImage(resourcePath + "invbar.png");
			// Starting at minus the bar width keeps the bar fully off-screen until it slides in.
			barOffset	= -headerImage.getWidth();
		}

		if (backgroundImage == null)
			backgroundImage = RecordStoreUtil.loadImage(resourcePath + "bonus_ico.png");

		// slide the bar in or out
		if (barSlide == flagOn
				&& barHide == 0
				&& barOffset < 0) {

			// Moves a third of the remaining distance plus 1, clamped at 0; with a width of 120
			// the bar goes -120, -79, -52, -34, and so on, to 0.
			barOffset += (-barOffset / 3) + 1;

			if (barOffset > 0)
				barOffset = 0;

		} else if (barHide == flagOn
				&& barOffset > -headerImage.getWidth()) {

			// Moves a third of the distance toward -width minus 1; from 0 with a width of 120 it
			// goes -41, then -68; at full hide both slide flags are cleared.
			barOffset += ((-headerImage.getWidth() - barOffset) / 3) - 1;

			if (barOffset < -headerImage.getWidth())
				barOffset = -headerImage.getWidth();

			if (barOffset == -headerImage.getWidth()) {
				barSlide   = 0;
				barHide = 0;
			}
		}
		// In restricted mode a fully shown bar removes 'O' from the allowed keys.
		if (barOffset == 0
				&& flagsOn == flagOn)
			digits.removeElement(new Character('O'));

		graphics.drawImage(headerImage, barOffset, 4, 0);
		int x = barOffset + 2;

		int cellWidth = backgroundImage.getWidth() / 4;
		int cellHeight=backgroundImage.getHeight();


		for (int item = 0; item < 4; item++) {

			if (actionIndex == item && actionDir >= flagOn
					&& blinkState == flagOn) {

				graphics.setColor(0xffffff);

				graphics.fillRoundRect(x,
						4+1,
						cellWidth,
						cellHeight,
						4,
						4);
			}

			graphics.drawRegion(backgroundImage, (cellWidth*item), 0,
					cellWidth, cellHeight, 0,
					x,
					4+1,
					0);
			x+=cellWidth+1;

			cursorSprite2.drawText(graphics, "" + counters[item]+"", x, 4);
			// Each count gets a fixed slot as wide as "00", so the columns do not shift as counts
			// change.
			x+=cursorSprite2.textWidth("00")+2;	            

		}

		// The two-line prompt appears only while an action is active and no message, popup or
		// block is showing.
		if (       actionDir >= flagOn
				&& (message == null)
				&& (dialogMode == 0)
				&& (blockedA == 0)
				&& (blockedB == 0)
				&& !busy2) {

			String label =RecordStoreUtil.getRowName(128);

			// the text holds two lines split by '|'
			if (settings != null) {
				// The pair of lines is centred vertically; with a font height of 10 the lines
				// start at (208-20+1)>>1 = 94 and 105.
				settings.drawText(graphics, label.substring(0,label.indexOf("|")), screenWidth - settings.textWidth(label.substring(0, label.indexOf("|"))) >> 1, screenHeight - 2 * settings.getHeight() + 1 >> 1);
				settings.drawText(graphics, label.substring(label.indexOf("|")+1), screenWidth - settings.textWidth(label.substring((label.indexOf("|")+1))) >> 1, (screenHeight - 2 * settings.getHeight() + 1 >> 1)+settings.getHeight()+1);
			
			} else {
					
				graphics.setFont(font2);

				// The fallback system font alternates black and white with blinkState.
				if (blinkState == flagOn) {
					graphics.setColor(0x000000);
				} else {					
					graphics.setColor(0x0ffffff);
				}


					graphics.drawString(label.substring(0,label.indexOf("|")),
						screenWidth - font2.stringWidth(label.substring(0, label.indexOf("|"))) >> 1,
						screenHeight - 2 * font2.getHeight() + 1 >> 1,
						0);
					graphics.drawString(label.substring(label.indexOf("|")+1),
							screenWidth - font2.stringWidth(label.substring((label.indexOf("|")+1))) >> 1,
							(screenHeight - 2 * font2.getHeight() + 1 >> 1)+font2.getHeight()+1,
							0);
				}
			}
	}

	/**
	 * Drops every shop and menu image reference before gc, and records the time the exit animation
	 * starts.
	 */
	private void
	 leaveShop() {
		actionFlag    = flagOn;
		lastAnimTime = System.currentTimeMillis();

		purchaseHistory 	= null;
		backImage2  = null;
		MainMenu.splashImage 			= null;
		headerImage 		= null;
		background2         = null;
		clockDigits 		= null;
		backgroundImage 	= null;
		shopBackground = null;
		coinSprite 		= null;
		background 			= null;
		
		JAmain.Systemgc();

		// Only a normal exit counts: up to 5 times it raises bonusCount and rewrites the
		// "MS_Unlocked" store; after a game over the flag is just cleared.
		if (gameOver == 0) {
			shopLeaveCount++;

			if (bonusCount < 5) {
				bonusCount++;
				RecordStoreUtil.openStore("MS_Unlocked");

				// Saved as one comma-separated line: hintsUsed, bonusCount, difficulty3 and the
				// three playerStats values.
				RecordStoreUtil.writeString("" + hintsUsed +
						"," + bonusCount + 
						"," + difficulty3 +
						"," + playerStats[0] +
						"," + playerStats[1] +
						"," + playerStats[2]
						);			

				RecordStoreUtil.closeStore();
			}

		} else {
			gameOver = 0;
		}

		resetInput();

		initLevel((byte)0, false, (byte)1);
	}

	private void
	sortItems() {
		// An empty queue is skipped before size()-1 is computed.
		if (!cellQueue.isEmpty())
			quickSort(cellQueue, 0, cellQueue.size() - 1);
	}

	// sorts the queued int[] entries by their third element
	private void
	quickSort(Vector elements, int lo, int hi) {

		if (hi <= lo)
			return;

		// The pivot is the last element. m stops at the pivot at the latest, because the pivot is
		// not less than itself, and n never passes lo.
		int     	m = lo - 1,
				n = hi,
				v = hi;

		int     	i;
		
		MineCanvas ac = this;

		while (true) {

			while (((int[])ac.cellQueue.elementAt(++m))[2] < ((int[])ac.cellQueue.elementAt(v))[2]) ;

			while (((int[])ac.cellQueue.elementAt(v))[2] < ((int[])ac.cellQueue.elementAt(--n))[2] && n != lo) ;

			// Crossed scans put the pivot at m, which is its final position and splits the two
			// recursive ranges.
			if (m < n) {
				ac.swapItems(m, n);
			} else {
				ac.swapItems(m, v);
				i = m;
				break;
			}
		}

		// elements is only passed along; all comparisons and swaps act on cellQueue.
		quickSort(elements, lo, i - 1);
		quickSort(elements, i + 1, hi);
	}

	private void
	swapItems(int m, int n) {
		// Swaps the entries at m and n by reference.
		int[] element;

		element = (int[]) cellQueue.elementAt(m);
		cellQueue.setElementAt(cellQueue.elementAt(n), m);
		cellQueue.setElementAt(element, n);
	}
		
}
