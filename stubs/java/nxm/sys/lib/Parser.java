package nxm.sys.lib;

import java.util.ArrayList;

/** Stand-in for the host framework's parser: a line split into 1-based fields, and the comma
 *  lists (NAME1,NAME2,...) that selections and bit masks are named from. */
public class Parser {
  private ArrayList<String> fields = new ArrayList<>();

  /** Splits on white space. */
  public Parser(String line) { this(line, true); }
  public Parser(String line, boolean white) { this(line, white, true); }
  public Parser(String line, boolean white, boolean upper) {
    for (String s : line.trim().split(white ? "\\s+" : ",")) if (s.length() > 0) fields.add(s);
  }
  public Parser(String line, char delim) { fields.addAll(split(line, delim)); }

  public int elements() { return fields.size(); }
  /** Field n, counted from 1, or null past the end. */
  public String get(int n) { return (n >= 1 && n <= fields.size()) ? fields.get(n-1) : null; }
  /** Drops the commas around fields. */
  public void clean() {
    for (int i = 0; i < fields.size(); i++) fields.set(i, fields.get(i).replaceAll("^,+|,+$", ""));
  }

  /** Splits at delim, keeping what stands inside braces or parentheses together. */
  public static ArrayList<String> split(String s, char delim) {
    ArrayList<String> out = new ArrayList<>();
    int depth = 0, start = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '{' || c == '(') depth++;
      else if (c == '}' || c == ')') depth--;
      else if (c == delim && depth == 0) { out.add(s.substring(start, i)); start = i+1; }
    }
    if (s.length() > 0) out.add(s.substring(start));
    return out;
  }

  /** 1-based index of name in the comma list, or def when absent. */
  public static int find(String list, String name, int def) {
    String[] l = list.split(",");
    for (int i = 0; i < l.length; i++) if (l[i].trim().equalsIgnoreCase(name.trim())) return i+1;
    return def;
  }
  /** As find, with offset added to a found index. */
  public static int find(String list, String name, int def, int offset) {
    int i = find(list, name, 0);
    return (i > 0) ? i + offset : def;
  }
  /** Element index (1-based) of the comma list, or "" when out of range. */
  public static String get(String list, int index) {
    String[] l = list.split(",");
    return (index >= 1 && index <= l.length) ? l[index-1] : "";
  }
  public static String get(String list, int index, int offset) { return get(list, index - offset); }

  /** Applies NAME, +NAME or -NAME items (separated by | or ,) to mask; bit n-1 stands for the
   *  n-th name of the list. A plain NAME sets its bit; the mask otherwise starts from mask. */
  public static int mask(String list, String items, int mask) {
    for (String item : items.split("[|,]")) {
      item = item.trim();
      if (item.length() == 0) continue;
      boolean clear = item.startsWith("-");
      if (clear || item.startsWith("+")) item = item.substring(1);
      int i = find(list, item, 0);
      if (i <= 0) throw new MidasException("Option " + item + " not in list " + list);
      if (clear) mask &= ~(1 << (i-1)); else mask |= 1 << (i-1);
    }
    return mask;
  }
  /** The names of the bits set in mask, comma separated. */
  public static String mask2s(String list, int mask) {
    String[] l = list.split(",");
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < l.length && i < 32; i++)
      if ((mask & (1 << i)) != 0) sb.append(sb.length() > 0 ? "," : "").append(l[i]);
    return sb.toString();
  }
}
