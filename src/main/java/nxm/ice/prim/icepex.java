/*
 * Generates or decodes PCIe-style lane symbol streams, depending on /GENERATE in open. Generation
 * runs pcigen, which calls the pci* emitters to append two-byte symbols (value, control flag) to
 * pcibuf while the CRC helpers accumulate over data bytes, then writes the whole buffer and
 * finishes. Decoding opens one or two inputs; process hands each block to checkBytes, which
 * classifies 8-byte words as ordered sets, timestamps, link packets or transaction packets and
 * calls dump to count and print them. checkBytes and dump communicate through the fields buffer,
 * boff, ioff, time, rpt, llen and loff, which checkBytes sets before each dump call.
 */
package nxm.ice.prim;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

public class icepex extends Primitive
{           
    /**
     * Inputs h1 and h2 and output hd; d1, d2 and dd are their transfer buffers, sized from /TL in
     * open.
     */
    private DataFile hd, h1, h2;
    private Data dd, d1, d2;
    /**
     * File offset of the current block, taken from seek in process; checkBytes adds the word index
     * to it to form the i= value printed by dump.
     */
    private double offset;        
    /**
     * echo is the /ECHO bit mask tested in dump; dumped counts printed lines against maxShow.
     */
    private int diffs, echo, dumped;
    /**
     * Print limit checked in dump; a value of zero or less, as /ALL sets, removes the limit.
     */
    private int maxShow = 32;     
    /**
     * Symbols per output record in generate mode, and the default for /LANES.
     */
    private int lw = 8;
    /**
     * Time window for printing in dump; zero at either end leaves that end open.
     */
    private int tstart, tend;
    /**
     * Time of the first TS1 or TS2 set seen in the run; later sets leave it unchanged, and close
     * reports it.
     */
    private int trained = 0;
    /**
     * Per-type tallies that checkBytes zeroes at the start of every block and reports at its end;
     * dump increments them before any filtering, so they include symbols that are not printed.
     */
    private int skps = 0;
    private int ftss = 0;
    private int idls = 0;
    private int ts1s = 0;
    private int ts2s = 0;
    private int dlps = 0;
    private int tlps = 0;
    private int cmps = 0;
    private int oths = 0;
    
    /**
     * Option names for /ECHO; dump tests E_OTH, E_DLP, E_TLP, E_TSN and E_CMP against echo, with
     * E_TSN covering IDL, FTS, TS1, TS2 and SKP.
     */
    public static String echoList = "Other,DLP,TLP,TSN,Comp";
    public static int E_OTH  = 0x0001;
    public static int E_DLP  = 0x0002;
    public static int E_TLP  = 0x0004;
    public static int E_TSN  = 0x0008;
    public static int E_CMP  = 0x0010;
   
    /**
     * Register offsets placed in generated TLP headers: added to pcieBAR for memory requests, or
     * to a fixed config base when pcieConfig is set.
     */
    static final int REG_DVID = 0x000;
    static final int REG_CODE = 0x008;
    static final int REG_PBAR = 0x010;
    static final int REG_MDAU = 0x044;  // MUX Descriptor Address Upper
    static final int REG_IOCR = 0x054;
    static final int REG_FIFO = 0x040;  
    static final int REG_MCSR = 0x048;  // MUX Control/Status Register
    static final int REG_MDAR = 0x058;  // MUX Descriptor Address Register
    static final int REG_MDTC = 0x05c;  // MUX Descriptor Transfer Count
    static final int REG_DCSR = 0x0e4;  // DMA Control/Status Register
    static final int REG_OMB1 = 0x060;  // OMB1 Register
    static final int REG_OMB2 = 0x064;  // OMB2 Register
    static final int REG_OMB3 = 0x068;  // OMB3 Register
    static final int REG_OMB4 = 0x06c;  // OMB4 Register
    static final int REG_LCSR = 0x0ec;  // Link Control/Status Register
    
    /**
     * pcieConfig switches pciTLPw and pciTLPr to config-request headers; pciePad appends an
     * all-zero row after qualifying TLPs.
     */
    private boolean pcieConfig;
    private boolean pciePad; 
    /**
     * Base address sent by the config write in pcigen and added to register offsets in later
     * memory-request headers.
     */
    private int pcieBAR = 0xd8400000;
    private int lanes;
    /**
     * pcilen is the byte count used in pcibuf, pcioff the symbol position in the current lane row,
     * pcires the number of words in pciexp, and pcidat the running payload value for completion
     * data.
     */
    private int pcilen, pcioff, pcires, pcidat;
    /**
     * icrc is the 16-bit CRC used for DLPs and lcrc the 32-bit CRC used for TLPs; every control
     * symbol written through pciKsym resets both.
     */
    private int icrc, lcrc;
    private byte[] pcibuf;
    private int[] pciexp;
 
