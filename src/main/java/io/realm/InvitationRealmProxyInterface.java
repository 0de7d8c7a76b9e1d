/*
 * Accessors for a stored event invitation, which ties a guest to an event through guestId and
 * eventId. It has string fields for names, masked contact data, a photo URI, a cost type, and the
 * rsvp, delivery and notification preference states. It also holds one link to a ContactMethod
 * object and six Date stamps. There are int counts for attendance, guests and children, and
 * boolean flags for host, co-host, validation, verification and app user, plus the to-add,
 * to-delete, to-edit and draft pairs.
 */
package io.realm;

import io.quarafen.quarafen.model.ContactMethod;

import java.util.Date;

public interface InvitationRealmProxyInterface {
	public String realmGet$id();
	public void realmSet$id(String value);
	public String realmGet$guestId();
	public void realmSet$guestId(String value);
	public String realmGet$eventId();
	public void realmSet$eventId(String value);
	public String realmGet$customUniqueId();
	public void realmSet$customUniqueId(String value);
	public boolean realmGet$isHost();
	public void realmSet$isHost(boolean value);
	public boolean realmGet$isCoHost();
	public void realmSet$isCoHost(boolean value);
	/**
	 * contactMethod links to another Realm object rather than holding a value. On a managed
	 * invitation the getter returns the linked ContactMethod, or null when no link is set.
	 */
	public ContactMethod realmGet$contactMethod();
	public void realmSet$contactMethod(ContactMethod value);
	public String realmGet$contactMethodDisplayName();
	public void realmSet$contactMethodDisplayName(String value);
	public String realmGet$maskedName();
	public void realmSet$maskedName(String value);
	public String realmGet$maskedEmail();
	public void realmSet$maskedEmail(String value);
	public String realmGet$photoUri();
	public void realmSet$photoUri(String value);
	public String realmGet$invitedFirstname();
	public void realmSet$invitedFirstname(String value);
	public String realmGet$invitedLastname();
	public void realmSet$invitedLastname(String value);
	public String realmGet$displayedFirstname();
	public void realmSet$displayedFirstname(String value);
	public String realmGet$displayedLastname();
	public void realmSet$displayedLastname(String value);
	public String realmGet$rsvpState();
	public void realmSet$rsvpState(String value);
	public String realmGet$deliveryState();
	public void realmSet$deliveryState(String value);
	public String realmGet$notificationPreference();
	public void realmSet$notificationPreference(String value);
	/**
	 * The six Date fields are object references and can be null. The primitive booleans and ints
	 * cannot, and read false or 0 when unset.
	 */
	public Date realmGet$createdAt();
	public void realmSet$createdAt(Date value);
	public Date realmGet$updatedAt();
	public void realmSet$updatedAt(Date value);
	public Date realmGet$acceptedAt();
	public void realmSet$acceptedAt(Date value);
	public Date realmGet$viewedAt();
	public void realmSet$viewedAt(Date value);
	public Date realmGet$deliveredAt();
	public void realmSet$deliveredAt(Date value);
	public Date realmGet$declinedAt();
	public void realmSet$declinedAt(Date value);
	public boolean realmGet$needsValidation();
	public void realmSet$needsValidation(boolean value);
	public boolean realmGet$isVerified();
	public void realmSet$isVerified(boolean value);
	/**
	 * totalAttending, guestCount and childCount are independent ints; nothing in these accessors
	 * derives one from the others.
	 */
	public int realmGet$totalAttending();
	public void realmSet$totalAttending(int value);
	public boolean realmGet$isAppUser();
	public void realmSet$isAppUser(boolean value);
	public int realmGet$guestCount();
	public void realmSet$guestCount(int value);
	public int realmGet$childCount();
	public void realmSet$childCount(int value);
	/**
	 * toAdd, toDelete, toEdit, draftToAdd and draftToDelete are independent booleans, and nothing
	 * in these accessors stops more than one of them from being true at the same time.
	 */
	public boolean realmGet$toAdd();
	public void realmSet$toAdd(boolean value);
	public boolean realmGet$toDelete();
	public void realmSet$toDelete(boolean value);
	public boolean realmGet$toEdit();
	public void realmSet$toEdit(boolean value);
	public boolean realmGet$draftToAdd();
	public void realmSet$draftToAdd(boolean value);
	public boolean realmGet$draftToDelete();
	public void realmSet$draftToDelete(boolean value);
	public String realmGet$costType();
	public void realmSet$costType(String value);
}
