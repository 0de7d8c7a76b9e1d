/*
 * Persists one flyer as a Realm record and collects the static lookups that turn a design number
 * into its parts. The record holds the flyer's lifecycle state, its design, a user-chosen custom
 * background with its upload fields, the generated image, the final flyer urls and a final video.
 * All of these are read and written through plain accessors that do no checking.
 * isUsingCustomImage and getRawCustomImagePathOrUrl choose between a local file and a remote url,
 * and isVideo builds on the first. The static methods map a design number to a view, a background
 * filename, a background resource, a thumbnail and a gallery name, each by its own switch or range
 * test; they also size the flyer stage to the screen and query stored flyers by state.
 */
package io.quarafen.quarafen.model;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.flyer.FlyerBase;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10001Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10002Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10003Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10004Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10005Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10006Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10007Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10008Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10009Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10010Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10011Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10012Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10013Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10014Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10015Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10016Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10017Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10018Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10019Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10020Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10021Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10022Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10023Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10024Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10025Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10026Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10027Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10028Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10029Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10030Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10031Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign10032Stella;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11001Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11002Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11003Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11004Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11005Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11006Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11007Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11008Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11009Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11010Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11011Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11012Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11013Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11014Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11015Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11016Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11017Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11018Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11019Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11020Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11021Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11022Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11023Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11024Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11025Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11026Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11027Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign11028Keep;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign12001Ever;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign12002Ever;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign12003Ever;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign12004Ever;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign12005Ever;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign12006Ever;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign12007Ever;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign12008Ever;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign12009Ever;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign15Birthday;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign17Chalk;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign19Stadium;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign1Palms;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign32SandwichBoard;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign33LiveMusic;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign36Anchor;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign37Sparkler2;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign39WaterJug;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign3Bottles;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign40Cupcake2;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign43Stadium2;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign48Burst;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign49Diagonal;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign4Beer;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign50Outdoors;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign51Fancy;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign53Burst2;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign54Diagonal2;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign55Outdoors2;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign56Blackout;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign59Handwritten;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign60LeftStrip;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign61Marker;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign62Boxed;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign63Outdoors3;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign64Bunting2;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign65Bauhaus;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign66Classy;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign67Diamonds;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign68Ellipse;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign69Laurel;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign70Scattered;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign71Classy2;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign72Laurel2;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign73Bauhaus2;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign74Diamonds2;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign75Ellipse2;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign76Scattered2;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign77Peony;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign78Astronaut;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign79PurpleDisco;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign80Guacamole;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign81VintagePalms;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign82Gifts;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign83BirthdayCake;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign84ConfettiToss;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign85Bokeh;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign8Custom;
import io.quarafen.quarafen.view.customview.flyer.FlyerDesign9Bunting;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Because it extends RealmObject, each instance field below is a stored column and the static
 * constants are not. Field names also serve as query keys: findPendingFlyers filters on "state" by
 * name. Renaming a field therefore changes the schema and silently breaks such string-based
 * queries.
 */
public class Flyer extends RealmObject {

    /**
     * Record identifier, assigned only through setId. No primary-key annotation is present, so
     * this class does not make Realm enforce its uniqueness.
     */
    private String id;

    /**
     * ID of the event that the flyer is associated to.
     */
    private String eventId;

    /**
     * State of the flyer. Must be one of:
     * <br>- {@link Flyer#STATE_INITIATED}
     * <br>- {@link Flyer#STATE_UPLOADING}
     * <br>- {@link Flyer#STATE_PENDING}
     * <br>- {@link Flyer#STATE_ACTIVE}
     */
    private String state;

    /**
     * Type of the flyer. Must be one of:
     * <br>- ImageFlyer
     * <br>- VideoFlyer
     */
    private String type;

    /**
     * Design number of the flyer.
     */
    private int designNumber;

    /**
     * Slug of the design
     */
    private String designSlug;

    /********************************************************************************
     * Properties for Custom Image
     ********************************************************************************/

    /**
     * Local path of the user-selected custom flyer background image.
     */
    private String customImageLocalPath;

    /**
     * Mime-type of the custom image.
     */
    private String customImageMimeType;

    /**
     * Signature of the custom image.
     */
    private long customImageSignature;

    /**
     * State of the custom image upload.
     * Must be one of {@link Flyer#STATE_PENDING}, {@link Flyer#STATE_UPLOADING},
     * or {@link Flyer#STATE_ACTIVE}.
     */
    private String customImageState;

    /**
     * Url to upload the custom image to.
     */
    private String customImageUploadUrl;

    /**
     * The public url of the uploaded custom image.
     */
    private String customImageUrl;

    /**
     * Boolean flag to indicate if the user has removed the custom image.
     */
    private boolean isCustomImageRemoved;

    /******************************************************************************
     * Properties for Generated Flyer
     *****************************************************************************/

    /**
     * Local path of the image-generated flyer
     */
    private String generatedFlyerLocalPath;
    /**
     * A second local image path kept beside generatedFlyerLocalPath. This class only stores and
     * returns it, and never checks that the file exists.
     */
    private String flyerPublicLocalPath;

    /**
     * Free-form state for the final flyer image. Unlike the documented state field, its setter
     * accepts any string, including null, without comparing it to the STATE_ constants.
     */
    private String finalFlyerState;
    /**
     * The public url, thumbnail url, the url named deprecated and the upload url are independent
     * strings. No method here derives one from another or clears them together, so each must be
     * kept current on its own.
     */
    private String finalFlyerUrl;
    private String finalFlyerThumbnailUrl;
    private String finalFlyerDeprecatedUrl;
    private String finalFlyerUploadUrl;

    /******************************************************************************
     * Properties for Video
     *****************************************************************************/

    private String videoFinalLocalPath;
    /**
     * Remote url of the final video, with its upload url below. Like the local video path, these
     * are only read and written through their accessors; isVideo consults none of them.
     */
    private String videoFinalUrl;
    private String videoFinalUploadUrl;

    /**************************************************************
     * CONSTANTS
     **************************************************************/

