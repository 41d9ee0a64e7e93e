/*
 * Runs a low-latency BLE scan through the Android 5 scanner API, limited by a filter to devices
 * that advertise one service UUID. Each single result's device and RSSI go to the listener. The
 * scanning flag stops a second start or a stop without a scan. It is also cleared when the scan
 * fails, so a later start retries. Batch results are walked, but none of them reach the listener.
 */
package alletor.nedapaccess.com.ble.impl.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link Scanner} using Bluetooth LE Scan API for Android 5 and up.
 */
@TargetApi(21)
public final class LeScanner extends ScanCallback implements Scanner {

    private final Scanner.ScanListener listener;
    private final List<ScanFilter> filters;
    private final ScanSettings settings;

    /**
     * Volatile because scan callbacks may clear it on a different thread from start and stop.
     */
    private volatile boolean scanning = false;

    /**
     * Stays null when no adapter was given. start then fetches it from the default adapter.
     */
    private BluetoothLeScanner leScanner;


    public LeScanner(BluetoothAdapter adapter, ScanListener listener) {
        this.listener = listener;
        if (adapter != null) {
            this.leScanner = adapter.getBluetoothLeScanner();
        }
        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("87b1de8d-E7cb-4ea8-a8e4-290209522c83"))
                .build());
    }

    @Override
    public void stop() {
        if(scanning) {
            scanning = false;
            // The scan is stopped only while Bluetooth is on, but the flag is cleared in both
            // cases.
            if(BluetoothAdapter.getDefaultAdapter().isEnabled())
            {
                leScanner.stopScan(this);
            }
        }
    }

    @Override
    public boolean isScanning() {
        return this.scanning;
    }

    @Override
    public void start() {
        // With Bluetooth off, start does nothing and scanning stays false, so a later call can try
        // again.
        if(!scanning && BluetoothAdapter.getDefaultAdapter().isEnabled())
        {
            scanning = true;
            if(leScanner == null){
                leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            }
            leScanner.startScan(filters, settings, this);
        }
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        new StringBuilder("callbackType: ").append(String.valueOf(callbackType));
        new StringBuilder("result: ").append(result.toString());

        listener.onDeviceFound(result.getDevice(), result.getRssi());
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // Batch results are only iterated here, and their devices are not reported.
        for (ScanResult sr : results) {
            new StringBuilder("ScanResult - Results: ").append(sr.toString());
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        // The scan did not start, so the next start tries again.
        scanning = false;
    }
}
