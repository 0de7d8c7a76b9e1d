/*
 * Measures a text view around its own text and lowers the font size until the text fits. onMeasure
 * first turns the parent's measure specs into minimum and maximum content sizes. resizeText then
 * shrinks the size from the last externally set value in 1 px steps until the laid-out text fits.
 * The result must fit the height limit, the line limit and keep the longest word on one line. The
 * chosen size is applied in pixels and the layout height returned. The measured size is then the
 * text width and height clamped to those bounds, plus padding.
 */
package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Automatic text resize.
 */
public class AutoTextView extends AppCompatTextView {

    private static final int NO_LINE_LIMIT = -1;

    // Minimum text size for this text view
    private static final int MIN_TEXT_SIZE_SP = 6;
    /**
     * Pixel cap used for width or height when the parent sets no limit.
     */
    private static final int MAX_TEXTVIEW_SIZE = 3000;
    /**
     * Keeps the value given to setMaxHeight, because maxHeight itself is overwritten on every
     * measure from the parent's spec.
     */
    private int specMaxHeight;
    private int minWidth;

    private int maxWidth;

    private int minHeight;

    private int maxHeight;
    private float minTextSize, lineSpacingMultiplier, lineSpacingExtra;
    /**
     * requestedTextSize is the starting size for shrinking; appliedTextSize is what this view last
     * set, used to tell its own changes from outside ones.
     */
    private float requestedTextSize, appliedTextSize;
    private boolean textAllCaps = false;
    private int maxLines;
    private int minLines;






    public AutoTextView(Context context) {
        this(context, null);
    }

    public AutoTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        lineSpacingMultiplier = 1.0f;
        lineSpacingExtra = 0.0f;

        // maxLines has no initializer, so it is still 0 here unless the superclass constructor set
        // it; 0 is turned into no limit.
        if (maxLines == 0) maxLines = NO_LINE_LIMIT;

