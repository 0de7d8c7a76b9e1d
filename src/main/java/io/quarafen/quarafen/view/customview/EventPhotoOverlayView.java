/*
 * Overlay drawn over an event photo that shows a title, an "uploaded by" subtitle, like and
 * comment counts, and a "more" menu of photo actions. Each constructor inflates the layout through
 * init, and setMedium later fills the views and binds click listeners from a Medium. A like is
 * toggled on screen first and then sent to the Api. The menu opens a bottom sheet whose callbacks
 * remove the photo, flag or unflag it, or save it to the gallery. The click listeners read the
 * medium, liked, likesCount and flagged fields when they fire, so they act on whichever medium was
 * set last.
 */
package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.jobqueue.NetworkQueue;
import io.quarafen.quarafen.jobqueue.jobs.SaveImageToLibraryJob;
import io.quarafen.quarafen.model.Medium;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.MediumCommentsActivity;
import io.quarafen.quarafen.view.activity.MediumLikesActivity;
import io.quarafen.quarafen.view.customview.bottomsheet.PhotoActionsBottomSheet;
import io.quarafen.quarafen.view.customview.dialog.YesNoDialog;

public class EventPhotoOverlayView extends RelativeLayout {

    /**
     * Local like state, flipped by toggleLike without waiting for the server and reset from the
     * medium on each setMedium.
     */
    private boolean liked;
    /**
     * Count shown next to the like icon; toggleLike keeps it in step with liked and never takes it
     * below zero.
     */
    private int likesCount;
    /**
     * Read only in init to show or hide the title view, so setting it afterwards changes nothing
     * on screen.
     */
    private String title;
    /**
     * Set by the main constructor, then replaced by setMedium with the uploader line, or with null
     * when the medium has no author; showSubtitle hides the view when safeNullCheck rejects it.
     */
    private String subtitle;
    private TextView tvSubtitle;
    private TextView tvLikeCount;
    private TextView tvCommentCount;
    private TextView tvLikeStatus;
    private HudView hudView;
    /**
     * Passed unchanged to the actions bottom sheet.
     */
    private boolean isMyEvent;
    private Medium medium;
    /**
     * Starts the likes and comments screens, is handed to every Api call and hosts the dialogs;
     * only the first constructor assigns it.
     */
    private FragmentActivity activity;
    private ImageView likeIcon;
    private ImageView commentIcon;
    /**
     * True when the medium carries a flag timestamp; chooses between flagging and unflagging in
     * the menu, and is only updated by setMedium.
     */
    private boolean flagged;

    /**
     * The fields are assigned before init runs, because init reads title and subtitle to decide
     * what to show.
     */
    public EventPhotoOverlayView(FragmentActivity activity, String title, String subtitle, boolean isMyEvent) {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.subtitle = subtitle;
        this.isMyEvent = isMyEvent;
        init();
    }

    /**
     * The context and XML constructors leave title and subtitle null, so init hides both views.
     */
    public EventPhotoOverlayView(Context context) {
        super(context);
        init();
    }

