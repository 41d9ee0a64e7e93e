package alletor.nedapaccess.com.exception;

/**
 * When a call requires the user to be logged in
 */
public class LoginRequiredException extends Exception {
}
