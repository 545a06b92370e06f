/*
 * Converts a compiled Java class file into a load file for a custom JVM. open first turns each
 * line of an opcode list into an OpCode record with two packed control words and writes those
 * words to a lookup file. jcf2m then parses the class file: it gives word slots in a constant
 * segment at codeBase to numeric constants, methods and static fields, copies each method's
 * bytecode after that segment into dbuf, and packs one descriptor word per referenced method.
 * getCode walks the copied bytecode, rewrites branch targets, pool indexes and field accesses in
 * place, and marks executable bytes in mbuf. The steps share jcp, refTab, cSlots, codeLen and
 * dbuf, so they must run in the order open, jcf2m, getCode.
 */
package nxm.ice.prim;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;

public class icejvm extends Primitive  {

    /**
     * Maps the simple name of each Field or Method pool entry to its 1-based pool index; when two
     * entries share a name, the later index wins.
     */
    Table refTab;
    /**
     * Maps a dbuf byte offset, as a decimal string, to the description line of the method starting
     * there; getCode prints it when its walk reaches that offset.
     */
    Table lnTab;
    /**
     * Maps each opcode name to its OpCode, so a "_quick" variant can be found by appending the
     * suffix.
     */
    Table bcTab;
    /**
     * Field offsets keyed by upper-case "Class.field", read by the get/put rewrite in getCode.
     */
    Table foTab;
    
    /**
     * Indexed by opcode byte 0-255; a null entry makes getCode stop with an error.
     */
    OpCode joc[];
    /**
     * Pool entry n lives at jcp[n-1] because class file pool indexes start at 1; the second index
     * of a Long or Double entry stays null.
     */
    ConstantPool jcp[];
    byte rep = 0x49; // data representation of the class file
    int classPtr = 0;
    int cSlots = 1;  // skip index zero 
    int vSlots = 0;  // virtual slots
    int runcp = 0;
    /**
     * codeBase is the dbuf offset of the constant segment, cpLen the first byte after it (where
     * method code starts), codeLen the running end of copied code, and maxBytes the size of both
     * dbuf and mbuf.
     */
    int codeBase, cpLen, codeLen, maxBytes;
    /**
     * dbuf holds the load image, mbuf one flag per image byte (1 for an executable non-nop
     * opcode), and tbuf two scratch bytes for output tags.
     */
    byte dbuf[], mbuf[], tbuf[]; 
    boolean v1, v2;
    /**
     * When set, getCode is skipped and the bytecode is written as copied from the class file.
     */
    boolean pre;
    
    /**
     * Access flag bits as stored in the class file; only the STATIC and FINAL bits are tested, in
     * getField.
     */
    private static final int A_PUBLIC    = 0x0001;
    private static final int A_PRIVATE   = 0x0002;
    private static final int A_PROTECTED = 0x0004;
    private static final int A_STATIC    = 0x0008;
    private static final int A_FINAL     = 0x0010;
    private static final int A_VOLATILE  = 0x0020;
    private static final int A_TRANSIENT = 0x0040;
    private static final int A_NATIVE    = 0x0080;
    
    /**
     * Set by getAttribute from the latest method attribute and read right after by getMethod.
     */
    private int methodStack;
    private int methodLocals;
    private int methodLength;

    //*********************************************************************
    // jcf2m - JVM Java Class file to Micro3 Load File
    //
    //*********************************************************************
    public int open() {
        pre = MA.getState("/PRE");
        int l = MA.getL("/VERBOSE");
        v1 = l >= 1;
        v2 = l >= 2;
        
        // Loaded before any bytecode is converted because the get/put rewrite in getCode needs
        // these offsets.
        foTab = Convert.o2t("nxm.ice.dat.jvmfields.tbl",M);
        
        // create code name table and dense opcode table

        TextFile clst = new TextFile(M,"nxm.ice.dat.jvmcodes.lst");
        clst.open(BaseFile.INPUT);
        bcTab = new Table();
        joc = new OpCode[256];
        String s;
        // Each OpCode registers itself in joc and bcTab; a "_quick" line can only copy its base
        // opcode's words if the base line came earlier.
        while ((s = clst.readProper()) != null) {
            new OpCode(s); 
        }
        clst.close();
       
        // Create Proper opcode lookup values
        DataFile pc = new DataFile(M,"nxm.ice.dat.jvmcodes.prm","1000","SL",0);
        pc.open(BaseFile.OUTPUT);
        Data pcb = pc.getDataBuffer(512);
        for (int n = 0; n < 256; n++) {
            if (joc[n] != null) {
                if ((joc[n].code < 0) || (joc[n].code > 255)) 
                    M.error("Bad Byte Code definition: " + joc[n]);
                pcb.setL(n, joc[n].inst1);
                pcb.setL(n + 256, joc[n].inst2);
            }
        }
        pc.write(pcb);
        pc.close();
        
        // Both image buffers have this many bytes; class code that does not fit makes the array
        // copy in getAttribute throw.
        maxBytes = MA.getL("/MAXCODE",65536);
        dbuf = new byte[maxBytes];
        mbuf = new byte[maxBytes];      
        tbuf = new byte[2];
        // tbuf[1] is the tag byte written after each prologue word; it is changed to 6 for the
        // terminator.
        tbuf[1] = 2;
        tbuf[0] = 0;
        jcf2m(MA.getCS("JCF"));
  
        DataFile jm =
            MA.getDataFile("JLF", "1000", "SI", 0, codeLen, null);
        jm.setComment("ICE XILINX JVM Load File");
        jm.keywords.put("CODELEN", new Data(codeLen));
        jm.setExt("prm");
        jm.open(BaseFile.OUTPUT);
        // Each of the 2048 writes pairs one element of the lookup buffer with tag 2.
        for (int n = 0; n < 2048; n++) { // write opcode lookup table prologue
            jm.write(pcb.buf, n, 1);
            jm.write(tbuf, 1, 1);
        }
        // Each load word is a code byte followed by its mbuf flag, so the consumer sees which
        // bytes are executable opcodes.
        for (int a = 0; a < codeLen; a++) { // write load word = data, method
            jm.write(dbuf, a, 1);
            jm.write(mbuf, a, 1);
        }
        tbuf[1] = 6;
        jm.write(tbuf, 0, 2); // write terminator
        jm.close();
        return FINISH;
    }
    
