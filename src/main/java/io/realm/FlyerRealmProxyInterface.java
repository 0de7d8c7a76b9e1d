/*
 * Accessors for a stored flyer, tied to an event through eventId. Most fields are strings in
 * groups: the final flyer (thumbnail, URL, deprecated URL, upload URL, state), the local paths,
 * the final video (URL, local path, upload URL) and a custom image (URL, local path, upload URL,
 * MIME type, state). The int designNumber, the boolean isCustomImageRemoved and the long
 * customImageSignature are the only fields that are not strings.
 */
package io.realm;

public interface FlyerRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$eventId();
    public void realmSet$eventId(String value);
    public String realmGet$type();
    public void realmSet$type(String value);
    public String realmGet$state();
    public void realmSet$state(String value);
    public String realmGet$designSlug();
    public void realmSet$designSlug(String value);
    public int realmGet$designNumber();
    public void realmSet$designNumber(int value);
    public String realmGet$finalFlyerThumbnailUrl();
    public void realmSet$finalFlyerThumbnailUrl(String value);
    public String realmGet$finalFlyerUrl();
    public void realmSet$finalFlyerUrl(String value);
    public String realmGet$finalFlyerDeprecatedUrl();
    public void realmSet$finalFlyerDeprecatedUrl(String value);
    public String realmGet$finalFlyerUploadUrl();
    public void realmSet$finalFlyerUploadUrl(String value);
    public String realmGet$finalFlyerState();
    public void realmSet$finalFlyerState(String value);
    /**
     * flyerPublicLocalPath, generatedFlyerLocalPath, videoFinalLocalPath and customImageLocalPath
     * hold file paths as plain strings next to the URL fields. These accessors keep no link
     * between a path and its URL.
     */
    public String realmGet$flyerPublicLocalPath();
    public void realmSet$flyerPublicLocalPath(String value);
    public String realmGet$generatedFlyerLocalPath();
    public void realmSet$generatedFlyerLocalPath(String value);
    public String realmGet$videoFinalUrl();
    public void realmSet$videoFinalUrl(String value);
    public String realmGet$videoFinalLocalPath();
    public void realmSet$videoFinalLocalPath(String value);
    public String realmGet$videoFinalUploadUrl();
    public void realmSet$videoFinalUploadUrl(String value);
    public String realmGet$customImageUrl();
    public void realmSet$customImageUrl(String value);
    public String realmGet$customImageLocalPath();
    public void realmSet$customImageLocalPath(String value);
    public String realmGet$customImageUploadUrl();
    public void realmSet$customImageUploadUrl(String value);
    public String realmGet$customImageMimeType();
    public void realmSet$customImageMimeType(String value);
    public String realmGet$customImageState();
    public void realmSet$customImageState(String value);
    public boolean realmGet$isCustomImageRemoved();
    public void realmSet$isCustomImageRemoved(boolean value);
    /**
     * customImageSignature is a primitive long, so it reads 0 until it is set and cannot be null.
     */
    public long realmGet$customImageSignature();
    public void realmSet$customImageSignature(long value);
}
