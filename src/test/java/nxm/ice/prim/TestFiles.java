package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Time;

/** Files for the primitive tests: 256 elements whose scalars count up from -100, delta 1e-6. */
final class TestFiles {
  static String input(Midas M, Path dir, String name, int type, String fmt, int sub, String rep) {
    String path = dir.resolve(name).toString();
    DataFile df = new DataFile(M, path, "" + type, fmt, BaseFile.OUTPUT);
    df.setXDelta(1e-6);
    df.setSubSize(sub);
    df.setDataRep(rep);
    df.setTime(Time.parse("2020:01:02::03:04:05.25"));
    df.open(BaseFile.OUTPUT);
    Data d = df.getDataBuffer(256);
    for (int i = 0; i < d.scalars(); i++) d.setD(i, i - 100);
    df.write(d);
    df.close();
    return path;
  }

  /** The file opened, after checking that it holds the input's scalars from the first on. */
  static DataFile output(Midas M, String path, int scalars) {
    DataFile df = new DataFile(M, path);
    df.open(BaseFile.INPUT);
    Data d = df.getDataBuffer((int)df.getSize(), (byte)'D');
    df.read(d);
    assertEquals(scalars, d.scalars());
    for (int i = 0; i < scalars; i++) assertEquals(i - 100, d.getD(i));
    return df;
  }
}
