package io.quarafen.quarafen.io;

import android.content.Context;
import android.util.Log;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.ChatRoom;
import io.quarafen.quarafen.model.Connection;
import io.quarafen.quarafen.model.Global;
import io.quarafen.quarafen.model.RealmString;
import io.quarafen.quarafen.model.UploadData;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * Returns the next page URL, or null when it is absent. A null json returns null without
     * opening Realm.
     */
    public static String parseConnectionsPayload(JSONObject json, String sharedWithUserId) throws JSONException {
        if (json == null) {
            return null;
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        try {
            String nextPageUrl = json.optString("next_page_url", null);
            JSONArray connectionsArray = json.getJSONArray("connections");
            int failedCount = 0;
            // An empty array returns normally. The exception is rethrown only when every entry
            // fails: three failures out of three throw, but two out of three are only logged.
            for (int i = 0; i < connectionsArray.length(); i++) {
                JSONObject connectionJson = connectionsArray.getJSONObject(i);
                try {
                    parseConnection(connectionJson, sharedWithUserId, realm);
                } catch (JSONException ex) {
                    Log.e("Quarafen - Parser", "Error parsing connection. " + ex.getMessage() + " - Connection: " + connectionJson.toString());
                    failedCount++;
                    // Only give up when every connection failed
                    if (failedCount == connectionsArray.length()) {
                        Log.e("Quarafen - Parser", "Not a single connection could be parsed. Throwing exception...");
                        throw ex;
                    }
                }
            }
            return nextPageUrl;
        } finally {
            // This commits even when an exception escapes the loop. Connections written before the
            // failure stay stored, and so do any fields a failing connection had already set
            // before it threw.
            realm.commitTransaction();
            realm.close();
        }
    }

    public static Connection parseConnection(JSONObject json, String sharedWithUserId, Realm realm) throws JSONException {
        if (json == null || realm == null) {
            return null;
        }
        String connectionId = json.getString("id");
        // Keyed by both ids, so the same person is stored once per sharedWithUserId.
        Connection connection = realm.where(Connection.class)
                .equalTo("userId", connectionId)
                .equalTo("connectedWithUserId", sharedWithUserId)
                .findFirst();
        if (json.has("destroyed_at") && DateUtils.parseFormattedDate(json.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
            // Delete connection
            if (connection != null) {
                try {
                    connection.deleteFromRealm();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        if (connection == null) {
            connection = realm.createObject(Connection.class);
            connection.setUserId(connectionId);
            connection.setConnectedWithUserId(sharedWithUserId);
        }
        connection.setFirstname(json.getString("first_name"));
        connection.setLastname(json.getString("last_name"));
        connection.setConnectionStrength(json.optInt("connection_strength"));
        connection.setAppUser(json.optBoolean("app_user", false));
        connection.setVerified(json.optBoolean("verified", false));
        connection.setMessageable(json.optBoolean("messageable", false));
        // The avatar is required. A missing one throws after the row was created and its name
        // fields set.
        connection.setAvatarSmallUrl(json.getJSONObject("avatar").getString("small_url_2x"));
        if (json.has("primary_contact_method")) {
            connection.setPrimaryContactMethod(parseContactMethod(json.getJSONObject("primary_contact_method"), connectionId, realm));
        }

        StringBuilder overviewText = new StringBuilder();
        try {
            JSONArray sharedEvents = json.getJSONArray("shared_events");
            boolean showEventText = true;
            if (sharedEvents.length() > 0) {
                // Each parse replaces the list with new RealmString rows. An empty array leaves
                // the stored list untouched, while the overview below is still set to "".
                connection.setSharedEvents(new RealmList<RealmString>());
                for (int i = 0, len = sharedEvents.length(); i < len; i++) {
                    String event = sharedEvents.getString(i);
                    RealmString rs = realm.createObject(RealmString.class);
                    rs.setValue(event);
                    connection.getSharedEvents().add(rs);
                    if (showEventText) {
                        // The 40-character limit ignores the ", " separators, a lone event is
                        // always shown in full, and remaining counts the current event too. For
                        // example, "Summer BBQ" (10) and "Book Club Night" (15) give a length of
                        // 27; then "Hackathon Weekend" (17) reaches 44, so the result is "Summer
                        // BBQ, Book Club Night  + 1 more".
                        if (overviewText.length() + event.length() >= 40 && sharedEvents.length() != 1) {
                            int remaining = sharedEvents.length() - i;
                            overviewText.append("  + ").append(remaining).append(" more");
                            showEventText = false;
                        } else {
                            if (overviewText.length() > 0) {
                                overviewText.append(", ");
                            }
                            overviewText.append(event);
                        }
                    }
                }
            }
            // If "shared_events" is missing, the catch below skips this, so the stored events and
            // overview keep their old values.
            connection.setSharedEventsOverview(overviewText.toString());
        } catch (JSONException ignore) {
        }
        return connection;
    }

    public static void parseSocketRoomsPayloadAndCountUnread(Context context, JSONObject json) throws JSONException {
        if (json == null) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        int unread = 0;
        try {
            JSONArray groups = json.getJSONArray("rooms");
            for (int i = 0, len = groups.length(); i < len; i++) {
                JSONObject group = groups.getJSONObject(i);
                try {
                    ChatGroup chatGroup = parseSocketRoom(group, context, realm);
                    if (chatGroup != null) {
                        unread += chatGroup.getRoom().getUnreadCount();
                    }
                } catch (Exception ex) {
                    Log.e("Quarafen", "Error when parsing room: " + ex.getMessage(), ex);
                }
            }
        } finally {
            realm.commitTransaction();
            realm.close();
        }

        // This runs after the Realm is closed. If "rooms" is missing, the exception skips it.
        // Rooms that failed to parse add nothing to the total.
        Global.pushMessagesUnreadCount(unread);
    }

    public static void parseSocketRoomPayloadAndCountUnread(Context context, JSONObject json) throws JSONException {
        if (json == null) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        try {
            JSONObject group = json.getJSONObject("room");
            ChatGroup chatGroup = parseSocketRoom(group, context, realm);
            if (chatGroup != null) {
                // This increment takes part in the open transaction, so a rollback below undoes
                // it.
                Global.incrementMessagesUnreadCount(chatGroup.getRoom().getUnreadCount(), realm);
            }

            realm.commitTransaction();
        } catch (Exception ex) {
            // Unlike the batch variant, any failure rolls back the whole room, including the
            // unread increment, so nothing partial is stored. Only JSONException is rethrown; any
            // other exception ends here without a log.
            realm.cancelTransaction();
            if (ex instanceof JSONException) {
                throw ex;
            }
        } finally {
            realm.close();
        }
    }

    public static ChatGroup parseSocketRoom(JSONObject room, Context context, Realm realm) throws JSONException {
        if (room == null || realm == null) {
            return null;
        }
        String roomId = room.getString("id");
        // Socket payloads use a six-digit fraction with no 'Z', while the REST parsers below use
        // ".SSS'Z'". Only the group row is deleted here; its ChatRoom and member rows stay.
        if (DateUtils.parseFormattedDate(room.optString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSSSSS") != null) {
            // Delete group
            ChatGroup chatGroup = ChatGroup.findByRoomId(roomId, realm);
            if (chatGroup != null) {
                chatGroup.deleteFromRealm();
            }
            return null;
        }

        String chatGroupId = room.getString("external_id");
        String chatGroupType = room.getString("external_type");
        if (!TextUtils.safeNullCheck(chatGroupType)) {
            throw new JSONException("Room external type can't be empty!");
        }
        ChatGroup chatGroup = ChatGroup.findById(chatGroupId, realm);
        if (chatGroup == null) {
            chatGroup = realm.createObject(ChatGroup.class, chatGroupId);
            chatGroup.setType(chatGroupType);
        }
        // An existing room link is kept as it is; roomId is used only when the group has no room
        // yet.
        if (chatGroup.getRoom() == null) {
            ChatRoom real = ChatRoom.findById(roomId, realm);
            if (real == null) {
                real = realm.createObject(ChatRoom.class, roomId);
            }
            chatGroup.setRoom(real);
        }
        chatGroup.getRoom().setGroupId(chatGroupId);
        chatGroup.getRoom().setUnreadCount(room.optInt("unread_count", 0));

        JSONObject lastMessage = room.optJSONObject("last_message");
        if (lastMessage != null && "chat".equals(lastMessage.optString("type"))) {
            String lastMessageUserId = lastMessage.optString("user_id", null);
            if (TextUtils.safeNullCheck(lastMessageUserId)) {
                chatGroup.getRoom().setLastMessageUserId(lastMessageUserId);
                chatGroup.getRoom().setLastMessageIsMine(lastMessageUserId.equals(AuthUtils.get(context).getAuthUserId()));
                chatGroup.getRoom().setLastMessageType(lastMessage.optString("sub_type", "text"));
                chatGroup.getRoom().setLastMessageText(lastMessage.optString("body"));
                User author = User.findById(lastMessageUserId, realm);
                if (author != null) {
                    chatGroup.getRoom().setLastMessageUserFirstname(author.getShortName());
                }
            }
            // The server timestamp is in seconds; for example, 1700000000 becomes 1700000000000
            // ms. It is set even when user_id is absent, and getLong throws if it is missing.
            chatGroup.getRoom().setLastMessageTimestamp(lastMessage.getLong("timestamp") * 1000);
        } else if (lastMessage != null && "announcement".equals(lastMessage.optString("type"))) {
            chatGroup.getRoom().setLastMessageType(lastMessage.optString("sub_type", "text"));
            chatGroup.getRoom().setLastMessageText(lastMessage.getString("body"));
            chatGroup.getRoom().setLastMessageTimestamp(lastMessage.getLong("timestamp") * 1000);
        }

        chatGroup.setLastMessageTimestamp(chatGroup.getRoom().getLastMessageTimestamp());
        // Activity moves only when a last-message time is known; otherwise it keeps the value
        // seeded from updated_at.
        if (chatGroup.getLastMessageTimestamp() > 0) {
            chatGroup.setLastActivityTimestamp(chatGroup.getLastMessageTimestamp());
        }

        JSONArray members = room.getJSONArray("room_members");
        if (chatGroup.getMembers() == null) {
            chatGroup.setMembers(new RealmList<>());
        }
        boolean userIsPart = false;
        for (int j = 0, lenj = members.length(); j < lenj; j++) {
            JSONObject member = members.getJSONObject(j);
            String userId = member.getString("user_id");
            boolean isMe = userId.equals(AuthUtils.get(context).getAuthUserId());
            // isMe is set before the destroyed check, so an entry for the current user that is
            // marked destroyed still keeps the group.
            userIsPart = userIsPart || isMe;
            ChatGroupMember groupMember = chatGroup.findMemberByUserId(userId, realm);
            if (DateUtils.parseFormattedDate(member.optString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSSSSS") != null) {
                // Delete group member
                if (groupMember != null) {
                    try {
                        chatGroup.getMembers().remove(groupMember);
                        groupMember.deleteFromRealm();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                long lastReadAt = member.getLong("last_read_at") * 1000;
                if (groupMember == null) {
                    groupMember = new ChatGroupMember(userId, lastReadAt, isMe);
                    chatGroup.getMembers().add(groupMember);
                } else {
                    groupMember.setLastReadAtTimestamp(lastReadAt);
                    groupMember.setMe(isMe);
                }

                // members.length() counts destroyed entries too, so any room with two entries is
                // treated as a DM. The other user's data then fills the DM fields.
                if (!isMe && members.length() <= 2) {
                    // DM
                    chatGroup.setDirectMessageUserId(userId);
                    chatGroup.setDirectMessageUserShortName(groupMember.getShortName());
                    chatGroup.setLastReadTimestamp(lastReadAt);
                }
            }
        }

        if (!userIsPart) {
            chatGroup.deleteFromRealm();
            return null;
        }

        // NamedGroup and Event keep their type. Any other type is reclassified by entry count on
        // every parse: two or fewer entries make a DM.
        if (!"NamedGroup".equals(chatGroup.getType()) && !"Event".equals(chatGroup.getType())) {
            chatGroup.setType("MemberDefinedGroup");
            if (members.length() <= 2) {
                chatGroup.setType("DM");
            }
        }

        return chatGroup;
    }

    public static void parseChatGroupsPayload(JSONObject json, String currentUserId) throws JSONException {
        // Unlike parseConnectionsPayload, a null payload here is an error.
        if (json == null) {
            throw new JSONException("Payload is empty...");
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        try {
            JSONArray groups = json.getJSONArray("groups");
            // A failing group aborts the rest of the batch, but groups already parsed are still
            // committed by the finally.
            for (int i = 0, len = groups.length(); i < len; i++) {
                JSONObject group = groups.getJSONObject(i);
                parseChatGroup(group, currentUserId, realm);
            }
        } finally {
            realm.commitTransaction();
            realm.close();
        }
    }

    public static String parseChatGroupPayload(JSONObject json, String currentUserId) throws JSONException {
        if (json == null) {
            throw new JSONException("Payload is empty...");
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        try {
            JSONObject group = json.getJSONObject("group");
            // Null when the group is destroyed or the current user is not a member.
            ChatGroup chatGroup = parseChatGroup(group, currentUserId, realm);
            return chatGroup != null ? chatGroup.getId() : null;
        } finally {
            realm.commitTransaction();
            realm.close();
        }
    }

    public static ChatGroup parseChatGroup(JSONObject json, String currentUserId, Realm realm) throws JSONException {
        if (json == null || realm == null) {
            return null;
        }
        String chatGroupId = json.getString("id");
        ChatGroup chatGroup = ChatGroup.findById(chatGroupId, realm);
        // Here, deleting a group also deletes its room, unlike the socket path.
        if (json.has("destroyed_at") && DateUtils.parseFormattedDate(json.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
            // Delete group
            if (chatGroup != null) {
                if (chatGroup.getRoom() != null) {
                    chatGroup.getRoom().deleteFromRealm();
                }
                chatGroup.deleteFromRealm();
            }
            return null;
        }

        if (chatGroup == null) {
            chatGroup = realm.createObject(ChatGroup.class, chatGroupId);
        }

        String chatRoomId = json.getString("external_room_id");
        if (chatGroup.getRoom() == null) {
            ChatRoom room = ChatRoom.findById(chatRoomId, realm);
            if (room == null) {
                room = realm.createObject(ChatRoom.class, chatRoomId);
            }
            chatGroup.setRoom(room);
        }
        chatGroup.setName(json.optString("name", null));
        chatGroup.setDraft(false);
        chatGroup.getRoom().setChannel(json.getString("channel"));
        chatGroup.getRoom().setGroupId(chatGroupId);
        if (json.has("updated_at")) {
            chatGroup.setUpdatedAt(DateUtils.parseFormattedDate(json.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            // updated_at seeds the activity time only for a group that has none yet.
            if (chatGroup.getLastActivityTimestamp() == 0) {
                chatGroup.setLastActivityTimestamp(chatGroup.getUpdatedAt().getTime());
            }
        }
        if (json.has("avatar")) {
            JSONObject avatar = json.getJSONObject("avatar");
            String imageUrl = avatar.getString("medium_url_2x");
            if (TextUtils.safeNullCheck(imageUrl) && !imageUrl.equals(chatGroup.getImageUrl())) {
                // Avatar url changed; clear the pending new avatar
                chatGroup.setNewAvatarUri(null);
            }
            chatGroup.setImageUrl(imageUrl);
        }
        // Every field is required. A missing one throws after the earlier fields were already
        // written to UploadData.
        if (json.has("avatar_presigned_post")) {
            if (chatGroup.getAvatarUploadData() == null) {
                chatGroup.setAvatarUploadData(realm.createObject(UploadData.class));
            }
            chatGroup.getAvatarUploadData().setUrl(json.getJSONObject("avatar_presigned_post").getString("url"));
            chatGroup.getAvatarUploadData().setAccessKeyId(json.getJSONObject("avatar_presigned_post").getJSONObject("fields").getString("AWSAccessKeyId"));
            chatGroup.getAvatarUploadData().setKey(json.getJSONObject("avatar_presigned_post").getJSONObject("fields").getString("key"));
            chatGroup.getAvatarUploadData().setPolicy(json.getJSONObject("avatar_presigned_post").getJSONObject("fields").getString("policy"));
            chatGroup.getAvatarUploadData().setSignature(json.getJSONObject("avatar_presigned_post").getJSONObject("fields").getString("signature"));
            chatGroup.getAvatarUploadData().setSuccessRedirectUrl(json.getJSONObject("avatar_presigned_post").getJSONObject("fields").getString("success_action_redirect"));
        }

        JSONArray members = json.getJSONArray("group_members");
        if (chatGroup.getMembers() == null) {
            chatGroup.setMembers(new RealmList<>());
        }
        // Set only by a non-destroyed member whose user parsed, so a destroyed entry for the
        // current user leads to the group being deleted.
        boolean userIsParticipant = false;
        for (int j = 0, lenj = members.length(); j < lenj; j++) {
            JSONObject member = members.getJSONObject(j);
            String userId = member.getJSONObject("user").getString("id");
            ChatGroupMember chatGroupMember = chatGroup.findMemberByUserId(userId, realm);
            if (DateUtils.parseFormattedDate(member.optString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
                // Delete group member
                if (chatGroupMember != null) {
                    try {
                        chatGroup.getMembers().remove(chatGroupMember);
                        chatGroupMember.deleteFromRealm();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                User user = JSONParser.parseUser(member.getJSONObject("user"), realm);
                if (user != null) {
                    if (chatGroupMember == null) {
                        chatGroupMember = realm.createObject(ChatGroupMember.class);
                        chatGroup.getMembers().add(chatGroupMember);
                    }

                    boolean isMe = user.getId().equals(currentUserId);
                    userIsParticipant = userIsParticipant || isMe;

                    chatGroupMember.setUserId(userId);
                    chatGroupMember.setMemberId(member.getString("id"));
                    chatGroupMember.setFirstname(user.getFirstname());
                    chatGroupMember.setLastname(user.getLastname());
                    chatGroupMember.setAvatarUrl(user.getAvatarUrl());
                    chatGroupMember.setMe(isMe);
                    chatGroupMember.setAppUser(user.isAppUser());
                    chatGroupMember.setVerified(user.isVerified());
                    if (user.getPrimaryContactMethod() != null) {
                        chatGroupMember.setPhoneHash(user.getPrimaryContactMethod().getHash());
                    }
                    chatGroupMember.setUpdatedAt(DateUtils.parseFormattedDate(member.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                }
            }
        }
        if (!userIsParticipant) {
            chatGroup.deleteFromRealm();
            return null;
        }

        String type = json.optString("type", "MemberDefinedGroup");
        // For example, a "MemberDefinedGroup" with two entries, destroyed ones included, becomes
        // "DM"; with three entries it stays as it is.
        chatGroup.setType("MemberDefinedGroup".equals(type) && members.length() <= 2 ? "DM" : type);

        // This runs only once the members and the type are final. Mentions are re-enabled on every
        // parse.
        chatGroup.updateGroupAfterMembersChanged(currentUserId, realm);
        chatGroup.setMentionsDisabled(false);
        return chatGroup;
    }

    public static void parseChatGroupsByDmChat(JSONObject json, String currentUserId) throws JSONException {
        if (json == null) {
            throw new JSONException("Payload is empty...");
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        try {
            JSONArray groups = json.getJSONArray("community_dm_chats");
            for (int i = 0, len = groups.length(); i < len; i++) {
                JSONObject group = groups.getJSONObject(i);
                parseChatGroupByDmChat(group, currentUserId, realm);
            }
        } finally {
            realm.commitTransaction();
            realm.close();
        }
    }

    public static ChatGroup parseChatGroupByDmChat(JSONObject json, String currentUserId, Realm realm) throws JSONException {
        if (json == null || realm == null) {
            return null;
        }
        String chatGroupId = json.getString("id");
        ChatGroup chatGroup = ChatGroup.findById(chatGroupId, realm);
        if (json.has("destroyed_at") && DateUtils.parseFormattedDate(json.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
            // Delete group
            if (chatGroup != null) {
                if (chatGroup.getRoom() != null) {
                    chatGroup.getRoom().deleteFromRealm();
                }
                chatGroup.deleteFromRealm();
            }
            return null;
        }

        if (chatGroup == null) {
            chatGroup = realm.createObject(ChatGroup.class, chatGroupId);
        }

        String chatRoomId = json.getString("room_id");
        if (chatGroup.getRoom() == null) {
            ChatRoom room = ChatRoom.findById(chatRoomId, realm);
            if (room == null) {
                room = realm.createObject(ChatRoom.class, chatRoomId);
            }
            chatGroup.setRoom(room);
        }
        chatGroup.setCommunityId(json.optString("community_id"));
        chatGroup.setName(json.optString("name", null));
        chatGroup.getRoom().setChannel(json.getString("channel"));
        chatGroup.getRoom().setGroupId(chatGroupId);

        JSONObject lastMessage = json.optJSONObject("last_message");
        if (lastMessage != null && "chat".equals(lastMessage.optString("type"))) {
            String lastMessageUserId = lastMessage.optString("user_id", null);
            if (TextUtils.safeNullCheck(lastMessageUserId)) {
                chatGroup.getRoom().setLastMessageUserId(lastMessageUserId);
                chatGroup.getRoom().setLastMessageIsMine(lastMessageUserId.equals(currentUserId));

                JSONArray lastMessageParts = lastMessage.optJSONArray("message_parts");
                if (lastMessageParts != null && lastMessageParts.length() > 0) {
                    JSONObject firstMessage = lastMessageParts.optJSONObject(0);
                    chatGroup.getRoom().setLastMessageType(firstMessage.optString("type", "text"));
                    chatGroup.getRoom().setLastMessageText(firstMessage.optString("body"));
                }

                User author = User.findById(lastMessageUserId, realm);
                if (author != null) {
                    chatGroup.getRoom().setLastMessageUserFirstname(author.getShortName());
                }
            }
            chatGroup.getRoom().setLastMessageTimestamp(lastMessage.getLong("timestamp") * 1000);
        }
        chatGroup.setLastMessageTimestamp(chatGroup.getRoom().getLastMessageTimestamp());

        if (json.has("updated_at")) {
            chatGroup.setUpdatedAt(DateUtils.parseFormattedDate(json.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            if (chatGroup.getLastActivityTimestamp() == 0) {
                chatGroup.setLastActivityTimestamp(chatGroup.getUpdatedAt().getTime());
            }
        }
        if (json.has("avatars")) {
            // optString also returns the text of a nested array, so "avatars" may arrive either as
            // an array or as a string holding one. Only the first URL is used.
            String avatarsJson = json.optString("avatars");
            if (TextUtils.safeNullCheck(avatarsJson)) {
                JSONArray avatars = new JSONArray(avatarsJson);
                String imageUrl = avatars.optString(0);
                if (TextUtils.safeNullCheck(imageUrl) && !imageUrl.equals(chatGroup.getImageUrl())) {
                    // Avatar url changed; clear the pending new avatar
                    chatGroup.setNewAvatarUri(null);
                }
                chatGroup.setImageUrl(imageUrl);
            }
        }

        JSONArray members = json.getJSONArray("community_members");
        if (chatGroup.getMembers() == null) {
            chatGroup.setMembers(new RealmList<>());
        }
        boolean userIsParticipant = false;
        for (int j = 0, lenj = members.length(); j < lenj; j++) {
            JSONObject member = members.getJSONObject(j);
            String userId = member.getString("user_id");
            // Read before the put below overwrites "id" with the user id, so this holds the
            // membership id that goes into setMemberId.
            String id = member.getString("id");
            ChatGroupMember chatGroupMember = chatGroup.findMemberByUserId(userId, realm);
            if (DateUtils.parseFormattedDate(member.optString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
                // Delete group member
                if (chatGroupMember != null) {
                    try {
                        chatGroup.getMembers().remove(chatGroupMember);
                        chatGroupMember.deleteFromRealm();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                // The member object is parsed as a user, so its id becomes the user id
                member.put("id", userId);
                User user = JSONParser.parseUser(member, realm);
                if (user != null) {
                    if (chatGroupMember == null) {
                        chatGroupMember = realm.createObject(ChatGroupMember.class);
                        chatGroup.getMembers().add(chatGroupMember);
                    }

                    boolean isMe = user.getId().equals(currentUserId);
                    userIsParticipant = userIsParticipant || isMe;

                    chatGroupMember.setUserId(userId);
                    chatGroupMember.setMemberId(id);
                    chatGroupMember.setFirstname(user.getFirstname());
                    chatGroupMember.setLastname(user.getLastname());
                    chatGroupMember.setAvatarUrl(user.getAvatarUrl());
                    chatGroupMember.setMe(isMe);
                    // These fields are copied from the user parsed above, so the member reflects
                    // the stored user row.
                    chatGroupMember.setAppUser(user.isAppUser());
                    chatGroupMember.setVerified(user.isVerified());
                    if (user.getPrimaryContactMethod() != null) {
                        chatGroupMember.setPhoneHash(user.getPrimaryContactMethod().getHash());
                    }
                    chatGroupMember.setUpdatedAt(DateUtils.parseFormattedDate(member.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                }
            }
        }
        if (!userIsParticipant) {
            chatGroup.deleteFromRealm();
            return null;
        }

        // The type is fixed whatever the member count.
        chatGroup.setType("CommunityDMChat");

        chatGroup.updateGroupAfterMembersChanged(currentUserId, realm);
        chatGroup.setMentionsDisabled(false);
        return chatGroup;
    }

}
