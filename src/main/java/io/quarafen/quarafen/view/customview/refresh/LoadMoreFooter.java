/*
 * Footer for a RefreshRecyclerView that shows load-more progress and starts paging. Five int
 * states decide which of a progress bar, a text label and a finish icon are visible, and setState
 * applies them. Once addRecyclerListener has attached a scroll listener, reaching the bottom of
 * the list while the state is ENDLESS or FAILED moves the footer to LOADING and calls the
 * listener.
 */
package io.quarafen.quarafen.view.customview.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LoadMoreFooter extends FrameLayout {

  @Retention(RetentionPolicy.SOURCE)
  @IntDef({STATE_DISABLED, STATE_LOADING, STATE_FINISHED, STATE_ENDLESS, STATE_FAILED})
  public @interface State{}

  public static final int STATE_DISABLED  = 0;
  public static final int STATE_LOADING   = 1;
  public static final int STATE_FINISHED  = 2;
  public static final int STATE_ENDLESS   = 3;
  public static final int STATE_FAILED    = 4;

  @State
  private int state = STATE_DISABLED;
  ImageView finishIcon;
  private OnLoadMoreListener loadMoreListener;
  ProgressBar progressBar;
  TextView tvText;

  public LoadMoreFooter(Context context) {
    super(context);
    // In the layout editor init is skipped, so the child view fields stay null there.
    if (!isInEditMode()) init();
  }

  public LoadMoreFooter(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (!isInEditMode()) init();
  }

  public LoadMoreFooter(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    if (!isInEditMode()) init();

  }

  /**
   * Inflates with attachToRoot true into this FrameLayout, so the three lookups find children of
   * this view.
   */
  private void init() {
    LayoutInflater inflater =
        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.footer_load_more, this, true);
    progressBar = findViewById(R.id.progress_bar);
    tvText = findViewById(R.id.tv_text);
    finishIcon = findViewById(R.id.loading_finish_icon);
  }

  public void addRecyclerListener(RefreshRecyclerView recyclerView,
      OnLoadMoreListener loadMoreListener) {
    this.loadMoreListener = loadMoreListener;
    // This inflates a second footer into the recycler's footer container and repoints progressBar,
    // tvText and finishIcon to it.
    final View container =
        LayoutInflater.from(getContext()).inflate(R.layout.footer_load_more, recyclerView.getFooterContainer(), false);
    // The container was inflated with the footer container as parent only for its layout params
    // (attachToRoot false), and addFooterView attaches it.
    recyclerView.addFooterView(container);
    progressBar = container.findViewById(R.id.progress_bar);
    tvText = container.findViewById(R.id.tv_text);
    finishIcon = container.findViewById(R.id.loading_finish_icon);

    // canScrollVertically(1) is false once the list cannot move further down, so both callbacks
    // detect the bottom, including a list too short to scroll whenever either callback fires.
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (!recyclerView.canScrollVertically(1)) {
          checkLoadMore();
        }
      }

      @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (!recyclerView.canScrollVertically(1)) {
          checkLoadMore();
        }
      }
    });
  }

  @State
  public int getState() {
    return this.state;
  }

  public void setState(@State int state) {
    // Setting the current state again refreshes no views; for example, setState(STATE_DISABLED)
    // right after construction leaves the views as inflated.
    if (this.state == state) {
      return;
    }

    this.state = state;
    switch (state){
      case STATE_DISABLED:
        progressBar.setVisibility(INVISIBLE);
        tvText.setVisibility(INVISIBLE);
        tvText.setText(null);
        tvText.setClickable(false);
        finishIcon.setVisibility(INVISIBLE);
        break;
      case STATE_LOADING:
        progressBar.setVisibility(VISIBLE);
        tvText.setVisibility(INVISIBLE);
        tvText.setText(null);
        tvText.setClickable(false);
        finishIcon.setVisibility(INVISIBLE);
        break;
      // FINISHED hides the label but leaves its previous text and clickable flag in place.
      case STATE_FINISHED:
        progressBar.setVisibility(INVISIBLE);
        tvText.setVisibility(INVISIBLE);
        finishIcon.setVisibility(VISIBLE);
        break;
      // ENDLESS and FAILED make the label clickable, though this class sets no click handler on
      // it.
      case STATE_ENDLESS:
        progressBar.setVisibility(INVISIBLE);
        finishIcon.setVisibility(VISIBLE);
        tvText.setVisibility(VISIBLE);
        tvText.setText(null);
        tvText.setClickable(true);
        break;
      case STATE_FAILED:
        progressBar.setVisibility(INVISIBLE);
        tvText.setVisibility(VISIBLE);
        finishIcon.setVisibility(VISIBLE);
        tvText.setText("failed!");
        tvText.setClickable(true);
        break;
      // The IntDef is checked only at compile time, so an unchecked int can reach here; by then
      // this.state already holds the bad value.
      default:
        throw new AssertionError("Unknown load more state.");
    }
  }

  private void checkLoadMore() {
    // The state switches to LOADING before the callback, so repeated scroll events at the bottom
    // trigger at most one load. The listener must set ENDLESS or FAILED to allow the next load.
    // This runs only from the scroll listener, so loadMoreListener has already been set.
    if (getState() == STATE_ENDLESS || getState() == STATE_FAILED){
      setState(STATE_LOADING);
      loadMoreListener.onLoadMore();
    }
  }

  /**
   * Called from RecyclerView scroll callbacks, which run on the main thread.
   */
  public interface OnLoadMoreListener {
    void onLoadMore();
  }
}
