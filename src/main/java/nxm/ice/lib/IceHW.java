/*
 * Holds constants and data layouts for implementing classes such as IceGPS: register, control,
 * DMA, message and heartbeat addresses, bit masks and route bits, target, algorithm-call and I/O
 * entry-point codes, and byte offsets of the FTT and TB blocks. Every interface field is
 * implicitly public static final, so each value here is fixed. The nested classes are implicitly
 * static, and TBStruct and FTTStruct list their fields in the order of the TB_ and FTT_ offsets.
 */
package nxm.ice.lib;

public interface IceHW {
    /**
     * These registers share the 0x02000000 block at 4-byte steps, and the AIMB and AOMB groups are
     * each four consecutive words.
     */
    public int REG_AMDAU	=	0x02000044;
    public int REG_AMCSR	=	0x02000048;
    public int REG_AMDAR	=	0x02000058;
    public int REG_AMDTC	=	0x0200005c;
    public int REG_AIMB1	=	0x02000060;
    public int REG_AIMB2	=	0x02000064;
    public int REG_AIMB3	=	0x02000068;
    public int REG_AIMB4	=	0x0200006c;
    public int REG_AOMB1	=	0x02000070;
    public int REG_AOMB2	=	0x02000074;
    public int REG_AOMB3	=	0x02000078;
    public int REG_AOMB4	=	0x0200007c;


    /**
     * Each flag is a distinct single bit, so flags can be ORed together or tested one at a time.
     */
    public int MCSR_OMB1F	=	0x00010000;
    public int MCSR_IMB1F	=	0x00100000;
    public int MCSR_IFIFO_FULL =	0x10000000;
    public int MCSR_OFIFO_EMPTY=	0x08000000;
    public int MCSR_RFIFO    =	0x00000004;

    public int REG_AFIFO	=	0x02000000;

//Program Target definition

    public int PM_PROC	=	0;
    /**
     * Continues the program-target numbering that starts with PM_PROC at 0 and runs to 7.
     */
    public int PM_HOST	=	1;
    public int PM_HYPA	=	2;
    public int PM_HYPB	=	3;
    public int PM_CORA	=	4;
    public int PM_CORB	=	5;
    public int PM_TUNA	=	6;
    public int PM_TUNB	=	7;

    /**
     * Each control word sets one high bit; TUNC_CTL shares TUNB's top bit and adds 0x00090000, and
     * values of 0x80000000 and above are negative as Java ints.
     */
    public int CORA_CTL	=	0x10000000;
    public int CORB_CTL	=	0x20000000;
    public int TUNA_CTL	=	0x40000000;
    public int TUNB_CTL	=	0x80000000;
    public int TUNC_CTL	=	0x80090000;

//HYP Definitions

    public int GCFPGA_FREQ	=	(6 * 4);
    /**
     * GCFPGA_FREQ and GCFPGA_POFF are word indices 6 and 7 scaled to byte offsets 24 and 28.
     */
    public int GCFPGA_POFF	=	(7 * 4);

//======================================================
// JTAG definitions
//======================================================

    public int JTAG_BASE     =      0x00800000;

    /**
     * JTAG_TMS equals JTAG_BASE, and the other three follow at 4-byte steps.
     */
    public int JTAG_TMS      =      0x00800000;
    public int JTAG_TDI      =      0x00800004;
    public int JTAG_ENA      =      0x00800008;
    public int JTAG_STAT     =      0x0080000c;

//============================================
// Definition for the DMAC
// ===========================================
    public int DMAC_CLOCK		=	0x01004000;
    /**
     * Unlike its neighbours, this is a bit mask (0x10), not an address.
     */
    public int	DMAC_CLOCK_RMEM	=	(0x01 << 4);
    /**
     * DMAC_CTL and DMAC_ROUTE_RST share 0x01008000, and the flag, set and clear registers follow
     * at 4-byte steps.
     */
    public int DMAC_CTL		=	0x01008000;
    public int DMAC_ROUTE_RST	=	0x01008000;
    public int DMAC_ROUTE_FLG	=	0x01008004;
    public int DMAC_ROUTE_SET	=	0x01008008;
    public int DMAC_ROUTE_CLR	=	0x0100800C;

// Route bits

