/*
 * Carries a group id and an ApiException, both assigned unchanged to public fields.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class GroupHasBeenUpdated {
  public String groupId;
  public ApiException exception;

  public GroupHasBeenUpdated(String groupId, ApiException exception) {
    this.groupId = groupId;
    this.exception = exception;
  }
}
