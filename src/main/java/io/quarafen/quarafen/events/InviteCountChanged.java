/*
 * Holds no fields; an instance signals by its type alone.
 */
package io.quarafen.quarafen.events;

public class InviteCountChanged {
  public InviteCountChanged() {
  }
}
