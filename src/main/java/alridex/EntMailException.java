/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package alridex;

public class EntMailException extends Exception {
  public EntMailException(String msg) {
    super(msg);
  }
}
