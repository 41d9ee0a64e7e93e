/*
 * Implements BLEService by combining a Bluetooth state monitor, a ReaderScanner shared with
 * BleBackgroundService, and the app's activity lifecycle callbacks. Activation checks the identity
 * on a new thread, stores the active UUID and the mode flag in the default shared preferences, and
 * starts connect scanning (automatic) or detect scanning (manual). Deactivation reverses this,
 * clearing the stored UUID only when the other mode is off too. The lifecycle callbacks start the
 * background service when the first activity starts, restore the saved modes on the first resume
 * after all activities stopped, and on the last stop either request a wake lock or stop the
 * service. Reader access requests arrive as local broadcasts and are either authorized at once or
 * shown as a notification.
 */
package alletor.nedapaccess.com.ble.impl;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import alletor.nedapaccess.com.MaceBroadcasts;
import alletor.nedapaccess.com.ble.BLEReaderAccessNotificationBuilder;
import alletor.nedapaccess.com.ble.BLEService;
import alletor.nedapaccess.com.ble.DetectedReader;
import alletor.nedapaccess.com.ble.impl.connection.GattConnection;
import alletor.nedapaccess.com.crypto.SettableFuture;
import alletor.nedapaccess.com.exception.AlreadyConnectingToReaderException;
import alletor.nedapaccess.com.exception.BLEManualNotActiveException;
import alletor.nedapaccess.com.exception.IdentityNotFoundException;
import alletor.nedapaccess.com.exception.IdentityRevokedException;
import alletor.nedapaccess.com.exception.IdentitySyncRequiredException;
import alletor.nedapaccess.com.exception.InvalidArgumentException;
import alletor.nedapaccess.com.exception.SecureStorageException;
import alletor.nedapaccess.com.identity.Identity;
import alletor.nedapaccess.com.identity.impl.IdentityServiceImpl;
import alletor.nedapaccess.com.sdk.R;

