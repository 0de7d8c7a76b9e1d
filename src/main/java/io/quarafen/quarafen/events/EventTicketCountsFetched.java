package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

import org.json.JSONObject;

public class EventTicketCountsFetched {
  public ApiException exception;
  public JSONObject ticketCountsPayload;

  /**
   * Leaves ticketCountsPayload null; the counts have then been stored by the parser instead.
   */
  public EventTicketCountsFetched(ApiException exception) {
    this.exception = exception;
  }

  public EventTicketCountsFetched(ApiException exception, JSONObject ticketCountsPayload) {
    this.exception = exception;
    this.ticketCountsPayload = ticketCountsPayload;
  }
}
