package SoldaLin;

import static SoldaLin.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameMenu;

/** The pause menu in a free play game. */
public class PauseMenuTest {
    static byte b(Object o, String name) throws Exception {
        return ((Byte) field(o, name)).byteValue();
    }

    static int seconds() throws Exception {
        return ((Integer) field(canvas, "elapsedSeconds")).intValue();
    }

    /** Free play > Single player, No to the offer, 5 on each setup screen, then a dig starts the clock. */
    static void startFreePlay() throws Exception {
        pressToScreen(FIRE, 3);
        press(DOWN);
        pressToScreen(FIRE, 5);
        pressUntil(FIRE, new Condition() {
            public boolean holds() throws Exception {
                return b(GameMenu.class, "pendingAction") == 1 || JAgamecanvas.gameState == 2;
            }
        });
        if (JAgamecanvas.gameState != 2) {
            press(SOFT_RIGHT);
        }
        long end = System.currentTimeMillis() + 30000;
        while (JAgamecanvas.gameState != 0 && System.currentTimeMillis() < end) {
            if (JAgamecanvas.gameState == 2 && b(canvas, "actionFlag") == 1 && b(canvas, "fadeState") == 0) {
                press(FIRE);
            }
            Thread.sleep(200);
        }
        // The clock starts with the first dig.
        end = System.currentTimeMillis() + 20000;
        while (seconds() < 1 && System.currentTimeMillis() < end) {
            press(RIGHT);
            press(FIRE);
            // The hero walks before he digs: no second dig while the first is on its way.
            waitFor(new Condition() {
                public boolean holds() throws Exception {
                    return seconds() >= 1;
                }
            }, 4000);
        }
        assertTrue("clock runs", JAgamecanvas.gameState == 0 && seconds() >= 1);
    }

    static void pause(final int screen) throws Exception {
        // The key is taken only while the hero stands still, so it is pressed again until it is.
        Condition shown = new Condition() {
            public boolean holds() throws Exception {
                return JAgamecanvas.gameState == 1 && menuScreen() == screen;
            }
        };
        for (int i = 0; i < 5 && !shown.holds(); i++) {
            press(SOFT_RIGHT);
            waitFor(shown, 1000);
        }
        assertTrue("pause menu", shown.holds());
        Thread.sleep(800);
    }

    @Test
    public void pauseResumesWithTheClockAndQuitSavesForContinue() throws Exception {
        start("MinesweeperMobile.jad");
        toMainMenu();
        startFreePlay();
        pause(1);
        int paused = seconds();
        Thread.sleep(2500);
        assertEquals("clock stopped", paused, seconds());
        // Right soft (label 10) resumes; the clock goes on.
        press(SOFT_RIGHT);
        assertTrue("resumed", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return JAgamecanvas.gameState == 0;
            }
        }, 3000));
        final int resumed = seconds();
        assertTrue("clock goes on", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return seconds() > resumed;
            }
        }, 3000));
        // Restart (item 42) asks first (screen 8); No returns to the pause menu.
        Thread.sleep(500);
        pause(1);
        press(DOWN);
        press(DOWN);
        pressToScreen(FIRE, 8);
        pressToScreen(FIRE, 1);
        // Quit to the menu (item 11) asks (screen 6); Yes saves the game and shows the main menu.
        press(DOWN);
        press(DOWN);
        press(DOWN);
        pressToScreen(FIRE, 6);
        press(DOWN);
        pressUntil(FIRE, screenIs(0));
        assertTrue("main menu", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return JAgamecanvas.gameState == 1 && menuScreen() == 0;
            }
        }, 8000));
        Thread.sleep(1000);
        pressToScreen(FIRE, 3);
        press(DOWN);
        pressToScreen(FIRE, 5);
        assertEquals("Continue shown", 0, ((byte[]) field(GameMenu.class, "menuDisabled"))[3]);
    }
}
