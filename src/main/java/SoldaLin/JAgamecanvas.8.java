/*
 * Runs the game screen: a thread loop calls flushGraphics about every 66 ms, and each paint that
 * follows both advances game state and draws it into the static Graphics g, calling paintBase(g3)
 * at the end of each drawing branch. Each frame takes one branch, in priority order: game over,
 * queued tile updates, the page script, fades, animation and loading screens, the menu, game
 * states 2 and 3, dialogs, the normal board and the countdown. Most state lives in fields shared
 * between paint and helper methods, many of them static, so message and input flags are picked up
 * by whichever frame comes next.
 */
package SoldaLin;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AudioSettings;
import unnamed.GameMenu;
import unnamed.Messages;
import unnamed.ScrollableText;
import unnamed.BitmapFont;

public class JAgamecanvas extends GameCanvas implements Runnable {
	/**
	 * Logical play-area size; drawing and dialog sizing use these values, while the real canvas
	 * size only sets offsetX and offsetY.
	 */
	private static int screenWidth = 240;
	private static int screenHeight = 260;
    public static boolean running = true; //Check to see if the game is running
    private static boolean paused4 = false;
    /**
     * When flagOn, the next dialog frame redraws the scene behind the dialog once and then resets
     * this to flagOff.
     */
    private static byte messageState = JAgamecanvas.flagOff;
    private static int offsetX; //Offset for drawing items on the center X axis
    private static int offsetY; //Offset for drawing items on the center Y axis
    public static boolean paused = false;
    public static AudioSettings soundManager = null;
    /**
     * flagOn and flagOff are the byte values most flag fields use in place of booleans.
     */
    public static byte flagOn = 1;
    public static byte flagOff = 0;
    public static JAmain mainMidlet = null;
    private static Graphics g = null;

    public static int cellWidth2 = 40;
    public int cursorIndex3 = -1; //Last known canvas width
    public int hoverIndex = -1;   //Last known canvas height
    public int baseY2 = cellHeight2 - cellHeight3;
    public static boolean paused2 = false;
    private byte loadingFlag = flagOff; //When loading
    private byte cursorIndex = 0;
    public static BitmapFont font2;
    public static BitmapFont smallFont;
    public static BitmapFont bigFont;
    public static Font font;
    public Vector inputQueue;
    private byte fadeState = 0;
    /**
     * tileFlags is indexed by board coordinates and its bits 16, 32, 64 and 128 are tested with
     * hasFlag; tileLayers is indexed [layer][map x][map y], so board cells are shifted by originX
     * and originY.
     */
    public byte[][] tileFlags;
    public byte[][][] tileLayers;
    public int[] tileOffsets;
    public byte activeLayer = 0; //Active layer (tile layer number)
    public byte overlayLayer = 1; //Overlay layer (grid layer number)
    public int mapWidth;
    public int height;
    public int boardWidth;
    public int originX;
    public int boardHeight;
    public int originY;
    public byte actionFlag = flagOff;
    public byte modeFlag = 0;
    public int menuSelection = -1;
    /**
     * One entry per commandCode value; the slot of a finished script is set to flagOff, and all
     * four are stored in the settings record.
     */
    public byte[] slotStates = {1, 1, 0, 0};
    public long lastTickTime = 0L;
    public Image backImage = null;
    public byte actionPressed = flagOff;
    public int[] cursorPos = new int[2]; //Used to set the cursor to a tile
    public byte aimY = flagOff;
    private int countdownSeconds = -1; //When not -1 a countdown is drawn
    public Thread gameThread;
    public int counter;
    public int[][] cellData;
    public byte commandCode2 = -1;
    public static byte defaultMode;
    public static byte settingVolume;
	public static byte inputMode;
	public JAgamecanvas$1 animThread;
	private byte stateFlag = flagOff;
	private byte autoAdvance = flagOn;
	public static byte gameState;
	public byte commandCode = -1;
	public int panelY = 135;

	//Thread stuff
	private static long frameStartTime;
	/**
	 * Minimum frame length in milliseconds used by run, giving about 15 frames per second.
	 */
	private static int frameDelay = 66;
	
	/**
	 * Holds int[4] entries {board x, board y, group, stage}; paint walks them in list order and
	 * handles one group per frame.
	 */
	private Vector itemList = new Vector();
	private static int[][] particles;

