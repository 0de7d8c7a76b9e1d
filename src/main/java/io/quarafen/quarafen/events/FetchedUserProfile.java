/*
 * Pairs a user id with an ApiException, both stored as given in public fields.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class FetchedUserProfile {
  public String userId;
  public ApiException exception;

  public FetchedUserProfile(String userId, ApiException exception) {
    this.userId = userId;
    this.exception = exception;
  }
}
