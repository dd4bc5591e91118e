/*
 * Describes a failed HTTP step of setup as an ErrorStatus whose event type depends on the setup
 * step index, and whose entries hold the HTTP status and an optional internal error code.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

import java.util.AbstractMap;

public class HttpStatusError extends ErrorStatus {

    private static final String HTTP_STATUS_KEY = "HTTP status";
    private static final String STATUS_KEY = "Status";
    private static final int MAX_SETUP_INDEX = 2;

    public HttpStatusError(int httpStatus, int setupIndex) {
        super(
                toSetupState(setupIndex),
                new AbstractMap.SimpleEntry<String, Object>(HTTP_STATUS_KEY, httpStatus),
                new AbstractMap.SimpleEntry<String, Object>(STATUS_KEY, 0));
    }

    /**
     * Unlike the two-argument form, which stores the integer 0, this stores the error code's enum
     * name; a null status throws a NullPointerException at name().
     */
    public HttpStatusError(int httpStatus, int setupIndex, InternalErrorCode status) {
        super(
                toSetupState(setupIndex),
                new AbstractMap.SimpleEntry<String, Object>(HTTP_STATUS_KEY, httpStatus),
                new AbstractMap.SimpleEntry<String, Object>(STATUS_KEY, status.name()));
    }

    private static KeyEventSource.EventType toSetupState(final int setupIndex) {
        // Indexes above 2 map to SETUP_AKE_OVERFLOW; others are parsed by name, so index 1 gives
        // "SETUP_AKE_1".
        return (setupIndex > MAX_SETUP_INDEX)
                ? KeyEventSource.EventType.SETUP_AKE_OVERFLOW
                : KeyEventSource.EventType.parse("SETUP_AKE_" + setupIndex);
    }
}
