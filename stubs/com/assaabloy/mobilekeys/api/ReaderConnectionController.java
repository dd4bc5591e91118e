// Stand-in for the mobile keys SDK reader connection controller: scans for the locks around (devices.LockDevice)
// and runs the project's app.secure.BleKeyService while it scans, tells the opening triggers of readers in range,
// opens readers and reports the outcome through ReaderConnectionCallback.
package com.assaabloy.mobilekeys.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.secure.BleKeyService;
import devices.LockDevice;

public class ReaderConnectionController implements LockDevice.Observer {
    public static final int SCAN_NOTIFICATION_ID = 0x5ca1;

    private final Context context;
    private final ScanConfiguration scanConfiguration;
    private final Map<String, Reader> readersInRange = new ConcurrentHashMap<>();
    private final ExecutorService openingExecutor = Executors.newSingleThreadExecutor();
    private volatile boolean scanning;
    private volatile boolean hceEnabled;

    public ReaderConnectionController(Context context, ScanConfiguration scanConfiguration) {
        this.context = context;
        this.scanConfiguration = scanConfiguration;
    }

    public ScanConfiguration getScanConfiguration() {
        return scanConfiguration;
    }

    public void enableHce() {
        hceEnabled = true;
    }

    public void disableHce() {
        hceEnabled = false;
    }

    public boolean isHceEnabled() {
        return hceEnabled;
    }

    public boolean isScanning() {
        return scanning;
    }

    /** Scans in the foreground, with the notification shown while it does. */
    public synchronized void startForegroundScanning(Notification notification) {
        notificationManager().notify(SCAN_NOTIFICATION_ID, notification);
        if (scanning) {
            return;
        }
        context.startService(new Intent(context, BleKeyService.class));
        scanning = true;
        LockDevice.addObserver(this);
        for (LockDevice lock : LockDevice.around()) {
            onAdvertisement(lock);
        }
    }

    public synchronized void stopScanning() {
        scanning = false;
        context.stopService(new Intent(context, BleKeyService.class));
        LockDevice.removeObserver(this);
        List<Reader> lost = new ArrayList<>(readersInRange.values());
        readersInRange.clear();
        for (Reader reader : lost) {
            scanConfiguration.getRootOpeningTrigger().onReaderLost(reader);
        }
        notificationManager().cancel(SCAN_NOTIFICATION_ID);
    }

    @Override
    public void onAdvertisement(LockDevice lock) {
        if (lock.getServiceCode() != scanConfiguration.getLockServiceCode()) {
            return;
        }
        Reader reader = new Reader(lock.getName(), lock.getRssi());
        if (scanConfiguration.getRssiSensitivity().inRange(lock.getRssi())) {
            readersInRange.put(lock.getName(), reader);
            scanConfiguration.getRootOpeningTrigger().onReaderUpdate(reader);
        } else if (readersInRange.remove(lock.getName()) != null) {
            scanConfiguration.getRootOpeningTrigger().onReaderLost(reader);
        }
    }

    @Override
    public void onGone(LockDevice lock) {
        Reader reader = readersInRange.remove(lock.getName());
        if (reader != null) {
            scanConfiguration.getRootOpeningTrigger().onReaderLost(reader);
        }
    }

    /** Connects to the reader and lets its lock check the credential; the outcome goes out as a broadcast. */
    public void openReader(final Reader reader, final OpeningType openingType) {
        openingExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LockDevice lock = findLock(reader.getName());
                if (lock == null || !scanConfiguration.getRssiSensitivity().inRange(lock.getRssi())) {
                    ReaderConnectionCallback.broadcastFailed(context, reader, openingType, OpeningStatus.OUT_OF_RANGE);
                    return;
                }
                ReaderConnectionCallback.broadcastOpened(context, reader, openingType);
                try {
                    OpeningStatus status = lock.open(MobileKeysApi.getInstance().getMobileKeys());
                    ReaderConnectionCallback.broadcastClosed(context, reader, new OpeningResult(openingType, status));
                } catch (RuntimeException e) {
                    ReaderConnectionCallback.broadcastFailed(context, reader, openingType, OpeningStatus.READER_FAILURE);
                }
            }
        });
    }

    private LockDevice findLock(String name) {
        for (LockDevice lock : LockDevice.around()) {
            if (lock.getName().equals(name)) {
                return lock;
            }
        }
        return null;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
