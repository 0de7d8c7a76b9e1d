/*
 * Draws a filled circle with a horizontal line and two texts cut out of it, so whatever lies
 * behind the view shows through the cutouts. The setters and onSizeChanged recompute the text
 * positions in updateContentBounds, and onSizeChanged also allocates two bitmaps the size of the
 * view. Each onDraw paints the line and texts onto the mask bitmap, draws the circle on the
 * background bitmap, erases it wherever the mask is opaque, then copies the result to the screen.
 */
package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import io.quarafen.quarafen.R;

public class SplitTextCircle extends View {
  private TextPaint mTextTopPaint, mTextBottomPaint;
  private Point mTextTopOrigin, mTextBottomOrigin;
  private Point[] linePoints = new Point[2];
  private Paint mLinePaint;
  private Paint mCirclePaint;
  private Paint mMaskPaint;
  private RectF mCircleBounds = new RectF();
  private StaticLayout mTextTopLayout;
  private StaticLayout mTextBottomLayout;
  private CharSequence mTextTop;
  private CharSequence mTextBottom;
  /**
   * The mask and background bitmaps and their canvases exist only after a size change to a
   * positive width and height; until then onDraw draws nothing.
   */
  private Bitmap mMaskBitmap;
  private Canvas mMaskCanvas;
  private Bitmap mBackgroundBitmap;
  private Canvas mBackgroundCanvas;

  public SplitTextCircle(Context context) {
    super(context);
    init(null, 0);
  }

