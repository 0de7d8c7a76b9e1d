/*
 * Builds one flat array of strings for an emoji picker, in which each non-empty category's title
 * row is followed by that category's emoji values. These come from Realm queries filtered by a
 * search string, in the order of Emoji.LIST_ORDER. The positions map records where each category
 * starts. That index is used to tell header rows from emoji rows, to jump to a category, and to
 * find which category a scroll position belongs to. Nothing is shown until updateData runs with an
 * open Realm. A tap on an emoji row looks the value up again in Realm and reports its key.
 */
package io.quarafen.quarafen.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.model.Emoji;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.ViewHolder> {
    public final static int TYPE_EMOJI = 0;
    public final static int TYPE_HEADER = 1;

    private FragmentActivity activity;
    private IDClickListener clickListener;
    /**
     * Stays null until the first successful updateData call, so getItemCount returns 0 until then.
     */
    private String[] list;

    private Map<String, Integer> counts = new HashMap<>();
    /**
     * Maps each category to the list index of its title. An empty category gets no title and
     * shares its index with the next category's start.
     */
    private Map<String, Integer> positions = new HashMap<>();

    /**
     * Kept for tap-time lookups. Taps do nothing once this is null or closed.
     */
    private Realm realm;

    public EmojiAdapter(FragmentActivity activity, IDClickListener clickListener) {
        this.activity = activity;
        this.clickListener = clickListener;
    }

    public void updateData(String query, Realm realm) {
        this.realm = realm;
        // With a null or closed Realm the previous list and maps stay unchanged and no refresh is
        // sent.
        if (realm != null && !realm.isClosed()) {
            // Create a temp list to easily add in categories and emoji
            List<String> tempList = new ArrayList<>();
            // Total up the emoji counts for each category and add in a header
            int startPosition = 0;
            for (String category : Emoji.LIST_ORDER) {
                RealmResults<Emoji> emojis = Emoji.findAllByCategory(category, query, realm);
                // Save count and start position of the category
                counts.put(category, emojis.size());
                // Recorded before the title is added, so this is the index of the title row
                // itself.
                positions.put(category, startPosition);
                // If there are emoji, add in a header. Otherwise, don't add in a header or any emoji
                if (emojis.size() > 0) {
                    tempList.add(Emoji.getCategoryTitle(category, activity));
                }
                // Add all emoji values
                for (Emoji emoji : emojis) {
                    tempList.add(emoji.getValue());
                }
                // For example, A with 2 emoji, then B with 0, then C with 1 gives [titleA, a1, a2,
                // titleC, c1]. The starts are A=0, B=3 and C=3.
                startPosition = tempList.size();
            }
            // Copy headers and emoji into the array
            list = new String[tempList.size()];
            tempList.toArray(list);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return list != null ? list.length : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers and emoji use separate view types, so RecyclerView never reuses a header holder
        // for an emoji row.
        return isHeader(position) ? TYPE_HEADER : TYPE_EMOJI;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                                   .inflate(R.layout.listview_item_emoji, parent, false);
            if (v.getParent() != null) {
                ((ViewGroup)v.getParent()).removeView(v);
            }
            return new ViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                                   .inflate(R.layout.listview_item_emoji_header, parent, false);
            if (v.getParent() != null) {
                ((ViewGroup)v.getParent()).removeView(v);
            }
            return new ViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Only display if contained in the list
        if (list != null && list.length > position) {
            // This is either a category title or an emoji value, depending on isHeader.
            final String emojiValue = list[position];

            holder.text.setText(emojiValue);
            if (!isHeader(position)) {
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Execute interface method
                        if (clickListener != null && realm != null && !realm.isClosed()) {
                            // The emoji is looked up by its value at tap time with the stored
                            // Realm. If nothing matches, no callback fires.
                            Emoji emoji = Emoji.findByValue(emojiValue, realm);
                            if (emoji != null) {
                                clickListener.onClick(view, emoji.getKey(), holder.getAdapterPosition());
                            }
                        }
                    }
                });
            } else {
                // Clear any listener left from a previous binding
                holder.container.setOnClickListener(null);
            }
        }
    }

    public int getPosition(String category) {
        if (positions != null && positions.containsKey(category)) {
            return positions.get(category);
        } else {
            // An unknown category, or one not yet indexed, maps to the top of the list.
            return 0;
        }
    }

    public String getVisibleCategory(int lastPosition) {
        if (positions != null && lastPosition >= 0) {
            // Each pass checks whether the position lies before the start of category i; if so, it
            // belongs to category i-1. With starts A=0, B=3 and C=3, position 1 returns A.
            // Position 4 passes every check and falls through to the last category, C. Empty
            // categories are skipped, because their start equals the next one's.
            for (int i = 1; i < Emoji.LIST_ORDER.length; i++) {
                if (lastPosition < getPosition(Emoji.LIST_ORDER[i])) {
                    return Emoji.LIST_ORDER[i - 1];
                }
            }
            // Return the last category if we reach the end
            return Emoji.LIST_ORDER[Emoji.LIST_ORDER.length - 1];
        }
        return null;
    }

    public boolean isHeader(int position) {
        // A linear scan over the category start indices. An empty category's index is either the
        // next title's index or the list length, so it never marks an emoji row as a header.
        return positions.containsValue(position);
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
