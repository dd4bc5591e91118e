/*
 * Base GATT server callback whose overrides only write a debug log line per event. They send no
 * response to write requests and change no state, so a subclass must do that work in its own
 * overrides, calling super only if it wants the log line.
 */
package app.secure;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the GATT server events before a subclass handles them.
 */
public abstract class GattServerCallbackBase extends BluetoothGattServerCallback {
    private static final Logger LOG = LoggerFactory.getLogger(GattServerCallbackBase.class);

    /**
     * Logs the request id, the device and the target characteristic's UUID; the value, offset and
     * responseNeeded flag are not used here.
     */
    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        LOG.debug("Write request {} from {} to {}", requestId, device, characteristic.getUuid());
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        LOG.debug("Connection state of {}: {} (status {})", device, newState, status);
    }

    /**
     * Same as for characteristic writes, but the logged UUID is the descriptor's, such as the
     * client configuration descriptor a subscription writes.
     */
    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                         boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        LOG.debug("Descriptor write request {} from {} to {}", requestId, device, descriptor.getUuid());
    }

    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
        LOG.debug("Notification sent to {}, status {}", device, status);
    }
}
