/*
 * Persists a named topic that belongs to a community in Realm. Two static lookups return null
 * instead of querying when the Realm is null or closed, or when the id fails
 * TextUtils.safeNullCheck. Getters and setters pass through the realmGet$ and realmSet$ accessors,
 * which hold the fields.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.CommunityTopicRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

public class CommunityTopic extends RealmObject implements CommunityTopicRealmProxyInterface {

    private String id;
    private String name;
    /**
     * Links the topic to its community by id; findAllByCommunityId filters on this field.
     */
    private String communityId;

    public static final String EXTRA_TOPIC_ID = "extra_topic_id";

    public String getId() {
        return realmGet$id();
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getCommunityId() {
        return realmGet$communityId();
    }

    public void setCommunityId(String communityId) {
        realmSet$communityId(communityId);
    }

    /**
     * Looks a topic up by its id alone and returns the first match, or null.
     */
    public static CommunityTopic findById(String topicId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(topicId)) return null;

        return realm.where(CommunityTopic.class)
                .equalTo("id", topicId)
                .findFirst();
    }

    /**
     * Returns all topics of one community, sorted ascending by name, so "Art" comes before
     * "Music".
     */
    public static RealmResults<CommunityTopic> findAllByCommunityId(String communityId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(communityId)) return null;

        return realm.where(CommunityTopic.class)
                .equalTo("communityId", communityId)
                .findAllSorted("name", Sort.ASCENDING);
    }

    @Override
    public String realmGet$communityId() {
        return communityId;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$communityId(String communityId) {
        this.communityId = communityId;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }
}
