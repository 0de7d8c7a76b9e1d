/*
 * Carries a single int item type in a public field.
 */
package io.quarafen.quarafen.events;

public class IncreaseItemsMaxCount {
  public int itemType;

  public IncreaseItemsMaxCount(int itemType) {
    this.itemType = itemType;
  }
}
