/*
 * Holds one row of a guest list, where viewType picks the kind of row: a header, a guest item, a
 * co-host placeholder or a footer. Item rows are filled from an Invitation, and other rows come
 * from the constructor taking a type, a text and a count. The class is Parcelable: writeToParcel
 * packs the fields into one string array, one int array and one boolean array, and the Parcel
 * constructor reads them back by position. Both sides must therefore keep the same field order and
 * the same array lengths.
 */
package io.quarafen.quarafen.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Guest implements Parcelable{
    /**
     * These are the values stored in viewType. TYPE_HEADER is 0, so a Guest built with the
     * no-argument constructor, or from a null invitation, reads as a header row.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_COHOST_PLACEHOLDER = 2;
    public static final int TYPE_FOOTER = 3;

    private String customUniqueId;
    private String userId;
    private String contactMethodDisplayName;
    private String contactMethod;
    private String state;
    private boolean isVerified;
    private boolean isAppUser;
    private String fullname;
    private String subtitle;
    private String photoUri;
    private int viewType;
    private int additionalAdults;
    private int additionalKids;
    private int headerCount;
    private boolean isHost;
    private boolean isCoHost;
    private boolean ableToCoHost;
    private boolean unnamed;

    public Guest() {}

    /**
     * Builds a row that is not a guest item. Only viewType, fullname and headerCount are set, and
     * every other field keeps its default of null, zero or false.
     */
    public Guest(int type, String fullname, int count) {
        this.viewType = type;
        this.fullname = fullname;
        this.headerCount = count;
    }

    /**
     * Copies an invitation into an item row. A null invitation leaves every field at its default,
     * including viewType 0, which is TYPE_HEADER.
     */
    public Guest(Invitation invitation) {
        if (invitation != null) {
            customUniqueId = invitation.getCustomUniqueId();
            userId = invitation.getGuestId();
            // A failed delivery takes precedence, so state is "delivery_failed" whatever the
            // invitation's RSVP state holds.
            if ("delivery_failed".equals(invitation.getDeliveryState())) {
                state = "delivery_failed";
            }else {
                state = invitation.getRsvpState();
            }
            isVerified = invitation.isVerified();
            isAppUser = invitation.isAppUser();
            fullname = invitation.getDisplayedFullname();
            photoUri = invitation.getPhotoUri();
            // Extra adults and kids are copied only for accepted guests. For any other state,
            // including a failed delivery, both stay 0. For example, a declined invitation with
            // guest count 2 yields additionalAdults 0.
            if ("accepted".equals(state)) {
                additionalAdults = invitation.getGuestCount();
                additionalKids = invitation.getChildCount();
            }
            viewType = TYPE_ITEM;
            isHost = invitation.isHost();
            isCoHost = invitation.isCoHost();
            contactMethodDisplayName = invitation.getContactMethodDisplayName();
            // contactMethod keeps only the type name of the invitation's contact method. Without a
            // contact method, contactMethod stays null and ableToCoHost stays false.
            if (invitation.getContactMethod() != null) {
                contactMethod = invitation.getContactMethod().getType();
                // Co-hosting is allowed only when the contact method type is exactly
                // "PhoneNumberContactMethod". Any other type gives false.
                ableToCoHost = "PhoneNumberContactMethod".equals(invitation.getContactMethod().getType());
            }
        }
    }

    public String getCustomUniqueId() {
        return customUniqueId;
    }

    public void setCustomUniqueId(String customUniqueId) {
        this.customUniqueId = customUniqueId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getContactMethodDisplayName() {
        return contactMethodDisplayName;
    }

    public void setContactMethodDisplayName(String contactMethodDisplayName) {
        this.contactMethodDisplayName = contactMethodDisplayName;
    }

    public String getContactMethod() {
        return contactMethod;
    }

    public void setContactMethod(String contactMethod) {
        this.contactMethod = contactMethod;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }

    public boolean isAppUser() {
        return isAppUser;
    }

    public void setAppUser(boolean appUser) {
        isAppUser = appUser;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public int getAdditionalAdults() {
        return additionalAdults;
    }

    public void setAdditionalAdults(int additionalAdults) {
        this.additionalAdults = additionalAdults;
    }

    public int getAdditionalKids() {
        return additionalKids;
    }

    public void setAdditionalKids(int additionalKids) {
        this.additionalKids = additionalKids;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getHeaderCount() {
        return headerCount;
    }

    public void setHeaderCount(int headerCount) {
        this.headerCount = headerCount;
    }

    public boolean isHost() {
        return isHost;
    }

    public void setHost(boolean host) {
        isHost = host;
    }

    public boolean isCoHost() {
        return isCoHost;
    }

    public void setCoHost(boolean coHost) {
        isCoHost = coHost;
    }

    public boolean isAbleToCoHost() {
        return ableToCoHost;
    }

    public void setAbleToCoHost(boolean ableToCoHost) {
        this.ableToCoHost = ableToCoHost;
    }

    public boolean isUnnamed() {
        return unnamed;
    }

    public void setUnnamed(boolean unnamed) {
        this.unnamed = unnamed;
    }

    /**
     * Returns 0 because none of the flattened fields holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads indices 0 to 7 of this array back in the same order. A new
        // string field must take the same index on both sides, and the array size in the reader
        // must grow to match.
        dest.writeStringArray(new String[] {
                this.customUniqueId,
                this.userId,
                this.contactMethodDisplayName,
                this.contactMethod,
                this.state,
                this.fullname,
                this.subtitle,
                this.photoUri
        });

        // Indices 0 to 3 here must line up with the int reads in the Parcel constructor, or values
        // land in the wrong fields.
        dest.writeIntArray(new int[] {
                this.additionalAdults,
                this.additionalKids,
                this.viewType,
                this.headerCount
        });

        // The reader takes these six flags back as indices 0 to 5, and its array must also hold
        // exactly six entries.
        dest.writeBooleanArray(new boolean[] {
                this.isVerified,
                this.isAppUser,
                this.isHost,
                this.isCoHost,
                this.ableToCoHost,
                this.unnamed
        });
    }

    /**
     * Android looks up this static field by name to rebuild a Guest from a Parcel.
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<Guest> CREATOR
            = new Parcelable.Creator<Guest>() {

        @Override
        public Guest createFromParcel(Parcel in) {
            return new Guest(in);
        }

        @Override
        public Guest[] newArray(int size) {
            return new Guest[size];
        }
    };

    /**
     * Reads the three arrays in the same sequence writeToParcel wrote them, so the Parcel must be
     * positioned at the start of that data.
     */
    public Guest(Parcel in) {
        // Parcel.readStringArray rejects an array whose length differs from the written one, so 8
        // must equal the number of strings written. The int and boolean arrays below follow the
        // same rule.
        String[] strings = new String[8];
        in.readStringArray(strings);

        this.customUniqueId = strings[0];
        this.userId = strings[1];
        this.contactMethodDisplayName = strings[2];
        this.contactMethod = strings[3];
        this.state = strings[4];
        this.fullname = strings[5];
        this.subtitle = strings[6];
        this.photoUri = strings[7];

        int[] ints = new int[4];
        in.readIntArray(ints);

        this.additionalAdults = ints[0];
        this.additionalKids = ints[1];
        this.viewType = ints[2];
        this.headerCount = ints[3];

        boolean[] booleans = new boolean[6];
        in.readBooleanArray(booleans);

        this.isVerified = booleans[0];
        this.isAppUser = booleans[1];
        this.isHost = booleans[2];
        this.isCoHost = booleans[3];
        this.ableToCoHost = booleans[4];
        this.unnamed = booleans[5];
    }
}
