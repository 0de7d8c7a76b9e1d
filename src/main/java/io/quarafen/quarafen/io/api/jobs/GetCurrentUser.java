/*
 * Fetches the signed-in user, stores it through JSONParser.parseUserPayload, and records the
 * returned id as the auth user. When built with a purchase payload it also acknowledges a store
 * subscription if the store's subscription SKU differs from the user's. In that case it sends the
 * purchase to the receipt endpoint, stores the returned subscription and clears the reminder
 * notification; a failure at either request schedules that reminder and is tracked in Mixpanel. It
 * then copies two subscription flags from the stored User into AuthUtils and posts
 * UserHasBeenUpdated, marked with whether a subscription was being checked.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.birbit.android.jobqueue.Params;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.quarafen.quarafen.events.UserHasBeenUpdated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.io.push.GCMUtils;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.realm.Realm;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetCurrentUser extends BaseApiJob {

    /**
     * Purchase as a JSON string; it must parse as a JSON object, or the acknowledge step throws
     * JSONException.
     */
    private String purchasePayload;
    /**
     * True only when the purchase constructor is used; it gates the acknowledge step and is passed
     * in both events.
     */
    private boolean checkingSubscription = false;

    public GetCurrentUser() {
        super(new Params(Priority.LOW)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000L)
                .singleInstanceBy("get-current-user"));
    }

    /**
     * High priority and a separate single-instance id, so a subscription check does not compete
     * with a plain refresh for the same queue slot.
     */
    public GetCurrentUser(String purchasePayload){
        super(new Params(Priority.HIGH)
            .requireNetwork()
            .overrideDeadlineToCancelInMs(7000L)
            .singleInstanceBy("get-current-user-for_sub"));
        this.checkingSubscription = true;
        this.purchasePayload = purchasePayload;
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving current user...");

        if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        Response response = Api.get(Api.USER_URL, getApplicationContext());
        Realm realm = Realm.getDefaultInstance();
        try {
            if (!response.isSuccessful()) {
                // Even when the user fetch fails, a pending purchase whose SKU differs gets the
                // reminder scheduled before the error is thrown.
                if(checkingSubscription && purchasePayload != null) {
                    String storeSubSku = AuthUtils.get(getApplicationContext()).getStoreSubscription();
                    String userSubSku = AuthUtils.get(getApplicationContext()).getAuthUserSubscription();

                    if (storeSubSku != null && !storeSubSku.equals(userSubSku)) {
                        Mixpanel.getInstance(getApplicationContext()).track("Acknowledge purchase get user fail", "currentStoreSku", storeSubSku, Mixpanel.HIGH);
                        GCMUtils.scheduleNotificationForAcknowledgeSubscription(getApplicationContext(), storeSubSku);
                    }
                }
                throw new ApiException(response);
            }

            String userId = JSONParser.parseUserPayload(new JSONObject(response.body().string()));

            AuthUtils.get(getApplicationContext()).setAuthUser(userId);

            if(checkingSubscription && purchasePayload != null) {
                String storeSubSku = AuthUtils.get(getApplicationContext()).getStoreSubscription();
                String userSubSku = AuthUtils.get(getApplicationContext()).getAuthUserSubscription();

                // Example: a store SKU "monthly" and a null user SKU differ, so the receipt is
                // sent; a null store SKU, or a match, skips the whole step.
                if (storeSubSku != null && !storeSubSku.equals(userSubSku)) {

                    JSONObject bodyJson = new JSONObject();
                    bodyJson.put("purchase", new JSONObject(purchasePayload));
                    // The two ids are best effort: if the AppsFlyer lookup throws, neither is
                    // added, and if the advertising-id lookup throws, only apps_flyer_id is sent.
                    try {
                        bodyJson.put("apps_flyer_id", AppsFlyerLib.getInstance().getAppsFlyerUID(getApplicationContext()));
                        bodyJson.put("advertising_id", AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).getId());
                    } catch (Exception ignored) {

                    }
                    RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, bodyJson.toString());

                    response = Api.put(Api.SUBSCRIPTION_URL + "/receipt_v2", body, getApplicationContext());

                    if (!response.isSuccessful()) {
                        Mixpanel.getInstance(getApplicationContext()).track("Acknowledge purchase fail", "currentStoreSku", storeSubSku, Mixpanel.HIGH);
                        GCMUtils.scheduleNotificationForAcknowledgeSubscription(getApplicationContext(), storeSubSku);
                        throw new ApiException(response);
                    }

                    // The reminder is cleared only after the receipt call succeeds.
                    GCMUtils.cancelNotificationForAcknowledgeSubscription(getApplicationContext());

                    JSONObject responseBody;

                    responseBody = new JSONObject(response.body().string());

                    realm.beginTransaction();
                    JSONParser.parseUserSubscription(responseBody.getJSONObject("subscription"), userId, realm);
                    realm.commitTransaction();

                    Api.getActiveFlyers(getApplicationContext());

                }
            }

            // Runs after every successful fetch, with or without the acknowledge step; if the user
            // is not in Realm, the stored flags stay as they were.
            User user = User.findById(userId, realm);
            if(user != null) {
                AuthUtils.get(getApplicationContext()).setSubscriptionFromOtherStore(user.isSubscriptionFromOtherStore());
                AuthUtils.get(getApplicationContext()).setUsedPlayStoreFreeTrial(user.hasUsedPlayStoreFreeTrial());
           }

            EventBus bus = EventBus.getDefault();
            bus.post(new UserHasBeenUpdated(userId, false, checkingSubscription, null));
        } finally {
            response.close();
            realm.close();
        }
    }

    @Override public void onAdded() {}

    /**
     * The failure event also carries checkingSubscription, matching the success event.
     */
    @Override protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException exception = buildException(cancelReason, throwable);
        if (exception != null) {
            EventBus bus = EventBus.getDefault();
            bus.post(new UserHasBeenUpdated(null, false, checkingSubscription, exception));
        }
    }
}
