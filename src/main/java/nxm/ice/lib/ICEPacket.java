package nxm.ice.lib;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Time;

/**
 * Class ICEPacket is the 64-byte header that stands before each packet of data, and the packet
 * handler of a data file whose PACKET keyword is ICE. Fields are little-endian; as a type 3000
 * record the columns are these subrecords:
 * <pre>
 * col name  fmt byte  meaning
 *  1  KEYS  1A    0   "ICEPKT"
 *  2  TYPE  SB    8   header type, 1
 *  3  MODE  SB    9   'S' scalar or 'C' complex data
 *  4  BPS   SB   10   bytes per scalar of the data
 *  5  SPARE SB   11   0
 *  6  COUNT SL   12   packet count of the channel, from 0
 *  7  SIZE  SL   16   data samples in the packet
 *  8  CHAN  SL   20   channel, from 1
 *  9  BYTES SL   24   data bytes in the packet
 * 10  DELTA SD   28   sample interval (sec)
 * 11  TCS   SL   36   time code valid flag: 1 valid, 0 none
 * 12  TCO   SD   40   sample of the packet that the time code is the time of
 * 13  TCWS  SD   48   time code whole seconds (J1950)
 * 14  TCFS  SD   56   time code fractional seconds
 * </pre>
 */
public class ICEPacket
{

  public byte[] buf = new byte[64];

  /**
   * Sets t to the time of sample offset of the packet: the time code moved by (offset-TCO)*delta,
   * so a delta of 0 gives the time code itself. Returns the valid flag; t is left as it was when
   * that is 0.
   */
  public int getTC (Time t, double offset, double delta) {
    int tcs = Convert.unpackL(buf, 36);
    if (tcs > 0) t.fromTime(new Time(Convert.unpackD(buf, 48, (byte)'E'), Convert.unpackD(buf, 56, (byte)'E') + (offset-getTCO())*delta));
    return tcs;
  }

  public double getTCO() { return Convert.unpackD(buf, 40, (byte)'E'); }
  public int getCount() { return Convert.unpackL(buf, 12); }
  public int getSize() { return Convert.unpackL(buf, 16); }
  public int getChannel() { return Convert.unpackL(buf, 20); }
  /** The packets of a file all have the size of its first, whose header the file's handler holds after open. */
  public int getFixedSize() { return getSize(); }

  public String listHeader() {
    Time t = new Time();
    int tcs = getTC(t, getTCO(), 0.);
    return "ICEPacket count="+getCount()+" size="+getSize()+" chan="+getChannel()+" tcs="+tcs+" tco="+getTCO()+" time="+t.toString(9);
  }

}	// end of ICEPacket
