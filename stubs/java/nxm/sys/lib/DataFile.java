/*
 * Reads and writes a data file through the inherited io stream. open reads or writes the fixed
 * header and leaves the offset at the start of the data. Reads and writes convert between the
 * buffer's type and the file's format, and swap bytes when rep is IEEE. close, for an output,
 * appends the keywords after the data and rewrites the header with their offset. sizes()
 * recomputes the element size dbpe whenever the type, format, subsize or subrecords change, and
 * size and seek positions count elements of that size. Type 3000 rows move as raw bytes, with each
 * subrecord's offset fixed when setSubRecords adds it.
 */
package nxm.sys.lib;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Stand-in for the host framework's data file. Layout (this stand-in's own): a 1024-byte text
 *  header of KEY=value lines (EXT and KEYBYTES: where the keywords start and their byte count),
 *  the data, then the keywords as KEY=t:value lines (t = A text, D number, L whole number).
 *  Types: 1000 (one element a sample), 2000 (one element a frame of subsize samples), 3000 (one
 *  element a record of named subrecords). Data are little-endian ("EEEI") unless the data rep is
 *  "IEEE". */
public class DataFile extends BaseFile {
  private static final int HDR = 1024;
  public double size, dbpe;
  public int spa = 1, bps = 1, bpa = 1, typeClass = 1, type = 1000;
  public Keywords keywords = new Keywords();
  public Object pkh;
  private String format = "SB", rep = "EEEI", comment = "";
  private double xstart, xdelta = 1, ystart, ydelta = 1;
  private int xunits, yunits, subsize = 1, dfs;
  private Time time = new Time();
  private long dataBytes, pktBytes;
  private final ArrayList<String[]> subr = new ArrayList<>();  // name, format, offset
  private String types = "", formats = "";

  /** Keywords of a file; main keywords are a second table. */
  public static class Keywords extends Table {
    public Table main = new Table();
    public void putMain(String key, String value) { main.put(key, value); }
    public String getMain(String key) { return main.getS(key); }
    public double getD(String key, double def) { return (get(key) == null) ? def : getD(key); }
    /** A key not among the keywords is looked up among the main keywords. */
    public int getL(String key, int def) { return (get(key) != null) ? getL(key) : (main.get(key) != null) ? main.getL(key) : def; }
  }

  public DataFile() {}
  public DataFile(Object cmd, String name) { init(cmd, name); }
  public DataFile(Midas M, String name, String types, String formats, int flags) { init(M, name, types, formats, flags); }

  protected String defaultExt() { return "tmp"; }
  /** Header, data of the size set, and room for the keywords. */
  protected long outputLength() { return HDR + (long)getDataSize() + HDR; }
  public void init(Object cmd, String name, String types, String formats, int flags) {
    init(cmd, name);
    this.flags = flags;
    this.types = types;
    this.formats = formats;
    if (types.length() > 0) setType(Convert.s2l(types.split(",")[0]));
    if (formats.length() > 0 && formats.indexOf('#') < 0) setFormat(formats.split(",")[0]);
  }
  /** An output whose header is that of the file from. */
  public void init(Object cmd, String name, DataFile from, int flags) {
    init(cmd, name, "" + from.type, from.format, flags);
    copyHeader(from);
  }
  private void copyHeader(DataFile from) {
    setType(from.type); setFormat(from.format); rep = from.rep;
    xstart = from.xstart; xdelta = from.xdelta; xunits = from.xunits;
    ystart = from.ystart; ydelta = from.ydelta; yunits = from.yunits; subsize = from.subsize;
    time = new Time().fromTime(from.time);
    subr.clear(); subr.addAll(from.subr);
    for (Table.Iterator i = from.keywords.main.iterator(); i.getNext(); ) keywords.main.put(i.key, i.value);
    size = from.size;
    sizes();
  }
  public void propagate(DataFile from, String what) {
    if (what.indexOf("TIMECODE") >= 0) time = new Time().fromTime(from.time);
    if (what.indexOf("KEYWORDS") >= 0) for (Table.Iterator i = from.keywords.iterator(); i.getNext(); ) keywords.put(i.key, i.value);
  }

