/*
 * Stores one link preview as a Realm record keyed by its id. It holds the owning message id, the
 * link itself, and the text, service, favicon and image data needed to draw the preview. Callers
 * fill it through the setters and fetch it again with findById. Accessors route through
 * realmGet$/realmSet$ so a managed proxy can reach the database. Outside those methods there is no
 * setter for id and no getter for messageId or serviceUrl.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.ChatMessageLinkRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The preview of a link posted in a chat message (title, description, service, favicon and
 * image), stored in Realm under the server's link preview id.
 */
public class ChatMessageLink extends RealmObject implements ChatMessageLinkRealmProxyInterface {

    /**
     * Realm keeps this key unique, so findById returns at most one preview. Only realmSet$id
     * assigns it, since no plain setter exists.
     */
    @PrimaryKey
    private String id;
    /**
     * messageId ties the preview to its chat message, but the only lookup here is by the preview's
     * own id.
     */
    private String messageId;
    private String url;
    private String title;
    private String description;
    private String serviceName;
    private String serviceUrl;
    private String faviconUrl;
    private String imageUrl;
    /**
     * Image width / height, or 0 when the size is unknown.
     */
    private float imageRatio;

    public void setMessageId(String messageId) {
        realmSet$messageId(messageId);
    }

    public String getUrl() {
        return realmGet$url();
    }

    public void setUrl(String url) {
        realmSet$url(url);
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public String getDescription() {
        return realmGet$description();
    }

    public void setDescription(String description) {
        realmSet$description(description);
    }

    public String getServiceName() {
        return realmGet$serviceName();
    }

    public void setServiceName(String serviceName) {
        realmSet$serviceName(serviceName);
    }

    public void setServiceUrl(String serviceUrl) {
        realmSet$serviceUrl(serviceUrl);
    }

    public String getFaviconUrl() {
        return realmGet$faviconUrl();
    }

    public void setFaviconUrl(String faviconUrl) {
        realmSet$faviconUrl(faviconUrl);
    }

    public String getImageUrl() {
        return realmGet$imageUrl();
    }

    public void setImageUrl(String imageUrl) {
        realmSet$imageUrl(imageUrl);
    }

    /**
     * Check for 0 before dividing a width by this value to get a height; with 2.0, a width of 1200
     * gives 600.
     */
    public float getImageRatio() {
        return realmGet$imageRatio();
    }

    public void setImageRatio(float imageRatio) {
        realmSet$imageRatio(imageRatio);
    }

    /**
     * Returns null on a null or closed realm, on an id failing safeNullCheck, or when no link has
     * this id.
     */
    public static ChatMessageLink findById(String linkId, Realm realm) {
        // A closed Realm throws on a query, so this guard returns null first. findFirst() gives
        // null by itself when no row has the id.
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(linkId)) return null;

        // The returned preview is a live object tied to this realm and its thread.
        return realm.where(ChatMessageLink.class)
                .equalTo("id", linkId)
                .findFirst();
    }

    /**
     * These methods touch the fields only for an unmanaged instance. A managed proxy overrides
     * them to work on the stored row.
     */
    @Override
    public String realmGet$imageUrl() {
        return imageUrl;
    }

    @Override
    public String realmGet$faviconUrl() {
        return faviconUrl;
    }

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public String realmGet$url() {
        return url;
    }

    @Override
    public String realmGet$serviceName() {
        return serviceName;
    }

    @Override
    public String realmGet$messageId() {
        return messageId;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public float realmGet$imageRatio() {
        return imageRatio;
    }

    @Override
    public String realmGet$serviceUrl() {
        return serviceUrl;
    }

    @Override
    public void realmSet$imageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public void realmSet$faviconUrl(String faviconUrl) {
        this.faviconUrl = faviconUrl;
    }

    @Override
    public void realmSet$description(String description) {
        this.description = description;
    }

    @Override
    public void realmSet$url(String url) {
        this.url = url;
    }

    @Override
    public void realmSet$serviceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public void realmSet$messageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public void realmSet$imageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    @Override
    public void realmSet$serviceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }
}
