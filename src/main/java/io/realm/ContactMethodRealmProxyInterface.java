/*
 * Declares paired accessors for a stored contact method record: its type, value, label, country
 * code, hash, verified and app user flags, userId and update time.
 */
package io.realm;

import java.util.Date;

public interface ContactMethodRealmProxyInterface {
    public String realmGet$type();
    public String realmGet$quarafenUsername();
    public boolean realmGet$appUser();
    public String realmGet$value();
    public boolean realmGet$verified();
    public String realmGet$label();
    public String realmGet$countryCode();
    public Date realmGet$updatedAt();
    /**
     * hash and value are separate Strings, so this interface does not derive one from the other.
     */
    public String realmGet$hash();
    public String realmGet$userId();
    public void realmSet$type(String value);
    public void realmSet$quarafenUsername(String value);
    public void realmSet$appUser(boolean value);
    public void realmSet$value(String value);
    public void realmSet$verified(boolean value);
    public void realmSet$label(String value);
    public void realmSet$countryCode(String value);
    public void realmSet$updatedAt(Date value);
    public void realmSet$hash(String value);
    public void realmSet$userId(String value);
}
