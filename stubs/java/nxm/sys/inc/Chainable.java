package nxm.sys.inc;

/** Stand-in for the host framework's interface of primitives that link to the objects they feed. */
public interface Chainable {
  public Object getNextLink();
  public Object getPrevLink();
}
