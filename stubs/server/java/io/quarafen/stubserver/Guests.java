package io.quarafen.stubserver;

import static io.quarafen.stubserver.StubServer.date;
import static io.quarafen.stubserver.StubServer.fail;
import static io.quarafen.stubserver.StubServer.now;
import static io.quarafen.stubserver.StubServer.obj;
import static io.quarafen.stubserver.StubServer.ok;

import io.quarafen.stubserver.Accounts.Contact;
import io.quarafen.stubserver.Accounts.User;
import io.quarafen.stubserver.StubServer.Call;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Guest lists and what hangs off them: invitations, RSVPs, the CSV export, free tickets and their
 * types (GraphQL), updates to guests, connections and profiles, and the bulk e-mail parser.
 *
 * It keeps a minimal store of events of its own (create/update with invitations, fetch,
 * activate, balance), named GuestEvent here so that it stays apart from the full events area.
 */
final class Guests {

    static final class GuestEvent {
        final String id;
        final String hostId;
        final Instant createdAt = now();
        Instant updatedAt = createdAt;
        Instant ticketingEnabledAt;
        String name = "", description = "", timezone = "UTC", customHostName = "", customVenueName = "";
        String startsAt, endsAt, state = "draft";
        JSONObject settings = new JSONObject();
        final Map<String, Invitation> invitations = new LinkedHashMap<>();
        final Map<String, TicketType> ticketTypes = new LinkedHashMap<>();
        final List<JSONObject> updates = new ArrayList<>();

        GuestEvent(String id, String hostId) {
            this.id = id;
            this.hostId = hostId;
        }
    }

    static final class Invitation {
        final String id;
        final String eventId;
        final Contact contact;
        final Instant createdAt = now();
        Instant updatedAt = createdAt, deliveredAt, acceptedAt, declinedAt;
        String firstName = "", lastName = "", notificationPreference, rsvpState = "undecided";
        int guestCount, childCount;
        boolean cohost;
        final List<Ticket> tickets = new ArrayList<>();

        Invitation(String id, String eventId, Contact contact) {
            this.id = id;
            this.eventId = eventId;
            this.contact = contact;
        }
    }

    static final class TicketType {
        final String id, eventId;
        final Instant insertedAt = now();
        String label;
        double price;
        Instant archivedAt;

        TicketType(String id, String eventId) {
            this.id = id;
            this.eventId = eventId;
        }
    }

    static final class Ticket {
        final String id = UUID.randomUUID().toString();
        final TicketType type;
        String state = "active";

        Ticket(TicketType type) {
            this.type = type;
        }
    }

