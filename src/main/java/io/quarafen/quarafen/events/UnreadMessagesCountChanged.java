/*
 * Carries an unread count that stays -1 when the no-argument constructor is used.
 */
package io.quarafen.quarafen.events;

public class UnreadMessagesCountChanged {
  public int count = -1;

  public UnreadMessagesCountChanged() {}

  public UnreadMessagesCountChanged(int count) {
    this.count = count;
  }
}
