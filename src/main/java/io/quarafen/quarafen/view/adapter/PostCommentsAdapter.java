/*
 * Lays out a post's detail screen as one RecyclerView list. Row 0 shows the post itself, row 1 its
 * recent participants and topic, and each later row one comment from the Realm collection at index
 * position - 2. getItemCount, getItemViewType and onCreateViewHolder follow the same split and
 * choose one of three layouts. Header content comes from the post given to setPostDetail, and
 * comment authors are looked up in the map given to setRecentUserMap. Reaction taps, comment taps
 * and status taps go to the listeners passed to the constructor, and every holder shares one set
 * of MapViews that getMaps returns.
 */
package io.quarafen.quarafen.view.adapter;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.MapView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.interfaces.ReactionClickListener;
import io.quarafen.quarafen.model.CommunityMember;
import io.quarafen.quarafen.model.Post;
import io.quarafen.quarafen.model.PostComment;
import io.quarafen.quarafen.model.PostMessagePart;
import io.quarafen.quarafen.model.PostMessageReact;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.quarafen.quarafen.view.customview.PostMessageReactionView;
import io.quarafen.quarafen.view.customview.ReactionView;
import io.quarafen.quarafen.view.customview.dialog.ReactionPickerDialog;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostCommentsAdapter extends RealmRecyclerViewAdapter<PostComment, PostViewHolder> {

    private Activity activity;
    private Post post;
    /**
     * One set is shared by reference with every holder made in onCreateViewHolder, so getMaps
     * returns the same set each holder was given.
     */
    private final HashSet<MapView> mMaps = new HashSet<>();
    private IDClickListener clickListener;
    private IDClickListener loadMoreClickListener;
    private ReactionClickListener reactionClickListener;
    /**
     * Maps a user id to the member whose name and avatar label that user's comments. The map
     * starts empty, so comments show no author until setRecentUserMap supplies one.
     */
    private Map<String, CommunityMember> recentUserMap = new HashMap<>();

    public PostCommentsAdapter(Activity activity, OrderedRealmCollection<PostComment> data, IDClickListener clickListener,
                               IDClickListener loadMoreClickListener, ReactionClickListener reactionClickListener) {
        // Passing true as autoUpdate makes the base adapter follow changes in the comment
        // collection.
        super(activity, data, true);
        this.activity = activity;
        this.clickListener = clickListener;
        this.loadMoreClickListener = loadMoreClickListener;
        this.reactionClickListener = reactionClickListener;
    }

    /**
     * These values are returned by getItemViewType and chosen between in onCreateViewHolder.
     */
    public final static int TYPE_POST_DETAIL = 1;
    public final static int TYPE_POST_MEMBER = 2;
    public final static int TYPE_POST_COMMENTS = 3;

    @Override
    public int getItemCount() {
        // Two header rows (post detail and members) precede the comments
        if (getData() != null) {
            // Example: 4 comments give 6 rows. With no collection at all, the list is empty,
            // header rows included.
            return getData().size()+2;
        } else {
            return 0;
        }
    }

    public HashSet<MapView> getMaps() {
        return mMaps;
    }

    public void setPostDetail(Post post) {
        this.post = post;
    }

    public void setRecentUserMap(Map<String, CommunityMember> recentUserMap) {
        this.recentUserMap = recentUserMap;
    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemLayoutView = null;

        // Each view type gets its own layout: the post layout for row 0, the member list layout
        // for row 1, and the comment layout for everything else.
        if (viewType == TYPE_POST_DETAIL) {
            itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_item_post_list, viewGroup, false);
        } else if (viewType == TYPE_POST_MEMBER) {
            itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_item_post_detail_member_list, viewGroup, false);
        } else {
            itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_item_post_comment_list, viewGroup, false);
        }

        if (itemLayoutView.getParent() != null){
            ((ViewGroup)itemLayoutView.getParent()).removeView(itemLayoutView);
        }

        PostViewHolder viewHolder = new PostViewHolder(itemLayoutView);
        // The activity and the shared map set are placed on each holder before it is returned, so
        // they are there before any bind.
        viewHolder.activity = activity;
        viewHolder.mMaps = mMaps;
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final PostViewHolder holder,final int position) {
        try {
            // Header rows are drawn only while a post is set. Position 0 or 1 without a post falls
            // through to the comment branch.
            if (position == 0 && post != null) {
                final String fullname = TextUtils.getFullname(post.getFirst_name(), post.getLast_name());
                holder.userAvatar.configureSimpleUser(fullname,post.getAvatar_url());
                holder.userName.setText(fullname);
                holder.postTitle.setText(post.getTitle());

                holder.postCommentLayout.setVisibility(View.GONE);

                if (holder.reactionList != null) {
                    // The reaction row is cleared first because holders are reused. Its first
                    // child is a ReactionView that opens the emoji picker, followed by one view
                    // per existing reaction.
                    holder.reactionList.removeAllViews();
                    holder.reactionList.setVisibility(View.VISIBLE);
                    ReactionView reactionView = new ReactionView(activity, new ReactionClickListener() {
                        @Override
                        public void onClick(View v, String messageId, String emojiName, boolean remove) {
                            // The picker is shown through the support fragment manager, so the
                            // activity given to the constructor has to be a FragmentActivity for
                            // this tap to work.
                            ReactionPickerDialog.newInstance(new IDClickListener() {
                                @Override
                                public void onClick(View v, String emojiName, int position) {
                                    if (reactionClickListener != null) {
                                        // Tag 1 marks a reaction made on the post header; comment
                                        // rows use 3. A picked emoji is always sent as an add
                                        // (true) against the post message's id.
                                        v.setTag(1);
                                        reactionClickListener.onClick(v, post.getPostMessage().getId(), emojiName, true);
                                    }
                                }
                            }).show(((FragmentActivity)activity).getSupportFragmentManager(), "reactionPickerDialog");
                        }
                    });

                    holder.reactionList.addView(reactionView);

                    if (post.getPostMessage().getReactions() != null) {
                        for (PostMessageReact reaction: post.getPostMessage().getReactions()) {
                            // Each existing reaction gets its own view, whose taps pass its
                            // message id, emoji and add flag straight through with tag 1.
                            PostMessageReactionView messageReactionView = new PostMessageReactionView(activity, reaction, new ReactionClickListener() {
                                @Override
                                public void onClick(View v, String messageID, String emojiName, boolean shouldAdd) {
                                    if (reactionClickListener != null) {
                                        v.setTag(1);
                                        reactionClickListener.onClick(v, messageID, emojiName, shouldAdd);
                                    }
                                }
                            });

                            holder.reactionList.addView(messageReactionView);
                        }
                    }
                }

                holder.postContent.removeAllViews();

                // A fresh set is stored under tag_glide_image before the parts are added.
                // onViewRecycled later clears the Glide load of every ImageView found in that set.
                holder.itemView.setTag(R.id.tag_glide_image, new HashSet<ImageView>());
                if (post.getPostMessage().getPostMessagePart() != null) {
                    for (PostMessagePart part: post.getPostMessage().getPostMessagePart()) {
                        holder.addMessagePartView(part, false);
                    }
                }

            } else if (position == 1 && post != null) {
                JSONArray jsonArray = null;

                // recent_participants holds a JSON array as a string. A value rejected by
                // safeNullCheck yields an empty array and so no avatars. Malformed JSON throws,
                // and the outer catch prints it, leaving this row as far as it was bound.
                if (TextUtils.safeNullCheck(post.getRecent_participants())) {
                    jsonArray = new JSONArray(post.getRecent_participants());
                } else {
                    jsonArray = new JSONArray();
                }

                // The old avatars are removed before new ones are added, so a rebind does not
                // duplicate them.
                holder.flexBoxMember.removeAllViews();

                for (int i=0; i<jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.optJSONObject(i);

                    View itemLayoutView = LayoutInflater.from(activity).inflate(R.layout.full_avatar_list_item, holder.flexBoxMember, false);
                    FullAvatar userAvatar = itemLayoutView.findViewById(R.id.user_avatar);

                    // optString returns an empty string for a missing key, so an entry without
                    // names or an avatar still adds an avatar view.
                    userAvatar.configureSimpleUser(TextUtils.getFullname(obj.optString("first_name"), obj.optString("last_name")), obj.optString("avatar_url"));

                    holder.flexBoxMember.addView(itemLayoutView);
                }

                holder.postTopic.setText(post.getTopic_name());
            } else {
                if (getData().size() < (position - 2)) {
                    return;
                }

                // The name and avatar are blanked first, so a reused holder never keeps the
                // previous author when this comment's user is not in recentUserMap.
                holder.userName.setText("");
                holder.userAvatar.configureSimpleUser("", "");
                final PostComment postComment = getData().get(position - 2);

                if (recentUserMap.containsKey(postComment.getUser_id())) {
                    CommunityMember member = recentUserMap.get(postComment.getUser_id());
                    final String fullname = member.getName();
                    holder.userAvatar.configureSimpleUser(fullname, member.getAvatarUrl());
                    holder.userName.setText(fullname);
                }

                String statusText = null;
                // STATUS_NOT_SENT appends a red error suffix, and STATUS_PENDING_LOCATION shows a retrieving-location line in
                // the status view. STATUS_SENDING, STATUS_PENDING_IMAGE and STATUS_PENDING_IMAGE_PROCESSED append the sending label, and any other
                // value appends the send time.
                switch (postComment.getStatus()) {
                    case PostComment.STATUS_NOT_SENT: {
                        SpannableStringBuilder errorText = new SpannableStringBuilder();

                        // The suffix is appended after the name, and only the error text is
                        // colored, not the leading dash: the span starts at 3, right after " - ".
                        errorText.append(" - ");
                        int span_start = errorText.length();

                        errorText.append(activity.getString(R.string.error_send_message));
                        errorText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.red_chat_error)),
                                span_start, errorText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.userName.append(errorText);

                        break;
                    }
                    case PostComment.STATUS_PENDING_LOCATION: {
                        statusText = activity.getString(R.string.retrieving_location);
                        holder.status.setTextColor(ContextCompat.getColor(activity, R.color.textColorSecondary));

                        break;
                    }
                    case PostComment.STATUS_SENDING:
                    case PostComment.STATUS_PENDING_IMAGE:
                    case PostComment.STATUS_PENDING_IMAGE_PROCESSED: {
                        holder.userName.append(" - " + activity.getString(R.string.sending));
                        break;
                    }
                    default: {
                        // The timestamp is in seconds. Multiplying by 1000L turns it into
                        // milliseconds in long arithmetic, so 90 becomes 90000.
                        holder.userName.append(" - " + DateUtils.formatDateForChat(activity, postComment.getTimestamp() * 1000L));
                    }
                }

                // Only STATUS_PENDING_LOCATION sets statusText, so the status view is hidden for every other
                // status.
                if (statusText != null) {
                    holder.status.setText(statusText);
                    holder.status.setVisibility(View.VISIBLE);
                } else {
                    holder.status.setVisibility(View.GONE);
                }

                View.OnClickListener
                        statusClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            // getAdapterPosition is read at tap time, unlike the row click below,
                            // which passes the position captured when the row was bound.
                            clickListener.onClick(v, postComment.getId(), holder.getAdapterPosition());
                        }
                    }
                };
                holder.status.setOnClickListener(statusClickListener);

                // A read status of STATUS_UNREAD means unread and STATUS_READ means read. Any other value hides the read
                // indicator.
                if (postComment.getReadStatus() == PostComment.STATUS_UNREAD) {
                    holder.readStatusIcon.setColorFilter(ContextCompat.getColor(activity, R.color.gray_chateau));
                    holder.readStatusText.setText(R.string.unread);
                    holder.readStatus.setVisibility(View.VISIBLE);
                } else if (postComment.getReadStatus() == PostComment.STATUS_READ) {
                    holder.readStatusIcon.setColorFilter(ContextCompat.getColor(activity, R.color.shamrock));
                    holder.readStatusText.setText(R.string.read);
                    holder.readStatus.setVisibility(View.VISIBLE);
                } else {
                    holder.readStatus.setVisibility(View.GONE);
                }

                if (holder.reactionList != null) {
                    // The comment's reaction row follows the header's pattern, but it uses tag 3
                    // and the comment's own id.
                    holder.reactionList.removeAllViews();

                    ReactionView reactionView = new ReactionView(activity, new ReactionClickListener() {
                        @Override
                        public void onClick(View v, String messageId, String emojiName, boolean remove) {
                            ReactionPickerDialog.newInstance(new IDClickListener() {
                                @Override
                                public void onClick(View v, String emojiName, int position) {
                                    if (reactionClickListener != null) {
                                        v.setTag(3);
                                        // A picked emoji is always sent as an add against this
                                        // comment's id.
                                        reactionClickListener.onClick(v, postComment.getId(), emojiName, true);
                                    }
                                }
                            }).show(((FragmentActivity)activity).getSupportFragmentManager(), "reactionPickerDialog");
                        }
                    });

                    holder.reactionList.addView(reactionView);

                    if (postComment.getReactions() != null) {
                        for (PostMessageReact reaction: postComment.getReactions()) {
                            PostMessageReactionView messageReactionView = new PostMessageReactionView(activity, reaction, new ReactionClickListener() {
                                @Override
                                public void onClick(View v, String messageID, String emojiName, boolean shouldAdd) {
                                    if (reactionClickListener != null) {
                                        v.setTag(3);
                                        reactionClickListener.onClick(v, messageID, emojiName, shouldAdd);
                                    }
                                }
                            });

                            holder.reactionList.addView(messageReactionView);
                        }
                    }
                }

                // Old parts are removed first so a reused holder does not show the previous
                // comment's content alongside this one.
                holder.postContent.removeAllViews();

                if (postComment.getPostMessagePart() != null) {
                    for (PostMessagePart part: postComment.getPostMessagePart()) {
                        holder.addMessagePartView(part, false);
                    }
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickListener != null) {
                            clickListener.onClick(view, postComment.getId(), position);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any exception while binding a row is printed and swallowed, so the row keeps
            // whatever was set before the failure.
            e.printStackTrace();
        }
    }

    @Override
    public void onViewRecycled(PostViewHolder viewHolder) {
        // Only rows that stored an image set have anything to clear; in this adapter that is the
        // post detail row. Glide.clear cancels each view's load before the holder is reused.
        if (viewHolder != null && viewHolder.itemView.getTag(R.id.tag_glide_image) != null) {
            // The unchecked cast relies on the tag being the HashSet<ImageView> stored in
            // onBindViewHolder.
            HashSet<ImageView> imageViews = (HashSet<ImageView>) viewHolder.itemView.getTag(R.id.tag_glide_image);
            for (ImageView view: imageViews) {
                Glide.clear(view);
            }
        }
        super.onViewRecycled(viewHolder);
    }

    @Override
    public int getItemViewType(int position) {
        // Mirrors getItemCount: rows 0 and 1 are the two header types, and every position from 2
        // on is a comment.
        if(position == 0){
            return TYPE_POST_DETAIL;
        }else if(position == 1) {
            return TYPE_POST_MEMBER;
        } else {
            return  TYPE_POST_COMMENTS;
        }
    }
}
