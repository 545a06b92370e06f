package nxm.ice.lib;

/**
 ** DevIce is a class for interfacing with hardware resident
 ** on a host system's PCI bus.  Typical uses are connecting to 
 ** high speed data capture/playback equipment.
 */
public class DevIce {
  protected long   handle;
  protected static boolean useNative;

  //-- Device types (for init)
  public static final int ICEPIC1 = 1;
  public static final int ICEPIC2 = 2;
  public static final int ICEPIC3 = 3;
  public static final int ICEPIC4 = 4;
  public static final int ICEPIC5 = 5;
  public static final int ICEPIC6 = 6;
  public static final int ICEPIC7 = 7;
  public static final int ICEMBT2 = 8;
  public static final int ICEMBT3 = 9;
  public static final int ICEMBT4 = 10;
  public static final int ICEMBT5 = 11;
  public static final int ICESLIC3 = 12;

  /**
   * Names are in type order, so a type value is its 1-based position; ICEPIC3 is the third entry.
   */
  public static String cardList = "ICEPIC1,ICEPIC2,ICEPIC3,ICEPIC4,ICEPIC5,ICEPIC6,ICEPIC7,ICEMBT2,ICEMBT3,ICEMBT4,ICEMBT5,ICESLIC3";
 
  //--- I/O Ports
  public static final int IOPT_NONE     = 0;
  public static final int IOPT_SERIAL   = 1;
  public static final int IOPT_LINK     = 2;
  public static final int IOPT_MODULE   = 3;
  public static final int IOPT_TUNER    = 4;
  public static final int IOPT_INTERNAL = 5;
  public static final int IOPT_EXTERNAL = 6;
  public static final int IOPT_CORE     = 7;
  public static final int IOPT_TBANK    = 8;
  public static final int IOPT_MCORE    = 9;
  public static final int IOPT_TEST     = 10;

  /**
   * Names are in value order from IOPT_SERIAL (1). IOPT_NONE has no entry.
   */
  public static String   ioptList = "SERIAL,LINK,MODULE,TUNER,INTERNAL,EXTERNAL,CORE,TBANK,MCORE,TEST";

  //--- I/O Module Types
  public static final int IOMT_TEST     = -100;
  public static final int IOMT_NONE     = 0;
  public static final int IOMT_E2D      = -1;  //-- ICEpic
  public static final int IOMT_LV2D     = -2;  //-- ICEpic (DM)
  public static final int IOMT_A2D      = -3;  //-- ICEpic (DM)
  public static final int IOMT_CXD      = -4;  //-- ICEpic (DM)
  public static final int IOMT_T2D      = -5;  //-- ICEpic (DM)
  public static final int IOMT_UXD      = -6;  //-- ICEpic (DM)
  public static final int IOMT_VXD      = -7;  //-- ICEpic (DM)
  public static final int IOMT_DR2D     = -8;  //-- ICEpic
  public static final int IOMT_PSE2D    = -9;  //-- ICEpic
  public static final int IOMT_DXFPDP   = -10; //-- docsharc6
  public static final int IOMT_DXFPQC   = -11; //-- Windsharc  
  public static final int IOMT_DXUDP    = -12; //-- Shasharc  
  public static final int IOMT_SNTXD    = -13; //-- Shasharc sonet
  public static final int IOMT_SDDSXD   = -14; //-- Shasharc sonet
  public static final int IOMT_GXD      = -15; //-- Shasharc legacy (SMR)
  public static final int IOMT_NFXD     = -16; //-- Shasharc legacy (NF)
  public static final int IOMT_CDR2D    = -17; //-- Shasharc legacy (Cyclone recorder)
  public static final int IOMT_LB2D     = -18; //-- Windsharc 3 (DM)
  public static final int IOMT_FLZRXD   = -19; //-- Windsharc 4 (DM)
  public static final int IOMT_RFXD     = -20; //-- Windsharc 4 (DM)
  public static final int IOMT_MSASXD   = -21; //-- Windsharc 4 (DM)
  public static final int IOMT_DSFPXD   = -22; //-- Windsharc 4 (DM) dual SFP
  public static final int IOMT_SFPXD    = -23; //-- Windsharc 4 (DM) single SFP
  public static final int IOMT_SFPPXD   = -24; //-- Windsharc 4 (DM) SFP + Foxtrot
  public static final int IOMT_SE2D     = -25; //-- Shasharc 6 (ES)
  public static final int IOMT_TGSDDS2D = -26; //-- TG4
  public static final int IOMT_AWG2D    = -27; //-- AWG (TG4)
  public static final int IOMT_UFLZXD   = -28; //-- Windsharc 4 (DM)
  public static final int IOMT_GPSXD    = -29; //-- GPS (TG4, Windsharc 4)

  /**
   * Entry n names module type -n, e.g. the third entry is IOMT_A2D (-3). IOMT_TEST has no entry.
   */
  public static String imtList = "E2D,LV2D,A2D,CXD,T2D,UXD,VXD,DR2D,PSE2D,FPDPXD,FPQCXD,UDPXD,SNTXD,SDDSXD,GXD,NFXD,CDR2D,LB2D,FLZRXD,RFXD,MSASXD,DSFPXD,SFPXD,SFPPXD,ES2D,TGSDDSXD,AWG2D,UFLZXD,GPS";