    private void print(String s) {
        if (v1) System.out.print(s);
    }
    private void println(String s) {
        if (v1) System.out.println(s);
    }
    private void vprint(String s) {
        if (v2) System.out.print(s);
    }
    private void vprintln(String s) {
        if (v2) System.out.println(s);
    }

    /**
     * Reads the whole class file into buf and parses it in file order; every helper returns the
     * offset just past what it consumed.
     */
    private void jcf2m(String fn) {
        BaseFile jcf = new BaseFile(M, fn);
        jcf.setExt("class");
        jcf.open(BaseFile.INPUT);
        int bytes = (int) jcf.getSize();
        byte buf[] = new byte[bytes+16]; // + for drop word 
        jcf.read(buf,0,bytes);
        jcf.close();
        int off = 0;
        int magic = Convert.unpackL(buf,off,rep); off += 4;
        short minor = Convert.unpackI(buf,off,rep); off += 2;
        short major = Convert.unpackI(buf,off,rep); off += 2;
        println("Magic=" + Convert.l2x(magic) + 
            " Minor=" + minor + " Major=" + major);
        short ccount = Convert.unpackI(buf,off,rep); off += 2;
        println("Constant Count=" + ccount);
        // The class file count is one more than the number of entries, so the last array element
        // stays unused.
        jcp = new ConstantPool[ccount];
        for (int n = 1; n < ccount; ) {
            off = getConstant(n,buf,off);
            // Advancing by slots skips the unused index after a Long or Double, e.g. a Long at
            // index 5 makes the next entry index 7.
            n += jcp[n-1].slots;
        }
        classPtr = 0;
        lnTab = new Table();
        refTab = new Table();
        codeBase = classPtr;
        // A second pass is needed because Field and Method entries name Class and NameAndType
        // entries that may appear later in the pool.
        for (int n = 1; n < ccount; ) {
            setConstant(n);
            n += jcp[n-1].slots; 
        }
        
        short access = Convert.unpackI(buf,off,rep); off += 2;
        short cpthis = Convert.unpackI(buf,off,rep); off += 2;
        short cpsup = Convert.unpackI(buf,off,rep); off += 2;
        // cpthis points at a Class entry; getI yields its name index and getC the Utf8 text of
        // that name.
        String thC = getC(getI(cpthis));
        String suC = getC(getI(cpsup));
        println("Access=" + getAcc(access) + " this=" + thC + " super=" + suC);
        short icount = Convert.unpackI(buf,off,rep); off += 2;
        println("Interfaces count=" + icount);
        for (int n = 0; n < icount; n++)
            off = getInterface(n,buf,off);
        short fcount = Convert.unpackI(buf,off,rep); off += 2;
        println("Field count=" + fcount);
        for (int n = 0; n < fcount; n++)
            off = getField(n,buf,off);
        // Computed only after setConstant and getField, the last steps that take constant slots;
        // e.g. cSlots 10 with codeBase 0 starts method code at byte 40.
        codeLen = codeBase + (cSlots << 2);
        // Remembers the boundary so the second getCode pass starts at the first method byte.
        cpLen = codeLen;
        short methcount = Convert.unpackI(buf,off,rep); off += 2;
        println("Method count=" + methcount);
        for (int n = 0; n < methcount; n++) {
            off = getMethod(n,buf,off);
        }
        short attcount = Convert.unpackI(buf,off,rep); off += 2;
        println("Attributes count=" + attcount);
        for (int n = 0; n < attcount; n++)
            off = getAttribute(n,buf,off,false);
        if (off != bytes) println("Extra bytes=" + (bytes - off));
        println("Total Load cSlots=" + cSlots + " vSlots=" + vSlots + " bytes=" + codeLen);
        // add initial jsr sequence
        int i = 0;
        while (i < classPtr)
            dbuf[i++] = 0;
        // These four bytes fill word 0 of the constant segment, the word kept free by starting
        // cSlots at 1; the invoke case of getCode later replaces runcp with the run method's slot.
        dbuf[i++] = 0x0;
        dbuf[i++] = (byte) 0xB8; // Static call ==> JSR
        dbuf[i++] = 0x0;
        dbuf[i++] = (byte) runcp;
        if (v2) refTab.dump();      
        // The first pass covers only the startup call (codeBase+4 bytes); the second covers all
        // method code, so constant words are never decoded as opcodes.
        if (!pre) getCode(dbuf, 0, codeBase + 4, mbuf);   // do prologue
        if (!pre) getCode(dbuf, cpLen, codeLen - cpLen, mbuf);
    }

