package xjava.morph;

import java.util.ArrayList;

import xjava.region.xnnnRegGrow3D;

/**
 * Connected-component labeling; voxel index = x + y*mx + z*mx*my. full = false joins face
 * neighbours (6 in 3D, 4 in 2D), full = true any neighbour (26 in 3D, 8 in 2D).
 */
public class xnLabeln {

  /** Labels of msk: 0 background, components 1..n in scan order of their first voxel. */
  public static int[] labeln(int mx, int my, int mz, boolean[] msk, boolean full) {
    int[][] buf = labelnBuf(mx, my, mz, msk, full);
    int[] lbl = new int[msk.length];
    for (int j = 0; j < buf.length; j++) {
      for (int v : buf[j]) lbl[v] = j + 1;
    }
    return lbl;
  }

  /** Labels a 2D image in place: pixels above thr are foreground, the others become 0. */
  public static void labeln(int mx, int my, int[] ima, int thr, boolean full) {
    boolean[] msk = new boolean[ima.length];
    for (int i = 0; i < ima.length; i++) msk[i] = ima[i] > thr;
    System.arraycopy(labeln(mx, my, 1, msk, full), 0, ima, 0, ima.length);
  }

  /** Row j lists the voxel indices of component j. */
  public static int[][] labelnBuf(int mx, int my, int mz, boolean[] msk, boolean full) {
    boolean[] seen = new boolean[msk.length];
    ArrayList<int[]> comps = new ArrayList<int[]>();
    for (int i = 0; i < msk.length; i++) {
      if (msk[i] && !seen[i]) {
        int[] reg = xnnnRegGrow3D.reggro3D(mx, my, mz, new int[]{i}, full ? 26 : 6, msk);
        for (int v : reg) seen[v] = true;
        comps.add(reg);
      }
    }
    return comps.toArray(new int[0][]);
  }
}
