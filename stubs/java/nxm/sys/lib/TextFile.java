package nxm.sys.lib;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Stand-in for the host framework's text file: lines read and written. */
public class TextFile extends BaseFile {
  private String[] lines;
  private int next;

  public TextFile() {}
  public TextFile(Midas M, String name) { super(M, name); }
  public TextFile(String name) { super(null, name); }
  protected String defaultExt() { return "txt"; }

  public boolean open(int mode) {
    if (!super.open(mode) || (mode & OUTPUT) != 0) return isOpen;
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    for (int n; (n = io.read(b, 0, b.length)) > 0; ) bo.write(b, 0, n);
    lines = new String(bo.toByteArray(), StandardCharsets.ISO_8859_1).split("\r?\n", -1);
    next = 0;
    return isOpen;
  }
  /** The next line, or null at the end. */
  public String read() {
    if (lines == null || next >= lines.length || (next == lines.length-1 && lines[next].length() == 0)) return null;
    return lines[next++];
  }
  /** The next line that is neither blank nor a comment (starting with ! or #), trimmed. */
  public String readProper() {
    for (String s; (s = read()) != null; ) {
      s = s.trim();
      if (s.length() > 0 && !s.startsWith("!") && !s.startsWith("#")) return s;
    }
    return null;
  }
  public void writeln(String s) {
    byte[] b = (s + "\n").getBytes(StandardCharsets.ISO_8859_1);
    write(b, 0, b.length);
  }
}
