package nxm.ice.prim;

/** A firmware class for IcejvmTest: run calls a method whose first parameter is an array. */
class IcejvmArrayArg {
  static int[] words;

  public static void main() { run(); }

  public static void run() { pick(words, 1); }

  static int pick(int[] w, int n) { return n; }
}
