/*
 * Turns the verified purchase list from BillingManager into a subscribed flag and a chosen
 * purchase. Its UpdateListener is handed to BillingManager and forwards setup completion to the
 * BillingProvider. Each purchase update recomputes mSubscribed from the known SKUs, stores the
 * chosen purchase's SKU through AuthUtils, sends its JSON to the server through Api and asks the
 * provider to show loading.
 */
package io.quarafen.quarafen.billing;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.utils.AuthUtils;

import java.util.List;

public class MyBillingController {

    private static final String TAG = "MyBillingController";
    private Context mContext;
    /**
     * There is one listener per controller; its private constructor lets only this class create
     * it, and it writes the controller's fields directly.
     */
    private final UpdateListener mUpdateListener = new UpdateListener();
    private BillingProvider mProvider;
    private boolean mSubscribed;
    private String mSubscriptionSku;

    public MyBillingController(BillingProvider provider, Context context) {
        mProvider = provider;
        mContext = context;
    }

    public UpdateListener getUpdateListener() {
        return mUpdateListener;
    }

    public boolean isSubscribed() {
        return mSubscribed;
    }

    public String getSubscriptionSku() {
        return mSubscriptionSku;
    }

    public class UpdateListener implements BillingManager.BillingUpdatesListener {
        private UpdateListener() {
        }

        @Override
        public void onBillingClientSetupFinished() {
            mProvider.onBillingManagerSetupFinished();
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            Log.d(TAG, "Consumption finished. Purchase token: " + token + ", result: " + result);

            // End consumption flow
            Log.d(TAG, "End consumption flow.");
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Reset on each update, so an empty list, or one with no listed SKU, leaves the flag
            // false and makes no API call.
            mSubscribed = false;
            Purchase lastExistingPurchase = null;
            for (Purchase purchase : purchases) {
                // Only the first product of each purchase is checked, and SKUs not listed here are
                // ignored.
                switch (purchase.getProducts().get(0)) {
                    case BillingConstants.SKU_50_MONTHLY:
                    case BillingConstants.SKU_50_YEARLY:
                    case BillingConstants.SKU_100_MONTHLY:
                    case BillingConstants.SKU_100_YEARLY:
                    case BillingConstants.SKU_250_MONTHLY:
                    case BillingConstants.SKU_250_YEARLY:
                    case BillingConstants.SKU_1000_MONTHLY:
                    case BillingConstants.SKU_1000_YEARLY:
                        mSubscribed = true;
                        // Any listed SKU sets the flag whatever its state. The first listed
                        // purchase is taken as is, and a later one replaces it only when it is
                        // PURCHASED and newer: pending at 100 then purchased at 200 picks the
                        // second.
                        if (lastExistingPurchase == null || (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getPurchaseTime() > lastExistingPurchase.getPurchaseTime())) {
                            lastExistingPurchase = purchase;
                        }
                        break;
                }
            }
            if (lastExistingPurchase != null) {
                // Setting local subscription and calling API
                AuthUtils.get(mContext).setStoreSubscription(lastExistingPurchase.getProducts().get(0));
                Api.getCurrentUserForSubscription(mContext, lastExistingPurchase.getOriginalJson());
                mProvider.showLoading();
            }
        }
    }
}
