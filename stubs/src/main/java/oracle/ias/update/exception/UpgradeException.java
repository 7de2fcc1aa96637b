// Stand-in for the upgrade framework's exception, which no registry serves.
package oracle.ias.update.exception;

public class UpgradeException extends Exception {
  public UpgradeException(String message, Throwable cause) {
    super(message, cause);
  }
}
