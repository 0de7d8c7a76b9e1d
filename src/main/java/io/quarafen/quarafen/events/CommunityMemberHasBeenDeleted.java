/*
 * Holds a community id string and an ApiException, both public fields that the constructor
 * assigns.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class CommunityMemberHasBeenDeleted {
  public String communityId;
  public ApiException exception;

  public CommunityMemberHasBeenDeleted(String communityId, ApiException exception) {
    this.communityId = communityId;
    this.exception = exception;
  }
}
