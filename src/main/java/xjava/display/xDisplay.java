package xjava.display;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Zoom;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**
 * Shows images and volumes (voxel index = x + y*mx + z*mx*my) in ImageJ windows. maxW and maxH
 * are the largest window size: a larger image is zoomed out to fit. The flags and sizes that no
 * caller varies (gui, the int before the data, the trailing arguments) take no effect.
 */
public class xDisplay {

  /** Packed RGB image. */
  public static void DispRgbIma(int mx, int my, int[] rgb, String title, boolean gui) {
    DispRgbVol(mx, my, 1, 1024, 1024, 2, rgb, title, gui);
  }

  /** Packed RGB volume as a stack. */
  public static void DispRgbVol(int mx, int my, int mz, int maxW, int maxH, int unused, int[] rgb, String title, boolean gui) {
    ImageStack stk = new ImageStack(mx, my);
    for (int z = 0; z < mz; z++) {
      ImageProcessor ip = new ColorProcessor(mx, my);
      for (int i = 0; i < mx * my; i++) ip.set(i, rgb[i + z * mx * my]);
      stk.addSlice(ip);
    }
    show(new ImagePlus(title, stk), maxW, maxH);
  }

  /** Gray image, scaled to its range. */
  public static void dispGrayRGB(int mx, int my, double[] ima, String title, boolean gui, boolean unused) {
    DispVol(mx, my, 1, 1024, 1024, 2, ima, title, gui, 2);
  }

  /** Gray volume as a stack, scaled to the range of the whole volume. */
  public static void DispVol(int mx, int my, int mz, int maxW, int maxH, int unused, double[] vol, String title, boolean gui, int unused2) {
    ImageStack stk = new ImageStack(mx, my);
    double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
    for (int z = 0; z < mz; z++) {
      ImageProcessor ip = new FloatProcessor(mx, my);
      for (int i = 0; i < mx * my; i++) {
        double v = vol[i + z * mx * my];
        ip.setf(i, (float) v);
        min = Math.min(min, v);
        max = Math.max(max, v);
      }
      stk.addSlice(ip);
    }
    ImagePlus imp = new ImagePlus(title, stk);
    imp.setDisplayRange(min, max);
    show(imp, maxW, maxH);
  }

  /** Mask volume as a stack, 255 where true. */
  public static void DispVol(int mx, int my, int mz, int maxW, int maxH, int unused, boolean[] msk, String title, boolean gui) {
    ImageStack stk = new ImageStack(mx, my);
    for (int z = 0; z < mz; z++) {
      ImageProcessor ip = new ByteProcessor(mx, my);
      for (int i = 0; i < mx * my; i++) ip.set(i, msk[i + z * mx * my] ? 255 : 0);
      stk.addSlice(ip);
    }
    show(new ImagePlus(title, stk), maxW, maxH);
  }

  // shows the window, zoomed out where the image exceeds maxW x maxH
  private static void show(ImagePlus imp, int maxW, int maxH) {
    imp.show();
    double mag = Math.min((double) maxW / imp.getWidth(), (double) maxH / imp.getHeight());
    if (imp.getCanvas() != null && mag < imp.getCanvas().getMagnification()) Zoom.set(imp, mag);
  }
}
