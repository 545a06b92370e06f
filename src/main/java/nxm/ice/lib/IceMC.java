/*
 * Runs a polling firmware loop for the MC, written against static register fields: saddr/sdata
 * reach the system bus, maddr/mdata reach memory, and ioadr/ioctl drive external transfers, so an
 * address field is always set before its data field is read or written. After a reset, run
 * repeatedly handles a request-queue message in memory (processMessages), a host command signalled
 * through FPGA registers (processMsg), and a timer update (processDMA), then writes a loop counter
 * to HBT. Commands fan out to transfer helpers for bus, external memory, FIFO and JTAG, and to DMA
 * setup routines that zero descriptor tables. runMode, tick and CRC carry state between passes.
 */
package nxm.ice.lib;

/**
 * JAVA版MC記述ライブラリ
 */
public class IceMC implements IceHW {

    /** システムバスアドレスレジスタ */
    public static int saddr;

    /** システムバスデータレジスタ */
    public static int sdata;

    /** MCのメモリアドレス */
    public static int maddr;

    /** MCのメモリデータ */
    public static int mdata;

    /** MCの外部アドレス */
    public static int ioadr;

    /** MCの外部転送コントロールレジスタ */
    public static int ioctl;

    /** MC駆動モード */
    public static int runMode;

    /** MCタイマ */
    public static int tick;

    /** MC CRCレジスタ */
    public static int CRC;

    /** 1回でRead可能な最大バイト数 */
    final static int rmax = 0x40;

    /** 1回でWrite可能な最大バイト数 */
    final static int wmax = 0x40;

    /**
     * 指定インデクスのオブジェクトを取得
     *
     * @param p 配列インデクス
     */
    public static native Object getObjectAt(int p);

    /**
     * JAVAによるICE用MC記述のエントリポイント
     */
    public static void main() {
        // Hands control to run, which never returns.
        run();
    }

    /**
     * MC処理ルーチン
     */
    public static void run() {
        // Reset comes first so the DMA reset register is written and runMode is 0 before any
        // message is handled.
        reset();
        int count = 1;

        // The loop has no exit; each pass polls both message sources once, even when neither has
        // work, and then advances the timer.
        while (true) {
            processMessages();
            processMsg();
            processDMA();
            /* ループ回数をマーカーとして書き込む */
            awMem(HBT, count);
            // count starts at 1 and is written to HBT every pass, so a changing value there shows
            // the loop is running; as an int it wraps to negative after 2^31-1 passes.
            count++;
        }
    }


    /**
     * システムバスアドレスかメモリアドレスかを判定する
     * 
     * @param addr 判定したいアドレス
     * @return システムバスアドレスの場合は1、それ以外は0
     */
    public static int isBus(int addr){
        // Addresses with top nibble 0xF, such as the 0xFD000000 queue area, count as memory; this
        // test comes first because the signed shift below gives -3 for 0xFD000000, which would
        // otherwise mean bus.
        if(addr >>> 28 == 0xF)
            return 0;
        // Otherwise any nonzero top byte means bus: 0x02000048 gives 2, so bus, while 0x0009C000
        // gives 0, so memory.
        return addr >> 24 == 0 ? 0 : 1;
    }

