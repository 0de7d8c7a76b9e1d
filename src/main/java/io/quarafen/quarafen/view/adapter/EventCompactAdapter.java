/*
 * Shows events from an auto-updating Realm collection as compact cards, with an optional clickable
 * header row before them. While the header is shown, each adapter position is one past its event's
 * index, so getItemCount, getItemViewType, isHeader and onBindViewHolder all apply the same
 * one-row shift. Each card shows flyer, host, start time and place, then either the viewer's RSVP
 * state for community events or comment and photo counters for other events. Taps on the flyer,
 * the RSVP line and the invite button all reach the one item listener with the event id and the
 * row's current position.
 */
package io.quarafen.quarafen.view.adapter;

import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.ChatActivity;
import io.quarafen.quarafen.view.activity.EventPhotosActivity;
import io.quarafen.quarafen.view.activity.ProfileActivity;
import io.quarafen.quarafen.view.customview.FlyerImageView;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class EventCompactAdapter extends RealmRecyclerViewAdapter<Event, EventCompactAdapter.ViewHolder> {

    private FragmentActivity activity;
    private IDClickListener itemClickListener;
    private boolean showHeader;
    private View.OnClickListener headerClickListener;
    /**
     * View type for the header row; event rows keep the base adapter's default type, which is a
     * different value, so onCreateViewHolder can pick the layout by this comparison alone.
     */
    private static final int TYPE_HEADER = 1000;

    public EventCompactAdapter(FragmentActivity activity, OrderedRealmCollection<Event> data, IDClickListener itemClickListener, boolean showHeader, View.OnClickListener headerClickListener) {
        // The true flag makes the Realm adapter watch the collection and notify the list of
        // changes itself, so writes to the data need no manual notify here.
        super(activity, data, true);
        this.activity = activity;
        this.itemClickListener = itemClickListener;
        this.showHeader = showHeader;
        this.headerClickListener = headerClickListener;

    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
        // Flipping the flag shifts every event row by one position, so the whole list is redrawn
        // rather than a single row inserted or removed.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts share one ViewHolder class, and any id a layout lacks is left null by
        // findViewById, so header rows must only touch name and container.
        if (viewType != TYPE_HEADER) {
            return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.listview_item_event_compact, parent, false));
        } else {
            return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.add_member_header, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        if (isHeader(position)) {

            holder.name.setText(R.string.create_new_community_invite);

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The header listener is optional; with none set, header taps do nothing.
                    if (headerClickListener != null) {
                        headerClickListener.onClick(holder.container);
                    }
                }
            });
        } else {

            if (getData() == null) {
                return;
            }

            // Undo the header shift: with the header on and three events the adapter reports four
            // rows, and position 2 reads event index 1; with it off, positions map straight to
            // indices.
            int listPosition = showHeader ? position - 1 : position;
            final Event event = getData().get(listPosition);

            // Any exception on this chain clears the image, so a recycled row never keeps the
            // previous event's flyer.
            try {
                holder.image.setImageURI(Uri.parse(event.getFlyer().getFinalFlyerUrl()));
            } catch (Exception e) {
                // Flyer or its URL may be missing
                holder.image.setImageURI((Uri) null);
            }

            if (event.getHost() != null) {
                holder.hostAvatar.configureUser(event.getHost().getFullname(), true, event.getHost().getAvatarUrl());
                holder.hostAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The host id is read when the avatar is tapped, not when the row is
                        // bound.
                        ProfileActivity.startUsing(activity, event.getHost().getId());
                    }
                });
            } else {
                holder.hostAvatar.configureEmpty();
            }
            holder.title.setText(event.getName());
            // Each optional view is set to VISIBLE or GONE on every bind because rows are recycled
            // and may still hold another event's state.
            holder.title.setVisibility(View.VISIBLE);

            if (event.getStartsAt() != null) {
                // The date part uses the full month name, an unpadded day and a four-digit year in
                // US English whatever the device locale; the time part comes from
                // DateUtils.formatTime, joined by the localized "at" string.
                SimpleDateFormat sdft = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
                String time = sdft.format(event.getStartsAt()) + " " + activity.getString(R.string.at) + " " + DateUtils.formatTime(event.getStartsAt());

                holder.subtitle1.setText(time);
                holder.subtitle1.setVisibility(View.VISIBLE);
            } else {
                holder.subtitle1.setVisibility(View.GONE);
            }

            // Without a place name the second subtitle is hidden rather than left empty.
            if (TextUtils.safeNullCheck(event.getLocationDisplayName())) {
                holder.subtitle2.setText(event.getLocationDisplayName());
                holder.subtitle2.setVisibility(View.VISIBLE);
            } else {
                holder.subtitle2.setVisibility(View.GONE);
            }

            // A community id accepted by safeNullCheck switches the card to invitation mode: the
            // counters are hidden and either the RSVP line or the invite button is shown.
            if (TextUtils.safeNullCheck(event.getCommunityId())) {
                // Community events

                holder.messages.setVisibility(View.GONE);
                holder.photos.setVisibility(View.GONE);

                // Check for invitations and update invite button appropriately
                Realm realm = Realm.getDefaultInstance();
                // The Realm instance opened for this lookup is closed below once the invitation
                // has been read; each getDefaultInstance call needs its matching close.
                Invitation invite = event.findMyBestInvitation(activity, realm);

                if (invite != null && TextUtils.safeNullCheck(invite.getRsvpState())) {
                    // User has an invitation with an RSVP state

                    holder.seeInviteButton.setVisibility(View.GONE);

                    String rsvpText;

                    // Only "accepted" and "declined" get their own label and color; any other
                    // non-empty state shows as undecided in the secondary text color.
                    switch (invite.getRsvpState()) {
                        case "accepted":
                            rsvpText = activity.getString(R.string.yes_im_in);
                            holder.myRsvpValue.setTextColor(ContextCompat.getColor(activity, R.color.textColorAccent));
                            break;
                        case "declined":
                            rsvpText = activity.getString(R.string.no_cant_go);
                            holder.myRsvpValue.setTextColor(ContextCompat.getColor(activity, R.color.red_rsvp_no));
                            break;
                        default:
                            rsvpText = activity.getString(R.string.undecided);
                            holder.myRsvpValue.setTextColor(ContextCompat.getColor(activity, R.color.textColorSecondary));
                            break;
                    }

                    SpannableString spanString = new SpannableString(rsvpText);
                    // The underline covers the whole label so the RSVP value reads as tappable.
                    spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);

                    holder.myRsvpValue.setText(spanString);
                    holder.myRsvp.setVisibility(View.VISIBLE);
                    holder.myRsvp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // isValid skips the tap if the event was deleted from Realm after
                            // binding, since reading a deleted object's id would throw; the
                            // position is read at tap time so it follows rows that have moved.
                            if (itemClickListener != null && event.isValid()) {
                                itemClickListener.onClick(holder.image, event.getId(), holder.getAdapterPosition());
                            }
                        }
                    });

                } else {
                    // No invitation or no RSVP state
                    holder.seeInviteButton.setVisibility(View.VISIBLE);
                    holder.myRsvp.setVisibility(View.GONE);
                }

                // Closing here, after every use of invite, keeps the invitation readable for the
                // whole RSVP branch.
                realm.close();

            } else {
                // Events outside a community

                holder.seeInviteButton.setVisibility(View.GONE);
                holder.myRsvp.setVisibility(View.GONE);
                // Counters are shown as plain numbers from the event's comment and media counts.
                holder.messageCount.setText(String.valueOf(event.getCommentsCount()));
                holder.messages.setVisibility(View.VISIBLE);
                holder.messages.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Chat and photo screens are opened by event id alone.
                        ChatActivity.startUsingGroup(activity, event.getId());
                    }
                });
                holder.photoCount.setText(String.valueOf(event.getMediaCount()));
                holder.photos.setVisibility(View.VISIBLE);
                holder.photos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventPhotosActivity.startUsing(activity, event.getId(), false, false);
                    }
                });
            }

            // Set in both branches, though the button is only visible for community events without
            // an RSVP state.
            holder.seeInviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null && event.isValid()) {
                        itemClickListener.onClick(holder.image, event.getId(), holder.getAdapterPosition());
                    }
                }
            });

            // Same call as the RSVP line and invite button: the flyer view, the event id and the
            // position at tap time.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null && event.isValid()) {
                        itemClickListener.onClick(holder.image, event.getId(), holder.getAdapterPosition());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        // The base count is the collection size; the header adds exactly one row.
        return showHeader ? count + 1 : count;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        View container, messages, photos, myRsvp;
        TextView title, subtitle1, subtitle2, messageCount, photoCount, seeInviteButton, myRsvpValue, name;
        FullAvatar hostAvatar;
        FlyerImageView image;

        /**
         * Looks up every id used by either layout; ids missing from the inflated layout stay null.
         */
        public ViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.container);
            messages = view.findViewById(R.id.messages);
            name = view.findViewById(R.id.name);
            photos = view.findViewById(R.id.photos);
            myRsvp = view.findViewById(R.id.my_rsvp);
            image = view.findViewById(R.id.flyer_image);
            hostAvatar = view.findViewById(R.id.host_avatar);
            title = view.findViewById(R.id.title);
            subtitle1 = view.findViewById(R.id.subtitle1);
            subtitle2 = view.findViewById(R.id.subtitle2);
            messageCount = view.findViewById(R.id.message_count);
            photoCount = view.findViewById(R.id.photo_count);
            seeInviteButton = view.findViewById(R.id.see_invite_button);
            myRsvpValue = view.findViewById(R.id.my_rsvp_value);
        }
    }

    private boolean isHeader(int position) {
        // Only position 0 can be the header, and only while showHeader is set.
        return showHeader && position == 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return TYPE_HEADER;
        } else {
            return super.getItemViewType(position);
        }
    }
}
