/*
 * Realm-persisted subscription plan holding a title, description, monthly and yearly SKUs, a
 * default period, three prices and currency data, plus a hidden flag. Static slug constants name
 * the store SKUs, and the static helpers switch on those slugs. One helper gives a tier check, and
 * another builds a display name from string resources. An instance method picks the monthly or
 * yearly price for a SKU. The Realm finders look plans up by id or by either SKU, or list them,
 * and deleteAll clears the table inside a caller-opened write transaction.
 */
package io.quarafen.quarafen.model;

import android.content.Context;

import io.quarafen.quarafen.R;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

public class Subscription extends RealmObject {

    /**
     * SKU slugs compared against by getPriceFromSku, isAtLeastPlus and getName. Any slug not
     * listed in a given switch falls through to that method's default branch.
     */
    public static final String SLUG_FREE = "free";
    public static final String SLUG_ESSENTIALS_MONTHLY = "sub_new_essentials_1_month";
	public static final String SLUG_ESSENTIALS_YEARLY = "sub_essentials_yearly";
	public static final String SLUG_PLUS_MONTHLY = "sub_plus_1_month";
	public static final String SLUG_PLUS_YEARLY = "sub_plus_1_year";
	public static final String SLUG_PREMIUM_MONTHLY = "sub_premium_1_month";
	public static final String SLUG_PREMIUM_YEARLY = "sub_premium_1_year";
    public static final String SLUG_PREMIUM_2_YEARLY = "sub_premium_2_yearly";
    public static final String SLUG_STANDARD_MONTHLY = "sub_standard_1_month";
	public static final String SLUG_STANDARD_YEARLY = "sub_standard_1_year";
	public static final String SLUG_PRO_MONTHLY = "sub_pro_1_month";
	public static final String SLUG_PRO_YEARLY = "sub_pro_1_year";
	public static final String SLUG_BASIC_YEARLY = "sub_basic_yearly";
	public static final String SLUG_PLANNER_MONTHLY = "sub_event_planner_1_month";
	public static final String SLUG_PLANNER_YEARLY = "sub_event_planner_annual";
	public static final String SLUG_AMBASSADOR = "quarafen_ambassador";
	public static final String SLUG_PARTY_HOST_MONTHLY = "sub_party_host_monthly";
	public static final String SLUG_PARTY_HOST_YEARLY = "sub_party_host_annual";
	public static final String SLUG_INVITATION_MAKER_MONTHLY = "sub_invitation_maker_monthly";
	public static final String SLUG_INVITATION_MAKER_YEARLY = "sub_invitation_maker_annual";
    public static final String SLUG_ORGANIZER_MONTHLY = "sub_group_organizer_1_month";
    public static final String SLUG_ORGANIZER_YEARLY = "sub_group_organizer_annual";

    /**
     * Reminders and cohosting share level 0; premium flyers and event updates share level 1.
     */
    public static final int FEATURE_LEVEL_REMINDERS = 0;
    public static final int FEATURE_LEVEL_PREMIUM_FLYERS = 1;
    public static final int FEATURE_LEVEL_COHOSTING = 0;
    public static final int FEATURE_LEVEL_EVENT_UPDATES = 1;


    public static final String EXTRA_SUBSCRIPTION_ID = "extra_subscription_id";

    /**
     * Period codes written as ISO 8601 durations: one month, one week and one year.
     */
    public static final String PERIOD_1_MONTH = "P1M";
    public static final String PERIOD_1_WEEK= "P1W";
    public static final String PERIOD_1_YEAR= "P1Y";
	
	private int id;
	private String title;
    private String description;
	private String skuMonthly;
	private String skuYearly;
	private String defaultSubscriptionPeriod;
	private float monthlyPrice;
	private float yearlyMonthlyPrice;
    private float yearlyPrice;
	private String currency;
	private String currencyCode;
	private boolean hidden;
	
	public Subscription() {}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSkuMonthly() {
		return skuMonthly;
	}

	public void setSkuMonthly(String skuMonthly) {
		this.skuMonthly = skuMonthly;
	}

	public String getSkuYearly() {
		return skuYearly;
	}

	public void setSkuYearly(String skuYearly) {
		this.skuYearly = skuYearly;
	}

	public String getDefaultSubscriptionPeriod() {
		return defaultSubscriptionPeriod;
	}

