/*
 * Declares paired accessors for a stored message link record carrying a URL with its title,
 * description, image, favicon and service fields.
 */
package io.realm;

public interface ChatMessageLinkRealmProxyInterface {
    public String realmGet$imageUrl();
    public String realmGet$faviconUrl();
    public String realmGet$description();
    public String realmGet$url();
    public String realmGet$serviceName();
    /**
     * messageId is a plain String, not a link, so the tie to its message rests on matching ids.
     */
    public String realmGet$messageId();
    public String realmGet$id();
    public String realmGet$title();
    /**
     * imageRatio is a primitive float, so it cannot be null.
     */
    public float realmGet$imageRatio();
    public String realmGet$serviceUrl();
    public void realmSet$imageUrl(String value);
    public void realmSet$faviconUrl(String value);
    public void realmSet$description(String value);
    public void realmSet$url(String value);
    public void realmSet$serviceName(String value);
    public void realmSet$messageId(String value);
    public void realmSet$id(String value);
    public void realmSet$title(String value);
    public void realmSet$imageRatio(float value);
    public void realmSet$serviceUrl(String value);
}
