/*
 * Exposes the HID mobile keys SDK to React Native JavaScript: SDK startup, endpoint setup by
 * invitation code, BLE scanning with HCE, and opening the closest lock. intializeMobileKeysSdk
 * must run first, because every other method reads the fields it sets. Startup and setup results
 * come back through this class's own MobileKeysCallback methods, which chain into
 * onStartUpComplete and onEndpointSetUpComplete and report keys, commands or errors to JavaScript
 * through Util.callJSfunction. Scanner start and stop share one serial executor, while lock
 * opening and key loading each run on a new thread.
 */
package com.solvitix.hidaccess;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.solvitix.hidaccess.mobileKeys.MobileKeysApiFacade;
import com.solvitix.hidaccess.mobileKeys.MobileKeysApiFactory;
import com.solvitix.hidaccess.notification.UnlockNotification;
import com.solvitix.hidaccess.reader.HidReader;
import com.solvitix.hidaccess.trigger.ClosestLock;
import com.solvitix.hidaccess.util.Util;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class RNSsHidaccessModule extends ReactContextBaseJavaModule implements MobileKeysApiFacade , MobileKeysCallback{

    private static final String TAG = RNSsHidaccessModule.class.getCanonicalName();
    private final ReactApplicationContext reactContext;
    private MobileKeysApiFactory mobileKeysApiFactory;
    private HidReader hidReader;
    private MobileKeys mobileKeys;
    /**
     * This and scanConfiguration are cached once at initialization and returned by the getters
     * below, whereas getMobileKeys asks the factory on each call.
     */
    private ReaderConnectionController readerConnectionController;
    private ScanConfiguration scanConfiguration;
    /**
     * The listener ignores range changes. The trigger is added to the root opening trigger while
     * scanning, removed on stop, and used to open the nearest reader on demand.
     */
    private ClosestLock closestLockTrigger = new ClosestLock(new ClosestLock.LockInRangeListener() {
        @Override
        public void onLockInRange(boolean isInLockRange) {
        }
    });

    /** Runs the scanner's start and stop work one at a time, in call order; its thread ends when idle. */
    private final ExecutorService scannerExecutor =
            new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public RNSsHidaccessModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "RNSsHidaccess";
    }


    @ReactMethod
    public void intializeMobileKeysSdk() {
        mobileKeysApiFactory = new HidInit(reactContext);
        hidReader = new HidReader(reactContext);
        mobileKeys = mobileKeysApiFactory.getMobileKeys();
        // This module is the callback, so a successful startup reaches
        // handleMobileKeysTransactionCompleted and then onStartUpComplete. A failure reaches
        // handleMobileKeysTransactionFailed.
        mobileKeys.applicationStartup(this);
        readerConnectionController = mobileKeysApiFactory.getReaderConnectionController();
        // The value comes through the reader connection controller, so it is the configuration the
        // SDK is really using.
        scanConfiguration = mobileKeysApiFactory.getScanConfiguration();
    }

    @ReactMethod
    public void destroyListeners() {
        hidReader.destroyHidReaders();
    }

    /**
     * Sets up an endpoint using an invitation code.
     */
    @ReactMethod
    public void endPointSetupUsingInvitationCode(@Nonnull String invitationCode) {
        Log.d(TAG, "Endpoint setup started");
        // This also uses this module as callback, so a completed setup follows the same
        // onStartUpComplete path as startup. That path then finds the endpoint set up and requests
        // an update.
        mobileKeysApiFactory.getMobileKeys().endpointSetup(this, invitationCode);
    }

    
    /**
     * Starts Bluetooth scanner for opening lock
     */
    @ReactMethod
    public void startScanning() {
        // Runs on the scanner thread, after any earlier start or stop, and returns to the caller at
        // once.
        Thread scannerStartThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // When Bluetooth is off, enable() is only requested, and the scanner starts right
                // away without waiting for the adapter to turn on.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if(bluetoothAdapter.isEnabled()) {
                    startScanner();
                } else {
                    bluetoothAdapter.enable();
                    startScanner();
                }
            }
            
            public void startScanner() {
                Log.d(TAG, "Starting BLE service and enabling HCE");
                // Paired with the removal in stopScanning, so the closest-lock trigger belongs to
                // the root opening trigger only between a start and a stop.
                mobileKeysApiFactory.getScanConfiguration().getRootOpeningTrigger().add(closestLockTrigger);
                readerConnectionController.enableHce();

                Notification notification = UnlockNotification.create(reactContext);
                // Foreground scanning needs a notification that stays shown while it runs.
                readerConnectionController.startForegroundScanning(notification);
            }

        }, "scannerStartThread");
    
        // The Thread object serves only as a Runnable. The executor calls its run method on its
        // own worker, so this thread is never started and its name does not apply.
        scannerExecutor.execute(scannerStartThread);
    }

    @ReactMethod
    public void stopScanning() {

        Thread scannerStopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Stoping BLE service and disabling HCE");
                // Undoes startScanner's steps: removes the trigger, stops scanning, then disables
                // HCE.
                mobileKeysApiFactory.getScanConfiguration().getRootOpeningTrigger().remove(closestLockTrigger);
                readerConnectionController.stopScanning();
                readerConnectionController.disableHce();
            }
        }, "scannerStopThread");

        scannerExecutor.execute(scannerStopThread);
    }

    /**
     * Opens the closest lock. If scanning is not running or Bluetooth is off, it enables
     * Bluetooth, restarts the scanner and opens the lock after a short delay.
     */
    @ReactMethod
    public void openClosestLock() {
        Thread openLockThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // A restart happens when either scanning is off or Bluetooth is off. Otherwise
                    // the lock is opened at once on this thread.
                    if (!readerConnectionController.isScanning() || !bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                        // Both calls return at once; the stop runs before the start on the scanner
                        // thread.
                        stopScanning();
                        startScanning();

                        Thread delayedOpenThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The one-second wait counts from queuing the stop and start,
                                    // not from the scanner having started.
                                    Thread.sleep(1000);
                                    closestLockTrigger.openClosestReader();
                                }
                                catch(Exception e) {
                                    Log.e(TAG, "Failed to open lock", e);
                                   Util.callJSfunction("ssHidAccessExceptionHandler", e, reactContext);
                                }
                            }
                        });

                        delayedOpenThread.start();

                    }  else {
                        closestLockTrigger.openClosestReader();
                    }
                }
                catch(Exception e) {
                    // This catches failures in the check or the direct open. Failures in the
                    // delayed open are caught inside that thread.
                    Log.e(TAG, "Failed to open lock", e);
                    Util.callJSfunction("ssHidAccessExceptionHandler", e, reactContext);
                }
            }
        }, "openLockThread");

        openLockThread.start();
        
    }


    /**
     * Returns null, not an empty list, when listing fails. The error has already been sent to
     * JavaScript, and the caller treats null the same as no keys.
     */
    private List<MobileKey> loadKeys() {
        List<MobileKey> keys = null;
        try {
            keys = mobileKeysApiFactory.getMobileKeys().listMobileKeys();
        } catch (MobileKeysException e) {
            Log.e(TAG, "Failed to list keys", e);
            Util.callJSfunction("ssHidAccessExceptionHandler", e, reactContext);
        }
        return keys;
    }


    @Override
    public boolean isEndpointSetUpComplete() {
        return false;
    }

    @Override
    public void handleMobileKeysTransactionCompleted() {
        System.out.print("startup complete");
        // Completion of every transaction that used this module as callback ends up here, for
        // application startup and endpoint setup alike.
        onStartUpComplete();
    }

    @Override
    public void handleMobileKeysTransactionFailed(MobileKeysException e) {
        Util.callJSfunction("ssHidAccessExceptionHandler", e, reactContext);
    }

    @Override
    public void onStartUpComplete() {
       try {

            // An endpoint that is already set up gets an update before its keys are read.
            // Otherwise JavaScript receives the "register" command.
            if (mobileKeys.isEndpointSetupComplete()) {
                mobileKeysApiFactory.getMobileKeys().endpointUpdate(new MobileKeysCallback() {
                    @Override
                    public void handleMobileKeysTransactionCompleted() {
                        // Only a successful update moves on to loading keys.
                        onEndpointSetUpComplete();
                    }

                    @Override
                    public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                        Util.callJSfunction("ssHidAccessExceptionHandler", e, reactContext);
                    }
                });
            } else {
                Util.callJSfunction("executeCommand", "register", reactContext);
            }
        } catch (MobileKeysException e) {
            Log.e(TAG, "Application startup failed", e);
            Util.callJSfunction("ssHidAccessExceptionHandler", e, reactContext);
        }
    }

    @Override
    public void onEndpointSetUpComplete() {
        // Keys are loaded on a new thread rather than inside the SDK callback.
        Thread endpointSetupCompleteThread = new Thread(new Runnable() {
            @Override
            public void run() {

                List<MobileKey> keys = loadKeys();

                // With no keys or a failed listing, another endpoint update is requested, and its
                // success re-enters this method. This repeats until keys appear or an update
                // fails.
                if (keys == null || keys.isEmpty()) {
                    mobileKeysApiFactory.getMobileKeys().endpointUpdate(new MobileKeysCallback() {
                        @Override
                        public void handleMobileKeysTransactionCompleted() {
                            onEndpointSetUpComplete();
                        }

                        @Override
                        public void handleMobileKeysTransactionFailed(final MobileKeysException e) {
                            Util.callJSfunction("ssHidAccessExceptionHandler", e, reactContext);
                        }
                    });
                } else {
                    // The key list itself is passed as the argument of JavaScript's
                    // executeCommand.
                    Util.callJSfunction("executeCommand", keys, reactContext);
                }
                
            }
        }, "endpointSetupCompleteThread");

        endpointSetupCompleteThread.start();
    }

    @Override
    public void endpointNotPersonalized() {
    }

    @Override
    public MobileKeys getMobileKeys() {
        return mobileKeysApiFactory.getMobileKeys();
    }

    @Override
    public ReaderConnectionController getReaderConnectionController() {
        return readerConnectionController;
    }

    @Override
    public ScanConfiguration getScanConfiguration() {
        return scanConfiguration;
    }
}
