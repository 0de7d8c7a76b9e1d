/*
 * Pairs a feature flag with a message id; the constructor takes the flag first.
 */
package io.quarafen.quarafen.events;

public class ShouldFeatureMessage {
  public String messageId;
  public boolean feature;
  public ShouldFeatureMessage(boolean feature, String messageId) {
    this.feature = feature;
    this.messageId = messageId;
  }
}
