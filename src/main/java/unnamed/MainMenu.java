/*
 * Runs the front-end screens: the splash sequence, the menus, options, language and key-layout
 * choice, custom board setup, the score tables with name entry, and the ending screens. setScreen
 * picks a row of menuLayout by screen number, which gives each item's text id and action id. It
 * also resets the selection and the hidden flags, queues a scrolling title and loads any images
 * that screen needs. handleKey lets the modal flags (loadingState, pendingSettings, linkState,
 * endingIndex, errorState, confirmIndex, languageMode) take a press first, then dispatches the
 * selected item's action id to change screens, open a dialog or start play through MineGame.
 * paintScreen tests the same flags to choose which prompt to draw, and otherwise draws the menus
 * or the splash steps. Settings live as a digit string in one record store and scores as
 * comma-separated name and time pairs in another.
 */
package unnamed;

import SoldaLin.JAmain;
import SoldaLin.MineGame;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screens of Minesweeper Mobile: splash, menus, options, scores and ending screens.
 */
public final class MainMenu{
	/**
	 * The game object from the constructor; board starts, resumes, save flags, busy and transition
	 * checks, and box drawing all go through it.
	 */
	private MineGame game = null;
        /**
         * Stays null until handleKey copies MineGame.sound into it. While the menu is suspended
         * and this is still null, key presses past the modal prompts are dropped.
         */
        private  Sound sound;


        /**
         * Indexed by screen number 0 to 16. Each entry is a pair of parallel rows: [0] holds the
         * text ids of the items and [1] holds the action ids that handleKey switches on, where -1
         * marks a disabled item. No screen has more than five items, which matches the size of
         * menuHidden and itemAnim. Some rows are rewritten at run time, for example the sound,
         * vibration and language texts of screen 2, so those edits persist across visits.
         */
        private static int[][][] menuLayout;
        static
        {
            menuLayout = new int[][][] {
            {
                {44, 4, 6, 7, 87},
                {0, 1, 2, 3, 4}},
            {
                {9, 6, 42, 11},
                {26, 27, 28, 29}},
                            // options
            {
                {13, 14, 16, 63, 152},
                {35, 36, 37, 38, 39}},
            {
                {1, 0, 23, 89, 5},
                {5, 6, 7, 8, 9}},
            {
                {46, 48, 49},
                {10, 11, 12}},
            {
                {18, 24, 146, 3, 6},
                {19, 20, 21, 22, 23}},
            {
                {34, 33},
                {24, 25}},
                             // language selection
            {
                {58, 59, 60, 61, 62},
                {33, 33, 33, 33, 33}},
            {
                {34, 33},
                {24, 25}},
            {
                {34, 33},
                {24, 25}},
            {
                {34, 33},
                {24, 25}},
            {
                {1, 0},
                {31, 32}},
            {
                {26, 27, 28},
                {18, 18, 18}},
            {
                {9, 6, 42, 11},
                {26, 27, 28, 29}},
            {
                {26, 27, 28, 147},
                {13, 14, 15, 16}},
            {
                {148, 149, 150},
                {17, 17, 17}},
                              // key layout
            {
                {153},
                {34}}
            };
        }
	/**
	 * The value passed as extra to setScreen, normally the screen that was just left. Back on the
	 * options screen and both the back and confirm actions of screen 6 use it, and 0 on screen 6
	 * means the exit came from the main menu.
	 */
	private static  byte extraArg = 0;

	private static  byte arrowState = 0; //used for scores - 0 = no arrow pressed, 1 = left arrow, 2 = right arrow

	/**
	 * Toggled every 500 ms while a score table is shown and forced on when a name letter changes;
	 * it selects the orange highlight of the score arrows.
	 */
	private static  boolean blink = false;
	/**
	 * Copied from paintScreen's arguments on each paint so that the static drawing helpers and
	 * addTitle can lay out; it stays 0 until the first paint.
	 */
	private static  int screenWidth;
	private static  int screenHeight;
	public   static Dialog dialog = null; //Dialog currently shown over the menu
	private static  int menuItems[]; //Store resource ID's of menu's options
	private static  int menuActions[]; //Store ID's of actions for menu's options
	private static  byte menuHidden[] = {0, 0, 0, 0, 0}; //Holds the state (hidden or not) of menu's options

	/**
	 * Start at 10, 10 and 10 when the custom board screen opens, and handleKey clamps them after
	 * every press.
	 */
	private int digits[] = new int[3]; //Custom board width, height and number of mines
	private byte stage = 0; //Index into delays for the current key repeat speed
	private byte stepCount = 0; //Number of steps incremented

	/**
	 * Indexed by stage. Holding a key repeats at 400 ms, then at 250 ms after three steps, then on
	 * every call after seven steps.
	 */
	private short delays[] = {400, 250, 0}; //Key repeat delays of the custom board counters

	/**
	 * On the options screen the language item's text id is this entry plus 5, so language 2 shows
	 * text 60 + 5 = 65.
	 */
	private static final int[] settingOffsets = {58, 59, 60, 61, 62};

	public static byte selectedLevel = -1; //Screen to return to from the options screen
	public byte language = -1; //Selected language, -1 if none
	private byte pendingLanguage = -1; //Language from the saved settings, preselected on the next screen

	/**
	 * Indexed by language, so language values must stay between 0 and 4.
	 */
	private static  String[] langFiles = {"eng.lng", "fre.lng", "ger.lng", "ita.lng", "spa.lng"}; //Filenames for the different language (1 per language)

	/**
	 * Holds 18 tables of ten {name, seconds} pairs, each sorted by ascending time so that lower is
	 * better. Tables 0 to 14 are reached through scoreIndexMap and tables 15 to 17 directly by
	 * level number. loadScores overwrites these defaults from the record store and saveScores
	 * writes them back.
	 */
	private static  String[][][] highScores = {{{"XAA", "47"},{"XAB", "52"},{"XAC", "53"},{"XAD", "55"},{"XAE", "72"},
								{"XAF", "75"},{"XAG", "109"},{"XAH", "118"},{"XAI", "121"},{"XAJ", "132"}},
                                                            {{"XAK", "66"},{"XAL", "70"},{"XAD", "85"},{"XAM", "89"},{"XAN", "95"},
							  {"XAO", "109"},{"XAP", "122"},{"XAQ", "150"},{"XAR", "158"},{"XAS", "164"}},
                                                           {{"XAT", "162" },{"XAM", "181"},{"XAC", "183"},{"XAU", "192"},{"XAK", "201"},
							  {"XAG", "213"},{"XAV", "220"},{"XAW", "223"},{"XAX", "242"},{"XAB", "245"}},
                                                           {{"XAH", "110"},{"XAC", "112"},{"XAD", "117"},{"XAY", "121"},{"XAZ", "133"},
							  {"XBA", "149"},{"XAT", "153"},{"XBB", "154"},{"XAX", "161"},{"XAQ", "180"}},
                                                           {{"XAS", "134"},{"XBC", "135"},{"XBD", "142"},{"XBE", "150"},{"XBF", "151"},
							  {"XBG", "162"},{"XBH", "178"},{"XAI", "181"},{"XBI", "184"},{"XBJ", "195"}},
							  {{"XAN", "237"},{"XAI", "242"},{"XAK", "253"},{"XBK", "269"},{"XBL", "275"},
							  {"XAA", "279"},{"XBM", "283"},{"XAG", "299"},{"XAH", "323"},{"XBN", "334"}},
							  {{"XAB", "155"},{"XAJ", "159"},{"XAW", "163"},{"XAK", "177"},{"XAX", "192"},
							  {"XBB", "196"},{"XBO", "209"},{"XBN", "214"},{"XAD", "236"},{"XAM", "252"}},
							  {{"XAN", "213"},{"XBC", "219"},{"XAS", "222"},{"XBO", "230"},{"XBL", "252"},
							  {"XAV", "263"},{"XAX", "274"},{"XAB", "297"},{"XAD", "299"},{"XAE", "302"}},
							  {{"XAF", "250"},{"XAE", "254"},{"XAL", "270"},{"XBP", "273"},{"XBQ", "278"},
							  {"XBR", "282"},{"XAX", "298"},{"XBS", "324"},{"XBT", "335"},{"XBL", "358"}},
							  {{"XBA", "303"},{"XAE", "314"},{"XAB", "320"},{"XAC", "323"},{"XAN", "342"},
							  {"XBN", "343"},{"XAD", "351"},{"XBT", "354"},{"XBU", "358"},{"XBL", "383"}},
							  {{"XAB", "310"},{"XAA", "312"},{"XAM", "325"},{"XAK", "328"},{"XAC", "349"},
							  {"XAT", "350"},{"XAG", "352"},{"XBO", "355"},{"XBB", "359"},{"XBM", "372"}},
							  {{"XBD", "555"},{"XBF", "562"},{"XAS", "571"},{"XBC", "623"},{"XBV", "641"},
							  {"XBW", "683"},{"XBX", "685"},{"XAB", "711"},{"XAC", "720"},{"XAX", "776"}},
						          {{"XBB", "398"},{"XAT", "405"},{"XAG", "432"},{"XAB", "443"},{"XBO", "467"},
							  {"XAM", "504"},{"XAD", "507"},{"XBY", "513"},{"XAH", "520"},{"XAJ", "525"}},
							  {{"XAW", "454"},{"XBZ", "464"},{"XBU", "492"},{"XBL", "508"},{"XBK", "515"},
							  {"XAO", "532"},{"XAM", "535"},{"XAP", "552"},{"XAD", "574"},{"XAL", "590"}},
							  {{"XAJ", "841"},{"XBO", "920"},{"XBK", "923"},{"XBN", "983"},{"XAC", "994"},
							  {"XAK", "1042"},{"XCA", "1048"},{"XBD", "1059"},{"XAG", "1061"},{"XBM", "1199"}},
							  {{"XAD", "960"},{"XAN", "1110"},{"XAT", "1152"},{"XCB", "1374"},{"XAP", "1515"},
							  {"XCC", "1588"},{"XAG", "1719"},{"XAF", "1847"},{"XAH", "2000"},{"XAO", "2210"}},
					   		  {{"XAD", "1080"},{"XBO", "1351"},{"XAJ", "1577"},{"XAW", "1763"},{"XAK", "1835"},
							  {"XBH", "1944"},{"XBB", "2118"},{"XBN", "2320"},{"XAS", "2465"},{"XAI", "2581"}},
					   		  {{"XAD", "2160"},{"XAL", "2429"},{"XBO", "2557"},{"XAT", "2925"},{"XAB", "3321"},
							  {"XAN", "3619"},{"XAF", "3949"},{"XAM", "4240"},{"XBL", "4471"},{"XAS", "4527"}}};

	public static Image backgroundImage = null; //Copy of the current screen's background image
	private static String[][] animScores; //String of scores to be animated
	private static  byte animStep = 0; //Current step of score animation
	private long lastBlinkTime = System.currentTimeMillis(); //Time of the last blink, also the start of the ending screen

        /**
         * The logo shown by the current splash step; it is null during the credits step and after
         * the splash ends.
         */
        public static Image splashImage = null;
        /**
         * A strip of four equal-width frames, drawn over the first logo during splash step 0.
         */
        private static Image splashAnim = null;

        private static byte selectedItem; //Current menu item selected

	/**
	 * Index into menuLayout for the screen on view; paintScreen and handleKey branch on it
	 * throughout.
	 */
	public static byte screenMode;

	/**
	 * Prepended to every language file and image name loaded here.
	 */
	private static  String resourcePrefix = "";
	/**
	 * Remembered so the background can be loaded when the splash finishes, because setScreen skips
	 * image loading while the splash runs.
	 */
	private static  String backgroundName = "";

	/**
	 * -1 means the splash is over and menus are active. Any other value is the time the current
	 * splash step started, and handleKey ignores keys while it is set.
	 */
	private static long splashStart = -1L;
	private static  int scoreIndex = 0; //Index of the displayed score table
        /**
         * Example: level 2 with score type 1 maps to table 7, which is 3 * level + type.
         */
        private static int[][] scoreIndexMap = {{0,1,2},{3,4,5},{6, 7, 8},{9, 10, 11},{12,13,14}}; //Maps index to proper rows, [level][type]
	private static int rowGroup;       //Level of the current score table
	private static int rowGroupSub;    //Score type of the current score table
	private static int editRow = -1;   //Position in highScores table of the name to input
	private static  String editName = "AAA"; //Name to input
	private static  String lastTitle = null; //Used to keep track of last title shown on screen
	private static  String dialogTitle = ""; //Holds the title to display on the opening of any dialog
	private static  String pendingTitle = ""; //Holds the title pending since we opened a dialog (ex. for scores)
	/**
	 * Each element is an Object[] of {title string, Integer x offset}. Element 0 is the newest
	 * title and the older ones trail one screen width to the right of it.
	 */
	private static  Vector scrollItems = new Vector(3, 1); //Storage for titles & score groups
	private static long cursorTicks = 0L; //Counts the number of screen refresh ticks for the blinking cursor effect
	/**
	 * Passed to every Dialog built here; with a title font 12 pixels high it comes to 12 + 5 + 8 =
	 * 25.
	 */
	private static  int dialogWidth; //Width of dialogs
	private static  byte needsRedraw;
	/**
	 * soundOn and musicOn are set together from optionIndex 0 to 3 and passed on to
	 * Sound.setEnabled.
	 */
	public static byte soundOn = 0;
	public static byte musicOn = 0;
	private static  byte loadingState = 0; //1 = showing the sound prompt
	public static  byte languageMode = 1; //If user has to select a language on startup
	private static  byte confirmIndex = -1; //Save slot awaiting an overwrite confirmation, -1 if none
	private static  byte pendingSettings = 0; //-1 = settings were loaded, 1 = asking for the settings
	private static  byte linkState = 0; //If website was loaded
	public static  byte scoreMode = 0; //If user is viewing the scores
	private static  byte errorState = 0; //If a problem occured while loading web page.
	private String errorUrl = null; //URL to be shown on screen if an error occurs.
	public static int nameEntry = 0; //If user is entering a name
	public static int optionIndex = 0; //Current sound/music option
	private static  int nameCursor = 0; //Position of the cursor on the editName
	private static char nameChar = 'A'; //Current character in editName
	/**
	 * menuX and menuY are the animated position of the selection tab; updateAnimation eases menuY
	 * and menuWidth toward targetY and targetWidth on each draw.
	 */
	private int menuX = 0;
	private int menuY = 79;
	public int targetY = 79;
	public int targetWidth = 0;
	private int menuWidth = 0;
	/**
	 * One row per item slot: [current width, target width, current text x, target text x]. Slots 0
	 * and 1 animate the item's box width and slots 2 and 3 slide its text, with a target x of 7
	 * when selected and 2 otherwise.
	 */
	private static int[][] itemAnim = {{0, 0, 2, 2}, {0, 0, 2, 2}, {0, 0, 2, 2}, {0, 0, 2, 2}, {0, 0, 2, 2}}; //Menu item animation