    // internal Constant Pool record
    private class ConstantPool {
        /**
         * tag selects how the entry is parsed; value holds a Data of the operands, or a String for
         * Utf8.
         */
        byte tag;
        String type;
        Object value;
        /**
         * len counts operand bytes, slot is the constant-segment word (0 means none), slots is how
         * many pool indexes the entry uses, size its total bytes including the tag, and offset its
         * byte position in dbuf.
         */
        int len, slot = 0, slots = 1, size, offset;
        String name;

        /**
         * Parses one entry starting at its tag byte; e.g. Utf8 "run" gives size 1+2+3 = 6 and an
         * Int gives 1+4 = 5.
         */
        public ConstantPool(byte[] buf, int off) {
            int base = off;
            tag = buf[off++];
            switch (tag) {

            case 1: // UTF8 = type string follows
                type = "Utf8  ";
                len = Convert.unpackI(buf, off, rep);
                off += 2;
                value = new String(buf, off, len);
                break;
            case 3:
                type = "Int   ";
                len = 4;
                value = Data.fromBuffer(buf, rep, off, 1, "SL");
                break;
            case 4:
                type = "Float ";
                len = 4;
                value = Data.fromBuffer(buf, rep, off, 1, "SF");
                break;
            case 5:
                type = "Long  ";
                len = 8;
                value = Data.fromBuffer(buf, rep, off, 1, "SX");
                slots = 2;
                break;
            case 6:
                type = "Double";
                len = 8;
                value = Data.fromBuffer(buf, rep, off, 1, "SD");
                slots = 2;
                break;
            case 7:
                type = "Class ";
                len = 2;
                value = Data.fromBuffer(buf, rep, off, 1, "SI");
                break;
            case 8:
                type = "String";
                len = 2;
                value = Data.fromBuffer(buf, rep, off, 1, "SI");
                break;
            case 9:
                type = "Field ";
                len = 4;
                value = Data.fromBuffer(buf, rep, off, 2, "SI");
                break;
            case 10:
                type = "Method";
                len = 4;
                value = Data.fromBuffer(buf, rep, off, 2, "SI");
                break;
            case 11:
                type = "InterF";
                len = 4;
                value = Data.fromBuffer(buf, rep, off, 2, "SI");
                break;
            case 12:
                type = "NaType";
                len = 4;
                value = Data.fromBuffer(buf, rep, off, 2, "SI");
                break;
            // len -1 makes size 0, so the next entry is parsed from the same offset.
            default:
                System.out.println("Unknown tag=" + tag);
                len = -1;
                break;
            }
            size = off + len - base;
        }

        /**
         * Returns operand off of a two-index entry: 0 is the class or name index, 1 the
         * NameAndType or type index.
         */
        public int getI(int off) {
            return ((Data) value).getI(off);
        }

        public String getS() {
            return value.toString();
        }

        public String toString() {
            String s = " type=" + type + " value=" + value;
            if (name != null) s += " name=" + name;
            if (slot != 0) s += " slot=" + slot;
            return s;
        }
    }

