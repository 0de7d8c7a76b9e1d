/*
 * Keeps chat state in static in-memory maps (groups, rooms, uploads, per-user emoji counts and
 * locations), which register() empties before it binds the REST routes and the Phoenix socket
 * event handlers, so each registration starts from nothing. Group routes create, change and leave
 * groups. Each group owns one Room that roomFor finds or makes, and addMember and removeFromRoom
 * keep the room's membership in step with the group's, marking members with destroyedAt instead of
 * removing them. Handlers on a room:<id> topic find the room by the id after the prefix, give each
 * stored message a per-room second timestamp that nextTimestamp makes strictly increasing, and
 * broadcast each change to the topic; announce also sends a summary to every other active member's
 * user:<id> channel. An image message needs an Upload that the caller created, that the raw PUT
 * has filled and that the sender owns; only then does message:new accept its upload_id.
 */
package io.quarafen.stubserver;

import static io.quarafen.stubserver.StubServer.date;
import static io.quarafen.stubserver.StubServer.fail;
import static io.quarafen.stubserver.StubServer.json;
import static io.quarafen.stubserver.StubServer.now;
import static io.quarafen.stubserver.StubServer.obj;
import static io.quarafen.stubserver.StubServer.ok;

import io.quarafen.stubserver.Accounts.User;
import io.quarafen.stubserver.Phoenix.Client;
import io.quarafen.stubserver.StubServer.Call;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat: groups (REST), their rooms and messages over the Phoenix socket (the user's own channel
 * user:<id> and one channel per room, room:<id>), chat image uploads and the user's location.
 * Everything a room's channel receives is broadcast to every client that has joined it.
 */
final class Chat {

    static final String NAMED = "NamedGroup";
    static final String AD_HOC = "MemberDefinedGroup";
    /** Messages per message:history page. */
    static final int PAGE = 25;
    /** Groups per GET groups page. */
    static final int GROUPS_PAGE = 25;
    /** The socket's dates: six-digit fraction, no zone letter. */
    private static final DateTimeFormatter SOCKET_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS").withZone(ZoneOffset.UTC);
    private static final Pattern MENTION = Pattern.compile("<([^:<>]+):([^|<>]+)\\|[^<>]*>");
    private static final Set<String> PREFERENCES = Set.of("all", "mentions", "none");

    static final class Group {
        final String id = UUID.randomUUID().toString();
        String type;
        String name;
        String avatarUrl;
        Instant updatedAt = now();
        final List<Member> members = new ArrayList<>();
        Room room;
    }

    static final class Member {
        final String id = UUID.randomUUID().toString();
        final String userId;
        Instant updatedAt = now();
        Instant destroyedAt;
        boolean askedToJoin;

        Member(String userId) {
            this.userId = userId;
        }
    }

    /** A room's member: the last message time they read (seconds) and their settings. */
    static final class RoomMember {
        long lastReadAt;
        Instant destroyedAt;
        String notificationPreference = "all";
    }

    static final class Room {
        final String id = UUID.randomUUID().toString();
        final String externalId;
        String externalType;
        final Map<String, RoomMember> members = new LinkedHashMap<>();
        final List<Message> messages = new ArrayList<>();
        /** Present clients: client to its presence ref. */
        final Map<Client, String> present = new LinkedHashMap<>();
        long lastTimestamp;

        Room(String externalId, String externalType) {
            this.externalId = externalId;
            this.externalType = externalType;
        }

        String channel() {
            return "room:" + id;
        }

        boolean isMember(String userId) {
            RoomMember member = members.get(userId);
            return member != null && member.destroyedAt == null;
        }

        /** Seconds, one later than the last message at least, so history pages never split a second. */
        long nextTimestamp() {
            lastTimestamp = Math.max(System.currentTimeMillis() / 1000, lastTimestamp + 1);
            return lastTimestamp;
        }
    }

    static final class Message {
        String id;
        String userId;
        String type = "chat";
        String subType = "text";
        String body;
        JSONObject metadata;
        String threadId;
        long timestamp;
        Instant destroyedAt;
        int replyCount;
        final Map<String, Set<String>> reactions = new LinkedHashMap<>();
    }

    static final class Upload {
        final String id = UUID.randomUUID().toString();
        final String userId;
        final String mimeType;
        byte[] data;

