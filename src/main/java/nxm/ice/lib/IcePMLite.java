/*
 * Runs a firmware polling loop that handles mailbox commands with no bank processing: run resets
 * the DMA control register, then forever handles one message per pass and bumps a counter at
 * 0xFD00FFF8. processMessages decodes each command and passes it to the bus and memory copy
 * routines. The open and close calls only write a channel mask, and processAlgorithm is empty. All
 * hardware access goes through the static address and data field pairs, where one address write is
 * followed by data accesses that the code treats as successive words.
 */
package nxm.ice.lib;

/**
 * The implementation of the Ice PM program, without the bank algorithm.
 */

public class IcePMLite implements IceHW {

    /**
     * saddr/sdata, maddr/mdata and ioadr/ioctl work as address and data pairs, with the address
     * written first.
     */
    public static int saddr;
    public static int sdata;
    public static int maddr;
    public static int mdata;
    public static int ioadr;
    public static int ioctl;
    /**
     * Nothing in this class sets runMode to 2; it is only reset to 0.
     */
    public static int runMode;

    /**
     * Byte limit per ioctl block in memr and memw.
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

            // Counter written on each pass; iter wraps on overflow.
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
        // Reads after the header check take tag, cmd and arg as successive words; tag is not used
        // further.
        int tag = mdata;
        int cmd = mdata;
        int arg = mdata;
        // For cmd 0x00200001 this gives msgCmd 1 (busr), amnt 0x20 bytes and n 8 words.
        int msgCmd = cmd & 0x3F;
        int amnt = cmd >> 16;
        int n = amnt >> 2;
        int start = 0xFD000010;

        if (msgCmd == 0x01) {
            busr(arg, start, n);
        } else if (msgCmd == 0x02) {
            busw(arg, start, n);
            // The write-type commands 2, 4 and 15 reply with a count of zero.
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
            // Commands 8 and 9 read one more word as the channel mask; the open and close calls
            // here use only that mask.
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
        // Rewrites the header with 0xAA in the top byte and the byte count.
        maddr = 0xFD000000;
        mdata = 0xAA000000 | amnt;
    }

    //= = = = = = = = = = = = = :FW:Ice:PM:Algorithms: = = = = = = = = = = = = = =

    public static void initAlgorithm() {
        resetDMA();
        runMode = 0;
    }

    /**
     * Only writes chndis to 0x01008008; runMode is left as it is.
     */
    public static void openAlgorithm(int cfgno, int method, int chndis) {

        awBus(0x01008008, chndis);
    }

    /**
     * Empty, so no bank processing takes place.
     */
    public static void processAlgorithm() {
    }

    public static void closeAlgorithm(int cfgno, int method, int chndis) {

        awBus(0x0100800C, chndis);
        // A full DMA reset happens only if 0x01008000 reads zero after the mask write.
        if (arBus(0x01008000) == 0)
            resetDMA();
    }

    public static void modifyAlgorithm(int data, int num) {

    }

    //= = = = = = = = = = = = = :FW:Ice:PM:DMASync: = = = = = = = = = = = = = =

    protected static int dmaSync(int stat2) {
        maddr = stat2;
        // Zero when two successive reads at stat2 agree.
        return (mdata - mdata);
    }

    protected static void reset() {
        awBus(0x01008000, -1);         // Initialize DMA
        runMode = 0;
    }

    protected static void resetDMA() {
        // Init is written twice with a wait, then all 8 input, 8 output and 32 table descriptors
        // are cleared.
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

        // Two words per output channel, so channels are 8 bytes apart.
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

        // Address and value come from the start of the payload; each pass writes the value, waits
        // 20 counts and stores one read of busa back into the payload.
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
        int aa = a;
        int quot = 0;
        int ii = 0;
        // ii becomes the bit length of a rounded up to a multiple of 4; e.g. a = 9 gives ii = 4,
        // and 9 / 2 yields 4 before the sign is restored.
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

        // Only non-negative addresses above 0xFFFFF use ioctl blocks; e.g. 100 bytes go as one
        // 64-byte block plus a final 36.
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

    static void memw(int addl, int addh, int nblk) {
        int addr_l = addl;
        int addr_h = addh;
        int nbytes = 0;

        // Reverse of memr: payload words at addh go to addl.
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
            ioadr = mdata;
            // Each payload word goes to ioadr with a fixed ioctl value, followed by a 50-count
            // wait.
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
     * Native lookup returning the object at the given address.
     */
    public static native Object getObjectAt(int ptr);
}