    static final Map<String, GuestEvent> events = new LinkedHashMap<>();
    /** Guest ids of invited contact methods that have no account, by hash. */
    private static final Map<String, String> guestIds = new HashMap<>();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s<>\",;]+@[^@\\s<>\",;]+\\.[A-Za-z]{2,}");

    static void register() {
        events.clear();
        guestIds.clear();
        // Every route reads the events Events serves, copied in first.
        StubServer.route("GET", "events/{}/invitations.csv", synced(Guests::csv));
        StubServer.route("POST", "events/{}/updates", synced(Guests::createUpdate));
        StubServer.route("GET", "events/{}/updates", synced(Guests::updates));
        StubServer.route("GET", "user/connections", synced(call -> ok(obj("connections",
                connectionsJson(Accounts.me(call).id, null)))));
        StubServer.route("GET", "users/{}/profile", synced(Guests::profile));
        StubServer.route("GET", "users/{}/profile/events/shared", synced(Guests::sharedEvents));
        StubServer.route("GET", "users/{}/profile/connections/first_degree", synced(call -> ok(obj("connections",
                connectionsJson(Accounts.me(call).id, user(call.arg(0)).id)))));
        StubServer.route("POST", "bulk_emails/parse", synced(Guests::parseEmails));
        for (String field : new String[] {"ticket_types_for_container", "events", "list_all_orders_for_event",
                "issue_tickets", "revoke_tickets", "create_ticket_type", "archive_ticket_type"}) {
            StubServer.graphql(field, synced(Guests::graphql));
        }
    }

    private static StubServer.Handler synced(StubServer.Handler handler) {
        return call -> {
            sync();
            return handler.handle(call);
        };
    }

    /**
     * Copies in the events Events serves, with their invitations and ticket types, keeping what
     * only this file holds (tickets, updates) on the copies; deleted events go.
     */
    private static void sync() throws Exception {
        for (Events.Event served : Events.events.values()) {
            if (served.destroyedAt != null) {
                events.remove(served.id);
                continue;
            }
            GuestEvent event = events.computeIfAbsent(served.id, id -> new GuestEvent(id, served.hostId));
            event.name = served.name;
            event.description = served.description;
            event.timezone = served.timezone;
            event.customHostName = served.customHostName;
            event.customVenueName = served.customVenueName;
            event.startsAt = Events.local(served, served.startsAt);
            event.endsAt = Events.local(served, served.endsAt);
            event.state = served.state;
            event.updatedAt = served.updatedAt;
            event.ticketingEnabledAt = served.ticketingEnabledAt;
            for (Map.Entry<String, Boolean> setting : served.settings.entrySet()) {
                event.settings.put(setting.getKey(), setting.getValue());
            }
            event.invitations.keySet().retainAll(served.invitations.keySet());
            for (Events.Invitation from : served.invitations.values()) {
                Invitation invitation = event.invitations.computeIfAbsent(from.id, id -> new Invitation(id, served.id, from.contact));
                invitation.firstName = from.firstName;
                invitation.lastName = from.lastName;
                invitation.notificationPreference = from.notificationPreference;
                invitation.rsvpState = from.rsvpState;
                invitation.guestCount = from.guestCount;
                invitation.childCount = from.childCount;
                invitation.cohost = from.cohost;
                invitation.deliveredAt = from.deliveredAt;
                invitation.acceptedAt = from.acceptedAt;
                invitation.declinedAt = from.declinedAt;
                invitation.updatedAt = from.updatedAt;
            }
            for (int i = 0; i < served.ticketTypes.length(); i++) {
                JSONObject from = served.ticketTypes.optJSONObject(i);
                if (from == null || !from.has("id")) continue;
                TicketType type = event.ticketTypes.computeIfAbsent(from.optString("id"), id -> new TicketType(id, served.id));
                type.label = from.optString("label", type.label);
                type.price = from.optDouble("price", 0);
                type.archivedAt = from.isNull("archived_at") || !from.has("archived_at") ? null : Instant.parse(from.optString("archived_at"));
            }
        }
    }

    //region Events and invitations
    private static GuestEvent event(String id) {
        GuestEvent event = events.get(id);
        if (event == null) throw fail(404, "event", "not found");
        return event;
    }

    private static Invitation invitation(GuestEvent event, String id) {
        Invitation invitation = event.invitations.get(id);
        if (invitation == null) throw fail(404, "invitation", "not found");
        return invitation;
    }

    private static User user(String id) {
        User user = Accounts.users.get(id);
        if (user == null) throw fail(404, "user", "not found");
        return user;
    }

    /** The host or a co-host of the event, or a 403. */
    private static User manager(Call call, GuestEvent event) {
        User me = Accounts.me(call);
        if (!me.id.equals(event.hostId)) {
            Invitation mine = invitationOf(event, me.id);
            if (mine == null || !mine.cohost) throw fail(403, "forbidden", "Only the host and co-hosts can do this");
        }
        return me;
    }

    private static String guestId(Invitation invitation) {
        if (invitation.contact.userId != null) return invitation.contact.userId;
        return guestIds.computeIfAbsent(invitation.contact.hash, hash -> UUID.randomUUID().toString());
    }

    private static Invitation invitationOf(GuestEvent event, String userId) {
        for (Invitation invitation : event.invitations.values()) {
            if (userId.equals(invitation.contact.userId)) return invitation;
        }
        return null;
    }

    /** Everyone on the event: host and guests, by user or guest id. */
    private static Set<String> people(GuestEvent event) {
        Set<String> people = new LinkedHashSet<>();
        people.add(event.hostId);
        for (Invitation invitation : event.invitations.values()) people.add(guestId(invitation));
        return people;
    }

    static JSONObject eventJson(GuestEvent event) throws Exception {
        User host = Accounts.users.get(event.hostId);
        JSONArray invitations = new JSONArray();
        int accepted = 0, declined = 0, guests = 0, children = 0;
        for (Invitation invitation : event.invitations.values()) {
            invitations.put(invitationJson(invitation));
            if ("accepted".equals(invitation.rsvpState)) {
                accepted++;
                guests += invitation.guestCount;
                children += invitation.childCount;
            }
            if ("declined".equals(invitation.rsvpState)) declined++;
        }
        String url = "https://site.example/e/" + event.id;
        JSONObject json = obj(
                "id", event.id, "destroyed_at", null, "name", event.name, "description", event.description,
                "state", event.state, "grandfathered", false, "feature_level", -1,
                "pusher_channel", "event-" + event.id, "timezone", event.timezone,
                "starts_at", event.startsAt, "ends_at", event.endsAt,
                "created_at", date(event.createdAt), "locked_at", null, "updated_at", date(event.updatedAt),
                "url", url, "share_url", url, "custom_venue_name", event.customVenueName,
                "host", Accounts.publicJson(host), "custom_host_name", event.customHostName,
                "ticketing_enabled_at", date(event.ticketingEnabledAt), "external_community_id", null,
                "comments_count", 0, "visible_media_count", 0, "guests_with_chat_enabled_count", 0,
                "total_guest_count", guests + children, "additional_guest_count", guests,
                "additional_child_count", children, "invitations_count", event.invitations.size(),
                "invitations_accepted_count", accepted, "invitations_declined_count", declined,
                "invitations", invitations, "links", new JSONArray());
        for (String flag : new String[]{"guest_list_enabled", "commenting_enabled", "guest_count_enabled",
                "child_count_enabled", "request_media_enabled", "reminders_enabled"}) {
            json.put(flag, event.settings.optBoolean(flag, true));
        }
        return json;
    }

    static JSONObject invitationJson(Invitation invitation) throws Exception {
        User user = invitation.contact.userId == null ? null : Accounts.users.get(invitation.contact.userId);
        JSONObject guest = obj("id", guestId(invitation),
                "first_name", user == null ? invitation.firstName : user.firstName,
                "last_name", user == null ? invitation.lastName : user.lastName,
                "verified", invitation.contact.verified, "app_user", user != null && user.appUser,
                "avatar", obj("medium_url_2x", user == null ? null : user.avatarUrl));
        String name = (invitation.firstName + " " + invitation.lastName).trim();
        return obj("id", invitation.id, "event_id", invitation.eventId, "guest", guest, "destroyed_at", null,
                "contact_method", Accounts.contactJson(invitation.contact, false),
                "created_at", date(invitation.createdAt), "updated_at", date(invitation.updatedAt),
                "delivered_at", date(invitation.deliveredAt), "accepted_at", date(invitation.acceptedAt),
                "declined_at", date(invitation.declinedAt), "guest_count", invitation.guestCount,
                "child_count", invitation.childCount, "notification_preference", invitation.notificationPreference,
                "cohost", invitation.cohost, "first_name", invitation.firstName, "last_name", invitation.lastName,
                "display_name", name.isEmpty() ? invitation.contact.value : name,
                "contact_method_display_name", invitation.contact.value,
                "rsvp_state", invitation.rsvpState,
                "delivery_state", invitation.deliveredAt == null ? "pending" : "delivered", "cost_type", "free");
    }
    //endregion

    //region CSV and updates
    private static MockResponse csv(Call call) {
        GuestEvent event = event(call.arg(0));
        manager(call, event);
        StringBuilder csv = new StringBuilder("First name,Last name,Contact,RSVP,Guests,Children,Co-host\n");
        for (Invitation invitation : event.invitations.values()) {
            csv.append(String.join(",", cell(invitation.firstName), cell(invitation.lastName),
                    cell(invitation.contact.value), invitation.rsvpState, String.valueOf(invitation.guestCount),
                    String.valueOf(invitation.childCount), invitation.cohost ? "yes" : "no")).append('\n');
        }
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "text/csv; charset=utf-8")
                .setBody(csv.toString());
    }

    private static String cell(String value) {
        return value.contains(",") || value.contains("\"") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    private static MockResponse createUpdate(Call call) throws Exception {
        GuestEvent event = event(call.arg(0));
        User me = manager(call, event);
        JSONObject attributes = call.json("event_update");
        String content = attributes.optString("content").trim();
        if (content.isEmpty()) throw fail(422, "content", "can't be blank");
        JSONArray states = attributes.optJSONArray("recipient_states");
        if (states == null || states.length() == 0) throw fail(422, "recipient_states", "can't be blank");
        JSONArray recipients = new JSONArray();
        for (Invitation invitation : event.invitations.values()) {
            for (int i = 0; i < states.length(); i++) {
                if (states.getString(i).equals(invitation.rsvpState)) recipients.put(guestId(invitation));
            }
        }
        JSONObject update = obj("id", UUID.randomUUID().toString(), "destroyed_at", null, "content", content,
                "updated_at", date(now()), "user", Accounts.publicJson(me));
        event.updates.add(obj("update", update, "recipients", recipients));
        return ok(obj("event_update", update));
    }

    /** The host and co-hosts see every update; a guest those sent to them. */
    private static MockResponse updates(Call call) throws Exception {
        GuestEvent event = event(call.arg(0));
        User me = Accounts.me(call);
        Invitation mine = invitationOf(event, me.id);
        boolean managing = me.id.equals(event.hostId) || mine != null && mine.cohost;
        JSONArray updates = new JSONArray();
        for (JSONObject sent : event.updates) {
            if (managing || sent.getJSONArray("recipients").toString().contains("\"" + me.id + "\"")) {
                updates.put(sent.getJSONObject("update"));
            }
        }
        return ok(obj("event_updates", updates));
    }
    //endregion

    //region Connections and profiles
    /** The people who share events with userId (with withId too, when given), closest first. */
    private static JSONArray connectionsJson(String userId, String withId) throws Exception {
        Map<String, List<String>> shared = sharedEventNames(userId);
        Map<String, List<String>> theirs = withId == null ? null : sharedEventNames(withId);
        List<String> ids = new ArrayList<>(shared.keySet());
        ids.sort((a, b) -> shared.get(b).size() - shared.get(a).size());
        JSONArray connections = new JSONArray();
        for (String id : ids) {
            if (theirs != null && (!theirs.containsKey(id) || id.equals(withId))) continue;
            User user = Accounts.users.get(id);
            Invitation invitation = user == null ? anyInvitationOf(id) : null;
            Contact contact = user != null ? user.primary : invitation.contact;
            connections.put(obj("id", id, "destroyed_at", null,
                    "first_name", user != null ? user.firstName : invitation.firstName,
                    "last_name", user != null ? user.lastName : invitation.lastName,
                    "connection_strength", shared.get(id).size(), "app_user", user != null && user.appUser,
                    "verified", contact.verified, "messageable", user != null,
                    "avatar", obj("small_url_2x", user == null ? null : user.avatarUrl),
                    "primary_contact_method", Accounts.contactJson(contact, false),
                    "shared_events", new JSONArray(shared.get(id))));
        }
        return connections;
    }

    private static Map<String, List<String>> sharedEventNames(String userId) {
        Map<String, List<String>> shared = new LinkedHashMap<>();
        for (GuestEvent event : events.values()) {
            Set<String> people = people(event);
            if (!people.contains(userId)) continue;
            for (String person : people) {
                if (!person.equals(userId)) shared.computeIfAbsent(person, id -> new ArrayList<>()).add(event.name);
            }
        }
        return shared;
    }

    private static Invitation anyInvitationOf(String guestId) {
        for (GuestEvent event : events.values()) {
            for (Invitation invitation : event.invitations.values()) {
                if (guestId.equals(guestId(invitation))) return invitation;
            }
        }
        return null;
    }

    private static List<GuestEvent> sharedEvents(String userId, String otherId) {
        return sharedEvents(Set.copyOf(List.of(userId, otherId)));
    }

    /** The events every one of these people is in, as host or guest. */
    private static List<GuestEvent> sharedEvents(Set<String> userIds) {
        List<GuestEvent> shared = new ArrayList<>();
        for (GuestEvent event : events.values()) {
            if (people(event).containsAll(userIds)) shared.add(event);
        }
        return shared;
    }

    /** The events shared by everyone in a chat group (Chat), as its profile lists them. */
    static JSONArray sharedEventsJson(Set<String> userIds) throws Exception {
        sync();
        JSONArray shared = new JSONArray();
        for (GuestEvent event : sharedEvents(userIds)) shared.put(sharedEventJson(event));
        return shared;
    }

    private static JSONObject sharedEventJson(GuestEvent event) throws Exception {
        return obj("id", event.id, "destroyed_at", null, "name", event.name, "state", event.state,
                "timezone", event.timezone, "starts_at", event.startsAt, "ends_at", event.endsAt,
                "created_at", date(event.createdAt), "updated_at", date(event.updatedAt),
                "custom_venue_name", event.customVenueName, "host", Accounts.publicJson(Accounts.users.get(event.hostId)),
                "custom_host_name", event.customHostName, "type", "Event", "visible_media_count", 0,
                "comments_count", 0);
    }

    private static MockResponse profile(Call call) throws Exception {
        User me = Accounts.me(call);
        User user = user(call.arg(0));
        int invited = 0;
        for (GuestEvent event : events.values()) {
            if (event.hostId.equals(me.id) && invitationOf(event, user.id) != null) invited++;
        }
        return ok(obj("user_profile", obj("user", Accounts.publicJson(user),
                "shared_events_count", sharedEvents(me.id, user.id).size(),
                "shared_media_count", 0,
                "shared_first_degree_connections_count", me.id.equals(user.id) ? 0 : connectionsJson(me.id, user.id).length(),
                "invited_to_events_count", invited)));
    }

    private static MockResponse sharedEvents(Call call) throws Exception {
        User me = Accounts.me(call);
        User user = user(call.arg(0));
        JSONArray shared = new JSONArray();
        for (GuestEvent event : sharedEvents(me.id, user.id)) shared.put(sharedEventJson(event));
        return ok(obj("events", shared));
    }
    //endregion

    //region Bulk e-mails
    /**
     * Splits pasted text on commas, semicolons and line breaks; each piece is an address, maybe
     * with a name before it ("Ann Lee <ann@example.com>").
     */
    private static MockResponse parseEmails(Call call) throws Exception {
        String raw = call.json().optString("raw_email_string");
        JSONArray successful = new JSONArray();
        JSONArray failed = new JSONArray();
        Set<String> seen = new LinkedHashSet<>();
        for (String piece : raw.split("[,;\\n\\r]+")) {
            piece = piece.trim();
            if (piece.isEmpty()) continue;
            Matcher matcher = EMAIL.matcher(piece);
            String name = piece.replaceAll("[<>\"]", " ").trim();
            if (!matcher.find() || !matcher.group().equals(piece.replaceAll("^.*<|>$", "").trim())) {
                failed.put(piece);
                continue;
            }
            String address = Accounts.email(matcher.group());
            if (!seen.add(address)) continue;
            name = name.replace(matcher.group(), "").trim();
            String[] names = name.split("\\s+", 2);
            successful.put(obj("first_name", names[0], "last_name", names.length > 1 ? names[1] : "", "email", address));
        }
        return ok(obj("successful_emails", successful, "failed_emails", failed));
    }
    //endregion

    //region GraphQL: ticket types, tickets and counts
    private static final Pattern QUOTED = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    /**
     * Takes the first double-quoted string after the given text, so only inline string literals in
     * the query are read; values sent through GraphQL variables for these arguments are not seen,
     * unlike on a GraphQL server.
     */
    private static String quoted(String query, String after) {
        int at = query.indexOf(after);
        if (at < 0) throw fail(422, "query", "lacks " + after);
        Matcher matcher = QUOTED.matcher(query);
        if (!matcher.find(at + after.length())) throw fail(422, "query", "lacks a value for " + after);
        return matcher.group(1).replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static MockResponse graphql(Call call) throws Exception {
        JSONObject body = call.json();
        String query = body.optString("query");
        JSONObject input = body.optJSONObject("variables") == null ? null : body.getJSONObject("variables").optJSONObject("input");
        try {
            // Picks the operation by searching the raw query text for a field name, in this fixed
            // order, instead of parsing the document as a GraphQL server does. A query that
            // contains several of these names is answered as the first one matched.
            if (query.contains("ticket_types_for_container")) {
                JSONArray types = new JSONArray();
                for (TicketType type : event(quoted(query, "container_id")).ticketTypes.values()) types.put(typeJson(type));
                return ok(obj("data", obj("ticket_types_for_container", types)));
            }
            if (query.contains("events(ids")) {
                JSONArray found = new JSONArray();
                JSONArray ids = new JSONArray(query.substring(query.indexOf('['), query.indexOf(']') + 1));
                for (int i = 0; i < ids.length(); i++) {
                    GuestEvent event = events.get(ids.getString(i));
                    if (event == null) continue;
                    JSONArray invitations = new JSONArray();
                    for (Invitation invitation : event.invitations.values()) {
                        Map<String, Integer> counts = new LinkedHashMap<>();
                        for (Ticket ticket : invitation.tickets) {
                            if ("active".equals(ticket.state)) counts.merge(ticket.type.id, 1, Integer::sum);
                        }
                        JSONArray ticketCounts = new JSONArray();
                        counts.forEach((type, count) -> ticketCounts.put(obj("ticket_type_id", type, "ticket_count", count)));
                        invitations.put(obj("id", invitation.id, "rsvp_state", invitation.rsvpState, "ticket_counts", ticketCounts));
                    }
                    found.put(obj("id", event.id, "invitations", invitations));
                }
                return ok(obj("data", obj("events", found)));
            }
            if (query.contains("list_all_orders_for_event")) {
                GuestEvent event = event(quoted(query, "event_id"));
                manager(call, event);
                Invitation invitation = invitation(event, quoted(query, "invitation_id"));
                JSONArray tickets = new JSONArray();
                for (Ticket ticket : invitation.tickets) {
                    tickets.put(obj("id", ticket.id, "state", ticket.state, "ticket_type",
                            obj("container_id", event.id, "id", ticket.type.id, "label", ticket.type.label)));
                }
                JSONArray orders = new JSONArray();
                if (tickets.length() > 0) orders.put(obj("container_id", event.id, "tickets", tickets));
                return ok(obj("data", obj("list_all_orders_for_event", obj("orders", orders))));
            }
            if (query.contains("issue_tickets")) {
                return ok(obj("data", obj("issue_tickets", issueTickets(call, input))));
            }
            if (query.contains("revoke_tickets")) {
                return ok(obj("data", obj("revoke_tickets", revokeTickets(call, input))));
            }
            if (query.contains("create_ticket_type")) {
                GuestEvent event = event(quoted(query, "container_id"));
                manager(call, event);
                TicketType type = new TicketType(UUID.randomUUID().toString(), event.id);
                type.label = quoted(query, "label:");
                event.ticketTypes.put(type.id, type);
                return ok(obj("data", obj("create_ticket_type", typeJson(type))));
            }
            if (query.contains("archive_ticket_type")) {
                String id = quoted(query, "id:");
                for (GuestEvent event : events.values()) {
                    TicketType type = event.ticketTypes.get(id);
                    if (type == null) continue;
                    manager(call, event);
                    if (type.archivedAt == null) type.archivedAt = now();
                    return ok(obj("data", obj("archive_ticket_type", typeJson(type))));
                }
                throw fail(404, "ticket_type", "not found");
            }
            throw fail(400, "query", "is not one this server answers");
        } catch (StubServer.Fail failure) {
            // GraphQL reports errors in the body of a 200.
            if (failure.code == 401) throw failure;
            JSONObject errors = failure.body.getJSONObject("errors");
            String key = errors.keys().next();
            return ok(obj("errors", new JSONArray().put(obj("message", key + " " + errors.get(key)))));
        }
    }

    private static JSONObject typeJson(TicketType type) {
        return obj("id", type.id, "container_id", type.eventId, "container_type", "event", "label", type.label,
                "price", type.price, "description", null, "inserted_at", date(type.insertedAt),
                "updated_at", date(type.archivedAt == null ? type.insertedAt : type.archivedAt),
                "archived_at", date(type.archivedAt));
    }

    private static Invitation findInvitation(String id) {
        for (GuestEvent event : events.values()) {
            if (event.invitations.containsKey(id)) return event.invitations.get(id);
        }
        throw fail(404, "invitation", "not found");
    }

    /** Free tickets only: each line item is a count of one of the event's open ticket types. */
    private static JSONObject issueTickets(Call call, JSONObject input) throws Exception {
        Invitation invitation = findInvitation(input.getJSONObject("invitation").getString("id"));
        GuestEvent event = events.get(invitation.eventId);
        manager(call, event);
        JSONArray items = input.getJSONArray("order_line_items");
        List<Ticket> issued = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            TicketType type = event.ticketTypes.get(items.getJSONObject(i).getString("ticket_type_id"));
            int count = items.getJSONObject(i).getInt("count");
            if (type == null || type.archivedAt != null) throw fail(422, "ticket_type_id", "is not open on this event");
            if (type.price != 0) throw fail(422, "ticket_type_id", "is not a free ticket type");
            if (count < 1) throw fail(422, "count", "must be at least 1");
            for (int n = 0; n < count; n++) issued.add(new Ticket(type));
        }
        invitation.tickets.addAll(issued);
        JSONArray ids = new JSONArray();
        for (Ticket ticket : issued) ids.put(obj("id", ticket.id));
        return obj("successful", true, "messages", new JSONArray(),
                "result", obj("id", UUID.randomUUID().toString(), "tickets", ids));
    }

    /** Every id must be an active ticket of an event the caller manages; nothing changes otherwise. */
    private static JSONObject revokeTickets(Call call, JSONObject input) throws Exception {
        JSONArray ids = input.getJSONArray("ids");
        List<Ticket> toRevoke = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            Ticket found = null;
            for (GuestEvent event : events.values()) {
                for (Invitation invitation : event.invitations.values()) {
                    for (Ticket ticket : invitation.tickets) {
                        if (ticket.id.equals(ids.getString(i))) {
                            manager(call, event);
                            found = ticket;
                        }
                    }
                }
            }
            if (found == null || !"active".equals(found.state)) throw fail(422, "ids", ids.getString(i) + " is not an issued ticket");
            toRevoke.add(found);
        }
        for (Ticket ticket : toRevoke) ticket.state = "revoked";
        return obj("successful", true, "messages", new JSONArray());
    }
    //endregion
}