  public static final int IOMT_D2E	    = 1;   //-- ICEpic
  public static final int IOMT_D2LV	    = 2;   //-- ICEpic (DM)
  public static final int IOMT_D2A	    = 3;   //-- ICEpic (DM)
  public static final int IOMT_DXC	    = 4;   //-- ICEpic (DM)
  public static final int IOMT_D2T	    = 5;   //-- ICEpic (DM)
  public static final int IOMT_DXU	    = 6;   //-- ICEpic (DM)
  public static final int IOMT_DXV	    = 7;   //-- ICEpic (DM)
  public static final int IOMT_D2DR     = 8;   //-- ICEpic
  public static final int IOMT_D2PSE    = 9;   //-- ICEpic
  public static final int IOMT_FPDPXD   = 10;  //-- docsharc6
  public static final int IOMT_FPQCXD   = 11;  //-- windsharc  
  public static final int IOMT_UDPXD    = 12;  //-- shasharc  
  public static final int IOMT_DXSNT    = 13;  //-- shasharc sonet
  public static final int IOMT_DXSDDS   = 14;  //-- shasharc sonet
  public static final int IOMT_DXG      = 15;  //-- shasharc legacy (SMR)
  public static final int IOMT_DXNF     = 16;  //-- shasharc legacy (NF)
  public static final int IOMT_D2CDR    = 17;  //-- shasharc legacy (Cyclone recorder)
  public static final int IOMT_D2LB     = 18;  //-- windsharc 3 (DM)
  public static final int IOMT_DXFLZR   = 19;  //-- windsharc 4 (DM)
  public static final int IOMT_DXRF     = 20;  //-- windsharc 4 (DM)
  public static final int IOMT_DXMSAS   = 21;  //-- windsharc 4 (DM)
  public static final int IOMT_DXDSFP   = 22;  //-- windsharc 4 (DM)
  public static final int IOMT_DXSFP    = 23;  //-- windsharc 4 (DM)
  public static final int IOMT_DXSFPP   = 24;  //-- windsharc 4 (DM)
  public static final int IOMT_D2SE     = 25;  //-- shasharc 6 (ES)
  public static final int IOMT_D2TGSDDS = 26;  //-- shasharc 6 (TG)
  public static final int IOMT_D2AWG    = 27;  //-- Arbitrary Wave Gen (TG)
  public static final int IOMT_DXUFLZ   = 28;  //-- windsharc 4 (DM)
  public static final int IOMT_GPS      = 29;  //-- GPS (TG4, Windsharc 4)
  public static final int IOMT_DIODE    = 30;  //-- Test Point Tunnel Diode

  /**
   * Entry n names module type n, from IOMT_D2E (1) to IOMT_DIODE (30).
   */
  public static String omtList = "D2E,D2LV,D2A,DXC,D2T,DXU,DXV,D2DR,D2PSE,DXFPDP,DXFPQC,DXUDP,DXSNT,DXSDDS,DXG,DXNF,D2CDR,D2LB,DXFLZR,DXRF,DXMSAS,DXDSFP,DXSFP,DXSFPP,DXD2SE,TGSDDSXD,D2AWG,DXUFLZ,GPS,DIODE";

  //-- Maps Alt Types + Core (MTYPE2 values)
  public static final int PMT_DTDM   = 1;     //-- Mercury PM
  public static final int PMT_DTDMX  = 2;     //-- Savage5 (Love, dt/dx based)
  public static final int PMT_ZPPM   = 3;     //-- Mercury AltCom (IOC + PMM or PM)
  public static final int PMT_S6M    = 4;     //-- ShaSharc6 AltCore
  public static final int PMT_V5M    = 5;     //-- WindSharc3 Alt Core
  public static final int PMT_V6M    = 6;     //-- WindSharc4 Alt Core
  /**
   * Entry n names PMT value n.
   */
  public static String pmList  = "DTDM,DTDMX,ZPPM,S6M,V5M,V6M";

  //---- DmaFunc Mode Names
  public static final int  DMA_ENABLE        = -20;
  public static final int  DMA_LOADNSPIN     = -19;
  public static final int  DMA_STATUS_W64    = -18;
  public static final int  DMA_ONDEMAND      = -17;
  public static final int  DMA_BURY          = -16;
  public static final int  DMA_KILL          = -15;
  public static final int  DMA_LOOP          = -14;
  public static final int  DMA_POLL          = -13;
  public static final int  DMA_ACTIVE        = -12;
  public static final int  DMA_RESHOT        = -11;
  public static final int  DMA_LOST          = -10;
  public static final int  DMA_CANCEL        = -9;
  public static final int  DMA_RESET         = -8;
  public static final int  DMA_LOAD          = -7;
  public static final int  DMA_CYCLE         = -5;
  public static final int  DMA_STATUS        = -4;
  public static final int  DMA_WAIT          = -3;
  public static final int  DMA_CONTINUOUS    = -2;
  public static final int  DMA_SPIN          = -1;
  public static final int  DMA_STOP          = 0;
  public static final int  DMA_ONESHOT       = 1;
  
  //---- I/O Port Flags, Filter Flags
  public static final int FLG_TEST   	     = 0x00000001;   //- Port is not configured
  public static final int FLG_NOBRK  	     = 0x00000002;   //- No Breaks in Frame
  public static final int FLG_BIGEND 	     = 0x00000004;   //- Pack large words big endian
  public static final int FLG_HS     	     = 0x00000008;   //- Port is high speed only 0=all module
  public static final int FLG_MUXCLK 	     = 0x00000010;   //- Use Generic Clk (8249/40/60 -- GClk)
  public static final int FLG_INTCLK 	     = 0x00000020;   //- Use INT clock, enable on dual outputs
  public static final int FLG_TC     	     = 0x00000040;   //- Insert Time code  (in/out)
  public static final int FLG_LOOP   	     = 0x00000080;   //- Turn on Loopback on sender side
  public static final int FLG_NOLOCK 	     = 0x00000100;   //- Don't assert e_lock on outflows
  public static final int FLG_DISABLE	     = 0x00000200;   //- Disable I/O Port
  public static final int FLG_VERBOSE	     = 0x00000400;   //- Verbose
  public static final int FLG_NCCLK  	     = 0x00000800;   //- Use NC clock when routing FC frames w/ Frame vals 
  public static final int FLG_BOOT   	     = 0x00001000;   //- Testing
  public static final int FLG_TUNER  	     = 0x00002000;   //- 8271/8249 5xTU4_1 Tuner (GC)
  public static final int FLG_CLKI   	     = 0x00004000;   //- Invert data w/ clock (E/a2D)
  public static final int FLG_MSBI   	     = 0x00008000;   //- Invert MSBs
  public static final int FLG_VHS    	     = 0x00010000;   //- Uses v_hs instead of e_hs 
  public static final int FLG_DUAL   	     = 0x00020000;   //- Route a separate d_xx for each rx data bit
  public static final int FLG_MUX    	     = 0x00040000;   //- Mux e_i / e_q data onto single bus
  public static final int FLG_ALT    	     = 0x00080000;   //- Use v_clk (+ e_val s/w lock for SDDS)
  public static final int FLG_SGO    	     = 0x00100000;   //- Only one module uses e_go (SDDS only)  
  public static final int FLG_TGO    	     = 0x00200000;   //- Slave txs GO, i.e. use e_shd0 for e_go
  public static final int FLG_GGO    	     = 0x00400000;   //- Slave rxs GO
  public static final int FLG_XGO    	     = 0x00800000;   //- Use extern Go ala RouteXIN..
  public static final int FLG_BIT0   	     = 0x10000000; 
  /**
   * Equal to FLG_BIT0 | FLG_BIT4.
   */
  public static final int FLG_BIT1   	     = 0x30000000; 
  public static final int FLG_BIT4   	     = 0x20000000; 
  public static final int FLG_RGO    	     = 0x40000000;   
  /**
   * Bit 31, so this constant is negative as an int.
   */
  public static final int FLG_INIT   	     = 0x80000000;   //- Generic Init value
  