    /**
     * ホストからの指示を受け取って処理する
     *
     */
    public static void processMsg(){

        /** FPGAステータスレジスタ */
        final int fstat = 0x02000048;

        /** FPGA引数レジスタ(リード) */
        final int  farg0     = 0x02000060;
        final int  farg1     = 0x02000064;
        final int  farg2     = 0x02000068;
        final int  farg3     = 0x0200006C;

        /* FPGA戻り値(ライト) */
        final int  fstart = 0x02000070;

        /* 各種定数等 */
        final int FSTAT_RX_VALID     = 0x00010000;

        /* コマンド */
        final int CMD_NOP             = 0x00000000;
        final int CMD_BUSW            = 0x00000001;
        final int CMD_BUSR            = 0x00000002;
        final int CMD_TSEND           = 0x00000004;
        final int CMD_MC_START        = 0x00000009;
        final int CMD_MC_WRITE_I      = 0x0000000E;
        final int CMD_MC_READ_I       = 0x0000000F;
        final int CMD_JTAG_COMMAND    = 0x00000010;
        final int CMD_JTAG_START      = 0x00000011;
        final int CMD_JTAGPRG         = 0x00000014;

        final int FCTL_WRITE = 0x00000004;

        /* メインルーチン */
        if((arBus(fstat) & FSTAT_RX_VALID) != 0){

            // Four argument registers are read in order: command, word address, data and control.
            final int cmd  = arBus(farg0);
            final int addr = arBus(farg1);
            int data = arBus(farg2);
            int ctl  = arBus(farg3);
            // rtn defaults to the incoming data, so commands that set no result (BUSW, the
            // JTAG_COMMAND/START pair, unknown codes) echo data back.
            int rtn  = data;

            // The host sends word addresses; shifting by 2 gives the byte address, e.g. 0x00800012
            // becomes 0x02000048.
            final int temp_addr = addr << 2;
            if (cmd == CMD_NOP) {    /* NOP */
                // NOP returns the accumulated CRC and clears it, so the next NOP reports only what
                // accumulates afterwards.
                rtn           = CRC;
                CRC           = 0;
            }
            else if (cmd == CMD_BUSW) {/* write to SysBus */
                // Bus or memory is chosen per address with isBus, so one command reaches both
                // spaces.
                if(isBus(temp_addr) != 0){
                    awBus(temp_addr, data);
                } else {
                    awMem(temp_addr, data);
                }
            }
            else if (cmd == CMD_BUSR) { /* Read from SysBus */
                if(isBus(temp_addr) != 0){
                    rtn = arBus(temp_addr);
                } else {
                    rtn = arMem(temp_addr);
                }
            }
            else if (cmd == CMD_TSEND) {         /* Trace Send */
                // Only the low 16 bits are kept; this is the word count the FIFO loop moves, at
                // most 65535.
                data &= 0xffff;
                awBus(fstat  , 0x0000004);     /* Tx Start */
                awBus(fstart , data     );
                // Bit 2 of ctl chooses direction: set sends RAM words to the FPGA FIFO, clear
                // fills RAM from it.
                if ((ctl & FCTL_WRITE) != 0) {   /* Write */
                    wfifo(temp_addr, data);
                }
                else {
                    rfifo(temp_addr, data);
                }
                // Returns early, so unlike other commands no rtn is written to fstart after the
                // transfer.
                return;
            }
            else if (cmd == CMD_MC_START) {    /* MC_START */
                // A non-negative addr clears the MC memory area and starts the MC; any negative
                // value, e.g. 0xFFFFFFFF, only stops it.
                if (addr >= 0) {
                    initMC();
                    runMode = 1;
                }else {
                    runMode = 0;
                }
            }
            else if (cmd == CMD_MC_WRITE_I) {
                // Bits 6-7 of addr move to bits 26-27, bits 0-5 stay and 0x00400000 is added: addr
                // 0x45 gives 0x04000000 | 0x00400000 | 0x05 = 0x04400005.
                final int hdwAddr = ((addr & 0xC0) << 20) | 0x00400000 | (addr & 0x3f);
                final int value = data;
                awBus(hdwAddr, value);
            }
            else if (cmd == CMD_MC_READ_I) {
                final int hdwAddr = ((addr & 0xC0) << 20) | 0x00400000 | (addr & 0x3f);
                rtn = arBus(hdwAddr);
            }
            else if (cmd == CMD_JTAG_COMMAND || cmd == CMD_JTAG_START) {
                /* 何もしない */
            }
            else if (cmd == CMD_JTAGPRG) {
                // An addr of 0xFFFFFFFF selects block mode; any other value runs one JTAG command
                // and returns its result.
                if (addr != 0xffffffff) {
                    /* one command mode */
                    rtn = dojtag(addr, data, ctl);
                } else {
                    /* block mode */
                    for (int i = 0; i < (ctl & 0xffff); i++) {
                        // In block mode data is a word index into memory and the low 16 bits of
                        // ctl are the word count; data advances by one so each pass reads the next
                        // 4-byte word.
                        final int word = arMem(data << 2);
                        data++;
                        // Each word keeps the high half of ctl and sets the low nibble to 0xF;
                        // bits 8-11 are then clear, so dojtag reads nothing back and the host gets
                        // the original data value.
                        dojtag(0, word, (ctl & 0xffff0000) | 0x0000000f);
                    }
                }
            }
            // The result goes back to the host through fstart for every command except TSEND.
            awBus(fstart, rtn);
        }
    }

