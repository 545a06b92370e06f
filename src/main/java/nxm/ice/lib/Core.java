/*
 * Core is a base class for processing cores. Callers hand input and output byte buffers with their
 * byte counts to a process overload, which stores them in the public fields (bi1, ni1, bo1, no1
 * and so on) and then calls the no-argument process that subclasses override. The Data overloads
 * turn element counts into byte counts and turn the result back into elements. Keyed set and get
 * calls fail by default, except for a few special keys. Format helpers pack one code per operand
 * into successive bytes of an int, which setFormats stores in fmts.
 */
package nxm.ice.lib;

import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.lib.Args;
import nxm.sys.lib.Data;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;

/**
 * Class Core is the superclass for all (local) core implementations.
 * Instances are obtained through the CoreFactory.
 */
public class Core implements Constants, DataTypes
{

  public static int FORMATS = 1;

  public int implementation;
  public int func;

  public int fmts, ni1,ni2, no1,no2;
  public byte[] bi1,bi2, bo1,bo2;

  public static Core forName(String className, Args cmd) {
    return CoreFactory.getCore(className, cmd);
  }

  public void allocNative(String sname) {System.out.println("Err: Should not be calling allocNative from this implementation");}
  public int open() {return 0;}
  public int process() {return 0;}
  public int process(byte[] bi1, int ni1) {this.bi1=bi1; this.ni1=ni1; return process();}
  public int process(byte[] bi1, int ni1, byte[] bo1, int no1) {this.bi1=bi1; this.ni1=ni1; this.bo1=bo1; this.no1=no1; return process();}
  public int process(byte[] bi1, int ni1, byte[] bi2, int ni2, byte[] bo1, int no1) {this.bi1=bi1; this.ni1=ni1; this.bi2=bi2; this.ni2=ni2; this.bo1=bo1; this.no1=no1; return process();}
  /**
   * Counts are in elements, so 100 elements with a bpe of 4 pass as 400 bytes, and a returned 400
   * comes back as 100.
   */
  public int process(Data b1, int ni1) {return process(b1.buf,ni1*b1.bpe)/b1.bpe;}
  /**
   * The result is divided by the last buffer's bpe, so the count comes back in units of the output
   * buffer.
   */
  public int process(Data b1, int ni1, Data b2, int ni2) {return process(b1.buf,ni1*b1.bpe,b2.buf,ni2*b2.bpe)/b2.bpe;}
  public int process(Data b1, int ni1, Data b2, int ni2, Data b3, int ni3) {return process(b1.buf,ni1*b1.bpe,b2.buf,ni2*b2.bpe,b3.buf,ni3*b3.bpe)/b3.bpe;}
  public int close() {return 0;}

  /**
   * By default, BOGUS-prefixed keys are ignored, ICE.CONFIG is only printed, and any other key
   * throws MidasException.
   */
  public void set(String key, Data b) {
    // application overrides as needed
    if (key.startsWith("BOGUS")) return;
    else if (key.equals("ICE.CONFIG")) System.out.println("Setting the key="+key+" to "+b);
    else throw new MidasException("Problem setting key="+key+" to value="+b);
  }
  public void set(String key, String val) {set(key, new Data(val));}
  public void set(String key, double val) {set(key, new Data(val));}
  public void set(String key, float val) {set(key, new Data(val));}
  public void set(String key, int val) {set(key, new Data(val));}
  /**
   * Booleans are stored as the int 1 or 0.
   */
  public void set(String key, boolean val) {set(key, new Data(val ?1:0));}
  public void set(String key, float[] val) {set(key, new Data(val));}
  public void set(String key, int[] val) {set(key, new Data(val));}
  public void set(String key, short[] val) {set(key, new Data(val));}
  public void set(String key, byte[] val) {set(key, new Data(val));}

  public Data get(String key, byte type) {
    // BOGUS-prefixed keys yield null, and every other key throws unless a subclass overrides this.
    if (key.startsWith("BOGUS")) return null;
    else throw new MidasException("Problem getting key="+key);
  }
  public String getS(String key) {return get(key,(byte)'S').toString();}
  public double getD(String key) {return get(key,(byte)'D').toD();}
  public float getF(String key) {return get(key,(byte)'F').toF();}
  public int getL(String key) {return get(key,(byte)'L').toL();}

  public boolean getState(String mode) {
    // Only a positive integer value counts as true.
    return get(mode, (byte)'L').toL() > 0;
  }

  public boolean isSet(String flags, String fset, int id) {
    // True when any bit of id is set in the mask that Parser.mask builds from flags against fset.
    return (Parser.mask(flags, fset, 0) & id) != 0;
  }

  public byte getDataType() {return CoreFactory.getDataType(implementation);}

  public static int getFormats(String f1) {
    // Reads two characters, so f1 needs at least two. The second character picks a code from 0 to
    // 7, and an unrecognized one leaves 0, the same as I.
    char type = f1.charAt(0), dims = f1.charAt(1);
    int val = 0;

    // C=complex
    if (dims == 'I') val = 0;
    else if (dims == 'B') val = 1;
    else if (dims == 'N') val = 2;
    else if (dims == 'P') val = 3;
    else if (dims == 'L') val = 4;
    else if (dims == 'X') val = 5;
    else if (dims == 'F') val = 6;
    else if (dims == 'D') val = 7;

    // Complex adds bit 8, so "CF" gives 6|8 = 14.
    if (type == 'C') val |= 8;
    return val;
  }
  public static int getFormats(String f1, String f2) {
    // f1 fills the low byte and f2 the next byte, so "SB" with "CF" gives 1 | 14<<8 = 3585.
    return (getFormats(f1)<<0) | (getFormats(f2)<<8);
  }
  public static int getFormats(String f1, String f2, String f3) {
    return (getFormats(f1)<<0) | (getFormats(f2)<<8) | (getFormats(f3)<<16);
  }
  public int getFormatBits(int ofmts, int dim) {
    // dim is 1-based, so dim 2 reads bits 8 to 15.
    int fmt = (ofmts>>((dim-1)*8)) & 0xFF;
    int cx = 1;
    // Complex doubles the width, and its flag is cleared before the lookup, so "CF" gives 2*32 =
    // 64 bits.
    if ((fmt & 8) != 0) {cx = 2; fmt &= 0x7;}
    if (fmt == 0) cx *= 16;
    else if (fmt == 1) cx *= 8;
    else if (fmt == 2) cx *= 4;
    else if (fmt == 3) cx *= 1;
    else if (fmt == 4) cx *= 32;
    else if (fmt == 5) cx *= 64;
    else if (fmt == 6) cx *= 32;
    else if (fmt == 7) cx *= 64;
    return cx;
  }
  public int getFormatBytes(int ofmts, int dim) {
    // Sub-byte formats shift to 0, since P is 1 bit and N is 4 bits, so they are reported as 1
    // byte.
    int cbytes = getFormatBits(ofmts, dim)>>3;
    return (cbytes <= 0) ? 1 : cbytes;
  }
  public int getFormatBytes(int dim) {return getFormatBytes(fmts, dim);}
  public int getFormatBits(int dim) {return getFormatBits(fmts, dim);}
  /**
   * The packed value is kept in fmts, which the one-argument getFormatBits and getFormatBytes
   * read.
   */
  public int setFormats(String f1, String f2) {return(fmts=(getFormats(f1)<<0) | (getFormats(f2)<<8));}

}	// end of Core
