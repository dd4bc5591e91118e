/*
 * A FlagProvider whose check always passes and whose reset tells the MobileKeysCallback that the
 * transaction completed.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

/**
 * Passed checks with a callback to tell.
 */
public class CallbackFlagProvider implements FlagProvider {
    private final MobileKeysCallback callback;

    public CallbackFlagProvider(MobileKeysCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean isSuccessful() {
        return true;
    }

    @Override
    public void reset() {
        // Each reset call fires the callback again; repeated resets are not filtered.
        callback.handleMobileKeysTransactionCompleted();
    }
}
