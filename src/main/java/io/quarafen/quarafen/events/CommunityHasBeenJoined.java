/*
 * Holds a community id string and an ApiException as public fields the constructor sets.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class CommunityHasBeenJoined {
  public String communityId;
  public ApiException exception;

  public CommunityHasBeenJoined(String communityId, ApiException exception) {
    this.communityId = communityId;
    this.exception = exception;
  }
}
