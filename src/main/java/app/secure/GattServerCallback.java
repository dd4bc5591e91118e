/*
 * Forwards BLE GATT server events to a delegate by wrapping each one in a Runnable and posting it
 * through a dispatcher, so delegate methods run wherever the dispatcher runs them rather than on
 * the calling thread. Write requests that need an answer are acknowledged at once with
 * GATT_SUCCESS, echoing the written bytes, without waiting for the delegate. The server handle
 * must be set through setGattServer before such a request arrives, since responses are sent
 * through it. Enabling notifications marks the device as subscribed and ready to notify, and each
 * later successful notification marks it ready again.
 */
package app.secure;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothProfile;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GATT server callback that forwards server events to a {@link GattServerDelegate}
 * through the {@link CallbackDispatcher}.
 */
public class GattServerCallback extends GattServerCallbackBase {
    private static final Logger LOG = LoggerFactory.getLogger(GattServerCallback.class);

    private BluetoothGattServer gattServer;

    /**
     * Held weakly so this callback does not by itself keep the dispatcher reachable.
     */
    private final WeakReference<CallbackDispatcher> dispatcherRef;

    private final GattServerDelegate delegate;

    public GattServerCallback(CallbackDispatcher dispatcher, GattServerDelegate delegate) {
        this.dispatcherRef = new WeakReference<>(dispatcher);
        this.delegate = delegate;
    }

    public void setGattServer(BluetoothGattServer gattServer) {
        this.gattServer = gattServer;
    }

    @Override
    public void onCharacteristicWriteRequest(final BluetoothDevice device,
                                             int requestId,
                                             BluetoothGattCharacteristic characteristic,
                                             boolean preparedWrite,
                                             boolean responseNeeded,
                                             int offset,
                                             final byte[] value) {
        super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);

        // The delegate sees the bytes only when the dispatcher runs this task, which may be after
        // the response below has already been sent.
        dispatcherRef.get().dispatch(new Runnable() {
            @Override
            public void run() {
                delegate.onDataReceived(device, value);
            }
        });

        if (responseNeeded) {
            // Acknowledges with offset 0 and the received bytes, whatever offset or prepared-write
            // flag the request carried.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
        }
    }

    @Override
    public void onConnectionStateChange(final BluetoothDevice device, int status, final int newState) {
        super.onConnectionStateChange(device, status, newState);

        dispatcherRef.get().dispatch(new Runnable() {
            @Override
            public void run() {
                // Only the connected and disconnected states reach the delegate; intermediate
                // states are dropped.
                switch(newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        delegate.onDeviceConnected(device);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        delegate.onDeviceDisconnected(device);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onDescriptorWriteRequest(final BluetoothDevice device,
                                         int requestId,
                                         BluetoothGattDescriptor descriptor,
                                         boolean preparedWrite,
                                         boolean responseNeeded,
                                         int offset,
                                         final byte[] value) {
        super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

        // Arrays.equals compares contents, so any array holding the same bytes as the enable
        // constant matches. A written value matching neither constant is still answered below but
        // is not forwarded to the delegate.
        if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value)) {
            LOG.info("Subscribe device to notifications: " + device);
            dispatcherRef.get().dispatch(new Runnable() {
                @Override
                public void run() {
                    // Both calls share one task, so the delegate is told it may notify immediately
                    // after learning of the subscription, with no other dispatched event in
                    // between.
                    delegate.onSubscribed(device);
                    delegate.onReadyToNotify(device);
                }
            });
        } else if (Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, value)) {
            LOG.info("Unsubscribe device from notifications: " + device);
            dispatcherRef.get().dispatch(new Runnable() {
                @Override
                public void run() {
                    delegate.onUnsubscribed(device);
                }
            });
        }

        if (responseNeeded) {
            // Stores the written value on the descriptor before answering, so the local descriptor
            // reflects what the client set.
            descriptor.setValue(value);
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
        }
    }

    @Override
    public void onMtuChanged(final BluetoothDevice device, final int mtu) {
        dispatcherRef.get().dispatch(new Runnable() {
            @Override
            public void run() {
                delegate.onMtuChanged(device, mtu);
            }
        });
    }

    @Override
    public void onNotificationSent(final BluetoothDevice device, final int status) {
        super.onNotificationSent(device, status);
        dispatcherRef.get().dispatch(new Runnable() {
            @Override
            public void run() {
                // Readiness is signalled again only after a successful send; a failed notification
                // leaves the delegate without this signal.
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    delegate.onReadyToNotify(device);
                }
            }
        });
    }

    /**
     * Static accessor that reads the delegate of the given callback.
     */
    public static GattServerDelegate getDelegate(GattServerCallback callback) {
        return callback.delegate;
    }
}
