/*
 * Converts a real scalar input into complex output through the R2C core. The output spacing is
 * twice the input's, giving half as many samples per second. open configures the core from a
 * frequency scaled by the output spacing, and process streams buffers through it until the input
 * ends.
 */
package nxm.ice.prim;

import nxm.ice.lib.Core;
import nxm.sys.inc.Chainable;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

public class icer2c extends Primitive implements Chainable {
	private int tl=4096;
	private DataFile hi, ho;
	private Data dbi, dbo;
	private Core core;

	@Override
	public int open() {
		hi=MA.getDataFile("IN", "1000", "S#", 0);    hi.open();
		
		ho=MA.getDataFile("OUT", hi, 0);
		ho.setFormatMode((byte)'C');
		ho.setXDelta(hi.getXDelta()*2);
		ho.open();
		
		// The output spacing must already be doubled here: FREQ=1000 Hz with an output spacing of
		// 1e-4 s gives 0.1 cycles per output sample.
		double freq=MA.getD("FREQ")*ho.getXDelta();
		int flags=MA.getL("/FLAGS");
		
		core=Core.forName("R2C", MA);
		core.set("FREQUENCY", freq);
		core.set("FLAGS", flags);
		core.open();
		
		tl=MA.getL("/TL", tl);
		// Both buffers use element type 'I', whatever the file formats are.
		byte dtype=(byte)'I';
		dbi=hi.getDataBuffer(tl, dtype);
		dbo=ho.getDataBuffer(tl, dtype);
		
		return NORMAL;
	}

	@Override
	public int process() {
		int rl=hi.read(dbi);
		if (rl<0) return FINISH;  // end of input
		int wl=core.process(dbi, rl, dbo, tl);
		if (wl>0) ho.write(dbo, wl);
		return NORMAL;
	}

	@Override
	public int close() {
		core.close();
		hi.close();
		ho.close();
		return NORMAL;
	}

	@Override
	public Object getNextLink() { return core; }

	@Override
	public Object getPrevLink() { return null; }
}
