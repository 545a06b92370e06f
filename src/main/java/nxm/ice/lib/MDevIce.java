package nxm.ice.lib;

import nxm.sys.inc.Keyable;
import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

/** Ice device interface to midas libararies.  A default connection of DEVNO=0 is used.
*/

public class MDevIce extends DevIce implements Keyable{
	
  public Midas M;
  public String config;

/** Create MDevIce using default config string "ICEPIC,DEVNO=0,AUTODETECT,". */

  public MDevIce()
  {
    // The default configuration opens card 0 with autodetect; M stays null on this path.
    config = "ICEPIC,DEVNO=0,AUTODETECT,";
    MDevIce.load();
  }

/** Create device from an argument list and a ICE device alias name. @see MDevIce.getConfig */

  public MDevIce(Args args, String alias)
  {
    this(args.M, MDevIce.getConfig(args, alias));
  }

/** Create device from an explicit configuration string. */

  public MDevIce(Midas m, String cfg)
  {
    M = m;
    config = cfg;
    MDevIce.load();
  }

  public static boolean load()
  {
    // The library is loaded at most once per process: after one successful load the flag
    // short-circuits later calls. A load exception is rethrown unchecked, so constructors fail
    // rather than return a half-built device.
    try { if (!useNative) useNative = Shell.loadLibrary("ice", "lib", "DevIce"); }
    catch(Exception e) { throw new RuntimeException(e); }
    return useNative;
  }

/** Load the native library and return the result of detect(0). */

  public static int detect()
  {
    MDevIce.load();
    return MDevIce.detect(0);
  }

/** Open this device with the preset configuration. */

  public int open(int devno)
  {
    return open(config, devno);
  }

/** Open this device with the preset configuration and device number 0. */

  public int open()
  {
    return open(config, 0);
  }

/** Return the operative device connection string for a requested device alias. The 
  algorithm is to (1) use a HWALIAS_<alias> or HWALIAS.<alias> results variable if present, 
  (2) otherwise look the alias up in the ENV.HWFILE hardware file.
  An ENV.ICEPICS array can be used to remap DEVNO device numbers. If the
  /FLAGS=<f> qualifier is present in the arguments it will be prepended to the front 
  of the string.  Carets are then evaluated and the /VERBOSE, /PORT and /TC
  qualifiers are appended. */

  public static String getConfig(Args a, String devstr)
  {	
    String hwname = a.M.results.getString("ENV.HWFILE");
    Data devnos = a.M.results.getData("ENV.ICEPICS");
    String config = null;
    String ds = devstr;
    Table t = a.M.results;
    // Walks from the current results table back through its predecessors, so the nearest table
    // wins. At each level "HWALIAS_" is checked before "HWALIAS.".
    for (; t != null; t = t.getPrevious()) {
      config = t.getS("HWALIAS_"+devstr);
      if (config != null) break;
      config = t.getS("HWALIAS."+devstr);
      if (config != null) break;
    }
    if (config != null) {
      ds = config;
    }
    else if (hwname != null) {
      DataFile hwf = new DataFile();
      hwf.init(a.M, hwname);
      hwf.open();
      Object entry = hwf.keywords.get(devstr);
      // If the hardware file has no String entry for the alias, ds stays as the alias text itself.
      if (entry instanceof String) ds = (String)entry;
      // Resolves one level of indirection only. "ALIAS=X,rest" becomes the entry for X followed by
      // ",rest", and "ALIAS=X" the entry for X.
      if (ds.startsWith("ALIAS=")) {
	int end = ds.indexOf(',');
	if (end < 0) end = ds.length();
	String target = ds.substring(6, end);
	entry = hwf.keywords.get(target);
	if (entry instanceof String) ds = (String)entry + ds.substring(end);
      }
      hwf.close();
    }

    // Map DEVNO= by ICEPICS=
    ds = ds.trim();
    // A trailing comma is required so the "KEY=value," fields appended below stay separated.
    if (!ds.endsWith(",")) ds += ",";
    int i2;
    if (devnos != null && (i2=ds.indexOf("DEVNO=")) >= 0) {
      // Only the single character after "DEVNO=" is read and replaced. For example, "DEVNO=1,"
      // with ICEPICS element 1 equal to 4 becomes "DEVNO=4,".
      int ix = ds.charAt(i2+6)-'0';
      int mdevno = devnos.getL(ix);
      ds = ds.substring(0, i2+6)+mdevno+ds.substring(i2+7);
    }
    
    // Add FLAGS= from MAIN args
    if (a.find("/FLAGS")) ds = a.getS("/FLAGS")+","+ds;

    // Evaluate carets ^name for main args
    if (ds.indexOf('^') >= 0) ds = a.evaluateCarets(ds);

    // Add host port query overrides
    if (a.find("/VERBOSE")) ds += "VERBOSE="+a.getL("/VERBOSE")+",";
    if (a.find("/PORT")) ds += "PORT="+a.getS("/PORT")+",";

    // Add Time Constant
    if (a.find("/TC")) {  
			String tc = a.getS("/TC");
			// An empty /TC value defaults to SDN4.
			if (tc.length() == 0) tc = "SDN4";
			ds += "TC="+tc+",";
    }

    return ds;
  }  

// Interface...........................................................

/** Set limited size data array */

  public int setKey(int dev, int key, Data d)
  {
    // The array is converted to the key's native type; the byte count sent is size*bpe.
    Data d1 = d.convertTo((char)getKeyType(key));
    return setKey(dev, key, d1.buf, d1.size*d1.bpe);
  }
	

/** Get limited size data array */

