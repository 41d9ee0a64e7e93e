/*
 * Scans with the older adapter API on a background thread that repeats 500 ms windows, starting
 * and stopping the scan each time, until stop is called or the thread is interrupted. Only devices
 * that advertise one service UUID are reported. start, stop and the loop's adapter calls all
 * synchronise on this object, so their start and stop calls cannot interleave.
 */
package alletor.nedapaccess.com.ble.impl.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Implementation of {@link Scanner} using the legacy Bluetooth LE Scan API.
 *
 * Discovered devices are reported to the listener on the main thread.
 */
public final class LegacyScanner implements BluetoothAdapter.LeScanCallback, Runnable, Scanner {

    private static final UUID[] serviceUuids = {UUID.fromString("87b1de8d-E7cb-4ea8-a8e4-290209522c83")};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final Scanner.ScanListener listener;

    // thread that repeatedly stops and restarts the scan
    private Thread scanThread;

    /**
     * Volatile because stop writes it from the caller's thread while the scan thread reads it.
     */
    private volatile boolean running = false;

    public LegacyScanner(BluetoothAdapter adapter, ScanListener listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    public boolean isScanning() {
        // Scanning means the loop thread is still alive, not that a scan window is open right now.
        return scanThread != null && scanThread.isAlive();
    }

    @Override
    public synchronized void start() {
        // A previous thread that has ended is interrupted and replaced by a new one.
        if (!isScanning()) {
            if (scanThread != null) {
                scanThread.interrupt();
            }
            scanThread = new Thread(this);
            scanThread.start();
        }
    }

    @Override
    public synchronized void stop() {
        // Clearing the flag ends the loop after the current window. The interrupt cuts the sleep
        // short, and stopLeScan closes any window already open.
        running = false;
        if (scanThread != null) {
            scanThread.interrupt();
            scanThread = null;
        }
        adapter.stopLeScan(this);
    }

    @Override
    public void run() {
        try {
            running = true;
            // The do-while runs at least one 500 ms window, even if stop was called before the
            // loop began.
            do {
                synchronized (this) {
                    adapter.startLeScan(serviceUuids, this);
                }
                // The sleep is outside the lock, so stop can take the lock and interrupt the
                // thread during a window.
                Thread.sleep(500);
                synchronized (this) {
                    adapter.stopLeScan(this);
                }
            } while (running);
        } catch (InterruptedException e) {
            // Ignored
        } finally {
            // The finally block stops the scan however the loop ends, including an interrupt
            // during the sleep.
            synchronized (this) {
                adapter.stopLeScan(this);
            }
        }
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
        // The device and RSSI are captured for the posted task. The scan record is not passed on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceFound(device, rssi);
            }
        });
    }
}
