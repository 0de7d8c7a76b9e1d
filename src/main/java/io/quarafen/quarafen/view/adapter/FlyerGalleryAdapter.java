/*
 * Shows partner galleries as a selectable list, with a checkmark on the row whose key equals
 * selectedGallery. A row tap stores the new key, redraws every row so the old checkmark clears,
 * and passes the key and position to the listener. Until setGalleries is called the adapter
 * reports no rows.
 */
package io.quarafen.quarafen.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.model.Partner;

import java.util.List;

public class FlyerGalleryAdapter extends RecyclerView.Adapter<FlyerGalleryAdapter.ViewHolder> {

    private List<Partner> galleries;
    /**
     * Starts at a fixed key so one gallery is checked before any tap.
     */
    private String selectedGallery = "quarafen";
    private IDClickListener galleryClickListener;

    public FlyerGalleryAdapter(IDClickListener galleryClickListener) {
        this.galleryClickListener = galleryClickListener;
    }

    public void setGalleries(List<Partner> galleries) {
        this.galleries = galleries;
        notifyDataSetChanged();
    }

    public void setSelectedGallery(String selectedGallery) {
        // No redraw here: the new selection shows only when rows are next bound, for example after
        // setGalleries.
        this.selectedGallery = selectedGallery;
    }

    @Override
    public int getItemCount() {
        return galleries != null ? galleries.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_flyer_gallery, parent, false);

        if (convertView.getParent() != null) {
            ((ViewGroup) convertView.getParent()).removeView(convertView);
        }

        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Partner gallery = galleries.get(position);

        holder.name.setText(gallery.getDisplayName());

        int logoResource = gallery.getLogoResource();

        holder.avatar.setImageResource(logoResource);
        // Recycled rows are shown or hidden on every bind, so only the matching key keeps its
        // checkmark.
        holder.checkmark.setVisibility(selectedGallery.equals(gallery.getKey()) ? View.VISIBLE : View.GONE);

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedGallery = gallery.getKey();
                // The position is read before notifyDataSetChanged, after which getAdapterPosition
                // reports NO_POSITION until the next layout pass.
                int adapterPosition = holder.getAdapterPosition();
                // A full redraw is needed because the previously selected row must hide its
                // checkmark too.
                notifyDataSetChanged();
                if (galleryClickListener != null) {
                    // The listener receives the gallery key in place of an id.
                    galleryClickListener.onClick(v, selectedGallery, adapterPosition);
                }
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        View container, checkmark;
        TextView name;
        ImageView avatar;

        public ViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            checkmark = view.findViewById(R.id.checkmark);
            avatar = view.findViewById(R.id.avatar);
            name = view.findViewById(R.id.name);
        }
    }
}
