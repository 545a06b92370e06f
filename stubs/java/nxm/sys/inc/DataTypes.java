package nxm.sys.inc;

/** Stand-in for the host framework's data-type interface: the plug-in only implements it. */
public interface DataTypes {
}
