package xjava.region;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import xjava.morph.xnLabeln;
import xjava.xMasks;

public class xSplitTest {

  @Test
  public void splitGrowKeepsTwoRegionsApart() {
    // a 3-voxel-high bar with one seed voxel at each end: growing from both ends, the regions meet
    // but stay one gap apart, and a voxel outside order is not grown into
    int mx = 11, my = 3;
    boolean[] seeds = new boolean[mx * my];
    seeds[mx] = seeds[2 * mx - 1] = true;
    int[] order = new int[mx * my - 1];
    for (int i = 0; i < order.length; i++) order[i] = i;  // all but the last voxel
    boolean[] grown = xSplitGrow3D.splitGrow3D(mx, my, 1, seeds, order);
    assertEquals(2, xnLabeln.labelnBuf(mx, my, 1, grown, true).length);
    assertFalse(grown[mx * my - 1]);
    int in = 0;
    for (boolean g : grown) in += g ? 1 : 0;
    assertTrue(in >= mx * my - 4);  // only the voxels between the two regions stay out
  }

  @Test
  public void theFourModesAgree() {
    boolean[][] masks = {xMasks.twoBalls(xMasks.MY, 2), xMasks.discs(96, 14)};
    int[][] dims = {{xMasks.MX, xMasks.MY, xMasks.MY}, {96, 96, 1}};
    for (int m = 0; m < 2; m++) {
      int mx = dims[m][0], my = dims[m][1], mz = dims[m][2];
      Object[] os = xSplitShrink3D.distSort(mx, my, mz, 1, 1, 1, masks[m], 2);
      boolean[] first = null;
      int splits = -1;
      for (int mode = -2; mode <= 1; mode++) {
        int[] cnt = new int[1];
        boolean[] thin = xSplitShrink3D.splitShrink3D(mx, my, mz, masks[m], 1.0, 1, cnt, (double[]) os[0], (int[]) os[1], 0, mode);
        if (first == null) {
          first = thin;
          splits = cnt[0];
          assertTrue(splits > 0);
        }
        assertArrayEquals(first, thin);
        assertEquals(splits, cnt[0]);
      }
    }
  }
}
