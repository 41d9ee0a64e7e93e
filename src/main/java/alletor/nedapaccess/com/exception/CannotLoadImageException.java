package alletor.nedapaccess.com.exception;

/**
 * Cannot load image
 */
public class CannotLoadImageException extends Exception {
}
