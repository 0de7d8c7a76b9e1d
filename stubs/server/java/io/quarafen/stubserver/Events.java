package io.quarafen.stubserver;

import static io.quarafen.stubserver.StubServer.date;
import static io.quarafen.stubserver.StubServer.fail;
import static io.quarafen.stubserver.StubServer.json;
import static io.quarafen.stubserver.StubServer.now;
import static io.quarafen.stubserver.StubServer.obj;
import static io.quarafen.stubserver.StubServer.ok;

import io.quarafen.stubserver.Accounts.Contact;
import io.quarafen.stubserver.Accounts.User;
import io.quarafen.stubserver.StubServer.Call;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Events and their invitations, links and the host's replies; the places the server knows (the
 * Places proxy searches them). Ticket counts are Guests' (they count the tickets it issues).
 */
final class Events {

    static final class Event {
        final String id;
        final String hostId;
        final Instant createdAt = now();
        Instant updatedAt = createdAt;
        Instant destroyedAt;
        String state = "draft";
        String name = "";
        String description = "";
        String timezone = "UTC";
        Instant startsAt;
        Instant endsAt;
        Place venue;
        String customVenueName = "";
        String customHostName = "";
        String communityId;
        final Map<String, Boolean> settings = new LinkedHashMap<>();
        final Map<String, Invitation> invitations = new LinkedHashMap<>();
        final Map<String, Link> links = new LinkedHashMap<>();
        JSONArray ticketTypes = new JSONArray();
        Instant ticketingEnabledAt;
        Instant lockedAt;

        Event(String id, String hostId) {
            this.id = id;
            this.hostId = hostId;
            for (String setting : SETTINGS) settings.put(setting, !"child_count_enabled".equals(setting));
        }
    }

    static final class Invitation {
        final String id;
        final Event event;
        final Contact contact;
        final Instant createdAt = now();
        Instant updatedAt = createdAt;
        Instant deliveredAt;
        Instant viewedAt;
        Instant acceptedAt;
        Instant declinedAt;
        String firstName = "";
        String lastName = "";
        String rsvpState = "undecided";
        String deliveryState = "pending";
        String notificationPreference;
        int guestCount;
        int childCount;
        boolean cohost;

        Invitation(String id, Event event, Contact contact) {
            this.id = id == null || id.isEmpty() ? UUID.randomUUID().toString() : id;
            this.event = event;
            this.contact = contact;
        }
    }

    static final class Link {
        final String id;
        final String url;
        final String title;
        final int sortOrder;
        final Instant updatedAt = now();

        Link(String id, String url, int sortOrder) {
            this.id = id;
            this.url = url;
            this.title = URI.create(url).getHost();
            this.sortOrder = sortOrder;
        }
    }

    static final class Place {
        final String id;
        final String name;
        final String street;
        final String city;
        final String state;
        final String postalCode;
        final double lat;
        final double lng;

        Place(String id, String name, String street, String city, String state, String postalCode, double lat, double lng) {
            this.id = id;
            this.name = name;
            this.street = street;
            this.city = city;
            this.state = state;
            this.postalCode = postalCode;
            this.lat = lat;
            this.lng = lng;
        }

        String address() {
            return street + ", " + city + ", " + state + " " + postalCode + ", USA";
        }
    }

    private static final class Reply {
        final String id = UUID.randomUUID().toString();
        final Invitation invitation;
        final String content;
        final Instant createdAt = now();

        Reply(Invitation invitation, String content) {
            this.invitation = invitation;
            this.content = content;
        }
    }

    static final String[] SETTINGS = {"guest_list_enabled", "commenting_enabled", "guest_count_enabled",
            "child_count_enabled", "request_media_enabled", "reminders_enabled"};
    private static final DateTimeFormatter OFFSET_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    static final Map<String, Event> events = new LinkedHashMap<>();
    private static final Map<String, Place> places = new LinkedHashMap<>();
    private static final List<Reply> replies = new ArrayList<>();

