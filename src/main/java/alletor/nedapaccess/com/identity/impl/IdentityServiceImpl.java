/*
 * Fetches, stores and filters access identities on background threads, and loads identity logos
 * from a local file cache or the server. Each public request that reaches the cached thread pool
 * gets a SettableFuture, and the Runnable it starts completes that future with a value or an
 * exception. Login and argument checks run on the caller's thread, so those exceptions are thrown
 * directly, while server, storage and decoding failures arrive through the future. Synchronisation
 * and validation turn server data into identities, stamp them with the current time and write them
 * to the AuthenticationManager. The readers read that store back and drop identities whose
 * automatic revocation time has passed. Two static helpers judge offline usability and revocation
 * from those time fields.
 */
package alletor.nedapaccess.com.identity.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import alletor.nedapaccess.com.MaceBroadcasts;
import alletor.nedapaccess.com.api.ApiClient;
import alletor.nedapaccess.com.api.DeviceInfoRequest;
import alletor.nedapaccess.com.api.IdentityData;
import alletor.nedapaccess.com.storage.AuthenticationManager;
import alletor.nedapaccess.com.storage.IdentityRecord;
import alletor.nedapaccess.com.crypto.SettableFuture;
import alletor.nedapaccess.com.exception.CannotLoadImageException;
import alletor.nedapaccess.com.exception.ConnectionTimedOutException;
import alletor.nedapaccess.com.exception.IdentityNotFoundException;
import alletor.nedapaccess.com.exception.InvalidArgumentException;
import alletor.nedapaccess.com.exception.InvalidSDKVersionException;
import alletor.nedapaccess.com.exception.LoginRequiredException;
import alletor.nedapaccess.com.exception.SecureStorageException;
import alletor.nedapaccess.com.exception.ServerCommunicationErrorException;
import alletor.nedapaccess.com.identity.Identity;
import alletor.nedapaccess.com.identity.IdentityService;
import alletor.nedapaccess.com.user.UserService;

/**
 * Every public method either fails fast or returns at once, and callers block only when they call
 * get on the returned future.
 */
public final class IdentityServiceImpl implements IdentityService {
    private final UserService userService;
    private final AuthenticationManager identityStore;
    private final ApiClient serverApi;

    /**
     * Copied into each DeviceInfoRequest built for synchronisation and validation, so the server
     * sees the same device description on both paths.
     */
    private final String deviceId;
    private final String osName;
    private final String deviceName;

    private final Context context;

    /**
     * A cached pool starts threads as needed, so a slow logo download does not hold up a storage
     * read queued after it.
     */
    private final Executor executor = Executors.newCachedThreadPool();

    /**
     * False for a null identity, for one never synchronised, and for a sync timestamp later than
     * now. A maxOfflineUsage of -1 means no limit. Otherwise elapsed milliseconds are floored to
     * seconds and compared strictly: synced 90500 ms ago gives 90, which is usable with a limit of
     * 120 but not with 90.
     */
    public static boolean isUsableOffline(final Identity identity) {
        if ((identity == null) || (identity.lastSynchronised == null) || (identity.lastSynchronised > System.currentTimeMillis())) {
            return false;
        }
        if (identity.maxOfflineUsage.intValue() == -1L) {
            return true;
        } else {
            return (System.currentTimeMillis() - identity.lastSynchronised) / 1000 < identity.maxOfflineUsage;
        }
    }

    /**
     * Both null and -1 mean the identity is never revoked; otherwise the revocation time, in
     * milliseconds like currentTimeMillis, must already lie in the past. A time equal to now does
     * not count yet.
     */
    public static boolean isRevoked(final Identity identity) {
        return (identity != null && identity.automaticRevocationTime != null && identity.automaticRevocationTime.longValue() != -1L && identity.automaticRevocationTime < System.currentTimeMillis());
    }

    public IdentityServiceImpl(final ApiClient serverApi, final AuthenticationManager identityStore, final UserService userService, final String deviceId, final String osName, final String deviceName, final Context context) {
        this.serverApi = serverApi;
        this.identityStore = identityStore;
        this.userService = userService;

        this.deviceId = deviceId;
        this.osName = osName;
        this.deviceName = deviceName;

        this.context = context;
    }

    // region Public API