  private void sizes() {
    bpa = bps * spa;
    int rec = 0;
    for (String[] s : subr) rec = Math.max(rec, Integer.parseInt(s[2]) + subBytes(s[1]));
    dbpe = (typeClass == 3) ? rec : (typeClass == 2) ? bpa * subsize : bpa;
  }
  private static int subBytes(String f) {
    return Data.spaOf(f) * ((f.charAt(1) == 'A') ? 8 : Data.bytesOf((byte)f.charAt(1)));
  }

  // header fields
  public void setType(int t) { type = t; typeClass = t / 1000; sizes(); }
  public void setFormat(String f) {
    format = f;
    spa = Data.spaOf(f);
    bps = (f.charAt(1) == 'H' || f.charAt(1) == 'N') ? 1 : Data.bytesOf((byte)f.charAt(1));
    sizes();
  }
  public void setFormatMode(byte mode) { setFormat((char)mode + format.substring(1)); }
  public String getFormat() { return format; }
  public String getDataRep() { return rep; }
  public void setDataRep(String r) { rep = r; }
  public double getXStart() { return xstart; }
  public double getXDelta() { return xdelta; }
  public double getDelta() { return xdelta; }
  public void setDelta(double v) { xdelta = v; }
  public void setXStart(double v) { xstart = v; }
  public void setXDelta(double v) { xdelta = v; }
  public void setXUnits(int v) { xunits = v; }
  public void setYStart(double v) { ystart = v; }
  public void setYDelta(double v) { ydelta = v; }
  public void setYUnits(int v) { yunits = v; }
  public void setSubSize(int n) { subsize = n; sizes(); }
  public void setFS(int n) { setSubSize(n); }
  public int getSubsize() { return subsize; }
  public void setDFS(int v) { dfs = v; }
  public int getSPA() { return spa; }
  public int getBPS() { return bps; }
  public int getBPA() { return bpa; }
  public int getBPE() { return (int)dbpe; }
  public double getSize() { return size; }
  public void setSize(double n) { size = n; }
  public double getDataSize() { return size * dbpe; }
  public Time getTime() { return time; }
  public void setTime(Time t) { time = new Time().fromTime(t); }
  public void setComment(String c) { comment = c; }
  /** Puts the file in the folder that an AUX results entry (or the name itself) gives. */
  public void setAux(String aux) {
    Object a = (M.results.get("AUX") instanceof Table) ? ((Table)M.results.get("AUX")).get(aux) : null;
    String folder = (a != null) ? new Parser(a.toString()).get(1) : aux;
    Table q = fn.getQualifiers();
    fn = new FileName(folder + (folder.endsWith("/") ? "" : "/") + fn.getFullName(), defaultExt());
    fn.setQualifiers(q);
  }
  /** Names the packets and makes their handler (pkh). */
  public void setPacket(String name) { keywords.putMain("PACKET", name); pkh = null; getPacketHandler(); }
  /** The handler of the packets named by the PACKET keyword (SDDS, ICE or VRT), or null. Once it
   *  is asked for, each read of an input takes the header before a packet into the handler's buf
   *  (it holds the first one from here on), then that packet's data; offsets leave out headers. */
  public Object getPacketHandler() {
    String p = keywords.getMain("PACKET");
    if (pkh == null && p != null) {
      String c = p.startsWith("SDDS") ? "nxm.sys.lib.SDDSPacket" : "nxm.ice.lib." + p.split("/")[0] + "Packet";
      try { pkh = Class.forName(c).getDeclaredConstructor().newInstance(); } catch (Exception e) { pkh = null; }
      byte[] ph = packetHeader();
      if (ph != null && isOpen && (flags & OUTPUT) == 0) { long pos = io.offset; io.read(ph, 0, ph.length); io.seek(pos); }
    }
    return pkh;
  }
  private byte[] packetHeader() {
    try { return (byte[])pkh.getClass().getField("buf").get(pkh); } catch (Exception e) { return null; }
  }

