/*
 * Holds an event id string and an ApiException as public fields the constructor sets.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class EventHasBeenDeleted {
  public String eventId;
  public ApiException exception;

  public EventHasBeenDeleted(String eventId, ApiException exception) {
    this.eventId = eventId;
    this.exception = exception;
  }
}
