/*
 * Tracks whether the device can use Bluetooth LE and tells Observable observers when that changes.
 * The constructor computes a starting code (0 no BLE support, 1 off, 2 on) and records it as the
 * baseline through updateState, so that first value sends no notification. StateReceiver turns
 * adapter state broadcasts into codes and passes them through updateState, which notifies with no
 * argument only when the code differs from the last one sent. Location provider broadcasts skip
 * that check and always notify, with the intent as the argument.
 */
package alletor.nedapaccess.com.ble.impl;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import java.util.Observable;

public final class BluetoothStateMonitor
        extends Observable {
    /**
     * May be null; computeState then reports 0 whether or not the device has the BLE feature.
     */
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Last code sent to observers; -1 means no baseline has been recorded yet.
     */
    private int lastState = -1;
    final IntentFilter intentFilter = new IntentFilter();
    final StateReceiver receiver;
    int state = -1;
    boolean receiverRegistered = false;

    /**
     * Handles the two actions the constructor adds to intentFilter; any other action is ignored.
     */
    final class StateReceiver
            extends BroadcastReceiver {
        private StateReceiver() {}

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Only a fully on adapter maps to 2, and a missing extra maps to -1.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    default:
                        state = -1;
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        state = 1;
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        state = 1;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        state = 2;
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        state = 1;
                        break;
                }
                // Runs for the -1 case too, so an unknown adapter state after a known one still
                // notifies observers.
                BluetoothStateMonitor.this.updateState();
            } else if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                // Observable's notifyObservers does nothing unless setChanged was called first.
                BluetoothStateMonitor.this.setChanged();
                BluetoothStateMonitor.this.notifyObservers(intent);
            }
        }
    }

    public BluetoothStateMonitor(Context context, BluetoothAdapter bluetoothAdapter) {
        this.intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        this.receiver = new StateReceiver();
        this.bluetoothAdapter = bluetoothAdapter;
        // Must be set before updateState, which copies it into lastState while lastState is still
        // -1.
        this.state = computeState(context);
        updateState();
    }

    public static boolean hasLocationPermission(Context c) {
        // Runtime permissions exist only from API 23 (M), so earlier versions report the
        // permission as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        Context ctx = c.getApplicationContext();
        return ctx.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationServicesEnabled(Context c) {
        final LocationManager locationManager = (LocationManager) c.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // Each provider is queried in its own try block; an exception counts as not enabled and
        // the next provider is tried, so the result is true if either GPS or network is on.
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        } catch (Exception e) {
            new StringBuilder("locationServicesEnabled: ").append(e.getMessage());
        }

        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return true;
            }
        } catch (Exception e) {
            new StringBuilder("locationServicesEnabled: ").append(e.getMessage());
        }

        return false;
    }

    /**
     * Example: baseline 2, then the adapter starts turning off, the receiver sets 1, 1 differs
     * from 2, observers are notified and lastState becomes 1; the later STATE_OFF also maps to 1
     * and is dropped.
     */
    private void updateState() {
        if (this.lastState == -1) {
            this.lastState = this.state;
        }
        if (this.state == this.lastState) {
            return;
        }
        new StringBuilder("calling observers: change state from: ").append(this.lastState).append(" to: ").append(this.state);
        setChanged();
        notifyObservers();
        this.lastState = this.state;
    }

    // 0: no BLE support, 1: Bluetooth off, 2: Bluetooth on
    public final int computeState(Context context) {
        // Both the BLE feature and an adapter are required; with either missing the result is 0,
        // whatever the adapter's enabled state.
        if ((context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) && (this.bluetoothAdapter != null)) {
            if (this.bluetoothAdapter.isEnabled()) {
                return 2;
            }
            return 1;
        }
        return 0;
    }
}
