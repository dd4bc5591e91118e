package app.secure;

/**
 * A remote device by its MAC address and advertised name.
 */
public class DeviceInfo {
    private final String address;
    private final String name;

    public DeviceInfo(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String address() {
        return address;
    }

    @Override
    public String toString() {
        return name + "[" + address + "]";
    }
}
