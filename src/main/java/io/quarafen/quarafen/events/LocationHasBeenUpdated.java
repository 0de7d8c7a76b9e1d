/*
 * Bundles an Android Location with isLocationGranted and showError flags, all copied unchanged
 * into public fields in argument order.
 */
package io.quarafen.quarafen.events;

import android.location.Location;

public class LocationHasBeenUpdated {

  public Location lastKnownLocation;
  public boolean isLocationGranted;
  public boolean showError;

  public LocationHasBeenUpdated(
    Location lastKnownLocation,
    boolean isLocationGranted,
    boolean showError
  ) {
    this.lastKnownLocation = lastKnownLocation;
    this.isLocationGranted = isLocationGranted;
    this.showError = showError;
  }
}
