/*
 * Connects to Play Billing, keeps the purchases whose signatures pass verification, and starts
 * purchase flows. The constructor builds the client with itself as the purchase listener and
 * connects asynchronously; on success it tells the BillingUpdatesListener and queries owned in-app
 * and subscription purchases. Inventory results and purchase-flow results both pass through
 * onPurchasesUpdated, which verifies each purchase into mPurchases and hands that list to the
 * listener. Requests go through executeServiceRequest, which runs them at once when connected or
 * reconnects first, and a new purchase updates the newest held purchase when one exists.
 */
package io.quarafen.quarafen.billing;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.facebook.common.internal.ImmutableList;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.SubscriptionsFailedToInitialize;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.push.GCMUtils;
import io.quarafen.quarafen.model.Subscription;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.realm.Realm;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through
 * {@link BillingClient}
 * and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * A reference to BillingClient
     **/
    private BillingClient mBillingClient;
    /**
     * Set true only by an OK setup result and false on disconnect; while it is false,
     * executeServiceRequest opens a connection before running a request.
     */
    private boolean mIsServiceConnected;
    /**
     * Told when setup succeeds, and handed the verified purchase list after each update.
     */
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final FragmentActivity mActivity;
    /**
     * Holds verified purchases only. Inventory queries clear and refill it, while purchase-flow
     * results append to it, so its last element is the newest verified purchase and supplies the
     * old token for subscription updates.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    private Set<String> mTokensToBeConsumed;
    private static final String TAG = "BillingManager";
    /**
     * Sentinel reported by getBillingClientResponseCode before any setup result has arrived.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    /**
     * True from initiatePurchaseFlow until the next onPurchasesUpdated or inventory query;
     * purchase analytics are sent only while it is true.
     */
    private boolean purchaseInitiated = false;
    /**
     * SKU of the most recent initiatePurchaseFlow call; it is never cleared, and it is used for
     * the reminder after a cancel.
     */
    private String latestInitiatedPurchase = null;

    public BillingManager(FragmentActivity activity, final BillingUpdatesListener updatesListener) {
        Log.d(TAG, "Creating Billing client.");
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // Passing this as the listener routes every purchase-flow result to onPurchasesUpdated
        // below; the activity also serves as the context for launching flows.
        mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(this).build();

        Log.d(TAG, "Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Notifying the listener that billing client is ready
                mBillingUpdatesListener.onBillingClientSetupFinished();
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                // Runs inside the setup callback after mIsServiceConnected was set true, so the
                // query's executeServiceRequest runs at once instead of opening another
                // connection. If setup fails, neither the listener call nor this query happens.
                queryPurchases();
            }
        });
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Reached both from the Billing library after a purchase flow and from
        // onQueryPurchasesFinished after an inventory query. On OK, every delivered purchase goes
        // through handlePurchase, and the listener receives the whole mPurchases list even when
        // purchases is null.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, "onPurchasesUpdated() - user successfully purchased a product");
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    Log.i(TAG, "onPurchasesUpdated() - " + purchase.toString());
                    handlePurchase(purchase);
                    // Analytics run only for the results of a flow started by
                    // initiatePurchaseFlow; inventory replays arrive with this flag already
                    // cleared.
                    if (purchaseInitiated) {
                        Mixpanel.getInstance(getContext()).track("Subscription Purchased", "product_id", purchase.getProducts().get(0), 4);
                        // Each Realm opened here is closed at the end of this block, before the
                        // next purchase is handled.
                        Realm realm = Realm.getDefaultInstance();
                        Subscription subscription = Subscription.findBySku(purchase.getProducts().get(0), realm);
                        // A purchase event is logged only when a local Subscription matches the
                        // SKU, since its currency and price come from that record.
                        if (subscription != null) {
                            Answers.getInstance().logPurchase(new PurchaseEvent()
                                    .putItemType("Subscription")
                                    .putItemName(Subscription.getName(purchase.getProducts().get(0), getContext()))
                                    .putItemId(purchase.getProducts().get(0))
                                    .putCurrency(Currency.getInstance(subscription.getCurrencyCode()))
                                    .putItemPrice(BigDecimal.valueOf(subscription.getPriceFromSku(purchase.getProducts().get(0))))
                                    .putSuccess(true)
                            );
                        }
                        realm.close();
                    }
                }
            }
            // Notify the listener of the verified purchases
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancel shows the invite dialog, schedules a reminder for the SKU of the last
            // initiatePurchaseFlow call (null if none was made) and logs the failure; mPurchases
            // and the listener are left untouched.
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - scheduling notification");
            try {
                // An IllegalStateException from the dialog is dropped so the reminder and the log
                // below still run.
                LayoutUtils.showSubscriptionFreeInvitesDialog(mActivity);
            } catch (IllegalStateException e) {
                // do nothing
            }
            GCMUtils.scheduleNotificationForSubscription(getContext(), latestInitiatedPurchase);
            Answers.getInstance().logCustom(new CustomEvent("Purchase Failed")
                    .putCustomAttribute("Reason", "User canceled")
                    .putCustomAttribute("Product", latestInitiatedPurchase)
            );
        } else {
            // Other codes are only logged; the listener is not called, so the subscriber state
            // stays as it was.
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + result.getResponseCode());
        }

        // Cleared on every path so that a later callback not started by a flow is not tracked as a
        // purchase.
        purchaseInitiated = false;
    }

    /**
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(final String skuId,
                                     final String billingType,
                                     final String username) {
        // Passes null for oldSkus, which the overload reads only for its log line; whether a
        // subscription is updated depends on mPurchases instead.
        initiatePurchaseFlow(skuId, null, billingType, username);
    }

    public boolean isFeatureSupported(final String feature) {
        // True only for an OK response; the check is synchronous.
        return mBillingClient.isFeatureSupported(feature).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Start a purchase or subscription replace flow
     */
    public void initiatePurchaseFlow(final String skuId, final ArrayList<String> oldSkus,
                                     final String billingType,
                                     final String username) {
        // Set before the request so they hold even if the connection must be reopened first. If
        // the details query fails and no flow launches, they stay set until the next
        // onPurchasesUpdated or inventory query.
        purchaseInitiated = true;
        latestInitiatedPurchase = skuId;
        executeServiceRequest(() -> {
            Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSkus != null));

            // The feature check picks the product-details API when it answers OK and the older
            // SKU-details API otherwise.
            if (mBillingClient.isFeatureSupported("fff").getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // The product is always queried as a subscription; billingType is used only by the
                // SKU-details branch.
                ImmutableList productList = ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(skuId)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build());
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                mBillingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        (billingResult, productDetailsList) -> {

                            // On an error or an empty result nothing further happens: no flow is
                            // launched and no callback reaches the listener.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                    productDetailsList != null && productDetailsList.size() > 0) {

                                ProductDetails productDetails = productDetailsList.get(0);
                                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
                                ImmutableList productDetailsParamsList;
                                // The first offer's token is used when the product has offers;
                                // without offers, the params are built with no token.
                                if (subscriptionOfferDetailsList != null && subscriptionOfferDetailsList.size() > 0) {
                                    String offerToken = subscriptionOfferDetailsList.get(0).getOfferToken();

                                    productDetailsParamsList =
                                            ImmutableList.of(
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            .setProductDetails(productDetails)
                                                            // For Subscription products, "setOfferToken" is required.
                                                            .setOfferToken(offerToken)
                                                            .build()
                                            );
                                } else {
                                    productDetailsParamsList =
                                            ImmutableList.of(
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            .setProductDetails(productDetails)
                                                            .build()
                                            );
                                }

                                // Kick off the billing flow
                                BillingFlowParams billingFlowParams;
                                // When any verified purchase is held, the last one in mPurchases
                                // supplies the old purchase token, so the new subscription is
                                // launched as an update of that purchase instead of alongside it.
                                // The username is attached as the account id either way.
                                if (mPurchases.size() > 0) {
                                    Purchase purchase = mPurchases.get(mPurchases.size() - 1);
                                    billingFlowParams = BillingFlowParams
                                            .newBuilder()
                                            .setProductDetailsParamsList(productDetailsParamsList)
                                            .setObfuscatedAccountId(username)
                                            .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                    .setOldPurchaseToken(purchase.getPurchaseToken())
                                                    .build())
                                            .build();
                                } else {
                                    billingFlowParams = BillingFlowParams
                                            .newBuilder()
                                            .setProductDetailsParamsList(productDetailsParamsList)
                                            .setObfuscatedAccountId(username)
                                            .build();
                                }
                                // The outcome arrives later through onPurchasesUpdated, the
                                // listener set on the client in the constructor.
                                mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                            }
                        }
                );

            } else {
                // In this fallback path, a one-SKU query uses billingType as the SKU type, and
                // then the same update rule as above applies.
                List<String> skuList = new ArrayList<>();
                skuList.add(skuId);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(billingType);
                mBillingClient.querySkuDetailsAsync(params.build(), (result, skuDetailsList) -> {
                    // Process the result.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                        BillingFlowParams billingFlowParams;
                        if (mPurchases.size() > 0) {
                            Purchase purchase = mPurchases.get(mPurchases.size() - 1);
                            billingFlowParams = BillingFlowParams.newBuilder()
                                    .setObfuscatedAccountId(username)
                                    .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                            .setOldPurchaseToken(purchase.getPurchaseToken())
                                            .build()).setSkuDetails(skuDetailsList.get(0))
                                    .build();
                        } else {
                            billingFlowParams = BillingFlowParams.newBuilder()
                                    .setObfuscatedAccountId(username)
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();
                        }
                        // Kick off the billing flow
                        if (mBillingClient != null) {
                            mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                        }
                    }
                });
            }
        });
    }

    public Context getContext() {
        // Returns the activity given to the constructor, which is used for analytics, subscription
        // names and notification scheduling.
        return mActivity;
    }

    /**
     * Clean up billing manager. Should be called when manager is destroyed
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");

        // The connection is ended and the client cleared only when the client is ready; otherwise
        // the client is kept as is. After clearing, the query runnables see a null client and do
        // nothing.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public interface ServiceConnectedListener {
        /**
         * @param resultCode the resulting code after connecting to the billing client service
         * @see BillingClient#startConnection(BillingClientStateListener) BillingClient.startConnection(BillingClientStateListener)
         */
        void onServiceConnected(int resultCode);
    }

    /**
     * Builds one Product per SKU, all with the same itemType, and hands the library's result
     * straight to the caller's listener. The request waits for a connection if needed; if destroy
     * has cleared the client, the listener is never called.
     */
    public void queryProductDetailsAsync(final String itemType,
                                         final List<String> skuList,
                                         final ProductDetailsResponseListener listener) {
        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable queryRequest = () -> {
            // Query the purchase async
            if (mBillingClient != null) {
                List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                for (String sku : skuList) {
                    products.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(itemType)
                            .build());
                }

                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

                mBillingClient.queryProductDetailsAsync(params, (result, records) -> {
                    listener.onProductDetailsResponse(result, records);
                });
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * Has the same shape as queryProductDetailsAsync, but uses the older SKU-details query.
     */
    public void querySkuDetailsAsync(final String itemType,
                                     final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {
        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable queryRequest = () -> {
            // Query the purchase async
            if (mBillingClient != null) {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setType(itemType).setSkusList(skuList);
                mBillingClient.querySkuDetailsAsync(params.build(), (result, records) -> {
                    listener.onSkuDetailsResponse(result, records);
                });
            }
        };

        executeServiceRequest(queryRequest);
    }

    public int getBillingClientResponseCode() {
        // Returns BILLING_MANAGER_NOT_INITIALIZED until the first setup callback, then the latest
        // setup response code, failures included.
        return mBillingClientResponseCode;
    }

    /**
     * Purchases whose signature fails are dropped. The rest are appended without checking for
     * duplicates, so a purchase delivered twice appears twice until the next inventory query
     * clears the list.
     */
    private void handlePurchase(Purchase purchase) {
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Log.d(TAG, "Got a verified purchase: " + purchase);

        mPurchases.add(purchase);
    }

    private void onQueryPurchasesFinished(BillingResult result, List<Purchase> purchases) {
        // Cleared first so that purchases restored by the inventory query are not reported to
        // analytics as new ones.
        purchaseInitiated = false;
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // On a null client or a non-OK result, the previous mPurchases is kept and the
            // listener is not notified.
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            return;
        }

        Log.d(TAG, "Query inventory was successful.");

        // Update the UI and purchases inventory with new list of purchases
        mPurchases.clear();
        // mPurchases was just cleared, so after this replay it holds exactly the verified
        // purchases from the query.
        onPurchasesUpdated(result, purchases);
    }

    /**
     * Checks if subscriptions are supported for current client
     * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     * </p>
     */
    public boolean areSubscriptionsSupported() {
        int responseCode;
        // A cleared client counts as BILLING_UNAVAILABLE, so this returns false after destroy.
        if (mBillingClient != null) {
            responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        } else {
            responseCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
        }

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    public void queryPurchases() {
        // Queries in-app purchases first and then, when subscriptions are supported, subscription
        // purchases, appending them to the in-app list before finishing. Every branch ends in
        // onQueryPurchasesFinished.
        Runnable queryToExecute = () -> {
            if (mBillingClient != null) {
                // Captured only to log how long the in-app query took.
                long time = System.currentTimeMillis();
                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        (billingResult, list) -> {
                            Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                                    + "ms");
                            // If there are subscriptions supported, we add subscription rows as well
                            if (areSubscriptionsSupported()) {
                                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                                        (subscriptionResult, subscriptionPurchasesList) -> {

                                            // A failed subscription query is only logged, and the
                                            // in-app purchases alone are still passed on.
                                            if (subscriptionResult != null
                                                    && subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                                    && subscriptionPurchasesList != null) {
                                                list.addAll(subscriptionPurchasesList);
                                            } else {
                                                Log.e(TAG, "Got an error response trying to query subscription purchases");
                                            }

                                            // The in-app query's result is passed, so whether the
                                            // list is applied depends on that query's code rather
                                            // than the subscription query's code.
                                            onQueryPurchasesFinished(billingResult, list);
                                        });
                            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                                onQueryPurchasesFinished(billingResult, list);
                            } else {
                                Log.w(TAG, "queryPurchases() got an error response code: " + billingResult.getResponseCode());
                                // onQueryPurchasesFinished returns early on this code, leaving
                                // mPurchases unchanged.
                                onQueryPurchasesFinished(billingResult, list);
                            }
                        });
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Connect to the billing service and run the given task once setup succeeds
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // Each call registers a new state listener. The response code is stored on every setup
        // result; only OK marks the service connected and runs executeOnSuccess, while a failure
        // posts SubscriptionsFailedToInitialize and drops the task without retrying.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.d(TAG, "Setup finished. Response code: " + result.getResponseCode());
                mBillingClientResponseCode = result.getResponseCode();

                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    // Posting an event so we can show/log warning
                    EventBus.getDefault().post(new SubscriptionsFailedToInitialize());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next request sent through executeServiceRequest will start a new connection
                // first.
                mIsServiceConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        // When connected, the task runs synchronously on this call. Otherwise it runs only after a
        // new connection succeeds and is lost if setup fails. Two requests made while disconnected
        // each start their own connection attempt.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     * <p>Note: It's strongly recommended to perform such check on your backend since hackers can
     * replace this method with "constant true" if they decompile/rebuild your app.
     * </p>
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            // The key passed is the two string resources joined in order. An IOException counts as
            // an invalid signature, so handlePurchase skips the purchase.
            return Security.verifyPurchase(
                    mActivity.getString(R.string.google_play_license_key_part_1) +
                            mActivity.getString(R.string.google_play_license_key_part_2),
                    signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * onPurchasesUpdated receives the manager's own mPurchases list, not a copy, so later changes
     * to that list show through it.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, @BillingClient.BillingResponseCode int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }
}
