/*
 * Builds the HID mobile keys SDK configuration and initializes the shared MobileKeysApi singleton
 * once, then exposes its MobileKeys, reader connection controller and scan configuration through
 * MobileKeysApiFactory. All setup happens in the constructor, so the getters work as soon as an
 * instance exists. Construction throws IllegalStateException if the SDK is still uninitialized
 * after the attempt.
 */
package com.solvitix.hidaccess;

import android.util.Log;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.ScanMode;
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger;
import com.facebook.react.bridge.ReactApplicationContext;
import com.solvitix.hidaccess.mobileKeys.MobileKeysApiFactory;

public class HidInit implements MobileKeysApiFactory {

    private static final String TAG = "HidInit";
    private static final int LOCK_SERVICE_CODE = 2;
    private MobileKeysApi mobileKeysApi;

    public HidInit(ReactApplicationContext context) {
        Log.i(TAG, "initialize HidInit");
        initializeMobileKeysApi(context);
    }


    private void initializeMobileKeysApi(ReactApplicationContext context) {
    	/**
         * Opening triggers used during BLE scanning.
         */
        OpeningTrigger tapTrigger = new TapOpeningTrigger(context);

        // The scan uses a single tap trigger with low RSSI sensitivity and power-saving scanning,
        // and is keyed to the LOCK_SERVICE_CODE value.
        ScanConfiguration scanConfiguration = new ScanConfiguration.Builder(new OpeningTrigger[]{tapTrigger}, LOCK_SERVICE_CODE)
            .setRssiSensitivity(RssiSensitivity.LOW)
            .setScanMode(ScanMode.OPTIMIZE_POWER_CONSUMPTION)
            .build();

        /**
         * API parameters passed to the SDK on initialization.
         */
        ApiConfiguration config = new ApiConfiguration.Builder()
            .setApplicationId("SSHIDACCESS")
            .setApplicationDescription("SolvitixHidAccess module for ssc")
            .build();

        // getInstance returns the process-wide SDK object, so every HidInit shares it.
        mobileKeysApi = MobileKeysApi.getInstance();
        
        // If the SDK was already initialized, initialize is skipped and the configurations built
        // above are discarded unused.
        if (!mobileKeysApi.isInitialized()) {
            mobileKeysApi.initialize(context, config, scanConfiguration);
            // The exception carries no message.
            if (!mobileKeysApi.isInitialized()) {
                /**
                 * The SDK could not be initialized with the given configuration.
                 */
                throw new IllegalStateException();
            }
        } 
    }

    @Override
    public MobileKeys getMobileKeys() {
        return mobileKeysApi.getMobileKeys();
    }

    @Override
    public ReaderConnectionController getReaderConnectionController() {
        return mobileKeysApi.getReaderConnectionController();
    }

    @Override
    public ScanConfiguration getScanConfiguration() {
        // This is read back from the controller rather than taken from the local builder, so it
        // reflects whatever configuration the SDK was actually initialized with.
        return getReaderConnectionController().getScanConfiguration();
    }
}
