package io.quarafen.quarafen.model;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * Type codes are single bits so that several can be combined into one mask for isSectionVisible,
 * but each entity stores exactly one of them, because every query here compares type with equalTo.
 * USERS and IMPORTED_CONTACTS are declared out of order but stay distinct (128 and 256). UNKNOWN
 * is -1, which has every bit set.
 */
public class SearchableEntity extends RealmObject {
    public static final int UNKNOWN = -1;
    public static final int CONTACTS = 1;
    public static final int CONNECTIONS = 1 << 1;
    public static final int GROUPS = 1 << 2;
    public static final int EVENTS = 1 << 3;
    public static final int FRIENDS = 1 << 4;
    public static final int MEMBERS = 1 << 5;
    public static final int INVITATIONS = 1 << 6;
    public static final int IMPORTED_CONTACTS = 1 << 8;
    public static final int USERS = 1 << 7;
    public static final int GROUPSMEMBER = 1 << 9;

    @PrimaryKey
    private String externalId;
    private RealmList<RealmString> keywords;
    private long timestamp;
    private int type;
    private String name;
    private long contactId;
    private String contactUri;
    private boolean messageable;
    private boolean hidden;
    private String firstname;
    private String lastname;
    private ContactMethod contactMethod;
    private String formattedSubtitle;
    private String communityId;
    private String communityMemberId;

    private boolean appUserBis;
    private String contactMethodTypeBis;

    private String photoUrl;

    public SearchableEntity() {
        setHidden(false);
    }

    public String getExternalId() {
        return externalId;
    }
    public void setExternalId(final String externalId) {
        this.externalId = externalId;
    }

