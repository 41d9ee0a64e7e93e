package alletor.nedapaccess.com.exception;

/**
 * When using a function of the SDK before a AlleTor instance was created
 */
public class NoExistingInstanceException extends RuntimeException {
    public NoExistingInstanceException() {
        super("You to create a AlleTor instance before you can use this function.");
    }
}
