/*
 * Checks readMskVol on a folder of 16-bit TIFF slices: the slices must stack by file name rather
 * than write order, and a voxel is marked when its value lies in the given range.
 */
package xjava.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ShortProcessor;

public class xImageVolIOTest {

  @Test
  public void folderSlicesAreReadInNameOrderAndMaskedByRange() throws Exception {
    File dir = Files.createTempDirectory("slices").toFile();
    // written out of order: slice b holds 1..4, slice a holds 10..40 over its 2 x 2 pixels
    for (String name : new String[]{"b", "a"}) {
      ShortProcessor ip = new ShortProcessor(2, 2);
      for (int i = 0; i < 4; i++) ip.set(i, name.equals("a") ? 10 * (i + 1) : i + 1);
      ImagePlus imp = new ImagePlus(name, ip);
      imp.getCalibration().pixelWidth = 0.5;
      IJ.saveAsTiff(imp, new File(dir, name + ".tif").getPath());
    }
    Object[] v = xImageVolIO.readMskVol(dir.getPath(), 2, 30);
    assertArrayEquals(new Object[]{2, 2, 2}, new Object[]{v[0], v[1], v[2]});
    // With range 2..30, slice a (10, 20, 30, 40) gives true, true, true, false, and slice b (1..4)
    // gives false, true, true, true.
    assertArrayEquals(new boolean[]{true, true, true, false, false, true, true, true}, (boolean[]) v[3]);
    assertEquals(0.5, (Double) v[6], 0);
  }
}
