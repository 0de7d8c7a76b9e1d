/*
 * Declares the read and write accessors for a chat group member as Realm stores it. There is one
 * realmGet$ and one realmSet$ per field, with matching types, so a field added, renamed or retyped
 * here needs both halves changed together.
 */
package io.realm;

import java.util.Date;

public interface ChatGroupMemberRealmProxyInterface {
    public String realmGet$avatarUrl();
    public String realmGet$firstname();
    public String realmGet$lastname();
    public String realmGet$userId();
    public boolean realmGet$toAdd();
    public boolean realmGet$toDelete();
    public String realmGet$memberId();
    /**
     * Like the Strings, this Date can be null; the boolean, long and int fields have no empty
     * state.
     */
    public Date realmGet$updatedAt();
    public boolean realmGet$appUser();
    public boolean realmGet$verified();
    public String realmGet$phoneHash();
    public long realmGet$lastReadAtTimestamp();
    public String realmGet$phoneNumber();
    /**
     * A plain int, and this interface places no range on it.
     */
    public int realmGet$askToJoinStatus();
    public boolean realmGet$me();
    public String realmGet$countryCode();
    public void realmSet$avatarUrl(String value);
    public void realmSet$firstname(String value);
    public void realmSet$lastname(String value);
    public void realmSet$userId(String value);
    public void realmSet$toAdd(boolean value);
    public void realmSet$toDelete(boolean value);
    public void realmSet$memberId(String value);
    public void realmSet$updatedAt(Date value);
    public void realmSet$appUser(boolean value);
    public void realmSet$verified(boolean value);
    public void realmSet$phoneHash(String value);
    public void realmSet$lastReadAtTimestamp(long value);
    public void realmSet$phoneNumber(String value);
    public void realmSet$askToJoinStatus(int value);
    public void realmSet$me(boolean value);
    public void realmSet$countryCode(String value);
}
