/*
 * Holds a group id string and an ApiException, both public fields assigned by the constructor.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class FetchedChatGroupMembers {
  public String groupId;
  public ApiException exception;

  public FetchedChatGroupMembers(String groupId, ApiException exception) {
    this.groupId = groupId;
    this.exception = exception;
  }
}
