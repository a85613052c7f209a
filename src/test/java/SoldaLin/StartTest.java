/*
 * Starts the game from its descriptor and presses keys from the language list to the main menu,
 * polling GameMenu's private fields instead of waiting fixed times.
 */
package SoldaLin;

import static SoldaLin.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameMenu;
import unnamed.Utils;

public class StartTest {
    @Test
    public void languageListThenPromptsAndSplashLeadToTheMainMenu() throws Exception {
        start("MinesweeperMobile.jad");
        assertTrue("language list", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return menuScreen() == 7 && ((Byte) field(GameMenu.class, "languageSelecting")).byteValue() == 1;
            }
        }, 10000));
        Thread.sleep(500);
        press(DOWN);
        press(FIRE);
        // Once Down and Fire have chosen a language, text key 57 in the shared table must begin
        // with Langue.
        assertEquals("Langue", Utils.getTableKey(57).substring(0, 6));
        Thread.sleep(1000);
        press(SOFT_LEFT);
        Thread.sleep(1000);
        press(SOFT_LEFT);
        // The main menu only counts once splashStartTime is back at -1 and languageSelecting is 0.
        assertTrue("main menu", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return menuScreen() == 0 && ((Long) field(GameMenu.class, "splashStartTime")).longValue() == -1L
                        && ((Byte) field(GameMenu.class, "languageSelecting")).byteValue() == 0;
            }
        }, 15000));
    }
}
