/*
 * Passes scalar or complex input through the Noop core with a decimation setting. The output
 * copies the input's header, with its sample spacing multiplied by DEC. Buffers move from the
 * input, through the core and out to the output until a read returns a negative length.
 */
package nxm.ice.prim;

import nxm.ice.lib.Core;
import nxm.sys.inc.Chainable;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

public class icenoop extends Primitive implements Chainable {
	private int dec;
	private int tl=4096;
	private DataFile hi, ho;
	private Data  dbi, dbo;
	private Core core;

	@Override
	public int open() {
		dec=MA.getL("DEC", 1);
		hi=MA.getDataFile("IN", "1000", "S#,C#", 0);
		hi.open();
		ho=MA.getDataFile("OUT", hi, 0);
		ho.setXDelta(hi.getXDelta()*dec);
		ho.open();
		
		core=Core.forName("Noop", MA);
		// Formats are handed over before open, so the core is configured with both the input and
		// the output types.
		core.setFormats(hi.getFormat(), ho.getFormat());
		core.set("DECIMATION", dec);
		core.open();
		
		tl=MA.getL("/TL", tl);
		// No element type is passed, so both buffers follow their own file's format.
		dbi=hi.getDataBuffer(tl);
		dbo=ho.getDataBuffer(tl);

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
