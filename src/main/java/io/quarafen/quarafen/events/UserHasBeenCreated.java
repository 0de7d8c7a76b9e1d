/*
 * Pairs a user id with an ApiException, both stored unchanged in public fields.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class UserHasBeenCreated {
  public String userId;
  public ApiException exception;

  public UserHasBeenCreated(String userId, ApiException exception) {
    this.userId = userId;
    this.exception = exception;
  }
}
