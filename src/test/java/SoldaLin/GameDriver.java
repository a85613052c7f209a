package SoldaLin;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.GameMenu;

/**
 * Starts JAmain in this JVM under MicroEmulator's headless launcher, with memory record stores,
 * and drives its canvas with key events. Surefire gives each test class a JVM of its own.
 */
public class GameDriver {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = '2', LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8';

    public static JAgamecanvas canvas;

    public static JAgamecanvas start(String jad) throws Exception {
        final String[] args = {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320",
                "SoldaLin.JAmain", "--propertiesjad", jad};
        Thread t = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 1200 && canvas == null; i++) {
            Thread.sleep(50);
            // Not Display.getDisplay from this thread: called before the MIDlet's own call, it makes a
            // second Display whose current screen stays null. The MIDlet's field is read instead.
            if (JAgamecanvas.mainMidlet != null) {
                Displayable d = (Displayable) field(JAgamecanvas.mainMidlet, "canvas");
                if (d instanceof JAgamecanvas && d.isShown()) {
                    canvas = (JAgamecanvas) d;
                }
            }
        }
        if (canvas == null) {
            throw new IllegalStateException("the canvas did not show");
        }
        return canvas;
    }

    /** From the start: English on the language list, Yes to both prompts, then waits out the splash. */
    public static void toMainMenu() throws Exception {
        waitFor(screenIs(7), 10000);
        Thread.sleep(500);
        press(FIRE);
        Thread.sleep(1000);
        press(SOFT_LEFT);
        Thread.sleep(1000);
        press(SOFT_LEFT);
        if (!waitFor(new Condition() {
            public boolean holds() throws Exception {
                return menuScreen() == 0 && ((Long) field(GameMenu.class, "splashStartTime")).longValue() == -1L;
            }
        }, 15000)) {
            throw new IllegalStateException("the main menu did not show");
        }
        Thread.sleep(1000);
    }

    /** A key pressed and released as a player would, with time for the game loop to see it. */
    public static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Waits until the condition holds, up to ms milliseconds; returns whether it held. */
    public static boolean waitFor(Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return c.holds();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Reads a field, private or not, static (o is a Class) or of an object. */
    public static Object field(Object o, String name) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    /**
     * Holds the key until the condition holds (up to 3 s), then releases it: the menu reads the held
     * mask once a frame, so the key stays down until the frame that takes it.
     */
    public static boolean pressUntil(int keyCode, Condition c) throws Exception {
        canvas.keyPressed(keyCode);
        boolean held = waitFor(c, 3000);
        canvas.keyReleased(keyCode);
        Thread.sleep(200);
        return held;
    }

    /** pressUntil for the GameMenu: until the shown screen is n. */
    public static boolean pressToScreen(int keyCode, final int n) throws Exception {
        return pressUntil(keyCode, screenIs(n));
    }

    /** The newest record of a record store as text (what Utils.loadString reads), or null. */
    public static String storeText(String name) throws Exception {
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, true);
        try {
            int id = rs.getNextRecordID() - 1;
            return id > 0 ? new String(rs.getRecord(id)) : null;
        } finally {
            rs.closeRecordStore();
        }
    }

    /** A numeric field of the canvas. */
    public static int num(String name) throws Exception {
        return ((Number) field(canvas, name)).intValue();
    }

    /** The first cell of board t that holds a mine (bit 16) and no flag (bit 32), as {x, y}. */
    public static int[] findMine(byte[][] t) {
        for (int x = 0; x < t.length; x++) {
            for (int y = 0; y < t[0].length; y++) {
                if ((t[x][y] & 0x30) == 0x10) {
                    return new int[] {x, y};
                }
            }
        }
        return null;
    }

    /** Holds while the GameMenu shows screen n. */
    public static Condition screenIs(final int n) {
        return new Condition() {
            public boolean holds() throws Exception {
                return menuScreen() == n;
            }
        };
    }

    /** The GameMenu screen shown, n of GameMenu.menuLayout[n], or -1. */
    public static int menuScreen() throws Exception {
        int[][][] layout = (int[][][]) field(GameMenu.class, "menuLayout");
        Object ids = field(GameMenu.class, "menuIds");
        for (int n = 0; n < layout.length; n++) {
            if (layout[n][0] == ids) {
                return n;
            }
        }
        return -1;
    }
}