        final int[] attrsArray = {
                android.R.attr.textAllCaps
        };
        //noinspection ResourceType
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, attrsArray, defStyleAttr, 0);
        try {
            textAllCaps = typedArray.getBoolean(0, false);
        } finally {
            typedArray.recycle();
        }


        // The line spacing getters exist only from API 16, so older devices keep the 1.0 and 0
        // defaults.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            lineSpacingExtra = getLineSpacingExtra();
            lineSpacingMultiplier = getLineSpacingMultiplier();
        }
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        super.setMaxHeight(maxHeight);
        // Stored separately so setMinMaxSizes can still cap the parent-derived height with this
        // value.
        specMaxHeight = maxHeight;
        if (this.maxHeight == 0) {
            this.maxHeight = maxHeight;
        } else {
            this.maxHeight = Math.min(maxHeight, maxHeight);
        }
    }

    @Override
    public int getMaxHeight() {
        return maxHeight;
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        maxLines = maxlines;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setMinLines(int minlines) {
        // Not passed to the superclass; minLines is used only when resizeText pads the text to
        // that many lines.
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
    public void setSingleLine(boolean singleline) {
        super.setSingleLine(singleline);
        if (singleline) {
            maxLines = 1;
        } else {
            maxLines = NO_LINE_LIMIT;
        }
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        // A fixed line count sets both bounds, so resizeText truncates to it and pads up to it.
        minLines = lines;
        maxLines = lines;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        lineSpacingExtra = add;
        lineSpacingMultiplier = mult;
    }

    @Override
    public void setAllCaps(boolean allCaps) {
        super.setAllCaps(allCaps);
        textAllCaps = allCaps;
    }


    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Bounds must be set before resizeText, which lays out at maxWidth and checks maxHeight.
        setMinMaxSizes(widthMeasureSpec, heightMeasureSpec);
        // Upper-cases a copy of the text for width measurement, using the default locale.
        CharSequence measuredText = getText();
        if (textAllCaps && measuredText != null) measuredText = measuredText.toString().toUpperCase();
        // Resizing runs before the width is measured, so measureText below uses the reduced size.
        final int height = resizeText();
        // Measures the whole text as one line; wrapped text gives a large width that the clamp
        // below cuts to maxWidth.
        int textWidth = (int) getPaint().measureText(measuredText, 0, measuredText.length());
        // Each side is clamped to its content bounds and padding is added back: AT_MOST 300 px
        // with 10 px padding per side and 350 px of text gives 280 + 20 = 300.
        setMeasuredDimension(
                Math.min(Math.max(minWidth, textWidth), maxWidth) + getCompoundPaddingLeft() + getCompoundPaddingRight(),
                Math.min(Math.max(minHeight, height), maxHeight) + getCompoundPaddingTop() + getCompoundPaddingBottom()
        );
    }

    private void setMinMaxSizes(int widthMeasureSpec, int heightMeasureSpec) {
        // Determine available widths differently depending on width mode
        int measuredWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec)
                - getCompoundPaddingLeft() - getCompoundPaddingRight(), 0);
        switch(MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                minWidth = 0;
                maxWidth = MAX_TEXTVIEW_SIZE;
                break;
            case MeasureSpec.AT_MOST:
                minWidth = 0;
                maxWidth = measuredWidth;
                break;
            case MeasureSpec.EXACTLY:
                minWidth = measuredWidth;
                maxWidth = measuredWidth;
                break;
        }

        // Determine available heights differently depending on height mode
        int measuredHeight = Math.max(MeasureSpec.getSize(heightMeasureSpec)
                - getCompoundPaddingTop() - getCompoundPaddingBottom(), 0);
        switch(MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                minHeight = 0;
                maxHeight = MAX_TEXTVIEW_SIZE;
                break;
            case MeasureSpec.AT_MOST:
                minHeight = 0;
                maxHeight = measuredHeight;
                break;
            case MeasureSpec.EXACTLY:
                minHeight = measuredHeight;
                maxHeight = measuredHeight;
                break;
        }

        // A positive setMaxHeight value further limits the height taken from the parent, so the
        // smaller one wins.
        if (specMaxHeight > 0) {
            maxHeight = Math.min(maxHeight, specMaxHeight);
        }
    }

    /**
     * Resize the text size to fit the measured bounds and return the resulting text height.
     */
    private int resizeText() {
        CharSequence text = getText();
        if (getTransformationMethod() != null) text = getTransformationMethod().getTransformation(text, this);

        // Start from the size last set from outside, not from a previously reduced size
        if (getTextSize() != appliedTextSize) requestedTextSize = getTextSize();
        TextPaint textPaint = new TextPaint(getPaint());
        // Shrinking always restarts from the requested size, so the text can grow again when space
        // or content allows.
        textPaint.setTextSize(requestedTextSize);
        float textSize = requestedTextSize;

        // Create a static layout for measurement purposes
        StaticLayout  staticLayout = new StaticLayout(text, textPaint, maxWidth,
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);

        // Words are split on single spaces and newlines, and the longest is picked by character
        // count, not drawn width.
        String[] words = text.toString().split(" |\n");
        String longest = "";
        for (String word: words) {
            if (word.length() > longest.length()) {
                longest = word;
            }
        }
        StaticLayout longestLineLayout = new StaticLayout(longest, textPaint, maxWidth,
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);

        // Reduce the font size until it fits the TextView
        // (if manually adding lines, you need to ensure
        // that you do not punch through the maxHeight)
        while (textSize > minTextSize) {
            // Keeps shrinking while the text is taller than maxHeight, has more lines than the
            // limit, or its longest word still wraps.
            if (staticLayout.getHeight() > maxHeight ||
                    (getMaxLines() != NO_LINE_LIMIT &&
                            staticLayout.getLineCount() > getMaxLines()) ||
                    longestLineLayout.getLineCount() > 1) {
                // Steps down 1 px at a time and stops once the size is no longer above the
                // minimum, so it can end just under it: min 18 px and a start of 20.5 give 19.5,
                // 18.5, then 17.5.
                textSize--;
                textPaint.setTextSize(textSize);

                staticLayout = new StaticLayout(text, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
                longestLineLayout = new StaticLayout(longest, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
            } else {
                break;
            }
        }

        if (getMaxLines() != NO_LINE_LIMIT && staticLayout.getLineCount() > getMaxLines()) {
            // If the text still has too many lines at the final size, it is cut where the first
            // extra line starts; with maxLines 2 and three laid-out lines, only the first two
            // lines remain.
            text = text.subSequence(0, staticLayout.getLineStart(getMaxLines()));
            staticLayout = new StaticLayout(text, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
        }

        // Newlines are added only to this local copy until the layout reaches minLines, so the
        // returned height covers empty lines without changing the shown text.
        while (staticLayout.getLineCount() < getMinLines()) {
            text = text + "\n";
            staticLayout = new StaticLayout(text, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
        }
        // Sets the size in pixels and records the value read back, so the next measure restarts
        // from the requested size only if someone else changed it.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        appliedTextSize = getTextSize();

        // onMeasure clamps this height to the height bounds before adding padding.
        return staticLayout.getHeight();
    }
}
