package app.secure;

import android.content.Context;

/**
 * The endpoint server address. It is a setting: the system property named by ENDPOINT_URL_PROPERTY,
 * else the loopback default; no fixed remote host.
 */
public final class UrlProvider {
    public static final String ENDPOINT_URL_PROPERTY = "app.secure.endpoint.url";
    public static final String DEFAULT_ENDPOINT_URL = "http://127.0.0.1:8480/endpoint/";

    private UrlProvider() {
    }

    public static String resolve(Context context) {
        return System.getProperty(ENDPOINT_URL_PROPERTY, DEFAULT_ENDPOINT_URL);
    }
}