  // type 3000 records
  /** NAME|FMT,... ; a leading + adds to the subrecords already set. */
  public void setSubRecords(String list) {
    if (!list.startsWith("+")) subr.clear(); else list = list.substring(1);
    int off = (int)dbpe;
    if (subr.isEmpty()) off = 0;
    for (String s : list.split(",")) {
      String[] p = s.split("\\|");
      subr.add(new String[] {p[0].trim().toUpperCase(), p[1].trim(), "" + off});
      off += subBytes(p[1].trim());
    }
    sizes();
  }
  public int getNumberOfRows() { return (int)size; }
  private Data record(int row) {
    Data d = new Data(1, (int)dbpe, (byte)'B');
    long pos = io.offset;
    io.seek(HDR + (long)row * (long)dbpe);
    io.read(d.buf, 0, d.buf.length);
    io.seek(pos);
    return d;
  }
  private Object column(Data rec, String[] s) {
    int off = Integer.parseInt(s[2]);
    if (s[1].charAt(1) == 'A') return Convert.unpackS(rec.buf, off, subBytes(s[1]));
    Data v = new Data(subBytes(s[1]) / Data.bytesOf((byte)s[1].charAt(1)), "S" + s[1].charAt(1));
    System.arraycopy(rec.buf, off, v.buf, 0, v.buf.length);
    return v;
  }
  /** Column col (from 1) of record row (from 0). */
  public Data getData(int row, int col) {
    Object o = column(record(row), subr.get(col-1));
    return (o instanceof Data) ? (Data)o : new Data((String)o);
  }
  public Table getDataTable(int row) {
    Data rec = record(row);
    Table t = new Table();
    for (String[] s : subr) { Object o = column(rec, s); t.put(s[0], (o instanceof Data) ? (Object)((Data)o).toD() : o); }
    return t;
  }
  /** Writes record row from the table's values of the subrecords' names. */
  public void setData(double row, Table t) {
    Data rec = new Data(1, (int)dbpe, (byte)'B');
    for (String[] s : subr) {
      Object o = t.get(s[0]);
      int off = Integer.parseInt(s[2]);
      if (o == null) continue;
      if (s[1].charAt(1) == 'A') Convert.packS(rec.buf, off, subBytes(s[1]), o.toString());
      else { Data v = new Data(1, "S" + s[1].charAt(1)); v.setD(0, Convert.o2d(o)); System.arraycopy(v.buf, 0, rec.buf, off, v.bps); }
    }
    write(rec, row, 1);
  }

  // buffers and IO
  /** The type all subrecords share, else B. */
  private byte recordType() {
    byte c = 0;
    for (String[] s : subr) c = (c == 0 || c == s[1].charAt(1)) ? (byte)s[1].charAt(1) : (byte)'B';
    return (c == 0 || c == 'A') ? (byte)'B' : c;
  }
  private byte bufType;
  public Data getDataBuffer(int n) { return getDataBuffer(n, bufType != 0 ? bufType : (byte)format.charAt(1)); }
  public Data getDataBuffer(int n, byte t) {
    if (typeClass == 3) { byte c = recordType(); return new Data(n, (int)dbpe / Data.bytesOf(c), c); }
    if (t == 'H' || t == 'N') return new Data(n, (int)dbpe, (byte)'B');
    return new Data(n, spa * ((typeClass == 2) ? subsize : 1), t);
  }

