package nxm.ice.lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IceGPSTest {
  /** arBus gives sdata at every address: with a comma there, the field at 0 is empty and edl is 1. */
  @Test
  void emptyDecimalFieldReadsAsUnreadable() {
    IceGPS.sdata = ',';
    assertEquals(512, IceGPS.readDecimal(0, 1));
  }
}
