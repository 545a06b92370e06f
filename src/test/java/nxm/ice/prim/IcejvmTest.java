package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IcejvmTest {
  @TempDir Path dir;
  int codeLen;

  /** The load words of icejvm's load file for class jcf; codeLen is its code length. */
  byte[] compile(String jcf) {
    Midas M = new Midas(new Table());
    String jlf = dir.resolve("jlf").toString();
    Shell.runCommand(M, "icejvm JCF=" + jcf + " JLF=" + jlf);
    DataFile df = new DataFile(M, jlf + ".prm");
    df.open(1);
    codeLen = df.keywords.getL("CODELEN");
    byte[] b = new byte[(int) (df.getSize() * df.getBPE())];
    df.read(b, 0, b.length);
    df.close();
    return b;
  }

  /** Load words are (byte, tag): 2048 lookup-table bytes, the code, then the terminator. The
   *  start-up word calls run through run's descriptor word, and run begins with a call. Fields
   *  carry their jvmfields offsets. */
  @Test
  void compilesFirmwareClassToLoadFile() {
    byte[] b = compile("nxm.ice.lib.IcePM");
    int bytes = b.length;
    assertEquals((2048 + codeLen + 1) * 2, bytes);
    byte[] lut = new byte[2048], code = new byte[codeLen];
    for (int i = 0; i < 2048; i++) { lut[i] = b[2*i]; assertEquals(2, b[2*i+1]); }
    for (int i = 0; i < codeLen; i++) code[i] = b[4096 + 2*i];
    assertEquals(6, b[bytes-1]);
    assertEquals(14, (Convert.unpackL(lut, 96*4) >> 24) & 0xF);   // iadd selects ADD
    assertEquals((byte) 0xB8, code[1]);
    int desc = Convert.unpackL(code, code[2] * 4);
    assertEquals((byte) 0xB8, code[(desc & 0xFFF) * 4]);
    // get/putfield become getfield_quick (CE A0 offset) and putfield_quick (CF 61 offset) with
    // jvmfields' word offset: FTTStruct.base is 89, and none is past FTTStruct.addr (90).
    boolean base = false;
    for (int i = 0; i + 2 < codeLen; i++) {
      if (code[i] == (byte) 0xCE && code[i+1] == (byte) 0xA0 || code[i] == (byte) 0xCF && code[i+1] == 0x61) {
        assertTrue(code[i+2] >= 0 && code[i+2] <= 90);
        base |= code[i] == (byte) 0xCE && code[i+2] == 89;
      }
    }
    assertTrue(base);
  }

  /** The descriptor word of pick(int[], int) counts 2 args in bits 28-31. */
  @Test
  void arrayParameterCountsAsOneArg() {
    byte[] b = compile("nxm.ice.prim.IcejvmArrayArg");
    byte[] code = new byte[codeLen];
    for (int i = 0; i < codeLen; i++) code[i] = b[4096 + 2*i];
    int run = (Convert.unpackL(code, code[2] * 4) & 0xFFF) * 4, call = run;
    while (code[call] != (byte) 0xB8) call++;  // run's call of pick
    assertEquals(2, Convert.unpackL(code, code[call+1] * 4) >>> 28);
  }
}
