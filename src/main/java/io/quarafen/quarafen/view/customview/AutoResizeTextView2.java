/*
 * Fits its text into the view's measured content box by choosing the largest whole pixel size that
 * still fits, between a lower bound (12sp by default) and the size set from outside. Any change to
 * text, view size, typeface, caps or line limits calls adjustTextSize. It computes the available
 * width and height and runs a binary search whose test lays out the text at a trial size and
 * reports fit or overflow. The result goes to the superclass size setter in pixels, while
 * setTextSize on this class only moves the upper bound. resizeBoundsToFitText separately sets the
 * layout height from a glyph-height estimate.
 */
package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoResizeTextView2 extends AppCompatTextView {

    /**
     * When false, size changes no longer trigger a refit; text and setter changes still do.
     */
    public boolean shouldChangeSize = true;

    private interface SizeTester {
        /**
         * @return a negative value if the text fits the available space at the suggested size,
         * a positive value if it does not
         */
        int onTestSize(int suggestedSize, RectF availableSpace);
    }

    private static final int NO_LINE_LIMIT = -1;
    private final RectF _availableSpaceRect = new RectF();
    private SizeTester _sizeTester;
    /**
     * Both limits are in pixels; _maxTextSize is the upper bound of the search, not the size
     * shown.
     */
    private float _maxTextSize, _minTextSize;
    private float _currentTextSize;
    private int _widthLimit;
    private int _maxLines;
    private float _spacingMult = 1.0f;
    private float _spacingAdd = 0.0f;
    /**
     * Overridden setters run from the superclass constructor before _sizeTester and _paint exist;
     * this flag makes adjustTextSize return early until construction ends.
     */
    private boolean _initialized = false;
    private TextPaint _paint;

    public AutoResizeTextView2(final Context context) {
        this(context, null, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView2(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }


    @Override
    public void setAllCaps(boolean allCaps) {
        super.setAllCaps(allCaps);
        adjustTextSize();
    }



    public AutoResizeTextView2(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        _spacingMult = getLineSpacingMultiplier();
        _spacingAdd = getLineSpacingExtra();
        // using the minimal recommended font size
        _minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        _maxTextSize = getTextSize();
        // Measurement uses a copy of the paint, so trial sizes never change the paint used for
        // drawing.
        _paint = new TextPaint(getPaint());
        if (_maxLines == 0) {
            // no value was assigned during construction
            _maxLines = NO_LINE_LIMIT;
        }
        // prepare size tester:
        _sizeTester = new SizeTester() {
            final RectF textRect = new RectF();
            @Override
            public int onTestSize(final int suggestedSize, final RectF availableSpace) {
                _paint.setTextSize(suggestedSize);
                final TransformationMethod transformationMethod = getTransformationMethod();
                final String text;
                if (transformationMethod != null) {
                    text = transformationMethod.getTransformation(getText(), AutoResizeTextView2.this).toString();
                } else {
                    text = getText().toString();
                }
                // Uses this class's own _maxLines through getMaxLines, not the TextView's internal
                // line limit.
                final boolean singleline = getMaxLines() == 1;
                if (singleline) {
                    // A single line is measured as one font-spacing row high and as wide as the
                    // whole transformed string.
                    textRect.bottom = _paint.getFontSpacing();
                    textRect.right = _paint.measureText(text);
                } else {
                    // Lays the text out at the current _widthLimit, which adjustTextSize must set
                    // before the search runs.
                    final StaticLayout layout = new StaticLayout(text, _paint, _widthLimit, Layout.Alignment.ALIGN_NORMAL, _spacingMult, _spacingAdd,
                            true);
                    // return early if we have more lines
                    if (getMaxLines() != NO_LINE_LIMIT && layout.getLineCount() > getMaxLines()) {
                        return 1;
                    }
                    textRect.bottom = layout.getHeight();
                    final int actualLines = layout.getLineCount();
                    int maxWidth = -1;
                    for (int i = 0; i < actualLines; ++i) {
                        // Records the widest laid-out line, truncated to whole pixels, as the
                        // text's width.
                        if (maxWidth < layout.getLineRight(i) - layout.getLineLeft(i)) {
                            maxWidth = (int)layout.getLineRight(i) - (int)layout.getLineLeft(i);
                        }
                    }
                    textRect.right = maxWidth;
                }

                // Moves the box to the origin so it lines up with the available rectangle, which
                // starts at (0, 0); a box exactly as large as the space still counts as fitting.
                textRect.offsetTo(0, 0);
                if (availableSpace.contains(textRect)) {
                    // may be too small, don't worry we will find the best match
                    return -1;
                }
                // else, too big
                return 1;
            }
        };
        _initialized = true;
    }

    @Override
    public void setTypeface(final Typeface tf) {
        super.setTypeface(tf);
        adjustTextSize();
    }

    @Override
    public void setTextSize(final float size) {
        // A bare size is read as sp, as TextView does, and becomes the new upper bound.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    public void setMaxLines(final int maxlines) {
        super.setMaxLines(maxlines);
        // The line limit is stored locally because getMaxLines is overridden to return this field,
        // which the size tester reads.
        _maxLines = maxlines;
        adjustTextSize();
    }

    @Override
    public int getMaxLines() {
        return _maxLines;
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        _maxLines = 1;
        adjustTextSize();
    }

    @Override
    public void setSingleLine(final boolean singleline) {
        super.setSingleLine(singleline);
        if (singleline) {
            _maxLines = 1;
        } else {
            _maxLines = NO_LINE_LIMIT;
        }
        adjustTextSize();
    }

    @Override
    public void setLines(final int lines) {
        super.setLines(lines);
        _maxLines = lines;
        adjustTextSize();
    }

    @Override
    public void setTextSize(final int unit, final float size) {
        final Context c = getContext();
        final Resources r;
        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }
        // The requested size, in any unit, is converted to pixels and stored only as the maximum;
        // the size actually shown comes from the search.
        _maxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        adjustTextSize();
    }

    @Override
    public void setLineSpacing(final float add, final float mult) {
        // Stores the spacing for later layouts but does not refit; the new spacing applies at the
        // next trigger.
        super.setLineSpacing(add, mult);
        _spacingMult = mult;
        _spacingAdd = add;
    }

    /**
     * Set the lower text size limit and invalidate the view
     * @param minTextSize
     */
    public void setMinTextSize(final float minTextSize) {
        _minTextSize = minTextSize;
        adjustTextSize();
    }


    private void adjustTextSize() {
        if (!_initialized) {
            return;
        }

        final int startSize = (int)_minTextSize;
        // Before the first measure both limits can be zero or negative; only the width is checked
        // below.
        final int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
        _widthLimit = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // With no usable width the search is skipped; the maximum is reported as the current size,
        // but the view's own text size is left unchanged.
        if (_widthLimit <= 0) {
            _currentTextSize = _maxTextSize;
            return;
        }
        // A fresh copy picks up typeface or other paint changes made since the last refit.
        _paint = new TextPaint(getPaint());
        _availableSpaceRect.right = _widthLimit;
        _availableSpaceRect.bottom = heightLimit;

        superSetTextSize(startSize);
    }

    private void superSetTextSize(int startSize) {
        _currentTextSize = binarySearch(startSize, (int)_maxTextSize, _sizeTester, _availableSpaceRect);
        // Calls the superclass setter in pixels, because this class's setTextSize would overwrite
        // the maximum and start another refit.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, _currentTextSize);
    }


    /**
     * Enables the text to be placed inside of the given area, with the
     * dimensions specified. The text height will be adjusted accordingly, via
     * the start size and the range between the minimum and maximum text sizes.
     */
    private int binarySearch(final int start, final int end, final SizeTester sizeTester, final RectF availableSpace) {
        // Searches start to end - 1 for the largest size the tester accepts. With min 36 and max
        // 60 px, the first trial is mid 47; if it fits, lo becomes 48, otherwise hi becomes 46. If
        // start is not below end, the loop never runs and start is returned.
        int lastBest = start;
        int lo = start;
        int hi = end - 1;
        int mid = 0;
        while (lo <= hi) {
            // The unsigned shift gives the midpoint without overflow even if lo + hi exceeds
            // Integer.MAX_VALUE.
            mid = (lo + hi) >>> 1;
            final int midValCmp = sizeTester.onTestSize(mid, availableSpace);
            if (midValCmp < 0) {
                lastBest = mid;
                lo = mid + 1;
            } else if (midValCmp > 0) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return lastBest;
    }

    /**
     * Height comes from the bounds of "py", which reach from ascender to descender at the paint's
     * current size; any newline in the source doubles it, so text counts as at most two lines.
     */
    private static int getTextHeight(String source, int paintWidth, float textSize, Typeface typeface, Paint paint) {
        Rect rect = new Rect();

        String bottomText = "py";

        paint.getTextBounds(bottomText, 0, bottomText.length(), rect);

        int heightPlusOneLine = rect.height();

        if (source.contains("\n")) {
            heightPlusOneLine *= 2;
        }

        return heightPlusOneLine;
    }


    public void resizeBoundsToFitText() {

        ViewGroup.LayoutParams params = getLayoutParams();
        int width = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Adds 50% to the estimate: "py" bounds 40 px tall give 60 px, or 120 px if the text has a
        // newline.
        int height = (int) (getTextHeight(getText().toString(), width, getTextSize(), getTypeface(), getPaint()) * 1.5);
        // Requires layout params, so the view must already be placed in a parent.
        params.height = height;

        setLayoutParams(params);
    }



    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        adjustTextSize();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if ((w != oldw || h != oldh) && shouldChangeSize) {
            adjustTextSize();
        }
    }

    /**
     * Returns the current text size of this auto resize text view.
     * Current being the last time text changed, the view changed,
     * or setTextSize() was called manually.
     */
    public float getCurrentTextSize() {
        // The value is in pixels and is the last result of the search, or the maximum when the
        // width was not yet known.
        return _currentTextSize;
    }
}
