/*
 * Stand-in for the door's BLE reader, which is a device and cannot be had here. It is not that
 * reader: through Robolectric's Bluetooth shadows it is seen by the phone's running scans under a
 * reader name (characters 1-2 the power in hex, 4 the range letter, a leading P for a personal
 * reader) with the lock service, offers that service with the identification, notify and write
 * characteristics that GattConnection looks for, and plays the reader's side of the exchange: it
 * takes the identity the phone writes, notifies a challenge 41, checks the phone's 42 answer with
 * the identity's key and notifies the finish 43 with its own proof; or it takes an NFC timeout
 * (50 01 nn) and notifies the ack 90. Then it ends the link. Its steps run on the main looper, as
 * the Bluetooth stack's callbacks would.
 */
package stubs.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class BleReader implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    private static final UUID SERVICE = UUID.fromString("87b1de8d-e7cb-4ea8-a8e4-290209522c83");
    private static final UUID IDENT = UUID.fromString("e68a5c09-aef8-4447-8f10-f3339898dee9");
    private static final UUID NOTIFY = UUID.fromString("540810c2-d573-11e5-ab30-625662870761");
    private static final UUID WRITE = UUID.fromString("54080bd6-d573-11e5-ab30-625662870761");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String name;
    private final String address;
    private final byte[] key;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic notify;
    private byte[] challenge;

    /** How many GATT connections the phone opened to this reader. */
    public int connections;
    /** The identity the phone wrote, as hex text. */
    public String identity;
    /** Whether the phone's answer decrypted to the rotated challenge: the door opens. */
    public boolean phoneVerified;
    /** The NFC timeout the phone set, or null. */
    public Integer nfcTimeout;

    public BleReader(String name, String address, String keyHex) {
        this.name = name;
        this.address = address;
        this.key = hex(keyHex);
    }

    /** Advertises once at the given signal strength to the scans now running. */
    public void advertise(int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);

        // one advertising structure: the complete list of 128-bit service UUIDs, little endian
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 17).put((byte) 0x07)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), rssi,
                SystemClock.elapsedRealtimeNanos());

        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        connections++;
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(IDENT,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        notify.setValue(new byte[] {0});
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));

        // This reader stands between the stack and the phone's callback, so it sees what the phone
        // writes.
        final ShadowBluetoothGatt link = shadowOf(gatt);
        phone = link.getGattCallback();
        link.setGattCallback(new Peer());
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(notify);
        main.post(new Runnable() {
            @Override
            public void run() {
                link.notifyConnection(address);
            }
        });
    }

    private void receive(UUID characteristic, byte[] data) throws Exception {
        if (IDENT.equals(characteristic)) {
            identity = text(data);
            challenge = new byte[8];
            new SecureRandom().nextBytes(challenge);
            send(concat(new byte[] {0x41}, challenge));
        } else if (data[0] == 0x42 && challenge != null && data.length == 17) {
            byte[] plain = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(data, 1, 17));
            phoneVerified = Arrays.equals(Arrays.copyOfRange(plain, 8, 16), rotate(challenge));
            // The proof is sent even when the phone's answer did not check out, so the phone's own
            // check of the reader decides the outcome it reports.
            byte[] proof = aes(Cipher.ENCRYPT_MODE, concat(rotate(Arrays.copyOf(plain, 8)), challenge));
            send(concat(new byte[] {0x43}, proof));
            hangUp();
        } else if (data[0] == 0x50 && data.length == 3) {
            nfcTimeout = data[2] & 0xFF;
            send(new byte[] {(byte) 0x90});
            hangUp();
        }
    }

    private void send(final byte[] message) {
        main.post(new Runnable() {
            @Override
            public void run() {
                notify.setValue(message);
                phone.onCharacteristicChanged(gatt, notify, message);
            }
        });
    }

    private void hangUp() {
        main.post(new Runnable() {
            @Override
            public void run() {
                shadowOf(gatt).notifyDisconnection(address);
            }
        });
    }

    /** Passes the stack's callbacks on to the phone and takes its writes. */
    private final class Peer extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            phone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            phone.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            final byte[] data = characteristic.getValue();
            phone.onCharacteristicWrite(gatt, characteristic, status);
            main.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        receive(characteristic.getUuid(), data);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        }
    }

    private byte[] aes(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] rotate(byte[] bytes) {
        byte[] rotated = Arrays.copyOfRange(bytes, 1, bytes.length + 1);
        rotated[bytes.length - 1] = bytes[0];
        return rotated;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String text(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
