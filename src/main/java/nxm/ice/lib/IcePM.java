/*
 * Runs a firmware polling loop: run resets the DMA control register, then forever services one
 * mailbox message, steps the bank algorithm while runMode is 2, and writes an incrementing counter
 * to 0xFD00FFF8. processMessages decodes a command at 0xFD000000 and hands it to the bus and
 * memory copy routines or to the open and close calls. The open and close calls set up or tear
 * down bank state held in the FTTStruct at 0x480 and three TBStructs after it. Hardware is reached
 * only through the static fields: writing saddr, maddr or ioadr selects a location, and the
 * matching sdata, mdata or ioctl access moves the data.
 */
package nxm.ice.lib;

/**
 * The implementation of the Ice PM program.
 */

public class IcePM implements IceHW {

    /**
     * Each address field is written before its data field is used, and the code relies on repeated
     * mdata and sdata accesses after one address write stepping through successive words, as in
     * processMessages and busr. runMode 2 makes run call processAlgorithm.
     */
    public static int saddr, sdata, maddr, mdata, ioadr, ioctl, runMode;

    /**
     * Largest byte count per ioctl block in memr and memw.
     */
    static final int rmax = 64, wmax = 64;

    //= = = = = = = = = = = = = :FW:Ice:MAIN:Initialization: = = = = = = = = = = = = =

    public static void main() {
      run();                              // Never returns
    }

    public static void run() {

        reset();

        int iter = 1;
        while (true) {
            processMessages();

            if (runMode == 2) {
                processAlgorithm();
            }

            // Written on every pass, so the value at 0xFD00FFF8 keeps changing while the loop
            // runs; iter wraps on int overflow.
            awMem(0xFD00FFF8, iter++);
        }
    }

    //= = = = = = = = = = = = = :FW:Ice:PM:NXMMessages: = = = = = = = = = = = = = =

    // A message is pending when the mailbox header reads 0x55 in its top byte.
    // The command word holds the command in bits [5:0] and the byte count from
    // bit 16 up; the reply written back is 0xAA000000 | count.
    public static void processMessages() {
        maddr = 0xFD000000;
        if (mdata >> 24 != 0x55) {
            return;
        }
        // Successive reads take the tag, command and argument words in turn; tag is not used
        // further.
        int tag = mdata;
        int cmd = mdata;
        int arg = mdata;
        // For cmd 0x00100003 this gives msgCmd 3 (memr), amnt 0x10 bytes and n 4 words, with the
        // payload starting at 0xFD000010.
        int msgCmd = cmd & 0x3F;
        int amnt = cmd >> 16;
        int n = amnt >> 2;
        int start = 0xFD000010;

        if (msgCmd == 0x01) {
            busr(arg, start, n);
        } else if (msgCmd == 0x02) {
            busw(arg, start, n);
            // Write-type commands (2, 4 and 15) reply with a count of zero; read-type commands
            // echo amnt.
            amnt = 0;
        } else if (msgCmd == 0x03) {
            memr(arg, start, n);
        } else if (msgCmd == 0x04) {
            memw(arg, start, n);
            amnt = 0;
        } else if (msgCmd == 0x06) {
            initAlgorithm();
        } else if (msgCmd == 0x07) {
            modifyAlgorithm(start, n);
        } else if (msgCmd == 0x0E) {
            busrwm(arg, start, n);
        } else if (msgCmd == 0x0F) {
            memi(start, n);
            amnt = 0;
        } else {
            // Commands 8 and 9 carry the configuration number in the low 16 bits of arg and the
            // method above it, e.g. 0x00080002 gives id 2 and method 8; one more word is read as
            // the mask for any other code too.
            int id = arg & 0xFFFF;
            int method = arg >> 16;
            int enable = mdata;
            if (msgCmd == 0x08) {
                openAlgorithm(id, method, enable);
            }
            if (msgCmd == 0x09) {
                closeAlgorithm(id, method, enable);
            }
        }
        // Reselects the header before writing the reply, since the reads above have stepped past
        // it.
        maddr = 0xFD000000;
        mdata = 0xAA000000 | amnt;
    }

    //= = = = = = = = = = = = = :FW:Ice:PM:Algorithms: = = = = = = = = = = = = = =

    public static void initAlgorithm() {
        resetDMA();
        runMode = 0;
    }

