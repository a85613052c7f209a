/*
 * Changes each entry on the options screen, checking its label and the global it sets, and checks
 * the settings record written to MS_Settings. It then resets those globals, loads the English
 * table and clears the menu, so the values seen after the new menu is built can only come from the
 * store.
 */
package SoldaLin;

import static SoldaLin.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameMenu;
import unnamed.SoundPlayer;
import unnamed.Utils;

public class OptionsTest {

    /**
     * The label id of an item on screen 2, the options screen.
     */
    static int label(int item) throws Exception {
        return ((int[][][]) field(GameMenu.class, "menuLayout"))[2][0][item];
    }

    /**
     * Presses DOWN until the selection reaches the item, relying on the list to wrap, then presses
     * FIRE.
     */
    static void option(int item) throws Exception {
        while (((Byte) field(GameMenu.class, "selectedIndex")).byteValue() != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void eachOptionShowsAtOnceIsStoredAndReadBackAtTheNextStart() throws Exception {
        start("MinesweeperMobile.jad");
        toMainMenu();
        press(DOWN);
        press(FIRE);
        assertEquals(2, menuScreen());
        assertEquals(35, label(0));
        // sound: music and effects -> music only -> effects only -> off -> music and effects
        int[] labels = {37, 38, 36, 35};
        String[] flags = {"truefalse", "falsetrue", "falsefalse", "truetrue"};
        for (int i = 0; i < 4; i++) {
            option(0);
            assertEquals(labels[i], label(0));
            assertEquals(flags[i], "" + SoundPlayer.midiEnabled + SoundPlayer.soundEnabled);
        }
        // Item 3 opens the language list on screen 7; three DOWNs then FIRE choose the fourth
        // language, which "Gioca" shows is Italian.
        option(3);
        assertEquals(7, menuScreen());
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(2, menuScreen());
        assertEquals(66, label(3));
        assertEquals("Gioca", Utils.getTableKey(44));
        // Item 4 opens screen 16, where FIRE sets inputMode to 1 and stores it at char 7.
        option(4);
        assertEquals(16, menuScreen());
        press(FIRE);
        assertEquals(1, JAgamecanvas.inputMode);
        assertEquals('1', storeText("MS_Settings").charAt(7));
        press(SOFT_RIGHT);
        assertEquals(153, label(4));
        // walk and vibration last: the screen re-reads MS_Settings when the language screen returns
        option(1);
        assertEquals(1, JAgamecanvas.defaultMode);
        assertEquals(40, label(1));
        option(2);
        assertEquals(0, JAgamecanvas.settingVolume);
        assertEquals(22, label(2));
        // The right soft key returns to the main menu with the full settings record written.
        press(SOFT_RIGHT);
        assertEquals(0, menuScreen());
        assertEquals("10311001", storeText("MS_Settings"));

        // Next start: the canvas builds a new GameMenu, which reads MS_Settings back
        JAgamecanvas.defaultMode = 0;
        JAgamecanvas.settingVolume = 1;
        JAgamecanvas.inputMode = 0;
        Utils.loadTable("/eng.lng");
        java.lang.reflect.Field f = JAgamecanvas.class.getDeclaredField("menu");
        f.setAccessible(true);
        f.set(null, null);
        // The new menu opens the language list with the stored choice, index 3, already selected.
        assertTrue(waitFor(new Condition() {
            public boolean holds() throws Exception {
                return field(JAgamecanvas.class, "menu") != null && menuScreen() == 7;
            }
        }, 5000));
        Thread.sleep(300);
        assertEquals(3, ((Byte) field(GameMenu.class, "selectedIndex")).byteValue());
        assertEquals("Gioca", Utils.getTableKey(44));
        assertEquals(1, JAgamecanvas.defaultMode);
        assertEquals(0, JAgamecanvas.settingVolume);
        assertEquals(1, JAgamecanvas.inputMode);
    }
}
