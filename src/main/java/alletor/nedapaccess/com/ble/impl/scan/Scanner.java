package alletor.nedapaccess.com.ble.impl.scan;

import android.bluetooth.BluetoothDevice;

/**
 * Common interface for scanning ble devices using specific strategies.
 */
public interface Scanner {

    /**
     * Simple listener for reporting discovered devices
     */
    interface ScanListener {
        /**
         * Called when a new device is found
         * @param device - discovered device
         * @param rssi - rough RSSI value
         */
        void onDeviceFound(BluetoothDevice device, int rssi);
    }

    /**
     * Both implementations ignore start while a scan is already running.
     */
    void start();
    void stop();
    boolean isScanning();
}
