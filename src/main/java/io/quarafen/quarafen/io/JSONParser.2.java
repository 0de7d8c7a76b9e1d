package io.quarafen.quarafen.io;

import android.content.Context;
import android.util.Log;
import io.quarafen.quarafen.jobqueue.TaskQueue;
import io.quarafen.quarafen.jobqueue.jobs.DeleteEventActivityFeedJob;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.ChatRoom;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.EventLink;
import io.quarafen.quarafen.model.EventUpdate;
import io.quarafen.quarafen.model.Flyer;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.Partner;
import io.quarafen.quarafen.model.SharedEvent;
import io.quarafen.quarafen.model.TicketType;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * Inserts or updates the Event with the JSON id in the caller's realm. createObject needs an
	 * open write transaction, so call this inside one. Returns null on null input, when the event
	 * is destroyed, or when the current user's invitation was removed and they are not the host.
	 * In those last two cases the local copy is deleted.
	 */
	public static Event parseEvent(JSONObject json, Realm realm, Context context) throws JSONException {
		// perform null check
		if (json == null || realm == null)
			return null;

		// try to find existing event
		final String id = json.getString("id");
		Event event = Event.findById(id, realm);
		
		// remove event if destroyed
		if (json.has("destroyed_at") && DateUtils.parseFormattedDate(json.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
			if (event != null)
				event.deleteFromRealm();
			// The feed cleanup is queued even when no local event existed, so feed entries for an
			// id that was never stored are cleared too.
			TaskQueue.getInstance(context).addJobInBackground(new DeleteEventActivityFeedJob(id));
			return null;
		}
		
		// basic values
		if (event == null)
			event = realm.createObject(Event.class, id);
		event.setName(json.getString("name"));
		event.setDescription(json.getString("description"));
		event.setState(json.getString("state"));
		event.setGrandfathered(json.getBoolean("grandfathered"));
		event.setFeatureLevel(json.getInt("feature_level"));
		event.setPusherChannel(json.getString("pusher_channel"));
		
		// timezone and date/times
		event.setTimezone(json.getString("timezone"));
		event.setStartsAt(DateUtils.parseDateFromServerAndForceTimezone(json.getString("starts_at"),
				event.getTimezone()));
		// Must follow setStartsAt. An event counts as dated only when starts_at parsed to a date.
		event.setDated(event.getStartsAt() != null);
		event.setEndsAt(DateUtils.parseDateFromServerAndForceTimezone(json.getString("ends_at"),
				event.getTimezone()));
		
		// created_at, locked_at, updated_at
		event.setCreatedAt(DateUtils.parseFormattedDate(json.getString("created_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
		event.setLockedAt(DateUtils.parseFormattedDate(json.getString("locked_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
		final Date updateDate = DateUtils.parseFormattedDate(json.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		event.setUpdatedAt(updateDate);
		// Critical info is stamped with the same time as any other update.
		event.setCriticalInfoUpdatedAt(updateDate);
		
		// URLs and names
		event.setUrl(json.getString("url"));
		event.setCustomVenueName(json.getString("custom_venue_name"));

		// venue
		try {
			// A missing or non-object venue leaves the previous venue in place.
			event.setVenue(parseLocation(json.getJSONObject("venue"), realm));
		} catch (final JSONException e) {
			// ignore and continue as this json value is optional
		}

		// host
		event.setHost(parseUser(json.getJSONObject("host"), realm));
		// Missing host name becomes an empty string rather than an error.
		event.setCustomHostName(json.optString("custom_host_name"));
		
		// tickets
		final String ticketingEnabledAtRaw = json.getString("ticketing_enabled_at");
		if (TextUtils.safeNullCheck(ticketingEnabledAtRaw))
			event.setTicketingEnabledAt(DateUtils
					.parseFormattedDate(ticketingEnabledAtRaw, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
		else
			event.setTicketingEnabledAt(null);
		
		// is current user host?
		final String currentUserId = AuthUtils.get(context).getAuthUserId();
		// False when no user is signed in or the event has no host.
		event.setCurrentUserHost(currentUserId != null && event.getHost() != null 
				&& currentUserId.equals(event.getHost().getId()));
		
		// community id
		final String communityId = json.optString("external_community_id");
		if (TextUtils.safeNullCheck(communityId))
			event.setCommunityId(communityId);
		else
			event.setCommunityId(null);
		
		// flyer
		JSONObject flyerJson = null;
		
		// a pending flyer takes precedence over the regular flyer
		if (json.has("pending_flyer") && !json.isNull("pending_flyer"))
			flyerJson = json.getJSONObject("pending_flyer");
		else if (json.has("flyer") && !json.isNull("flyer"))
			flyerJson = json.getJSONObject("flyer");
		
		if (flyerJson != null) {
			// Reuses the existing flyer object so each event keeps a single Flyer row.
			if (event.getFlyer() == null)
				event.setFlyer(realm.createObject(Flyer.class));
			event.getFlyer().setEventId(id);
			
			// flyer type
			final String flyerType = flyerJson.optString("type", "ImageFlyer");
			if (TextUtils.safeNullCheck(flyerType)) {
				event.getFlyer().setType(flyerType);
				if ("ImageFlyer".equals(flyerType))
					parseImageFlyer(flyerJson, event.getFlyer(), realm);
				else if ("VideoFlyer".equals(flyerType))
					parseVideoFlyer(flyerJson, event.getFlyer(), realm);
			}
		}
		
		// partner brand from design number
		if (event.getFlyer() != null) {
			// "quarafen" is never stored as a partner brand. When the design gives none, the links
			// below may supply one, and only while the brand is still null.
			final String partner = Flyer.getGallery(event.getFlyer().getDesignNumber());
			if (TextUtils.safeNullCheck(partner) && !partner.equals("quarafen")) {
				event.setPartnerBrand(partner);
			}
		}
		
		// comments channel and count
		try {
			// One missing key skips every later setter in this block, while earlier ones stay
			// applied. The same holds for the settings, counts and share URL blocks below.
			event.setCommentsChannel(json.getString("comments_channel"));
			event.setCommentsCount(json.getInt("comments_count"));
		} catch (final JSONException e) {
			// ignore and continue as these json values are optional
		}
		
		// all setting booleans
		try {
			event.setGuestListEnabled(json.getBoolean("guest_list_enabled"));
			event.setGuestChatEnabled(json.getBoolean("commenting_enabled"));
			event.setGuestCountEnabled(json.getBoolean("guest_count_enabled"));
			event.setRequestMediaEnabled(json.getBoolean("request_media_enabled"));
			event.setRemindersEnabled(json.getBoolean("reminders_enabled"));
		} catch (final JSONException e) {
			// ignore and continue as these json values are optional
		}

		// child count: with ticketing enabled it follows an open child ticket type
		try {
			// Without ticketing the server flag is used. With ticketing the value depends on the
			// TicketType rows already stored for this event id.
			if (!TextUtils.safeNullCheck(ticketingEnabledAtRaw))
				event.setChildCountEnabled(json.getBoolean("child_count_enabled"));
			else
				event.setChildCountEnabled(TicketType.findChildCountArchivedIsNull(id, realm) != null);
		} catch (final JSONException e) {
			// ignore and continue as this json value is optional
		}
		
		// all counts
		try {
			event.setMediaCount(json.getInt("visible_media_count"));
			event.setGuestsChatEnabledCount(json.getInt("guests_with_chat_enabled_count"));
			event.setTotalGuestCount(json.getInt("total_guest_count"));
			event.setAdditionalChildCount(json.getInt("additional_child_count"));
			event.setAdditionalGuestCount(json.getInt("additional_guest_count"));
			
			event.setInvitationsCount(json.getInt("invitations_count"));
			event.setInvitationsAcceptedCount(json.getInt("invitations_accepted_count"));
			event.setInvitationsDeclinedCount(json.getInt("invitations_declined_count"));
		} catch (final JSONException e) {
			// ignore and continue as these json values are optional
		}
		
		// share url`s
		try {
			event.setShareLink(json.getString("share_url"));
			event.setShareLinkEmail(json.getString("email_share_url"));
			event.setShareLinkFacebook(json.getString("facebook_share_url"));
			event.setShareLinkGroupme(json.getString("groupme_share_url"));
			event.setShareLinkMessenger(json.getString("messenger_share_url"));
			event.setShareLinkSms(json.getString("sms_share_url"));
			event.setShareLinkTwitter(json.getString("twitter_share_url"));
			event.setShareLinkWhatsapp(json.getString("whatsapp_share_url"));
		} catch (JSONException e) {
			// ignore and continue as these json values are optional
		}

		// chat group model
		final String externalRoomId = json.optString("external_room_id", null);
		final String messagesChannel = json.optString("messages_channel", null);
		ChatGroup group = null;
		if (TextUtils.safeNullCheck(externalRoomId) && TextUtils.safeNullCheck(messagesChannel)) {
			group = ChatGroup.findById(id, realm);
			if (group == null)
				group = realm.createObject(ChatGroup.class, id);
			// The room is attached once. A later change of external_room_id does not replace it,
			// but the channel below is always refreshed.
			if (group.getRoom() == null) {
				ChatRoom room = ChatRoom.findById(externalRoomId, realm);
				if (room == null)
					room = realm.createObject(ChatRoom.class, externalRoomId);
				group.setRoom(room);
			}

			group.getRoom().setGroupId(id);
			group.getRoom().setChannel(messagesChannel);
			group.setType("Event");
			group.setName(event.getName());
			group.setHost(event.getHost().getId().equals(currentUserId));
			group.setMentionsDisabled(!event.isGuestListEnabled());
			group.setGuestListDisabled(!event.isGuestListEnabled());
			group.setChatDisabled(!event.isGuestChatEnabled());
			group.setDraftEvent(event.isDraft());
			group.setLocked(event.getLockedAt() != null);
			
			if (event.getFlyer() != null) {
				group.setImageUrl(event.getFlyer().getFinalFlyerUrl());
			}
		}

		// invitations
		boolean currentUserInvited = false;
		boolean currentUserInvitationDeleted = false;
		try {
			JSONArray invitationsArray = json.getJSONArray("invitations");
			if (invitationsArray.length() > 0) {
				int errors = 0;
				for (int i = 0; i < invitationsArray.length(); i++) {

					JSONObject invitationJson = invitationsArray.getJSONObject(i);
					try {
						// grab guest id of current invitation JSON child
						final String invitationGuestId = invitationJson.getJSONObject("guest").getString("id");
						
						// Hands the event's ticketing date to parseInvitation through the
						// invitation JSON. A null date removes the key instead of storing a value.
						invitationJson.put("ticketingEnabledAt", event.getTicketingEnabledAt());
						
						// parse invitation of this child
						final Invitation invitation = parseInvitation(invitationJson, currentUserId, realm);
						if (invitation != null && currentUserId != null && currentUserId.equals(invitationGuestId)) {
							currentUserInvited = true;
						} else if (invitation == null && currentUserId != null
								&& currentUserId.equals(invitationGuestId)) {
							currentUserInvitationDeleted = true;
						}
					} catch (JSONException e) {
						Log.e("Quarafen - Parser", "Error parsing event invitation. " + e.getMessage() + " - Event invitation: "
								+ invitationJson.toString());
						errors++;

						if (errors == invitationsArray.length()) {
							Log.e("Quarafen - Parser", "Not a single event invitation could be parsed. Throwing exception...");
							// Rethrown only once every entry has failed. The catch below then ends
							// the invitation step and parsing of the event goes on.
							throw e;
						}
					}
				}
			}
		} catch (JSONException e) {
			// ignore and continue if no invitations
		}
		event.setImInvited(currentUserInvited || event.getHost().getId().equals(currentUserId));

		// members overview of the chat group
		if (group != null && group.getMembers() != null && group.getMembers().size() > 0) {
			final StringBuilder builder = new StringBuilder();
			if (group.getMembers().size() == 1) {
				final ChatGroupMember member = group.getMembers().first();
				
				// the only member is also the last message author
				group.getRoom().setLastMessageUserFirstname(member.getShortName());
				
				if (member.getUserId().equals(currentUserId))
					builder.append("Me");
				else
					builder.append(member.getFullname());
			} else {
				for (final ChatGroupMember member : group.getMembersSortedByName(realm)) {
					if (TextUtils.safeNullCheck(member.getUserId()) && !member.getUserId().equals(currentUserId)
							&& TextUtils.safeNullCheck(member.getShortName())) {
						// Refreshes the last author's first name only for members listed here, so
						// a last message by the current user leaves it unchanged.
						if (member.getUserId().equals(group.getRoom().getLastMessageUserId()))
							group.getRoom().setLastMessageUserFirstname(member.getShortName());

						if (builder.length() > 0)
							builder.append(", ");
						builder.append(member.getShortName());
					}
				}
			}
			group.setMembersOverview(builder.toString());
		}

		// links
		try {
			JSONArray linksArray = json.getJSONArray("links");
			if (linksArray.length() > 0) {
				int errors = 0;
				for (int i = 0; i < linksArray.length(); i++) {
					JSONObject linkJson = linksArray.getJSONObject(i);
					try {
						final EventLink link = parseEventLink(linkJson, id, realm);

						// derive the event partner brand from the link if not set yet
						if (event.getPartnerBrand() == null && link != null) {
							final String partnerBrand = Partner.fromLink(link.getUrl());
							if (TextUtils.safeNullCheck(partnerBrand) && !partnerBrand.equals("quarafen")) {
								event.setPartnerBrand(partnerBrand);
							}
						}

					} catch (JSONException e) {
						Log.e("Quarafen - Parser", "Error parsing event link. " + e.getMessage() + " - Event link: "
								+ linkJson.toString());
						errors++;

						if (errors == linksArray.length()) {
							Log.e("Quarafen - Parser", "Not a single event link could be parsed. Throwing exception...");
							// Same rule as for invitations: rethrown only when all links failed,
							// and the catch below ends the link step.
							throw e;
						}
					}
				}
			}
		} catch (JSONException e) {
			// ignore and continue if no links
		}

		// the current user's invitation has been deleted and the user is not the host
		if (!currentUserInvited 
				&& currentUserInvitationDeleted 
				&& (event.getHost() == null || !event.getHost().getId().equals(currentUserId))) {
			
			// so delete the event as the user has no more access to it
			try {
				// If the delete throws, the stack trace is printed and the event is still
				// returned.
				event.deleteFromRealm();
				TaskQueue.getInstance(context).addJobInBackground(new DeleteEventActivityFeedJob(id));
				return null;
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		return event;
	}

	/**
	 * Copies only keys that are present and non-null, so absent values keep what the flyer already
	 * held.
	 */
	public static void parseImageFlyer(JSONObject json, Flyer flyer, Realm realm) throws JSONException {
		// perform null check
		if (json == null || realm == null || flyer == null)
			return;
		
		if (json.has("id") && !json.isNull("id"))
			flyer.setId(json.getString("id"));
		
		if (json.has("design_slug") && !json.isNull("design_slug"))
			flyer.setDesignSlug(json.getString("design_slug"));
		
		if (json.has("design_number") && !json.isNull("design_number"))
			flyer.setDesignNumber(json.getInt("design_number"));
		
		if (json.has("state") && !json.isNull("state"))
			flyer.setState(json.getString("state"));
			
		if (json.has("url_2x") && !json.isNull("url_2x"))
			flyer.setFinalFlyerUrl(json.getString("url_2x"));
			
		if (json.has("thumbnail_url_2x") && !json.isNull("thumbnail_url_2x"))
			flyer.setFinalFlyerThumbnailUrl(json.getString("thumbnail_url_2x"));
		
		// image upload
		if (json.has("image_upload") && !json.isNull("image_upload")) {
				
			// state
			flyer.setFinalFlyerState(json.getJSONObject("image_upload").getString("state"));
			// A missing presigned URL is stored as null.
			flyer.setFinalFlyerUploadUrl(json.getJSONObject("image_upload").optString("presigned_url", null));
		}
		
		// background image
		if (json.has("image_bg_upload") && !json.isNull("image_bg_upload")) {
			
			flyer.setCustomImageState(json.getJSONObject("image_bg_upload").getString("state"));
			flyer.setCustomImageUploadUrl(json.getJSONObject("image_bg_upload").optString("presigned_url", null));
			flyer.setCustomImageUrl(json.getJSONObject("image_bg_upload").optString("image_url", null));
		}
	}

	/**
	 * Unlike parseImageFlyer, only key presence is checked here.
	 */
	public static void parseVideoFlyer(JSONObject json, Flyer flyer, Realm realm) throws JSONException {
		// perform null check
		if (json == null || realm == null || flyer == null)
			return;
		
		if (json.has("id"))
			flyer.setId(json.getString("id"));
		
		if (json.has("design_slug"))
			flyer.setDesignSlug(json.getString("design_slug"));
		
		if (json.has("design_number"))
			flyer.setDesignNumber(json.getInt("design_number"));
		
		if (json.has("state"))
			flyer.setState(json.getString("state"));
		
		if (json.has("thumbnail_url_2x"))
			flyer.setFinalFlyerThumbnailUrl(json.getString("thumbnail_url_2x"));
		
		if (json.has("url_2x"))
			flyer.setFinalFlyerUrl(json.getString("url_2x"));

		// video upload
		if (json.has("video_upload") && !json.isNull("video_upload")) {
			// optString without a fallback stores an empty string when the key is missing.
			flyer.setVideoFinalUrl(json.getJSONObject("video_upload").optString("video_url"));
			flyer.setVideoFinalUploadUrl(json.getJSONObject("video_upload").optString("presigned_url"));
		}
	}

	/**
	 * Inserts or updates a SharedEvent by id in the caller's transaction. Returns null when
	 * destroyed_at parses to a date and the delete succeeds.
	 */
	public static SharedEvent parseSharedEvent(JSONObject json, Realm realm) throws JSONException {
		// perform null check
		if (json == null || realm == null)
			return null;

		final String id = json.getString("id");
		SharedEvent sharedEvent = realm.where(SharedEvent.class).equalTo("id", id).findFirst();
		if (sharedEvent == null) {
			// Created before the destroyed check, so a destroyed id is inserted and then deleted
			// in the same transaction.
			sharedEvent = realm.createObject(SharedEvent.class, id);
		}
		
		// remove event if destroyed
		if (DateUtils.parseFormattedDate(json.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
			try {
				sharedEvent.deleteFromRealm();
				return null;
			} catch (final Exception e) {
				e.printStackTrace();
			}
		} else {
			sharedEvent.setName(json.getString("name"));
			sharedEvent.setState(json.getString("state"));
			sharedEvent.setTimezone(json.getString("timezone"));
			sharedEvent.setStartsAt(DateUtils.parseDateFromServerAndForceTimezone(json.getString("starts_at"),
					sharedEvent.getTimezone()));
			sharedEvent.setEndsAt(DateUtils.parseDateFromServerAndForceTimezone(json.getString("ends_at"),
					sharedEvent.getTimezone()));
			sharedEvent.setCreatedAt(DateUtils.parseFormattedDate(json.getString("created_at"),
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
			sharedEvent.setUpdatedAt(DateUtils.parseFormattedDate(json.getString("updated_at"),
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
			sharedEvent.setCustomVenueName(json.getString("custom_venue_name"));

			// optional value venue
			try {
				sharedEvent.setVenue(parseLocation(json.getJSONObject("venue"), realm));
			} catch (final JSONException e) {
				// ignore and continue if no venue data
			}

			sharedEvent.setHost(parseUser(json.getJSONObject("host"), realm));
			sharedEvent.setCustomHostName(json.optString("custom_host_name"));

			// optional flyer
			if (json.has("flyer")) {

				if (sharedEvent.getFlyer() == null) {
					sharedEvent.setFlyer(realm.createObject(Flyer.class));
				}

				sharedEvent.getFlyer().setEventId(id);

				final String flyerType = json.getJSONObject("flyer").optString("type", "ImageFlyer");
				if (TextUtils.safeNullCheck(flyerType)) {
					sharedEvent.getFlyer().setType(flyerType);
					if ("ImageFlyer".equals(flyerType))
						parseImageFlyer(json.getJSONObject("flyer"), sharedEvent.getFlyer(), realm);
					else if ("VideoFlyer".equals(flyerType))
						parseVideoFlyer(json.getJSONObject("flyer"), sharedEvent.getFlyer(), realm);
				}
			}

			// optional values
			try {
				sharedEvent.setMediaCount(json.getInt("visible_media_count"));
				sharedEvent.setCommentsCount(json.getInt("comments_count"));
			} catch (final JSONException e) {
				// ignore and continue if no media/comments count data
			}
		}

		return sharedEvent;
	}
	
	/**
	 * Opens its own default realm and write transaction, so the caller must not already be in a
	 * transaction on this thread's realm. The finally block commits and closes even when an
	 * exception leaves.
	 */
	public static void parseEventUpdatesPayload(JSONObject json, String eventId)
			throws JSONException {
		
		if (json == null || eventId == null)
			return;
		
		final Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		
		try {
			JSONArray eventUpdatesArray = json.getJSONArray("event_updates");
			if (eventUpdatesArray.length() > 0) {
				int errors = 0;
				for (int i = 0; i < eventUpdatesArray.length(); i++) {
					JSONObject eventUpdateJson = eventUpdatesArray.getJSONObject(i);
					try {
						parseEventUpdate(eventUpdateJson, eventId, realm);
					} catch (JSONException e) {
						Log.e("Quarafen - Parser", "Error parsing event update. " + e.getMessage() + " - Event update: "
								+ eventUpdateJson.toString());
						errors++;
						if (errors == eventUpdatesArray.length()) {
							Log.e("Quarafen - Parser", "Not a single event update could be parsed. Throwing exception...");
							// Leaves the method, but the finally block still commits what was
							// written so far.
							throw e;
						}
					}
				}
			}
			// Reports the array size, including entries that failed.
			Log.d("Quarafen - Parser", "Received and parsed " + eventUpdatesArray.length() + " event updates from server!");
		} finally {
			realm.commitTransaction();
			realm.close();
		}
	}
	
	/**
	 * Same transaction rule as parseEventUpdatesPayload. Returns the stored update's id, or null
	 * when it was deleted as destroyed.
	 */
	public static String parseEventUpdatePayload(JSONObject json, String eventId)
			throws JSONException {
		if (json == null)
			return null;
		
		String eventUpdateId = null;
		final Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		
		try {
			final EventUpdate eventUpdate = parseEventUpdate(
					json.getJSONObject("event_update"), eventId, realm);
			
			if (eventUpdate != null)
				eventUpdateId = eventUpdate.getId();
			
		} finally {
			realm.commitTransaction();
			realm.close();
		}
		return eventUpdateId;
	}
	
	/**
	 * Inserts or updates by id in the caller's transaction. The event id is set only on creation,
	 * so an existing update keeps its original event.
	 */
	public static EventUpdate parseEventUpdate(JSONObject json, String eventId, Realm realm)
			throws JSONException {
		
		if (json == null || eventId == null || realm == null)
			return null;
		
		// try to find existing event update
		final String id = json.getString("id");
		EventUpdate eventUpdate = realm.where(EventUpdate.class).equalTo("id", id).findFirst();
		
		if (eventUpdate == null) {
			eventUpdate = realm.createObject(EventUpdate.class, id);
			eventUpdate.setEventId(eventId);
		}
		
		// delete event update if destroyed
		if (DateUtils.parseFormattedDate(json.getString("destroyed_at"),
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
			try {
				eventUpdate.deleteFromRealm();
				return null;
			} catch (final Exception e) {
				e.printStackTrace();
			}
		} else {
			eventUpdate.setMessage(json.getString("content"));
			eventUpdate.setUpdatedAt(DateUtils.parseFormattedDate(json.getString("updated_at")));
			eventUpdate.setAuthor(parseUser(json.getJSONObject("user"), realm));
		}
		
		return eventUpdate;
	}

	/**
	 * Parses one page of invitations in its own transaction and returns the next page URL. That
	 * URL is null when absent or when json is null.
	 */
	public static String parseInvitationsPayload(JSONObject json, String currentUserId)
			throws JSONException {
		if (json == null)
			return null;
		
		String nextPageUrl = null;
		final Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		
		try {
			// Read before the array, so a missing array still throws after the URL was taken.
			nextPageUrl = json.optString("next_page_url", null);
			
			JSONArray invitationsArray = json.getJSONArray("invitations");
			if (invitationsArray.length() > 0) {
				int errors = 0;
				for (int i = 0; i < invitationsArray.length(); i++) {
					JSONObject invitationJson = invitationsArray.getJSONObject(i);
					try {
						parseInvitation(invitationJson, currentUserId, realm);
					} catch (JSONException e) {
						Log.e("Quarafen - Parser", "Error parsing event invitation. " + e.getMessage() + " - Event invitation: "
								+ invitationJson.toString());
						errors++;
						// Thrown only when all entries failed. Partial failures are logged and
						// skipped.
						if (errors == invitationsArray.length()) {
							Log.e("Quarafen - Parser", "Not a single event invitation could be parsed. Throwing exception...");
							throw e;
						}
					}
				}
			}
		} finally {
			realm.commitTransaction();
			realm.close();
		}
		return nextPageUrl;
	}
	
}
