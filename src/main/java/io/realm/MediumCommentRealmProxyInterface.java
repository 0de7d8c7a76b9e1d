/*
 * Accessors for a stored comment on a medium, tied to it through mediumId. It holds string content
 * and state and Date created and updated stamps. The author's details are kept in the record as
 * userId, first and last names, an avatar URL and a boolean userAppUser flag, not as a link to a
 * user object.
 */
package io.realm;

import java.util.Date;

public interface MediumCommentRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$mediumId();
    public void realmSet$mediumId(String value);
    public String realmGet$content();
    public void realmSet$content(String value);
    public String realmGet$state();
    public void realmSet$state(String value);
    public Date realmGet$createdAt();
    public void realmSet$createdAt(Date value);
    public Date realmGet$updatedAt();
    public void realmSet$updatedAt(Date value);
    public String realmGet$userId();
    public void realmSet$userId(String value);
    public String realmGet$userFirstname();
    public void realmSet$userFirstname(String value);
    public String realmGet$userLastname();
    public void realmSet$userLastname(String value);
    public String realmGet$userAvatarUrl();
    public void realmSet$userAvatarUrl(String value);
    /**
     * userAppUser is a primitive boolean, so it reads false until it is set.
     */
    public boolean realmGet$userAppUser();
    public void realmSet$userAppUser(boolean value);
}
