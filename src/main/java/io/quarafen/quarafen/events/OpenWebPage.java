/*
 * Carries a single url string in a public mutable field.
 */
package io.quarafen.quarafen.events;

public class OpenWebPage {

  public String url;

  public OpenWebPage(String url) {
    this.url = url;
  }
}
