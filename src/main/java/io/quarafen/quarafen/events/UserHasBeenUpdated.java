/*
 * Carries a user id, two flags and an ApiException; the three constructors fill progressively more
 * of them.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

public class UserHasBeenUpdated {
  public String userId;
  public boolean onlyContactMethods;
  public boolean checkingSubscription;
  public ApiException exception;

  /**
   * Sets onlyContactMethods false explicitly and leaves checkingSubscription at its default false.
   */
  public UserHasBeenUpdated(String userId, ApiException exception) {
    this.userId = userId;
    this.onlyContactMethods = false;
    this.exception = exception;
  }

  /**
   * checkingSubscription stays false here; only the four-argument constructor sets it.
   */
  public UserHasBeenUpdated(String userId, boolean onlyContactMethods, ApiException exception) {
    this.userId = userId;
    this.onlyContactMethods = onlyContactMethods;
    this.exception = exception;
  }

  public UserHasBeenUpdated(String userId, boolean onlyContactMethods, boolean checkingSubscription,
                            ApiException exception) {
    this.userId = userId;
    this.onlyContactMethods = onlyContactMethods;
    this.checkingSubscription = checkingSubscription;
    this.exception = exception;
  }
}
