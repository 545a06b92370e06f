package nxm.sys.lib;

/** Stand-in for the host framework's raw file: the bytes of a file named by a path, URL or
 *  option-tree name, read and written through an IOResource. */
public class BaseFile {
  public static final int INPUT = 1, OUTPUT = 2, OPTIONAL = 0x40;
  public Midas M;
  public Object cmd;
  public FileName fn;
  public IOResource io;
  public boolean isOpen;
  public int flags;

  public BaseFile() {}
  public BaseFile(Object cmd, String name) { init(cmd, name); }

  public void init(Object cmd, String name) {
    this.cmd = cmd;
    M = (cmd instanceof Args) ? ((Args)cmd).M : (cmd instanceof Primitive) ? ((Primitive)cmd).M : (Midas)cmd;
    fn = new FileName((name == null) ? "" : name, defaultExt());
  }
  protected String defaultExt() { return ""; }
  /** Bytes an output is expected to take. */
  protected long outputLength() { return 0; }
  public void setExt(String ext) { fn.setExt(ext); }
  public String getURL() { return (io != null) ? io.getURL() : fn.getURL(false); }
  public Object getQualifier(String key) { return fn.getQualifier(key); }

  /** Opens for input (mode 1) or output (mode 2), an error if it can't; with 0x40 a file with no
   *  name, or one that can't be opened, stays closed. */
  public boolean open(int mode) {
    flags = mode;
    if ((mode & OPTIONAL) != 0 && fn.getFullName().length() == 0) return isOpen = false;
    boolean out = (mode & OUTPUT) != 0;
    io = IOResource.forURL(M, fn.getURL(out), out ? 1 : -1);
    if (out) io.length = outputLength();  // what a RAM disk file allocates
    isOpen = io.open();
    if (!isOpen && (mode & OPTIONAL) == 0) M.error("Could not open file " + fn.getURL(out));
    return isOpen;
  }
  public boolean open() { return open(flags); }
  public void close() { if (isOpen) io.close(); isOpen = false; }
  public void flush() {}

  public double getSize() { return io.getLength(); }
  public int read(byte[] b, int off, int n) { return io.read(b, off, n); }
  public byte readByte() { byte[] b = new byte[1]; read(b, 0, 1); return b[0]; }
  public int write(byte[] b, int off, int n) { return isOpen ? io.write(b, off, n) : 0; }
}
