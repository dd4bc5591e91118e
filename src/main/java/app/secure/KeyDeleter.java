/*
 * Key deleter whose request is an HTTP DELETE to a URL built from the base URL, key path and app
 * id; everything else comes from KeyDeleterBase.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class KeyDeleter extends KeyDeleterBase {
    public KeyDeleter(String baseUrl, String keyPath, ApiEnvironment api, RequestBuilder requestBuilder, SeosSessionManager sessionManager, MobileKeysCallback callback, SecureStorage events) {
        super(baseUrl, keyPath, api, requestBuilder, sessionManager, callback, events);
    }

    @Override
    public HttpResponse performDelete(RequestBuilder requestBuilder) throws CardException {
        // The null argument sends no request body.
        return requestBuilder.send(UrlBuilder.build(getBaseUrl(), getKeyPath(), getAppId()), null, RequestBuilder.Method.DELETE);
    }
}
