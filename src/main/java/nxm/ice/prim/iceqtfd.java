/*
 * Tunes and decimates real byte or integer input into complex integer output with the QTFD core.
 * It uses filter taps loaded from a data file chosen by the decimation. open computes the
 * normalized frequency, loads the taps and opens the core, and process then streams buffers until
 * the input ends.
 */
package nxm.ice.prim;

import nxm.ice.lib.Core;
import nxm.sys.inc.Chainable;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

public class iceqtfd extends Primitive implements Chainable {
	private int dec, gain, flags;
	private int tl=4096;
	private double freq, fnyq;
	private DataFile hi, ho, hf;
	private Data  dbi, dbo, dbf;
	private Core qtfd;
	private float[] taps;

	@Override
	public int open() {
		hi=MA.getDataFile("IN", "1000", "SB,SI", 0);
		hi.open();
		// DEC is doubled, so DEC=4 gives an output spacing eight times the input's and a default
		// tap file named qtfir_8.
		dec=MA.getL("DEC")*2;
		freq=MA.getD("FREQ"); // true frequency in Hz
		gain=MA.getL("GAIN");
		fnyq=0.5/hi.getDelta();
		
		ho=MA.getDataFile("OUT", hi, 0);
		ho.setFormat("CI");
		ho.setDelta(hi.getDelta()*dec);
		ho.open();
		
		qtfd=Core.forName("QTFD", MA);
		String qfn=MA.getCS("/QFN", "qtfir_"+dec);
		taps=getFilterTaps("nxm.ice.dat."+qfn);
		
		qtfd.set("DECIMATION", dec);
		// The frequency is normalized to Nyquist: with a 1e-6 s input spacing fnyq is 500000, so
		// FREQ=125000 gives 0.25.
		qtfd.set("FREQUENCY", freq/fnyq);
		qtfd.set("GAIN", gain);
		qtfd.set("PFIR", taps);
		qtfd.open();
		
		tl=MA.getL("/TL", tl);
		dbi=hi.getDataBuffer(tl);
		dbo=ho.getDataBuffer(tl);

		return NORMAL;
	}

	@Override
	public int process() {
		int rl=hi.read(dbi);
		if (rl<0) return FINISH;  // end of input
		int wl=qtfd.process(dbi, rl, dbo, tl);
		if (wl>0) ho.write(dbo, wl);
		return NORMAL;
	}

	@Override
	public int close() {
		qtfd.close();
		hi.close();
		ho.close();
		return NORMAL;
	}

	@Override
	public Object getNextLink() { return qtfd; }

	@Override
	public Object getPrevLink() { return null; }
	
	/**
	 * Reads every tap of the named data file as floats and rescales fixed-point formats. It logs
	 * the sum of the taps as the filter gain.
	 */
	private float[] getFilterTaps(String file) {
		DataFile  ff=new DataFile(this, file);
		ff.open();
		int nfir=(int)ff.size;
		double scale=1;
		// Taps stored with an 'I' format are divided by 65536, so a stored 65536 becomes 1.0; taps
		// stored with an 'L' format are divided by 131072.
		if (ff.getFormat().endsWith("I")) scale=(double)1/0x10000;
		if (ff.getFormat().endsWith("L")) scale=(double)1/0x20000;
		Data  dff=ff.getDataBuffer(nfir, (byte)'F');
		ff.read(dff);
		ff.close();
		float[] fi=new float[nfir];
		dff.toArray(fi);
		float gain=0;
		for (int i=0; i<nfir; i++) {fi[i]*=scale; gain+=fi[i];}
		M.info("Read filter file="+file+" taps="+nfir+" gain="+gain);
		return fi;
	}

}
