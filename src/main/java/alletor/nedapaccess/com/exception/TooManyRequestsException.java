package alletor.nedapaccess.com.exception;

/**
 * When the Mace server reports too many requests.
 */
public class TooManyRequestsException extends Exception {
}
