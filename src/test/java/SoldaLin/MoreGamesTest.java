/*
 * Starts with a JAD that names GMG-URL and records every MicroEmulator message. It first declines,
 * then confirms More games, and checks that the MIDlet stops and the URL appears in a message.
 */
package SoldaLin;

import static SoldaLin.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import unnamed.GameMenu;

/** The JAD names GMG-URL (http://localhost/; MicroEmulator's platformRequest only shows a message). */
public class MoreGamesTest {

    @Test
    public void moreGamesAsksThenQuitsAndHandsTheUrlToPlatformRequest() throws Exception {
        final StringBuffer messages = new StringBuffer();
        // The listener is registered before the start so that no message is missed.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.append(title).append(' ').append(text).append('\n');
            }
        });
        start("src/test/resources/gmg.jad");
        toMainMenu();
        // With GMG-URL set, More games, at index 4, is enabled.
        assertEquals(0, ((byte[]) field(GameMenu.class, "menuDisabled"))[4]);
        // UP from Play wraps to More games.
        press(UP);
        assertEquals(4, ((Byte) field(GameMenu.class, "selectedIndex")).byteValue());
        press(FIRE);
        // FIRE raises the exit question; the right soft key cancels it and the game keeps running.
        assertEquals(1, ((Byte) field(GameMenu.class, "exitPending")).byteValue());
        press(SOFT_RIGHT);
        assertEquals(0, ((Byte) field(GameMenu.class, "exitPending")).byteValue());
        assertTrue(JAgamecanvas.running);
        // FIRE asks again and the left soft key confirms, which ends the loop and passes the URL
        // to platformRequest.
        press(FIRE);
        press(SOFT_LEFT);
        assertTrue(waitFor(new Condition() {
            public boolean holds() throws Exception {
                return !JAgamecanvas.running && canvas.gameThread == null
                        && messages.toString().indexOf("http://localhost/") >= 0;
            }
        }, 3000));
        // Unlike the plain Exit, this path leaves paused set.
        assertTrue(JAgamecanvas.paused);
    }
}