	private static String currentLevelName;
	private static String resourcePath;
	private static GameMenu menu;
	/**
	 * Bits in heldMask are removed from actionMask at the end of a frame, but only while no
	 * message is pending.
	 */
	private static int actionMask;
	private static int heldMask;
	private static Image bonusIcon;

	private static int[] lookupTable;
	/**
	 * Key bits taken once per frame by consumeKeyBits; dialogs and the end-of-turn checks read
	 * them.
	 */
	private static int keyState;
	public static byte endFlag;
	private byte muted = flagOff;
	private int coinCount = 0;

    private static byte screenChanged;

	private static long lastPaintTime;
	/**
	 * paint draws only when repaintCount differs from lastPaintCount, so repaints not started by
	 * flushGraphics return at once.
	 */
	public int repaintCount;
	public int lastPaintCount;
    public int[] flagCounts = {0, 0};
    public int cursorX3 = -1;
    public int cursorY2 = -1;
    public byte blinkOn = flagOff;
	public int animFrame2 = 0;
    public int currentTile;
	public int animFrame3 = 0;

    public static int score;

    private byte animating = flagOff;

    /**
     * maxPage selects the current script page in pageLists and spriteLists; pageIndex is 0 while
     * that page must still run and 1 once its commands are queued.
     */
    private byte maxPage;
    private Vector[] pageLists;
    private Vector[] spriteLists;
    private byte pageIndex;
    private byte blockedFlag = flagOff;
    /**
     * 1 ends the turn and 2 starts loading, in each case only after the fade-out is over.
     */
    private static byte needsSave;
    private byte mode = 4;
    public int animFrame = 0;
    private byte startMode = 0;
    public byte blockedFlag2 = flagOff;
	private int[] bonusVelocity = {0, 0};
	public byte gameOver = flagOff;
	private static ScrollableText dialog;
    private static String pendingMessage; //A message to be shown on the next draw

    /**
     * Only stores the text and clears input; a later paint builds the dialog, so no drawing
     * happens here.
     */
    public static void showMessage(String message)
    {
        pendingMessage = message; //Save and reset input
        clearInputFlags();
    }

    private static void showPendingMessage()
    {
        if (pendingMessage != null)
        {
            // The box has four text rows plus 3 px per row and sits 23 px from the top; with a
            // width of 240 it is 215 px wide at x = (240 - 215) / 2 = 12.
            int dialogHeight, dialogWidth, dialogX, dialogY = 23;
            dialogWidth = screenWidth-25;
            dialogHeight = 4 * ((font2 != null) ? font2.height : font.getHeight()) + (3*4);
            dialogX = (screenWidth - dialogWidth) / 2;

            clearInputFlags();
            dialog = new ScrollableText(pendingMessage,dialogX,dialogY,dialogWidth,dialogHeight,2,2,2,0x1200,font2);
            // Clearing the text stops the same message from becoming a second dialog.
            pendingMessage = null;
            messageState = JAgamecanvas.flagOn; //Redraw the scene behind the new dialog
        }
    }

