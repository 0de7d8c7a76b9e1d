/*
 * Persists one entry of a connection list in Realm: another person's name, avatar, flags, shared
 * events and primary contact method. The public getters and setters go through realmGet$ and
 * realmSet$ accessors backed by the private fields. The only query, findAllByUserId, returns the
 * rows whose connectedWithUserId equals the given id, ordered by first name and then last name. It
 * returns null without querying when the Realm is null or closed, or when the id fails
 * TextUtils.safeNullCheck.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.ConnectionRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

public class Connection extends RealmObject implements ConnectionRealmProxyInterface {

    /**
     * findAllByUserId does not filter on this field; that query uses connectedWithUserId instead.
     */
    private String userId;
    /**
     * For findAllByUserId this is the owning side: a user's list is every row whose value here
     * equals that user's id.
     */
    private String connectedWithUserId;
    /**
     * Stored as given. A new object holds 0 here until it is set, and its three boolean flags
     * start as false.
     */
    private int connectionStrength;
    private String firstname;
    private String lastname;
    private String avatarSmallUrl;
    private boolean appUser;
    private boolean verified;
    private boolean messageable;
    private String sharedEventsOverview;
    /**
     * List of RealmString objects. sharedEventsOverview is a separate string field, and this class
     * does not derive either one from the other.
     */
    private RealmList<RealmString> sharedEvents;
    /**
     * Single linked ContactMethod object; null until one is set.
     */
    private ContactMethod primaryContactMethod;

    public String getUserId() {
        return realmGet$userId();
    }

    public void setUserId(String userId) {
        realmSet$userId(userId);
    }

    public String getConnectedWithUserId() {
        return realmGet$connectedWithUserId();
    }

    public void setConnectedWithUserId(String connectedWithUserId) {
        realmSet$connectedWithUserId(connectedWithUserId);
    }

    public int getConnectionStrength() {
        return realmGet$connectionStrength();
    }

    public void setConnectionStrength(int connectionStrength) {
        realmSet$connectionStrength(connectionStrength);
    }

    public String getFirstname() {
        return realmGet$firstname();
    }

    public void setFirstname(String firstname) {
        realmSet$firstname(firstname);
    }

    public String getLastname() {
        return realmGet$lastname();
    }

    public void setLastname(String lastname) {
        realmSet$lastname(lastname);
    }

    public String getAvatarSmallUrl() {
        return realmGet$avatarSmallUrl();
    }

    public void setAvatarSmallUrl(String avatarSmallUrl) {
        realmSet$avatarSmallUrl(avatarSmallUrl);
    }

    public boolean isAppUser() {
        return realmGet$appUser();
    }

    public void setAppUser(boolean appUser) {
        realmSet$appUser(appUser);
    }

    public boolean isVerified() {
        return realmGet$verified();
    }

    public void setVerified(boolean verified) {
        realmSet$verified(verified);
    }

    public boolean isMessageable() {
        return realmGet$messageable();
    }

    public void setMessageable(boolean messageable) {
        realmSet$messageable(messageable);
    }

    public String getSharedEventsOverview() {
        return realmGet$sharedEventsOverview();
    }

    public void setSharedEventsOverview(String sharedEventsOverview) {
        realmSet$sharedEventsOverview(sharedEventsOverview);
    }

    public RealmList<RealmString> getSharedEvents() {
        return realmGet$sharedEvents();
    }

    public void setSharedEvents(RealmList<RealmString> sharedEvents) {
        realmSet$sharedEvents(sharedEvents);
    }

    public ContactMethod getPrimaryContactMethod() {
        return realmGet$primaryContactMethod();
    }

    public void setPrimaryContactMethod(ContactMethod primaryContactMethod) {
        realmSet$primaryContactMethod(primaryContactMethod);
    }

    /**
     * Built on each call from the stored first and last name by TextUtils.getFullname, so it
     * always reflects the latest setFirstname and setLastname with no extra field.
     */
    public String getFullname() {
        return TextUtils.getFullname(realmGet$firstname(), realmGet$lastname());
    }

    public static RealmResults<Connection> findAllByUserId(String userId, Realm realm) {
        // When the guard fails this returns null, not an empty result, so callers must check for
        // null.
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(userId)) return null;
        // fieldNames and sort are parallel arrays in which sort[i] applies to fieldNames[i], so
        // both must keep the same length. Rows compare by firstname first, and lastname only
        // breaks ties: "Ann Moss", "Bob Adams" and "Ann Lee" come back as "Ann Lee", "Ann Moss",
        // "Bob Adams".
        String[] fieldNames = new String[]{"firstname", "lastname"};
        Sort[] sort = new Sort[]{Sort.ASCENDING, Sort.ASCENDING};

        return realm.where(Connection.class)
                .equalTo("connectedWithUserId", userId)
                .findAllSorted(fieldNames, sort);
    }

    @Override
    public boolean realmGet$appUser() {
        return appUser;
    }

    @Override
    public String realmGet$avatarSmallUrl() {
        return avatarSmallUrl;
    }

    @Override
    public String realmGet$connectedWithUserId() {
        return connectedWithUserId;
    }

    @Override
    public int realmGet$connectionStrength() {
        return connectionStrength;
    }

    @Override
    public String realmGet$firstname() {
        return firstname;
    }

    @Override
    public String realmGet$lastname() {
        return lastname;
    }

    @Override
    public boolean realmGet$messageable() {
        return messageable;
    }

    @Override
    public ContactMethod realmGet$primaryContactMethod() {
        return primaryContactMethod;
    }

    /**
     * Typed as a raw RealmList; getSharedEvents hands the same object back as
     * RealmList<RealmString>.
     */
    @Override
    public RealmList realmGet$sharedEvents() {
        return sharedEvents;
    }

    @Override
    public String realmGet$sharedEventsOverview() {
        return sharedEventsOverview;
    }

    @Override
    public String realmGet$userId() {
        return userId;
    }

    @Override
    public boolean realmGet$verified() {
        return verified;
    }

    @Override
    public void realmSet$appUser(boolean appUser) {
        this.appUser = appUser;
    }

    @Override
    public void realmSet$avatarSmallUrl(String avatarSmallUrl) {
        this.avatarSmallUrl = avatarSmallUrl;
    }

    @Override
    public void realmSet$connectedWithUserId(String connectedWithUserId) {
        this.connectedWithUserId = connectedWithUserId;
    }

    @Override
    public void realmSet$connectionStrength(int connectionStrength) {
        this.connectionStrength = connectionStrength;
    }

    @Override
    public void realmSet$firstname(String firstname) {
        this.firstname = firstname;
    }

    @Override
    public void realmSet$lastname(String lastname) {
        this.lastname = lastname;
    }

    @Override
    public void realmSet$messageable(boolean messageable) {
        this.messageable = messageable;
    }

    @Override
    public void realmSet$primaryContactMethod(ContactMethod primaryContactMethod) {
        this.primaryContactMethod = primaryContactMethod;
    }

    /**
     * Accepts a raw RealmList, so a list of any element type compiles here; setSharedEvents is the
     * typed way in.
     */
    @Override
    public void realmSet$sharedEvents(RealmList sharedEvents) {
        this.sharedEvents = sharedEvents;
    }

    @Override
    public void realmSet$sharedEventsOverview(String sharedEventsOverview) {
        this.sharedEventsOverview = sharedEventsOverview;
    }

    @Override
    public void realmSet$userId(String userId) {
        this.userId = userId;
    }

    @Override
    public void realmSet$verified(boolean verified) {
        this.verified = verified;
    }
}
