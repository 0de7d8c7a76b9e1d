/*
 * Pairs a medium id with an ApiException, both copied into public mutable fields by the
 * constructor.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class FetchedMedium {
  public String mediumId;
  public ApiException exception;

  public FetchedMedium(String mediumId, ApiException exception) {
    this.mediumId = mediumId;
    this.exception = exception;
  }
}