        Upload(String userId, String mimeType) {
            this.userId = userId;
            this.mimeType = mimeType;
        }
    }

    static final Map<String, Group> groups = new LinkedHashMap<>();
    static final Map<String, Room> rooms = new LinkedHashMap<>();
    private static final Map<String, Upload> uploads = new HashMap<>();
    /** Per user: emoji slug to how often they reacted with it. */
    private static final Map<String, Map<String, Integer>> usedEmoji = new HashMap<>();
    /** Per user: the last location sent, {latitude, longitude}. */
    static final Map<String, JSONObject> locations = new HashMap<>();

    static void register() {
        groups.clear();
        rooms.clear();
        uploads.clear();
        usedEmoji.clear();
        locations.clear();

        StubServer.route("GET", "groups", Chat::listGroups);
        StubServer.route("POST", "groups", Chat::createGroup);
        StubServer.route("GET", "groups/suggested", Chat::suggestedGroups);
        StubServer.route("GET", "groups/{}", call -> ok(obj("group", groupJson(call, myGroup(call)))));
        StubServer.route("PUT", "groups/{}", Chat::updateGroup);
        StubServer.route("POST", "groups/{}/convert_type", Chat::convertGroup);
        StubServer.route("POST", "groups/{}/leave", Chat::leaveGroup);
        StubServer.route("GET", "groups/{}/profile", call -> ok(obj("group_profile",
                obj("shared_events_count", Guests.sharedEventsJson(activeUserIds(myGroup(call))).length()))));
        StubServer.route("GET", "groups/{}/profile/events/shared", call ->
                ok(obj("events", Guests.sharedEventsJson(activeUserIds(myGroup(call))))));
        StubServer.route("POST", "groups/{}/download_app_request", Chat::askToJoin);
        StubServer.route("POST", "messages/uploads", Chat::createUpload);
        StubServer.route("GET", "messages/uploads/{}", Chat::uploadStatus);
        // The file itself goes straight to the upload URL, with no Authorization header.
        StubServer.rawRoute("PUT", "messages/uploads/{}/file", Chat::receiveUpload);
        StubServer.rawRoute("GET", "messages/uploads/{}/file", call -> {
            Upload upload = uploads.get(call.arg(0));
            if (upload == null || upload.data == null) throw fail(404, "upload", "not found");
            return new MockResponse().setHeader("Content-Type", upload.mimeType).setBody(new Buffer().write(upload.data));
        });
        StubServer.route("PUT", "user/location", call -> {
            User user = Accounts.me(call);
            JSONObject location = call.json("location");
            if (!location.has("latitude") || !location.has("longitude")) throw fail(422, "location", "needs latitude and longitude");
            locations.put(user.id, obj("latitude", location.getDouble("latitude"), "longitude", location.getDouble("longitude")));
            return ok(new JSONObject());
        });

        Phoenix.on("user:", "room:list", Chat::roomList);
        Phoenix.on("user:", "user:used_emoji", (client, topic, payload) ->
                obj("used_emoji", new JSONObject(usedEmoji.getOrDefault(client.userId, Map.of()))));

        Phoenix.on("room:", "phx_join", Chat::joinRoom);
        Phoenix.on("room:", "phx_leave", (client, topic, payload) -> {
            Room room = roomOf(topic);
            String ref = room == null ? null : room.present.remove(client);
            if (ref != null) {
                Phoenix.broadcast(topic, "presence_diff", obj("joins", new JSONObject(),
                        "leaves", obj(client.userId, obj("metas", new JSONArray(List.of(obj("phx_ref", ref)))))));
            }
            return new JSONObject();
        });
        Phoenix.on("room:", "message:history", Chat::history);
        Phoenix.on("room:", "message:new", Chat::newMessage);
        Phoenix.on("room:", "message:read", (client, topic, payload) -> {
            Room room = roomOf(topic);
            RoomMember member = room.members.get(client.userId);
            member.lastReadAt = Math.max(member.lastReadAt, Math.min(payload.optLong("timestamp"), room.lastTimestamp));
            Phoenix.broadcast(topic, "message:read", obj("user_id", client.userId, "timestamp", member.lastReadAt));
            return new JSONObject();
        });
        Phoenix.on("room:", "message:typing", (client, topic, payload) -> {
            Phoenix.broadcast(topic, "message:typing", obj("user_id", client.userId));
            return new JSONObject();
        });
        Phoenix.on("room:", "message:destroy", Chat::destroyMessage);
        Phoenix.on("room:", "reaction:add", (client, topic, payload) -> react(client, topic, payload, true));
        Phoenix.on("room:", "reaction:destroy", (client, topic, payload) -> react(client, topic, payload, false));
        Phoenix.on("room:", "room:members", (client, topic, payload) -> {
            List<JSONObject> members = new ArrayList<>();
            roomOf(topic).members.forEach((userId, member) -> members.add(roomMemberJson(userId, member)));
            return obj("room_members", new JSONArray(members));
        });
        Phoenix.on("room:", "room:mention_groups", (client, topic, payload) -> {
            long count = roomOf(topic).members.values().stream().filter(member -> member.destroyedAt == null).count();
            return obj("user_groups", new JSONArray(), "implicit_groups", new JSONArray(List.of(
                    obj("id", "room", "name", "room", "info_text", "Notify everyone in this conversation", "count", count))));
        });
        Phoenix.on("room:", "room_member:info", (client, topic, payload) -> memberInfo(roomOf(topic), client.userId));
        Phoenix.on("room:", "room_member_settings:update", (client, topic, payload) -> {
            JSONObject settings = payload.optJSONObject("settings");
            String preference = settings == null ? null : settings.optString("notification_preference");
            if (!PREFERENCES.contains(preference)) return null;
            Room room = roomOf(topic);
            room.members.get(client.userId).notificationPreference = preference;
            return memberInfo(room, client.userId);
        });
    }

