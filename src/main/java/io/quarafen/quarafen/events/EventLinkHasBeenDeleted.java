/*
 * Holds a link id string and an ApiException, both public fields assigned by the constructor.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class EventLinkHasBeenDeleted {
  public String linkId;
  public ApiException exception;

  public EventLinkHasBeenDeleted(String linkId, ApiException exception) {
    this.linkId = linkId;
    this.exception = exception;
  }
}
