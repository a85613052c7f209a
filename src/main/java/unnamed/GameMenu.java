/*
 * Runs the game's front end on a J2ME Graphics canvas: a timed splash sequence, a chain of
 * first-run prompts, the numbered menu screens laid out in menuLayout, help dialogs, sliding title
 * banners and a best-times table per level with three-letter name entry. The owning JAgamecanvas
 * calls render once per frame and handleKey with a bit mask of pressed keys. handleKey first
 * serves whichever modal flag is active, then menu navigation; a confirm key sends
 * menuActions[selectedIndex] to handleMenuAction, which either picks another screen for loadScreen
 * or hands control to the canvas. Settings and best times persist as strings in record stores
 * through Utils. Much of the state is static, so the current screen, banners and tables are shared
 * by every GameMenu instance.
 */
package unnamed;

import SoldaLin.JAgamecanvas;
import SoldaLin.JAmain;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An instance serves one menu session: its constructor loads settings, the language table and the
 * saved best times and starts the splash, so nothing of the menu is drawn or accepts keys until
 * that splash has run its three stages.
 */
public final class GameMenu {
    /**
     * Canvas that owns this menu; scene changes, fades, item plates, the shutdown call and the
     * per-slot flags in slotStates all go through it.
     */
    private JAgamecanvas canvas = null;

    /**
     * Stays null until the first key press after the audio start-up has ended, when handleKey
     * takes JAgamecanvas.soundManager; applyAudioSettings plays through it, and recordScore stops
     * it only when it is set.
     */
    private SoundPlayer overlay;

    // Per screen: text ids of the items, then the action of each item
    private static int[][][] menuLayout = {
        {
            {
                44,
                4,
                6,
                7,
                87
            },
            {
                0,
                1,
                2,
                3,
                4
            }
        },
        {
            {
                9,
                6,
                42,
                11
            },
            {
                26,
                27,
                28,
                29
            }
        },
        {
            {
                13,
                14,
                16,
                63,
                152
            },
            {
                35,
                36,
                37,
                38,
                39
            }
        },
        {
            {
                1,
                0,
                23,
                89,
                5
            },
            {
                5,
                6,
                7,
                8,
                9
            }
        },
        {
            {
                46,
                48,
                49
            },
            {
                10,
                11,
                12
            }
        },
        {
            {
                18,
                24,
                146,
                3,
                6
            },
            {
                19,
                20,
                21,
                22,
                23
            }
        },
        {
            {
                34,
                33
            },
            {
                24,
                25
            }
        },
        {
            {
                58,
                59,
                60,
                61,
                62
            },
            {
                33,
                33,
                33,
                33,
                33
            }
        },
        {
            {
                34,
                33
            },
            {
                24,
                25
            }
        },

        {
            {
                34,
                33
            },
            {
                24,
                25
            }
        },
        {
            {
                34,
                33
            },
            {
                24,
                25
            }
        },
        {
            {
                1,
                0
            },
            {
                31,
                32
            }
        },

        {
            {
                26,
                27,
                28
            },
            {
                18,
                18,
                18
            }
        },
        {
            {
                9,
                6,
                42,
                11
            },
            {
                26,
                27,
                28,
                29
            }
        },
        {
            {
                26,
                27,
                28,
                147
            },
            {
                13,
                14,
                15,
                16
            }
        },
        {
            {
                148,
                149,
                150
            },
            {
                17,
                17,
                17
            }
        },
        {
            {
                153
            },
            {
                34
            }
        }
    };

    /**
     * Second argument of the latest loadScreen call, narrowed to a byte; screens 2 and 6 use it as
     * the screen to go back to, and actions 38 and 39 copy it into pendingMenu before leaving.
     */
    private static byte menuParam;
    /**
     * Which score-table arrow is drawn white: 1 for the left one, 2 for the right one. handleKey
     * sets it on a level change and render puts it back to 0 after one frame.
     */
    private static byte arrowHighlight = 0;
    /**
     * Flips every 500 ms while the table is shown and picks the arrows' inner colour; each letter
     * change in name entry forces it on.
     */
    private static boolean blinkOn = false;
    /**
     * Screen size from the latest render call; the static drawing helpers read W and H, so they
     * see zero sizes before the first frame.
     */
    private static int W;
    private static int H;
    /**
     * Scrollable text drawn over the menu; while it is not null, render paints it in place of the
     * usual footer and handleKey sends keys to it. The splash reuses this field for its text
     * stage.
     */
    public static ScrollableText dialog = null;
    /**
     * Item text ids of the current screen. It points at a row of menuLayout rather than a copy, so
     * writes such as menuIds[2] = 180 on screen 5 or the label swap on screen 16 change the layout
     * for later visits as well.
     */
    private static int[] menuIds;
    /**
     * Action code of each item, aliased to menuLayout in the same way as menuIds; the value -1
     * marks an item that handleMenuAction ignores.
     */
    private static int[] menuActions;
    /**
     * One flag per item slot, five being the longest screen; loadScreen clears them all, and both
     * drawing passes and list navigation skip any item flagged 1.
     */
    private static byte[] menuDisabled = new byte[]{0, 0, 0, 0, 0};

    /**
     * The three values edited on screen 15, each reset to 10 on entry. handleKey keeps the first
     * two within 2 to 40 and the third within 1 and first times second minus 1; action 17 passes
     * all three to startTransition.
     */
    private int[] sliderValues = new int[3];
    /**
     * Index into repeatDelays for a held slider key: 0 at first, 1 after 3 steps and 2 after 7; it
     * falls back to 0 whenever neither slider key is held.
     */
    private byte speedLevel;
    /**
     * Steps taken by the held slider key, capped at 15; once it reaches 15 each further step
     * changes the value by 3 instead of 1.
     */
    private byte repeatCount;
    /**
     * Minimum milliseconds between slider steps for each speedLevel; the last level's 0 lets every
     * handleKey call take a step.
     */
    private short[] repeatDelays = new short[]{400, 250, 0};
    /**
     * Text ids of the five language names in languageFiles order; loadScreen adds 5 to the current
     * language's entry for the fourth options label.
     */
    private static final int[] languageNameIds = new int[]{
        58, 59, 60, 61, 62
    };
    /**
     * Screen to return to from the language (7) and controls (16) screens; actions 38 and 39 copy
     * menuParam into it and the back key hands it to screen 2 as its param.
     */
    private static byte pendingMenu = -1;
    /**
     * Index into languageFiles, or -1 while none is chosen; its digit is the third character of
     * each settings string written here.
     */
    public byte language = -1;
    /**
     * Language read from saved settings; loadScreen uses it once as the first selection of the
     * language list and then sets it back to -1.
     */
    public byte pendingLanguage = -1;
    /**
     * Language tables loaded with Utils.loadTable; the saved language digit picks the file by
     * position in this array.
     */
    public static final String[] languageFiles = new String[]{
        "eng.lng", "fre.lng", "ger.lng", "ita.lng", "spa.lng"
    };
    /**
     * Best times for 18 levels, ten rows each, as {initials, seconds} strings sorted from shortest
     * time; these built-in rows stay until loadHighScores finds a saved table. Levels 0 to 14 come
     * from levelGrid, 15 to 17 are passed straight to recordScore.
     */
    private static String[][][] highScores = new String[][][]{
        {
            {
                "LOL",
                "47"
            },
            {
                "GAZ",
                "52"
            },
            {
                "AHA",
                "53"
            },
            {
                "DAN",
                "55"
            },
            {
                "DJM",
                "72"
            },
            {
                "ALM",
                "75"
            },
            {
                "JIM",
                "109"
            },
            {
                "CHV",
                "118"
            },
            {
                "PAV",
                "121"
            },
            {
                "LEE",
                "132"
            }
        },
        {
            {
                "GNA",
                "66"
            },
            {
                "GDM",
                "70"
            },
            {
                "DAN",
                "85"
            },
            {
                "AYM",
                "89"
            },
            {
                "GHU",
                "95"
            },
            {
                "GCP",
                "109"
            },
            {
                "DIG",
                "122"
            },
            {
                "TON",
                "150"
            },
            {
                "JON",
                "158"
            },
            {
                "JAV",
                "164"
            }
        },
        {
            {
                "OLE",
                "162"
            },
            {
                "AYM",
                "181"
            },
            {
                "AHA",
                "183"
            },
            {
                "HIN",
                "192"
            },
            {
                "GNA",
                "201"
            },
            {
                "JIM",
                "213"
            },
            {
                "BEG",
                "220"
            },
            {
                "GUY",
                "223"
            },
            {
                "MAR",
                "242"
            },
            {
                "GAZ",
                "245"
            }
        },
        {
            {
                "CHV",
                "110"
            },
            {
                "AHA",
                "112"
            },
            {
                "DAN",
                "117"
            },
            {
                "BRO",
                "121"
            },
            {
                "LOR",
                "133"
            },
            {
                "GRA",
                "149"
            },
            {
                "OLE",
                "153"
            },
            {
                "EMI",
                "154"
            },
            {
                "MAR",
                "161"
            },
            {
                "TON",
                "180"
            }
        },
        {
            {
                "JAV",
                "134"
            },
            {
                "ART",
                "135"
            },
            {
                "ANG",
                "142"
            },
            {
                "IGO",
                "150"
            },
            {
                "ALF",
                "151"
            },
            {
                "SIM",
                "162"
            },
            {
                "SRP",
                "178"
            },
            {
                "PAV",
                "181"
            },
            {
                "STE",
                "184"
            },
            {
                "CIS",
                "195"
            }
        },
        {
            {
                "GHU",
                "237"
            },
            {
                "PAV",
                "242"
            },
            {
                "GNA",
                "253"
            },
            {
                "GAR",
                "269"
            },
            {
                "JUL",
                "275"
            },
            {
                "LOL",
                "279"
            },
            {
                "JAM",
                "283"
            },
            {
                "JIM",
                "299"
            },
            {
                "CHV",
                "323"
            },
            {
                "PAU",
                "334"
            }
        },
        {
            {
                "GAZ",
                "155"
            },
            {
                "LEE",
                "159"
            },
            {
                "GUY",
                "163"
            },
            {
                "GNA",
                "177"
            },
            {
                "MAR",
                "192"
            },
            {
                "EMI",
                "196"
            },
            {
                "LUK",
                "209"
            },
            {
                "PAU",
                "214"
            },
            {
                "DAN",
                "236"
            },
            {
                "AYM",
                "252"
            }
        },
        {
            {
                "GHU",
                "213"
            },
            {
                "ART",
                "219"
            },
            {
                "JAV",
                "222"
            },
            {
                "LUK",
                "230"
            },
            {
                "JUL",
                "252"
            },
            {
                "BEG",
                "263"
            },
            {
                "MAR",
                "274"
            },
            {
                "GAZ",
                "297"
            },
            {
                "DAN",
                "299"
            },
            {
                "DJM",
                "302"
            }
        },
        {
            {
                "ALM",
                "250"
            },
            {
                "DJM",
                "254"
            },
            {
                "GDM",
                "270"
            },
            {
                "JUJ",
                "273"
            },
            {
                "PIP",
                "278"
            },
            {
                "CLE",
                "282"
            },
            {
                "MAR",
                "298"
            },
            {
                "CAT",
                "324"
            },
            {
                "ALD",
                "335"
            },
            {
                "JUL",
                "358"
            }
        },
        {
            {
                "GRA",
                "303"
            },
            {
                "DJM",
                "314"
            },
            {
                "GAZ",
                "320"
            },
            {
                "AHA",
                "323"
            },
            {
                "GHU",
                "342"
            },
            {
                "PAU",
                "343"
            },
            {
                "DAN",
                "351"
            },
            {
                "ALD",
                "354"
            },
            {
                "AND",
                "358"
            },
            {
                "JUL",
                "383"
            }
        },
        {
            {
                "GAZ",
                "310"
            },
            {
                "LOL",
                "312"
            },
            {
                "AYM",
                "325"
            },
            {
                "GNA",
                "328"
            },
            {
                "AHA",
                "349"
            },
            {
                "OLE",
                "350"
            },
            {
                "JIM",
                "352"
            },
            {
                "LUK",
                "355"
            },
            {
                "EMI",
                "359"
            },
            {
                "JAM",
                "372"
            }
        },
        {
            {
                "ANG",
                "555"
            },
            {
                "ALF",
                "562"
            },
            {
                "JAV",
                "571"
            },
            {
                "ART",
                "623"
            },
            {
                "EID",
                "641"
            },
            {
                "OSS",
                "683"
            },
            {
                "IGR",
                "685"
            },
            {
                "GAZ",
                "711"
            },
            {
                "AHA",
                "720"
            },
            {
                "MAR",
                "776"
            }
        },
        {
            {
                "EMI",
                "398"
            },
            {
                "OLE",
                "405"
            },
            {
                "JIM",
                "432"
            },
            {
                "GAZ",
                "443"
            },
            {
                "LUK",
                "467"
            },
            {
                "AYM",
                "504"
            },
            {
                "DAN",
                "507"
            },
            {
                "IES",
                "513"
            },
            {
                "CHV",
                "520"
            },
            {
                "LEE",
                "525"
            }
        },
        {
            {
                "GUY",
                "454"
            },
            {
                "CAS",
                "464"
            },
            {
                "AND",
                "492"
            },
            {
                "JUL",
                "508"
            },
            {
                "GAR",
                "515"
            },
            {
                "GCP",
                "532"
            },
            {
                "AYM",
                "535"
            },
            {
                "DIG",
                "552"
            },
            {
                "DAN",
                "574"
            },
            {
                "GDM",
                "590"
            }
        },
        {
            {
                "LEE",
                "841"
            },
            {
                "LUK",
                "920"
            },
            {
                "GAR",
                "923"
            },
            {
                "PAU",
                "983"
            },
            {
                "AHA",
                "994"
            },
            {
                "GNA",
                "1042"
            },
            {
                "SPR",
                "1048"
            },
            {
                "ANG",
                "1059"
            },
            {
                "JIM",
                "1061"
            },
            {
                "JAM",
                "1199"
            }
        },
        {
            {
                "DAN",
                "960"
            },
            {
                "GHU",
                "1110"
            },
            {
                "OLE",
                "1152"
            },
            {
                "DBM",
                "1374"
            },
            {
                "DIG",
                "1515"
            },
            {
                "GMK",
                "1588"
            },
            {
                "JIM",
                "1719"
            },
            {
                "ALM",
                "1847"
            },
            {
                "CHV",
                "2000"
            },
            {
                "GCP",
                "2210"
            }
        },
        {
            {
                "DAN",
                "1080"
            },
            {
                "LUK",
                "1351"
            },
            {
                "LEE",
                "1577"
            },
            {
                "GUY",
                "1763"
            },
            {
                "GNA",
                "1835"
            },
            {
                "SRP",
                "1944"
            },
            {
                "EMI",
                "2118"
            },
            {
                "PAU",
                "2320"
            },
            {
                "JAV",
                "2465"
            },
            {
                "PAV",
                "2581"
            }
        },
        {
            {
                "DAN",
                "2160"
            },
            {
                "GDM",
                "2429"
            },
            {
                "LUK",
                "2557"
            },
            {
                "OLE",
                "2925"
            },
            {
                "GAZ",
                "3321"
            },
            {
                "GHU",
                "3619"
            },
            {
                "ALM",
                "3949"
            },
            {
                "AYM",
                "4240"
            },
            {
                "JUL",
                "4471"
            },
            {
                "JAV",
                "4527"
            }
        }
    };
    /**
     * Menu backdrop drawn centred at the top; it is nulled before scene changes to free memory and
     * loaded again by loadScreen or by the end of the splash.
     */
    public static Image background = null;

