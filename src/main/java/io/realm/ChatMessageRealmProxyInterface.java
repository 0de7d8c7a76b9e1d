/*
 * Declares paired accessors for a chat message as stored in Realm, where each realmGet$ has a
 * realmSet$ of the same name and type. The message holds its content and image fields, thread and
 * reply fields, location, timestamps and read state. It reaches other stored objects through one
 * direct link (author) and three RealmLists (reactions, links, membersWhoRead). Ids such as
 * groupId, threadId, eventId and uploadId are plain Strings, so the objects they name are found by
 * matching ids rather than by link.
 */
package io.realm;

import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.ChatMessageLink;
import io.quarafen.quarafen.model.ChatReaction;
import io.quarafen.quarafen.model.User;

import java.util.Date;

public interface ChatMessageRealmProxyInterface {
    public String realmGet$authorId();
    public String realmGet$type();
    public String realmGet$threadId();
    public int realmGet$imageWidth();
    public boolean realmGet$featured();
    public int realmGet$status();
    public String realmGet$content();
    public String realmGet$imageLargeUrl();
    public String realmGet$replyMessageInvitationId();
    /**
     * latitude and longitude are primitive doubles, so a message without a location still returns
     * a number from both getters; the type has no empty value.
     */
    public double realmGet$longitude();
    public int realmGet$replyCount();
    public boolean realmGet$threadLastMessage();
    public String realmGet$subtype();
    public boolean realmGet$threadRoot();
    public String realmGet$communityId();
    public String realmGet$replyMessageEventId();
    /**
     * Reactions live in a RealmList of ChatReaction objects held on the message itself.
     */
    public RealmList<ChatReaction> realmGet$reactions();
    /**
     * author is a direct link to a User, kept alongside the authorId String; nothing here keeps
     * the two in agreement.
     */
    public User realmGet$author();
    public int realmGet$readStatus();
    public String realmGet$topicName();
    public double realmGet$latitude();
    public Date realmGet$featuredAt();
    public String realmGet$groupId();
    public String realmGet$imageThumbnailUrl();
    /**
     * The message carries three separate long timestamps, for itself and for its thread, and the
     * interface does not relate or order them.
     */
    public long realmGet$threadRealTimestamp();
    public RealmList<ChatMessageLink> realmGet$links();
    public long realmGet$threadLastMessageTimestamp();
    public String realmGet$eventId();
    public Date realmGet$updatedAt();
    public String realmGet$id();
    public boolean realmGet$mentioningMe();
    public int realmGet$imageHeight();
    public String realmGet$uploadId();
    public long realmGet$timestamp();
    /**
     * membersWhoRead is a RealmList of ChatGroupMember objects, separate from the int readStatus,
     * so either can change without the other.
     */
    public RealmList<ChatGroupMember> realmGet$membersWhoRead();
    public void realmSet$authorId(String value);
    public void realmSet$type(String value);
    public void realmSet$threadId(String value);
    public void realmSet$imageWidth(int value);
    public void realmSet$featured(boolean value);
    public void realmSet$status(int value);
    public void realmSet$content(String value);
    public void realmSet$imageLargeUrl(String value);
    public void realmSet$replyMessageInvitationId(String value);
    public void realmSet$longitude(double value);
    public void realmSet$replyCount(int value);
    public void realmSet$threadLastMessage(boolean value);
    public void realmSet$subtype(String value);
    public void realmSet$threadRoot(boolean value);
    public void realmSet$communityId(String value);
    public void realmSet$replyMessageEventId(String value);
    public void realmSet$reactions(RealmList<ChatReaction> value);
    public void realmSet$author(User value);
    public void realmSet$readStatus(int value);
    public void realmSet$topicName(String value);
    public void realmSet$latitude(double value);
    public void realmSet$featuredAt(Date value);
    public void realmSet$groupId(String value);
    public void realmSet$imageThumbnailUrl(String value);
    public void realmSet$threadRealTimestamp(long value);
    public void realmSet$links(RealmList<ChatMessageLink> value);
    public void realmSet$threadLastMessageTimestamp(long value);
    public void realmSet$eventId(String value);
    public void realmSet$updatedAt(Date value);
    public void realmSet$id(String value);
    public void realmSet$mentioningMe(boolean value);
    public void realmSet$imageHeight(int value);
    public void realmSet$uploadId(String value);
    public void realmSet$timestamp(long value);
    public void realmSet$membersWhoRead(RealmList<ChatGroupMember> value);
}