  public int getKey(int dev, int key, Data d)
  {
    // d is retyped and resized to match the key before the read, so its prior contents are
    // discarded.
    d.setType(getKeyType(key));
    d.setSize(getKeySize(key));
    return getKey(dev, key, d.buf, d.size*d.bpe);
  }
	

/** Get data of unknown size and type */

  public Data getKey(int dev, int key)
  {
    Data dk = new Data(0);
    // Any negative status yields null instead of a partly filled Data.
    if (getKey(dev, key, dk) < 0) dk = null;
    return dk;
  }


/** Map a file object into DMA space. */

  public DmaMap mapFile(DataFile file)
  {
    DmaMap map;
    // A RamDisk file already owns a map, so no new DMA memory is allocated for it.
    if (file.io instanceof RamDiskResource) {
      map = ((RamDiskResource)file.io).map;
    } else {
      map = new DmaMap();
      map.vbytes = map.bytes = (long)file.getDataSize();
      int size = long2phys(map.bytes);
      map.mode = DmaMap.DISK;
      int result = mapMem(map, size, DmaMap.MEM);
      // A failed mapping returns null; map.dev is set only on success.
      if (result < 0) return null;
    }
    map.dev = this;
    return map;
  }

// Object...........................................................

/** Return configuration string. */

  public String getConfig() { return config; }

/** Return the configuration string from an MCFG key decode. */

  public String getMcfg(int dev)
  {
    // The card type is always read from device 0, whatever dev is given.
    int icard = getKeyL(0,KEY_CTYPE);
    // Card types 5 and 6 use a different bit list; the two lists differ only in entries 21, 27, 28
    // and 32.
    boolean gs = (icard == ICEPIC5 || icard == ICEPIC6);
    String bits = gs ? mcfgYList : mcfgXList;
    return Parser.mask2s(bits, getKeyL(dev, KEY_MCFG));
  }

/** Return configuration string from the FLAGS key decode. */

  public String getFlag(int dev)
  {
    return Parser.mask2s(flagList,
      (getKeyL(dev, KEY_FLAG) & 0xFFFFFF) | ((getKeyL(dev, KEY_FLAG) >>> 4) & 0xF000000));	// bits 28-31 are Bit0..Init
  }


/** Return a summary of the card, port and module settings.  */

  public String toString()
  {
    String crd = Parser.get(cardList, getKeyL(0,KEY_CTYPE));
    String iopt = Parser.get(ioptList, getKeyL(0,KEY_PTYPE));
    int ionum = getKeyL(0,KEY_PINDEX);
    int mt1 = getKeyL(0, KEY_MTYPE1);
    int mt2 = getKeyL(0, KEY_MTYPE2);
    // A negative module type indexes the input list by its magnitude; zero or positive indexes the
    // output list.
    String mod1 = mt1 < 0 ? Parser.get(imtList, -mt1) : 
      Parser.get(omtList, mt1);
    String mod2 = mt2 < 0 ? Parser.get(imtList, -mt2) : 
      Parser.get(omtList, mt2);
    return "ICE-DSP Card="+crd+" Port="+iopt+ionum+" Mod1="+mod1+" Mod2="+mod2;
  }

/** Modify DSP algorithm. */

  public void modifyAlgorithm(int a1, int a2)
  {
    modifyAlgorithm(new int[] {a1, a2});
  }

/** Modify DSP algorithm. */

  public void modifyAlgorithm(int a1, int a2, int a3)
  {
    modifyAlgorithm(new int[] {a1, a2, a3});
  }

/** Modify DSP algorithm. */

  public void modifyAlgorithm(int a1, int a2, int a3, int a4)
  {
    modifyAlgorithm(new int[] {a1, a2, a3, a4});
  }

/** Modify DSP algorithm. */

  public void modifyAlgorithm(int[] words)
  {
    byte[] header = new byte[8];
    Data hdata = new Data(words);
    // Only the first header word (7) is set; the remaining header bytes stay zero.
    Convert.packI(header, 0, (short)PKTF_MODIFY);
    send(0, header, hdata.buf, hdata.buf.length, PKT_ACMD);
  }

  public String[] getKeys() { return keys; }

/** Get a key and return the result as a Data object. */

  public Object getKey(String name)
  {
    Data d = null;
    int key = name2key(name);
    // Unknown names return null. A key whose type is neither 'L' nor 'D' also yields null here.
    if (key <= 0) return null;
    byte type = getKeyType(key);
    if (type == 'L') d = new Data(getKeyL(-1, key));
    if (type == 'D') d = new Data(getKeyD(-1, key));
    return d;
  }

/** Set a key from an object. Return the object. */

  public Object setKey(String name, Object o)
  {
    int key = name2key(name);
    if (key <= 0) return null;
    byte type = getKeyType(key);
    // Types other than 'L' or 'D' are ignored, but o is still returned.
    if (type == 'L') setKeyL(-1, key, Convert.o2l(o));
    if (type == 'D') setKeyD(-1, key, Convert.o2d(o));
    return o;
  }

/** Set a double type key from two doubles. */

  public int setKeyD(int dev, int key, double d1, double d2)
  {
    // Packs d1 at byte 0 and d2 at byte 8 into a 16-byte value.
    byte[] b = new byte[16];
    Convert.packD(b, 0, d1);
    Convert.packD(b, 8, d2);
    return setKey(dev, key, b, 16);
  }
}
