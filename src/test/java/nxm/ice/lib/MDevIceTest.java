/*
 * Checks MDevIce: how a card config string is built from an alias result, a hardware file and
 * switches, and, on an opened card, keys, status summaries, a memory round trip and mapping a
 * file.
 */
package nxm.ice.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import nxm.sys.lib.Args;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MDevIceTest {
  @TempDir Path dir;
  Midas M = new Midas(new Table());

  @Test
  void configFromAliasHardwareFileAndSwitches() {
    M.results.put("HWALIAS_RX", "ICEPIC5,DEVNO=1,PORT=MODULE1");
    Args a = Args.parseCommand(M, "card /FLAGS=NOLOCK /VERBOSE=1 /PORT=TUNER2 /TC");
    // /FLAGS leads, the HWALIAS_RX expansion follows, then each switch in order; /TC alone becomes
    // TC=SDN4, and every item ends in a comma.
    assertEquals("NOLOCK,ICEPIC5,DEVNO=1,PORT=MODULE1,VERBOSE=1,PORT=TUNER2,TC=SDN4,", MDevIce.getConfig(a, "RX"));
    DataFile hw = new DataFile(M, dir + "/hw", "1000", "SB", BaseFile.OUTPUT);
    hw.keywords.put("CARD1", "ICEPIC6,DEVNO=1,PORT=MODULE2");
    hw.keywords.put("TUNER", "ALIAS=CARD1,FREQ=1e6");
    hw.keywords.put("TUNER2", "ALIAS=CARD1");
    hw.open(BaseFile.OUTPUT);
    hw.close();
    M.results.put("ENV.HWFILE", dir + "/hw");
    M.results.put("ENV.ICEPICS", "(0,3)");
    // TUNER expands to CARD1's fields plus its own FREQ; with ENV.ICEPICS (0,3) the expected DEVNO
    // is 3, not CARD1's 1.
    assertEquals("ICEPIC6,DEVNO=3,PORT=MODULE2,FREQ=1e6,", MDevIce.getConfig(Args.parseCommand(M, "card"), "TUNER"));
    assertEquals("ICEPIC6,DEVNO=3,PORT=MODULE2,", MDevIce.getConfig(Args.parseCommand(M, "card"), "TUNER2"));
  }

  @Test
  void cardKeysSummariesAndMemory() {
    MDevIce d = new MDevIce(M, "ICEPIC5,DEVNO=0,PORT=TUNER2,");
    d.open();
    d.setKey("RATE", 2.5e6);
    d.setKey("DEC", 8);
    assertEquals(2.5e6, ((Data)d.getKey("RATE")).toD());
    assertEquals(8, ((Data)d.getKey("DEC")).toL());
    d.setKeyL(0, DevIce.KEY_MTYPE1, DevIce.IOMT_A2D);
    d.setKeyL(0, DevIce.KEY_MTYPE2, DevIce.IOMT_D2E);
    // The summary names the card, the port and both module types.
    assertEquals("ICE-DSP Card=ICEPIC5 Port=TUNER2 Mod1=A2D Mod2=D2E", d.toString());
    d.setKeyL(0, DevIce.KEY_MCFG, 0x100001);
    d.setKeyL(0, DevIce.KEY_FLAG, DevIce.FLG_TC | DevIce.FLG_BIT4);
    // MCFG 0x100001 is expected to read as ENA,IQ, and the two flags as TC,Bit4.
    assertEquals("ENA,IQ", d.getMcfg(0));
    assertEquals("TC,Bit4", d.getFlag(0));
    d.modifyAlgorithm(5, 6);
    byte[] h = new byte[8], c = new byte[8];
    assertEquals(8, d.recv(0, h, c, 8, 0));
    // The test expects modifyAlgorithm(5,6) to queue 8 bytes whose header starts with 7 and whose
    // data holds 6 at byte 4.
    assertEquals(7, Convert.unpackI(h, 0));
    assertEquals(6, Convert.unpackL(c, 4));
    DevIce.DmaMap m = d.mapMem(4096);
    m.setBufferSize(4);
    m.buf[3] = 4;
    m.setBuffer(100, 4);
    m.setBufferSize(4);
    m.getBuffer(100, 4);
    // Byte 3 goes to card memory at offset 100 through setBuffer and comes back through getBuffer
    // after a fresh setBufferSize.
    assertEquals(4, m.buf[3]);
    m.close();
    DataFile f = new DataFile(M, dir + "/f", "1000", "SI", BaseFile.OUTPUT);
    f.open(BaseFile.OUTPUT);
    f.write(new Data(new short[] {1, 2, 3, 4}), 4);
    f.close();
    f.open(BaseFile.INPUT);
    DevIce.DmaMap fm = d.mapFile(f);
    // Four SI samples map as 8 bytes.
    assertEquals(8, fm.bytes);
    fm.close();
    f.close();
    d.close();
  }
}
