/*
 * Keeps photos, likes, comments, flags, feed activities and queued push messages in static
 * in-memory maps, and register empties them all before binding each route to its handler. Lookups
 * in the events map first ask Events.events for a live served event and rebuild its host and
 * account-holding invitees as members; events added with addEvent are used only when no live
 * served event has that id. Handlers reach a photo through memberEvent or visible, which answer
 * 404 or 403 before any state changes. A photo counts as uploaded once the presigned-post callback
 * sets its url, which also adds an activity for each other event member. addActivity queues push
 * data per registered device, and takePushes hands that queue back and empties it under
 * StubServer.LOCK.
 */
package io.quarafen.stubserver;

import static io.quarafen.stubserver.StubServer.date;
import static io.quarafen.stubserver.StubServer.fail;
import static io.quarafen.stubserver.StubServer.json;
import static io.quarafen.stubserver.StubServer.now;
import static io.quarafen.stubserver.StubServer.obj;
import static io.quarafen.stubserver.StubServer.ok;

import io.quarafen.stubserver.Accounts.User;
import io.quarafen.stubserver.StubServer.Call;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event photos (media, likes, comments, flags), the activity feed made from them, people's
 * profiles, and the push messages the activities send to the devices registered with
 * user/android_devices.
 *
 * Events themselves are served elsewhere; this file keeps only the few facts media need about an
 * event (name, host, members), added with addEvent.
 */
public final class Media {

    private static final int PER_PAGE = 25;

    private static final class Event {
        final String id;
        final String name;
        final String hostId;
        final Set<String> members = new LinkedHashSet<>();

        Event(String id, String name, String hostId) {
            this.id = id;
            this.name = name;
            this.hostId = hostId;
        }
    }

    private static final class Medium {
        final String id;
        final String eventId;
        final String userId;
        final Instant createdAt = now();
        Instant updatedAt = createdAt;
        Instant destroyedAt;
        String url;
        final Map<String, Like> likes = new LinkedHashMap<>();
        final Map<String, Comment> comments = new LinkedHashMap<>();
        final Map<String, Instant> flags = new HashMap<>();

        Medium(String id, String eventId, String userId) {
            this.id = id;
            this.eventId = eventId;
            this.userId = userId;
        }
    }

    private static final class Like {
        final String id = UUID.randomUUID().toString();
        final String mediumId;
        final String userId;
        final Instant createdAt = now();

        Like(String mediumId, String userId) {
            this.mediumId = mediumId;
            this.userId = userId;
        }
    }

    private static final class Comment {
        final String id;
        final String mediumId;
        final String userId;
        final Instant createdAt = now();
        Instant updatedAt = createdAt;
        String content;

        Comment(String id, String mediumId, String userId) {
            this.id = id;
            this.mediumId = mediumId;
            this.userId = userId;
        }
    }

    /** One feed entry for one person: actor did verb to a photo (or commented on it). */
    private static final class Activity {
        final String id = UUID.randomUUID().toString();
        final String recipientId;
        final String slug;
        final String actorId;
        final String mediumId;
        final String commentId;
        final Instant createdAt = now();
        boolean read;
        /** For "user_group_added": the named group (Chat) the actor added the recipient to. */
        String groupId;

        Activity(String recipientId, String slug, String actorId, String mediumId, String commentId) {
            this.recipientId = recipientId;
            this.slug = slug;
            this.actorId = actorId;
            this.mediumId = mediumId;
            this.commentId = commentId;
        }
    }

    private static final Map<String, Event> events = new HashMap<>() {
        /** An event Events serves, seen here as its host and the people invited who have an account. */
        @Override
        public Event get(Object id) {
            Events.Event served = Events.events.get(id);
            if (served == null || served.destroyedAt != null) return super.get(id);
            Event event = new Event(served.id, served.name, served.hostId);
            event.members.add(served.hostId);
            for (Events.Invitation invitation : served.invitations.values()) {
                if (invitation.contact.userId != null) event.members.add(invitation.contact.userId);
            }
            return event;
        }
    };
    private static final Map<String, Medium> media = new LinkedHashMap<>();
    private static final List<Activity> activities = new ArrayList<>();
    private static final Map<String, List<JSONObject>> pushes = new HashMap<>();

