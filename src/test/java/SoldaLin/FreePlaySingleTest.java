/*
 * Drives one free-play game in the emulator from the main menu through the setup lists to a
 * playable board. After a real first dig, the test rewrites the board so that one more dig wins.
 * It then checks that name entry opens and that the new initials head the stored high-score
 * record. Each helper polls canvas or menu fields by reflection with a time limit, and each must
 * run only after the screen before it has been reached.
 */
package SoldaLin;

import static SoldaLin.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameMenu;
import unnamed.Utils;

/** Single free play from the start: setup screens, a dig that wins the round, name entry. */
public class FreePlaySingleTest {
    /**
     * Polls for up to 15 s until the named field, read as any Number, equals v, and returns
     * whether it did.
     */
    static boolean byteIs(final Object o, final String name, final int v) throws Exception {
        return waitFor(new Condition() {
            public boolean holds() throws Exception {
                return ((Number) field(o, name)).intValue() == v;
            }
        }, 15000);
    }

    /** From the main menu to the free-play screen (5). */
    static void toFreePlayMenu() throws Exception {
        press(FIRE);
        // The result is not checked here; the assertion on screen 5 below catches a menu that
        // never arrived.
        waitFor(screenIs(3), 5000);
        press(DOWN);
        press(FIRE);
        assertTrue("free play menu", waitFor(screenIs(5), 5000));
    }

    /** Confirms the first entry of each setup list (character, map, difficulty) once it is shown. */
    static void confirmSetup(int picks) throws Exception {
        for (int i = 0; i < picks; i++) {
            // An actionFlag of 1 marks the list as ready for a key; the short sleep lets it settle
            // before FIRE confirms the first entry.
            assertTrue("setup list ready", byteIs(canvas, "actionFlag", 1));
            Thread.sleep(300);
            press(FIRE);
        }
        assertTrue("board shown", waitFor(new Condition() {
            public boolean holds() throws Exception {
                // A gameState of 0 together with a built tileFlags array means the board exists.
                return JAgamecanvas.gameState == 0 && canvas.tileFlags != null;
            }
        }, 20000));
    }

    /** Waits out the countdown and the fade, until the board takes keys. */
    static void waitPlayable() throws Exception {
        assertTrue("board takes keys", waitFor(new Condition() {
            public boolean holds() throws Exception {
                // A countdown of -1, no fade and a startedFlag of 1 together mean the board
                // accepts input.
                return ((Integer) field(canvas, "countdownSeconds")).intValue() == -1 && !canvas.isFading()
                        && ((Byte) field(canvas, "startedFlag")).byteValue() == 1;
            }
        }, 20000));
        Thread.sleep(300);
    }

    @Test
    public void winningDigOpensNameEntryAndStoresTheTimeInTheMapTable() throws Exception {
        start("MinesweeperMobile.jad");
        toMainMenu();
        toFreePlayMenu();
        // Opens the first entry of the free-play screen.
        press(FIRE);
        // The free-play tutorial offer comes first; the right soft key declines it.
        press(SOFT_RIGHT);
        confirmSetup(3);
        final JAgamecanvas c = canvas;
        // The first entry of every setup list gives this command code and a 10-mine board.
        assertEquals(1, c.commandCode);
        assertEquals(10, ((Integer) field(c, "mineCount")).intValue());
        waitPlayable();
        press(FIRE);
        // A dig must open at least one cell and leave mode 4; the message carries the live state
        // in case of failure.
        assertTrue("first dig opens " + c.markedCount + " mode " + field(c, "mode") + " gs " + JAgamecanvas.gameState, waitFor(new Condition() {
            public boolean holds() throws Exception {
                return c.markedCount > 0 && ((Byte) field(c, "mode")).byteValue() == 4;
            }
        }, 15000));
        assertEquals("still playing after the dig", 0, JAgamecanvas.gameState);
        // All but one safe cell opened and every mine flagged; the player digs the last one.
        byte[][] t = c.tileFlags;
        // flagCounts[0] is raised in step with each flag set below, so the count matches the
        // board.
        int[] flags = (int[]) field(c, "flagCounts");
        // lx and ly keep the last closed safe cell seen. Each time another one is found, the
        // previous one is opened, so exactly one stays closed. With closed safe cells A, B and C
        // in scan order, A opens at B, B opens at C, and C is left for the dig.
        int lx = -1, ly = -1;
        for (int x = 0; x < t.length; x++) {
            for (int y = 0; y < t[0].length; y++) {
                if ((t[x][y] & 0x10) != 0) {
                    t[x][y] |= 0x20;
                    flags[0]++;
                } else if ((t[x][y] & 0x80) == 0) {
                    if (lx >= 0) {
                        t[lx][ly] |= 0x80;
                        c.markedCount++;
                    }
                    lx = x;
                    ly = y;
                }
            }
        }
        // The cursor is in board-origin coordinates; originY is private, so it is read by
        // reflection.
        c.cursorPos[0] = lx + c.originX;
        c.cursorPos[1] = ly + ((Integer) field(c, "originY")).intValue();
        press(FIRE);
        assertTrue("name entry after the win", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return ((Number) field(GameMenu.class, "nameEntry")).intValue() == 1;
            }
        }, 20000));
        // The message states that the table index is map*3+difficulty, and the first map and first
        // difficulty give 0.
        assertEquals("table map*3+difficulty", 0, ((Number) field(GameMenu.class, "levelIndex")).intValue());
        // UP turns the first letter from A to B, and three FIREs confirm the three letters, which
        // gives the initials "BAA".
        press(UP);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        Utils.openStore("Javart_HS");
        String scores = Utils.loadString();
        Utils.closeStore();
        assertTrue(scores, scores.startsWith("BAA,"));
    }
}
