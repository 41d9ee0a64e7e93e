/*
 * Tracks whether NFC host card emulation is unsupported, disabled or enabled, and notifies
 * Observable observers when that state changes. refreshState polls PackageManager and NfcAdapter.
 * AdapterStateReceiver updates the state from adapter broadcasts once NfcServiceImpl registers it.
 * Both paths go through notifyIfChanged. NfcServiceImpl reads state and sets receiverRegistered
 * directly.
 */
package alletor.nedapaccess.com.nfc.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import java.util.Observable;

public final class NfcStateMonitor extends Observable {
    static IntentFilter stateFilter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
    /**
     * This is the state observers last saw. It stays -1 until the first reading, which is adopted
     * without notifying anyone.
     */
    private int lastState;
    // 0 = not supported, 1 = disabled, 2 = enabled, -1 = unknown
    int state;
    boolean receiverRegistered;
    final AdapterStateReceiver receiver;

    public NfcStateMonitor(Context context) {
        this.lastState = -1;
        this.state = -1;
        this.receiverRegistered = false;
        this.receiver = new AdapterStateReceiver();
        this.refreshState(context);
    }

    /**
     * A device with the HCE feature but no default adapter leaves state unchanged.
     */
    public final void refreshState(Context context) {
        if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context.getApplicationContext());
            if(adapter != null) {
                if(adapter.isEnabled()) {
                    this.state = 2;
                } else {
                    this.state = 1;
                }
            }
        } else {
            this.state = 0;
        }

        this.notifyIfChanged();
    }

    /**
     * Example: built with NFC off, state 1 becomes lastState silently. Turning NFC on gives
     * TURNING_ON, which is still 1 and sends no notice, then ON, which is 2 and notifies.
     * setChanged must come first, or notifyObservers does nothing.
     */
    private void notifyIfChanged() {
        if(this.lastState == -1) {
            this.lastState = this.state;
        } else if(this.state != this.lastState) {
            this.setChanged();
            this.notifyObservers();
            this.lastState = this.state;
        }

    }

    final class AdapterStateReceiver extends BroadcastReceiver {
        private AdapterStateReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            // Transitional states count as disabled. A missing or unknown extra sets -1, which
            // notifies, resets lastState to -1, and makes the next reading a silent baseline
            // again.
            switch(intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, -1)) {
                case NfcAdapter.STATE_OFF:
                    NfcStateMonitor.this.state = 1;
                    break;
                case NfcAdapter.STATE_TURNING_ON:
                    NfcStateMonitor.this.state = 1;
                    break;
                case NfcAdapter.STATE_ON:
                    NfcStateMonitor.this.state = 2;
                    break;
                case NfcAdapter.STATE_TURNING_OFF:
                    NfcStateMonitor.this.state = 1;
                    break;
                default:
                    NfcStateMonitor.this.state = -1;
                    break;
            }

            NfcStateMonitor.this.notifyIfChanged();
        }
    }

}
