package io.quarafen.quarafen.events;

/**
 * Has no fields; the token itself is not carried on the event.
 */
public class ClientTokenHasBeenUpdated {
  public ClientTokenHasBeenUpdated() {
  }
}