    @Override
    public Future<Void> synchronizeIdentities() throws LoginRequiredException {
        // Checked before any thread is used, so a logged-out caller gets the exception here rather
        // than through the future.
        if (!userService.isLoggedIn()) {
            throw new LoginRequiredException();
        }

        final DeviceInfoRequest deviceInfo = new DeviceInfoRequest();
        deviceInfo.deviceId = deviceId;
        deviceInfo.osName = osName;
        deviceInfo.deviceName = deviceName;

        final SettableFuture<Void> result = new SettableFuture<>();

        // The future completes with null only after the filtered list has been handed to the
        // store.
        executor.execute(new IdentitySynchronizer(serverApi, identityStore, deviceInfo, result));

        return result;
    }

    @Override
    public Future<List<Identity>> getIdentities() {
        // No login check: this path reads only the local store.
        final SettableFuture<List<Identity>> result = new SettableFuture<>();

        executor.execute(new IdentityListFetcher(identityStore, result));

        return result;
    }

    @Override
    public Future<Identity> getIdentity(final String identityUUID) {
        final SettableFuture<Identity> result = new SettableFuture<>();

        // A null or empty UUID completes the future with null at once, without touching the store
        // or the thread pool.
        if (identityUUID == null || identityUUID.isEmpty()) {
            result.set(null);
            return result;
        }

        executor.execute(new IdentityFetcher(identityUUID, identityStore, result));

        return result;
    }

    @Override
    public Future<Boolean> checkForPendingIdentities() throws LoginRequiredException {
        if (!userService.isLoggedIn()) {
            throw new LoginRequiredException();
        }

        final SettableFuture<Boolean> result = new SettableFuture<>();

        executor.execute(new PendingChecker(serverApi, result));

        return result;
    }

    @Override
    public Future<Void> validateIdentity(final String validationCode) throws LoginRequiredException {
        // The verification code travels in the same request as the device description. Login is
        // not checked on this path, so a LoginRequiredException can only arrive through the
        // future, from the server call.
        final DeviceInfoRequest deviceInfoRequest = new DeviceInfoRequest();
        deviceInfoRequest.deviceId = deviceId;
        deviceInfoRequest.osName = osName;
        deviceInfoRequest.deviceName = deviceName;
        deviceInfoRequest.verificationCode = validationCode;

        final SettableFuture<Void> result = new SettableFuture<>();

        executor.execute(new IdentityValidator(serverApi, identityStore, deviceInfoRequest, result));

        return result;
    }

    @Override
    public Future<Bitmap> getIdentityLogo(final String identityUUID, final int maximumSize) throws LoginRequiredException, InvalidArgumentException {
        if (!userService.isLoggedIn()) {
            throw new LoginRequiredException();
        }

        // Only zero is rejected here; the value sets the target edge length that
        // calculateSampleSize uses to shrink the decoded bitmap.
        if (maximumSize == 0) {
            throw new InvalidArgumentException("maximumSize");
        }

        final SettableFuture<Bitmap> result = new SettableFuture<>();

        executor.execute(new LogoLoader(serverApi, context, identityUUID, maximumSize, result));

        return result;
    }

    // endregion

    // region Asynchronous implementation

    private final class IdentitySynchronizer implements Runnable {
        private final ApiClient serverApi;
        private final AuthenticationManager identityStore;
        private final DeviceInfoRequest deviceInfoRequest;

        private final SettableFuture<Void> result;

        /**
         * The fields are final and set once, so each run works on its own request and future.
         */
        public IdentitySynchronizer(final ApiClient serverApi, final AuthenticationManager identityStore, final DeviceInfoRequest deviceInfoRequest, final SettableFuture<Void> result) {
            this.serverApi = serverApi;
            this.deviceInfoRequest = deviceInfoRequest;
            this.result = result;

            this.identityStore = identityStore;
        }

        @Override
        public final void run() {
            try {
                // When the server lists no identities for this device, one is requested from the
                // server and used as the only entry. A null reply from createIdentity leaves the
                // list empty, and an empty list is then stored.
                final List<IdentityData> response = serverApi.listIdentities(deviceInfoRequest);
                if (response.isEmpty()) {
                    final IdentityData identity = serverApi.createIdentity(deviceInfoRequest);
                    if (identity != null) {
                        response.add(identity);
                    }
                }

                final List<Identity> identities = new ArrayList<>();
                for (final IdentityData identityData : response) {
                    final Identity identity = identityData.toIdentity();

                    // All identities in one sync get a fresh timestamp, which isUsableOffline
                    // later measures against.
                    identity.lastSynchronised = System.currentTimeMillis();

                    // revoked identities are not stored
                    if (!isRevoked(identity)) {
                        identities.add(identity);
                    }
                }

                // Only non-revoked identities reach the store. The future completes after this
                // call returns.
                identityStore.storeIdentities(identities);

                result.set(null);
            } catch (ConnectionTimedOutException | ServerCommunicationErrorException | LoginRequiredException | InvalidSDKVersionException e) {
                result.setException(e);
            }
        }
    }

