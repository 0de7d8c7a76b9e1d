/*
 * Builds a swipeable set of subscription pages, one per entry in an id array, where each page is a
 * SubscriptionFragment built from its position and id. When a page starts, the fragment reads the
 * plan from Realm and the signed-in user's state from AuthUtils. It uses these to fill in the
 * title, prices, feature checkmarks and the buttons to buy, upgrade or manage. Tapping a price
 * picks the monthly or yearly period: the choice is saved into the plan's Realm record and shown
 * on screen. Tapping the action text posts a SubscriptionClicked event on the default EventBus
 * with the page's id and the chosen period.
 */
package io.quarafen.quarafen.view.adapter;

import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.SubscriptionClicked;
import io.quarafen.quarafen.model.Subscription;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.FontCache;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.SocialUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.CustomTypefaceSpan;
import io.quarafen.quarafen.view.fragment.BaseFragment;
import io.realm.Realm;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class SubscriptionPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Subscription id for each page, in page order. Its length is the page count, and -1 marks the
     * free tier.
     */
    private int[] ids;
    private View.OnClickListener unlockProSubClick;
    /**
     * Sent to every page fragment, where it decides whether the logo placeholders take up space.
     */
    private boolean smallScreen = false;

    public SubscriptionPagerAdapter(FragmentManager fm, int[] ids, boolean smallScreen, View.OnClickListener unlockProSubClick) {
        super(fm);
        this.ids = ids;
        this.smallScreen = smallScreen;
        this.unlockProSubClick = unlockProSubClick;
    }

    /**
     * Only replaces the array. The caller must still call notifyDataSetChanged, and because
     * getItemPosition returns POSITION_NONE, every page is then rebuilt from the new ids.
     */
    public void setIds(int[] ids) {
        this.ids = ids;
    }

    @Override
    public Fragment getItem(int position) {
        // Guards against a position past the end of the array, which can happen if setIds has
        // shrunk it. In that case null is returned instead of throwing.
        if (ids.length > position) {
            return SubscriptionFragment.newInstance(
                    position, ids[position], smallScreen, unlockProSubClick);
        } else return null;
    }

    @Override
    public int getCount() {
        return ids.length;
    }

    // Forces every page to be recreated when the data set changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * One subscription page. Its position, id and small-screen flag come in through the arguments
     * Bundle, and the listener is set directly as a field. Views are bound in onCreateView and
     * filled in onStart, so the plan and user state are read again each time the page becomes
     * visible.
     */
    public static class SubscriptionFragment extends BaseFragment {

        public static final String EXTRA_POSITION = "extra_position";
        public static final String EXTRA_SMALL_SCREEN = "extra_small_screen";
        private int position, subscriptionId;
        /**
         * The period, "P1M" or "P1Y", sent with SubscriptionClicked. It starts as yearly, and
         * setSubscriptionPeriod, called by the price taps and by onStart, overwrites it.
         */
        String subscriptionPeriod = "P1Y";

        private boolean smallScreen;
        private View.OnClickListener unlockProSubClick;

        private TextView actionButtonTextView;
        private TextView manageSubscriptionTextView;
        private TextView monthlyPriceTextView;
        private TextView savePercentTextView;
        private TextView yearlyPriceTextView;
        private TextView titleView;
        private TextView featureGuestCountView;
        private TextView featureCohostingView;
        private TextView featurePremiumFlyersView;
        private TextView featureRemindersView;
        private TextView featureEventUpdatesView;
        private TextView featurePriorityDeliveryView;
        private TextView featureMoreGuestsView;
        private ImageView monthlyPriceCheckedIcon, yearlyPriceCheckedIcon;
        private View actionButton;
        private View divider;
        private View featuresScrollView, featuresLinearLayout;
        private View yearlyPriceView, monthlyPriceView;
        private View mostPopularView, mostPopularBisView;

        /**
         * Same as the four-argument factory, but with no listener.
         */
        public static SubscriptionFragment newInstance(int position, int subscriptionId, boolean smallScreen) {
            return newInstance(position, subscriptionId, smallScreen, null);
        }

        /**
         * The primitive values go into the arguments Bundle so the framework can restore them when
         * it recreates the fragment. The listener is only a field, so a fragment recreated from
         * its arguments has no listener.
         */
        public static SubscriptionFragment newInstance(int position, int subscriptionId,
                                                       boolean smallScreen,
                                                       View.OnClickListener unlockProSubClick) {
            SubscriptionFragment fragment = new SubscriptionFragment();
            Bundle args = new Bundle();
            args.putInt(EXTRA_POSITION, position);
            // This key is a literal, unlike the two public constants, and onCreate reads it with
            // the same literal.
            args.putInt("extra_subscription_id", subscriptionId);
            args.putBoolean(EXTRA_SMALL_SCREEN, smallScreen);
            fragment.setArguments(args);
            fragment.setUnlockProSubClick(unlockProSubClick);
            return fragment;
        }

        public void setUnlockProSubClick(View.OnClickListener unlockProSubClick) {
            this.unlockProSubClick = unlockProSubClick;
        }

        /**
         * The framework needs this empty constructor to recreate the fragment. State must come
         * from the arguments, not from constructor parameters.
         */
        public SubscriptionFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            // With no arguments, the fields keep their Java defaults: position 0, id 0 and
            // smallScreen false.
            if (args != null) {
                position = args.getInt(EXTRA_POSITION, 0);
                subscriptionId = args.getInt("extra_subscription_id", 0);
                smallScreen = args.getBoolean(EXTRA_SMALL_SCREEN, false);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            final View rootView = inflater.
                    inflate(R.layout.viewpager_item_subscription, container, false);
            // Tags the root view with its page index.
            rootView.setTag(position);

            featuresScrollView = rootView.findViewById(R.id.scrollview);
            featuresLinearLayout = rootView.findViewById(R.id.linearlayout);
            mostPopularView = rootView.findViewById(R.id.most_popular);
            mostPopularBisView = rootView.findViewById(R.id.most_popular_bis);
            titleView = rootView.findViewById(R.id.title);
            featureGuestCountView = rootView.findViewById(R.id.feature_guest_count);
            featureCohostingView = rootView.findViewById(R.id.feature_cohosting);
            featurePremiumFlyersView = rootView.findViewById(R.id.feature_premium_flyers);
            featureRemindersView = rootView.findViewById(R.id.feature_reminders);
            featureEventUpdatesView = rootView.findViewById(R.id.feature_event_updates);
            featurePriorityDeliveryView =
                    rootView.findViewById(R.id.feature_priority_delivery);
            featureMoreGuestsView = rootView.findViewById(R.id.feature_more_guests);
            monthlyPriceView = rootView.findViewById(R.id.monthly_button);
            yearlyPriceView = rootView.findViewById(R.id.yearly_button);
            monthlyPriceCheckedIcon = rootView.findViewById(R.id.monthly_checked_icon);
            yearlyPriceCheckedIcon = rootView.findViewById(R.id.yearly_checked_icon);
            actionButton = rootView.findViewById(R.id.action_button);
            actionButtonTextView = rootView.findViewById(R.id.action_button_text);
            monthlyPriceTextView = rootView.findViewById(R.id.monthly_price_text);
            yearlyPriceTextView = rootView.findViewById(R.id.yearly_price_text);
            manageSubscriptionTextView =
                    rootView.findViewById(R.id.manage_subscription);
            savePercentTextView = rootView.findViewById(R.id.save_percent);
            divider = rootView.findViewById(R.id.divider);

            // Selects monthly at once, then stores "P1M" as the plan's default period in Realm.
            // The next onStart reads that value back, so the choice survives when the page is
            // rebuilt.
            monthlyPriceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSubscriptionPeriod("P1M");
                    // A Realm instance opened here must be closed by this handler, so it is closed
                    // straight after the synchronous executeTransaction returns.
                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            Subscription subscription = Subscription.findById(subscriptionId, realm);
                            // If no plan has this id, for example the free page with -1, only the
                            // on-screen selection changes.
                            if (subscription != null) {
                                subscription.setDefaultSubscriptionPeriod("P1M");
                            }
                        }
                    });
                    realm.close();
                }
            });
            // The yearly version of the handler above. It selects "P1Y" and stores it as the
            // plan's default period.
            yearlyPriceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSubscriptionPeriod("P1Y");
                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            Subscription subscription = Subscription.findById(subscriptionId, realm);
                            if (subscription != null) {
                                subscription.setDefaultSubscriptionPeriod("P1Y");
                            }
                        }
                    });
                    realm.close();
                }
            });

            // The listener sits on the text view, not on actionButton. The event carries whatever
            // period was selected last, which defaults to "P1Y".
            actionButtonTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(
                            new SubscriptionClicked(subscriptionId, subscriptionPeriod));
                }
            });

            manageSubscriptionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutUtils.openStoreSubscriptions(activity);
                }
            });
            // GONE frees the space on small screens. INVISIBLE keeps the space but draws nothing.
            rootView.findViewById(R.id.invisible_logo).setVisibility(smallScreen ? View.GONE : View.INVISIBLE);
            rootView.findViewById(R.id.invisible_logo_bis).setVisibility(smallScreen ? View.GONE : View.INVISIBLE);

            // The heights are only known after layout, so the divider check waits for the first
            // global layout pass.
            ViewTreeObserver observer = featuresLinearLayout.getViewTreeObserver();

            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Before API 16 (JELLY_BEAN), the removal method has the older
                                // name removeGlobalOnLayoutListener. Removing the listener on its
                                // first call makes the check run only once.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    featuresLinearLayout.getViewTreeObserver()
                                            .removeGlobalOnLayoutListener(this);
                                } else {
                                    featuresLinearLayout.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);
                                }
                                // The divider shows only when the feature list is taller than its
                                // scroll view, which means the content can scroll. For example, a
                                // list 900px tall in a scroll view 700px tall shows the divider.
                                if (featuresLinearLayout.getHeight() > featuresScrollView.getHeight()) {
                                    divider.setVisibility(View.VISIBLE);
                                } else {
                                    divider.setVisibility(View.GONE);
                                }
                            }
                        });
            }

            return rootView;
        }

        @Override
        public void onStart() {
            super.onStart();
            String title = "";
            SpannableStringBuilder guestCountHtml = new SpannableStringBuilder();

            featureMoreGuestsView.setVisibility(View.GONE);
            mostPopularView.setVisibility(View.GONE);
            mostPopularBisView.setVisibility(View.GONE);

            // The signed-in user's current subscription, whether it came from another store, and
            // whether the free trial was used. These decide which button the page offers.
            String subscription = AuthUtils.get(getContext()).getAuthUserSubscription();
            boolean fromOtherStore = AuthUtils.get(getContext()).isSubscriptionFromOtherStore();
            boolean hasUsedPlayStoreFreeTrial = AuthUtils.get(getContext()).hasUsedPlayStoreFreeTrial();

            // Free-tier page: the monthly and yearly price buttons are hidden, and three features
            // are marked with a red cross. The guest count row is hidden later, so the "Up to 10"
            // text built here is never shown.
            if (subscriptionId == -1) {
                title = getString(R.string.app_name) + " " + getString(R.string.subscription_free);
                monthlyPriceView.setVisibility(View.GONE);
                yearlyPriceView.setVisibility(View.GONE);
                savePercentTextView.setVisibility(View.GONE);
                actionButtonTextView.setText(R.string.free);
                guestCountHtml.append("Up to 10");
                featurePremiumFlyersView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_red_close_10dp, 0, 0, 0);
                featureEventUpdatesView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_red_close_10dp, 0, 0, 0);
                featurePriorityDeliveryView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_red_close_10dp, 0, 0, 0);
                // The other-store check comes first, so a subscription from another store always
                // leads to the other-store manage link. Otherwise, a user who passes safeNullCheck
                // for their subscription gets the manage link, and anyone else sees the action
                // button.
                if (fromOtherStore) {
                    actionButton.setVisibility(View.GONE);
                    manageSubscriptionTextView.setText(R.string.manage_subscription_on_other_store);
                    manageSubscriptionTextView.setVisibility(View.VISIBLE);
                } else if (TextUtils.safeNullCheck(subscription)) {
                    actionButton.setVisibility(View.GONE);
                    manageSubscriptionTextView.setText(R.string.manage_subscription);
                    manageSubscriptionTextView.setVisibility(View.VISIBLE);
                } else {
                    actionButton.setVisibility(View.VISIBLE);
                    manageSubscriptionTextView.setVisibility(View.GONE);
                }

            } else {
                // If no plan is stored for this id, the page keeps its layout defaults and an
                // empty title.
                Subscription sub = Subscription.findById(subscriptionId, getRealm());
                if (sub != null) {
                    // Starts from the period stored in Realm and then overrides it when a SKU
                    // fails safeNullCheck. The yearly check runs last, so if both SKUs fail, the
                    // result is "P1M".
                    setSubscriptionPeriod(sub.getDefaultSubscriptionPeriod());
                    if (!TextUtils.safeNullCheck(sub.getSkuMonthly())) {
                        // INVISIBLE rather than GONE, so the remaining price button keeps its
                        // place in the layout.
                        monthlyPriceView.setVisibility(View.INVISIBLE);
                        setSubscriptionPeriod("P1Y");
                    } else {
                        monthlyPriceView.setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.safeNullCheck(sub.getSkuYearly())) {
                        yearlyPriceView.setVisibility(View.INVISIBLE);
                        savePercentTextView.setVisibility(View.GONE);
                        setSubscriptionPeriod("P1M");
                    } else {
                        yearlyPriceView.setVisibility(View.VISIBLE);
                        // This runs after setSubscriptionPeriod, so it decides the final
                        // visibility of the save label whenever the yearly SKU passes.
                        savePercentTextView.setVisibility(View.VISIBLE);
                    }
                    // The default label depends on whether the trial was used. The cases below may
                    // replace it with an upgrade label.
                    actionButtonTextView.setText(hasUsedPlayStoreFreeTrial ? R.string.buy_now : R.string.start_free_trial);
                    manageSubscriptionTextView.setVisibility(View.GONE);

                    if (TextUtils.safeNullCheck(sub.getSkuMonthly())) {
                        // Locale.US always gives a dot as the decimal separator. For example,
                        // currency "$" and a price of 4.5 give "$4.50".
                        String priceString = sub.getCurrency() + String.format(Locale.US, "%.02f", sub.getMonthlyPrice());
                        monthlyPriceTextView.setText(priceString);
                    }
                    if (TextUtils.safeNullCheck(sub.getSkuYearly())) {
                        // Shows the yearly plan priced per month, using getYearlyMonthlyPrice
                        // rather than a yearly total.
                        String priceString = sub.getCurrency() + String.format(Locale.US, "%.02f", sub.getYearlyMonthlyPrice());
                        yearlyPriceTextView.setText(priceString);
                    }

                    // The tier is chosen from the monthly SKU alone. A SKU that matches none of
                    // these cases leaves the title empty and the checkmarks at their layout
                    // defaults.
                    switch (sub.getSkuMonthly()) {
                        // Plus tier: up to 100 guests, all three features checked, and the
                        // most-popular badge shown. mostPopularBisView is made INVISIBLE, so it
                        // holds its space without being drawn.
                        case "sub_plus_1_month":
                            title = getString(R.string.app_name) + " " + getString(R.string.subscription_plus);
                            String guestCount = String.format(getString(R.string.up_to), 100);
                            guestCountHtml.append(guestCount);
                            featurePremiumFlyersView.setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_green_check_10dp, 0, 0, 0);
                            featureEventUpdatesView.setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_green_check_10dp, 0, 0, 0);
                            featurePriorityDeliveryView.setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_green_check_10dp, 0, 0, 0);
                            mostPopularView.setVisibility(View.VISIBLE);
                            mostPopularBisView.setVisibility(View.INVISIBLE);
                            if (fromOtherStore) {
                                monthlyPriceView.setVisibility(View.GONE);
                                yearlyPriceView.setVisibility(View.GONE);
                                savePercentTextView.setVisibility(View.GONE);
                                actionButton.setVisibility(View.GONE);
                                manageSubscriptionTextView.setText(R.string.manage_subscription_on_other_store);
                                manageSubscriptionTextView.setVisibility(View.VISIBLE);
                            } else if (TextUtils.safeNullCheck(subscription)) {
                                // A user on standard, monthly or yearly, is offered an upgrade to
                                // Plus. Any other subscriber gets the manage link in place of the
                                // prices and the button.
                                if ("sub_standard_1_month".equals(subscription) || "sub_standard_1_year".equals(subscription)) {
                                    actionButtonTextView.setText(
                                            String.format(getString(R.string.upgrade_to), getString(R.string.subscription_plus)));
                                    actionButton.setVisibility(View.VISIBLE);
                                } else {
                                    monthlyPriceView.setVisibility(View.GONE);
                                    yearlyPriceView.setVisibility(View.GONE);
                                    savePercentTextView.setVisibility(View.GONE);
                                    actionButton.setVisibility(View.GONE);
                                    manageSubscriptionTextView.setText(R.string.manage_subscription);
                                    manageSubscriptionTextView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                actionButton.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Standard tier: up to 50 guests, and priority delivery is marked with a
                        // cross. Here every existing subscriber gets the manage link and no
                        // upgrade is offered.
                        case "sub_standard_1_month":
                            title = getString(R.string.app_name) + " " + getString(R.string.subscription_standard);
                            guestCount = String.format(getString(R.string.up_to), 50);
                            guestCountHtml.append(guestCount);
                            featurePremiumFlyersView.setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_green_check_10dp, 0, 0, 0);
                            featureEventUpdatesView.setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_green_check_10dp, 0, 0, 0);
                            featurePriorityDeliveryView.setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_red_close_10dp, 0, 0, 0);
                            if (fromOtherStore) {
                                monthlyPriceView.setVisibility(View.GONE);
                                yearlyPriceView.setVisibility(View.GONE);
                                savePercentTextView.setVisibility(View.GONE);
                                actionButton.setVisibility(View.GONE);
                                manageSubscriptionTextView.setText(R.string.manage_subscription_on_other_store);
                                manageSubscriptionTextView.setVisibility(View.VISIBLE);
                            } else if (TextUtils.safeNullCheck(subscription)) {
                                monthlyPriceView.setVisibility(View.GONE);
                                yearlyPriceView.setVisibility(View.GONE);
                                savePercentTextView.setVisibility(View.GONE);
                                actionButton.setVisibility(View.GONE);
                                manageSubscriptionTextView.setText(R.string.manage_subscription);
                                manageSubscriptionTextView.setVisibility(View.VISIBLE);
                            } else {
                                actionButton.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Premium tier: up to 250 guests and all three features checked.
                        case "sub_premium_1_month":
                            title = getString(R.string.app_name) + " " + getString(R.string.subscription_premium);
                            guestCount = String.format(getString(R.string.up_to), 250);
                            guestCountHtml.append(guestCount);
                            featurePremiumFlyersView.setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_green_check_10dp, 0, 0, 0);
                            featureEventUpdatesView.setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_green_check_10dp, 0, 0, 0);
                            featurePriorityDeliveryView.setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_green_check_10dp, 0, 0, 0);
                            if (fromOtherStore) {
                                monthlyPriceView.setVisibility(View.GONE);
                                yearlyPriceView.setVisibility(View.GONE);
                                savePercentTextView.setVisibility(View.GONE);
                                actionButton.setVisibility(View.GONE);
                                manageSubscriptionTextView.setText(R.string.manage_subscription_on_other_store);
                                manageSubscriptionTextView.setVisibility(View.VISIBLE);
                            } else if (TextUtils.safeNullCheck(subscription)) {
                                // Users on standard or Plus, monthly or yearly, are offered an
                                // upgrade to Premium. Other subscribers get the manage link.
                                if ("sub_standard_1_month".equals(subscription) || "sub_standard_1_year".equals(subscription)
                                        || "sub_plus_1_month".equals(subscription) || "sub_plus_1_year".equals(subscription)) {
                                    actionButtonTextView.setText(
                                            String.format(getString(R.string.upgrade_to), getString(R.string.subscription_premium)));
                                    actionButton.setVisibility(View.VISIBLE);
                                } else {
                                    monthlyPriceView.setVisibility(View.GONE);
                                    yearlyPriceView.setVisibility(View.GONE);
                                    savePercentTextView.setVisibility(View.GONE);
                                    actionButton.setVisibility(View.GONE);
                                    manageSubscriptionTextView.setText(R.string.manage_subscription);
                                    manageSubscriptionTextView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                actionButton.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Pro tier: up to 1000 guests, all three features checked, and an extra
                        // row that opens an email draft when tapped. The label is always set to
                        // buy now, which replaces the trial label set earlier.
                        case "sub_pro_1_month":
                            title = getString(R.string.app_name) + " " + getString(R.string.subscription_pro);
                            guestCount = String.format(getString(R.string.up_to), 1000);
                            guestCountHtml.append(guestCount);
                            featurePremiumFlyersView.setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_green_check_10dp, 0, 0, 0);
                            featureEventUpdatesView.setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_green_check_10dp, 0, 0, 0);
                            featurePriorityDeliveryView.setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_green_check_10dp, 0, 0, 0);
                            featureMoreGuestsView.setText(R.string.feature_more_than_1000_guests);
                            featureMoreGuestsView.setVisibility(View.VISIBLE);
                            featureMoreGuestsView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The subject template is formatted with the fixed string
                                    // "4.3.8". The recipient and the body come from string
                                    // resources.
                                    String[] email = {getString(R.string.quarafen_business_email)};
                                    String subject = String.format(
                                            getString(R.string.quarafen_more_subscription_subject),
                                            "4.3.8");
                                    String mailBody = getString(R.string.quarafen_more_subscription_body);
                                    SocialUtils.composeEmail(activity, email, subject, mailBody);
                                }
                            });
                            actionButtonTextView.setText(R.string.buy_now);
                            if (fromOtherStore) {
                                monthlyPriceView.setVisibility(View.GONE);
                                yearlyPriceView.setVisibility(View.GONE);
                                savePercentTextView.setVisibility(View.GONE);
                                actionButton.setVisibility(View.GONE);
                                manageSubscriptionTextView.setText(R.string.manage_subscription_on_other_store);
                                manageSubscriptionTextView.setVisibility(View.VISIBLE);
                            } else if (TextUtils.safeNullCheck(subscription)) {
                                // The upgrade is offered to users on standard or Plus, monthly or
                                // yearly, and on monthly Premium only. Anyone else who passes
                                // safeNullCheck, including a yearly Premium user, gets the manage
                                // link.
                                if ("sub_standard_1_month".equals(subscription) || "sub_standard_1_year".equals(subscription)
                                        || "sub_plus_1_month".equals(subscription) || "sub_plus_1_year".equals(subscription)
                                        || "sub_premium_1_month".equals(subscription)) {
                                    actionButtonTextView.setText(
                                            String.format(getString(R.string.upgrade_to), getString(R.string.subscription_pro)));
                                    actionButton.setVisibility(View.VISIBLE);
                                } else {
                                    monthlyPriceView.setVisibility(View.GONE);
                                    yearlyPriceView.setVisibility(View.GONE);
                                    savePercentTextView.setVisibility(View.GONE);
                                    actionButton.setVisibility(View.GONE);
                                    manageSubscriptionTextView.setText(R.string.manage_subscription);
                                    manageSubscriptionTextView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                actionButton.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                }
            }
            titleView.setText(title);
            // The bold span covers only the text appended so far, which is the count, such as "Up
            // to 100". EXCLUSIVE_EXCLUSIVE keeps the span from growing over the suffix appended
            // next, so the suffix stays in the regular font.
            guestCountHtml.setSpan(
                    new CustomTypefaceSpan(FontCache.getTypeface(activity, "GothamSSm-Bold.otf")),
                    0, guestCountHtml.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            guestCountHtml.append(" ").append(getString(R.string.feature_guest_count));

            if (subscriptionId == -1) {
                featureGuestCountView.setVisibility(View.GONE);
            } else {
                featureGuestCountView.setVisibility(View.VISIBLE);
                featureGuestCountView.setText(guestCountHtml);
            }
        }

        /**
         * Stores the period and updates the two price buttons. The selected one is drawn at full
         * opacity with a check icon, and the other at 0.6 opacity without one. Null is ignored.
         * Any other string is stored but changes no views. The views must already be bound, so
         * this can only run after onCreateView.
         */
        private void setSubscriptionPeriod(String period) {
            if (period == null) return;
            this.subscriptionPeriod = period;
            switch (period) {
                case "P1M":
                    monthlyPriceView.setAlpha(1.0f);
                    monthlyPriceCheckedIcon.setVisibility(View.VISIBLE);
                    yearlyPriceView.setAlpha(0.6f);
                    yearlyPriceCheckedIcon.setVisibility(View.GONE);
                    // Picking monthly hides the save label, and picking yearly shows it again.
                    savePercentTextView.setVisibility(View.GONE);
                    break;
                case "P1Y":
                    monthlyPriceView.setAlpha(0.6f);
                    monthlyPriceCheckedIcon.setVisibility(View.GONE);
                    yearlyPriceView.setAlpha(1.0f);
                    yearlyPriceCheckedIcon.setVisibility(View.VISIBLE);
                    savePercentTextView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

}
