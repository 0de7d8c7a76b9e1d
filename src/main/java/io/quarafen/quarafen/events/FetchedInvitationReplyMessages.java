/*
 * Holds an event id string and an ApiException, both public fields assigned by the constructor.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class FetchedInvitationReplyMessages {
  public String eventId;
  public ApiException exception;

  public FetchedInvitationReplyMessages(String eventId, ApiException exception) {
    this.eventId = eventId;
    this.exception = exception;
  }
}
