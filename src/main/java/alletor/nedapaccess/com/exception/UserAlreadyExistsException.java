package alletor.nedapaccess.com.exception;

/**
 * The username or email address already exists
 */
public class UserAlreadyExistsException extends Exception {
}
