/*
 * Pairs a connect flag with a community id; the flag comes first in the constructor.
 */
package io.quarafen.quarafen.events;

public class ShouldConnectToCommunity {
  public boolean connect;
  public String communityId;

  public ShouldConnectToCommunity(boolean connect, String communityId) {
    this.connect = connect;
    this.communityId = communityId;
  }
}
