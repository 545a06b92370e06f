package nxm.ice.lib;

import nxm.sys.lib.Args;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;

/**
 * Class CoreFactory is the superclass of every core family (nxm.ice.core.*). A family declares
 * its implementations as nested classes named in implList.
 */
public class CoreFactory
{

  public static final String implList = "JVM,CPU,GPU,ICE,VHS";

  /**
   * The implementation is named by the /CORE= switch; without it JVM when the family has one,
   * else ICE.
   */
  public static Core getCore(String family, Args cmd) {
    Class<?> fc;
    try { fc = Class.forName("nxm.ice.core."+family); }
    catch (ClassNotFoundException e) { throw new MidasException("Unknown core family "+family); }
    String has = "";
    for (Class<?> c : fc.getDeclaredClasses()) if (Core.class.isAssignableFrom(c)) has += (has.length()>0?",":"")+c.getSimpleName();
    String impl = cmd.getS("/CORE", Parser.find(has, "JVM", 0)>0 ? "JVM" : "ICE").toUpperCase();
    if (Parser.find(has, impl, 0) <= 0) throw new MidasException("Core "+family+" has no implementation "+impl+", only "+has);
    Core core;
    try { core = (Core)Class.forName(fc.getName()+"$"+impl).getDeclaredConstructor().newInstance(); }
    catch (ReflectiveOperationException e) { throw new MidasException("Cannot create core "+family+"."+impl+": "+e); }
    core.implementation = Parser.find(implList, impl, 0);
    if (core instanceof CoreNative) core.allocNative(family+"."+impl);
    return core;
  }

  /** 'F' (float) for JVM, CPU and GPU, 'I' (int) for ICE and VHS. */
  public static byte getDataType(int implementation) {
    return (byte)((implementation >= 4) ? 'I' : 'F');
  }

}	// end of CoreFactory
