/*
 * Shows a Realm-backed activity feed in a RecyclerView, one row per FeedItem, with one extra
 * footer row appended whenever the data is not empty. getItemViewType reports each item's own type
 * code, onCreateViewHolder maps that code to a layout and holder class, and onBindViewHolder maps
 * it again to a bindDataFor method that casts the holder and fills it. The binders build styled
 * text with SpannableStringBuilder, load flyers with Glide and photos through drawee views, and
 * set click listeners that open other activities by event, user, group or medium id. The footer
 * asks Api for the next page of the feed. The activity and the photo click listener given to the
 * constructor are shared by every binder.
 */
package io.quarafen.quarafen.view.adapter;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.facebook.drawee.view.SimpleDraweeView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.FeedPhotoClickListener;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.FeedChat;
import io.quarafen.quarafen.model.FeedItem;
import io.quarafen.quarafen.model.FeedUser;
import io.quarafen.quarafen.model.Medium;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.FontCache;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.SocialUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.ChatActivity;
import io.quarafen.quarafen.view.activity.EditEventDescriptionActivity;
import io.quarafen.quarafen.view.activity.EventDetailsActivity;
import io.quarafen.quarafen.view.activity.EventGuestListActivity;
import io.quarafen.quarafen.view.activity.EventPhotosActivity;
import io.quarafen.quarafen.view.activity.GroupProfileActivity;
import io.quarafen.quarafen.view.activity.MediumCommentsActivity;
import io.quarafen.quarafen.view.activity.ProfileActivity;
import io.quarafen.quarafen.view.customview.Avatar;
import io.quarafen.quarafen.view.customview.CustomTypefaceSpan;
import io.quarafen.quarafen.view.customview.FeedChatView;
import io.quarafen.quarafen.view.customview.FeedCommentView;
import io.quarafen.quarafen.view.customview.FeedPhotoView;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * All nested holders extend FeedItem.ViewHolder so one adapter type parameter covers every row
 * kind; each binder gets its concrete holder back by a cast in onBindViewHolder.
 */
public class FeedItemAdapter extends RealmRecyclerViewAdapter<FeedItem, FeedItem.ViewHolder> {

    /**
     * Serves as the Context for inflation, string lookups, Glide and every activity start, and is
     * held for the adapter's lifetime.
     */
    private FragmentActivity            activity;
    /**
     * May be null; every photo tap checks it before calling, so rows still bind and only the photo
     * taps do nothing.
     */
    private FeedPhotoClickListener      feedPhotoClickListener;

    public FeedItemAdapter(FragmentActivity activity, OrderedRealmCollection<FeedItem> data, FeedPhotoClickListener feedPhotoClickListener) {
        // The true flag is the Realm adapter's auto-update switch, so changes to the collection
        // refresh the list without manual notify calls.
        super(activity, data, true);
        this.activity = activity;
        this.feedPhotoClickListener = feedPhotoClickListener;
    }