    public static void openAlgorithm(int cfgno, int method, int chndis) {

        // Only method 8 sets up the banks and switches run into algorithm mode; any other method
        // just writes chndis.
        awBus(0x01008008, chndis);
        if (method == 8) {
            initTBank(cfgno);
            runMode = 2;
        }
    }

    public static void processAlgorithm() {
        // With stages above 1, stage cstage runs as the stage pass and then stage stages - 1 as
        // the plain transfer; stages 1 runs stage 0 only, and stages 0 does nothing.
        FTTStruct ftt = (FTTStruct)getObjectAt(0x480);

        int last = ftt.stages;
        int curr = ftt.cstage;

        if (last > 1) {
            doTBank(curr, true);
        }
        if (last > 0) {
            doTBank(last - 1, false);       // Last stage
        }
    }

    public static void closeAlgorithm(int cfgno, int method, int chndis) {

        // The DMA is reset only when 0x01008000 reads zero after the mask is written to
        // 0x0100800C.
        awBus(0x0100800C, chndis);
        if (method == 8) {
            exitTBank(cfgno);
            udelay(1000);
            runMode = 0;
        }
        if (arBus(0x01008000) == 0)
            resetDMA();
    }

    public static void modifyAlgorithm(int data, int num) {

    }

    //= = = = = = = = = = = = = :FW:Ice:PM:TBanks: = = = = = = = = = = = = = =

    protected static void initTBank(int meth) {

        FTTStruct ftt = (FTTStruct)getObjectAt(0x480);
        TBStruct a = null;
        int oact = ftt.active;
        // Methods above 2 become 7, so nact gathers bits 1, 2 or all three; opening 1 then 2 gives
        // nact 3, and chtop is 1 only when nact is exactly 2.
        if (meth > 2) {
            meth = 7;
        }
        int nact = oact | meth;
        int chtop = (nact == 2) ? 1 : 0;

        int last = ftt.stages;
        ftt.chantop = chtop;
        ftt.active = nact;

        // The three TBStructs at 0x4E0, 0x530 and 0x580 restart at chtop with zero phases on every
        // open, even when another method is already active.
        for (int i = 0; i < 3; i++) {
            a = (TBStruct)getObjectAt(0x4E0 + ((i > 1) ? 0xA0 : (i > 0) ? 0x50 : 0));
            a.chan = chtop;
            a.pindx = 0;                        // Reset the phase index
            a.tphase = 0;                       // ...and trig table phase
            a.tdphase = 0;
        }
        if (oact != 0)
            return;                             // Already open.
        ftt.cstage = 0;
        ftt.lstage = -1;
        ftt.busy = -1;
        ftt.dca0 = null;
        ftt.dca1 = null;

        // With stages above 1 only even channels 0, 2, 4... get table pointers; e.g. nchan 3 sets
        // channel 0 to pcfg|pstrt, channel 2 to that plus psize and channel 4 to that plus
        // 2*psize.
        a = (TBStruct)getObjectAt(0x4E0);       // Set all phase table ptrs
        int nchan = a.nchan;
        int pcfg = a.pcfg;
        int pstrt = a.pstrt;
        int psize = a.psize;
        int lloop = (last > 1) ? 2 : 1;
        int n = 0;
        int ch = 0;
        int pdat = pcfg | pstrt;

        while (n < nchan) {
            setupDMAt(ch, pdat);                // Initialize channel
            n++;
            ch += lloop;
            pdat += psize;
        }

        // The bank control word is read from 0x80090000 only when the first method opens.
        ftt.tbctl = arBus(0x80090000);
        if (last > 1)
            ssBank(0);
    }

