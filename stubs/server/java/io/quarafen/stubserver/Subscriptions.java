package io.quarafen.stubserver;

import static io.quarafen.stubserver.StubServer.fail;

import io.quarafen.stubserver.StubServer.Call;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;

/**
 * Subscriptions: each account's plan (sent with GET user), and the Play Store receipts the app
 * forwards. Only Google Play can confirm a purchase token and it is not reachable here, so a
 * receipt is checked for what the server can see and then always refused as unverified.
 */
final class Subscriptions {
    private Subscriptions() {}

    static void register() {
        StubServer.route("PUT", "purchases/play_store/subscription/receipt_v2", Subscriptions::receipt);
    }

    private static MockResponse receipt(Call call) {
        Accounts.User user = Accounts.me(call);
        JSONObject purchase = call.json("purchase");
        if (!"io.quarafen.quarafen".equals(purchase.optString("packageName"))) {
            throw fail(422, "purchase", "is not for this app");
        }
        if (purchase.optString("purchaseToken").isEmpty()) {
            throw fail(422, "purchase", "has no purchase token");
        }
        String account = purchase.optString("obfuscatedAccountId", user.id);
        if (!account.equals(user.id)) {
            throw fail(422, "purchase", "was made by another account");
        }
        throw fail(422, "receipt", "could not be verified with the store");
    }

    /** Puts the account of a phone number on a plan bought elsewhere, e.g. on another store. */
    static void setPlan(String phone, String planSlug, int featureLevel, String subscriptionType, boolean usedPlayStoreFreeTrial) {
        Accounts.Contact contact = Accounts.contacts.get(Accounts.hash(Accounts.phone(phone)));
        Accounts.User user = Accounts.users.get(contact.userId);
        user.planSlug = planSlug;
        user.featureLevel = featureLevel;
        user.subscriptionType = subscriptionType;
        user.usedPlayStoreFreeTrial = usedPlayStoreFreeTrial;
    }
}
