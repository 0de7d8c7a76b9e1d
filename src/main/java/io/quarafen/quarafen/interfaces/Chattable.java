package io.quarafen.quarafen.interfaces;

/**
 * Host of a chat screen; the chat fragment sets its toolbar texts and hands pending locations through it.
 */
public interface Chattable {
    void setToolbarTitle(String title);

    void setToolbarSubtitle(String subtitle);

    void notifyPendingLocation();
}
