/*
 * Turns setup progress into calls on a SecureStorage. Most callbacks wrap their status, error code
 * or exception in an event object passed to trackEvent, while onMessage passes its message to
 * setUserId. Every method does nothing when the listener is null, and the command methods also
 * ignore a null command. POLL commands only bump a counter that later PERSONALIZE events carry,
 * AKE events carry their own running count, and a null error code is reported as UNKNOWN_ERROR.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;

/**
 * Reports setup command results, errors and completion to the given {@link SecureStorage}.
 */
public class SetupEventEmitter {
    private final SecureStorage listener;
    /**
     * Pre-incremented before use, so the first AKE event reports 1 and the second reports 2.
     */
    private int akeCount = 0;
    /**
     * Counts POLL commands from both onCommand and onCommandError for the life of this instance;
     * PERSONALIZE events carry the current value.
     */
    private int pollCount = 0;

    public SetupEventEmitter(final SecureStorage listener) {
        this.listener = listener;
    }

    private InternalErrorCode defaultErrorCode(final InternalErrorCode inputErrorCode) {
        return inputErrorCode != null ? inputErrorCode : InternalErrorCode.UNKNOWN_ERROR;
    }

    public void notifyDone() {
        if (listener == null) {
            return;
        }
        listener.trackEvent(new PersonalizationStorage());
    }

    public void onCommand(final SetupCommand command, final int status) {
        if (listener == null) {
            return;
        }
        if (command == null) {
            return;
        }
        // CDM, PERSONALIZE and AKE each emit one event; POLL and any other type emit none.
        switch (command.getCommandType()) {
            case CDM:
                listener.trackEvent(new SetupErrorResult(status));
                break;
            case POLL:
                ++pollCount;
                break;
            case PERSONALIZE:
                listener.trackEvent(new SetupPersonalizeError(status, pollCount));
                break;
            case AKE:
                listener.trackEvent(new HttpStatusError(status, ++akeCount));
                break;
            default:
                break;
        }

    }

    /**
     * Forwarded to setUserId instead of being tracked as an event.
     */
    public void onMessage(final String message) {
        if (listener == null) {
            return;
        }
        listener.setUserId(message);
    }

    public void onStatus(final int statusCode) {
        if (listener == null) {
            return;
        }
        listener.trackEvent(new HttpStatusException(statusCode));
    }

    public void onStatusError(final int statusCode, final InternalErrorCode errorCode) {
        if (listener == null) {
            return;
        }
        listener.trackEvent(new HttpStatusException(statusCode, defaultErrorCode(errorCode)));
    }

    public void onCommandError(
        final SetupCommand command,
        final InternalErrorCode errorCode,
        final int statusCode
    ) {
        if (listener == null) {
            return;
        }
        if (command == null) {
            return;
        }
        // Resolved once, so each event below gets UNKNOWN_ERROR in place of null.
        final InternalErrorCode currentError = defaultErrorCode(errorCode);
        switch (command.getCommandType()) {
            case CDM:
                listener.trackEvent(new SetupErrorResult(statusCode, currentError));
                break;
            case POLL:
                ++pollCount;
                break;
            case PERSONALIZE:
                listener.trackEvent(new SetupPersonalizeError(statusCode, currentError, pollCount));
                break;
            case AKE:
                listener.trackEvent(new HttpStatusError(statusCode, ++akeCount, currentError));
                break;
            default:
                break;
        }
    }

    public void onException(final ApiException exception) {
        if (listener == null) {
            return;
        }
        listener.trackEvent(new PersonalizationFailedReport(exception));
    }
}
