/*
 * Computes a series of spectra from a real or complex input file and writes them as frames of a
 * 2000-type output file. Each spectrum is windowed or polyphase-filtered. open reads the
 * parameters, builds the window, configures the FFT core and sets the output axes. process then
 * moves one buffer at a time from the input through the core to the output until a read returns a
 * negative length. close releases the core and the input, then rewrites the output size from the
 * final write position.
 */
package nxm.ice.prim;

import nxm.dsp.prim.firkais;
import nxm.ice.lib.Core;
import nxm.sys.inc.Chainable;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;

public class icefft extends Primitive implements Chainable {
	private int nfft, nwind, navg, nmax, nexp, nout;
	private int shift, flags, tl, xl;
	private double over, factor=1;
	private boolean mag, inv, ppf, real;
	private String wname;
	private DataFile hi, ho;
	private Data dbi, dbo, dbw;
	private Core fft;

	@Override
	public int open() {
		fft=Core.forName("FFT", MA);
		String fftflags=fft.getS("FLAGSLIST");
		hi=MA.getDataFile("IN", "1000", "S#,C#", 0);    hi.open();
		
		// get parameters
		nfft=MA.getL("NFFT");
		wname=MA.getS("WIN");
		over=MA.getD("OVER");
		navg=MA.getL("NAVG");
		nmax=MA.getL("/NMAX", 1);
		nexp=MA.getL("/NEXP", 1);
		shift=MA.getL("/SHIFT", 0);
		
		flags=MA.getOptionMask("/FLAGS", fftflags, 0);
		// Input with one scalar per element is treated as real, and the REAL flag is then added to
		// the FFT flags.
		boolean real=(hi.getSPA()==1);
		if (real) flags=Parser.mask(fftflags, "+REAL", flags);
		
		nout=(real)?nfft/2:nfft;  // real: output half spectrum
		int offset=real?0:nfft/2; // complex: shift half spectrum
		// Hop between successive transforms: nfft=1024 with over=0.5 gives nadv=512, and over=0
		// gives frames that do not overlap.
		int nadv=(int)(nfft * (1-over));
		// Output bin spacing is 1/(nfft*input spacing), so nfft=1000 with a 1e-6 s input spacing
		// gives 1000 Hz bins.
		double fdeltain=hi.getXDelta(), fdeltaout=1/(nfft*fdeltain), tdeltain=fdeltain*nadv, fxstart=hi.getXStart();
		// Frame estimate, at least 1: size 10240, nfft 1024, nadv 512, navg 2 and nmax 1 give
		// 9216/512/2 = 9 frames.
		double fsize=Math.max(1, Math.floor((hi.getSize()-nfft)/nadv/navg/nmax)); // number of output frames
			
		if (wname.equals("FPPF")) {
			// polyphase filter: 4*nfft taps
			int ppffreq=nfft*4, ppftaps=ppffreq*2;
			float[] taps=new float[ppftaps], ppf=new float[ppffreq];
			double fl=0.8/nfft, fu=0.0, fpb=0.2/nfft, att=70.0;
			firkais.generate(1, fl, fu, fpb, att, taps, ppffreq, false);
			for (int m=0; m<ppffreq; m++) ppf[m]=taps[m+m] * nfft;
			dbw=new Data(ppf);
			flags=Parser.mask(fftflags, "+PPF", flags);
		} else {
			dbw=DataOp.getWindow(wname, nfft, factor, M);
		}
		// For complex input, negating every second window value multiplies the data by alternating
		// signs, which centres zero frequency in the nfft bins; this matches the negative XStart
		// set below.
		if (offset!=0) for (int m=0; m<dbw.size; m+=2) dbw.setF(m, -dbw.getF(m));
		
		// set flags
		mag=fft.isSet(fftflags, "MAG", flags);
		inv=fft.isSet(fftflags, "INV", flags);
		ppf=fft.isSet(fftflags, "PPF", flags);
		fft.set("NFFT", nfft);
		fft.set("NOUT", nout);
		fft.set("NAVG", navg);
		fft.set("NMAX", nmax);
		fft.set("NEXP", nexp);
		fft.set("FLAGS", flags);
		fft.set("SHIFT", shift);
		if (ppf) fft.set("FPPF", dbw);
		else fft.set("WINDOW", dbw);
		// Every core setting must be in place before open, and the core's data type then sets the
		// element type of the input buffer.
		fft.open();
		byte dout=fft.getDataType();
		
		String sformat=(mag?"S":"C")+"F";
		ho=MA.getDataFile("OUT", "2000", sformat, 0);
		ho.propagate(hi, "TIMECODE|KEYWORDS");	    // propagate some parameters
		ho.setSubSize(nout);
		ho.setXStart(-offset*fdeltaout);
		ho.setXDelta(fdeltaout);
		ho.setXUnits(3);  // Hz
		// Each frame is stamped at the centre of its span, which covers nfft+(navg*nmax-1)*nadv
		// input samples.
		ho.setYStart(fxstart+(nfft+(navg*nmax-1)*nadv)/2*fdeltain);
		ho.setYDelta(tdeltain*navg*nmax);
		ho.setYUnits(1);  // seconds
		ho.setSize(fsize);
		ho.open();
		ho.setDFS(0);
		
		// create buffers
		tl=MA.getL("/TL", nfft);
		// With tl=nfft and real input (nout=nfft/2), xl works out to nfft.
		xl=2*tl*nout/nfft;
		dbi=hi.getDataBuffer(tl, dout);
		dbo=ho.getDataBuffer(xl);

		return NORMAL;
	}

	@Override
	public int process() {
		int rl=hi.read(dbi);
		if (rl<0) return FINISH;  // end of input
		// The core may return no output for a buffer, so only positive lengths are written.
		int wl=fft.process(dbi, rl, dbo, xl);
		if (wl>0) ho.write(dbo, wl);
		return NORMAL;
	}

	@Override
	public int close() {
		fft.close();
		hi.close();
		// Replaces the size estimated in open with one based on the final write position, in frames
		// of nout bins.
		ho.setSize(Math.floor(ho.seek()/nout));
		ho.close();
		return NORMAL;
	}

	@Override
	public Object getNextLink() { return fft; }

	@Override
	public Object getPrevLink() { return null; }
}
