/*
 * Checked exception whose message names the argument that is missing or invalid.
 */
package alletor.nedapaccess.com.exception;

public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String argumentName) {
        super(String.format("Argument: %s, is either missing or invalid", argumentName));
    }
}
