package xjava.gauss;

public class xGauss {

  /**
   * Separable Gauss filter of a volume (voxel index = x + y*mx + z*mx*my) with sigma sx, sy, sz
   * and half width hx, hy, hz in voxels per axis. The weights are normalised over the taps that lie
   * inside the volume, so a volume of ones stays ones up to its border.
   */
  public static double[] gauss3D(double[] v, int mx, int my, int mz, double sx, double sy, double sz, int hx, int hy, int hz) {
    double[] r = filterAxis(v, mx, 1, sx, hx);
    r = filterAxis(r, my, mx, sy, hy);
    return filterAxis(r, mz, mx * my, sz, hz);
  }

  // filters along the axis of length len whose neighbours lie stride apart
  private static double[] filterAxis(double[] v, int len, int stride, double sigma, int hw) {
    double[] w = new double[hw + 1];
    w[0] = 1;
    for (int k = 1; k <= hw; k++) w[k] = Math.exp(-k * k / (2 * sigma * sigma));
    double[] r = new double[v.length];
    for (int i = 0; i < v.length; i++) {
      int c = (i / stride) % len;
      double sum = 0, norm = 0;
      for (int k = Math.max(-hw, -c); k <= Math.min(hw, len - 1 - c); k++) {
        sum += w[Math.abs(k)] * v[i + k * stride];
        norm += w[Math.abs(k)];
      }
      r[i] = sum / norm;
    }
    return r;
  }
}
