package app.secure;

import android.os.Handler;
import android.os.Looper;

/**
 * Timer of the scanner's start and stop tasks, on the looper that follows the adapter state.
 */
public class BleAdapterState {

    private final Handler handler;

    public BleAdapterState(Looper looper) {
        this.handler = new Handler(looper);
    }

    public void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    public void removeCallbacks(Runnable task) {
        handler.removeCallbacks(task);
    }

    /**
     * Cancels a pending task; one that already runs is not affected.
     */
    public void cancel(Runnable task) {
        handler.removeCallbacks(task);
    }
}
