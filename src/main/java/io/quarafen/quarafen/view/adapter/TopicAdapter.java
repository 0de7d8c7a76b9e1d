package io.quarafen.quarafen.view.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.utils.FontCache;
import io.quarafen.quarafen.view.customview.Badge;
import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

/**
 * Lists the topics of a community. Selection and unread state are read from each ChatGroup in
 * Realm, not kept in the adapter.
 */
public class TopicAdapter extends RealmRecyclerViewAdapter<ChatGroup, TopicAdapter.ViewHolder> {


    public class ViewHolder extends RecyclerView.ViewHolder {

        View container;
        View checkmark;
        Badge unreadBadge;
        TextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            checkmark = itemView.findViewById(R.id.checkmark);
            unreadBadge = itemView.findViewById(R.id.unread_badge);
            name = itemView.findViewById(R.id.name);
        }
    }


    private FragmentActivity activity;
    private IDClickListener itemClickListener;


    public TopicAdapter(FragmentActivity activity, OrderedRealmCollection<ChatGroup> data, IDClickListener itemClickListener) {
        super(activity, data, true);
        this.activity = activity;
        this.itemClickListener = itemClickListener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.listview_item_topic, parent, false);

        if(view.getParent() != null) {
            ((ViewGroup)view.getParent()).removeView(view);
        }

        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if(getData() != null) {
            final ChatGroup topic = getData().get(position);
            holder.name.setText(topic.getName());


            // Unread topics get the bold face and read ones the book face. Both branches set it
            // because a recycled holder keeps the previous typeface.
            if(topic.isTopicUnreadMessages()) {
                holder.name.setTypeface(FontCache.getTypeface(activity, "GothamSSm-Bold.otf"), Typeface.NORMAL);
            }
            else {
                holder.name.setTypeface(FontCache.getTypeface(activity, "GothamSSm-Book.otf"), Typeface.NORMAL);
            }






            // The badge shows only the unread mention count. A count of zero hides it, even when
            // isTopicUnreadMessages makes the name bold.
            if(topic.getTopicUnreadMentionsCount() > 0) {
                holder.unreadBadge.setText(String.valueOf(topic.getTopicUnreadMentionsCount()));
                holder.unreadBadge.setVisibility(View.VISIBLE);
            }
            else {
                holder.unreadBadge.setVisibility(View.GONE);
            }



            holder.checkmark.setVisibility(topic.isTopicSelected() ? View.VISIBLE : View.GONE);




            // Clearing every selected topic of the same community and marking this one happen in
            // one transaction, so the commit leaves this topic as the community's selection.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();

                    RealmResults<ChatGroup> selectedTopics = ChatGroup.findSelectedInCommunity(topic.getCommunityId(), realm);
                    if(selectedTopics != null) {
                        for (ChatGroup selectedTopic : selectedTopics) {
                            selectedTopic.setTopicSelected(false);
                        }
                    }


                    // The topic is looked up again by id in this Realm. If it no longer exists,
                    // only the clearing is committed.
                    ChatGroup thisTopic = ChatGroup.findById(topic.getId(), realm);
                    if (thisTopic != null) {
                        thisTopic.setTopicSelected(true);
                    }

                    realm.commitTransaction();
                    realm.close();

                    // A full refresh is used because the previously selected row, whose checkmark
                    // must disappear, can be anywhere in the list.
                    notifyDataSetChanged();

                    if(itemClickListener != null) {
                        // The current adapter position is passed rather than the bound one, which
                        // may be stale. It is -1 if the row is being removed.
                        itemClickListener.onClick(v, topic.getId(), holder.getAdapterPosition());
                    }
                }
            });
        }
    }



}
