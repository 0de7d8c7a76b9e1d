/*
 * Shows a horizontal-or-vertical list of community topics from a live Realm collection, with an
 * optional leading "all" row when hideAllBtn is false, so adapter positions are shifted by one
 * against data indexes. currentIndex holds the adapter position of the highlighted row; binding
 * styles each row against it, and a click moves it, rebinds the old and new rows, then passes the
 * row's topic id to the listener.
 */
package io.quarafen.quarafen.view.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.model.CommunityTopic;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class SpaceTopicAdapter extends RealmRecyclerViewAdapter<CommunityTopic, SpaceTopicAdapter.ViewHolder> {
    private Activity activity;
    private IDClickListener clickListener;
    /**
     * Adapter position, not data index, of the highlighted row; the default 0 is the "all" row
     * when shown, otherwise the first topic. setCurrentIndex only stores the value, so callers
     * must refresh rows themselves.
     */
    public int currentIndex = 0;
    private boolean hideAllBtn;

    /**
     * hideAllBtn must be non-null because it is unboxed into a primitive field; passing true to
     * super lets Realm changes refresh the list automatically.
     */
    public SpaceTopicAdapter(Activity activity, Boolean hideAllBtn, OrderedRealmCollection<CommunityTopic> data, IDClickListener clickListener) {
        super(activity, data, true);
        this.activity = activity;
        this.clickListener = clickListener;
        this.hideAllBtn = hideAllBtn;
    }

    @Override
    public int getItemCount() {
        int size = 0;
        if(getData() != null) {
            // With three topics and the "all" row shown this returns 4; with no data it returns 0.
            size = getData().size() + (!hideAllBtn ? 1 : 0);
        }
        return size;
    }

    public void setCurrentIndex(int selectIndex) {
        this.currentIndex = selectIndex;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_item_space_topic_list, viewGroup, false);
        if(itemView.getParent() != null) {
            ((ViewGroup)itemView.getParent()).removeView(itemView);
        }
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Stays empty for the "all" row, so the listener receives an empty id to mean every topic.
        String topicId = "";
        if(position == 0 && !hideAllBtn) {
            holder.nameView.setText(activity.getString(R.string.create_post_topic_all));
        } else {
            // Removes the "all" row offset: with it shown, position 2 reads topic index 1.
            final CommunityTopic topic = getData().get(position - (!hideAllBtn ? 1 : 0));
            topicId = topic.getId();
            holder.nameView.setText(topic.getName());
        }
        setSelectStyle(holder, position);
        final String finalTopicId = topicId;
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time because the bound position can be stale after live Realm
                // updates; NO_POSITION skips the restyle.
                int adapterPosition = holder.getAdapterPosition();
                if(adapterPosition != RecyclerView.NO_POSITION) {
                    itemSelected(adapterPosition);
                }
                if(SpaceTopicAdapter.this.clickListener != null) {
                    SpaceTopicAdapter.this.clickListener.onClick(v, finalTopicId, holder.getAdapterPosition());
                }
            }
        };
        holder.itemView.setOnClickListener(clickListener);
    }

    /**
     * Saves the old index before overwriting it so both the new and previous rows rebind; a
     * negative currentIndex means there is no previous row to repaint.
     */
    private void itemSelected(int selectPosition) {
        int lastIndex = currentIndex;
        this.currentIndex = selectPosition;
        notifyItemChanged(selectPosition);
        if(lastIndex >= 0) {
            notifyItemChanged(lastIndex);
        }
    }

    /**
     * Both branches set colour and border, so a recycled holder never keeps a previous row's
     * highlight.
     */
    private void setSelectStyle(ViewHolder holder, int position) {
        if(currentIndex == position) {
            holder.nameView.setTextColor(activity.getResources().getColor(R.color.textColorPrimary));
            holder.itemView.setBackgroundResource(R.drawable.bg_black_border_2dp);
        } else {
            holder.nameView.setTextColor(activity.getResources().getColor(R.color.textColorSecondary));
            holder.itemView.setBackgroundResource(R.drawable.bg_gray_border_2dp);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;

        public ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
        }
    }
}
