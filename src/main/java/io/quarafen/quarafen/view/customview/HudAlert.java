/*
 * Shows an overlay with either a static icon or a loading spinner above a line of text. The
 * overlay sits either on a full-screen backdrop or in a rounded dark box. Two flags, isFullscreen
 * and isLoading, drive the visible state. They are read from XML at construction, and after that
 * each setter changes its flag and then calls the matching update method, so the flags and the
 * views stay in step.
 */
package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.quarafen.quarafen.R;

public class HudAlert extends FrameLayout {
    public static final int DONE = 1;
    public static final int SMILE = 2;
    public static final int SENT = 3;
    public static final int ERROR = 4;
    public static final int LOADING = 5;

    /**
     * These initial values serve as the fallbacks when the XML omits the attribute.
     */
    private boolean isFullscreen = false;
    private boolean isLoading = false;

    private View screenBackground, hudBackground;
    private ImageView iconView;
    private LoadingView loadingView;
    private TextView textView;

    public HudAlert(Context context) {
        super(context);
        init(null, 0);
    }

    public HudAlert(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public HudAlert(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.hud_alert, this, true);

        screenBackground = findViewById(R.id.screen_bg);
        hudBackground = findViewById(R.id.hud_bg);
        iconView = findViewById(R.id.hud_icon);
        textView = findViewById(R.id.hud_text);
        loadingView = findViewById(R.id.loading_icon);

        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.HudView, defStyle, 0);
        CharSequence text; Drawable iconDrawable;
        try {
            // The HudView styleable array is shared with HudView: index 1 is fullscreen, 3
            // loading, 2 icon and 4 text. Indices 0 and 5 are not read here.
            isFullscreen = a.getBoolean(1, isFullscreen);
            isLoading = a.getBoolean(3, isLoading);

            iconDrawable = a.getDrawable(2);
            text = a.getText(4);
        } finally {
            a.recycle();
        }

        // Applied after recycle, once both flags are known. The icon and text from XML replace the
        // layout's defaults only when present.
        updateBackground();
        updateIcon();

        if (iconDrawable != null) iconView.setImageDrawable(iconDrawable);
        if (text != null) textView.setText(text);
    }

    /**
     * In fullscreen the backdrop covers the screen and the box itself turns transparent; otherwise
     * there is no backdrop and the box draws its rounded dark background.
     */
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
     * Keeps exactly one of the icon and the spinner visible.
     */
    private void updateIcon() {
        iconView.setVisibility(isLoading ? GONE : View.VISIBLE);
        loadingView.setVisibility(isLoading ? View.VISIBLE : GONE);
    }

    public void setFullscreen(boolean isFullscreen) {
        this.isFullscreen = isFullscreen;
        updateBackground();
    }

    public void setHudText(int resId) {
        setHudText(getContext().getString(resId));
    }

    public void setHudText(String text) {
        textView.setText(text);
    }

    /**
     * The icon stays hidden while isLoading is true and only shows after setLoading(false). An
     * unknown id makes Resources throw NotFoundException.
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
