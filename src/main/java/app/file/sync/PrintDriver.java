/*
 * Abstract base for print drivers: subclasses implement open, read, write2, select, flush and
 * reset over int-numbered entries and expose their tasks by name through getEntries(). The base
 * holds display fields and a map of named sub-drivers, which starts empty, with tag null and extra
 * empty.
 */
package app.file.sync;

import java.util.HashMap;
import java.util.Map;

public abstract class PrintDriver {
  public int width;
  public String title;
  public String description;
  public String tag;
  public String extra;
  public Map<String, PrintDriver> drivers;

  public PrintDriver() {
    this.tag = null;
    this.extra = "";
    this.drivers = new HashMap<String, PrintDriver>();
  }

  public abstract int open(int dpi, int copies, int paperSize, int orientation, int colorMode, String fileName, int[] result);

  public abstract int read(int entry, byte[] buffer, int length, long offset, int[] result);

  public abstract int write2(int entry, byte[] data, int offset, long length, int[] result);

  public abstract int select(int entry);

  public int getWidth() {
    return width;
  }

  public abstract void flush();

  public abstract void reset();

  protected abstract Map<String, FileSyncTask> getEntries();
}
