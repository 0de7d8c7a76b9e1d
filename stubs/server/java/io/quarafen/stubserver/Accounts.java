/*
 * Keeps the accounts of a stub HTTP server in static maps: users by id, contact methods by the
 * Base64 SHA-256 hash of their normalized value (phone() or email()), access tokens with their
 * expiry, refresh tokens and pending codes by contact hash. register() empties all of these, reads
 * the OAuth client id and secret, and binds each endpoint through StubServer.route, so it has to
 * run before requests are served. A password sign-in takes two calls: the first, with an empty
 * password, prints a six-digit code and answers 401 otp_required, and the second sends that code,
 * which is then removed, as the password. Refresh tokens are removed when used, so each works
 * once. Other classes find the caller with me(), userIdOf() or userIdFor(), and build replies with
 * publicJson() and contactJson().
 */
package io.quarafen.stubserver;

import static io.quarafen.stubserver.StubServer.date;
import static io.quarafen.stubserver.StubServer.fail;
import static io.quarafen.stubserver.StubServer.json;
import static io.quarafen.stubserver.StubServer.now;
import static io.quarafen.stubserver.StubServer.oauthFail;
import static io.quarafen.stubserver.StubServer.obj;
import static io.quarafen.stubserver.StubServer.ok;

import io.quarafen.stubserver.StubServer.Call;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accounts: OAuth tokens (client, password with an SMS code, refresh), users, the signed-in user
 * and contact methods.
 *
 * Settings (system properties): stub.server.clientId / stub.server.clientSecret (else the app's
 * quarafen_client_id / quarafen_client_secret in stub.server.strings, default
 * src/main/res/values/strings.xml), stub.server.tokenLifetime (seconds, 7200),
 * stub.server.blocked and stub.server.banned (comma-separated phone numbers answered with 422
 * contact_method_blocked / user_banned).
 */
final class Accounts {

    static final String PHONE = "PhoneNumberContactMethod";
    static final String EMAIL = "EmailContactMethod";
    /** Invitations a month on the free plan, which every new account starts on. */
    static final int FREE_INVITATIONS = 10;

    static final class User {
        final String id = UUID.randomUUID().toString();
        final Instant createdAt = now();
        Instant updatedAt = createdAt;
        Instant joinedAt;
        String firstName = "";
        String lastName = "";
        String avatarUrl;
        String referredByToken;
        boolean appUser;
        boolean mediaAddedNotifications = true;
        boolean mediaLikedNotifications = true;
        boolean mediaCommentedNotifications = true;
        int availableCredit = FREE_INVITATIONS;
        String planSlug = "free";
        int featureLevel = -1;
        int invitationsPerMonth = FREE_INVITATIONS;
        String subscriptionType = "quarafen";
        boolean usedPlayStoreFreeTrial;
        Contact primary;
        final Set<String> androidDevices = new LinkedHashSet<>();
        /** Partner galleries unlocked (Meta). */
        final Set<String> galleries = new LinkedHashSet<>();
    }

    static final class Contact {
        final String type;
        final String value;
        final String hash;
        String countryCode = "US";
        String userId;
        boolean verified;
        Instant updatedAt = now();

        Contact(String type, String value) {
            this.type = type;
            this.value = value;
            this.hash = hash(value);
        }
    }

    /** A sign-in or claim code and the user it was made for. */
    private static final class Code {
        final String code;
        final String userId;

        Code(String code, String userId) {
            this.code = code;
            this.userId = userId;
        }
    }

    /** An access token: userId is null for a client token. */
    private static final class Token {
        final String userId;
        final long expiresAt;

