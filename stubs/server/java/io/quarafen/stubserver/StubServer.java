package io.quarafen.stubserver;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend replacement: one HTTPS + WebSocket server on loopback that answers the app's REST
 * calls (https://api.service.example/) and its Phoenix socket (wss://messages.chatapp.example/)
 * from in-memory data. Each area registers its routes on start: Accounts, Uploads, Phoenix.
 *
 * Settings (system properties): stub.server.host (127.0.0.1), stub.server.port (443),
 * stub.server.keystore (target/stub-server.p12, password "changeit"), stub.server.minClientVersion
 * (4.0); the others are read where they are used.
 */
public class StubServer {

    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    // Held here so the level set on it is not lost: MockWebServer logs every request at INFO.
    private static final Logger MOCK_WEB_SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    /** Every handler runs holding this lock, so the in-memory data needs no other locking. */
    static final Object LOCK = new Object();

    private static final List<Route> routes = new ArrayList<>();
    private static final java.util.Map<String, Handler> graphql = new java.util.HashMap<>();
    private static MockWebServer server;

    public static void main(String[] args) throws Exception {
        // The server's threads keep the JVM running.
        start();
    }

    /** Starts the server with empty data. Does nothing when it is already running. */
    public static synchronized void start() throws Exception {
        if (server != null) return;

        routes.clear();
        graphql.clear();
        Accounts.register();
        Uploads.register();
        Subscriptions.register();
        Flyers.register();
        Events.register();
        EventFlyers.register();
        Phoenix.register();
        Meta.register();
        Guests.register();
        Media.register();
        Communities.register();
        Chat.register();
        CommunityDms.register();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.server.keystore", "target/stub-server.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        MOCK_WEB_SERVER_LOG.setLevel(Level.WARNING);
        final MockWebServer started = new MockWebServer();
        started.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        started.useHttps(tls.getSocketFactory(), false);
        started.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // MockWebServer keeps every request for takeRequest(); nothing reads them here.
                while (started.takeRequest(0, TimeUnit.SECONDS) != null) { }
                return StubServer.dispatch(request);
            }
        });
        String host = System.getProperty("stub.server.host", "127.0.0.1");
        started.start(InetAddress.getByName(host), Integer.getInteger("stub.server.port", 443));
        server = started;
        System.out.println("[stub-server] listening on https://" + host + ":" + started.getPort());
    }

    /** Stops the server; its data goes with it. */
    public static synchronized void stop() throws Exception {
        if (server != null) {
            server.shutdown();
            server = null;
        }
    }

    /**
     * The last sign-in or claim code made for a phone number or e-mail address and not yet used,
     * or null. Stands in for reading the SMS or e-mail.
     */
    public static String lastCodeFor(String phoneOrEmail) {
        synchronized (LOCK) {
            return Accounts.lastCodeFor(phoneOrEmail);
        }
    }

    /** Puts an account on a plan bought outside this app's store, as another store would. */
    public static void setSubscription(String phone, String planSlug, int featureLevel, String subscriptionType,
                                       boolean usedPlayStoreFreeTrial) {
        synchronized (LOCK) {
            Subscriptions.setPlan(phone, planSlug, featureLevel, subscriptionType, usedPlayStoreFreeTrial);
        }
    }

    /** Locks an event, as the server does once its host's free trial has ended without a plan. */
    public static void lockEvent(String eventId) {
        synchronized (LOCK) {
            Events.lock(eventId);
        }
    }

    /** The last sign-in or claim code sent, to any phone number or address, or null. */
    public static String lastCode() {
        synchronized (LOCK) {
            return Accounts.lastCode();
        }
    }

    /** Runs work (e.g. opening a screen) while the server holds its answers; they go out after it. */
    public static <T> T holding(java.util.function.Supplier<T> work) {
        synchronized (LOCK) {
            return work.get();
        }
    }

    /** Whether a socket client has joined the topic (e.g. "user:<id>"). */
    public static boolean hasJoined(String topic) {
        synchronized (LOCK) {
            return Phoenix.hasJoined(topic);
        }
    }

    interface Handler {
        MockResponse handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final boolean api;
        final Handler handler;

        Route(String method, String pattern, boolean api, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.api = api;
            this.handler = handler;
        }

        boolean matches(Call call) {
            if (!method.equals(call.method) || parts.length != call.path.size()) return false;
            call.args.clear();
            for (int i = 0; i < parts.length; i++) {
                if ("{}".equals(parts[i])) call.args.add(call.path.get(i));
                else if (!parts[i].equals(call.path.get(i))) return false;
            }
            return true;
        }
    }

    /** An API route; "{}" in the pattern matches one path segment, read back with Call.arg(i). */
    static void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, true, handler));
    }

    /**
     * A GraphQL root field (e.g. "flyer_designs", "communities"), answered on both POST graphql and
     * POST graphql2; the handler reads the whole request and writes the whole reply.
     */
    static void graphql(String rootField, Handler handler) {
        if (graphql.isEmpty()) {
            route("POST", "graphql", StubServer::graphqlDispatch);
            route("POST", "graphql2", StubServer::graphqlDispatch);
        }
        graphql.put(rootField, handler);
    }

    private static MockResponse graphqlDispatch(Call call) throws Exception {
        String query = call.json().optString("query");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{\\s*([A-Za-z_]\\w*)").matcher(query);
        Handler handler = m.find() ? graphql.get(m.group(1)) : null;
        if (handler == null) {
            return ok(obj("errors", new org.json.JSONArray().put(obj("message", "Unknown query: " + query))));
        }
        return handler.handle(call);
    }

    /** A route outside the API's conventions (no client version check): uploads, files, socket. */
    static void rawRoute(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, false, handler));
    }

    private static MockResponse dispatch(RecordedRequest request) {
        Call call = new Call(request);
        synchronized (LOCK) {
            try {
                for (Route route : routes) {
                    if (route.matches(call)) {
                        if (route.api) checkClientVersion(call);
                        // A null reply leaves the call to the next matching route (shared paths: graphql2).
                        MockResponse reply = route.handler.handle(call);
                        if (reply != null) return reply;
                    }
                }
                System.out.println("[stub-server] no route for " + call.method + " " + request.getPath());
                throw fail(404, "route", "No route for " + call.method + " /" + String.join("/", call.path));
            } catch (Fail failure) {
                return json(failure.code, failure.body);
            } catch (Exception e) {
                e.printStackTrace();
                return json(500, obj("errors", obj("server", String.valueOf(e))));
            }
        }
    }

    /** A 403 "client_version" for a Quarafen-Client header older than stub.server.minClientVersion. */
    private static void checkClientVersion(Call call) {
        String client = call.header("Quarafen-Client");
        String[] sent = (client == null ? "" : client.substring(client.lastIndexOf('/') + 1)).split("\\.");
        String[] minimum = System.getProperty("stub.server.minClientVersion", "4.0").split("\\.");
        for (int i = 0; i < Math.max(sent.length, minimum.length); i++) {
            int have = i < sent.length ? number(sent[i]) : 0;
            int need = i < minimum.length ? number(minimum[i]) : 0;
            if (have > need) return;
            if (have < need) {
                throw new Fail(403, obj("errors", obj("client_version", new org.json.JSONArray(List.of(
                        "This version of the app is no longer supported. Please update it.",
                        "market://details?id=io.quarafen.quarafen")))));
            }
        }
    }

    private static int number(String digits) {
        digits = digits.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** One request: its path segments, the segments a route's "{}" matched, headers and body. */
    static final class Call {
        final RecordedRequest request;
        final String method;
        final List<String> path = new ArrayList<>();
        final List<String> args = new ArrayList<>();
        final byte[] body;

        Call(RecordedRequest request) {
            this.request = request;
            this.method = request.getMethod();
            for (String segment : request.getRequestUrl().pathSegments()) {
                if (!segment.isEmpty()) path.add(segment);
            }
            this.body = request.getBody().readByteArray();
        }

        String arg(int i) {
            return args.get(i);
        }

        String header(String name) {
            return request.getHeader(name);
        }

        String query(String name) {
            return request.getRequestUrl().queryParameter(name);
        }

        /** A field of a form-encoded body, or null. */
        String form(String name) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && name.equals(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8))) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }

        /** The JSON body; an empty body reads as {}. */
        JSONObject json() {
            try {
                return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw fail(400, "body", "is not valid JSON");
            }
        }

        /** The JSON object under key in the body, or a 422 naming the missing key. */
        JSONObject json(String key) {
            JSONObject object = json().optJSONObject(key);
            if (object == null) throw fail(422, key, "is missing");
            return object;
        }

        /** This server's address as the app named it, e.g. "https://api.service.example/". */
        String baseUrl() {
            return "https://" + header("Host") + "/";
        }
    }

    /** Thrown by handlers to answer with an error status and body. */
    static final class Fail extends RuntimeException {
        final int code;
        final JSONObject body;

        Fail(int code, JSONObject body) {
            super(body.toString());
            this.code = code;
            this.body = body;
        }
    }

    /** An API error: {"errors":{key: message}}. */
    static Fail fail(int code, String key, String message) {
        return new Fail(code, obj("errors", obj(key, message)));
    }

    /** An OAuth error: {"error": key, "error_description": message}. */
    static Fail oauthFail(int code, String key, String message) {
        return new Fail(code, obj("error", key, "error_description", message));
    }

    static MockResponse json(int code, JSONObject body) {
        return new MockResponse()
                .setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    static MockResponse ok(JSONObject body) {
        return json(200, body);
    }

    /** A JSON object from name/value pairs; a null value is written as JSON null. */
    static JSONObject obj(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            }
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Now, to the millisecond the dates are written with. */
    static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS);
    }

    /** The app's date format, yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC; null stays null. */
    static String date(Instant instant) {
        return instant == null ? null : DATE_FORMAT.format(instant);
    }
}
