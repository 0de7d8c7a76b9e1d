/*
 * Carries one message id string in a public mutable field.
 */
package io.quarafen.quarafen.events;

public class FoundAuthorForMessage {
  public String messageId;

  public FoundAuthorForMessage(String messageId) {
    this.messageId = messageId;
  }
}
