/*
 * Checked exception carrying no message; callers distinguish it only by type.
 */
package alletor.nedapaccess.com.exception;

public class IdentityNotFoundException extends Exception {
}
