/*
 * Runs one emulated start through the language list, the first-run prompts, the splash, Help,
 * About and Exit. The methods are sorted by name, so a, b and c share one MIDlet, and each one
 * begins on the menu state the previous one left. The helpers read GameMenu statics and the
 * canvas's menu field by reflection.
 */
package SoldaLin;

import static SoldaLin.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameMenu;
import unnamed.ScrollableText;
import unnamed.SoundPlayer;
import unnamed.Utils;

/** One start with the plain JAD (no GMG-URL): language, prompts, splash, Help, About, Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

    /**
     * The canvas keeps its GameMenu in a static field.
     */
    static Object menu() throws Exception {
        return field(JAgamecanvas.class, "menu");
    }

    static int selected() throws Exception {
        return ((Byte) field(GameMenu.class, "selectedIndex")).byteValue();
    }

    /**
     * Reads a named static byte flag of GameMenu.
     */
    static byte flag(String name) throws Exception {
        return ((Byte) field(GameMenu.class, name)).byteValue();
    }

    @Test
    public void a_languagePromptsAndSplashLeadToTheMainMenuInThatLanguage() throws Exception {
        start("MinesweeperMobile.jad");
        assertTrue(waitFor(new Condition() {
            public boolean holds() throws Exception {
                // Screen 7 with languageSelecting set is the language list shown at the first
                // start.
                return menuScreen() == 7 && flag("languageSelecting") == 1;
            }
        }, 10000));
        Thread.sleep(500);
        // DOWN then FIRE chooses the second language, French, as the next assertion shows.
        press(DOWN);
        press(FIRE);
        // French table loaded and the choice stored (char 2); first run: the first-run prompt comes next
        assertEquals("Jouer", Utils.getTableKey(44));
        assertEquals('1', storeText("MS_Settings").charAt(2));
        assertEquals(1, flag("vibrationPending"));
        // The right soft key answers the first prompt, and the whole settings record is written
        // before the second prompt appears.
        press(SOFT_RIGHT);
        assertEquals("11111000", storeText("MS_Settings"));
        assertEquals(1, flag("optionsPending"));
        press(SOFT_LEFT);
        assertEquals(1, GameMenu.soundOn);
        assertEquals(1, GameMenu.vibrateOn);
        // splash stages 1 (text), 2, 0 in this order, then the main menu
        final StringBuffer stages = new StringBuffer();
        assertTrue(waitFor(new Condition() {
            public boolean holds() throws Exception {
                String s = "" + field(menu(), "splashStage");
                if (stages.length() == 0 || stages.charAt(stages.length() - 1) != s.charAt(0)) {
                    stages.append(s);
                }
                // A splashStartTime of -1 marks the splash as over.
                return menuScreen() == 0 && ((Long) field(GameMenu.class, "splashStartTime")).longValue() == -1L;
            }
        }, 15000));
        assertEquals("120", stages.toString());
        assertTrue(JAgamecanvas.soundManager != null && SoundPlayer.midiEnabled && SoundPlayer.soundEnabled);
        // no GMG-URL: More games is hidden
        assertEquals(1, ((byte[]) field(GameMenu.class, "menuDisabled"))[4]);
        Thread.sleep(800);
    }

    @Test
    public void b_helpAndAboutOpenTheirDialogsAndClose() throws Exception {
        // Two DOWNs from Play reach index 2, Help.
        press(DOWN);
        press(DOWN);
        assertEquals(2, selected());
        press(FIRE);
        assertEquals(Utils.getTableKey(52), field(GameMenu.class, "dialogTitle"));
        closeDialog();
        press(DOWN);
        press(FIRE);
        assertEquals("Minesweeper Mobile", field(GameMenu.class, "dialogTitle"));
        // Scans the About lines for the MIDlet-Version value, which may sit on any line.
        Vector lines = GameMenu.dialog.lines;
        boolean version = false;
        for (int i = 0; i < lines.size(); i++) {
            version |= ((String) lines.elementAt(i)).indexOf("1.0.0") >= 0;
        }
        assertTrue("MIDlet-Version in About", version);
        closeDialog();
        // Closing About leaves the selection on it, at index 3.
        assertEquals(3, selected());
    }

    /**
     * Keeps the dialog reference before closing, because GameMenu.dialog becomes null. It then
     * checks the dialog's own closed flag and the return to screen 0.
     */
    private static void closeDialog() throws Exception {
        final ScrollableText d = GameMenu.dialog;
        assertTrue(d != null);
        press(SOFT_RIGHT);
        assertTrue(waitFor(new Condition() {
            public boolean holds() throws Exception {
                return GameMenu.dialog == null;
            }
        }, 3000));
        assertTrue(d.closed);
        Thread.sleep(300);
        assertEquals(0, menuScreen());
    }

    @Test
    public void c_exitAsksThenEndsTheMidlet() throws Exception {
        // down from About wraps to Play, skipping the hidden More games
        press(DOWN);
        assertEquals(0, selected());
        // The right soft key opens the exit question on screen 6; FIRE declines it and the game
        // keeps running.
        press(SOFT_RIGHT);
        assertEquals(6, menuScreen());
        press(FIRE);
        assertEquals(0, menuScreen());
        assertTrue(JAgamecanvas.running);
        press(SOFT_RIGHT);
        // On the second attempt, DOWN then FIRE confirms, which stops the loop and drops the game
        // thread.
        press(DOWN);
        press(FIRE);
        assertTrue(waitFor(new Condition() {
            public boolean holds() throws Exception {
                return !JAgamecanvas.running && canvas.gameThread == null;
            }
        }, 3000));
        // This exit path leaves paused false, whereas the More games exit sets it.
        assertFalse(JAgamecanvas.paused);
    }
}
