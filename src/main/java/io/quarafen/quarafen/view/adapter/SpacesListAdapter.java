/*
 * Lists spaces given as string maps, showing each map's "name" value as the row title. A row click
 * passes that map's "id" value and the row's current adapter position to the listener.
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

import java.util.List;
import java.util.Map;

public class SpacesListAdapter extends RecyclerView.Adapter<SpacesListAdapter.ViewHolder> {
    /**
     * Held by reference, so callers that change the list must notify the adapter; each map needs
     * "name" and "id" keys.
     */
    private List<Map<String, String>> spaces;
    private Activity activity;
    private IDClickListener clickListener;
    private String currentSpaceId;

    public SpacesListAdapter(Activity act, String currentSpaceId, List<Map<String, String>> spaces, IDClickListener listener) {
        activity = act;
        clickListener = listener;
        this.currentSpaceId = currentSpaceId;
        this.spaces = spaces;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_space_title, parent, false);
        if(itemView.getParent() != null) {
            ((ViewGroup)itemView.getParent()).removeView(itemView);
        }
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The map is captured at bind time, so a click reports the id of the item bound here,
        // while the position is read at click time and may be NO_POSITION.
        final Map<String, String> item = spaces.get(position);
        holder.title.setText(item.get("name"));
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null) {
                    clickListener.onClick(v, item.get("id"), holder.getAdapterPosition());
                }
            }
        };
        holder.itemView.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty rather than failing.
        return spaces != null ? spaces.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text_title);
        }
    }
}
