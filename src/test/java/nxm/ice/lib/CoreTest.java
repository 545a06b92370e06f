/*
 * Checks cores made by Core.forName: EMT's envelope per group, BoT channelising a tone, the Noop
 * JVM's decimation offset across blocks, and the errors for an unknown family or implementation.
 */
package nxm.ice.lib;

import static org.junit.jupiter.api.Assertions.*;

import nxm.sys.lib.Args;
import nxm.sys.lib.Data;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Table;
import org.junit.jupiter.api.Test;

class CoreTest {
  Args args = Args.parseCommand(new Midas(new Table()), "example");

  @Test
  void envelopeOfEachGroupOfSamples() {
    Core emt = Core.forName("EMT", args);
    assertEquals('F', emt.getDataType());
    emt.setFormats("SI", "SI");
    emt.set("NMAX", 4);
    emt.open();
    Data out = new Data(new short[2]);
    // With NMAX 4 the eight samples form two groups, {1,-5,3,2} and {7,0,0,-1}; the largest
    // magnitudes, 5 and 7, are the two outputs.
    assertEquals(2, emt.process(new Data(new short[] {1, -5, 3, 2, 7, 0, 0, -1}), 8, out, 2));
    assertEquals("(5,7)", out.toString());
  }

  @Test
  void botChannelisesAToneOnceItsFiltersAreFull() {
    Core bot = Core.forName("BoT", args);
    float[] fppf = new float[64], rfir = new float[16], tone = new float[32];
    java.util.Arrays.fill(fppf, 0.25f);
    java.util.Arrays.fill(rfir, 0.25f);
    // The phase steps by pi/4, one cycle every 8 samples, which falls in bin 2 of a 16-point FFT.
    for (int i = 0; i < 16; i++) { tone[2*i] = (float)Math.cos(Math.PI*i/4); tone[2*i+1] = (float)Math.sin(Math.PI*i/4); }
    bot.set("NFFT", 16); bot.set("NOUT", 16); bot.set("NPPT", 4); bot.set("NRPT", 4);
    bot.set("RATIO", 2.0); bot.set("FPPF", fppf); bot.set("RFIR", rfir);
    bot.open();
    Data out = new Data(new float[64]);
    int first = -1;
    // The same 16 complex samples go in on every pass; output is expected first on pass 6.
    for (int pass = 0; pass < 8 && first < 0; pass++) if (bot.process(new Data(tone), 32, out, 64) > 0) first = pass;
    assertEquals(6, first);
    int peak = 0;
    for (int i = 0; i < 16; i++) if (Math.abs(out.getF(2*i)) > Math.abs(out.getF(2*peak))) peak = i;
    assertEquals(4, peak);  // bin 2 of the even path, the even and odd paths interleaved
    assertEquals(1.0, out.getF(8), 1e-6);  // all four RFIR taps of 0.25 on the steady tone
  }

  /** processX carries the start offset across blocks; here dec 25 on blocks of 10 samples. */
  @Test
  void noopIndexLoopCarriesTheOffsetPastShortBlocks() {
    nxm.ice.core.Noop.JVM noop = (nxm.ice.core.Noop.JVM)Core.forName("Noop", args);
    noop.setFormats("SI", "SI");
    noop.set("DECIMATION", 25);
    noop.open();
    noop.bi1 = new byte[20];
    noop.bo1 = new byte[20];
    noop.ni1 = 0;
    // An empty block must neither output nor move the carried offset.
    assertEquals(0, noop.processX());  // an empty block
    noop.ni1 = 20;
    for (int i = 0; i < 10; i++) noop.bi1[2*i] = noop.bi1[2*i+1] = (byte)(i + 1);
    int[] got = new int[5];
    // Only block 0 (sample 0, value 1) and block 2 (sample 25) output; the next pick, sample 50,
    // lies past block 4.
    for (int b = 0; b < 5; b++) got[b] = (noop.processX() > 0) ? noop.bo1[0] : 0;
    assertArrayEquals(new int[] {1, 0, 6, 0, 0}, got);  // samples 0 and 25 (index 5 of block 2)
  }

  @Test
  void unknownFamilyOrImplementationIsAnError() {
    assertThrows(MidasException.class, () -> Core.forName("NOPE", args));
    // FIR has no JVM variant, so the message is expected to list the variants it does have, ICE
    // among them, and without /CORE the FIR default is ICE.
    MidasException e = assertThrows(MidasException.class, () -> Core.forName("FIR", Args.parseCommand(args.M, "x /CORE=JVM")));
    assertTrue(e.getMessage().contains("ICE"));
    assertEquals("ICE", Core.forName("FIR", args).getClass().getSimpleName());
  }
}
