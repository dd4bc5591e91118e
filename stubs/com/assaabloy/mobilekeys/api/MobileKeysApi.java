// Stand-in for the mobile keys SDK entry point: a process-wide singleton that hands on to the project's own
// internals (app.secure.MobileKeysFactoryImpl over a secure element connection from app.secure.ConnectionProvider).
package com.assaabloy.mobilekeys.api;

import android.content.Context;
import android.util.Log;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import app.secure.ApiEnvironment;
import app.secure.AppConfig;
import app.secure.ConnectionProvider;
import app.secure.ErrorReporter;
import app.secure.MobileKeysFactoryImpl;

public final class MobileKeysApi {
    private static final String TAG = "MobileKeysApi";
    private static final MobileKeysApi INSTANCE = new MobileKeysApi();

    private MobileKeysFactoryImpl mobileKeysFactory;
    private ReaderConnectionController readerConnectionController;

    private MobileKeysApi() {
    }

    public static MobileKeysApi getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isInitialized() {
        return mobileKeysFactory != null;
    }

    /**
     * Initializes the SDK on the application context. When the project's internals can't be built,
     * it stays uninitialized (isInitialized() is false).
     */
    public synchronized void initialize(Context context, ApiConfiguration apiConfiguration, ScanConfiguration scanConfiguration) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            SecureElementConnection connection = new ConnectionProvider(appContext).createConnection();
            mobileKeysFactory = new MobileKeysFactoryImpl(apiConfiguration, connection,
                    new ApiEnvironment(appContext, apiConfiguration), new AppConfig(appContext), new ErrorReporter());
            readerConnectionController = new ReaderConnectionController(appContext, scanConfiguration);
        } catch (RuntimeException e) {
            Log.e(TAG, "Initialization failed", e);
            mobileKeysFactory = null;
            readerConnectionController = null;
        }
    }

    /** Forgets the initialization, stopping any scan (a new run of the host starts from here). */
    public synchronized void reset() {
        if (readerConnectionController != null) {
            readerConnectionController.stopScanning();
        }
        mobileKeysFactory = null;
        readerConnectionController = null;
    }

    public synchronized MobileKeys getMobileKeys() {
        if (mobileKeysFactory == null) {
            throw new IllegalStateException("MobileKeysApi is not initialized");
        }
        return mobileKeysFactory.getMobileKeys();
    }

    public synchronized ReaderConnectionController getReaderConnectionController() {
        if (readerConnectionController == null) {
            throw new IllegalStateException("MobileKeysApi is not initialized");
        }
        return readerConnectionController;
    }
}
