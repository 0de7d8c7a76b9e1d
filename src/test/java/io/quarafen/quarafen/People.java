package io.quarafen.quarafen;

import android.content.Context;

import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.stubserver.StubServer;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * People for tests whose job is not signing up: the app's user signs in through the app's own
 * code jobs; others act on the backend over plain HTTP with their own token.
 */
final class People {
    private static final OkHttpClient http = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json");

    private People() {}

    /** A phone number no other test uses. */
    static String phone() {
        return String.format("555%07d", (System.nanoTime() / 1000) % 10_000_000);
    }

    /** A new account for phone; returns its access token. */
    static String signUp(Context context, String phone, String first, String last) throws Exception {
        String client = new JSONObject(send(null, "POST", "oauth/token", new FormBody.Builder()
                .add("grant_type", "client_credentials")
                .add("client_id", context.getString(R.string.quarafen_client_id))
                .add("client_secret", context.getString(R.string.quarafen_client_secret)).build()))
                .getString("access_token");
        send(client, "POST", "users", json("{user:{first_name:'" + first + "',last_name:'" + last
                + "',primary_contact_method_attributes:{type:'PhoneNumberContactMethod',country_code:'US',phone_number:'" + phone + "'}}}"));
        send(null, "POST", "oauth/token", new FormBody.Builder().add("grant_type", "password").add("username", phone).build());
        return new JSONObject(send(null, "POST", "oauth/token", new FormBody.Builder().add("grant_type", "password")
                .add("username", phone).add("password", StubServer.lastCodeFor(phone)).build())).getString("access_token");
    }

    /** A new account for phone, signed in on the app by its code and sign-in jobs; returns the user id. */
    static String signInApp(Context context, String phone, String first, String last) throws Exception {
        signUp(context, phone, first, last);
        Api.requestSignupCode(phone, context);
        Await.until("sign-in code", () -> StubServer.lastCodeFor(phone) != null);
        String before = AuthUtils.get(context).getAccessToken();
        Api.confirmSignupCode(phone, StubServer.lastCodeFor(phone), first, last, context);
        Await.until("signed in", () -> AuthUtils.get(context).isAuthenticated()
                && !AuthUtils.get(context).getAccessToken().equals(before));
        // Api.getCurrentUser would store the id, but its parse stops in the Realm stand-in
        // ("ContactMethod has no primary key"), so the id is read here.
        String id = new JSONObject(send(AuthUtils.get(context).getAccessToken(), "GET", "user", null))
                .getJSONObject("user").getString("id");
        AuthUtils.get(context).setAuthUser(id);
        return id;
    }

    /** Adds a photo with the given bytes to an event, as the person with token; returns its id. */
    static String addPhoto(String token, String eventId, byte[] jpeg) throws Exception {
        String id = java.util.UUID.randomUUID().toString();
        JSONObject form = new JSONObject(send(token, "PUT", "events/" + eventId + "/photos/" + id, json("{}")))
                .getJSONObject("photo").getJSONObject("file_presigned_post");
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        JSONObject fields = form.getJSONObject("fields");
        for (String name : new String[]{"AWSAccessKeyId", "key", "policy", "signature", "success_action_redirect"}) {
            body.addFormDataPart(name, fields.getString(name));
        }
        body.addFormDataPart("file", "photo.jpg", RequestBody.create(MediaType.parse("image/jpeg"), jpeg));
        try (Response response = http.newCall(new Request.Builder().url(form.getString("url")).post(body.build()).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("upload: " + response.code());
        }
        return id;
    }

    static RequestBody json(String json) throws Exception {
        return RequestBody.create(JSON, new JSONObject(json).toString());
    }

    /** An API call as the person with token (none: no Authorization); returns the body of a 2xx or 401. */
    static String send(String token, String method, String path, RequestBody body) throws IOException {
        Request.Builder request = new Request.Builder().url(Api.BASE_API_URL + path).method(method, body)
                .header("Quarafen-Client", "quarafen-android/4.3.8");
        if (token != null) request.header("Authorization", "Bearer " + token);
        try (Response response = http.newCall(request.build()).execute()) {
            String text = response.body().string();
            if (!response.isSuccessful() && response.code() != 401) throw new IOException(method + " " + path + ": " + text);
            return text;
        }
    }
}
