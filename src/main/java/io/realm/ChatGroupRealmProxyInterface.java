/*
 * Declares paired accessors for a chat group object held in Realm, where each realmGet$ reads one
 * field and the realmSet$ of the same name writes it with the same type. Besides scalar fields,
 * the object refers to other stored objects in three ways: by direct link (room,
 * avatarUploadData), by a managed list (members), and by plain id Strings such as communityId and
 * directMessageUserId, which the type system does not tie to any object.
 */
package io.realm;

import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.ChatRoom;
import io.quarafen.quarafen.model.UploadData;

import java.util.Date;

public interface ChatGroupRealmProxyInterface {
    public String realmGet$directMessageUserId();
    public boolean realmGet$host();
    public int realmGet$sharedEventsCount();
    public String realmGet$notifPref();
    public String realmGet$name();
    /**
     * The lastRead, lastMessage and lastActivity timestamps are separate longs, and nothing in
     * this interface orders or relates them, so any comparison between them is up to the caller.
     */
    public long realmGet$lastReadTimestamp();
    public boolean realmGet$guestListDisabled();
    public String realmGet$membersOverview();
    public boolean realmGet$locked();
    public long realmGet$lastMessageTimestamp();
    public boolean realmGet$topicUnreadMessages();
    public String realmGet$id();
    public boolean realmGet$chatDisabled();
    public String realmGet$directMessageUserShortName();
    public boolean realmGet$mentionsDisabled();
    public int realmGet$topicUnreadMentionsCount();
    public boolean realmGet$topicDefault();
    public String realmGet$description();
    /**
     * A direct link to a single ChatRoom object rather than an id String; as a reference type it
     * may be null.
     */
    public ChatRoom realmGet$room();
    public boolean realmGet$topicSelected();
    public boolean realmGet$appUser();
    public String realmGet$tempMatchedName();
    public boolean realmGet$draft();
    /**
     * Members are held as a RealmList of ChatGroupMember objects, while membersOverview is a
     * separate String, and nothing here keeps the two in agreement.
     */
    public RealmList<ChatGroupMember> realmGet$members();
    /**
     * A linked UploadData object, nullable like the other reference fields.
     */
    public UploadData realmGet$avatarUploadData();
    public String realmGet$communityId();
    public String realmGet$imageUrl();
    public String realmGet$newAvatarUri();
    public boolean realmGet$draftEvent();
    public String realmGet$type();
    public long realmGet$lastActivityTimestamp();
    public Date realmGet$updatedAt();
    public void realmSet$directMessageUserId(String value);
    public void realmSet$host(boolean value);
    public void realmSet$sharedEventsCount(int value);
    public void realmSet$notifPref(String value);
    public void realmSet$name(String value);
    public void realmSet$lastReadTimestamp(long value);
    public void realmSet$guestListDisabled(boolean value);
    public void realmSet$membersOverview(String value);
    public void realmSet$locked(boolean value);
    public void realmSet$lastMessageTimestamp(long value);
    public void realmSet$topicUnreadMessages(boolean value);
    public void realmSet$id(String value);
    public void realmSet$chatDisabled(boolean value);
    public void realmSet$directMessageUserShortName(String value);
    public void realmSet$mentionsDisabled(boolean value);
    public void realmSet$topicUnreadMentionsCount(int value);
    public void realmSet$topicDefault(boolean value);
    public void realmSet$description(String value);
    public void realmSet$room(ChatRoom value);
    public void realmSet$topicSelected(boolean value);
    public void realmSet$appUser(boolean value);
    public void realmSet$tempMatchedName(String value);
    public void realmSet$draft(boolean value);
    public void realmSet$members(RealmList<ChatGroupMember> value);
    public void realmSet$avatarUploadData(UploadData value);
    public void realmSet$communityId(String value);
    public void realmSet$imageUrl(String value);
    public void realmSet$newAvatarUri(String value);
    public void realmSet$draftEvent(boolean value);
    public void realmSet$type(String value);
    public void realmSet$lastActivityTimestamp(long value);
    public void realmSet$updatedAt(Date value);
}
