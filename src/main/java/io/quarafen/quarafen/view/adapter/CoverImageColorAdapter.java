/*
 * Lists cover color and overlay swatches taken from a typed-array resource of drawables and tracks
 * one selected index. The selected row shows a stroke and a check mark. Index 0 is drawn as a
 * black overlay with black selection marks and no rounded corners. A tap moves the selection to
 * that row, rebinds every row and passes the row's drawable resource id to the optional listener.
 * MarginDecoration puts the same pixel margin on all four sides of each item.
 */
package io.quarafen.quarafen.view.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IntClickListener;
import io.quarafen.quarafen.utils.LayoutUtils;

public class CoverImageColorAdapter extends RecyclerView.Adapter<CoverImageColorAdapter.ViewHolder> {
    private FragmentActivity activity;
    /**
     * Stays open for the adapter's lifetime because the item count, the drawables and the resource
     * ids are all read from it on demand.
     */
    private TypedArray colorDrawables;

    private IntClickListener clickListener;
    /**
     * Index into colorDrawables, starting at 2 so that the third swatch is preselected. The setter
     * does not range-check it.
     */
    private int selectedPosition = 2;

    public CoverImageColorAdapter(FragmentActivity activity, IntClickListener clickListener) {
        this.activity = activity;
        this.clickListener = clickListener;

        colorDrawables = activity.getResources().obtainTypedArray(R.array.cover_color_res_ids);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // A full rebind is used because both the old and the new selected rows must redraw.
        notifyDataSetChanged();
    }

    /**
     * Returns 0 when the selection is past the end of the array; for example, with 5 entries and a
     * selection of 7 the result is 0. getResourceId also returns the default 0 for an entry that
     * is not a resource.
     */
    public int getSelectedResId() {
        if (colorDrawables != null && colorDrawables.length() > selectedPosition) {
            return colorDrawables.getResourceId(selectedPosition, 0);
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return colorDrawables != null ? colorDrawables.length() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                               .inflate(R.layout.listview_item_cover_image_overlay, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Only display if contained in the name array
        if (colorDrawables != null && colorDrawables.length() > position) {
            Drawable drawable = colorDrawables.getDrawable(position);
            // Save res id for click method
            final int resId = colorDrawables.getResourceId(position, 0);
            // Don't round corners for the black overlay
            holder.roundedCorners.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            // Add margin to the first two items
            RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) holder.container.getLayoutParams();
            // Only indices 0 and 1 get a 16dp left margin, converted to pixels. Every other index
            // is set to 0 explicitly, because recycled holders keep the params they were last
            // given.
            params.leftMargin = position == 0 || position == 1 ?
                    LayoutUtils.dpToPx(activity, 16) : 0;
            // Display the color or translucent drawable
            holder.background.setImageDrawable(drawable);
            // Display selected stroke if selected
            if (selectedPosition == position) {
                // Display different stroke depending on overlay selected
                if (position == 0) {
                    // The black overlay gets a black stroke and check, plus a background view
                    // behind the check.
                    holder.selectionStroke.setImageResource(R.drawable.ic_overlay_selected_black_72dp);
                    holder.selectionCheck.setColorFilter(Color.BLACK);
                    holder.blackCheckBg.setVisibility(View.VISIBLE);
                } else {
                    // Reset stroke and check color to white
                    holder.selectionStroke.setImageResource(R.drawable.ic_overlay_selected_white_72dp);
                    holder.selectionCheck.setColorFilter(Color.WHITE);
                    holder.blackCheckBg.setVisibility(View.GONE);

                }
                // Both selected variants show the stroke and the check, and differ only in color
                // and in the extra background.
                holder.selectionStroke.setVisibility(View.VISIBLE);
                holder.selectionCheck.setVisibility(View.VISIBLE);
            } else {
                // All three selection views are hidden, since a recycled holder may still show a
                // previous selection.
                holder.selectionStroke.setVisibility(View.GONE);
                holder.selectionCheck.setVisibility(View.GONE);
                holder.blackCheckBg.setVisibility(View.GONE);
            }

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Update selected position
                    selectedPosition = holder.getAdapterPosition();
                    // Notifies every row so the previously selected one hides its stroke, because
                    // its old index is not kept.
                    notifyDataSetChanged();
                    // Execute interface method
                    if (clickListener != null) {
                        // Reports the resource id captured at bind time, not the result of
                        // getSelectedResId().
                        clickListener.onClick(view, resId);
                    }
                }
            });
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public ImageView background;
        public ImageView roundedCorners;
        public ImageView selectionStroke;
        public ImageView selectionCheck;
        public View blackCheckBg;

        public ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            background = itemView.findViewById(R.id.background);
            roundedCorners = itemView.findViewById(R.id.rounded_corners);
            selectionStroke = itemView.findViewById(R.id.selection_stroke);
            selectionCheck = itemView.findViewById(R.id.selection_check);
            blackCheckBg = itemView.findViewById(R.id.black_check_background);
        }
    }

    /**
     * Two neighboring items end up twice grid_item_margin apart, because each one gets the margin
     * on every side.
     */
    public static class MarginDecoration extends RecyclerView.ItemDecoration {
        private int margin;

        public MarginDecoration(Context context) {
            // getDimensionPixelSize converts the dimension to whole pixels once, when the
            // decoration is created.
            margin = context.getResources().getDimensionPixelSize(R.dimen.grid_item_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            outRect.set(margin, margin, margin, margin);
        }
    }
}
