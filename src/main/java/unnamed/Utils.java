/*
 * Static helpers: a single static RecordStore that keeps the save as its newest record, resource
 * loading for images and tab-separated tables, and small number and string routines. The store
 * must be opened with openStore before saveRecord or loadRecord. Once a store call fails,
 * storageFailed is set and later saves and loads return at once. loadTable fills one static Vector
 * that getTableKey and getTableEntry read, so a table must be loaded before entries are asked for.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** Utility methods used in the code. These methods load resources, strings,
and small string tables. */

public abstract class Utils
{

    /**  the RecordStore used to save game progress */
    public static RecordStore recordStore;

    /** if this is true, save recored store operations will not be attempted */
    public static boolean storageFailed = false;

    /** the Class object used to load resources */
    public static Class resourceClass = null;

    /** the intermediate storage used to read part of a table
    from a resource file */
    private final static Vector table = new Vector();

    /** sets the Class object used to load resources. */
    public static void setResourceClass(Class resourceClass)
    {
        // Must be set before loadTable, which reads resources through this Class.
        Utils.resourceClass = resourceClass;
    }

    /** deletes a RecordStore named name, from storage. */
    public static void deleteStore(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e)
        {
        }
    }

    /** opens a RecordStore by name */
    public static void openStore(String name)
    {
        try
        {
            // Passing true creates the store when it does not exist yet.
            recordStore = RecordStore.openRecordStore(name, true);
        }
        catch (Throwable e)
        {
            storageFailed = true;
        }
    }

    /** closes the open RecordStore */
    public static void closeStore()
    {
        try
        {
            // If no store is open the call throws, and storageFailed is set, which disables later
            // saves and loads.
            recordStore.closeRecordStore();
            recordStore = null;
        }
        catch (Throwable e)
        {
            storageFailed = true;
        }
    }

    /** saves a byte array data to the RecordStore */
    public static void saveRecord(byte[] data)
    {
        if (storageFailed)
        {
            return;
        }
        // attempt to replace the last record or create a new one
        try
        {
            // RMS record IDs start at 1, so an empty store gives ref 0 and the first save adds a
            // record; after that the newest ID is overwritten in place.
            int ref = recordStore.getNextRecordID() - 1;
            if (ref > 0)
            {
                recordStore.setRecord(ref, data, 0, data.length);
            }
            else
            {
                recordStore.addRecord(data, 0, data.length);
            }

            // just in case
            ref = recordStore.getNumRecords();
        }
        catch (Throwable e)
        {
        }
    }

    /** saves a string to the RecordStore */
    public static void saveString(String string)
    {
        if (storageFailed)
        {
            return;
        }
        // getBytes uses the platform default encoding, and loadString decodes with the same
        // default.
        saveRecord(string.getBytes());
    }

    /** loads a byte array from the RecordStore. the error value is null */
    public static byte[] loadRecord()
    {
        if (storageFailed)
        {
            return null;
        }
        byte[] data = null;
        try
        {
            // check if there is data
            int ref = recordStore.getNextRecordID();
            // Reads the record with the highest ID issued, matching saveRecord; an empty store
            // returns null.
            if ((ref - 1) > 0)
            {
                data = recordStore.getRecord(ref - 1);
            }
        }
        catch (Throwable e)
        {
        }
        return data;
    }

    /** loads a string from the RecordStore. the error value is null */
    public static String loadString()
    {
        if (storageFailed)
        {
            return null;
        }
        byte[] data = loadRecord();
        if (data != null)
        {
            return new String(data);
        }
        else
        {
            return null;
        }
    }

    /** integer square root */
    public static int isqrt(int n)
    {
        // Bit-by-bit square root: from the top bit down, each bit b is added to g if n still
        // covers (2g + b) * b, which is what the shift by bshft computes. Example: n 10 gives 3.
        int g = 0, b = 0x8000, bshft = 15;
        do
        {
            int temp;
            if (n >= (temp = (((g << 1) + b) << bshft--)))
            {
                g += b;
                n -= temp;
            }
        }
        while ((b >>= 1) > 0);
        return g;
    }

    /** loads an Image from a resource and returns it. */
    public final static Image loadImage(String name)
    {
        Image img = null;
        try
        {
            // An IOException gives null instead of propagating.
            img = Image.createImage(name);
        }
        catch (IOException e)
        {
        }
        return img;
    }

    /** loads a table from a resource and returns it. */
    public static Vector loadTable(String name)
    {
        int ch = 0;
        String[] string = new String[3];
        int x = 0;
        // The returned Vector is this shared table, so every call empties the result of the
        // previous one.
        table.removeAllElements();
        table.trimToSize();
        try
        {
            InputStream is = resourceClass.getResourceAsStream(name);
            // Characters are read one byte at a time and cast to char, so multi-byte text is not
            // decoded.
            StringBuffer buffer = new StringBuffer();
            // loop until the end of the stream is reached
            while (ch != -1)
            {
                // skip newlines
                if ((ch = is.read()) != '\n')
                {
                    // carriage return
                    if (ch == '\r')
                    {
                        // store the last column and the line
                        string[x] = buffer.toString();
                        buffer.setLength(0);
                        // A line is stored only when '\r' arrives, so text after the last '\r' is
                        // dropped and a file with '\n'-only endings yields no lines.
                        table.addElement(string);
                        string = new String[3];
                        x = 0;
                    }
                    else
                    {
                        // tab
                        if (ch == '\t')
                        {
                            // store the column
                            string[x] = buffer.toString();
                            buffer.setLength(0);
                            // if we have read 3 columns
                            if (x >= 2)
                            {
                                // After the third column x wraps to 0, so a fourth tab-separated
                                // value overwrites the first column.
                                x = 0;
                            }
                            else
                            {
                                x++;
                            }
                        }
                        else
                        {
                            // read a character normally
                            buffer.append((char) ch);
                        }
                    }
                }
            }
            is.close();
        }
        catch (Exception e)
        {
            // A missing resource or a read failure returns null.
            return null;
        }
        return table;
    }

    /** get the first column of a line from a loaded table. */
    public static String getTableKey(int index)
    {
        return getTableEntry(index, 0);
    }

    /** get a column's entry of a line from a loaded table via its index. */
    public static String getTableEntry(int index, int line)
    {
        // index picks the line and line picks the column (0 to 2); a column never filled is null.
        String[] string = (String[]) table.elementAt(index);
        return string[line];
    }

    /** rounds a 16.16 fixed point number to the nearest whole integer. */
    public final static int roundFixed(int fixedPoint)
    {
        // Adding 0x8000, one half, before the shift rounds: 0x18000, which is 1.5, gives 2.
        return ((fixedPoint + 0x8000) >> 16);
    }

    /** splits a string s by separator, in case your key strings have a separator. */
    public static String[] split(String s, String separator)
    {
        Vector v = new Vector();
        int i;

        // Steps past one character after each match, so the separator is expected to be one
        // character long. Example: "a,,b" gives "a", "" and "b", while "a," gives only "a" through
        // the early return.
        while ((i = s.indexOf(separator)) != -1)
        {
            v.addElement(s.substring(0, i));
            if (i + 1 < s.length())
            {
                s = s.substring(i + 1);
            }
            else
            {
                String[] pieces = new String[v.size()];
                for (int i2 = 0; i2 < v.size(); i2++)
                {
                    pieces[i2] = (String) v.elementAt(i2);
                }
                return pieces;
            }
        }
        v.addElement(s);

        String[] pieces = new String[v.size()];
        for (int i2 = 0; i2 < v.size(); i2++)
        {
            pieces[i2] = (String) v.elementAt(i2);
        }
        return pieces;
    }
    
}
