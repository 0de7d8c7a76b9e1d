package io.quarafen.stubserver;

import static io.quarafen.stubserver.StubServer.date;
import static io.quarafen.stubserver.StubServer.now;
import static io.quarafen.stubserver.StubServer.obj;
import static io.quarafen.stubserver.StubServer.ok;

import io.quarafen.stubserver.Communities.Community;
import io.quarafen.stubserver.Communities.GraphQL;
import io.quarafen.stubserver.StubServer.Call;

import java.time.Instant;
import java.util.ArrayList;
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
 * A community's direct messages: chats between some of its members, each with a chat room
 * (Chat.java) of its own. GraphQL2: create_community_dm_chat, community_dm_chats(ids), and the
 * messaging_groups_connection of a community (the viewer's chats in it).
 */
final class CommunityDms {

    static final String TYPE = "CommunityDMChat";

    static final class Dm {
        final String id = UUID.randomUUID().toString();
        String communityId;
        /** The community member ids of the people in the chat. */
        final Set<String> memberIds = new LinkedHashSet<>();
        final Instant insertedAt = now();
        Chat.Room room;
    }

    static final Map<String, Dm> dms = new LinkedHashMap<>();

    static void register() {
        dms.clear();
        StubServer.graphql("create_community_dm_chat", CommunityDms::graphql);
        StubServer.graphql("community_dm_chats", CommunityDms::graphql);
    }

    /** The ids of the chats in a community that a user is in (messaging_groups). */
    static JSONArray messagingGroups(String communityId, String userId) {
        JSONArray ids = new JSONArray();
        for (Dm dm : dms.values()) {
            if (dm.communityId.equals(communityId) && userId != null && userIds(dm).contains(userId)) ids.put(obj("id", dm.id));
        }
        return ids;
    }

    private static Set<String> userIds(Dm dm) {
        Set<String> ids = new LinkedHashSet<>();
        Community community = Communities.communities.get(dm.communityId);
        for (String memberId : dm.memberIds) ids.add(community.members.get(memberId).userId);
        return ids;
    }

    private static MockResponse graphql(Call call) throws Exception {
        Accounts.User me = Accounts.me(call);
        JSONObject request = call.json();
        JSONObject variables = request.optJSONObject("variables") != null ? request.optJSONObject("variables") : new JSONObject();
        JSONObject data = new JSONObject();
        for (GraphQL.Field field : GraphQL.parse(request.optString("query"), variables)) {
            if ("create_community_dm_chat".equals(field.name)) {
                data.put(field.name, GraphQL.project(create(me, (JSONObject) field.args.get("community_dm_chat")), field.selection));
            } else if ("community_dm_chats".equals(field.name)) {
                JSONArray list = new JSONArray();
                Object ids = field.args.get("ids");
                for (int i = 0; ids instanceof JSONArray && i < ((JSONArray) ids).length(); i++) {
                    Dm dm = dms.get(((JSONArray) ids).optString(i));
                    if (dm != null && userIds(dm).contains(me.id)) list.put(GraphQL.project(dmJson(dm, me.id), field.selection));
                }
                data.put(field.name, list);
            } else {
                return null;
            }
        }
        return ok(obj("data", data));
    }

    /**
     * create_community_dm_chat(community_dm_chat:{community_id, community_member_ids, message}) by
     * a member, with other members; the same people have one chat, asking again gives it back. The
     * message (Json text) is the chat's first message.
     */
    private static JSONObject create(Accounts.User me, JSONObject input) throws Exception {
        Community community = Communities.communities.get(input.optString("community_id"));
        Communities.Member mine = community == null || community.destroyedAt != null ? null : Communities.member(community, me.id);
        if (mine == null) return failed("community_id", "is not a community you are a member of");
        Set<String> memberIds = new LinkedHashSet<>();
        memberIds.add(mine.id);
        JSONArray ids = input.optJSONArray("community_member_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Communities.Member member = community.members.get(ids.optString(i));
            if (member == null || member.destroyedAt != null) return failed("community_member_ids", "names someone who is not a member");
            memberIds.add(member.id);
        }
        if (memberIds.size() < 2) return failed("community_member_ids", "needs someone besides you");

        for (Dm dm : dms.values()) {
            if (dm.communityId.equals(community.id) && dm.memberIds.equals(memberIds)) return obj("successful", true, "messages", new JSONArray(), "result", dmJson(dm, me.id));
        }
        Dm dm = new Dm();
        dm.communityId = community.id;
        dm.memberIds.addAll(memberIds);
        dm.room = Chat.roomFor(dm.id, TYPE);
        dms.put(dm.id, dm);
        for (String userId : userIds(dm)) Chat.addToRoom(dm.room, userId);

        String text = input.optString("message", "");
        JSONArray parts = text.startsWith("{") ? new JSONObject(text).optJSONArray("message_parts") : null;
        JSONObject part = parts == null ? null : parts.optJSONObject(0);
        if (part != null && "text".equals(part.optString("type")) && !part.optString("body").trim().isEmpty()) {
            Chat.Message message = new Chat.Message();
            message.id = UUID.randomUUID().toString();
            message.userId = me.id;
            message.body = part.optString("body").trim();
            message.timestamp = dm.room.nextTimestamp();
            dm.room.messages.add(message);
            dm.room.members.get(me.id).lastReadAt = message.timestamp;
            Chat.announce(dm.room, message);
        }
        return obj("successful", true, "messages", new JSONArray(), "result", dmJson(dm, me.id));
    }

    private static JSONObject failed(String field, String message) {
        return obj("successful", false, "messages", new JSONArray(List.of(obj("field", field, "message", message))), "result", null);
    }

    /** A chat as one of its people sees it: named after the others. */
    private static JSONObject dmJson(Dm dm, String viewerId) throws Exception {
        Community community = Communities.communities.get(dm.communityId);
        JSONArray members = new JSONArray();
        List<String> names = new ArrayList<>();
        JSONArray avatars = new JSONArray();
        for (String memberId : dm.memberIds) {
            Communities.Member member = community.members.get(memberId);
            Accounts.User user = Accounts.users.get(member.userId);
            JSONObject json = Communities.memberJson(member).put("community_id", community.id)
                    .put("inserted_at", date(member.joinedAt)).put("updated_at", date(member.joinedAt))
                    .put("destroyed_at", date(member.destroyedAt));
            members.put(json);
            if (!member.userId.equals(viewerId)) {
                names.add(user.firstName);
                if (user.avatarUrl != null) avatars.put(user.avatarUrl);
            }
        }
        Chat.Message last = null;
        int count = 0;
        for (Chat.Message message : dm.room.messages) {
            if (message.destroyedAt != null) continue;
            last = message;
            count++;
        }
        Chat.RoomMember me = dm.room.members.get(viewerId);
        return obj("id", dm.id, "name", String.join(", ", names), "avatars", avatars,
                "channel", dm.room.channel(), "community_id", community.id, "community_members", members,
                "destroyed_at", null, "message_count", count, "last_read_at", me == null ? 0 : me.lastReadAt,
                "room_id", dm.room.id, "unread_mentions_count", 0, "inserted_at", date(dm.insertedAt),
                "last_message", last == null ? null : obj("id", last.id, "user_id", last.userId, "room_id", dm.room.id,
                        "thread_id", last.threadId, "type", last.type, "reply_count", last.replyCount, "timestamp", last.timestamp,
                        "reactions", new JSONArray(), "message_parts", new JSONArray(List.of(obj("id", last.id,
                                "body", last.body, "type", last.subType, "metadata", last.metadata, "sort_order", 0,
                                "link_previews", new JSONArray())))));
    }
}
