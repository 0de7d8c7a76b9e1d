package io.quarafen.quarafen.view.adapter;

import android.database.Cursor;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.view.customview.RecyclerViewFastScroller;

/**
 * Custom Adapter class that uses a RecyclerView.Adapter instead of a CursorAdapter
 *
 * @param <VH> ViewHolder class to be used in the Adapter
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> implements RecyclerViewFastScroller.BubbleTextGetter {
    protected boolean mDataValid;
    protected Cursor mCursor;
    protected int mRowIDColumn;
    /**
     * When true, adapter position 0 is a header and cursor row n appears at position n + 1.
     */
    protected boolean hasHeader = false;
    public CursorRecyclerAdapter(Cursor c) {
        init(c);
    }

    /**
     * The cursor must have an "_id" column, or getColumnIndexOrThrow throws. Stable ids come from
     * that column.
     */
    void init(Cursor c) {
        boolean cursorPresent = c != null;
        mCursor = c;
        mDataValid = cursorPresent;
        mRowIDColumn = cursorPresent ? c.getColumnIndexOrThrow("_id") : -1;
        setHasStableIds(true);
    }

    /**
     * Receives a null cursor for the header row, so implementations must handle null.
     */
    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public final void onBindViewHolder(VH viewHolder, int position) {

        // Require a valid cursor
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // Check if the first item is a placeholder for a header
        if (hasHeader && position == 0) {
            // Generate a view for header
            onBindViewHolder(viewHolder, null);
            // Move the cursor to the index using the offset for the header
        } else if (!mCursor.moveToPosition(hasHeader ?
                position - 1 : position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        } else {
            // Regular item view, let RecyclerView reuse our provided views.
            onBindViewHolder(viewHolder, mCursor);
        }
    }

    public Cursor getCursor() {
        return mCursor;
    }

    public int getItemCount() {
        if (mDataValid && mCursor != null) {
            int count = mCursor.getCount();
            // With a header, 5 rows become 6 items, but an empty cursor gives 0 items rather than
            // a lone header.
            return hasHeader ? count > 0 ? count + 1 : 0 : count;
        } else {
            return 0;
        }
    }

    public long getItemId(int position) {
        if (hasStableIds() && mDataValid && mCursor != null) {
            // The header position maps to cursor row -1, which moveToPosition rejects, so the
            // header's id is -1.
            if (mCursor.moveToPosition(hasHeader ?
                    position - 1 : position)) {
                return mCursor.getLong(mRowIDColumn);
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Closes the cursor being replaced. Use swapCursor to keep it open.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    public Cursor swapCursor(Cursor newCursor) {

        // Returning null for the same cursor keeps changeCursor from closing the cursor still in
        // use.
        if (newCursor == mCursor) {
            return null;
        }

        // Count the items of the old cursor before it is replaced
        int oldItemCount = getItemCount();
        Cursor oldCursor = mCursor;
        mCursor = newCursor;
        if (newCursor != null) {
            mRowIDColumn = newCursor.getColumnIndexOrThrow("_id");
            mDataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            // The removal below uses the count taken before mCursor changed, since getItemCount
            // now returns 0.
            mRowIDColumn = -1;
            mDataValid = false;
            // notify the observers about the lack of a data set
            notifyItemRangeRemoved(0, oldItemCount);
        }
        return oldCursor;
    }

    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : cursor.toString();
    }

    @Override
    public Pair<String, Character>
    getContentToShowInBubble(int pos) {
        if (mDataValid && mCursor != null && mCursor.moveToPosition(hasHeader ?
                pos - 1 : pos)) {
            // The bubble letter is the first character of column 3. pos is mapped to a cursor row
            // using the header offset.
            return new Pair<String, Character>("", mCursor.getString(3).charAt(0));
        } else {
            return new Pair<String, Character>("", null);
        }
    }
}
