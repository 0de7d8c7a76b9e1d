/*
 * A single reaction chip under a post message. It is either an "add reaction" button or an emoji
 * with its count. init inflates the layout and finds the children. setData picks the mode, fills
 * the texts, chooses the background selector and installs the click handler. Taps on the outer
 * margin area are forwarded to the inner container, so both areas reach the same listener. The two
 * Activity constructors call init and then setData, giving one for each mode.
 */
package io.quarafen.quarafen.view.customview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.ReactionClickListener;
import io.quarafen.quarafen.model.PostMessageReact;

public class PostMessageReactionView extends FrameLayout {
    private View container, containerWithMargins, content, addIcon;
    private TextView emojiView, countView;

    public PostMessageReactionView(@NonNull Context context) {
        super(context);
        init();
    }

    public PostMessageReactionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostMessageReactionView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PostMessageReactionView(@NonNull Activity activity, @NonNull ReactionClickListener listener) {
        super(activity);
        init();
        setData(true, null, listener);
    }

    public PostMessageReactionView(@NonNull Activity activity, @NonNull PostMessageReact reaction, @NonNull ReactionClickListener listener) {
        super(activity);
        init();
        setData(false, reaction, listener);
    }

    private void init() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.reaction_view, this, true);

        container = view.findViewById(R.id.container);
        containerWithMargins = view.findViewById(R.id.container_with_margins);
        content = view.findViewById(R.id.content);
        addIcon = view.findViewById(R.id.add_icon);
        emojiView = view.findViewById(R.id.emoji);
        countView = view.findViewById(R.id.count);
    }

    /**
     * setData can be called again to rebind, and each call replaces both click handlers. In
     * reaction mode with a null reaction, content is shown, but the emoji, count and background
     * keep whatever they had before.
     */
    public void setData(boolean isAddButton, @Nullable final PostMessageReact reaction, @Nullable final ReactionClickListener listener) {
        if (isAddButton) {
            content.setVisibility(GONE);
            addIcon.setVisibility(View.VISIBLE);
            container.setBackgroundResource(R.drawable.bg_reaction_add_selector);
        } else {
            addIcon.setVisibility(GONE);
            content.setVisibility(View.VISIBLE);
            if (reaction != null) {
                emojiView.setText(reaction.getEmojiValue());
                // The count is shown as its decimal text, so 3 shows "3".
                countView.setText(String.valueOf(reaction.getCount()));
                // Reactions the user owns get the highlighted selector.
                container.setBackgroundResource(reaction.isMine()
                        ? R.drawable.bg_reaction_highlighted_selector
                        : R.drawable.bg_reaction_selector);
            }
        }

        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a reaction, the listener gets its message id, its emoji name, and the
                // opposite of isMine, so a reaction of the user's own passes false. The add button
                // passes null, null and false.
                if (listener != null) {
                    if (reaction != null)
                        listener.onClick(v, reaction.getMessageId(), reaction.getEmojiName(), !reaction.isMine());
                    else listener.onClick(v, null, null, false);
                }
            }
        });
        containerWithMargins.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes taps on the margin area through container's click handler.
                container.performClick();
            }
        });
    }
}