  /**
   * Names follow bit order from bit 0 to bit 23, then bits 28 to 31 (Bit0, Bit4, RGo, Init).
   * FLG_BIT1 has no entry.
   */
  public static final String flagList           = "Test,NoBrk,BigEnd,HS,MuxClk,IntClk,TC,Resv,NoLock,Disable,Verbose,NcClk,Boot,Tuner,ClkInv,MsbInv,VHS,Dual,Mux,Alt,SGo,TGo,GGo,XGo,Bit0,Bit4,RGo,Init"; 

  public static final int FLG_XTGO         =  (FLG_XGO | FLG_TGO); 
  public static final int FLG_STGO         =  (FLG_SGO | FLG_TGO); 
  public static final int FLG_XSTGO        =  (FLG_STGO | FLG_XGO); 

  /**
   * Bits 24 to 27 are reused by each group below, so a value's meaning depends on which call
   * receives the flags.
   */
  public static final int FLG_NOWAIT       =  0x01000000;
  public static final int FLG_LINK         =  0x02000000;

  public static final int FLG_FTUN = 0x01000000;      //-- DTS-Tuner w/ 4.1GHz osc  
  public static final int FLG_DTUN = 0x02000000;      //-- DTS-Tuner ala 180/186
  public static final int FLG_GTUN = 0x04000000;      //-- DTS-Tuner w/ TI clock gen (67)
  public static final int FLG_MTUN = 0x08000000;      //-- DTS Mercury (PM) w/ TI clock gen (67)

  public static final int FLG_TCINTERP     = 0x01000000; //- LUT/filter Tc,  parm
  public static final int FLG_TCDELTA      = 0x02000000; //- LUT/filter Tc, parm (delta mode)  

  public static final int FLG_INFO         =  0x01000000; //- Show Driver Specific Info
  public static final int FLG_XFER         =  0x02000000; //- Force PKT_DMA xfers for Word/Data Read/Write

  public static final int FLG_SHARC        =  0x01000000; //- For Sharcs 
  public static final int FLG_IOC          =  0x02000000; //- For IOC

  /**
   * From here on, bits 24 to 27 hold codes rather than separate bits; FLG_PM equals FLG_SHARC |
   * FLG_IOC.
   */
  public static final int FLG_PM           =  0x03000000; //- Generic PM will usually be a Mercury PM
  public static final int FLG_FC           =  0x04000000; //- Fibre Channel
  public static final int FLG_PPC          =  0x05000000; //- PowerPC
  public static final int FLG_FLASH        =  0x06000000; //- Download Flash Only
  public static final int FLG_MOD          =  0x08000000; //- Download Module Only (no load)
  public static final int FLG_STRATIX      =  0x09000000; //- ShaSharc Rev2 UiP 
  public static final int FLG_VIRTEX       =  0x0A000000; //- Old Style Virtex load flags

  /**
   * These filter flags share values with the port flags above; FLG_UFILT equals FLG_TEST.
   */
  public static final int FLG_UFILT        =  0x00000001; //- xxx_UINT filter flag 
  public static final int FLG_UCFIR        =  0x00000002; //- use uc mux'er on cfir output (value mux)
  public static final int FLG_NCFIR        =  0x00000004; //- xx_NCOnly cfir filter flag 
  public static final int FLG_PFIR4        =  0x00000008; //- WS-Enhanced PFir
  public static final int FLG_AOVSR        =  0x00000010; //- CFir filter ALREADY OverSAmpled
  public static final int FLG_POVSR        =  0x00000020; //- CFir filter SHOULD BE OverSR by caller
  public static final int FLG_ITDEC        =  0x00000040; //- Itpol Decimator w/ FIRs
  public static final int FLG_RESAMP       =  0x00000080; //- ReSamp w/ FIRs
  public static final int FLG_DSYNC        =  0x00000100; //- Diversity
  public static final int FLG_TALT1        =  0x00000200; //- TxAlt for TCAltCoeff in buf32k
  public static final int FLG_FSYNC        =  0x00000400; //- swap d_sync as v_sync out
  public static final int FLG_GSYNC        =  0x00000800; //- swap d_sync as v_go out
  public static final int FLG_TBANK        =  0x00001000; //- Pass sync(s) to other tbanks
  public static final int FLG_URFIR        =  0x00002000; //- Use tBank R[i q] UFirs
  /**
   * Names follow bit order from FLG_UFILT (bit 0) to FLG_URFIR (bit 13).
   */
  public static final String tflagList     = "UFilt,UCFir,NCFir,PFir4,AOVSR,POVSR,ITDec,Resamp,DSync,TAlt1,FSync,GSync,TBank,URFir"; 


  
  //-- PPc Initialization (reset vs boot)
  public static final int FLG_PPC_MEM  =      0x00000000; 
  public static final int FLG_PPC_BUS  =      0x00000001; 
  public static final int FLG_CTL_BUS  =      0x00000002; 

  //-------------------- Tuner Options Mask
  public static final String RfOptsList = "Enable,XRef,XADClk,Atten,LNA,DCS,AIS,AGC,BBAmp";


//---------------------------------------------------------------------------- 
//                            DCB Member Key Types
//---------------------------------------------------------------------------- 
  public static final int KEY_RATE          = 1;
  public static final int KEY_FREQ          = 2;
  public static final int KEY_DEC           = 3;
  public static final int KEY_GAIN          = 4;
  public static final int KEY_OVSR          = 5;
  public static final int KEY_FRAME         = 6;
  public static final int KEY_ALG           = 7;
  public static final int KEY_FEED          = 8;
  public static final int KEY_TCOFF         = 9;
  public static final int KEY_FLAG          = 10;
  public static final int KEY_SWAP          = 11;
  public static final int KEY_CHAIN         = 12;
  public static final int KEY_RATIO         = 13;
  public static final int KEY_MCFG          = 14;
  public static final int KEY_BREAK         = 15;
  public static final int KEY_CHAN          = 16;
  public static final int KEY_ACTIVE        = 17;
  public static final int KEY_DELAY         = 18;
  public static final int KEY_PKTLEN        = 19;
  public static final int KEY_DFREQ         = 20;
  public static final int KEY_PRCCLK        = 21;
  public static final int KEY_IOCCLK        = 22;
  public static final int KEY_ICLK          = 23;
  public static final int KEY_CCLK          = 24;
  public static final int KEY_MCLK          = 25;
  public static final int KEY_PCLK          = 26;
  public static final int KEY_TUNCLK        = 27;


