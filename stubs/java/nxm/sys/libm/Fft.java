package nxm.sys.libm;

/** Stand-in for the host framework's FFT: mode 10 is a complex forward transform in place on 2n
 *  floats; mode 41 a real forward transform of n floats, giving n/2 complex bins with the Nyquist
 *  value in element 1. */
public class Fft {
  private final int n, mode;

  public Fft(int n, int mode) { this.n = n; this.mode = mode; }

  public void work(float[] x) {
    if (mode == 41) {
      double[] re = new double[n], im = new double[n];
      for (int i = 0; i < n; i++) re[i] = x[i];
      dft(re, im);
      x[0] = (float)re[0];
      x[1] = (float)re[n/2];
      for (int k = 1; k < n/2; k++) { x[2*k] = (float)re[k]; x[2*k+1] = (float)im[k]; }
    } else {
      double[] re = new double[n], im = new double[n];
      for (int i = 0; i < n; i++) { re[i] = x[2*i]; im[i] = x[2*i+1]; }
      dft(re, im);
      for (int k = 0; k < n; k++) { x[2*k] = (float)re[k]; x[2*k+1] = (float)im[k]; }
    }
  }
  public void free() {}

  /** Forward transform, radix 2 when the length is a power of two, direct otherwise. */
  private static void dft(double[] re, double[] im) {
    int n = re.length;
    if ((n & (n-1)) != 0) {
      double[] r = new double[n], m = new double[n];
      for (int k = 0; k < n; k++)
        for (int t = 0; t < n; t++) {
          double a = -2*Math.PI*((long)k*t % n)/n;
          r[k] += re[t]*Math.cos(a) - im[t]*Math.sin(a);
          m[k] += re[t]*Math.sin(a) + im[t]*Math.cos(a);
        }
      System.arraycopy(r, 0, re, 0, n); System.arraycopy(m, 0, im, 0, n);
      return;
    }
    for (int i = 1, j = 0; i < n; i++) {
      int bit = n >> 1;
      for (; (j & bit) != 0; bit >>= 1) j ^= bit;
      j ^= bit;
      if (i < j) { double t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t; }
    }
    for (int len = 2; len <= n; len <<= 1) {
      double a = -2*Math.PI/len;
      for (int i = 0; i < n; i += len)
        for (int k = 0; k < len/2; k++) {
          double c = Math.cos(a*k), s = Math.sin(a*k);
          double xr = re[i+k+len/2]*c - im[i+k+len/2]*s, xi = re[i+k+len/2]*s + im[i+k+len/2]*c;
          re[i+k+len/2] = re[i+k] - xr; im[i+k+len/2] = im[i+k] - xi;
          re[i+k] += xr; im[i+k] += xi;
        }
    }
  }
}
