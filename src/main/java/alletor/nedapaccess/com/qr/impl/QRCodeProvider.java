/*
 * Builds a QR code bitmap for a stored identity on a background thread and hands it to the caller
 * through a SettableFuture. getQRCode only queues a QRCodeTask. The task loads the identity from
 * the identity store and rejects missing, revoked or offline-unusable identities with an exception
 * on the future; for the last two it also sends a local broadcast naming the identity. Otherwise
 * it encodes "MACE:" followed by the UUID with ZXing into a black-on-white bitmap. An encoding
 * failure yields a plain gray square of the requested size instead of an exception.
 */
package alletor.nedapaccess.com.qr.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.LocalBroadcastManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import alletor.nedapaccess.com.MaceBroadcasts;
import alletor.nedapaccess.com.crypto.SettableFuture;
import alletor.nedapaccess.com.exception.IdentityNotFoundException;
import alletor.nedapaccess.com.exception.IdentityRevokedException;
import alletor.nedapaccess.com.exception.IdentitySyncRequiredException;
import alletor.nedapaccess.com.exception.SecureStorageException;
import alletor.nedapaccess.com.identity.Identity;
import alletor.nedapaccess.com.identity.impl.IdentityServiceImpl;
import alletor.nedapaccess.com.qr.QRService;

/**
 * QRService implementation using Google's Zxing library.
 */
public final class QRCodeProvider implements QRService {

    //region Private fields
    private final IdentityServiceImpl identityStore;
    /**
     * Cached pool: each getQRCode call runs on an idle worker if one exists, otherwise on a new
     * thread, so concurrent requests are not serialized.
     */
    private final Executor executor = Executors.newCachedThreadPool();
    /**
     * Used only to obtain the LocalBroadcastManager for the revoked and offline-disabled
     * broadcasts.
     */
    private final Context context;
    //endregion

    //region Constructor
    public QRCodeProvider(Context context, IdentityServiceImpl identityStore) {
        this.identityStore = identityStore;
        this.context = context;
    }
    //endregion

    //region public functions

    @Override
    public final Future<Bitmap> getQRCode(String identityUuid, int size) {

        // Returned before the task runs; the caller waits on it until the task sets a bitmap or an
        // exception.
        SettableFuture<Bitmap> result = new SettableFuture<>();
        executor.execute(new QRCodeTask(identityStore, identityUuid, size, result));
        return result;
    }

    //endregion

    //region Asynchronous tasks

    /**
     * Asynchronously creates a QR code for the identity.
     */
    private final class QRCodeTask implements Runnable {
        private final String identityUuid;
        private final IdentityServiceImpl identityStore;
        private final SettableFuture<Bitmap> future;

        private final int size;

        public QRCodeTask(
                IdentityServiceImpl identityStore,
                String identityUuid,
                int size,
                SettableFuture<Bitmap> future) {
            this.identityStore = identityStore;
            this.identityUuid = identityUuid;
            this.size = size;
            this.future = future;
        }

        @Override
        public final void run() {
            // Retrieve the identity metadata from storage.
            Identity identity = null;
            try {
                // Blocks this worker thread on the store's own future. An interruption or a
                // failure inside the store reaches the caller as a new SecureStorageException,
                // without the original exception attached.
                identity = this.identityStore.getIdentity(this.identityUuid).get();
            } catch (InterruptedException | ExecutionException e) {
                future.setException(new SecureStorageException());
                return;
            }

            // A lookup that completes with null means the UUID is unknown to the store.
            if (identity == null) {
                future.setException(new IdentityNotFoundException());
                return;
            }

            // Check if the identity has been revoked.
            if (IdentityServiceImpl.isRevoked(identity)) {
                // The exception is set before the broadcast, so a caller waiting on the future may
                // resume before listeners receive IDENTITY_REVOKED. Revocation is checked first,
                // so a revoked identity that is also unusable offline only produces the revoked
                // broadcast.
                future.setException(new IdentityRevokedException());
                Intent revokedIntent = new Intent(MaceBroadcasts.IDENTITY_REVOKED);
                revokedIntent.putExtra(MaceBroadcasts.EXTRA_IDENTITY, this.identityUuid);
                LocalBroadcastManager.getInstance(QRCodeProvider.this.context).sendBroadcast(revokedIntent);
            }
            // Fail if the identity can not be used offline on this device.
            else if (!IdentityServiceImpl.isUsableOffline(identity)) {
                future.setException(new IdentitySyncRequiredException());
                Intent disabledIntent = new Intent(MaceBroadcasts.OFFLINE_IDENTITY_DISABLED);
                disabledIntent.putExtra(MaceBroadcasts.EXTRA_IDENTITY, this.identityUuid);
                LocalBroadcastManager.getInstance(QRCodeProvider.this.context).sendBroadcast(disabledIntent);
            } else {
                // Payload is the UUID prefixed with "MACE:", e.g. identityUuid "1234-abcd" gives
                // "MACE:1234-abcd".
                String uuidstring = String.format("%s%s", "MACE:", this.identityUuid);
                QRCodeEncoder qrGen = new QRCodeEncoder(uuidstring, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), this.size);
                try {
                    Bitmap bitmap;
                    if (qrGen.encoded) {
                        // Use UTF-8 only when the contents hold characters outside ISO-8859-1.
                        String contents = qrGen.contents;
                        String encoding = null;
                        // Any character above 0xFF switches the hint to UTF-8. For "MACE:" plus a
                        // UUID made only of ASCII characters, no character qualifies, so hints
                        // stays null and ZXing uses its default character set.
                        for (int i = 0; i < contents.length(); i++) {
                            if (contents.charAt(i) > '\u00ff') {
                                encoding = "UTF-8";
                                break;
                            }
                        }
                        Map<EncodeHintType, Object> hints = null;
                        if (encoding != null) {
                            hints = new EnumMap<>(EncodeHintType.class);
                            hints.put(EncodeHintType.CHARACTER_SET, encoding);
                        }
                        // Width and height are requested as size. The pixel loops below use the
                        // matrix's own dimensions, so the bitmap follows whatever size the writer
                        // returned.
                        BitMatrix matrix = new MultiFormatWriter().encode(
                                qrGen.contents, qrGen.format, qrGen.size, qrGen.size, hints);
                        int width = matrix.getWidth();
                        int height = matrix.getHeight();
                        // Row-major layout: pixel (x, y) sits at y * width + x, e.g. with width
                        // 200 the module at x=3, y=2 lands at index 403.
                        int[] pixels = new int[width * height];
                        for (int y = 0; y < height; y++) {
                            int offset = y * width;
                            for (int x = 0; x < width; x++) {
                                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                            }
                        }
                        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                    } else {
                        // Reached when qrGen.encoded is false: the future then carries null rather
                        // than the gray placeholder, so callers must handle a null bitmap.
                        bitmap = null;
                    }
                    future.set(bitmap);
                } catch (WriterException e) {
                    // Placeholder of exactly size by size pixels, filled gray, so the caller still
                    // receives a bitmap of the requested dimensions when ZXing throws
                    // WriterException.
                    Bitmap bitmap = Bitmap.createBitmap(this.size, this.size, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    paint.setColor(Color.GRAY);
                    canvas.drawRect(0, 0, this.size, this.size, paint);
                    future.set(bitmap);
                }
            }
        }
    }

    //endregion
}
