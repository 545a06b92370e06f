package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.libm.Fft;

/**
 * Only JVM has a Java implementation here; VHS and ICE declare a native alloc that returns a long.
 */
public class BoT extends CoreFactory
{
static public class VHS extends CoreNative { native public long alloc(); }
static public class ICE extends CoreNative { native public long alloc(); }

	static public class JVM extends Core
	{
	static String flagsList = "Real,Pkt";
	static int REAL = 1<<0;
	static int PKT = 1<<1;

	/**
	 * Set in open from the Real bit of flags.
	 */
	boolean real;		// input real or complex mode

		double foff;		// initial tuner offset frequency
		double fdel;		// tuner frequency offset of the odd path
		double ratio;		// combined decimation ratio
		double phaso,phasr,phasd,phase;	// accumulated rotation phases
		
		int nfft,nout;		// FPPF-FFT lengths
		int nppt;			// FPPF polyphases
		int nrft;			// RFIR-filter length
		int nrpt;			// RFIR-combiner history
		int nper;			// RFIR-filter polyphase length
		int gain;			// FFT scaling gain value
		int flags;			// system flags (Real,Pkt)

		int pass;			// processing passes
		int rfpass;			// combining passes
		int pfpass;			// RFIR passes

		float[] rpbuf;		// RFIR-phase of combiner buffer (quad-storage)
		float[] ppbufo,ppbufe;	// FPPF-phase of filter buffer
		float[] fbo,fbe;	// FFT-buffers
		float[] fbx;		// auxiliary buffer

		float[] fppf;		// FPPF-coefficients
		float[] rfir;		// RFIR-coefficients
		float[] pfir,qfir;  // qfir: interpolated RFIR-coefficients

		Fft fft;

	public void set( String key, Data data )
	{
		if ( key.equals("NFFT") ) nfft = data.toL();
		else if ( key.equals("NOUT") ) nout = data.toL();
		else if ( key.equals("NPPT") ) nppt = data.toL();
		else if ( key.equals("NRPT") ) nrpt = data.toL();
		else if ( key.equals("GAIN") ) gain = data.toL();
		else if ( key.equals("FOFF") ) foff = data.toD();
		else if ( key.equals("FLAGS") ) flags = data.toL();
		else if ( key.equals("RATIO") ) ratio = data.toD();
		else if ( key.equals("FPPF") ) fppf = data.castF(true);
		else if ( key.equals("RFIR") ) rfir = data.castF(true);
		else super.set(key,data);
	}

	public Data get( String key, byte mode )
	{
		if ( key.equals("NFFT") ) return new Data(nfft);
		else if ( key.equals("NOUT") ) return new Data(nout);
		else if ( key.equals("NPPT") ) return new Data(nppt);
		else if ( key.equals("NRPT") ) return new Data(nrpt);
		else if ( key.equals("GAIN") ) return new Data(gain);
		else if ( key.equals("FOFF") ) return new Data(foff);
		else if ( key.equals("RATIO") ) return new Data(ratio);
		else if ( key.equals("FLAGS") ) return new Data(flags);
		else if ( key.equals("FLAGSLIST") ) return new Data(flagsList);
		else return super.get(key,mode);
	}

	public int open()
	{
		this.real = ( (flags & REAL) != 0 );

		this.nrft = rfir.length;
		// Integer division drops any remainder and needs nrpt nonzero, e.g. 64 RFIR taps with nrpt
		// 8 gives nper 8.
		this.nper = nrft / nrpt;
		this.qfir = new float[ nrpt ];
		
		// Holds nrpt slots of nout*2 floats, one slot per stored FFT pair.
		this.rpbuf = new float[ nout * 2 * nrpt ];
		this.ppbufe = new float[ nfft * 2 * nppt ];
		this.ppbufo = new float[ nfft * 2 * nppt ];
		this.fbe = new float[ nfft * 2 ];
		this.fbo = new float[ nfft * 2 ];
		this.fbx = new float[ nfft * 4 ];

		this.fft = new Fft( nfft, 10 );

		// The odd path is tuned half a bin above the even path, e.g. nfft 256 gives 0.5/256 cycles
		// per sample.
		this.fdel = 0.5 / nfft;

		this.phase = 0;
		this.phaso = 0;
		
		this.pfpass = 0;
		this.rfpass = 0;
		this.pass = 0;
		// Output phase step per RFIR pass, e.g. ratio 4 with complex input gives 0.5.
		this.phasd = (real?1:2) / ratio;
		// Starting at nrpt holds back output until nrpt FFT pairs are stored.
		this.phasr = nrpt;
		return 0;
	}

	public int close()
	{
		fft.free();
		return 0;
	}

