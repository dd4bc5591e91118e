/*
 * A MobileKeysException that keeps the StatusWord in a field, readable through getStatusWord, and
 * also passes it to the super constructor.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.seos.access.apdu.StatusWord;

public class StatusWordException extends MobileKeysException {
    private final StatusWord statusWord;

    /**
     * Copies the wrapped exception's error code and keeps that exception as the cause.
     */
    public StatusWordException(String message, MobileKeysException ex, StatusWord statusWord) {
        super(message, ex.getErrorCode(), ex, statusWord);
        this.statusWord = statusWord;
    }

    public StatusWordException(String message, StatusWord statusWord) {
        // The Throwable cast picks the three-argument overload below, since a bare null would
        // match both.
        this(message, (Throwable) null, statusWord);
    }

    /**
     * Without a wrapped MobileKeysException, the error code is INTERNAL_ERROR.
     */
    public StatusWordException(String message, Throwable cause, StatusWord statusWord) {
        super(message, MobileKeysApiErrorCode.INTERNAL_ERROR, cause, statusWord);
        this.statusWord = statusWord;
    }

    public StatusWord getStatusWord() {
        return this.statusWord;
    }
}
