/*
 * Abstract frame layout that renders an event as a flyer: a subclass inflates its design, assigns
 * the protected view fields and supplies a design number, and this class fills in the name, date
 * and location texts and picks a background. setEvent takes the asynchronous path through
 * createContent, which reports completion through a DoneCallback after showing a bundled design
 * background, one loaded through Glide from the expansion file, or the event's custom image. A
 * custom image can have an effect applied by a background job and cached as a flavor file.
 * setEventSync does the same work on the calling thread, opening network connections and decoding
 * bitmaps directly and giving no callback. Both paths share the event, eventId and flavoredImage
 * fields and expect backgroundImage to be assigned before they run.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import io.quarafen.quarafen.image.effects.ImageFilter;
import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.io.expansion.ApkExpansionUtils;
import io.quarafen.quarafen.jobqueue.ImageProcessingQueue;
import io.quarafen.quarafen.jobqueue.jobs.ApplyEffectJob;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Flyer;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.utils.ImageUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.AutoTextView;
import io.realm.Realm;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class FlyerBase extends FrameLayout {

    /**
     * Fallback target size in pixels for decoding and effects when backgroundImage has not been
     * laid out yet and reports a width or height of 0.
     */
    private static final int FLYER_FULL_DEFAULT_WIDTH = 800;
    private static final int FLYER_FULL_DEFAULT_HEIGHT = 1200;

    public static final String FLYER_THUMBNAIL_FILE_PREFIX = "flyer_thumb_";

    /**
     * Callbacks that finish later use this id to look the event up in a fresh Realm instance
     * instead of reading the held event object.
     */
    protected String eventId;
    protected Event event;
    protected boolean hideBackground = false;
    /**
     * Flavor file for the current event and effect, set by displayCustomImage; the ApplyEffectJob
     * callback checks this file to decide whether the effect output exists. It is reset to null at
     * the start of each displayCustomImage call.
     */
    protected File flavoredImage;

    /**
     * Root of the design's content; shown when an event is set and hidden when the event is null.
     */
    protected View fullscreenContent;

    protected ImageView backgroundImage;
    protected AutoTextView eventName, eventDate1, eventDate2, eventLocation1, eventLocation2;
    /**
     * Made visible over a custom image and hidden for default backgrounds.
     */
    protected View customImageOverlay;

    public FlyerBase(Context context) {
        super(context);
    }

    public FlyerBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlyerBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passes isVideoFlyer as the hideBackground flag, so a video flyer renders without its
     * background image.
     */
    public void setEvent(Event event, DoneCallback<Exception> doneCallback) {
        setEvent(event, isVideoFlyer(), doneCallback);
    }

    /**
     * A null event is accepted: eventId becomes null, and createContent then hides the content and
     * reports success with a null error.
     */
    public void setEvent(Event event, boolean hideBackground, DoneCallback<Exception> doneCallback) {
        this.event = event;
        this.eventId = event != null ? event.getId() : null;
        this.hideBackground = hideBackground;
        createContent(doneCallback);
    }

    protected void formatEventName() {
        if (event != null && eventName != null) {
            eventName.setText(event.getName());
        }
    }

    /**
     * Cases: same start and end day puts month, day and suffix on eventDate1 and the start and end
     * times on eventDate2; different days put the start date and time on the first line and the
     * end date and time on the second; no end hides the second line; no start hides both.
     */
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {
            // Locale.US keeps English month abbreviations whatever the device locale is.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d", Locale.US);

            if (event.getStartsAt() != null) {
                if (event.getEndsAt() == null) {
                    String dateText = simpleDateFormat.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt());
                    dateText = dateText + " - " + DateUtils.formatTime(event.getStartsAt(), false, true);
                    eventDate1.setText(dateText);
                    eventDate2.setVisibility(View.GONE);
                } else {
                    // If starts and ends on same day
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        String topText = simpleDateFormat.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt());
                        eventDate1.setText(topText);
                        String bottomText = DateUtils.formatTime(event.getStartsAt(), false, true) + " - " + DateUtils.formatTime(event.getEndsAt(), false, true);
                        eventDate2.setText(bottomText);
                    } else {
                        String dateText = simpleDateFormat.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt());
                        dateText = dateText + " - " + DateUtils.formatTime(event.getStartsAt(), false, true);
                        eventDate1.setText(dateText);
                        dateText = simpleDateFormat.format(event.getEndsAt()) + DateUtils.getDayOfMonthSuffix(event.getEndsAt());
                        dateText = dateText + " - " + DateUtils.formatTime(event.getEndsAt(), false, true);
                        eventDate2.setText(dateText);
                    }
                    eventDate2.setVisibility(View.VISIBLE);
                }
                eventDate1.setVisibility(View.VISIBLE);
            } else {
                eventDate1.setVisibility(View.GONE);
                eventDate2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each of the two lines is shown only when TextUtils.safeNullCheck accepts its string, so a
     * missing name or address collapses that line rather than showing empty text.
     */
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String locationName = event.getLocationDisplayName();
            String address = event.getFormattedAddress();

            if (TextUtils.safeNullCheck(locationName)) {
                eventLocation1.setText(locationName);
                eventLocation1.setVisibility(View.VISIBLE);
            } else {
                eventLocation1.setVisibility(View.GONE);
            }
            if (TextUtils.safeNullCheck(address)) {
                eventLocation2.setText(address);
                eventLocation2.setVisibility(View.VISIBLE);
            } else {
                eventLocation2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the texts, lets the subclass adjust its views, then picks a background in order: none
     * when hideBackground is set, the custom image when the flyer uses one, a bundled drawable
     * when Flyer.getBackgroundResource gives a positive id, else a JPEG named after the design
     * loaded through Glide from the expansion-file URI. Every branch ends in doneCallback,
     * carrying the error when loading failed; the Glide branches call it later, when the load
     * finishes.
     */
    protected void createContent(final DoneCallback<Exception> doneCallback) {
        if (event != null) {
            formatEventName();
            formatDate();
            formatLocation();
            adjustLayoutViews();

            if (fullscreenContent != null) {
                fullscreenContent.setVisibility(View.VISIBLE);
            }
            // Kept hidden until a background has been set, so the branches below each make it
            // visible only once an image is ready.
            backgroundImage.setVisibility(View.GONE);

            // Background hidden
            if (hideBackground) {
                invalidate();
                requestLayout();
                if (doneCallback != null) {
                    doneCallback.done(null);
                }
            }
            // Need to display a background image
            else {
                if (event.getFlyer() != null && event.getFlyer().isUsingCustomImage()) {
                    displayCustomImage(new DoneCallback<Exception>() {
                        @Override
                        public void done(Exception error) {
                            invalidate();
                            requestLayout();
                            if (doneCallback != null) {
                                doneCallback.done(error);
                            }
                        }
                    });
                } else if (backgroundImage != null) {
                    // A value of 0 or less means the design has no packaged drawable, so the else
                    // branch fetches its image from the expansion file instead.
                    int backgroundRes = Flyer.getBackgroundResource(getDesignNumber());
                    if (backgroundRes > 0) {
                        backgroundImage.setImageResource(backgroundRes);
                        backgroundImage.setVisibility(View.VISIBLE);
                        invalidate();
                        requestLayout();
                        if (doneCallback != null) {
                            doneCallback.done(null);
                        }
                    } else {
                        // Exceptions thrown while building the Glide request are reported to
                        // doneCallback the same way as a failed load.
                        try {
                            Glide.with(getContext())
                                    .load(ApkExpansionUtils.getDrawableUri(getContext(), Flyer.getBackgroundFilename(getDesignNumber()) + ".jpg", false))
                                    .into(new SimpleTarget<GlideDrawable>() {
                                        @Override
                                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                            backgroundImage.setImageDrawable(resource);
                                            backgroundImage.setVisibility(View.VISIBLE);
                                            invalidate();
                                            requestLayout();
                                            if (doneCallback != null) {
                                                doneCallback.done(null);
                                            }
                                        }

                                        @Override
                                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                            // Unlike onResourceReady, a failed load does not
                                            // invalidate or relayout, and the background stays
                                            // hidden.
                                            super.onLoadFailed(e, errorDrawable);
                                            if (doneCallback != null) {
                                                doneCallback.done(e);
                                            }
                                        }
                                    });
                        } catch (Exception e) {
                            invalidate();
                            requestLayout();
                            if (doneCallback != null) {
                                doneCallback.done(e);
                            }
                        }
                    }
                }
            }
        } else {
            if (fullscreenContent != null) {
                fullscreenContent.setVisibility(View.GONE);
            }
            if (doneCallback != null) {
                doneCallback.done(null);
            }
        }
    }

    /**
     * Returns true when a display path was started and false when there is nothing to show, in
     * which case doneCallback gets an exception. With effect_none the raw path or URL is shown
     * directly; otherwise a cached flavor file is shown if it exists, else the raw image is shown
     * at once and the effect is then applied to a local copy, downloading the image first when
     * only a URL is known.
     */
    protected boolean displayCustomImage(final DoneCallback<Exception> doneCallback) {
        flavoredImage = null;

        if (customImageOverlay != null && backgroundImage != null) {
            customImageOverlay.setVisibility(View.GONE);
            // Clears the previous image so it is not seen while the new one loads.
            backgroundImage.setImageResource(android.R.color.transparent);
        }

        // If no event or no custom image to use
        if (event == null || !event.isValid() || (event.getFlyer() == null || !event.getFlyer().isUsingCustomImage())) {
            if (doneCallback != null) {
                doneCallback.done(new Exception("No custom image to display..."));
            }
            return false;
        }

        // The overlay is shown before the image finishes loading.
        if (customImageOverlay != null)
            customImageOverlay.setVisibility(View.VISIBLE);

        // If no changes to image (no effect)
        if (getCustomImageEffect().equals("effect_none")) {
            displayBackgroundImage(event.getFlyer().getRawCustomImagePathOrUrl(), doneCallback);
            return true;
        }

        // The key joins the event id with the custom image signature, so it changes whenever the
        // signature changes and a different flavor file is looked up.
        String flavorKey = eventId + String.valueOf(event.getFlyer().getCustomImageSignature());

        // If there's a flavored image
        flavoredImage = ImageFilter.getFlavorFile(getContext(), getCustomImageEffect(), flavorKey);
        if (flavoredImage.exists()) {
            displayBackgroundImage(flavoredImage.getAbsolutePath(), doneCallback);
            return true;
        }
        // Else show raw image, then add flavored image once it is created...
        else {
            // The raw image is shown with no callback so doneCallback fires only once, after the
            // flavored version loads or an error occurs.
            displayBackgroundImage(event.getFlyer().getRawCustomImagePathOrUrl(), null);

            // The effect job is given only local file paths: the stored copy when it exists on
            // disk, or one downloaded in the branch below.
            if (TextUtils.safeNullCheck(event.getFlyer().getCustomImageLocalPath()) && new File(event.getFlyer().getCustomImageLocalPath()).exists()) {
                createFlavoredImageAndDisplay(event.getFlyer().getCustomImageLocalPath(), doneCallback);
                return true;
            }
            // If need to download from server
            else if (getContext() != null && TextUtils.safeNullCheck(event.getFlyer().getCustomImageUrl())){
                event.downloadCustomImage(getContext(), new ResultCallback<String, Exception>() {
                    @Override
                    public void done(final String filePath, Exception error) {

                        // The callback opens its own Realm instance, stores the downloaded path
                        // and mime type on the event found by eventId, and closes it before
                        // posting the display step to the main looper, where the views are
                        // touched.
                        Realm realm = Realm.getDefaultInstance();
                        final Event eventResult = Event.findById(eventId, realm);
                        if (eventResult != null && eventResult.getFlyer() != null) {
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    eventResult.getFlyer().setCustomImageLocalPath(filePath);
                                    eventResult.getFlyer().setCustomImageMimeType(ImageUtils.getMimeType(filePath));
                                }
                            });
                        }
                        realm.close();

                        if (getContext() != null) {
                            Handler handler = new Handler(getContext().getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A null or empty path means the download produced no file,
                                    // which is reported as an error.
                                    if (TextUtils.safeNullCheck(filePath)) {
                                        createFlavoredImageAndDisplay(filePath, doneCallback);
                                    } else if (doneCallback != null) {
                                        doneCallback.done(new Exception("Error downloading custom image from server..."));
                                    }
                                }
                            });
                        }
                    }
                });

                return true;
            }
        }

        // Reached when an effect is set, no flavor file exists, and neither a local file nor a URL
        // is available; the raw image was already requested above.
        if (doneCallback != null) {
            doneCallback.done(new Exception("No custom image to display..."));
        }
        return false;
    }

    /**
     * Always posts to the main looper, so it can be called from any thread and the Glide request
     * is built on the UI thread. The callback gets null on success or the load exception; this
     * method does not invalidate or request layout itself.
     */
    private void displayBackgroundImage(final String imagePath, final DoneCallback<Exception> callback) {
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Glide.with(FlyerBase.this.getContext())
                            .load(imagePath)
                            .into(new SimpleTarget<GlideDrawable>() {
                                @Override
                                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                    backgroundImage.setImageDrawable(resource);
                                    backgroundImage.setVisibility(View.VISIBLE);
                                    if (callback != null) {
                                        callback.done(null);
                                    }
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    super.onLoadFailed(e, errorDrawable);
                                    if (callback != null) {
                                        callback.done(e);
                                    }
                                }
                            });
                } catch (Exception e) {
                    if (callback != null) {
                        callback.done(e);
                    }
                }
            }
        });
    }

    /**
     * Queues an ApplyEffectJob that writes the effect output for imagePath under the flavor key,
     * then shows flavoredImage when the job's callback finds that file. The target size is
     * backgroundImage's laid-out size, or 800 by 1200 before layout.
     */
    private void createFlavoredImageAndDisplay(String imagePath, final DoneCallback<Exception> doneCallback) {
        if (getContext() == null || eventId == null || backgroundImage == null || !TextUtils.safeNullCheck(imagePath)) {
            if (doneCallback != null) {
                doneCallback.done(new Exception("Error creating flavored image. Missing some data..."));
            }
            return;
        }

        int desiredWidth = backgroundImage.getWidth();
        int desiredHeight = backgroundImage.getHeight();

        if (desiredWidth == 0) desiredWidth = FLYER_FULL_DEFAULT_WIDTH; // Giving height & width a default values on the off chance it hasn't been laid out yet
        if (desiredHeight == 0) desiredHeight = FLYER_FULL_DEFAULT_HEIGHT;

        // The signature comes from the stored event found by eventId; the Realm is closed on both
        // the early-return and normal paths.
        Realm realm = Realm.getDefaultInstance();
        Event eventResult = Event.findById(eventId, realm);
        if (eventResult == null || eventResult.getFlyer() == null) {
            realm.close();
            if (doneCallback != null) {
                doneCallback.done(new Exception("Error creating flavored image. Missing some data..."));
            }
            return;
        }

        final String flavorKey = eventId + String.valueOf(eventResult.getFlyer().getCustomImageSignature());
        ImageProcessingQueue.getInstance(getContext()).addJobInBackground(new ApplyEffectJob(getContext(), getCustomImageEffect(), imagePath,
                flavorKey, desiredWidth, desiredHeight, new DoneCallback<Exception>() {
            @Override
            public void done(Exception e) {
                // The job's error argument is not consulted; success is judged only by whether
                // flavoredImage exists, which displayCustomImage set from the same effect and a
                // key built the same way.
                if (flavoredImage != null && flavoredImage.exists() && getContext() != null) {
                    displayBackgroundImage(flavoredImage.getAbsolutePath(), doneCallback);
                } else {
                    if (doneCallback != null) {
                        doneCallback.done(new Exception("Error creating flavored image. Applying effect failed..."));
                    }
                }
            }
        }));
        realm.close();
    }

    /**
     * Synchronous counterpart of setEvent: it may open a network connection, decode and filter
     * bitmaps and write files on the calling thread, and it ends with the background set and no
     * callback. A null event clears eventId and returns without touching the views.
     */
    public void setEventSync(Event event, boolean hideBackground) {
        this.event = event;
        if (event == null) {
            eventId = null;
            return;
        }

        eventId = event.getId();
        formatEventName();
        formatDate();
        formatLocation();
        adjustLayoutViews();
        if (fullscreenContent != null)
            fullscreenContent.setVisibility(View.VISIBLE);
        // Unlike createContent, the background selection below still runs when hideBackground is
        // true; only the visibility differs.
        backgroundImage.setVisibility(hideBackground ? View.GONE : View.VISIBLE);

        InputStream inputStream = null;
        HttpURLConnection connection = null;
        Realm realm = null;

        // Download custom image if needed...
        if (event.getFlyer() != null) {
            // Downloads only when there is no usable local file but a URL is present.
            if ((!TextUtils.safeNullCheck(event.getFlyer().getCustomImageLocalPath()) || !new File(event.getFlyer().getCustomImageLocalPath()).exists())
                    && TextUtils.safeNullCheck(event.getFlyer().getCustomImageUrl())) {
                try {
                    URL url = new URL(event.getFlyer().getCustomImageUrl());
                    connection = (HttpURLConnection) url.openConnection();
                    inputStream = connection.getInputStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    // The decoded bitmap is written to disk and the returned path becomes the new
                    // local copy.
                    final String imagePath = DiskUtils.saveImage(getContext(), bitmap, 4);

                    realm = Realm.getDefaultInstance();
                    // Updates both the held event's flyer and the record looked up by eventId, so
                    // the local-file check below sees the new path.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            String mimeType = ImageUtils.getMimeType(imagePath);
                            FlyerBase.this.event.getFlyer().setCustomImageLocalPath(imagePath);
                            FlyerBase.this.event.getFlyer().setCustomImageMimeType(mimeType);
                            Event eventResult = Event.findById(eventId, realm);
                            if (eventResult != null) {
                                eventResult.getFlyer().setCustomImageLocalPath(imagePath);
                                eventResult.getFlyer().setCustomImageMimeType(mimeType);
                            }
                        }
                    });
                    bitmap.recycle();
                } catch (Throwable e) {
                    // Any failure, including an Error such as running out of memory while
                    // decoding, is only printed; the method goes on and falls back to the default
                    // background if no local file exists.
                    e.printStackTrace();
                } finally {
                    // The Realm, connection and stream are released whether or not the download
                    // succeeded.
                    if (realm != null) {
                        realm.close();
                    }
                    try {
                        if (connection != null) {
                            connection.disconnect();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        int desiredWidth = backgroundImage.getWidth();
        int desiredHeight = backgroundImage.getHeight();

        if (desiredWidth == 0) desiredWidth = FLYER_FULL_DEFAULT_WIDTH; // Giving height & width a default values on the off chance it hasn't been laid out yet
        if (desiredHeight == 0) desiredHeight = FLYER_FULL_DEFAULT_HEIGHT;

        // user image exists
        if (event.getFlyer() != null && TextUtils.safeNullCheck(event.getFlyer().getCustomImageLocalPath()) && new File(event.getFlyer().getCustomImageLocalPath()).exists()) {

            // check for flavor image first
            String flavorKey = eventId + String.valueOf(event.getFlyer().getCustomImageSignature());
            File flavorFile = ImageFilter.getFlavorFile(getContext(), getCustomImageEffect(), flavorKey);
            // The cached flavor file is tried first; if it is missing or fails to decode, the
            // flavor is built again from the raw file below.
            if (flavorFile.exists()) {
                try {
                    Bitmap flavoredBitmap = ImageUtils.decodeSampledBitmapFromFile(flavorFile.getAbsolutePath(), desiredWidth, desiredHeight);
                    if (flavoredBitmap != null) {
                        displayCustomBackground(flavoredBitmap);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CrashReport.logException(e);
                }
            }

            // else create new flavor
            Bitmap bitmapToDisplay;
            try {
                bitmapToDisplay = ImageUtils.decodeSampledBitmapFromFile(event.getFlyer().getCustomImageLocalPath(), desiredWidth, desiredHeight);
            } catch (Exception e) {
                e.printStackTrace();
                CrashReport.logException(e);
                // A raw file that cannot be decoded falls back to the design's default background.
                displayDefaultBackground(desiredWidth, desiredHeight);
                return;
            }

            if (getCustomImageEffect().equals("effect_none")) {
                displayCustomBackground(bitmapToDisplay);
            } else {
                try {
                    Bitmap flavoredBitmap = ImageFilter.applyEffect(getContext(), bitmapToDisplay, getCustomImageEffect());
                    if (flavoredBitmap != null) {
                        // The raw bitmap is recycled only once the filtered one exists; the
                        // filtered one is then saved as JPEG at quality 90 to the flavor file so
                        // later calls take the cached branch above.
                        bitmapToDisplay.recycle();
                        DiskUtils.saveImage(flavoredBitmap, flavorFile, Bitmap.CompressFormat.JPEG, 90);
                        displayCustomBackground(flavoredBitmap);
                    } else {
                        // A null result from applyEffect shows the raw bitmap and caches nothing.
                        displayCustomBackground(bitmapToDisplay);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CrashReport.logException(e);
                    // If error creating flavored image, just display the raw one.
                    displayCustomBackground(bitmapToDisplay);
                }
            }
        }
        // no user image, display default
        else {
            displayDefaultBackground(desiredWidth, desiredHeight);
        }
    }

    /**
     * Same resource-or-expansion-file choice as createContent, but applied at once with
     * setImageURI rather than through Glide, and with the custom image overlay hidden.
     */
    private void displayDefaultBackground(int desiredWidth, int desiredHeight) {
        int backgroundRes = Flyer.getBackgroundResource(getDesignNumber());
        if (backgroundRes > 0) {
            backgroundImage.setImageResource(backgroundRes);
        } else {
            backgroundImage.setImageURI(ApkExpansionUtils.getDrawableUri(getContext(), Flyer.getBackgroundFilename(getDesignNumber()) + ".jpg", false));
        }

        customImageOverlay.setVisibility(View.GONE);

        redraw();
    }

    private void displayCustomBackground(Bitmap backgroundBitmap) {
        backgroundImage.setImageBitmap(backgroundBitmap);
        customImageOverlay.setVisibility(View.VISIBLE);

        redraw();
    }

    private void redraw() {
        invalidate();
        requestLayout();
    }

    /**
     * The base flyer applies no effect; a subclass that returns another effect name enables the
     * flavor-file path in both display flows.
     */
    public String getCustomImageEffect() {
        return "effect_none";
    }

    /**
     * Supplies the hideBackground flag for the two-argument setEvent; true renders the flyer
     * without a background image.
     */
    public boolean isVideoFlyer() {
        return false;
    }

    /**
     * Used with Flyer to pick the bundled background resource or the expansion-file image name.
     */
    public abstract int getDesignNumber();

    /**
     * Hook called in both setEvent paths after the texts are filled and only with a non-null
     * event, so designs can show or hide parts based on it.
     */
    protected void adjustLayoutViews() {}

}
