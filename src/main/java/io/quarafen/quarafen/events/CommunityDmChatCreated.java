/*
 * Holds a group id string and an ApiException as public mutable fields set by the constructor.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class CommunityDmChatCreated {
  public String groupId;
  public ApiException exception;

  public CommunityDmChatCreated(String groupId, ApiException exception) {
    this.groupId = groupId;
    this.exception = exception;
  }
}