	private int tabWidth = 18; //Width of the slanted end of the selection tab
	private byte splashStep = 1; //Current splash step, 0 = logo animation, 1 = credits, 2 = second logo
	private byte hasSave = 0; //If a saved game is available (career, freeplay)
	/**
	 * While 1, the next expiry of a splash step calls prepareScreenChange once; it is cleared
	 * until that step advances. The sound prompt also accepts keys only while it is 1.
	 */
	private static byte pendingRepaint = 1;
	private byte nextScreen = -1; //Choice to carry out after the overwrite warning
	private Image previewImage; //Preview image of the key layout screen
	private Image arrowImage; //Icon or arrow image of the current screen

        private Image endingImage = null; //Current image to display on ending screen
	private int endingIndex = -1; //The ending part to display or -1 = no ending screen
	public static  boolean atTitle = false; //True while the credits of the intro are shown
	private int splashFrame = 0; //Current frame of intro animation
	public static boolean transitioning = false;
	public static byte lastHidden = 0;

	/**
	 * Settings are read before the first setScreen because that call takes pendingLanguage as the
	 * initial selection.
	 */
	private MainMenu (MineGame g, String path, String background, String title, int bootMode, int bootLevel)
	{

		// The static fields outlive any one MainMenu instance, so images left by an earlier
		// instance are dropped here.
		backgroundImage = null;
		splashImage = null;
                splashAnim = null;

		game = g;

		// Example: a title font 12 pixels high gives 17 here and 25 after the next line.
		dialogWidth = MineGame.titleFont.getHeight() + 5;
		dialogWidth += 8;

		String temp = null;
		// The settings string holds one digit per setting: 0 sound, 1 vibration, 2 language, 3 to
		// 6 the four save flags, 7 key layout. Every writeString call in this class uses the same
		// order.
		RecordStoreUtil.openStore("MS_Settings");
		if ((temp = RecordStoreUtil.readLastString())!= null && temp.length() >=2){
			// The saved language's table is loaded at once so the prompts have text. language
			// itself is reset to -1 and the value kept in pendingLanguage, so the startup picker
			// opens with it preselected and the user confirms it again.
			language = Byte.parseByte("" + temp.charAt(2));
			RecordStoreUtil.loadTable(path + langFiles[language]);
			if (language != -1) {
				pendingLanguage = language;
			}
			language = -1;
			MineGame.soundEnabled = Byte.parseByte("" + temp.charAt(0));
			MineGame.vibrationEnabled = Byte.parseByte("" + temp.charAt(1));
			g.saveFlags[0] = Byte.parseByte("" + temp.charAt(3));
			g.saveFlags[1] = Byte.parseByte("" + temp.charAt(4));
			g.saveFlags[2] = Byte.parseByte("" + temp.charAt(5));
			g.saveFlags[3] = Byte.parseByte("" + temp.charAt(6));
			confirmIndex = -1;
			// languageMode 1 brings up the language picker. pendingSettings -1 records that
			// settings already exist, so after the pick handleKey goes straight to the sound
			// prompt with the stored values. linkState and errorState are set to -1, which is any
			// value other than 1, so they start inactive.
			languageMode = 1;
			pendingSettings = (byte)-1;
			MineGame.keyLayout = Byte.parseByte("" + temp.charAt(7));
			linkState = (byte)-1;
			loadingState = 0;
			errorState = (byte)-1;


		}
		else //no setting
		{
	                // With no settings, English text is loaded so the picker can be drawn;
	                // languageMode keeps its default of 1 and pendingSettings stays 0.
	                RecordStoreUtil.loadTable(path + "eng.lng");
		}

		RecordStoreUtil.closeStore();

		// Scores come from the record store if one exists; otherwise the built-in tables remain.
		loadScores();
		JAmain.Systemgc();

		// A start time other than -1 makes paintScreen run the splash sequence instead of the
		// menus.
		splashStart = System.currentTimeMillis();

		// Screen 0 is set while the splash is active, so its background is not loaded now; the
		// splash's final step loads it from backgroundName.
		setScreen(path, background, 0, -1);

		targetY = 100;
		menuY = 100;
		// Sizes the tab to the selected main menu item plus 5; selectedItem may already hold the
		// saved language index.
		menuWidth = targetWidth = MineGame.menuFont.stringWidth(RecordStoreUtil.getRowName(menuItems[selectedItem])) + 5;

		//Init intro images
		menuItems = menuLayout[7][0];
		// The startup language picker draws screen 7's language names while screenMode is still 0;
		// handleKey restores screen 0's rows once a language is chosen.
		menuActions = menuLayout[7][1];

	}
        /**
         * Delegates to the private constructor, passing null for the title, 0 as the boot mode and
         * -1 as the boot level.
         */
        public MainMenu(MineGame g, String path, String midletName, String background, String buildFile)
        {
          this(g, path, background, null, 0, -1);
        }

	/*
	 * Records a score for the given level and score type and shows the score table.
	 * Levels from 15 up also start the ending screen.
	 * score = time in seconds
	 */

	public final void addHighScore(String background, String path, int sflevel, int gametype, int score){

		//start by loading the records

		loadScores();

		editRow = -1; //position in table where to enter name (if not -1)

		// Passing -1 for the level or the type skips recording and only refreshes the screen and
		// title.
		if (sflevel != -1 && gametype != -1){

		rowGroup = sflevel;
		rowGroupSub = gametype;
	// Levels 15 and up index highScores directly, and their type becomes endingIndex, so the next
	// paint draws the ending screen timed from lastBlinkTime instead of the table.
	if ((sflevel >=15) ) { //Level does not belong in scoreIndexMap
			scoreIndex = sflevel;
			endingIndex = gametype;
			lastBlinkTime = System.currentTimeMillis(); //Start of the ending screen
        } else scoreIndex = scoreIndexMap[sflevel][gametype];

		String[][] scores = new String[10][2]; //Temporary copy of the scores

		//Clone list of scores for current rows

		for(int i = 0; i < 10; i ++){
			// The copy is needed because the shift below overwrites rows that must still be read.
			scores[i][0] = highScores[scoreIndex][i][0];
			scores[i][1] = highScores[scoreIndex][i][1];
		}

		// Picks the first row whose time is not less than the new score, so a tie goes above the
		// existing entry. Example: table 0 starts 47, 52, 53, and a score of 52 lands at row 1.
		for(int i = 0; i < 10; i ++){
			if (score <= Integer.parseInt(scores[i][1])){
				editRow = i;
				break;
			}
		}

		// No row was found, so the time is slower than all ten entries and the table is left
		// unchanged.
		if (editRow == -1){
			nameEntry = 0; //New score not high enough to make top 10
		}else{
			// The new time is written into editRow, the editing flag is raised and the cursor
			// starts at the first letter.
			nameEntry = 1;

			//insert score at position editRow
			highScores[scoreIndex][editRow][1] = String.valueOf(score);

			nameCursor = 0;
			nameChar = 'A';

			lastBlinkTime = System.currentTimeMillis(); //Start blinking

			//Now shift the lower entries down by one
			for(int i = editRow; i<9; i++){
				// Row i of the copy moves to row i + 1 for every row from editRow to 8, so the old
				// tenth entry falls off. editRow keeps its old name until the player confirms the
				// typed one.
				highScores[scoreIndex][i+1][0] = scores[i][0];
				highScores[scoreIndex][i+1][1] = scores[i][1];
			}

			editName = "AAA"; //Show entry editing screen
		}
		}

		// Returns to screen 0 each time, so the scores, or the ending, are drawn over the main
		// menu state.
		setScreen(resourcePrefix, background, 0, -1);
		// sound is only set after handleKey has run at least once.
		if (sound != null)
                    sound.play(1);
		// The current title is saved in pendingTitle so that leaving the table restores it.
		if (this.scoreMode == 1 || this.nameEntry == 1){ //If user is looking at scores or entering a name, show the table title
			pendingTitle = lastTitle;
			this.addTitle(buildLevelName());
		}

	}

	/*
	 * Shows menu screen 1 when true, screen 13 otherwise.
	 */

	public final void showMenu(boolean career){
		// Both screens use menu items from layout rows of their own; screen 13 also hides items 2
		// and 4.
		if (career){
			setScreen(resourcePrefix, null, 1, -1);
		}else{
			setScreen(resourcePrefix, null, 13, -1);
		}
	}

	/*
	 * Switches to the given menu screen.
	 * extra = kept in extraArg so the screen knows where to go back
	 */

	public final void setScreen(String path, String background, int newMode, int extra){

		// Every field set here is static, so every instance sees the current screen.
		screenMode = (byte) newMode;
		resourcePrefix = path;

		extraArg = (byte) extra;
		backgroundName = background;

		// Backgrounds load only after the splash and while the menu is not suspended. A null or
		// empty name keeps the previous backgroundImage.
		if (splashStart == -1L && !MineGame.menuSuspended){
                    if (background != null && background.equals("") == false){
                        backgroundImage = RecordStoreUtil.loadImage(path + background);
                    }
		}

		try {
			if (false) throw new IOException();

			// Fonts are created lazily if still missing; the static helpers below repeat the same
			// check.
			if (MineGame.menuFont == null) MineGame.menuFont = new Font(1);
			if (MineGame.titleFont == null) MineGame.titleFont = new Font(1);
		} catch (IOException ie) {
		}

		// The selection starts at 0 unless a saved language is pending, and that pending value is
		// used only once.
		selectedItem = 0;

		if (pendingLanguage != -1){
			selectedItem = pendingLanguage;
			pendingLanguage = -1;
		}

		// hasSave and all hidden flags are cleared here; the switch below sets them again for the
		// new screen.
		hasSave = 0;

		for(int i = 0; i<menuHidden.length; i++){
			menuHidden[i] = 0;
		}

		needsRedraw = 1;

		// Reaching the main menu ends any transition that goTo or a board start began.
		if (newMode == 0){
			transitioning = false; //Screen reset, everything OK
		}

		//Set menu parameters given screen mode
		menuItems = menuLayout[newMode][0];
		// menuItems and menuActions alias the layout rows rather than copying them, so the writes
		// in cases 5 and 16 change menuLayout itself.
		menuActions = menuLayout[newMode][1];

		switch(newMode){

			//Main menu
			 case 0:
				// An empty title makes the strip scroll the old title away without showing a new
				// one.
				addTitle("");

				//Hide the web link when the application has none
				if (MineGame.midlet.getAppProperty("GMG-URL") == null && languageMode == 0) {
					// Item 4, the web link action, is hidden when the application property naming
					// the link is absent; this applies only once a language has been chosen.
					menuHidden[4] = 1;
				}
				break;

			 case 1:
				addTitle(RecordStoreUtil.getRowName(50));
				break;

			//Options screen
		      case 2:


				addTitle(RecordStoreUtil.getRowName(4));
				//Load options from the records
				RecordStoreUtil.openStore("MS_Settings");
				// The stored string, when present, decides the text of items 1 to 4 so they show
				// the saved states.
				String savedSettings = RecordStoreUtil.readLastString();
				RecordStoreUtil.closeStore();

				if (savedSettings != null){
					//Characters: sound, vibration, language, four save flags, key layout
					if (savedSettings.charAt(0) == '1'){
						// Item 1 shows text 40 or 41 by the sound digit, and MineGame.soundEnabled
						// is updated to match the record.
						menuLayout[2][0][1] = 40;
						MineGame.soundEnabled = 1;
					}else{
						menuLayout[2][0][1] = 41;
						MineGame.soundEnabled = 0;
					}

					// Item 2 shows text 16 or 22 by the vibration digit.
					if (savedSettings.charAt(1) == '1'){
						menuLayout[2][0][2] = 16;
						MineGame.vibrationEnabled = 1;
					}else{
						menuLayout[2][0][2] = 22;
						MineGame.vibrationEnabled = 0;
					}

					// This needs language between 0 and 4. Example: language 0 gives 58 + 5 = 63.
					menuLayout[2][0][3] = (byte) (settingOffsets[language]+5);
					// Item 4 shows text 152 for key layout 0 and 153 for any other digit.
					if (savedSettings.charAt(7) == '0'){
						menuLayout[2][0][4] = 152;
					}else{
						menuLayout[2][0][4] = 153;
					}

				}else{
					//Couldn't load settings, use defaults
					menuLayout[2][0][1] = (MineGame.soundEnabled == 1) ? 40 : 41;
				}

				// Item 1 is hidden on this screen even though its text is kept up to date.
				menuHidden[1] = 1;
				break;

	             case 3:
				addTitle(RecordStoreUtil.getRowName(44));

				break;

	             case 4:
				this.addTitle(RecordStoreUtil.getRowName(17));
				//Load career save and determine if we can allow the user to continue a saved game

				RecordStoreUtil.openStore("MS_Career");
				// With no career record, continue (item 0) is hidden and the selection starts on
				// item 1.
				if (RecordStoreUtil.readLastString() == null){
					selectedItem = 1;
					menuHidden[0] = 1; //Disable "continue"
				}else{
					hasSave = 1;
				}
				RecordStoreUtil.closeStore();

				break;

			//Free play screen
		      case 5:

				this.addTitle(RecordStoreUtil.getRowName(0));

				//We have saved games?
				RecordStoreUtil.openStore("MS_FreePlay");

				// With nothing unlocked, item 2 shows text 180 with action -1, which drawOptions
				// greys out and handleKey ignores; otherwise it opens action 21.
				if (game.levelsUnlocked == 0){
					menuItems[2] = 180;
					menuActions[2] = -1;
				}else{
					menuItems[2] = 146;
					menuActions[2] = 21;
				}

				// A stored free play record shows item 3 and preselects it; hasSave later routes
				// actions 19 to 21 through the warning screen 10.
				if (RecordStoreUtil.readLastString() != null){
					hasSave = 1;
					selectedItem = 3;
				}else{
					menuHidden[3] = 1;
				}

				RecordStoreUtil.closeStore();

				break;

			case 6:
				// The title depends on where the exit was asked from; extra 0 means the main menu,
				// and confirm then quits the application instead of closing the game.
				if (extra == 0){
					this.addTitle(RecordStoreUtil.getRowName(71));
				}
				else this.addTitle(RecordStoreUtil.getRowName(53));
				break;

			case 7:
				this.addTitle(RecordStoreUtil.getRowName(57)); // select language text
				// The language list opens on the current language.
				selectedItem = language;
				break;

			case 8:
				addTitle(RecordStoreUtil.getRowName(51));
				break;

			case 9:
				addTitle(RecordStoreUtil.getRowName(54));
				break;
			case 10:
				addTitle(RecordStoreUtil.getRowName(73));
                                break;
                        case 11:
				addTitle(RecordStoreUtil.getRowName(89));
				break;
			case 12:
				this.addTitle(RecordStoreUtil.getRowName(21));
				// This icon is drawn beside each used save slot on screen 12.
				arrowImage = RecordStoreUtil.loadImage(resourcePrefix + "V.png");
				break;
			case 13:
				addTitle(RecordStoreUtil.getRowName(50));
				menuHidden[4] = 1;
				menuHidden[2] = 1;
				break;
			case 14:
				addTitle(RecordStoreUtil.getRowName(146));
				break;
			case 15:
				addTitle(RecordStoreUtil.getRowName(146) + " - " + RecordStoreUtil.getRowName(147));
				// The custom board starts at 10 by 10 with 10 mines, and the repeat speed starts
				// at its slowest stage.
				digits[2] = 10;
				digits[1] = 10;
				digits[0] = 10;
				stage = 0;
				break;
			case 16:
				addTitle(RecordStoreUtil.getRowName(154));
				// The item shows text 152 or 153 to match the current key layout.
				if (MineGame.keyLayout == 0) menuItems[0] = 152;
				else menuItems[0] = 153;
				// These images are drawn by the key layout branch of paintScreen and freed when
				// that screen is left.
				previewImage = RecordStoreUtil.loadImage(resourcePrefix + "anteprime.png");
				arrowImage = RecordStoreUtil.loadImage(resourcePrefix + "arrow.png");
				break;
			default:
				break;
		}

		// Runs after every screen change, since screens load and drop images.
		JAmain.Systemgc();
	}


