/*
 * Drives event flows from the screens and the Api: the create wizard, saved drafts, sending,
 * RSVPs, replies, host edits, sharing, stale updates and deletion. Each test signs a fresh user in
 * through OtherPhone, then builds activities with Robolectric and passes results between them by
 * hand with receiveResult. Outcomes are read from the test's Realm, from started intents and from
 * EventBus messages caught by the nested Bus. Api work completes asynchronously, so almost every
 * check polls with Await.until. The Realm and Bus fields belong to one test instance, and close()
 * unregisters the bus, closes the Realm and resets EventBus's default instance.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.events.AutocompletedLocation;
import io.quarafen.quarafen.events.EventHasBeenActivated;
import io.quarafen.quarafen.events.EventHasBeenUpdated;
import io.quarafen.quarafen.events.EventLinkHasBeenDeleted;
import io.quarafen.quarafen.events.InvitationReplyMessageSent;
import io.quarafen.quarafen.events.RsvpInvitationChanged;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.EventLink;
import io.quarafen.quarafen.model.FlyerDesign;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.model.Notif;
import io.quarafen.quarafen.model.SearchableEntity;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.view.activity.AddGuestsActivity;
import io.quarafen.quarafen.view.activity.CreateEventActivity;
import io.quarafen.quarafen.view.activity.CropImageActivity;
import io.quarafen.quarafen.view.activity.EditEventDescriptionActivity;
import io.quarafen.quarafen.view.activity.EditFlyerFullscreenActivity;
import io.quarafen.quarafen.view.activity.EventDetailsActivity;
import io.quarafen.quarafen.view.activity.EventPreviewFullscreenActivity;
import io.quarafen.quarafen.view.activity.EventLinksActivity;
import io.quarafen.quarafen.view.activity.HomeActivity;
import io.quarafen.quarafen.view.activity.ImportPhonesActivity;
import io.quarafen.quarafen.view.activity.ShareEventActivity;
import io.quarafen.quarafen.view.fragment.AdvancedContactListFragment;
import io.quarafen.quarafen.view.fragment.CreateInviteDescriptionFragment;
import io.quarafen.quarafen.view.fragment.EditInviteDesignFragment;
import io.quarafen.quarafen.view.fragment.EditInviteGuestListFragment;
import io.quarafen.quarafen.view.fragment.WebViewFragment;

import io.realm.Realm;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;


import net.gotev.uploadservice.UploadService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/** Events against the backend stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EventsTest extends WithStubServer {
    /**
     * JUnit builds a new instance for each test, so these fields start fresh each time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened once per test instance on the test thread and closed in close(). The event, edit and
     * Await checks all read through it.
     */
    private final Realm realm = Realm.getDefaultInstance();
    /**
     * Registered only by the tests that read its fields, and just before the Api call whose answer
     * they wait for.
     */
    private final Bus bus = new Bus();

    @After
    public void close() throws Exception {
        // The bus is unregistered only if a test registered it.
        if (EventBus.getDefault().isRegistered(bus)) EventBus.getDefault().unregister(bus);
        realm.close();
        // A new bus: Robolectric empties the main looper between tests, and a bus whose main-thread
        // delivery was queued there would deliver nothing more.
        Field instance = EventBus.class.getDeclaredField("defaultInstance");
        // The field is private static. Setting it to null makes the next EventBus.getDefault()
        // build a fresh bus.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Catches the results the tests look at. */
    public static class Bus {
        EventHasBeenActivated activated;
        /**
         * The places returned by the location autocomplete.
         */
        List<Location> locations;

        @Subscribe
        public void on(EventHasBeenActivated message) {
            activated = message;
        }

        @Subscribe
        public void on(AutocompletedLocation message) {
            locations = message.locations;
        }

        /**
         * Flags that only record that the message arrived; the message contents are not kept.
         */
        boolean rsvpd, replied;
        /**
         * Kept whole, so tests can check its exception is null.
         */
        EventHasBeenUpdated updated;
        EventLinkHasBeenDeleted linkDeleted;

        @Subscribe
        public void on(RsvpInvitationChanged message) {
            rsvpd = true;
        }

        @Subscribe
        public void on(InvitationReplyMessageSent message) {
            replied = true;
        }

        @Subscribe
        public void on(EventHasBeenUpdated message) {
            updated = message;
        }

        @Subscribe
        public void on(EventLinkHasBeenDeleted message) {
            linkDeleted = message;
        }
    }

    /** Signs a new user in through the app's own sign-in jobs; returns the phone number. */
    private static String signIn(String first) {
        String phone = OtherPhone.phone();
        OtherPhone.signInHere(phone, first, "Tester");
        return phone;
    }

    /**
     * Returns null once the event is deleted locally; hostDeletesEvent and the read-back steps
     * rely on that.
     */
    private Event event(String id) {
        return Event.findById(id, realm);
    }

    /**
     * The change runs inside a transaction and gets the event through the transaction's Realm.
     */
    private void edit(String id, Consumer<Event> change) {
        realm.executeTransaction(r -> change.accept(Event.findById(id, r)));
    }

    /** A local draft, sent as the wizard does: create, then activate once the flyer is up. */
    private String sent(String name, String... guestPhones) {
        // Design 4 is the design number these tests use for drafts. The draft is then created and
        // activated through Drafts.send.
        String id = Drafts.draft(realm, name, 4, guestPhones);
        Drafts.send(realm, id);
        return id;
    }

    /** The screen HomeActivity's action_event route starts for the event. */
    private Intent openFromHome(String id) {
        // The same extras that HomeActivity's action_event route reads.
        Intent open = new Intent(app, HomeActivity.class).putExtra("extra_action", "action_event").putExtra("extra_event_id", id);
        // setup() runs create, start and resume, so the routing has started the details screen by
        // the time the next started intent is read.
        Intent details = shadowOf(Robolectric.buildActivity(HomeActivity.class, open).setup().get()).getNextStartedActivity();
        // Fails at once if the route opens some other screen.
        assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
        return details;
    }

    /** Taps OK on the picker dialog shown under the tag. */
    static void pick(Activity activity, String tag) {
        // The picker is a platform DialogFragment, so it is found through getFragmentManager, not
        // the support manager. Tapping OK accepts the value the picker starts with.
        Await.until(tag, () -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
    }

    /** Waits for `from` to start an activity of the type; returns its intent. */
    static Intent started(Activity from, Class<?> type) {
        // A one-slot array lets the lambda hand the intent out.
        Intent[] found = new Intent[1];
        Await.until(type.getSimpleName(), () -> {
            // Intents of other types are taken off the queue and dropped. The loop stops as soon
            // as a match is found, so later intents stay queued. For example, with AddGuests then
            // Preview queued, asking for Preview drops AddGuests.
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The events tab's create button, then the wizard's steps 1 to 3 (name, date and time; the first
     * design offered, once every thumbnail is drawn); returns the wizard at its guest step.
     */
    private static CreateEventActivity toTheGuestStep(HomeActivity home, String name) {
        // The create button on the empty events list.
        home.findViewById(R.id.tab_events).performClick();
        home.findViewById(R.id.empty_view_create_button).performClick();
        // The wizard is built from the intent the home screen started.
        CreateEventActivity wizard = Robolectric.buildActivity(CreateEventActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((TextView) wizard.findViewById(R.id.edit_event_name)).setText(name);
        View startField = wizard.findViewById(R.id.edit_event_start);
        // Calling the focus listener directly opens the date picker, as focusing the field would.
        startField.getOnFocusChangeListener().onFocusChange(startField, true);
        pick(wizard, "datePicker");
        pick(wizard, "timePicker");
        // Step 1 done; the flyer step loads its designs next.
        wizard.findViewById(R.id.next_button).performClick();
        // Step 2: each design's thumbnail is drawn from the event; the first design (its date as "cccc", Android's day name).
        Await.until("the designs offered", () -> wizard.findViewById(R.id.flyers_recyclerview) != null
                && ((RecyclerView) wizard.findViewById(R.id.flyers_recyclerview)).getChildCount() > 2);
        // The wait needs more than two children, that is at least three design cells bound.
        RecyclerView grid = wizard.findViewById(R.id.flyers_recyclerview);
        // A cell can be clicked only once its thumbnail is drawn, shown by its loading view being
        // hidden.
        Await.until("the thumbnails drawn", () -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (grid.getChildAt(i).findViewById(R.id.loading).getVisibility() == View.VISIBLE) return false;
            }
            return true;
        });
        // The first cell's container picks that design.
        grid.getChildAt(0).findViewById(R.id.container).performClick();
        wizard.findViewById(R.id.next_button).performClick();
        // Step 3 (the description) is skipped with Next as it stands.
        Await.until("step 3", () -> wizard.getSupportFragmentManager().findFragmentByTag(CreateInviteDescriptionFragment.TAG) != null);
        wizard.findViewById(R.id.next_button).performClick();
        // At step 4 the guest picker opens by itself, which later tests pick up with started().
        Await.until("step 4", () -> wizard.getSupportFragmentManager().findFragmentByTag(EditInviteGuestListFragment.TAG) != null);
        return wizard;
    }

    /** From the create route: step 1 (name, date and time) leads to the flyer step. */
    @Test
    public void wizardFromTheCreateRoute() {
        // The return value is not needed here.
        signIn("Wendy");
        // The action_create_event route makes HomeActivity start the wizard directly.
        Intent start = new Intent(app, HomeActivity.class).putExtra("extra_action", "action_create_event");
        Intent create = shadowOf(Robolectric.buildActivity(HomeActivity.class, start).setup().get()).getNextStartedActivity();
        CreateEventActivity wizard = Robolectric.buildActivity(CreateEventActivity.class, create).setup().get();
        ((TextView) wizard.findViewById(R.id.edit_event_name)).setText("Barbecue");
        View startField = wizard.findViewById(R.id.edit_event_start);
        startField.getOnFocusChangeListener().onFocusChange(startField, true);
        pick(wizard, "datePicker");
        pick(wizard, "timePicker");
        wizard.findViewById(R.id.next_button).performClick();
        // Step 2 is reached only if step 1 accepted the name and the picked date and time.
        Await.until("step 2", () -> wizard.getSupportFragmentManager().findFragmentByTag(EditInviteDesignFragment.TAG) != null);
        // The flyer step (another issue's) gets the designs the server offers.
        Await.until("the designs offered", () -> FlyerDesign.findById(4, realm) != null);
        // The draft is found by name. It exists locally only, in STATE_LOCAL_DRAFT, with the start
        // the pickers set.
        Event draft = realm.where(Event.class).equalTo("name", "Barbecue").findFirst();
        assertEquals(Event.STATE_LOCAL_DRAFT, draft.getState());
        assertNotNull(draft.getStartsAt());
    }

    /** The events tab's create button, every step with a design the server offers, the preview, then send. */
    @Test
    public void previewThenSendFromTheWizard() throws Exception {
        signIn("Pia");
        // Home without extras, starting on its default tab.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The guest picker opens by itself at step 4; the host alone is invited.
        CreateEventActivity wizard = toTheGuestStep(home, "Dance night");

        // The preview shows the invitation; back to the list.
        shadowOf(wizard).clickMenuItem(R.id.action_preview);
        // The preview intent is taken from the wizard's started activities.
        EventPreviewFullscreenActivity preview = Robolectric.buildActivity(EventPreviewFullscreenActivity.class,
                started(wizard, EventPreviewFullscreenActivity.class)).setup().get();
        assertEquals("Dance night", ((TextView) preview.findViewById(R.id.preview_event_name)).getText().toString());
        // Back closes the preview, leaving the wizard at its guest list.
        preview.findViewById(R.id.back_button).performClick();
        assertTrue(preview.isFinishing());

        // Send: the flyer goes up to the address the server gave, then the event is activated.
        String id = realm.where(Event.class).equalTo("name", "Dance night").findFirst().getId();
        // Next on step 4 sends the event.
        wizard.findViewById(R.id.next_button).performClick();
        // Robolectric does not run started services on its own, so the flyer upload is run by
        // hand.
        Drafts.uploadFlyer();
        Await.until("sent", () -> "active".equals(event(id).getState()));
        // The share screen's "sent" overlay plays its animation, then fades out from over the options.
        ActivityController<ShareEventActivity> sharing = Robolectric.buildActivity(ShareEventActivity.class, started(wizard, ShareEventActivity.class)).create();
        View overlay = sharing.get().findViewById(R.id.animation_bg);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // start, postCreate, resume and visible let the overlay's animation run until it is GONE.
        sharing.start().postCreate(null).resume().visible();
        Await.until("the overlay gone", () -> overlay.getVisibility() == View.GONE);
        // The first stored invitation for the event, the host's own here, must come back as
        // delivered.
        assertEquals("delivered", realm.where(Invitation.class).equalTo("eventId", id).findFirst().getDeliveryState());
        // A fresh fetch brings in the final flyer URL that the server sets after the upload.
        Api.getEvent(id, app);
        Await.until("the flyer on the server", () -> event(id).getFlyer().getFinalFlyerUrl() != null);
        // A plain OkHttp request to the server's URL must return a JPEG.
        try (Response flyer = new OkHttpClient().newCall(new Request.Builder().url(event(id).getFlyer().getFinalFlyerUrl()).build()).execute()) {
            assertEquals("image/jpeg", flyer.header("Content-Type"));
        }
    }

    /**
     * Sending with the photo design: a draft's wizard, the photo design with a photo from the gallery,
     * cropped; on send both the flyer and the photo go up, and the share screen opens once.
     */
    @Test
    public void photoDesignSendOpensTheShareScreenOnce() throws Exception {
        signIn("Pia");
        // Granted up front, so choosing the gallery goes on without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // A small 40×30 PNG serves as the photo returned from the gallery.
        File photo = new File(app.getCacheDir(), "picked.png");
        try (OutputStream out = Files.newOutputStream(photo.toPath())) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Opening the wizard with extra_event_id loads this draft at step 1.
        String id = Drafts.draft(realm, "Photo night", 4);
        CreateEventActivity wizard = Robolectric.buildActivity(CreateEventActivity.class,
                new Intent(app, CreateEventActivity.class).putExtra("extra_event_id", id)).setup().get();
        wizard.findViewById(R.id.next_button).performClick();
        // Design 8 is the design this test treats as the photo design.
        Await.until("the photo design offered", () -> wizard.findViewById(R.id.flyers_recyclerview) != null && FlyerDesign.findById(8, realm) != null);
        RecyclerView grid = wizard.findViewById(R.id.flyers_recyclerview);
        // The design's grid position is taken as its index in the list sorted by the "quarafen"
        // gallery.
        int photoDesign = FlyerDesign.findAllSortedByGallery("quarafen", realm).indexOf(FlyerDesign.findById(8, realm));
        // A view holder exists only once that position is laid out.
        Await.until("its thumbnail", () -> grid.findViewHolderForAdapterPosition(photoDesign) != null);
        grid.findViewHolderForAdapterPosition(photoDesign).itemView.findViewById(R.id.container).performClick();

        // Its page offers the photo choices; the gallery's photo goes to the crop screen, then Done.
        Intent fullscreen = started(wizard, EditFlyerFullscreenActivity.class);
        // The lifecycle runs up to resume, which is enough for the list dialog to be shown.
        EditFlyerFullscreenActivity page = Robolectric.buildActivity(EditFlyerFullscreenActivity.class, fullscreen)
                .create().start().postCreate(null).resume().get();
        Await.until("the photo choices", () -> ChatScreens.dialog(page, "listDialog") != null);
        ((android.app.AlertDialog) ChatScreens.dialog(page, "listDialog").getDialog()).getListView().performItemClick(null, 1, 1);
        // The photo's URI is fed back as the result of whatever the page started next, the gallery
        // request.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = started(page, CropImageActivity.class);
        CropImageActivity cropping = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The crop screen's Done action sets its result, which is passed back to the page.
        GuestsTest.menuAction(cropping, R.id.custom_action).performClick();
        shadowOf(page).receiveResult(crop, shadowOf(cropping).getResultCode(), shadowOf(cropping).getResultIntent());
        // Next on the page returns to the wizard; its result code is forwarded with no data.
        page.findViewById(R.id.next_text).performClick();
        shadowOf(wizard).receiveResult(fullscreen, shadowOf(page).getResultCode(), null);
        Await.until("step 3", () -> wizard.getSupportFragmentManager().findFragmentByTag(CreateInviteDescriptionFragment.TAG) != null);
        wizard.findViewById(R.id.next_button).performClick();
        Await.until("step 4", () -> wizard.getSupportFragmentManager().findFragmentByTag(EditInviteGuestListFragment.TAG) != null);

        // Send: the upload service runs both uploads; the event is activated and shared.
        FlyersTest.Completed completed = new FlyersTest.Completed();
        EventBus.getDefault().register(completed);
        wizard.findViewById(R.id.next_button).performClick();
        // The two uploads may start at different polls, so each poll runs any upload service
        // started since the last one.
        Await.until("the flyer and the photo up", () -> {
            Intent started = shadowOf(app).getNextStartedService();
            if (Drafts.isUpload(started)) Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
            return completed.ids.containsAll(Arrays.asList(id, id + "-custom"));
        });
        EventBus.getDefault().unregister(completed);
        Await.until("sent", () -> "active".equals(event(id).getState()));
        // Three seconds more, time enough for a second activation to come back if one was asked for.
        long later = System.currentTimeMillis() + 3000;
        Await.until("three seconds more", () -> System.currentTimeMillis() > later);
        int shares = 0;
        // All remaining started activities are drained and only share screens are counted.
        for (Intent next; (next = shadowOf(wizard).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && ShareEventActivity.class.getName().equals(next.getComponent().getClassName())) shares++;
        }
        assertEquals("share screens opened", 1, shares);
    }

    /**
     * After the design step and two typed guests, the wizard is left with "Save draft";
     * the draft waits on the events list and is sent from its actions there.
     */
    @Test
    public void draftIsSavedAndSentLater() throws Exception {
        signIn("Hana");
        // As on a new phone: the events list holds only hers.
        realm.executeTransaction(r -> r.delete(Event.class));
        ActivityController<HomeActivity> homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeScreen.get();
        CreateEventActivity wizard = toTheGuestStep(home, "Picnic");
        // Home is paused and stopped as the wizard covers it; the restart later makes it reload
        // its list.
        homeScreen.pause().stop();
        // The picker that step 4 opened by itself.
        AddGuestsActivity picker = Robolectric.buildActivity(AddGuestsActivity.class, started(wizard, AddGuestsActivity.class)).setup().get();
        RecyclerView contacts = picker.findViewById(R.id.contact_recyclerview);
        // The row at index 1 is the bulk import row, so at least two rows must exist.
        Await.until("the bulk import row", () -> contacts.getChildCount() > 1);
        contacts.getChildAt(1).findViewById(R.id.container).performClick();
        Await.until("the import choices", () -> ChatScreens.dialog(picker, "bulk_import") != null);
        ChatScreens.dialog(picker, "bulk_import").getDialog().findViewById(R.id.action_import_phones).performClick();
        Intent typing = started(picker, ImportPhonesActivity.class);
        ImportPhonesActivity phones = Robolectric.buildActivity(ImportPhonesActivity.class, typing).setup().get();
        for (String guest : new String[]{"Bob", "Cy"}) {
            // Each pass adds one guest: add, fill the number and first name, then save.
            phones.findViewById(R.id.add_button).performClick();
            // A number of New York's no account has, typed as a person does, without the country's 1.
            ((TextView) phones.findViewById(R.id.edit_phone)).setText("212555" + OtherPhone.phone().substring(7));
            ((TextView) phones.findViewById(R.id.edit_firstname)).setText(guest);
            phones.findViewById(R.id.save_button).performClick();
        }
        // Done on the phone-entry screen; its result is handed to the picker.
        GuestsTest.menuAction(phones, R.id.custom_action).performClick();
        shadowOf(picker).receiveResult(typing, shadowOf(phones).getResultCode(), shadowOf(phones).getResultIntent());
        AdvancedContactListFragment chosen = (AdvancedContactListFragment) picker.getSupportFragmentManager().findFragmentByTag(AdvancedContactListFragment.TAG);
        // Both numbers must be selected and the selection must stay within the subscription limit.
        Await.until("both numbers picked within the balance", () -> chosen.getSelectedContacts() != null
                && chosen.getSelectedContacts().size() == 2 && !chosen.isOverSubscriptionLimit());
        // The typed first names alone name the two guests, nothing added for the empty last name.
        assertEquals(Arrays.asList("Bob", "Cy"), chosen.getSelectedContacts().values().stream()
                .map(picked -> SearchableEntity.findById(picked.getSecond(), realm).getName()).sorted().collect(Collectors.toList()));
        GuestsTest.menuAction(picker, R.id.custom_action).performClick();
        // The picker's result goes back to the wizard's next started intent, the picker's own.
        shadowOf(wizard).receiveResult(shadowOf(wizard).getNextStartedActivity(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Back to the first step, where back asks; "Save draft" keeps it and leaves.
        for (int step = 4; step > 0; step--) wizard.onBackPressed();
        Await.until("the save draft question", () -> ChatScreens.dialog(wizard, "draft_dialog") != null);
        ((AlertDialog) ChatScreens.dialog(wizard, "draft_dialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the wizard closed", wizard::isFinishing);
        // Restarting home refreshes the events list with the saved draft.
        homeScreen.restart().resume();
        String id = realm.where(Event.class).equalTo("name", "Picnic").findFirst().getId();
        RecyclerView list = home.findViewById(R.id.invite_recyclerview);
        // The row shows DRAFT while the event is still unsent.
        Await.until("the draft on the list", () -> list.getChildCount() > 0 && ChatScreens.shows(list.getChildAt(0), "DRAFT"));
        // Two non-host invitations waiting to be added: Bob and Cy.
        assertEquals(2, realm.where(Invitation.class).equalTo("eventId", id).equalTo("toAdd", true).equalTo("isHost", false).count());

        // Its actions send it; the flyer goes up, then it is activated.
        list.getChildAt(0).findViewById(R.id.more_button).performClick();
        Await.until("the event's actions", () -> ChatScreens.dialog(home, "event_actions") != null);
        ChatScreens.dialog(home, "event_actions").getDialog().findViewById(R.id.action_send_invite).performClick();
        Drafts.uploadFlyer();
        Await.until("sent", () -> "active".equals(event(id).getState()));
        // The HUD sits in the list's grandparent; it must be hidden once sending ends.
        View hud = ((View) list.getParent().getParent()).findViewById(R.id.hud);
        Await.until("no HUD left on", () -> hud.getVisibility() == View.GONE);
        Await.until("the list showing it sent", () -> !ChatScreens.shows(list.getChildAt(0), "DRAFT"));
        Api.getEvent(id, app);
        Await.until("the flyer on the server", () -> event(id).getFlyer().getFinalFlyerUrl() != null);
        // Three delivered invitations: the host's plus the two guests'.
        assertEquals(3, realm.where(Invitation.class).equalTo("eventId", id).equalTo("deliveryState", "delivered").count());
        try (Response flyer = new OkHttpClient().newCall(new Request.Builder().url(event(id).getFlyer().getFinalFlyerUrl()).build()).execute()) {
            assertEquals("image/jpeg", flyer.header("Content-Type"));
        }
    }

    /** A saved draft with a place, opened again in the wizard, keeps its place when Next is tapped. */
    @Test
    public void reopenedDraftKeepsItsPlace() {
        signIn("Vera");
        String id = Drafts.draft(realm, "Picnic", 4);
        edit(id, e -> {
            // A place with its own key, created inside the edit's transaction.
            Location park = realm.createObject(Location.class, "place-" + id);
            park.setName("Golden Gate Park");
            e.setVenue(park);
        });
        CreateEventActivity wizard = Robolectric.buildActivity(CreateEventActivity.class,
                new Intent(app, CreateEventActivity.class).putExtra("extra_event_id", id)).setup().get();
        // Next saves step 1; the place must survive that save.
        wizard.findViewById(R.id.next_button).performClick();
        Await.until("step 2", () -> wizard.getSupportFragmentManager().findFragmentByTag(EditInviteDesignFragment.TAG) != null);
        assertEquals("Golden Gate Park", event(id).getVenue().getName());
    }

    @Test
    public void outOfCreditsSendsNothing() {
        signIn("Ivo");
        // Eleven guests, a list this test expects activation to reject for lack of credits.
        String[] guests = new String[11];
        for (int i = 0; i < guests.length; i++) guests[i] = OtherPhone.phone();
        String id = Drafts.draft(realm, "Too big", 4, guests);
        Api.createEvent(id, true, app);
        Await.until("created", () -> "draft".equals(event(id).getState()));

        // The events tab must be showing to answer the failure with the upgrade prompt.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tab_events).performClick();
        // Registered before activating, so the answer cannot arrive unseen.
        EventBus.getDefault().register(bus);
        Api.activateEvent(id, app);
        Await.until("the activation answer", () -> bus.activated != null);
        // The failure is flagged as out of credits, and the event stays a draft on the server.
        assertTrue(bus.activated.exception.isOutOfCredits());
        assertEquals("draft", event(id).getState());
        // The events tab answers with the upgrade prompt.
        Await.until("the upgrade prompt", () -> home.getSupportFragmentManager().findFragmentByTag("subscriptionDialog") != null);
    }

    @Test
    public void guestListsOpensAndRsvps() {
        // The guest's number is made before the host signs in, so the sent event can invite it.
        String guestPhone = OtherPhone.phone();
        signIn("Host");
        String id = sent("Dinner", guestPhone);

        // The guest's events tab lists it.
        OtherPhone.signInHere(guestPhone, "Guest", "Tester");
        // Cleared so the events list holds only what the guest's session fetches.
        realm.executeTransaction(r -> r.delete(Event.class));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tab_events).performClick();
        Await.until("the events list", () -> event(id) != null && event(id).isImInvited());

        // The action_event route opens it; a guest gets the web page.
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, openFromHome(id)).setup().get();
        // A guest's details screen holds the web page fragment.
        assertNotNull(details.getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG));

        // RSVP yes with two more guests; the counts come back from the server.
        EventBus.getDefault().register(bus);
        // The guest's own invitation as the event picks it for this user.
        Invitation mine = event(id).findMyBestInvitation(app, realm);
        Api.rsvpInvitation(mine.getCustomUniqueId(), "accepted", app);
        Await.until("the RSVP", () -> bus.rsvpd);
        // The later wait compares against this time to see the update come back.
        Date before = mine.getUpdatedAt();
        // The managed invitation is changed in a transaction, and an unmanaged copy is sent.
        realm.executeTransaction(r -> mine.setGuestCount(2));
        Api.updateInvitation(realm.copyFromRealm(mine), app);
        // A newer updatedAt shows the server's reply was stored on the same invitation.
        Await.until("the counts sent", () -> mine.getUpdatedAt().after(before));
        Api.getEvent(id, app);
        // One accepted invitation; the total of three is the guest plus the two more.
        Await.until("the counts", () -> event(id).getInvitationsAcceptedCount() == 1 && event(id).getTotalGuestCount() == 3);
    }

    @Test
    public void publicRsvpAndReplyToHost() {
        // The host's number is kept to sign back in as the host later.
        String hostPhone = signIn("Opal");
        String id = sent("Open house");

        // Someone without an invitation RSVPs to the open event.
        signIn("Walk-in");
        // Subscribing with "accepted" must store an accepted invitation for the new user.
        Api.subscribeToEvent(id, "accepted", app);
        Await.until("subscribed", () -> realm.where(Invitation.class).equalTo("eventId", id)
                .equalTo("rsvpState", "accepted").equalTo("guestId", AuthUtils.get(app).getAuthUserId()).count() == 1);

        // A private reply to the host; the host's page reads it.
        String invitationId = realm.where(Invitation.class).equalTo("eventId", id)
                .equalTo("guestId", AuthUtils.get(app).getAuthUserId()).findFirst().getId();
        EventBus.getDefault().register(bus);
        Api.sendInvitationReplyMessage(invitationId, "See you there", app);
        Await.until("the reply sent", () -> bus.replied);
        // Back to the host, who reads the reply on the details page.
        OtherPhone.signInAgainHere(hostPhone, "Opal", "Tester");
        Robolectric.buildActivity(EventDetailsActivity.class, openFromHome(id)).setup();
        // The reply shows up as a Notif aimed at the event, carrying the reply text.
        Await.until("the reply read by the host", () -> realm.where(Notif.class).equalTo("targetId", id)
                .equalTo("objectContent", "See you there").findFirst() != null);
    }

    @Test
    public void hostEditsDateLocationLinksAndSettings() {
        signIn("Edda");
        String id = sent("Launch");

        // A new time in another zone keeps its wall clock there.
        Date start = DateUtils.parseFormattedDate("2027-03-01T18:30:00.000Z", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        edit(id, e -> {
            e.setTimezone("Asia/Tokyo");
            e.setStartsAt(start);
        });
        // A place found by search.
        EventBus.getDefault().register(bus);
        // Autocomplete results arrive on the bus; the first must be the park.
        Api.autocompleteLocation("park san francisco", null, app);
        Await.until("places", () -> bus.locations != null);
        assertEquals("Golden Gate Park", bus.locations.get(0).getName());
        // Details are fetched by the place id from the autocomplete.
        Api.getLocationDetails(bus.locations.get(0).getGooglePlaceId(), app);
        // A stored city shows the details were merged into the stored place.
        Await.until("the place", () -> realm.where(Location.class).equalTo("googlePlaceId", "place-golden-gate-park").findFirst() != null
                && realm.where(Location.class).equalTo("googlePlaceId", "place-golden-gate-park").findFirst().getCity() != null);
        // Name, description, a setting, and a community.
        edit(id, e -> {
            // The stored place is looked up through the test's Realm inside the edit's
            // transaction.
            e.setVenue(realm.where(Location.class).equalTo("googlePlaceId", "place-golden-gate-park").findFirst());
            e.setName("Launch party");
            e.setDescription("Bring friends");
            e.setGuestListEnabled(false);
            e.setCommunityId("community-1");
        });
        // A link by URL, typed into the links screen.
        EventLinksActivity links = Robolectric.buildActivity(EventLinksActivity.class,
                new Intent(app, EventLinksActivity.class).putExtra("extra_event_id", id)).setup().get();
        ((TextView) links.findViewById(R.id.edit_url)).setText("https://example.org/menu");
        // The check button adds the link; its title is taken from the URL's host.
        links.findViewById(R.id.link_check).performClick();
        Await.until("the link", () -> EventLink.findAllByEvent(id, realm).size() == 1);
        assertEquals("example.org", EventLink.findAllByEvent(id, realm).first().getTitle());

        // The Activity is only built, not set up; it serves as the call's context.
        Api.updateEvent(id, false, Robolectric.buildActivity(HomeActivity.class).get());
        Await.until("saved", () -> bus.updated != null);
        assertNull(bus.updated.exception);
        // The update activates the sent event again; what the server kept is read back after that.
        Await.until("activated again", () -> bus.activated != null);
        // Deleting the local copy means the assertions below read only what getEvent stores from
        // the server.
        realm.executeTransaction(r -> event(id).deleteFromRealm());
        Api.getEvent(id, app);
        Await.until("the saved event", () -> event(id) != null);
        Event saved = event(id);
        assertEquals("Launch party", saved.getName());
        assertEquals("Bring friends", saved.getDescription());
        assertEquals("community-1", saved.getCommunityId());
        assertTrue(!saved.isGuestListEnabled());
        assertEquals("Asia/Tokyo", saved.getTimezone());
        // The same instant must come back, with Asia/Tokyo kept as the zone.
        assertEquals(start, saved.getStartsAt());
        assertEquals(1, EventLink.findAllByEvent(id, realm).size());

        // The link is deleted again.
        EventLink link = EventLink.findAllByEvent(id, realm).first();
        // The delete sends the link's updatedAt along with its ids.
        Api.deleteEventLink(id, link.getId(), link.getUpdatedAt(), app);
        Await.until("the link deleted", () -> bus.linkDeleted != null);
        assertNull(bus.linkDeleted.exception);
    }

    @Test
    public void hostPageEditsDescriptionAndShares() {
        signIn("Gus");
        String id = sent("Gala");
        EventDetailsActivity page = Robolectric.buildActivity(EventDetailsActivity.class, openFromHome(id)).setup().get();

        // The description row opens its editor; saving sends it.
        page.findViewById(R.id.event_details_row).performClick();
        Intent editor = shadowOf(page).getNextStartedActivity();
        EditEventDescriptionActivity edit = Robolectric.buildActivity(EditEventDescriptionActivity.class, editor).setup().get();
        ((TextView) edit.findViewById(R.id.edit_event_description)).setText("Black tie");
        EventBus.getDefault().register(bus);
        ((View) edit.findViewById(R.id.action_text).getParent()).performClick();
        Await.until("saved", () -> bus.updated != null);
        assertNull(bus.updated.exception);
        // The local copy is deleted so the check reads the server's saved description.
        realm.executeTransaction(r -> event(id).deleteFromRealm());
        Api.getEvent(id, app);
        Await.until("read back", () -> event(id) != null && "Black tie".equals(event(id).getDescription()));

        // Sharing copies the link the server gave.
        page.findViewById(R.id.share_button).performClick();
        // The share button starts the share screen.
        ShareEventActivity share = Robolectric.buildActivity(ShareEventActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        share.findViewById(R.id.share_via_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link ends with the event's /e/ path.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/e/" + id));
    }

    @Test
    public void staleEditGetsTheServersCopy() {
        signIn("Cato");
        String id = sent("Brunch");
        // The server's last updatedAt for the event.
        Date seen = event(id).getUpdatedAt();
        edit(id, e -> {
            e.setName("Late brunch");
            // A minute older than the server's copy, so the update is stale.
            e.setUpdatedAt(new Date(seen.getTime() - 60_000));
        });
        // The server rejects the update with a 409 and the app stores the server's copy, putting
        // the name back to "Brunch".
        Api.updateEvent(id, false, Robolectric.buildActivity(HomeActivity.class).get());
        Await.until("the 409 copy stored", () -> "Brunch".equals(event(id).getName()));
    }

    @Test
    public void hostDeletesEvent() {
        signIn("Dora");
        String id = sent("Cancelled");
        // The delete removes the event locally.
        Api.deleteEvent(id, app);
        Await.until("deleted", () -> event(id) == null);
        // Fetching the event and the list afterwards must not store it again.
        Api.getEvent(id, app);
        Api.getEvents(true, app);
        Await.until("gone from the list", () -> event(id) == null);
    }
}
