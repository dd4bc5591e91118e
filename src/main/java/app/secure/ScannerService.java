/*
 * Runs repeating BLE scan windows for the one registered Bluetooth service. start builds a
 * LeScanner on the main looper, and its onBluetoothReady schedules an immediate scan. performScan
 * starts the platform scan and reports it through onScanStateChanged, which keeps isScanning
 * current. onScanStopped schedules the next scan while started is set. The service is both the
 * result sink and the state sink of its scanner, so the scanner's callbacks come back into this
 * object, most of them synchronized on it.
 */
package app.secure;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.ScanMode;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scanning service of one transport, found by name through {@link #getService(String)}. The
 * Bluetooth one runs a {@link BleScanner} in windows: a scan runs for SCAN_WINDOW_MS, is stopped,
 * and the next starts BleScanner.DELAY_MS later, while the adapter is on.
 */
public class ScannerService implements ResultSink, StateSink {
    private static final Logger LOG = LoggerFactory.getLogger(ScannerService.class);

    public static final String BLUETOOTH = "Bluetooth";
    public static final long SCAN_WINDOW_MS = 4000L;

    /**
     * One service per transport name, created once in the static block; lookups are synchronized
     * on the map.
     */
    private static final Map<String, ScannerService> SERVICES = new HashMap<>();

    static {
        SERVICES.put(BLUETOOTH, new ScannerService());
    }

    private LeScanner scanner;
    private ScanCallback callback;
    private ScanSettings settings;
    private boolean started;
    private boolean scanning;

    /**
     * @param name transport name
     * @return the transport's scanning service, or null if there is none by that name
     */
    public static Object getService(String name) {
        synchronized (SERVICES) {
            return SERVICES.get(name);
        }
    }

    public synchronized void start(Context context, ScanConfiguration configuration, ScanCallback resultCallback) {
        // Stopping first means a second start drops the previous scanner and its scan before a new
        // one is built.
        stop();
        // OPTIMIZE_POWER_CONSUMPTION selects LOW_POWER; any other mode selects LOW_LATENCY.
        int mode = configuration.getScanMode() == ScanMode.OPTIMIZE_POWER_CONSUMPTION
                ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY;
        settings = new ScanSettings.Builder().setScanMode(mode).build();
        scanner = new LeScanner(context, new BleAdapterState(Looper.getMainLooper()));
        scanner.setCallback(resultCallback);
        started = true;
        // Starts at once if the adapter is on, else when it is switched on.
        scanner.registerReceiver();
    }

    public synchronized void stop() {
        if (scanner != null) {
            // Cleared before the scan is stopped; onScanStopped checks it, so no further scan is
            // scheduled after a stop.
            started = false;
            scanner.stopScanning();
            scanner = null;
        }
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    @Override
    public void setCallback(ScanCallback callback) {
        // performScan starts no platform scan while this is null.
        this.callback = callback;
    }

    @Override
    public synchronized void onScanSkipped() {
        // The scanner is null after stop, so a late callback then posts nothing.
        if (scanner != null) {
            // A scan is already running, so only its stop is posted, one scan window from now.
            scanner.handler.postDelayed(scanner.stopTask, SCAN_WINDOW_MS);
        }
    }

    @Override
    public synchronized void onScanStopped() {
        // A new scan is scheduled only while the service is started and still has its scanner.
        if (started && scanner != null) {
            scanner.scheduleScan();
        }
    }

    @Override
    public synchronized void onScanStateChanged(boolean scanning) {
        this.scanning = scanning;
    }

    private final class LeScanner extends BleScanner {
        private boolean leScanRunning;

        LeScanner(Context context, BleAdapterState handler) {
            super(context, handler, ScannerService.this, ScannerService.this);
        }

        @Override
        public boolean tryStartScan() {
            // Returns false without scanning when the adapter is off or the BLE permission is
            // missing.
            if (!isBleEnabled() || !BleSupportHelper.hasBlePermission(context)) {
                return false;
            }
            performScan();
            // True when a scan is now running; stays false if performScan found no platform
            // scanner or no callback.
            return leScanRunning;
        }

        @Override
        public void performScan() {
            // getBluetoothLeScanner returns null while the adapter is off, and then no scan
            // starts.
            BluetoothLeScanner leScanner = getBluetoothAdapter().getBluetoothLeScanner();
            if (leScanner != null && callback != null) {
                leScanner.startScan(null, settings, callback);
                leScanRunning = true;
                stateSink.onScanStateChanged(true);
            }
        }

        @Override
        public void scanOnce() {
            removeCallbacks();
            performScan();
        }

        @Override
        public void onStop() {
            removeCallbacks();
        }

        @Override
        public void onBluetoothReady() {
            scheduleImmediateScan();
        }

        @Override
        public void onBluetoothDisabled() {
            super.onBluetoothDisabled();
            // The adapter ends its scans when it goes off.
            leScanRunning = false;
            stateSink.onScanStateChanged(false);
        }

        /**
         * Stops the running scan.
         *
         * @return true if the adapter is on for the next one
         */
        @Override
        public boolean stopRunningScan() {
            BluetoothAdapter adapter = getBluetoothAdapter();
            // Stops the platform scan only if this scanner started it, passing the same callback
            // the scan was started with.
            if (leScanRunning) {
                leScanRunning = false;
                stateSink.onScanStateChanged(false);
                BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
                if (leScanner != null) {
                    leScanner.stopScan(callback);
                }
            }
            // The result reflects the adapter state, whether or not a scan was running.
            return isBleEnabled();
        }

        @Override
        public boolean hasPendingScan() {
            // A scan is pending while the service is started and no scan is running.
            return started && !leScanRunning;
        }
    }
}
