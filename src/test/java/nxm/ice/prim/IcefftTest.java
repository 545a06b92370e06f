/*
 * Tests for the icefft primitive. Each test writes a 4096-sample tone at one eighth of the 1 kHz
 * rate with tone, runs icefft through Shell.runCommand and reads frame 0 back with peak. peak
 * leaves that frame in the shared field b and the output header in hdr[0]. The checks compare the
 * peak bin with the header's frequency axis, the output format and the number of frames, so peak
 * must run before b is read.
 */
package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IcefftTest {
  @TempDir Path dir;
  Midas M = new Midas(new Table());

  /** A tone of 1/8 of the rate (125 Hz at 1 ms), real (SF) or complex (CF). */
  String tone(String fmt) {
    // Writes 4096 samples at 1 ms spacing. cos(πi/4) repeats every 8 samples, which makes a 125 Hz
    // tone. The complex form puts sin in the imaginary half, so only the positive frequency is
    // present.
    String name = dir.resolve("tone" + fmt).toString();
    DataFile d = new DataFile(M, name, "1000", fmt, 0);
    d.setXDelta(1e-3);
    d.open(2);
    Data b = d.getDataBuffer(4096);
    for (int i = 0; i < 4096; i++) {
      if (fmt.equals("SF")) b.setD(i, Math.cos(Math.PI*i/4));
      else { b.setD(2*i, Math.cos(Math.PI*i/4)); b.setD(2*i+1, Math.sin(Math.PI*i/4)); }
    }
    d.write(b);
    d.close();
    return name;
  }

  Data b;

  /** Frame 0 of the output (b), and the bin that holds its peak. */
  int peak(String name, DataFile[] hdr) {
    // Reads one frame as float data and finds the bin whose first scalar has the largest
    // magnitude. For complex output that scalar is the real part. On a tie the earlier bin is
    // kept.
    DataFile d = new DataFile(M, name);
    d.open(1);
    b = d.getDataBuffer(1, (byte)'F');
    d.read(b);
    hdr[0] = d;
    int best = 0, n = d.getSubsize(), spa = d.getSPA();
    // Element i of the frame starts at scalar i*spa, which skips the imaginary half of a complex
    // element.
    for (int i = 0; i < n; i++) if (Math.abs(b.getD(i*spa)) > Math.abs(b.getD(best*spa))) best = i;
    d.close();
    return best;
  }

  @Test
  void realToneLandsInItsBinWithTheHeadersAxis() {
    String out = dir.resolve("spec").toString();
    Shell.runCommand(M, "icefft IN=" + tone("SF") + " OUT=" + out + " NFFT=64 WIN=HANNING OVER=0 NAVG=1");
    DataFile[] h = new DataFile[1];
    int bin = peak(out, h);
    // A 64-point transform of 1 kHz data gives bins 1000/64 = 15.625 Hz apart, so the 125 Hz tone
    // sits in bin 8.
    assertEquals(15.625, h[0].getXDelta(), 1e-9);
    assertEquals(0, h[0].getXStart());
    assertEquals(125, h[0].getXStart() + bin * h[0].getXDelta(), 1e-9);
  }

  @Test
  void complexToneIsCentredAndMagnitudesAveraged() {
    String out = dir.resolve("cspec").toString();
    Shell.runCommand(M, "icefft IN=" + tone("CF") + " OUT=" + out + " NFFT=64 WIN=HANNING OVER=0 NAVG=4 /FLAGS=MAG");
    DataFile[] h = new DataFile[1];
    int bin = peak(out, h);
    assertEquals("SF", h[0].getFormat());
    // Complex input gives an axis centred on zero that starts at -rate/2 = -500 Hz. The tone is
    // then bin 40: -500 + 40*15.625 = 125.
    assertEquals(-500, h[0].getXStart(), 1e-9);
    assertEquals(125, h[0].getXStart() + bin * h[0].getXDelta(), 1e-9);
    // 4096 samples make 64 frames of 64, and NAVG=4 averages them into 16 output frames.
    assertEquals(4096 / 64 / 4, (int)h[0].getSize());
  }

  @Test
  void polyphaseWindowTakesTheFilterPath() {
    String out = dir.resolve("pspec").toString();
    Shell.runCommand(M, "icefft IN=" + tone("SF") + " OUT=" + out + " NFFT=64 WIN=FPPF OVER=0 NAVG=1 /FLAGS=MAG");
    DataFile[] h = new DataFile[1];
    assertEquals(8, peak(out, h));
    // Requires both neighbouring bins to be under 40% of the peak.
    assertTrue(b.getD(7) < 0.4 * b.getD(8) && b.getD(9) < 0.4 * b.getD(8));  // one bin wide
    assertEquals(4096 / 64 - 3, (int)h[0].getSize());  // the first 3 blocks fill the filter
  }

  @Test
  void unknownCoreOrWindowIsAnError() {
    String in = tone("SF"), out = dir.resolve("x").toString();
    // An unknown /CORE value and an unknown window name must each raise MidasException rather than
    // produce output.
    assertThrows(MidasException.class, () -> Shell.runCommand(M, "icefft IN=" + in + " OUT=" + out + " NFFT=64 WIN=HANNING OVER=0 NAVG=1 /CORE=XYZ"));
    assertThrows(MidasException.class, () -> Shell.runCommand(M, "icefft IN=" + in + " OUT=" + out + " NFFT=64 WIN=FOO OVER=0 NAVG=1"));
  }
}
