/*
 * Holds a group id string and an ApiException as public fields the constructor sets.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class FetchedChatGroup {
  public String groupId;
  public ApiException exception;

  public FetchedChatGroup(String groupId, ApiException exception) {
    this.groupId = groupId;
    this.exception = exception;
  }
}
