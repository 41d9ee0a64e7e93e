package alletor.nedapaccess.com.exception;

/**
 * When the identities need to be synchronised
 */
public class IdentitySyncRequiredException extends Exception {
}