  public static final int KEY_CLKI          = 31;
  public static final int KEY_MSBI          = 32;
  public static final int KEY_BIT           = 33;
  public static final int KEY_BITS          = 34;
  public static final int KEY_CLKDLY        = 35;
  public static final int KEY_ATCCALIB      = 36;

  public static final int KEY_NODMA         = 37;
  public static final int KEY_TODO          = 38;
  public static final int KEY_GAP          = 39;


  public static final int KEY_FLGBSET       = 41;
  public static final int KEY_FLGBCLR       = 42;
  public static final int KEY_TFLGBSET      = 43;
  public static final int KEY_TFLGBCLR      = 44;


  public static final int KEY_NFREQ         = 51;  //-- Nominal Freq
  public static final int KEY_NDEC          = 52;  //-- Nominal Dec
  public static final int KEY_HUNG          = 53;
  public static final int KEY_CRC32         = 54;
  public static final int KEY_SEQERR        = 55;
  public static final int KEY_SEQFILL       = 56;
  public static final int KEY_PKTHDR        = 57;
  public static final int KEY_NRATIO		= 58;  //-- [PCI6MP]
  public static final int KEY_INBYTE        = 59;
  public static final int KEY_INBYTE_W64    = 60;
  public static final int KEY_RFFREQ        = 61;  //-- LMX2531
  public static final int KEY_RFGAIN        = 62;  //-- LMX2531 IF Gain 0-255
  public static final int KEY_RFBW          = 63;  //-- LMX2531 L_dn R_factor			
  public static final int KEY_RFOPTS        = 64;  //-- LMX2531 Options    			
  public static final int KEY_RFATTN        = 65;  //-- LMX2531 Attenuator    			
  public static final int KEY_RFPWR         = 66;  //-- LMX2531 OnOff (1 == On)   			
  
  public static final int KEY_RFAIS         = 67; //-- AGC Delta in dB (+ size AIS)
  public static final int KEY_RFCAIS        = 68; //-- AGC Cur Dly and Enable (+ size AIS)
  public static final int KEY_TCXO          = 69; //-- TI clock gen xtal voltage (0-255)
  public static final int KEY_AGCTC         = 70; //-- AGC  time const (0-15, Defaults to 5)
  public static final int KEY_AGCCF         = 71; //-- AGC Corr Factor (0-127) Mask(128)
  public static final int KEY_MGAIN         = 72; //-- Manual Gain (0-255)
  public static final int KEY_MFREQ         = 73; //-- Manual Frequency (-1 for auto offset)
  public static final int KEY_NTPOFF        = 74; //-- ICEMBT3 (TG4)
  public static final int KEY_GPS           = 75; //-- GPS IO Port Key
  public static final int KEY_SYSMON        = 76; //-- System Monitor Map DMA enable/disable Key
  
  public static final int KEY_CTYPE         = 101;
  public static final int KEY_PTYPE         = 102;
  public static final int KEY_PINDEX        = 103;
  public static final int KEY_MTYPE   	    = 104;
  public static final int KEY_MREV          = 105;
  public static final int KEY_TEMP          = 106;
  public static final int KEY_CHNS          = 107;
  public static final int KEY_CPC           = 108;
  public static final int KEY_STATUS        = 109;
  public static final int KEY_VERSION       = 110;	
  public static final int KEY_MCHNS         = 111;
  public static final int KEY_CBUFSZ        = 112;
  public static final int KEY_IOCTYPE       = 113;	
  public static final int KEY_TINC          = 114;
  public static final int KEY_DRIVER        = 115;
  public static final int KEY_TCMODE        = 116;
  public static final int KEY_IDCODE        = 117;
  public static final int KEY_UIDCODE       = 118;
  public static final int KEY_USER1         = 119;
  public static final int KEY_USER2         = 120;
  public static final int KEY_PMSTAT        = 121;
  public static final int KEY_BSCAN         = 122;


  public static final int KEY_PMTYPE1       = 195; 	                                         
  public static final int KEY_PMTYPE2       = 196; 	
  public static final int KEY_PM1CODE       = 197; 	
  public static final int KEY_PM2CODE       = 198; 	
  
  public static final int KEY_PMTYPE        = 125; 	
  public static final int KEY_PMCODE        = 126; 	
  public static final int KEY_CONFIG        = 127; 	
  public static final int KEY_DETECT        = 128; 
  public static final int KEY_QALLOC        = 129;
  public static final int KEY_VERBOSE       = 130; //-- driver dependent
  public static final int KEY_RSTIME        = 131;
  public static final int KEY_TPOE          = 132;
  public static final int KEY_ROUTE         = 133;
  public static final int KEY_TIMEOUT       = 134; 
  public static final int KEY_PMHBT         = 135;
  public static final int KEY_GCHIP         = 136;
  public static final int KEY_JTAGPORT      = 137;
  public static final int KEY_FPGAREV       = 138;
  public static final int KEY_FPGASIG       = 139;
  
  public static final int KEY_TPD           = 140;
  public static final int KEY_TPDX          = 141;
  public static final int KEY_RMPL          = 142;
  public static final int KEY_WMPL          = 143;
  public static final int KEY_ROUTF         = 144;
 
  public static final int KEY_DMACHK        = 145; // Set/Get DMA address verify flag
  public static final int KEY_DMAOFF        = 146;
  public static final int KEY_STATE         = 147; // returns Dev state
  public static final int KEY_DUMP          = 148; // Start Dump session
  public static final int KEY_MBITS         = 149;
  public static final int KEY_TPSR          = 150; // ticks per sample rate
  public static final int KEY_MPCIO         = 151; // enable multiple PCI transfers on update
  public static final int KEY_CUID          = 152;
  /**
   * Same key number as KEY_CUID.
   */
  public static final int KEY_EMT           = KEY_CUID; // expansion module type
  
  public static final int KEY_MTYPE1        = 191;  
  public static final int KEY_MTYPE2        = 192;  
  public static final int KEY_MREV1         = 193;  
  public static final int KEY_MREV2         = 194;  
  
  //-------------------- PCI Keys
  public static final int KEY_PCICLK        = 201;
  public static final int KEY_PCIBUS        = 202;
  public static final int KEY_PCIBW         = 203;
  public static final int KEY_PCIREV        = 204;
  public static final int KEY_PFIFO         = 205;
  public static final int KEY_AFIFO         = 206;
  public static final int KEY_PCINACK       = 207;
  
