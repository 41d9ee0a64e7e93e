/*
 * Runs a single access exchange with a lock over Bluetooth LE GATT as a chain of callbacks, each
 * step started by the callback of the step before. The chain is: connect, discover services, find
 * three characteristics, enable notifications, read the notify characteristic's starting value,
 * then write either the identifier or an NFC timeout message. For the identifier, a notification
 * starting with 0x41 is answered with the authenticator's response, and a later 0x43 notification
 * is checked by the authenticator. For the NFC message, a 0x90 notification ends the exchange. The
 * state field records the current step, and notifications are acted on only in the matching state.
 * Writes are serialised through lock, which keeps at most one write in flight and at most one
 * waiting.
 */
package alletor.nedapaccess.com.ble.impl.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Pair;

import java.util.Arrays;
import java.util.List;

import alletor.nedapaccess.com.crypto.ChallengeResponder;
import alletor.nedapaccess.com.crypto.HexUtils;

/**
 * Helper class for establishing a connection with the lock and performing the access.
 */
public final class GattConnection extends BluetoothGattCallback {

    /**
     * Value read from the notify characteristic before anything is written. Notifications equal to
     * it are ignored, so only changes after that read count as replies.
     */
    private byte[] initialValue = null;

    /**
     * Guards writePending and pendingWrite, and the state changes made next to writes. These are
     * touched both from the callback that finishes a write and from the code that starts the next
     * one.
     */
    private final Object lock = new Object();
    /**
     * True from writeValue until onCharacteristicWrite, while one characteristic write is
     * outstanding.
     */
    private boolean writePending = false;
    /**
     * At most one queued write, held while another write is outstanding. A second queued write
     * replaces the first.
     */
    private Pair<BluetoothGattCharacteristic, byte[]> pendingWrite = null;

    /**
     * Set and cleared only by onConnectionStateChange.
     */
    public boolean connected;
    /**
     * authKey and identifier are set by connect and cleared after the 0x43 reply is handled, so
     * each exchange needs a fresh connect.
     */
    public String authKey;
    public String identifier;
    public ConnectionState state;
    /**
     * Read only when identifier is null at the initial read. connect resets it, so it must be set
     * after connect for the NFC path to run.
     */
    public Integer nfcCode;

    public final BluetoothAdapter bluetoothAdapter;
    public final Context context;

    private final ConnectionListener listener;
    private final ChallengeResponder authenticator;

    public BluetoothGatt gatt;
    private BluetoothGattCharacteristic identCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattDescriptor cccDescriptor;

    /**
     * Indicates current state of establishing connection with the lock.
     */
    public enum ConnectionState {
        CONNECTING,
        DISCOVERING_SERVICES,
        FINDING_CHARACTERISTICS,
        REGISTERING_FOR_MESSAGES,
        READING_INITIAL_VALUE,
        WRITING_IDENTIFICATION,
        AWAITING_CHALLENGE,
        WRITING_CHALLENGE_RESPONSE,
        AWAITING_FINISH,
        WRITING_NFC_TIMEOUT,
        AWAITING_NFC_ACK,
        FINISHED,
        DISCONNECTED
    }

    /**
     * Nothing is opened here; gatt stays null until connect.
     */
    public GattConnection(Context context, BluetoothAdapter adapter, ChallengeResponder authenticator, ConnectionListener listener) {

        this.context = context;

        this.bluetoothAdapter = adapter;
        this.authenticator = authenticator;

        this.listener = listener;
    }

    /**
     * Creates the bluetooth connection
     */
    public void connect(String authKey, String identifier, String deviceAddress) {
        this.authKey = authKey;
        this.identifier = identifier;
        this.nfcCode = null;
        // The address is passed to getRemoteDevice as given. Everything after this is driven by
        // callbacks on this object, which is passed to connectGatt with autoConnect false.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        state = ConnectionState.CONNECTING;

        gatt = device.connectGatt(context, false, this);
    }

