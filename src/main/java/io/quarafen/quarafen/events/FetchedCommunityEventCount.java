/*
 * Holds a community id, an int count and an unreadEvents flag in public fields; it carries no
 * exception.
 */
package io.quarafen.quarafen.events;

public class FetchedCommunityEventCount {
  public String communityId;
  public int count;
  public boolean unreadEvents;

  public FetchedCommunityEventCount(String communityId, int count, boolean unreadEvents) {
    this.communityId = communityId;
    this.count = count;
    this.unreadEvents = unreadEvents;
  }
}