    public int ROUTE_CA2HA   =    	0x00000001;
    /**
     * Each route bit is a distinct power of two from bit 0 to bit 31, so routes combine with OR;
     * ROUTE_R2TB is bit 31 and so negative as an int.
     */
    public int ROUTE_CB2HA   =    	0x00000002;
    public int ROUTE_CA2HB   =    	0x00000004;
    public int ROUTE_CB2HB   =    	0x00000008;
    public int ROUTE_HA2CA   =    	0x00000010;
    public int ROUTE_HB2CA   =    	0x00000020;
    public int ROUTE_HA2CB   =    	0x00000040;
    public int ROUTE_HB2CB   =    	0x00000080;
    public int ROUTE_TA2HA   =    	0x00000100;
    public int ROUTE_CA2TA   =    	0x00000200;
    public int ROUTE_CB2TB   =    	0x00000400;
    public int ROUTE_TB2HB   =    	0x00000800;
    public int ROUTE_HA2TA   =    	0x00001000;
    public int ROUTE_HB2TA   =    	0x00002000;
    public int ROUTE_HA2TB   =    	0x00004000;
    public int ROUTE_HB2TB   =    	0x00008000;
    public int ROUTE_PR2R    =    	0x00010000;
    public int ROUTE_HP2R    =    	0x00020000;
    public int ROUTE_HA2R    =    	0x00040000;
    public int ROUTE_HB2R    =    	0x00080000;
    public int ROUTE_CA2R    =    	0x00100000;
    public int ROUTE_CB2R    =    	0x00200000;
    public int ROUTE_TA2R    =    	0x00400000;
    public int ROUTE_TB2R    =    	0x00800000;
    public int ROUTE_R2PR    =    	0x01000000;
    public int ROUTE_R2HP    =    	0x02000000;
    public int ROUTE_R2HA    =    	0x04000000;
    public int ROUTE_R2HB    =    	0x08000000;
    public int ROUTE_R2CA    =    	0x10000000;
    public int ROUTE_R2CB    =    	0x20000000;
    public int ROUTE_R2TA    =    	0x40000000;
    public int ROUTE_R2TB    =    	0x80000000;


// Route flags

    public int ROUTF_HPFDP   =    0x00000010;
    /**
     * The route flags are also single bits and can be combined with OR.
     */
    public int ROUTF_HXFDP   =    0x00000020;
    public int ROUTF_CXFDP   =    0x00000040;
    public int ROUTF_TXFDP   =    0x00000080;
    public int ROUTF_TX2HX   =    0x00001000;
    public int ROUTF_CX2HX   =    0x00002000;
    public int ROUTF_TXAOB   =    0x00020000;


//============================================================
// DMA system
// ===========================================================

    public int DMA_TO            =0xfd800000;
    /**
     * The four per-target XI entries sit 8 bytes apart from 0xfd800f20, between DMA_XI and DMA_XO.
     */
    public int DMA_XI            =0xfd800f00;
    public int DMA_XO            =0xfd800f40;
    public int DMA_TX            =0xfd800f60;
    public int DMA_XI_HYPA       =0xfd800f20;
    public int DMA_XI_HYPB       =0xfd800f28;
    public int DMA_XI_TUNA       =0xfd800f30;
    public int DMA_XI_TUNB       =0xfd800f38;

//========================================================
// MSG space
// =======================================================

    public int MSG               =0xfd000000;

//======================================================
// Heartbeat location
//======================================================

    public int HBT               =0xfd00fff8;

    /**
     * IOC_ADDR is bit 22, while HYP_SHF is a shift count of 26, not an address.
     */
    public int IOC_ADDR	=	0x00400000;

    public int HYP_SHF	=	26;

    /**
     * The read and write flags are bits 16 and 17.
     */
    public int IOCTL_RD	=	0x00010000;
    public int IOCTL_WR	=	0x00020000;

// Definitions for algorithm calls

    public int ALG_INIT	=	0;
    /**
     * The call codes run 0 to 3 as init, open, process, close; ALG_DONE reuses 0, so a 0 alone
     * does not tell ALG_INIT from ALG_DONE.
     */
    public int ALG_OPEN	=	1;
    public int ALG_PROCESS=	2;
    public int ALG_CLOSE	=	3;
    public int ALG_DONE	=	0;

// Predefined IO entry points

    public int IOPT_NONE	=	0;
    /**
     * Apart from IOPT_NONE at 0, these entry-point codes are not consecutive.
     */
    public int IOPT_TUNER	=	4;
    public int IOPT_CORE	=	7;
    public int IOPT_TBANK	=	8;
    public int IOPT_MCORE=	9;

    /**
     * As implicitly final fields, sbus and mbus stay null and cannot be reassigned.
     */
    public int[] sbus = null;
    public int[] mbus = null;

