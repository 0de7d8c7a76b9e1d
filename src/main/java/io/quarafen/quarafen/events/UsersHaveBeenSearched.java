/*
 * Wraps a single ApiException in a public field set by the constructor.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class UsersHaveBeenSearched {
  public ApiException exception;

  public UsersHaveBeenSearched(ApiException exception) {
    this.exception = exception;
  }
}
