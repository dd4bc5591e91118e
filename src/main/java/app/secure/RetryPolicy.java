package app.secure;

/**
 * Whether and when a failed BLE operation is tried again: up to MAX_ATTEMPTS attempts, the
 * delay doubling each time.
 */
public class RetryPolicy {
    public static final int MAX_ATTEMPTS = 3;
    public static final long BASE_DELAY_MS = 500L;

    private final boolean retryEnabled;

    public RetryPolicy(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    /**
     * @param failedAttempts attempts made so far
     */
    public boolean shouldRetry(int failedAttempts) {
        return retryEnabled && failedAttempts < MAX_ATTEMPTS;
    }

    public long delayMillis(int failedAttempts) {
        return BASE_DELAY_MS << Math.max(0, failedAttempts - 1);
    }
}