  //#########################################################################
  /**     
  *     @return   success code (0 - continue)
  */                   
    public int open()
    {                              
        if (MA.getState("/GENERATE"))
        {
            lanes = MA.getL("/LANES", lw);
            pciePad = MA.getState("/PAD", false);
            pcigen();
            hd = MA.getDataFile("OUT", "2000", "SI", 0);
            hd.setFS(lw);
            // pcibuf holds two bytes per symbol, so pcilen/2 is the symbol count; rows are padded
            // to 8 symbols, so with lw of 8 each record is one row, e.g. 100 rows give 1600 bytes
            // and a size of 100.
            hd.setSize((pcilen/2)/lw);
            hd.open(BaseFile.OUTPUT);
            // The whole stream is written in one call and open returns FINISH, so process never
            // runs in this mode.
            hd.write(pcibuf, 0, pcilen);
            hd.close();            
            return FINISH;            
        }
        else
        {
            h1 = MA.getDataFile("IN1", "1000", "SX", 0);
            h1.open();
            h2 = MA.getDataFile("IN2", "1000", "SX", 0);
            // The second input may be absent; process checks isOpen before reading from it.
            h2.open(BaseFile.OPTIONAL);
            hd = MA.getDataFile("OUT");
            hd.open(BaseFile.OUTPUT | BaseFile.OPTIONAL);
            xfer = MA.getL("/TL", 1024*1024);
            d1 = h1.getDataBuffer(xfer);        // setup data objects
            d2 = h2.getDataBuffer(xfer);        // setup data objects
            dd = hd.getDataBuffer(xfer);        // setup data objects
            echo = MA.getOptionMask("/ECHO", echoList, 0);
            tstart = MA.getL("/TSTART", 0);
            tend = MA.getL("/TEND", 0);
            // /SHOW sets the limit directly; without it, /ALL gives -1, which dump treats as no
            // limit.
            maxShow = MA.getL("/SHOW", MA.getState("/ALL") ? -1 : maxShow);
            return NORMAL;
        }
    }//open
             
  //#########################################################################
  /**
  *     process event data
  *
  *     @return    0 - success
  */                     
    public int process()
    {                                  
        // Each call reads one block from each open input in turn. Both inputs feed the same output
        // and share offset. The end of either input returns FINISH.
        if (h1.isOpen)              
        {                     
            offset = h1.seek();     // starting offset of data in buffer d1
            int len = h1.read(d1);
            if (len > 0)
                checkBytes(d1, len, dd, xfer);
            else
                return FINISH;
        }
                                                                       
        if (h2.isOpen)              
        {                     
            offset = h2.seek();     // starting offset of data in buffer d2
            int len = h2.read(d2);
            if (len > 0)
                checkBytes(d2, len, dd, xfer);
            else
                return FINISH;
        }
                                             
        return NORMAL;
    }//process
    
  //#########################################################################
  /**     
  *     @return   success code 
  */        
    public int close()
    {                            
        // The null checks cover generate mode, where h1 and h2 are never created.
        if (h1 != null) h1.close();
        if (h2 != null) h2.close();
        if (hd != null) hd.close();
        
        // Nonzero only if checkBytes found a TS1 or TS2 set in some block.
        if (trained != 0)
        {
            M.info("First TS at t=" + Convert.l2x(trained));
        }
        
        return NORMAL;
    }//close
    
    /**
     * Lane byte values for control symbols; OTH and CMP are local tags passed to dump, not lane
     * values.
     */
    public static byte COMMA = (byte)0xbc;    
    public static byte SKP   = (byte)0x1c;    
    public static byte IDL   = (byte)0x7c;    
    public static byte FTS   = (byte)0x3c;
    public static byte PAD   = (byte)0xf7;
    public static byte TS1   = (byte)0x4a;
    public static byte TS2   = (byte)0x45;
    public static byte STP   = (byte)0xfb;
    public static byte SDP   = (byte)0x5c;
    public static byte END   = (byte)0xfd;
    public static byte OTH   = 0;
    public static byte CMP   = 1;
    
    /**
     * True when the len bytes from off all equal v; checkBytes uses it to spot words of one
     * repeated byte or of two uniform halves.
     */
    private boolean isAll(byte[] buf, int off, int len, byte v)
    {
        for (int i=0; i<len; i++)
            if (buf[off++] != v)
                return false;
        return true;
    }
    
    /**
     * A symbol byte repeated in all eight bytes, so comparing with the unpacked 8-byte word does
     * not depend on byte order.
     */
    public static long COMMAS = 0xbcbcbcbcbcbcbcbcL;
    public static long SKPS   = 0x1c1c1c1c1c1c1c1cL;
    public static long IDLS   = 0x7c7c7c7c7c7c7c7cL;
    public static long FTSS   = 0x3c3c3c3c3c3c3c3cL;
    public static long PADS   = 0xf7f7f7f7f7f7f7f7L;
    public static long TS1S   = 0x4a4a4a4a4a4a4a4aL;
    public static long TS2S   = 0x4545454545454545L;
    
    /**
     * Markers whose low 24 bits are 0xccbbaa, the same pattern the timestamp test in checkBytes
     * matches; the high byte, 2 or 9 where tested, separates three-word ordered sets from
     * eight-word training sets.
     */
    public static int RPT1 = 0x01ccbbaa;
    public static int RPT2 = 0x02ccbbaa;
    public static int RPT9 = 0x09ccbbaa; 
        
