package xjava.morph;

import java.util.Arrays;

/**
 * Exact Euclidean distance transform with voxel sizes dx, dy, dz; voxel index =
 * x + y*mx + z*mx*my. It runs one pass per axis, each the lower envelope of parabolas of Felzenszwalb
 * and Huttenlocher on squared distances, so its time grows linearly with the volume.
 */
public class xEucDistTransDxyz {

  /** For each mask voxel the distance to the nearest voxel outside the mask, 0 outside. */
  public double[] result;

  private final int mx, my, mz;
  private final double dx, dy, dz;
  private final boolean[] msk;

  public xEucDistTransDxyz(int mx, int my, int mz, double dx, double dy, double dz, boolean[] msk) {
    this.mx = mx;
    this.my = my;
    this.mz = mz;
    this.dx = dx;
    this.dy = dy;
    this.dz = dz;
    this.msk = msk;
  }

  /** Fills result and returns {distances ascending, voxel indices in the same order} of all voxels. */
  public Object[] calcDistSort() {
    return calcDistSort(1);
  }

  /** The same, with each pass of the transform split over np threads. */
  public Object[] calcDistSort(int np) {
    double[] sq = new double[msk.length];
    for (int i = 0; i < sq.length; i++) sq[i] = msk[i] ? Double.POSITIVE_INFINITY : 0;
    passLines(sq, 0, mx, 1, my * mz, dx, Math.max(1, np));
    passLines(sq, 1, my, mx, mx * mz, dy, Math.max(1, np));
    passLines(sq, 2, mz, mx * my, mx * my, dz, Math.max(1, np));
    result = new double[sq.length];
    for (int i = 0; i < sq.length; i++) result[i] = Math.sqrt(sq[i]);
    return sortByDistance(result);
  }

  // runs the 1D transform on every line along axis (0: x, 1: y, 2: z), the lines split in blocks
  // over np threads
  private void passLines(final double[] sq, final int axis, final int len, final int stride, final int nLines, final double size, int np) {
    Thread[] thr = new Thread[np];
    for (int t = 0; t < np; t++) {
      final int from = (int) ((long) nLines * t / np), to = (int) ((long) nLines * (t + 1) / np);
      thr[t] = new Thread() {
        @Override
        public void run() {
          double[] f = new double[len], z = new double[len + 1];
          int[] v = new int[len];
          for (int l = from; l < to; l++) {
            // first voxel of line l, the lines numbered through the two other axes
            int start = axis == 0 ? l * mx : (axis == 1 ? l % mx + (l / mx) * mx * my : l);
            for (int q = 0; q < len; q++) f[q] = sq[start + q * stride];
            envelope(f, len, size, v, z, sq, start, stride);
          }
        }
      };
      thr[t].start();
    }
    try {
      for (Thread t : thr) t.join();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  // d(p) = min over q of f(q) + ((p - q) * size)^2, written back into out along the line
  private static void envelope(double[] f, int len, double size, int[] v, double[] z, double[] out, int start, int stride) {
    int k = -1;
    for (int q = 0; q < len; q++) {
      if (f[q] == Double.POSITIVE_INFINITY) continue;
      double s = Double.NEGATIVE_INFINITY;
      while (k >= 0) {
        s = intersect(f, v[k], q, size);
        if (s > z[k]) break;
        k--;
      }
      k++;
      v[k] = q;
      z[k] = k == 0 ? Double.NEGATIVE_INFINITY : s;
      z[k + 1] = Double.POSITIVE_INFINITY;
    }
    if (k < 0) return;  // no finite value on this line: all stay infinite
    int j = 0;
    for (int p = 0; p < len; p++) {
      while (z[j + 1] < p * size) j++;
      double d = (p - v[j]) * size;
      out[start + p * stride] = f[v[j]] + d * d;
    }
  }

  // position where the parabolas of sites r < q meet
  private static double intersect(double[] f, int r, int q, double size) {
    double xr = r * size, xq = q * size;
    return ((f[q] + xq * xq) - (f[r] + xr * xr)) / (2 * (xq - xr));
  }

  // voxel indices ordered by distance, ties by index: the distances are ranked first, so that
  // each voxel sorts as one long (rank, index)
  private static Object[] sortByDistance(double[] dst) {
    double[] uniq = dst.clone();
    Arrays.sort(uniq);
    int nu = 0;
    for (int i = 0; i < uniq.length; i++) {
      if (nu == 0 || uniq[i] != uniq[nu - 1]) uniq[nu++] = uniq[i];
    }
    long[] key = new long[dst.length];
    for (int i = 0; i < dst.length; i++) {
      key[i] = ((long) Arrays.binarySearch(uniq, 0, nu, dst[i]) << 32) | i;
    }
    Arrays.sort(key);
    int[] idx = new int[dst.length];
    double[] srt = new double[dst.length];
    for (int i = 0; i < key.length; i++) {
      idx[i] = (int) key[i];
      srt[i] = dst[idx[i]];
    }
    return new Object[]{srt, idx};
  }
}
