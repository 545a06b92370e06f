package nxm.sys.lib;

import java.io.File;

/** Stand-in for the host framework's file name: a path, a URL (scheme:...) or an option-tree name
 *  (nxm.<option>.<folder>.<name>[.<ext>]), with optional qualifiers name(KEY=value,...). Option-tree
 *  files are read from the folder named by the nxm.opt property (or NXM_OPT) and then from the
 *  class path, and written to that folder. */
public class FileName {
  private String name, ext;
  private Table qualifiers = new Table();

  public FileName(String name, String ext) {
    int i = name.indexOf('(');
    if (i > 0 && name.endsWith(")")) { qualifiers = new Table(name.substring(i+1, name.length()-1)); name = name.substring(0, i); }
    this.name = name;
    this.ext = ext;
  }

  public static String optFolder() {
    String s = System.getProperty("nxm.opt", System.getenv("NXM_OPT"));
    return (s != null) ? s : "opt";
  }
  public boolean isOptionTree() { return name.startsWith("nxm.") && name.indexOf('/') < 0; }
  public void setExt(String ext) { this.ext = ext; }
  /** Keeps the folder and extension, with root as the name. */
  public void setRoot(String root) {
    if (isOptionTree()) { String[] p = name.split("\\."); p[3] = root; name = String.join(".", p); return; }
    int i = name.lastIndexOf('/'), j = name.lastIndexOf('.');
    name = name.substring(0, i+1) + root + ((j > i) ? name.substring(j) : "");
  }

  /** The name with its extension: for an option-tree name the path inside the tree. */
  public String getFullName() {
    if (isOptionTree()) {
      String[] p = name.split("\\.");
      String path = p[0] + "/" + p[1] + "/" + p[2] + "/" + p[3];
      return path + "." + ((p.length > 4) ? p[4] : ext);
    }
    if (name.length() == 0 || name.indexOf(':') > 0 || ext == null || ext.length() == 0 || new File(name).getName().indexOf('.') >= 0) return name;
    return name + "." + ext;
  }
  /** The name without extension or qualifiers. */
  public String getRoot() {
    String f = isOptionTree() ? optFolder() + "/" + getFullName() : getFullName();
    int i = f.lastIndexOf('.');
    return (i > f.lastIndexOf('/') && i > 0) ? f.substring(0, i) : f;
  }
  /** Where the file is read from or written to. */
  public String getURL(boolean output) {
    String f = getFullName();
    if (!isOptionTree()) return f;
    String local = optFolder() + "/" + f;
    if (output || new File(local).exists() || FileName.class.getClassLoader().getResource(f) == null) return local;
    return "res:" + f;
  }
  public Table getQualifiers() { return qualifiers; }
  public void setQualifiers(Table t) { qualifiers = t; }
  public Object getQualifier(String key) { return qualifiers.get(key); }
  public String toString() { return getFullName(); }
}
