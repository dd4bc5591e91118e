/*
 * Receives the framework's GATT client callbacks and wraps each one in a task handed to deliver
 * together with its gatt. Connection state, service discovery and MTU changes reach the listener
 * with their arguments unchanged. Notifications carry a copy of the characteristic value. Both
 * descriptor and characteristic write completions go through one path, which either throws a
 * GattException or calls onCharacteristicReady.
 */
package app.secure;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Maps the framework's GATT client callbacks onto {@link GattEventListener}.
 */
public class BluetoothGattCallbackAdapter extends GattCallbackTarget {

    public BluetoothGattCallbackAdapter(CallbackDispatcher dispatcher, GattEventListener listener) {
        super(dispatcher, listener);
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        deliver(gatt, new Runnable() {
            @Override
            public void run() {
                getListener().onConnectionStateChange(gatt, status, newState);
            }
        });
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        deliver(gatt, new Runnable() {
            @Override
            public void run() {
                getListener().onServicesDiscovered(gatt, status);
            }
        });
    }

    @Override
    public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
        deliver(gatt, new Runnable() {
            @Override
            public void run() {
                getListener().onMtuChanged(gatt, mtu, status);
            }
        });
    }

    /**
     * The listener gets the same onCharacteristicReady for both write kinds, so it cannot tell
     * which one finished.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        writeCompleted(gatt, status, "Descriptor write failed, status: ");
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        writeCompleted(gatt, status, "Characteristic write failed, status: ");
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The characteristic object is reused for the next notification: take the value now.
        final byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
        // The final local holds the snapshot for the task. A null value becomes an empty array, so
        // the listener never sees null.
        deliver(gatt, new Runnable() {
            @Override
            public void run() {
                getListener().onNotification(gatt, value);
            }
        });
    }

    /**
     * The failure prefix is joined with the status, e.g. a status of 8 gives "Descriptor write
     * failed, status: 8".
     */
    private void writeCompleted(final BluetoothGatt gatt, final int status, final String failure) {
        deliver(gatt, new Runnable() {
            @Override
            public void run() {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // The throw happens inside the delivered task, not in the framework callback.
                    // On failure the listener is not called.
                    throw new GattException(failure + status, true);
                }
                getListener().onCharacteristicReady(gatt);
            }
        });
    }
}
