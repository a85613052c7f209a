package SoldaLin;

import static SoldaLin.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameMenu;
import unnamed.Utils;

/** The tutorial offer before a first game (No for free play, Yes for career) and quitting a tutorial. */
public class TutorialOfferTest {
    static byte b(Object o, String name) throws Exception {
        return ((Byte) field(o, name)).byteValue();
    }

    static String settings() {
        Utils.openStore("MS_Settings");
        String s = Utils.loadString();
        Utils.closeStore();
        return s;
    }

    static Condition offer(final int n) {
        return new Condition() {
            public boolean holds() throws Exception {
                return b(GameMenu.class, "pendingAction") == n;
            }
        };
    }

    /** From the character pick, once it takes keys, the right soft key leads back to screen 5. */
    static void backToFreePlayMenu() throws Exception {
        assertTrue("setup ready", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return b(canvas, "actionFlag") == 1 && b(canvas, "fadeState") == 0;
            }
        }, 8000));
        press(SOFT_RIGHT);
        assertTrue("free play menu", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return JAgamecanvas.gameState == 1 && menuScreen() == 5;
            }
        }, 8000));
    }

    @Test
    public void noStartsFreePlayForGoodYesRunsTheCareerTutorialAndRightSoftQuitsIt() throws Exception {
        start("MinesweeperMobile.jad");
        toMainMenu();
        pressToScreen(FIRE, 3);
        press(DOWN);
        pressToScreen(FIRE, 5);
        // Free play > Single player: the offer (text 135); No (right soft) starts the game without it.
        assertTrue("offer", pressUntil(FIRE, offer(1)));
        pressUntil(SOFT_RIGHT, offer(-1));
        assertTrue("free play setup", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return JAgamecanvas.gameState == 2;
            }
        }, 8000));
        assertEquals(1, b(canvas, "commandCode"));
        assertEquals(0, b(canvas, "modeFlag"));
        assertEquals('0', settings().charAt(4));
        // Back to the free play menu: Single player now starts without the offer.
        backToFreePlayMenu();
        Thread.sleep(1000);
        pressUntil(FIRE, new Condition() {
            public boolean holds() throws Exception {
                return JAgamecanvas.gameState == 2;
            }
        });
        assertEquals(-1, b(GameMenu.class, "pendingAction"));

        // Career > New career > Easy: the offer; Yes runs the career tutorial before the career.
        backToFreePlayMenu();
        Thread.sleep(1000);
        pressToScreen(SOFT_RIGHT, 3);
        pressToScreen(FIRE, 4);
        pressToScreen(FIRE, 12);
        assertTrue("career offer", pressUntil(FIRE, offer(0)));
        pressUntil(SOFT_LEFT, offer(-1));
        assertTrue("tutorial", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return b(canvas, "modeFlag") == 1 && b(canvas, "pageIndex") == 1 && field(canvas, "dialog") != null;
            }
        }, 10000));
        assertEquals(0, b(canvas, "commandCode"));
        for (int n = 0; n < 2; n++) {
            final int page = n;
            assertTrue("page " + n, waitFor(new Condition() {
                public boolean holds() throws Exception {
                    return b(canvas, "maxPage") == page && field(canvas, "dialog") != null;
                }
            }, 5000));
            pressUntil(FIRE, new Condition() {
                public boolean holds() throws Exception {
                    return field(canvas, "dialog") == null;
                }
            });
        }
        // Right soft: "Quit the tutorial?" (181); Yes (left soft) jumps to the last page, whose end
        // starts the career.
        assertTrue("quit prompt", pressUntil(SOFT_RIGHT, new Condition() {
            public boolean holds() throws Exception {
                return b(canvas, "blockedFlag") == 1;
            }
        }));
        pressUntil(SOFT_LEFT, new Condition() {
            public boolean holds() throws Exception {
                return b(canvas, "blockedFlag") == 0;
            }
        });
        final int last = ((java.util.Vector[]) field(canvas, "pageLists")).length - 1;
        assertTrue("last page", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return b(canvas, "maxPage") == last && field(canvas, "dialog") != null;
            }
        }, 5000));
        pressUntil(FIRE, new Condition() {
            public boolean holds() throws Exception {
                return field(canvas, "dialog") == null;
            }
        });
        assertTrue("career setup", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return JAgamecanvas.gameState == 2 && b(canvas, "modeFlag") == 0;
            }
        }, 8000));
        assertEquals('0', settings().charAt(3));
    }
}
