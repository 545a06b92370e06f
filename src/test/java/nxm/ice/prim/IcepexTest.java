/*
 * Tests icepex in two directions. /GENERATE writes a type 2000 symbol stream, which is checked row
 * by row. Analysis reads two SX captures built by capture and in1, and run catches everything
 * icepex prints so the INFO summaries and echoed lines can be matched.
 */
package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.Arrays;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class IcepexTest {
  @TempDir Path dir;
  Midas M = new Midas(new Table());

  /** Each 16-byte row holds lanes (symbol, K flag) pairs, then zeros; counts the K symbols COMMA, SDP (DLP), STP (TLP). */
  @ParameterizedTest
  @ValueSource(ints = {1, 2, 4, 8})
  void generatesSymbolStream(int lanes) {
    String out = dir.resolve("pex").toString();
    Shell.runCommand(M, "icepex /GENERATE /LANES=" + lanes + " /T /C /N /W /R /MDTC=0x10 OUT=" + out);
    DataFile df = new DataFile(M, out);
    df.open(1);
    assertEquals(2000, df.type);
    assertEquals(8, df.getSubsize());
    Data d = df.getDataBuffer((int)df.getSize());
    df.read(d);
    df.close();
    // A histogram of the K-flagged symbols, indexed by the unsigned byte value.
    int[] k = new int[256];
    for (int r = 0; r < d.buf.length; r += 16) {
      // Lane i of a row uses byte 2i for the symbol and byte 2i+1 for the K flag, which is 1 for K
      // symbols.
      for (int i = 0; i < lanes; i++) if (d.buf[r+2*i+1] == 1) k[d.buf[r+2*i] & 0xff]++;
      // Every byte past the active lanes, up to the 16-byte row end, must be zero.
      for (int i = 2*lanes; i < 16; i++) assertEquals(0, d.buf[r+i]);
    }
    assertEquals(8*lanes, k[0xbc]);  // 5 skip and 3 training ordered sets
    assertEquals(22, k[0x5c]);
    assertEquals(33, k[0xfb]);
    // The first row's last active lane must hold a K COMMA (0xbc).
    assertArrayEquals(new byte[] {(byte)0xbc, 1}, Arrays.copyOfRange(d.buf, 2*lanes-2, 2*lanes));
  }

  /** At 4 lanes the default /W transfer (0x3c0 bytes) waits 30720 rows, more than 256 KB. */
  @Test
  void generatesALongWriteWait() {
    String out = dir.resolve("pexw").toString();
    Shell.runCommand(M, "icepex /GENERATE /LANES=4 /W OUT=" + out);
    DataFile df = new DataFile(M, out);
    df.open(1);
    assertTrue(df.getSize() > 30720, "" + df.getSize());
    df.close();
  }

  /**
   * Packs the time t into the upper 32 bits, the count n into bits 24-31 and 0xccbbaa below them.
   * Example: rpt(2, 0x100) gives 0x0000010002CCBBAA, and its low word 0x02CCBBAA opens the echoed
   * SKP data.
   */
  static long rpt(int n, int t) { return ((long)t << 32) | (n << 24) | 0xccbbaa; }

  /** Ordered sets, training sets, a time word, DLPs, TLPs, CMP and OTH words as checkBytes reads them. */
  static void in1(ByteBuffer b) {
    // Each ordered set is this all-COMMA word, a word of one repeated symbol and an rpt word that
    // carries its repeat count and time.
    long C = 0xbcbcbcbcbcbcbcbcL;
    // The two 0xf7 sets carry three more words and an identifier word (0x4a, then 0x45) before
    // their rpt word. The summary counts these as the one TS1 and the one TS2.
    for (long w : new long[] {C, 0x1c1c1c1c1c1c1c1cL, rpt(2, 0x100), C, 0x1c1c1c1c1c1c1c1cL, rpt(2, 0x110),
        C, 0x7c7c7c7c7c7c7c7cL, rpt(2, 0x120), C, 0x3c3c3c3c3c3c3c3cL, rpt(2, 0x130),
        C, 0xf7f7f7f7f7f7f7f7L, 0x0002ff060002ff06L, 0, 0, 0, 0x4a4a4a4a4a4a4a4aL, rpt(9, 0x140),
        C, 0xf7f7f7f7f7f7f7f7L, 0x0002ff060002ff06L, 0, 0, 0, 0x4545454545454545L, rpt(9, 0x150), rpt(1, 0x200)}) b.putLong(w);
    // Two 8-byte DLPs, each opening with 0x5c and closing with 0xfd. They are 8-byte words 29 and
    // 30 of the capture.
    b.put(new byte[] {0x5c, 0, 0, 0, 0, 0x12, 0x34, (byte)0xfd, 0x5c, 0x40, 0x0c, 0, 0x7c, (byte)0x82, (byte)0xc4, (byte)0xfd});
    // A 24-byte TLP at word 31 that opens with 0xfb and has 5 in byte 2. It is echoed as i=31 s=5
    // c=MRd, with zero padding after its 0xfd.
    b.put(new byte[] {(byte)0xfb, 0, 5, 0, 0, 0, 1, 0, 0x60, 0x10, 0x0f, (byte)0xd8, 0x40, 0, 0x10, 1, 2, 3, 4, (byte)0xfd, 0, 0, 0, 0});
    // A second 24-byte TLP at word 34, echoed as s=6 c=MWr.
    b.put(new byte[] {(byte)0xfb, 0, 6, 0x40, 0, 0, 1, 0, 0x60, 0x13, 0x0f, (byte)0xd8, 0x40, 0, 0x60, 4, 4, 4, 4, 5, 6, 7, 8, (byte)0xfd});
    for (long w : new long[] {0x5555555555555555L, 0x2222222211111111L, 0x0807060504030201L, 0, 0x1c1c1c1c1c1c1c1cL, rpt(1, 0x300)}) b.putLong(w);
    // The last DLP, at time 0x300 and word 43. It is the only DLP inside the /TSTART and /TEND
    // window, and it is echoed as Nak.
    b.put(new byte[] {0x5c, 0x10, 0, 0, 1, 0x56, 0x78, (byte)0xfd});
  }

  String capture(String name, boolean first) {
    // Little-endian order, so putLong lays each word out byte by byte in the order the SX file
    // holds it.
    ByteBuffer b = ByteBuffer.allocate(8*64).order(ByteOrder.LITTLE_ENDIAN);
    if (first) in1(b);
    else b.putLong(0xbcbcbcbcbcbcbcbcL).putLong(0x1c1c1c1c1c1c1c1cL).putLong(rpt(2, 0x400)).put(new byte[] {0x5c, (byte)0xc0, 0, 0, 0, 1, 2, (byte)0xfd});
    // The second capture holds one SKP at time 0x400 and one DLP, which matches the second INFO
    // line.
    String path = dir.resolve(name).toString();
    DataFile d = new DataFile(M, path, "1000", "SX", 0);
    d.open(2);
    Data x = new Data(b.position()/8 + 8, "SX");  // 8 zero words end it: the scan stops 8 words early
    System.arraycopy(b.array(), 0, x.buf, 0, b.position());
    d.write(x);
    d.close();
    return path;
  }

  String run(String cmd) {
    PrintStream old = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // An autoflushing stream collects everything the command prints. The finally block puts
    // System.out back even when the command throws.
    System.setOut(new PrintStream(b, true));
    try { Shell.runCommand(M, cmd); } finally { System.setOut(old); }
    return b.toString();
  }

  long count(String out, String start) { return out.lines().filter(l -> l.startsWith(start)).count(); }

  @Test
  void analysesCapturesCountingAndEchoingEachKind() {
    String in = "icepex IN1=" + capture("c1", true) + " IN2=" + capture("c2", false);
    String out = run(in + " /ECHO=Other,DLP,TLP,TSN,Comp");
    // The first capture's totals, stamped with the time of its first ordered set.
    assertTrue(out.contains("INFO: SKP=2 DLP=3 TLP=2 TS1=1 TS2=1 FTS=1 IDL=1 CMP=2 OTH=1 t=0x00000100"), out);
    assertTrue(out.contains("INFO: SKP=1 DLP=1 TLP=0 TS1=0 TS2=0 FTS=0 IDL=0 CMP=0 OTH=0 t=0x00000400"), out);
    assertTrue(out.contains("SKP t=0x00000100 d=0x02CCBBAA1C1C1C1C1C1C1C1CBCBCBCBCBCBCBCBC i=0  x=2"), out);
    // i is the 8-byte word index in the capture. Counting in1's words gives 31 for the first TLP
    // and 34 for the second.
    assertTrue(out.contains("i=31 s=5 c=MRd") && out.contains("i=34 s=6 c=MWr") && out.contains("c=IFC2-P"), out);
    for (String kind : new String[] {"IDL ", "FTS ", "TS1 ", "TS2 ", "OTH "}) assertEquals(1, count(out, kind), kind);
    assertEquals(2, count(out, "SKP "));
    // Three DLPs come from the first capture and one from the second.
    assertEquals(4, count(out, "DLP "));
    assertEquals(2, count(out, "TLP "));
    assertEquals(2, count(out, "CMP "));

    // The window 0x250 to 0x350 holds only the DLP at t=0x300.
    out = run(in + " /ECHO=DLP /TSTART=0x250 /TEND=0x350");
    assertEquals(1, count(out, "DLP "));
    assertTrue(out.contains("t=0x00000300 d=0xFD7856010000105C i=43 c=Nak"), out);
    assertEquals(2, count(run(in + " /ECHO=DLP,TLP /SHOW=1"), "DLP "));
  }
}
