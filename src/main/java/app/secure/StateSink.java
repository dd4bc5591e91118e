package app.secure;

/**
 * Told when the BLE scan starts and stops.
 */
public interface StateSink {

    void onScanStateChanged(boolean scanning);
}
