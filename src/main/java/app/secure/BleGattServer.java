/*
 * Runs an Android BLE GATT server with one primary service holding one characteristic that clients
 * write to without response and get notifications from. Accepted devices are kept by address with
 * their DeviceSession, and the public on-methods update that map and each session's subscribed
 * flag. Written data goes to a single shared MessageHandler, and any reply it has pending is sent
 * back to the same device as a notification, only if that device is subscribed. Every state change
 * is stored and reported to the dispatcher. startGattServer must succeed first, since several
 * methods use gattServer without checking it.
 */
package app.secure;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Pair;

import com.assaabloy.mobilekeys.api.ble.SessionState;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BleGattServer extends GattServerBase {

    private static final Logger LOG = LoggerFactory.getLogger(BleGattServer.class);

    /**
     * Keyed by device address and holding only devices whose handler accepted them, so events from
     * any other address are ignored.
     */
    private final Map<String, Pair<BluetoothDevice, DeviceSession>> connectedDevices = new HashMap<>();
    private BluetoothGattServer gattServer;
    private UUID serviceUuid;
    private UUID characteristicUuid;
    /**
     * One handler shared by all devices, replaced on each accepted connection and null until the
     * first.
     */
    private MessageHandler messageHandler;
    private GattServerCallback gattCallback;


    public BleGattServer(CallbackDispatcher dispatcher, Context context, SecureStorage eventListener, ServerConfig config) {
        super(dispatcher, context, eventListener, config);
    }

    /**
     * The server counts as open for a device while a GATT server instance exists and the device
     * was accepted.
     */
    private boolean isServerOpen(BluetoothDevice device) {
        if (gattServer != null && connectedDevices.containsKey(device.getAddress())) {
            return true;
        }

        return false;
    }

    /**
     * After incoming data is handled, a pending reply moves the session to TRANSMIT and is
     * notified to the device; otherwise the session waits in RECEIVE for the next write.
     */
    private void transmitMessage(String deviceAddress) {
        if (messageHandler.hasPendingData()) {
            setSessionState(SessionState.TRANSMIT);
            sendData(deviceAddress, messageHandler.getPendingData());
        } else {
            setSessionState(SessionState.RECEIVE);
        }
    }

    /**
     * Swaps in the latest BluetoothDevice object while keeping its session; addresses not already
     * in the map are not added.
     */
    private void refreshDeviceEntry(BluetoothDevice device) {
        Pair entry = connectedDevices.get(device.getAddress());
        if (entry != null) {
            Pair newEntry = new Pair(device, entry.second);
            connectedDevices.put(device.getAddress(), newEntry);
        }
    }

    private SessionState sessionState = SessionState.CLOSED;
    /**
     * Reports to the dispatcher on every call, even when the state is unchanged.
     */
    private void setSessionState(SessionState sessionState) {
        this.sessionState = sessionState;
        getDispatcher().onSessionStateChanged(sessionState);
    }

    @Override
    public void disconnectAllDevices(boolean clearAll) {
        // DISCONNECTING is reported once per device, and the entries stay in the map unless
        // clearAll is set.
        for (Pair<BluetoothDevice, DeviceSession> entry : connectedDevices.values()) {

            entry.first.getAddress();
            gattServer.cancelConnection(entry.first);
            setSessionState(SessionState.DISCONNECTING);
        }

        if (clearAll) {
            clearConnections();
        }
    }

    @Override
    public boolean closeGattServer() {
        // Resets every field startGattServer sets, so a later start builds a fresh server;
        // onServerClosed is reported only if a server existed, yet the result is true either way.
        if (gattServer != null) {
            Integer.valueOf(gattServer.hashCode());
            gattServer.close();

            gattServer = null;
            gattCallback = null;
            connectedDevices.clear();
            serviceUuid = null;
            characteristicUuid = null;

            getDispatcher().onServerClosed();
        }
        return true;
    }

    public void onUnsubscribed(BluetoothDevice device) {
        Pair entry = connectedDevices.get(device.getAddress());
        if (entry != null) {
            ((DeviceSession) entry.second).setSubscribed(false);
            refreshDeviceEntry(device);
            setSessionState( SessionState.UNSUBSCRIBED);
        }
    }

    public void onDeviceConnected(BluetoothDevice device) {

        final DeviceSession clientInfo = new DeviceSession(device.getAddress(), device.getName());

        MessageHandler handler = getDispatcher().createMessageHandler(clientInfo);

        // A missing or refusing handler cancels the connection and adds no entry, so later events
        // from this device are ignored.
        if (handler == null || !handler.accepts(clientInfo)) {
            gattServer.cancelConnection(device);
        } else {
            messageHandler = handler;

            setSessionState(SessionState.CONNECTED);
            // CONNECTED is reported before the entry is stored.
            connectedDevices.put(device.getAddress(), new Pair<>(device, clientInfo));
        }
    }

    public void onDataWritten(BluetoothDevice device, byte[] value) {
        refreshDeviceEntry(device);

        // Writes from devices not in the map, or after closeGattServer, are dropped.
        if (isServerOpen(device)) {

            HexUtils.toHex(value);
            device.getAddress();
            messageHandler.onData(value);
            transmitMessage(device.getAddress());
        } else {
            new StringBuilder("Unexpected characteristic changed , value: ").append(HexUtils.toHex(value))
                    .append(", ignoring!");
        }
    }

    @Override
    public boolean startGattServer() {

        ServerConfig config = getConfig();

        // Both UUIDs come from configured values combined with the same seed through UuidHelper,
        // and are kept so sendData can look the characteristic up again.
        serviceUuid = UuidHelper.buildServiceUuid(config.getServiceUuidValue(), config.getUuidSeed());

        characteristicUuid = UuidHelper.buildCharacteristicUuid(config.getCharacteristicUuidValue(), config.getUuidSeed());

        gattCallback = new GattServerCallback(getDispatcher(), this);
        gattServer = getBluetoothManager().openGattServer(getContext(), gattCallback);

        if (gattServer == null) {
            return false;
        }

        Integer.valueOf(gattServer.hashCode());
        gattCallback.setGattServer(gattServer);

        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Notify carries replies out through sendData, while write-without-response lets clients
        // send data without waiting for an acknowledgement.
        BluetoothGattCharacteristic characteristic =
                new BluetoothGattCharacteristic(
                        characteristicUuid,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(
                UUID.fromString(config.getDescriptorUuidValue()),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);

        // The descriptor starts out holding the notification-enabled value.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        characteristic.addDescriptor(descriptor);
        service.addCharacteristic(characteristic);
        gattServer.addService(service); // this will call callback onServiceAdded

        // Reported right after addService is called, without waiting for the service to be
        // confirmed.
        getDispatcher().onServerOpened();

        return true;
    }

    @Override
    public boolean sendData(String deviceId, byte[] data) {
        Pair entry = connectedDevices.get(deviceId);
        // Unknown or unsubscribed devices get false and nothing is sent.
        if (entry == null || !((DeviceSession) entry.second).isSubscribed()) {
            return false;
        }

        BluetoothGattService gattService = gattServer.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicUuid);

        characteristic.setValue(data);
        // Passing false asks for a notification rather than an indication, so the client returns
        // no confirmation; the result only tells whether sending started.
        boolean notificationStarted = gattServer.notifyCharacteristicChanged((BluetoothDevice) entry.first, characteristic, false);
        Boolean.valueOf(notificationStarted);

        return notificationStarted;
    }

    public void removeDevice(BluetoothDevice device) {

        Pair entry = connectedDevices.get(device.getAddress());

        if (entry != null) {
            connectedDevices.remove(((BluetoothDevice) entry.first).getAddress());

            getDispatcher().onDeviceRemoved((DeviceSession) entry.second);
            // Resets the one handler that every connected device shares.
            messageHandler.reset();
            setSessionState(SessionState.DISCONNECTED);
        }

    }

    public void onDeviceReconnected(BluetoothDevice device) {

        device.getAddress();

        Pair entry = connectedDevices.get(device.getAddress());

        // A known device that reconnects is sent any reply still pending; unknown devices are
        // ignored.
        if (entry != null) {
            refreshDeviceEntry(device);
            transmitMessage(((DeviceSession) entry.second).address());
        }
    }

    public void onSubscribed(BluetoothDevice device) {

        Pair entry = connectedDevices.get(device.getAddress());
        if (entry != null) {
            ((DeviceSession) entry.second).setSubscribed(true);
            setSessionState( SessionState.SUBSCRIBED);
            refreshDeviceEntry(device);
        }
    }

    public void onMtuChanged(BluetoothDevice device, int mtu) {
        refreshDeviceEntry(device);
        // The new MTU goes to the shared handler, from accepted devices only.
        if (connectedDevices.containsKey(device.getAddress())) {
            messageHandler.onMtuChanged(mtu);
        }
    }

}
