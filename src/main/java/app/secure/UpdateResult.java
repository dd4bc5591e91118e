/*
 * Turns a task's outcome into at most one callback call: a null error means success, and anything
 * else is reported as failed after ErrorReporter converts it.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * A task's outcome for a callback: reset() reports success, or the failure it holds.
 */
public class UpdateResult implements FlagProvider {
    private final MobileKeysCallback callback;
    private final ApiException error;

    public UpdateResult(MobileKeysCallback callback) {
        this(callback, null);
    }

    public UpdateResult(MobileKeysCallback callback, ApiException error) {
        this.callback = callback;
        this.error = error;
    }

    public ApiException getError() {
        return error;
    }

    @Override
    public boolean isSuccessful() {
        return error == null;
    }

    @Override
    public void reset() {
        // Without a callback, reset does nothing, but isSuccessful and getError still report the
        // outcome.
        if (callback == null) {
            return;
        }
        if (error == null) {
            callback.handleMobileKeysTransactionCompleted();
        } else {
            callback.handleMobileKeysTransactionFailed(ErrorReporter.toMobileKeysException(error));
        }
    }
}
