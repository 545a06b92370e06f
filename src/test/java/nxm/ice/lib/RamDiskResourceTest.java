/*
 * Checks a RAM disk resource (ramd: URLs) through the icenoop primitive: files written to it and
 * read back, in both device-file and RAM mode, placement of a new file in the gap left by a
 * deleted one, the statfs counts, and the error for a URL with no AUX entry.
 */
package nxm.ice.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.IOResource;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RamDiskResourceTest {
  @TempDir Path dir;
  Midas M = new Midas(new Table());
  File dev;

  /** A RAM disk folder rd/ on the device file /dev/<rdname> (RAM = the card's memory); a base
   *  address of its own keeps concurrent runs apart in the card stand-in's memory. */
  String folder(String rdname) throws Exception {
    Files.createDirectories(dir.resolve("rd"));
    // pid % 64 shifted by 24 gives 64 distinct 16 MB slots; the size 0x1000000 below is one slot,
    // which statfs reports as TMBY 16.
    long base = (ProcessHandle.current().pid() % 64) << 24;
    // The resource string is the folder, the device name, the base address and the size, with both
    // numbers in hex.
    Shell.runCommand(M, "RES AUX.RD0 \"ramd:" + dir + "/rd/ " + rdname + " 0x" + Long.toHexString(base) + " 0x1000000\"");
    return "ramd:" + dir + "/rd/";
  }

  @AfterEach
  void dropDevice() { if (dev != null) dev.delete(); }

  String input() {
    DataFile df = new DataFile(M, dir + "/in", "1000", "SI", BaseFile.OUTPUT);
    df.open();
    Data d = new Data(3000, "SI");
    // The values run from -1500 to 1499, so any shifted or reordered read shows up.
    for (int i = 0; i < 3000; i++) d.setD(i, i - 1500);
    df.write(d);
    df.close();
    return dir + "/in";
  }

  void assertHoldsInput(String name) {
    DataFile df = new DataFile(M, name);
    df.open(1);
    // The buffer holds one more sample than the file, so a read count of 3000 confirms the file's
    // length.
    Data d = new Data(3001, "SI");
    assertEquals(3000, df.read(d));
    for (int i = 0; i < 3000; i += 499) assertEquals(i - 1500, d.getD(i));
    df.close();
  }

  long address(String name) throws Exception {
    // Each name in the folder is expected to start with the file's address, a little-endian long.
    return java.nio.ByteBuffer.wrap(Files.readAllBytes(dir.resolve("rd/" + name))).order(java.nio.ByteOrder.LITTLE_ENDIAN).getLong(0);
  }

  @Test
  void writesAndReadsBackInDeviceFileAndRamMode() throws Exception {
    String in = input();
    dev = new File("/dev/shm/rdtest-" + dir.getFileName());
    String rd = folder("shm/" + dev.getName());
    Shell.runCommand(M, "icenoop IN=" + in + " OUT=" + rd + "a");
    // 3000 SI samples are 6000 bytes, so the device file must be larger than that once the data is
    // in it.
    assertTrue(dev.length() > 6000);
    Shell.runCommand(M, "icenoop IN=" + rd + "a OUT=" + dir + "/back");
    assertHoldsInput(dir + "/back");

    Files.delete(dir.resolve("rd/a"));
    rd = folder("RAM");
    Shell.runCommand(M, "icenoop IN=" + in + " OUT=" + rd + "a");
    assertHoldsInput(rd + "a");
  }

  /** Names that sort after allocate.LOCK, the empty lock file that is in the folder during an
   *  allocation; d lies where y's data and keywords were. */
  @Test
  void newFileTakesTheGapOfADeletedOneAndStatFSCountsFiles() throws Exception {
    String in = input(), rd = folder("RAM");
    for (String f : new String[] {"x", "y", "z"}) Shell.runCommand(M, "icenoop IN=" + in + " OUT=" + rd + f);
    // Files written one after another are expected to lie 8192 bytes apart.
    assertEquals(8192, address("y") - address("x"));
    Files.delete(dir.resolve("rd/y"));
    // DEC=2 halves the output to 1500 samples, small enough to fit the gap y left.
    Shell.runCommand(M, "icenoop IN=" + in + " OUT=" + rd + "d DEC=2");
    assertEquals(address("x") + 8192, address("d"));
    // z must be untouched by d taking y's place.
    assertHoldsInput(rd + "z");
    DataFile d = new DataFile(M, rd + "d");
    d.open(1);
    assertEquals(1500, d.getSize());
    d.close();

    Table fs = ((RamDiskResource)IOResource.forURL(M, rd, -1)).getStatFS();
    // x, z and d remain after y was deleted.
    assertEquals(3, fs.getL("FILES"));
    assertEquals(16, fs.getL("TMBY"));
  }

  @Test
  void urlWithoutAuxEntryIsAnError() throws Exception {
    folder("RAM");
    // ramd:/nowhere/ matches no AUX entry, so opening it is expected to throw.
    assertThrows(MidasException.class, () -> Shell.runCommand(M, "icenoop IN=ramd:/nowhere/x OUT=" + dir + "/o"));
  }
}
