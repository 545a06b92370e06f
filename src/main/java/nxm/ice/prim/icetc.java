package nxm.ice.prim;

import nxm.ice.lib.ICEPacket;
import nxm.ice.lib.TimeCode;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.SDDSPacket;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

/**
*  Implements Time Code functions for ICE time code files<br>
*  Top Mode => looks in the data file and returns the time
*  of the first time code in the file in the TIME result
*  Extract Mode => extracts time codes and measures the time
*  drift from the expected value.
*  Insert Mode => inserts time code records into a data file
*  at the specified hack rate and time
*/

public class icetc extends Primitive {

/**
 * FUNC is matched against this list, so the order must stay in step with TOP..SELECT below.
 */
private final String funcList = "Top,Extract,Insert,Select";
// the selection string values for the function to perform.

private final int TOP     = 1;
private final int EXTRACT = 2;
private final int INSERT  = 3;
private final int SELECT  = 4;
		
private DataFile hi, ho;     // input and output data files
private ICEPacket pkt;       // data packets if any
private ICEPacket hpkt;      // header words
private SDDSPacket spkt;     // SDDS packet
private Data dbi,dbo;       // data buffer
private int func;            // the function to perform
private int nchn;            // number of channels per record
private int ichn;            // channel to select

private TimeCode tc = new TimeCode(); // time code
private Time time = new Time();       // time of buffer
private Time timeTop = new Time();    // time of top of file
private Time timeZero = null;         // time of first hack

private int ndo;       // number of samples left to output to buffer

private int hack; // Record increment to next hack point
		  // positive means tcr follows tc in record
		  // zero to (hack-1).

private int xper;  // number of samples (or packets) per transfer
private int tag;   // sdds packet tag
private int ltag;  // last sdds tag (either SBT or packet time)
private int seq;   // Packet sequence numbers for SDDS test

private int nseq = -1;   // the next packet expected
		      // sequence err detected if this changes.

private int seqerr=0; // total sequence gaps SDDS only

private double delta;   // sample interval or packet rate
private double tolr;    // drift tolerance for error message
private boolean test;   // turns on drift warning

private boolean nopkt;  // true if no packets are being used
                        //  and data words are processed

private boolean gap;    // adds the gap column to the output
    
// the following filters the drift, an exprate=1.0
// gives raw drift rate, exprate <= 0.5 should filter it down

private double exprate=1.0; // exponential filter rate
private double drift=0;         // the integrated drift error (sec)
private double driftOffset = 0; // offset at which drift starts (samples)
    
/**
 * Scales a difference of SDDS tags to seconds for the GAP column.
 */
private static final double tag2time = 1.4992503748125937e-08;

    
/**
 * /SELMODE is matched against this list, so the order must stay in step with MINMAX..NEARGE.
 */
private final String selList = "MinMax,NearLE,NearGE";
// the selection string values for the select function
						
private final int MINMAX = 1;
private final int NEARLE = 2;
private final int NEARGE = 3;

private int selMode; 

// record columns of the input file for the select function
private static final int TCS  = 11; // valid time flag
private static final int TCO  = 12; // time code offset
private static final int TCWS = 13; // time code whole seconds
						
/** Initialize prim  */

public int open() {
// get the parameters

func = MA.getSelectionIndex("FUNC", funcList,0);
nchn = MA.getL("/NCHN",1);
ichn = MA.getL("/ICHN");
test = MA.getState("/TEST");
gap = MA.getState("/GAP");
verbose = MA.getState("/VERBOSE");
selMode = MA.getSelectionIndex("/SELMODE", selList, 0);

// initialize the input file

hi = MA.getDataFile("IN", "1000,3000", "SB,SI,CI,NH",0);
hi.open(BaseFile.INPUT); // input

String s = MA.getS("MODE");

if (s.equals("SDDS")) {
    spkt = (SDDSPacket) hi.getPacketHandler();
} else if (!s.equals("ICE")) {
    tc.setMode(s); // raw data file
} else {
 if (hi.typeClass == 3) {
   hpkt = new ICEPacket();
 } else {
   pkt = (ICEPacket) hi.getPacketHandler();
 }
}

// With no packet handler, time codes are searched for in the raw words, and the input is seeked
// from one hack to the next.
nopkt = (pkt == null && hpkt == null && spkt == null);
// Default transfer is 8192 words, one header per read for type 3000 files, the fixed packet size,
// or 1024 bytes of SDDS data (512 samples at 2 bytes each); /TL overrides all of these.
xfer = 8192;
if (hpkt != null) xfer = 1;
if (pkt != null) xfer = pkt.getFixedSize();
if (spkt != null) xfer = 1024/hi.getBPS();
xfer = MA.getL("/TL", xfer);
xper = xfer;

delta = hi.getDelta();

// The file delta is per header record; dividing by the FS samples per record gives the sample
// interval, e.g. 1e-3 / 1000 = 1e-6 sec.
if (hpkt != null) {
 String main = hi.keywords.getMain("FS");
 if (main != null) xper = Convert.s2l(main);
 delta = delta / xper;
}

delta = MA.getD("/DELTA", delta);

dbi = hi.getDataBuffer(xfer);
// The hack spacing comes from the final delta, so /DELTA has to be read before this.
hack = tc.getHack(delta);
tolr = MA.getD("/TOLR", 1e-07);

/*
 * Read or generate the output file
 */

if (func == INSERT) {

// make sure the output file descriptor is set
ho = MA.getDataFile("OUT", hi, 0); // inherits input values
ho.open(BaseFile.OUTPUT); // output

// set the time up

time = MA.getTime("TIME", hi.getTime());
tc.setTime(time);
ho.setTime(time);

// setup to write the data out in chunks
ndo = tc.nextHack(delta);

} else if (func == SELECT) {

// make sure the output file descriptor is set
ho = MA.getDataFile("OUT", hi, 0); // inherits input values
ho.open(BaseFile.OUTPUT); // output

// set the time up
time = MA.getTime("TIME");
tc.setTime(time);
ho.setTime(time);

} else {

// set up the output file
// we need to write the drift and a few other things

ho = MA.getDataFile("OUT","3000", "NH",0);
// Column order must match the setD indices 0..4 used in process().
ho.setSubRecords("OFF|SD,WSEC|SD,FSEC|SD,DIFF|SD");
if (gap) ho.setSubRecords("+GAP|SD");
// One output row is written per transfer of xper samples.
ho.setXDelta(delta*xper);
ho.open(BaseFile.OUTPUT | BaseFile.OPTIONAL);
MR.put(MA.getU("TIME"), time);

dbo = ho.getDataBuffer(1);
ndo = xfer; };

return NORMAL;
}

/** The main processing method  */

public int process() {

if (func == INSERT) {

 // A zero count means the next hack point is reached, so time code words are written before any
 // more fill.
 if (ndo == 0) {  // read the tcr words at the beginning

 int iwords = hi.read(dbi, 128);

 if (iwords < 0) return FINISH;

 tc.setTimeCodeWords(dbi.buf, 0, iwords);

 // The words just written count toward the distance to the following hack.
 ndo = tc.nextHack(delta)-iwords;
 ho.write(dbi, iwords);
 }

// read in time code sample buffer and record
int iwords = hi.read(dbi, Math.min(ndo, xfer));

if (iwords < 0) return FINISH;

tc.setFillWords(dbi.buf, 0, iwords);
ho.write(dbi, iwords);
ndo -= iwords; }

else if (func == SELECT) {
	    
// get data from records until we find the one we like..
	    
double time_j1950 = time.toJ1950(); // Select Time

int totalRecords = (int)hi.getNumberOfRows();
// The binary searches assume records without a valid time all come before or after the block of
// valid ones.
int firstValidFile = determineFileMin(  0  , totalRecords-1 ); // find first file with valid time
if(firstValidFile < 0)
{
    throw new MidasException("Error! The input file has no valid times");
}
int lastValidFile  = determineFileMax( firstValidFile, totalRecords-1 ); // find last file with valid time

double firstTime = getTimeFile( firstValidFile );
double lastTime  = getTimeFile( lastValidFile );

int selectedFile = -1;
		
// file time included in the file boundaries
boolean inRange = time_j1950 > firstTime && time_j1950 < lastTime;      
		
switch( selMode ) {
    // Unknown modes also fall through to writing the first valid record at position 0 and the last
    // at position 1.
    case MINMAX:    // boundaries out of file range -- hard case
    default:
    {  
			// Copy first row to output
	Table tabF = hi.getDataTable( firstValidFile );
	ho.setData(0.0, tabF);
		
			// Copy last row to output
	Table tabL = hi.getDataTable( lastValidFile );
	ho.setData(1.0, tabL);
    }
    break;
		
    case NEARGE:   // one or two files?
    {   if( time_j1950 == firstTime ) selectedFile = firstValidFile;  // the first record matches
	else if( !inRange) {  // read file beyond time -- multiple file case -- 
	M.warning("****************************************************************");
	M.warning("** End time is not inside the file boundaries!");
	M.warning("** File range: " +  timeString( firstTime ) + " -> " +  timeString( lastTime ));	
	M.warning("** Defaulting to the last valid index! ");
	M.warning("** Use /SELMODE=MINMAX  with icetc to determine valid times!");
	M.warning("****************************************************************");
	selectedFile = lastValidFile;
    }
    else {  // end time is in the file
	//Record number
	selectedFile = searchRec( time_j1950,  firstValidFile, lastValidFile ) + 1;
    }
    Table tab = hi.getDataTable( selectedFile );
    ho.setData(0.0, tab);
    }
    break;
		
    case NEARLE:    // one or two files?		
    {    if( time_j1950 == lastTime ) selectedFile = lastValidFile;  // the last record matches
	else if( !inRange ) {
	M.warning("****************************************************************");
	M.warning("** Start time is not inside the file boundaries!");
	M.warning("** File range: " +  timeString( firstTime ) + " -> " +  timeString( lastTime ));	
	M.warning("** Defaulting to the first valid index! ");
	M.warning("** Use /SELMODE=MINMAX  with icetc to determine valid times!");
	M.warning("****************************************************************");
	selectedFile = firstValidFile; 
    }
    else { // file in range 
	selectedFile = searchRec( time_j1950,  firstValidFile, lastValidFile );
    }
    Table tab = hi.getDataTable( selectedFile );
    ho.setData(0.0, tab);
    }
    break;
}// end switch

		// we're done -- and will copy the file.
	 
return FINISH;

}
else {
    // Simple case.
 double toffset = hi.getOffset();    
 int iwords = hi.read(dbi, xfer); 

 if (iwords < 0) return FINISH;

 // Converts the file offset to samples per channel.
 if (nchn > 0) toffset = toffset / nchn;

 if (hpkt != null) {

 // The first 64 bytes of the buffer hold the packet header.
 System.arraycopy(dbi.buf,0, hpkt.buf,0, 64);

 int ok = hpkt.getTC(tc.time, toffset, 0.0);

 int count = hpkt.getCount();
 int size = hpkt.getSize();
 int channel = hpkt.getChannel();

 if (ichn > 0 && channel != ichn) return NORMAL;

 if (verbose) MT.writeln(hpkt.listHeader());
 if (ok <= 0) return NORMAL;

 // xper starts at 1 for header packets without an FS keyword and takes the size of the first
 // packet.
 if (xper == 1) xper = size;
 if (size != xper) {
    M.info("Packet size="+xper+" change to "+size);
    xper = size; };

 // A zero count away from the file start marks a counter restart: drift is reset, the zero time is
 // taken again from this time code, and close() measures the rate from this row on.
 if (count==0 && toffset != 0) {
    M.info("Packet count restart at "+toffset);
    drift = 0;
    driftOffset = ho.getOffset();
    timeZero = null; };

// so now we have TCO
 toffset = hpkt.getTCO() + (double)count * size;

 } else if (pkt != null) {

// so we ask for the ones we want and skip the others
 int ok = pkt.getTC(tc.time, toffset, 0.0);
 int channel = pkt.getChannel();

 if (ichn > 0 && channel != ichn) return NORMAL;

 if (verbose) MT.writeln(pkt.listHeader());
 if (ok <= 0) return NORMAL;

 toffset += pkt.getTCO();
 } else if (spkt != null) {
    
 Time tcTime = spkt.getTC(); // try to get SBT time
 if (tcTime != null) {
	 tc.time = tcTime;
     } else {
	 // Without a time in the packet, the previous time is advanced by one transfer.
	 tc.time.addSec(xfer * delta);
     }
	     	    
 if (verbose) MT.writeln(spkt.listHeader());

 // Sequence number
 seq = spkt.getCount();
 
 // The first packet (nseq still -1) is never counted as a gap.
 if(test && seq != nseq && nseq >= 0) {
	 seqerr++;
	 MT.writeln("Sequence Error expect=" + nseq + "  got=" + seq + "  at=" + toffset);
 }
 
 // Values with the low five bits all set are never expected, e.g. after 30 comes 32, and after
 // 65534 comes 0.
 nseq = seq + 1;            // expecting next one
 if ((nseq & 31)==31) nseq++; // and skip every 32nd
 nseq = nseq & 0xFFFF;      // sync to unsigned short
	
} else {             // now for special case of raw time code buffered data,

 ndo = xfer;

 // A negative index means no time code was found in this buffer, which is then skipped.
 int i1 = tc.findTimeCodeWords(dbi.buf, 0, iwords);

 if (i1 < 0) { ndo = xfer;
	       return NORMAL; };
    
 toffset += i1; }; // end if packet

 timeTop.fromTime(tc.time); // set the time to here
 // Back-projects to the time of sample 0, e.g. a time code of 10.0 sec at sample 1000 with delta
 // 1e-3 gives 9.0 sec.
 timeTop.addSec(- delta*toffset);      // subtract the sample offset

// The first back-projected time is the reference that all later drift is measured against.
if (timeZero == null) {
    timeZero = new Time();
    timeZero.fromTime(timeTop); };

// this is the drift error in seconds. If the tc values
// exactly follow the samples from 0 onward, drift will be zero.
// a positive value means time code was late.

 double drifte = timeTop.diff(timeZero);

 if (ho.isOpen) {

 dbo.setD(0, toffset); // offset in samples from start
 dbo.setD(1, tc.time.getWSec()); // wall sec
 dbo.setD(2, tc.time.getFSec()); // fsec
 dbo.setD(3, drifte); // drift
 if (gap) {
 byte[] buffer = new byte[64];
 spkt.getBuffer(buffer, 0);
 tag = Convert.unpackL(buffer, 4);
 double gaps;
 // The first row has no previous tag, so the gap is one packet of samples.
 if (ltag == 0) { gaps = spkt.getSize()*delta; } // Use packet rate
       	    else { gaps = (tag - ltag)*tag2time; };
 dbo.setD(4, gaps);
 ltag = tag; };
	// Write Time to output
 ho.write(dbo, 1); };
 
// We might want to subtract a fixed time from the time codes to compensate

 double absDrift = Math.abs(drifte);

 // Jump of the absolute drift over the filtered value; with exprate 1.0 this is the change since
 // the last time code.
 double driftg = absDrift - drift; // glitch in drift rate

 if (test && driftg > tolr) {
	M.warning("TC="+tc.time+" at index="+toffset+" err="+drifte+" tolr="+tolr); };

 drift = exprate*absDrift + (1-exprate)*drift;

 // TOP stops at the first time code found.
 if (func == TOP) { time.fromTime(timeTop); return FINISH; };

 // Starts the next read 4 samples before the next expected time code.
 if (nopkt) hi.seek(toffset + hack - 4.0); // seek to next if no packets TL=1

 ndo = 256;

 time.fromTime(tc.time);

};
 return NORMAL;
}
	
/**  Terminate the prim. */

public int close() {

hi.close();
ho.close();

// To get the drift rate, divide by total time since last reset
// The drift variable gives the filtered error built up in the system
// since the last gap.

double rate = drift / ((ho.getOffset() - driftOffset) * delta * xper);

if (test) M.info("TC drift total= "+drift+" sec  Rate="+rate+" sec/sec");
if (test && seqerr > 0) M.info("SDDS seq err total= "+seqerr);

if (func == TOP && ! MA.isPresent("TIME"))
 MT.writeln("TopTime="+time.toString(9));

return NORMAL; }

private String timeString( double time_j1950 ) {
	
Time time = new Time();
time.fromJ1950( time_j1950 );
return time.toString();
}

/**
 * Time of the record's first sample: whole seconds minus the time code offset in samples times
 * delta; SELECT compares it with J1950 seconds.
 */
private double getTimeFile( int recNumber ) {
Data wsecTab = hi.getData(recNumber, TCWS);
Data offsetTab = hi.getData(recNumber, TCO);
double offset = offsetTab.getD(0);	
return wsecTab.getD(0) - offset*delta;
}

/**
 * A record has a valid time only if its valid time flag is positive.
 */
private boolean getValidFile( int recNumber ) {
	Data validTab = hi.getData(recNumber, TCS);
	return validTab.getP(0) > 0;
}

/**
 * Find first valid file using dichotomic search if possible.
 * Uses a mix of recursive/linear searches.
 */
private int determineFileMin( int minFile, int maxFile ) 
{
	// Get valid booleans
	boolean validMin = getValidFile( minFile );
	boolean validMax = getValidFile( maxFile );
	
	// With both ends invalid the valid block may lie in between, which bisection cannot locate, so
	// it scans from 0.
	if( !validMin && !validMax) // corner case -- empty first and second file?
	{
		return determineFileMinLinear( maxFile );  // do quick linear search instead.
	}
	
	// Base cases.
	if( validMin ) // hitting bottom
	{
		return minFile;
	}
	// Base case.
	if( maxFile - minFile <= 1) // hitting middle
	{
		if( validMax )
		{
			return maxFile;
		}
		else
		{
			return -1;
		}
	}	
	int midFile = minFile + (maxFile - minFile)/2;
	if( getValidFile( midFile ) ) // go down the hole
	{
		return determineFileMin( minFile, midFile );
	}
	else // no => go up
	{
		return determineFileMin(midFile, maxFile);
	}
}

/**
 * Find first valid file by linear search.
 */
private int determineFileMinLinear( int maxFile )
{
	for(int ibin = 0; ibin <= maxFile; ibin++ )
	{
		boolean valid = getValidFile( ibin );
		if( valid ) {		
			return ibin;			
		}
	}
	return -1;
}


/**
 * Find last valid file using hybrid dichotomic search similar to the one from determineFileMin
 */
private int determineFileMax( int minFile, int maxFile ) 
{
	// Get valid booleans
	boolean validMin = getValidFile( minFile );
	boolean validMax = getValidFile( maxFile );
	
	// With both ends invalid the search scans down from the top instead of bisecting.
	if( !validMin && !validMax) // corner case -- empty first and second file?
	{
		return determineFileMaxLinear( minFile, maxFile);  // do quick linear search instead.
	}

	
	// hit the end?
	if( validMax)
	{
		return maxFile;
	}
	// hit the end the other way?
	if( maxFile - minFile <= 1 )
	{
		if( validMin)
		{
			return minFile;
		}else
		{
			return -1;
		}
	}
	
	// dive in the middle
	int midFile = minFile + (maxFile - minFile)/2;
	if( getValidFile( midFile ) ) // go down the hole
	{
		return determineFileMax( midFile, maxFile );
	}
	else // no => go down the other way!
	{
		return determineFileMax(minFile, midFile);
	}
}

// find last valid file by linear search, falls back to minFile
private int determineFileMaxLinear( int minFile, int maxFile) {		

	for(int ibin = maxFile; ibin >  minFile; ibin-- )
	{
		boolean valid = getValidFile( ibin );
		if( valid ) {		
			return ibin;			
		}
	}
	return minFile;
}

/**
 * Dichotomic search for time bins. Assumes boundaries. Might not work otherwise.
 */
private int searchRec(double time, int minFile, int maxFile) {
		
		if( maxFile - minFile <= 1) {
			return minFile;
		}
		
		int midFile = minFile + (maxFile - minFile)/2;
		double wsec = getTimeFile(midFile);
		
		// target over middle => go up		
		if( wsec < time ) {
			return searchRec(time, midFile, maxFile);
		}
		else { // go down
			return searchRec(time, minFile, midFile);
		}
	}
}
