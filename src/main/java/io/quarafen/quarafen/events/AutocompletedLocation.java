/*
 * Holds a list of Location results and an ApiException in public fields, which the constructor
 * assigns and nothing here checks.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.model.Location;

import java.util.List;

public class AutocompletedLocation {
  public List<Location> locations;
  public ApiException exception;

  public AutocompletedLocation(List<Location> locations, ApiException exception) {
    this.locations = locations;
    this.exception = exception;
  }
}
