/*
 * Accessors for a stored imported contact: a string id, type, value, first name and last name, and
 * a long timestamp that reads 0 until set.
 */
package io.realm;

public interface ImportedContactRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$type();
    public void realmSet$type(String value);
    public String realmGet$value();
    public void realmSet$value(String value);
    public String realmGet$firstname();
    public void realmSet$firstname(String value);
    public String realmGet$lastname();
    public void realmSet$lastname(String value);
    public long realmGet$timestamp();
    public void realmSet$timestamp(long value);
}
