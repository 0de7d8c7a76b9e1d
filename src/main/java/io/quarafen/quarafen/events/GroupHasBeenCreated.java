/*
 * Pairs a group id with an ApiException, both stored unchanged in public fields.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class GroupHasBeenCreated {
  public String groupId;
  public ApiException exception;

  public GroupHasBeenCreated(String groupId, ApiException exception) {
    this.groupId = groupId;
    this.exception = exception;
  }
}
