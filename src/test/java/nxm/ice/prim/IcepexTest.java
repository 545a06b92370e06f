package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IcepexTest {
  @TempDir Path dir;

  @Test
  void generatesSymbolStreamAndAnalysesIt() {
    Midas M = new Midas(new Table());
    String out = dir.resolve("pex").toString();
    Shell.runCommand(M, "icepex /GENERATE /LANES=4 OUT=" + out);
    DataFile df = new DataFile(M, out);
    df.open(1);
    assertEquals(2000, df.type);
    assertEquals(8, df.getSubsize());
    assertTrue(df.getSize() > 0);
    df.close();
    Shell.runCommand(M, "icepex IN1=" + out + " /ECHO=DLP");
  }
}
