/*
 * Tests iceutil's subcommands by writing small inputs to the temp directory, running "iceutil
 * <cmd>" through run, and checking the data files, text files or results each one leaves. read
 * loads a whole data file into one Data buffer, and lines returns a text output line by line. All
 * tests share one Midas M, whose results table is read back for CRCGEN and MODARGS.
 */
package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.CRC32;
import nxm.sys.lib.Args;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IceutilTest {
  @TempDir Path dir;
  Midas M = new Midas(new Table());

  String p(String name) { return dir.resolve(name).toString(); }
  void run(String cmd) { Shell.runCommand(M, "iceutil " + cmd); }
  List<String> lines(String name) throws Exception { return Files.readAllLines(dir.resolve(name)); }
  Data read(String name) {
    DataFile f = new DataFile(M, p(name));
    f.open(1);
    // A buffer of f.size elements holds the whole file in one read.
    Data d = f.getDataBuffer((int)f.size);
    f.read(d);
    f.close();
    return d;
  }

  /** Every entry of the four quadrant tables, and FM's flag, read the way vcore's loadLUT reads them. */
  @Test
  void lutHoldsTheDemodValueOfEachIQPoint() {
    for (String mod : new String[] {"AM", "FM", "PSK", "QPSK"}) {
      run("LUT " + mod + " P2=" + p(mod));
      DataFile f = new DataFile(M, p(mod));
      f.open(1);
      // FLAGS is 1 only for FM and 0 for the rest; a missing keyword defaults to 0.
      assertEquals(mod.equals("FM") ? 1 : 0, f.keywords.getL("FLAGS", 0));
      f.close();
      Data d = read(mod);
      // Four quadrant tables of 16 by 16 entries, 1024 in all.
      assertEquals(4*16*16, d.scalars());
      for (int t = 0; t < 4; t++) for (int j = 0; j < 16; j++) for (int k = 0; k < 16; k++) {
        double i = (j+0.5)/16 * ((t & 1) != 0 ? -1 : 1), q = (k+0.5)/16 * ((t & 2) != 0 ? -1 : 1);
        double want = mod.equals("AM") ? 16384*Math.hypot(i, q) : mod.equals("FM") ? 32768*Math.atan2(q, i)/Math.PI
                    : mod.equals("PSK") ? (i < 0 ? 1 : 0) : t;
        assertEquals(want, d.getD(t*256 + j*16 + k), 0.5);
      }
    }
    // An unknown modulation and an unknown subcommand must each raise MidasException.
    assertThrows(MidasException.class, () -> run("LUT NOOP P2=" + p("noop")));
    assertThrows(MidasException.class, () -> run("FOO"));
  }

  @Test
  void missingInputIsAnErrorNamingIt() {
    // The error message must contain the name of the missing input file.
    assertTrue(assertThrows(MidasException.class, () -> run("TTF2M P1=" + p("nosuch") + " P2=" + p("o"))).getMessage().contains("nosuch"));
  }

  /** The words from the sync on, the last 4 bytes dropped, the last word repeated to 4 words, the CRC. */
  @Test
  void bit2mStartsAtSyncPadsAndKeepsCrc() throws Exception {
    ByteBuffer b = ByteBuffer.allocate(52);
    for (int i = 1; i <= 20; i++) b.put((byte)i);
    // 20 leading bytes come before an all-ones word and the 0xAA995566 sync, then six more words.
    // Output keeps seven words from the all-ones word, drops the last 4 bytes (0xDEADBEEF), and
    // repeats 0x01020304 to reach eight.
    b.putInt(-1).putInt(0xAA995566).putInt(0x11223344).putInt(0x55667788).putInt(0x99AABBCC).putInt(0xDDEEFF00).putInt(0x01020304).putInt(0xDEADBEEF);
    Files.write(dir.resolve("f.bit"), b.array());
    run("BIT2M P1=" + p("f") + " P2=" + p("m"));
    run("BIT2M P1=" + p("f") + " P2=" + p("mf") + " /FLASH=64");
    Data d = read("m");
    int[] want = {-1, 0xAA995566, 0x11223344, 0x55667788, 0x99AABBCC, 0xDDEEFF00, 0x01020304, 0x01020304};
    for (int i = 0; i < 8; i++) assertEquals(want[i], d.getL(i));
    assertEquals(8, d.size);
    DataFile f = new DataFile(M, p("m")), ff = new DataFile(M, p("mf"));
    f.open(1); ff.open(1);
    assertEquals("0x50E318B6", f.keywords.getS("CRC"));
    assertEquals("0x984F99D1", ff.keywords.getS("CRC"));  // 8 more words of all ones
    f.close(); ff.close();
    Files.write(dir.resolve("n.bit"), new byte[300]);
    // A file of 300 zero bytes has no sync word, so BIT2M must raise MidasException.
    assertThrows(MidasException.class, () -> run("BIT2M P1=" + p("n") + " P2=" + p("x")));
  }

  /** /FLIP /COMP of the CRC-32 register is the standard CRC-32 with its bytes swapped; P6 names the result. */
  @Test
  void crcgenSetsTheNamedResult() {
    // The arguments are the width 32, the 0x04C11DB7 polynomial, the all-ones initial value, 8
    // data bits, the data 0x5A and the result name MYCRC.
    run("CRCGEN 32 0x04C11DB7 0xFFFFFFFF 8 0x5A MYCRC /FLIP /COMP");
    CRC32 c = new CRC32();
    c.update(0x5A);
    // The expected value is java.util.zip.CRC32 of the single byte 0x5A with its byte order
    // reversed.
    assertEquals(Integer.reverseBytes((int)c.getValue()), M.results.getL("MYCRC"));
  }

  /** The Args object held in the results takes the keywords and counts of the command line. */
  @Test
  void modargsRewritesTheArgsHeldInResults() {
    // held starts as an icenoop command with three positional values.
    Args held = Args.parseCommand(M, "icenoop a b 3");
    M.results.put("HELD", held);
    // MODARGS parses the quoted icefft line into the same Args object. sig, spec and 64 fill the
    // IN, OUT and NFFT positions, and icenoop's DEC no longer exists.
    run("MODARGS \"icefft sig spec 64 /FLAGS=MAG\" HELD");
    assertSame(held, M.results.get("HELD"));
    assertEquals("spec", held.getS("OUT"));
    assertEquals(64, held.getL("NFFT"));
    assertEquals("MAG", held.getS("/FLAGS"));
    assertNull(held.getCS("DEC"));
    assertEquals(3, held.nargs);
    assertEquals(1, held.nargsx);
  }

  /** Words print most significant digit first: ELF code words in the .mem image, SL words split over 2 banks. */
  @Test
  void ramImagesKeepWordsMsbLeft() throws Exception {
    ByteBuffer b = ByteBuffer.allocate(52+64+16);
    // ELF identification: the magic bytes, class 1 (32-bit), data 2 (big-endian, which matches
    // ByteBuffer's default order) and version 1, padded to 16 bytes.
    b.put(new byte[] {0x7f, 'E', 'L', 'F', 1, 2, 1}).put(new byte[9]);
    // Type 2 (executable), machine 20 (PowerPC), version 1, entry 0, program headers at byte 52,
    // no section headers, flags 0.
    b.putShort((short)2).putShort((short)20).putInt(1).putInt(0).putInt(52).putInt(0).putInt(0);
    // Header size 52, 32-byte program headers, 2 of them, 40-byte section entries, and zero
    // section count and string index.
    b.putShort((short)52).putShort((short)32).putShort((short)2).putShort((short)40).putInt(0);
    // A loadable segment of 8 bytes at file offset 116 for address 0xfffff100, with flags 5 (read
    // and execute) and alignment 4.
    b.putInt(1).putInt(116).putInt(0xfffff100).putInt(0).putInt(8).putInt(8).putInt(5).putInt(4);
    // A second segment at offset 124 for address 0x00010000. It holds the 0x77777777 words.
    b.putInt(1).putInt(124).putInt(0x00010000).putInt(0).putInt(8).putInt(8).putInt(5).putInt(4);
    b.putInt(0x12345678).putInt(0x9abcdef0).putInt(0x77777777).putInt(0x77777777);
    Files.write(dir.resolve("p.elf"), b.array());
    run("ELF2M P1=" + p("p") + " P2=" + p("pm"));
    // ELF2M writes its image to ppccode.mem under FileName.optFolder(), not to P2.
    List<String> mem = Files.readAllLines(Path.of(FileName.optFolder(), "nxm/ice/xfer/ppccode.mem"));
    assertEquals("@FFFFF000", mem.get(0));
    assertEquals("12345678 9ABCDEF0 00000000 00000000 00000000 00000000 00000000 00000000", mem.get(9).trim());
    // One address line plus 128 lines of 32 bytes covers the 4096 bytes from 0xFFFFF000 to
    // 0xFFFFFFFF.
    assertEquals(129, mem.size());
    // The segment at 0x00010000 lies outside that range, so its words never appear.
    assertFalse(String.join("", mem).contains("7777"));

    DataFile w = new DataFile(M, p("w"), "1000", "SL", 0);
    w.open(2);
    Data d = new Data(16, "SL");
    // Word i is 0x10000000 + i*0x01010101. For example, word 1 is 0x11010101.
    for (int i = 0; i < 16; i++) d.setL(i, 0x10000000 + i*0x01010101);
    w.write(d);
    w.close();
    run("M2XBR P1=" + p("w") + " P2=" + p("x.txt") + " /BANKS=2");
    // Bank 0 takes each word's low 16 bits and bank 1 its high 16 bits, with word 0 at the right
    // end. Word 1 gives 0101 in ram0 and 1101 in ram1.
    assertEquals(List.of(
      "defparam ram0.INIT_00 = 256'h0F0F0E0E0D0D0C0C0B0B0A0A09090808_07070606050504040303020201010000;",
      "defparam ram1.INIT_00 = 256'h1F0F1E0E1D0D1C0C1B0B1A0A19091808_17071606150514041303120211011000;"), lines("x.txt"));
  }

  /** Lists keep every pin: the last SYM2PART line, pin numbers from 1 for a single column; power nets give no UCF line. */
  @Test
  void pinListsKeepEveryPinAndSkipPowerNets() throws Exception {
    // Each pin line gives an index, a net name and a pin location. The symbol file puts VCC in a
    // POWER group and lists CLK as pins.
    Files.writeString(dir.resolve("fp.pins"), "0 VCC A1\n1 CLK A2\n2 IO_L1P_1 B1\n3 IO_L1N_1 B2\n");
    Files.writeString(dir.resolve("fp.sym"), "GLOBAL VCC POWER\nIOBANK 1 1\nPINS CLK\n");
    run("SYM2PART P1=" + p("fp") + " /ROWS=2");
    assertEquals(List.of("POWER 1.0 ", "4.0 3.0 2.0 "), lines("fp.lib"));

    Files.writeString(dir.resolve("d.lst"), "2=B\n1=A\n");
    Files.writeString(dir.resolve("symbolpre.csa"), "(LIB\nXXXX\n)\n");
    // The list is written out of order, and the reordered single column numbers its pins 1.0 and
    // 2.0.
    run("LST2CSP P1=" + p("d") + " /ROWS=2 /COLS=1 /REORDER");
    assertEquals("1.0 2.0 ", lines("d.lib").get(1));
    assertTrue(lines("d.csa").contains("   (TEXT TX1 \"A\" TC2 NO_SHEET (PT 2794000 2667000))"));

    // VCC3V3 gives no UCF line. DDR2_DQ15 on U1 pin B2 becomes mdq<15> at location "b2".
    Files.writeString(dir.resolve("b.qnet"), "NET_NAME\n'VCC3V3'\nNODE_NAME U1 A1\nNET_NAME\n'DDR2_DQ15'\nNODE_NAME U1 B2\n");
    run("QNET2UCF P1=" + p("b") + " /PART=U1");
    assertEquals(List.of("NET \"mdq<15>\" LOC = \"b2\" ;"), lines("b.ucfx"));
  }
}
