/*
 * Stores a place as a Realm object keyed by googlePlaceId, together with address parts, a
 * formatted address and coordinates. getSimplifiedAddress builds a short label from the address
 * parts. equals and hashCode look only at the place id, so two locations are the same when their
 * ids match, whatever their other fields hold. The three EXTRA_ constants are plain string keys,
 * not stored fields.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Location extends RealmObject {
    public static final String EXTRA_LOCATION_ID = "extra_location_id";
    public static final String EXTRA_LOCATION_CUSTOM_NAME = "extra_location_custom_name";
    public static final String EXTRA_LOCATION_NO_ADDRESS = "extra_location_no_address";

    /**
     * This is the primary key of the Realm table, so two stored locations cannot share an id. The
     * name-and-address constructor leaves it null.
     */
    @PrimaryKey
    private String googlePlaceId;
    private String name;
    private String street;
    private String city;
    private String state;
    private String postalCode;
    private String country;
    private String formattedAddress;
    /**
     * Coordinates default to 0, so a location whose coordinates were never set reads as 0, 0
     * rather than as missing.
     */
    private double latitude = 0;
    private double longitude = 0;

    public Location() {
    }

    /**
     * Sets only the name and formatted address. With no place id, such a location equals no other
     * object under equals below.
     */
    public Location(String name, String formattedAddress) {
        this.name = name;
        this.formattedAddress = formattedAddress;
    }

    public String getGooglePlaceId() {
        return googlePlaceId;
    }

    public void setGooglePlaceId(String googlePlaceId) {
        this.googlePlaceId = googlePlaceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Uses the most specific part available. The street alone wins if it passes safeNullCheck.
     * Otherwise city is joined with state, or with country, or stands alone. Without a city, state
     * is joined with country or stands alone. Example: no street, city "Austin", state "TX" gives "Austin TX".
     * When street, city and state all fail the check, country is returned as it is, so the result
     * can be null or empty.
     */
    public String getSimplifiedAddress() {
        String simplifiedAddress;

        if (TextUtils.safeNullCheck(street))
            simplifiedAddress = street;
        else {
            if (TextUtils.safeNullCheck(city)) {
                if (TextUtils.safeNullCheck(state))
                    simplifiedAddress = city + " " + state;
                else if (TextUtils.safeNullCheck(country))
                    simplifiedAddress = city + " " + country;
                else
                    simplifiedAddress = city;
            } else {
                if (TextUtils.safeNullCheck(state)) {
                    simplifiedAddress = TextUtils.safeNullCheck(country) ? state + " " + country : state;
                } else
                    simplifiedAddress = country;
            }
        }

        return simplifiedAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        // isAssignableFrom lets an instance of a Location subclass compare as a Location too.
        if (!Location.class.isAssignableFrom(o.getClass()))
            return false;

        final Location other = (Location) o;
        // A null place id on either side makes the result false, even when an object is compared
        // with itself. Two non-null ids decide the result by string equality alone.
        return (googlePlaceId != null && other.getGooglePlaceId() != null)
                && googlePlaceId.equals(other.getGooglePlaceId());
    }

    @Override
    public int hashCode() {
        // This stays consistent with equals: equal locations share a non-null id and so the same
        // hash, and every location without an id hashes to 0.
        return googlePlaceId == null ? 0 : googlePlaceId.hashCode();
    }

    @Override
    public String toString() {
        // String concatenation prints unset text fields as "null" and unset coordinates as 0.0.
        return "Location["
                + "placeId: " + googlePlaceId
                + ", name: " + name
                + ", street: " + street
                + ", city: " + city
                + ", state: " + state
                + ", postal code: " + postalCode
                + ", country: " + country
                + ", formatted address: " + formattedAddress
                + ", latitude: " + latitude
                + ", longitude: " + longitude + "]";
    }
}
