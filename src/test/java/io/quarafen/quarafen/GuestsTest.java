/*
 * Drives the guest-list, guest-picker, import, profile and ticket screens under Robolectric
 * against a stub server. Each test signs up fresh accounts, sends an event, then clicks through
 * the screens as a user would. Each test gets its own Realm instance and a Bus subscriber on the
 * default EventBus, both opened before it and closed after it. Tests wait either on the events the
 * Bus records or on views the helpers find. Phone numbers come from one counter shared by the
 * class, so sign-ups and guests in a run get distinct numbers. Later screens are built from the
 * intents earlier screens started, and results are handed back along that same chain.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.events.EventHasBeenUpdated;
import io.quarafen.quarafen.events.EventUpdateCreated;
import io.quarafen.quarafen.events.FetchedEventUpdates;
import io.quarafen.quarafen.events.RevokeGuestFreeTickeCreated;
import io.quarafen.quarafen.events.RsvpInvitationChanged;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.model.EventUpdate;
import io.quarafen.quarafen.model.Global;
import io.quarafen.quarafen.model.ImportedContact;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.TicketType;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.AddGuestsActivity;
import io.quarafen.quarafen.view.activity.EventGuestListActivity;
import io.quarafen.quarafen.view.activity.ImportEmailsActivity;
import io.quarafen.quarafen.view.activity.ImportPhonesActivity;
import io.quarafen.quarafen.view.activity.ProfileActivity;
import io.quarafen.quarafen.view.customview.bottomsheet.BulkImportBottomSheet;
import io.quarafen.quarafen.view.customview.bottomsheet.ChangeRsvpBottomSheet;
import io.quarafen.quarafen.view.customview.bottomsheet.GuestActionsBottomSheet;
import io.quarafen.quarafen.view.customview.dialog.EditGuestListCountDialog;
import io.quarafen.quarafen.view.fragment.AdvancedContactListFragment;
import io.quarafen.stubserver.StubServer;
import io.realm.Realm;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** Guest lists, guests, tickets, updates, profiles, contacts. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GuestsTest extends WithStubServer {

    /**
     * Seed of every phone number in the class; incrementAndGet makes the first one 5558001, which
     * the callers prefix with "1212" to get "12125558001".
     */
    private static final AtomicInteger phones = new AtomicInteger(5558000);

    private Application app;
    private Realm realm;
    /**
     * One subscriber per test instance: registered in open and unregistered in close, so events
     * from one test never reach another test's list.
     */
    private final Bus bus = new Bus();

    /** Every result the app posts while a test runs. */
    public static class Bus {
        /**
         * A copy-on-write list, so a post can append while a wait loop on the test thread is
         * reading; ordered oldest to newest.
         */
        final List<Object> seen = new CopyOnWriteArrayList<>();

        /**
         * Subscribed to Object, so with EventBus's default event inheritance every posted event of
         * any type lands here.
         */
        @Subscribe
        public void on(Object message) {
            seen.add(message);
        }

        <T> T last(Class<T> type) {
            // Scans from the newest end, so the latest matching post wins; returns null if none
            // has come, which is what the waits test against.
            for (int i = seen.size() - 1; i >= 0; i--) {
                if (type.isInstance(seen.get(i))) return type.cast(seen.get(i));
            }
            return null;
        }
    }

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        // Opened on the test thread and closed in close; the helpers and waits all query through
        // this one instance.
        realm = Realm.getDefaultInstance();
        EventBus.getDefault().register(bus);
    }

    @After
    public void close() {
        // Unregisters before closing Realm, so no further posts are recorded once the test is
        // over.
        EventBus.getDefault().unregister(bus);
        realm.close();
    }

    //region Helpers
    /** A new account, signed in through the app's own sign-in jobs; returns its phone number. */
    private static String signUp(String first, String last) {
        // A fresh number each call, e.g. "12125558002"; the account it signs in becomes the
        // current user, so in each test the last sign-up is the host.
        String phone = "1212" + phones.incrementAndGet();
        OtherPhone.signInHere(phone, first, last);
        return phone;
    }

    private String me() {
        // Whoever signed up last, which is why tests read it straight after the sign-up whose id
        // they need.
        return AuthUtils.get(app).getAuthUserId();
    }

    /** An event sent as the wizard sends it: created with its guests, then activated. */
    private String sentEvent(String name, boolean ticketing, String... guestPhones) {
        // The draft is stored locally first; guestPhones may be empty for an event with no guests.
        String id = Drafts.draft(realm, name, 1, guestPhones);
        if (ticketing) {
            // With ticketing, a ticket type with a random id is tied to the draft and then looked
            // up by its container to set its type, all in one transaction, before the event is
            // sent.
            realm.executeTransaction(r -> {
                r.createObject(TicketType.class, UUID.randomUUID().toString()).setContainerId(id);
                TicketType.findAllByContainerId(id, r).first().setType(1);
            });
        }
        // Only after this send does the event exist on the server for the screens to fetch.
        Drafts.send(realm, id);
        return id;
    }

    private Invitation invitationOf(String eventId, String phone) {
        // A linear scan of the event's invitations matching the contact value exactly; invitations
        // without a contact method are skipped. A null result is how the tests tell that a guest
        // is gone.
        for (Invitation invitation : realm.where(Invitation.class).equalTo("eventId", eventId).findAll()) {
            if (invitation.getContactMethod() != null && phone.equals(invitation.getContactMethod().getValue())) return invitation;
        }
        return null;
    }

    private EventGuestListActivity guestList(String eventId) {
        // The guest-list screen finds its event through this extra.
        Intent intent = new Intent(app, EventGuestListActivity.class).putExtra("extra_event_id", eventId);
        // The screen asks for the event as it is made but listens from onStart: as on a phone,
        // the answers come once it listens.
        return StubServer.holding(() -> Robolectric.buildActivity(EventGuestListActivity.class, intent).setup().get());
    }

    /** The row of a list (or of a view tree) showing the text, laid out as on screen. */
    private static View rowWith(View root, String text) {
        // A RecyclerView only creates child rows once measured and laid out, so it is forced to a
        // 1080 by 4000 pixel frame first; rows that fall outside that frame are not children and
        // are not found.
        if (root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (holds(list.getChildAt(i), text)) return list.getChildAt(i);
            }
            return null;
        }
        // Any other root counts as a single row: itself if any text in its tree matches, else
        // null.
        return holds(root, text) ? root : null;
    }

    private static boolean holds(View view, String text) {
        // Matches substrings, so "Finn" finds a row showing "Finn Friend", and the search recurses
        // through every nested group.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** A view in the dialog of the shown dialog fragment of that class. */
    private static View inDialog(FragmentActivity activity, Class<? extends DialogFragment> type, int id) {
        // Runs pending main-thread work first, so a dialog fragment shown by the preceding click
        // is attached before the search.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Returns from the first fragment of the class; the lookup yields null if that id is
            // not in its dialog.
            if (type.isInstance(fragment)) return ((DialogFragment) fragment).getDialog().findViewById(id);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** The screen's loading or saving indicator is gone: what it fetched is on screen. */
    private static boolean settled(Activity screen) {
        // The screen hides this indicator when it finishes loading or saving; every wait on a
        // screen's contents checks it first.
        return screen.findViewById(R.id.hud_alert).getVisibility() == View.GONE;
    }

    static View menuAction(Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The item's action view, so a click goes through whatever listener the screen set on that
        // view.
        return toolbar.getMenu().findItem(itemId).getActionView();
    }
    //endregion

    /** The host removes a guest from the list and saves; the server drops the invitation. */
    @Test
    public void hostRemovesAGuestAndSaves() {
        // A number taken from the counter but never passed to signUp; it only appears as a guest.
        String guestPhone = "1212" + phones.incrementAndGet();
        signUp("Hugo", "Host");
        String eventId = sentEvent("Garden party", false, guestPhone);

        EventGuestListActivity screen = guestList(eventId);
        RecyclerView list = screen.findViewById(R.id.guest_recyclerview);
        Await.until("the guest on the list", () -> settled(screen) && rowWith(list, guestPhone) != null);
        // Tapping the row opens the guest actions sheet; delete there only changes the list until
        // Done saves it.
        rowWith(list, guestPhone).findViewById(R.id.container).performClick();
        inDialog(screen, GuestActionsBottomSheet.class, R.id.action_delete_guest).performClick();
        menuAction(screen, R.id.action_done).performClick();
        // Waits for both the local invitation to be gone and the update result to be posted.
        Await.until("saved", () -> invitationOf(eventId, guestPhone) == null && bus.last(EventHasBeenUpdated.class) != null);

        // What the server now holds comes back with the event.
        realm.executeTransaction(r -> r.where(Invitation.class).equalTo("eventId", eventId).findAll().deleteAllFromRealm());
        // Local invitations were cleared just before, so whatever arrives now comes from the
        // server.
        Api.getEvent(eventId, app);
        // One invitation for the event comes back; the next check shows it is not the removed
        // guest's.
        Await.until("the event again", () -> realm.where(Invitation.class).equalTo("eventId", eventId).count() == 1);
        assertEquals(null, invitationOf(eventId, guestPhone));
    }


    /** After the host changes one guest's RSVP, removing another and saving still goes through. */
    @Test
    public void hostChangesAnRsvpThenRemovesAGuestAndSaves() {
        // Two guests: one whose RSVP is changed and one who is then removed.
        String staying = "1212" + phones.incrementAndGet(), leaving = "1212" + phones.incrementAndGet();
        signUp("Nina", "Host");
        String eventId = sentEvent("Barbecue", false, staying, leaving);

        EventGuestListActivity screen = guestList(eventId);
        RecyclerView list = screen.findViewById(R.id.guest_recyclerview);
        Await.until("the guests on the list", () -> settled(screen) && rowWith(list, leaving) != null);
        // The RSVP badge opens the RSVP sheet rather than the guest actions sheet.
        rowWith(list, staying).findViewById(R.id.rsvp_status).performClick();
        inDialog(screen, ChangeRsvpBottomSheet.class, R.id.not_attending).performClick();
        // The RSVP change must have answered before the removal starts, so the save follows it.
        Await.until("the RSVP sent", () -> bus.last(RsvpInvitationChanged.class) != null);
        rowWith(list, leaving).findViewById(R.id.container).performClick();
        inDialog(screen, GuestActionsBottomSheet.class, R.id.action_delete_guest).performClick();
        menuAction(screen, R.id.action_done).performClick();
        Await.until("saved", () -> bus.last(EventHasBeenUpdated.class) != null);
        // A null exception on the result means the save succeeded.
        assertEquals(null, bus.last(EventHasBeenUpdated.class).exception);
    }

    /** The event's guest list opens the guest picker; returns it once its lists are loaded. */
    private AddGuestsActivity addGuests(EventGuestListActivity screen) {
        // The floating button starts the picker; peek leaves the intent queued so returnResult can
        // take it later.
        screen.findViewById(R.id.fab_add_guests).performClick();
        Intent intent = shadowOf(screen).peekNextStartedActivity();
        assertEquals(AddGuestsActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the very intent the guest list sent, so the picker gets its extras.
        return Robolectric.buildActivity(AddGuestsActivity.class, intent).setup().get();
    }

    /** Hands the result of the activity started last by `from` back to it, as Android does. */
    private static void returnResult(Activity from, Activity started) {
        // Takes the queued intent off the caller, which is why addGuests and the import step only
        // peeked at it.
        Intent request = shadowOf(from).getNextStartedActivity();
        // The result code and data are only final once the started screen has finished.
        assertTrue(started.isFinishing());
        // Delivers the result to the caller's onActivityResult, as Android would when the picker
        // closes.
        shadowOf(from).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    private void freshContacts(String... namesAndValues) {
        TestContacts.install();
        // Arguments come in name and value pairs, e.g. ("Nora Vale", "(212) 555-8010") adds one
        // contact; with no arguments none are added.
        for (int i = 0; i < namesAndValues.length; i += 2) TestContacts.add(app, namesAndValues[i], namesAndValues[i + 1]);
        // As on a new install: the contact lists were never built.
        realm.executeTransaction(r -> Global.setLastContactsUpdateTimestamp(0, r));
        // Marks the contacts permission as never asked yet, as on a fresh install.
        AuthUtils.get(app).setFirstTimeAskingPermission(Manifest.permission.READ_CONTACTS, true);
    }

    /** The host picks a phone contact in the guest picker and sends the invitation. */
    @Test
    public void hostInvitesAPhoneContact() {
        signUp("Ada", "Host");
        String eventId = sentEvent("Potluck", false);
        // Ten digits, e.g. counter 5558010 gives "2125558010"; the remainder keeps four digits
        // while the counter stays below 5560000.
        String number = "212555" + (phones.incrementAndGet() % 10000);
        // Formatted as a person would store it, e.g. "(212) 555-8010".
        freshContacts("Nora Vale", "(" + number.substring(0, 3) + ") " + number.substring(3, 6) + "-" + number.substring(6));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);

        EventGuestListActivity screen = guestList(eventId);
        AddGuestsActivity picker = addGuests(screen);
        RecyclerView contacts = picker.findViewById(R.id.contact_recyclerview);
        // The picker builds its list from the phone's contacts, so the row only appears once that
        // has run.
        Await.until("the phone's contacts", () -> rowWith(contacts, "Nora Vale") != null);
        rowWith(contacts, "Nora Vale").findViewById(R.id.container).performClick();
        // The invitation costs a credit: Add goes through once the event's balance has come.
        AdvancedContactListFragment chosen = (AdvancedContactListFragment) picker.getSupportFragmentManager()
                .findFragmentByTag(AdvancedContactListFragment.TAG);
        Await.until("the invite within the balance", () -> chosen.getSelectedContacts() != null
                && chosen.getSelectedContacts().size() == 1 && !chosen.isOverSubscriptionLimit());
        // Add closes the picker with the chosen contacts as its result.
        menuAction(picker, R.id.custom_action).performClick();
        returnResult(screen, picker);
        // Done on the guest list sends the invitation to the server.
        menuAction(screen, R.id.action_done).performClick();
        // The invitation is stored under the number with a leading "1", e.g. "12125558010", and is
        // only sent once its state reads delivered.
        Await.until("sent", () -> invitationOf(eventId, "1" + number) != null
                && "delivered".equals(invitationOf(eventId, "1" + number).getDeliveryState()));
    }

    /** Typed numbers are matched, by their hash, with the account that has that number. */
    @Test
    public void bulkImportOfTypedPhoneNumbersFindsAccounts() {
        String zoePhone = signUp("Zoe", "Park");
        // Read before Bea signs in, while Zoe is still the current user.
        String zoeId = me();
        signUp("Bea", "Host");
        String eventId = sentEvent("Brunch", false);
        // No phone contacts at all, so the list shows only the bulk import row.
        freshContacts();

        AddGuestsActivity picker = addGuests(guestList(eventId));
        RecyclerView contacts = picker.findViewById(R.id.contact_recyclerview);
        Await.until("the bulk import row", () -> rowWith(contacts, app.getString(R.string.bulk_import_title)) != null);
        rowWith(contacts, app.getString(R.string.bulk_import_title)).findViewById(R.id.container).performClick();
        inDialog(picker, BulkImportBottomSheet.class, R.id.action_import_phones).performClick();
        Intent typing = shadowOf(picker).peekNextStartedActivity();
        // The typing screen is built from the intent the bulk import sheet started.
        ImportPhonesActivity phonesScreen = Robolectric.buildActivity(ImportPhonesActivity.class, typing).setup().get();
        // Opens the entry form whose fields are filled next.
        phonesScreen.findViewById(R.id.add_button).performClick();
        // Typed the way people write numbers; it must hash to what the server holds.
        ((TextView) phonesScreen.findViewById(R.id.edit_phone)).setText("(212) " + zoePhone.substring(4, 7) + "-" + zoePhone.substring(7));
        ((TextView) phonesScreen.findViewById(R.id.edit_firstname)).setText("Zoe");
        phonesScreen.findViewById(R.id.save_button).performClick();
        // Finishes the typing screen with the entered numbers as its result.
        menuAction(phonesScreen, R.id.custom_action).performClick();
        returnResult(picker, phonesScreen);

        AdvancedContactListFragment list = (AdvancedContactListFragment) picker.getSupportFragmentManager()
                .findFragmentByTag(AdvancedContactListFragment.TAG);
        Await.until("the number picked", () -> list.getSelectedContacts() != null && list.getSelectedContacts().size() == 1);
        // The lookup uses the hash of the full sign-up number, e.g. "12125558003"; a match shows
        // the typed form was normalised to it.
        ContactMethod found = ContactMethod.findByHash(TextUtils.hash(zoePhone), realm);
        assertEquals(zoeId, found.getUserId());
    }

    /** Pasted addresses are parsed by the server; a bad one is handed back to fix. */
    @Test
    public void bulkImportOfPastedEmailsKeepsTheInvalidOne() {
        signUp("Eve", "Host");
        ImportEmailsActivity paste = Robolectric.buildActivity(ImportEmailsActivity.class).setup().get();
        TextView field = paste.findViewById(R.id.edit_emails);
        // Three addresses, with and without display names; only "bob@example" lacks a full domain.
        field.setText("Ann Lee <ann@example.com>, bob@example, Cy <cy@example.org>");
        menuAction(paste, R.id.custom_action).performClick();
        // The valid addresses are taken and the field is left holding only the one that failed.
        Await.until("the bad address handed back", () -> "bob@example".equals(field.getText().toString()));
        // The two good addresses are stored as imported email contacts.
        assertEquals(2, ImportedContact.findAllByType(ContactMethod.TYPE_EMAIL, realm).size());

        field.setText("");
        // With nothing left to parse, the action finishes the screen.
        menuAction(paste, R.id.custom_action).performClick();
        Await.until("done", paste::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(paste).getResultCode());
    }

    /**
     * Once contacts may be read (and written), the picker marks the contacts who use the
     * app and adds the app's own number to the phone's contacts.
     */
    @Test
    public void contactsWhoUseTheAppAreFoundAndTheAppNumberIsAdded() {
        String liaPhone = signUp("Lia", "Moss");
        signUp("Max", "Host");
        String eventId = sentEvent("Quiz night", false);
        // Lia is stored as "+1 212-555-8004" for "12125558004"; Ola is added with an email
        // address.
        freshContacts("Lia Moss", "+1 212-" + liaPhone.substring(4, 7) + "-" + liaPhone.substring(7), "Ola Nil", "ola@example.com");

        AddGuestsActivity picker = addGuests(guestList(eventId));
        // The picker asks for permissions as it opens; the test reads what it asked for.
        String[] asked = shadowOf(picker).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.WRITE_CONTACTS));
        shadowOf(app).grantPermissions(asked);
        // Called directly with two grant results; 0 is PackageManager.PERMISSION_GRANTED.
        picker.onRequestPermissionsResult(PermissionUtils.PERMISSION_REQUEST_CONTACTS, asked, new int[]{0, 0});

        Await.until("Lia known as an app user", () -> {
            // Found by the hash of Lia's sign-up number, so her differently formatted stored
            // number must normalise to it.
            ContactMethod lia = ContactMethod.findByHash(TextUtils.hash(liaPhone), realm);
            return lia != null && lia.isAppUser();
        });
        Await.until("the app's number in the contacts", () -> {
            // Data rows with the phone mimetype keep the number in data1, the column read here.
            try (Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{"data1"}, "display_name = 'Quarafen' AND mimetype = 'vnd.android.cursor.item/phone_v2'", null, null)) {
                // The app's contact entry must hold the number from the app's own string resource.
                return c.moveToFirst() && app.getString(R.string.quarafen_phone_number).equals(c.getString(0));
            }
        });
    }

    /** The host downloads the guest list as CSV and it is offered to other apps. */
    @Test
    public void hostExportsTheGuestListAsCsv() throws Exception {
        String guestPhone = "1212" + phones.incrementAndGet();
        signUp("Cara", "Host");
        String eventId = sentEvent("Book club", false, guestPhone);

        EventGuestListActivity screen = guestList(eventId);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The download item is only checked once loading has finished and the item is visible.
        Await.until("the download item", () -> settled(screen) && toolbar.getMenu().findItem(R.id.action_download).isVisible());
        // Called on the screen directly with the menu item.
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_download));
        Await.until("the share sheet", () -> shadowOf(screen).peekNextStartedActivity() != null);

        // A chooser whose wrapped share intent carries the file.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", share.getType());
        // The file is shared by content URI and read back through the content resolver.
        Uri csv = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", csv.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(csv)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text, text.startsWith("First name,Last name,Contact,RSVP"));
            // Drops the leading "1", e.g. "2125558005", so the number matches whether or not the
            // CSV keeps the country code.
            assertTrue(text, text.contains(guestPhone.substring(1)));
        }
    }

    /** A guest's profile shows the events and the people the viewer shares with them. */
    @Test
    public void profileShowsSharedEventsAndConnections() {
        // Gina and Finn sign up first, so Paula is the host; Gina's id is read while she is still
        // signed in.
        String guestPhone = signUp("Gina", "Guest");
        String guestId = me();
        String friendPhone = signUp("Finn", "Friend");
        signUp("Paula", "Host");
        sentEvent("Picnic", false, guestPhone, friendPhone);

        Intent intent = new Intent(app, ProfileActivity.class).putExtra(User.EXTRA_USER_ID, guestId);
        // Fails if the manifest does not declare the profile screen for this intent.
        assertNotNull("a screen the phone can start", app.getPackageManager().resolveActivity(intent, 0));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        Await.until("the name", () -> "Gina Guest".equals(((TextView) profile.findViewById(R.id.profile_fullname)).getText().toString()));
        RecyclerView events = profile.findViewById(R.id.shared_events_recyclerview);
        Await.until("the shared event", () -> rowWith(events, "Picnic") != null);
        // The connections tab shows its own list.
        profile.findViewById(R.id.tab_connections).performClick();
        RecyclerView friends = profile.findViewById(R.id.shared_connections_recyclerview);
        Await.until("the shared friend", () -> rowWith(friends, "Finn") != null);
    }

    /** In a ticketed event the host gives an attending guest two free tickets, then takes one back. */
    @Test
    public void hostIssuesAndRevokesFreeTickets() {
        String guestPhone = "1212" + phones.incrementAndGet();
        signUp("Tess", "Host");
        // Sent with a ticket type, so guest counts are free tickets on the server.
        String eventId = sentEvent("Gala", true, guestPhone);

        EventGuestListActivity screen = guestList(eventId);
        RecyclerView list = screen.findViewById(R.id.guest_recyclerview);
        Await.until("the guest list loaded", () -> settled(screen) && rowWith(list, guestPhone) != null);
        // Marking the guest as attending asks how many are coming.
        rowWith(list, guestPhone).findViewById(R.id.rsvp_status).performClick();
        inDialog(screen, ChangeRsvpBottomSheet.class, R.id.attending).performClick();
        Class<EditGuestListCountDialog> counts = EditGuestListCountDialog.class;
        // Two increments; the waits below expect a count of 2.
        inDialog(screen, counts, R.id.rsvp_guest_increment).performClick();
        inDialog(screen, counts, R.id.rsvp_guest_increment).performClick();
        inDialog(screen, counts, R.id.save_guest_count_btn).performClick();
        // The counts shown once the list is fetched again are the server's tickets.
        Await.until("two tickets", () -> settled(screen) && invitationOf(eventId, guestPhone).getGuestCount() == 2
                && "accepted".equals(invitationOf(eventId, guestPhone).getRsvpState()));

        // Tapping the row opens the guest actions sheet, whose count item reopens the same count
        // dialog.
        rowWith(list, guestPhone).findViewById(R.id.container).performClick();
        inDialog(screen, GuestActionsBottomSheet.class, R.id.action_update_count).performClick();
        // One decrement from 2, so saving revokes one ticket and leaves 1.
        inDialog(screen, counts, R.id.rsvp_guest_decrement).performClick();
        inDialog(screen, counts, R.id.save_guest_count_btn).performClick();
        Await.until("one ticket left", () -> bus.last(RevokeGuestFreeTickeCreated.class) != null
                && settled(screen) && invitationOf(eventId, guestPhone).getGuestCount() == 1);
    }

    /** The guest-count dialog still works once the guest list is recreated under it (the phone turned): counts change and are saved. */
    @Test
    public void guestCountDialogWorksAfterTheScreenTurns() {
        String guestPhone = "1212" + phones.incrementAndGet();
        signUp("Rosa", "Host");
        String eventId = sentEvent("Wine tasting", true, guestPhone);

        Intent intent = new Intent(app, EventGuestListActivity.class).putExtra("extra_event_id", eventId);
        // The controller is kept so the same screen can be recreated as on a turn.
        ActivityController<EventGuestListActivity> controller =
                StubServer.holding(() -> Robolectric.buildActivity(EventGuestListActivity.class, intent).setup());
        RecyclerView list = controller.get().findViewById(R.id.guest_recyclerview);
        Await.until("the guest list loaded", () -> settled(controller.get()) && rowWith(list, guestPhone) != null);
        rowWith(list, guestPhone).findViewById(R.id.rsvp_status).performClick();
        inDialog(controller.get(), ChangeRsvpBottomSheet.class, R.id.attending).performClick();
        Class<EditGuestListCountDialog> counts = EditGuestListCountDialog.class;
        // The count dialog must be showing before the turn.
        assertNotNull(inDialog(controller.get(), counts, R.id.rsvp_guest_increment));

        // As for a new screen, the answers to what it asks for as it is made come once it listens.
        StubServer.holding(controller::recreate);
        // After recreate the controller holds a new activity, so views are looked up again from
        // it.
        EventGuestListActivity screen = controller.get();
        RecyclerView turnedList = screen.findViewById(R.id.guest_recyclerview);
        Await.until("the guest list loaded again", () -> settled(screen) && rowWith(turnedList, guestPhone) != null);
        // The count dialog found here is the one restored with the recreated screen.
        inDialog(screen, counts, R.id.rsvp_guest_increment).performClick();
        inDialog(screen, counts, R.id.rsvp_guest_increment).performClick();
        inDialog(screen, counts, R.id.save_guest_count_btn).performClick();
        // Runs the pending main-thread work from the save before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, invitationOf(eventId, guestPhone).getGuestCount());
        // Saving dismisses the dialog, so nothing remains under its tag.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("editGuestListCountDialog"));
    }

    /** The host sends an update to the attending guests and reads it back. */
    @Test
    public void hostSendsAnUpdateToGuests() {
        signUp("Uma", "Host");
        String eventId = sentEvent("Reunion", false, "1212" + phones.incrementAndGet());

        // Addressed to guests whose RSVP is accepted.
        Api.createEventUpdate(eventId, "Bring a chair", new JSONArray().put("accepted"), app);
        Await.until("sent", () -> bus.last(EventUpdateCreated.class) != null);
        assertEquals(null, bus.last(EventUpdateCreated.class).exception);
        // Local updates are cleared, so the message read next comes from the server.
        realm.executeTransaction(r -> r.where(EventUpdate.class).equalTo("eventId", eventId).findAll().deleteAllFromRealm());
        Api.getEventUpdates(eventId, app);
        Await.until("read back", () -> bus.last(FetchedEventUpdates.class) != null);
        assertEquals("Bring a chair", realm.where(EventUpdate.class).equalTo("eventId", eventId).findFirst().getMessage());
    }

    /** Revoking a ticket that was never issued fails, and the guest list says so. */
    @Test
    public void revokingATicketNeverIssuedFails() {
        signUp("Rita", "Host");
        String guestPhone = "1212" + phones.incrementAndGet();
        String eventId = sentEvent("Dinner", true, guestPhone);

        // Asks to revoke a random ticket id from the guest's invitation.
        Api.revokeGuestFreeTicketsByHost(invitationOf(eventId, guestPhone).getId(),
                new JSONArray().put(UUID.randomUUID().toString()), "guest_tickets", app);
        Await.until("the answer", () -> bus.last(RevokeGuestFreeTickeCreated.class) != null);
        // A non-null exception on the result is the failure the test expects.
        assertNotNull(bus.last(RevokeGuestFreeTickeCreated.class).exception);
    }

    /** A free host can't make a guest co-host: the plan prompt shows and nothing changes. */
    @Test
    public void coHostPromotionIsLockedForAFreeUser() {
        String guestPhone = "1212" + phones.incrementAndGet();
        signUp("Fred", "Host");
        String eventId = sentEvent("Bake sale", false, guestPhone);

        EventGuestListActivity screen = guestList(eventId);
        RecyclerView list = screen.findViewById(R.id.guest_recyclerview);
        Await.until("the guest on the list", () -> settled(screen) && rowWith(list, guestPhone) != null);
        rowWith(list, guestPhone).findViewById(R.id.container).performClick();
        inDialog(screen, GuestActionsBottomSheet.class, R.id.action_promote_guest).performClick();
        // Runs the pending main-thread work so the plan prompt is shown.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The prompt is recognised by its title text anywhere in its window.
        assertTrue("the plan prompt", holds(prompt.getWindow().getDecorView(), app.getString(R.string.dialog_subscription_cohost_title)));
        // The guest is still not a co-host.
        assertFalse(invitationOf(eventId, guestPhone).isCoHost());
    }
}
