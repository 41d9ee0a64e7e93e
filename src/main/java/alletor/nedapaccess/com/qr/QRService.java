package alletor.nedapaccess.com.qr;

import android.graphics.Bitmap;

import java.util.concurrent.Future;

/**
 * Defines functionality to create a QR that identifies a registered identity.
 */
public interface QRService {

    /**
     * Returns a bitmap that contains a QR code that identifies an identity.
     *
     * @param identityUuid UUID of the identity for which to create a QR code.
     * @param size Width and height of the returned bitmap in pixels.
     * @return A future that provides the bitmap, or traverses an exception in case the identity
     * can not be used. If encoding the QR code fails, a placeholder bitmap is provided.
     */
    Future<Bitmap> getQRCode(
            String identityUuid, int size);
}
