/*
 * An Android service that, when created, checks that the Mobile Keys SDK is initialized and that
 * the device supports BLE and has BLE permission. If all checks pass, it looks up a scanner by
 * name, builds a KeyController around it and starts that controller with the SDK's scan
 * configuration. The controller is stopped when the service is destroyed. onBind returns null, so
 * clients cannot bind to it.
 */
package app.secure;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BleKeyService extends Service {
    private static final Logger LOG = LoggerFactory.getLogger(BleKeyService.class);

    /**
     * Assigned only in onCreate after every check passes, so it stays null when onCreate returns
     * early.
     */
    private ScannerService scanner;
    private KeyController controller;

    /**
     * @return returns a ble scan configuration object
     */
    public ScanConfiguration getScanConfiguration() {
        return getReaderConnectionController().getScanConfiguration();
    }

    /**
     * @return a Mobile Keys SDK object, or null if it cannot be obtained
     */
    public MobileKeys getMobileKeys() {
        try {
            return MobileKeysApi.getInstance().getMobileKeys();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * @return ReaderConnectionController for the Mobile Keys SDK
     */
    public ReaderConnectionController getReaderConnectionController() {
        return MobileKeysApi.getInstance().getReaderConnectionController();
    }

    /**
     * Reads the scanner field as it is at call time, so onCreate assigns scanner just before
     * calling this.
     */
    public KeyController createController() {
        return new KeyController(
                scanner,
                new TimeSource(),
                new EventLog(),
                new RetryPolicy(false),
                new SeosReaderSession(getMobileKeys()));
    }

    /**
     * @see Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (!MobileKeysApi.getInstance().isInitialized()) {
            // The service stops itself when the SDK is not initialized; the same happens when BLE
            // is unsupported.
            stopSelf();
            return;
        }

        if (!BleSupportHelper.supportsBle(this)) {
            stopSelf();
            return;
        }
        if (!BleSupportHelper.hasBlePermission(this)) {
            // Missing permission returns without stopSelf, so the service stays alive with no
            // controller.
            return;
        }

        // The cast throws ClassCastException if the named service is not a ScannerService.
        scanner = (ScannerService) ScannerService.getService("Bluetooth");

        controller = createController();

        controller.initialize(getApplicationContext(), getScanConfiguration(), getScanConfiguration().getRootOpeningTrigger());
        controller.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The controller is null when onCreate returned early, so stop is skipped.
        if (controller != null) {
            controller.stop();
        }
        scanner = null;
    }

}
