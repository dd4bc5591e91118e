package app.secure;

import android.os.Handler;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ble.SessionState;

/**
 * Runs Bluetooth callbacks on one looper thread and receives the GATT server's events.
 */
public abstract class CallbackDispatcher {

    private final Handler handler;

    public CallbackDispatcher(Looper looper) {
        this.handler = new Handler(looper);
    }

    public void dispatch(Runnable task) {
        handler.post(task);
    }

    /**
     * @param device newly connected client
     * @return the handler for the client's messages, or null to refuse it
     */
    public abstract MessageHandler createMessageHandler(DeviceSession device);

    public abstract void onSessionStateChanged(SessionState state);

    public abstract void onServerOpened();

    public abstract void onServerClosed();

    public abstract void onDeviceRemoved(DeviceSession device);
}