    private int getConstant(int n, byte[] buf, int off) {
        ConstantPool cp = new ConstantPool(buf, off);
        jcp[n - 1] = cp;
        return off + cp.size;
    }
    /**
     * Numeric constants are copied into their dbuf words, e.g. the first Int with cSlots 1 goes to
     * slot 1 at codeBase+4, and a Long or Double takes two words (8 bytes).
     */
    private void setConstant(int n) {
        ConstantPool cp = jcp[n - 1];

        switch (cp.tag) {

        case 3:
        case 4:
        case 5:
        case 6: // Load constants into C Pool
            cp.slot = cSlots; cSlots += cp.slots;
            int count = cp.slots * 4;
            cp.offset = codeBase + cp.slot * 4;
            System.arraycopy(((Data) cp.value).buf, 0, dbuf, cp.offset, count);
            break;
        // Falls through into case 9: methods take a slot here while fields take theirs later in
        // getField, and both get a printable name.
        case 10:
            cp.slot = cSlots++;
        case 9:
            int cix = cp.getI(0);
            int nix = cp.getI(1);
            // cix is a Class entry whose operand is the name index; nix is a NameAndType whose
            // operands are the name and descriptor indexes.
            int cn = jcp[cix - 1].getI(0);
            int ni = jcp[nix - 1].getI(0);
            int nt = jcp[nix - 1].getI(1);
            String cns = jcp[cn - 1].getS();
            String nis = jcp[ni - 1].getS();
            String nts = jcp[nt - 1].getS();
            // Builds names of the form "pkg/C.m<(I)V>" for verbose output.
            cp.name = cns + "." + nis + "<" + nts + ">";
            // Keyed by simple name only, so members with the same name (overloads, or a field and
            // a method) resolve to the later entry.
            refTab.put(nis, n);
            break;
        }
        println("Const#" + n + " " + cp);
    }

    private String getC(int index) {
        return jcp[index - 1].value.toString();
    }
    /**
     * Converts the entry's value to int; for a Class or String entry this is the index it refers
     * to.
     */
    private int getI(int index) {
        return Convert.o2l(jcp[index - 1].value);
    }
    private int getInterface(int n, byte[] buf, int off) {
        // Interface entries are skipped: each is one 2-byte pool index.
        return off + 2;
    }

    private String getAcc(int acc) {
        return Parser.mask2s(
                "Public,Priv,Prot,Static,Final,Volatile,Transient,X,Native",
                acc);
    }

    /**
     * Reads one field record and gives it a slot: static non-final fields take a constant-segment
     * word, instance fields take the next vSlots number, and static final fields keep 0.
     */
    private int getField(int n, byte[] buf, int off) {
        short access = Convert.unpackI(buf, off, rep);
        off += 2;
        short name = Convert.unpackI(buf, off, rep);
        off += 2;
        short desc = Convert.unpackI(buf, off, rep);
        off += 2;
        short attr = Convert.unpackI(buf, off, rep);
        off += 2;
        int cp = Convert.o2l(refTab.get(getC(name)));
        String s = "Field#" + n + " CP=" + cp + " access=" + getAcc(access) +
          " attr=" + attr + " desc=" + getC(desc) + " name=" + getC(name);
        // Assumes only Static fields are added to code segment
        int ptr = 0;
        // E.g. access 0x0008 takes slot cSlots, while 0x0018 (static final) keeps 0.
        if ((access & A_STATIC) != 0)
            { if ((access & A_FINAL) != 0) ; else ptr = cSlots++; }                            
        else 
            ptr = vSlots++;                 
        // The stored slot is what the get/put rewrite in getCode puts in place of the pool index.
        if (cp > 0) // field is referenced in the constant pool
            jcp[cp-1].slot = ptr;
        println(s + " slot=" + ptr);
        
        for (int i = 0; i < attr; i++)
            off = getAttribute(i, buf, off, false);
        return off;
    }

    /**
     * Reads one method record, copies its code through getAttribute, and packs its descriptor word
     * into the method's constant slot.
     */
    private int getMethod(int n, byte[] buf, int off) {
        short access = Convert.unpackI(buf, off, rep);
        off += 2;
        short name = Convert.unpackI(buf, off, rep);
        off += 2;
        String methName = getC(name);
        short desc = Convert.unpackI(buf, off, rep);
        off += 2;
        short attr = Convert.unpackI(buf, off, rep);
        off += 2;
        // Word indexes masked to 12 bits, e.g. code starting at byte 40 gives codeWord 10; a
        // method beyond word 4095 wraps.
        int start = (classPtr >> 2) & 0xFFF;     
        int codeWord = (codeLen >> 2) & 0xFFF; 
        int args = getNArgs(getC(desc));
        int cp = Convert.o2l(refTab.get(methName));
        String s = "Method#" + n + " CP=" + cp + " access=" + getAcc(access) +
          " attr=" + attr + " desc=" + getC(desc) + " name=" + getC(name);        
        int ptr = (cp > 0) ? jcp[cp-1].slot : 0;
        // The key matches the decimal ptr lookup in getCode, so the description prints where the
        // method's code begins.
        lnTab.put("" + codeLen,s);
                
        for (int i = 0; i < attr; i++)
            off = getAttribute(i, buf, off, true);
        // E.g. max_locals 5 with 2 args gives localSlots 4, and st = (4+3)/4 = 1 group of four.
        int localSlots = (methodLocals - args + 1);
        if (args > 15) M.error("Too many args=" + args);
        int st = (localSlots + 3) / 4;
        if (st > 15) M.error("Too many args+locals=" + localSlots);
        println(s + " Args=" + args + " Locals=" + methodLocals +
            " Stack=" + methodStack + " slot=" + ptr);                                 
        // Layout: args in bits 28-31, start in 16-27, st in 12-15, codeWord in 0-11; e.g. args 2,
        // start 0, st 1, codeWord 10 gives 0x2000100A.
        if (cp > 0)
            Convert.packL(dbuf,codeBase + (ptr << 2),
                (start << 16) | (codeWord << 0) | (args << 28) | (st << 12));
        // Kept for the startup call written at the end of jcf2m.
        if (methName.equals("run"))
        	runcp = cp;
        while ((codeLen & 3) != 0) codeLen++; // align
        return off;
    }

