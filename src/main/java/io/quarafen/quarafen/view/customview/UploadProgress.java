/*
 * A progress bar with a text label, inflated from progress_layout. XML attributes set the label's
 * text size, the starting progress and the label text, and the public methods update the progress
 * and the label afterwards.
 */
package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.quarafen.quarafen.R;

public class UploadProgress extends FrameLayout {

  private ProgressBar progressBar;
  private TextView textView;

  public UploadProgress(Context context) {
    super(context);
    init(null, 0);
  }

  public UploadProgress(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs, 0);
  }

  public UploadProgress(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs, defStyle);
  }

  private void init(AttributeSet attrs, int defStyleAttr) {
    ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                              .inflate(R.layout.progress_layout, this, true);

    progressBar = findViewById(R.id.progress);
    textView = findViewById(R.id.text);

    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.UploadProgress, defStyleAttr, 0);

    CharSequence text;

    try {
      // The default of 10 sp is converted to pixels because setTextSize is told the value is in
      // pixels, the same unit getDimension returns.
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(2,
          TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics())));
      progressBar.setProgress(a.getInt(0, 0));

      // The text is read before recycle and applied afterwards; a missing attribute leaves the
      // text from the inflated layout.
      text = a.getText(1);
    } finally {
      a.recycle();
    }

    if (text != null) {
      textView.setText(text);
    }
  }

  public void setProgress(int progress) {
    progressBar.setProgress(progress);
  }

  public void setProgressText(int textId) {
    textView.setText(getContext().getString(textId));
  }

  public void setProgressText(String text) {
    textView.setText(text);
  }
}
