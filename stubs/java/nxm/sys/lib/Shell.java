package nxm.sys.lib;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Stand-in for the host framework's shell: runs primitive command lines (nxm.ice.prim.<name>),
 *  with RES NAME VALUE setting a result, and loads native libraries. */
public class Shell {
  public static String ostag = System.getProperty("os.name").toLowerCase().startsWith("linux") ? "linx" : System.getProperty("os.name").toLowerCase();

  /** true when lib<name> loads, false when it is absent. */
  public static boolean loadLibrary(String option, String folder, String name) {
    try { System.loadLibrary(name); return true; }
    catch (UnsatisfiedLinkError e) { return false; }
  }

  /** Runs one command line with the results table of M. */
  public static void runCommand(Midas M, String line) {
    line = line.trim();
    if (line.length() == 0 || line.startsWith("!") || line.startsWith("#")) return;
    String verb = line.split("\\s+")[0];
    if (verb.equalsIgnoreCase("RES")) {
      String[] p = line.split("\\s+", 3);
      String v = (p.length > 2) ? p[2].trim() : "";
      if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length()-1);
      M.results.put(p[1], v);
      return;
    }
    Args args = Args.parseCommand(M, line);
    Primitive p;
    try { p = (Primitive)Class.forName("nxm.ice.prim." + verb.toLowerCase()).getDeclaredConstructor().newInstance(); }
    catch (ReflectiveOperationException e) { throw new MidasException("Unknown primitive " + verb); }
    p.run(args);
  }

  /** With arguments, runs them as one command; without, one command a line from standard input. */
  public static void main(String[] a) throws Exception {
    Midas M = new Midas(new Table());
    int status = 0;
    if (a.length > 0) {
      StringBuilder sb = new StringBuilder();
      for (String s : a) sb.append(sb.length() > 0 ? " " : "").append(s.indexOf(' ') >= 0 ? "\"" + s + "\"" : s);
      try { runCommand(M, sb.toString()); } catch (MidasException e) { System.out.println("ERROR: " + e.getMessage()); status = 1; }
    } else {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String line; (line = in.readLine()) != null; ) {
        try { runCommand(M, line); } catch (MidasException e) { System.out.println("ERROR: " + e.getMessage()); status = 1; }
      }
    }
    System.exit(status);
  }
}
