/*
 * Draws the in-game HUD, the explosion animation and the run-summary screen on a game canvas, and
 * fills the tile layers from saved level data. drawHud reads the shared counters (flagCounts,
 * markedCount, mineCount, moveState) and the timer and shows them over the bottom bar.
 * drawExplosion is called once per frame and returns true after the last frame, then resets its
 * own counters. drawRunScreen moves through phases driven by elapsed time and key input, and ends
 * by calling restartLevel or startFadeReset and resetShop. loadTiles must run after tileFlags,
 * tileLayers, tileOffsets and the origin fields are set up.
 */
package SoldaLin;

import java.util.Random;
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

public class JAgamecanvas extends GameCanvas implements Runnable
{

	// wymiary ekranu
	private static int screenWidth = 240;
	/**
	 * The screen size is static, so every instance shares it; drawHud uses it to place images and
	 * text, and any width over 240 right-aligns the background.
	 */
	private static int screenHeight = 260;
	
	public Thread gameThread;

	public static AudioSettings soundManager = null;
	public static final Random random = new Random();

	public static byte flagOn = 1;
	public byte selectedIndex = (byte)-1;
	public static byte flagOff = 0;
	public static int cellWidth2 = 40;
	public static int cellHeight3 = 20;
	public int baseY2 = cellHeight2 - cellHeight3;
	public static byte settingVolume;
	private static int[][] particles;
	private static int keyState;
	private static String resourcePath;
	public static BitmapFont bigFont; //czcionka czasu i wyniku na ekranie podsumowania
	public static BitmapFont smallFont; //czcionka etykiet na dole ekranu
	public static BitmapFont font2;
	public static Font font;
	public byte animating = flagOff; //czy trwa animacja
	public int animFrame2 = 0;
	public byte playerIndex = 0;
	public byte[] moveState = new byte[2];
	public int currentTile; //aktywny blok
	public byte inputX = flagOff;
	public byte hoverState = flagOff;
	private Vector[] spriteLists;
	private byte blockedFlag = flagOff; //flaga zablokowania
	public byte modeFlag = 0;
	public byte actionPressed = flagOff;
	public int markedCount;
	public int counter;
	public byte[] levelData = null;
	private static Image bonusIcon; //grafika z ikona bonusu
	private static GameMenu menu;
	public static long startTime;
	public static String currentText;
	private static ScrollableText dialog;
	private static String pendingMessage;
	public byte commandCode = (byte)-1;
	public int elapsed = 0;
	public int panelY = 135;
	public int listHeight = 0;
	public byte[][] tileFlags; //flagi każdej płytki
	public byte[][][] tileLayers;
	public byte activeLayer = 0;
	public byte overlayLayer = 1;
	public int boardWidth;
	public int originX;
	public int boardHeight;
	public int originY;
	public int mineCount = 0;
	private byte[] itemCounts;
	private byte[] bestStats;

	private byte muted = flagOff;
	private int coinCount = 0;
	private int bestScore = 0;
	private byte autoAdvance = flagOn;
	private byte bonusMode = 0; //tryb bonusu
	private long totalTime = 0;

	public int shakeX = 0; //losowe przesuniecie przy wybuchu
	public int shakeY = 0; //losowe przesuniecie przy wybuchu
	public int[] flagCounts = new int[]{0, 0};
	public int[] tileOffsets;

	/**************************tlo i cyfry zegara ***************************/
	public Image backImage2;
	public Image clockDigitsImage;
	public Image multiplierImage;

	/*************cyfry zegara *********************************************/
	public int digitWidth;
	public int digitHeight;

