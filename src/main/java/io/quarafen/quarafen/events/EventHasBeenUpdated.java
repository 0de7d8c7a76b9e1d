package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

/**
 * activating is true when the update went on to request the event's activation.
 */
public class EventHasBeenUpdated {
  public String eventId;
  public boolean activating;
  public ApiException exception;

  public EventHasBeenUpdated(String eventId, boolean activating, ApiException exception) {
    this.eventId = eventId;
    this.activating = activating;
    this.exception = exception;
  }
}
