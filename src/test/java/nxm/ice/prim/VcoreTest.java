/*
 * Tests the vcore primitive in three ways, each run through the shell on files made by the file
 * helper. One test runs a FIR core with /BY2, then checks core registers and the output header and
 * length. One test runs a JVM core fed by a load file that icejvm writes, then checks the mailbox
 * registers. One test checks the exact error messages for an unknown core signature and for a bad
 * lane count. Each register check opens a fresh MDevIce, so the asserts depend on that device
 * still holding the values the vcore run left.
 */
package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import nxm.ice.lib.MDevIce;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VcoreTest {
  @TempDir Path dir;

  /**
   * Writes n scalars of the given format as a type 1000 file with a 0.001 delta. The first 31
   * scalars form a symmetric triangle that rises from 614 at index 0 to a peak of 2114 at index
   * 15, then falls back to 614 at index 30. Later scalars equal their index. The 31-scalar SL file
   * serves as FIR taps.
   */
  private String file(Midas M, String name, String fmt, int n) {
    String f = dir.resolve(name).toString();
    DataFile d = new DataFile(M, f, "1000", fmt, 0);
    d.setXDelta(0.001);
    // Mode 2 is output; the flags passed to the constructor were 0.
    d.open(2);
    Data b = d.getDataBuffer(n);
    for (int i = 0; i < b.scalars(); i++) b.setD(i, (i < 31) ? 2114 - Math.abs(15 - i) * 100 : i);
    d.write(b);
    d.close();
    return f;
  }

  private int reg(int addr) { MDevIce d = new MDevIce(); d.open(); return d.read(addr); }

  /** /BY2 halves the taps, takes the input as complex and doubles the decimation of the header. */
  @Test
  void firBy2StreamsThroughCore() {
    Midas M = new Midas(new Table());
    // The input holds 100 SI scalars and the tap file holds the 31-scalar triangle.
    String in = file(M, "in", "SI", 100), taps = file(M, "taps", "SL", 31), out = dir.resolve("out").toString();
    // P2=2 is the decimation. /BY2 doubles it, which is why the output delta asserted below is
    // 0.001 × 2 × 2 = 0.004.
    Shell.runCommand(M, "vcore FIR IN=" + in + " OUT=" + out + " P1=" + taps + " P2=2 /BY2 /GAIN=6");
    assertEquals(0x2000, reg(36));
    assertEquals(0x0801, reg(0));
    DataFile o = new DataFile(M, out);
    o.open(1);
    assertEquals("SI", o.getFormat());
    assertEquals(0.004, o.getXDelta(), 1e-12);
    // The output buffer asks for 200 elements, but the output holds exactly 100, so the read must
    // return 100.
    assertEquals(100, o.read(o.getDataBuffer(200)));
    o.close();
  }

  /** icejvm's load file goes to the core as 12-bit words; the message gets the mailbox's answer. */
  @Test
  void jvmLoadsFirmwareAndSendsMessage() {
    Midas M = new Midas(new Table());
    String jlf = dir.resolve("pml").toString(), in = file(M, "in", "SI", 10);
    // icejvm writes the load file for the class given by JCF to the path in JLF. The vcore run
    // then reads that file through /JF.
    Shell.runCommand(M, "icejvm JCF=nxm.ice.lib.IcePMLite JLF=" + jlf);
    Shell.runCommand(M, "vcore JVM IN=" + in + " OUT=" + dir.resolve("out") + " /JF=" + jlf + " /MSG=RB");
    assertEquals(0x600, reg(4));
    assertEquals(0x00080001, reg(0x1002));
    // The unsigned shift keeps only the top byte of the register, so the sign bit of 0xAA does not
    // affect the comparison.
    assertEquals(0xAA, reg(0x1000) >>> 24);
  }

  /**
   * Unknown core signatures and unsupported lane counts must each raise a MidasException whose
   * message names the bad value exactly.
   */
  @Test
  void rejectsUnknownSigAndLaneCount() {
    Midas M = new Midas(new Table());
    String in = file(M, "in", "SI", 10), out = dir.resolve("out").toString();
    MidasException e = assertThrows(MidasException.class, () -> Shell.runCommand(M, "vcore BOGUS IN=" + in + " OUT=" + out));
    assertEquals("Unsupported Core Sig=BOGUS", e.getMessage());
    e = assertThrows(MidasException.class, () -> Shell.runCommand(M, "vcore PCIE IN=" + in + " OUT=" + out + " /LANES=3"));
    assertEquals("Illegal lane count 3", e.getMessage());
  }
}
