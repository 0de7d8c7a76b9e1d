/*
 * Empty marker class; an instance conveys meaning by type alone.
 */
package io.quarafen.quarafen.events;

public class ShouldUpdateFeedItems {
  public ShouldUpdateFeedItems() {
  }
}
