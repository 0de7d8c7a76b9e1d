package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.events.UploadComplete;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Flyer;
import io.quarafen.quarafen.model.FlyerDesign;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.model.Partner;
import io.quarafen.quarafen.model.Upload;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.view.activity.EditEventFlyerActivity;
import io.quarafen.quarafen.view.activity.EditFlyerFullscreenActivity;
import io.quarafen.quarafen.view.activity.EventDetailsActivity;
import io.quarafen.quarafen.view.activity.HomeActivity;
import io.quarafen.quarafen.view.activity.SubscriptionsActivity;
import io.quarafen.quarafen.view.customview.bottomsheet.EditFlyerBottomSheet;
import io.quarafen.quarafen.view.customview.flyer.FlyerBase;
import io.quarafen.stubserver.StubServer;
import io.realm.Realm;

import java.time.Duration;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.gotev.uploadservice.UploadService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Changing an event's flyer from its page, retrying its upload, a partner's gallery, and the flyer lock of premium designs. */
@RunWith(RobolectricTestRunner.class)
public class FlyersTest extends WithStubServer {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Realm realm = Realm.getDefaultInstance();
    private String phone;
    private String token;

    /** The uploads the app announces as complete. */
    public static class Completed {
        final List<String> ids = new CopyOnWriteArrayList<>();

        @Subscribe public void on(UploadComplete e) { ids.add(e.uploadId); }
    }

    @After
    public void close() {
        realm.close();
    }

    /** Signs a new host in (once a test); returns an event of theirs with the flyer design, created as the wizard does. */
    private String hostedEvent(int design) throws Exception {
        if (phone == null) {
            phone = OtherPhone.phone();
            token = OtherPhone.signInHere(phone, "Flo", "Host").token;
        }
        String id = Drafts.draft(realm, "Picnic", design);
        Api.getActiveFlyers(app);
        Api.createEvent(id, false, app);
        Await.until("the event's flyer on the server", () -> serverFlyer(id) != null);
        return id;
    }

