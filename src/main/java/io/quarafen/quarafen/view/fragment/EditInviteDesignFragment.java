/*
 * Lets the user pick a design for an event's invite flyer from a grid of thumbnails, showing one
 * gallery at a time, and attach a custom photo to the flyer. onStart builds the gallery list from
 * the signed-in user or from the galleries to unlock, loads the event and calls updateList, which
 * queries stored designs for currentGallery and hands them to the thumbnail adapter. Bus messages
 * refresh single thumbnails or rebuild the list once designs are fetched. The hosting activity,
 * cast to DesignStepListener in onAttach, receives toolbar titles, the Next button state and
 * fullscreen requests. A custom photo goes through a permission check, a list dialog, the camera
 * or picker and then cropping, and setCustomImage writes the cropped path to the flyer in a Realm
 * transaction.
 */
package io.quarafen.quarafen.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.FetchedActiveFlyers;
import io.quarafen.quarafen.events.FlyerThumbnailGenerated;
import io.quarafen.quarafen.interfaces.BoolClickListener;
import io.quarafen.quarafen.interfaces.DesignStepListener;
import io.quarafen.quarafen.interfaces.OnFlyerSelectedListener;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.jobqueue.ImageProcessingQueue;
import io.quarafen.quarafen.jobqueue.jobs.GenerateFlyerThumbnailsJob;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Flyer;
import io.quarafen.quarafen.model.FlyerDesign;
import io.quarafen.quarafen.model.Partner;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.utils.ImageUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.CropImageActivity;
import io.quarafen.quarafen.view.adapter.FlyerGalleryAdapter;
import io.quarafen.quarafen.view.adapter.FlyerThumbnailAdapter;
import io.quarafen.quarafen.view.customview.dialog.ListDialog;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OnFlyerSelectedListener so the thumbnail adapter, built with this fragment in
 * setupAdapters, can report a tapped design. The fields below persist across lifecycle calls,
 * while the event is reloaded in every onStart.
 */
public class EditInviteDesignFragment extends BaseFragment implements OnFlyerSelectedListener {

    public final static String TAG = EditInviteDesignFragment.class.getSimpleName();

    /**
     * Read from the arguments in onCreate; each Realm lookup and thumbnail job in this class uses
     * it.
     */
    private String eventId;
    /**
     * Loaded by Event.findById in onStart and may be null, so most methods check it before
     * touching its flyer.
     */
    private Event event;
    /**
     * Only gates the "Select Design Viewed" analytics call in onCreateView.
     */
    private boolean isCreatingEvent = false;
    private DesignStepListener designStepListener;
    private RecyclerView flyersRecyclerView;
    private FlyerThumbnailAdapter flyerThumbnailAdapter;
    /**
     * Live query of the designs in currentGallery. updateList swaps in a new query and onStop
     * detaches its change listeners.
     */
    private RealmResults<FlyerDesign> realmActiveFlyers;

    /**
     * Working custom image path. checkIfNextButtonEnabled reads it for design 8, and
     * setCustomImage writes it to the flyer; a null value there removes the image.
     */
    private String customImagePath = null;
    /**
     * Camera output path kept between starting the camera and the REQUEST_TAKE_PICTURE result; it
     * is saved under "state_photo_path" so it survives recreation of the fragment meanwhile.
     */
    private String originalTakenImagePath = null;
    /**
     * Set when the picture dialog could not be shown; onActivityPostResume consumes it.
     */
    private boolean showPicturesOptionsRequested = false;

    private RecyclerView galleriesRecyclerView;
    private View galleriesOverlay;
    private Animation slideInTop;
    private Animation slideOutTop;
    private Animation fadeIn;
    private Animation fadeOut;
    private FlyerGalleryAdapter flyerGalleryAdapter;
    /**
     * Gallery key used for queries and titles; "quarafen" is the default gallery key and is
     * compared as a plain string throughout.
     */
    private String currentGallery = "quarafen";
    /**
     * Stays true until the first updateList after a fetch, so only the early passes pick the saved
     * flyer's gallery; later passes keep the user's choice.
     */
    private boolean shouldShowDefaultGallery = true;
    /**
     * Set by the FetchedActiveFlyers message; onStart uses it to skip repeated fetches.
     */
    private boolean activeFlyersHaveBeenFetched = false;
    private List<Partner> galleries = null;
    /**
     * True only when onStart found at least one extra gallery; updateList reads it to decide
     * whether the toolbar title is clickable.
     */
    private boolean hasMultipleGalleries = false;

