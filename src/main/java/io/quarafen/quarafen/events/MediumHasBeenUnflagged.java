/*
 * Pairs a medium id with an ApiException, each stored exactly as passed in a public field.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class MediumHasBeenUnflagged {
  public String mediumId;
  public ApiException exception;

  public MediumHasBeenUnflagged(String mediumId, ApiException exception) {
    this.mediumId = mediumId;
    this.exception = exception;
  }
}
