/*
 * Carries a message string and a url string, each stored unchanged.
 */
package io.quarafen.quarafen.events;

public class ForceAppUpdate {
  public String message;
  public String url;

  public ForceAppUpdate(String message, String url) {
    this.message = message;
    this.url = url;
  }
}
