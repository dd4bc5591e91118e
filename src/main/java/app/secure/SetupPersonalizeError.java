/*
 * Records a failed setup-personalize step as an ErrorStatus with three named entries: the HTTP
 * status, an API status and the poll count.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

import java.util.AbstractMap;

public class SetupPersonalizeError extends ErrorStatus {
    private static final String POLL_COUNT_KEY = "Poll count";
    private static final String HTTP_STATUS_KEY = "HTTP status";
    private static final String STATUS_KEY = "Status";

    /**
     * Without an internal error code, the Status entry is the integer 0.
     */
    public SetupPersonalizeError(int httpStatus, int pollCount) {
        super(KeyEventSource.EventType.SETUP_PERSONALIZE,
                new AbstractMap.SimpleEntry<>(HTTP_STATUS_KEY, httpStatus),
                new AbstractMap.SimpleEntry<>(STATUS_KEY, 0),
                new AbstractMap.SimpleEntry<>(POLL_COUNT_KEY, pollCount));
    }

    /**
     * Here Status holds the error code's enum name, a string, unlike the integer in the other
     * constructor.
     */
    public SetupPersonalizeError(int httpStatus, InternalErrorCode apiStatus, int pollCount) {
        super(KeyEventSource.EventType.SETUP_PERSONALIZE,
                new AbstractMap.SimpleEntry<>(HTTP_STATUS_KEY, httpStatus),
                new AbstractMap.SimpleEntry<>(STATUS_KEY, apiStatus.name()),
                new AbstractMap.SimpleEntry<>(POLL_COUNT_KEY, pollCount));
    }
}
