/*
 * Realm model of a chat group: a DM, a named or member-defined group, a community topic or an
 * event. It also carries static queries that pick groups by id, room, DM partner, community or
 * search text. updateGroupAfterMembersChanged must run inside an open write transaction; it reads
 * the member list, sorted by first name, and derives the overview text, the DM partner fields, the
 * avatar, the app-user flag and, for DM and member-defined groups, the name. Most helpers return
 * null when the Realm is null or closed, or when members is null, so callers must handle null
 * results.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;

/**
 * The class responsible to be the blueprint of the ChatGroup table in the Realm
 */
public class ChatGroup extends RealmObject {
    public final static String EXTRA_GROUP_ID = "extra_group_id";
    public final static String EXTRA_TOPIC_ID = "extra_topic_id";

    /**
     * Stored in the type field; the queries and updateGroupAfterMembersChanged compare against
     * these, and only TYPE_DM and TYPE_MEMBER_DEFINED groups get their name rewritten from the
     * members.
     */
    public final static String TYPE_DM = "DM";
    public final static String TYPE_COMMUNITY_DM = "CommunityDMChat";
    public final static String TYPE_NAMED = "NamedGroup";
    public final static String TYPE_TOPIC = "Topic";
    public final static String TYPE_MEMBER_DEFINED = "MemberDefinedGroup";
    public final static String TYPE_EVENT = "Event";

    public final static String NOTIF_ALL = "all";
    public final static String NOTIF_MENTIONS = "mentions";
    public final static String NOTIF_NONE = "none";

    private String id;
    private String name;
    private String type;
    private String description;
    private String imageUrl;
    /**
     * Written by updateGroupAfterMembersChanged with ", " between names, or "Me" when there is
     * exactly one member.
     */
    private String membersOverview; // Comma separated names
    private String communityId;
    /**
     * Filled from the members by updateGroupAfterMembersChanged and matched, together with
     * TYPE_DM, by findDirectChatByUserId.
     */
    private String directMessageUserId;
    private String directMessageUserShortName;

    /**
     * Queried through the "room.id" link in findByRoomId; its last-message first name is refreshed
     * when members change.
     */
    private ChatRoom room;
    /**
     * May be null; every helper checks that before querying. Member queries rely on the userId,
     * firstname, lastname and toAdd fields of ChatGroupMember.
     */
    private RealmList<ChatGroupMember> members;

    /* Helpers for listing out */
    private String tempMatchedName;

    /**
     * Set to true for a single-member group; otherwise the OR of the kept members' appUser flags.
     */
    private boolean appUser;
    /**
     * A value of zero keeps the group out of findAllActive; it is also the newest-first sort key
     * there and in findAllDirectInCommunity.
     */
    private long lastMessageTimestamp;
    private long lastReadTimestamp;
    /**
     * Sort key, newest first, for findAllByType.
     */
    private long lastActivityTimestamp;
    /**
     * Sort key, newest first, for findAllSuggested.
     */
    private Date updatedAt;
    /**
     * Draft TYPE_NAMED groups are the "suggested" set; drafts are excluded from the active,
     * by-type, search and community-DM lists.
     */
    private boolean draft;
    /**
     * Disabled groups are left out of findAllActive, findAllByType and findAllDirectInCommunity,
     * but not out of the search or suggested lists.
     */
    private boolean chatDisabled;
    private int sharedEventsCount;

    // Event info
    private boolean draftEvent;
    private boolean host;

    private boolean locked;
    private boolean topicUnreadMessages;
    /**
     * Raised one at a time by incrementTopicUnreadMentionsCount; nothing here lowers it except the
     * setter.
     */
    private int topicUnreadMentionsCount;

    private boolean mentionsDisabled;
    private boolean guestListDisabled;

    private String notifPref;

    // Only applicable for topic group
    private boolean topicSelected;
    /**
     * findDefaultInCommunity and findAllInCommunityWithDefaultFirst sort on this descending, so
     * true comes before false.
     */
    private boolean topicDefault;

    /* Helper for editing group */
    private String newAvatarUri;
    private UploadData avatarUploadData;

