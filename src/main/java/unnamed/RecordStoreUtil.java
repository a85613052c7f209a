/*
 * Static helpers for a MIDP program, built around one shared RecordStore that openStore opens,
 * writeRecord and readLastRecord use as a single slot, and closeStore releases. A failed open or
 * close sets storeFailed, and from then on every read and write returns at once. loadTable fills a
 * shared Vector that getRowName reads, and it needs setResourceClass called first. The rest are
 * independent math, image and string helpers.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class RecordStoreUtil
{
	private static RecordStore store;
	private static boolean storeFailed;
	private static Class resourceClass;
	private static final Vector cachedRows;

	static
	{
		new StringBuffer();
		storeFailed = false;
		resourceClass = null;

		cachedRows = new Vector();
	}

	public static void setResourceClass(Class clazz)
	{
		resourceClass = clazz;
	}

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

	public static void openStore(String name)
	{
		try
		{
			store = RecordStore.openRecordStore(name, true);
		}
		catch (Throwable e)
		{
			storeFailed = true;
		}
	}

	public static void closeStore()
	{
		try
		{
			store.closeRecordStore();
			store = null;
		}
		catch (Throwable e)
		{
			storeFailed = true;
		}
	}
	public static void writeRecord(byte[] data)
	{
		if (storeFailed)
			return;
		try
		{
			int i;
			// A next ID above 1 means a record already exists, so the highest ID is overwritten.
			// On an empty store the next ID is 1, so the first write adds record 1 and later
			// writes replace it.
			if ((i = store.getNextRecordID() - 1) > 0)
				store.setRecord(i, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			store.getNumRecords();
		}
		catch (Throwable e)
		{
		}
	}

	public static void writeString(String text)
	{
		if (storeFailed)
			return;
		writeRecord(text.getBytes());
	}
	public static byte[] readLastRecord()
	{
		if (storeFailed)
			return null;
		byte[] data = null;
		try
		{
			int i;
			// A next ID of 2 returns record 1. On an empty store the next ID is 1, so this gives
			// null.
			if ((i = store.getNextRecordID()) - 1 > 0)
				data = store.getRecord(i - 1);
		}
		catch (Throwable e)
		{
		}
		return data;
	}

	public static String readLastString()
	{
		if (storeFailed)
			return null;
		byte[] data = readLastRecord();
		// The bytes are decoded with the default encoding, as writeString encoded them; a
		// missing record gives null.
		if (data != null)
			return new String(data);
		return null;
	}
	// integer square root, bit by bit
	public static int isqrt(int value)
	{
		int root = 0;
		// Example for 10: at bit 2, k=4, so root=2 and value=6. At bit 1, k=5, so root=3 and
		// value=1. The result is 3. Zero and negative input give 0.
		for (int bit = 32768; bit > 0 && value > 0; bit >>= 1)
		{
			int k;
			if ((k = ((root << 1) + bit) * bit) <= value)
			{
				root |= bit;
				value -= k;
			}
		}
		return root;
	}

	public static final Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (IOException e)
		{
		}
		return null;
	}
	// reads a resource of tab-separated rows (up to three columns) ended by CR
	public static Vector loadTable(String path)
	{
		int i = 0;
		int j = 0;
		String[] row = new String[3];

		// Every call empties and refills the same Vector, so rows from an earlier call are lost
		// unless the caller copies them.
		cachedRows.removeAllElements();
		cachedRows.trimToSize();
		try
		{
			// A missing resource gives a null stream, and the exception that follows makes this
			// method return null.
			InputStream in = resourceClass.getResourceAsStream(path);
			StringBuffer buffer = new StringBuffer();
			while (i != -1)
			{
				// LF is skipped, CR ends a row and tab ends a column. Text after the last CR never
				// becomes a row.
				i = in.read();
				if (i == 10)
					continue;
				if (i == 13)
				{
					row[j] = buffer.toString();
					buffer.setLength(0);
					cachedRows.addElement(row);
					row = new String[3];
					j = 0;
				}
				else if (i == 9)
				{
					row[j] = buffer.toString();
					buffer.setLength(0);
					// The column index wraps after the third column, so a fourth column overwrites
					// the first.
					j = j < 2 ? j + 1 : 0;
				}
				else
				{
					buffer.append((char) i);
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			return null;
		}
		return cachedRows;
	}
	public static String getRowName(int index)
	{
		String[] row = (String[]) cachedRows.elementAt(index);
		// The index refers to the rows from the most recent loadTable call.
		return row[0];
	}
	// rounds a 16.16 fixed-point value to an integer
	public static final int roundFixed(int value)
	{
		// Addition binds before the shift. For example, 0x18000 (1.5) plus 0x8000 is 0x20000,
		// which shifts to 2.
		return value + 32768 >> 16;
	}
	public static String[] split(String text, String separator)
	{
		Vector parts = new Vector();
		int i;
		// A trailing separator adds no empty last part, so "a,b," gives ["a","b"], while "a,,b"
		// gives ["a","","b"].
		while ((i = text.indexOf(separator)) != -1)
		{
			parts.addElement(text.substring(0, i));
			if (i + separator.length() < text.length())
			{
				text = text.substring(i + separator.length());
			}
			else
			{
				String[] result = new String[parts.size()];
				for (int k = 0; k < parts.size(); k++)
					result[k] = ((String) parts.elementAt(k));
				return result;
			}
		}
		parts.addElement(text);
		String[] result = new String[parts.size()];
		for (int k = 0; k < parts.size(); k++)
			result[k] = ((String) parts.elementAt(k));
		return result;
	}
}
