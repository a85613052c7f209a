/*
 * Turns the emulated screen sideways after the main menu is shown and checks that the canvas
 * raises a notice in the chosen language, using a dialog and a resume flag. Turning the screen
 * upright again removes the notice and returns to the menu.
 */
package SoldaLin;

import static SoldaLin.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import unnamed.Utils;

/** A screen wider than tall shows the turn-the-phone notice in the chosen language. */
public class LandscapeTest {
    /** Resizes the emulated screen, then tells the canvas as the platform would. */
    static void resize(int w, int h) throws Exception {
        // Both the display and the paintable rectangles are set, so the canvas sees the new size.
        J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        d.setDisplayRectangle(new Rectangle(0, 0, w, h));
        d.setDisplayPaintable(new Rectangle(0, 0, w, h));
        // sizeChanged is called by reflection with a null Display, as the platform would call it
        // on a resize.
        java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("sizeChanged",
                javax.microedition.lcdui.Display.class);
        m.setAccessible(true);
        m.invoke(canvas, new Object[] {null});
    }

    @Test
    public void landscapeShowsTheNoticeInTheChosenLanguageUntilUprightAgain() throws Exception {
        start("MinesweeperMobile.jad");
        toMainMenu();
        resize(320, 240);
        // resumeFlag is 1 while the screen is wider than tall.
        assertEquals(1, ((Byte) field(canvas, "resumeFlag")).byteValue());
        Object notice = field(canvas, "dialog");
        assertNotNull(notice);
        String line = ((java.util.Vector) field(notice, "lines")).elementAt(0).toString().trim();
        // The notice may split its text over several lines, so only the trimmed first line is
        // matched as a prefix of table key 184.
        assertTrue(line, line.length() > 0 && Utils.getTableKey(184).startsWith(line));
        Thread.sleep(500);
        // Upright again, the flag returns to 0 and the notice dialog is removed.
        resize(240, 320);
        assertEquals(0, ((Byte) field(canvas, "resumeFlag")).byteValue());
        assertNull(field(canvas, "dialog"));
        assertTrue("menu again", waitFor(screenIs(0), 2000));
    }
}
