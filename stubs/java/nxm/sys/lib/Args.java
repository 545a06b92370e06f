package nxm.sys.lib;

import java.util.ArrayList;

/** Stand-in for the host framework's command arguments: NAME=value, /SWITCH, /SWITCH=value and
 *  positional values, which take the parameter names that nxm.ice.dat.primitives.tbl lists for
 *  the primitive. A value ^name is the result of that name. */
public class Args {
  public Midas M;
  public int nargs, nargsx;
  private KeyVector kv = new KeyVector();
  private String raw = "";

  public static Args parseCommand(Midas M, String line) {
    Args a = new Args();
    a.M = M;
    ArrayList<String> tok = new ArrayList<>();
    StringBuilder sb = new StringBuilder();
    boolean quote = false;
    for (char c : (line.trim() + " ").toCharArray()) {
      if (c == '"') quote = !quote;
      else if (Character.isWhitespace(c) && !quote) { if (sb.length() > 0) tok.add(sb.toString()); sb.setLength(0); }
      else sb.append(c);
    }
    String prim = tok.isEmpty() ? "" : tok.remove(0);
    int i = line.trim().indexOf(' ');
    a.raw = (i < 0) ? "" : line.trim().substring(i);
    Table pt = Convert.o2t("nxm.ice.dat.primitives.tbl", M);
    String[] params = (pt.getS(prim) == null) ? new String[0] : pt.getS(prim).split(",");
    for (String t : tok) {
      int eq = t.indexOf('=');
      if (t.startsWith("/")) { a.kv.put(((eq > 0) ? t.substring(0, eq) : t).toUpperCase(), (eq > 0) ? t.substring(eq+1) : ""); a.nargsx++; }
      else if (eq > 0 && t.substring(0, eq).matches("[A-Za-z][A-Za-z0-9_]*")) { a.kv.put(t.substring(0, eq).toUpperCase(), t.substring(eq+1)); a.nargs++; }
      else { a.kv.put(a.nargs < params.length ? params[a.nargs].trim().toUpperCase() : "P" + (a.nargs+1), t); a.nargs++; }
    }
    return a;
  }

  public KeyVector getKV() { return kv; }
  public String getRawArgs() { return raw; }

  private String value(String name) {
    Object o = kv.get(name.toUpperCase());
    if (o == null) return null;
    String s = o.toString();
    return (s.startsWith("^")) ? M.results.getS(s.substring(1)) : s;
  }
  /** The n-th (from 1) argument that is not a switch. */
  private String value(int n) {
    for (int i = 0; i < kv.size(); i++) if (!kv.getKey(i).startsWith("/") && --n == 0) return value(kv.getKey(i));
    return null;
  }
  public boolean find(String name) { return kv.get(name.toUpperCase()) != null; }
  public boolean isPresent(String name) { return find(name); }

  public String getS(String name) { return getS(name, ""); }
  public String getS(String name, String def) { String v = value(name); return (v == null) ? def : v; }
  public String getS(int n) { return value(n); }
  /** null when absent. */
  public String getCS(String name) { return getS(name, null); }
  public String getCS(String name, String def) { return getS(name, def); }
  public String getU(String name) { return getS(name).toUpperCase(); }
  public Object getO(int n) {
    String v = value(n);
    Object o = (v == null) ? null : M.results.get(v);
    return (o != null) ? o : v;
  }
  public int getL(String name) { return getL(name, 0); }
  public int getL(String name, int def) { String v = value(name); return (v == null || v.length() == 0) ? def : Convert.s2l(v); }
  public double getD(String name) { return getD(name, 0); }
  public double getD(String name, double def) { String v = value(name); return (v == null || v.length() == 0) ? def : Convert.s2d(v); }
  /** A switch is set when present, unless its value is FALSE, F or 0. */
  public boolean getState(String name) { return getState(name, false); }
  public boolean getState(String name, boolean def) {
    String v = value(name);
    if (v == null) return def;
    return !(v.equalsIgnoreCase("FALSE") || v.equalsIgnoreCase("F") || v.equals("0"));
  }
  public int getOptionMask(String name, String list, int def) {
    String v = value(name);
    return (v == null || v.length() == 0) ? def : Parser.mask(list, v, def);
  }
  public int getSelectionIndex(String name, String list, int def) { return getSelectionIndex(name, list, def, 0); }
  public int getSelectionIndex(String name, String list, int def, int offset) {
    String v = value(name);
    if (v == null || v.length() == 0) return def;
    int i = Parser.find(list, v, 0);
    if (i <= 0) M.error("Invalid " + name + "=" + v + ", choose from " + list);
    return i + offset;
  }
  public Time getTime(String name) { return getTime(name, new Time()); }
  public Time getTime(String name, Time def) { String v = value(name); return (v == null || v.length() == 0) ? def : Time.parse(v); }
  /** Replaces each ^name by the result of that name. */
  public String evaluateCarets(String s) {
    StringBuilder sb = new StringBuilder();
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\^([A-Za-z0-9_.]+)").matcher(s);
    while (m.find()) { String r = M.results.getS(m.group(1)); m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(r == null ? "" : r)); }
    m.appendTail(sb);
    return sb.toString();
  }

  /** The file named by argument name: an input checked against the types and formats on open
   *  (an OUT... argument is an output made with them). */
  public DataFile getDataFile(String name) { return getDataFile(name, "", "", 0); }
  public DataFile getDataFile(String name, String types, String formats, int flags) {
    DataFile df = new DataFile();
    df.init(this, getS(name), types, formats, flags);
    if (flags == 0 && name.toUpperCase().startsWith("OUT")) df.flags = BaseFile.OUTPUT;
    return df;
  }
  public DataFile getDataFile(String name, String types, String formats, int flags, int size, DataFile hdr) {
    DataFile df = getDataFile(name, types, formats, flags);
    df.setSize(size);
    return df;
  }
  /** An output whose header is copied from the file from. */
  public DataFile getDataFile(String name, DataFile from, int flags) {
    DataFile df = new DataFile();
    df.init(this, getS(name), from, flags == 0 ? BaseFile.OUTPUT : flags);
    return df;
  }
  public TextFile getTextFile(String name) { return new TextFile(M, getS(name)); }
  public BaseFile getBaseFile(String name) { return new BaseFile(M, getS(name)); }
}