    static void register() {
        events.clear();
        replies.clear();
        places.clear();
        // The places this server knows; the Places proxy searches these.
        for (Place place : new Place[]{
                new Place("place-central-park", "Central Park", "59th St to 110th St", "New York", "NY", "10022", 40.7829, -73.9654),
                new Place("place-blue-bottle", "Blue Bottle Coffee", "1 Ferry Building", "San Francisco", "CA", "94111", 37.7955, -122.3937),
                new Place("place-golden-gate-park", "Golden Gate Park", "501 Stanyan St", "San Francisco", "CA", "94117", 37.7694, -122.4862),
                new Place("place-millennium-park", "Millennium Park", "201 E Randolph St", "Chicago", "IL", "60602", 41.8826, -87.6226),
                new Place("place-zilker-park", "Zilker Park", "2100 Barton Springs Rd", "Austin", "TX", "78746", 30.2670, -97.7729)}) {
            places.put(place.id, place);
        }

        StubServer.route("GET", "events", Events::list);
        StubServer.route("GET", "events/{}", call -> ok(obj("event", eventJson(call, visible(call, call.arg(0))))));
        StubServer.route("PUT", "events/{}", Events::put);
        StubServer.route("DELETE", "events/{}", Events::delete);
        StubServer.route("POST", "events/{}/activate", Events::activate);
        StubServer.route("GET", "events/{}/balance", call -> {
            Event event = hosted(call, call.arg(0));
            return ok(obj("event_balance", obj("available_credit", Accounts.users.get(event.hostId).availableCredit)));
        });
        StubServer.route("POST", "events/{}/subscribe", Events::subscribe);
        StubServer.route("GET", "events/{}/invitations/{}", call -> invitationReply(call, invitation(call)));
        StubServer.route("PATCH", "events/{}/invitations/{}", call -> {
            Invitation invitation = invitation(call);
            counts(invitation, call.json("invitation"));
            return invitationReply(call, invitation);
        });
        StubServer.route("POST", "events/{}/invitations/{}/{}", Events::rsvpOrView);
        StubServer.route("POST", "invitations/{}/invitation_reply_messages", Events::reply);
        StubServer.route("GET", "activities", Events::replyActivities);
        StubServer.route("POST", "links/unfurl", call -> {
            String url = call.json().optString("url");
            if (!url.startsWith("http") || URI.create(url).getHost() == null) throw fail(422, "url", "is not a valid URL");
            return ok(obj("link", linkJson(new Link(UUID.randomUUID().toString(), url, 0))));
        });
        StubServer.route("DELETE", "events/{}/links/{}", call -> {
            Event event = hosted(call, call.arg(0));
            if (event.links.remove(call.arg(1)) == null) throw fail(404, "link", "not found");
            event.updatedAt = now();
            return new MockResponse().setResponseCode(204);
        });
        StubServer.route("GET", "proxy/google/places/autocomplete", Events::autocomplete);
        StubServer.route("GET", "proxy/google/places/details", call -> {
            Place place = places.get(call.query("place_id"));
            if (place == null) throw fail(404, "place", "not found");
            return ok(obj("place", placeJson(place)));
        });
    }