    /** The flyer the server holds for the event, as the host reads it. */
    private JSONObject serverFlyer(String id) {
        try {
            return OtherPhone.send(token, "GET", "events/" + id, null).getJSONObject("event").optJSONObject("flyer");
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens the flyer editor from the event page's edit button and its bottom sheet. */
    private EditEventFlyerActivity openEditor(String id) {
        EventDetailsActivity page = Robolectric.buildActivity(EventDetailsActivity.class,
                new Intent(app, EventDetailsActivity.class).putExtra("extra_event_id", id)).setup().get();
        page.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditFlyerBottomSheet sheet = (EditFlyerBottomSheet) page.getSupportFragmentManager().findFragmentByTag("edit_flyer");
        sheet.getDialog().findViewById(R.id.edit_flyer).performClick();
        Intent editor = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(EditEventFlyerActivity.class.getName(), editor.getComponent().getClassName());
        return Robolectric.buildActivity(EditEventFlyerActivity.class, editor).setup().get();
    }

    /** Taps the design's thumbnail, then "select" on the full-screen page it opens. */
    private void choose(EditEventFlyerActivity editor, int design) {
        RecyclerView grid = editor.findViewById(R.id.flyers_recyclerview);
        int position = positionOf(grid, design);
        grid.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.container).performClick();
        Intent fullscreen = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(EditFlyerFullscreenActivity.class.getName(), fullscreen.getComponent().getClassName());
        // Not laid out: its pager would draw the designs beside this one too, and most designs
        // format dates with a pattern the desktop JVM rejects (README).
        EditFlyerFullscreenActivity page = Robolectric.buildActivity(EditFlyerFullscreenActivity.class, fullscreen)
                .create().start().postCreate(null).resume().get();
        page.findViewById(R.id.next_text).performClick();
        assertTrue(page.isFinishing());
        shadowOf(editor).receiveResult(fullscreen, shadowOf(page).getResultCode(), null);
        // The editor saves 0.3 s after the full-screen page answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private int positionOf(RecyclerView grid, int design) {
        Await.until("the designs in the grid", () -> grid.getAdapter().getItemCount() > 0);
        try (Realm r = Realm.getDefaultInstance()) {
            List<FlyerDesign> designs = FlyerDesign.findAllSortedByGallery("quarafen", r);
            for (int i = 0; i < designs.size(); i++) if (designs.get(i).getId() == design) return i;
        }
        throw new AssertionError("design " + design + " is not offered");
    }

    /** From an event's page: another design is chosen and saved on the server and here. */
    @Test
    public void changeTheFlyerFromTheEventPage() throws Exception {
        String id = hostedEvent(4);
        // The first flyer's upload is done (an upload under the same id is not started twice).
        awaitFlyerImage(id);
        EditEventFlyerActivity editor = openEditor(id);
        choose(editor, 19);
        Await.until("the new flyer saved", editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(19, serverFlyer(id).getInt("design_number"));
        assertEquals(19, Event.findById(id, realm).getFlyer().getDesignNumber());
        awaitFlyerImage(id);
    }

    /** The grid's second design shows a venue without a state with no dangling comma, and its date once the event has a start. */
    @Test
    public void secondDesignShowsAStatelessAddressAndALaterStart() {
        Location venue = new Location();
        venue.setStreet("1 Main St");
        venue.setCity("Springfield");
        Event event = new Event();
        event.setName("Picnic");
        event.setVenue(venue);
        FlyerBase flyer = Flyer.getFlyerView(app, 3);
        flyer.setEvent(event, null);
        assertEquals("1 Main St, Springfield", ((TextView) flyer.findViewById(R.id.event_location_2)).getText().toString().trim());
        event.setStartsAt(new Date(System.currentTimeMillis() + 86_400_000L));
        flyer.setEvent(event, null);
        assertEquals(View.VISIBLE, flyer.findViewById(R.id.event_date_1).getVisibility());
    }

    /** Design 9 names the end's month for an event that ends in the next month. */
    @Test
    public void buntingDesignNamesTheMonthOfAnEndInTheNextMonth() {
        Event event = new Event();
        event.setName("Picnic");
        event.setStartsAt(new GregorianCalendar(2030, GregorianCalendar.MARCH, 30, 19, 0).getTime());
        event.setEndsAt(new GregorianCalendar(2030, GregorianCalendar.APRIL, 2, 14, 0).getTime());
        FlyerBase flyer = Flyer.getFlyerView(app, 9);
        flyer.setEvent(event, null);
        assertEquals("March 30-April 2", ((TextView) flyer.findViewById(R.id.event_date_3)).getText().toString());
    }

    /** Runs the uploads the app starts until the event's flyer on the server has its image. */
    private void awaitFlyerImage(String id) {
        Await.until("the flyer's image on the server", () -> {
            Intent started = shadowOf(app).getNextStartedService();
            if (Drafts.isUpload(started)) Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
            return "processed".equals(serverFlyer(id).optString("state"));
        });
    }

    /** A host who has unlocked a partner's gallery picks it from the editor's title and gets its designs. */
    @Test
    public void unlockedPartnerGalleryPickedInTheGrid() throws Exception {
        String id = hostedEvent(4);
        AuthUtils.get(app).addGalleryToUnlock(Partner.STELLA_DOT);
        Api.unlockGalleriesForUser(app);
        Await.until("the gallery unlocked", () -> AuthUtils.get(app).getGalleriesToUnlock() == null);
        EditEventFlyerActivity editor = openEditor(id);
        editor.findViewById(R.id.toolbar_title_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView galleries = editor.findViewById(R.id.galleries_recyclerview);
        galleries.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.container).performClick();
        assertEquals("Stella & Dot", ((TextView) editor.findViewById(R.id.toolbar_title_text)).getText().toString());
        RecyclerView grid = editor.findViewById(R.id.flyers_recyclerview);
        Await.until("the partner's designs", () -> grid.getAdapter().getItemCount() == 32);
    }

    /** The flyer lock: a premium design is locked for a free host and open once they subscribe. */
    @Test
    public void premiumDesignIsLockedForAFreeHost() throws Exception {
        String id = hostedEvent(4);
        EditEventFlyerActivity editor = openEditor(id);
        RecyclerView grid = editor.findViewById(R.id.flyers_recyclerview);
        int premium = positionOf(grid, 36);
        assertEquals(View.VISIBLE, lockOf(editor, premium));
        choose(editor, 36);
        Await.until("the plans offered", () -> editor.getSupportFragmentManager().findFragmentByTag("subscriptionDialog") != null);
        DialogFragment upsell = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("subscriptionDialog");
        upsell.getDialog().findViewById(R.id.action_button).performClick();
        assertEquals(SubscriptionsActivity.class.getName(),
                shadowOf(editor).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(!editor.isFinishing());
        assertEquals(4, serverFlyer(id).getInt("design_number"));

        // On a grandfathered event (one the server marks as older than the plans) it is open.
        realm.executeTransaction(r -> Event.findById(id, r).setGrandfathered(true));
        assertEquals(View.GONE, lockOf(openEditor(id), premium));

        // A subscribed host's events carry the plan's feature level, which opens it too.
        StubServer.setSubscription(phone, "sub_plus_1_month", 1, "play_store", false);
        realm.executeTransaction(r -> Event.findById(id, r).setGrandfathered(false));
        Api.getEvent(id, app);
        Await.until("the event's feature level", () -> Event.findById(id, realm).getFeatureLevel() == 1);
        EditEventFlyerActivity subscribed = openEditor(id);
        assertEquals(View.GONE, lockOf(subscribed, premium));
        choose(subscribed, 36);
        Await.until("the premium flyer saved", subscribed::isFinishing);
        assertEquals(36, serverFlyer(id).getInt("design_number"));
    }

    /** The lock badge on the grid's thumbnail at the position. */
    private static int lockOf(EditEventFlyerActivity editor, int position) {
        RecyclerView grid = editor.findViewById(R.id.flyers_recyclerview);
        Await.until("the designs in the grid", () -> grid.getAdapter().getItemCount() > position);
        grid.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.locked).getVisibility();
    }

    /** Uploads that never arrived, each event's, are sent again when the events list is next fetched. */
    @Test
    public void flyerUploadsThatDidNotArriveAreRetried() throws Exception {
        // Two: the check marks each pending flyer "uploading" while it goes through them.
        List<String> ids = List.of(hostedEvent(4), hostedEvent(19));
        // Their upload service never ran (the app was gone); ten minutes pass.
        int[] firstTries = new int[1];
        Await.until("the first tries", () -> {
            if (Drafts.isUpload(shadowOf(app).getNextStartedService())) firstTries[0]++;
            return firstTries[0] == ids.size();
        });
        for (String id : ids) {
            realm.executeTransaction(r -> Upload.findById(id, r).setLastTry(System.currentTimeMillis() - 11 * 60_000L));
        }
        Completed completed = new Completed();
        EventBus.getDefault().register(completed);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tab_events).performClick();
        Await.until("the uploads sent again and complete", () -> {
            Intent started = shadowOf(app).getNextStartedService();
            if (Drafts.isUpload(started)) Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
            return completed.ids.containsAll(ids);
        });
        EventBus.getDefault().unregister(completed);
        for (String id : ids) {
            assertEquals("processed", serverFlyer(id).getString("state"));
            try (Response file = new OkHttpClient().newCall(new Request.Builder().url(serverFlyer(id).getString("url_2x")).build()).execute()) {
                byte[] jpeg = file.body().bytes();
                assertEquals(0xFF, jpeg[0] & 0xFF);
                assertEquals(0xD8, jpeg[1] & 0xFF);
            }
        }
    }
}
