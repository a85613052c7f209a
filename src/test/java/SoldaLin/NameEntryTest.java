package SoldaLin;

import static SoldaLin.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameMenu;
import unnamed.Utils;

/** Name entry after a high score, written to Javart_HS in its place. */
public class NameEntryTest {
    @Test
    public void initialsEnteredLetterByLetterAreSavedInTheirRow() throws Exception {
        start("MinesweeperMobile.jad");
        toMainMenu();
        // As finishTurn does after a free play win on map 0, easy, in 5 seconds: best of table 0.
        ((GameMenu) field(canvas, "menu")).recordScore("int.png", null, 0, 0, 5);
        assertTrue("name entry", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return GameMenu.nameEntry == 1;
            }
        }, 3000));
        final int table = ((Integer) field(GameMenu.class, "levelIndex")).intValue();
        final int row = ((Integer) field(GameMenu.class, "insertRow")).intValue();
        Thread.sleep(500);
        press(UP);       // A -> B
        Thread.sleep(400);
        press(UP);       // B -> C
        press(FIRE);     // first letter done
        Thread.sleep(400);
        press(DOWN);     // A -> Z
        press(FIRE);
        press(LEFT);     // back to the second letter, then forward again
        press(RIGHT);
        press(FIRE);
        assertTrue("saved", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return GameMenu.nameEntry == 0;
            }
        }, 3000));
        Utils.openStore("Javart_HS");
        String[] hs = Utils.split(Utils.loadString(), ",");
        Utils.closeStore();
        assertEquals("CZA", hs[(table * 10 + row) * 2]);
        assertEquals("5", hs[(table * 10 + row) * 2 + 1]);
    }
}