  //-------------------- IP Keys for FC
  public static final int KEY_IPADDR        = 401;
  public static final int KEY_IPCONN        = 402;
  public static final int KEY_IPDISC        = 403;
  public static final int KEY_IPVLAN        = 404; // use any number (upper word) for vlan

  //-------------------- Key Group Args
  public static final int KEY_IOC           = 0x1000;
  /**
   * Same value as KEY_IOC.
   */
  public static final int KEY_IOCIOM        = 0x1000;
  public static final int KEY_IOCALG        = 0x1010;
  public static final int KEY_IOCRAM        = 0x1020;
  public static final int KEY_MOD           = 0x2000;
  public static final int KEY_APP           = 0x4000; 
  public static final int KEY_FLASH         = 0x8000; 
  public static final int KEY_CORE          = 0x1000000; 
  public static final int KEY_MCORE         = 0x2000000; 

  public static final int KEY_ARGS          = 300 ;
  public static final int KEY_NULL          = -1 ;

  protected static String[] keys= {"ACTIVE","CTYPE","VERSION","RATE","FREQ","DEC","GAIN"};


//---------------------------------------------------------------------------- 
//                              Algorithms
//---------------------------------------------------------------------------- 
  public static final int ALG_NULL           = 0;
  public static final int ALG_NOOP           = 1;
  public static final int ALG_USER           = 2;
  public static final int ALG_SWAP           = 3;
  public static final int ALG_LUT            = 4;
  public static final int ALG_AM             = 5;
  public static final int ALG_FM             = 6;
  public static final int ALG_PM             = 7;
  public static final int ALG_PSK            = 8;
  public static final int ALG_QPSK           = 9;
  public static final int ALG_TTDM           = 10;
  
  /**
   * Entry n names algorithm n, from ALG_NOOP (1) to ALG_QPSK (9). ALG_NULL and ALG_TTDM have no
   * entry.
   */
  public static final String algList             = "NOOP,USER,SWAP,LUT,AM,FM,PM,PSK,QPSK"; 


//---------------------------------------------------------------------------- 
//                              TC Modes 
//---------------------------------------------------------------------------- 
  public static final int TCM_OFF            = 0;
  public static final int TCM_CPU            = 1;
  public static final int TCM_ZTC            = 2;
  public static final int TCM_SDN            = 3; //-- Symmetricom 
  public static final int TCM_SMS            = 4; //-- Spectracom
  public static final int TCM_DTL            = 5; //-- Datel
  public static final int TCM_IRB            = 6; //-- IRIG-B
  public static final int TCM_SDDS           = 7;
  public static final int TCM_FILE           = 8;
  /**
   * Entry n names TC mode n. TCM_OFF has no entry.
   */
  public static final String tcmodeList          = "CPU,ZTC,SDN,SMS,DTL,IRB,SDDS,FILE"; 


  //-- TC return codes
  public static final int TC_OKNC            = 2;   //-- No Computed MTC is ready (but e_shd0 is)
  public static final int TC_OK              = 1;   //-- Computed MTC is Ready (and e_shd0 is)
  public static final int TC_INACTIVE        = -1;  //-- TMC is Inactive    
  public static final int TC_BADPARAM        = -2;  //-- I/O Initialization Failed    
  public static final int TC_NOBITS          = -3;  //-- TCRit Bit Variation (not CPU mode)    
  public static final int TC_NOBARKER        = -4;  //-- Barker not Present, but shouldn't be (not CPU mode)    
  public static final int TC_BCDERR          = -5;  //-- Bad BCD Chars 
  public static final int TC_NAN             = -6;  //-- If Frame Count is NAN 
  public static final int TC_NOCLOCK         = -7;  //-- No clock
  /**
   * Entry n names return code -n. Only the negative codes have names here.
   */
  public static final String tcerrList           = "InActive,BadParam,NoBits,NoBarker,BCDErr,NAN,NoClock"; 

  
  public static final int BUF_MASK           = 0x01;
  public static final int BUF_EXPAND         = 0x02;

  public static final int PKT_RMIF	     = 0x00100000;
  public static final int PKT_ACMD	     = 0x00200000;
  
  public static final int PKTF_BUS_RD	     = 0x01;
  public static final int PKTF_BUS_WR	     = 0x02;
  public static final int PKTF_MEM_RD	     = 0x03;
  public static final int PKTF_MEM_WR	     = 0x04;
  public static final int PKTF_MEM_TEST	     = 0x05;
  public static final int PKTF_INIT	     = 0x06;
  public static final int PKTF_MODIFY	     = 0x07;
  public static final int PKTF_RUN	     = 0x08;
  public static final int PKTF_RESET	     = 0x09;
 

  /**
   * 32 entries, one per position, with '?' for positions that have no name. The two lists differ
   * at 0-based positions 20, 26, 27 and 31.
   */
  public static final String mcfgXList  = "ENA,LEN,TEN,SEN,PLY,COE,MCOE,MCEN,8BIT,1BIT,BIT1,BIT4,LSBX,UOPT,CLKI,MSBI,SGO,TGO,GGO,XGO,DUAL,MUX,VHS,ALT,LP1,LP2,LP3,SP1,IOM1,IOM2,?,?" ;
  public static final String mcfgYList  = "ENA,LEN,TEN,SEN,PLY,COE,MCOE,MCEN,8BIT,1BIT,BIT1,BIT4,LSBX,UOPT,CLKI,MSBI,SGO,TGO,GGO,XGO,IQ,MUX,VHS,ALT,LP1,LP2,FLIP,CLKM,IOM1,IOM2,?,BMUX" ;

  /**
   * The same position names different routes in the MB and PM lists; position 1 is CB2HA here and
   * TA2CA in routeListPM.
   */
  public static final String routeListMB  = "CA2HA,CB2HA,CA2HB,CB2HB,HA2CA,HB2CA,HA2CB,HB2CB,CA2TB,CA2TA,CB2TB,CB2TA,HA2TA,HB2TA,HA2TB,HB2TB,TA2CA,HP2R,HA2R,HB2R,CA2R,CB2R,TA2R,TB2R,TB2CB,R2HP,R2HA,R2HB,R2CA,R2CB,R2TA,R2TB";
  public static final String routeListPM  = "CA2HA,TA2CA,TB2CB,CB2HB,HA2CA,HB2CA,HA2CB,HB2CB,TA2HA,CA2TA,CB2TB,TB2HB,HA2TA,HB2TA,HA2TB,HB2TB,TA2CA,TC2R,HA2R,HB2R,CA2R,CB2R,TA2R,TB2R,TB2CB,R2TC,R2HA,R2HB,R2CA,R2CB,R2TA,R2TB";
  public static final String routeListF   = "TMuxA,TMuxB,TMuxC,Resv,HPFDP,HXFDP,CXFDP,TXFDP,CA2CB,CB2CA,TA2TB,TB2TA,TX2HX,CX2HX,TX2CX,CXAOB,HXAOB,TXAOB,TA2HX,TB2HX";

