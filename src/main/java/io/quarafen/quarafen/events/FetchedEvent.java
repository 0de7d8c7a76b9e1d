package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

/**
 * requestedEventId is the id asked for; realEventId the id the server returned (null on failure).
 */
public class FetchedEvent {
  public String requestedEventId;
  public String realEventId;
  public ApiException exception;

  public FetchedEvent(String requestedEventId, String realEventId, ApiException exception) {
    this.requestedEventId = requestedEventId;
    this.realEventId = realEventId;
    this.exception = exception;
  }
}
