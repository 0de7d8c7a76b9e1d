package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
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
 * Circular avatar. When the text check passes it draws an outer ring, a coloured inner circle and
 * centred initials. The ring is a gradient when active and flat mercury otherwise. When the check
 * fails it draws the default background oval and the default icon instead.
 */
public class AvatarOld extends View {

  // Background colors, picked from the full name
  private static final int[] COLORS = {
          R.color.radical_red,
          R.color.persimmon,
          R.color.candle_light,
          R.color.dodger_blue,
          R.color.electric_violet
  };

  private Paint backgroundPaint;
  private Paint defaultBackgroundPaint;
  private TextPaint textPaint;
  // Used to draw the external gradient border to the circle
  private Paint strokePaint;
  // Used as for the inner circle of the strokeBounds
  private Paint paddingPaint;
  private CharSequence text;

  private StaticLayout textLayout;
  private Point textOrigin;
  private RectF innerCircleBounds;
  // External circle bound
  private RectF outerStrokeBounds;
  // Inner circle bound
  private RectF innerStrokeBounds;
  // Icon drawn when there is no text to show
  private Drawable defaultIcon;
  private Rect drawableBounds = new Rect();

  private Bitmap mBackgroundBitmap;
  private Canvas mBackgroundCanvas;

  private Bitmap mMaskBitmap;
  private Canvas mMaskCanvas;
  private Paint mMaskPaint;

  private LinearGradient strokeGradient;

  private boolean isActive;
  private boolean hideInitials;

  public AvatarOld(Context context) {
    super(context);
    init(null, 0);
  }