    @Override
    public String toString() {
        // Prints "null" as the member count when the list is missing instead of failing.
        return "[id: "  + getId() + ", name: " + getName() + ", members count: " + (getMembers() != null ? getMembers().size() : "null") + "]";
    }

    /* Getters & Setters */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public ChatRoom getRoom() {
        return room;
    }

    public void setRoom(ChatRoom room) {
        this.room = room;
    }

    public RealmList<ChatGroupMember> getMembers() {
        return members;
    }

    public void setMembers(RealmList<ChatGroupMember> members) {
        this.members = members;
    }

    public String getMembersOverview() {
        return membersOverview;
    }

    public void setMembersOverview(String membersOverview) {
        this.membersOverview = membersOverview;
    }

    public String getDirectMessageUserId() {
        return directMessageUserId;
    }

    public void setDirectMessageUserId(String directMessageUserId) {
        this.directMessageUserId = directMessageUserId;
    }

    public String getDirectMessageUserShortName() {
        return directMessageUserShortName;
    }

    public void setDirectMessageUserShortName(String directMessageUserShortName) {
        this.directMessageUserShortName = directMessageUserShortName;
    }

    public String getTempMatchedName() {
        return tempMatchedName;
    }

    public void setTempMatchedName(String tempMatchedName) {
        this.tempMatchedName = tempMatchedName;
    }

    public String getNewAvatarUri() {
        return newAvatarUri;
    }

    public void setNewAvatarUri(String newAvatarUri) {
        this.newAvatarUri = newAvatarUri;
    }

    public UploadData getAvatarUploadData() {
        return avatarUploadData;
    }

    public void setAvatarUploadData(UploadData avatarUploadData) {
        this.avatarUploadData = avatarUploadData;
    }

    public boolean isAppUser() {
        return appUser;
    }

    public void setAppUser(boolean appUser) {
        this.appUser = appUser;
    }

    public long getLastMessageTimestamp() {
        return lastMessageTimestamp;
    }

    public void setLastMessageTimestamp(long lastMessageTimestamp) {
        this.lastMessageTimestamp = lastMessageTimestamp;
    }

    public long getLastReadTimestamp() {
        return lastReadTimestamp;
    }

    public void setLastReadTimestamp(long lastReadTimestamp) {
        this.lastReadTimestamp = lastReadTimestamp;
    }

    public long getLastActivityTimestamp() {
        return lastActivityTimestamp;
    }

