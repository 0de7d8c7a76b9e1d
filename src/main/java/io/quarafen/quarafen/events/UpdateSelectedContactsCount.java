/*
 * Carries a selection count, an added-or-removed flag and a changed position.
 */
package io.quarafen.quarafen.events;

public class UpdateSelectedContactsCount {
  public int count;
  public boolean itemWasAdded = false;
  /**
   * Stays -1 when the two-argument constructor is used; only the three-argument one sets it.
   */
  public int itemChangedPosition = -1;

  public UpdateSelectedContactsCount(int count, boolean itemWasAdded) {
    this.count = count;
    this.itemWasAdded = itemWasAdded;
  }

  public UpdateSelectedContactsCount(int count, boolean itemWasAdded, int itemChangedPosition) {
    this.count = count;
    this.itemWasAdded = itemWasAdded;
    this.itemChangedPosition = itemChangedPosition;
  }
}
