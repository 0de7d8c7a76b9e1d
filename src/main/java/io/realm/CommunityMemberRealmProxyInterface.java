/*
 * Declares paired accessors for a stored community member record: names, bio, avatar, title, role,
 * join date and the communityId String it belongs to.
 */
package io.realm;

import io.quarafen.quarafen.model.User;

import java.util.Date;

public interface CommunityMemberRealmProxyInterface {
    /**
     * nameForSort is stored apart from name, firstName and lastName, so a writer must set it
     * separately when those change.
     */
    public String realmGet$nameForSort();
    public String realmGet$title();
    public String realmGet$communityId();
    public String realmGet$id();
    public String realmGet$avatarUrl();
    public String realmGet$bio();
    /**
     * user is a direct link to a User object, while userId holds an id String; both exist, and
     * nothing here keeps them matched.
     */
    public User realmGet$user();
    public String realmGet$userId();
    public Date realmGet$joinedAt();
    public String realmGet$firstName();
    public String realmGet$lastName();
    public String realmGet$role();
    public String realmGet$name();
    public void realmSet$nameForSort(String value);
    public void realmSet$title(String value);
    public void realmSet$communityId(String value);
    public void realmSet$id(String value);
    public void realmSet$avatarUrl(String value);
    public void realmSet$bio(String value);
    public void realmSet$user(User value);
    public void realmSet$userId(String value);
    public void realmSet$joinedAt(Date value);
    public void realmSet$firstName(String value);
    public void realmSet$lastName(String value);
    public void realmSet$role(String value);
    public void realmSet$name(String value);
}
