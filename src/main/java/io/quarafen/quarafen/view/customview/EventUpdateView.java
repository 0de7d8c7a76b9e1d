/*
 * Inflates the event-update list item into itself and exposes chainable setters for its date and
 * message text.
 */
package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.quarafen.quarafen.R;

public class EventUpdateView extends RelativeLayout {
    private TextView dateView;
    private TextView messageView;

    public EventUpdateView(Context context) {
        super(context);
        init();
    }

    public EventUpdateView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EventUpdateView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.listview_item_event_update, this, true);

        // Both text views are looked up once, here. The setters skip a missing view rather than
        // fail.
        dateView = findViewById(R.id.update_date);
        messageView = findViewById(R.id.update_message);
    }

    /**
     * Returns this, so calls can be chained, as in setDate(date).setMessage(text).
     */
    public EventUpdateView setDate(String text) {
        if (dateView != null) {
            dateView.setText(text);
        }
        return this;
    }

    public EventUpdateView setMessage(String text) {
        if (messageView != null) {
            messageView.setText(text);
        }
        return this;
    }
}