    //region Rooms
    /** The room of an entity (a group, an event…), made on first use. */
    static Room roomFor(String externalId, String externalType) {
        for (Room room : rooms.values()) {
            if (room.externalId.equals(externalId)) return room;
        }
        Room room = new Room(externalId, externalType);
        rooms.put(room.id, room);
        return room;
    }

    /** Adds a user to a room, or brings them back; tells their own channel about the room. */
    static void addToRoom(Room room, String userId) throws Exception {
        RoomMember member = room.members.computeIfAbsent(userId, id -> new RoomMember());
        member.destroyedAt = null;
        Phoenix.broadcast("user:" + userId, "room:new", obj("room", roomJson(room, userId)));
    }

    static void removeFromRoom(Room room, String userId) {
        RoomMember member = room.members.get(userId);
        if (member != null && member.destroyedAt == null) member.destroyedAt = now();
    }

    private static Room roomOf(String topic) {
        return rooms.get(topic.substring("room:".length()));
    }

    private static JSONObject roomMemberJson(String userId, RoomMember member) {
        return obj("user_id", userId, "last_read_at", member.lastReadAt,
                "destroyed_at", member.destroyedAt == null ? null : SOCKET_DATE.format(member.destroyedAt));
    }

    /** A room as a user's room:list shows it. */
    private static JSONObject roomJson(Room room, String userId) throws Exception {
        RoomMember me = room.members.get(userId);
        List<JSONObject> members = new ArrayList<>();
        room.members.forEach((id, member) -> members.add(roomMemberJson(id, member)));
        Message last = null;
        int unread = 0;
        for (Message message : room.messages) {
            if (message.destroyedAt != null) continue;
            last = message;
            if (!message.userId.equals(userId) && message.timestamp > me.lastReadAt) unread++;
        }
        JSONObject json = obj("id", room.id, "external_id", room.externalId, "external_type", room.externalType,
                "type", room.externalType, "unread_count", unread, "last_read_at", me.lastReadAt,
                "room_members", new JSONArray(members));
        if (last != null) {
            json.put("last_message", obj("type", last.type, "user_id", last.userId, "sub_type", last.subType,
                    "body", last.body, "timestamp", last.timestamp));
        }
        return json;
    }

    private static JSONObject roomList(Client client, String topic, JSONObject payload) throws Exception {
        JSONObject filter = payload.optJSONObject("filter_parameters");
        JSONArray typeList = filter == null ? null : filter.optJSONArray("types");
        Set<String> types = new LinkedHashSet<>();
        for (int i = 0; typeList != null && i < typeList.length(); i++) types.add(typeList.getString(i));
        List<JSONObject> list = new ArrayList<>();
        for (Room room : rooms.values()) {
            if (!room.isMember(client.userId)) continue;
            if (typeList != null && !types.contains(room.externalType)) continue;
            list.add(roomJson(room, client.userId));
        }
        return obj("rooms", new JSONArray(list));
    }

