package io.quarafen.quarafen.view.customview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.quarafen.quarafen.interfaces.ReactionClickListener;
import io.quarafen.quarafen.model.ChatReaction;
import io.quarafen.quarafen.model.PostMessageReact;

/**
 * The reaction chip of chat messages: PostMessageReactionView fed with a ChatReaction, whose
 * fields are the same as a post reaction's.
 */
public class ReactionView extends PostMessageReactionView {

    public ReactionView(@NonNull Context context) {
        super(context);
    }

    public ReactionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The add-reaction button.
     */
    public ReactionView(@NonNull Activity activity, @NonNull ReactionClickListener listener) {
        super(activity, listener);
    }

    public ReactionView(@NonNull Activity activity, @NonNull ChatReaction reaction, @NonNull ReactionClickListener listener) {
        super(activity, toPostMessageReact(reaction), listener);
    }

    /**
     * An unmanaged copy holding what the chip shows and reports on click.
     */
    private static PostMessageReact toPostMessageReact(ChatReaction reaction) {
        PostMessageReact react = new PostMessageReact();
        react.setMessageId(reaction.getMessageId());
        react.setEmojiValue(reaction.getEmojiValue());
        react.setEmojiName(reaction.getEmojiName());
        react.setCount(reaction.getCount());
        react.setMine(reaction.isMine());
        return react;
    }
}