    static void register() {
        events.clear();
        media.clear();
        activities.clear();
        pushes.clear();

        StubServer.route("GET", "events/{}/media", Media::list);
        StubServer.route("GET", "events/{}/media/{}", call -> ok(obj("photo", mediumJson(call, visible(call, 1), true))));
        StubServer.route("PUT", "events/{}/photos/{}", Media::createPhoto);
        StubServer.route("DELETE", "events/{}/photos/{}", Media::deletePhoto);
        StubServer.route("POST", "media/{}/like", Media::like);
        StubServer.route("DELETE", "media/{}/like", Media::unlike);
        StubServer.route("GET", "media/{}/likes", call -> {
            JSONArray likes = new JSONArray();
            for (Like like : visible(call, 0).likes.values()) likes.put(likeJson(like));
            return ok(obj("likes", likes));
        });
        StubServer.route("GET", "media/{}/comments", call -> {
            JSONArray comments = new JSONArray();
            for (Comment comment : visible(call, 0).comments.values()) comments.put(commentJson(comment));
            return ok(obj("comments", comments));
        });
        StubServer.route("PUT", "media/{}/comments/{}", Media::comment);
        StubServer.route("POST", "media/{}/flag", call -> {
            Medium medium = visible(call, 0);
            Instant flaggedAt = now();
            medium.flags.put(Accounts.me(call).id, flaggedAt);
            return ok(obj("flag", obj("updated_at", date(flaggedAt))));
        });
        StubServer.route("DELETE", "media/{}/flag", call -> {
            Medium medium = visible(call, 0);
            Instant flaggedAt = medium.flags.get(Accounts.me(call).id);
            if (flaggedAt == null) throw fail(404, "flag", "not found");
            if (!date(flaggedAt).equals(call.query("flag[last_updated_at]"))) {
                throw fail(409, "flag", "has changed since it was last read");
            }
            medium.flags.remove(Accounts.me(call).id);
            return new MockResponse().setResponseCode(204);
        });
        StubServer.route("GET", "activities", Media::feed);
        StubServer.route("POST", "activities/read", call -> {
            String me = Accounts.me(call).id;
            for (Activity activity : activities) {
                if (activity.recipientId.equals(me)) activity.read = true;
            }
            return new MockResponse().setResponseCode(204);
        });
        StubServer.route("GET", "users/{}/profile", Media::profile);
    }

    /**
     * Adds an event with its host and the other people invited to it, by access token. Stands in
     * for the event endpoints, which are served elsewhere.
     */
    public static void addEvent(String eventId, String name, String hostToken, String... guestTokens) {
        synchronized (StubServer.LOCK) {
            Event event = new Event(eventId, name, Accounts.userIdFor(hostToken));
            event.members.add(event.hostId);
            for (String guest : guestTokens) event.members.add(Accounts.userIdFor(guest));
            events.put(eventId, event);
        }
    }

    /**
     * The push messages sent to a registered device since the last call, each the data bundle a
     * push service would hand to the app (message, user_id, collapse_key, notification,
     * custom_data); null while no account has registered the device. Stands in for the push
     * service.
     */
    public static List<JSONObject> takePushes(String deviceToken) {
        synchronized (StubServer.LOCK) {
            for (User user : Accounts.users.values()) {
                if (!user.androidDevices.contains(deviceToken)) continue;
                List<JSONObject> sent = pushes.remove(deviceToken);
                return sent != null ? sent : new ArrayList<>();
            }
            return null;
        }
    }

    //region Media
    /** The event of the call's path (segment 1), which the caller must be a member of. */
    private static Event memberEvent(Call call) {
        Event event = events.get(call.path.get(1));
        if (event == null) throw fail(404, "event", "not found");
        if (!event.members.contains(Accounts.me(call).id)) throw fail(403, "event", "is not shared with you");
        return event;
    }

