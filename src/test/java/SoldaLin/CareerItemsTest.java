/*
 * Drives the game through GameDriver to check the four shop items. It writes an MS_Career record
 * holding 1000 coins and a left-in-the-shop flag, continues the career into the shop, buys one of
 * each item, then enters map 1. On that board it uses the free mine, radar and cross from the item
 * bar and digs a mine to test the shield, reading counts and tile bits through reflection.
 * waitIdle gates every key sequence, and moveTo and useItem both call it before pressing anything.
 */
package SoldaLin;

import static SoldaLin.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Utils;

/** Continue career saved in the shop, buy one of each item, then use them on map 1. */
public class CareerItemsTest {
    static byte[] items() throws Exception {
        return (byte[]) field(canvas, "itemCounts");
    }

    static byte[][] board() throws Exception {
        return (byte[][]) field(canvas, "tileFlags");
    }

    /**
     * Waits up to 10 s for mode 4 with blockedFlag2 at 0, and fails nothing if that never happens.
     */
    static void waitIdle() throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return num("mode") == 4 && num("blockedFlag2") == 0;
            }
        }, 10000);
    }

    static void moveTo(int x, int y) throws Exception {
        waitIdle();
        int[] c = (int[]) field(canvas, "cursorPos");
        // c is the canvas's cursorPos array, so it changes as keys are pressed. Board cells sit at
        // cursor minus 11. The loop moves horizontally first: from cursor (11,11) to (2,1) it
        // presses RIGHT twice, then DOWN once. It stops after 40 presses without asserting.
        for (int i = 0; i < 40 && (c[0] - 11 != x || c[1] - 11 != y); i++) {
            press(c[0] - 11 < x ? RIGHT : c[0] - 11 > x ? LEFT : c[1] - 11 < y ? DOWN : UP);
        }
    }

    /** '*' opens the item bar, RIGHT steps over the items (the shield is passive), FIRE uses one. */
    static void useItem(int rights) throws Exception {
        waitIdle();
        press('*');
        assertTrue(num("hoverState") != 0);
        for (int i = 0; i < rights; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    @Test
    public void itemsBoughtInTheContinuedShopDoWhatTheirTextsSay() throws Exception {
        start("MinesweeperMobile.jad");
        toMainMenu();
        // A 44-byte record with no board bytes; offsets 0 and 4 give width and height 10.
        byte[] d = new byte[44];
        d[0] = 10;
        d[4] = 10;
        // Coins are little-endian at 15: 1000 is 0x03E8, so d[15] gets the low byte 0xE8 and d[16]
        // gets 3.
        d[15] = (byte) 1000;
        d[16] = (byte) (1000 >> 8);
        d[43] = 1; // left in the shop
        Utils.openStore("MS_Career");
        Utils.saveRecord(d);
        Utils.closeStore();
        press(FIRE);
        press(FIRE);
        press(FIRE); // Continue
        assertTrue("shop comes back", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return num("gameState") == 3;
            }
        }, 8000));
        assertEquals(1000, num("coinCount"));
        Thread.sleep(500);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return num("fadeState") == 0;
            }
        }, 3000);
        // FIRE buys the highlighted item and RIGHT moves to the next; four rounds buy one of each.
        for (int i = 0; i < 4; i++) {
            press(FIRE);
            press(RIGHT);
        }
        // The four prices are 60, 80, 140 and 180, a total of 400, leaving 600 coins.
        assertEquals(1000 - 60 - 80 - 140 - 180, num("coinCount"));
        press(SOFT_RIGHT);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return num("gameState") == 2 && field(canvas, "animThread") != null
                        && ((AnimationThread) field(canvas, "animThread")).finished;
            }
        }, 8000);
        // The intro must run for a while before FIRE moves on to the countdown.
        Thread.sleep(3200);
        press(FIRE);
        assertTrue("play", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return num("gameState") == 0 && num("countdownSeconds") == -1 && num("fadeState") == 0;
            }
        }, 10000));
        press(DOWN);
        moveTo(0, 0);
        press(FIRE);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return (board()[0][0] & 0x80) != 0;
            }
        }, 8000);
        // free mine: a helper flags a hidden mine
        useItem(0);
        assertTrue("free mine flagged", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return ((int[]) field(canvas, "flagCounts"))[0] == 1;
            }
        }, 10000));
        // The free mine is slot 0 of itemCounts.
        assertEquals(0, items()[0]);
        // radar
        useItem(2);
        // With the shield absent from the bar, two RIGHT presses reach the radar; barStep then
        // holds its itemCounts index, 3.
        assertEquals(3, num("barStep"));
        assertTrue("radar", ((Boolean) field(canvas, "revealMode")).booleanValue());
        assertEquals(0, items()[3]);
        // cross: the plus around a covered cell opens, its mines are flagged
        byte[][] t = board();
        // Searches x and y from 1 to 8 for a cell that is neither opened (0x80) nor flagged
        // (0x20), so all four of its plus neighbours lie on the 10x10 board.
        int cx = -1, cy = -1;
        for (int x = 1; x < 9 && cx < 0; x++) {
            for (int y = 1; y < 9 && cx < 0; y++) {
                if ((t[x][y] & 0xa0) == 0) {
                    cx = x;
                    cy = y;
                }
            }
        }
        useItem(1);
        assertEquals(2, num("barStep"));
        moveTo(cx, cy);
        press(FIRE);
        // Final copies let the anonymous Condition read the coordinates.
        final int fx = cx, fy = cy;
        assertTrue("cross", waitFor(new Condition() {
            public boolean holds() throws Exception {
                byte[][] b = board();
                return (b[fx][fy] & 0xa0) != 0 && (b[fx - 1][fy] & 0xa0) != 0 && (b[fx + 1][fy] & 0xa0) != 0
                        && (b[fx][fy - 1] & 0xa0) != 0 && (b[fx][fy + 1] & 0xa0) != 0;
            }
        }, 10000));
        assertEquals(0, items()[2]);
        // shield: a dug mine is flagged instead of exploding
        t = board();
        int[] m = findMine(t);
        int mx = m[0], my = m[1];
        moveTo(mx, my);
        press(FIRE);
        final int sx = mx, sy = my;
        assertTrue("shield", waitFor(new Condition() {
            public boolean holds() throws Exception {
                // The shield shows as the flag bit 0x20 on the dug mine rather than an explosion.
                return (board()[sx][sy] & 0x20) != 0;
            }
        }, 10000));
        assertEquals(0, items()[1]);
        // Mode 3 is the explosion state, as CareerTest checks.
        assertTrue("no explosion", num("mode") != 3);
    }
}
