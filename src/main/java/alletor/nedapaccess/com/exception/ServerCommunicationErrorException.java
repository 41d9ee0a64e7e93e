/*
 * Checked exception with a fixed message. The second constructor appends the numeric status code,
 * formatted with %d, to that message.
 */
package alletor.nedapaccess.com.exception;

/**
 * Unexpected response from Mace server
 */
public class ServerCommunicationErrorException extends Exception {
    public ServerCommunicationErrorException() {
        super("Unexpected response from Mace Server");
    }

    public ServerCommunicationErrorException(int code) {
        super(String.format("Unexpected response from Mace Server, status=%d", code));
    }
}
