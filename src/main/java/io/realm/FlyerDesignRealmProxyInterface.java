/*
 * Accessors for a stored flyer design record, one getter/setter pair per persisted field. Apart
 * from the int id and the int position, every field is a string: slugs for the layout and the
 * image and video background and overlay layers, a video overlay shader, a filter, a default type,
 * a gallery and a status.
 */
package io.realm;

public interface FlyerDesignRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$slug();
    public void realmSet$slug(String value);
    public String realmGet$layoutSlug();
    public void realmSet$layoutSlug(String value);
    public String realmGet$imageBgSlug();
    public void realmSet$imageBgSlug(String value);
    public String realmGet$imageOverlaySlug();
    public void realmSet$imageOverlaySlug(String value);
    public String realmGet$videoBgSlug();
    public void realmSet$videoBgSlug(String value);
    public String realmGet$videoOverlaySlug();
    public void realmSet$videoOverlaySlug(String value);
    public String realmGet$videoOverlayShader();
    public void realmSet$videoOverlayShader(String value);
    public String realmGet$filter();
    public void realmSet$filter(String value);
    public String realmGet$defaultType();
    public void realmSet$defaultType(String value);
    /**
     * position is a primitive int, so it can never be null and reads 0 until it is set.
     */
    public int realmGet$position();
    public void realmSet$position(int value);
    public String realmGet$gallery();
    public void realmSet$gallery(String value);
    public String realmGet$status();
    public void realmSet$status(String value);
}
