/*
 * Shows the chat messages of a live Realm collection as RecyclerView rows, optionally preceded by
 * an empty header row and by the root message of a thread. getItemCount, getItemViewType and
 * onBindViewHolder all translate adapter positions through isHeader, isThreadRootMessage and
 * getPositionInDataset, so those three helpers must stay consistent with each other.
 * onCreateViewHolder inflates one layout per view type. onBindViewHolder decides whether a row is
 * grouped with the next data item, then dispatches on message type and subtype to a bindDataFor
 * method. Each of those calls the shared bindData (author, status, read receipts, clicks,
 * long-press actions, reactions, featured markers) before filling its own content. User actions
 * leave through the constructor's listeners and EventBus events.
 */
package io.quarafen.quarafen.view.adapter;

import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.ShouldFeatureMessage;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.interfaces.ReactionClickListener;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.ChatMessage;
import io.quarafen.quarafen.model.ChatMessageLink;
import io.quarafen.quarafen.model.ChatReaction;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.EventDetailsActivity;
import io.quarafen.quarafen.view.activity.FullscreenImageActivity;
import io.quarafen.quarafen.view.activity.ProfileActivity;
import io.quarafen.quarafen.view.customview.AutoGridLayout;
import io.quarafen.quarafen.view.customview.Avatar;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.quarafen.quarafen.view.customview.ReactionView;
import io.quarafen.quarafen.view.customview.UnfurledLinkView;
import io.quarafen.quarafen.view.customview.bottomsheet.ChatActionsBottomSheet;
import io.quarafen.quarafen.view.customview.dialog.ReactionPickerDialog;
import io.quarafen.quarafen.view.customview.dialog.YesNoDialog;
import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Adapter positions are not data positions: the optional header row and the optional thread root
 * message sit before the Realm data, so every lookup into getData goes through
 * getPositionInDataset.
 */
public class ChatAdapter extends RealmRecyclerViewAdapter<ChatMessage, ChatAdapter.ViewHolder> {

    /**
     * View type codes shared by getItemViewType and onCreateViewHolder; each code selects a layout
     * and a holder class, and onBindViewHolder casts the holder back to the class chosen here.
     */
    private static final int TYPE_TEXT_RIGHT = 1;
    private static final int TYPE_TEXT_LEFT = 2;
    private static final int TYPE_IMAGE_RIGHT = 3;
    private static final int TYPE_IMAGE_LEFT = 4;
    private static final int TYPE_LOCATION_RIGHT = 5;
    private static final int TYPE_LOCATION_LEFT = 6;
    private static final int TYPE_REPLY_MESSAGE_RIGHT = 7;
    private static final int TYPE_REPLY_MESSAGE_LEFT = 8;
    private static final int TYPE_ANNOUNCEMENT = 9;
    private static final int TYPE_IMAGE_FULL = 10;
    private static final int TYPE_LOCATION_FULL = 11;
    private static final int TYPE_EMPTY_HEADER = 0;

    /**
     * Width-to-height ratio used for image placeholders when a message carries no usable image
     * size, so such a placeholder is laid out landscape.
     */
    private static final float DEFAULT_MEDIA_RATIO = 1.33f;
    /**
     * Maximum timestamp gap, 120000, between two messages by the same author for the newer one to
     * drop its author row; a gap of 90000 groups them, a gap of 150000 does not.
     */
    private static final long AGGREGATION_INTERVAL = 1000 * 60 * 2;

    /**
     * Collects every MapView created by onCreateViewHolder; getMaps hands this same set to the
     * caller.
     */
    private final HashSet<MapView> mMaps = new HashSet<>();
    /**
     * IDs of events and invitations already requested from the API by bindDataForReplyMessage.
     * Set.add returns false for a repeat, so each ID is requested at most once during this
     * adapter's life.
     */
    private Set<String> alreadyFetched = new HashSet<>();

    private FragmentActivity activity;
    /**
     * IDs of users currently present; null or missing IDs show the inactive presence dot.
     */
    private Set<String> presence;
    private IDClickListener clickListener;
    private IDClickListener itemDeleteListener;
    private IDClickListener saveImageListener;
    private ReactionClickListener reactionClickListener;
    /**
     * When non-null, shown as an extra row ahead of the data and counted by getItemCount.
     */
    private ChatMessage threadRootMessage;

    /**
     * Upper bound in pixels for the longer side of a media placeholder, read once from resources
     * in the constructor.
     */
    private int maxMediaSize;

    private boolean isThread = false;
    private boolean showHeader = false;
    private boolean isFeaturedScreen = false;
    private boolean isCommunityAdmin = false;
    private boolean isEventHost = false;

    public ChatAdapter(FragmentActivity activity, OrderedRealmCollection<ChatMessage> data,
                       boolean isThread, boolean showHeader, boolean isFeaturedScreen,
                       IDClickListener clickListener, IDClickListener saveImageListener,
                       IDClickListener itemDeleteListener, ReactionClickListener reactionClickListener) {
        // The third argument turns on the Realm adapter's auto-update, so the list refreshes on
        // its own when the underlying results change; deleteMessage relies on this.
        super(activity, data, true);
        this.activity = activity;
        this.isThread = isThread;
        this.showHeader = showHeader;
        this.isFeaturedScreen = isFeaturedScreen;
        this.clickListener = clickListener;
        this.itemDeleteListener = itemDeleteListener;
        this.saveImageListener = saveImageListener;
        this.reactionClickListener = reactionClickListener;

        maxMediaSize = (int) activity.getResources().getDimension(R.dimen.chat_media_max_size);
    }

    /**
     * No refresh is triggered here; the new set is read the next time a row is bound.
     */
    public void setPresence(Set<String> presence) {
        this.presence = presence;
    }

    /**
     * Set the first message of a thread. Nullify for non-threads.
     *
     * @param threadRootMessage root message of thread, if applicable
     */
    public void setThreadRootMessage(ChatMessage threadRootMessage) {
        this.threadRootMessage = threadRootMessage;
    }

    /**
     * Refreshes every row so rebound items pick up the new role; the long-press handler also reads
     * this field at press time.
     */
    public void setCommunityAdmin(boolean communityAdmin) {
        isCommunityAdmin = communityAdmin;
        notifyDataSetChanged();
    }

