package nxm.sys.lib;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/** Stand-in for the host framework's time: whole and fractional seconds since 1950-01-01 (J1950). */
public class Time {
  private static final long EPOCH = LocalDateTime.of(1950,1,1,0,0).toEpochSecond(ZoneOffset.UTC);
  public double wsec, fsec;

  public Time() {}
  public Time(double wsec, double fsec) { this.wsec = wsec; this.fsec = fsec; normalize(); }

  private void normalize() {
    double w = Math.floor(fsec); wsec += w; fsec -= w;
    w = Math.floor(wsec); fsec += wsec - w; wsec = w;
    if (fsec >= 1) { wsec += 1; fsec -= 1; }
  }
  public double getWSec() { return wsec; }
  public double getFSec() { return fsec; }
  public double getSec() { return wsec + fsec; }
  public double toJ1950() { return wsec + fsec; }
  public Time fromJ1950(double sec) { wsec = 0; fsec = sec; normalize(); return this; }
  public Time fromTime(Time t) { wsec = t.wsec; fsec = t.fsec; return this; }
  public Time addSec(double sec) { fsec += sec; normalize(); return this; }
  public double diff(Time t) { return (wsec - t.wsec) + (fsec - t.fsec); }

  /** Parses yyyy:mm:dd::hh:mm:ss.fff (date alone allowed) or a number of J1950 seconds. */
  public static Time parse(String s) {
    s = s.trim();
    if (s.indexOf(':') < 0) return new Time().fromJ1950(Double.parseDouble(s));
    String[] dt = s.split("::");
    String[] d = dt[0].split(":");
    String[] t = (dt.length > 1) ? dt[1].split(":") : new String[0];
    double sec = (t.length > 2) ? Double.parseDouble(t[2]) : 0;
    long w = LocalDateTime.of(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]),
        (t.length > 0) ? Integer.parseInt(t[0]) : 0, (t.length > 1) ? Integer.parseInt(t[1]) : 0).toEpochSecond(ZoneOffset.UTC) - EPOCH;
    return new Time(w + Math.floor(sec), sec - Math.floor(sec));
  }

  public String toString(int digits) {
    LocalDateTime t = LocalDateTime.ofEpochSecond((long)wsec + EPOCH, 0, ZoneOffset.UTC);
    String f = String.format("%." + digits + "f", fsec);
    if (f.startsWith("1")) { t = t.plusSeconds(1); f = f.substring(1); } else f = f.substring(1);
    return String.format("%04d:%02d:%02d::%02d:%02d:%02d", t.getYear(), t.getMonthValue(), t.getDayOfMonth(),
        t.getHour(), t.getMinute(), t.getSecond()) + (digits > 0 ? f : "");
  }
  public String toString() { return toString(3); }

  public static void sleep(double sec) {
    try { Thread.sleep((long)(sec * 1000)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }
}
