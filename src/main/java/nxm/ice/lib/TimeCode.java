package nxm.ice.lib;

import nxm.sys.lib.Convert;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Time;

/**
 * Class TimeCode reads and writes time codes carried in raw samples. The samples are 16-bit words
 * (little-endian, offsets in bytes, counts in words) and bit 0 of each word carries the code one
 * bit a word, most significant bit first: a 16-bit sync 0xFA37, the whole seconds (J1950, 32 bits
 * unsigned), the fractional seconds in nanoseconds (32 bits) and a 16-bit check (the sum of the
 * four 16-bit halves of the two times, xor 0x5A5A): 96 words. The time of a code is that of its
 * first word. Fill words (all others) have bit 0 clear. Codes follow one another every second
 * (getHack samples); every mode of DevIce.tcmodeList uses this layout, on SI data.
 */
public class TimeCode
{

  private static final int SYNC = 0xFA37, NBITS = 96;

  /** Time of the next code to insert, or of the last code found. */
  public Time time = new Time();

  private boolean first;

  /** A name of DevIce.tcmodeList (or none); all modes share the layout above. */
  public void setMode (String s) {
    if (Parser.find(DevIce.tcmodeList, s, 0) == 0 && s.length() > 0) throw new MidasException("Invalid time code mode "+s+", choose from "+DevIce.tcmodeList);
  }

  /** Samples from one code to the next. */
  public int getHack (double delta) { return (int)Math.round(1.0/delta); }

  /** Starts inserting at t: the first code goes at the first whole second at or after t. */
  public void setTime (Time t) { time.fromTime(t); first = true; }

  /** Samples from the last code (or from the time set) to the next one; time becomes the next code's time. */
  public int nextHack (double delta) {
    double f = time.getFSec();
    int n = first ? (int)Math.round(((f > 0) ? 1.0-f : 0.)/delta) : getHack(delta);
    first = false;
    time.addSec(n*delta);
    return n;
  }

  /** Writes the code of time into the n words at off (96 of them, the rest are fill). */
  public void setTimeCodeWords (byte[] b, int off, int n) {
    long[] v = fields(time);
    for (int i = 0; i < n; i++) setBit(b, off+2*i, (i < NBITS) ? (int)(v[i/32] >>> (31-i%32)) : 0);
  }

  public void setFillWords (byte[] b, int off, int n) {
    for (int i = 0; i < n; i++) setBit(b, off+2*i, 0);
  }

  /** Index (in words from off) of the first whole code in the n words at off, decoded into time; -1 if none. */
  public int findTimeCodeWords (byte[] b, int off, int n) {
    for (int i = 0; i+NBITS <= n; i++) {
      long[] v = new long[3];
      for (int j = 0; j < NBITS; j++) v[j/32] = (v[j/32] << 1) | (Convert.unpackI(b, off+2*(i+j)) & 1);
      long ws = ((v[0] & 0xFFFF) << 16) | (v[1] >>> 16), ns = ((v[1] & 0xFFFF) << 16) | (v[2] >>> 16);
      if ((v[0] >>> 16) == SYNC && (v[2] & 0xFFFF) == check(ws, ns) && ns < 1000000000L) { time = new Time(ws, ns*1e-9); return i; }
    }
    return -1;
  }

  /** The 96 bits of the code of t as three 32-bit words. */
  private static long[] fields (Time t) {
    long ws = (long)t.getWSec() & 0xFFFFFFFFL, ns = Math.round(t.getFSec()*1e9);
    if (ns >= 1000000000L) { ws++; ns -= 1000000000L; }
    return new long[] { ((long)SYNC << 16) | (ws >>> 16), ((ws & 0xFFFF) << 16) | (ns >>> 16), ((ns & 0xFFFF) << 16) | check(ws, ns) };
  }

  private static long check (long ws, long ns) {
    return (((ws >>> 16) + (ws & 0xFFFF) + (ns >>> 16) + (ns & 0xFFFF)) ^ 0x5A5A) & 0xFFFF;
  }

  private static void setBit (byte[] b, int off, int bit) {
    Convert.packI(b, off, (short)((Convert.unpackI(b, off) & ~1) | (bit & 1)));
  }

}	// end of TimeCode
