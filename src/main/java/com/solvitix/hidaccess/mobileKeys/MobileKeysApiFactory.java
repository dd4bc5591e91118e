/*
 * Three accessors for the SDK's MobileKeys, reader connection controller and scan configuration,
 * implemented by HidInit and the React module.
 */
package com.solvitix.hidaccess.mobileKeys;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

public interface MobileKeysApiFactory {

    MobileKeys getMobileKeys();

    ReaderConnectionController getReaderConnectionController();

    ScanConfiguration getScanConfiguration();

}
