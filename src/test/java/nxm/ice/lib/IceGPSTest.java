package nxm.ice.lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IceGPSTest {
  /** Every bus read gives sdata, so a field of sdata bytes ends at its comma (edl is past it). */
  @Test
  void emptyDecimalFieldReadsAsUnreadable() {
    IceGPS.sdata = ',';
    assertEquals(512, IceGPS.readDecimal(0, 1));
  }
}
