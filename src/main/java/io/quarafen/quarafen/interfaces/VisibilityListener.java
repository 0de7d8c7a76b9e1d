package io.quarafen.quarafen.interfaces;

/**
 * Tells a page whether it is now shown or hidden.
 */
public interface VisibilityListener {
    void visibilityHasChanged(boolean visible);
}
