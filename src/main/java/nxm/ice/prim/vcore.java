package nxm.ice.prim;

import nxm.ice.lib.VCore;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

//=============================================================================
//=	  vcore - IceStorage application core primitive
//=============================================================================
public class vcore extends Primitive {
	//-- Local Array and File Objects ---------------------------------------
	private DataFile		hi;
	private DataFile		ho;
	private Data			dbi;
	private Data			dbo;

	private VCore			core;

	//-- Common Parameters --------------------------------------------------
	private String			sig;
	private String			iform;
	private String			oform;
	int						dec;
	int						order;

	int						bpei;
	int						bpeo;
	int						xfes;		//transfer element size
	int						sysreg;
	int						coef[];
	int						pciexp[];
	byte					pcibuf[];
	int						pcilen;
	int						pcioff;
	int						pcires;
	double					xdr		= 1.0;
	int						lanes	= -1;				//pcie lane count
	boolean					pm;
	
	//-- DCI Parameters -----------------------------------------------------
	private static final int	CORE_ENA	= (1<< 0);
	private static final int	CORE_PLY	= (1<< 1);
	private static final int	CORE_I8B	= (1<< 8);
	private static final int	CORE_O8B	= (1<<12);

	
//=============================================================================
//=	  Open()
//=============================================================================
public	int
open()
{
	//-- Set PRM and DCI Parameters -----------------------------------------------
	//(1) Input
	hi	= MA.getDataFile("IN");			//input file
	hi.open();
	iform	= hi.getFormat();
	oform	= MA.getS("/FORM", iform);		//output format
	//(2) Output
	ho		= MA.getDataFile("OUT", hi, 0);
	ho.setFormat(oform);
	//(3) Other PRM
	sig		= MA.getS("SIG");
	//(4) Default DCI
	dec		= 1;
	core	= new VCore();
	core.open();
	sysreg		= 0;
	core.syswr(0, sysreg);
	lanes	= MA.getL("/LANES", 8);
	pm		= MA.getState("/PM");
	
	//-- Operate Based on Core Type -----------------------------------------------
	//(1) Bypass
	if	(sig.equals("NOOP")) {																//bypass/decimate
		dec			= MA.getL("P2", 1);
		sysreg		= 4;
		// getFmt codes land in bits 8-11 for input and 12-15 for output, the positions of CORE_I8B
		// and CORE_O8B.
		sysreg	   	|= getFmt(iform) << 8;
		sysreg	   	|= getFmt(oform) << 12;
		core.syswr(4, dec-1);
		}
	//(2) Delta Modulator
	else if (sig.equals("DMOD")) {
		sysreg		= 8;
		sysreg	   	|= getFmt(iform) << 8;
		sysreg	   	|= getFmt(oform) << 12;
		loadLUT(MA.getCS("P1"), 4, sysreg);
		}
	
	//(3) FIR Filter
	else if (sig.equals("FIR")) {
		dec			= MA.getL("P2", 1);
		//(1) Get Coefficients
		boolean by2	= MA.getState("/BY2");
		coef		= getFilterTaps(MA.getCS("P1"));
		int	taps	= coef.length;
		// /BY2 keeps the even-indexed taps, so 7 taps give 4 (indices 0,2,4,6), and the input form
		// is taken as complex for the format bits.
		if (by2) {
			taps	= (taps+1)/2;
			iform	= "C"+iform.substring(1);
			for (int k=0; k<taps; k++) coef[k] = coef[k+k];
			}
		//(2) Set Coefficients and Sequences
		symfir(MA.getL("/ORDER", 4), taps, coef, dec, 48, 52);
		// dec is doubled after symfir, so the sequencer sees the original dec while the output
		// delta sees twice it.
		if (by2)	dec *= 2;
		ho.setXDelta(hi.getXDelta()*dec);
		//(3) Other DCI Parameters
		sysreg		= 0;
		sysreg	   	|= getFmt(iform) << 8;
		sysreg	   	|= getFmt(oform) << 12;
		double gain	= MA.getD("/GAIN", 0.0);
		// 4096 at 0 dB, doubling every 6 dB: +6 gives 8192 and -6 gives 2048.
		int    igain= (int) (4096.0 * Math.pow(2.0, gain/6.0));
	   	core.syswr(36, igain);	//fir gain
		M.info("Gain="+gain+" Scale="+Convert.l2x(igain));
		}
	
	//(4) Qualified FIR Filter
	else if (sig.equals("QFIR")) {
		dec			= MA.getL("P2", 1);
		double gain, freq;
		//(1) Get Coefficients
		coef		= getFilterTaps(MA.getCS("P1"));
		int	taps	= coef.length;
		int log2Taps= MA.getL("/ORDER", 5);
		int width	= MA.getL("/WIDTH", 8);
		int ndiv	= MA.getL("/NDIV", 256);
		gain		= MA.getD("/GAIN", 0.0);
		// Same law as FIR, but 8192 at 0 dB.
		int    igain= (int) (8192.0 * Math.pow(2.0, gain/6.0));
		freq		= MA.getD("/FREQ", 0.0);
	   	// freq is scaled by 2^31 and negated: 0.25 gives 0xE0000000.
	   	int    ifreq= -(int) (freq*2147483648.0);		//signed integer

		//(2) Compute Coefficients, Set in Interpolator Sequence
		qfir(log2Taps, taps, coef, ndiv, igain, 48, 52);
		//(3) Other DCI Parameters
		core.syswr(4,  dec-1);
	   	core.syswr(24, ifreq);
		ho.setXDelta(hi.getXDelta()*dec);
		// The start moves back by taps/2-dec samples; 64 taps with dec 2 gives -30 deltas.
		ho.setXStart(-hi.getXDelta()*(taps/2-dec));
		sysreg		= 0;
		sysreg	   	|= getFmt(iform) << 8;
		sysreg	   	|= getFmt(oform) << 12;
		M.info("Taps="+taps);
	   	M.info("Freq="+Convert.l2x(core.sysrd(24)));
		}
	
	//(5) Integrate and Dump Filter
	else if (sig.equals("CIC")) {
		dec			= MA.getL("P1", 1);
		order		= MA.getL("P2", 5);
		ho.setXDelta(hi.getXDelta()*dec);
		//-- Determine Optimum Scaling
		int	def		= (int)(order * log2(dec) + 1);
		int shift	= MA.getL("/SHIFT", def);
		//-- Set DCI Registers
		core.syswr(4, dec-1);
		core.syswr(8, shift);
		M.info("CIC dec="+dec+" shift="+shift);
		}
	
	//(6) Decimating Resampler
	else if (sig.equals("RES")) {
		//-- Get Coefficients
		coef	= getFilterTaps(MA.getCS("P1"));
		}
	
	//(7) Tuned FIR Decimator
	else if (sig.equals("TFDD")) {
		double	ratio;
		dec			= MA.getL("P2", 2);					//decimation
		int   uovsr	= MA.getL("/OVSR", 1);				//upsample factor
		int movsr	= MA.getL("/MOVSR", 1);				//mixer upsample factor
		double freq	= MA.getD("/FREQ", 0.25);
		// freq is scaled by 2^31/uovsr: 0.25 with uovsr 1 gives 0x20000000. Register 24 receives
		// the negative.
		int	   ifreq= (int) (freq*(2147483648L/uovsr));		
		
		int   tdec	= dec * uovsr;						//tuner decimation

		// dec 2 with uovsr 1 gives tdec 2 and cdec 1, written as 0 to register 4. A tdec/2 below 1
		// is held at 1.
		int cdec	= Math.max(1, tdec/2);				//cic filter
		
		// Resampling is on only for a positive /RATIO. Otherwise ratio is 1.0, and rdec and rfrac
		// are still written.
		boolean resample= (ratio=MA.getD("/RATIO")) > 0.0;	//ratiometric mode
		if (!resample) ratio= 1.0;
		// 2^28/ratio, truncated: ratio 1 gives 0x10000000, ratio 2 gives 0x08000000.
		int rdec	= (int) (268435456.0 / ratio);
		int rfrac	= MA.getL("/REPEAT", ratioMoN(ratio));	//resampler mon
		
		//-- Determine CIC Scaling
		int gain	= MA.getL("/GAIN", 0);				//gain (dB)
		// Each factor of 2 in uovsr adds about 6 dB, so uovsr 4 adds 12.
		if (uovsr>1)
			gain	+= (int) (6.0 * log2(uovsr) + 0.5);
		
		int scale	= MA.getL("/SHIFT", getScale(gain, cdec));
		
		int	order	= MA.getL("/ORDER", pm?1:3);		//HTF filter symmetry
		int orderm	= (order==1)?4:1;					//ord based dec mult
		boolean round= MA.getState("/ROUND", true);		//enable error rounding
		boolean tuner= MA.getState("/TUNER", true);		//enable tuner

		int maxovsr	= Math.max(uovsr, movsr);			//max upsample factor
		
		// xdr is folded into the output delta at the end of open().
		xdr			= ho.spa / ratio;

		//-- Set DCI Registers
		core.syswr(4,  cdec-1);
		core.syswr(8,  scale);
		core.syswr(12, rdec);
		core.syswr(16, rfrac);
		core.syswr(20, maxovsr);
		core.syswr(24, -ifreq);
		core.syswr(28, 0);

		M.info("Cdec="+Convert.l2x(cdec)+" Freq="+Convert.l2x(ifreq)+" Scale="+Convert.l2x(scale));

		//-- Build Filter Coefficients
		//(1) Determine Filter Names (if not explicitly set)
		boolean dec1= (tdec==1);						//decimation=1?
		String cfir = "cfir_80";
		// With order 1, orderm is 4, so the default HTF choice needs tdec==4; other orders need
		// tdec==1.
		boolean htf = MA.getState("/HTF", (tdec==orderm));	//htf decimator?
		if (htf)
			cfir	= "cfir_80f";
		else if (resample)
			cfir	= "dfir_25";
		String cfn	= MA.getCS("/CFN", cfir);
		String pfn	= MA.getCS("/PFN", htf?"pfir_80f":"pfir_80");		//setup compensation filter names
		
		//(2) Set Coefficients and Sequences
		//(A) Compensator
		coef		= getFilterTaps("nxm.ice.dat."+cfn);
		// The compensator runs undecimated when tdec is 1 and decimates by 2 otherwise.
		symfir(order, coef.length, coef, dec1?1:2, 40, 44);	//8bit coefficients, shared sequencer
		//(B) Halfband FIR
		coef		= getFilterTaps("nxm.ice.dat."+pfn);
		symfir(order, coef.length, coef, 2, 48, 52);		//16bit coefficients, shared sequencer

		//(3) Resampler Filter (if Resampling Enabled)
		if (resample) {
			if (pm)
			coef	= getFilterTaps("nxm.ice.dat.res_8x256_90");
			else
			coef	= getFilterTaps("nxm.ice.dat.res_10x2048_90");
			M.info("Ratio "+Convert.l2x(rdec)+" Repeat="+Convert.l2x(rfrac)+" Coef size "+coef.length);
			// Register 56 takes 0 to start at RAM A. Only the first half of the coefficient file
			// is then written to register 60.
			core.syswr(56, 0);						//select ram A start
			for (int k=0; k<coef.length/2; k++)	{
				core.syswr(60, coef[k]);			//fill ram A
				}
			}

		//-- Load DEMOD LUT (if Specified)
		String dm	= MA.getS("/DEMOD", null);
		if (dm != null) {
			// Bit 0x80 is set before loadLUT because loadLUT writes ctl|1 and then ctl to register
			// 0.
			sysreg	|= 0x80;
			loadLUT("nxm.ice.dat.LUT_"+dm+".prm", 32, sysreg);
			}

		if (tuner) sysreg |= 0x0010;
		if (movsr>1) sysreg |= 0x0020;
		if (resample)	sysreg |= 0x0040;

		sysreg	|= getFmt(iform) << 8;
		sysreg	|= getFmt(oform) << 12;
		// Register 0 gets the full mode bits here and is rewritten at the end of open() with
		// CORE_ENA added.
		core.syswr(0, sysreg);		//complete default setup
		}

	
	//-- PCIe Root Port -----------------------------------------------------------
	else if (sig.equals("PCIE")) {
		// 0x30 plus the lane code from bit 8, so /LANES 8 gives 0x0330.
		sysreg	= 0x0030 | (getLaneCode()<<8);
		core.syswr(0, sysreg);	
		pcigen();
		}
	//-- PowerPC Test -------------------------------------------------------------
	else if (sig.equals("PPC")) {
		sysreg	= 0;
		core.syswr(0, sysreg);
		}
	
	//-- Java Message Processor ---------------------------------------------------
	else if (sig.equals("JVM")) {
		String	jf	= MA.getCS("/JF", "nxm.ice.lib.IcePM");		//java function name
		byte[] codes	= getByteCodes(jf+".prm");
		// Register 0 is cleared before sysreg, with bit 0 set, is written, so loading always
		// follows a write of 0.
		core.syswr(0, 0);
		sysreg		= 1 | 0;
		if (MA.getState("/V"))
			sysreg	|= 0x100;
		core.syswr(0, sysreg);
	 	// Each byte pair forms one 12-bit instruction: the first byte gives the low 8 bits and the
	 	// low nibble of the second gives the high 4, so 0x34,0x12 gives 0x234. The byte code
	 	// length must be even.
	 	for (int k=0; k<codes.length; k += 2) {
			// At byte 0x1000 (instruction 2048) register 0 is pulsed through 0 and back to sysreg
			// before loading continues.
			if (k == 0x1000) {
				core.syswr(0, 0);
				core.syswr(0, sysreg);
				}
			core.syswr(4, (codes[k]&0xff) | ((codes[k+1]<<8)&0xf00));	//load micro instructions
			}
		}

	//-- SDRAM Controller Test ----------------------------------------------------
	else if (sig.equals("RAM")) {
		sysreg		= 0x0000;
		}

	//-- DMA Controller Test ------------------------------------------------------
	else if (sig.equals("DMA")) {
		sysreg		= 0x0000;
		}

	//-- Digital I/O Controller ---------------------------------------------------
	else if (sig.equals("IOM")) {
		int flags	= 1;
		sysreg		= 0x0000;
		core.syswr(0, sysreg);
		if (MA.getState("/PLAY")) {	//play mode?
			flags	= 2;
			// 0x13 differs from the non-play 0x03 by bit 4, the position of PLY in the /MCFG name
			// list.
			sysreg	= 0x0013;
			for (int k=0; k<4; k++) {
				// These four writes repeat four times, sixteen words in all.
				core.syswr(0x14, 0x000e0358);	//A off B off	(C0=0. msi=0)
				core.syswr(0x14, 0x00040358);	//A+  B on
				core.syswr(0x14, 0x000e0348);	//A off B off	(C0=1. msi=0)
				core.syswr(0x14, 0x0004034c);	//A-  B on
				}
			}
		else
			sysreg	= 0x0003;
		// /FLAGS defaults to 2 in play mode and 1 otherwise. /MCFG can rewrite sysreg by name,
		// starting from the value set here.
		flags	= MA.getL("/FLAGS", flags);
		sysreg	= MA.getOptionMask("/MCFG", "ENA,LEN,TEN,SEN,PLY,COE,MCOE,MCEN,8BIT,1BIT,BIT1,BIT4,LSBX,UOPT,CLKI,MSBI,SGO,TGO,GGO,XGO,IQ,MUX,VHS,ALT,LP1,LP2,FLIP,CLKM,IOM1,IOM2,?,BMUX", sysreg);
		core.syswr(0x10, flags);						//values and run
		}

	//-- Time Code Generator ------------------------------------------------------
	else if (sig.equals("TC")) {
		int  off= MA.getL("/OFF", 0);
		// A delta of 1e-6 gives osr 1000, written as 999 below.
		int  osr= (int) (0.001/hi.getXDelta());			//ovsr for 1ms sample period

		// A delta of 1e-6 with off 0 gives 2*1e-6*1e9/5 = 400. Bits 10..0 of ppb are then sent
		// reversed in three groups: 7-10, 3-6 and 0-2.
		int  ppb= (int) ((2.0+off) * hi.getXDelta() * 1e9/5.0);	//bauds per pixel

		//-- Setup the DCI Registers
		core.syswr(4, 0x030f);							//jtag bytes=1, cell_en=0 cell_mux=0001
		core.syswr(4, 0x0304);							//jtag done
		core.syswr(4, 0x1396);							//phase=0  baud=1001  cell_en=1 cell_mux=0110
		core.syswr(4, 0x1255);							//phase=0  baud=0101 
		core.syswr(4, 0x1394);							//phase=0  baud=1001
		core.syswr(4, 0x1253);							//phase=0  baud=0101
		core.syswr(4, 0x1392);							//phase=0  baud=1001  cell_en=0
		core.syswr(4, 0x1121);							//phase=1(180 deg)
		core.syswr(4, 0x1393);							//phase=0  baud=1001  cell_en=1
		core.syswr(4, 0x1392);							//phase=0  baud=1001  cell_en=0
		core.syswr(4, 0x5131);							//phase=0  baud=0101  cell_en=0
		core.syswr(4, 0x2397);							//phase=0  baud=0011  cell_en=0 cell_mux=0111
		core.syswr(4, 0x2398);							//phase=0  baud=0011  cell_en=0 cell_mux=1000
		core.syswr(4, 0x2399);							//phase=0  baud=0011  cell_en=0 cell_mux=1001
		core.syswr(4, 0x0300 | getBitsRev(ppb, 7,10));	//phase=0  baud=ppb cell_en=0 cell_mux=ppb
		core.syswr(4, 0x0300 | getBitsRev(ppb, 3, 6));	//phase=0  baud=ppb cell_en=0 cell_mux=ppb
		core.syswr(4, 0x8308 | getBitsRev(ppb, 0, 2));	//GO and phase=0  baud=ppb cell_en=0 cell_mux=ppb
		core.syswr(4, off);								//delay 500 ns (1ms for i/a phase)
		core.syswr(4, osr-1);							//OSR-1
		// Only bit 31 is set here; CORE_ENA is added after the branches.
		sysreg	= 0x80000000;
		}
	
	//-- Report Unsupported Core Signature ----------------------------------------
	else
		M.error("Unsupported Core Sig="+sig);

	sysreg	|= CORE_ENA;									//always enable core

	//-- Run the Core -------------------------------------------------------------
	sysreg	= MA.getL("/SYSREG", sysreg);				//manual override
	// JVM writes register 0 itself during microcode load and again at the start of process().
	if (!sig.equals("JVM")) core.syswr(0, sysreg);		//java opens the core
	int	nstat	= core.sysrd(0);
    M.info("SysReg="+Convert.l2x(sysreg)+"  SysStat="+Convert.l2x(nstat));
	
	//-- Finish Setup -------------------------------------------------------------
	ho.setXDelta(hi.getXDelta()*dec*xdr);
	ho.open();
	bpei	= (int) hi.dbpe;
	bpeo	= (int) ho.dbpe;
	
	xfer	= MA.getL("/TL", 1024);						//primitive transfer length
	dbi		= hi.getDataBuffer(xfer);
	// The output buffer holds four elements per input element, so /TL 1024 gives 4096.
	xfes	= xfer*4;									//primitive element size
	dbo		= ho.getDataBuffer(xfes);
	return NORMAL;
	}


//=============================================================================
//=	  Process()
//=============================================================================
public	int
process()
{	
	//-- If PowerPC Test Selected, Just Process it and Return ---------------------
	if (sig.equals("PPC")) {
		ppcgen();
		return FINISH;									//always just do one xfer
		}

	//-- If Java Message Processor Selected, Just Process it and Return -----------
	if (sig.equals("JVM")) {
		core.syswr(0, sysreg);
		int		ticks	= MA.getL("/TICKS", 6);			//clock ticks per jcount
		int		jcount;
		// Values read from register 0 are discarded; the read count is the wait, 20 reads before
		// the messages and /TICKS after.
		for (int k=0; k<20; k++)	jcount	= core.sysrd(0);
		if (MA.find("/MSG"))
			sendMsg(MA.getS("/MSG"));
		if (MA.find("/MSG2"))
			sendMsg(MA.getS("/MSG2"));
		for (int k=0; k<ticks; k++)	jcount	= core.sysrd(0);
		return FINISH;									//always just do one xfer
		}
	
	//-- If SDRAM Test Selected, Just Process it and Return -----------------------
	if (sig.equals("RAM")) {
		ramgen();
		return FINISH;									//always just do one xfer
		}

	//-- Read, Process and Write Data ---------------------------------------------
	int		nin;
	byte[]	buf;
	int		ms;
	if (pcibuf != null) {
		nin		= pcilen;
		buf		= pcibuf;
		ms		= 0x0080;
		for (int k=16; k>0; k--) core.sysrd(0);
		core.syswr(88, 0x01234567);
		}
	else {
		nin		= hi.read(dbi);
		buf		= dbi.buf;
		ms		= 0x0040;
		}
	// Lengths passed to the core are in bytes. nout comes back in bytes and is divided by bpeo to
	// get elements.
	int		nout	= core.process(buf, nin*bpei, dbo.buf, xfes*bpeo, ms);
	if (nout > 0) {
		ho.write(dbo, nout/bpeo);
		}
	if (verbose)
		M.info("Process Nin="+nin+" Nout="+nout);

	// NORMAL keeps process() running while input arrives. FINISH ends after one pass, which always
	// happens in the PCIe buffer mode.
	return (nin > 0 && pcibuf == null)?NORMAL:FINISH;	//continue till no more input
	}


//=============================================================================
//=	  Close()
//=============================================================================
public	int
close()
{
	//-- Clean Up -----------------------------------------------------------------
	hi.close();
	ho.close();
	// Expected PCIe words are printed only with /EXP, after the files close and before the core
	// does.
	if (MA.getState("/EXP"))
		pciExpectedResults();
	core.close();
	return NORMAL;
	}


//==========================================================================
//=  Misc. Functions
//==========================================================================
private int
getFmt(String format)								//get format mode from string
{
	int fmt		= 0;
	// Needs at least two characters. The first selects complex ('C'), the second 8-bit 'B' or 'L'.
	// 'CB' gives 0x09 and 'SL' gives 0x04; any other second character adds nothing.
	if (format.charAt(1) == 'B')	fmt |= 0x01;	//8 bit byte
	if (format.charAt(1) == 'L')	fmt |= 0x04;	//long
	if (format.charAt(0) == 'C')	fmt |= 0x08;	//complex
	return fmt;
	}


private byte[] pciePrep(byte[] src, int width, int mode)
{
	int count	= width;
	for (int k=mode; k<3; k++) count *= 2;
	byte[] dst	= new byte[count*2];
	for (int k=0; k<count*2; k++) dst[k] = 0;

	//-- x1 , dx1
	if (mode == 0) {
		for (int k=0; k<width/1; k++) System.arraycopy(src, k*2, dst, k*16, 2);
		}
	//-- x2 , dx2
	if (mode == 1) {
		for (int k=0; k<width/2; k++) System.arraycopy(src, k*4, dst, k*16, 4);
		}
	//-- x4 , dx4
	if (mode == 2) {
		for (int k=0; k<width/4; k++) System.arraycopy(src, k*8, dst, k*16, 8);
		}
	return dst;
	}


private	int
getBitsRev(int i, int p0, int p1) {			//get bits reversed (most significant is leftmost)
	int		nb		= p1-p0+1;
	int		vb		= 0;
	// Bit p1 lands in bit 0. With i=0b1011, p0=0, p1=3 the result is 0b1101.
	for (int k=0; k<nb; k++)	vb |= ((i>>(p1-k))&1) << k;
	return vb;
	}


//=============================================================================
//=	  loadLUT()
//=============================================================================
private void
loadLUT(String name, int reg, int ctl)
{	
	DataFile file	= new DataFile(M, name);	//create input data file

	// Reset is held through the whole load, with ctl|1 written first and ctl last. The FLAGS
	// keyword, 0 if absent, follows the entries.
	core.syswr(0, ctl|1);						//assert reset
	file.open();								//open file
	Data db		= file.getDataBuffer((int)file.size);
	int flags	= file.keywords.getL("FLAGS", 0);
	file.read(db);								//read data
	file.close();								//close file
	// Entries are 32-bit words, so the count is the buffer length divided by 4.
	int entries	= db.getBufLength() / 4;		//get entry count
	for (int k=0; k<entries; k++)
		core.syswr(reg, Convert.unpackL(db.buf, 4*k));	//load LUT
	
	//-- Set Optional Override Flags ----------------------------------------------
	core.syswr(reg, flags);
	
	core.syswr(0, ctl);							//release reset
	}


//=============================================================================
//=	  getFilterTaps()
//=============================================================================
private int[]
getFilterTaps(String name)
{	
	DataFile file	= new DataFile(this, name);	//create input data file
	file.open();								//open file
	int taps		= (int) file.size;
	Data db			= file.getDataBuffer(taps, (byte) 'L');
	file.read(db);								//read file
	file.close();								//close file

	//-- Convert File to Integer Array and Return ---------------------------------
	int coef[]	= new int[taps];
	db.toArray(coef);								//convert data buffer to int array
	// The sum is printed divided by 65536, so taps are read as fixed point with 16 fraction bits,
	// and unity gain sums to 65536.
	int gain	= 0;
	for (int k=0; k<taps; k++)
		gain	+= coef[k];
	M.info("Read filter file="+name+" taps="+taps+" gain="+gain/65536.0F);
	return coef;
	}


//=============================================================================
//=	  getByteCodes()
//=============================================================================
private byte[]
getByteCodes(String name)
{	
	DataFile file	= new DataFile(this, name);			//create input data file
	file.open();										//open file
	int bs			= (int) (file.size*file.getBPE());	//byte size
	byte[] bc		= new byte[bs];
	file.read(bc, 0, bs);								//read file
	file.close();										//close file
	return bc;
	}


//=============================================================================
//=	  symfir - setup symmetrical filter
//=============================================================================
private int
symfir(int order, int taps, int coef[], int dec, int addrSeq, int addrCoef)
{
	//-- Determine Symmetry -------------------------------------------------------
	//(1) Determine taps=ODD/EVEN, sym=(SYM|ANTI-SYM)/NONE and if SYM/NONE set to ODD/EVEN
	boolean odd	= (taps%2) == 1;
	boolean sym	= true;
	boolean anti= true;
	boolean nosym= MA.getState("/NOSYM");				//NOSYM-> force asym
	// A tolerance of 1 in either sum lets rounded coefficients still count as symmetric or
	// anti-symmetric.
	for (int k=0; k<taps/2; k++) {
		if (Math.abs(coef[k] - coef[taps-1-k]) > 1)	sym = false;
		if (Math.abs(coef[k] + coef[taps-1-k]) > 1)	anti= false;
		}
	// Anti-symmetric filters are handled as symmetric. Odd is kept only for symmetric filters, so
	// 31 symmetric taps fold to 15 and then 16 with the center, while 31 asymmetric taps stay 31.
	sym	   |= anti;										//treat anti-sym like sym
	if (nosym)	sym	= false;
	odd		= odd & sym;
	taps	= sym?(taps/2):taps;
	taps	= odd?(taps+1):taps;

	//-- Determine Taps ttaps & cps -----------------------------------------------
	int log2_taps	= order;							//physical taps=2**order
	// Adds ceil(log2(dec)): dec 2 adds 1, dec 3 adds 2.
	for (int m=1; m<dec; m *= 2)	log2_taps++;		//  =taps*dec
	int ttaps		= 1<<log2_taps;
	// ttaps becomes the next power of two at or above both 2^log2_taps and the stored tap count.
	while (ttaps < taps) { ttaps += ttaps; log2_taps++;	}

	// Example: order 4, dec 2, 31 symmetric taps give staps 16, log2_taps 5, ttaps 32, tpc 2, cps
	// 1 and addi 16.
	int tpc	 		= 1 << (log2_taps-order);			//taps per cell
	int cps			= (tpc+dec-1)/dec;					//cells in sequencer
	int addi		= sym?ttaps:ttaps/2;				//coefficients per tapsum
	addi			= addi/dec;							//reduce by decimation
	int ord1		= (order==1)?1:0;					//single order filter
	M.info("dec="+dec+" tpc="+tpc+" cps="+cps+" ttaps="+ttaps+" staps="+taps+" sym="+sym+" odd="+odd+" anti="+anti);
	// seq holds 32 entries, which this tpc limit keeps within bounds.
	if (tpc > 32)	M.error("Max TapsPerCell=32 exceeded");

	//-- Build Symmetrical Sequences (Most significant=left) ----------------------
	int decs	= dec;							//decimation step
	tpc--;										//tpc starts with 0
	// cps is used as a mask in tc&cps, so first and last depend on it being one less than a power
	// of two. With cps 0 every cycle is both first and last.
	cps--;										//cps starts with 0 (make cps 2**n-1)
	dec	   	   -= 1;							//dec starts with 0
	int  t0		= tpc;
	int ci0		= 0;
	int ci1		= dec;
	int ci2		= 0;
	int t1		= tpc;
	int addr	= 0;							//actual sequence step increment = addr + 1
	int tcm		= 0;							//dec counter
	int head	= 1+(1-ord1)*tpc;				//start address
	if (odd)	head--;
	int seq[]	= new int[32];
	for (int tc=0; tc<=tpc; tc++) {						//for all but last cycle
		boolean	first	= (tc&cps)==0;			//cycle = first
		boolean	last 	= (tc&cps)==cps;		//cycle = last
		boolean	preInc	= (tc != 0);			//clear preInc on first seq
		boolean term	= (tc == tpc);			//cycle = last
		if (last) {									//if last
			if (tcm == 0)
				 addr	= tpc-dec-ord1;			//set addr to start
			else
				addr	= addr + 2;				//else incr taken addr
			// tcm counts 0..dec and then wraps to 0.
			if (++tcm > dec)
				tcm		= 0;					//increment count, clear if enough taken
			}
		// Field layout: start address from bit 18, t1 from bit 12, ci1+ci2 from bit 6, t0+ci0 in
		// the low bits, and flags in bits 24-27.
		int code = ((head+addr)<<18) | (t1<<12) | ((ci1+ci2)<<6) | (t0+ci0);
		if (first)	code	|= 0x01<<24;		//first
		if (last)	code	|= 0x01<<25;		//last
		if (preInc)	code	|= 0x01<<26;		//preInc (assert unless first sequence)
		if (term)	code	|= 0x01<<27;		//term (assert for last sequence)
		M.info("Seq "+tc+" = "+Convert.l2x(code));
		seq[tc]	= code;
		if (first) { ci0++;  head++; }
		if (last ) { ci2++;  head--; }
		t0		= t0 - decs;
		if (t0 < 0)		t0 += tpc;
		ci1		= ci1 + decs;
		if (ci1 > tpc)	ci1 =  ci1 - tpc-2;
		t1		= t1 - decs;
		if (t1 < 0)		t1 += tpc;
		}

	//-- Load the Sequencer -----------------------------------------------
	int nop		= 0x80000000;
	// Header word: bit 31 always, bit 28 for anti-symmetric, bit 29 for not symmetric, tpc from
	// bit 16 and addi in the low bits. The sequences follow, highest index first.
	if (anti)  nop |= 0x10000000;						//anti-symmetric
	if (!sym ) nop |= 0x20000000;						//zero
	core.syswr(addrSeq, nop | (tpc<<16) | addi);
	for (int k=tpc; k>=0; k--)
		core.syswr(addrSeq, seq[k]);

	//-- Load the Taps Memory (top or bottom justify) -----------------------
	if (odd) coef[taps-1] = coef[taps-1] / 2;			//divide last coef in half is odd
	if (sym) {											//if sym
		for (int k=taps-1; k>=0; k--)					//add taps in sym offset order
			core.syswr(addrCoef, coef[k]);
		for (int k=taps; k<ttaps; k++)					//pad top with zeroes
			core.syswr(addrCoef, 0);
		}
	else if	(nosym) {
		// Centers the taps. With ttaps 32 and 20 taps, pad is 12, written as 7 zeros, 20 taps,
		// then 5 zeros.
		int pad		= ttaps-taps;
		for (int k=0; k<=pad/2; k++)	core.syswr(addrCoef, 0);
		for (int k=taps-1; k>=0; k--)	core.syswr(addrCoef, coef[k]);
		for (int k=pad/2+1; k<pad; k++)	core.syswr(addrCoef, 0);
		}
	else {
		for (int k=taps; k<ttaps; k++)					//pad top with zeroes
			core.syswr(addrCoef, 0);
		for (int k=taps-1; k>=0; k--)					//add taps in asym order
			core.syswr(addrCoef, coef[k]);

		}
	return 0;
	}


//=============================================================================
//=	  qfir - setup quadrature filter 
//=============================================================================
private int
qfir(int log2_taps, int taps, int coef[], int ndiv, int gain, int addrPhase, int addrCoef)
{
	// ttaps is twice 2^log2_taps, but only the first half is loaded. With /ORDER 5 that is 32
	// coefficients, so the filter file must hold at least that many. Only the low 16 bits of each
	// are sent.
	int ttaps= 2*(int) Math.pow(2.0, log2_taps);
	M.info(" taps="+taps+" ttaps="+ttaps);
	// The coefficient stream is framed by Integer.MIN_VALUE first and a 0 after the last
	// coefficient.
	core.syswr(addrCoef, Integer.MIN_VALUE);					//load divide by 2+1 value
	for (int k=0; k<ttaps/2; k++)
		core.syswr(addrCoef, coef[k]&0xffff);
	core.syswr(addrCoef, 0);
	//-- The Phase Interpolator -------------------------------------------
	core.syswr(0, 1);									//halt FIR processor
	// Capping at 32767 keeps gain*sin and gain*cos within signed 16 bits, since each fills one
	// half of dc.
	gain	= Math.min(gain, Short.MAX_VALUE);
	for (int k=0; k<ndiv; k++) {						//for the full circle
		double vr	= k*2*Math.PI/ndiv;
		// Sin goes in the upper 16 bits and cos in the lower. At 0 dB gain is 8192, and k=0 gives
		// 0x00002000.
		int dc		= (int)(gain*Math.sin(vr)) << 16 & 0xffff0000;
		dc			|= (int)(gain*Math.cos(vr)) &0xffff;
		core.syswr(addrPhase, dc);						//get cos/sin values
		}
	core.syswr(0, 0);									//restore FIR control word.
	return 0;
	}


//=============================================================================
//=	  oqfir - setup quadrature filter (old)
//=============================================================================
private int
oqfir(int log2_taps, int cells, int taps, int coef[], int dec, int sh0, int nsub, int addrCtl, int addrCoef)
{
	int ttaps		= (int) Math.pow(2.0, log2_taps);
	int cm1			= cells-1;
	int stage		= ttaps/cells-1;
	M.info("dec="+dec+" taps="+taps+" ttaps="+ttaps);

	//-- Setup Sequencer (4x4 default) ---------------------------------
	int	sd	 = sh0 | ((nsub-1)<<8);								//tap sums dis
	core.syswr(addrCtl, (sd<<16) | sd);
	for (int m=ttaps-1; m>=0; m--) {
		int addr	= (m%cells);
		int idr		= m/cells;
		for (int mm=0; mm<nsub; mm++) {
			core.syswr(addrCtl, (mm<<16) | mm);		//load interpolator sequences
			for (int k=0; k<nsub; k++) {
				int n0	= (m + ((1+k)*dec)%cells)%ttaps;
				int cr	= (n0 < taps)?coef[n0]:0;
				double vr	= -2.0*Math.PI/nsub*(dec*k-n0)*mm;
				int dc		= (int)(cr*Math.sin(vr)) << 16 & 0xffff0000;
				dc			|= (int)(cr*Math.cos(vr)) &0xffff;
				core.syswr(addrCoef, dc);			//get cos/sin values
				}
			}
		}

	//-- Setup Tap Sums -----------------------------------------------
	int en		= 0x8000;
	int ndiv	= cells/dec;
	for (int m=nsub-1; m>=0; m--) {
		int n0		= (int)Math.pow(2.0, dec)-1;
		n0			= n0 << (ndiv-(m%ndiv)-1)*dec;
		int vr		= n0|(en);
		core.syswr(addrCtl, (vr<<16)|vr);
		M.info("Sequence "+m+"  "+Convert.l2x((vr<<16)|vr));
		}
	core.syswr(addrCtl, (sd<<16) | sd);
	return 0;
	}


//=============================================================================
//=  ratioMoN()
//=============================================================================
private int
ratioMoN(double ratio)
{
	double	tol		= 0.0000001;
	// Finds the smallest m below 65535 for which m/ratio lies within 1e-7 of an integer n. It
	// returns m in the upper 16 bits and n in the lower. Ratio 1.5 gives m=3, n=2, so 0x00030002;
	// ratio 1 gives 0x00010001. No match returns 0.
	for (int m=1; m<65535; m++) {
		double q	= m / ratio;
		int n		= (int)(q+0.5);
		if (Math.abs(q-n) < tol) return (m<<16)|n;
		}
	return 0;
	}
	

//=============================================================================
//=  getScale()
//=============================================================================
private final double GCFIR_GAIN	= 0.9899;
private final double GPFIR_GAIN	= 1.1494;

private int
getScale(int gain, int cdec)
{
	// Example with cdec=1 and gain 0: vgl2=0, bg=0, vgs=1, aMax=5, g=1/(0.9899*1.1494)≈0.8789,
	// sc=28799, so the result is 0x0005707F.
	int ttaps	= 4 * cdec;
	// This is floor(5*log2(cdec)+0.98): cdec 2 gives 5 and cdec 3 gives 8.
	int vgl2	= (int) (5 * log2(ttaps/4.0) + 0.98);
	// Floors gain/6 for negative gains too: -1 and -6 give -1, -7 gives -2. Each 6 dB moves the
	// shift by one.
	int bg		= gain>=0?(gain/6):((gain-5)/6);
	vgl2		-= bg;
	double vgs	= powi(ttaps/4, 5);
	vgs			*= powi(2, -vgl2);

	int aMax	= Math.max(0, vgl2+5);

	// vgs is cdec^5 divided by 2^vgl2, the part of the fifth-power gain that the shift leaves.
	double g	= Math.pow(2.0, gain/6.0) / (GCFIR_GAIN*GPFIR_GAIN*vgs);
	// Halving g while taking one from aMax keeps the fraction below 2 at the same total gain. This
	// is skipped when cdec is 1.
	if (cdec > 1 && g>=2.0 && aMax>0) {
		g		/= 2;
		aMax	-= 1;
		}
	int sc		= (int) (g*32768);

	// sc is clamped to 16 bits so it never reaches the aMax field in the upper half.
	if (sc >= 65536)		sc	= 65535;
	return (aMax<<16) | sc;
	}

private double log2(double x)
	{return Math.log(x) / Math.log(2);}				//ln(x)/ln(2)
	
private double powi(int k, int e)							//integer version of pow()
	{return (e==2)?((double)k*(double)k):Math.pow(k,e);}
	

//=============================================================================
//=  PCIe Definitions
//=============================================================================
//-- DCI Registers if offset of 1K
static final int	REG_DVID	= 0x000;					//device/vendor ID
static final int	REG_CODE	= 0x008;					//revision ID
static final int	REG_PBAR	= 0x010;					//base address (pseudo bar in core)	
static final int	REG_MDAU	= 0x044;					//dram upper address
static final int	REG_IOC		= 0x054;	
static final int	REG_FIFO	= 0x040;	
static final int	REG_MCSR	= 0x048;					//memory control/status
static final int	REG_MDAR	= 0x058;					//dram lower address
static final int	REG_MDTC	= 0x05c;					//dram length
static final int	REG_DCSR	= 0x0e4;					//dma(i2) control/status
static final int	REG_OMB1	= 0x060;					//outbound msg buffer1
static final int	REG_OMB2	= 0x064;					//outbound msg buffer2
static final int	REG_OMB3	= 0x068;		
static final int	REG_OMB4	= 0x06c;		
static final int	REG_LCSR	= 0x0ec;					//dma(i2) link control/status
//-- Globals
private boolean		pcieConfig	= false;
private int			pcieBAR	 	= 0xd8400000;			//primary BAR 64/32 non-prefetchable memory


//=============================================================================
//=  pcigen() - Generate PCIe simulator PCAP equivalents
//=============================================================================
private void
pcigen()
{
	pcibuf	= new byte[256*1024];
	pciexp	= new int[256];
	// Tags start at 0x14, and every packet takes the next one.
	int tag	= 0x14;										//starting tag

	//-- Send NOOP start ---------------------------------------------------------------
	pciNOOP(0x00, 128);									//NOOP
	for (int k=0; k<4; k++)
		pciSKIP();										//SKIP

	//-- Training Sequence -------------------------------------------------------------
	//-- pipe pcie mac
	if (MA.getState("/T")) {
	  for (int k=0; k<2; k++) pciTSEQ(0x01);
	  for (int k=0; k<1; k++) pciTSEQ(0x02);
	  pciNOOP(0x00, 8);									//NOOP
	}

	for (int k=0; k<4; k++) {
		// Of the four DLP triples, the last two carry bit 31.
		int cf = (k>=2)?0x80000000:0x00000000;
		pciDLP(0x400c007c | cf);						//3c source 0x1
		pciDLP(0x500c0004 | cf);						//4  target 0x3f
		pciDLP(0x60000000 | cf);						//6  data 0x0
		}
	pciDLP(0x00000000);
	pciDLP(0x00000000);

	if (MA.getState("/T")){
	  pciDLP(0x00000000);
	  pciNOOP(0x00, 2);									//NOOP
	  pciSKIP();										//SKIP
	}
	
	pciTLPr(tag++, 0x008, 1);	//dev_id

	
	//-- Setup BAR ---------------------------------------------------------------------
	pcieConfig = true;
	// Writing all ones and reading back is the PCI BAR sizing probe; the third write assigns
	// pcieBAR. pcieConfig must be true only around these three packets, since it switches header
	// type and address.
	pciTLPw(tag++, REG_PBAR, 1, 0xffffffff);			//bar = ff
	pciTLPr(tag++, REG_PBAR, 1);						//read bar = ff
	pciTLPw(tag++, REG_PBAR, 1, pcieBAR );				//bar = 

	pcieConfig = false;



	//-- I2C ---------------------------------------------------------------------------
	if (MA.getState("/C")) {
	 	pciDLP(0x123);
	    pciNOOP(0xffffffff, 8);
	    pciTLPw(tag++, REG_OMB1, 1, 0x44444444, 6);
	    pciNOOP(0xffffffff, 8);
	    pciTLPw(tag++, REG_OMB2, 1, 0x55555555);
	    pciNOOP(0xffffffff, 8);

	 	pciDLP(0x123);
	 	pciDLP(0x456);

	 	pciTLPr(tag++, REG_DVID, 1);
	    pciTLPr(tag++, REG_OMB1, 1);
	 	pciDLP(0xabc);

	 	pciTLPw(tag++, REG_IOC, 1, 0x30000000);
	 	pciTLPr(tag++, REG_IOC, 1);
	 	pciTLPr(tag++, REG_IOC, 1);
	 	pciTLPr(tag++, REG_IOC, 1);
	 	pciTLPr(tag++, REG_IOC, 1);

	 	pciNOOP(0xffffffff, 8);

	 	pciDLP(0x80120345);
	 	pciDLP(0x90120345);
	 	pciDLP(0xA0120345);  
	}


	//-- MEMORY ---------------------------------------------------------------------------
	if (MA.getState("/R")) {
		int rlen=MA.getL("/RLEN",0x10);
		pciTLPc(tag++, rlen, 0);
		pciTLPr(tag++, REG_MCSR, 1, 0x0 );              //memory
		pciTLPc(tag++, rlen, 1);
		pciTLPr(tag++, REG_MCSR, 1);
		pciTLPr(tag++, REG_LCSR, 1);
		pciTLPw(tag++, REG_LCSR, 1, 0x8);
		pciTLPr(tag++, REG_DCSR, 1);
		pciTLPr(tag++, REG_DCSR, 1);
		pciTLPw(tag++, REG_DCSR, 1, 0xffffffff);
		pciTLPr(tag++, REG_DCSR, 1);
		}
	
	if (MA.getState("/W")) {
	 	int mdar=MA.getL("/MDAR",0xDC00FF00);
	 	int mdau=MA.getL("/MDAU",0x32);
	 	int mdtc=MA.getL("/MDTC",0x3C0);
		int payload=MA.getL("/PAYLOAD",0x100);
		int mcsr = MA.getL("/MCSR",0xB3);
		if (payload == 256) mcsr  |= 0x1000;
		if (payload == 512) mcsr  |= 0x2000;
		if (payload ==1024) mcsr  |= 0x3000;

		if (MA.getState("/DAC")) mcsr  |= 0x800;	//xcb_dual_addr

		if (MA.getState("/READ")) mcsr  &= ~0x20;	//write / read

		int ccm = MA.getL("/CCM",0);
	 	
	 	pciTLPw(tag++, REG_MDAR, 1, mdar);				//write MDAR
	 	pciTLPw(tag++, REG_MDAU, 1, mdau);				//write MDAU
	 	pciTLPw(tag++, REG_MDTC, 1, mdtc);				//write MDTC
		pciTLPw(tag++, REG_MCSR, 1, mcsr);
	 	
		while(ccm-- > 0 )
			pciTLPc(tag++, 16);

		pciNOOP(0x00, 15*lanes);
		pciTLPr(tag++, REG_MCSR, 1);			  
		pciNOOP(0x00, 10*lanes);
		pciTLPr(tag++, REG_MCSR, 1);			  
		pciNOOP(0x00, 30*lanes);
		pciNOOP(0x00, mdtc/lanes);
		pciTLPr(tag++, REG_MCSR, 1);			  
		}

	// end mark
	pciNOOP(0x00, 1500);		
	}	



//=============================================================================
//=  pciDLP() - Data Link Layer Packet
//=============================================================================
private void
pciDLP(int data)
{
	int crc		= 0xdcba;
	pciKsym(0x5c);
	pciData(data, 4);
	pciData(crc,  2);
	pciKsym(0xfd);
	// The expected words mirror what was just sent; the first packs the CRC above the end and
	// start symbols 0xfd and 0x5c.
	pciExpect((crc<<16) | 0xfd5c);
	pciExpect(data);
	}


//=============================================================================
//=  pciTLPw() - Transaction Layer Packet Memory Write
//=============================================================================
private void
pciTLPw(int tag, int off, int len, int data)
{
	pciTLPw(tag, off, len, data, 0x00f);
	}

private void
pciTLPw(int tag, int off, int len, int data, int be)
{
	int[]   tlp	= {0x40000000+len, 0x00601300 | be, pcieBAR+off};	//BARP
	int    ecrc	= 0xdcbadcba;
	// Config mode sets the type bit 0x04000000 and replaces the BAR-relative address with
	// 0x05000000+off.
	if (pcieConfig)
	  tlp[0]	|= 0x04000000;			//type |= 4
	if (pcieConfig)
	  tlp[2] = 0x05000000+off;

	pciKsym(0x0fb);
	pciData(tag, 2);
	pciData(tlp[0], 4);						//tlp data 0
	pciData(tlp[1], 4);						//tlp data 1
	pciData(tlp[2], 4);						//tlp data 2
	for (int k=0; k<len; k++)	pciDataLE(data, 4);
	pciData(ecrc, 4);
	pciKsym(0xfd);
	pciExpect((tag<<16) | 0xfdfb);
	for (int k=0; k<3; k++)		pciExpect(tlp[k]);
	for (int k=0; k<len; k++)	pciExpect(data);
	pciExpect(ecrc);
	// An even payload length adds a zero expected word and one 0xff NOOP word, so the packet ends
	// on a 64-bit boundary.
	if (len%2 == 0)	pciExpect(0);
	if (len%2 == 0)	pciNOOP(0xffffffff, 1);			//extra 32 bit for 64bit alignment
	}



//=============================================================================
//=  pciTLPr() - Transaction Layer Packet Memory Read
//=============================================================================
private void
pciTLPr(int tag, int off, int len)
{
	pciTLPr(tag, off, len, 1);
	}

private void
pciTLPr(int tag, int off, int len, int slip)
{
	int[]   tlp	= {0x00000000+len, 0x0060100f, pcieBAR+off};	//BARP
	int    ecrc	= 0xdcbadcba;
	if (pcieConfig)
	  tlp[0]	|= 0x04000000;			//type |= 4
	if (pcieConfig)
	  tlp[2] = 0x05000000+off;

	pciKsym(0x0fb);
	pciData(tag, 2);
	pciData(tlp[0], 4);						//tlp data 0
	pciData(tlp[1], 4);						//tlp data 1
	pciData(tlp[2], 4);						//tlp data 2
	pciData(ecrc, 4);
	pciKsym(0xfd);
	pciExpect((tag<<16) | 0xfdfb);
	for (int k=0; k<3; k++)		pciExpect(tlp[k]);
	pciExpect(ecrc);
	if (len%2 == 0)	pciExpect(0);
	pciNOOP(0xffffffff, slip);
	}


//=============================================================================
//=  pciTLPc() - Transaction Layer Packet Memory Completion
//=============================================================================
private void
pciTLPc(int tag, int len)
{
	pciTLPc(tag, len, 1);
}

private void
pciTLPc(int tag, int len, int slip)
{
  int[]   tlp	= {0x4a000000+len, 0x00600000 | len<<2, 0x01230000};	// bits 13:0 = addr[11:0]  
  int    ecrc	= 0xdcbadcba;
  pciKsym(0x0fb);
  pciData(tag, 2);
  pciData(tlp[0], 4);						//tlp data 0
  pciData(tlp[1], 4);						//tlp data 1
  pciData(tlp[2], 4);						//tlp data 2
  
  for (int k=0; k<len; k++)	pciDataLE(0x01CE0000|k, 4);
  pciData(ecrc, 4);
  pciKsym(0xfd);
  pciNOOP(0xffffffff, slip);
}


private void
pciExpect(int data)
	{pciexp[pcires++] = data;}				//serial loader expected results

private void
pciExpectedResults()
{
	MT.writeln("PCIe expected results: ");
	// Words are printed in pairs, with the later word of each pair first.
	for (int k=0; k<pcires; k+=2)
		MT.writeln("WLoad "+Convert.l2x(pciexp[k+1])+" "+Convert.l2x(pciexp[k]));
	}


//=============================================================================
//=  pciSkip() - 
//=============================================================================
private void
pciSKIP()
{
 	for (int k=0; k<lanes; k++)		pciKsym(0x1bc);	//skip
 	for (int k=0; k<lanes; k++)		pciKsym(0x11c);	//skip
 	for (int k=0; k<lanes; k++)		pciKsym(0x11c);	//skip
 	for (int k=0; k<lanes; k++)		pciKsym(0x11c);	//skip
	}


//=============================================================================
//=  pciTSEQ() - Training Sequence
//=============================================================================
private void
pciTSEQ(int sp)
{
	for (int k=0; k<lanes; k++)		pciKsym(0x1bc);	//start  0
	for (int k=0; k<lanes; k++)		pciKsym(0x1f7);	//TS2    1
	for (int k=0; k<lanes; k++)		pciData(0x06, 1);//link#  2
	for (int k=0; k<lanes; k++)		pciData(0xff, 1);//lane#  3
	for (int k=0; k<lanes; k++)		pciData(0x02, 1);//n-FTS   4
	for (int k=0; k<lanes; k++)		pciData(0x00, 1);//ts ctl  5
	for (int k=0; k<10; k++)
		for (int j=0; j<lanes; j++)	pciData((sp==2)?0x45:0x4a, 1);	//idle value
	}



//=============================================================================
//=  pciNOOP() - Generate multiple NOOPs
//=============================================================================
private void
pciNOOP(int data, int count)
{
	// count*8 bytes make count*4 symbols, each carrying only the low byte of data, so 0xffffffff
	// yields 0xff symbols.
	byte[] bs	= new byte[count*2*4];
	int pa		= 0;
	while (pa < bs.length) {
		bs[pa++]	= (byte) data;
		bs[pa++]	= 0;
		}
	pciBuffer(bs, bs.length);
	}


//=============================================================================
//=  pciKsym() - Generate Ksyms (alway 1 byte at a time)
//=============================================================================
private void
pciKsym(int data)
{
	byte[] bs	= new byte[2];
	bs[0]	= (byte)(data & 0xff);
	// Flag byte 1 marks a control (K) symbol; symbols from pciData, pciDataLE and pciNOOP carry 0
	// here.
	bs[1]	= 1;
	pciBuffer(bs, 2);
	}


//=============================================================================
//=  pciDataLE() - Generate Data Symbols Lane by Lane (LSBs)
//=============================================================================
private void
pciDataLE(int data, int count)
{
	byte	bs[]= new byte[8];
	for (int k=0; k<count; k++) {
		// Least significant byte first, so 0x11223344 emits 44 33 22 11. Payload words use this
		// order; header words use pciData.
		bs[k*2]		= (byte) ((data>>(k*8))&0xff);
		bs[k*2+1]	= 0;
		}
	pciBuffer(bs, count*2);
	}


//=============================================================================
//=  pciData() - Generate Data Symbols Lane by Lane (MSBs)
//=============================================================================
private void
pciData(int data, int count)
{
	byte	bs[]= new byte[8];
	for (int k=0; k<count; k++) {
		// Most significant byte first, so 0x11223344 with count 4 emits 11 22 33 44. count must
		// not exceed 4, the room in bs.
		bs[k*2]		= (byte) ((data>>(8*(count-k-1)))&0xff);
		bs[k*2+1]	= 0;
		}
	pciBuffer(bs, count*2);
	}


//=============================================================================
//=  pciBuffer() - Fill PciBuffer Lane by Lane
//=============================================================================
private void
pciBuffer(byte[] bs, int n)
{
	// Each symbol is a value byte and a flag byte. After `lanes` symbols the row is padded with
	// (8-lanes)*2 zero bytes, so every row is 16 bytes, the width of 8 lanes. With lanes=4, four
	// symbols give 8 bytes plus 8 zero bytes. pcioff carries over between calls, so a stream split
	// across calls still fills rows in order.
	int pa	= 0;
	while (pa < n) {
		pcibuf[pcilen++]	= bs[pa++];
		pcibuf[pcilen++]	= bs[pa++];
		if (++pcioff	== lanes) {
			for (int k=0; k<(8-lanes)*2; k++)
				pcibuf[pcilen++]	= 0;
			pcioff		= 0;
			}
		}
	}

private int
getLaneCode()
{
	// The lane count maps to a 2-bit code: 8→3, 4→2, 2→1, 1→0. Any other count is rejected;
	// pciBuffer's row padding also needs lanes ≤ 8.
	if (lanes == 8)	return 0x3;
	if (lanes == 4)	return 0x2;
	if (lanes == 2)	return 0x1;
	if (lanes == 1)	return 0x0;
	M.error("Illegal lane count "+lanes);
	return -1;
	}


//=============================================================================
//==  ppc() - ppc bus test
//=============================================================================
private int		BUSR  = 1;
private int		BUSW  = 2;
private int		MEMR  = 3;
private int		MEMW  = 4;
private int		MEMRWM= 10;
	
private void
ppcgen()
{
	//ppc_func(func, addr, data, nw, nr)

	//-- BUS write 
	ppc_func(BUSW, 0x10000008, 0x11223344, 4, 0);
	for (int k=0; k<16; k++) core.sysrd(0);

	//-- BUS read
	ppc_func(BUSR, 0x10000008, 0x11223344, 0, 4);
	for (int k=0; k<16; k++) core.sysrd(0);

	//-- rMSG
	ppc_rmsg(8);		

	//-- MEMORY write 
	ppc_func(MEMW, 0xfd001108, 0x12345678, 12, 0);
	for (int k=0; k<16; k++) core.sysrd(0);

	//-- MEMORY read
	ppc_func(MEMR, 0xfd001108, 0, 0, 12);
	for (int k=0; k<16; k++) core.sysrd(0);

	//-- rMSG
	ppc_rmsg(8);		

	//-- 64x8 MEMORY write 
	int	nw	= 8*4;
	ppc_func(MEMW, 0x10001234, 0xfefe0000, nw, 0);
	for (int k=0; k<32; k++) core.sysrd(0);

	//-- 64x8 MEMORY read
	ppc_func(MEMR, 0x10001234, 0, 0, nw);
	for (int k=0; k<32; k++) core.sysrd(0);

	//-- rMSG
	ppc_rmsg(24);		
}


private int
ppc_func(int func, int addr, int data, int nw, int nr)
{
	M.info("func="+func+" addr="+Convert.l2x(addr)+" data="+Convert.l2x(data)+" nw="+nw+" nr="+nr);
	ppcad(0);
	ppcwr(0x01010101);
	ppcwr(0x00000123);
	ppcwr((nr<<16) | func);				//func=2 for BUSW
	ppcwr(addr);
	// nw counts bytes, one word per 4, each data value one more than the last; 12 gives 3 words.
	for (int k=0; k<nw; k+=4)
		ppcwr(data++);
	ppcad(0);
	// The trailer at address 0 carries nw in its low bits.
	ppcwr(0x55000000 | nw);
	return data;
	}
	

private void
ppc_rmsg(int n)
{	
	ppcad(0);
	for (int k=0; k<n; k++) {
		int rmsg	= ppcrd();
		M.info("rMSG "+k+" "+Convert.l2x(rmsg));
		}
	}

	
private void
ppcad(int adef)
	{core.syswr(4, adef); core.syswr(4, adef>>8);}

private void
ppcwr(int data)
	{for (int k=0; k<4; k++) {core.syswr(0, data&0xff); data >>= 8;}}

private int
ppcrd()
{
	int data	= 0;
	for (int k=0; k<4; k++)
		data	|= (core.sysrd(0)&0xff) << (k*8);
	return data;
	}


//=============================================================================
//==  ramgen() - sdram test logic
//=============================================================================
private void
ramgen()
{
	int blocks	= MA.getL("/BLOCKS", 10);				//modes

	//-- TEST: Confirm System Memory, V24, C32 and C64 -------------------------
	int seg		= 0x220001;			
	core.syswrn(0, seg, 32);		//seg 0 modes
	// Each block steps both addresses by 64.
	for(int k=0; k<blocks; k++) {
		int sa		= 0x00123400 + k*64;
		int da		= 1115200000 + k*64;
		core.syswrn(1, sa, 4);	//a0 off
		core.syswrn(1, da, 4);	//b0 off
		}
	core.syswrn(0, seg, 256);		//ena
	}


//=============================================================================
//==  sendMsg
//=============================================================================
private void
sendMsg(String msg)
{
	int base		= 0x01000;
	int write		= base;
	int request		= 0x55000000;
	// A message starts at 0x1000 with the words 0 and 1, followed by the command words.
	core.syswr(base++, 0x00);
	core.syswr(base++, 0x01);
	if (msg.equals("RB")) {							//rmsg busr
		core.syswr(base++, 0x00080001);
		core.syswr(base++, 0x04001234);
		}
	else if (msg.equals("WB")) {					//wmsg busw
		core.syswr(base++, 0x00100002);
		core.syswr(base++, 0x04000400);
		core.syswr(base++, 0x00001234);
		core.syswr(base++, 0x00012345);
		core.syswr(base++, 0x00123456);
		core.syswr(base++, 0x01234567);
		}
	else if (msg.equals("RM")) {					//rmsg memr
		core.syswr(base++, 0x00080003);
		core.syswr(base++, 0xfd000ff8);
		}
	//-- V20
	else if (msg.equals("WM")) {					//wmems
		core.syswr(base++, 0x00080004);
		core.syswr(base++, 0x00000400);
		core.syswr(base++, 0x00001234);
		core.syswr(base++, 0x00005678);
		}
	else if (msg.equals("RIO")) {					//rIO
		core.syswr(base++, 0x00200003);
		core.syswr(base++, 0x01101200);
		}
	else if (msg.equals("RIOX")) {					//rIOX
		core.syswr(base++, 0x00800003);
		core.syswr(base++, 0x01101200);
		}
	else if (msg.equals("WIO")) {					//wIO
		core.syswr(base++, 0x00400004);
		core.syswr(base++, 0x01101200);
		for (int k=0; k<16; k++)
			core.syswr(base++, 0x000f0000+k);
		}
	else if (msg.equals("WIOX")) {					//wIOX
		core.syswr(base++, 0x00800004);
		core.syswr(base++, 0x01101200);
		for (int k=0; k<32; k++)
			core.syswr(base++, 0x000f0000+k);
		}
	else if (msg.equals("RW")) {
		core.syswr(base++, 0x0014000e);
		core.syswr(base++, 0xfd001234);
		core.syswr(base++, 0x1000aaaa);
		core.syswr(base++, 0xbb101010);
		}
	else if (msg.equals("IA")) {					//GetStatus
		core.syswr(base++, 0x00000006);
		core.syswr(base++, 0x01101200);
		}
	else {
		// Unknown names send a default write with 0x04 added to the start word.
		request	= request | 0x04;
		core.syswr(base++, 0x00040002);
		core.syswr(base++, 0xfd001234);
		core.syswr(base++, 0x12345678);
		}
	// Writing request to the first word starts the message. The loop then spins, without limit, until
	// that word's top byte reads 0xAA.
	core.syswr(write, request);						//run all
	while (true) {
		int next= core.sysrd(write);
		if ((next>>>24) == 0xaa) break;
		}
	}

}
