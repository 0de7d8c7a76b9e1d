package io.quarafen.quarafen.io;

import android.content.Context;
import android.util.Log;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.model.Partner;
import io.quarafen.quarafen.model.SearchableEntity;
import io.quarafen.quarafen.model.UploadData;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads JSON payloads from the server and stores the results in Realm and in the auth store.
 */
public class JSONParser {

	//region Access tokens
	public static String parseClientTokenAndStore(Context context, String jsonStr)
			throws JSONException {
		JSONObject json = new JSONObject(jsonStr);
		// getString throws if access_token is missing, so nothing is stored in that case.
		String token = json.getString("access_token");
		AuthUtils.get(context).setClientToken(token);
		return token;
	}

	public static void parseAuthResponseAndStoreTokens(Context context,
													   String jsonStr) throws JSONException {
		JSONObject objResponse = new JSONObject(jsonStr);
		// Both tokens are read before storing, so a missing refresh_token leaves the auth store
		// unchanged.
		AuthUtils.get(context).setAuthenticated(
				objResponse.getString("access_token"),
				objResponse.getString("refresh_token")
		);
	}
	//endregion

	//region Users
	public static String parseUserPayload(JSONObject objResponse) throws JSONException {
		if (objResponse == null) {
			return null;
		}

		String userId = null;
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			User user = parseUser(objResponse.getJSONObject("user"), realm);
			if (user != null) {
				userId = user.getId();
			}
		} finally {
			// Commits in finally, so writes made before a JSONException are still saved.
			realm.commitTransaction();
			realm.close();
		}