  /**
   * useNative becomes true only after loadLibrary returns, so the library is loaded at most once.
   * The method returns true whenever it returns.
   */
  static public boolean load() {
    if (!useNative) {
      try {
	System.loadLibrary("DevIce");
	useNative = true;
      } catch (Exception e) {
	throw new RuntimeException(e);
      }
    }
    
    return useNative;
  }

  /**
   * The library must be loaded before the native detect runs, since calling a native method whose
   * library is not loaded throws UnsatisfiedLinkError.
   */
  static public int detect() {
    load();
    return detect(0);
  } 

  static public native int detect(int func);

  public native int open(String name, int did);
  public native int close();
  public native int reset(int mode);

  public native int sniff(int mode);
  public native int test(int ref, int mode);

  public native int spec(DmaMap map, DmaSpec spec);

  public native int read(int wordNetOffset);
  public native int write(int wordNetOffset, int data);
  public native int writem(int wordNetOffset, int data, int wmask);
  public native int name2offset(String name, int chan);
  public native int name2key(String name);
  public native int sendrecv(int sflags, byte[] sbuf, byte[] rbuf, int size, int wait, int rflags, int tflags);
  public native int send(int sflags, byte[] sbuf, byte[] control, int size, int tflags);
  public native int recv(int rflags, byte[] rbuf, byte[] control, int size, int tflags);
  public native byte getKeyType(int key);
  public native int  getKeySize(int key);
  public native int setKey( int dev, int key, byte[] data, int bytes);
  public native int getKey( int dev, int key, byte[] dbuf, int bytes);
  public native int getKeyL(int dev, int key);
  public native int getKeyL(int dev, int key, int chns);
  public native int setKeyL(int dev, int key, int data);
  public native double getKeyD(int dev, int key);
  public native double getKeyD(int dev, int key, double value);
  public native int setKeyD(int dev, int key, double data);

  public native int wpm(int rcs, int addr, int wmask);
  public native int rpm(int rcs, int addr);
  public native int wpb( int rcs, int addr, int wmask);
  public native int rpb(int rcs, int addr);
  public native int wpc(int rcs, int addr, int len, int wmask);
  public native int rpc(int rcs, int addr, int len);


  public native int ioPort(int index, int iom, int chans, int config, int dmae, int frame, double rate, int mcfg, int mcfg2, int flags);
  public native int mapMem(DmaMap map, int rflags, int flag);
  public native int dmaSetup(int ioStat, int flags, DmaMap map, int bytes, int cycles);
  public native int dmaChain(int index, int flags, DmaMap map, int bytes, int cycles);
  public native int dmaFunc(int ioStat, int mode);
  public native int dmaStat(int ioStat, DmaStat dst);
  public native int dmaDump(int ioStat, int lines);

  public native int loadFile(String filename, int loadFlags);
  public native int loadFC(int type, byte[] data, int crc32, int bytes);
  public native int timer(int loops, int pmtimer);
  public native int nvRam(String file, int mode);

  public native int tc(int pByte, double offset, double delta, TimeCode tc, int tcOffset);
  public native int tcInsert(DmaMap pByte, TimeCode tc, int tcOffset);
  public native int buffer(DmaMap data, int bytes, byte[] delta, int offset, int doit);
  public native int str2ip(String ip);
  
  /**
   * m receives a virtual address that already includes the map offset, so both callers pass 0 as
   * offset.
   */
  private native int setMapData(long m, int offset, byte[] data, int bytes, int flags);
  private native int getMapData(long m, int offset, byte[] data, int bytes, int flags);

  /**
   * size is read in phys form, so map.bytes holds its decoded byte count (0x21 gives 1024), while
   * the native call gets the raw size. Returns null on a negative native status. dev is set only
   * on success.
   */
  public DmaMap mapMem(int size) {
    DmaMap map = new DmaMap();
    map.mode  = DmaMap.MEM;
    map.bytes = phys2long(size);

    if (mapMem(map, size, DmaMap.MEM) < 0) {
      return null;
    }
    map.dev = this;
    return map;
  }

  /**
   * The returned map has dev left null. Before close, setBuffer or getBuffer it needs a dev, for
   * example from copyTo on a map that has one.
   */
  public DmaMap getMap() {
    return new DmaMap();
  }
  
  //---------------------------------------------------------------------------- 
  //                                DMA Structures
  //----------------------------------------------------------------------------
  public static class DmaStat {
    public int    index;            // DMA status index
    public int    cycle;            // # of cycles performed
  }

  public class DmaMap {
    /**
     * Window lengths in getVirtualAddress are rounded up to a multiple of this.
     */
    public static final long PGSZ  = 8192;               // Max useable page size
    public static final long PGMSK = PGSZ - 1;           // Use this for remap check
    /**
     * Paged windows are this long plus the request size, and they start on a multiple of this.
     */
    public static final long MAXALLOC = 256 * 1024*1024; // 256M max map size
    
    public static final int MEM  = 0x0001;
    public static final int RAMD = 0x0002;
    public static final int DISK = 0x0003;
    public static final int COPY = 0x0004; 
    /**
     * A close argument, not a mode.
     */
    public static final int NOCHK = 10; 
  
    public long   vaddr = 0;    // Virtual linear addr
    public long   paddr = 0;    // Physical addr
    public long   offset = 0;   // Offset page start
    public long   bytes = 0;    // Mapped size in bytes
    public long   vbytes = 0;   // Virtual mapped bytes (if different from bytes)
    public int    mode = 0;     // Are we using a file or memory or ramd
    public boolean paged;       // true if mapped in MAXALLOC sized windows
    
    public byte[] buf;          // Buffer Data
    public String devn;         // Device Name

    protected DevIce dev;
    
    public void close() {
      close(0);
    }