  public boolean open() {
    return open(flags == 0 ? INPUT : flags);
  }
  public boolean open(int mode) {
    if (!super.open(mode)) return false;
    if ((mode & OUTPUT) != 0) { dataBytes = 0; writeHeader(0, 0); }
    else {
      readHeader();
      // a type 2000 file is also one of type 1000; a single format asked for is read as that type
      if (types.length() > 0 && Parser.find(types, "" + type, 0) == 0 && !(typeClass == 2 && Parser.find(types, "1000", 0) > 0))
        M.error("File " + getURL() + " type " + type + " not in " + types);
      if (formats.length() > 0 && formats.indexOf(',') < 0 && formats.indexOf('#') < 0) bufType = (byte)formats.charAt(1);
      else if (formats.length() > 0 && Parser.find(formats, format, 0) == 0 && Parser.find(formats, format.charAt(0) + "#", 0) == 0)
        M.error("File " + getURL() + " format " + format + " not in " + formats);
    }
    io.seek(HDR);
    return true;
  }

  private void writeHeader(long ext, int keyBytes) {
    StringBuilder sb = new StringBuilder("NXMDATA\n");
    sb.append("TYPE=").append(type).append("\nFORMAT=").append(format).append("\nREP=").append(rep)
      .append("\nXSTART=").append(xstart).append("\nXDELTA=").append(xdelta).append("\nXUNITS=").append(xunits)
      .append("\nYSTART=").append(ystart).append("\nYDELTA=").append(ydelta).append("\nYUNITS=").append(yunits)
      .append("\nSUBSIZE=").append(subsize).append("\nWSEC=").append(time.getWSec()).append("\nFSEC=").append(time.getFSec())
      .append("\nDATABYTES=").append(dataBytes).append("\nEXT=").append(ext).append("\nKEYBYTES=").append(keyBytes).append('\n');
    byte[] h = new byte[HDR];
    java.util.Arrays.fill(h, (byte)' ');
    byte[] b = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    System.arraycopy(b, 0, h, 0, b.length);
    io.seek(0);
    io.write(h, 0, HDR);
  }
  private void readHeader() {
    byte[] h = new byte[HDR];
    // Only files in this stub's own text layout pass this test; data files of the framework
    // itself, which open with a 512-byte BLUE header, are rejected here, while the framework reads
    // them.
    if (io.read(h, 0, HDR) < HDR || !new String(h, 0, 7, StandardCharsets.ISO_8859_1).equals("NXMDATA"))
      M.error("Not a data file: " + getURL());
    Table t = new Table();
    for (String l : new String(h, StandardCharsets.ISO_8859_1).split("\n")) if (l.indexOf('=') > 0) t.put(l.substring(0, l.indexOf('=')), l.substring(l.indexOf('=')+1).trim());
    setType(t.getL("TYPE")); setFormat(t.getS("FORMAT")); rep = t.getS("REP");
    xstart = t.getD("XSTART"); xdelta = t.getD("XDELTA"); xunits = t.getL("XUNITS");
    ystart = t.getD("YSTART"); ydelta = t.getD("YDELTA"); yunits = t.getL("YUNITS"); subsize = t.getL("SUBSIZE");
    time = new Time(t.getD("WSEC"), t.getD("FSEC"));
    dataBytes = (long)t.getD("DATABYTES");
    long ext = (long)t.getD("EXT");
    if (ext > 0) {
      io.seek(ext);
      byte[] k = new byte[t.getL("KEYBYTES")];
      int n = io.read(k, 0, k.length);
      for (String l : new String(k, 0, Math.max(n, 0), StandardCharsets.ISO_8859_1).split("\n")) {
        int i = l.indexOf('=');
        if (i <= 0 || l.length() < i+3) continue;
        String key = l.substring(0, i), v = l.substring(i+3);
        char c = l.charAt(i+1);
        if (key.equals("SUBRECORDS")) setSubRecords(v);
        else if (key.equals("COMMENT")) comment = v;
        else if (key.startsWith("MAIN.")) keywords.putMain(key.substring(5), v);
        else keywords.put(key, c == 'A' ? v : c == 'L' ? (Object)new Data(Convert.s2l(v)) : (Object)new Data(Convert.s2d(v)));
      }
    }
    sizes();
    size = (dbpe > 0) ? Math.floor(dataBytes / dbpe) : 0;
  }

