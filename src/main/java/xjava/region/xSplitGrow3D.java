package xjava.region;

import xjava.morph.xnLabeln;

public class xSplitGrow3D {

  /**
   * Grows the separated seed regions back into the voxels of order without joining them. The
   * seeds are labelled 26-connected; a voxel joins when its labelled 26-neighbours carry one label
   * and stays out when they carry two. The passes over order repeat until one adds nothing, so
   * distinct regions never touch.
   */
  public static boolean[] splitGrow3D(int mx, int my, int mz, boolean[] seeds, int[] order) {
    int[] lbl = xnLabeln.labeln(mx, my, mz, seeds, true);
    int[][] nbs = xnnnRegGrow3D.neighbours(26);
    boolean grown = true;
    while (grown) {
      grown = false;
      for (int v : order) {
        if (lbl[v] != 0) continue;
        int x = v % mx, y = (v / mx) % my, z = v / (mx * my);
        int l = 0;
        for (int[] d : nbs) {
          if (xnnnRegGrow3D.inside(mx, my, mz, x + d[0], y + d[1], z + d[2])) {
            int lw = lbl[v + d[0] + d[1] * mx + d[2] * mx * my];
            if (lw != 0 && l != 0 && lw != l) {
              l = -1;
              break;
            }
            if (lw != 0) l = lw;
          }
        }
        if (l > 0) {
          lbl[v] = l;
          grown = true;
        }
      }
    }
    boolean[] grw = new boolean[lbl.length];
    for (int i = 0; i < lbl.length; i++) grw[i] = lbl[i] != 0;
    return grw;
  }
}
