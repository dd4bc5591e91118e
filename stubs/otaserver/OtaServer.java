// Stand-in for the OTA server of the mini-apps: serves the latest manifest, the bundle of its version
// and QC tokens for known partners, on 127.0.0.1 (ephemeral port), from the data it is given.
package otaserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OtaServer {

    private final String developerKey;
    private final String version;
    private final JsonObject manifest;
    private final byte[] bundle;
    private final Map<String, String> partners = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    /**
     * @param developerKey the key that requests must carry in the developer_key header
     * @param version      the latest manifest version; its bundle is served at staging/VERSION/wonderBundle.js
     * @param manifestJson the manifest: a JSON object whose keys are the app names
     * @param bundle       the JS bundle of that version
     */
    public OtaServer(String developerKey, String version, String manifestJson, byte[] bundle) {
        this.developerKey = developerKey;
        this.version = version;
        this.manifest = JsonParser.parseString(manifestJson).getAsJsonObject();
        this.bundle = bundle;
    }

    /** A partner (app key and user id) that may have a QC token. */
    public OtaServer addPartner(String appKey, String partnerUserId) {
        partners.put(appKey, partnerUserId);
        return this;
    }

    public OtaServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/getLatestManifest", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!allowed(exchange, "POST")) {
                    return;
                }
                JsonObject result = new JsonObject();
                result.addProperty("success", "1");
                JsonObject details = new JsonObject();
                details.addProperty("version", version);
                result.add("details", details);
                result.add("manifest", manifest);
                send(exchange, 200, result.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/getQCToken", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!allowed(exchange, "POST")) {
                    return;
                }
                JsonObject body = JsonParser.parseString(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
                String appKey = body.has("app_key") ? body.get("app_key").getAsString() : null;
                String userId = body.has("partner_user_id") ? body.get("partner_user_id").getAsString() : null;
                JsonObject result = new JsonObject();
                if (appKey != null && userId != null && userId.equals(partners.get(appKey))) {
                    result.addProperty("success", "1");
                    result.addProperty("token", UUID.randomUUID().toString());
                } else {
                    result.addProperty("success", "0");
                }
                send(exchange, 200, result.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/staging/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                if (exchange.getRequestURI().getPath().equals("/staging/" + version + "/wonderBundle.js")) {
                    send(exchange, 200, bundle);
                } else {
                    send(exchange, 404, new byte[0]);
                }
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The base address, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The requests served so far, as "METHOD /path". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private boolean allowed(HttpExchange exchange, String method) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        if (!method.equals(exchange.getRequestMethod())) {
            send(exchange, 405, new byte[0]);
            return false;
        }
        if (!developerKey.equals(exchange.getRequestHeaders().getFirst("developer_key"))) {
            send(exchange, 401, "{\"success\":\"0\"}".getBytes(StandardCharsets.UTF_8));
            return false;
        }
        return true;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
