package io.quarafen.quarafen.model;

import android.content.Context;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.FlyerDesignRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

/**
 * A flyer design offered by the server, stored in Realm under its design number. The slugs name
 * the app's own layout, image, video and filter resources for the design; gallery and position
 * place it in the picker. status is "active", "locked" (premium) or "disabled" (not offered).
 */
public class FlyerDesign extends RealmObject implements FlyerDesignRealmProxyInterface {

    @PrimaryKey
    private int id;
    private String slug;
    private String layoutSlug;
    private String imageBgSlug;
    private String imageOverlaySlug;
    private String videoBgSlug;
    private String videoOverlaySlug;
    private String videoOverlayShader;
    private String filter;
    private String defaultType;
    private int position;
    private String gallery;
    private String status;

    public int getId() {
        return realmGet$id();
    }

    public void setSlug(String slug) {
        realmSet$slug(slug);
    }

    public void setLayoutSlug(String layoutSlug) {
        realmSet$layoutSlug(layoutSlug);
    }

    public void setImageBgSlug(String imageBgSlug) {
        realmSet$imageBgSlug(imageBgSlug);
    }

    public void setImageOverlaySlug(String imageOverlaySlug) {
        realmSet$imageOverlaySlug(imageOverlaySlug);
    }

    public String getVideoBgSlug() {
        return realmGet$videoBgSlug();
    }

    public void setVideoBgSlug(String videoBgSlug) {
        realmSet$videoBgSlug(videoBgSlug);
    }

    public void setVideoOverlaySlug(String videoOverlaySlug) {
        realmSet$videoOverlaySlug(videoOverlaySlug);
    }

    public void setVideoOverlayShader(String videoOverlayShader) {
        realmSet$videoOverlayShader(videoOverlayShader);
    }

    public void setFilter(String filter) {
        realmSet$filter(filter);
    }

    public void setDefaultType(String defaultType) {
        realmSet$defaultType(defaultType);
    }

    public int getPosition() {
        return realmGet$position();
    }

    public void setPosition(int position) {
        realmSet$position(position);
    }

    public void setGallery(String gallery) {
        realmSet$gallery(gallery);
    }

    public void setStatus(String status) {
        realmSet$status(status);
    }

    /**
     * Premium designs are locked until the event's plan allows them.
     */
    public boolean isLocked() {
        return "locked".equals(realmGet$status());
    }

    /**
     * A design makes a video flyer when it has a video background that the app ships as a raw
     * resource, unless the flyer uses the user's own photo as background.
     */
    public boolean isVideo(Flyer flyer, Context context) {
        return context != null && TextUtils.safeNullCheck(realmGet$videoBgSlug())
                && context.getResources().getIdentifier(realmGet$videoBgSlug(), "raw", context.getPackageName()) != 0
                && (flyer == null || !flyer.isUsingCustomImage());
    }

    /**
     * Returns null on a null or closed realm, or when no design has this number.
     */
    public static FlyerDesign findById(int designNumber, Realm realm) {
        if (realm == null || realm.isClosed()) return null;

        return realm.where(FlyerDesign.class)
                .equalTo("id", designNumber)
                .findFirst();
    }

    /**
     * Every design that is offered (not disabled), by position. Returns null on a null or closed
     * realm.
     */
    public static RealmResults<FlyerDesign> findAllSorted(Realm realm) {
        if (realm == null || realm.isClosed()) return null;

        return realm.where(FlyerDesign.class)
                .notEqualTo("status", "disabled")
                .findAllSorted("position", Sort.ASCENDING);
    }

    /**
     * The offered designs of one gallery, by position. Returns null on a null or closed realm.
     */
    public static RealmResults<FlyerDesign> findAllSortedByGallery(String gallery, Realm realm) {
        if (realm == null || realm.isClosed()) return null;

        return realm.where(FlyerDesign.class)
                .equalTo("gallery", gallery)
                .notEqualTo("status", "disabled")
                .findAllSorted("position", Sort.ASCENDING);
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public String realmGet$slug() {
        return slug;
    }

    @Override
    public void realmSet$slug(String slug) {
        this.slug = slug;
    }

    @Override
    public String realmGet$layoutSlug() {
        return layoutSlug;
    }

    @Override
    public void realmSet$layoutSlug(String layoutSlug) {
        this.layoutSlug = layoutSlug;
    }

    @Override
    public String realmGet$imageBgSlug() {
        return imageBgSlug;
    }

    @Override
    public void realmSet$imageBgSlug(String imageBgSlug) {
        this.imageBgSlug = imageBgSlug;
    }

    @Override
    public String realmGet$imageOverlaySlug() {
        return imageOverlaySlug;
    }

    @Override
    public void realmSet$imageOverlaySlug(String imageOverlaySlug) {
        this.imageOverlaySlug = imageOverlaySlug;
    }

    @Override
    public String realmGet$videoBgSlug() {
        return videoBgSlug;
    }

    @Override
    public void realmSet$videoBgSlug(String videoBgSlug) {
        this.videoBgSlug = videoBgSlug;
    }

    @Override
    public String realmGet$videoOverlaySlug() {
        return videoOverlaySlug;
    }

    @Override
    public void realmSet$videoOverlaySlug(String videoOverlaySlug) {
        this.videoOverlaySlug = videoOverlaySlug;
    }

    @Override
    public String realmGet$videoOverlayShader() {
        return videoOverlayShader;
    }

    @Override
    public void realmSet$videoOverlayShader(String videoOverlayShader) {
        this.videoOverlayShader = videoOverlayShader;
    }

    @Override
    public String realmGet$filter() {
        return filter;
    }

    @Override
    public void realmSet$filter(String filter) {
        this.filter = filter;
    }

    @Override
    public String realmGet$defaultType() {
        return defaultType;
    }

    @Override
    public void realmSet$defaultType(String defaultType) {
        this.defaultType = defaultType;
    }

    @Override
    public int realmGet$position() {
        return position;
    }

    @Override
    public void realmSet$position(int position) {
        this.position = position;
    }

    @Override
    public String realmGet$gallery() {
        return gallery;
    }

    @Override
    public void realmSet$gallery(String gallery) {
        this.gallery = gallery;
    }

    @Override
    public String realmGet$status() {
        return status;
    }

    @Override
    public void realmSet$status(String status) {
        this.status = status;
    }
}
