/*
 * Carries a map from string keys to Triple values, plus an optional type string.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.utils.Triple;

import java.util.Map;

public class SomeContactsHaveBeenSelected {
  public Map<String, Triple<Integer, String, Boolean>> selectionChanges;
  public String type;

  /**
   * Leaves type null; only the two-argument constructor below sets it.
   */
  public SomeContactsHaveBeenSelected(
      Map<String, Triple<Integer, String, Boolean>> selectionChanges) {
    // The map is stored by reference, so later changes by the caller show through here.
    this.selectionChanges = selectionChanges;
  }

  public SomeContactsHaveBeenSelected(
          Map<String, Triple<Integer, String, Boolean>> selectionChanges, String type) {
    this.selectionChanges = selectionChanges;
    this.type = type;
  }
}
