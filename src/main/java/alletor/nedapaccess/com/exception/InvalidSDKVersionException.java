/*
 * Marker checked exception without any message; the class itself conveys the condition.
 */
package alletor.nedapaccess.com.exception;

public class InvalidSDKVersionException extends Exception {
}
