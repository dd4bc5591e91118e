package app.secure;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Base of a GATT server: its settings and the delegate events that the server handles under its
 * own names (written data, removal of a device, a pending response to send).
 */
public abstract class GattServerBase implements GattServerDelegate {

    private final CallbackDispatcher dispatcher;
    private final Context context;
    /** The key event sink the server was given (NoOpEventListener when events are not kept). */
    private final SecureStorage eventListener;
    private final ServerConfig config;

    public GattServerBase(CallbackDispatcher dispatcher, Context context, SecureStorage eventListener, ServerConfig config) {
        this.dispatcher = dispatcher;
        this.context = context;
        this.eventListener = eventListener;
        this.config = config;
    }

    public abstract boolean startGattServer();

    public abstract boolean closeGattServer();

    public abstract boolean sendData(String deviceId, byte[] data);

    public abstract void disconnectAllDevices(boolean clearAll);

    public abstract void onDataWritten(BluetoothDevice device, byte[] value);

    public abstract void removeDevice(BluetoothDevice device);

    /**
     * Sends what is pending for a known device.
     */
    public abstract void onDeviceReconnected(BluetoothDevice device);

    @Override
    public void onDataReceived(BluetoothDevice device, byte[] value) {
        onDataWritten(device, value);
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        removeDevice(device);
    }

    @Override
    public void onReadyToNotify(BluetoothDevice device) {
        onDeviceReconnected(device);
    }

    /**
     * Removes every device the system still reports as connected to the GATT server.
     */
    public void clearConnections() {
        for (BluetoothDevice device : getBluetoothManager().getConnectedDevices(BluetoothProfile.GATT_SERVER)) {
            removeDevice(device);
        }
    }

    public BluetoothManager getBluetoothManager() {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public CallbackDispatcher getDispatcher() {
        return dispatcher;
    }

    public Context getContext() {
        return context;
    }

    public ServerConfig getConfig() {
        return config;
    }
}
