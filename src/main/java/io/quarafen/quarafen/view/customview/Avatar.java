/*
 * Draws a circular avatar: a filled oval in a background color, optionally ringed by a stroke,
 * with centered text or a drawable icon on top. Attributes are read once in init through the
 * public setters, which keep the text layout and paints current. Size-dependent geometry (oval
 * bounds, inset stroke bounds, gradient, icon rectangle) is rebuilt in onSizeChanged, and onDraw
 * only reads these prepared objects. onDraw tries the text first and falls back to the icon.
 */
package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.TextUtils;

/**
 * Round avatar showing initials or an icon, with an optional stroke.
 */
public class Avatar extends View {

    /**
     * Palette for setFullname; the index comes from the character sum of the name, so the same
     * name always maps to the same color.
     */
    private static final int [] COLORS = {
            R.color.radical_red,
            R.color.persimmon,
            R.color.candle_light,
            R.color.dodger_blue,
            R.color.electric_violet
    };

    /**
     * Values for type, set by the type attribute or setType; onDraw treats NO_STROKE and any
     * unknown value alike by drawing only the background oval.
     */
    public static final int NO_STROKE = 0;
    public static final int SIMPLE_STROKE = 1;
    public static final int USER_STROKE = 2;

    /**
     * Fractions of the average of width and height; a 100 by 100 view gets a 3 px big stroke, a
     * 1.5 px small stroke (each raised to avatar_stroke_min_width if smaller) and 20 px icon
     * padding.
     */
    public static final float STROKE_BIG_WIDTH = 0.030f;
    public static final float STROKE_SMALL_WIDTH = 0.015f;
    public static final float ICON_PADDING = 0.20f;

    private Paint backgroundPaint;
    private Paint strokePaint;

    private TextPaint textPaint;
    private StaticLayout textLayout;

    private CharSequence text;
    private Point textOrigin;

    /**
     * Built in onSizeChanged and null before the first layout, so onDraw relies on a size having
     * been set.
     */
    private RectF outerBounds;
    private RectF bigStrokeInnerBounds;
    private RectF smallStrokeInnerBounds;

    private LinearGradient strokeGreenGradient;

    private boolean isActive;

    private Drawable icon;

    private int type = SIMPLE_STROKE;
    private Rect drawableBounds = new Rect();
    /**
     * Read only in onSizeChanged, so a change takes effect at the next size change.
     */
    private boolean iconFullscreen = false;

    public Avatar(final Context context) {
        super(context);
        init(null, 0);
    }

    public Avatar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public Avatar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(final AttributeSet attrs, final int defStyle) {
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textOrigin = new Point(0, 0);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.FILL);

