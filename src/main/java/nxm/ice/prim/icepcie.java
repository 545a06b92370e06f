/*
 * Sends a 2000-type integer input through the PCIe core and writes an output with the input's
 * header and size. open sets the lane count and flags on the core before opening it. process then
 * moves buffers through the core until the input ends, and close shuts the core before either
 * file.
 */
package nxm.ice.prim;

import nxm.ice.lib.Core;
import nxm.sys.inc.Chainable;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

public class icepcie extends Primitive implements Chainable {
	private int len, tl;
	private DataFile hi, ho;
	private Data  dbi, dbo;
	private Core core;

	@Override
	public int open() {
		hi=MA.getDataFile("IN", "2000", "SI", 0);
		hi.open();
		ho=MA.getDataFile("OUT", hi, 0);
		ho.setSize(hi.size);
		ho.open();
		
		// With no /LANES switch, the lane count equals the input subsize.
		int lanes=MA.getL("/LANES", hi.getSubsize());
		int flags=MA.getL("/FLAGS", 0);
		core=Core.forName("PCIe", MA);
		// Formats must be set before core.open().
		core.setFormats(hi.getFormat(), ho.getFormat());
		core.set("LANES", lanes);
		core.set("FLAGS", flags);
		core.open();
		
		len=(int)(hi.size);
		// With no /TL switch, one buffer spans the input's entire size, as given by hi.size.
		tl=MA.getL("/TL", len);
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
