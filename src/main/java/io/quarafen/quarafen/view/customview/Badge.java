package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import io.quarafen.quarafen.R;

/**
 * Oval badge, either filled or outlined, with an optional drawable and centred text drawn on top.
 * As a close badge it draws an outlined oval with an X.
 */
public class Badge extends View {

  private Drawable mDrawable;

  // Custom variables
  private CharSequence mText;
  private boolean textAllCaps = false;
  private Paint.Style badgeStyle;
  private float strokeWidth;
  private boolean isCloseBadge;

  // Renderer to draw
  private Paint mBadgePaint;
  private TextPaint mTextPaint;
  private StaticLayout mTextLayout;
  private Point mTextOrigin;
  private RectF mBadgeBounds;
  private Rect mDrawableBounds;
  private Point[] crossPoints;

  /**
   * The defaults are set before init because setBadgeIsOutline and the strokeWidth attribute
   * fallback read these fields.
   */
  public Badge(Context context) {
    super(context);
    badgeStyle = Paint.Style.FILL;
    strokeWidth = 3f;
    mBadgeBounds = new RectF();
    crossPoints = new Point[4];
    isCloseBadge = false;
    mDrawableBounds = new Rect();
    init(null, 0);
  }

  public Badge(Context context, AttributeSet attrs) {
    super(context, attrs);
    badgeStyle = Paint.Style.FILL;
    strokeWidth = 3f;
    mBadgeBounds = new RectF();
    crossPoints = new Point[4];
    isCloseBadge = false;
    mDrawableBounds = new Rect();
    init(attrs, 0);
  }

  public Badge(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    badgeStyle = Paint.Style.FILL;
    strokeWidth = 3f;
    mBadgeBounds = new RectF();
    crossPoints = new Point[4];
    isCloseBadge = false;
    mDrawableBounds = new Rect();
    init(attrs, defStyle);
  }

