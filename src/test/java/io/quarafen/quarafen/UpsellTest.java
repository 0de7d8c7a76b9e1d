package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.SkuDetails;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collections;

import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.FlyerDesign;
import io.quarafen.quarafen.model.Subscription;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.view.activity.EventDetailsActivity;
import io.quarafen.quarafen.view.activity.HomeActivity;
import io.quarafen.quarafen.view.activity.SubscriptionsActivity;
import io.quarafen.stubserver.StubServer;
import io.realm.Realm;

/**
 * The upsell when out of credits and on a locked event, and the plans' free-trial wording. (A class of its own:
 * SubscriptionsTest's receipt test must be the first in its JVM to queue a job, as the job queues
 * keep the application of the test that first used them.)
 */
@RunWith(RobolectricTestRunner.class)
public class UpsellTest extends WithStubServer {

    /** The signed-in host's draft with the number of guests, saved on the server as the wizard saves it. */
    private static String draft(Context app, String name, int guests) {
        try (Realm realm = Realm.getDefaultInstance()) {
            Api.getActiveFlyers(app);
            Await.until("the designs", () -> FlyerDesign.findById(4, realm) != null);
            String[] phones = new String[guests];
            for (int i = 0; i < guests; i++) phones[i] = OtherPhone.phone();
            String id = Drafts.draft(realm, name, 4, phones);
            Api.createEvent(id, true, app);
            Await.until("the draft saved", () -> "draft".equals(Event.findById(id, realm).getState()));
            return id;
        }
    }

    /** Sending a draft with more guests than the plan's credits offers the plans instead. */
    @Test
    public void sendingPastTheCreditsOffersThePlans() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        OtherPhone.signInHere(OtherPhone.phone(), "Ivy", "Host");
        String id = draft(app, "Reunion", 11);

        // The draft's page sends it once its flyer is uploaded.
        EventDetailsActivity page = Robolectric.buildActivity(EventDetailsActivity.class,
                new Intent(app, EventDetailsActivity.class).putExtra("extra_event_id", id)).setup().get();
        page.findViewById(R.id.event_draft_message).performClick();
        Drafts.uploadFlyer();
        Await.until("the plans offered", () -> page.getSupportFragmentManager().findFragmentByTag("subscriptionDialog") != null);
        Dialog upsell = ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("subscriptionDialog")).getDialog();
        assertEquals(app.getString(R.string.dialog_subscription_guests_title), ((TextView) upsell.findViewById(R.id.title)).getText().toString());
        upsell.findViewById(R.id.action_button).performClick();
        assertEquals(SubscriptionsActivity.class.getName(), shadowOf(page).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** The paid plans offer a free trial until the server says the account has used its Play Store trial. */
    @Test
    public void freeTrialWordingFollowsTheServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String phone = OtherPhone.phone();
        OtherPhone.signInHere(phone, "Tia", "Lee");
        // The store's plan as it would list it (the store is out of reach here).
        JSONParser.parseSubscriptions(Collections.singletonList(new SkuDetails("{\"productId\":\"sub_plus_1_month\","
                + "\"type\":\"subs\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\","
                + "\"title\":\"Plus\",\"description\":\"Plus\"}")));
        try {
            assertEquals(app.getString(R.string.start_free_trial), plusButton());
            StubServer.setSubscription(phone, "free", -1, "quarafen", true);
            Api.getCurrentUser(app);
            Await.until("the server's flag", () -> AuthUtils.get(app).hasUsedPlayStoreFreeTrial());
            assertEquals(app.getString(R.string.buy_now), plusButton());
        } finally {
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(r -> r.delete(Subscription.class));
            }
        }
    }

    /** The action button's text on the plans screen's "plus" page; the screen is closed again. */
    private static String plusButton() {
        ActivityController<SubscriptionsActivity> screen = Robolectric.buildActivity(SubscriptionsActivity.class).setup();
        ViewPager pager = screen.get().findViewById(R.id.viewpager);
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        String button = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView text = pager.getChildAt(i).findViewById(R.id.action_button_text);
            if (!screen.get().getString(R.string.free).contentEquals(text.getText())) button = text.getText().toString();
        }
        screen.pause().stop().destroy();
        return button;
    }

    /** A locked event's row offers its host the plans instead of opening the event. */
    @Test
    @Config(qualifiers = "h1600dp") // room for the list below the placeholder layout's rows
    public void aLockedEventOffersItsHostThePlans() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        OtherPhone.signInHere(OtherPhone.phone(), "Lou", "Host");
        String id = draft(app, "Locked out", 0);
        StubServer.lockEvent(id);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tab_events).performClick();
        RecyclerView list = home.findViewById(R.id.invite_recyclerview);
        View[] row = new View[1];
        Await.until("the locked event listed", () -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                if (Event.findById(id, realm).getLockedAt() == null) return false;
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.header_title);
                if (name != null && "Locked out".contentEquals(name.getText())) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        row[0].findViewById(R.id.container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment upsell = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("subscriptionDialog");
        assertEquals(app.getString(R.string.dialog_locked_event_title_host),
                ((TextView) upsell.getDialog().findViewById(R.id.title)).getText().toString());
        upsell.getDialog().findViewById(R.id.action_button).performClick();
        assertEquals(SubscriptionsActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
