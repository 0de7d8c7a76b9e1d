package io.quarafen.stubserver;

import static io.quarafen.stubserver.StubServer.date;
import static io.quarafen.stubserver.StubServer.fail;
import static io.quarafen.stubserver.StubServer.json;
import static io.quarafen.stubserver.StubServer.now;
import static io.quarafen.stubserver.StubServer.obj;
import static io.quarafen.stubserver.StubServer.ok;

import io.quarafen.stubserver.StubServer.Call;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Communities: the communities and their topics, members and posts (REST), the GraphQL2 queries
 * and mutations on them, the image uploads of their covers, and three socket topics: the user
 * channel's community:list, each community's channel "community:<id>" and each post's comment
 * channel "post:<id>".
 *
 * Rules: only a community's admins change it (settings, topics, members) or delete it; a member
 * an admin removed is banned and cannot join again; a post goes with its topic, and only its
 * author or an admin deletes it.
 */
final class Communities {

    /** Community dates (joined_at, destroyed_at): microseconds and no zone, as the app parses them. */
    private static final DateTimeFormatter MICROS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS").withZone(ZoneOffset.UTC);

    static final class Community {
        String id;
        String name = "";
        String description = "";
        String landingPageDescription = "";
        boolean indexable;
        String twitter = "";
        String facebook = "";
        String instagram = "";
        String coverImageUrl;
        Instant destroyedAt;
        final Map<String, Topic> topics = new LinkedHashMap<>();
        final Map<String, Member> members = new LinkedHashMap<>();
    }

    static final class Topic {
        String id;
        String name;
        String description = "";
        Instant destroyedAt;
    }

    static final class Member {
        final String id = UUID.randomUUID().toString();
        String userId;
        String role;
        Instant joinedAt = now();
        Instant destroyedAt;
    }

    static final class Post {
        final String id = UUID.randomUUID().toString();
        final String messageId = UUID.randomUUID().toString();
        String communityId;
        String topicId;
        String memberId;
        String title;
        JSONArray parts;
        final Instant insertedAt = now();
        Instant updatedAt = insertedAt;
        Instant destroyedAt;
        final List<JSONObject> comments = new ArrayList<>();
    }

    static final Map<String, Community> communities = new LinkedHashMap<>();
    static final Map<String, Post> posts = new LinkedHashMap<>();
    /** Image uploads by id: their URL once the file has arrived, else null. */
    private static final Map<String, String> imageUploads = new HashMap<>();
    private static final Map<String, byte[]> imageFiles = new HashMap<>();

    static void register() {
        communities.clear();
        posts.clear();
        imageUploads.clear();
        imageFiles.clear();

        StubServer.route("PUT", "communities/{}", Communities::create);
        StubServer.route("GET", "communities/{}", call -> ok(obj("community", communityJson(find(call), viewer(call)))));
        StubServer.route("PATCH", "communities/{}", Communities::update);
        StubServer.route("DELETE", "communities/{}", call -> {
            admin(call).destroyedAt = now();
            return ok(new JSONObject());
        });
        StubServer.route("POST", "communities/{}/join", Communities::join);
        StubServer.route("POST", "communities/{}/leave", Communities::leave);
        StubServer.route("GET", "communities/{}/events", call -> ok(obj("events", Events.ofCommunity(call, find(call).id))));
        StubServer.route("GET", "communities/{}/events/count", call ->
                ok(obj("events", obj("count", Events.ofCommunity(call, find(call).id).length()))));
        StubServer.route("DELETE", "communities/{}/members/{}", Communities::removeMember);
        StubServer.route("POST", "communities/{}/topics", Communities::createTopic);
        StubServer.route("PATCH", "communities/{}/topics/{}", Communities::updateTopic);
        StubServer.route("DELETE", "communities/{}/topics/{}", call -> {
            Topic topic = topic(admin(call), call.arg(1));
            topic.destroyedAt = now();
            return ok(obj("topic", topicJson(topic)));
        });
        StubServer.route("DELETE", "communities/{}/topics/{}/posts/{}", Communities::deletePost);
        StubServer.route("POST", "image_uploads", Communities::createImageUpload);
        StubServer.rawRoute("PUT", "image_uploads/{}/file", call -> {
            if (!imageUploads.containsKey(call.arg(0))) throw fail(404, "image_upload", "not found");
            imageUploads.put(call.arg(0), call.baseUrl() + "image_uploads/" + call.arg(0) + "/file");
            imageFiles.put(call.arg(0), call.body);
            return new MockResponse().setResponseCode(200);
        });
        StubServer.rawRoute("GET", "image_uploads/{}/file", call -> {
            byte[] file = imageFiles.get(call.arg(0));
            if (file == null) throw fail(404, "file", "not found");
            return new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(file));
        });
        for (String field : new String[] {"communities", "galleries", "me", "create_community_post"}) {
            StubServer.graphql(field, Communities::graphql);
        }