    /**
     * For RAMD maps the current window is unmapped first, then the allocation is released unless
     * copy is NOCHK. Other modes are released in one call, with the size in phys form. dev must be
     * set, as mapMem(int), getSubMap and copyTo do.
     */
    public void close(int copy) {
      // bytes is packed with long2phys, e.g. 0x1_0000_0000 becomes 0x08000001.
      int size = long2phys(bytes);
      if (mode == DmaMap.RAMD) {
        if (vbytes > 0) {
          // The unmap code matches how getVirtualAddress mapped the window: COPY for paged maps,
          // DISK otherwise.
          dev.mapMem(this, 0, (paged) ? -DmaMap.COPY : -DmaMap.DISK);  // unmap
          // Cleared so that a later getVirtualAddress maps a fresh window instead of reusing the
          // released one.
          vbytes = 0;
        }
       
        // NOCHK skips releasing the allocation
        if (copy != DmaMap.NOCHK) {
          dev.mapMem(this, 0, 0);
        }
      } else {
        dev.mapMem(this, size, -MEM); // !RAMD (MEM -OR- DISK)
      }
    }

    public String toString() {
      return "DmaMap bytes=" + bytes + " paddr=" + paddr + " vaddr=" + vaddr;
    }
  
    public void setBufferSize(int bytes) {
      buf = new byte[bytes];
    }
  
    /**
     * Copies bytes from the start of buf to the map at offset, remapping the window first if
     * needed. buf is allocated only by setBufferSize.
     */
    public int setBuffer(int offset, int bytes) {
      long addr = getVirtualAddress(offset, bytes);

      return dev.setMapData(addr, 0, buf, bytes, 0);
    }

    /**
     * Copies bytes at offset in the map into the start of buf, remapping the window first if
     * needed.
     */
    public int getBuffer(int offset, int bytes) {
      long addr = getVirtualAddress(offset, bytes);
      
      return dev.getMapData(addr, 0, buf, bytes, 0);
    }
  
    public void setOffset( int value ) {
      offset = value;
    }

    /**
     * Splits the map into total parts that share paddr and vaddr and differ only by offset.
     * Integer division drops the remainder: bytes 1000 and total 3 give 333 bytes per part, with
     * part 2 at offset 666 and byte 999 in no part. part is not range-checked. mode, vbytes, paged
     * and buf are not carried over.
     */
    public DmaMap getSubMap(int part, int total) {
      DmaMap sdbp = new DmaMap();
  
      // A total of zero or less counts as one part, which keeps the division defined.
      if (total <= 0) {
        total = 1;
      }

      sdbp.bytes  = bytes / total;
      sdbp.paddr  = paddr;
      sdbp.vaddr   = vaddr;
      sdbp.offset = sdbp.bytes * part;
      sdbp.dev = dev;
  
      return sdbp;
    }
    
    /**
     * Copies the mapping fields but not paged, buf or devn.
     */
    public void copyTo(DmaMap mp) {
      mp.dev    = dev;
      mp.mode   = mode;
      mp.paddr  = paddr;
      mp.vaddr  = vaddr;
      mp.bytes  = bytes;
      mp.offset = offset;
      mp.vbytes = vbytes;
    }
  
    /**
     * Returns the virtual address of byte offset of the map, mapping a new window first when
     * [offset, offset + size) is not already mapped. The parameter offset is absolute within the
     * map, while the field this.offset holds where the current window starts.
     */
    public long getVirtualAddress(long offset, int size) {
      // When the whole map is mapped there is no window, so no window arithmetic is needed.
      if (vbytes == bytes) {
    	return vaddr + offset;
      } else if (offset >= this.offset && offset + size <= this.offset + vbytes) {
    	return vaddr + (offset - this.offset);
      }
      
      // Only a paged map moves its window. Otherwise the whole map is mapped in one piece with
      // DISK.
      if (paged) {
        // The old window is released before a new one is mapped. A vbytes of 0 means no window is
        // mapped yet.
        if (vbytes > 0) {
          dev.mapMem(this, 0, -DmaMap.COPY);
        }

        this.offset = offset & ~(MAXALLOC - 1);  // window start on a MAXALLOC boundary
        // Adding size to MAXALLOC lets a request that starts near the end of the aligned window
        // still fit, capped at what remains of the map. Example: offset 300M, size 4096 and bytes
        // 1G give a start of 256M and min(256M + 4096, 768M) = 256M + 4096.
        vbytes = Math.min(MAXALLOC + size, bytes - this.offset);
        // Round up to a whole PGSZ page, so 256M + 4096 becomes 256M + 8192.
        vbytes += PGSZ - 1;
        vbytes &= ~PGMSK;

        // The new window is described only by this.offset and vbytes, so both must be set before
        // this call.
        dev.mapMem(this, 0, COPY);
      } else  {
        // vbytes equal to bytes sends later calls down the first fast path.
        vbytes = bytes;
        dev.mapMem(this, 0, DISK);
      }
      
      return vaddr + (offset - this.offset);
    }

    public void setPaged(boolean value) {
      paged = value;
    }
  }
  

  public static class DmaSpec {
    public int    block;           // Data block size
    public int    total;           // Total bytes to transfer
    public int    sjump;           // Skip jump after each block
    public int    bjump;           // Buffer jump after each block

    public float  srate;           // Skip jump rate (if jump != 0)
    public float  brate;           // Buffer jump rate (if jump != 0)

    public String toString() {
      return "Spec Total=" + total + " SRate=" + srate + " BRate=" + brate;
    }
  }


  public class IoPort {
    public int 	  type;
    public int 	  index;     // numeric index or bank 
    public int 	  dmac;      // I/O offset in DMA Channel Status Area
    public int 	  dir;       // Send(+)/Recv(-)
    public int 	  flags;     
    public int 	  pad;     
    public double rate;
    public double fcny;
    public double dec;
    public double gain;
  }
  
  public static class TimeCode {
    public double  offset;      // WSec Start Sample Count [*e_val count in ZTC]
                                //   may be adjusted to exclude sync pulse
                                //   for use with -dt and rate to compute errors
    public double  delta;       // Set if wsec == fsec (ChanDelta vs Chan)
    public double  wsec;        // Whole Sec (of day) [*e_val freq in ZTC] 
    public double  fsec;        // Frac Sec (of day)  [*~e_val   rate in ZTC]

    public double  getSeconds() {
      return wsec + fsec;
    }
  
    public void update(TimeCode tc) {
      offset = tc.offset;
      delta = tc.delta;
      wsec = tc.wsec;
      fsec = tc.fsec;
    }