    /**
     * Returns the end computed from the attribute length, so exception tables and nested
     * attributes are skipped without being parsed.
     */
    private int getAttribute(int n, byte[] buf, int off, boolean code) {
        short name = Convert.unpackI(buf, off, rep);
        off += 2;
        int len = Convert.unpackL(buf, off, rep);
        off += 4;
        int end = off + len;
        vprintln("Attribute#" + n + " name=" + getC(name) + " off=" + codeLen + " len=" + len);
        if (code) {
            methodStack = Convert.unpackI(buf, off, rep);
            off += 2;
            methodLocals = Convert.unpackI(buf, off, rep);
            off += 2;
            // The local codeLen shadows the field; icejvm.this.codeLen is the write position in
            // dbuf.
            int codeLen = Convert.unpackL(buf, off, rep);
            off += 4;
            System.arraycopy(buf, off, dbuf, icejvm.this.codeLen, codeLen);
            icejvm.this.codeLen += codeLen;
        }
        return end;
    }

    /**
     * Counts parameter descriptors up to ')': '(' resets the count and 'L' jumps to its ';'; e.g.
     * "(JLjava/lang/String;)V" gives 2, with the long counted once.
     */
    private int getNArgs(String mt) {
        int args = 0;
        for (int i = 0; i < mt.length(); i++) {
            char c = mt.charAt(i);
            if (c == ')') break;
            // An array marker is counted with its element type, so "([II)I" gives 2.
            if (c == '[') continue;
            args++;
            if (c == '(') args = 0;
            if (c == 'L') {
                i = mt.indexOf(';', i);
            }
        }
        return args;
    }