    /** Members only. The joiner gets who is here (presence_state); the others get a presence_diff. */
    private static JSONObject joinRoom(Client client, String topic, JSONObject payload) throws Exception {
        Room room = roomOf(topic);
        if (room == null || !room.isMember(client.userId)) return null;

        String ref = UUID.randomUUID().toString();
        Phoenix.broadcast(topic, "presence_diff", obj("joins",
                obj(client.userId, obj("metas", new JSONArray(List.of(obj("phx_ref", ref))))), "leaves", new JSONObject()));
        room.present.put(client, ref);
        JSONObject state = new JSONObject();
        for (Map.Entry<Client, String> present : room.present.entrySet()) {
            JSONObject entry = state.optJSONObject(present.getKey().userId);
            if (entry == null) state.put(present.getKey().userId, entry = obj("metas", new JSONArray()));
            entry.getJSONArray("metas").put(obj("phx_ref", present.getValue()));
        }
        Phoenix.send(client.socket, topic, "presence_state", state, null);
        return new JSONObject();
    }

    private static JSONObject memberInfo(Room room, String userId) throws Exception {
        return obj("room_member_info", obj("settings",
                obj("notification_preference", room.members.get(userId).notificationPreference)));
    }
    //endregion

    //region Messages
    private static Message find(Room room, String id) {
        for (Message message : room.messages) {
            if (message.id.equals(id) && message.destroyedAt == null) return message;
        }
        return null;
    }

    static JSONObject messageJson(Message message) throws Exception {
        List<JSONObject> reactions = new ArrayList<>();
        message.reactions.forEach((slug, users) -> reactions.add(obj("slug", slug, "user_ids", new JSONArray(users))));
        return obj("id", message.id,
                "destroyed_at", message.destroyedAt == null ? null : SOCKET_DATE.format(message.destroyedAt),
                "body", message.body, "timestamp", message.timestamp, "user_id", message.userId,
                "type", message.type, "sub_type", message.subType, "reply_count", message.replyCount,
                "thread_id", message.threadId, "metadata", message.metadata,
                "link_previews", new JSONArray(), "reactions", new JSONArray(reactions));
    }

    /** True when the text mentions the user, or everyone in the room. */
    static boolean mentions(Message message, String userId) {
        if (message.body == null) return false;
        Matcher mention = MENTION.matcher(message.body);
        while (mention.find()) {
            if (userId.equals(mention.group(2)) || "implicit_group".equals(mention.group(1))) return true;
        }
        return false;
    }

    /**
     * A page of up to PAGE messages older than "before" (seconds). Filters: thread_id (the root
     * and its replies), type / sub_type, mentioning_me; without a filter, the room's own timeline
     * (replies stay in their threads).
     */
    private static JSONObject history(Client client, String topic, JSONObject payload) throws Exception {
        Room room = roomOf(topic);
        long before = payload.has("before") ? payload.getLong("before") : Long.MAX_VALUE;
        JSONObject filter = payload.optJSONObject("filter_parameters");
        String threadId = filter == null ? null : filter.optString("thread_id", null);

        List<Message> matching = new ArrayList<>();
        for (Message message : room.messages) {
            if (message.destroyedAt != null || message.timestamp >= before) continue;
            boolean reply = message.threadId != null && !message.threadId.equals(message.id);
            if (threadId != null) {
                if (!threadId.equals(message.id) && !threadId.equals(message.threadId)) continue;
            } else if (filter != null && filter.optBoolean("mentioning_me")) {
                if (!mentions(message, client.userId)) continue;
            } else if (filter != null && filter.has("sub_type")) {
                if (!filter.getString("sub_type").equals(message.subType)
                        || !filter.optString("type", message.type).equals(message.type)) continue;
            } else if (reply) {
                continue;
            }
            matching.add(message);
        }
        List<JSONObject> page = new ArrayList<>();
        for (Message message : matching.subList(Math.max(0, matching.size() - PAGE), matching.size())) {
            page.add(messageJson(message));
        }
        return obj("messages", new JSONArray(page));
    }

