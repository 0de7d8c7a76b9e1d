/*
 * Holds one emoji reaction of a chat message as a Realm record with no primary key. It stores the
 * message id, the emoji value and name, a count, a mine flag and a list of user ids. Every field
 * is set and read through plain accessors over the realmGet$/realmSet$ pair. Nothing here checks
 * values or prevents two rows with the same message and emoji.
 */
package io.quarafen.quarafen.model;

import io.realm.ChatReactionRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * One emoji reaction on a chat message, the chat twin of PostMessageReact. count and mine are
 * stored as given, and nothing in this class keeps count in step with the size of userIds.
 */
public class ChatReaction extends RealmObject implements ChatReactionRealmProxyInterface {
    private String messageId;
    private String emojiValue;
    private String emojiName;
    /**
     * Setting count does not touch userIds or mine; each has to be written on its own.
     */
    private int count;
    private boolean mine;
    /**
     * On an unmanaged record this stays null until setUserIds runs. getUserIds returns the list
     * itself, so changing that list changes this record.
     */
    private RealmList<RealmString> userIds;

    public String getMessageId() {
        return realmGet$messageId();
    }

    public void setMessageId(String messageId) {
        realmSet$messageId(messageId);
    }

    public String getEmojiValue() {
        return realmGet$emojiValue();
    }

    public void setEmojiValue(String emojiValue) {
        realmSet$emojiValue(emojiValue);
    }

    public String getEmojiName() {
        return realmGet$emojiName();
    }

    public void setEmojiName(String emojiName) {
        realmSet$emojiName(emojiName);
    }

    public int getCount() {
        return realmGet$count();
    }

    public void setCount(int count) {
        realmSet$count(count);
    }

    public boolean isMine() {
        return realmGet$mine();
    }

    public void setMine(boolean mine) {
        realmSet$mine(mine);
    }

    public RealmList<RealmString> getUserIds() {
        return realmGet$userIds();
    }

    /**
     * This replaces the whole list rather than merging ids. On a managed record it needs an open
     * write transaction.
     */
    public void setUserIds(RealmList<RealmString> userIds) {
        realmSet$userIds(userIds);
    }

    /**
     * These methods use the fields only on an unmanaged instance. A managed proxy overrides them
     * to read and write the stored row.
     */
    @Override
    public String realmGet$emojiValue() {
        return emojiValue;
    }

    @Override
    public String realmGet$emojiName() {
        return emojiName;
    }

    @Override
    public String realmGet$messageId() {
        return messageId;
    }

    @Override
    public int realmGet$count() {
        return count;
    }

    @Override
    public boolean realmGet$mine() {
        return mine;
    }

    @Override
    public RealmList<RealmString> realmGet$userIds() {
        return userIds;
    }

    @Override
    public void realmSet$emojiValue(String emojiValue) {
        this.emojiValue = emojiValue;
    }

    @Override
    public void realmSet$emojiName(String emojiName) {
        this.emojiName = emojiName;
    }

    @Override
    public void realmSet$messageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public void realmSet$count(int count) {
        this.count = count;
    }

    @Override
    public void realmSet$mine(boolean mine) {
        this.mine = mine;
    }

    @Override
    public void realmSet$userIds(RealmList<RealmString> userIds) {
        this.userIds = userIds;
    }
}