    /**
     * Copy of the table shown before a level change; while it is set, render draws it instead of
     * the real rows, blends it toward the new level and drops it after eight frames.
     */
    private static String[][] scrollScores;
    /**
     * Frame of that blend, counting 0 to 7.
     */
    private static byte scrollStep = 0;
    /**
     * Shared timer: the 500 ms blink runs on it, name entry restarts it on each letter change, and
     * the ending screen counts its 4000 ms from it.
     */
    private long lastTickTime = System.currentTimeMillis();
    /**
     * Picture of the current image stage of the splash; null in the text stage and after the
     * splash.
     */
    public static Image splashImage = null;
    /**
     * Strip of four equal-width frames drawn over splashImage in splash stage 0.
     */
    public static Image splashOverlay = null;
    /**
     * Highlighted row of menuIds; in the language list it is also the language index, and action
     * 18 passes it on as the level.
     */
    private static byte selectedIndex;
    /**
     * Number of the screen shown, which is also its row in menuLayout; render, handleKey and
     * handleMenuAction all branch on it.
     */
    private static byte menuType;
    /**
     * Folder prefix for every image and language file loaded here.
     */
    private static String resourcePath = "";
    /**
     * Backdrop file of the current screen, loaded once the splash ends.
     */
    private static String imageName = "";
    /**
     * Start time of the current splash stage; -1 means the splash is over, which unlocks backdrop
     * loading, menu drawing and menu keys.
     */
    private static long splashStartTime = -1L;
    /**
     * Level whose best times are shown or edited, 0 to 17.
     */
    private static int levelIndex = 0;

    /**
     * Maps difficulty 0 to 4 and rank 0 to 2 onto levels 0 to 14 as difficulty * 3 + rank; for
     * example difficulty 3 and rank 1 give level 10.
     */
    private static int[][] levelGrid = new int[][]{
        {
            0,
            1,
            2
        },
        {
            3,
            4,
            5
        },
        {
            6,
            7,
            8
        },
        {
            9,
            10,
            11
        },
        {
            12,
            13,
            14
        }
    };

    /**
     * Difficulty and rank of the shown level; recordScore sets them from its arguments and
     * buildLevelName recomputes them from levelIndex.
     */
    private static int difficultyIndex;
    private static int rankIndex;

    /**
     * Row where the new time went in the shown table, or -1 when the time did not place.
     */
    private static int insertRow = -1;
    /**
     * Initials being typed, three characters at all times; they enter the table only when entry
     * finishes.
     */
    private static String playerInitials = "AAA";

    /**
     * Text of the newest banner; pushMessage skips a message equal to it ignoring case, so
     * repeated titles do not restart the slide.
     */
    private static String lastTitle = null;
    /**
     * Heading drawn above an open dialog.
     */
    private static String dialogTitle = "";
    /**
     * Banner to bring back when leaving either score view.
     */
    private static String savedTitle = "";
    /**
     * Banners as Object[]{String text, Integer x}; element 0 is the newest, and each later one
     * sits one screen width further right.
     */
    private static Vector messages = new Vector(3, 1);
    /**
     * Frame counter of the blinking initial: it is drawn at counts 0 to 2, hidden at 3 to 6, then
     * the count starts over at 0.
     */
    private static long cursorBlinkTick = 0L;
    /**
     * Computed as bigFont.lineHeight + 13 and passed to every help ScrollableText built in
     * handleMenuAction.
     */
    private static int textWidth;
    private static byte initDone;
    /**
     * Sound and vibration flags set by the options cycle and the first options prompt;
     * applyAudioSettings passes them to SoundPlayer.setEnabled.
     */
    public static byte soundOn = 0;
    public static byte vibrateOn = 0;
    /**
     * Modal first-run prompts in order: languageSelecting shows the language list,
     * vibrationPending the first yes/no prompt, optionsPending the second. A value of 1 means
     * shown, 0 answered; when settings already exist the constructor sets vibrationPending to -1
     * so that prompt is skipped.
     */
    private static byte optionsPending = 0;
    private static byte languageSelecting = 1;
    /**
     * Slot index awaiting a yes/no answer before a game starts, or -1; it is raised when the
     * matching slotStates entry is 1.
     */
    private static byte pendingAction = -1;
    private static byte vibrationPending = 0;
    /**
     * 1 while the exit confirmation is shown; action 4 raises it.
     */
    private static byte exitPending = 0;
    /**
     * 1 while the best-times table is browsed from the menu.
     */
    public static byte scoreMode = 0;
    /**
     * 1 while messageText is shown full screen.
     */
    private static byte messageMode = 0;
    private String messageText = null;
    /**
     * 1 while initials are typed for a new best time; render then draws the table and handleKey
     * edits the letters.
     */
    public static int nameEntry = 0;
    /**
     * Audio choice 0 to 3 stepped by action 35; applyAudioSettings turns it into the two flags.
     */
    private static int settingsIndex = 0;
    /**
     * Initial being edited, 0 to 2; the confirm key moves it on, and reaching 3 ends the entry.
     */
    private static int nameCursor = 0;
    /**
     * Letter under the cursor, kept between 'A' and 'Z' by wrapping.
     */
    private static char currentLetter = 'A';
    /**
     * Pointer tab geometry: drawMenuItems sets targetY and targetWidth from the selected item, and
     * updateAnimation eases currentY and currentWidth toward them.
     */
    private int menuX = 0;
    private int currentY = 79;
    public int targetY = 79;
    public int targetWidth = 0;
    private int currentWidth = 0;
    /**
     * Per item slot {current width, target width, current text x, target text x}; a selected
     * item's targets are 5 px wider and x 7 instead of 2, and updateAnimation eases each current
     * value toward its target.
     */
    private static int[][] barPositions = new int[][]{
        {
            0,
            0,
            2,
            2
        },
        {
            0,
            0,
            2,
            2
        },
        {
            0,
            0,
            2,
            2
        },
        {
            0,
            0,
            2,
            2
        },
        {
            0,
            0,
            2,
            2
        }
    };

    /**
     * Width of the slanted ends of the pointer tab.
     */
    private int tabWidth = 22;
    /**
     * Splash stage in play: 1 shows the text dialog, then 2, then 0 with its animated overlay,
     * after which splashStartTime becomes -1.
     */
    private byte splashStage = 1;
    /**
     * 1 when the store checked by screen 4 or 5 holds data; actions 11 and 19 to 21 branch on it.
     */
    private byte hasSave = 0;
    /**
     * 1 until the current splash stage or the options prompt has started its fade, so
     * startFadeReset runs once per step.
     */
    private static byte needsRefresh = 1;
    /**
     * Choice made before confirmation screen 10 (1, 3 or 10); action 25 on that screen carries it
     * out.
     */
    private byte pendingChoice = -1;

    /**
     * preview is loaded only for the controls screen; iconImage holds whichever sheet the screen
     * needs: the keypad, the slider parts or the rank marker.
     */
    public Image preview;
    public Image iconImage;
    /**
     * Picture of the ending, loaded lazily by drawEnding and released when the ending closes.
     */
    public Image endingImage = null;

    /**
     * -1 for no ending; any other value shows the ending screen, and 0 or 1 pick text ids 157 or
     * 158.
     */
    private int endingStage = -1;

    /**
     * Overlay frame 0 to 3, the elapsed splash time divided by 150 ms.
     */
    public int splashFrame = 0;

    /**
     * Reads the settings record, loads the matching language table and the saved best times, then
     * starts the splash clock and sets up startScreen with the language list on top.
     */
    private GameMenu(final JAgamecanvas canvas, final String basePath, final String imageFile,
            final String unused, final int startScreen, final int screenParam) {
        background = null;
        splashImage = null;
        splashOverlay = null;
        this.canvas = canvas;
        // bigFont.lineHeight + 5 + 8, the value every help dialog receives.
        textWidth = JAgamecanvas.bigFont.lineHeight + 5;
        textWidth += 8;

        // A store is opened, read and closed around each access here, so no store stays open
        // between calls.
        Utils.openStore("MS_Settings");
        final String settingsData = Utils.loadString();
        // Settings record: sound, vibration, language, four help flags, diagonal keys
        if (settingsData != null && settingsData.length() >= 2) {
            // The third character is the language digit, so its table loads before any text is
            // looked up.
            this.language = Byte.parseByte("" + settingsData.charAt(2));
            Utils.loadTable(basePath + languageFiles[this.language]);
            if (this.language != -1) {
                this.pendingLanguage = this.language;
            }
            // language goes back to -1 so the language list is still shown at start;
            // pendingLanguage carries the saved choice as that list's first selection.
            this.language = -1;
            JAgamecanvas.defaultMode = Byte.parseByte("" + settingsData.charAt(0));
            JAgamecanvas.settingVolume = Byte.parseByte("" + settingsData.charAt(1));
            canvas.slotStates[0] = Byte.parseByte("" + settingsData.charAt(3));
            canvas.slotStates[1] = Byte.parseByte("" + settingsData.charAt(4));
            canvas.slotStates[2] = Byte.parseByte("" + settingsData.charAt(5));
            canvas.slotStates[3] = Byte.parseByte("" + settingsData.charAt(6));
            // Marks the first-run prompts as done: with vibrationPending at -1 a language choice
            // leads straight to the options prompt.
            pendingAction = -1;
            languageSelecting = 1;
            vibrationPending = -1;
            JAgamecanvas.inputMode = Byte.parseByte("" + settingsData.charAt(7));
            exitPending = -1;
            optionsPending = 0;
            messageMode = -1;
        } else {
            // No record means a first run: English text, and the flags keep their defaults, so the
            // language list, then both yes/no prompts, follow.
            Utils.loadTable(basePath + "eng.lng");
        }
        Utils.closeStore();
        loadHighScores();
        JAmain.Systemgc();
        // A start time other than -1 makes render run the splash and makes handleKey ignore menu
        // keys until it ends.
        splashStartTime = System.currentTimeMillis();
        // loadScreen skips the backdrop here because the splash clock is running; the end of
        // splash stage 0 loads it from imageName.
        loadScreen(basePath, imageFile, startScreen, screenParam);
        this.targetY = 100;
        this.currentY = 100;
        // Sizes the pointer tab from the item that loadScreen selected, before the list is swapped
        // below.
        this.currentWidth = this.targetWidth = JAgamecanvas.font2.stringWidth(Utils.getTableKey(menuIds[selectedIndex])) + 5;
        // Shows the language list (menuLayout row 7) while menuType stays startScreen; handleKey
        // swaps in row 0 once a language is picked.
        menuIds = menuLayout[7][0];
        menuActions = menuLayout[7][1];
    }

    /**
     * Starts at screen 0 with param -1; title is not passed on.
     */
    public GameMenu(final JAgamecanvas canvas, final String basePath, final String title,
            final String imageFile, final String extra) {
        this(canvas, basePath, imageFile, extra, 0, -1);
    }

    /**
     * Places a finished level's time in its table and reopens screen 0. difficulty or rank of -1
     * records nothing. difficulty 15 or more is itself the level and rank starts the ending
     * screen; otherwise levelGrid picks the level, e.g. 2 and 1 give 7. The time is written at
     * once, but initials and the save wait for name entry in handleKey.
     */
    public final void recordScore(final String imageFile, final String title,
            final int difficulty, final int rank, final int score) {
        loadHighScores();
        insertRow = -1;
        if (difficulty != -1 && rank != -1) {
            difficultyIndex = difficulty;
            rankIndex = rank;
            if (difficulty >= 15) {
                levelIndex = difficulty;
                endingStage = rank;
                lastTickTime = System.currentTimeMillis();
            } else {
                levelIndex = levelGrid[difficulty][rank];
            }
            // Copies the old rows first, because shifting overwrites them in place.
            final String[][] originalScores = new String[10][2];
            for (int i = 0; i < 10; ++i) {
                originalScores[i][0] = GameMenu.highScores[GameMenu.levelIndex][i][0];
                originalScores[i][1] = GameMenu.highScores[GameMenu.levelIndex][i][1];
            }
            // Finds the first row with an equal or longer time: 60 against 47, 52, 53, 55, 72
            // stops at row 4, and an equal time goes above the stored one.
            for (int i = 0; i < 10; ++i) {
                if (score <= Integer.parseInt(originalScores[i][1])) {
                    insertRow = i;
                    break;
                }
            }
            if (insertRow == -1) {
                nameEntry = 0;
            } else {
                nameEntry = 1;
                GameMenu.highScores[GameMenu.levelIndex][insertRow][1] = String.valueOf(score);
                nameCursor = 0;
                currentLetter = 'A';
                lastTickTime = System.currentTimeMillis();
                // Moves the old rows from insertRow down one; the old tenth row drops off. The
                // initials of insertRow keep their old text until entry finishes, while render
                // draws playerInitials in that row.
                for (int i = insertRow; i < 9; ++i) {
                    GameMenu.highScores[GameMenu.levelIndex][i + 1][0] = originalScores[i][0];
                    GameMenu.highScores[GameMenu.levelIndex][i + 1][1] = originalScores[i][1];
                }
                playerInitials = "AAA";
            }
        }
        // Returns to screen 0 with the new backdrop, keeping the current resource path.
        loadScreen(resourcePath, imageFile, 0, -1);
        if (overlay != null) {
            overlay.stopMusic();
            overlay.stopPlayer();
        }
        // Both score views use the level name as banner; savedTitle lets the back key bring back
        // the previous one.
        if (scoreMode == 1 || nameEntry == 1) {
            savedTitle = lastTitle;
            pushMessage(buildLevelName());
        }
    }

    /**
     * Opens the main list over sf_menu.png: screen 1 when resetMessages is true, otherwise screen
     * 13, which has the same items with the third hidden.
     */
    public final void showMenuScreen(final boolean resetMessages) {
        final String title = "sf_menu.png";
        if (resetMessages) {
            loadScreen(resourcePath, title, 1, -1);
        } else {
            loadScreen(resourcePath, title, 13, -1);
        }
    }

