/*
 * Carries a single shouldHideNavigation boolean, stored unchanged in a public field.
 */
package io.quarafen.quarafen.events;

public class MainScrollStateChanged {
  public boolean shouldHideNavigation;

  public MainScrollStateChanged(boolean shouldHideNavigation) {
    this.shouldHideNavigation = shouldHideNavigation;
  }
}
