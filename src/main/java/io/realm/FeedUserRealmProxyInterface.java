/*
 * Accessors for a stored feed user: a string id, an avatar URL and first and last names, a boolean
 * appUser flag and a long activityTimestamp that reads 0 until set.
 */
package io.realm;

public interface FeedUserRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$avatarUrl();
    public void realmSet$avatarUrl(String value);
    public String realmGet$firstname();
    public void realmSet$firstname(String value);
    public String realmGet$lastname();
    public void realmSet$lastname(String value);
    public boolean realmGet$appUser();
    public void realmSet$appUser(boolean value);
    public long realmGet$activityTimestamp();
    public void realmSet$activityTimestamp(long value);
}