    /**
     * Switches to screen stage: records it and its param, resets the selection and disabled flags,
     * points menuIds and menuActions at the stage's row, queues its title banner and applies that
     * stage's own setup. param is mostly the screen being left, read back later as menuParam.
     */
    public final void loadScreen(final String basePath, final String imageFile,
            final int stage, final int param) {
        menuType = (byte) stage;
        resourcePath = basePath;
        menuParam = (byte) param;
        imageName = imageFile;

        // No backdrop loads during the splash or while paused2 is set, which is why the end of
        // splash stage 0 loads it; a null or empty imageFile keeps the old one.
        if (splashStartTime == -1L && !JAgamecanvas.paused2) {
            if (imageFile != null && !imageFile.equals("")) {
                background = Utils.loadImage(basePath + imageFile);
            }
        }
        selectedIndex = 0;
        // A saved language gives the first selection once; the stage cases below may override it.
        if (this.pendingLanguage != -1) {
            selectedIndex = this.pendingLanguage;
            this.pendingLanguage = -1;
        }
        this.hasSave = 0;
        for (int i = 0; i < menuDisabled.length; ++i) {
            menuDisabled[i] = 0;
        }
        initDone = 1;
        // These rows are shared with menuLayout, so the edits below to menuIds, menuActions or
        // menuLayout[2] persist between visits.
        menuIds = menuLayout[stage][0];
        menuActions = menuLayout[stage][1];

        switch (stage) {
            case 0:
                pushMessage("");
                // Without that application property, and once a language is chosen, the fifth item
                // is hidden; action 4 checks the same property.
                if (JAgamecanvas.mainMidlet.getAppProperty("GMG-URL") == null
                        && GameMenu.languageSelecting == 0) {
                    menuDisabled[4] = 1;
                }
                break;
            case 1:
                pushMessage(Utils.getTableKey(50));
                break;
            // Options screen: the second and third labels follow the first two characters of the
            // saved settings, which are also copied back into defaultMode and settingVolume; the
            // fourth label follows the current language, the fifth the eighth character.
            case 2: {
                pushMessage(Utils.getTableKey(4));
                Utils.openStore("MS_Settings");
                final String settingsData = Utils.loadString();
                Utils.closeStore();
                if (settingsData != null) {
                    byte sound;
                    if (settingsData.charAt(0) == '1') {
                        menuLayout[2][0][1] = 40;
                        sound = 1;
                    } else {
                        menuLayout[2][0][1] = 41;
                        sound = 0;
                    }
                    JAgamecanvas.defaultMode = sound;
                    byte vibration;
                    if (settingsData.charAt(1) == '1') {
                        menuLayout[2][0][2] = 16;
                        vibration = 1;
                    } else {
                        menuLayout[2][0][2] = 22;
                        vibration = 0;
                    }
                    JAgamecanvas.settingVolume = vibration;
                    menuLayout[2][0][3] = (byte) (languageNameIds[this.language] + 5);
                    if (settingsData.charAt(7) == '0') {
                        menuLayout[2][0][4] = 152;
                    } else {
                        menuLayout[2][0][4] = 153;
                    }
                    break;
                } else {
                    // Without a settings record only the second label is set, from defaultMode.
                    menuLayout[2][0][1] = JAgamecanvas.defaultMode == 1 ? 40 : 41;
                    break;
                }
            }
            case 3:
                pushMessage(Utils.getTableKey(44));
                break;
            case 4:
                pushMessage(Utils.getTableKey(17));
                // An empty career store hides the first item and moves the selection to the
                // second.
                Utils.openStore("MS_Career");
                if (Utils.loadString() == null) {
                    selectedIndex = 1;
                    menuDisabled[0] = 1;
                } else {
                    this.hasSave = 1;
                }
                Utils.closeStore();
                break;
            case 5:
                pushMessage(Utils.getTableKey(0));
                Utils.openStore("MS_FreePlay");
                // With rankFlag 0 the third item gets label 180 and action -1, so choosing it does
                // nothing; these writes land in menuLayout[5]. Stored data preselects the fourth
                // item, otherwise that item is hidden.
                if (canvas.rankFlag == 0) {
                    menuIds[2] = 180;
                    menuActions[2] = -1;
                } else {
                    menuIds[2] = 146;
                    menuActions[2] = 21;
                }
                if (Utils.loadString() != null) {
                    this.hasSave = 1;
                    selectedIndex = 3;
                } else {
                    menuDisabled[3] = 1;
                }
                Utils.closeStore();
                break;
            case 6:
                // Screen 6 asks for confirmation; param 0, which comes from screen 0, uses title
                // 71 and makes the second item shut the canvas down, while other params use title
                // 12 and finish the turn.
                if (param == 0) {
                    pushMessage(Utils.getTableKey(71));
                } else {
                    pushMessage(Utils.getTableKey(12));
                }
                break;
            case 7:
                pushMessage(Utils.getTableKey(57));
                // Preselects the language in use.
                selectedIndex = this.language;
                break;
            case 8:
                pushMessage(Utils.getTableKey(51));
                break;
            case 9:
                pushMessage(Utils.getTableKey(54));
                break;
            case 10:
                pushMessage(Utils.getTableKey(73));
                break;
            case 11:
                pushMessage(Utils.getTableKey(89));
                break;
            case 12:
                pushMessage(Utils.getTableKey(21));
                // Marker drawn after items whose rankCodes entry is 1.
                this.iconImage = Utils.loadImage(basePath + "V.png");
                break;
            case 13:
                pushMessage(Utils.getTableKey(50));
                menuDisabled[2] = menuDisabled[4] = 1;
                break;
            case 14:
                pushMessage(Utils.getTableKey(146));
                break;
            case 15:
                pushMessage(Utils.getTableKey(146) + " - "
                        + Utils.getTableKey(147));
                // The custom screen starts every slider at 10 at the slowest repeat speed.
                this.sliderValues[2] = 10;
                this.sliderValues[1] = 10;
                this.sliderValues[0] = 10;
                this.speedLevel = 0;
                break;
            case 16:
                pushMessage(Utils.getTableKey(154));
                // The single item's label follows the current inputMode.
                if (JAgamecanvas.inputMode == 0) {
                    menuIds[0] = 152;
                } else {
                    menuIds[0] = 153;
                }
                this.preview = Utils.loadImage(basePath + "anteprime.png");
                this.iconImage = Utils.loadImage(basePath + "arrow.png");
                break;
            default:
                break;
        }
        JAmain.Systemgc();
    }

    /**
     * Draws a yes/no prompt: the title centred at mid-height, line1 as the left label, line2 as
     * the right one and an optional extra line below the title. The shorter label is padded with
     * spaces to the longer one's length so both plates match, e.g. a 3- and a 2-letter word; the
     * difference must fit in the 28 or 22 spaces substring takes from.
     */
    private void drawTitleAndLines(final Graphics g, final String title,
            final String line1, final String line2, final String extra) {
        JAgamecanvas.font2.drawString(g, title,
                (GameMenu.W - JAgamecanvas.font2.stringWidth(title)) / 2, GameMenu.H / 2);
        if (line2.length() > line1.length()) {
            drawRightLabel(g, line2);
            drawLeftLabel(g,
                    line1 + "                            "
                            .substring(0, line2.length() - line1.length()));
        } else {
            drawLeftLabel(g, line1);
            drawRightLabel(g,
                    "                      "
                            .substring(0, line1.length() - line2.length())
                            + line2);
        }
        if (extra != null) {
            JAgamecanvas.font2.drawString(g, extra,
                    (GameMenu.W - JAgamecanvas.font2.stringWidth(extra)) / 2,
                    GameMenu.H / 2 + JAgamecanvas.font2.lineHeight + 1);
        }
    }

    /**
     * Language list view: heading text 57 at the top, the language items, and text 75 as the left
     * label.
     */
    private void drawTitleScreen(final Graphics g) {
        drawButton(g, Utils.getTableKey(57), 0, 10);
        drawMenuItems(g);
        drawLeftLabel(g, Utils.getTableKey(75));
    }

