/*
 * Lists an event's links from an auto-updating Realm collection, each row showing an optional
 * preview image, a title and the URL. A tap opens the link in the in-app web view; a long press
 * opens an actions sheet whose delete action reports the link id and current row position to the
 * listener given to the constructor. Deleting the data is left to that listener's owner.
 */
package io.quarafen.quarafen.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.model.EventLink;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.WebviewActivity;
import io.quarafen.quarafen.view.customview.bottomsheet.LinkActionsBottomSheet;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class EventLinkAdapter extends RealmRecyclerViewAdapter<EventLink, EventLinkAdapter.ViewHolder> {

    private FragmentActivity activity;
    private IDClickListener itemDeleteListener;

    public EventLinkAdapter(FragmentActivity activity, OrderedRealmCollection<EventLink> data, IDClickListener itemDeleteListener) {
        // The true flag makes the Realm adapter notify the list of collection changes itself.
        super(activity, data, true);
        this.activity = activity;
        this.itemDeleteListener = itemDeleteListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View convertView = LayoutInflater.from(activity).inflate(R.layout.listview_item_event_link, parent, false);

        if (convertView.getParent() != null) {
            ((ViewGroup) convertView.getParent()).removeView(convertView);
        }

        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        if (getData() != null) {
            final EventLink link = getData().get(position);

            // With a title, it is shown in the primary text color and the URL gets its own line
            // below.
            if (TextUtils.safeNullCheck(link.getTitle())) {
                holder.title.setText(link.getTitle());
                holder.title.setTextColor(ContextCompat.getColor(activity, R.color.textColorPrimary));
                holder.title.setVisibility(View.VISIBLE);
            } else {
                holder.title.setVisibility(View.GONE);
            }

            // Without an image URL the preview is hidden so the row collapses to text.
            if (TextUtils.safeNullCheck(link.getImageUrl())) {
                holder.image.setImageURI(link.getImageUrl());
                holder.image.setVisibility(View.VISIBLE);
            } else {
                holder.image.setVisibility(View.GONE);
            }

            // Same test as the title block, so title and URL views always agree on which
            // arrangement is used.
            if (TextUtils.safeNullCheck(link.getTitle())) {
                holder.url.setText(link.getUrl());
                holder.url.setVisibility(View.VISIBLE);
            } else {
                // No title: show the URL in the title view
                holder.url.setVisibility(View.GONE);
                holder.title.setText(link.getUrl());
                // The color is set in each branch because a recycled row may still carry the other
                // branch's color.
                holder.title.setTextColor(ContextCompat.getColor(activity, R.color.shamrock));
                holder.title.setVisibility(View.VISIBLE);
            }

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening uses getBestUrl, while the row and the sheet use getUrl.
                    WebviewActivity.startUsing(activity, link.getBestUrl());
                }
            });

            holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Positions are read when delete is tapped, not at bind time, so they
                            // follow rows that have moved since.
                            // The live Realm collection announces the removal itself once the data changes.
                            int adapterPosition = holder.getAdapterPosition();
                            itemDeleteListener.onClick(v, link.getId(), adapterPosition);
                        }
                    };

                    // The sheet receives the URL and the delete callback; "link_actions" is the
                    // tag under which the fragment manager holds it.
                    LinkActionsBottomSheet bottomSheet = LinkActionsBottomSheet.newInstance(activity, link.getUrl(), onDeleteClickListener);

                    bottomSheet.show(activity.getSupportFragmentManager(), "link_actions");
                    // Returning true consumes the long press so the container's click listener
                    // does not also open the link.
                    return true;
                }
            });
        }
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public SimpleDraweeView image;
        public TextView title, url;

        public ViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.container);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            url = view.findViewById(R.id.url);
        }
    }
}