	/**
	 * Draws text at mid-screen, then the two bottom labels. The shorter label is padded with
	 * spaces from a fixed blank string so both boxes come out the same width, which needs the
	 * length difference to fit that string (28 or 22 characters). Example: left "Yes" and right
	 * "No" give right " No". sub, when present, goes one line below.
	 */
	private void drawTitleBlock(Graphics g, String text, String left, String right, String sub){
		MineGame.menuFont.drawString(g, text, (screenWidth - MineGame.menuFont.stringWidth(text)) / 2, screenHeight / 2);

		if (right.length() > left.length()){
			drawRightLabel(g, right);
			drawLeftLabel(g, left + "                            ".substring(0, right.length() - left.length()));
		}else{
			drawLeftLabel(g, left);
			drawRightLabel(g, "                      ".substring(0, left.length() - right.length()) + right);
		}

		if (sub != null){
			MineGame.menuFont.drawString(g, sub, (screenWidth - MineGame.menuFont.stringWidth(sub)) / 2, screenHeight / 2 + MineGame.menuFont.getHeight() + 1);
		}
	}

    public final void paintScreen(Graphics g, int w, int h){

	// Stored for the static helpers, which take no size arguments.
	screenWidth = w;
	screenHeight = h;

    	// Any active prompt or ending takes the whole screen and returns before the menus or the
    	// splash are drawn.
    	if (loadingState == 1 || languageMode == 1 || pendingSettings == 1 || linkState == 1 || errorState == 1 || confirmIndex >= 0 || endingIndex >= 0) {

    		//Save settings

			if (pendingSettings == 1){
				pendingSettings = 0;
				loadingState = 1;
				MineGame.soundEnabled = 1;
                                RecordStoreUtil.openStore("MS_Settings");
				RecordStoreUtil.writeString(MineGame.soundEnabled + "" + "1" + "" + language + game.saveFlags[0] + game.saveFlags[1] + game.saveFlags[2] + game.saveFlags[3] + MineGame.keyLayout);
				RecordStoreUtil.closeStore();

			}

		// The dark fill behind every prompt.
		g.setColor(0x00003366);
			g.fillRect(0, 0, w, h);


			// The sound prompt: text 31 with labels 33 and 34, which handleKey answers through
			// bits 0x200 and 0x400.
			if (loadingState == 1){

				drawTitleBlock(g, RecordStoreUtil.getRowName(31), RecordStoreUtil.getRowName(33), RecordStoreUtil.getRowName(34), null);
				return;
			}
			// The startup picker uses the language rows that the constructor put in menuItems and
			// shows only the left label.
			if (languageMode == 1){
				drawBanner(g, RecordStoreUtil.getRowName(57), 0, 10);
				drawOptions(g);
                                drawLeftLabel(g,RecordStoreUtil.getRowName(75));
				return;
			}

			if (pendingSettings == 1){
				drawTitleBlock(g, RecordStoreUtil.getRowName(32), RecordStoreUtil.getRowName(33), RecordStoreUtil.getRowName(34), null);
				return;
			}

			// Text 145 is split at its first '|' into a main line and a sub line, so the text must
			// contain one.
			if (linkState == 1){
                                drawTitleBlock(g,RecordStoreUtil.getRowName(145)
                                        .substring(0 ,RecordStoreUtil
                                       .getRowName(145)
                                       .indexOf("|")) ,RecordStoreUtil.getRowName(33)
                                        ,RecordStoreUtil.getRowName(34),RecordStoreUtil.getRowName(145)
                                        .substring(RecordStoreUtil.getRowName(145)
                                       .indexOf("|")+1));
				return;
			}

			// The failing link is centred with the menu font when it fits within 4 pixels of the
			// width, and with the small font otherwise. Example: w 176 and a text 100 wide give x
			// = (176 - 100) >> 1 = 38.
			if (errorState == 1){
				int errorWidth = MineGame.menuFont.stringWidth(errorUrl);

				if (errorWidth < w - 4){
					MineGame.menuFont.drawString(g, errorUrl, w - MineGame.menuFont.stringWidth(errorUrl) >> 1, h - MineGame.menuFont.getHeight() >> 1);
				}else{
					MineGame.smallFont.drawString(g, errorUrl, w - MineGame.smallFont.stringWidth(errorUrl) >> 1, h - MineGame.smallFont.getHeight() >> 1);
				}

				drawRightLabel(g, RecordStoreUtil.getRowName(15));
				return;
			}

			// Asks whether to overwrite a save slot; confirmIndex holds the slot number.
			if (confirmIndex >= 0){
				drawTitleBlock(g, RecordStoreUtil.getRowName(135), RecordStoreUtil.getRowName(33), RecordStoreUtil.getRowName(34), null);
				return;
			}

            // The ending is drawn top to bottom: two headline rows, the image, then up to two text
            // lines and an exit hint, with yPos tracking the next free line.
            if (endingIndex >= 0){ //Drawing ending screen
					// The image number comes from game.endingNumber; it is loaded once and cleared
					// when the ending is closed.
					if (endingImage == null) endingImage = RecordStoreUtil.loadImage(resourcePrefix + "ending" + (game.endingNumber) + ".png");

					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);

					int yPos = 0; //Current y position on screen
					int yMargin = 0; //Space to leave between each line

					//Draw headline
					String headline = RecordStoreUtil.getRowName(155);
					MineGame.menuFont.drawString(g, headline, (screenWidth - MineGame.menuFont.stringWidth(headline)) >> 1, yPos);
					yPos += yMargin + MineGame.menuFont.getHeight();
					headline = RecordStoreUtil.getRowName(156);
					MineGame.menuFont.drawString(g, headline, (screenWidth - MineGame.menuFont.stringWidth(headline)) >> 1, yPos);
					yPos += yMargin + MineGame.menuFont.getHeight();

					//Draw image
					g.drawImage(endingImage, 0, yPos, 0);
					yPos += endingImage.getHeight();

					// All timing below counts from lastBlinkTime, which addHighScore set when the
					// ending started.
					long timeNow = System.currentTimeMillis();


		// Only endings 0 and 1 have text; row 157 + endingIndex is split at '|' into two lines.
		if ((endingIndex < 2)){
						String string = RecordStoreUtil.getRowName(157 + endingIndex);
						string = string.substring(0, string.indexOf("|"));
						// The first line shows at once, except for language 2, where it waits 4
						// seconds unless the game was completed.
						if (this.language != 2 || (this.language == 2 && game.gameCompleted == 1 && timeNow - lastBlinkTime < 4000) || timeNow - lastBlinkTime >= 4000){
							MineGame.menuFont.drawString(g, string, (screenWidth - MineGame.menuFont.stringWidth(string)) >> 1, yPos);
						}
						yPos += yMargin + MineGame.menuFont.getHeight();
						// The second line shows at once for a completed game and after 4 seconds
						// otherwise.
						if ((game.gameCompleted == 1 && timeNow - lastBlinkTime < 4000) || timeNow - lastBlinkTime >= 4000){
							string = RecordStoreUtil.getRowName(157 + endingIndex);
							string = string.substring(string.indexOf("|") + 1);

							MineGame.menuFont.drawString(g, string, (screenWidth - MineGame.menuFont.stringWidth(string)) >> 1, yPos);
						}
					}

					// Text 29 appears only for a completed game and only after the same 4 seconds
					// that handleKey waits before it accepts the closing key.
					if (timeNow - lastBlinkTime >= 4000){
						if(game.gameCompleted == 1){
							String exit = RecordStoreUtil.getRowName(29);
							MineGame.menuFont.drawString(g, exit, (screenWidth - MineGame.menuFont.stringWidth(exit)) >> 1, screenHeight - MineGame.menuFont.getHeight() - 1);
						}
					}

					return;


            }

			return;
		}

		// While the game is busy the frame is left as it is.
		if (game.isBusy()) return;