    private static JSONObject newMessage(Client client, String topic, JSONObject payload) throws Exception {
        Room room = roomOf(topic);
        String id = payload.optString("id", "");
        if (!id.isEmpty()) {
            for (Message sent : room.messages) {
                if (sent.id.equals(id)) return sent.userId.equals(client.userId) ? obj("message", messageJson(sent)) : null;
            }
        }

        Message message = new Message();
        message.id = id.isEmpty() ? UUID.randomUUID().toString() : id;
        message.userId = client.userId;
        message.subType = payload.optString("sub_type", "text");
        JSONObject metadata = payload.optJSONObject("metadata");
        switch (message.subType) {
            case "text":
                message.body = payload.optString("body", "").trim();
                if (message.body.isEmpty()) return null;
                break;
            case "location":
                if (metadata == null || !metadata.has("latitude") || !metadata.has("longitude")) return null;
                message.metadata = obj("latitude", metadata.getDouble("latitude"), "longitude", metadata.getDouble("longitude"));
                break;
            case "image":
                Upload upload = metadata == null ? null : uploads.get(metadata.optString("upload_id"));
                if (upload == null || upload.data == null || !upload.userId.equals(client.userId)) return null;
                message.metadata = obj("url_thumbnail", fileUrl(upload), "url_large", fileUrl(upload));
                break;
            default:
                return null;
        }

        String threadId = payload.optString("thread_id", "");
        if (!threadId.isEmpty()) {
            Message root = find(room, threadId);
            if (root == null || (root.threadId != null && !root.threadId.equals(root.id))) return null;
            message.threadId = root.id;
            root.threadId = root.id;
            root.replyCount++;
            Phoenix.broadcast(topic, "message:update", obj("message", messageJson(root)));
        }
        message.timestamp = room.nextTimestamp();
        room.messages.add(message);
        room.members.get(client.userId).lastReadAt = message.timestamp;

        return obj("message", announce(room, message));
    }

    /** Tells the room, and each other member on their own channel, of a new message; its json. */
    static JSONObject announce(Room room, Message message) throws Exception {
        JSONObject json = messageJson(message);
        Phoenix.broadcast(room.channel(), "message:new", obj("message", json));
        JSONObject summary = obj("type", message.type, "sub_type", message.subType, "user_id", message.userId,
                "body", message.body, "room_id", room.id, "thread_id", message.threadId, "timestamp", message.timestamp);
        for (Map.Entry<String, RoomMember> member : room.members.entrySet()) {
            if (member.getValue().destroyedAt == null && !member.getKey().equals(message.userId)) {
                Phoenix.broadcast("user:" + member.getKey(), "message:new", obj("message", summary));
            }
        }
        return json;
    }

    /** Only the author deletes a message; a thread root takes its replies with it. */
    private static JSONObject destroyMessage(Client client, String topic, JSONObject payload) throws Exception {
        Room room = roomOf(topic);
        Message message = find(room, payload.optString("id"));
        if (message == null || !message.userId.equals(client.userId)) return null;
        for (Message other : room.messages) {
            if (other == message || (other.destroyedAt == null && message.id.equals(other.threadId))) {
                other.destroyedAt = now();
                Phoenix.broadcast(topic, "message:destroy", obj("message", obj("id", other.id)));
            }
        }
        Message root = message.threadId == null || message.threadId.equals(message.id) ? null : find(room, message.threadId);
        if (root != null) {
            root.replyCount--;
            Phoenix.broadcast(topic, "message:update", obj("message", messageJson(root)));
        }
        return new JSONObject();
    }

    private static JSONObject react(Client client, String topic, JSONObject payload, boolean add) throws Exception {
        Room room = roomOf(topic);
        Message message = find(room, payload.optString("message_id"));
        String slug = payload.optString("slug", "");
        if (message == null || slug.isEmpty()) return null;
        Set<String> users = message.reactions.computeIfAbsent(slug, s -> new LinkedHashSet<>());
        boolean changed = add ? users.add(client.userId) : users.remove(client.userId);
        if (users.isEmpty()) message.reactions.remove(slug);
        if (changed && add) usedEmoji.computeIfAbsent(client.userId, id -> new HashMap<>()).merge(slug, 1, Integer::sum);
        if (changed) Phoenix.broadcast(topic, "message:update", obj("message", messageJson(message)));
        return new JSONObject();
    }
    //endregion

