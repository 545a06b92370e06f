/*
 * Tests icetfdd's decimation set-ups and the filter files it reads from nxm.ice.dat. run runs the
 * command at FREQ 1e5 with extra arguments and returns the output header through TestFiles.output.
 * Each call writes the same out file again.
 */
package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IcetfddTest {
  @TempDir Path dir;
  Midas M = new Midas(new Table());

  DataFile run(String in, String args) {
    Shell.runCommand(M, "icetfdd IN=" + in + " OUT=" + dir + "/out FREQ=1e5 " + args);
    return TestFiles.output(M, dir + "/out", 256);
  }

  /** Plain (cfir_80, pfir_80), resampling (dfir_25, res_10x2048_90) and DEC 1 (the "f" filters). */
  @Test
  void decimatesWithAndWithoutRatio() {
    String in = TestFiles.input(M, dir, "in", 1000, "SI", 1, "EEEI");
    assertEquals(4e-6, run(in, "DEC=4").getXDelta(), 1e-15);
    // /RATIO=1.25 with DEC=4 shortens the spacing to 4e-6 / 1.25 = 3.2e-6.
    assertEquals(3.2e-6, run(in, "DEC=4 /RATIO=1.25").getXDelta(), 1e-15);
    DataFile o = run(in, "DEC=1 /OFMT=CI");
    assertEquals("CI", o.getFormat());
    // DEC=1 with CI output gives 2e-6, the same spacing icer2c gives.
    assertEquals(2e-6, o.getXDelta(), 1e-15);
  }

  /** Every filter file holds symmetric I taps that sum to 1.0 (65536). */
  @Test
  void filterFilesHaveUnityGain() {
    for (String f : "qtfir_2,qtfir_4,qtfir_8,qtfir_16,qtfir_32,cfir_80,cfir_80f,pfir_80,pfir_80f,dfir_25,res_10x2048_90,res_8x256_90".split(",")) {
      DataFile df = new DataFile(M, "nxm.ice.dat." + f);
      df.open(BaseFile.INPUT);
      int n = (int)df.getSize(), sum = 0;
      // Reads the taps as ints ('L') so they can be summed exactly.
      Data d = df.getDataBuffer(n, (byte)'L');
      df.read(d);
      assertEquals("SI", df.getFormat(), f);
      // Symmetry is checked pairwise: tap i must equal tap n-1-i.
      for (int i = 0; i < n; i++) { sum += d.getL(i); assertEquals(d.getL(i), d.getL(n-1-i), f); }
      // 65536 taps' worth in fixed point stands for a gain of 1.0.
      assertEquals(65536, sum, f);
      df.close();
    }
  }
}
