/*
 * Holds a community id string and an ApiException as public fields assigned by the constructor.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class CreatePostPayload {
  public String communityId;
  public ApiException exception;

  public CreatePostPayload(String communityId, ApiException exception) {
    this.communityId = communityId;
    this.exception = exception;
  }
}
