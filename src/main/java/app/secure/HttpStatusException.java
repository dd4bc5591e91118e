/*
 * Builds an ErrorStatus for the SETUP_INIT event type from an HTTP status, carrying two entries:
 * the HTTP status and a Status value.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

import java.util.AbstractMap;

public class HttpStatusException extends ErrorStatus {
    private static final String STATUS_KEY = "Status";
    private static final String HTTP_STATUS_KEY = "HTTP status";

    /**
     * With no internal code, the Status entry holds the integer 0; the other constructor stores
     * the code's enum name instead.
     */
    public HttpStatusException(int httpStatus) {
        super(KeyEventSource.EventType.SETUP_INIT,
                new AbstractMap.SimpleEntry<>(HTTP_STATUS_KEY, httpStatus),
                new AbstractMap.SimpleEntry<>(STATUS_KEY, 0));
    }

    public HttpStatusException(int httpStatus, InternalErrorCode statusCode) {
        super(KeyEventSource.EventType.SETUP_INIT,
                new AbstractMap.SimpleEntry<>(HTTP_STATUS_KEY, httpStatus),
                new AbstractMap.SimpleEntry<>(STATUS_KEY, statusCode.name()));
    }
}
