/*
 * Declares paired accessors for a stored mention group record.
 */
package io.realm;

public interface ChatMentionGroupRealmProxyInterface {
    public String realmGet$type();
    public int realmGet$count();
    public String realmGet$name();
    public String realmGet$infoText();
    public String realmGet$id();
    /**
     * groupId is a plain String, so the tie to a group is by matching id only.
     */
    public String realmGet$groupId();
    public void realmSet$type(String value);
    public void realmSet$count(int value);
    public void realmSet$name(String value);
    public void realmSet$infoText(String value);
    public void realmSet$id(String value);
    public void realmSet$groupId(String value);
}
