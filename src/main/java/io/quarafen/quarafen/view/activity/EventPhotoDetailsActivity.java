/*
 * Shows one event photo full screen, using the event and photo ids passed in the launch intent. It
 * first looks for the Medium and its Event in the local Realm store and falls back to an API fetch
 * when the photo is missing. The image, title and actions sheet are filled in only once a photo
 * object exists. Asynchronous outcomes for fetching, deleting and saving arrive as EventBus
 * messages, which this screen receives only between onStart and onStop. Saving to the gallery runs
 * a permission check before a background job is queued.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.bumptech.glide.Glide;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.FetchedMedium;
import io.quarafen.quarafen.events.ImageHasBeenSaved;
import io.quarafen.quarafen.events.MediumHasBeenDeleted;
import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.interfaces.SwipeDismissTouchListener;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.jobqueue.NetworkQueue;
import io.quarafen.quarafen.jobqueue.jobs.SaveImageToLibraryJob;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Medium;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.quarafen.quarafen.view.customview.bottomsheet.PhotoActionsBottomSheet;
import io.quarafen.quarafen.view.customview.dialog.YesNoDialog;
import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The photo is shown from local data when possible, and bus messages refresh or close the screen
 * as results come in.
 */
public class EventPhotoDetailsActivity extends BaseActivity {

    private ImageView photoView;
    private HudAlert hudView;
    private PhotoActionsBottomSheet bottomSheet;
    /**
     * Managed Realm object; null until found locally or fetched, and deleted in a transaction once
     * the server confirms removal.
     */
    private Medium photo;
    private String photoId;
    private String eventId;
    private ActionBar actionBar;
    /**
     * Stays false when the event is not in the local store, so the actions sheet is then built as
     * for a foreign event.
     */
    private boolean isMyEvent = false;

