/*
 * Shows the details screen for one event, as either a native details fragment or a web-view
 * fragment. onCreate reads the event id and invitation extras, loads the event from Realm and
 * counts its locally stored invitations. Complete local data, or a viewer who is neither host nor
 * co-host, shows a page at once; otherwise a detail request is sent. Replies arrive over EventBus
 * as FetchedEvent, EventTicketCountsFetched and ClientTokenHasBeenUpdated, only while the activity
 * is started. The isDetailPageShowed flag lets at most one page fragment be added; hosts of
 * ticketed events get the native page only after ticket counts arrive.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.Fade;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;

import androidx.fragment.app.FragmentTransaction;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.ClientTokenHasBeenUpdated;
import io.quarafen.quarafen.events.EventTicketCountsFetched;
import io.quarafen.quarafen.events.FetchedEvent;
import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.io.api.requests.EventRequest;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.quarafen.quarafen.view.fragment.EventDetailsFragment;
import io.quarafen.quarafen.view.fragment.WebViewFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class EventDetailsActivity extends BaseActivity {

    private String eventId;
    private String invitationToken;
    private String invitationType;
    /**
     * Ticket counts from the last EventTicketCountsFetched; handed to the native fragment, and
     * null for non-ticketed events.
     */
    private JSONObject ticketCountsPayload;
    private Event event;

    private View toolbar;
    private View backButton;

    private boolean isLoading;
    /**
     * Set once a page fragment is added; both page builders and the FetchedEvent handler check it
     * so a second page is never stacked on the first.
     */
    private boolean isDetailPageShowed;
    private WebViewFragment webViewFragment;

    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Fade());
                getWindow().setReturnTransition(new Fade());
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } catch (Exception e) {

            }
        }

        // The window transitions and status bar colour are set before super.onCreate and
        // setContentView so they apply to this window.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details);
        hudView = findViewById(R.id.hud_alert);
        toolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.back_button);

        Intent intent = getIntent();
        eventId = intent.getStringExtra("extra_event_id");
        invitationToken = intent.getStringExtra("extra_invitation_id");
        invitationType = intent.getStringExtra("extra_invitation_type");
        event = Event.findById(eventId, getRealm());
        int localCount = Invitation.countInvitationsForEvent(getRealm(), eventId);

        // Use local data right away if all invitations are stored, or if the web page will be shown

        showLoading(true, R.string.loading);
        // The null check must come first because shouldDisplayNativePage dereferences event.
        // Example: the event reports 10 invitations and 7 are stored; a host gets a fetch, while a
        // guest sees the stored event now, since guests get the web page.
        if (event != null && (localCount >= event.getInvitationsCount() || !shouldDisplayNativePage())) {
            if (!event.isDraft() && shouldDisplayNativePage()) {
                // Hosts of non-draft events still get a background detail request; its
                // FetchedEvent reply is dropped if a page is already shown.
                EventRequest.getDetail(eventId, false, this);
            }

            displayEntrancePage();

        } else {

            // Local data is missing or incomplete, so fetch the event

            if (AuthUtils.get(this).isAuthenticated() || AuthUtils.get(this).getClientToken() != null) {
                // With neither a login nor a client token, no request is sent here and the loading
                // HUD stays up; the ClientTokenHasBeenUpdated handler retries once a token
                // arrives.
                EventRequest.getDetail(eventId, this);
            }

        }

        backButton.setOnClickListener(view -> quitActivity());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bus messages posted while the activity is stopped are not delivered here, because
        // registration spans only onStart to onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            EventDetailsFragment fragment;
            // Only the native fragment uses focus changes; a fragment under that tag of another
            // type raises ClassCastException, which is ignored.
            fragment = (EventDetailsFragment) getSupportFragmentManager().findFragmentByTag(EventDetailsFragment.TAG);
            if (fragment != null) {
                fragment.onWindowFocusChanged(hasFocus);
            }
        } catch (ClassCastException ignore) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            // Results go to the native fragment; any exception from the lookup or the forwarding
            // is printed and the result dropped.
            EventDetailsFragment fragment = (EventDetailsFragment) getSupportFragmentManager().findFragmentByTag(EventDetailsFragment.TAG);
            fragment.onActivityResult(requestCode, resultCode, data);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedEvent busMessage) {
        // Replies for other event ids, and any reply after a page is shown, are ignored.
        if (isDetailPageShowed || busMessage == null || busMessage.requestedEventId == null || !busMessage.requestedEventId
                .equals(eventId)) {
            return;
        }

        if (busMessage.exception == null && TextUtils.safeNullCheck(busMessage.realEventId)) {
            // The reply may name a different real id; eventId is replaced so the Realm lookup,
            // later requests and the fragments use it.
            eventId = busMessage.realEventId;

            if (realmIsValid()) {
                event = Event.findById(eventId, getRealm());
            }

            displayEntrancePage();

        } else if (realmIsValid() && (event = Event.findById(eventId, getRealm())) == null) {
            // The event could not be fetched and is not stored locally
            showErrorOnRequestEvent();
        } else if (realmIsValid()) {
            // The event could not be fetched but is stored locally, so show the local data
            displayEntrancePage();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventTicketCountsFetched ticketCountsFetched) {
        // The event id is not checked here; each counts message stores its payload and tries to
        // build the native page.
        ticketCountsPayload = ticketCountsFetched.ticketCountsPayload;
        displayNativeDetailPage();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ClientTokenHasBeenUpdated e) {
        // Fetch event detail once client token update is done
        if (event == null && eventId != null) {
            // Retries the fetch that onCreate skipped for lack of a token, but only while no event
            // is loaded yet.
            EventRequest.getDetail(eventId, this);

        }
    }

    /**
     * Requires a non-null event. Ticketed events go to ticket counts (host or co-host) or the web
     * page; untracked hosts get the native page; drafts open the creation wizard; everything else
     * gets the web page.
     */
    public void displayEntrancePage() {
        if (event.getTicketingEnabledAt() != null) {
            // Ticketed event: hosts get the native page after ticket counts are fetched
            if (shouldDisplayNativePage()) {
                EventRequest.getTicketCounts(eventId, this);

            } else {
                displayWebDetailPage();
            }

        } else if (shouldDisplayNativePage()) {
            // Non ticket native page
            displayNativeDetailPage();

        } else if (event.isDraft()) {
            // Open the event wizard after a short delay and close this screen
            new Handler().postDelayed(() -> {
                // The draft branch is reached only for viewers who are not host or co-host; after
                // 500 ms the wizard starts and this screen finishes.
                CreateEventActivity.startForResultUsing(this, eventId, null);
                finish();
            }, 500);

        } else {
            // Public non-ticket
            displayWebDetailPage();
        }
    }

    private boolean shouldDisplayNativePage() {
        // True when the current user is host or co-host; event must not be null.
        return event.isCurrentUserCoHost() || event.isCurrentUserHost();
    }

    public void showLoading(boolean loading, int messageRes) {
        this.isLoading = loading;
        if (loading) {
            AlertUtils.showHud(hudView, HudAlert.LOADING, getString(messageRes), true, null);

        } else {
            AlertUtils.hideHud(hudView);
        }
    }

    private void showErrorOnRequestEvent() {
        // The HUD's done callback closes the activity, so this error always ends the screen.
        AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.error_accessing_event), true,
                new DoneCallback<Exception>() {
                    @Override
                    public void done(Exception error) {
                        quitActivity();
                    }
                });
    }

    private void displayWebDetailPage() {
        if (!isDetailPageShowed) {
            isDetailPageShowed = true;
            // Cookies and web storage are wiped before the web fragment is created, so the page
            // starts with no earlier session.
            cleanCookies();

            webViewFragment = WebViewFragment.newInstance(eventId);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.add(R.id.fragment_container, webViewFragment, WebViewFragment.TAG);
            transaction.commit();

            // The toolbar is made visible only for the web page.
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (webViewFragment != null && webViewFragment.detailWV != null) {
            // The web view is blanked, its history cleared, detached from its parent and destroyed
            // before super.onDestroy, and the field nulled so it is not touched again.
            webViewFragment.detailWV.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webViewFragment.detailWV.clearHistory();
            ((ViewGroup) webViewFragment.detailWV.getParent()).removeView(webViewFragment.detailWV);
            webViewFragment.detailWV.destroy();
            webViewFragment.detailWV = null;
        }
        super.onDestroy();
    }

    private void cleanCookies() {
        // On API levels below 21, CookieSyncManager is created before CookieManager is used.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(getApplicationContext());
            CookieSyncManager.createInstance(getApplicationContext());
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // Level 21 and above also clears session cookies through the newer API, passing no
            // completion callback.
            cookieManager.removeSessionCookies(null);
            cookieManager.removeSessionCookies(null);
        }

        //all cookies are removed now
        WebStorage.getInstance().deleteAllData();
    }

    public void syncCookies() {
        // Posted to the main looper so the fragment is touched on the UI thread; event and
        // webViewFragment must both be non-null when it runs.
        new Handler(Looper.getMainLooper()).post(() -> {
            String url = event.getUrl();
            webViewFragment.syncCookie(url);
        });
    }

    private void displayNativeDetailPage() {
        if (isDetailPageShowed) {
            return;
        } else {
            isDetailPageShowed = true;
        }

        EventDetailsFragment fragment;

        fragment = EventDetailsFragment.newInstance(eventId, false, invitationToken, invitationType);

        // The payload is set before commit, so the fragment has it when its lifecycle starts; it
        // stays null for non-ticketed events.
        fragment.ticketCountsPayload = ticketCountsPayload;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.add(R.id.fragment_container, fragment, EventDetailsFragment.TAG);
        transaction.commit();
    }

    public static void startUsing(Activity activity, String eventId) {
        startUsing(activity, eventId, null, null);
    }

    public static void startUsing(Activity activity, String eventId, String invitationToken, String type) {
        Intent intent = new Intent(activity, EventDetailsActivity.class);
        // These extra keys must match those read in onCreate; token and type may be null, as the
        // short overload passes.
        intent.putExtra("extra_event_id", eventId);
        intent.putExtra("extra_invitation_id", invitationToken);
        intent.putExtra("extra_invitation_type", type);
        activity.startActivity(intent);
    }


}
