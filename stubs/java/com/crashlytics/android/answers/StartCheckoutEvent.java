// Stand-in for Answers' com.crashlytics.android.answers.StartCheckoutEvent (not served).
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class StartCheckoutEvent extends AnswersEvent {

    public StartCheckoutEvent() {
        super("Start Checkout");
    }

    public StartCheckoutEvent putItemCount(int itemCount) {
        attributes.put("itemCount", itemCount);
        return this;
    }

    public StartCheckoutEvent putCurrency(Currency currency) {
        attributes.put("currency", currency);
        return this;
    }

    public StartCheckoutEvent putTotalPrice(BigDecimal totalPrice) {
        // Kept as given. The library stores the total in micros.
        attributes.put("totalPrice", totalPrice);
        return this;
    }
}
