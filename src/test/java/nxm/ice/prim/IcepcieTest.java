/*
 * Passes a type 2000 SI input with 4 elements per frame through icepcie. It checks that the output
 * keeps type 2000 and subsize 4 and holds 256 frames.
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

class IcepcieTest {
  @TempDir Path dir;

  @Test
  void passesLaneFramesThroughThePCIeCore() {
    Midas M = new Midas(new Table());
    String in = TestFiles.input(M, dir, "in", 2000, "SI", 4, "EEEI");
    Shell.runCommand(M, "icepcie IN=" + in + " OUT=" + dir + "/out");
    DataFile o = TestFiles.output(M, dir + "/out", 1024);
    assertEquals(2000, o.type);
    assertEquals(4, o.getSubsize());
    assertEquals(256, o.getSize());
  }
}