    /**
     * Unlike setCommunityAdmin this triggers no refresh, which suffices because the field is read
     * only inside the long-press handler when the press happens.
     */
    public void setEventHost(boolean eventHost) {
        isEventHost = eventHost;
    }

    @Override
    public int getItemCount() {
        // Starts from the Realm data size and adds one slot each for the header and for the thread
        // root; for example, 10 messages with both gives 12 rows.
        int itemCount = super.getItemCount();
        if (showHeader) {
            itemCount++;
        }

        /* If this is a thread, include the top parent node as an item. */
        if (threadRootMessage != null) {
            itemCount++;
        }
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // The header row gets its own empty layout and is skipped entirely by onBindViewHolder.
        if (isHeader(position)) {
            // Empty header, no view desired
            return TYPE_EMPTY_HEADER;
        }

        // Resolves the message the same way onBindViewHolder does, so the type chosen here matches
        // the holder cast there.
        ChatMessage chat = null;
        if (isThreadRootMessage(position)) {
            chat = threadRootMessage;
        } else if (getData() != null) {
            chat = getData().get(getPositionInDataset(position));
        }

        // A position with no resolvable message still gets the plain text layout rather than an
        // error.
        if (chat != null) {
            // Returns different views following the type of the chat message.
            if ("announcement".equals(chat.getType())) {
                return TYPE_ANNOUNCEMENT;
            } else {
                // Images and locations get a full-width layout only at adapter position 0 of a
                // thread; everywhere else they use the left-hand layouts, as do text and RSVP
                // reply messages.
                switch (chat.getSubtype()) {
                    case "image":
                        if (isThread && position == 0) {
                            return TYPE_IMAGE_FULL;
                        } else {
                            return TYPE_IMAGE_LEFT;
                        }
                    case "location":
                        if (isThread && position == 0) {
                            return TYPE_LOCATION_FULL;
                        } else {
                            return TYPE_LOCATION_LEFT;
                        }
                    case "invitation_reply_message":
                        return TYPE_REPLY_MESSAGE_LEFT;
                    default:
                        return TYPE_TEXT_LEFT;
                }
            }
        } else {
            return TYPE_TEXT_LEFT;
        }
    }

    /**
     * Returns the live set, not a copy; it keeps growing as location holders are created.
     */
    public HashSet<MapView> getMaps() {
        return mMaps;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Each case inflates a layout without attaching it to the parent, then wraps it in the
        // holder class that the matching bindDataFor method casts to.
        switch (viewType) {
            case TYPE_TEXT_RIGHT:
                view = LayoutInflater
                        .from(activity)
                        .inflate(R.layout.listview_item_chat_text_right, parent, false);
                // Detaches the inflated view if it already has a parent, so the holder always
                // receives a view that RecyclerView can attach itself.
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                return new ViewHolderForText(view);
            case TYPE_IMAGE_FULL:
                view = LayoutInflater
                        .from(activity)
                        .inflate(R.layout.listview_item_chat_image_full, parent, false);
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                return new ViewHolderForImage(view);
            case TYPE_IMAGE_RIGHT:
                view = LayoutInflater
                        .from(activity)
                        .inflate(R.layout.listview_item_chat_image_right, parent, false);
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                return new ViewHolderForImage(view);
            case TYPE_IMAGE_LEFT:
                view = LayoutInflater
                        .from(activity)
                        .inflate(R.layout.listview_item_chat_image_left, parent, false);
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                return new ViewHolderForImage(view);
            case TYPE_LOCATION_FULL:
                view = LayoutInflater
                        .from(activity)
                        .inflate(R.layout.listview_item_chat_location_full, parent, false);
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                // Location holders start their map immediately at creation, and the MapView is
                // recorded in mMaps; the map arrives later through onMapReady.
                ViewHolderForLocation viewHolderForLocationFull = new ViewHolderForLocation(view);
                viewHolderForLocationFull.initializeMapView();
                mMaps.add(viewHolderForLocationFull.mapView);
                return viewHolderForLocationFull;
            case TYPE_LOCATION_RIGHT:
                view = LayoutInflater
                        .from(activity)
                        .inflate(R.layout.listview_item_chat_location_right, parent, false);
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                ViewHolderForLocation viewHolderForLocationRight = new ViewHolderForLocation(view);
                viewHolderForLocationRight.initializeMapView();
                mMaps.add(viewHolderForLocationRight.mapView);
                return viewHolderForLocationRight;
            case TYPE_LOCATION_LEFT:
                view = LayoutInflater
                        .from(activity)
                        .inflate(R.layout.listview_item_chat_location_left, parent, false);
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                ViewHolderForLocation viewHolderForLocationLeft = new ViewHolderForLocation(view);
                viewHolderForLocationLeft.initializeMapView();
                mMaps.add(viewHolderForLocationLeft.mapView);
                return viewHolderForLocationLeft;
            case TYPE_REPLY_MESSAGE_RIGHT:
                view = LayoutInflater
                        .from(activity)
                        .inflate(R.layout.listview_item_chat_reply_message_right, parent, false);
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                return new ViewHolderForReplyMessage(view);
            case TYPE_REPLY_MESSAGE_LEFT:
                view = LayoutInflater
                        .from(activity)
                        .inflate(R.layout.listview_item_chat_reply_message_left, parent, false);
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                return new ViewHolderForReplyMessage(view);
            case TYPE_ANNOUNCEMENT:
                view = LayoutInflater
                        .from(activity)
                        .inflate(R.layout.listview_item_chat_announcement, parent, false);
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                return new ViewHolderForText(view);
            // The header uses the image holder only as a container; binding returns before
            // touching any of its fields.
            case TYPE_EMPTY_HEADER:
                view = LayoutInflater
                        .from(activity)
                        .inflate(R.layout.listview_item_empty_row, parent, false);
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                return new ViewHolderForImage(view);
            case TYPE_TEXT_LEFT:
            default:
                view = LayoutInflater
                        .from(activity)
                        .inflate(R.layout.listview_item_chat_text_left, parent, false);
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                return new ViewHolderForText(view);
        }
    }

