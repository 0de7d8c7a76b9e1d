/*
 * Holds an event id string and an ApiException, both public fields assigned by the constructor.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class EventHasBeenActivated {
  public String eventId;
  public ApiException exception;

  public EventHasBeenActivated(String eventId, ApiException exception) {
    this.eventId = eventId;
    this.exception = exception;
  }
}