		// This branch draws the menus once the splash has ended and the menu is not suspended; the
		// splash code further down handles everything else.
		if (splashStart == -1L && !MineGame.menuSuspended){ //Game menu

            // 13158 is 0x3366, the same colour the prompts use.
            g.setColor(13158);
			g.fillRect(0, 0, w, h);

			// The background is left out under the score table and the name entry.
			if (backgroundImage != null && scoreMode == 0 && nameEntry == 0){
				g.drawImage(backgroundImage, (w >> 1) + 0, 0, Graphics.TOP | Graphics.HCENTER);
			}

			//Render menu
			if (scoreMode != 1 && nameEntry != 1){
				//Render tab and options

				drawOptions(g);

				// Draws the layout picture centred above two small-font lines, with a 24 by 61
				// region of the preview over it and the direction digits at its four corners.
				// Layout 0 labels 4, 2, 8, 6 and the other layout 1, 3, 7, 9.
				if (screenMode == 16){ //Key layout screen
					final int sizeX = (w - arrowImage.getWidth()) >> 1;
					final int sizeY = h - arrowImage.getHeight() - 2 * MineGame.smallFont.getHeight();

					g.drawImage(arrowImage, sizeX, sizeY, 0);
					g.drawRegion(previewImage, 0, 0, 24, 61, 0, sizeX + ((arrowImage.getWidth() - 24) >> 1), sizeY + (arrowImage.getHeight() >> 1) - previewImage.getHeight() + 4, 0);

					if (MineGame.keyLayout == 0){
						MineGame.menuFont.drawString(g, "4", sizeX - MineGame.menuFont.stringWidth("4"), sizeY - MineGame.menuFont.getHeight());
						MineGame.menuFont.drawString(g, "2", sizeX + arrowImage.getWidth(), sizeY - MineGame.menuFont.getHeight());

						MineGame.menuFont.drawString(g, "8", sizeX - MineGame.menuFont.stringWidth("8"), sizeY + arrowImage.getHeight());
						MineGame.menuFont.drawString(g, "6", sizeX + arrowImage.getWidth(), sizeY + arrowImage.getHeight());
					}else{
						MineGame.menuFont.drawString(g, "1", sizeX - MineGame.menuFont.stringWidth("4"), sizeY - MineGame.menuFont.getHeight());
						MineGame.menuFont.drawString(g, "3", sizeX + arrowImage.getWidth(), sizeY - MineGame.menuFont.getHeight());

						MineGame.menuFont.drawString(g, "7", sizeX - MineGame.menuFont.stringWidth("8"), sizeY + arrowImage.getHeight());
						MineGame.menuFont.drawString(g, "9", sizeX + arrowImage.getWidth(), sizeY + arrowImage.getHeight());
					}
				}

				//Back/cancel strings
				String back = null;

				// Text for the right label: 71 on the main menu, 10 on screens 1 and 13, and 15
				// elsewhere.
				if (screenMode == 0){
					back =  RecordStoreUtil.getRowName(71);
				}else if ((screenMode == 1) || (screenMode == 13)){
					back = RecordStoreUtil.getRowName(10);
				}else{
					back =  RecordStoreUtil.getRowName(15);
				}

				// An open dialog is drawn over the menu with its banner at y 5 or lower and only
				// the right label. When paint reports it has finished it is disposed, and the
				// select label is skipped for that frame.
				if (dialog != null){
					boolean finished = dialog.paint(g);
					if (dialog.bannerY > 5){
						drawBanner(g, dialogTitle, dialog.bannerX, dialog.bannerY);
					}else{
						drawBanner(g, dialogTitle, dialog.bannerX, 5);
					}

					//Back label
					drawRightLabel(g, RecordStoreUtil.getRowName(15));

					if (finished){
						//Destroy dialog
						dialog.dispose();
						dialog = null;
					}

					return;
				}
				// The custom board screen uses text 151 for select; the shorter label is padded so
				// both label boxes are equally wide.
				String select = RecordStoreUtil.getRowName(75);
				if (screenMode == 15) select = RecordStoreUtil.getRowName(151);
				if (select.length() > back.length()){
					drawLeftLabel(g, select);
					drawRightLabel(g, "                   ".substring(0, select.length() - back.length()) + back);
				}else{
					drawLeftLabel(g, select + "                            ".substring(0, back.length() - select.length()));
					drawRightLabel(g, back);
				}
			}else{ //Show the scores

                                // This branch draws the score table.
                                int rowHeight = MineGame.smallFont.getHeight();

				// The title strip is drawn at y 0 here, while drawOptions draws it at y 49.
				drawScoreList(g, 0);

				if (screenMode == 3){
					drawRightLabel(g, RecordStoreUtil.getRowName(15));
				}

				// Ten rows are centred vertically; during name entry the block moves up one row to
				// make room for the three instruction lines.
				int startY = (h - rowHeight * 10) / 2;
				// Centres a block as wide as four 'W's, fourteen zeros and 35 pixels, then moves
				// it 20 pixels right.
				int scoreX = (w - (MineGame.smallFont.stringWidth("WWWW") + MineGame.smallFont.stringWidth("00000000000000") + 35)) / 2 + 20;
				String[][] tempScores = highScores[scoreIndex];

				if (nameEntry == 1){
					startY -= rowHeight;

				}

				int pad;
				// Each name letter sits centred in a cell one 'W' wide, so names line up in any
				// font.
				pad = MineGame.smallFont.stringWidth("W"); //padding used to space out characters
				String letter = null;

				for(int i = 0; i < 10; i ++){
					// The row being edited shows editName, and the letter under the cursor blinks
					// by frame count: cursorTicks 0 to 2 draw it, 3 to 5 hide it, and 6 hides it
					// and resets the count.
					if (nameEntry == 1 && editRow == i){
						int advance = 0;

						for(int j = 0; j < editName.length(); j++){
							letter = String.valueOf(editName.charAt(j));
							if (nameCursor == j){
								if (cursorTicks < 3){
									MineGame.smallFont.drawString(g, letter, scoreX + advance + (pad - MineGame.smallFont.stringWidth(letter) >> 1), startY + i * rowHeight);

									cursorTicks ++;

								}else if (cursorTicks < 6){
									cursorTicks ++;
								}else{
									cursorTicks = 0L;
								}
							}else{
								MineGame.smallFont.drawString(g, letter, scoreX + advance + (pad - MineGame.smallFont.stringWidth(letter) >> 1), startY + i * rowHeight);
							}

							advance += pad;
						}
					}else{
						// Other rows draw three letters of the stored name, or of the rolling copy
						// while a table change animates; names are taken to be as long as
						// editName.
						int advance = 0;
						for(int j = 0; j < editName.length(); j++){
							if (animScores != null){
								letter = "" + animScores[i][0].charAt(j);
							}else{
								letter = "" + tempScores[i][0].charAt(j);
							}
							MineGame.smallFont.drawString(g, letter, scoreX + advance + (pad - MineGame.smallFont.stringWidth(letter) >> 1), startY + i * rowHeight);

							advance += pad;
						}
					}

					// Times are stored as whole seconds.
					int secs = 0;

					if (animScores != null){
						secs = Integer.valueOf(animScores[i][1]).intValue();
					}else{
						secs = Integer.valueOf(tempScores[i][1]).intValue();
					}

					// mins receives the seconds part and minutes the whole minutes. Example: 133
					// gives minutes 2 and mins 13.
					int mins = secs % 60;

					int minutes = secs / 60;
					String minuteString = null;
					int advance = scoreX + MineGame.smallFont.stringWidth("WWWW");
					int rowY = startY + i * rowHeight;

					// Minutes are padded to three digits with the leading zeros turned into spaces
					// so they right-align: 2 gives "002", then "  2". Under a minute, both the
					// number and the unit text 160 are left out.
					if (minutes > 0){
						minuteString = MineGame.padZeros(String.valueOf(minutes), 3);

						if (minuteString.startsWith("00")){
							minuteString = "  " + minuteString.substring(2);
						}else if (minuteString.startsWith("0")){
							minuteString = " " + minuteString.substring(1);
						}
						MineGame.smallFont.drawString(g, minuteString, advance, rowY);
					}

					// The column moves on by the width of "000" plus a spacing from Font.infoDist,
					// so the unit lines up whether or not minutes were drawn.
					advance += MineGame.smallFont.stringWidth("000") + Font.infoDist[2][1];
					if (minutes > 0){
						MineGame.smallFont.drawString(g, RecordStoreUtil.getRowName(160), advance, rowY);
					}

					advance += MineGame.smallFont.stringWidth(RecordStoreUtil.getRowName(160) + "  ");
					// Seconds are zero-padded to two digits and right-aligned within the width of
					// "00", followed by unit text 161.
					minuteString = MineGame.padZeros(String.valueOf(mins), 2);
					MineGame.smallFont.drawString(g, minuteString, advance + (MineGame.smallFont.stringWidth("00") - MineGame.smallFont.stringWidth(minuteString)), rowY);
					advance += MineGame.smallFont.stringWidth("00") + Font.infoDist[2][1];
					MineGame.smallFont.drawString(g, RecordStoreUtil.getRowName(161), advance, rowY);
				}

				// lastBlinkTime is shared with name entry and the ending timer; here it paces the
				// 500 ms arrow blink.
				long timeNow = System.currentTimeMillis();
				if (timeNow - lastBlinkTime >= 500){
					blink = !blink;
					lastBlinkTime = timeNow;
				}
				// Side arrows are drawn only when no name is being typed. The inner triangle is
				// orange on blink and white for one frame after an arrow press, since arrowState
				// is cleared once drawn.
				if (nameEntry == 0){
					g.setColor(0);
					g.fillTriangle(25, h / 2 - 10, 25, h / 2 + 10, 15, h / 2);
					g.fillTriangle(w - 15, h / 2, w - 25, h / 2 - 10, w - 25, h / 2 + 10);
					if (blink) g.setColor(0xFF9600);
					if (arrowState == 1) g.setColor(0xFFFFFF);
					g.fillTriangle(24, h / 2 - 7, 24, h / 2 + 7, 17, h / 2);
					g.setColor(0);
					if (blink) g.setColor(0xFF9600);
					if (arrowState == 2) g.setColor(0xFFFFFF);
					g.fillTriangle(w - 17, h / 2, w - 24, h / 2 - 7, w - 24, h / 2 + 7);
					arrowState = 0;
				}else{
					// Text 69 is split at '|' into three instruction lines drawn from the bottom
					// up, so it must have at least three parts.
					String[] directs = RecordStoreUtil.split(RecordStoreUtil.getRowName(69), "|");

					String s = null;
					Font f = MineGame.smallFont;

					s = directs[0];
					f.drawString(g, s, w - f.stringWidth(s) >> 1, h - 3 * f.getHeight());
					s = directs[1];
					f.drawString(g, s, w - f.stringWidth(s) >> 1, h - 2 * f.getHeight());
					s = directs[2];
					f.drawString(g, s, w - f.stringWidth(s) >> 1, h - f.getHeight());

				}

				// Rolls the shown rows from the old table toward the new one over eight paints,
				// with rows staggered by j % 3 steps. At pos 0 to 2 one name letter is replaced
				// with the new table's letter, and pos 3 changes nothing.
				if (animScores != null){
					for(int j = 0; j < 10; j++){
						int pos = animStep - (j % 3);
						if (pos >= 0 && pos < 3){
							// Each step fixes one more letter from the left.
							animScores[j][0] = animScores[j][0].substring(0, pos) + tempScores[j][0].charAt(pos) + animScores[j][0].substring(pos + 1);
						}else if (pos >= 4 && pos < 18){
							//Animate rows
							String startMinutes = "" + (Integer.parseInt(animScores[j][1]) / 60);
							String startSeconds = "" + (Integer.parseInt(animScores[j][1]) % 60);

							String endMinutes = "" + (Integer.parseInt(tempScores[j][1]) / 60);
							String endSeconds = "" + (Integer.parseInt(tempScores[j][1]) % 60);

							String startString = MineGame.padZeros(startMinutes, 3) + " " + RecordStoreUtil.getRowName(160) + " " + MineGame.padZeros(startSeconds, 2) + " " + RecordStoreUtil.getRowName(161);
							String endString = MineGame.padZeros(endMinutes, 3) + " " + RecordStoreUtil.getRowName(160) + " " + MineGame.padZeros(endSeconds, 2) + " " + RecordStoreUtil.getRowName(161);
							// Takes the first pos - 2 characters from the new time text and the
							// rest from the old. Example: old 133 ("002 m 13 s") and new 310 ("005
							// m 10 s") at pos 5 give "005 m 13 s", parsed back to 313.
							String result = endString.substring(0, pos + 1 - 3) + startString.substring(pos + 1 - 3);
							int mins = Integer.parseInt(result.substring(0, result.indexOf(' ')));
							int secs = Integer.parseInt(result.substring(result.indexOf(RecordStoreUtil.getRowName(160) + " ") + 4, result.indexOf(" " + RecordStoreUtil.getRowName(161))));
							// The mixed text is turned back into seconds so that the next step and
							// the table drawing can use it.
							animScores[j][1] = "" + ((mins * 60) + secs);
						}

					}
					animStep ++;
					// After eight steps the copy is dropped and the real table is drawn from the
					// next paint on.
					if (animStep == 8){
						animScores = null;
						animStep = 0;
					}
				}
			}
			return;
		}

                // Runs when a splash step starts: steps 0 and 2 have no image yet, or the credits
                // step has no dialog. It loads that step's assets and restarts the step timer.
                if ((splashImage == null && splashStep != 1) || (dialog == null && splashStep == 1)){

                        // Step 0 shows a logo with the four-frame strip drawn over it.
                        if (splashStep == 0){ //Logo animation
                                splashImage = RecordStoreUtil.loadImage(resourcePrefix + "javart.png");
                                splashAnim = RecordStoreUtil.loadImage(resourcePrefix + "a_x6y0.png");
                        }else if (splashStep == 1){ //Credits

                        atTitle = true;
				splashImage = null;

				// The credits dialog fills the screen; its text is centred vertically using the
				// line count and a line height of the font height minus 3.
				if (dialog == null) dialog = new Dialog(RecordStoreUtil.getRowName(45), //Credits text
			                                        0, 0, w, h,
			                                        0,
			                                        0, 0,
			                                        1152,
									                MineGame.menuFont);

				dialog.textY = (h - (dialog.lineCount * (MineGame.menuFont.getHeight() - 3))) / 2;

		                }else if (splashStep == 2){
					splashImage = RecordStoreUtil.loadImage(resourcePrefix + "eidos.png");
				}

				// Each step's duration counts from here.
				splashStart = System.currentTimeMillis();

				game.resetTimer();
            }

                // While the game is paused the start keeps moving forward, so a step cannot expire
                // during a pause.
                if (game.isPaused()) splashStart = System.currentTimeMillis();

			// Logos stay for 3 seconds and the credits for 5.
			int splashPause = 3000;

            if (splashStep == 1) splashPause = 5000;

                // Each frame of the strip lasts 150 ms and the last one holds: 500 ms gives 3.
                splashFrame = ((int)(System.currentTimeMillis() - splashStart)) / 150;
			if (splashFrame > 3) splashFrame = 3;

			// When the step's time is up, prepareScreenChange is called once, then each paint
			// waits for the game to stop being busy before moving on. Steps run credits (1), then
			// step 2, then step 0, then the menus.
			if (System.currentTimeMillis() - splashStart >= splashPause && !MineGame.menuSuspended){
				if (pendingRepaint == 1){
					game.prepareScreenChange();
					pendingRepaint = 0;
				}



				if (game.isBusy() == false){
	                                if (splashStep == 0){ //Finish splash, go to menu

						// splashStart -1 hands painting over to the menus, and the background that
						// setScreen skipped is loaded now.
						splashStart = -1L;
						game.resetTimer();
						splashImage = null;
						splashAnim = null;
						JAmain.Systemgc();
						backgroundImage = RecordStoreUtil.loadImage(resourcePrefix + backgroundName);
						return;
					}else if (splashStep == 1){
						// The credits dialog is disposed so that the step-2 check above loads its
						// logo on the next paint.
						splashStep = 2;
						dialog.dispose();
						dialog = null;
					} else if (splashStep == 2) {
						splashStep = 0;
						splashImage = null;
						JAmain.Systemgc();
					}
					// Arms the single prepareScreenChange call again for the next step.
					pendingRepaint = 1;
				}
			}else{
			// Nothing has been loaded yet for this step, so the frame is left empty.
			if (splashImage == null && dialog == null) return;

			//Show splash screen

			if (splashImage != null){
				// Logos are centred on white; the credits dialog gets the dark fill.
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, w, h);
	                        g.drawImage(splashImage,
	                                (w - splashImage.getWidth()) >> 1,
	                                (h - splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
			}

			if (dialog != null){
	                        g.setColor(0x3366);
	                        g.fillRect(0, 0, w, h);

                        	dialog.paint(g);
			}

			// The current frame is cut from the strip and drawn 12 and 5 pixels in from the logo's
			// top-left corner.
			if (splashStep == 0){
			g.drawRegion(splashAnim, (splashAnim.getWidth() >> 2) * splashFrame, 0, splashAnim.getWidth() >> 2, splashAnim.getHeight(), 0,
			(w - splashImage.getWidth() >> 1) + 12, (h - splashImage.getHeight() >> 1)+5,
			0);
	                }
			}
          }

