package nxm.ice.lib;

import nxm.sys.lib.Convert;

/**
 * Class VCore is the host side of the card's application core, the core that the vcore primitive
 * sets up for a signature. The core's registers are card registers, written and read through the
 * card interface; its data stream goes to the card with send and comes back with recv.
 */
public class VCore
{

  private MDevIce dev;

  /** Opens the card on the default connection. */
  public int open() { dev = new MDevIce(); return dev.open(); }

  public int close() { return dev.close(); }

  /** Writes data to core register addr. */
  public int syswr(int addr, int data) { return dev.write(addr, data); }

  /** Reads core register addr. */
  public int sysrd(int addr) { return dev.read(addr); }

  /**
   * Writes data to core register addr n times in a row, for a register that takes a stream of
   * words (a table or FIFO port): ramgen fills the segment's mode words with 32 copies, each
   * block's offset register with 4 and the segment enable with 256.
   */
  public int syswrn(int addr, int data, int n) {
    for (int k = 0; k < n; k++) syswr(addr, data);
    return n;
  }

  /**
   * Sends inBytes of in through the core, with mode (0x40 data, 0x80 PCIe symbols) as the first
   * header word, and receives at most outBytes of the core's output into out. Returns the bytes
   * received.
   */
  public int process(byte[] in, int inBytes, byte[] out, int outBytes, int mode) {
    byte[] head = new byte[8];
    Convert.packL(head, 0, mode);
    dev.send(0, head, in, inBytes, 0);
    return dev.recv(0, head, out, outBytes, 0);
  }

}	// end of VCore
