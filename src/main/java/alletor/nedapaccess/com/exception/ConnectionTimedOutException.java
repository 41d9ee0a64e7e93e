/*
 * Marker checked exception with no message; its type alone identifies the failure.
 */
package alletor.nedapaccess.com.exception;

public class ConnectionTimedOutException extends Exception {
}