    //region Events
    private static MockResponse list(Call call) {
        User me = Accounts.me(call);
        int page = Math.max(1, intQuery(call, "page", 1));
        int perPage = Math.max(1, intQuery(call, "per_page", 25));
        List<Event> mine = new ArrayList<>();
        for (Event event : events.values()) {
            if (event.destroyedAt == null && (isHost(event, me) || !"draft".equals(event.state) && myInvitation(event, me) != null)) mine.add(event);
        }
        mine.sort(Comparator.comparing((Event e) -> e.createdAt).reversed());
        JSONArray page_ = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(mine.size(), page * perPage); i++) page_.put(eventJson(call, mine.get(i)));
        MockResponse response = ok(obj("events", page_));
        if (page * perPage < mine.size()) {
            response.setHeader("Link", "<" + call.baseUrl() + "events?page=" + (page + 1) + "&per_page=" + perPage + ">; rel=\"next\"");
        }
        return response;
    }

    /** The sent (active) events made in a community, soonest first: its events tab. */
    static JSONArray ofCommunity(Call call, String communityId) {
        List<Event> sent = new ArrayList<>();
        for (Event event : events.values()) {
            if (event.destroyedAt == null && "active".equals(event.state) && communityId.equals(event.communityId)) sent.add(event);
        }
        sent.sort(Comparator.comparing((Event e) -> e.startsAt == null ? Instant.MAX : e.startsAt));
        JSONArray list = new JSONArray();
        for (Event event : sent) list.put(eventJson(call, event));
        return list;
    }

    /** Creates the event under the id the app made, or updates it; an old last_updated_at is a 409. */
    private static MockResponse put(Call call) throws Exception {
        User me = Accounts.me(call);
        JSONObject attributes = call.json("event");
        Event event = events.get(call.arg(0));
        boolean created = event == null;
        if (created) {
            event = new Event(call.arg(0), me.id);
            events.put(event.id, event);
        } else {
            checkHost(event, me);
            checkUpToDate(call, event, attributes.optString("last_updated_at"));
        }

        if (attributes.has("name")) event.name = attributes.getString("name");
        if (attributes.has("description")) event.description = attributes.getString("description");
        if (attributes.has("custom_host_name")) event.customHostName = attributes.getString("custom_host_name");
        if (attributes.has("custom_venue_name")) event.customVenueName = attributes.getString("custom_venue_name");
        if (attributes.has("timezone")) event.timezone = zone(attributes.getString("timezone")).getId();
        if (attributes.has("starts_at")) event.startsAt = instant(attributes.getString("starts_at"));
        if (attributes.has("ends_at")) event.endsAt = instant(attributes.getString("ends_at"));
        if (attributes.has("google_place_id")) event.venue = places.get(attributes.getString("google_place_id"));
        if (attributes.has("external_community_id")) {
            String community = attributes.getString("external_community_id");
            event.communityId = community.isEmpty() ? null : community;
        }
        for (String setting : SETTINGS) {
            if (attributes.has(setting)) event.settings.put(setting, attributes.getBoolean(setting));
        }
        JSONArray ticketTypes = attributes.optJSONArray("ticket_types_attributes");
        if (ticketTypes != null && ticketTypes.length() > 0) {
            event.ticketTypes = ticketTypes;
            if (event.ticketingEnabledAt == null) event.ticketingEnabledAt = now();
        }

        JSONArray links = attributes.optJSONArray("links_attributes");
        for (int i = 0; links != null && i < links.length(); i++) {
            JSONObject link = links.getJSONObject(i);
            String id = link.optString("id");
            if (!event.links.containsKey(id)) {
                Link added = new Link(id.isEmpty() ? UUID.randomUUID().toString() : id, link.getString("url"), event.links.size());
                event.links.put(added.id, added);
            }
        }

        JSONArray invitations = attributes.optJSONArray("invitations_attributes");
        for (int i = 0; invitations != null && i < invitations.length(); i++) {
            JSONObject attributesOfOne = invitations.getJSONObject(i);
            Invitation invitation = event.invitations.get(attributesOfOne.optString("id"));
            if (attributesOfOne.optBoolean("_destroy")) {
                if (invitation != null) event.invitations.remove(invitation.id);
                continue;
            }
            if (invitation == null) {
                Contact contact = contact(attributesOfOne.optJSONObject("contact_method_attributes"));
                if (contact == null) continue;
                for (Invitation existing : event.invitations.values()) {
                    if (existing.contact == contact) invitation = existing;
                }
                if (invitation == null) {
                    invitation = new Invitation(attributesOfOne.optString("id"), event, contact);
                    event.invitations.put(invitation.id, invitation);
                }
            }
            invitation.firstName = attributesOfOne.optString("first_name", invitation.firstName);
            invitation.lastName = attributesOfOne.optString("last_name", invitation.lastName);
            invitation.cohost = attributesOfOne.optBoolean("cohost", invitation.cohost);
            if (attributesOfOne.has("notification_preference")) {
                invitation.notificationPreference = attributesOfOne.getString("notification_preference");
            }
            counts(invitation, attributesOfOne);
        }
        event.updatedAt = now();
        return json(created ? 201 : 200, obj("event", eventJson(call, event)));
    }

    private static MockResponse delete(Call call) {
        User me = Accounts.me(call);
        Event event = live(call.arg(0));
        if (!event.hostId.equals(me.id)) throw fail(403, "forbidden", "Only the host may delete this event");
        checkUpToDate(call, event, call.query("event[last_updated_at]"));
        event.destroyedAt = now();
        return new MockResponse().setResponseCode(204);
    }

    /**
     * Sends the pending invitations. Each one to someone without the app costs one credit of the
     * host's; without enough credit nothing is sent.
     */
    private static MockResponse activate(Call call) {
        Event event = hosted(call, call.arg(0));
        User host = Accounts.users.get(event.hostId);
        int cost = 0;
        for (Invitation invitation : event.invitations.values()) {
            if ("pending".equals(invitation.deliveryState) && invitation.contact.userId == null) cost++;
        }
        if (cost > host.availableCredit) {
            throw fail(422, "host", "user does not have enough credit");
        }
        host.availableCredit -= cost;
        for (Invitation invitation : event.invitations.values()) {
            if ("pending".equals(invitation.deliveryState)) {
                invitation.deliveryState = "delivered";
                invitation.deliveredAt = now();
            }
        }
        event.state = "active";
        event.updatedAt = now();
        return ok(obj("event", eventJson(call, event)));
    }

    /** RSVP to an open event without an invitation: one is made for the caller. */
    private static MockResponse subscribe(Call call) throws Exception {
        User me = Accounts.me(call);
        Event event = live(call.arg(0));
        if (event.state.equals("draft")) throw fail(404, "event", "not found");
        Invitation invitation = myInvitation(event, me);
        if (invitation == null) {
            invitation = new Invitation(null, event, me.primary);
            invitation.firstName = me.firstName;
            invitation.lastName = me.lastName;
            invitation.deliveryState = "delivered";
            invitation.deliveredAt = now();
            event.invitations.put(invitation.id, invitation);
        }
        String rsvp = call.json("event_subscription").optString("rsvp");
        if (!rsvp.isEmpty()) rsvp(invitation, rsvp);
        event.updatedAt = now();
        return invitationReply(call, invitation);
    }

    private static MockResponse rsvpOrView(Call call) throws Exception {
        Invitation invitation = invitation(call);
        switch (call.arg(2)) {
            case "accept":
                rsvp(invitation, "accepted");
                break;
            case "decline":
                rsvp(invitation, "declined");
                break;
            case "undecide":
                rsvp(invitation, "undecided");
                break;
            case "view":
                if (invitation.viewedAt == null) invitation.viewedAt = now();
                break;
            default:
                throw fail(404, "route", "No route for " + call.arg(2));
        }
        if (!"view".equals(call.arg(2))) counts(invitation, call.json().optJSONObject("invitation"));
        invitation.updatedAt = now();
        return invitationReply(call, invitation);
    }

    private static void rsvp(Invitation invitation, String state) {
        invitation.rsvpState = state;
        invitation.acceptedAt = "accepted".equals(state) ? now() : null;
        invitation.declinedAt = "declined".equals(state) ? now() : null;
    }

    /** Guest and child counts, when the body has them. */
    private static void counts(Invitation invitation, JSONObject attributes) {
        if (attributes == null) return;
        invitation.guestCount = Math.max(0, attributes.optInt("guest_count", invitation.guestCount));
        invitation.childCount = Math.max(0, attributes.optInt("child_count", invitation.childCount));
        invitation.updatedAt = now();
    }
    //endregion

    //region Replies to the host
    private static MockResponse reply(Call call) throws Exception {
        User me = Accounts.me(call);
        Invitation found = null;
        for (Event event : events.values()) {
            Invitation invitation = event.invitations.get(call.arg(0));
            if (invitation != null && me.id.equals(invitation.contact.userId)) found = invitation;
        }
        if (found == null) throw fail(404, "invitation", "not found");
        String content = call.json("invitation_reply_message").optString("content").trim();
        if (content.isEmpty()) throw fail(422, "content", "can't be blank");
        replies.add(new Reply(found, content));
        return json(201, obj());
    }

    /** The replies to the host's event, as activities; other activity queries are not this file's. */
    private static MockResponse replyActivities(Call call) throws Exception {
        if (!"InvitationReplyMessage".equals(call.query("filter[object_type]"))) return null;
        User me = Accounts.me(call);
        Event event = hosted(call, call.query("filter[target_id]"));
        JSONArray activities = new JSONArray();
        for (Reply reply : replies) {
            if (reply.invitation.event != event || !me.id.equals(event.hostId)) continue;
            User guest = Accounts.users.get(reply.invitation.contact.userId);
            activities.put(obj(
                    "id", reply.id, "destroyed_at", null, "state", "unread", "verb", "replied",
                    "created_at", date(reply.createdAt), "updated_at", date(reply.createdAt),
                    "object", obj("type", "invitation_reply_message", "invitation_reply_message", obj(
                            "content", reply.content,
                            "contact_method", obj("type", reply.invitation.contact.type, "hash", reply.invitation.contact.hash))),
                    "actor", obj("type", "user", "user", guestJson(guest, reply.invitation)),
                    "target", obj("type", "event", "event", obj("id", event.id, "name", event.name,
                            "custom_host_name", event.customHostName, "flier", obj("thumbnail_url_2x", null)))));
        }
        return ok(obj("meta", obj("unread_count", activities.length()), "activities", activities, "next_page_url", null));
    }
    //endregion

    //region Places
    /** Places whose name or address hold every word of the input, nearest to location first. */
    private static MockResponse autocomplete(Call call) {
        String input = call.query("input") == null ? "" : call.query("input").toLowerCase(Locale.US).trim();
        String[] near = call.query("location") == null ? new String[0] : call.query("location").split(",");
        List<Place> found = new ArrayList<>();
        for (Place place : places.values()) {
            String text = (place.name + " " + place.address()).toLowerCase(Locale.US);
            boolean all = !input.isEmpty();
            // The app sends the input form-encoded once more, so "+" also parts words.
            for (String word : input.split("[\\s+]+")) all &= text.contains(word);
            if (all) found.add(place);
        }
        if (near.length == 2) {
            double lat = Double.parseDouble(near[0]);
            double lng = Double.parseDouble(near[1]);
            found.sort(Comparator.comparingDouble(p -> Math.hypot(p.lat - lat, p.lng - lng)));
        }
        JSONArray predictions = new JSONArray();
        for (Place place : found) {
            predictions.put(obj("google_place_id", place.id,
                    "description", place.name + ", " + place.address(),
                    "terms", new JSONArray(List.of(obj("value", place.name, "offset", 0),
                            obj("value", place.street, "offset", place.name.length() + 2)))));
        }
        return ok(obj("predictions", predictions));
    }

    private static JSONObject placeJson(Place place) {
        return obj("google_place_id", place.id, "name", place.name, "street", place.street, "city", place.city,
                "state", place.state, "postal_code", place.postalCode, "country", "US",
                "formatted_address", place.address(), "lat", place.lat, "lng", place.lng);
    }
    //endregion

    //region Lookups and checks
    private static Event live(String id) {
        Event event = events.get(id);
        if (event == null || event.destroyedAt != null) throw fail(404, "event", "not found");
        return event;
    }

    /** Locks an event, as the server does once its host's free trial has ended without a plan. */
    static void lock(String id) {
        Event event = live(id);
        event.lockedAt = event.updatedAt = now();
    }

    /** An event the caller hosts or co-hosts. */
    static Event hosted(Call call, String id) {
        Event event = live(id);
        checkHost(event, Accounts.me(call));
        return event;
    }

    /** An event the caller may see: anyone may see an active one (with a client token too). */
    private static Event visible(Call call, String id) {
        Event event = live(id);
        String userId = Accounts.userIdFor(token(call));
        if (userId == null && !"active".equals(event.state) || "draft".equals(event.state) && !isHost(event, Accounts.me(call))) {
            throw fail(404, "event", "not found");
        }
        return event;
    }

    private static Invitation invitation(Call call) {
        Event event = live(call.arg(0));
        Invitation invitation = event.invitations.get(call.arg(1));
        if (invitation == null) throw fail(404, "invitation", "not found");
        User me = Accounts.me(call);
        if (!me.id.equals(invitation.contact.userId) && !isHost(event, me)) throw fail(403, "forbidden", "Not your invitation");
        return invitation;
    }

    private static Invitation myInvitation(Event event, User me) {
        for (Invitation invitation : event.invitations.values()) {
            if (me.id.equals(invitation.contact.userId)) return invitation;
        }
        return null;
    }

    private static boolean isHost(Event event, User me) {
        Invitation mine = myInvitation(event, me);
        return event.hostId.equals(me.id) || mine != null && mine.cohost;
    }

    private static void checkHost(Event event, User me) {
        if (!isHost(event, me)) throw fail(403, "forbidden", "Only the host may change this event");
    }

    /** The app sends the updated_at it last saw; an older one means it missed a change: 409 with the server's copy. */
    private static void checkUpToDate(Call call, Event event, String lastUpdatedAt) {
        if (lastUpdatedAt != null && !lastUpdatedAt.isEmpty() && Instant.parse(lastUpdatedAt).isBefore(event.updatedAt)) {
            throw new StubServer.Fail(409, obj("event", eventJson(call, event)));
        }
    }

    /** The contact an invitation names: a phone number, an e-mail address, or the hash of a known one. */
    private static Contact contact(JSONObject attributes) {
        if (attributes == null) return null;
        String value = Accounts.PHONE.equals(attributes.optString("type"))
                ? (attributes.has("phone_number") ? Accounts.phone(attributes.optString("phone_number")) : null)
                : (attributes.has("email_address") ? Accounts.email(attributes.optString("email_address")) : null);
        if (value == null) return Accounts.contacts.get(attributes.optString("hash"));
        Contact contact = Accounts.contacts.get(Accounts.hash(value));
        return contact != null ? contact : Accounts.addContact(attributes.optString("type"), value);
    }

    private static String token(Call call) {
        String authorization = call.header("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    private static int intQuery(Call call, String name, int otherwise) {
        try {
            return Integer.parseInt(call.query(name));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static ZoneId zone(String id) {
        try {
            return ZoneId.of(id);
        } catch (Exception e) {
            throw fail(422, "timezone", "is not a valid time zone");
        }
    }

    private static Instant instant(String text) {
        if (text == null || text.isEmpty()) return null;
        try {
            return Instant.parse(text);
        } catch (Exception e) {
            throw fail(422, "starts_at", "is not a valid date");
        }
    }
    //endregion

    //region JSON
    /** Dates of the event are written with the offset of its own time zone. */
    static String local(Event event, Instant instant) {
        return instant == null ? null : OFFSET_DATE.format(instant.atZone(ZoneId.of(event.timezone)));
    }

    static JSONObject eventJson(Call call, Event event) {
        User me = Accounts.users.get(Accounts.userIdFor(token(call)));
        boolean host = me != null && isHost(event, me);
        User owner = Accounts.users.get(event.hostId);
        JSONArray invitations = new JSONArray();
        int accepted = 0, declined = 0, guests = 0, children = 0, total = 0;
        for (Invitation invitation : event.invitations.values()) {
            boolean going = "accepted".equals(invitation.rsvpState);
            if (going) {
                accepted++;
                guests += invitation.guestCount;
                children += invitation.childCount;
                total += 1 + invitation.guestCount;
            }
            if ("declined".equals(invitation.rsvpState)) declined++;
            boolean mine = me != null && me.id.equals(invitation.contact.userId);
            if (host || mine || event.settings.get("guest_list_enabled")) invitations.put(invitationJson(invitation));
        }
        JSONArray links = new JSONArray();
        for (Link link : event.links.values()) links.put(linkJson(link));
        String share = call.baseUrl() + "e/" + event.id;
        JSONObject json = obj(
                "id", event.id, "destroyed_at", date(event.destroyedAt), "name", event.name,
                "description", event.description, "state", event.state, "grandfathered", false,
                "feature_level", owner.featureLevel, "pusher_channel", "private-event-" + event.id,
                "timezone", event.timezone, "starts_at", local(event, event.startsAt), "ends_at", local(event, event.endsAt),
                "created_at", date(event.createdAt), "locked_at", date(event.lockedAt), "updated_at", date(event.updatedAt),
                "url", share, "custom_venue_name", event.customVenueName,
                "venue", event.venue == null ? null : placeJson(event.venue),
                "host", Accounts.publicJson(owner), "custom_host_name", event.customHostName,
                "ticketing_enabled_at", event.ticketingEnabledAt == null ? null : date(event.ticketingEnabledAt), "external_community_id", event.communityId,
                "comments_channel", "event:" + event.id, "comments_count", 0,
                "visible_media_count", 0, "guests_with_chat_enabled_count", 0,
                "total_guest_count", total, "additional_child_count", children, "additional_guest_count", guests,
                "invitations_count", event.invitations.size(), "invitations_accepted_count", accepted,
                "invitations_declined_count", declined,
                "share_url", share, "email_share_url", share + "?via=email", "facebook_share_url", share + "?via=facebook",
                "groupme_share_url", share + "?via=groupme", "messenger_share_url", share + "?via=messenger",
                "sms_share_url", share + "?via=sms", "twitter_share_url", share + "?via=twitter",
                "whatsapp_share_url", share + "?via=whatsapp",
                "invitations", invitations, "links", links, "flyer", EventFlyers.of(call, event.id, host));
        // The event's chat: a room of the host and the invited people who have an account.
        Chat.Room room = Chat.roomFor(event.id, "Event");
        room.members.computeIfAbsent(event.hostId, id -> new Chat.RoomMember());
        for (Invitation invitation : event.invitations.values()) {
            if (invitation.contact.userId != null) room.members.computeIfAbsent(invitation.contact.userId, id -> new Chat.RoomMember());
        }
        try {
            for (String setting : SETTINGS) json.put(setting, event.settings.get(setting));
            json.put("external_room_id", room.id).put("messages_channel", room.channel());
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static JSONObject guestJson(User user, Invitation invitation) {
        return obj("id", user != null ? user.id : "guest-" + invitation.contact.hash,
                "first_name", user != null ? user.firstName : invitation.firstName,
                "last_name", user != null ? user.lastName : invitation.lastName,
                "verified", invitation.contact.verified, "app_user", user != null && user.appUser,
                "avatar", obj("medium_url_2x", user == null ? null : user.avatarUrl));
    }

    private static JSONObject invitationJson(Invitation invitation) {
        User user = invitation.contact.userId == null ? null : Accounts.users.get(invitation.contact.userId);
        JSONObject json = obj(
                "id", invitation.id, "event_id", invitation.event.id, "destroyed_at", null,
                "guest", guestJson(user, invitation),
                "contact_method", Accounts.contactJson(invitation.contact, false),
                "created_at", date(invitation.createdAt), "updated_at", date(invitation.updatedAt),
                "delivered_at", date(invitation.deliveredAt), "viewed_at", date(invitation.viewedAt),
                "accepted_at", date(invitation.acceptedAt), "declined_at", date(invitation.declinedAt),
                "guest_count", invitation.guestCount, "child_count", invitation.childCount,
                "first_name", invitation.firstName, "last_name", invitation.lastName,
                "display_name", (invitation.firstName + " " + invitation.lastName).trim(),
                "rsvp_state", invitation.rsvpState, "delivery_state", invitation.deliveryState,
                "cost_type", invitation.contact.userId == null ? "credit" : "free", "cohost", invitation.cohost);
        if (invitation.notificationPreference != null) {
            try {
                json.put("notification_preference", invitation.notificationPreference);
            } catch (org.json.JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return json;
    }

    private static MockResponse invitationReply(Call call, Invitation invitation) {
        String email = Accounts.EMAIL.equals(invitation.contact.type) ? invitation.contact.value : null;
        String masked = email == null ? null : email.charAt(0) + "***" + email.substring(email.indexOf('@'));
        return ok(obj("invitation", invitationJson(invitation), "meta", obj("masked_email_address", masked)));
    }

    private static JSONObject linkJson(Link link) {
        return obj("id", link.id, "destroyed_at", null, "url", link.url, "short_url", null, "title", link.title,
                "image_url", null, "sort_order", link.sortOrder, "updated_at", date(link.updatedAt));
    }
    //endregion
}
