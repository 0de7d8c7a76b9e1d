/*
 * Shows the signed-in user's activity feed from stored FeedItem records in a pull-to-refresh list,
 * and opens a full-screen photo viewer for tapped or requested media. The lifecycle drives the
 * data path: onStart registers on the default EventBus and binds a fresh stored query to the
 * adapter, onResume and selection of the view fetch again once the last update is older than the
 * configured interval, and bus events bring results back. The refreshing flag is shared by
 * updateFeed, the pull handler, the FetchedFeedItems handler and onStop so that fetches don't
 * overlap. Viewer state (imageViewer, overlayView, showingPhotoId) is set each time a viewer opens
 * and is read by the fetch, flag, unflag and activity-result handlers to refresh the overlay of
 * the photo on screen.
 */
package io.quarafen.quarafen.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.stfalcon.frescoimageviewer.ImageViewer;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.FetchedFeedItems;
import io.quarafen.quarafen.events.FetchedMedium;
import io.quarafen.quarafen.events.ImageHasBeenSaved;
import io.quarafen.quarafen.events.MainScrollStateChanged;
import io.quarafen.quarafen.events.MediumHasBeenDeleted;
import io.quarafen.quarafen.events.MediumHasBeenFlagged;
import io.quarafen.quarafen.events.MediumHasBeenUnflagged;
import io.quarafen.quarafen.events.UserLoggedIn;
import io.quarafen.quarafen.interfaces.FeedPhotoClickListener;
import io.quarafen.quarafen.interfaces.VisibilityListener;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.FeedItem;
import io.quarafen.quarafen.model.Global;
import io.quarafen.quarafen.model.Medium;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.Constants;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.SignupActivity;
import io.quarafen.quarafen.view.adapter.FeedItemAdapter;
import io.quarafen.quarafen.view.customview.EventPhotoOverlayView;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFeedFragment extends BaseFragment implements VisibilityListener {
    public static final String TAG = "HomeFeedFragment";
    /**
     * Bundle key for the layout manager's saved scroll state, written in onSaveInstanceState and
     * read back in onCreate and onViewStateRestored.
     */
    public static final String LIST_STATE_KEY = "list_state_key";
    private View emptyView;
    private RecyclerView recyclerview;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FeedItemAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Live query over all stored FeedItem records, replaced in every onStart; its change listeners
     * are removed in onStop.
     */
    private RealmResults<FeedItem> realmFeed;
    /**
     * Saved scroll position, applied in onResume so that it reaches a layout manager that already
     * exists.
     */
    private Parcelable listState;
    private TextView loginLink;

    /**
     * True from the moment updateFeed starts a fetch until FetchedFeedItems arrives or the
     * fragment stops; pull-to-refresh and the timed checks skip fetching while it is set.
     */
    private boolean refreshing = false;
    /**
     * Signed sum of vertical scroll deltas since the last change of direction; positive means
     * content scrolled down.
     */
    private int scrollOffset = 0;
    /**
     * Set once a MainScrollStateChanged has been posted for the current direction, so each run in
     * one direction posts at most once.
     */
    private boolean scrollDidNotify = false;
    /**
     * Set, together with pendingPhotoId, by tryToShowPhoto when the requested medium isn't stored
     * yet; the FetchedMedium handler clears it when that medium arrives.
     */
    private boolean tryingToShowPhoto = false;
    private String pendingPhotoId;

    // photo viewer state
    private ImageViewer imageViewer;
    private EventPhotoOverlayView overlayView;
    /**
     * Id of the medium on screen in the viewer, updated on every page change and compared by the
     * handlers that refresh the overlay.
     */
    private String showingPhotoId;

    public HomeFeedFragment() {
    }

    public static HomeFeedFragment newInstance() {
        return new HomeFeedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Read here, before any view exists, so onResume can apply it once the list is
            // created.
            listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_feed, container, false);

        emptyView = view.findViewById(R.id.empty_view);
        loginLink = view.findViewById(R.id.login_link);
        recyclerview = view.findViewById(R.id.feed_recyclerview);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        ImageView emptyViewIcon = view.findViewById(R.id.empty_view_icon);

        // Builds the invite sentence, a space, then the login label, with only the label tinted.
        // API 21 and above can append and span in one call; older versions append first and then
        // span from the recorded start to the new end. For example, with a 20-character sentence
        // the span starts at 21, just after the space.
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(getString(R.string.dont_see_invite)).append(" ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            spannable.append(getString(R.string.nav_login),
                    new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.shamrock)),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            int start = spannable.length();
            spannable.append(getString(R.string.nav_login));
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.shamrock)),
                    start, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        loginLink.setText(spannable);
        // Shown by default; onResume hides it again when the user is authenticated.
        loginLink.setVisibility(View.VISIBLE);
        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignupActivity.startForResultUsing(activity);
            }
        });

        // change icon size for smaller devices
        int screenHeight = AuthUtils.get(activity).getScreenHeightInDp();
        if (screenHeight < 570) {
            int iconSize;
            if (screenHeight > 520) {
                iconSize = LayoutUtils.dpToPx(activity, 150);
            } else {
                iconSize = LayoutUtils.dpToPx(activity, 100);
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            layoutParams.gravity = Gravity.CENTER;
            emptyViewIcon.setLayoutParams(layoutParams);
        }

        // The adapter is created here with no data; onStart later hands it the stored feed query.
        setupRecyclerView();

        return view;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save list state
        if (layoutManager != null) {
            listState = layoutManager.onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY, listState);
        }
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Reads the same key as onCreate, so a restored view gets the saved position even if
            // the fragment instance itself was kept.
            listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }


    // region Event listeners

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedFeedItems busMessage) {
        // Cleared whether or not the fetch failed, so the next pull or timed check is free to
        // fetch again.
        refreshing = false;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (adapter != null) {
            // Every row is redrawn, on failure as well as success.
            adapter.notifyDataSetChanged();
        }

        // The page on screen is the only one resumed: what it just loaded has been read.
        if (busMessage.exception == null && isResumed()) {
            Api.markFeedAsRead(activity);
        }

        // show generic network error
        if (busMessage.exception != null && busMessage.exception.isNetworkError()) {
            LayoutUtils.showNetworkError(activity, swipeRefreshLayout);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserLoggedIn ignored) {
        // After signing in the link is no longer needed, and the first feed for the new account is
        // fetched at once.
        loginLink.setVisibility(View.GONE);
        updateFeed(Api.FILTER_HEAD);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MediumHasBeenDeleted ignored) {
        // dismiss overlay modal if needed
        if (imageViewer != null) {
            // The deleted medium may be the one on screen, so any open viewer is closed before the
            // list is redrawn.
            imageViewer.onDismiss();
        }
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedMedium busMessage) {
        // This flag is set by tryToShowPhoto when the medium was not yet stored. It is cleared
        // before showing, so one pending request opens at most one viewer. The viewer shows the
        // medium named in this event, only when it is the requested one.
        if (tryingToShowPhoto && busMessage.mediumId != null && busMessage.mediumId.equals(pendingPhotoId)) {
            tryingToShowPhoto = false;
            showImageViewerForMedium(busMessage.mediumId);
        } else if (imageViewer != null && overlayView != null) {
            Medium medium = Medium.findById(busMessage.mediumId, getRealm());
            if (medium != null && busMessage.mediumId.equals(showingPhotoId)) {
                overlayView.setMedium(medium);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ImageHasBeenSaved busMessage) {
        // A failed save gets the longer toast so the error stays on screen longer.
        if (busMessage.exception == null) {
            Toast.makeText(activity, R.string.image_saved, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.failed_to_save_image, Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MediumHasBeenFlagged busMessage) {
        if (busMessage.exception == null) {
            // On success the shown medium is re-read and reloaded into the overlay inside a Realm
            // write transaction, only when the flagged id matches the photo on screen; the toast
            // is shown either way.
            if (overlayView != null && busMessage.mediumId.equals(showingPhotoId)) {
                getRealm().beginTransaction();
                Medium medium = Medium.findById(showingPhotoId, getRealm());
                if (medium != null) {
                    overlayView.setMedium(medium);
                }
                getRealm().commitTransaction();
            }
            Toast.makeText(activity, R.string.photo_flagged, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.failed_to_flag_photo, Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MediumHasBeenUnflagged busMessage) {
        if (busMessage.exception == null) {
            // Same steps as the flag handler, for the unflag result.
            if (overlayView != null && busMessage.mediumId.equals(showingPhotoId)) {
                getRealm().beginTransaction();
                Medium medium = Medium.findById(showingPhotoId, getRealm());
                if (medium != null) {
                    overlayView.setMedium(medium);
                }
                getRealm().commitTransaction();
            }
            Toast.makeText(activity, R.string.photo_unflagged, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.failed_to_unflag_photo, Toast.LENGTH_LONG).show();
        }
    }

    // endregion

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so bus results only reach the fragment while
        // it is started.
        EventBus.getDefault().register(this);

        // A new query is made on every start; the adapter already exists because onCreateView runs
        // before onStart.
        realmFeed = FeedItem.findAll(getRealm());
        if (adapter != null) {
            adapter.updateData(realmFeed);
        }

        // setup realm change listener
        realmFeed.addChangeListener(new RealmChangeListener<RealmResults<FeedItem>>() {
            @Override
            public void onChange(RealmResults<FeedItem> element) {
                showOrHideEmptyView();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.celadon, R.color.ice_cold);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a fetch is running starts nothing; the spinner the gesture shows is
                // cleared when the running fetch reports back.
                if (!refreshing) {
                    // fetch data
                    updateFeed(Api.FILTER_HEAD);
                }
            }
        });

        // setup toolbar
        setupToolbarProfileIcon(getView(), getResources().getString(R.string.title_activity_home));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers a feed that is already stored, where no change event may follow to update the
        // empty view.
        showOrHideEmptyView();

        // restore the previous scroll state
        if (layoutManager != null && listState != null) {
            layoutManager.onRestoreInstanceState(listState);
        }

        // update feed if not updated within last 20 seconds and not refreshing
        long mInterval = Constants.INTERVAL_FOR_FEED_UPDATE;
        // A last update exactly INTERVAL_FOR_FEED_UPDATE milliseconds ago doesn't fetch; one
        // millisecond later it does, unless a fetch is already running.
        if ((System.currentTimeMillis() - Global.getLastFeedUpdateTimestamp(getRealm()) > mInterval) && !refreshing) {
            updateFeed(Api.FILTER_HEAD);
        }

        // check if show login link
        if (!AuthUtils.get(activity).isAuthenticated()) {
            loginLink.setVisibility(View.VISIBLE);
        } else {
            loginLink.setVisibility(View.GONE);
        }
    }

    // Hook for implementing VisibilityListener
    @Override
    public void visibilityHasChanged(boolean isViewSelected) {
        // Same timed rule as onResume, applied only when the view becomes selected; deselection
        // does nothing.
        if (isViewSelected) {
            // update feed if not updated within last 20 seconds and not refreshing
            long mInterval = Constants.INTERVAL_FOR_FEED_UPDATE;
            if ((System.currentTimeMillis() - Global.getLastFeedUpdateTimestamp(getRealm()) > mInterval) && !refreshing) {
                updateFeed(Api.FILTER_HEAD);
            }
        }
    }


    @Override
    public void onStop() {
        // stop listening for changes
        if (realmFeed != null) {
            // Removes the listener added in onStart on this query; onStart adds a new one to the
            // next query.
            realmFeed.removeChangeListeners();
        }

        EventBus.getDefault().unregister(this);
        // A result arriving while unregistered is missed, so the next timed check may fetch again.
        refreshing = false;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        super.onStop();
    }


    private void setupRecyclerView() {
        // The click listener is passed in here, so every photo tap in the feed goes through
        // feedPhotoClickListener.
        adapter = new FeedItemAdapter(activity, null, feedPhotoClickListener);

        layoutManager = new LinearLayoutManager(activity);
        recyclerview.setLayoutManager(layoutManager);
        recyclerview.setAdapter(adapter);
        recyclerview.setHasFixedSize(false);
        recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // if we were scrolling down then changed directions OR we were scrolling up then changed directions, reset offset and notified
                if ((scrollOffset > 0 && dy < 0) || (scrollOffset < 0 && dy > 0)) {
                    scrollOffset = 0;
                    scrollDidNotify = false;
                }

                scrollOffset += dy;

                if (!scrollDidNotify) {
                    if (scrollOffset > 50) {
                        scrollDidNotify = true;
                        EventBus.getDefault().post(new MainScrollStateChanged(true));
                    } else if (scrollOffset < -50) {
                        scrollDidNotify = true;
                        EventBus.getDefault().post(new MainScrollStateChanged(false));
                    }
                }
            }
        });
    }

    private FeedPhotoClickListener feedPhotoClickListener = new FeedPhotoClickListener() {
        @Override
        public void onClick(View view, final String eventName, final String userName, final boolean myEvent, final List<Medium> photos, int index) {
            // A null or empty list opens nothing; an index past the end falls back to the first
            // photo.
            if (photos != null && photos.size() != 0) {
                if (index >= photos.size()) {
                    index = 0;
                }

                String uploadedBy = String.format(activity.getString(R.string.uploaded_by), userName);
                // Replaces any earlier overlay; showingPhotoId is set by the change listener when
                // the first page is shown.
                overlayView = new EventPhotoOverlayView(activity, eventName, uploadedBy, myEvent);

                imageViewer = new ImageViewer.Builder<>(activity, photos)
                        .setFormatter(new ImageViewer.Formatter<Medium>() {
                            @Override
                            public String format(Medium medium) {
                                // Each photo is loaded from its file URL.
                                return medium.getFileUrl();
                            }
                        })
                        .setImageChangeListener(new ImageViewer.OnImageChangeListener() {
                            @Override
                            public void onImageChange(int position) {
                                // On each page change the shown id and overlay follow the new
                                // photo, then a full fetch is requested if the copy in the list
                                // lacks a fetch time or is older than TIME_BEFORE_FULL_UPDATE.
                                if (position < photos.size()) {
                                    Medium medium = photos.get(position);
                                    if (medium != null) {
                                        showingPhotoId = medium.getId();
                                        overlayView.setMedium(medium);

                                        // Only fetch medium if not current
                                        if ((medium.getFullyFetchedAt() == null) || System.currentTimeMillis() - medium.getFullyFetchedAt().getTime() > Medium.TIME_BEFORE_FULL_UPDATE) {
                                            if (realmIsValid()) {
                                                // The stored record is re-read, so a fetch that
                                                // finished after the list was built stops a second
                                                // request; the result comes back as FetchedMedium
                                                // and refreshes the overlay.
                                                Medium current = Medium.findById(medium.getId(), getRealm());
                                                // No Medium found or found but stale
                                                if (current == null || current.getFullyFetchedAt() == null || (System.currentTimeMillis() - current.getFullyFetchedAt().getTime() > Medium.TIME_BEFORE_FULL_UPDATE)) {
                                                    Api.getMedium(medium.getEventId(), medium.getId(), activity);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        })
                        .setBackgroundColor(Color.BLACK)
                        .setOverlayView(overlayView)
                        .setStartPosition(index)
                        .show();
            }
        }
    };


    /**
     * Every caller passes Api.FILTER_HEAD for days. When not signed in, no fetch is made and any spinner is
     * cleared.
     */
    private void updateFeed(int days) {
        // update feed if signed in, otherwise don't
        if (AuthUtils.get(activity).isAuthenticated()) {
            // Set before the request goes out; only the FetchedFeedItems handler or onStop clears
            // it.
            refreshing = true;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
            Api.fetchActivityFeed(activity, days);
        } else {
            // When signed out, the spinner a pull gesture may have shown is stopped and no request
            // is made.
            refreshing = false;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    private void showOrHideEmptyView() {
        try {
            // A null query, as before the first onStart, counts as empty. Failures to read the
            // results or a missing view are logged and leave visibility unchanged.
            if (realmFeed == null || realmFeed.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } catch (IllegalStateException e) {
            Log.e("Quarafen - Home", "Realm error: Realm results no longer available. " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("Quarafen - Home", "Layout views not available. " + e.getMessage());
        }
    }

    /**
     * Closes any open viewer, always requests the medium from the API, and opens it at once if it
     * is already stored; otherwise the request is remembered and the FetchedMedium handler opens
     * the viewer when that medium arrives.
     */
    public void tryToShowPhoto(String eventId, String photoId) {
        // close first
        if (imageViewer != null) {
            try {
                // Exceptions from the dismiss are swallowed, so opening the requested photo goes
                // ahead.
                imageViewer.onDismiss();
            } catch (Exception ignored) {
            }
        }

        // fetch Medium and check in Realm
        Api.getMedium(eventId, photoId, activity);
        Medium photo = Medium.findById(photoId, getRealm());
        if (photo != null) {
            showImageViewerForMedium(photoId);
        } else {
            pendingPhotoId = photoId;
            tryingToShowPhoto = true;
        }
    }

    private void showImageViewerForMedium(String photoId) {
        // The viewer is built over every stored medium with this id and opens at the first one.
        RealmResults<Medium> media = getRealm().where(Medium.class).equalTo("id", photoId).findAll();

        if (media != null && media.size() > 0) {
            // Without a stored event the name is null and the photo is not treated as the user's
            // own; no uploader line is passed.
            Event event = Event.findById(media.first().getEventId(), getRealm());
            final String eventName = event != null ? event.getName() : null;
            final boolean myEvent = event != null && event.isMyEvent(activity);

            overlayView = new EventPhotoOverlayView(activity, eventName, null, myEvent);

            imageViewer = new ImageViewer.Builder<>(activity, media)
                    .setFormatter(new ImageViewer.Formatter<Medium>() {
                        @Override
                        public String format(Medium medium) {
                            // Processed media load from their file URL; any other state treats
                            // that URL as a local path and turns it into a URI with DiskUtils. If
                            // conversion fails the viewer gets an empty string, and an Exception
                            // is also sent to CrashReport.
                            if ("processed".equals(medium.getState())) {
                                return medium.getFileUrl();
                            } else {
                                try {
                                    try {
                                        return DiskUtils.getUriFromPath(activity, medium.getFileUrl()).toString();
                                    } catch (Exception e) {
                                        CrashReport.logException(e);
                                        return "";
                                    }
                                } catch (Throwable ignored) {
                                    return "";
                                }
                            }
                        }
                    })
                    .setImageChangeListener(new ImageViewer.OnImageChangeListener() {
                        @Override
                        public void onImageChange(int position) {
                            // The position indexes the same results the viewer was built from.
                            Medium medium = media.get(position);
                            if (medium != null) {
                                showingPhotoId = medium.getId();
                                overlayView.setMedium(medium);
                            }
                        }
                    })
                    .setBackgroundColor(Color.BLACK)
                    .setOverlayView(overlayView)
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After commenting, the overlay is reloaded from storage whatever the result code, if a
        // photo is on screen.
        if (requestCode == RequestCodes.REQUEST_COMMENT_MEDIUM) {
            // refresh the overlay for the shown photo
            if (overlayView != null && TextUtils.safeNullCheck(showingPhotoId)) {
                Medium medium = Medium.findById(showingPhotoId, getRealm());
                if (medium != null) {
                    overlayView.setMedium(medium);
                }
            }
        } else if (requestCode == RequestCodes.REQUEST_LIKE_MEDIUM) {
            // toggle like on the shown photo
            if (resultCode == Activity.RESULT_OK && overlayView != null && TextUtils.safeNullCheck(showingPhotoId)) {
                // Only a RESULT_OK toggles the like, using the medium as read from storage just
                // now.
                Medium medium = Medium.findById(showingPhotoId, getRealm());
                if (medium != null) {
                    overlayView.toggleLike(medium);
                }
            }
        }
    }
}
