package alletor.nedapaccess.com.exception;

/**
 * The specified image url was not found
 */
public class ImageNotFoundException extends Exception {
    public ImageNotFoundException(String imageUrl) {
        super("No image found for given url: " + imageUrl);
    }
}
