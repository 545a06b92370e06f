/*
 * forURL picks the handler by scheme and sets the direction and starting length. open then either
 * loads a res: resource whole into memory or opens a file, emptying output files and creating
 * their folders. read and write advance offset, and read stops at length.
 */
package nxm.sys.lib;

import java.io.InputStream;
import java.io.RandomAccessFile;

/** Stand-in for the host framework's IO resource: the bytes behind a file URL. Plain paths are
 *  files; res: names are read from the class path; ramd: goes to nxm.ice.lib.RamDiskResource. */
public class IOResource {
  public Midas M;
  public String urlstr;
  public boolean isOpen;
  /** Direction: -1 (or 0) input, 1 output. */
  public int dir;
  public long length, offset;
  private RandomAccessFile raf;
  private byte[] bytes;

  public static IOResource forURL(Midas M, String url, int dir) {
    IOResource io;
    if (url.startsWith("ramd:")) {
      try { io = (IOResource)Class.forName("nxm.ice.lib.RamDiskResource").getDeclaredConstructor().newInstance(); }
      catch (Exception e) { throw new MidasException("No handler for " + url + ": " + e); }
    } else io = new IOResource();
    io.M = M;
    io.dir = dir;
    io.length = (dir > 0) ? 0 : Long.MAX_VALUE;
    io.setURL(url);
    return io;
  }

  public void setURL(String url) { urlstr = url; }
  public String getURL() { return urlstr; }

  public boolean open() {
    try {
      if (urlstr.startsWith("res:")) {
        try (InputStream in = IOResource.class.getClassLoader().getResourceAsStream(urlstr.substring(4))) { bytes = in.readAllBytes(); }
        length = bytes.length;
      } else {
        if (dir > 0 && new java.io.File(urlstr).getParentFile() != null) new java.io.File(urlstr).getParentFile().mkdirs();
        raf = new RandomAccessFile(urlstr, dir > 0 ? "rw" : "r");
        if (dir > 0) raf.setLength(0);
        length = raf.length();
      }
      offset = 0;
      isOpen = true;
    } catch (Exception e) { isOpen = false; }
    return isOpen;
  }
  public boolean close() {
    try { if (raf != null) raf.close(); } catch (Exception e) { return false; }
    isOpen = false;
    return true;
  }
  public boolean seek(long p) {
    offset = p;
    try { if (raf != null) raf.seek(p); } catch (Exception e) { return false; }
    return true;
  }
  public long getLength() { return length; }
  public int read(byte[] b, int boff, int blen) {
    int n = (int)Math.max(0, Math.min(blen, length - offset));
    try {
      if (bytes != null) System.arraycopy(bytes, (int)offset, b, boff, n);
      else n = Math.max(0, raf.read(b, boff, n));
    } catch (Exception e) { return -1; }
    offset += n;
    return n;
  }
  public int write(byte[] b, int boff, int blen) {
    try { raf.write(b, boff, blen); } catch (Exception e) { return -1; }
    offset += blen;
    length = Math.max(length, offset);
    return blen;
  }
}
