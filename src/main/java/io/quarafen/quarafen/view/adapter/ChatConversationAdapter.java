package io.quarafen.quarafen.view.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatMessage;
import io.quarafen.quarafen.model.ChatRoom;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.FontCache;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.ChatActivity;
import io.quarafen.quarafen.view.customview.Badge;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

/**
 * Lists chat groups as conversations: avatar, name, a summary of the room's last message, its
 * time and the unread count. A tap opens the chat, scoped to the community when one is given.
 * Holders are typed loosely so ChatGroupAdapter can add its own row kind.
 */
public class ChatConversationAdapter extends RealmRecyclerViewAdapter<ChatGroup, RecyclerView.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {

        View container;
        FullAvatar avatar;
        TextView name;
        TextView lastMessage;
        TextView date;
        Badge unreadBadge;

        public ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            lastMessage = itemView.findViewById(R.id.last_message);
            date = itemView.findViewById(R.id.date);
            unreadBadge = itemView.findViewById(R.id.unread_badge);
        }
    }


    protected AppCompatActivity activity;
    private String communityId;


    public ChatConversationAdapter(AppCompatActivity activity, String communityId, OrderedRealmCollection<ChatGroup> data) {
        super(activity, data, true);
        this.activity = activity;
        this.communityId = communityId;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.listview_item_chat_conversation, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (getData() == null) return;

        final ChatGroup group = getData().get(position);
        ViewHolder holder = (ViewHolder) viewHolder;

        holder.name.setText(group.getName());

        // Direct chats show the other person, every other group type its group picture.
        if (ChatGroup.TYPE_DM.equals(group.getType()) || ChatGroup.TYPE_COMMUNITY_DM.equals(group.getType())) {
            holder.avatar.configureUser(group.getName(), group.isAppUser(), group.getImageUrl());
        } else {
            holder.avatar.configureGroup(group.getImageUrl());
        }

        holder.lastMessage.setText(getLastMessageSummary(group.getRoom()));
        holder.date.setText(DateUtils.formatDateForChat(activity, group.getLastMessageTimestamp()));

        // Both branches set the face and the badge, because a recycled holder keeps the last ones.
        int unreadCount = group.getRoom() != null ? group.getRoom().getUnreadCount() : 0;
        if (unreadCount > 0) {
            holder.name.setTypeface(FontCache.getTypeface(activity, "GothamSSm-Bold.otf"), Typeface.NORMAL);
            holder.unreadBadge.setText(String.valueOf(unreadCount));
            holder.unreadBadge.setVisibility(View.VISIBLE);
        } else {
            holder.name.setTypeface(FontCache.getTypeface(activity, "GothamSSm-Book.otf"), Typeface.NORMAL);
            holder.unreadBadge.setVisibility(View.GONE);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.startUsingGroup(activity, group.getId(), communityId);
            }
        });
    }


    /**
     * "You: hi", "Ann: hi" or "Ann sent an image"; only the text when the sender's name is not
     * known, and empty when the room has no last message.
     */
    private String getLastMessageSummary(ChatRoom room) {
        if (room == null) return "";

        String sender = room.isLastMessageIsMine() ? activity.getString(R.string.you) : room.getLastMessageUserFirstname();

        if (ChatMessage.SUBTYPE_IMAGE.equals(room.getLastMessageType())) {
            String sentImage = activity.getString(R.string.sent_an_image);
            return TextUtils.safeNullCheck(sender) ? sender + " " + sentImage : sentImage;
        }

        if (!TextUtils.safeNullCheck(room.getLastMessageText())) return "";

        return TextUtils.safeNullCheck(sender) ? sender + ": " + room.getLastMessageText() : room.getLastMessageText();
    }
}