    protected static void doTBank(int curt, boolean stagePass) {

        FTTStruct ftt = (FTTStruct)getObjectAt(0x480);
        TBStruct a = null;
        TBStruct b = null;
        int stat2 = 0;

        // Each pass kind has its own pending-descriptor slot; a nonzero entry is checked with
        // dmaSync, and the stage is skipped while that returns nonzero.
        int dmao = (stagePass) ? FTT_DCA1 : FTT_DCA0;
        stat2 = arMem(dmao);

        if (stat2 != 0 && dmaSync(stat2) != 0)
            return;
        int nact = ftt.active;
        int off = (curt > 0) ? 0x50 : 0;
        a = (TBStruct)getObjectAt(0x4E0 + off);
        b = (TBStruct)getObjectAt(0x4E0 + off + 0x50);
        int chan = a.chan;
        int chtop = ftt.chantop;
        // semi picks omodb for odd channels unless all methods are active, and the stage pass
        // always uses unit 7; obit sets bit 24 + omod (omod 2 gives 0x4000000), and dmai steps 8
        // bytes per unit, as setupDMAi does.
        int semi = ((chan & 1) != 0 && nact != 7) ? 1 : 0;
        int omod = (stagePass) ? 7 : ((semi != 0) ? ftt.omodb : ftt.omoda);
        int obit = 0x1000000 << omod;
        int dmai = DMA_XI + (omod << 3);

        // A stage still marked busy is closed first: its bit goes to 0x0100800C, and when the
        // round is back at chtop the next table's phase index advances by prod, wrapped by pmask.
        if (curt == ftt.busy) {
            awBus(0x0100800C, obit);
            ftt.busy = -1;
            if (chan == chtop) {
                b.pindx = (b.pindx + a.prod) & b.pmask;
            }
            ssBank(0);
        }
        int addr;
        // Stage 0 reads the live table pointer for channel chan (2*chan in the stage pass); later
        // stages compute it at chtop or reuse ftt.addr saved by the previous call.
        if (curt == 0)
            addr = arMem(DMA_TO + (((stagePass) ? (chan << 1) : chan) << 2));
        else if (chan == chtop) {
            addr = getBase(a, chan);
        } else
            addr = ftt.addr;

        int mask = a.pmask;
        int indx = a.index;
        int xfer = a.xfer;
        int pint = a.psize;
        // plen is the data past index, wrapped into one psize period; e.g. psize 0x1000, index
        // 0xF00 and pointer low bits 0x100 give plen 0x200, and the call returns until plen
        // reaches xfer.
        int plen = (addr & mask) - indx;

        if (plen < 0) plen += pint;
        if (plen < xfer) return;
        int base = 0;
        if (stagePass) {
            ssBank(0);
            if (chan == chtop) {
                ftt.base = base = getBase(b, chan);
            }
            base = ftt.base;
            int bint = b.psize;
            // bint is doubled unless nact is 7.
            if (nact != 7) bint <<= 1;

            int llast = ftt.lstage;
            int pcod = b.phinc;
            int psub = b.dphinc;
            int ptop = b.tphase;
            int psum = b.tdphase;
            int pend = ptop;
            int bcmd = 0x80000000;
            int bnox = 0x100;
            int chnl = b.mchan << 1;
            int qlen = chnl;
            int ch = 1;

            // One pass per mchan over odd channels 1, 3, 5...: each gets a fresh phase pointer,
            // while the block at 0x80000000 steps by 0x100 and takes the negated phase at +0x18
            // (skipped when this stage also ran last) and the negated trig phase at +0x1C (only at
            // chtop).
            while (ch < qlen) {
                if (curt != llast) {
                    awBus((bcmd + 0x18), -pcod);    // Set dds phase
                }
                if (chan == chtop)
                    awBus((bcmd + 0x1C), -pend);
                pend += psum;
                setupDMAt(ch, base);            // Re-init phase table ptr
                pcod += psub;
                base += bint;
                ch += 2;
                bcmd += bnox;
            }
            if (chan == chtop) {
                b.tphase = ptop + b.tphinc;
                b.tdphase = psum + b.tdphinc;
            }
            // With nact 3 the base saved for the next round moves back one psize for odd channels,
            // or sits one psize past the round's base otherwise.
            if (nact == 3) {
                if (semi != 0) {
                    base -= b.psize;
                }
                else
                    base = ftt.base + b.psize;
            }
            // The control word is written back with bit 0 as read while this stage's transfer
            // runs; busy marks the stage to be closed on its next call.
            ssBank(1);
            ftt.lstage = curt;
            ftt.busy = curt;
            ftt.base = base;
        }
        int indx_ = indx;
        // Parsed as (indx + xfer) & mask, so the end index wraps inside the table; both addresses
        // keep the pointer's bits above mask.
        indx = indx + xfer & mask;
        base = addr & ~mask;

        awMem(dmai + 0x0, base + indx_);
        awMem(dmai + 0x4, base + indx);
        awBus(0x01008008, obit);

        // The next channel is chan + 1 when bits 0 and 1 of nact are both set, else chan + 2; past
        // nchan the round restarts at chtop and index advances by cons, wrapped by mask.
        int chan_ = ((nact & 3) == 3) ? chan : chan + 1;
        chan_++;

        if (chan_ >= a.nchan) {
            chan_ = chtop;
            a.index = indx_ + a.cons & mask;
        }
        // Later stages save where the next channel's data starts: one psize on, or two when the
        // channel step is 2.
        if (curt > 0) {
            base = addr + pint;
            if ((nact & 3) != 3)
                base += pint;

            ftt.addr = base;
        }
        a.chan = chan_;
        // Storing dmai in this slot makes the next call on this pass kind wait on it through
        // dmaSync.
        awMem(dmao, dmai);
    }