    public void paint(Graphics g3) {

		//Reset notifications when the last paint is long ago
		if (System.currentTimeMillis() - lastPaintTime > 2000)
		{
			hideNotify();
			showNotify();			
		}
		lastPaintTime = System.currentTimeMillis();
		// flushGraphics raises repaintCount only after serviceRepaints returns, so the very first
		// paint finds both counts at 0 and draws nothing.
		if (repaintCount == lastPaintCount) return;
		lastPaintCount = repaintCount;

		if(cursorIndex3 != getWidth() || hoverIndex != getHeight() || screenChanged == flagOn)
		{
			screenChanged = flagOff;
			cursorIndex3 = getWidth();
			hoverIndex = getHeight();

			//For drawing on the center of the screen
			offsetX = (cursorIndex3 - screenWidth) / 2;
			// Wider canvases center horizontally; a taller canvas centers vertically (height 320
			// gives 30), while a shorter one shifts up by the full difference (height 240 gives
			// -20).
			offsetY = (hoverIndex < screenHeight) ? (hoverIndex - screenHeight) : (hoverIndex - screenHeight) /2;
		}

		// dialog is painted with no null check here, so it must already be set whenever gameOver
		// is flagOn.
		if(gameOver == flagOn)
		{
			g.setColor(0x4499);
			g.fillRect(0, 0, screenWidth, screenHeight);
			dialog.paint(g);
			paintBase(g3);
			return;
		}

        animFrame2++;
        // blinkOn toggles every 5 frames, about every 330 ms at the normal frame length.
        if (animFrame2 == 5) {
            animFrame2 = 0;
            blinkOn = (blinkOn == flagOn) ? flagOff : flagOn;
        }
        
        if(!paused4)
        {
            //On tile crush
            if(cursorX3 != -1 && cursorY2 != -1)
            {
                revealTile(cursorX3, cursorY2);
                // Reset to -1 so the reveal runs only once per request.
                cursorX3 = -1; cursorY2 = -1;
            }
            
            //Process queued tile updates, one step group per frame
            if(itemList.size() != 0)
            {
                // j is the group being handled and i is 1 when the first entry is at stage 0,
                // which allows one step forward into the next group.
                int j = ((int[]) itemList.elementAt(0))[2], i = (((int[]) itemList.elementAt(0))[3] == 0) ? 1 : 0;
                for (int k = 0 ; itemList.size() != 0 && k < itemList.size(); )
                {
                    int[] x;
                    // Example: [{g0, stage 0}, {g1, stage 1}] gives j = 0 and i = 1; the first
                    // entry is removed, then the g1 entry moves j to 1 and runs its stage-1 step
                    // in the same frame.
                    if (((x = (int[]) itemList.elementAt(k))[2] > j) && i != 0)
                    {
                        i = 0;
                        j = x[2];
                    } 
                    else if (((x[2] > j) && i == 0) || (itemList.size() == 0))
                        break;

                    int x2 = x[0], y = x[1];
                    // Stage 0 is the last step: it writes the final active tile and drops the
                    // entry.
                    if (x[3] == 0)
                    {
                        tileLayers[activeLayer][x2 + originX][y + originY] = (byte) (8 + tileOffsets[currentTile]);

                        // k is not advanced because the removal shifts the next entry into slot k.
                        itemList.removeElementAt(k);
											if(itemList.size() == 0)
												stateFlag = flagOff;
                        continue;
                    } 
                    else if (x[3] == 1)
                    {
                        // Stage 1 clears bit 32, which lowers flagCounts[0], or bit 64, which
                        // lowers flagCounts[1] only when commandCode is 2 or 3.
                        if (hasFlag(tileFlags[x2][y], 32))
                        {
                            tileFlags[x2][y] &= ~32;
                            flagCounts[0]--;
                        } 
                        else if (hasFlag(tileFlags[x2][y], 64))
                        {
                            tileFlags[x2][y] &= ~64;
                            if(commandCode == 2 || commandCode == 3)
                                flagCounts[1]--;
                        }

                        tileLayers[overlayLayer][x2 + originX][y + originY] = (byte) -1;

                        tileLayers[activeLayer][x2 + originX][y + originY] = (byte) (17 + tileOffsets[currentTile]);

                        int k2 = mapKeyCode(tileFlags[x2][y]);

                        // A positive mapKeyCode value k2 selects overlay tile k2 - 1 plus the tile
                        // offset; zero or below stores -2.
                        tileLayers[overlayLayer][x2 + originX][y + originY] = (k2 > 0) ? ((byte) (k2 - 1 + tileOffsets[currentTile])) : (byte) -2;

                        // The entry stays in the list at stage 0, so a later frame finishes it.
                        x[3] = 0;
                        itemList.setElementAt(x, k);
                        k++;
                    }
                }
            }
            
            //Run the frame script
            if(loadingFlag == flagOff && modeFlag == flagOn && dialog == null && animating == flagOff && mode == 4 && itemList.size() == 0 && blockedFlag == flagOff)
            {
                // The current page has run and all of its queued input has been used up.
                if((pageIndex == 1) && (inputQueue == null || inputQueue.size() == 0))
                {

										// A value of -2 or lower ends the script: pages are
										// released, the slot is marked done and settings are saved
										// before the specific action below.
										if(menuSelection <= -2)
										{
												backImage = null;

												int k;

												//Release pages (heap space is limited)
												for(k = 0; k < pageLists.length; k++)
												{
													spriteLists[k] = null;
													pageLists[k] = null;
												}

												spriteLists = null;
												pageLists = null;
												inputQueue = null;
												slotStates[commandCode] = flagOff;
						
												//Write new settings
												Messages.openStore("MS_Settings");
												// Values are joined as decimal text with no
												// separators, in this order: defaultMode,
												// settingVolume, language, four slot states,
												// inputMode.
												Messages.writeRecord("" + defaultMode + "" + settingVolume
								+ "" + menu.language + "" + slotStates[0]
								+ "" + slotStates[1] + "" + slotStates[2] + "" + slotStates[3] + "" + inputMode);
												Messages.closeStore();
												System.gc();
										}

                    // -2 only turns the script off, then falls through to the reset and maxPage++.
                    if(menuSelection == -2)
                    {
                        modeFlag = flagOff;
                    }
										else if(menuSelection == -3)
										{
												modeFlag = flagOff;
                        startFadeReset();
                        setBonusMode(commandCode, false, (byte) 0, startMode);
                        return;
										}
										else if(menuSelection == -4)
										{
												startFadeReset();
												clearImages();
												if(bonusIcon != null)
													bonusIcon = null;
												finishTurn();
												releaseImages();
												return;
										}

										// Any other value moves on to the next page and resets
										// score and input.
										clearInputFlags();
										score = 0;
										actionMask = 0;
                    pageIndex = (byte) 0;
                    maxPage++;
                }

                if(pageIndex == 0)
                {
                    // Tokens are read in order: strings longer than one character are message ids,
                    // and letters are commands, some of which take the following one or two tokens
                    // as arguments; unknown single letters are ignored.
                    Vector menuItems = pageLists[maxPage];
                    int j;
                    for(j = 0; j < menuItems.size(); j++)
                    {
                        String thisItem = (String) menuItems.elementAt(j);
                        if(thisItem.length() > 1)
                        {
                            pendingMessage = Messages.getString(Integer.parseInt(thisItem));
                            // The dialog is built at once, within the same frame.
                            showPendingMessage();
                        }
                        else if(thisItem.equals("I"))
                        {
                            j++;
                            backImage = Messages.loadImage(resourcePath + (String) menuItems.elementAt(j) + ".png");
                        }
                        else if(thisItem.equals("G"))
						{
                            j++;
                            coinCount = Integer.parseInt((String) menuItems.elementAt(j));
                        }
                        else if(thisItem.equals("L"))
                        {
                            j++;
                            // L and P read x and then y from the next two tokens and add the
                            // origin, turning board coordinates into map coordinates.
                            markTile((Integer.parseInt((String) menuItems.elementAt(j)) + originX), (Integer.parseInt((String) menuItems.elementAt(++j)) + originY));
						}
                        else if(thisItem.equals("P"))
                        {
                            j++;
                            cursorPos[0] = Integer.parseInt((String) menuItems.elementAt(j)) + originX;
                            cursorPos[1] = Integer.parseInt((String) menuItems.elementAt(++j)) + originY;
                            updateView(cursorPos[0], cursorPos[1]);
                        }
                        else if(thisItem.equals("S"))
                        {
                            resetShop();
                        }
                        else if(thisItem.equals("C")) //Position cursor on center
                        {
                            // Centers on the whole map size rather than on the board.
                            cursorPos[0] = mapWidth/2;
                            cursorPos[1] = height/2;
                            updateView(mapWidth/2, height/2);
						}
						else if(thisItem.equals("F")) //Go to the first tile without bit 16 or 128 that has no bit-16 neighbour
						{
							boolean found = false;
							// The 3x3 neighbourhood includes the tile itself and is kept inside
							// tileFlags; the first qualifying tile in column-major order is
							// chosen.
							for(int x1 = 0; !found && x1 < boardWidth; x1++)
							{
								for(int y1 = 0; !found && y1 < boardHeight; y1++)
								{
									if(!hasFlag(tileFlags[x1][y1], 16) && !hasFlag(tileFlags[x1][y1], 128))
									{
										int neighbourCount = 0;
										for(int x2 = x1 - 1; x2 <= x1 + 1; x2++)
										{
											for(int y2 = y1 - 1; y2 <= y1 + 1; y2++)
											{
												if(x2 >= 0 && x2 < tileFlags.length && y2 >= 0 && y2 < tileFlags[0].length && hasFlag(tileFlags[x2][y2], 16))
														neighbourCount++;
											}
										}

										if(neighbourCount == 0)
										{
											cursorPos[0] = (x1 + originX);
											cursorPos[1] = (y1 + originY);
											updateView(cursorPos[0], cursorPos[1]);
											found = true;
										}
									}
								}
							}
						}
                        else if(thisItem.equals("M")) //Go to the first bit-16 tile that has a bit-128 neighbour
                        {
													boolean found = false;
													// The neighbourhood includes the tile itself, so a
													// tile holding both bits 16 and 128 is chosen
													// immediately.
													for(int x1 = 0; !found && x1 < boardWidth; x1++)
													{
														for(int y1 = 0; !found && y1 < boardHeight; y1++)
														{
															for(int x2 = x1 - 1; !found && x2 <= x1 + 1; x2++)
															{
																for(int y2 = y1 - 1; !found && y2 <= y1 + 1; y2++)
																{
                                    if(x2 >= 0 && x2 < tileFlags.length && y2 >= 0 && y2 < tileFlags[0].length && hasFlag(tileFlags[x1][y1], 16) && hasFlag(tileFlags[x2][y2], 128))
                                    {
                                        cursorPos[0] = x1 + originX;
                                        cursorPos[1] = y1 + originY;
                                        updateView(cursorPos[0], cursorPos[1]);
                                        found = true;
                                    }
                                }
                            }
                        }
                            }
                        }
                    }
					
                    //Load the command ID
                    Vector commands = spriteLists[maxPage];
                    // The first command element becomes menuSelection; for example {"-1", "AB"}
                    // sets -1 and queues 'A' and 'B' as input.
                    menuSelection = Integer.parseInt((String) commands.elementAt(0));

                    //Use inputQueue
                        if(inputQueue == null)
                            inputQueue = new Vector();
                        else
                            inputQueue.removeAllElements();
                        // Values of -2 or lower are end actions, which handle the queue when it
                        // empties, so no input is queued for them.
                        if(menuSelection > -2 && commands.size() > 1)
                        {
                            String someCharacters = (String) commands.elementAt(1);
                            for(int i = 0; i < someCharacters.length(); i++)
                                inputQueue.addElement(new Character(someCharacters.charAt(i)));
                        }

                    pageIndex = (byte) 1;
                }
            }
            
            //Fade
            if(fadeState == 2 || fadeState == 4)
            {
                g.setClip(0, 0, screenWidth, screenHeight);
                drawFade(g);
                paintBase(g3);
                if (pendingMessage != null)
                    showPendingMessage();
                return;
            }
            
            //Animation routine
            if(animThread != null && !animThread.done)
            {
                g.setColor(0); //Black
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
				if (dialog == null)
					drawCursor(g, screenHeight - font2.height - 2);
                paintBase(g3);
                return;
            }
            
            // While loading in state 3 nothing is drawn and paintBase is not called.
            if(loadingFlag == flagOn && gameState != 3)
            {
                g.setColor(0); //Black
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
				drawCursor(g, flagOn);
                paintBase(g3);
                return;
            }
					else if(loadingFlag == flagOn && gameState == 3)
						return;
            
            //Menu state
            if(gameState == 1)
            {
                // The menu is created on first use, after releasing images and clearing the whole
                // canvas.
                if(menu == null) {
				    releaseImages();
					g.setColor(0); //Black
					g.fillRect(0, 0, cursorIndex3, hoverIndex);
					menu = new GameMenu(this, resourcePath, currentLevelName, "int.png", null);
                }
                menu.render(g, screenWidth, screenHeight);
								if(fadeState != 0)
                    drawFade(g);
                score = 0;
                paintBase(g3);
                // The menu gets actionMask because consumeKeyBits has not run yet in this frame.
                menu.handleKey(actionMask);
                return;
            }

            keyState = consumeKeyBits();
            if(gameState == 2)
            {
                drawFrame(g);
                if (fadeState != 0)
					drawFade(g);
                paintBase(g3);
                if(actionFlag == flagOn && fadeState == 0)
                    drawMenuState(g);
                return;
            }

            if(gameState == 3)
            {
                handleInput2();
                drawShop(g);
                if (fadeState == 1)
                    drawFade(g);
                paintBase(g3);
                return;
            }

            // The background is cleared unless a script is running with a dialog open outside
            // state 4.
            if(((modeFlag == flagOff && dialog == null) || (modeFlag == flagOn && (gameState == 4 || dialog == null))))
            {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }

            if(modeFlag == flagOn && pageIndex == 1 && blockedFlag == flagOn)
            {
                g.setClip(offsetX, offsetY, screenWidth, screenHeight);
                renderScene(g);
                drawEffects(g);
				String tempString = Messages.getString(181);
				int temp = screenHeight - font2.height;
                // Message 181 is centered both horizontally and vertically within the play area.
                font2.drawString(g, tempString, ((screenWidth - font2.stringWidth(tempString))) >> 1, temp >> 1);
				drawHud(g);
                paintBase(g3);
                updateMenu();
                return;
            }

            if (pendingMessage != null)
                showPendingMessage();

            if(dialog != null) {
                // The scene behind a new dialog is drawn only once, on the first frame after
                // messageState is set.
                if (messageState == flagOn) {
                    g.setColor(0); //Black
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    renderScene(g);
                    drawHud(g);
                    if (fadeState != 0) {
                        if (cursorIndex == cellData.length - 1) cursorIndex--;
                        drawFade(g);
                    }
                    messageState = flagOff;
                }

                // While paint returns false the dialog stays open and receives the frame's keys.
                if (!dialog.paint(g)) {
                    dialog.handleInput(keyState);
                    paintBase(g3);
                    return;
                }
                // Once the dialog reports it is finished, it is disposed and input is cleared, so
                // the closing key does not carry into the game.
                pendingMessage = null;
                if (dialog != null) dialog.dispose();
                dialog = null;
                clearInputFlags();
                score = 0;
                actionMask = 0;
                return;
            }

            // Input runs through the script handler while a script is active, otherwise through
            // handleInput when autoAdvance is on.
            if((dialog == null && endFlag == flagOff) || blockedFlag == flagOn)
            {
                if(modeFlag == flagOn)
                    updateMenu();
                else if(autoAdvance == flagOn)
                    handleInput();
            }


            if(actionPressed == flagOn || aimY == flagOn)
            {
                if(actionPressed == flagOn)
                {
                    // B ends the turn and A reloads; both first start a fade, and the chosen
                    // action runs once the fade-out is over.
                    if((keyState & GameCanvas.GAME_B_PRESSED) != 0 && !isFading())
                    {
						g.setClip(0, 0, screenWidth, screenHeight);
                        startFadeReset();
                        needsSave = flagOn;
                    }
					else if((keyState & GameCanvas.GAME_A_PRESSED) != 0 && !isFading())
                    {
						g.setClip(0, 0, screenWidth, screenHeight);
                        startFadeReset();
                        needsSave = 2;
                    }
                }
                else
                {
                    if((keyState & GameCanvas.FIRE_PRESSED) != 0 && !isFading())
                    {
						g.setClip(0, 0, screenWidth, screenHeight);
                        startFadeReset();
                        needsSave = flagOn;
                    }
                }
                // This check runs every frame, so the action starts on the first frame after the
                // fade-out ends.
                if(needsSave == flagOn && !isFadingOut())
                {
                    needsSave = flagOff;
                    finishTurn();
                }
				else if(needsSave == 2 && !isFadingOut())
				{
					needsSave = flagOff;
					startLoading(flagOn);
					return;
				}
            }

            // Held bits stay set while a message is pending, so a later frame can still act on
            // them.
            if (pendingMessage == null)
            {
                actionMask &= ~heldMask;
                heldMask = 0;
            }
            if(commandCode == 0 && endFlag == flagOn)
                drawRunScreen(g);
			else
			{
				if(autoAdvance == flagOn)
				{
						g.setClip(offsetX, offsetY, screenWidth, screenHeight); 
            renderScene(g);
            drawEffects(g);
				}
				else
				{
						g.setClip(offsetX, offsetY, screenWidth, screenHeight);
						paintBoard(g);
				}

				drawHud(g);
			}

            // This uses the same box as showPendingMessage, but pendingMessage is kept until the
            // dialog branch clears it on close.
            if (pendingMessage != null && endFlag == flagOff && dialog == null)
            {
                int dialogWidth, dialogX, dialogY = 23;
                dialogWidth = screenWidth-25;
                int rows = 4;
                int dialogHeight = rows * ((font2 != null) ? font2.height : font.getHeight()) + (3 * rows);
                dialogX = (screenWidth - dialogWidth) / 2;
                dialog = new ScrollableText(pendingMessage,dialogX,dialogY, dialogWidth, dialogHeight,2,2,2,4608, font2);
            }

            if(dialog == null)
                drawText(g);

		    //Show countdown and handle it if > -1
			if(fadeState == 1 || fadeState == 3)
			{
				g.setClip(0, 0, screenWidth, screenHeight);
                if(countdownSeconds != -1 && cellData != null)
                    cursorIndex = (byte) (cellData.length - 2);
                drawFade(g);

                if(countdownSeconds != -1)
                {
                    // 4 is a start value: the countdown shows 3 and timing begins now.
                    if(countdownSeconds == 4)
                    {
                        countdownSeconds = 3;
                        lastTickTime = System.currentTimeMillis();
                    }

                    if(countdownSeconds > 0)
                    {
                        long currentTimeMillis = System.currentTimeMillis();
                        BitmapFont tempFont = null;

                        // Within each second nothing is drawn for the first 120 ms, then smallFont
                        // up to 179 ms, font2 up to 239 ms and bigFont after that; for example,
                        // 200 ms after a tick draws with font2.
                        if (currentTimeMillis - lastTickTime >= 1000) //Next second
                        {
                            lastTickTime = currentTimeMillis;
                            countdownSeconds--;
                        }
                        else if (currentTimeMillis - lastTickTime >= 240)
                            tempFont = bigFont;
						else if (currentTimeMillis - lastTickTime >= 180)
							tempFont = font2;
						else if (currentTimeMillis - lastTickTime >= 120)
							tempFont = smallFont;
						
						if (tempFont != null)
						{
                            tempFont.drawString(g, "" + countdownSeconds,(screenWidth - tempFont.stringWidth("" + countdownSeconds)) >> 1, (screenHeight - tempFont.height) >> 1);
                        }
                    }
                    else if(countdownSeconds == 0)
                    {
                        long currentTimeMillis = System.currentTimeMillis();
                        BitmapFont tempFont = bigFont;
						// Message 165 stays for 1500 ms and switches font every 250 ms, with font2
						// in even slots; the count then drops to -1 and the countdown stops.
						if ((currentTimeMillis - lastTickTime) >= 1500)
						{
							countdownSeconds--;
						}
                        else if ((((currentTimeMillis - lastTickTime)  / 250) % 2 ) == 0)
                        {
                            tempFont = font2;
                        }

						tempFont.drawString(g, Messages.getString(165), (screenWidth - tempFont.stringWidth(Messages.getString(165))) >> 1, (screenHeight - tempFont.height) >> 1);
                    }
                }
            }

            // B while fully idle (no fade, script, end screen, block or mute) calls
            // setActive(true).
            if((keyState & GameCanvas.GAME_B_PRESSED) != 0 && fadeState == 0 && modeFlag == flagOff && endFlag == flagOff && blockedFlag2 == flagOff && muted == flagOff)
                                {
                                    this.setActive(true);
                                }

            paintBase(g3);
        }

    }

