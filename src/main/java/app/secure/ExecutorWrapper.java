package app.secure;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;

/**
 * Runs tasks one after another on the SDK's executor and hands each outcome back on the main thread.
 */
public class ExecutorWrapper {
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ExecutorWrapper(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(final Task task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final FlagProvider result = task.performUpdate();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        result.reset();
                    }
                });
            }
        });
    }
}
