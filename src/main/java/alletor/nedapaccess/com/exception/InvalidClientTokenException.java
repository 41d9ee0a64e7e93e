/*
 * Checked exception with no message, recognised only by its type.
 */
package alletor.nedapaccess.com.exception;

public class InvalidClientTokenException extends Exception {
}
