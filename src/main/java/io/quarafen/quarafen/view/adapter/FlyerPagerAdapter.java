/*
 * Supplies a pager with one page per flyer design, where each page shows the design's flyer view
 * over an optional looping background video. The adapter holds only the design list, the event and
 * the page size. For each position it passes the design id, the design's locked flag, the event
 * and the size to a new FlyerFragment. Each fragment loads its design from Realm when it builds
 * its view, and adds a TextureView if the design counts as a video for the event. That view's
 * surface callbacks queue MediaPlayer setup and release on one background thread shared by every
 * page.
 */
package io.quarafen.quarafen.view.adapter;

import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.image.video.AlphaVideoView;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Flyer;
import io.quarafen.quarafen.model.FlyerDesign;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.flyer.FlyerBase;
import io.realm.Realm;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FlyerPagerAdapter  extends FragmentStatePagerAdapter {

    /**
     * Null until setFlyers is called, and while null getCount reports 0 and getItem returns null.
     * setFlyers does not notify the pager, so a data-set change has to be signalled separately.
     */
    private List<FlyerDesign> activeFlyers;
    private Event event;
    /**
     * Page size in pixels, with x as width and y as height, applied to every page's flyer
     * placeholder; null keeps the size from the layout.
     */
    private Point flyerSize;

    public FlyerPagerAdapter(final FragmentManager fm, final Point flyerSize) {
        super(fm);
        this.flyerSize = flyerSize;
    }

    public void setFlyers(final List<FlyerDesign> activeFlyers) {
        this.activeFlyers = activeFlyers;
    }

    /**
     * Reaches only fragments created after this call, because getItem hands the event to each
     * fragment when it is built.
     */
    public void setEvent(final Event event) {
        this.event = event;
    }

    @Override
    public Fragment getItem(final int position) {
        // The id and the locked flag come from the same list entry; the position stays within the
        // list because getCount reports the list size.
        return activeFlyers != null ? FlyerFragment.newInstance(activeFlyers.get(position).getId(), activeFlyers.get(position).isLocked(), event, flyerSize) : null;
    }

    @Override
    public int getCount() {
        return activeFlyers != null ? activeFlyers.size() : 0;
    }

    // Always recreate pages when the data set changes
    @Override
    public int getItemPosition(Object object) {
        // With POSITION_NONE for every object, notifyDataSetChanged discards all pages and builds
        // them again, so pages already on screen pick up a new list or event.
        return POSITION_NONE;
    }

    /**
     * The id and locked flag live in the arguments bundle, but the event and size are plain fields
     * set by newInstance. A fragment rebuilt by the system from saved state therefore starts with
     * both null: it shows the photo icon, no video and no lock.
     */
    public static class FlyerFragment extends Fragment implements TextureView.SurfaceTextureListener {

        /**
         * Detached copy of the Realm object, still readable after the Realm is closed in
         * onCreateView; it stays null if no design has the id.
         */
        private FlyerDesign flyerDesign;
        private int flyerDesignId;
        private boolean locked;
        private Event event;
        private Point flyerSize;
        private Executor executor;
        private MediaPlayer mediaPlayer;
        private FlyerBase flyerView;
        private TextureView textureView;
        /**
         * Setup and release run as separate tasks on one shared thread, in the order they are
         * queued, and this lock keeps two tasks from touching mediaPlayer at the same time.
         */
        final Object threadLock = new Object();
        /**
         * Static, so every FlyerFragment in the process queues onto this one thread, and tasks
         * from different pages run strictly one after another.
         */
        private static final Executor MEDIA_EXECUTOR = Executors.newSingleThreadExecutor();
        /**
         * Surface wrapping the TextureView's SurfaceTexture that the player draws into; it is
         * created and freed only inside tasks that hold threadLock.
         */
        private Surface videoSurface;
        private AlphaVideoView videoOverlayAnimation;
        private FrameLayout flyerPlaceholder;

        /**
         * Only the id and locked flag go into the bundle; the event and size are set directly on
         * the instance.
         */
        public static FlyerFragment newInstance(final int flyerId, final boolean locked, final Event event, final Point flyerSize) {
            FlyerFragment fragment = new FlyerFragment();
            Bundle args = new Bundle();
            args.putInt("extra_active_flyer_id", flyerId);
            args.putBoolean("extra_active_flyer_locked", locked);
            fragment.setArguments(args);
            fragment.setEvent(event);
            fragment.setFlyerSize(flyerSize);
            return fragment;
        }

        public FlyerFragment() {
            // MediaPlayer.prepare blocks, so playback is set up on a background thread instead of
            // the main thread.
            executor = MEDIA_EXECUTOR;
        }

        public void setEvent(final Event event) {
            this.event = event;
        }


        public void setFlyerSize(final Point flyerSize) {
            this.flyerSize = flyerSize;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                // Falls back to design id 1 and unlocked when the keys are missing.
                flyerDesignId = args.getInt("extra_active_flyer_id", 1);
                locked = args.getBoolean("extra_active_flyer_locked", false);
            }
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.viewpager_item_flyer, container, false);
            flyerPlaceholder = view.findViewById(R.id.flyer_placeholder);
            View lockedView = view.findViewById(R.id.locked);
            ImageView mediaTypeIcon = view.findViewById(R.id.media_type_icon);
            // try-with-resources closes the Realm at the end of the block, which is why the found
            // design is copied out with copyFromRealm first.
            try (Realm realm = Realm.getDefaultInstance()) {
                FlyerDesign foundDesign = FlyerDesign.findById(flyerDesignId, realm);
                if (foundDesign != null) {
                    flyerDesign = realm.copyFromRealm(foundDesign);
                }
            }
            // isVideo is false when no design was found or no event was set, so such a page gets
            // the photo icon and no TextureView.
            boolean isVideo = flyerDesign != null && event != null && flyerDesign.isVideo(event.getFlyer(), getContext());
            mediaTypeIcon.setImageResource(isVideo ? R.drawable.ic_video_white_36dp : R.drawable.ic_photo_white_36dp);
            // The TextureView is added before the flyer view, so inside the placeholder the flyer
            // view is drawn on top of the video.
            if (isVideo) {
                textureView = new TextureView(getContext());
                textureView.setSurfaceTextureListener(this);
                flyerPlaceholder.addView(textureView);
            }

            // Add flyer view
            flyerView = Flyer.getFlyerView(getContext(), flyerDesignId);
            // A null view is skipped. setEvent gets the same isVideo result that decided whether a
            // TextureView was added.
            if (flyerView != null) {
                flyerView.setEvent(event, isVideo, null);
                flyerPlaceholder.addView(flyerView);
            }
            // Update view size
            if (flyerSize != null) {
                // The cast relies on the placeholder's layout params being FrameLayout params. For
                // example, a size of (720, 1280) makes the placeholder 720 by 1280 pixels.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) flyerPlaceholder.getLayoutParams();
                layoutParams.width = flyerSize.x;
                layoutParams.height = flyerSize.y;
                flyerPlaceholder.setLayoutParams(layoutParams);
            }
            // The lock shows only if the design is locked, an event is set, the event is not
            // grandfathered and its feature level is below 1. For example, a locked design with
            // feature level 0 shows it, while feature level 1 hides it.
            lockedView.setVisibility(locked && event != null && !event.isGrandfathered() && event.getFeatureLevel() < 1 ? View.VISIBLE : View.GONE);
            // The listener is attached even when the lock is GONE, but a GONE view takes no
            // touches, so it fires only while the lock is visible.
            lockedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutUtils.showSubscriptionDialog(getActivity(), R.drawable.header_subscription_flyers,
                            R.string.dialog_subscription_flyers_title,
                            getString(R.string.dialog_subscription_flyers_description) + " \uD83D\uDD25\uD83D\uDCAF\uD83E\uDD18");
                    Mixpanel.getInstance(getContext()).track("Premium Flyers Upgrade Prompt Viewed", Mixpanel.HIGH);
                }
            });
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            if (videoOverlayAnimation != null) {
                videoOverlayAnimation.onResume();
            }
        }

        @Override
        public void onPause() {
            if (videoOverlayAnimation != null) {
                videoOverlayAnimation.onPause();
            }
            super.onPause();
        }

        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
            // Called once the attached TextureView has its SurfaceTexture; only then can a Surface
            // be built for the player.
            setupMediaPlayer(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
            // releaseMediaPlayer only queues its work, so it runs after any setup already queued
            // on the shared thread.
            releaseMediaPlayer();
            // The SurfaceTexture is released on the same thread after the player release task, so
            // the player has stopped drawing into it first. Returning false tells the TextureView
            // not to release it itself.
            executor.execute(surface::release);
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(final SurfaceTexture surface) {

        }

        private void setupMediaPlayer(final SurfaceTexture surface) {
            // Returns early when the fragment has no context, no design was loaded, or the
            // design's video slug fails TextUtils.safeNullCheck.
            if (getContext() == null || flyerDesign == null || !TextUtils.safeNullCheck(flyerDesign.getVideoBgSlug())) {
                return;
            }
            // Looks the slug up as a raw resource name in the app package; getIdentifier gives 0
            // when nothing matches, which skips playback.
            final int videoResId = getResources().getIdentifier(flyerDesign.getVideoBgSlug(), "raw", getContext().getPackageName());
            if (videoResId > 0) {
                executor.execute(() -> {
                    // Any player and surface left from an earlier setup are stopped and freed
                    // first, so a repeated setup replaces the player instead of adding a second
                    // one.
                    synchronized (threadLock) {
                        try {
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                        } catch (Exception e) {}
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        if (videoSurface != null) {
                            videoSurface.release();
                            videoSurface = null;
                        }

                        try {
                            mediaPlayer = new MediaPlayer();
                            videoSurface = new Surface(surface);
                            mediaPlayer.setSurface(videoSurface);
                            // Get an AssetFileDescriptor for the raw resource
                            AssetFileDescriptor afd = getContext().getResources().openRawResourceFd(videoResId);
                            // A null descriptor frees the new player at once; the new Surface
                            // stays in videoSurface until the next setup or release frees it.
                            if (afd == null) {
                                mediaPlayer.release();
                                mediaPlayer = null;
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
                            // Looping is set after prepare and before start, so the clip repeats
                            // with no further callbacks.
                            mediaPlayer.setLooping(true);
                            mediaPlayer.start();
                        } catch (Exception e) {
                            Log.w("FlyerFragment", "Video playback setup failed", e);
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                        }
                    }
                });
            }
        }

        /**
         * Queued on the shared thread, so it waits for any setup already queued, then stops and
         * frees the player and its Surface under threadLock. The null checks make a second call do
         * nothing.
         */
        private void releaseMediaPlayer() {
            executor.execute(() -> {
                synchronized (threadLock) {
                    if (mediaPlayer != null) {
                        try {
                            mediaPlayer.stop();
                        } catch (Exception ignored) {}
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    if (videoSurface != null) {
                        videoSurface.release();
                        videoSurface = null;
                    }
                }
            });
        }
    }
}
