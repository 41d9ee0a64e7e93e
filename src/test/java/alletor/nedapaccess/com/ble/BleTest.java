/*
 * Drives the SDK's BLE service under Robolectric with shadowed Bluetooth, location and permission
 * state, using BleReader objects that advertise at a given signal strength and record connections,
 * phone verification and the NFC timeout they were sent. Before each test a new account signs up,
 * the network is cut, the first card is taken, and a receiver gathers BLE broadcast actions and
 * any DetectedReader extras into synchronized lists. Tests turn automatic, manual or background
 * BLE on through MainActivity or BLEService, wait for broadcasts with MaceTestSupport.waitFor, and
 * idle the main looper wherever a step must finish before the next assertion. Personal readers
 * need the user's consent, given through AuthenticationActivity or a notification, before they get
 * a connection.
 */
package alletor.nedapaccess.com.ble;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.galneto.avi.hce.cardemulator.AuthenticationActivity;
import com.galneto.avi.hce.cardemulator.MaceTestSupport;
import com.galneto.avi.hce.cardemulator.MainActivity;
import com.galneto.avi.hce.cardemulator.R;
import com.galneto.avi.hce.cardemulator.app.MaceApp;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import alletor.nedapaccess.com.AlleTor;
import alletor.nedapaccess.com.MaceBroadcasts;
import alletor.nedapaccess.com.ble.impl.BleBackgroundService;
import alletor.nedapaccess.com.exception.BLEManualNotActiveException;
import alletor.nedapaccess.com.exception.InvalidArgumentException;
import alletor.nedapaccess.com.exception.ReaderIdentificationFailedException;
import alletor.nedapaccess.com.identity.Identity;
import stubs.ble.BleReader;
import stubs.mace.MaceServer;

