// Stand-in for Answers' com.crashlytics.android.answers.CustomEvent (not served).
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent {

    public CustomEvent(String eventName) {
        super(eventName);
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        // Stored unchecked. The library limits attribute count and length.
        attributes.put(key, value);
        return this;
    }
}
