/*
 * Message object carrying nothing but the ApiException handed to its constructor.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class FetchedSuggestedGroups {
  public ApiException exception;

  public FetchedSuggestedGroups(ApiException exception) {
    this.exception = exception;
  }
}
