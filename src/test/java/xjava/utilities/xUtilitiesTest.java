/*
 * Tests three helpers in xjava.utilities: xInputArgs.parseNvariables parsing a list of numbers,
 * xRandomRGB.colorizeLabels colouring a label array, and xArgs reading typed command-line values
 * in the order given by its put calls.
 */
package xjava.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class xUtilitiesTest {

  @Test
  public void sigmaFieldParsesBlanksAndCommasOrGivesNull() {
    // Blanks and commas both act as separators, and blanks at either end are ignored.
    assertArrayEquals(new double[]{1, 2, 3}, xInputArgs.parseNvariables(" 1, 2 3 "), 0);
    assertArrayEquals(new double[]{1.5}, xInputArgs.parseNvariables("1.5"), 0);
    // Text that is blank, holds a non-number, or holds only a separator gives null, not an empty
    // array.
    assertNull(xInputArgs.parseNvariables("  "));
    assertNull(xInputArgs.parseNvariables("1 x 2"));
    assertNull(xInputArgs.parseNvariables(","));
  }

  @Test
  public void colorizeLabelsGivesOneOpaqueColourALabelAndZeroForBackground() {
    int[] lbl = {0, 3, 1, 3, 0, 1, 7};
    // Given the loop below, 0.3 means each of red, green and blue must be at least 0.3 * 255 =
    // 76.5.
    int[] rgb = xRandomRGB.colorizeLabels(lbl, 0.3);
    assertEquals(0, rgb[0]);
    assertEquals(0, rgb[4]);
    assertEquals(rgb[1], rgb[3]);
    assertEquals(rgb[2], rgb[5]);
    for (int i : new int[]{1, 2, 6}) {
      // The top byte is alpha, so 0xff there makes the colour opaque.
      assertEquals(0xff000000, rgb[i] & 0xff000000);
      for (int c = 0; c < 24; c += 8) assertTrue(((rgb[i] >> c) & 0xff) >= 0.3 * 255);
    }
    assertNotEquals(rgb[1], rgb[2]);
  }

  @Test
  public void argsComeInPutOrderWithTheirTypesAndNullWhenNotGiven() {
    // Each put gives a flag, a type letter ('s', 'b', 'd', 'i') and an optional value count. In
    // this test, count 0 for "-s" accepts the two values given, and count 2 for "-g" takes exactly
    // two.
    xArgs spec = new xArgs()
        .put("-i  <filename>", 's', "input")
        .put("-b", 'b', "flag")
        .put("-s  <dx dy [dz]>", 'd', "sizes", 0)
        .put("-k  <kValue>", 'd', "k")
        .put("-g  <a b>", 'd', "two", 2)
        .put("-rh <#voxels>", 'i', "holes")
        .put("-a", 'b', "unset flag");
    // The arguments come in a different order than the put calls, and "-2.5" is read as a value,
    // not as a flag.
    Object[] a = xArgs.getArgs(new String[]{"-rh", "5", "-s", "1", "-2.5", "-k", "0.3", "-g", "4", "5", "-i", "m.tif"}, "x", "d", spec);
    assertEquals(7, a.length);
    assertEquals("m.tif", a[0]);
    // A flag that is not given gives null rather than Boolean.FALSE.
    assertNull(a[1]);
    assertArrayEquals(new double[]{1, -2.5}, (double[]) a[2], 0);
    assertEquals(0.3, (Double) a[3], 0);
    assertArrayEquals(new double[]{4, 5}, (double[]) a[4], 0);
    assertEquals(Integer.valueOf(5), a[5]);
    assertNull(a[6]);
    assertEquals(Boolean.TRUE, xArgs.getArgs(new String[]{"-b"}, "x", "d", spec)[1]);
  }
}
