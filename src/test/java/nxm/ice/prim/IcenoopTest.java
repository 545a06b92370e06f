/*
 * Checks that icenoop keeps every dec-th sample when the transfer length /TL splits the 100 input
 * samples into blocks. Each input scalar holds its own index, so every output value shows which
 * input scalar it came from.
 */
package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.io.TempDir;

class IcenoopTest {
  @TempDir Path dir;

  /** 100 samples whose scalars count up, through blocks of 7 or 10 samples. */
  @ParameterizedTest
  @CsvSource({"SI,1,7", "SI,3,10", "CF,3,10"})
  void keepsEveryDecthSampleAcrossBlocks(String fmt, int dec, int tl) {
    Midas M = new Midas(new Table());
    String in = dir.resolve("in").toString(), out = dir.resolve("out").toString();
    DataFile d = new DataFile(M, in, "1000", fmt, 0);
    d.open(2);
    Data b = d.getDataBuffer(100);
    // For CF data scalars() is 200, so complex sample i holds 2i and 2i+1.
    for (int i = 0; i < b.scalars(); i++) b.setD(i, i);
    d.write(b);
    d.close();
    Shell.runCommand(M, "icenoop IN=" + in + " OUT=" + out + " DEC=" + dec + " /TL=" + tl);
    DataFile o = new DataFile(M, out);
    o.open(1);
    assertEquals(dec, o.getXDelta());
    Data r = o.getDataBuffer(200);
    int n = o.read(r), spa = o.getSPA();
    // The count rounds up: 100 samples for dec 1, and (100+2)/3 = 34 for dec 3.
    assertEquals((100 + dec - 1) / dec, n);
    // Output scalar i comes from input sample (i/spa)*dec. Example for CF with dec 3: scalar 3 is
    // the imaginary part of output 1, which is input sample 3, so its value is 3*3*2... that is,
    // 1*3*2 + 1 = 7.
    for (int i = 0; i < n * spa; i++) assertEquals((i / spa) * dec * spa + i % spa, r.getD(i));
    o.close();
  }
}