    /**
     * Shared with dump: buffer is the block being scanned, boff the byte offset of the current
     * word, ioff its printed position, time the latest timestamp, rpt the repeat count of the last
     * printed line, and llen and loff the span of that line.
     */
    private byte[] buffer;
    private long ioff;
    private int boff, time, rpt, llen, loff;
    
    /**
     * Counts the symbol, then prints len bytes of buffer at boff unless echo does not select its
     * type, time lies outside tstart..tend, or the print limit is passed. A run of identical
     * printouts is folded: only the first is printed, later ones raise rpt, and the count is
     * printed as " x=" when a different line starts or checkBytes finishes the block.
     */
    private void dump(byte sym, int len)
    {
        String what = null;
        
        if (sym == OTH) {oths++; if ((echo & E_OTH) != 0) what = "OTH";}
        if (sym == SDP) {dlps++; if ((echo & E_DLP) != 0) what = "DLP";}
        if (sym == STP) {tlps++; if ((echo & E_TLP) != 0) what = "TLP";}
        if (sym == IDL) {idls++; if ((echo & E_TSN) != 0) what = "IDL";}
        if (sym == FTS) {ftss++; if ((echo & E_TSN) != 0) what = "FTS";}
        if (sym == TS1) {ts1s++; if ((echo & E_TSN) != 0) what = "TS1";}
        if (sym == TS2) {ts2s++; if ((echo & E_TSN) != 0) what = "TS2";}
        if (sym == SKP) {skps++; if ((echo & E_TSN) != 0) what = "SKP";}
        if (sym == CMP) {cmps++; if ((echo & E_CMP) != 0) what = "CMP";}
                        
        if (what == null) return;
        if (tend   != 0 && time > tend)   return;
        if (tstart != 0 && time < tstart) return;
        // dumped is never reset, so the limit covers the whole run; the test is >, so maxShow+1
        // lines print before it applies.
        if (maxShow > 0 && dumped > maxShow)   return;
        
        // llen is zeroed at the start of each block, so repeats are never folded across blocks.
        if (llen > 0 && isSame(buffer, loff, llen, boff, len))
        {
            rpt++;
            return;                
        }
                
        // Ends the previous line, which was printed without a newline; x=1 means it appeared once.
        if (rpt > 0)
            System.out.println("  x=" + rpt);
        
        System.out.print(what + " t=" + Convert.l2x(time) + " d=" + Convert.bb2hex(buffer, boff, len) + " i=" + ioff);
            
        if (sym == SDP)
        {
            String text = " c=";
            // The high nibble of the byte after SDP selects the DLLP label; unlisted values add
            // only " c=".
            switch (buffer[boff+1] & 0xf0)
            {
                case 0x00: text += "Ack    "; break;
                case 0x10: text += "Nak    "; break;
                case 0x20: text += "PowMod "; break;
                case 0x30: text += "Vendor "; break;
                case 0x40: text += "IFC1-P "; break;
                case 0x50: text += "IFC1-N "; break;
                case 0x60: text += "IFC1-C "; break;
                case 0x80: text += "UpFC-P "; break;
                case 0x90: text += "UpFC-N "; break;
                case 0xa0: text += "UpFC-C "; break;
                case 0xc0: text += "IFC2-P "; break;
                case 0xd0: text += "IFC2-N "; break;
                case 0xe0: text += "IFC2-C "; break;
            }
            System.out.print(text);
            
        }
        
        if (sym == STP)
        {
            // The sequence number comes from the bytes after STP; the type byte at boff+3, with
            // its top bit masked off, selects the label.
            int seq = Convert.unpackI(buffer, boff + 1, (byte)'I');
            String text = " s=" + seq + " c=";
            
            int hdr = buffer[boff + 3] & 0x7f;
            
            switch (hdr)
            {
                case 0x00: text += "MRd    "; break;
                case 0x01: text += "MRdLk  "; break;
                case 0x02: text += "IORd   "; break;
                case 0x04: text += "CfgRd0 "; break;
                case 0x05: text += "CfgRd1 "; break;
                case 0x0a: text += "Cpl    "; break;
                case 0x0b: text += "CplLk  "; break;
                case 0x20: text += "MRdx   "; break;
                case 0x21: text += "MRdLkx "; break;
                case 0x40: text += "MWr    "; break;
                case 0x42: text += "IOWr   "; break;
                case 0x44: text += "CfgWr0 "; break;
                case 0x45: text += "CfgWr1 "; break;
                case 0x4a: text += "CplD   "; break;
                case 0x4b: text += "CplLkD "; break;
                case 0x60: text += "MWrx   "; break;
            }
            // Message types are matched by the 0xf8 mask after the switch, so each of the eight
            // codes in either range gets the label.
            if ((hdr & 0xf8) == 0x30) text += "Msg    ";
            if ((hdr & 0xf8) == 0x70) text += "MsgD   ";
            
            System.out.print(text);
            
        }
        
        // Restarts the repeat count at 1 for the line just printed and records its span for
        // isSame.
        rpt = 1;
        dumped++;
        loff = boff; llen = len;
    }
    
