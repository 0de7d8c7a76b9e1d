/*
 * Shows a heads-up overlay with either an icon or a loading spinner, plus an optional title and
 * text. It is drawn on a full-screen backdrop or in a rounded dark box, placed either centred or
 * at the top. Three flags (isFullscreen, isCenter, isLoading) are read from XML and applied
 * through update methods. After construction, each public setter changes one flag and reapplies
 * it. The title and text hide themselves when given null.
 */
package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.quarafen.quarafen.R;

public class HudView extends FrameLayout {
    public static final int DONE = 1;
    public static final int SMILE = 2;
    public static final int SENT = 3;
    public static final int ERROR = 4;
    public static final int LOADING = 5;

    private boolean isFullscreen = false;
    /**
     * Defaults to centred; init can change it from XML, and no setter changes it after
     * construction.
     */
    private boolean isCenter = true;
    private boolean isLoading = false;

    private View screenBackground, hudBackground;
    private ImageView iconView;
    private LoadingView loadingView;
    private TextView titleView, textView;

    public HudView(Context context) {
        super(context);
        init(null, 0);
    }

    public HudView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public HudView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.hud_view, this, true);

        screenBackground = findViewById(R.id.screen_bg);
        hudBackground = findViewById(R.id.hud_bg);
        iconView = findViewById(R.id.hud_icon);
        titleView = findViewById(R.id.hud_title);
        textView = findViewById(R.id.hud_text);
        loadingView = findViewById(R.id.loading_icon);

        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.HudView, defStyle, 0);
        CharSequence title, text; Drawable iconDrawable;
        try {
            // Index 0 is center, 1 fullscreen and 3 loading; the icon, title and text come from
            // indices 2, 5 and 4.
            isFullscreen = a.getBoolean(1, isFullscreen);
            isCenter = a.getBoolean(0, isCenter);
            isLoading = a.getBoolean(3, isLoading);

            iconDrawable = a.getDrawable(2);
            title = a.getText(5);
            text = a.getText(4);
        } finally {
            a.recycle();
        }

        updateBackground();
        updateGravity();
        updateIcon();

        if (iconDrawable != null) iconView.setImageDrawable(iconDrawable);
        // Unlike the icon, title and text are always passed on, so a missing attribute hides that
        // line rather than keeping the layout's text.
        setHudTitle(title);
        setHudText(text);
    }

    private void updateBackground() {
        if (isFullscreen) {
            screenBackground.setVisibility(View.VISIBLE);
            hudBackground.setBackgroundResource(android.R.color.transparent);
        } else {
            screenBackground.setVisibility(GONE);
            hudBackground.setBackgroundResource(R.drawable.bg_black_overlay_rounded_corners);
        }
    }

    /**
     * The cast requires hudBackground's parent in hud_view to be a FrameLayout. Setting the params
     * back makes the change take effect in layout; off-centre means pinned to the top and centred
     * horizontally.
     */
    private void updateGravity() {
        FrameLayout.LayoutParams lp = (LayoutParams) hudBackground.getLayoutParams();
        if (isCenter) lp.gravity = Gravity.CENTER;
        else lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        hudBackground.setLayoutParams(lp);
    }

    private void updateIcon() {
        iconView.setVisibility(isLoading ? GONE : View.VISIBLE);
        loadingView.setVisibility(isLoading ? View.VISIBLE : GONE);
    }

    public void setFullscreen(boolean isFullscreen) {
        this.isFullscreen = isFullscreen;
        updateBackground();
    }

    /**
     * getString throws NotFoundException for an unknown id.
     */
    public void setHudTitle(int resId) {
        setHudTitle(getContext().getString(resId));
    }

    /**
     * Null hides the title. Any non-null value, even an empty one, sets the text and shows the
     * view.
     */
    public void setHudTitle(CharSequence title) {
        if (title != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(GONE);
        }
    }

    public void setHudText(int resId) {
        setHudText(getContext().getString(resId));
    }

    public void setHudText(CharSequence text) {
        if (text != null) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(GONE);
        }
    }

    /**
     * If isLoading is true, the icon stays hidden until setLoading(false).
     */
    public void setHudIcon(int iconResId) {
        // iconResId goes straight to getDrawable.
        iconView.setImageDrawable(getContext().getResources().getDrawable(iconResId));
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
        updateIcon();
    }

    public boolean isLoading() { return isLoading; }
}