    /**
     * Default ratio of width/height of the flyer.
     */
    public static final float DEFAULT_RATIO = 0.5634f;
    public static final long DELAY_BEFORE_RE_UPLOAD = 600000L;

    /**
     * Export width of the generated flyer image.
     */
    public static final int EXPORT_WIDTH = 640;

    /**
     * Export height of the generated flyer image.
     */
    public static final int EXPORT_HEIGHT = 1138;

    /**************************************************************************
     * FLYER STATES
     *************************************************************************/

    /**
     * The object is being initiated in the local device's Realm DB. (Underlying data structure
     * to store the object may not have been fully initialized. Data in this object should
     * be treated as temporary).
     */
    public static final String STATE_INITIATED = "initiated";

    /**
     * The object has been successfully persisted in the local device's Realm DB
     * (or has completed other local operations such as local generation of flyer image), but
     * is not yet populated with data from the server
     * (or, for the case of image-generation, hasn't completed syncing with the server).
     */
    public static final String STATE_PENDING = "pending";

    /**
     * User is uploading the flyer image. Only applicable for Image Flyer object only.
     */
    public static final String STATE_UPLOADING = "uploading";

    /**
     * Object is containing valid data that has been persisted on the server, and is
     * retrieved successfully in the local device.
     */
    public static final String STATE_ACTIVE = "active";

    /**
     * A fresh record starts in STATE_INITIATED with the custom image marked as not removed. Realm
     * builds managed objects through a public no-argument constructor, so this one has to stay.
     */
    public Flyer() {
        this.isCustomImageRemoved = false;
        this.state = STATE_INITIATED;
    }

