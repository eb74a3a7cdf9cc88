package xjava.utilities;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A PrintStream that keeps only the latest complete line printed to it, so that a progress
 * display (such as ImageJ's status bar) can show it from another thread.
 */
public class xIJprintln extends PrintStream {

  private final String prefix;
  private final LastLine last;

  public xIJprintln(String prefix) {
    this(prefix, new LastLine());
  }

  private xIJprintln(String prefix, LastLine last) {
    super(last, true);
    this.prefix = prefix;
    this.last = last;
  }

  /** The latest complete line behind the prefix; safe to call while another thread prints. */
  public String getStr() {
    return prefix + last.line;
  }

  // collects the bytes of the current line and publishes each line once it is complete
  private static class LastLine extends OutputStream {
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private volatile String line = "";

    @Override
    public synchronized void write(int b) {
      if (b == '\n') {
        line = buf.toString().replace("\r", "");
        buf.reset();
      } else {
        buf.write(b);
      }
    }
  }
}
