/*
 * Native core family: getCore defaults to ICE (no JVM here); native alloc() supplies each handle.
 */
package nxm.ice.core;

import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class PCIe extends CoreFactory
{
static public class VHS extends CoreNative { native public long alloc(); }
static public class ICE extends CoreNative { native public long alloc(); }
}
