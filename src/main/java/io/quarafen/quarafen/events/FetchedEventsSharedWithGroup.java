/*
 * Holds the sharedWithId string, an int sharedEventCount and an ApiException, all public mutable
 * fields that the constructor assigns from its arguments.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class FetchedEventsSharedWithGroup {
  public String sharedWithId;
  public int sharedEventCount;
  public ApiException exception;

  public FetchedEventsSharedWithGroup(String sharedWithId, int sharedEventCount, ApiException exception) {
    this.sharedWithId = sharedWithId;
    this.sharedEventCount = sharedEventCount;
    this.exception = exception;
  }
}
