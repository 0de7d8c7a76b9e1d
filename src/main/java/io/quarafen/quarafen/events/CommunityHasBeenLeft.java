/*
 * Holds a community id string and an ApiException, both public and assigned by the constructor.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class CommunityHasBeenLeft {
  public String communityId;
  public ApiException exception;

  public CommunityHasBeenLeft(String communityId, ApiException exception) {
    this.communityId = communityId;
    this.exception = exception;
  }
}