    /**
     * TIMER1_CYC is cleared by resetDMA; TIMER1 receives the tick count each pass.
     */
    static final int TIMER1_CYC = 0x01008004;
    static final int TIMER1     = 0x0200007C;

    /**
     * タイマ値を書き込み、tickを進める
     */
    public static void processDMA(){
        awBus(TIMER1, tick);

        // tick grows by one per loop pass and wraps as an int.
        tick++;
    }

    /**
     * MC制御レジスタ
     */
    static final int OPEN_REQ    = 0x01008000; // オープン要求
    static final int OPEN_RET    = 0x01008008; // オープン戻り値
    static final int CLOSE_RET   = 0x0100800C; // クローズ戻り値
    /**
     * DMA_RST has the same address as OPEN_REQ, so reset and resetDMA write the register that
     * closeAlgorithm reads.
     */
    static final int DMA_RST     = 0x01008000; // DMAリセットレジスタ

    /**
     * MIPSからのリクエスト(メッセージ)を処理
     *
     */
    public static void processMessages(){
        /** リクエストの有効フラグのアドレス */
        final int MQ_REQ_VALID = 0xFD000000;

        /** リクエストのデータ領域のアドレス */
        final int MQ_REQ_DATA = 0xFD000010;
        
        // After selecting the valid word, the code reads mdata several times without setting maddr
        // again, taking the header words in sequence.
        maddr = MQ_REQ_VALID;
        /** リクエストがある場合 */
        if(mdata >> 24 == 85){

            /** 先頭ワードは読み捨てる */
            final int MQ_REQ_CMD = mdata;
            /** 下位6bitがコマンド、上位16bitがバイト数 */
            final int MQ_REQ_LEN = mdata;
            /** データの開始アドレス */
            final int MQ_REQ_ARG = mdata;

            // The low 6 bits are the command and bits 16 up the byte size: a length word
            // 0x00400001 gives command 1, size 64 bytes and len 16 words.
            final int temp_cmd = MQ_REQ_LEN & 0x3f;
            int size = MQ_REQ_LEN >> 16;
            final int len = size >> 2;
            final int dataAddr = MQ_REQ_DATA;

            {
                // Commands 1, 3 and 14 fill the area after the header and keep size, so the reply
                // tells the requester how many bytes are there; 2, 4 and 15 consume data and reply
                // with size 0.
                if(temp_cmd == 1){ // BUS --> RAM
                    busr(MQ_REQ_ARG, dataAddr, len);
                } else if(temp_cmd == 2) { // BUS <-- RAM
                    busw(MQ_REQ_ARG, dataAddr, len);
                    size = 0;
                } else if(temp_cmd == 3) { // EXT --> RAM
                    memr(MQ_REQ_ARG, dataAddr, len);
                } else if(temp_cmd == 4) { // EXT <-- RAM
                    memw(MQ_REQ_ARG, dataAddr, len);
                    size = 0;
                } else if(temp_cmd == 6) { // アルゴリズム初期化
                    initAlgorithm();
                } else if(temp_cmd == 7) { // アルゴリズム変更
                    modifyAlgorithm(dataAddr, len);
                } else if(temp_cmd == 14) { // BUS読み書き
                    busrwm(MQ_REQ_ARG, dataAddr, len);
                } else if(temp_cmd == 15) { // RAM --> ioadr
                    memi(dataAddr, len);
                    size = 0;
                } else {
                    // For remaining commands the argument word splits into id (low 16 bits) and
                    // addr (high 16 bits, signed shift), and one more header word is read as the
                    // algorithm value.
                    final int id = MQ_REQ_ARG & 0xFFFF;
                    final int addr = MQ_REQ_ARG >> 16;

                    final int MQ_REQ_ALG = mdata;
                    
                    // Only 8 (open) and 9 (close) act; codes such as 0 or 5 do nothing but still
                    // get a reply.
                    switch(temp_cmd){
                        case 8: openAlgorithm(id, addr, MQ_REQ_ALG); break;
                        case 9:
                            closeAlgorithm(id, addr, MQ_REQ_ALG);
                            break;
                        default:
                            break;
                    }
                }
            }

            final int MQ_RET_VALID = MQ_REQ_VALID;

            // The reply overwrites the valid word with top byte 0xAA plus size; since that is not
            // 0x55, the request is not handled again until the requester writes a new one.
            maddr = MQ_RET_VALID;
            mdata = (0xaa000000 | size);
        }
    }