    /**
     * Creates one holder per view type. The view type is the item's type code, or TYPE_FOOTER for
     * the extra last row.
     */
    @Override
    public FeedItem.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Several type codes share a layout: TYPE_INVITATION_ACCEPTED, TYPE_INVITATION_DECLINED, TYPE_HOST_INVITED and TYPE_COHOST_INVITED use the RSVP row; TYPE_EVENT_PHOTO and TYPE_PHOTO_LIKE use the
        // photo row; TYPE_REFERRED_FRIENDS and TYPE_REFERRED_BY use the referral row. TYPE_PROMOTED_TO_COHOST reuses the new-invite holder with its
        // own layout. Any other code gets a plain holder, which onBindViewHolder never fills.
        switch (viewType) {
            case FeedItem.TYPE_FOOTER:
                // attachToRoot is false, so the parent only supplies layout params and the view
                // comes back unattached for RecyclerView to add.
                View seeMore = LayoutInflater.from(activity).inflate(R.layout.listview_item_feed_footer, parent, false);
                // RecyclerView rejects an item view that already has a parent, so any parent is
                // removed before the holder is built; most cases below repeat this guard.
                if (seeMore.getParent() != null) {
                    ((ViewGroup) seeMore.getParent()).removeView(seeMore);
                }
                return new ViewHolderForFooter(seeMore);
            case FeedItem.TYPE_NEW_INVITE:
                View newInvite = LayoutInflater.from(activity).inflate(R.layout.listview_item_feed_new_invite, parent, false);
                if (newInvite.getParent() != null) {
                    ((ViewGroup) newInvite.getParent()).removeView(newInvite);
                }
                return new ViewHolderForNewInvite(newInvite);
            case FeedItem.TYPE_EVENT_UPDATE:
                View eventUpdate = LayoutInflater.from(activity).inflate(R.layout.listview_item_feed_event_update, parent, false);
                if (eventUpdate.getParent() != null) {
                    ((ViewGroup) eventUpdate.getParent()).removeView(eventUpdate);
                }
                return new ViewHolderForEventUpdate(eventUpdate);
            case FeedItem.TYPE_INVITATION_FAILED:
                View invitationFailed = LayoutInflater.from(activity).inflate(R.layout.listview_item_feed_invitation_failed, parent, false);
                return new ViewHolderForInvitationFailed(invitationFailed);
            case FeedItem.TYPE_INVITATION_ACCEPTED:
            case FeedItem.TYPE_INVITATION_DECLINED:
            case FeedItem.TYPE_COHOST_INVITED:
            case FeedItem.TYPE_HOST_INVITED:
                View invitationRsvped = LayoutInflater.from(activity).inflate(R.layout.listview_item_feed_invitation_rsvped, parent, false);
                if (invitationRsvped.getParent() != null) {
                    ((ViewGroup) invitationRsvped.getParent()).removeView(invitationRsvped);
                }
                return new ViewHolderForInvitationRsvped(invitationRsvped);
            case FeedItem.TYPE_EVENT_CHAT:
                View eventChat = LayoutInflater.from(activity).inflate(R.layout.listview_item_feed_event_chat, parent, false);
                if (eventChat.getParent() != null) {
                    ((ViewGroup) eventChat.getParent()).removeView(eventChat);
                }
                return new ViewHolderForEventChat(eventChat);
            case FeedItem.TYPE_EVENT_PHOTO:
            case FeedItem.TYPE_PHOTO_LIKE:
                View eventPhoto = LayoutInflater.from(activity).inflate(R.layout.listview_item_feed_event_photo, parent, false);
                if (eventPhoto.getParent() != null) {
                    ((ViewGroup) eventPhoto.getParent()).removeView(eventPhoto);
                }
                return new ViewHolderForEventPhoto(eventPhoto);
            case FeedItem.TYPE_PHOTO_COMMENT:
                View photoComment = LayoutInflater.from(activity).inflate(R.layout.listview_item_feed_photo_comment, parent, false);
                if (photoComment.getParent() != null) {
                    ((ViewGroup) photoComment.getParent()).removeView(photoComment);
                }
                return new ViewHolderForPhotoComment(photoComment);
            case FeedItem.TYPE_PROMOTED_TO_COHOST:
                View promotedToCohost = LayoutInflater.from(activity).inflate(R.layout.listview_item_feed_promoted_to_cohost, parent, false);
                if (promotedToCohost.getParent() != null) {
                    ((ViewGroup) promotedToCohost.getParent()).removeView(promotedToCohost);
                }
                return new ViewHolderForNewInvite(promotedToCohost); // Use the same view holder
            case FeedItem.TYPE_REFERRED_FRIENDS:
            case FeedItem.TYPE_REFERRED_BY:
                View referredFriends = LayoutInflater.from(activity).inflate(R.layout.listview_item_feed_referred_friends, parent, false);
                if (referredFriends.getParent() != null) {
                    ((ViewGroup) referredFriends.getParent()).removeView(referredFriends);
                }
                return new ViewHolderForReferredFriends(referredFriends);
            case FeedItem.TYPE_GROUP_MEMBER:
                View groupMember = LayoutInflater.from(activity).inflate(R.layout.listview_item_feed_group_member, parent, false);
                if (groupMember.getParent() != null) {
                    ((ViewGroup) groupMember.getParent()).removeView(groupMember);
                }
                return new ViewHolderForGroupMember(groupMember);
            default:
                View unknown = LayoutInflater.from(activity).inflate(R.layout.listview_item_feed_unknown, parent, false);
                if (unknown.getParent() != null) {
                    ((ViewGroup) unknown.getParent()).removeView(unknown);
                }
                return new FeedItem.ViewHolder(unknown);
        }
    }

    /**
     * Binds the footer first, by position, and then data rows by type code. A holder that does not
     * match its type is left unbound instead of crashing the list.
     */
    @Override
    public void onBindViewHolder(final FeedItem.ViewHolder holder, final int position) {
        // The footer test comes before any data access, because the footer position is one past
        // the last data index and getData().get would fail there.
        if (isFooter(position)) {
            try {
                // The cast relies on getItemViewType having reported TYPE_FOOTER for this
                // position; if it fails, the exception is caught and the row is left unbound.
                final ViewHolderForFooter footerHolder = (ViewHolderForFooter) holder;
                // Each bind hides the spinner again, so a footer recycled after a tap that started
                // loading does not keep spinning.
                footerHolder.loading.setVisibility(View.GONE);
                // The flag from AuthUtils decides whether another page exists; when it is false
                // the footer row stays but shows no button.
                if (AuthUtils.get(activity).feedUpdateHasMore()) {
                    footerHolder.seeMore.setVisibility(View.VISIBLE);
                } else {
                    footerHolder.seeMore.setVisibility(View.GONE);
                }
                // OR-ing the underline flag into the current paint flags keeps any flags already
                // set, and repeating it on every rebind changes nothing.
                footerHolder.seeMoreButton.setPaintFlags(footerHolder.seeMoreButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                footerHolder.seeMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        footerHolder.seeMore.setVisibility(View.GONE);
                        footerHolder.loading.setVisibility(View.VISIBLE);
                        // The button and spinner are switched before the request starts so the
                        // user cannot tap twice. FILTER_TAIL is passed to the API as given.
                        Api.fetchActivityFeed(activity, Api.FILTER_TAIL);
                    }
                });
            } catch (ClassCastException ignored) {}
            return;
        }

        // With null data there is nothing to index, so no data row is bound.
        if (getData() == null) return;

        // The position indexes the data directly, since the footer is the only extra row and it
        // sits after the data.
        FeedItem feedItem = getData().get(position);

        try {
            // If the holder created for this view type does not match the cast a binder needs, the
            // ClassCastException below is swallowed and the row keeps whatever it showed before.
            // Types with no case here, including TYPE_FOOTER from the data and unknown codes, are not bound
            // at all.
            switch (feedItem.getType()) {
                case FeedItem.TYPE_NEW_INVITE:
                    bindDataForNewInvite(feedItem, (ViewHolderForNewInvite) holder);
                    break;
                case FeedItem.TYPE_EVENT_UPDATE:
                    bindDataForEventUpdate(feedItem, (ViewHolderForEventUpdate) holder);
                    break;
                case FeedItem.TYPE_INVITATION_FAILED:
                    bindDataForInvitationFailed(feedItem, (ViewHolderForInvitationFailed) holder);
                    break;
                case FeedItem.TYPE_INVITATION_ACCEPTED:
                case FeedItem.TYPE_INVITATION_DECLINED:
                    // RSVP types and host-invited types share a holder class but have separate
                    // binders, so the message text differs while the avatar strip is built the
                    // same way.
                    bindDataForInvitationRsvped(feedItem, (ViewHolderForInvitationRsvped) holder);
                    break;
                case FeedItem.TYPE_HOST_INVITED:
                case FeedItem.TYPE_COHOST_INVITED:
                    bindDataForHostInvited(feedItem, (ViewHolderForInvitationRsvped) holder);
                    break;
                case FeedItem.TYPE_EVENT_CHAT:
                    bindDataForEventChat(feedItem, (ViewHolderForEventChat) holder);
                    break;
                case FeedItem.TYPE_EVENT_PHOTO:
                    bindDataForEventPhoto(feedItem, (ViewHolderForEventPhoto) holder);
                    break;
                case FeedItem.TYPE_PHOTO_LIKE:
                    // TYPE_PHOTO_LIKE shares the event-photo holder but has its own binder, which
                    // shows a single medium instead of the photo list.
                    bindDataForPhotoLike(feedItem, (ViewHolderForEventPhoto) holder);
                    break;
                case FeedItem.TYPE_PHOTO_COMMENT:
                    bindDataForPhotoComment(feedItem, (ViewHolderForPhotoComment) holder);
                    break;
                case FeedItem.TYPE_PROMOTED_TO_COHOST:
                    bindDataForPromotedToCohost(feedItem, (ViewHolderForNewInvite) holder);
                    break;
                case FeedItem.TYPE_REFERRED_FRIENDS:
                case FeedItem.TYPE_REFERRED_BY:
                    bindDataForReferredFriends(feedItem, (ViewHolderForReferredFriends) holder);
                    break;
                case FeedItem.TYPE_GROUP_MEMBER:
                    bindDataForGroupMember(feedItem, (ViewHolderForGroupMember) holder);
                    break;
            }
        } catch (ClassCastException ignored) {}
    }

    @Override
    public int getItemViewType(int position) {
        // The footer row, and any row read while the data is null, reports view type TYPE_FOOTER, which
        // onCreateViewHolder maps to the footer layout. Every other row uses its item's own type
        // code as the view type, so the cases here, in onCreateViewHolder and in onBindViewHolder
        // must stay in step.
        return !isFooter(position) && getData() != null ? getData().get(position).getType() : FeedItem.TYPE_FOOTER;
    }

    @Override
    public int getItemCount() {
        // Adds one row for the footer, but only when there is data: 10 items give 11 rows, and an
        // empty collection gives 0 rows and no footer.
        return super.getItemCount() == 0 ? 0 : super.getItemCount() + 1;
    }

    private boolean isFooter(int position) {
        // The footer is the last row. With 10 items getItemCount is 11, so position 10 is the
        // footer and positions 0 to 9 are items.
        return (position == getItemCount() - 1);
    }

    /**
     * Fills a new-invite row: the inviter's avatar, name and time in the header, the flyer image,
     * and a message naming the inviter and the event. The avatar opens the inviter's profile; the
     * flyer and the action button both open the event details.
     */
    private void bindDataForNewInvite(final FeedItem feedItem, ViewHolderForNewInvite holder) {
        holder.headerAvatar.configureUser(feedItem.getUserFullname(), feedItem.isActiveUser(), feedItem.getUserPhoto());
        holder.headerAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileActivity.startUsing(activity, feedItem.getUserId());
            }
        });
        holder.headerTitle.setText(feedItem.getUserFullname());
        holder.headerTimestamp.setText(DateUtils.formatDateForFeed(activity, feedItem.getTimestamp()));
        try {
            // Any exception from starting the Glide load is ignored so the rest of the row still
            // binds; every Glide call in this adapter has the same guard.
            Glide.with(activity).load(feedItem.getFlyerUrl()).into(holder.flyerImage);
        } catch (Exception ignored) {}
        holder.flyerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventDetailsActivity.startUsing(activity, feedItem.getEventId());
            }
        });
        SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
        messageBuilder.append(feedItem.getUserFullname()).append(" ");
        messageBuilder.append(activity.getString(R.string.invited_you_to)).append(" ");
        // len marks where the event name starts, after the inviter's name, the invite phrase and
        // their spaces, so only the event name is bold. If those come to 25 characters, the bold
        // span runs from index 25 to the end.
        int len = messageBuilder.length();
        messageBuilder.append(feedItem.getEventName());
        messageBuilder.setSpan(new StyleSpan(Typeface.BOLD), len, messageBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.message.setText(messageBuilder);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventDetailsActivity.startUsing(activity, feedItem.getEventId());
            }
        });
    }

    /**
     * Fills a co-host promotion row with the new-invite holder and the same header and flyer
     * handling. It differs in the message and in the action button, which opens the event's guest
     * list instead of its details.
     */
    private void bindDataForPromotedToCohost(final FeedItem feedItem, ViewHolderForNewInvite holder) {
        holder.headerAvatar.configureUser(feedItem.getUserFullname(), feedItem.isActiveUser(), feedItem.getUserPhoto());
        holder.headerAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileActivity.startUsing(activity, feedItem.getUserId());
            }
        });
        holder.headerTitle.setText(feedItem.getUserFullname());
        holder.headerTimestamp.setText(DateUtils.formatDateForFeed(activity, feedItem.getTimestamp()));
        try {
            Glide.with(activity).load(feedItem.getFlyerUrl()).into(holder.flyerImage);
        } catch (Exception ignored) {}
        holder.flyerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventDetailsActivity.startUsing(activity, feedItem.getEventId());
            }
        });
        SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
        messageBuilder.append(feedItem.getUserFullname()).append(" ");
        messageBuilder.append(activity.getString(R.string.invited_you_to)).append(" ");
        // The bold span covers the co-host word and its trailing space. The event name after it
        // stays plain, and a blank line separates the explanatory text that follows.
        int len = messageBuilder.length();
        messageBuilder.append(activity.getString(R.string.co_host)).append(" ");
        messageBuilder.setSpan(new StyleSpan(Typeface.BOLD), len, messageBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageBuilder.append(feedItem.getEventName());
        messageBuilder.append("\n\n").append(activity.getString(R.string.co_host_feed_message));
        holder.message.setText(messageBuilder);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventGuestListActivity.startUsing(activity, feedItem.getEventId());
            }
        });
    }

    /**
     * Fills an event-update row. The header shows the event's flyer thumbnail, name and time and
     * opens its details, the message names who sent the update, and the update text itself goes in
     * its own view below.
     */
    private void bindDataForEventUpdate(final FeedItem feedItem, ViewHolderForEventUpdate holder) {
        try {
            Glide.with(activity).load(feedItem.getFlyerThumbnailUrl()).into(holder.headerPhoto);
        } catch (Exception ignored) {}
        holder.headerTitle.setText(feedItem.getEventName());
        holder.headerTimestamp.setText(DateUtils.formatDateForFeed(activity, feedItem.getTimestamp()));
        holder.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventDetailsActivity.startUsing(activity, feedItem.getEventId());
            }
        });
        SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
        // The builder is still empty, so len is 0 and the bold span covers exactly the user's full
        // name.
        int len = messageBuilder.length();
        messageBuilder.append(feedItem.getUserFullname());
        messageBuilder.setSpan(new StyleSpan(Typeface.BOLD), len, messageBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageBuilder.append(" ").append(activity.getString(R.string.sent_event_update));
        holder.message.setText(messageBuilder);
        holder.eventUpdateText.setText(feedItem.getMessage());
        // Tapping the message opens EditEventDescriptionActivity for the event, while tapping the
        // header opens its details.
        holder.message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditEventDescriptionActivity.startUsing(activity, feedItem.getEventId());
            }
        });
    }

    /**
     * Fills a failed-invitation row: the same event header as the other event rows, the item's own
     * message text, and a tap on that message that opens the event's guest list.
     */
    private void bindDataForInvitationFailed(final FeedItem feedItem, ViewHolderForInvitationFailed holder) {
        try {
            Glide.with(activity).load(feedItem.getFlyerThumbnailUrl()).into(holder.headerPhoto);
        } catch (Exception ignored) {}
        holder.headerTitle.setText(feedItem.getEventName());
        holder.headerTimestamp.setText(DateUtils.formatDateForFeed(activity, feedItem.getTimestamp()));
        holder.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventDetailsActivity.startUsing(activity, feedItem.getEventId());
            }
        });
        holder.message.setText(feedItem.getMessage());
        holder.message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventGuestListActivity.startUsing(activity, feedItem.getEventId());
            }
        });
    }

    /**
     * Fills a referral row. Besides the message chosen below, it shows the item's credits in the
     * count view and a two-part link that starts a referral by SMS.
     */
    private void bindDataForReferredFriends(final FeedItem feedItem, ViewHolderForReferredFriends holder) {
        // TYPE_REFERRED_FRIENDS shows the member count in bold Gotham, including the trailing space, before the
        // referral text. TYPE_REFERRED_BY shows a fixed string.
        if (feedItem.getType() == FeedItem.TYPE_REFERRED_FRIENDS) {
            SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
            messageBuilder.append(String.valueOf(feedItem.getGroupMembersCount())).append(" ");
            // The span runs from 0 to the current length, so it covers the count and its space;
            // the referral text appended after it keeps the default font. For 3 members the styled
            // part is "3 ".
            messageBuilder.setSpan(new CustomTypefaceSpan(FontCache.getTypeface(activity, "GothamSSm-Bold.otf")), 0, messageBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageBuilder.append(activity.getString(R.string.referred_friends_text));
            holder.message.setText(messageBuilder);
        } else {
            holder.message.setText(R.string.refer_friend_text_3);
        }
        holder.count.setText(String.valueOf(feedItem.getCredits()));
        SpannableStringBuilder linkBuilder = new SpannableStringBuilder();
        linkBuilder.append(activity.getString(R.string.referred_friends_link_1)).append(" ");
        // len marks the start of the second link part. Only that part gets the accent color and
        // the underline; the first part and the space between stay plain.
        int len = linkBuilder.length();
        linkBuilder.append(activity.getString(R.string.referred_friends_link_2));
        linkBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.textColorAccent)), len, linkBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // This span gets flag 0 while the color span uses SPAN_EXCLUSIVE_EXCLUSIVE; nothing is
        // appended afterwards, so both cover the same range.
        linkBuilder.setSpan(new UnderlineSpan(), len, linkBuilder.length(), 0);
        holder.link.setText(linkBuilder);
        holder.link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SocialUtils.referFriendsViaSms(activity);
            }
        });
    }

    /**
     * Fills an RSVP row for accepted or declined invitations: event header, a sentence naming who
     * answered, a strip of their avatars, and taps on the message or the strip that open the guest
     * list.
     */
    private void bindDataForInvitationRsvped(final FeedItem feedItem, ViewHolderForInvitationRsvped holder) {
        try {
            Glide.with(activity).load(feedItem.getFlyerThumbnailUrl()).into(holder.headerPhoto);
        } catch (Exception ignored) {}
        holder.headerTitle.setText(feedItem.getEventName());
        holder.headerTimestamp.setText(DateUtils.formatDateForFeed(activity, feedItem.getTimestamp()));
        holder.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventDetailsActivity.startUsing(activity, feedItem.getEventId());
            }
        });
        SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
        // A sorted query over the item's users, newest activity first, so the names in the
        // sentence and the first avatars belong to the most recent answers.
        RealmResults<FeedUser> users = feedItem.getUsers().where().findAllSorted("activityTimestamp", Sort.DESCENDING);
        if (users.size() > 0) {
            // Names get shorter as the count grows. One user gives the full name, two give both
            // first names joined by the "and" string, and three or more give the first name plus
            // and_n_others formatted with the rest, so 5 users format it with 4.
            switch (users.size()) {
                case 1:
                    messageBuilder.append(users.get(0).getFullname());
                    break;
                case 2:
                    messageBuilder.append(users.get(0).getFirstname()).append(" ");
                    messageBuilder.append(activity.getString(R.string.and)).append(" ");
                    messageBuilder.append(users.get(1).getFirstname());
                    break;
                default:
                    messageBuilder.append(users.get(0).getFirstname()).append(" ");
                    messageBuilder.append(String.format(activity.getString(R.string.and_n_others), users.size() - 1));
                    break;
            }
            // The bold span starts after the names, so only the verb phrase is bold. TYPE_INVITATION_ACCEPTED says
            // going, with "is" or "are" chosen by the count. Any other type routed here (TYPE_INVITATION_DECLINED) says
            // can't go.
            int len = messageBuilder.length();
            if (feedItem.getType() == FeedItem.TYPE_INVITATION_ACCEPTED) {
                if (users.size() == 1) {
                    messageBuilder.append(" ").append(activity.getString(R.string.is_going));
                } else {
                    messageBuilder.append(" ").append(activity.getString(R.string.are_going));
                }
            } else {
                messageBuilder.append(" ").append(activity.getString(R.string.cant_go));
            }
            messageBuilder.setSpan(new StyleSpan(Typeface.BOLD), len, messageBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.message.setText(messageBuilder);
            // Each avatar is 30dp square with a -8dp left margin, so neighbours overlap by 8dp.
            // One LayoutParams object is given to every avatar in the strip.
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(LayoutUtils.dpToPx(activity, 30), LayoutUtils.dpToPx(activity, 30));
            avatarParams.setMargins(-LayoutUtils.dpToPx(activity, 8), 0, 0, 0);
            // The strip is cleared first because the holder may be recycled from another row and
            // would otherwise keep that row's avatars.
            holder.avatarList.removeAllViews();
            int max = 12;
            int i = 0;
            FullAvatar avatar;
            for (FeedUser user : users) {
                // i is compared before it is incremented, so users 0 to 11 get avatars and the
                // loop stops at the thirteenth user.
                if (i++ < max) {
                    avatar = new FullAvatar(activity);
                    avatar.setLayoutParams(avatarParams);
                    avatar.configureSimpleUser(user.getFullname(), user.getAvatarUrl());
                    avatar.setTextSizeInSp(12);
                    holder.avatarList.addView(avatar);
                } else {
                    break;
                }
            }
            // When more than 12 users answered, a badge with the same size and overlap shows how
            // many are hidden: 15 users give 12 avatars and a badge reading +3.
            if (users.size() > max) {
                avatar = new FullAvatar(activity);
                avatar.setLayoutParams(avatarParams);
                avatar.setType(Avatar.SIMPLE_STROKE);
                avatar.setManualText("+" + (users.size() - max));
                avatar.setBackgroundColor(ContextCompat.getColor(activity, R.color.persimmon));
                avatar.setPhoto(null);
                avatar.setTextSizeInSp(12);
                holder.avatarList.addView(avatar);
            }
        }
        holder.message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventGuestListActivity.startUsing(activity, feedItem.getEventId());
            }
        });
        holder.avatarList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventGuestListActivity.startUsing(activity, feedItem.getEventId());
            }
        });
    }

    /**
     * Fills a row for host or co-host invitations: event header, a sentence with the role, the
     * inviter and how many were invited, the avatar strip, and guest-list taps. The header, strip
     * and taps work as in the RSVP row.
     */
    private void bindDataForHostInvited(final FeedItem feedItem, ViewHolderForInvitationRsvped holder) {
        try {
            Glide.with(activity).load(feedItem.getFlyerThumbnailUrl()).into(holder.headerPhoto);
        } catch (Exception ignored) {}
        holder.headerTitle.setText(feedItem.getEventName());
        holder.headerTimestamp.setText(DateUtils.formatDateForFeed(activity, feedItem.getTimestamp()));
        holder.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventDetailsActivity.startUsing(activity, feedItem.getEventId());
            }
        });
        SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
        RealmResults<FeedUser> users = feedItem.getUsers().where().findAllSorted("activityTimestamp", Sort.DESCENDING);
        if (users.size() > 0) {
            // TYPE_HOST_INVITED reads "host" and TYPE_COHOST_INVITED reads "co-host". The inviter's name, with its
            // leading space, is bold and is added only when TextUtils.safeNullCheck accepts it.
            if (feedItem.getType() == FeedItem.TYPE_HOST_INVITED) {
                messageBuilder.append(activity.getString(R.string.host));
            } else {
                messageBuilder.append(activity.getString(R.string.co_host));
            }
            if (TextUtils.safeNullCheck(feedItem.getUserFullname())) {
                int len = messageBuilder.length();
                messageBuilder.append(" ").append(feedItem.getUserFullname());
                messageBuilder.setSpan(new StyleSpan(Typeface.BOLD), len, messageBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The count is the number of invited users. A count of 1 picks the person string and
            // any other count picks the people string, both lowercased, so 3 users give 3 followed
            // by the lowercased people string.
            messageBuilder.append(" ").append(activity.getString(R.string.invited)).append(" ").append(String.valueOf(users.size())).append(" ");
            if (users.size() == 1) {
                messageBuilder.append(activity.getString(R.string.person).toLowerCase());
            } else {
                messageBuilder.append(activity.getString(R.string.people).toLowerCase());
            }
            holder.message.setText(messageBuilder);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(LayoutUtils.dpToPx(activity, 30), LayoutUtils.dpToPx(activity, 30));
            avatarParams.setMargins(-LayoutUtils.dpToPx(activity, 8), 0, 0, 0);
            holder.avatarList.removeAllViews();
            // Same cap as the RSVP row: at most 12 avatars, then a +N badge, so 20 invitees give
            // 12 avatars and +8.
            int max = 12;
            int i = 0;
            FullAvatar avatar;
            for (FeedUser user : users) {
                if (i++ < max) {
                    avatar = new FullAvatar(activity);
                    avatar.setLayoutParams(avatarParams);
                    avatar.configureSimpleUser(user.getFullname(), user.getAvatarUrl());
                    avatar.setTextSizeInSp(12);
                    holder.avatarList.addView(avatar);
                } else {
                    break;
                }
            }
            if (users.size() > max) {
                avatar = new FullAvatar(activity);
                avatar.setLayoutParams(avatarParams);
                avatar.setType(Avatar.SIMPLE_STROKE);
                avatar.setManualText("+" + (users.size() - max));
                avatar.setBackgroundColor(ContextCompat.getColor(activity, R.color.persimmon));
                avatar.setPhoto(null);
                avatar.setTextSizeInSp(12);
                holder.avatarList.addView(avatar);
            }
        }
        holder.message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventGuestListActivity.startUsing(activity, feedItem.getEventId());
            }
        });
        holder.avatarList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventGuestListActivity.startUsing(activity, feedItem.getEventId());
            }
        });
    }

    /**
     * Fills an event-chat row: event header, up to three of the newest chat messages, and a
     * trailing text line. A tap on the list opens the event's group chat.
     */
    private void bindDataForEventChat(final FeedItem feedItem, ViewHolderForEventChat holder) {
        try {
            Glide.with(activity).load(feedItem.getFlyerThumbnailUrl()).into(holder.headerPhoto);
        } catch (Exception ignored) {}
        holder.headerTitle.setText(feedItem.getEventName());
        holder.headerTimestamp.setText(DateUtils.formatDateForFeed(activity, feedItem.getTimestamp()));
        holder.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventDetailsActivity.startUsing(activity, feedItem.getEventId());
            }
        });
        RealmResults<FeedChat> chats = feedItem.getChatMessages().where().findAllSorted("activityTimestamp", Sort.DESCENDING);
        if (chats.size() > 0) {
            // Clearing first stops a recycled holder from stacking old chats and an old trailing
            // line under the new ones.
            holder.chatList.removeAllViews();
            FeedChatView chatView;
            TextView seeMore;
            int max = 3;
            int i = 0;
            for (FeedChat chat : chats) {
                // i is tested before it is incremented, so chats 0 to 2 are shown and the fourth
                // chat ends the loop.
                if (i++ < max) {
                    chatView = new FeedChatView(activity, chat);
                    holder.chatList.addView(chatView);
                } else {
                    break;
                }
            }
            seeMore = new TextView(activity);
            seeMore.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            seeMore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            seeMore.setTextColor(ContextCompat.getColor(activity, R.color.textColorAccent));
            // With more than three chats the line offers to view all and is formatted with the
            // total count, so 5 chats show three messages and a line with 5. Otherwise the line
            // offers a reply.
            if (chats.size() > max) {
                seeMore.setText(String.format(activity.getString(R.string.view_all_n_new_messages), chats.size()));
            } else {
                seeMore.setText(R.string.reply);
            }
            holder.chatList.addView(seeMore);
        }
        holder.chatList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatActivity.startUsingGroup(activity, feedItem.getEventId());
            }
        });
    }

    /**
     * Fills an event-photo row: event header, the newest photo large, up to four more in a strip,
     * the poster's avatar, and a message with the photo count.
     */
    private void bindDataForEventPhoto(final FeedItem feedItem, ViewHolderForEventPhoto holder) {
        try {
            Glide.with(activity).load(feedItem.getFlyerThumbnailUrl()).into(holder.headerPhoto);
        } catch (Exception ignored) {}
        holder.headerTitle.setText(feedItem.getEventName());
        holder.headerTimestamp.setText(DateUtils.formatDateForFeed(activity, feedItem.getTimestamp()));
        holder.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventDetailsActivity.startUsing(activity, feedItem.getEventId());
            }
        });
        // Declared final because the click listeners below capture it; each tap passes this same
        // sorted list together with the tapped index.
        final RealmResults<Medium> photos = feedItem.getPhotos().where().findAllSorted("activityTimestamp", Sort.DESCENDING);
        if (photos.size() > 0) {
            holder.photoList.removeAllViews();
            FeedPhotoView photoView;
            // Width 0 with weight 1 makes the strip tiles share the row width equally, with 8dp on
            // each side. One params object serves every tile.
            LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            photoParams.setMargins(LayoutUtils.dpToPx(activity, 8), 0, LayoutUtils.dpToPx(activity, 8), 0);
            int i = 0;
            // The first photo goes to the main view, up to four more to the strip below it
            for (final Medium photo : photos) {
                if (i == 0) {
                    holder.mainPhoto.setImageURI(photo.getFileUrl());
                    // j is a final copy of the loop index for the listener to capture, because i
                    // itself changes after this pass.
                    final int j = i;
                    holder.mainPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (feedPhotoClickListener != null) {
                                feedPhotoClickListener.onClick(view, feedItem.getEventName(), feedItem.getUserFullname(), feedItem.isMyEvent(), photos, j);
                            }
                        }
                    });
                } else if (i <= 4) {
                    photoView = new FeedPhotoView(activity);
                    photoView.setLayoutParams(photoParams);
                    photoView.setPhoto(photo.getFileUrl());
                    // Only the fourth strip tile, at i == 4, can become the overflow tile, and
                    // only when there are more than five photos. With 8 photos the main view and
                    // tiles 1 to 3 show photos 0 to 3, and tile 4 reads +4, the count of photos
                    // from index 4 on.
                    if (photos.size() <= 5 || i != 4) {
                        photoView.showMoreOverlay(false);
                        final int j = i;
                        photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (feedPhotoClickListener != null) {
                                    feedPhotoClickListener.onClick(view, feedItem.getEventName(), feedItem.getUserFullname(), feedItem.isMyEvent(), photos, j);
                                }
                            }
                        });
                    } else {
                        photoView.setMoreText("+" + (photos.size() - 4));
                        photoView.showMoreOverlay(true);
                        photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The overflow tile opens the event's full photo screen instead of
                                // the viewer at a single index.
                                EventPhotosActivity.startUsing(activity, feedItem.getEventId(), false, false);
                            }
                        });
                    }
                    holder.photoList.addView(photoView);
                } else {
                    // Nothing past index 4 is drawn, so the loop stops at the sixth photo.
                    break;
                }
                i++;
            }
        }
        // The strip is shown only when there are photos beyond the first, which is when any tile
        // can exist.
        holder.photoList.setVisibility(photos.size() > 1 ? View.VISIBLE : View.GONE);
        holder.authorAvatar.configureUser(feedItem.getUserFullname(), feedItem.isActiveUser(), feedItem.getUserPhoto());
        holder.authorAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileActivity.startUsing(activity, feedItem.getUserId());
            }
        });
        SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
        int len = messageBuilder.length();
        messageBuilder.append(feedItem.getUserFullname());
        messageBuilder.setSpan(new StyleSpan(Typeface.BOLD), len, messageBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The plural string is picked by the photo count and also formatted with it, so 1 photo
        // and 6 photos can read differently.
        messageBuilder.append(" ").append(activity.getResources().getQuantityString(R.plurals.postedNumberOfPhotos, photos.size(), photos.size()));
        holder.message.setText(messageBuilder);
        holder.message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventPhotosActivity.startUsing(activity, feedItem.getEventId(), false, false);
            }
        });
    }

    /**
     * Fills a photo-like row in the event-photo holder: event header, the liked photo, the liker's
     * avatar, and a message ending in the liked-your-photo string.
     */
    private void bindDataForPhotoLike(final FeedItem feedItem, ViewHolderForEventPhoto holder) {
        try {
            Glide.with(activity).load(feedItem.getFlyerThumbnailUrl()).into(holder.headerPhoto);
        } catch (Exception ignored) {}
        holder.headerTitle.setText(feedItem.getEventName());
        holder.headerTimestamp.setText(DateUtils.formatDateForFeed(activity, feedItem.getTimestamp()));
        holder.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventDetailsActivity.startUsing(activity, feedItem.getEventId());
            }
        });
        // TYPE_PHOTO_LIKE uses the photo holder that TYPE_EVENT_PHOTO also uses. Its single image comes from the
        // medium URL, not from the photo list.
        holder.mainPhoto.setImageURI(feedItem.getMediumUrl());
        // The viewer receives the item's photo list as stored, not sorted, and always opens at
        // index 0.
        holder.mainPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (feedPhotoClickListener != null) {
                    feedPhotoClickListener.onClick(view, feedItem.getEventName(), feedItem.getUserFullname(), feedItem.isMyEvent(), feedItem.getPhotos(), 0);
                }
            }
        });
        // The strip is cleared and hidden because a recycled holder may still hold a TYPE_EVENT_PHOTO strip.
        holder.photoList.removeAllViews();
        holder.photoList.setVisibility(View.GONE);
        holder.authorAvatar.configureUser(feedItem.getUserFullname(), feedItem.isActiveUser(), feedItem.getUserPhoto());
        holder.authorAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileActivity.startUsing(activity, feedItem.getUserId());
            }
        });
        SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
        int len = messageBuilder.length();
        messageBuilder.append(feedItem.getUserFullname());
        messageBuilder.setSpan(new StyleSpan(Typeface.BOLD), len, messageBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageBuilder.append(" ").append(activity.getString(R.string.liked_your_photo));
        holder.message.setText(messageBuilder);
    }

    /**
     * Fills a photo-comment row: event header, the commented photo, up to three of the newest
     * comments, and a reply line. Both the comment list and the reply line open the medium's
     * comments screen for a result.
     */
    private void bindDataForPhotoComment(final FeedItem feedItem, ViewHolderForPhotoComment holder) {
        try {
            Glide.with(activity).load(feedItem.getFlyerThumbnailUrl()).into(holder.headerPhoto);
        } catch (Exception ignored) {}
        holder.headerTitle.setText(feedItem.getEventName());
        holder.headerTimestamp.setText(DateUtils.formatDateForFeed(activity, feedItem.getTimestamp()));
        holder.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventDetailsActivity.startUsing(activity, feedItem.getEventId());
            }
        });
        holder.mainPhoto.setImageURI(feedItem.getMediumUrl());
        holder.mainPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (feedPhotoClickListener != null) {
                    feedPhotoClickListener.onClick(view, feedItem.getEventName(), feedItem.getUserFullname(), feedItem.isMyEvent(), feedItem.getPhotos(), 0);
                }
            }
        });
        RealmResults<FeedChat> comments = feedItem.getChatMessages().where().findAllSorted("activityTimestamp", Sort.DESCENDING);
        if (comments.size() > 0) {
            holder.commentList.removeAllViews();
            FeedCommentView commentView;
            // Comments span the full width with 8dp below each one. One params object is shared by
            // all comment views.
            LinearLayout.LayoutParams commentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            commentParams.setMargins(0, 0, 0, LayoutUtils.dpToPx(activity, 8));
            int max = 3;
            int i = 0;
            for (FeedChat chat : comments) {
                // i counts the comments added, and the test runs before each addition, so at most
                // three comment views are built.
                if (i >= max) {
                    break;
                }
                commentView = new FeedCommentView(activity);
                commentView.setLayoutParams(commentParams);
                final SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
                int len = messageBuilder.length();
                messageBuilder.append(chat.getAuthorFullname());
                messageBuilder.setSpan(new StyleSpan(Typeface.BOLD), len, messageBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                messageBuilder.append(" ").append(chat.getText());
                commentView.setMessage(messageBuilder);
                commentView.setTimestamp(DateUtils.formatDateForFeed(activity, chat.getActivityTimestamp()));
                holder.commentList.addView(commentView);
                i++;
            }
            // i stops at 3, so an i below the total means some comments were left out. 5 comments
            // give the view-all text formatted with 5, and 2 comments give the reply text.
            holder.reply.setText(i < comments.size() ?
                    String.format(activity.getString(R.string.view_all_n_new_messages), comments.size()) :
                    activity.getString(R.string.reply));
            holder.commentList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MediumCommentsActivity.startForResultUsing(activity, feedItem.getMediumId());
                }
            });
            holder.reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MediumCommentsActivity.startForResultUsing(activity, feedItem.getMediumId());
                }
            });
        }
    }

    /**
     * Fills a group-member row: the adder's avatar, name and time, the group's avatar, name and
     * member count, and a message with the group name in bold. The header and the group avatar
     * open the group profile, the header avatar opens the adder's profile, and the action button
     * opens the group's chat.
     */
    private void bindDataForGroupMember(final FeedItem feedItem, ViewHolderForGroupMember holder) {
        holder.headerAvatar.configureUser(feedItem.getUserFullname(), feedItem.isActiveUser(), feedItem.getUserPhoto());
        holder.headerAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileActivity.startUsing(activity, feedItem.getUserId());
            }
        });
        holder.headerTitle.setText(feedItem.getUserFullname());
        holder.headerTimestamp.setText(DateUtils.formatDateForFeed(activity, feedItem.getTimestamp()));
        holder.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupProfileActivity.startUsing(feedItem.getGroupId(), activity);
            }
        });
        holder.groupAvatar.configureGroup(feedItem.getGroupThumbnailUrl());
        holder.groupAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupProfileActivity.startUsing(feedItem.getGroupId(), activity);
            }
        });
        holder.groupName.setText(feedItem.getGroupName());
        // The member count both picks the plural form and is its format argument, so 1 member and
        // 12 members can read differently.
        holder.groupMembersCount.setText(activity.getResources().getQuantityString(R.plurals.numberOfMembers, feedItem.getGroupMembersCount(), feedItem.getGroupMembersCount()));
        SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
        messageBuilder.append(feedItem.getUserFullname()).append(" ");
        messageBuilder.append(activity.getString(R.string.added_you_to_a_group)).append(" ");
        int len = messageBuilder.length();
        messageBuilder.append(feedItem.getGroupName());
        messageBuilder.setSpan(new StyleSpan(Typeface.BOLD), len, messageBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.message.setText(messageBuilder);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatActivity.startUsingGroup(activity, feedItem.getGroupId());
            }
        });
    }

    /**
     * The seeMore view is swapped with the loading view when the button is tapped, and
     * onBindViewHolder resets both on every bind.
     */
    private static class ViewHolderForFooter extends FeedItem.ViewHolder {
        View        seeMore;
        View        loading;
        ImageView   feedIcon;
        TextView    seeMoreButton;

        ViewHolderForFooter(View view) {
            super(view);
            seeMore = view.findViewById(R.id.see_more);
            loading = view.findViewById(R.id.loading);
            feedIcon = view.findViewById(R.id.see_more_icon);
            seeMoreButton = view.findViewById(R.id.see_more_button);
        }
    }

    /**
     * Used for both new invites (TYPE_NEW_INVITE) and co-host promotions (TYPE_PROMOTED_TO_COHOST), so both layouts need
     * the same view ids.
     */
    private static class ViewHolderForNewInvite extends FeedItem.ViewHolder {
        FullAvatar headerAvatar;
        ImageView flyerImage;
        View actionButton;
        TextView message;

        ViewHolderForNewInvite(View view) {
            super(view);
            headerAvatar = view.findViewById(R.id.header_avatar);
            flyerImage = view.findViewById(R.id.flyer_image);
            actionButton = view.findViewById(R.id.action_button);
            message = view.findViewById(R.id.message);
        }
    }

    /**
     * Only the message and the update text are held here; the header fields the binder uses come
     * from FeedItem.ViewHolder.
     */
    private static class ViewHolderForEventUpdate extends FeedItem.ViewHolder {
        TextView message;
        TextView eventUpdateText;

        ViewHolderForEventUpdate(View view) {
            super(view);
            message = view.findViewById(R.id.message);
            eventUpdateText = view.findViewById(R.id.event_update_text);
        }
    }

    private static class ViewHolderForInvitationFailed extends FeedItem.ViewHolder {
        TextView message;

        ViewHolderForInvitationFailed(View view) {
            super(view);
            message = view.findViewById(R.id.message);
        }
    }

    /**
     * Used for RSVP rows (TYPE_INVITATION_ACCEPTED and TYPE_INVITATION_DECLINED) and host-invited rows (TYPE_HOST_INVITED and TYPE_COHOST_INVITED).
     */
    private static class ViewHolderForInvitationRsvped extends FeedItem.ViewHolder {
        TextView message;
        LinearLayout avatarList;

        ViewHolderForInvitationRsvped(View view) {
            super(view);
            message = view.findViewById(R.id.message);
            avatarList = view.findViewById(R.id.avatar_list);
        }
    }

    private static class ViewHolderForEventChat extends FeedItem.ViewHolder {
        LinearLayout chatList;

        ViewHolderForEventChat(View view) {
            super(view);
            chatList = view.findViewById(R.id.chat_list);
        }
    }

    /**
     * Used for event photo rows (TYPE_EVENT_PHOTO) and photo likes (TYPE_PHOTO_LIKE).
     */
    private static class ViewHolderForEventPhoto extends FeedItem.ViewHolder {
        SimpleDraweeView mainPhoto;
        LinearLayout photoList;
        FullAvatar authorAvatar;
        TextView message;

        ViewHolderForEventPhoto(View view) {
            super(view);
            mainPhoto = view.findViewById(R.id.main_photo);
            photoList = view.findViewById(R.id.photo_list);
            authorAvatar = view.findViewById(R.id.author_avatar);
            message = view.findViewById(R.id.message);
            // The focus point is given as fractions of the image, centered across and 30% down.
            // The drawee uses it when its scale type crops around a focus point.
            PointF focusPoint = new PointF(.5f, .3f);
            mainPhoto.getHierarchy().setActualImageFocusPoint(focusPoint);
        }
    }

    private static class ViewHolderForPhotoComment extends FeedItem.ViewHolder {
        SimpleDraweeView mainPhoto;
        LinearLayout commentList;
        TextView reply;

        ViewHolderForPhotoComment(View view) {
            super(view);
            mainPhoto = view.findViewById(R.id.main_photo);
            commentList = view.findViewById(R.id.comment_list);
            reply = view.findViewById(R.id.reply);
            // Uses the same focus point as the event-photo holder, so both kinds of main photo are
            // placed the same way.
            PointF focusPoint = new PointF(.5f, .3f);
            mainPhoto.getHierarchy().setActualImageFocusPoint(focusPoint);
        }
    }

    private static class ViewHolderForGroupMember extends FeedItem.ViewHolder {
        FullAvatar headerAvatar;
        FullAvatar groupAvatar;
        TextView message;
        TextView groupName;
        TextView groupMembersCount;
        View actionButton;

        ViewHolderForGroupMember(View view) {
            super(view);
            headerAvatar = view.findViewById(R.id.header_avatar);
            groupAvatar = view.findViewById(R.id.group_avatar);
            actionButton = view.findViewById(R.id.action_button);
            message = view.findViewById(R.id.message);
            groupName = view.findViewById(R.id.group_name);
            groupMembersCount = view.findViewById(R.id.group_members);
        }
    }

    /**
     * count shows the item's credits, while the member count, when shown, is part of message.
     */
    private static class ViewHolderForReferredFriends extends FeedItem.ViewHolder {
        TextView message;
        TextView count;
        TextView link;

        ViewHolderForReferredFriends(View view) {
            super(view);
            message = view.findViewById(R.id.message);
            count = view.findViewById(R.id.count);
            link = view.findViewById(R.id.link);
        }
    }

}
