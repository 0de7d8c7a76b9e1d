/*
 * Registers three routes for the signed-in user over in-memory state that register() clears.
 * Feedback needs a rating from 0 to 5, and a missing rating reads as -1 and fails. Each user keeps
 * one 8-character referral token, made on first request. Gallery unlocks check every slug before
 * adding any, so one bad slug adds none.
 */
package io.quarafen.stubserver;

import static io.quarafen.stubserver.StubServer.date;
import static io.quarafen.stubserver.StubServer.fail;
import static io.quarafen.stubserver.StubServer.json;
import static io.quarafen.stubserver.StubServer.now;
import static io.quarafen.stubserver.StubServer.obj;
import static io.quarafen.stubserver.StubServer.ok;

import io.quarafen.stubserver.Accounts.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user's extras: feedback and ratings, the referral link to share, and the partner
 * galleries a partner-brand link unlocks.
 *
 * Settings (system property): stub.server.referralLinkBase (https://quarafen.app.link/r/).
 */
final class Meta {

    /** The partner brands whose galleries can be unlocked. */
    static final Set<String> PARTNER_GALLERIES = Set.of("stella_dot", "keep_collective", "ever_skincare");

    static final class Feedback {
        final String id = UUID.randomUUID().toString();
        final String userId;
        final int rating;
        final String content;

        Feedback(String userId, int rating, String content) {
            this.userId = userId;
            this.rating = rating;
            this.content = content;
        }
    }

    static final List<Feedback> feedback = new ArrayList<>();
    /** Referral token of each user that asked for a link, by user id. */
    static final Map<String, String> referralTokens = new HashMap<>();

    static void register() {
        feedback.clear();
        referralTokens.clear();

        StubServer.route("POST", "meta/feedback", call -> {
            User user = Accounts.me(call);
            JSONObject attributes = call.json("feedback");
            int rating = attributes.optInt("rating", -1);
            if (rating < 0 || rating > 5) throw fail(422, "rating", "must be between 0 and 5");
            Feedback entry = new Feedback(user.id, rating, attributes.optString("content", null));
            feedback.add(entry);
            System.out.println("[stub-server] feedback " + rating + "/5 from " + user.id + ": " + entry.content);
            return json(201, obj("feedback", obj("id", entry.id, "rating", rating, "content", entry.content,
                    "created_at", date(now()))));
        });

        StubServer.route("GET", "referral_link", call -> {
            User user = Accounts.me(call);
            String token = referralTokens.computeIfAbsent(user.id, id -> UUID.randomUUID().toString().substring(0, 8));
            String base = System.getProperty("stub.server.referralLinkBase", "https://quarafen.app.link/r/");
            return ok(obj("referral_link", obj("referral_token", token, "branch_link", base + token)));
        });

        StubServer.route("POST", "user/unlock_galleries", call -> {
            User user = Accounts.me(call);
            JSONArray slugs = call.json().optJSONArray("unlock_galleries");
            if (slugs == null || slugs.length() == 0) throw fail(422, "unlock_galleries", "is missing");
            for (int i = 0; i < slugs.length(); i++) {
                if (!PARTNER_GALLERIES.contains(slugs.getString(i))) {
                    throw fail(422, "unlock_galleries", slugs.getString(i) + " is not a partner gallery");
                }
            }
            for (int i = 0; i < slugs.length(); i++) user.galleries.add(slugs.getString(i));
            return ok(obj("user", Accounts.privateJson(call, user)));
        });
    }
}
