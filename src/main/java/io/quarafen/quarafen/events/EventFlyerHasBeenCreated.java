/*
 * Holds an event id string and an ApiException as public fields set by the constructor.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class EventFlyerHasBeenCreated {
  public String eventId;
  public ApiException exception;

  public EventFlyerHasBeenCreated(String eventId, ApiException exception) {
    this.eventId = eventId;
    this.exception = exception;
  }
}
