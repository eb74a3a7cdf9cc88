package xjava.utilities;

import ij.gui.NonBlockingGenericDialog;

/**
 * ImageJ's non-blocking dialog under the name the plugins use; it adds nothing.
 */
public class xNonBlockingGenericDialog extends NonBlockingGenericDialog {

  public xNonBlockingGenericDialog(String title) {
    super(title);
  }
}