    public EventPhotoOverlayView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EventPhotoOverlayView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Defines the overlay's content, based on the given medium.
     * @param updatedMedium The medium to show in the overlay.
     */
    public void setMedium(final Medium updatedMedium) {
        this.medium = updatedMedium;

        // With a null medium no view is updated except the subtitle, which is redrawn with its
        // current value at the end.
        if (medium != null) {
            // A new medium ends any loading HUD that the flag or remove actions showed.
            AlertUtils.hideHud(hudView);

            if (this.medium.getAuthor() != null) {
                this.subtitle = String.format(getContext().getString(R.string.uploaded_by), updatedMedium.getAuthor().getFullname());
            } else {
                this.subtitle = null;
            }

            // set interactions counts
            this.liked = updatedMedium.isLiked();
            // The medium's own count seeds the local counter that toggleLike then changes.
            this.likesCount = updatedMedium.getLikesCount();
            this.tvLikeCount.setText(String.valueOf(updatedMedium.getLikesCount()));
            this.tvLikeStatus.setText(updatedMedium.formatLikeStatus(activity));

            // set like icon listener & image
            updateLikeIcon();
            // The listener reads the medium field when tapped, not updatedMedium, so it follows
            // later setMedium calls.
            likeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleLike(medium);
                }
            });

            // set like count & link click listeners
            tvLikeCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count and the status text both open the same likes screen for this
                    // medium id.
                    MediumLikesActivity.startForResultUsing(activity, medium.getId());
                }
            });
            tvLikeStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediumLikesActivity.startForResultUsing(activity, medium.getId());
                }
            });

            // set comments count
            this.tvCommentCount.setText(String.valueOf(updatedMedium.getCommentsCount()));

            // set comments listeners
            tvCommentCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The comment count and the comment icon both open the comments screen for
                    // this medium id.
                    MediumCommentsActivity.startForResultUsing(activity, medium.getId());
                }
            });
            commentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediumCommentsActivity.startForResultUsing(activity, medium.getId());
                }
            });

            // set flagged status
            this.flagged = updatedMedium.getFlaggedAt() != null;
        }

        // Runs even for a null medium, so the subtitle view always matches the subtitle field.
        showSubtitle();
    }

    /**
     * Updates the like icon based on the current {@link #liked} value.
     */
    private void updateLikeIcon() {
        // The filled heart keeps its own colours by clearing the tint, while the outline heart is
        // tinted white.
        if (liked) {
            this.likeIcon.setImageResource(R.drawable.ic_heart_filled_green_24dp);
            this.likeIcon.clearColorFilter();
        } else {
            this.likeIcon.setImageResource(R.drawable.ic_heart_outline_white_24dp);
            this.likeIcon.setColorFilter(Color.WHITE);
        }
    }

    /**
     * Updates the visual state of the like button and then calls an Api method depending on the like state of the Medium.
     * @param medium The Medium for which to change the like state.
     */
    public void toggleLike(final Medium medium) {
        // Example: liked false and count 3 becomes liked true and count 4 after one tap, and a
        // second tap restores false and 3. Unliking at a count of 0 leaves the count at 0.
        liked = !liked;
        updateLikeIcon();

        if (liked) {
            likesCount += 1;
        } else {
            if (likesCount > 0) {
                likesCount -= 1;
            }
        }

        tvLikeCount.setText(String.valueOf(likesCount));
        // The status text is built from the local values, because the medium object itself is not
        // changed here.
        tvLikeStatus.setText(medium.formatLikeStatus(activity, liked, likesCount));

        // The request follows the new state, after the screen has already been updated.
        if (liked) {
            Api.likeMedium(medium.getId(), activity);
        } else {
            Api.unlikeMedium(medium.getId(), activity);
        }
    }

    /**
     * Shows or hides the {@link #tvSubtitle}, depending on its text property.
     */
    private void showSubtitle() {
        if (TextUtils.safeNullCheck(this.subtitle)) {
            tvSubtitle.setText(this.subtitle);
            tvSubtitle.setVisibility(VISIBLE);
        } else {
            tvSubtitle.setVisibility(GONE);
        }
    }

    /**
     * Initialize a fresh view based on the default layout. This method is called by each constructor.
     */
    private void init() {
        // The layout is attached to this view, so the lookups below search its children.
        final View view = inflate(getContext(), R.layout.view_event_photo_overlay, this);
        final TextView tvTitle = view.findViewById(R.id.title);
        this.tvSubtitle = view.findViewById(R.id.subtitle);
        this.tvLikeStatus = view.findViewById(R.id.like_status);
        this.tvLikeCount = view.findViewById(R.id.like_count);
        this.tvCommentCount = view.findViewById(R.id.comment_count);
        this.likeIcon = view.findViewById(R.id.like_icon);
        this.commentIcon = view.findViewById(R.id.comment_icon);
        this.hudView = view.findViewById(R.id.hud);

        // show title
        if (TextUtils.safeNullCheck(title)) {
            // A title exists only when the first constructor ran; the other constructors reach the
            // hidden branch.
            tvTitle.setText(title);
            tvTitle.setVisibility(VISIBLE);
        } else {
            tvTitle.setVisibility(GONE);
        }

        // set subtitle
        showSubtitle();

        // set more button listener
        view.findViewById(R.id.more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet gets whether the current user owns the photo (false with no medium),
                // isMyEvent and flagged, then three callbacks in order: remove, flag toggle and
                // save.
                PhotoActionsBottomSheet bottomSheet = PhotoActionsBottomSheet.newInstance(
                        activity,
                        medium != null && medium.isMyPhoto(activity),
                        isMyEvent,
                        flagged,
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                removePhoto();
                            }
                        },
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The flagged value at tap time decides the call. Each branch
                                // shows a loading HUD labelled with the matching action.
                                if (flagged) {
                                    AlertUtils.showHud(hudView, HudView.LOADING, activity.getString(R.string.removing), false, null);
                                    Api.unflagMedium(medium.getId(), activity);
                                } else {
                                    AlertUtils.showHud(hudView, HudView.LOADING, activity.getString(R.string.reporting), false, null);
                                    Api.flagMedium(medium.getId(), activity);
                                }
                            }
                        },
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                saveImageToGallery();
                            }
                        }
                );
                // The sheet is shown through the activity's fragment manager under the tag
                // "photo_actions".
                bottomSheet.show(activity.getSupportFragmentManager(), "photo_actions");
            }
        });
    }

    /** Saves current medium image to gallery. */
    private void saveImageToGallery() {
        // Without a medium the action does nothing.
        if (medium != null) {
            // Both the never-asked and the previously-denied outcomes request the permission
            // again. A disabled permission shows a snackbar anchored to this view.
            PermissionUtils.checkImagesGalleryPermission(activity, new PermissionUtils.PermissionCallback() {
                @Override
                public void onPermissionNeverAsked(final PermissionUtils.Permission permission) {
                    PermissionUtils.requestPermission(activity, permission);
                }

                @Override
                public void onPermissionPreviouslyDenied(final PermissionUtils.Permission permission) {
                    PermissionUtils.requestPermission(activity, permission);
                }

                @Override
                public void onPermissionDisabled() {
                    PermissionUtils.showPermissionSnackbar(activity, EventPhotoOverlayView.this, R.string.storage_save_image_permission_error);
                }

                @Override
                public void onPermissionGranted() {
                    // Saving runs as a background job built from the medium's file URL, so it does
                    // not block this view.
                    NetworkQueue.getInstance(activity).addJobInBackground(new SaveImageToLibraryJob(medium.getFileUrl()));
                }
            });
        }
    }

    /**
     * Show a yes/no dialog and if "yes" is clicked, send a request to remove the current photo medium.
     */
    private void removePhoto() {
        if (this.medium != null) {
            DialogInterface.OnClickListener removeButtonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The HUD is shown only after the user confirms.
                    AlertUtils.showHud(hudView, HudView.LOADING, activity.getString(R.string.removing), true, null);
                    // The delete request sends the event id together with the medium id.
                    Api.deletePhotoMedium(medium.getId(), medium.getEventId(), activity);
                }
            };
            // The cancel button has no listener, so it only closes the dialog.
            YesNoDialog.newInstance(R.string.photo_remove_dialog_title, R.string.photo_remove_dialog_text, R.string.yes_remove, R.string.cancel, removeButtonListener, null).show(activity.getSupportFragmentManager(), "RemovePhotoConfirmDialog");
        }
    }
}
