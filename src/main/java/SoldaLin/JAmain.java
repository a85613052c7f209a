/*
 * The MIDlet. The first startApp points Utils at this class for resource loading and builds the
 * one JAgamecanvas, which starts its own game thread and creates the GameMenu itself, and makes it
 * current once. pauseApp hides the canvas and a later startApp shows it again, as a phone does
 * around a pause. Systemgc and vibrate are the static helpers the canvas and the menu call;
 * destroyApp stops the canvas through shutdown.
 */
package SoldaLin;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Utils;

public final class JAmain extends MIDlet {
    // The running MIDlet, kept for vibrate's Display lookup.
    private static JAmain instance;
    private JAgamecanvas canvas;

    public JAmain() {
        instance = this;
    }

    public void startApp() {
        // Must come before the canvas, whose constructor already reads RMS and loads images.
        Utils.setResourceClass(getClass());
        if (this.canvas == null) {
            // Images, maps and fonts come from "/", sounds from "/" + "snd/".
            this.canvas = new JAgamecanvas(this, "/", "/");
            Display.getDisplay(this).setCurrent(this.canvas);
        } else {
            this.canvas.showNotify();
        }
    }

    public void pauseApp() {
        if (this.canvas != null) {
            this.canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.shutdown();
        }
    }

    public static void Systemgc() {
        System.gc();
    }

    public static void vibrate(int ms) {
        if (instance != null) {
            Display.getDisplay(instance).vibrate(ms);
        }
    }
}
