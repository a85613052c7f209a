package SoldaLin;

import static SoldaLin.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Utils;

/** The career tutorial t0.dat, from Play > Tutorials > Career, page by page. */
public class TutorialTest {
    static int page() throws Exception {
        return ((Byte) field(canvas, "pageIndex")).byteValue() == 1 ? ((Byte) field(canvas, "maxPage")).byteValue() : -1;
    }

    static boolean dialogShown() throws Exception {
        return field(canvas, "dialog") != null;
    }

    static int[] cursor() throws Exception {
        return (int[]) field(canvas, "cursorPos");
    }

    static byte cell(int x, int y) throws Exception {
        return ((byte[][]) field(canvas, "tileFlags"))[x][y];
    }

    /** The first line of the dialog shown, trimmed. */
    static String dialogLine() throws Exception {
        java.util.Vector lines = (java.util.Vector) field(field(canvas, "dialog"), "lines");
        return lines.elementAt(0).toString().trim();
    }

    /** Waits for page n with its dialog, checks the dialog's text id and closes it with 5. */
    static void readPage(final int n, int textId) throws Exception {
        assertTrue("page " + n + " dialog", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return page() == n && dialogShown();
            }
        }, 15000));
        assertTrue(dialogLine(), Utils.getTableKey(textId).startsWith(dialogLine()));
        pressUntil(FIRE, new Condition() {
            public boolean holds() throws Exception {
                return !dialogShown();
            }
        });
        Thread.sleep(300);
    }

    @Test
    public void careerTutorialRunsItsPagesAndStartsTheCareer() throws Exception {
        start("MinesweeperMobile.jad");
        toMainMenu();
        pressToScreen(FIRE, 3);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        pressToScreen(FIRE, 11);
        pressUntil(FIRE, new Condition() {
            public boolean holds() throws Exception {
                return page() == 0;
            }
        });
        readPage(0, 108);
        readPage(1, 109);
        int[] c0 = (int[]) cursor().clone();
        // A key this page does not allow shows its hint (text 109) and is not acted on.
        press(FIRE);
        assertTrue("hint", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return dialogShown();
            }
        }, 3000));
        assertTrue(dialogLine(), Utils.getTableKey(109).startsWith(dialogLine()));
        pressUntil(FIRE, new Condition() {
            public boolean holds() throws Exception {
                return !dialogShown();
            }
        });
        for (int i = 0; i < 2; i++) {
            press(RIGHT);
            Thread.sleep(300);
        }
        for (int i = 0; i < 2; i++) {
            press(DOWN);
            Thread.sleep(300);
        }
        readPage(2, 110);
        // F: the cursor was put on a cell with no mine around; 5 digs it.
        press(FIRE);
        readPage(3, 113);
        int ox = ((Integer) field(canvas, "originX")).intValue(), oy = ((Integer) field(canvas, "originY")).intValue();
        final int mx = cursor()[0] - ox, my = cursor()[1] - oy;
        assertTrue("M put the cursor on a mine", (cell(mx, my) & 0x10) != 0);
        press(SOFT_LEFT);
        readPage(4, 115);
        assertTrue("flagged", (cell(mx, my) & 0x20) != 0);
        press('#');
        readPage(5, 124);
        assertTrue("shop", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return JAgamecanvas.gameState == 3;
            }
        }, 8000));
        assertEquals(60, ((Integer) field(canvas, "coinCount")).intValue());
        Thread.sleep(1500);
        press(FIRE);
        press(SOFT_LEFT);
        readPage(7, 117);
        // Each key is held until the frame that takes it: '*' until hover is on, 5 until
        // it is off again; page 8 follows once the area is shown.
        assertTrue("hover", pressUntil('*', new Condition() {
            public boolean holds() throws Exception {
                return canvas.hoverState != 0;
            }
        }));
        assertTrue("area", pressUntil(FIRE, new Condition() {
            public boolean holds() throws Exception {
                return canvas.hoverState == 0;
            }
        }));
        readPage(8, 127);
        assertTrue("career setup", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return JAgamecanvas.gameState == 2 && ((Byte) field(canvas, "modeFlag")).byteValue() == 0;
            }
        }, 8000));
    }
}