	/************** animacja wybuchu ******************************************/
	public Image backBuffer;
	public int animTick = 0;
	public int frameIndex = 0;
	// kolejnosc klatek animacji wybuchu
	public int[] explosionFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5};
	/**
	 * Both this array and explosionFrames map each animation tick to a column of the sprite sheet,
	 * so a frame listed twice stays up for two ticks. Column 3 is held for ten ticks in both
	 * arrays, and this array adds a seventh column (6) at its end, which matches frameCount 7 for
	 * the mine sheet.
	 */
	public int[] mineFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6};
	public int[] currentFrames = null;
	public static int frameCount;
	public int lastFrame = 0;
	/**
	 * Holds -1 as a "not started" marker that drawRunScreen replaces with the current time; it
	 * also stores the moment of the last phase change, which the one-second wait is measured from.
	 */
	public long lastTick = 0;

	/**
	 * Summary-screen step: 0 shows time and total, 1 adds the counting-up score, and 2 or higher
	 * adds the two-item choice.
	 */
	public byte phase = 0;
	public byte countdownActive = flagOff;
	public int currentScore = 0;
	public int displayedCoins = 0;
	public byte choice = 0;


	public byte explosionState = (byte)-1;
	public short explosionSize = 20;
	public boolean bonusEnabled = false;

	/**
	 * Draws the bottom bar: background, clock or two-player flag counts, the mine counter, the
	 * completion percentage and the two soft-key labels. It draws nothing at all until backImage2
	 * is loaded.
	 */
	private void drawHud(Graphics graphics)
	{
		if (backImage2 == null) return; //return jesli nie ma obrazka
		int seconds1 = tickTimer(3, 0); //w sekundach
		int secondsRemainder = seconds1 % 60;
		int minutes = seconds1 / 60;
		int right = 169;
		int stringY = 32;

		// With autoAdvance off, the percentage moves left to x 134 and the mine counter sits one
		// pixel lower.
		if (autoAdvance == flagOff)
		{
			right = 134;
			stringY = 33;
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

		// On screens wider than 240 the background is anchored at the top right; otherwise it is
		// anchored at the bottom left, using TOP|LEFT (16|4 = 20).
		if (screenWidth > 240)
			graphics.drawImage(backImage2, screenWidth - backImage2.getWidth(), 0, 0);
		else
			graphics.drawImage(backImage2, 0, screenHeight - backImage2.getHeight(), 0 | 20);

		// The clock is drawn only when commandCode is 0 or 1; other values show both players' flag
		// counts and a multiplier icon in its place.
		if (commandCode <= 1 && clockDigitsImage != null)
		{
			if (secondsRemainder >= 0 || animating == flagOn)
			{
				// Each digit is a window one digitWidth wide over a horizontal strip of digits,
				// with the strip shifted left by digit*digitWidth. For minutes = 7 the tens window
				// shows cell 0 and the units window shows cell 7, with the strip drawn at 8 -
				// 7*digitWidth + digitWidth.
				graphics.setClip(8, screenHeight - clockDigitsImage.getHeight() - 22, digitWidth, digitHeight);
				graphics.drawImage(clockDigitsImage, 8 - (minutes / 10) * digitWidth, screenHeight - clockDigitsImage.getHeight() - 22, 0 | 20);

				graphics.setClip(8 + digitWidth, screenHeight - clockDigitsImage.getHeight() - 22, digitWidth, digitHeight);
				graphics.drawImage(clockDigitsImage, 8 - (minutes % 10) * digitWidth + digitWidth, screenHeight - clockDigitsImage.getHeight() - 22, 0 | 20);
			}
			if ((secondsRemainder >= 0 && animating == flagOn) || secondsRemainder <= 0)
			{
				// Cell 10 of the strip is drawn as the separator, three quarters of a digit past
				// the minute digits.
				graphics.setClip(8 + digitWidth + (digitWidth / 4) * 3, screenHeight - clockDigitsImage.getHeight() - 22, digitWidth, digitHeight);
				graphics.drawImage(clockDigitsImage, 8 - 10 * digitWidth + digitWidth + (digitWidth / 4) * 3, screenHeight - clockDigitsImage.getHeight() - 22, 0 | 20);
			}
			if (secondsRemainder >= 0)
			{
				graphics.setClip(8 + digitWidth * 2 + (digitWidth >> 1), screenHeight - clockDigitsImage.getHeight() - 22, digitWidth, digitHeight);
				graphics.drawImage(clockDigitsImage, 8 - (secondsRemainder / 10) * digitWidth + digitWidth * 2 + (digitWidth >> 1), screenHeight - clockDigitsImage.getHeight() - 22, 0 | 20);

				graphics.setClip(8 + digitWidth * 3 + (digitWidth >> 1), screenHeight - clockDigitsImage.getHeight() - 22, digitWidth, digitHeight);
				graphics.drawImage(clockDigitsImage, 8 - (secondsRemainder % 10) * digitWidth + digitWidth * 3 + (digitWidth >> 1), screenHeight - clockDigitsImage.getHeight() - 22, 0 | 20);
			}
			else if (animating == flagOn)
			{
				// In this branch the strip is not shifted, so cell 0 shows in both second
				// positions.
				graphics.setClip(8 + digitWidth * 2 + (digitWidth >> 1), screenHeight - clockDigitsImage.getHeight() - 22, digitWidth, digitHeight);
				graphics.drawImage(clockDigitsImage, 8 + digitWidth * 2 + (digitWidth >> 1), screenHeight - clockDigitsImage.getHeight() - 22, 0 | 20);

				graphics.setClip(8 + digitWidth * 3 + (digitWidth >> 1), screenHeight - clockDigitsImage.getHeight() - 22, digitWidth, digitHeight);
				graphics.drawImage(clockDigitsImage, 8 + digitWidth * 3 + (digitWidth >> 1), screenHeight - clockDigitsImage.getHeight() - 22, 0 | 20);
			}

			graphics.setClip(0, 0, screenWidth, screenHeight);

			// In clock mode only the current player's flag count is shown, chosen by playerIndex.
			String s3 = padWithZeros(String.valueOf(flagCounts[playerIndex]), 2);
			font2.drawString(graphics, s3, 73, screenHeight - (font2.lineHeight) - 16);
		}
		else
		{
			String s1 = padWithZeros(String.valueOf(flagCounts[0]), 2);
			font2.drawString(graphics, s1, 21, screenHeight - 32 - font2.lineHeight);
			String s2 = padWithZeros(String.valueOf(flagCounts[1]), 2);
			font2.drawString(graphics, s2, 21, screenHeight - 16 - (font2.lineHeight));
			// The multiplier image holds three equal frames side by side; moveState[playerIndex]
			// (0 to 2) picks which third is drawn.
			graphics.drawRegion(multiplierImage, (multiplierImage.getWidth() / 3) * moveState[playerIndex], 0, multiplierImage.getWidth() / 3, multiplierImage.getHeight(), 0, 54, screenHeight - 16 - multiplierImage.getHeight(), 0);
		}
		// When bonusEnabled is set and the count is above 999, the number starts 6 pixels further
		// left to leave room for the extra digit.
		String s = padWithZeros(String.valueOf(mineCount), 2);
		//mine counter
		if (bonusEnabled && mineCount > 999)
			font2.drawString(graphics, s, 207, screenHeight - stringY);
		else
			font2.drawString(graphics, s, 213, screenHeight - stringY);

		// The share of cells that are marked or flagged, as a whole-number percentage. On a 10x10
		// board with 40 marked and 10 flagged it gives 100*50/100 = 50, shown as "50%".
		int str3TextLen = (100 * (markedCount + flagCounts[0] + flagCounts[1])) / (boardWidth * boardHeight);
		String str3 = padWithZeros(String.valueOf(str3TextLen), 2);

		font2.drawString(graphics, str3 + "%", right, screenHeight - (font2.lineHeight) - 16);

		// The soft-key labels are hidden while a message is pending or a dialog is open, so the
		// two never overlap. Which pair of labels shows depends first on modeFlag, then muted,
		// then actionPressed and hoverState.
		if (pendingMessage == null && dialog == null)
		{
			if (modeFlag == flagOn)
			{
				if (blockedFlag == flagOff)
				{
					smallFont.drawString(graphics, Messages.getMessage(176).toUpperCase(), 4, screenHeight - smallFont.lineHeight + 1);
					smallFont.drawString(graphics, Messages.getMessage(71).toUpperCase(), screenWidth - smallFont.stringWidth(Messages.getMessage(71).toUpperCase()) - 4, screenHeight - smallFont.lineHeight + 1);
				}
				else
				{
					smallFont.drawString(graphics, Messages.getMessage(33).toUpperCase(), 4, screenHeight - smallFont.lineHeight + 1);
					smallFont.drawString(graphics, Messages.getMessage(34).toUpperCase(), screenWidth - smallFont.stringWidth(Messages.getMessage(34).toUpperCase()) - 4, screenHeight - smallFont.lineHeight + 1);
				}
			}
			else if (muted == flagOn)
			{
				smallFont.drawString(graphics, Messages.getMessage(15).toUpperCase(), screenWidth - smallFont.stringWidth(Messages.getMessage(15).toUpperCase()) - 4, screenHeight - smallFont.lineHeight + 1);
			}
			else if (actionPressed == flagOff && hoverState == flagOff)
			{
				smallFont.drawString(graphics, Messages.getMessage(176).toUpperCase(), 4, screenHeight - smallFont.lineHeight + 1);
				smallFont.drawString(graphics, Messages.getMessage(178).toUpperCase(), screenWidth - smallFont.stringWidth(Messages.getMessage(178).toUpperCase()) - 4, screenHeight - smallFont.lineHeight + 1);
			}
			else if (actionPressed == flagOff && hoverState >= flagOn)
			{
				smallFont.drawString(graphics, Messages.getMessage(177).toUpperCase(), 4, screenHeight - smallFont.lineHeight + 1);
				smallFont.drawString(graphics, Messages.getMessage(15).toUpperCase(), screenWidth - smallFont.stringWidth(Messages.getMessage(15).toUpperCase()) - 4, screenHeight - smallFont.lineHeight + 1);
			}
			else
			{
				smallFont.drawString(graphics, Messages.getMessage(70).toUpperCase(), 4, screenHeight - smallFont.lineHeight + 1);
				smallFont.drawString(graphics, Messages.getMessage(8).toUpperCase(), screenWidth - smallFont.stringWidth(Messages.getMessage(8).toUpperCase()) - 4, screenHeight - smallFont.lineHeight + 1);
			}
		}

		// The inventory bar is drawn last, so it sits on top of the labels.
		if (inputX == flagOn)
			drawInventoryBar(graphics);
	}


	/**
	 * Advances the explosion by one frame at the given cell position and returns true once the
	 * last frame has been drawn. The sprite sheet, the frame table and the sound and vibration are
	 * set up only while backBuffer is null.
	 */
	private boolean drawExplosion(Graphics graphics, int cellScreenX, int cellScreenY)
	{
		// A frameIndex of 0 marks the start of a run, so explosionState is reset here.
		if (frameIndex == 0) explosionState = 0;
		int explosion;
		
		// autoAdvance picks the sheet: "explo.png" with 6 columns, or "mineexplosion.png" with 7
		// columns and the longer mine table. lastFrame is the table's last index, 23 or 25.
		if (backBuffer == null && autoAdvance == flagOn)
		{
			backBuffer = Messages.loadImage(resourcePath + "explo.png");
			currentFrames = explosionFrames;
			frameCount = 6;
			lastFrame = currentFrames.length - 1;

			if (soundManager != null && GameMenu.vibrateOn == 1) soundManager.playSound(0);
			if (settingVolume == flagOn) JAmain.vibrate(600);
			
		}
		else if (backBuffer == null && autoAdvance == flagOff)
		{

			backBuffer = Messages.loadImage(resourcePath + "mineexplosion.png");
			currentFrames = mineFrames;
			frameCount = 7;
			lastFrame = currentFrames.length - 1;

			if (settingVolume == flagOn) JAmain.vibrate(600);
			
			JAmain.Systemgc();

			if (soundManager != null && GameMenu.vibrateOn == 1) soundManager.playSound(0);
		}

		// The width of one column is the sheet width divided by frameCount, so the sheet must hold
		// exactly that many equal columns.
		explosion = backBuffer.getWidth() / frameCount;
		int height = backBuffer.getHeight();


		animTick++;
		if (autoAdvance == flagOn)
		{
			// The shake shrinks as the animation goes on, because the divisor animTick - 24 runs
			// from -23 up to -1. At tick 1 the offset can be anywhere from -22 to 22, and at tick
			// 23 it is always 0. The mine variant uses 26 to match its longer table.
			shakeX = random.nextInt() % ((animTick) - 24);
			shakeY = (random.nextInt() % ((animTick) - 24));
		}
		else
		{
			shakeX = (random.nextInt() % ((animTick) - 26));
			shakeY = (random.nextInt() % ((animTick) - 26));
		}

		if (autoAdvance == flagOn)
		{
			// The frame is centred horizontally on the cell and its bottom edge is lifted half a
			// cell. For example, an 80-pixel frame on a 40-pixel cell is drawn 20 pixels to the
			// left of cellScreenX.
			graphics.drawRegion(backBuffer, currentFrames[frameIndex] * explosion, 0, explosion, height, 0, cellScreenX - ((explosion - cellWidth2) / 2), cellScreenY - (height - cellHeight3) - cellHeight3 / 2, 0);
		}
		else
			graphics.drawRegion(backBuffer, currentFrames[frameIndex] * explosion, 0, explosion, height, 0, cellScreenX + (explosionSize >> 1) - 24, cellScreenY + (explosionSize >> 1) - 24, 0);

		frameIndex++;
		// animTick and frameIndex rise together; resetting both here leaves the next call ready to
		// start a new explosion.
		if (animTick >= lastFrame)
		{
			animTick = 0;
			frameIndex = 0;
			return true;
		}
		return false;
	}

	/******************ekran z czasem gry i wynikiem ********************************/

	private void drawRunScreen(Graphics graphics)
	{
		// Shows the end-of-run summary: the timer for commandCode 0, or only a centred time for
		// commandCode 1. Other modes draw nothing.
		if (commandCode > 1)
			return; //return jeśli nie jesteś w żadnej grze
		// startTime and currentText are cleared on every frame that this screen is drawn.
		startTime = -1;
		currentText = null;
		if (lastTick == -1)
			lastTick = System.currentTimeMillis();
		int seconds = tickTimer(3, 0);
		int secondsRemainder = seconds % 60;
		int minutes = seconds / 60;
		if (commandCode == 0)
		{
			drawFrame2(graphics);
			// Once phase 2 is reached, the shown score is pinned to the final value, so any count
			// still running is finished.
			if (phase > 1)
				currentScore = displayedCoins;

			GameMenu.drawLeftLabel(graphics, phase >= 2 ? Messages.getMessage(75) : Messages.getMessage(96));

			long lastCheck = System.currentTimeMillis();

			// When no count-up is running and one second has passed since lastTick, the phase
			// advances and a new count-up starts. Sound 6 plays when leaving phase 1 with a
			// non-zero score.
			if (countdownActive == flagOff && lastCheck - lastTick >= 1000)
			{
				if (phase == 1 && (int) currentScore != 0) soundManager.playSound(6);

				phase++;
				countdownActive = flagOn;
				lastTick = lastCheck;
				choice = 0;
			}

			// Key value 256 or 512 confirms. Before phase 2 it skips ahead: a running count jumps
			// to its final value, or else the phase advances at once.
			if (keyState == 256 || keyState == 512)
			{
				// Confirming the choice adds the score to coinCount and the time to totalTime.
				// Item 1 stores the total and the four item counts as the new best, then calls
				// restartLevel. Item 0 calls startFadeReset and resetShop. Both return straight
				// away, so nothing more is drawn this frame.
				if (phase >= 2)
				{
					soundManager.playSound(2);
					coinCount += currentScore;
					totalTime += seconds;

					if (choice == 1)
					{
						bestScore = coinCount;
						for (int i = 0; i < 4; i++)
							bestStats[i] = itemCounts[i];
						restartLevel();
						return;
					}
					else if (choice == 0)
					{
						startFadeReset();
						resetShop();
						return;
					}
				}
				else
				{
					if (countdownActive == flagOn)
					{
						if (phase >= 1) currentScore = displayedCoins;
						countdownActive = flagOff;
						lastTick = System.currentTimeMillis();
					}
					else
					{
						if (phase == 1 && (int) currentScore != 0)
							soundManager.playSound(6);
						phase++;
						choice = 0;
						lastTick = lastCheck;
					}
				}
			}
			else if (keyState == 64 && phase >= 2 && choice < 1) choice++;
			else if (keyState == 2 && phase >= 2 && choice > 0) choice--;

			int y = 2;

			if (phase >= 0)
			{
				String title = Messages.getMessage(99);
				bigFont.drawString(graphics, title, 4, y);
				//Draw the timer
				title = padWithZeros(String.valueOf(minutes), 2) + ":" + padWithZeros(String.valueOf(secondsRemainder), 2);
				bigFont.drawString(graphics, title, screenWidth - 4 - bigFont.stringWidth(title), y);

				// The total goes on the third row below the title, which leaves the second row
				// free for the round score that phase 1 adds.
				y = 2 + 3 * (bigFont.lineHeight + 1);
				title = Messages.getMessage(104);
				bigFont.drawString(graphics, title, 4, y);

				title = "" + (coinCount + currentScore);
				bigFont.drawString(graphics, title, screenWidth - 4 - bigFont.stringWidth(title), y);
			}
			if (phase >= 1)
			{
				y = 2 + (1 + bigFont.lineHeight);
				String title = Messages.getMessage(105);
				bigFont.drawString(graphics, title, 4, y);

				title = "" + currentScore;
				bigFont.drawString(graphics, title, screenWidth - 4 - bigFont.stringWidth(title), y);

				// The count-up adds 9 per frame and clamps at displayedCoins. With 40 coins it
				// shows 9, 18, 27, 36, then 40 on the fifth frame; it then stops and restarts the
				// one-second wait for phase 2.
				if (phase == 1 && countdownActive == flagOn)
				{
					currentScore += 9;
					if (currentScore >= displayedCoins)
					{
						currentScore = displayedCoins;
						countdownActive = flagOff;
						lastTick = System.currentTimeMillis();
					}
				}
			}

			// The two choice labels are centred under the score rows. The selected one sets
			// menu.targetY and targetWidth so the animated pointer moves to it.
			if (phase >= 2)
			{
				BitmapFont secondaryFont = font2;
				y += (40 + bigFont.lineHeight * 2);

				menu.drawPointerTab(graphics, true);
				menu.updateAnimation();

				for (int j = 0; j < 2; j++)
				{
					String label = Messages.getMessage(55 + j);

					if (choice == j)
					{
						menu.targetY = y;
						menu.targetWidth = secondaryFont.stringWidth(label) + 5;
					}

					secondaryFont.drawString(graphics, label, (screenWidth - secondaryFont.stringWidth(label)) >> 1, y);
					y += 1 + secondaryFont.lineHeight;
				}
			}
		}
		else
		{
			// Draws time centred near the top of the screen
			String s = Messages.getMessage(99) + padWithZeros(String.valueOf(minutes), 2) + ":" + padWithZeros(String.valueOf(secondsRemainder), 2);
			// If no bitmap font is loaded, the system font is used instead, white while animating
			// and black otherwise, a quarter of the way down the screen.
			if (bigFont != null)
			{
				int strLen = bigFont.stringWidth(s) >> 1;
				bigFont.drawString(graphics, s, (screenWidth >> 1) - strLen, (screenHeight >> 2) - bigFont.lineHeight - 5);
			}
			else
			{
				int strLen = font.stringWidth(s) >> 1;
				graphics.setFont(font);
				graphics.setColor(animating == flagOn ? 0xFFFFFF : 0x000000);
				graphics.drawString(s, (screenWidth >> 1) - strLen, (screenHeight >> 2) - font.getHeight() - 5, 0 | 0);
			}
		}
	}

	/**********ladowanie plytki i wliczanie ich do kalkulacji ilosci min oraz cyfr  *************/
	private void loadTiles()
	{
		// Without level data a new board is generated and nothing is copied.
		if (levelData == null)
		{//czy ma załadować mapę
			placeMines(boardWidth, boardHeight);
			return;
		}

		// levelData is read in row order: i counts up across every cell, so cell [j][k] takes byte
		// j*columns + k.
		for (int i = 0, j = 0; j < tileFlags.length; j++)
		{//wchodzi w każdą linię tablicy plytek
			for (int k = 0; k < tileFlags[0].length; k++, i++)
			{//wchodzi w każdą kolumnę tablicy plytek
				tileFlags[j][k] = levelData[i];//i wpisuje do niej dane
				// Bit 128 selects base tile +8 and counts the cell as marked; other cells get +11.
				if (hasFlag(tileFlags[j][k], 128))
				{
					tileLayers[activeLayer][j + originX][k + originY] = (byte) (tileOffsets[currentTile] + 8);
					markedCount++;
				}
				else
					tileLayers[activeLayer][j + originX][k + originY] = (byte) (tileOffsets[currentTile] + 11);

				// Later checks overwrite the overlay, so bit 32 (+12) or bit 64 take precedence
				// over a tile built from the lowNibble value. A lowNibble value of 3 gives tile
				// offset +2.
				if (lowNibble(tileFlags[j][k]) > 0)
					tileLayers[overlayLayer][j + originX][k + originY] = (byte) (tileOffsets[currentTile] + lowNibble(tileFlags[j][k]) - 1);

				if (hasFlag(tileFlags[j][k], 32))
				{
					tileLayers[overlayLayer][j + originX][k + originY] = (byte) (tileOffsets[currentTile] + 12);
					flagCounts[0]++;
				}

				if (hasFlag(tileFlags[j][k], 64))
				{
					// Bit 64 uses overlay +16 in commandCode 0 or 1. In other modes it uses +13
					// and counts towards the second player's flags.
					if (commandCode <= 1)
						tileLayers[overlayLayer][j + originX][k + originY] = (byte) (tileOffsets[currentTile] + 16);
					else
					{
						tileLayers[overlayLayer][j + originX][k + originY] = (byte) (tileOffsets[currentTile] + 13);
						// markedCount and flagCounts are only ever increased here, so the values
						// they hold beforehand carry over into the totals.
						flagCounts[1]++;
					}
				}
			}
		}
	}

	/**
	 * Enters the given state first, then records the level as bonusMode. The bonus icon is static,
	 * so it loads on the first call and is shared by every later one.
	 */
	public final void setBonusMode(byte mode, boolean isEnabled, byte diff, byte currentLevel)
	{
		enterState(mode, isEnabled, diff);
		bonusMode = currentLevel;
		if (bonusIcon == null)
			bonusIcon = Messages.loadImage(resourcePath + "bonus_ico.png");
	}
}
