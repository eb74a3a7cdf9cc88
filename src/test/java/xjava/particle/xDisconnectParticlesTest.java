/*
 * Tests the particle splitter in two ways. One test saves a 2D mask of two discs joined by a bar,
 * runs the command-line entry point on it, and checks the log, the single output file and its two
 * labels. The other fills a buffer with many overlapping random discs and splits them directly,
 * with a one-minute limit.
 */
package xjava.particle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import ij.IJ;
import ij.ImagePlus;
import xjava.xMasks;

public class xDisconnectParticlesTest {

  @Test
  public void commandLineWritesOneGrayLabelAParticle() throws Exception {
    File dir = Files.createTempDirectory("cli").toFile();
    File in = new File(dir, "mask.tif"), out = new File(dir, "out");
    IJ.saveAsTiff(xMasks.image(xMasks.twoBalls(1, 2), xMasks.MX, xMasks.MY, 1), in.getPath());
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // The static ps stream is swapped for one writing into log so the output can be checked, and
    // the finally block puts the old stream back so later tests print as before.
    PrintStream ps = xDisconnectParticles.ps;
    xDisconnectParticles.ps = new PrintStream(log, true);
    try {
      xDisconnectParticles.main(new String[]{"-i", in.getPath(), "-o", out.getPath(), "-b", "-d", "0", "-s", "2", "3"});
    } finally {
      xDisconnectParticles.ps = ps;
    }
    // The values 2.0 and 3.0 come from the "-s 2 3" arguments.
    assertTrue(log.toString().contains("Voxel size: (2.0, 3.0)"));  // dz may be left out
    assertTrue(log.toString().trim().endsWith("done."));
    assertArrayEquals(new String[]{"mask0000.tif"}, out.list());
    ImagePlus lbl = IJ.openImage(new File(out, "mask0000.tif").getPath());
    assertEquals(8, lbl.getBitDepth());
    // Two distinct non-zero values with a maximum of 2 means the joined discs came out labelled 1
    // and 2.
    assertEquals(2, xMasks.labels(lbl.getProcessor()));
    assertEquals(2, lbl.getProcessor().getStatistics().max, 0);
  }

  @Test(timeout = 60000)
  public void manyTouchingDiscsIn512x512AreSplitWithoutLongWait() {
    boolean[] m = xMasks.discs(512, 200);
    int[] vals = new int[m.length];
    // The mask becomes 255 for foreground and 0 for background, the same values the image test
    // writes.
    for (int i = 0; i < m.length; i++) vals[i] = m[i] ? 255 : 0;
    xDisconnectParticles pdisc = new xDisconnectParticles();
    pdisc.kval = 1;
    pdisc.logAnz = 0;
    pdisc.grabParticlesFromBuffer(new int[]{512, 512, 1}, vals);
    pdisc.disconnect();
    assertTrue(pdisc.orino > 10);
    // The test requires prt to hold more than twice orino entries, so touching discs must be
    // split.
    assertTrue(pdisc.prt.length > 2 * pdisc.orino);
  }
}
