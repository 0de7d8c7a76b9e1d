/*
 * Binds a list of events to RecyclerView rows, each row showing the event's name, host, dates,
 * location, flyer (a still image or a looping video) and buttons that open the guest list, chat,
 * photos, the host profile or an actions sheet. One extra footer row follows the last event
 * whenever the list is non-empty. onBindViewHolder fills each row section by section and calls
 * showFlyerThumbnail, which for video flyers hands a URL or a raw resource id to the holder. The
 * holder starts a MediaPlayer on a shared background pool once it has both a ready texture surface
 * and a source, and releases it when the surface is destroyed. Deleting goes through a
 * confirmation dialog before the delete listener is called.
 */
package io.quarafen.quarafen.view.adapter;

import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.drawee.view.SimpleDraweeView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Flyer;
import io.quarafen.quarafen.model.FlyerDesign;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.ChatActivity;
import io.quarafen.quarafen.view.activity.EventGuestListActivity;
import io.quarafen.quarafen.view.activity.EventPhotosActivity;
import io.quarafen.quarafen.view.activity.ProfileActivity;
import io.quarafen.quarafen.view.customview.Badge;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.quarafen.quarafen.view.customview.bottomsheet.EventActionsBottomSheet;
import io.quarafen.quarafen.view.customview.dialog.YesNoDialog;
import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.ViewHolder> {

    /**
     * View type returned only for the last position; every other position uses the inherited type
     * and gets the event layout.
     */
    private static final int TYPE_FOOTER = 1000;

    /**
     * Used as the Context for inflating, reading strings and colors, loading images with Glide and
     * starting screens, and as the source of the fragment manager that shows dialogs.
     */
    private FragmentActivity activity;

    /**
     * Each listener receives a view, the event id and the adapter position at click time; any of
     * them may be null, and every call site checks for that first.
     */
    private IDClickListener itemClickListener;
    private IDClickListener itemFinalizeDraftListener;
    private IDClickListener itemDeleteListener;

    /**
     * Null and empty are treated alike: the adapter then reports no rows at all, not even the
     * footer.
     */
    private List<Event> data;
    /**
     * One pool is shared by every holder of every such adapter, so at most three video setups or
     * releases run at once.
     */
    private static final Executor executor = Executors.newFixedThreadPool(3);

    public EventAdapter(FragmentActivity activity, IDClickListener itemClickListener,
            IDClickListener itemFinalizeDraftListener, IDClickListener itemDeleteListener) {
        this.activity = activity;
        this.itemClickListener = itemClickListener;
        this.itemFinalizeDraftListener = itemFinalizeDraftListener;
        this.itemDeleteListener = itemDeleteListener;
    }

    public List<Event> getData() {
        return data;
    }

    /**
     * Keeps the reference as given and redraws every row.
     */
    public void setData(List<Event> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_FOOTER) {
            return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.listview_item_event, parent, false));
        }

        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.listview_item_empty_row_home_bottom, parent, false));
    }

    @Override
    public void onViewRecycled(EventAdapter.ViewHolder holder) {
        // Clearing the sources means a surface that becomes available while this holder sits in
        // the pool finds nothing to play; the next bind sets a fresh source.
        holder.videoResId = 0;
        holder.videoUrl = null;
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Checked before getItem because the footer position equals data.size() and has no event.
        if (isFooter(position)) {
            // The footer view holder will just show empty space, nothing to bind.
            return;
        }

        // getItem returns null for any position outside the list.
        final Event event = getItem(position);
        if (event == null) {
            return;
        }

        // The labels only name the sections; nothing breaks out of them.
        location:
        {
            String locationDisplayName = event.getLocationDisplayName();
            String locationAddress = event.formatAddressForDisplay();

            // The display name wins over the address; the text is cleared when both are missing so
            // that the later RSVP branch, which decides visibility from this text, sees it as
            // empty.
            if (TextUtils.safeNullCheck(locationDisplayName)) {
                holder.location.setText(locationDisplayName);
                holder.location.setVisibility(View.VISIBLE);
            }
            else if (TextUtils.safeNullCheck(locationAddress)) {
                holder.location.setText(locationAddress);
                holder.location.setVisibility(View.VISIBLE);
            }
            else {
                holder.location.setText("");
                holder.location.setVisibility(View.GONE);
            }
        }

        String hostName;

        host_name:
        {
            // A custom host name replaces the host's full name even when there is no host user,
            // but the avatar and its profile link still need the host user.
            hostName = event.getHost() != null? event.getHost().getFullname() : "";
            if (TextUtils.safeNullCheck(event.getCustomHostName())) {
                hostName = event.getCustomHostName();
            }

            holder.name.setText(event.getName());

            if (event.getHost() != null) {
                holder.hostAvatar.configureUser(hostName, true, event.getHost().getAvatarUrl());

                holder.hostAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The host is read again at click time, so the profile opened is that of
                        // the event's host when clicked.
                        ProfileActivity.startUsing(activity, event.getHost().getId());
                    }
                });
            }
            else {
                holder.hostAvatar.configureEmpty();
                holder.hostAvatar.setOnClickListener(null);
            }
        }

        date:
        {
            Date startsAt = event.getStartsAt();
            Date endsAt = event.getEndsAt();

            if (startsAt != null) {
                // Formatters are made per bind and fixed to US English, so weekday and month names
                // do not follow the device locale.
                SimpleDateFormat sdfWeekday = new SimpleDateFormat("EEE, MMM d", Locale.US);
                SimpleDateFormat sdfTime = new SimpleDateFormat("h:mm a", Locale.US);

                holder.date1.setVisibility(View.VISIBLE);

                // With no end time the single line reads weekday, month, day, then " - " and the
                // start time.
                if (endsAt == null) {
                    holder.date2.setVisibility(View.GONE);
                    String date_1 = sdfWeekday.format(event.getStartsAt()) + " - " + sdfTime.format(event.getStartsAt());
                    holder.date1.setText(date_1);
                }
                else {
                    holder.date2.setVisibility(View.VISIBLE);

                    // Same-day events put the day on the first line and a time range such as "7:00
                    // PM - 11:30 PM" on the second; events spanning days show the start day and
                    // time, then the "till" string with the end day and time.
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        holder.date1.setText(sdfWeekday.format(event.getStartsAt()));

                        String date_2 = sdfTime.format(event.getStartsAt()) + " - " + sdfTime.format(event.getEndsAt());
                        holder.date2.setText(date_2);
                    }
                    else {
                        String date_1 = sdfWeekday.format(event.getStartsAt()) + " - " + sdfTime.format(event.getStartsAt());
                        holder.date1.setText(date_1);

                        String date_2 = activity.getString(R.string.till) + " " + sdfWeekday.format(event.getEndsAt()) + " - " + sdfTime.format(event.getEndsAt());
                        holder.date2.setText(date_2);
                    }
                }
            }
            else {
                holder.date1.setVisibility(View.GONE);
                holder.date2.setVisibility(View.GONE);
            }
        }

        flyer:
        {
            showFlyerThumbnail(event, holder);
        }

        photos_count:
        {
            // Example: 12 media items with 9 seen gives a badge of "3"; zero or a negative
            // difference hides the badge.
            int unseenCount = event.getMediaCount() - event.getMediaCountSeen();

            if (unseenCount > 0) {
                holder.photoCount.setText(String.valueOf(unseenCount));
                holder.photoCount.setVisibility(View.VISIBLE);
            }
            else {
                holder.photoCount.setVisibility(View.GONE);
            }
        }

        // The chat badge is hidden on every row.
        holder.chatCount.setVisibility(View.GONE);

        buttons:
        {
            // Handle item click
            View.OnClickListener itemClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validity is checked at click time, because the click can come long after the
                    // bind that captured this event.
                    CrashReport.setLastUIAction("Clicked on an event");
                    if (itemClickListener != null && event.isValid()) {
                        if (event.getLockedAt() == null) {
                            // getAdapterPosition is read at click time so the listener gets the
                            // row's current position, not the one it had when bound.
                            itemClickListener.onClick(holder.container, event.getId(), holder.getAdapterPosition());
                        }
                        else {
                            LayoutUtils.showLockedEventDialog(activity, event.getId());
                        }
                    }
                }
            };

            // The action button starts with the open-event action; the owner, co-host and
            // co-host-invitation branches below replace it with the guest-list action.
            holder.container.setOnClickListener(itemClick);
            holder.actionButton.setOnClickListener(itemClick);

            // Opens the guest list, unless the event is locked
            View.OnClickListener inviteScreenClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Start Invitation Screen
                    if (event.isValid()) {
                        // A locked event shows the locked dialog instead of the guest list, as do
                        // the other buttons below.
                        if (event.getLockedAt() == null) {
                            EventGuestListActivity.startUsing(activity, event.getId());
                        } else {
                            LayoutUtils.showLockedEventDialog(activity, event.getId());
                        }
                    }
                }
            };

            // Draft rows show the draft label in red in place of the host line and turn the action
            // button into Edit, which keeps the open-event action.
            if (event.isDraft()) {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(activity.getString(R.string.draft).toUpperCase());
                builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.radical_red)), 0,
                        builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.hostName.setText(builder);
                holder.actionButton.setText(R.string.edit);
            }
            else if (event.isMyEvent(activity) || event.isCurrentUserCoHost()) {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                if (event.isMyEvent(activity)) {
                    builder.append(String.format(activity.getString(R.string.host_label), activity.getString(R.string.you)));
                }
                else {
                    builder.append(String.format(activity.getString(R.string.host_label), hostName));
                }

                builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.gray_chateau)), 0,
                        builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.hostName.setText(builder);

                holder.location.setVisibility(View.GONE);
                holder.draftOverlay.setVisibility(View.GONE);

                holder.actionButton.setText(R.string.invite_guests);
                holder.actionButton.setOnClickListener(inviteScreenClick);
            }
            else {
                // RSVP State
                {
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append(String.format(activity.getString(R.string.host_label), hostName));
                    builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.gray_chateau)), 0,
                            builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.hostName.setText(builder);

                    // Visibility comes from the text set in the location section, since a reused
                    // holder may still have the location hidden from an owner row.
                    if (TextUtils.safeNullCheck(holder.location.getText().toString())) {
                        holder.location.setVisibility(View.VISIBLE);
                    } else {
                        holder.location.setVisibility(View.GONE);
                    }
                }

                // Draft Overlay
                {
                    holder.draftOverlay.setVisibility(View.GONE);
                }

                // Action button
                {
                    // The Realm instance is only needed for this lookup and is closed before the
                    // method returns.
                    Realm realm = Realm.getDefaultInstance();
                    Invitation myInvitation = event.findMyBestInvitation(activity, realm);

                    // A co-host invitation takes precedence; otherwise an accepted or declined
                    // reply shows "see invite", and no invitation or any other state shows the
                    // RSVP prompt.
                    if (myInvitation != null && myInvitation.isCoHost()) {
                        holder.actionButton.setText(R.string.invite_guests);
                        holder.actionButton.setOnClickListener(inviteScreenClick);
                    }
                    else if (myInvitation != null && ("accepted".equals(myInvitation.getRsvpState()) ||
                            "declined".equals(myInvitation.getRsvpState()))) {
                        holder.actionButton.setText(R.string.see_invite);
                    }
                    else {
                        holder.actionButton.setText(R.string.rsvp);
                    }

                    realm.close();
                }
            }

            // Expired event
            if (event.getLockedAt() != null) {
                SpannableStringBuilder builder = new SpannableStringBuilder();

                if (event.isMyEvent(activity)) {
                    builder.append(activity.getString(R.string.free_trial_expired).toUpperCase());
                } else {
                    builder.append(activity.getString(R.string.event_expired).toUpperCase());
                }

                builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.monza)), 0,
                        builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.hostName.setText(builder);

                holder.draftOverlay.setVisibility(View.VISIBLE);
            }

            // Handle redirect to show more actions
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The sheet gets two callbacks: one forwards to the finalize-draft listener,
                    // the other starts the delete confirmation for this row.
                    if (event.isValid()) {
                        EventActionsBottomSheet
                                .newInstance(
                                        activity,
                                        event.getId(),
                                        event.getName(),
                                        event.isDraft(),
                                        event.isMyEvent(activity),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (itemFinalizeDraftListener != null && event.isValid()) {
                                                    itemFinalizeDraftListener.onClick(v, event.getId(), holder.getAdapterPosition());
                                                }
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The position is read when delete is chosen, so it
                                                // matches the row's place in the list at that
                                                // moment.
                                                deleteEvent(holder.getAdapterPosition());
                                            }
                                        })
                                .show(activity.getSupportFragmentManager(), "event_actions");
                    }
                }
            });

            // Handle Group Chat redirection
            holder.chatButton.setVisibility(event.isGuestChatEnabled() && !event.isDraft() ? View.VISIBLE : View.GONE);
            // Visible only when guest chat is enabled and the event is not a draft.
            holder.chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (event.isValid()) {
                        if (event.getLockedAt() == null) {
                            ChatActivity.startUsingGroup(activity, event.getId());
                        }
                        else {
                            LayoutUtils.showLockedEventDialog(activity, event.getId());
                        }
                    }
                }
            });

            // handle photos view page thingy
            holder.photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Photos open with the draft flag passed along, so the photo screen knows
                    // whether the event is still a draft.
                    if (event.isValid()) {
                        if (event.getLockedAt() == null) {
                            EventPhotosActivity.startUsing(activity, event.getId(), false, event.isDraft());
                        }
                        else {
                            LayoutUtils.showLockedEventDialog(activity, event.getId());
                        }
                    }
                }
            });
        }
    }

    /**
     * Picks one of three image sources and then, for video flyers, starts the video on top. A
     * final flyer URL that differs from the deprecated URL loads remotely with no background;
     * otherwise a local generated flyer loads, with a background behind it for video flyers;
     * otherwise all flyer views are hidden. dataIsLocal records which case ran, because the holder
     * later hides a remote flyer once the video plays but keeps a local one over it.
     */
    private void showFlyerThumbnail(Event event, ViewHolder holder) {
        if (event == null || event.getFlyer() == null) {
            holder.flyerContent.setVisibility(View.GONE);
            holder.flyerBackground.setVisibility(View.GONE);
            holder.textureView.setVisibility(View.GONE);
            return;
        }

        // Reset on every bind so a reused holder does not carry the previous row's local flag.
        holder.dataIsLocal = false;
        // Nor may a reused holder keep the previous row's clip.
        holder.videoResId = 0;
        holder.videoUrl = null;

        // A final URL equal to the deprecated URL counts as no usable final flyer, so that case
        // falls through to the local generated image.
        if (TextUtils.safeNullCheck(event.getFlyer().getFinalFlyerUrl()) &&
                !event.getFlyer().getFinalFlyerUrl().equals(event.getFlyer().getFinalFlyerDeprecatedUrl())) {

            try {
                holder.flyerContent.setVisibility(View.VISIBLE);
                Glide.with(activity)
                        .load(event.getFlyer().getFinalFlyerUrl())
                        .into(holder.flyerContent);
            } catch (Exception e) { }

            holder.flyerBackground.setVisibility(View.GONE);
        }
        else if (TextUtils.safeNullCheck(event.getFlyer().getGeneratedFlyerLocalPath())) {
            holder.dataIsLocal = true;
            try {
                holder.flyerContent.setVisibility(View.VISIBLE);
                Glide.with(activity)
                        .load(event.getFlyer().getGeneratedFlyerLocalPath())
                        .into(holder.flyerContent);
            } catch (Exception e) { }

            if (event.getFlyer().isVideo()) {
                holder.flyerBackground.setVisibility(View.VISIBLE);

                boolean hasEventImageBg = false;

                // Try to use the custom background photo
                if (TextUtils.safeNullCheck(event.getFlyer().getCustomImageLocalPath())) {
                    hasEventImageBg = true;
                }

                try {
                    if (hasEventImageBg) {
                        Glide.with(activity)
                                .load(event.getFlyer().getCustomImageLocalPath())
                                .into(holder.flyerBackground);
                    }
                    else {
                        Glide.with(activity)
                                .load(Integer.valueOf(Flyer.getBackgroundResource(event.getFlyer().getDesignNumber())))
                                .into(holder.flyerBackground);
                    }
                } catch (Exception e) { }
            }
            else {
                holder.flyerBackground.setVisibility(View.GONE);
            }
        }
        else {
            holder.flyerContent.setVisibility(View.GONE);
            holder.flyerBackground.setVisibility(View.GONE);
            holder.textureView.setVisibility(View.GONE);
        }

        // Checked after all three branches, so a video flyer shows its texture view even when no
        // still image was found.
        if (event.getFlyer().isVideo()) {
            holder.textureView.setVisibility(View.VISIBLE);
            showVideo(event.getFlyer(), holder);
        }
    }

    private void showVideo(Flyer flyer, ViewHolder holder) {
        // A final video URL is preferred; without one the clip is a raw resource named after the
        // design's video slug followed by "_thumb".
        if (TextUtils.safeNullCheck(flyer.getVideoFinalUrl())) {
            holder.setVideoUrl(flyer.getVideoFinalUrl());
        }
        else {
            Realm realmCurrentFlyer = Realm.getDefaultInstance();
            FlyerDesign flyerDesignFound = FlyerDesign.findById(flyer.getDesignNumber(), realmCurrentFlyer);

            if (flyerDesignFound != null && TextUtils.safeNullCheck(flyerDesignFound.getVideoBgSlug())) {
                // getIdentifier returns 0 when no such resource exists, and setupMediaPlayer then
                // plays nothing because it needs an id above zero.
                int videoResourceId = activity.getResources()
                        .getIdentifier(flyerDesignFound.getVideoBgSlug() + "_thumb", "raw", activity.getPackageName());
                holder.setVideoResId(videoResourceId);
            }

            // Only the resolved int id is kept, so the Realm instance can be closed here.
            realmCurrentFlyer.close();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Separate view types keep footer holders from being reused for event rows.
        if (isFooter(position)) {
            return TYPE_FOOTER;
        }

        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // Example: 5 events give 6 rows, positions 0 to 4 for events and 5 for the footer; 0
        // events give 0 rows.
        return data == null || data.size() == 0 ? 0 : data.size() + 1;
    }

    private Event getItem(int position) {
        // Returns null instead of throwing for a null list or any position out of range, including
        // the footer's.
        return data != null && position >= 0 && position < data.size() ? data.get(position) : null;
    }

    private boolean isFooter(int position) {
        // With no rows the count is 0, so this compares against -1 and no real position matches.
        return position == getItemCount() - 1;
    }

    /**
     * Looks the event up at the given position and asks for confirmation; nothing happens if that
     * position holds no event.
     */
    private void deleteEvent(final int position) {
        final Event event = getItem(position);

        if (event != null) {
            // Drafts and published events get different title and message strings; the negative
            // button has no listener and only closes the dialog.
            YesNoDialog yesNoDialog = YesNoDialog.newInstance(
                    (event.isDraft()? R.string.draft_delete_dialog_title : R.string.event_delete_dialog_title),
                    (event.isDraft()? R.string.draft_delete_dialog_text : R.string.event_delete_dialog_text),
                    R.string.yes_delete,
                    R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Update the UI right away
                            notifyItemRemoved(position);
                            // Rebinds the rows from the removed position onward so they show their
                            // shifted content.
                            notifyItemRangeChanged(position, getItemCount());

                            if (itemDeleteListener != null) {
                                // No view is passed, only the event id and the position captured
                                // when delete was chosen.
                                itemDeleteListener.onClick(null, event.getId(), position);
                            }
                        }
                    },
                    null
            );

            yesNoDialog.show(activity.getSupportFragmentManager(), "DeleteConfirmDialog");
        }
    }

    /**
     * Holds the views of one row, footer or event, and owns that row's video playback. Playback
     * state (player, surface, sources) is touched from pool threads under threadLock, while
     * textureAvailable and releasing are set from the texture callbacks.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements TextureView.SurfaceTextureListener {
        View container;

        TextView name;
        TextView hostName;
        FullAvatar hostAvatar;

        SimpleDraweeView flyerContent;
        SimpleDraweeView flyerBackground;
        TextureView textureView;

        TextView date1;
        TextView date2;

        TextView location;

        ImageView moreButton;

        View chatButton;

        View photoButton;

        Badge chatCount;
        Badge photoCount;

        View draftOverlay;

        View rsvpZone;
        TextView rsvpYesCount;
        TextView rsvpNoCount;

        TextView actionButton;

        /**
         * When true the flyer image is a local generated file and stays visible on top of the
         * playing video.
         */
        boolean dataIsLocal;

        /**
         * Created and released only inside threadLock on the pool, at most one pair per holder at
         * a time.
         */
        MediaPlayer mediaPlayer;
        Surface surface;
        /**
         * A resource id above zero wins over the URL when both are set, because setupMediaPlayer
         * checks the id first.
         */
        int videoResId;
        String videoUrl;
        /**
         * Serializes this holder's setup and release tasks, which may run on different pool
         * threads.
         */
        final Object threadLock = new Object();
        /**
         * True from the moment a release is requested on the main thread until the pool finishes
         * it; while true, a pending post from a setup does not hide the images.
         */
        boolean releasing;
        boolean textureAvailable;

        public ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);

            name = itemView.findViewById(R.id.header_title);
            hostName = itemView.findViewById(R.id.header_subtitle);
            hostAvatar = itemView.findViewById(R.id.header_avatar);
            flyerContent = itemView.findViewById(R.id.flyer_content);
            flyerBackground = itemView.findViewById(R.id.flyer_background);
            textureView = itemView.findViewById(R.id.flyer_video);
            date1 = itemView.findViewById(R.id.date_1);
            date2 = itemView.findViewById(R.id.date_2);
            location = itemView.findViewById(R.id.location);
            moreButton = itemView.findViewById(R.id.more_button);
            chatButton = itemView.findViewById(R.id.chat_button);
            photoButton = itemView.findViewById(R.id.photo_button);
            chatCount = itemView.findViewById(R.id.invite_unread_messages_count_badge);
            photoCount = itemView.findViewById(R.id.invite_unread_photos_count_badge);
            draftOverlay = itemView.findViewById(R.id.draft_overlay);
            actionButton = itemView.findViewById(R.id.action_button);

            // Footer rows have no texture view, so they never receive surface callbacks.
            if (textureView != null) {
                textureView.setSurfaceTextureListener(this);
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            textureAvailable = true;
            setupMediaPlayer();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            textureAvailable = false;
            releaseMediaPlayer();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }

        /**
         * Each setter stores the source and tries to start playback right away; this succeeds only
         * if the surface is already available.
         */
        void setVideoResId(int videoResId) {
            this.videoResId = videoResId;
            setupMediaPlayer();
        }

        void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
            setupMediaPlayer();
        }

        private void setupMediaPlayer() {
            // Example: a bind that arrives before the surface sets the source and returns here
            // without work; onSurfaceTextureAvailable later passes this check and starts the
            // video.
            if (textureAvailable && (videoResId > 0 || TextUtils.safeNullCheck(videoUrl))) {
                executor.execute(() -> {
                    synchronized (threadLock) {
                        // Re-checked on the pool thread, since the surface may have gone between
                        // queuing and running the task.
                        if (this.textureView == null || this.textureView.getSurfaceTexture() == null) {
                            return;
                        }

                        try {
                            // A player left from an earlier setup is stopped and released first,
                            // so a rebind replaces the clip; errors from the old player are
                            // ignored so they cannot block the new one.
                            if (mediaPlayer != null) {
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.stop();
                                }
                                mediaPlayer.release();
                            }
                        } catch (Exception e) {
                        }
                        if (surface != null) {
                            surface.release();
                        }

                        try {
                            mediaPlayer = new MediaPlayer();
                            surface = new Surface(this.textureView.getSurfaceTexture());
                            mediaPlayer.setSurface(surface);

                            // Both sources are read here, on the pool thread, so a bind that
                            // changed them after queuing is the one that plays.
                            if (videoResId > 0) {
                                AssetFileDescriptor afd = container.getContext().getResources()
                                        .openRawResourceFd(videoResId);

                                if (afd == null) {
                                    return;
                                }

                                // Raw resources live inside the package file, so the player reads
                                // them by descriptor, offset and length. The descriptor is closed
                                // once the data source is set, or failed to be set.
                                try {
                                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                } finally {
                                    afd.close();
                                }
                            }
                            else {
                                mediaPlayer.setDataSource(videoUrl);
                            }

                            // prepare blocks until the source is ready, which is why this runs on
                            // the pool and not the main thread; the clip then loops until
                            // released.
                            mediaPlayer.prepare();
                            mediaPlayer.setLooping(true);
                            mediaPlayer.start();

                            try {
                                // The images are hidden only after this 200 ms pause following
                                // start, and the lock is held during it.
                                Thread.sleep(200);
                            } catch (InterruptedException ie) {
                            }

                            // View visibility must change on the main thread. The post is skipped
                            // while a release is pending or once this player is gone, so images restored by releaseMediaPlayer
                            // are not hidden again.
                            final MediaPlayer player = mediaPlayer;
                            // Compares against the player captured above: if a release nulled it
                            // or a later setup replaced it, this post does nothing.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (!releasing && mediaPlayer == player) {
                                    if (flyerBackground != null) {
                                        // This code block hides the static image once the video starts
                                        flyerBackground.setVisibility(View.GONE);
                                    }

                                    // A remote flyer image is hidden under the video; a local
                                    // generated flyer stays visible on top of it.
                                    if (!dataIsLocal && flyerContent != null) {
                                        flyerContent.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                        catch (Exception e) {
                            // On failure the images stay visible, because the post that hides them
                            // was never scheduled.
                            Log.e("QUARAFEN", "Failed to prepare and start video: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        private void releaseMediaPlayer() {
            // Set before the images are restored so any setup post already queued sees it and
            // leaves them visible.
            releasing = true;
            if (flyerBackground != null) {
                flyerBackground.setVisibility(View.VISIBLE);
            }
            if (flyerContent != null) {
                flyerContent.setVisibility(View.VISIBLE);
            }

            // The player and surface are released on the pool, in order with any setup for this
            // holder, rather than on the main thread.
            executor.execute(() -> {
                synchronized (threadLock) {
                    if (mediaPlayer != null) {
                        try {
                            try {
                                // stop throws IllegalStateException if the player never started;
                                // it is ignored so release still runs.
                                mediaPlayer.stop();
                            } catch (IllegalStateException ise) {
                            }
                            mediaPlayer.release();
                            mediaPlayer = null;
                        } catch (Exception e) {
                            Log.e("QUARAFEN", "Failed to stop and release video: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    if (surface != null) {
                        surface.release();
                        surface = null;
                    }
                    // Cleared inside the lock, after the player and surface are gone, so later
                    // setups can hide the images again.
                    releasing = false;
                }
            });
        }
    }
}