    //region Groups
    private static boolean isMember(Group group, String userId) {
        return activeMember(group, userId) != null;
    }

    private static Member activeMember(Group group, String userId) {
        for (Member member : group.members) {
            if (member.userId.equals(userId) && member.destroyedAt == null) return member;
        }
        return null;
    }

    /** The group of the call's first path argument, if the caller is one of its members. */
    private static Group myGroup(Call call) {
        User me = Accounts.me(call);
        Group group = groups.get(call.arg(0));
        if (group == null || !isMember(group, me.id)) throw fail(404, "group", "not found");
        return group;
    }

    static JSONObject groupJson(Call call, Group group) throws Exception {
        List<JSONObject> members = new ArrayList<>();
        for (Member member : group.members) {
            members.add(obj("id", member.id, "updated_at", date(member.updatedAt),
                    "destroyed_at", date(member.destroyedAt),
                    "user", Accounts.publicJson(Accounts.users.get(member.userId))));
        }
        JSONObject json = obj("id", group.id, "external_room_id", group.room.id, "channel", group.room.channel(),
                "name", group.name, "type", group.type, "updated_at", date(group.updatedAt),
                "group_members", new JSONArray(members),
                "avatar_presigned_post", Uploads.presignedPost(call, url -> group.avatarUrl = url));
        if (group.avatarUrl != null) json.put("avatar", obj("medium_url_2x", group.avatarUrl));
        return json;
    }

    private static MockResponse listGroups(Call call) throws Exception {
        User me = Accounts.me(call);
        int page = Math.max(1, call.query("page") == null ? 1 : Integer.parseInt(call.query("page")));
        List<Group> mine = new ArrayList<>();
        for (Group group : groups.values()) {
            if (isMember(group, me.id)) mine.add(group);
        }
        mine.sort(Comparator.comparing((Group group) -> group.updatedAt).reversed());
        List<JSONObject> list = new ArrayList<>();
        for (Group group : mine.subList(Math.min(mine.size(), (page - 1) * GROUPS_PAGE), Math.min(mine.size(), page * GROUPS_PAGE))) {
            list.add(groupJson(call, group));
        }
        MockResponse response = ok(obj("groups", new JSONArray(list)));
        if (page * GROUPS_PAGE < mine.size()) {
            response.setHeader("Link", "<" + call.baseUrl() + "groups?page=" + (page + 1) + ">; rel=\"next\"");
        }
        return response;
    }

    /**
     * The user a group_members_attributes entry names: {user_id} or {user_attributes} (a person
     * known by phone number, who gets an account without the app if they have none).
     */
    private static String memberUserId(JSONObject attributes) throws Exception {
        if (attributes.has("user_id")) {
            String userId = attributes.getString("user_id");
            if (!Accounts.users.containsKey(userId)) throw fail(422, "user_id", "is not a known user");
            return userId;
        }
        JSONObject user = attributes.optJSONObject("user_attributes");
        JSONObject contact = user == null ? null : user.optJSONObject("primary_contact_method_attributes");
        String number = Accounts.phone(contact == null ? "" : contact.optString("phone_number"));
        if (number.length() < 11) throw fail(422, "phone_number", "is not a valid phone number");
        Accounts.Contact known = Accounts.contacts.get(Accounts.hash(number));
        if (known != null && known.userId != null) return known.userId;

        User created = new User();
        created.firstName = user.optString("first_name");
        created.lastName = user.optString("last_name");
        Accounts.users.put(created.id, created);
        Accounts.Contact added = known != null ? known : Accounts.addContact(Accounts.PHONE, number);
        added.countryCode = contact.optString("country_code", "US");
        added.userId = created.id;
        created.primary = added;
        return created.id;
    }

    /** Adds someone to a group; being added to a named group by someone else shows in their feed. */
    private static void addMember(Group group, String userId, String byUserId) throws Exception {
        if (isMember(group, userId)) return;
        group.members.add(new Member(userId));
        addToRoom(group.room, userId);
        if (NAMED.equals(group.type)) Media.addGroupActivity(userId, byUserId, group.id);
    }

    /** A named group as a feed entry shows it. */
    static JSONObject feedGroupJson(String groupId) {
        Group group = groups.get(groupId);
        return obj("id", group.id, "name", group.name, "avatar", obj("medium_url_2x", group.avatarUrl),
                "group_members_count", activeUserIds(group).size());
    }

