package io.quarafen.quarafen;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.stubserver.StubServer;
import io.realm.Realm;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.phoenixframework.channels.Channel;
import org.phoenixframework.channels.Socket;
import org.robolectric.RuntimeEnvironment;

/**
 * A person with an account: either the one signed in on this device through the app's own
 * sign-in jobs, or someone on "another phone" using the server directly with REST calls and a
 * Phoenix socket of their own, which records the events its channels receive.
 */
final class OtherPhone {

    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json");
    private static final AtomicInteger phones = new AtomicInteger(1_000_000);

    final String userId;
    final String token;
    private Socket socket;
    /** Payloads received, by "topic event". */
    final Map<String, List<JsonNode>> received = new ConcurrentHashMap<>();

    private OtherPhone(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    /** A phone number no other test of this JVM, and so of its server, uses; written as the server keeps it. */
    static String phone() {
        return "1555" + phones.incrementAndGet();
    }

    /** A new account made over plain HTTP, as the person's own phone would. */
    static OtherPhone signUp(String phone, String first, String last) {
        Context app = RuntimeEnvironment.getApplication();
        try {
            String client = send(null, "POST", "oauth/token", new FormBody.Builder()
                    .add("grant_type", "client_credentials")
                    .add("client_id", app.getString(R.string.quarafen_client_id))
                    .add("client_secret", app.getString(R.string.quarafen_client_secret)).build())
                    .getString("access_token");
            JSONObject user = send(client, "POST", "users", RequestBody.create(JSON, new JSONObject()
                    .put("user", new JSONObject().put("first_name", first).put("last_name", last)
                            .put("primary_contact_method_attributes", new JSONObject().put("type", "PhoneNumberContactMethod")
                                    .put("country_code", "US").put("phone_number", phone))).toString()));
            send(null, "POST", "oauth/token", new FormBody.Builder().add("grant_type", "password").add("username", phone).build());
            String token = send(null, "POST", "oauth/token", new FormBody.Builder().add("grant_type", "password")
                    .add("username", phone).add("password", StubServer.lastCodeFor(phone)).build()).getString("access_token");
            return new OtherPhone(user.getJSONObject("user").getString("id"), token);
        } catch (JSONException e) {
            throw new AssertionError("sign-up of " + phone, e);
        }
    }

    /** A new account signed in on this device through the app's own sign-in jobs. */
    static OtherPhone signInHere(String phone, String first, String last) {
        signUp(phone, first, last);
        return signInAgainHere(phone, first, last);
    }

    /**
     * An existing account signed in on this device through the app's own sign-in jobs, once the
     * last one is signed out as logging out does it, minus the wipe of the data, which tests share.
     */
    static OtherPhone signInAgainHere(String phone, String first, String last) {
        Context app = RuntimeEnvironment.getApplication();
        AuthUtils auth = AuthUtils.get(app);
        auth.deleteAuthData();
        Api.requestSignupCode(phone, app);
        Await.until("sign-in code", () -> StubServer.lastCodeFor(phone) != null);
        Api.confirmSignupCode(phone, StubServer.lastCodeFor(phone), first, last, app);
        Await.until("signed in", auth::isAuthenticated);
        String token = auth.getAccessToken();
        String userId = send(token, "GET", "user", null).optJSONObject("user").optString("id");
        Api.getCurrentUser(app);
        try (Realm realm = Realm.getDefaultInstance()) {
            Await.until("the account", () -> userId.equals(auth.getAuthUserId()) && auth.getAuthUser(realm) != null);
        }
        return new OtherPhone(userId, token);
    }

    /** Adds a photo with the given bytes to an event, as the person with token; returns its id. */
    static String addPhoto(String token, String eventId, byte[] jpeg) {
        String id = UUID.randomUUID().toString();
        try {
            JSONObject form = send(token, "PUT", "events/" + eventId + "/photos/" + id, RequestBody.create(JSON, "{}"))
                    .getJSONObject("photo").getJSONObject("file_presigned_post");
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            JSONObject fields = form.getJSONObject("fields");
            for (String name : new String[]{"AWSAccessKeyId", "key", "policy", "signature", "success_action_redirect"}) {
                body.addFormDataPart(name, fields.getString(name));
            }
            body.addFormDataPart("file", "photo.jpg", RequestBody.create(MediaType.parse("image/jpeg"), jpeg));
            try (Response response = HTTP.newCall(new Request.Builder().url(form.getString("url")).post(body.build()).build()).execute()) {
                if (!response.isSuccessful()) throw new AssertionError("upload: " + response.code());
            }
        } catch (IOException | JSONException e) {
            throw new AssertionError("photo for " + eventId, e);
        }
        return id;
    }

    /** An API call as the person with token (none: no Authorization); the JSON reply, with the HTTP status under "status". */
    static JSONObject send(String token, String method, String path, RequestBody body) {
        Request.Builder request = new Request.Builder().url(Api.BASE_API_URL + path).method(method, body)
                .header("Quarafen-Client", "quarafen-android/4.3.8");
        if (token != null) request.header("Authorization", "Bearer " + token);
        try (Response response = HTTP.newCall(request.build()).execute()) {
            String text = response.body().string();
            return new JSONObject(text.isEmpty() ? "{}" : text).put("status", response.code());
        } catch (IOException | JSONException e) {
            throw new AssertionError(method + " " + path, e);
        }
    }

    /** A REST call with this person's token; the JSON reply of a 2xx or 401. */
    JSONObject call(String method, String path, JSONObject body) throws Exception {
        JSONObject reply = send(token, method, path, body == null ? null : RequestBody.create(JSON, body.toString()));
        int status = reply.getInt("status");
        if (status >= 300 && status != 401) throw new AssertionError(method + " " + path + ": " + reply);
        return reply;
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