	/**
	 * Used to start play from the menus: it marks the transition, which blocks keys through
	 * game.isTransitioning and is cleared by setScreen(0). It frees the background before the game
	 * loads.
	 */
	private void goTo(byte screen, boolean bool){

		transitioning = true;
		backgroundImage = null;
		JAmain.Systemgc();
		game.startGame(screen, bool, (byte) 0);
	}

	/*
	 * Handle key strokes.
	 */

   public final void handleKey(int key){


		// Keys are ignored while the game switches screens.
		if (game.isTransitioning()) return;

		// Sound prompt: bit 0x400 turns sound and music off and bit 0x200 turns both on, with the
		// same option states and texts 36 and 35 that action 35 uses. It only responds while the
		// game is idle and pendingRepaint is armed.
		if (loadingState == 1){

			if (((key & 0x200) != 0 || (key & 0x400) != 0) && !game.isBusy() && pendingRepaint == 1){
				pendingRepaint = 1;
				loadingState = 0;
				game.prepareScreenChange();
				if ((key & 0x400) != 0){
					optionIndex = 0;
				    soundOn = 0;
				    musicOn = 0;
				    menuLayout[2][0][0] = 36;
				}else{
					optionIndex = 1;
				    soundOn = 1;
				    musicOn = 1;
				    menuLayout[2][0][0] = 35;
				}
				// menuSuspended keeps paintScreen from drawing the menus, and setScreen from
				// loading backgrounds, until the game clears it.
				MineGame.menuSuspended = true;
				MineGame.requestRepaint();
			}
			return;
		}

		// Bit 0x400 turns sound on and 0x200 turns it off. The choice is stored, and the sound
		// prompt follows.
		if (pendingSettings == 1){
			if ((key & 0x200) != 0 || (key & 0x400) != 0){
				pendingSettings = 0;
				loadingState = 1;
				if ((key & 0x400) != 0){
					MineGame.soundEnabled = 1;
				}else{
					MineGame.soundEnabled = 0;
				}
				RecordStoreUtil.openStore("MS_Settings");
				RecordStoreUtil.writeString(MineGame.soundEnabled + "" + MineGame.vibrationEnabled + "" + language + game.saveFlags[0] + game.saveFlags[1] + game.saveFlags[2] + game.saveFlags[3] + MineGame.keyLayout);
				RecordStoreUtil.closeStore();

				MineGame.requestRepaint();
			}
			return;
		}

		// After the link prompt, bit 0x200 quits the application; either bit closes the prompt.
		if (linkState == 1){
			if ((key & 0x200) != 0 || (key & 0x400) != 0){
				linkState = 0;
				if ((key & 0x200) != 0){
					game.exitApp();
				}
				MineGame.requestRepaint();
			}
			return;
		}

		// While an ending shows, every key is consumed here, so nothing below runs.
		if (endingIndex >= 0){
			//Getting out of an ending screen
			long timeNow = System.currentTimeMillis();
			// The ending is closed only after the same 4-second gate as its paint. The return
			// stops the press from also activating a menu item.
			if ((key & 0x100) != 0 && timeNow - lastBlinkTime >= 4000) {
				endingIndex = -1;

				MineGame.requestRepaint();
				endingImage = null;
			}
			return;

		}else{

		// Only bit 0x400 dismisses the link error; 0x200 just repaints.
		if (errorState == 1){
			if ((key & 0x200) != 0 || (key & 0x400) != 0){
				if ((key & 0x400) != 0){
					errorState = 0;
					errorUrl = null;
				}
				MineGame.requestRepaint();
			}
			return;
		}

		// Bit 0x200 keeps the saved game: play resumes and the slot is opened, and slot 0 passes
		// the selected item. Bit 0x400 clears that slot's flag, stores the settings and starts
		// fresh: slot 0 resumes with the selected item, slot 1 runs goTo(1, false) and slot 3 runs
		// goTo(1, true).
		if (confirmIndex >= 0){
			if ((key & 0x200) != 0 || (key & 0x400) != 0){
				if ((key & 0x200) != 0){
					transitioning = true;
					backgroundImage = null;
					JAmain.Systemgc();
					if (confirmIndex == 0){
						game.resumeGame((byte) 0, false, (byte) 0, selectedItem);
					}else{
						game.resumeGame((byte) 0, false, (byte) 0, (byte) 0);
					}
					game.openSaveSlot(confirmIndex);
				}else if ((key & 0x400) != 0){
					game.saveFlags[confirmIndex] = 0;
					RecordStoreUtil.openStore("MS_Settings");
				    RecordStoreUtil.writeString(MineGame.soundEnabled + "" + MineGame.vibrationEnabled + "" + language + game.saveFlags[0] + game.saveFlags[1] + game.saveFlags[2] + game.saveFlags[3] + MineGame.keyLayout);
				    RecordStoreUtil.closeStore();
					if (confirmIndex == 0){

						transitioning = true;
						backgroundImage = null;
						JAmain.Systemgc();
						game.resumeGame((byte) 0, false, (byte) 0, selectedItem);
					}else if (confirmIndex == 1){
						goTo((byte) 1, false);
					}else if (confirmIndex == 3){
						goTo((byte) 1, true);
					}
				}
				// Either answer closes the prompt.
				confirmIndex = -1;
				MineGame.requestRepaint();
			}
			return;
		}




		// The startup picker polls getKeyStates instead of using key. Bit 2 moves back and 0x40
		// moves forward, within the list, and 0x100 or 0x200 accepts the highlighted language.
		if (languageMode == 1){
			int keys = MineGame.getKeyStates();

			if ((keys & 2) != 0 && selectedItem > 0) selectedItem --;
			else if ((keys & 0x40) > 0 && selectedItem < menuItems.length - 1) selectedItem ++;
			else if (((keys & 0x100) > 0) || ((keys & 0x200) > 0)){
				language = selectedItem;
			}

				// Once a language is set, its table is loaded, the main menu rows come back and
				// the picker closes.
				if (language != -1){
					RecordStoreUtil.loadTable(resourcePrefix + langFiles[language]);
					game.menuLabel = RecordStoreUtil.getRowName(164);
					languageMode = (byte) 0;
					menuItems = menuLayout[0][0];
					menuActions = menuLayout[0][1];

					// On a first run (no stored settings) the settings are written with sound 0
					// and pendingSettings is raised, which the next paint turns into the sound
					// prompt. With stored settings, the sound prompt is shown directly and the
					// stored values are written back.
					if (pendingSettings != -1){
					loadingState = (byte) 0;
					pendingSettings = (byte) 1;
					RecordStoreUtil.openStore("MS_Settings");
				    RecordStoreUtil.writeString("0" + MineGame.vibrationEnabled + "" + language + game.saveFlags[0] + game.saveFlags[1] + game.saveFlags[2] + game.saveFlags[3] + MineGame.keyLayout);
					RecordStoreUtil.closeStore();
					}else{
                                 loadingState = 1;
				    pendingSettings = 0;
				    RecordStoreUtil.openStore("MS_Settings");
				    RecordStoreUtil.writeString(MineGame.soundEnabled + "" + MineGame.vibrationEnabled + "" + language + game.saveFlags[0] + game.saveFlags[1] + game.saveFlags[2] + game.saveFlags[3] + MineGame.keyLayout);
				    RecordStoreUtil.closeStore();
					}
					selectedItem = 0;
					// Repeats setScreen's screen-0 rule, since languageMode was still 1 when
					// screen 0 was first set.
					if (MineGame.midlet.getAppProperty("GMG-URL") == null && languageMode == 0) {
						//Hide the web link when the application has none
					menuHidden[4] = 1;
					}

				}

				// Every press in the picker ends here, whether or not a language was chosen.
				MineGame.requestRepaint();

				return;

            }

			// The first key press past the prompts copies the shared Sound into this instance,
			// unless the menu is suspended.
			if (MineGame.menuSuspended){
				if (this.sound == null) return;
			}else if (this.sound == null){
				this.sound = MineGame.sound;
			}

		}

		if (splashStart != -1L) return; //No key presses in splash screen

		// An open dialog takes every key: 0x400 closes it and any other key goes to the dialog.
		if (dialog != null){
	                if ((key & 0x400) != 0){
        	            dialog.close();
            	    	}else{
                    	dialog.keyPressed(key);
                	}
			return;
		}

		// Name entry: 0x40 steps the letter down and 2 steps it up, at most once per 300 ms. Bits
		// 4 and 0x20 move the cursor, clamped to 0 to 2, and pick up the letter there.
		if (nameEntry == 1){ //Handle name entry
			char last = nameChar;
			long timeNow = System.currentTimeMillis();

			if ((key & 0x40) != 0 && timeNow - game.lastKeyTime >= 300){
				nameChar --;
				blink = true;
				game.lastKeyTime = timeNow;
				lastBlinkTime = timeNow;
			}else if ((key & 2) != 0  && timeNow - game.lastKeyTime >= 300){
				nameChar ++;
				blink = true;
				game.lastKeyTime = timeNow;
				lastBlinkTime = timeNow;
			}else if ((key & 4) != 0){
				nameCursor --;
				if (nameCursor < 0) nameCursor = 0;
				nameChar = editName.charAt(nameCursor);
				MineGame.requestRepaint();
			}else if ((key & 0x20) != 0){
				nameCursor ++;
				if (nameCursor > 2) nameCursor = 2;
				nameChar = editName.charAt(nameCursor);
				MineGame.requestRepaint();
			}

			// Letters wrap around within 'A' to 'Z'.
			if (nameChar < 'A') nameChar = 'Z';
			if (nameChar > 'Z') nameChar = 'A';

			// Only a changed letter rewrites editName, at the cursor position.
			if (last != nameChar){
				try{
					editName = editName.substring(0, nameCursor) + nameChar + editName.substring(nameCursor + 1);
				}catch(Exception e){
				}
			}
		}

		//Handle custom board screen
		if (screenMode == 15){
			// Custom board counters: 0x20 raises the selected value and 4 lowers it, by 1 for the
			// first 15 steps of a hold and by 3 after that. Each step waits delays[stage] since
			// the last one.
			long timeNow = System.currentTimeMillis();

			if ((key & 0x20) > 0 && timeNow - game.lastKeyTime >= delays[stage]){
				if (stepCount < 15){
					digits[selectedItem] += 1;
				}else{
					digits[selectedItem] += 3;
				}

				game.lastKeyTime = timeNow;

				if (stepCount < 15) stepCount ++;
			}else if ((key & 4) > 0 && timeNow - game.lastKeyTime >= delays[stage]){
				if (stepCount < 15){
					digits[selectedItem] -= 1;
				}else{
					digits[selectedItem] -= 3;
				}

				game.lastKeyTime = timeNow;

				if (stepCount < 15) stepCount ++;
			}else if ((key & 4) == 0 && (key & 0x20) == 0){
				// With neither key held, the hold state is reset so the next press starts slow
				// again.
				game.lastKeyTime = timeNow;
				stage = 0;
				stepCount = 0; //Reset stepper
			}

			// Three steps switch to the 250 ms delay and seven to no delay at all.
			if (stage == 0 && stepCount >= 3){
				stage ++;
			}else if (stage == 1 && stepCount >= 7){
				stage ++;
			}

			// Width and height stay between 2 and 40. Mines stay between 1 and one less than the
			// cell count, so shrinking the board can trim them: 2 by 2 allows at most 3.
			if (selectedItem == 0){
				if (digits[0] < 2) digits[0] = 2;
				else if (digits[0] > 40) digits[0] = 40;

				if (digits[2] > (digits[0] * digits[1]) - 1) digits[2] = (digits[0] * digits[1]) - 1;

			}else if (selectedItem == 1){
				if (digits[1] < 2) digits[1] = 2;
				else if (digits[1] > 40) digits[1] = 40;

				if (digits[2] > (digits[0] * digits[1]) - 1) digits[2] = (digits[0] * digits[1]) - 1;
			}else if (selectedItem == 2){
				if (digits[2] < 1) digits[2] = 1;
				else if (digits[2] > (digits[0] * digits[1]) - 1) digits[2] = (digits[0] * digits[1]) - 1;
			}
		}


		// Bits 0x100 and 0x200 activate things; during name entry only 0x100 does.
		if ((key & 0x100) != 0 || (key & 0x200) != 0){ //Handle menu options

			// Each 0x100 moves to the next letter. After the third, the name is stored in editRow,
			// the tables are saved and the screen title comes back.
			if ((key & 0x100) != 0 && nameEntry == 1){
				nameCursor ++;
				if (nameCursor == 3){
					nameEntry = 0;
					highScores[scoreIndex][editRow][0] = editName;
					editName = "AAA";
					saveScores();

					if (screenMode == 3){
						this.addTitle(RecordStoreUtil.getRowName(44));
					}else{
						this.addTitle("");
					}
				}else{
					nameChar = editName.charAt(nameCursor);
				}

				MineGame.requestRepaint();
				return;
			}

			// Select does nothing while the score table is shown.
			if (scoreMode == 1 || nameEntry == 1){

				return;
			}

			// A -1 action marks a disabled item, and such an item does nothing.
			int item = menuActions[selectedItem];

			if (item != -1 && selectedItem < menuItems.length){


       switch (item) {
			// Screen-changing actions pass screenMode as extra so that back can return here.
			case 0:
				setScreen(resourcePrefix, null, 3, screenMode);
				break;
			case 1:
				setScreen(resourcePrefix, null, 2, screenMode);
				break;
			case 2:
				// Each dialog action builds a dialog only when none is open; the dialog title is
				// set first because paintScreen draws it as a banner.
				if (dialog == null){
					dialogTitle = RecordStoreUtil.getRowName(52);
					dialog = new Dialog(RecordStoreUtil.getRowName(74),
						                            0, 0, screenWidth, screenHeight,
						                            1, dialogWidth, 20,
						                            1 << 11,
									    MineGame.menuFont);
				}
				break;
			case 3: //About dialog with the version of the application
				if (dialog == null){
					dialogTitle = "Minesweeper Mobile";
					String text = RecordStoreUtil.getRowName(162);
					String version = MineGame.midlet.getAppProperty("MIDlet-Version");
					// Text 162 must contain '#', which is replaced by the MIDlet-Version property.
					int mark = text.indexOf("#");
					String about = text.substring(0, mark) + version + text.substring(mark + 1, text.length());
					dialog = new Dialog(about,
						                            0, 0, screenWidth, screenHeight,
						                            1, dialogWidth, 20,
						                            1 << 11,
									    MineGame.menuFont);
				}
				break;
			case 4: //Open the web link
				// Acts only if the link property exists. In MIDP, platformRequest returns true
				// when the application must exit before the request can be served; that shows the
				// exit prompt. ConnectionNotFoundException shows the failing link instead.
				if (MineGame.midlet.getAppProperty("GMG-URL") != null){
					MineGame.requestRepaint();
					try{
						if (MineGame.midlet.platformRequest(MineGame.midlet.getAppProperty("GMG-URL"))){
							linkState = 1;
						}
					}catch(ConnectionNotFoundException e){
						errorUrl = MineGame.midlet.getAppProperty("GMG-URL");
						errorState = 1;
					}
				}
				break;
			case 5:
				setScreen(resourcePrefix, null, 4, screenMode);
				break;
			case 6:
				setScreen(resourcePrefix, null, 5, screenMode);
				break;
            case 7:
				this.goTo((byte) 0, true);
				break;
			case 8:
				setScreen(resourcePrefix, null, 11, screenMode);
				break;
			case 9: //Show the score tables
				// The current title is saved so that leaving the table restores it.
				pendingTitle = lastTitle;
				this.addTitle(buildLevelName());
				scoreMode = 1;
				break;
			case 10:
				transitioning = true;
				backgroundImage = null;
				JAmain.Systemgc();
				game.loadGame((byte) 0, -1, -1, (byte) 2);
				break;
			case 11:
				// With a career save, the warning screen 9 comes first; otherwise the slot screen
				// 12 opens directly.
				if (hasSave == 1){
					setScreen(resourcePrefix, null, 9, screenMode);
					break;
				}
				setScreen(resourcePrefix, null, 12, screenMode);
				break;
		    case 12:
			if (dialog == null){
				dialogTitle = RecordStoreUtil.getRowName(6);
				dialog = new Dialog(RecordStoreUtil.getRowName(97),
						                            0, 0, screenWidth, screenHeight,
						                            1, dialogWidth, 20,
						                            1 << 11,
									    MineGame.menuFont);
			}
			break;
		case 13: //Preset boards
			transitioning = true;
			backgroundImage = null;
			JAmain.Systemgc();
			game.prepareScreenChange();
			// Preset boards: 9 by 9 with 10 mines, 16 by 16 with 40, and 16 by 30 with 99.
			game.startBoard(9, 9, 10, (byte) 1);
   			break;

		case 14:
			transitioning = true;
			backgroundImage = null;
			JAmain.Systemgc();
			game.prepareScreenChange();
			game.startBoard(16, 16, 40, (byte) 1);
			break;
		case 15:
			transitioning = true;
			backgroundImage = null;
			JAmain.Systemgc();
			game.prepareScreenChange();
			game.startBoard(16, 30, 99, (byte) 1);
			break;

		case 16: //Custom board screen
			 setScreen(resourcePrefix, null, 15, screenMode);
                         // Loaded after setScreen because screen 15 loads nothing itself;
                         // drawOptions cuts the counter arrows from this image.
                         arrowImage = RecordStoreUtil.loadImage(resourcePrefix + "custom.png");
			break;
		case 17: //Play custom board
			transitioning = true;
			backgroundImage = null;
			JAmain.Systemgc();
			game.prepareScreenChange();

			arrowImage = null;
				// Play starts with the values set on the custom board screen.
				game.startBoard(digits[0], digits[1], digits[2], (byte) 1);
			break;
           case 18: //Continue game
			// With save flag 0 set, the overwrite prompt is shown; otherwise play resumes with the
			// selected item.
			if(game.saveFlags[0]==1){
				confirmIndex = 0;
				break;
			}
			byte test = selectedItem;
			if(game.saveFlags[0]==1){
				confirmIndex =0;
			}else{
			 backgroundImage = null;
			 transitioning = true;
			 JAmain.Systemgc();
			 game.resumeGame((byte) 0, false, (byte) 0, test);
			 }

			arrowImage = null;
			break;

			case 19:
                 // A free play save sends the player through warning screen 10, with nextScreen
                 // remembering this action for confirm; a set save flag 1 asks before overwriting.
                 if(hasSave==1){
                          nextScreen = 1;

			  setScreen(resourcePrefix, null, 10, screenMode);
			  break;
                  }
			if(game.saveFlags[1]==1){
				confirmIndex=1;
				break;
			}
			goTo((byte) 1, false);
			break;

			case 20:
				if (hasSave == 1){
					nextScreen = 3;
					setScreen(resourcePrefix, null, 10, screenMode);
					break;
				}
				goTo((byte) 1, true);
				break;

            case 21:
			if (this.hasSave == 1){
			                nextScreen = 10;
			                setScreen(resourcePrefix, null, 10, screenMode);
			                break;
			}
                          setScreen(resourcePrefix, null, 14, screenMode);
			break;

			case 22: //Free play game
			transitioning = true;
			backgroundImage = null;
			JAmain.Systemgc();
			RecordStoreUtil.openStore("MS_FreePlay");
			// The first byte of the free play record tells whether a saved game is there to load.
			byte[] saves = RecordStoreUtil.readLastRecord();
			RecordStoreUtil.closeStore();

			if (saves[0] == 1){ //Saved game available, load it
				game.loadGame((byte) 1, -1, -1, (byte) 2);
				break;
			}
			game.newFreePlay(); //New game
			break;

			 case 23:
			if (dialog == null){
				dialogTitle = RecordStoreUtil.getRowName(6);
				dialog = new Dialog(RecordStoreUtil.getRowName(98),
						                            0, 0, screenWidth, screenHeight,
						                            1, dialogWidth, 20,
						                            1 << 11,
									    MineGame.menuFont);
			}
			break;

			case 24: //Back
                        // Back on the confirmation screens: 6 returns to the screen it came from,
                        // 8 returns to screen 1 with its own background, 9 to screen 4 and 10 to
                        // screen 5.
                        if(screenMode==6){
                              this.setScreen(resourcePrefix, null, extraArg, -1);
                              break;
                        }
                        if(screenMode==8){
                        	 this.setScreen(resourcePrefix,"sf_menu.png",1, screenMode);
                        	 break;
                        }
                        if(screenMode==9){
                               this.setScreen(resourcePrefix, null, 4,screenMode);
                               break;
                        }
                        if(screenMode==10){
				this.setScreen(resourcePrefix, null, 5, screenMode);
			}
		       break;

			case 25: //Confirm
				// Confirm on screen 6 quits from the main menu (extra 0) or closes the game
				// otherwise.
				if (screenMode == 6){
					if (extraArg == 0){
						game.exitApp();
						break;
					}
					game.closeGame();
					break;
				}
				if (screenMode == 10){
					// On screen 10, nextScreen 1 or 3 asks about overwriting when that save flag
					// is set. nextScreen 10 is outside the flag array and opens screen 14.
					if (nextScreen < game.saveFlags.length && game.saveFlags[nextScreen] == 1){
						confirmIndex = nextScreen;
						break;
					}
					if (nextScreen == 1){
						goTo((byte) 1, false);
						break;
					}
					if (nextScreen == 10){
						setScreen(resourcePrefix, null, 14, screenMode);
						break;
					}
					goTo((byte) 1, true);
					break;
				}
				if (screenMode == 8){
					game.selectBackdrop((byte) 0);
					break;
				}
				if (screenMode == 9){
					setScreen(resourcePrefix, null, 12, screenMode);
				}
				break;

			case 26:
				setScreen(resourcePrefix, null, 2, screenMode);
				break;

			case 27:
				if (dialog == null){
					dialogTitle = RecordStoreUtil.getRowName(52);
					dialog = new Dialog(RecordStoreUtil.getRowName(74),
						                            0, 0, screenWidth, screenHeight,
						                            1, dialogWidth, 20,
						                            1 << 11,
									    MineGame.menuFont);
				}
				break;

			case 28:
				setScreen(resourcePrefix, null, 8, screenMode);
				break;

			case 29:
				setScreen(resourcePrefix, null, 6, screenMode);
				break;

		case 31:
			    // A cleared flag is set to 2 before the slot is opened.
			    if (game.saveFlags[0] == 0) game.saveFlags[0] = 2;
			 	backgroundImage = null;
				JAmain.Systemgc();
				game.openSaveSlot((byte) 0);
				break;

		case 32:
			    if (game.saveFlags[1] == 0) game.saveFlags[1] = 2;
				backgroundImage = null;
				JAmain.Systemgc();
				game.openSaveSlot((byte) 1);
				break;

		case 33: //Set language
				// The language takes effect at once. The options screen comes back with
				// selectedLevel as its extra, so back from options still reaches the screen that
				// opened it.
				language = selectedItem;
				RecordStoreUtil.loadTable(resourcePrefix + langFiles[language]);
				game.menuLabel = RecordStoreUtil.getRowName(164);
				setScreen(resourcePrefix, null, 2, selectedLevel);
				break;

		case 34: //Switch key layout
				// Flips the layout, relabels the item and stores the settings at once.
				MineGame.keyLayout = MineGame.keyLayout == 0 ? (byte) 1 : (byte) 0;
				menuItems[0] = MineGame.keyLayout == 0 ? 152 : 153;
				RecordStoreUtil.openStore("MS_Settings");
				RecordStoreUtil.writeString(MineGame.soundEnabled + "" + MineGame.vibrationEnabled + "" + language + game.saveFlags[0] + game.saveFlags[1] + game.saveFlags[2] + game.saveFlags[3] + MineGame.keyLayout);
				RecordStoreUtil.closeStore();
				break;

			  case 35: //Cycle through the sound and music options
                        // Cycles 0 to 3: 0 is both off (text 36), 1 both on (35), 2 sound only
                        // (37) and 3 music only (38).
                        optionIndex++;
			if(optionIndex>3){
				optionIndex=0;
			}
			if(optionIndex==0){
				soundOn = 0;
				musicOn = 0;
				menuLayout[2][0][0] = 36;
			}else if(optionIndex==1){
				soundOn = 1;
				musicOn = 1;
				menuLayout[2][0][0] = 35;
			}else if(optionIndex==2){
				soundOn = 1;
				musicOn = 0;
				menuLayout[2][0][0] = 37;
			}else if(optionIndex==3){
				soundOn = 0;
				musicOn = 1;
				menuLayout[2][0][0] = 38;
			}
			Sound.setEnabled(soundOn == 1, musicOn == 1);

			// A sample sound confirms the change unless option 2 is chosen or a transition is
			// running; otherwise music plays if it is on.
			if (this.soundOn==1&&optionIndex!=2 && !transitioning)
			this.sound.play(1);
			else 	if (this.musicOn==1)
			this.sound.playMusic(2);
				break;

			  case 36: //Sound
                                // The item text follows the state that the toggle returns.
                                if (MineGame.toggleSound() == 1) {
				menuLayout[2][0][1] = 40;
			}else{
				menuLayout[2][0][1] = 41;
			}
			break;
		 case 37: //Vibration
			 if (MineGame.toggleVibration()==1){
				menuLayout[2][0][2] = 16;
				// A 300 ms vibration confirms that vibration is now on.
				JAmain.vibrate(300);
			}else{
				menuLayout[2][0][2] = 22;
			}
			break;

		case 38:
				// Keeps the options screen's own return target while a sub-screen is open.
				selectedLevel = extraArg;
				setScreen(resourcePrefix, null, 7, screenMode);
				break;

		case 39:
				selectedLevel = extraArg;
				setScreen(resourcePrefix, null, 16, screenMode);
				break;

			default:
				break;
		}

			}

			// Any select press repaints.
			MineGame.requestRepaint();
		}

		// Bit 0x400 goes back, but not during name entry.
		if ((key & 0x400) != 0 && nameEntry != 1){
		MineGame.requestRepaint();
			// Leaving the table pushes the saved title and then the screen's own title, so the
			// strip scrolls to the latter.
			if (scoreMode == 1){
				//Back from the score tables
				scoreMode = 0;
				this.addTitle(pendingTitle);

				if (this.screenMode == 3){
					this.addTitle(RecordStoreUtil.getRowName(44));
					return;
				}
				this.addTitle("");
				return;
			}
			// Back on the main menu asks whether to exit, with extra 0.
			if (screenMode == 0){
				setScreen(resourcePrefix, null, 6, screenMode);
			}else{
				switch (screenMode){
					case 1:
					case 13:
					if (!game.isTransitioning()) game.closeMenu(false);
					break;
				case 2:
				// Leaving options stores the current settings, then returns to the screen that
				// opened options.
				RecordStoreUtil.openStore("MS_Settings");
				RecordStoreUtil.writeString(MineGame.soundEnabled + "" + MineGame.vibrationEnabled + "" + language + game.saveFlags[0] + game.saveFlags[1] + game.saveFlags[2] + game.saveFlags[3] + MineGame.keyLayout);
				RecordStoreUtil.closeStore();
					setScreen(resourcePrefix, null, extraArg, 2);
					break;
				case 3:

					// The main menu is given its own background name here.
					setScreen(resourcePrefix,"int.png", 0, 3);
					break;
				case 4:

				   setScreen(resourcePrefix, null, 3, 4);
 					break;
                                case 5:

                                setScreen(resourcePrefix, null, 3,5);
                                   break;
				case 6:
					this.setScreen(resourcePrefix, null, extraArg, (byte) 6);
					break;
				case 7:
					setScreen(resourcePrefix, null, 2, selectedLevel);
					break;
				case 8:
					this.setScreen(resourcePrefix, "sf_menu.png", 1, 8);
					break;
				case 9:
                                   this.setScreen(resourcePrefix, null, 4, screenMode);
				  break;
				case 10:
				setScreen(resourcePrefix, null, 5, 10);
					break;
				case 11:
				setScreen(resourcePrefix, null, 3,11);
				    break;
	                	case 12:
		                    // Screens that loaded images drop them on the way out.
		                    arrowImage = null;

				    setScreen(resourcePrefix, null, 4, 12);
					break;

				case 14:
				    setScreen(resourcePrefix, null, 5, 14);
					break;

				case 15:
					this.setScreen(resourcePrefix, null, 14, 15);
					arrowImage = null;
					break;

				case 16:
					arrowImage = null;
                                        previewImage = null;
					JAmain.Systemgc();

					this.setScreen(resourcePrefix, null, 2, selectedLevel);
					break;
				default:
					break;
				}
			}

		}

		//Score list navigation
		if ((key & 4) != 0 && scoreMode == 1){
			//Copy current score rows to be used while animating
				animScores = new String[10][2];
			// The old rows are copied first so paintScreen can roll from them to the new table.
			for(int i = 0; i < 10; i ++){
				animScores[i][0] = highScores[scoreIndex][i][0];
				animScores[i][1] = highScores[scoreIndex][i][1];
			}

			//Update index and go to previous scores
			if (scoreIndex > 0) scoreIndex --;
			else scoreIndex = 17;

			//Set flag for animation
			animStep = 0;
			// Tables wrap from 0 to 17 and back. arrowState lights the arrow that was pressed for
			// one frame.
			arrowState = 1;

			MineGame.requestRepaint();
			// Clearing key keeps the menu movement below from also reacting to this press.
			key = 0;
			lastBlinkTime = System.currentTimeMillis(); //Reset blinker
			this.addTitle(buildLevelName());
                       }else if ((key & 0x20) != 0 && scoreMode == 1){
				//Copy current scores for animation
			    animScores = new String[10][2];
			    for(int i = 0; i < 10; i ++){
				animScores[i][0] = highScores[scoreIndex][i][0];

				animScores[i][1] = highScores[scoreIndex][i][1];

			   }

			//Update index and go to next scores
			if (scoreIndex < 17) scoreIndex ++;
			else scoreIndex = 0;

			//Set flag for animation
			animStep = 0;
			// Same as above, moving forward.
			arrowState = 2;

			MineGame.requestRepaint();
			key = 0;
			lastBlinkTime = System.currentTimeMillis(); //Reset blinker
			this.addTitle(buildLevelName());
		}

		// Menu movement is off during name entry and in the score view.
		if (nameEntry == 1 || scoreMode == 1) return;

		// Moves the selection with wraparound, skipping hidden items; it needs at least one
		// visible item or the loop would not end.
		if ((key & 0x40) != 0){
			//Go through menu items

			do{
				selectedItem ++;
				if (selectedItem >= menuItems.length) selectedItem = 0;
			}while(menuHidden[selectedItem] == 1);
			MineGame.requestRepaint();
		}else if ((key & 2) != 0){
			do{
				selectedItem --;
				if (selectedItem < 0) selectedItem = (byte) (menuItems.length - 1);
			}while(menuHidden[selectedItem] == 1);

			MineGame.requestRepaint();
		}
	}
/*
	 * Load highScores from the records.
	 */