		return userId;
	}

	public static String parseUserProfilePayload(JSONObject objResponse,
												 Realm realm)
			throws JSONException {
		if (objResponse == null) {
			return null;
		}

		String userId = null;
		// When a Realm is passed in, the caller owns its transaction and its closing, and this
		// method only writes into it.
		boolean externalRealm = (realm != null);
		if (!externalRealm) {
			// If realm is null, we open one
			realm = Realm.getDefaultInstance();
			// And we start a transaction
			realm.beginTransaction();
		}
		try {
			User user = parseUser(objResponse.getJSONObject("user_profile").getJSONObject("user"),
					realm);
			if (user != null) {
				userId = user.getId();
				user.setSharedEventsCount(objResponse.getJSONObject("user_profile")
						.getInt("shared_events_count"));
				user.setSharedMediaCount(objResponse.getJSONObject("user_profile")
						.getInt("shared_media_count"));
				user.setSharedConnectionsCount(objResponse.getJSONObject("user_profile")
						.getInt("shared_first_degree_connections_count"));
				user.setInvitedToEventsCount(objResponse.getJSONObject("user_profile")
						.getInt("invited_to_events_count"));
			}
		} finally {
			if (!externalRealm) {
				// If realm is null, we just opened one and started a transaction
				realm.commitTransaction();
				realm.close();
			}
		}

		return userId;
	}

	public static User parseUser(JSONObject objUser, Realm realm)
			throws JSONException {
		// Realm objects can only be created or changed inside a write transaction, so without one
		// the method returns null instead of writing.
		if ((objUser == null) || (realm == null) || !realm.isInTransaction()) {
			return null;
		}

		String userId = objUser.getString("id");

		// Check if we already have that user
		// If we do have him, get him
		User user = User.findById(userId, realm);

		// Only a parseable destroyed_at date removes the user. The local copy is deleted, and null
		// tells callers that no user exists.
		if (objUser.has("destroyed_at")) {
			if (DateUtils.parseFormattedDate(objUser.getString("destroyed_at"),
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
				if (user != null) {
					user.deleteFromRealm();
				}
				return null;
			}
		}

		// Otherwise instantiate him
		if (user == null) {
			// Created with its id as primary key only after the lookup above missed, so each id
			// maps to one stored user.
			user = realm.createObject(User.class, userId);
		}

		// Parse user data
		user.setFirstname(objUser.getString("first_name"));
		user.setLastname(objUser.getString("last_name"));
		user.setVerified(objUser.optBoolean("verified", false));
		user.setAppUser(objUser.optBoolean("app_user", false));
		// Optional flags are only written when present, so a payload without them keeps the stored
		// value.
		if (objUser.has("used_play_store_free_trial")) {
			user.setUsedPlayStoreFreeTrial(objUser.getBoolean("used_play_store_free_trial"));
		}

		// isNull is true both for a missing key and for JSON null, and in both cases the stored
		// avatar URL is left as it was.
		if (!objUser.isNull("avatar")) {
			user.setAvatarUrl(objUser.getJSONObject("avatar").getString("medium_url_2x"));
		}
		if (objUser.has("created_at")) {
			user.setCreatedAt(DateUtils.parseFormattedDate(objUser.getString("created_at"),
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
		}
		if (objUser.has("updated_at")) {
			user.setUpdatedAt(DateUtils.parseFormattedDate(objUser.getString("updated_at"),
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
		}
		if (objUser.has("joined_at")) {
			user.setJoinedAt(DateUtils.parseFormattedDate(objUser.getString("joined_at"),
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
		}

		// Handle contact methods
		// Primary contact method
		if (objUser.has("primary_contact_method")) {
			user.setPrimaryContactMethod(
					parseContactMethod(objUser.getJSONObject("primary_contact_method"), userId,
							realm));
			user.getPrimaryContactMethod().setAppUser(user.isAppUser());
		}

		if (objUser.has("avatar_presigned_post")) {
			// Reuses the existing UploadData object, so repeated payloads don't add a new one each
			// time.
			if (user.getAvatarUploadData() == null) {
				user.setAvatarUploadData(
						realm.createObject(UploadData.class)
				);
			}
			user.getAvatarUploadData().setUrl(
					objUser.getJSONObject("avatar_presigned_post").getString("url")
			);
			user.getAvatarUploadData().setAccessKeyId(
					objUser.getJSONObject("avatar_presigned_post")
							.getJSONObject("fields")
							.getString("AWSAccessKeyId")
			);
			user.getAvatarUploadData().setKey(
					objUser.getJSONObject("avatar_presigned_post")
							.getJSONObject("fields")
							.getString("key")
			);
			user.getAvatarUploadData().setPolicy(
					objUser.getJSONObject("avatar_presigned_post")
							.getJSONObject("fields")
							.getString("policy")
			);
			user.getAvatarUploadData().setSignature(
					objUser.getJSONObject("avatar_presigned_post")
							.getJSONObject("fields")
							.getString("signature")
			);
			user.getAvatarUploadData().setSuccessRedirectUrl(
					objUser.getJSONObject("avatar_presigned_post")
							.getJSONObject("fields")
							.getString("success_action_redirect")
			);
		}

		// Parse settings
		if (objUser.has("media_added_notifications_enabled")) {
			user.setMediaAddedNotifEnabled(
					objUser.getBoolean("media_added_notifications_enabled"));
		}
		if (objUser.has("media_liked_notifications_enabled")) {
			user.setMediaLikedNotifEnabled(
					objUser.getBoolean("media_liked_notifications_enabled"));
		}
		if (objUser.has("media_commented_notifications_enabled")) {
			user.setMediaCommentedNotifEnabled(
					objUser.getBoolean("media_commented_notifications_enabled"));
		}
		if (objUser.has("text_notifications_enabled")) {
			user.setTextNotifEnabled(
					objUser.getBoolean("text_notifications_enabled"));
		}

		// Parse unlocked galleries
		JSONArray objGalleries = objUser.optJSONArray("unlocked_galleries");
		if (objGalleries != null) {
			// The gallery list is replaced rather than merged, so it mirrors exactly the keys in
			// this payload.
			user.setGalleries(new RealmList<Partner>());
			for (int i = 0; i < objGalleries.length(); i++) {
				Partner gallery = realm.createObject(Partner.class);
				gallery.setKey(objGalleries.getString(i));
				user.getGalleries().add(gallery);
			}
		}

		// Parse subscription
		parseUserSubscription(objUser.optJSONObject("subscription"), userId, realm);

		return user;
	}

	public static void parseUserSubscription(JSONObject objSubscription,
											 String userId, Realm realm)
			throws JSONException {
		if ((objSubscription == null) || (realm == null) || !realm.isInTransaction()) {
			return;
		}

		// Get user
		User user = User.findById(userId, realm);

		if (user == null) {
			return;
		}

		// Parse plan
		JSONObject objPlan = objSubscription.getJSONObject("plan");
		if (objPlan != null) {
			user.setFeatureLevel(objPlan.getInt("feature_level"));
			user.setSubscriptionInvitesPerMonth(objPlan.getInt("invitations_per_month"));

			// A missing slug becomes "free", which no case matches, so the SKU ends up null.
			String planSlug = objPlan.optString("slug", "free");
			switch (planSlug) {
				case "sub_group_organizer_annual":
					user.setSubscriptionSku("sub_group_organizer_annual");
					break;
				case "sub_group_organizer_1_month":
					user.setSubscriptionSku("sub_group_organizer_1_month");
					break;
				case "sub_event_planner_1_month":
					user.setSubscriptionSku("sub_event_planner_1_month");
					break;
				case "sub_event_planner_annual":
					user.setSubscriptionSku("sub_event_planner_annual");
					break;
				case "sub_invitation_maker_monthly":
					user.setSubscriptionSku("sub_invitation_maker_monthly");
					break;
				case "sub_invitation_maker_annual":
					user.setSubscriptionSku("sub_invitation_maker_annual");
					break;
				case "sub_party_host_monthly":
					user.setSubscriptionSku("sub_party_host_monthly");
					break;
				case "sub_party_host_annual":
					user.setSubscriptionSku("sub_party_host_annual");
					break;
				case "quarafen_ambassador":
					user.setSubscriptionSku("quarafen_ambassador");
					break;
				case "sub_standard_1_year":
					user.setSubscriptionSku("sub_standard_1_year");
					break;
				case "sub_new_essentials_1_month":
					user.setSubscriptionSku("sub_new_essentials_1_month");
					break;
				case "sub_basic_yearly":
					user.setSubscriptionSku("sub_basic_yearly");
					break;
				case "sub_standard_1_month":
					user.setSubscriptionSku("sub_standard_1_month");
					break;
				case "sub_essentials_yearly":
					user.setSubscriptionSku("sub_essentials_yearly");
					break;
				case "sub_plus_1_year":
					user.setSubscriptionSku("sub_plus_1_year");
					break;
				case "sub_plus_1_month":
					user.setSubscriptionSku("sub_plus_1_month");
					break;
				case "sub_pro_1_year":
					user.setSubscriptionSku("sub_pro_1_year");
					break;
				case "sub_pro_1_month":
					user.setSubscriptionSku("sub_pro_1_month");
					break;
				case "sub_premium_1_year":
					user.setSubscriptionSku("sub_premium_1_year");
					break;
				case "sub_premium_1_month":
					user.setSubscriptionSku("sub_premium_1_month");
					break;
				case "sub_premium_2_yearly":
					user.setSubscriptionSku("sub_premium_2_yearly");
					break;
				// Any slug not listed clears the SKU.
				default:
					user.setSubscriptionSku(null);
			}
		}

		user.setSubscriptionInvitesRemaining(objSubscription.getInt("available_credit"));

		user.setSubscriptionInvitesRenewalAt(DateUtils.parseFormattedDate(
				objSubscription.optString("next_credit_renewal_at"),
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
		));

		String subType = objSubscription.getString("subscription_type");
		// False for "play_store", and for "quarafen" when no SKU was matched. Everything else counts
		// as another store. For example, "quarafen" with slug "sub_plus_1_month" gives true.
		user.setSubscriptionFromOtherStore(!(
				("play_store".equals(subType)) || ("quarafen".equals(subType) &&
						(user.getSubscriptionSku() == null)))
		);
	}
	//endregion

	//region Contact Methods
	public static void parseContactMethodsPayload(JSONObject objResponse,
												  String forUserId)
			throws JSONException {
		if ((objResponse == null) || (forUserId == null)) {
			return;
		}

		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			JSONArray contactMethodsArray = objResponse.getJSONArray("contact_methods");
			// An empty array writes nothing and throws nothing.
			if (contactMethodsArray.length() > 0) {
				int failureCount = 0;
				for (int i = 0; i < contactMethodsArray.length(); i++) {
					JSONObject objContactMethod = contactMethodsArray.getJSONObject(i);
					try {
						parseContactMethod(objContactMethod, forUserId, realm);
					} catch (JSONException e) {
						Log.e("Quarafen - Parser", "Error parsing contact method. "
								+ e.getMessage() + " - Contact method: "
								+ objContactMethod.toString());
						failureCount = failureCount + 1;
						// Rethrows only when every entry failed. Partial failures are logged and
						// the remaining entries are still parsed.
						if (failureCount == contactMethodsArray.length()) { // All contact methods failed
							Log.e("Quarafen - Parser", "Not a single contact method could be parsed. Throwing exception...");
							throw e;
						}
					}
				}
			}
		} finally {
			// Commits in finally, so contact methods parsed before a rethrow are kept.
			realm.commitTransaction();
			realm.close();
		}
	}

	public static void parseContactMethodPayload(JSONObject objResponse,
												 String forUserId)
			throws JSONException {
		if ((objResponse == null) || (forUserId == null)) {
			return;
		}

		// Parsing contact method
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			parseContactMethod(objResponse.getJSONObject("contact_method"), forUserId, realm);
		} finally {
			realm.commitTransaction();
			realm.close();
		}
	}

	public static ContactMethod parseContactMethod(JSONObject objContactMethod,
												   String orUserId,
												   Realm realm)
			throws JSONException {

		if ((objContactMethod == null) || (realm == null)) {
			return null;
		}

		// Check if we already have that contactMethod
		// If we do have it, get it
		String contactMethodHash = objContactMethod.getString("hash");
		ContactMethod contactMethod = ContactMethod.findByHash(contactMethodHash, realm);

		// Check if destroyed
		if (DateUtils.parseFormattedDate(
				objContactMethod.optString("destroyed_at"),
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
			if (contactMethod != null) {
				contactMethod.deleteFromRealm();
			}
			return null;
		}

		// Otherwise instantiate it
		if (contactMethod == null) {
			contactMethod = realm.createObject(ContactMethod.class, contactMethodHash);
		}

		// Parse contact method data
		if (TextUtils.safeNullCheck(orUserId)) {
			contactMethod.setUserId(orUserId);
		}
		if (objContactMethod.has("type")) {
			contactMethod.setType(objContactMethod.getString("type"));
		} else if (!TextUtils.safeNullCheck(contactMethod.getType())) {
			// Type is null
			// Set to default = PhoneNumberContactMethod
			contactMethod.setType("PhoneNumberContactMethod");
		}
		if (objContactMethod.has("verified")) {
			contactMethod.setVerified(objContactMethod.getBoolean("verified"));
		}
		if (objContactMethod.has("phone_number")) {
			contactMethod.setValue(objContactMethod.getString("phone_number"));
		}
		if (objContactMethod.has("country_code")) {
			contactMethod.setCountryCode(objContactMethod.getString("country_code"));
		} else if (!TextUtils.safeNullCheck(contactMethod.getCountryCode())) {
			// Country code is null
			// Set to default = US
			contactMethod.setCountryCode("US");
		}
		// Both phone_number and email_address write the same value field. Because this runs
		// second, an email address wins if both are present.
		if (objContactMethod.has("email_address")) {
			contactMethod.setValue(objContactMethod.getString("email_address"));
		}
		if (objContactMethod.has("updated_at")) {
			contactMethod.setUpdatedAt(
					DateUtils.parseFormattedDate(objContactMethod.getString("updated_at"),
							"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
		}

		// Parsing the nested user can delete that user when it is destroyed. In that case
		// parseUser returns null and the contact's user fields are left unchanged.
		if (objContactMethod.has("user")) {
			User user = parseUser(objContactMethod.getJSONObject("user"), realm);
			if (user != null) {
				contactMethod.setUserId(user.getId());
				contactMethod.setAppUser(user.isAppUser());
				contactMethod.setQuarafenUsername(user.getFullname());
			}
		}

		// Update matching local contact
		SearchableEntity localContact = SearchableEntity.findContactByHash(contactMethodHash, realm);
		if (localContact != null) {
			localContact.setAppUser(contactMethod.isAppUser());
			localContact.setContactMethodTypeBis(contactMethod.getType());
		}

		return contactMethod;
	}
	//endregion

	//region Locations
	public static List<Location> parseAutocompleteLocations(JSONObject objResponse)
			throws JSONException {
		List<Location> deviceLocations = new ArrayList<>(5);
		JSONArray predictions = objResponse.getJSONArray("predictions");
		for (int i = 0; i < predictions.length(); i++) {
			JSONObject objPrediction = predictions.getJSONObject(i);
			Location location = new Location();
			location.setGooglePlaceId(objPrediction.getString("google_place_id"));
			String description = objPrediction.getString("description");
			// First term holds the name
			JSONArray arrayTerms = objPrediction.getJSONArray("terms");
			if (arrayTerms.length() > 0) {
				JSONObject firstTerm = arrayTerms.getJSONObject(0);
				location.setName(firstTerm.getString("value"));
			}
			// And potentially a second
			if (arrayTerms.length() > 1) {
				JSONObject secondTerm = arrayTerms.getJSONObject(1);
				int offset = secondTerm.getInt("offset");
				// Guards substring, which throws when the offset is past the end of the
				// description.
				if (description.length() > offset) {
					location.setFormattedAddress(description.substring(offset));
				}
			}
			deviceLocations.add(location);
		}
		return deviceLocations;
	}

	public static String parseLocationPayload(JSONObject objResponse) throws JSONException {
		if (objResponse == null) {
			return null;
		}

		String locationId = null;
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			Location location = parseLocation(objResponse.getJSONObject("place"), realm);
			if (location != null) {
				locationId = location.getGooglePlaceId();
			}
		} finally {
			realm.commitTransaction();
			realm.close();
		}

		return locationId;
	}

	public static Location parseLocation(JSONObject objLocation,
										 Realm realm)
			throws JSONException {

		if (objLocation == null || realm == null) {
			return null;
		}

		// Check if we already have that location
		// If we do have it, get it
		String googlePlaceId = objLocation.getString("google_place_id");

		// Looks up the place first, because createObject with an existing primary key throws.
		Location location =
				realm.where(Location.class).equalTo("googlePlaceId", googlePlaceId).findFirst();

		// Otherwise instantiate it
		if (location == null) {
			location = realm.createObject(Location.class, googlePlaceId);
		}

		// Parse location data
		location.setName(objLocation.getString("name"));
		location.setStreet(objLocation.getString("street"));
		location.setCity(objLocation.getString("city"));
		location.setState(objLocation.getString("state"));
		location.setPostalCode(objLocation.getString("postal_code"));
		location.setCountry(objLocation.getString("country"));
		location.setFormattedAddress(objLocation.getString("formatted_address"));
		location.setLatitude(objLocation.getDouble("lat"));
		location.setLongitude(objLocation.getDouble("lng"));

		return location;
	}
	//endregion

	//region Events
	public static String parseEventPayload(JSONObject objResponse,
										   Context context) throws JSONException {
		if (objResponse == null) {
			return null;
		}

		String eventId = null;
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			Event event = parseEvent(objResponse.getJSONObject("event"), realm, context);
			if (event != null) {
				eventId = event.getId();
			}
			realm.commitTransaction();
		} catch (Exception e) {
			// Any failure rolls back the whole event. Only JSONException reaches the caller; any
			// other exception is dropped and null is returned.
			realm.cancelTransaction();
			if (e instanceof JSONException) {
				throw e;
			}
		} finally {
			realm.close();
		}

		return eventId;
	}

	/**
	 * Parse the JSON response returned when querying the GET /events API.
	 * It is a paginated response, so we extract the URL of the next page to query.
	 *
	 * @return the URL of the next page to query
	 */
	public static String parseEventsPayload(okhttp3.Response response,
											Context context)
			throws JSONException, IOException {
		// Parse JSON results
		JSONObject objResponse = new JSONObject(response.body().string());
		// Extract next page to query from the Link header
		String nextPageUrl = TextUtils.extractNextFromLinkHeader(response.header("Link"));
		// No transaction is opened here; each event opens and commits its own below.
		Realm realm = Realm.getDefaultInstance();

		try {
			// Fetch all events
			JSONArray eventsArray = objResponse.getJSONArray("events");
			int failureCount = 0;
			for (int i = 0; i < eventsArray.length(); i++) {
				JSONObject objEvent = eventsArray.getJSONObject(i);
				try {
					try {
						// Each event gets its own transaction, so a failing event rolls back only
						// its own writes and earlier events stay committed.
						realm.beginTransaction();
						parseEvent(objEvent, realm, context);
					} catch (Exception e) {
						// The open transaction must be cancelled before rethrowing, or the next
						// beginTransaction on this Realm would fail.
						realm.cancelTransaction();
						// Re-throw - JSON errors are caught by the outer catch block
						throw e;
					}
					realm.commitTransaction();
				} catch (JSONException e) {
					Log.e("Quarafen - Parser", "Error parsing event. " + e.getMessage()
							+ " - Event: " + objEvent.toString());
					failureCount = failureCount + 1;
					// Only rethrows when every event in the page failed, e.g. 3 failures out of 3.
					// With 2 out of 3, the bad event is logged and skipped, and the good ones stay
					// committed.
					if (failureCount == eventsArray.length()) { // All events failed
						Log.e("Quarafen - Parser", "Not a single event could be parsed. Throwing exception...");
						throw e;
					}
				}
			}
		} finally {
			realm.close();
		}

		return nextPageUrl;
	}

	public static String parseEventsPayload(JSONObject objResponse,
											String forUserId, Context context)
			throws JSONException {
		if (objResponse == null) {
			return null;
		}

		String nextPageUrl = null;
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			// Extract the next page to query
			nextPageUrl = objResponse.optString("next_page_url", null);
			// Check if we already have that user
			// If we don't have him, create him
			User user = User.findById(forUserId, realm);
			// Makes sure the owning user exists before events are parsed, but only for an id that
			// TextUtils.safeNullCheck accepts.
			if (TextUtils.safeNullCheck(forUserId) && user == null) {
				user = realm.createObject(User.class, forUserId);
			}
			// Fetch all events
			JSONArray eventsArray = objResponse.getJSONArray("events");
			int failureCount = 0;
			for (int i = 0; i < eventsArray.length(); i++) {
				JSONObject objEvent = eventsArray.getJSONObject(i);
				try {
					parseEvent(objEvent, realm, context);
				} catch (JSONException e) {
					Log.e("Quarafen - Parser", "Error parsing event. " + e.getMessage()
							+ " - Event: " + objEvent.toString());
					failureCount = failureCount + 1;
					if (failureCount == eventsArray.length()) { // All events failed
						Log.e("Quarafen - Parser", "Not a single event could be parsed. Throwing exception...");
						throw e;
					}
				}
			}

			Log.d("Quarafen - Parser",
					"Received and parsed " + eventsArray.length() + " events from server!");
		} finally {
			// Commits in finally, so events parsed before an exception was thrown are still
			// written.
			realm.commitTransaction();
			realm.close();
		}

		return nextPageUrl;
	}
	//endregion

}
