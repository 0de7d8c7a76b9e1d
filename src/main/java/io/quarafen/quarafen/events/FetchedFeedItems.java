/*
 * Wraps a single ApiException in a public field set by the constructor.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class FetchedFeedItems {
  public ApiException exception;

  public FetchedFeedItems(ApiException exception) {
    this.exception = exception;
  }
}
