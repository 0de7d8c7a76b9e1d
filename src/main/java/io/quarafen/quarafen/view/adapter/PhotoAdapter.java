/*
 * Binds Realm query results of Medium rows into a photo grid. setPhotos hands the results to the
 * Realm adapter base, which keeps them and, with auto-update on, passes later changes to the list.
 * onCreateViewHolder inflates one cell. onBindViewHolder picks each photo's image source and
 * upload overlay from its state, then wires the tap to the listener with the holder's position at
 * tap time.
 */
package io.quarafen.quarafen.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IntClickListener;
import io.quarafen.quarafen.model.Medium;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

/**
 * Grid of an event's photos. Photos the server has processed load from their thumbnail URL; the
 * others are still local files and show their upload progress on top. A tap reports the position.
 */
public class PhotoAdapter extends RealmRecyclerViewAdapter<Medium, PhotoAdapter.ViewHolder> {

    /**
     * Holds the three views of a cell, looked up once when the holder is created so that binding
     * does no view searches.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView image;
        View uploadOverlay;
        ProgressBar uploadProgress;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            uploadOverlay = itemView.findViewById(R.id.upload_overlay);
            uploadProgress = itemView.findViewById(R.id.upload_progress);
        }
    }

    /**
     * Same spacing as the cover image grid.
     */
    public static class MarginDecoration extends CoverImageColorAdapter.MarginDecoration {

        public MarginDecoration(Context context) {
            super(context);
        }
    }


    private Activity activity;
    private IntClickListener clickListener;


    /**
     * Starts with no data, so the grid stays empty until setPhotos is called; the third argument
     * turns on the Realm adapter's auto-update.
     */
    public PhotoAdapter(Activity activity, IntClickListener clickListener) {
        super(activity, null, true);
        this.activity = activity;
        this.clickListener = clickListener;
    }

    /**
     * The new results are what getData returns in onBindViewHolder.
     */
    public void setPhotos(RealmResults<Medium> photos) {
        updateData(photos);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView adds the cell to the parent
        // itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.listview_item_photo, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Guards a bind while no results are set.
        if (getData() == null) return;

        Medium photo = getData().get(position);

        // Processed photos are read from their URLs: the thumbnail when safeNullCheck accepts it,
        // otherwise the full file URL. Any other state treats getFileUrl as a local path and turns
        // it into a Uri through DiskUtils.
        if (Medium.STATE_PROCESSED.equals(photo.getState())) {
            holder.image.setImageURI(TextUtils.safeNullCheck(photo.getFileThumbnailUrl())
                    ? photo.getFileThumbnailUrl() : photo.getFileUrl());
        } else {
            holder.image.setImageURI(DiskUtils.getUriFromPath(activity, photo.getFileUrl()));
        }

        // Uploaded photos ("processed_local") keep the local file but need no progress any more.
        boolean uploading = !Medium.STATE_PROCESSED.equals(photo.getState())
                && !Medium.STATE_PROCESSED_LOCAL.equals(photo.getState());
        // For example, state processed or processed_local hides the overlay, and any other state
        // shows it.
        holder.uploadOverlay.setVisibility(uploading ? View.VISIBLE : View.GONE);
        // Progress is set even when the overlay is hidden, so a recycled cell never keeps an
        // earlier photo's value.
        holder.uploadProgress.setProgress(photo.getUploadProgress());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read when the tap happens, not captured at bind, because
                    // rows can move after binding; during a pending update it may be
                    // RecyclerView.NO_POSITION.
                    clickListener.onClick(v, holder.getAdapterPosition());
                }
            }
        });
    }
}