    /**
     * Draws one frame. A modal prompt or the ending covers everything first; during a canvas fade
     * nothing else is drawn; once the splash is over the menu or the best-times table is drawn;
     * before that the current splash stage is loaded, timed, advanced and drawn.
     */
    public final void render(final Graphics g, final int w, final int h) {
        GameMenu.W = w;
        GameMenu.H = h;
        // The checks run in a fixed order, so when several flags are set the first listed takes
        // the frame.
        if (optionsPending == 1 || GameMenu.languageSelecting == 1
                || GameMenu.vibrationPending == 1
                || GameMenu.exitPending == 1 || GameMenu.messageMode == 1
                || GameMenu.pendingAction >= 0 || this.endingStage >= 0) {
            g.setColor(13158);
            g.fillRect(0, 0, w, h);
            if (optionsPending == 1) {
                drawTitleAndLines(g, Utils.getTableKey(31),
                        Utils.getTableKey(33),
                        Utils.getTableKey(34),
                        null);
                return;
            } else if (GameMenu.languageSelecting == 1) {
                drawTitleScreen(g);
                return;
            } else if (GameMenu.vibrationPending == 1) {
                drawTitleAndLines(g, Utils.getTableKey(32),
                        Utils.getTableKey(33),
                        Utils.getTableKey(34),
                        null);
                return;
            } else if (GameMenu.exitPending == 1) {
                // Text 145 holds the title and the extra line on either side of a '|', which has
                // to be present.
                drawTitleAndLines(
                        g,
                        Utils.getTableKey(145).substring(0, Utils.getTableKey(145).indexOf("|")),
                        Utils.getTableKey(33),
                        Utils.getTableKey(34),
                        Utils.getTableKey(145).substring(Utils.getTableKey(145).indexOf("|") + 1));
                return;
            } else if (GameMenu.messageMode == 1) {
                // Centres the message in font2 if it fits with 2 px on each side, otherwise in the
                // small font.
                if (JAgamecanvas.font2.stringWidth(this.messageText) < w - 4) {
                    JAgamecanvas.font2.drawString(g, this.messageText, w - JAgamecanvas.font2.stringWidth(this.messageText) >> 1, h - JAgamecanvas.font2.lineHeight >> 1);
                } else {
                    JAgamecanvas.smallFont.drawString(g, this.messageText, w - JAgamecanvas.smallFont.stringWidth(this.messageText) >> 1, h - JAgamecanvas.smallFont.lineHeight >> 1);
                }
                drawRightLabel(g, Utils.getTableKey(15));
                return;
            } else if (GameMenu.pendingAction >= 0) {
                drawTitleAndLines(g,
                        Utils.getTableKey(135),
                        Utils.getTableKey(33),
                        Utils.getTableKey(34),
                        null);
                return;
            } else if (this.endingStage >= 0) {
                drawEnding(g);
                return;
            }
        }
        if (this.canvas.isFading()) {
            return;
        }
        // Splash over: the menu or the table follows.
        if (GameMenu.splashStartTime == -1L && !JAgamecanvas.paused2) {
            g.setColor(13158);
            g.fillRect(0, 0, w, h);
            // The backdrop is hidden in both score views.
            if (background != null && GameMenu.scoreMode == 0
                    && GameMenu.nameEntry == 0) {
                g.drawImage(background, w >> 1, 0, 17);
            }
            if (GameMenu.scoreMode != 1 && GameMenu.nameEntry != 1) {
                this.drawMenuItems(g);
                if (menuType == 16) {
                    // Controls screen: the keypad image is centred above two small-font lines with
                    // a 24 by 61 preview region on it. The digits at its corners follow
                    // inputMode: 4, 2, 8, 6 or 1, 3, 7, 9.
                    final int x = w - this.iconImage.getWidth() >> 1;
                    final int y = h - this.iconImage.getHeight() - 2 * JAgamecanvas.smallFont.lineHeight;
                    g.drawImage(this.iconImage, x, y, 0);
                    g.drawRegion(
                            this.preview,
                            0,
                            0,
                            24,
                            61,
                            0,
                            x + (this.iconImage.getWidth() - 24 >> 1),
                            y + (this.iconImage.getHeight() >> 1) - this.preview.getHeight() + 4, 0);
                    if (JAgamecanvas.inputMode == 0) {
                        JAgamecanvas.font2.drawString(g, "4",
                                x - JAgamecanvas.font2.stringWidth("4"),
                                y - JAgamecanvas.font2.lineHeight);
                        JAgamecanvas.font2.drawString(g, "2",
                                x + iconImage.getWidth(),
                                y - JAgamecanvas.font2.lineHeight);
                        JAgamecanvas.font2.drawString(g, "8",
                                x - JAgamecanvas.font2.stringWidth("8"), y
                                + iconImage.getHeight());
                        JAgamecanvas.font2.drawString(g, "6",
                                x + iconImage.getWidth(), y
                                + iconImage.getHeight());
                    } else {
                        JAgamecanvas.font2.drawString(g, "1",
                                x - JAgamecanvas.font2.stringWidth("4"),
                                y - JAgamecanvas.font2.lineHeight);
                        JAgamecanvas.font2.drawString(g, "3",
                                x + iconImage.getWidth(),
                                y - JAgamecanvas.font2.lineHeight);
                        JAgamecanvas.font2.drawString(g, "7",
                                x - JAgamecanvas.font2.stringWidth("8"), y
                                + iconImage.getHeight());
                        JAgamecanvas.font2.drawString(g, "9",
                                x + iconImage.getWidth(), y
                                + iconImage.getHeight());
                    }
                }
                // Right label id: 71 on screen 0, 10 on screens 1 and 13, 15 everywhere else.
                final int backLabelId = menuType == 0 ? 71
                        : (menuType != 1 && menuType != 13) ? 15
                        : 10;
                final String pickerTitle = Utils.getTableKey(backLabelId);
                // paint returns true when the dialog is finished; it is drawn this last time and
                // then disposed. Its heading stays at least 5 px below the top.
                if (GameMenu.dialog != null) {
                    final boolean close = GameMenu.dialog.paint(g);
                    drawButton(g, GameMenu.dialogTitle,
                            GameMenu.dialog.posX,
                            GameMenu.dialog.posY > 5 ? GameMenu.dialog.posY
                            : 5);
                    drawRightLabel(g, Utils.getTableKey(15));
                    if (close) {
                        GameMenu.dialog.dispose();
                        GameMenu.dialog = null;
                    }
                    return;
                }
                // Left label is text 75, or 151 on the custom screen; the shorter of the two
                // labels is padded to the longer one's length as in drawTitleAndLines.
                String text = Utils.getTableKey(75);
                if (menuType == 15) {
                    text = Utils.getTableKey(151);
                }
                if (text.length() > pickerTitle.length()) {
                    drawLeftLabel(g, text);
                    drawRightLabel(g,
                            "                   "
                                    .substring(0, text.length() - pickerTitle.length())
                            + pickerTitle);
                } else {
                    drawLeftLabel(
                            g,
                            text
                            + "                            ".substring(0, pickerTitle.length() - text.length()));
                    drawRightLabel(g, pickerTitle);
                }
                return;
            }
            // Row pitch of the table.
            final int stripHeight = JAgamecanvas.smallFont.lineHeight - 5;
            // drawMessages draws 30 px above y, so 30 puts the table's title at the top.
            drawMessages(g, 30);
            if (GameMenu.menuType == 3) {
                drawRightLabel(g, Utils.getTableKey(15));
            }
            // Ten rows centred vertically and raised 20 px; name entry raises them one row more to
            // make room for the help lines.
            int rowTop = (h - stripHeight * 10) / 2 - 20;
            // Centres a block as wide as four 'W', fourteen '0' and 35 px, then shifts it 20 px
            // right; the initials fill the 'W' part.
            final int rowX = (w - (JAgamecanvas.smallFont.stringWidth("WWWW")
                    + JAgamecanvas.smallFont.stringWidth("00000000000000") + 35)) / 2 + 20;
            final String[][] rows = GameMenu.highScores[GameMenu.levelIndex];
            if (GameMenu.nameEntry == 1) {
                rowTop -= stripHeight;
            }
            final int charW = JAgamecanvas.smallFont.stringWidth("W");
            for (int i = 0; i < 10; ++i) {
                final int rowY = rowTop + i * stripHeight;
                // The row being edited shows playerInitials, each letter centred in a 'W'-wide
                // cell.
                if (GameMenu.nameEntry == 1 && GameMenu.insertRow == i) {
                    int xOff = 0;
                    for (int c = 0; c < playerInitials.length(); ++c) {
                        final String s = String.valueOf(playerInitials.charAt(c));
                        if (GameMenu.nameCursor == c) {
                            // the letter being edited blinks
                            if (GameMenu.cursorBlinkTick < 3L) {
                                JAgamecanvas.smallFont.drawString(g, s, rowX + xOff + (charW - JAgamecanvas.smallFont.stringWidth(s) >> 1), rowY);
                                ++GameMenu.cursorBlinkTick;
                            } else if (GameMenu.cursorBlinkTick < 6L) {
                                ++GameMenu.cursorBlinkTick;
                            } else {
                                GameMenu.cursorBlinkTick = 0L;
                            }
                        } else {
                            JAgamecanvas.smallFont.drawString(g, s, rowX + xOff + (charW - JAgamecanvas.smallFont.stringWidth(s) >> 1), rowY);
                        }
                        xOff += charW;
                    }
                } else {
                    // Other rows show stored initials in the same cells; the loop count comes from
                    // playerInitials, so stored initials need at least three characters.
                    int xOff = 0;
                    for (int c = 0; c < GameMenu.playerInitials.length(); ++c) {
                        final String s = "" + (scrollScores != null ? scrollScores : rows)[i][0].charAt(c);
                        JAgamecanvas.smallFont.drawString(g, s, rowX + xOff + (charW - JAgamecanvas.smallFont.stringWidth(s) >> 1), rowY);
                        xOff += charW;
                    }
                }
                // Times are stored in seconds, e.g. 133 gives 2 minutes and 13 seconds.
                final int totalSeconds = Integer.valueOf((scrollScores != null ? scrollScores : rows)[i][1]).intValue();
                final int seconds = totalSeconds % 60;
                final int minutes = totalSeconds / 60;
                final int col = rowX + JAgamecanvas.smallFont.stringWidth("WWWW");
                // Minutes are padded to three digits and leading zeros become spaces, so 2 reads '
                // 2' and 12 reads ' 12'; under one minute both the number and text 160 are left
                // out.
                if (minutes > 0) {
                    String s;
                    if ((s = JAgamecanvas.padWithZeros(String.valueOf(minutes), 3)).startsWith("00")) {
                        s = "  " + s.substring(2);
                    } else if (s.startsWith("0")) {
                        s = " " + s.substring(1);
                    }
                    JAgamecanvas.smallFont.drawString(g, s, col, rowY);
                }
                // Every column starts at a fixed width from rowX, so rows line up whatever their
                // digits.
                final int minuteColX = col + (JAgamecanvas.smallFont.stringWidth("000")
                        + BitmapFont.kerning[2][1]);
                if (minutes > 0) {
                    JAgamecanvas.smallFont.drawString(g, Utils.getTableKey(160), minuteColX, rowY);
                }
                final int secColX = minuteColX + JAgamecanvas.smallFont.stringWidth(Utils.getTableKey(160) + "  ");
                // The seconds end at the right edge of a '00'-wide column.
                final String secStr = JAgamecanvas.padWithZeros(String.valueOf(seconds), 2);
                JAgamecanvas.smallFont.drawString(g, secStr, secColX + (JAgamecanvas.smallFont.stringWidth("00") - JAgamecanvas.smallFont.stringWidth(secStr)), rowY);
                final int endColX = secColX + (JAgamecanvas.smallFont.stringWidth("00") + BitmapFont.kerning[2][1]);
                JAgamecanvas.smallFont.drawString(g, Utils.getTableKey(161), endColX, rowY);
            }
            final long now = System.currentTimeMillis();
            // lastTickTime is reset only when the blink flips, giving one flip per 500 ms however
            // often render runs.
            if (now - this.lastTickTime >= 500L) {
                GameMenu.blinkOn = !GameMenu.blinkOn;
                this.lastTickTime = now;
            }
            // Browsing: a black triangle at each side at mid-height with a smaller inner one; the
            // inner ones show the blink colour while blinkOn is set, and the side just used turns
            // white for this frame.
            if (GameMenu.nameEntry == 0) {
                g.setColor(0);
                g.fillTriangle(25, h / 2 - 10, 25, h / 2 + 10, 15, h / 2);
                g.fillTriangle(w - 15, h / 2, w - 25, h / 2 - 10, w - 25,
                        h / 2 + 10);
                if (GameMenu.blinkOn) {
                    g.setColor(16750080);
                }
                if (GameMenu.arrowHighlight == 1) {
                    g.setColor(16777215);
                }
                g.fillTriangle(24, h / 2 - 7, 24, h / 2 + 7, 17, h / 2);
                g.setColor(0);
                if (GameMenu.blinkOn) {
                    g.setColor(16750080);
                }
                if (GameMenu.arrowHighlight == 2) {
                    g.setColor(16777215);
                }
                g.fillTriangle(w - 17, h / 2, w - 24, h / 2 - 7, w - 24,
                        h / 2 + 7);
                GameMenu.arrowHighlight = 0;
            } else {
                // Name entry: text 69 split on '|' gives six help lines stacked upward from the
                // bottom; it needs at least six parts.
                final String[] helpLines = Utils.split(Utils.getTableKey(69), "|");
                final BitmapFont font = JAgamecanvas.smallFont;
                font.drawString(g, helpLines[0],
                        w - font.stringWidth(helpLines[0]) >> 1,
                        h - 6 * font.lineHeight - 5);
                font.drawString(g, helpLines[1],
                        w - font.stringWidth(helpLines[1]) >> 1,
                        h - 5 * font.lineHeight - 5);
                font.drawString(g, helpLines[2],
                        w - font.stringWidth(helpLines[2]) >> 1,
                        h - 4 * font.lineHeight - 5);
                font.drawString(g, helpLines[3],
                        w - font.stringWidth(helpLines[3]) >> 1,
                        h - 3 * font.lineHeight - 5);
                font.drawString(g, helpLines[4],
                        w - font.stringWidth(helpLines[4]) >> 1,
                        h - 2 * font.lineHeight - 5);
                font.drawString(g, helpLines[5],
                        w - font.stringWidth(helpLines[5]) >> 1,
                        h - font.lineHeight - 5);
            }
            // Morph the previously shown table into the current one, a few characters per frame
            if (GameMenu.scrollScores != null) {
                for (int i = 0; i < 10; ++i) {
                    // Row i starts i % 3 frames late, so the rows change in a staggered wave.
                    final int pos = GameMenu.scrollStep - i % 3;
                    // Steps 0 to 2 swap in one new initial each; step 3 is a pause.
                    if (pos >= 0 && pos < 3) {
                        GameMenu.scrollScores[i][0] = GameMenu.scrollScores[i][0].substring(0, pos) + rows[i][0].charAt(pos) + GameMenu.scrollScores[i][0].substring(pos + 1);
                    } else {
                        if (pos < 4 || pos >= 18) {
                            continue;
                        }
                        final String oldMin = "" + Integer.parseInt(GameMenu.scrollScores[i][1]) / 60;
                        final String oldSec = "" + Integer.parseInt(GameMenu.scrollScores[i][1]) % 60;
                        final String newMin = "" + Integer.parseInt(rows[i][1]) / 60;
                        final String newSec = "" + Integer.parseInt(rows[i][1]) % 60;
                        final String oldText = JAgamecanvas.padWithZeros(oldMin, 3)
                                + " "
                                + Utils.getTableKey(160)
                                + " "
                                + JAgamecanvas.padWithZeros(oldSec, 2)
                                + " "
                                + Utils.getTableKey(161);
                        final String newText = JAgamecanvas.padWithZeros(newMin, 3)
                                + " "
                                + Utils.getTableKey(160)
                                + " "
                                + JAgamecanvas.padWithZeros(newSec, 2)
                                + " "
                                + Utils.getTableKey(161);
                        // Takes the first pos - 2 characters from the new time text and the rest
                        // from the old. With old 133 and new 245 seconds, pos 4 copies two minute
                        // digits and keeps 133, pos 5 copies all three and gives 4 min 13 s, 253.
                        // As pos never passes 7, the seconds change only when the copy is dropped.
                        final String mixed = newText.substring(0, pos - 3 + 1)
                                + oldText.substring(pos + 1 - 3);
                        // Parses the blend back: minutes up to the first space, seconds after text
                        // 160 and its space; the +4 fits a three-character text 160.
                        final int convertedMin = Integer.parseInt(mixed.substring(0, mixed.indexOf(32)));
                        final int convertedSec = Integer.parseInt(mixed.substring(
                                mixed.indexOf(Utils.getTableKey(160) + " ") + 4,
                                mixed.indexOf(" " + Utils.getTableKey(161))));
                        GameMenu.scrollScores[i][1] = "" + (convertedMin * 60 + convertedSec);
                    }
                }
                // After eight frames the copy is dropped and the real rows show.
                ++GameMenu.scrollStep;
                if (GameMenu.scrollStep == 8) {
                    GameMenu.scrollScores = null;
                    GameMenu.scrollStep = 0;
                }
            }
            return;
        }
        // Loads the current stage's asset when it is missing: stage 1 needs a dialog, stages 0 and
        // 2 an image. The stage clock restarts here, and flushGraphics is called.
        if ((GameMenu.splashImage == null && this.splashStage != 1)
                || (GameMenu.dialog == null && this.splashStage == 1)) {
            if (this.splashStage == 0) {
                GameMenu.splashImage = Utils.loadImage(resourcePath + "javart.png");
                GameMenu.splashOverlay = Utils.loadImage(resourcePath + "a_x6y0.png");
            } else if (this.splashStage == 1) {
                GameMenu.splashImage = null;
                if (GameMenu.dialog == null) {
                    GameMenu.dialog = new ScrollableText(
                            Utils.getTableKey(45),
                            0, 0, w, h, 0, 0, 0, 1152, JAgamecanvas.font2);
                }
                // Pads the dialog's top so its lines sit vertically centred.
                GameMenu.dialog.paddingTop = (h - GameMenu.dialog.lineCount * JAgamecanvas.font2.lineHeight) / 2;
            } else if (this.splashStage == 2) {
                GameMenu.splashImage = Utils.loadImage(resourcePath + "eidos.png");
            }
            GameMenu.splashStartTime = System.currentTimeMillis();
            this.canvas.flushGraphics();
        }
        // While the canvas fades in the clock is held at now, so a stage's time counts from the
        // end of its fade.
        if (this.canvas.isFadingIn()) {
            GameMenu.splashStartTime = System.currentTimeMillis();
        }
        // Image stages last 2000 ms, the text stage 3500 ms.
        int splashDelay = 2000;
        if (this.splashStage == 1) {
            splashDelay = 3500;
        }
        // For example 400 ms elapsed gives frame 2; from 450 ms on frame 3 stays.
        this.splashFrame = (int) (System.currentTimeMillis() - GameMenu.splashStartTime) / 150;
        if (this.splashFrame > 3) {
            this.splashFrame = 3;
        }
        if (System.currentTimeMillis() - GameMenu.splashStartTime >= splashDelay
                && !JAgamecanvas.paused2) {
            // needsRefresh makes startFadeReset run once per stage ending; it is set back to 1 after
            // the stage advances.
            if (GameMenu.needsRefresh == 1) {
                this.canvas.startFadeReset();
                GameMenu.needsRefresh = 0;
            }
            // After the fade-out the stage advances: 1 goes to 2, 2 to 0, and 0 ends the splash by
            // setting the clock to -1 and loading the backdrop.
            if (!this.canvas.isFading()) {
                if (this.splashStage == 0) {
                    GameMenu.splashStartTime = -1L;
                    this.canvas.flushGraphics();
                    GameMenu.splashImage = null;
                    GameMenu.splashOverlay = null;
                    JAmain.Systemgc();
                    background = Utils.loadImage(resourcePath + imageName);
                    return;
                } else if (this.splashStage == 1) {
                    this.splashStage = 2;
                    GameMenu.dialog.dispose();
                    GameMenu.dialog = null;
                } else if (this.splashStage == 2) {
                    this.splashStage = 0;
                    GameMenu.splashImage = null;
                    JAmain.Systemgc();
                }
                GameMenu.needsRefresh = 1;
            }
        } else {
            // Nothing loaded yet, so nothing to draw this frame.
            if (GameMenu.splashImage == null && GameMenu.dialog == null) {
                return;
            }
            if (GameMenu.splashImage != null) {
                g.setColor(-1);
                g.fillRect(0, 0, w, h);
                g.drawImage(
                        GameMenu.splashImage,
                        w - GameMenu.splashImage.getWidth() >> 1,
                        h - GameMenu.splashImage.getHeight() >> 1, 20);
            }
            if (GameMenu.dialog != null) {
                g.setColor(13158);
                g.fillRect(0, 0, w, h);
                GameMenu.dialog.paint(g);
            }
            // Frame splashFrame of the four-frame strip, drawn 12 px right of and 5 px below the
            // image's top-left corner.
            if (this.splashStage == 0) {
                g.drawRegion(
                        GameMenu.splashOverlay,
                        (GameMenu.splashOverlay.getWidth() >> 2) * this.splashFrame,
                        0,
                        GameMenu.splashOverlay.getWidth() >> 2,
                        GameMenu.splashOverlay.getHeight(),
                        0,
                        (w - GameMenu.splashImage.getWidth() >> 1) + 12,
                        (h - GameMenu.splashImage.getHeight() >> 1) + 5, 0);
            }
        }
    }

    /**
     * Frees the backdrop before asking the canvas to enter state imageId.
     */
    private void goToScene(final byte imageId, final boolean resetState) {
        background = null;
        JAmain.Systemgc();
        this.canvas.enterState(imageId, resetState, (byte) 0);
    }

    /**
     * With slot 0 flagged 1 it only raises the yes/no prompt as pendingAction 0; otherwise it
     * frees the backdrop and starts bonus mode with level.
     */
    private void goToSceneChecked(final byte imageId, final boolean resetState, final byte level) {
        if (this.canvas.slotStates[0] == 1) {
            GameMenu.pendingAction = 0;
        } else {
            background = null;
            JAmain.Systemgc();
            this.canvas.setBonusMode(imageId, resetState, (byte) 0, level);
        }
    }

    private static void setSoundOptions(final byte sound, final byte vibrate) {
        GameMenu.soundOn = sound;
        GameMenu.vibrateOn = vibrate;
    }

    /**
     * Turns settingsIndex into flags: 0 both off, 1 both on, 2 soundOn only, 3 vibrateOn only, and
     * relabels the first options item. It then applies them to SoundPlayer and plays effect 2 as
     * feedback when either is on; handleKey sets overlay before any menu action can run.
     */
    private void applyAudioSettings() {
        if (GameMenu.settingsIndex == 0) {
            GameMenu.soundOn = 0;
            GameMenu.vibrateOn = 0;
            menuLayout[2][0][0] = 36;
        } else if (GameMenu.settingsIndex == 1) {
            GameMenu.soundOn = 1;
            GameMenu.vibrateOn = 1;
            menuLayout[2][0][0] = 35;
        } else if (GameMenu.settingsIndex == 2) {
            GameMenu.soundOn = 1;
            GameMenu.vibrateOn = 0;
            menuLayout[2][0][0] = 37;
        } else if (GameMenu.settingsIndex == 3) {
            GameMenu.soundOn = 0;
            GameMenu.vibrateOn = 1;
            menuLayout[2][0][0] = 38;
        }
        setSoundOptions(GameMenu.soundOn, GameMenu.vibrateOn);
        SoundPlayer.setEnabled(GameMenu.soundOn == 1,
                GameMenu.vibrateOn == 1);
        if (GameMenu.soundOn == 1 || GameMenu.vibrateOn == 1) {
            this.overlay.playEffect(2);
        }
    }

