package alletor.nedapaccess.com.exception;

/**
 * The user provided invalid credentials
 */
public class InvalidUserLoginException extends Exception {
}
