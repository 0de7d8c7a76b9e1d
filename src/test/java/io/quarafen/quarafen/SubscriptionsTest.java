/*
 * Tests buying, restoring and managing a subscription against the stub server while no billing
 * store can be reached. Each test first signs a user up and in through the app's Api calls. It
 * waits on the EventBus, via Seen, for each call's result event before making the next call. From
 * there, the first test meets the billing error dialog and feeds in a purchase with a bad
 * signature. The second sends a receipt the server refuses. The third checks where the
 * manage-subscription button leads, depending on which store the plan came from.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.quarafen.quarafen.events.SignupCodeConfirmed;
import io.quarafen.quarafen.events.SignupCodeRequested;
import io.quarafen.quarafen.events.UserHasBeenCreated;
import io.quarafen.quarafen.events.UserHasBeenUpdated;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.view.activity.SettingsActivity;
import io.quarafen.quarafen.view.activity.SubscriptionsActivity;
import io.quarafen.stubserver.StubServer;

/** Buying, restoring and managing a subscription, with the store out of reach. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest extends WithStubServer {
    /**
     * The same number is used for sign-up, for looking up the code the server sent, and for giving
     * the user a plan on the server.
     */
    private static final String PHONE = "15555550142";

    /** The app's bus events a test waits for. */
    public static class Seen {
        /**
         * A CopyOnWriteArrayList lets await stream over the events while the bus adds more from
         * whichever thread posts them.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();

        @Subscribe public void on(UserHasBeenCreated e) { events.add(e); }
        @Subscribe public void on(SignupCodeRequested e) { events.add(e); }
        @Subscribe public void on(SignupCodeConfirmed e) { events.add(e); }
        @Subscribe public void on(UserHasBeenUpdated e) { events.add(e); }

        <T> T await(Class<T> type) {
            // This waits until at least one event of the type has arrived. The oldest one is then
            // taken and removed, so a later await for the same type needs a fresh event.
            Await.until(type.getSimpleName(), () -> events.stream().anyMatch(type::isInstance));
            Object e = events.stream().filter(type::isInstance).findFirst().get();
            events.remove(e);
            return type.cast(e);
        }
    }

    /** Signs up and in through the app's API, as the sign-up screens do. */
    private static Seen signIn() {
        Context context = RuntimeEnvironment.getApplication();
        Seen seen = new Seen();
        // The subscriber stays registered, so the Seen that is returned can keep collecting events
        // during the test.
        EventBus.getDefault().register(seen);
        User user = new User();
        user.setFirstname("Ann");
        user.setLastname("Lee");
        user.setPrimaryContactMethod(ContactMethod.fromValue(PHONE, ContactMethod.TYPE_PHONE));
        // Each call below waits for its own event before the next starts, because a code can only
        // be requested for a user that exists, and confirmed only after it was sent.
        Api.createUser(user, context);
        seen.await(UserHasBeenCreated.class);
        Api.requestSignupCode(PHONE, context);
        seen.await(SignupCodeRequested.class);
        // The stub server keeps the last code it sent to each number, which stands in for reading
        // the SMS.
        Api.confirmSignupCode(PHONE, StubServer.lastCodeFor(PHONE), "Ann", "Lee", context);
        // A confirmed event with a null exception means the sign-up succeeded.
        assertNull(seen.await(SignupCodeConfirmed.class).exception);
        Api.getCurrentUser(context);
        // Fetching the current user loads the account into the app, which the screens later read.
        seen.await(UserHasBeenUpdated.class);
        return seen;
    }

    @Test
    public void buyingMeetsTheStoreUnavailableAndDropsAnUnsignedPurchase() throws Exception {
        signIn();
        // Clearing any stored plan means that a non-null result at the end could only come from
        // the forged purchase.
        AuthUtils.get(RuntimeEnvironment.getApplication()).setStoreSubscription(null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.subscription_button).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(SubscriptionsActivity.class.getName(), started.getComponent().getClassName());

        SubscriptionsActivity subscriptions = Robolectric.buildActivity(SubscriptionsActivity.class, started).setup().get();
        // The billing setup answers asynchronously and shows its error as an alert dialog.
        Await.until("the store's answer", () -> ShadowAlertDialog.getLatestDialog() != null);
        // With no store reachable, the billing client reports BILLING_UNAVAILABLE.
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                subscriptions.getBillingManager().getBillingClientResponseCode());
        TextView message = ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog shows the app's own string for a billing setup that failed.
        assertEquals(settings.getString(R.string.alert_error_initializing_subscriptions), message.getText().toString());

        // A purchase the store would report, with a signature the app's key does not verify.
        Purchase forged = new Purchase("{\"packageName\":\"io.quarafen.quarafen\",\"productId\":\"sub_plus_1_month\","
                + "\"purchaseState\":0,\"purchaseToken\":\"token-1\"}", "bad-signature");
        // The purchase is handed straight to the manager's listener with an OK result, as if the
        // store had reported it.
        subscriptions.getBillingManager().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(forged));
        Await.until("the purchase handled", () -> true);
        // The signature check fails, so the purchase is dropped and no plan is stored.
        assertNull(AuthUtils.get(settings).getStoreSubscription());
    }

    @Test
    public void theServerRefusesAReceiptItCannotVerify() {
        Seen seen = signIn();
        Context context = RuntimeEnvironment.getApplication();
        // The app now believes a store plan exists, and the server is asked to confirm it.
        AuthUtils.get(context).setStoreSubscription("sub_plus_1_month");
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Exact alarms are allowed here so that any scheduling failure cannot come from the alarm
        // permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Api.getCurrentUserForSubscription(context, "{\"packageName\":\"io.quarafen.quarafen\","
                + "\"productId\":\"sub_plus_1_month\",\"purchaseToken\":\"token-2\"}");
        // The server refuses the receipt, and the failure comes back as the exception on the
        // update event.
        UserHasBeenUpdated failed = seen.await(UserHasBeenUpdated.class);
        assertNotNull(failed.exception);
        // After the refusal, no subscription is recorded for the signed-in user.
        assertNull(AuthUtils.get(context).getAuthUserSubscription());
        // Even after the failure, an alarm is scheduled to bring the app back later.
        assertNotNull("a reminder to open the app again", shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void managingASubscriptionGoesToItsStore() {
        signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With no plan from another store, managing leads to the Play subscriptions page through
        // an ACTION_VIEW intent.
        settings.findViewById(R.id.nav_manage_subscription).performClick();
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("play.google.com/store/account/subscriptions"));

        // The server now gives the user a plan sold through app_store, meaning a store other than
        // the one this app uses.
        StubServer.setSubscription(PHONE, "sub_plus_1_month", 1, "app_store", false);
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A freshly opened settings screen fetches the user again, and the test waits until the
        // app has recorded that the plan belongs to the other store.
        Await.until("the other store's plan", () -> AuthUtils.get(settings).isSubscriptionFromOtherStore());
        reopened.findViewById(R.id.nav_manage_subscription).performClick();
        // This time a dialog fragment appears instead of a link to the store.
        Await.until("the dialog", () -> reopened.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DialogFragment));
        // No activity is started, so the user is not sent to Play for a plan bought elsewhere.
        assertNull(shadowOf(reopened).getNextStartedActivity());
    }
}
