package xjava.utilities;

import java.util.Random;

public class xRandomRGB {

  /**
   * Gives every label but 0 one random opaque colour, the same for all voxels of that label, each
   * channel at least thr of full scale. Label 0 gives 0, which the callers paint opaque black.
   */
  public static int[] colorizeLabels(int[] labels, double thr) {
    int max = 0;
    for (int i = 0; i < labels.length; i++) {
      if (labels[i] > max) max = labels[i];
    }
    Random rnd = new Random();
    int lo = (int) Math.ceil(thr * 255);
    int[] lut = new int[max + 1];
    for (int l = 1; l <= max; l++) {
      lut[l] = 0xff000000;
      for (int c = 0; c < 3; c++) lut[l] |= (lo + rnd.nextInt(256 - lo)) << (8 * c);
    }
    int[] rgb = new int[labels.length];
    for (int i = 0; i < labels.length; i++) rgb[i] = lut[labels[i]];
    return rgb;
  }
}
