/*
 * Bare callback with no arguments, invoked through its single onUpdate method.
 */
package io.quarafen.quarafen.interfaces;

public interface UpdateListener {
    void onUpdate();
}
