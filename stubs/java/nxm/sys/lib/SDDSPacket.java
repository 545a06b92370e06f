package nxm.sys.lib;

/** Stand-in for the host framework's SDDS packet header: the 64 bytes before each 1024 data bytes
 *  of an SDDS packet (1088 in all), and the packet handler of data files whose packets are SDDS.
 *  Layout (this stand-in's own; little-endian; bytes 8 to 63 are those sent on the network):
 *  <pre>
 *  byte fmt meaning
 *   0   SB  'S' scalar or 'C' complex data
 *   1   SB  bytes per scalar
 *   4   SL  tag: time of the packet's first sample in ticks of 1/66.7 MHz, low 32 bits
 *   8   SI  sequence count, 16 bits; counts with the low five bits all set are skipped
 *  10   SI  time code valid flag: 1 valid, 0 none
 *  12   SL  sample of the packet that the time code is the time of
 *  16   SD  sample interval (sec)
 *  24   SD  time code whole seconds (J1950)
 *  32   SD  time code fractional seconds
 *  </pre> */
public class SDDSPacket {
  public byte[] buf = new byte[64];

  public SDDSPacket() { this("SI", 2); }
  /** Packets of data of the format's mode (S or C) with n bytes a scalar. */
  public SDDSPacket(String format, int n) { buf[0] = (byte)format.charAt(0); buf[1] = (byte)n; }

  public int getCount() { return Convert.unpackI(buf, 8) & 0xFFFF; }
  public void setCount(int n) { Convert.packI(buf, 8, (short)n); }
  public void upCount() {
    int n = getCount() + 1;
    if ((n & 31) == 31) n++;
    setCount(n & 0xFFFF);
  }

  /** Sets the time code: wsec+fsec is the time of sample off; all zero clears it. A valid code
   *  also sets the tag to the time of the first sample. */
  public void setTC(int off, double delta, double wsec, double fsec) {
    boolean ok = (wsec != 0 || fsec != 0);
    Convert.packI(buf, 10, (short)(ok ? 1 : 0));
    Convert.packL(buf, 12, off);
    Convert.packD(buf, 16, delta);
    Convert.packD(buf, 24, wsec);
    Convert.packD(buf, 32, fsec);
    if (ok) Convert.packL(buf, 4, (int)((long)wsec * 66700000L + Math.round((fsec - off*delta) * 66.7e6)));
  }
  /** Time of the packet's first sample, or null without a valid time code. */
  public Time getTC() { return getTC(null, buf); }
  /** As getTC() for the header at addr+off in native memory; the time goes into t unless t is null. */
  public static Time getTC(Time t, int off, long addr) {
    byte[] b = new byte[64];
    Native.p2ja(addr, off, b, 0, 64);
    return getTC(t, b);
  }
  private static Time getTC(Time t, byte[] b) {
    if (Convert.unpackI(b, 10) == 0) return null;
    Time tc = new Time(Convert.unpackD(b, 24, (byte)'E'), Convert.unpackD(b, 32, (byte)'E') - Convert.unpackL(b, 12) * Convert.unpackD(b, 16, (byte)'E'));
    return (t == null) ? tc : t.fromTime(tc);
  }

  public void getBuffer(byte[] b, int off) { System.arraycopy(buf, 0, b, off, 64); }
  /** Samples in the 1024 data bytes. */
  public int getSize() { return 1024 / (buf[1] * (buf[0] == 'C' ? 2 : 1)); }

  public String listHeader() {
    Time t = getTC();
    return "SDDSPacket seq=" + getCount() + " tag=" + Convert.unpackL(buf, 4) + " time=" + (t == null ? "none" : t.toString(9));
  }
}
