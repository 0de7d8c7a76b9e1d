package io.quarafen.quarafen.view.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A draggable handle along the side of a RecyclerView. The handle follows the list's scroll
 * position; dragging it scrolls the list, and while dragging a bubble beside the handle shows the
 * section label and letter the adapter gives for the item at that spot.
 */
public class RecyclerViewFastScroller extends LinearLayout {

    /**
     * Implemented by adapters whose lists get a fast scroller: the label (may be empty) and the
     * letter (null for none) to show in the bubble for an item.
     */
    public interface BubbleTextGetter {
        Pair<String, Character> getContentToShowInBubble(int position);
    }

    private RecyclerView recyclerView;
    private View bubble;
    private View handle;
    private TextView bubbleText;
    private TextView bubbleChar;
    private View bubbleIcon;
    private boolean dragging;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (!dragging) updatePositionFromList();
        }
    };

    public RecyclerViewFastScroller(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null) this.recyclerView.removeOnScrollListener(scrollListener);
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Inflates the layout into this view and picks out its parts. The bubble stays hidden until
     * the handle is dragged.
     */
    public void setViewsToUse(@LayoutRes int layoutResId, @IdRes int bubbleResId, @IdRes int handleResId,
                              @IdRes int bubbleTextResId, @IdRes int bubbleCharResId, @IdRes int bubbleIconResId) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
        bubble = findViewById(bubbleResId);
        handle = findViewById(handleResId);
        bubbleText = findViewById(bubbleTextResId);
        bubbleChar = findViewById(bubbleCharResId);
        bubbleIcon = findViewById(bubbleIconResId);
        bubble.setVisibility(INVISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // After the children are laid out, so the handle's height is known.
        if (!dragging) updatePositionFromList();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handle == null || recyclerView == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only touches on the handle's strip start a drag; the bubble area stays inert.
                if (event.getX() < handle.getX()) return super.onTouchEvent(event);
                dragging = true;
                handle.setSelected(true);
                bubble.setVisibility(VISIBLE);
                // fall through
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return super.onTouchEvent(event);
                float proportion = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
                setHandleAndBubblePosition(proportion);
                scrollListTo(proportion);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return super.onTouchEvent(event);
                dragging = false;
                handle.setSelected(false);
                bubble.setVisibility(INVISIBLE);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void scrollListTo(float proportion) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) return;
        int position = Math.round(proportion * (adapter.getItemCount() - 1));
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        if (adapter instanceof BubbleTextGetter) {
            showBubbleContent(((BubbleTextGetter) adapter).getContentToShowInBubble(position));
        }
    }

    private void showBubbleContent(Pair<String, Character> content) {
        String label = content == null ? null : content.first;
        Character letter = content == null ? null : content.second;
        if (bubbleText != null) {
            bubbleText.setText(label);
            bubbleText.setVisibility(label != null && label.length() > 0 ? VISIBLE : GONE);
        }
        // Without a letter the icon takes its place.
        if (bubbleChar != null) {
            bubbleChar.setText(letter == null ? null : String.valueOf(letter));
            bubbleChar.setVisibility(letter != null ? VISIBLE : GONE);
        }
        if (bubbleIcon != null) bubbleIcon.setVisibility(letter == null ? VISIBLE : GONE);
    }

    private void updatePositionFromList() {
        if (recyclerView == null || handle == null) return;
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        float proportion = range <= 0 ? 0f : (float) recyclerView.computeVerticalScrollOffset() / range;
        setHandleAndBubblePosition(proportion);
    }

    /**
     * Places the handle so that it travels the full height, top at 0 and bottom at 1, with the
     * bubble centred on it as far as the height allows.
     */
    private void setHandleAndBubblePosition(float proportion) {
        int height = getHeight();
        float handleY = proportion * (height - handle.getHeight());
        handle.setY(handleY);
        float bubbleY = handleY + (handle.getHeight() - bubble.getHeight()) / 2f;
        bubble.setY(Math.max(0, Math.min(height - bubble.getHeight(), bubbleY)));
    }
}