    /**
     * Clears the DMA tables and then stops the MC by setting runMode to 0.
     */
    public static void initAlgorithm() {
        /** DMAの初期化 */
        resetDMA();
        runMode = 0;
    }

    public static void openAlgorithm(int ret, int num, int formatBase) {
        awBus(OPEN_RET, formatBase);
    }

    public static void processAlgorithm() {
    }
    
    /**
     * The close value is written first; the DMA tables are cleared only if OPEN_REQ then reads 0.
     */
    public static void closeAlgorithm(int ret, int num, int formatBase) {
        awBus(CLOSE_RET, formatBase);

        if(arBus(OPEN_REQ) == 0){
            resetDMA();
        }
    }

    public static void modifyAlgorithm(int gflag, int version){
    }

    /** 初期化(HW)
     *
     */
    public static void initMC(){
        /** 一応全体を0初期化 */
        maddr = 0x0009C000;
        // maddr is set once and mdata is written with zero 0x1000 times, then CLOSE_RET is set to
        // all ones.
        for(int i = 0; i < 0x1000; i++)
            mdata = 0;
        awBus(CLOSE_RET, 0xffffffff);
    }

    /**
     * RAM→FPGA
     */
    public static void wfifo(int temp_addr, int size){

        /** WRITE用転送ステータス */
        final int fstat       = 0x02000048;

        /** FPGAデータ(ライト) */
        final int fifo_data   = 0x02000000;

        // maddr is set once; the loop then reads mdata once for each word it pushes.
        maddr = temp_addr;
        while(size > 0){
            final int fstat_value = arBus(fstat);
            // A word is written and counted only when the input-FIFO-full bit is clear; the loop
            // spins with no timeout while the FIFO stays full, and size 0 writes nothing.
            if((fstat_value & MCSR_IFIFO_FULL) == 0){
                awBus(fifo_data, mdata);
                size--;
            }
        }               
    }

    /**
     * FPGA→RAM
     */
    public static void rfifo(int temp_addr, int size){

        /** READ用転送ステータス */
        final int fstat       = 0x02000048;

        /** FPGAデータ(リード) */
        final int fifo_data   = 0x02000000;


        maddr = temp_addr;
        while(size > 0){
            final int fstat_value = arBus(fstat);
            // Mirrors wfifo: a word is taken only while the output FIFO is not empty, again with
            // no timeout.
            if((fstat_value & MCSR_OFIFO_EMPTY) == 0){
                mdata = arBus(fifo_data);
                size--;
            }
        }

    }

    static final int CPRG_ADDR    = 0x800000;
    static final int CPRG_INPUT   = 0x800004;
    static final int CPRG_REQUEST = 0x800008;
    static final int CPRG_BUSY    = 0x80000C;

    /**
     * JTAGコマンドを1件実行し、完了を待つ
     */
    public static int dojtag(int addr, int data, int ctl){
        
        // Address and input are written before the request register that uses them.
        awBus(CPRG_ADDR   , addr);
        awBus(CPRG_INPUT  , data );        
        awBus(CPRG_REQUEST, ctl  );
        // Busy-waits on bit 0 of CPRG_BUSY with no timeout.
        while((arBus(CPRG_BUSY) & 0x00000001) != 0)
            ;
        // If any of ctl bits 8-11 are set, the result is read back from CPRG_ADDR; otherwise the
        // input data is returned unchanged.
        if((ctl & 0x00000F00) != 0)
            data = arBus(CPRG_ADDR);
        return data;
    }


