/*
 * Pairs a medium id with an ApiException; the constructor copies both as given into public fields.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class MediumHasBeenCreated {
  public String mediumId;
  public ApiException exception;

  public MediumHasBeenCreated(String mediumId, ApiException exception) {
    this.mediumId = mediumId;
    this.exception = exception;
  }
}
