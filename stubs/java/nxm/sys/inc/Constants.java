package nxm.sys.inc;

/** Stand-in for the host framework's constants interface: the plug-in only implements it. */
public interface Constants {
}
