package alletor.nedapaccess.com.exception;

/**
 * If no known credentials can be retrieved.
 */
public class NoExistingCredentialsException extends Exception {
}
