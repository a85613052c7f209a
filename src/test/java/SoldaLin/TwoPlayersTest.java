/*
 * Plays a two-player game on one device and checks three things: turns alternate, each flag keeps
 * the player who placed it, and a mine hit ends the game with the other player named. The helpers
 * move the cursor by writing the canvas's cursor position directly. They wait for a player's turn
 * by polling playerIndex together with mode 4.
 */
package SoldaLin;

import static SoldaLin.FreePlaySingleTest.confirmSetup;
import static SoldaLin.FreePlaySingleTest.waitPlayable;
import static SoldaLin.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Utils;

/** Two players on one phone: two character picks, alternate turns, own flags, the winner named. */
public class TwoPlayersTest {
    /**
     * Board coordinates are offsets from the canvas origin, so the origin is added to each axis.
     * originY is read by reflection, while originX is read directly.
     */
    static void cursorTo(int x, int y) throws Exception {
        canvas.cursorPos[0] = x + canvas.originX;
        canvas.cursorPos[1] = y + ((Integer) field(canvas, "originY")).intValue();
    }

    static boolean turnOf(final int p) throws Exception {
        return waitFor(new Condition() {
            public boolean holds() throws Exception {
                return ((Byte) field(canvas, "playerIndex")).intValue() == p && ((Byte) field(canvas, "mode")).byteValue() == 4;
            }
        }, 15000);
    }

    @Test
    public void turnsAlternateFlagsStayTheirOwnersAndAMineHitNamesTheOtherPlayer() throws Exception {
        start("MinesweeperMobile.jad");
        toMainMenu();
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // Character of player 1, character of player 2, map, difficulty.
        confirmSetup(4);
        final JAgamecanvas c = canvas;
        assertEquals(2, c.commandCode);
        // The two characters count as different when difficulty and layerIndex1 hold different
        // values.
        assertTrue("two characters", ((Byte) field(c, "difficulty")).byteValue() != ((Byte) field(c, "layerIndex1")).byteValue());
        waitPlayable();
        cursorTo(0, 0);
        press(SOFT_LEFT);
        assertTrue("player 2's turn", turnOf(1));
        // Player 1's flag sets bit 0x20 and player 2's flag sets bit 0x40, so masking with 0x60
        // shows who owns the flag.
        assertEquals(0x20, c.tileFlags[0][0] & 0x60);
        // Player 2 cannot lift player 1's flag, and keeps the turn.
        press(SOFT_LEFT);
        Thread.sleep(1500);
        assertEquals(0x20, c.tileFlags[0][0] & 0x60);
        assertEquals(1, ((Byte) field(c, "playerIndex")).intValue());
        cursorTo(1, 0);
        press(SOFT_LEFT);
        assertTrue("player 1's turn", turnOf(0));
        assertEquals(0x40, c.tileFlags[1][0] & 0x60);
        // Player 1 hits a mine (the first dig is always safe, so a safe dig comes first).
        byte[][] t = c.tileFlags;
        int sx = -1, sy = -1, mx = -1, my = -1;
        for (int x = 0; x < t.length; x++) {
            for (int y = 0; y < t[0].length; y++) {
                // The scan keeps the last mine that has no flag bits set. It also keeps the last
                // cell with none of the bits 0xF0 where x + y > 2, which rules out the flagged
                // cells (0,0) and (1,0).
                if ((t[x][y] & 0x70) == 0x10) {
                    mx = x;
                    my = y;
                } else if ((t[x][y] & 0xF0) == 0 && x + y > 2) {
                    sx = x;
                    sy = y;
                }
            }
        }
        cursorTo(sx, sy);
        press(FIRE);
        assertTrue(turnOf(1));
        // The turn has passed to the player who will dig the mine next. That player loses, so the
        // expected result text is key 78 when player 1 loses and key 77 otherwise.
        final int loser = ((Byte) field(c, "playerIndex")).intValue();
        cursorTo(mx, my);
        press(FIRE);
        final String winner = Utils.getTableKey(loser == 0 ? 78 : 77);
        assertTrue("result names the other player", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return winner.equals(field(c, "currentText"));
            }
        }, 20000));
    }
}