    /**
     * The extra keys must match the ones read in onCreate; the scene-transition bundle lets the
     * Slide transitions set in onCreate play.
     */
    public static void startUsing(Activity activity, String eventId, String photoId) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, EventPhotoDetailsActivity.class);
        intent.putExtra("extra_event_id", eventId);
        intent.putExtra("extra_photo_id", photoId);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Transitions are set before the content view is created; any exception is swallowed and
        // the window keeps its default animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.END));
                getWindow().setReturnTransition(new Slide(Gravity.END));
            } catch (Exception ignored) { }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        final View containerView = findViewById(R.id.container);
        photoView = findViewById(R.id.photo);
        ImageView actionsView = findViewById(R.id.actions);
        hudView = findViewById(R.id.hud);

        final Intent intent = getIntent();
        eventId = intent.getStringExtra("extra_event_id");
        photoId = intent.getStringExtra("extra_photo_id");
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }

        // Try to retrieve the Medium from local persistence
        photo = getRealm().where(Medium.class).equalTo("id", photoId != null ? photoId : "").findFirst();
        // Null ids are swapped for a placeholder so the query never gets null; an unmatched id
        // simply yields null.
        Event event = getRealm().where(Event.class).equalTo("id", (eventId != null ? eventId : "")).findFirst();
        if (event != null) {
            isMyEvent = event.isMyEvent(this);
        }

        // Medium wasn't in local persistence, fetch it from the API
        if (photo == null) {
            // The fetched medium arrives later through the FetchedMedium subscriber, which then
            // fills in the details.
            Api.getMedium(eventId, photoId, this);

        } else {
            fillInDetails();
        }

        actionsView.setVisibility(View.VISIBLE);
        actionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bottomSheet is null until fillInDetails has run, so taps made before the photo
                // is available do nothing.
                if (bottomSheet != null) {
                    bottomSheet.show(getSupportFragmentManager(), "photo_actions");
                }
            }
        });
        photoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (bottomSheet != null) {
                    bottomSheet.show(getSupportFragmentManager(), "photo_actions");
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        // canDismiss always returns true, so any completed swipe hides the photo and quits the
        // screen.
        photoView.setOnTouchListener(new SwipeDismissTouchListener(photoView, containerView,
        2, null, new SwipeDismissTouchListener.DismissCallbacks() {

            @Override
            public boolean canDismiss(Object token) {
                return true;
            }

            @Override
            public void onDismiss(View view, Object token) {
                photoView.setVisibility(View.GONE);
                quitActivity();
            }
        }));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with onStop, so messages posted while the screen is stopped never
        // reach this instance.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ImageHasBeenSaved busMessage) {
        if (busMessage.exception == null) {
            Toast.makeText(EventPhotoDetailsActivity.this, R.string.image_saved, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(EventPhotoDetailsActivity.this, R.string.failed_to_save_image, Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedMedium busMessage) {
        // Only a fetch for this screen's photoId is used; the medium is read again from Realm
        // rather than taken from the message.
        if (busMessage != null && busMessage.mediumId != null && busMessage.mediumId.equals(photoId)) {
            // Guards against querying a closed Realm instance.
            if (realmIsValid()) {
                Medium medium = getRealm().where(Medium.class).equalTo("id", busMessage.mediumId).findFirst();
                if (medium != null) {
                    photo = medium;
                    fillInDetails();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MediumHasBeenDeleted busMessage) {
        // Deletion messages for other media are ignored; the local copy is removed only when the
        // message carries no exception.
        if (busMessage.mediumId != null && busMessage.mediumId.equals(photoId)) {
            if (busMessage.exception == null) {
                if (realmIsValid()) {
                    getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            if (photo != null) {
                                photo.deleteFromRealm();
                            }
                        }
                    });
                }
                // The done HUD closes the screen through its callback, using the return transition
                // on Lollipop and later.
                AlertUtils.showHud(hudView, HudAlert.DONE, getString(R.string.done) , false, new DoneCallback<Exception>() {
                    @Override
                    public void done(Exception e) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            finishAfterTransition();
                        } else {
                            finish();
                        }
                    }
                });
            } else {
                // On failure the screen stays open with an error HUD, and the local photo is kept.
                AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.removing_failed), false, null);
            }
        }
    }

    /**
     * This can run twice, once from local data and again after a fetch; each run reloads the image
     * and replaces bottomSheet.
     */
    private void fillInDetails() {
        if (photo != null) {
            try {
                Glide.with(this).load(photo.getFileUrl()).into(photoView);
            } catch (Exception ignored) { }

            if (photo.getAuthor() != null && actionBar != null) {
                actionBar.setTitle(photo.getAuthor().getFullname());
            }

            // The first listener starts removal and the third saves to the gallery; ownership
            // flags decide what the sheet offers.
            bottomSheet = PhotoActionsBottomSheet.newInstance(this, photo.isMyPhoto(this), isMyEvent, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removePhoto();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveImageToGallery();
                }
            });
        }
    }

    /**
     * Each permission outcome either requests the permission, shows a snackbar, or queues the
     * download job when access is already granted.
     */
    private void saveImageToGallery() {
        if (photo != null) {
            PermissionUtils.checkImagesGalleryPermission(EventPhotoDetailsActivity.this,
                    new PermissionUtils.PermissionCallback() {
                @Override
                public void onPermissionNeverAsked(PermissionUtils.Permission permission) {
                    // The answer comes back through onRequestPermissionsResult, which calls this
                    // method again.
                    PermissionUtils.requestPermission(EventPhotoDetailsActivity.this, permission);
                }

                @Override
                public void onPermissionPreviouslyDenied(PermissionUtils.Permission permission) {
                    PermissionUtils.requestPermission(EventPhotoDetailsActivity.this, permission);
                }

                @Override
                public void onPermissionDisabled() {
                    PermissionUtils.showPermissionSnackbar(EventPhotoDetailsActivity.this, photoView,
                            R.string.storage_save_image_permission_error);
                }

                @Override
                public void onPermissionGranted() {
                    // The job runs off the main thread; this method returns before the image is
                    // saved.
                    NetworkQueue.getInstance(EventPhotoDetailsActivity.this)
                            .addJobInBackground(new SaveImageToLibraryJob(photo.getFileUrl()));
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back, so the same return transition plays as for the
        // system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Nothing is deleted until the user confirms; the Cancel button has no listener and just
     * closes the dialog.
     */
    private void removePhoto() {
        YesNoDialog.newInstance(R.string.photo_remove_dialog_title, R.string.photo_remove_dialog_text,
                R.string.yes_remove, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The HUD stays up until the MediumHasBeenDeleted subscriber replaces it
                        // with a done or error state.
                        AlertUtils.showHud(hudView, HudAlert.LOADING,
                                getString(R.string.removing) , true, null);
                        // photo is non-null here, because the dialog can only be reached from a
                        // sheet that fillInDetails builds after a null check.
                        Api.deletePhotoMedium(photo.getId(), photo.getEventId(), EventPhotoDetailsActivity.this);
                    }
                }, null).show(getSupportFragmentManager(), "RemovePhotoConfirmDialog");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Request codes PERMISSION_REQUEST_STORAGE and PERMISSION_REQUEST_IMAGES are handled. Only the first permission's
        // result is checked, and the save is retried when it is granted.
        if ((requestCode == PermissionUtils.PERMISSION_REQUEST_STORAGE || requestCode == PermissionUtils.PERMISSION_REQUEST_IMAGES) && grantResults.length > 0) {
            // Calling saveImageToGallery again repeats the check, which now reports granted and
            // queues the save job.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImageToGallery();
            }
        }
    }
}
