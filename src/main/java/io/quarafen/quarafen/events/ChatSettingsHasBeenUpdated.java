package io.quarafen.quarafen.events;

/**
 * Has no fields; only the event's type carries meaning.
 */
public class ChatSettingsHasBeenUpdated {
  public ChatSettingsHasBeenUpdated() {
  }
}