    /** The medium named by the route's argument at index, in an event the caller is a member of. */
    private static Medium visible(Call call, int index) {
        Medium medium = media.get(call.arg(index));
        if (medium == null || medium.destroyedAt != null) throw fail(404, "photo", "not found");
        Event event = events.get(medium.eventId);
        if (!event.members.contains(Accounts.me(call).id)) throw fail(403, "photo", "is not shared with you");
        return medium;
    }

    /** A page of an event's uploaded photos, newest first, with the next page's URL in the body. */
    private static MockResponse list(Call call) throws Exception {
        Event event = memberEvent(call);
        String me = Accounts.me(call).id;
        List<Medium> shown = new ArrayList<>();
        for (Medium medium : media.values()) {
            if (medium.eventId.equals(event.id) && medium.destroyedAt == null
                    && (medium.url != null || medium.userId.equals(me))) {
                shown.add(0, medium);
            }
        }
        int page = page(call);
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(shown.size(), page * PER_PAGE); i++) {
            list.put(mediumJson(call, shown.get(i), false));
        }
        String next = shown.size() > page * PER_PAGE
                ? call.baseUrl() + "events/" + event.id + "/media?page=" + (page + 1) : null;
        return ok(obj("media", list, "next_page_url", next));
    }

    /**
     * Registers a photo under the id the app chose and hands out the form to upload its file
     * with. Asked again before the file arrived, it hands out a new form.
     */
    private static MockResponse createPhoto(Call call) throws Exception {
        Event event = memberEvent(call);
        User me = Accounts.me(call);
        Medium medium = media.get(call.arg(1));
        if (medium == null) {
            medium = new Medium(call.arg(1), event.id, me.id);
            media.put(medium.id, medium);
        } else if (!medium.userId.equals(me.id) || !medium.eventId.equals(event.id)) {
            throw fail(409, "photo", "id is taken");
        }
        JSONObject json = mediumJson(call, medium, false);
        if (medium.url == null) {
            final Medium added = medium;
            json.put("file_presigned_post", Uploads.presignedPost(call, url -> {
                added.url = url;
                added.updatedAt = now();
                for (String member : events.get(added.eventId).members) {
                    addActivity(member, "user_added_event_photo", added.userId, added, null);
                }
            }));
        }
        return ok(obj("photo", json));
    }

    /** Removes a photo, by its uploader or the event's host, if it was not changed since it was read. */
    private static MockResponse deletePhoto(Call call) throws Exception {
        Event event = memberEvent(call);
        Medium medium = visible(call, 1);
        String me = Accounts.me(call).id;
        if (!medium.userId.equals(me) && !event.hostId.equals(me)) {
            throw fail(403, "photo", "can only be deleted by its uploader or the host");
        }
        if (!date(medium.updatedAt).equals(call.query("photo[last_updated_at]"))) {
            return json(409, obj("photo", mediumJson(call, medium, false)));
        }
        medium.destroyedAt = now();
        return new MockResponse().setResponseCode(204);
    }

    private static MockResponse like(Call call) {
        Medium medium = visible(call, 0);
        String me = Accounts.me(call).id;
        Like like = medium.likes.get(me);
        if (like == null) {
            like = new Like(medium.id, me);
            medium.likes.put(me, like);
            addActivity(medium.userId, "user_liked_photo", me, medium, null);
        }
        return ok(obj("like", likeJson(like)));
    }

    private static MockResponse unlike(Call call) {
        Medium medium = visible(call, 0);
        Like like = medium.likes.get(Accounts.me(call).id);
        if (like == null) throw fail(404, "like", "not found");
        if (!date(like.createdAt).equals(call.query("like[last_updated_at]"))) {
            throw fail(409, "like", "has changed since it was last read");
        }
        medium.likes.remove(like.userId);
        return new MockResponse().setResponseCode(204);
    }

    /** Adds or edits one's own comment under the id the app chose. */
    private static MockResponse comment(Call call) {
        Medium medium = visible(call, 0);
        String me = Accounts.me(call).id;
        String content = call.json("comment").optString("content").trim();
        if (content.isEmpty()) throw fail(422, "content", "can't be blank");
        Comment comment = medium.comments.get(call.arg(1));
        if (comment == null) {
            comment = new Comment(call.arg(1), medium.id, me);
            medium.comments.put(comment.id, comment);
            addActivity(medium.userId, "user_created_photo_comment", me, medium, comment.id);
        } else if (!comment.userId.equals(me)) {
            throw fail(403, "comment", "can only be edited by its author");
        }
        comment.content = content;
        comment.updatedAt = now();
        return ok(obj("comment", commentJson(comment)));
    }

    private static JSONObject mediumJson(Call call, Medium medium, boolean full) throws Exception {
        String me = Accounts.me(call).id;
        Like myLike = medium.likes.get(me);
        Instant myFlag = medium.flags.get(me);
        JSONObject json = obj(
                "id", medium.id,
                "destroyed_at", date(medium.destroyedAt),
                "flagged_at", null,
                "mediumable_id", medium.eventId,
                "type", "photo",
                "file_state", medium.url != null ? "processed" : "not_uploaded",
                "created_at", date(medium.createdAt),
                "updated_at", date(medium.updatedAt),
                "file", obj("url_2x", medium.url != null ? medium.url : "", "thumbnail_url_2x", medium.url != null ? medium.url : ""),
                "user", Accounts.publicJson(Accounts.users.get(medium.userId)),
                "likes_count", medium.likes.size(),
                "comments_count", medium.comments.size(),
                "like", myLike != null ? likeJson(myLike) : null,
                "flag", myFlag != null ? obj("updated_at", date(myFlag)) : null);
        if (full) {
            JSONArray recent = new JSONArray();
            for (Like like : medium.likes.values()) recent.put(likeJson(like));
            json.put("recent_likes", recent);
        }
        return json;
    }

    private static JSONObject likeJson(Like like) {
        return obj("id", like.id, "destroyed_at", null, "likeable_id", like.mediumId,
                "created_at", date(like.createdAt), "updated_at", date(like.createdAt),
                "user_id", like.userId, "user", Accounts.publicJson(Accounts.users.get(like.userId)));
    }

    private static JSONObject commentJson(Comment comment) {
        return obj("id", comment.id, "destroyed_at", null, "commentable_id", comment.mediumId,
                "content", comment.content, "created_at", date(comment.createdAt),
                "updated_at", date(comment.updatedAt), "user", Accounts.publicJson(Accounts.users.get(comment.userId)));
    }
    //endregion

    //region Feed and pushes
    /**
     * Puts an activity in someone's feed (never for what they did themselves) and pushes it to
     * their registered devices.
     */
    private static void addActivity(String recipientId, String slug, String actorId, Medium medium, String commentId) {
        if (recipientId.equals(actorId)) return;
        activities.add(new Activity(recipientId, slug, actorId, medium.id, commentId));

        User actor = Accounts.users.get(actorId);
        String name = (actor.firstName + " " + actor.lastName).trim();
        String what = slug.equals("user_liked_photo") ? "liked your photo"
                : slug.equals("user_created_photo_comment") ? "commented on your photo" : "added a photo";
        Event event = events.get(medium.eventId);
        JSONObject data = obj(
                "message", name + " " + what,
                "user_id", recipientId,
                "slug", slug,
                "collapse_key", slug + ":" + medium.id,
                "notification", obj("title", event.name, "body", name + " " + what).toString(),
                "custom_data", obj("target", "media", "event_id", event.id, "medium_id", medium.id).toString());
        for (String device : Accounts.users.get(recipientId).androidDevices) {
            pushes.computeIfAbsent(device, d -> new ArrayList<>()).add(data);
        }
    }

    /** Puts "actor added you to a named group" in the feed of the person added. */
    static void addGroupActivity(String recipientId, String actorId, String groupId) {
        if (recipientId.equals(actorId)) return;
        Activity activity = new Activity(recipientId, "user_group_added", actorId, null, null);
        activity.groupId = groupId;
        activities.add(activity);
    }

    /** A page of the caller's feed, newest first, with the unread count; the next page in Link. */
    private static MockResponse feed(Call call) throws Exception {
        String me = Accounts.me(call).id;
        List<Activity> mine = new ArrayList<>();
        int unread = 0;
        for (Activity activity : activities) {
            if (!activity.recipientId.equals(me)) continue;
            mine.add(0, activity);
            if (!activity.read) unread++;
        }
        int page = page(call);
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(mine.size(), page * PER_PAGE); i++) {
            list.put(activityJson(call, mine.get(i)));
        }
        MockResponse response = ok(obj("meta", obj("unread_count", unread), "activities", list));
        if (mine.size() > page * PER_PAGE) {
            response.setHeader("Link", "<" + call.baseUrl() + "activities?page=" + (page + 1) + ">; rel=\"next\"");
        }
        return response;
    }

    private static JSONObject activityJson(Call call, Activity activity) throws Exception {
        if (activity.groupId != null) {
            User actor = Accounts.users.get(activity.actorId);
            return obj("id", activity.id, "slug", activity.slug, "state", activity.read ? "read" : "unread",
                    "created_at", date(activity.createdAt), "destroyed_at", null, "verb", "added",
                    // This entry's reader takes the actor's avatar as an object, with or without a picture.
                    "actor", obj("type", "user", "user", Accounts.publicJson(actor).put("avatar", obj("medium_url_2x", actor.avatarUrl))),
                    "object", obj("type", "group_member"),
                    "target", obj("type", "named_group", "named_group", Chat.feedGroupJson(activity.groupId)));
        }
        Medium medium = media.get(activity.mediumId);
        Event event = events.get(medium.eventId);
        JSONObject photo = mediumJson(call, medium, false);
        JSONObject eventJson = obj("id", event.id, "name", event.name, "user_id", event.hostId, "flyer", new JSONObject());
        JSONObject json = obj(
                "id", activity.id,
                "slug", activity.slug,
                "state", activity.read ? "read" : "unread",
                "created_at", date(activity.createdAt),
                "destroyed_at", medium.destroyedAt != null ? date(medium.destroyedAt) : null,
                "actor", obj("type", "user", "user", Accounts.publicJson(Accounts.users.get(activity.actorId))));
        if (activity.commentId != null) {
            Comment comment = medium.comments.get(activity.commentId);
            json.put("verb", "created");
            json.put("object", obj("type", "comment", "comment", commentJson(comment)));
            json.put("target", obj("type", "photo", "photo", photo));
        } else {
            json.put("verb", activity.slug.equals("user_liked_photo") ? "liked" : "added");
            json.put("object", obj("type", "photo", "photo", photo));
            json.put("target", obj("type", "event", "event", eventJson));
        }
        return json;
    }
    //endregion

    /** What the caller and someone else share: events, and the photos that person added to them. */
    private static MockResponse profile(Call call) {
        String me = Accounts.me(call).id;
        User user = Accounts.users.get(call.arg(0));
        if (user == null) throw fail(404, "user", "not found");
        int sharedEvents = 0, sharedMedia = 0, invitedTo = 0;
        for (Event event : events.values()) {
            if (event.members.contains(user.id) && !event.hostId.equals(user.id)) invitedTo++;
            if (!event.members.contains(user.id) || !event.members.contains(me)) continue;
            sharedEvents++;
            for (Medium medium : media.values()) {
                if (medium.eventId.equals(event.id) && medium.userId.equals(user.id) && medium.url != null
                        && medium.destroyedAt == null) sharedMedia++;
            }
        }
        return ok(obj("user_profile", obj("user", Accounts.publicJson(user),
                "shared_events_count", sharedEvents, "shared_media_count", sharedMedia,
                "shared_first_degree_connections_count", 0, "invited_to_events_count", invitedTo)));
    }

    private static int page(Call call) {
        try {
            return Math.max(1, Integer.parseInt(String.valueOf(call.query("page"))));
        } catch (NumberFormatException e) {
            return 1;
        }
    }
}
