/*
 * Declares paired accessors for a stored emoji record.
 */
package io.realm;

public interface EmojiRealmProxyInterface {
    public String realmGet$category();
    public String realmGet$value();
    public String realmGet$key();
    public boolean realmGet$frequentlyUsed();
    public int realmGet$sortOrder();
    /**
     * usedCount is an int separate from the frequentlyUsed flag, and the interface does not derive
     * one from the other.
     */
    public int realmGet$usedCount();
    public void realmSet$category(String value);
    public void realmSet$value(String value);
    public void realmSet$key(String value);
    public void realmSet$frequentlyUsed(boolean value);
    public void realmSet$sortOrder(int value);
    public void realmSet$usedCount(int value);
}
