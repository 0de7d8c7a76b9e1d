/*
 * Binds a Realm collection of community topics to rows that show each topic's name. Taps go to the
 * IDClickListener given at construction, along with the row view, the topic id and the holder's
 * current position.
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

/**
 * Lists a community's topics for editing: one row per topic, and a tap reports the topic id.
 * SpaceTopicAdapter adapts the same data but as a selectable strip with an "All" entry, which
 * this list has no use for.
 */
public class EditTopicAdapter extends RealmRecyclerViewAdapter<CommunityTopic, EditTopicAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {

        View container;
        TextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            name = itemView.findViewById(R.id.name);
        }
    }


    private Activity activity;
    private IDClickListener clickListener;


    public EditTopicAdapter(Activity activity, OrderedRealmCollection<CommunityTopic> data, IDClickListener clickListener) {
        // true turns on Realm auto-updates, so rows follow changes to the collection without
        // manual notify calls.
        super(activity, data, true);
        this.activity = activity;
        this.clickListener = clickListener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.listview_item_edit_topic, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // With no collection attached, the row is left unbound.
        if (getData() == null) return;

        final CommunityTopic topic = getData().get(position);
        holder.name.setText(topic.getName());

        // The listener is replaced on every bind, so a recycled row reports the topic it currently
        // shows.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read at tap time and can be RecyclerView.NO_POSITION (-1) if
                    // the row is being removed.
                    clickListener.onClick(v, topic.getId(), holder.getAdapterPosition());
                }
            }
        });
    }
}
