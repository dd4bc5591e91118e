/*
 * Each asynchronous call (startup, setup, update) goes through submit, which records a
 * PendingCommand in the shared queue, runs the task on the executor and removes the command when
 * the task ends. While the command is queued, a further call is refused with SDK_BUSY if the queue
 * has no room. Setup and update post JSON to the endpoint server, run the commands of its answer
 * against the secure element through the session manager, and report progress to a
 * SetupEventEmitter over the event sink. Synchronous calls read the secure element directly and
 * throw whatever errorReporter returns for a failure. At the end of applicationStartup's task the
 * event sink is replaced by an analytics tracker, unless it is one already.
 */
package app.secure;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

/**
 * The SDK's MobileKeys: startup (migrations and preconditions), endpoint setup and update with the
 * endpoint server, the keys on the secure element, reader sessions and OTPs. Asynchronous calls run
 * one after another on the executor and call back on the main thread; only one may be pending.
 * Events go to the given sink until applicationStartup starts analytics.
 */
public class MobileKeysImpl implements MobileKeys, ChannelProvider {
    /**
     * Name of the app-private SharedPreferences file behind endpointRecord, where endpointSetup
     * stores the server's access token.
     */
    private static final String PREFERENCES_NAME = "app.secure.endpoint";

    private final SeosSessionManager sessionManager;
    private final ExecutorWrapper executor;
    private final ApiConfiguration config;
    /**
     * Given by the caller; submit treats a refused offer as busy, so the queue's capacity decides
     * how many asynchronous calls may be pending at once.
     */
    private final Queue<PendingCommand> pendingCommands;
    private final ApiEnvironment apiEnvironment;
    private final AppConfig appConfig;
    private final ErrorReporter errorReporter;
    private final KeyLister keyLister;
    private final EndpointInfoReader endpointInfoReader;
    private final TimeSource timeSource;
    private final Context context;
    private final EndpointRecord endpointRecord;
    /**
     * One client serves every server request here: setup, update, key deletion and the properties
     * upload.
     */
    private final RequestBuilder httpClient = new KeyUpdater();
    /**
     * Bound to the main looper so that the busy failure in submit reaches the callback on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because startAnalytics replaces it on the executor thread while the synchronous
     * calls read it on the caller's thread.
     */
    private volatile SecureStorage events;

