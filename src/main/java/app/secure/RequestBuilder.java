package app.secure;

/**
 * The HTTP client under the name the key deleter uses; its Method is HttpClient's.
 */
public interface RequestBuilder extends HttpClient {
}