    private static MockResponse createGroup(Call call) throws Exception {
        User me = Accounts.me(call);
        JSONObject attributes = call.json("group");
        String type = attributes.optString("type");
        if (!NAMED.equals(type) && !AD_HOC.equals(type)) throw fail(422, "type", "must be NamedGroup or MemberDefinedGroup");
        String name = attributes.optString("name", "").trim();
        if (NAMED.equals(type) && name.isEmpty()) throw fail(422, "name", "can't be blank");

        Set<String> userIds = new LinkedHashSet<>();
        userIds.add(me.id);
        JSONArray members = attributes.optJSONArray("group_members_attributes");
        for (int i = 0; members != null && i < members.length(); i++) {
            userIds.add(memberUserId(members.getJSONObject(i)));
        }
        if (userIds.size() < 2) throw fail(422, "group_members", "needs someone besides you");

        // Two people have one direct conversation: asking for it again gives the same one.
        if (AD_HOC.equals(type) && userIds.size() == 2) {
            for (Group group : groups.values()) {
                Set<String> active = new LinkedHashSet<>();
                group.members.stream().filter(member -> member.destroyedAt == null).forEach(member -> active.add(member.userId));
                if (AD_HOC.equals(group.type) && active.equals(userIds)) return ok(obj("group", groupJson(call, group)));
            }
        }

        Group group = new Group();
        group.type = type;
        group.name = name.isEmpty() ? null : name;
        group.room = roomFor(group.id, type);
        groups.put(group.id, group);
        for (String userId : userIds) addMember(group, userId, me.id);
        return json(201, obj("group", groupJson(call, group)));
    }

    /** 409 with the group when the app's copy is older than ours. */
    private static void checkNotStale(Group group, JSONObject attributes) throws Exception {
        String lastUpdatedAt = attributes.optString("last_updated_at");
        if (!lastUpdatedAt.isEmpty() && !"null".equals(lastUpdatedAt) && Instant.parse(lastUpdatedAt).isBefore(group.updatedAt)) {
            throw new StubServer.Fail(409, obj("errors", obj("group", "has changed since it was loaded")));
        }
    }

