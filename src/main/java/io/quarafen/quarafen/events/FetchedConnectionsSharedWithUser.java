/*
 * Holds the sharedWithId string and an ApiException in public fields assigned by the constructor.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class FetchedConnectionsSharedWithUser {
  public String sharedWithId;
  public ApiException exception;

  public FetchedConnectionsSharedWithUser(String sharedWithId, ApiException exception) {
    this.sharedWithId = sharedWithId;
    this.exception = exception;
  }
}
