package nxm.sys.lib;

/** Stand-in for the host framework's data operations: named windows. */
public class DataOp {
  /** n points of the window called name (HANNING, HAMMING, BLACKMAN, BOXCAR), scaled by factor. */
  public static Data getWindow(String name, int n, double factor, Midas M) {
    float[] w = new float[n];
    String u = name.toUpperCase();
    for (int i = 0; i < n; i++) {
      double x = 2 * Math.PI * i / n, v;
      if (u.startsWith("HANN")) v = 0.5 - 0.5*Math.cos(x);
      else if (u.startsWith("HAMM")) v = 0.54 - 0.46*Math.cos(x);
      else if (u.startsWith("BLACK")) v = 0.42 - 0.5*Math.cos(x) + 0.08*Math.cos(2*x);
      else if (u.startsWith("BOX") || u.equals("NONE")) v = 1;
      else throw new MidasException("Unknown window " + name);
      w[i] = (float)(v * factor);
    }
    return new Data(w);
  }
}
