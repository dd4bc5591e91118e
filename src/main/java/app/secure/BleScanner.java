/*
 * An abstract base for BLE scanning that drives scan attempts through a start task and a stop task
 * posted on a handler, while listening for Bluetooth adapter state changes. Subclasses supply how
 * a scan is tried, run and stopped; this class keeps the scanning flag and reports to the result
 * sink. The start task keeps re-posting itself until a scan is active: every DELAY_MS normally, or
 * every 10 s while BLE permission is missing. Disabling Bluetooth cancels pending tasks, and
 * enabling it posts a start after DELAY_MS.
 */
package app.secure;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BleScanner implements BluetoothStateChangeReceiver.BluetoothStateChangedListener, ScanLifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(BleScanner.class);
    public final Context context;
    public final BleAdapterState handler;
    public final StateSink stateSink;
    public final Runnable startTask;
    public final Runnable stopTask;

    /**
     * Set by the start task from tryStartScan and cleared by the stop task; isScanActive only
     * reads it.
     */
    private boolean scanning = false;
    private final BluetoothStateChangeReceiver stateReceiver;
    private final ResultSink resultSink;

    /**
     * Delay in milliseconds between start retries, also used after Bluetooth is enabled and by
     * scheduleScan.
     */
    public static final long DELAY_MS = 1000L;

    public BleScanner(Context context, BleAdapterState handler, ResultSink resultSink, StateSink stateSink) {
        this.context = context;
        this.handler = handler;
        this.stateSink = stateSink;
        this.resultSink = resultSink;
        this.startTask = new ScanStartTask();
        this.stopTask = new ScanStopTask();
        // The receiver reports to this object but starts listening only after registerReceiver;
        // stopScanning and stopAndUnregister unregister it.
        this.stateReceiver = new BluetoothStateChangeReceiver(this, context);
    }

    public void setCallback(final ScanCallback callback) {
        resultSink.setCallback(callback);
    }

    public void restart() {
        // Pending start and stop tasks are removed first, so a start queued earlier does not also
        // run.
        removeCallbacks();
        postDelayed(0);
    }

    public abstract boolean tryStartScan();

    @Override
    public abstract void performScan();

    public void scheduleScan() {
        postDelayed(DELAY_MS);
    }

    public abstract void scanOnce();

    public boolean isScanActive() {
        return scanning;
    }

    public void registerReceiver() {
        stateReceiver.register();
    }

    public void removeCallbacks() {
        handler.removeCallbacks(startTask);
        // The start task is removed with removeCallbacks, but the stop task goes through cancel on
        // the handler.
        handler.cancel(stopTask);
    }

    public final void postDelayed(final long delay) {
        handler.postDelayed(startTask, delay);
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Runs the onStop hook, then unregisters the state receiver, then stops the running scan;
     * stopAndUnregister follows the same order but calls scanOnce first.
     */
    public final void stopScanning() {
        onStop();
        stateReceiver.unRegister();
        stopRunningScan();
    }

    public abstract void onStop();

    public void scheduleImmediateScan() {
        postDelayed(0);
    }

    @Override
    public abstract void onBluetoothReady();

    public abstract boolean stopRunningScan();

    public boolean isBleEnabled() {
        return BleSupportHelper.isBleEnabled(context);
    }

    public abstract boolean hasPendingScan();

    private final class ScanStartTask implements Runnable {

        @Override
        public final void run() {
            // tryStartScan is called only when the subclass reports a pending scan; otherwise
            // scanning keeps its previous value.
            if (hasPendingScan()) {
                scanning = tryStartScan();
            }

            // Once a scan is active, the task reports a skip and stops re-posting itself, so the
            // next attempt must come from restart, scheduleScan or a Bluetooth-enabled event.
            if (scanning) {
                resultSink.onScanSkipped();
                return;
            }

            if (!BleSupportHelper.hasBlePermission(context)) {
                // Without permission the retry waits 10000 ms instead of DELAY_MS.
                postDelayed(10000L);
                return;
            }

            postDelayed(DELAY_MS);
        }
    }

    public final void stopAndUnregister() {
        scanOnce();
        stateReceiver.unRegister();
        stopRunningScan();
    }

    @Override
    public void onBluetoothDisabled() {
        // Only cancels the queued tasks; a scan that is already running is not stopped here.
        removeCallbacks();
    }

    @Override
    public void onBluetoothEnabled() {
        postDelayed(DELAY_MS);
    }

    private final class ScanStopTask implements Runnable {

        @Override
        public final void run() {
            // Any exception from stopRunningScan is swallowed, so scanning is still cleared and
            // the sink is still told the scan stopped.
            try {
                stopRunningScan();
            } catch (Exception e) {
                // failures while stopping are ignored
            }
            scanning = false;
            resultSink.onScanStopped();
        }
    }

}
