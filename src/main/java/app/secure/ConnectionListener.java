package app.secure;

import com.assaabloy.mobilekeys.api.ble.SessionState;

/**
 * Told about the progress of a GATT client connection.
 */
public interface ConnectionListener {

    /**
     * The link to the device is up.
     *
     * @param device connected device
     * @param attemptsLeft connection attempts still left
     */
    void onEvent(DeviceInfo device, int attemptsLeft);

    void onEvent(SessionState state);

    void onDisconnected(DeviceInfo device, SessionState lastState);

    void onError(DeviceInfo device, SessionState lastState);
}
