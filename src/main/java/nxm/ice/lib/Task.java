package nxm.ice.lib;

import java.util.ArrayList;

/**
 * Class Task is a step of a processing chain: each task hands what it makes to the tasks fed
 * from it.
 */
public class Task
{

  private ArrayList<Task> next = new ArrayList<Task>();

  public Task(Task from) { if (from != null) from.next.add(this); }

  /** Takes n bytes of b from off and hands them on. */
  protected void take(byte[] b, int off, int n) { for (Task t : next) t.take(b, off, n); }

  /** A caller's buffer: at the head of a chain push() sends its data; at the end it collects. */
  public static class Stream extends Task
  {
    private byte[] buf;
    private int len, out;

    public Stream() { super(null); }
    public Stream(Task from) { super(from); }

    public void set(byte[] buf, int n) { this.buf = buf; this.len = n; this.out = 0; }
    public void push() { super.take(buf, 0, len); }
    protected void take(byte[] b, int off, int n) { System.arraycopy(b, off, buf, out, n); out += n; }
    /** Bytes written into a collecting stream. */
    public int length() { return out; }
  }

  /** Keeps every dec-th sample of bps bytes; the offset carries into the next block. */
  public static class Decimate extends Task
  {
    private int dec, bps, ioff;

    public Decimate(Task from, int dec, int bps) { super(from); this.dec = dec; this.bps = bps; }

    protected void take(byte[] b, int off, int n) {
      int ns = n / bps, no = 0;
      byte[] o = new byte[(ns / dec + 1) * bps];
      for (; ioff < ns; ioff += dec, no += bps) System.arraycopy(b, off + ioff*bps, o, no, bps);
      ioff -= ns;
      super.take(o, 0, no);
    }
  }

}	// end of Task
