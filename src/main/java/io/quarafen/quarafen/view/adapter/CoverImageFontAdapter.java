/*
 * Lists cover fonts from three parallel resource arrays: display names, font file names and
 * bit-flag options. Each row draws its name in its own typeface. The option flags decide the text
 * size and whether the name is shown in capitals. One selected index is kept and its row is
 * colored shamrock. A tap selects that row, rebinds every row and reports the file name (null for
 * index 0) and the all-caps flag to the optional listener.
 */
package io.quarafen.quarafen.view.adapter;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.FontClickListener;
import io.quarafen.quarafen.utils.FontCache;
import io.quarafen.quarafen.utils.LayoutUtils;

public class CoverImageFontAdapter extends RecyclerView.Adapter<CoverImageFontAdapter.ViewHolder> {
    /**
     * Bit flags stored per font in cover_font_options; for example, a value of 3 means both
     * options are on.
     */
    public static final int OPTION_BOOST_FONT_SIZE = 1;
    public static final int OPTION_UPPERCASE = 2;

    private FragmentActivity activity;

    private FontClickListener clickListener;
    /**
     * Starts at 1, so the second font is preselected. Index 0 is treated as having no font file.
     */
    private int selectedPosition = 1;

    /**
     * The three arrays are read by the same index. Binding assumes fontFiles and fontOptions are
     * at least as long as fontNames.
     */
    private String[] fontNames;
    private String[] fontFiles;
    private int[] fontOptions;

    public CoverImageFontAdapter(FragmentActivity activity, FontClickListener clickListener) {
        this.activity = activity;
        this.clickListener = clickListener;

        fontNames = activity.getResources().getStringArray(R.array.cover_font_names);
        fontFiles = activity.getResources().getStringArray(R.array.cover_font_files);
        fontOptions = activity.getResources().getIntArray(R.array.cover_font_options);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public String getSelectedFilename() {
        // The check selectedPosition > 0 makes index 0 return null, just as an out-of-range
        // selection does.
        if (fontFiles != null && fontFiles.length > selectedPosition && selectedPosition > 0) {
            return fontFiles[selectedPosition];
        } else {
            return null;
        }
    }

    public boolean isSelectedFontAllCaps() {
        // Unlike getSelectedFilename, this has no index-0 exclusion, so the flags of the first
        // entry still apply.
        if (fontOptions != null && fontOptions.length > selectedPosition) {
            return isOptionEnabled(fontOptions[selectedPosition], OPTION_UPPERCASE);
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return fontNames != null ? fontNames.length : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listview_item_cover_image_font, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Only display if contained in the font name array
        if (fontNames != null && fontNames.length > position) {
            String fontName = fontNames[position];
            final String filename = fontFiles[position];
            final int options = fontOptions[position];
            // Computed at bind time and captured for the tap handler, so the listener gets this
            // row's flag.
            final boolean allCaps = isOptionEnabled(options, OPTION_UPPERCASE);

            // Add margin to the 1st item
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.text.getLayoutParams();
            // 12dp on the first row only; the others are reset to 0, because recycled rows keep
            // their previous params.
            params.leftMargin = position == 0 ? LayoutUtils.dpToPx(activity, 12) : 0;
            // Make sure the font name isn't all touching the edges of the view
            fontName = " " + fontName + " ";
            // Set text
            holder.text.setText(fontName);
            holder.text.setAllCaps(allCaps);
            // Increase font size and set Typeface
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, isOptionEnabled(options, OPTION_BOOST_FONT_SIZE) ?
                    30 : 20);
            holder.text.setTypeface(FontCache.getTypeface(activity, filename));
            // Set text color if selected
            if (selectedPosition == position) {
                holder.text.setTextColor(ContextCompat.getColor(activity, R.color.shamrock));
            } else {
                // The non-selected color is set explicitly, so a recycled row that was selected
                // loses its highlight.
                holder.text.setTextColor(ContextCompat.getColor(activity, R.color.textColorPrimary));
            }
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Update selected position
                    selectedPosition = holder.getAdapterPosition();
                    // Every row is rebound, because the old selected row is not tracked
                    // separately.
                    notifyDataSetChanged();
                    // Execute interface method
                    if (clickListener != null) {
                        // selectedPosition has just been set from the tapped row, so tapping index
                        // 0 reports a null file name, matching getSelectedFilename.
                        clickListener.onClick(view, selectedPosition == 0 ? null : filename, allCaps);
                    }
                }
            });
        }
    }

    private boolean isOptionEnabled(int optionsEnabled, int option) {
        // Checks that every bit of option is set in optionsEnabled; for example, (3 & 2) == 2 is
        // true and (1 & 2) == 2 is false.
        return (optionsEnabled & option) == option;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public TextView text;

        public ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            text = itemView.findViewById(R.id.text);
        }
    }
}
