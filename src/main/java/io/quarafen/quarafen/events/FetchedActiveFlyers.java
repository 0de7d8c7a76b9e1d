/*
 * Holds the hasAdditionalGalleries flag and an ApiException, both public fields the constructor
 * assigns.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class FetchedActiveFlyers {
  public boolean hasAdditionalGalleries;
  public ApiException exception;

  public FetchedActiveFlyers(boolean hasAdditionalGalleries, ApiException exception) {
    this.hasAdditionalGalleries = hasAdditionalGalleries;
    this.exception = exception;
  }
}
