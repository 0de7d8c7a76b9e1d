/*
 * Message object whose only content is the ApiException given on construction.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class RsvpInvitationChanged {
  public ApiException exception;

  public RsvpInvitationChanged(ApiException exception) {
    this.exception = exception;
  }
}
