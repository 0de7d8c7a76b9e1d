// Stand-in for Answers' com.crashlytics.android.answers.AddToCartEvent (not served).
package com.crashlytics.android.answers;

public class AddToCartEvent extends AnswersEvent {

    public AddToCartEvent() {
        super("Add To Cart");
    }
}
