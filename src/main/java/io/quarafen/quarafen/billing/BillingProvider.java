package io.quarafen.quarafen.billing;

/**
 * Interface to expose some methods required for purchasing subscriptions
 */

public interface BillingProvider {
    /**
     * Lets purchase screens read subscription state and drive loading and alerts in the host.
     */
    BillingManager getBillingManager();
    boolean isSubscribed();
    String getSubscriptionSku();
    void showLoading();
    void onBillingManagerSetupFinished();
    void alert(final int messageId);
    void alert(final int messageId, final Object formatArg1);
}
