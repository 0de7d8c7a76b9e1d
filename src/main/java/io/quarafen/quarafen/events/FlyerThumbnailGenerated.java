/*
 * Carries a single int position, stored as given in a public field.
 */
package io.quarafen.quarafen.events;

public class FlyerThumbnailGenerated {
  public int position;

  public FlyerThumbnailGenerated(int position) {
    this.position = position;
  }
}
