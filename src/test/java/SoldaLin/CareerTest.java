/*
 * Plays a new career in three tests that share one session and run in name order. Test a goes from
 * the main menu through difficulty, character, shop purchases and undo, the intro and the
 * countdown to a 10-mine board. Test b digs the start cell and checks every opened number and
 * digit tile against the mines. It then cycles one mine through flag, question mark and clear,
 * flags the rest next to a numbered cell, and chords there with '#'. Test c digs a mine, waits for
 * the explosion and the retry choice, checks the save is marked for the shop, and retries back
 * into a shop restored to 60 coins.
 */
package SoldaLin;

import static SoldaLin.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Utils;

/** A new career from the main menu: difficulty, character, shop, intro, countdown, board play, a mine and the retry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    /**
     * Returns 0 while no board exists, so conditions can poll before the board is built.
     */
    static byte cell(int x, int y) throws Exception {
        byte[][] t = (byte[][]) field(canvas, "tileFlags");
        return t == null ? 0 : t[x][y];
    }

    /** Moves the cursor with the arrow keys to board cell (x, y); the hero stands still in mode 4. */
    static void moveTo(int x, int y) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return num("mode") == 4;
            }
        }, 8000);
        int[] c = (int[]) field(canvas, "cursorPos");
        for (int i = 0; i < 40 && (c[0] - 11 != x || c[1] - 11 != y); i++) {
            press(c[0] - 11 < x ? RIGHT : c[0] - 11 > x ? LEFT : c[1] - 11 < y ? DOWN : UP);
        }
        // Unlike the helper in CareerItemsTest, this one fails if 40 presses don't reach the cell.
        assertEquals(x + 11, c[0]);
        assertEquals(y + 11, c[1]);
    }

    @Test
    public void a_newCareerGoesThroughCharacterShopIntroAndCountdownToPlay() throws Exception {
        start("MinesweeperMobile.jad");
        toMainMenu();
        press(FIRE); // Play
        press(FIRE); // Career
        press(FIRE); // New career
        Thread.sleep(500);
        // Menu screen 12 is the difficulty choice.
        assertEquals(12, menuScreen());
        press(FIRE); // Easy
        Thread.sleep(800);
        press(SOFT_RIGHT); // no tutorial
        assertTrue("character choice", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return num("gameState") == 2 && num("menuState") == 19 && num("actionFlag") == 1 && num("fadeState") == 0;
            }
        }, 5000));
        Thread.sleep(300);
        press(FIRE); // Sledge
        assertTrue("shop", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return num("gameState") == 3;
            }
        }, 5000));
        Thread.sleep(500);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return num("fadeState") == 0;
            }
        }, 3000);
        // Easy starts with 60 coins, exactly the price of a free mine.
        assertEquals(60, num("coinCount"));
        press(FIRE); // buy a free mine
        byte[] items = (byte[]) field(canvas, "itemCounts");
        assertEquals(0, num("coinCount"));
        assertEquals(1, items[0]);
        press(RIGHT);
        press(FIRE); // a shield costs 80: not enough coins
        assertEquals(0, items[1]);
        // SOFT_LEFT undoes the last purchase, refunding its 60 coins and removing the item.
        press(SOFT_LEFT); // undo the free mine
        assertEquals(60, num("coinCount"));
        assertEquals(0, items[0]);
        press(LEFT);
        // Buys the free mine again so play starts with one, as checked at the end of the test.
        press(FIRE);
        press(SOFT_RIGHT); // continue
        assertTrue("level intro", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return num("gameState") == 2 && num("levelMode") == 1 && field(canvas, "animThread") != null
                        && ((AnimationThread) field(canvas, "animThread")).finished;
            }
        }, 8000));
        assertEquals(0, num("bonusKind"));
        Thread.sleep(3200);
        press(FIRE);
        assertTrue("countdown", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return num("gameState") == 0 && num("countdownSeconds") > 0;
            }
        }, 5000));
        assertTrue("play", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return num("countdownSeconds") == -1 && num("fadeState") == 0;
            }
        }, 8000));
        assertEquals(10, num("mineCount"));
        assertEquals(1, ((byte[]) field(canvas, "itemCounts"))[0]);
    }

    @Test
    public void b_digFlagAndChordOnTheBoard() throws Exception {
        press(DOWN);
        moveTo(0, 0);
        press(FIRE); // dig at the start cell (0,0)
        assertTrue("opened", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return (cell(0, 0) & 0x80) != 0;
            }
        }, 8000));
        // Bit 0x10 marks a mine, bit 0x80 an opened cell, and the low nibble the neighbour count.
        assertEquals("the first cell is never a mine", 0, cell(0, 0) & 0x10);
        // The reveal list opens the area a step a frame; the digits are read once it is done.
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return ((java.util.Vector) field(canvas, "itemList")).isEmpty() && num("mode") == 4;
            }
        }, 8000);
        byte[][] t = (byte[][]) field(canvas, "tileFlags");
        // Layer 1 holds digit tiles, indexed like the cursor with +11. Digit n is tile
        // tileOffsets[currentTile] - 1 + n.
        byte[][] digits = ((byte[][][]) field(canvas, "tileLayers"))[1];
        int digit0 = ((int[]) field(canvas, "tileOffsets"))[num("currentTile")] - 1;
        int mines = 0;
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                int n = 0;
                boolean coveredNeighbour = false;
                // The 3x3 window includes the cell itself, which adds nothing for an opened cell
                // since an opened cell here holds no mine.
                for (int i = x - 1; i <= x + 1; i++) {
                    for (int j = y - 1; j <= y + 1; j++) {
                        if (i >= 0 && i < 10 && j >= 0 && j < 10) {
                            n += (t[i][j] & 0x10) != 0 ? 1 : 0;
                            coveredNeighbour |= (t[i][j] & 0x80) == 0;
                        }
                    }
                }
                mines += (t[x][y] & 0x10) != 0 ? 1 : 0;
                if ((t[x][y] & 0x80) != 0) {
                    assertEquals("number at " + x + "," + y, n, t[x][y] & 15);
                    if (n > 0) {
                        assertEquals("digit tile at " + x + "," + y, digit0 + n, digits[x + 11][y + 11]);
                    }
                    // A zero cell must have no covered neighbour, which shows the flood fill
                    // reached its whole border.
                    assertTrue("empty area opened around " + x + "," + y, n != 0 || !coveredNeighbour);
                }
            }
        }
        assertEquals(10, mines);
        // An opened number cell with a covered mine next to it: flag, '?', clear, then flag all and chord.
        int nx = -1, ny = -1;
        for (int x = 0; x < 10 && nx < 0; x++) {
            for (int y = 0; y < 10 && nx < 0; y++) {
                if ((t[x][y] & 0x80) != 0 && (t[x][y] & 15) > 0) {
                    nx = x;
                    ny = y;
                }
            }
        }
        int flagged = 0;
        for (int i = nx - 1; i <= nx + 1; i++) {
            for (int j = ny - 1; j <= ny + 1; j++) {
                if (i >= 0 && i < 10 && j >= 0 && j < 10 && (t[i][j] & 0x10) != 0) {
                    moveTo(i, j);
                    // Only the first mine gets the full SOFT_LEFT cycle: flag (0x20), question
                    // mark (0x40 without 0x20), cleared, and flagged again below. moveTo runs
                    // before each press because it waits for mode 4.
                    if (flagged == 0) {
                        final int fi = i, fj = j;
                        press(SOFT_LEFT);
                        assertTrue("flag", waitFor(new Condition() {
                            public boolean holds() throws Exception {
                                return (cell(fi, fj) & 0x20) != 0;
                            }
                        }, 8000));
                        assertEquals(1, ((int[]) field(canvas, "flagCounts"))[0]);
                        moveTo(i, j);
                        press(SOFT_LEFT);
                        assertTrue("question mark", waitFor(new Condition() {
                            public boolean holds() throws Exception {
                                return (cell(fi, fj) & 0x60) == 0x40;
                            }
                        }, 8000));
                        moveTo(i, j);
                        press(SOFT_LEFT);
                        assertTrue("cleared", waitFor(new Condition() {
                            public boolean holds() throws Exception {
                                return (cell(fi, fj) & 0x60) == 0;
                            }
                        }, 8000));
                        moveTo(i, j);
                    }
                    final int fi = i, fj = j;
                    press(SOFT_LEFT);
                    waitFor(new Condition() {
                        public boolean holds() throws Exception {
                            return (cell(fi, fj) & 0x20) != 0;
                        }
                    }, 8000);
                    flagged++;
                }
            }
        }
        moveTo(nx, ny);
        // '#' chords on the numbered cell; with all its neighbouring mines flagged, every
        // neighbour must be opened or flagged (mask 0xa0), checked right after the key with no
        // wait.
        press('#');
        for (int i = nx - 1; i <= nx + 1; i++) {
            for (int j = ny - 1; j <= ny + 1; j++) {
                if (i >= 0 && i < 10 && j >= 0 && j < 10) {
                    assertTrue("chord at " + i + "," + j, (cell(i, j) & 0xa0) != 0);
                }
            }
        }
        // flagCounts[0] counts the flags placed, one per neighbouring mine.
        assertEquals(flagged, ((int[]) field(canvas, "flagCounts"))[0]);
    }

    @Test
    public void c_aMineExplodesThenRetryGoesBackToTheShopWithTheCoinsFromBefore() throws Exception {
        byte[][] t = (byte[][]) field(canvas, "tileFlags");
        int[] m = findMine(t);
        int mx = m[0], my = m[1];
        moveTo(mx, my);
        press(FIRE);
        assertTrue("explosion", waitFor(new Condition() {
            public boolean holds() throws Exception {
                // Mode 3 with paused3 set is the explosion being shown.
                return num("mode") == 3 && ((Boolean) field(canvas, "paused3")).booleanValue();
            }
        }, 8000));
        assertTrue("retry or menu", waitFor(new Condition() {
            public boolean holds() throws Exception {
                // actionPressed 1 is when the retry and menu choice accepts keys.
                return num("actionPressed") == 1;
            }
        }, 10000));
        Utils.openStore("MS_Career");
        byte[] saved = Utils.loadRecord();
        Utils.closeStore();
        assertEquals("saved for the shop", 1, saved[43]);
        press(SOFT_LEFT); // retry
        assertTrue("shop", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return num("gameState") == 3;
            }
        }, 8000));
        // The retry restores the shop as it was before buying: 60 coins and no free mine.
        assertEquals(60, num("coinCount"));
        assertEquals(0, ((byte[]) field(canvas, "itemCounts"))[0]);
    }
}
