/*
 * Declares paired accessors for a stored message reaction record.
 */
package io.realm;

import io.quarafen.quarafen.model.RealmString;

public interface ChatReactionRealmProxyInterface {
    public String realmGet$emojiValue();
    public String realmGet$emojiName();
    public String realmGet$messageId();
    public int realmGet$count();
    public boolean realmGet$mine();
    /**
     * userIds is a RealmList of RealmString objects rather than of String. count is a separate int
     * that this interface does not tie to the list size.
     */
    public RealmList<RealmString> realmGet$userIds();
    public void realmSet$emojiValue(String value);
    public void realmSet$emojiName(String value);
    public void realmSet$messageId(String value);
    public void realmSet$count(int value);
    public void realmSet$mine(boolean value);
    public void realmSet$userIds(RealmList<RealmString> value);
}
