/*
 * Checks continuing a saved career whose board needs one more dig to finish. writeCareer builds
 * the MS_Career record with little-endian ints and a column-major board from byte 44.
 * continueAndDigTheLastCell goes from the main menu to Continue, waits for the restored board, and
 * digs (0,0), its only covered safe cell. The tests run in name order: a finishes map 5 and goes
 * through the ending, MS_Unlocked and name entry. b starts from the main menu that a leaves
 * behind, wins map 1 and moves on to the map 2 intro.
 */
package SoldaLin;

import static SoldaLin.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameMenu;
import unnamed.Utils;

/** Continue career from a saved mid-level board: the last cell of map 1 and of map 5 is dug. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerSaveTest {
    /**
     * Reads a numeric field of the GameMenu object kept in JAgamecanvas's static menu field.
     */
    static int menuNum(String name) throws Exception {
        return ((Number) field(menu(), name)).intValue();
    }

    static Object menu() throws Exception {
        return field(JAgamecanvas.class, "menu");
    }

    /**
     * Little-endian: v = 1000 gives 0xE8, 0x03, 0, 0 at at..at+3.
     */
    static void putInt(byte[] d, int at, int v) {
        for (int i = 0; i < 4; i++) {
            d[at + i] = (byte) (v >> (8 * i));
        }
    }

    /**
     * MS_Career as saveCareer writes it, state 0 (mid-level): mines fill the last rows and are
     * flagged, every other cell is opened with its number except the start cell (0,0).
     */
    static void writeCareer(int map, int w, int h, int mines, int coins) {
        // Layout: width at 0, height at 4, bytes 8 and 10 zero, map index at 9, coins at 11 and
        // 15, 30 at 27, cells from 44.
        byte[] d = new byte[44 + w * h];
        putInt(d, 0, w);
        putInt(d, 4, h);
        d[8] = 0;
        d[9] = (byte) map;
        d[10] = 0;
        putInt(d, 11, coins);
        putInt(d, 15, coins);
        putInt(d, 27, 30);
        byte[][] b = new byte[w][h];
        // Mines take the last w*h cells in row-major order: i = w*h-1-k, x = i % w, y = i / w. For
        // 10x10 with 10 mines, i runs 99..90, which is the whole row y = 9. 0x30 is the mine bit
        // 0x10 with the flag bit 0x20.
        for (int k = 0; k < mines; k++) {
            int i = w * h - 1 - k;
            b[i % w][i / w] = 0x30;
        }
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (b[x][y] == 0) {
                    int n = 0;
                    for (int i = x - 1; i <= x + 1; i++) {
                        for (int j = y - 1; j <= y + 1; j++) {
                            // Only cells still equal to 0x30 count as mines; cells already
                            // numbered hold 0x80|n, so filling in order doesn't skew later counts.
                            if (i >= 0 && i < w && j >= 0 && j < h && b[i][j] == 0x30) {
                                n++;
                            }
                        }
                    }
                    // (0,0) stays 0, covered and unnumbered. Its count is 0 anyway because mines
                    // sit only at the end.
                    b[x][y] = (byte) (x == 0 && y == 0 ? 0 : 0x80 | n);
                }
                // Column-major: cell (x,y) goes to 44 + x*h + y.
                d[44 + x * h + y] = b[x][y];
            }
        }
        Utils.openStore("MS_Career");
        Utils.saveRecord(d);
        Utils.closeStore();
    }

    /** From the main menu: Play, Career, Continue; then digs the one covered safe cell. */
    static void continueAndDigTheLastCell() throws Exception {
        press(FIRE);
        press(FIRE);
        Thread.sleep(300);
        // Menu screen 4 is the career choice that offers Continue.
        assertEquals(4, menuScreen());
        press(FIRE); // Continue
        assertTrue("board restored", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return num("gameState") == 0 && field(canvas, "tileFlags") != null && num("fadeState") == 0
                        && num("mode") == 4 && field(canvas, "dialog") == null;
            }
        }, 15000));
        byte[][] t = (byte[][]) field(canvas, "tileFlags");
        assertEquals(0, t[0][0]);
        assertEquals((byte) 0x30, t[t.length - 1][t[0].length - 1]);
        int[] c = (int[]) field(canvas, "cursorPos");
        // Cursor (11,11) is board cell (0,0). It moves LEFT before UP and gives up after 60
        // presses.
        for (int i = 0; i < 60 && (c[0] != 11 || c[1] != 11); i++) {
            press(c[0] != 11 ? LEFT : UP);
        }
        // The restored-board message (text 84) holds the keys for a while: dig until it opens.
        for (int i = 0; i < 10 && ((byte[][]) field(canvas, "tileFlags"))[0][0] == 0; i++) {
            press(FIRE);
            Thread.sleep(650);
        }
    }

    @Test
    public void a_finishingMap5GivesCareerHighScoreThenEndingAndUnlocks() throws Exception {
        start("MinesweeperMobile.jad");
        toMainMenu();
        // Map index 4 is map 5: a 15x30 board whose 63 mines fill rows 26 to 29 and the last three
        // cells of row 25, with 100 coins.
        writeCareer(4, 15, 30, 63, 100);
        continueAndDigTheLastCell();
        assertTrue("name entry", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return menu() != null && GameMenu.nameEntry == 1 && num("gameState") == 1;
            }
        }, 15000));
        assertEquals(15, ((Number) field(GameMenu.class, "levelIndex")).intValue());
        assertEquals("ending", 0, menuNum("endingStage"));
        assertEquals(0, num("endingIndex"));
        assertEquals(1, num("endingTextReady"));
        Thread.sleep(500);
        press(FIRE); // too early to close the ending; the name entry behind it takes no key
        assertEquals(0, menuNum("endingStage"));
        assertEquals("no letter confirmed unseen", 0, menuNum("nameCursor"));
        Utils.openStore("MS_Unlocked");
        String unlocked = Utils.loadString();
        Utils.closeStore();
        assertEquals("classic unlocked and difficulty 0 done", "1,1,1,1,0,0", unlocked);
        // After this wait, FIRE is accepted and closes the ending, setting endingStage to -1.
        Thread.sleep(4000);
        press(FIRE);
        assertTrue("ending closed", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return menuNum("endingStage") == -1;
            }
        }, 3000));
        // Three FIRE presses confirm the name, after which nameEntry returns to 0.
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertTrue("name entered", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return GameMenu.nameEntry == 0;
            }
        }, 5000));
    }

    @Test
    public void b_winningMap1ShowsTheSummaryThenTheNextLevelIsUnlocked() throws Exception {
        assertTrue("main menu", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return menuScreen() == 0 && num("gameState") == 1;
            }
        }, 5000));
        // Map 1: 10x10 with its 10 mines in the bottom row.
        writeCareer(0, 10, 10, 10, 100);
        continueAndDigTheLastCell();
        assertTrue("run summary", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return num("endFlag") == 1;
            }
        }, 10000));
        // FIRE skips the counting; up to eight tries until tickState reaches 2.
        for (int i = 0; i < 8 && num("tickState") < 2; i++) {
            press(FIRE); // skips the counting
            Thread.sleep(500);
        }
        Thread.sleep(4000); // the total row counts up, then the choice stays
        assertTrue("coins earned", num("currentScore") > 0);
        // The new coin total is the 100 saved coins plus the level's score.
        int coins = 100 + num("currentScore");
        // DOWN selects the next-level choice, shown as coinState 1.
        press(DOWN); // next level
        assertEquals(1, num("coinState"));
        press(FIRE);
        assertTrue("next level intro", waitFor(new Condition() {
            public boolean holds() throws Exception {
                // The next level's intro has bonusKind 1, while CareerTest's first intro shows 0.
                return num("bonusKind") == 1 && num("gameState") == 2;
            }
        }, 10000));
        assertEquals(coins, num("coinCount"));
        Utils.openStore("MS_Unlocked");
        String unlocked = Utils.loadString();
        Utils.closeStore();
        // The second comma field of MS_Unlocked records the highest career map open.
        assertEquals("map 2 unlocked", "2", Utils.split(unlocked, ",")[1]);
    }
}