    private final class IdentityFetcher implements Runnable {
        private final AuthenticationManager identityStore;
        private final String identityUUID;

        private final SettableFuture<Identity> result;

        public IdentityFetcher(final String identityUUID, final AuthenticationManager identityStore, final SettableFuture<Identity> result) {
            this.identityUUID = identityUUID;
            this.identityStore = identityStore;
            this.result = result;
        }

        @Override
        public final void run() {
            try {
                // A missing identity completes the future with null, not with an exception.
                final Identity identity = identityStore.getIdentity(identityUUID);

                if (identity == null) {
                    result.set(null);
                } else {
                    if (isRevoked(identity)) {
                        // A locally stored identity that has passed its revocation time is
                        // announced through a local IDENTITY_REVOKED broadcast carrying its UUID.
                        // The caller then gets null, just as for an unknown UUID.
                        final Intent intent = new Intent(MaceBroadcasts.IDENTITY_REVOKED);
                        intent.putExtra(MaceBroadcasts.EXTRA_IDENTITY, identityUUID);

                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                        result.set(null);
                    } else {
                        result.set(identity);
                    }
                }
            } catch (SecureStorageException e) {
                result.setException(e);
            }
        }
    }

    private final class PendingChecker implements Runnable {
        private final ApiClient serverApi;

        private final SettableFuture<Boolean> result;

        public PendingChecker(final ApiClient serverApi, final SettableFuture<Boolean> result) {
            this.serverApi = serverApi;
            this.result = result;
        }

        @Override
        public final void run() {
            try {
                // The server's answer is passed through unchanged; any listed failure completes
                // the future exceptionally instead.
                result.set(serverApi.hasPendingIdentities());
            } catch (ConnectionTimedOutException | ServerCommunicationErrorException | LoginRequiredException | InvalidSDKVersionException e) {
                result.setException(e);
            }
        }
    }

    private final class IdentityValidator implements Runnable {
        private final ApiClient serverApi;
        private final AuthenticationManager identityStore;
        private final DeviceInfoRequest deviceInfoRequest;

        private final SettableFuture<Void> result;

        public IdentityValidator(final ApiClient serverApi, final AuthenticationManager identityStore, final DeviceInfoRequest deviceInfoRequest, final SettableFuture<Void> result) {
            this.serverApi = serverApi;
            this.deviceInfoRequest = deviceInfoRequest;
            this.result = result;

            this.identityStore = identityStore;
        }

        @Override
        public final void run() {
            try {
                // The server checks the code and returns the matching identity. The identity is
                // stamped like a synchronised one, so it starts its offline window now.
                final IdentityData data = serverApi.validateIdentity(deviceInfoRequest);
                final Identity identity = data.toIdentity();
                identity.lastSynchronised = System.currentTimeMillis();

                try {
                    // Add identity to AuthenticationManager

                    final List<IdentityRecord> records = identityStore.loadRecords().get();

                    // Every existing record with the same UUID is removed through the iterator,
                    // which avoids a ConcurrentModificationException. The identity then ends up
                    // stored once, replacing any earlier copy.
                    final Iterator<IdentityRecord> iterator = records.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().uuid.equals(identity.uuid)) {
                            iterator.remove();
                        }
                    }
                    records.add(new IdentityRecord(identity));

                    // The stored list is edited first and then persisted. If loading fails,
                    // nothing is written.
                    identityStore.saveRecords();
                } catch (InterruptedException | ExecutionException e) {
                    // The identity is not stored, so the validation fails with the store's error.
                    result.setException(e instanceof ExecutionException ? e.getCause() : e);
                    // The return stops the task from also completing the future with null.
                    return;
                }

