package nxm.sys.lib;

/** Stand-in for the host framework's primitive: the shell calls open, then process until it
 *  returns 9 (done), then close. */
public class Primitive {
  public static final int NORMAL = 0, FINISH = 9;
  public Args MA;
  public Midas M;
  public Midas MT;
  public Table MR;
  protected boolean verbose;
  protected int xfer;

  public int open() { return NORMAL; }
  public int process() { return FINISH; }
  public int close() { return NORMAL; }

  /** Runs this primitive with the arguments. */
  public void run(Args args) {
    MA = args; M = args.M; MT = M; MR = M.results;
    int stat = open();
    while (stat != FINISH) stat = process();
    close();
  }
}
