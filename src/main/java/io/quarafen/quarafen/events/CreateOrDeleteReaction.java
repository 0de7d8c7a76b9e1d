package io.quarafen.quarafen.events;

/**
 * create is true to add the reaction, false to remove it.
 */
public class CreateOrDeleteReaction {
  public String messageId;
  public String emojiName;
  public boolean create;

  public CreateOrDeleteReaction(String messageId, String emojiName, boolean create) {
    this.messageId = messageId;
    this.emojiName = emojiName;
    this.create = create;
  }
}
