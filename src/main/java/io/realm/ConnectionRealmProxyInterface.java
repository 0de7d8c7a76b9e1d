/*
 * Declares paired accessors for a stored connection record with names, avatar, flags, a strength
 * value, a linked primary contact method and a list of shared events.
 */
package io.realm;

import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.model.RealmString;

public interface ConnectionRealmProxyInterface {
    public String realmGet$firstname();
    public String realmGet$lastname();
    public boolean realmGet$appUser();
    public String realmGet$connectedWithUserId();
    public String realmGet$avatarSmallUrl();
    /**
     * primaryContactMethod is a direct link to a ContactMethod object and may be null.
     */
    public ContactMethod realmGet$primaryContactMethod();
    public int realmGet$connectionStrength();
    public String realmGet$sharedEventsOverview();
    /**
     * sharedEvents is a RealmList of RealmString objects stored beside the sharedEventsOverview
     * String, and nothing here keeps the two in step.
     */
    public RealmList<RealmString> realmGet$sharedEvents();
    public boolean realmGet$verified();
    public String realmGet$userId();
    public boolean realmGet$messageable();
    public void realmSet$firstname(String value);
    public void realmSet$lastname(String value);
    public void realmSet$appUser(boolean value);
    public void realmSet$connectedWithUserId(String value);
    public void realmSet$avatarSmallUrl(String value);
    public void realmSet$primaryContactMethod(ContactMethod value);
    public void realmSet$connectionStrength(int value);
    public void realmSet$sharedEventsOverview(String value);
    public void realmSet$sharedEvents(RealmList<RealmString> value);
    public void realmSet$verified(boolean value);
    public void realmSet$userId(String value);
    public void realmSet$messageable(boolean value);
}
