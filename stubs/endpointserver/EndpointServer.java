// Stand-in for the endpoint server (a server that commands other machines): a plain HTTP server on 127.0.0.1
// that answers setup, update, properties, delete and the event-name list from the requests it gets.
package endpointserver;

import app.secure.EndpointData;
import app.secure.UrlProvider;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Routes under {@link #url()}:
 * POST setup {invitationCode, applicationId} -> the endpoint's id and token and the scripts that write
 * the endpoint data and the invitation's keys (404 for an unknown code);
 * POST update/{seosId} -> no new scripts and no revoked keys;
 * PUT {seosId}/{accessToken} -> stores the properties (401 for a wrong token);
 * DELETE keys/{oid}/{applicationId} -> the script that removes that key;
 * GET event-names/... -> the allowed analytics event names, when set.
 * Starting it points the SDK at it through the setting UrlProvider.ENDPOINT_URL_PROPERTY.
 */
public final class EndpointServer {
    private static final String BASE_PATH = "/endpoint/";

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Integer> invitations = new HashMap<>();
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private Set<String> allowedEvents;
    private int keyCounter;

    private static final class Endpoint {
        final String accessToken;
        final String applicationId;
        final List<String> keys = new ArrayList<>();
        Map<String, String> properties;

        Endpoint(String accessToken, String applicationId) {
            this.accessToken = accessToken;
            this.applicationId = applicationId;
        }
    }

    private EndpointServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(BASE_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    /** Starts on 127.0.0.1 at an ephemeral port and sets the SDK's endpoint setting to it. */
    public static EndpointServer start() throws IOException {
        EndpointServer endpointServer = new EndpointServer();
        endpointServer.server.start();
        System.setProperty(UrlProvider.ENDPOINT_URL_PROPERTY, endpointServer.url());
        return endpointServer;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty(UrlProvider.ENDPOINT_URL_PROPERTY);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    /** An invitation code that sets up an endpoint with the given number of keys. */
    public synchronized void addInvitation(String code, int keyCount) {
        invitations.put(code, keyCount);
    }

    /** The analytics event names the SDK may send; null answers 404 (the SDK keeps its own list). */
    public synchronized void setAllowedEvents(Set<String> events) {
        allowedEvents = events == null ? null : new LinkedHashSet<>(events);
    }

    public synchronized List<String> endpointIds() {
        return new ArrayList<>(endpoints.keySet());
    }

    public synchronized List<String> keys(String seosId) {
        return new ArrayList<>(endpoint(seosId).keys);
    }

    /** The token the endpoint got at setup (its properties PUT carries it). */
    public synchronized String accessToken(String seosId) {
        return endpoint(seosId).accessToken;
    }

    public synchronized Map<String, String> properties(String seosId) {
        return endpoint(seosId).properties;
    }

    /** "METHOD path" of every request so far. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private Endpoint endpoint(String seosId) {
        Endpoint endpoint = endpoints.get(seosId);
        if (endpoint == null) {
            throw new IllegalArgumentException("No endpoint " + seosId);
        }
        return endpoint;
    }

    private String newOid() {
        keyCounter++;
        return ServerScripts.keyOid(keyCounter);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
        requests.add(method + " " + path);
        String body = readAll(exchange.getRequestBody());
        String[] parts = path.split("/");
        int status;
        String reply;
        synchronized (this) {
            if ("POST".equals(method) && "setup".equals(path)) {
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                Integer keyCount = invitations.remove(request.get("invitationCode").getAsString());
                if (keyCount == null) {
                    status = 404;
                    reply = error("Unknown invitation code");
                } else {
                    status = 200;
                    reply = setup(request.get("applicationId").getAsString(), keyCount);
                }
            } else if ("POST".equals(method) && parts.length == 2 && "update".equals(parts[0])
                    && endpoints.containsKey(parts[1])) {
                status = 200;
                reply = "{}";
            } else if ("PUT".equals(method) && parts.length == 2 && endpoints.containsKey(parts[0])) {
                Endpoint endpoint = endpoints.get(parts[0]);
                if (!endpoint.accessToken.equals(parts[1])) {
                    status = 401;
                    reply = error("Wrong access token");
                } else {
                    JsonObject properties = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("properties");
                    Map<String, String> stored = new LinkedHashMap<>();
                    for (String name : properties.keySet()) {
                        stored.put(name, properties.get(name).isJsonNull() ? null : properties.get(name).getAsString());
                    }
                    endpoint.properties = stored;
                    status = 200;
                    reply = "{}";
                }
            } else if ("DELETE".equals(method) && parts.length == 3 && "keys".equals(parts[0])) {
                Endpoint endpoint = holderOf(parts[1], parts[2]);
                if (endpoint == null) {
                    status = 404;
                    reply = error("Unknown key");
                } else {
                    endpoint.keys.remove(parts[1]);
                    status = 200;
                    reply = commands(command("PERSONALIZE", ServerScripts.deleteKey(parts[1])));
                }
            } else if ("GET".equals(method) && "event-names".equals(parts[0]) && allowedEvents != null) {
                JsonObject events = new JsonObject();
                events.add("events", new Gson().toJsonTree(allowedEvents));
                status = 200;
                reply = events.toString();
            } else {
                status = 404;
                reply = error("Not found: " + method + " " + path);
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Endpoint holderOf(String oid, String applicationId) {
        for (Endpoint endpoint : endpoints.values()) {
            if (endpoint.applicationId.equals(applicationId)
                    && endpoint.keys.contains(oid)) {
                return endpoint;
            }
        }
        return null;
    }

    private String setup(String applicationId, int keyCount) {
        String seosId = "SEOS-" + (endpoints.size() + 1);
        byte[] token = new byte[16];
        random.nextBytes(token);
        Endpoint endpoint = new Endpoint(HexUtils.toHex(token), applicationId);
        endpoints.put(seosId, endpoint);
        byte[] endpointData = new EndpointData(1, seosId, url()).toBytes();
        List<String> keyScript = new ArrayList<>();
        for (int i = 0; i < keyCount; i++) {
            String oid = newOid();
            endpoint.keys.add(oid);
            keyScript.addAll(ServerScripts.createKey(oid));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("accessToken", endpoint.accessToken);
        reply.add("commands", commandList(
                command("CDM", ServerScripts.writeEndpointData(endpointData)),
                command("AKE", new ArrayList<String>()),
                command("PERSONALIZE", keyScript)));
        return reply.toString();
    }

    private static JsonObject command(String type, List<String> script) {
        JsonObject command = new JsonObject();
        command.addProperty("commandType", type);
        command.add("script", new Gson().toJsonTree(script));
        return command;
    }

    private static JsonArray commandList(JsonObject... commands) {
        JsonArray list = new JsonArray();
        for (JsonObject command : commands) {
            list.add(command);
        }
        return list;
    }

    private static String commands(JsonObject... commands) {
        JsonObject reply = new JsonObject();
        reply.add("commands", commandList(commands));
        return reply.toString();
    }

    private static String error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", message);
        return reply.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
