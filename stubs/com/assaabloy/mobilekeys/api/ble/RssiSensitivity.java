// Stand-in for the mobile keys SDK scan sensitivity: the weakest signal (dBm) at which a reader counts as in range.
package com.assaabloy.mobilekeys.api.ble;

public enum RssiSensitivity {
    LOW(-65),
    NORMAL(-80);

    private final int minimumRssi;

    RssiSensitivity(int minimumRssi) {
        this.minimumRssi = minimumRssi;
    }

    public boolean inRange(int rssi) {
        return rssi >= minimumRssi;
    }
}