    public MobileKeysImpl(SeosSessionManager sessionManager, ExecutorWrapper executor, ApiConfiguration config,
                          Queue<PendingCommand> pendingCommands, SecureStorage eventSink,
                          ApiEnvironment apiEnvironment, AppConfig appConfig, ErrorReporter errorReporter,
                          KeyLister keyLister, EndpointInfoReader endpointInfoReader, TimeSource timeSource) {
        this.sessionManager = sessionManager;
        this.executor = executor;
        this.config = config;
        this.pendingCommands = pendingCommands;
        this.events = eventSink;
        this.apiEnvironment = apiEnvironment;
        this.appConfig = appConfig;
        this.errorReporter = errorReporter;
        this.keyLister = keyLister;
        this.endpointInfoReader = endpointInfoReader;
        this.timeSource = timeSource;
        this.context = apiEnvironment.getContext();
        // Kept in SharedPreferences, so the stored token survives restarts of the app.
        this.endpointRecord = new EndpointRecord(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
    }

    @Override
    public SecureStorage getEventSink() {
        return events;
    }

    @Override
    public void applicationStartup(final MobileKeysCallback callback) {
        submit("applicationStartup", callback, new Task() {
            @Override
            public FlagProvider performUpdate() {
                // The migrations run in this order, before either check, so the checks see
                // migrated data.
                for (Migration migration : new Migration[]{new PreferencesMigration(context),
                        new LegacyKeyMigrator(context), new LegacyKeyStore(context)}) {
                    migration.runMigration();
                }
                Precondition applicationIdSet = new Precondition() {
                    @Override
                    public boolean verify() {
                        // An application id that is null or empty fails the check.
                        return config.applicationId() != null && !config.applicationId().isEmpty();
                    }
                };
                new KeyStoreBase().createResult(callback, applicationIdSet, null, apiEnvironment,
                        pendingCommands, applicationProperties()).runChecks();
                // The same precondition is checked a second time; only this checker's result goes
                // back to submit.
                FlagProvider result = new PreconditionChecker(Collections.singletonList(applicationIdSet), callback)
                        .runChecks();
                // Analytics start after the checks whether they passed or not, as long as neither
                // threw.
                startAnalytics();
                return result;
            }
        });
    }

    @Override
    public void endpointSetup(final MobileKeysCallback callback, final String invitationCode) {
        submit("endpointSetup", callback, new Task() {
            @Override
            public FlagProvider performUpdate() {
                SetupEventEmitter emitter = new SetupEventEmitter(events);
                try {
                    JsonObject body = new JsonObject();
                    body.addProperty("invitationCode", invitationCode);
                    body.addProperty("applicationId", config.applicationId());
                    body.addProperty("applicationDescription", config.applicationDescription());
                    HttpResponse response = httpClient.send(UrlBuilder.build(baseUrl(), "setup"), body.toString(),
                            HttpClient.Method.POST);
                    if (!response.isSuccessful()) {
                        // Status 404 maps to INVALID_INVITATION_CODE; any other failing status,
                        // for example 500, maps to SERVER_COMMUNICATION_FAILED.
                        InternalErrorCode code = response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND
                                ? InternalErrorCode.INVALID_INVITATION_CODE : InternalErrorCode.SERVER_COMMUNICATION_FAILED;
                        emitter.onStatusError(response.getStatusCode(), code);
                        // The throw lands in this method's own catch, so the emitter gets
                        // onException after onStatusError, and the callback gets an UpdateResult
                        // carrying this code.
                        throw new ApiException(code, "Setup failed with status code " + response.getStatusCode());
                    }
                    emitter.onStatus(response.getStatusCode());
                    EndpointAnswer answer = EndpointAnswer.parse(response.getBody());
                    // Server commands run on the secure element before the token is saved, so a
                    // command that throws leaves the stored token unchanged.
                    answer.runCommands(sessionManager, emitter, response.getStatusCode());
                    endpointRecord.setAccessToken(answer.getAccessToken());
                    emitter.notifyDone();
                    return new UpdateResult(callback);
                } catch (Exception e) {
                    // An ApiException is kept as it is; a CardException becomes
                    // SERVER_COMMUNICATION_FAILED and anything else INTERNAL_ERROR.
                    ApiException error = e instanceof ApiException ? (ApiException) e
                            : new ApiException(e instanceof CardException ? InternalErrorCode.SERVER_COMMUNICATION_FAILED
                            : InternalErrorCode.INTERNAL_ERROR, e);
                    emitter.onException(error);
                    return new UpdateResult(callback, error);
                }
            }
        });
    }

    @Override
    public void endpointUpdate(final MobileKeysCallback callback) {
        submit("endpointUpdate", callback, new Task() {
            @Override
            public FlagProvider performUpdate() {
                EndpointData target;
                try {
                    // Any failure reading the secure element becomes SECURE_ELEMENT_ERROR; it
                    // leaves the task, and submit's wrapper turns it into a failed UpdateResult.
                    target = endpointInfoReader.fetchEndpointInfo().getEndpointData();
                } catch (Exception e) {
                    throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e);
                }
                if (!target.isPersonalized()) {
                    throw new ApiException(InternalErrorCode.ENDPOINT_NOT_SETUP, "Endpoint is not set up");
                }
                SetupEventEmitter emitter = new SetupEventEmitter(events);
                try {
                    JsonObject body = new JsonObject();
                    body.addProperty("applicationId", config.applicationId());
                    // The endpoint's Seos id is part of the update URL.
                    HttpResponse response = httpClient.send(UrlBuilder.build(baseUrl(), "update", target.getSeosId()),
                            body.toString(), HttpClient.Method.POST);
                    // Unlike setup, a failing status here returns a failed result rather than
                    // throwing, and no onException event is emitted.
                    if (!response.isSuccessful()) {
                        emitter.onStatusError(response.getStatusCode(), InternalErrorCode.SERVER_COMMUNICATION_FAILED);
                        return new UpdateResult(callback, new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED,
                                "Update failed with status code " + response.getStatusCode()));
                    }
                    EndpointAnswer answer = EndpointAnswer.parse(response.getBody());
                    answer.runCommands(sessionManager, emitter, response.getStatusCode());
                    // Revoked keys are deleted one at a time; the first failed deletion is
                    // returned as it is, which skips the remaining keys and the properties upload.
                    for (String revokedKey : answer.getRevoked()) {
                        FlagProvider deleted = new KeyDeleter(baseUrl(), UrlBuilder.build("keys", revokedKey),
                                apiEnvironment, httpClient, sessionManager, callback, events).performUpdate();
                        if (!deleted.isSuccessful()) {
                            return deleted;
                        }
                    }
                } catch (CardException e) {
                    // Only a CardException is caught here; any other exception leaves the task and
                    // reaches submit's wrapper, which keeps an ApiException and turns anything
                    // else into INTERNAL_ERROR.
                    return new UpdateResult(callback, new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e));
                }
                // Properties are uploaded only after the update answer and any deletions have
                // succeeded; they carry the application description.
                FlagProvider result = new UpdatePropertiesTask(httpClient, callback,
                        new Profile(target, endpointRecord, apiEnvironment),
                        applicationProperties().toArray(new ApplicationProperty[0])).performUpdate();
                if (result.isSuccessful()) {
                    // The key-updated event is tracked only when the properties upload succeeds.
                    events.trackEvent(new KeyUpdatedResult());
                }
                return result;
            }
        });
    }

    @Override
    public boolean isEndpointSetupComplete() throws MobileKeysException {
        try {
            // Setup counts as complete once the secure element reports the endpoint as
            // personalized.
            return endpointInfoReader.fetchEndpointInfo().getEndpointData().isPersonalized();
        } catch (Exception e) {
            // errorReporter.report returns the exception that is thrown; each synchronous call
            // here handles failures the same way.
            throw errorReporter.report(e);
        }
    }

    @Override
    public List<MobileKey> listMobileKeys() throws MobileKeysException {
        try {
            List<MobileKey> keys = keyLister.listActiveKeys();
            // The key count is recorded against the application id on every listing, so the events
            // follow the latest count.
            events.setKeyCount(config.applicationId(), keys.size());
            return keys;
        } catch (Exception e) {
            throw errorReporter.report(e);
        }
    }

    @Override
    public ReaderSession openReaderSession() throws MobileKeysException {
        try {
            return sessionManager.openReaderSession(sessionManager.getSeosAppletAid(), true);
        } catch (Exception e) {
            throw errorReporter.report(e);
        }
    }

    /**
     * After a reader session the keys are read back from the secure element on the executor, and
     * their count goes to the events.
     */
    @Override
    public void scheduleReadback() {
        // Goes to the executor directly rather than through submit, so it adds no pending command
        // and is never refused as busy.
        executor.execute(new Task() {
            @Override
            public FlagProvider performUpdate() {
                try {
                    events.setKeyCount(config.applicationId(), keyLister.listActiveKeys().size());
                    return new FlagHolder(true);
                } catch (Exception e) {
                    // A failed readback is reported but not thrown; the false flag goes back to
                    // the executor.
                    errorReporter.report(e);
                    return new FlagHolder(false);
                }
            }
        });
    }

    /** The one-time password of the given key. */
    public String generateOtp(MobileKey mobileKey) throws MobileKeysException {
        try {
            // A new OtpGenerator is built per call and reads the value for the given key through
            // the session manager.
            return new OtpGenerator(sessionManager, mobileKey).readOtpValue();
        } catch (Exception e) {
            throw errorReporter.report(e);
        }
    }

    private String baseUrl() {
        // Resolved from the context on each call, so every request uses the URL in force at that
        // moment.
        return UrlProvider.resolve(context);
    }

    /**
     * A new list on each call; startup's checks and the update's properties upload both use it.
     */
    private List<ApplicationProperty> applicationProperties() {
        List<ApplicationProperty> properties = new ArrayList<>();
        properties.add(new ApplicationProperty("applicationDescription", config.applicationDescription()));
        return properties;
    }

    private void startAnalytics() {
        // Returns early when the tracker is already in place, so repeated startups keep the first
        // one.
        if (events instanceof AnalyticsTracker) {
            return;
        }
        try {
            events = new AnalyticsTracker(context, apiEnvironment, appConfig, config.applicationId());
        } catch (RuntimeException e) {
            errorReporter.report(e);
        }
    }

    /**
     * Runs the task unless another call is pending (SDK_BUSY); any failure in it reaches the callback.
     */
    private void submit(String name, final MobileKeysCallback callback, final Task task) {
        final PendingCommand command = new PendingCommand(name, timeSource.currentTimeMillis());
        // Queue.offer returns false when the queue takes no more elements; the caller then gets
        // SDK_BUSY through the main handler, and the task never runs.
        if (!pendingCommands.offer(command)) {
            final ApiException busy = new ApiException(InternalErrorCode.SDK_BUSY, "Another call is pending");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.handleMobileKeysTransactionFailed(errorReporter.report(busy));
                }
            });
            return;
        }
        executor.execute(new Task() {
            @Override
            public FlagProvider performUpdate() {
                try {
                    FlagProvider result = task.performUpdate();
                    // A failed UpdateResult returned by the task is reported too, just like a
                    // thrown exception.
                    if (result instanceof UpdateResult && !result.isSuccessful()) {
                        errorReporter.report(((UpdateResult) result).getError());
                    }
                    return result;
                } catch (Exception e) {
                    errorReporter.report(e);
                    // A thrown ApiException keeps its code; any other exception becomes
                    // INTERNAL_ERROR.
                    return new UpdateResult(callback, e instanceof ApiException ? (ApiException) e
                            : new ApiException(InternalErrorCode.INTERNAL_ERROR, e));
                } finally {
                    // Removed in finally, so the next call is accepted even after the task threw.
                    pendingCommands.remove(command);
                }
            }
        });
    }
}