        // The order matters: setFullname replaces the color just set from backgroundColor, and a
        // non-null manualText then replaces the initials but keeps the name's color. setTextSize
        // rebuilds the layout, which makes text non-null even when neither name attribute is
        // given.
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.Avatar, defStyle, 0);
        try {
            setBackgroundColor(typedArray.getColor(R.styleable.Avatar_backgroundColor, ContextCompat.getColor(getContext(), R.color.dodger_blue)));
            setFullname(typedArray.getText(R.styleable.Avatar_fullname));
            setManualText(typedArray.getText(R.styleable.Avatar_manualText));
            setTextColor(typedArray.getColor(R.styleable.Avatar_textColor, 0xFFFFFFFF));
            setTextSize(typedArray.getDimensionPixelSize(R.styleable.Avatar_textSize, 50));
            setActive(typedArray.getBoolean(R.styleable.Avatar_active, false));
            setIcon(typedArray.getDrawable(R.styleable.Avatar_icon));
            setType(typedArray.getInt(R.styleable.Avatar_type, type));
            invalidate();
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Null leaves the current text and color unchanged. Otherwise the text becomes the upper-cased
     * initials and the color index is the sum of char codes modulo the palette size; for "Ab" that
     * is (65 + 98) % 5 = 3, the fourth entry.
     */
    public void setFullname(final CharSequence fullname) {
        if (fullname != null) {
            text = TextUtils.getInitials(fullname.toString()).toUpperCase();

            int colorIndex = 0;
            for (int i = 0; i < fullname.length(); i++)
                colorIndex += (int)fullname.charAt(i);
            colorIndex = colorIndex % COLORS.length;

            backgroundPaint.setColor(ContextCompat.getColor(getContext(), COLORS[colorIndex]));

            updateContentBounds();
            invalidate();
        }
    }

    public void setManualText(final CharSequence manualText) {
        if (manualText != null) {
            text = manualText;

            updateContentBounds();
            invalidate();
        }
    }

    /**
     * Rebuilds the layout but does not request a redraw by itself.
     */
    public void setTextSize(final float textSize) {
        textPaint.setTextSize(textSize);

        updateContentBounds();
    }

    public void setTextColor(final int textColor) {
        textPaint.setColor(textColor);
    }

    public void setActive(final boolean active) {
        isActive = active;
        invalidate();
    }

    @Override
    public void setBackgroundColor(final int backgroundColor) {
        backgroundPaint.setColor(backgroundColor);
        invalidate();
    }

    public void setIcon(final Drawable icon) {
        this.icon = icon;
        invalidate();
    }

    public void setIconFullscreen(final boolean iconFullscreen) {
        this.iconFullscreen = iconFullscreen;
    }

    public void setType(final int type) {
        this.type = type;
        invalidate();
    }

    public int getType() {
        return type;
    }

    /**
     * Lays the text out at its measured single-line width, rounded up, and centers that block;
     * before layout getWidth and getHeight are 0, so the origin is negative until onSizeChanged
     * calls this again. A 40 by 20 layout in a 100 by 100 view gets origin (30, 40).
     */
    private void updateContentBounds() {
        if (text == null)
            text = "";

        if (textPaint != null) {
            final float fontWidth = textPaint.measureText(text, 0, text.length());
            textLayout = new StaticLayout(text, textPaint, (int) Math.ceil(fontWidth), Layout.Alignment.ALIGN_CENTER, 1f, 0f, true);
        }

        if (textLayout != null) {
            final int originX = (getWidth() - textLayout.getWidth()) / 2;
            final int originY = (getHeight() - textLayout.getHeight()) / 2;
            textOrigin.set(originX, originY);
        }
    }

    @Override
    protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        outerBounds = new RectF(0, 0, width, height);

        strokeGreenGradient = new LinearGradient(0, 0, outerBounds.right, outerBounds.bottom,
                ContextCompat.getColor(getContext(), R.color.celadon), ContextCompat.getColor(getContext(), R.color.ice_cold), Shader.TileMode.MIRROR);

        final float strokeMinWidth = getResources().getDimension(R.dimen.avatar_stroke_min_width);

        // The sum is halved with integer division before becoming a float, so 101 + 100 gives 100,
        // not 100.5.
        final float averageSize = (width + height) / 2;
        final float bigStrokeWidth = Math.max(STROKE_BIG_WIDTH * averageSize, strokeMinWidth);

        // Insetting by the stroke width on every side means this oval, drawn over the full-size
        // stroke oval, leaves a ring of that width.
        bigStrokeInnerBounds = new RectF(bigStrokeWidth, bigStrokeWidth, width - bigStrokeWidth, height - bigStrokeWidth);

        final float smallStrokeWidth = Math.max(STROKE_SMALL_WIDTH * averageSize, strokeMinWidth);

        smallStrokeInnerBounds = new RectF(smallStrokeWidth, smallStrokeWidth, width - smallStrokeWidth, height - smallStrokeWidth);

        final int iconPadding = (int) (ICON_PADDING * averageSize);
        // Fullscreen icons fill the whole view; others are inset by the padding on each side.
        if (iconFullscreen)
            drawableBounds = new Rect(0, 0, width, height);
        else
            drawableBounds = new Rect(iconPadding, iconPadding, width - iconPadding, height - iconPadding);

        if (width != oldWidth || height != oldHeight) {
            updateContentBounds();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Each stroke case fills the full oval with the stroke paint and then paints the inset
        // background oval over it, so only a ring of stroke color stays visible.
        switch (type) {
            case USER_STROKE:
                // Active users get the celadon to ice_cold gradient; otherwise the shader is
                // cleared so the flat mercury color shows, because a set shader overrides the
                // paint color.
                if (isActive)
                    strokePaint.setShader(strokeGreenGradient);
                else {
                    strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.mercury));
                    strokePaint.setShader(null);
                }
                canvas.drawOval(outerBounds, strokePaint);
                canvas.drawOval(bigStrokeInnerBounds, backgroundPaint);
                break;
            case SIMPLE_STROKE:
                strokePaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
                strokePaint.setShader(null);
                canvas.drawOval(outerBounds, strokePaint);
                canvas.drawOval(smallStrokeInnerBounds, backgroundPaint);
                break;
            default:
                canvas.drawOval(outerBounds, backgroundPaint);
                break;
        }

        // text cannot be null here since updateContentBounds turns null into an empty string; the
        // icon is drawn only when this check fails or no layout exists.
        if (TextUtils.safeNullCheck(text.toString()) && textLayout != null) {
            canvas.save();
            canvas.translate(textOrigin.x, textOrigin.y);
            textLayout.draw(canvas);
            canvas.restore();
        } else if (icon != null) {
            // Bounds are set on each draw because drawableBounds is replaced in onSizeChanged and
            // setIcon can swap the drawable.
            icon.setBounds(drawableBounds);
            icon.draw(canvas);
        }
    }
}
