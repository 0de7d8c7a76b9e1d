/*
 * Lists a community's topics, taken as ChatGroup rows from a Realm collection, between a fixed
 * header row and a footer row that triggers addTopicListener. getItemCount adds two slots to the
 * collection size: position 0 is the header, the last position is the footer, and every other
 * position p shows topic p - 1. Tapping a topic passes its id and current adapter position to
 * itemClickListener.
 */
package io.quarafen.quarafen.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class CommunityTopicAdapter extends RealmRecyclerViewAdapter<ChatGroup, CommunityTopicAdapter.ViewHolder> {

  /**
   * Kept distinct from the inherited getItemViewType result that topic rows get, which routes them
   * to the default layout.
   */
  private static final int TYPE_HEADER = 1000;
  private static final int TYPE_FOOTER = 1001;

  private FragmentActivity activity;
  private IDClickListener itemClickListener;
  private View.OnClickListener addTopicListener;

  public CommunityTopicAdapter(FragmentActivity activity,
                               OrderedRealmCollection<ChatGroup> data,
                               final IDClickListener itemClickListener,
                               View.OnClickListener addTopicListener) {
    // The true flag is the Realm adapter's automatic-update switch.
    super(activity, data, true);
    this.activity = activity;
    this.itemClickListener = itemClickListener;
    this.addTopicListener = addTopicListener;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    switch (viewType) {
      case TYPE_HEADER:
        View topicHeaderView = LayoutInflater.from(activity)
            .inflate(R.layout.listview_item_community_topic_header, parent, false);
        return new ViewHolder(topicHeaderView);
      case TYPE_FOOTER:
        View addTopicView = LayoutInflater.from(activity)
            .inflate(R.layout.listview_item_community_topic_footer, parent, false);
        return new ViewHolder(addTopicView);
      default:
        View itemView = LayoutInflater.from(activity)
            .inflate(R.layout.listview_item_community_topic, parent, false);
        return new ViewHolder(itemView);
    }
  }

  private boolean isFooter(int position) {
    // With an empty collection the count is 2, so the header is position 0 and the footer is
    // position 1. The header check runs first wherever both are tested.
    return position == getItemCount() - 1;
  }

  private boolean isHeader(int position) {
    return position == 0;
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    // When the adapter has no collection, nothing is bound, not even the footer's click listener.
    if (getData() != null) {
      if (isHeader(position)) {
        return;
      } else if (isFooter(position)) {
        holder.container.setOnClickListener(addTopicListener);
        return;
      }

      // Example: with three topics the count is 5, and position 3 shows topic index 2.
      final ChatGroup topic = getData().get(position - 1);
      holder.name.setText(topic.getName());
      // Visibility is set in both branches so a recycled row never keeps an old description.
      if (TextUtils.safeNullCheck(topic.getDescription())) {
        holder.description.setText(topic.getDescription());
        holder.description.setVisibility(View.VISIBLE);
      } else {
        holder.description.setVisibility(View.GONE);
      }
      holder.container.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (itemClickListener != null) {
            // The position is read at click time rather than captured at bind time, since rows may
            // have shifted since binding.
            itemClickListener.onClick(v, topic.getId(), holder.getAdapterPosition());
          }
        }
      });
    }
  }

  @Override
  public int getItemCount() {
    return super.getItemCount() + 2;
  }

  @Override
  public int getItemViewType(int position) {
    if (isHeader(position)) {
      return TYPE_HEADER;
    } else if (isFooter(position)) {
      return TYPE_FOOTER;
    }
    return super.getItemViewType(position);
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

    View container;
    TextView name;
    TextView description;

    public ViewHolder(View itemView) {
      super(itemView);
      container = itemView.findViewById(R.id.container);
      name = itemView.findViewById(R.id.name);
      description = itemView.findViewById(R.id.description);
    }
  }
}
