/*
 * Pairs an int subscription id with a subscription period string, both copied as given.
 */
package io.quarafen.quarafen.events;

public class SubscriptionClicked {

  public int subscriptionId;
  public String subscriptionPeriod;

  public SubscriptionClicked(int subscriptionId, String subscriptionPeriod) {
    this.subscriptionId = subscriptionId;
    this.subscriptionPeriod = subscriptionPeriod;
  }
}
