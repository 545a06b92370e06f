/*
 * Runs one file-conversion or code-generation utility, chosen by the FUNC argument, entirely
 * inside open(), which then returns FINISH. Most utilities read an input named by P1 and transform
 * its bytes or text into data files, Verilog parameter text, constraint lines or schematic
 * libraries. The pieces they share are the rowlabel table with getPinNumber and getSPinNumber for
 * BGA pin labels, the outline field that addLine and flushLine use to build wrapped library lines,
 * the crc32 bit update, and the evalcrc field that reduceEqs fills while crcgen runs.
 */
package nxm.ice.prim;

import nxm.ice.core.Demod;
import nxm.sys.lib.Args;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Shell;
import nxm.sys.lib.TextFile;

public class iceutil extends Primitive
{
    /**
     * FUNC is read in upper case and compared exactly, so the match ignores the case the user
     * typed; a name not in the list goes to M.error.
     */
    public int open()
    {
        String fn = MA.getU("FUNC");
        if (fn.equals("TTF2M")) ttf2m();
        else if (fn.equals("BIT2M")) bit2m();
        else if (fn.equals("RBF2M")) rbf2m();
        else if (fn.equals("ELF2M")) elf2m();
        else if (fn.equals("LUT")) lut();
        else if (fn.equals("RUN")) runit();
        else if (fn.equals("M2XBR")) m2xbr();
        else if (fn.equals("M2VBR")) m2vbr();
        else if (fn.equals("MBTST")) mbtst();
        else if (fn.equals("JTAG2M")) jtag2m();
        else if (fn.equals("LST2CSP")) lst2csp();
        else if (fn.equals("SYM2PART")) sym2part();
        else if (fn.equals("NET2UCF")) net2ucf();
        else if (fn.equals("QNET2UCF")) qnet2ucf();
        else if (fn.equals("GERBER")) gerber();
        else if (fn.equals("CRCGEN")) crcgen();
        else if (fn.equals("MODARGS")) modargs();
        else M.error("Unsupported function: " + fn);
        return FINISH;
    }

    private void runit()
    {
        // Drops the first four characters of the trimmed raw argument text, which holds the
        // function name RUN and a separator, and passes the rest to the shell as one command line;
        // for example raw args "RUN ls -l" give "ls -l".
        String cmd = MA.getRawArgs().trim().substring(4);
        Shell.runCommand(M, cmd);
    }

// Convert TTF to IOC Machine Code File
// Input: a TTF file with each byte as 3 hex characters, 4 characters per byte with a space between each byte.
// Output: A series of SB Raw Data File records with comment.

    private void ttf2m()
    {
        TextFile P1 = MA.getTextFile("P1");
        P1.setExt("ttf");
        P1.open(BaseFile.INPUT);
        // Output is a type 1000 scalar-byte file, and each input line becomes one write of flen
        // bytes, so the output length is the total number of fields across all lines.
        DataFile P2 = MA.getDataFile("P2", "1000", "SB", 0);
        P2.setComment("ICEPIC IOC Load Program");
        P2.open(BaseFile.OUTPUT);

        String line;
        byte bb[] = new byte[128];
        while ((line = P1.read()) != null)
        {
            // Each field is three characters plus a separator, so a line of n fields has 4n-1
            // characters and (len+1)/4 recovers n; for example an 11-character line holds 3 bytes.
            // More than 128 fields would not fit in bb and is rejected.
            int flen = (line.length() + 1) / 4;
            if (flen > 128) M.error("Bad TTF line length");
            for (int i = 0 ; i < flen ; i++)
            {
                // Values from 128 to 255 are stored as the signed byte with the same bit pattern,
                // so 200 becomes -56 in bb and is written as the byte 200.
                int v = Convert.s2l(line.substring(i * 4, i * 4 + 3));
                if (v > 127) bb[i] = (byte)(v - 256);
                else bb[i] = (byte)v;
            }
            P2.write(bb, 0, flen);
        }
        P1.close();
        P2.close();
    }

// Convert BIT to M and CRC

    private boolean chk(byte ee[], byte bb[], int rlen)
    {
        // Compares the first rlen bytes of the two arrays and returns false at the first mismatch;
        // both arrays need at least rlen bytes.
        for (int i = 0 ; i < rlen ; i++)
            if (ee[i] != bb[i])
                return false;
        return true;
    }


