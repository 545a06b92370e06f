package nxm.sys.lib;

import java.io.File;
import java.util.Arrays;

/** Stand-in for the host framework's per-command context: messages, the results table, the
 *  terminal (writeln) and file listing. */
public class Midas {
  public Table results;
  public IO io = new IO();

  public Midas(Table results) { this.results = results; }

  public void info(String s) { System.out.println("INFO: " + s); }
  public void warning(String s) { System.out.println("WARN: " + s); }
  public void deprecate(String s) { System.out.println("DEPRECATED: " + s); }
  public void error(String s) { throw new MidasException(s); }
  public void writeln(String s) { System.out.println(s); }

  public static class IO {
    /** Names of the files in dir that match mask (* for any). */
    public String[] listFiles(String dir, String mask, String opts) {
      String re = mask.replace(".", "\\.").replace("*", ".*");
      String[] l = new File(dir).list((d, n) -> n.matches(re) && new File(d, n).isFile());
      if (l == null) return new String[0];
      Arrays.sort(l);
      return l;
    }
  }
}
