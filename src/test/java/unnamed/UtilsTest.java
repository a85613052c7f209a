/*
 * Points Utils at this class for resources, loads a two-row table from test.lng, and checks the
 * row count, each row's key and one entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Vector;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void languageTableIsReadRowByRow() {
        Utils.setResourceClass(UtilsTest.class);
        Vector table = Utils.loadTable("/test.lng");
        assertNotNull(table);
        assertEquals(2, table.size());
        assertEquals("Mines", Utils.getTableKey(0));
        assertEquals("Flag", Utils.getTableKey(1));
        assertEquals("B", Utils.getTableEntry(1, 1));
    }
}
