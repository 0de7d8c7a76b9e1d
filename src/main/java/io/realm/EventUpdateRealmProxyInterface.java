/*
 * Declares paired accessors for a stored event update record: its message, update time, id,
 * eventId String and a direct link to its author User.
 */
package io.realm;

import io.quarafen.quarafen.model.User;

import java.util.Date;

public interface EventUpdateRealmProxyInterface {
    public String realmGet$eventId();
    public String realmGet$message();
    public User realmGet$author();
    public Date realmGet$updatedAt();
    public String realmGet$id();
    public void realmSet$eventId(String value);
    public void realmSet$message(String value);
    public void realmSet$author(User value);
    public void realmSet$updatedAt(Date value);
    public void realmSet$id(String value);
}
