/*
 * Holds the sharedWithId string, an int sharedEventCount and an ApiException, each a public
 * mutable field the constructor assigns from its arguments.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class FetchedEventsSharedWithUser {
  public String sharedWithId;
  public int sharedEventCount;
  public ApiException exception;

  public FetchedEventsSharedWithUser(String sharedWithId, int sharedEventCount, ApiException exception) {
    this.sharedWithId = sharedWithId;
    this.sharedEventCount = sharedEventCount;
    this.exception = exception;
  }
}
