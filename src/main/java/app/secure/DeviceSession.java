package app.secure;

/**
 * A client connected to the GATT server, with its notification subscription.
 */
public class DeviceSession extends DeviceInfo {
    private boolean subscribed;

    public DeviceSession(String address, String name) {
        super(address, name);
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }
}
