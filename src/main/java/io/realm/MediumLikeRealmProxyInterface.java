/*
 * Accessors for a stored like of a medium. It holds the ids of the like, the medium and the user,
 * Date created and updated stamps, and the liking user's names, avatar URL and app-user flag, kept
 * as plain fields in the record rather than as a link.
 */
package io.realm;

import java.util.Date;

public interface MediumLikeRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$mediumId();
    public void realmSet$mediumId(String value);
    public String realmGet$userId();
    public void realmSet$userId(String value);
    public Date realmGet$createdAt();
    public void realmSet$createdAt(Date value);
    public Date realmGet$updatedAt();
    public void realmSet$updatedAt(Date value);
    public String realmGet$userFirstname();
    public void realmSet$userFirstname(String value);
    public String realmGet$userLastname();
    public void realmSet$userLastname(String value);
    public String realmGet$userAvatarUrl();
    public void realmSet$userAvatarUrl(String value);
    public boolean realmGet$userAppUser();
    public void realmSet$userAppUser(boolean value);
}
