/*
 * Shows a swipeable pager of subscription plans with a row of five nav circles, and starts a Play
 * Billing subscription purchase when a plan is chosen. onCreate builds the pager and picks the
 * starting tab. onStart registers for EventBus events and creates the billing controller and
 * manager, and onDestroy releases the manager. Plan choices arrive as SubscriptionClicked events;
 * signed-out users are sent to signup first, and their choice is replayed from onActivityResult.
 * selectTab and updateTabs keep currentTab and the nav icons in step with the pager, and once
 * billing setup reports OK, product or SKU details are queried and handed to JSONParser.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.transition.Fade;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.StartCheckoutEvent;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.animation.viewpager.ColorTransformer;
import io.quarafen.quarafen.billing.BillingConstants;
import io.quarafen.quarafen.billing.BillingManager;
import io.quarafen.quarafen.billing.BillingProvider;
import io.quarafen.quarafen.billing.MyBillingController;
import io.quarafen.quarafen.events.SubscriptionClicked;
import io.quarafen.quarafen.events.SubscriptionsFailedToInitialize;
import io.quarafen.quarafen.events.UserHasBeenUpdated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.model.Subscription;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.adapter.SubscriptionPagerAdapter;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.realm.Realm;
import io.realm.RealmResults;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubscriptionsActivity extends BaseFullscreenActivity implements BillingProvider, View.OnClickListener {
    /**
     * Each tab constant is used directly as a ViewPager position and as the loop index in
     * updateTabs, so page 0 is the free page and pages 1 to 4 follow the order of
     * Subscription.findAll.
     */
    public static final int TAB_FREE = 0, TAB_STANDARD = 1, TAB_PLUS = 2, TAB_PREMIUM = 3, TAB_PRO = 4;

    private SubscriptionPagerAdapter adapter;
    private ViewPager viewpager;
    private ImageView logo, navFreeIcon, navStandardIcon, navPlusIcon, navPremiumIcon, navProIcon;
    private View navProTab, navProLine;
    private TextView navProText;
    private HudAlert hud;

    /**
     * Holds a plan picked while signed out until signup returns, so onActivityResult can pass it
     * to subscribe.
     */
    private int clickedSubscriptionId;
    private String clickedSubscriptionPeriod;
    /**
     * Written by both selectTab and updateTabs, and read by the UserHasBeenUpdated handler to
     * redraw the icons for the page on screen.
     */
    private int currentTab = TAB_PLUS;
    /**
     * Holds a SKU string taken from the "extra_subscription_id" extra, despite the key's name; it
     * is null when the screen is opened with the one-argument launcher.
     */
    private String defaultSubscriptionSku;

    // Billing
    private MyBillingController mBillingController;
    /**
     * Both billing objects are created in onStart, so they are null before the first start, which
     * is why onResume and onDestroy check for null.
     */
    private BillingManager mBillingManager;

    protected void onCreate(Bundle savedInstanceState) {
        // The Fade is used for both entering and returning, and the catch lets the screen open
        // without a transition if the window rejects it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Fade());
                getWindow().setReturnTransition(new Fade());
            } catch (Exception ex) {
                // Transitions are optional
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);

        // May be null; setupViewPager only honours it when TextUtils.safeNullCheck accepts it.
        defaultSubscriptionSku = getIntent().getStringExtra("extra_subscription_id");

        viewpager = findViewById(R.id.viewpager);
        logo = findViewById(R.id.logo);
        navFreeIcon = findViewById(R.id.nav_circle_1_active);
        navStandardIcon = findViewById(R.id.nav_circle_2_active);
        navPlusIcon = findViewById(R.id.nav_circle_3_active);
        navPremiumIcon = findViewById(R.id.nav_circle_4_active);
        navProIcon = findViewById(R.id.nav_circle_5_active);
        navProTab = findViewById(R.id.nav_circle_5);
        navProLine = findViewById(R.id.nav_line_4);
        navProText = findViewById(R.id.nav_text_5);
        hud = findViewById(R.id.hud);

        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.nav_circle_1).setOnClickListener(this);
        findViewById(R.id.nav_circle_2).setOnClickListener(this);
        findViewById(R.id.nav_circle_3).setOnClickListener(this);
        findViewById(R.id.nav_circle_4).setOnClickListener(this);
        findViewById(R.id.nav_circle_5).setOnClickListener(this);

        // The screen height in dp is the default display's pixel height divided by the resource
        // density.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        float dpHeight = outMetrics.heightPixels / density;
        // A height between 0 and 640 dp counts as small. For example, 1184 px at density 2.0 gives
        // 592 dp, which is small, while 1920 px at density 3.0 gives exactly 640 dp, which is not.
        // The "> 0" test keeps a zero reading from counting as small.
        boolean isSmallScreen = dpHeight < 640 && dpHeight > 0;

        // The same small-screen flag is passed on to the pager adapter through setupViewPager.
        logo.setVisibility((isSmallScreen) ? View.GONE : View.VISIBLE);

        setupViewPager(isSmallScreen);

        // Logged on every onCreate, so a recreated activity logs another add-to-cart event.
        Answers.getInstance().logAddToCart(new AddToCartEvent());
    }

    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means events are delivered only while the
        // activity is started.
        EventBus.getDefault().register(this);

        // The manager gets this activity as its BillingProvider and reports back through
        // onBillingManagerSetupFinished, and it takes its purchase updates from the controller's
        // listener.
        mBillingController = new MyBillingController(this, this.getBaseContext());
        mBillingManager = new BillingManager(this, mBillingController.getUpdateListener());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Purchases are refreshed only when client setup has already returned OK; on the first
        // resume, setup may still be pending, and then nothing is queried here.
        if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK) {
            mBillingManager.queryPurchases();
        }
    }

    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    protected void onDestroy() {
        if (mBillingManager != null) {
            // Releases the billing manager created in onStart.
            mBillingManager.destroy();
        }
        super.onDestroy();
    }

    // -------------------------------------------------------------------------------------------
    // EVENTS
    // -------------------------------------------------------------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SubscriptionsFailedToInitialize m) {
        // Runs on the main thread, which alert requires.
        alert(R.string.alert_error_initializing_subscriptions);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserHasBeenUpdated m) {
        // Only updates made while checking a subscription are handled; any other update, or a null
        // event, is ignored.
        if (m == null || !m.checkingSubscription) return;

        // Redraws the pages and icons for the user's new plan, then hides the HUD shown by
        // showLoading.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateTabs(currentTab);
        AlertUtils.hideHud(hud);
    }

    @Subscribe
    public void onMessageEvent(SubscriptionClicked m) {
        // A signed-out user's choice is kept and replayed by onActivityResult when request REQUEST_SIGNUP
        // returns RESULT_OK.
        if (!AuthUtils.get(this).isAuthenticated()) {
            clickedSubscriptionId = m.subscriptionId;
            clickedSubscriptionPeriod = m.subscriptionPeriod;
            SignupActivity.startForResultUsing(this);
            return;
        }

        // A signed-in user goes straight to the purchase flow.
        subscribe(m.subscriptionId, m.subscriptionPeriod);
    }

    // -------------------------------------------------------------------------------------------
    // ACTIONS
    // -------------------------------------------------------------------------------------------

    private void subscribe(int subscriptionId, String subscriptionPeriod) {
        // The free page carries id -1 from generateSubIds, so choosing it closes the screen with
        // RESULT_CANCELED instead of buying anything.
        if (subscriptionId < 0) {
            quitActivity(RESULT_CANCELED);
            return;
        }

        // An id with no stored Subscription does nothing.
        Subscription subscription = Subscription.findById(subscriptionId, getRealm());
        if (subscription != null) {
            // Only the exact period "P1Y" selects the yearly SKU; "P1M", null or any other value
            // selects the monthly one.
            String productId = "P1Y".equals(subscriptionPeriod) ? subscription.getSkuYearly() : subscription.getSkuMonthly();
            if (TextUtils.safeNullCheck(productId)) {
                String oldSku = AuthUtils.get(this).getAuthUserSubscription();
                String userId = AuthUtils.get(this).getAuthUserId();
                // When the user already has a subscription SKU, it is passed in a one-element list
                // with the new product id; otherwise the flow is started with the new product id
                // alone. In both cases the user id goes along with it.
                if (TextUtils.safeNullCheck(oldSku)) {
                    ArrayList<String> oldSkus = new ArrayList<>();
                    oldSkus.add(oldSku);
                    mBillingManager.initiatePurchaseFlow(productId, oldSkus, BillingClient.SkuType.SUBS, userId);
                } else {
                    mBillingManager.initiatePurchaseFlow(productId, BillingClient.SkuType.SUBS, userId);
                }

                // These analytics calls run right after the flow is launched, whether or not the
                // purchase is later completed.
                Mixpanel.getInstance(this).track("Start Free Trial Tapped", "product_id", productId, Mixpanel.HIGH);

                // The checkout event carries one item, priced with getPriceFromSku for the chosen
                // product and using the plan's currency code.
                Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
                        .putItemCount(1)
                        .putCurrency(Currency.getInstance(subscription.getCurrencyCode()))
                        .putTotalPrice(BigDecimal.valueOf(subscription.getPriceFromSku(productId))));

                // AppsFlyer buy subscription event
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("af_price", BigDecimal.valueOf(subscription.getPriceFromSku(productId)));
                eventValue.put("af_currency", subscription.getCurrencyCode());
                eventValue.put("plan_slug", productId);
                // Set to the inverse of hasUsedPlayStoreFreeTrial, so it reports true for a user
                // who has not yet used a trial.
                eventValue.put("free_trial_available", !AuthUtils.get(this).hasUsedPlayStoreFreeTrial());
                AppsFlyerLib.getInstance().logEvent(this, "buy tapped", eventValue);
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // VIEWPAGER
    // -------------------------------------------------------------------------------------------


    // Generate array of ids for our fragment pages; the first page (-1) is the free one
    private int[] generateSubIds(boolean forceShowPro) {
        // Builds the page id array as -1 followed by the stored subscription ids in query order.
        // For example, ids 3, 5, 7 and 9 give [-1, 3, 5, 7, 9], and a null result gives [-1].
        RealmResults<Subscription> subscriptions = Subscription.findAll(forceShowPro, getRealm());
        int[] ids = new int[(subscriptions == null) ? 1 : subscriptions.size() + 1];
        ids[0] = -1;

        if (subscriptions != null) {
            for (int i = 0; i < subscriptions.size(); i++) {
                ids[i + 1] = subscriptions.get(i).getId();
            }
        }
        return ids;
    }

    private void setupViewPager(boolean isSmallScreen) {
        // The user's current SKU, read once here, picks the starting tab when no SKU was
        // requested.
        String subSku = AuthUtils.get(this).getAuthUserSubscription();

        // Five colours, one per page position, handed to ColorTransformer.
        final int[] colorList = new int[] {
                ContextCompat.getColor(this, R.color.subscription_1),
                ContextCompat.getColor(this, R.color.subscription_2),
                ContextCompat.getColor(this, R.color.subscription_3),
                ContextCompat.getColor(this, R.color.subscription_4),
                ContextCompat.getColor(this, R.color.subscription_5),
        };

        // The Pro tab's circle, line and label are shown from the start and shown again by the
        // adapter's listener below.
        navProTab.setVisibility(View.VISIBLE);
        navProLine.setVisibility(View.VISIBLE);
        navProText.setVisibility(View.VISIBLE);

        // The listener passed to the adapter rebuilds the id list, refreshes the pages, shows the
        // Pro nav items and scrolls smoothly to the Pro tab.
        adapter = new SubscriptionPagerAdapter(getSupportFragmentManager(), generateSubIds(true), isSmallScreen, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter != null) {
                    adapter.setIds(generateSubIds(true));
                    adapter.notifyDataSetChanged();
                }
                navProTab.setVisibility(View.VISIBLE);
                navProLine.setVisibility(View.VISIBLE);
                navProText.setVisibility(View.VISIBLE);
                selectTab(TAB_PRO, true);
            }
        });

        viewpager.setAdapter(adapter);

        // The false argument keeps the normal drawing order of pages.
        viewpager.setPageTransformer(false, new ColorTransformer(colorList));

        // setCurrentItem calls that change the page also reach onPageSelected, so the starting tab
        // chosen below gets its icons drawn and its view event logged. Positions beyond 4 log
        // nothing.
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                updateTabs(position);
                switch (position) {
                    case 0:
                        Mixpanel.getInstance(SubscriptionsActivity.this).track("Free Subscription Viewed", Mixpanel.HIGH);
                        break;
                    case 1:
                        Mixpanel.getInstance(SubscriptionsActivity.this).track("Standard Subscription Viewed", Mixpanel.HIGH);
                        break;
                    case 2:
                        Mixpanel.getInstance(SubscriptionsActivity.this).track("Plus Subscription Viewed", Mixpanel.HIGH);
                        break;
                    case 3:
                        Mixpanel.getInstance(SubscriptionsActivity.this).track("Premium Subscription Viewed", Mixpanel.HIGH);
                        break;
                    case 4:
                        Mixpanel.getInstance(SubscriptionsActivity.this).track("Pro Subscription Viewed", Mixpanel.HIGH);
                        break;
                    default:
                        break; // Do nothing
                }
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            public void onPageScrollStateChanged(int state) {}
        });

        // Select correct subscription if need be
        if (TextUtils.safeNullCheck(defaultSubscriptionSku)) {
            final Subscription subToShow = Subscription.findBySku(defaultSubscriptionSku, getRealm());

            // Only the four "_1_month" SKUs count as monthly; every other value, including an
            // unrecognised one, sets "P1Y". For example, "sub_pro_1_year" stores "P1Y" and opens
            // TAB_PRO.
            final boolean monthly = "sub_standard_1_month".equals(defaultSubscriptionSku)
                    || "sub_plus_1_month".equals(defaultSubscriptionSku)
                    || "sub_premium_1_month".equals(defaultSubscriptionSku)
                    || "sub_pro_1_month".equals(defaultSubscriptionSku);

            // Realm only allows a managed object to be changed inside a write transaction, so the
            // period is set there.
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    subToShow.setDefaultSubscriptionPeriod(monthly ? "P1M" : "P1Y");
                }
            });

            // Show the tab of the requested subscription
            if ("sub_standard_1_month".equals(defaultSubscriptionSku)
                    || "sub_standard_1_year".equals(defaultSubscriptionSku)) {
                selectTab(TAB_STANDARD);
            }
            else if ("sub_plus_1_month".equals(defaultSubscriptionSku)
                    || "sub_plus_1_year".equals(defaultSubscriptionSku)) {
                selectTab(TAB_PLUS);
            }
            else if ("sub_premium_1_month".equals(defaultSubscriptionSku)
                    || "sub_premium_1_year".equals(defaultSubscriptionSku)) {
                selectTab(TAB_PREMIUM);
            }
            else if ("sub_pro_1_month".equals(defaultSubscriptionSku)
                    || "sub_pro_1_year".equals(defaultSubscriptionSku)) {
                selectTab(TAB_PRO);
            }
            else {
                // An unrecognised SKU falls back to the Plus tab.
                selectTab(TAB_PLUS);
            }

            return;
        }

        // If user already has a subscription show the next one
        if ("sub_plus_1_month".equals(subSku)
                || "sub_plus_1_year".equals(subSku)) {
            selectTab(TAB_PREMIUM);
        } else if ("sub_premium_1_month".equals(subSku)
                || "sub_premium_1_year".equals(subSku)
                || "sub_pro_1_month".equals(subSku)
                || "sub_pro_1_year".equals(subSku)) {
            selectTab(TAB_PRO);
        } else {
            selectTab(TAB_PLUS);
        }
    }

    /**
     * Jumps without animation, as used for the starting tab.
     */
    private void selectTab(int position) {
        selectTab(position, false);
    }

    private void selectTab(int position, boolean smoothScroll) {
        // currentTab is updated even when the pager is missing; the icons are left to updateTabs
        // through the page listener.
        currentTab = position;
        if (viewpager != null) {
            viewpager.setCurrentItem(position, smoothScroll);
        }
    }

    /**
     * For each tab, the icon shows a check circle if it is both the current tab and owned, a white
     * disc if it is only current, a plain check if it is only owned, and is hidden otherwise. The
     * free tab counts as owned when the user has no SKU. For example, with "sub_plus_1_year" and
     * position 3, tab 2 shows a check, tab 3 a disc, and the rest are hidden.
     */
    private void updateTabs(int position) {
        currentTab = position;
        String subSku = AuthUtils.get(this).getAuthUserSubscription();

        ImageView navActiveIcon = null;
        boolean hasSubscribed = false; // Whether this tab is for a subscription that the user has
        // The bound 4 equals TAB_PRO, and the switch covers every value of i, so each pass sets
        // both the icon and the owned flag.
        for (int i = 0; i <= 4; i++) {
            switch (i) {
                case TAB_FREE:
                    navActiveIcon = navFreeIcon;
                    hasSubscribed = (subSku == null);
                    break;
                case TAB_STANDARD:
                    navActiveIcon = navStandardIcon;
                    hasSubscribed = ("sub_standard_1_month".equals(subSku) || "sub_standard_1_year".equals(subSku));
                    break;
                case TAB_PLUS:
                    navActiveIcon = navPlusIcon;
                    hasSubscribed = ("sub_plus_1_month".equals(subSku) || "sub_plus_1_year".equals(subSku));
                    break;
                case TAB_PREMIUM:
                    navActiveIcon = navPremiumIcon;
                    hasSubscribed = ("sub_premium_1_month".equals(subSku) || "sub_premium_1_year".equals(subSku));
                    break;
                case TAB_PRO:
                    navActiveIcon = navProIcon;
                    hasSubscribed = ("sub_pro_1_month".equals(subSku) || "sub_pro_1_year".equals(subSku));
                    break;
            }

            if (navActiveIcon != null) {
                if (position == i && hasSubscribed) {
                    navActiveIcon.setImageResource(R.drawable.ic_check_white_circle_24dp);
                    navActiveIcon.setVisibility(View.VISIBLE);
                }

                else if (position == i)  {
                    navActiveIcon.setImageResource(R.drawable.disc_white);
                    navActiveIcon.setVisibility(View.VISIBLE);
                }

                else if (hasSubscribed) {
                    navActiveIcon.setImageResource(R.drawable.ic_check_white_2_24dp);
                    navActiveIcon.setVisibility(View.VISIBLE);
                }

                else {
                    navActiveIcon.setVisibility(View.GONE);
                }
            }
        }

    }

    // -------------------------------------------------------------------------------------------
    // Inherited & Implemented Methods
    // -------------------------------------------------------------------------------------------

    @Override
    public BillingManager getBillingManager() {
        // Returns null before the first onStart.
        return mBillingManager;
    }

    @Override
    public boolean isSubscribed() {
        // Delegates to the controller created in onStart.
        return mBillingController.isSubscribed();
    }

    @Override
    public String getSubscriptionSku() {
        return mBillingController.getSubscriptionSku();
    }

    /**
     * Called by BillingManager when setup completes. Nothing is queried unless the client's
     * response code is OK.
     */
    @Override
    public void onBillingManagerSetupFinished() {
        // BillingManager is now ready to make BillingClient requests
        if (mBillingManager != null
                && mBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK) {


            // The product-details query is used when the client supports it, with the SKU-details
            // query as the fallback. Both log a non-OK code and pass only non-empty results to
            // JSONParser, so an empty or null list is ignored.
            if (mBillingManager.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)) {
                mBillingManager.queryProductDetailsAsync(BillingClient.SkuType.SUBS,
                        BillingConstants.getProductList(BillingClient.SkuType.SUBS), (billingResult, productDetailsList) -> {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Log.w("Quarafen", "Unsuccessful query for type: " + BillingClient.SkuType.SUBS
                                        + ". Error code: " + billingResult.getResponseCode());
                            } else if (productDetailsList != null && productDetailsList.size() > 0) {
                                // If we successfully got SKUs, add the subs:
                                JSONParser.parseProductSubscriptions(productDetailsList);
                            }
                        });
            } else {

                // Get the subscription SKUs
                mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS,
                        BillingConstants.getSkuList(BillingClient.SkuType.SUBS), (billingResult, skuDetailsList) -> {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Log.w("Quarafen", "Unsuccessful query for type: " + BillingClient.SkuType.SUBS
                                        + ". Error code: " + billingResult.getResponseCode());
                            } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                // If we successfully got SKUs, add the subs:
                                JSONParser.parseSubscriptions(skuDetailsList);
                            }
                        });
            }
        }
    }

    @Override
    public void showLoading() {
        // Stays visible until the UserHasBeenUpdated handler hides it.
        AlertUtils.showHud(hud, HudAlert.LOADING, getString(R.string.loading), true, null);
    }


    @Override
    public void alert(int string_id) {
        // Shows the resource text unformatted.
        alert(string_id, null);
    }

    @Override
    public void alert(int string_id, Object extraInfo) {
        // Throws when called off the main thread, so code on a background thread must move to the
        // main thread before calling alert.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("Dialog could be shown only from the main thread");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(SubscriptionsActivity.this);
        builder.setNeutralButton("OK", null);

        // With extraInfo, the string resource is formatted with it as the single argument; without
        // it, the raw resource is shown.
        if (extraInfo == null) {
            builder.setMessage(string_id);
        } else {
            builder.setMessage(getResources().getString(string_id, extraInfo));
        }
        builder.create().show();
    }

    // -------------------------------------------------------------------------------------------
    // CLICK EVENTS
    // -------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // Back returns RESULT_OK, unlike the RESULT_CANCELED sent when the free page is chosen,
        // and the nav circles scroll smoothly to their tabs.
        switch (v.getId()) {
            case R.id.back_button:
                quitActivity(RESULT_OK);
                break;
            case R.id.nav_circle_1:
                selectTab(TAB_FREE, true);
                break;
            case R.id.nav_circle_2:
                selectTab(TAB_STANDARD, true);
                break;
            case R.id.nav_circle_3:
                selectTab(TAB_PLUS, true);
                break;
            case R.id.nav_circle_4:
                selectTab(TAB_PREMIUM, true);
                break;
            case R.id.nav_circle_5:
                selectTab(TAB_PRO, true);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from signup
        if (requestCode == RequestCodes.REQUEST_SIGNUP && resultCode == RESULT_OK) {
            subscribe(clickedSubscriptionId, clickedSubscriptionPeriod);
        }
    }

    // -------------------------------------------------------------------------------------------
    // LAUNCHERS
    // -------------------------------------------------------------------------------------------

    public static void startForResultUsing(Activity context) {
        // No SKU extra is added, so the starting tab comes from the user's current plan.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(context);
        // Callers receive request code REQUEST_SUBSCRIPTION in onActivityResult. The scene transition uses the
        // Fade set in onCreate.
        ActivityCompat.startActivityForResult(context, new Intent(context, SubscriptionsActivity.class), RequestCodes.REQUEST_SUBSCRIPTION, options.toBundle());
    }

    /**
     * Passes the SKU under the extra key read in onCreate, which sets both the starting tab and
     * the plan's default period.
     */
    public static void startForResultUsing(Activity context, String defaultSubscriptionSku) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(context);
        Intent subIntent = new Intent(context, SubscriptionsActivity.class);
        subIntent.putExtra("extra_subscription_id", defaultSubscriptionSku);
        ActivityCompat.startActivityForResult(context, subIntent, RequestCodes.REQUEST_SUBSCRIPTION, options.toBundle());
    }
}
