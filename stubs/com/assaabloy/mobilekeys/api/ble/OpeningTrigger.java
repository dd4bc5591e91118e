// Stand-in for the mobile keys SDK opening trigger: told of readers seen and lost while scanning, it decides when to open one.
package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.MobileKeysApi;

public abstract class OpeningTrigger {

    /** A reader in range was seen, or seen again with a new signal strength. */
    protected void onReaderUpdate(Reader reader) {
    }

    /** A reader went out of range, or scanning stopped. */
    protected void onReaderLost(Reader reader) {
    }

    /** Asks the reader connection controller to open the reader; the outcome comes as a broadcast. */
    protected final void openReader(Reader reader, OpeningType openingType) {
        MobileKeysApi.getInstance().getReaderConnectionController().openReader(reader, openingType);
    }
}
