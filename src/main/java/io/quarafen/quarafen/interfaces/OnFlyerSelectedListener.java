/*
 * Callback told which design number was picked, as an int.
 */
package io.quarafen.quarafen.interfaces;

public interface OnFlyerSelectedListener {
    void onFlyerSelected(int designNumber);
}
