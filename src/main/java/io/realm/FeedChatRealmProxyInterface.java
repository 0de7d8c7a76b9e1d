/*
 * Declares paired accessors for a stored feed chat entry with text, type, author name, image URL,
 * location and an activity timestamp.
 */
package io.realm;

public interface FeedChatRealmProxyInterface {
    /**
     * latitude and longitude are primitive doubles with no null state.
     */
    public double realmGet$latitude();
    public long realmGet$activityTimestamp();
    public double realmGet$longitude();
    public String realmGet$text();
    public String realmGet$type();
    public String realmGet$authorFullname();
    public String realmGet$imageUrl();
    public void realmSet$latitude(double value);
    public void realmSet$activityTimestamp(long value);
    public void realmSet$longitude(double value);
    public void realmSet$text(String value);
    public void realmSet$type(String value);
    public void realmSet$authorFullname(String value);
    public void realmSet$imageUrl(String value);
}
