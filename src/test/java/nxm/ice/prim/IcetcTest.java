/*
 * Tests icetc's INSERT, EXTRACT, TOP and SELECT modes on files written here: plain SI samples,
 * samples with ICE or SDDS packet headers, and type 3000 files of ICE header records. out creates
 * the output headers. column reads one named field from each row of a type 3000 result, and TOP's
 * time is read back from M.results. Every test shares M and the temp directory, and each file must
 * be closed before the next command reads it.
 */
package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import nxm.ice.lib.TimeCode;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.SDDSPacket;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class IcetcTest {
  @TempDir Path dir;
  Midas M = new Midas(new Table());
  /**
   * The .25 fractional second sets where the first whole second falls in the data.
   */
  static final Time T0 = Time.parse("2020:01:02::03:04:05.25");
  /**
   * Field names and types of a type 3000 header record. Their offsets match the bytes that ice
   * packs.
   */
  static final String ICESUBS = "KEYS|1A,TYPE|SB,MODE|SB,BPS|SB,SPARE|SB,COUNT|SL,SIZE|SL,CHAN|SL,BYTES|SL,DELTA|SD,TCS|SL,TCO|SD,TCWS|SD,TCFS|SD";

  String path(String name) { return dir.resolve(name).toString(); }

  /** An ICE packet header (layout of nxm.ice.lib.ICEPacket). */
  static byte[] ice(int count, int chan, int tcs, double tco, Time t) {
    byte[] h = new byte[64];
    Convert.packL(h, 12, count); Convert.packL(h, 16, 1000); Convert.packL(h, 20, chan);
    // Fields are packed at COUNT 12, SIZE 16 (always 1000), CHAN 20, TCS 36, TCO 40, TCWS 48 and
    // TCFS 56, with DELTA left zero. A tcs of 0 marks a header without a valid code.
    Convert.packL(h, 36, tcs); Convert.packD(h, 40, tco); Convert.packD(h, 48, t.getWSec()); Convert.packD(h, 56, t.getFSec());
    return h;
  }

  DataFile out(String name, String type, String fmt, double delta) {
    DataFile f = new DataFile(M, path(name), type, fmt, 0);
    f.setXDelta(delta);
    // Only type 3000 outputs get the ICESUBS record layout.
    if (type.equals("3000")) f.setSubRecords(ICESUBS);
    return f;
  }

  /** Column col of each row of a type 3000 file. */
  double[] column(String name, String col) {
    DataFile f = new DataFile(M, path(name));
    f.open(1);
    double[] v = new double[f.getNumberOfRows()];
    for (int i = 0; i < v.length; i++) v[i] = Convert.o2d(f.getDataTable(i).get(col));
    f.close();
    return v;
  }

  @Test
  void insertThenExtractAndTopGiveTheTimesBack() {
    DataFile f = out("raw", "1000", "SI", 1e-4);
    f.open(2);
    Data b = f.getDataBuffer(30000);
    // Fills the samples with values from -1000 to 1000.
    for (int i = 0; i < 30000; i++) b.setD(i, (i * 7) % 2001 - 1000);
    f.write(b);
    f.close();
    Shell.runCommand(M, "icetc INSERT IN=" + path("raw") + " OUT=" + path("tc") + " MODE=SDN TIME=2020:01:02::03:04:05.25");
    Shell.runCommand(M, "icetc EXTRACT IN=" + path("tc") + " OUT=" + path("ext") + " MODE=SDN /TEST");
    // codes every 10000 samples from the first whole second, 0.75 sec in
    assertArrayEquals(new double[] {7500, 17500, 27500}, column("ext", "OFF"));
    assertArrayEquals(new double[] {T0.wsec+1, T0.wsec+2, T0.wsec+3}, column("ext", "WSEC"));
    assertArrayEquals(new double[] {0, 0, 0}, column("ext", "DIFF"), 1e-9);
    Shell.runCommand(M, "icetc TOP IN=" + path("tc") + " MODE=SDN TIME=TT");
    // TOP stores a Time under the name given by TIME (TT). Here it must equal the start time that
    // INSERT was given.
    assertEquals(0, ((Time)M.results.get("TT")).diff(T0), 1e-9);

    // the second code moved 3 samples later: its drift is -3 samples
    f = new DataFile(M, path("tc"));
    f.open(1);
    // b still holds 30000 samples, so the whole coded file reads back into it.
    f.read(b);
    f.close();
    TimeCode tc = new TimeCode();
    // b.buf is bytes and SI uses 2 bytes a sample, so sample 17500 starts at byte 35000. The code
    // that EXTRACT reported must be found there.
    assertEquals(0, tc.findTimeCodeWords(b.buf, 2*17500, 128));
    // Blanks the second code and writes it again 3 samples later, at 17503.
    tc.setFillWords(b.buf, 2*17500, 128);
    tc.setTimeCodeWords(b.buf, 2*17503, 128);
    f = out("shift", "1000", "SI", 1e-4);
    f.open(2);
    f.write(b);
    f.close();
    Shell.runCommand(M, "icetc EXTRACT IN=" + path("shift") + " OUT=" + path("ext2") + " MODE=SDN /TEST");
    // A code 3 samples late is -3e-4 s at this spacing, while the codes on either side stay exact.
    assertArrayEquals(new double[] {0, -3e-4, 0}, column("ext2", "DIFF"), 1e-9);
  }

  /** Channel 2 of a data file with ICE packet headers (second packet without a code, fourth 5
   *  samples late), and channel 1 of a type 3000 file of headers (one 1000 sample packet a record). */
  @Test
  void iceModeReadsPacketHeadersAndHeaderRecords() {
    DataFile f = out("icedata", "1000", "SI", 1e-4);
    f.keywords.putMain("PACKET", "ICE");
    f.open(2);
    Data p = f.getDataBuffer(1000);
    for (int k = 0; k < 5; k++) for (int c = 1; c <= 2; c++) {
      // Each packet is a 64-byte header followed by 1000 samples, alternating channels 1 and 2.
      // Packet 1 has tcs 0, and packet 3's time is 5 samples late.
      f.write(ice(k, c, k == 1 ? 0 : 1, 100, new Time().fromTime(T0).addSec((k*1000 + 100 + (k == 3 ? 5 : 0)) * 1e-4)), 0, 64);
      f.write(p, 1000);
    }
    f.close();
    Shell.runCommand(M, "icetc EXTRACT IN=" + path("icedata") + " OUT=" + path("ext") + " MODE=ICE /NCHN=2 /ICHN=2");
    assertArrayEquals(new double[] {600, 2600, 3600, 4600}, column("ext", "OFF"));
    // Rows come from packets 0, 2, 3 and 4 of channel 2, because packet 1 has no code. The late
    // packet 3 shows DIFF 5e-4, which is 5 samples at 1e-4.
    assertArrayEquals(new double[] {0, 0, 5e-4, 0}, column("ext", "DIFF"), 1e-9);

    f = out("hdr", "3000", "NH", 1e-3);
    f.keywords.putMain("FS", "1000");
    f.open(2);
    Data r = f.getDataBuffer(1);
    for (int k = 0; k < 4; k++) for (int c = 1; c <= 2; c++) {
      // r.buf is replaced by a new 64-byte header for each record.
      r.buf = ice(k, c, 1, 10, new Time().fromTime(T0).addSec((k*1000 + 10) * 1e-6));
      f.write(r, 1);
    }
    f.close();
    Shell.runCommand(M, "icetc EXTRACT IN=" + path("hdr") + " OUT=" + path("ext") + " MODE=ICE /NCHN=2 /ICHN=1");
    // OFF is k*1000 + the tco of 10 for channel 1's four records.
    assertArrayEquals(new double[] {10, 1010, 2010, 3010}, column("ext", "OFF"));
    assertArrayEquals(new double[] {0, 0, 0, 0}, column("ext", "DIFF"), 1e-9);
  }

  /** 8 SDDS packets of 512 samples with the fifth lost: the packet after it is one packet late. */
  @Test
  void sddsModeFindsTheLostPacket() {
    DataFile f = out("sdds", "1000", "SI", 1e-5);
    f.keywords.putMain("PACKET", "SDDS");
    f.open(2);
    SDDSPacket s = new SDDSPacket("SI", 2);
    // Counts start at 27 and upCount runs for every packet, including the dropped one, so the
    // written counts skip a value.
    s.setCount(27);
    Data q = f.getDataBuffer(512);
    for (int k = 0; k < 8; k++, s.upCount()) {
      Time t = new Time().fromTime(T0).addSec(k * 512e-5);
      s.setTC(0, 1e-5, t.getWSec(), t.getFSec());
      // Packet 4 is left out, both its header and its 512 samples.
      if (k != 4) { f.write(s.buf, 0, 64); f.write(q, 512); }
    }
    f.close();
    Shell.runCommand(M, "icetc EXTRACT IN=" + path("sdds") + " OUT=" + path("ext") + " MODE=SDDS /TEST /GAP");
    // Seven packets remain. Packets 5 to 7 now sit one packet earlier in the file than their times
    // say, so each shows 512 * 1e-5 = 5.12e-3.
    assertArrayEquals(new double[] {0, 0, 0, 0, 512e-5, 512e-5, 512e-5}, column("ext", "DIFF"), 1e-9);
    // GAP in packet times (512e-5 s): 2 at the packet right after the missing one, 1 everywhere
    // else.
    assertArrayEquals(new double[] {1, 1, 1, 1, 2, 1, 1}, java.util.Arrays.stream(column("ext", "GAP")).map(g -> g / 512e-5).toArray(), 1e-6);
  }

  /** Records one a second from 03:04:05, rows 0, 1 and 9 without a valid time; 4.5 sec in. */
  @ParameterizedTest
  @CsvSource({"MINMAX,2;8", "NEARLE,4", "NEARGE,5"})
  void selectPicksTheRows(String mode, String counts) {
    DataFile f = out("sel", "3000", "NH", 1.0);
    f.keywords.putMain("FS", "1000");
    f.open(2);
    Data r = f.getDataBuffer(1);
    for (int k = 0; k < 10; k++) {
      // Row k's time is 03:04:05 + k seconds, and its COUNT is k. Rows 0, 1 and 9 get tcs 0.
      r.buf = ice(k, 1, (k < 2 || k == 9) ? 0 : 1, 0, Time.parse("2020:01:02::03:04:05").addSec(k));
      f.write(r, 1);
    }
    f.close();
    // 09.5 falls between row 4 (09) and row 5 (10). NEARLE picks 4, NEARGE picks 5, and MINMAX
    // gives 2 and 8, the first and last rows with valid times.
    Shell.runCommand(M, "icetc SELECT IN=" + path("sel") + " OUT=" + path("out") + " MODE=ICE TIME=2020:01:02::03:04:09.5 /SELMODE=" + mode);
    double[] want = java.util.Arrays.stream(counts.split(";")).mapToDouble(Double::parseDouble).toArray();
    assertArrayEquals(want, column("out", "COUNT"));
  }

  @Test
  void rejectsFilesWithoutValidTimesAndUnknownModes() {
    DataFile f = out("none", "3000", "NH", 1.0);
    f.open(2);
    Data r = f.getDataBuffer(1);
    // All three records have tcs 0, so none carries a valid time.
    for (int k = 0; k < 3; k++) { r.buf = ice(k, 1, 0, 0, T0); f.write(r, 1); }
    f.close();
    MidasException e = assertThrows(MidasException.class, () -> Shell.runCommand(M, "icetc SELECT IN=" + path("none") + " OUT=" + path("out") + " MODE=ICE TIME=2020:01:02"));
    assertTrue(e.getMessage().contains("no valid times"));
    // An unknown MODE must also raise MidasException.
    assertThrows(MidasException.class, () -> Shell.runCommand(M, "icetc TOP IN=" + path("none") + " MODE=XYZ"));
  }
}
