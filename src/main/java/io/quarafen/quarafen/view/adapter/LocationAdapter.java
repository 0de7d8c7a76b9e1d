/*
 * Adapts a list that the caller supplies and replaces as a whole. Each replacement redraws every
 * row. Each bind sets the name, shows or hides the address line, and rewires the tap to pass the
 * place id and the row's current position to the listener.
 */
package io.quarafen.quarafen.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.utils.TextUtils;

import java.util.List;

/**
 * Shows place suggestions (name and address). A tap reports the suggestion's Google place id.
 */
public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.ViewHolder> {

    /**
     * Held as given; the adapter keeps no copy and only re-reads it on a refresh.
     */
    private List<Location> locations;
    private IDClickListener locationClickListener;

    public LocationAdapter(IDClickListener locationClickListener) {
        this.locationClickListener = locationClickListener;
    }

    /**
     * Replaces the rows; null clears them.
     */
    public void setLocations(List<Location> locations) {
        this.locations = locations;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list means zero rows, so onBindViewHolder never reads from a null list.
        return locations != null ? locations.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_location, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Location location = locations.get(position);

        holder.name.setText(location.getName());
        // When the address fails the check, the line is hidden and the row shows only the name.
        // Both branches set visibility because holders are recycled.
        if (TextUtils.safeNullCheck(location.getFormattedAddress())) {
            holder.address.setText(location.getFormattedAddress());
            holder.address.setVisibility(View.VISIBLE);
        } else {
            holder.address.setVisibility(View.GONE);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locationClickListener != null) {
                    // The position is read when tapped, so it reflects any moves since binding.
                    locationClickListener.onClick(v, location.getGooglePlaceId(), holder.getAdapterPosition());
                }
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        View container;
        TextView name, address;

        public ViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            name = view.findViewById(R.id.name);
            address = view.findViewById(R.id.address);
        }
    }
}
