/*
 * Holds a community id string and an ApiException as public mutable fields from the constructor.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class CommunityHasBeenUpdated {
  public String communityId;
  public ApiException exception;

  public CommunityHasBeenUpdated(String communityId, ApiException exception) {
    this.communityId = communityId;
    this.exception = exception;
  }
}
