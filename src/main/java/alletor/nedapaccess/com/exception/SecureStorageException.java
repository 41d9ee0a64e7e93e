package alletor.nedapaccess.com.exception;

/**
 * The SDK was unable to retrieve a key from SecureStorage
 */
public class SecureStorageException extends Exception {
}
