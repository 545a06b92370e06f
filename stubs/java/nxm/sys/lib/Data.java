/*
 * Holds size elements in a little-endian byte array of size times bpe bytes, where bps is the
 * bytes of one scalar and spa the scalars of one element; setType and setSize keep the three
 * consistent and keep the old bytes up to the new length. Typed getters and setters pass through
 * getD and setD, which round for integer types, except that type X reads and writes its 8 bytes
 * directly. Indexes count scalars, not elements. Data(byte[]) holds the given array itself, and
 * Data(String) swaps in the string's own bytes.
 */
package nxm.sys.lib;

/** Stand-in for the host framework's typed data buffer: size elements of a format such as "SF"
 *  (S scalar or C complex, then the type B I L X F D, or A for text), held as bytes in the host's
 *  little-endian order. Element access by index counts scalars. */
public class Data {
  public byte[] buf;
  public int size, bpe, bps, spa = 1;
  public byte type;

  public Data(int n, int spa, byte type) { this.spa = spa; setType(type); setSize(n); }
  public Data(int n, String format) {
    spa = spaOf(format);
    setType((byte)format.charAt(1));
    setSize(n);
  }
  public Data(int v) { this(1, "SL"); setL(0, v); }
  public Data(double v) { this(1, "SD"); setD(0, v); }
  public Data(float v) { this(1, "SF"); setD(0, v); }
  public Data(String s) { this(s.length(), "SA"); buf = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1); }
  public Data(float[] v) { this(v.length, "SF"); for (int i = 0; i < v.length; i++) setD(i, v[i]); }
  public Data(int[] v) { this(v.length, "SL"); for (int i = 0; i < v.length; i++) setL(i, v[i]); }
  public Data(short[] v) { this(v.length, "SI"); for (int i = 0; i < v.length; i++) setL(i, v[i]); }
  public Data(byte[] v) { this(v.length, "SB"); buf = v; }

  /** Scalars an element of the format: 2 for C (complex), a digit as given, else 1. */
  public static int spaOf(String format) {
    char c = format.charAt(0);
    return Character.isDigit(c) ? c-'0' : (c == 'C') ? 2 : 1;
  }
  public static int bytesOf(byte type) {
    switch (type) {
      case 'B': case 'A': return 1;
      case 'I': return 2;
      case 'L': case 'F': return 4;
      case 'X': case 'D': return 8;
      default: throw new MidasException("Unsupported data type " + (char)type);
    }
  }
  public String getFormat() { return "" + (spa == 2 ? 'C' : 'S') + (char)type; }
  public void setType(byte t) { type = t; bps = bytesOf(t); bpe = bps*spa; if (buf != null) setSize(size); }
  public void setSize(int n) {
    size = n;
    byte[] b = new byte[n*bpe];
    if (buf != null) System.arraycopy(buf, 0, b, 0, Math.min(b.length, buf.length));
    buf = b;
  }
  public int getBufLength() { return buf.length; }
  /** Number of scalars held. */
  public int scalars() { return buf.length / bps; }

  public double getD(int i) {
    int o = i*bps;
    switch (type) {
      case 'B': case 'A': return buf[o];
      case 'I': return Convert.unpackI(buf, o);
      case 'L': return Convert.unpackL(buf, o);
      case 'X': return Convert.unpackX(buf, o);
      case 'F': return Convert.unpackF(buf, o, (byte)'E');
      default: return Convert.unpackD(buf, o, (byte)'E');
    }
  }
  public void setD(int i, double v) {
    int o = i*bps;
    switch (type) {
      case 'B': case 'A': buf[o] = (byte)Math.round(v); break;
      case 'I': Convert.packI(buf, o, (short)Math.round(v)); break;
      case 'L': Convert.packL(buf, o, (int)Math.round(v)); break;
      case 'X': Convert.packX(buf, o, Math.round(v)); break;
      case 'F': Convert.packF(buf, o, (float)v); break;
      default: Convert.packD(buf, o, v);
    }
  }
  public long getX(int i) { return (type == 'X') ? Convert.unpackX(buf, i*bps) : (long)getD(i); }
  public int getL(int i) { return (int)getX(i); }
  public int getP(int i) { return getL(i); }
  public short getI(int i) { return (short)getL(i); }
  public byte getB(int i) { return (byte)getL(i); }
  public float getF(int i) { return (float)getD(i); }
  public void setL(int i, int v) { if (type == 'X') Convert.packX(buf, i*bps, v); else setD(i, v); }
  public void setF(int i, float v) { setD(i, v); }
  public void setI(int i, short v) { setD(i, v); }

  public int toL() { return getL(0); }
  public double toD() { return getD(0); }
  public float toF() { return getF(0); }
  public String toString() {
    if (type == 'A') return Convert.unpackS(buf, 0, buf.length);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < scalars(); i++) sb.append(i > 0 ? "," : "").append(type == 'F' || type == 'D' ? "" + getD(i) : "" + getX(i));
    return (scalars() == 1) ? sb.toString() : "(" + sb + ")";
  }

  public float[] castF(boolean read) {
    float[] x = new float[scalars()];
    if (read) for (int i = 0; i < x.length; i++) x[i] = getF(i);
    return x;
  }
  public void toArray(float[] x) { for (int i = 0; i < x.length && i < scalars(); i++) x[i] = getF(i); }
  public void toArray(int[] x) { for (int i = 0; i < x.length && i < scalars(); i++) x[i] = getL(i); }

  /** A copy holding the same values as the given type. */
  public Data convertTo(char t) {
    Data d = new Data(size, "" + (spa == 2 ? 'C' : 'S') + t);
    for (int i = 0; i < scalars(); i++) d.setD(i, getD(i));
    return d;
  }
  /** Converts n scalars of this buffer from offset boff (bytes) into d, from offset doff (scalars). */
  public void copyTo(int boff, Data d, int doff, int n) {
    for (int i = 0; i < n; i++) d.setD(doff + i, getD(boff/bps + i));
  }

  /** n elements of format fmt read from b at off in representation rep. */
  public static Data fromBuffer(byte[] b, byte rep, int off, int n, String fmt) {
    Data d = new Data(n, fmt);
    System.arraycopy(b, off, d.buf, 0, d.buf.length);
    if (rep == 'I') Convert.swap(d.buf, 0, d.buf.length, d.bps);
    return d;
  }

  public void packD(int off, double v) { Convert.packD(buf, off, v); }
  public void packI(int off, short v) { Convert.packI(buf, off, v); }
  public void packL(int off, int v) { Convert.packL(buf, off, v); }
  public void packS(int off, int n, String s) { Convert.packS(buf, off, n, s); }
  public double unpackD(int off) { return Convert.unpackD(buf, off, (byte)'E'); }
  public short unpackI(int off) { return Convert.unpackI(buf, off); }
  public int unpackL(int off) { return Convert.unpackL(buf, off); }
  public String unpackS(int off, int n) { return Convert.unpackS(buf, off, n); }
}
