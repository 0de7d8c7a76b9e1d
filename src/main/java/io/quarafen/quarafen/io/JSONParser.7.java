package io.quarafen.quarafen.io;

import android.content.Context;
import android.util.Log;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.ChatMessage;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.CommunityMember;
import io.quarafen.quarafen.model.CommunityTopic;
import io.quarafen.quarafen.model.Emoji;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.EventLink;
import io.quarafen.quarafen.model.EventPartnerData;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.RealmString;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that write JSON payloads into Realm. Methods that take a Realm need the caller to
 * hold an open write transaction; the others open the default instance and run their own
 * transaction.
 */
public class JSONParser {
    public static void parseSuggestedGroupsPayload(JSONObject data, String memberId) throws JSONException {
        if (data == null) {
            throw new JSONException("Payload is empty...");
        }

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Old suggestions are wiped first because each parsed group gets a fresh random id and can
        // never be matched to an existing one.
        ChatGroup.deleteAllSuggested(realm);

        try {
            JSONArray groups = data.getJSONArray("suggested_groups");
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                parseSuggestedGroup(group, memberId, realm);
            }
        } finally {
            // Commits even when parsing throws, so the deletion and any groups parsed before the
            // error are kept.
            realm.commitTransaction();
            realm.close();
        }
    }

    /**
     * Always creates a new draft NamedGroup with a random id. Participants for whom parseUser
     * yields no user are skipped. A missing "users" array throws.
     */
    public static ChatGroup parseSuggestedGroup(JSONObject payload, String memberId, Realm realm)
            throws JSONException {
        if (payload == null || realm == null) {
            return null;
        }

        ChatGroup group = realm.createObject(ChatGroup.class, UUID.randomUUID().toString());
        group.setDraft(true);
        group.setType("NamedGroup");

        group.setName(payload.optString("name", null));

        if (payload.has("avatar")) {
            JSONObject avatar = payload.getJSONObject("avatar");
            group.setImageUrl(avatar.getString("url_2x"));
        }

        // Create participants
        JSONArray participants = payload.getJSONArray("users");

        if (group.getMembers() == null) {
            group.setMembers(new RealmList<ChatGroupMember>());
        }

        for (int i = 0; i < participants.length(); i++) {
            JSONObject participant = participants.getJSONObject(i);
            User user = parseUser(participant, realm);

            if (user != null) {
                ChatGroupMember member = realm.createObject(ChatGroupMember.class);

                boolean isMe = user.getId().equals(memberId);
                member.setUserId(user.getId());
                member.setMemberId(participant.getString("id"));
                member.setFirstname(user.getFirstname());
                member.setLastname(user.getLastname());
                member.setAvatarUrl(user.getAvatarUrl());
                member.setMe(isMe);
                member.setAppUser(user.isAppUser());
                member.setVerified(user.isVerified());

                if (user.getPrimaryContactMethod() != null) {
                    member.setPhoneHash(user.getPrimaryContactMethod().getHash());
                }

                group.getMembers().add(member);
            }
        }

        return group;
    }

    public static String parseEventLinkPayload(JSONObject payload, String eventId)
            throws JSONException {
        if (payload == null) {
            return null;
        }

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            JSONObject json = payload.getJSONObject("link");
            EventLink link = parseEventLink(json, eventId, realm);
            return link != null ? link.getId() : null;

        } finally {
            // Commits in finally, so whatever parseEventLink wrote before an exception is kept.
            realm.commitTransaction();
            realm.close();
        }
    }

    /**
     * Returns null for null input, a null eventId, or a destroyed link. Otherwise returns the
     * stored link, looked up by server id or created.
     */
    public static EventLink parseEventLink(JSONObject link, String eventId, Realm realm)
            throws JSONException {
        if (link == null || eventId == null || realm == null) {
            return null;
        }

        String linkId = link.getString("id");
        EventLink eventLink = realm.where(EventLink.class)
                .equalTo("id", linkId)
                .findFirst();

        if (eventLink == null) {
            // When the server id fails safeNullCheck, a client-side id replaces it; the lookup
            // above used the server value.
            if (!TextUtils.safeNullCheck(linkId)) {
                // Generate client side Id
                linkId = UUID.randomUUID().toString();
            }

            eventLink = realm.createObject(EventLink.class, linkId);
            eventLink.setEventId(eventId);
        }

        // getString makes destroyed_at mandatory: a missing key throws before any field is
        // touched. Links use millisecond UTC timestamps with a trailing Z, unlike the community
        // formats.
        Date destroyedAt = DateUtils.parseFormattedDate(link.getString("destroyed_at"),
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        // A destroyed link is deleted and null is returned. If the delete throws, execution falls
        // through and the object is returned unchanged.
        if (destroyedAt != null) {
            try {
                eventLink.deleteFromRealm();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            eventLink.setUrl(link.getString("url"));
            eventLink.setShortUrl(link.optString("short_url"));
            eventLink.setTitle(link.getString("title"));
            eventLink.setImageUrl(link.getString("image_url"));
            eventLink.setSortOrder(link.getInt("sort_order"));
            eventLink.setUpdatedAt(DateUtils.parseFormattedDate(link.getString("updated_at"),
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

            // An unparseable updated_at falls back to the current time, so the field is set after
            // every successful parse.
            if (eventLink.getUpdatedAt() == null) {
                eventLink.setUpdatedAt(new Date());
            }
        }

        return eventLink;
    }

    /**
     * Parses the input JSON containing details from a partner application,
     * and returns the ID of the Event.
     * @param event The input JSON object.
     * @param partnerBrand The identifier of the partner brand.
     * @param context The calling context.
     * @return The ID of the event.
     */
    public static String parsePartnerEvent(final JSONObject event, String partnerBrand, Context context) {
        // Event Id
        String eventId = UUID.randomUUID().toString();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            Event newEvent = realm.createObject(Event.class, eventId);
            newEvent.setState("initiated");
            newEvent.setPartnerBrand(partnerBrand);

            // Set host
            User authUser = AuthUtils.get(context).getAuthUser(realm);
            if (authUser != null) {
                Invitation invitation = Invitation.fromUser(authUser, eventId);

                if (invitation != null) {
                    invitation.setToAdd(true);
                    invitation.setHost(true);
                    // copyToRealmOrUpdate inserts the invitation, or overwrites a row with the
                    // same primary key.
                    realm.copyToRealmOrUpdate(invitation);
                }
            }

            // Set details
            if (event != null) {
                newEvent.setName(event.optString("name"));
                newEvent.setCustomVenueName(event.optString("custom_location_name"));
                newEvent.setStartsAt(DateUtils.parseFormattedDate(event.optString("starts_at"), null));
                newEvent.setEndsAt(DateUtils.parseFormattedDate(event.optString("ends_at"), null));

                // Add event links
                JSONArray links = event.optJSONArray("links");
                if (links != null && links.length() > 0) {
                    for (int i = 0; i < links.length(); i++) {
                        // Entries that cannot be read as strings are skipped rather than failing
                        // the whole event.
                        try {
                            String url = links.getString(i);
                            if (TextUtils.safeNullCheck(url)) {
                                String linkId = UUID.randomUUID().toString();
                                EventLink eventLink = realm.createObject(EventLink.class, linkId);
                                eventLink.setEventId(eventId);
                                eventLink.setUrl(url);
                            }
                        } catch (JSONException e) {
                            // No action required
                        }
                    }
                }

                // Add partner data
                JSONObject partnerData = event.optJSONObject("partner_data");
                if (partnerData != null) {
                    Iterator<String> keys = partnerData.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        try {
                            String value = partnerData.getString(key);
                            if (TextUtils.safeNullCheck(value)) {
                                // Created without a primary key: one row per key whose value
                                // passes safeNullCheck.
                                EventPartnerData data = realm.createObject(EventPartnerData.class);
                                data.setEventId(eventId);
                                data.setKey(key);
                                data.setValue(value);
                            }
                        } catch (JSONException e) {
                            // No action required
                        }
                    }
                }
            }

            realm.commitTransaction();
        } catch (Exception e) {
            // Any failure rolls back the whole event, including the host invitation, links and
            // partner data.
            realm.cancelTransaction();
        } finally {
            realm.close();
        }

        // The id is returned even when the transaction was cancelled; in that case no Event with
        // this id exists.
        return eventId;
    }

    public static void parseFrequentlyUsedEmoji(JSONObject payload) throws JSONException {
        if (payload == null) {
            return;
        }

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        // Reset frequently used emoji
        RealmResults<Emoji> frequent = realm.where(Emoji.class).equalTo("frequentlyUsed", true).findAll();
        // Walks backwards because clearing the flag can drop the object from this live query
        // result, which would shift the entries not yet visited.
        for (int i = frequent.size() - 1; i >= 0; i--) {
            frequent.get(i).setFrequentlyUsed(false);
        }

        try {
            // Populate new usage data
            JSONObject usedEmoji = payload.getJSONObject("used_emoji");
            Iterator<String> keys = usedEmoji.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                Emoji emoji = Emoji.findByKey(key, realm);
                if (emoji == null) {
                    emoji = realm.createObject(Emoji.class, key);
                }

                emoji.setFrequentlyUsed(true);
                emoji.setUsedCount(usedEmoji.getInt(key));
            }

            realm.commitTransaction();

        } catch (Exception e) {
            // The rollback also undoes the reset above, so a failed payload keeps the previous
            // frequent set. Other exceptions are swallowed here; only JSONException reaches the
            // caller.
            realm.cancelTransaction();
            if (e instanceof JSONException) {
                throw e;
            }
        } finally {
            realm.close();
        }
    }

    public static void parseSocketCommunitiesPayload(JSONObject payload, Context context) throws JSONException {
        if (payload == null) {
            return;
        }

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            JSONArray communities = payload.getJSONArray("communities");
            for (int i = 0; i < communities.length(); i++) {
                JSONObject community = communities.getJSONObject(i);
                try {
                    parseCommunity(community, context, realm);
                } catch (Exception e) {
                    Log.e("Quarafen", "Error when parsing community: " + e.getMessage(), e);
                }
            }

            realm.commitTransaction();
        } catch (JSONException e) {
            // A missing or malformed communities array rolls back the entire batch.
            realm.cancelTransaction();
            throw e;
        } finally {
            realm.close();
        }
    }

    public static String parseCommunityPayload(JSONObject payload, Context context) throws JSONException {
        if(payload == null) {
            return null;
        }

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            JSONObject json = payload.getJSONObject("community");
            Community community = parseCommunity(json, context, realm);
            // parseCommunity returns null for a destroyed community, so a successful parse can
            // still yield a null id.
            String communityId = community != null ? community.getId() : null;
            realm.commitTransaction();
            return communityId;
        } catch (JSONException e) {
            realm.cancelTransaction();
            throw e;
        } finally {
            realm.close();
        }
    }

    /**
     * Parse the communities of a user and save them to the database.
     * @param communities The JSON array containing the communities.
     * @param context The calling context.
     * @throws JSONException If none of the communities could be parsed.
     */
    public static void parseCommunitiesByUser(JSONArray communities, Context context) throws JSONException {
        Realm realm = Realm.getDefaultInstance();

        try {
            int failures = 0;
            for (int i = 0; i < communities.length(); i++) {
                if (communities.isNull(i)) {
                    continue;
                }

                // This read sits outside the per-entry try, so an entry that is not an object
                // aborts the whole loop with a JSONException.
                JSONObject community = communities.getJSONObject(i);
                if (community.length() == 0) {
                    continue;
                }

                try {
                    // One transaction per community, so a failure rolls back only that entry and
                    // earlier commits stay.
                    realm.beginTransaction();
                    try {
                        if (Community.isInvaildCommunity(community)) {
                            Community oldCommunity = Community.findById(community.getString("id"), realm);
                            if (oldCommunity != null) {
                                oldCommunity.deleteFromRealm();
                            }
                        } else {
                            parseCommunity(community, context, realm);
                        }
                    } catch (Exception e) {
                        // Non-JSON exceptions are rethrown after the rollback and escape the loop,
                        // skipping the remaining communities; only JSONException is counted as a
                        // failure.
                        realm.cancelTransaction();
                        throw e;
                    }
                    realm.commitTransaction();

                } catch (JSONException e) {
                    Log.e("Quarafen - Parser", "Error parsing communities. " + e.getMessage()
                            + " - Community: " + community.toString());
                    failures++;

                    // Null and empty entries are skipped but still counted in
                    // communities.length(). So this throws only when every entry failed with a
                    // JSONException: with 3 entries, 1 null and 2 failing, failures reaches 2, not
                    // 3, and nothing is thrown.
                    if (failures == communities.length()) {
                        Log.e("Quarafen - Parser", "Not a single communities could be parsed. Throwing exception...");
                        throw e;
                    }
                }

            }

        } catch (JSONException e) {
            throw e;
        } finally {
            realm.close();
        }
    }

    /**
     * Parse a community JSON object and save it to the database.
     * @param community The JSON Object containing the community.
     * @param context The application context.
     * @param realm The {@link Realm} instance.
     * @return The {@link Community} object.
     * @throws JSONException If there was any error parsing the object
     */
    public static Community parseCommunity(JSONObject community, Context context, Realm realm) throws JSONException {
        // Requires an open write transaction. Returns null for null input or a destroyed
        // community. A missing id throws.
        if (community == null || realm == null) {
            return null;
        }

        String communityId = community.getString("id");
        JSONObject myMember = community.optJSONObject("my_community_member");
        Community communityObject = Community.findById(communityId, realm);

        // Community timestamps use microseconds with no zone suffix. A parseable destroyed_at
        // deletes the local copy and returns before anything else is written.
        if (DateUtils.parseFormattedDate(community.optString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSSSSS") != null) {
            if (communityObject != null) {
                communityObject.deleteFromRealm();
            }
            return null;
        }

        if (communityObject == null) {
            communityObject = realm.createObject(Community.class, communityId);
        }

        // Set attributes
        communityObject.setState("active");
        if (community.has("name")) {
            communityObject.setName(community.getString("name"));
        }
        if (community.has("description")) {
            String description = community.getString("description");
            // Values that fail safeNullCheck are stored as empty strings, so these fields are not
            // left null when the key is present.
            if (!TextUtils.safeNullCheck(description)) {
                description = "";
            }
            communityObject.setDescription(description);
        }
        if (community.has("landing_page_description")) {
            String landingPageDescription = community.getString("landing_page_description");
            if (!TextUtils.safeNullCheck(landingPageDescription)) {
                landingPageDescription = "";
            }
            communityObject.setLandingPageDescription(landingPageDescription);
        }
        if (community.has("indexable_landing_page")) {
            boolean indexable = community.getBoolean("indexable_landing_page");
            communityObject.setLandingPageIndexable(indexable);
        }
        if (community.has("social_link_twitter")) {
            String twitterLink = community.getString("social_link_twitter");
            if (!TextUtils.safeNullCheck(twitterLink)) {
                twitterLink = "";
            }
            communityObject.setTwitterLink(twitterLink);
        }
        if (community.has("social_link_facebook")) {
            String facebookLink = community.getString("social_link_facebook");
            if (!TextUtils.safeNullCheck(facebookLink)) {
                facebookLink = "";
            }
            communityObject.setFacebookLink(facebookLink);
        }
        if (community.has("social_link_instagram")) {
            String instagramLink = community.getString("social_link_instagram");
            if (!TextUtils.safeNullCheck(instagramLink)) {
                instagramLink = "";
            }
            communityObject.setInstagramLink(instagramLink);
        }
        if (community.has("cover_image_url")) {
            communityObject.setCoverImageUrl(community.getString("cover_image_url"));
        }
        if (community.has("share_url")) {
            communityObject.setShareUrl(community.getString("share_url"));
        }
        if (community.has("community_channel")) {
            communityObject.setCommunityChannel(community.getString("community_channel"));
        }
        if (community.has("topic_count")) {
            communityObject.setTopicCount(community.getInt("topic_count"));
        }
        if (community.has("member_count")) {
            communityObject.setMemberCount(community.getInt("member_count"));
        }
        if (community.has("unread_mentions_count")) {
            communityObject.setUnreadMentionCount(community.getInt("unread_mentions_count"));
        }
        if (community.has("default_topic_id")) {
            communityObject.setDefaultTopicId(community.getString("default_topic_id"));
        }
        if (community.has("community_color")) {
            JSONObject defaultColor = community.optJSONObject("community_color");
            if (defaultColor != null) {
                String defaultColorValue = defaultColor.optString("color_value");
                String defaultColorHexcode = defaultColor.optString("custom_color_hexcode");
                communityObject.setDefaultColorValue(defaultColorValue);
                communityObject.setDefaultColorHexcode(defaultColorHexcode);
            }
        }
        if (community.has("community_initials")) {
            communityObject.setDefaultInitials(community.optString("community_initials"));
        }
        if (community.has("messaging_groups_connection")) {
            JSONObject messagingGroupsConnection = community.optJSONObject("messaging_groups_connection");
            if (messagingGroupsConnection != null && !JSONObject.NULL.equals(messagingGroupsConnection)) {
                // The list is replaced, not merged: only ids in this payload remain, and entries
                // without an id are dropped.
                communityObject.setMessagingGroups(new RealmList<RealmString>());

                JSONArray messagingGroups = messagingGroupsConnection.optJSONArray("messaging_groups");
                if (messagingGroups != null && !JSONObject.NULL.equals(messagingGroups)) {
                    for (int i = 0; i < messagingGroups.length(); i++) {
                        JSONObject messagingGroup = messagingGroups.getJSONObject(i);
                        String messagingGroupId = messagingGroup.optString("id");
                        if (TextUtils.safeNullCheck(messagingGroupId)) {
                            RealmString realmString = realm.createObject(RealmString.class);
                            realmString.setValue(messagingGroupId);
                            communityObject.getMessagingGroups().add(realmString);
                        }
                    }
                }
            }
        }

        // Parse community members
        JSONArray communityMembers = community.optJSONArray("community_members");
        if (communityMembers != null) {
            for (int i = 0; i < communityMembers.length(); i++) {
                // The community object must exist before this call, because parseCommunityMember
                // looks it up by id to attach the member.
                CommunityMember communityMember = parseCommunityMember(communityMembers.getJSONObject(i), communityId, realm);
                if (communityMember != null && communityMember.getUserId() != null
                        && communityMember.getUserId().equals(AuthUtils.get(context).getAuthUserId())
                        && "admin".equals(communityMember.getRole())) {
                    // This scan only ever raises the admin flag and never clears a true value from
                    // an earlier sync. A stale true survives unless an admins list or
                    // my_community_member follows.
                    communityObject.setAdmin(true);
                }
            }
        }

        // Parse topics
        if (!community.isNull("topics")) {
            JSONArray topics = community.optJSONArray("topics");
            communityObject.setTopics(new RealmList<CommunityTopic>());
            for (int i = 0; i < topics.length(); i++) {
                JSONObject topic = topics.optJSONObject(i);
                // A topic without an id throws and aborts the whole community parse.
                String topicId = topic.getString("id");
                CommunityTopic communityTopic = CommunityTopic.findById(topicId, realm);

                // Destroyed topics are deleted and not added to the rebuilt list.
                if (DateUtils.parseFormattedDate(topic.optString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSSSSS") != null) {
                    if (communityTopic != null) {
                        communityTopic.deleteFromRealm();
                    }
                } else {
                    if (communityTopic == null) {
                        communityTopic = realm.createObject(CommunityTopic.class, topicId);
                    }

                    // Set attributes
                    communityTopic.setCommunityId(communityId);
                    communityTopic.setName(topic.optString("name"));

                    // Add to community if it currently doesn't exist
                    if (communityObject.findTopicById(topicId, realm) == null) {
                        communityObject.getTopics().add(communityTopic);
                    }
                }
            }
        }

        // Set user's roles
        JSONArray communityAdmins = null;

        // Admins
        if (community.has("admins")) {
            communityAdmins = community.optJSONArray("admins");
        }

        if (communityAdmins != null) {
            // When an admins array is present, the flag is reset and recomputed from that list
            // alone, discarding the member scan. my_community_member below can still override it.
            communityObject.setAdmin(false);

            for (int i = 0; i < communityAdmins.length(); i++) {
                CommunityMember communityMember = parseCommunityMember(communityAdmins.getJSONObject(i), communityId, realm);
                if (communityMember != null && communityMember.getUserId() != null
                        && communityMember.getUserId().equals(AuthUtils.get(context).getAuthUserId())) {
                    communityObject.setAdmin(true);
                }
            }
        }

        // My membership
        if (myMember != null) {
            if (myMember.has("community_color")) {
                JSONObject colorObject = myMember.optJSONObject("community_color");
                if (colorObject != null) {
                    String myColorValue = colorObject.optString("color_value");
                    String myColorHexcode = colorObject.optString("custom_color_hexcode");
                    communityObject.setMyColorValue(myColorValue);
                    communityObject.setMyColorHexcode(myColorHexcode);
                }
            }

            if (myMember.has("community_initials")) {
                communityObject.setMyInitials(myMember.optString("community_initials"));
            }

            communityObject.setJoined(true);
            // my_community_member has the final say on the admin flag. It overwrites whatever the
            // member and admin lists set above, so a membership whose role is not "admin" clears
            // the flag.
            communityObject.setAdmin("admin".equals(myMember.optString("role")));
        }

        return communityObject;
    }

    /**
     * Requires an open write transaction. Returns null, after deleting any local copy, for members
     * that are destroyed or rejected by excludeMember. A missing id throws.
     */
    public static CommunityMember parseCommunityMember(JSONObject communityMember, String communityId, Realm realm)
            throws JSONException {
        if (communityMember == null || realm == null) {
            return null;
        }

        String memberId = communityMember.getString("id");
        CommunityMember communityMemberObject = CommunityMember.findById(memberId, realm);

        Date destroyedAt = DateUtils.parseFormattedDate(communityMember.optString("destroyed_at"),
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSS");

        String joinedAt = communityMember.optString("joined_at");
        String role = communityMember.optString("role");

        if (destroyedAt != null || CommunityMember.excludeMember(joinedAt, role)) {
            if (communityMemberObject != null) {
                communityMemberObject.deleteFromRealm();
            }
            return null;
        }

        if (communityMemberObject == null) {
            communityMemberObject = realm.createObject(CommunityMember.class, memberId);
        }

        if (communityMember.has("user_id")) {
            communityMemberObject.setUserId(communityMember.getString("user_id"));
        }
        if (communityMember.has("name")) {
            communityMemberObject.setName(communityMember.getString("name"));
        }
        if (communityMember.has("last_name")) {
            communityMemberObject.setLastName(communityMember.getString("last_name"));
        }
        if (communityMember.has("first_name")) {
            communityMemberObject.setFirstName(communityMember.getString("first_name"));
        }
        // The sort name prefers the member's own name. The user's full name below is used only
        // when that name fails safeNullCheck.
        if (TextUtils.safeNullCheck(communityMemberObject.getName())) {
            communityMemberObject.setNameForSort(communityMemberObject.getName());
        }
        if (communityMember.has("title")) {
            communityMemberObject.setTitle(communityMember.getString("title"));
        }
        if (communityMember.has("bio")) {
            communityMemberObject.setBio(communityMember.getString("bio"));
        }
        if (communityMember.has("role")) {
            communityMemberObject.setRole(communityMember.optString("role"));
        }
        if (communityMember.has("avatar_url")) {
            communityMemberObject.setAvatarUrl(communityMember.optString("avatar_url"));
        }

        // Always overwritten with the caller's communityId, even when it is null.
        communityMemberObject.setCommunityId(communityId);
        Date joinedAtDate = DateUtils.parseFormattedDate(communityMember.optString("joined_at"),
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
        // An unparseable joined_at keeps the previously stored date.
        if (joinedAtDate != null) {
            communityMemberObject.setJoinedAt(joinedAtDate);
        }

        // Add to community if it currently doesn't exist
        Community community = Community.findById(communityId, realm);
        if (community != null) {
            if (community.getMembers() == null) {
                community.setMembers(new RealmList<CommunityMember>());
            }
            // Checked by id before adding, since the same member can arrive through both
            // community_members and admins.
            if (community.findMemberById(memberId, realm) == null) {
                community.getMembers().add(communityMemberObject);
            }
        }

        // User relationship
        User user = User.findById(communityMemberObject.getUserId(), realm);
        if (user != null) {
            communityMemberObject.setUser(user);

            if (!TextUtils.safeNullCheck(communityMemberObject.getName())) {
                communityMemberObject.setNameForSort(user.getFullname());
            }
        }

        return communityMemberObject;
    }

    /**
     * Parse a featured message payload.
     * @param message The JSONObject containing a single message object.
     * @param communityId The ID of the community it should belong to.
     * @param realm The Realm object to pass it into.
     * @param context The Context object related to the object.
     * @return A ChatMessage object containing all the values.
     * @throws JSONException if there is anything wrong with the object.
     */
    public static ChatMessage parseFeaturedMessage(JSONObject message, String communityId, Realm realm, Context context)
            throws JSONException {
        if (message == null || realm == null) {
            return null;
        }

        // topic_id doubles as the ChatGroup id used below to look up the topic name.
        String topicId = message.getString("topic_id");

        ChatMessage communityMessage = ChatMessage.parseForGroup(message.getJSONObject("message"), topicId, realm, context);
        if (communityMessage != null) {
            // The caller's communityId applies only when it passes safeNullCheck; otherwise the
            // value set by parseForGroup stays.
            if (TextUtils.safeNullCheck(communityId)) {
                communityMessage.setCommunityId(communityId);
            }

            communityMessage.setFeatured(true);
            communityMessage.setFeaturedAt(
                    DateUtils.parseFormattedDate(message.getString("featured_at"),
                            "yyyy-MM-dd'T'HH:mm:ss.SSSSSS"));

            ChatGroup group = ChatGroup.findById(topicId, realm);
            // With no stored group for this topic, the topic name is left as parseForGroup set it.
            if (group != null) {
                communityMessage.setTopicName(group.getName());
            }

        }

        return communityMessage;
    }

}
