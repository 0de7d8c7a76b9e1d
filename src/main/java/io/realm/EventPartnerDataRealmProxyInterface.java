/*
 * Declares paired accessors for a stored key and value String pair, tied to an event only by the
 * eventId String.
 */
package io.realm;

public interface EventPartnerDataRealmProxyInterface {
    public String realmGet$key();
    public String realmGet$value();
    public String realmGet$eventId();
    public void realmSet$key(String value);
    public void realmSet$value(String value);
    public void realmSet$eventId(String value);
}
