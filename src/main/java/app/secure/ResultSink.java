package app.secure;

import android.bluetooth.le.ScanCallback;

/**
 * Receives the scanner's results callback and the ends of its scan windows.
 */
public interface ResultSink {

    void setCallback(ScanCallback callback);

    /**
     * A scan is running, so the start task did not schedule another one.
     */
    void onScanSkipped();

    void onScanStopped();
}