        Token(String userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    private static final SecureRandom random = new SecureRandom();
    static final Map<String, User> users = new HashMap<>();
    /** Every known contact method by hash, with or without an owner. */
    static final Map<String, Contact> contacts = new LinkedHashMap<>();
    private static final Map<String, Token> tokens = new HashMap<>();
    private static final Map<String, String> refreshTokens = new HashMap<>();
    private static final Map<String, Code> codes = new HashMap<>();
    private static String clientId;
    private static String clientSecret;
    /** The code sent last, to anyone. */
    private static String lastCode;

    static void register() {
        users.clear();
        contacts.clear();
        tokens.clear();
        refreshTokens.clear();
        codes.clear();
        lastCode = null;
        clientId = setting("stub.server.clientId", "quarafen_client_id");
        clientSecret = setting("stub.server.clientSecret", "quarafen_client_secret");
        if (clientId == null || clientSecret == null) {
            System.out.println("[stub-server] no OAuth client registered: client_credentials will fail");
        }

        StubServer.route("POST", "oauth/token", Accounts::token);
        StubServer.route("POST", "users", Accounts::createUser);
        StubServer.route("GET", "user", call -> ok(obj("user", privateJson(call, me(call)))));
        StubServer.route("PUT", "user", Accounts::updateUser);
        StubServer.route("GET", "user/contact_methods", Accounts::contactMethods);
        StubServer.route("POST", "user/contact_methods/initiate_claim", Accounts::initiateClaim);
        StubServer.route("POST", "user/contact_methods/claim", Accounts::claim);
        StubServer.route("POST", "user/android_devices", call -> {
            String token = call.json("android_device").getString("token");
            me(call).androidDevices.add(token);
            return json(201, obj("android_device", obj("token", token)));
        });
        StubServer.route("GET", "users/{}", call -> {
            caller(call);
            User user = users.get(call.arg(0));
            if (user == null) throw fail(404, "user", "not found");
            return ok(obj("user", publicJson(user)));
        });
        StubServer.route("POST", "users/find", Accounts::findUsers);
        StubServer.route("POST", "contact_methods/search", Accounts::searchContactMethods);
    }

    /** A system property, else the named string of the app's strings.xml, else null. */
    private static String setting(String property, String stringName) {
        String value = System.getProperty(property);
        if (value != null) return value;
        try {
            String xml = new String(Files.readAllBytes(Paths.get(
                    System.getProperty("stub.server.strings", "src/main/res/values/strings.xml"))), StandardCharsets.UTF_8);
            Matcher string = Pattern.compile("<string name=\"" + stringName + "\"[^>]*>([^<]*)</string>").matcher(xml);
            return string.find() ? string.group(1).trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    //region Tokens
    private static MockResponse token(Call call) throws Exception {
        String grant = call.form("grant_type");

        if ("client_credentials".equals(grant)) {
            if (clientId == null || !clientId.equals(call.form("client_id")) || !clientSecret.equals(call.form("client_secret"))) {
                throw oauthFail(401, "invalid_client", "Client authentication failed");
            }
            return ok(issueTokens(null));
        }

        if ("refresh_token".equals(grant)) {
            String userId = refreshTokens.remove(call.form("refresh_token"));
            if (userId == null || !users.containsKey(userId)) {
                throw oauthFail(400, "invalid_grant", "The refresh token is invalid");
            }
            return ok(issueTokens(userId));
        }

        if ("password".equals(grant)) {
            String number = phone(call.form("username"));
            if (listed("stub.server.blocked", number)) {
                throw oauthFail(422, "contact_method_blocked", "This phone number has been blocked");
            }
            Contact contact = contacts.get(hash(number));
            User user = contact == null ? null : users.get(contact.userId);
            if (user == null) throw oauthFail(400, "invalid_grant", "No account uses this phone number");
            if (listed("stub.server.banned", number)) {
                throw oauthFail(422, "user_banned", "This account has been suspended");
            }

            String password = call.form("password");
            if (password == null || password.isEmpty()) {
                sendCode(contact, user.id);
                throw oauthFail(401, "otp_required", "A sign-in code has been sent by SMS");
            }
            Code code = codes.get(contact.hash);
            if (code == null || !code.code.equals(password)) {
                throw oauthFail(400, "invalid_grant", "The code is not valid");
            }
            codes.remove(contact.hash);

            String firstName = call.form("first_name");
            String lastName = call.form("last_name");
            if (firstName != null && !firstName.isEmpty()) user.firstName = firstName;
            if (lastName != null && !lastName.isEmpty()) user.lastName = lastName;
            if (call.form("referred_by_token") != null) user.referredByToken = call.form("referred_by_token");
            user.appUser = true;
            if (user.joinedAt == null) user.joinedAt = now();
            user.updatedAt = now();
            contact.verified = true;
            contact.updatedAt = user.updatedAt;
            return ok(issueTokens(user.id));
        }

        throw oauthFail(400, "unsupported_grant_type", "The grant type is not supported");
    }

    /** A new access token (and, for a user, a refresh token) in the OAuth reply shape. */
    private static JSONObject issueTokens(String userId) {
        long lifetime = Long.getLong("stub.server.tokenLifetime", 7200);
        String access = newToken();
        tokens.put(access, new Token(userId, System.currentTimeMillis() + lifetime * 1000));
        JSONObject reply = obj("access_token", access, "token_type", "Bearer", "expires_in", lifetime,
                "created_at", System.currentTimeMillis() / 1000);
        if (userId != null) {
            String refresh = newToken();
            refreshTokens.put(refresh, userId);
            reply = with(reply, "refresh_token", refresh);
        }
        return reply;
    }

    private static String newToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The valid access token the call carries, or a 401 "unauthorized". */
    private static Token caller(Call call) {
        String authorization = call.header("Authorization");
        Token token = authorization != null && authorization.startsWith("Bearer ")
                ? tokens.get(authorization.substring(7)) : null;
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            throw fail(401, "unauthorized", "The access token is invalid or has expired");
        }
        return token;
    }

    /** The signed-in user of the call; a client token gets a 403. */
    static User me(Call call) {
        Token token = caller(call);
        User user = token.userId == null ? null : users.get(token.userId);
        if (user == null) throw fail(403, "forbidden", "This needs a signed-in user");
        return user;
    }

    /** The user whose unexpired access token the call carries, or null (none, or a client token). */
    static String userIdOf(Call call) {
        String authorization = call.header("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? userIdFor(authorization.substring(7)) : null;
    }

    /** The user an unexpired user access token belongs to, or null. */
    static String userIdFor(String accessToken) {
        Token token = accessToken == null ? null : tokens.get(accessToken);
        return token != null && token.userId != null && token.expiresAt >= System.currentTimeMillis() ? token.userId : null;
    }
    //endregion

    //region Codes
    private static void sendCode(Contact contact, String userId) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(contact.hash, new Code(code, userId));
        lastCode = code;
        System.out.println("[stub-server] " + (PHONE.equals(contact.type) ? "SMS" : "e-mail")
                + " code for " + contact.value + ": " + code);
    }

    static String lastCode() {
        return lastCode;
    }

    static String lastCodeFor(String phoneOrEmail) {
        Code code = codes.get(hash(phoneOrEmail.contains("@") ? email(phoneOrEmail) : phone(phoneOrEmail)));
        return code == null ? null : code.code;
    }
    //endregion

    //region Users
    private static MockResponse createUser(Call call) throws Exception {
        caller(call);
        JSONObject attributes = call.json("user");
        JSONObject contactAttributes = attributes.optJSONObject("primary_contact_method_attributes");
        String number = phone(contactAttributes == null ? "" : contactAttributes.optString("phone_number"));
        if (number.length() < 11) throw fail(422, "phone_number", "is not a valid phone number");
        if (listed("stub.server.blocked", number)) {
            throw fail(422, "contact_method_blocked", "This phone number has been blocked");
        }
        Contact contact = contacts.get(hash(number));
        if (contact != null && contact.userId != null) throw fail(409, "phone_number", "has already been taken");

        User user = new User();
        user.firstName = attributes.optString("first_name");
        user.lastName = attributes.optString("last_name");
        users.put(user.id, user);
        if (contact == null) contact = addContact(PHONE, number);
        contact.countryCode = contactAttributes.optString("country_code", "US");
        contact.userId = user.id;
        contact.updatedAt = now();
        user.primary = contact;
        return json(201, obj("user", privateJson(call, user)));
    }

    private static MockResponse updateUser(Call call) throws Exception {
        User user = me(call);
        JSONObject attributes = call.json("user");

        // The app sends the updated_at it last saw; an older one means it missed a change.
        String lastUpdatedAt = attributes.optString("last_updated_at");
        if (!lastUpdatedAt.isEmpty() && Instant.parse(lastUpdatedAt).isBefore(user.updatedAt)) {
            return json(409, obj("user", privateJson(call, user)));
        }

        if (attributes.has("first_name")) user.firstName = attributes.getString("first_name");
        if (attributes.has("last_name")) user.lastName = attributes.getString("last_name");
        user.mediaAddedNotifications = attributes.optBoolean("media_added_notifications_enabled", user.mediaAddedNotifications);
        user.mediaLikedNotifications = attributes.optBoolean("media_liked_notifications_enabled", user.mediaLikedNotifications);
        user.mediaCommentedNotifications = attributes.optBoolean("media_commented_notifications_enabled", user.mediaCommentedNotifications);
        user.updatedAt = now();
        return ok(obj("user", privateJson(call, user)));
    }

    private static MockResponse findUsers(Call call) throws Exception {
        caller(call);
        JSONArray ids = call.json().optJSONArray("user_ids");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            User user = users.get(ids.getString(i));
            if (user != null) found.add(publicJson(user));
        }
        return ok(obj("users", new JSONArray(found)));
    }

    /** What anyone may see of a user. */
    static JSONObject publicJson(User user) {
        JSONObject json = obj(
                "id", user.id,
                "first_name", user.firstName,
                "last_name", user.lastName,
                "verified", user.primary.verified,
                "app_user", user.appUser,
                "avatar", user.avatarUrl == null ? null : obj("medium_url_2x", user.avatarUrl),
                "created_at", date(user.createdAt),
                "updated_at", date(user.updatedAt));
        return with(json, "joined_at", date(user.joinedAt));
    }

    /** The signed-in user's own view: contact, avatar upload form, settings and subscription. */
    static JSONObject privateJson(Call call, User user) {
        JSONObject json = publicJson(user);
        Instant renewal = user.createdAt;
        while (!renewal.isAfter(now())) renewal = renewal.plus(30, ChronoUnit.DAYS);
        return with(json,
                "primary_contact_method", contactJson(user.primary, false),
                // A new avatar leaves updated_at alone, so an edit sent meanwhile is no conflict.
                "avatar_presigned_post", Uploads.presignedPost(call, url -> user.avatarUrl = url),
                "media_added_notifications_enabled", user.mediaAddedNotifications,
                "media_liked_notifications_enabled", user.mediaLikedNotifications,
                "media_commented_notifications_enabled", user.mediaCommentedNotifications,
                "used_play_store_free_trial", user.usedPlayStoreFreeTrial,
                "unlocked_galleries", new JSONArray(user.galleries),
                "subscription", obj(
                        "plan", obj("slug", user.planSlug, "feature_level", user.featureLevel, "invitations_per_month", user.invitationsPerMonth),
                        "available_credit", user.availableCredit,
                        "next_credit_renewal_at", date(renewal),
                        "subscription_type", user.subscriptionType));
    }

    /** A copy of json with more name/value pairs; pairs with a null value are left out. */
    private static JSONObject with(JSONObject json, Object... pairs) {
        JSONObject copy = new JSONObject();
        try {
            for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                String name = names.next();
                copy.put(name, json.get(name));
            }
            for (int i = 0; i < pairs.length; i += 2) {
                copy.putOpt((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return copy;
    }
    //endregion

    //region Contact methods
    private static MockResponse contactMethods(Call call) {
        User user = me(call);
        List<JSONObject> mine = new ArrayList<>();
        for (Contact contact : contacts.values()) {
            if (user.id.equals(contact.userId)) mine.add(contactJson(contact, false));
        }
        return ok(obj("contact_methods", new JSONArray(mine)));
    }

    private static MockResponse initiateClaim(Call call) {
        User user = me(call);
        Contact contact = claimed(call.json("contact_method"), true);
        if (contact.userId != null && !contact.userId.equals(user.id) && contact.verified) {
            throw fail(422, "email_address", "has already been claimed");
        }
        sendCode(contact, user.id);
        return ok(new JSONObject());
    }

    private static MockResponse claim(Call call) {
        User user = me(call);
        JSONObject attributes = call.json("contact_method");
        Contact contact = claimed(attributes, false);
        Code code = codes.get(contact.hash);
        if (code == null || !code.userId.equals(user.id) || !code.code.equals(attributes.optString("otp_code"))) {
            throw fail(422, "otp_code", "is not valid");
        }
        codes.remove(contact.hash);
        contact.userId = user.id;
        contact.verified = true;
        contact.updatedAt = now();
        return ok(obj("contact_method", contactJson(contact, true)));
    }

    /** The contact method a claim names by e-mail address or hash; a new address is added. */
    private static Contact claimed(JSONObject attributes, boolean addNew) {
        String address = attributes.optString("email_address");
        String hash = address.isEmpty() ? attributes.optString("hash") : hash(email(address));
        Contact contact = contacts.get(hash);
        if (contact == null && addNew && !address.isEmpty()) contact = addContact(EMAIL, email(address));
        if (contact == null) throw fail(404, "contact_method", "not found");
        return contact;
    }

    private static MockResponse searchContactMethods(Call call) throws Exception {
        caller(call);
        JSONArray hashes = call.json().optJSONArray("hashes");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; hashes != null && i < hashes.length(); i++) {
            Contact contact = contacts.get(hashes.getString(i));
            if (contact != null && contact.userId != null) found.add(contactJson(contact, true));
        }
        return ok(obj("contact_methods", new JSONArray(found)));
    }

    static Contact addContact(String type, String value) {
        Contact contact = new Contact(type, value);
        contacts.put(contact.hash, contact);
        return contact;
    }

    static JSONObject contactJson(Contact contact, boolean withUser) {
        JSONObject json = PHONE.equals(contact.type)
                ? obj("phone_number", contact.value, "country_code", contact.countryCode)
                : obj("email_address", contact.value);
        User user = withUser && contact.userId != null ? users.get(contact.userId) : null;
        return with(json, "hash", contact.hash, "type", contact.type, "verified", contact.verified,
                "updated_at", date(contact.updatedAt), "user", user == null ? null : publicJson(user));
    }

    /** A phone number as the app hashes it: digits only, with a leading 1 unless there are 11. */
    static String phone(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        return digits.length() == 11 ? digits : "1" + digits;
    }

    static String email(String address) {
        return address.trim().toLowerCase();
    }

    /** Base64 of the SHA-256 of the value, as the app hashes its contacts. */
    static String hash(String value) {
        try {
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean listed(String property, String number) {
        for (String listedNumber : System.getProperty(property, "").split(",")) {
            if (!listedNumber.trim().isEmpty() && phone(listedNumber).equals(number)) return true;
        }
        return false;
    }
    //endregion
}
