package nxm.sys.lib;

import java.util.ArrayList;

/** Stand-in for the host framework's key vector: values kept in order, each under a key. */
public class KeyVector {
  private final ArrayList<String> keys = new ArrayList<>();
  private final ArrayList<Object> values = new ArrayList<>();

  public KeyVector() {}
  public KeyVector(int n) {}

  /** Sets entry i (counted from 0), growing the vector as needed. */
  public void put(int i, String key, Object value) {
    while (keys.size() <= i) { keys.add(null); values.add(null); }
    keys.set(i, key); values.set(i, value);
  }
  public void put(String key, Object value) {
    int i = keys.indexOf(key);
    put(i < 0 ? keys.size() : i, key, value);
  }
  public Object get(int i) { return (i >= 0 && i < values.size()) ? values.get(i) : null; }
  public Object get(String key) { int i = keys.indexOf(key); return (i < 0) ? null : values.get(i); }
  public String getKey(int i) { return keys.get(i); }
  public int size() { return keys.size(); }
  public void clear() { keys.clear(); values.clear(); }
  public void merge(KeyVector kv) { for (int i = 0; i < kv.size(); i++) put(kv.getKey(i), kv.get(i)); }
}
