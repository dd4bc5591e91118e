package app.secure;

/**
 * One BLE scan window.
 */
public interface ScanLifecycle {

    /**
     * Starts scanning now.
     */
    void performScan();
}