	private static void loadScores(){
		// Reads the last record of the score store.
		RecordStoreUtil.openStore("Javart_HS");
		String scores = RecordStoreUtil.readLastString();
		RecordStoreUtil.closeStore();

		// With no record, or an empty one, the built-in tables stay.
		if (scores == null || scores.equals("") == true) return;

		// This local scoreIndex is a read position in the string and hides the static field of the
		// same name.
		int nameIndex = 0, timeIndex = 0, scoreIndex = 0;

		for(int i = 0; i < 18; i ++){
			for(int j = 0; j < 10; j ++){
				/*
				 * Find name and time indexes
				 * Keep moving the scoreIndex each time
				 */

				nameIndex = scores.indexOf(',', scoreIndex);
				// A missing comma stops filling the current table. Later tables also stop at once,
				// so the unread rows keep their previous values.
				if (nameIndex == -1) break;

				highScores[i][j][0] = scores.substring(scoreIndex, nameIndex);

				scoreIndex = nameIndex + 1;
				timeIndex = scores.indexOf(',', scoreIndex);
				if (timeIndex == -1) break;

				highScores[i][j][1] = scores.substring(scoreIndex, timeIndex);

				scoreIndex = timeIndex + 1;
			}
		}
	}

	/*
	 * Persist highScores to the records.
	 */

