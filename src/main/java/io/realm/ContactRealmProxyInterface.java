/*
 * Declares paired accessors for a stored contact record: names, display name, photo URI, a typed
 * data value with its label, a verified flag and a user id.
 */
package io.realm;

public interface ContactRealmProxyInterface {
    public String realmGet$photoUri();
    public String realmGet$dataType();
    public String realmGet$lastname();
    public String realmGet$firstname();
    public String realmGet$dataValue();
    public String realmGet$id();
    public String realmGet$displayName();
    public String realmGet$dataLabel();
    /**
     * This boolean accessor pair keeps the is prefix in its names, realmGet$isVerified and
     * realmSet$isVerified, unlike the boolean accessors in the other interfaces here.
     */
    public boolean realmGet$isVerified();
    public String realmGet$userId();
    public void realmSet$photoUri(String value);
    public void realmSet$dataType(String value);
    public void realmSet$lastname(String value);
    public void realmSet$firstname(String value);
    public void realmSet$dataValue(String value);
    public void realmSet$id(String value);
    public void realmSet$displayName(String value);
    public void realmSet$dataLabel(String value);
    public void realmSet$isVerified(boolean value);
    public void realmSet$userId(String value);
}