    public void computeMetrics(TimeCode tc, double offset) {
      // delta is -1 unless the reference offset is valid and earlier
      double diff = diff(tc);
      double dt = (this.offset - tc.offset);
  
      if (tc.offset >= 0 && dt > 0) {
        // Example: this code at offset 2000 with 10 s + 0.5 s and tc at offset 1000 with 10 s +
        // 0.0 s give delta = 0.5 / 1000 = 0.0005.
        delta = diff / dt;
      } else {
        delta = -1.0;
      }
    }
  
    public double diff(TimeCode tc) {
      // Whole and fractional seconds are subtracted separately, so the fraction is not rounded
      // away against the larger whole-second value.
      return wsec - tc.wsec + (fsec - tc.fsec);
    }
  
    /**
     * Returns the time difference left after removing what delta predicts. With delta 0.0005 and
     * tc at offset 1000 with 10.0 s, a code at offset 3000 with 11.0 s gives 1.0 - 2000 * 0.0005 =
     * 0. While delta still holds -1, the result is diff + dt.
     */
    public double err(TimeCode tc) {
      double diff = diff(tc);
      double dt = offset - tc.offset;
  
      diff -= dt * delta;

      return diff;
    }
  
    /**
     * -1 marks both fields as unset. Used as the reference, a code in this state makes
     * computeMetrics keep delta at -1.
     */
    public void initMetrics() {
      offset = -1.0;
      delta = -1.0;
    }

    public String toString() {
      return "TC Offset=" + offset + " WSec=" + wsec + " FSec=" + fsec + " Delta=" + delta;
    }
  }
  
// convert a 64-bit address to its 32-bit physical form
  protected int long2phys(long addr) {
    long mask;

    if ((addr >> 32) != 0) {
      addr >>= 5;
      mask = ~1;
      // Bit 0 is the long-form marker that phys2long, phys2int, phys2word and phys2page test. The
      // cast keeps 32 bits, so phys2long restores only addresses below 2^36 that are multiples of
      // 32.
      addr = (addr & mask | 1);
    } else {
      mask = ~3;
      addr &= mask;
    }
  
    return (int )addr;
  }
  
  /**
   * Decodes the three phys forms by their marker bits. Bit 0 set scales by 32, bit 4 set scales by
   * 1024, and otherwise the value is already a byte address. Examples: 0x08000001 gives
   * 0x1_0000_0000, 0x110 gives 0x44000, and 0x1000 stays 0x1000.
   */
  protected long phys2long(int addr) {
    // The int widens with its sign, so a value with bit 31 set gives a negative long.
    long addr2 = addr;

    // Bit 0 is tested first, so a long-form value that also has bit 4 set still scales by 32.
    if ((addr & 1) != 0) {
      addr2 &= ~1;
      addr2 <<= 5;
    }
    else if ((addr & 0x10) != 0) {
      addr2 &= ~3;
      addr2 <<= 10;
    } else {
      addr2 &= ~3;
      addr2 <<= 0;
    }
  
    return addr2;
  }
  
// assume in word range
  protected int int2phys(int addr) {
    int  mask = ~3;
    addr &= mask;
  
    return addr;
  }
  
  // returns -1 for long-form addresses
  protected int phys2int(int addr) {

    if ((addr & 1) != 0) {
      addr = -1;
    } 
  
    return addr;
  }
  
  // generic 27 bit word rep of phys
  protected int phys2word(int addr) {
    int mask;
  
    if ((addr & 1) != 0) {
      mask = ~0xf;
      addr <<= 3;
      addr &= mask;
    } else if ((addr & 0x10) != 0) {
      mask = ~0x3ff;
      addr <<= 8;
      addr &= mask;
    } else {
      mask = 0x3fffffff;
      // The mask drops the two bits the arithmetic shift copies from the sign.
      addr >>= 2;
      addr &= mask;
    }
  
    return addr;
  }

  // generic 27 bit word to 32 bit phys rep   
  protected int word2phys(int addr) {
    int mask = 0xc0000000;
  
    if ((addr & mask) != 0) {
      mask = 0x1ffffffe;
      addr >>= 3;
      // The mask clears the three sign bits brought in by the arithmetic shift, and also the old
      // bit 0, before the marker is set.
      addr &= mask;
      addr |= 1;
    } else {
      addr <<= 2;
    }
  
    return addr;
  }
  
  /**
   * Example for a plain address: 0x400000 is shifted right by 10 to 0x1000, then by 8, giving a
   * page value of 0x10.
   */
  protected int phys2page(int addr) {
    int mask, page;
  
    if ((addr & 1) != 0) {
      mask = ~0x3f;
      addr <<= 5;
      addr &= mask;
    } else if ((addr & 0x10) != 0) {
      mask = ~0x3;
      addr <<= 0;
      addr &= mask;
    } else {
      mask = 0x3ffffc;
      addr >>= 10;
      addr &= mask;
    }
  
    if ((addr & 1) != 0) {
      mask = ~0x1ff;
      addr <<= 8;
      page = addr & mask;
    } else {
      mask = 0xffffff;
      addr >>= 8;
      page = addr & mask;
    }
  
    return page;
  }
  
  //  Phy 64
  //  0000000000000000 0000000000000000 0000000000000000 0000000000000000
  //                                   |P| Sub2   0 0 * * * * * * * * * *                  
  //  'P' is set to page; Otherwise v1 mode paddr = (addr & 0xfffffffc) << 10 ; 
  
  //  Page
  //  ------- 3fffff   22 bits
  
  // --v
  // 00000000 00000000 00000000 00000000
  // XXXXX                                WP7 WL Exception flag
  //       XXXXXXXXXXXXXXXXXXXXXX-------- Page  (-31)     22
  //                               XX0000 Page replaces *
  //                                     *XX0000XX0000XX00
  
  protected int page2phys(int addr) {
    if ((addr & ~0x3fffff) != 0) {
      addr &= ~3;
      addr |= 0x10;
    } else {
      addr <<= 10;
    }
  
    return addr;
  }
  
  /**
   * Converts a byte address to a word index, so 0x1_0000_0000 gives 0x40000000. The cast keeps 32
   * bits, so byte addresses of 2^34 and above lose their high bits.
   */
  protected int long2word(long addr) {
    long mask = ~0;
  
    addr >>= 2;
    addr &= mask;
  
    return (int )addr;
  }
  
  /**
   * Inverse of long2word, so 0x40000000 gives 0x1_0000_0000. The int widens with its sign, so word
   * indexes with bit 31 set give negative addresses.
   */
  protected long word2long(int addr) {
    long addr2 = addr;
    long mask = ~0;
  
    addr2 <<= 2;
    addr2 &= mask;
  
    return addr2;
  }
}
