package app.secure;

import android.bluetooth.BluetoothDevice;

/**
 * Handles the GATT server's events, on the dispatcher's thread.
 */
public interface GattServerDelegate {

    void onDataReceived(BluetoothDevice device, byte[] value);

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);

    void onSubscribed(BluetoothDevice device);

    void onUnsubscribed(BluetoothDevice device);

    /**
     * The device can take the next notification.
     */
    void onReadyToNotify(BluetoothDevice device);

    void onMtuChanged(BluetoothDevice device, int mtu);
}
