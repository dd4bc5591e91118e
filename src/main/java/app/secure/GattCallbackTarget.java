package app.secure;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

/**
 * GATT client callback that hands each event to a {@link GattEventListener} on the dispatcher.
 * A {@link GattException} thrown while handling an event goes to the listener's onError.
 */
public abstract class GattCallbackTarget extends BluetoothGattCallback {

    private final CallbackDispatcher dispatcher;
    private final GattEventListener listener;

    protected GattCallbackTarget(CallbackDispatcher dispatcher, GattEventListener listener) {
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    protected GattEventListener getListener() {
        return listener;
    }

    protected void deliver(final BluetoothGatt gatt, final Runnable event) {
        dispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                try {
                    event.run();
                } catch (GattException e) {
                    listener.onError(gatt, e);
                }
            }
        });
    }
}