    private static MockResponse updateGroup(Call call) throws Exception {
        Group group = myGroup(call);
        JSONObject attributes = call.json("group");
        checkNotStale(group, attributes);
        if (attributes.has("name") && NAMED.equals(group.type)) {
            String name = attributes.optString("name", "").trim();
            if (name.isEmpty()) throw fail(422, "name", "can't be blank");
            group.name = name;
        }
        JSONArray members = attributes.optJSONArray("group_members_attributes");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            if (member.optBoolean("_destroy")) {
                for (Member existing : group.members) {
                    if (existing.id.equals(member.optString("id")) && existing.destroyedAt == null) {
                        existing.destroyedAt = now();
                        existing.updatedAt = existing.destroyedAt;
                        removeFromRoom(group.room, existing.userId);
                    }
                }
            } else {
                addMember(group, memberUserId(member), Accounts.me(call).id);
            }
        }
        group.updatedAt = now();
        return ok(obj("group", groupJson(call, group)));
    }

    private static MockResponse convertGroup(Call call) throws Exception {
        Group group = myGroup(call);
        JSONObject attributes = call.json("group");
        if (!AD_HOC.equals(group.type) || !NAMED.equals(attributes.optString("type"))) {
            throw fail(422, "type", "only a MemberDefinedGroup becomes a NamedGroup");
        }
        String name = attributes.optString("name", "").trim();
        if (name.isEmpty() || "null".equals(name)) throw fail(422, "name", "can't be blank");
        group.type = NAMED;
        group.name = name;
        group.room.externalType = NAMED;
        group.updatedAt = now();
        return ok(obj("group", groupJson(call, group)));
    }

    private static MockResponse leaveGroup(Call call) throws Exception {
        Group group = myGroup(call);
        Member me = activeMember(group, Accounts.me(call).id);
        me.destroyedAt = now();
        me.updatedAt = me.destroyedAt;
        removeFromRoom(group.room, me.userId);
        group.updatedAt = now();
        return ok(obj("group", groupJson(call, group)));
    }

    /** Stands in for the SMS: members without the app are marked as asked. */
    private static MockResponse askToJoin(Call call) throws Exception {
        Group group = myGroup(call);
        JSONArray ids = call.json().optJSONArray("group_member_ids");
        if (ids == null || ids.length() == 0) throw fail(422, "group_member_ids", "can't be empty");
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            Member member = group.members.stream().filter(m -> m.id.equals(id) && m.destroyedAt == null).findFirst()
                    .orElseThrow(() -> fail(422, "group_member_ids", "names someone who is not in the group"));
            if (!Accounts.users.get(member.userId).appUser) {
                member.askedToJoin = true;
                System.out.println("[stub-server] SMS to " + Accounts.users.get(member.userId).primary.value
                        + ": join " + group.name + " on Quarafen");
            }
        }
        return ok(new JSONObject());
    }

    /**
     * A named group suggested for each ad-hoc conversation of three or more people that has no
     * named group with the same people yet.
     */
    private static MockResponse suggestedGroups(Call call) throws Exception {
        User me = Accounts.me(call);
        List<JSONObject> suggestions = new ArrayList<>();
        List<Set<String>> named = new ArrayList<>();
        for (Group group : groups.values()) {
            if (NAMED.equals(group.type) && isMember(group, me.id)) named.add(activeUserIds(group));
        }
        for (Group group : groups.values()) {
            Set<String> people = activeUserIds(group);
            if (!AD_HOC.equals(group.type) || !people.contains(me.id) || people.size() < 3 || named.contains(people)) continue;
            List<JSONObject> users = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (String userId : people) {
                User user = Accounts.users.get(userId);
                users.add(Accounts.publicJson(user));
                if (!userId.equals(me.id)) names.add(user.firstName);
            }
            suggestions.add(obj("id", group.id, "name", String.join(", ", names), "users", new JSONArray(users)));
        }
        return ok(obj("suggested_groups", new JSONArray(suggestions)));
    }

    private static Set<String> activeUserIds(Group group) {
        Set<String> ids = new LinkedHashSet<>();
        for (Member member : group.members) {
            if (member.destroyedAt == null) ids.add(member.userId);
        }
        return ids;
    }
    //endregion

    //region Uploads
    private static String fileUrl(Upload upload) {
        return "https://api.service.example/messages/uploads/" + upload.id + "/file";
    }

    /** An image for a conversation the caller is in (peer_id = its group or event id, or a post's). */
    private static MockResponse createUpload(Call call) throws Exception {
        User me = Accounts.me(call);
        JSONObject attributes = call.json("upload");
        String mimeType = attributes.optString("mime_type");
        if (!mimeType.startsWith("image/")) throw fail(422, "mime_type", "must be an image type");
        Room room = null;
        for (Room candidate : rooms.values()) {
            if (candidate.externalId.equals(attributes.optString("peer_id"))) room = candidate;
        }
        if ((room == null || !room.isMember(me.id)) && !Communities.mayComment(attributes.optString("peer_id"), me.id)) {
            throw fail(422, "peer_id", "is not a conversation of yours");
        }
        Upload upload = new Upload(me.id, mimeType);
        uploads.put(upload.id, upload);
        return json(201, obj("upload", uploadJson(call, upload)));
    }

    private static JSONObject uploadJson(Call call, Upload upload) {
        if (upload.data == null) {
            return obj("id", upload.id, "state", "not_uploaded",
                    "upload_url", call.baseUrl() + "messages/uploads/" + upload.id + "/file",
                    "callback_url", call.baseUrl() + "messages/uploads/" + upload.id);
        }
        return obj("id", upload.id, "state", "processed", "thumbnail_2x", fileUrl(upload), "large", fileUrl(upload));
    }

    private static MockResponse uploadStatus(Call call) throws Exception {
        User me = Accounts.me(call);
        Upload upload = uploads.get(call.arg(0));
        if (upload == null || !upload.userId.equals(me.id)) throw fail(404, "upload", "not found");
        return ok(obj("upload", uploadJson(call, upload)));
    }

    private static MockResponse receiveUpload(Call call) {
        Upload upload = uploads.get(call.arg(0));
        if (upload == null || upload.data != null) throw fail(404, "upload", "not found");
        if (call.body.length == 0) throw fail(400, "file", "is empty");
        upload.data = call.body;
        return new MockResponse().setResponseCode(200);
    }
    //endregion
}
