package nxm.sys.lib;

/** Stand-in for the host framework's exception: the error a primitive or library raises. */
public class MidasException extends RuntimeException {
  public MidasException(String msg) { super(msg); }
}