  private void init(AttributeSet attrs, int defStyle) {

    // Set up the badge paint -- will be configured by setters
    mBadgePaint = new Paint();
    mBadgePaint.setAntiAlias(true);

    // Update TextPaint and text-related properties
    mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    mTextOrigin = new Point(0, 0);

    initCrossPoints();

    // Load attributes from XML
    // Use getContext() to get the Context that this View is currently associated with
    final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Badge, defStyle, 0);
    try {
      mBadgePaint.setColor(a.getColor(R.styleable.Badge_badgeColor, Color.TRANSPARENT));
      mTextPaint.setColor(a.getColor(R.styleable.Badge_badgeTextColor, Color.TRANSPARENT));
      mTextPaint.setTextSize(a.getDimensionPixelSize(R.styleable.Badge_badgeTextSize, 0));
      textAllCaps = a.getBoolean(R.styleable.Badge_badgeTextAllCaps, false);
      mDrawable = a.getDrawable(R.styleable.Badge_badgeDrawable);
      setBadgeIsOutline(a.getBoolean(R.styleable.Badge_badgeOutline, false));
      // Without the attribute, the 3 px default set in the constructor is kept.
      strokeWidth = a.getDimension(R.styleable.Badge_badgeStrokeWidth, strokeWidth);
      // Must come after textAllCaps has been read -- setText depends on it
      setText(a.getText(R.styleable.Badge_badgeText));
      isCloseBadge = a.getBoolean(R.styleable.Badge_badgeIsClose, false);
    } finally {
      // The TypedArray is typically a shared resource and should be recycled after using it.
      a.recycle();
    }
  }


  /**
   * Sets the text to display in this Badge
   *
   * @param resourceId int -- Resource ID for a string
   */
  public void setText(int resourceId) {
    setText(getResources().getText(resourceId));
  }

  /**
   * Sets the text to display in this Badge
   *
   * @param text CharSequence
   */
  public void setText(CharSequence text) {
    // The comparison is against the stored text, which may already be uppercased. Unchanged text
    // skips the relayout.
    if (!TextUtils.equals(mText, text)) {
      mText = textAllCaps && text != null ? text.toString().toUpperCase() : text;

      updateContentBounds();
      invalidate();
    }
  }

  /**
   * Sets the text size for this Badge, expecting Dimension (in pixels)
   * An example: setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34f, getResources().getDisplayMetrics()));
   * converts the density-independent width (in dp) into regular pixels
   *
   * @param textSize float -- Dimension
   */
  public void setTextSize(float textSize) {
    // The layout width and origin are recomputed for the new size.
    mTextPaint.setTextSize(textSize);
    updateContentBounds();
    invalidate();
  }

  public void setTextColor(int textColor) {
    mTextPaint.setColor(textColor);
    invalidate();
  }

  public void setBadgeColor(int badgeColor) {
    mBadgePaint.setColor(badgeColor);
    invalidate();
  }

  /**
   * Set whether this Badge should all caps the text or not
   * In order to update this field, the text field (mText) should also be updated
   *
   * @param allCaps boolean
   */
  public void setTextAllCaps(boolean allCaps) {
    // This only affects later setText calls. The text already stored is not re-cased.
    textAllCaps = allCaps;
    invalidate();
  }

  public void setBackgroundImage(int resourceId) {
    mDrawable = getResources().getDrawable(resourceId);
    invalidate();
  }

  public void setBadgeIsOutline(boolean isOutline) {
    // The half-stroke inset of the bounds is computed only in onSizeChanged, so the new style's
    // bounds apply from the next resize.
    badgeStyle = isOutline ?  Paint.Style.STROKE : Paint.Style.FILL;
    invalidate();
  }

  public void setBadgeStrokeWidth(float width) {
    strokeWidth = width;
    invalidate();
  }

  /**
   * Update TextLayout and textOrigin
   * StaticLayout(Text, TextPaint, width, alignment, lineSpacingMultiplier, lineSpacingExtra, includepad)
   */
  private void updateContentBounds() {
    // Update the text to display
    if (mText == null) {
      mText = "";
    }

    // Update the TextLayout
    if (mTextPaint != null) {
      // Returns how many pixels the mText requires
      float textWidth = mTextPaint.measureText(mText, 0, mText.length());
      mTextLayout = new StaticLayout(mText, mTextPaint, (int) Math.ceil(textWidth), Layout.Alignment.ALIGN_CENTER, 1f, 0f, true);
    }

    // Update the TextOrigin
    if (mTextLayout != null) {
      // Calculate the position of the origin to draw the TextLayout such that it is centered
      int textXOrigin = (this.getWidth() - mTextLayout.getWidth()) / 2;
      int textYOrigin = (this.getHeight() - mTextLayout.getHeight()) / 2;
      mTextOrigin.set(textXOrigin, textYOrigin);
    }

  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Update the badge bounds, inset by half the stroke when stroked
    if (isCloseBadge || !badgeStyle.equals(Paint.Style.FILL)) {
      // The inset keeps a stroke centred on the oval inside the view. For example, a 4 px stroke
      // on a 40 px wide view gives bounds from 2 to 38.
      float halfStroke = (strokeWidth / 2);
      mBadgeBounds = new RectF(halfStroke, halfStroke, w - halfStroke, h - halfStroke);
    } else {
      mBadgeBounds = new RectF(0f, 0f, w, h);
    }
    mDrawableBounds = new Rect(0, 0, w, h);
    if (isCloseBadge) {
      // The corners are at the quarter points. On a 40x40 view that gives (10,10), (30,10),
      // (30,30) and (10,30). Lines from 0 to 2 and from 1 to 3 form the X.
      int wQuarter = w / 4;
      int hQuarter = h / 4;
      crossPoints[0] = new Point(wQuarter, hQuarter);
      crossPoints[1] = new Point(w - wQuarter, hQuarter);
      crossPoints[2] = new Point(w - wQuarter, h - hQuarter);
      crossPoints[3] = new Point(wQuarter, h - hQuarter);
    }

    // Update the TextLayout's dimensions only if this is a resize
    if (w != oldw || h != oldh) {
      // Update the text dimensions associated with this view
      updateContentBounds();
    }
  }

  /**
   * The placeholders keep the array free of nulls until onSizeChanged sets the real points.
   */
  private void initCrossPoints() {
    crossPoints[0] = new Point(0, 0);
    crossPoints[1] = new Point(0, 0);
    crossPoints[2] = new Point(0, 0);
    crossPoints[3] = new Point(0, 0);
  }

  @Override
  protected void onDraw(Canvas canvas) {

    // Draw the background circle
    if (mBadgePaint != null) {
      // A close badge is always stroked, whatever the outline setting. The same stroke width is
      // used for the X lines.
      mBadgePaint.setStyle(isCloseBadge ? Paint.Style.STROKE : badgeStyle);
      mBadgePaint.setStrokeWidth(strokeWidth);

      canvas.drawOval(mBadgeBounds, mBadgePaint);
      if (isCloseBadge) {
        canvas.drawLine(crossPoints[0].x, crossPoints[0].y, crossPoints[2].x, crossPoints[2].y, mBadgePaint);
        canvas.drawLine(crossPoints[1].x, crossPoints[1].y, crossPoints[3].x, crossPoints[3].y, mBadgePaint);
      }
    }

    // Draw the background drawable (if applicable) onto the canvas
    if (mDrawable != null) {
      mDrawable.setBounds(mDrawableBounds);
      mDrawable.draw(canvas);
    }

    // Draw pre-cached textLayout to the canvas
    if (mTextLayout != null) {
      canvas.save();
      // Move the canvas to where we want to start drawing from
      canvas.translate(mTextOrigin.x, mTextOrigin.y);
      // Draw the StaticLayout to the Canvas
      mTextLayout.draw(canvas);
      canvas.restore();
    }
  }

}
