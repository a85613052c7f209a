/*
 * Runs the game's front end: an intro sequence, a set of list menus, modal yes/no prompts, an
 * ending screen, and a board of eighteen best-time tables with three-letter name entry. paint
 * draws the first active modal overlay if there is one. Otherwise it draws the intro step, or,
 * once the intro has ended, either the current menu or the score board. handleKeys works through
 * the same modal flags before editing names, moving sliders, going back or calling
 * handleMenuAction with the selected item's action id. showScreen switches menus by loading a
 * menuTable row and applying per-menu setup. Almost all state is static and shared by these
 * methods, and preferences, saves and times live in named record stores reached through Resources.
 */
package unnamed;

import SoldaLin.JAmain;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
	/**
	 * Owning game object; used to start games, read and change level status, draw buttons and time
	 * repeated keys.
	 */
	private Game game = null;
	/**
	 * Picked up from Game.settings in handleKeys once keys are handled while not busy, and null
	 * before that; recordResult skips its reset while it is still null.
	 */
	private Settings settings;

	// per menu: the text ids of the items, then the action id of each item
	private static int[][][] menuTable =
	{
		// menu 0
		{
			{ 44, 4, 6, 7, 87 },
			{ 0, 1, 2, 3, 4 }
		},
		// menu 1
		{
			{ 9, 6, 42, 11 },
			{ 26, 27, 28, 29 }
		},
		// menu 2
		{
			{ 13, 14, 16, 63, 152 },
			{ 35, 36, 37, 38, 39 }
		},
		// menu 3
		{
			{ 1, 0, 23, 89, 5 },
			{ 5, 6, 7, 8, 9 }
		},
		// menu 4
		{
			{ 46, 48, 49 },
			{ 10, 11, 12 }
		},
		// menu 5
		{
			{ 18, 24, 146, 3, 6 },
			{ 19, 20, 21, 22, 23 }
		},
		// menu 6
		{
			{ 34, 33 },
			{ 24, 25 }
		},
		// menu 7
		{
			{ 58, 59, 60, 61, 62 },
			{ 33, 33, 33, 33, 33 }
		},
		// menu 8
		{
			{ 34, 33 },
			{ 24, 25 }
		},
		// menu 9
		{
			{ 34, 33 },
			{ 24, 25 }
		},
		// menu 10
		{
			{ 34, 33 },
			{ 24, 25 }
		},
		// menu 11
		{
			{ 1, 0 },
			{ 31, 32 }
		},
		// menu 12
		{
			{ 26, 27, 28 },
			{ 18, 18, 18 }
		},
		// menu 13
		{
			{ 9, 6, 42, 11 },
			{ 26, 27, 28, 29 }
		},
		// menu 14
		{
			{ 26, 27, 28, 147 },
			{ 13, 14, 15, 16 }
		},
		// menu 15
		{
			{ 148, 149, 150 },
			{ 17, 17, 17 }
		},
		// menu 16
		{
			{ 153 },
			{ 34 }
		}
	};

	/**
	 * Second argument of showScreen, usually the menu being left, so that Back and action 24 can
	 * return to it. For example, Back on menu 0 opens menu 6 with 0 here, and Back on menu 6 then
	 * opens menu 0 again.
	 */
	private static byte menuArg;
	/**
	 * Set to 1 or 2 by a left or right table switch so that the next score-board paint draws that
	 * arrow white; the paint then resets it to 0.
	 */
	private static byte arrowHighlight = 0;
	/**
	 * Flipped every 500 ms while the score board is painted; it colours the arrows and is forced
	 * on when a name letter changes.
	 */
	private static boolean blinkOn = false;

	/**
	 * Copied from paint's arguments at its start, so the static drawing helpers and addMessage
	 * work with the size of the last paint.
	 */
	private static int screenWidth, screenHeight;

	// used for text box
	public static TextBox dialog = null;
	/**
	 * Text ids of the current menu's items. This is the menuTable row itself, so the writes made
	 * for menus 5, 16 and action 34 persist in the table.
	 */
	private static int[] itemTextIds;
	/**
	 * Action ids parallel to itemTextIds; -1 marks an item that handleMenuAction ignores and that
	 * drawMenuItems draws with button style 0.
	 */
	private static int[] itemFlags;
	// determines if menu item should be hidden
	private static byte[] itemHidden = { 0, 0, 0, 0, 0 };

	/**
	 * Custom board values edited in menu 15. Indexes 0 and 1 are kept within 2..40, and index 2 is
	 * kept at or below their product minus one and at or above 1 while it is the edited item.
	 */
	private int[] customSize = new int[3];
	/**
	 * Index into sliderDelays: 0 until 3 repeats, 1 until 7 repeats, then 2, so a held key steps
	 * faster and faster.
	 */
	private byte sliderStep;
	/**
	 * Steps made since both slider keys were released, capped at 15; from 15 on, each step changes
	 * the value by 3 instead of 1.
	 */
	private byte sliderRepeat;
	/**
	 * Minimum milliseconds between slider steps for each sliderStep; the final 0 lets every
	 * handled key call make a step.
	 */
	private short[] sliderDelays = { 400, 250, 0 };

	/**
	 * Per-language base numbers. showScreen adds 5 to the current language's entry to get the
	 * label of menu 2's language item, so language 0 gives text 63.
	 */
	private static final int[] langOffsets = { 58, 59, 60, 61, 62 };

	/**
	 * Menu to reopen after the language menu or the keypad menu closes; actions 38 and 39 set it
	 * from menuArg.
	 */
	private static byte pendingMenu = -1;
	/**
	 * Chosen language, an index into languageFiles, or -1 while none has been chosen in this run.
	 * It must be 0..4 whenever menu 2 is opened or the settings are saved.
	 */
	public byte languageIndex = -1;
	/**
	 * Consumed by the next showScreen as the initial selection, so the start-up language list
	 * opens on the stored language.
	 */
	public byte pendingLanguage = -1;

	/**
	 * Language file names, appended to the resource path; their order matches languageIndex and
	 * the five items of menu 7.
	 */
	public static final String[] languageFiles =
	{
		"eng.lng",
		"fre.lng",
		"ger.lng",
		"ita.lng",
		"spa.lng"
	};

	// 18 tables of ten name/time pairs
	private static String[][][] highScores =
	{
		{
			{ "LOL", "47" },
			{ "GAZ", "52" },
			{ "AHA", "53" },
			{ "DAN", "55" },
			{ "DJM", "72" },
			{ "ALM", "75" },
			{ "JIM", "109" },
			{ "CHV", "118" },
			{ "PAV", "121" },
			{ "LEE", "132" }
		},
		{
			{ "GNA", "66" },
			{ "GDM", "70" },
			{ "DAN", "85" },
			{ "AYM", "89" },
			{ "GHU", "95" },
			{ "GCP", "109" },
			{ "DIG", "122" },
			{ "TON", "150" },
			{ "JON", "158" },
			{ "JAV", "164" }
		},
		{
			{ "OLE", "162" },
			{ "AYM", "181" },
			{ "AHA", "183" },
			{ "HIN", "192" },
			{ "GNA", "201" },
			{ "JIM", "213" },
			{ "BEG", "220" },
			{ "GUY", "223" },
			{ "MAR", "242" },
			{ "GAZ", "245" }
		},
		{
			{ "CHV", "110" },
			{ "AHA", "112" },
			{ "DAN", "117" },
			{ "BRO", "121" },
			{ "LOR", "133" },
			{ "GRA", "149" },
			{ "OLE", "153" },
			{ "EMI", "154" },
			{ "MAR", "161" },
			{ "TON", "180" }
		},
		{
			{ "JAV", "134" },
			{ "ART", "135" },
			{ "ANG", "142" },
			{ "IGO", "150" },
			{ "ALF", "151" },
			{ "SIM", "162" },
			{ "SRP", "178" },
			{ "PAV", "181" },
			{ "STE", "184" },
			{ "CIS", "195" }
		},
		{
			{ "GHU", "237" },
			{ "PAV", "242" },
			{ "GNA", "253" },
			{ "GAR", "269" },
			{ "JUL", "275" },
			{ "LOL", "279" },
			{ "JAM", "283" },
			{ "JIM", "299" },
			{ "CHV", "323" },
			{ "PAU", "334" }
		},
		{
			{ "GAZ", "155" },
			{ "LEE", "159" },
			{ "GUY", "163" },
			{ "GNA", "177" },
			{ "MAR", "192" },
			{ "EMI", "196" },
			{ "LUK", "209" },
			{ "PAU", "214" },
			{ "DAN", "236" },
			{ "AYM", "252" }
		},
		{
			{ "GHU", "213" },
			{ "ART", "219" },
			{ "JAV", "222" },
			{ "LUK", "230" },
			{ "JUL", "252" },
			{ "BEG", "263" },
			{ "MAR", "274" },
			{ "GAZ", "297" },
			{ "DAN", "299" },
			{ "DJM", "302" }
		},
		{
			{ "ALM", "250" },
			{ "DJM", "254" },
			{ "GDM", "270" },
			{ "JUJ", "273" },
			{ "PIP", "278" },
			{ "CLE", "282" },
			{ "MAR", "298" },
			{ "CAT", "324" },
			{ "ALD", "335" },
			{ "JUL", "358" }
		},
		{
			{ "GRA", "303" },
			{ "DJM", "314" },
			{ "GAZ", "320" },
			{ "AHA", "323" },
			{ "GHU", "342" },
			{ "PAU", "343" },
			{ "DAN", "351" },
			{ "ALD", "354" },
			{ "AND", "358" },
			{ "JUL", "383" }
		},
		{
			{ "GAZ", "310" },
			{ "LOL", "312" },
			{ "AYM", "325" },
			{ "GNA", "328" },
			{ "AHA", "349" },
			{ "OLE", "350" },
			{ "JIM", "352" },
			{ "LUK", "355" },
			{ "EMI", "359" },
			{ "JAM", "372" }
		},
		{
			{ "ANG", "555" },
			{ "ALF", "562" },
			{ "JAV", "571" },
			{ "ART", "623" },
			{ "EID", "641" },
			{ "OSS", "683" },
			{ "IGR", "685" },
			{ "GAZ", "711" },
			{ "AHA", "720" },
			{ "MAR", "776" }
		},
		{
			{ "EMI", "398" },
			{ "OLE", "405" },
			{ "JIM", "432" },
			{ "GAZ", "443" },
			{ "LUK", "467" },
			{ "AYM", "504" },
			{ "DAN", "507" },
			{ "IES", "513" },
			{ "CHV", "520" },
			{ "LEE", "525" }
		},
		{
			{ "GUY", "454" },
			{ "CAS", "464" },
			{ "AND", "492" },
			{ "JUL", "508" },
			{ "GAR", "515" },
			{ "GCP", "532" },
			{ "AYM", "535" },
			{ "DIG", "552" },
			{ "DAN", "574" },
			{ "GDM", "590" }
		},
		{
			{ "LEE", "841" },
			{ "LUK", "920" },
			{ "GAR", "923" },
			{ "PAU", "983" },
			{ "AHA", "994" },
			{ "GNA", "1042" },
			{ "SPR", "1048" },
			{ "ANG", "1059" },
			{ "JIM", "1061" },
			{ "JAM", "1199" }
		},
		{
			{ "DAN", "960" },
			{ "GHU", "1110" },
			{ "OLE", "1152" },
			{ "DBM", "1374" },
			{ "DIG", "1515" },
			{ "GMK", "1588" },
			{ "JIM", "1719" },
			{ "ALM", "1847" },
			{ "CHV", "2000" },
			{ "GCP", "2210" }
		},
		{
			{ "DAN", "1080" },
			{ "LUK", "1351" },
			{ "LEE", "1577" },
			{ "GUY", "1763" },
			{ "GNA", "1835" },
			{ "SRP", "1944" },
			{ "EMI", "2118" },
			{ "PAU", "2320" },
			{ "JAV", "2465" },
			{ "PAV", "2581" }
		},
		{
			{ "DAN", "2160" },
			{ "GDM", "2429" },
			{ "LUK", "2557" },
			{ "OLE", "2925" },
			{ "GAZ", "3321" },
			{ "GHU", "3619" },
			{ "ALM", "3949" },
			{ "AYM", "4240" },
			{ "JUL", "4471" },
			{ "JAV", "4527" }
		}
	};

	/**
	 * Image drawn at the top of menus. showScreen loads it only after the intro has ended, and it
	 * is set to null before a game starts so that memory can be reclaimed.
	 */
	public static Image bannerImage = null;
	/**
	 * Copy of the table being left when the score tables are switched. While it is non-null, paint
	 * draws it and morphs it toward the new table, then sets it back to null.
	 */
	private static String[][] highScoreEdit;

	/**
	 * Frame counter of that morph; it runs from 0 to 7 and then resets.
	 */
	private static byte animFrame = 0;
	/**
	 * Timestamp shared by the 500 ms arrow blink, the 4 second hold of the ending screen and name
	 * editing, so each of these restarts the others' timing.
	 */
	private long lastTick = System.currentTimeMillis();

	/**
	 * Intro splash image; together with splashOverlay it exists only during intro phase 0.
	 */
	public static Image splashImage = null;
	public static Image splashOverlay = null;
	/**
	 * Highlighted item of the current menu; some actions also use it as a level index or a
	 * language index.
	 */
	private static byte selectedItem;
	/**
	 * Current menu, an index into menuTable from 0 to 16.
	 */
	private static byte menuId;
	/**
	 * Prefix of every resource path, kept from the last showScreen call.
	 */
	private static String resourcePath = "";
	/**
	 * Banner file name from the last showScreen call; the intro loads it when it ends.
	 */
	private static String imageName = "";
	/**
	 * Start time of the current intro step, or -1 once the intro has ended; paint, showScreen and
	 * handleKeys all switch to normal menu behaviour on -1.
	 */
	private static long loadStart = -1;
	/**
	 * Score table on show or being edited, from 0 to 17.
	 */
	private static int highScoreTable = 0;
	/**
	 * Maps a difficulty row 0..4 and a column 0..2 to score tables 0..14 (table = row * 3 +
	 * column); tables 15..17 are addressed directly.
	 */
	private static int[][] tableIndex =
	{
		{ 0, 1, 2 },
		{ 3, 4, 5 },
		{ 6, 7, 8 },
		{ 9, 10, 11 },
		{ 12, 13, 14 }
	};
	/**
	 * Row and column of the current table, recomputed from highScoreTable by getLevelName.
	 */
	private static int difficultyIndex;
	private static int subIndex;
	/**
	 * Row where recordResult placed a new time, or -1 when the time did not rank.
	 */
	private static int editRow = -1;
	// current name being edited
	private static String editName = "AAA";
	/**
	 * Newest title text; addMessage ignores a text equal to it, ignoring case.
	 */
	private static String lastTitle = null;
	/**
	 * Title drawn above the open text box.
	 */
	private static String dialogTitle = "";
	/**
	 * Title to restore when score viewing ends.
	 */
	private static String savedTitle = "";

	/**
	 * Title bar entries, each an Object[] holding the text and an Integer x offset. Index 0 is the
	 * newest, which slides into place while the older ones trail off to the right.
	 */
	private static Vector messages = new Vector(3, 1);

	// counts paint cycles of the cursor blink
	private static long cursorTimer = 0;
	/**
	 * Top margin passed to the help text boxes: the small font height plus 13.
	 */
	private static int dialogMargin;
	private static byte stage;

	/**
	 * Sound and vibration choice set from settingsMode, each 0 or 1.
	 */
	public static byte soundOn = 0;
	public static byte vibrateOn = 0;
	/**
	 * When 1, paint shows prompt 31 and handleKeys waits for either answer bit to choose sound and
	 * vibration on or off.
	 */
	private static byte showNotice = 0;
	// forces language selection display upon app start-up
	private static byte languageSelect = 1;
	/**
	 * levelStatus index of a pending overwrite prompt, or -1; while it is 0 or more, paint shows
	 * prompt 135 and handleKeys waits for an answer.
	 */
	private static byte confirmIndex = -1;
	/**
	 * 1 shows prompt 32. It is -1 once stored preferences were found, which makes the language
	 * choice go to the notice prompt instead.
	 */
	private static byte showConfirm = 0;
	/**
	 * 1 shows the link prompt built from text 145. Answering with bit 0x200 requests the URL held
	 * in the application property and asks the application to close.
	 */
	private static byte showLink = 0;
	/**
	 * 1 while the score board is browsed from a menu; the 4 and 0x20 bits then switch tables and
	 * the 0x400 bit leaves.
	 */
	public static byte editMode = 0;
	/**
	 * 1 shows textMessage centred on screen until the 0x400 bit dismisses it.
	 */
	private static byte showText = 0;
	private String textMessage = null;

	// score recording
	public static int editState = 0;

	/**
	 * Cycled 0..3 by action 35; applySoundSettings turns each value into a sound and vibration
	 * pair.
	 */
	private static int settingsMode = 0;
	/**
	 * Letter under edit, 0..2; confirming on letter 2 moves it to 3, which ends the entry.
	 */
	private static int editPos = 0;
	/**
	 * Letter at editPos, wrapped so that it stays within A to Z.
	 */
	private static char editChar = 'A';

	// used to animate, size and position the accent panels behind some menu items
	private int slideX = 0;
	/**
	 * Current top of the accent tab; animatePanels eases it toward targetSlideY.
	 */
	private int slideY = 79;

	/**
	 * Set by drawMenuItems to one pixel above the selected item's text row.
	 */
	public int targetSlideY = 79;
	/**
	 * Width the tab eases toward: the selected item's text width plus 10, plus the icon width and
	 * 4 when an icon is shown.
	 */
	public int targetWidth = 0;
	/**
	 * Current tab width, eased toward targetWidth.
	 */
	private int panelWidth = 0;

	/**
	 * For each of up to five item slots: current and target button position, then current and
	 * target text x. animatePanels moves the first value of each pair toward the second.
	 */
	private static int[][] panelRects =
	{
		{ 0, 0, 2, 2 },
		{ 0, 0, 2, 2 },
		{ 0, 0, 2, 2 },
		{ 0, 0, 2, 2 },
		{ 0, 0, 2, 2 }
	};

	/**
	 * Horizontal run of the slanted ends of the tab.
	 */
	private int tabWidth = 22;

	/**
	 * Intro step. It starts at 1 (text box), then goes to 2 (splash image), then to 0 (animated
	 * splash), after which the intro ends.
	 */
	private byte introPhase = 1;
	/**
	 * 1 when the record store checked by menu 4 or 5 holds data; the new-game actions then ask
	 * through menu 10 first.
	 */
	private byte hasSave = 0;

	/**
	 * 1 while prepareGame still has to be called for the current intro step; the notice prompt
	 * also accepts its answer only while it is 1.
	 */
	private static byte introStage = 1;

	/**
	 * What menu 10 does on confirm: 1 and 3 start level type 1 without or with the timer, and 10
	 * opens menu 14. Actions 19, 20 and 21 set it.
	 */
	private byte pendingAction = -1;
	/**
	 * Per-menu images: the keypad preview for menu 16 and, in iconImage, the arrow, the slider
	 * strip or the item icon; each is released when its menu is left.
	 */
	public Image previewImage;
	public Image iconImage;
	public Image endingImage = null;

	/**
	 * Index of the ending text to show, or -1. recordResult sets it for tables 15 and above, and
	 * while it is set paint draws the ending screen instead of the menus.
	 */
	private int endingIndex = -1;

	/**
	 * Frame of the splash strip, 0..3, taken from the elapsed intro time in 150 ms steps.
	 */
	public int animStep = 0;

	/**
	 * Reads the preferences record, loads a language and the stored times, starts the intro timer
	 * and opens menu i with argument j, then swaps in menu 7's items for the start-up language
	 * list.
	 */
	private MenuScreen(Game gameInst, String data, String file, String title, int i, int j)
	{
		// These images are static, so any left over from an earlier instance are released here.
		bannerImage = null;
		splashImage = null;
		splashOverlay = null;

		game = gameInst;

		dialogMargin = Game.smallFont.height + 5;
		dialogMargin += 8;
		String prefsData = null;

		// The record holds single digits in this order: sound, vibration, language, four
		// level-status flags and keypad mode, as written by the save calls below.
		Resources.openStore("MS_Settings");
		if ((prefsData = Resources.readStore()) != null && prefsData.length() >= 2)
		{
			// The stored language is loaded at once and then handed to pendingLanguage so that the
			// first showScreen preselects it; languageIndex goes back to -1.
			languageIndex = Byte.parseByte(prefsData.charAt(2) + "");

			Resources.loadLanguage(data + languageFiles[languageIndex]);
			if (languageIndex != -1)
				pendingLanguage = languageIndex;
			languageIndex = -1;

			Game.soundFlag = Byte.parseByte(prefsData.charAt(0) + "");
			Game.vibrateFlag = Byte.parseByte(prefsData.charAt(1) + "");
			game.levelStatus[0] = Byte.parseByte(prefsData.charAt(3) + "");
			game.levelStatus[1] = Byte.parseByte(prefsData.charAt(4) + "");
			game.levelStatus[2] = Byte.parseByte(prefsData.charAt(5) + "");
			game.levelStatus[3] = Byte.parseByte(prefsData.charAt(6) + "");

			// Preferences exist, so the language list still opens, but showConfirm -1 makes the
			// language choice go to the notice prompt instead of the sound question.
			confirmIndex = -1;
			languageSelect = 1;
			showConfirm = -1;

			Game.keypadMode = Byte.parseByte(prefsData.charAt(7) + "");

			showLink = -1;
			showNotice = 0;
			showText = -1;
		}
		else
		{
			// no preference data exists, provide default English
			Resources.loadLanguage(data + "eng.lng");
		}

		Resources.closeStore();
		// Replaces the built-in tables with any stored times.
		loadHighScores();

		JAmain.Systemgc();
		// A running intro timer makes showScreen skip the banner and puts paint into the intro
		// sequence.
		loadStart = System.currentTimeMillis();

		// Opens menu i (0 when called from the public constructor) with menuArg j.
		showScreen(data, file, i, j);
		// Puts the tab straight at y 100 instead of sliding it there.
		targetSlideY = 100;
		slideY = 100;

		// Sizes the tab to the selected item's text at once, so it does not grow from zero.
		panelWidth = targetWidth = Game.largeFont.width(Resources.text(itemTextIds[selectedItem])) + 5;

		// The items become menu 7's five language names for the start-up list, while menuId keeps
		// the value set by showScreen.
		itemTextIds = menuTable[7][0];
		itemFlags = menuTable[7][1];
	}

	/**
	 * Delegates with menu 0 and argument -1; title goes into the banner file slot and main into
	 * the unused title slot.
	 */
	public MenuScreen(Game gameInst, String data, String file, String title, String main)
	{
		this(gameInst, data, title, main, 0, -1);
	}

	// used for score recording
	public final void recordResult(String imageName, String path, int difficulty, int column, int time)
	{
		// Reloads the stored times before inserting, so the insert works on what was last saved,
		// or on the in-memory tables when nothing is stored.
		loadHighScores();
		editRow = -1;

		// When both are -1 there is no time to record, and only the menu is shown again.
		if (difficulty != -1 && column != -1)
		{
			difficultyIndex = difficulty;
			subIndex = column;

			// Tables 15..17 are chosen by difficulty directly and also open the ending screen with
			// column as its text index; lastTick starts the ending's 4 second hold.
			if (difficulty >= 15)
			{
				highScoreTable = difficulty;
				endingIndex = column;
				lastTick = System.currentTimeMillis();
			}
			else
			{
				highScoreTable = tableIndex[difficulty][column];
			}

			// Copy of the table taken before the shift, because the rows are overwritten in place.
			String[][] temp = new String[10][2];
			int i;

			for (i = 0; i < 10; i++)
			{
				temp[i][0] = highScores[highScoreTable][i][0];
				temp[i][1] = highScores[highScoreTable][i][1];
			}

			// determine if name is to be entered
			for (i = 0; i < 10; i++)
			{
				// Finds the first row whose time is equal or slower, so a tie ranks above the old
				// entry. Example: 60 against table 0 (47, 52, 53, 55, 72, …) stops at row 4.
				if (time <= Integer.parseInt(temp[i][1]))
				{
					editRow = i;
					break;
				}
			}

			if (editRow == -1)
				editState = 0;
			else
			{
				editState = 1;
				// The new time goes into editRow, then every row from there down moves one place
				// lower and the old tenth entry is lost; the name in editRow keeps its old value
				// until the entry finishes.
				highScores[highScoreTable][editRow][1] = String.valueOf(time);
				editPos = 0;
				editChar = 'A';
				lastTick = System.currentTimeMillis();

				for (i = editRow; i < 9; i++)
				{
					highScores[highScoreTable][i + 1][0] = temp[i][0];
					highScores[highScoreTable][i + 1][1] = temp[i][1];
				}

				// Every name entry starts from AAA with the cursor on the first letter.
				editName = "AAA";
			}
		}

		// Always reopens menu 0 with the last banner name.
		showScreen(resourcePath, imageName, 0, -1);

		// Resets and refreshes the settings object once it has been picked up.
		if (settings != null)
		{
			settings.reset();
			settings.refresh();
		}

		// During name entry or browsing, the title bar shows the table's level name, and the
		// previous title is kept so that it can be restored.
		if (editMode == 1 || editState == 1)
		{
			savedTitle = lastTitle;
			addMessage(getLevelName());
		}
	}

	/**
	 * Opens menu 1 when isMain is true, otherwise menu 13 (menu 1's items with two of them
	 * hidden), both under the sf_menu.png banner.
	 */
	public final void showMainMenu(boolean isMain)
	{
		String imageName = "sf_menu.png";

		if (isMain)
		{
			showScreen(resourcePath, imageName, 1, -1);
			return;
		}
		showScreen(resourcePath, imageName, 13, -1);
	}

	/**
	 * Switches to menuId: stores the arguments, resets the selection and hidden flags, points the
	 * item arrays at the menuTable row, then applies that menu's setup and title. menuId must be
	 * 0..16.
	 */
	public final void showScreen(String resourcePath, String imageName, int menuId, int menuArg)
	{
		MenuScreen.menuId = (byte) menuId;
		MenuScreen.resourcePath = resourcePath;
		MenuScreen.menuArg = (byte) menuArg;
		MenuScreen.imageName = imageName;

		// the banner is only loaded once the intro is over
		if (loadStart == -1 && !Game.busy && imageName != null && !imageName.equals(""))
		{
			bannerImage = Resources.loadImage(resourcePath + imageName);
		}

		// The selection restarts at the first item unless a stored language is waiting to be
		// preselected.
		selectedItem = 0;

		if (pendingLanguage != -1)
		{
			selectedItem = pendingLanguage;
			pendingLanguage = -1;
		}

		hasSave = 0;

		// All five hidden flags are cleared before each menu hides its own items.
		for (int i = 0; i < itemHidden.length; i++)
			itemHidden[i] = 0;

		stage = 1;
		// These arrays are the menuTable rows themselves, so later writes through itemTextIds and
		// itemFlags change the table.
		itemTextIds = menuTable[menuId][0];
		itemFlags = menuTable[menuId][1];

		switch (menuId)
		{
			case 0:
			{
				// Menu 0 has an empty title, which draws no bar.
				addMessage("");

				// The fifth item (action 4) is hidden when the URL property is absent, but only
				// after the start-up language list has been dismissed.
				if (Game.midlet.getAppProperty("GMG-URL") == null && languageSelect == 0)
					itemHidden[4] = 1;
				break;
			}
			case 1:
			{
				addMessage(Resources.text(50));
				break;
			}
			case 2:
			{
				addMessage(Resources.text(4));

				// The labels mirror the stored preferences: digit 0 selects the sound label, digit
				// 1 the vibration label and digit 7 the keypad label.
				Resources.openStore("MS_Settings");
				String prefs = Resources.readStore();
				Resources.closeStore();

				if (prefs != null)
				{
					if (prefs.charAt(0) == '1')
					{
						menuTable[2][0][1] = 40;
						Game.soundFlag = 1;
					}
					else
					{
						menuTable[2][0][1] = 41;
						Game.soundFlag = 0;
					}
					if (prefs.charAt(1) == '1')
					{
						menuTable[2][0][2] = 16;
						Game.vibrateFlag = 1;
					}
					else
					{
						menuTable[2][0][2] = 22;
						Game.vibrateFlag = 0;
					}
					// Language label from the current language, for example 58 + 5 = 63 for
					// language 0; this needs languageIndex to be 0..4.
					menuTable[2][0][3] = (byte) (langOffsets[languageIndex] + 5);

					if (prefs.charAt(7) == '0')
					{
						menuTable[2][0][4] = 152;
						break;
					}
					menuTable[2][0][4] = 153;
					break;
				}

				// Without a stored record, only the sound label is set, from the current flag.
				menuTable[2][0][1] = (Game.soundFlag == 1 ? 40 : 41);
				break;
			}
			case 3:
			{
				addMessage(Resources.text(44));
				break;
			}
			case 4:
			{
				addMessage(Resources.text(17));
				// With no career record, the first item is hidden and the selection starts on item
				// 1; otherwise hasSave makes a new career ask for confirmation first.
				Resources.openStore("MS_Career");
				if (Resources.readStore() == null)
				{
					selectedItem = 1;
					itemHidden[0] = 1;
				}
				else
				{
					hasSave = 1;
				}

				Resources.closeStore();
				break;
			}
			case 5:
			{
				addMessage(Resources.text(0));
				Resources.openStore("MS_FreePlay");

				// The third item is inert text 180 (action -1) while freePlayState is 0, otherwise
				// text 146 with action 21; both writes go into menuTable.
				if (game.freePlayState == 0)
				{
					itemTextIds[2] = 180;
					itemFlags[2] = -1;
				}
				else
				{
					itemTextIds[2] = 146;
					itemFlags[2] = 21;
				}

				// A stored free-play game preselects the fourth item; without one that item is
				// hidden.
				if (Resources.readStore() != null)
				{
					hasSave = 1;
					selectedItem = 3;
				}
				else
				{
					itemHidden[3] = 1;
				}

				Resources.closeStore();
				break;
			}
			case 6:
			{
				// The title depends on the menu that opened this one.
				if (menuArg == 0)
					addMessage(Resources.text(71));
				else
					addMessage(Resources.text(12));

				break;
			}
			case 7:
			{
				addMessage(Resources.text(57));
				// The language list opens on the current language.
				selectedItem = languageIndex;
				break;
			}
			case 8:
			{
				addMessage(Resources.text(51));
				break;
			}
			case 9:
			{
				addMessage(Resources.text(54));
				break;
			}
			case 10:
			{
				addMessage(Resources.text(73));
				break;
			}
			case 11:
			{
				addMessage(Resources.text(89));
				break;
			}
			case 12:
			{
				addMessage(Resources.text(21));
				iconImage = Resources.loadImage(resourcePath + "V.png");
				break;
			}
			case 13:
			{
				addMessage(Resources.text(50));
				// Menu 13 is menu 1's items with the third and fifth hidden.
				itemHidden[4] = 1;
				itemHidden[2] = 1;
				break;
			}
			case 14:
			{
				addMessage(Resources.text(146));
				break;
			}
			case 15:
			{
				addMessage(Resources.text(146) + " - " + Resources.text(147));
				// Each custom value starts at 10 and the slider starts at its slowest repeat.
				customSize[0] = customSize[1] = customSize[2] = 10;
				sliderStep = 0;
				break;
			}
			case 16:
			{
				addMessage(Resources.text(154));

				// The keypad item shows the label of the current mode.
				if (Game.keypadMode == 0)
				{
					itemTextIds[0] = 152;
				}
				else
				{
					itemTextIds[0] = 153;
				}

				previewImage = Resources.loadImage(resourcePath + "anteprime.png");
				iconImage = Resources.loadImage(resourcePath + "arrow.png");
				break;
			}
			default:
				break;
		}

		JAmain.Systemgc();
	}

	/**
	 * Draws a centred question with the two answer labels in the bottom corners. The shorter label
	 * is padded with spaces so both boxes get the same width, so the length difference must not
	 * exceed the padding literal. altTitle, when given, goes on the next line.
	 */
	private void drawCaption(Graphics g, String menuTitle, String leftLabel, String rightLabel, String altTitle)
	{
		Game.largeFont.draw(g, menuTitle, (screenWidth - Game.largeFont.width(menuTitle)) / 2, screenHeight / 2);

		if (rightLabel.length() > leftLabel.length())
		{
			drawRightLabel(g, rightLabel);
			drawLeftLabel(g, leftLabel + "                            ".substring(0, rightLabel.length() - leftLabel.length()));
		}
		else
		{
			drawLeftLabel(g, leftLabel);
			drawRightLabel(g, "                      ".substring(0, leftLabel.length() - rightLabel.length()) + rightLabel);
		}

		if (altTitle != null)
			Game.largeFont.draw(g, altTitle, (screenWidth - Game.largeFont.width(altTitle)) / 2, screenHeight / 2 + Game.largeFont.height + 1);
	}

	/**
	 * Start-up language screen: title text 57 at y 10, the language items and the select label.
	 */
	private void drawHelp(Graphics g)
	{
		drawMenuBar(g, Resources.text(57), 0, 10);
		drawMenuItems(g);
		drawLeftLabel(g, Resources.text(75));
	}

	/**
	 * Draws one frame. A set modal flag fills the screen with its overlay and returns. Otherwise
	 * nothing is drawn during a game transition, then either the menu or the score board is drawn
	 * once the intro has ended, and otherwise the current intro step.
	 */
	public final void paint(Graphics g, int width, int height)
	{
		screenWidth = width;
		screenHeight = height;

		// Any modal flag clears the screen to the dark blue background before its overlay is
		// drawn.
		if (showNotice == 1 || languageSelect == 1 || showConfirm == 1 || showLink == 1 || showText == 1 || confirmIndex >= 0 || endingIndex >= 0)
		{
			g.setColor(0x3366);
			g.fillRect(0, 0, width, height);

			if (showNotice == 1)
			{
				drawCaption(g, Resources.text(31), Resources.text(33), Resources.text(34), null);
				return;
			}
			else if (languageSelect == 1)
			{
				drawHelp(g);
				return;
			}
			else if (showConfirm == 1)
			{
				drawCaption(g, Resources.text(32), Resources.text(33), Resources.text(34), null);
				return;
			}
			else if (showLink == 1)
			{
				// Text 145 holds the question and a second line separated by '|', so the separator
				// must be present.
				String link = Resources.text(145);
				drawCaption(g, link.substring(0, link.indexOf("|")), Resources.text(33), Resources.text(34), link.substring(link.indexOf("|") + 1));
				return;
			}
			else if (showText == 1)
			{
				// The large font is used only if the message fits with room to spare; otherwise
				// the medium font is used.
				if (Game.largeFont.width(textMessage) < width - 4)
					Game.largeFont.draw(g, textMessage, (width - Game.largeFont.width(textMessage)) >> 1, (height - Game.largeFont.height) >> 1);
				else
					Game.mediumFont.draw(g, textMessage, (width - Game.mediumFont.width(textMessage)) >> 1, (height - Game.mediumFont.height) >> 1);
				drawRightLabel(g, Resources.text(15));
				return;
			}
			else if (confirmIndex >= 0)
			{
				drawCaption(g, Resources.text(135), Resources.text(33), Resources.text(34), null);
				return;
			}
			else if (endingIndex >= 0)
			{
				drawEnding(g);
				return;
			}
		}

		// Nothing is drawn while the game reports a transition.
		if (game.isTransitioning())
			return;

		// A loadStart of -1 and no busy flag means the intro has ended.
		if (loadStart == -1 && !Game.busy)
		{
			g.setColor(0x3366);
			g.fillRect(0, 0, width, height);

			// The banner is shown only in plain menu mode, not on the score board.
			if (bannerImage != null && editMode == 0 && editState == 0)
			{
				g.drawImage(bannerImage, width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
			}

			// Menu mode: neither browsing nor entering scores.
			if (editMode != 1 && editState != 1)
			{
				drawMenuItems(g);

				if (menuId == 16)
				{
					// keypad layout preview with the direction digits around it
					int px = (width - iconImage.getWidth()) >> 1;
					// The keypad picture sits above two lines of medium text at the bottom of the
					// screen.
					int py = height - iconImage.getHeight() - 2 * Game.mediumFont.height;
					g.drawImage(iconImage, px, py, 0);
					// Takes the 24x61 top-left region of the preview image and centres it
					// horizontally on the icon.
					g.drawRegion(previewImage, 0, 0, 24, 61, 0, px + ((iconImage.getWidth() - 24) >> 1),
							py + (iconImage.getHeight() >> 1) - previewImage.getHeight() + 4, 0);

					// The four digits placed at the icon's corners depend on the keypad mode.
					if (Game.keypadMode == 0)
					{
						Game.largeFont.draw(g, "4", px - Game.largeFont.width("4"), py - Game.largeFont.height);
						Game.largeFont.draw(g, "2", px + iconImage.getWidth(), py - Game.largeFont.height);
						Game.largeFont.draw(g, "8", px - Game.largeFont.width("8"), py + iconImage.getHeight());
						Game.largeFont.draw(g, "6", px + iconImage.getWidth(), py + iconImage.getHeight());
					}
					else
					{
						Game.largeFont.draw(g, "1", px - Game.largeFont.width("4"), py - Game.largeFont.height);
						Game.largeFont.draw(g, "3", px + iconImage.getWidth(), py - Game.largeFont.height);
						Game.largeFont.draw(g, "7", px - Game.largeFont.width("8"), py + iconImage.getHeight());
						Game.largeFont.draw(g, "9", px + iconImage.getWidth(), py + iconImage.getHeight());
					}
				}

				String rightText;

				// Right label: text 71 on the top menu, text 10 on menus 1 and 13, and text 15
				// everywhere else.
				if (menuId == 0)
					rightText = Resources.text(71);
				else if (menuId != 1 && menuId != 13)
					rightText = Resources.text(15);
				else
					rightText = Resources.text(10);

				// An open text box replaces the footer; its title bar follows the box's titleY but
				// is never drawn above y 5.
				if (dialog != null)
				{
					boolean finished = dialog.draw(g);

					if (dialog.titleY > 5)
						drawMenuBar(g, dialogTitle, dialog.titleX, dialog.titleY);
					else
						drawMenuBar(g, dialogTitle, dialog.titleX, 5);

					drawRightLabel(g, Resources.text(15));

					// When draw reports the box is done, it is cancelled and dropped, and the menu
					// returns on the next frame.
					if (finished)
					{
						dialog.cancel();
						dialog = null;
					}
					return;
				}

				String leftText = Resources.text(75);

				// The custom-size menu uses text 151 on the left.
				if (menuId == 15)
					leftText = Resources.text(151);

				// Pads the shorter label with spaces so that both corner boxes match.
				if (leftText.length() > rightText.length())
				{
					drawLeftLabel(g, leftText);
					drawRightLabel(g, "                   ".substring(0, leftText.length() - rightText.length()) + rightText);
					return;
				}

				drawLeftLabel(g, leftText + "                            ".substring(0, rightText.length() - leftText.length()));
				drawRightLabel(g, rightText);
				return;
			}

			// Score board: the title bar at the top, then ten rows of name, minutes and seconds
			// centred as one block.
			short rowHeight = Game.mediumFont.height;
			drawMessages(g, 0);

			if (menuId == 3)
				drawRightLabel(g, Resources.text(15));

			// Ten rows are centred vertically and lifted by 20 pixels, and by one more row during
			// name entry to make room for the instructions below.
			int y = (height - rowHeight * 10) / 2 - 20;
			// The block width allows a four-letter name column and 14 digits plus 35 pixels, and
			// the block is shifted 20 pixels right.
			int x = (width - (Game.mediumFont.width("WWWW") + Game.mediumFont.width("00000000000000") + 35)) / 2 + 20;
			String[][] table = highScores[highScoreTable];

			if (editState == 1)
				y -= rowHeight;

			// Each letter gets a cell as wide as W and is centred within it, which keeps the
			// columns fixed.
			int letterWidth = Game.mediumFont.width("W");

			for (int i = 0; i < 10; i++)
			{
				if (editState == 1 && editRow == i)
				{
					int tx = 0;

					for (int name = 0; name < editName.length(); name++)
					{
						String ch = String.valueOf(editName.charAt(name));

						// The letter under the cursor is drawn for 3 paints and hidden for the
						// next 4 (cursorTimer 3..6, then reset to 0). The timer counts paints, not
						// time.
						if (editPos == name)
						{
							if (cursorTimer < 3)
							{
								Game.mediumFont.draw(g, ch, x + tx + ((letterWidth - Game.mediumFont.width(ch)) >> 1), y + i * rowHeight);
								cursorTimer++;
							}
							else if (cursorTimer < 6)
							{
								cursorTimer++;
							}
							else
							{
								cursorTimer = 0;
							}
						}
						else
						{
							Game.mediumFont.draw(g, ch, x + tx + ((letterWidth - Game.mediumFont.width(ch)) >> 1), y + i * rowHeight);
						}

						tx += letterWidth;
					}
				}
				else
				{
					int tx = 0;

					for (int name = 0; name < editName.length(); name++)
					{
						// While a table switch is animating, the old snapshot is drawn instead of
						// the table; names are read as three letters, the length of editName.
						String ch = highScoreEdit != null ? highScoreEdit[i][0].charAt(name) + "" : table[i][0].charAt(name) + "";
						Game.mediumFont.draw(g, ch, x + tx + ((letterWidth - Game.mediumFont.width(ch)) >> 1), y + i * rowHeight);
						tx += letterWidth;
					}
				}

				// Times are whole seconds; for example, 132 gives 2 minutes and 12 seconds.
				int time = highScoreEdit != null ? Integer.valueOf(highScoreEdit[i][1]) : Integer.valueOf(table[i][1]);
				int secs = time % 60;
				int mins = time / 60;
				int leftx = x + Game.mediumFont.width("WWWW");
				int rowY = y + i * rowHeight;

				if (mins > 0)
				{
					String minText;

					// Leading '0' characters from the padded minutes become spaces so the column
					// lines up on the right; for example, '002' becomes '  2'.
					if ((minText = Game.padNumber(String.valueOf(mins), 3)).startsWith("00"))
					{
						minText = "  " + minText.substring(2);
					}
					else if (minText.startsWith("0"))
					{
						minText = " " + minText.substring(1);
					}

					Game.mediumFont.draw(g, minText, leftx, rowY);
				}

				// The minutes column is reserved even when mins is 0 and nothing is drawn, so the
				// seconds always line up.
				leftx += Game.mediumFont.width("000") + BitmapFont.spacing[2][1];

				if (mins > 0)
					Game.mediumFont.draw(g, Resources.text(160), leftx, rowY);

				leftx += Game.mediumFont.width(Resources.text(160) + "  ");

				String secText = Game.padNumber(String.valueOf(secs), 2);
				// Seconds are right-aligned within the width of two digits.
				Game.mediumFont.draw(g, secText, leftx + (Game.mediumFont.width("00") - Game.mediumFont.width(secText)), rowY);
				leftx += Game.mediumFont.width("00") + BitmapFont.spacing[2][1];
				Game.mediumFont.draw(g, Resources.text(161), leftx, rowY);
			}

			// blink the cursor
			long now;

			// Flips the blink state every 500 ms of wall time, however often paint runs.
			if ((now = System.currentTimeMillis()) - lastTick >= 500)
			{
				blinkOn = !blinkOn;
				lastTick = now;
			}

			// Browsing: black outer triangles with smaller inner ones coloured by the blink, and
			// white on the side just used.
			if (editState == 0)
			{
				// arrow states
				g.setColor(0);
				// draw left arrow
				g.fillTriangle(25, height / 2 - 10, 25, height / 2 + 10, 15, height / 2);
				// draw right arrow
				g.fillTriangle(width - 15, height / 2, width - 25, height / 2 - 10, width - 25, height / 2 + 10);

				if (blinkOn)
					g.setColor(0xff9600);

				if (arrowHighlight == 1)
					g.setColor(0xffffff);

				// draw left arrow
				g.fillTriangle(24, height / 2 - 7, 24, height / 2 + 7, 17, height / 2);
				g.setColor(0);

				if (blinkOn)
					g.setColor(0xff9600);

				if (arrowHighlight == 2)
					g.setColor(0xffffff);

				// draw right arrow
				g.fillTriangle(width - 17, height / 2, width - 24, height / 2 - 7, width - 24, height / 2 + 7);
				// The white highlight lasts a single paint.
				arrowHighlight = 0;
			}
			else
			{
				// Name entry instructions: text 69 must split on '|' into at least six lines,
				// which are stacked upward from 5 pixels above the bottom.
				String[] lines = Resources.split(Resources.text(69), "|");
				BitmapFont font = Game.mediumFont;
				font.draw(g, lines[0], (width - font.width(lines[0])) >> 1, height - 6 * font.height - 5);
				font.draw(g, lines[1], (width - font.width(lines[1])) >> 1, height - 5 * font.height - 5);
				font.draw(g, lines[2], (width - font.width(lines[2])) >> 1, height - 4 * font.height - 5);
				font.draw(g, lines[3], (width - font.width(lines[3])) >> 1, height - 3 * font.height - 5);
				font.draw(g, lines[4], (width - font.width(lines[4])) >> 1, height - 2 * font.height - 5);
				font.draw(g, lines[5], (width - font.width(lines[5])) >> 1, height - font.height - 5);
			}

			// Morphs the old table into the new one, with row i starting i % 3 frames late.
			if (highScoreEdit != null)
			{
				for (int i = 0; i < 10; i++)
				{
					int pos;

					// For pos 0..2, one name letter per frame is replaced with the new table's
					// letter; for pos 4..17, the displayed time is mixed.
					if ((pos = animFrame - (i % 3)) >= 0 && pos < 3)
					{
						// fill each letter from left to right on 3-frame delay
						highScoreEdit[i][0] = highScoreEdit[i][0].substring(0, pos) + table[i][0].charAt(pos) + highScoreEdit[i][0].substring(pos + 1);
					}
					else if (pos >= 4 && pos < 18)
					{
						// blend the new time into the old one character by character
						String mins = (Integer.parseInt(highScoreEdit[i][1]) / 60) + "";
						String secs = (Integer.parseInt(highScoreEdit[i][1]) % 60) + "";
						String mins2 = (Integer.parseInt(table[i][1]) / 60) + "";
						String secs2 = (Integer.parseInt(table[i][1]) % 60) + "";
						// Both times are formatted the same way; the new one supplies the first
						// pos - 2 characters and the old one the rest, and the mix is parsed back
						// into total seconds. At pos 4, for example, the first two minute digits
						// come from the new time.
						String formattedTime = Game.padNumber(mins, 3) + " " + Resources.text(160) + " " + Game.padNumber(secs, 2) + " " + Resources.text(161);
						String formattedTime2 = Game.padNumber(mins2, 3) + " " + Resources.text(160) + " " + Game.padNumber(secs2, 2) + " " + Resources.text(161);
						String time = formattedTime2.substring(0, pos - 3 + 1) + formattedTime.substring(pos + 1 - 3);
						int mins3 = Integer.parseInt(time.substring(0, time.indexOf(' ')));
						int secs3 = Integer.parseInt(time.substring(time.indexOf(Resources.text(160) + " ") + 4, time.indexOf(" " + Resources.text(161))));
						highScoreEdit[i][1] = String.valueOf(mins3 * 60 + secs3);
					}
				}

				animFrame++;

				// After 8 frames the snapshot is dropped and the table is drawn directly again.
				if (animFrame == 8)
				{
					highScoreEdit = null;
					animFrame = 0;
				}
			}
			return;
		}

		// Sets up the intro step when its resource is missing: phase 0 loads the splash and its
		// strip, phase 1 creates the centred text box, phase 2 loads a second splash. Each setup
		// restarts the step timer.
		if ((splashImage == null && introPhase != 1) || (dialog == null && introPhase == 1))
		{
			if (introPhase == 0)
			{
				splashImage = Resources.loadImage(resourcePath + "javart.png");
				splashOverlay = Resources.loadImage(resourcePath + "a_x6y0.png");
			}
			else if (introPhase == 1)
			{
				splashImage = null;
				if (dialog == null)
					dialog = new TextBox(Resources.text(45), 0, 0, width, height, 0, 0, 0, 1152, Game.largeFont);
				dialog.y = (height - (dialog.lines * Game.largeFont.height)) / 2;
			}
			else if (introPhase == 2)
			{
				splashImage = Resources.loadImage(resourcePath + "eidos.png");
			}

			loadStart = System.currentTimeMillis();
			game.resetState();
		}

		// A key press restarts the step's timer.
		if (game.wasKeyPressed())
		{
			loadStart = System.currentTimeMillis();
		}

		// Each step lasts 3 seconds, and the text step lasts 5.
		int delay = 3000;

		if (introPhase == 1)
		{
			delay = 5000;
		}

		// For example, 320 ms gives frame 2; the value is capped at 3, the strip's last frame.
		animStep = (int) (System.currentTimeMillis() - loadStart) / 150;

		if (animStep > 3)
			animStep = 3;

		// Once a step's time is up, prepareGame is called once, and the code then waits for the
		// transition to finish before advancing.
		if (System.currentTimeMillis() - loadStart >= delay && !Game.busy)
		{
			if (introStage == 1)
			{
				game.prepareGame();
				introStage = 0;
			}

			if (!game.isTransitioning())
			{
				// Phase 0 is the last step: loadStart -1 ends the intro and the menu banner is
				// loaded.
				if (introPhase == 0)
				{
					loadStart = -1;
					game.resetState();
					splashImage = null;
					splashOverlay = null;
					JAmain.Systemgc();
					bannerImage = Resources.loadImage(resourcePath + imageName);
					return;
				}
				else if (introPhase == 1)
				{
					introPhase = 2;
					dialog.cancel();
					dialog = null;
				}
				else if (introPhase == 2)
				{
					introPhase = 0;
					splashImage = null;
					JAmain.Systemgc();
				}

				// Re-arms prepareGame for the next step.
				introStage = 1;
			}
		}
		else
		{
			// Within a step, whichever of the splash and the text box exists is drawn.
			if (splashImage == null && dialog == null)
				return;

			if (splashImage != null)
			{
				g.setColor(0xffffff);
				g.fillRect(0, 0, width, height);
				g.drawImage(splashImage, (width - splashImage.getWidth()) >> 1, (height - splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
			}

			if (dialog != null)
			{
				g.setColor(0x3366);
				g.fillRect(0, 0, width, height);
				dialog.draw(g);
			}

			if (introPhase == 0)
			{
				// The strip holds four frames side by side; animStep picks one, drawn 12 pixels
				// right and 5 down from the splash's corner.
				g.drawRegion(splashOverlay, (splashOverlay.getWidth() >> 2) * animStep, 0, splashOverlay.getWidth() >> 2, splashOverlay.getHeight(), 0,
						((width - splashImage.getWidth()) >> 1) + 12, ((height - splashImage.getHeight()) >> 1) + 5, 0);
			}
		}
	}

	/**
	 * Releases the banner before starting level type with the timer option and a third argument of
	 * 0.
	 */
	private void loadLevel(byte type, boolean showTimer)
	{
		bannerImage = null;
		JAmain.Systemgc();
		game.startLevel(type, showTimer, (byte) 0);
	}

	/**
	 * When slot 0's status is 1, it only raises prompt 0; otherwise it releases the banner and
	 * starts at backLevel.
	 */
	private void loadLevelChecked(byte type, boolean showTimer, byte backLevel)
	{
		if (game.levelStatus[0] == 1)
		{
			confirmIndex = 0;
		}
		else
		{
			bannerImage = null;
			JAmain.Systemgc();
			game.startLevelAt(type, showTimer, (byte) 0, backLevel);
		}
	}

	private static void setSoundFlags(byte isSoundOn, byte isVibrateOn)
	{
		soundOn = isSoundOn;
		vibrateOn = isVibrateOn;
	}

	/**
	 * Maps settingsMode to a pair and to the label of menu 2's first item: 0 both off (text 36), 1
	 * both on (35), 2 sound only (37), 3 vibration only (38). When either is on, sound 2 plays as
	 * feedback.
	 */
	private void applySoundSettings()
	{
		if (settingsMode == 0)
		{
			soundOn = 0;
			vibrateOn = 0;
			menuTable[2][0][0] = 36;
		}
		else if (settingsMode == 1)
		{
			soundOn = 1;
			vibrateOn = 1;
			menuTable[2][0][0] = 35;
		}
		else if (settingsMode == 2)
		{
			soundOn = 1;
			vibrateOn = 0;
			menuTable[2][0][0] = 37;
		}
		else if (settingsMode == 3)
		{
			soundOn = 0;
			vibrateOn = 1;
			menuTable[2][0][0] = 38;
		}

		setSoundFlags(soundOn, vibrateOn);
		Settings.applyFlags(soundOn == 1, vibrateOn == 1);

		if (soundOn == 1 || vibrateOn == 1)
			settings.play(2);
	}

	/**
	 * Handles one key bitmask. Modal states consume the key and return first, then the intro
	 * blocks input, then an open text box takes the key. After that come name entry, the custom
	 * sliders, confirm, back, table switching and finally moving the selection.
	 */
	public final void handleKeys(int k)
	{
		if (game.isLocked())
			return;

		if (showNotice == 1)
		{
			// Either answer closes the notice, but only when no transition is running and
			// prepareGame is armed. Bit 0x400 turns sound and vibration off; the other bit turns
			// both on.
			if (((k & 0x200) != 0 || (k & 0x400) != 0) && !game.isTransitioning() && introStage == 1)
			{
				introStage = 1;
				showNotice = 0;
				game.prepareGame();

				if ((k & 0x400) != 0)
				{
					settingsMode = 0;
					soundOn = 0;
					vibrateOn = 0;
					menuTable[2][0][0] = 36;
				}
				else
				{
					settingsMode = 1;
					soundOn = 1;
					vibrateOn = 1;
					menuTable[2][0][0] = 35;
				}

				// Busy keeps the banner from loading and, until settings is picked up, keeps menu
				// keys from being handled.
				Game.busy = true;
				Game.requestRepaint();
			}
			return;
		}
		else if (showConfirm == 1)
		{
			if ((k & 0x200) != 0 || (k & 0x400) != 0)
			{
				// Answering the sound question leads on to the notice prompt.
				showConfirm = 0;
				showNotice = 1;

				if ((k & 0x400) != 0)
					Game.soundFlag = 1;
				else
					Game.soundFlag = 0;

				// The record is rebuilt by joining digits, so each value must be a single digit;
				// languageIndex must be 0..4 here.
				Resources.openStore("MS_Settings");
				Resources.writeStore(
						"" +
						Game.soundFlag +
						Game.vibrateFlag +
						languageIndex +
						game.levelStatus[0] +
						game.levelStatus[1] +
						game.levelStatus[2] +
						game.levelStatus[3] +
						Game.keypadMode
						);
				Resources.closeStore();
				Game.requestRepaint();
			}
			return;
		}
		else if (showLink == 1)
		{
			if ((k & 0x200) != 0 || (k & 0x400) != 0)
			{
				showLink = 0;

				// Only bit 0x200 follows the link; any failure is ignored and the prompt still
				// closes.
				if ((k & 0x200) != 0)
				{
					try
					{
						Game.midlet.platformRequest(Game.midlet.getAppProperty("GMG-URL"));
						Game.midlet.notifyDestroyed();
					}
					catch (Exception e)
					{
					}
				}

				Game.requestRepaint();
			}
			return;
		}

		if (endingIndex >= 0)
		{
			long tick = System.currentTimeMillis();

			// The ending cannot be dismissed within the first 4 seconds. The return keeps the
			// press from also acting on the menu below.
			if ((k & 0x100) != 0 && tick - lastTick >= 4000)
			{
				endingIndex = -1;
				Game.requestRepaint();
				endingImage = null;
			}
			return;
		}
		else
		{
			// Only bit 0x400 closes the message; bit 0x200 only repaints.
			if (showText == 1)
			{
				if ((k & 0x200) != 0 || (k & 0x400) != 0)
				{
					if ((k & 0x400) != 0)
					{
						showText = 0;
						textMessage = null;
					}
					Game.requestRepaint();
				}
				return;
			}

			// Bit 0x200 starts through startLevelAt and then chooseSlot. Bit 0x400 sets that
			// slot's status to 0, saves it, then starts slot 0 at the selected level, or slots 1
			// and 3 through loadLevel without or with the timer.
			if (confirmIndex >= 0)
			{
				if ((k & 0x200) != 0 || (k & 0x400) != 0)
				{
					if ((k & 0x200) != 0)
					{
						bannerImage = null;
						JAmain.Systemgc();

						if (confirmIndex == 0)
							game.startLevelAt((byte) 0, false, (byte) 0, selectedItem);
						else
							game.startLevelAt((byte) 0, false, (byte) 0, (byte) 0);

						game.chooseSlot(confirmIndex);
					}
					else if ((k & 0x400) != 0)
					{
						game.levelStatus[confirmIndex] = 0;
						Resources.openStore("MS_Settings");
						Resources.writeStore(
								"" +
								Game.soundFlag +
								Game.vibrateFlag +
								languageIndex +
								game.levelStatus[0] +
								game.levelStatus[1] +
								game.levelStatus[2] +
								game.levelStatus[3] +
								Game.keypadMode
								);
						Resources.closeStore();

						if (confirmIndex == 0)
						{
							bannerImage = null;
							JAmain.Systemgc();
							game.startLevelAt((byte) 0, false, (byte) 0, selectedItem);
						}
						else if (confirmIndex == 1)
						{
							loadLevel((byte) 1, false);
						}
						else if (confirmIndex == 3)
						{
							loadLevel((byte) 1, true);
						}
					}
					confirmIndex = -1;
					Game.requestRepaint();
				}
				return;
			}

			// On the start-up language list, bit 2 moves up, bit 0x40 moves down, and bit 0x100 or
			// 0x200 chooses, using polled key state.
			if (languageSelect == 1)
			{
				int kc;

				// use polling or lack of event firing will prevent deep analog scrolling
				if (((kc = Game.pollKeys()) & 2) != 0 && selectedItem > 0)
					selectedItem--;
				else if ((kc & 0x40) > 0 && selectedItem < itemTextIds.length - 1)
					selectedItem++;
				else if ((kc & 0x100) > 0 || (kc & 0x200) > 0)
					languageIndex = selectedItem;

				// Once a language is chosen, it is loaded, the top menu's items take over and the
				// settings are written. With the sound question still due, sound is stored as 0
				// and prompt 32 follows; otherwise the notice comes next.
				if (languageIndex != -1)
				{
					Resources.loadLanguage(resourcePath + languageFiles[languageIndex]);
					game.languageLabel = Resources.text(164);
					languageSelect = 0;
					itemTextIds = menuTable[0][0];
					itemFlags = menuTable[0][1];

					if (showConfirm != -1)
					{
						showNotice = 0;
						showConfirm = 1;
						Resources.openStore("MS_Settings");
						Resources.writeStore(
								"0" +
								Game.vibrateFlag +
								languageIndex +
								game.levelStatus[0] +
								game.levelStatus[1] +
								game.levelStatus[2] +
								game.levelStatus[3] +
								Game.keypadMode
								);
						Resources.closeStore();
					}
					else
					{
						showNotice = 1;
						showConfirm = 0;
						Resources.openStore("MS_Settings");
						Resources.writeStore(
								"" +
								Game.soundFlag +
								Game.vibrateFlag +
								languageIndex +
								game.levelStatus[0] +
								game.levelStatus[1] +
								game.levelStatus[2] +
								game.levelStatus[3] +
								Game.keypadMode
								);
						Resources.closeStore();
					}

					selectedItem = 0;

					if (Game.midlet.getAppProperty("GMG-URL") == null && languageSelect == 0)
						itemHidden[4] = 1;
				}
				Game.requestRepaint();
				return;
			}

			// Keys are ignored while busy until the settings object exists; it is then fetched
			// once.
			if (Game.busy && settings == null)
				return;

			if (settings == null)
				settings = Game.settings;
		}

		// No menu input during the intro.
		if (loadStart != -1)
			return;

		// With a text box open, bit 0x400 dismisses it and every other key goes to the box.
		if (dialog != null)
		{
			if ((k & 0x400) != 0)
			{
				dialog.dismiss();
				return;
			}
			dialog.handleKeys(k);
			return;
		}

		// Bit 0x40 steps the letter back and bit 2 steps it forward, at most once per 300 ms; bits
		// 4 and 0x20 move the cursor within 0..2 and load that letter.
		if (editState == 1)
		{
			char prev = editChar;
			long tick = System.currentTimeMillis();

			if ((k & 0x40) != 0 && tick - game.lastKeyTime >= 300)
			{
				editChar--;
				blinkOn = true;
				game.lastKeyTime = tick;
				lastTick = tick;
			}
			else if ((k & 2) != 0 && tick - game.lastKeyTime >= 300)
			{
				editChar++;
				blinkOn = true;
				game.lastKeyTime = tick;
				lastTick = tick;
			}
			else if ((k & 4) != 0)
			{
				editPos--;

				if (editPos < 0)
					editPos = 0;

				editChar = editName.charAt(editPos);
				Game.requestRepaint();
			}
			else if ((k & 0x20) != 0)
			{
				editPos++;

				if (editPos > 2)
					editPos = 2;

				editChar = editName.charAt(editPos);
				Game.requestRepaint();
			}

			// The alphabet wraps: stepping back from A gives Z and stepping on from Z gives A.
			if (editChar < 'A')
				editChar = 'Z';

			if (editChar > 'Z')
				editChar = 'A';

			// Only a changed letter is written into editName.
			if (prev != editChar)
			{
				try
				{
					editName = editName.substring(0, editPos) + String.valueOf(editChar) + editName.substring(editPos + 1);
				}
				catch (Exception e)
				{
				}
			}
		}

		// Bits 0x20 and 4 raise or lower the selected value with auto-repeat; releasing both bits
		// resets the repeat and the delay.
		if (menuId == 15)
		{
			long tick = System.currentTimeMillis();

			if ((k & 0x20) > 0 && tick - game.lastKeyTime >= sliderDelays[sliderStep])
			{
				if (sliderRepeat < 15)
					customSize[selectedItem]++;
				else
					customSize[selectedItem] += 3;

				game.lastKeyTime = tick;

				if (sliderRepeat < 15)
					sliderRepeat++;
			}
			else if ((k & 4) > 0 && tick - game.lastKeyTime >= sliderDelays[sliderStep])
			{
				if (sliderRepeat < 15)
					customSize[selectedItem]--;
				else
					customSize[selectedItem] -= 3;

				game.lastKeyTime = tick;

				if (sliderRepeat < 15)
					sliderRepeat++;
			}
			else if ((k & 4) == 0 && (k & 0x20) == 0)
			{
				game.lastKeyTime = tick;
				sliderStep = 0;
				sliderRepeat = 0;
			}

			// For example, after 3 steps the delay drops from 400 to 250 ms, after 7 to 0, and
			// after 15 each step changes the value by 3.
			if (sliderStep == 0 && sliderRepeat >= 3)
				sliderStep++;
			else if (sliderStep == 1 && sliderRepeat >= 7)
				sliderStep++;

			// Width and height stay within 2..40 and the count stays below the number of cells;
			// for example, 9 by 9 allows at most 80.
			if (selectedItem == 0)
			{
				if (customSize[0] < 2)
				{
					customSize[0] = 2;
				}
				else if (customSize[0] > 40)
				{
					customSize[0] = 40;
				}

				if (customSize[2] > customSize[0] * customSize[1] - 1)
				{
					customSize[2] = customSize[0] * customSize[1] - 1;
				}
			}
			else if (selectedItem == 1)
			{
				if (customSize[1] < 2)
				{
					customSize[1] = 2;
				}
				else if (customSize[1] > 40)
				{
					customSize[1] = 40;
				}

				if (customSize[2] > customSize[0] * customSize[1] - 1)
				{
					customSize[2] = customSize[0] * customSize[1] - 1;
				}
			}
			else if (selectedItem == 2)
			{
				if (customSize[2] < 1)
					customSize[2] = 1;
				else if (customSize[2] > customSize[0] * customSize[1] - 1)
					customSize[2] = customSize[0] * customSize[1] - 1;
			}
		}

		// Bits 0x100 and 0x200 confirm.
		if ((k & 0x100) != 0 || (k & 0x200) != 0)
		{
			// During name entry, bit 0x100 moves to the next letter; after the third, the name is
			// stored in its row, all tables are saved and the title is restored.
			if ((k & 0x100) != 0 && editState == 1)
			{
				editPos++;

				if (editPos == 3)
				{
					editState = 0;
					highScores[highScoreTable][editRow][0] = editName;
					editName = "AAA";
					saveHighScores();

					if (menuId == 3)
						addMessage(Resources.text(44));
					else
						addMessage("");
				}
				else
				{
					editChar = editName.charAt(editPos);
				}

				Game.requestRepaint();
				return;
			}

			// While scores are shown, confirm does nothing more.
			if (editMode == 1 || editState == 1)
			{
				return;
			}

			// Runs the selected item's action id.
			handleMenuAction(itemFlags[selectedItem]);
			Game.requestRepaint();
		}

		// Back ends score browsing by restoring the saved title. Elsewhere each menu opens its
		// parent, mostly the menu given as menuArg.
		if ((k & 0x400) != 0 && editState != 1)
		{
			Game.requestRepaint();

			if (editMode == 1)
			{
				editMode = 0;
				addMessage(savedTitle);

				if (menuId == 3)
				{
					addMessage(Resources.text(44));
					return;
				}

				addMessage("");
				return;
			}
			else if (menuId == 0)
			{
				// Back on the top menu opens menu 6 with argument 0.
				showScreen(resourcePath, null, 6, menuId);
			}
			else
			{
				switch (menuId)
				{
					case 1:
					case 13:
					{
						if (!game.isLocked())
						{
							game.openMenu(false);
						}
						break;
					}
					// Leaving menu 2 saves the preferences first.
					case 2:
					{
						Resources.openStore("MS_Settings");
						Resources.writeStore(
								"" +
								Game.soundFlag +
								"" +
								Game.vibrateFlag +
								"" +
								languageIndex +
								game.levelStatus[0] +
								game.levelStatus[1] +
								game.levelStatus[2] +
								game.levelStatus[3] +
								Game.keypadMode
								);
						Resources.closeStore();

						showScreen(resourcePath, null, menuArg, 2);
						break;
					}
					case 3:
					{
						showScreen(resourcePath, "int.png", 0, 3);
						break;
					}
					case 4:
					{
						showScreen(resourcePath, null, 3, 4);
						break;
					}
					case 5:
					{
						showScreen(resourcePath, null, 3, 5);
						break;
					}
					case 6:
					{
						showScreen(resourcePath, null, menuArg, 6);
						break;
					}
					case 7:
					{
						// Leaving the language list returns to the menu recorded in pendingMenu.
						showScreen(resourcePath, null, 2, pendingMenu);
						break;
					}
					case 8:
					{
						showScreen(resourcePath, "sf_menu.png", 1, 8);
						break;
					}
					case 9:
					{
						showScreen(resourcePath, null, 4, 9);
						break;
					}
					case 10:
					{
						showScreen(resourcePath, null, 5, 10);
						break;
					}
					case 11:
					{
						showScreen(resourcePath, null, 3, 11);
						break;
					}
					case 12:
					{
						iconImage = null;
						showScreen(resourcePath, null, 4, 12);
						break;
					}
					case 14:
					{
						showScreen(resourcePath, null, 5, 14);
						break;
					}
					case 15:
					{
						showScreen(resourcePath, null, 14, 15);
						iconImage = null;
						break;
					}
					case 16:
					{
						// drop the keypad preview images
						iconImage = null;
						previewImage = null;
						JAmain.Systemgc();
						showScreen(resourcePath, null, 2, pendingMenu);
						break;
					}
					default:
						break;
				}
			}
		}

		// While browsing, bits 4 and 0x20 step through the 18 tables with wraparound and snapshot
		// the old table for the morph; k becomes 0 so that the key is not used again below.
		if ((k & 4) != 0 && editMode == 1)
		{
			highScoreEdit = new String[10][2];

			for (int i = 0; i < 10; i++)
			{
				highScoreEdit[i][0] = highScores[highScoreTable][i][0];
				highScoreEdit[i][1] = highScores[highScoreTable][i][1];
			}

			if (highScoreTable > 0)
				highScoreTable--;
			else
				highScoreTable = 17;

			animFrame = 0;
			arrowHighlight = 1;
			Game.requestRepaint();
			k = 0;
			lastTick = System.currentTimeMillis();
			addMessage(getLevelName());
		}
		else if ((k & 0x20) != 0 && editMode == 1)
		{
			highScoreEdit = new String[10][2];

			for (int i = 0; i < 10; i++)
			{
				highScoreEdit[i][0] = highScores[highScoreTable][i][0];
				highScoreEdit[i][1] = highScores[highScoreTable][i][1];
			}

			if (highScoreTable < 17)
				highScoreTable++;
			else
				highScoreTable = 0;

			animFrame = 0;
			arrowHighlight = 2;
			Game.requestRepaint();
			k = 0;
			lastTick = System.currentTimeMillis();
			addMessage(getLevelName());
		}

		if (editState == 1 || editMode == 1)
		{
			return;
		}

		// Bit 0x40 moves the selection down and bit 2 moves it up, both with wraparound and
		// skipping hidden items, so at least one item must be visible.
		if ((k & 0x40) != 0)
		{
			do
			{
				if (++selectedItem >= itemTextIds.length)
					selectedItem = 0;
			}
			while (itemHidden[selectedItem] == 1);

			Game.requestRepaint();
			return;
		}

		if ((k & 2) != 0)
		{
			do
			{
				if (--selectedItem < 0)
					selectedItem = (byte) (itemTextIds.length - 1);
			}
			while (itemHidden[selectedItem] == 1);

			Game.requestRepaint();
		}
	}

	// stored as comma separated name,time pairs
	private static void loadHighScores()
	{
		Resources.openStore("Javart_HS");
		String data = Resources.readStore();
		Resources.closeStore();

		// With nothing stored, the built-in tables are kept.
		if (data == null || data.equals(""))
		{
			return;
		}

		int indexFrom = 0;

		// Reads up to 18 times 10 pairs in order; at a missing comma reading stops and the
		// remaining entries keep their values.
		for (int r = 0; r < 18; r++)
		{
			for (int c = 0; c < 10; c++)
			{
				// read name
				int nameEnd = data.indexOf(",", indexFrom);

				if (nameEnd == -1)
					break;

				highScores[r][c][0] = data.substring(indexFrom, nameEnd);
				indexFrom = nameEnd + 1;

				// read time
				int timeEnd = data.indexOf(",", indexFrom);

				if (timeEnd == -1)
					break;

				highScores[r][c][1] = data.substring(indexFrom, timeEnd);
				indexFrom = timeEnd + 1;
			}
		}
	}

	/**
	 * Writes all 180 entries as name and time, each followed by a comma, so the string ends with a
	 * comma, which loadHighScores needs to read the last time.
	 */
	private static void saveHighScores()
	{
		String data = "";

		for (int r = 0; r < 18; r++)
		{
			for (int c = 0; c < 10; c++)
			{
				data += String.valueOf(highScores[r][c][0]);
				data += ",";
				data += String.valueOf(highScores[r][c][1]);
				data += ",";
			}
		}

		Resources.openStore("Javart_HS");
		Resources.writeStore(data);
		Resources.closeStore();
	}

	/**
	 * Builds the title of highScoreTable. Tables 15..17 combine text 39 with texts 26..28. The
	 * others derive row and column (table 7 gives row 2, column 1) and combine text 182, the round
	 * name and texts 26..28. difficultyIndex and subIndex are updated as a side effect.
	 */
	private static String getLevelName()
	{
		String levelName = "";

		if (highScoreTable >= 15)
		{
			levelName += Resources.text(39) + " " + Resources.text(highScoreTable - 15 + 26);
		}
		else
		{
			// get row
			if (highScoreTable >= 0 && highScoreTable <= 2)
				difficultyIndex = 0;
			else if (highScoreTable >= 3 && highScoreTable <= 5)
				difficultyIndex = 1;
			else if (highScoreTable >= 6 && highScoreTable <= 8)
				difficultyIndex = 2;
			else if (highScoreTable >= 9 && highScoreTable <= 11)
				difficultyIndex = 3;
			else if (highScoreTable >= 12 && highScoreTable <= 14)
				difficultyIndex = 4;

			// get column
			if (highScoreTable == 0 || highScoreTable == 3 || highScoreTable == 6 || highScoreTable == 9 || highScoreTable == 12)
				subIndex = 0;
			else if (highScoreTable == 1 || highScoreTable == 4 || highScoreTable == 7 || highScoreTable == 10 || highScoreTable == 13)
				subIndex = 1;
			else if (highScoreTable == 2 || highScoreTable == 5 || highScoreTable == 8 || highScoreTable == 11 || highScoreTable == 14)
				subIndex = 2;

			levelName += Resources.text(182) + "-" + Resources.text(Game.roundTextIds[difficultyIndex]) + " " + Resources.text(subIndex + 26);
		}

		return levelName;
	}

	/**
	 * Eases the tab and every item button toward their targets on each call; each step is a
	 * fraction of the remaining distance plus a minimum, so the target is always reached and then
	 * clamped.
	 */
	public final void animatePanels()
	{
		if (slideY != targetSlideY)
		{
			// Three quarters of the distance in 16.16 fixed point, plus 5 toward the target. For
			// example, from 79 to 100 the step is 15 + 5 = 20, and the next call overshoots and
			// clamps to 100.
			int speed = ((targetSlideY - slideY) << 16) * 3 >> 2 >> 16;

			if (targetSlideY > slideY)
			{
				speed += 5;
				slideY += speed;

				if (slideY > targetSlideY)
					slideY = targetSlideY;
			}
			else
			{
				speed -= 5;
				slideY += speed;

				if (slideY < targetSlideY)
					slideY = targetSlideY;
			}
		}

		if (panelWidth != targetWidth)
		{
			// Two thirds of the width difference plus 1. For example, from 30 to 60 the width goes
			// to 51, then 58, then 60.
			int shiftedFwd = (targetWidth - panelWidth) << 16;
			int shiftedFwd2 = shiftedFwd << 1;
			int mult = shiftedFwd2 / 3;
			int smoothness = mult >> 16;

			if (targetWidth > panelWidth)
			{
				smoothness++;
				panelWidth += smoothness;

				if (panelWidth > targetWidth)
					panelWidth = targetWidth;
			}
			else
			{
				smoothness--;
				panelWidth += smoothness;

				if (panelWidth < targetWidth)
					panelWidth = targetWidth;
			}
		}

		// Centres the tab horizontally on the screen.
		slideX = (screenWidth - panelWidth) >> 1;

		for (int i = 0; i < panelRects.length; i++)
		{
			if (panelRects[i][0] != panelRects[i][1])
			{
				// Buttons move half the remaining distance plus 1 per call.
				int speed = (panelRects[i][1] - panelRects[i][0]) >> 1;

				if (panelRects[i][1] > panelRects[i][0])
				{
					speed++;
					panelRects[i][0] += speed;

					if (panelRects[i][0] > panelRects[i][1])
						panelRects[i][0] = panelRects[i][1];
				}
				else
				{
					speed--;
					panelRects[i][0] += speed;

					if (panelRects[i][0] < panelRects[i][1])
						panelRects[i][0] = panelRects[i][1];
				}
			}

			if (panelRects[i][2] != panelRects[i][3])
			{
				// text offsets are expressed as whole numbers
				int speed = (panelRects[i][3] - panelRects[i][2]) >> 2;

				if (panelRects[i][3] > panelRects[i][2])
				{
					speed++;
					panelRects[i][2] += speed;

					if (panelRects[i][2] > panelRects[i][3])
						panelRects[i][2] = panelRects[i][3];
				}
				else
				{
					speed--;
					panelRects[i][2] += speed;

					if (panelRects[i][2] < panelRects[i][3])
						panelRects[i][2] = panelRects[i][3];
				}
			}
		}
	}

	/**
	 * Draws the orange tab at slideX and slideY with a slanted right end, plus a slanted left end
	 * in custom mode, then its outline, highlight and shadow lines.
	 */
	public final void drawPanelTab(Graphics g, boolean custom)
	{
		int height = Game.largeFont.height + 6;

		// Each call lifts slideY by 2 and animatePanels then moves it back, so at rest the tab is
		// drawn 2 pixels above targetSlideY.
		slideY -= 2;

		// Outside custom mode the tab starts at the left edge.
		if (!custom)
		{
			slideX = 0;
		}

		g.setColor(0xff9600);
		g.fillRect(slideX, slideY, panelWidth, height);

		g.fillTriangle(slideX + panelWidth, slideY, slideX + panelWidth + tabWidth, slideY + height, slideX + panelWidth, slideY + height);

		if (custom)
		{
			g.fillTriangle(slideX - tabWidth, slideY, slideX, slideY, slideX, slideY + height);
		}

		// outline
		g.setColor(0);
		// top
		g.drawLine(slideX, slideY, slideX + panelWidth, slideY);
		// bottom
		g.drawLine(slideX, slideY + height, slideX + panelWidth + tabWidth, slideY + height);
		// right tab
		g.drawLine(slideX + panelWidth, slideY, slideX + panelWidth + tabWidth, slideY + height);

		if (custom)
		{
			// left tab
			g.drawLine(slideX - tabWidth, slideY, slideX, slideY);
			g.drawLine(slideX - tabWidth, slideY, slideX, slideY + height);
		}

		// highlight
		g.setColor(0xffba91);
		g.fillRect(slideX, slideY + 1, panelWidth + 1, 2);

		if (custom)
		{
			g.drawLine(slideX, slideY + 1, slideX - tabWidth + 2, slideY + 1);
			g.drawLine(slideX, slideY + 2, slideX - tabWidth + 3, slideY + 2);
			g.setColor(0xffa061);
			g.drawLine(slideX - tabWidth + 6, slideY + 3, slideX, slideY + height - 3);
		}

		// bottom shadow
		g.setColor(0xff6000);
		g.drawLine(slideX, slideY + height - 2, slideX + panelWidth + tabWidth - 3, slideY + height - 2);
		g.drawLine(slideX, slideY + height - 1, slideX + panelWidth + tabWidth - 2, slideY + height - 1);
		// side tab
		g.setColor(0xff6b12);
		g.drawLine(slideX + panelWidth, slideY + 3, slideX + panelWidth + tabWidth - 6, slideY + height - 3);
	}

	/**
	 * Draws a label box at the bottom-left corner, sized to the text plus 2, with a slanted nub on
	 * its right.
	 */
	public static void drawLeftLabel(Graphics g, String text)
	{
		int y = screenHeight - Game.mediumFont.height + 2 - 3;
		int width = Game.mediumFont.width(text) + 2;
		int height = Game.mediumFont.height - 2 + 3;

		g.setColor(0);
		g.drawRect(0, y - 1, width, height);
		// bottom-right nub
		g.drawLine(width, y - 1, width + height + 1, y + height);
		g.setColor(0xff9600);
		g.fillRect(0, y, width + 1, height);

		// bottom-right nub
		g.fillTriangle(width + 1, y, width + 1, y + height, width + height + 1, y + height);
		// highlight
		g.setColor(0xfff3eb);
		g.drawLine(0, y, width, y);
		// bottom-right nub
		g.drawLine(width, y, width + height + 1, y + height + 1);
		g.setColor(0x9f4000);

		// drop-shadow
		g.drawLine(0, y + height - 1, width + height - 2, y + height - 1);
		Game.mediumFont.draw(g, text, 2, screenHeight - Game.mediumFont.height + 1 - 2);
	}

	/**
	 * Mirror of drawLeftLabel: a box at the bottom-right corner with a slanted nub on its left.
	 */
	public static void drawRightLabel(Graphics g, String text)
	{
		int x = screenWidth - Game.mediumFont.width(text) - 2;
		int y = screenHeight - Game.mediumFont.height + 2 - 3;
		int width = Game.mediumFont.width(text) + 2;
		int height = Game.mediumFont.height - 2 + 3;

		g.setColor(0);
		g.drawRect(x, y - 1, width + 1, height);
		// bottom-left nub
		g.drawLine(x, y - 1, x - height - 1, y + height);
		g.setColor(0xff9600);
		g.fillRect(x, y, width, height);

		// bottom-left nub
		g.fillTriangle(x, y, x, y + height, x - height, y + height);
		// highlight
		g.setColor(0xfff3eb);
		g.drawLine(x, y, x + width, y);
		// bottom-left nub
		g.drawLine(x, y, x - height - 1, y + height + 1);
		g.setColor(0x9f4000);

		// drop-shadow
		g.drawLine(x - height + 2, y + height - 1, x + width + height, y + height - 1);
		Game.mediumFont.draw(g, text, screenWidth - Game.mediumFont.width(text) - 2, screenHeight - Game.mediumFont.height + 1 - 2);
	}

	/**
	 * Animates and draws the title bars at height y. messages must hold at least one entry. Each
	 * older entry is placed one screen width right of the one before it and is removed once it
	 * passes screenWidth + 50.
	 */
	private void drawMessages(Graphics g, int y)
	{
		Object[] messageInstance;
		String text = (String) (messageInstance = (Object[]) messages.elementAt(0))[0];
		int offset = ((Integer) messageInstance[1]).intValue();

		if (!text.equals("") && offset < 0)
		{
			// The newest bar closes half the gap plus 1 per call; for example, -128 becomes -63,
			// then -31, then -15. On arrival, the older entries are dropped.
			offset += (-offset) / 2 + 1;

			if (offset >= 0)
			{
				offset = 0;

				// delete stale messages
				for (int i = messages.size(); i-- > 1;)
				{
					messages.removeElementAt(i);
				}
			}
		}
		else if (text.equals("") && offset < Game.smallFont.height + 2)
		{
			offset += Game.smallFont.height + 2 - offset / 2 + 1;

			if (offset >= Game.smallFont.height + 2)
			{
				offset = 0;

				// delete stale messages
				for (int i = messages.size(); i-- > 1;)
				{
					messages.removeElementAt(i);
				}
			}
		}

		messageInstance[1] = new Integer(offset);
		messages.setElementAt(messageInstance, 0);

		// Each older bar is laid out one screen width to the right of the previous one.
		for (int i = 1; i < messages.size(); i++)
		{
			messageInstance = (Object[]) messages.elementAt(i);
			offset += screenWidth;
			messageInstance[1] = new Integer(offset);

			messages.setElementAt(messageInstance, i);

			if (offset >= screenWidth + 50)
				messages.removeElementAt(i);
		}

		for (int i = 0; i < messages.size(); i++)
		{
			messageInstance = (Object[]) messages.elementAt(i);
			text = (String) messageInstance[0];
			offset = ((Integer) messageInstance[1]).intValue();
			drawMenuBar(g, text, offset, y);

			// A bar with text gets a slanted left end when it is first or follows an empty bar,
			// and a right end when it is last or is followed by an empty bar.
			if (!text.equals(""))
			{
				if (i == 0 || ((String) ((Object[]) messages.elementAt(i - 1))[0]).equals(""))
					drawLeftArrow(g, offset, y);

				if (i == messages.size() - 1 || ((String) ((Object[]) messages.elementAt(i + 1))[0]).equals(""))
					drawRightArrow(g, offset + screenWidth, y);
			}
		}
	}

	// slides in a new title unless it is already the current one
	private static void addMessage(String text)
	{
		if (lastTitle != null && lastTitle.toLowerCase().equals(text.toLowerCase()))
			return;

		lastTitle = text;
		int offset = 0;
		Object[] messageInstance = null;

		// The first message starts one screen to the left; later ones start one screen left of the
		// current newest, so they trail in behind it.
		if (messages.size() == 0)
		{
			offset = -screenWidth;
		}
		else
		{
			messageInstance = (Object[]) messages.elementAt(0);
			offset = ((Integer) messageInstance[1]).intValue() - screenWidth;
		}

		messageInstance = new Object[] { text, new Integer(offset) };
		messages.insertElementAt(messageInstance, 0);
	}

	/**
	 * Draws a full-width bar at x and y with the text split on '|': one line centred in a short
	 * bar, two lines in the same bar, three lines in a bar 10 pixels taller. An empty first part
	 * draws nothing.
	 */
	public static void drawMenuBar(Graphics g, String text, int x, int y)
	{
		BitmapFont font = Game.smallFont;

		// Small font by default; large when the text does not fit or scores are shown; medium
		// whenever the text is split.
		if (Game.smallFont.width(text) >= screenWidth - 16)
		{
			font = Game.largeFont;
		}

		if (editMode == 1 || editState == 1)
		{
			font = Game.largeFont;
		}

		int lines = 1;

		if (text.indexOf("|") != -1)
		{
			lines++;
		}

		int height = Game.smallFont.height + 6;
		String[] msgs = Resources.split(text, "|");

		// Any '|' sets lines to 2, so both two-part and three-part titles use the medium font.
		if (lines == 2 || msgs.length == 3)
		{
			font = Game.mediumFont;
		}

		int centerx = ((screenWidth - font.width(msgs[0])) >> 1) + x;
		int centerx2 = 0;

		if (!msgs[0].equals(""))
		{
			if (msgs.length == 3)
			{
				g.setColor(0x4499);
				g.fillRect(x, y + 1, screenWidth, height - 2 + 10);
				g.setColor(0x6c89c4);
				g.fillRect(x, y - 1, screenWidth, 2);
				g.setColor(0x2675);
				g.fillRect(x, y + height - 1 + 10, screenWidth, 2);

				if (msgs.length == 3)
				{
					font.draw(g, msgs[0], centerx, y - 2);

					y += Game.mediumFont.height / 2;
					y += 2;

					centerx2 = ((screenWidth - font.width(msgs[1])) >> 1) + x;
					font.draw(g, msgs[1], centerx2, y);

					y += Game.mediumFont.height / 2;
					y += 3;

					centerx2 = ((screenWidth - font.width(msgs[2])) >> 1) + x;
					font.draw(g, msgs[2], centerx2, y);
					return;
				}
			}
			else
			{
				g.setColor(0x4499);
				g.fillRect(x, y + 1, screenWidth, height - 2);
				g.setColor(0x6c89c4);
				g.fillRect(x, y - 1, screenWidth, 2);
				g.setColor(0x2675);
				g.fillRect(x, y + height - 1, screenWidth, 2);

				if (msgs.length == 2)
				{
					font.draw(g, msgs[0], centerx, y - 2);

					y += Game.mediumFont.height / 2;
					y += 2;

					centerx2 = ((screenWidth - font.width(msgs[1])) >> 1) + x;
					font.draw(g, msgs[1], centerx2, y);
					return;
				}

				font.draw(g, msgs[0], centerx, y + (height - font.height) / 2);
			}
		}
	}

	/**
	 * Slanted end drawn to the left of x, as tall as a bar.
	 */
	private static void drawLeftArrow(Graphics g, int x, int y)
	{
		int size = Game.smallFont.height + 6;
		g.setColor(0x4499);
		g.fillTriangle(x, y, x, y + size + 1, x - size - 1, y + size + 1);

		g.setColor(0x6c89c4);
		// left edge
		g.drawLine(x, y - 1, x - size - 1, y + size);
		g.drawLine(x - 1, y - 1, x - size - 2, y + size);
		g.setColor(0x2675);
		// bottom edge
		g.drawLine(x, y + size, x - size, y + size);
		g.drawLine(x, y + size - 1, x - size + 1, y + size - 1);
	}

	/**
	 * Slanted end drawn to the right of x, as tall as a bar.
	 */
	private static void drawRightArrow(Graphics g, int x, int y)
	{
		int size = Game.smallFont.height + 6;
		g.setColor(0x4499);

		g.fillTriangle(x, y, x + size + 1, y, x, y + size + 1);

		g.setColor(0x2675);
		// bottom edge
		g.drawLine(x, y + size, x + size + 1, y - 1);
		g.drawLine(x, y + size - 1, x + size, y - 1);

		g.setColor(0x6c89c4);
		// top edge
		g.drawLine(x, y - 1, x + size - 1, y - 1);
		g.drawLine(x, y, x + size - 2, y);
	}

	/**
	 * Lays out the current menu. A first pass sets each visible item's button targets and draws
	 * its button. The tab is then drawn and everything is animated. Titles follow on portrait
	 * screens, and a second pass draws the texts and records the selected row for the tab.
	 */
	private void drawMenuItems(Graphics g)
	{
		int menuItemVertGap = Game.largeFont.height + 3;
		String menuItem;
		int y = 0;

		// Portrait screens start texts at y 136 and buttons at 137; the start-up language list
		// starts both just below the title bar.
		if (screenWidth < screenHeight)
		{
			y = 136;
		}

		int gap = 0;

		if (screenWidth < screenHeight)
		{
			gap = 137;
		}

		if (languageSelect == 1)
		{
			y = Game.smallFont.height + 25;
			gap = y + 1;
		}

		if (menuId != 15)
		{
			for (int i = 0; i < itemTextIds.length; i++)
			{
				if (itemHidden[i] == 1)
					continue;

				boolean hasIcon = menuId == 12 && game.itemEnabled[i] == 1;
				menuItem = Resources.text(itemTextIds[i]);

				// Button target is the text width plus 5, plus 5 more when selected; text x target
				// is 2, or 7 when selected, so the selected item slides right.
				panelRects[i][1] = Game.largeFont.width(menuItem) + 5;

				if (iconImage != null && hasIcon)
					panelRects[i][1] += iconImage.getWidth() + 4;

				panelRects[i][3] = 2;

				if (i == selectedItem)
				{
					panelRects[i][1] += 5;
					panelRects[i][3] = 7;
				}

				// Items with action -1 get button style 0 and the others style 1.
				if (itemFlags[i] == -1)
					game.drawButton(g, gap - 3, panelRects[i][0], 3, Game.largeFont.height + 3,
							19, null, 0, 0, 0, 0, (byte) 0, true);
				else
					game.drawButton(g, gap - 3, panelRects[i][0], 3, Game.largeFont.height + 3,
							19, null, 0, 0, 0, 0, (byte) 1, true);

				// Buttons are spaced by the large font height plus 11, the same spacing as the
				// texts below.
				gap += menuItemVertGap + 8;
			}
		}

		// Slots past the menu's length shrink to zero width.
		for (int i = itemTextIds.length; i < panelRects.length; i++)
		{
			panelRects[i][1] = 0;
		}

		// draw tab
		drawPanelTab(g, menuId == 15);

		// do animations
		animatePanels();

		if (screenWidth < screenHeight)
		{
			drawMessages(g, 92);
		}

		for (int i = 0; i < itemTextIds.length; i++)
		{
			if (itemHidden[i] == 1)
				continue;

			boolean hasIcon = menuId == 12 && game.itemEnabled[i] == 1;
			menuItem = Resources.text(itemTextIds[i]);

			if (selectedItem == i)
			{
				// The tab follows the selected row, one pixel above its text.
				targetSlideY = y - 1;
				targetWidth = Game.largeFont.width(menuItem) + 10;

				if (hasIcon)
					targetWidth += iconImage.getWidth() + 4;
			}

			int centerx;

			// The custom menu centres its labels; other menus use the animated text x.
			if (menuId == 15)
			{
				centerx = (screenWidth - Game.largeFont.width(menuItem)) >> 1;
			}
			else
			{
				centerx = panelRects[i][2];
			}

			Game.largeFont.draw(g, menuItem, centerx, y);

			if (menuId == 15)
			{
				// Custom menu: under each label goes its value between two arrow regions cut from
				// the icon strip (13x13 at x 0 and x 37, with the 24x13 middle region between
				// them).
				y += menuItemVertGap + 2;

				g.drawRegion(iconImage, 0, 0, 13, 13, 0, ((screenWidth - 24) >> 1) - 16, y + 2, 0);
				g.drawRegion(iconImage, 37, 0, 13, 13, 0, ((screenWidth - 24) >> 1) + 27, y + 2, 0);
				g.drawRegion(iconImage, 13, 0, 24, 13, 0, (screenWidth - 24) >> 1, y + 2, 0);

				Game.largeFont.draw(g, "" + customSize[i], (screenWidth - Game.largeFont.width("" + customSize[i])) >> 1, y);
				y -= 2;
			}

			if (menuId == 12 && game.itemEnabled[i] == 1)
				g.drawImage(iconImage, centerx + Game.largeFont.width(menuItem) + 3, y + 2, 0);

			y += menuItemVertGap + 8;
		}
	}

	/**
	 * Ending screen: two header lines, the ending image, and two lines from text 157 + endingIndex
	 * split on '|'; after 4 seconds text 29 is added when winState is 1.
	 */
	private void drawEnding(Graphics g)
	{
		if (endingImage == null)
			endingImage = Resources.loadImage(resourcePath + "ending" + game.endingType + ".png");

		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		String text = Resources.text(155);
		Game.largeFont.draw(g, text, (screenWidth - Game.largeFont.width(text)) >> 1, 0);

		int y = 0 + Game.largeFont.height;

		String text2 = Resources.text(156);
		Game.largeFont.draw(g, text2, (screenWidth - Game.largeFont.width(text2)) >> 1, y);

		y += Game.largeFont.height;
		g.drawImage(endingImage, 0, y, 0);
		y += endingImage.getHeight();

		long tick = System.currentTimeMillis();

		if (endingIndex < 2)
		{
			String temp;
			String line = (temp = Resources.text(157 + endingIndex)).substring(0, temp.indexOf("|"));

			// The first line is hidden only for language 2 during the first 4 seconds when
			// winState is not 1.
			if (languageIndex != 2 || languageIndex == 2 && game.winState == 1 && tick - lastTick < 4000 || tick - lastTick >= 4000)
			{
				Game.largeFont.draw(g, line, (screenWidth - Game.largeFont.width(line)) >> 1, y);
			}

			int y2 = y + Game.largeFont.height;

			// The second line appears at once when winState is 1, otherwise after 4 seconds.
			if (game.winState == 1 && tick - lastTick < 4000 || tick - lastTick >= 4000)
			{
				String temp2;
				String line2 = (temp2 = Resources.text(157 + endingIndex)).substring(temp2.indexOf("|") + 1);
				Game.largeFont.draw(g, line2, (screenWidth - Game.largeFont.width(line2)) >> 1, y2);
			}
		}

		if (tick - lastTick >= 4000 && game.winState == 1)
		{
			String text3 = Resources.text(29);
			Game.largeFont.draw(g, text3, (screenWidth - Game.largeFont.width(text3)) >> 1, screenHeight - Game.largeFont.height - 1);
		}
	}

	/**
	 * Performs an item's action: opening submenus (passing the current menu as menuArg so it can
	 * be returned to), showing text boxes, starting games or changing settings. An action of -1 or
	 * an out-of-range selection does nothing.
	 */
	private void handleMenuAction(int actionId)
	{
		if (actionId == -1)
			return;
		else if (selectedItem >= itemTextIds.length)
			return;

		switch (actionId)
		{
			case 0:
			{
				showScreen(resourcePath, null, 3, menuId);
				break;
			}
			case 1:
			{
				showScreen(resourcePath, null, 2, menuId);
				break;
			}
			case 2:
			{
				if (dialog == null)
				{
					dialogTitle = Resources.text(52);
					dialog = new TextBox(Resources.text(74), 0, 0, screenWidth, screenHeight, 1, dialogMargin, 20, 2048, Game.largeFont);
				}
				break;
			}
			case 3:
			{
				if (dialog == null)
				{
					// About box: the body is text 162 with the application version inserted.
					dialogTitle = "Minesweeper Mobile";
					String data = Resources.text(162);
					String version = Game.midlet.getAppProperty("MIDlet-Version");

					// the version replaces the '#' placeholder
					int index = data.indexOf("#");
					data = data.substring(0, index) + version + data.substring(index + 1, data.length());
					dialog = new TextBox(data, 0, 0, screenWidth, screenHeight, 1, dialogMargin, 20, 2048, Game.largeFont);
				}
				break;
			}
			case 4:
			{
				// The link prompt is offered only when the URL property is set.
				if (Game.midlet.getAppProperty("GMG-URL") != null)
				{
					Game.requestRepaint();

					try
					{
						showLink = 1;
						return;
					}
					catch (Exception e)
					{
						textMessage = Game.midlet.getAppProperty("GMG-URL");
						showText = 1;
						return;
					}
				}
				break;
			}
			case 5:
			{
				showScreen(resourcePath, null, 4, menuId);
				break;
			}
			case 6:
			{
				showScreen(resourcePath, null, 5, menuId);
				break;
			}
			case 7:
			{
				loadLevel((byte) 0, true);
				break;
			}
			case 8:
			{
				showScreen(resourcePath, null, 11, menuId);
				break;
			}
			case 9:
			{
				// Starts score browsing on the current table, keeping the title to restore later.
				savedTitle = lastTitle;
				addMessage(getLevelName());
				editMode = 1;
				break;
			}
			case 10:
			{
				bannerImage = null;
				JAmain.Systemgc();
				game.loadLevel((byte) 0, (byte) -1, (byte) -1, (byte) 2);
				break;
			}
			case 11:
			{
				if (hasSave == 1)
					showScreen(resourcePath, null, 9, menuId);
				else
					showScreen(resourcePath, null, 12, menuId);

				break;
			}
			case 12:
			{
				if (dialog == null)
				{
					dialogTitle = Resources.text(6);
					dialog = new TextBox(Resources.text(97), 0, 0, screenWidth, screenHeight, 1, dialogMargin, 20, 2048, Game.largeFont);
				}
				break;
			}
			case 13:
			{
				bannerImage = null;
				JAmain.Systemgc();

				game.prepareGame();
				// Board presets passed to startGame: 9 by 9 with 10, 16 by 16 with 40, and 16 by
				// 30 with 99.
				game.startGame(9, 9, 10, (byte) 1);
				break;
			}
			case 14:
			{
				bannerImage = null;
				JAmain.Systemgc();

				game.prepareGame();
				game.startGame(16, 16, 40, (byte) 1);
				break;
			}
			case 15:
			{
				bannerImage = null;
				JAmain.Systemgc();

				game.prepareGame();
				game.startGame(16, 30, 99, (byte) 1);
				break;
			}
			// The custom menu needs the slider strip for its arrows.
			case 16:
			{
				showScreen(resourcePath, null, 15, menuId);
				iconImage = Resources.loadImage(resourcePath + "custom.png");
				break;
			}
			case 17:
			{
				bannerImage = null;
				JAmain.Systemgc();

				game.prepareGame();
				iconImage = null;
				game.startGame(customSize[0], customSize[1], customSize[2], (byte) 1);
				break;
			}
			case 18:
			{
				// Slot 0 with status 1 asks before starting.
				if (game.levelStatus[0] == 1)
				{
					confirmIndex = 0;
					break;
				}

				loadLevelChecked((byte) 0, false, selectedItem);
				iconImage = null;
				break;
			}
			case 19:
			{
				// With a saved game present, menu 10 asks first, and pendingAction remembers which
				// start was chosen.
				if (hasSave == 1)
				{
					pendingAction = 1;
					showScreen(resourcePath, null, 10, menuId);
					break;
				}

				if (game.levelStatus[1] == 1)
				{
					confirmIndex = 1;
					break;
				}

				loadLevel((byte) 1, false);
				break;
			}
			case 20:
			{
				if (hasSave == 1)
				{
					pendingAction = 3;
					showScreen(resourcePath, null, 10, menuId);
					break;
				}

				loadLevel((byte) 1, true);
				break;
			}
			case 21:
			{
				if (hasSave == 1)
				{
					pendingAction = 10;
					showScreen(resourcePath, null, 10, menuId);
					break;
				}

				showScreen(resourcePath, null, 14, menuId);
				break;
			}
			case 22:
			{
				bannerImage = null;
				JAmain.Systemgc();

				Resources.openStore("MS_FreePlay");
				// The first byte of the free-play record decides between loading level type 1 and
				// resuming; the record must hold at least one byte.
				byte[] saved = Resources.readBytes();
				Resources.closeStore();

				if (saved[0] == 1)
				{
					game.loadLevel((byte) 1, (byte) -1, (byte) -1, (byte) 2);
					break;
				}

				game.resumeGame();
				return;
			}
			case 23:
			{
				if (dialog == null)
				{
					dialogTitle = Resources.text(6);
					dialog = new TextBox(Resources.text(98), 0, 0, screenWidth, screenHeight, 1, dialogMargin, 20, 2048, Game.largeFont);
				}
				break;
			}
			case 24:
			{
				// Returns from a yes/no menu to the menu it came from.
				if (menuId == 6)
				{
					showScreen(resourcePath, null, menuArg, -1);
				}
				else if (menuId == 8)
				{
					showScreen(resourcePath, "sf_menu.png", 1, menuId);
				}
				else if (menuId == 9)
				{
					showScreen(resourcePath, null, 4, menuId);
				}
				else if (menuId == 10)
				{
					showScreen(resourcePath, null, 5, menuId);
				}
				break;
			}
			case 25:
			{
				// Yes: menu 6 opens one of two game pages by menuArg; menu 10 raises a prompt or
				// runs pendingAction; menu 8 selects option 0; menu 9 opens menu 12.
				if (menuId == 6)
				{
					if (menuArg == 0)
					{
						game.openFirstPage();
						break;
					}
					game.openSecondPage();
					break;
				}
				else if (menuId == 10)
				{
					if (pendingAction < game.levelStatus.length && game.levelStatus[pendingAction] == 1)
					{
						confirmIndex = pendingAction;
						break;
					}

					if (pendingAction == 1)
					{
						loadLevel((byte) 1, false);
						break;
					}

					if (pendingAction == 10)
					{
						showScreen(resourcePath, null, 14, menuId);
						break;
					}

					loadLevel((byte) 1, true);
					break;
				}
				else if (menuId == 8)
				{
					game.selectOption((byte) 0);
					break;
				}
				else if (menuId == 9)
				{
					showScreen(resourcePath, null, 12, menuId);
				}
				break;
			}
			case 26:
			{
				showScreen(resourcePath, null, 2, menuId);
				break;
			}
			case 27:
			{
				if (dialog == null)
				{
					dialogTitle = Resources.text(52);
					dialog = new TextBox(Resources.text(74), 0, 0, screenWidth, screenHeight, 1, dialogMargin, 20, 2048, Game.largeFont);
				}
				break;
			}
			case 28:
			{
				showScreen(resourcePath, null, 8, menuId);
				break;
			}
			case 29:
			{
				showScreen(resourcePath, null, 6, menuId);
				break;
			}
			case 30:
			{
				return;
			}
			case 31:
			{
				// A status of 0 becomes 2 before the slot is chosen.
				if (game.levelStatus[0] == 0)
				{
					game.levelStatus[0] = 2;
				}

				bannerImage = null;
				JAmain.Systemgc();
				game.chooseSlot((byte) 0);
				return;
			}
			case 32:
			{
				if (game.levelStatus[1] == 0)
				{
					game.levelStatus[1] = 2;
				}

				bannerImage = null;
				JAmain.Systemgc();
				game.chooseSlot((byte) 1);
				return;
			}
			case 33:
			{
				// On the language list the item index is the language index.
				languageIndex = selectedItem;
				Resources.loadLanguage(resourcePath + languageFiles[languageIndex]);
				game.languageLabel = Resources.text(164);
				showScreen(resourcePath, null, 2, pendingMenu);
				break;
			}
			case 34:
			{
				// Toggles the keypad mode, relabels the item and saves the preferences at once.
				Game.keypadMode = Game.keypadMode == 0 ? (byte) 1 : (byte) 0;
				itemTextIds[0] = (Game.keypadMode == 0 ? 152 : 153);

				Resources.openStore("MS_Settings");
				Resources.writeStore(
						"" +
						Game.soundFlag +
						"" +
						Game.vibrateFlag +
						"" +
						languageIndex +
						game.levelStatus[0] +
						game.levelStatus[1] +
						game.levelStatus[2] +
						game.levelStatus[3] +
						Game.keypadMode
						);
				Resources.closeStore();
				return;
			}
			case 35:
			{
				// cycle through the four sound/vibration combinations
				settingsMode++;

				if (settingsMode > 3)
				{
					settingsMode = 0;
				}

				applySoundSettings();
				break;
			}
			case 36:
			{
				if (Game.soundOption() == 1)
				{
					menuTable[2][0][1] = 40;
					return;
				}

				menuTable[2][0][1] = 41;
				return;
			}
			case 37:
			{
				if (Game.vibrateOption() == 1)
				{
					menuTable[2][0][2] = 16;
					JAmain.vibrate(300);
					return;
				}

				menuTable[2][0][2] = 22;
				return;
			}
			case 38:
			{
				// Remembers where to return from the language or keypad menu.
				pendingMenu = menuArg;
				showScreen(resourcePath, null, 7, menuId);
				break;
			}
			case 39:
			{
				pendingMenu = menuArg;
				showScreen(resourcePath, null, 16, menuId);
				break;
			}
			default:
				break;
		}
	}
}
