package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.quarafen.quarafen.events.ShouldUpdateFeedItems;
import io.quarafen.quarafen.model.Global;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.view.activity.EventPhotosActivity;
import io.quarafen.quarafen.view.activity.HomeActivity;
import io.quarafen.quarafen.view.fragment.HomeFeedFragment;
import io.quarafen.stubserver.Media;
import io.quarafen.stubserver.StubServer;
import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/** The activity feed on the home screen, jumping to its targets, and reading it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FeedTest extends WithStubServer {
    private Application app;
    private String event;

    @Before
    public void guestAddsPhotoToMyEvent() throws Exception {
        app = RuntimeEnvironment.getApplication();
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(Realm::deleteAll);
        }
        OtherPhone me = OtherPhone.signInHere(OtherPhone.phone(), "Ann", "Lee");
        OtherPhone guest = OtherPhone.signUp(OtherPhone.phone(), "Bo", "Ray");
        event = "e-" + me.userId;
        Media.addEvent(event, "Picnic", me.token, guest.token);
        OtherPhone.addPhoto(guest.token, event, new byte[]{1, 2, 3});
    }

    @Test
    @SuppressWarnings("unchecked")
    public void feedShowsGuestPhotoAndOpensEventPhotos() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView feed = home.findViewById(R.id.feed_recyclerview);
        Await.until("feed item", () -> feed.getAdapter().getItemCount() == 2);

        // The row as the list binds it (the test screen leaves the list no room to lay it out).
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) feed.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(feed, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        TextView message = row.itemView.findViewById(R.id.message);
        assertEquals("Bo Ray 1 photo", message.getText().toString());
        message.performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(EventPhotosActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(event, opened.getStringExtra("extra_event_id"));
    }

    /** The feed seen on screen is marked read; the next refresh (here from a push) counts 0 unread. */
    @Test
    public void readingTheFeedClearsItsUnreadCount() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        Await.until("feed fetched", () -> unread() == 1);
        String token = AuthUtils.get(app).getAccessToken();
        Await.until("marked read", () -> unreadOnServer(token) == 0);

        EventBus.getDefault().post(new ShouldUpdateFeedItems());
        Await.until("refetched", () -> unread() == 0);
    }

    /** A refresh answered while the home screen is stopped leaves no spinner behind once it is back. */
    @Test
    public void refreshAnsweredWhileStoppedLeavesNoSpinner() {
        ActivityController<HomeActivity> home = StubServer.holding(() -> Robolectric.buildActivity(HomeActivity.class).setup().pause().stop());
        Await.until("feed fetched", () -> unread() == 1);
        home.start().resume();
        SwipeRefreshLayout swipe = home.get().getSupportFragmentManager().getFragments().stream()
                .filter(HomeFeedFragment.class::isInstance).findFirst().get().getView().findViewById(R.id.swipe_refresh_layout);
        Await.until("the spinner stops", () -> !swipe.isRefreshing());
    }

    private static int unread() {
        try (Realm realm = Realm.getDefaultInstance()) {
            Global global = realm.where(Global.class).findFirst();
            return global == null ? -1 : global.realmGet$feedUnreadCount();
        }
    }

    private static int unreadOnServer(String token) {
        try {
            return OtherPhone.send(token, "GET", "activities?page=1", null).getJSONObject("meta").getInt("unread_count");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
