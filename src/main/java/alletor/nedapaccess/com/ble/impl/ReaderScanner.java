/*
 * Scans for readers, keeps a smoothed signal level for each one, and either starts a GATT
 * connection or reports detections when a reader is in range. requestConnect and requestDetect
 * store the name and key and schedule a scan; results arrive in onDeviceFound, which updates the
 * reader's SignalSample and, for a connect request, stops the scanner and hands the address to
 * GattConnection. The connection reports back through the ConnectionListener methods, and
 * onDisconnected resolves any pending callbacks from the identified and identificationError fields
 * and schedules the next scan. scheduleScan throttles scan starts with recentScans and restarts
 * the scanner every five minutes.
 */
package alletor.nedapaccess.com.ble.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.VisibleForTesting;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import alletor.nedapaccess.com.MaceBroadcasts;
import alletor.nedapaccess.com.ble.DetectedReader;
import alletor.nedapaccess.com.ble.impl.challenge.ChallengeHandler;
import alletor.nedapaccess.com.ble.impl.connection.ConnectionListener;
import alletor.nedapaccess.com.ble.impl.connection.GattConnection;
import alletor.nedapaccess.com.ble.impl.rssi.SignalSample;
import alletor.nedapaccess.com.ble.impl.rssi.SignalTracker;
import alletor.nedapaccess.com.ble.impl.scan.LeScanner;
import alletor.nedapaccess.com.ble.impl.scan.LegacyScanner;
import alletor.nedapaccess.com.ble.impl.scan.Scanner;
import alletor.nedapaccess.com.crypto.ChallengeResponder;
import alletor.nedapaccess.com.crypto.HexUtils;
import alletor.nedapaccess.com.crypto.SettableFuture;
import alletor.nedapaccess.com.exception.ReaderConnectionFailedException;
import alletor.nedapaccess.com.exception.ReaderIdentificationFailedException;

/**
 * Processes scan results by filtering them against the readers' actual signal strengths.
 */
