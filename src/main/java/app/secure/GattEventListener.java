package app.secure;

import android.bluetooth.BluetoothGatt;

/**
 * Receives the GATT client events, on the dispatcher's thread.
 */
public interface GattEventListener {

    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void onServicesDiscovered(BluetoothGatt gatt, int status);

    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);

    /**
     * A descriptor or characteristic write has completed: the next fragment can go.
     */
    void onCharacteristicReady(BluetoothGatt gatt);

    void onNotification(BluetoothGatt gatt, byte[] value);

    void onError(BluetoothGatt gatt, GattException e);
}
