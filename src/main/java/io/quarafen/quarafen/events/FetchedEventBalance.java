/*
 * Pairs an event id with an int balance in two public fields.
 */
package io.quarafen.quarafen.events;

public class FetchedEventBalance {
  public String eventId;
  public int balance;

  public FetchedEventBalance(String eventId, int balance) {
    this.eventId = eventId;
    this.balance = balance;
  }
}
