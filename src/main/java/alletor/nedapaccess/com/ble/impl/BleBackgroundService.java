/*
 * A started Android service that drives the ReaderScanner owned by BleServiceImpl from the extras
 * of its start intents, turning the automatic and manual flags into requestConnect and
 * requestDetect calls with the identity UUID and key. It also listens on a local broadcast
 * carrying an enable_wakelock flag to take or drop a partial wake lock. BleServiceImpl sends that
 * flag as true when the last activity stops with background mode on, and as false when an activity
 * starts while the service is running. On destroy it cancels both scanner requests, unregisters
 * the receiver and releases any wake lock still held.
 */
package alletor.nedapaccess.com.ble.impl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import alletor.nedapaccess.com.AlleTor;

/**
 * Service running in the background keeping BLE active. It starts and cancels the reader scanner.
 */
public class BleBackgroundService extends Service {
    private PowerManager.WakeLock wakeLock;

    /**
     * Each enable broadcast creates and acquires a new partial wake lock, which keeps the CPU
     * running while the screen is off; a disable broadcast releases the lock stored last, and any
     * exception from that release is swallowed inside the receiver.
     */
    BroadcastReceiver wakeLockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galneto.avi.hce.cardemulator.service.BleBackgroundService.WAKELOCK_INTENT")) {
                boolean shouldEnableWakeLock = intent
                        .getExtras().getBoolean("enable_wakelock");
                if (shouldEnableWakeLock) {
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BleBackgroundService");
                    wakeLock.acquire();
                } else {
                    if (wakeLock != null) {
                        try {
                            wakeLock.release();
                        } catch (Throwable th) {
                            // ignored
                        }
                    }
                }
            }
        }
    };
    private ReaderScanner readerScanner;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only ever started and stopped.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without start_scanning_in_service, including the plain start and a null intent
        // on a restart, only keep the service running. Both mode flags may be true, in which case
        // connect and detect are requested together.
        if (intent != null && intent.hasExtra("start_scanning_in_service")) {
            if (intent.getBooleanExtra("automaticModeActiveKey", false)) {
                readerScanner.requestConnect(intent.getStringExtra("activeIdentityUUID"),
                        intent.getStringExtra("activeIdentityKey"));
            }

            if (intent.getBooleanExtra("manualModeActiveKey", false)) {
                readerScanner.requestDetect(intent.getStringExtra("activeIdentityUUID"),
                        intent.getStringExtra("activeIdentityKey"));
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(this.wakeLockReceiver,
                new IntentFilter("com.galneto.avi.hce.cardemulator.service.BleBackgroundService.WAKELOCK_INTENT"));
        // Shares the scanner owned by BleServiceImpl, so AlleTor must exist before this service is
        // created.
        this.readerScanner = ((BleServiceImpl) AlleTor.getExistingInstance().getBLEService()).readerScanner;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.readerScanner.cancelConnect();
        this.readerScanner.cancelDetect();
        this.readerScanner = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wakeLockReceiver);
        // A wake lock still held from background mode goes with the service.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
