/*
 * Transforms blocks of nfft samples. Each block is first weighted, either by a window or by a
 * 4-phase polyphase filter that combines the last four blocks, and is then transformed in place.
 * The spectrum can then be turned into magnitudes and accumulated over navg blocks by summing
 * (giving a mean) or by keeping the per-bin maximum. open must run after the parameters are set,
 * since it derives the mode flags, the Fft object and pow2. pass counts process calls and drives
 * the polyphase ring buffer and its warm-up. process returns zero bytes until an accumulated
 * output is ready.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.libm.Fft;

/**
* FFT processor with windowing or polyphase filtering
*
*/


public class FFT extends CoreFactory
{
	static public class VHS extends CoreNative { native public long alloc(); }
	static public class ICE extends CoreNative { native public long alloc(); }
	static public class GPU extends CoreNative { native public long alloc(); }
	static public class CPU extends CoreNative { native public long alloc(); }

	static public class JVM extends Core
	{
	/**
	 * Names appear in bit order, so the i-th name matches bit i of flags.
	 */
	static String flagsList = "Inv,AC,Mag,Exp,Max,PPF,Real";
	static int INV = 1<<0;
	static int AC = 1<<1;
	static int MAG = 1<<2;
	static int EXP = 1<<3;
	static int MAX = 1<<4;
	static int PPF = 1<<5;
	static int REAL = 1<<6;

		int nfft,nout;	// FFT-length, size of input and output -buffers
		int navg;		// number of FFT-passes per output
		int iavg;		// current averaging pass number
		int nmax;		// number of FFT-passes per Max-output
		int imax;		// current Max-pass number
		int nexp;		// number of FFT-passes per Exp-output
		int flags;		// options and flags
		int over;		// overlap setting
		int shift;		// data output shift (amplification)
		int pass;
		int pow2;		// log2 of the FFT-length, used for scaling
		boolean ppf;	// polyphase filtering instead of simple windowing
		boolean real;	// real-valued input data

		double scale;	// data output scale

		float[] wind;	// windowing coefficients
		float[] fppf;	// polyphase filter coefficients
		float[] ppbuf;	// polyphase buffer
		float[] pavg;
		float[] pmax;
		float[] pexp;

		Fft fft;

	public JVM()
	{
		scale = 1D;
	}

	public void set( String key, Data data )
	{
		if ( key.equals("NFFT") ) nfft = data.toL();
		else if ( key.equals("NOUT") ) nout = data.toL();
		else if ( key.equals("NAVG") ) navg = data.toL();
		else if ( key.equals("NMAX") ) nmax = data.toL();
		else if ( key.equals("NEXP") ) nexp = data.toL();
		else if ( key.equals("OVER") ) over = data.toL();
		else if ( key.equals("SHIFT") ) shift = data.toL();
		else if ( key.equals("FLAGS") ) flags = data.toL();
		else if ( key.equals("SCALE") ) scale = data.toD();
		else if ( key.equals("WINDOW") ) wind = data.castF(true);
		else if ( key.equals("FPPF") ) fppf = data.castF(true);
		else super.set(key,data);
	}

	public Data get( String key, byte mode )
	{
		if ( key.equals("NFFT") ) return new Data(nfft);
		else if ( key.equals("NAVG") ) return new Data(navg);
		else if ( key.equals("NMAX") ) return new Data(nmax);
		else if ( key.equals("NEXP") ) return new Data(nexp);
		else if ( key.equals("OVER") ) return new Data(over);
		else if ( key.equals("SHIFT") ) return new Data(shift);
		else if ( key.equals("SCALE") ) return new Data(scale);
		else if ( key.equals("FLAGS") ) return new Data(flags);
		else if ( key.equals("FLAGSLIST") ) return new Data(flagsList);
		else return super.get(key,mode);
	}

	public int open()
	{
		this.ppf = ( (this.flags & PPF) != 0 );
		this.real = ( (this.flags & REAL) != 0 );
		this.fft = new Fft( this.nfft, this.real ? 41 : 10 );

		// pow2 ends as the smallest exponent of at least 2 with 2^pow2 >= nfft; for example
		// nfft=1024 gives 10, and any nfft up to 4 gives 2.
		this.pow2=2;
		while( Math.pow(2,this.pow2) < this.nfft ) this.pow2++;

		// Room for four complex blocks of nfft*2 floats, matching the p=4 passed to processFPPF.
		if ( this.ppf ) this.ppbuf = new float[ this.nfft*2*4 ];
		this.pass=0;
		this.iavg=0;
		this.imax=0;
		return 0;
	}

	public int close()
	{
		this.fft.free();
		return 0;
	}