    /**
     * Walks one instruction at a time over count bytes from off, swaps multi-byte operands, and
     * rewrites pool indexes and branch targets in place.
     */
    private void getCode(byte buf[], int off, int count, byte[] flags) {
        int ptr = off;
        while (ptr < off + count) {
            int b = buf[ptr] & 0xff;
            OpCode bc = joc[b];
            if (bc == null) M.error("Unhandled Java Byte Code = " + b);
            if (bc.niy) {
                M.warning("Uses unimplemented Java Byte Code " + b + " = " + bc.name);
            } else if ((flags != null) && (!bc.name.equals("nop"))) flags[ptr] = 1;
            // Null when the list has no "_quick" variant; only the ldc and get/put rewrites use
            // it.
            OpCode quick = (OpCode) bcTab.get(bc.name + "_quick");
            Object obj = lnTab.get(ptr + "");
            if (obj != null) 
            vprintln(obj.toString());
            int addr = ptr - off;
            String as = Convert.l2x(ptr).substring(6);
            String bs = Convert.l2x(b).substring(8);
            vprint(" " + as + " " + addr + " " + bs + " " + bc.name);
            ptr++;
            // Read before the swap below, so it holds the operand as stored in the class file; it
            // is used as a pool index or a branch offset.
            short irefs = Convert.unpackI(buf, ptr, rep);
            if (bc.args == 2) Convert.swap2(buf, ptr, 1); 
            if (bc.args == 4) Convert.swap4(buf, ptr, 1);
            if (bc.args > 0) {
                vprint(" " + Convert.bb2hex(buf, ptr, bc.args));
                ptr += bc.args;
            }
            // Unimplemented opcodes get their operands skipped and no rewrite.
            if (bc.niy) {
                vprintln("");
                continue;
            }

            // Do the special actions
            if (bc.name.startsWith("goto") || bc.name.startsWith("if")) {
                vprint(" (line=" + (addr + irefs) + ")");
                // Turns the offset, which is relative to the opcode, into an absolute dbuf
                // address; e.g. off 40, opcode at addr 12 and offset -8 give 44.
                Convert.packI(buf,ptr-2,(short) (off + addr + irefs));
            } else if (bc.name.equals("new")) {
                // new only prints its class name; its operands stay as swapped.
                Data data = (Data) jcp[irefs - 1].value;
                vprint(" (" + getC(data.getI(0)) + ")");
            } else if (bc.name.startsWith("invoke")) {
                Data data = (Data) jcp[irefs - 1].value;
                Data nat = (Data) jcp[data.getI(1) - 1].value;                
                String mn = getC(nat.getI(0));
                String mt = getC(nat.getI(1));
                int cp = refTab.getL(mn);                
                vprint(" (" + mt + " " + mn + ")");
                if (mn.equals("getObjectAt") && mt.equals("(I)Ljava/lang/Object;")) {
                	// This one call is blanked: its opcode and both operand bytes become zero.
                	buf[ptr-1] = 0; buf[ptr-2] = 0; buf[ptr - 3] = 0;
                } else if (cp <= 0)
                    M.warning("No Constant Pool entry for method=" + mn);
                else if (irefs > 255)
                    M.warning("Method offset=" + irefs +
                            " too large for method=" + mn);
                else
                    buf[ptr - 2] = (byte) (jcp[cp - 1].slot);
            } else if (bc.name.startsWith("iinc")) {
                // Undoes the earlier swap2 so iinc's two one-byte operands keep their order.
                Convert.swap2(buf,ptr - 2,1);              
            } else if (bc.name.startsWith("ldc")) { // Constants
                // ldc has a one-byte pool index; ldc_w and ldc2_w have a two-byte one (irefs).
                int cval = (bc.args == 2) ? irefs : b2l(buf[ptr-1]);
                if (cval <= 0)
                    M.error("No Constant Pool entry for constant=" + cval);                
                vprint(" (0x" + Convert.l2x(Convert.o2l(jcp[cval-1].value)) + ")");
                // The pool index becomes the constant's word slot (two bytes, like a branch
                // target, for ldc_w and ldc2_w), and the opcode becomes its _quick one.
                if (bc.args == 2) Convert.packI(buf, ptr-2, (short) jcp[cval-1].slot);
                else buf[ptr-1] = (byte) jcp[cval-1].slot; // select constant               
                // The opcode sits args bytes before the operands and is replaced by its _quick
                // form.
                buf[ptr-1-bc.args] = quick.bc; // set load constant opcode
            } else if (bc.name.endsWith("load") ||
            		   bc.name.endsWith("store")) { // Load/Store
                // The operand is only checked; indexes above 63 are reported but left unchanged.
                int irefl = b2l(buf[ptr-1]);
                if (irefl > 63) System.out.println(" ERR: load/store offset " + irefl + " out of range");         
            } else if (bc.name.startsWith("get") || bc.name.startsWith("put")){ // Object variables               
                Data data = (Data) jcp[irefs - 1].value;
                Data nat = (Data) jcp[data.getI(1) - 1].value;
                String cn = getC(((Data) jcp[data.getI(0) - 1].value).toL());
                String mn = getC(nat.getI(0));
                String mt = getC(nat.getI(1));
                // Keeps the class part after the last '/', e.g. "pkg/Foo" and field "x" give
                // "Foo.x", looked up as "FOO.X".
                int pln = cn.lastIndexOf("/");
                String fn = cn.substring(pln+1) + "." + mn;    
                Object fobj = foTab.get(fn.toUpperCase());
                if (fobj == null) M.warning("Field=" + fn + " not defined in jvmfields");
                int fieldOff = foTab.getL(fn.toUpperCase());
                vprint(" (" + mt + " " + fn + " off=" + fieldOff + ")");
                boolean isGet = bc.name.startsWith("get");
                // convert the 3 byte get/put instruction into 3 1-byte instructions

                int cp = refTab.getL(mn);
                if (cp <=0)
                    M.warning("No Constant Pool entry for field=" + mn);
                else if (irefs > 255)
                    M.warning("Method offset=" + irefs +
                            " too large for field=" + mn);

                // The three bytes become the quick opcode, the field's slot and 0, unless a case
                // below overrides them.
                byte b1 = quick.bc;
                byte b2 = (byte) (jcp[cp - 1].slot);
                byte b3 = 0;
                // Matches getstatic and putstatic, where "static" follows the prefix.
                if (bc.name.indexOf("static") > 0) {
                	
                	// For the listed names the opcode byte becomes acc and the slot byte a fixed
                	// per-name value; sdata and mdata use different values for get and put.
                	int acc = isGet ? -2 : -1;
					if (mn.equals("ioadr")) { b1 = (byte) acc; b2 = 2;}
					if (mn.equals("saddr")) { b1 = (byte) acc; b2 = 2;}
					if (mn.equals("sdata")) { b1 = (byte) acc; b2 = isGet ? (byte) 8 : 4;}
					if (mn.equals("ioctl")) { b1 = (byte) acc; b2 = 16;}
					if (mn.equals("maddr")) { b1 = (byte) acc; b2 = 32;}
					if (mn.equals("mdata")) { b1 = (byte) acc; b2 = isGet ? (byte) 0x80 : 0x40;}

                } else { // assume txrx
                    // Instance fields get a fixed get or put byte plus the foTab offset as a
                    // signed byte, e.g. 200 becomes -56.
                    b2 = isGet ? (byte) 0xA0 : (byte) 0x61;
                    b3 = (byte) (fieldOff >= 128 ? fieldOff - 256 : fieldOff); 
                }
                buf[ptr-3] = b1;
                buf[ptr-2] = b2;
                buf[ptr-1] = b3;
            } else if (bc.name.startsWith("tableswitch")) { // special      
                while (((ptr - off) & 3) != 0) ptr++ ;
                // Swaps default, low and high, then the hi-lo+1 jump offsets, which are printed as
                // addr+offs.
                Convert.swap4(buf,ptr,3       ); // do first three   
                int dft = Convert.unpackL(buf, ptr); ptr += 4;
                int lo = Convert.unpackL(buf, ptr);  ptr += 4;
                int hi = Convert.unpackL(buf, ptr);  ptr += 4;
                vprint(" (" + dft + "," + lo + "," + hi + ")");
                Convert.swap4(buf,ptr,hi-lo+1);
                for (int k = lo; k <= hi; k++) {
                    int offs = Convert.unpackL(buf, ptr);
                    vprint("\n " + (ptr - off) + "   " + k + ": "
                            + offs + " (line=" + (addr + offs) + ")");
                    ptr += 4;
                }                       
            } else if (bc.name.startsWith("lookupswitch")) { // special 
                while (((ptr - off) & 3) != 0) ptr++ ;
                // Swaps default and pair count, then the pairs*2 key and offset words.
                Convert.swap4(buf,ptr,2);  
                int dft = Convert.unpackL(buf, ptr); ptr += 4;
                int pairs = Convert.unpackL(buf, ptr); ptr += 4;
                vprint(" (" + dft + "," + pairs + ")");
                Convert.swap4(buf,ptr,pairs*2);
                for (int k = 0; k < pairs; k++) {
                    int key = Convert.unpackL(buf, ptr);
                    int offs = Convert.unpackL(buf, ptr + 4);
                    vprint("\n " + (ptr - off) + "   " + key + ": "
                            + offs + " (line=" + (addr + offs) + ")");
                    ptr += 8;
                }
            } // end if special case

            vprintln("");
        }
    }
    