    /**
     * Returns false when the lengths differ; otherwise compares in whole 8-byte words, so a length
     * of 20 covers 24 bytes. A word of the first span starting with bytes aa bb cc is skipped, so
     * sets that differ only in their timestamp still fold.
     */
    private boolean isSame(byte[] buf, int off1, int len1, int off2, int len2)
    {
        int len;
        if (len1 != len2) return false;
        
        len = off1 + len1;
        
        for (; off1<len; off1+=8, off2+=8)
        {        
            if (buf[off1] == (byte)0xaa &&
                buf[off1+1] == (byte)0xbb &&
                buf[off1+2] == (byte)0xcc)continue;      // ignore reference cnt                
            for (int i=0; i<8; i++)
                if (buf[off1+i] != buf[off2+i])
                    return false;
                
        }
        return true;
    }
    
    
  //#########################################################################
  /**
  *     Sizing of appropriate data
  */          
    private int getLength(byte[] buf, int off)
    {
        int len = 0;
        
        
        if (buf[off] == SDP)
        {
            len = 2;
        }
        
        else if (buf[off] == STP)
        {
            // The header word begins at off+3; bits 29–30 give the type and bits 0–9 the payload
            // dword count.
            int hdr = Convert.unpackL(buf, off + 3, (byte)'I');
            
            if ((hdr & 0x808f0c00) != 0) return 0; // error bits

            int type = (hdr >> (32-3)) & 0x3;
            int size = hdr & 0x3ff;
            
            if (type == 0) len = 3;  // 12 byte header
            if (type == 1) len = 4;  // 16 byte header
            if (type == 2) len = 3 + size;  // 12 byte header
            if (type == 3) len = 4 + size;  // 16 byte header
            
            len += 2;        // add LCRC
            
        }
    
        return len*4;
    }

  //#########################################################################
  /**     
  *     Scans a buffer of 8-byte words and reports the PCIe symbols found
  */        
    private int checkBytes(Data d, int len, Data f, int max)
    {
        // Walks the block one 8-byte word at a time with s as the word index; most branches
        // consume one word, ordered sets three or eight, and TLPs their full length. Counters and
        // fold state are reset first, so the totals and " x=" lines are per block. err stays 0.
        byte[] buf = d.buf;                   // pick up data buffer
        int err = 0;
        long val;
        int s, tlen, t1;              
        
        skps = 0; ftss = 0; idls = 0; ts1s = 0; ts2s = 0; dlps = 0; tlps = 0; cmps = 0; oths = 0;
        rpt = 0; llen = 0; buffer = buf;
        
        // t1 holds the time of the first recognized ordered set in the block; timestamp words are
        // ignored until it is set, and the summary prints it.
        t1 = 0;
        
        // The loop ends at len-8, so the last eight words of a block are not scanned.
        for (s=0; s<len-8; )
        {   
            boff = s*8;  ioff = (long)offset + s;
            
            tlen = getLength(buf, boff);        // length of packet
            // Clamping to the bytes left in buf keeps the read of the packet's last byte in
            // bounds.
            if (tlen > 0) {
                int rem = buf.length - boff;
                tlen = Math.min(tlen, rem);
            }

                        
            // s now points at the following word, so later reads at 8*s address the words after
            // the current one.
            val = Convert.unpackX(buf, boff); s++;
            
            byte beg = buf[boff];
            // For non-packets end equals beg, so the END tests below fail for them.
            byte end = tlen > 0 ? buf[boff+tlen-1] : beg;
            
            // A word of eight commas starts an ordered set: the next word gives the symbol and the
            // one after holds the RPT2 marker; for training sets the symbol and RPT9 marker sit 48
            // and 56 bytes past the comma word.
            if (val == COMMAS)
            {
                long t2;
                int tv, tv2, id;
                boolean found = true;
                id = boff;
                                
                val = Convert.unpackX(buf, 8*s); s++;
                tv = Convert.unpackL(buf, 8*s); s++;
                
                // check for training sequence
                
                t2 = Convert.unpackX(buf, id+48);
                tv2 = Convert.unpackL(buf, id+56);
                           
                // time comes from the four bytes after the RPT marker, the upper half of the last
                // word consumed, and is taken before the set is dumped.
                    if (val == SKPS && tv == RPT2)      // check for skip
                        {time = Convert.unpackL(buf, (s*8)-4); dump(SKP, 20);}
                else if (val == IDLS && tv == RPT2)     // check for idle
                        {time = Convert.unpackL(buf, (s*8)-4); dump(IDL, 20);}
                else if (val == FTSS && tv == RPT2)     // check for fts
                        {time = Convert.unpackL(buf, (s*8)-4); dump(FTS, 20);}
                else if (t2  == TS1S && tv2 == RPT9) 
                        {s+=5; time = Convert.unpackL(buf, (s*8)-4); trained = (trained != 0) ? trained : time; dump(TS1, 60);}
                else if (t2  == TS2S && tv2 == RPT9)
                        {s+=5; time = Convert.unpackL(buf, (s*8)-4); trained = (trained != 0) ? trained : time; dump(TS2, 60);}
                else
                    found = false;
  
                // Only the first recognized set fixes t1.
                if (found && t1 == 0) t1 = time;
            }
            
            else if ((val & 0xffffffL) == 0xccbbaa) // time stamp
            {
                // Bytes 4–7 of the word hold the time; before t1 is set, time is left unchanged.
                if (t1 != 0) { time = Convert.unpackL(buf, boff + 4); }

            }            
            
            else if (beg == SDP && end == END) // data link packet
            {
                dump(SDP, 8);
            }            
                        
            else if (beg == STP && (tlen > 0) && ((boff + tlen + 8) < buf.length) && (buf[boff+tlen+7] == END)) // TLP
            {
                // Reached when the byte at boff+tlen+7, the last of the word after the computed
                // length, is END; the printout is capped at 48 bytes.
                dump(STP, Math.min(48,tlen));                            
                // Skips the rest of the packet; with the earlier s++, a 24-byte TLP advances
                // (24-4)/8+1 = 3 words.
                s += (tlen-4)/8;
            }
                                    
            else if (beg == STP && end == END) // TLP D0
            {
                // Here END is the last byte within the computed length itself.
                dump(STP, Math.min(48,tlen));                            
                s += (tlen-4)/8;
                
            }                        
            
            else if (val != 0 && val != SKPS)
            {
                     // A word of one repeated byte, or of two halves each of one repeated byte,
                     // counts as CMP; any other nonzero word that is not a skip word is OTH. Zero
                     // words are passed over without counting.
                     if (isAll(buf, boff, 8, buf[boff]))
                        dump(CMP, 16);
              else if (isAll(buf, boff, 4, buf[boff]) && isAll(buf, boff+4, 4, buf[boff+4]))
                        dump(CMP, 16);
              else
                        dump(OTH, 8);                
            }

        }
                
        // Ends the block's last printed line with its repeat count.
        if (llen > 0)
            System.out.println("  x=" + rpt);
        
        M.info("SKP=" + skps + " DLP=" + dlps + " TLP=" + tlps + " TS1=" + ts1s + " TS2=" + ts2s + " FTS=" + ftss + " IDL=" + idls + " CMP=" + cmps + " OTH=" + oths + " t=" + Convert.l2x(t1));

        
        return err;
    }//checkBytes
        
