/*
 * Declares paired accessors for a stored link record tied to an event by the eventId String, with
 * URL, short URL, title, image, sort order and update time.
 */
package io.realm;

import java.util.Date;

public interface EventLinkRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$imageUrl();
    public String realmGet$eventId();
    public String realmGet$shortUrl();
    public Date realmGet$updatedAt();
    public String realmGet$url();
    /**
     * sortOrder is a primitive int, so it has no null state.
     */
    public int realmGet$sortOrder();
    public String realmGet$title();
    public void realmSet$id(String value);
    public void realmSet$imageUrl(String value);
    public void realmSet$eventId(String value);
    public void realmSet$shortUrl(String value);
    public void realmSet$updatedAt(Date value);
    public void realmSet$url(String value);
    public void realmSet$sortOrder(int value);
    public void realmSet$title(String value);
}