    /**
     * Unsigned value of a byte, e.g. (byte)0xC8 gives 200.
     */
    private int b2l(byte b) {
        int x = b;
        if (x < 0) x += 256;
        return x;
    }


    /**
     * One record per line of the opcode list: token 1 is the opcode, 3 the operand byte count, 4
     * the name, and 5 and 6 the control fields compiled into inst1 and inst2.
     */
    private class OpCode {
        
        String name;
        int code, args, inst1, inst2;
        boolean niy; // not implemented yet
        byte bc;
        
        public OpCode(String s) {
            Parser p = new Parser(s,true,false);
            code = Convert.s2l(p.get(1)) & 0xff;
            args = Convert.s2l(p.get(3));
            name = p.get(4);
            inst1 = parse(p.get(5));
            inst2 = parse(p.get(6));
            // An opcode with both control fields empty counts as unimplemented.
            niy = p.get(5).length() + p.get(6).length() == 0;
            if (name.endsWith("_quick")) {
                OpCode hit = (OpCode) bcTab.get(name.substring(0,name.length()-6));
                if (hit != null) {
                    inst1 = hit.inst1;
                    inst2 = hit.inst2;
                    bc    = hit.bc;
                }
            }
            // Signed form of the opcode for writing into byte arrays, e.g. 184 gives -72.
            bc = (byte) ((code >= 128) ? code - 256 : code);
            if (joc[code] != null)
                M.error("Overwriting " + joc[code] + " with " + this);
            joc[code] = this;
            bcTab.put(name,this);
        }
        
        public String toString() {
            return "OpCode=" + code + " Name=" + name + " Args=" + args; 
        }
        
