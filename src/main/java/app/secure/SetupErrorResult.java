/*
 * Builds SETUP_CDM error statuses that carry an HTTP status and a status entry under two fixed
 * keys.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

import java.util.AbstractMap;

public class SetupErrorResult extends ErrorStatus {

    private static final String httpStatusKey = "HTTP status";
    private static final String statusKey = "Status";

    /**
     * With no error code the Status entry is the integer 0; for example, httpStatus 500 gives HTTP
     * status=500 and Status=0.
     */
    public SetupErrorResult(int httpStatus) {
        super(
                KeyEventSource.EventType.SETUP_CDM,
                new AbstractMap.SimpleEntry<>(httpStatusKey, httpStatus),
                new AbstractMap.SimpleEntry<>(statusKey, 0));
    }

    /**
     * Here Status holds the error code's enum name as a String, so its value type differs from the
     * one-argument constructor's.
     */
    public SetupErrorResult(int httpStatus, InternalErrorCode errorCode) {
        super(
                KeyEventSource.EventType.SETUP_CDM,
                new AbstractMap.SimpleEntry<>(httpStatusKey, httpStatus),
                new AbstractMap.SimpleEntry<>(statusKey, errorCode.name()));
    }

}
