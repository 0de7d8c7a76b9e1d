/*
 * Carries only the ApiException given to its constructor, in a public field.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class InvitationReplyMessageSent {
  public ApiException exception;

  public InvitationReplyMessageSent(ApiException exception) {
    this.exception = exception;
  }
}
