/*
 * Holds no data; the class type alone is the message.
 */
package io.quarafen.quarafen.events;

public class SearchableConnectionsHaveBeenGenerated {
  public SearchableConnectionsHaveBeenGenerated() {
  }
}
