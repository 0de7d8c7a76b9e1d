/*
 * Message object whose only content is the ApiException given on construction.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class SignupCodeConfirmed {
  public ApiException exception;

  public SignupCodeConfirmed(ApiException exception) {
    this.exception = exception;
  }
}
