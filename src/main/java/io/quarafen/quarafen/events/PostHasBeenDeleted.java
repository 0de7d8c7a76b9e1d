/*
 * Carries a community id, a post id and an ApiException; the constructor takes communityId before
 * postId, unlike the field order.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class PostHasBeenDeleted {
  public String postId;
  public String communityId;
  public ApiException exception;

  public PostHasBeenDeleted(String communityId, String postId, ApiException exception) {
    this.communityId = communityId;
    this.postId = postId;
    this.exception = exception;
  }
}
