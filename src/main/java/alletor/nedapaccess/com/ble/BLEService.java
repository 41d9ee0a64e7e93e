package alletor.nedapaccess.com.ble;

import java.util.concurrent.Future;

/**
 * BLE access control by AlleTor
 */
public interface BLEService {
    /**
     * Enable BLE in background.
     * This allows you to unlock a BLE reader in the background.
     * <p>
     * The setting is stored in the preferences and stays active until
     * {@link #disableBLEInBackground()} is called.
     */
    void enableBLEInBackground();

    /**
     * Disables BLE in background.
     * The background service is stopped once the last activity of the app stops.
     * <p>
     * The user can re-enable this option by using {@link #enableBLEInBackground()}
     */
    void disableBLEInBackground();

    /**
     * Check with the preferences if background mode for BLE is active.
     * The user can change this setting with enableBLEInBackground() for backgorund active and disableBLEInBackground() for deactivating.
     *
     * @return true if BLE in background is enabled, false if its not.
     */
    boolean bleInBackgroundEnabled();

    /**
     * Returns whether BLE is supported on this device.
     *
     * @return true if BLE is supported, false if its not.
     */
    boolean bleSupported();

    /**
     * Returns whether BLE is enabled on this device.
     *
     * @return true if BLE is enabled, false if its not.
     */
    boolean bleEnabled();

    /**
     * Activate BLE access given an identity. Only active identities can be used
     *
     * @return Future indicating success / failure
     */
    Future<Void> activateAutomaticBLE(String activeIdentityUUID);

    /**
     * Deactivate BLE access. This will cause the phone to not scan for the reader anymore.
     */
    void deactivateAutomaticBLE();


    /**
     * Activate manual BLE access given an identity. Only active identities can be used.
     *
     * @return Future indicating success / failure
     */
    Future<Void> activateManualBLE(String activeIdentityUUID);

    /**
     * Deactivate manual BLE access. This will cause the phone to not scan for the reader anymore.
     */
    void deactivateManualBLE();

    /**
     * Set timeout for NFC on the BLE reader. This connects to the reader and
     * only works in manual mode.
     * <p>
     * Validity:
     * - Can only be called when manual mode is active
     * - The timeout must be between 1 and 250
     *
     * @param ble        Detected reader to connect to
     * @param nfcTimeout Timeout for NFC
     * @return Future indicating success / failure
     */
    Future<Void> setReaderNFCTimeout(DetectedReader ble, int nfcTimeout);

    /**
     * Connects to given reader.
     *
     * @param detectedReader The reader to connect to
     * @return Future indicating success / failure
     */
    Future<Void> connectToReader(DetectedReader detectedReader);

    /**
     * Get the identity currently attached to BLE
     */
    String getActiveBLEIdentityUUID();

    /**
     * @return True if the automatic BLE process is running
     */
    boolean isAutomaticBLEActive();

    /**
     * @return True if the manual BLE process is running
     */
    boolean isManualBLEActive();

    /**
     * Authorize a request to connect to a BLE reader.
     * This can be called after a reader access request was received.
     *
     * @param readerAddress Address of the reader to authorize
     */
    void readerAccessAuthorized(String readerAddress);

    /**
     * Denies a request to connect to a BLE reader.
     * This can be called after a reader access request was received.
     * This will cause BLE to fail and / or time out
     *
     * @param readerAddress Address of the reader
     */
    void readerAccessDenied(String readerAddress);
}
