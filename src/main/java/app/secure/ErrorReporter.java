/*
 * Turns any Throwable from the SDK into the MobileKeysException its callers get. report logs at
 * warn level first, and the static conversion can be used on its own without logging.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the SDK's failures and turns them into the MobileKeysException its callers get.
 */
public class ErrorReporter {
    private static final Logger log = LoggerFactory.getLogger(ErrorReporter.class);

    public MobileKeysException report(Throwable error) {
        log.warn("Mobile keys operation failed", error);
        return toMobileKeysException(error);
    }

    /**
     * A MobileKeysException is returned unchanged. Otherwise only four ApiException codes map to
     * public codes, and every other error, ApiException or not, becomes INTERNAL_ERROR.
     */
    public static MobileKeysException toMobileKeysException(Throwable error) {
        if (error instanceof MobileKeysException) {
            return (MobileKeysException) error;
        }
        MobileKeysApiErrorCode code = MobileKeysApiErrorCode.INTERNAL_ERROR;
        if (error instanceof ApiException) {
            switch (((ApiException) error).getErrorCode()) {
                case SDK_BUSY:
                    code = MobileKeysApiErrorCode.SDK_BUSY;
                    break;
                // For example, a failed endpoint request surfaces as SERVER_UNREACHABLE.
                case SERVER_COMMUNICATION_FAILED:
                    code = MobileKeysApiErrorCode.SERVER_UNREACHABLE;
                    break;
                case INVALID_INVITATION_CODE:
                    code = MobileKeysApiErrorCode.INVALID_INVITATION_CODE;
                    break;
                case ENDPOINT_NOT_SETUP:
                    code = MobileKeysApiErrorCode.ENDPOINT_NOT_SETUP;
                    break;
                default:
                    break;
            }
        }
        // String.valueOf turns a null message into the text "null" rather than passing null on,
        // and the original error stays attached as the cause.
        return new MobileKeysException(String.valueOf(error.getMessage()), code, error);
    }
}