    public int NBANK	=	16;

// FTT structure offsets

    public int FTT_LOC	=	1152;
    /**
     * The FTT block starts at FTT_LOC (1152) and is FTT_SIZEOF (384) bytes long, so it ends where
     * ALG_LOC (1536) begins; FTT_STAGES shares its first word.
     */
    public int FTT_SIZEOF	=	384;
    public int ALG_LOC	=	1536;
    public int FTT_STAGES	=	1152;
    public int FTT_ACTIVE	=	1156;
    public int FTT_CSTAGE	=	1160;
    public int FTT_LSTAGE	=	1164;
    public int FTT_BUSY	=	1168;
    public int FTT_CHANTOP	=	1172;
    public int FTT_BITS	=	1176;
    public int FTT_SPEED	=	1180;
    /**
     * FTT_TADDR at 1184 leaves 64 bytes (16 words) before FTT_TB0. The three TB blocks sit
     * TB_SIZEOF (80) bytes apart at 1248, 1328 and 1408, and FTT_OMODA follows the last one at
     * 1488.
     */
    public int FTT_TADDR	=	1184;
    public int FTT_TB0	=	1248;
    public int FTT_TB1	=	1328;
    public int FTT_TB2	=	1408;
    public int FTT_OMODA	=	1488;
    public int FTT_OMODB	=	1492;
    public int FTT_DCA0	=	1496;
    public int FTT_DCA1	=	1500;
    public int FTT_TBCTL	=	1504;
    public int FTT_BASE	=	1508;
    /**
     * FTT_ADDR is the last word, ending at 1516, 20 bytes before ALG_LOC.
     */
    public int FTT_ADDR	=	1512;

// TB structure offsets

    public int TB_SIZEOF	=	80;
    /**
     * Twenty 4-byte fields at offsets 0 to 76 fill TB_SIZEOF's 80 bytes.
     */
    public int TB_MCHAN	=	0;
    public int TB_NCHAN	=	4;
    public int TB_DEC	=	8;
    public int TB_CPC	=	12;
    public int TB_XFER	=	16;
    public int TB_CONS	=	20;
    public int TB_PROD	=	24;
    public int TB_CHAN	=	28;
    public int TB_INDEX	=	32;
    public int TB_PCFG	=	36;
    public int TB_PSTRT	=	40;
    public int TB_PSIZE	=	44;
    public int TB_PMASK	=	48;
    public int TB_PINDX	=	52;
    public int TB_PHINC	=	56;
    public int TB_DPHINC	=	60;
    public int TB_TPHINC	=	64;
    public int TB_TDPHINC	=	68;
    public int TB_TPHASE	=	72;
    public int TB_TDPHASE	=	76;

    /**
     * As a member of an interface, Message is implicitly public and static; its ints start at 0
     * and data starts null.
     */
    public class Message {
        public int key, node, head, addr;
        public int[] data;

   }

   /**
    * DMAStruct holds its settings and counters as plain int fields that start at 0.
    */
   class DMAStruct {
      public int haddr, hsize, hindex, hcycle, caddr, csize, cindex, ccycle,
      stat, dir, todo, block, cntrl, tcbp, reg, mcsr, enb, enbx, mcfg, mcfgx,
      err, miss, iper, multi,
      hxfer, hxfes, cxfer, cxfes, cindp, hindp, cind, hind, type, port,
      bits, dec, rate, gain, fcny, frame, master, slave, feed, tcoff, alg,
      appp, chain, flags;
   }
   
   /**
    * DMAChannel is the type of FTTStruct's dca0 and dca1, which match FTT_DCA0 and FTT_DCA1.
    */
   class DMAChannel {
       public int cur, cfg;
   }
    
   /**
    * Fields appear in the same order as the TB_ offsets, from mchan at 0 to tdphase at 76.
    */
   class TBStruct {
       public int mchan, nchan, dec, cpc, xfer, cons, prod, chan, index, pcfg, pstrt,
       psize, pmask, pindx, phinc, dphinc, tphinc, tdphinc, tphase, tdphase;
   }
    
    /**
     * Fields follow the FTT_ offsets in order; the taddr and tb arrays start null and must be
     * allocated before use.
     */
    class FTTStruct {
        public int stages, active, cstage, lstage, busy, chantop, bits, speed;
        public int taddr[];
        public TBStruct tb[];
        public int omoda, omodb;
        public DMAChannel dca0, dca1;
        public int tbctl, base, addr;
    }    
}
