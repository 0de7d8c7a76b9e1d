/*
 * URL span that opens its link in the app's WebviewActivity, using the activity given at
 * construction or else one found by unwrapping the clicked view's context; with no activity it
 * falls back to URLSpan's default click handling.
 */
package io.quarafen.quarafen.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.style.URLSpan;
import android.view.View;

import io.quarafen.quarafen.view.activity.WebviewActivity;

public class LinkSpan extends URLSpan {

    private Activity activity;

    public LinkSpan(String url, Activity activity) {
        super(url);
        this.activity = activity;
    }

    /**
     * Only the URL is read from the parcel, so activity stays null and clicks rely on
     * findActivity.
     */
    private LinkSpan(Parcel src) {
        super(src.readString());
    }

    @Override
    public void onClick(View widget) {
        final String url = getURL();
        if (TextUtils.safeNullCheck(url)) {
            final Activity target = activity != null ? activity : findActivity(widget.getContext());
            if (target != null) {
                WebviewActivity.startUsing(target, url);
            } else {
                super.onClick(widget);
            }
        }
    }

    private static Activity findActivity(Context context) {
        // Walks base contexts until an Activity appears; returns null once the chain reaches a
        // non-wrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static final Parcelable.Creator<LinkSpan> CREATOR = new Parcelable.Creator<LinkSpan>() {
        @Override
        public LinkSpan createFromParcel(Parcel source) {
            return new LinkSpan(source);
        }

        @Override
        public LinkSpan[] newArray(int size) {
            return new LinkSpan[size];
        }
    };
}
