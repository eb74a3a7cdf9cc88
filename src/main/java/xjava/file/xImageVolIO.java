package xjava.file;

import java.io.File;
import java.util.Arrays;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.measure.Calibration;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

/**
 * Reads and writes volumes (voxel index = x + y*mx + z*mx*my) through ImageJ.
 */
public class xImageVolIO {

  /**
   * Reads a TIFF image or stack, or a folder of slice images in name order, as a mask: a voxel is
   * in it when its value lies in lo..hi. Returns {mx, my, mz, mask, null, null, dx, dy, dz}, the
   * voxel size from the calibration (of the first slice, for a folder).
   */
  public static Object[] readMskVol(String path, int lo, int hi) {
    ImageStack stk;
    Calibration cal;
    File dir = new File(path);
    if (dir.isDirectory()) {
      String[] names = dir.list();
      Arrays.sort(names);
      stk = null;
      cal = null;
      for (String name : names) {
        ImagePlus sl = IJ.openImage(new File(dir, name).getPath());
        if (sl == null) continue;
        if (stk == null) {
          stk = new ImageStack(sl.getWidth(), sl.getHeight());
          cal = sl.getCalibration();
        }
        for (int z = 1; z <= sl.getStackSize(); z++) stk.addSlice(name, sl.getStack().getProcessor(z));
      }
    } else {
      ImagePlus imp = IJ.openImage(path);
      stk = imp.getStack();
      cal = imp.getCalibration();
    }
    int mx = stk.getWidth(), my = stk.getHeight(), mz = stk.getSize();
    boolean[] msk = new boolean[mx * my * mz];
    for (int z = 0; z < mz; z++) {
      ImageProcessor ip = stk.getProcessor(z + 1);
      for (int i = 0; i < mx * my; i++) {
        float v = ip.getf(i);
        msk[i + z * mx * my] = lo <= v && v <= hi;
      }
    }
    return new Object[]{mx, my, mz, msk, null, null, cal.pixelWidth, cal.pixelHeight, cal.pixelDepth};
  }

  /** Writes packed RGB into folder path, one TIFF per slice named pre + 4-digit slice + ".tif". */
  public static void writeVolRGB(String path, String pre, int[] rgb, int[] dims, double[] dxyz) {
    writeSlices(path, pre, 24, rgb, dims, dxyz);
  }

  /** Writes gray labels the same way, in 8 bits or, when sixteen, in 16 bits. */
  public static void writeVol(String path, String pre, boolean unused, boolean sixteen, int[] labels, int[] dims, double[] dxyz) {
    writeSlices(path, pre, sixteen ? 16 : 8, labels, dims, dxyz);
  }

  private static void writeSlices(String path, String pre, int bits, int[] vals, int[] dims, double[] dxyz) {
    int mx = dims[0], my = dims[1];
    new File(path).mkdirs();
    for (int z = 0; z < dims[2]; z++) {
      ImageProcessor ip = bits == 24 ? new ColorProcessor(mx, my) : (bits == 16 ? new ShortProcessor(mx, my) : new ByteProcessor(mx, my));
      for (int i = 0; i < mx * my; i++) ip.set(i, vals[i + z * mx * my]);
      ImagePlus imp = new ImagePlus(pre, ip);
      Calibration cal = imp.getCalibration();
      cal.pixelWidth = dxyz[0];
      cal.pixelHeight = dxyz[1];
      cal.pixelDepth = dxyz[2];
      new FileSaver(imp).saveAsTiff(new File(path, pre + String.format("%04d", z) + ".tif").getPath());
    }
  }
}
