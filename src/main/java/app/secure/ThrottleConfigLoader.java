/*
 * Keeps an EventThrottle that lists the event labels allowed to be reported, and answers
 * isEventAllowed from it. Construction loads the set stored in preferences, or every EventType
 * label, so checks work at once. If a valid URL was built, a background task then fetches JSON
 * from a path made from device and app details. A successful response replaces the in-memory
 * throttle and updates the stored set, which later instances start from.
 */
package app.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.assaabloy.mobilekeys.api.internal.statistics.EventThrottle;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThrottleConfigLoader {
    private static final Logger logger = LoggerFactory.getLogger(ThrottleConfigLoader.class);

    private final SharedPreferences preferences;
    private final String appId;
    private final HttpClient httpClient;
    private final String baseUrl;
    // Replaced by the background request while callers read it.
    private volatile EventThrottle throttle;

    private static final String THROTTLE_CONFIG_KEY = "eventThrottleConfig";
    private static final String EVENT_NAMES_KEY = "event-names";



    public ThrottleConfigLoader(final Context context, final String appId) {
        this.appId = appId;
        // A base that cannot be parsed yields null, and loadThrottleConfig then skips the remote
        // request.
        baseUrl = buildUrl(UrlProvider.resolve(context));

        preferences = PreferencesProvider.get(context);
        httpClient = new KeyUpdater();

        // Called last, because the background task reads httpClient, baseUrl and preferences.
        loadThrottleConfig();
    }

    public ThrottleConfigLoader(final Context context, final String appId, final HttpClient httpClient, final String baseUrl) {
        this.appId = appId;
        this.baseUrl = buildUrl(baseUrl);

        preferences = PreferencesProvider.get(context);
        this.httpClient = httpClient;

        loadThrottleConfig();
    }

    private String buildPathSuffix() {
        // Gives "event-names/<manufacturer>/<model>/<release>/<appId>/", with a trailing slash.
        return EVENT_NAMES_KEY + "/" +
                Build.MANUFACTURER + "/" +
                Build.MODEL + "/" +
                Build.VERSION.RELEASE + "/" + appId + "/";
    }

    private String buildUrl(final String baseUrl) {
        final String path = buildPathSuffix();

        try {
            URL url = new URL(baseUrl);
            // Keeps the protocol, host, port and path of the base and appends the suffix, dropping
            // any query or fragment. The multi-argument URI constructor quotes illegal characters,
            // such as spaces in a model name. A base path /api/ becomes /api/event-names/… .
            URI uri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath() + path, null, null);
            return uri.toURL().toExternalForm();
        } catch (MalformedURLException | URISyntaxException ex) {
            return null;
        }
    }

    private void loadThrottleConfig() {
        // Read synchronously, so isEventAllowed has a throttle before the request finishes; the
        // default allows every known event type.
        throttle = new EventThrottle(preferences.getStringSet(THROTTLE_CONFIG_KEY, defaultEventNames()));

        if (baseUrl != null) {
            class ConfigTask extends AsyncTask<Void, Void, Void> {
                @Override
                public Void doInBackground(final Void... voids) {
                    try {
                        final HttpResponse httpResponse = httpClient.request(baseUrl, null, HttpClient.Method.GET);
                        if (httpResponse.isSuccessful()) {
                            Gson gson = new Gson();
                            EventThrottle loaded = gson.fromJson(httpResponse.body(), EventThrottle.class);
                            // An empty body gives no configuration; the current one stays.
                            if (loaded != null) {
                                throttle = loaded;
                                // apply writes in the background; the saved set is what the next
                                // construction starts from.
                                preferences.edit().putStringSet(THROTTLE_CONFIG_KEY, throttle.getEvents()).apply();
                            }
                        }
                    } catch (CardException e) {
                        // keep the stored configuration
                    }

                    return null;
                }
            }

            runTask(new ConfigTask());
        }
    }

    public void runTask(AsyncTask<Void, Void, Void> task) {
        // The thread pool lets this task run alongside other AsyncTasks instead of queuing on the
        // serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isEventAllowed(final KeyEventSource eventSource) {
        // Matches the event type's label against the current set; a label missing from the set is
        // not allowed.
        return throttle.getEvents().contains(eventSource.getEventType().getLabel());
    }

    private Set<String> defaultEventNames() {
        // Holds every EventType label; duplicate labels collapse into one entry.
        final Set<String> eventNames = new HashSet<>();
        for (KeyEventSource.EventType event : KeyEventSource.EventType.values()) {
            eventNames.add(event.getLabel());
        }
        return eventNames;
    }
}
