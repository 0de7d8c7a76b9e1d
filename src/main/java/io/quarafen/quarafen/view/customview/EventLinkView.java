package io.quarafen.quarafen.view.customview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.OpenWebPage;
import io.quarafen.quarafen.model.ChatMessageLink;
import io.quarafen.quarafen.model.EventLink;
import io.quarafen.quarafen.utils.TextUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * A link of an event shown as an UnfurledLinkView: its title with the URL below it (or only the
 * URL when there is no title) and its image. A tap asks the screen to open the short URL when
 * there is one (OpenWebPage).
 */
public class EventLinkView extends UnfurledLinkView {

    public EventLinkView(Context context) {
        super(context);
    }

    public EventLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventLinkView(Activity activity, EventLink link) {
        super(activity, toChatMessageLink(link));
        final String url = link.getBestUrl();
        findViewById(R.id.container).setOnClickListener(v -> EventBus.getDefault().post(new OpenWebPage(url)));
    }

    /**
     * An unmanaged preview holding what the view shows for the event link.
     */
    private static ChatMessageLink toChatMessageLink(EventLink link) {
        ChatMessageLink preview = new ChatMessageLink();
        preview.setUrl(link.getBestUrl());
        if (TextUtils.safeNullCheck(link.getTitle())) {
            preview.setTitle(link.getTitle());
            preview.setDescription(link.getUrl());
        } else {
            preview.setTitle(link.getUrl());
        }
        preview.setImageUrl(link.getImageUrl());
        return preview;
    }
}