    /**
     * The host passes toggleOn when the toolbar title is tapped, opening or closing the gallery
     * list.
     */
    private BoolClickListener toolbarTitleClickListener = (view, toggleOn) -> {
        showGalleries(toggleOn);
    };

    public EditInviteDesignFragment() {
    }

    /**
     * The two argument keys written here are read back in onCreate.
     */
    public static EditInviteDesignFragment newInstance(String eventId, boolean isCreatingEvent) {
        EditInviteDesignFragment fragment = new EditInviteDesignFragment();
        Bundle args = new Bundle();
        args.putString("extra_event_id", eventId);
        args.putBoolean("extra_is_creating_event", isCreatingEvent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            designStepListener = (DesignStepListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement DesignStepListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera path so a picture taken while the fragment was recreated can still
        // be cropped.
        if (savedInstanceState != null) {
            originalTakenImagePath = savedInstanceState.getString("state_photo_path");
        }

        // Enables the design menu with the camera action.
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        if (arguments != null) {
            eventId = arguments.getString("extra_event_id", null);
            isCreatingEvent = arguments.getBoolean("extra_is_creating_event", false);
        }

        // Generate flyer thumbnails
        ImageProcessingQueue.getInstance(activity.getApplicationContext()).addJobInBackground(new GenerateFlyerThumbnailsJob(eventId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_invite_design, container, false);

        // Keeps the soft keyboard hidden while this screen is shown.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        flyersRecyclerView = v.findViewById(R.id.flyers_recyclerview);
        galleriesRecyclerView = v.findViewById(R.id.galleries_recyclerview);
        galleriesOverlay = v.findViewById(R.id.galleries_overlay);

        // Must run after the three views above are found, since it configures all of them.
        setupAdapters();

        // Analytics
        if (isCreatingEvent && activity != null) {
            // Only counted when the fragment is part of event creation.
            Mixpanel.getInstance(activity).track("Select Design Viewed");
        }

        // Load animations
        slideInTop = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
        // showGalleries(false) only starts this animation, so the list is hidden here when it ends
        // rather than at once.
        slideOutTop = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
        slideOutTop.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                galleriesRecyclerView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Fade in/out animations for overlay
        fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        // The durations set here replace whatever the animation resources define: 200 ms to fade
        // in, 300 ms to fade out.
        fadeIn.setDuration(200);
        fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        fadeOut.setDuration(300);
        // The overlay likewise becomes GONE only after the fade-out finishes.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                galleriesOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        return v;
    }

    /**
     * Wires the design grid and the gallery picker; the gallery list and overlay start hidden
     * until the toolbar title is tapped.
     */
    private void setupAdapters() {

        flyerThumbnailAdapter = new FlyerThumbnailAdapter(activity, this);
        flyersRecyclerView.addItemDecoration(new FlyerThumbnailAdapter.MarginDecoration(activity));
        // Designs are laid out three per row, top to bottom.
        flyersRecyclerView.setLayoutManager(new GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false));
        flyersRecyclerView.setHasFixedSize(true);
        flyersRecyclerView.setAdapter(flyerThumbnailAdapter);

        // Setup gallery adapter
        flyerGalleryAdapter = new FlyerGalleryAdapter((view1, gallery, position) -> {
            // Picking a gallery requeries the designs for it, closes the picker and tells the host
            // it is closed, so the toolbar toggle stays in step.
            currentGallery = gallery;
            updateList();
            showGalleries(false);
            designStepListener.setGalleriesAreVisible(false);
        });
        galleriesRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        galleriesRecyclerView.setAdapter(flyerGalleryAdapter);
        galleriesRecyclerView.setVisibility(View.GONE);
        galleriesOverlay.setVisibility(View.GONE);
        // Tapping outside the gallery list closes it the same way a gallery pick does.
        galleriesOverlay.setOnClickListener((view) -> {
            showGalleries(false);
            designStepListener.setGalleriesAreVisible(false);
        });
    }

    /**
     * Rebuilds the design grid for currentGallery. It picks a default gallery while
     * shouldShowDefaultGallery holds, sets the toolbar title, replaces the live query and its
     * listener, and hands the event and results to the adapter. With no saved flyer,
     * currentGallery keeps its earlier value (at first "quarafen"), so the partner brand fallback
     * runs only when the design lookup sets it to null.
     */
    public void updateList() {

        // Nothing is queried when the Realm is not usable.
        if (!realmIsValid()) {
            return;
        }

        // If there is a saved flyer, select its gallery
        if (event != null && shouldShowDefaultGallery) {
            // The saved flyer's gallery wins. The partner brand or "quarafen" is used only when that
            // lookup gives null.
            if (event.getFlyer() != null) {
                // The design number on the saved flyer selects the gallery it belongs to.
                currentGallery = Flyer.getGallery(event.getFlyer().getDesignNumber()); // Here, gallery will already exist, or should be null
            }
            if (currentGallery == null) {
                // Otherwise, select the default gallery (partner or quarafen by default)
                if (TextUtils.safeNullCheck(event.getPartnerBrand())) {
                    currentGallery = event.getPartnerBrand();
                } else {
                    currentGallery = "quarafen";
                }
            }
            if (flyerGalleryAdapter != null) {
                // Highlights the chosen gallery in the picker list.
                flyerGalleryAdapter.setSelectedGallery(currentGallery);
            }
        }

        // The pass that sees the fetch flag still applies the default and then turns it off.
        // Example: the first onStart applies the default; a fetch message with extra galleries
        // calls updateList, which applies it again and clears the flag; later gallery picks are
        // then kept.
        if (activeFlyersHaveBeenFetched) {
            shouldShowDefaultGallery = false;
        }

        // The title shows the gallery's display name and is clickable only when there are several
        // galleries; "quarafen" keeps the step title.
        if (hasMultipleGalleries) {
            String galleryName = getString(R.string.create_invite_step_2);
            if (!"quarafen".equals(currentGallery)) {
                galleryName = new Partner(currentGallery).getDisplayName();
            }
            // Show galleries
            designStepListener.setToolbarTitle(galleryName, true, toolbarTitleClickListener);
        } else {
            // Hide galleries
            designStepListener.setToolbarTitle(getString(R.string.create_invite_step_2), false, null);
        }

        // Old listeners are detached first so a replaced query no longer redraws the grid.
        if (realmActiveFlyers != null) {
            realmActiveFlyers.removeChangeListeners();
        }
        // Designs of the chosen gallery, sorted by gallery.
        realmActiveFlyers = FlyerDesign.findAllSortedByGallery(currentGallery, getRealm());
        // Any change in the stored designs redraws the whole grid.
        realmActiveFlyers.addChangeListener(results -> {
            if (flyerThumbnailAdapter != null) {
                flyerThumbnailAdapter.notifyDataSetChanged();
            }
        });

        if (flyerThumbnailAdapter != null) {
            flyerThumbnailAdapter.setEvent(event);
            flyerThumbnailAdapter.setFlyers(realmActiveFlyers);
        }
    }

    /**
     * Showing starts the animations and makes both views visible at once; hiding only starts the
     * animations, and their end listeners set the views to GONE.
     */
    private void showGalleries(boolean show) {
        if (show) {
            // Show us!
            galleriesRecyclerView.startAnimation(slideInTop);
            galleriesRecyclerView.setVisibility(View.VISIBLE);
            galleriesOverlay.startAnimation(fadeIn);
            galleriesOverlay.setVisibility(View.VISIBLE);
        } else {
            // Hide us!
            galleriesRecyclerView.startAnimation(slideOutTop);
            galleriesOverlay.startAnimation(fadeOut);
        }
    }

    /**
     * Shows the selected flyer, by setting it as selected and scrolling to it.
     */
    private void showFlyer(int designNumber) {

        // A design not in the current gallery's results gives -1, and then nothing is selected or
        // scrolled.
        int position = getFlyerPosition(designNumber);

        if (position >= 0) {
            if (flyerThumbnailAdapter != null) {
                flyerThumbnailAdapter.setSelectedPosition(position);
            }
            if (flyersRecyclerView != null) {
                flyersRecyclerView.scrollToPosition(position);
            }
        }
    }

    /**
     * Linear scan of the current results comparing each design's id with designNumber. Example:
     * ids [3, 5, 8] and designNumber 5 give 1; a null query or no match gives -1.
     */
    private int getFlyerPosition(int designNumber) {

        if (realmActiveFlyers != null) {
            for (int i = 0; i < realmActiveFlyers.size(); i++) {
                if (realmActiveFlyers.get(i).getId() == designNumber) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void onFlyerSelected(int designNumber) {
        // Next is re-checked before the host opens the design fullscreen with the current gallery.
        checkIfNextButtonEnabled();
        designStepListener.showDesignFullscreen(true, designNumber, currentGallery);
    }

    @Override
    public void onStart() {
        // Order matters: register for bus messages, build galleries, load the event, then
        // updateList, which reads both hasMultipleGalleries and the event; the fetch, flyer
        // creation, selection and Next check follow.
        super.onStart();
        EventBus.getDefault().register(this);

        // The signed-in user's galleries, sorted by key, take precedence; otherwise the keys of
        // galleries to unlock are used.
        User authUser = AuthUtils.get(activity).getAuthUser(getRealm());
        if (authUser != null && authUser.getGalleries() != null) {
            // copyFromRealm gives a detached list, so inserting "quarafen" below does not write into
            // the user's stored galleries.
            galleries = getRealm().copyFromRealm(authUser.getGalleries().sort("key"));
        } else {
            // Check if we have galleries to unlock
            Set<String> unlockedGalleries = AuthUtils.get(activity).getGalleriesToUnlock();
            if (unlockedGalleries != null) {
                galleries = new ArrayList<>();
                // Each key to unlock is wrapped in a Partner, in the set's iteration order.
                for (String gallery : unlockedGalleries) {
                    galleries.add(new Partner(gallery));
                }
            }
        }

        // "quarafen" is prepended only when at least one other gallery exists, so
        // hasMultipleGalleries means at least two entries.
        if (galleries != null && galleries.size() > 0) {
            // Add quarafen as the default gallery
            galleries.add(0, new Partner("quarafen"));
            // The picker receives the list with "quarafen" first.
            flyerGalleryAdapter.setGalleries(galleries);
            hasMultipleGalleries = true;
            designStepListener.setToolbarTitle(getString(R.string.create_invite_step_2), true, toolbarTitleClickListener);
        } else {
            hasMultipleGalleries = false;
            designStepListener.setToolbarTitle(getString(R.string.create_invite_step_2), false, null);
        }

        // Reloaded on every start so edits made elsewhere are seen.
        event = Event.findById(eventId, getRealm());

        // Runs before the fetch check below, which reads the query this call creates.
        updateList();

        if (event != null) {
            // Fetch the flyers if not fetched yet or none are stored.
            if (!activeFlyersHaveBeenFetched || realmActiveFlyers == null || realmActiveFlyers.isEmpty()) {
                // Runs when no FetchedActiveFlyers message has arrived yet or the current
                // gallery's query has no designs.
                Api.getActiveFlyers(activity);
            }

            // Make sure the event has a flyer
            if (event.getFlyer() == null) {
                // Creates an empty flyer tied to eventId inside a transaction, so the getFlyer()
                // calls below never see null.
                getRealm().executeTransaction((realm) -> {
                    event.setFlyer(realm.createObject(Flyer.class));
                    event.getFlyer().setEventId(eventId);
                });
            }

            // Be sure to show the selected image
            showFlyer(event.getFlyer().getDesignNumber());

            // Set custom image
            customImagePath = event.getFlyer().getCustomImageLocalPath();
        }

        // Evaluated last, after customImagePath is taken from the flyer.
        checkIfNextButtonEnabled();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            // Counted on every resume, unlike the creation-only event in onCreateView.
            Mixpanel.getInstance(activity).track("Create invite: Design (grid)");
        }
    }

    @Override
    public void onStop() {

        // Detaches the query listeners; updateList adds a new one on the next onStart.
        if (realmActiveFlyers != null) {
            realmActiveFlyers.removeChangeListeners();
        }

        // Matches the register call in onStart, so bus messages arrive only while the fragment is
        // started.
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FlyerThumbnailGenerated event) {
        if (flyerThumbnailAdapter != null) {
            flyerThumbnailAdapter.notifyItemChanged(event.position);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedActiveFlyers busMessage) {
        // Update the gallery on the fly
        activeFlyersHaveBeenFetched = true;
        // The designs are stored now: the thumbnails that onCreate's job had no designs for yet
        if (designStepListener.shouldGenerateThumbnails()) {
            // The host's flag is cleared before queuing so later fetch messages do not queue the
            // job again.
            designStepListener.shouldGenerateThumbnails(false);
            ImageProcessingQueue.getInstance(activity.getApplicationContext()).addJobInBackground(new GenerateFlyerThumbnailsJob(eventId));
        }
        // Without extra galleries the list is not rebuilt here.
        if (busMessage != null && busMessage.hasAdditionalGalleries) {
            updateList();
        }
    }

    // RESULT ACTIONS

    private void showPictureOptions() {
        try {
            if (activity != null) {
                // The remove option list is offered only when the flyer already has a local custom
                // path or a custom URL. Index 0 opens the camera, 1 the image picker and 2 clears
                // the custom image.
                ListDialog.newInstance(
                        (event == null || event.getFlyer() == null || (!TextUtils.safeNullCheck(event.getFlyer().getCustomImageLocalPath()) && !TextUtils.safeNullCheck(event.getFlyer().getCustomImageUrl())))
                                ? R.array.choose_picture
                                : R.array.choose_remove_picture,
                        (dialog, which) -> {
                            switch (which) {
                                case 0:
                                    // The photo path is kept until result REQUEST_TAKE_PICTURE arrives, and then
                                    // it is handed to cropping.
                                    originalTakenImagePath = LayoutUtils.startTakingPicture(activity, flyersRecyclerView);
                                    break;
                                case 1:
                                    LayoutUtils.startChoosingImage(activity, flyersRecyclerView);
                                    break;
                                case 2:
                                    // Clearing goes through setCustomImage with a null path, which
                                    // marks the image as removed.
                                    customImagePath = null;
                                    setCustomImage();
                                    break;
                            }
                        }
                ).show(activity.getSupportFragmentManager(), "listDialog");
            }
        } catch (IllegalStateException ex) {
            // The dialog could not be shown now; show it again in onActivityPostResume.
            ex.printStackTrace();
            showPicturesOptionsRequested = true;
        }
    }

    /**
     * Replays a dialog request deferred by showPictureOptions. The flag is cleared first, so a
     * second failure sets it again instead of repeating at once.
     */
    public void onActivityPostResume() {
        if (showPicturesOptionsRequested) {
            showPicturesOptionsRequested = false;
            showPictureOptions();
        }
    }

    /**
     * Returns false without an adapter, or when the selected design is locked and the event is
     * neither grandfathered nor at feature level 1 or higher; otherwise it saves and, when
     * generateFlyer is set, starts flyer image generation for a successful save. Example: a locked
     * design on a grandfathered event is saved; with a null event the lock check passes but
     * saveCurrentFlyer returns false.
     */
    public boolean validateStep(boolean generateFlyer) {
        if (flyerThumbnailAdapter != null) {
            // If the selected flyer is locked and the event doesn't unlock it, validation has failed,
            // otherwise trigger the save.
            if (flyerThumbnailAdapter.isSelectedDesignLocked() && event != null && !event.isGrandfathered() && event.getFeatureLevel() < 1) {
                return false;
            }
            boolean saved = saveCurrentFlyer();
            if (saved && generateFlyer) {
                Event.generateFlyerAndSaveImage(activity, eventId, -1, null);
            }
            return saved;
        }
        return false;
    }

    /**
     * False when there is no adapter.
     */
    public boolean isSelectedDesignLocked() {
        return flyerThumbnailAdapter != null && flyerThumbnailAdapter.isSelectedDesignLocked();
    }

    /**
     * Writes the adapter's selected design, the flyer type and the partner brand to the event in
     * one transaction. Returns false for no usable Realm, event, flyer or adapter, for a negative
     * design number, or for design 8 with no raw custom path or URL. Example: design 8 with a
     * picture is saved; design 8 without one returns false.
     */
    public boolean saveCurrentFlyer() {

        if (realmIsValid() && event != null && event.isValid() && event.getFlyer() != null && flyerThumbnailAdapter != null) {
            // The custom design (8) can only be saved when the flyer has a custom picture.
            int designNumber = flyerThumbnailAdapter.getSelectedDesignNumber();
            if (designNumber >= 0 && !(designNumber == 8 && !TextUtils.safeNullCheck(event.getFlyer().getRawCustomImagePathOrUrl()))) {
                FlyerDesign flyerDesign = FlyerDesign.findById(designNumber, getRealm());
                // A design missing from the Realm is saved as an image flyer.
                boolean isVideo = flyerDesign != null && flyerDesign.isVideo(event.getFlyer(), activity);
                if (realmIsValid() && event.isValid()) {
                    getRealm().executeTransaction((realm) -> {
                        event.getFlyer().setDesignNumber(designNumber);
                        // The type string depends only on whether the design counts as a video for
                        // this flyer.
                        event.getFlyer().setType(isVideo ? "VideoFlyer" : "ImageFlyer");
                        String gallery = Flyer.getGallery(designNumber);
                        // The partner brand mirrors the design's gallery. It is cleared for
                        // "quarafen" and also when the gallery lookup gives null. updateList reads
                        // this brand to pick the default gallery.
                        if (!"quarafen".equals(gallery)) {
                            event.setPartnerBrand(gallery);
                        } else {
                            event.setPartnerBrand(null);
                        }
                    });
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Applies customImagePath to the flyer, creating the flyer when absent, then refreshes the
     * grid, re-checks Next and queues a thumbnail job. The crop result sets an image through it
     * and dialog option 2 removes one.
     */
    private void setCustomImage() {
        if (realmIsValid() && event != null) {
            getRealm().executeTransaction((realm) -> {
                if (event.getFlyer() == null) {
                    event.setFlyer(realm.createObject(Flyer.class));
                    event.getFlyer().setEventId(eventId);
                }
                // With a null customImagePath, this clears the image. The URL is nulled and the
                // removed flag is set. A null path sets the removed flag, and any other value
                // clears it.
                event.getFlyer().setCustomImageLocalPath(customImagePath);
                // The MIME type is derived from the path, so it follows a set or cleared path.
                event.getFlyer().setCustomImageMimeType(ImageUtils.getMimeType(customImagePath));
                event.getFlyer().setCustomImageUrl(null);
                event.getFlyer().setCustomImageRemoved(customImagePath == null);
                // The event's critical info time and the flyer's image signature both get the
                // current time, so each call changes them.
                event.setCriticalInfoUpdatedAt(new Date());
                event.getFlyer().setCustomImageSignature(System.currentTimeMillis());
            });

            if (flyerThumbnailAdapter != null) {
                flyerThumbnailAdapter.setEvent(event);
                flyerThumbnailAdapter.notifyDataSetChanged();
            }

            checkIfNextButtonEnabled();

            // Thumbnails are regenerated so the grid shows the new or removed picture.
            ImageProcessingQueue.getInstance(activity.getApplicationContext()).addJobInBackground(new GenerateFlyerThumbnailsJob(eventId));
        }
    }

    private void checkIfNextButtonEnabled() {
        // Next stays disabled with no event, no flyer, or a design number of 0 or less. Design 8
        // also needs customImagePath, which is this fragment's field and not the path stored on the
        // flyer.
        if (event == null || event.getFlyer() == null || event.getFlyer().getDesignNumber() <= 0 ||
                (event.getFlyer().getDesignNumber() == 8 && !TextUtils.safeNullCheck(customImagePath))) {
            // Example: design 8 with a null customImagePath disables Next; design 3 enables it.
            designStepListener.setNextEnabled(false);
        } else {
            designStepListener.setNextEnabled(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // onOptionsItemSelected handles the action_camera item of this menu.
        inflater.inflate(R.menu.design, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_camera) {
            // Both a first request and one after an earlier denial ask for the permission again; a
            // disabled permission only shows a snackbar, and a granted one opens the picture
            // dialog. A granted request result returns through onRequestPermissionsResult.
            PermissionUtils.checkImagesGalleryPermission(activity, new PermissionUtils.PermissionCallback() {
                @Override
                public void onPermissionNeverAsked(PermissionUtils.Permission permission) {
                    PermissionUtils.requestPermission(activity, permission);
                }

                @Override
                public void onPermissionPreviouslyDenied(PermissionUtils.Permission permission) {
                    PermissionUtils.requestPermission(activity, permission);
                }

                @Override
                public void onPermissionDisabled() {
                    PermissionUtils.showPermissionSnackbar(activity, flyersRecyclerView, R.string.storage_upload_photo_permission_error);
                }

                @Override
                public void onPermissionGranted() {
                    showPictureOptions();
                }
            });
        }
        // Every item, the camera one included, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera output path for the result that may arrive after recreation.
        outState.putString("state_photo_path", originalTakenImagePath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request REQUEST_EDIT_FLYER_DESIGN, the saved design is reselected and Next is re-checked, whatever the
        // result code.
        if (requestCode == RequestCodes.REQUEST_EDIT_FLYER_DESIGN) {
            // Reselect the saved design, if any.
            if (event != null && event.isValid() && event.getFlyer() != null) {
                showFlyer(event.getFlyer().getDesignNumber());
            }
            checkIfNextButtonEnabled();
        } else if (requestCode == RequestCodes.REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // A picked image is turned into a file path and then goes to cropping. Its final path
            // arrives with result REQUEST_CROP_IMAGE.
            customImagePath = DiskUtils.getPathFromUri(activity, data.getData());
            // The picked file path is also held in customImagePath while cropping runs.
            CropImageActivity.startForResultUsing(activity, customImagePath);
        } else if (requestCode == RequestCodes.REQUEST_TAKE_PICTURE && resultCode == Activity.RESULT_OK && originalTakenImagePath != null) {
            CropImageActivity.startForResultUsing(activity, originalTakenImagePath);
            // Cleared after starting the crop so a later result cannot reuse the same photo.
            originalTakenImagePath = null;
        } else if (requestCode == RequestCodes.REQUEST_CROP_IMAGE && resultCode == Activity.RESULT_OK) {
            // The cropped file's path comes back in the "extra_image_path" extra.
            customImagePath = data.getStringExtra("extra_image_path");
            setCustomImage();
        } else {
            // Any other result, including a cancelled pick, photo or crop, resets customImagePath
            // to the stored flyer's path without touching the stored flyer.
            customImagePath = (event != null && event.isValid() && event.getFlyer() != null) ? event.getFlyer().getCustomImageLocalPath() : null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked for requests PERMISSION_REQUEST_STORAGE and PERMISSION_REQUEST_IMAGES.
        if ((requestCode == PermissionUtils.PERMISSION_REQUEST_STORAGE || requestCode == PermissionUtils.PERMISSION_REQUEST_IMAGES) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showPictureOptions();
        }
    }
}
