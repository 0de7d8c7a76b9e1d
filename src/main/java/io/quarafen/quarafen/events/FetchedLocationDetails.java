package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

/**
 * requestedLocationId is the id asked for; realLocationId the id the server returned (null on failure).
 */
public class FetchedLocationDetails {
  public String requestedLocationId;
  public String realLocationId;
  public ApiException exception;

  public FetchedLocationDetails(String requestedLocationId, String realLocationId, ApiException exception) {
    this.requestedLocationId = requestedLocationId;
    this.realLocationId = realLocationId;
    this.exception = exception;
  }
}
