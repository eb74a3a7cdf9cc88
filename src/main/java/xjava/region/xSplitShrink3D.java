/*
 * Thins a boolean voxel mask by visiting its foreground voxels in the order produced by a
 * Euclidean distance transform, and decides at each voxel whether to delete it, keep it, or cut
 * the object there. A voxel is deleted from a working mask when its foreground 3x3x3 neighbours
 * stay one linked group without it; createNeighbours builds the 27-slot offset tables that
 * checkAllowedA/B and growNeighoursA/B use for this local test. When deletion would separate
 * neighbours, the core splitShrink3D grows each neighbouring component and cuts only if every
 * component has more than four voxels and a maximum distance of at least dc/f. A cut copies the
 * working mask's component into the output mask and clears the centre there. Voxels not cut are
 * marked kept, and that mark spreads to later neighbours. main runs this on one slice of a mask
 * read from disk and displays the input and the result.
 */
package xjava.region;

import java.io.PrintStream;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.morph.xEucDistTransDxyz;

public class xSplitShrink3D {

  /**
   * Stream for progress lines from the core splitShrink3D when peNum > 0; reassign it to redirect
   * them.
   */
  public static PrintStream ps = System.out;

  /**
   * Reads a mask, runs the thinning with f = 1 and the processor count, displays the input and
   * thinned masks, and prints how many cuts were counted.
   */
  public static void main(String[] args) {

    // only the first slice is used
    int nb = 1;
    // With f = 1 a cut needs each neighbouring component to reach a distance at least as large as
    // the current voxel's.
    double f = 1.0;

    // mask
    final boolean[] msk;
    final int mx, my, mz;
    double mdx, mdy, mdz;
    String mdir = null;

    // number of processors
    int np = Runtime.getRuntime().availableProcessors();

    // read seeds
    {
      mdx = 1;
      mdy = 1;
      mdz = 1;
      mdir = "E:/Data/Images/Sika/Sika5/4prepared/";
      // Slots of the result used here: [0] width, [1] height, [3] mask, and [6]..[8] voxel spacing
      // when the array is long enough; otherwise spacing stays 1.
      Object[] sk = xImageVolIO.readMskVol(mdir, 1, 255);
      mx = (Integer) sk[0];
      my = (Integer) sk[1];
      // Depth is forced to nb = 1, so only the first mx*my voxels are processed and no voxel is
      // interior in z.
      mz = nb;
      msk = (boolean[]) sk[3];
      if (sk.length > 7) {
        mdx = (Double) sk[6];
        mdy = (Double) sk[7];
        mdz = (Double) sk[8];
      }

    }

    // copy original mask
    final boolean[] mskO = new boolean[mx * my];
    // Passes only the first slice; the core clones its input, so mskO is still the unmodified
    // slice when displayed.
    System.arraycopy(msk, 0, mskO, 0, mskO.length);

    // split and shrink
    System.out.println("original " + "mxyz = ( " + mx + ", " + my + ", " + mz + " )" + ", " + "dxyz = ( " + mdx + ", " + mdy + ", " + mdz + ")");
    // Single-element counter, incremented by the core once per counted cut.
    int[] cnt = new int[1];
    boolean[] nmsk = xSplitShrink3D.splitShrink3D(mx, my, mz, mdx, mdy, mdz, mskO, f, np, cnt);
    if (nmsk != null) {
      boolean gui = true;
      xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, mskO, "msk", gui);
      xDisplay.DispVol(mx, my, nb, 1024, 1024, 2, nmsk, "nmsk", gui);
    }
    System.out.println("Number of splits: " + cnt[0]);

  }

  /**
   * Defaults: no cut counter, distances and order computed here, no progress output, grower mode
   * 0.
   */
  public static boolean[] splitShrink3D(final int mx, final int my, final int mz, final double mdx, final double mdy, final double mdz, final boolean[] msk, final double f, final int np) {
    return splitShrink3D(mx, my, mz, mdx, mdy, mdz, msk, f, np, null, null, null, 0, 0);
  }

  /**
   * Same defaults as above, but cuts are counted into cnt[0].
   */
  public static boolean[] splitShrink3D(final int mx, final int my, final int mz, final double mdx, final double mdy, final double mdz, final boolean[] msk, final double f, final int np, final int[] cnt) {
    return splitShrink3D(mx, my, mz, mdx, mdy, mdz, msk, f, np, cnt, null, null, 0, 0);
  }

  /**
   * Uses dist and index when both are non-null; otherwise they are computed from the mask and
   * spacing.
   */
  public static boolean[] splitShrink3D(final int mx, final int my, final int mz, final double mdx, final double mdy, final double mdz, final boolean[] msk, final double f, final int np, 
          int[] cnt, final double[] dist, final int[] index) {
    return splitShrink3D(mx, my, mz, mdx, mdy, mdz, msk, f, np, cnt, dist, index, 0, 0);
  }

  /**
   * No spacing is taken, so dist and index must be supplied: dist indexed by voxel, index the
   * visiting order.
   */
  public static boolean[] splitShrink3D(final int mx, final int my, final int mz, final boolean[] msk, final double f, final int np, 
          int[] cnt, final double[] dist, final int[] index) {
    return splitShrink3D(mx, my, mz, msk, f, np, cnt, dist, index, 0, 0);
  }

  /**
   * Computes the distances and order with distSort unless both are given, then delegates to the
   * core overload.
   */
  public static boolean[] splitShrink3D(final int mx, final int my, final int mz, final double mdx, final double mdy, final double mdz, final boolean[] msk, final double f, final int np, 
          int[] cnt, final double[] dist, final int[] index, final int peNum, final int mode) {

    // sorted distances
    final double[] dst;
    final int[] idx;
    if (dist == null || index == null) {
      // distSort returns {edt, order, ordered distances}; dist is taken from slot 0, the per-voxel
      // transform, because the core reads dist[voxel], not dist[i].
      Object[] os = distSort(mx, my, mz, mdx, mdy, mdz, msk, np);
      dst = (double[]) os[0];
      idx = (int[]) os[1];
    } else {
      dst = dist;
      idx = index;
    }

    return splitShrink3D(mx, my, mz, msk, f, np, cnt, dst, idx, peNum, mode);

  }

  /**
   * Core pass; msk is not modified because both working arrays are clones. mask is eroded as
   * voxels are deleted. nmsk changes only at cuts and is returned. esd marks voxels kept
   * unchanged. peNum controls progress output and mode picks one of four region growers.
   */
  public static boolean[] splitShrink3D(final int mx, final int my, final int mz, final boolean[] msk, final double f, final int np, 
          int[] cnt, final double[] dist, final int[] index, final int peNum, final int mode) {
    // shrink
    boolean[] thin = null;

    // neighbours for 3D
    Object[] os = createNeighbours(mx, my, mz);
    final int[] nbsi, nbsx, nbsy, nbsz;
    // Slot s has offset (nbsx, nbsy, nbsz) and linear offset nbsi; slot 13 is the centre with
    // offset 0.
    nbsi = (int[]) os[0];
    nbsx = (int[]) os[1];
    nbsy = (int[]) os[2];
    nbsz = (int[]) os[3];

    // mask
    boolean[] mask = msk.clone();

    // thin mask
    boolean[] nmsk = msk.clone();

    // voxels kept without splitting
    boolean[] esd = new boolean[msk.length];

    {

      // outputs
      // --------------------------------------------------------------
      final long t0 = System.currentTimeMillis();

      // loop over sorted
      // --------------------------------------------------------------
      for (int i = 0; i < index.length; i++) {

        // distance at current index
        double dc = dist[index[i]];

        // progress output
        if (peNum > 0 && peNum <= index.length) {
          // Prints about peNum times, every length/peNum + 1 visits; length 1000 and peNum 10
          // print at i = 0, 101, ..., 909.
          if (i % (index.length / peNum + 1) == 0) {
            ps.println("current distance: " + dc + ", " + (System.currentTimeMillis() - t0) / 1000 + " [sec]");
          }
        }

        // check allowed
        // --------------------------------------------------------------
        boolean flag = false;
        // Linear index to coordinates with x fastest: mx = 100, my = 50, index 5234 gives x = 34,
        // y = 52 % 50 = 2, z = 1.
        int vxc = index[i] % mx;
        int vyc = (index[i] / mx) % my;
        int vzc = index[i] / (mx * my);
        // Interior voxels have all 26 neighbours inside the volume and use the unchecked test;
        // border voxels, and all voxels when mz < 3, use the bounds-checked one.
        if (1 <= vxc && vxc < mx - 1 && 1 <= vyc && vyc < my - 1 && 1 <= vzc && vzc < mz - 1) {
          if (checkAllowedA(mask, index[i], nbsi)) {
            flag = true;
          }
        } else {
          if (checkAllowedB(mx, my, mz, mask, index[i], nbsi, nbsx, nbsy, nbsz)) {
            flag = true;
          }
        }

        // can be removed
        if (flag) {
          // Deleted only from the working mask; nmsk still holds it until a later cut copies a
          // mask component into nmsk.
          mask[index[i]] = false;
          continue;
        }

        // skip or not
        boolean sk = false;
        // If any in-volume neighbour is already kept, this voxel is kept too without further
        // tests; the loop stops at the first kept neighbour.
        for (int j = 0; !sk && j < nbsi.length; j++) {
          if (nbsi[j] == 0) {
            continue;
          }
          if (0 <= vxc + nbsx[j] && vxc + nbsx[j] < mx) {
            if (0 <= vyc + nbsy[j] && vyc + nbsy[j] < my) {
              if (0 <= vzc + nbsz[j] && vzc + nbsz[j] < mz) {
                sk = esd[index[i] + nbsi[j]];
              }
            }
          }
        }
        if (sk) {
          esd[index[i]] = true;
          continue;
        }

        // find new allowed to be splitted
        // --------------------------------------------------------------
        // remove central
        mask[index[i]] = false;
        // flgs marks neighbour slots already covered by a grown component, so each component
        // touching the centre is grown only once.
        boolean[] flgs = new boolean[27];
        // aflg becomes true only if some in-volume neighbour is still foreground with the centre
        // removed; otherwise the voxel is kept.
        boolean aflg = false;
        // check if connected
        for (int j = 0; !aflg && j < nbsi.length; j++) {
          if (nbsi[j] == 0) {
            continue;
          }
          if (0 <= vxc + nbsx[j] && vxc + nbsx[j] < mx) {
            if (0 <= vyc + nbsy[j] && vyc + nbsy[j] < my) {
              if (0 <= vzc + nbsz[j] && vzc + nbsz[j] < mz) {
                aflg = mask[index[i] + nbsi[j]];
              }
            }
          }
        }
        // count regions around
        for (int j = 0; aflg && j < nbsi.length; j++) {
          int kk = index[i] + nbsi[j];
          if (nbsi[j] == 0) {
            continue;
          }
          // Same slot numbering as createNeighbours, so tt equals j.
          int tt = nbsx[j] + 1 + (nbsy[j] + 1) * 3 + (nbsz[j] + 1) * 3 * 3;
          if (flgs[tt]) {  // counted already
            continue;
          }
          if (0 <= vxc + nbsx[j] && vxc + nbsx[j] < mx) {
            if (0 <= vyc + nbsy[j] && vyc + nbsy[j] < my) {
              if (0 <= vzc + nbsz[j] && vzc + nbsz[j] < mz) {
                if (mask[kk]) {

                  // grow
                  int[] reg = null;
                  // mode must be -2, -1, 0 or 1, since no default branch assigns reg; each grower
                  // starts from kk in mask with the centre removed.
                  switch (mode) {
                    case -2:
                      reg = xRegGrow3D.nreggro3D(mx, my, mz, kk, 26, mask);
                      break;
                    case -1:
                      reg = xnRegGrow3D.reggro3D(mx, my, mz, kk, 26, mask);
                      break;
                    case 0:
                      reg = xnn7RegGrow3D.reggro3D(mx, my, mz, kk, 26, mask);
                      break;
                    case 1:
                      reg = xnnnRegGrow3D.reggro3D(mx, my, mz, new int[]{kk}, 26, mask);
                      break;
                  }
                  // A component of four voxels or fewer vetoes the cut; its slots and distance are
                  // still processed, and the loop ends before the next neighbour.
                  if (reg.length <= 4) {
                    aflg = false;
                  }

                  // distance
                  double d = 0;
                  for (int k = 0; k < reg.length; k++) {
                    int posx = reg[k] % mx - vxc;
                    int posy = (reg[k] / mx) % my - vyc;
                    int posz = reg[k] / (mx * my) - vzc;
                    if (Math.abs(posx) <= 1 && Math.abs(posy) <= 1 && Math.abs(posz) <= 1) {
                      // Marks every neighbour slot reached by this component.
                      flgs[posx + 1 + (posy + 1) * 3 + (posz + 1) * 9] = true;
                    }
                    // d is the component's largest distance. Example f = 1, dc = 3.2, d = 2.5: 3.2
                    // <= 2.5 fails and the voxel is kept; with f = 2 the limit is 5.0 and the cut
                    // is allowed.
                    d = dist[reg[k]] > d ? dist[reg[k]] : d;
                  }

                  // boolean
                  aflg = aflg && dc <= d * f;

                }
              }
            }
          }
        }

        // progress output for every voxel
        if (peNum > index.length) {
          // Per-voxel output only reaches voxels that were neither deleted nor skipped as kept.
          ps.println("current distance: " + dc + ", " + (System.currentTimeMillis() - t0) / 1000 + " [sec], " + i + " of " + index.length);
        }

        // restore central
        mask[index[i]] = true;

        // check region
        if (!aflg) {

          // keep
          esd[index[i]] = true;

        } else {

          int idx = index[i];

          // label or unlabel
          int[] fgi = null;
          int[] bgi = null;
          // The centre was restored just above, so both grows start from a foreground seed. fgi is
          // its component in nmsk and bgi its component in the working mask.
          switch (mode) {
            case -2:
              fgi = xRegGrow3D.nreggro3D(mx, my, mz, idx, 26, nmsk);
              bgi = xRegGrow3D.nreggro3D(mx, my, mz, idx, 26, mask);
              break;
            case -1:
              fgi = xnRegGrow3D.reggro3D(mx, my, mz, idx, 26, nmsk);
              bgi = xnRegGrow3D.reggro3D(mx, my, mz, idx, 26, mask);
              break;
            case 0:
              fgi = xnn7RegGrow3D.reggro3D(mx, my, mz, idx, 26, nmsk);
              bgi = xnn7RegGrow3D.reggro3D(mx, my, mz, idx, 26, mask);
              break;
            case 1:
              fgi = xnnnRegGrow3D.reggro3D(mx, my, mz, new int[]{idx}, 26, nmsk);
              bgi = xnnnRegGrow3D.reggro3D(mx, my, mz, new int[]{idx}, 26, mask);
              break;
          }
          // Clear first, then set, so the old nmsk component is replaced by the eroded one; voxels
          // in both remain true.
          for (int k = 0; k < fgi.length; k++) {
            nmsk[fgi[k]] = false;
          }
          for (int k = 0; k < bgi.length; k++) {
            nmsk[bgi[k]] = true;
          }

          // number of splits
          if (cnt != null) {
            // Counted only when the old nmsk component had more than one voxel and the grow in
            // mask returned something.
            if (fgi.length > 1 && bgi.length > 0) {
              cnt[0]++;
            }
          }

          // remove central
          mask[index[i]] = false;
          // Clearing the centre in both masks is the cut that separates the neighbouring
          // components in the output.
          nmsk[index[i]] = false;

        }

      }

      // set to return
      thin = nmsk;

    }

    // return
    // --------------------------------------------------------------
    return thin;

  }

  /**
   * Returns {per-voxel distance transform, visiting order, distances in that order}. The order is
   * calcDistSort's, filtered to voxels that are in msk with a non-negative transform value; no
   * further sorting happens here.
   */
  public static Object[] distSort(final int mx, final int my, final int mz, final double mdx, final double mdy, final double mdz, final boolean[] msk, final int np) {
    // distances
    // --------------------------------------------------------------
    Object[] os = null;

    // euclidean distance transform
    double[] edt = null;
    {

      // objects
      xEucDistTransDxyz edtf = new xEucDistTransDxyz(mx, my, mz, mdx, mdy, mdz, msk);

      // edt
      if (np <= 1) {
        // np <= 1 selects the single-threaded transform.
        os = edtf.calcDistSort();
      } else {
        os = edtf.calcDistSort(np);
      }
      // result holds one distance per voxel and is returned as slot 0.
      edt = edtf.result;

    }

    // array of distances and indices
    double[] distall = (double[]) os[0];
    int[] intall = (int[]) os[1];
    os = null;
    // Dropping the wrapper array and calling gc only requests collection before the filtered
    // copies are built.
    System.gc();

    // sort
    int[] sidx = null;
    double[] sdst = null;
    {

      // index
      int ni = 0;
      int[] idx = new int[intall.length];
      double[] dst = new double[distall.length];
      for (int i = 0; i < intall.length; i++) {
        // Keeps pairs whose voxel is foreground and has a non-negative transform, preserving their
        // relative order.
        if (msk[intall[i]]) {
          if (edt[intall[i]] >= 0) {
            idx[ni] = intall[i];
            dst[ni++] = distall[i];
          }
        }
      }
      // Trims both arrays to the ni kept entries.
      sidx = new int[ni];
      System.arraycopy(idx, 0, sidx, 0, ni);

      // sort
      sdst = new double[ni];
      System.arraycopy(dst, 0, sdst, 0, ni);

    }

    // return
    // --------------------------------------------------------------
    return new Object[]{edt, sidx, sdst};

  }

  /**
   * Local deletion test for interior voxels, with no bounds checks. Returns true when the voxel is
   * background, or when all its foreground neighbours are linked to the first one through
   * foreground slots, never through the centre. An isolated voxel returns false.
   */
  private static boolean checkAllowedA(boolean[] msk, int id, int[] nbsi) {

    // how many neighbors inside
    // --------------------------------------------------------------

    // if not a foreground voxel, can be removed
    if (!msk[id]) {
      return true;
    }

    // how many neighbors
    int nnp = 0;

    // count neighbors inside
    for (int i = 0; i < nbsi.length; i++) {
      // Slot 13 has offset 0, so the centre counts itself; nnp is at least 1 here.
      if (msk[id + nbsi[i]]) {
        nnp++;
      }
    }

    // if only one neighbor
    if (nnp == 1) {
      // nnp == 1 means no foreground neighbour, so an isolated voxel is never deleted.
      return false;
    }

    // if more than one neighbor
    // --------------------------------------------------------------
    int ng = 13, ni = 0;

    // find first connected
    for (ni = 0; ni == ng || (ni < nbsi.length && !msk[id + nbsi[ni]]); ni++) {
    }

    // check neighbouring nodes if a ring is possibly formed
    // --------------------------------------------------------------
    if (ni < nbsi.length) {

      // all neighbors
      boolean[] grw;
      // ni is the first foreground slot other than the centre; nnp > 1 guarantees one exists.
      // Growth starts from it.
      grw = growNeighoursA(msk, id, ni, nbsi);

      // check if all neighbours in
      grw[ni] = true;
      // The seed and the centre are never flagged by the growth, so they are marked here to avoid
      // a false mismatch.
      grw[13] = true;
      for (int i = 0; i < grw.length; i++) {
        if (!grw[i]) {
          // A foreground neighbour not reached means deletion would split the neighbourhood, so
          // the voxel stays.
          if (msk[id + nbsi[i]]) {
            return false;
          }
        }
      }

    }

    // return
    // --------------------------------------------------------------
    return true;

  }

  /**
   * Same test as checkAllowedA, but every neighbour access is guarded by isIn so voxels on the
   * volume faces can be checked.
   */
  private static boolean checkAllowedB(int mx, int my, int mz, boolean[] msk, int id, int[] nbsi, int[] nbsx, int[] nbsy, int[] nbsz) {

    // how many neighbors inside
    // --------------------------------------------------------------

    // if not a foreground voxel, can be removed
    if (!msk[id]) {
      return true;
    }

    // how many neighbors
    int nnp = 0;

    // count neighbors inside
    for (int i = 0; i < nbsi.length; i++) {
      // Neighbours outside the volume count as background.
      if (isIn(mx, my, mz, id, nbsx[i], nbsy[i], nbsz[i]) && msk[id + nbsi[i]]) {
        nnp++;
      }
    }

    // if only one neighbor
    if (nnp == 1) {
      return false;
    }

    // if more than one neighbor
    // --------------------------------------------------------------
    int ng = 13, ni = 0;

    // find first connected
    for (ni = 0; ni == ng || (ni < nbsi.length && (!isIn(mx, my, mz, id, nbsx[ni], nbsy[ni], nbsz[ni]) || !msk[id + nbsi[ni]])); ni++) {
    }

    // check neighbouring nodes if a ring is possibly formed
    // --------------------------------------------------------------
    if (ni < nbsi.length) {

      // all neighbors
      boolean[] grw;
      // ni is the first in-volume foreground slot other than the centre.
      grw = growNeighoursB(mx, my, mz, msk, id, ni, nbsi, nbsx, nbsy, nbsz);

      // check if all neighbours in
      grw[ni] = true;
      grw[13] = true;
      for (int i = 0; i < grw.length; i++) {
        if (!grw[i]) {
          // Only in-volume foreground slots can make the test fail.
          if (isIn(mx, my, mz, id, nbsx[i], nbsy[i], nbsz[i]) && msk[id + nbsi[i]]) {
            return false;
          }
        }
      }

    }

    // return
    // --------------------------------------------------------------
    return true;

  }

  /**
   * Depth-first growth over the 27 neighbour slots of voxel id, starting at slot ni and moving
   * only to foreground slots along the links in nbnbs. Returns which slots were reached.
   */
  private static boolean[] growNeighoursA(boolean[] msk, int id, int ni, int[] nbsi) {

    //  neighbouring table
    int ndnb = 27;
    // Row s lists the slots linked to slot s; row 13, the centre, is empty, so growth never
    // continues from it.
    int[][] nbnbs = new int[][]{{1, 3, 9, 4, 10, 12}, {2, 0, 4, 10, 5, 3, 11, 9, 14, 12}, {1, 5, 11, 4, 10, 14}, {4, 6, 0, 12, 7, 1, 15, 9, 16, 10}, {5, 3, 7, 1, 8, 6, 2, 0, 14, 12, 16, 10, 17, 15, 11, 9}, {4, 8, 2, 14, 7, 1, 17, 11, 16, 10}, {7, 3, 15, 4, 16, 12}, {8, 6, 4, 16, 5, 3, 17, 15, 14, 12}, {7, 5, 17, 4, 16, 14}, {10, 12, 18, 0, 19, 21, 1, 3, 22, 4}, {11, 9, 19, 1, 14, 12, 20, 18, 22, 2, 0, 4, 23, 21, 5, 3}, {10, 14, 20, 2, 19, 23, 1, 5, 22, 4}, {15, 9, 21, 3, 16, 10, 22, 24, 18, 4, 6, 0, 25, 19, 7, 1}, {}, {17, 11, 23, 5, 16, 10, 22, 26, 20, 4, 8, 2, 25, 19, 7, 1}, {16, 12, 24, 6, 25, 21, 7, 3, 22, 4}, {17, 15, 25, 7, 14, 12, 26, 24, 22, 8, 6, 4, 23, 21, 5, 3}, {16, 14, 26, 8, 25, 23, 7, 5, 22, 4}, {19, 21, 9, 22, 10, 12}, {20, 18, 22, 10, 23, 21, 11, 9, 14, 12}, {19, 23, 11, 22, 10, 14}, {22, 24, 18, 12, 25, 19, 15, 9, 16, 10}, {23, 21, 25, 19, 26, 24, 20, 18, 14, 12, 16, 10, 17, 15, 11, 9}, {22, 26, 20, 14, 25, 19, 17, 11, 16, 10}, {25, 21, 15, 22, 16, 12}, {26, 24, 22, 16, 23, 21, 17, 15, 14, 12}, {25, 23, 17, 22, 16, 14}};

    // stack
    int[] tmps = new int[ndnb];
    // Each of the 26 non-centre slots is pushed at most once after visiting, plus the seed, so 27
    // entries suffice.
    int ri = 0;

    // seed
    tmps[ri++] = ni;
    boolean[] grwn = new boolean[nbsi.length];

    // visited
    boolean[] vis = new boolean[ndnb];

    // all neighbours
    while (ri > 0) {

      // next
      int gi = ri - 1;
      int bi = tmps[gi];
      ri--;

      // check neighbours
      for (int i = 0; i < nbnbs[bi].length; i++) {
        int nibi = nbnbs[bi][i];
        // Unchecked access is valid only because callers pass interior voxels.
        if (!vis[nibi] && msk[id + nbsi[nibi]]) {
          tmps[ri++] = nibi;
          grwn[nibi] = true;
        }
        // Background slots are marked visited as well, so they are not tested again.
        vis[nibi] = true;
      }

    }

    // return
    return grwn;

  }

  /**
   * Same growth as growNeighoursA, but slots outside the volume are treated as background.
   */
  private static boolean[] growNeighoursB(int mx, int my, int mz, boolean[] msk, int id, int ni, int[] nbsi, int[] nbsx, int[] nbsy, int[] nbsz) {

    //  neighbouring table
    int ndnb = 27;
    int[][] nbnbs = new int[][]{{1, 3, 9, 4, 10, 12}, {2, 0, 4, 10, 5, 3, 11, 9, 14, 12}, {1, 5, 11, 4, 10, 14}, {4, 6, 0, 12, 7, 1, 15, 9, 16, 10}, {5, 3, 7, 1, 8, 6, 2, 0, 14, 12, 16, 10, 17, 15, 11, 9}, {4, 8, 2, 14, 7, 1, 17, 11, 16, 10}, {7, 3, 15, 4, 16, 12}, {8, 6, 4, 16, 5, 3, 17, 15, 14, 12}, {7, 5, 17, 4, 16, 14}, {10, 12, 18, 0, 19, 21, 1, 3, 22, 4}, {11, 9, 19, 1, 14, 12, 20, 18, 22, 2, 0, 4, 23, 21, 5, 3}, {10, 14, 20, 2, 19, 23, 1, 5, 22, 4}, {15, 9, 21, 3, 16, 10, 22, 24, 18, 4, 6, 0, 25, 19, 7, 1}, {}, {17, 11, 23, 5, 16, 10, 22, 26, 20, 4, 8, 2, 25, 19, 7, 1}, {16, 12, 24, 6, 25, 21, 7, 3, 22, 4}, {17, 15, 25, 7, 14, 12, 26, 24, 22, 8, 6, 4, 23, 21, 5, 3}, {16, 14, 26, 8, 25, 23, 7, 5, 22, 4}, {19, 21, 9, 22, 10, 12}, {20, 18, 22, 10, 23, 21, 11, 9, 14, 12}, {19, 23, 11, 22, 10, 14}, {22, 24, 18, 12, 25, 19, 15, 9, 16, 10}, {23, 21, 25, 19, 26, 24, 20, 18, 14, 12, 16, 10, 17, 15, 11, 9}, {22, 26, 20, 14, 25, 19, 17, 11, 16, 10}, {25, 21, 15, 22, 16, 12}, {26, 24, 22, 16, 23, 21, 17, 15, 14, 12}, {25, 23, 17, 22, 16, 14}};

    // stack
    int[] tmps = new int[ndnb];
    int ri = 0;

    // seed
    tmps[ri++] = ni;
    boolean[] grwn = new boolean[nbsi.length];

    // visited
    boolean[] vis = new boolean[ndnb];

    // all neighbours
    while (ri > 0) {

      // next
      int gi = ri - 1;
      int bi = tmps[gi];
      ri--;

      // check neighbours
      for (int i = 0; i < nbnbs[bi].length; i++) {
        int nibi = nbnbs[bi][i];
        if (!vis[nibi] && isIn(mx, my, mz, id, nbsx[nibi], nbsy[nibi], nbsz[nibi]) && msk[id + nbsi[nibi]]) {
          tmps[ri++] = nibi;
          grwn[nibi] = true;
        }
        vis[nibi] = true;
      }

    }

    // return
    return grwn;

  }

  // whether the voxel shifted by (vx, vy, vz) lies inside the volume
  private static boolean isIn(int mx, int my, int mz, int id, int vx, int vy, int vz) {
    // Example mx = 100, my = 50, id = 5234 (x = 34, y = 2, z = 1) with shift (0, 0, -1) gives z =
    // 0, so it is inside when mz >= 2.
    return 0 <= id % mx + vx && id % mx + vx < mx && 0 <= (id / mx) % my + vy && (id / mx) % my + vy < my && 0 <= id / (mx * my) + vz && id / (mx * my) + vz < mz;
  }

  /**
   * Builds the 27 neighbour offsets in the slot order every other method relies on: slot = (dx+1)
   * + (dy+1)*3 + (dz+1)*9.
   */
  private static Object[] createNeighbours(int nx, int ny, int nz) {

    // neighbours
    int ndnb = 27;
    int[] nbsx = new int[ndnb];
    int[] nbsy = new int[ndnb];
    int[] nbsz = new int[ndnb];

    // create
    int idx = 0;
    for (int i = -1; i <= 1; i++) {
      for (int j = -1; j <= 1; j++) {
        for (int k = -1; k <= 1; k++) {
          // x varies fastest, then y, then z, so slot 13 is (0, 0, 0).
          nbsx[idx] = k;
          nbsy[idx] = j;
          nbsz[idx] = i;
          idx++;
        }
      }
    }

    // indexes
    int[] nbsi = new int[nbsx.length];
    for (int i = 0; i < nbsi.length; i++) {
      // Linear offset for x-fastest storage: nx = 100, ny = 50, slot 0 = (-1, -1, -1) gives -1 -
      // 100 - 5000 = -5101.
      nbsi[i] = nbsx[i] + nbsy[i] * nx + nbsz[i] * nx * ny;
    }

    // return
    return new Object[]{nbsi, nbsx, nbsy, nbsz};

  }

}
