/*
 * Holds a community id, an int count and an ApiException, all public fields the constructor
 * assigns in one step.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class FetchedCommunityMembers {
  public String communityId;
  public int count;
  public ApiException exception;

  public FetchedCommunityMembers(String communityId, int count, ApiException exception) {
    this.communityId = communityId;
    this.count = count;
    this.exception = exception;
  }
}
