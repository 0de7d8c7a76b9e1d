/*
 * Declares paired accessors for a stored topic record: its name, id and the communityId String it
 * belongs to.
 */
package io.realm;

public interface CommunityTopicRealmProxyInterface {
    public String realmGet$name();
    public String realmGet$communityId();
    public String realmGet$id();
    public void realmSet$name(String value);
    public void realmSet$communityId(String value);
    public void realmSet$id(String value);
}
