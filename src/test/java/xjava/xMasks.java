package xjava;

import java.util.HashSet;
import java.util.Random;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

/** Masks for the tests; voxel index = x + y*MX + z*MX*MY. */
public class xMasks {

  public static final int MX = 56, MY = 28;

  /**
   * Two balls of radius 10 centred at x = 14 and x = 41 (discs when mz is 1), joined by a bar 5
   * voxels wide; balls = 1 keeps the first ball alone.
   */
  public static boolean[] twoBalls(int mz, int balls) {
    boolean[] m = new boolean[MX * MY * mz];
    int cz = mz / 2;
    for (int z = 0; z < mz; z++) {
      for (int y = 0; y < MY; y++) {
        for (int x = 0; x < MX; x++) {
          int yz = (y - 14) * (y - 14) + (z - cz) * (z - cz);
          boolean bar = x > 14 && x < 41 && Math.abs(y - 14) <= 2 && Math.abs(z - cz) <= 2;
          m[x + y * MX + z * MX * MY] = (x - 14) * (x - 14) + yz <= 100
              || (balls > 1 && ((x - 41) * (x - 41) + yz <= 100 || bar));
        }
      }
    }
    return m;
  }

  /** n random discs of radius 12 to 20 in an mx x mx image, which touch in many places. */
  public static boolean[] discs(int mx, int n) {
    Random rnd = new Random(1);
    boolean[] m = new boolean[mx * mx];
    for (int i = 0; i < n; i++) {
      int cx = rnd.nextInt(mx), cy = rnd.nextInt(mx), r = 12 + rnd.nextInt(9);
      for (int y = Math.max(0, cy - r); y < Math.min(mx, cy + r + 1); y++) {
        for (int x = Math.max(0, cx - r); x < Math.min(mx, cx + r + 1); x++) {
          if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r) m[x + y * mx] = true;
        }
      }
    }
    return m;
  }

  /** An 8-bit image or stack, 255 where the mask is true. */
  public static ImagePlus image(boolean[] m, int mx, int my, int mz) {
    ImageStack stk = new ImageStack(mx, my);
    for (int z = 0; z < mz; z++) {
      ImageProcessor ip = new ByteProcessor(mx, my);
      for (int i = 0; i < mx * my; i++) ip.set(i, m[i + z * mx * my] ? 255 : 0);
      stk.addSlice(ip);
    }
    return new ImagePlus("mask", stk);
  }

  /** The number of distinct values but 0 in an image. */
  public static int labels(ImageProcessor ip) {
    HashSet<Integer> vals = new HashSet<Integer>();
    for (int i = 0; i < ip.getPixelCount(); i++) {
      if ((ip.get(i) & 0xffffff) != 0) vals.add(ip.get(i) & 0xffffff);
    }
    return vals.size();
  }
}
