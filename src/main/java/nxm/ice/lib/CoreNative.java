package nxm.ice.lib;

import nxm.sys.lib.Data;

/**
 * Class CoreNative is the superclass of the native core implementations (CPU, GPU, ICE, VHS).
 * Each one declares its own native alloc(); the handle it returns is passed to the natives below.
 * The natives live in the card's library, which is loaded with the class.
 */
public class CoreNative extends Core
{

  static { DevIce.load(); }

  protected long handle;

  /** Overridden by the native alloc() of each implementation. */
  public long alloc() {return 0;}

  public void allocNative(String sname) {handle = alloc();}
  public int open() {return nOpen(handle);}
  /** Every process form of Core sets bi1/ni1/bo1/no1 and lands here; the result is in bytes. */
  public int process() {return nProcess(handle, bi1, ni1, bo1, no1);}
  public int close() {int stat = nClose(handle); handle = 0; return stat;}

  public void set(String key, Data b) {nSet(handle, key, b.type, b.buf, b.size*b.bpe);}

  /**
   * Returns the value in the type it was set with; a key never set goes to Core.get.
   */
  public Data get(String key, byte type) {
    byte t = nGetType(handle, key);
    if (t == 0) return super.get(key, type);
    byte[] b = nGet(handle, key);
    if (t == 'A') return new Data(new String(b));
    Data d = new Data(0);
    d.setType(t);
    d.setSize(b.length/d.bpe);
    System.arraycopy(b, 0, d.buf, 0, b.length);
    return d;
  }

  private native int nOpen(long handle);
  private native int nSet(long handle, String key, byte type, byte[] buf, int bytes);
  private native byte nGetType(long handle, String key);
  private native byte[] nGet(long handle, String key);
  private native int nProcess(long handle, byte[] bi, int ni, byte[] bo, int no);
  private native int nClose(long handle);

}	// end of CoreNative
