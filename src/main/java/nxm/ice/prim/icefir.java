/*
 * Filters a scalar input file through the FIR core with optional decimation, using taps read from
 * a second file. The output keeps the input's header, with its sample spacing multiplied by DEC.
 * open loads the taps and configures the core, and process passes each buffer that is read through
 * the core until the input ends.
 */
package nxm.ice.prim;

import nxm.ice.lib.Core;
import nxm.sys.inc.Chainable;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

public class icefir extends Primitive implements Chainable {
	private int dec, gain, order, nfir;
	private int tl=4096;
	private DataFile hi, ho, hf;
	private Data  dbi, dbo, dbf;
	private Core fir;

	@Override
	public int open() {
		hi=MA.getDataFile("IN", "1000", "S#", 0);    hi.open();
		hf=MA.getDataFile("FIR", "1000", "S#", 0);   hf.open();
		
		// get parameters
		dec=MA.getL("/DEC", 1);
		gain=MA.getL("/GAIN", 0);
		order=MA.getL("/ORDER", 4);
		
		ho=MA.getDataFile("OUT", hi, 0);
		ho.setXDelta(hi.getXDelta()*dec);
		ho.open();
		
		fir=Core.forName("FIR", MA);
		fir.set("DECIMATION", dec);
		fir.set("ORDER", order);
		fir.set("GAIN", gain);
		// The whole tap file is read into a single float buffer, and that file is closed at once
		// because only the taps are kept.
		nfir=(int)hf.getSize();
		dbf=hf.getDataBuffer(nfir, (byte)'F');
		hf.read(dbf); hf.close();
		fir.set("TAPS", dbf);
		fir.open();
		
		tl=MA.getL("/TL", tl);
		// Both buffers are requested with element type 'I', whatever the file formats are.
		dbi=hi.getDataBuffer(tl, (byte)'I');
		dbo=ho.getDataBuffer(tl, (byte)'I');

		return NORMAL;
	}

	@Override
	public int process() {
		int rl=hi.read(dbi);
		if (rl<0) return FINISH;  // end of input
		// Only a positive returned length is written, since a pass may produce no output.
		int wl=fir.process(dbi, rl, dbo, tl);
		if (wl>0) ho.write(dbo, wl);
		return NORMAL;
	}

	@Override
	public int close() {
		fir.close();
		hi.close();
		ho.close();
		return NORMAL;
	}

	@Override
	public Object getNextLink() { return fir; }

	@Override
	public Object getPrevLink() { return null; }
}
