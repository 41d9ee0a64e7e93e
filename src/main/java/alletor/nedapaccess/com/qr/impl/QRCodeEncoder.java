package alletor.nedapaccess.com.qr.impl;

import com.google.zxing.BarcodeFormat;

/**
 * Prepares what QRCodeProvider hands to ZXing: the contents for the given type, the barcode format
 * and the size in pixels.
 */
public final class QRCodeEncoder {

    //region Public fields
    public final String contents;
    public final BarcodeFormat format;
    public final int size;
    /**
     * True when there are contents to encode; false for an unknown type or empty data.
     */
    public final boolean encoded;
    //endregion

    //region Constructor
    public QRCodeEncoder(String data, String type, String format, int size) {
        // Only plain text is known; any other type leaves nothing to encode.
        this.contents = "TEXT_TYPE".equals(type) && data != null ? data.trim() : null;
        this.format = BarcodeFormat.valueOf(format);
        this.size = size;
        this.encoded = this.contents != null && !this.contents.isEmpty();
    }
    //endregion
}
