/*
 * Carries a single contact hash string in a public field.
 */
package io.quarafen.quarafen.events;

public class SomeContactsHaveBeenUnselected {
  public String contactHash;

  public SomeContactsHaveBeenUnselected(String contactHash) {
    this.contactHash = contactHash;
  }
}