    /**
     * Builds the stream in order: four skip sets, optional training sets (/T), four rounds of
     * InitFC DLPs with bit 31 set in the last two, two Ack DLPs, config write and read of the BAR,
     * memory reads, then optional blocks chosen by /N, /C, /W and /R, and a closing idle stretch.
     */
    private void pcigen()
    {
        // The buffer starts at 262144 bytes and pciBuffer doubles it when a row might not fit.
        // pciexp holds 256 expected words.
        pcibuf = new byte[256*256*4];
        pciexp = new int[256];
        int seq = 0;
        
        // Completion payload words count up from this value, one per dword in pciTLPc.
        pcidat = 0x01ce0000;
         
        for (int i=0; i<4; i++)
            pciSKIP();
                
        if (MA.getState("/T"))
        {
            for (int i=0; i<2; i++) pciTSEQ(1);
            for (int i=0; i<1; i++) pciTSEQ(2);
            pciNOOP(0,8);
        }
        
        for (int i=0; i<4; i++)
        {
            int type = i >= 2 ? 0x80000000 : 0x00000000;
            pciDLP(type | 0x400c007c);  // InitFC-P DLP
            pciDLP(type | 0x500c0004);  // InitFC-N DLP
            pciDLP(type | 0x60000000);  // InitFC-C DLP
        }
        
        pciDLP(0);      // Ack DLP
        pciDLP(0);      // Ack DLP
        
        if (MA.getState("/T"))
        {
            pciDLP(0);
            pciNOOP(0,2);
            pciSKIP();
            
        }

        
        // While pcieConfig is set the two requests use config headers; it is cleared before the
        // next read so later requests address pcieBAR plus the register offset.
        pcieConfig = true;
        pciTLPw(seq++, REG_PBAR, 1, -1);    // get pcie bar address
        pciTLPr(seq++, REG_PBAR, 1);    // read pcie base address
        pciTLPw(seq++, REG_PBAR, 1, pcieBAR);    // write pcie base address
        pcieConfig = false;
        pciTLPr(seq++, REG_PBAR, 1);    // read pcie base address
        pciTLPr(seq++, REG_MCSR, 1);    // read MCSR
        pciTLPr(seq++, REG_IOCR, 1);    // read IOCR
        pciTLPr(seq++, REG_DCSR, 1);    // read DCSR
        // These reuse earlier sequence numbers (seq-1 and seq-16) without advancing seq.
        pciTLPr(seq-1, REG_DCSR, 1);    // read DCSR
        pciTLPr(seq-16, REG_DCSR, 1);   // read DCSR
        pciTLPr(seq++, REG_OMB1, 1);    // read mailbox
        // Idle length scales with lanes: 80*8/4 = 160 NOOP units for 8 lanes.
        pciNOOP(0,80*lanes/4);
        
        if (MA.getState("/N"))
        {
            pciTLPr(0x00000123, REG_OMB1, 1);    // read mailbox
            pciTLPr(seq++, REG_DVID, 1);    // read DVID
        }

   
        if (MA.getState("/C"))
        {
            pciDLP(0x123);
            pciNOOP(0, 8);   
            pciTLPw(seq++, REG_OMB1, 1, 0x44444444, 6);
            pciNOOP(0, 8);   
            pciTLPw(seq++, REG_OMB2, 1, 0x55555555);
            pciNOOP(0, 8);   
            pciDLP(0x123);
            pciDLP(0x456);
            pciTLPr(seq++, REG_DVID, 1);    // read DVID
            pciTLPr(seq++, REG_OMB1, 1);    // read mailbox
            pciDLP(0xabc);
            pciTLPw(seq++, REG_IOCR, 1, 0x30000000);
            pciTLPr(seq++, REG_IOCR, 1);        
            pciTLPr(seq++, REG_IOCR, 1);        
            pciTLPr(seq++, REG_IOCR, 1);        
            pciTLPr(seq++, REG_IOCR, 1);        
            pciNOOP(0,8);   
            pciDLP(0x80120345);
            pciDLP(0x90120345);
            pciDLP(0xa0120345);
        }
        
        // Defaults for the DMA register values written under /W and /R; /DAC sets bit 0x800 in
        // mcsr.
        int mdar = MA.getL("/MDAR", 0xdc00ff00);
        int mdau = MA.getL("/MDAU", 0x32);
        int mdtc = MA.getL("/MDTC",0x3c0);
        int mcsr = MA.getL("/MCSR", 0x0b3);
        
        if (MA.getState("/DAC"))
            mcsr |= 0x800;
        
        if (MA.getState("/W"))
        {
            pciTLPw(seq++, REG_MDAR, 1, mdar);
            pciTLPw(seq++, REG_MDAU, 1, mdau);
            pciTLPw(seq++, REG_MDTC, 1, mdtc);
            pciTLPw(seq++, REG_MCSR, 1, mcsr);
            // With the default mdtc of 0x3c0 and 8 lanes this idles for 64*960/8 = 7680 NOOP
            // units.
            pciNOOP(0, 64*mdtc/lanes);
        }
        
        if (MA.getState("/R"))
        {
            mcsr &= ~0x20;  // clear write flag 
            pciTLPw(seq++, REG_MDAR, 1, mdar);
            pciTLPw(seq++, REG_MDAU, 1, mdau);
            pciTLPw(seq++, REG_MDTC, 1, mdtc);
            pciTLPw(seq++, REG_MCSR, 1, mcsr);
            pciNOOP(0, 8*lanes);
            
            pciTLPr(seq++, REG_MCSR, 1);    // read MCSR
            pciNOOP(0, 1);
            pciNOOP(0, 64*lanes);
            
            int i = 0;
            // Emits completions until mdtc bytes are covered: 128 bytes per TLP normally, 64 at
            // every index divisible by 3, 32 at indices divisible by 10 but not 3, never more than
            // remains. With mdtc 960: indices 0–3 give 64, 128, 128, 64, covering 384 bytes.
            while (mdtc > 0)
            {
                int s = mdtc < 64 ? mdtc : 128;
                
                     if ((i % 3) == 0 ) s = 64;
                else if ((i % 10) == 0) s = 32;
           
                s = Math.min(mdtc, s);
                
                // A DLP goes before index 1, and a NOOP and DLP before index 3.
                if (i == 1) pciDLP(0x222);
                if (i == 3) pciNOOP(0,2);
                if (i == 3) pciDLP(0x111);

                // s>>2 turns bytes into dwords, e.g. 64 bytes gives a 16-dword completion.
                pciTLPc(seq++, s>>2);
                mdtc -= s;
                i++;
            }    

            pciTLPr(seq++, REG_MCSR, 1);
            pciNOOP(0,lanes*10);
            pciTLPr(seq++, REG_MCSR, 1);
        }
        pciNOOP(0,16*lanes);
        
    }
    
    
    /**
     * Emits SDP, four data bytes, the inverted 16-bit CRC of those bytes and END; pciKsym resets
     * the CRC after SDP, so only the data bytes are covered. It then records two words in pciexp:
     * icrc with the END and SDP byte values in the low half, and the DLP value.
     */
    private void pciDLP(int dlp)
    {
        pciKsym(SDP);
        pciData(dlp, 4);
        pciDataFI(icrc, 2);
        pciKsym(END);
        pciExpect((icrc << 16) | 0xfd5c);
        pciExpect(dlp);
    }
    
