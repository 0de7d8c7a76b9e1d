/*
 * Holds an event id, a link string and an ApiException in public fields that the constructor
 * assigns.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class EventLinkUnfurled {
  public String eventId;
  public String link;
  public ApiException exception;

  public EventLinkUnfurled(String eventId, String link, ApiException exception) {
    this.eventId = eventId;
    this.link = link;
    this.exception = exception;
  }
}