	public void setDefaultSubscriptionPeriod(String defaultSubscriptionPeriod) {
		this.defaultSubscriptionPeriod = defaultSubscriptionPeriod;
	}

	public float getMonthlyPrice() {
		return monthlyPrice;
	}

	public void setMonthlyPrice(float monthlyPrice) {
		this.monthlyPrice = monthlyPrice;
	}

	public float getYearlyMonthlyPrice() {
		return yearlyMonthlyPrice;
	}

	public void setYearlyMonthlyPrice(float yearlyMonthlyPrice) {
		this.yearlyMonthlyPrice = yearlyMonthlyPrice;
	}

    public float getYearlyPrice() {
        return yearlyPrice;
    }

    public void setYearlyPrice(float yearlyPrice) {
        this.yearlyPrice = yearlyPrice;
    }

    public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

    /*
     * Information
     */

    public float getPriceFromSku(String sku) {
        // A switch on a null String would throw NullPointerException, so null is handled first.
        if (sku == null) return 0;
        switch (sku) {
            case SLUG_PREMIUM_YEARLY:
            case SLUG_PRO_YEARLY:
            case SLUG_PLUS_YEARLY:
            case SLUG_STANDARD_YEARLY:
                return getYearlyPrice();
            case SLUG_PREMIUM_MONTHLY:
            case SLUG_PRO_MONTHLY:
            case SLUG_PLUS_MONTHLY:
            case SLUG_STANDARD_MONTHLY:
            default:
                return getMonthlyPrice();
        }
    }

