/*
 * Carries a referral link string together with an ApiException, each stored as given in its own
 * public field.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class FetchedReferralLink {
  public String referralLink;
  public ApiException exception;

  public FetchedReferralLink(String referralLink, ApiException exception) {
    this.referralLink = referralLink;
    this.exception = exception;
  }
}