    public int getType() {
        return type;
    }
    public void setType(final int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }
    public void setName(final String name) {
        this.name = name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(final String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getFormattedSubtitle() {
        return formattedSubtitle;
    }
    public void setFormattedSubtitle(final String formattedSubtitle) {
        this.formattedSubtitle = formattedSubtitle;
    }

    public boolean isMessageable() {
        return messageable;
    }
    public void setMessageable(final boolean messageable) {
        this.messageable = messageable;
    }

    public RealmList<RealmString> getKeywords() {
        return keywords;
    }
    public void setKeywords(final RealmList<RealmString> keywords) {
        this.keywords = keywords;
    }

    public long getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isHidden() {
        return hidden;
    }
    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    public long getContactId() {
        return contactId;
    }
    public void setContactId(final long contactId) {
        this.contactId = contactId;
    }

    public String getContactUri() {
        return contactUri;
    }
    public void setContactUri(final String contactUri) {
        this.contactUri = contactUri;
    }

    public String getFirstname() {
        return firstname;
    }
    public void setFirstname(final String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }
    public void setLastname(final String lastname) {
        this.lastname = lastname;
    }

    public ContactMethod getContactMethod() {
        return contactMethod;
    }
    public void setContactMethod(final ContactMethod contactMethod) {
        this.contactMethod = contactMethod;
    }

    /**
     * Returns null when realm is null or closed, when id fails TextUtils.safeNullCheck, or when no
     * row matches. Any type can match, unlike the typed finders below.
     */
    public static SearchableEntity findById(final String id, final Realm realm) {
        return realm != null && !realm.isClosed() && TextUtils.safeNullCheck(id)
               ? realm.where(SearchableEntity.class).equalTo("externalId", id).findFirst() : null;
    }

    public static SearchableEntity findConnectionById(final String userId, final Realm realm) {
        return realm != null && !realm.isClosed() && TextUtils.safeNullCheck(userId)
               ? realm.where(SearchableEntity.class).equalTo("type", CONNECTIONS).equalTo("externalId", userId).findFirst()
               : null;
    }

    public static SearchableEntity findEventById(final String eventId, final Realm realm) {
        return realm != null && !realm.isClosed() && TextUtils.safeNullCheck(eventId)
               ? realm.where(SearchableEntity.class).equalTo("type", EVENTS).equalTo("externalId", eventId).findFirst()
               : null;
    }

    public static SearchableEntity findContactByUserId(final String userId, final Realm realm) {
        return realm != null && !realm.isClosed() && TextUtils.safeNullCheck(userId)
               ? realm.where(SearchableEntity.class).equalTo("type", CONTACTS).equalTo("contactMethod.userId", userId).findFirst()
               : null;
    }

    /**
     * Phone numbers match exactly here, whereas keyword search uses contains on
     * contactMethod.value.
     */
    public static SearchableEntity findContactByPhone(final String phone, final Realm realm) {
        return realm != null && !realm.isClosed() && TextUtils.safeNullCheck(phone)
               ? realm.where(SearchableEntity.class).equalTo("type", CONTACTS)
                      .equalTo("contactMethod.type", "PhoneNumberContactMethod").equalTo("contactMethod.value", phone).findFirst()
               : null;
    }

    public static SearchableEntity findContactByHash(final String hash, final Realm realm) {
        return realm != null && !realm.isClosed() && TextUtils.safeNullCheck(hash)
               ? realm.where(SearchableEntity.class).equalTo("type", CONTACTS).equalTo("contactMethod.hash", hash).findFirst() : null;
    }


    public static void deleteAllContacts(final Realm realm) {
        if (realm != null && !realm.isClosed()) {
            realm.where(SearchableEntity.class).equalTo("type", CONTACTS).findAll().deleteAllFromRealm();
        }
    }

    public static void deleteAllGroups(final Realm realm) {
        if (realm != null && !realm.isClosed()) {
            realm.where(SearchableEntity.class).equalTo("type", GROUPS).findAll().deleteAllFromRealm();
        }
    }

    /**
     * Removes every GROUPSMEMBER row of the given community, not a single member.
     */
    public static void deleteGroupMember(final String communityId, final Realm realm) {
        if (realm != null && !realm.isClosed()) {
            realm.where(SearchableEntity.class).equalTo("type", GROUPSMEMBER).equalTo("communityId", communityId).findAll()
                 .deleteAllFromRealm();
        }
    }

    public static RealmResults<SearchableEntity> findAllByType(final int type, final String keyword, final boolean onlyPhone,
                                                               final Realm realm) {
        return findAllByType(type, keyword, onlyPhone, null, null, realm);
    }

    public static RealmResults<SearchableEntity> findAllByType(final int type, final String keyword, final boolean onlyPhone,
                                                               final List<User> excludeUsers, final String excludeEventId, final Realm realm) {
        return findAllByType(type, keyword, onlyPhone, false, excludeUsers, excludeEventId, realm);
    }

    /**
     * Returns null, not an empty result, when realm is null or closed. Hidden entries are always
     * excluded.
     */
    public static RealmResults<SearchableEntity> findAllByType(final int type, final String keyword, final boolean onlyPhone,
                                                               final boolean onlyAppUser,
                                                               final List<User> excludeUsers, final String excludeEventId, final Realm realm) {
        if (realm != null && !realm.isClosed()) {
            // Default order is name A–Z, then app users before others (descending puts true
            // first), then contactMethodTypeBis descending. Both arrays must keep the same length.
            String[] sort = new String[] { "name", "appUserBis", "contactMethodTypeBis" };
            Sort[] sortOrder = new Sort[] { Sort.ASCENDING, Sort.DESCENDING, Sort.DESCENDING };
            if (type == GROUPS || type == EVENTS) {
                // Groups and events are sorted by timestamp only, newest first
                sort = new String[] { "timestamp" };
                sortOrder = new Sort[] { Sort.DESCENDING };
            }
            final RealmQuery<SearchableEntity> query = realm.where(SearchableEntity.class);
            query.equalTo("type", type).equalTo("hidden", false);
            // onlyPhone narrows only CONTACTS (phone contact method) and CONNECTIONS
            // (messageable); every other type ignores it.
            if (onlyPhone) {
                if (type == CONTACTS) {
                    query.equalTo("contactMethod.type", "PhoneNumberContactMethod");
                } else if (type == CONNECTIONS) {
                    query.equalTo("messageable", true);
                }
            }
            if(onlyAppUser){
                // Only the stored flag is checked, not the contact method's own app-user state
                // that isAppUser also reads.
                query.equalTo("appUserBis", true);
            }
            if (TextUtils.safeNullCheck(keyword)) {
                // At most three parts; the last keeps the remaining text with its spaces, so "ann
                // marie smith jr" gives "ann", "marie" and "smith jr". Each part adds its own
                // group and the groups are ANDed, so every part must match at least one field.
                final String[] parts = keyword.split(" ", 3);
                for (final String part : parts) {
                    query.beginGroup().beginsWith("name", part, Case.INSENSITIVE).or()
                         .beginsWith("firstname", part, Case.INSENSITIVE).or()
                         .beginsWith("lastname", part, Case.INSENSITIVE).or()
                         .contains("contactMethod.value", part, Case.INSENSITIVE).or()
                         .beginsWith("contactMethod.quarafenUsername", part, Case.INSENSITIVE).or()
                         .contains("keywords.value", part, Case.INSENSITIVE).endGroup();
                }
            }
            if (excludeUsers != null && excludeUsers.size() > 0) {
                for (final User excludeUser : excludeUsers) {
                    // Users with an id are excluded by externalId; only users without one fall
                    // back to their primary contact method value.
                    if (TextUtils.safeNullCheck(excludeUser.getId())) {
                        query.notEqualTo("externalId", excludeUser.getId());
                    } else if (excludeUser.getPrimaryContactMethod() != null) {
                        query.notEqualTo("contactMethod.value", excludeUser.getPrimaryContactMethod().getValue());
                    }
                }
            }
            // excludeEventId takes effect only for EVENTS queries.
            if (type == EVENTS && TextUtils.safeNullCheck(excludeEventId)) {
                query.notEqualTo("externalId", excludeEventId);
            }

            return query.findAllSorted(sort, sortOrder);
        }
        return null;
    }

    public static long countAllByType(final int type, final Realm realm) {
        return realm != null && !realm.isClosed()
               ? realm.where(SearchableEntity.class).equalTo("type", type).equalTo("hidden", false).count() : 0;
    }

    /**
     * Returns null, not all rows, when keyword fails the check. Unlike findAllByType, hidden
     * entries are not filtered out.
     */
    public static RealmResults<SearchableEntity> findAllContactsAndConnections(final String keyword, final boolean onlyPhone,
                                                                               final List<User> excludeUsers, final Realm realm) {
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(keyword)) {
            final String[] sort = new String[] { "name", "appUserBis", "contactMethodTypeBis" };
            final Sort[] sortOrder = new Sort[] { Sort.ASCENDING, Sort.DESCENDING, Sort.DESCENDING };

            final RealmQuery<SearchableEntity> query = realm.where(SearchableEntity.class);

            query.beginGroup().equalTo("type", CONTACTS).or().equalTo("type", CONNECTIONS).endGroup();
            if (onlyPhone) {
                // Applies to both types at once: a row passes if it has a phone contact method or
                // is messageable, whatever its type.
                query.beginGroup().equalTo("contactMethod.type", "PhoneNumberContactMethod").or().equalTo("messageable", true)
                     .endGroup();
            }

            if (TextUtils.safeNullCheck(keyword)) {
                final String[] parts = keyword.split(" ", 3);
                for (final String part : parts) {
                    query.beginGroup().beginsWith("name", part, Case.INSENSITIVE).or()
                         .beginsWith("firstname", part, Case.INSENSITIVE).or()
                         .beginsWith("lastname", part, Case.INSENSITIVE).or()
                         .contains("contactMethod.value", part, Case.INSENSITIVE).or()
                         .beginsWith("contactMethod.quarafenUsername", part, Case.INSENSITIVE).or()
                         .contains("keywords.value", part, Case.INSENSITIVE).endGroup();
                }
            }

            if (excludeUsers != null && excludeUsers.size() > 0) {
                for (final User excludeUser : excludeUsers) {
                    if (TextUtils.safeNullCheck(excludeUser.getId())) {
                        query.notEqualTo("externalId", excludeUser.getId());
                    } else if (excludeUser.getPrimaryContactMethod() != null) {
                        query.notEqualTo("contactMethod.value", excludeUser.getPrimaryContactMethod().getValue());
                    }
                }
            }

            return query.findAllSorted(sort, sortOrder);
        }
        return null;
    }

    /**
     * Searches only GROUPSMEMBER rows of one community and always leaves out the row whose
     * communityMemberId is currentUserId. Keywords match names and keywords only, not contact
     * method fields.
     */
    public static RealmResults<SearchableEntity> findAllChatGroupMember(final String keyword, final String communityId,
                                                                        final String currentUserId,
                                                                        final List<User> excludeUsers, final Realm realm) {
        if (realm != null && !realm.isClosed()) {
            final String[] sort = new String[] { "name", "appUserBis", "contactMethodTypeBis" };
            final Sort[] sortOrder = new Sort[] { Sort.ASCENDING, Sort.DESCENDING, Sort.DESCENDING };

            final RealmQuery<SearchableEntity> query = realm.where(SearchableEntity.class);
            query.equalTo("type", GROUPSMEMBER).equalTo("communityId", communityId)
                 .notEqualTo("communityMemberId", currentUserId);

            if (TextUtils.safeNullCheck(keyword)) {
                final String[] parts = keyword.split(" ", 3);
                for (final String part : parts) {
                    query.beginGroup().beginsWith("name", part, Case.INSENSITIVE).or()
                         .beginsWith("firstname", part, Case.INSENSITIVE).or()
                         .beginsWith("lastname", part, Case.INSENSITIVE).or()
                         .contains("keywords.value", part, Case.INSENSITIVE).endGroup();
                }
            }

            if (excludeUsers != null && excludeUsers.size() > 0) {
                for (final User excludeUser : excludeUsers) {
                    if (TextUtils.safeNullCheck(excludeUser.getId())) {
                        // For group members, user ids are compared with communityMemberId rather
                        // than externalId.
                        query.notEqualTo("communityMemberId", excludeUser.getId());
                    } else if (excludeUser.getPrimaryContactMethod() != null) {
                        query.notEqualTo("contactMethod.value", excludeUser.getPrimaryContactMethod().getValue());
                    }
                }
            }

            return query.findAllSorted(sort, sortOrder);
        }
        return null;
    }

    /**
     * Identity rests on externalId alone, matching equals; entities without one all hash to 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((externalId == null) ? 0 : externalId.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) return false;
        // isAssignableFrom also accepts subclasses, so a managed Realm proxy and an unmanaged
        // instance with the same externalId are equal.
        if (!SearchableEntity.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final SearchableEntity other = (SearchableEntity)obj;
        // An entity with a null externalId equals nothing, itself included.
        return this.externalId != null && this.externalId.equals(other.getExternalId());
    }

    @Override
    public String toString() {
        return "{type: " + type + ", name: " + name + ", externalId: " + externalId + ", firstname: " + firstname + ", lastname: " + lastname + ", appUser: " + isAppUser() + ", contactMethod" + contactMethod + "}";
    }

    /**
     * True if either the stored flag or the contact method says so, so after setAppUser(false)
     * this can still return true.
     */
    public boolean isAppUser() {
        return appUserBis || (contactMethod != null && contactMethod.isAppUser());
    }

    public void setAppUser(boolean appUser) {
        this.appUserBis = appUser;
    }

    public String getContactMethodTypeBis() {
        return contactMethodTypeBis;
    }

    public void setContactMethodTypeBis(String contactMethodTypeBis) {
        this.contactMethodTypeBis = contactMethodTypeBis;
    }

    public String getCommunityId() {
        return communityId;
    }

    public void setCommunityId(String communityId) {
        this.communityId = communityId;
    }

    public String getCommunityMemberId() {
        return communityMemberId;
    }

    public void setCommunityMemberId(String communityMemberId) {
        this.communityMemberId = communityMemberId;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View container;
        public View disabledOverlay;
        public TextView name, subtitle;

        public ViewHolder(final View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            disabledOverlay = itemView.findViewById(R.id.disabled_overlay);
            name = itemView.findViewById(R.id.name);
            subtitle = itemView.findViewById(R.id.subtitle);
        }

    }

    /**
     * True only when every bit of flag is set in allFlags, so flag 0 always passes and allFlags
     * UNKNOWN passes any flag.
     */
    public static boolean isSectionVisible(final int allFlags, final int flag) {
        return (allFlags & flag) == flag;
    }

}