    /**
     * Uses first-byte enable 0xf.
     */
    private void pciTLPw(int seq, int addr, int len, int data)
    {
        pciTLPw(seq, addr, len, data, 0xf);
    }
    
    /**
     * Writes STP, a two-byte sequence, three header words, len copies of data in little-endian
     * order, the inverted LCRC and END. Header 0 is 0x40000000+len, which getLength reads as type
     * 2 with len payload dwords; config mode sets 0x04000000 in it and replaces the address with
     * 0x05000000 plus the offset.
     */
    private void pciTLPw(int seq, int addr, int len, int data, int fbe)
    {
        int [] hdr = {0x40000000+len, 0x00601300 | fbe, pcieBAR+addr};
        
        if (pcieConfig) hdr[0] |= 0x04000000;
        if (pcieConfig) hdr[2] = 0x05000000 + addr;
        
        pciKsym(STP);
        pciData(seq,2);
        pciData(hdr[0], 4);
        pciData(hdr[1], 4);
        pciData(hdr[2], 4);
        for (int i=0; i<len; i++)
            pciDataLE(data, 4);
        pciDataFI(lcrc, 4);
        pciKsym(END);
        // With pciePad a zero row follows only even-length writes.
        if (pciePad && len % 2 == 0) pciNOOP(0,1);
        
        // Expected words: sequence with the END and STP byte values, the three header words, the
        // data, lcrc, and a zero word for even lengths.
        pciExpect((seq << 16) | 0xfdfb);
        for (int i=0; i<3; i++)
            pciExpect(hdr[i]);
        for (int i=0; i<len; i++)
            pciExpect(data);
        pciExpect(lcrc);
        if (len % 2 == 0)
            pciExpect(0);
    }
    
