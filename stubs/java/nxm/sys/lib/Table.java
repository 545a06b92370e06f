package nxm.sys.lib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host framework's results table: named values, case-blind keys, dotted names
 *  for nested tables. */
public class Table {
  private final LinkedHashMap<String,Object> map = new LinkedHashMap<>();

  public Table() {}
  /** Parses {KEY=value,KEY2=value2}; nested braces make nested tables. */
  public Table(String s) {
    s = s.trim();
    if (s.startsWith("{") && s.endsWith("}")) s = s.substring(1, s.length()-1);
    for (String item : Parser.split(s, ',')) {
      int i = item.indexOf('=');
      if (i < 0) continue;
      String v = item.substring(i+1).trim();
      put(item.substring(0, i).trim(), v.startsWith("{") ? new Table(v) : v);
    }
  }

  /** The enclosing table: none in this stand-in's single level of results. */
  public Table getPrevious() { return null; }

  public Object get(String key) {
    key = key.toUpperCase();
    if (map.containsKey(key)) return map.get(key);
    int i = key.indexOf('.');
    if (i > 0 && map.get(key.substring(0, i)) instanceof Table) return ((Table)map.get(key.substring(0, i))).get(key.substring(i+1));
    return null;
  }
  public void put(String key, Object value) {
    key = key.toUpperCase();
    int i = key.indexOf('.');
    if (i > 0) {
      Object t = map.get(key.substring(0, i));
      if (!(t instanceof Table)) map.put(key.substring(0, i), t = new Table());
      ((Table)t).put(key.substring(i+1), value);
    } else map.put(key, value);
  }
  public String getS(String key) { Object o = get(key); return (o == null) ? null : o.toString(); }
  public String getString(String key) { return getS(key); }
  public int getL(String key) { return Convert.o2l(get(key)); }
  public double getD(String key) { return Convert.o2d(get(key)); }
  public Data getData(String key) {
    Object o = get(key);
    if (o == null || o instanceof Data) return (Data)o;
    String[] v = o.toString().replaceAll("[(){}]", "").split(",");
    int[] a = new int[v.length];
    for (int i = 0; i < v.length; i++) a[i] = Convert.s2l(v[i].trim());
    return new Data(a);
  }
  public int size() { return map.size(); }

  public void dump() {
    for (Map.Entry<String,Object> e : map.entrySet()) System.out.println(e.getKey() + " = " + e.getValue());
  }
  public String toString() {
    StringBuilder sb = new StringBuilder("{");
    for (Map.Entry<String,Object> e : map.entrySet()) sb.append(sb.length() > 1 ? "," : "").append(e.getKey()).append('=').append(e.getValue());
    return sb.append('}').toString();
  }

  public Iterator iterator() { return new Iterator(); }

  /** Walks the entries in order: getNext() moves on and fills key and value. */
  public class Iterator {
    private final ArrayList<Map.Entry<String,Object>> list = new ArrayList<>(map.entrySet());
    private int index = -1;
    public String key;
    public Object value;
    public boolean getNext() {
      if (++index >= list.size()) return false;
      key = list.get(index).getKey();
      value = list.get(index).getValue();
      return true;
    }
  }
}
