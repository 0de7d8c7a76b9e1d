package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view drawn rotated by 90 degrees that shrinks its text size to fit within the view.
 * If the text still has more lines than allowed at the minimum text size, it is cut off.
 */
public class AutoVerticalTextView extends AppCompatTextView {

    // Minimum text size for this text view
    private static final int MIN_TEXT_SIZE_SP = 6;

    private static final int NO_LINE_LIMIT = -1;

    private static final int MAX_TEXTVIEW_SIZE = 3000;

    private int maxLines;
    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingExtra = 0.0f;

    private boolean textAllCaps = false;
    private float requestedTextSize, appliedTextSize;

    private int minWidth;
    private int maxWidth;
    private int minHeight;
    private int maxHeight;

    // Max height set through setMaxHeight
    private int specMaxHeight;

    /**
     * Initializers run after super() returns, so getResources() is available here.
     */
    private float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
            getResources().getDisplayMetrics());

    private int minLines;
    private boolean topDown = true;

    // Constructors
    public AutoVerticalTextView(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);

        // Zero means nothing set a limit during construction, so it is treated as unlimited.
        if (maxLines == 0) {
            maxLines = NO_LINE_LIMIT;
        }

        // read android:textAllCaps
        int attributeSet[] = new int[] { android.R.attr.textAllCaps };
        TypedArray array = getContext().obtainStyledAttributes(attrs, attributeSet, defStyle, 0);
        try {
            textAllCaps = array.getBoolean(0, false);
        } finally {
            array.recycle();
        }

        // fetch explicit setLineSpacing parameters if possible
        if (Build.VERSION.SDK_INT >= 16) {
            lineSpacingExtra = getLineSpacingExtra();
            lineSpacingMultiplier = getLineSpacingMultiplier();
        }

        int gravity = getGravity();
        // Bottom gravity becomes top gravity, and the text is then drawn rotated -90 degrees
        // instead of 90.
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            topDown = false;
        } else
            topDown = true;
    }

    public AutoVerticalTextView(final Context context, final AttributeSet attr) {

        this(context, attr, 0);
    }

    public AutoVerticalTextView(final Context context) {
        this(context, null);
    }

    @Override
    public void setMaxHeight(final int maxHeight) {
        super.setMaxHeight(maxHeight);
        // Kept separately because maxHeight is recomputed on every measure. setMinMaxSizes
        // reapplies this cap.
        specMaxHeight = maxHeight;

        if (this.maxHeight == 0)
            this.maxHeight = maxHeight;
        else
            this.maxHeight = Math.min(maxHeight, maxHeight);
    }

    @Override
    public int getMaxHeight() {
        // Returns the bound from the last measure, not the value stored in TextView.
        return maxHeight;
    }

    @Override
    public void setMaxLines(final int maxlines) {
        super.setMaxLines(maxlines);
        this.maxLines = maxlines;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setMinLines(final int minlines) {
        // Only stored, and used by the padding step in resizeText.
        minLines = minlines;
    }

    @Override
    public int getMinLines() {
        return minLines;
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        maxLines = 1;
    }

    @Override
    public void setSingleLine(final boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            maxLines = 1;
        } else {
            maxLines = NO_LINE_LIMIT;
        }
    }

    @Override
    public void setLines(final int lines) {
        super.setLines(lines);
        minLines = lines;
        maxLines = lines;
    }

    @Override
    public void setLineSpacing(final float add, final float mult) {
        super.setLineSpacing(add, mult);
        lineSpacingExtra = add;
        lineSpacingMultiplier = mult;
    }

    @Override
    public void setAllCaps(final boolean allCaps) {
        super.setAllCaps(allCaps);
        textAllCaps = allCaps;
    }

    // Computes the min and max content bounds from the measure specs.
    private void setMinMaxSizes(final int widthMeasureSpec, final int heightMeasureSpec) {

        int width = Math.max(MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight(), 0);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        switch (widthMode) {
            case MeasureSpec.AT_MOST:
                minWidth = 0;
                maxWidth = width;
                break;
            case MeasureSpec.EXACTLY:
                minWidth = maxWidth = width;
                break;
            case MeasureSpec.UNSPECIFIED:
                minWidth = 0;
                maxWidth = MAX_TEXTVIEW_SIZE;
                break;
        }

        int height = Math.max(MeasureSpec.getSize(heightMeasureSpec) - getCompoundPaddingTop() - getCompoundPaddingBottom(), 0);
        // Only this fraction of the space is allowed, e.g. 1000 becomes 350.
        height *= 0.35;
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                minHeight = 0;
                maxHeight = height;
                break;
            case MeasureSpec.EXACTLY:
                minHeight = maxHeight = height;
                break;
            case MeasureSpec.UNSPECIFIED:
                minHeight = 0;
                maxHeight = MAX_TEXTVIEW_SIZE;
                break;
        }

        // If a max height was specified from xml or earlier in code and is smaller, it wins.
        if (specMaxHeight > 0)
            maxHeight = Math.min(maxHeight, specMaxHeight);
    }

    // Re size the font so the text fits in the text box
    // and returns the resulting text height.
    private int resizeText() {
        CharSequence newText = getText();

        // inherit from the (standard) TextView implementation
        if (getTransformationMethod() != null)
            newText = getTransformationMethod().getTransformation(newText, this);

        // Start from the size last set from outside, not from a previously reduced size
        if (getTextSize() != appliedTextSize) requestedTextSize = getTextSize();
        final TextPaint p = new TextPaint(getPaint());
        p.setTextSize(requestedTextSize);
        float fontTargetSize = requestedTextSize;

        StaticLayout sp = new StaticLayout(newText, p, maxWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
        // Splits on single spaces and newlines. The longest piece must fit on one line at the
        // chosen size.
        final String[] words = newText.toString().split(" |\n");
        String longestWord = "";
        for (final String word : words) {
            if (word.length() > longestWord.length())
                longestWord = word;
        }
        StaticLayout lineWithMaxWidth = new StaticLayout(longestWord, p, maxWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);

        // Shrink until the text fits and the longest word stays on one line
        while (fontTargetSize > minTextSize
                && (sp.getHeight() > maxHeight || getMaxLines() != NO_LINE_LIMIT && sp.getLineCount() > getMaxLines() || lineWithMaxWidth.getLineCount() > 1)) {
            fontTargetSize -= 1.0f;

            p.setTextSize(fontTargetSize);

            sp = new StaticLayout(newText, p, maxWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
            lineWithMaxWidth = new StaticLayout(longestWord, p, maxWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
        }

        // Cut off the lines beyond the max line count
        if ((getMaxLines() != NO_LINE_LIMIT) && (sp.getLineCount() > getMaxLines())) {
            // Keeps text up to the first character of line maxLines + 1 and drops everything after
            // it.
            newText = newText.subSequence(0, sp.getLineStart(getMaxLines()));
            sp = new StaticLayout(newText, p, maxWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
        }

        // Pad with empty lines up to the min line count
        while (sp.getLineCount() < getMinLines()) {
            // Each appended newline adds one empty line until minLines is reached.
            newText = newText + "\n";
            sp = new StaticLayout(newText, p, maxWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontTargetSize);
        appliedTextSize = getTextSize();

        return sp.getHeight();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // transpose width and height! All returned values of measureText are referenced to width
        setMinMaxSizes(heightMeasureSpec, widthMeasureSpec);

        // Upper-cases a copy of the text for width measurement, using the default locale.
        CharSequence measuredText = getText();
        if (textAllCaps && measuredText != null) {
            measuredText = measuredText.toString().toUpperCase();
        }

        // measure the height with the text
        final int textHeight = resizeText();
        // Whole text measured on one line with the size set by resizeText, then clamped by the
        // bounds below.
        final int textWidth = (int) getPaint().measureText(measuredText, 0, measuredText.length());

        // These sizes are in text orientation. setFrame swaps them when the view is placed.
        setMeasuredDimension(Math.min(Math.max(minWidth, textWidth), maxWidth) + getCompoundPaddingLeft() + getCompoundPaddingRight(),
                Math.min(Math.max(minHeight, textHeight), maxHeight) + getCompoundPaddingTop() + getCompoundPaddingBottom());
    }

    @Override
    protected boolean setFrame(final int l, final int t, final int r, final int b) {
        // Swaps width and height around the same origin, e.g. (0,0,100,40) becomes (0,0,40,100).
        return super.setFrame(l, t, -t + b + l, -l + r + t);
    }

    // Rotate the canvas so the text is drawn vertically
    @Override
    public void draw(final Canvas canvas) {

        if (topDown) {
            // Rotating 90 degrees about the origin moves content to negative x. The translate
            // brings it back into view.
            canvas.translate(getHeight(), 0);
            canvas.rotate(90);
        } else {
            // After -90 degrees a point (x, y) lands at (y, width - x), so content stays within
            // 0..width.
            canvas.translate(0, getWidth());
            canvas.rotate(-90);
        }
        // Clips in rotated coordinates so drawing stays inside the text-sized area.
        canvas.clipRect(0, 0, getWidth(), getHeight());
        super.draw(canvas);
    }
}