    public void setLastActivityTimestamp(long lastActivityTimestamp) {
        this.lastActivityTimestamp = lastActivityTimestamp;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public int getSharedEventsCount() {
        return sharedEventsCount;
    }

    public void setSharedEventsCount(int sharedEventsCount) {
        this.sharedEventsCount = sharedEventsCount;
    }

    public boolean isMentionsDisabled() {
        return mentionsDisabled;
    }

    public void setMentionsDisabled(boolean mentionsDisabled) {
        this.mentionsDisabled = mentionsDisabled;
    }

    public boolean isChatDisabled() {
        return chatDisabled;
    }

    public void setChatDisabled(boolean chatDisabled) {
        this.chatDisabled = chatDisabled;
    }

    public boolean isGuestListDisabled() {
        return guestListDisabled;
    }

    public void setGuestListDisabled(boolean guestListDisabled) {
        this.guestListDisabled = guestListDisabled;
    }

    public boolean isDraftEvent() {
        return draftEvent;
    }

    public void setDraftEvent(boolean draftEvent) {
        this.draftEvent = draftEvent;
    }

    public boolean isHost() {
        return host;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    public String getNotifPref() {
        return notifPref;
    }

    public void setNotifPref(String notifPref) {
        this.notifPref = notifPref;
    }

    public boolean isTopicUnreadMessages() {
        return topicUnreadMessages;
    }

    public void setTopicUnreadMessages(boolean topicUnreadMessages) {
        this.topicUnreadMessages = topicUnreadMessages;
    }

    public int getTopicUnreadMentionsCount() {
        return topicUnreadMentionsCount;
    }

    public void setTopicUnreadMentionsCount(int topicUnreadMentionsCount) {
        this.topicUnreadMentionsCount = topicUnreadMentionsCount;
    }

    /**
     * On a managed object this needs an open write transaction, like every setter, or Realm
     * throws.
     */
    public void incrementTopicUnreadMentionsCount() {
        this.topicUnreadMentionsCount ++;
    }

    public boolean isTopicSelected() {
        return topicSelected;
    }

    public void setTopicSelected(boolean topicSelected) {
        this.topicSelected = topicSelected;
    }

    public boolean isTopicDefault() {
        return topicDefault;
    }

    public void setTopicDefault(boolean topicDefault) {
        this.topicDefault = topicDefault;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getCommunityId() {
        return communityId;
    }

    public void setCommunityId(String communityId) {
        this.communityId = communityId;
    }

    /* Helper methods */
    public void updateGroupAfterMembersChanged(String currentUserId, Realm realm) {
        // The method writes fields on this group and on its room, so without an open Realm in a
        // write transaction it returns silently and changes nothing; callers must begin the
        // transaction first.
        if (getMembers() == null || realm == null || realm.isClosed() || !realm.isInTransaction()) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        // With exactly one member the overview is "Me", and that member's avatar, short name and
        // id fill the image and DM fields for any type. The member is not compared with
        // currentUserId here.
        if (getMembers().size() == 1) {
            sb.append("Me");

            ChatGroupMember member = getMembers().first();
            setAppUser(true);
            setImageUrl(member.getAvatarUrl());

            if (getRoom() != null) {
                getRoom().setLastMessageUserFirstname(member.getShortName());
            }

            setDirectMessageUserId(member.getUserId());
            setDirectMessageUserShortName(member.getShortName());

        } else {
            // Reset first so the loop below can OR in each kept member's flag; zero members leaves
            // it false and the overview empty.
            setAppUser(false);
            // Iterating in first-name order makes the overview alphabetical. The guard above rules
            // out the null result getMembersSortedByName gives for a closed Realm or missing list.
            for (ChatGroupMember member : getMembersSortedByName(realm)) {
                // Skip the current user and members without user id or short name
                if (!TextUtils.safeNullCheck(member.getUserId()) ||
                        member.getUserId().equals(currentUserId) ||
                        !TextUtils.safeNullCheck(member.getShortName())) {
                    continue;
                }

                // If the user is the last message sender, we need to update the last message first name
                if (getRoom() != null && member.getUserId().equals(getRoom().getLastMessageUserId())) {
                    getRoom().setLastMessageUserFirstname(member.getShortName());
                }

                // Update app user
                setAppUser(isAppUser() || member.isAppUser());

                // Adds the separator only before the second and later kept names, so there is no
                // leading or trailing comma.
                if (sb.length() > 0) sb.append(", ");

                // Append short name / full name depends on group type
                if (TYPE_DM.equals(getType())) {
                    // Each kept member overwrites these fields, so the last one in sort order
                    // wins. In a two-person DM the current user is skipped, leaving the other
                    // person as the DM partner.
                    setDirectMessageUserId(member.getUserId());
                    setDirectMessageUserShortName(member.getShortName());
                    setImageUrl(member.getAvatarUrl());

                    sb.append(member.getFullname());
                } else {
                    sb.append(member.getShortName());
                }
            }
        }

        // Example: a named group with Ann, Ben and Cy, where Ben is the current user, gets "Ann,
        // Cy". A DM with the current user and Dana gets Dana's full name instead.
        setMembersOverview(sb.toString());

        // Override group name for DM & member defined group
        if (TYPE_DM.equals(getType()) || TYPE_MEMBER_DEFINED.equals(getType())) {
            // Named groups, topics and events keep their own name. A single-member DM or
            // member-defined group is renamed "Me", and one with no kept members gets an empty
            // name.
            setName(sb.toString());
        }
    }

    public ChatGroupMember findMemberByUserId(String userId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(userId) || getMembers() == null) {
            return null;
        }

        // Returns the first member with that exact userId, or null when none matches.
        return getMembers().where().equalTo("userId", userId).findFirst();
    }

    public RealmResults<ChatGroupMember> findMembersByNameExceptMe(String query, String currentUserId, Realm realm) {
        if (realm == null || realm.isClosed() || query == null || getMembers() == null) {
            return null;
        }

        // Matches members whose first or last name starts with the query, ignoring case, leaves
        // out currentUserId, and orders by first then last name. Only the query is checked for
        // null.
        String[] fieldNames = {"firstname", "lastname"};
        Sort[] sorts = {Sort.ASCENDING, Sort.ASCENDING};

        return getMembers().where()
                .notEqualTo("userId", currentUserId)
                .beginGroup()
                    .beginsWith("firstname", query, Case.INSENSITIVE)
                    .or()
                    .beginsWith("lastname", query, Case.INSENSITIVE)
                .endGroup()
                .findAllSorted(fieldNames, sorts);
    }

    public RealmResults<ChatGroupMember> findMembersToBeAdded(Realm realm) {
        if (realm == null || realm.isClosed() || getMembers() == null) {
            return null;
        }

        // Members flagged toAdd, in no set order.
        return getMembers().where().equalTo("toAdd", true).findAll();
    }

    public RealmResults<ChatGroupMember> getMembersSortedByName(Realm realm) {
        if (realm == null || realm.isClosed() || getMembers() == null) {
            return null;
        }

        return getMembers().where().findAllSorted("firstname", Sort.ASCENDING);
    }

    public boolean hasGhostMembers(Realm realm) {
        // Returns true, not null, when the Realm or member list is unusable. Otherwise it checks
        // for a member whose first and last names are both null, since chained conditions combine
        // with AND.
        return realm == null || realm.isClosed() || getMembers() == null ||
                getMembers().where().isNull("firstname").isNull("lastname").count() > 0;
    }

    public RealmResults<ChatGroupMember> getGhostMembers(Realm realm) {
        if (realm == null || realm.isClosed() || getMembers() == null) {
            return null;
        }

        // Uses the same both-names-null condition as hasGhostMembers.
        return getMembers().where().isNull("firstname").isNull("lastname").findAll();
    }

    public static ChatGroup findById(String id, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(id)) {
            return null;
        }

        return realm.where(ChatGroup.class).equalTo("id", id).findFirst();
    }

    public static ChatGroup findByRoomId(String roomId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(roomId)) {
            return null;
        }

        // Follows the room link, so groups without a room never match.
        return realm.where(ChatGroup.class).equalTo("room.id", roomId).findFirst();
    }

