/*
 * Realm-stored record of one community: its profile text, counters, membership flags, cover-image
 * styling, color and initials, and lists of members, topics and messaging groups. The constructor
 * seeds a new object in the initiated state with preset cover-image styling, which keeps it out of
 * every list and count the static query helpers return until its state changes. The static helpers
 * query all stored communities by joined flag and state; the instance helpers query this object's
 * own member and topic lists. toJSON builds an outgoing payload from the editable profile fields,
 * and isInvaildCommunity screens incoming JSON before it is used. Every query helper returns null,
 * or 0 for counts, when the Realm is null or closed, so callers must check for that.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Community extends RealmObject {
    public static final String COLOR_VALUE_TYPE_CUSTOM = "custom";
    /**
     * State values stored in the state field; the query helpers filter on them, excluding
     * STATE_INITIATED everywhere and STATE_DRAFT only in findAllJoined.
     */
    public static final String STATE_DRAFT = "draft";
    public static final String STATE_INITIATED = "initiated";
    public static final String STATE_ACTIVE = "active";
    public static final String EXTRA_COMMUNITY_ID = "extra_community_id";
    public static final String EXTRA_COMMUNITY_NAME = "extra_community_name";

    /**
     * Static, so Realm does not persist it; it is shared by all instances and stays null until
     * getColorValueByMapping first runs.
     */
    public static Map<String, String> colorMap;

    private String id;
    private String name;
    private String description;
    private String landingPageDescription;
    private String coverImageUrl;
    private String shareUrl;
    private String communityChannel;
    private String defaultTopicId;
    private int topicCount;
    private int memberCount;
    private int eventCount;
    private int unreadMentionCount;
    private boolean admin;
    private boolean joined;
    private boolean unreadEvents;
    private long featuredLastViewedTimestamp;
    private String twitterLink;
    private String facebookLink;
    private String instagramLink;
    private boolean landingPageIndexable;
    /**
     * Holds one of the STATE_ constants; the constructor sets it to STATE_INITIATED.
     */
    private String state;
    private String coverImageFontFile;
    private boolean coverImageFontAllCaps;
    private int coverImageFontPosition;
    private int coverImageOpacityValue;
    private int coverImageOverlayResId;
    private int coverImageOverlayPosition;
    private String coverImageCustomPath;
    private String coverImageFinalPath;
    /**
     * May be null on an object whose list was never set; each member lookup below checks for that
     * before querying.
     */
    private RealmList<CommunityMember> members;
    private String defaultColorValue;
    private String defaultColorHexcode;
    private String defaultInitials;
    private String myColorValue;
    private String myColorHexcode;
    private String myInitials;
    private RealmList<CommunityTopic> topics;
    private RealmList<RealmString> messagingGroups;

    /**
     * Defaults apply only to objects built through this constructor; because state starts as
     * STATE_INITIATED, none of the four list or count helpers will return the object until
     * setState moves it on.
     */
    public Community() {
        this.state = STATE_INITIATED;
        this.coverImageFontFile = "Playlist Script.otf";
        this.coverImageFontPosition = 1;
        this.coverImageOpacityValue = 75;
        this.coverImageOverlayResId = R.drawable.cover_gradient_darkblue_green;
        this.coverImageOverlayPosition = 2;
    }

    /**
     * Builds the name-to-hex map on the first call and returns that same mutable instance on every
     * later call, so a change made by one caller is seen by all.
     */
    public static Map<String, String> getColorValueByMapping() {
        if (colorMap == null) {
            colorMap = new HashMap<>();
            colorMap.put("electric_violet", "#9013FE");
            colorMap.put("science_blue", "#006ECA");
            colorMap.put("bright_turquoise", "#0FD7F7");
            colorMap.put("candlelight", "#FFE11B");
            colorMap.put("sunshade", "#FFA428");
        }
        return colorMap;
    }


    //region Getters/Setters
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLandingPageDescription() {
        return landingPageDescription;
    }

    public void setLandingPageDescription(String landingPageDescription) {
        this.landingPageDescription = landingPageDescription;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getCommunityChannel() {
        return communityChannel;
    }

    public void setCommunityChannel(String communityChannel) {
        this.communityChannel = communityChannel;
    }

    public String getDefaultTopicId() { return defaultTopicId; }

    public void setDefaultTopicId(String defaultTopicId) {
        this.defaultTopicId = defaultTopicId;
    }

    public int getTopicCount() { return topicCount; }

    public void setTopicCount(int topicCount) { this.topicCount = topicCount; }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public int getEventCount() {
        return eventCount;
    }

    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }

    public int getUnreadMentionCount() {
        return unreadMentionCount;
    }

    public void setUnreadMentionCount(int unreadMentionCount) {
        this.unreadMentionCount = unreadMentionCount;
    }

    /**
     * Clamps at zero rather than going negative: with a count of 3, subtracting 5 gives max(0, -2)
     * = 0. A negative argument raises the count instead. Returns the stored value after the
     * change.
     */
    public int decrementUnreadMentionCount(int countToSubtract) {
        unreadMentionCount = Math.max(0, unreadMentionCount - countToSubtract);
        return unreadMentionCount;
    }

    /**
     * Adds one with no upper bound and returns the new value.
     */
    public int incrementUnreadMentionCount() {
        unreadMentionCount += 1;
        return unreadMentionCount;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    public boolean hasUnreadEvents() {
        return unreadEvents;
    }

    public void setUnreadEvents(boolean unreadEvents) {
        this.unreadEvents = unreadEvents;
    }

    public long getFeaturedLastViewedTimestamp() {
        return featuredLastViewedTimestamp;
    }

    public void setFeaturedLastViewedTimestamp(long featuredLastViewedTimestamp) {
        this.featuredLastViewedTimestamp = featuredLastViewedTimestamp;
    }

    public String getTwitterLink() {
        return twitterLink;
    }

    public void setTwitterLink(String twitterLink) {
        this.twitterLink = twitterLink;
    }

    public String getFacebookLink() {
        return facebookLink;
    }

    public void setFacebookLink(String facebookLink) {
        this.facebookLink = facebookLink;
    }

    public String getInstagramLink() {
        return instagramLink;
    }

    public void setInstagramLink(String instagramLink) {
        this.instagramLink = instagramLink;
    }

    public boolean isLandingPageIndexable() {
        return landingPageIndexable;
    }

    public void setLandingPageIndexable(boolean landingPageIndexable) {
        this.landingPageIndexable = landingPageIndexable;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCoverImageFontFile() {
        return coverImageFontFile;
    }

    public void setCoverImageFontFile(String coverImageFontFile) {
        this.coverImageFontFile = coverImageFontFile;
    }

    public boolean isCoverImageFontAllCaps() {
        return coverImageFontAllCaps;
    }

    public void setCoverImageFontAllCaps(boolean coverImageFontAllCaps) {
        this.coverImageFontAllCaps = coverImageFontAllCaps;
    }

    public int getCoverImageFontPosition() {
        return coverImageFontPosition;
    }

    public void setCoverImageFontPosition(int coverImageFontPosition) {
        this.coverImageFontPosition = coverImageFontPosition;
    }

    public int getCoverImageOpacityValue() {
        return coverImageOpacityValue;
    }

    public void setCoverImageOpacityValue(int coverImageOpacityValue) {
        this.coverImageOpacityValue = coverImageOpacityValue;
    }

    public int getCoverImageOverlayResId() {
        return coverImageOverlayResId;
    }

    public void setCoverImageOverlayResId(int coverImageOverlayResId) {
        this.coverImageOverlayResId = coverImageOverlayResId;
    }

    public int getCoverImageOverlayPosition() {
        return coverImageOverlayPosition;
    }

    public void setCoverImageOverlayPosition(int coverImageOverlayPosition) {
        this.coverImageOverlayPosition = coverImageOverlayPosition;
    }

    public String getCoverImageCustomPath() {
        return coverImageCustomPath;
    }

    public void setCoverImageCustomPath(String coverImageCustomPath) {
        this.coverImageCustomPath = coverImageCustomPath;
    }

    public String getCoverImageFinalPath() {
        return coverImageFinalPath;
    }

    public void setCoverImageFinalPath(String coverImageFinalPath) {
        this.coverImageFinalPath = coverImageFinalPath;
    }

    public RealmList<CommunityMember> getMembers() {
        return members;
    }

    public void setMembers(RealmList<CommunityMember> members) {
        this.members = members;
    }

    public String getDefaultColorValue() {
        return defaultColorValue;
    }

    public void setDefaultColorValue(String defaultColorValue) {
        this.defaultColorValue = defaultColorValue;
    }

    public String getDefaultColorHexcode() {
        return defaultColorHexcode;
    }

    public void setDefaultColorHexcode(String defaultColorHexcode) {
        this.defaultColorHexcode = defaultColorHexcode;
    }

    public String getDefaultInitials() {
        return defaultInitials;
    }

    public void setDefaultInitials(String defaultInitials) {
        this.defaultInitials = defaultInitials;
    }

    public String getMyColorValue() {
        return myColorValue;
    }

    public void setMyColorValue(String myColorValue) {
        this.myColorValue = myColorValue;
    }

    public String getMyColorHexcode() {
        return myColorHexcode;
    }

    public void setMyColorHexcode(String myColorHexcode) {
        this.myColorHexcode = myColorHexcode;
    }

    public String getMyInitials() {
        return myInitials;
    }

    public void setMyInitials(String myInitials) {
        this.myInitials = myInitials;
    }

    public RealmList<CommunityTopic> getTopics() {
        return topics;
    }

    public void setTopics(RealmList<CommunityTopic> topics) {
        this.topics = topics;
    }

    /**
     * Only the seven user-editable profile fields go out; ids, counters, styling and lists are
     * left out. With Android's org.json, putting a null value removes the key, so any unset text
     * field is omitted from the payload rather than sent as null.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject communityJson = new JSONObject();
        communityJson.put("name", name);
        communityJson.put("description", description);
        communityJson.put("landing_page_description", landingPageDescription);
        communityJson.put("social_link_twitter", twitterLink);
        communityJson.put("social_link_facebook", facebookLink);
        communityJson.put("social_link_instagram", instagramLink);
        communityJson.put("indexable_landing_page", landingPageIndexable);
        return communityJson;
    }

    //endregion

    //region Realm Helpers

    public static RealmResults<Community> findAllJoined(Realm realm) {
        // A null or closed Realm yields null rather than empty results, so the return value must
        // be null-checked.
        if (realm == null || realm.isClosed()) return null;

        // Requires joined and excludes both initiated and draft states; results are sorted by name
        // in Realm's default ascending order.
        return realm.where(Community.class)
                .equalTo("joined", true)
                .notEqualTo("state", STATE_INITIATED)
                .notEqualTo("state", STATE_DRAFT)
                .findAllSorted("name");
    }

    /**
     * Excludes only STATE_INITIATED, so a joined community in the draft state is counted here but
     * not listed by findAllJoined; the two numbers can differ.
     */
    public static long countAllJoined(Realm realm) {
        if (realm == null || realm.isClosed()) return 0;

        return realm.where(Community.class)
                .equalTo("joined", true)
                .notEqualTo("state", STATE_INITIATED)
                .count();
    }

    /**
     * No joined filter: any stored community past the initiated state, drafts included, is
     * returned, sorted by name.
     */
    public static RealmResults<Community> findAllMine(Realm realm) {
        if (realm == null || realm.isClosed()) return null;

        return realm.where(Community.class)
                .notEqualTo("state", STATE_INITIATED)
                .findAllSorted("name");
    }

    /**
     * Same filter as findAllMine, so this count matches the size of that method's results.
     */
    public static long countAllMine(Realm realm) {
        if (realm == null || realm.isClosed()) return 0;

        return realm.where(Community.class)
                .notEqualTo("state", STATE_INITIATED)
                .count();
    }

    /**
     * Also returns null when TextUtils.safeNullCheck rejects the id; findFirst gives null when no
     * stored community has that id.
     */
    public static Community findById(String id, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(id)) return null;

        return realm.where(Community.class).equalTo("id", id).findFirst();
    }

    /**
     * The realm argument is used only for the open check; the query runs over this object's
     * members list, not over all stored members.
     */
    public CommunityMember findMemberById(String id, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(id) || members == null) return null;

        return members.where().equalTo("id", id).findFirst();
    }

    /**
     * Same pattern as findMemberById, but over this object's topics list.
     */
    public CommunityTopic findTopicById(String id, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(id) || topics == null) return null;

        return topics.where().equalTo("id", id).findFirst();
    }


    /**
     * Matches the literal role string "admin" and returns the first hit, or null if no member has
     * that role.
     */
    public CommunityMember findAdmin(Realm realm) {
        if (realm == null || realm.isClosed() || members == null) return null;

        return members.where().equalTo("role", "admin").findFirst();
    }

    /**
     * Looks up by the member's userId field, not by the member's own id field that findMemberById
     * uses.
     */
    public CommunityMember findMemberByUserId(String userId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(userId) || members == null) return null;

        return members.where().equalTo("userId", userId).findFirst();
    }

    /**
     * Returns results over this object's members, sorted ascending by name, or null under the same
     * guard conditions as the other helpers.
     */
    public RealmResults<CommunityMember> getMembersSortedByName(Realm realm) {
        if (realm == null || realm.isClosed() || members == null) return null;

        return members.where().findAllSorted("name", Sort.ASCENDING);
    }
    //endregion

    public RealmList<RealmString> getMessagingGroups() {
        return messagingGroups;
    }

    public void setMessagingGroups(RealmList<RealmString> messagingGroups) {
        this.messagingGroups = messagingGroups;
    }

    /**
     * Returns true when the JSON should be rejected. A null object, a non-empty destroyed_at, a
     * missing my_community_member object, or a member that CommunityMember.excludeMember flags
     * each make it invalid; otherwise it returns false.
     */
    public static boolean isInvaildCommunity(JSONObject communityJson) {
        if (communityJson == null) return true;
        // optString yields "" when destroyed_at is absent and the text "null" when it holds JSON
        // null, so both of those pass. Any other value, such as a timestamp string, marks the
        // community as destroyed.
        if (!"null".equals(communityJson.optString("destroyed_at")) && !communityJson.optString("destroyed_at").isEmpty()) return true;
        JSONObject myMemberJson = communityJson.optJSONObject("my_community_member");
        // Without the caller's own membership object there is no role or joined_at to check, so
        // the community is treated as invalid.
        if (myMemberJson == null) return true;
        String role = myMemberJson.optString("role");
        // Both values come from optString, so a missing joined_at or role is passed on as ""
        // rather than null.
        if (CommunityMember.excludeMember(myMemberJson.optString("joined_at"), role)) return true;
        return false;
    }
}
