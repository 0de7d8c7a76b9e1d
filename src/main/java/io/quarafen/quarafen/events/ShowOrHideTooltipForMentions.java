/*
 * Carries one show flag, stored as given in a public field.
 */
package io.quarafen.quarafen.events;

public class ShowOrHideTooltipForMentions {
    public boolean show;

    public ShowOrHideTooltipForMentions(boolean show) {
        this.show = show;
    }
}
