package io.quarafen.quarafen.interfaces;

/**
 * Lets a form step tell its host whether its data is valid and whether it is empty.
 */
public interface DataValidationListener {
    void updateUI(boolean validData, boolean isEmpty);
}