  public void close() {
    if (isOpen && (flags & OUTPUT) != 0) {
      long ext = HDR + dataBytes;
      StringBuilder sb = new StringBuilder("COMMENT=A:" + comment + "\n");
      if (!subr.isEmpty()) {
        sb.append("SUBRECORDS=A:");
        for (String[] s : subr) sb.append(s == subr.get(0) ? "" : ",").append(s[0]).append('|').append(s[1]);
        sb.append('\n');
      }
      for (Table.Iterator i = keywords.main.iterator(); i.getNext(); ) sb.append("MAIN.").append(i.key).append("=A:").append(i.value).append('\n');
      for (Table.Iterator i = keywords.iterator(); i.getNext(); ) {
        Object v = i.value;
        char c = (v instanceof String) ? 'A' : (v instanceof Double || v instanceof Float || (v instanceof Data && ((Data)v).type >= 'D' && ((Data)v).type <= 'F')) ? 'D' : 'L';
        sb.append(i.key).append('=').append(c).append(':').append(v).append('\n');
      }
      byte[] b = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
      io.seek(ext);
      io.write(b, 0, b.length);
      size = dataBytes / dbpe;
      writeHeader(ext, b.length);
      io.seek(HDR + dataBytes);  // the offset stays at the end of the data
    }
    super.close();
  }

  /** Position in elements. */
  public double seek() { return (io != null) ? (io.offset - HDR - pktBytes) / dbpe : 0; }
  public boolean seek(double el) { return io.seek(HDR + (long)(el * dbpe)); }
  public double getOffset() { return seek(); }

  private boolean swapped() { return rep.equals("IEEE"); }
  private void swap(byte[] b, int off, int n) {
    if (swapped()) Convert.swap(b, off, n, bps);
  }

  /** Reads up to d.size elements; returns the number read, or -1 at the end. */
  public int read(Data d) { return read(d, d.size); }
  public int read(Data d, int n) {
    byte[] ph = (pkh != null) ? packetHeader() : null;
    if (ph != null) {
      if (HDR + dataBytes - io.offset < ph.length + dbpe) return -1;
      pktBytes += io.read(ph, 0, ph.length);
    }
    long left = HDR + dataBytes - io.offset;
    n = (int)Math.min(n, left / (long)dbpe);
    if (n <= 0) return -1;
    int nb = (int)(n * dbpe);
    if (d.type == format.charAt(1) || typeClass == 3 || d.bps == 1 && bps == 1) io.read(d.buf, 0, nb);
    else {
      Data f = new Data(n, (int)(dbpe / bps), (byte)format.charAt(1));
      io.read(f.buf, 0, nb);
      swap(f.buf, 0, nb);
      f.copyTo(0, d, 0, nb / bps);
      return n;
    }
    if (typeClass != 3) swap(d.buf, 0, nb);
    return n;
  }
  public int read(byte[] b, int off, int n) { return io.read(b, off, (int)Math.min(n, HDR + dataBytes - io.offset)); }

  public int write(Data d) { return write(d, d.size); }
  public int write(Data d, double el, int n) { seek(el); return write(d, n); }
  public int write(Data d, int n) {
    if (!isOpen) return 0;
    int nb = (int)(n * dbpe);
    byte[] b = d.buf;
    if (typeClass != 3 && d.type != format.charAt(1) && !(d.bps == 1 && bps == 1)) {
      Data f = new Data(n, (int)(dbpe / bps), (byte)format.charAt(1));
      d.copyTo(0, f, 0, nb / bps);
      b = f.buf;
    } else if (swapped()) b = java.util.Arrays.copyOf(b, Math.max(nb, b.length));
    if (typeClass != 3) swap(b, 0, nb);
    write(b, 0, nb);
    return n;
  }
  public int write(byte[] b, int off, int n) {
    if (!isOpen) return 0;
    int w = io.write(b, off, n);
    dataBytes = Math.max(dataBytes, io.offset - HDR);
    return w;
  }
  public int write(long addr, int off, int n) {
    byte[] b = new byte[n];
    Native.p2ja(addr, off, b, 0, n);
    return write(b, 0, n);
  }
}
