/*
 * Pairs a community id string with an int count in public fields the constructor sets.
 */
package io.quarafen.quarafen.events;

public class CommunityUnreadMentionCountHasChanged {
  public String communityId;
  public int count;

  public CommunityUnreadMentionCountHasChanged(String communityId, int count) {
    this.communityId = communityId;
    this.count = count;
  }
}