    /**
     * DMAエンジンとの同期処理
     */
    protected static int dmaSync(int base_addr){
        maddr = base_addr;	
        // Reads mdata twice at base_addr and returns first minus second, since Java evaluates the
        // left operand first.
        return mdata - mdata;
    }

    /**
     * リセット/停止
     */
    protected static void reset(){
        awBus(DMA_RST, 0xffffffff);

        /* stop mc */
        runMode = 0;
    }

    /**
     * DMAをリセット
     */
    protected static void resetDMA(){
        // All ones are written to DMA_RST twice with a udelay(20) pause between.
        awBus(DMA_RST, 0xffffffff);

        udelay(20);

        awBus(DMA_RST, 0xffffffff);

        /* Init Input Buffer */
        for (int i = 0; i < 8; i++)
            setupDMAi(i,0,0);

        /* Init Output Buffer */
        for (int i = 0; i < 8; i++)
            setupDMAo(i,0,0);

        /* Init Timing Table */
        for (int i = 0; i < 32; i++)
            setupDMAt(i,0);

        // After 8 input and 8 output descriptors and 32 timing entries are zeroed, the timer cycle
        // register is cleared last.
        awBus(TIMER1_CYC, 0);
    }

    /**
     * DMA出力バッファ
     */
    static final int O_BUF = 0xFD800F40;

    /**
     * DMA入力バッファ
     */
    static final int I_BUF = 0xFD800F00;

    /**
     * DMAタイミングテーブル
     */
    static final int N_TBL = 0xFD800000;

    /**
     * 出力バッファを設定する
     */
    static void setupDMAo(int bank, int addr, int data){
        // Each bank is 8 bytes, an address word then a data word: bank 3 is at 0xFD800F40 + 24 =
        // 0xFD800F58; the 8 input banks end at 0xFD800F3F, just below O_BUF.
        maddr = O_BUF + (bank<<3);
        mdata = addr;
        mdata = data;
    }

    /**
     * 入力バッファを設定する
     */
    static void setupDMAi(int bank, int addr, int data){
        maddr = I_BUF + (bank<<3);
        mdata = addr;
        mdata = data;
    }

    /**
     * タイミングテーブルを設定する
     */
    static void setupDMAt(int bank, int value){
        // Timing entries are one word each, so banks 0-31 cover 0xFD800000 to 0xFD80007F.
        maddr = N_TBL + (bank << 2);
        mdata = value;       
    }

    /**
     * バス→RAMの方向へ転送
     */
    static void busr(int iobus, int sdram, int len){
        saddr = iobus;
        maddr = sdram;
        // len is in words; each pass moves one value from sdata to mdata, with both addresses set
        // once beforehand.
        for (int i = 0; i < len; i++)
            mdata = sdata;
    }

    /**
     * RAM→バスの方向へ転送
     */
    static void busw(int iobus, int sdram, int len){
        saddr = iobus;
        maddr = sdram;
        for (int i = 0; i < len; i++)
            sdata = mdata;
    }

    /**
     * RAM上のアドレスと値をバスへ書き込み、ioaddrから読み戻した値をRAMへ格納する
     */
    static void busrwm(int ioaddr, int sdram, int len){
        saddr = ioaddr;
        maddr = sdram;
     
        // Two words are read from the start of the RAM area, a bus address and a value; maddr is
        // then set back so the readbacks overwrite them from the start.
        int vaddr = mdata;
        int vdata = mdata;

        maddr = sdram;

        // Each pass writes vdata to vaddr, waits, then reads ioaddr and stores the result, giving
        // len readbacks.
        for (int i = 0; i < len; i++) {
            saddr =  vaddr;
            sdata =  vdata;
            udelay(20);
            saddr =  ioaddr;
            mdata =  sdata;
        }
    }

    /**
     * 簡易ウェイト
     */
    protected static void udelay(int count){
        // The wait is count times 16 empty iterations, not a fixed time.
        for (int i = 0; i < count; i++)
            for (int j = 0; j < 16; j++)
                ;
    }

