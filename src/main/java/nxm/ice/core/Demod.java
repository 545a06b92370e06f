package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.DevIce;
import nxm.sys.lib.Data;
import nxm.sys.lib.MidasException;

/**
 * Demodulator core. The card's demodulator maps each complex sample through a look-up table (LUT)
 * that the JVM variant computes (iceutil FUNC=LUT writes it, vcore loads it).
 *
 * MODULATIONS is DevIce.algList, so MODULATION is the ALG_ number; only AM, FM, PM, PSK and QPSK
 * demodulate and have a LUT.
 *
 * LUT layout: four tables of frame x frame 16-bit entries (frame = 16), one table per quadrant of
 * the I/Q plane. Table t holds the points with I&lt;0 when bit 0 of t is set and Q&lt;0 when bit 1
 * is set. Entry j*frame+k of a table stands for the centre of its cell: |I| = (j+0.5)/frame and
 * |Q| = (k+0.5)/frame of full scale. The entry is
 * <ul>
 * <li>AM: the magnitude sqrt(I*I+Q*Q), 1.0 = 0x4000;</li>
 * <li>PM and FM: the phase atan2(Q,I), pi = 0x8000 (16-bit wrap); FM sets flag 1: the card outputs
 *     the difference of successive phases;</li>
 * <li>PSK: the symbol decision, 0 for I&gt;0, 1 for I&lt;0;</li>
 * <li>QPSK: the Gray-coded symbol decision, bit 0 for I&lt;0 and bit 1 for Q&lt;0 (0,1,3,2 going
 *     round the quadrants).</li>
 * </ul>
 */
public class Demod extends CoreFactory
{
	static public class JVM extends Core
	{
		private int mod;
		private int frame = 16;

	public JVM() {}

	public void set( String key, Data data )
	{
		if ( key.equals("MODULATION") ) mod = data.toL();
		else super.set(key,data);
	}

	public Data get( String key, byte mode )
	{
		if ( key.equals("MODULATIONS") ) return new Data(DevIce.algList);
		return super.get(key,mode);
	}

	public int open()
	{
		if ( mod < DevIce.ALG_AM || mod > DevIce.ALG_QPSK ) throw new MidasException("No demod LUT for modulation "+mod+" of "+DevIce.algList);
		return 0;
	}

	public int getLUTframe() { return frame; }

	/** FM: 1 (difference successive phases), else 0. */
	public int getFlags() { return (mod == DevIce.ALG_FM) ? 1 : 0; }

	/** Entry index (j*frame+k) of table (quadrant) 0 to 3, as laid out in the class comment. */
	public short getLUTentry( int table, int index )
	{
		double i = ((index / frame) + 0.5) / frame * (((table & 1) != 0) ? -1 : 1);
		double q = ((index % frame) + 0.5) / frame * (((table & 2) != 0) ? -1 : 1);
		if ( mod == DevIce.ALG_AM ) return (short)Math.round(0x4000 * Math.hypot(i,q));
		if ( mod == DevIce.ALG_PSK ) return (short)((i < 0) ? 1 : 0);
		if ( mod == DevIce.ALG_QPSK ) return (short)(((i < 0) ? 1 : 0) | ((q < 0) ? 2 : 0));
		return (short)Math.round(0x8000 * Math.atan2(q,i) / Math.PI);
	}

	}
}