	public int process( byte[] bi, int ni, byte[] bo, int no )
	{
		int n,no1=0;

		// Each complex float sample takes 8 bytes. Shorter input produces nothing and leaves all
		// state unchanged.
		if ( ni < nfft*8 ) return no1;

		float[] xi = Convert.castF(bi,true);
		float[] xo = Convert.castF(bo,false);

//tuning of the even and odd paths
		phase  = processTune( nfft, xi, fbe, phase, foff );
		// Both calls use the same pass value, so even and odd paths fill the same FPPF slot.
		phaso = processTune( nfft, xi, fbo, phaso, foff + fdel );

//FPPF polyphase filtering
		no1 = processFPPF( nppt, nfft, fbe, fbe, ppbufe );
		n = processFPPF( nppt, nfft, fbo, fbo, ppbufo );

		// The FPPF history fills only from pass nppt-1 on. Before that no FFT runs and nothing is
		// output.
		if ( n > 0 )
		{
//FFT expansion
			fft.work(fbe);
			fft.work(fbo);

//RFIR processing/combining path
			no1 = processRFIR( nout, fbe, fbo, xo );
		}

		Convert.uncast(xi,bi,false);
		Convert.uncast(xo,bo,true );
		
		pass++;
		// Converts the float count to bytes.
		return 4 * no1;
	}

	private double processTune( int n, float[] xi, float[] xo, double phase, double foff )
	{
		float cosphas,sinphas;
		int k;
		float yi,yq;

		for( k=0; k<n*2; )
		{
			cosphas = (float)Math.cos(phase);
			sinphas = (float)Math.sin(phase);
			// The phase decrements by 2*pi*foff per complex sample and is returned, so the tone
			// continues across blocks.
			phase -= Math.PI*2*foff;

			yi = xi[k];
			yq = xi[k+1];

			xo[k++] = yi*cosphas - yq*sinphas;
			xo[k++] = yi*sinphas + yq*cosphas;
		}
		return phase;
	}

	private int processFPPF( int p, int n, float[] xi, float[] xo, float[] buf )
	{
		int m,k,lo,qq,qq0,j,nc,i;
		float scale;

		nc = n * 2;					// complex data
		j = p*nc;
		// With p 4 at pass 5, qq is slot 1 and the new block goes to slot 0. Summing from qq
		// therefore wraps through all p slots and ends at the newest.
		qq  = (pass % p)*nc;			// current buffer start
		qq0 = ((pass + p - 1) % p)*nc;	// block-shift buffer start
		scale = 1;

		System.arraycopy(xi,0,buf,qq0,nc);

		// Pass p-1 is the first with all p slots written.
		if ( pass < p-1 ) return 0;

		for( k=0, m=0; m<n; m++ )
		{
			xo[k]=0;
			xo[k+1]=0;
			for( i=0, lo=m, qq0 = qq+k; i<p; i++ )
			{
				// Tap m+i*n, so fppf needs at least p*n coefficients.
				xo[k] += fppf[lo] * buf[qq0];
				xo[k+1] += fppf[lo] * buf[qq0+1];
				lo += n;
				qq0 = (qq0+nc)%j;
			}
			xo[k] *= scale;
			xo[k+1] *= scale;
			k+=2;
		}
		return 1;
	}

	private int processRFIR( int n, float[] xi, float[] xo, float[] xz )
	{
		int lread,qq,qq0,iphas,no1,i,j0,ir,iter;
		double lla,lp;
		float lacc;
		float scale;

		// For example, gain 3 with nfft 256 gives 8/256 = 0.03125.
		scale = 1F * (float)Math.pow(2D,gain) / nfft;
		no1 = n*2;		// complex data

		j0 = no1*nrpt;
		qq0 = (rfpass % (nrpt))*no1;	// current input buffer start

//polyphase buffer shift and factor storage
		for( i=0, ir=0; i<n; i+=2,ir+=2 )
		{
			rpbuf[qq0++] = xi[i];
			rpbuf[qq0++] = xi[i+1];
			rpbuf[qq0++] = xo[ir];
			rpbuf[qq0++] = xo[ir+1];
		}

		rfpass++;

//output start phase
		iphas = (int)phasr;
		// No output while the integer output phase is ahead of the stored passes.
		if (iphas > rfpass) return 0;

//convolver run
		qq0 = (iphas % (nrpt))*no1;

		if (real)
			{
			// In real mode the sign runs +,-,-,+ over pfpass 0..3. Odd passes start one float
			// later, on the imaginary part.
			if (((pfpass+1) & 0x2) != 0) scale = -scale;
			if (((pfpass+0) & 0x1) != 0) qq0++;
			}

//linear interpolation of the filter coefficients for the current output phase
		lla = (phasr % 1)*nper;
		lread = (int)lla;
		lp = lla - lread;

		for( i=0; i<nrpt; i++,lread+=nper )
		{
			ir = nrpt-1-i;
			// qfir is stored in reverse order. Math.min keeps the interpolation partner inside
			// rfir.
			qfir[ir] = (float)( rfir[lread] * (1D-lp) + rfir[Math.min(lread+1,nrft-1)] * lp );
		}

		for( iter=0,i=0; i<no1; i++ )
		{
			lacc = 0.0F;
			qq = qq0;
			// Uses all nrpt taps, starting one slot past qq0 and wrapping at j0.
			for( ir=0; ir<nrpt; ir++ )
			{
				qq += no1;
				if (qq >= j0) qq = qq-j0;	
				lacc += qfir[ir]*rpbuf[qq];
			}
			xz[iter] =  lacc * scale;

			// Real mode yields one output per complex pair.
			if (real) { i++; qq0++; }
			qq0++;
			iter++;
		}

		pfpass++;
		phasr = phasr + phasd;
		return iter;
	}
	}
}
