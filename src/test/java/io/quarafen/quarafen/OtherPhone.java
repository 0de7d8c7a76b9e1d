package io.quarafen.quarafen;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.stubserver.StubServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.phoenixframework.channels.Channel;
import org.phoenixframework.channels.Socket;
import org.robolectric.RuntimeEnvironment;

/**
 * A person with an account: either the one signed in on this device, or someone on "another
 * phone" using the server directly with REST calls and a Phoenix socket of their own, which
 * records the events its channels receive.
 */
final class OtherPhone {

    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json");

    final String userId;
    final String token;
    private Socket socket;
    /** Payloads received, by "topic event". */
    final Map<String, List<JsonNode>> received = new ConcurrentHashMap<>();

    private OtherPhone(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    /** A new account made over plain HTTP, as the person's own phone would. */
    static OtherPhone signUp(String phone, String first, String last) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String client = new JSONObject(send(null, "POST", "oauth/token", new FormBody.Builder()
                .add("grant_type", "client_credentials")
                .add("client_id", app.getString(R.string.quarafen_client_id))
                .add("client_secret", app.getString(R.string.quarafen_client_secret)).build()))
                .getString("access_token");
        JSONObject user = new JSONObject(send(client, "POST", "users", RequestBody.create(JSON, new JSONObject()
                .put("user", new JSONObject().put("first_name", first).put("last_name", last)
                        .put("primary_contact_method_attributes", new JSONObject().put("type", "PhoneNumberContactMethod")
                                .put("country_code", "US").put("phone_number", phone))).toString())));
        send(null, "POST", "oauth/token", new FormBody.Builder().add("grant_type", "password").add("username", phone).build());
        String token = new JSONObject(send(null, "POST", "oauth/token", new FormBody.Builder().add("grant_type", "password")
                .add("username", phone).add("password", StubServer.lastCodeFor(phone)).build())).getString("access_token");
        return new OtherPhone(user.getJSONObject("user").getString("id"), token);
    }

    /** A new account signed in on this device through the app's own sign-in jobs. */
    static OtherPhone signInHere(String phone, String first, String last) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String userId = signUp(phone, first, last).userId;
        Api.requestSignupCode(phone, app);
        Await.until("sign-in code", () -> StubServer.lastCodeFor(phone) != null);
        Api.confirmSignupCode(phone, StubServer.lastCodeFor(phone), first, last, app);
        Await.until("signed in", () -> AuthUtils.get(app).isAuthenticated());
        Api.getCurrentUser(app);
        Await.until("user id", () -> userId.equals(AuthUtils.get(app).getAuthUserId()));
        return new OtherPhone(userId, AuthUtils.get(app).getAccessToken());
    }

    private static String send(String token, String method, String path, RequestBody body) throws Exception {
        Request.Builder request = new Request.Builder().url(Api.BASE_API_URL + path).method(method, body)
                .header("Quarafen-Client", "quarafen-android/4.3.8");
        if (token != null) request.header("Authorization", "Bearer " + token);
        try (Response response = HTTP.newCall(request.build()).execute()) {
            String text = response.body().string();
            if (!response.isSuccessful() && response.code() != 401) throw new AssertionError(method + " " + path + ": " + text);
            return text;
        }
    }

    /** A REST call with this person's token; the JSON reply. */
    JSONObject call(String method, String path, JSONObject body) throws Exception {
        return new JSONObject(send(token, method, path, body == null ? null : RequestBody.create(JSON, body.toString())));
    }

    /** Joins a topic on this person's socket, recording the given events. */
    Channel join(String topic, String... events) throws Exception {
        if (socket == null) {
            socket = new Socket("wss://messages.chatapp.example/socket/websocket?token=" + token + "&client=test");
            socket.connect();
            Await.until("other phone's socket", socket::isConnected);
        }
        Channel channel = socket.chan(topic, null);
        for (String event : events) {
            List<JsonNode> list = received.computeIfAbsent(topic + " " + event, key -> new CopyOnWriteArrayList<>());
            channel.on(event, envelope -> list.add(envelope.getPayload()));
        }
        boolean[] joined = {false};
        channel.join().receive("ok", envelope -> joined[0] = true);
        Await.until("join " + topic, () -> joined[0]);
        return channel;
    }

    /** A push on a joined channel; waits for its "ok" and gives the response. */
    static JsonNode push(Channel channel, String event, String json) throws Exception {
        JsonNode[] reply = {null};
        channel.push(event, json == null ? null : new ObjectMapper().readTree(json))
                .receive("ok", envelope -> reply[0] = envelope.getPayload().get("response"));
        Await.until(event, () -> reply[0] != null);
        return reply[0];
    }

    List<JsonNode> events(String topic, String event) {
        return received.computeIfAbsent(topic + " " + event, key -> new CopyOnWriteArrayList<>());
    }

    void hangUp() throws Exception {
        if (socket != null) socket.disconnect();
    }
}
