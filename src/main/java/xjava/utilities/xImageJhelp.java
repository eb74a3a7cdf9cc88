package xjava.utilities;

import ij.gui.GenericDialog;

/**
 * Gives a dialog a Help button that shows a plain help text in a window.
 */
public class xImageJhelp {

  private final GenericDialog gd;
  private final String text;

  public xImageJhelp(GenericDialog gd, String text) {
    this.gd = gd;
    this.text = text;
  }

  /**
   * Adds the Help button; ImageJ shows text that starts with "<html>" in a window, and the
   * pre block keeps the line breaks and the indenting of the plain text.
   */
  public void createHelpButton() {
    gd.addHelp("<html><pre>" + text + "</pre></html>");
  }
}
