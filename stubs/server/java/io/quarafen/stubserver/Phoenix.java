package io.quarafen.stubserver;

import static io.quarafen.stubserver.StubServer.obj;

import io.quarafen.stubserver.StubServer.Call;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;

/**
 * The Phoenix channels endpoint at socket/websocket?token=<access token>. Messages are JSON
 * objects {topic, event, payload, ref}; the server answers each with a "phx_reply" whose payload
 * is {status: "ok"|"error", response}. Topics and their events are added with on(...).
 */
final class Phoenix {

    /** Answers one client message on a topic: the reply's response, or null to answer "error". */
    interface Handler {
        JSONObject handle(Client client, String topic, JSONObject payload) throws Exception;
    }

    /** One connected socket: the user whose token opened it and the topics it has joined. */
    static final class Client {
        final String userId;
        final Set<String> topics = new HashSet<>();
        WebSocket socket;

        Client(String userId) {
            this.userId = userId;
        }
    }

    private static final Map<String, Map<String, Handler>> handlers = new HashMap<>();
    private static final Set<Client> clients = new HashSet<>();

    static void register() {
        handlers.clear();
        clients.clear();
        StubServer.rawRoute("GET", "socket/websocket", Phoenix::upgrade);
        on("user:", "phx_join", (client, topic, payload) ->
                topic.equals("user:" + client.userId) ? new JSONObject() : null);
    }

    /**
     * Registers the answer to an event on every topic starting with topicPrefix; "phx_join"
     * answers joins. The longest matching prefix that has the event wins.
     */
    static void on(String topicPrefix, String event, Handler handler) {
        handlers.computeIfAbsent(topicPrefix, prefix -> new HashMap<>()).put(event, handler);
    }

    /** Sends an event to every client that has joined the topic. */
    static void broadcast(String topic, String event, JSONObject payload) {
        for (Client client : clients) {
            if (client.topics.contains(topic)) send(client.socket, topic, event, payload, null);
        }
    }

    static boolean hasJoined(String topic) {
        for (Client client : clients) {
            if (client.topics.contains(topic)) return true;
        }
        return false;
    }

    /** Opens the socket for a valid user token; otherwise a 403, which makes the app refresh it. */
    private static MockResponse upgrade(Call call) {
        String userId = Accounts.userIdFor(call.query("token"));
        if (userId == null) return new MockResponse().setResponseCode(403);

        final Client client = new Client(userId);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                synchronized (StubServer.LOCK) {
                    client.socket = socket;
                    clients.add(client);
                }
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                synchronized (StubServer.LOCK) {
                    receive(client, text);
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                synchronized (StubServer.LOCK) {
                    gone(client);
                }
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                synchronized (StubServer.LOCK) {
                    gone(client);
                }
            }
        });
    }

    private static void receive(Client client, String text) {
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (Exception e) {
            System.out.println("[stub-server] socket message is not JSON: " + text);
            return;
        }
        String topic = message.optString("topic");
        String event = message.optString("event");
        JSONObject payload = message.optJSONObject("payload") != null ? message.optJSONObject("payload") : new JSONObject();
        boolean join = "phx_join".equals(event);

        JSONObject response = null;
        String reason = null;
        if ("phoenix".equals(topic) && "heartbeat".equals(event)) {
            response = new JSONObject();
        } else if ("phx_leave".equals(event)) {
            leave(client, topic);
            response = new JSONObject();
        } else if (!join && !client.topics.contains(topic)) {
            reason = "unmatched topic";
        } else {
            Handler handler = handler(topic, event);
            try {
                response = handler == null ? null : handler.handle(client, topic, payload);
                if (response == null && handler == null) reason = join ? "unmatched topic" : "unhandled event";
                else if (response == null) reason = join ? "unauthorized" : "refused";
            } catch (Exception e) {
                e.printStackTrace();
                reason = String.valueOf(e);
            }
            if (join && response != null) client.topics.add(topic);
        }
        send(client.socket, topic, "phx_reply", reason == null
                ? obj("status", "ok", "response", response)
                : obj("status", "error", "response", obj("reason", reason)), message.opt("ref"));
    }

    /** A client leaves a topic; a "phx_leave" handler of the topic hears of it. */
    private static void leave(Client client, String topic) {
        if (!client.topics.remove(topic)) return;
        Handler handler = handler(topic, "phx_leave");
        try {
            if (handler != null) handler.handle(client, topic, new JSONObject());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A closed socket leaves all its topics. */
    private static void gone(Client client) {
        if (!clients.remove(client)) return;
        for (String topic : new HashSet<>(client.topics)) leave(client, topic);
    }

    private static Handler handler(String topic, String event) {
        Handler found = null;
        int foundLength = -1;
        for (Map.Entry<String, Map<String, Handler>> prefix : handlers.entrySet()) {
            if (topic.startsWith(prefix.getKey()) && prefix.getKey().length() > foundLength
                    && prefix.getValue().containsKey(event)) {
                found = prefix.getValue().get(event);
                foundLength = prefix.getKey().length();
            }
        }
        return found;
    }

    static void send(WebSocket socket, String topic, String event, JSONObject payload, Object ref) {
        socket.send(obj("topic", topic, "event", event, "payload", payload, "ref", ref).toString());
    }
}
