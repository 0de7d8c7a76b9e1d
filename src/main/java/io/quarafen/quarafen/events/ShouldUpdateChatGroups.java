/*
 * Carries a showLoading flag that the only constructor sets to false.
 */
package io.quarafen.quarafen.events;

public class ShouldUpdateChatGroups {
  public boolean showLoading;
  public ShouldUpdateChatGroups() {
    this.showLoading = false;
  }
}