	private static void saveScores(){
		// Writes all 180 entries as "name,time," in table order, the layout loadScores reads.
		String scores = "";

		for(int i = 0; i < 18; i ++){
			for(int j = 0; j < 10; j ++){
				scores += String.valueOf(highScores[i][j][0]) + "," + String.valueOf(highScores[i][j][1]) + ",";
			}
		}

		RecordStoreUtil.openStore("Javart_HS");
		RecordStoreUtil.writeString(scores);
		RecordStoreUtil.closeStore();
	}

	public final void updateAnimation(){

		// Moves the tab three quarters of the way to the target plus 5 pixels, using 16.16 fixed
		// point, and clamps at the target. Example: 79 to 100 moves 21 * 3 / 4 = 15, plus 5, to
		// 99, and the next call clamps to 100.
		if (menuY != targetY){
			int dist = targetY - menuY;
			// The shift by 16 overflows once the gap is beyond about 10922 pixels.
			dist = ((dist) << 16) * (3);
			dist = dist >> 2;
			dist >>= 16;

			if (targetY > menuY){
				dist += 5;
				menuY += dist;
				if (menuY > targetY) menuY = targetY;
			}else{
				dist -= 5;
				menuY += dist;
				if (menuY < targetY) menuY = targetY;
			}

		}

		// Width moves two thirds of the gap plus one pixel. Example: 40 to 70 gives 61, then 68,
		// then 70.
		if (menuWidth != targetWidth){
			int dist = targetWidth - menuWidth;
			dist <<= 16;
			dist <<= 1;
			dist /= 3;
			dist >>= 16;
			if (targetWidth > menuWidth){
				dist ++;
				menuWidth += dist;
				if (menuWidth > targetWidth) menuWidth = targetWidth;
			}else{
				dist --;
				menuWidth += dist;
				if (menuWidth < targetWidth) menuWidth = targetWidth;
			}
		}

		// The tab is centred from the animated width; drawTab may reset this to 0 for the custom
		// board.
		menuX = (screenWidth - menuWidth) >> 1;

		//Update panning of menu items in and out of screen
		int dist;

		// For each item, the box width halves its gap plus one and the text x closes a quarter of
		// its gap plus one. Example: x from 2 toward 7 goes 4, 5, 6, 7.
		for(int i = 0; i < itemAnim.length; i ++){
			if (itemAnim[i][0] != itemAnim[i][1]){
				dist = itemAnim[i][1] - itemAnim[i][0];

				dist >>= 1;

				if (itemAnim[i][1] > itemAnim[i][0]){
					dist += 1;
					itemAnim[i][0] += dist;
					if (itemAnim[i][0] > itemAnim[i][1]) itemAnim[i][0] = itemAnim[i][1];
				}else{
					dist -= 1;
					itemAnim[i][0] += dist;
					if (itemAnim[i][0] < itemAnim[i][1]) itemAnim[i][0] = itemAnim[i][1];
				}
			}

			if (itemAnim[i][2] != itemAnim[i][3]){
				dist = itemAnim[i][3] - itemAnim[i][2];

				dist >>= 2;

				if (itemAnim[i][3] > itemAnim[i][2]){
					dist += 1;
					itemAnim[i][2] += dist;
					if (itemAnim[i][2] > itemAnim[i][3]) itemAnim[i][2] = itemAnim[i][3];
				}else{
					dist -= 1;
					itemAnim[i][2] += dist;
					if (itemAnim[i][2] < itemAnim[i][3]) itemAnim[i][2] = itemAnim[i][3];
				}
			}
		}
	}

	/**
	 * Draws the orange selection tab at menuX and menuY, with a slanted right end tabWidth wide,
	 * and a slanted left end only when left is true. When left is false, menuX is pinned to 0 so
	 * the tab starts at the screen edge.
	 */
	public final void drawTab(Graphics g, boolean left){
		int labelY = menuY;
		int labelHeight = MineGame.menuFont.getHeight() + 2;

		if (!left) menuX = 0;

		// The base colour is drawn first, then the outline, the light top lines and the dark
		// bottom lines that give the tab its bevel.
		g.setColor(0xFF9600);
		g.fillRect(menuX, labelY, menuWidth, labelHeight);
		g.fillTriangle(menuX + menuWidth, labelY, menuX + menuWidth + tabWidth, labelY + labelHeight, menuX + menuWidth, labelY + labelHeight);

		if (left) g.fillTriangle(menuX - tabWidth, labelY, menuX, labelY, menuX, labelY + labelHeight);

		g.setColor(0);

		g.drawLine(menuX, labelY, menuX + menuWidth, labelY);
		g.drawLine(menuX, labelY + labelHeight, menuX + menuWidth + tabWidth, labelY + labelHeight);
		g.drawLine(menuX + menuWidth, labelY, menuX + menuWidth + tabWidth, labelY + labelHeight);
		if (left){
			g.drawLine(menuX - tabWidth, labelY, menuX, labelY);
			g.drawLine(menuX - tabWidth, labelY, menuX, labelY + labelHeight);
		}

		g.setColor(0xFFBA91);
		g.fillRect(menuX, labelY + 1, menuWidth + 1, 2);
		if (left){
			g.drawLine(menuX, labelY + 1, menuX - tabWidth + 2, labelY + 1);
			g.drawLine(menuX, labelY + 2, menuX - tabWidth + 3, labelY + 2);
			g.setColor(0xFFA061);
			g.drawLine(menuX - tabWidth + 6, labelY + 3, menuX, labelY + labelHeight - 3);
		}

		g.setColor(0xFF6000);
		g.drawLine(menuX, labelY + labelHeight - 2, menuX + menuWidth + tabWidth - 3, labelY + labelHeight - 2);
		g.drawLine(menuX, labelY + labelHeight - 1, menuX + menuWidth + tabWidth - 2, labelY + labelHeight - 1);
		g.setColor(0xFF6B12);
		g.drawLine(menuX + menuWidth, labelY + 3, menuX + menuWidth + tabWidth - 6, labelY + labelHeight - 3);
	}


	/**
	 * Draws a bevelled orange label in the bottom-left corner, as wide as the text plus 2, with a
	 * slanted right end as wide as the label is high.
	 */
	public static void drawLeftLabel(Graphics g, String text){
		final int y = screenHeight - MineGame.smallFont.getHeight() + 2;
		final int width = MineGame.smallFont.stringWidth(text) + 2;
		final int height = MineGame.smallFont.getHeight() - 2;

		g.setColor(0);
		g.drawRect(0, y - 1, width, height);
		// Outline first, then the orange fill, then highlight and shadow lines, then the text 2
		// pixels in.
		g.drawLine(width, y - 1, width + height + 1, y + height);
		g.setColor(0xFF9600);
		g.fillRect(0, y, width + 1, height);
		g.fillTriangle(width + 1, y, width + 1, y + height, width + height + 1, y + height);
		g.setColor(0xFFF3EB);
		g.drawLine(0, y, width, y);
		g.drawLine(width, y, width + height + 1, y + height + 1);

		g.setColor(0x9F4000);
		g.drawLine(0, y + height - 1, width + height - 2, y + height - 1);
		MineGame.smallFont.drawString(g, text, 2, screenHeight - MineGame.smallFont.getHeight() + 1);
	}

	/**
	 * Mirror of drawLeftLabel: the box is right-aligned and its slant points left.
	 */
	public static void drawRightLabel(Graphics g, String text){
		final int x = screenWidth - MineGame.smallFont.stringWidth(text) - 2;
		final int y = screenHeight - MineGame.smallFont.getHeight() + 2;
		final int width = MineGame.smallFont.stringWidth(text) + 2;
		final int height = MineGame.smallFont.getHeight() - 2;

		g.setColor(0);
		g.drawRect(x, y - 1, width + 1, height);
		g.drawLine(x, y - 1, x - height - 1, y + height);
		g.setColor(0xFF9600);
		g.fillRect(x, y, width, height);
		g.fillTriangle(x, y, x, y + height, x - height, y + height);
		g.setColor(0xFFF3EB);
		g.drawLine(x, y, x + width, y);
		g.drawLine(x, y, x - height - 1, y + height + 1);

		g.setColor(0x9F4000);
		g.drawLine(x - height + 2, y + height - 1, x + width + height, y + height - 1);
		MineGame.smallFont.drawString(g, text, screenWidth - MineGame.smallFont.stringWidth(text) - 2, screenHeight - MineGame.smallFont.getHeight() + 1);
	}

