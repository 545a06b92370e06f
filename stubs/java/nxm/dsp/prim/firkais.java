package nxm.dsp.prim;

/** Stand-in for the host framework's Kaiser-window FIR design. */
public class firkais {
  /** Fills taps with a Kaiser-window low-pass (type 1) with cut-off fl and transition band fpb,
   *  fractions of the Nyquist rate (half the sample rate), and stop-band attenuation att dB. fu,
   *  n and complex are not used by this stand-in. */
  public static void generate(int type, double fl, double fu, double fpb, double att, float[] taps, int n, boolean complex) {
    int len = taps.length;
    double beta = (att > 50) ? 0.1102*(att-8.7) : (att >= 21) ? 0.5842*Math.pow(att-21, 0.4) + 0.07886*(att-21) : 0;
    double mid = (len-1) / 2.0, fc = (fl + fpb/2) / 2;
    for (int i = 0; i < len; i++) {
      double t = i - mid;
      double h = (t == 0) ? 2*fc : Math.sin(2*Math.PI*fc*t) / (Math.PI*t);
      double r = t / mid;
      taps[i] = (float)(h * bessel0(beta*Math.sqrt(Math.max(0, 1-r*r))) / bessel0(beta));
    }
  }
  private static double bessel0(double x) {
    double s = 1, term = 1;
    for (int k = 1; k < 30; k++) { term *= (x/(2*k))*(x/(2*k)); s += term; }
    return s;
  }
}
