/*
 * Holds no data; the class type itself is the whole message.
 */
package io.quarafen.quarafen.events;

public class HideTooltip {
    public HideTooltip() {}
}
