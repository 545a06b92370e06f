/*
 * Decimates a stream by keeping every dec-th sample. open builds an input stream, a decimator and
 * an output stream in sequence, and process binds the current buffers, pushes the input through
 * and returns the output length. processX performs the same selection directly for 1, 2 or 4-byte
 * samples. It carries the leftover offset in ioff so the spacing stays even across buffer
 * boundaries.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;
import nxm.ice.lib.Task;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;

public class Noop extends CoreFactory
{
static public class VHS extends CoreNative { native public long alloc(); }
static public class ICE extends CoreNative { native public long alloc(); }
static public class CPU extends CoreNative { native public long alloc(); }

	static public class JVM extends Core
	{
		private int dec;
		private int ioff;
		private int ibps;
		private int obps;
		private Task.Stream tsi;
		private Task.Stream tso;
		private Task.Decimate tdec;

	public JVM() {}

	public void set( String key, Data data )
	{
		if ( key.equals("DECIMATION") ) dec = data.toL();
		else super.set(key,data);
	}

	public Data get( String key, byte mode )
	{
		if ( key.equals("DECIMATION") ) return new Data(dec);
		return super.get(key,mode);
	}

	public int open()
	{
		this.ioff = 0;
		this.ibps = this.getFormatBytes( 1 );
		this.obps = this.getFormatBytes( 2 );
		this.tsi = new Task.Stream();
		// dec and ibps are passed by value here, so DECIMATION changes take effect only when open
		// runs again.
		this.tdec = new Task.Decimate(this.tsi,this.dec,this.ibps);
		this.tso = new Task.Stream(this.tdec);
		return 0;
	}

	public int process()
	{
//set input and output buffers
		this.tsi.set(this.bi1,this.ni1);
		this.tso.set(this.bo1,this.no1);

//now, process
		this.tsi.push();
		return this.tso.length();
	}

	public int processX()
	{
		int no1=0,ioff;
		int n;

		ioff = this.ioff;
		n = this.ni1 / this.ibps;

		if ( this.ibps == 1 )
		{
			byte[] bi1 = this.bi1;
			byte[] bo1 = this.bo1;

			for( ; ioff<n; ioff+=this.dec ) bo1[no1++] = bi1[ioff];
		}
		else if ( this.ibps == 2 )
		{
			short[] xi = Convert.castI(this.bi1,true);
			short[] xo = Convert.castI(this.bo1,false);

			for( ; ioff<n; ioff+=this.dec ) xo[no1++] = xi[ioff];

			Convert.uncast(xi,this.bi1,false);
			Convert.uncast(xo,this.bo1,true);
		}
		else if ( this.ibps == 4 )
		{
			int[] xi = Convert.castL(this.bi1,true);
			int[] xo = Convert.castL(this.bo1,false);

			for( ; ioff<n; ioff+=this.dec ) xo[no1++] = xi[ioff];

			Convert.uncast(xi,this.bi1,false);
			Convert.uncast(xo,this.bo1,true);
		}

		// ioff-n is where the next kept sample falls in the following buffer; for example n=10 and
		// dec=4 keep 0, 4 and 8, and the next buffer starts at index 2.
		this.ioff = ioff - n;
		return no1 * this.obps;
	}

	}
}
