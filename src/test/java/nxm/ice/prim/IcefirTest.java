/*
 * Runs icefir on an SI input through an SF filter file, both made by TestFiles.input, decimating
 * by 4. It checks that the output spacing is 4e-6 and that the output keeps the SI format.
 */
package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IcefirTest {
  @TempDir Path dir;

  @Test
  void filtersThroughTheCardWithDecimation() {
    Midas M = new Midas(new Table());
    String in = TestFiles.input(M, dir, "in", 1000, "SI", 1, "EEEI");
    String fir = TestFiles.input(M, dir, "fir", 1000, "SF", 1, "EEEI");
    Shell.runCommand(M, "icefir IN=" + in + " OUT=" + dir + "/out FIR=" + fir + " /DEC=4");
    DataFile o = TestFiles.output(M, dir + "/out", 256);
    assertEquals(4e-6, o.getXDelta(), 1e-15);
    assertEquals("SI", o.getFormat());
  }
}
