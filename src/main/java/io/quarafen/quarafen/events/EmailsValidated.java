package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

/**
 * failedEmails holds the addresses the server rejected; null on failure.
 */
public class EmailsValidated {
  public String failedEmails;
  public ApiException exception;

  public EmailsValidated(String failedEmails, ApiException exception) {
    this.failedEmails = failedEmails;
    this.exception = exception;
  }
}