        /**
         * Compiles "|"-separated KEY or KEY=value tokens into bits: flags 0-6, A select 8-11, B
         * select 12-15, stack control 16-19, write enables 18-22, ALT 23, SELA 24-27, and
         * OPTS/COND/CVT all ORed into 28-31; e.g. "PSET|SELX" gives 3.
         */
        private int parse(String f) {
          
            int res = 0;
            if (f == null) return res;

            String t = "|" + f + "|";
            int q = 0, 
                pset = find(t,"PSET",q), 
                selx = find(t,"SELX",q),
                dual = find(t,"DUAL",q),
                hold = find(t,"HOLD",q),
                minv = find(t,"MINV",q),
                mret = find(t,"MRET",q),
                xxxx = find(t,"XXXX",q);
            if (pset > 0) res |= 1;
            if (selx > 0) res |= 2;
            if (dual > 0) res |= 4;
            if (hold > 0) res |= 8;
            if (minv > 0) res |= 16;
            if (mret > 0) res |= 32;
            if (xxxx > 0) res |= 64;
            // Matching is by prefix, so "FRMAX" also matches "FRMA", which is why FRMAX is tested
            // first.
            int frmax = find(t,"FRMAX",q),
                frma  = find(t,"FRMA",9),
                stka  = find(t,"STKA",1);
            // With none of these keys present, stka defaults to 1 and bits 8-11 become -1&0xF =
            // 15; "STKA=2" gives 14, and "STKA=0" leaves them 0.
            if (frmax > 0)
                res |= (7 << 8);
            else if (frma != 9)
                res |= ((frma&0xF) << 8);
            else if (stka != 0)
                res |= ((-stka&0xF) << 8);
            int frmbx = find(t,"FRMBX",q),
                frmb  = find(t,"FRMB",9),
                stkb  = find(t,"STKB",3);
            // Same scheme for bits 12-15, but STKB defaults to 3, so with no key present the field
            // becomes -3&0xF = 13.
            if (frmbx > 0)
                res |= (7 << 12);
            else if (frmb != 9)
                res |= ((frmb&0xF) << 12);
            else if (stkb != 0)
                res |= ((-stkb&0xF) << 12);
            int stki = find(t,"STKI",q),
                stko = find(t,"STKO",q),
                stku = find(t,"STKU",q),
                stkd = find(t,"STKD",q),
                stkd2 = find(t,"STKD",q);
            if (stki != 0)
                res |= ((stki&3) << 16);
            if (stko == 1)
            	res  |= (7 << 18) | (1 << 7);
            if (stku == 1)
                res |= (0x1 << 16);
            if (stkd != 0)
                res |= ((-stkd&3) << 16);
            if (stkd2 == 1)
            	res |= 0xC0000; 
            int wstka = find(t,"WSTKA",q);
            if (wstka > 0)
                res |= (1 << 18);
            int wstkb = find(t,"WSTKB",q);
            if (wstkb > 0)
                res |= (1 << 19);
            int wrama = find(t,"WRAMA",q);
            if (wrama > 0)
                res |= (1 << 20);
            int wramb = find(t,"WRAMB",q);
            if (wramb > 0)
                res |= (1 << 21);
            int wramc = find(t,"WRAMC",q);
            if (wramc > 0)
                res |= (1 << 22);
            int alt = find(t,"ALT",q);
            if (alt > 0)
                res |= (1 << 23);
            // Bit 7 is set only when the lookup result is 1.
            int selb = find(t,"SELB","RAMB,STKA");
            if (selb == 1)
                res |= (1 << 7);
            int sela = find(t,"SELA","RAMA,RAMB,RAMC,RAMX,STKB,PUSH,RSHF,LSHF,TBD,AND,ROR,XOR,NEG,SUB,ADD,MUL");
            if (sela >= 0)
                res |= (sela << 24);
            int opts = find(t,"OPTS",q);
            if (opts > 0)
                res |= (opts << 28);
            int cond = find(t,"COND","H,L,EQ,EQZ,LT,LTZ,GT,GTZ,NH,NL,NE,NEZ,GE,GEZ,LE,LEZ");
            if (cond >= 0)
                res |= (cond << 28);
            int cvt = find(t,"CVT","I2L,I2F,I2D,L2I,L2F,L2D,F2I,F2L,F2D,D2I,D2L,D2F,I2B,I2C,I2S");
            if (cvt >= 0)
                res |= (cvt << 28);
            return res;
        }

        /**
         * Returns def when the key is absent, 1 when it has no value, else the number after the
         * key and one separator character, e.g. "|FRMA=3|" gives 3.
         */
        private int find(String s, String pat, int def) {
            String pp = "|" + pat;
            int plen = pp.length();
            int start = s.indexOf(pp);
            if (start < 0) return def;
            int end = s.indexOf("|",start+1);
            if (start + plen + 1 >= end) return 1;
            String ss = s.substring(start + plen + 1,end);
            return Convert.s2l(ss);
        }

        /**
         * Returns -1 when the key is absent or has no value; otherwise the position of its value
         * in list, as found by Parser.find.
         */
        private int find(String s, String pat, String list) {
            String pp = "|" + pat;
            int plen = pp.length();
            int start = s.indexOf(pp);
            if (start < 0) return -1;
            int end = s.indexOf("|",start+1);
            if (start + plen + 1 == end) return -1;
            String ss = s.substring(start + plen + 1,end);
            return Parser.find(list,ss,0,-1);
        }
     }

}
