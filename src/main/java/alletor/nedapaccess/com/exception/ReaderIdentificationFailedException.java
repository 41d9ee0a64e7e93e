package alletor.nedapaccess.com.exception;

/**
 * The reader could not be identified.
 */
public class ReaderIdentificationFailedException extends Exception {
}
