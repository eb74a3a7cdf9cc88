/*
 * Checks the distance transform against a brute-force nearest search, and the connected-component
 * labeling against small masks worked by hand.
 */
package xjava.morph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class xMorphTest {

  @Test
  public void distancesFollowUnequalVoxelSizesAndComeSorted() {
    int mx = 9, my = 7, mz = 5;
    double dx = 1, dy = 2.5, dz = 0.7;
    boolean[] msk = new boolean[mx * my * mz];
    Random rnd = new Random(3);
    // Seed 3 makes the mask repeatable; each voxel lies in the mask with probability 0.8.
    for (int i = 0; i < msk.length; i++) msk[i] = rnd.nextInt(10) < 8;
    xEucDistTransDxyz edt = new xEucDistTransDxyz(mx, my, mz, dx, dy, dz, msk);
    Object[] os = edt.calcDistSort(2);
    for (int i = 0; i < msk.length; i++) {
      double best = msk[i] ? Double.MAX_VALUE : 0;  // nearest voxel outside the mask, searched over all
      for (int j = 0; j < msk.length; j++) {
        if (msk[j]) continue;
        // Index differences are scaled by the voxel sizes, so a one-row step weighs 2.5 while a
        // one-slice step weighs 0.7.
        double ex = (i % mx - j % mx) * dx, ey = (i / mx % my - j / mx % my) * dy, ez = (i / (mx * my) - j / (mx * my)) * dz;
        best = Math.min(best, Math.sqrt(ex * ex + ey * ey + ez * ez));
      }
      assertEquals(best, edt.result[i], 1e-9);
    }
    double[] dst = (double[]) os[0];
    int[] idx = (int[]) os[1];
    assertEquals(msk.length, idx.length);
    // Each sorted distance must match its voxel's result and never decrease.
    for (int k = 0; k < idx.length; k++) {
      assertEquals(edt.result[idx[k]], dst[k], 0);
      if (k > 0) assertTrue(dst[k - 1] <= dst[k]);
    }
    xEucDistTransDxyz single = new xEucDistTransDxyz(mx, my, mz, dx, dy, dz, msk);
    single.calcDistSort();
    // Two threads and one must agree exactly, since each line is transformed by one thread alone.
    assertArrayEquals(edt.result, single.result, 0);
  }

  @Test
  public void labelingJoinsFaceNeighboursOrAllNeighbours() {
    // 3 x 3 x 2: (1,1,0) touches (0,0,0) and (2,0,0) at an edge, (2,2,1) at a corner
    boolean[] msk = new boolean[18];
    msk[0] = msk[2] = msk[4] = msk[17] = true;
    // With face neighbours none of the four voxels touch, so labels 1..4 follow index order 0, 2,
    // 4, 17.
    assertArrayEquals(new int[]{1, 0, 2, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4}, xnLabeln.labeln(3, 3, 2, msk, false));
    int[] full = xnLabeln.labeln(3, 3, 2, msk, true);
    // With all 26 neighbours, voxel 4 links to 0, 2 and 17, so every mask voxel gets label 1.
    for (int i = 0; i < 18; i++) assertEquals(msk[i] ? 1 : 0, full[i]);
    int[][] buf = xnLabeln.labelnBuf(3, 3, 2, msk, false);
    assertEquals(4, buf.length);
    assertArrayEquals(new int[]{17}, buf[3]);

    // 2D in place: values above thr; the last pixel of a row does not join the first of the next
    int[] ima = {0, 9, 9,
                 9, 0, 0,
                 1, 0, 9};
    xnLabeln.labeln(3, 3, ima, 1, false);
    // Thr 1 leaves out pixel 6, whose value is 1. Pixels 1 and 2 join, while 3 and 8 stay alone,
    // giving 1, 2, 3.
    assertArrayEquals(new int[]{0, 1, 1, 2, 0, 0, 0, 0, 3}, ima);
    ima = new int[]{0, 9, 9, 9, 0, 0, 1, 0, 9};
    xnLabeln.labeln(3, 3, ima, 0, true);
    // With thr 0 pixel 6 enters. Full connectivity joins 3 to 1 diagonally and 6 to 3 below it,
    // while 8 has no foreground neighbour.
    assertArrayEquals(new int[]{0, 1, 1, 1, 0, 0, 1, 0, 2}, ima);
  }
}
