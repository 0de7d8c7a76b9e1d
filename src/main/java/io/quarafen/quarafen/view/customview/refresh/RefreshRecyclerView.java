package io.quarafen.quarafen.view.customview.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView with footer views shown below the last item. The footers live in one vertical
 * container, which appears as an extra last row after the adapter's own items; footers can be
 * added before or after the adapter is set.
 */
public class RefreshRecyclerView extends RecyclerView {
    private LinearLayout footerContainer;
    private FooterAdapter footerAdapter;

    public RefreshRecyclerView(@NonNull Context context) {
        super(context);
        init();
    }

    public RefreshRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        footerContainer = new LinearLayout(getContext());
        footerContainer.setOrientation(LinearLayout.VERTICAL);
        footerAdapter = new FooterAdapter();
    }

    public ViewGroup getFooterContainer() {
        return footerContainer;
    }

    public void addFooterView(View view) {
        footerContainer.addView(view);
    }

    /**
     * The adapter is shown followed by the footer row; getAdapter() returns the combination.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        super.setAdapter(adapter == null ? null : new ConcatAdapter(adapter, footerAdapter));
    }

    /**
     * One row holding the footer container.
     */
    private class FooterAdapter extends Adapter<ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            FrameLayout frame = new FrameLayout(parent.getContext());
            frame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return new ViewHolder(frame) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The container can have only one parent, so it moves into whichever row shows it.
            FrameLayout frame = (FrameLayout) holder.itemView;
            if (footerContainer.getParent() != frame) {
                if (footerContainer.getParent() != null) {
                    ((ViewGroup) footerContainer.getParent()).removeView(footerContainer);
                }
                frame.addView(footerContainer, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        @Override
        public int getItemCount() {
            return 1;
        }
    }
}
