/*
 * Each test shows a mask, runs the disconnection command on it with a macro option string, and
 * reads back the newest batch-mode image as the result. It then checks that image's type, size,
 * stack depth and label count. The option keys must match the dialog's field labels as ImageJ
 * reads them in macro mode. Images left from one test are closed before the next begins.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.macro.Interpreter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import xjava.xMasks;

/**
 * The plugin as ImageJ runs it from a macro: the command found through the plugin jar's
 * plugins.config, the options read by its dialog in macro mode (a display is needed: Xvfb).
 */
public class xDisconnectParticlesPluginTest {

  /**
   * Unit voxel sizes, added to every option string so that each run gets the same size fields.
   */
  private static final String SIZES = " xsize=1 ysize=1 zsize=1";
  private static final int MX = xMasks.MX, MY = xMasks.MY;

  @BeforeClass
  public static void batchMode() {
    Interpreter.batchMode = true;  // as ImageJ's -batch: images are kept without windows
  }

  @After
  public void closeImages() {
    // Closing every batch-mode image after each test keeps one test's results from being read as
    // the last batch-mode image of the next test.
    for (int id : Interpreter.getBatchModeImageIDs()) WindowManager.getImage(id).close();
  }

  private static ImagePlus run(ImagePlus mask, String options) {
    // Showing the mask registers it as a batch-mode image before the command runs on it.
    mask.show();
    IJ.run(mask, "xParticle Disconnection", options);
    // The newest batch-mode image is taken as the command's output. If the command makes none, the
    // mask itself comes back, which the last test relies on.
    return Interpreter.getLastBatchModeImage();
  }

  private static String options(double k, String sigma, int holes, int particles) {
    // Sigma is bracketed so that an empty or multi-number value stays one field. For example,
    // options(0.5, "", 0, 0) gives "disconnection=0.5 xsize=1 ysize=1 zsize=1 sigma=[] holes,=0
    // particles,=0".
    return "disconnection=" + k + SIZES + " sigma=[" + sigma + "] holes,=" + holes + " particles,=" + particles;
  }

  @Test
  public void twoDiscsAreCutAtTheNeckAtHalfAndKeptWholeAtZero() {
    ImagePlus mask = xMasks.image(xMasks.twoBalls(1, 2), MX, MY, 1);
    // The bare key rgb ticks that checkbox, and the assertions below expect a colour image.
    ImagePlus rgb = run(mask, options(0.5, "", 0, 0) + " rgb");
    assertTrue(rgb.getTitle().startsWith("labeled"));
    assertTrue(rgb.getProcessor() instanceof ColorProcessor);
    assertEquals(2, xMasks.labels(rgb.getProcessor()));

    ImagePlus gray = run(mask, options(0.5, "", 0, 0));
    assertTrue(gray.getProcessor() instanceof ByteProcessor);
    // Without rgb the labels are stored as gray values, so a maximum of 2 means labels 1 and 2.
    assertEquals(2, gray.getProcessor().getStatistics().max, 0);
    // With k at 0 the neck is not cut, and the shape counts as one label.
    assertEquals(1, xMasks.labels(run(mask, options(0, "", 0, 0)).getProcessor()));

    // with a rectangular selection only the part it holds is labeled
    mask.setRoi(0, 0, 30, MY);
    ImagePlus part = run(mask, options(0, "", 0, 0));
    // The output covers only the selection's 30 columns.
    assertEquals(30, part.getWidth());
    assertEquals(1, xMasks.labels(part.getProcessor()));
  }

  @Test
  public void stackSlicesAreLabeledEachOnItsOwnIn2D() {
    boolean[] two = xMasks.twoBalls(1, 2), one = xMasks.twoBalls(1, 1);
    boolean[] m = new boolean[3 * MX * MY];
    System.arraycopy(two, 0, m, 0, MX * MY);
    System.arraycopy(one, 0, m, MX * MY, MX * MY);
    System.arraycopy(two, 0, m, 2 * MX * MY, MX * MY);
    // The bare key entire ticks a checkbox, and evaluation picks the dialog choice by its full
    // text.
    ImagePlus out = run(xMasks.image(m, MX, MY, 3), options(0.5, "", 0, 0) + " entire evaluation=[2D, each slice separately]");
    assertEquals(3, out.getStackSize());
    int[] max = new int[3];
    for (int z = 0; z < 3; z++) max[z] = (int) out.getStack().getProcessor(z + 1).getStatistics().max;
    // Each slice's maximum label depends only on that slice: 2, 1, 2 for slices copied from two,
    // one, two.
    assertArrayEquals(new int[]{2, 1, 2}, max);
  }

