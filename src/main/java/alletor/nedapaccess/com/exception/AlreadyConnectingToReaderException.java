package alletor.nedapaccess.com.exception;

/**
 * When the SDK is already attempting to connect to a reader
 */
public class AlreadyConnectingToReaderException extends Exception {
}
