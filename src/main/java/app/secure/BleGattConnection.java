/*
 * Adapts the base GATT connection to the Lollipop-level Bluetooth APIs. connectGatt opens the
 * link, using the auto-connect choice from the options. The priority and MTU requests each record
 * the matching session state with requestState before they call into BluetoothGatt.
 */
package app.secure;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build.VERSION_CODES;

import com.assaabloy.mobilekeys.api.ble.SessionState;
import com.assaabloy.mobilekeys.api.ble.util.GattErrors;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(VERSION_CODES.LOLLIPOP)
public class BleGattConnection extends BaseGattConnection {
    private static final Logger log = LoggerFactory.getLogger(BleGattConnection.class);

    public BleGattConnection(Context context, CallbackDispatcher callbackDispatcher, Map<Integer, UuidPair> uuidMapping, ConnectionListener listener, ConnectionOptions opts, ConnectionOptions.PriorityPhase phase) {
        super(context, callbackDispatcher, uuidMapping, listener, opts, phase);
    }

    @Override
    public void setConnectionStateOrdinal(int state) {
        getConnectionStateSetter().setState(state);
    }

    @Override
    public BluetoothGatt connectGatt(BluetoothDevice device, GattCallbackTarget target) {
        // The context and the options both come from base-class accessors, so this connection adds
        // no settings of its own.
        return device.connectGatt(getContextForGatt(), getOptionsForGatt().autoConnect(), target);
    }

    @Override
    public void requestPriority(BluetoothGatt gatt, int priority) {
        // A priority of -1 (the same value as ConnectionOptions.FLAG_NONE) skips both the
        // session-state change and the request.
        if (priority != -1) {
            GattErrors.connectionPriorityToString(priority);
            requestState(SessionState.REQUEST_CONNECTION_PRIORITY);
            gatt.requestConnectionPriority(priority);
        }

    }

    @Override
    public boolean requestMtu(BluetoothGatt gatt) {
        // With MTU negotiation off, this returns false and leaves the session state alone.
        // Otherwise it returns what gatt.requestMtu reports, which is whether the stack accepted
        // the request.
        if (getOptionsForGatt().shouldNegotiateMtu()) {
            Integer.valueOf(REQUESTED_MTU);
            requestState(SessionState.REQUESTING_MTU_UPDATE);
            return gatt.requestMtu(REQUESTED_MTU);
        } else {
            return false;
        }
    }
}
