package nxm.sys.inc;

/** Stand-in for the host framework's interface of objects with named keys. */
public interface Keyable {
  public String[] getKeys();
  public Object getKey(String name);
  public Object setKey(String name, Object value);
}