  @Test
  public void stackIsLabeledAcrossSlicesIn3D() {
    int mz = MY;
    ImagePlus out = run(xMasks.image(xMasks.twoBalls(mz, 2), MX, MY, mz),
        options(0.5, "", 0, 0) + " algorithm entire evaluation=[3D volumetric processing]");
    assertEquals(mz, out.getStackSize());
    // each ball keeps one label through its slices, and the two differ
    int first = out.getStack().getProcessor(mz / 2 - 6).get(14, 14);
    assertEquals(first, out.getStack().getProcessor(mz / 2 + 6).get(14, 14));
    int second = out.getStack().getProcessor(mz / 2 + 6).get(41, 14);
    assertNotEquals(0, first);
    assertNotEquals(0, second);
    assertNotEquals(first, second);
  }

  @Test
  public void holeAndParticleSizesSigmaAndBorderChangeTheResult() {
    ImagePlus mask = xMasks.image(xMasks.twoBalls(1, 2), MX, MY, 1);
    ImageProcessor ip = mask.getProcessor();
    ip.setColor(0);
    ip.fillRect(13, 13, 2, 2);  // a hole of 4 pixels in the first disc
    ip.setColor(255);
    ip.fillRect(50, 1, 2, 2);   // a particle of 4 pixels
    // With zero sizes the hole stays 0, and the 4-pixel particle counts as a second label.
    ImageProcessor kept = run(mask, options(0, "", 0, 0)).getProcessor();
    assertEquals(0, kept.get(13, 13));
    assertEquals(2, xMasks.labels(kept));
    // Sizes of 5 exceed the 4 pixels of both the hole and the particle, so the hole is filled and
    // the particle dropped, leaving one label.
    ImageProcessor removed = run(mask, options(0, "", 5, 5)).getProcessor();
    assertNotEquals(0, removed.get(13, 13));
    assertEquals(1, xMasks.labels(removed));

    // two squares one pixel apart: the Gauss filter closes the gap
    ImagePlus squares = IJ.createImage("squares", "8-bit black", 30, 20, 1);
    squares.getProcessor().setColor(255);
    squares.getProcessor().fillRect(4, 5, 10, 10);
    squares.getProcessor().fillRect(15, 5, 10, 10);
    assertEquals(2, xMasks.labels(run(squares, options(0, "", 0, 0)).getProcessor()));
    // The squares span columns 4..13 and 15..24; a sigma of 2 smooths across the empty column 14,
    // so they merge into one label.
    assertEquals(1, xMasks.labels(run(squares, options(0, "2", 0, 0)).getProcessor()));

    // the void border is taken off, the particles stay
    ImagePlus trimmed = run(squares, options(0, "", 0, 0) + " subtract");
    // The squares lie within x 4..24 and y 5..14, so trimming the empty border shrinks the image
    // below 30 x 20.
    assertTrue(trimmed.getWidth() < 30 && trimmed.getHeight() < 20);
    assertEquals(2, xMasks.labels(trimmed.getProcessor()));
  }

  @Test
  public void invalidNumberGivesThePluginsError() {
    // Called first so that a message left from an earlier run is not the one read below.
    IJ.getErrorMessage();
    ImagePlus mask = xMasks.image(xMasks.twoBalls(1, 2), MX, MY, 1);
    try {
      // abc does not parse as a number, so the plugin reports an error instead of producing an
      // image.
      run(mask, "disconnection=abc" + SIZES + " sigma=[] holes,=0 particles,=0");
    } catch (RuntimeException e) {
      assertEquals("Macro canceled", e.getMessage());  // the error aborts the macro
    }
    assertEquals("Invalid input number", IJ.getErrorMessage());
    // No output image was made, so the last batch-mode image is still the mask that run showed.
    assertEquals(mask, Interpreter.getLastBatchModeImage());
  }
}
