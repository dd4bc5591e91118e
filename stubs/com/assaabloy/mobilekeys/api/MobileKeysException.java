// Stand-in for the mobile keys SDK checked exception.
package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.StatusWord;

public class MobileKeysException extends Exception {
    private final MobileKeysApiErrorCode errorCode;
    private final StatusWord statusWord;

    public MobileKeysException(String message, MobileKeysApiErrorCode errorCode, Throwable cause, StatusWord statusWord) {
        super(message, cause);
        this.errorCode = errorCode;
        this.statusWord = statusWord;
    }

    public MobileKeysException(String message, MobileKeysApiErrorCode errorCode, Throwable cause) {
        this(message, errorCode, cause, null);
    }

    public MobileKeysException(MobileKeysApiErrorCode errorCode, Throwable cause) {
        this(cause == null ? errorCode.name() : cause.getMessage(), errorCode, cause, null);
    }

    public MobileKeysApiErrorCode getErrorCode() {
        return errorCode;
    }

    public StatusWord getCauseStatusWord() {
        return statusWord;
    }
}
