/*
 * Callback that receives an updated count as a plain int value.
 */
package io.quarafen.quarafen.interfaces;

public interface CountUpdateListener {
    void onCountUpdated(int count);
}