    /**
     * Handles one key mask. Modal states are served first, each returning: options prompt,
     * vibration prompt, exit prompt, ending, message, slot prompt, language list. Then keys wait
     * for the splash, go to an open dialog, or drive name entry, sliders, confirm, back, table
     * browsing and list movement in that order.
     */
    public final void handleKey(int keyMask) {
        // Nothing is accepted while the canvas fades out.
        if (this.canvas.isFadingOut()) {
            return;
        }
        // The answer counts only when no fade runs and needsRefresh is 1. Key 0x400 turns both
        // audio flags off, key 0x200 turns them on; then paused2 is set and a fade starts.
        if (optionsPending == 1) {
            if (((keyMask & 0x200) != 0 || (keyMask & 0x400) != 0)
                    && !this.canvas.isFading() && GameMenu.needsRefresh == 1) {
                GameMenu.needsRefresh = 1;
                optionsPending = 0;
                this.canvas.startFadeReset();
                if ((keyMask & 0x400) != 0) {
                    GameMenu.settingsIndex = 0;
                    GameMenu.soundOn = 0;
                    GameMenu.vibrateOn = 0;
                    menuLayout[2][0][0] = 36;
                } else {
                    GameMenu.settingsIndex = 1;
                    GameMenu.soundOn = 1;
                    GameMenu.vibrateOn = 1;
                    menuLayout[2][0][0] = 35;
                }
                JAgamecanvas.paused2 = true;
                JAgamecanvas.clearInputFlags();
            }
            return;
        }
        if (GameMenu.vibrationPending == 1) {
            if ((keyMask & 0x200) != 0 || (keyMask & 0x400) != 0) {
                GameMenu.vibrationPending = 0;
                GameMenu.optionsPending = 1;
                // This first-run prompt stores its answer in defaultMode: key 0x400 gives 1, key
                // 0x200 gives 0. The options prompt follows.
                JAgamecanvas.defaultMode = (byte) ((keyMask & 0x400) != 0 ? 1 : 0);
                // Settings string: defaultMode, settingVolume, language, slotStates 0 to 3,
                // inputMode, one character each while every value is 0 to 9; the constructor reads
                // it back by position.
                Utils.openStore("MS_Settings");
                Utils.saveString(JAgamecanvas.defaultMode + ""
                        + JAgamecanvas.settingVolume + "" + this.language
                        + this.canvas.slotStates[0]
                        + this.canvas.slotStates[1]
                        + this.canvas.slotStates[2]
                        + this.canvas.slotStates[3]
                        + JAgamecanvas.inputMode);
                Utils.closeStore();
                JAgamecanvas.clearInputFlags();
            }
            return;
        }
        // Key 0x200 pauses and shuts the canvas down; key 0x400 only closes the prompt.
        if (GameMenu.exitPending == 1) {
            if ((keyMask & 0x200) != 0 || (keyMask & 0x400) != 0) {
                GameMenu.exitPending = 0;
                JAgamecanvas.clearInputFlags();
                if ((keyMask & 0x200) != 0) {
                    JAgamecanvas.paused = true;
                    this.canvas.shutdown();
                }
            }
            return;
        }
        if (this.endingStage >= 0) {
            final long now = System.currentTimeMillis();
            // The ending closes only on key 0x100 and not within 4000 ms of its start. The return
            // keeps any press from also acting on the menu or the name entry behind it.
            if ((keyMask & 0x100) != 0 && now - this.lastTickTime >= 4000L) {
                this.endingStage = -1;
                JAgamecanvas.clearInputFlags();
                this.endingImage = null;
            }
            return;
        } else {
            // Only key 0x400 closes the message; key 0x200 is swallowed.
            if (GameMenu.messageMode == 1) {
                if ((keyMask & 0x200) != 0 || (keyMask & 0x400) != 0) {
                    if ((keyMask & 0x400) != 0) {
                        GameMenu.messageMode = 0;
                        this.messageText = null;
                    }
                    JAgamecanvas.clearInputFlags();
                }
                return;
            }
            // Key 0x200 frees the backdrop, starts bonus mode (slot 0 with the selected level) and
            // then that slot's effect. Key 0x400 clears the slot's flag, saves settings and starts
            // the same game without the effect: slot 0 through bonus mode, slots 1 and 3 through
            // goToScene.
            if (GameMenu.pendingAction >= 0) {
                if ((keyMask & 0x200) != 0 || (keyMask & 0x400) != 0) {
                    if ((keyMask & 0x200) != 0) {
                        background = null;
                        JAmain.Systemgc();
                        if (GameMenu.pendingAction == 0) {
                            this.canvas.setBonusMode((byte) 0, false, (byte) 0, selectedIndex);
                        } else {
                            this.canvas.setBonusMode((byte) 0, false, (byte) 0, (byte) 0);
                        }
                        this.canvas.startEffect(GameMenu.pendingAction);
                    } else if ((keyMask & 0x400) != 0) {
                        this.canvas.slotStates[GameMenu.pendingAction] = 0;
                        Utils.openStore("MS_Settings");
                        Utils.saveString(JAgamecanvas.defaultMode + ""
                                + JAgamecanvas.settingVolume + "" + this.language
                                + this.canvas.slotStates[0]
                                + this.canvas.slotStates[1]
                                + this.canvas.slotStates[2]
                                + this.canvas.slotStates[3]
                                + JAgamecanvas.inputMode);
                        Utils.closeStore();
                        if (GameMenu.pendingAction == 0) {
                            background = null;
                            JAmain.Systemgc();
                            this.canvas.setBonusMode((byte) 0, false, (byte) 0, selectedIndex);
                        } else if (GameMenu.pendingAction == 1) {
                            this.goToScene((byte) 1, false);
                        } else if (GameMenu.pendingAction == 3) {
                            this.goToScene((byte) 1, true);
                        }
                    }
                    GameMenu.pendingAction = -1;
                    JAgamecanvas.clearInputFlags();
                }
                return;
            }
            // Reads its own bits from consumeKeyBits instead of keyMask: bit 2 moves back one row,
            // bit 0x40 forward one, bits 0x100 or 0x200 choose the row.
            if (GameMenu.languageSelecting == 1) {
                int mask;
                if (((mask = JAgamecanvas.consumeKeyBits()) & 2) != 0 && selectedIndex > 0) {
                    --selectedIndex;
                } else if ((mask & 0x40) > 0
                        && selectedIndex < menuIds.length - 1) {
                    ++selectedIndex;
                } else if ((mask & 0x100) > 0 || (mask & 0x200) > 0) {
                    this.language = selectedIndex;
                }
                // A chosen language loads its table, sets canvas.text, switches to the main list
                // and raises the next prompt.
                if (this.language != -1) {
                    Utils.loadTable(resourcePath
                            + languageFiles[this.language]);
                    this.canvas.text = Utils.getTableKey(164);
                    GameMenu.languageSelecting = 0;
                    menuIds = menuLayout[0][0];
                    menuActions = menuLayout[0][1];
                    // First run: the vibration prompt comes next and settings are saved with
                    // defaultMode 0. With earlier settings: straight to the options prompt, saving
                    // the current defaultMode.
                    if (GameMenu.vibrationPending != -1) {
                        GameMenu.optionsPending = 0;
                        GameMenu.vibrationPending = 1;
                        Utils.openStore("MS_Settings");
                        Utils.saveString("0" + JAgamecanvas.settingVolume + ""
                                + this.language + this.canvas.slotStates[0]
                                + this.canvas.slotStates[1]
                                + this.canvas.slotStates[2]
                                + this.canvas.slotStates[3]
                                + JAgamecanvas.inputMode);
                    } else {
                        GameMenu.optionsPending = 1;
                        GameMenu.vibrationPending = 0;
                        Utils.openStore("MS_Settings");
                        Utils.saveString(JAgamecanvas.defaultMode + ""
                                + JAgamecanvas.settingVolume + "" + this.language
                                + this.canvas.slotStates[0]
                                + this.canvas.slotStates[1]
                                + this.canvas.slotStates[2]
                                + this.canvas.slotStates[3]
                                + JAgamecanvas.inputMode);
                    }
                    Utils.closeStore();
                    selectedIndex = 0;
                    if (JAgamecanvas.mainMidlet.getAppProperty("GMG-URL") == null
                            && GameMenu.languageSelecting == 0) {
                        menuDisabled[4] = 1;
                    }
                }
                JAgamecanvas.clearInputFlags();
                return;
            }
            // Keys are ignored while audio is starting and the audio object is not yet taken. The
            // first key after that takes JAgamecanvas.soundManager as overlay, which applyAudioSettings
            // relies on.
            if (JAgamecanvas.paused2 && this.overlay == null) {
                return;
            }
            if (this.overlay == null) {
                this.overlay = JAgamecanvas.soundManager;
            }
        }
        // Menu keys wait until the splash is over.
        if (GameMenu.splashStartTime != -1L) {
            return;
        }
        // Key 0x400 closes the dialog; any other key goes to its handleInput.
        if (GameMenu.dialog != null) {
            if ((keyMask & 0x400) != 0) {
                GameMenu.dialog.close();
            } else {
                GameMenu.dialog.handleInput(keyMask);
            }
            return;
        }
        // Letters change in 300 ms steps while bit 0x40 or 2 is held; bits 4 and 0x20 move the
        // cursor within 0 to 2 and pick up the letter there. This block does not return, so the
        // confirm check below still runs.
        if (GameMenu.nameEntry == 1) {
            final char oldLetter = GameMenu.currentLetter;
            final long now = System.currentTimeMillis();
            if ((keyMask & 0x40) != 0 && now - this.canvas.lastKeyTime >= 300L) {
                --GameMenu.currentLetter;
                GameMenu.blinkOn = true;
                this.canvas.lastKeyTime = now;
                this.lastTickTime = now;
            } else if ((keyMask & 2) != 0 && now - this.canvas.lastKeyTime >= 300L) {
                ++GameMenu.currentLetter;
                GameMenu.blinkOn = true;
                this.canvas.lastKeyTime = now;
                this.lastTickTime = now;
            } else if ((keyMask & 4) != 0) {
                --GameMenu.nameCursor;
                if (GameMenu.nameCursor < 0) {
                    GameMenu.nameCursor = 0;
                }
                GameMenu.currentLetter = GameMenu.playerInitials.charAt(GameMenu.nameCursor);
                JAgamecanvas.clearInputFlags();
            } else if ((keyMask & 0x20) != 0) {
                ++GameMenu.nameCursor;
                if (GameMenu.nameCursor > 2) {
                    GameMenu.nameCursor = 2;
                }
                GameMenu.currentLetter = GameMenu.playerInitials.charAt(GameMenu.nameCursor);
                JAgamecanvas.clearInputFlags();
            }
            // Wraps around: before 'A' comes 'Z', after 'Z' comes 'A'.
            if (GameMenu.currentLetter < 'A') {
                GameMenu.currentLetter = 'Z';
            }
            if (GameMenu.currentLetter > 'Z') {
                GameMenu.currentLetter = 'A';
            }
            // Writes the new letter at the cursor, keeping all three characters.
            if (oldLetter != GameMenu.currentLetter) {
                try {
                    GameMenu.playerInitials = GameMenu.playerInitials.substring(0, GameMenu.nameCursor)
                            + String.valueOf(GameMenu.currentLetter)
                            + GameMenu.playerInitials.substring(GameMenu.nameCursor + 1);
                } catch (Exception exception) {
                }
            }
        }
        // Custom screen: bit 0x20 raises the selected slider, bit 4 lowers it. The first step
        // needs 400 ms, since this method refreshes lastKeyTime whenever neither bit is held;
        // after 3 steps the gap is 250 ms, after 7 there is none, and from 15 steps on each step
        // is 3.
        if (menuType == 15) {
            final long now = System.currentTimeMillis();
            if ((keyMask & 0x20) > 0
                    && now - this.canvas.lastKeyTime >= this.repeatDelays[this.speedLevel]) {
                if (this.repeatCount < 15) {
                    this.sliderValues[GameMenu.selectedIndex] += 1;
                } else {
                    this.sliderValues[GameMenu.selectedIndex] += 3;
                }
                this.canvas.lastKeyTime = now;
                if (this.repeatCount < 15) {
                    ++this.repeatCount;
                }
            } else if ((keyMask & 4) > 0
                    && now - this.canvas.lastKeyTime >= this.repeatDelays[this.speedLevel]) {
                if (this.repeatCount < 15) {
                    this.sliderValues[GameMenu.selectedIndex] -= 1;
                } else {
                    this.sliderValues[GameMenu.selectedIndex] -= 3;
                }
                this.canvas.lastKeyTime = now;
                if (this.repeatCount < 15) {
                    ++this.repeatCount;
                }
            } else if ((keyMask & 4) == 0 && (keyMask & 0x20) == 0) {
                this.canvas.lastKeyTime = now;
                this.speedLevel = 0;
                this.repeatCount = 0;
            }
            if ((this.speedLevel == 0 && this.repeatCount >= 3)
                    || (this.speedLevel == 1 && this.repeatCount >= 7)) {
                ++this.speedLevel;
            }
            // Only the selected value is clamped, but the third is clamped again whenever the
            // first two change, e.g. 5 and 4 cap it at 19.
            if (GameMenu.selectedIndex == 0) {
                if (this.sliderValues[0] < 2) {
                    this.sliderValues[0] = 2;
                } else if (this.sliderValues[0] > 40) {
                    this.sliderValues[0] = 40;
                }
                if (this.sliderValues[2] > this.sliderValues[0]
                        * this.sliderValues[1] - 1) {
                    this.sliderValues[2] = this.sliderValues[0]
                            * this.sliderValues[1] - 1;
                }
            } else if (GameMenu.selectedIndex == 1) {
                if (this.sliderValues[1] < 2) {
                    this.sliderValues[1] = 2;
                } else if (this.sliderValues[1] > 40) {
                    this.sliderValues[1] = 40;
                }
                if (this.sliderValues[2] > this.sliderValues[0]
                        * this.sliderValues[1] - 1) {
                    this.sliderValues[2] = this.sliderValues[0]
                            * this.sliderValues[1] - 1;
                }
            } else if (GameMenu.selectedIndex == 2) {
                if (this.sliderValues[2] < 1) {
                    this.sliderValues[2] = 1;
                } else if (this.sliderValues[2] > this.sliderValues[0]
                        * this.sliderValues[1] - 1) {
                    this.sliderValues[2] = this.sliderValues[0]
                            * this.sliderValues[1] - 1;
                }
            }
        }
        // In name entry key 0x100 moves to the next initial; after the third it stores
        // playerInitials in the table, saves every table and brings back the screen's banner.
        if ((keyMask & 0x100) != 0 || (keyMask & 0x200) != 0) {
            if ((keyMask & 0x100) != 0 && GameMenu.nameEntry == 1) {
                ++GameMenu.nameCursor;
                if (GameMenu.nameCursor == 3) {
                    GameMenu.nameEntry = 0;
                    GameMenu.highScores[GameMenu.levelIndex][GameMenu.insertRow][0] = GameMenu.playerInitials;
                    GameMenu.playerInitials = "AAA";
                    saveHighScores();
                    if (GameMenu.menuType == 3) {
                        pushMessage(Utils.getTableKey(44));
                    } else {
                        pushMessage("");
                    }
                } else {
                    GameMenu.currentLetter = GameMenu.playerInitials.charAt(GameMenu.nameCursor);
                }
                JAgamecanvas.clearInputFlags();
                return;
            }
            // Other confirm presses do nothing in the score views.
            if (GameMenu.scoreMode == 1 || GameMenu.nameEntry == 1) {
                return;
            }
            this.handleMenuAction(menuActions[selectedIndex]);
            JAgamecanvas.clearInputFlags();
        }
        // Back key 0x400. In browsing it returns to the menu and its banner; on screen 0 it opens
        // the quit prompt, screen 6 with param 0; on screens 1 and 13 it deactivates the canvas;
        // elsewhere it opens the parent screen with the screen left as param.
        if ((keyMask & 0x400) != 0 && GameMenu.nameEntry != 1) {
            JAgamecanvas.clearInputFlags();
            if (GameMenu.scoreMode == 1) {
                GameMenu.scoreMode = 0;
                pushMessage(GameMenu.savedTitle);
                pushMessage(GameMenu.menuType == 3 ? Utils.getTableKey(44) : "");
                return;
            }
            if (menuType == 0) {
                loadScreen(resourcePath, null, 6, menuType);
            } else {
                switch (menuType) {
                    case 1:
                    case 13:
                        if (!this.canvas.isFadingOut()) {
                            this.canvas.setActive(false);
                        }
                        break;
                    // Leaving options saves the settings string, then returns to the screen
                    // options came from.
                    case 2:
                        Utils.openStore("MS_Settings");
                        Utils.saveString(JAgamecanvas.defaultMode + ""
                                + JAgamecanvas.settingVolume + ""
                                + this.language
                                + this.canvas.slotStates[0]
                                + this.canvas.slotStates[1]
                                + this.canvas.slotStates[2]
                                + this.canvas.slotStates[3]
                                + JAgamecanvas.inputMode);
                        Utils.closeStore();
                        loadScreen(resourcePath, null, menuParam, 2);
                        break;
                    case 3:
                        loadScreen(resourcePath, "int.png", 0, 3);
                        break;
                    case 4:
                        loadScreen(resourcePath, null, 3, 4);
                        break;
                    case 5:
                        loadScreen(resourcePath, null, 3, 5);
                        break;
                    case 6:
                        loadScreen(resourcePath, null, menuParam, 6);
                        break;
                    // Language and controls screens return to options with the saved pendingMenu.
                    case 7:
                        loadScreen(resourcePath, null, 2, pendingMenu);
                        break;
                    case 8:
                        loadScreen(resourcePath, "sf_menu.png", 1, 8);
                        break;
                    case 9:
                        loadScreen(resourcePath, null, 4, 9);
                        break;
                    case 10:
                        loadScreen(resourcePath, null, 5, 10);
                        break;
                    case 11:
                        loadScreen(resourcePath, null, 3, 11);
                        break;
                    case 12:
                        this.iconImage = null;
                        loadScreen(resourcePath, null, 4, 12);
                        break;
                    case 14:
                        loadScreen(resourcePath, null, 5, 14);
                        break;
                    case 15:
                        loadScreen(resourcePath, null, 14, 15);
                        iconImage = null;
                        break;
                    case 16:
                        this.iconImage = null;
                        this.preview = null;
                        JAmain.Systemgc();
                        loadScreen(resourcePath, null, 2, pendingMenu);
                        break;
                    default:
                        break;
                }
            }
        }

        // Browsing: bit 4 goes to the previous level and bit 0x20 to the next, wrapping between 0
        // and 17, and keyMask is cleared so nothing below acts on the press.
        if (GameMenu.scoreMode == 1 && ((keyMask & 4) != 0 || (keyMask & 0x20) != 0)) {
            // Keep the shown table so the switch to the next level can be animated
            GameMenu.scrollScores = new String[10][2];
            for (int i = 0; i < 10; ++i) {
                GameMenu.scrollScores[i][0] = GameMenu.highScores[GameMenu.levelIndex][i][0];
                GameMenu.scrollScores[i][1] = GameMenu.highScores[GameMenu.levelIndex][i][1];
            }
            byte direction;
            if ((keyMask & 4) != 0) {
                GameMenu.levelIndex = GameMenu.levelIndex > 0 ? GameMenu.levelIndex - 1 : 17;
                direction = 1;
            } else {
                GameMenu.levelIndex = (GameMenu.levelIndex < 17) ? GameMenu.levelIndex + 1 : 0;
                direction = 2;
            }
            GameMenu.scrollStep = 0;
            arrowHighlight = direction;
            JAgamecanvas.clearInputFlags();
            keyMask = 0;
            this.lastTickTime = System.currentTimeMillis();
            pushMessage(buildLevelName());
        }

        if (GameMenu.nameEntry == 1 || GameMenu.scoreMode == 1) {
            return;
        }
        // Bit 0x40 moves to the next enabled item and bit 2 to the previous one, wrapping at
        // either end.
        if ((keyMask & 0x40) != 0) {
            do {
                if (++GameMenu.selectedIndex >= menuIds.length) {
                    GameMenu.selectedIndex = 0;
                }
            } while (menuDisabled[GameMenu.selectedIndex] == 1);
            JAgamecanvas.clearInputFlags();
        } else if ((keyMask & 2) != 0) {
            do {
                --GameMenu.selectedIndex;
                if (GameMenu.selectedIndex < 0) {
                    GameMenu.selectedIndex = (byte) (menuIds.length - 1);
                }
            } while (menuDisabled[GameMenu.selectedIndex] == 1);
            JAgamecanvas.clearInputFlags();
        }
    }

