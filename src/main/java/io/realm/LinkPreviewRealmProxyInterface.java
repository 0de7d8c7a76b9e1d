/*
 * Accessors for a stored link preview: a string id, image URL, title link, description and service
 * link, plus an int sort_order that reads 0 when unset.
 */
package io.realm;

public interface LinkPreviewRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public int realmGet$sort_order();
    public void realmSet$sort_order(int value);
    public String realmGet$image_url();
    public void realmSet$image_url(String value);
    public String realmGet$title_link();
    public void realmSet$title_link(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public String realmGet$service_link();
    public void realmSet$service_link(String value);
}
