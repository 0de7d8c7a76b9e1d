/*
 * Carries nothing but the ApiException passed to its constructor, in a public field.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class SignupCodeRequested {
  public ApiException exception;

  public SignupCodeRequested(ApiException exception) {
    this.exception = exception;
  }
}
