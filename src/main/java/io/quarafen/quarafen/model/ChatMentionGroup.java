package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Case;
import io.realm.ChatMentionGroupRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * A set of people that can be mentioned at once in a chat group (type "implicit_group" or
 * "user_group"), stored in Realm. ChatFragment replaces a group's rows each time the server sends
 * them; count is the number of people in the set.
 */
public class ChatMentionGroup extends RealmObject implements ChatMentionGroupRealmProxyInterface {

    private String id;
    private String groupId;
    private String type;
    private String name;
    private String infoText;
    private int count;

    public String getId() {
        return realmGet$id();
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public void setGroupId(String groupId) {
        realmSet$groupId(groupId);
    }

    public String getType() {
        return realmGet$type();
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getInfoText() {
        return realmGet$infoText();
    }

    public void setInfoText(String infoText) {
        realmSet$infoText(infoText);
    }

    public int getCount() {
        return realmGet$count();
    }

    public void setCount(int count) {
        realmSet$count(count);
    }

    /**
     * Deletes every mention group of the chat group; must run inside a write transaction. Does
     * nothing when a guard fails.
     */
    public static void deleteAllForGroup(String groupId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(groupId)) return;

        realm.where(ChatMentionGroup.class)
                .equalTo("groupId", groupId)
                .findAll()
                .deleteAllFromRealm();
    }

    /**
     * The chat group's mention groups whose name starts with the keyword, ignoring case, sorted by
     * name. An empty keyword matches all of them. Returns null when a guard fails.
     */
    public static RealmResults<ChatMentionGroup> findByNameForGroup(String groupId, String keyword, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(groupId) || keyword == null) return null;

        return realm.where(ChatMentionGroup.class)
                .equalTo("groupId", groupId)
                .beginsWith("name", keyword, Case.INSENSITIVE)
                .findAllSorted("name", Sort.ASCENDING);
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public int realmGet$count() {
        return count;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$infoText() {
        return infoText;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$groupId() {
        return groupId;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }

    @Override
    public void realmSet$count(int count) {
        this.count = count;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$infoText(String infoText) {
        this.infoText = infoText;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$groupId(String groupId) {
        this.groupId = groupId;
    }
}
