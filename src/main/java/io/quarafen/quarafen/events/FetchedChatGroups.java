/*
 * Wraps a single ApiException in a public field set by the constructor.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class FetchedChatGroups {
  public ApiException exception;

  public FetchedChatGroups(ApiException exception) {
    this.exception = exception;
  }
}
