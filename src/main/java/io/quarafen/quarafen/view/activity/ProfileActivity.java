/*
 * Shows one user's profile, found by the id in the intent and read from the local Realm store. It
 * hosts two list fragments in stacked containers, and the tab views switch which container is
 * visible. From onStart to onStop it listens on the default EventBus and asks for the profile and
 * the shared connections. Each reply either redraws the header from the store or tells the
 * matching fragment that its request came back. On first creation the fragments are added under
 * fixed tags; after recreation the fragment manager restores them, and the handlers find them by
 * those tags.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentTransaction;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.FetchedConnectionsSharedWithUser;
import io.quarafen.quarafen.events.FetchedEventsSharedWithUser;
import io.quarafen.quarafen.events.FetchedUserProfile;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.quarafen.quarafen.view.fragment.ProfileSharedConnectionsFragment;
import io.quarafen.quarafen.view.fragment.ProfileSharedEventsFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A person's profile: name and avatar, a button to message them, and two tabs with the events
 * and the connections the signed-in user shares with them. Each list is told when the server has
 * answered, so that it can show its empty state.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The bus handlers look the fragments up by these tags, so they must match the ones used in
     * the add calls below.
     */
    private static final String TAG_EVENTS = "ProfileSharedEventsFragment";
    private static final String TAG_CONNECTIONS = "ProfileSharedConnectionsFragment";

    /**
     * Null when the intent lacks the extra; the profile handler and the message button both check
     * for that.
     */
    private String userId;

    private FullAvatar avatarView;
    private TextView fullnameView, detailsView, tabEvents, tabConnections;
    private View eventsContainer, connectionsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before the content view is inflated. Any exception from the window is swallowed, so
        // the screen still opens, just without the slide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.END));
                getWindow().setReturnTransition(new Slide(Gravity.END));
            } catch (Exception ignored) {
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        userId = getIntent().getStringExtra(User.EXTRA_USER_ID);

        Toolbar toolbar = findViewById(R.id.toolbar);
        avatarView = findViewById(R.id.profile_avatar);
        fullnameView = findViewById(R.id.profile_fullname);
        detailsView = findViewById(R.id.profile_details);
        tabEvents = findViewById(R.id.tab_events);
        tabConnections = findViewById(R.id.tab_connections);
        eventsContainer = findViewById(R.id.events_container);
        connectionsContainer = findViewById(R.id.connections_container);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            // Empty so the toolbar shows no title; the name is shown in the header views instead.
            actionBar.setTitle("");
        }

        findViewById(R.id.message_button).setOnClickListener(this);
        tabEvents.setText(R.string.shared_events);
        tabConnections.setText(R.string.shared_connections);
        tabEvents.setOnClickListener(this);
        tabConnections.setOnClickListener(this);

        // Only on first creation: after a configuration change the fragment manager restores both
        // fragments, and adding them again would put a second copy in each container.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.events_container, ProfileSharedEventsFragment.newInstance(userId, false), TAG_EVENTS);
            transaction.add(R.id.connections_container, ProfileSharedConnectionsFragment.newInstance(userId), TAG_CONNECTIONS);
            transaction.commit();
        }

        // Runs on every onCreate, recreation included, so the screen always opens on the events
        // tab.
        selectTab(true);
        // Draws from whatever the store already holds; a successful FetchedUserProfile redraws it
        // once the request returns.
        updateHeader();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration comes before the requests are sent and lasts until onStop, so replies
        // posted after onStop do not reach this activity.
        EventBus.getDefault().register(this);
        // The shared events list asks for its own data when it starts.
        Api.getUserProfile(userId, this);
        Api.getConnectionsSharedWith(userId, this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedUserProfile busMessage) {
        // Only a successful reply for this same user redraws; for example, a reply for "u2" while
        // this screen shows "u1" is ignored.
        if (busMessage != null && userId != null && userId.equals(busMessage.userId) && busMessage.exception == null) {
            updateHeader();
        }
    }

    /**
     * A failed request carries no id, and the list still stops waiting for it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedEventsSharedWithUser busMessage) {
        ProfileSharedEventsFragment fragment = (ProfileSharedEventsFragment) getSupportFragmentManager().findFragmentByTag(TAG_EVENTS);
        // The fragment must also be found and have its view; otherwise the reply is ignored.
        if (busMessage != null && (busMessage.sharedWithId == null || busMessage.sharedWithId.equals(userId))
                && fragment != null && fragment.getView() != null) {
            fragment.apiMessageReturn();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedConnectionsSharedWithUser busMessage) {
        ProfileSharedConnectionsFragment fragment = (ProfileSharedConnectionsFragment) getSupportFragmentManager().findFragmentByTag(TAG_CONNECTIONS);
        // Same filter as the events handler, for the connections list.
        if (busMessage != null && (busMessage.sharedWithId == null || busMessage.sharedWithId.equals(userId))
                && fragment != null && fragment.getView() != null) {
            fragment.apiMessageReturn();
        }
    }

    private void updateHeader() {
        // Looked up only in the local store. With no record yet, just the avatar is reset; the
        // name and details keep their previous text.
        User user = User.findById(userId, getRealm());
        if (user != null) {
            fullnameView.setText(user.getFullname());
            detailsView.setText(user.getFormattedPhoneNumber());
            avatarView.configureUser(user.getFullname(), user.isAppUser(), user.getAvatarUrl());
        } else {
            avatarView.configureEmpty();
        }
    }

    /**
     * true shows events and false shows connections. The hidden container is GONE so it takes no
     * space, and the unselected tab is dimmed to half opacity.
     */
    private void selectTab(boolean events) {
        tabEvents.setSelected(events);
        tabConnections.setSelected(!events);
        tabEvents.setAlpha(events ? 1f : 0.5f);
        tabConnections.setAlpha(events ? 0.5f : 1f);
        eventsContainer.setVisibility(events ? View.VISIBLE : View.GONE);
        connectionsContainer.setVisibility(events ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.message_button:
                // A chat with oneself is refused with a dialog. A null id skips this check and
                // goes straight to ChatActivity.
                if (userId != null && userId.equals(AuthUtils.get(this).getAuthUserId())) {
                    LayoutUtils.showSelfMessageErrorDialog(this);
                } else {
                    ChatActivity.startUsingUser(this, userId);
                }
                break;
            case R.id.tab_events:
                selectTab(true);
                break;
            case R.id.tab_connections:
                selectTab(false);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes through quitActivity instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            quitActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void startUsing(Activity activity, String userId) {
        // Scene transition options are needed for the window slide transitions set in onCreate to
        // play.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra(User.EXTRA_USER_ID, userId);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }
}
