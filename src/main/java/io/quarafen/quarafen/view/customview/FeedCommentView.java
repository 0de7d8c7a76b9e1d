/*
 * init builds the whole view in code: a vertical LinearLayout with the message TextView above the
 * timestamp TextView, both made by newTextView. The setters only change text, so callers style the
 * message, such as the bold author, through spans in the CharSequence they pass.
 */
package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One comment under a feed item: the message (author in bold, then the text) over its time.
 */
public class FeedCommentView extends LinearLayout {
    private static final int MESSAGE_COLOR = 0xDE000000;
    private static final int TIMESTAMP_COLOR = 0x8A000000;

    private TextView message;
    private TextView timestamp;

    public FeedCommentView(Context context) {
        super(context);
        init();
    }

    public FeedCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        message = newTextView(14, MESSAGE_COLOR);
        timestamp = newTextView(12, TIMESTAMP_COLOR);
        addView(message);
        addView(timestamp);
    }

    /**
     * Size is in sp, so the text follows the user's font-scale setting.
     */
    private TextView newTextView(float sizeSp, int color) {
        TextView textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(color);
        return textView;
    }

    public void setMessage(CharSequence text) {
        message.setText(text);
    }

    public void setTimestamp(String text) {
        timestamp.setText(text);
    }
}
