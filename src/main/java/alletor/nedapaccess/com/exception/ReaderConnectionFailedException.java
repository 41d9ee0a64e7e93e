package alletor.nedapaccess.com.exception;

/**
 * The connection to the reader failed.
 */
public class ReaderConnectionFailedException extends Exception {
}
