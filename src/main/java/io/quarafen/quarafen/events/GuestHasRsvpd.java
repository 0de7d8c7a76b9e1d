/*
 * Carries one event id string, stored as given in a public field.
 */
package io.quarafen.quarafen.events;

public class GuestHasRsvpd {
  public String eventId;

  public GuestHasRsvpd(String eventId) {
    this.eventId = eventId;
  }
}
