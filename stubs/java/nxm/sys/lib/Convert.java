package nxm.sys.lib;

/** Stand-in for the host framework's conversions: numbers and strings, byte packing in the
 *  host's (little-endian) order or in a named representation ('I' = IEEE big-endian, 'E' =
 *  little-endian), and byte arrays cast to and from typed arrays. */
public class Convert {

  private static boolean big(byte rep) { return rep == 'I'; }

  public static int s2l(String s) {
    s = s.trim();
    if (s.startsWith("0x") || s.startsWith("0X")) return (int)Long.parseLong(s.substring(2), 16);
    if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) return (int)Double.parseDouble(s);
    return (int)Long.parseLong(s);
  }
  public static long s2xl(String s) {
    s = s.trim();
    return (s.startsWith("0x") || s.startsWith("0X")) ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
  }
  public static double s2d(String s) {
    s = s.trim();
    return (s.startsWith("0x") || s.startsWith("0X")) ? s2xl(s) : Double.parseDouble(s);
  }
  public static String l2x(int v) { return String.format("0x%08X", v); }
  /** The n bytes as one little-endian number: the last byte first. */
  public static String bb2hex(byte[] b, int off, int n) {
    StringBuilder sb = new StringBuilder("0x");
    for (int i = n-1; i >= 0; i--) sb.append(String.format("%02X", b[off+i]));
    return sb.toString();
  }

  public static int o2l(Object o) {
    if (o == null) return 0;
    if (o instanceof Number) return ((Number)o).intValue();
    if (o instanceof Data) return ((Data)o).toL();
    return s2l(o.toString());
  }
  public static double o2d(Object o) {
    if (o == null) return 0;
    if (o instanceof Number) return ((Number)o).doubleValue();
    if (o instanceof Data) return ((Data)o).toD();
    return s2d(o.toString());
  }
  public static Object d2o(double d) { return Double.valueOf(d); }
  /** Reads a table file (KEY = value a line, '!' or '#' starting a comment) named by a path or an
   *  option-tree name. */
  public static Table o2t(String name, Midas M) {
    TextFile tf = new TextFile(M, name);
    tf.open(1);
    Table t = new Table();
    for (String s; (s = tf.readProper()) != null; ) {
      int i = s.indexOf('=');
      if (i > 0) t.put(s.substring(0, i).trim(), s.substring(i+1).trim());
    }
    tf.close();
    return t;
  }

  public static short unpackI(byte[] b, int off) { return unpackI(b, off, (byte)'E'); }
  public static short unpackI(byte[] b, int off, byte rep) {
    return big(rep) ? (short)(((b[off]&0xff)<<8) | (b[off+1]&0xff)) : (short)(((b[off+1]&0xff)<<8) | (b[off]&0xff));
  }
  public static int unpackL(byte[] b, int off) { return unpackL(b, off, (byte)'E'); }
  public static int unpackL(byte[] b, int off, byte rep) {
    int v = 0;
    for (int i = 0; i < 4; i++) v |= (b[off + (big(rep) ? 3-i : i)] & 0xff) << (8*i);
    return v;
  }
  public static long unpackX(byte[] b, int off) { return unpackX(b, off, (byte)'E'); }
  public static long unpackX(byte[] b, int off, byte rep) {
    long v = 0;
    for (int i = 0; i < 8; i++) v |= (long)(b[off + (big(rep) ? 7-i : i)] & 0xff) << (8*i);
    return v;
  }
  public static float unpackF(byte[] b, int off, byte rep) { return Float.intBitsToFloat(unpackL(b, off, rep)); }
  public static double unpackD(byte[] b, int off, byte rep) { return Double.longBitsToDouble(unpackX(b, off, rep)); }
  public static String unpackS(byte[] b, int off, int n) {
    int len = 0;
    while (len < n && off+len < b.length && b[off+len] != 0) len++;
    return new String(b, off, len, java.nio.charset.StandardCharsets.ISO_8859_1).trim();
  }

  public static void packI(byte[] b, int off, short v) { b[off] = (byte)v; b[off+1] = (byte)(v>>8); }
  public static void packL(byte[] b, int off, int v) { for (int i = 0; i < 4; i++) b[off+i] = (byte)(v>>(8*i)); }
  public static void packX(byte[] b, int off, long v) { for (int i = 0; i < 8; i++) b[off+i] = (byte)(v>>(8*i)); }
  public static void packF(byte[] b, int off, float v) { packL(b, off, Float.floatToIntBits(v)); }
  public static void packD(byte[] b, int off, double v) { packX(b, off, Double.doubleToLongBits(v)); }
  public static void packS(byte[] b, int off, int n, String s) {
    for (int i = 0; i < n; i++) b[off+i] = (i < s.length()) ? (byte)s.charAt(i) : (byte)' ';
  }

  /** Reverses the bytes of each bps-byte scalar in the n bytes from off. */
  public static void swap(byte[] b, int off, int n, int bps) {
    if (bps == 2) swap2(b, off, n/2);
    else if (bps == 4) swap4(b, off, n/4);
    else if (bps == 8) for (int i = off; i < off+n; i += 8) packX(b, i, unpackX(b, i, (byte)'I'));
  }
  /** Reverses the bytes of n 2-byte words from off. */
  public static void swap2(byte[] b, int off, int n) {
    for (int i = 0; i < n; i++, off += 2) { byte t = b[off]; b[off] = b[off+1]; b[off+1] = t; }
  }
  /** Reverses the bytes of n 4-byte words from off. */
  public static void swap4(byte[] b, int off, int n) {
    for (int i = 0; i < n; i++, off += 4) {
      byte t = b[off]; b[off] = b[off+3]; b[off+3] = t;
      t = b[off+1]; b[off+1] = b[off+2]; b[off+2] = t;
    }
  }

  /** Typed copies of a byte buffer (read: fill them from the bytes), and back (write: copy the
   *  values into the bytes). */
  public static float[] castF(byte[] b, boolean read) {
    float[] x = new float[b.length/4];
    if (read) for (int i = 0; i < x.length; i++) x[i] = Float.intBitsToFloat(unpackL(b, 4*i));
    return x;
  }
  public static short[] castI(byte[] b, boolean read) {
    short[] x = new short[b.length/2];
    if (read) for (int i = 0; i < x.length; i++) x[i] = unpackI(b, 2*i);
    return x;
  }
  public static int[] castL(byte[] b, boolean read) {
    int[] x = new int[b.length/4];
    if (read) for (int i = 0; i < x.length; i++) x[i] = unpackL(b, 4*i);
    return x;
  }
  public static void uncast(float[] x, byte[] b, boolean write) {
    if (write) for (int i = 0; i < x.length && 4*i+3 < b.length; i++) packF(b, 4*i, x[i]);
  }
  public static void uncast(short[] x, byte[] b, boolean write) {
    if (write) for (int i = 0; i < x.length && 2*i+1 < b.length; i++) packI(b, 2*i, x[i]);
  }
  public static void uncast(int[] x, byte[] b, boolean write) {
    if (write) for (int i = 0; i < x.length && 4*i+3 < b.length; i++) packL(b, 4*i, x[i]);
  }
}
