/*
 * Shows an event's photos in a three-column grid and a fullscreen viewer, both reading the same
 * live Realm query of Medium rows that have this event id and a non-null fileUrl. A photo taken
 * with the camera or picked from the gallery is first saved locally as a Medium with state
 * "not_uploaded_local", and then Api.createPendingPhotoMedia is called. A MediumHasBeenCreated bus
 * message starts the file upload, and the upload receiver writes progress and the
 * "processed_local" state back into Realm. The EventBus subscription lives from onStart to onStop
 * and the upload receiver from onResume to onPause, so results that arrive outside those windows
 * are not handled here. Preview and draft events get a fixed message instead of the grid and never
 * request media from the API.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.stfalcon.frescoimageviewer.ImageViewer;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.FetchedMedia;
import io.quarafen.quarafen.events.ImageHasBeenSaved;
import io.quarafen.quarafen.events.MediumHasBeenCreated;
import io.quarafen.quarafen.events.MediumHasBeenDeleted;
import io.quarafen.quarafen.events.MediumHasBeenFlagged;
import io.quarafen.quarafen.events.MediumHasBeenUnflagged;
import io.quarafen.quarafen.interfaces.IntClickListener;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Medium;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.adapter.PhotoAdapter;
import io.quarafen.quarafen.view.customview.EventPhotoOverlayView;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.quarafen.quarafen.view.customview.dialog.ListDialog;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.UUID;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventPhotosActivity extends BaseActivity implements View.OnClickListener {

    private PhotoAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyMessage;
    private FloatingActionButton addPhotoFab;
    private HudAlert hudView;

    private EventPhotoOverlayView overlayView;

    /**
     * photoPath is the file path of the picture in progress and is kept in the saved state so a
     * camera result can still be stored after recreation; showingPhotoId is the id of the medium
     * currently on screen in the viewer.
     */
    private String eventId, photoPath = null, showingPhotoId;
    /**
     * showPicturesOptionsRequested is set when the options dialog could not be shown and is
     * consumed in onPostResume.
     */
    private boolean showPicturesOptionsRequested = false, isPreview = false, isDraft;
    /**
     * Live query results shared by the adapter and the image viewer, so a grid position and a
     * viewer position refer to the same Medium.
     */
    private RealmResults<Medium> realmPhotos;
    private ImageViewer imageViewer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window transitions exist only from Lollipop on and are set before super.onCreate and
        // setContentView; any failure is swallowed and the activity opens without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.END));
                getWindow().setReturnTransition(new Slide(Gravity.END));
            } catch (Exception e) {
                /* If transition initialization fails just don't use one */
            }
        }

        super.onCreate(savedInstanceState);
        // Restores the camera file path so the REQUEST_TAKE_PICTURE branch of onActivityResult can
        // still create the photo after the activity was recreated while the camera was open.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("state_photo_path");
        }
        setContentView(R.layout.activity_event_photos);

        //Custom elements
        Toolbar toolbar = findViewById(R.id.toolbar);
        emptyMessage = findViewById(R.id.photos_empty_message);
        addPhotoFab = findViewById(R.id.add_photo_fab);
        recyclerView = findViewById(R.id.photos_recyclerview);
        hudView = findViewById(R.id.hud);

        addPhotoFab.setOnClickListener(this);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }

        Intent intent = getIntent();
        eventId = intent.getStringExtra("extra_event_id");
        isPreview = intent.getBooleanExtra("extra_event_is_preview", false);
        isDraft = intent.getBooleanExtra("extra_event_is_draft", false);

        // In preview or draft mode no adapter is created and nothing is fetched, so adapter stays
        // null and updateList only refreshes the empty view; otherwise the loading HUD stays up
        // until a FetchedMedia message arrives.
        if (isPreview || isDraft) {
            showOrHideEmptyView();
        } else {
            AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.loading_photos), false, null);
            setupRecyclerView();
            Api.getMedia(eventId, false, EventPhotosActivity.this);
        }

        // Runs in every mode, including preview and draft, and runs again after each new local
        // photo in onActivityResult.
        Api.createPendingPhotoMedia(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate; a null path is stored as is.
        outState.putString("state_photo_path", photoPath);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, and every handler below runs on the main
        // thread, so the handlers can touch views and the UI Realm directly.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requeries each time the activity returns to the foreground, picking up Realm rows
        // written while it was away.
        updateList();
        // Registered only while resumed and unregistered in onPause, so upload progress only
        // changes the list while the activity is in the foreground.
        uploadReceiver.register(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Showing a dialog fragment after the state has been saved throws IllegalStateException;
        // by onPostResume it can be shown again, so a request deferred by showPictureOptions is
        // retried here once and the flag is cleared first.
        if (showPicturesOptionsRequested) {
            showPicturesOptionsRequested = false;
            showPictureOptions();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        uploadReceiver.unregister(this);
    }

    @Override
    protected void onStop() {
        // On leaving the screen, copies mediaCount into mediaCountSeen so that every current
        // medium counts as seen; this is skipped when the event is not in Realm.
        final Event event = Event.findById(eventId, getRealm());
        if (event != null) getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                event.setMediaCountSeen(event.getMediaCount());
            }
        });
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedMedia messageEvent) {
        // Ends the loading HUD started in onCreate and requeries so the fetched rows appear.
        AlertUtils.hideHud(hudView);
        updateList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MediumHasBeenCreated busMessage) {
        // Acts only when the bus message carries no exception and its medium id passes
        // TextUtils.safeNullCheck.
        if (busMessage.exception == null &&
                TextUtils.safeNullCheck(busMessage.mediumId)) {

            Medium photo = getRealm().where(Medium.class)
                    .equalTo("id", busMessage.mediumId)
                    .findFirst();

            if (photo != null) {
                // The medium id is passed first; the upload receiver below finds the row again by
                // matching the upload id against Medium ids.
                Api.uploadImage(photo.getId(),
                        photo.getFileUrl(),
                        "photo", photo.getUploadData(),
                        getApplicationContext());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MediumHasBeenDeleted busMessage) {
        // Dismisses any open viewer before requerying, because the deleted medium may be the one
        // on screen.
        if (imageViewer != null) {
            imageViewer.onDismiss();
        }
        updateList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ImageHasBeenSaved busMessage) {
        if (busMessage.exception == null) {
            Toast.makeText(this, R.string.image_saved, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.failed_to_save_image, Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MediumHasBeenFlagged busMessage) {
        if (busMessage.exception == null) {
            // The overlay is refreshed only when the flagged medium is the one on screen; the
            // Realm lookup and the overlay update happen inside a write transaction that is
            // committed right after.
            if (overlayView != null && busMessage.mediumId.equals(showingPhotoId)) {
                getRealm().beginTransaction();
                Medium medium = Medium.findById(showingPhotoId, getRealm());
                if (medium != null) {
                    overlayView.setMedium(medium);
                }
                getRealm().commitTransaction();
            }
            Toast.makeText(this, R.string.photo_flagged, Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(this, R.string.failed_to_flag_photo, Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MediumHasBeenUnflagged busMessage) {
        if (busMessage.exception == null) {
            // Same handling as for a flag: refresh the overlay only for the displayed medium, and
            // show a toast either way.
            if (overlayView != null && busMessage.mediumId.equals(showingPhotoId)) {
                getRealm().beginTransaction();
                Medium medium = Medium.findById(showingPhotoId, getRealm());
                if (medium != null) {
                    overlayView.setMedium(medium);
                }
                getRealm().commitTransaction();
            }
            Toast.makeText(this, R.string.photo_unflagged, Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(this, R.string.failed_to_unflag_photo, Toast.LENGTH_LONG).show();
        }
    }

    private void setupRecyclerView() {
        // A tap on a grid cell opens a fullscreen viewer over realmPhotos, starting at the tapped
        // position.
        adapter = new PhotoAdapter(this, new IntClickListener() {
            @Override
            public void onClick(View v, final int position) {
                //First find the event. Helps for some logic bellow.
                Event event = Event.findById(eventId, getRealm());
                // If the event is missing from Realm, the overlay gets no name and the user is
                // treated as not being its host.
                String eventName = (event != null) ? event.getName() : null;
                //If event is null then don't make you a host.
                boolean isMyEvent = (event != null && event.isMyEvent(EventPhotosActivity.this));

                // A new overlay is built on each tap; it shows no medium until onImageChange sets
                // one.
                overlayView = new EventPhotoOverlayView(EventPhotosActivity.this, eventName, null, isMyEvent);
                imageViewer = new ImageViewer.Builder<>(EventPhotosActivity.this, realmPhotos)
                        .setFormatter(new ImageViewer.Formatter<Medium>() {
                            @Override
                            public String format(Medium customImage) {
                                /* If the state is "processed", it means it was
                                 * processed by the server, i.e. it was uploaded. */
                                if ("processed".equals(customImage.getState())) {
                                    return customImage.getFileUrl();
                                } else {
                                    /* If not, image exists only locally. */
                                    Uri uri = DiskUtils.getUriFromPath(EventPhotosActivity.this, customImage.getFileUrl());
                                    return uri.toString();
                                }
                            }
                        })
                        .setImageChangeListener(new ImageViewer.OnImageChangeListener() {
                            @Override
                            public void onImageChange(int position) {
                                Medium photo = realmPhotos.get(position);
                                if (photo != null) {
                                    showingPhotoId = photo.getId();
                                    overlayView.setMedium(photo);
                                    // Refetches the medium when it was never fully fetched or its
                                    // last full fetch is older than five minutes (300000 ms); for
                                    // example, a fetch 6 minutes ago gives 360000 > 300000, so a
                                    // refetch is made.
                                    if (photo.getFullyFetchedAt() == null || System.currentTimeMillis() - photo.getFullyFetchedAt().getTime() > DateUtils.MINUTE_IN_MILLIS * 5) {
                                        Api.getMedium(eventId, photo.getId(), EventPhotosActivity.this);
                                    }
                                }
                            }
                        })
                        .setBackgroundColor(Color.BLACK)
                        .setOverlayView(overlayView)
                        .setStartPosition(position)
                        .show();
            }
        });

        // Grid of three columns with the adapter's margin decoration; setHasFixedSize tells the
        // RecyclerView that its own size does not change when the items change.
        PhotoAdapter.MarginDecoration itemDecorator = new PhotoAdapter.MarginDecoration(this);
        recyclerView.addItemDecoration(itemDecorator);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Picks one of three states: the preview message with the add button hidden, the grid when the
     * query has at least one row, or the empty message when the query is missing, empty or the
     * Realm is not usable.
     */
    private void showOrHideEmptyView() {
        if (isPreview || isDraft) {
            addPhotoFab.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            emptyMessage.setText(R.string.photos_preview_message);
            emptyMessage.setVisibility(View.VISIBLE);
        } else if (realmIsValid() && realmPhotos != null && realmPhotos.size() != 0) {
            emptyMessage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyMessage.setText(R.string.photos_empty_message);
            emptyMessage.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    public void updateList() {
        if (realmIsValid()) {
            // Rows without a fileUrl are left out, since neither the grid nor the viewer formatter
            // has anything to load for them.
            realmPhotos = getRealm().where(Medium.class)
                    .equalTo("eventId", eventId)
                    .isNotNull("fileUrl")
                    .findAll();
            // The adapter is null in preview or draft mode, where only the empty view is updated.
            if (adapter != null) {
                adapter.setPhotos(realmPhotos);
            }
            showOrHideEmptyView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            // The Up arrow behaves like Back, so the slide return transition is used.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_photo_fab:
                // If the permission was never asked or was denied before, it is requested and the
                // answer comes back in onRequestPermissionsResult; if it is disabled, a snackbar
                // explains the problem; if it is granted, the options dialog opens at once.
                PermissionUtils.checkImagesGalleryPermission(this, new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onPermissionNeverAsked(PermissionUtils.Permission permission) {
                        PermissionUtils.requestPermission(EventPhotosActivity.this, permission);
                    }

                    @Override
                    public void onPermissionPreviouslyDenied(PermissionUtils.Permission permission) {
                        PermissionUtils.requestPermission(EventPhotosActivity.this, permission);
                    }

                    @Override
                    public void onPermissionDisabled() {
                        PermissionUtils.showPermissionSnackbar(EventPhotosActivity.this, recyclerView, R.string.storage_upload_photo_permission_error);
                    }

                    @Override
                    public void onPermissionGranted() {
                        showPictureOptions();
                    }
                });
                break;
            default:
                break;
        }
    }

    private void showPictureOptions() {
        try {
            ListDialog.newInstance(R.array.choose_pictures, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The index follows the order of items in R.array.choose_pictures: 0 opens the
                    // camera and 1 opens the gallery.
                    switch (which) {
                        case 0:
                            // The returned path is kept because the REQUEST_TAKE_PICTURE branch
                            // reads photoPath, not the returned intent.
                            photoPath = LayoutUtils.startTakingPicture(EventPhotosActivity.this, addPhotoFab);
                            break;
                        case 1:
                            LayoutUtils.startChoosingImage(EventPhotosActivity.this, addPhotoFab, true);
                            break;
                        default:
                            break;
                    }
                }
            }).show(getSupportFragmentManager(), "listDialog");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            /* The dialog can't be shown right now; show it again once the activity resumes. */
            showPicturesOptionsRequested = true;
        }
    }

    /**
     * Does nothing when the Realm is not usable; otherwise inserts one local Medium under a random
     * UUID, so each picked image gets its own row even when two images share a path.
     */
    private void createPhoto(String fileUrl) {
        if (realmIsValid()) {
            final Medium photo = new Medium();
            photo.setId(UUID.randomUUID().toString());
            photo.setEventId(eventId);
            photo.setType("photo");
            photo.setState("not_uploaded_local");
            photo.setFileUrl(fileUrl);
            //To be used on the photos recycler view
            photo.setFileThumbnailUrl(fileUrl);

            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    // copyToRealmOrUpdate overwrites any row with the same primary key instead of
                    // failing.
                    realm.copyToRealmOrUpdate(photo);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A return from the comment screen refreshes the overlay whatever the result code was, so
        // a changed comment count shows up.
        if (requestCode == RequestCodes.REQUEST_COMMENT_MEDIUM) {
            if (overlayView != null && TextUtils.safeNullCheck(showingPhotoId)) {
                Medium medium = Medium.findById(showingPhotoId, getRealm());
                if (medium != null) {
                    overlayView.setMedium(medium);
                }
            }

        } else if (requestCode == RequestCodes.REQUEST_LIKE_MEDIUM) {
            if (resultCode == RESULT_OK) {
                if (overlayView != null && TextUtils.safeNullCheck(showingPhotoId)) {
                    Medium medium = Medium.findById(showingPhotoId, getRealm());
                    if (medium != null) {
                        overlayView.toggleLike(medium);
                    }
                }
            } else {
                photoPath = null;
            }

        } else if (requestCode == RequestCodes.REQUEST_PICK_IMAGE) {
            if (resultCode == RESULT_OK && data != null) {
                // A multi-select returns ClipData, and one Medium is created for each item that
                // has a Uri, which leaves photoPath at the last item's path; a single pick arrives
                // through getData instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    for (int i = 0; i < count; i++) {
                        Uri imageUri = data.getClipData().getItemAt(i).getUri();
                        if (imageUri != null) {
                            photoPath = DiskUtils.getPathFromUri(this, imageUri);
                            createPhoto(photoPath);
                        }
                    }

                } else if (data.getData() != null) {
                    photoPath = DiskUtils.getPathFromUri(this, data.getData());
                    createPhoto(photoPath);
                }

                // The list is requeried and pending media are requested once, after all rows of
                // the pick have been inserted.
                updateList();
                Api.createPendingPhotoMedia(this);

            } else {
                photoPath = null;
            }

        } else if (requestCode == RequestCodes.REQUEST_TAKE_PICTURE) {
            // Relies on the path stored when the camera was started, or restored from the saved
            // state.
            if (resultCode == RESULT_OK && photoPath != null) {
                createPhoto(photoPath);
                updateList();
                Api.createPendingPhotoMedia(this);

            } else {
                photoPath = null;
            }

        } else {
            // Any other request code clears the pending path.
            photoPath = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Handles both the storage and the images request codes; only a granted first result opens
        // the dialog, and a denial does nothing here.
        if (requestCode == PermissionUtils.PERMISSION_REQUEST_STORAGE || requestCode == PermissionUtils.PERMISSION_REQUEST_IMAGES) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showPictureOptions();
            }
        }
    }

    /**
     * Maps upload callbacks back to Medium rows by matching the upload id against the Medium id,
     * and redraws the whole grid after each change.
     */
    private final UploadServiceBroadcastReceiver uploadReceiver = new UploadServiceBroadcastReceiver() {

        @Override
        public void onProgress(Context context, final UploadInfo uploadInfo) {
            super.onProgress(context, uploadInfo);

            // Callbacks with no upload info, or that arrive while the Realm is not usable, are
            // ignored.
            if (uploadInfo != null && realmIsValid()) {
                final Medium photo = getRealm().where(Medium.class)
                        .equalTo("id", uploadInfo.getUploadId())
                        .findFirst();

                if (photo != null) {
                    getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(@NonNull Realm realm) {
                            photo.setUploadProgress(uploadInfo.getProgressPercent());
                        }
                    });
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
            super.onCompleted(context, uploadInfo, serverResponse);

            if (uploadInfo != null && realmIsValid()) {
                final Medium photo = getRealm().where(Medium.class)
                        .equalTo("id", uploadInfo.getUploadId())
                        .findFirst();

                if (photo != null) {
                    getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(@NonNull Realm realm) {
                            // The completed state is "processed_local" rather than "processed", so
                            // the viewer keeps loading the local file; the progress is set to 100.
                            photo.setState("processed_local");
                            photo.setUploadProgress(100);
                        }
                    });
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Opens the screen with a scene transition; the three extras are the ones onCreate reads.
     */
    public static void startUsing(Activity activity, String eventId, boolean isPreview, boolean isDraft) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, EventPhotosActivity.class);
        intent.putExtra("extra_event_id", eventId);
        intent.putExtra("extra_event_is_preview", isPreview);
        intent.putExtra("extra_event_is_draft", isDraft);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }
}
