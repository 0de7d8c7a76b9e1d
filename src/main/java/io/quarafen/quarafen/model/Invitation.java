/*
 * Stores one guest's invitation to one event as a Realm object, and builds new unsaved invitations
 * from a user, a searchable entity, another invitation, an imported contact or a chat group
 * member. Every factory follows the same order: init sets defaults, a random UUID becomes the id,
 * names, photo and flags are copied over, a contact method is attached, and generatePrimaryKey
 * runs last because the key needs both eventId and the contact method hash. toJSON turns the
 * record into a server payload, which is either a short destroy request or the full invitation
 * with nested contact attributes. The static queries read a given Realm and skip rows flagged
 * toDelete or draftToDelete.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Invitation extends RealmObject {

   /**
    * Values stored in costType; init starts every new invitation at COST_UNCHECKED, and
    * countNonQuarafenPendingInvitationsForEvent filters on that value.
    */
   public static final String COST_UNCHECKED = "unchecked";
   public static final String COST_FREE = "free";
   public static final String COST_PAID = "paid";

   /**
    * Values for notificationPreference; init picks NOTIF_INSTANT, and toJSON sends whatever
    * non-empty value is set.
    */
   public static final String NOTIF_INSTANT = "instant";
   public static final String NOTIF_DAILY = "daily";
   public static final String NOTIF_OFF = "off";

   public static final String STATE_RSVP_UNDECIDED = "undecided";
   public static final String STATE_RSVP_ACCEPTED = "accepted";
   public static final String STATE_RSVP_DECLINED = "declined";

   /**
    * Values for deliveryState; a new invitation starts at STATE_DELIVERY_PENDING through init.
    */
   public static final String STATE_DELIVERY_PENDING = "pending";
   public static final String STATE_DELIVERY_QUEUED = "queued";
   public static final String STATE_DELIVERY_DELIVERED = "delivered";
   public static final String STATE_DELIVERY_VIEWED = "viewed";
   public static final String STATE_DELIVERY_FAILED = "delivery_failed";

   public static final String EXTRA_INVITATION_ID = "extra_invitation_id";
   public static final String EXTRA_INVITATION_TYPE = "extra_invitation_type";
   public static final String EXTRA_INVITATION_TICKET_COUNTS = "extra_invitation_ticket_count";

   public static final int MAX_GUEST_COUNT = 10;
   public static final int MAX_CHILD_COUNT = 10;

   /*
   * Key is generated from the event id + contact method hash
   * */
   @PrimaryKey
   private String customUniqueId;
   /**
    * Realm rejects a null here; every factory fills it with a random UUID, and findByServerId
    * matches on this field rather than on customUniqueId.
    */
   @Required
   private String id;
   /**
    * Forms the part before the underscore in customUniqueId, so it must be set before
    * generatePrimaryKey runs.
    */
   private String eventId;

   private Date createdAt;
   private Date updatedAt;
   @Index
   private String deliveryState;
   @Index
   private String rsvpState;
   private String costType;

   /**
    * The invited pair holds the names as supplied at creation and is what toJSON sends; the
    * displayed pair is what the UI name helpers and the sort in findInvitationsForEvent use.
    */
   private String invitedFirstname;
   private String invitedLastname;
   private String displayedFirstname;
   private String displayedLastname;
   private String photoUri;
   private String guestId;
   @Index
   private boolean isVerified;
   @Index
   private boolean isAppUser;
   private boolean needsValidation;
   private boolean isHost;
   private boolean isCoHost;


   private String maskedEmail;
   /**
    * Its hash forms the part after the underscore in customUniqueId; without it generatePrimaryKey
    * sets no key.
    */
   private ContactMethod contactMethod;
   private String contactMethodDisplayName;

   private String notificationPreference;

   /**
    * Extra people on top of the invitee; countInvitedAndAdditionalGuests adds this and childCount
    * to the per-invitation head count.
    */
   private int guestCount;
   private int childCount;

   /**
    * Pending-sync flags; toDelete and draftToDelete hide a row from every event query below, and
    * toDelete with an updatedAt also switches toJSON to the destroy payload.
    */
   @Index
   private boolean toAdd;
   @Index
   private boolean toDelete;
   private boolean draftToAdd;
   private boolean draftToDelete;
   private boolean toEdit;

   /**
    * Only stored and read back here; nothing in this class computes it.
    */
   private int totalAttending;

   private Date deliveredAt;
   private Date viewedAt;
   private Date acceptedAt;
   private Date declinedAt;

   private String maskedName;

   /**
    * Returns null when the user or its primary contact method is missing, since the primary key
    * cannot be built without the contact method hash; the user's names fill both the invited and
    * the displayed pair.
    */
   public static Invitation fromUser(User user, String eventId) {
      if (user == null || user.getPrimaryContactMethod() == null) {
         return null;
      }

      Invitation invitation = new Invitation();
      // init must come first because it resets the verified and app-user flags to false, which the
      // setters below then overwrite with the user's values.
      invitation.init();
      invitation.setId(UUID.randomUUID().toString());
      invitation.setEventId(eventId);
      invitation.setInvitedFirstname(user.getFirstname());
      invitation.setInvitedLastname(user.getLastname());
      invitation.setDisplayedFirstname(user.getFirstname());
      invitation.setDisplayedLastname(user.getLastname());
      invitation.setPhotoUri(user.getAvatarUrl());
      invitation.setVerified(user.isVerified());
      invitation.setAppUser(user.isAppUser());
      invitation.setGuestId(user.getId());
      invitation.setContactMethod(user.getPrimaryContactMethod());
      invitation.generatePrimaryKey();
      return invitation;
   }

   /**
    * Unlike fromUser, the verified flag, app-user flag and guest id come from the entity's contact
    * method, not from the entity itself, so a null contact method returns null before any of them
    * is read.
    */
   public static Invitation fromEntity(SearchableEntity searchableEntity, String eventId) {

      if (searchableEntity == null || searchableEntity.getContactMethod() == null) {
         return null;
      }

      Invitation invitation = new Invitation();
      invitation.init();
      invitation.setId(UUID.randomUUID().toString());
      invitation.setEventId(eventId);
      invitation.setInvitedFirstname(searchableEntity.getFirstname());
      invitation.setInvitedLastname(searchableEntity.getLastname());
      invitation.setDisplayedFirstname(searchableEntity.getFirstname());
      invitation.setDisplayedLastname(searchableEntity.getLastname());
      invitation.setPhotoUri(searchableEntity.getPhotoUrl());
      invitation.setVerified(searchableEntity.getContactMethod().isVerified());
      invitation.setAppUser(searchableEntity.getContactMethod().isAppUser());
      invitation.setGuestId(searchableEntity.getContactMethod().getUserId());
      invitation.setContactMethod(searchableEntity.getContactMethod());
      invitation.generatePrimaryKey();
      return invitation;
   }

   /**
    * Copies a guest into a possibly different event: only the id (a fresh UUID) and the eventId
    * change, so the key becomes newEventId_hash and the copy cannot share a key with the source
    * unless eventId is the same.
    */
   public static Invitation fromInvitation(Invitation invitationToCopy, String eventId) {

      if (invitationToCopy == null || invitationToCopy.getContactMethod() == null)
      {
         return null;
      }

      Invitation invitation = new Invitation();
      invitation.init();
      invitation.setId(UUID.randomUUID().toString());
      invitation.setEventId(eventId);
      invitation.setInvitedFirstname(invitationToCopy.getInvitedFirstname());
      invitation.setInvitedLastname(invitationToCopy.getInvitedLastname());
      invitation.setDisplayedFirstname(invitationToCopy.getDisplayedFirstname());
      invitation.setDisplayedLastname(invitationToCopy.getDisplayedLastname());
      invitation.setPhotoUri(invitationToCopy.getPhotoUri());
      invitation.setVerified(invitationToCopy.isVerified());
      invitation.setAppUser(invitationToCopy.isAppUser());
      invitation.setGuestId(invitationToCopy.getGuestId());
      invitation.setContactMethod(invitationToCopy.getContactMethod());
      invitation.generatePrimaryKey();
      return invitation;
   }

   /**
    * Only a null contact is rejected; the contact method is built from the contact's raw value and
    * type with "US" as the region. Photo, guest id and flags stay at their init defaults, and if
    * that contact method is null, generatePrimaryKey leaves customUniqueId unset.
    */
   public static Invitation fromImportedContact(ImportedContact contact, String eventId) {

      if (contact == null)
      {
         return null;
      }

      Invitation invitation = new Invitation();
      invitation.init();
      invitation.setId(UUID.randomUUID().toString());
      invitation.setEventId(eventId);
      invitation.setInvitedFirstname(contact.getFirstname());
      invitation.setInvitedLastname(contact.getLastname());
      invitation.setDisplayedFirstname(contact.getFirstname());
      invitation.setDisplayedLastname(contact.getLastname());
      invitation.setContactMethod(ContactMethod.fromValue(contact.getValue(), "US", contact.getType()));

      invitation.generatePrimaryKey();
      return invitation;
   }

   /**
    * Rejects a member with a null or empty phone hash, because that hash is the only way this
    * method finds or builds a contact method.
    */
   public static Invitation fromGroupMember(ChatGroupMember chatGroupMember, String eventId) {

      if (chatGroupMember == null || !TextUtils.safeNullCheck(chatGroupMember.getPhoneHash())) {
         return null;
      }

      Invitation invitation = new Invitation();
      invitation.init();
      invitation.setId(UUID.randomUUID().toString());
      invitation.setEventId(eventId);
      invitation.setInvitedFirstname(chatGroupMember.getFirstname());
      invitation.setInvitedLastname(chatGroupMember.getLastname());
      invitation.setDisplayedFirstname(chatGroupMember.getFirstname());
      invitation.setDisplayedLastname(chatGroupMember.getLastname());
      invitation.setPhotoUri(chatGroupMember.getAvatarUrl());
      invitation.setVerified(chatGroupMember.isVerified());
      invitation.setAppUser(chatGroupMember.isAppUser());
      invitation.setGuestId(chatGroupMember.getUserId());
      // A separate default Realm is opened just for the hash lookup; copyFromRealm turns the match
      // into an unmanaged copy, which stays readable after realm.close() below and can be attached
      // to this unsaved invitation.
      Realm realm = Realm.getDefaultInstance();
      ContactMethod method = ContactMethod.findByHash(chatGroupMember.getPhoneHash(), realm);

      if (method != null) {
         invitation.setContactMethod(realm.copyFromRealm(method));
      } else {
         // When no stored contact method has this hash, a phone-type contact method is built from
         // the hash alone, so toJSON will later send it through the hash branch.
         invitation.setContactMethod(ContactMethod.fromHash(chatGroupMember.getPhoneHash(), "PhoneNumberContactMethod"));
      }
      realm.close();

      invitation.generatePrimaryKey();
      return invitation;

   }

   /**
    * Sets states and flags only: delivery pending, RSVP undecided, cost unchecked, notifications
    * instant, counts zero and no host roles. Ids, names, dates and the contact method are left for
    * the factory to fill.
    */
   private void init() {
      setNeedsValidation(false);
      setVerified(false);
      setAppUser(false);

      setDeliveryState(STATE_DELIVERY_PENDING);
      setRsvpState(STATE_RSVP_UNDECIDED);
      setCostType(COST_UNCHECKED);
      setHost(false);
      setNotificationPreference(NOTIF_INSTANT);

      setToAdd(false);
      setToDelete(false);

      setGuestCount(0);
      setChildCount(0);
      setCoHost(false);

   }

   /**
    * Debug summary that shows the displayed name along with the states and sync flags, but not the
    * id or the contact details.
    */
   @Override
   public String toString() {
      return "{" +
              "name: " + getDisplayedFullname() +
              ", eventId: " + getEventId() +
              ", deliveryState: " + getDeliveryState() +
              ", rsvpState: " + getRsvpState() +
              ", needsValidation: " + needsValidation() +
              ", toAdd: " + isToAdd() +
              ", toDelete: " + isToDelete() +
              ", draftToAdd: " + isDraftToAdd() +
              ", draftToDelete: " + isDraftToDelete() +
              ", toEdit: " + isToEdit() +
              "}";
   }

   public String getCustomUniqueId() {
      return customUniqueId;
   }

   public void setCustomUniqueId(String customUniqueId) {
      this.customUniqueId = customUniqueId;
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getEventId() {
      return eventId;
   }

   public void setEventId(String eventId) {
      this.eventId = eventId;
   }

   public String getDeliveryState() {
      return deliveryState;
   }

   public void setDeliveryState(String deliveryState) {
      this.deliveryState = deliveryState;
   }

   public String getRsvpState() {
      return rsvpState;
   }

   public void setRsvpState(String rsvpState) {
      this.rsvpState = rsvpState;
   }

   public String getCostType() {
      return costType;
   }

   public void setCostType(String costType) {
      this.costType = costType;
   }

   public String getDisplayedFirstname() {
      return displayedFirstname;
   }

   public void setDisplayedFirstname(String firstname) {
      this.displayedFirstname = firstname;
   }

   public String getDisplayedLastname() {
      return displayedLastname;
   }

   public void setDisplayedLastname(String lastname) {
      this.displayedLastname = lastname;
   }

   public String getGuestId() {
      return guestId;
   }

   public void setGuestId(String guestId) {
      this.guestId = guestId;
   }

   public boolean isVerified() {
      return isVerified;
   }

   public void setVerified(boolean isVerified) {
      this.isVerified = isVerified;
   }

   public boolean isAppUser() {
      return isAppUser;
   }

   public void setAppUser(boolean isAppUser) {
      this.isAppUser = isAppUser;
   }

   public String getInvitedFirstname() {
      return invitedFirstname;
   }

   public void setInvitedFirstname(String invitedFirstname) {
      this.invitedFirstname = invitedFirstname;
   }

   public String getInvitedLastname() {
      return invitedLastname;
   }

   public void setInvitedLastname(String invitedLastname) {
      this.invitedLastname = invitedLastname;
   }

   public String getMaskedName() {
      return maskedName;
   }

   public void setMaskedName(String maskedName) {
      this.maskedName = maskedName;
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

   public void setCoHost(boolean isCoHost) {
      this.isCoHost = isCoHost;
   }


   public String getPhotoUri() {
      return photoUri;
   }

   public void setPhotoUri(String photoUri) {
      this.photoUri = photoUri;
   }

   public int getGuestCount() {
      return guestCount;
   }

   public void setGuestCount(int guestCount) {
      this.guestCount = guestCount;
   }

   public int getChildCount() {
      return childCount;
   }

   public void setChildCount(int childCount) {
      this.childCount = childCount;
   }

   public ContactMethod getContactMethod() {
      return contactMethod;
   }

   public void setContactMethod(ContactMethod contactMethod) {
      this.contactMethod = contactMethod;
   }

   public String getContactMethodDisplayName() {
      return contactMethodDisplayName;
   }

   public void setContactMethodDisplayName(String contactMethodDisplayName) {
      this.contactMethodDisplayName = contactMethodDisplayName;
   }


   public String getMaskedEmail() {
      return maskedEmail;
   }

   public void setMaskedEmail(String maskedEmail) {
      this.maskedEmail = maskedEmail;
   }


   public String getNotificationPreference() {
      return notificationPreference;
   }

   public void setNotificationPreference(String notificationPreference) {
      this.notificationPreference = notificationPreference;
   }

   public Date getCreatedAt() {
      return createdAt;
   }

   public void setCreatedAt(Date createdAt) {
      this.createdAt = createdAt;
   }

   public Date getUpdatedAt() {
      return updatedAt;
   }

   public void setUpdatedAt(Date updatedAt) {
      this.updatedAt = updatedAt;
   }

   public Date getDeliveredAt() {
      return deliveredAt;
   }

   public void setDeliveredAt(Date deliveredAt) {
      this.deliveredAt = deliveredAt;
   }

   public Date getViewedAt() {
      return viewedAt;
   }

   public void setViewedAt(Date viewedAt) {
      this.viewedAt = viewedAt;
   }

   public Date getAcceptedAt() {
      return acceptedAt;
   }

   public void setAcceptedAt(Date acceptedAt) {
      this.acceptedAt = acceptedAt;
   }

   public Date getDeclinedAt() {
      return declinedAt;
   }

   public void setDeclinedAt(Date declinedAt) {
      this.declinedAt = declinedAt;
   }

   public boolean needsValidation() {
      return needsValidation;
   }

   public void setNeedsValidation(boolean needsValidation) {
      this.needsValidation = needsValidation;
   }

   public boolean isToAdd() {
      return toAdd;
   }

   public void setToAdd(boolean toAdd) {
      this.toAdd = toAdd;
   }

   public boolean isToDelete() {
      return toDelete;
   }

   public void setToDelete(boolean toDelete) {
      this.toDelete = toDelete;
   }

   public boolean isDraftToAdd() {
      return draftToAdd;
   }

   public void setDraftToAdd(boolean draftToAdd) {
      this.draftToAdd = draftToAdd;
   }

   public boolean isDraftToDelete() {
      return draftToDelete;
   }

   public void setDraftToDelete(boolean draftToDelete) {
      this.draftToDelete = draftToDelete;
   }

   public boolean isToEdit() {
      return toEdit;
   }

   public void setToEdit(boolean toEdit) {
      this.toEdit = toEdit;
   }

   public void setTotalAttending(int totalAttending) {
      this.totalAttending = totalAttending;
   }

   public int getTotalAttending() {
      return totalAttending;
   }

   /**
    * Builds eventId + "_" + hash, so event "e1" and hash "abc" give "e1_abc". Inviting the same
    * contact method to the same event twice therefore yields the same primary key. With no contact
    * method the existing key is left unchanged.
    */
   public void generatePrimaryKey() {
      if (getContactMethod() != null) {
         setCustomUniqueId(getEventId() + "_" + getContactMethod().getHash());
      }
   }

   /**
    * Joins the displayed pair through TextUtils.getFullname; getInvitedFullname does the same for
    * the invited pair.
    */
   public String getDisplayedFullname() {
      return TextUtils.getFullname(getDisplayedFirstname(), getDisplayedLastname());

   }

   public String getInvitedFullname() {
      return TextUtils.getFullname(getInvitedFirstname(), getInvitedLastname());
   }

   /**
    * A verified guest shows the displayed first name; otherwise the name from the invited pair is
    * used. getGuestInitials applies the same rule.
    */
   public String getFirstname() {
      return isVerified() ? getDisplayedFirstname() : getInvitedFirstname();
   }

   public String getGuestInitials() {
      return isVerified() ?
              TextUtils.getInitials(getDisplayedFirstname(), getDisplayedLastname()) :
              TextUtils.getInitials(getInvitedFirstname(), getInvitedLastname());
   }

   /**
    * Builds one of two shapes. When toDelete is set and updatedAt exists, it sends only id,
    * last_updated_at and _destroy. Otherwise it sends the full record, even when toDelete is set
    * without an updatedAt. Returns null when the contact method has an unknown type or neither a
    * value nor a hash, so callers must expect null.
    */
   public JSONObject toJSON() throws JSONException {
      JSONObject jsonObject = new JSONObject();

      if (isToDelete() && getUpdatedAt() != null) {
         jsonObject.put("id", getId());
         jsonObject.put("last_updated_at", DateUtils.formatDateForServer(getUpdatedAt()));
         jsonObject.put("_destroy", true);
      } else {
         if (getId() != null) {
            jsonObject.put("id", getId());
         }
         if (getEventId() != null) {
            jsonObject.put("event_id", getEventId());
         }

         if (getUpdatedAt() != null) {
            jsonObject.put("last_updated_at", DateUtils.formatDateForServer(getUpdatedAt()));
         }

         // Names are always present in the payload and fall back to "" when null or empty.
         jsonObject.put("first_name", TextUtils.safeNullCheck(getInvitedFirstname()) ? getInvitedFirstname() : "");
         jsonObject.put("last_name", TextUtils.safeNullCheck(getInvitedLastname()) ? getInvitedLastname() : "");

         if (getContactMethod() != null) {
            JSONObject contactObject = new JSONObject();
            contactObject.put("type", getContactMethod().getType());

            // Only the email and phone types are serialized; for each one the raw value is
            // preferred, and the hash is sent only when the value is empty.
            switch (getContactMethod().getType()) {
               case "EmailContactMethod":
                  if (TextUtils.safeNullCheck(getContactMethod().getValue())) {
                     contactObject.put("email_address", getContactMethod().getValue());
                  } else if (TextUtils.safeNullCheck(getContactMethod().getHash())) {
                     contactObject.put("hash", getContactMethod().getHash());
                  } else {
                     return null;
                  }
                  break;

               case "PhoneNumberContactMethod":
                  if (TextUtils.safeNullCheck(getContactMethod().getValue())) {
                     // A phone number goes out with its country code, while the hash branch sends
                     // the hash alone without a country code.
                     contactObject.put("country_code", getContactMethod().getCountryCode());
                     contactObject.put("phone_number", getContactMethod().getValue());
                  } else if (TextUtils.safeNullCheck(getContactMethod().getHash())) {
                     contactObject.put("hash", getContactMethod().getHash());
                  } else {
                     return null;
                  }
                  break;

               default:
                  return null;
            }

            jsonObject.put("contact_method_attributes", contactObject);
         }

         if (TextUtils.safeNullCheck(getNotificationPreference())) {
            jsonObject.put("notification_preference", getNotificationPreference());
         }

         // Counts and the cohost flag are always sent, so an unset count goes out as 0.
         jsonObject.put("guest_count", getGuestCount());
         jsonObject.put("child_count", getChildCount());
         jsonObject.put("cohost", isCoHost());
      }

      return jsonObject;
   }

   /**
    * Matches the local customUniqueId key (eventId_hash), not the server id. Returns null for a
    * closed Realm or an empty id.
    */
   public static Invitation findById(String customUniqueId, Realm realm) {
      if( realm != null && !realm.isClosed() && TextUtils.safeNullCheck(customUniqueId) ) {
         return realm.where(Invitation.class)
                 .equalTo("customUniqueId", customUniqueId)
                 .findFirst();
      }
      return null;
   }

   /**
    * Matches the id field (the UUID from the factories or the server id), not customUniqueId;
    * returns null for a null or closed Realm, or for an empty id.
    */
   public static Invitation findByServerId(String invitationId, Realm realm){
      if( realm != null && !realm.isClosed() && TextUtils.safeNullCheck(invitationId) ){
         return realm.where(Invitation.class)
                 .equalTo("id", invitationId)
                 .findFirst();
      }

      return null;
   }

   /**
    * Returns results ordered by displayed first name and, for equal first names, by displayed last
    * name, both ascending. Rows flagged toDelete or draftToDelete are left out, and the method
    * returns null rather than an empty result when the Realm is null or closed.
    */
   public static RealmResults<Invitation> findInvitationsForEvent(Realm realm, String eventId) {
      if (realm == null || realm.isClosed())
         return null;

      String[] fields = new String[]{"displayedFirstname", "displayedLastname"};
      Sort[] sort = new Sort[]{Sort.ASCENDING, Sort.ASCENDING};

      RealmResults<Invitation> realmResults = realm.where(Invitation.class)
              .equalTo("eventId", eventId)
              .equalTo("toDelete", false)
              .equalTo("draftToDelete", false)
              .findAllSorted(fields, sort);
      return realmResults;

   }

   /* returns the total number of people (invited + additional guests + child) would be attending */
   public static int countInvitedAndAdditionalGuests(Realm realm, String eventId){
      // Starts from one person per visible invitation and adds each one's guests and children; for
      // example, three invitations with guest counts 2, 0, 1 and child counts 0, 1, 0 give 3 + 3 +
      // 1 = 7. A closed Realm yields 0.
      RealmResults<Invitation> invitations = Invitation.findInvitationsForEvent(realm, eventId);
      if (invitations == null)
         return 0;
      int peopleCount = invitations.size();

      for (int i = 0; i< invitations.size(); i++){
         Invitation inv = invitations.get(i);
         peopleCount += inv.getGuestCount();
         peopleCount += inv.getChildCount();
      }

      return peopleCount;
   }

   /**
    * Uses the same filter as findInvitationsForEvent but counts in the query without loading rows;
    * Realm's long count is narrowed to int.
    */
   public static int countInvitationsForEvent(Realm realm, String eventId){
      if(realm == null || realm.isClosed())
         return 0;
      return (int) realm.where(Invitation.class)
              .equalTo("eventId", eventId)
              .equalTo("toDelete", false)
              .equalTo("draftToDelete", false)
              .count();
   }

   /**
    * Counts visible invitations for the event whose cost is still unchecked and whose guest is not
    * an app user; returns 0 when the Realm is null or closed.
    */
   public static int countNonQuarafenPendingInvitationsForEvent(Realm realm, String eventId){
      if(realm == null || realm.isClosed())
         return 0;
      return (int) realm.where(Invitation.class)
              .equalTo("eventId", eventId)
              .equalTo("costType", Invitation.COST_UNCHECKED)
              .equalTo("isAppUser", false)
              .equalTo("toDelete", false)
              .equalTo("draftToDelete", false)
              .count();
   }
}
