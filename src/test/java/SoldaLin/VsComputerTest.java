/*
 * Plays free play against the computer, then checks that quitting and choosing Continue restores
 * the same game. The first test copies the board, the solver's marks and the flag counts into
 * static fields, and the second test compares the restored game against them. NAME_ASCENDING
 * ordering runs the two tests in sequence, and the second test uses the game the first one left
 * running. If that game is not in mode 4, an assumption skips the second test.
 */
package SoldaLin;

import static SoldaLin.FreePlaySingleTest.confirmSetup;
import static SoldaLin.FreePlaySingleTest.toFreePlayMenu;
import static SoldaLin.FreePlaySingleTest.waitPlayable;
import static SoldaLin.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.BoardSolver;
import unnamed.GameMenu;
import unnamed.Utils;

/** Free play against the computer, then the same game left and continued from the free-play menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VsComputerTest {
    /**
     * These copies are filled only at the end of the first test and are read by the second.
     */
    static byte[][] boardBefore;
    static byte[] solverBefore;
    static int[] flagsBefore;

    static int player() throws Exception {
        return ((Byte) field(canvas, "playerIndex")).intValue();
    }

    static boolean waitTurn(final int p) throws Exception {
        return waitFor(new Condition() {
            public boolean holds() throws Exception {
                return player() == p && ((Byte) field(canvas, "mode")).byteValue() == 4;
            }
        }, 30000);
    }

    @Test
    public void a_computerPlaysTheSolversCellAfterYourMove() throws Exception {
        start("MinesweeperMobile.jad");
        toMainMenu();
        toFreePlayMenu();
        press(DOWN);
        press(FIRE);
        confirmSetup(3);
        final JAgamecanvas c = canvas;
        assertEquals(3, c.commandCode);
        assertTrue("computer has another character", ((Byte) field(c, "difficulty")).byteValue()
                != ((Byte) field(c, "layerIndex1")).byteValue());
        waitPlayable();
        assertTrue("your turn", waitTurn(0));
        // You flag a covered cell; the turn passes and the computer solves on the real board.
        // The computer may have started and opened whole rows: the first covered cell row by row.
        int fx = 0, fy = 0;
        // Walks the cells with x changing fastest and carries into y when x wraps. On a 10-wide
        // board, fx going from 9 to 10 adds 10/10 = 1 to fy and then wraps fx back to 0. The loop
        // stops at the first cell with none of the bits 0xE0 set.
        while ((c.tileFlags[fx][fy] & 0xE0) != 0) {
            fy += ++fx / c.tileFlags.length;
            fx %= c.tileFlags.length;
        }
        final int x = fx, y = fy;
        c.cursorPos[0] = x + c.originX;
        c.cursorPos[1] = y + ((Integer) field(c, "originY")).intValue();
        press(SOFT_LEFT);
        assertTrue("flag placed", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return (c.tileFlags[x][y] & 0x20) != 0;
            }
        }, 15000));
        assertTrue("computer's turn", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return player() == 1;
            }
        }, 15000));
        // As soon as the turn passes, the status text must be table key 95.
        assertEquals(Utils.getTableKey(95), field(c, "currentText"));
        final BoardSolver solver = (BoardSolver) field(c, "board");
        assertTrue("back to you, or the computer hit a mine", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return (player() == 0 && ((Byte) field(c, "mode")).byteValue() == 4)
                        || ((Byte) field(c, "mode")).byteValue() == 3;
            }
        }, 30000));
        // The solver's cursorRow and cursorCol index tileFlags as [x][y]. The cell counts as
        // played when bit 0x40 or 0x80 is set, or when mode 3 shows the computer hit a mine.
        byte cell = c.tileFlags[solver.cursorRow][solver.cursorCol];
        assertTrue("the solver's cell was played: " + cell, (cell & 0xC0) != 0 || ((Byte) field(c, "mode")).byteValue() == 3);
        // toBytes gives one byte per cell at index x * height + y, and the flag placed earlier
        // must be nonzero there.
        assertTrue("your flag is in the solver's marks", solver.toBytes()[x * c.tileFlags[0].length + y] != 0);
        boardBefore = new byte[c.tileFlags.length][];
        for (int i = 0; i < boardBefore.length; i++) {
            boardBefore[i] = (byte[]) c.tileFlags[i].clone();
        }
        solverBefore = solver.toBytes();
        flagsBefore = (int[]) ((int[]) field(c, "flagCounts")).clone();
    }

    @Test
    public void b_continueBringsBackTheBoardAndTheComputersState() throws Exception {
        // Skips rather than fails when the first test did not end in mode 4, where a player can
        // act.
        org.junit.Assume.assumeTrue(((Byte) field(canvas, "mode")).byteValue() == 4);
        final JAgamecanvas c = canvas;
        // Pause, quit to the menu (saved), then Free play > Continue.
        press(SOFT_RIGHT);
        assertTrue(waitFor(screenIs(1), 5000));
        Thread.sleep(500);
        press(UP);
        press(FIRE);
        assertTrue("quit?", waitFor(screenIs(6), 5000));
        Thread.sleep(500);
        press(DOWN);
        press(FIRE);
        assertTrue("main menu", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return menuScreen() == 0 && JAgamecanvas.gameState == 1;
            }
        }, 10000));
        Utils.openStore("MS_FreePlay");
        byte[] saved = Utils.loadRecord();
        Utils.closeStore();
        assertNotNull(saved);
        // The saved record must be exactly 27 + 2 * 10 * 10 = 227 bytes long.
        assertEquals("board and solver state", 27 + 2 * 10 * 10, saved.length);
        toFreePlayMenu();
        // After a save, the free-play menu must open with item 3 selected, so Fire alone chooses
        // Continue.
        assertEquals("continue preselected", 3, ((Number) field(GameMenu.class, "selectedIndex")).intValue());
        press(FIRE);
        assertTrue("restored", waitFor(new Condition() {
            public boolean holds() throws Exception {
                // A restored game shows gameState 0, commandCode 3 and a solver present on the
                // canvas.
                return JAgamecanvas.gameState == 0 && c.commandCode == 3 && field(c, "board") != null;
            }
        }, 20000));
        Thread.sleep(1000);
        assertEquals(Utils.getTableKey(84), field(c, "currentText"));
        // Every column must match the copy byte for byte, and so must the solver's marks and the
        // flag counts checked next.
        for (int x = 0; x < boardBefore.length; x++) {
            assertTrue("column " + x, Arrays.equals(boardBefore[x], c.tileFlags[x]));
        }
        assertTrue("solver marks", Arrays.equals(solverBefore, ((BoardSolver) field(c, "board")).toBytes()));
        assertTrue("flag counts", Arrays.equals(flagsBefore, (int[]) field(c, "flagCounts")));
        assertEquals("your turn again", 0, player());
    }
}
