/*
 * Lists the SKUs the billing code queries, split by item type; there are no in-app SKUs, so only
 * the subscription list has entries.
 */
package io.quarafen.quarafen.billing;

import java.util.Arrays;
import java.util.List;

/**
 * Class containing the subscription and in-app SKUs handled by the BillingManager.
 */

public final class BillingConstants {

    // Subscription SKUs, monthly and yearly for each plan
    public static final String SKU_50_MONTHLY = "sub_standard_1_month";
    public static final String SKU_50_YEARLY = "sub_standard_1_year";
    public static final String SKU_100_MONTHLY = "sub_plus_1_month";
    public static final String SKU_100_YEARLY = "sub_plus_1_year";
    public static final String SKU_250_MONTHLY = "sub_premium_1_month";
    public static final String SKU_250_YEARLY = "sub_premium_1_year";
    public static final String SKU_1000_MONTHLY = "sub_pro_1_month";
    public static final String SKU_1000_YEARLY = "sub_pro_1_year";

    private static final String[] IN_APP_SKUS = new String[]{};

    /**
     * The order runs monthly then yearly for each plan, and MyBillingController switches on these
     * same constants.
     */
    private static final String[] SUBSCRIPTIONS_SKUS = new String[]{
            SKU_50_MONTHLY, SKU_50_YEARLY,
            SKU_100_MONTHLY, SKU_100_YEARLY,
            SKU_250_MONTHLY, SKU_250_YEARLY,
            SKU_1000_MONTHLY, SKU_1000_YEARLY
    };

    private BillingConstants() {
    }

    /**
     * Only the exact string "inapp" selects the empty in-app list; any other value, null included,
     * yields the eight subscription SKUs as a fixed-size list backed by the array.
     */
    public static List<String> getProductList(String itemType) {
        return "inapp".equals(itemType) ? Arrays.asList(IN_APP_SKUS) : Arrays.asList(SUBSCRIPTIONS_SKUS);
    }

    /**
     * Makes the same selection as getProductList.
     */
    public static List<String> getSkuList(String itemType) {
        return "inapp".equals(itemType) ? Arrays.asList(IN_APP_SKUS) : Arrays.asList(SUBSCRIPTIONS_SKUS);
    }
}
