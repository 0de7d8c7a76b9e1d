/*
 * Pairs a container id with an ApiException; unlike the other classes here, the exception lands in
 * a field named apiException.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class TicketTypesForContainerFetched {
  public String containerId;
  public ApiException apiException;

  public TicketTypesForContainerFetched(String containerId, ApiException exception) {
    this.containerId = containerId;
    this.apiException = exception;
  }
}
