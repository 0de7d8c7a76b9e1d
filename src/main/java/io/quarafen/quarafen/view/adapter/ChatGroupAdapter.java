/*
 * Builds on the conversation adapter by adding one extra row of its own view type after the
 * Realm-backed group rows. Row count, view type and binding all depend on hasSuggestions, so that
 * row appears or disappears whenever setSuggestedGroups replaces the results. The suggestions
 * holder owns a horizontal nested list with its own adapter, which is refilled on each bind.
 */
package io.quarafen.quarafen.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.ChatGroup;
import io.realm.OrderedRealmCollection;
import io.realm.RealmResults;

/**
 * The user's groups as conversation rows, followed by one row that holds the suggested groups in
 * a horizontal list. That row is left out while there are no suggestions.
 */
public class ChatGroupAdapter extends ChatConversationAdapter {

    /**
     * View type for the suggestions row, set well apart from the type the base adapter returns.
     */
    private static final int TYPE_SUGGESTED = 1000;

    public static class SuggestedViewHolder extends RecyclerView.ViewHolder {

        RecyclerView suggestedList;
        SuggestedGroupAdapter suggestedAdapter;

        public SuggestedViewHolder(View itemView) {
            super(itemView);
            suggestedList = itemView.findViewById(R.id.suggested_recyclerview);
        }
    }


    private RealmResults<ChatGroup> suggestedGroups;


    public ChatGroupAdapter(AppCompatActivity activity, OrderedRealmCollection<ChatGroup> data) {
        // Passes a null community id, so tapping a row opens the chat without any community scope.
        super(activity, null, data);
    }

    public void setSuggestedGroups(RealmResults<ChatGroup> suggestedGroups) {
        this.suggestedGroups = suggestedGroups;
        // The whole list is refreshed because the row count may change by one.
        notifyDataSetChanged();
    }

    private boolean hasSuggestions() {
        // Results from a closed Realm are invalid and count as having no suggestions.
        return suggestedGroups != null && suggestedGroups.isValid() && suggestedGroups.size() > 0;
    }

    @Override
    public int getItemCount() {
        // For example, 5 groups with suggestions give 6 rows, and index 5 is the suggestions row.
        return super.getItemCount() + (hasSuggestions() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The suggestions row is always the last one.
        if (hasSuggestions() && position == getItemCount() - 1) {
            return TYPE_SUGGESTED;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_SUGGESTED) {
            return super.onCreateViewHolder(parent, viewType);
        }

        View view = LayoutInflater.from(activity).inflate(R.layout.listview_item_suggested_groups, parent, false);
        SuggestedViewHolder holder = new SuggestedViewHolder(view);
        holder.suggestedList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // Starts without data; onBindViewHolder hands it the current suggestions.
        holder.suggestedAdapter = new SuggestedGroupAdapter(activity, null);
        holder.suggestedList.setAdapter(holder.suggestedAdapter);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches by holder class, so group rows go through the base binding unchanged.
        if (holder instanceof SuggestedViewHolder) {
            ((SuggestedViewHolder) holder).suggestedAdapter.updateData(suggestedGroups);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }
}