    /**
     * Binding runs in three steps: resolve the message for the position, decide grouping with the
     * next data item, then pick the bind method by type and subtype.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (isHeader(position)) {
            /* Nothing to be done when the first item (padding row) is seen */
            return;
        }

        // Computed even for the thread root row, where it resolves to 0; it is the position later
        // passed to the bind methods and to the save-image listener.
        int positionInDataset = getPositionInDataset(position);
        ChatMessage chat = null;
        if (isThreadRootMessage(position)) {
            chat = threadRootMessage;
        } else if (getData() != null) {
            chat = getData().get(positionInDataset);
        }

        if (chat != null) {
            // Grouping is never done inside a thread. Outside one, the row hides its author row
            // when the next data item has the same author, is not a thread preview, lies within
            // AGGREGATION_INTERVAL, and this message is not featured.
            boolean aggregate = false;
            // check if this and the next chat messages are to be aggregated
            if (!isThread && positionInDataset < getItemCount() - 2) {
                try {
                    // Reading positionInDataset + 1 can fail at the end of the data or on a null
                    // author ID; any such exception just leaves the row ungrouped.
                    ChatMessage olderMessage = getData().get(positionInDataset + 1);
                    if (!olderMessage.isThreadLastMessage() && !chat.isFeatured()
                            && chat.getAuthorId().equals(olderMessage.getAuthorId()) &&
                            chat.getTimestamp() - olderMessage.getTimestamp() < AGGREGATION_INTERVAL) {
                        aggregate = true;
                    }
                } catch (Exception ignored) {
                }
            }

            /* Based on the chat type, pick the proper bind method. */
            try {
                // The type and subtype checks mirror getItemViewType, so the cast below normally
                // matches the holder created for this position.
                if ("announcement".equals(chat.getType())) {
                    bindDataForAnnouncement(chat, (ViewHolderForText) holder);
                } else {
                    switch (chat.getSubtype()) {
                        case "image":
                            bindDataForImage(chat, (ViewHolderForImage) holder, positionInDataset, aggregate);
                            break;
                        case "location":
                            bindDataForLocation(chat, (ViewHolderForLocation) holder, positionInDataset, aggregate);
                            break;
                        case "invitation_reply_message":
                            bindDataForReplyMessage(chat, (ViewHolderForReplyMessage) holder, positionInDataset, aggregate);
                            break;
                        default:
                            bindDataForText(chat, (ViewHolderForText) holder, positionInDataset, aggregate);
                            break;
                    }
                }
            } catch (ClassCastException ignored) {
                /* A holder of an unexpected type is left unbound instead of crashing the app. */
            }
        }
    }

    /**
     * Only adapter position 0 can be the header, and only when showHeader is set.
     */
    private boolean isHeader(int position) {
        return (showHeader && position == 0);
    }

    /**
     * The root message occupies the first slot after the header: position 1 with a header,
     * position 0 without.
     */
    private boolean isThreadRootMessage(int position) {
        return threadRootMessage != null &&
                ((showHeader && position == 1) || (!showHeader && position == 0));
    }

    /**
     * Subtracts the header and root slots from the adapter position, clamping to 0. With header
     * and root, position 5 maps to data index 3, while positions 0 and 1 both map to 0.
     */
    private int getPositionInDataset(int position) {
        // Compute the position in data. Subtract one if showing header.
        int positionInData = 0;
        if (showHeader) {
            positionInData += 1;
        }
        /* If this is a thread, subtract one more for the root message. */
        if (threadRootMessage != null) {
            positionInData += 1;
        }

        if (position >= positionInData) {
            positionInData = position - positionInData;
        } else {
            positionInData = 0;
        }
        return positionInData;
    }

    /**
     * Base holder for every layout. Any view ID missing from a layout leaves its field null, which
     * is why bindData checks most of them. author, authorRow, status and container are used
     * without checks, so every layout bound through bindData must contain them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View container;
        View threadIndentation;
        SimpleDraweeView image;
        View avatarPlaceholder;
        FullAvatar avatar;
        TextView author;
        View authorRow;
        TextView status;
        TextView message;
        View divider;
        TextView topicName;
        TextView threadSeeReplies;
        View presenceStatus;
        View readStatus;
        TextView readStatusText;
        ImageView readStatusIcon;
        LinearLayout readAvatarList;
        MapView mapView;
        AutoGridLayout reactionList;
        ImageView featuredStar;

        public ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            threadIndentation = itemView.findViewById(R.id.thread_indentation);
            divider = itemView.findViewById(R.id.divider);
            image = itemView.findViewById(R.id.image);
            avatarPlaceholder = itemView.findViewById(R.id.avatar_placeholder);
            avatar = itemView.findViewById(R.id.avatar);
            author = itemView.findViewById(R.id.author);
            authorRow = itemView.findViewById(R.id.author_row);
            status = itemView.findViewById(R.id.status);
            message = itemView.findViewById(R.id.message);
            threadSeeReplies = itemView.findViewById(R.id.thread_see_replies);
            topicName = itemView.findViewById(R.id.topic_name);
            presenceStatus = itemView.findViewById(R.id.presence_status);
            readStatus = itemView.findViewById(R.id.read_status);
            readStatusText = itemView.findViewById(R.id.read_status_text);
            readStatusIcon = itemView.findViewById(R.id.read_status_icon);
            readAvatarList = itemView.findViewById(R.id.avatar_list);
            mapView = itemView.findViewById(R.id.map);
            reactionList = itemView.findViewById(R.id.reactions_list);
            featuredStar = itemView.findViewById(R.id.featured_star);
        }
    }

    /**
     * Text and announcement rows; adds the link preview list and the thread reply counter.
     */
    private class ViewHolderForText extends ViewHolder {
        LinearLayout linksList;
        View threadReplyCount;
        TextView threadReplyCountText;

        ViewHolderForText(View itemView) {
            super(itemView);
            linksList = itemView.findViewById(R.id.links_list);
            threadReplyCount = itemView.findViewById(R.id.thread_reply_count);
            threadReplyCountText = itemView.findViewById(R.id.thread_reply_count_text);
        }
    }

    /**
     * Image rows; mediaPlaceholder is resized in bindDataForImage to keep the picture's
     * orientation.
     */
    private class ViewHolderForImage extends ViewHolder {
        View mediaPlaceholder;

        ViewHolderForImage(View itemView) {
            super(itemView);
            mediaPlaceholder = itemView.findViewById(R.id.media_placeholder);
        }
    }


    /**
     * Receives its GoogleMap asynchronously; until onMapReady has run, map stays null and
     * bindDataForLocation only stores the location in the MapView tag.
     */
    public class ViewHolderForLocation extends ViewHolder
            implements OnMapReadyCallback {

        /**
         * Null until onMapReady; bindDataForLocation checks it before moving the camera or setting
         * click listeners.
         */
        public GoogleMap map;

        ViewHolderForLocation(View itemView) {
            super(itemView);
        }

        /**
         * Handles both orders of events: if the row was bound before the map was ready, the
         * location left in the MapView tag by bindDataForLocation is applied here.
         */
        @Override
        public void onMapReady(GoogleMap googleMap) {
            MapsInitializer.initialize(activity);
            map = googleMap;
            // The tag holds the LatLng of the message most recently bound to this holder, or null
            // if none has been bound yet.
            LatLng location = (LatLng) mapView.getTag();
            if (location != null) {
                // Moves the camera to the location at zoom 15, clears markers left by a previously
                // bound message, adds one pin and selects the normal map type.
                setMapLocation(map, location);
            }
        }

        /**
         * Initialize the google map view
         */
        void initializeMapView() {
            // The MapView must receive onCreate before getMapAsync; this holder itself is the
            // ready callback, so the map ends up in its map field.
            if (mapView != null) {
                // Initialise the MapView
                mapView.onCreate(null);
                // Set the map ready callback to receive the GoogleMap object
                mapView.getMapAsync(this);
            }
        }
    }

    /**
     * RSVP reply rows; adds the event name, flyer image and RSVP status text to the base views.
     */
    private class ViewHolderForReplyMessage extends ViewHolder {

        TextView rsvpStatus;
        TextView eventName;
        ImageView flyer;
        View flyerHolder;
        View threadReplyCount;
        TextView threadReplyCountText;

        ViewHolderForReplyMessage(View itemView) {
            super(itemView);
            rsvpStatus = itemView.findViewById(R.id.rsvp_status);
            eventName = itemView.findViewById(R.id.event_name);
            flyer = itemView.findViewById(R.id.flyer);
            flyerHolder = itemView.findViewById(R.id.flyer_holder);
            threadReplyCount = itemView.findViewById(R.id.thread_reply_count);
            threadReplyCountText = itemView.findViewById(R.id.thread_reply_count_text);
        }
    }

    /**
     * Method for binding chat message details.
     *
     * @param chat     chat message to show
     * @param holder   holder to update
     * @param position position in list
     */
    private void bindData(final ChatMessage chat,
                          final ViewHolder holder, final int position,
                          final boolean aggregate) {

        // Called first by the image, location, text and reply bind methods; it resets every shared
        // view so a recycled holder shows nothing from the message it displayed before.
        if (chat == null) {
            return;
        }
        final String chatId = chat.getId();
        final String chatImageUrl = chat.getImageLargeUrl();

        // If there is no author, make an API call to populate the data.
        final User author = chat.getAuthor();
        // A missing author triggers a fetch by message ID; meanwhile the row shows "???" and an
        // empty avatar until a later bind finds the author.
        if (author == null) {
            Api.findChatAuthor(chatId, activity);
        }

        // The dot is active only when presence is set and contains the author's ID; a null author
        // or null set shows it inactive.
        if (holder.presenceStatus != null) {
            if (author != null && this.presence != null && presence.contains(author.getId())) {
                holder.presenceStatus.setBackgroundResource(R.drawable.disc_active_status);
            } else {
                holder.presenceStatus.setBackgroundResource(R.drawable.disc_inactive_status);
            }
        }

        // Compares against the signed-in user's ID; this flag gates the read receipt section and,
        // outside the featured screen, the delete action.
        boolean isAuthorMe = author != null && author.getId().equals(
                AuthUtils.get(activity).getAuthUserId());

        /* Configure main elements. If it is aggregated to the previous chat, don't display it,
         as it is shown by the upper message.
         */
        holder.authorRow.setVisibility(View.VISIBLE);
        holder.author.setVisibility(View.VISIBLE);
        holder.avatarPlaceholder.setVisibility(View.VISIBLE);
        // Every header view is made visible first and hidden only here, so a recycled row that was
        // grouped before does not stay hidden.
        if (aggregate && !chat.isThreadLastMessage()) {
            holder.authorRow.setVisibility(View.GONE);
            holder.author.setVisibility(View.GONE);
            holder.avatarPlaceholder.setVisibility(View.GONE);
        } else {
            if (author != null) {
                holder.author.setText(author.getFullname());
                holder.avatar.configureUser(author.getFullname(), author.isAppUser(),
                        author.getAvatarUrl());
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Show author user details
                        ProfileActivity.startUsing(activity, author.getId());
                    }
                });
            } else {
                holder.author.setText("???");
                holder.avatar.configureEmpty();
                holder.avatar.setOnClickListener(null);
            }
        }

        /* Configure thread-related elements */
        if (holder.threadIndentation != null && holder.threadSeeReplies != null) {
            // Thread previews outside a thread show the indentation and a replies link; with
            // exactly one reply it reads as a plain reply, otherwise as see all replies.
            if (!isThread && chat.isThreadLastMessage()) {
                // Configure elements for threads replies preview
                holder.avatarPlaceholder.setVisibility(View.GONE);
                holder.threadIndentation.setVisibility(View.VISIBLE);

                if (chat.getReplyCount() == 1) {
                    holder.threadSeeReplies.setText(R.string.reply);
                } else {
                    holder.threadSeeReplies.setText(R.string.see_all_replies);
                }
                holder.threadSeeReplies.setVisibility(View.VISIBLE);
            } else {
                if (holder.threadIndentation != null) {
                    holder.threadIndentation.setVisibility(View.GONE);
                    holder.threadSeeReplies.setVisibility(View.GONE);
                }
            }
        }

        /* Clear on-click listeners */
        if (holder.message != null) {
            // Listeners from the previous binding of this recycled holder are removed before new
            // ones are attached below.
            holder.message.setOnClickListener(null);
        }
        if (holder.image != null) {
            holder.image.setOnClickListener(null);
        }
        holder.author.setOnClickListener(null);
        holder.status.setOnClickListener(null);
        holder.container.setOnClickListener(null);

        /* Configure message status footer */
        String statusText = null;
        // Status codes: STATUS_NOT_SENT is a send error, STATUS_PENDING_LOCATION is a location still being resolved, and STATUS_SENDING, STATUS_PENDING_IMAGE and STATUS_PENDING_IMAGE_PROCESSED
        // are still sending. Any other value shows the date, and long press acts only on STATUS_SENT.
        switch (chat.getStatus()) {
            // The error suffix is appended to the author text in red; only the appended span is
            // colored.
            case ChatMessage.STATUS_NOT_SENT: // error
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(" - ");
                int start = ssb.length();
                ssb.append(activity.getString(R.string.error_send_message));
                ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.red_chat_error)),
                        start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Appended, not set: the author name from above stays in front of the status
                // suffix.
                holder.author.append(ssb);
                break;
            case ChatMessage.STATUS_PENDING_LOCATION: // processing location
                statusText = activity.getString(R.string.retrieving_location);
                holder.status.setTextColor(ContextCompat.getColor(activity, R.color.textColorSecondary));
                break;
            case ChatMessage.STATUS_SENDING:
            case ChatMessage.STATUS_PENDING_IMAGE: // processing image
            case ChatMessage.STATUS_PENDING_IMAGE_PROCESSED: // processing other file
                holder.author.append(" - " + activity.getString(R.string.sending));
                break;
            default: // other messages show their date
                // Inside a thread, and for thread previews, the date shown is the thread timestamp
                // instead of the message timestamp.
                holder.author.append(" - " + DateUtils.formatDateForChat(activity,
                        (isThread || chat.isThreadLastMessage()) ? chat.getThreadRealTimestamp()
                                : chat.getTimestamp()));
                break;
        }

        // Only the pending-location case sets statusText, so every other status hides the separate
        // status line.
        if (statusText != null) {
            holder.status.setText(statusText);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }

        /* Create view click listener */
        View.OnClickListener viewClickListener = new View.OnClickListener() {
            // Reads the adapter position at click time rather than using the bound position, so
            // the value stays current after items move.
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onClick(view, chatId, holder.getAdapterPosition());
                }
            }
        };

        /* Attach view click listener. */
        if (holder.message != null) {
            holder.message.setOnClickListener(viewClickListener);
        }
        if (holder.image != null) {
            holder.image.setOnClickListener(viewClickListener);
        }
        if (holder.threadSeeReplies != null) {
            holder.threadSeeReplies.setOnClickListener(viewClickListener);
        }
        holder.author.setOnClickListener(viewClickListener);
        holder.status.setOnClickListener(viewClickListener);
        holder.container.setOnClickListener(viewClickListener);

        /* Configure read status */
        if (holder.readAvatarList != null)
            holder.readAvatarList.removeAllViews();
        // Read state is shown only on the current user's own messages: STATUS_UNREAD means unread and STATUS_READ means
        // read.
        if (isAuthorMe && chat.getReadStatus() == ChatMessage.STATUS_UNREAD) {
            // message is unread
            holder.readStatusIcon.setColorFilter(ContextCompat.getColor(activity, R.color.gray_chateau));
            // Unread own messages show a gray icon and unread text; read own messages get a green
            // icon plus up to 12 reader avatars.
            holder.readStatusText.setText(R.string.unread);
            holder.readStatus.setVisibility(View.VISIBLE);
        } else if (isAuthorMe && chat.getReadStatus() == ChatMessage.STATUS_READ) {
            // message is read
            holder.readStatusIcon.setColorFilter(ContextCompat.getColor(activity, R.color.shamrock));
            holder.readStatusText.setText(R.string.read);
            // Show avatars of all that read
            if (chat.getMembersWhoRead() != null && chat.getMembersWhoRead().size() > 0
                    && holder.readAvatarList != null) {
                // Avatars are 18dp squares with a negative 5dp right margin, so neighbors overlap.
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(LayoutUtils.dpToPx(activity, 18),
                                LayoutUtils.dpToPx(activity, 18));
                params.setMargins(0, 0, -LayoutUtils.dpToPx(activity, 5), 0);

                // Max 12 views
                if (chat.getMembersWhoRead().size() > 12) {
                    // With more than 12 readers a counter avatar goes first; 15 readers shows "+3"
                    // followed by 12 reader avatars.
                    FullAvatar moreAvatar = new FullAvatar(activity);
                    moreAvatar.setLayoutParams(params);
                    moreAvatar.setType(Avatar.SIMPLE_STROKE);
                    moreAvatar.setManualText("+" + (chat.getMembersWhoRead().size() - 12));
                    moreAvatar.setBackgroundColor(ContextCompat.getColor(activity, R.color.persimmon));
                    moreAvatar.setPhoto(null);
                    moreAvatar.setTextSizeInSp(6);
                    holder.readAvatarList.addView(moreAvatar);
                }

                // Counts added avatars and stops at 12, so with 12 or fewer readers all are shown.
                int index = 0;
                for (ChatGroupMember member : chat.getMembersWhoRead()) {
                    if (index < 12) {
                        FullAvatar memberAvatar = new FullAvatar(activity);
                        memberAvatar.setLayoutParams(params);
                        memberAvatar.configureSimpleUser(member.getFullname(), member.getAvatarUrl());
                        memberAvatar.setTextSizeInSp(6);
                        holder.readAvatarList.addView(memberAvatar);
                    } else {
                        break;
                    }
                    index++;
                }
            }
            holder.readStatus.setVisibility(View.VISIBLE);
        } else {
            // hide
            holder.readStatus.setVisibility(View.GONE);
        }

        /* Configure long press actions, depending on success status */
        View.OnLongClickListener viewLongClickListener = null;
        // Only messages with STATUS_SENT get long-press actions. A null listener also clears one left
        // by a recycled row.
        if (chat.getStatus() == ChatMessage.STATUS_SENT) {
            // Built only for sent messages; for any other status the null listener set below
            // removes long-press handling on the reused views.
            viewLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Delete is offered to the event host, the community admin, or the author
                    // outside the featured screen. In a thread it is never offered for the root
                    // message.
                    ChatActionsBottomSheet.newInstance(
                            activity, chat.getSubtype(), chat.getContent(),
                            (isEventHost || ((isAuthorMe && !isFeaturedScreen) || isCommunityAdmin))
                                    && (!isThread || chat != threadRootMessage),
                            isCommunityAdmin, chat.isFeatured(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Passes the image URL and the data position captured at bind
                                    // time.
                                    if (saveImageListener != null) {
                                        saveImageListener.onClick(null, chatImageUrl, position);
                                    }
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Posts the opposite of the current featured flag, so the same
                                    // action both features and unfeatures.
                                    if (chat.isFeatured()) {
                                        EventBus.getDefault().post(new ShouldFeatureMessage(false, chatId));
                                    } else {
                                        EventBus.getDefault().post(new ShouldFeatureMessage(true, chatId));
                                    }
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    deleteMessage(chatId, chat);
                                }
                            }).show(activity.getSupportFragmentManager(), "chat_actions");
                    // Returns true, so the long press is reported as consumed.
                    return true;
                }
            };
        }

        /* Attach view long click listener */
        if (holder.message != null) {
            // The same listener, possibly null, goes on message, image, map and container so all
            // of them behave alike on long press.
            holder.message.setOnLongClickListener(viewLongClickListener);
        }
        if (holder.image != null) {
            holder.image.setOnLongClickListener(viewLongClickListener);
        }
        if (holder.mapView != null) {
            holder.mapView.setOnLongClickListener(viewLongClickListener);
        }
        holder.container.setOnLongClickListener(viewLongClickListener);

        /* Configure and bind reactions */
        if (holder.reactionList != null) {

            // Rebuilt on every bind: the add-reaction button first, then one view per existing
            // reaction.
            holder.reactionList.removeAllViews();

            // The add button opens the emoji picker; a chosen emoji is reported for this message
            // with shouldAdd set to true.
            ReactionView addReactionView = new ReactionView(activity, new ReactionClickListener() {
                @Override
                public void onClick(View view, final String ownerId, String emptyMessage, boolean isEmptyParam) {
                    ReactionPickerDialog.newInstance(new IDClickListener() {
                        @Override
                        public void onClick(View view, String emojiName, int position) {
                            if (reactionClickListener != null) {
                                reactionClickListener.onClick(view, chatId, emojiName, true);
                            }
                        }
                    }).show(activity.getSupportFragmentManager(), "reactionPickerDialog");
                }
            });
            holder.reactionList.addView(addReactionView);

            // Existing reactions forward the message ID, emoji and add/remove flag chosen by the
            // reaction view.
            if (chat.getReactions() != null) {
                for (ChatReaction reaction : chat.getReactions()) {
                    ReactionView reactionView = new ReactionView(activity, reaction,
                            new ReactionClickListener() {
                                @Override
                                public void onClick(View view, String messageId, String emojiName, boolean shouldAdd) {
                                    if (reactionClickListener != null) {
                                        reactionClickListener.onClick(view, messageId, emojiName, shouldAdd);
                                    }
                                }
                            });
                    holder.reactionList.addView(reactionView);
                }
            }
        }

        /* Configure featured screen */
        if (isFeaturedScreen) {
            // On the featured screen each row gets a divider, a topic line and a reply counter;
            // elsewhere the divider and topic line are hidden.
            if (holder.divider != null) {
                holder.divider.setVisibility(View.VISIBLE);
            }
            if (holder.topicName != null) {
                // The label text is followed by the topic name, and only the topic part is
                // colored; a missing topic shows "???".
                SpannableStringBuilder spb = new SpannableStringBuilder();
                spb.append(activity.getString(R.string.message_in)).append(" ");
                int topicStart = spb.length();
                if (TextUtils.safeNullCheck(chat.getTopicName())) {
                    spb.append(chat.getTopicName());
                } else {
                    spb.append("???");
                }
                spb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.textColorAccent)),
                        topicStart, spb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.topicName.setText(spb);
                holder.topicName.setVisibility(View.VISIBLE);
            }
            if (holder.threadSeeReplies != null) {
                // Uses the plural resource for a positive count, for example 3 replies; with none
                // it shows the plain reply text.
                if (chat.getReplyCount() > 0) {
                    holder.threadSeeReplies.setText(activity.getResources()
                            .getQuantityString(R.plurals.numberOfReplies, chat.getReplyCount(), chat.getReplyCount()));
                } else {
                    holder.threadSeeReplies.setText(R.string.reply);
                }
                holder.threadSeeReplies.setVisibility(View.VISIBLE);
            }
        } else {
            if (holder.divider != null) {
                holder.divider.setVisibility(View.GONE);
            }
            if (holder.topicName != null) {
                holder.topicName.setVisibility(View.GONE);
            }
        }

        /* Configure star icon */
        if (chat.isFeatured() && holder.featuredStar != null) {
            // The star follows the featured flag on every bind, so recycled rows drop a stale
            // star.
            holder.featuredStar.setVisibility(View.VISIBLE);
        } else if (holder.featuredStar != null) {
            holder.featuredStar.setVisibility(View.GONE);
        }
    }

    /**
     * Method for binding announcement details.
     *
     * @param chat   chat message to show
     * @param holder holder to update
     */
    private void bindDataForAnnouncement(final ChatMessage chat, final ViewHolderForText holder) {
        /* Show the announcement text with its links made clickable. */
        TextUtils.setTextAndLinkify(chat.getContent(), holder.message, 15, activity);
    }

    /**
     * Method for binding a message with an attached image.
     *
     * @param chat     chat message to show
     * @param holder   holder to update
     * @param position position in list
     */
    private void bindDataForImage(final ChatMessage chat,
                                  final ViewHolderForImage holder,
                                  final int position,
                                  final boolean aggregate) {

        // Shared views are bound first; everything below only adjusts the image.
        bindData(chat, holder, position, aggregate);

        /* Change opacity while sending. */
        if (chat.getStatus() == ChatMessage.STATUS_PENDING_IMAGE || chat.getStatus() == ChatMessage.STATUS_PENDING_IMAGE_PROCESSED || chat.getStatus() == ChatMessage.STATUS_NOT_SENT) {
            // Images still pending or failed to send are drawn at half opacity; all other statuses
            // restore full opacity.
            holder.image.setAlpha(.5f);
        } else {
            holder.image.setAlpha(1f);
        }

        /* Only configure the displayed image if the newly displayed entry would effectively bring
            a different image, e.g. if switching from received to sent image. */
        if (holder.image.getTag() == null || !holder.image.getTag().equals(chat.getImageLargeUrl())) {
            // The URL stored as tag lets a rebind with the same image skip reloading; alpha and
            // the fullscreen click below are still reapplied on every bind.
            holder.image.setTag(chat.getImageLargeUrl());

            /* Set final image size based on actual size of image. If none is set, use threshold. */
            float finalImageRatio = DEFAULT_MEDIA_RATIO;
            // A message with both sizes positive uses their ratio; 800 by 600 gives about 1.33.
            if (chat.getImageWidth() > 0 && chat.getImageHeight() > 0) {
                finalImageRatio = (float) chat.getImageWidth() / chat.getImageHeight();
            }
            // Full mode raises portrait ratios to 1, so a 600 by 800 image (0.75) is shown square
            // instead of taller than wide.
            if (isThread && position == 0) {
                /* Special case for images in full mode - Fit on screen. */
                finalImageRatio = Math.max(1f, finalImageRatio);
            } else if (holder.mediaPlaceholder != null) {
                /* Configure placeholder to preserve orientation of picture (landscape vs portrait). */
                if (finalImageRatio > 1) {
                    // Landscape keeps full width and scales height; with maxMediaSize 300 and
                    // ratio 1.5 the placeholder becomes 300 by 200. Portrait 0.75 gives 225 by
                    // 300.
                    resizeView(holder.mediaPlaceholder, maxMediaSize, (int) (maxMediaSize / finalImageRatio));
                } else {
                    resizeView(holder.mediaPlaceholder, (int) (maxMediaSize * finalImageRatio), maxMediaSize);
                }
            }
            // The drawee keeps this width-to-height ratio when laying out the image.
            holder.image.setAspectRatio(finalImageRatio);

            /* Pass final image to Fresco */
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(chat.getImageLargeUrl())
                    .setAutoPlayAnimations(true)
                    .build();
            // The controller loads the large image URL and starts animated images automatically.
            holder.image.setController(controller);
            holder.image.setVisibility(View.VISIBLE);

            /* Show media placeholder */
            if (holder.mediaPlaceholder != null) {
                holder.mediaPlaceholder.setVisibility(View.VISIBLE);
            }
        }

        /* In threads and thread previews, a click opens the image fullscreen */
        if (isThread || chat.isThreadLastMessage()) {
            // This replaces the generic click listener set in bindData, so in threads and previews
            // an image click opens the fullscreen viewer instead of notifying clickListener.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FullscreenImageActivity.startUsing(activity, chat.getImageLargeUrl(),
                            chat.getImageThumbnailUrl());
                }
            });
        }
    }

    /**
     * Method for binding a message with an attached location.
     *
     * @param chat     chat message to show
     * @param holder   holder to update
     * @param position position in list
     */
    private void bindDataForLocation(final ChatMessage chat,
                                     final ViewHolderForLocation holder,
                                     final int position,
                                     final boolean aggregate) {

        // Checked here as well because chat.getId is read before bindData runs its own null check.
        if (chat == null) {
            return;
        }
        final String chatId = chat.getId();

        // Shared views are bound before the map so the long-press listener reaches the MapView
        // too.
        bindData(chat, holder, position, aggregate);

        // STATUS_PENDING_LOCATION means the location is still being resolved, so there is nothing to show on the
        // map yet.
        if (chat.getStatus() == ChatMessage.STATUS_PENDING_LOCATION) {
            // Hide map
            holder.mapView.setVisibility(View.GONE);
        } else {
            holder.mapView.setVisibility(View.VISIBLE);
            // Stored as the MapView tag so onMapReady can apply it if the map is not ready yet.
            final LatLng location = new LatLng(chat.getLatitude(), chat.getLongitude());
            holder.mapView.setTag(location);
            // Only a ready map is moved now; the map toolbar and click handling are set up only on
            // this path.
            if (holder.map != null) {
                setMapLocation(holder.map, location);

                /* Outside of threads, forward map clicks to the click listener */
                if (!isThread && !chat.isThreadLastMessage()) {
                    // Outside threads and previews the map toolbar is turned off and a map click
                    // goes to clickListener with the current adapter position; otherwise the map
                    // click listener is removed.
                    holder.map.getUiSettings().setMapToolbarEnabled(false);
                    holder.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng point) {
                            if (clickListener != null) {
                                clickListener.onClick(null, chatId, holder.getAdapterPosition());
                            }
                        }
                    });
                } else {
                    holder.map.setOnMapClickListener(null);
                }
            }
        }
    }

    /**
     * Method for binding a message with simple text.
     *
     * @param chat     chat message to show
     * @param holder   holder to update
     * @param position position in list
     */
    private void bindDataForText(final ChatMessage chat,
                                 final ViewHolderForText holder,
                                 final int position,
                                 final boolean aggregate) {

        // Shared views first, then message text with links made clickable.
        bindData(chat, holder, position, aggregate);

        // Same linkify call as announcements and replies but without the 15 argument those pass.
        TextUtils.setTextAndLinkify(chat.getContent(), holder.message, activity);

        // Configure links preview
        holder.linksList.removeAllViews();
        // Previews are rebuilt from scratch on every bind, one UnfurledLinkView per link; no links
        // hides the list.
        if (chat.getLinks() != null && chat.getLinks().size() > 0) {
            for (ChatMessageLink link : chat.getLinks()) {
                UnfurledLinkView linkView = new UnfurledLinkView(activity, link);
                holder.linksList.addView(linkView);
            }
            holder.linksList.setVisibility(View.VISIBLE);
        } else {
            holder.linksList.setVisibility(View.GONE);
        }

        // The message is root of a thread
        if (isThread && chat.isThreadRoot() && chat.getReplyCount() > 0) {
            // Only a thread root shown inside a thread and with at least one reply shows the
            // counter, for example 4 replies.
            holder.threadReplyCountText.setText(activity.getResources()
                    .getQuantityString(R.plurals.numberOfReplies, chat.getReplyCount(), chat.getReplyCount()));
            holder.threadReplyCount.setVisibility(View.VISIBLE);
        } else {
            holder.threadReplyCount.setVisibility(View.GONE);
        }
    }

    /**
     * Method for binding a message pointing to an RSVP request.
     *
     * @param chat     chat message to show
     * @param holder   holder to update
     * @param position position in list
     */
    private void bindDataForReplyMessage(final ChatMessage chat,
                                         final ViewHolderForReplyMessage holder,
                                         final int position,
                                         final boolean aggregate) {

        // Event and invitation data come from the local Realm; anything missing is requested from
        // the API once and shown on a later bind.
        bindData(chat, holder, position, aggregate);

        TextUtils.setTextAndLinkify(chat.getContent(), holder.message, 15, activity);

        // Init and get Realm instance
        holder.flyerHolder.setVisibility(View.GONE);
        // Event name, flyer and RSVP status start hidden and are shown only when their data is
        // found below.
        holder.eventName.setVisibility(View.GONE);
        holder.rsvpStatus.setVisibility(View.GONE);
        // This Realm instance is opened for the lookups in this method and closed again before the
        // reply counter is set.
        Realm realm = Realm.getDefaultInstance();

        // --- Retrieve RSVP request and configure/fetch in background ---
        Event event = Event.findById(chat.getReplyMessageEventId(), realm);
        // The event is shown only when it has a flyer; otherwise its ID is requested from the API,
        // unless requested before.
        if (event != null && event.getFlyer() != null) {
            holder.eventName.setText(event.getName());
            holder.eventName.setVisibility(View.VISIBLE);

            holder.flyerHolder.setVisibility(View.VISIBLE);
            try {
                // Any exception from loading the flyer image is swallowed, leaving the flyer area
                // empty.
                Glide.with(activity).load(event.getFlyer().getFinalFlyerUrl()).into(holder.flyer);
            } catch (Exception ignored) {
            }

            holder.flyerHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventDetailsActivity.startUsing(activity, chat.getReplyMessageEventId());
                }
            });
        } else if (alreadyFetched.add(chat.getReplyMessageEventId())) {
            // Runs only for an event ID not yet in alreadyFetched, since the add in the condition
            // returns false for repeats.
            Api.getEvent(chat.getReplyMessageEventId(), activity);
        }
        // The invitation is looked up by its server ID; when absent it is requested once, using
        // both the event and invitation IDs.
        Invitation invitation = Invitation.findByServerId(
                chat.getReplyMessageInvitationId(), realm);
        if (invitation != null) {
            // Show status
            holder.rsvpStatus.setVisibility(View.VISIBLE);

            // Configure text
            boolean isAuthorMe = chat.getAuthor() != null && chat.getAuthor().getId().equals(
                    AuthUtils.get(activity).getAuthUserId());
            // Used in the other-person texts; when the message author is the signed-in user,
            // first-person texts are shown instead.
            String invitedFirstname = invitation.getDisplayedFirstname();
            // Any state other than accepted or declined, including unknown values, is shown as
            // undecided.
            switch (invitation.getRsvpState()) {
                case "accepted":
                    if (isAuthorMe) {
                        holder.rsvpStatus.setText(R.string.rsvp_status_me_yes);
                    } else {
                        holder.rsvpStatus.setText(String.format(activity.getString(
                                R.string.rsvp_status_other_yes), invitedFirstname));
                    }
                    break;
                case "declined":
                    if (isAuthorMe) {
                        holder.rsvpStatus.setText(R.string.rsvp_status_me_no);
                    } else {
                        holder.rsvpStatus.setText(String.format(activity.getString(
                                R.string.rsvp_status_other_no), invitedFirstname));
                    }
                    break;
                default:
                    if (isAuthorMe) {
                        holder.rsvpStatus.setText(R.string.rsvp_status_me_undecided);
                    } else {
                        holder.rsvpStatus.setText(String.format(activity.getString(
                                R.string.rsvp_status_other_undecided), invitedFirstname));
                    }
                    break;
            }
        } else if (alreadyFetched.add(chat.getReplyMessageInvitationId())) {
            // load data from back-end
            Api.getInvitation(chat.getReplyMessageEventId(), chat.getReplyMessageInvitationId(), activity);
        }
        // Closed only after all lookups; event and invitation are not read past this point.
        realm.close();

        /* If there are replies to this thread, show the reply count. */
        if (isThread && chat.isThreadRoot() && chat.getReplyCount() > 0) {
            holder.threadReplyCountText.setText(activity.getResources()
                    .getQuantityString(R.plurals.numberOfReplies, chat.getReplyCount(), chat.getReplyCount()));
            holder.threadReplyCount.setVisibility(View.VISIBLE);
        } else {
            holder.threadReplyCount.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for confirmation, then deletes a message.
     *
     * @param messageId chat message to delete in database
     * @param chat      the message; its position is looked up on confirmation, as the list may
     *                  have changed while the dialogs were open
     */
    private void deleteMessage(final String messageId, final ChatMessage chat) {

        // Only the yes button has a handler; cancel passes null and does nothing.
        YesNoDialog.newInstance(
                R.string.message_delete_dialog_text, 0,
                R.string.yes_delete, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list is refreshed by the adapter's auto-update once the data
                        // changes.
                        if (itemDeleteListener != null && chat.isValid()) {
                            // Skipped when the message became invalid while the dialog was open;
                            // otherwise the current index of the message in the data is passed,
                            // not the index at long press.
                            itemDeleteListener.onClick(null, messageId, getData().indexOf(chat));
                        }
                    }
                }, null)
                .show(activity.getSupportFragmentManager(), "DeleteConfirmDialog");
    }

    /**
     * Resize the view in parameter.
     *
     * @param view   view to resize
     * @param width  target span width
     * @param height target span height
     */
    private void resizeView(View view, int width, int height) {
        // Non-positive sizes are ignored, leaving the old layout; with maxMediaSize 300 and ratio
        // 400, the height 300 / 400 truncates to 0, so nothing changes.
        if (view != null && width > 0 && height > 0) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Sets the width and height on the view's existing layout params, so the view must
            // already have params.
            layoutParams.width = width;
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Updates a MapView to show a given location.
     *
     * @param map      map to change
     * @param location new location to display
     */
    private static void setMapLocation(GoogleMap map, LatLng location) {
        // Zoom to the location
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15f));
        // Remove pins of previously shown messages
        map.clear();
        // Adding a pin to the location
        map.addMarker(new MarkerOptions().position(location)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_filled_pink_36dp)));
        // Use the normal map type
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }
}
