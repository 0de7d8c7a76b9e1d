/*
 * Holds a medium id together with an ApiException, each assigned unchanged to its own public
 * field.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class MediumHasBeenDeleted {
  public String mediumId;
  public ApiException exception;

  public MediumHasBeenDeleted(String mediumId, ApiException exception) {
    this.mediumId = mediumId;
    this.exception = exception;
  }
}
