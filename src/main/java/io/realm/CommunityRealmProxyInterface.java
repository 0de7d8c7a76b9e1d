/*
 * Declares paired accessors for a stored community record, with a realmSet$ for every realmGet$ of
 * the same name and type. It covers profile and landing page text, social links, colors and
 * initials, a group of cover image settings, and membership and unread state. It also holds three
 * lists of other stored objects: topics, members and messagingGroups. Counts such as memberCount,
 * topicCount and eventCount are separate ints beside those lists.
 */
package io.realm;

import io.quarafen.quarafen.model.CommunityMember;
import io.quarafen.quarafen.model.CommunityTopic;
import io.quarafen.quarafen.model.RealmString;

public interface CommunityRealmProxyInterface {
    public String realmGet$myInitials();
    /**
     * The cover image settings are spread over several fields: ints for opacity, overlay resource
     * id and positions, Strings for paths, URL and font file, and a boolean for all caps. The
     * interface sets no range for the int values.
     */
    public int realmGet$coverImageOpacityValue();
    /**
     * defaultTopicId is a plain String, so nothing in the type ensures it names one of the topics
     * in the list below.
     */
    public String realmGet$defaultTopicId();
    /**
     * The color and initials fields come as default and my variants, each a String, and the
     * interface does not relate a hexcode field to its value field.
     */
    public String realmGet$defaultColorHexcode();
    public String realmGet$coverImageCustomPath();
    public boolean realmGet$landingPageIndexable();
    public boolean realmGet$admin();
    public boolean realmGet$unreadEvents();
    public int realmGet$coverImageOverlayResId();
    public String realmGet$name();
    public String realmGet$shareUrl();
    public String realmGet$myColorHexcode();
    public int realmGet$eventCount();
    public String realmGet$id();
    /**
     * topics holds CommunityTopic objects while topicCount is a separate int, so the list size and
     * the count can differ unless both are written together.
     */
    public RealmList<CommunityTopic> realmGet$topics();
    public String realmGet$coverImageFinalPath();
    public int realmGet$topicCount();
    public String realmGet$landingPageDescription();
    public int realmGet$coverImageOverlayPosition();
    public int realmGet$coverImageFontPosition();
    public String realmGet$twitterLink();
    public String realmGet$state();
    public RealmList<CommunityMember> realmGet$members();
    public String realmGet$coverImageUrl();
    public String realmGet$facebookLink();
    public String realmGet$myColorValue();
    public int realmGet$unreadMentionCount();
    public String realmGet$defaultColorValue();
    public String realmGet$coverImageFontFile();
    public String realmGet$communityChannel();
    public String realmGet$description();
    public boolean realmGet$joined();
    public int realmGet$memberCount();
    public String realmGet$instagramLink();
    public String realmGet$defaultInitials();
    public boolean realmGet$coverImageFontAllCaps();
    /**
     * featuredLastViewedTimestamp is a primitive long with no null state.
     */
    public long realmGet$featuredLastViewedTimestamp();
    /**
     * messagingGroups stores its entries as RealmString objects, not as plain Strings.
     */
    public RealmList<RealmString> realmGet$messagingGroups();
    public void realmSet$myInitials(String value);
    public void realmSet$coverImageOpacityValue(int value);
    public void realmSet$defaultTopicId(String value);
    public void realmSet$defaultColorHexcode(String value);
    public void realmSet$coverImageCustomPath(String value);
    public void realmSet$landingPageIndexable(boolean value);
    public void realmSet$admin(boolean value);
    public void realmSet$unreadEvents(boolean value);
    public void realmSet$coverImageOverlayResId(int value);
    public void realmSet$name(String value);
    public void realmSet$shareUrl(String value);
    public void realmSet$myColorHexcode(String value);
    public void realmSet$eventCount(int value);
    public void realmSet$id(String value);
    public void realmSet$topics(RealmList<CommunityTopic> value);
    public void realmSet$coverImageFinalPath(String value);
    public void realmSet$topicCount(int value);
    public void realmSet$landingPageDescription(String value);
    public void realmSet$coverImageOverlayPosition(int value);
    public void realmSet$coverImageFontPosition(int value);
    public void realmSet$twitterLink(String value);
    public void realmSet$state(String value);
    public void realmSet$members(RealmList<CommunityMember> value);
    public void realmSet$coverImageUrl(String value);
    public void realmSet$facebookLink(String value);
    public void realmSet$myColorValue(String value);
    public void realmSet$unreadMentionCount(int value);
    public void realmSet$defaultColorValue(String value);
    public void realmSet$coverImageFontFile(String value);
    public void realmSet$communityChannel(String value);
    public void realmSet$description(String value);
    public void realmSet$joined(boolean value);
    public void realmSet$memberCount(int value);
    public void realmSet$instagramLink(String value);
    public void realmSet$defaultInitials(String value);
    public void realmSet$coverImageFontAllCaps(boolean value);
    public void realmSet$featuredLastViewedTimestamp(long value);
    public void realmSet$messagingGroups(RealmList<RealmString> value);
}