  public SplitTextCircle(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs, 0);
  }

  public SplitTextCircle(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs, defStyle);
  }

  /**
   * The paints are created before attributes are read because setTextTop and setTextBottom reach
   * updateContentBounds, which uses them. Width and height are still zero here, so any positions
   * computed now are replaced in onSizeChanged.
   */
  private void init(AttributeSet attrs, int defStyle) {
    mTextTopPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    mTextTopPaint.setColor(Color.BLACK);
    mTextTopOrigin = new Point(0, 0);

    mTextBottomPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    mTextBottomPaint.setColor(Color.BLACK);
    mTextBottomOrigin = new Point(0, 0);

    mLinePaint = new Paint();
    mLinePaint.setColor(Color.BLACK);
    mLinePaint.setAntiAlias(true);
    mLinePaint.setStyle(Paint.Style.STROKE);
    initLinePoints();

    mCirclePaint = new Paint();
    mCirclePaint.setAntiAlias(true);
    mCirclePaint.setStyle(Paint.Style.FILL);

    mMaskPaint = new Paint();
    // DST_OUT keeps the destination only where the source is transparent, so drawing the mask with
    // this paint erases the circle under every opaque mask pixel.
    mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

    // Load attributes
    final TypedArray a = getContext().obtainStyledAttributes(
        attrs, R.styleable.SplitTextCircle, defStyle, 0
    );

    try {
      mCirclePaint.setColor(a.getColor(
          0,
          Color.WHITE));
      mTextTopPaint.setTextSize(a.getDimensionPixelSize(
          5,
          10));
      mTextBottomPaint.setTextSize(a.getDimensionPixelSize(
          3,
          10));
      mLinePaint.setStrokeWidth(a.getDimension(
          1, 5));

      // A missing attribute gives null; mTextTop is already null, so TextUtils.equals holds and
      // nothing is laid out or drawn until updateContentBounds next runs.
      CharSequence textTop = a.getText(4);
      setTextTop(textTop);
      CharSequence textBottom = a.getText(2);
      setTextBottom(textBottom);
    } finally {
      a.recycle();
    }
  }

  public void setTextTop(int resId) {
    setTextTop(getResources().getText(resId));
  }

  public void setTextTop(CharSequence text) {
    // A change recomputes the positions of both texts, not only the top one.
    if (!TextUtils.equals(mTextTop, text)) {
      mTextTop = text;
      updateContentBounds();
      invalidate();
    }
  }

  public void setTextBottom(int resId) {
    setTextBottom(getResources().getText(resId));
  }

  public void setTextBottom(CharSequence text) {
    if (!TextUtils.equals(mTextBottom, text)) {
      mTextBottom = text;
      updateContentBounds();
      invalidate();
    }
  }

  /**
   * In pixels
   */
  public void setTextTopSize(float size) {
    mTextTopPaint.setTextSize(size);
    updateContentBounds();
    invalidate();
  }


  /**
   * In pixels
   */
  public void setTextBottomSize(float size) {
    mTextBottomPaint.setTextSize(size);
    updateContentBounds();
    invalidate();
  }

  public void setTypeface(Typeface tf){
    mTextTopPaint.setTypeface(tf);
    mTextBottomPaint.setTypeface(tf);
    updateContentBounds();
    invalidate();
  }

  /**
   * Turns null texts into empty strings, then derives each text's origin from the current view
   * size. The StaticLayouts only measure; drawMask draws the plain string and uses the origin's y
   * as the baseline.
   */
  private void updateContentBounds() {
    if(mTextTop == null) mTextTop = "";
    if(mTextBottom == null) mTextBottom = "";

    if (mTextTopPaint != null) {
      float topTextWidth = mTextTopPaint.measureText(mTextTop, 0, mTextTop.length());
      mTextTopLayout = new StaticLayout(
          mTextTop, mTextTopPaint, (int) topTextWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false
      );

      // The measured text width truncated to an int. It is used only
      // to centre the text horizontally.
      int textWidth = mTextTopLayout.getWidth();

      // Example: width 200 and text width 60 give left 70; height 200 gives baseline 50 + 25 = 75,
      // three eighths of the way down.
      int left = (getWidth() - textWidth) / 2;
      int baseLine = getHeight() / 4 + getHeight() / 8;

      mTextTopOrigin.set(left, baseLine);
    }

    if (mTextBottomPaint != null) {
      float bottomTextWidth = mTextBottomPaint.measureText(mTextBottom, 0, mTextBottom.length());

      mTextBottomLayout = new StaticLayout(
          mTextBottom, mTextBottomPaint, (int) bottomTextWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true
      );

      int textWidth = mTextBottomLayout.getWidth();
      // Integer steps: a layout 30 px high gives (30 / 3) * 2 = 20.
      int ascent = (mTextBottomLayout.getHeight() / 3) * 2;

      int left = (getWidth() - textWidth) / 2;
      // Example: height 200 and ascent 20 give 150 + 5 = 155; with fewer than three characters the
      // next branch gives 150 + 6 = 156.
      int baseLine = ((getHeight() / 4) * 3) + (ascent / 4);

      // Very short bottom text sits a little lower
      if (mTextBottom.length() < 3) {
        baseLine = ((getHeight() / 4) * 3) + (ascent / 3);
      }
      mTextBottomOrigin.set(left, baseLine);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Example: a 200 by 100 view puts the line from x 50 to x 150 at y 50.
    int xPadding = w / 4;
    int yAxis = h / 2;

    linePoints[0] = new Point(xPadding, yAxis);
    linePoints[1] = new Point(w - xPadding, yAxis);
    mCircleBounds = new RectF(0, 0, w, h);

    // Bitmaps are reallocated only on a real size change and only for positive sizes, since
    // createBitmap throws on a zero width or height.
    if(w != oldw || h!= oldh) {
      updateContentBounds();

      if (w > 0 && h > 0) {
        mBackgroundBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mBackgroundCanvas = new Canvas(mBackgroundBitmap);

        mMaskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mMaskCanvas = new Canvas(mMaskBitmap);
      }
    }
  }

  private void initLinePoints() {
    linePoints[0] = new Point(0, 0);
    linePoints[1] = new Point(0, 0);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // drawBackground composites the mask bitmap, so the mask must be redrawn first to show the
    // current line and text.
    drawMask();
    drawBackground();

    if (mBackgroundBitmap != null) {
      canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
    }
  }

  private void drawMask() {
    if (mMaskCanvas != null) {
      // Both bitmaps persist between frames and are cleared before each redraw so earlier text
      // does not remain.
      clear(mMaskCanvas);

      // Draw line and text
      {
        if (mLinePaint != null) {
          mMaskCanvas.drawLine(linePoints[0].x, linePoints[0].y, linePoints[1].x, linePoints[1].y, mLinePaint);
        }
        if (mTextTopLayout != null) {
          mMaskCanvas.drawText(mTextTop.toString(), mTextTopOrigin.x, mTextTopOrigin.y, mTextTopPaint);
        }
        if (mTextBottomLayout != null) {
          mMaskCanvas.drawText(mTextBottom.toString(), mTextBottomOrigin.x, mTextBottomOrigin.y, mTextBottomPaint);
        }
      }
    }
  }

  private void drawBackground() {
    if (mBackgroundCanvas != null) {
      clear(mBackgroundCanvas);

      mBackgroundCanvas.drawOval(mCircleBounds, mCirclePaint);
      mBackgroundCanvas.drawBitmap(mMaskBitmap, 0, 0, mMaskPaint);
    }
  }

  private static void clear(Canvas canvas) {
    // CLEAR mode makes every pixel transparent; the colour passed has no effect.
    canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
  }
}
