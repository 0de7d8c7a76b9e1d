/*
 * Wraps a single ApiException in one public field the constructor assigns.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class EmailClaimed {
  public ApiException exception;

  public EmailClaimed(ApiException exception) {
    this.exception = exception;
  }
}
