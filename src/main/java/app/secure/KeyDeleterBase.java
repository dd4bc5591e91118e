/*
 * Base for a key-deletion task whose subclass makes the HTTP call in performDelete. performUpdate
 * checks the status, parses the answer, and runs its scripts on the secure element through the
 * session manager, with events reported to the SecureStorage sink. It then tracks a KeyCountError
 * event and returns an UpdateResult for the callback. Failures never escape performUpdate: each
 * becomes an UpdateResult that carries an ApiException.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * Deletes a key at the endpoint server, runs the script the server answers with to remove it from
 * the secure element and reports the revoked key.
 */
public abstract class KeyDeleterBase implements Task {
    private final String baseUrl;
    private final String keyPath;
    private final ApiEnvironment api;
    private final RequestBuilder requestBuilder;
    private final SeosSessionManager sessionManager;
    private final MobileKeysCallback callback;
    private final SecureStorage events;

    public KeyDeleterBase(String baseUrl, String keyPath, ApiEnvironment api, RequestBuilder requestBuilder,
                          SeosSessionManager sessionManager, MobileKeysCallback callback, SecureStorage events) {
        this.baseUrl = baseUrl;
        this.keyPath = keyPath;
        this.api = api;
        this.requestBuilder = requestBuilder;
        this.sessionManager = sessionManager;
        this.callback = callback;
        this.events = events;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public String getAppId() {
        return api.getApplicationId();
    }

    public abstract HttpResponse performDelete(RequestBuilder requestBuilder) throws CardException;

    @Override
    public FlagProvider performUpdate() {
        try {
            HttpResponse response = performDelete(requestBuilder);
            // A non-2xx status ends the task before any script runs. For example, a 404 yields
            // SERVER_COMMUNICATION_FAILED with "status code 404".
            if (!response.isSuccessful()) {
                return new UpdateResult(callback, new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED,
                        "Delete failed with status code " + response.getStatusCode()));
            }
            // parse throws ApiException on an empty or malformed body. runCommands stops at the
            // first failing APDU, so earlier commands have already run on the element.
            EndpointAnswer.parse(response.getBody())
                    .runCommands(sessionManager, new SetupEventEmitter(events), response.getStatusCode());
            // Reached only after every command in the answer succeeded.
            events.trackEvent(new KeyCountError());
            return new UpdateResult(callback);
        } catch (CardException e) {
            // A transport failure keeps its cause but reports SERVER_COMMUNICATION_FAILED.
            return new UpdateResult(callback, new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e));
        } catch (ApiException e) {
            // Keeps the ApiException's own code, such as SECURE_ELEMENT_ERROR from a failed
            // script.
            return new UpdateResult(callback, e);
        } catch (Exception e) {
            return new UpdateResult(callback, new ApiException(InternalErrorCode.INTERNAL_ERROR, e));
        }
    }
}
