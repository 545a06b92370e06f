/*
 * Computes a smoothed peak envelope: each run of nmax input samples is reduced to its largest
 * magnitude, which is blended into a running value with weight 1/nexp, giving one output sample
 * per run. open reads the input and output bytes per sample, and process picks a path from the
 * input size: 1-byte, 2-byte, or 4 bytes read as interleaved 16-bit I/Q pairs. The smoothed value
 * persists across process calls, but the sample count within a run starts at zero on every call.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;

/**
* Envelope detector: peak magnitude per block with exponential smoothing
* 
*/

public class EMT extends CoreFactory
{
static public class VHS extends CoreNative { native public long alloc(); }
static public class ICE extends CoreNative { native public long alloc(); }

	static public class JVM extends Core
	{
		private int nmax = 1;
		private int nexp = 1;
		private int ibps;
		private int obps;
		private float value;

	public JVM()
	{}

	public void set( String key, Data data )
	{
		if ( key.equals("NMAX") ) nmax = data.toL();
		else if ( key.equals("NEXP") ) nexp = data.toL();
		else super.set(key,data);
	}

	public Data get( String key, byte mode )
	{
		if ( key.equals("NMAX") ) return new Data(nmax);
		else if ( key.equals("NEXP") ) return new Data(nexp);
		return super.get(key,mode);
	}

	public int open()
	{
		this.ibps = this.getFormatBytes( 1 );
		this.obps = this.getFormatBytes( 2 );
		return 0;
	}

	public int process( byte[] bi, int ni, byte[] bo, int no )
	{
		int n=0;
		int k=0;

		n = ni / ibps;

		// a is the weight of the new peak and b the weight of the old value; for example nexp=4
		// gives value = 0.75*value + 0.25*peak.
		float a=(float)(1D/nexp);
		float b=(float)(1-a);

		if ( ibps == 1 )
		{
			byte ybuf=0;
			for( int i=0,j=0; j<n; j++ )
			{
				byte v = bi[j];
				if ( v < 0 ) v = (byte)-v;
				if ( i == 0 ) ybuf = v;
				else if ( v > ybuf ) ybuf = v;
				i++;
				// A run ends after nmax samples, so k counts the outputs produced; for example
				// n=1000 and nmax=100 give k=10.
				if ( i >= nmax )
				{
					i = 0;
					value = value * b + ybuf * a;
					bo[k++] = (byte)value;
				}
			}
		}
		else if ( ibps == 2 )
		{
			short[] xi = Convert.castI(bi,true);
			short[] xo = Convert.castI(bo,false);
			short ybuf=0;

			for( int i=0,j=0; j<n; j++ )
			{
				short v = (short) Math.abs(xi[j]);
				if ( i == 0 ) ybuf = v ;
				else if ( v > ybuf ) ybuf = v;
				i++;
				if ( i >= nmax )
				{
					i = 0;
					value = value * b + ybuf * a;
					xo[k++] = (short)value;
				}
			}

			Convert.uncast(xi,bi,false);
			Convert.uncast(xo,bo,true);
		}
		else if ( ibps == 4 )
		{
			short[] xi = Convert.castI(bi,true);
			short[] xo = Convert.castI(bo,false);
			float yi,yq;
			float fbuf=0;

			for( int i=0,j=0; j<n; j++ )
			{
				yi = xi[j+j];
				yq = xi[j+j+1];
				// For complex input the magnitude is estimated as the larger of |I| and |Q|, not
				// the true modulus.
				yi = Math.max( Math.abs(yi),Math.abs(yq) );
				if ( i == 0 ) fbuf = yi;
				else if ( yi > fbuf ) fbuf = yi;
				i++;
				if ( i >= nmax )
				{
					i = 0;
					value = value * b + fbuf * a;
					xo[k++] = (short)value;
				}
			}

			Convert.uncast(xi,bi,false);
			Convert.uncast(xo,bo,true);
		}

		// Output length is in bytes, obps for each of the k emitted samples.
		return obps * k;
	}
	}
}
