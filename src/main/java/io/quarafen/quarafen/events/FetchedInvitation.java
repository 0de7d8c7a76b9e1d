package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

/**
 * requestedInvitationId is the id asked for; realInvitationId the id the server returned (null on failure).
 */
public class FetchedInvitation {
  public String requestedInvitationId;
  public String realInvitationId;
  public ApiException exception;

  public FetchedInvitation(String requestedInvitationId, String realInvitationId, ApiException exception) {
    this.requestedInvitationId = requestedInvitationId;
    this.realInvitationId = realInvitationId;
    this.exception = exception;
  }
}
