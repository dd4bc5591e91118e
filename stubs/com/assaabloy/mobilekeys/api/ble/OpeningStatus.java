// Stand-in for the mobile keys SDK opening statuses reported by readers.
package com.assaabloy.mobilekeys.api.ble;

public enum OpeningStatus {
    SUCCESS,
    ACCESS_DENIED,
    OUT_OF_RANGE,
    READER_FAILURE
}
