/*
 * Static helpers shared across the program: one RecordStore kept in a static field and used as a
 * single-record save slot, loaders for images and tab-separated text tables, plus integer square
 * root, fixed-point rounding and string splitting. openStore must run before any save or load.
 * Once an open or close fails, failed stays set (nothing here clears it) and saves and loads do
 * nothing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class StorageUtil 
{

  public static RecordStore store;
  public static boolean failed = false;
  public static Class resourceClass = null;

  static {
    new StringBuffer();
  }

  private static final Vector table = new Vector();

  public static void setResourceClass(Class cls) {
    resourceClass = cls;
  }

  /**
   * Any exception, such as a missing store, is ignored.
   */
  public static void deleteStore(String name) {
    try {
          RecordStore.deleteRecordStore(name);
    }
    catch (Exception e) {
    }
  }

  public static void openStore(String name) {
    try {
      // The true argument creates the store if it does not exist.
      store = RecordStore.openRecordStore(name, true);
    }
    catch (Throwable t) {
      failed = true;
    }
  }

  public static void closeStore() {
      try {
        store.closeRecordStore();
        store = null;
      }
      catch (Throwable t) {
        failed = true;
      }
  
  }

  public static void saveRecord(byte[] data) {
    if (failed) {
      return;
    }
    try {
      int n;
        // The next ID minus one is the newest record, so after the first add every later save
        // overwrites that same record instead of adding another. Errors are swallowed.
        if ((n = store.getNextRecordID() - 1) > 0)
          store.setRecord(n, data, 0, data.length);
        else {
          store.addRecord(data, 0, data.length);
        }

        store.getNumRecords();
    }
    catch (Throwable t) {
    }
  }

  public static void saveText(String text) {
    if (failed) {
      return;
    }

    // Uses the platform default encoding, which loadText also uses to decode.
    saveRecord(text.getBytes());
  }

  public static byte[] loadRecord() {
    if (failed) {
      return null;
    }

    byte[] data = null;
    try {
      int j;
        int i = store.getNextRecordID();
        // With no records yet the next ID is 1, so j is 0 and null is returned.
        if ((j = i - 1) > 0) {
          data = store.getRecord(j);
        }

    }
    catch (Throwable t) {
    }
    return data;
  }

  public static String loadText() {
    if (failed) {
      return null;
    }
    String str = null;
    byte[] data;
    if ((data = loadRecord()) != null) {
      str = new String(data);
    }
    return str;
  }

  /**
   * Bit-by-bit square root that tries bits 2^15 down to 1, keeping k as the root and value as the
   * remainder. Example for 10: bit 2 gives k 2 with remainder 6, bit 1 gives k 3 with remainder 1,
   * so it returns 3. Inputs of 0 or less return 0.
   */
  public static int isqrt(int value)
  {
    int k = 0;
    for (int j = 32768; j > 0; j >>= 1) {
      if (value <= 0)
        break;
      int i;
      if ((i = (k << 1) + j) * j > value) {
        continue;
      }

      k |= j;
      value -= i * j;
    }

    return k;
  }

  /**
   * A missing or unreadable image gives null, and callers must check for it.
   */
  public static final Image loadImage(String path)
  {
    try {
      return Image.createImage(path);
    }
    catch (IOException e) {
    }
    return null;
  }

  // reads a resource of tab-separated rows (up to three columns) ending in CR
  public static Vector loadTable(String path)
	{
	    int j = 0;
	    
	    String[] row = new String[3];
	
	    // The same static Vector is cleared and returned on every call, so an earlier result is
	    // overwritten by the next load.
	    table.removeAllElements();
	    table.trimToSize();
	
	    try
	    {
	    	// resourceClass must be set first. A missing resource makes getResourceAsStream return
	    	// null, and the resulting exception turns into a null return.
	    	InputStream in = resourceClass.getResourceAsStream(path);
	
	    	StringBuffer buffer = new StringBuffer();
	
	    	int k = 0;
	
	    	while (j != -1)
	    	{
	
	    		// Each byte becomes one char, so only single-byte text is read as intended. LF
	    		// bytes are skipped.
	    		if ((j = in.read()) == 10) {
	    			continue;
	    		}
	    		if (j == 13) {
	    			row[k] = buffer.toString();
	    			buffer.setLength(0);
	
	    			table.addElement(row);
	
	    			row = new String[3];
	    			k = 0;
	    		}
	    		else if (j == 9)
	    		{
	    			row[k] = buffer.toString();
	    			buffer.setLength(0);
	
	    			// More than three tab-separated fields wrap round and overwrite column 0.
	    			if (k >= 2)
	    				k = 0;
	    			else
	    				k++;
	    		}
	    		else
	    			buffer.append((char)j);
	    	}
	    	
	    	in.close();
	    }
	    catch (Exception e) {
	    	return null;
	    }
	    return table;
	  }


  public static String getName(int index)
  {
    return getCell(index, 0);
  }
  
  /**
   * Reads from the table most recently loaded. An out-of-range row throws, and a missing column
   * yields null.
   */
  public static String getCell(int rowIndex, int column)
  {
    String[] row;
      row = (String[])table.elementAt(rowIndex);
    return row[column];
  }

  public static final int roundFixed(int value)
  {
    // Rounds 16.16 fixed point to the nearest integer, with halves going up: 98304 (1.5) gives 2,
    // and -98304 gives -1.
    return value + 32768 >> 16;
  }

  public static String[] split(String text, String separator)
  {
    int k = 0;

    Vector parts = new Vector();
    String[] result;
    int i;
    // Scanning resumes one character after each match. For example, "a,,b" gives a, empty, b, and
    // a trailing separator adds no empty last part ("a,b," gives a, b).
    while ((i = text.indexOf(separator)) != -1)
    {
      parts.addElement(text.substring(0, i));
      if (i + 1 < text.length())
      {
        text = text.substring(i + 1);
      }
      else
      {
        result = new String[parts.size()];
        for (k = 0; k < parts.size(); k++) {
          result[k] = ((String)parts.elementAt(k));
        }
        return result;
      }
    }
    parts.addElement(text);

    result = new String[parts.size()];
    for (k = 0; k < parts.size(); k++) {
      result[k] = ((String)parts.elementAt(k));
    }
    return result;
  }
}