    /**
     * The field is cleared so repeated calls do nothing.
     */
    public static void releaseAudio()
    {
        if(soundManager != null)
        {
            soundManager.stop();
            soundManager.close();
            soundManager = null;
        }
    }

    public void flushGraphics() {
        // serviceRepaints blocks until paint returns; repaintCount then rises, which lets the next
        // paint draw.
        repaint(0, 0, getWidth(), getHeight());
        serviceRepaints();
        repaintCount++;

    }

    /**
     * Only gameThread drives frames: each pass flushes once, then yields until frameDelay has
     * passed since the frame started.
     */
    public void run() {
        while (running)
        {
            if (!paused4)
            {
                if (Thread.currentThread() == gameThread) {
                    frameStartTime = System.currentTimeMillis();
                    this.flushGraphics();
                    while (System.currentTimeMillis() - frameStartTime < frameDelay) {
                        Thread.yield();
                    }
					
					// The sound is set up on the game thread between frames when paused2 requests
					// it.
					if(paused2)
					{
						initSound();
						paused2 = false;
					}		
                }
            }
        }
        // On exit with paused set, the platform is asked to open the GMG-URL application property
        // before shutdown.
        if(paused)
		{
            try
            {
                //Open the GMG-URL page
				mainMidlet.platformRequest(mainMidlet.getAppProperty("GMG-URL"));
				Thread.yield();
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
		}
		// After the loop the thread reference is cleared, a collection is run and the MIDlet
		// reports itself destroyed.
		gameThread = null;

		JAmain.Systemgc();
		mainMidlet.notifyDestroyed();		
	}
}
