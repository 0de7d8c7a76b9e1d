/*
 * Carries one message id string in a public mutable field.
 */
package io.quarafen.quarafen.events;

public class ShouldDeleteMessageInCommunity {
  public String messageId;
  public ShouldDeleteMessageInCommunity(String messageId) {
    this.messageId = messageId;
  }
}