    /**
     * Fills highScores from the stored string of 'initials,seconds,' pairs, level by level and row
     * by row. An empty or missing string keeps the built-in tables, and a short string fills only
     * the rows it reaches.
     */
    private static void loadHighScores() {
        Utils.openStore("Javart_HS");
        final String data = Utils.loadString();
        Utils.closeStore();
        if (data == null || data.equals("")) {
            return;
        }
        int start = 0;
        int end = 0;
        for (int level = 0; level < 18; ++level) {
            for (int i = 0; i < 10; ++i) {
                end = data.indexOf(",", start);
                // A missing comma ends this level's loop; later levels then find none either and
                // keep their rows.
                if (end == -1) {
                    break;
                }
                GameMenu.highScores[level][i][0] = data.substring(start, end);
                start = end + 1;
                end = data.indexOf(",", start);
                if (end == -1) {
                    break;
                }
                GameMenu.highScores[level][i][1] = data.substring(start, end);
                start = end + 1;
            }
        }
    }

    /**
     * Writes all 18 levels as 'initials,seconds,' pairs, the layout loadHighScores expects,
     * replacing the stored string.
     */
    private static void saveHighScores() {
        String data = "";
        for (int level = 0; level < 18; ++level) {
            for (int i = 0; i < 10; ++i) {
                data = data + GameMenu.highScores[level][i][0] + "," + GameMenu.highScores[level][i][1]
                        + ",";
            }
        }
        Utils.openStore("Javart_HS");
        Utils.saveString(data);
        Utils.closeStore();
    }

    /**
     * Moves the pointer tab and the item plates one step toward their targets; drawMenuItems calls
     * it each frame between drawing the plates and the labels.
     */
    public final void updateAnimation() {
        if (this.targetY != this.currentY) {
            // Moves by three quarters of the gap plus 5 px, then clamps: from 60 toward 100 it
            // goes to 95, then 100.
            int sync = (this.targetY - this.currentY << 16) * 3 >> 2 >> 16;
            if (this.targetY > this.currentY) {
                sync += 5;
                this.currentY += sync;
                if (this.currentY > this.targetY) {
                    this.currentY = this.targetY;
                }
            } else {
                sync -= 5;
                this.currentY += sync;
                if (this.currentY < this.targetY) {
                    this.currentY = this.targetY;
                }
            }
        }
        if (this.currentWidth != this.targetWidth) {
            // Width moves by two thirds of the gap plus 1 before clamping, e.g. 30 px short gives
            // a step of 21.
            int sync = (this.targetWidth - this.currentWidth << 16 << 1) / 3 >> 16;
            if (this.targetWidth > this.currentWidth) {
                ++sync;
                this.currentWidth += sync;
                if (this.currentWidth > this.targetWidth) {
                    this.currentWidth = this.targetWidth;
                }
            } else {
                --sync;
                this.currentWidth += sync;
                if (this.currentWidth < this.targetWidth) {
                    this.currentWidth = this.targetWidth;
                }
            }
        }
        // Centres the tab; drawPointerTab sets this back to 0 outside screen 15.
        this.menuX = GameMenu.W - this.currentWidth >> 1;
        for (int i = 0; i < barPositions.length; ++i) {
            if (barPositions[i][0] != barPositions[i][1]) {
                // Plate width closes half the gap plus 1 each frame.
                int sync = barPositions[i][1] - barPositions[i][0] >> 1;
                if (barPositions[i][1] > barPositions[i][0]) {
                    ++sync;
                    barPositions[i][0] += sync;
                    if (barPositions[i][0] > barPositions[i][1]) {
                        barPositions[i][0] = barPositions[i][1];
                    }
                } else {
                    --sync;
                    barPositions[i][0] += sync;
                    if (barPositions[i][0] < barPositions[i][1]) {
                        barPositions[i][0] = barPositions[i][1];
                    }
                }
            }
            if (barPositions[i][2] != barPositions[i][3]) {
                // Text x closes a quarter of the gap plus 1, so going from 2 to 7 takes four
                // frames: 4, 5, 6, 7.
                int syncY = barPositions[i][3] - barPositions[i][2] >> 2;
                if (barPositions[i][3] > barPositions[i][2]) {
                    ++syncY;
                    barPositions[i][2] += syncY;
                    if (barPositions[i][2] <= barPositions[i][3]) {
                        continue;
                    }
                } else {
                    --syncY;
                    barPositions[i][2] += syncY;
                    if (barPositions[i][2] >= barPositions[i][3]) {
                        continue;
                    }
                }
                barPositions[i][2] = barPositions[i][3];
            }
        }
    }

    /**
     * Draws the highlight tab behind the selected item: a bar currentWidth wide and
     * font2.lineHeight + 6 tall with a slanted right end, plus a slanted left end when
     * slideInFromOff, then edge lines in lighter and darker shades.
     */
    public final void drawPointerTab(final Graphics g, final boolean slideInFromOff) {
        final int boxHeight = JAgamecanvas.font2.lineHeight + 6;
        // Lifts the tab 2 px on every call and updateAnimation pulls it back, so at rest it is
        // drawn at targetY - 2 each frame.
        this.currentY -= 2;
        final int tabY = this.currentY;
        // With no left slant the bar starts at the screen edge.
        if (!slideInFromOff) {
            this.menuX = 0;
        }
        g.setColor(16750080);
        g.fillRect(this.menuX, tabY, this.currentWidth, boxHeight);
        g.fillTriangle(
                this.menuX + this.currentWidth,
                tabY,
                this.menuX + this.currentWidth + this.tabWidth,
                tabY + boxHeight,
                this.menuX + this.currentWidth,
                tabY + boxHeight);
        if (slideInFromOff) {
            g.fillTriangle(this.menuX - this.tabWidth, tabY, this.menuX, tabY, this.menuX, tabY + boxHeight);
        }
        g.setColor(0);
        g.drawLine(this.menuX, tabY, this.menuX + this.currentWidth, tabY);
        g.drawLine(this.menuX, tabY + boxHeight,
                this.menuX + this.currentWidth + this.tabWidth, tabY + boxHeight);
        g.drawLine(this.menuX + this.currentWidth, tabY, this.menuX + this.currentWidth + this.tabWidth, tabY + boxHeight);
        if (slideInFromOff) {
            g.drawLine(this.menuX - this.tabWidth, tabY, this.menuX, tabY);
            g.drawLine(this.menuX - this.tabWidth, tabY, this.menuX, tabY + boxHeight);
        }
        g.setColor(16759441);
        g.fillRect(this.menuX, tabY + 1, this.currentWidth + 1, 2);
        if (slideInFromOff) {
            g.drawLine(this.menuX, tabY + 1, this.menuX - this.tabWidth + 2, tabY + 1);
            g.drawLine(this.menuX, tabY + 2, this.menuX - this.tabWidth + 3, tabY
                    + 2);
            g.setColor(16752737);
            g.drawLine(this.menuX - this.tabWidth + 6, tabY + 3, this.menuX, tabY + boxHeight - 3);
        }
        g.setColor(16736256);
        g.drawLine(this.menuX, tabY + boxHeight - 2, this.menuX + this.currentWidth + this.tabWidth - 3, tabY + boxHeight - 2);
        g.drawLine(this.menuX, tabY + boxHeight - 1, this.menuX + this.currentWidth + this.tabWidth - 2, tabY + boxHeight - 1);
        g.setColor(16739090);
        g.drawLine(this.menuX + this.currentWidth, tabY + 3, this.menuX + this.currentWidth + this.tabWidth - 6, tabY + boxHeight - 3);
    }

    /**
     * Bottom-left label plate sized to the text in the small font, with a slanted right end, a
     * light top edge and a dark bottom edge.
     */
    public static void drawLeftLabel(final Graphics g, final String label) {
        final int y = GameMenu.H - JAgamecanvas.smallFont.lineHeight + 2 - 3;
        final int w = JAgamecanvas.smallFont.stringWidth(label) + 2;
        final int h = JAgamecanvas.smallFont.lineHeight - 2 + 3;
        g.setColor(0);
        g.drawRect(0, y - 1, w, h);
        g.drawLine(w, y - 1, w + h + 1, y + h);
        g.setColor(16750080);
        g.fillRect(0, y, w + 1, h);
        g.fillTriangle(w + 1, y, w + 1, y + h, w + h + 1, y + h);
        g.setColor(16774123);
        g.drawLine(0, y, w, y);
        g.drawLine(w, y, w + h + 1, y + h + 1);
        g.setColor(10436608);
        g.drawLine(0, y + h - 1, w + h - 2, y + h - 1);
        JAgamecanvas.smallFont.drawString(g, label, 2,
                GameMenu.H - JAgamecanvas.smallFont.lineHeight + 1 - 2);
    }

