/*
 * Holds an event id, a csv string and an ApiException, each a public field assigned by the
 * constructor.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class FetchedInvitationsAsCsv {
  public String eventId;
  public String csv;
  public ApiException exception;

  public FetchedInvitationsAsCsv(String eventId, String csv, ApiException exception) {
    this.eventId = eventId;
    this.csv = csv;
    this.exception = exception;
  }
}
