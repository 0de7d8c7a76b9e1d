/*
 * Holds no fields; only the type of an instance carries meaning.
 */
package io.quarafen.quarafen.events;

public class PresenceChanged {
  public PresenceChanged() {
  }
}
