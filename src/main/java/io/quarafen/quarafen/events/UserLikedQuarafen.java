/*
 * Carries one liked boolean, stored as given in a public field.
 */
package io.quarafen.quarafen.events;

public class UserLikedQuarafen {
  public boolean liked;

  public UserLikedQuarafen(boolean liked) {
    this.liked = liked;
  }
}