    /**
     * Mirror of drawLeftLabel at the bottom-right, with the slant on the left.
     */
    public static void drawRightLabel(final Graphics g, final String label) {
        final int x = GameMenu.W - JAgamecanvas.smallFont.stringWidth(label) - 2;
        final int y = GameMenu.H - JAgamecanvas.smallFont.lineHeight + 2 - 3;
        final int w = JAgamecanvas.smallFont.stringWidth(label) + 2;
        final int h = JAgamecanvas.smallFont.lineHeight - 2 + 3;
        g.setColor(0);
        g.drawRect(x, y - 1, w + 1, h);
        g.drawLine(x, y - 1, x - h - 1, y + h);
        g.setColor(16750080);
        g.fillRect(x, y, w, h);
        g.fillTriangle(x, y, x, y + h, x - h, y + h);
        g.setColor(16774123);
        g.drawLine(x, y, x + w, y);
        g.drawLine(x, y, x - h - 1, y + h + 1);
        g.setColor(10436608);
        g.drawLine(x - h + 2, y + h - 1, x + w + h, y + h - 1);
        JAgamecanvas.smallFont.drawString(g, label,
                GameMenu.W - JAgamecanvas.smallFont.stringWidth(label) - 2,
                GameMenu.H - JAgamecanvas.smallFont.lineHeight + 1 - 2);
    }

    /**
     * Moves and draws the banner strip 30 px above y. The newest banner slides in from the left
     * while older ones ride one screen width to its right until they are dropped.
     */
    private void drawMessages(final Graphics g, final int y) {
        final int msgY = y - 30;
        final Object[] firstMsgObj = (Object[]) GameMenu.messages.elementAt(0);
        final String firstMsgText = (String) firstMsgObj[0];
        int firstMsgX = ((Integer) firstMsgObj[1]).intValue();
        // A titled banner closes half its gap plus 1 each frame, e.g. from -240: -119, -59, -29,
        // -14, -6, -2, 0; at 0 every older banner is removed.
        if (!firstMsgText.equals("") && firstMsgX < 0) {
            if ((firstMsgX += -firstMsgX / 2 + 1) >= 0) {
                firstMsgX = 0;
                int body = GameMenu.messages.size();
                while (--body > 0) {
                    GameMenu.messages.removeElementAt(body);
                }
            }
        } else if (firstMsgText.equals("")
                && firstMsgX < JAgamecanvas.bigFont.lineHeight + 2) {
            // An empty banner moves by lineHeight + 2 plus half its gap plus 1 until it reaches
            // lineHeight + 2, then drops to 0 and removes the older ones; drawButton draws no box
            // for empty text, so only the older banner is seen leaving.
            firstMsgX += JAgamecanvas.bigFont.lineHeight + 2 - firstMsgX / 2 + 1;
            if (firstMsgX >= JAgamecanvas.bigFont.lineHeight + 2) {
                firstMsgX = 0;
                int body = GameMenu.messages.size();
                while (--body > 0) {
                    GameMenu.messages.removeElementAt(body);
                }
            }
        }
        firstMsgObj[1] = new Integer(firstMsgX);
        GameMenu.messages.setElementAt(firstMsgObj, 0);
        // Each older banner sits one width right of the one before it and is removed once it
        // passes W + 50.
        for (int index = 1; index < GameMenu.messages.size(); ++index) {
            final Object[] subsequentMsgObj = (Object[]) GameMenu.messages.elementAt(index);
            firstMsgX += GameMenu.W;
            subsequentMsgObj[1] = new Integer(firstMsgX);
            GameMenu.messages.setElementAt(subsequentMsgObj, index);
            if (firstMsgX >= GameMenu.W + 50) {
                GameMenu.messages.removeElementAt(index);
            }
        }
        for (int index = 0; index < GameMenu.messages.size(); ++index) {
            final Object[] rawMsgObj = (Object[]) GameMenu.messages.elementAt(index);
            final String msgText = (String) rawMsgObj[0];
            final int msgX = ((Integer) rawMsgObj[1]).intValue();
            drawButton(g, msgText, msgX, msgY);
            if (!msgText.equals("")) {
                // Slanted ends go on the open sides of a run of titled banners: a left end where
                // none precedes, a right end at x + W where none follows.
                if (index == 0
                        || ((String) ((Object[]) GameMenu.messages.elementAt(index - 1))[0]).equals("")) {
                    drawLeftTab(g, msgX, msgY);
                }
                if (index == GameMenu.messages.size() - 1
                        || ((String) ((Object[]) GameMenu.messages.elementAt(index + 1))[0]).equals("")) {
                    drawRightTab(g, msgX + GameMenu.W, msgY);
                }
            }
        }
    }

    /**
     * Queues a banner unless it equals the newest one ignoring case.
     */
    private static void pushMessage(final String msg) {
        if (GameMenu.lastTitle != null && GameMenu.lastTitle.toLowerCase().equals(msg.toLowerCase())) {
            return;
        }
        GameMenu.lastTitle = msg;
        // a new title slides in from the left of the current one
        final int startX = GameMenu.messages.size() == 0 ? (-GameMenu.W)
                : ((Integer) ((Object[]) GameMenu.messages.elementAt(0))[1]).intValue()
                - GameMenu.W;
        GameMenu.messages.insertElementAt(new Object[]{
            msg, new Integer(startX)
        }, 0);
    }

    /**
     * Draws one full-width banner at x, y with the text centred. Font: bigFont, font2 when too
     * wide or in a score view, the small font when the text has a '|'. Two parts draw as two lines
     * in the normal box, three parts in a box 10 px taller; an empty first part draws nothing.
     */
    public static void drawButton(final Graphics g, final String text, final int x, final int y) {
        BitmapFont font = JAgamecanvas.bigFont;
        if (JAgamecanvas.bigFont.stringWidth(text) >= GameMenu.W - 16) {
            font = JAgamecanvas.font2;
        }
        if (GameMenu.scoreMode == 1 || GameMenu.nameEntry == 1) {
            font = JAgamecanvas.font2;
        }
        int lineCount = 1;
        if (text.indexOf("|") != -1) {
            ++lineCount;
        }
        final int boxHeight = JAgamecanvas.bigFont.lineHeight + 6;
        final String[] lines = Utils.split(text, "|");
        if (lineCount == 2 || lines.length == 3) {
            font = JAgamecanvas.smallFont;
        }
        final int textX = (GameMenu.W - font.stringWidth(lines[0]) >> 1) + x;
        if (!lines[0].equals("")) {
            if (lines.length == 3) {
                g.setColor(17561);
                g.fillRect(x, y + 1, GameMenu.W, boxHeight - 2 + 10);
                g.setColor(7113156);
                g.fillRect(x, y - 1, GameMenu.W, 2);
                g.setColor(9845);
                g.fillRect(x, y + boxHeight - 1 + 10, GameMenu.W, 2);
                if (lines.length == 3) {
                    font.drawString(g, lines[0], textX, y - 2);
                    final int line1Y = y + JAgamecanvas.smallFont.lineHeight / 2 + 2;
                    font.drawString(g, lines[1], (GameMenu.W - font.stringWidth(lines[1]) >> 1) + x, line1Y);
                    final int line2Y = line1Y + JAgamecanvas.smallFont.lineHeight / 2 + 3;
                    font.drawString(g, lines[2], (GameMenu.W - font.stringWidth(lines[2]) >> 1) + x, line2Y);
                }
            } else {
                g.setColor(17561);
                g.fillRect(x, y + 1, GameMenu.W, boxHeight - 2);
                g.setColor(7113156);
                g.fillRect(x, y - 1, GameMenu.W, 2);
                g.setColor(9845);
                g.fillRect(x, y + boxHeight - 1, GameMenu.W, 2);
                if (lines.length == 2) {
                    font.drawString(g, lines[0], textX, y - 2);
                    final int line1Y = y + JAgamecanvas.smallFont.lineHeight / 2 + 2;
                    font.drawString(g, lines[1], (GameMenu.W - font.stringWidth(lines[1]) >> 1) + x, line1Y);
                } else {
                    font.drawString(g, lines[0], textX, y + (boxHeight - font.lineHeight) / 2);
                }
            }
        }
    }

    /**
     * Builds the banner for levelIndex. Levels 15 to 17 give text 39, a space and text 26 to 28.
     * Other levels set difficultyIndex to level / 3 and rankIndex to level % 3 through range
     * checks and give text 182, '-', the difficulty name, a space and text 26 + rank; e.g. level
     * 10 uses difficultyNameIds[3] and text 27.
     */
    private static String buildLevelName() {
        String result = "";
        StringBuffer sb;
        int index;
        if (GameMenu.levelIndex >= 15) {
            sb = new StringBuffer().append(result).append(Utils.getTableKey(39)).append(" ");
            index = GameMenu.levelIndex - 15;
        } else {
            if (GameMenu.levelIndex >= 0 && GameMenu.levelIndex <= 2) {
                GameMenu.difficultyIndex = 0;
            } else if (GameMenu.levelIndex >= 3 && GameMenu.levelIndex <= 5) {
                GameMenu.difficultyIndex = 1;
            } else if (GameMenu.levelIndex >= 6 && GameMenu.levelIndex <= 8) {
                GameMenu.difficultyIndex = 2;
            } else if (GameMenu.levelIndex >= 9 && GameMenu.levelIndex <= 11) {
                GameMenu.difficultyIndex = 3;
            } else if (GameMenu.levelIndex >= 12 && GameMenu.levelIndex <= 14) {
                GameMenu.difficultyIndex = 4;
            }
            if (GameMenu.levelIndex == 0 || GameMenu.levelIndex == 3
                    || GameMenu.levelIndex == 6 || GameMenu.levelIndex == 9
                    || GameMenu.levelIndex == 12) {
                GameMenu.rankIndex = 0;
            } else if (GameMenu.levelIndex == 1 || GameMenu.levelIndex == 4
                    || GameMenu.levelIndex == 7 || GameMenu.levelIndex == 10
                    || GameMenu.levelIndex == 13) {
                GameMenu.rankIndex = 1;
            } else if (GameMenu.levelIndex == 2 || GameMenu.levelIndex == 5
                    || GameMenu.levelIndex == 8 || GameMenu.levelIndex == 11
                    || GameMenu.levelIndex == 14) {
                GameMenu.rankIndex = 2;
            }
            sb = new StringBuffer().append(Utils.getTableKey(182)).append("-").append(Utils.getTableKey(JAgamecanvas.difficultyNameIds[GameMenu.difficultyIndex])).append(" ");
            index = GameMenu.rankIndex;
        }
        result = sb.append(Utils.getTableKey(index + 26)).toString();
        return result;
    }

    /**
     * Slanted left end of a banner, as tall as drawButton's single-line box, with its top and
     * bottom edge lines.
     */
    private static void drawLeftTab(final Graphics g, final int x, final int y) {
        final int h = JAgamecanvas.bigFont.lineHeight + 6;
        g.setColor(17561);
        g.fillTriangle(x, y, x, y + h + 1, x - h - 1, y + h + 1);
        g.setColor(7113156);
        g.drawLine(x, y - 1, x - h - 1, y + h);
        g.drawLine(x - 1, y - 1, x - h - 2, y + h);
        g.setColor(9845);
        g.drawLine(x, y + h, x - h, y + h);
        g.drawLine(x, y + h - 1, x - h + 1, y + h - 1);
    }

    /**
     * Slanted right end of a banner, matching drawLeftTab.
     */
    private static void drawRightTab(final Graphics g, final int x, final int y) {
        final int h = JAgamecanvas.bigFont.lineHeight + 6;
        g.setColor(17561);
        g.fillTriangle(x, y, x + h + 1, y, x, y + h + 1);
        g.setColor(9845);
        g.drawLine(x, y + h, x + h + 1, y - 1);
        g.drawLine(x, y + h - 1, x + h, y - 1);
        g.setColor(7113156);
        g.drawLine(x, y - 1, x + h - 1, y - 1);
        g.drawLine(x, y, x + h - 2, y);
    }

    /**
     * Draws the item list in two passes: first the plates through canvas.drawMenuItem with widths
     * from barPositions, then the pointer tab and the labels. Each call also sets fresh targets
     * for barPositions and the tab, so the list animates toward the selection over the following
     * frames.
     */
    private void drawMenuItems(final Graphics g) {
        final int rowStep = JAgamecanvas.font2.lineHeight + 3;
        int textY = 0;
        // Portrait screens start the labels at y 94 and the plates at 95; landscape starts both at
        // 0.
        if (GameMenu.W < GameMenu.H) {
            textY = 124;
            textY -= 30;
        }
        // Screens 9 and 10 in language 2 start 10 px lower in either orientation.
        if ((menuType == 9 && this.language == 2)
                || (menuType == 10 && this.language == 2)) {
            textY = 134;
            textY -= 30;
        }
        int panelY = 0;
        if (GameMenu.W < GameMenu.H) {
            panelY = 125;
            panelY -= 30;
        }
        if ((menuType == 9 && this.language == 2)
                || (menuType == 10 && this.language == 2)) {
            panelY = 135;
            panelY -= 30;
        }
        // The language list starts just under its heading.
        if (GameMenu.languageSelecting == 1) {
            panelY = (textY = JAgamecanvas.bigFont.lineHeight + 25) + 1;
        }
        if (menuType != 15) {
            for (int i = 0; i < menuIds.length; ++i) {
                if (menuDisabled[i] == 1) {
                    continue;
                }
                // Marked rows on screen 12 widen their plate and tab to fit iconImage.
                final boolean selectedArrow = menuType == 12 && this.canvas.rankCodes[i] == 1;
                final String label = Utils.getTableKey(menuIds[i]);
                barPositions[i][1] = JAgamecanvas.font2.stringWidth(label) + 5;
                if (iconImage != null && selectedArrow) {
                    barPositions[i][1] += this.iconImage.getWidth() + 4;
                }
                barPositions[i][3] = 2;
                if (i == selectedIndex) {
                    barPositions[i][1] += 5;
                    barPositions[i][3] = 7;
                }
                // Items with action -1 pass 0 instead of 1 as the byte argument.
                if (menuActions[i] == -1) {
                    this.canvas.drawMenuItem(g, panelY - 3, barPositions[i][0], 3, JAgamecanvas.font2.lineHeight + 3,
                            19, null, 0, 0, 0, 0, (byte) 0, true);
                } else {
                    this.canvas.drawMenuItem(g, panelY - 3, barPositions[i][0], 3, JAgamecanvas.font2.lineHeight + 3,
                            19, null, 0, 0, 0, 0, (byte) 1, true);
                }
                panelY += rowStep + 8;
            }
        }
        // Slots past the current item count shrink to zero width.
        for (int i = menuIds.length; i < barPositions.length; ++i) {
            barPositions[i][1] = 0;
        }
        drawPointerTab(g, menuType == 15);
        this.updateAnimation();
        // Portrait screens also show the banner strip, its top at 62.
        if (GameMenu.W < GameMenu.H) {
            drawMessages(g, 92);
        }
        for (int i = 0; i < menuIds.length; ++i) {
            if (menuDisabled[i] == 1) {
                continue;
            }
            final boolean selectedArrow = menuType == 12 && this.canvas.rankCodes[i] == 1;
            final String label = Utils.getTableKey(menuIds[i]);
            // The selected label sets where the tab heads: 1 px above the text and 10 px wider
            // than the label.
            if (GameMenu.selectedIndex == i) {
                this.targetY = textY - 1;
                this.targetWidth = JAgamecanvas.font2.stringWidth(label) + 10;
                if (selectedArrow) {
                    this.targetWidth += this.iconImage.getWidth() + 4;
                }
            }
            // Labels start at the animated x, except on the custom screen where they are centred.
            final int labelX = menuType == 15 ? (GameMenu.W - JAgamecanvas.font2.stringWidth(label) >> 1) : barPositions[i][2];
            JAgamecanvas.font2.drawString(g, label, labelX, textY);
            if (menuType == 15) {
                // slider: left arrow, right arrow, value box and the value
                textY += rowStep + 2;
                g.drawRegion(this.iconImage, 0, 0, 13, 13, 0, (GameMenu.W - 24 >> 1) - 16, textY + 2, 0);
                g.drawRegion(this.iconImage, 37, 0, 13, 13, 0, (GameMenu.W - 24 >> 1) + 27, textY + 2, 0);
                g.drawRegion(this.iconImage, 13, 0, 24, 13, 0, GameMenu.W - 24 >> 1, textY + 2, 0);
                JAgamecanvas.font2.drawString(g, "" + this.sliderValues[i],
                        GameMenu.W - JAgamecanvas.font2.stringWidth("" + this.sliderValues[i]) >> 1, textY);
                textY -= 2;
            }
            if (menuType == 12 && this.canvas.rankCodes[i] == 1) {
                g.drawImage(this.iconImage, labelX + JAgamecanvas.font2.stringWidth(label) + 3,
                        textY + 2, 0);
            }
            textY += rowStep + 8;
        }
    }

