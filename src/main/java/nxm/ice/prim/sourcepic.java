package nxm.ice.prim;

import nxm.ice.lib.MDevIce;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Time;

/**
 * Primitive that sources data from an ICE card: DEV=<card alias> FORMAT=<data format>
 * /FREQ=<center frequency> /TIME=<start time>. The Archiver reads these from it.
 */
public class sourcepic extends Primitive {
	private MDevIce pic;

	/** The card named by DEV (an alias resolved as MDevIce does), opened on first use. */
	public MDevIce getDevIce() {
		if (pic==null) {
			pic=new MDevIce(MA, MA.getS("DEV"));
			pic.open();
		}
		return pic;
	}

	public double getFreq() { return MA.getD("/FREQ"); }

	public Time getTime() { return MA.getTime("/TIME"); }

	public String getFormat() { return MA.getS("FORMAT"); }
}
