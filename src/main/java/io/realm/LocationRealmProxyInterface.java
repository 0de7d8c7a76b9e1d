/*
 * Accessors for a stored location: a string name and address parts (street, city, state, country,
 * postal code), a Google place id, a formatted address, and a double latitude and longitude.
 */
package io.realm;

public interface LocationRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$street();
    public void realmSet$street(String value);
    public String realmGet$city();
    public void realmSet$city(String value);
    public String realmGet$state();
    public void realmSet$state(String value);
    public String realmGet$country();
    public void realmSet$country(String value);
    public String realmGet$postalCode();
    public void realmSet$postalCode(String value);
    /**
     * The coordinates are primitive doubles, so a location whose coordinates were never set still
     * reads 0.0, 0.0 rather than null.
     */
    public double realmGet$latitude();
    public void realmSet$latitude(double value);
    public double realmGet$longitude();
    public void realmSet$longitude(double value);
    public String realmGet$googlePlaceId();
    public void realmSet$googlePlaceId(String value);
    public String realmGet$formattedAddress();
    public void realmSet$formattedAddress(String value);
}
