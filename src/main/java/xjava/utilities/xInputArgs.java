package xjava.utilities;

public class xInputArgs {

  /**
   * Parses the numbers of a field, separated by blanks or commas ("1.5", "1 2", "1, 2, 3").
   * Returns null when no number is given or a token is not a number.
   */
  public static double[] parseNvariables(String s) {
    String[] tok = s.trim().split("[\\s,]+");
    if (tok.length == 0 || tok[0].length() == 0) return null;
    double[] vals = new double[tok.length];
    try {
      for (int i = 0; i < tok.length; i++) vals[i] = Double.parseDouble(tok[i]);
    } catch (NumberFormatException e) {
      return null;
    }
    return vals;
  }
}