    /**
     * Same framing as pciTLPw without payload; header 0 has type 0, which getLength sizes as 3
     * header dwords plus 2. With pciePad a zero row follows every read.
     */
    private void pciTLPr(int seq, int addr, int len)
    {
        int [] hdr = {0x00000000+len, 0x0060100f, pcieBAR+addr};

        if (pcieConfig) hdr[0] |= 0x04000000;
        if (pcieConfig) hdr[2] = 0x05000000 + addr;
        
        pciKsym(STP);
        pciData(seq,2);
        pciData(hdr[0], 4);
        pciData(hdr[1], 4);
        pciData(hdr[2], 4);
        pciDataFI(lcrc, 4);
        pciKsym(END);
        if (pciePad) pciNOOP(0,1);
        
        pciExpect((seq << 16) | 0xfdfb);
        for (int i=0; i<3; i++)
            pciExpect(hdr[i]);
        pciExpect(lcrc);
        if (len % 2 == 0)
            pciExpect(0);
    }
    
    /**
     * Completion of len dwords taken from the running pcidat counter; header 0 starts at
     * 0x4a000000 and header 1 carries the byte count len<<2. It records nothing in pciexp.
     */
    private void pciTLPc(int seq, int len)
    {
        int [] hdr = {0x4a000000+len, 0x00600000 | (len << 2), 0x01230000};
        
        pciKsym(STP);
        pciData(seq,2);
        pciData(hdr[0], 4);
        pciData(hdr[1], 4);
        pciData(hdr[2], 4);
        for (int i=0; i<len; i++)
            pciDataLE(pcidat++, 4);
        pciDataFI(lcrc, 4);
        pciKsym(END);
        if (pciePad && len % 2 == 0) pciNOOP(0,1);
    }    
    
    /**
     * pcigen allocates 256 words and pciExpect does not grow the array, so callers must stay
     * within that count.
     */
    private void pciExpect(int val)
    {
        pciexp[pcires++] = val;
    }
    
    /**
     * Prints pciexp in pairs, the higher-index word first, one pair per line.
     */
    private void pciExpectedResults()
    {
        MT.writeln("PCIe expected results: ");
        for (int i=0; i<pcires; i+=2)
            MT.writeln("WLoad " + Convert.l2x(pciexp[i+1]) + " " + Convert.l2x(pciexp[i]));
    }
    
    /**
     * Each loop fills one lane row, so a skip set is four rows: commas, then three rows of SKP.
     */
    private void pciSKIP()
    {
        for (int i=0; i<lanes; i++) pciKsym(COMMA); 
        for (int i=0; i<lanes; i++) pciKsym(SKP);
        for (int i=0; i<lanes; i++) pciKsym(SKP);
        for (int i=0; i<lanes; i++) pciKsym(SKP);
    }
    
    /**
     * A training set is 16 rows: comma, PAD, four data bytes and ten TS1 or TS2 symbols, each
     * across all lanes.
     */
    private void pciTSEQ(int ts)
    {
        for (int i=0; i<lanes; i++) pciKsym(COMMA); 
        for (int i=0; i<lanes; i++) pciKsym(PAD);
        for (int i=0; i<lanes; i++) pciData(0x06,1);
        for (int i=0; i<lanes; i++) pciData(0xff,1);
        for (int i=0; i<lanes; i++) pciData(0x02,1);
        for (int i=0; i<lanes; i++) pciData(0x00,1);
        for (int j=0; j<10; j++) 
            for (int i=0; i<lanes; i++) pciData(ts == 2 ? TS2 : TS1, 1);
    }
    
    /**
     * Appends 8*cnt data symbols of value noop with zero flags; with 8 lanes that is cnt rows.
     */
    private void pciNOOP(int noop, int cnt)
    {
        byte buf[] = new byte[8*cnt*2];
        int i = 0;
        
        while (i < buf.length)
        {
            buf[i++] = (byte)(noop & 0xff);
            buf[i++] = 0;
        }
        pciBuffer(buf, buf.length);
    }
    