    /**
     * Ending screen: headings 155 and 156, the picture for canvas.endingIndex, then for stages 0
     * and 1 two lines of text 157 + stage split at its '|'. The lines wait for endingTextReady or
     * for 4000 ms from lastTickTime; in language 2 the first line waits as well.
     */
    private void drawEnding(final Graphics g) {
        if (this.endingImage == null) {
            this.endingImage = Utils.loadImage(resourcePath + "ending"
                    + this.canvas.endingIndex + ".png");
        }
        g.setColor(0);
        g.fillRect(0, 0, GameMenu.W, GameMenu.H);
        final String title = Utils.getTableKey(155);
        JAgamecanvas.font2.drawString(g, title,
                GameMenu.W - JAgamecanvas.font2.stringWidth(title) >> 1, 0);
        int curY = JAgamecanvas.font2.lineHeight;
        final String subtitle = Utils.getTableKey(156);
        JAgamecanvas.font2.drawString(g, subtitle,
                GameMenu.W - JAgamecanvas.font2.stringWidth(subtitle) >> 1, curY);
        curY += JAgamecanvas.font2.lineHeight;
        g.drawImage(this.endingImage, 0, curY, 0);
        curY += this.endingImage.getHeight();
        final long now = System.currentTimeMillis();
        if (this.endingStage < 2) {
            final String fullText = Utils.getTableKey(157 + this.endingStage);
            final String firstLine = fullText.substring(0, fullText.indexOf("|"));
            if (this.language != 2
                    || (this.language == 2 && this.canvas.endingTextReady == 1 && now
                    - this.lastTickTime < 4000L)
                    || now - this.lastTickTime >= 4000L) {
                JAgamecanvas.font2.drawString(g, firstLine,
                        GameMenu.W - JAgamecanvas.font2.stringWidth(firstLine) >> 1, curY);
            }
            curY += JAgamecanvas.font2.lineHeight;
            if ((this.canvas.endingTextReady == 1 && now
                    - this.lastTickTime < 4000L)
                    || now - this.lastTickTime >= 4000L) {
                final String secondText = Utils.getTableKey(157 + this.endingStage);
                final String secondLine = secondText.substring(secondText.indexOf("|") + 1);
                JAgamecanvas.font2.drawString(g, secondLine,
                        GameMenu.W - JAgamecanvas.font2.stringWidth(secondLine) >> 1, curY);
            }
        }
        // The closing hint, text 29, needs both the 4000 ms and endingTextReady; handleKey closes
        // the ending after the same 4000 ms.
        if (now - this.lastTickTime >= 4000L && this.canvas.endingTextReady == 1) {
            final String skipText = Utils.getTableKey(29);
            JAgamecanvas.font2.drawString(g, skipText,
                    GameMenu.W - JAgamecanvas.font2.stringWidth(skipText) >> 1,
                    GameMenu.H - JAgamecanvas.font2.lineHeight - 1);
        }
    }

    /**
     * Runs one item's action code. Most codes either pick nextScreen for the loadScreen call at
     * the end or act at once and return; nextParam starts as the screen being left.
     */
    private void handleMenuAction(final int action) {
        // -1 marks an inert item.
        if (action == -1 || GameMenu.selectedIndex >= menuIds.length) {
            return;
        }
        String nextImage = null;
        int nextScreen;
        int nextParam = menuType;
        switch (action) {
            case 0:
                nextScreen = 3;
                break;
            case 1:
                nextScreen = 2;
                break;
            case 2:
                // A help dialog opens only when none is open.
                if (GameMenu.dialog == null) {
                    GameMenu.dialogTitle = Utils.getTableKey(52);
                    GameMenu.dialog = new ScrollableText(
                            Utils.getTableKey(74), 0, 0, GameMenu.W, GameMenu.H, 1, GameMenu.textWidth, 20, 2048, JAgamecanvas.font2);
                }
                return;
            case 3:
                if (GameMenu.dialog == null) {
                    GameMenu.dialogTitle = "Minesweeper Mobile";
                    final String template = Utils.getTableKey(162);
                    final String version = JAgamecanvas.mainMidlet.getAppProperty("MIDlet-Version");
                    // Text 162 has a '#' that is replaced by the MIDlet-Version property; the '#'
                    // has to be present.
                    final int versionPos = template.indexOf("#");
                    final String displayString = template.substring(0, versionPos) + version
                            + template.substring(versionPos + 1, template.length());
                    GameMenu.dialog = new ScrollableText(
                            displayString, 0, 0, GameMenu.W, GameMenu.H, 1, GameMenu.textWidth, 20, 2048, JAgamecanvas.font2);
                }
                return;
            case 4:
                // The exit prompt opens only when the application property is set.
                if (JAgamecanvas.mainMidlet.getAppProperty("GMG-URL") != null) {
                    JAgamecanvas.clearInputFlags();
                    GameMenu.exitPending = 1;
                }
                return;
            case 5:
                nextScreen = 4;
                break;
            case 6:
                nextScreen = 5;
                break;
            case 7:
                this.goToScene((byte) 0, true);
                return;
            case 8:
                nextScreen = 11;
                break;
            case 9:
                // Opens browsing at levelIndex, saving the banner to bring back later.
                GameMenu.savedTitle = GameMenu.lastTitle;
                pushMessage(buildLevelName());
                GameMenu.scoreMode = 1;
                return;
            case 10:
                background = null;
                JAmain.Systemgc();
                this.canvas.startAnimation((byte) 0, (byte) -1, (byte) -1, (byte) 2);
                return;
            case 11:
                // With saved data opens confirmation screen 9, otherwise screen 12.
                if (this.hasSave == 1) {
                    nextScreen = 9;
                } else {
                    nextScreen = 12;
                }
                break;
            case 12:
                if (GameMenu.dialog == null) {
                    GameMenu.dialogTitle = Utils.getTableKey(6);
                    GameMenu.dialog = new ScrollableText(
                            Utils.getTableKey(97), 0, 0, GameMenu.W, GameMenu.H, 1, GameMenu.textWidth, 20, 2048, JAgamecanvas.font2);
                }
                return;
            case 13:
                background = null;
                JAmain.Systemgc();
                this.canvas.startFadeReset();
                // Three preset games; action 17 passes the custom slider values in the same three
                // places.
                this.canvas.startTransition(9, 9, 10, (byte) 1);
                return;
            case 14:
                background = null;
                JAmain.Systemgc();
                this.canvas.startFadeReset();
                this.canvas.startTransition(16, 16, 40, (byte) 1);
                return;
            case 15:
                background = null;
                JAmain.Systemgc();
                this.canvas.startFadeReset();
                this.canvas.startTransition(16, 30, 99, (byte) 1);
                return;
            case 16:
                this.loadScreen(GameMenu.resourcePath, null, 15, menuType);
                this.iconImage = Utils.loadImage(GameMenu.resourcePath + "custom.png");
                return;
            case 17:
                background = null;
                JAmain.Systemgc();
                this.canvas.startFadeReset();
                this.iconImage = null;
                this.canvas.startTransition(this.sliderValues[0], this.sliderValues[1], this.sliderValues[2], (byte) 1);
                return;
            case 18:
                // A flagged slot 0 raises the prompt; otherwise the selected row goes on as the
                // level and the marker image is dropped.
                if (this.canvas.slotStates[0] == 1) {
                    GameMenu.pendingAction = 0;
                    return;
                }
                this.goToSceneChecked((byte) 0, false, GameMenu.selectedIndex);
                this.iconImage = null;
                return;
            case 19:
                // With saved data these go through confirmation screen 10, remembering
                // pendingChoice; otherwise they start at once, 19 first checking slot 1.
                if (this.hasSave == 1) {
                    this.pendingChoice = 1;
                    nextScreen = 10;
                    break;
                }
                if (this.canvas.slotStates[1] == 1) {
                    GameMenu.pendingAction = 1;
                    return;
                }
                this.goToScene((byte) 1, false);
                return;
            case 20:
                if (this.hasSave == 1) {
                    this.pendingChoice = 3;
                    nextScreen = 10;
                    break;
                }
                this.goToScene((byte) 1, true);
                return;
            case 21:
                if (this.hasSave == 1) {
                    this.pendingChoice = 10;
                    nextScreen = 10;
                    break;
                }
                nextScreen = 14;
                break;
            case 22: {
                background = null;
                JAmain.Systemgc();
                Utils.openStore("MS_FreePlay");
                // The first byte of the stored record picks startAnimation (1) or startIdle; the
                // record has to exist.
                final byte[] freePlayData = Utils.loadRecord();
                Utils.closeStore();
                if (freePlayData[0] == 1) {
                    this.canvas.startAnimation((byte) 1, (byte) -1, (byte) -1, (byte) 2);
                    return;
                }
                this.canvas.startIdle();
                return;
            }
            case 23:
                if (GameMenu.dialog == null) {
                    GameMenu.dialogTitle = Utils.getTableKey(6);
                    GameMenu.dialog = new ScrollableText(
                            Utils.getTableKey(98), 0, 0, GameMenu.W, GameMenu.H, 1, GameMenu.textWidth, 20, 2048, JAgamecanvas.font2);
                }
                return;
            case 24:
                // First item of the two-item screens 6, 8, 9 and 10: back to menuParam, or to
                // screen 1, 4 or 5.
                if (menuType == 6) {
                    nextScreen = menuParam;
                    nextParam = -1;
                    break;
                }
                if (menuType == 8) {
                    nextImage = "sf_menu.png";
                    nextScreen = 1;
                    break;
                }
                if (menuType == 9) {
                    nextScreen = 4;
                    break;
                }
                if (menuType == 10) {
                    nextScreen = 5;
                    break;
                }
                return;
            case 25:
                // Second item: screen 6 shuts down or finishes the turn, screen 10 carries out
                // pendingChoice, screen 8 starts loading, screen 9 opens screen 12.
                if (menuType == 6) {
                    if (menuParam == 0) {
                        this.canvas.shutdown();
                        return;
                    }
                    this.canvas.finishTurn();
                    return;
                }
                if (menuType == 10) {
                    // pendingChoice 10 is past the end of slotStates, so it skips the help check
                    // and opens screen 14.
                    if (pendingChoice < this.canvas.slotStates.length && this.canvas.slotStates[pendingChoice] == 1) {
                        GameMenu.pendingAction = pendingChoice;
                        return;
                    }
                    if (pendingChoice == 1) {
                        this.goToScene((byte) 1, false);
                        return;
                    }
                    if (pendingChoice == 10) {
                        nextScreen = 14;
                        break;
                    }
                    this.goToScene((byte) 1, true);
                    return;
                }
                if (menuType == 8) {
                    this.canvas.startLoading((byte) 0);
                    return;
                }
                if (menuType == 9) {
                    nextScreen = 12;
                    break;
                }
                return;
            case 26:
                nextScreen = 2;
                break;
            case 27:
                if (GameMenu.dialog == null) {
                    GameMenu.dialogTitle = Utils.getTableKey(52);
                    GameMenu.dialog = new ScrollableText(
                            Utils.getTableKey(74), 0, 0, GameMenu.W, GameMenu.H, 1, GameMenu.textWidth, 20, 2048, JAgamecanvas.font2);
                }
                return;
            case 28:
                nextScreen = 8;
                break;
            case 29:
                nextScreen = 6;
                break;
            case 30:
                return;
            case 31:
                // A slot flag of 0 becomes 2 before that slot's effect starts.
                if (this.canvas.slotStates[0] == 0) {
                    this.canvas.slotStates[0] = 2;
                }
                background = null;
                JAmain.Systemgc();
                this.canvas.startEffect((byte) 0);
                return;
            case 32:
                if (this.canvas.slotStates[1] == 0) {
                    this.canvas.slotStates[1] = 2;
                }
                background = null;
                JAmain.Systemgc();
                this.canvas.startEffect((byte) 1);
                return;
            case 33:
                // Every language item maps to action 33, so the row index is the language.
                this.language = GameMenu.selectedIndex;
                Utils.loadTable(GameMenu.resourcePath
                        + languageFiles[this.language]);
                this.canvas.text = Utils.getTableKey(164);
                nextScreen = 2;
                nextParam = GameMenu.pendingMenu;
                break;
            case 34:
                // Flips inputMode between 0 and 1, relabels the item and saves the settings.
                JAgamecanvas.inputMode = (byte) ((JAgamecanvas.inputMode == 0) ? 1 : 0);
                menuIds[0] = (JAgamecanvas.inputMode == 0) ? 152 : 153;
                Utils.openStore("MS_Settings");
                Utils.saveString(JAgamecanvas.defaultMode + ""
                        + JAgamecanvas.settingVolume + "" + this.language
                        + this.canvas.slotStates[0]
                        + this.canvas.slotStates[1]
                        + this.canvas.slotStates[2]
                        + this.canvas.slotStates[3]
                        + JAgamecanvas.inputMode);
                Utils.closeStore();
                return;
            case 35:
                // Steps through 0, 1, 2, 3 and back to 0.
                ++GameMenu.settingsIndex;
                if (GameMenu.settingsIndex > 3) {
                    GameMenu.settingsIndex = 0;
                }
                this.applyAudioSettings();
                return;
            case 36:
                // The toggles return the new state and relabel the second and third options items;
                // turning the third on calls JAmain.vibrate(300).
                if (JAgamecanvas.toggleFlagA() == 1) {
                    menuLayout[2][0][1] = 40;
                } else {
                    menuLayout[2][0][1] = 41;
                }
                return;
            case 37:
                if (JAgamecanvas.toggleFlagB() == 1) {
                    menuLayout[2][0][2] = 16;
                    JAmain.vibrate(300);
                } else {
                    menuLayout[2][0][2] = 22;
                }
                return;
            case 38:
                // Keeps where options came from for the trip back.
                GameMenu.pendingMenu = GameMenu.menuParam;
                nextScreen = 7;
                break;
            case 39:
                GameMenu.pendingMenu = GameMenu.menuParam;
                nextScreen = 16;
                break;
            default:
                return;
        }
        // Shared exit: opens the chosen screen; nextImage is set only for screen 1 reached from
        // screen 8.
        this.loadScreen(GameMenu.resourcePath, nextImage, nextScreen, nextParam);
    }
}
