package xjava.region;

import java.util.Arrays;

/**
 * Region growing in a 3D mask; voxel index = x + y*mx + z*mx*my.
 */
public class xnnnRegGrow3D {

  /**
   * Returns the voxel indices of the con-connected (6, 18 or 26) component of msk that holds the
   * seeds, the seeds first. Seeds outside msk are passed over. msk is unchanged on return: visited
   * voxels are cleared while growing and set again at the end.
   */
  public static int[] reggro3D(int mx, int my, int mz, int[] seeds, int con, boolean[] msk) {
    int[][] nbs = neighbours(con);
    int[] reg = new int[64];
    int n = 0;
    for (int s : seeds) {
      if (msk[s]) {
        msk[s] = false;
        if (n == reg.length) reg = Arrays.copyOf(reg, 2 * n);
        reg[n++] = s;
      }
    }
    for (int h = 0; h < n; h++) {
      int x = reg[h] % mx, y = (reg[h] / mx) % my, z = reg[h] / (mx * my);
      for (int[] d : nbs) {
        if (inside(mx, my, mz, x + d[0], y + d[1], z + d[2])) {
          int w = reg[h] + d[0] + d[1] * mx + d[2] * mx * my;
          if (msk[w]) {
            msk[w] = false;
            if (n == reg.length) reg = Arrays.copyOf(reg, 2 * n);
            reg[n++] = w;
          }
        }
      }
    }
    for (int h = 0; h < n; h++) msk[reg[h]] = true;
    return Arrays.copyOf(reg, n);
  }

  /** Offsets {dx, dy, dz} of the con neighbours: 6 share a face, 18 a face or edge, 26 any. */
  static int[][] neighbours(int con) {
    int maxSteps = con == 6 ? 1 : (con == 18 ? 2 : 3);
    int[][] nbs = new int[con][];
    int k = 0;
    for (int dz = -1; dz <= 1; dz++) {
      for (int dy = -1; dy <= 1; dy++) {
        for (int dx = -1; dx <= 1; dx++) {
          int steps = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
          if (steps > 0 && steps <= maxSteps) nbs[k++] = new int[]{dx, dy, dz};
        }
      }
    }
    return nbs;
  }

  static boolean inside(int mx, int my, int mz, int x, int y, int z) {
    return 0 <= x && x < mx && 0 <= y && y < my && 0 <= z && z < mz;
  }
}
