package nxm.ice.prim;

import nxm.ice.lib.Core;
import nxm.sys.inc.Chainable;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;

/**
*  Implements the TFDD Digital Downconverter from primitives.
*  This class provides a simple command line front end to the ICETFDD library
*  singleton object.
*/

public class icetfdd extends Primitive implements Chainable {

private int  dec,gain,rmon,flags;	// SCAN results
private int  ovsr;
private int tl=4096;
private double freq,ratio;
private double rdec,tdec;
private double fnyq;				// = sampling rate/2
private DataFile hi,ho,hf;			// history files
private Data dbi,dbo,dbf;		// data buffers
private Core tfd;				// TFDD object implements algorithms
private float[] cfir,pfir,rfir;			// scaled filter taps
private boolean htf,resamp,pm;			// various flags
private String ofmt;

/** Library Initialize TFDD  */

public int open() {

hi = MA.getDataFile("IN","1000","S#,C#",0);
hi.open();

ovsr = MA.getL("/OVSR",1);				// oversampler if more than 1
ofmt = MA.getS("/OFMT","SI");

ratio = MA.getD("/RATIO",1.0);
rmon = MA.getL("/RMON",ratioMoN(ratio));

// With oversampling, decimation is multiplied and the tuning frequency divided by /OVSR, e.g. DEC
// 8 at /OVSR=2 becomes 16.
dec = MA.getL("DEC")*ovsr;
freq = MA.getD("FREQ")/ovsr;			// adjust freq for oversample
gain = MA.getL("GAIN");
fnyq = 0.5/hi.getDelta();

// Decimation of 1 selects the HTF flag and the "f" filter sets.
htf = dec == 1;
resamp = ratio != 1;				// resample needed for non unity ratio

rdec = dec / ratio;
// if complex output use 1/2 the samples, adjust for oversample
tdec = ofmt.charAt(0) == 'C' ? rdec*2./ovsr : rdec/ovsr;	

ho = MA.getDataFile("OUT",hi,0);
ho.setFormat(ofmt);
ho.setDelta(hi.getDelta()*tdec);
ho.open();

tfd = Core.forName("TFDD",MA);		// find the library singleton tfd object
flags = 0;
String sl = tfd.getS("FLAGSLIST");	// flag names known to the library
if (hi.spa == 2) flags = Parser.mask(sl,"+CXI",flags);	// complex input
if (ho.spa == 2) flags = Parser.mask(sl,"+CXO",flags);	// complex output
if (htf) flags = Parser.mask(sl,"+HTF",flags);
if (resamp) flags = Parser.mask(sl,"+RESAMP",flags);
// /FLAGS is applied after the defaults so it can add to or clear them.
flags = MA.getOptionMask("/FLAGS",sl,flags);

String cfn = MA.getCS("/CFN",htf ? "cfir_80f" : resamp ? "dfir_25" : "cfir_80");
cfir = getFilterTaps("nxm.ice.dat."+cfn);
String pfn = MA.getCS("/PFN", htf ? "pfir_80f" : "pfir_80");				
pfir = getFilterTaps("nxm.ice.dat."+pfn);

tfd.set("FLAGS",flags);
tfd.set("DECIMATION",dec);
// Frequency is passed as a fraction of Nyquist.
tfd.set("FREQUENCY",freq/fnyq);
tfd.set("RATIO",ratio);
tfd.set("RMON",rmon);
tfd.set("OVSR",ovsr);
tfd.set("GAIN",gain);
tfd.set("CFIR",cfir);
tfd.set("PFIR",pfir);

if (resamp) {
String rfn = MA.getCS("/RFN",pm ? "res_8x256_90" : "res_10x2048_90" );				
rfir = getFilterTaps("nxm.ice.dat."+rfn);
tfd.set("RFIR",rfir); }

// All settings must be made before the library object is opened.
tfd.open();

tl = MA.getL("/TL",tl);				// set the vector length as appropriate

char tp = 'I';	// integer data buffers
dbi = hi.getDataBuffer(tl,(byte) tp);
dbo = ho.getDataBuffer(tl,(byte) tp);

return NORMAL; }

/** The main processing method  */

public int process() {

int n = hi.read(dbi);
if (n < 0) return FINISH;
n = tfd.process(dbi,n,dbo,tl);
if (n > 0) ho.write(dbo,n);
return NORMAL; }
	
/**  Terminate TFDD.
```ICALL
! TFDD(FIN)
```
*/
public int close() {
	tfd.close();
	hi.close();
	ho.close();
	return NORMAL; }

/** Chaining methods */
public Object getNextLink() { return tfd; }

public Object getPrevLink() { return null; }
	
private float[] getFilterTaps(String fn) {
	
DataFile hf = new DataFile(this, fn);
hf.open();

int nfir = (int) hf.size;

char fmt = 'F';
double scale = 1.0;
// Integer taps are scaled to floats: 1/65536 for I, 1/131072 for L.
if (hf.getFormat().endsWith("I")) scale = 1./65536;
if (hf.getFormat().endsWith("L")) scale = 1./(1<<17);

Data dbf = hf.getDataBuffer(nfir,(byte) fmt);
hf.read(dbf);
hf.close();

float[] h = new float[nfir];
dbf.toArray(h);

float gain = 0;

for (int i=0; i<nfir; i++) {	// scale the taps and sum the overall gain
h[i] *= scale;
gain += h[i]; };

M.info("Read filter file="+fn+" taps="+nfir+" gain="+gain);

return h; }

/**
 * Finds the smallest M with M/ratio within 1e-7 of an integer N and packs them as M<<16|N; ratio
 * 1.25 gives M 5, N 4. Returns 0 if no M below 65535 fits.
 */
private int ratioMoN(double ratio) {
	
double dcom = 1E-7;

for (int i=1; i<65535; i++) { // find the integer M
double rm = i / ratio; int n = (int) (rm+0.5);
if (Math.abs(rm-n) < dcom) return (i<<16) | n; } // found it

return 0; }
}
