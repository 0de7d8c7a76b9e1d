/*
 * Plain message object whose only payload is the ApiException passed to its constructor.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class FetchedMedia {
  public ApiException exception;

  public FetchedMedia(ApiException exception) {
    this.exception = exception;
  }
}
