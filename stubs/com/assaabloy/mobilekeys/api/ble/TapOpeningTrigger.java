// Stand-in for the mobile keys SDK tap trigger: opens a reader once when the phone is held against it.
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class TapOpeningTrigger extends OpeningTrigger {
    /** The signal strength (dBm) of a phone held against the reader. */
    private static final int TAP_RSSI = -45;
    private final Set<String> tapped = new HashSet<>();

    public TapOpeningTrigger(Context context) {
        // The tap needs no more than the signal strength here.
    }

    @Override
    protected synchronized void onReaderUpdate(Reader reader) {
        if (reader.getRssi() < TAP_RSSI) {
            tapped.remove(reader.getName());
        } else if (tapped.add(reader.getName())) {
            openReader(reader, OpeningType.PROXIMITY);
        }
    }

    @Override
    protected synchronized void onReaderLost(Reader reader) {
        tapped.remove(reader.getName());
    }
}
