package nxm.ice.lib;

import java.nio.ByteBuffer;

/**
 * Class VRTPacket is the template of a VITA-49 IF data packet header that the VRT core puts
 * around each payload: 8 big-endian words (32 bytes). Word 0 holds the packet type (IF data with
 * stream id), the class id and trailer bits, the timestamp kinds (UTC seconds, real-time
 * picoseconds) and the packet size in words; then come the stream id, the class id (no OUI;
 * packet class = bits per element, +0x100 when complex), the integer and fractional timestamp,
 * and the trailer word that follows the payload.
 */
public class VRTPacket
{

  /** Trailer indicators: flag n (from 0) sets enable bit 31-n and indicator bit 19-n. */
  public static String flagsList = "CalTime,Valid,RefLock,AGC,Signal,SpecInv,OverRange,SampleLoss";

  private static final double J1970 = 631152000.0;	// 1970 in J1950 seconds

  public byte[] buf = new byte[32];
  private ByteBuffer bb = ByteBuffer.wrap(buf);
  private int cx;

  public VRTPacket(String format, int flags) {
    cx = (format.charAt(0) == 'C') ? 0x100 : 0;
    bb.putInt(0, 0x1C600000 | 8);
    int trl = 0;
    for (int n = 0; n < 8; n++) if ((flags & (1<<n)) != 0) trl |= (1<<(31-n)) | (1<<(19-n));
    bb.putInt(28, trl);
  }

  public void setSID(int sid) {bb.putInt(4, sid);}
  public void setBits(int bits) {bb.putInt(12, cx | bits);}
  /** Payload bytes; the size counts the 8 header and trailer words and the payload words. */
  public void setBytes(int bytes) {bb.putInt(0, (bb.getInt(0) & 0xFFFF0000) | (8 + (bytes+3)/4));}
  /** J1950 seconds: whole seconds since 1970 and picoseconds. */
  public void setTC(double wsec, double fsec) {
    bb.putInt(16, (int)(long)(wsec - J1970));
    bb.putLong(20, Math.round(fsec*1e12));
  }

}	// end of VRTPacket
