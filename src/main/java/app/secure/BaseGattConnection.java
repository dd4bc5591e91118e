package app.secure;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.SessionState;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;

/**
 * Client role of {@link GattConnection}: priority and MTU requests go to the subclass, the
 * negotiated MTU sizes the message handler's fragments.
 */
public abstract class BaseGattConnection extends GattConnection {

    private final ConnectionStateSetter stateSetter = new ConnectionStateSetter();

    public BaseGattConnection(Context context, CallbackDispatcher dispatcher, Map<Integer, UuidPair> serviceUuids,
                              ConnectionListener listener, ConnectionOptions options,
                              ConnectionOptions.PriorityPhase phase) {
        super(context, dispatcher, serviceUuids, listener, options, phase);
    }

    /**
     * Sets the connection state by its ordinal in {@link SessionState}.
     */
    public abstract void setConnectionStateOrdinal(int state);

    /**
     * Requests the connection priority; -1 requests none.
     */
    public abstract void requestPriority(BluetoothGatt gatt, int priority);

    /**
     * Starts the MTU exchange.
     *
     * @return true if an MTU exchange was started; subscription then follows onMtuChanged
     */
    public abstract boolean requestMtu(BluetoothGatt gatt);

    @Override
    public void requestConnectionPriority(BluetoothGatt gatt, int priority) {
        requestPriority(gatt, priority);
    }

    @Override
    public boolean needsConnectionSetup(BluetoothGatt gatt) {
        return requestMtu(gatt);
    }

    @Override
    public void applyMtu(int mtu) {
        getMessageHandler().onMtuChanged(mtu);
    }

    public void requestState(SessionState state) {
        setConnectionStateOrdinal(state.ordinal());
    }

    public ConnectionStateSetter getConnectionStateSetter() {
        return stateSetter;
    }

    public Context getContextForGatt() {
        return getContext();
    }

    public ConnectionOptions getOptionsForGatt() {
        return getConnectionOptions();
    }

    public final class ConnectionStateSetter {
        public void setState(int ordinal) {
            BaseGattConnection.this.setState(SessionState.values()[ordinal]);
        }
    }
}