    /**
     * True only for the monthly and yearly slugs of the plus, premium and pro tiers. Null, free,
     * essentials, standard and every other slug return false.
     */
    public static boolean isAtLeastPlus(String currentSubscription) {
        if (currentSubscription == null) return false;
        switch (currentSubscription) {
            case Subscription.SLUG_PLUS_MONTHLY:
            case Subscription.SLUG_PLUS_YEARLY:
            case Subscription.SLUG_PREMIUM_MONTHLY:
            case Subscription.SLUG_PREMIUM_YEARLY:
            case Subscription.SLUG_PRO_MONTHLY:
            case Subscription.SLUG_PRO_YEARLY:
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds a label as app name, a space, the tier's string resource, then " (Monthly)" or "
     * (Yearly)". For example, SLUG_PRO_YEARLY gives app name + " " + subscription_pro + "
     * (Yearly)". Null, free, the ambassador slug and unknown slugs return null. Context is
     * dereferenced only when a case matches.
     */
    public static String getName(String currentSubscription, Context context) {
        if (currentSubscription == null) return null;
        switch (currentSubscription) {
            case Subscription.SLUG_ESSENTIALS_MONTHLY:
                return context.getString(R.string.app_name) + " " + context.getString(R.string.subscription_essentials) + " (Monthly)";
            case Subscription.SLUG_ESSENTIALS_YEARLY:
                return context.getString(R.string.app_name) + " " + context.getString(R.string.subscription_essentials) + " (Yearly)";
            case Subscription.SLUG_PLUS_MONTHLY:
                return context.getString(R.string.app_name) + " " + context.getString(R.string.subscription_plus) + " (Monthly)";
            case Subscription.SLUG_PLUS_YEARLY:
                return context.getString(R.string.app_name) + " " + context.getString(R.string.subscription_plus) + " (Yearly)";
            case Subscription.SLUG_PREMIUM_MONTHLY:
                return context.getString(R.string.app_name) + " " + context.getString(R.string.subscription_premium) + " (Monthly)";
            case Subscription.SLUG_PREMIUM_YEARLY:
            // The two-year premium slug shares the premium yearly label, so it also ends in "
            // (Yearly)".
            case Subscription.SLUG_PREMIUM_2_YEARLY:
                return context.getString(R.string.app_name) + " " + context.getString(R.string.subscription_premium) + " (Yearly)";
            case Subscription.SLUG_STANDARD_MONTHLY:
                return context.getString(R.string.app_name) + " " + context.getString(R.string.subscription_standard) + " (Monthly)";
            case Subscription.SLUG_STANDARD_YEARLY:
                return context.getString(R.string.app_name) + " " + context.getString(R.string.subscription_standard) + " (Yearly)";
            case Subscription.SLUG_PRO_MONTHLY:
                return context.getString(R.string.app_name) + " " + context.getString(R.string.subscription_pro) + " (Monthly)";
            case Subscription.SLUG_PRO_YEARLY:
                return context.getString(R.string.app_name) + " " + context.getString(R.string.subscription_pro) + " (Yearly)";
            case Subscription.SLUG_PLANNER_MONTHLY:
                return context.getString(R.string.app_name) + " " + context.getString(R.string.subscription_planner) + " (Monthly)";
            case Subscription.SLUG_PLANNER_YEARLY:
                return context.getString(R.string.app_name) + " " + context.getString(R.string.subscription_planner) + " (Yearly)";
            case Subscription.SLUG_BASIC_YEARLY:
                return context.getString(R.string.app_name) + " " + context.getString(R.string.subscription_basic) + " (Yearly)";
            case Subscription.SLUG_PARTY_HOST_MONTHLY:
                return context.getString(R.string.app_name) + " " + context.getString(R.string.subscription_host) + " (Monthly)";
            case Subscription.SLUG_PARTY_HOST_YEARLY:
                return context.getString(R.string.app_name) + " " + context.getString(R.string.subscription_host) + " (Yearly)";
            case Subscription.SLUG_INVITATION_MAKER_MONTHLY:
                return context.getString(R.string.app_name) + " " + context.getString(R.string.subscription_invitation_maker) + " (Monthly)";
            case Subscription.SLUG_INVITATION_MAKER_YEARLY:
                return context.getString(R.string.app_name) + " " + context.getString(R.string.subscription_invitation_maker) + " (Yearly)";
            case Subscription.SLUG_ORGANIZER_MONTHLY:
                return context.getString(R.string.app_name) + " " + context.getString(R.string.subscription_organizer) + " (Monthly)";
            case Subscription.SLUG_ORGANIZER_YEARLY:
                return context.getString(R.string.app_name) + " " + context.getString(R.string.subscription_organizer) + " (Yearly)";
            default:
                return null;
        }
    }


    /*
	 * Static methods
	 */
	
	public static Subscription findById(int subscriptionId, Realm realm) {
		if (realm == null || realm.isClosed()) return null;
		return realm.where(Subscription.class).equalTo("id", subscriptionId).findFirst();
	}
	
	/**
	 * Matches a SKU against either the monthly or the yearly column. A sku can therefore resolve a
	 * plan whichever billing period it names. Null input or an unusable Realm returns null.
	 */
	public static Subscription findBySku(String sku, Realm realm) {
		if (realm == null || realm.isClosed() || sku == null) return null;
		// beginGroup and endGroup bracket the OR so that the two SKU comparisons form one
		// condition; findFirst takes the first plan matching either column.
		return realm.where(Subscription.class).beginGroup().equalTo("skuMonthly", sku).or().equalTo("skuYearly", sku).endGroup().findFirst();

	}

    /**
     * Lists plans sorted by id ascending. With includeHidden false, only rows whose hidden flag is
     * false are kept. It returns null when the Realm is null or closed.
     */
    public static RealmResults<Subscription> findAll(boolean includeHidden, Realm realm) {
        if (realm == null || realm.isClosed()) return null;
        if (includeHidden) return realm.where(Subscription.class).findAllSorted("id");
        return realm.where(Subscription.class).equalTo("hidden", false).findAllSorted("id");
    }

    /**
     * Removes every stored Subscription. Realm writes must happen inside a write transaction, so
     * the method returns silently without deleting anything unless the caller has already opened
     * one. Callers should not assume the table is empty after calling it outside a transaction.
     */
    public static void deleteAll(Realm realm) {
        if (realm == null || realm.isClosed() || !realm.isInTransaction()) return;
        RealmResults<Subscription> subscriptions = realm.where(Subscription.class).findAll();
        if (subscriptions != null) subscriptions.deleteAllFromRealm();
    }

    /**
     * Includes id, title, both SKUs, currency, the three prices and the hidden flag. Description,
     * defaultSubscriptionPeriod and currencyCode are not printed.
     */
    @Override
    public String toString() {
        return "Subscription - id: " + getId() + ", title: " + getTitle() + ", skuMonthly: " + getSkuMonthly() + ", skuYearly: " + getSkuYearly() + ", currency: " + getCurrency() + ", monthlyPrice: " + getMonthlyPrice() + ", yearlyMonthlyPrice: " + getYearlyMonthlyPrice() + ", yearlyPrice: " + getYearlyPrice() + ", hidden: " + isHidden();
    }
}
