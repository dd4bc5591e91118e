package app.secure;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.SessionState;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for BLE connection implementation over the GATT layer.
 * Encapsulates state transitions, service discovery, notification subscription,
 * fragmented writes and reconnection after failures.
 */
public abstract class GattConnection implements GattEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(GattConnection.class);

    /**
     * Standard descriptor ID required by the Bluetooth SIG Core specification
     * for notifications configuration via Client Characteristic Configuration Descriptor.
     */
    private static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * MTU size to request. The default ATT MTU is 23 bytes.
     */
    public static final int REQUESTED_MTU = 517;

    /**
     * Maximum number of attempts for the connection routine.
     * Each is followed by a disconnection and fresh GATT client initialization.
     */
    private static final int MAX_ATTEMPTS = 3;

    private final Context context;

    private final CallbackDispatcher dispatcher;

    /**
     * Map of supported service and characteristic UUID pairs.
     */
    private final Map<Integer, UuidPair> serviceUuids;

    /**
     * Key of the discovered service in {@link #serviceUuids}.
     */
    private Integer serviceKey = -1;

    private final ConnectionListener listener;

    /**
     * Not null only during connection.
     */
    private MessageHandler messageHandler;

    /**
     * Characteristic used for writes and notifications.
     */
    private BluetoothGattCharacteristic characteristic;

    /**
     * Callback passed to {@link #connectGatt}.
     */
    private GattCallbackTarget callback;

    /**
     * Connection state.
     */
    private SessionState state = SessionState.CLOSED;

    /**
     * Remote (peripheral) Gatt.
     */
    private BluetoothGatt gatt;
    private DeviceInfo targetDevice;

    private final ConnectionOptions connectionOptions;

    /**
     * Decremented in connect before connectGatt. Reset to MAX_ATTEMPTS by closeGatt and when the
     * attempts run out.
     */
    private int connectAttemptsLeft = MAX_ATTEMPTS;

    /**
     * When to request the connection priority.
     */
    private final ConnectionOptions.PriorityPhase priorityTiming;

    /**
     * Creates a new abstract connection.
     *
     * @param context context
     * @param dispatcher dispatches asynchronous callbacks
     * @param serviceUuids supported service and characteristic UUIDs
     * @param listener connection listener
     * @param connectionOptions connection options
     * @param priorityTiming when to request the connection priority
     */
    public GattConnection(Context context,
                          CallbackDispatcher dispatcher,
                          Map<Integer, UuidPair> serviceUuids,
                          ConnectionListener listener,
                          ConnectionOptions connectionOptions,
                          ConnectionOptions.PriorityPhase priorityTiming) {
        this.context = context;
        this.dispatcher = dispatcher;
        this.serviceUuids = serviceUuids;
        this.listener = listener;
        this.connectionOptions = connectionOptions;
        this.priorityTiming = priorityTiming;
    }

    /**
     * Accesses the communication characteristic UUID of the discovered service.
     *
     * @return characteristic UUID
     */
    private UUID getCharacteristicUuid() {
        // Valid only after onServicesDiscovered has set serviceKey to a key that matched a
        // discovered service.
        return serviceUuids.get(serviceKey)
                .getCharacteristicUuid();
    }

    /**
     * Enables notifications for the communication characteristic.
     *
     * @param gatt current GATT to use
     */
    private void subscribeToNotifications(BluetoothGatt gatt) throws GattException {
        final UUID characteristicUuid = getCharacteristicUuid();
        characteristic = gatt
                .getService(getServiceUuid())
                .getCharacteristic(characteristicUuid);

        if (characteristic == null) {
            throw new GattException("Could not find characteristic", true);
        }

        // Fragments are written without an ATT write response.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        if (characteristic == null) {
            throw new GattException("Could not find notify characteristic " + characteristicUuid);
        }

        // Request notifications for the characteristic
        LOG.debug("Enabling characteristic notifications for {}", characteristicUuid);
        // On Android this only enables local delivery of notifications. The peer is told
        // separately by the descriptor write below.
        gatt.setCharacteristicNotification(characteristic, true);

        final BluetoothGattDescriptor descriptor = characteristic
                .getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
        LOG.debug("Writing descriptor for characteristic: {}", descriptor.getCharacteristic().getUuid());
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // False means the write was not started. The state stays at its previous value, because
        // SUBSCRIBING is only set after a successful call.
        if (!gatt.writeDescriptor(descriptor)) {
            throw new GattException("Unable to write to descriptor (subscribe to characteristic update notifications): " + CLIENT_CONFIG_DESCRIPTOR_UUID.toString());
        }

        setState(SessionState.SUBSCRIBING);
    }

    /**
     * Retrieves the BluetoothDevice associated with the given MAC address.
     *
     * @param context context
     * @param address MAC address of the remote device
     * @return peripheral device instance
     * @throws IllegalArgumentException if the MAC address is invalid
     */
    private BluetoothDevice getRemoteDevice(Context context, String address) {
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return bluetoothAdapter.getRemoteDevice(address);
    }

    /**
     * Checks if the device calling the callback method
     * is the one the client has set up.
     *
     * @param gatt GATT client
     * @return true if authentic
     */
    private boolean isCurrentDevice(BluetoothGatt gatt) {
        final DeviceInfo currentDevice = getTargetDevice();
        // False when no target is set, e.g. after closeGatt cleared it. Events are matched by
        // device address.
        return (currentDevice != null && gatt.getDevice().getAddress().equals(currentDevice.address()));
    }

    /**
     * Attempts to recover from connection errors by reconnecting GATT.
     *
     * @param status status code of the connection error
     */
    private void reconnectAfterFailure(int status) {
        // With MAX_ATTEMPTS = 3, the first connect leaves 2. Failures then reconnect with 2 and 1
        // left, and the 200 ms pause comes before the third connect. A failure at 0 gives up.
        if (connectAttemptsLeft > 0) {
            // Keep the target and the handler for the reconnect
            final DeviceInfo currentDevice = targetDevice;
            // connect reassigns these fields, so the locals carry the target and handler across
            // the close.
            final MessageHandler currentMessageHandler = messageHandler;

            currentMessageHandler.receiveBuffer();

            // The old client is disconnected and closed; connect creates a fresh GATT client for
            // the next attempt.
            gatt.disconnect();
            gatt.close();

            // Reconnect
            if (connectAttemptsLeft == 1) {
                try {
                    // Short delay before the last attempt
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }

            connect(currentDevice, currentMessageHandler);
        } else {
            // Reports the failure to the listener and closes the client, as any final disconnect.
            handleDisconnected(status);
            // Reset so a later connect starts with the full attempt budget. The client is closed
            // by now, so onError ignores the exception.
            connectAttemptsLeft = MAX_ATTEMPTS;
            throw new GattException("Failed to connect after " + MAX_ATTEMPTS + " attempts", true);
        }
    }

    /**
     * Overrides in subclasses for client or server specific connection priority requests.
     *
     * @param gatt GATT client
     * @param priority connection priority
     */
    public abstract void requestConnectionPriority(BluetoothGatt gatt, int priority);

    /**
     * Handler for the new connection status.
     * Starts service discovery.
     *
     * @param gatt GATT client
     */
    private void handleConnected(BluetoothGatt gatt) {
        setState(SessionState.CONNECTED);

        if (priorityTiming == ConnectionOptions.PriorityPhase.AFTER_CONNECTED) {
            // The BEFORE_CONNECTED timing is handled in connect instead, so priority is requested
            // once per connection.
            requestConnectionPriority(this.gatt, connectionOptions.getConnectionPriority());
        }

        // Reports the attempts left, e.g. 2 when the first connect succeeds.
        listener.onEvent(targetDevice, connectAttemptsLeft);

        // Begin service discovery
        discoverServices(gatt);
    }

    /**
     * Handler for the disconnected state.
     *
     * @param status status code of the connection error
     */
    private void handleDisconnected(int status) {
        // GATT_SUCCESS on disconnect is treated as a regular disconnect. Any other status is
        // reported as an error.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The listener receives the state before it is overwritten with DISCONNECTED below.
            listener.onDisconnected(targetDevice, state);
        } else {
            listener.onError(targetDevice, state);
        }

        setState(SessionState.DISCONNECTED);

        // Moves the state on to CLOSED and clears the per-connection fields.
        closeGatt();
    }

    /**
     * Creates the callback that receives the GATT events of this connection.
     *
     * @return new GATT callback
     */
    public GattCallbackTarget createGattCallback() {
        return new BluetoothGattCallbackAdapter(dispatcher, this);
    }

    /**
     * Returns the message handler of the current connection.
     *
     * @return message handler assigned to this connection
     */
    public MessageHandler getMessageHandler() {
        return messageHandler;
    }

    /**
     * Begins GATT service discovery.
     *
     * @param gatt GATT client
     */
    private void discoverServices(BluetoothGatt gatt) {
        if (!gatt.discoverServices()) {
            throw new GattException("Start discover services failed", true);
        }

        setState(SessionState.DISCOVERING);
    }


    /**
     * Writes single fragment to the client device.
     *
     * @param fragment bytes to send
     */
    private void writeFragment(BluetoothGatt gatt, byte[] fragment) {
        // TRANSMIT is set before every fragment write, not only the first.
        setState(SessionState.TRANSMIT);

        characteristic.setValue(fragment);

        if (!gatt.writeCharacteristic(characteristic)) {
            throw new GattException("Failed to write to characteristic, fragment: " + HexUtils.toHex(fragment), true);
        }
    }

    /**
     * Accesses the UUID of the discovered service.
     *
     * @return service UUID
     */
    private UUID getServiceUuid() {
        return serviceUuids.get(serviceKey)
                .getServiceUuid();
    }

    /**
     * Overrides in subclasses for client or server specific MTU sizing.
     *
     * @param mtu negotiated MTU size
     */
    public abstract void applyMtu(int mtu);

    /**
     * Creates a corresponding connection implementation for this role.
     *
     * @param device remote device
     * @param target remote callback API
     * @return Bluetooth client
     */
    public abstract BluetoothGatt connectGatt(BluetoothDevice device, GattCallbackTarget target);

    public ConnectionOptions getConnectionOptions() {
        return connectionOptions;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Attempts to close the GATT local profile database.
     *
     * @return true if successful
     */
    public boolean closeGatt() {
        if (gatt != null) {
            try {
                // Priority is put back to balanced before the client is released.
                requestConnectionPriority(gatt, BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                gatt.close();
                return true;
            } catch (RuntimeException e) {
                // Do nothing
            } finally {
                // The finally block runs on success and on a swallowed exception alike. Either way
                // the connection ends CLOSED, with the handler, target and attempt count reset.
                // connect assigns messageHandler before gatt, so it is set whenever gatt is.
                gatt = null;
                callback = null;
                targetDevice = null;
                messageHandler.receiveBuffer();
                messageHandler = null;
                connectAttemptsLeft = MAX_ATTEMPTS;
                setState(SessionState.CLOSED);
            }
        }

        // False when there was no client or close threw.
        return false;
    }


    /**
     * Requests physical layer disconnection.
     */
    public void disconnect() {
        if (gatt != null) {
            try {
                // Blocks the caller for 100 ms. Completion arrives later as STATE_DISCONNECTED in
                // onConnectionStateChange.
                Thread.sleep(100L);
                setState(SessionState.DISCONNECTING);
                gatt.disconnect();
            } catch (RuntimeException | InterruptedException e) {
                // Do nothing
            }
        }
    }

    public void onCharacteristicReady(BluetoothGatt gatt) {
        // Readiness to write takes the same path as a finished write: send the next fragment or
        // switch to RECEIVE.
        onCharacteristicWritten(gatt);
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // The status is not checked. The reported mtu is applied and subscription follows either
        // way.
        applyMtu(mtu);
        setState(SessionState.MTU_UPDATED);
        subscribeToNotifications(gatt);
    }

    /**
     * Overrides in subclasses for client or server specific setup message
     * processes.
     *
     * @param gatt GATT client
     * @return true if the subscription waits for further setup
     */
    public abstract boolean needsConnectionSetup(BluetoothGatt gatt);

    /**
     * Updates the state and notifies the listener.
     *
     * @param state new state to set
     */
    public void setState(SessionState state) {
        this.state = state;
        // Every call notifies the listener, including repeats of the same state.
        listener.onEvent(state);
    }

    /**
     * Writes the next payload fragment, or switches to receiving when none is left.
     *
     * @param gatt GATT client
     */
    private void onCharacteristicWritten(BluetoothGatt gatt) {
        if (messageHandler == null) {
            // Null after closeGatt, so late write or notification callbacks do nothing.
            return;
        }

        if (messageHandler.hasMorePayloads()) {
            writeFragment(gatt, messageHandler.nextPayload());
        } else {
            // All outgoing fragments are sent; the connection now waits for notifications.
            setState(SessionState.RECEIVE);
        }
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Late discovery results after a final state are ignored.
        if (!isActive()) {
            return;
        }

        BluetoothGattService service = null;
        // The first matching entry in the map's iteration order wins. That order depends on the
        // Map implementation passed to the constructor.
        for (Map.Entry<Integer, UuidPair> entry : serviceUuids.entrySet()) {
            service = gatt.getService(entry.getValue().getServiceUuid());
            if (service != null) {
                serviceKey = entry.getKey();
                break;
            }
        }

        if (service == null) {
            throw new GattException("Discover services failed. Fail fast");
        }

        setState(SessionState.DISCOVERED);

        // A subclass returning true takes over subscription; onMtuChanged also subscribes.
        if (!needsConnectionSetup(gatt)) {
            subscribeToNotifications(gatt);
        }
    }


    /**
     * Indicates whether this connection is still active (not in any final state).
     *
     * @return true if not in a final state.
     */
    public boolean isActive() {
        return !state.isFinal();
    }

    /**
     * Connects to the given device.
     *
     * @param device target device
     * @param messageHandler handler of the messages for this connection
     * @return true if a connection was started
     */
    public boolean connect(DeviceInfo device, MessageHandler messageHandler) {
        // A null device fails here, before any field is assigned.
        device.address();
        this.messageHandler = messageHandler;

        // When this returns false nothing is started, but messageHandler has already been
        // replaced.
        if (messageHandler.hasMorePayloads(device)) {
            setState(SessionState.CONNECTING);

            // Connect
            final BluetoothDevice bluetoothDevice = getRemoteDevice(context, device.address());
            this.callback = createGattCallback();
            // Counted before connectGatt, so an attempt that throws still uses up one try.
            connectAttemptsLeft--;
            gatt = connectGatt(bluetoothDevice, this.callback);
            // Set after connectGatt. Any state event checked before this line fails
            // isCurrentDevice and is dropped.
            this.targetDevice = device;

            if (priorityTiming == ConnectionOptions.PriorityPhase.BEFORE_CONNECTED) {
                requestConnectionPriority(gatt, connectionOptions.getConnectionPriority());
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the target device of this connection.
     *
     * @return target device
     */
    public DeviceInfo getTargetDevice() {
        return targetDevice;
    }

    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (!isCurrentDevice(gatt)) {
            // Ignore invalid events
            return;
        }

        if (!isActive()) {
            return;
        }

        // Connected counts only with a success status. Other newState values, such as connecting,
        // are ignored.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            handleConnected(gatt);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && (state.canReconnect())) {
            reconnectAfterFailure(status);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            handleDisconnected(status);
        }
    }

    @Override
    public void onError(BluetoothGatt gatt, GattException e) {
        // Identity check: errors from a client that has since been replaced are ignored.
        if (gatt != this.gatt) {
            return;
        }

        // Captured first, because teardown after the disconnect clears targetDevice.
        DeviceInfo device = targetDevice;
        disconnect();
        listener.onError(device, state);
    }

    public void onNotification(BluetoothGatt gatt, byte[] value) {
        if (isCurrentDevice(gatt)) {
            // Each notification is one incoming fragment. onCharacteristicWritten then either
            // sends a pending outgoing fragment or stays in RECEIVE.
            messageHandler.startReceiving();

            messageHandler.appendFragment(value);
            onCharacteristicWritten(gatt);
        }
        else {
            // Ignore.
            LOG.error("Unexpected characteristic changed , value: " + HexUtils.toHex(value) + ", ignoring!");
        }
    }
}