	/**
	 * Animates and draws the scrolling title strip at height y. The newest title slides toward x 0
	 * and older titles follow, each one screen width to the right of the one before. Entries are
	 * removed once the new title arrives or they pass off the screen.
	 */
	private void drawScoreList(Graphics g, int y){
		Object[] data = null;
		data = (Object[]) scrollItems.elementAt(0);
		String string = (String) data[0];
		int offset = ((Integer) data[1]).intValue();

		try{
			if (false) throw new IOException();
			if (MineGame.titleFont == null) MineGame.titleFont = new Font(1);
		}catch(IOException ie){
		}

		if (string.equals("") == false && offset < 0){
			// Closes half the gap plus one pixel per frame. Example: -176 goes -87, -43, -21, -10,
			// -4, -1, 0, and reaching 0 drops all older titles.
			offset += (-offset / 2) + 1;

			if (offset >= 0){
				offset = 0;
				int i = scrollItems.size();

				while(-- i > 0) scrollItems.removeElementAt(i);
			}
		}else if (string.equals("") == true && offset < MineGame.titleFont.getHeight() + 2){
			// An empty newest title instead moves toward the title font height plus 2. Example:
			// from 0 with a height of 12 one step reaches 15, which resets to 0 and drops the
			// older titles.
			offset += (MineGame.titleFont.getHeight() + 2) - (offset / 2) + 1;

			if (offset >= MineGame.titleFont.getHeight() + 2){
				offset = 0;

				int i = scrollItems.size();
				while(-- i > 0) scrollItems.removeElementAt(i);
			}
		}

		data[1] = new Integer(offset);
		scrollItems.setElementAt(data, 0);

		// Older titles are placed at fixed screen-width spacing after the first; one at
		// screenWidth + 50 or further is removed.
		for(int i = 1; i < scrollItems.size(); i++){
			data = (Object[]) scrollItems.elementAt(i);
			offset += screenWidth;
			data[1] = new Integer(offset);
			scrollItems.setElementAt(data, i);

			if (offset >= screenWidth + 50) scrollItems.removeElementAt(i);
		}

		for(int i = 0; i < scrollItems.size(); i++){
			data = (Object[]) scrollItems.elementAt(i);
			string = (String) data[0];
			offset = ((Integer) data[1]).intValue();
			drawBanner(g, string, offset, y);

			// An empty title has no band, so it gets no end caps.
			if (string.equals("")) continue;

			// Adds a slanted cap on the left edge of the first non-empty title in a run, and on
			// the right edge of the last one.
			if (i == 0 || ((String) ((Object[]) scrollItems.elementAt(i - 1))[0]).equals("") == true){
				int boxY = y;
				int x = offset;
			    int d = MineGame.smallFont.getHeight() + (MineGame.smallFont.getHeight() / 2);

			g.setColor(0x4499);
			g.fillTriangle(x, boxY, x, boxY + d + 1, x - d - 1, boxY + d + 1);
			g.setColor(0x6C89C4);
			g.drawLine(x, boxY - 1, x - d - 1, boxY + d);
			g.drawLine(x - 1, boxY - 1, x - d - 2, boxY + d);
			g.setColor(0x2675);
			g.drawLine(x, boxY + d,     x - d, boxY + d);
			g.drawLine(x, boxY + d - 1, x - d + 1, boxY + d - 1);
		}

			if (i == scrollItems.size() - 1 || (((String) ((Object[]) scrollItems.elementAt(i + 1))[0]).equals("") == true)){
				int x = (offset + screenWidth);
				int boxY = y;
				int d = MineGame.smallFont.getHeight() + (MineGame.smallFont.getHeight() / 2);

				g.setColor(0x4499);
				g.fillTriangle(x, boxY, x + d + 1, boxY, x, boxY + d + 1);
				g.setColor(0x2675);
				g.drawLine(x, boxY + d, x + d + 1, boxY - 1);
				g.drawLine(x, boxY + d - 1, x + d, boxY - 1);
				g.setColor(0x6C89C4);
				g.drawLine(x, boxY - 1, x + d - 1, boxY - 1);
				g.drawLine(x, boxY, x + d - 2, boxY);

			}
		}

	}

	/**
	 * Ignores a title equal to the last one, case aside. Otherwise it puts the new title in front,
	 * one screen width left of the current front title, so it slides in and pushes the old one
	 * out. Example: front at 0 on a 176-pixel screen puts the new title at -176. Before the first
	 * paint screenWidth is 0, so the offset starts at 0.
	 */
	private static void addTitle(String string){
		if (lastTitle != null && lastTitle.toLowerCase().equals(string.toLowerCase())) return;

		lastTitle = string;
		Object[] data = null;
		int offset = 0;

		if (scrollItems.size() == 0){
			offset = -screenWidth;
		}else{
			data = (Object[]) scrollItems.elementAt(0);
			offset = ((Integer) data[1]).intValue() - screenWidth;
		}

		data = new Object[]{string, new Integer(offset)};
		scrollItems.insertElementAt(data, 0);
	}

	public static void drawBanner(Graphics g, String text, int x, int y){
		//Use the title font unless the text is too wide

		try{
			if (false) throw new IOException();
			if (MineGame.menuFont == null) MineGame.menuFont = MineGame.titleFont = new Font(1);
		}catch(IOException ie){
		}

		// Uses the title font unless the text is within 16 pixels of the screen width or a table
		// or name entry is showing; '|' text uses the small font.
		Font f = MineGame.titleFont;
		if (MineGame.titleFont.stringWidth(text) >= screenWidth - 16) f = MineGame.menuFont;
		if (scoreMode == 1 || nameEntry == 1) f = MineGame.menuFont;

		int maxLines = 1;
		// Any '|' means two lines; text after a second '|' is not drawn.
		if (text.indexOf("|") != -1) ++ maxLines;

		// The band is 1.5 times the small font height; one pixel is added when there is text.
		int h = MineGame.smallFont.getHeight() + (MineGame.smallFont.getHeight() / 2);


		if (maxLines == 2) f = MineGame.smallFont;

		String[] subStrings = RecordStoreUtil.split(text, "|");

		int centerX = ((screenWidth - f.stringWidth(subStrings[0])) >> 1) + x;

		// An empty first part draws nothing, which is how empty titles stay invisible.
		if (subStrings[0].equals("") == false){
		    ++h;
			g.setColor(0x4499);
			g.fillRect(x, y + 1, screenWidth, h - 2);
			g.setColor(0x6C89C4);
			g.fillRect(x, y - 1, screenWidth, 2);
			g.setColor(0x2675);
			g.fillRect(x, y + h - 1, screenWidth, 2);

			if (subStrings.length == 2){
				f.drawString(g, subStrings[0], centerX, y - 2);
				// The second line sits half a small-font height below the first.
				y = (y + (MineGame.smallFont.getHeight() / 2));
				centerX = ((screenWidth - f.stringWidth(subStrings[1])) >> 1) + x;
				f.drawString(g, subStrings[1], centerX, y);
			}else{
				f.drawString(g, subStrings[0], centerX, y + ((h - f.getHeight()) / 2));
			}
		}
	}

	/*
	 * Builds the title of the displayed score table.
	 */

	private static String buildLevelName(){
		String levelName = "";

		// Tables 15 to 17 are named from text 39 and texts 26 to 28.
		if (scoreIndex >= 15){
			levelName += RecordStoreUtil.getRowName(39) + " " + RecordStoreUtil.getRowName(26 + (scoreIndex - 15));
		}else{
			// For tables 0 to 14, the level is scoreIndex / 3 and the type is scoreIndex % 3,
			// written out as ranges. Example: 7 gives level 2 and type 1.
			if (scoreIndex >= 0 && scoreIndex <= 2) rowGroup = 0;
			else if (scoreIndex >= 3 && scoreIndex <= 5) rowGroup = 1;
			else if (scoreIndex >= 6 && scoreIndex <= 8) rowGroup = 2;
			else if (scoreIndex >= 9 && scoreIndex <= 11) rowGroup = 3;
			else if (scoreIndex >= 12 && scoreIndex <= 14) rowGroup = 4;

			if (scoreIndex == 0 || scoreIndex == 3 || scoreIndex == 6 || scoreIndex == 9 || scoreIndex == 12) rowGroupSub = 0;
			else if (scoreIndex == 1 || scoreIndex == 4 || scoreIndex == 7 || scoreIndex == 10 || scoreIndex == 13) rowGroupSub = 1;
			else if (scoreIndex == 2 || scoreIndex == 5 || scoreIndex == 8 || scoreIndex == 11 || scoreIndex == 14) rowGroupSub = 2;

			// The level name text comes from MineGame.levelNameIds. The title is text 182, a dash,
			// the level name, then the type text 26 + type.
			levelName = RecordStoreUtil.getRowName(182) + "-" + RecordStoreUtil.getRowName(MineGame.levelNameIds[rowGroup]) + " " + RecordStoreUtil.getRowName(26 + rowGroupSub);
		}
		return levelName;
	}

	/**
	 * Draws the items of the current screen in two passes, the animated boxes and then the text.
	 * Hidden items leave no gap because the row positions only advance for visible ones.
	 */
	private void drawOptions(Graphics g)
	{
		final int labelHeight = MineGame.menuFont.getHeight();
		boolean xicon = false;

		if (screenMode == 0){
			this.atTitle = false;
		}

                int menuY;
		// Records whether the web link item is hidden, on every draw.
		this.lastHidden  =   this.menuHidden[4];
                // The main menu with its fifth item visible starts higher, at y 55 instead of 75,
                // to fit five rows.
                if ((this.menuHidden[4]==0) && (this.screenMode==0))
                {
		menuY=55;
                 System.out.println("menumode--" + this.screenMode + " hiden-4 " + this.menuHidden[4]);

		}
		else
		{
                    menuY=75;

                        System.out.println("menumode--"+ this.screenMode+ " hiden-4 " + this.menuHidden[4]);

		}
		int tempX = 0;
		// Separate start position for the boxes, advanced by the same row pitch as the text.
		int originX = 76;

		// The startup language picker starts its rows just below a title-font line plus 20.
		if (languageMode ==1) {
			menuY = MineGame.titleFont.getHeight()+20;
			originX = menuY+1;
		}

		if (screenMode != 15){
			for(int i = 0; i < menuItems.length; i++){
				if (menuHidden[i] == 1){	//skip if hidden
					 continue;
				}

				// Used save slots on screen 12 get an icon, and their width includes it plus 4
				// pixels.
				if (screenMode == 12 && game.slotUsed[i] == 1){
					xicon = true;
				}else{
					xicon = false;
				}

				String option = RecordStoreUtil.getRowName(menuItems[i]);
				// Target box width is the text width plus 5, and 5 more for the selected item,
				// whose text also slides to x 7 instead of 2.
				itemAnim[i][1] = MineGame.menuFont.stringWidth(option) + 5;

				if (arrowImage != null && xicon == true){
					itemAnim[i][1] += arrowImage.getWidth() + 4;
				}

				itemAnim[i][3] = 2;

				if (i == selectedItem) //If this is the selected item, expand it's width
				{
					itemAnim[i][1] += 5;
					itemAnim[i][3] = 7;
				}

				// Items with action -1 are drawn with the greyed box variant.
				if (menuActions[i] == -1){ //Grayed out
					game.drawBox(g, originX - 1, itemAnim[i][0], 3, (MineGame.menuFont.getHeight() + 1), 17, null, 0, 0, 0, 0, (byte) 0, true);
				}else{
					game.drawBox(g, originX - 1, itemAnim[i][0], 3, (MineGame.menuFont.getHeight() + 1), 17, null, 0, 0, 0, 0, (byte) 1, true);
				}
			originX += (labelHeight + 8);
			}
		}

		// Rows past this screen's item count shrink to width 0, so boxes left from a longer menu
		// animate away.
		for(int i = menuItems.length; i < itemAnim.length; i++){
			itemAnim[i][1] = 0;
		}

		// The tab and the animation step come before the title strip, so the strip and the item
		// text are drawn over the tab.
		drawTab(g, screenMode == 15);
		updateAnimation();

        drawScoreList(g, 49);


		for(int i = 0; i < menuItems.length; i++){
			if (menuHidden[i] == 1){ //skip if hidden
				continue;
			}

			if (screenMode == 12 && game.slotUsed[i] == 1){
				xicon = true;
			}else{
				xicon = false;
			}

			String option = RecordStoreUtil.getRowName(menuItems[i]);

			if (selectedItem == i){
				//Display selected item with tab

				targetY = menuY - 1;
				// The selected row sets where the tab eases to: its row and its text width plus
				// 10, plus the icon when present.
				targetWidth = MineGame.menuFont.stringWidth(option) + 10;

				if (xicon == true){
					targetWidth += arrowImage.getWidth() + 4;
				}
			}
			// The custom board centres each label; other screens use the animated text x.
			if (screenMode == 15){
				tempX = (screenWidth - MineGame.menuFont.stringWidth(option)) >> 1;
			}else{
				tempX = itemAnim[i][2];
			}
			MineGame.menuFont.drawString(g, option, tempX, menuY);

			if (screenMode == 15){
				menuY += labelHeight + 2;
				// Under each label, a left arrow, a middle piece and a right arrow are cut from
				// arrowImage at x 0, 37 and 13, and the counter value is drawn centred over them.
				g.drawRegion(arrowImage, 0, 0, 13, 13, 0, ((screenWidth - 24) >> 1) - 16, menuY + 2, 0);
				g.drawRegion(arrowImage, 37, 0, 13, 13, 0, ((screenWidth - 24) >> 1) + 27, menuY + 2, 0);
				g.drawRegion(arrowImage, 13, 0, 24, 13, 0, ((screenWidth - 24) >> 1), menuY + 2, 0);
				MineGame.menuFont.drawString(g, "" + digits[i], (screenWidth - MineGame.menuFont.stringWidth("" + digits[i])) >> 1, menuY);
				// The net extra height per custom row is the label height, so the rows leave room
				// for the counters.
				menuY -= 2;
			}

			// The icon sits 3 pixels right of the slot's text.
			if (screenMode == 12 && game.slotUsed[i] == 1){ //Draw icon next to a used save slot
				g.drawImage(arrowImage, tempX + MineGame.menuFont.stringWidth(option) + 3, menuY + 2, 0);
			}
			// Each visible row takes the menu font height plus 8 pixels.
			menuY += labelHeight + 8;
		}
	}

  }