        Phoenix.on("user:", "community:list", (client, topic, payload) -> {
            JSONArray list = new JSONArray();
            for (Community community : communities.values()) {
                if (community.destroyedAt == null && member(community, client.userId) != null) {
                    list.put(communityJson(community, client.userId));
                }
            }
            return obj("communities", list);
        });
        Phoenix.on("community:", "phx_join", (client, topic, payload) -> channelCommunity(topic) != null ? new JSONObject() : null);
        Phoenix.on("community:", "topic:list", (client, topic, payload) -> obj("topics", topicsJson(channelCommunity(topic))));
        Phoenix.on("community:", "community_member:list", (client, topic, payload) ->
                obj("community_members", membersJson(channelCommunity(topic))));
        Phoenix.on("community:", "community:info", (client, topic, payload) ->
                obj("community", communityJson(channelCommunity(topic), client.userId)));
        Phoenix.on("community:", "featured_message:list", (client, topic, payload) -> obj("featured_messages", new JSONArray()));
        Phoenix.on("post:", "phx_join", (client, topic, payload) -> channelPost(topic) != null ? new JSONObject() : null);
        Phoenix.on("post:", "message:history", (client, topic, payload) -> obj("messages", new JSONArray(channelPost(topic).comments)));
        Phoenix.on("post:", "message:new", Communities::comment);
        Phoenix.on("post:", "message:read", (client, topic, payload) -> new JSONObject());
        Phoenix.on("post:", "message:typing", (client, topic, payload) -> {
            Phoenix.broadcast(topic, "message:typing", obj("user_id", client.userId));
            return new JSONObject();
        });
        registerTopicChat();
    }

    //region Communities
    /** PUT communities/{id}: the app makes the id; the caller becomes its admin. */
    private static MockResponse create(Call call) throws Exception {
        Accounts.User user = Accounts.me(call);
        Community community = communities.get(call.arg(0));
        if (community != null && (community.destroyedAt != null || !isAdmin(community, user.id))) {
            throw fail(409, "id", "has already been taken");
        }
        JSONObject attributes = call.json("community");
        if (attributes.optString("name").trim().isEmpty()) throw fail(422, "name", "can't be blank");
        if (community == null) {
            community = new Community();
            community.id = call.arg(0);
            Member admin = new Member();
            admin.userId = user.id;
            admin.role = "admin";
            community.members.put(admin.id, admin);
            communities.put(community.id, community);
        }
        apply(community, attributes);
        JSONArray topics = attributes.optJSONArray("topics");
        for (int i = 0; topics != null && i < topics.length(); i++) {
            JSONObject sent = topics.getJSONObject(i);
            Topic topic = community.topics.get(sent.optString("id"));
            if (topic == null) {
                topic = new Topic();
                topic.id = sent.optString("id", UUID.randomUUID().toString());
                community.topics.put(topic.id, topic);
            }
            topic.name = sent.optString("name");
            topic.description = sent.optString("description");
        }
        return json(201, obj("community", communityJson(community, user.id)));
    }

    private static MockResponse update(Call call) throws Exception {
        Community community = admin(call);
        apply(community, call.json("community"));
        return ok(obj("community", communityJson(community, viewer(call))));
    }

    /** The attributes the app sends on create and update; the cover comes as an uploaded image's id. */
    private static void apply(Community community, JSONObject attributes) {
        if (attributes.has("name")) community.name = attributes.optString("name");
        if (attributes.has("description")) community.description = attributes.optString("description");
        if (attributes.has("landing_page_description")) community.landingPageDescription = attributes.optString("landing_page_description");
        if (attributes.has("indexable_landing_page")) community.indexable = attributes.optBoolean("indexable_landing_page");
        if (attributes.has("social_link_twitter")) community.twitter = attributes.optString("social_link_twitter");
        if (attributes.has("social_link_facebook")) community.facebook = attributes.optString("social_link_facebook");
        if (attributes.has("social_link_instagram")) community.instagram = attributes.optString("social_link_instagram");
        JSONObject cover = attributes.optJSONObject("cover_image_upload");
        if (cover != null) {
            String url = imageUploads.get(cover.optString("id"));
            if (url == null) throw fail(422, "cover_image_upload", "has not been uploaded");
            community.coverImageUrl = url;
        }
    }

    private static MockResponse join(Call call) {
        Accounts.User user = Accounts.me(call);
        Community community = find(call);
        Member member = null;
        for (Member each : community.members.values()) {
            if (each.userId.equals(user.id)) member = each;
        }
        if (member != null && "banned".equals(member.role)) {
            throw fail(403, "community", "You have been removed from this community");
        }
        if (member == null || member.destroyedAt != null) {
            if (member == null) {
                member = new Member();
                member.userId = user.id;
                community.members.put(member.id, member);
            }
            member.role = "member";
            member.joinedAt = now();
            member.destroyedAt = null;
            Phoenix.broadcast(channel(community), "community_member:join", obj("community_member", memberJson(member)));
        }
        return ok(new JSONObject());
    }

    private static MockResponse leave(Call call) {
        Accounts.User user = Accounts.me(call);
        Community community = find(call);
        Member member = member(community, user.id);
        if (member == null) throw fail(422, "community", "You are not a member of this community");
        member.destroyedAt = now();
        Phoenix.broadcast(channel(community), "community_member:leave", obj("community_member", memberJson(member)));
        return ok(new JSONObject());
    }

    /** An admin removes a member, who is banned from then on. */
    private static MockResponse removeMember(Call call) {
        Community community = admin(call);
        Member member = community.members.get(call.arg(1));
        if (member == null || member.destroyedAt != null) throw fail(404, "community_member", "not found");
        member.role = "banned";
        member.destroyedAt = now();
        Phoenix.broadcast(channel(community), "community_member:leave", obj("community_member", memberJson(member)));
        return ok(new JSONObject());
    }

    /** The community the call names; a deleted one is gone. */
    private static Community find(Call call) {
        Community community = communities.get(call.arg(0));
        if (community == null || community.destroyedAt != null) throw fail(404, "community", "not found");
        return community;
    }

    /** The community the call names, when the caller is one of its admins; else a 403. */
    private static Community admin(Call call) {
        Accounts.User user = Accounts.me(call);
        Community community = find(call);
        if (!isAdmin(community, user.id)) throw fail(403, "community", "Only an admin can do this");
        return community;
    }

    /** The signed-in user of a call, or null for a client token (anyone may look at a community). */
    private static String viewer(Call call) {
        String userId = Accounts.userIdOf(call);
        if (userId == null && call.header("Authorization") == null) throw fail(401, "unauthorized", "The access token is missing");
        return userId;
    }

    /** The current (not left, not removed) membership of a user. */
    static Member member(Community community, String userId) {
        for (Member member : community.members.values()) {
            if (member.destroyedAt == null && member.userId.equals(userId)) return member;
        }
        return null;
    }

    private static boolean isAdmin(Community community, String userId) {
        Member member = member(community, userId);
        return member != null && "admin".equals(member.role);
    }

    private static String channel(Community community) {
        return "community:" + community.id;
    }

    private static Community channelCommunity(String topic) {
        Community community = communities.get(topic.substring("community:".length()));
        return community == null || community.destroyedAt != null ? null : community;
    }

    private static int memberCount(Community community) {
        int count = 0;
        for (Member member : community.members.values()) {
            if (member.destroyedAt == null) count++;
        }
        return count;
    }

    /** A community as viewerId (null: nobody signed in) sees it. */
    static JSONObject communityJson(Community community, String viewerId) {
        Member mine = viewerId == null ? null : member(community, viewerId);
        JSONArray admins = new JSONArray();
        for (Member member : community.members.values()) {
            if (member.destroyedAt == null && "admin".equals(member.role)) admins.put(memberJson(member));
        }
        String defaultTopic = null;
        for (Topic topic : community.topics.values()) {
            if (topic.destroyedAt == null && defaultTopic == null) defaultTopic = topic.id;
        }
        String initials = initials(community.name);
        return obj("id", community.id,
                "name", community.name,
                "description", community.description,
                "landing_page_description", community.landingPageDescription,
                "indexable_landing_page", community.indexable,
                "social_link_twitter", community.twitter,
                "social_link_facebook", community.facebook,
                "social_link_instagram", community.instagram,
                "cover_image_url", community.coverImageUrl,
                "share_url", "https://site.example/c/" + community.id,
                "community_channel", channel(community),
                "topic_count", topicsJson(community).length(),
                "member_count", memberCount(community),
                "unread_mentions_count", 0,
                "default_topic_id", defaultTopic,
                "community_color", obj("color_value", "blue", "custom_color_hexcode", ""),
                "community_initials", initials,
                "my_community_member", mine == null ? null : obj("id", mine.id, "user_id", mine.userId,
                        "role", mine.role, "joined_at", micros(mine.joinedAt), "community_initials", initials,
                        "community_color", obj("color_value", "blue", "custom_color_hexcode", "")),
                "topics", topicsJson(community),
                "admins", admins,
                "community_members", membersJson(community),
                "messaging_groups_connection", obj("messaging_groups", CommunityDms.messagingGroups(community.id, viewerId)),
                "post_count", postCount(community),
                "destroyed_at", micros(community.destroyedAt));
    }

    /** json with one more name/value pair. */
    private static JSONObject with(JSONObject json, String name, Object value) {
        try {
            return json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String initials(String name) {
        StringBuilder initials = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && initials.length() < 2) initials.append(Character.toUpperCase(word.charAt(0)));
        }
        return initials.toString();
    }

    private static String micros(Instant instant) {
        return instant == null ? null : MICROS.format(instant);
    }
    //endregion

    //region Topics and members
    private static MockResponse createTopic(Call call) {
        Community community = admin(call);
        JSONObject attributes = call.json("topic");
        if (attributes.optString("name").trim().isEmpty()) throw fail(422, "name", "can't be blank");
        Topic topic = new Topic();
        topic.id = UUID.randomUUID().toString();
        topic.name = attributes.optString("name");
        topic.description = attributes.optString("description");
        community.topics.put(topic.id, topic);
        return json(201, obj("topic", topicJson(topic)));
    }

    private static MockResponse updateTopic(Call call) {
        Topic topic = topic(admin(call), call.arg(1));
        JSONObject attributes = call.json("topic");
        if (attributes.has("name")) topic.name = attributes.optString("name");
        if (attributes.has("description")) topic.description = attributes.optString("description");
        return ok(obj("topic", topicJson(topic)));
    }

    private static Topic topic(Community community, String topicId) {
        Topic topic = community.topics.get(topicId);
        if (topic == null || topic.destroyedAt != null) throw fail(404, "topic", "not found");
        return topic;
    }

    private static JSONObject topicJson(Topic topic) {
        return obj("id", topic.id, "name", topic.name, "description", topic.description,
                "destroyed_at", micros(topic.destroyedAt));
    }

    private static JSONArray topicsJson(Community community) {
        JSONArray topics = new JSONArray();
        for (Topic topic : community.topics.values()) {
            if (topic.destroyedAt == null) topics.put(withRoom(community, topic, with(topicJson(topic), "community_id", community.id)));
        }
        return topics;
    }

    private static JSONArray membersJson(Community community) {
        JSONArray members = new JSONArray();
        for (Member member : community.members.values()) {
            if (member.destroyedAt == null) members.put(with(memberJson(member), "community_id", community.id));
        }
        return members;
    }

    static JSONObject memberJson(Member member) {
        Accounts.User user = Accounts.users.get(member.userId);
        String first = user == null ? "" : user.firstName;
        String last = user == null ? "" : user.lastName;
        return obj("id", member.id, "user_id", member.userId, "role", member.role,
                "name", (first + " " + last).trim(), "first_name", first, "last_name", last,
                "title", "", "bio", "", "avatar_url", user == null ? null : user.avatarUrl,
                "community_initials", initials(first + " " + last),
                "joined_at", micros(member.joinedAt), "destroyed_at", micros(member.destroyedAt));
    }
    //endregion

    //region Posts and comments
    /** Posts still shown: not deleted, and in a topic that is not deleted. */
    private static List<Post> livePosts(Community community, JSONArray topicIds) {
        List<Post> live = new ArrayList<>();
        for (Post post : posts.values()) {
            Topic topic = community.topics.get(post.topicId);
            if (post.communityId.equals(community.id) && post.destroyedAt == null
                    && topic != null && topic.destroyedAt == null
                    && (topicIds == null || contains(topicIds, post.topicId))) {
                live.add(post);
            }
        }
        live.sort((a, b) -> b.insertedAt.compareTo(a.insertedAt));
        return live;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.opt(i))) return true;
        }
        return false;
    }

    private static int postCount(Community community) {
        return livePosts(community, null).size();
    }

    private static JSONObject postJson(Post post) {
        Community community = communities.get(post.communityId);
        Member author = community.members.get(post.memberId);
        Accounts.User user = Accounts.users.get(author.userId);
        JSONObject authorJson = obj("id", author.id, "avatar_url", user.avatarUrl,
                "first_name", user.firstName, "last_name", user.lastName);
        JSONArray participants = new JSONArray();
        long lastTimestamp = post.insertedAt.toEpochMilli();
        for (JSONObject comment : post.comments) {
            lastTimestamp = comment.optLong("timestamp");
        }
        return obj("id", post.id,
                "community_member", authorJson,
                "destroyed_at", date(post.destroyedAt),
                "inserted_at", date(post.insertedAt),
                "updated_at", date(post.updatedAt),
                "most_recent_activity_at", date(Instant.ofEpochMilli(lastTimestamp)),
                "title", post.title,
                "message", obj("id", post.messageId, "message_parts", post.parts, "reactions", new JSONArray(),
                        "type", "chat", "reply_count", post.comments.size(), "timestamp", post.insertedAt.toEpochMilli()),
                "recent_participants", participants.put(authorJson),
                "message_count", post.comments.size() + 1,
                "topic", obj("id", post.topicId, "name", community.topics.get(post.topicId).name),
                "room_id", post.id,
                "message_id", post.messageId,
                "channel", "post:" + post.id,
                "is_read", true,
                "last_read_at", lastTimestamp,
                "last_message", obj("timestamp", lastTimestamp));
    }

    /** posts_connection(topic_ids, limit, before): newest first; a cursor is the last post's id. */
    private static JSONObject postsConnection(Community community, Map<String, Object> args) throws JSONException {
        Object topics = args.get("topic_ids");
        JSONArray topicIds = topics instanceof JSONArray ? (JSONArray) topics
                : topics instanceof String && !((String) topics).isEmpty() ? new JSONArray(List.of(((String) topics).split(","))) : null;
        List<Post> live = livePosts(community, topicIds);
        int start = 0;
        Object before = args.get("before");
        for (int i = 0; before instanceof String && !((String) before).isEmpty() && i < live.size(); i++) {
            if (live.get(i).id.equals(before)) start = i + 1;
        }
        int limit = args.get("limit") instanceof Number ? ((Number) args.get("limit")).intValue() : 20;
        JSONArray page = new JSONArray();
        for (Post post : live.subList(start, Math.min(live.size(), start + limit))) page.put(postJson(post));
        String startCursor = page.length() == 0 ? "" : page.getJSONObject(0).getString("id");
        String endCursor = page.length() == 0 ? "" : page.getJSONObject(page.length() - 1).getString("id");
        return obj("posts", page, "page_info", obj("start_cursor", startCursor, "end_cursor", endCursor,
                "has_next_page", start + limit < live.size()));
    }

    private static MockResponse deletePost(Call call) {
        Accounts.User user = Accounts.me(call);
        Community community = find(call);
        Post post = posts.get(call.arg(2));
        if (post == null || post.destroyedAt != null || !post.communityId.equals(community.id)
                || !post.topicId.equals(call.arg(1))) {
            throw fail(404, "post", "not found");
        }
        Member member = member(community, user.id);
        if (member == null || !(member.id.equals(post.memberId) || "admin".equals(member.role))) {
            throw fail(403, "post", "Only its author or an admin can delete this post");
        }
        post.destroyedAt = now();
        return ok(new JSONObject());
    }

    private static Post channelPost(String topic) {
        Post post = posts.get(topic.substring("post:".length()));
        Community community = post == null ? null : communities.get(post.communityId);
        return community == null || !livePosts(community, null).contains(post) ? null : post;
    }

    /** Whether the user may comment on the post: a live one of a community they are in. */
    static boolean mayComment(String postId, String userId) {
        Post post = channelPost("post:" + postId);
        return post != null && member(communities.get(post.communityId), userId) != null;
    }

    /** message:new on post:<id>, from a member: stored and sent to everyone on the channel. */
    private static JSONObject comment(Phoenix.Client client, String topic, JSONObject payload) throws JSONException {
        Post post = channelPost(topic);
        if (member(communities.get(post.communityId), client.userId) == null) return null;
        JSONArray parts = payload.optJSONArray("message_parts");
        if (parts == null || parts.length() == 0) return null;
        String id = payload.optString("id", UUID.randomUUID().toString());
        JSONArray stored = new JSONArray();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            stored.put(obj("id", part.optString("id", UUID.randomUUID().toString()), "body", part.optString("body"),
                    "type", part.optString("type", "text"), "metadata", part.opt("metadata"), "sort_order", i,
                    "link_previews", new JSONArray()));
        }
        Instant at = now();
        JSONObject comment = obj("id", id, "user_id", client.userId, "room_id", post.id, "thread_id", null,
                "timestamp", at.toEpochMilli(), "updated_at", date(at), "reply_count", 0,
                "message_parts", stored, "reactions", new JSONArray(), "replies", new JSONArray());
        post.comments.add(0, comment);
        Phoenix.broadcast(topic, "message:new", obj("message", comment));
        return obj("message", comment);
    }
    //endregion

    //region Image uploads
    /** POST image_uploads: a place to PUT one image to; its id then names it (e.g. a cover). */
    private static MockResponse createImageUpload(Call call) {
        Accounts.me(call);
        String mimeType = call.json("image_upload").optString("mime_type");
        if (!mimeType.startsWith("image/")) throw fail(422, "mime_type", "is not an image type");
        String id = UUID.randomUUID().toString();
        imageUploads.put(id, null);
        return json(201, obj("image_upload", obj("id", id, "state", "pending",
                "upload_url", call.baseUrl() + "image_uploads/" + id + "/file")));
    }
    //endregion

    //region GraphQL2
    /**
     * The GraphQL2 fields on communities: communities(ids), galleries(ids), me{communities} and
     * create_community_post. A document naming none of them is left to the next route (null).
     */
    private static MockResponse graphql(Call call) throws Exception {
        JSONObject request = call.json();
        JSONObject variables = request.optJSONObject("variables") != null ? request.optJSONObject("variables") : new JSONObject();
        List<GraphQL.Field> fields = GraphQL.parse(request.optString("query"), variables);
        JSONObject data = new JSONObject();
        for (GraphQL.Field field : fields) {
            switch (field.name) {
                case "communities": {
                    String viewer = viewer(call);
                    JSONArray list = new JSONArray();
                    Object ids = field.args.get("ids");
                    for (int i = 0; ids instanceof JSONArray && i < ((JSONArray) ids).length(); i++) {
                        Community community = communities.get(((JSONArray) ids).optString(i));
                        if (community == null || community.destroyedAt != null) continue;
                        JSONObject json = communityJson(community, viewer);
                        GraphQL.Field connection = field.child("posts_connection");
                        if (connection != null) with(json, "posts_connection", postsConnection(community, connection.args));
                        list.put(GraphQL.project(json, field.selection));
                    }
                    with(data, field.name, list);
                    break;
                }
                case "galleries":
                    // Posts made here carry text only, so no gallery is ever found.
                    with(data, field.name, new JSONArray());
                    break;
                case "me": {
                    Accounts.User user = Accounts.me(call);
                    JSONArray mine = new JSONArray();
                    for (Community community : communities.values()) {
                        if (community.destroyedAt == null && member(community, user.id) != null) mine.put(communityJson(community, user.id));
                    }
                    with(data, field.name, GraphQL.project(obj("id", user.id, "communities", mine), field.selection));
                    break;
                }
                case "create_community_post":
                    with(data, field.name, GraphQL.project(createPost(call, field.args), field.selection));
                    break;
                default:
                    return null;
            }
        }
        return ok(obj("data", data));
    }

    /** create_community_post(post:{message, title, topic_id}) by a member of the topic's community. */
    private static JSONObject createPost(Call call, Map<String, Object> args) throws Exception {
        Accounts.User user = Accounts.me(call);
        JSONObject input = (JSONObject) args.get("post");
        String topicId = input.optString("topic_id");
        Community community = null;
        for (Community each : communities.values()) {
            Topic topic = each.topics.get(topicId);
            if (each.destroyedAt == null && topic != null && topic.destroyedAt == null) community = each;
        }
        Member member = community == null ? null : member(community, user.id);
        List<JSONObject> messages = new ArrayList<>();
        if (community == null) messages.add(obj("field", "topic_id", "message", "does not exist"));
        else if (member == null) messages.add(obj("field", "topic_id", "message", "is in a community you are not a member of"));
        Object message = input.opt("message");
        JSONObject body = message instanceof JSONObject ? (JSONObject) message
                : message instanceof String && ((String) message).startsWith("{") ? new JSONObject((String) message) : null;
        JSONArray parts = body == null ? null : body.optJSONArray("message_parts");
        if (parts == null || parts.length() == 0) messages.add(obj("field", "message", "message", "has no message parts"));
        if (input.optString("title").trim().isEmpty()) messages.add(obj("field", "title", "message", "can't be blank"));
        if (!messages.isEmpty()) return obj("successful", false, "messages", new JSONArray(messages), "result", null);

        Post post = new Post();
        post.communityId = community.id;
        post.topicId = topicId;
        post.memberId = member.id;
        post.title = input.optString("title");
        post.parts = new JSONArray();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            post.parts.put(obj("id", UUID.randomUUID().toString(), "body", part.optString("body"),
                    "type", part.optString("type", "text"), "metadata", part.opt("metadata"), "sort_order", i,
                    "link_previews", new JSONArray()));
        }
        posts.put(post.id, post);
        return obj("successful", true, "messages", new JSONArray(), "result", postJson(post));
    }
    //endregion

    /**
     * Just enough GraphQL for the documents the app sends: the first selection set's fields with
     * their arguments ($variables, strings, numbers, lists, input objects) and sub-selections, and
     * the projection of a JSON value onto a selection.
     */
    static final class GraphQL {

        static final class Field {
            String name;
            final Map<String, Object> args = new LinkedHashMap<>();
            List<Field> selection;

            Field child(String name) {
                for (Field field : selection == null ? List.<Field>of() : selection) {
                    if (field.name.equals(name)) return field;
                }
                return null;
            }
        }

        private final String text;
        private final JSONObject variables;
        private int at;

        private GraphQL(String text, JSONObject variables) {
            this.text = text;
            this.variables = variables;
        }

        /** The top-level fields of the document's operation (the header before "{" is skipped). */
        static List<Field> parse(String document, JSONObject variables) throws JSONException {
            GraphQL parser = new GraphQL(document, variables);
            // Unlike GraphQL, this skips the operation header, so variable default values such as
            // ($limit: Int = 5) are never applied: a variable the request does not send reads as
            // null when value() looks it up. Only the first selection set is read, so a document
            // with several operations is answered for the first one only.
            parser.at = Math.max(0, document.indexOf('{'));
            return parser.selectionSet();
        }

        /** Only the selected fields of value (objects and arrays of objects), all levels down. */
        static Object project(Object value, List<Field> selection) throws JSONException {
            // GraphQL answers __typename on any object, but here it is looked up like any other
            // key and comes back as null, because no built JSON carries that name.
            if (selection == null || value == null || value == JSONObject.NULL) return value;
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                JSONArray projected = new JSONArray();
                for (int i = 0; i < array.length(); i++) projected.put(project(array.get(i), selection));
                return projected;
            }
            JSONObject object = (JSONObject) value;
            JSONObject projected = new JSONObject();
            for (Field field : selection) {
                Object child = object.opt(field.name);
                projected.put(field.name, child == null ? JSONObject.NULL : project(child, field.selection));
            }
            return projected;
        }

        private List<Field> selectionSet() throws JSONException {
            expect('{');
            List<Field> fields = new ArrayList<>();
            while (peek() != '}') {
                Field field = new Field();
                field.name = name();
                if (peek() == '(') {
                    at++;
                    while (peek() != ')') {
                        String arg = name();
                        expect(':');
                        field.args.put(arg, value());
                    }
                    at++;
                }
                if (peek() == '{') field.selection = selectionSet();
                fields.add(field);
            }
            at++;
            return fields;
        }

        private Object value() throws JSONException {
            char c = peek();
            if (c == '$') {
                at++;
                return variables.opt(name());
            }
            // A string ends at the next double quote. Unlike GraphQL, backslash escapes are not
            // read, so "a\"b" ends after the backslash. Block strings in triple quotes are not
            // read either.
            if (c == '"') {
                int end = text.indexOf('"', at + 1);
                String string = text.substring(at + 1, end);
                at = end + 1;
                return string;
            }
            if (c == '[') {
                at++;
                JSONArray list = new JSONArray();
                while (peek() != ']') list.put(value());
                at++;
                return list;
            }
            if (c == '{') {
                at++;
                JSONObject object = new JSONObject();
                while (peek() != '}') {
                    String key = name();
                    expect(':');
                    object.put(key, value());
                }
                at++;
                return object;
            }
            String word = name();
            // Only whole numbers are read, and they go through Integer.parseInt. A GraphQL Float
            // such as 1.5 stops name() at the dot, and the next name() then throws a 400 at that
            // character. An integer beyond the int range throws NumberFormatException, where
            // GraphQL reports an Int out of range.
            if (word.matches("-?[0-9]+")) return Integer.parseInt(word);
            // Enum values come back as plain strings, so an enum argument cannot be told apart
            // from a string argument, unlike GraphQL.
            return "true".equals(word) ? Boolean.TRUE : "false".equals(word) ? Boolean.FALSE : "null".equals(word) ? null : word;
        }

        private String name() {
            peek();
            int start = at;
            while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || text.charAt(at) == '_' || text.charAt(at) == '-')) at++;
            // Only names, arguments and sub-selections are read. An alias (alias: field), a
            // fragment spread (...), a directive (@include) or a # comment, all valid in GraphQL,
            // reach this check with no name characters and get a 400.
            if (start == at) throw fail(400, "query", "unexpected '" + text.charAt(at) + "' at " + at);
            return text.substring(start, at);
        }

        /** The next character that is not blank or a comma. */
        private char peek() {
            while (at < text.length() && (Character.isWhitespace(text.charAt(at)) || text.charAt(at) == ',')) at++;
            if (at >= text.length()) throw fail(400, "query", "ends too soon");
            return text.charAt(at);
        }

        private void expect(char c) {
            if (peek() != c) throw fail(400, "query", "expected '" + c + "' at " + at);
            at++;
        }
    }

    //region Topic chat
    /** Featured messages per community: message id to when it was featured, oldest first. */
    private static final Map<String, Map<String, Instant>> featured = new HashMap<>();

    /**
     * Each topic's chat is a room of the Chat rooms (topic:list gives its room_id and channel);
     * on the community channel an admin features and unfeatures its messages.
     */
    private static void registerTopicChat() {
        featured.clear();
        Phoenix.on("community:", "featured_message:list", (client, topic, payload) -> {
            Community community = channelCommunity(topic);
            List<JSONObject> list = new ArrayList<>();
            for (Map.Entry<String, Instant> entry : featured.getOrDefault(community.id, Map.of()).entrySet()) {
                JSONObject json = featuredJson(community, entry.getKey(), entry.getValue());
                if (json != null) list.add(0, json);
            }
            return obj("featured_messages", new JSONArray(list));
        });
        Phoenix.on("community:", "message:feature", (client, topic, payload) -> feature(client, topic, payload, true));
        Phoenix.on("community:", "message:unfeature", (client, topic, payload) -> feature(client, topic, payload, false));
    }

    /** A topic's JSON with its chat room, whose members are the community's current members. */
    private static JSONObject withRoom(Community community, Topic topic, JSONObject json) {
        Chat.Room room = Chat.roomFor(topic.id, "Topic");
        for (Member member : community.members.values()) {
            room.members.computeIfAbsent(member.userId, id -> new Chat.RoomMember()).destroyedAt = member.destroyedAt;
        }
        return with(with(json, "room_id", room.id), "channel", room.channel());
    }

    /** message:feature / message:unfeature {id}: an admin's, on a live message of a live topic; told to the channel. */
    private static JSONObject feature(Phoenix.Client client, String channel, JSONObject payload, boolean on) throws Exception {
        Community community = channelCommunity(channel);
        String messageId = payload.optString("id");
        if (!isAdmin(community, client.userId) || featuredJson(community, messageId, now()) == null) return null;
        Map<String, Instant> mine = featured.computeIfAbsent(community.id, id -> new LinkedHashMap<>());
        Instant at = mine.remove(messageId);
        if (on) mine.put(messageId, at = now());
        else if (at == null) return null;
        Phoenix.broadcast(channel, on ? "message:feature" : "message:unfeature",
                obj("featured_message", featuredJson(community, messageId, at)));
        return new JSONObject();
    }

    /** A featured message as the app reads it; null when its message or topic is gone. */
    private static JSONObject featuredJson(Community community, String messageId, Instant at) throws Exception {
        for (Topic topic : community.topics.values()) {
            if (topic.destroyedAt != null) continue;
            for (Chat.Message message : Chat.roomFor(topic.id, "Topic").messages) {
                if (message.id.equals(messageId) && message.destroyedAt == null) {
                    return obj("id", messageId, "message_id", messageId, "topic_id", topic.id,
                            "featured_at", micros(at), "message", Chat.messageJson(message));
                }
            }
        }
        return null;
    }
    //endregion
}
