// Stand-in for the mobile keys SDK reader value: a reader seen while scanning, by name and signal strength.
package com.assaabloy.mobilekeys.api.ble;

public class Reader {
    private final String name;
    private final int rssi;

    public Reader(String name, int rssi) {
        this.name = name;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }
}
