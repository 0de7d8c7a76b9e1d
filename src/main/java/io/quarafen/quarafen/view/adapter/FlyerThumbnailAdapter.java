/*
 * Shows an event's flyer designs as selectable thumbnails in a RecyclerView. Designs that count as
 * video for the event get a layout with a TextureView, and their holder plays a looping raw
 * "_thumb" clip in it. Playback starts once both the texture exists and a resource id is set, in
 * whichever order they arrive. Still thumbnails come from a cached JPEG named after the event
 * signature and design id, else from the event's custom image via Glide, with a bundled thumbnail
 * as background. A tap moves the single selection, redraws the old and new items and reports the
 * selected design id to the listener.
 */
package io.quarafen.quarafen.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.drawee.view.SimpleDraweeView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.OnFlyerSelectedListener;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Flyer;
import io.quarafen.quarafen.model.FlyerDesign;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FlyerThumbnailAdapter extends RecyclerView.Adapter<FlyerThumbnailAdapter.ViewHolder> {

    private final static int TYPE_IMAGE = 1;
    private final static int TYPE_VIDEO = 2;
    private Activity activity;
    private OnFlyerSelectedListener listener;
    private List<FlyerDesign> activeFlyers;
    private Event event;
    /**
     * -1 means nothing is selected; in that case getSelectedDesignNumber returns -1 and
     * isSelectedDesignLocked returns false.
     */
    private int selectedPosition = -1;
    /**
     * Three worker threads shared by all holders, so tasks of different holders run in parallel;
     * for one holder, only its threadLock keeps setup and release from overlapping.
     */
    private Executor executor;

    public FlyerThumbnailAdapter(final Activity activity, OnFlyerSelectedListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.executor = Executors.newFixedThreadPool(3);
    }

    public void setEvent(final Event event) {
        this.event = event;
    }

    public void setFlyers(final List<FlyerDesign> activeFlyers) {
        // Replaces the list and rebinds every item. selectedPosition is kept as is, so it may now
        // point at another design or past the end, which the getters below guard against.
        this.activeFlyers = activeFlyers;
        notifyDataSetChanged();
    }

    /**
     * Returns the selected design's id, or -1 when no list is set, nothing is selected or the
     * index is past the end. For example, selection 5 on a 3-item list gives -1.
     */
    public int getSelectedDesignNumber() {
        if (activeFlyers != null && selectedPosition >= 0 && activeFlyers.size() > selectedPosition) {
            return activeFlyers.get(selectedPosition).getId();
        }
        return -1;
    }

    public void setSelectedPosition(final int selectedPosition) {
        // Picking the already selected position does nothing; otherwise the old and new items are
        // both redrawn so the selection frame moves.
        if (selectedPosition != this.selectedPosition) {
            int oldPosition = this.selectedPosition;
            this.selectedPosition = selectedPosition;
            notifyItemChanged(oldPosition);
            notifyItemChanged(this.selectedPosition);
        }
    }

    public boolean isSelectedDesignLocked() {
        if (activeFlyers != null && selectedPosition >= 0 && activeFlyers.size() > selectedPosition) {
            return activeFlyers.get(selectedPosition).isLocked();
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return activeFlyers != null ? activeFlyers.size() : 0;
    }

    @Override
    public int getItemViewType(final int position) {
        // The type is chosen per position from the current event. setEvent does not notify, so
        // items already bound keep their type until the next change notification.
        FlyerDesign flyerDesign = activeFlyers.get(position);
        if (event != null && flyerDesign != null && flyerDesign.isVideo(event.getFlyer(), activity)) {
            return TYPE_VIDEO;
        } else {
            return TYPE_IMAGE;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Any type other than TYPE_VIDEO falls back to the image layout.
        switch (viewType) {
            case TYPE_VIDEO:
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_flyer_video, parent, false));
            case TYPE_IMAGE:
            default:
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_flyer_image, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        FlyerDesign current = activeFlyers.get(position);
        // The background is shown again on each bind, because a recycled video holder may have
        // hidden it once its clip started.
        if (holder.background != null) {
            holder.background.setVisibility(View.VISIBLE);
        }
        // Repeats the video test from getItemViewType, which decides whether video playback is
        // wired up for this item.
        boolean isVideo = event != null && current.isVideo(event.getFlyer(), activity);
        showFlyerThumbnail(current, holder, isVideo);
        if (isVideo) {
            showVideo(current, holder);
        }
        holder.locked.setVisibility(current.isLocked() && event != null && !event.isGrandfathered() && event.getFeatureLevel() < 1 ? View.VISIBLE : View.GONE);
        holder.mediaTypeIcon.setImageResource(isVideo ? R.drawable.ic_video_white_36dp : R.drawable.ic_photo_white_36dp);
        holder.selectedFrame.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
        // The position is read when the click happens, not captured at bind time, so it stays
        // right after items move without a rebind.
        holder.container.setOnClickListener(v -> {
            setSelectedPosition(holder.getAdapterPosition());
            if (listener != null) {
                listener.onFlyerSelected(getSelectedDesignNumber());
            }
        });
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Clearing the id means a texture callback arriving after recycling cannot restart the old
        // clip; setupMediaPlayer needs a positive id, and the next bind sets a new one.
        holder.videoResId = 0;
        super.onViewRecycled(holder);
    }

    private void showFlyerThumbnail(final FlyerDesign flyerDesign, final ViewHolder holder, final boolean isVideo) {
        if (event != null && event.getFlyer() != null && flyerDesign != null) {
            // Design id 8 has its own path: when the event's flyer uses no custom image, it shows
            // only the own-design text, hiding the background and content. It never shows the
            // loading view.
            if (flyerDesign.getId() == 8) {
                holder.loading.setVisibility(View.GONE);
                if (!event.getFlyer().isUsingCustomImage()) {
                    holder.ownDesignText.setVisibility(View.VISIBLE);
                    holder.background.setVisibility(View.GONE);
                    holder.content.setVisibility(View.GONE);
                    return;
                }
            }
            // Content and own-design text are reset for every other case, since a recycled holder
            // may still show them from an earlier item.
            holder.content.setVisibility(View.GONE);
            holder.ownDesignText.setVisibility(View.GONE);
            // The bundled thumbnail is used as the background only when the flyer does not use a
            // custom image.
            if (!event.getFlyer().isUsingCustomImage()) {
                holder.background.setActualImageResource(Flyer.getThumbnailResource(flyerDesign.getId()));
                holder.background.setVisibility(View.VISIBLE);
            } else {
                holder.background.setVisibility(View.GONE);
            }
            // Name of the cached render. For example, signature "abc" and design 3 give
            // flyer_thumb_abc_3.jpg, which is looked up in DiskUtils storage directory 4.
            String fileName = "flyer_thumb_" + event.getSignature() + "_" + flyerDesign.getId() + ".jpg";
            File file = new File(DiskUtils.getStorageDirectory(activity, 4), fileName);
            // A cached file takes priority over everything else and hides the loading view.
            if (file.exists()) {
                holder.loading.setVisibility(View.GONE);
                holder.content.setImageURI(DiskUtils.getUriFromPath(activity, file.getAbsolutePath()));
                holder.content.setVisibility(View.VISIBLE);
            } else {
                // With no cached file, the loading view shows for every design except 8. With a
                // custom image, Glide loads it into content, and any exception it throws is
                // dropped.
                if (flyerDesign.getId() != 8) {
                    holder.loading.setVisibility(View.VISIBLE);
                }
                if (event.getFlyer().isUsingCustomImage()) {
                    try {
                        Glide.with(activity)
                                .load(event.getFlyer().getRawCustomImagePathOrUrl())
                                .dontAnimate()
                                .into(holder.content);
                        holder.content.setVisibility(View.VISIBLE);
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    private void showVideo(final FlyerDesign flyerDesign, final ViewHolder holder) {
        if (flyerDesign != null && TextUtils.safeNullCheck(flyerDesign.getVideoBgSlug())) {
            // The clip is the raw resource named by the slug plus "_thumb"; getIdentifier gives 0
            // if there is none, and an id of 0 starts no player.
            holder.setVideoResId(activity.getResources().getIdentifier(flyerDesign.getVideoBgSlug() + "_thumb", "raw", activity.getPackageName()));
        } else {
            holder.setVideoResId(0);
        }
    }

    /**
     * Fields come from whichever layout was inflated. In the image layout textureView is null, so
     * no surface callback fires, textureAvailable stays false and setupMediaPlayer does nothing.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements TextureView.SurfaceTextureListener {

        /**
         * Guards mediaPlayer and surface when this holder's setup and release tasks land on two
         * pool threads at once.
         */
        final Object threadLock = new Object();
        View container;
        SimpleDraweeView background;
        SimpleDraweeView content;
        View selectedFrame;
        TextView ownDesignText;
        View loading;
        View locked;
        ImageView mediaTypeIcon;
        MediaPlayer mediaPlayer;
        Surface surface;
        TextureView textureView;
        /**
         * Set on the main thread by the surface callbacks. Setup starts only when this is true and
         * videoResId is positive, so the texture and the bind can arrive in either order.
         */
        boolean textureAvailable;
        int videoResId;
        /**
         * True from the start of releaseMediaPlayer until its task has finished; the main-thread
         * callback that hides the background checks it and does nothing while a release is
         * pending.
         */
        boolean releasing;

        public ViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            background = view.findViewById(R.id.background);
            content = view.findViewById(R.id.content);
            selectedFrame = view.findViewById(R.id.selected_frame);
            ownDesignText = view.findViewById(R.id.own_design);
            loading = view.findViewById(R.id.loading);
            locked = view.findViewById(R.id.locked);
            mediaTypeIcon = view.findViewById(R.id.media_type_icon);
            textureView = view.findViewById(R.id.video);
            if (textureView != null) {
                textureView.setSurfaceTextureListener(this);
            }
        }

        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
            textureAvailable = true;
            setupMediaPlayer();
        }

        @Override
        public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
            textureAvailable = false;
            releaseMediaPlayer();
            // Returning true lets the TextureView release the SurfaceTexture itself once this
            // callback returns.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(final SurfaceTexture surface) {

        }

        void setVideoResId(int videoResId) {
            this.videoResId = videoResId;
            setupMediaPlayer();
        }

        private void setupMediaPlayer() {
            if (textureAvailable && videoResId > 0) {
                executor.execute(() -> {
                    synchronized (threadLock) {
                        // The texture is checked again inside the task, since it may have been
                        // destroyed between queueing and running.
                        if (textureView != null && textureView.getSurfaceTexture() != null) {
                            try {
                                // The previous player and surface are freed before new ones are
                                // made, so the texture callback and a rebind both end with a
                                // single current player.
                                if (mediaPlayer != null) {
                                    try {
                                        if (mediaPlayer.isPlaying()) {
                                            mediaPlayer.stop();
                                        }
                                    } catch (Exception e) {}
                                    mediaPlayer.release();
                                }
                                if (surface != null) {
                                    surface.release();
                                }
                            } catch (Exception e) {}
                            try {
                                mediaPlayer = new MediaPlayer();
                                surface = new Surface(textureView.getSurfaceTexture());
                                mediaPlayer.setSurface(surface);
                                // Get an AssetFileDescriptor for the raw resource
                                AssetFileDescriptor afd = container.getContext().getResources().openRawResourceFd(videoResId);
                                if (afd == null) {
                                    return;
                                }
                                try {
                                    // Set the data source
                                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                } finally {
                                    // Close the AssetFileDescriptor after use
                                    afd.close();
                                }

                                // Prepare and start the MediaPlayer
                                mediaPlayer.prepare();
                                mediaPlayer.setLooping(true);
                                mediaPlayer.start();
                                try {
                                    // Wait briefly before hiding the background behind the video
                                    Thread.sleep(200);
                                } catch (InterruptedException ignored) {}
                                // The player is captured so that the posted callback can tell
                                // whether a later setup or release has replaced it. The background
                                // is hidden only if this same player is still current and no
                                // release is pending.
                                final MediaPlayer player = mediaPlayer;
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (!releasing && mediaPlayer == player && background != null) {
                                        background.setVisibility(View.GONE);
                                    }
                                });
                            } catch (Exception ignored) {}
                        }
                    }
                });
            }
        }

        /**
         * The background is shown at once on the main thread, so the still thumbnail covers the
         * texture while the player is torn down in the background.
         */
        private void releaseMediaPlayer() {
            releasing = true;
            if (background != null) {
                background.setVisibility(View.VISIBLE);
            }
            executor.execute(() -> {
                synchronized (threadLock) {
                    if (mediaPlayer != null) {
                        try {
                            // stop throws IllegalStateException in some player states; that error
                            // is ignored so release still runs.
                            try {
                                mediaPlayer.stop();
                            } catch (IllegalStateException ignored) {}
                            mediaPlayer.release();
                            mediaPlayer = null;
                        } catch (Exception ignored) {}
                    }
                    if (surface != null) {
                        surface.release();
                        surface = null;
                    }
                    // Cleared only after teardown, under the lock, so a hide callback cannot take
                    // effect while the release is still in progress.
                    releasing = false;
                }
            });
        }
    }

    public static class MarginDecoration extends RecyclerView.ItemDecoration {
        private int margin;

        public MarginDecoration(Context context) {
            // Margin in pixels from the flyer_item_margin dimension, read once at construction.
            margin = context.getResources().getDimensionPixelSize(R.dimen.flyer_item_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The same margin goes on all four sides of every item, so neighbouring items are
            // separated by twice the margin; for example, a margin of 8 gives a 16 pixel gap.
            outRect.set(margin, margin, margin, margin);
        }
    }
}