  public AvatarOld(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs, 0);
  }

  public AvatarOld(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs, defStyle);
  }

  private void init(AttributeSet attrs, int defStyle) {

    // Initialize paints
    backgroundPaint = new Paint();
    backgroundPaint.setAntiAlias(true);
    backgroundPaint.setStyle(Paint.Style.FILL);

    defaultBackgroundPaint = new Paint();
    defaultBackgroundPaint.setAntiAlias(true);
    defaultBackgroundPaint.setStyle(Paint.Style.FILL);

    textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    textOrigin = new Point(0, 0);

    strokePaint = new Paint();
    strokePaint.setAntiAlias(true);
    strokePaint.setStyle(Paint.Style.FILL);

    // Paint initialization -- Mask
    paddingPaint = new Paint();
    paddingPaint.setAntiAlias(true);
    paddingPaint.setColor(0xFF000000);
    paddingPaint.setStyle(Paint.Style.FILL);

    mMaskPaint = new Paint();
    // DST_OUT erases the destination wherever the source is opaque. This paint uses it to punch
    // the mask oval out of the filled background bitmap.
    mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

    // Calling obtainStyledAttributes() instructs AttributeSet to go ahead and initialize its attributes for AvatarOld
    final TypedArray a =
            getContext().obtainStyledAttributes(attrs, R.styleable.Avatar, defStyle, 0);
    try {
      // Load those attributes from XML
      setFullname(a.getText(2));
      // The indices refer to attributes in R.styleable.Avatar. The text size falls back to 50 px
      // when the attribute is absent.
      textPaint.setColor(a.getColor(5, Color.WHITE));
      textPaint.setTextSize(a.getDimensionPixelSize(6, 50));
      isActive = a.getBoolean(0, false);
      hideInitials = a.getBoolean(9, false);
      defaultIcon = a.getDrawable(8);
      defaultBackgroundPaint.setColor(a.getColor(1, Color.TRANSPARENT));
    } finally {
      // The TypedArray is typically a shared resource and should be recycled after using it.
      a.recycle();
    }

  }

  /**
   * A null name is treated as empty. The initials are uppercased, and the background colour is
   * chosen from the whole name, not from the initials.
   */
  public void setFullname(CharSequence fullname) {
    if (fullname == null) {
      fullname = "";
    }

    // Update this field for drawing to Canvas
    text = TextUtils.getInitials(fullname.toString()).toUpperCase();

    // The sum of the char codes modulo COLORS.length always gives the same colour for the same
    // name. For example, "Al" gives 65 + 108 = 173, and 173 % 5 = 3, which is dodger_blue. An
    // empty name gives index 0.
    int nameChecksum = 0;
    for (int i = 0; i < fullname.length(); i++) {
      nameChecksum += (int) fullname.charAt(i);
    }
    int colorIndex = nameChecksum % COLORS.length;
    backgroundPaint.setColor(ContextCompat.getColor(getContext(), COLORS[colorIndex]));

    updateContentBounds();
    invalidate();
  }

  /**
   * The text is used as given, with no initials extraction or uppercasing, and the background
   * colour is left unchanged.
   */
  public void setManualText(CharSequence text) {
    this.text = text;
    updateContentBounds();

    // Redraw by calling onDraw()
    invalidate();
  }

  /**
   * Manually set the avatarOld's background color
   *
   * @param color int
   */
  public void setManualColor(int color) {
    // The next setFullname call replaces this colour.
    backgroundPaint.setColor(color);
    invalidate();
  }

  /**
   * @param textSize float -- Dimension
   */
  public void setTextSize(float textSize) {
    textPaint.setTextSize(textSize);
    updateContentBounds();

    // Redraw by calling onDraw()
    invalidate();
  }

  public void setTextColor(int textColor) {
    textPaint.setColor(textColor);

    // Redraw by calling onDraw()
    invalidate();
  }

  public void setActive(boolean active) {
    isActive = active;

    invalidate();
  }

  public void setHideInitials(boolean hide) {
    hideInitials = hide;

    invalidate();
  }

  public void setDefaultBackgroundColor(int color) {
    defaultBackgroundPaint.setColor(color);

    invalidate();
  }

  public void setDefaultIcon(Drawable drawable) {
    defaultIcon = drawable;

    invalidate();
  }

  /**
   * Update TextLayout and textOrigin
   * StaticLayout(Text, TextPaint, width, alignment, lineSpacingMultiplier, lineSpacingExtra, includepad)
   */
  private void updateContentBounds() {
    // Null is replaced with an empty string so that measureText and StaticLayout always receive a
    // string.
    if (text == null) {
      text = "";
    }

    // Update the TextLayout
    if (textPaint != null) {
      float textWidth = textPaint.measureText(text, 0, text.length());
      // The layout width is the measured width of the text, so the layout box fits the text
      // itself.
      textLayout = new StaticLayout(text, textPaint, (int) Math.ceil(textWidth), Layout.Alignment.ALIGN_CENTER, 1f, 0f, true);
    }

    // Update the TextOrigin
    if (textLayout != null) {
      // Calculate the position of the origin to draw the TextLayout such that it is centered
      int textXOrigin = (this.getWidth() - textLayout.getWidth()) / 2;
      int textYOrigin = (this.getHeight() - textLayout.getHeight()) / 2;
      textOrigin.set(textXOrigin, textYOrigin);
    }

  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {

    // All geometry is rebuilt on every size callback, but the bitmaps are only recreated when the
    // size really differs.
    outerStrokeBounds = new RectF(0f, 0f, w, h);
    strokeGradient = new LinearGradient(0, 0, outerStrokeBounds.right, outerStrokeBounds.bottom,
            ContextCompat.getColor(getContext(), R.color.celadon),
            ContextCompat.getColor(getContext(), R.color.ice_cold),
            Shader.TileMode.MIRROR);

    // 3.5% thick stroke
    float strokeSize = ((w + h) / 2) * .035f;
    innerStrokeBounds = new RectF(strokeSize, strokeSize, w - strokeSize, h - strokeSize);

    // 2% thick gap between circle bound and inner circle's stroke
    float innerCircleSize = (((w + h) / 2) * .02f) + strokeSize;
    innerCircleBounds = new RectF(innerCircleSize, innerCircleSize, w - innerCircleSize, h - innerCircleSize);

    // The icon bounds are the stroke-inset rect truncated to ints, so a 3.5 px inset becomes 3.
    drawableBounds = new Rect((int) strokeSize, (int) strokeSize, (int) (w - strokeSize), (int) (h - strokeSize));

    // Update the size only if there was a change
    if (w != oldw || h != oldh) {
      // Update content dimensions
      updateContentBounds();

      // Create new bitmaps to draw, and their canvases for drawing
      mBackgroundBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      mBackgroundCanvas = new Canvas(mBackgroundBitmap);

      mMaskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      mMaskCanvas = new Canvas(mMaskBitmap);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {

    if (TextUtils.safeNullCheck(text.toString())) {
      // The mask must be drawn before the background, because drawBackground composites the mask
      // into the background bitmap. What remains is a ring of width strokeSize.
      drawMask();
      drawBackground();
      // The ring bitmap goes down first, so the coloured circle and the text are painted over it.
      canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
      // Hiding the initials also hides the coloured circle, which leaves only the ring.
      if (!hideInitials) {
        // Draw the background circle
        if (backgroundPaint != null) {
          canvas.drawOval(innerCircleBounds, backgroundPaint);
        }

        // Draw pre-cached textLayout to the canvas
        if (textLayout != null) {
          // Save and restore keep the translation from shifting anything drawn later on this
          // canvas.
          canvas.save();
          // Move the canvas to where we want to start drawing from
          canvas.translate(textOrigin.x, textOrigin.y);
          // Draw the StaticLayout to the Canvas
          textLayout.draw(canvas);
          canvas.restore();
        }
      }
    } else {
      if (defaultBackgroundPaint != null) {
        canvas.drawOval(outerStrokeBounds, defaultBackgroundPaint);
      }

      if (defaultIcon != null) {
        defaultIcon.setBounds(drawableBounds);
        defaultIcon.draw(canvas);
      }
    }
  }

  /**
   * The mask is an opaque oval inset by the stroke size. Its area is what gets removed from the
   * outer oval.
   */
  private void drawMask() {
    if (mMaskCanvas != null) {
      clear(mMaskCanvas);
      mMaskCanvas.drawOval(innerStrokeBounds, paddingPaint);
    }
  }

  private void drawBackground() {
    if (mBackgroundCanvas != null) {
      clear(mBackgroundCanvas);

      if (strokePaint != null) {
        // A shader overrides the paint colour. The shader must be cleared when inactive, or the
        // gradient from an earlier active state would still be drawn.
        if (isActive) {
          strokePaint.setShader(strokeGradient);
        } else {
          strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.mercury));
          strokePaint.setShader(null);
        }
        mBackgroundCanvas.drawOval(outerStrokeBounds, strokePaint);
      }

      mBackgroundCanvas.drawBitmap(mMaskBitmap, 0, 0, mMaskPaint);
    }
  }

  private static void clear(Canvas canvas) {
    // CLEAR mode ignores the colour and zeroes every pixel, so the previous frame does not show
    // through.
    canvas.drawColor(0xff000000, PorterDuff.Mode.CLEAR);
  }

}
