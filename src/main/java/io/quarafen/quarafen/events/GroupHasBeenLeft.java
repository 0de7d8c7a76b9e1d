/*
 * Holds a group id alongside an ApiException, each copied as given into public fields.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class GroupHasBeenLeft {
  public String groupId;
  public ApiException exception;

  public GroupHasBeenLeft(String groupId, ApiException exception) {
    this.groupId = groupId;
    this.exception = exception;
  }
}