    /**
     * gatt is null until connect has run. The client is closed in onConnectionStateChange once the
     * disconnect arrives, so the listener is told; a fresh connect is needed afterwards.
     */
    public void disconnect() {
        gatt.disconnect();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String.format("ConnectionStateChange, status: %d, newState: %d", status, newState);
        // Only newState is checked. The status code of the change is not used.
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            connected = true;
            state = ConnectionState.DISCOVERING_SERVICES;
            // Uses the stored gatt field rather than the callback argument, so connect must have
            // set it before this callback arrives.
            this.gatt.discoverServices();
        }
        else if(newState == BluetoothGatt.STATE_DISCONNECTED) {
            connected = false;
            state = ConnectionState.DISCONNECTED;
            // Closing releases the client. The listener is told afterwards, and a new connect is
            // needed to try again.
            this.gatt.close();
            listener.onDisconnected();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // With any other status nothing further happens, and the link stays open.
        if(status == BluetoothGatt.GATT_SUCCESS) {
            for(BluetoothGattService service : gatt.getServices()) {
                // UUID.toString gives lower-case text, so the case-insensitive compare is needed
                // to match this mixed-case constant.
                if(service.getUuid().toString().equalsIgnoreCase("87b1de8d-E7cb-4ea8-a8e4-290209522c83")) {
                    state = ConnectionState.FINDING_CHARACTERISTICS;
                    //yay, we found the service - now find the characteristics
                    for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if(characteristic.getUuid().toString().equalsIgnoreCase("e68a5c09-aef8-4447-8f10-f3339898dee9")) {
                            identCharacteristic = characteristic;
                        }
                        else if(characteristic.getUuid().toString().equalsIgnoreCase("540810c2-d573-11e5-ab30-625662870761")) {
                            notifyCharacteristic = characteristic;
                        }
                        else if(characteristic.getUuid().toString().equalsIgnoreCase("54080bd6-d573-11e5-ab30-625662870761")) {
                            writeCharacteristic = characteristic;
                        }
                    }

                    //reset status variables
                    this.initialValue = null;
                    // Clears the write queue so that nothing left from an earlier exchange on this
                    // object is sent on this connection.
                    this.pendingWrite = null;
                    this.writePending = false;

                    // If any of the three characteristics is missing, disconnecting leads to
                    // onDisconnected through onConnectionStateChange.
                    if(identCharacteristic == null || notifyCharacteristic == null || writeCharacteristic == null) {
                        disconnect();
                    }
                    else {
                        state = ConnectionState.REGISTERING_FOR_MESSAGES;
                        //subscribe to the CCC descriptor for the notify characteristic
                        List<BluetoothGattDescriptor> descriptors = notifyCharacteristic.getDescriptors();

                        // This leaves cccDescriptor pointing at the last descriptor the
                        // characteristic lists. If the list is empty, the field keeps its previous
                        // value.
                        for(BluetoothGattDescriptor descriptor : descriptors) {
                            cccDescriptor = descriptor;
                        }

                        if(cccDescriptor != null) {
                            // The descriptor write completes in onDescriptorWrite, which starts
                            // the next step. If cccDescriptor is null, no further step is taken.
                            cccDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            boolean result = this.gatt.writeDescriptor(cccDescriptor);

                            new StringBuilder("Descriptor Write success for ").append(notifyCharacteristic.getUuid().toString()).append(":").append(result);
                            //Subscribe to notifications for the Characteristic on the client side now this might also send an descriptor call
                            //and it will end into the onDescriptorWrite() Call
                            this.gatt.setCharacteristicNotification(notifyCharacteristic, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The write status is not checked here. Any completed write to cccDescriptor on this client
     * moves on to reading the initial value.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        //check if the right gatt and descriptor were written to
        if(this.gatt.equals(gatt) && this.cccDescriptor.equals(descriptor)) {
            //Now Read the value for the Notify characteristic
            state = ConnectionState.READING_INITIAL_VALUE;
            // The result arrives in onCharacteristicRead.
            this.gatt.readCharacteristic(notifyCharacteristic);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String.format("Read from characteristic: %s, value: %s, success: %b", characteristic, Arrays.toString(characteristic.getValue()), status == BluetoothGatt.GATT_SUCCESS);

        // Acts only on the first read, made in READING_INITIAL_VALUE. A failed read leaves the
        // exchange stopped in that state.
        if(characteristic.equals(notifyCharacteristic)) {
            if(state == ConnectionState.READING_INITIAL_VALUE) {
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    initialValue = characteristic.getValue();

                    // The identifier takes precedence over nfcCode. When both are null, nothing is
                    // written.
                    if(identifier != null) {
                        //next we need to authenticate - write the identifier value
                        state = ConnectionState.WRITING_IDENTIFICATION;
                        // The key is set before the identifier is sent, so it is in place when the
                        // challenge is answered in onCharacteristicChanged.
                        authenticator.setKey(authKey);

                        // The identifier is hex text and is written as the bytes it spells, for
                        // example "0A1B" as 0A 1B.
                        byte[] identifierData = HexUtils.hexToBytes(identifier);

                        synchronized (lock) {
                            new StringBuilder("Writing identitifer message: ").append(identifier);
                            // The state moves on before the write is issued. A challenge that
                            // arrives as soon as the write lands then already finds
                            // AWAITING_CHALLENGE.
                            state = ConnectionState.AWAITING_CHALLENGE;
                            // When another write is outstanding, this one is queued and sent by
                            // onCharacteristicWrite.
                            if(writePending) {
                                pendingWrite = new Pair<>(identCharacteristic, identifierData);
                            }
                            else {
                                if(!writeValue(identCharacteristic, identifierData)) {
                                    disconnect();
                                }
                            }
                        }
                    }
                    else if(nfcCode != null)
                    {
                        state = ConnectionState.WRITING_NFC_TIMEOUT;
                        // The message is 0x50 0x01 followed by the code in hex. An nfcCode of 10
                        // gives "50010A", which is bytes 50 01 0A. setReaderNFCTimeout allows only
                        // 1 to 250, so the code always takes two digits.
                        byte[] nfcData = HexUtils.hexToBytes(String.format("5001%02X", nfcCode));
                        synchronized (lock) {
                            state = ConnectionState.AWAITING_NFC_ACK;
                            if(writePending) {
                                pendingWrite = new Pair<>(writeCharacteristic, nfcData);
                            }
                            else {
                                if(!writeValue(writeCharacteristic, nfcData)) {
                                    disconnect();
                                }
                            }
                        }
                    }
                }
            }
            else {
                String.format("Ignoring read on characteristic: %s, we are not reading initial value.", characteristic);
            }
        }
        else {
            String.format("Ignoring read on characteristic: %s, it is not the readCharacteristic.", characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Frees the write slot and sends any queued write first, then judges the status of the
        // write that just finished.
        if(this.gatt.equals(gatt)) {
            synchronized (lock) {
                this.writePending = false;

                if(pendingWrite != null) {
                    if(!writeValue(pendingWrite.first, pendingWrite.second)) {
                        String.format("Writing of data: %s to: %s failed. Disconnecting.", Arrays.toString(pendingWrite.second), pendingWrite.first.getUuid().toString());
                        disconnect();
                    }
                    // The queue is emptied whether the queued write was issued or not.
                    pendingWrite = null;
                }

                // A failed identifier write ends the connection. A successful one needs nothing
                // here, because the lock's challenge comes as a notification.
                if(characteristic.equals(identCharacteristic)) {
                    if(status != BluetoothGatt.GATT_SUCCESS) {
                        String.format("Write to Identification Characteristic failed in state: %s. Disconnecting", state.name());
                        disconnect();
                    }
                }
                else if(characteristic.equals(writeCharacteristic)) {
                    if(status == BluetoothGatt.GATT_SUCCESS) {
                        // A successful write in any other state is only logged and changes
                        // nothing.
                        if(state != ConnectionState.AWAITING_FINISH && state != ConnectionState.AWAITING_NFC_ACK) {
                            String.format("Something written Write Characteristic, but we are in unexpected state: %s.", state.name());
                        }
                    }
                    else {
                        String.format("Write to Write Characteristic failed in state: %s. Disconnecting", state.name());
                        disconnect();
                    }
                }
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Only notifications from the configured service's notify characteristic are handled. The
        // UUID here is already lower-case, so a plain equals matches toString.
        if(this.gatt.equals(gatt)) {
            String serviceUuid = characteristic.getService().getUuid().toString();
            String characteristicUuid = characteristic.getUuid().toString();

            byte[] data = characteristic.getValue();

            String.format("Characteristic updated. characteristicUuid: %s, data: %s, BLE state: %s", characteristicUuid, Arrays.toString(data), state);

            if(serviceUuid.equalsIgnoreCase("87b1de8d-E7cb-4ea8-a8e4-290209522c83")) {
                if (characteristicUuid.equals("540810c2-d573-11e5-ab30-625662870761")) {
                    // A notification equal to the initial read carries nothing new and is skipped.
                    if (!Arrays.equals(data, initialValue)) {
                        // The first byte selects the branch, and each branch also needs its
                        // matching state. For example, 0x43 arriving while still
                        // AWAITING_CHALLENGE falls through to the ignore branch.
                        if(data[0] == HexUtils.hexToBytes("41")[0] && state == ConnectionState.AWAITING_CHALLENGE) {

                            //we received a send challenge command, send the challenge response
                            state = ConnectionState.WRITING_CHALLENGE_RESPONSE;

                            // The whole notification, including its leading 0x41, goes to the
                            // authenticator. A null result means no response could be made.
                            byte[] responseData = authenticator.encrypt(data);

                            if(responseData != null) {
                                synchronized (lock) {
                                    // As with the identifier, the state moves to AWAITING_FINISH
                                    // before the write, so the 0x43 reply is recognised even if it
                                    // arrives quickly.
                                    state = ConnectionState.AWAITING_FINISH;
                                    if(writePending) {
                                        pendingWrite = new Pair<>(writeCharacteristic, responseData);
                                    }
                                    else {
                                        if(!writeValue(writeCharacteristic, responseData)) {
                                            disconnect();
                                        }
                                    }
                                }
                            }
                            else {
                                //something went wrong calculating the challenge response, disconnect
                                disconnect();
                            }
                        }
                        else if(data[0] == HexUtils.hexToBytes("43")[0] && state == ConnectionState.AWAITING_FINISH) {
                            // The connection is not closed here. Only the listener is told, and
                            // disconnecting is left to the caller.
                            state = ConnectionState.FINISHED;

                            //we got the authorisation complete message - check if the response from lock was correct
                            if(authenticator.verify(data)) {
                                listener.onAuthSuccess();
                            }
                            else {
                                listener.onAuthFailure();
                            }

                            authKey = null;
                            identifier = null;
                        }
                        else if(data[0] == HexUtils.hexToBytes("90")[0] && state == ConnectionState.AWAITING_NFC_ACK) {
                            // The NFC path ends on this acknowledgement. The listener decides what
                            // happens next.
                            state = ConnectionState.FINISHED;
                            listener.onNfcAccepted();
                            nfcCode = null;
                        }
                        else {
                            String.format("Ignoring response: %s, because BLE state is: %s.", Arrays.toString(data), state.name());
                        }
                    }
                }
            }
        }
    }

    /**
     * Callers hold lock. writePending is set before the request. A false return means the stack
     * did not accept the write, and every caller then disconnects.
     */
    private boolean writeValue(BluetoothGattCharacteristic characteristic, byte[] data) {
        this.writePending = true;
        characteristic.setValue(data);
        return gatt.writeCharacteristic(characteristic);
    }
}