    protected static void exitTBank(int meth) {

        FTTStruct ftt = (FTTStruct)getObjectAt(0x480);
        int nact = ftt.active;

        if (meth > 2) {
            meth = 7;
        }
        // Clears this method's bits; bank control is reset only once no method remains and there
        // is more than one stage.
        nact &= ~meth;
        ftt.active = nact;
        if (nact != 0)
            return;

        if (ftt.stages > 1) {
            ssBank(0);
        }
    }

    static int getBase(TBStruct p, int ch) {
        // Evaluated as pcfg | (pstrt + psize * ch + pindx), since + binds tighter than |.
        return p.pcfg | p.pstrt + p.psize * ch + p.pindx;
    }

    static void ssBank(int flag) {

        // A flag of 0 or below clears bit 0 before the word goes to 0x80090000; a positive flag
        // writes it unchanged.
        int cmod = arMem(FTT_TBCTL);
        if (flag <= 0) {
            cmod &= ~1;
        }
        awBus(0x80090000, cmod);
    }

    //= = = = = = = = = = = = = :FW:Ice:PM:DMASync: = = = = = = = = = = = = = =

    protected static int dmaSync(int stat2) {
        maddr = stat2;
        // Returns the difference of two successive reads at stat2, so zero when they match.
        return (mdata - mdata);
    }

    protected static void reset() {
        awBus(0x01008000, -1);         // Initialize DMA
        runMode = 0;
    }

    protected static void resetDMA() {
        // Writes the init value twice around a short wait, then clears all 8 input, 8 output and
        // 32 table channels before writing 0 to 0x01008004.
        awBus(0x01008000, -1);         // Initialize DMA
        udelay(20);
        awBus(0x01008000, -1);         // Initialize DMA

        for (int c = 0; c < 8; c++) {
            setupDMAi(c, 0, 0);
        }

        for (int c = 0; c < 8; c++) {
            setupDMAo(c, 0, 0);
        }

        for (int c = 0; c < 32; c++) {
            setupDMAt(c, 0);
        }
        awBus(0x01008004, 0);
    }

    static void setupDMAo(int chan, int cmnd, int dmao) {

        // Input and output descriptors are two words, 8 bytes apart per channel; table pointers
        // are one word, 4 bytes apart.
        maddr = DMA_XO + (chan << 3);
        mdata = cmnd;
        mdata = dmao;
    }

    static void setupDMAi(int chan, int cmni, int dmai) {

        maddr = DMA_XI + (chan << 3);
        mdata = cmni;
        mdata = dmai;
    }

    static void setupDMAt(int chan, int tptr) {

        maddr = DMA_TO + (chan << 2);
        mdata = tptr;
    }

    //= = = = = = = = = = = = = :FW:Ice:PM:PCIOp: = = = = = = = = = = = = = =

    static void busr(int busa, int mem, int msgn) {

        saddr = busa;
        maddr = mem;
        for (int n = 0; n < msgn; n++) {
            // Copies msgn words from busa into successive payload words.
            mdata = sdata;
        }
    }

    static void busw(int busa, int mem, int msgn) {
        saddr = busa;
        maddr = mem;

        for (int n = 0; n < msgn; n++) {
            sdata = mdata;
        }
    }

    static void busrwm(int busa, int mem, int msgn) {
        saddr = busa;
        maddr = mem;

        // The first two payload words give the address and value to write; each pass writes them,
        // waits, then reads busa into the payload, starting over at mem.
        int addr = mdata;
        int value = mdata;

        maddr = mem;
        for (int n = 0; n < msgn; n++) {
            saddr = addr;
            sdata = value;
            udelay(20);
            saddr = busa;
            mdata = sdata;
        }
    }