    public static ChatGroup findDirectChatByUserId(String userId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(userId)) {
            return null;
        }

        return realm.where(ChatGroup.class)
                .equalTo("type", TYPE_DM)
                .equalTo("directMessageUserId", userId)
                .findFirst();
    }

    public static RealmResults<ChatGroup> findAllActive(Realm realm) {
        if (realm == null || realm.isClosed()) {
            return null;
        }

        // Lists non-community, non-draft, enabled groups that have had at least one message,
        // newest message first.
        return realm.where(ChatGroup.class)
                .isNull("communityId")
                .equalTo("draft", false)
                .equalTo("chatDisabled", false)
                .notEqualTo("lastMessageTimestamp", 0)
                .findAllSorted("lastMessageTimestamp", Sort.DESCENDING);
    }

    public static RealmResults<ChatGroup> findAllByType(String type, Realm realm) {
        if (realm == null || realm.isClosed()) {
            return null;
        }

        // Unlike findAllActive, this keeps groups with no messages yet and orders them by last
        // activity.
        return realm.where(ChatGroup.class)
                .isNull("communityId")
                .equalTo("draft", false)
                .equalTo("chatDisabled", false)
                .equalTo("type", type)
                .findAllSorted("lastActivityTimestamp", Sort.DESCENDING);
    }

    public static RealmResults<ChatGroup> findAllSuggested(Realm realm) {
        if (realm == null || realm.isClosed()) {
            return null;
        }

        // Suggested means a draft TYPE_NAMED group outside any community, most recently updated
        // first.
        return realm.where(ChatGroup.class)
                .isNull("communityId")
                .equalTo("draft", true)
                .equalTo("type", ChatGroup.TYPE_NAMED)
                .findAllSorted("updatedAt", Sort.DESCENDING);
    }

    public static void deleteAllSuggested(Realm realm) {
        if (realm == null || realm.isClosed()) {
            return;
        }

        // Has no communityId filter, so it also removes draft named groups that belong to
        // communities. It deletes objects, so Realm requires an open write transaction.
        realm.where(ChatGroup.class)
                .equalTo("draft", true)
                .equalTo("type", ChatGroup.TYPE_NAMED)
                .findAll()
                .deleteAllFromRealm();
    }

    public static RealmResults<ChatGroup> findAllNonDmsByNameOrMember(String query, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(query)) {
            return null;
        }

        // Matches non-DM, non-draft groups outside communities whose members' first or last name
        // starts with the query, or, only for TYPE_NAMED, whose own name does. Member-defined
        // groups are found only through their members, and chatDisabled is not checked.
        return realm.where(ChatGroup.class)
                .isNull("communityId")
                .equalTo("draft", false)
                .notEqualTo("type", TYPE_DM)
                .beginGroup()
                    .beginsWith("members.firstname", query, Case.INSENSITIVE)
                    .or()
                    .beginsWith("members.lastname", query, Case.INSENSITIVE)
                    .or()
                    .beginGroup()
                        .equalTo("type", TYPE_NAMED)
                        .beginsWith("name", query, Case.INSENSITIVE)
                    .endGroup()
                .endGroup()
                .findAll();
    }

    public static ChatGroup findDefaultInCommunity(String communityId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(communityId)) {
            return null;
        }

        // First find the selected topic in the community
        ChatGroup group = realm.where(ChatGroup.class)
                .equalTo("communityId", communityId)
                .equalTo("topicSelected", true)
                .findFirst();

        // A topic the user has selected takes priority over the default.
        if (group != null) return group;

        // If none found, find the group that has been set to be default topic inside community
        // If there are multiple default groups, just pick the first one
        String[] fieldNames = {"topicDefault", "name"};
        // Descending on topicDefault puts default topics first, then by name. Example: topics "b"
        // (default) and "a" give "b"; with no default, "a" comes first.
        Sort[] sorts = {Sort.DESCENDING, Sort.ASCENDING};

        RealmResults<ChatGroup> groups = realm.where(ChatGroup.class)
                .equalTo("communityId", communityId)
                .findAllSorted(fieldNames, sorts);

        // Returns null when the community has no groups.
        return groups != null && groups.size() > 0 ? groups.first() : null;
    }

    public static RealmResults<ChatGroup> findSelectedInCommunity(String communityId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(communityId)) {
            return null;
        }

        // Can return more than one group if several are flagged as selected.
        return realm.where(ChatGroup.class)
                .equalTo("communityId", communityId)
                .equalTo("topicSelected", true)
                .findAll();
    }

    public static RealmResults<ChatGroup> findAllInCommunity(String communityId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(communityId)) {
            return null;
        }

        // Ordered by name ascending, the single-field default.
        return realm.where(ChatGroup.class)
                .equalTo("communityId", communityId)
                .findAllSorted("name");
    }

    public static RealmResults<ChatGroup> findAllDirectInCommunity(String communityId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(communityId)) {
            return null;
        }

        // Only enabled, non-draft community DMs, most recent message first.
        return realm.where(ChatGroup.class)
                .equalTo("communityId", communityId)
                .equalTo("type", ChatGroup.TYPE_COMMUNITY_DM)
                .equalTo("draft", false)
                .equalTo("chatDisabled", false)
                .findAllSorted("lastMessageTimestamp", Sort.DESCENDING);
    }

    public static RealmResults<ChatGroup> findAllInCommunityWithDefaultFirst(String communityId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(communityId)) {
            return null;
        }

        // Same ordering as the fallback in findDefaultInCommunity, so when nothing is selected the
        // first element is the group that method returns.
        String[] fieldNames = {"topicDefault", "name"};
        Sort[] sorts = {Sort.DESCENDING, Sort.ASCENDING};

        return realm.where(ChatGroup.class)
                .equalTo("communityId", communityId)
                .findAllSorted(fieldNames, sorts);
    }
}
