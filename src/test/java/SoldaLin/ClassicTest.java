/*
 * Checks classic boards in two tests run in name order, using FreePlaySingleTest's menu helpers.
 * Test a finds the classic entry locked and inert on free-play screen 5, then writes MS_Unlocked
 * and sets rankFlag so the entry opens. It starts the first preset, a flat 9x9 board with 10
 * mines, checks cursor placement and an instant dig, then puts the cursor on a mine and waits for
 * the loss text. Test b returns from that loss to the main menu and opens the custom screen. There
 * it checks that the width slider stops at 2 and the mine slider at one below the board's area,
 * and that the board is built from those values.
 */
package SoldaLin;

import static SoldaLin.FreePlaySingleTest.toFreePlayMenu;
import static SoldaLin.FreePlaySingleTest.waitPlayable;
import static SoldaLin.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameMenu;
import unnamed.Utils;

/** Classic boards: locked until MS_Unlocked says so, the 9x9 preset, and a custom board from the sliders. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClassicTest {
    static int mode() throws Exception {
        return ((Byte) field(canvas, "mode")).intValue();
    }

    static boolean onBoard() throws Exception {
        return waitFor(new Condition() {
            public boolean holds() throws Exception {
                // Reads canvas fields directly; the board counts as present once tileFlags exists
                // in state 0.
                return JAgamecanvas.gameState == 0 && canvas.tileFlags != null;
            }
        }, 20000);
    }

    static int intField(String name) throws Exception {
        return ((Integer) field(canvas, name)).intValue();
    }

    @Test
    public void a_lockedThenTheFirstPresetStartsTheFlatBoard() throws Exception {
        start("MinesweeperMobile.jad");
        toMainMenu();
        toFreePlayMenu();
        assertEquals("locked label", 180, ((int[]) field(GameMenu.class, "menuIds"))[2]);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        Thread.sleep(500);
        assertEquals("locked item does nothing", 5, menuScreen());
        // A first career finish writes MS_Unlocked with classic = 1; the canvas reads it at start.
        Utils.openStore("MS_Unlocked");
        Utils.saveString("1,1,1,1,0,0");
        Utils.closeStore();
        // The running canvas read MS_Unlocked when it started, so rankFlag is set on it by
        // reflection as well.
        java.lang.reflect.Field rank = JAgamecanvas.class.getDeclaredField("rankFlag");
        rank.setAccessible(true);
        rank.setByte(canvas, (byte) 1);
        // SOFT_RIGHT leaves free play; DOWN and FIRE reopen it so the menu is rebuilt with the new
        // label.
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        assertTrue(waitFor(screenIs(5), 5000));
        assertEquals(146, ((int[]) field(GameMenu.class, "menuIds"))[2]);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue("presets", waitFor(screenIs(14), 5000));
        press(FIRE);
        assertTrue(onBoard());
        assertEquals(9, intField("boardWidth"));
        assertEquals(9, intField("boardHeight"));
        assertEquals(10, intField("mineCount"));
        assertEquals("flat board", 0, ((Byte) field(canvas, "autoAdvance")).intValue());
        waitPlayable();
        press(RIGHT);
        // One RIGHT moves the cursor from the board's first column to originX + 1.
        assertEquals("cursor moves one cell", canvas.originX + 1, canvas.cursorPos[0]);
        // The 9x9 board of 20-pixel cells is drawn centred on the 240-pixel screen.
        assertEquals("centred", (240 - 9 * 20) / 2 + 20, ((unnamed.Sprite) field(canvas, "cursorSprite")).posX);
        press(FIRE);
        // The dig registers within the key press, with no wait.
        assertTrue("dug at once", canvas.markedCount > 0);
        byte[][] t = canvas.tileFlags;
        // Writes the cursor onto a mine directly; the last mine in scan order is the one dug.
        for (int x = 0; x < t.length; x++) {
            for (int y = 0; y < t[0].length; y++) {
                if ((t[x][y] & 0x10) != 0) {
                    canvas.cursorPos[0] = x + canvas.originX;
                    canvas.cursorPos[1] = y + intField("originY");
                }
            }
        }
        press(FIRE);
        assertTrue("exploded", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return mode() == 3;
            }
        }, 5000));
        assertTrue("you lose", waitFor(new Condition() {
            public boolean holds() throws Exception {
                // Table text 80 is the loss message.
                return Utils.getTableKey(80).equals(field(canvas, "currentText"));
            }
        }, 10000));
    }

    @Test
    public void b_customSlidersKeepTheirLimitsAndStartThatBoard() throws Exception {
        // From the loss: right soft key back to the menu.
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return ((Byte) field(canvas, "actionPressed")).byteValue() == 1;
            }
        }, 10000);
        press(SOFT_RIGHT);
        assertTrue("main menu", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return JAgamecanvas.gameState == 1 && menuScreen() == 0;
            }
        }, 10000));
        toFreePlayMenu();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // Screen 10 appears only when a stored game exists.
        if (menuScreen() == 10) {
            // A stored game: confirm overwriting it.
            press(DOWN);
            press(FIRE);
        }
        assertTrue(waitFor(screenIs(14), 5000));
        // UP from the first preset wraps to the custom entry, whose sliders are screen 15.
        press(UP);
        press(FIRE);
        assertEquals(15, menuScreen());
        int[] sliders = (int[]) field(field(JAgamecanvas.class, "menu"), "sliderValues");
        assertEquals(10, sliders[0]);
        // Width starts at 10; nine LEFT presses would reach 1, but the slider holds at 2.
        for (int i = 0; i < 9; i++) {
            press(LEFT);
        }
        assertEquals("width floor", 2, sliders[0]);
        press(DOWN);
        press(DOWN);
        // Height stays 10, so the mine slider caps at 2 * 10 - 1 = 19 however many RIGHT presses
        // follow.
        for (int i = 0; i < 11; i++) {
            press(RIGHT);
        }
        assertEquals("mines below w*h", 19, sliders[2]);
        press(FIRE);
        assertTrue(onBoard());
        assertEquals(2, intField("boardWidth"));
        assertEquals(10, intField("boardHeight"));
        assertEquals(19, intField("mineCount"));
        assertEquals(0, ((Byte) field(canvas, "autoAdvance")).intValue());
    }
}
