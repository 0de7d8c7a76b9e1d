/*
 * Binds Realm SharedEvent results into event cards in a RecyclerView, with an optional header
 * before them and an optional footer after them. The base RealmRecyclerViewAdapter holds the
 * collection. getItemCount, getItemViewType and onBindViewHolder shift positions by the header
 * count to reach the data. Each card's taps open the host's profile, the event's chat group or its
 * photos, or pass the flyer view, event id and position to the caller's IDClickListener.
 */
package io.quarafen.quarafen.view.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.model.SharedEvent;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.ChatActivity;
import io.quarafen.quarafen.view.activity.EventPhotosActivity;
import io.quarafen.quarafen.view.activity.ProfileActivity;
import io.quarafen.quarafen.view.customview.FlyerImageView;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

/**
 * Grid of shared events with an optional header row at position 0 and an optional footer as the last row.
 * Event n is read at data index n minus the header count.
 */
public class SharedEventAdapter extends RealmRecyclerViewAdapter<SharedEvent, SharedEventAdapter.ViewHolder> {

    private FragmentActivity activity;
    private IDClickListener itemClickListener;
    private View header;
    private View footer;

    public SharedEventAdapter(FragmentActivity fragmentActivity, OrderedRealmCollection<SharedEvent> data, View header,
                              IDClickListener itemClickListener){
        // The third argument turns on auto-update, so the base adapter notifies the list itself
        // when the Realm results change.
        super(fragmentActivity, data, true);
        this.activity = fragmentActivity;
        this.header = header;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Does not notify the list. getItemCount reads the field on every call, so a footer added
     * later appears only after the next refresh.
     */
    public void addFooter(View footer) {
        this.footer = footer;
    }

    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_ITEM = 1;
    private static final int ITEM_VIEW_TYPE_FOOTER = 2;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View rowView;

        // Header and footer are single shared views. Each is detached from any earlier parent
        // before a new holder adopts it, because a View can have only one parent.
        switch (viewType) {
            case ITEM_VIEW_TYPE_FOOTER:
                if (footer != null && footer.getParent() != null) {
                    ((ViewGroup) footer.getParent()).removeView(footer);
                }

                rowView = footer;
                break;

            case ITEM_VIEW_TYPE_HEADER:
                if (header != null && header.getParent() != null) {
                    ((ViewGroup) header.getParent()).removeView(header);
                }

                rowView = header;
                break;

            default:
                rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listview_item_event_grid, parent, false);

                if (rowView.getParent() != null) {
                    ((ViewGroup) rowView.getParent()).removeView(rowView);
                }
                break;
        }

        return new ViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Header and footer rows carry no event data, so only item rows are bound.
        if (!isHeader(position) && !isFooter(position) && getData() != null) {

            // With a header, position 1 reads data index 0; without one, position 0 does.
            final SharedEvent event = getData().get(position - getHeadersCount());

            // Any failure reading or parsing the flyer URL is swallowed, and the image is cleared
            // so the previous bind's flyer does not remain.
            try {
                holder.image.setImageURI(Uri.parse(event.getFlyer().getFinalFlyerUrl()));
            } catch (Exception ignored){
                holder.image.setImageURI((Uri) null);
            }

            // Host views are set in both branches because a recycled holder still shows the
            // previous event's host.
            if (event.getHost() != null) {
                holder.hostAvatar.configureUser(event.getHost().getFullname(), true, event.getHost().getAvatarUrl());
                holder.hostAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ProfileActivity.startUsing(activity, event.getHost().getId());
                    }
                });
                String hostName = event.getHost().getFullname();

                // A non-empty custom host name replaces the host's full name in the label, but the
                // avatar still uses the full name.
                if (TextUtils.safeNullCheck(event.getCustomHostName())) {
                    hostName = event.getCustomHostName();
                }

                holder.hostName.setText(hostName);
                holder.hostName.setVisibility(View.VISIBLE);
                holder.hostedEvent.setText(String.format(activity.getString(R.string.hosted_event), event.getName()));
                holder.hostedEvent.setVisibility(View.VISIBLE);
            } else {
                holder.hostAvatar.configureEmpty();
                holder.hostName.setVisibility(View.GONE);
                holder.hostedEvent.setVisibility(View.GONE);
            }

            if (event.getStartsAt() != null) {
                // The start date is formatted relative to the current time; events without a start
                // time hide the date view.
                holder.date.setText(DateUtils.formatDateFromNowSimple(activity, event.getStartsAt(), true));
                holder.date.setVisibility(View.VISIBLE);
            } else {
                holder.date.setVisibility(View.GONE);
            }

            holder.messageCount.setText(String.valueOf(event.getCommentsCount()));
            // The listeners capture the event bound here, so its id is read when the tap happens,
            // not when the row is bound.
            holder.messages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChatActivity.startUsingGroup(activity, event.getId());
                }
            });

            holder.photoCount.setText(String.valueOf(event.getMediaCount()));
            holder.photos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventPhotosActivity.startUsing(activity, event.getId(), false, false);
                }
            });

            holder.seeInviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isValid is false once the Realm object has been deleted or its Realm closed,
                    // so a tap on a stale card is ignored. The adapter position is also read at
                    // tap time.
                    if (itemClickListener != null && event.isValid()) {
                        itemClickListener.onClick(holder.image, event.getId(), holder.getAdapterPosition());
                    }
                }
            });

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null && event.isValid()) {
                        itemClickListener.onClick(holder.image, event.getId(), holder.getAdapterPosition());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // For example, 5 events with both a header and a footer give 7 rows: the header at 0, the
        // events at 1 to 5 and the footer at 6.
        return super.getItemCount() + getHeadersCount() + getFootersCount();
    }

    private int getHeadersCount() {
        return header != null ? 1 : 0;
    }

    private int getFootersCount() {
        return footer != null ? 1: 0;
    }

    @Override
    public int getItemViewType(int position) {

        if (isHeader(position)) {
            return ITEM_VIEW_TYPE_HEADER;
        } else if (isFooter(position)) {
            return ITEM_VIEW_TYPE_FOOTER;
        }

        return ITEM_VIEW_TYPE_ITEM;
    }

    private boolean isFooter(int position) {
        // Only the last row, and only while a footer is set. It uses the full count, so it moves
        // as the data grows.
        return footer != null && position == getItemCount() -1;
    }

    /**
     * Position 0 is treated as the header only when a header view was given.
     */
    public boolean isHeader(int position) {
        return header != null && position == 0;
    }

    /**
     * Header and footer holders run the same lookups. Ids missing from those views leave fields
     * null, which bind never reads because it skips those rows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        View container;
        View messages;
        View photos;
        FlyerImageView image;
        FullAvatar hostAvatar;
        TextView hostName;
        TextView hostedEvent;
        TextView date;
        TextView messageCount;
        TextView photoCount;
        TextView seeInviteButton;

        public ViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.container);
            messages = view.findViewById(R.id.messages);
            photos = view.findViewById(R.id.photos);
            image = view.findViewById(R.id.flyer_image);

            hostAvatar = view.findViewById(R.id.host_avatar);
            hostName = view.findViewById(R.id.host_name);
            hostedEvent = view.findViewById(R.id.hosted_event);

            date = view.findViewById(R.id.date);

            messageCount = view.findViewById(R.id.message_count);

            photoCount = view.findViewById(R.id.photo_count);

            seeInviteButton = view.findViewById(R.id.see_invite_button);
        }
    }
}
