package SoldaLin;

import static SoldaLin.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 10 job 2: hiding the MIDlet during play saves the game, pauses the clock and opens the pause menu. */
public class HideNotifyTest {
    @Test
    public void hidingDuringPlaySavesStopsTheClockAndOpensThePauseMenu() throws Exception {
        start("MinesweeperMobile.jad");
        toMainMenu();
        PauseMenuTest.startFreePlay();
        // The save made when the board was built is dropped, so the one found below is the hide's.
        unnamed.Utils.deleteStore("MS_FreePlay");
        canvas.hideNotify();
        assertTrue("saved", storeText("MS_FreePlay") != null);
        assertTrue("pause menu", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return JAgamecanvas.gameState == 1 && menuScreen() == 1;
            }
        }, 3000));
        int seconds = ((Integer) field(canvas, "elapsedSeconds")).intValue();
        Thread.sleep(2500);
        assertEquals("clock stopped", seconds, ((Integer) field(canvas, "elapsedSeconds")).intValue());
        // Shown again, the pause menu stays until the player resumes.
        canvas.showNotify();
        Thread.sleep(1000);
        assertEquals(1, JAgamecanvas.gameState);
        assertEquals(1, menuScreen());
    }
}
