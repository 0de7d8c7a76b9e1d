/*
 * Carries a medium id and an ApiException, both copied without checks into public mutable fields.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class MediumHasBeenFlagged {
  public String mediumId;
  public ApiException exception;

  public MediumHasBeenFlagged(String mediumId, ApiException exception) {
    this.mediumId = mediumId;
    this.exception = exception;
  }
}
