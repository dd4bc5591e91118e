package app.secure;

/**
 * Sends one request to the endpoint server. A null body sends none.
 */
public interface HttpClient {

    enum Method {
        GET,
        POST,
        PUT,
        DELETE
    }

    HttpResponse send(String url, String body, Method method) throws CardException;

    HttpResponse request(String url, String body, Method method) throws CardException;
}
