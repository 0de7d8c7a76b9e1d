/*
 * Carries one isTicketEnabled boolean in a public field.
 */
package io.quarafen.quarafen.events;

public class TicketingEnabledStatus {
  public boolean isTicketEnabled;

  public TicketingEnabledStatus(boolean isTicketEnabled) {
    this.isTicketEnabled = isTicketEnabled;
  }
}
