/*
 * Pairs a group id with an ApiException; the constructor copies both, unchecked, into public
 * mutable fields.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class GroupMembersHaveBeenRequestedToJoin {
  public String groupId;
  public ApiException exception;

  public GroupMembersHaveBeenRequestedToJoin(String groupId, ApiException exception) {
    this.groupId = groupId;
    this.exception = exception;
  }
}
