package xjava.region;

public class xRegGrow3D {

  /** The con-connected component of msk that holds seed; see xnnnRegGrow3D. */
  public static int[] nreggro3D(int mx, int my, int mz, int seed, int con, boolean[] msk) {
    return xnnnRegGrow3D.reggro3D(mx, my, mz, new int[]{seed}, con, msk);
  }
}
