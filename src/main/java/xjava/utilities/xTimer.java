package xjava.utilities;

public class xTimer {

  /**
   * Elapsed time in days, hours, minutes and seconds, from the largest unit that is not zero:
   * 90061500 gives "1d 1h 1m 1.5s", 61500 gives "1m 1.5s".
   */
  public static String calcDHMS(long ms) {
    long d = ms / 86400000, h = ms / 3600000 % 24, m = ms / 60000 % 60;
    String s = (ms % 60000) / 1000.0 + "s";
    if (d > 0) return d + "d " + h + "h " + m + "m " + s;
    if (h > 0) return h + "h " + m + "m " + s;
    if (m > 0) return m + "m " + s;
    return s;
  }
}