	public int process( byte[] bi, int ni, byte[] bo, int no )
	{
		int n,no1=0;

		int sf=real?4:8;

		// Real input needs 4 bytes per sample and complex needs 8; for example a complex nfft=1024
		// block needs 8192 bytes.
		if ( ni < this.nfft*sf ) return no1;	// not enough data for processing

		float[] xi = Convert.castF(bi,true);
		float[] xo = Convert.castF(bo,false);

//polyphase filtering
		if ( this.ppf )
		n = this.processFPPF( 4, this.nfft, xi, xi );
		else
		n = this.processWindow( this.nfft, xi, xi );

		if ( n > 0 )
		{
//processing
			this.fft.work(xi);
			if ( this.real ) xi[1] = 0;
//averaging
			no1 = this.processBlock( this.nout, xi, xo ) * 4;
		}

		Convert.uncast(xi,bi,false);
		Convert.uncast(xo,bo,true );
		this.pass++;
		return no1;
	}

	private int processWindow( int n, float[] xi, float[] xo )
	{
		// Output gain is scale*2^(shift-pow2); for example scale=1, shift=0 and nfft=1024 give
		// 1/1024.
		float scale = (float)(this.scale * Math.pow(2,this.shift - this.pow2));

		if ( this.real )
		{
			for( int i=0; i<n; i++ )
			xo[i] = xi[i] * this.wind[i] * scale;
		}
		else
		{
			n = (n*2);		// complex data
			for( int i=0, j=0; i<n; j++ )
			{
				xo[i] = xi[i] * this.wind[j] * scale;
				i++;
				xo[i] = xi[i] * this.wind[j] * scale;
				i++;
			}
		}

		return 1;
	}


	private int processFPPF( int p, int n, float[] xi, float[] xo )
	{
		int m,k,lo,qq,qq0,j,nc,i;
		float scale;

		nc  = this.real ? n : n*2;		// complex data
		j  = p*nc;
		// On pass 5 with p=4, the new block goes into slot 0 and qq points at slot 1. Walking
		// forward from qq therefore visits the blocks from oldest to newest.
		qq  = (this.pass % p)*nc;			// current buffer start
		qq0 = (( this.pass+p-1) % p)*nc;	// block-shift buffer start
		scale = (float)(this.scale * Math.pow(2,this.shift - this.pow2));

		System.arraycopy(xi,0,this.ppbuf,qq0,nc);

		// During warm-up the first p-1 passes only fill the ring, and no FFT is run.
		if ( this.pass < p-1 ) return 0;

		if (this.real)
		{

			for( k=0, m=0; m<n; m+=1 )
			{
				xo[k]=0;
				// Output m sums fppf[m+i*n] times the same offset in the i-th oldest block, so
				// fppf needs at least p*n coefficients.
				for( i=0, lo=m, qq0 = qq+k; i<p; i++ )
				{
					xo[k] += this.fppf[lo] * this.ppbuf[qq0];
					lo += n;
					qq0 = (qq0+nc)%j;
				}
				xo[k] *= scale;
				k++;
			}

		}
		else
		{

		for( k=0, m=0; m<n; m++ )
		{
			xo[k]=0;
			xo[k+1]=0;
			for( i=0, lo=m, qq0 = qq+k; i<p; i++ )
			{
				xo[k] += this.fppf[lo] * this.ppbuf[qq0];
				xo[k+1] += this.fppf[lo] * this.ppbuf[qq0+1];
				lo += n;
				qq0 = (qq0+nc)%j;
			}
			xo[k] *= scale;
			xo[k+1] *= scale;
			k+=2;
		}

		}

		return 1;
	}

	private int processBlock( int n, float[] xi, float[] xo )
	{
		int mag = ( ( this.flags & MAG) != 0 ) ? 1 : 0;
		int max = ( ( this.flags & MAX) != 0 ) ? 1 : 0;
		int i,j;

		float f1,f2;
		if ( mag != 0 )
		{
			// In magnitude mode, n complex pairs become n floats; otherwise 2n floats are copied,
			// so n afterwards is the float count.
			for( i=0,j=0; j<n; j++ )
			{
				f1 = xi[i++];
				f2 = xi[i++];
				xo[j] = (float)Math.sqrt(f1*f1 + f2*f2);
			}
		}
		else
		{
			n = (n*2);
			for( i=0; i<n; i++ ) xo[i] = xi[i];
		}

		// pavg is sized on first use, so every later call must produce the same n.
		if ( this.pavg == null ) this.pavg = new float[n];

		if ( this.iavg == 0 )
		{
			for( i=0; i<n; i++ ) this.pavg[i] = xo[i];
		}
		else if ( max != 0 )
		{
			for( i=0; i<n; i++ )
			if ( xo[i] > this.pavg[i] ) this.pavg[i] = xo[i];
		}
		else
		{
			for( i=0; i<n; i++ ) this.pavg[i] += xo[i];
		}

		this.iavg++;

		if ( this.iavg == this.navg )
		{
			this.iavg = 0;
			// A sum is divided by navg to give a mean, while the max result is left unscaled; for
			// example navg=4 scales the sum by 0.25.
			float scale = (float)(1D / (max!=0 ? 1 : this.navg) );
			for( i=0; i<n; i++ ) xo[i] = scale * this.pavg[i];
			return n;
		}
		return 0;
	}

	}
}
