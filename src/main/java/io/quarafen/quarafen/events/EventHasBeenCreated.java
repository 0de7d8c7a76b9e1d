/*
 * Holds an event id, an activating flag, an int count of invitations sent and an ApiException, all
 * public fields assigned from the constructor's arguments.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class EventHasBeenCreated {
  public String eventId;
  public boolean activating;
  public int invitationsSentCount;
  public ApiException exception;

  public EventHasBeenCreated(String eventId, boolean activating, int invitationsSentCount, ApiException exception) {
    this.eventId = eventId;
    this.activating = activating;
    this.invitationsSentCount = invitationsSentCount;
    this.exception = exception;
  }
}
