/*
 * Carries only a community id, in one public field the constructor sets.
 */
package io.quarafen.quarafen.events;

public class FetchedCommunityFeaturedMessages {
  public String communityId;

  public FetchedCommunityFeaturedMessages(String communityId) {
    this.communityId = communityId;
  }
}