    //= = = = = = = = = = = = = :FW:Ice:PM:Utilities: = = = = = = = = = = = = = =

    protected static void udelay(int nmsec) {
        // Busy-wait of 16 empty iterations per count, so the time taken depends on the processor.
        for (int c = 0; c < nmsec; c++) {
            for (int d = 0; d < 16; d++) {
            }
        }
    }

    // Signed integer division by shift-and-subtract.
    static int divide(int a, int b) {
        int sign = (a < 0) ? 1 : 0;
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
            sign = (sign == 0) ? 1 : 0;
        }
        // Counts the bits of a in steps of four, leaving aa at 0; e.g. a = 100 (0x64) gives ii =
        // 8, and the long division by bits gives 100 / 7 = 14. Signs are applied afterwards, so -7
        // / 2 returns -3.
        int aa = a;
        int quot = 0;
        int ii = 0;
        while (aa != 0) {
            aa >>= 4;
            ii += 4;
        }

        while (ii-- > 0) {
            aa = (aa << 1) + ((a & (1 << ii)) >> ii);
            quot <<= 1;
            if (aa >= b) {
                aa -= b;
                quot++;
            }
        }
        return sign != 0 ? -quot : quot;
    }

    static void memr(int addl, int addh, int nblk) {
        int addr_l = addl;
        int addr_h = addh;
        int nbytes = 0;

        // Only addresses above 0xFFFFF that are non-negative as int use ioctl blocks, copying from
        // addl to addh; e.g. 80 bytes go as one 64-byte block plus a final 16, while exactly 64 go
        // in the final block alone. Other addresses are copied word by word.
        if ((addr_l & ~0xFFFFF) > 0) {
            nbytes = nblk << 2;
            while (nbytes > rmax) {
                maddr = addr_h;
                ioadr = addr_l;
                ioctl = IOCTL_RD + rmax;
                addr_h += rmax;
                addr_l += rmax;
                nbytes -= rmax;
            }
            maddr = addr_h;
            ioadr = addr_l;
            ioctl = IOCTL_RD | nbytes;
        } else {
            for (int n = 0; n < nblk; n++) {
                maddr = addr_l;
                int tmp = mdata;
                addr_l += 4;
                maddr = addr_h;
                mdata = tmp;
                addr_h += 4;
            }
        }
    }

    /**
     * Same two paths as memr in reverse: payload words at addh go to addl.
     */
    static void memw(int addl, int addh, int nblk) {
        int addr_l = addl;
        int addr_h = addh;
        int nbytes = 0;

        if ((addr_l & ~0xFFFFF) > 0) {
            nbytes = nblk << 2;
            while (nbytes > wmax) {
                maddr = addr_h;
                ioadr = addr_l;
                ioctl = IOCTL_WR + wmax;
                addr_h += wmax;
                addr_l += wmax;
                nbytes -= wmax;
            }
            maddr = addr_h;
            ioadr = addr_l;
            ioctl = IOCTL_WR | nbytes;
        } else {
            for (int n = 0; n < nblk; n++) {
                maddr = addr_h;
                int tmp = mdata;
                addr_h += 4;
                maddr = addr_l;
                mdata = tmp;
                addr_l += 4;
            }
        }
    }

    static void memi(int addl, int nblk) {
        int addr_l = addl;
        for (int n = 0; n < nblk; n++) {
            maddr = addr_l;
            // Each payload word is sent as ioadr with a fixed ioctl value, followed by a wait of
            // 50 counts.
            ioadr = mdata;
            ioctl = 0x20004;
            addr_l += 4;
            udelay(50);
        }
    }

    protected static void awBus(int busa, int busd) {
        saddr = busa;
        sdata = busd;
    }

    protected static int arBus(int busa) {
        saddr = busa;
        saddr = busa;
        return sdata;
    }

    protected static void awMem(int mema, int memd) {
        maddr = mema;
        mdata = memd;
    }

    protected static int arMem(int mema) {
        maddr = mema;
        return mdata;
    }

    /**
     * Returns the object at the given address; here it is used for the FTTStruct at 0x480 and the
     * TBStructs at 0x4E0 plus 0, 0x50 and 0xA0.
     */
    public static native Object getObjectAt(int ptr);

}