    /**
     * Keeps the sync pattern and the data after it, swaps the image to 32-bit words, pads it to a
     * multiple of four words, and records a CRC in the output's CRC keyword. The CRC covers that
     * padded image extended with all-ones words up to the /FLASH size.
     */
    private void bit2m()
    {
        BaseFile P1 = MA.getBaseFile("P1");
        P1.setExt("bit");
        P1.open(BaseFile.INPUT);

        // rlen starts as the whole file size and drops by one for every byte the sync search
        // reads, so after the search it counts the bytes still unread.
        int rlen = (int) P1.getSize();
        int flash = MA.getL("/FLASH");

        // The 16 spare bytes leave room for the pad words appended below, since the kept data is
        // always at least four bytes shorter than the file.
        byte bb[] = new byte[rlen + 16];

        byte sync[] = { (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xAA, (byte)0x99, (byte)0x55, (byte)0x66 };
        int i, j;

        // This slides an 8-byte window over the file one byte at a time until it equals sync. The
        // sync stays in bb[0..7] and becomes the first output bytes, and roughly 258 bytes without
        // a match is an error.
        for (i = 0;;)
        {
            for (j = 0 ; j < 7 ; j++) bb[j] = bb[j + 1];
            bb[7] = P1.readByte();
            rlen--;
            if (chk(bb, sync, 8)) break;
            if (i++ > 256) M.error("No sync found");
        }

        // Read four bytes less than what remains
        // rlen is now the length of the data
        rlen -= 4;
        // The data goes right after the sync at bb[8], and adding 8 back makes rlen the number of
        // valid bytes including the sync; for example a 1000-byte file synced after 20 bytes reads
        // 976 bytes and ends with rlen=984.
        P1.read(bb, 8, rlen);
        rlen += 8;

        P1.close();

        // Swap so we can compute CRC and save
        int nl = rlen / 4;
        Convert.swap4(bb, 0, nl);

        // Pad with duplicates to a multiple of 4 long words
        while (nl % 4 != 0)
        {
            // Each pad word repeats the current last word, so 10 words grow to 12 by appending two
            // copies of word 9.
            System.arraycopy(bb, rlen - 4, bb, rlen, 4);
            nl++;
            rlen += 4;
        }

        // Generate CRC
        int crc = 0;
        // The CRC starts at zero and runs over every word of the padded image in order, all 32
        // bits each; the loop after it then feeds one all-ones word per four bytes from rlen up to
        // /FLASH, and adds nothing when /FLASH is not larger than rlen.
        for (i = 0 ; i < rlen ; i += 4)
        {
            crc = crc32(crc, Convert.unpackL(bb, i), 32);
        }

        // Pad with 0xFFFFFFFF out to full flash size
        for (i = rlen ; i < flash ; i += 4)
            crc = crc32(crc, -1, 32);

        // Output the load file
        DataFile P2 = MA.getDataFile("P2", "1000", "SL", 0, nl, null);
        P2.setComment("ICE XILINX FPGA Load Program");
        // Only the padded image is written, not the all-ones fill, so the stored CRC matches the
        // data only once it is extended the same way to /FLASH bytes.
        P2.keywords.put("CRC", Convert.l2x(crc));
        P2.open(BaseFile.OUTPUT);
        P2.write(bb, 0, rlen);
        P2.close();
    }

    /**
     * This is a bitwise CRC update over the low nbits of dd, LSB first. The feedback bit
     * enters bit 0 and triggers the XOR with the constant.
     */
    private int crc32(int crc, int dd, int nbits)
    {
        for (int i = 0 ; i < nbits ; i++)
        {
            // Bit i of dd is XORed with the register's top bit; for example crc=0 and dd=1 give
            // fb=1, crc becomes 1 and then 0xedb88321 after the XOR, and bit 0 keeps the feedback
            // because the constant's bit 0 is clear.
            int fb = ((dd >> i) ^ (crc >> 31)) & 1;
            crc = ((crc << 1) & ~1) | fb;
            if (fb != 0) crc ^= 0xedb88320;
        }
        return crc;
    }

    private int crc32r(int crc, int dd, int rlen)
    {
        // Same register update as crc32, but dd is walked from bit rlen down to bit 0, so rlen+1
        // bits are consumed most significant first; rlen=7 feeds bits 7 through 0 of a byte.
        for (int i = rlen ; i >= 0 ; i--)
        {
            int fb = ((dd >> i) ^ (crc >> 31)) & 1;
            crc = ((crc << 1) & ~1) | fb;
            if (fb != 0) crc ^= 0xedb88320;
        }
        return crc;
    }

// Convert RBF to M

    private void rbf2m()
    {
        BaseFile P1 = MA.getBaseFile("P1");
        P1.setExt("rbf");
        P1.open(BaseFile.INPUT);

        int rlen = (int) P1.getSize();
        // The buffer is rounded up to whole 32-bit words and the file is read into its end, so the
        // zero padding comes first; a 10-byte file gives nl=3, a 12-byte buffer, pad=2 and data in
        // bb[2..11].
        int nl = (rlen + 3) / 4;
        byte bb[] = new byte[nl * 4];
        int pad = bb.length - rlen;
        P1.read(bb, pad, rlen);
        P1.close();

        // The output length is the padded size, not the original file size.
        DataFile P2 = MA.getDataFile("P2", "1000", "SB", 0, bb.length, null);
        P2.setComment("RUMEL ALTERA FPGA Load Program");
        P2.open(BaseFile.OUTPUT);

        P2.write(bb, 0, bb.length);
        P2.close();
    }

// Convert ELF to M with special processing for ICE Rumel

    private void elf2m()
    {
        // The whole image is first copied unchanged to P2; the buffer is then byte-swapped in
        // place to pull loadable segments into two 4096-byte images, which are written as RAM init
        // and memory init text files.
        BaseFile P1 = MA.getBaseFile("P1");
        P1.setExt("elf");
        P1.open(BaseFile.INPUT);

        int rlen = (int) P1.getSize();
        byte bb[] = new byte[rlen];
        P1.read(bb, 0, rlen);
        P1.close();

        DataFile P2 = MA.getDataFile("P2", "1000", "SB", 0, rlen, null);
        P2.setComment("ICE XILINX PPC Load Program");
        P2.open(BaseFile.OUTPUT);

        P2.write(bb, 0, rlen);
        P2.close();

        byte datafile[] = new byte[4096];
        for (int i = 0 ; i < datafile.length ; i++) datafile[i] = 0;
        byte codefile[] = new byte[4096];
        for (int i = 0 ; i < codefile.length ; i++) codefile[i] = 0;

        // Swap byte ELF format file, but only the file descriptor for now
        Convert.swap4(bb, 20, 5);
        // swap4 over five words from offset 20 and swap2 over six halfwords from offset 40 reorder
        // the 32-bit header fields at bytes 20 to 39 and the 16-bit fields at bytes 40 to 51, so
        // the unpack calls below read them in native order.
        Convert.swap2(bb, 40, 6);

        String ident = Convert.unpackS(bb, 0, 16);
        // In the ELF32 header layout, offset 44 is the program header count, 28 is the program
        // header table offset and 42 is the size of each program header entry.
        short psec = Convert.unpackI(bb, 44);
        int poff = Convert.unpackL(bb, 28);
        short psiz = Convert.unpackI(bb, 42);
        M.info("Ident=" + ident + " PSECs=" + psec + " Off=" + poff + " Size=" + psiz);

        for (int i = 0 ; i < psec ; i++)
        {
            // Each program header sits at poff + i*psiz; its first eight words are swapped in
            // place before p_offset at +4, p_vaddr at +8, p_filesz at +16 and p_memsz at +20 are
            // read.
            int poff2 = poff + i * psiz;

            // Swap byte ELF program section
            Convert.swap4(bb, poff2, 8);

            int vaddr = Convert.unpackL(bb, poff2 + 8);
            int filesz = Convert.unpackL(bb, poff2 + 16);
            int memsz = Convert.unpackL(bb, poff2 + 20);
            int offset = Convert.unpackL(bb, poff2 + 4);
            M.info("Sec=" + i + " Vaddr=" + Convert.l2x(vaddr) + " Offst=" + Convert.l2x(offset) + " FilSz=" + Convert.l2x(filesz) + " MemSz=" + Convert.l2x(memsz));
            // A segment whose address has 0xffff as its top half goes into codefile and one with
            // 0xfd00 goes into datafile, placed at the low 12 bits of the address, so vaddr
            // 0xfffff100 lands at codefile[0x100]; other addresses are ignored, and memsz is only
            // logged.
            if ((vaddr & 0xffff0000) == 0xffff0000)
            {
                System.arraycopy(bb, offset, codefile, (vaddr & 0xfff), filesz);
            }
            if ((vaddr & 0xffff0000) == 0xfd000000)
            {
                System.arraycopy(bb, offset, datafile, (vaddr & 0xfff), filesz);
            }
        }
        // Code fills RAMs 3 and 4 in 4-byte groups and data fills RAMs 1 and 2 in 2-byte groups;
        // the mem files start at the same base addresses the segments were filtered on.
        writeRamInit("nxm.ice.xfer.ppccode.h", codefile, 0, codefile.length, 3, 2, 4);
        writeRamInit("nxm.ice.xfer.ppcdata.h", datafile, 0, datafile.length, 1, 2, 2);
        writeMemInit("nxm.ice.xfer.ppccode.mem", codefile, 0, codefile.length, 0xfffff000);
        writeMemInit("nxm.ice.xfer.ppcdata.mem", datafile, 0, datafile.length, 0xfd000000);
    }

    /**
     * Reads a whole byte, short or long scalar file and reports, for each bit position of the
     * sample width, the fraction of samples that have that bit set.
     */
    private void mbtst()
    {
        DataFile P1 = MA.getDataFile("P1", "1000", "SB,SI,SL", 0);
        P1.open();
        int olen = (int) P1.getSize();
        Data dd = P1.getDataBuffer(olen);
        P1.read(dd);
        P1.close();

        // bwid is the sample width in bits, taken from bytes per atom: 8, 16 or 32.
        int bwid = P1.getBPA() * 8;

        int ss[] = new int[32];
        int sample = 0;
        for (int i = 0 ; i < olen ; i++)
        {
            if (bwid == 8) sample =  dd.getB(i);
            if (bwid == 16) sample =  dd.getI(i);
            if (bwid == 32) sample =  dd.getL(i);
            // k walks the single-bit masks 1, 2, 4 and so on, so ss[j] counts the samples with bit
            // j set; only the low bwid bits are examined.
            for (int j = 0, k = 1 ; j < bwid ; j++, k <<= 1)
                if ((sample & k) != 0) ss[j]++;
        }
        MT.writeln("Analysis of " + olen + " samples from URL=" + P1.getURL());
        for (int i = 0 ; i < bwid; i++)
        {
            // If bit 3 is set in 25 of 100 samples the printed average is 0.25; an empty file
            // gives 0/0, which as float is NaN.
            float a = (float)ss[i] / olen;
            MT.writeln("Bit Number=" + i + " Average=" + a);
        }
    }


// Generate the FPGA LUT file for the given demod modulation


    private void lut()
    {
        String s = MA.getS("P1");
        Demod.JVM mj = new Demod.JVM();
        // P1 names the modulation, and its position in the demod's MODULATIONS list selects the
        // mode before open; the LUT frame size is only available from the opened demod.
        mj.set("MODULATION", Parser.find(mj.getS("MODULATIONS"), s, 0));
        mj.open();
        int frame = mj.getLUTframe();

        DataFile P2 = MA.getDataFile("P2", "2000", "SI", 0);
        P2.setFS(frame);
        // The file holds four tables of frame by frame 16-bit entries, one frame-length row per
        // write; frame=64 gives 256 rows of 64 entries, 16384 entries in all.
        P2.setSize(frame * frame * 4);

        P2.setComment("FPGA LUT for Demod=" + s);
        P2.keywords.putMain("FLAGS", "" + mj.getFlags());

        P2.open(BaseFile.OUTPUT);
        // One buffer is reused for every row, and table i, row j takes entries j*frame+k for k
        // from 0 to frame-1.
        Data dd = P2.getDataBuffer(1);

        for (int i = 0 ; i <= 3 ; i++)
        {
            for (int j = 0 ; j < frame ; j++)
            {
                for (int k = 0 ; k < frame ; k++)
                    dd.setI(k, mj.getLUTentry(i, j * frame + k));
                P2.write(dd);
            }
        }

        P2.close();
        mj.close();
    }

// This one is demod specific!

    private void m2xbr()
    {
        // Turns a byte image into Verilog defparam INIT lines for banks of block RAM: each output
        // row covers 256 bits per bank, and the bytes of one row are interleaved across the banks
        // bpb hex digits at a time.
        DataFile P1 = MA.getDataFile("P1", "1000", "S#,C#", 0);
        P1.open();

        int rlen = (int) P1.getDataSize();
        byte bb[] = new byte[rlen];

        P1.read(bb, 0, rlen);

        P1.close();

        // Get defaults
        boolean enumeration = MA.getState("/ENUM");
        // A /PREFIX value becomes a hierarchical path with a trailing dot; without it the names
        // start at the RAM instance.
        String prefix = MA.getCS("/PREFIX");
        if (prefix == null) prefix = "";
        else prefix += ".";

        TextFile P2 = MA.getTextFile("P2");
        P2.open(BaseFile.OUTPUT);

        int bankcnt = MA.getL("/BANKS", 1);
        // Hex digits taken from each bank per step
        int bpb = MA.getL("/BPA", P1.bpa) * 2 / bankcnt;

        // Number of bytes in a row
        int bpr = (bankcnt * 256) / 8;

        // Example: /BANKS=2 and /BPA=2 give bpb=2 digits and bpr=64 bytes, so each step uses 64
        // bytes and writes two 64-digit INIT values.
        int i = 0, ofs = 0;

        while (ofs < rlen)
        {
            // l2x gives a two-character prefix plus eight digits, so substring(8) keeps the low
            // two hex digits of the row index, giving INIT_00, INIT_01 and so on.
            String a = Convert.l2x(i++).substring(8);
            String vb = Convert.bb2hex(bb, ofs, bpr);

            for (int j = 0 ; j < bankcnt ; j++)
            {
                // push in bank number of digits at a time (MSB is on left)
                String vbb = "";
                // k walks the row's digits from the least significant end and takes bank j's
                // groups every bpb*bankcnt digits; each group is prepended, so the most
                // significant group ends on the left, with an underscore every eight groups.
                for (int k = j * bpb, l = 0 ; k < bpr * 2 ; k += (bpb * bankcnt), l++)
                {
                    // The +2 skips the bb2hex prefix, and counting from the end of the string
                    // makes the last byte of the row the least significant.
                    String temp = vb.substring(2 + bpr * 2 - k - bpb , 2 + bpr * 2 - k);
                    if (l > 0 && l % 8 == 0) vbb = "_" + vbb;
                    vbb = temp + vbb;
                }

                // 256 bits divided into 32 bytes is 64 characters not 80!
                if (enumeration)
                    P2.writeln("defparam " + prefix + "dp[" + j + "].inst.ram.INIT_" + a + " = 256'h" + vbb + ";");
                else
                    P2.writeln("defparam " + prefix + "ram" + j + ".INIT_" + a + " = 256'h" + vbb + ";");
            }
            ofs += bpr;
        }
        P2.close();
    }

    private void m2vbr()
    {
        // Writes one Verilog assign per atom: each atom of bpr bytes becomes a bpb-bit hex literal
        // indexed by atom number, under the name given by /RAM, default ram.
        DataFile P1 = MA.getDataFile("P1", "1000", "S#,C#", 0);
        P1.open();

        int rlen = (int) P1.getDataSize();
        byte bb[] = new byte[rlen];

        P1.read(bb, 0, rlen);

        P1.close();

        // Get defaults
        String prefix = MA.getCS("/RAM", "ram");

        TextFile P2 = MA.getTextFile("P2");
        P2.open(BaseFile.OUTPUT);

        int bpr = P1.getBPA();
        int bpb = bpr * 8;

        int i = 0, ofs = 0;
        while (ofs < rlen)
        {
            String a = "  assign " + prefix + "[" + i++ + "] = " + bpb + "'h";
            // The bb2hex prefix is dropped so only digits follow the width marker; the first atom
            // of a 4-byte-per-atom file is written as ram[0] with a 32'h literal.
            String vb = a + Convert.bb2hex(bb, ofs, bpr).substring(2);
            P2.writeln(vb + ";");

            ofs += bpr;
        }
        P2.close();
    }


// Convert BIN to Verilog RAM init parameters

    private void writeRamInit(String sfile, byte bb[], int ofs, int rlen, int ramst, int rams, int dlen)
    {
        // Writes one INIT line per RAM for every 64-byte block; RAM rr takes every other dlen-byte
        // group, starting at group rr-ramst, so with two RAMs the groups alternate between them.
        TextFile out = new TextFile(sfile);
        out.open(BaseFile.OUTPUT);

        int rblen = 32; // 32 bits wide only this case!
        // The swap is undone after the loop so the caller's buffer ends as it came in; elf2m
        // depends on this because it passes the same arrays to writeMemInit afterwards.
        Convert.swap4(bb, ofs, rlen / 4);

        // With dlen=4 a block has 16 groups: RAM 3 gets groups 0, 2, up to 14, and RAM 4 gets 1,
        // 3, up to 15, each line being eight 8-digit groups or 256 bits; with dlen=2 each RAM gets
        // sixteen 4-digit groups.
        for (int i = 0, j = 0 ; i < rlen ; i += 2 * rblen, j++)
        {
            String aa = Convert.l2x(j).substring(8);
            for (int rr = ramst ; rr < ramst + rams ; rr++)
            {
                String dd = "";
                for (int k = rr - ramst ; k < 2 * rblen / dlen ; k += 2)
                {
                    // Each group is put to the left of those already built, with an underscore
                    // before it, so the highest-addressed group ends up leftmost; the leading
                    // underscore is cut off after the loop.
                    String vb = Convert.bb2hex(bb, ofs + i + k * dlen, dlen).substring(2) + dd;
                    dd = "_" + vb;
                }
                dd = dd.substring(1);

                // 256 bits divided into 32 bytes is 64 characters not 80!
                out.writeln("defparam ppe.ram" + rr + ".INIT_" + aa + " = 256'h" + dd + ";");
            }
        }
        Convert.swap4(bb, ofs, rlen / 4);
        out.close();
    }

    private void writeMemInit(String sfile, byte bb[], int ofs, int rlen, int addr)
    {
        // Writes an @ line with the start address, then lines of eight 32-bit words in hex,
        // separated by spaces.
        TextFile out = new TextFile(sfile);
        out.open(BaseFile.OUTPUT);

        int cnt = 8;
        Convert.swap4(bb, ofs, rlen / 4);
        out.writeln("@" + Convert.l2x(addr).substring(2));

        // Each line covers cnt*4 = 32 bytes, so the 4096-byte images from elf2m give 128 lines.
        for (int i = 0 ; i < rlen ; i += cnt * 4)
        {
            String vb = "";
            for (int j = i ; j < i + cnt * 4 ; j += 4)
                vb += Convert.bb2hex(bb, ofs + j, 4).substring(2) + " ";
            out.writeln(vb);
        }
        Convert.swap4(bb, ofs, rlen / 4);
        out.close();
    }



    /**
     * BGA row labels in order, without I, O, Q, S, X and Z; these 42 labels give the row index
     * used by getPinNumber and getSPinNumber, so parts can have at most 42 rows.
     */
    private static String[] rowlabel =
    {
        // BGA row labels
        "A",  "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "R", "T",
        "U", "V", "W", "Y", "AA", "AB", "AC", "AD", "AE", "AF", "AG", "AH", "AJ", "AK", "AL",
        "AM", "AN", "AP", "AR", "AT", "AU", "AV", "AW", "AY", "BA", "BB"
    };

    /**
     * Builds schematic symbol text and a pin-library line set from a list of label=name lines. The
     * symbol is a rectangle with half the pins down its left side and the rest up its right, and
     * the library gets each pin's logical number.
     */
    private void lst2csp()
    {
        int rows = MA.getL("/ROWS");
        int cols = MA.getL("/COLS", rows);
        // /COLS defaults to /ROWS, and /PINS defaults to their product.
        int pins = MA.getL("/PINS", cols * rows);
        boolean reorder = MA.getState("/REORDER");

        if (pins < 0 || rows < 0) M.error("Must specify /ROWS= and /PINS=");

        TextFile L1 = MA.getTextFile("P1");
        L1.setExt("lst");
        if (!L1.open(BaseFile.INPUT)) M.error("Couldnt open " + L1.getURL());

        // L2 reads a template whose root is symbolpre with extension csa; its text is copied
        // around the generated SYMDEF, which takes the place of its XXXX marker line.
        TextFile L2 = MA.getTextFile("P1");
        L2.fn.setRoot("symbolpre");
        L2.setExt("csa");
        if (!L2.open(BaseFile.INPUT)) M.error("Couldnt open " + L2.getURL());

        TextFile L3 = MA.getTextFile("P1");
        L3.setExt("csa");
        if (!L3.open(BaseFile.OUTPUT)) M.error("Couldnt open " + L3.getURL());

        TextFile L4 = MA.getTextFile("P1");
        L4.setExt("lib");
        if (!L4.open(BaseFile.OUTPUT)) M.error("Couldnt open " + L4.getURL());

        String line;
        String part = L1.fn.getRoot().toUpperCase();

        String slabel[] = new String[pins + 1];
        String sname[] = new String[pins + 1];

        // Open input file and create arrays for pin label and name
        // This is indexed by the physical pin number to layout pins in logical order
        // BUT the pins are NOT physical order (like ICE needs)
        // The 'reorder' state indicates that the lst file is in physical pin number order
        // Else the lst is in ICE pin number order and the lib is ICE pin order
        int k = 0;
        while ((line = L1.read()) != null)
        {
            int j = line.indexOf('=');
            int idx = reorder ? Convert.s2l(line.substring(0, j)) - 1 : k;
            slabel[idx] = line.substring(0, j);
            sname[idx] = line.substring(j + 1);
            k++;
        }
        // A count mismatch only warns, and the layout then uses the number of lines actually read.
        if (k != pins)
        {
            M.warning("Number lines=" + k + " != mnumber pins=" + pins);
            pins = k;
        }

    // Set up scale for making schematic cases
    int scale = 254000;
    // Coordinates are grid units times scale, and seg2 is half a unit, used to place pin text half
    // a unit below its terminal.
    int seg2 = scale / 2;
    int half = pins / 2;

    int left, right, top, bot, txt;
    left = 10;
    right = left + 40;
    txt = left + 2;
    bot = 10;
    // The box is 40 units wide and half+4 units tall, so the left column of pins fits with margin;
    // 20 pins give half=10 and a box from y=10 to y=24.
    top = bot + half + 4;

    // (SYMDEF L0 "a.Norm" "" (PT 254000000 3467000)
    // (FIGURE FIG0 LC25 NO_SHEET (OPENSHAPE
    // (PT 0 3492000)
    // (PT 12954000 3492000)
    // (PT 12954000 3365000)
    // (PT 0 3365000)
    // (PT 0 3492000)
    // )
    // )
    // (TERMINAL 1 TC0 (PT 0 3429000))
    // (TEXT TX1 "VCC" TC1 NO_SHEET (PT 35560 3428992))
    // (TEXTLOC SYMBOL_NAME TC2 (PT 3810 3365500))
    // (TEXTLOC PART_NAME TC2 (PT 3810 3238500))
// )

    // Output library file name
    L4.writeln(part);

        // L2 = Copy header part of input up to XXXX
        while ((line = L2.read()) != null)
        {
            // Header lines are copied up to the XXXX marker, and the marker itself is not copied.
            if (line.equals("XXXX")) break;
            L3.writeln(line);
        }

        // L3 = Add case rectangle
        L3.writeln("  (SYMDEF L0 \"" + part + "\" \"\" (PT " + txt * scale + " " + (top - 1) * scale + ")");
        L3.writeln("   (FIGURE FIG0 LC25 NO_SHEET (OPENSHAPE");
        L3.writeln("    (PT " + left * scale + " " + top * scale + ")");
        L3.writeln("    (PT " + right * scale + " " + top * scale + ")");
        L3.writeln("    (PT " + right * scale + " " + bot * scale + ")");
        L3.writeln("    (PT " + left * scale + " " + bot * scale + ")");
        L3.writeln("    (PT " + left * scale + " " + top * scale + ")");
        L3.writeln("   ))");
        L3.writeln("   (TEXTLOC SYMBOL_NAME TC2 (PT " + txt * scale + " " + (top - 2) * scale + "))");
        L3.writeln("   (TEXTLOC PART_NAME TC2 (PT " + txt * scale + " " + (top - 3) * scale + "))");

        // Page through the pin list again to add the pin files
        for (int i = 0 ; i < pins ; i++)
        {
            // Left pins count down from y=bot+half and right pins count up from y=bot+1; with
            // half=10, pin 1 is at y=20 on the left and pin 11 at y=11 on the right. Text sits one
            // unit inside on the left and twelve units left of the terminal on the right.
            int pin = i + 1;
            int px = i < half ? left : right;
            int tx = i < half ? px + 1 : px - 12;
            int py = i < half ? (bot + (half - i)) : (bot + 1 + i - half);
            L3.writeln("   (TERMINAL " + pin + " TC0 (PT " + px * scale + " " + py * scale + "))");
            L3.writeln("   (TEXT TX" + pin + " \"" + sname[i] + "\" TC2 NO_SHEET (PT " + tx * scale + " " + (py * scale - seg2) + "))");

            // Single-column parts number pins in sequence; otherwise the BGA label is converted,
            // so B3 with 10 columns gives 13.
            int lpin = (cols == 1) ? i + 1 : getPinNumber(slabel[i], rows, cols);
            addLine(L4, "" + lpin + ".0");
        }

        L3.writeln("  )");

        // L2 = Copy rest of input after XXXX
        while ((line = L2.read()) != null)
            L3.writeln(line);

        flushLine(L4);

        L1.close();
        L2.close();
        L3.close();
        L4.close();
    }

// This one is for the Xilinx parts

    private void sym2part()
    {
        // Maps a pin listing into spin[logical pin] = signal, then walks a .sym directive file to
        // emit library lines. GLOBAL lists every pin of one signal, PINS looks up named signals,
        // and IOBANK looks up the paired or single I/O pins of a bank.
        boolean v4 = MA.getState("/V4");
        boolean v5 = MA.getState("/V5");

        TextFile P1 = MA.getTextFile("P1");
        // The format flag picks the extension and the fields: /V5 reads a pkg file with the pin in
        // field 1 and the signal in field 3, /V4 a txt file with fields 4 and 6, and the default a
        // pins file with fields 3 and 2.
        P1.setExt((v5) ? "pkg" : v4 ? "txt" : "pins");
        if (!P1.open(BaseFile.INPUT)) M.error("Couldnt open " + P1.getURL());

        int rows = MA.getL("/ROWS");
        if (rows <= 0) M.error("You must specify /ROWS=n for this part up to " + rowlabel.length);
        M.info("Part Rows=" + rows);
        // The part is treated as square, so A1 maps to 1 and the last pin to rows*rows, and spin
        // needs one slot more than pins.
        int pins = rows * rows;

        String line;
        String[] spin = new String[pins + 1];
        while ((line = P1.read()) != null)
        {
            Parser pp = new Parser(line);
            String signame = pp.get(v5 ? 3 : v4 ? 6 : 2);
            String pin = pp.get(v5 ? 1 : v4 ? 4 : 3);
            int lpin = getPinNumber(pin, rows, rows);
            // A second signal on the same logical pin is an error.
            if (spin[lpin] != null) M.error("Got Lpin=" + lpin + " Pin=" + pin + " Label=" + signame);
            spin[lpin] = signame;
        }

        P1.close();

        TextFile P2 = MA.getTextFile("P1");
        P2.setExt("sym");
        if (!P2.open(BaseFile.INPUT)) M.error("Couldnt open " + P2.getURL());

        TextFile L4 = MA.getTextFile("P1");
        L4.setExt("lib");
        if (!L4.open(BaseFile.OUTPUT)) M.error("Couldnt open " + L4.getURL());

        String sym;
        while ((sym = P2.read()) != null)
        {
            Parser pp = new Parser(sym);
            if (pp.elements() <= 0) continue;
            M.info("Process " + sym);
            String s = pp.get(1);
            if (s.equals("GLOBAL"))
            {
                // A GLOBAL line flushes any pending line, starts a new one with field 3, lists
                // every pin whose signal equals field 2 exactly, then flushes again.
                String name = pp.get(2);
                flushLine(L4);
                addLine(L4, pp.get(3));
                for (int i = 0 ; i <= pins ; i++)
                    if (name.equals(spin[i]))
                        addLine(L4, "" + i + ".0");
                flushLine(L4);
                continue;
            }
            if (s.startsWith("PINS"))
            {
                // findPin matches by substring and returns the lowest-numbered pin that contains
                // the text, so a short name can match a longer signal.
                for (int i = 2 ; i <= pp.elements() ; i++)
                {
                    String pin = pp.get(i);
                    int j = findPin(pin, spin);
                    if (j <= 0) M.error("Signal " + pin + " not found");
                    addLine(L4, "" + j + ".0");
                }
            }
            else if (s.startsWith("IOBANK"))
            {
                String bank = pp.get(2);
                for (int i = 3 ; i <= pp.elements() ; i++)
                {
                    String pin = pp.get(i);
                    // Pair 5 in bank 2 looks up IO_L5N_2, IO_L5P_2 and the single IO_L5_2; the
                    // output order is single, then N, then P. Neither pin found, both a single and
                    // an N pin, or an N without a P is rejected.
                    int p1 = findPin("IO_L" + pin + "N_" + bank, spin);
                    int p2 = findPin("IO_L" + pin + "P_" + bank, spin);
                    int p3 = findPin("IO_L" + pin + "_" + bank, spin);
                    if (p3 > 0) addLine(L4, "" + p3 + ".0");
                    if (p1 > 0) addLine(L4, "" + p1 + ".0");
                    if (p2 > 0) addLine(L4, "" + p2 + ".0");
                    if (p3 < 0 && p1 < 0) M.error("No pin " + pin + " in bank " + bank);
                    if (p3 > 0 && p1 > 0) M.error("Bad pin " + pin + " in bank " + bank);
                    if (p1 > 0 && p2 < 0) M.error("Mismatch pin " + pin + " in bank " + bank);
                }
            }
        }
        flushLine(L4);
        L4.close();
        P2.close();
    }

    // Given a pin string and size, figure the logical pin number
    
    private int getPinNumber(String pin, int rows, int cols)
    {
        // Labels are tried from the last allowed row downward, so two-letter rows such as AA are
        // tested before A; the digits after the label are the column, and the result is row*cols +
        // column, so AA4 with 26 columns gives 20*26+4 = 524. It returns -1 when no label matches.
        int i = rows;
        for (i = rows - 1 ; i >= 0 ; i--)
            if (pin.startsWith(rowlabel[i]))
                break;
        if (i < 0) return -1;
        int j = 0;
        for (int k = rowlabel[i].length() ; k < pin.length() ; k++)
            j = (j * 10) + (pin.charAt(k) - '0');
        j = i * cols + j;
        return j;
    }

    private String getSPinNumber(int pin, int cols)
    {
        // Inverse of getPinNumber for numbers starting at 1: pin 27 with 26 columns gives row 1
        // and column 1, so B1.
        int i = (pin - 1) / cols;
        return rowlabel[i] + (pin - i * cols);
    }

    /**
     * Library text waiting to be written; it is shared across calls, so flushLine has to run
     * before a new logical line starts and at the end.
     */
    String outline = "";

    private void addLine(TextFile out, String add)
    {
        // Wrap long lines with a continuation mark
        if (outline.length() > 73)
        {
            out.writeln(outline + "&");
            outline = "";
        }
        outline += add + " ";
    }

    private void flushLine(TextFile out)
    {
        // Writes the pending line only if it is not empty, and always resets it.
        if (outline.length() > 0)
            out.writeln(outline);
        outline = "";
    }

    private void net2ucf()
    {
        // Converts a netlist terminal listing into NET ... LOC lines. .ADD_TER records set the
        // current net, and every terminal on /PART is written with its pin number turned into a
        // BGA label.
        TextFile netfile = MA.getTextFile("P1");
        netfile.setExt("frs");
        if (!netfile.open(BaseFile.INPUT)) M.error("Couldnt open " + netfile.getURL());

        TextFile ucffile = MA.getTextFile("P1");
        ucffile.setExt("ucfx");
        if (!ucffile.open(BaseFile.OUTPUT)) M.error("Couldnt open " + ucffile.getURL());

        String part = MA.getS("/PART");
        if (part.length() <= 0) M.error("You must specify /PART=name for this design");
        int rows = MA.getL("/ROWS");
        if (rows <= 0) M.error("You must specify /ROWS=n for this part up to " + rowlabel.length);
        M.info("Part=" + part + "  Rows=" + rows);
        int pins = rows * rows;

        String line, net = null;
        while ((line = netfile.read()) != null)
        {
            if (line.length() == 0) continue;
            // A line without a leading dot is another terminal of the current net; it is given a
            // .TER key so it parses like the others.
            if (line.charAt(0) != '.') line = ".TER " + line;
            Parser pp = new Parser(line);
            pp.clean();
            String key = pp.get(1);
            if (key.equals(".ADD_TER"))
            {
                net = pp.get(4);
                // Field 4 comes in quotes, so its first and last characters are removed.
                net = net.substring(1, net.length() - 1);
                int suf = 0;
                int i = net.length(); // decode the <> around busses
                char cc = (i > 1) ? net.charAt(i - 2) : ' ';
                // suf counts up to two trailing digits: DATA12 gives suf=2 and becomes DATA<12>,
                // and ADDR7 becomes ADDR<7>.
                if (i > 1 && net.charAt(i - 1) >= '0' && net.charAt(i - 1) <= '9') suf = 1;
                if (suf > 0 && i > 2 && net.charAt(i - 2) >= '0' && net.charAt(i - 2) <= '9') suf = 2;
                // Add <> around bus
                if (suf != 0) net = net.substring(0, i - suf) + "<" + net.substring(i - suf, i) + ">";
                // Special case for two digit bus lines, drop the leading 0 for single digit
                i = net.indexOf("<0");
                // With two digits a leading zero is dropped, so D05 becomes D<05> and then D<5>.
                if (suf == 2 && i > 0) net = net.substring(0, i + 1) + net.substring(i + 2);
                // An .ADD_TER record also carries the net's first terminal, so it goes on to the
                // terminal handling below.
                key = ".TER";
            }
            if (!key.equals(".TER")) continue;

            // Process the terminal pin line
            String pp2 = pp.get(2);
            if (!pp2.equals(part)) continue;
            String num = pp.get(3);
            // The pin number becomes a BGA label using /ROWS as the column count, so 27 with 26
            // rows becomes B1; both the net and the pin are lower-cased on output.
            num = getSPinNumber(Convert.s2l(num), rows);
            M.info ("Terminal " + pp2 + " " + num + " " + net);
            ucffile.writeln("NET \"" + net.toLowerCase() + "\" LOC = \"" + num.toLowerCase() + "\" ;");
        }
        netfile.close();
        ucffile.close();
    }

    private int findPin(String pin, String[] spin)
    {
        // The search starts at 1 because logical pin numbers start there, and -1 means no signal
        // contains the text.
        for (int i = 1 ; i < spin.length ; i++)
                if (matchPin(pin, spin[i]))
                    return(i);
        return -1;
    }

    private boolean matchPin(String pin, String spin)
    {
        if (spin == null) return false;
        return spin.indexOf(pin) >= 0;
    }

// Like above but use QNET file instead of FRS

    private void qnet2ucf()
    {
        // Produces the same output as net2ucf from a file where a NET_NAME line is followed by a
        // line holding the quoted net name, and NODE_NAME lines give part and pin. The pin label
        // is written as given, with no BGA conversion.
        TextFile netfile = MA.getTextFile("P1");
        netfile.setExt("qnet");
        if (!netfile.open(BaseFile.INPUT)) M.error("Couldnt open " + netfile.getURL());

        TextFile ucffile = MA.getTextFile("P1");
        ucffile.setExt("ucfx");
        if (!ucffile.open(BaseFile.OUTPUT)) M.error("Couldnt open " + ucffile.getURL());

        String part = MA.getS("/PART");
        if (part.length() <= 0) M.error("You must specify /PART=name for this design");
        M.info("Part=" + part);

        String line;
        String net = null;
        while ((line = netfile.read()) != null)
        {
            if (line.length() == 0) continue;
            Parser pp = new Parser(line);
            pp.clean();
            String key = pp.get(1);
            if (key.equals("NET_NAME"))
            {
                net = null;
                // The name is read from the following line. Names containing a dot, VCC and GND
                // nets, and NC set net to null, so their nodes are skipped until the next
                // NET_NAME.
                net = netfile.read();
                net = net.substring(1, net.length() - 1);
                if (net.indexOf(".") > 0 || net.startsWith("VCC") || net.startsWith("GND") || net.equals("NC")) { net = null; continue; }
                // Convert the net name, de-bus from Q, re-bus to FPGA
                net = convertNet(net);
            }

            // A NET_NAME line itself also reaches this point and is then dropped by the key check.
            if (net == null) continue;
            if (!key.equals("NODE_NAME")) continue;

            // Process the terminal pin line
            String pp2 = pp.get(2);
            if (!pp2.equals(part)) continue;
            String num = pp.get(3);

            M.info ("Terminal " + pp2 + " " + num + " " + net);
            ucffile.writeln("NET \"" + net.toLowerCase() + "\" LOC = \"" + num.toLowerCase() + "\" ;");
        }
        netfile.close();
        ucffile.close();
    }

// Convert the net name, de-bus from Q, re-bus to FPGA

    private String convertNet(String name)
    {
        // Names need at least two characters. A trailing + or -, or a trailing P or N after a
        // digit, is replaced by P or N placed before the preceding character, so CLK3+ becomes
        // CLKP3.
        int nlen = name.length();
        boolean moredigits = (name.charAt(nlen - 2) >= '0' && name.charAt(nlen - 2) <= '9');

        if (name.endsWith("+") || (name.endsWith("P") && moredigits))
            name = name.substring(0, nlen - 2) + "P" + name.charAt(nlen - 2);

        if (name.endsWith("-") || (name.endsWith("N") && moredigits))
            name = name.substring(0, nlen - 2) + "N" + name.charAt(nlen - 2);

        int i = nlen;
        while (i > 0)
        {
            char c = name.charAt(i - 1);
            if (c < '0' || c > '9') break;
            i--;
        }
        // One to three trailing digits become a bus index, so CLKP3 becomes CLKP<3>; four or more
        // digits stay part of the name.
        if (i != nlen && nlen - i < 4)
        {
            name = name.substring(0, i) + "<" + name.substring(i) + ">";
        }
        if (name.startsWith("DDR2_"))
            name = "M" + name.substring(5);
        return name;
    }

// JTAG to M Burst Format

    private void jtag2m()
    {
        // Splits a capture of one byte per clock (d0 in bit 0, d1 in bit 1, tms in bit 2) into
        // bursts. Each burst writes a five-long header to P2 and the packed d0 and d1 words to P3
        // and P4, and a TMS-driven state machine decides where bursts begin and end.
        int len = 32768;
        int count = 0;
        int read0 = 0;
        int read1 = 0;
        int rlen0 = 0;
        int rlen1 = 0;
        int cache0 = 0;
        int cache1 = 0;
        int state = 21;
        boolean oot = MA.getState("/OOT");
        boolean tot = MA.getState("/TOT");

        BaseFile P1 = MA.getBaseFile("P1");
        P1.open(BaseFile.INPUT);
        byte bb[] = new byte[len];

        // Slot head, 1 per block
        DataFile P2 = MA.getDataFile("P2", "1000", "5L", 0);
        P2.open(BaseFile.OUTPUT);
        Data bm = P2.getDataBuffer(1);

        // Slot body 0, multi per block
        DataFile P3 = MA.getDataFile("P3", "1000", "SL", 0);
        P3.open(BaseFile.OUTPUT);
        Data bm0 = P3.getDataBuffer(len);

        // Slot body 1, multi per block
        DataFile P4 = MA.getDataFile("P4", "1000", "SL", 0);
        P4.open(BaseFile.OUTPUT);
        Data bm1 = P4.getDataBuffer(len);

        // Repeat for as many 32K blocks required
        for (int remaining = (int) P1.getSize() ; remaining > 0 ;)
        {
            // read a 32K or less block
            int mlen = Math.min(len, remaining);
            P1.read(bb, 0, mlen);
            remaining -= mlen;

            // Process each of the JTAG 3 bit words
            for (int j = 0 ; j < mlen ; j++, count++)
            {
                // bb[j] is signed, but only the low three bits are tested.
                int cc = bb[j];
                // get each of the 3 bits
                boolean d0 = (cc & 1) != 0;
                boolean d1 = (cc & 2) != 0;
                boolean tms = (cc & 4) != 0;

                // shift back using unsigned shift
                cache0 >>>= 1;
                if (d0) cache0 |= 0x80000000;
                cache1 >>>= 1;
                if (d1) cache1 |= 0x80000000;
                rlen0++;
                rlen1++;

                // save 32 bits at a time
                if (rlen0 == 32)
                {
                    // Full words go into the body buffers at read0 and read1; each buffer holds
                    // len words.
                    bm0.setL(read0, cache0);
                    read0++;
                    rlen0 = 0;
                }
                if (rlen1 == 32)
                {
                    bm1.setL(read1, cache1);
                    read1++;
                    rlen1 = 0;
                }

                switch(state)
                {
                // State -3 idles for one clock after a burst is written, and state 0 then watches
                // TMS.
                case -3:
                    state = 0;
                    break;
                case 0:
                    if (tms) state++;
                    break;
                case 1:
                case 2:     // Allow one bit of shift
                    // One TMS-high clock followed by a low selects type 1 (state 11), and two
                    // select type 2 (state 12); a third high goes to state 3, which waits for TMS
                    // low and returns to 0.
                    if (tms) state++;
                    else state += 10;
                    break;
                case 3:
                    if (!tms) state = 0;
                    break;

                case 11:
                case 12:
                    // The clock that enters this state has already been shifted in and is cleared
                    // here, so capture starts with the next clock. /OOT or /TOT starts the d1 or
                    // d0 count at -1, so the first captured bit of that stream is shifted out
                    // before its first word is saved.
                    read1 = 0;
                    read0 = 0;
                    rlen1 = 0;
                    rlen0 = 0;
                    cache1 = 0;
                    cache0 = 0;
                    // Adjust length load counts
                    if (oot) rlen1 = -1;
                    if (tot) rlen0 = -1;
                    state += 10;
                    break;

                case 21:
                case 22:
                    if (!tms) break;
                    // Align the bits for the padding
                    if (rlen0 != 0) cache0 >>>= (32 - rlen0);
                    if (rlen1 != 0) cache1 >>>= (32 - rlen1);
                    bm.setL(0, state - 20);
                    bm.setL(1, rlen0);
                    bm.setL(2, read0);
                    bm.setL(3, cache0);
                    bm.setL(4, cache1);
                    P2.write(bm);
                    // Body files are written only when whole words exist; the partial words travel
                    // in the header.
                    if (read0 > 0) P3.write(bm0, read0);
                    if (read1 > 0) P4.write(bm1, read1);
                    state = -3;
                    break;
                default:
                    M.error("Illegal State " + state + " at " + count);
                }
            }
        }
        P1.close();
        P2.close();
        P3.close();
        P4.close();
    }

    /**
     * Scale factor for number conversion
     */
    static double e2m = 0.0254;
    
    /**
     * Format string for building gap file line
     */
    static String form = "%-6s%-10s%8.2f%8.3f%8.2f%8.3f%4d%8.2f%8.3f  %-6s%2d%8.2f%8.3f  D%1d";

    /**
     * Read GERBER file and add GAP file record to the other end
     */
    public void gerber()
    {
        // Only lines whose first field starts with a digit are used; each gives one formatted GAP
        // record, with the metric columns equal to the English sizes times e2m, so 10.0 gives
        // 0.254.
        TextFile P1 = MA.getTextFile("P1");
        if(!P1.open(BaseFile.INPUT)) M.error("Opening input URL="+P1.getURL());
        M.info("Opened gerber input URL="+P1.getURL());
        
        TextFile P2 = MA.getTextFile("P2");
        if(!P2.open(BaseFile.OUTPUT)) M.error("Opening output URL="+P2.getURL());
        
        P2.writeln("! GAPFile Version 1.0");
        P2.writeln("! Created by: NeXtMidas 3.3.4");
        P2.writeln("GAPFile    Version 1.0    (c) 1991 CAD Solutions, Inc.");
        P2.writeln("!     Type            Width          Length     Rotate   Offset      Swap  Tool      Size      Legend");
        P2.writeln("!                English  Metric English  Metric     English  Metric Code  No. English  Metric");
        P2.writeln("|-----------------------+---------------+-------------------+-------------------------+--------------");

        while(true)
        {
            String line = P1.read();
            if(line==null) break;
            Parser p = new Parser(line,true);
            String element = p.get(1);
            if(element==null||element.length()==0) continue;
            char ch = element.charAt(0);
            if(ch<'0'||ch>'9') continue; // must be an AD def
            
            // decode relevant data
            String gbshape = p.get(2);
            String name = p.get(3);
            // Field 4 is the x size, field 5 the rotation and field 6 the y size; field 3 is read
            // but later replaced by D plus field 1.
            double xsize = Convert.s2d(p.get(4));
            int rotate = Convert.s2l(p.get(5));
            double ysize = Convert.s2d(p.get(6));
            
            if(gbshape.equals("CIRCLE")) gbshape = "ROUND";
            if(gbshape.equals("ANNULUS")) {
                gbshape = "DONUT";
                // For ANNULUS the rotation field carries the second size, so it becomes ysize and
                // the rotation is set to 0.
                ysize = rotate;
                rotate = 0;
            }
            if(gbshape.equals("FINGER")) gbshape = "OBLONG";
            if(gbshape.equals("BULLET")) gbshape = "OBLONG";
            if(gbshape.equals("DIAMOND")) gbshape = "SQUARE";
            // For rectangles and oblongs the second size is added to the first, and at 0 or 180
            // degrees the two are exchanged; x=10, y=5 at rotation 0 give width 15 and length 10.
            if(gbshape.equals("RECTANGLE") || gbshape.equals("OBLONG")) {
                ysize += xsize;
                if(rotate==0 || rotate==180) {
                    double swap = xsize;
                    xsize = ysize;
                    ysize = swap;
                }
            }
            
            name =  "D"+element;
            Double xsizeE = new Double(xsize);
            Double xsizeM = new Double(xsize*e2m);
            Double ysizeE = new Double(ysize);
            Double ysizeM = new Double(ysize*e2m);
            Integer zero2 = new Integer(0);
            Integer swap = new Integer(0);
            Double zero = new Double(0);
            // The fourteen values line up with the format's fields by type: name and shape, both
            // sizes in both units, rotation 0, zero offsets, the name again, a zero swap, zero
            // legend sizes and a final zero digit.
            Object values[] = new Object[] {name,gbshape,xsizeE,xsizeM,ysizeE,ysizeM,zero2,zero,zero,name,swap,zero,zero,swap};
            String gap = String.format(form,values);
            System.out.println(gap);
            P2.writeln(gap);
        }
        P1.close();
        P2.close();
        M.info("Closed GAP output URL="+P2.getURL());
    }

    /**
     * Generate CRC file data and/or equations for a block
     */
    
    private void crcgen()
    {
        // Computes a CRC of up to 32 bits over count data bits taken LSB first and stores it in
        // the result named by P6. It can also build a symbolic XOR equation for each CRC bit in
        // terms of the initial bits C0 and up and the data bits D0 and up.
        int size = MA.getL("P1",32);
        int poly = MA.getL("P2",0x04C11DB7);
        int init = MA.getL("P3",0xFFFFFFFF);

        int count = MA.getL("P4",32);
        int data = MA.getL("P5",0);

        String crcname = MA.getU("P6");
        boolean swap = MA.getState("/FLIP");
        boolean comp = MA.getState("/COMP");
        boolean eqn = MA.getState("/EQN");
        boolean red = MA.getState("/RED");
        
        // generate
        String[] eqs = new String[size];
        int crc = init;
        int sign = size - 1;
        // full masks the CRC width, so size 16 gives 0xFFFF; size 32 is a special case because
        // Java masks the shift count of an int shift to five bits, so 1<<32 evaluates to 1. mask
        // also clears bit 0 so the feedback bit can be ORed in.
        int full = (size==32)?0xFFFFFFFF:(1<<size)-1;
        int mask = full & ~1;
        // The polynomial's bit 0 is cleared because the feedback bit is placed in bit 0 directly.
        poly &= ~1;

        if(eqn) for(int ii=0;ii<size;ii++) eqs[ii] = "C"+ii;

        for(int ii=0;ii<count;ii++)
        {
            // Example with size 8, poly 0x07, init 0, data 1 and count 1: fb=1, crc becomes 1, and
            // the XOR with the trimmed poly 0x06 gives 0x07.
            int fb = ((data >> ii) ^ (crc >> sign)) & 1;
            crc = ((crc << 1) & mask) | fb;
            if (fb != 0) crc ^= poly;
            if(eqn)
            {
                // The equations follow the same update: the new bit 0 is the old top bit XOR the
                // data bit, and each higher bit takes the one below it, with that term appended
                // where the polynomial has a 1.
                String nn = eqs[sign] + "^D"+ii;
                for(int jj=sign;jj>0;jj--)
                {
                    eqs[jj] = eqs[jj-1];
                    int mb = (poly >> jj) & 1;
                    if(mb!=0) eqs[jj] = eqs[jj]+"^"+nn;
                }
                eqs[0] = nn;
            }
        }

        if(swap)
        {
            int swp = 0;
            // /FLIP maps bit j to bit j^7, reversing bit order within each byte, so bit 0 goes to
            // bit 7 and bit 9 goes to bit 14.
            for(int jj=0;jj<size;jj++)
                if(((crc>>jj)&1)!=0) swp |= (1<<(jj^7));
            crc = swp;
        }
        
        if(comp) crc ^= full;

        MT.writeln("CRC size="+size+" mask="+Convert.l2x(mask)+" polym="+Convert.l2x(poly));
        MT.writeln("CRC in="+Convert.l2x(init)+" data="+Convert.l2x(data)+" out="+Convert.l2x(crc));
        MR.put(crcname, crc);
        // evalcrc is cleared here because reduceEqs only ORs bits into it.
        evalcrc = 0;
        if(red) for(int ii=0;ii<size;ii++) eqs[ii] = reduceEqs(count,data,eqs[ii],ii);
        if(eqn) for(int ii=0;ii<size;ii++) MT.writeln("crc["+ii+"]<="+eqs[ii]);
        if(red) MT.writeln("CRC eval="+Convert.l2x(evalcrc));
    }

    int evalcrc;
    
    /**
     * Reduce and evaluate equations
     */
    private String reduceEqs(int count, int data, String eq, int bit)
    {
        // first simplify C definitions
        String high = eq+"^";
        // XOR terms cancel in pairs, so only parity matters; all C terms are counted together, so
        // the reduction and the evaluation treat every initial bit as 1.
        int hc = 0;
        for(int ii=0;ii<high.length();ii++) if(high.charAt(ii)=='C') hc++;
        String out = "C"+(hc%2);
        
        int rc = hc;
        // now salvage datas
        for(int ii=0;ii<count;ii++)
        {
            // D, the index and ^ are matched against the equation with a ^ appended, which keeps
            // D1 from matching inside D12.
            String mid = "D"+ii+"^";
            int cc = 0;
            for(int jj=0;jj<high.length();jj++)
                if(high.regionMatches(jj,mid,0,mid.length()))
                    cc++;
            if(cc%2==1) out += "^d["+ii+"]";
            // if its odd remember the data bit
            if(cc%2==1 && ((data>>ii)&1)==1) rc++;
        }
        // The parity of ones among the surviving terms gives this CRC bit.
        if(rc%2==1) evalcrc |= (1<<bit);
        out += ";";

        return out;
    }
    
    private void modargs()
    {
        // Parses the command string in argument 2 into a new Args, then replaces the key-value
        // table and argument counts of the Args object given as argument 3 with the parsed ones.
        Args a1 = Args.parseCommand(M, MA.getS(2));
        Args a2 = (Args) MA.getO(3);
        
        a2.getKV().clear();
        a2.getKV().merge(a1.getKV());
        a2.nargs = a1.nargs;
        a2.nargsx = a1.nargsx;
    }
}
