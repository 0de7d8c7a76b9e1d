/*
 * Carries only a community id, in a public field set by the constructor.
 */
package io.quarafen.quarafen.events;

public class FetchedCommunityEvents {
  public String communityId;

  public FetchedCommunityEvents(String communityId) {
    this.communityId = communityId;
  }
}
