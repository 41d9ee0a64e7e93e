/*
 * Checked exception without a message, identified solely by its class.
 */
package alletor.nedapaccess.com.exception;

public class IdentityRevokedException extends Exception {
}