    /* シフトと減算による符号付き整数除算 */
    static int divide(int s, int d){
        // The quotient's sign is the XOR of the operand signs; both operands are made positive, so
        // the result truncates toward zero.
        boolean is_sign = s < 0 ;
        if(s < 0) s = -s;
        if(d < 0) {
            d = - d;
            is_sign = !is_sign;
        }
        int r = s, q = 0;

        int bits = 0;
        // bits is the dividend's width rounded up to a multiple of 4, and r ends at 0, ready to
        // build the remainder.
        while(r != 0){
            r >>= 4;
            bits += 4;
        }
        int i=bits;

        // Long division one dividend bit per step from the top: divide(-7, 2) gives bits 4, q
        // steps 0, 0, 1, 3, and returns -3.
        while(0 < i--){
            r = (r << 1) + ((s & (1 << i)) >> i);
            q <<= 1;
            if(r >= d){
                r = r - d;
                q++;
            }
        }
        if(is_sign) q = -q;
        return q;
    }

    /**
     * 外部メモリやレジスタからRAMへの読み出し
     */
    static void memr(int extmem, int sdram, int len){
        // A positive value with any bit above the low 20 selects paged IOCTL_RD transfers; other
        // addresses, including those with bit 31 set such as 0xFD000000, are copied word by word.
        if ((extmem & ~0x000fffff) > 0) {
            int pagesz = 64;
            int sz = len<<2;
            // The byte count goes out in 64-byte pages with the tail last: len 40 is 160 bytes,
            // sent as 64, 64 and 32; len 0 issues one transfer of size 0.
            while (sz > pagesz) {
                maddr = sdram;
                ioadr = extmem;
                ioctl = IOCTL_RD | pagesz;
                sdram += pagesz;
                extmem += pagesz;
                sz -= pagesz;	  
            }
            maddr  = sdram;            /* destination */
            ioadr  = extmem;
            ioctl = IOCTL_RD | sz;
        } 
        else {
            int data;
            // Each word is read at extmem and written at sdram, both advancing 4 bytes, with maddr
            // set before every access.
            for (int i = 0; i < len; i++) {
                maddr  = extmem;
                data = mdata;
                extmem  += 4;
                maddr = sdram;
                mdata = data;
                sdram += 4;
            }
        }
    }

    /**
     * RAMから外部メモリやレジスタへの書き込み
     */
    static void memw(int extmem, int sdram, int len){

        // Same address split and 64-byte paging as memr, with IOCTL_WR and the copy direction
        // reversed.
        if ((extmem & ~0x000fffff) > 0) {
            int pagesz = 64;
            int sz = len << 2;
            while (sz > pagesz) {
                maddr = sdram;
                ioadr = extmem;
                ioctl = IOCTL_WR | pagesz;
                sdram += pagesz;
                extmem += pagesz;
                sz -= pagesz;
            }
            maddr  = sdram;
            ioadr  = extmem;
            ioctl = IOCTL_WR | sz;

        } else {
            int data;
            for (int i = 0; i < len; i++) {
                maddr = sdram;
                data = mdata;
                sdram += 4;
                maddr = extmem;
                mdata = data;
                extmem  += 4;
            }
        }
    }

    /**
     * RAM上の値を順にioadrへ設定して転送を行うメソッド
     */
    static void memi(int sdram, int len){

        for (int i = 0; i < len; i++) {
            maddr  = sdram;
            // Each RAM word becomes the external address of a write; (1>>5)<<5 is 0, so ioctl is
            // IOCTL_WR | 4.
            ioadr  = mdata;
            ioctl = IOCTL_WR | ((1>>5) << 5) | (4);
            sdram += 4;
            // udelay(50) spaces the successive writes.
            udelay(50);
        }
    }

    /*
     * バス/メモリアクセス
     */
    protected static void awBus(int addr, int data){
        // The address register is written before the data register; all bus helpers keep this
        // order.
        saddr = addr;
        sdata = data;
    }

    protected static int arBus(int addr){
        saddr = addr;
        saddr = addr;
        return sdata;
    }

    protected static void awMem(int addr, int data){
        // awMem and arMem follow the same address-then-data order on maddr and mdata.
        maddr = addr;
        mdata = data;
    }

    protected static int arMem(int addr){
        maddr = addr;
        return mdata;
    }

}
