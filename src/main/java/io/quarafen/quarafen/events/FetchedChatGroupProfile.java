/*
 * Holds a group id, an int count of shared events and an ApiException, each a public field the
 * constructor assigns.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class FetchedChatGroupProfile {
  public String groupId;
  public int sharedEventsCount;
  public ApiException exception;

  public FetchedChatGroupProfile(String groupId, int sharedEventsCount, ApiException exception) {
    this.groupId = groupId;
    this.sharedEventsCount = sharedEventsCount;
    this.exception = exception;
  }
}
