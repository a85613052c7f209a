package SoldaLin;

import static SoldaLin.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Hiding the MIDlet during play (the host's pauseApp) saves the game, pauses the clock and
 * opens the pause menu; shown again (startApp), the game loop paints and the right soft key resumes play.
 */
public class HideNotifyTest {
    @Test
    public void hidingDuringPlaySavesStopsTheClockAndOpensThePauseMenu() throws Exception {
        start("MinesweeperMobile.jad");
        toMainMenu();
        PauseMenuTest.startFreePlay();
        // The save made when the board was built is dropped, so the one found below is the hide's.
        unnamed.Utils.deleteStore("MS_FreePlay");
        JAgamecanvas.mainMidlet.pauseApp();
        assertTrue("saved", storeText("MS_FreePlay") != null);
        assertTrue("pause menu", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return JAgamecanvas.gameState == 1 && menuScreen() == 1;
            }
        }, 3000));
        final int seconds = num("elapsedSeconds");
        Thread.sleep(2500);
        assertEquals("clock stopped", seconds, num("elapsedSeconds"));
        // Shown again, the pause menu stays until the player resumes.
        JAgamecanvas.mainMidlet.startApp();
        final int painted = num("repaintCount");
        Thread.sleep(1000);
        assertEquals(1, JAgamecanvas.gameState);
        assertEquals(1, menuScreen());
        assertTrue("the game loop paints", num("repaintCount") > painted);
        press(SOFT_RIGHT);
        assertTrue("resumed", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return JAgamecanvas.gameState == 0 && num("elapsedSeconds") > seconds;
            }
        }, 4000));
    }
}