    /**
     * Sets the design number and clears the removed flag. It does not assign state, so state keeps
     * the Java default of null until setState is called.
     */
    public Flyer(int designNumber) {
        this.isCustomImageRemoved = false;
        this.designNumber = designNumber;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    /**
     * The default of 0 matches no case in the static lookups. For 0, getFlyerView and
     * getBackgroundFilename return null, getBackgroundResource and getThumbnailResource return 0,
     * and getGallery returns null.
     */
    public int getDesignNumber() {
        return designNumber;
    }

    public String getDesignSlug() {
        return designSlug;
    }

    /**
     * Stored independently of designNumber. Changing the slug does not change the number, and the
     * static lookups key on the number alone.
     */
    public void setDesignSlug(String slug) {
        this.designSlug = slug;
    }

    /**
     * A flyer typed "VideoFlyer" counts as an image flyer as soon as a custom image is present,
     * because the custom image takes priority. The type match is exact and case-sensitive, and a
     * null type gives false. Each call also touches the file system through isUsingCustomImage, so
     * the answer can change if the custom file is deleted.
     */
    public boolean isVideo() {
        return ("VideoFlyer".equals(getType()) && !isUsingCustomImage());
    }

    public String getState() {
        return state;
    }

    /**
     * Accepts any string; the STATE_ constants are a convention only. findPendingFlyers matches
     * STATE_PENDING exactly, so a flyer stored with another spelling or case never appears in that
     * query.
     */
    public void setState(String state) {
        this.state = state;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Changes only the number. type, designSlug and any generated image path keep their old
     * values, so a caller switching designs must update those separately.
     */
    public void setDesignNumber(int designNumber) {
        this.designNumber = designNumber;
    }

    public String getCustomImageLocalPath() {
        return customImageLocalPath;
    }

    /**
     * Storing a path does not copy or check the file. isUsingCustomImage and
     * getRawCustomImagePathOrUrl ignore this path whenever the file does not exist at the moment
     * they run.
     */
    public void setCustomImageLocalPath(String customImageLocalPath) {
        this.customImageLocalPath = customImageLocalPath;
    }

    public String getCustomImageMimeType() {
        return customImageMimeType;
    }

    public void setCustomImageMimeType(String customImageMimeType) {
        this.customImageMimeType = customImageMimeType;
    }

    public String getGeneratedFlyerLocalPath() {
        return generatedFlyerLocalPath;
    }

    /**
     * Stored as given. Unlike the custom image path, nothing in this class checks that this file
     * exists.
     */
    public void setGeneratedFlyerLocalPath(String generatedFlyerLocalPath) {
        this.generatedFlyerLocalPath = generatedFlyerLocalPath;
    }

    public String getFlyerPublicLocalPath() {
        return flyerPublicLocalPath;
    }

    public void setFlyerPublicLocalPath(String flyerPublicLocalPath) {
        this.flyerPublicLocalPath = flyerPublicLocalPath;
    }

    public String getFinalFlyerState() {
        return finalFlyerState;
    }

    public void setFinalFlyerState(String flyerState) {
        this.finalFlyerState = flyerState;
    }

    public String getFinalFlyerUrl() {
        return finalFlyerUrl;
    }

    public void setFinalFlyerUrl(String finalFlyerUrl) {
        this.finalFlyerUrl = finalFlyerUrl;
    }

    public String getFinalFlyerThumbnailUrl() {
        return finalFlyerThumbnailUrl;
    }

    public void setFinalFlyerThumbnailUrl(String finalFlyerThumbnailUrl) {
        this.finalFlyerThumbnailUrl = finalFlyerThumbnailUrl;
    }

    public String getFinalFlyerDeprecatedUrl() {
        return finalFlyerDeprecatedUrl;
    }

    public void setFinalFlyerDeprecatedUrl(String finalFlyerDeprecatedUrl) {
        this.finalFlyerDeprecatedUrl = finalFlyerDeprecatedUrl;
    }

    public String getFinalFlyerUploadUrl() {
        return finalFlyerUploadUrl;
    }

    public void setFinalFlyerUploadUrl(String finalFlyerUploadUrl) {
        this.finalFlyerUploadUrl = finalFlyerUploadUrl;
    }

    public String getCustomImageState() {
        return customImageState;
    }

    /**
     * Takes any string, like setState. The field's own doc limits it to three of the STATE_
     * constants, but this setter does not enforce that.
     */
    public void setCustomImageState(String state) {
        this.customImageState = state;
    }

    public String getCustomImageUrl() {
        return customImageUrl;
    }

    public void setCustomImageUrl(String customImageUrl) {
        this.customImageUrl = customImageUrl;
    }

    public String getCustomImageUploadUrl() {
        return customImageUploadUrl;
    }

    public void setCustomImageUploadUrl(String customImageUploadUrl) {
        this.customImageUploadUrl = customImageUploadUrl;
    }

    public boolean isCustomImageRemoved() {
        return isCustomImageRemoved;
    }

    /**
     * Only stores the flag. It neither clears customImageLocalPath nor customImageUrl, and
     * isUsingCustomImage never reads it. A flyer marked removed therefore still reports a custom
     * image until those fields are cleared.
     */
    public void setCustomImageRemoved(boolean customImageRemoved) {
        isCustomImageRemoved = customImageRemoved;
    }

    public long getCustomImageSignature() {
        return customImageSignature;
    }

    public void setCustomImageSignature(long signature) {
        this.customImageSignature = signature;
    }

    public String getVideoFinalLocalPath() {
        return videoFinalLocalPath;
    }

    /**
     * Stored as given. isVideo decides only from type and the custom image, never from this path.
     */
    public void setVideoFinalLocalPath(String videoFinalLocalPath) {
        this.videoFinalLocalPath = videoFinalLocalPath;
    }

    public String getVideoFinalUrl() {
        return videoFinalUrl;
    }

    public void setVideoFinalUrl(String videoFinalUrl) {
        this.videoFinalUrl = videoFinalUrl;
    }

    public String getVideoFinalUploadUrl() {
        return videoFinalUploadUrl;
    }

    public void setVideoFinalUploadUrl(String videoFinalUploadUrl) {
        this.videoFinalUploadUrl = videoFinalUploadUrl;
    }

    /**
     * Check if user has uploaded an image.
     *
     * @return `true` if user has uploaded a custom image; `false` otherwise.
     */
    public boolean isUsingCustomImage() {
        // The local path counts only when it passes TextUtils.safeNullCheck and its file exists
        // right now; otherwise the result rests on customImageUrl alone. For example, a stale
        // local path plus a set url still gives true. The two tests match those in
        // getRawCustomImagePathOrUrl, so this is true exactly when that method returns non-null.
        return (TextUtils.safeNullCheck(customImageLocalPath) &&
                (new File(customImageLocalPath)).exists()) || TextUtils.safeNullCheck(customImageUrl);
    }

    /**
     * Get the raw local path (or url) of the chosen custom flyer image.
     * <p/>
     * Returns the local path if it is set and the file exists, otherwise the remote url
     * if it is set.
     * <p/>
     * It will be `null` if neither is available.
     *
     * @return String the local path or url of the user-selected custom flyer image.
     */
    public String getRawCustomImagePathOrUrl() {
        // The local path wins over the url: when both are set and the file exists, the url is
        // never returned. The && short-circuits, so no File object is built unless the path passes
        // the check first.
        if (TextUtils.safeNullCheck(customImageLocalPath) && (new File(customImageLocalPath)).exists()) {
            return customImageLocalPath;
        } else if (TextUtils.safeNullCheck(customImageUrl)) {
            return customImageUrl;
        }

        // Returning null here is exactly the case in which isUsingCustomImage returns false.
        return null;
    }

    /**
     * Check if a flyer design number is supported by the app.
     *
     * @param context
     * @param number  flyer design number to check
     * @return supported or not
     */
    public static boolean isSupported(Context context, int number) {
        // A null context gives false rather than throwing. The supported set is the
        // R.array.supported_flyers integer array, read on every call and scanned in order. That
        // list is kept apart from the switch in getFlyerView, so adding a design means updating
        // both, and the other lookups too.
        if (context != null) {
            int[] ids = context.getResources().getIntArray(R.array.supported_flyers);
            // Duplicates in the array do no harm, because the loop returns on the first match.
            for (int flyer : ids) {
                if (number == flyer) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the flyer custom view corresponding the flyer number.
     *
     * @return null if the flyer number is not supported.
     */
    public static FlyerBase getFlyerView(Context context, int number) {
        // A null context returns null, and so does any number without a case, for example 2 or
        // 13000. Callers must check for null before using the view. Each call constructs a new
        // view, so two calls with the same number give two distinct instances.
        if (context != null) {
            // Case order carries no meaning in a Java switch, so the group from 48 to 85 matches
            // normally even though it sits after the 12000-range cases. Design 8 has a view here,
            // but getBackgroundResource and getThumbnailResource both return 0 for it.
            switch (number) {
                case 1:
                    return new FlyerDesign1Palms(context);
                case 3:
                    return new FlyerDesign3Bottles(context);
                case 4:
                    return new FlyerDesign4Beer(context);
                case 8:
                    return new FlyerDesign8Custom(context);
                case 9:
                    return new FlyerDesign9Bunting(context);
                case 15:
                    return new FlyerDesign15Birthday(context);
                case 17:
                    return new FlyerDesign17Chalk(context);
                case 19:
                    return new FlyerDesign19Stadium(context);
                case 32:
                    return new FlyerDesign32SandwichBoard(context);
                case 33:
                    return new FlyerDesign33LiveMusic(context);
                case 36:
                    return new FlyerDesign36Anchor(context);
                case 37:
                    return new FlyerDesign37Sparkler2(context);
                case 39:
                    return new FlyerDesign39WaterJug(context);
                case 40:
                    return new FlyerDesign40Cupcake2(context);
                case 43:
                    return new FlyerDesign43Stadium2(context);

                // ---------------------------------------------
                // FOR STELLA DOT
                // ---------------------------------------------
                case 10001:
                    // Numbers 10001 to 10032 map one-to-one to view classes, and getGallery files
                    // the whole 10000 to 10999 range under a single gallery name.
                    return new FlyerDesign10001Stella(context);
                case 10002:
                    return new FlyerDesign10002Stella(context);
                case 10003:
                    return new FlyerDesign10003Stella(context);
                case 10004:
                    return new FlyerDesign10004Stella(context);
                case 10005:
                    return new FlyerDesign10005Stella(context);
                case 10006:
                    return new FlyerDesign10006Stella(context);
                case 10007:
                    return new FlyerDesign10007Stella(context);
                case 10008:
                    return new FlyerDesign10008Stella(context);
                case 10009:
                    return new FlyerDesign10009Stella(context);
                case 10010:
                    return new FlyerDesign10010Stella(context);
                case 10011:
                    return new FlyerDesign10011Stella(context);
                case 10012:
                    return new FlyerDesign10012Stella(context);
                case 10013:
                    return new FlyerDesign10013Stella(context);
                case 10014:
                    return new FlyerDesign10014Stella(context);
                case 10015:
                    return new FlyerDesign10015Stella(context);
                case 10016:
                    return new FlyerDesign10016Stella(context);
                case 10017:
                    return new FlyerDesign10017Stella(context);
                case 10018:
                    return new FlyerDesign10018Stella(context);
                case 10019:
                    return new FlyerDesign10019Stella(context);
                case 10020:
                    return new FlyerDesign10020Stella(context);
                case 10021:
                    return new FlyerDesign10021Stella(context);
                case 10022:
                    return new FlyerDesign10022Stella(context);
                case 10023:
                    return new FlyerDesign10023Stella(context);
                case 10024:
                    return new FlyerDesign10024Stella(context);
                case 10025:
                    return new FlyerDesign10025Stella(context);
                case 10026:
                    return new FlyerDesign10026Stella(context);
                case 10027:
                    return new FlyerDesign10027Stella(context);
                case 10028:
                    return new FlyerDesign10028Stella(context);
                case 10029:
                    return new FlyerDesign10029Stella(context);
                case 10030:
                    return new FlyerDesign10030Stella(context);
                case 10031:
                    return new FlyerDesign10031Stella(context);
                case 10032:
                    return new FlyerDesign10032Stella(context);

                // ---------------------------------------------
                // FOR KEEP COLLECTIVE
                // ---------------------------------------------
                case 11001:
                    // Numbers 11001 to 11028 all have views here. getBackgroundFilename has no
                    // entry for 11013 or 11014, which getBackgroundResource maps to color
                    // resources.
                    return new FlyerDesign11001Keep(context);
                case 11002:
                    return new FlyerDesign11002Keep(context);
                case 11003:
                    return new FlyerDesign11003Keep(context);
                case 11004:
                    return new FlyerDesign11004Keep(context);
                case 11005:
                    return new FlyerDesign11005Keep(context);
                case 11006:
                    return new FlyerDesign11006Keep(context);
                case 11007:
                    return new FlyerDesign11007Keep(context);
                case 11008:
                    return new FlyerDesign11008Keep(context);
                case 11009:
                    return new FlyerDesign11009Keep(context);
                case 11010:
                    return new FlyerDesign11010Keep(context);
                case 11011:
                    return new FlyerDesign11011Keep(context);
                case 11012:
                    return new FlyerDesign11012Keep(context);
                case 11013:
                    return new FlyerDesign11013Keep(context);
                case 11014:
                    return new FlyerDesign11014Keep(context);
                case 11015:
                    return new FlyerDesign11015Keep(context);
                case 11016:
                    return new FlyerDesign11016Keep(context);
                case 11017:
                    return new FlyerDesign11017Keep(context);
                case 11018:
                    return new FlyerDesign11018Keep(context);
                case 11019:
                    return new FlyerDesign11019Keep(context);
                case 11020:
                    return new FlyerDesign11020Keep(context);
                case 11021:
                    return new FlyerDesign11021Keep(context);
                case 11022:
                    return new FlyerDesign11022Keep(context);
                case 11023:
                    return new FlyerDesign11023Keep(context);
                case 11024:
                    return new FlyerDesign11024Keep(context);
                case 11025:
                    return new FlyerDesign11025Keep(context);
                case 11026:
                    return new FlyerDesign11026Keep(context);
                case 11027:
                    return new FlyerDesign11027Keep(context);
                case 11028:
                    return new FlyerDesign11028Keep(context);

                // ---------------------------------------------
                // FOR EVER SKINCARE
                // ---------------------------------------------
                case 12001:
                    // 12009 is the highest number with a view. Numbers from 12010 up to 12999
                    // still get a gallery name from getGallery but return null here.
                    return new FlyerDesign12001Ever(context);
                case 12002:
                    return new FlyerDesign12002Ever(context);
                case 12003:
                    return new FlyerDesign12003Ever(context);
                case 12004:
                    return new FlyerDesign12004Ever(context);
                case 12005:
                    return new FlyerDesign12005Ever(context);
                case 12006:
                    return new FlyerDesign12006Ever(context);
                case 12007:
                    return new FlyerDesign12007Ever(context);
                case 12008:
                    return new FlyerDesign12008Ever(context);
                case 12009:
                    return new FlyerDesign12009Ever(context);
                // The cases from 48 through 85 are numbers below 10000, so getGallery puts them in
                // the default gallery even though they are listed after the 12000-range cases.
                case 48:
                    return new FlyerDesign48Burst(context);
                case 49:
                    return new FlyerDesign49Diagonal(context);
                case 50:
                    return new FlyerDesign50Outdoors(context);
                case 51:
                    return new FlyerDesign51Fancy(context);
                case 53:
                    return new FlyerDesign53Burst2(context);
                case 54:
                    return new FlyerDesign54Diagonal2(context);
                case 55:
                    return new FlyerDesign55Outdoors2(context);
                case 56:
                    return new FlyerDesign56Blackout(context);
                case 59:
                    return new FlyerDesign59Handwritten(context);
                case 60:
                    return new FlyerDesign60LeftStrip(context);
                case 61:
                    return new FlyerDesign61Marker(context);
                case 62:
                    return new FlyerDesign62Boxed(context);
                case 63:
                    return new FlyerDesign63Outdoors3(context);
                case 64:
                    return new FlyerDesign64Bunting2(context);
                case 65:
                    return new FlyerDesign65Bauhaus(context);
                case 66:
                    return new FlyerDesign66Classy(context);
                case 67:
                    return new FlyerDesign67Diamonds(context);
                case 68:
                    return new FlyerDesign68Ellipse(context);
                case 69:
                    return new FlyerDesign69Laurel(context);
                case 70:
                    return new FlyerDesign70Scattered(context);
                case 71:
                    return new FlyerDesign71Classy2(context);
                case 72:
                    return new FlyerDesign72Laurel2(context);
                case 73:
                    return new FlyerDesign73Bauhaus2(context);
                case 74:
                    return new FlyerDesign74Diamonds2(context);
                case 75:
                    return new FlyerDesign75Ellipse2(context);
                case 76:
                    return new FlyerDesign76Scattered2(context);
                case 77:
                    return new FlyerDesign77Peony(context);
                case 78:
                    return new FlyerDesign78Astronaut(context);
                case 79:
                    return new FlyerDesign79PurpleDisco(context);
                case 80:
                    return new FlyerDesign80Guacamole(context);
                case 81:
                    return new FlyerDesign81VintagePalms(context);
                case 82:
                    return new FlyerDesign82Gifts(context);
                case 83:
                    return new FlyerDesign83BirthdayCake(context);
                case 84:
                    return new FlyerDesign84ConfettiToss(context);
                case 85:
                    return new FlyerDesign85Bokeh(context);


            }
        }

        // no custom view for the flyer number yet
        return null;
    }


    /**
     * Calculates the optimized 9:16 dimensions of the flyer for the current display of the device.
     *
     * @param fullscreen Optional flag to indicate using full screen, else uses
     *                   screen dimension that excludes status bar.
     * @return flyer view dimensions
     */
    public static Point getOptimizedDimensionsForScreen(Context context, boolean fullscreen) {
        // Unlike isSupported and getFlyerView, this method has no null check on context. A null
        // context throws NullPointerException on its first use in either branch.
        Point displaySize = null;
        // Fullscreen measures the whole physical display. The other branch uses the resources'
        // display metrics minus a status bar height read from a dimension resource.
        if (fullscreen) {
            WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
            Display display = windowManager.getDefaultDisplay();
            displaySize = new Point();
            // getRealMetrics exists from API 17 (JELLY_BEAN_MR1) and reports the full display
            // size, including areas that system bars cover.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                DisplayMetrics realMetrics = new DisplayMetrics();
                display.getRealMetrics(realMetrics);

                displaySize.x = realMetrics.widthPixels;
                displaySize.y = realMetrics.heightPixels;
            } else {
                // raw size getters are hidden on older APIs, so they are looked up by reflection
                try {
                    // getMethod throws if either getter does not exist, and invoke can throw as
                    // well. Any exception lands in the catch, which overwrites both coordinates,
                    // so x and y always come from the same source.
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    Method mGetRawW = Display.class.getMethod("getRawWidth");
                    displaySize.x = (Integer) mGetRawW.invoke(display);
                    displaySize.y = (Integer) mGetRawH.invoke(display);
                } catch (Exception e) {
                    // The fallback uses the deprecated getWidth and getHeight, which may report
                    // less than the raw panel. The fullscreen stage can then come out smaller than
                    // on devices where the raw getters work.
                    displaySize.x = display.getWidth();
                    displaySize.y = display.getHeight();
                }
            }

        } else {
            // use screen dimension that excludes status bar
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // widthPixels and heightPixels are in pixels, the same unit as the status bar height
            // subtracted below.
            displaySize = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);

            // Need to remove size of status bar
            int statusbarHeight = (int) context.getResources().getDimension(R.dimen.status_bar_height);

            // getDimension returns pixels as a float, and the cast above truncates it; for
            // example, 72.75 becomes 72. Only the height shrinks, and the width stays at the full
            // metrics width.
            displaySize.y -= statusbarHeight;
        }

        // flyer ratio: 0.5634
        // screen ratio: 9:16 or 0.5625
        Point stageDimension = new Point();
        // The ratio is height over width, so 16/9 ≈ 1.778 marks a 9:16 screen. For a 1080 × 1848
        // area, 1848 / 1080 ≈ 1.711 takes the first branch; for 1080 × 2340, 2.167 takes the
        // second. An exact 9:16 area also goes to the second branch.
        float screenRatio = ((float) displaySize.y) / displaySize.x;
        if (screenRatio < (16f / 9f)) {
            // screen will touch the top/bottom edges of screen
            stageDimension.x = (int) (16 * (displaySize.y / 16f) * 9 / 16);
            stageDimension.y = displaySize.y;
        } else {
            // screen will touch the sides of screen
            stageDimension.y = (int) (displaySize.x * 16f / 9f);
            stageDimension.x = displaySize.x;
        }

        // A freshly built Point, separate from displaySize, so callers may modify it freely.
        return stageDimension;
    }

    /**
     * Same as the two-argument form with fullscreen false, so the status bar height from the
     * dimension resource is subtracted.
     */
    public static Point getOptimizedDimensionsForScreen(Context context) {
        return getOptimizedDimensionsForScreen(context, false);
    }

    /**
     * Find for any existing {@link Flyer} object in {@link Flyer#STATE_PENDING} state.
     *
     * @param db {@link Realm} database instance
     * @return List of all pending flyers; or null if the database is unavailable.
     */
    public static RealmResults<Flyer> findPendingFlyers(Realm db) {
        // A null or closed Realm gives null rather than an empty result, so callers must handle
        // both. The query names the field "state" and compares it exactly with STATE_PENDING. The
        // returned RealmResults is bound to db and its thread, and can only be used while db stays
        // open.
        if (db != null && !db.isClosed()) {
            return db.where(Flyer.class).equalTo("state", Flyer.STATE_PENDING).findAll();
        }

        return null;
    }

    /**
     * Given a flyer design number, get the background filename.
     *
     * @param number flyer design number
     * @return filename; or null if no existing filename for given design number.
     */
    public static String getBackgroundFilename(int number) {
        // Returns a name, not a resource id. Only 10001 to 10032, 11001 to 11012, 11015 to 11028
        // and 12001 to 12009 have entries, so every design below 10000 gets null. 11013 and 11014
        // also get null here; getBackgroundResource maps those two to color resources.
        switch (number) {
            case 10001:
                return "flyer_bg_10001_stella";
            case 10002:
                return "flyer_bg_10002_stella";
            case 10003:
                return "flyer_bg_10003_stella";
            case 10004:
                return "flyer_bg_10004_stella";
            case 10005:
                return "flyer_bg_10005_stella";
            case 10006:
                return "flyer_bg_10006_stella";
            case 10007:
                return "flyer_bg_10007_stella";
            case 10008:
                return "flyer_bg_10008_stella";
            case 10009:
                return "flyer_bg_10009_stella";
            case 10010:
                return "flyer_bg_10010_stella";
            case 10011:
                return "flyer_bg_10011_stella";
            case 10012:
                return "flyer_bg_10012_stella";
            case 10013:
                return "flyer_bg_10013_stella";
            case 10014:
                return "flyer_bg_10014_stella";
            case 10015:
                return "flyer_bg_10015_stella";
            case 10016:
                return "flyer_bg_10016_stella";
            case 10017:
                return "flyer_bg_10017_stella";
            case 10018:
                return "flyer_bg_10018_stella";
            case 10019:
                return "flyer_bg_10019_stella";
            case 10020:
                return "flyer_bg_10020_stella";
            case 10021:
                return "flyer_bg_10021_stella";
            case 10022:
                return "flyer_bg_10022_stella";
            case 10023:
                return "flyer_bg_10023_stella";
            case 10024:
                return "flyer_bg_10024_stella";
            case 10025:
                return "flyer_bg_10025_stella";
            case 10026:
                return "flyer_bg_10026_stella";
            case 10027:
                return "flyer_bg_10027_stella";
            case 10028:
                return "flyer_bg_10028_stella";
            case 10029:
                return "flyer_bg_10029_stella";
            case 10030:
                return "flyer_bg_10030_stella";
            case 10031:
                return "flyer_bg_10031_stella";
            case 10032:
                return "flyer_bg_10032_stella";

            case 11001:
                return "flyer_bg_11001_keep";
            case 11002:
                return "flyer_bg_11002_keep";
            case 11003:
                return "flyer_bg_11003_keep";
            case 11004:
                return "flyer_bg_11004_keep";
            case 11005:
                return "flyer_bg_11005_keep";
            case 11006:
                return "flyer_bg_11006_keep";
            case 11007:
                return "flyer_bg_11007_keep";
            case 11008:
                return "flyer_bg_11008_keep";
            case 11009:
                return "flyer_bg_11009_keep";
            case 11010:
                return "flyer_bg_11010_keep";
            case 11011:
                return "flyer_bg_11011_keep";
            case 11012:
                return "flyer_bg_11012_keep";
            case 11015:
                return "flyer_bg_11015_keep";
            case 11016:
                return "flyer_bg_11016_keep";
            case 11017:
                return "flyer_bg_11017_keep";
            case 11018:
                return "flyer_bg_11018_keep";
            case 11019:
                return "flyer_bg_11019_keep";
            case 11020:
                return "flyer_bg_11020_keep";
            case 11021:
                return "flyer_bg_11021_keep";
            case 11022:
                return "flyer_bg_11022_keep";
            case 11023:
                return "flyer_bg_11023_keep";
            case 11024:
                return "flyer_bg_11024_keep";
            case 11025:
                return "flyer_bg_11025_keep";
            case 11026:
                return "flyer_bg_11026_keep";
            case 11027:
                return "flyer_bg_11027_keep";
            case 11028:
                return "flyer_bg_11028_keep";

            case 12001:
                return "flyer_bg_12001_ever";
            case 12002:
                return "flyer_bg_12002_ever";
            case 12003:
                return "flyer_bg_12003_ever";
            case 12004:
                return "flyer_bg_12004_ever";
            case 12005:
                return "flyer_bg_12005_ever";
            case 12006:
                return "flyer_bg_12006_ever";
            case 12007:
                return "flyer_bg_12007_ever";
            case 12008:
                return "flyer_bg_12008_ever";
            case 12009:
                return "flyer_bg_12009_ever";


        }

        // null also covers zero, negative numbers and everything from 13000 up, where getGallery
        // still returns a gallery name.
        return null;
    }

    /**
     * Given a flyer design number, get the resource ID for its background (a drawable or a color).
     *
     * @param number flyer design number
     * @return resource ID; or 0 if there is none for the design number.
     */
    public static int getBackgroundResource(int number) {
        // Most cases return a drawable id, but 11013 and 11014 return color ids, so a caller must
        // treat the result by its resource type before loading it. Any number without a case,
        // including 8, which does have a view in getFlyerView, falls through to 0, and Android
        // never assigns 0 to a real resource.
        switch (number) {
            case 1:
                return R.drawable.flyer_bg_1_palms;
            case 3:
                return R.drawable.flyer_bg_3_bottles;
            case 4:
                return R.drawable.flyer_bg_4_beer;
            case 9:
                return R.drawable.flyer_bg_9_bunting;

            case 15:
                return R.drawable.flyer_bg_15_birthday;
            case 17:
                return R.drawable.flyer_bg_17_chalk;
            case 19:
                return R.drawable.flyer_bg_19_stadium;

            case 43:
                return R.drawable.flyer_bg_43_stadium2;

            case 32:
                return R.drawable.flyer_bg_32_sandwich_board;
            case 33:
                return R.drawable.flyer_bg_33_live_music;

            case 36:
                return R.drawable.flyer_bg_36_anchor;
            case 37:
                return R.drawable.flyer_bg_37_sparkler2;
            case 39:
                return R.drawable.flyer_bg_39_water_jug;
            case 40:
                return R.drawable.flyer_bg_40_cupcake2;

            case 48:
                return R.drawable.flyer_bg_48_burst;
            case 49:
                return R.drawable.flyer_bg_49_diagonal;
            case 50:
                return R.drawable.flyer_bg_50_outdoors;
            case 51:
                return R.drawable.flyer_bg_51_fancy;

            case 53:
                return R.drawable.flyer_bg_53_burst2;
            case 54:
                return R.drawable.flyer_bg_54_diagonal2;
            case 55:
                return R.drawable.flyer_bg_55_outdoors2;
            case 56:
                return R.drawable.flyer_bg_56_blackout;

            case 59:
                return R.drawable.flyer_bg_59_handwritten;
            case 60:
                return R.drawable.flyer_bg_60_left_strip;
            case 61:
                return R.drawable.flyer_bg_61_marker;
            case 62:
                return R.drawable.flyer_bg_62_boxed;
            case 63:
                return R.drawable.flyer_bg_63_outdoors3;
            case 64:
                return R.drawable.flyer_bg_64_bunting2;
            case 65:
                return R.drawable.flyer_bg_65_bauhaus;
            case 66:
                return R.drawable.flyer_bg_66_classy;

            case 67:
                return R.drawable.flyer_bg_67_diamonds;
            case 68:
                return R.drawable.flyer_bg_68_ellipse;
            case 69:
                return R.drawable.flyer_bg_69_laurel;
            case 70:
                return R.drawable.flyer_bg_70_scattered;
            case 71:
                return R.drawable.flyer_bg_71_classy2;
            case 72:
                return R.drawable.flyer_bg_72_laurel2;
            case 73:
                return R.drawable.flyer_bg_73_bauhaus_2;
            case 74:
                return R.drawable.flyer_bg_74_diamonds_2;
            case 75:
                return R.drawable.flyer_bg_75_ellipse2;
            case 76:
                return R.drawable.flyer_bg_76_scattered2;

            case 77:
                return R.drawable.flyer_bg_77_peony;
            case 78:
                return R.drawable.flyer_bg_78_astronaut;
            case 79:
                return R.drawable.flyer_bg_79_purple_disco;
            case 80:
                return R.drawable.flyer_bg_80_guacamole;
            case 81:
                return R.drawable.flyer_bg_81_vintage_palms;
            case 82:
                return R.drawable.flyer_bg_82_gifts;
            case 83:
                return R.drawable.flyer_bg_83_birthday_cake;
            case 84:
                return R.drawable.flyer_bg_84_confetti_toss;
            case 85:
                return R.drawable.flyer_bg_85_bokeh;

            case 10001:
                return R.drawable.flyer_bg_10001_stella;
            case 10002:
                return R.drawable.flyer_bg_10002_stella;
            case 10003:
                return R.drawable.flyer_bg_10003_stella;
            case 10004:
                return R.drawable.flyer_bg_10004_stella;
            case 10005:
                return R.drawable.flyer_bg_10005_stella;
            case 10006:
                return R.drawable.flyer_bg_10006_stella;
            case 10007:
                return R.drawable.flyer_bg_10007_stella;
            case 10008:
                return R.drawable.flyer_bg_10008_stella;
            case 10009:
                return R.drawable.flyer_bg_10009_stella;
            case 10010:
                return R.drawable.flyer_bg_10010_stella;
            case 10011:
                return R.drawable.flyer_bg_10011_stella;
            case 10012:
                return R.drawable.flyer_bg_10012_stella;
            case 10013:
                return R.drawable.flyer_bg_10013_stella;
            case 10014:
                return R.drawable.flyer_bg_10014_stella;
            case 10015:
                return R.drawable.flyer_bg_10015_stella;
            case 10016:
                return R.drawable.flyer_bg_10016_stella;
            case 10017:
                return R.drawable.flyer_bg_10017_stella;
            case 10018:
                return R.drawable.flyer_bg_10018_stella;
            case 10019:
                return R.drawable.flyer_bg_10019_stella;
            case 10020:
                return R.drawable.flyer_bg_10020_stella;
            case 10021:
                return R.drawable.flyer_bg_10021_stella;
            case 10022:
                return R.drawable.flyer_bg_10022_stella;
            case 10023:
                return R.drawable.flyer_bg_10023_stella;
            case 10024:
                return R.drawable.flyer_bg_10024_stella;
            case 10025:
                return R.drawable.flyer_bg_10025_stella;
            case 10026:
                return R.drawable.flyer_bg_10026_stella;
            case 10027:
                return R.drawable.flyer_bg_10027_stella;
            case 10028:
                return R.drawable.flyer_bg_10028_stella;
            case 10029:
                return R.drawable.flyer_bg_10029_stella;
            case 10030:
                return R.drawable.flyer_bg_10030_stella;
            case 10031:
                return R.drawable.flyer_bg_10031_stella;
            case 10032:
                return R.drawable.flyer_bg_10032_stella;

            case 11001:
                return R.drawable.flyer_bg_11001_keep;
            case 11002:
                return R.drawable.flyer_bg_11002_keep;
            case 11003:
                return R.drawable.flyer_bg_11003_keep;
            case 11004:
                return R.drawable.flyer_bg_11004_keep;
            case 11005:
                return R.drawable.flyer_bg_11005_keep;
            case 11006:
                return R.drawable.flyer_bg_11006_keep;
            case 11007:
                return R.drawable.flyer_bg_11007_keep;
            case 11008:
                return R.drawable.flyer_bg_11008_keep;
            case 11009:
                return R.drawable.flyer_bg_11009_keep;
            case 11010:
                return R.drawable.flyer_bg_11010_keep;
            case 11011:
                return R.drawable.flyer_bg_11011_keep;
            case 11012:
                return R.drawable.flyer_bg_11012_keep;
            case 11013:
                // A color resource rather than a drawable, like the 11014 case below. Loading it
                // as a drawable needs a path that accepts color ids.
                return R.color.orange_keep;
            case 11014:
                return R.color.black_keep;
            case 11015:
                return R.drawable.flyer_bg_11015_keep;
            case 11016:
                return R.drawable.flyer_bg_11016_keep;
            case 11017:
                return R.drawable.flyer_bg_11017_keep;
            case 11018:
                return R.drawable.flyer_bg_11018_keep;
            case 11019:
                return R.drawable.flyer_bg_11019_keep;
            case 11020:
                return R.drawable.flyer_bg_11020_keep;
            case 11021:
                return R.drawable.flyer_bg_11021_keep;
            case 11022:
                return R.drawable.flyer_bg_11022_keep;
            case 11023:
                return R.drawable.flyer_bg_11023_keep;
            case 11024:
                return R.drawable.flyer_bg_11024_keep;
            case 11025:
                return R.drawable.flyer_bg_11025_keep;
            case 11026:
                return R.drawable.flyer_bg_11026_keep;
            case 11027:
                return R.drawable.flyer_bg_11027_keep;
            case 11028:
                return R.drawable.flyer_bg_11028_keep;

            case 12001:
                return R.drawable.flyer_bg_12001_ever;
            case 12002:
                return R.drawable.flyer_bg_12002_ever;
            case 12003:
                return R.drawable.flyer_bg_12003_ever;
            case 12004:
                return R.drawable.flyer_bg_12004_ever;
            case 12005:
                return R.drawable.flyer_bg_12005_ever;
            case 12006:
                return R.drawable.flyer_bg_12006_ever;
            case 12007:
                return R.drawable.flyer_bg_12007_ever;
            case 12008:
                return R.drawable.flyer_bg_12008_ever;
            case 12009:
                return R.drawable.flyer_bg_12009_ever;
        }

        return 0;
    }

    /**
     * Given a flyer design number, get the gallery for the design.
     *
     * @param number valid flyer design number
     * @return gallery name for the design; or `null` if the number is invalid.
     */
    public static String getGallery(int number) {
        // Zero and negative numbers give null, including the default design number 0. Positive
        // numbers are bucketed with the checks in ascending order, so each branch only needs an
        // upper bound.
        if (number <= 0) {
            return null;
        } else if (number < 10000) {
            // Example: 85 passes number < 10000 and gets the default gallery. 10032 fails that
            // test and passes number < 11000, and 11005 passes only the third test.
            return "quarafen";
        } else if (number < 11000) {
            return "stella_dot";
        } else if (number < 12000) {
            return "keep_collective";
        } else if (number < 13000) {
            return "ever_skincare";
        }

        // Numbers of 13000 and above fall through to the same default name as 1 to 9999, so a
        // positive number never yields null here.
        return "quarafen";
    }

    /**
     * Given a flyer design number, get the drawable resource ID for its thumbnail image.
     *
     * @param number flyer design number
     * @return drawable resource ID; or 0 if there is none for the design number.
     */
    public static int getThumbnailResource(int number) {
        // Fewer designs have thumbnails than backgrounds. Besides every number of 10000 and above,
        // designs 8, 19, 48 to 50 and 63 to 69 have no case here and give 0, so a caller showing a
        // thumbnail needs its own handling for 0.
        switch (number) {
            case 1:
                return R.drawable.flyer_bg_thumb_1_palms;
            case 3:
                return R.drawable.flyer_bg_thumb_3_bottles;
            case 15:
                return R.drawable.flyer_bg_thumb_15_birthday;
            case 17:
                return R.drawable.flyer_bg_thumb_17_chalk;
            case 43:
                return R.drawable.flyer_bg_thumb_43_stadium_2;

            case 4:
                return R.drawable.flyer_bg_thumb_4_beer;
            case 32:
                return R.drawable.flyer_bg_thumb_32_sandwich_board;
            case 33:
                return R.drawable.flyer_bg_thumb_33_live_music;

            case 36:
                return R.drawable.flyer_bg_thumb_36_anchor;
            case 37:
                return R.drawable.flyer_bg_thumb_37_sparkler_2;
            case 39:
                return R.drawable.flyer_bg_thumb_39_water_jug;
            case 40:
                return R.drawable.flyer_bg_thumb_40_cupcake_2;

            case 9:
                return R.drawable.flyer_bg_thumb_9_bunting;

            case 51:
                return R.drawable.flyer_bg_thumb_51_fancy;

            case 53:
                return R.drawable.flyer_bg_thumb_53_burst_2;
            case 54:
                return R.drawable.flyer_bg_thumb_54_diagonal_2;
            case 55:
                return R.drawable.flyer_bg_thumb_55_outdoors_2;
            case 56:
                return R.drawable.flyer_bg_thumb_56_blackout_1;

            case 59:
                return R.drawable.flyer_bg_thumb_59_handwritten_1;
            case 60:
                return R.drawable.flyer_bg_thumb_60_left_strip;
            case 61:
                return R.drawable.flyer_bg_thumb_61_marker;
            case 62:
                return R.drawable.flyer_bg_thumb_62_boxed;

            case 70:
                return R.drawable.flyer_bg_thumb_70_scattered_1;
            case 71:
                return R.drawable.flyer_bg_thumb_71_classy_2;
            case 72:
                return R.drawable.flyer_bg_thumb_72_laurel_2;
            case 73:
                return R.drawable.flyer_bg_thumb_73_bauhaus_2;
            case 74:
                return R.drawable.flyer_bg_thumb_74_diamonds_2;
            case 75:
                return R.drawable.flyer_bg_thumb_75_ellipse_2;
            case 76:
                return R.drawable.flyer_bg_thumb_76_scattered_2;

            case 77:
                return R.drawable.flyer_bg_thumb_77_peony;
            case 78:
                return R.drawable.flyer_bg_thumb_78_astronaut;
            case 79:
                return R.drawable.flyer_bg_thumb_79_purple_disco;
            case 80:
                return R.drawable.flyer_bg_thumb_80_guacamole;
            case 81:
                return R.drawable.flyer_bg_thumb_81_vintage_palms;
            case 82:
                return R.drawable.flyer_bg_thumb_82_gifts;
            case 83:
                return R.drawable.flyer_bg_thumb_83_bithday_cake;
            case 84:
                return R.drawable.flyer_bg_thumb_84_confetti_toss;
            case 85:
                return R.drawable.flyer_bg_thumb_85_bokeh;
        }

        // 0 comes back for every number without a case, which includes all numbers of 10000 and
        // above, zero and negatives.
        return 0;
    }

}