public final class BleServiceImpl implements
        Application.ActivityLifecycleCallbacks,
        Observer,
        BLEService {

    /**
     * Holds the activities between onActivityStarted and onActivityStopped; its size going from 0
     * to 1 and back to 0 marks the app entering and leaving the foreground.
     */
    private final List<Activity> startedActivities = new CopyOnWriteArrayList<>();
    private final Context context;
    private final BluetoothStateMonitor bluetoothStateMonitor;
    private final SharedPreferences preferences;
    private final BLEReaderAccessNotificationBuilder notificationBuilder;
    private final RequestAccessReceiver requestReceiver = new RequestAccessReceiver();
    private final IdentityServiceImpl identityRepository;
    /**
     * Replaced on every scheduleIdentityCheck call; it stays null until the first check is
     * scheduled.
     */
    private ScheduledExecutorService scheduler;
    /**
     * The one identity used by both modes; getActiveBLEIdentityUUID returns its uuid, so null here
     * means that neither mode has an identity.
     */
    private Identity activeIdentity = null;
    /**
     * True at construction and again after the last activity stops, so the next resume reloads the
     * saved BLE state exactly once.
     */
    private boolean pendingRestore;
    /**
     * Package-visible so that BleBackgroundService can drive this same scanner instance.
     */
    final ReaderScanner readerScanner;

    public BleServiceImpl(
            Application application,
            Context context,
            IdentityServiceImpl identityRepository,
            BLEReaderAccessNotificationBuilder notificationBuilder) {
        this.identityRepository = identityRepository;
        this.context = context;
        // Stays null when the Bluetooth system service is unavailable; the monitor and the scanner
        // are both given it as it is.
        BluetoothAdapter adapter = null;
        final BluetoothManager service = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (service != null) {
            adapter = service.getAdapter();
        }

        bluetoothStateMonitor = new BluetoothStateMonitor(context, adapter);
        // Observing the monitor routes Bluetooth state changes into update.
        bluetoothStateMonitor.addObserver(this);

        readerScanner =  new ReaderScanner(context, adapter);
        this.notificationBuilder = notificationBuilder;
        application.registerActivityLifecycleCallbacks(this);
        // Reader access requests arrive on this local broadcast action.
        LocalBroadcastManager.getInstance(context).registerReceiver(requestReceiver, new IntentFilter("request.reader.access"));
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        pendingRestore = true;
    }

    @Override
    public boolean bleSupported() {
        // State 0 is the one checkBleAvailable reports as BLE_NOT_SUPPORTED, so every other value
        // counts as supported.
        return bluetoothStateMonitor.computeState(context) != 0;
    }

    @Override
    public boolean bleEnabled() {
        // Only state 2 counts as enabled; checkBleAvailable reports state 1 as BLE_NOT_ENABLED.
        return bluetoothStateMonitor.computeState(context) == 2;
    }

    @Override
    public void enableBLEInBackground() {
        // The flag is read by bleInBackgroundEnabled and by onActivityStopped when the last
        // activity stops.
        preferences.edit().putBoolean(context.getString(R.string.pref_ble_active_background), true).apply();
    }

    @Override
    public void disableBLEInBackground() {
        preferences.edit().putBoolean(context.getString(R.string.pref_ble_active_background), false).apply();
    }

    @Override
    public boolean bleInBackgroundEnabled() {
        return preferences.getBoolean(context.getString(R.string.pref_ble_active_background), false);
    }

    @Override
    public Future<Void> activateAutomaticBLE(final String identityUUID) {
        // The future is completed on a new thread. It fails with IdentityNotFoundException for a
        // null or empty UUID or a missing identity, fails with the storage, revoked or sync
        // exception from loadIdentity, and otherwise succeeds with null. It also succeeds when BLE
        // is unavailable; in that case automatic mode is switched off and checkBleAvailable
        // broadcasts the reason.
        final SettableFuture<Void> future = new SettableFuture<>();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (identityUUID == null || identityUUID.isEmpty()) {
                    future.setException(new IdentityNotFoundException());
                } else {
                    Identity identity;
                    try {
                        identity = loadIdentity(identityUUID);
                    } catch (SecureStorageException | IdentityRevokedException | IdentitySyncRequiredException e) {
                        future.setException(e);
                        return;
                    }

                    if (identity == null) {
                        future.setException(new IdentityNotFoundException());
                    } else {
                        // The identity is set before the availability check so that
                        // deactivateAutomaticBLE below sees a UUID and actually runs.
                        activeIdentity = identity;

                        if (checkBleAvailable()) {
                            // The UUID and flag are persisted so that onActivityResumed can bring
                            // the mode back when the app returns to the foreground.
                            preferences.edit().putString(context.getString(R.string.pref_active_ble_uuid), identity.uuid).apply();
                            preferences.edit().putBoolean(context.getString(R.string.pref_automatic_ble_active), true).apply();
                            readerScanner.requestConnect(identity.uuid, identity.key);
                            sendIdentityBroadcast(MaceBroadcasts.BLE_AUTOMATIC_ACTIVATED, identity.uuid);
                        } else {
                            deactivateAutomaticBLE();
                        }

                        future.set(null);
                    }
                }
            }
        }).start();

        return future;
    }

    @Override
    public void deactivateAutomaticBLE() {
        // Does nothing when no identity is active. The shared UUID and activeIdentity are kept
        // while manual mode is still on, because that mode uses them as well.
        String activeUUID = getActiveBLEIdentityUUID();
        if (activeUUID != null && !activeUUID.isEmpty()) {
            if (!isManualBLEActive()) {
                activeIdentity = null;
                preferences.edit().putString(context.getString(R.string.pref_active_ble_uuid), "").apply();
            }
            preferences.edit().putBoolean(context.getString(R.string.pref_automatic_ble_active), false).apply();
            readerScanner.cancelConnect();
            sendIdentityBroadcast(MaceBroadcasts.BLE_AUTOMATIC_DEACTIVATED, activeUUID);
        }
    }

    @Override
    public Future<Void> activateManualBLE(final String identityUUID) {
        // Follows the same flow as activateAutomaticBLE, but stores pref_manual_ble_active and
        // starts detect scanning instead of connect scanning.
        final SettableFuture<Void> future = new SettableFuture<>();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (identityUUID == null || identityUUID.isEmpty()) {
                    future.setException(new IdentityNotFoundException());
                } else {
                    Identity identity;
                    try {
                        identity = loadIdentity(identityUUID);
                    } catch (SecureStorageException | IdentityRevokedException | IdentitySyncRequiredException e) {
                        future.setException(e);
                        return;
                    }

                    if (identity == null) {
                        future.setException(new IdentityNotFoundException());
                    } else {
                        activeIdentity = identity;

                        if (checkBleAvailable()) {
                            preferences.edit().putString(context.getString(R.string.pref_active_ble_uuid), identity.uuid).apply();
                            preferences.edit().putBoolean(context.getString(R.string.pref_manual_ble_active), true).apply();
                            readerScanner.requestDetect(identity.uuid, identity.key);
                            sendIdentityBroadcast(MaceBroadcasts.BLE_MANUAL_ACTIVATED, identity.uuid);
                        } else {
                            deactivateManualBLE();
                        }

                        future.set(null);
                    }
                }
            }
        }).start();
        return future;
    }

    @Override
    public void deactivateManualBLE() {
        // Mirrors deactivateAutomaticBLE: the shared UUID is cleared only when automatic mode is
        // off.
        String activeUUID = getActiveBLEIdentityUUID();
        if (activeUUID != null && !activeUUID.isEmpty()) {
            if (!isAutomaticBLEActive()) {
                activeIdentity = null;
                preferences.edit().putString(context.getString(R.string.pref_active_ble_uuid), "").apply();
            }
            preferences.edit().putBoolean(context.getString(R.string.pref_manual_ble_active), false).apply();
            readerScanner.cancelDetect();
            sendIdentityBroadcast(MaceBroadcasts.BLE_MANUAL_DEACTIVATED, activeUUID);
        }
    }

    @Override
    public Future<Void> connectToReader(DetectedReader detectedReader) {
        // Writes the scanner's state directly. The processing flag allows one connection at a
        // time; a second call fails with AlreadyConnectingToReaderException until it is reset.
        String readerAddress = detectedReader.readerAddress;
        SettableFuture<Void> future = new SettableFuture<>();
        if (!readerScanner.processing) {
            // The future is handed to the scanner to complete later; on this path nothing
            // completes it here.
            readerScanner.connectCallback = future;
            // stop scanning before connecting
            if (readerScanner.scanner.isScanning()) {
                readerScanner.scanner.stop();
            }
            readerScanner.processing = true;
            // Both are reset so that no progress from an earlier connection carries over into this
            // one.
            readerScanner.authenticatedAddress = null;
            readerScanner.identified = false;
            // Connects to the chosen address using the key and name fields that the scanner
            // currently holds.
            readerScanner.connector.connect(readerScanner.key, readerScanner.name, readerAddress);
        } else {
            String.format("connection to device: %s is requested, but we are already connected or connecting to a device.",
                    readerAddress);
            future.setException(new AlreadyConnectingToReaderException());
        }
        return future;
    }

    @Override
    public Future<Void> setReaderNFCTimeout(final DetectedReader detectedReader, final int nfcTimeout) {
        String readerAddress = detectedReader.readerAddress;
        SettableFuture<Void> future = new SettableFuture<>();
        // Manual mode must be active first, and then the timeout must lie in 1..250; for example,
        // 0 or 251 fails with InvalidArgumentException.
        if (!readerScanner.detectRequested) {
            future.setException(new BLEManualNotActiveException());
        } else {
            if (nfcTimeout <= 0 || nfcTimeout > 250) {
                future.setException(new InvalidArgumentException("nfcTimeout"));
                return future;
            }
            if (!readerScanner.processing) {
                // Stored in disconnectCallback, whereas connectToReader uses connectCallback.
                readerScanner.disconnectCallback = future;
                // stop scanning before connecting
                if (readerScanner.scanner.isScanning()) {
                    readerScanner.scanner.stop();
                }
                readerScanner.processing = true;
                readerScanner.authenticatedAddress = null;
                readerScanner.identified = false;
                GattConnection gattConnection = readerScanner.connector;
                // The GATT connection is opened directly here rather than through connect, with
                // the identifier and auth key cleared and the timeout placed in nfcCode.
                gattConnection.identifier = null;
                gattConnection.authKey = null;
                gattConnection.nfcCode = nfcTimeout;
                BluetoothDevice remoteDevice = gattConnection.bluetoothAdapter.getRemoteDevice(readerAddress);
                gattConnection.state = GattConnection.ConnectionState.CONNECTING;
                // With autoConnect set to false, connectGatt connects directly, and gattConnection
                // itself receives the GATT callbacks.
                gattConnection.gatt = remoteDevice.connectGatt(gattConnection.context, false, gattConnection);
            } else {
                String.format("connection to device: %s is requested, but we are already connected or connecting to a device.",
                        readerAddress);
                future.setException(new AlreadyConnectingToReaderException());
            }
        }
        return future;
    }

    @Override
    public String getActiveBLEIdentityUUID() {
        return activeIdentity == null ? null : activeIdentity.uuid;
    }

    @Override
    public boolean isAutomaticBLEActive() {
        // Reports the scanner's request flag, not the stored preference.
        return readerScanner.connectRequested;
    }

    @Override
    public boolean isManualBLEActive() {
        return readerScanner.detectRequested;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Every notification from the Bluetooth monitor reruns the availability check; if the
        // check fails, both modes are switched off and the reason has already been broadcast.
        if (o instanceof BluetoothStateMonitor) {
            if (!checkBleAvailable()) {
                deactivateAutomaticBLE();
                deactivateManualBLE();
            }
        }
    }

    private void sendIdentityBroadcast(String action, String uuid) {
        final Intent broadcast = new Intent(action);
        broadcast.putExtra(MaceBroadcasts.EXTRA_IDENTITY, uuid);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    private boolean checkBleAvailable() {
        // The checks run in order and stop at the first failure, each with its own broadcast:
        // state 0, state 1, location services off, then location permission missing. Any other
        // state falls through to the two location checks.
        switch (bluetoothStateMonitor.computeState(context)) {
            case 0:
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent(MaceBroadcasts.BLE_NOT_SUPPORTED));
                return false;
            case 1:
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent(MaceBroadcasts.BLE_NOT_ENABLED));
                return false;
        }
        if (!BluetoothStateMonitor.isLocationServicesEnabled(context)) {
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent(MaceBroadcasts.LOCATION_NOT_ENABLED));
            return false;
        }

        if (!BluetoothStateMonitor.hasLocationPermission(context)) {
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent(MaceBroadcasts.LOCATION_PERMISSION_REQUIRED));
            return false;
        }

        return true;
    }

    private void scheduleIdentityCheck() {
        // The check scheduled before is stopped, so only one runs.
        if (scheduler != null) {
            scheduler.shutdown();
        }
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Runs at once and then every 30 seconds. An identity that is missing, revoked, in need of
        // a sync, or unreadable from storage switches both modes off.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                String activeUUID = getActiveBLEIdentityUUID();
                if (activeUUID != null && !activeUUID.equals("")) {
                    Identity identity;
                    try {
                        identity = loadIdentity(activeUUID);
                    } catch (SecureStorageException | IdentityRevokedException | IdentitySyncRequiredException e) {
                        identity = null;
                    }
                    if (identity == null) {
                        String.format("Active Identity with UUID: %s cannot be found or is unusable, deactivating BLE", activeUUID);
                        deactivateAutomaticBLE();
                        deactivateManualBLE();
                    }
                }
            }
        }, 0L, 30L, TimeUnit.SECONDS);
    }

    /**
     * Blocks on the repository's future; every caller here calls it from a new thread or from the
     * scheduler. An interrupt or execution failure becomes SecureStorageException.
     */
    private Identity loadIdentity(String identityUUID) throws SecureStorageException, IdentityRevokedException, IdentitySyncRequiredException {
        Identity identity = null;
        try {
            identity = identityRepository.getIdentity(identityUUID).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new SecureStorageException();
        }

        // A missing identity returns null with no broadcast. Revocation is checked before offline
        // usability, so a revoked identity reports only IDENTITY_REVOKED.
        if (identity == null) {
            return null;
        } else if (IdentityServiceImpl.isRevoked(identity)) {
            sendIdentityErrorBroadcast(identityUUID, MaceBroadcasts.IDENTITY_REVOKED);
            throw new IdentityRevokedException();
        } else if (!IdentityServiceImpl.isUsableOffline(identity)) {
            sendIdentityErrorBroadcast(identityUUID, MaceBroadcasts.OFFLINE_IDENTITY_DISABLED);
            throw new IdentitySyncRequiredException();
        }

        return identity;
    }

    private void sendIdentityErrorBroadcast(String uuid, String action) {
        Intent intent = new Intent(action);
        intent.putExtra(MaceBroadcasts.EXTRA_IDENTITY, uuid);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities.add(activity);

        // Runs only for the first started activity. Switching between two of the app's activities
        // starts the new one before stopping the old, so the count goes 1, 2, 1 and this block
        // does not run again.
        if (startedActivities.size() == 1) {
            // Start listening for Bluetooth state changes
            if (bluetoothStateMonitor.state != 0 && !bluetoothStateMonitor.receiverRegistered) {
                // Registers only when Bluetooth exists (state not 0) and the receiver is not
                // already registered, so repeated foreground entries never register it twice.
                context.registerReceiver(bluetoothStateMonitor.receiver, bluetoothStateMonitor.intentFilter);
                bluetoothStateMonitor.receiverRegistered = true;
            }

            //lets see if our background service is running
            boolean serviceIsRunning = false;
            ActivityManager manager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
            // If BleBackgroundService is found running, a broadcast tells it to drop the wake lock
            // taken when the app went to the background; otherwise the service is started.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (BleBackgroundService.class.getName().equals(service.service.getClassName())) {
                    serviceIsRunning = true;
                    new StringBuilder("isServiceRunning: client count: ").append(service.clientCount);
                    break;
                }
            }
            if (!serviceIsRunning) {
                Intent myIntent = new Intent(this.context, BleBackgroundService.class);
                this.context.startService(myIntent);
            } else {
                final Intent wakeLockIntent = new Intent("com.galneto.avi.hce.cardemulator.service.BleBackgroundService.WAKELOCK_INTENT");
                wakeLockIntent.putExtra("enable_wakelock", false);
                LocalBroadcastManager.getInstance(this.context).sendBroadcast(wakeLockIntent);

            }

            // With an identity present, the service is started again with the UUID, the key and
            // both mode flags so it can request connect and/or detect on the shared scanner, and
            // the 30-second identity check is restarted.
            if (activeIdentity != null) {
                Intent i = new Intent(this.context, BleBackgroundService.class);
                i.putExtra("start_scanning_in_service", true);
                i.putExtra("activeIdentityUUID", activeIdentity.uuid);
                i.putExtra("activeIdentityKey", activeIdentity.key);
                i.putExtra("automaticModeActiveKey", readerScanner.connectRequested);
                i.putExtra("manualModeActiveKey", readerScanner.detectRequested);

                this.context.startService(i);
                scheduleIdentityCheck();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The flag is cleared before the thread starts, so later resumes within the same
        // foreground stay do not repeat the restore.
        if (pendingRestore) {
            pendingRestore = false;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    String activeBLEIdentityUUID = preferences.getString(context.getString(R.string.pref_active_ble_uuid), "");
                    boolean isActiveAutomaticBLE = preferences.getBoolean(context.getString(R.string.pref_automatic_ble_active), false);
                    boolean isActiveManualBLE = preferences.getBoolean(context.getString(R.string.pref_manual_ble_active), false);
                    Identity activeBLEIdentity;
                    try {
                        activeBLEIdentity = loadIdentity(activeBLEIdentityUUID);
                    } catch (SecureStorageException | IdentityRevokedException | IdentitySyncRequiredException e) {
                        // keep the current identity
                        activeBLEIdentity = activeIdentity;
                    }

                    activeIdentity = activeBLEIdentity;

                    // Each mode is restored only when there is an identity and the mode's saved
                    // flag is set; otherwise that mode's scanning is cancelled, so the scanner
                    // matches the stored settings.
                    if (activeIdentity != null && isActiveAutomaticBLE) {
                        readerScanner.requestConnect(activeIdentity.uuid, activeIdentity.key);
                        sendIdentityBroadcast(MaceBroadcasts.BLE_AUTOMATIC_ACTIVATED, activeIdentity.uuid);
                    } else {
                        readerScanner.cancelConnect();
                    }

                    if (activeIdentity != null && isActiveManualBLE) {
                        readerScanner.requestDetect(activeIdentity.uuid, activeIdentity.key);
                        sendIdentityBroadcast(MaceBroadcasts.BLE_MANUAL_ACTIVATED, activeIdentity.uuid);
                    } else {
                        readerScanner.cancelDetect();
                    }

                    scheduleIdentityCheck();
                }
            }).start();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities.remove(activity);
        // On the last stop with background mode on, the service is asked to take a wake lock and
        // the Bluetooth receiver stays registered. Otherwise the receiver is unregistered and the
        // service is stopped, and its onDestroy cancels both scanner requests.
        if (startedActivities.size() == 0) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            boolean backgroundEnabled = preferences.getBoolean(context.getString(R.string.pref_ble_active_background), false);

            if (backgroundEnabled) {
                final Intent broadcastIntent = new Intent("com.galneto.avi.hce.cardemulator.service.BleBackgroundService.WAKELOCK_INTENT");
                broadcastIntent.putExtra("enable_wakelock", true);
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            } else {
                // Stop listening for Bluetooth state changes
                if (bluetoothStateMonitor.receiverRegistered) {
                    context.unregisterReceiver(bluetoothStateMonitor.receiver);
                    bluetoothStateMonitor.receiverRegistered = false;
                }
                // Stop the service here as soon as the last foreground activity stops
                // when leaving the activity NOT to another of our activities.
                Intent intent = new Intent(context, BleBackgroundService.class);
                boolean result = context.stopService(intent);
                String.format("onStop: stopping service %s. result: %s", intent, result);
            }

            // Set in both branches so that the next resume restores the saved state.
            pendingRestore = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void readerAccessAuthorized(String readerAddress) {
        // Passes the decision for that address to the scanner; readerAccessDenied passes false
        // instead.
        readerScanner.onAuthenticationResult(readerAddress, true);
    }

    @Override
    public void readerAccessDenied(String readerAddress) {
        readerScanner.onAuthenticationResult(readerAddress, false);
    }

    /**
     * Without a notification builder, every access request is authorized at once. With one, the
     * returned notification is posted, and a null notification leaves the decision to the app
     * through readerAccessAuthorized or readerAccessDenied.
     */
    private class RequestAccessReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("request.reader.access")) {
                if (notificationBuilder == null) {
                    readerAccessAuthorized(intent.getStringExtra("reader.address"));
                } else {
                    Notification notification = notificationBuilder.createNotification(intent.getStringExtra("reader.address"));
                    if (notification != null) {
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Posting under the builder's single id replaces any notification still
                        // shown for an earlier reader.
                        notificationManager.notify(notificationBuilder.notifcationId(), notification);
                    }
                }
            }
        }
    }
}
