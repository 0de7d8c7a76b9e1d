/*
 * Holds a community id string and an ApiException, both public fields assigned by the constructor.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class CommunityHasBeenCreated {
  public String communityId;
  public ApiException exception;

  public CommunityHasBeenCreated(String communityId, ApiException exception) {
    this.communityId = communityId;
    this.exception = exception;
  }
}
