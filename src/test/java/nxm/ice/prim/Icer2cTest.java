/*
 * Runs icer2c on a real SI input at FREQ 1e5. It checks for complex integer output at 2e-6
 * spacing, which is half the spacing iceqtfd gives with DEC=2 on the same kind of input.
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

class Icer2cTest {
  @TempDir Path dir;

  @Test
  void turnsRealIntoComplexPairs() {
    Midas M = new Midas(new Table());
    String in = TestFiles.input(M, dir, "in", 1000, "SI", 1, "EEEI");
    Shell.runCommand(M, "icer2c IN=" + in + " OUT=" + dir + "/out FREQ=1e5");
    DataFile o = TestFiles.output(M, dir + "/out", 256);
    assertEquals("CI", o.getFormat());
    assertEquals(2e-6, o.getXDelta(), 1e-15);
  }
}
