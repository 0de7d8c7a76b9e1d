/*
 * Binds live Realm chat messages into a RecyclerView list whose row layout, image or text, is
 * fixed by the type given to the constructor. onBindViewHolder picks a binder from each message's
 * subtype: bindDataForImage or bindDataForText, and both first run bindData for the author line,
 * status, click and long-click handling, reactions and the featured star. Presence ids and the
 * community-admin flag are kept in fields set from outside and read at bind time. Row actions go
 * back through the listeners passed to the constructor, or for featuring through an EventBus post.
 */
package io.quarafen.quarafen.view.adapter;

import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.ShouldFeatureMessage;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.interfaces.ReactionClickListener;
import io.quarafen.quarafen.model.ChatMessage;
import io.quarafen.quarafen.model.ChatMessageLink;
import io.quarafen.quarafen.model.ChatReaction;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.ChatSpecificTypeActivity;
import io.quarafen.quarafen.view.activity.ProfileActivity;
import io.quarafen.quarafen.view.customview.AutoGridLayout;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.quarafen.quarafen.view.customview.ReactionView;
import io.quarafen.quarafen.view.customview.UnfurledLinkView;
import io.quarafen.quarafen.view.customview.bottomsheet.ChatActionsBottomSheet;
import io.quarafen.quarafen.view.customview.dialog.ReactionPickerDialog;
import io.quarafen.quarafen.view.customview.dialog.YesNoDialog;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.Iterator;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class ChatSpecificTypeAdapter extends RealmRecyclerViewAdapter<ChatMessage, ChatSpecificTypeAdapter.ViewHolder> {

    private FragmentActivity activity;
    private IDClickListener clickListener, itemDeleteListener, saveImageListener;
    private ReactionClickListener reactionClickListener;
    /**
     * Overwritten by the constructor; getItemViewType returns it for every row.
     */
    private int specificType = ChatSpecificTypeActivity.TYPE_MENTIONING_ME;
    /**
     * Ids of authors whose dot is shown as active; while null, every author shows as inactive.
     */
    private Set<String> presence;
    /**
     * Read when a sent message's long-click sheet is built, to widen what the sheet is allowed to
     * offer.
     */
    private boolean isCommunityAdmin = false;

    public ChatSpecificTypeAdapter(FragmentActivity context, OrderedRealmCollection<ChatMessage> messages, int type, IDClickListener clickListener, IDClickListener saveImageListener, IDClickListener itemDeleteListener, ReactionClickListener reactionClickListener) {
        // The third argument turns on auto-update, so the adapter refreshes itself when the Realm
        // collection changes.
        super(context, messages, true);
        this.activity = context;
        this.clickListener = clickListener;
        this.specificType = type;
        this.itemDeleteListener = itemDeleteListener;
        this.saveImageListener = saveImageListener;
        this.reactionClickListener = reactionClickListener;
    }

    public void setPresence(Set<String> presence) {
        // No refresh is triggered here, so a new set only shows on rows bound after this call.
        this.presence = presence;
    }

    public void setCommunityAdmin(boolean isCommunityAdmin) {
        this.isCommunityAdmin = isCommunityAdmin;
        // Rebinds every row because the long-click sheet built in bindData reads this flag when
        // the row is bound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The same value is returned for every position, so the whole list uses a single layout
        // and holder class.
        return specificType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        ViewHolder viewHolder;

        // View type TYPE_IMAGE is the image layout, anything else is text
        if (viewType != ChatSpecificTypeActivity.TYPE_IMAGE) {
            view = LayoutInflater.from(activity).inflate(R.layout.listview_item_chat_specific_text, parent, false);
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            viewHolder = new ViewHolderForText(view);
        } else {
            view = LayoutInflater.from(activity).inflate(R.layout.listview_item_chat_specific_image, parent, false);
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            viewHolder = new ViewHolderForImage(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (getData() != null) {
            final ChatMessage chat = getData().get(position);

            if (chat != null) {
                try {
                    // A subtype that does not match the holder class built for the list's type
                    // makes the cast throw; the exception is caught and that row is not bound.
                    switch (chat.getSubtype()) {
                        case "image":
                            bindDataForImage(chat, (ViewHolderForImage) holder, position);
                            break;
                        default:
                            bindDataForText(chat, (ViewHolderForText) holder, position);
                    }
                }catch (ClassCastException ignored){}
            }
        }
    }

    private void bindData(final ChatMessage chat, final ViewHolder holder, final int position) {
        final User author = chat.getAuthor();

        // presenceStatus exists only in layouts that define it, so a null field is skipped.
        if (holder.presenceStatus != null) {
            if (author != null && presence != null && presence.contains(author.getId())) {
                holder.presenceStatus.setBackgroundResource(R.drawable.disc_active_status);
            } else {
                holder.presenceStatus.setBackgroundResource(R.drawable.disc_inactive_status);
            }
        }

        // Compared by id with the signed-in user; a null author never counts as the current user.
        boolean isCurrentUser = author != null && author.getId().equals(AuthUtils.get(activity).getAuthUserId());

        if(author!=null) {
            // setText replaces the whole text before the status suffix below is appended, so a
            // recycled row never keeps an earlier suffix.
            holder.author.setText(author.getFullname());
            holder.avatar.configureUser(author.getFullname(), author.isAppUser(), author.getAvatarUrl());
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the author captured at bind time, not a fresh lookup.
                    ProfileActivity.startUsing(activity, author.getId());
                }
            });
        }
        else {
            // A message without an author still gets a visible name and an empty avatar, and no
            // avatar click listener is set here.
            holder.author.setText("???");
            holder.avatar.configureEmpty();
        }

        // Clears listeners left by an earlier binding of this recycled holder before the new ones
        // are attached below.
        holder.author.setOnClickListener(null);
        holder.status.setOnClickListener(null);
        holder.container.setOnClickListener(null);

        // Only the location lookup shows the separate status line; other states are appended to the author
        String status = null;
        // STATUS_SENDING, STATUS_PENDING_IMAGE and STATUS_PENDING_IMAGE_PROCESSED add "sending", and STATUS_NOT_SENT adds a red error suffix. STATUS_PENDING_LOCATION uses the separate
        // status line, and any other value adds the formatted timestamp. For example, author "Ann"
        // with STATUS_NOT_SENT shows "Ann - <error text>" with only the error text red.
        switch (chat.getStatus()) {
            case ChatMessage.STATUS_SENDING:
            case ChatMessage.STATUS_PENDING_IMAGE:
            case ChatMessage.STATUS_PENDING_IMAGE_PROCESSED:
                holder.author.append(" - " + activity.getString(R.string.sending));
                break;
            case ChatMessage.STATUS_NOT_SENT:
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(" - ");
                int start = builder.length();
                builder.append(activity.getString(R.string.error_send_message));
                builder.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.red_chat_error)),
                        start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.author.append(builder);
                break;
            case ChatMessage.STATUS_PENDING_LOCATION:
                status = activity.getString(R.string.retrieving_location);
                holder.status.setTextColor(ContextCompat.getColor(activity, R.color.textColorSecondary));
                break;
            default:
                holder.author.append(" - " + DateUtils.formatDateForChat(activity, chat.getThreadRealTimestamp()));
        }

        // Only the STATUS_PENDING_LOCATION case sets this text; otherwise the line is hidden so a
        // recycled row does not show an old status.
        if (status != null) {
            holder.status.setText(status);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }

        // Reports the message id with the holder's position at click time, which can differ from
        // the bound position after rows move; a message deleted from Realm fails isValid and is
        // ignored.
        View.OnClickListener onClickListenerSelectMessage = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null && chat.isValid()) {
                    clickListener.onClick(v, chat.getId(), holder.getAdapterPosition());
                }
            }
        };

        // message exists only in the text layout and image only in the image layout, hence the
        // null checks.
        if (holder.message != null) {
            holder.message.setOnClickListener(onClickListenerSelectMessage);
        }

        if (holder.image != null) {
            holder.image.setOnClickListener(onClickListenerSelectMessage);
        }

        holder.author.setOnClickListener(onClickListenerSelectMessage);
        holder.status.setOnClickListener(onClickListenerSelectMessage);
        holder.container.setOnClickListener(onClickListenerSelectMessage);

        // Only STATUS_SENT gets long-click actions. For every other status the null listener also
        // clears one left on a recycled view.
        View.OnLongClickListener longClickListenerShowBottomSheet = null;

        if (chat.getStatus() == ChatMessage.STATUS_SENT) {
            longClickListenerShowBottomSheet = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The sheet gets the subtype, content and featured state, plus two flags: the
                    // first is true for the author or an admin, the second only for an admin.
                    ChatActionsBottomSheet.newInstance(activity,
                            chat.getSubtype(),
                            chat.getContent(),
                            isCurrentUser || isCommunityAdmin,
                            isCommunityAdmin,
                            chat.isFeatured(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (saveImageListener != null && chat.isValid()) {
                                        // This uses the message bound to the row, and the row's
                                        // position when the action is chosen.
                                        saveImageListener.onClick(null, chat.getImageLargeUrl(), holder.getAdapterPosition());
                                    }
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Posts the opposite of the current featured state, so a
                                    // featured message asks to be unfeatured and any other asks to
                                    // be featured; the change is left to the event's subscribers.
                                    if (chat.isFeatured()) {
                                        EventBus.getDefault().post(new ShouldFeatureMessage(false, chat.getId()));
                                    } else {
                                        EventBus.getDefault().post(new ShouldFeatureMessage(true, chat.getId()));
                                    }
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Deletion goes through the confirmation dialog in
                                    // deleteMessage rather than happening at once.
                                    deleteMessage(chat);
                                }
                            }).show(activity.getSupportFragmentManager(), "chat_actions");
                    // Returning true consumes the long press so no click is fired after it.
                    return true;
                }
            };
        }

        if (holder.message != null) {
            holder.message.setOnLongClickListener(longClickListenerShowBottomSheet);
        }

        if (holder.image != null) {
            holder.image.setOnLongClickListener(longClickListenerShowBottomSheet);
        }

        holder.container.setOnLongClickListener(longClickListenerShowBottomSheet);

        if (holder.reactionList != null) {
            // Child views are rebuilt on every bind; the add-reaction button always comes first,
            // followed by one view per reaction in collection order.
            holder.reactionList.removeAllViews();
            ReactionView addReactionButton = new ReactionView(activity, new ReactionClickListener() {
                @Override
                public void onClick(View v, final String messageId, String reactionName, boolean shouldAdd) {
                    // The picker's chosen id becomes the reaction name; the messageId passed to
                    // this button's listener is not used.
                    ReactionPickerDialog rpd = ReactionPickerDialog.newInstance(new IDClickListener() {
                        @Override
                        public void onClick(View v, String id, int position) {
                            if (reactionClickListener != null) {
                                // A picked reaction is reported against this message with
                                // shouldAdd set to true.
                                reactionClickListener.onClick(v, chat.getId(), id, true);
                            }
                        }
                    });
                    rpd.show(activity.getSupportFragmentManager(), "reactionPickerDialog");
                }
            });
            holder.reactionList.addView(addReactionButton);
            if (chat.getReactions() != null) {
                // A raw iterator, so each element is cast to ChatReaction as it is read.
                Iterator reactions = chat.getReactions().iterator();
                while (reactions.hasNext()) {
                    ReactionView reactionView = new ReactionView(activity, (ChatReaction) reactions.next(), new ReactionClickListener() {
                        @Override
                        public void onClick(View v, String messageId, String reactionName, boolean shouldAdd) {
                            if (reactionClickListener != null) {
                                // Existing reaction views report their own message id, name and
                                // add-or-remove flag, forwarded unchanged.
                                reactionClickListener.onClick(v, messageId, reactionName, shouldAdd);
                            }
                        }
                    });
                    holder.reactionList.addView(reactionView);
                }
            }
        }

        // Both branches set visibility, so a recycled holder never keeps a star from another
        // message.
        if (chat.isFeatured() && holder.featuredStar != null) {
            holder.featuredStar.setVisibility(View.VISIBLE);
        } else if (holder.featuredStar != null) {
            holder.featuredStar.setVisibility(View.GONE);
        }
    }

    private void bindDataForImage(final ChatMessage chat, final ViewHolderForImage holder, final int position) {
        // Shared parts are bound first; the click listeners set at the end of this method then
        // replace those bindData attached.
        bindData(chat, holder, position);

        // STATUS_NOT_SENT, STATUS_PENDING_IMAGE and STATUS_PENDING_IMAGE_PROCESSED are dimmed to half opacity. STATUS_SENDING stays fully opaque, even though
        // its text says "sending".
        if (chat.getStatus() == ChatMessage.STATUS_PENDING_IMAGE
                || chat.getStatus() == ChatMessage.STATUS_PENDING_IMAGE_PROCESSED
                || chat.getStatus() == ChatMessage.STATUS_NOT_SENT) {
            holder.image.setAlpha(0.5f);
        } else {
            holder.image.setAlpha(1f);
        }

        // The tag holds the URL last loaded into this view, so rebinding the same message, as
        // after a data change notification, does not restart the image load; a new holder has a
        // null tag.
        if (holder.image.getTag() == null || !holder.image.getTag().equals(chat.getImageLargeUrl())) {
            holder.image.setTag(chat.getImageLargeUrl());

            // The ratio is width over height, e.g. 1200 by 800 gives 1.5; it is skipped when
            // either side is 0, which would give an infinite or undefined ratio.
            if (chat.getImageWidth() != 0 && chat.getImageHeight() != 0) {
                holder.image.setAspectRatio(chat.getImageWidth() / (float) chat.getImageHeight());
            }

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(chat.getImageLargeUrl())
                    .setAutoPlayAnimations(true)
                    .build();

            holder.image.setController(controller);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null && chat.isValid()) {
                    clickListener.onClick(v, chat.getId(), holder.getAdapterPosition());
                }
            }
        };

        holder.image.setOnClickListener(onClickListener);
        holder.author.setOnClickListener(onClickListener);
        holder.status.setOnClickListener(onClickListener);
        holder.container.setOnClickListener(onClickListener);
    }

    private void bindDataForText(final ChatMessage chat, final ViewHolderForText holder, final int position) {
        // bindData runs first, and the click listeners at the end of this method replace the ones
        // it attached.
        bindData(chat, holder, position);

        // Sets the content and turns links in it into tappable spans through the app's helper.
        TextUtils.setTextAndLinkify(chat.getContent(), holder.message, activity);

        // Previews are cleared first because holders are recycled; one unfurled view is added per
        // link, and the list is hidden when there are none.
        holder.linksList.removeAllViews();
        if (chat.getLinks() != null && chat.getLinks().size() > 0) {
            Iterator<ChatMessageLink> iterator = chat.getLinks().iterator();
            while (iterator.hasNext()) {
                UnfurledLinkView unfurledLinkView = new UnfurledLinkView(activity, iterator.next());
                holder.linksList.addView(unfurledLinkView);
            }
            holder.linksList.setVisibility(View.VISIBLE);
        } else {
            holder.linksList.setVisibility(View.GONE);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null && chat.isValid()) {
                    clickListener.onClick(v, chat.getId(), holder.getAdapterPosition());
                }
            }
        };

        holder.message.setOnClickListener(onClickListener);
        holder.author.setOnClickListener(onClickListener);
        holder.status.setOnClickListener(onClickListener);
        holder.container.setOnClickListener(onClickListener);
    }

    /**
     * Nothing happens on cancel, or when no delete listener is set. The message's position is
     * looked up on confirmation, as the list may have changed while the dialogs were open. The
     * list is refreshed by the adapter's auto-update once the data changes.
     */
    private void deleteMessage(final ChatMessage chat) {
        YesNoDialog.newInstance(R.string.message_delete_dialog_text, 0, R.string.yes_delete, R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (itemDeleteListener != null && chat.isValid()) {
                    itemDeleteListener.onClick(null, chat.getId(), getData().indexOf(chat));
                }
            }
        }, null).show(activity.getSupportFragmentManager(), "DeleteConfirmDialog");
    }

    /**
     * Each field is looked up in whichever layout was inflated, and an id missing from that layout
     * leaves its field null, which is why bindData checks several of them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View container, avatarPlaceholder, authorRow, presenceStatus;
        FullAvatar avatar;
        TextView message, status, author;
        SimpleDraweeView image;
        AutoGridLayout reactionList;
        ImageView featuredStar;

        public ViewHolder(View view) {
            super(view);
            this.container = view.findViewById(R.id.container);
            this.avatarPlaceholder = view.findViewById(R.id.avatar_placeholder);
            this.avatar = view.findViewById(R.id.avatar);
            this.author = view.findViewById(R.id.author);
            this.authorRow = view.findViewById(R.id.author_row);
            this.status = view.findViewById(R.id.status);
            this.message = view.findViewById(R.id.message);
            this.image = view.findViewById(R.id.image);
            this.presenceStatus = view.findViewById(R.id.presence_status);
            this.reactionList = view.findViewById(R.id.reactions_list);
            this.featuredStar = view.findViewById(R.id.featured_star);
        }
    }

    private class ViewHolderForImage extends ViewHolder {
        /**
         * Adds no fields; the separate class is what the cast in onBindViewHolder checks against
         * the message subtype.
         */
        ViewHolderForImage(View view) {
            super(view);
        }
    }

    private class ViewHolderForText extends ViewHolder {

        LinearLayout linksList;

        ViewHolderForText(View view) {
            super(view);
            // Looked up only in the text layout; bindDataForText uses it without a null check.
            this.linksList = view.findViewById(R.id.links_list);
        }
    }
}
