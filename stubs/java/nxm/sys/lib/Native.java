package nxm.sys.lib;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;

/** Stand-in for the host framework's native helpers: numbered open files, and copies between
 *  Java byte arrays and native memory addresses (through the JDK's Unsafe). */
public class Native {
  private static final ArrayList<RandomAccessFile> files = new ArrayList<>();
  private static final sun.misc.Unsafe U;
  static {
    try { Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe"); f.setAccessible(true); U = (sun.misc.Unsafe)f.get(null); }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  /** Opens name for reading (dir <= 0) or for reading and writing (dir > 0, created if absent,
   *  not truncated); returns a number above 0, or 0 when it cannot be opened. */
  public static synchronized int fopen(String name, int dir) {
    try { files.add(new RandomAccessFile(name, dir > 0 ? "rw" : "r")); return files.size(); }
    catch (Exception e) { return 0; }
  }
  private static RandomAccessFile f(int fd) { return files.get(fd-1); }
  public static int fclose(int fd) {
    try { f(fd).close(); return 0; } catch (Exception e) { return -1; }
  }
  public static int fseek(int fd, long pos) {
    try { f(fd).seek(pos); return 0; } catch (Exception e) { return -1; }
  }
  public static int freadb(int fd, byte[] b, int off, int n) {
    try { int r = f(fd).read(b, off, n); return Math.max(r, 0); } catch (Exception e) { return -1; }
  }
  public static int fwriteb(int fd, byte[] b, int off, int n) {
    try { f(fd).write(b, off, n); return n; } catch (Exception e) { return -1; }
  }
  public static int fread(int fd, long addr, int off, int n) {
    byte[] b = new byte[n];
    int r = freadb(fd, b, 0, n);
    if (r > 0) ja2p(b, 0, addr, off, r);
    return r;
  }
  public static int fwrite(int fd, long addr, int off, int n) {
    byte[] b = new byte[n];
    p2ja(addr, off, b, 0, n);
    return fwriteb(fd, b, 0, n);
  }

  /** Copies n bytes from native memory at addr+off into b at boff. */
  public static void p2ja(long addr, int off, byte[] b, int boff, int n) {
    U.copyMemory(null, addr+off, b, sun.misc.Unsafe.ARRAY_BYTE_BASE_OFFSET+boff, n);
  }
  /** Copies n bytes from b at boff to native memory at addr+off. */
  public static void ja2p(byte[] b, int boff, long addr, int off, int n) {
    U.copyMemory(b, sun.misc.Unsafe.ARRAY_BYTE_BASE_OFFSET+boff, null, addr+off, n);
  }
  public static void p2p(long from, int foff, long to, int toff, int n) {
    U.copyMemory(from+foff, to+toff, n);
  }
}