public final class ReaderScanner
        implements ConnectionListener, Scanner.ScanListener {

    /**
     * interval for cycling the scanner, specified in milliseconds
     */
    private static final long SCAN_CYCLE_INTERVAL = TimeUnit.MINUTES.toMillis(5);

    /**
     * Posts clearAuthRunnable 30 s after an access grant.
     */
    private final Handler timeoutHandler = new Handler();
    /**
     * Runs scan starts that scheduleScan postponed because too many started recently.
     */
    private final Handler scanDelayHandler = new Handler();
    /**
     * Holds only scanCycleRunnable; scheduleScan and stopScanning clear it before rearming or
     * stopping.
     */
    private final Handler scanHandler = new Handler();
    private final BluetoothAdapter adapter;
    final Scanner scanner;
    final GattConnection connector;
    private final SignalTracker readerRecords;
    private final ChallengeResponder challengeHandler;

    private final Context context;
    /**
     * Start times of recent scans, with the oldest kept at index 0.
     */
    final TimestampList recentScans = new TimestampList();
    /**
     * True from the start of a connection until onDisconnected, so a second reader is not
     * connected meanwhile; the cancel methods also clear it once neither request remains.
     */
    boolean processing = false;
    /**
     * Allows one access request broadcast until onAuthenticationResult reports a valid grant.
     */
    private boolean accessRequested = false;
    // address of the last reader that was granted access, cleared after 30 seconds
    String authenticatedAddress;

    boolean connectRequested = false;
    boolean detectRequested = false;
    /**
     * Resolved by onDisconnected and then set to null, so each callback is completed once.
     */
    SettableFuture<Void> connectCallback = null;
    SettableFuture<Void> disconnectCallback = null;

    String name;
    String key;

    /**
     * flags and data for the reader authentication process
     */
    boolean identified = false;
    Throwable identificationError = null;

    /**
     * Clear the authenticated information.
     **/
    private Runnable clearAuthRunnable = new Runnable() {
        @Override
        public void run() {
            authenticatedAddress = null;
        }
    };

    public ReaderScanner(Context context, BluetoothAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
        // Picks the scanner implementation by platform level: LegacyScanner below API 21,
        // LeScanner from 21 on.
        this.scanner = Build.VERSION.SDK_INT < 21 ? new LegacyScanner(this.adapter, this)
                : new LeScanner(this.adapter, this);
        this.readerRecords = new SignalTracker();
        this.challengeHandler = new ChallengeHandler();

        // The connector reports connection events back to this object as its ConnectionListener.
        this.connector = new GattConnection(context, adapter, this.challengeHandler, this);
    }


    /**
     * Connect and detect requests share name and key, so the most recent call's values are the
     * ones used to connect.
     */
    public void requestConnect(String name, String key) {
        this.name = name;
        this.key = key;
        connectRequested = true;
        scheduleScan();
    }

    public void cancelConnect() {
        connectRequested = false;
        // Scanning stops and a connection is dropped only once detection is cancelled as well;
        // otherwise the scan keeps running for the other request.
        if (!connectRequested && !detectRequested) {
            processing = false;
            stopScanning();
        }
    }

    public void requestDetect(String name, String key) {
        this.name = name;
        this.key = key;
        detectRequested = true;
        scheduleScan();
    }

    public void cancelDetect() {
        detectRequested = false;
        if (!connectRequested && !detectRequested) {
            processing = false;
            stopScanning();
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi) {

        String deviceName = device.getName();
        // Names shorter than three characters are ignored entirely, because characters 1 and 2
        // carry the reader's power setting in hex.
        if (deviceName != null && deviceName.length() >= 3) {

            // Example: name "P0AM" gives "0A", a power setting of 10.
            byte[] hexValue = HexUtils.hexToBytes(deviceName.substring(1, 3));
            int powerSetting = hexValue[0];

            double signal = rssi;

            String address = device.getAddress();
            SignalSample entry = this.readerRecords.getEntry(deviceName, address);

            // lastSighting is overwritten on every sighting, so the average resets after 30 s
            // without a sighting, as well as on first sight.
            if (entry.linear == 0.0D || (new Date().getTime() - entry.lastSighting) / 1000L > 30L) {
                // if signal is new or old, reset values
                signal += 8.0 - powerSetting - 5.0; // a fresh reading is lowered by 5 dB
                entry.linear = SignalSample.dbToLinear(signal);
            } else {
                // Example: a later -70 gives -72 dB, and the stored linear value moves a quarter
                // of the way toward it, a moving average with weight 0.25.
                double dB = signal + 8.0 - powerSetting; // correct for the reader's power setting
                double linearDB = SignalSample.dbToLinear(dB);

                entry.linear -= 0.25 * (entry.linear - linearDB);
            }

            // start the timer
            entry.lastSighting = System.currentTimeMillis();
            // connectStarted is set only when a connection is started, so the reader is ignored
            // for 7 s after that.
            boolean inTimeout = entry.connectStarted > System.currentTimeMillis() - 7000L;

            // Converts the smoothed linear value back to dB with 10·log10 for comparison with the
            // thresholds.
            double averageRSSI = Math.log10(entry.linear) * 10.0;
            boolean inRange;
            if (deviceName != null && deviceName.length() >= 4) {
                // the fourth character of the name selects the range threshold
                String rangeType = deviceName.substring(3, 4);
                new StringBuilder("Average RSSI:").append(averageRSSI).append(" txPower:").append(powerSetting)
                        .append(", device=").append(deviceName);
                // Thresholds come from readerRecords; a fourth character other than P, S, M or L
                // leaves the reader out of range.
                inRange = rangeType.equals("P") && averageRSSI >= this.readerRecords.personalThreshold
                        || rangeType.equals("S") && averageRSSI >= this.readerRecords.smallThreshold
                        || rangeType.equals("M") && averageRSSI >= this.readerRecords.mediumThreshold
                        || rangeType.equals("L") && averageRSSI >= this.readerRecords.largeThreshold;
            } else {
                inRange = false;
            }

            String
                    .format("device: %s - inTimeout=%s, inRange=%s",
                            address,
                            inTimeout, inRange);

            // During the timeout the reader is neither connected nor reported, though its average
            // is still updated above.
            if (!inTimeout) {
                if (connectRequested && inRange) {
                    if (!processing) {
                        processing = true;

                        String.format("Process device: %s", device.getName());
                        // The grant matches only the exact address and lasts until
                        // clearAuthRunnable runs 30 s after it.
                        boolean alreadyAuthenticated = this.authenticatedAddress != null ? this.authenticatedAddress.equals(address) : false;

                        // The first character decides whether the reader is personal, compared
                        // without case; the range type is the fourth character, compared with
                        // case.
                        boolean isPersonalReader = deviceName != null && deviceName.substring(0, 1).equalsIgnoreCase("P");

                        // a personal reader that has not been granted access yet needs an access request first
                        if (isPersonalReader && !alreadyAuthenticated) {
                            // Nothing is connected while the user is asked, so a sighting after
                            // consent connects.
                            processing = false;
                            if (!accessRequested) {
                                accessRequested = true;
                                Intent readerAccessIntent = new Intent("request.reader.access");
                                readerAccessIntent.putExtra(
                                        "reader.address",
                                        address);
                                LocalBroadcastManager.getInstance(this.context).sendBroadcast(readerAccessIntent);
                            }
                        } else {
                            // The scanner is stopped before connecting; onDisconnected later calls
                            // scheduleScan to resume it.
                            if (this.scanner.isScanning()) {
                                this.scanner.stop();
                            }
                            this.readerRecords.clearValues();
                            // Starts the 7-second window in which inTimeout ignores this reader.
                            entry.connectStarted = System.currentTimeMillis();
                            this.connector.connect(this.key, this.name, address);
                        }
                    }
                    else {
                        String.format("device: %s is in range, but we are already connected or connecting " +
                                "to a device.",
                                deviceName);

                    }
                }
                // Detection is broadcast on every sighting outside the timeout, in range or not,
                // carrying the raw rssi rather than the average.
                if (this.detectRequested) {
                    DetectedReader detectedReader = new DetectedReader(deviceName, address, (double) rssi, inRange);
                    Intent detectedIntent = new Intent(MaceBroadcasts.BLE_READER_DETECTED);
                    detectedIntent.putExtra(MaceBroadcasts.EXTRA_READER, detectedReader);
                    LocalBroadcastManager.getInstance(this.context).sendBroadcast(detectedIntent);
                }
            }
        }
    }

    public void onAuthenticationResult(String address, boolean isValidAccess) {
        new StringBuilder("processAuthentication: ").append(isValidAccess).append(", device address: ").append(address);
        // An invalid result changes nothing, so accessRequested stays true and no further access
        // request is broadcast.
        if (isValidAccess) {
            this.accessRequested = false;
            this.authenticatedAddress = address;
            // Removing the pending callback first makes a repeat grant restart the full 30 s
            // window.
            timeoutHandler.removeCallbacks(clearAuthRunnable);
            timeoutHandler.postDelayed(clearAuthRunnable, 30000L);
        }
    }

    @Override
    public void onAuthSuccess() {
        // Only sets the flag; the caller's callback is completed in onDisconnected.
        identified = true;

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(new Intent(MaceBroadcasts.BLE_IDENTIFICATION_COMPLETE));
    }

    @Override
    public void onAuthFailure() {
        identificationError = new ReaderIdentificationFailedException();
    }

    @Override
    public void onNfcAccepted() {
        identified = true;
    }

    @Override
    public void onDisconnected() {
        processing = false;

        // Precedence is identified first, then a recorded identification error, then a generic
        // connection failure.
        if (connectCallback != null) {
            if (identified) {
                connectCallback.set(null);
            } else if (identificationError != null) {
                connectCallback.setException(identificationError);
            } else {
                connectCallback.setException(new ReaderConnectionFailedException());
            }
            connectCallback = null;
        }

        if (disconnectCallback != null) {
            if (identified) {
                disconnectCallback.set(null);
            } else if (identificationError != null) {
                disconnectCallback.setException(identificationError);
            } else {
                disconnectCallback.setException(new ReaderConnectionFailedException());
            }
            disconnectCallback = null;
        }

        // scheduleScan starts the scanner only if a connect or detect request is still active.
        scheduleScan();
    }

    /**
     * Does nothing while scanning. If the oldest recorded start is less than 30 s old, the start
     * is postponed to 32 s after it; for example, oldest 10 s ago gives a 22 s delay. The initial
     * zero entries let the first starts run at once.
     */
    final void scheduleScan() {
        if (!this.scanner.isScanning()) {
            long currentTime = System.currentTimeMillis();
            long oldestStart = this.recentScans.isEmpty() ? 0L : this.recentScans.get(0);
            if (currentTime - oldestStart < 30000L) {
                long executionDelay = 32000L - (currentTime - oldestStart);
                new StringBuilder("delaying scan execution: ").append((currentTime - oldestStart) / 1000.0D);

                scanDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Scanning state and requests may change while waiting, so both are
                        // checked again; the timestamp is recorded even when no scan starts.
                        if (!scanner.isScanning()) {
                            recentScans.addTimestamp(System.currentTimeMillis());
                            if (connectRequested || detectRequested) {
                                scanner.start();
                            }
                        }
                    }
                }, executionDelay);
            }
            else {
                recentScans.addTimestamp(currentTime);
                if (connectRequested || detectRequested) {
                    this.scanner.start();
                }
            }
            // The cycle timer is armed whether the scan started now or was postponed, replacing
            // any earlier timer.
            scanHandler.removeCallbacksAndMessages(null);
            scanHandler.postDelayed(scanCycleRunnable, SCAN_CYCLE_INTERVAL);

        }
    }

    private final Runnable scanCycleRunnable = new Runnable() {
        @Override
        public void run() {
            // Forces a fresh scan every SCAN_CYCLE_INTERVAL; stopScanning also disconnects an open
            // connection.
            stopScanning();
            scheduleScan();
        }
    };

    final void stopScanning() {
        // Cancels the cycle timer so a stopped scanner is not restarted by it.
        scanHandler.removeCallbacksAndMessages(null);

        if (scanner.isScanning()) {
            scanner.stop();
        }
        if (connector.connected) {
            connector.disconnect();
        }
    }

    @VisibleForTesting
    static final class TimestampList
            extends ArrayList<Long> {
        private int maxSize = 5;

        TimestampList() {
            for (int i = 0; i < maxSize + 1; i++) {
                super.add(0L);
            }
        }

        @Override
        public final boolean add(Long timestamp) {
            // Routes add through addTimestamp so every insertion is trimmed.
            return addTimestamp(timestamp);
        }

        public final boolean addTimestamp(Long timestamp) {
            boolean success = super.add(timestamp);

            if (size() > this.maxSize) {
                super.removeRange(0, this.size() - this.maxSize - 1);
            }
            return success;
        }
    }
}
