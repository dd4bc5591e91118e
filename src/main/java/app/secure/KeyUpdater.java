/*
 * Sends one JSON request per call over its own HttpURLConnection and returns the status with the
 * body as text. Connect and read timeouts are each 15 seconds. request simply delegates to send.
 */
package app.secure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * The HTTP client that talks JSON to the endpoint server.
 */
public class KeyUpdater implements RequestBuilder {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int TIMEOUT_MS = 15000;

    @Override
    public HttpResponse send(String url, String body, Method method) throws CardException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("Accept", "application/json");
            // With a null body no output stream is opened, so the request carries no content.
            if (body != null) {
                byte[] bytes = body.getBytes(UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is the UTF-8 byte count, not the character count; for example, "é"
                // counts as 2.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above read the error stream, which may be null, so a 500 still
            // returns an HttpResponse instead of throwing.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(status, readAll(in));
        } catch (IOException | RuntimeException e) {
            // I/O and runtime failures alike become a CardException naming the method and URL,
            // with the original as its cause.
            throw new CardException(method + " " + url + " failed", e);
        } finally {
            if (connection != null) {
                // Runs on success and failure, after the body has been fully read.
                connection.disconnect();
            }
        }
    }

    @Override
    public HttpResponse request(String url, String body, Method method) throws CardException {
        return send(url, body, method);
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            // A missing stream gives an empty body rather than an exception.
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), UTF_8);
    }
}
