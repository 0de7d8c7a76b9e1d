/*
 * Binds Realm-backed posts into list rows, one PostViewHolder per post. Each row shows the author,
 * title, topic, a reply count and the post's message parts, which the holder's addMessagePartView
 * builds. Holders receive the activity, the fragment and a single MapView set owned here. The set
 * of Glide targets that a bind creates is cleared when the row is recycled.
 */
package io.quarafen.quarafen.view.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.MapView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.model.Post;
import io.quarafen.quarafen.model.PostMessagePart;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.fragment.PostsListFragment;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.HashSet;

public class PostsListAdapter extends RealmRecyclerViewAdapter<Post, PostViewHolder> {

    public static final int TYPE_MAIN = 2;
    public static final int TYPE_FOOTER = 1;
    /**
     * One set handed to every holder; location parts from all rows collect their MapViews here,
     * and callers reach it through getMaps.
     */
    private final HashSet<MapView> mMaps = new HashSet<>();
    private Activity activity;
    private PostsListFragment postsListFragment;
    private IDClickListener clickListener;
    private IDClickListener loadMoreClickListener;

    public PostsListAdapter(Activity activity, PostsListFragment postsListFragment, OrderedRealmCollection<Post> data, IDClickListener clickListener, IDClickListener loadMoreClickListener) {
        // The true flag turns on the Realm adapter's automatic refresh when the collection
        // changes.
        super(activity, data, true);
        this.activity = activity;
        this.postsListFragment = postsListFragment;
        this.clickListener = clickListener;
        this.loadMoreClickListener = loadMoreClickListener;
    }

    @Override
    public int getItemCount() {
        // A null collection gives an empty list rather than an error.
        if (getData() != null) {
            return getData().size();
        }
        return 0;
    }

    public HashSet<MapView> getMaps() {
        return mMaps;
    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_post_list, parent, false);
        // Detaches the view if it already has a parent before it becomes a row; inflating with
        // attachToRoot false normally leaves it without one.
        if (itemView.getParent() != null) {
            ((ViewGroup) itemView.getParent()).removeView(itemView);
        }
        PostViewHolder viewHolder = new PostViewHolder(itemView);
        // Set before any bind, since addMessagePartView inflates with the activity and adds
        // MapViews to mMaps.
        viewHolder.activity = activity;
        viewHolder.postsListFragment = postsListFragment;
        viewHolder.mMaps = mMaps;
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final PostViewHolder holder, final int position) {
        try {
            final Post post = getData().get(position);
            String fullname = TextUtils.getFullname(post.getFirst_name(), post.getLast_name());
            holder.userAvatar.configureSimpleUser(fullname, post.getAvatar_url());
            holder.userName.setText(fullname);
            holder.postTitle.setText(post.getTitle());
            holder.postTopic.setText(post.getTopic_name());
            // The reply count excludes the opening message: a message_count of 4 shows 3, and a
            // count of 1 hides the line.
            holder.postCommentCount.setText(String.format(activity.getString(R.string.post_comment_count), String.valueOf(post.getMessage_count() - 1)));
            if (post.getMessage_count() == 1) {
                holder.postCommentCount.setVisibility(View.GONE);
            } else {
                holder.postCommentCount.setVisibility(View.VISIBLE);
            }
            // Old part views and the old Glide set are replaced before parts are added, so a
            // reused row neither stacks content nor mixes its image set with a previous bind's.
            holder.postContent.removeAllViews();
            holder.itemView.setTag(R.id.tag_glide_image, new HashSet<>());
            if (post.getPostMessage().getPostMessagePart() != null) {
                for (PostMessagePart part : post.getPostMessage().getPostMessagePart()) {
                    holder.addMessagePartView(part, true);
                }
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        // Passes the post id and the position captured at bind time.
                        clickListener.onClick(view, post.getId(), position);
                    }
                }
            });
        } catch (Exception e) {
            // On any failure the row is blanked and made unclickable, so a reused holder does not
            // show another post's data.
            e.printStackTrace();
            holder.userName.setText("");
            holder.postTitle.setText("");
            holder.postTopic.setText("");
            holder.postCommentCount.setVisibility(View.GONE);
            holder.postContent.removeAllViews();
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public void onViewRecycled(PostViewHolder holder) {
        if (holder != null && holder.itemView.getTag(R.id.tag_glide_image) != null) {
            // The holder filled this set with every ImageView it loaded into; clearing each one
            // stops pending Glide loads before the views are reused.
            HashSet<ImageView> glides = (HashSet<ImageView>) holder.itemView.getTag(R.id.tag_glide_image);
            for (ImageView glide : glides) {
                Glide.clear(glide);
            }
        }
        super.onViewRecycled(holder);
    }
}