import static com.galneto.avi.hce.cardemulator.MaceTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 9 and 10: automatic, personal, manual and background BLE against the BLE reader stand-in,
 * with the identity from the MACE stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * Shared by every test in the class; each test signs up its own account on it.
     */
    private static MaceServer server;
    /**
     * Counts sign-ups across the class, so each test gets a new address numbered from 1.
     */
    private static int accounts;
    /**
     * Synchronized because broadcast delivery appends to it while waitFor predicates read it.
     */
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Readers from BLE_READER_DETECTED extras in the order they arrive; manual-mode tests connect
     * by index into this list.
     */
    private final List<DetectedReader> detected = Collections.synchronizedList(new ArrayList<DetectedReader>());
    private MaceApp app;
    private BLEService ble;
    /**
     * The user's first card; its uuid is activated, and the readers are built with its key so they
     * can verify the phone.
     */
    private Identity identity;

    @BeforeClass
    public static void startServer() {
        server = MaceTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs before each test: the BLE feature, the enabled adapter, the GPS provider and coarse
     * location are set first so the BLE checks pass, then a new account is signed up.
     */
    @Before
    public void signUpWithBluetoothOn() throws Exception {
        app = (MaceApp) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The counter is raised before use, so the first address ends in 1.
        MaceTestSupport.signUp("ble" + (++accounts) + "@example.com", "Secret-123");
        MaceTestSupport.disconnectNetwork();
        ble = AlleTor.getExistingInstance().getBLEService();
        identity = await(AlleTor.getExistingInstance().getIdentityService().getIdentities()).get(0);
        IntentFilter filter = new IntentFilter(MaceBroadcasts.BLE_IDENTIFICATION_COMPLETE);
        filter.addAction(MaceBroadcasts.BLE_AUTOMATIC_ACTIVATED);
        filter.addAction(MaceBroadcasts.BLE_AUTOMATIC_DEACTIVATED);
        filter.addAction(MaceBroadcasts.BLE_READER_DETECTED);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
                // Only broadcasts that carry a reader extra feed detected; the other actions are
                // recorded in broadcasts alone.
                if (intent.hasExtra(MaceBroadcasts.EXTRA_READER)) {
                    detected.add((DetectedReader) intent.getSerializableExtra(MaceBroadcasts.EXTRA_READER));
                }
            }
        }, filter);
    }

    /**
     * Selects the first card in MainActivity, switches BLE on, lets a reader at -40 dBm identify
     * the phone, then switches BLE off and checks that the active uuid is cleared.
     */
    @Test
    public void bleToggleIdentifiesAtAReaderInRangeAndTogglingAgainStops() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The card list fills asynchronously, so the click waits until at least one row exists.
        MaceTestSupport.waitFor(() -> ((ListView) activity.findViewById(R.id.cards_list_view)).getChildCount() > 0);
        ((ListView) activity.findViewById(R.id.cards_list_view)).getChildAt(0).findViewById(R.id.card_container).performClick();
        activity.findViewById(R.id.ble_container).performClick();
        MaceTestSupport.waitFor(() -> broadcasts.contains(MaceBroadcasts.BLE_AUTOMATIC_ACTIVATED));
        assertEquals(identity.uuid, ble.getActiveBLEIdentityUUID());

        // "R08M": power 0x08, medium range; -40 dBm is in range
        BleReader reader = new BleReader("R08M-door", "00:11:22:33:44:01", identity.key);
        reader.advertise(-40);
        MaceTestSupport.waitFor(() -> broadcasts.contains(MaceBroadcasts.BLE_IDENTIFICATION_COMPLETE));
        // The reader received the card's uuid, compared without case, and checked the phone's
        // proof with the shared key.
        assertTrue(identity.uuid.equalsIgnoreCase(reader.identity));
        assertTrue(reader.phoneVerified);

        // A second click on the same container switches automatic BLE off.
        activity.findViewById(R.id.ble_container).performClick();
        MaceTestSupport.waitFor(() -> broadcasts.contains(MaceBroadcasts.BLE_AUTOMATIC_DEACTIVATED));
        assertFalse(ble.isAutomaticBLEActive());
        assertNull(ble.getActiveBLEIdentityUUID());
    }

    /**
     * A personal reader triggers a consent request before any connection; after consent its next
     * advertisement identifies, while cancelled consent leaves the next reader without a
     * connection.
     */
    @Test
    public void personalReaderConnectsOnlyAfterConsent() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Both secure flags are set so that consent goes through the credential screen and is not
        // granted at once, as it is in the background test without a lock screen.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        // A running activity lets the consent screen be started directly instead of through a
        // notification.
        Robolectric.buildActivity(MainActivity.class).setup();
        await(ble.activateAutomaticBLE(identity.uuid));

        BleReader front = new BleReader("P08S-front", "00:11:22:33:44:02", identity.key);
        // The first sighting only asks for consent; the reader must advertise again after consent
        // before a connection happens.
        front.advertise(-30);
        answerConsent(front, Activity.RESULT_OK);
        front.advertise(-30);
        MaceTestSupport.waitFor(() -> broadcasts.contains(MaceBroadcasts.BLE_IDENTIFICATION_COMPLETE));
        assertTrue(front.phoneVerified);

        // a denial leaves the next personal reader unconnected
        broadcasts.clear();
        BleReader back = new BleReader("P08S-back", "00:11:22:33:44:03", identity.key);
        back.advertise(-30);
        answerConsent(back, Activity.RESULT_CANCELED);
        back.advertise(-30);
        // Idling the looper lets any pending connection run, so zero connections means the denial
        // holds for this reader.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, back.connections);
        assertFalse(broadcasts.contains(MaceBroadcasts.BLE_IDENTIFICATION_COMPLETE));
    }

    /**
     * Without a secure lock screen a personal reader gets consent on its first sighting; with one,
     * and no activity running, a notification on the authentication channel asks instead, and
     * dismissing it denies that reader.
     */
    @Test
    public void personalReaderInTheBackgroundIsAskedByNotificationOrAtOnceWithoutALockScreen() throws Exception {
        await(ble.activateAutomaticBLE(identity.uuid));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // no secure lock screen: consent at once, the next sighting identifies
        BleReader desk = new BleReader("P08S-desk", "00:11:22:33:44:06", identity.key);
        // The first sighting grants consent with no screen and no notification, and the second
        // sighting connects.
        desk.advertise(-30);
        shadowOf(Looper.getMainLooper()).idle();
        desk.advertise(-30);
        MaceTestSupport.waitFor(() -> broadcasts.contains(MaceBroadcasts.BLE_IDENTIFICATION_COMPLETE));
        assertTrue(desk.phoneVerified);
        // Granting consent at once posted no notification.
        assertEquals(0, shadowOf(manager).size());

        // secure lock screen, no started activity: a notification on the app's channel asks
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        broadcasts.clear();
        BleReader front = new BleReader("P08S-front", "00:11:22:33:44:07", identity.key);
        front.advertise(-30);
        shadowOf(Looper.getMainLooper()).idle();
        // No activity is started, because none of the app's activities is running.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The consent notification is looked up by the app's notification id and must sit on the
        // authentication channel, which must also exist.
        Notification notification = shadowOf(manager).getNotification(app.notifcationId());
        assertEquals(MaceApp.AUTHENTICATION_NOTIFICATION_CHANNEL, notification.getChannelId());
        assertTrue(manager.getNotificationChannel(MaceApp.AUTHENTICATION_NOTIFICATION_CHANNEL) != null);

        // tapping it opens the authentication screen for that reader
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("00:11:22:33:44:07", started.getStringExtra(MaceApp.AUTHENTICATION_READER_ADDRESS));

        // dismissing it denies that reader
        Intent deleted = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals(MaceApp.NOTIFICATION_DELETED_ACTION, deleted.getAction());
        assertEquals("00:11:22:33:44:07", deleted.getStringExtra(MaceApp.AUTHENTICATION_READER_ADDRESS));
        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        front.advertise(-30);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, front.connections);
        assertFalse(broadcasts.contains(MaceBroadcasts.BLE_IDENTIFICATION_COMPLETE));

        // the next reader's notification denies that reader when dismissed
        Notification next = app.createNotification("00:11:22:33:44:08");
        assertEquals("00:11:22:33:44:08", shadowOf(next.deleteIntent).getSavedIntent().getStringExtra(MaceApp.AUTHENTICATION_READER_ADDRESS));
    }

    /**
     * A scan that fails after it was stopped must not leave BLE stuck: switching to automatic mode
     * starts a scan that finds the reader and identifies it.
     */
    @Test
    public void aFailedScanIsStartedAgainByTheNextRequest() throws Exception {
        await(ble.activateManualBLE(identity.uuid));
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // The first active scan in the shadow scanner is taken as the one manual mode started, and
        // its callback is used to report a failure.
        ScanCallback scan = shadowOf(scanner).getActiveScans().iterator().next().scanCallback();
        // The scan is stopped before the failure is reported, so no scan is running when
        // SCAN_FAILED_INTERNAL_ERROR arrives.
        scanner.stopScan(scan);
        scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);

        await(ble.activateAutomaticBLE(identity.uuid));
        BleReader reader = new BleReader("R08M-door", "00:11:22:33:44:09", identity.key);
        reader.advertise(-40);
        MaceTestSupport.waitFor(() -> broadcasts.contains(MaceBroadcasts.BLE_IDENTIFICATION_COMPLETE));
        assertTrue(reader.phoneVerified);
    }

    /**
     * Checks manual mode: NFC-timeout calls fail before activation, a detected reader equals one
     * built by hand, connecting identifies, a timeout of 0 or 251 is rejected while 250 is
     * accepted, and a reader holding another key fails identification.
     */
    @Test
    public void manualModeDetectsConnectsAndSetsTheNfcTimeout() throws Exception {
        BleReader reader = new BleReader("R08M-door", "00:11:22:33:44:04", identity.key);
        // Built with the name, address and signal that the reader will advertise, so equality with
        // the detected reader can be asserted.
        DetectedReader unseen = new DetectedReader("R08M-door", "00:11:22:33:44:04", -40.0, true);
        // Before manual mode is active even 0, a value rejected later, fails with
        // BLEManualNotActiveException, so the mode check runs before the range check.
        assertFails(BLEManualNotActiveException.class, ble.setReaderNFCTimeout(unseen, 10));
        assertFails(BLEManualNotActiveException.class, ble.setReaderNFCTimeout(unseen, 0));

        await(ble.activateManualBLE(identity.uuid));
        assertTrue(ble.isManualBLEActive());
        reader.advertise(-40);
        MaceTestSupport.waitFor(() -> !detected.isEmpty());
        DetectedReader found = detected.get(0);
        // The detected reader equals the hand-built one, so DetectedReader compares by value and
        // not by identity.
        assertEquals(unseen, found);

        await(ble.connectToReader(found));
        assertTrue(reader.phoneVerified);
        assertTrue(broadcasts.contains(MaceBroadcasts.BLE_IDENTIFICATION_COMPLETE));

        assertFails(InvalidArgumentException.class, ble.setReaderNFCTimeout(found, 0));
        assertFails(InvalidArgumentException.class, ble.setReaderNFCTimeout(found, 251));
        await(ble.setReaderNFCTimeout(found, 250));
        // The reader recorded the timeout it was sent.
        assertEquals(Integer.valueOf(250), reader.nfcTimeout);

        // a reader holding another key is not accepted
        broadcasts.clear();
        // The impostor holds another key, so its proof fails; it is the second detection, index 1,
        // because the first reader was detected earlier in this test.
        BleReader impostor = new BleReader("R08M-fake", "00:11:22:33:44:05", "000102030405060708090A0B0C0D0E0F");
        impostor.advertise(-40);
        MaceTestSupport.waitFor(() -> detected.size() > 1);
        assertFails(ReaderIdentificationFailedException.class, ble.connectToReader(detected.get(1)));
        assertFalse(impostor.phoneVerified);
        assertFalse(broadcasts.contains(MaceBroadcasts.BLE_IDENTIFICATION_COMPLETE));
    }

    /**
     * With BLE in background enabled, stopping MainActivity keeps automatic BLE running under a
     * held wake lock without stopping the service; destroying the service releases the lock, and
     * once background is disabled the next stop of the activity stops BleBackgroundService.
     */
    @Test
    public void backgroundModeKeepsScanningWithAWakeLockOrStopsTheService() throws Exception {
        // The service is created before activation, so it exists when the activity stops and can
        // later be destroyed the way the system would destroy it.
        ServiceController<BleBackgroundService> service = Robolectric.buildService(BleBackgroundService.class).create();
        await(ble.activateAutomaticBLE(identity.uuid));
        ble.enableBLEInBackground();
        assertTrue(ble.bleInBackgroundEnabled());
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        activity.pause().stop();
        // Idling lets the handling of the stop run before the wake lock is read.
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock != null && wakeLock.isHeld());
        // No service has been stopped yet.
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(ble.isAutomaticBLEActive());
        // the system stops the service: its wake lock is released
        service.destroy();
        assertFalse(wakeLock.isHeld());

        ble.disableBLEInBackground();
        assertFalse(ble.bleInBackgroundEnabled());
        // Restarting and stopping again runs the stop path now that background is off.
        activity.restart().stop();
        assertEquals(BleBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * The reader asks first: the authentication screen opens before any connection, and the
     * credential screen's answer decides.
     */
    private void answerConsent(BleReader reader, int result) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, reader.connections);
        // The consent request started AuthenticationActivity while the reader still had no
        // connection.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), started.getComponent().getClassName());
        AuthenticationActivity screen = Robolectric.buildActivity(AuthenticationActivity.class, started).setup().get();
        // The screen started the credential screen; handing that intent back with the result acts
        // as the user's answer, after which the screen must finish.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), result, null);
        assertTrue(screen.isFinishing());
    }

    /**
     * Passes only when the future fails with a cause of the expected type or a subtype; a success
     * fails with the expected class name, and a mismatch shows the actual cause.
     */
    private static void assertFails(Class<? extends Exception> expected, Future<?> future) throws Exception {
        try {
            await(future);
            fail("expected " + expected.getSimpleName());
        } catch (ExecutionException e) {
            assertTrue(String.valueOf(e.getCause()), expected.isInstance(e.getCause()));
        }
    }
}
