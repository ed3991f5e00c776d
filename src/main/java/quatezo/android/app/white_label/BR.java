/*
 * Three named integer constants: _all is 0, and the other two are 1 and 2.
 */
package quatezo.android.app.white_label;

public class BR {
  public static final int _all = 0;

  public static final int attachResult = 1;

  public static final int state = 2;
}
