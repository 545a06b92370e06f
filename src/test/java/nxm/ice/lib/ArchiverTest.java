/*
 * Checks what an Archiver writes when it is fed from a sourcepic whose card memory holds the SI
 * ramp 0..4095. The cases are a plain file with its table-of-contents record, MULTI channel files
 * with a size limit, idle close and wrap, SDDS packets routed to channels, and UDP functions sent
 * to a loopback receiver. Each test builds the Archiver through archive(), writes byte ranges of
 * the mapped memory, closes it, then reads the data files and the root_toc table back.
 */
package nxm.ice.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Path;
import nxm.ice.prim.sourcepic;
import nxm.sys.lib.Args;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Native;
import nxm.sys.lib.SDDSPacket;
import nxm.sys.lib.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiverTest {
  @TempDir Path dir;
  Midas M = new Midas(new Table());
  sourcepic sp = new sourcepic();
  DevIce.DmaMap map;

  /** SI samples 0..4095 in card memory. */
  ArchiverTest() {
    // getDevIce() opens the card on first use, so the constructor's mapMem call below is the one
    // that opens it.
    sp.run(Args.parseCommand(M, "sourcepic DEV=ICEPIC,DEVNO=0 FORMAT=SI /FREQ=2e6 /TIME=2024:01:02::03:04:05"));
    map = sp.getDevIce().mapMem(8192);
    Data d = new Data(4096, "SI");
    for (int i = 0; i < 4096; i++) d.setD(i, i);
    // 8192 bytes are 4096 two-byte samples, so byte 2k holds the value k; every expected value
    // below is derived from this, e.g. byte offset 3072 holds 1536.
    Native.ja2p(d.buf, 0, map.vaddr, 0, 8192);
  }

  Archiver archive(String name) {
    Archiver a = new Archiver(sp);
    a.init(M, name, "1000", "SI", BaseFile.OUTPUT);
    // With a delta of 1e-3 the 4096 samples span 4.096 s, which is the LEN checked in the toc.
    a.setXDelta(1e-3);
    return a;
  }

  Data read(String name) {
    DataFile f = new DataFile(M, dir + "/" + name);
    f.open(1);
    Data d = new Data((int)f.getSize(), "SI");
    f.read(d);
    f.close();
    return d;
  }

  Table toc(String root, int row) {
    DataFile t = new DataFile(M, dir + "/" + root + "_toc");
    t.open(1);
    // Each row of the toc data table is one record; the tests read row 0 and row 1.
    Table r = t.getDataTable(row);
    t.close();
    return r;
  }

  @Test
  void normalArchiveHoldsDataAndItsTocRecord() {
    Archiver a = archive(dir + "/norm");
    a.open();
    a.write(map.vaddr, 0, 8192, 0);
    a.close();
    Data d = read("norm");
    assertEquals(4096, d.size);
    assertEquals(4095, d.getL(4095));
    Table t = toc("norm", 0);
    assertEquals("CLOSED", t.getS("STAT"));
    assertEquals(2e6, t.getD("FREQ"));
    assertEquals(sp.getTime().getSec(), t.getD("TIME"));
    assertEquals(4.096, t.getD("LEN"), 1e-9);
  }

  @Test
  void multiOpensChannelsOnFirstWriteClosesThemAndWrapsTheToc() {
    Archiver a = archive(dir + "/m(MULTI=2)");
    a.setMaxLineSize(2048);
    a.setMaxLines(3);
    a.open();
    a.write(map.vaddr, 0, 1024, 1);       // m_1
    // These 2048 bytes hold samples 512..1535 and fill MaxLineSize exactly, so m_2's last sample,
    // at index 1023, is 1535.
    a.write(map.vaddr, 1024, 2048, 0);    // m_2, closed at MaxLineSize
    a.checkChannels();
    a.checkChannels();                     // channel 1 idle: m_1 closed
    // No file exists for a third channel until a write reaches it.
    assertFalse(new File(dir + "/m_3.tmp").exists());
    a.write(map.vaddr, 3072, 1024, 0);    // m_3
    // Byte 4096 is sample 2048, and the reopened m_1 is expected to start with it.
    a.write(map.vaddr, 4096, 1024, 1);    // wraps to m_1
    a.close();
    assertEquals(1535, read("m_2").getL(1023));
    assertEquals(1536, read("m_3").getL(0));
    assertEquals(2048, read("m_1").getL(0));
    // With MaxLines 3 the fourth record, for the reopened m_1, is expected back in row 0.
    assertEquals("1", toc("m", 0).getS("SUFF"));
    assertEquals(2, toc("m", 0).getL("PORT"));
  }

  @Test
  void sddsUnpackRoutesPacketsToChannelsByPortAndAddress() {
    // Each packet is a 64-byte SDDS header followed by 1024 data bytes, 1088 in all.
    DevIce.DmaMap pk = sp.getDevIce().mapMem(3 * 1088);
    SDDSPacket h = new SDDSPacket("SI", 2);
    int[] ports = {7000, 7001, 7000};
    for (int p = 0; p < 3; p++) {
      h.setTC(0, 1e-3, 2e9 + p, 0.);
      byte[] b = h.buf.clone();
      // The port goes in bytes 2 and 3, high byte first, and the address goes in bytes 4 to 7;
      // packets 0 and 2 share port 7000.
      b[2] = (byte)(ports[p] >> 8); b[3] = (byte)ports[p];
      b[4] = 0; b[5] = 0; b[6] = 0; b[7] = 1;   // address 1
      Native.ja2p(b, 0, pk.vaddr, p * 1088, 64);
      // Packet p carries samples 512p..512p+511.
      Native.p2p(map.vaddr, p * 1024, pk.vaddr, p * 1088 + 64, 1024);
    }
    Archiver a = archive(dir + "/s(FUNC=SDDSUnpack,MULTI=2)");
    a.open();
    a.write(pk.vaddr, 0, 3 * 1088, -1);
    a.close();
    Data d = read("s_1");
    // s_1 is expected to hold both port-7000 packets whole, at 544 two-byte samples (1088 bytes)
    // each; sample 544+32 is byte 64 of packet 2, its first data sample, 1024.
    assertEquals(2 * 544, d.size);
    assertEquals(1024, d.getL(544 + 32));
    assertEquals(512, read("s_2").getL(32));
    assertEquals(7001, toc("s", 1).getL("PORT"));
    // Row 1 is port 7001's channel, stamped with the time of its only packet, p=1.
    assertEquals(2e9 + 1, toc("s", 1).getD("TIME"));
  }

  @Test
  void networkFunctionsSendPacketsToALoopbackReceiver() throws Exception {
    int p1, p2;
    // Binding to port 0 picks free ports, and closing the sockets releases them for NetIO.
    try (DatagramSocket s1 = new DatagramSocket(0); DatagramSocket s2 = new DatagramSocket(0)) { p1 = s1.getLocalPort(); p2 = s2.getLocalPort(); }
    NetIO rx = new NetIO(false);
    // The receiver is bound on p2 and addressed to p1, the reverse of the Archiver's URL below.
    rx.open("nio:127.0.0.1:" + p2 + "/127.0.0.1:" + p1, 0, 0);
    byte[] b = new byte[2048];
    try {
      for (String func : new String[] {"SDDSMulti", "ICEMulti"}) {
        Archiver a = archive("udp:127.0.0.1:" + p1 + "/127.0.0.1:" + p2 + "(FUNC=" + func + ",THROTTLE=1)");
        a.setPacket("ICE");
        assertTrue(a.open());
        a.write(map.vaddr, 0, 1024, 0);
        a.close();
        int n = 0;
        // recv returns 0 while nothing has arrived, so the loop polls up to 1000 times.
        for (int i = 0; i < 1000 && n == 0; i++) n = rx.recv(0, b, 0, b.length, 0);
        // Both packets carry the 1024 data bytes; only the header length differs between the two
        // functions.
        assertEquals(func.equals("SDDSMulti") ? 1080 : 1088, n);
        // The last sample of the packet is 511, the end of samples 0..511.
        assertEquals(511, Convert.unpackI(b, n - 2));
      }
    } finally {
      rx.close();
      // The network archive leaves network_toc.tmp in the working directory.
      new File("network_toc.tmp").delete();
    }
  }
}
