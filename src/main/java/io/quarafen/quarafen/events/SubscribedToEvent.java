/*
 * Carries an event id, an invitation id and an ApiException, each stored unchanged in a public
 * field.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class SubscribedToEvent {
  public String eventId;
  public String invitationId;
  public ApiException exception;

  public SubscribedToEvent(String eventId, String invitationId, ApiException exception) {
    this.eventId = eventId;
    this.invitationId = invitationId;
    this.exception = exception;
  }
}
