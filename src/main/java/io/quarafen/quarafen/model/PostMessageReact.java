/*
 * Defines a stored emoji reaction on a message: the emoji's value and name, a count, a mine flag
 * and the list of reacting user ids. The class holds data through getters and setters and adds a
 * findById lookup.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;

public class PostMessageReact extends RealmObject {
    private String id;
    private String messageId;
    private String emojiValue;
    private String emojiName;
    /**
     * The count is stored on its own; nothing in this class keeps it equal to the size of userIds.
     */
    private int count;
    private boolean mine;
    private RealmList<RealmString> userIds;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getEmojiValue() {
        return emojiValue;
    }

    public void setEmojiValue(String emojiValue) {
        this.emojiValue = emojiValue;
    }

    public String getEmojiName() {
        return emojiName;
    }

    public void setEmojiName(String emojiName) {
        this.emojiName = emojiName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isMine() {
        return mine;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public RealmList<RealmString> getUserIds() {
        return userIds;
    }

    public void setUserIds(RealmList<RealmString> userIds) {
        this.userIds = userIds;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Uses the same lookup as the other models: the first match on "id", or null for a null or
     * closed realm, an id that TextUtils.safeNullCheck rejects, or no match.
     */
    public static PostMessageReact findById(
            final String id,
            final Realm realm) {
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(id)) {
            RealmQuery<PostMessageReact> query = realm.where(PostMessageReact.class);
            // Add query conditions:
            query.equalTo("id", id);
            return query.findFirst();
        }
        return null;
    }
}
