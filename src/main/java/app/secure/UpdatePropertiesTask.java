/*
 * Sends application properties to a server only when they have changed. performUpdate maps them
 * with the profile's target, storage and metadata and takes an Adler-32 checksum of the mapped
 * values. When that checksum differs from the stored one, it PUTs the properties as JSON to a URL
 * built from the direct download URL, seos id and access token. Success saves the checksum. A
 * failed response or a CardException returns an UpdateResult carrying an ApiException.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;
import com.assaabloy.mobilekeys.endpointApi.dto.UpdateProperties;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.zip.Adler32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatePropertiesTask implements Task {

    private static final Logger LOG = LoggerFactory.getLogger(KeyUpdater.class);

    private final HttpClient httpClient;
    private final MobileKeysCallback callback;
    private final Profile profile;
    /**
     * Varargs, so it may be empty; it is passed to PropertyMapper.map on every call to
     * performUpdate.
     */
    private final ApplicationProperty[] properties;

    public UpdatePropertiesTask(final HttpClient httpClient,
                                final MobileKeysCallback callback,
                                final Profile profile,
                                final ApplicationProperty... properties) {
        this.httpClient = httpClient;
        this.callback = callback;
        this.profile = profile;
        this.properties = properties;
    }

    private String buildUrl() {
        String directDownloadURL = profile.getTarget().getDirectDownloadURL();
        String seosId = profile.getTarget().getSeosId();
        String accessToken = profile.getStorage().getAccessToken();
        return UrlBuilder.build(directDownloadURL, seosId, accessToken);
    }

    @Override
    public FlagProvider performUpdate() {

        final Map<EndpointApiProperty, String> mappedProperties =
                PropertyMapper.map(
                        profile.getTarget(),
                        profile.getStorage(),
                        profile.getMetadata(),
                        properties);

        final long checksum = computeChecksum(mappedProperties);
        // only send the properties when they changed since the last successful update
        if (profile.getStorage().getStoredChecksum() != checksum) {
            String url;
            String body;
            HttpResponse response;
            try {
                body = new Gson().toJson(new UpdateProperties().withProperties(mappedProperties));
                url = buildUrl();
                response = httpClient.send(url, body, HttpClient.Method.PUT);
                if (!response.isSuccessful()) {
                    // The status code and body go into the error message, and the stored checksum
                    // stays unchanged, so the next call sends the same properties again.
                    return new UpdateResult(callback,
                            new ApiException(InternalErrorCode.INTERNAL_ERROR, "Request failed with status code " + response.getStatusCode() + ", body: " + response.getBody()));
                }

                profile.getStorage().setStoredChecksum(checksum);
                if (profile.getTarget().isPersonalized()) {
                    // Recorded only for a personalized target, keyed by its seos id, with the
                    // current time in milliseconds.
                    profile.getStorage().setLastUpdate(profile.getTarget().getSeosId(), System.currentTimeMillis());
                }
            } catch (final CardException e) {
                e.getMessage();
                return new UpdateResult(callback,
                        new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e));
            }
        }

        return new UpdateResult(callback);
    }

    /**
     * Only values are hashed, in the map's iteration order, so the result depends on that order.
     * Null and empty values are skipped, so switching between them does not change the checksum,
     * and a map with no non-empty value gives Adler-32's initial value 1.
     */
    private long computeChecksum(Map<EndpointApiProperty, String> map) {

        Adler32 checksum = new Adler32();

        for (String value : map.values()) {
            if (value != null && !value.isEmpty()) {
                checksum.update(value.getBytes(Charset.forName("UTF-8")));
            }
        }

        return checksum.getValue();
    }
}
