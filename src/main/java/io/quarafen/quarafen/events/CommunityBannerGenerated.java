package io.quarafen.quarafen.events;

/**
 * Carries the path of the generated banner file.
 */
public class CommunityBannerGenerated {
  public String path;

  public CommunityBannerGenerated(String path) {
    this.path = path;
  }
}