    /**
     * Flag byte 1 marks a control symbol; the CRCs are reset after it is written, so they cover
     * only the data bytes that follow.
     */
    private void pciKsym(int k)
    {
        byte[] b = new byte[2];
        b[0] = (byte)(k & 0xff);
        b[1] = 0x1;
        pciBuffer(b, b.length);
        clrCRC();
    }
    
    /**
     * Writes the low n bytes of v least significant first; the 8-byte scratch array limits n to 4.
     */
    private void pciDataLE(int v, int n)
    {
        byte[] b = new byte[8];
        for (int i=0; i<n; i++)
        {
            b[i*2] = (byte)((v >> (8*i)) & 0xff);
            b[i*2+1] = 0;
        }
        pciBuffer(b, n*2);            
    }
    
    /**
     * Writes the low len bytes of getFI(data), most significant first; for a two-byte DLP CRC that
     * is the low 16 bits.
     */
    private void pciDataFI(int data, int len)
    {
        pciData(getFI(data), len);
    }
    
    /**
     * Writes the low len bytes of data most significant first, each paired with a zero flag byte;
     * len is at most 4.
     */
    private void pciData(int data, int len)
    {
        byte[] b = new byte[8];
        for (int i=0; i<len; i++)
        {
            b[i*2] = (byte)((data >> (8*(len-i-1))) & 0xff);
            b[i*2+1] = 0;
        }
        pciBuffer(b, len*2);
    }
    
    
    /**
     * Consumes b in (value, flag) pairs, so len must be even; only value bytes enter the CRCs.
     * Growing when fewer than 16 bytes remain leaves room for one pair plus up to 14 bytes of row
     * padding. When pcioff reaches lanes, the row is padded with zero pairs to 8 symbols, making
     * every row 16 bytes.
     */
    private void pciBuffer(byte[] b, int len)
    {
        int i=0;
        while (i < len)
        {
            if (pcilen + 16 > pcibuf.length) pcibuf = java.util.Arrays.copyOf(pcibuf, 2*pcibuf.length);
            addCRC(b[i]); pcibuf[pcilen++] = b[i++];
            pcibuf[pcilen++] = b[i++];
            if ((++pcioff) == lanes)
            {
                for (int c=0; c<(8-lanes)*2 ;c++)
                    pcibuf[pcilen++] = 0;
                pcioff = 0;
            }
        }
    }
    
      //*****************************************************************************
      //*                                                                           *
      //*                             Polynomial                                    *
      //*                                                                           *
      //*****************************************************************************

    static int LPOLY = 0x04C11DB6;  // 32 bit CRC Polynomial
    /**
     * Bit 0 of both polynomials is clear because the add*bit methods put the feedback bit into bit
     * 0 themselves before the XOR.
     */
    static int IPOLY = 0x100A;      // interior poly

          
      
      //*****************************************************************************
      //*                                                                           *
      //*                                  Clear CRC                                *
      //*                                                                           *
      //*****************************************************************************
      
      public void clrCRC()                          // clear CRC polynomial
      {                             
         // Both registers start all ones: icrc 0xffff and lcrc 0xffffffff.
         icrc = 0xffff; lcrc = 0xffff ; lcrc = (lcrc << 16) | lcrc; 
      }
            
      public void addCRC(byte v)                     // accumulate byte
      {
         int bit,i;
         // Bits are fed least significant first, each into both registers.
         for(i=0; i<8; i++) {bit=(v >> i) & 1; addICRCbit(bit); addLCRCbit(bit); }
      }

      //*****************************************************************************
      //*                                                                           *
      //*                                 Bit wise CRC                              *
      //*                                                                           *
      //*****************************************************************************

      public void addICRCbit(int bit)
      {               
         // The feedback bit is the top bit XOR the input; shifting it into bit 0 and then XORing
         // IPOLY when it is 1 equals XORing 0x100B, and the mask keeps 16 bits.
         int xor = ((icrc >> 15) & 1) ^ bit;          
         icrc = (icrc << 1) & 0xfffe | xor;
         if (xor == 0) return;
         icrc ^= IPOLY;
      }

      public void addLCRCbit(int bit)
      {                 
         // Same scheme in 32 bits: feedback in bit 0 plus LPOLY equals XORing 0x04C11DB7.
         int xor = ((lcrc >> 31) & 1) ^ bit;          
         lcrc = (lcrc << 1) & 0xfffffffe | xor;
         if (xor == 0) return;
         lcrc ^= LPOLY;
      }
      
      /**
       * Sets result bit i when input bit i^7 is clear, which inverts the value and reverses the
       * bit order within each byte. Example: 0x00000001 gives 0xffffff7f, since input bit 0 maps
       * to bit 7 and is cleared.
       */
      public int getFI(int data)
      {
          int fi = 0;
          int i;
          
          for (i=0; i<32; i++)
              if (((data >> (i ^ 7)) & 1) == 0)
                  fi |= 1 << i;
          return fi;
      }
              
}//icepex
