/*
 * Writes a full 18-table high-score record to Javart_HS and makes the canvas build a new menu that
 * reads it. It then opens the score tables from the play screen and walks them with LEFT and
 * RIGHT. At each step it checks the table index, the title built from table keys, and the rows
 * loaded from the store.
 */
package SoldaLin;

import static SoldaLin.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.GameMenu;
import unnamed.Utils;

public class HighScoreTest {

    /**
     * Table n as rows of {initials, score}.
     */
    static String[][] table(int n) throws Exception {
        return ((String[][][]) field(GameMenu.class, "highScores"))[n];
    }

    /**
     * The index of the table shown.
     */
    static int table() throws Exception {
        return ((Integer) field(GameMenu.class, "levelIndex")).intValue();
    }

    @Test
    public void theEighteenTablesCycleLeftAndRightWithTitlesAndRowsFromTheStore() throws Exception {
        start("MinesweeperMobile.jad");
        assertTrue(waitFor(screenIs(7), 10000));
        // Javart_HS as saveHighScores writes it: table t, row r -> initials "Q" + (char) ('A' + t) + "Z", score t * 60 + r
        StringBuffer data = new StringBuffer();
        // 18 tables of 10 rows, each row holding two comma-terminated fields; for example, t=17,
        // r=3 gives "QRZ,1023,".
        for (int t = 0; t < 18; t++) {
            for (int r = 0; r < 10; r++) {
                data.append("Q").append((char) ('A' + t)).append("Z,").append(t * 60 + r).append(',');
            }
        }
        byte[] b = data.toString().getBytes();
        RecordStore rs = RecordStore.openRecordStore("Javart_HS", true);
        rs.addRecord(b, 0, b.length);
        rs.closeRecordStore();
        // the canvas builds the menu anew, as at a start, and it reads the store
        java.lang.reflect.Field f = JAgamecanvas.class.getDeclaredField("menu");
        f.setAccessible(true);
        f.set(null, null);
        Thread.sleep(500);
        toMainMenu();
        press(FIRE);
        assertEquals(3, menuScreen());
        // On screen 3, UP then FIRE opens the score view, with scoreMode set to 1.
        press(UP);
        press(FIRE);
        assertEquals(1, GameMenu.scoreMode);
        assertEquals(0, table());
        assertEquals(Utils.getTableKey(182) + "-" + Utils.getTableKey(170) + " " + Utils.getTableKey(26),
                field(GameMenu.class, "lastTitle"));
        assertEquals("QAZ", table(0)[0][0]);
        // Row 9 of table 0 holds 0*60+9, which is "9".
        assertEquals("9", table(0)[9][1]);
        press(RIGHT);
        assertEquals(1, table());
        assertEquals(Utils.getTableKey(182) + "-" + Utils.getTableKey(170) + " " + Utils.getTableKey(27),
                field(GameMenu.class, "lastTitle"));
        // Two LEFTs from table 1 go to 0 and then wrap to 17.
        press(LEFT);
        press(LEFT);
        assertEquals(17, table());
        assertEquals(Utils.getTableKey(39) + " " + Utils.getTableKey(28), field(GameMenu.class, "lastTitle"));
        assertEquals("QRZ", table(17)[3][0]);
        assertEquals("" + (17 * 60 + 3), table(17)[3][1]);
        // The right soft key leaves the score view and returns to screen 3.
        press(SOFT_RIGHT);
        assertEquals(0, GameMenu.scoreMode);
        assertEquals(3, menuScreen());
    }
}
