/*
 * Data-free marker whose type is its entire content.
 */
package io.quarafen.quarafen.events;

public class SearchableContactsHaveBeenGenerated {
  public SearchableContactsHaveBeenGenerated() {
  }
}
