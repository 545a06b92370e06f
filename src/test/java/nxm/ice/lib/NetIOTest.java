/*
 * Sends a packet each way between two NetIO endpoints on loopback, once through the Java path and
 * once through the native path, each endpoint bound to one port and addressed to the other.
 */
package nxm.ice.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import org.junit.jupiter.api.Test;

class NetIOTest {

  static int freePort() throws Exception {
    // Binding to port 0 picks a free port, which is released when the socket closes.
    try (DatagramSocket s = new DatagramSocket(0)) { return s.getLocalPort(); }
  }

  /** Waits at most about a second for a packet. */
  static String recv(NetIO n) {
    byte[] b = new byte[64];
    int got = 0;
    // recv returns 0 when no packet is waiting, so this loop bounds the wait at 1000 polls.
    for (int i = 0; i < 1000 && got == 0; i++) got = n.recv(0, b, 0, b.length, 0);
    // Math.max stops a negative recv result from reaching the String length.
    return new String(b, 0, Math.max(got, 0));
  }

  @Test
  void sendsAndReceivesBothWaysOnJavaAndNativePaths() throws Exception {
    for (boolean useNative : new boolean[] {false, true}) {
      int p1 = freePort(), p2 = freePort();
      NetIO a = new NetIO(useNative), b = new NetIO(useNative);
      assertEquals(useNative, a.useNative);
      assertTrue(a.open("nio:127.0.0.1:" + p1 + "/127.0.0.1:" + p2, 0, 0) > 0);
      assertTrue(b.open("nio:127.0.0.1:" + p2 + "/127.0.0.1:" + p1, 0, 0) > 0);
      assertEquals(5, a.send(0, "ping!".getBytes(), 0, 5, 0));
      assertEquals("ping!", recv(b));
      b.send(0, "pong".getBytes(), 0, 4, 0);
      assertEquals("pong", recv(a));
      // With no packet waiting, recv is expected to return 0 at once.
      assertEquals(0, a.recv(0, new byte[8], 0, 8, 0));
      a.close();
      b.close();
    }
  }
}
