/*
 * Tests the icevrt primitive by running it through the shell on a 256-scalar little-endian file.
 * M2V packs the file into a VRT stream, V2M unpacks that stream, and BYP passes the file through.
 * V2M on a file with no packets must fail. A second test builds one VRTPacket directly and reads
 * its big-endian words back to check the header, time and trailer layout.
 */
package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import nxm.ice.lib.VRTPacket;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IcevrtTest {
  @TempDir Path dir;
  /**
   * JUnit makes a new test instance for each test method, so each test gets its own Midas and its
   * own temporary folder.
   */
  Midas M = new Midas(new Table());

  /** M2V writes an IEEE VRT stream; V2M of it and BYP give back the input. */
  @Test
  void packsUnpacksAndBypasses() {
    // The input has type 1000, format SI, subsize 1 and is little-endian (EEEI). Its scalars count
    // up from -100.
    String in = TestFiles.input(M, dir, "in", 1000, "SI", 1, "EEEI");
    Shell.runCommand(M, "icevrt IN=" + in + " OUT=" + dir + "/vrt /MODE=M2V /SID=7");
    DataFile v = new DataFile(M, dir + "/vrt");
    v.open(1);
    // The packed stream must be big-endian (IEEE) and carry a PACKET keyword of VRT.
    assertEquals("IEEE", v.getDataRep());
    assertEquals("VRT", v.keywords.getMain("PACKET"));
    v.close();
    Shell.runCommand(M, "icevrt IN=" + dir + "/vrt OUT=" + dir + "/back /MODE=V2M");
    // Unpacking must restore the little-endian rep and all 256 original scalars.
    assertEquals("EEEI", TestFiles.output(M, dir + "/back", 256).getDataRep());
    Shell.runCommand(M, "icevrt IN=" + in + " OUT=" + dir + "/byp /MODE=BYP");
    // BYP copies the data (output checks all 256 scalars) but must not mark the output as
    // packetized.
    assertNull(TestFiles.output(M, dir + "/byp", 256).keywords.getMain("PACKET"));
    // The plain input has no PACKET keyword, so unpacking it as VRT must raise a MidasException.
    assertThrows(MidasException.class, () -> Shell.runCommand(M, "icevrt IN=" + in + " OUT=" + dir + "/bad /MODE=V2M"));
  }

  /** Header, stream id, class id (bits, complex), UTC seconds, picoseconds and trailer flags. */
  @Test
  void headerCarriesSizeTimeAndFlags() {
    VRTPacket p = new VRTPacket("CI", Parser.mask(VRTPacket.flagsList, "Valid", 0));
    p.setSID(7);
    p.setBits(32);
    p.setBytes(1440);
    // The time is given on the framework's scale; the seconds word checked at byte 16 must read 5,
    // so 631152000 is taken off.
    p.setTC(631152000 + 5, 0.5);
    ByteBuffer b = ByteBuffer.wrap(p.buf);
    // With 1440 payload bytes, the packet is 360 payload words plus 8 others, giving the size
    // field of 368 that is ORed into the first word. The second word is the stream id 7.
    assertArrayEquals(new int[] {0x1C600000 | 368, 7, 0, 0x120, 5}, new int[] {b.getInt(0), b.getInt(4), b.getInt(8), b.getInt(12), b.getInt(16)});
    // The fractional 0.5 s is stored as picoseconds in a 64-bit field at byte 20: 0.5 × 1e12 =
    // 500000000000.
    assertEquals(500000000000L, b.getLong(20));
    // The trailer word at byte 28 must hold exactly the two bits that the Valid flag mask sets.
    assertEquals((1<<30) | (1<<18), b.getInt(28));
  }
}
