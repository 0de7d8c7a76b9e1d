package io.quarafen.quarafen.interfaces;

/**
 * Host of the flyer design step (create and edit event screens).
 */
public interface DesignStepListener {
    void setNextEnabled(boolean enabled);

    void setToolbarTitle(String title, boolean showIcon, BoolClickListener listener);

    void setGalleriesAreVisible(boolean show);

    boolean shouldGenerateThumbnails();

    void shouldGenerateThumbnails(boolean generate);

    void showDesignFullscreen(boolean visible, int designNumber, String gallery);
}