                result.set(null);
            } catch (ConnectionTimedOutException | ServerCommunicationErrorException | LoginRequiredException | InvalidSDKVersionException | InvalidArgumentException e) {
                result.setException(e);
            }
        }
    }

    private final class IdentityListFetcher implements Runnable {
        private final AuthenticationManager identityStore;

        private final SettableFuture<List<Identity>> result;

        public IdentityListFetcher(final AuthenticationManager identityStore, final SettableFuture<List<Identity>> result) {
            this.identityStore = identityStore;
            this.result = result;
        }

        @Override
        public final void run() {
            try {
                // Revoked identities are taken out of the returned list through its iterator. For
                // those revoked identities, no broadcast is sent here, unlike the single-identity
                // lookup.
                final List<Identity> identities = identityStore.getIdentities();
                // remove all revoked identities
                final Iterator<Identity> iterator = identities.iterator();
                while (iterator.hasNext()) {
                    final Identity identity = iterator.next();
                    if (isRevoked(identity)) {
                        iterator.remove();
                    }
                }

                result.set(identities);
            } catch (SecureStorageException e) {
                result.setException(e);
            }
        }
    }

    private final class LogoLoader implements Runnable {
        private final ApiClient serverApi;
        private final String identityUUID;
        private final int maximumSize;
        private final Context context;

        private final SettableFuture<Bitmap> result;

        public LogoLoader(final ApiClient serverApi, final Context context, final String identityUUID, final int maximumSize, final SettableFuture<Bitmap> result) {
            this.serverApi = serverApi;
            this.identityUUID = identityUUID;
            this.maximumSize = maximumSize;
            this.context = context;

            this.result = result;
        }

        @Override
        public final void run() {
            // A null or empty UUID becomes IdentityNotFoundException through the future, while
            // getIdentity returns null for the same input.
            if (identityUUID != null && !identityUUID.isEmpty()) {
                // Try to get identity and check for an url
                final Identity identity;
                try {
                    // The outer instance's store is used, because LogoLoader keeps no store of its
                    // own.
                    identity = identityStore.getIdentity(identityUUID);
                } catch (SecureStorageException e) {
                    result.setException(e);
                    return;
                }

                if (identity == null) {
                    result.setException(new IdentityNotFoundException());
                    return;
                } else if (identity.logoUrl == null) {
                    result.setException(new CannotLoadImageException());
                    return;
                }

                // Lookup the file
                final String[] split = identity.logoUrl.split("/");
                final String filename;
                // split drops trailing empty strings, so a URL made only of slashes, such as "/",
                // yields an empty array; the whole URL is then used as the file name.
                if (split.length > 0) {
                    filename = split[split.length - 1];
                } else {
                    filename = identity.logoUrl;
                }

                // The cache is read first; the server is contacted only when no file of that name
                // exists.
                InputStream iStream;
                try {
                    iStream = context.openFileInput(filename);
                } catch (FileNotFoundException e) {
                    // On failure, downloadLogo has already completed the future exceptionally and
                    // returns null, so decoding below is skipped.
                    iStream = downloadLogo(serverApi, context, identity.logoUrl, filename);
                }

                // Only try to decode when we have a stream
                if (iStream != null) {
                    // Try to calculate size without loading the image into memory
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // The bounds-only pass fills outWidth and outHeight without allocating pixels,
                    // so a large logo is measured before it is loaded.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(iStream, null, options);

                    // The first stream has been read by the bounds pass, so it is closed and the
                    // file is opened again for the real decode.
                    closeStream(iStream);

                    options.inSampleSize = calculateSampleSize(options, maximumSize);

                    // Get inputstream for the actual decoding
                    final FileInputStream fileInputStream;
                    try {
                        fileInputStream = context.openFileInput(filename);
                    } catch (FileNotFoundException e) {
                        result.setException(new CannotLoadImageException());
                        return;
                    }

                    options.inJustDecodeBounds = false;
                    // The real decode samples by inSampleSize: with a sample size of 2, a
                    // 2000x1000 file decodes to 1000x500.
                    Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);

                    closeStream(fileInputStream);

                    // A file that cannot be decoded is deleted, so the next request downloads it
                    // again instead of failing on the same cache entry.
                    if (bitmap == null) {
                        // the file could not be decoded, so delete it and return null as result
                        context.deleteFile(filename);

                        result.set(null);
                    } else {
                        result.set(bitmap);
                    }
                }
            } else {
                result.setException(new IdentityNotFoundException());
            }
        }

        // region Helpers

        private static int calculateSampleSize(final BitmapFactory.Options options, final int maximumSize) {
            // Returns the largest power of two that keeps both halved dimensions, divided by it,
            // at least maximumSize. For 2000x1000 with maximumSize 300, the halves are 1000 and
            // 500. A sample size of 1 passes and becomes 2; then 500/2 is 250, below 300, so 2 is
            // returned. The image decodes to 1000x500, still at least 300 on each side.
            final int height = options.outHeight;
            final int width = options.outWidth;

            // An image no larger than maximumSize on both sides keeps a sample size of 1 and
            // decodes at full size.
            int inSampleSize = 1;

            if (height > maximumSize || width > maximumSize) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                try {
                    while ((halfHeight / inSampleSize) >= maximumSize && (halfWidth / inSampleSize) >= maximumSize) {
                        inSampleSize *= 2;
                    }
                } catch (ArithmeticException e) {
                    e.printStackTrace();
                }
            }

            return inSampleSize;
        }

        /**
         * Close failures are swallowed, so a result already decoded or about to be decoded is not
         * lost over a close error.
         */
        private static void closeStream(final InputStream inputStream) {
            try {
                inputStream.close();
            } catch (IOException e) {
                String.format("Closing inputStream failed on bitmap decode");
            }
        }

        // Downloads the logo into a private file; failures are reported on the result and null is returned
        private InputStream downloadLogo(final ApiClient serverApi, final Context context, final String logoUrl, final String fileName) {
            FileOutputStream fileOutputStream = null;
            InputStream inputStream = null;

            HttpURLConnection connection = null;

            try {
                try {
                    // The body is copied in 1024-byte chunks; read returns -1 at the end of the
                    // stream.
                    byte[] readByte = new byte[1024];
                    int read = -1;

                    String.format("---> HTTP GET %s", logoUrl);

                    // The request carries the API client's access token, so the logo is fetched as
                    // the logged-in user.
                    connection = ApiClient.openConnection(logoUrl, serverApi.accessToken, null);
                    connection.connect();

                    final int response = ApiClient.getResponseCode(connection);
                    String.format("<--- HTTP %d %s", response, logoUrl);

                    // Status codes are mapped to the SDK's exceptions: 401 and 403 to
                    // LoginRequiredException, 412 to InvalidSDKVersionException, and any other
                    // non-200 code to ServerCommunicationErrorException with that code.
                    if (response != HttpURLConnection.HTTP_OK) {
                        if ((response == HttpURLConnection.HTTP_UNAUTHORIZED) ||
                            (response == HttpURLConnection.HTTP_FORBIDDEN)) {

                            throw new LoginRequiredException();
                        } else if (response == HttpURLConnection.HTTP_PRECON_FAILED) {
                            throw new InvalidSDKVersionException();
                        }

                        String.format("Download logo failed, response=%d", response);

                        throw new ServerCommunicationErrorException(response);
                    }

                    inputStream = new BufferedInputStream(connection.getInputStream(), 8192);

                    // write the inputStream to a FileOutputStream
                    fileOutputStream = serverApi.context.openFileOutput(fileName, Context.MODE_PRIVATE);

                    while ((read = inputStream.read(readByte)) != -1) {
                        fileOutputStream.write(readByte, 0, read);
                    }

                    fileOutputStream.flush();
                } catch (SocketTimeoutException e) {
                    throw new ConnectionTimedOutException();
                } catch (IOException e) {
                    String.format("Download logo failed");
                    throw new ServerCommunicationErrorException();
                } finally {
                    // Each resource is closed in its own try, so a failing close does not keep the
                    // next stream or the connection open.
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            String.format("Closing outputstream failed on logo download");
                        }
                    }

                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            String.format("Closing inputstream failed on logo download");
                        }
                    }

                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            } catch (ConnectionTimedOutException | ServerCommunicationErrorException | LoginRequiredException | InvalidSDKVersionException e) {
                // The future is completed here, and the null return tells run to skip decoding.
                result.setException(e);
                return null;
            }
            try {
                // The freshly written file is opened for reading so the caller can measure it. If
                // it is missing, the result is CannotLoadImageException.
                return context.openFileInput(fileName);
            } catch (FileNotFoundException e) {
                result.setException(new CannotLoadImageException());
                return null;
            }
        }

        // endregion
    }

    // endregion
}
