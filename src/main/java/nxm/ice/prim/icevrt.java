package nxm.ice.prim;

import nxm.ice.lib.Core;
import nxm.ice.lib.VRTPacket;
import nxm.sys.inc.Chainable;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Time;

/**
*  Implements VRT <->libVRT interface
*/

public class icevrt extends Primitive implements Chainable {
    
private int fmts,flgs;			// IO and VRT options
private int xfer,yfer,mode;		// transfer sizes and mode
private int pktsz;			// packet size in bytes
private VRTPacket vpkh;			// global header template
private DataFile hi,ho;			// history streams
private Data dbi,dbo;			// data buffers
private Core core;				// library VRT object
private Time time;				// current java time stamp
	
/** Initialize VRT  */

public int open() {

mode = MA.getSelectionIndex("/MODE","V2M,BYP,M2V",1,-2);

hi = MA.getDataFile("IN","1000","S#,C#",0);
hi.open();

// Negative mode: input packet handling is turned off, and the input must be IEEE and is relabeled
// EEEI for the library.
if (mode < 0) {
 hi.setPacket("NONE");
 if (!hi.getDataRep().equals("IEEE")) M.error("Core VRT packets must be IEEE format");
 hi.setDataRep("EEEI"); }

ho = MA.getDataFile("OUT",hi,0);
ho.open();
// Positive mode writes VRT packets on the output.
if (mode > 0) ho.setPacket("VRT");

fmts = Core.getFormats(hi.getFormat(),ho.getFormat());

flgs = MA.getOptionMask("/VRTFLAGS",VRTPacket.flagsList,0);
vpkh = new VRTPacket(hi.getFormat(),flgs);		// template header
int sid = MA.getL("/SID",0);
vpkh.setSID(sid);
int bs = MA.getL("/BITS",(int) (hi.dbpe*8));	// get bits per sample
vpkh.setBits(bs);
boolean alt = MA.getState("/ALT");
int bsiz = alt ? 1024 : 1440;			// packet payload bytes
// Samples per packet from payload bytes, e.g. 1440 bytes at 16 bits gives 720 samples.
xfer = MA.getL("/TL",bsiz * 8/bs);	// the xfer in samples
int nb = xfer * bs / 8;				// number of bytes xfer
vpkh.setBytes(nb);
int flg = MA.getL("/FLAGS",0);
double dsec = xfer * hi.getXDelta();	// transfer time in seconds
pktsz = 32 + nb;

// The output buffer is twice the transfer size to leave room for packet headers.
yfer = xfer * 2;					// pad IO buffer a little

time = hi.getTime(); 			// get the stream start time
// Packet time codes start at the input stream time.
vpkh.setTC(time.getWSec(),time.getFSec());

core = Core.forName("VRT",MA);		// find the library singleton VRT object
core.set("FORMATS",fmts);
core.set("MODE",mode);
core.set("PKTHDR",vpkh.buf);		// VRT packet header
core.set("DSEC",dsec);
core.set("FLAGS",flg);

core.open();

dbi = hi.getDataBuffer(xfer);
dbo = ho.getDataBuffer(yfer);

return NORMAL; }
	
/** The main processing method  */

public int process() {

int n = hi.read(dbi);		// read in a bunch of samples

if (n <= 0) return FINISH;	// end of stream

// only processes xfer samples at a time

n = core.process(dbi,n,dbo,yfer);

if (n > 0) ho.write(dbo,n);

return NORMAL; }
	
/**  Terminate VRT.
```ICALL
! VRT(FIN)
```
*/

public int close() {

// Output is relabeled IEEE before closing when VRT packets were written.
if (mode > 0) ho.setDataRep("IEEE");

core.close();
hi.close();
ho.close();
return NORMAL; }

public Object getNextLink() { return core; }

public Object getPrevLink() { return null; }
}
