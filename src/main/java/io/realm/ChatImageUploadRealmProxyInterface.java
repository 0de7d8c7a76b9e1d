/*
 * Declares paired accessors for a stored image upload record: file and MIME details, the state
 * String, the URLs involved, and a retry counter with the time of the last try.
 */
package io.realm;

public interface ChatImageUploadRealmProxyInterface {
    public String realmGet$filePath();
    public String realmGet$state();
    public String realmGet$uploadUrl();
    public String realmGet$imageLargeUrl();
    public String realmGet$imageThumbnailUrl();
    public String realmGet$mimeType();
    public String realmGet$id();
    /**
     * lastTry is a long and retryCount an int; both are primitive, so they can be compared or
     * incremented without a null check.
     */
    public long realmGet$lastTry();
    public String realmGet$callbackUrl();
    public String realmGet$commentId();
    public int realmGet$retryCount();
    public void realmSet$filePath(String value);
    public void realmSet$state(String value);
    public void realmSet$uploadUrl(String value);
    public void realmSet$imageLargeUrl(String value);
    public void realmSet$imageThumbnailUrl(String value);
    public void realmSet$mimeType(String value);
    public void realmSet$id(String value);
    public void realmSet$lastTry(long value);
    public void realmSet$callbackUrl(String value);
    public void realmSet$commentId(String value);
    public void realmSet$retryCount(int value);
}
