package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.realm.Realm;
import io.realm.RealmResults;

/**
 * The data layer through the app's own code: server replies stored by JSONParser, then the
 * queries the screens run over them (the events tab, the guest list, the chat lookups).
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final String run = UUID.randomUUID().toString().substring(0, 8);
    private final String me = "me-" + run;
    private final String hostId = "host-" + run;

    @Test
    public void eventReplyIsStoredAndQueriedAsTheScreensDo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AuthUtils.get(context).setAuthUserId(me);
        Realm realm = Realm.getDefaultInstance();
        String later = "later-" + run;
        String sooner = "sooner-" + run;

        // An event I am invited to (as Abe), with the host and Bea
        assertEquals(later, JSONParser.parseEventPayload(reply(later, "2031-06-01T18:00:00.000+0000",
                invitation(later, hostId, "hash-host-" + run, "Hana", "Host", true, null),
                invitation(later, me, "hash-me-" + run, "Abe", "Me", true, null),
                invitation(later, "bea-" + run, "hash-bea-" + run, "Bea", "Guest", false, null)), context));

        // The guest list screen: sorted by displayed name, which for verified guests is their profile
        // name (I am Mia, not Abe); the host's invitation is marked
        RealmResults<Invitation> guests = Invitation.findInvitationsForEvent(realm, later);
        assertEquals(List.of("Bea", "Hana", "Mia"), names(guests));
        Invitation hostInvitation = guests.get(1);
        assertTrue(hostInvitation.isHost());

        // The event's chat: found by its room (link path), and by a member's name (through a list)
        ChatGroup chat = ChatGroup.findByRoomId("room-" + later, realm);
        assertEquals(later, chat.getId());
        assertTrue(ChatGroup.findAllNonDmsByNameOrMember("be", realm).contains(chat));

        // The events tab listens to its query; a second event starting sooner is stored
        RealmResults<Event> current = Event.findMyCurrentEvents(realm);
        AtomicInteger changes = new AtomicInteger();
        current.addChangeListener(results -> changes.incrementAndGet());
        JSONParser.parseEventPayload(reply(sooner, "2030-06-01T18:00:00.000+0000",
                invitation(sooner, me, "hash-me-" + run, "Abe", "Me", true, null)), context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes.get());
        assertEquals(List.of(sooner, later), ids(current));

        // The preview screen stores the host's own invitation (EventPreviewFragment): under the same
        // key, it updates the one from the reply
        User host = Event.findById(later, realm).getHost();
        realm.executeTransaction(r -> {
            Invitation invitation = Invitation.fromUser(host, later);
            invitation.setToAdd(true);
            r.copyToRealmOrUpdate(invitation);
        });
        assertEquals(3, Invitation.countInvitationsForEvent(realm, later));
        assertSame(hostInvitation, Invitation.findById(later + "_hash-host-" + run, realm));
        assertTrue(hostInvitation.isToAdd());

        // A reply with Bea's invitation destroyed: her stored invitation and chat member go
        Invitation bea = guests.get(0);
        JSONParser.parseEventPayload(reply(later, "2031-06-01T18:00:00.000+0000",
                invitation(later, me, "hash-me-" + run, "Abe", "Me", true, null),
                invitation(later, "bea-" + run, "hash-bea-" + run, "Bea", "Guest", false,
                        "2026-01-01T10:00:00.000Z")), context);
        assertFalse(bea.isValid());
        assertEquals(List.of("Hana", "Mia"), names(guests));
        assertFalse(ChatGroup.findAllNonDmsByNameOrMember("be", realm).contains(chat));
        assertNull(Invitation.findByServerId("inv-bea-" + run, realm));

        current.removeChangeListeners();
        realm.close();
        AuthUtils.get(context).setAuthUserId(null);
    }

    /** An event whose host account is destroyed is still stored, with no host, and its chat group too. */
    @Test
    public void eventWithDestroyedHostIsStoredWithItsChat() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AuthUtils.get(context).setAuthUserId(me);
        Realm realm = Realm.getDefaultInstance();
        String orphan = "orphan-" + run;

        JSONObject reply = reply(orphan, "2031-06-01T18:00:00.000+0000",
                invitation(orphan, "bea-" + run, "hash-bea-" + run, "Bea", "Guest", false, null));
        reply.getJSONObject("event").getJSONObject("host").put("destroyed_at", "2026-01-01T10:00:00.000Z");
        assertEquals(orphan, JSONParser.parseEventPayload(reply, context));

        Event event = Event.findById(orphan, realm);
        assertNull(event.getHost());
        assertFalse(event.isImInvited());
        ChatGroup chat = ChatGroup.findByRoomId("room-" + orphan, realm);
        assertEquals(orphan, chat.getId());
        assertFalse(chat.isHost());

        realm.close();
        AuthUtils.get(context).setAuthUserId(null);
    }

    /** A GET events/{id} reply as JSONParser.parseEventPayload reads it. */
    private JSONObject reply(String eventId, String startsAt, JSONObject... invitations) throws Exception {
        JSONObject host = new JSONObject()
                .put("id", hostId).put("first_name", "Hana").put("last_name", "Host")
                .put("verified", true).put("app_user", true).put("avatar", JSONObject.NULL)
                .put("primary_contact_method", new JSONObject().put("hash", "hash-host-" + run)
                        .put("type", "PhoneNumberContactMethod").put("phone_number", "+15550001"));
        JSONObject event = new JSONObject()
                .put("id", eventId).put("name", "Party " + eventId).put("description", "")
                .put("state", Event.STATE_ACTIVE).put("grandfathered", false).put("feature_level", 0)
                .put("pusher_channel", "event-" + eventId).put("timezone", "UTC")
                .put("starts_at", startsAt).put("ends_at", JSONObject.NULL)
                .put("created_at", "2026-01-01T10:00:00.000Z").put("locked_at", JSONObject.NULL)
                .put("updated_at", "2026-01-01T10:00:00.000Z").put("url", "https://site.example/e/" + eventId)
                .put("custom_venue_name", "Roof").put("host", host).put("ticketing_enabled_at", JSONObject.NULL)
                .put("external_room_id", "room-" + eventId).put("messages_channel", "room:" + eventId)
                .put("guest_list_enabled", true).put("commenting_enabled", true)
                .put("guest_count_enabled", true).put("request_media_enabled", true).put("reminders_enabled", true)
                .put("invitations", new JSONArray(List.of(invitations)));
        return new JSONObject().put("event", event);
    }

    /** Verified guests show their profile name (Mia Me for me), others the name they were invited by. */
    private JSONObject invitation(String eventId, String guestId, String hash, String firstname, String lastname,
                                  boolean verified, String destroyedAt) throws Exception {
        JSONObject guest = new JSONObject().put("id", guestId).put("verified", verified).put("app_user", verified)
                .put("first_name", guestId.equals(me) ? "Mia" : firstname).put("last_name", lastname)
                .put("avatar", new JSONObject().put("medium_url_2x", "https://site.example/a/" + guestId));
        return new JSONObject()
                .put("id", "inv-" + guestId).put("event_id", eventId)
                .put("guest", guest).put("destroyed_at", destroyedAt == null ? JSONObject.NULL : destroyedAt)
                .put("contact_method", new JSONObject().put("hash", hash).put("type", "PhoneNumberContactMethod"))
                .put("created_at", "2026-01-01T10:00:00.000Z").put("updated_at", "2026-01-01T10:00:00.000Z")
                .put("delivered_at", "2026-01-01T10:00:00.000Z").put("guest_count", 0).put("child_count", 0)
                .put("first_name", firstname).put("last_name", lastname).put("rsvp_state", Invitation.STATE_RSVP_UNDECIDED);
    }

    private static List<String> names(List<Invitation> invitations) {
        List<String> names = new ArrayList<>();
        for (Invitation invitation : invitations) names.add(invitation.getDisplayedFirstname());
        return names;
    }

    private List<String> ids(List<Event> events) {
        List<String> ids = new ArrayList<>();
        for (Event event : events) if (event.getId().endsWith(run)) ids.add(event.getId());
        return ids;
    }
}
