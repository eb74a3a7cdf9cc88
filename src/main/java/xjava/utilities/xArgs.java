package xjava.utilities;

import java.util.ArrayList;

/**
 * Option parser of the command line programs. Each put declares one option; getArgs returns one
 * value per put, in put order, null for an option that was not given.
 */
public class xArgs {

  private final ArrayList<String> usages = new ArrayList<String>();
  private final ArrayList<Character> types = new ArrayList<Character>();
  private final ArrayList<String> helps = new ArrayList<String>();
  private final ArrayList<Integer> counts = new ArrayList<Integer>();

  /**
   * The option is the first word of usage. Type 's' gives a String, 'i' an Integer, 'b' Boolean
   * true for a flag without value, 'd' a Double.
   */
  public xArgs put(String usage, char type, String help) {
    return put(usage, type, help, -1);
  }

  /** Type 'd' with n numbers (0: as many as follow) gives a double[]. */
  public xArgs put(String usage, char type, String help, int n) {
    usages.add(usage);
    types.add(type);
    helps.add(help);
    counts.add(n);
    return this;
  }

  /**
   * Parses p against spec. An unknown option, a missing value or one that does not parse prints
   * the usage and ends the program with status 1.
   */
  public static Object[] getArgs(String[] p, String className, String description, xArgs spec) {
    Object[] vals = new Object[spec.usages.size()];
    int i = 0;
    try {
      for (; i < p.length; i++) {
        int k = 0;
        while (k < vals.length && !spec.usages.get(k).split("\\s+")[0].equals(p[i])) k++;
        if (k == vals.length) throw new IllegalArgumentException("unknown option");
        int n = spec.counts.get(k);
        switch (spec.types.get(k)) {
          case 's':
            vals[k] = p[++i];
            break;
          case 'i':
            vals[k] = Integer.valueOf(p[++i]);
            break;
          case 'b':
            vals[k] = Boolean.TRUE;
            break;
          default:
            if (n < 0) {
              vals[k] = Double.valueOf(p[++i]);
              break;
            }
            int m = 0;
            while (i + 1 + m < p.length && (m < n || (n == 0 && isNumber(p[i + 1 + m])))) m++;
            double[] d = new double[Math.max(m, n)];
            for (int j = 0; j < d.length; j++) d[j] = Double.parseDouble(p[++i]);
            if (d.length == 0) throw new NumberFormatException();
            vals[k] = d;
        }
      }
    } catch (RuntimeException e) {
      System.err.println("Invalid argument: " + (i < p.length ? p[i] : "missing value"));
      System.err.println("Usage: java " + className + " [options]");
      System.err.println(description);
      for (int k = 0; k < vals.length; k++) {
        System.err.println("  " + spec.usages.get(k));
        System.err.println("        " + spec.helps.get(k));
      }
      System.exit(1);
    }
    return vals;
  }

  private static boolean isNumber(String s) {
    try {
      Double.parseDouble(s);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }
}
